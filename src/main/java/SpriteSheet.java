/*
 * A sprite sheet: named rectangles (frames) of one image, MainCanvas.images[imageId], each with an
 * anchor point. /res/a holds MainCanvas.sheetCount sheets one after another, each:
 *   u8 imageId; u16 frameCount; per frame s16 sx, sy, w, h (source rect), s16 ox, oy (anchor).
 * drawFrame puts the anchor at (x, y): the frame's top-left goes to (x - ox, y - oy), or, mirrored,
 * to (x - (w - ox), y - oy). Besides single frames the sheet draws the game's UI out of frames:
 * frames aligned in a box, nine-part boxes, three-part panels, bars and tiled fills. Boxes are
 * int[6] {x, y, w, h, extra, extra}. Until its image is loaded a sheet draws nothing, but sizes and
 * layouts are still worked out from the frame data.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    /** Scratch rect for getFrameBounds callers. */
    static final int[] bounds = new int[4];
    int imageId;
    /** Six shorts a frame: sx, sy, w, h, ox, oy. */
    private short[] frames;

    void load(DataInputStream in) throws IOException {
        imageId = in.readUnsignedByte();
        frames = new short[in.readUnsignedShort() * 6];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = in.readShort();
        }
    }

    private int width(int f) {
        return frames[f * 6 + 2];
    }

    private int height(int f) {
        return frames[f * 6 + 3];
    }

    /** Draws frame f with its anchor at (x, y), mirrored when flip. */
    void drawFrame(Graphics g, int f, int x, int y, boolean flip) {
        int p = f * 6;
        blit(g, f, x - (flip ? frames[p + 2] - frames[p + 4] : frames[p + 4]), y - frames[p + 5], flip);
    }

    /** out = {left, top, w, h} of frame f relative to its anchor point (left = -ox, top = -oy). */
    void getFrameBounds(int[] out, int f) {
        int p = f * 6;
        out[0] = -frames[p + 4];
        out[1] = -frames[p + 5];
        out[2] = frames[p + 2];
        out[3] = frames[p + 3];
    }

    /** Draws frame f with its top-left at (x, y); the source rect is clipped to the image. */
    private void blit(Graphics g, int f, int x, int y, boolean flip) {
        Image img = MainCanvas.images[imageId];
        if (img == null) {
            return;
        }
        int p = f * 6;
        int w = frames[p + 2];
        int cw = Math.min(w, img.getWidth() - frames[p]);
        int ch = Math.min(frames[p + 3], img.getHeight() - frames[p + 1]);
        if (cw > 0 && ch > 0) {
            g.drawRegion(img, frames[p], frames[p + 1], cw, ch,
                    flip ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0,
                    flip ? x + w - cw : x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Left of a w-wide rect placed in box by a MIDP anchor (HCENTER 1, RIGHT 8, else left). */
    private static int alignX(int[] box, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return box[0] + ((box[2] - w) >> 1);
        }
        return (anchor & Graphics.RIGHT) != 0 ? box[0] + box[2] - w : box[0];
    }

    /** Top of an h-high rect placed in box by a MIDP anchor (VCENTER 2, BOTTOM 32, else top). */
    private static int alignY(int[] box, int h, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return box[1] + ((box[3] - h) >> 1);
        }
        return (anchor & Graphics.BOTTOM) != 0 ? box[1] + box[3] - h : box[1];
    }

    /**
     * Draws frame f placed inside box by anchor (e.g. 36 bottom-left, 40 bottom-right, 6 left and
     * vertically centred), writes the frame's width and height into box[4], box[5] and, when out
     * is not null, the drawn rect into out[0..3].
     */
    void drawAligned(Graphics g, int f, int[] box, int anchor, int[] out) {
        int w = width(f);
        int h = height(f);
        int x = alignX(box, w, anchor);
        int y = alignY(box, h, anchor);
        blit(g, f, x, y, false);
        box[4] = w;
        box[5] = h;
        if (out != null) {
            out[0] = x;
            out[1] = y;
            out[2] = w;
            out[3] = h;
        }
    }

    /**
     * Draws a nine-part box. Its size is box[4] x box[5], a 0 meaning box[2] or box[3], placed in
     * box by anchor (36 with box[5] set puts a panel of that height at the bottom). layout names
     * the frames in this order:
     *   0 top-left, 1 top, 2 top-right, 3 left, 4 right, 5 bottom-left, 6 bottom, 7 bottom-right,
     *   8 centre (-1: none).
     * Corners sit in the box's corners, edges are tiled between them, the centre fills what the
     * edges enclose: the inside, whose left/right are the widths of frames 3/4 and top/bottom the
     * heights of frames 1/6. s (not null) is drawn centred on the inside with g's colour and font,
     * frame i (not -1) centred on it; inner (not null, may be box itself) gets the inside {x, y, w, h}.
     */
    void drawBox(Graphics g, int[] box, int[] layout, int anchor, String s, int[] inner, int i) {
        int w = box[4] != 0 ? box[4] : box[2];
        int h = box[5] != 0 ? box[5] : box[3];
        int x = alignX(box, w, anchor);
        int y = alignY(box, h, anchor);
        int l = width(layout[3]);
        int t = height(layout[1]);
        int iw = w - l - width(layout[4]);
        int ih = h - t - height(layout[6]);
        if (layout[8] >= 0) {
            tile(g, layout[8], x + l, y + t, iw, ih, true, true, true);
        }
        tile(g, layout[1], x + width(layout[0]), y, w - width(layout[0]) - width(layout[2]), t, true, false, true);
        tile(g, layout[6], x + width(layout[5]), y + t + ih, w - width(layout[5]) - width(layout[7]), h - t - ih, true, false, true);
        tile(g, layout[3], x, y + height(layout[0]), l, h - height(layout[0]) - height(layout[5]), false, true, true);
        tile(g, layout[4], x + l + iw, y + height(layout[2]), w - l - iw, h - height(layout[2]) - height(layout[7]), false, true, true);
        blit(g, layout[0], x, y, false);
        blit(g, layout[2], x + w - width(layout[2]), y, false);
        blit(g, layout[5], x, y + h - height(layout[5]), false);
        blit(g, layout[7], x + w - width(layout[7]), y + h - height(layout[7]), false);
        if (s != null) {
            g.drawString(s, x + l + (iw >> 1), y + t + (ih >> 1) - (g.getFont().getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
        }
        if (i >= 0) {
            blit(g, i, x + l + ((iw - width(i)) >> 1), y + t + ((ih - height(i)) >> 1), false);
        }
        if (inner != null) {
            inner[0] = x + l;
            inner[1] = y + t;
            inner[2] = iw;
            inner[3] = ih;
        }
    }

    /**
     * Draws a three-part panel: layout[0] left cap, layout[1] middle, layout[2] right cap (with
     * mirrored, the right cap is layout[0] mirrored). It is box[4] wide (0: box[2]) and as high
     * as the middle frame, placed in box by anchor. fill tiles the middle between the caps. s
     * (not null) is drawn centred with g's colour and font. inner (not null, may be box itself)
     * gets the part between the caps, inset a further i px on each side.
     */
    void drawPanel(Graphics g, int[] box, int[] layout, int i, int anchor, String s, int[] inner,
                   boolean mirrored, boolean fill) {
        int right = mirrored ? layout[0] : layout[2];
        int w = box[4] != 0 ? box[4] : box[2];
        int h = height(layout[1]);
        int x = alignX(box, w, anchor);
        int y = alignY(box, h, anchor);
        int l = width(layout[0]);
        int mw = w - l - width(right);
        if (fill) {
            tile(g, layout[1], x + l, y, mw, h, true, false, true);
        }
        blit(g, layout[0], x, y, false);
        blit(g, right, x + l + mw, y, mirrored);
        if (s != null) {
            g.drawString(s, x + (w >> 1), y + ((h - g.getFont().getHeight()) >> 1), Graphics.TOP | Graphics.HCENTER);
        }
        if (inner != null) {
            inner[0] = x + l + i;
            inner[1] = y;
            inner[2] = mw - (i << 1);
            inner[3] = h;
        }
    }

    /**
     * Draws a bar of frame f from box's top-left, box[2] x box[3]: copies follow each other along
     * x when alongX and along y when alongY (otherwise one copy on that axis); clip keeps them
     * inside the box. A width or height of 0 or less draws nothing.
     */
    void fillBar(Graphics g, int f, int[] box, boolean alongX, boolean alongY, boolean clip) {
        tile(g, f, box[0], box[1], box[2], box[3], alongX, alongY, clip);
    }

    /** Fills box {x, y, w, h} with copies of frame f. */
    void drawTiled(Graphics g, int f, int[] box) {
        tile(g, f, box[0], box[1], box[2], box[3], true, true, true);
    }

    private void tile(Graphics g, int f, int x, int y, int w, int h, boolean alongX, boolean alongY, boolean clip) {
        int fw = width(f);
        int fh = height(f);
        if (MainCanvas.images[imageId] == null || w <= 0 || h <= 0 || fw <= 0 || fh <= 0) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        if (clip) {
            g.clipRect(x, y, w, h);
        }
        int ex = alongX ? x + w : x + 1;
        int ey = alongY ? y + h : y + 1;
        for (int ty = y; ty < ey; ty += fh) {
            for (int tx = x; tx < ex; tx += fw) {
                blit(g, f, tx, ty, false);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }
}
