/*
 * The level being played and its camera. load reads a level: two tile layers (layer 0 holds the
 * codes tileAt gives movement, layer 1 the wall frames drawn over the floor colour) and the actors
 * it places. paint runs one frame: while active, every live controllable actor ticks (Unit.tick),
 * then each moves and animates; then the camera follows its target, or scrolls toward the point
 * scrollTo named when there is no target, or holds still for a battle; then the floor, layer 1 and
 * the shown actors, lowest last, are drawn. MainCanvas's own UI sprite (type 39) is left out of
 * all of it. finish ends the level and says what comes next.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Scene {
    /** World position of the screen's top-left corner. */
    static int cameraX;
    static int cameraY;
    /** The actor the camera keeps centred; while null, scrollTo scrolls the camera. */
    static Actor target;
    /** Px a frame a scroll moves the camera by, and the frames it still needs (0 on arrival). */
    static int scrollSpeed;
    static int scrollSteps;
    /** Actors tick, move and animate only while active; everything is drawn either way. */
    static boolean active;
    /** Set by finish: the level is over and nextLevel says what follows (see finish). */
    static boolean finished;
    static int nextLevel;
    /** Tile edge in px. */
    static int tileSize;

    private static int width;
    private static int height;
    private static int cols;
    private static int rows;
    private static int floorColour;
    /** [layer][row * cols + col]. */
    private static byte[][] tiles;
    private static SpriteSheet wallSheet;
    /** The region the camera shows, world px {left, top, right, bottom}. */
    private static int[] bounds = new int[4];
    private static boolean battleView;
    /** Camera position a scroll heads for. */
    private static int goalX;
    private static int goalY;
    /** The live actors of this frame, taken before each pass so actors may come and go in it. */
    private static Actor[] order;

    /** w and h are the screen size. */
    public static void init(int w, int h) {
        width = w;
        height = h;
    }

    /**
     * Releases every live actor that is not persistent (but never type 39), then reads the level:
     * u16 cols, u16 rows, u8 tileSize, s32 floor colour, u8 wall sheet (index into
     * MainCanvas.sheets), cols * rows bytes of layer 0 codes, cols * rows bytes of layer 1 (0
     * nothing, v > 0 frame v - 1 of the wall sheet), u16 actor count and per actor: u8 type, s8
     * animation (-1 the first), s16 x, s16 y, s16 tag, s16 cells left, top, right, bottom, u8
     * flags (1 the event starts at once, 2 flipped, 4 held). The camera shows the whole map.
     */
    public static void load(DataInputStream in) throws IOException {
        for (Actor actor = Actor.firstActor; actor != null; ) {
            Actor next = actor.next;
            if (!actor.persistent && actor.type != 39) {
                actor.release(true);
            }
            actor = next;
        }
        cols = in.readUnsignedShort();
        rows = in.readUnsignedShort();
        tileSize = in.readUnsignedByte();
        floorColour = in.readInt();
        wallSheet = MainCanvas.sheets[in.readUnsignedByte()];
        MainCanvas.loadImage(wallSheet.imageId);
        tiles = new byte[2][cols * rows];
        in.readFully(tiles[0]);
        in.readFully(tiles[1]);
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            int type = in.readUnsignedByte();
            int anim = in.readByte();
            int x = in.readShort();
            int y = in.readShort();
            Actor.pendingTag = in.readShort();
            for (int k = 0; k < 4; k++) {
                Actor.pendingCells[k] = in.readShort();
            }
            Actor.pendingFlags = in.readUnsignedByte();
            Sprite.create(type, anim, x, y);
        }
        order = new Actor[Sprite.pool.length];
        battleView = false;
        resetBounds();
    }

    /** Begins play: Unit.startLevel builds or places the party and the cursor marker. */
    public static void start() {
        active = true;
        Unit.startLevel();
    }

    public static void paint(Graphics g) {
        int n = collect();
        for (int i = 0; i < n && active; i++) {
            if (order[i].live && order[i].controllable) {
                order[i].tick();
            }
        }
        n = collect();
        for (int i = 0; i < n; i++) {
            // Runs while inactive too: it clears the collisions of the last move.
            order[i].step();
            if (active) {
                order[i].animate();
            }
        }
        if (!battleView) {
            if (target != null) {
                goalX = clamp(target.posX - width / 2, 0);
                goalY = clamp(target.posY - height / 2, 1);
                cameraX = goalX;
                cameraY = goalY;
            } else {
                int speed = Math.max(scrollSpeed, 1);
                cameraX += Math.max(-speed, Math.min(speed, goalX - cameraX));
                cameraY += Math.max(-speed, Math.min(speed, goalY - cameraY));
                countSteps();
            }
        }

        g.setColor(floorColour);
        g.fillRect(0, 0, width, height);
        int c0 = Math.max(0, cameraX / tileSize);
        int c1 = Math.min(cols, (cameraX + width) / tileSize + 1);
        int r1 = Math.min(rows, (cameraY + height) / tileSize + 1);
        for (int r = Math.max(0, cameraY / tileSize); r < r1; r++) {
            for (int c = c0; c < c1; c++) {
                int v = tiles[1][r * cols + c] & 0xff;
                if (v > 0) {
                    wallSheet.drawFrame(g, v - 1, c * tileSize - cameraX, r * tileSize - cameraY, false);
                }
            }
        }
        n = collect();
        for (int i = 1; i < n; i++) {
            Actor actor = order[i];
            int j = i;
            for (; j > 0 && order[j - 1].posY > actor.posY; j--) {
                order[j] = order[j - 1];
            }
            order[j] = actor;
        }
        for (int i = 0; i < n; i++) {
            if (order[i].shown) {
                order[i].draw(g, order[i].posX - cameraX, order[i].posY - cameraY);
            }
        }
    }

    /** Copies the live actors but type 39 into order; returns their count. */
    private static int collect() {
        int n = 0;
        for (Actor actor = Actor.firstActor; actor != null; actor = actor.next) {
            if (actor.type != 39) {
                order[n++] = actor;
            }
        }
        return n;
    }

    /** A camera coordinate (axis 0 x, 1 y) kept inside bounds; centred when bounds are smaller. */
    private static int clamp(int v, int axis) {
        int lo = bounds[axis];
        int hi = bounds[axis + 2] - (axis == 0 ? width : height);
        if (hi <= lo) {
            return (lo + hi) / 2;
        }
        return Math.max(lo, Math.min(v, hi));
    }

    private static void countSteps() {
        int speed = Math.max(scrollSpeed, 1);
        int d = Math.max(Math.abs(goalX - cameraX), Math.abs(goalY - cameraY));
        scrollSteps = (d + speed - 1) / speed;
    }

    /**
     * Aims the camera's centre at (x, y), kept inside bounds: at once while there is a target (or
     * the battle view holds the camera), otherwise by scrolling scrollSpeed px a frame.
     */
    public static void scrollTo(int x, int y) {
        goalX = clamp(x - width / 2, 0);
        goalY = clamp(y - height / 2, 1);
        if (target != null || battleView) {
            cameraX = goalX;
            cameraY = goalY;
        }
        countSteps();
    }

    /** While b is set the camera holds still (a battle is shown). */
    public static void setBattleView(boolean b) {
        battleView = b;
    }

    /** Keeps the camera inside {left, top, right, bottom} grown by margin on every side. */
    public static void setBounds(int left, int top, int right, int bottom, int margin) {
        bounds[0] = left - margin;
        bounds[1] = top - margin;
        bounds[2] = right + margin;
        bounds[3] = bottom + margin;
    }

    /** Bounds the camera by the whole map. */
    public static void resetBounds() {
        setBounds(0, 0, cols * tileSize, rows * tileSize, 0);
    }

    /** The index in a layer of the tile at world px (x, y), or -1 outside the map. */
    private static int cell(int x, int y) {
        if (x < 0 || y < 0 || x >= cols * tileSize || y >= rows * tileSize) {
            return -1;
        }
        return y / tileSize * cols + x / tileSize;
    }

    /** The layer's tile at world px (x, y); outside the map 10, a wall. */
    public static int tileAt(int layer, int x, int y) {
        int i = cell(x, y);
        return i < 0 ? 10 : tiles[layer][i] & 0xff;
    }

    /** Sets the layer's tile at world px (x, y) to code; outside the map nothing changes. */
    static void setTile(int layer, int x, int y, int code) {
        int i = cell(x, y);
        if (i >= 0) {
            tiles[layer][i] = (byte) code;
        }
    }

    /** Ends the level: n in 0..columns-1 loads that level next, -2 is game over, -1 the end. */
    public static void finish(int n) {
        finished = true;
        nextLevel = n;
        active = false;
    }

    public static void reset() {
        finished = false;
    }
}
