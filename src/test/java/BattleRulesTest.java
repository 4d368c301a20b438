/*
 * The battle rules job 12 rests on: experience and levelling (advanceExp), damage and defence
 * (computeDamage through advanceTeam, in played rounds), rewards and drops (computeRewards'
 * pairs, and the paging that shows and gives every dropped kind), flight, the MP a skill costs,
 * and a stopped monster's turn back into a walk. The battles start the way a monster starts
 * one (the wipe, then startBattle).
 */
import org.junit.Test;
import static org.junit.Assert.*;

@org.junit.runner.RunWith(InGame.class)
public class BattleRulesTest {
    @Test
    public void experienceLevelsOneAtATimeUpToTheCap() {
        play();
        Unit u = Unit.playerUnit;
        short[] saved = (short[]) u.stats.clone();
        u.stats[0] = 1;
        u.stats[1] = 0;
        u.recalcStats(false, true);
        int hp = u.getStat(9);
        assertEquals(0, u.advanceExp(9));
        assertEquals(9, u.getStat(1));
        assertEquals(2, u.advanceExp(1));             // 10 reaches level 2 exactly
        assertEquals(0, u.getStat(1));
        assertEquals(hp + (2 * u.getStat(11) >> 3) - (u.getStat(11) >> 3), u.getStat(9));
        assertEquals(u.getStat(9), u.getStat(8));
        assertEquals(3, u.advanceExp(100));           // one level a call; the rest is kept
        assertEquals(3, u.getStat(0));
        assertEquals(72, u.getStat(1));
        u.stats[0] = 14;
        u.stats[1] = 300;
        assertEquals(15, u.advanceExp(53));
        assertEquals(0, u.getStat(1));
        assertEquals(-1, u.advanceExp(10));
        assertEquals(15, u.getStat(0));
        assertEquals(0, u.getStat(1));
        u.stats = saved;
    }

    @Test
    public void defendersTakeHalfAndEnemiesHitAtHalf() {
        Unit enemy = battle();
        int n = Unit.teamCounts[0];
        int[] hp = partyHp();
        for (int i = 0; i < n; i++) {
            command(3);                                     // defend
        }
        int hit = enemyHit(hp);
        assertIn(damage(enemy, Unit.teamUnits[0][hit], true), hp[hit] - Unit.teamUnits[0][hit].getStat(8));
        hp = partyHp();
        for (int i = 0; i < n; i++) {
            int before = enemy.getStat(8);
            command(0);                                     // attack
            Game.press(Game.FIRE);
            Game.waitFor("the hit", () -> enemy.getStat(8) < before);
            assertIn(damage(Unit.teamUnits[0][i], enemy, false), before - enemy.getStat(8));
        }
        hit = enemyHit(hp);
        assertIn(damage(enemy, Unit.teamUnits[0][hit], false), hp[hit] - Unit.teamUnits[0][hit].getStat(8));
    }

    @Test
    public void rewardsGiveEveryDroppedKindOnce() {
        play();
        // computeRewards: each enemy adds level times its row's experience and gold and rolls one
        // drop; a kind dropped again counts up, a new kind adds a pair. Row 2 drops kind 31 or 34.
        Unit[] team = (Unit[]) Unit.teamUnits[1].clone();
        int count = Unit.teamCounts[1];
        for (int i = 0; i < 2; i++) {
            Unit.teamUnits[1][i] = new Unit();
            Unit.teamUnits[1][i].stats[0] = 3;
            Unit.teamUnits[1][i].stats[1] = 2;
        }
        Unit.teamCounts[1] = 2;
        boolean twice = false;
        boolean both = false;
        for (int r = 0; r < 400 && !(twice && both); r++) {
            Unit.computeRewards();
            assertEquals(24, Unit.rewards[0]);
            assertEquals(0, Unit.rewards[1]);
            int drops = 0;
            for (int k = 0; k < Unit.rewardCount; k++) {
                int id = Unit.rewards[2 + 2 * k];
                assertTrue(id == 31 || id == 34);
                drops += Unit.rewards[3 + 2 * k];
            }
            assertTrue(drops <= 2);
            twice |= Unit.rewardCount == 1 && drops == 2;
            both |= Unit.rewardCount == 2 && Unit.rewards[2] != Unit.rewards[4];
        }
        assertTrue(twice && both);
        System.arraycopy(team, 0, Unit.teamUnits[1], 0, 3);
        Unit.teamCounts[1] = count;

        // Paging: a won battle that dropped two kinds and no gold shows and gives both, once.
        Unit enemy = battle();
        enemy.stats[8] = 1;
        byte[] items = (byte[]) Unit.inventory.clone();
        int coins = Unit.coins;
        command(0);
        Game.press(Game.FIRE);
        Game.waitFor("the rewards", () -> MainCanvas.messageOpen);
        Unit.rewards[1] = 0;
        Unit.rewards[2] = 31;
        Unit.rewards[3] = 1;
        Unit.rewards[4] = 34;
        Unit.rewards[5] = 2;
        Unit.rewardCount = 2;
        Game.waitFor("the map", () -> !MainCanvas.inBattle || BattleJobTest.fire());
        items[31] += 1;
        items[34] += 2;
        assertArrayEquals(items, Unit.inventory);
        assertEquals(coins, Unit.coins);
    }

