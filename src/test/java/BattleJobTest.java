/*
 * Job 12, battle, played with keys and taps: the monster of level 0's east strip sees the leader
 * and comes at it, the wipe opens the battle at the arena, the party attacks (targets picked by
 * keys and by taps) until the enemy falls, and the rewards (experience with a level-up and a new
 * skill, gold, drops) are paged back to the map. Then a weakened party loses to a second monster
 * and the defeat screen (state 12) retries from the save.
 */
import org.junit.Test;
import static org.junit.Assert.*;

@org.junit.runner.RunWith(InGame.class)
public class BattleJobTest {
    @Test
    public void winsThenLosesABattle() {
        Game.newGame();
        Game.settle();
        Unit leader = Unit.playerUnit;
        // One experience point short of level 3, where the leader's profile teaches skill 44.
        leader.stats[0] = 2;
        leader.stats[1] = 27;
        int coins = Unit.coins;
        int skills = leader.getStat(29);
        byte[] items = (byte[]) Unit.inventory.clone();
        int[] spot = meetMonster(false);
        for (int turn = 0; !Unit.isDefeated(1); turn++) {
            if (!openCommands()) {
                break;
            }
            // Keys pick the living enemy after the cursor's first one, taps the one before it.
            int first = Unit.firstActiveIndex(1, false);
            Unit target = Unit.getTeamUnit(1, Unit.nextTeamIndex(1, first, turn % 2 == 0 ? 1 : -1, false));
            int hp = target.getStat(8);
            Game.press(Game.FIRE);                    // line 0: attack
            if (turn % 2 == 0) {
                Game.press(Game.RIGHT);
                Game.press(Game.FIRE);
            } else {
                int x = target.posX - Scene.cameraX;
                int y = target.posY - Scene.cameraY - 20;
                Game.tap(x, y);                       // moves the cursor there, or confirms there
                if (target != Unit.getTeamUnit(1, first)) {
                    Game.tap(x, y);
                }
            }
            Game.waitFor("the hit", () -> target.getStat(8) < hp);
        }
        Game.waitFor("the rewards", () -> MainCanvas.messageOpen);
        Game.waitFor("the paged rewards", () -> !MainCanvas.inBattle || fire());
        Game.waitFor("the map", Game::free);
        assertEquals(spot[0], leader.posX);
        assertEquals(spot[1], leader.posY);
        int share = Unit.rewards[0] / Unit.teamCounts[0];
        assertEquals(3, leader.getStat(0));
        assertEquals(27 + share - 28, leader.getStat(1));
        assertEquals(skills + 1, leader.getStat(29));
        assertEquals(44, leader.getStat(30 + skills));
        assertTrue("the monster pays gold", Unit.rewards[1] > 0);
        assertEquals(coins + Unit.rewards[1], Unit.coins);
        for (int k = 0; k < Unit.rewardCount; k++) {
            int id = Unit.rewards[2 + 2 * k];
            items[id] += Unit.rewards[3 + 2 * k];
        }
        assertArrayEquals(items, Unit.inventory);

        // A second monster on the same ground; the party is down to 1 HP each and only defends.
        for (int i = 0; i < Unit.teamCounts[0]; i++) {
            Unit.teamUnits[0][i].stats[8] = 1;
        }
        meetMonster(true);
        while (openCommands()) {
            Game.press(Game.DOWN, 3);
            Game.press(Game.FIRE);                    // line 3: defend
        }
        Game.waitFor("the defeat screen", () -> MainCanvas.state == 12);
        Game.press(Game.SOFT_LEFT);                   // retry from the save
        Game.waitFor("play again", () -> MainCanvas.state == 7 && Unit.playerUnit != null);
        Game.settle();
        assertEquals(0, MainCanvas.currentLevel);
        assertTrue(Unit.playerUnit.getStat(8) > 1);
        assertEquals(coins, Unit.coins);              // the gold saved before the victory
    }

    /**
     * Puts the leader just outside the reach of the monster at (440, 352) (a new one there when
     * spawn is set), walks it in, waits for the wipe and the battle, and returns where the leader
     * stood when the monster came.
     */
    private static int[] meetMonster(boolean spawn) {
        Unit.playerUnit.moveTo(392, 370, true);
        if (spawn) {
            Actor.pendingCells = new int[] {392, 320, 488, 384};
            Sprite.create(8, 0, 440, 352);
        }
        Game.frames(2);
        InGame.key(Game.RIGHT, true);
        Game.waitFor("the wipe", () -> MainCanvas.wipeX >= 0);
        InGame.key(Game.RIGHT, false);
        int[] spot = {Unit.playerUnit.posX, Unit.playerUnit.posY};
        Game.waitFor("the battle", () -> MainCanvas.inBattle && MainCanvas.wipeX < 0);
        return spot;
    }

    /**
     * Presses fire until the acting member's command menu opens; false when the battle is decided
     * first (an enemy side down, or the party lost).
     */
    static boolean openCommands() {
        Game.waitFor("the command menu", () -> MainCanvas.messageOpen || Unit.isDefeated(1) || !MainCanvas.inBattle || fire());
        return MainCanvas.messageOpen && !Unit.isDefeated(1);
    }

    /** Presses fire; false, so that a wait goes on. */
    static boolean fire() {
        Game.press(Game.FIRE);
        return false;
    }
}
