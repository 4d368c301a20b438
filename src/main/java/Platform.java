/*
 * The device side of the game: screen size and font, the frame loop, keys, pointer and touch
 * areas, images and record stores. Platform.start makes a full-screen Canvas (Platform.Screen)
 * current; its thread calls the game's init once and then render every ~50 ms on the Graphics of
 * an off-screen frame, which the canvas's paint shows. When running turns false the loop ends and
 * the MIDlet is destroyed.
 *
 * Keys are named by codes: 0x4000|n and 0x8000|n are key n (0 up, 1 down, 2 left, 3 right,
 * 4 fire, 5 left soft, 6 right soft) and 63 is the pointer. Each code is one bit, 1 << (code & 7),
 * which gives 63 bit 7. Events only touch the live state (held, hits); each frame starts by
 * taking its own view of it (framePressed, frameHeld), which keyPressed, keyHeld, injectKey and
 * the pointer tests use, so a key press lasts exactly one frame.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import game.ui.BaseCanvas;

public final class Platform {
    /** Screen size and centre in pixels, set once the game's canvas is shown. */
    public static int width;
    public static int height;
    public static int centerX;
    public static int centerY;
    /** The system font; set when the game starts. */
    public static Font font;
    /** True while the frame loop runs; the game sets it false to end the MIDlet. */
    public static boolean running;
    /** Where the pointer was last pressed, dragged or released. */
    public static int pointerX;
    public static int pointerY;
    /**
     * The touch areas in force: groups of six shorts (anchor, x1, y1, x2, y2, code); a pointer
     * press inside one is also a press of its code. initTouchAreas turns the anchors into pixels.
     */
    public static short[] touchAreas;
    /** Where the game keeps touchAreas while a message replaces them. */
    public static short[] savedTouchAreas;

    /** Keypad bindings from bindKey: {keyCode, code}. */
    private static final int[][] bindings = new int[16][];
    /** Live key state (event thread): keys down now, and keys gone down since the last frame. */
    private static int held;
    private static int hits;
    /** The bits the current pointer press holds (63 and a touch area's code). */
    private static int pointerBits;
    /** The current frame's view: keys that went down for it, and keys down in it. */
    private static int framePressed;
    private static int frameHeld;
    /** True in the frame of a pointer press; pointerIn reads it, keyPressed(63) does not take it. */
    private static boolean framePointer;
    /** The current frame's Graphics, which clearScreen fills. */
    private static Graphics frame;
    /** The MIDlet to destroy when the loop ends; null once the system destroys it itself. */
    private static MIDlet midlet;
    private static final Object lock = new Object();

    /** Shows the game's screen and starts its frame loop, which drives game. */
    static void start(MIDlet m, BaseCanvas game) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        midlet = m;
        running = true;
        Screen s = new Screen(game);
        Display.getDisplay(m).setCurrent(s);
        new Thread(s).start();
    }

    /** Ends the frame loop without destroying the MIDlet (the system is doing that). */
    static void stop() {
        midlet = null;
        running = false;
    }

    public static void clearScreen(int rgb) {
        resetClip(frame);
        frame.setColor(rgb);
        frame.fillRect(0, 0, width, height);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, width, height);
    }

    /** The image at path (read through MainCanvas.openResource), or null. */
    public static Image loadImage(String path) {
        InputStream in = null;
        try {
            in = MainCanvas.openResource(Platform.class, path);
            return Image.createImage(in);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * True in the frame the key went down (a press and release between frames counts). The first
     * test that sees the press takes it, so one press acts once even where a later test in the
     * same frame asks for the same key (a fire that closes a message does not also reopen it).
     */
    public static boolean keyPressed(int code) {
        int bit = 1 << (code & 7);
        boolean pressed = (framePressed & bit) != 0;
        framePressed &= ~bit;
        return pressed;
    }

    /** True while the key is down. */
    public static boolean keyHeld(int code) {
        return (frameHeld & 1 << (code & 7)) != 0;
    }

    /** Forgets every key: keys still down count again only after a new press. */
    public static void clearKeys() {
        synchronized (lock) {
            held = hits = pointerBits = framePressed = frameHeld = 0;
            framePointer = false;
        }
    }

    /**
     * Makes the key seen as pressed and held for the rest of this frame. slot is the caller's
     * (0, 2 or 4); every slot does the same.
     */
    public static void injectKey(int slot, int code) {
        framePressed |= 1 << (code & 7);
        frameHeld |= 1 << (code & 7);
    }

    /** Binding i: device key code pair[0] is the key named by code pair[1]. */
    public static void bindKey(int i, int[] pair) {
        bindings[i] = pair;
    }

    /** True in the frame of a pointer press inside x1..x2-1, y1..y2-1. */
    public static boolean pointerIn(int x1, int y1, int x2, int y2) {
        return framePointer && pointerX >= x1 && pointerX < x2 && pointerY >= y1 && pointerY < y2;
    }

    /** pointerIn for the box {x, y, w, h, ...}. */
    public static boolean pointerInRect(int[] box) {
        return pointerIn(box[0], box[1], box[0] + box[2], box[1] + box[3]);
    }

    /**
     * Places every touch area of rows on this screen, in place. An anchor's high byte places
     * corner 1 (x1, y1) and its low byte corner 2; in each byte the high nibble is x (0 left edge,
     * 1 right edge, 3 centre) and the low nibble y (0 top, 2 bottom, 3 centre). The anchor is then
     * 0 (both corners in pixels), so a second call changes nothing.
     */
    public static void initTouchAreas(short[][] rows) {
        for (int r = 0; r < rows.length; r++) {
            short[] a = rows[r];
            for (int i = 0; i < a.length; i += 6) {
                int hi = a[i] >> 8 & 0xff;
                int lo = a[i] & 0xff;
                a[i + 1] += edge(hi >> 4, width);
                a[i + 2] += edge(hi & 15, height);
                a[i + 3] += edge(lo >> 4, width);
                a[i + 4] += edge(lo & 15, height);
                a[i] = 0;
            }
        }
    }

    private static int edge(int nibble, int size) {
        return nibble == 0 ? 0 : nibble == 3 ? size >> 1 : size;
    }

    /**
     * Reads (write false) or writes record id of record store name, which is made if missing,
     * with empty records added until id exists. Returns the bytes written (len), or read (at most
     * len, copied to buf at off); 0 on any error.
     */
    public static int writeRecord(String name, boolean write, int id, byte[] buf, int off, int len) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            while (rs.getNextRecordID() <= id)
                rs.addRecord(null, 0, 0);
            if (write) {
                rs.setRecord(id, buf, off, len);
                return len;
            }
            byte[] data = rs.getRecord(id);
            int n = data == null ? 0 : Math.min(len, data.length);
            if (n > 0)
                System.arraycopy(data, 0, buf, off, n);
            return n;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private static void press(int bits) {
        synchronized (lock) {
            held |= bits;
            hits |= bits;
        }
    }

    private static void release(int bits) {
        synchronized (lock) {
            held &= ~bits;
        }
    }

    /** The bit of the touch area holding (x, y), or 0. */
    private static int touchBit(int x, int y) {
        short[] a = touchAreas;
        for (int i = 0; a != null && i < a.length; i += 6)
            if (x >= a[i + 1] && x < a[i + 3] && y >= a[i + 2] && y < a[i + 4])
                return 1 << (a[i + 5] & 7);
        return 0;
    }

    /** The full-screen canvas the game is shown on; it gets the key and pointer events. */
    private static final class Screen extends Canvas implements Runnable {
        private final BaseCanvas game;
        /** The off-screen frame that render draws and paint shows. */
        private Image buffer;

        Screen(BaseCanvas game) {
            this.game = game;
            setFullScreenMode(true);
        }

        /** Waits until shown (for the full-screen size), runs init, then one frame each ~50 ms. */
        public void run() {
            while (running && !isShown())
                pause(20);
            width = getWidth();
            height = getHeight();
            centerX = width >> 1;
            centerY = height >> 1;
            Image image = Image.createImage(width, height);
            frame = image.getGraphics();
            game.init();
            buffer = image;
            while (running) {
                long t = MainCanvas.currentTimeMillis();
                synchronized (lock) {
                    framePressed = hits;
                    framePointer = (hits & 0x80) != 0;
                    frameHeld = held | hits;
                    hits = 0;
                }
                resetClip(frame);
                game.render(frame);
                framePressed = 0;
                repaint();
                serviceRepaints();
                pause(Math.max(10, 50 - (MainCanvas.currentTimeMillis() - t)));
            }
            if (midlet != null)
                midlet.notifyDestroyed();
        }

        private void pause(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
            }
        }

        protected void paint(Graphics g) {
            if (buffer != null) {
                g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        }

        /** The bit of a device key: keypad bindings, then soft keys, then game actions. */
        private int keyBit(int keyCode) {
            for (int i = 0; i < bindings.length; i++)
                if (bindings[i] != null && bindings[i][0] == keyCode)
                    return 1 << (bindings[i][1] & 7);
            if (keyCode == -6 || keyCode == -21)
                return 1 << 5;
            if (keyCode == -7 || keyCode == -22)
                return 1 << 6;
            try {
                switch (getGameAction(keyCode)) {
                case UP:
                    return 1;
                case DOWN:
                    return 1 << 1;
                case LEFT:
                    return 1 << 2;
                case RIGHT:
                    return 1 << 3;
                case FIRE:
                    return 1 << 4;
                }
            } catch (Exception e) {
            }
            return 0;
        }

        protected void keyPressed(int keyCode) {
            press(keyBit(keyCode));
        }

        protected void keyReleased(int keyCode) {
            release(keyBit(keyCode));
        }

        protected void pointerPressed(int x, int y) {
            pointerX = x;
            pointerY = y;
            int bits = 0x80 | touchBit(x, y);
            synchronized (lock) {
                pointerBits = bits;
                press(bits);
            }
        }

        protected void pointerDragged(int x, int y) {
            pointerX = x;
            pointerY = y;
        }

        protected void pointerReleased(int x, int y) {
            pointerX = x;
            pointerY = y;
            release(pointerBits);
        }
    }
}
