import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import static org.junit.Assert.*;

/** The rules of zones (behaviours, level choice, landings) and of the event opcodes the levels use. */
@org.junit.runner.RunWith(InGame.class)
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class ZonesAndEventsTest {
    private static void door(Unit l, int x, int y, int level) {
        l.moveTo(x, y, true);
        Game.waitFor("level " + level, () -> MainCanvas.currentLevel == level && MainCanvas.state == 7);
        Game.settle();
    }

    @Test
    public void aOpeningScript() {
        Game.newGame();
        Game.waitFor("the first dialog", () -> Game.dialog() == 62);
        Game.press(Game.FIRE);
        // Members placed to wait for the party take no keys.
        Game.hold(Game.LEFT, 5);
        assertEquals(536, Actor.findActor(1).posX);
        assertEquals(568, Actor.findActor(2).posX);
        List<Integer> dialogs = new ArrayList<>();
        Set<Integer> scroll = new HashSet<>();
        int[] camera = new int[2];
        boolean[] walked = new boolean[1];
        int[] messages = new int[1];
        Game.settle(() -> {
            messages[0] += MainCanvas.messageOpen ? 1 : 0;
            int d = Game.dialog();
            if (d >= 0 && !dialogs.contains(d)) {
                dialogs.add(d);
                if (d == 63) {
                    camera[0] = Scene.cameraX;
                    camera[1] = Scene.cameraY;
                }
            } else if (d < 0 && Scene.target == null) {
                scroll.add(Scene.cameraX << 16 | Scene.cameraY);
            }
            walked[0] |= Unit.playerUnit.kind == 4;
        });
        assertEquals(java.util.Arrays.asList(63, 64), dialogs);
        assertEquals("opcode 16's two messages", 2, messages[0]);
        // Opcodes 12 and 21: the camera leaves the leader and scrolls 10 px a frame to the newcomer
        // (440, 170), held inside the map; opcode 14 gives it back to the leader.
        assertTrue(scroll.size() > 10);
        assertArrayEquals(new int[] {272, 10}, camera);
        assertSame(Unit.playerUnit, Scene.target);
        // Opcode 0: 20 frames of walking left.
        assertTrue(walked[0]);
        assertEquals(160, Unit.playerUnit.posX);
        // Opcodes 27 and 15: member A at level 10, both in the party, hidden off the map.
        Unit a = Unit.getTeamUnit(0, 1);
        Unit b = Unit.getTeamUnit(0, 2);
        assertEquals(3, Unit.teamCounts[0]);
        assertEquals(10, a.getStat(0));
        assertEquals(6, b.type);
        assertFalse(a.shown || a.controllable || b.shown || b.controllable);
    }

    @Test
    public void bZonesAndDoors() {
        Unit l = Unit.playerUnit;
        // A landing (inert) and the battle zone do nothing to a leader standing in them.
        for (int[] p : new int[][] {{456, 104}, {440, 240}}) {
            l.moveTo(p[0], p[1], true);
            Game.frames(5);
            assertEquals(p[0], l.posX);
            assertEquals(p[1], l.posY);
            assertTrue(Game.free() && MainCanvas.currentLevel == 0);
        }
        // The pad (no level) moves the party in the level; the camera stays in the map however
        // often the view is set again.
        for (int i = 0; i < 2; i++) {
            l.moveTo(344, 352, true);
            Game.waitFor("the pad's landing", () -> l.posX == 56 && l.posY == 120);
        }
        Game.settle();
        Game.hold(Game.LEFT, 15);
        assertEquals(24, l.posX);
        assertEquals(0, Scene.cameraX);
        // A door with a level loads it and lands the whole party on the paired kind.
        door(l, 456, 52, 1);
        assertEquals(240, l.posX);
        assertEquals(320, l.posY);
        assertEquals(3, Unit.teamCounts[0]);
        // Opcode 22 there: the hermit's dialog; the wanderer keeps the default one.
        assertEquals(94, ((Unit) Actor.findActor(3)).getDialogId());
        assertEquals(77, ((Unit) Actor.findActor(8)).getDialogId());
        // The door back (behaviour 1) waits for fire or a tap on it.
        l.moveTo(240, 384, true);
        Game.frames(5);
        assertEquals(1, MainCanvas.currentLevel);
        Game.tap(240 - Scene.cameraX, 356 - Scene.cameraY);
        Game.waitFor("level 0", () -> MainCanvas.currentLevel == 0 && MainCanvas.state == 7);
        // The opening (at once) is placed again, but its flag (opcode 25) keeps it from running.
        Game.frames(5);
        assertEquals(-1, Game.dialog());
        Game.settle();
        assertEquals(456, l.posX);
        assertEquals(104, l.posY);
    }

    @Test
    public void cEventsOnReload() {
        // The village event ran at the landing: the NPCs' dialogs (opcode 22).
        int[][] dialogs = {{3, 80}, {4, 78}, {5, 79}, {7, 82}};
        for (int[] d : dialogs) {
            assertEquals(d[1], ((Unit) Actor.findActor(d[0])).getDialogId());
        }
    }

    @Test
    public void dGift() {
        // Row 4 in the south-west field: a walk (opcode 11) that must arrive for the row to end,
        // 200 gold and item 1 (opcode 24, the count held at 99), quest 3.
        int coins = Unit.coins;
        Unit.inventory[1] = 99;
        Unit.playerUnit.moveTo(64, 310, true);
        Game.hold(Game.DOWN, 5);
        Game.waitFor("the gift", () -> Unit.eventRunning);
        Game.settle();
        assertEquals(coins + 200, Unit.coins);
        assertEquals(99, Unit.inventory[1]);
        assertEquals(3, Unit.getQuest());
    }

    @Test
    public void eRuins() {
        // Row 6 at the ruins' gap: opcode 13 scrolls to a point (held in the map), then a sword.
        Unit l = Unit.playerUnit;
        door(l, 456, 52, 1);
        int swords = Unit.inventory[3];
        l.moveTo(240, 230, true);
        Game.hold(Game.UP, 10);
        int[] camera = new int[3];
        Game.settle(() -> {
            if (Game.dialog() == 31) {
                camera[0] = Scene.cameraX;
                camera[1] = Scene.cameraY;
                camera[2] = Scene.target == null ? 1 : 0;
            }
        });
        assertArrayEquals(new int[] {240, 80, 1}, camera);
        assertEquals(swords + 1, Unit.inventory[3]);
        assertEquals(4, Unit.getQuest());
    }
}
