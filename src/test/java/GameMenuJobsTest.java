/*
 * Jobs 13 and 14 played with keys and a tap: the in-game menu (status with unequip, items with
 * equip and use, the quest text, the system page's sound, help, save and load) and Continue from
 * the main menu. The methods run in name order on one game.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@org.junit.runner.RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuJobsTest {
    @Test
    public void a13InGameMenu() {
        Game.newGame();
        Game.waitFor("the opening", () -> !Game.free());
        Game.settle();
        Unit leader = Unit.playerUnit;
        leader.clampStat(8, 1);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("the menu", () -> MainCanvas.state == 8);
        // Status: the second row is the leader's armour (item 16, defence +2); take it off.
        Game.press(Game.DOWN);
        Game.act(Game.FIRE, 0);
        assertEquals(0, leader.getStat(3));
        assertEquals(1, Unit.inventory[16]);
        assertEquals(21, leader.getStat(23));
        // Items, by a tap on their tab: the armour heads the list; put it on, then use the herb
        // (item 31, HP +100) that moves up to the selected row.
        Game.tap(Platform.width * 2 / 5, 20);
        Game.act(Game.FIRE, 0);
        assertEquals(16, leader.getStat(3));
        assertEquals(0, Unit.inventory[16]);
        assertEquals(23, leader.getStat(23));
        Game.act(Game.FIRE, 0);
        assertEquals(leader.getStat(9), leader.getStat(8));
        assertEquals(3, Unit.inventory[31]);
        // Quest: the current quest's title and text.
        Game.press(Game.RIGHT);
        assertTrue(((TextBox) Game.hidden("menu")).text.startsWith(MainCanvas.strings[510 + 2 * Unit.getQuest()]));
        // System: sound on and off, help and back, then save.
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE);
        assertEquals(Boolean.TRUE, Game.hidden("soundOn"));
        Game.press(Game.FIRE);
        assertEquals(Boolean.FALSE, Game.hidden("soundOn"));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("help", () -> MainCanvas.state == 9);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("the system page", () -> MainCanvas.state == 8);
        Game.press(Game.UP, 3);
        Unit.coins = 4321;
        Game.press(Game.FIRE);
        Game.waitFor("the saved message", () -> MainCanvas.state == 7 && MainCanvas.messageOpen);
        Game.settle();
        byte[] saved = new byte[Unit.saveBuffer.length];
        Platform.writeRecord("sj1", false, 2, saved, 0, saved.length);
        assertEquals(4321, MainCanvas.readInt(saved, 3));
        // Load: confirmed with the left soft key, the saved game comes back.
        Unit.coins = 1;
        Game.system();
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("the load prompt", () -> MainCanvas.state == 19);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("play", () -> MainCanvas.state == 7 && Unit.playerUnit != null);
        Game.settle();
        assertEquals(4321, Unit.coins);
        assertEquals(3, Unit.teamCounts[0]);
    }

    @Test
    public void b14Continue() {
        // Through the north-east door to level 1, where the game is saved with a grown leader, a
        // new skill, gold past 16 bits, an item and a quest.
        Unit.playerUnit.moveTo(456, 80, true);
        Game.hold(Game.UP, 40);
        Game.waitFor("level 1", () -> MainCanvas.currentLevel == 1 && MainCanvas.state == 7);
        Game.settle();
        Unit leader = Unit.playerUnit;
        leader.clampStat(0, 7);
        leader.clampStat(1, 300);
        leader.appendSkill(45);
        Unit.coins = 70000;
        Unit.addItem(40, 5);
        Unit.setQuest(5, false);
        Game.system();
        Game.press(Game.FIRE);
        Game.waitFor("the saved message", () -> MainCanvas.state == 7 && MainCanvas.messageOpen);
        Game.settle();
        Unit.coins = 0;
        Unit.setQuest(2, false);
        // Back to the title, then the main menu's second entry.
        Game.system();
        Game.press(Game.DOWN, 4);
        Game.press(Game.FIRE);
        Game.waitFor("the title prompt", () -> MainCanvas.state == 18);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("the main menu", () -> MainCanvas.state == 4);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("play", () -> MainCanvas.state == 7 && Unit.playerUnit != null);
        Game.settle();
        leader = Unit.playerUnit;
        assertEquals(1, MainCanvas.currentLevel);
        assertEquals(3, Unit.teamCounts[0]);
        assertEquals(7, leader.getStat(0));
        assertEquals(300, leader.getStat(1));
        assertEquals(3, leader.getStat(29));
        assertEquals(45, leader.getStat(32));
        assertEquals(12, Unit.getTeamUnit(0, 2).getStat(0));
        assertEquals(70000, Unit.coins);
        assertEquals(5, Unit.inventory[40]);
        assertEquals(3, Unit.inventory[31]);
        assertEquals(5, Unit.getQuest());
    }
}
