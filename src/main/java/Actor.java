/*
 * The engine side of a unit. Live actors form a list (firstActor, next) in the order they were
 * created; Scene ticks, moves, animates and draws them. An actor carries the placement a level gave
 * it (tag, cells, flags), its collision box at its position (cellId), its motion and collisions,
 * and an effect sprite shown over it. Unit extends Actor and supplies the behaviour: initByType
 * and tick, and the three questions movement asks: cursorIcon (what the tiles at a point are),
 * combineFlags (folding those answers; a result with 8 set blocks) and hintFlags (whether
 * another actor is in the way).
 */
import javax.microedition.lcdui.Graphics;

public abstract class Actor extends Sprite {
    static Actor firstActor;
    /** Placement that the next create applies; Scene.load fills it for each actor it places. */
    static int pendingTag = -1;
    static int[] pendingCells = new int[4];
    static int pendingFlags;

    Actor next;
    /** The name event scripts find the actor by; -1 for none. Tag 0 always finds the leader. */
    int tag;
    /**
     * The area the level gave the actor, world px {left, top, right, bottom}: a zone's region, an
     * enemy's ground, an event's trigger. {0, 0, 0, 0} for actors no level placed.
     */
    int[] cells = new int[4];
    /** The type's collision box at the current position, world px; kept up to date by moveTo. */
    int[] cellId = new int[4];
    /** Approach speed in 1/256 px a frame that Unit gives an enemy; 0 leaves Unit's default. */
    int aimX;
    int aimY;
    /** Moves stopped by a wall or an actor in the last movement step. */
    int hits;
    /** Set by Unit for its own use; the engine reads none of the three. */
    boolean movable;
    boolean steerable;
    boolean pushable;
    /** Stopped by walls and by the actors hintFlags names. */
    boolean collidable;
    /** Kept when a level loads. */
    boolean persistent;
    /** Ticked and moved by Scene; others only animate and draw. */
    boolean controllable;
    /** -1 from create until Unit's first tick. */
    int moveTarget;
    /**
     * Placement flags: 1 the event starts at once, 2 flipped, 4 held (a party member waiting to
     * join: not ticked, so it reads no keys, until enlisting makes it the party's).
     */
    private int placeFlags;
    /** The actor that stopped this one's last move, if any. */
    private Actor blocker;
    private Sprite effect;

    public abstract void initByType();

    public abstract void tick();

    public abstract int cursorIcon(int x, int y);

    public abstract int hintFlags(Actor other);

    public abstract int combineFlags(int flags, int distance, int cursorFlags, int climb, int current);

    /** The live actor with this tag (0: the party leader), or null. */
    public static Actor findActor(int tag) {
        if (tag == 0) {
            return Unit.playerUnit;
        }
        Actor actor = firstActor;
        while (actor != null && actor.tag != tag) {
            actor = actor.next;
        }
        return actor;
    }

    /** The first live actor of this type playing animation kind, or null. */
    public static Actor findActorAt(int type, int kind) {
        Actor actor = firstActor;
        while (actor != null && (actor.type != type || actor.kind != kind)) {
            actor = actor.next;
        }
        return actor;
    }

    /**
     * Resets the engine state of a fresh actor that Unit's initByType leaves alone, applies the
     * pending placement and links it last.
     */
    final void place() {
        tag = pendingTag;
        placeFlags = pendingFlags;
        System.arraycopy(pendingCells, 0, cells, 0, 4);
        pendingTag = -1;
        pendingFlags = 0;
        pendingCells = new int[4];
        setFlip((placeFlags & 2) != 0, 0);
        aimX = 0;
        aimY = 0;
        controllable = (placeFlags & 4) == 0;
        moveTarget = -1;
        blocker = null;
        next = null;
        if (firstActor == null) {
            firstActor = this;
        } else {
            Actor last = firstActor;
            while (last.next != null) {
                last = last.next;
            }
            last.next = this;
        }
    }

    /**
     * Unlinks the actor and gives it back to the pool at once, with its effect. A list walk that
     * holds it can go on (Scene walks a copy); the camera and the party's target let go of it.
     */
    public final void release(boolean now) {
        if (firstActor == this) {
            firstActor = next;
        } else {
            for (Actor actor = firstActor; actor != null; actor = actor.next) {
                if (actor.next == this) {
                    actor.next = next;
                    break;
                }
            }
        }
        next = null;
        if (effect != null) {
            effect.release(true);
            effect = null;
        }
        if (Scene.target == this) {
            Scene.target = null;
        }
        if (Unit.targetUnit == this) {
            Unit.targetUnit = null;
        }
        super.release(now);
    }

    /** Releases are never faded (release always acts at once), so there is no fade to end. */
    public final void endFade() {
    }

    public final void moveTo(int x, int y, boolean stop) {
        super.moveTo(x, y, stop);
        short[] box = boxes[type];
        cellId[0] = x + box[0];
        cellId[1] = y + box[1];
        cellId[2] = x + box[2];
        cellId[3] = y + box[3];
    }

