/*
 * A font whose glyphs are frames of a sprite sheet, read from /res/cfg after the tables:
 *   u8 n; n x u8 sheet ids (indexes of sheets; the first is used); s32 colour; u8 lineHeight;
 *   u16 glyphCount; per glyph u16 char, u8 frame, u8 advance.
 * A glyph frame is drawn with its anchor at the glyph's top-left. Characters without a glyph are
 * drawn with Platform.font in the font's colour, so a font of 0 glyphs is a coloured system font.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    int[] sheetIds;
    SpriteSheet sheet;
    private int colour;
    private int lineHeight;
    private char[] chars;
    private byte[] glyphFrames;
    private byte[] advances;

    /**
     * Reads one font. The sheets are not loaded yet when fonts are read, so sheets is not looked
     * into: MainCanvas binds the sheet with setSheet once they are.
     */
    static BitmapFont read(DataInputStream in, SpriteSheet[] sheets) throws IOException {
        BitmapFont font = new BitmapFont();
        font.sheetIds = new int[in.readUnsignedByte()];
        for (int i = 0; i < font.sheetIds.length; i++) {
            font.sheetIds[i] = in.readUnsignedByte();
        }
        font.colour = in.readInt();
        font.lineHeight = in.readUnsignedByte();
        int n = in.readUnsignedShort();
        font.chars = new char[n];
        font.glyphFrames = new byte[n];
        font.advances = new byte[n];
        for (int i = 0; i < n; i++) {
            font.chars[i] = in.readChar();
            font.glyphFrames[i] = in.readByte();
            font.advances[i] = in.readByte();
        }
        return font;
    }

    void setSheet(SpriteSheet s) {
        sheet = s;
    }

    /** The line height: the font's own, at least that of Platform.font. */
    int getHeight() {
        return Math.max(lineHeight, Platform.font.getHeight());
    }

    private int glyph(char c) {
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    private int charWidth(char c) {
        int i = glyph(c);
        return i >= 0 ? advances[i] & 0xff : Platform.font.charWidth(c);
    }

    /**
     * Draws s in the font's colour, placed by a MIDP anchor: HCENTER/RIGHT (else left) and
     * VCENTER/BOTTOM (else top) over the string's width and getHeight(). g's colour is kept.
     */
    void drawString(String s, Graphics g, int x, int y, int anchor) {
        int n = s.length();
        int w = 0;
        for (int i = 0; i < n; i++) {
            w += charWidth(s.charAt(i));
        }
        int h = getHeight();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        int old = g.getColor();
        g.setColor(colour);
        g.setFont(Platform.font);
        int sy = y + ((h - Platform.font.getHeight()) >> 1);
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            int k = glyph(c);
            if (k >= 0) {
                sheet.drawFrame(g, glyphFrames[k] & 0xff, x, y, false);
            } else {
                g.drawChar(c, x, sy, Graphics.TOP | Graphics.LEFT);
            }
            x += charWidth(c);
        }
        g.setColor(old);
    }
}
