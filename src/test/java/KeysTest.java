/*
 * Rules of Platform's keys, pointer and touch areas that the jobs rest on, checked frame by frame.
 * At the sound prompt the game's frame loop is ended and Platform runs a new one that drives a
 * probe instead of MainCanvas: each frame the probe asks Platform what the test set (where
 * MainCanvas asks its own questions) and notes the answer as one char, '0' + answer. The key
 * bindings and touch areas MainCanvas's init set stay in force.
 */
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

@org.junit.runner.RunWith(InGame.class)
public class KeysTest {
    /** What each frame asks, and the answers of all frames so far. */
    static volatile IntSupplier ask = () -> 0;
    static final StringBuffer answers = new StringBuffer();
    /** A slot for the next frame to inject fire with before it asks, or -1. */
    static volatile int inject = -1;
    /** Set for the next frame to clear the keys before it asks. */
    static volatile boolean clear;

    /** Keys 0..6 pressed in this frame as bits 0..6, the pointer (63) as bit 7. */
    static final IntSupplier PRESSED = () -> {
        int bits = Platform.keyPressed(63) ? 0x80 : 0;
        for (int n = 0; n < 7; n++) {
            bits |= Platform.keyPressed(0x4000 | n) ? 1 << n : 0;
        }
        return bits;
    };

    static final class Probe extends game.ui.BaseCanvas {
        public void init() {
        }

        protected void paint(Graphics g) {
        }

        public boolean render(Graphics g) {
            int slot = inject;
            if (slot >= 0) {
                inject = -1;
                Platform.injectKey(slot, 0x4004);
            }
            if (clear) {
                clear = false;
                Platform.clearKeys();
            }
            answers.append((char) ('0' + ask.getAsInt()));
            return true;
        }
    }

    /** Ends the game's frame loop and starts the probe's, once. */
    @Before
    public void probe() {
        if (answers.length() > 0) {
            return;
        }
        Game.start();
        Object midlet = Game.field(Platform.class, null, "midlet");
        Platform.stop();
        // The game's loop has ended once its frames stop counting.
        for (Object t = null; !Game.field(MainCanvas.class, null, "stateTicks").equals(t); Game.frames(3)) {
            t = Game.field(MainCanvas.class, null, "stateTicks");
        }
        Platform.start((javax.microedition.midlet.MIDlet) midlet, new Probe());
        Game.clock = answers::length;
        Game.waitFor("the probe's frames", () -> answers.length() > 2);
    }

    /** Has each frame answer q, runs events, and returns the answers from then on. */
    static String watch(IntSupplier q, Runnable events) {
        ask = q;
        Game.frames(2);
        int from = answers.length();
        events.run();
        Game.frames(2);
        return answers.substring(from);
    }

    /** The bits of all answers together. */
    static int or(String seen) {
        int bits = 0;
        for (int i = 0; i < seen.length(); i++) {
            bits |= seen.charAt(i) - '0';
        }
        return bits;
    }

    @Test
    public void aPressActsInOneFrameAndTheKeyIsHeldWhileDown() {
        // Bit 0: pressed (0x8004); bit 1: pressed again in the frame (0x4004); bit 2: held.
        IntSupplier fire = () -> (Platform.keyPressed(0x8004) ? 1 : 0)
                | (Platform.keyPressed(0x4004) ? 2 : 0) | (Platform.keyHeld(0x4004) ? 4 : 0);
        String held = watch(fire, () -> Game.hold(Game.FIRE, 6));
        assertTrue(held, held.matches("0*54{3,}0+"));
        // Down and up again between two frames: still one press, and held in its frame.
        String quick = watch(fire, () -> {
            InGame.key(Game.FIRE, true);
            InGame.key(Game.FIRE, false);
        });
        assertTrue(quick, quick.matches("0*50+"));
    }

    @Test
    public void keypadSoftAndArrowKeysAreTheirKeys() {
        int[][] keys = {{'2', 0}, {'8', 1}, {'4', 2}, {'6', 3}, {'5', 4}, {-6, 5}, {-7, 6},
            {-1, 0}, {-2, 1}, {-3, 2}, {-4, 3}, {-5, 4}};
        for (int[] k : keys) {
            assertEquals("device key " + k[0], 1 << k[1], or(watch(PRESSED, () -> Game.press(k[0]))));
        }
    }

    @Test
    public void touchAreasActAsTheirKeys() {
        short[][] rows = (short[][]) Game.field(MainCanvas.class, null, "spriteData");
        int cx = Platform.centerX;
        int w = Platform.width;
        int h = Platform.height;
        // The main menu's arrows and fire at the bottom centre; elsewhere only the pointer.
        Platform.touchAreas = rows[1];
        assertEquals(0x88, or(watch(PRESSED, () -> Game.tap(cx + 57, h - 20))));
        assertEquals(0x84, or(watch(PRESSED, () -> Game.tap(cx - 57, h - 20))));
        assertEquals(0x90, or(watch(PRESSED, () -> Game.tap(cx, h - 20))));
        assertEquals(0x80, or(watch(PRESSED, () -> Game.tap(cx, 10))));
        // An area's key is held while the pointer is down on it (bit 0); pointerIn sees the
        // press's frame only (bit 1).
        IntSupplier right = () -> (Platform.keyHeld(0x8003) ? 1 : 0)
                | (Platform.pointerIn(cx + 50, h - 30, cx + 60, h) ? 2 : 0);
        String held = watch(right, () -> {
            InGame.pointer(cx + 57, h - 20, true);
            Game.frames(4);
            InGame.pointer(cx + 57, h - 20, false);
        });
        assertTrue(held, held.matches("0*31{2,}0+"));
        // The prompts': the bottom corners are the soft keys.
        Platform.touchAreas = rows[0];
        assertEquals(0x80 | 1 << 5, or(watch(PRESSED, () -> Game.tap(5, h - 5))));
        assertEquals(0x80 | 1 << 6, or(watch(PRESSED, () -> Game.tap(w - 5, h - 5))));
    }

    @Test
    public void anInjectedKeyIsPressedAndHeldInItsFrameOnly() {
        IntSupplier fire = () -> (Platform.keyPressed(0x8004) ? 1 : 0)
                | (Platform.keyHeld(0x8004) ? 2 : 0);
        for (int slot = 0; slot <= 4; slot += 2) {
            int s = slot;
            String seen = watch(fire, () -> {
                inject = s;
                Game.frames(3);
            });
            assertTrue("slot " + slot + ": " + seen, seen.matches("0*30+"));
        }
    }

    @Test
    public void clearedKeysCountAgainOnlyAfterANewPress() {
        IntSupplier fire = () -> (Platform.keyPressed(0x4004) ? 1 : 0)
                | (Platform.keyHeld(0x4004) ? 2 : 0);
        String seen = watch(fire, () -> {
            InGame.key(Game.FIRE, true);
            Game.frames(3);
            clear = true;
            Game.frames(4);
            InGame.key(Game.FIRE, false);
            Game.frames(2);
            Game.press(Game.FIRE);
        });
        assertTrue(seen, seen.matches("0*32+0{4,}32*0+"));
    }
}
