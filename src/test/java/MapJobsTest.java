import org.junit.Test;
import static org.junit.Assert.*;

/** Jobs 5-11 (new game, walk, talk, shop, chest, doors, events), played in order in one game. */
@org.junit.runner.RunWith(InGame.class)
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class MapJobsTest {
    private static Unit leader() {
        return Unit.playerUnit;
    }

    /** Waits a few frames for the leader to stop after a walk. */
    private static void walk(int key, int frames) {
        Game.hold(key, frames);
        Game.frames(2);
    }

    @Test
    public void a5NewGame() {
        Game.toMenu();
        // What an earlier game left: every event flag set, gold, an item.
        byte[] flags = new byte[64];
        java.util.Arrays.fill(flags, (byte) -1);
        Platform.writeRecord("sj1", true, 4, flags, 0, 64);
        Unit.coins = 5;
        Unit.inventory[40] = 3;
        Game.press(Game.FIRE);
        // The opening event (flag 21) runs at once, so the flags were cleared.
        Game.waitFor("the opening dialog", () -> Game.dialog() == 62);
        assertEquals(7, MainCanvas.state);
        assertEquals(0, MainCanvas.currentLevel);
        assertEquals(3, leader().type);
        assertEquals(220, leader().posX);
        assertEquals(260, leader().posY);
        assertEquals(1, Unit.teamCounts[0]);
        assertEquals(0, Unit.getQuest());
        assertEquals(100, Unit.coins);
        for (int i = 0; i < Unit.inventory.length; i++) {
            assertEquals("item " + i, i == 31 ? 4 : i == 34 ? 2 : 0, Unit.inventory[i]);
        }
    }

    @Test
    public void b6Walk() {
        Game.settle();
        Unit l = leader();
        assertEquals(160, l.posX);
        InGame.key(Game.LEFT, true);
        Game.frames(4);
        assertEquals(4, l.kind);
        InGame.key(Game.LEFT, false);
        Game.frames(3);
        assertTrue(l.posX < 150);
        assertEquals(l.posX - 120, Scene.cameraX);
        // The wall north of the field stops the leader (box top at its bottom, y 192).
        walk(Game.UP, 30);
        assertEquals(208, l.posY);
        assertEquals(48, Scene.cameraY);
        // At the west wall the camera stays inside the map.
        walk(Game.LEFT, 50);
        assertEquals(24, l.posX);
        assertEquals(0, Scene.cameraX);
        // A held pointer right of the leader walks it right.
        InGame.pointer(200, l.posY - Scene.cameraY, true);
        Game.frames(6);
        assertEquals(5, l.kind);
        InGame.pointer(200, l.posY - Scene.cameraY, false);
        Game.frames(2);
        assertTrue(l.posX > 36);
    }

    @Test
    public void c7Talk() {
        Game.settle();
        Unit l = leader();
        Actor chief = Actor.findActor(3);
        l.moveTo(256, 150, true);
        Game.waitFor("the village event", () -> ((Unit) chief).getDialogId() == 80);
        walk(Game.UP, 6);
        assertSame(chief, Unit.targetUnit);
        Actor marker = Actor.findActorAt(36, 0);
        assertTrue(marker.shown && marker.posX == chief.posX && marker.posY == chief.posY);
        Game.press(Game.FIRE);
        assertEquals(80, Game.dialog());
        Game.press(Game.FIRE);
        assertEquals("a page on", 80, Game.dialog());
        Game.press(Game.SOFT_RIGHT);
        assertEquals(-1, Game.dialog());
        // A tap on the NPC opens it too; four pages close it, and the closing fire opens nothing.
        Game.tap(chief.posX - Scene.cameraX, chief.posY - 5 - Scene.cameraY);
        assertEquals(80, Game.dialog());
        Game.press(Game.FIRE, 4);
        Game.frames(3);
        assertTrue(Game.free());
        // Walking into the NPC: it stops the leader, and its dialog opens.
        walk(Game.UP, 8);
        assertEquals(chief.posY + 16, l.posY);
        assertEquals(80, Game.dialog());
        Game.press(Game.SOFT_RIGHT);
    }

    @Test
    public void d8Shop() {
        Game.settle();
        leader().moveTo(270, 150, true);
        walk(Game.RIGHT, 5);
        assertEquals(27, Unit.targetUnit.type);
        Game.press(Game.FIRE);
        assertEquals(16, MainCanvas.state);
        // Buy tab: the first row is item 31 at 80 gold.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(20, Unit.coins);
        assertEquals(5, Unit.inventory[31]);
        Game.press(Game.FIRE);
        assertFalse("price over the gold held", MainCanvas.messageOpen);
        // Sell tab: item 31 for half its price.
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(60, Unit.coins);
        assertEquals(4, Unit.inventory[31]);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        assertFalse("back on the buy tab", MainCanvas.messageOpen);
        Game.press(Game.SOFT_LEFT);
        assertEquals(7, MainCanvas.state);
    }

    @Test
    public void e9Chest() {
        Game.settle();
        leader().moveTo(40, 90, true);
        walk(Game.UP, 15);
        assertTrue(MainCanvas.messageOpen);
        assertEquals(5, Unit.inventory[31]);
        Game.press(Game.FIRE);
        Game.frames(2);
        assertNull(Actor.findActor(21));
        Game.system();
        Game.press(Game.FIRE);
        Game.settle();
        Game.system();
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("the saved game", () -> MainCanvas.state == 7 && Unit.playerUnit != null);
        Game.settle();
        assertNull("looted for good", Actor.findActorAt(29, 31));
    }

    @Test
    public void f10Doors() {
        Game.settle();
        Unit l = leader();
        // The pad has no level: it moves the party to its landing in the village.
        l.moveTo(344, 330, true);
        InGame.key(Game.DOWN, true);
        Game.waitFor("the pad's landing", () -> l.posX == 56);
        InGame.key(Game.DOWN, false);
        assertTrue(l.posY >= 120 && l.posY < 130);
        // The north-east door loads level 1 and lands the party at its entrance.
        l.moveTo(456, 90, true);
        walk(Game.UP, 20);
        Game.waitFor("level 1", () -> MainCanvas.currentLevel == 1 && MainCanvas.state == 7);
        Game.settle();
        assertEquals(240, l.posX);
        assertEquals(320, l.posY);
        assertEquals(3, Unit.teamCounts[0]);
        // Its door back opens with fire.
        walk(Game.DOWN, 25);
        assertEquals(1, MainCanvas.currentLevel);
        Game.press(Game.FIRE);
        Game.waitFor("level 0", () -> MainCanvas.currentLevel == 0 && MainCanvas.state == 7);
        Game.settle();
        assertEquals(456, l.posX);
        assertEquals(104, l.posY);
    }

    @Test
    public void g11Events() {
        Game.settle();
        // Row 8 runs when the leader walks into its band: an auto-save at (450, 300), a scene and a
        // quest update.
        leader().moveTo(440, 270, true);
        Game.hold(Game.DOWN, 10);
        Game.waitFor("the auto-save", () -> MainCanvas.messageOpen);
        byte[] save = new byte[85];
        assertEquals(85, Platform.writeRecord("sj1", false, 2, save, 0, 85));
        assertEquals(3, save[0]);
        assertEquals(450, MainCanvas.readInt(save, 8));
        assertEquals(300, MainCanvas.readInt(save, 12));
        assertNotEquals(300, leader().posY);
        Game.settle();
        assertEquals(5, Unit.getQuest());
    }
}
