/*
 * The rules under the menu and save jobs: equipping swaps the old item back (stats recalculated,
 * the current HP kept), an item used on a chosen member raises HP and MP, inventory counts stay
 * in 0..99, and Continue without a save starts a new game. The methods run in name order on one
 * game.
 */
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@org.junit.runner.RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsAndSaveRulesTest {
    static byte[] record(int id) {
        byte[] b = new byte[Unit.saveBuffer.length];
        b[0] = -1;
        Platform.writeRecord("sj1", false, id, b, 0, b.length);
        return b;
    }

    @Test
    public void aEquipSwapsTheOldItemBack() {
        Game.newGame();
        Game.waitFor("the opening", () -> !Game.free());
        Game.settle();
        Unit member = Unit.getTeamUnit(0, 1);
        int attack = member.getStat(18) - Unit.itemTable[member.slotItem(2) + 2];
        member.clampStat(8, 5);
        Unit.addItem(2, 1);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("the menu", () -> MainCanvas.state == 8);
        // Items: the iron sword (item 2, attack +4) on the second member, whose staff comes back.
        Game.press(Game.RIGHT);
        int staff = member.getStat(2);
        Game.act(Game.RIGHT, 1);
        assertEquals(2, member.getStat(2));
        assertEquals(attack + 4, member.getStat(18));
        assertEquals(5, member.getStat(8));
        assertEquals(0, Unit.inventory[2]);
        assertEquals(1, Unit.inventory[staff]);
        assertEquals(0, Unit.playerUnit.getStat(2));
        Game.press(Game.LEFT);  // to the status page: the items page is built again when entered
    }

    @Test
    public void bUseRaisesHpAndMpOfTheChosenMember() {
        for (int i = 0; i < Unit.inventory.length; i++) {
            Unit.inventory[i] = 0;
        }
        Unit.addItem(37, 1);
        Unit third = Unit.getTeamUnit(0, 2);
        third.clampStat(8, 1);
        third.clampStat(13, 1);
        int leaderHp = Unit.playerUnit.getStat(8);
        Game.press(Game.RIGHT);
        Game.act(Game.RIGHT, 2);
        assertEquals(101, third.getStat(8));
        assertEquals(101, third.getStat(13));
        assertEquals(leaderHp, Unit.playerUnit.getStat(8));
        assertEquals(0, Unit.inventory[37]);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("the map", () -> Game.free());
    }

    @Test
    public void dInventoryCountsStayIn0To99() {
        assertEquals(99, Unit.addItem(31, 150));
        assertEquals(99, Unit.inventory[31]);
        assertEquals(0, Unit.addItem(31, -200));
        assertEquals(0, Unit.inventory[31]);
    }

    @Test
    public void fContinueWithoutASaveStartsANewGame() throws Exception {
        Unit.setQuest(5, false);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("the menu", () -> MainCanvas.state == 8);
        Game.press(Game.LEFT);
        Game.press(Game.DOWN, 4);
        Game.press(Game.FIRE);
        Game.waitFor("the title prompt", () -> MainCanvas.state == 18);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("the main menu", () -> MainCanvas.state == 4);
        RecordStore.deleteRecordStore("sj1");
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("play", () -> MainCanvas.state == 7 && Unit.playerUnit != null);
        assertEquals(0, MainCanvas.currentLevel);
        assertEquals(1, Unit.playerUnit.getStat(0));
        assertEquals(4, Unit.inventory[31]);
        assertEquals(0, Unit.getQuest());
        // The new game saves at once.
        assertEquals(1, record(2)[0]);
    }
}
