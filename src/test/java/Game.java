/*
 * Test helper for tests run by InGame: plays the running game the way a player does. Key and
 * pointer events go through the emulator's display to the game's canvas, and waits let the
 * frames run.
 */
import java.util.function.BooleanSupplier;


final class Game {
    /** Device key codes: the keypad digits MainCanvas binds, fire, and the soft keys. */
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private Game() {
    }

    /** Waits for the sound prompt that follows the splash and the intro (InGame started them). */
    static void start() {
        waitFor("the sound prompt", () -> MainCanvas.state == 15);
    }

    /** Starts the game and answers the sound prompt with "off": the main menu shows. */
    static void toMenu() {
        start();
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> MainCanvas.state == 4);
    }

    /** From the main menu, starts a new game and waits until level 0 is played. */
    static void newGame() {
        toMenu();
        press(FIRE);
        waitFor("play on level 0", () -> MainCanvas.state == 7 && Unit.playerUnit != null);
        frames(3);
    }

    /**
     * Plays through what holds the party on the map: pages through dialogs and closes messages
     * with fire, and waits out scripted events and wipes, until the leader can walk again.
     */
    static void settle() {
        settle(() -> { });
    }

    /** settle, calling look before each step (a fire or a frame) while the map is not free. */
    static void settle(Runnable look) {
        long end = System.currentTimeMillis() + 60000;
        while (!free()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the map never came free (state " + MainCanvas.state + ")");
            }
            look.run();
            if (!Scene.active || MainCanvas.messageOpen) {
                press(FIRE);
            } else {
                frames(1);
            }
        }
    }

    /** True while the leader walks freely on the map: no dialog, message, event, wipe or battle. */
    static boolean free() {
        return MainCanvas.state == 7 && Scene.active && !MainCanvas.messageOpen && !Unit.eventRunning
                && MainCanvas.wipeX < 0 && !MainCanvas.inBattle;
    }

    /** The row of Unit.dialogTable the open dialog shows, or -1 while none shows. */
    static int dialog() {
        return (Boolean) hidden("showingSkip") ? (Integer) hidden("dialogIndex") : -1;
    }

    /** From the map, opens the menu on its system page (left of the first tab). */
    static void system() {
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("the menu", () -> MainCanvas.state == 8);
        Game.press(Game.LEFT);
    }

    /** A short press: down for two frames, then up. */
    static void press(int key) {
        hold(key, 2);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Opens the selected row's message with fire, presses key times and takes the first line. */
    static void act(int key, int times) {
        press(FIRE);
        waitFor("the row's message", () -> MainCanvas.messageOpen);
        press(key, times);
        press(FIRE);
        waitFor("the message to close", () -> !MainCanvas.messageOpen);
    }

    static void hold(int key, int frameCount) {
        InGame.key(key, true);
        frames(frameCount);
        InGame.key(key, false);
        frames(2);
    }

    static void tap(int x, int y) {
        InGame.pointer(x, y, true);
        frames(2);
        InGame.pointer(x, y, false);
        frames(2);
    }

    /**
     * Lets n frames of the game run: each frame counts up MainCanvas's private stateTicks, so a
     * slow frame is waited out. Where no frame comes (the game has ended), 2 s stand for one.
     */
    static void frames(int n) {
        try {
            for (int i = 0; i < n; i++) {
                Object seen = hidden("stateTicks");
                for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end
                        && seen.equals(hidden("stateTicks")); ) {
                    Thread.sleep(5);
                }
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A private static of MainCanvas, read by reflection. */
    static Object hidden(String name) {
        return field(MainCanvas.class, null, name);
    }

    /** A private field of o (of class c; o null for a static), read by reflection. */
    static Object field(Class<?> c, Object o, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits up to 15 s for the condition, failing the test with what was awaited. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + MainCanvas.state + ")");
            }
            frames(1);
        }
    }
}
