/*
 * Jobs 1-4 through the running game: the start (intro and sound prompt), the main menu, the help
 * and about pages, and the exit prompt. The methods run in name order on one game; the exit runs
 * last, since it ends the MIDlet.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@org.junit.runner.RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /**
     * The MIDlet MicroEmulator runs (its launcher once the game has ended). Asked of MicroEmulator's
     * own MIDletBridge: the MIDlet's class loader, which loads this test, has a copy of its own.
     */
    static Object runningMidlet() {
        try {
            return Class.forName("org.microemu.MIDletBridge", true, InGame.class.getClassLoader())
                    .getMethod("getCurrentMIDlet").invoke(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object text(TextBox page) {
        return Game.field(TextBox.class, page, "text");
    }

    static int menuIndex() {
        return (Integer) Game.hidden("menuIndex");
    }

    static boolean soundOn() {
        return (Boolean) Game.hidden("soundOn");
    }

    /** True while the menu music (sound 0) is the current sound and its player is started. */
    static boolean menuMusic() {
        javax.microedition.media.Player p = ((javax.microedition.media.Player[]) Game.hidden("players"))[0];
        return (Integer) Game.hidden("currentSound") == 0 && p != null
                && p.getState() == javax.microedition.media.Player.STARTED;
    }

    /** Shows the sound prompt again, answers it with key: the menu shows, sound on or off. */
    static void answer(int key, boolean on) {
        MainCanvas.state = 15;
        Game.press(key);
        Game.waitFor("the main menu", () -> MainCanvas.state == 4);
        assertEquals(on, soundOn());
    }

    @Test
    public void a1Start() {
        Game.start();
        // The intro again, from the prompt it ended in: sprite type 0 plays animation 0, then 1.
        MainCanvas.state = 0;
        Game.waitFor("the intro's first part", () -> MainCanvas.state == 1);
        Sprite intro = (Sprite) Game.hidden("screen");
        assertEquals(0, intro.type);
        assertEquals(0, intro.kind);
        Game.waitFor("the intro's second part", () -> MainCanvas.state == 2);
        assertSame(intro, Game.hidden("screen"));
        assertEquals(1, intro.kind);
        Game.waitFor("the sound prompt", () -> MainCanvas.state == 15);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("the main menu", () -> MainCanvas.state == 4);
        assertTrue(soundOn());
        // The prompt again (as the intro leaves it), for its other answers.
        answer(Game.SOFT_RIGHT, false);
        answer(Game.SOFT_LEFT, true);
        answer(Game.FIRE, false);
    }

    @Test
    public void a2MainMenu() {
        assertEquals(0, menuIndex());
        for (int i = 1; i <= 6; i++) {
            Game.press(Game.DOWN);
            assertEquals(i % 6, menuIndex());
        }
        // The arrow keys (device codes -1 to -5) act as the keypad's; a press and release between
        // two frames still counts.
        Game.press(-1);
        assertEquals(5, menuIndex());
        InGame.key(-2, true);
        InGame.key(-2, false);
        Game.frames(2);
        assertEquals(0, menuIndex());
        Game.press(-3);
        assertEquals(5, menuIndex());
        Game.press(-4);
        assertEquals(0, menuIndex());
        Game.press(Game.LEFT);
        assertEquals(5, menuIndex());
        // The touch arrows at the bottom centre: right, then left.
        Game.tap(Platform.centerX + 57, Platform.height - 20);
        assertEquals(0, menuIndex());
        Game.tap(Platform.centerX - 57, Platform.height - 20);
        assertEquals(5, menuIndex());
        // The sound entry: fire turns sound on, off (the menu music stops) and on again (it plays).
        for (int i = 4; i >= 2; i--) {
            Game.press(Game.UP);
            assertEquals(i, menuIndex());
        }
        Game.press(Game.FIRE);
        assertTrue(soundOn());
        Game.press(-5);
        assertFalse(soundOn());
        assertFalse(menuMusic());
        Game.tap(Platform.centerX, Platform.height - 20);
        assertTrue(soundOn());
        assertTrue(menuMusic());
        assertEquals(4, MainCanvas.state);
    }

    /** Moves the main menu's cursor up to entry and picks it with fire. */
    static void pick(int entry) {
        while (menuIndex() != entry) {
            Game.press(Game.UP);
        }
        Game.press(Game.FIRE);
    }

    @Test
    public void a3AboutAndHelp() {
        pick(4);
        assertEquals(10, MainCanvas.state);
        TextBox page = (TextBox) Game.hidden("menu");
        Game.waitFor("the about text", () -> MainCanvas.strings[29].equals(text(page)));
        // The bottom-left corner acts as the left soft key.
        Game.tap(5, Platform.height - 5);
        assertEquals(4, MainCanvas.state);
        assertEquals(4, menuIndex());
        pick(3);
        assertEquals(9, MainCanvas.state);
        Game.waitFor("the help text", () -> MainCanvas.strings[28].equals(text(page)));
        assertTrue("the help text fits its page: nothing to scroll", page.maxScroll > 0);
        assertEquals(0, page.scrollY);
        Game.hold(Game.DOWN, 6);
        int down = page.scrollY;
        assertTrue("scrolled " + down, down > 4);
        Game.frames(3);
        assertEquals(down, page.scrollY);
        InGame.key(Game.UP, true);
        Game.waitFor("the help's top", () -> page.scrollY == 0);
        InGame.key(Game.UP, false);
        Game.press(Game.SOFT_LEFT);
        assertEquals(4, MainCanvas.state);
        assertEquals(3, menuIndex());
    }

    @Test
    public void a4Exit() {
        if (MainCanvas.state != 4) {
            Game.press(Game.SOFT_LEFT);  // a failed a3 leaves its page open
        }
        pick(5);
        assertEquals(13, MainCanvas.state);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(4, MainCanvas.state);
        pick(5);
        assertEquals(13, MainCanvas.state);
        Object game = runningMidlet();
        assertTrue(game instanceof CMidlet);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("the MIDlet to end", () -> runningMidlet() != game);
    }
}