    @Test
    public void fleeingNeedsAnEnemyWithoutTheFlagAndNobodyDown() {
        play();
        int[] at = {Unit.playerUnit.posX, Unit.playerUnit.posY};
        Unit enemy = battle();                              // profile 5 carries the flag
        assertFalse(flee());
        enemy.stats[28] = 3;                                // a profile without it
        Unit.teamUnits[0][1].stats[8] = 0;
        assertFalse(flee());
        Unit.teamUnits[0][1].stats[8] = 1;
        assertTrue(flee());
        Game.waitFor("the map", Game::free);
        assertEquals(0, Unit.teamCounts[1]);
        assertEquals(at[0], Unit.playerUnit.posX);
        assertEquals(at[1], Unit.playerUnit.posY);
    }

    @Test
    public void skillsCostMpAndAreRefusedWithoutEnough() {
        Unit enemy = battle();
        Unit leader = Unit.teamUnits[0][0];
        int cost = Unit.itemTable[leader.getStat(30) * 9 + 7];
        leader.stats[13] = (short) (cost - 1);
        command(1);                                         // skill: the list of the leader's skills
        Game.waitFor("the skill list", () -> MainCanvas.state == 17);
        Game.press(Game.FIRE);
        assertEquals(17, MainCanvas.state);
        assertEquals(cost - 1, leader.getStat(13));
        leader.stats[13] = (short) (cost + 5);
        Game.press(Game.FIRE);
        Game.waitFor("the target", () -> MainCanvas.state == 7);
        int before = enemy.getStat(8);
        Game.press(Game.FIRE);
        Game.waitFor("the hit", () -> enemy.getStat(8) < before);
        assertEquals(5, leader.getStat(13));
        assertTrue(before - enemy.getStat(8) > -Unit.itemTable[leader.getStat(30) * 9]);
    }

    @Test
    public void aStoppedWalkerTurnsIntoTheOtherWalk() {
        play();
        // A monster walking east (animation 5) that a script stops on the spot, as opcodes 10 and
        // 11 stop the unit they walk: its walk plays on with no speed. After 30 still ticks it
        // takes the walk west (4); no tick climbs past the walks into other animations.
        Unit walker = (Unit) Sprite.create(15, 5, Unit.playerUnit.posX < 256 ? 480 : 32, 40);
        walker.moveTo(walker.posX, walker.posY, true);
        for (int i = 0; i < 30; i++) {
            Game.frames(1);
            assertTrue("animation " + walker.kind, walker.kind < 8);
        }
        walker.release(false);
    }

    /** A new game the first time; later, play goes on where it is (a battle left open is won). */
    private static void play() {
        if (Unit.playerUnit == null) {
            Game.newGame();
        }
        for (int i = 0; i < Unit.teamCounts[1]; i++) {
            Unit.teamUnits[1][i].stats[8] = 1;
        }
        Game.waitFor("the map", () -> !MainCanvas.inBattle || BattleJobTest.fire());
        Game.settle();
    }

    /** Starts a battle with a monster of type 8 (one enemy) and gives it HP for long rounds. */
    private static Unit battle() {
        play();
        Unit.encounterUnit = (Unit) Sprite.create(8, 0, 440, 352);
        MainCanvas.startFade();
        Game.waitFor("the battle", () -> MainCanvas.inBattle && MainCanvas.wipeX < 0);
        Unit enemy = Unit.teamUnits[1][0];
        enemy.stats[9] = 5000;
        enemy.stats[8] = 5000;
        return enemy;
    }

    /** Opens the acting member's command menu and picks line (0 attack .. 4 flee). */
    private static void command(int line) {
        assertTrue(BattleJobTest.openCommands());
        Game.press(Game.DOWN, line);
        Game.press(Game.FIRE);
    }

    /** True when the acting member's flight ends the battle; a failure's message is closed. */
    private static boolean flee() {
        command(4);
        Game.waitFor("the flight", () -> !MainCanvas.inBattle || MainCanvas.messageOpen);
        if (!MainCanvas.inBattle) {
            return true;
        }
        Game.press(Game.FIRE);
        return false;
    }

    private static int[] partyHp() {
        int[] hp = new int[Unit.teamCounts[0]];
        for (int i = 0; i < hp.length; i++) {
            hp[i] = Unit.teamUnits[0][i].getStat(8);
        }
        return hp;
    }

    /** Waits for the enemy's turn and returns the member it hit. */
    private static int enemyHit(int[] hp) {
        int[] hit = {-1};
        Game.waitFor("the enemy's hit", () -> {
            for (int i = 0; i < hp.length; i++) {
                if (Unit.teamUnits[0][i].getStat(8) < hp[i]) {
                    hit[0] = i;
                }
            }
            return hit[0] >= 0;
        });
        return hit[0];
    }

    /**
     * The least and most HP a hit of a takes from d: levels times attack over defence, halved for
     * an enemy attacker, spread by a quarter, halved again for a defender, at least 1.
     */
    private static int[] damage(Unit a, Unit d, boolean defending) {
        int v = a.stats[0] * a.stats[18] / d.stats[0] + a.stats[18] * a.stats[18] / d.stats[23];
        if (!a.friendly) {
            v >>= 1;
        }
        int spread = v >> 2;
        int lo = v - (spread >> 1);
        int hi = lo + Math.max(spread - 1, 0);
        if (defending) {
            lo >>= 1;
            hi >>= 1;
        }
        return new int[] {Math.max(lo, 1), Math.max(hi, 1)};
    }

    private static void assertIn(int[] range, int value) {
        assertTrue(value + " in " + range[0] + ".." + range[1], value >= range[0] && value <= range[1]);
    }
}