    public final void setSpeedX(int speed) {
        speedX = speed;
    }

    public final void setSpeedY(int speed) {
        speedY = speed;
    }

    /** Reverses the motion; face also turns the sprite round. */
    public final void turnAround(boolean face) {
        speedX = -speedX;
        speedY = -speedY;
        if (face) {
            setFlip(!flipped, 0);
        }
    }

    /** Stops the actor and forgets its collisions. */
    public final void resetPath() {
        speedX = 0;
        speedY = 0;
        hits = 0;
        blocker = null;
    }

    /** The actor joined the party: it is kept across level loads from now on. */
    public final void markStarted() {
        persistent = true;
    }

    /** Writes code into tile layer `layer` at the offset (dx, dy) px from the actor. */
    public final void setTile(int layer, int dx, int dy, int code) {
        Scene.setTile(layer, posX + dx, posY + dy, code);
    }

    /**
     * True in the frame of a pointer press inside {posX + o[0], posY + o[1], posX + o[2], posY +
     * o[3]} (world px, right and bottom outside).
     */
    public final boolean probe(short[] o) {
        int x = posX - Scene.cameraX;
        int y = posY - Scene.cameraY;
        return Platform.pointerIn(x + o[0], y + o[1], x + o[2], y + o[3]);
    }

    /**
     * Shows animation anim of sprite type over the actor (flipped when flip is set) until it has
     * played through; it replaces an effect still showing. No effect shows when all are in use.
     */
    public final void setAction(int type, int anim, boolean flip) {
        if (effect != null) {
            effect.release(true);
        }
        if ((effect = createEffect(type, anim, posX, posY)) != null) {
            effect.setFlip(flip, 0);
        }
    }

    /** The level placed this actor to start its event at once. */
    public final boolean hasEvent() {
        return (placeFlags & 1) != 0;
    }

    /**
     * True when other ran into this actor in this frame's move (this actor stopped it); never in
     * a frame the scene is not active.
     */
    public final boolean touches(Actor other) {
        return other.blocker == this;
    }

    /**
     * One frame of motion by speedX/speedY for a controllable actor while the scene is active. A
     * collidable one moves along x and then along y, each as far as the box stays free, so it
     * closes up to walls and slides along them. hits and touches describe this move only.
     */
    final void step() {
        hits = 0;
        blocker = null;
        if (!Scene.active || !controllable || (speedX == 0 && speedY == 0)) {
            return;
        }
        if (!collidable) {
            moveTo(posX + speedX, posY + speedY, false);
            return;
        }
        int d = reach(speedX, false);
        if (d != 0) {
            moveTo(posX + d, posY, false);
        }
        d = reach(speedY, true);
        if (d != 0) {
            moveTo(posX, posY + d, false);
        }
    }

    /** The longest part of d px (along x, or y) the actor can move; falling short counts in hits. */
    private int reach(int d, boolean alongY) {
        int full = d;
        while (d != 0 && !free(alongY ? posX : posX + d, alongY ? posY + d : posY)) {
            d -= d > 0 ? 1 : -1;
        }
        if (d != full) {
            hits++;
        }
        return d;
    }

    /**
     * Whether the box at (x, y) is free. Tiles are sampled at the box's corners and every tile
     * size between, folded with combineFlags; a result with 8 set blocks. Then a shown actor
     * blocks (and becomes blocker) when hintFlags names it and the box would come to overlap its
     * box.
     */
    private boolean free(int x, int y) {
        short[] box = boxes[type];
        int l = x + box[0];
        int t = y + box[1];
        int r = x + box[2] - 1;
        int b = y + box[3] - 1;
        int acc = 0;
        for (int sy = t; ; sy += Scene.tileSize) {
            sy = Math.min(sy, b);
            for (int sx = l; ; sx += Scene.tileSize) {
                sx = Math.min(sx, r);
                int icon = cursorIcon(sx, sy);
                acc = combineFlags(icon, Math.abs(sx - x) + Math.abs(sy - y), icon, icon & 0x18, acc);
                if (sx == r) {
                    break;
                }
            }
            if (sy == b) {
                break;
            }
        }
        if ((acc & 8) != 0) {
            return false;
        }
        for (Actor o = firstActor; o != null; o = o.next) {
            int[] c = o.cellId;
            if (o != this && o.shown && c[0] <= r && l < c[2] && c[1] <= b && t < c[3]
                    && !Util.intersects(c, cellId) && hintFlags(o) != 0) {
                blocker = o;
                return false;
            }
        }
        return true;
    }

    /** Advances the animation and the effect; a finished effect goes. */
    final void animate() {
        nextFrame();
        if (effect != null) {
            effect.nextFrame();
            if (effect.finished) {
                effect.release(true);
                effect = null;
            }
        }
    }

    /** Draws the actor and its effect with the anchor at (x, y) on the screen. */
    final void draw(Graphics g, int x, int y) {
        drawAt(g, x, y);
        if (effect != null) {
            effect.drawAt(g, x, y);
        }
    }
}
