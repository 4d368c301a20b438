/*
 * The list of the in-game menu and the shop: rows of items (inventory, equipment, shop stock,
 * skills), one rowHeight each, in a box at x, y of width x height that scrolls to keep the
 * selected row in view. A row holds an item's itemTable row start and a count, drawn as the item's
 * name and, right aligned, its quantity, stats, price or MP cost. In textMode it is a TextBox page
 * (quest, help, stage text) instead. Rows are drawn with a BitmapFont, the selected one on a
 * highlight with the sheet's marker frame.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuList extends TextBox {
    /** Frame of the sheet drawn at the left of the selected row. */
    private static final int MARKER_FRAME = 47;
    boolean textMode;
    private final SpriteSheet sheet;
    private final BitmapFont rowFont;
    private final int[] rowBox = new int[6];

    MenuList(int lines, SpriteSheet sheet, BitmapFont rowFont, Font font) {
        super(lines, 0, font);
        this.sheet = sheet;
        this.rowFont = rowFont;
    }

    /**
     * Adds a row for the item whose itemTable row starts at value. count > 0 is a quantity held,
     * 0 an equipped item (its stats are shown), -1 a shop row (its price), -2 a skill (its MP
     * cost); both are itemTable[value + 7].
     */
    void addItem(int value, int count) {
        rows[rowCount][0] = value;
        rows[rowCount++][1] = count;
    }

    /** Works out how far the page scrolls once its rows or text are set. */
    void layout() {
        maxScroll = Math.max(0, (textMode ? lineCount * lineHeight : rowCount * rowHeight) - visibleHeight);
        scrollTo(scrollY);
    }

    /** itemValue(selected, k), or 0 (the empty item) when no row is selected. */
    int selectedValue(int k) {
        return selected < 0 ? 0 : rows[selected][k];
    }

    /** The row under screen point (px, py), or -1. */
    int itemAt(int px, int py) {
        if (textMode || px < x || px >= x + width || py < y || py >= y + visibleHeight) {
            return -1;
        }
        int r = (py - y + scrollY) / rowHeight;
        return r < rowCount ? r : -1;
    }

    void paint(Graphics g) {
        if (textMode) {
            super.paint(g);
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int colour = g.getColor();
        g.clipRect(x, y, width, visibleHeight);
        int content = rowCount * rowHeight;
        int right = x + width - 4 - (scrollBarVisible && content > visibleHeight ? BAR + 2 : 0);
        for (int r = scrollY / rowHeight; r < rowCount && r * rowHeight < scrollY + visibleHeight; r++) {
            rowBox[0] = x;
            rowBox[1] = y + r * rowHeight - scrollY;
            rowBox[2] = width;
            rowBox[3] = rowHeight;
            if (r == selected) {
                g.setColor(0x6b91ab);
                g.fillRect(x, rowBox[1], width, rowHeight);
                sheet.drawAligned(g, MARKER_FRAME, rowBox, Graphics.LEFT | Graphics.VCENTER, null);
            }
            int value = rows[r][0];
            int count = rows[r][1];
            String name = MainCanvas.getItemName(value);
            int mid = rowBox[1] + (rowHeight >> 1);
            rowFont.drawString(name, g, x + 16, mid, Graphics.LEFT | Graphics.VCENTER);
            rowFont.drawString(count > 0 ? "x" + count : count == 0 ? MainCanvas.describeStats(value)
                    : String.valueOf(Unit.itemTable[value + 7]), g, right, mid, Graphics.RIGHT | Graphics.VCENTER);
        }
        g.setColor(colour);
        drawScrollBar(g, content);
        g.setClip(cx, cy, cw, ch);
    }
}
