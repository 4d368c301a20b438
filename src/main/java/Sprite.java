/*
 * Animated sprites and the pools they come from. readDefinitions loads, per sprite type, the sheet
 * it draws from, its collision box and its animations: frames with durations and marker points,
 * a loop flag and a walking speed. create hands out one of the actors MainCanvas registers (the
 * 40 Units), sets it up for a type and links it into Actor's live list; the effect sprites that
 * Actor.setAction shows over an actor come from a second pool of plain Sprites. A sprite draws the
 * current frame of its animation from MainCanvas.sheets[resourceIndex(type)] and nextFrame advances
 * the animation by one tick. positions holds the current frame's marker points in world
 * coordinates and is brought up to date whenever the frame, the facing or the position changes.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Sprite {
    /** Marker points kept per frame; more in the data are read and dropped. */
    private static final int MARKERS = 4;
    /** Shorts per frame record: sheet frame (255 none), duration, MARKERS (dx, dy) (absent: 0, 0). */
    private static final int FRAME = 2 + 2 * MARKERS;

    /** Per type: the index of its sheet in MainCanvas.sheets. */
    private static int[] sheetIndex;
    /** Per type: the collision box {left, top, right, bottom} relative to the position. */
    static short[][] boxes;
    /**
     * Per type and animation: speedX, speedY (px a frame), loop (1 loops, 0 holds the last frame),
     * frame count, then one FRAME-short record per frame.
     */
    private static short[][][] animations;
    /** The actors create hands out, and the effect sprites. */
    static Actor[] pool;
    private static Sprite[] effects;

    SpriteSheet sheet;
    int type;
    /** The current animation. */
    int kind;
    int posX;
    int posY;
    /** The position in 1/256 px, as setAnchor last set it (posX << 8 after any other move). */
    int anchorX;
    int anchorY;
    boolean flipped;
    /** Scene draws the sprite only while shown is set. */
    boolean shown;
    /** Set as a unit is reset (Unit.initByType); the drawing goes by shown alone. */
    boolean visible;
    /** The animation has played through at least once (a held last frame has run its time). */
    boolean finished;
    /** Px a frame that Scene moves an actor by; setAnimation with (mode & 2) != 0 sets them. */
    int speedX;
    int speedY;
    /** Ticks added to the duration of every frame. */
    int pace;
    /**
     * The current frame's markers k = 0..3 as (posX + dx, posY + dy) at [2k], [2k + 1], dx negated
     * when flipped; markers the frame lacks give the position itself.
     */
    int[] positions = new int[2 * MARKERS];
    /** Handed out and not yet released. */
    boolean live;
    private short[] anim;
    private int frame;
    private int ticks;

    /** Makes room for actorCount registered actors and effectCount effect sprites. */
    public static void initPool(int actorCount, int effectCount) {
        pool = new Actor[actorCount];
        effects = new Sprite[effectCount];
        for (int i = 0; i < effectCount; i++) {
            effects[i] = new Sprite();
        }
    }

    public static void register(int i, Actor actor) {
        pool[i] = actor;
    }

    /**
     * u8 typeCount; per type: u8 sheet index, s16 box left, top, right, bottom, u8 animCount; per
     * animation: s8 speedX, s8 speedY, u8 loop, u8 frameCount; per frame: u8 sheet frame, u8
     * duration, u8 markerCount, then markerCount x (s16 dx, s16 dy).
     */
    public static void readDefinitions(DataInputStream in) throws IOException {
        int types = in.readUnsignedByte();
        sheetIndex = new int[types];
        boxes = new short[types][4];
        animations = new short[types][][];
        for (int t = 0; t < types; t++) {
            sheetIndex[t] = in.readUnsignedByte();
            for (int k = 0; k < 4; k++) {
                boxes[t][k] = in.readShort();
            }
            short[][] set = animations[t] = new short[in.readUnsignedByte()][];
            for (int a = 0; a < set.length; a++) {
                int speedX = in.readByte();
                int speedY = in.readByte();
                int loop = in.readUnsignedByte();
                int frames = in.readUnsignedByte();
                short[] def = set[a] = new short[4 + frames * FRAME];
                def[0] = (short) speedX;
                def[1] = (short) speedY;
                def[2] = (short) loop;
                def[3] = (short) frames;
                for (int at = 4; at < def.length; at += FRAME) {
                    def[at] = (short) in.readUnsignedByte();
                    def[at + 1] = (short) in.readUnsignedByte();
                    int values = 2 * in.readUnsignedByte();
                    for (int k = 0; k < values; k++) {
                        short v = in.readShort();
                        if (k < 2 * MARKERS) {
                            def[at + 2 + k] = v;
                        }
                    }
                }
            }
        }
    }

    /** The index in MainCanvas.sheets of the sheet that sprites of this type draw from. */
    public static int resourceIndex(int type) {
        return sheetIndex[type];
    }

    /**
     * Takes a free actor from the pool and makes it a new sprite of type at (x, y) playing anim
     * (-1 is the first), facing right, shown and not finished. The placement Scene.load set up
     * (Actor.pendingTag, pendingCells, pendingFlags) is applied and the actor joins the end of the
     * live list before its initByType runs, which may release it again. When every actor is in
     * use, the oldest one that a level load would drop is taken over.
     */
    public static Actor create(int type, int anim, int x, int y) {
        Actor actor = null;
        for (int i = 0; actor == null && i < pool.length; i++) {
            if (!pool[i].live) {
                actor = pool[i];
            }
        }
        if (actor == null) {
            for (actor = Actor.firstActor; actor.next != null && (actor.persistent || actor.type == 39); actor = actor.next) {
            }
            actor.release(true);
        }
        actor.start(type, anim, x, y);
        actor.place();
        actor.initByType();
        return actor;
    }

    /** A free effect sprite started with type and anim at (x, y), or null when all are in use. */
    static Sprite createEffect(int type, int anim, int x, int y) {
        for (int i = 0; i < effects.length; i++) {
            if (!effects[i].live) {
                effects[i].start(type, anim, x, y);
                return effects[i];
            }
        }
        return null;
    }

    /** Sets the sprite up as a fresh one of type; loads its sheet's image. */
    final void start(int type, int anim, int x, int y) {
        live = true;
        this.type = type;
        sheet = MainCanvas.sheets[sheetIndex[type]];
        MainCanvas.loadImage(sheet.imageId);
        flipped = false;
        shown = true;
        pace = 0;
        setAnimation(anim < 0 ? 0 : anim, 2);
        moveTo(x, y, false);
    }

    /**
     * Plays animation anim of the sprite's type from its first frame, or, when mode has 0x400 and
     * anim is already playing, lets it run on. (mode & 2) != 0 also sets speedX/speedY to the
     * animation's speed.
     */
    public final void setAnimation(int anim, int mode) {
        short[] def = animations[type][anim];
        if (def != this.anim || (mode & 0x400) == 0) {
            this.anim = def;
            kind = anim;
            frame = 0;
            ticks = 0;
            finished = false;
            updatePositions();
        }
        if ((mode & 2) != 0) {
            speedX = def[0];
            speedY = def[1];
        }
    }

    /** Faces left when flipped is true; the animation runs on (mode is not needed here). */
    public final void setFlip(boolean flipped, int mode) {
        this.flipped = flipped;
        updatePositions();
    }

    /** Puts the sprite at (x, y); stop also ends its motion (speed 0), as for a jump or arrival. */
    public void moveTo(int x, int y, boolean stop) {
        posX = x;
        posY = y;
        anchorX = x << 8;
        anchorY = y << 8;
        if (stop) {
            speedX = 0;
            speedY = 0;
        }
        updatePositions();
    }

    /** moveTo for a position in 1/256 px. */
    public final void setAnchor(int x, int y, boolean stop) {
        moveTo(x >> 8, y >> 8, stop);
        anchorX = x;
        anchorY = y;
    }

    /** Draws at the position offset by (dx, dy) and advances the animation one tick. */
    public final void paint(Graphics g, int dx, int dy) {
        drawAt(g, posX + dx, posY + dy);
        nextFrame();
    }

    /** Draws the current frame with its anchor at (x, y) on the screen. */
    public final void drawAt(Graphics g, int x, int y) {
        int f = anim[4 + frame * FRAME];
        if (f != 255) {
            sheet.drawFrame(g, f, x, y, flipped);
        }
    }

    /**
     * Advances the animation one tick. After the last frame has run its time, finished is set and
     * a looping animation starts over while any other holds its last frame.
     */
    public final void nextFrame() {
        if (++ticks < anim[5 + frame * FRAME] + pace) {
            return;
        }
        ticks = 0;
        if (frame + 1 < anim[3]) {
            frame++;
        } else {
            finished = true;
            if (anim[2] == 0) {
                return;
            }
            frame = 0;
        }
        updatePositions();
    }

    private void updatePositions() {
        int at = 6 + frame * FRAME;
        for (int k = 0; k < 2 * MARKERS; k += 2) {
            positions[k] = posX + (flipped ? -anim[at + k] : anim[at + k]);
            positions[k + 1] = posY + anim[at + k + 1];
        }
    }

    /** Gives the sprite back to its pool. now is for the callers' form: it always goes at once. */
    public void release(boolean now) {
        live = false;
    }
}
