/*
 * A box of wrapped text that scrolls: dialogs, prompts, help pages. setText breaks the text into
 * lines that fit the width, character by character (the text is Chinese, with no spaces to break
 * at) and at '\n'. paint draws the visible lines in g's colour, clipped to the box, and a scroll
 * bar when the text is taller than the box. The box also holds the rows of a list ({value, count}
 * each) with a selection: MenuList adds and draws them, and MainCanvas moves the selection through
 * this class.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBox {
    /** Width of the scroll bar, kept free at the right of the text. */
    static final int BAR = 4;
    int x;
    int y;
    int width;
    int height;
    /** Space kept free left and right of the text. */
    private int padding;
    final Font font;
    final int lineHeight;
    /** Height of a list row. */
    int rowHeight;
    /** Horizontal MIDP anchor of the lines: 20 left, 17 centred. */
    int anchor;
    boolean scrollBarVisible;
    /** A line starting with this char (not 0) is a heading: drawn without it, in white. */
    char marker;
    int scrollY;
    /** Height of the window onto the text; clear() sets it to height. */
    int visibleHeight;
    int maxScroll;
    String text;
    private int[] lineStart;
    private int[] lineEnd;
    int lineCount;
    int[][] rows;
    int rowCount;
    int selected;

    /** Room for lines lines or rows (lines grow past it); spacing is added to the font height. */
    TextBox(int lines, int spacing, Font font) {
        this.font = font;
        lineHeight = font.getHeight() + spacing;
        rowHeight = lineHeight;
        lineStart = new int[lines];
        lineEnd = new int[lines];
        rows = new int[lines][2];
        clear();
    }

    void setBounds(int x, int y, int w, int h, int padding) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
        this.padding = padding;
        visibleHeight = h;
    }

    /** Drops the text and rows and restores the defaults: left aligned, scroll bar, no marker. */
    void clear() {
        text = null;
        lineCount = 0;
        rowCount = 0;
        selected = -1;
        scrollY = 0;
        maxScroll = 0;
        visibleHeight = height;
        anchor = Graphics.TOP | Graphics.LEFT;
        scrollBarVisible = true;
        marker = 0;
    }

    /** Wraps s to the width and shows it from the top. */
    void setText(String s) {
        text = s;
        lineCount = 0;
        int max = width - 2 * padding - (scrollBarVisible ? BAR + 2 : 0);
        int start = 0;
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                addLine(start, i);
                start = i + 1;
                w = 0;
                continue;
            }
            int cw = font.charWidth(c);
            if (w + cw > max && i > start) {
                addLine(start, i);
                start = i;
                w = 0;
            }
            w += cw;
        }
        addLine(start, s.length());
        maxScroll = Math.max(0, lineCount * lineHeight - visibleHeight);
        scrollY = 0;
    }

    private void addLine(int start, int end) {
        if (lineCount == lineStart.length) {
            int[] s = new int[lineCount * 2];
            int[] e = new int[lineCount * 2];
            System.arraycopy(lineStart, 0, s, 0, lineCount);
            System.arraycopy(lineEnd, 0, e, 0, lineCount);
            lineStart = s;
            lineEnd = e;
        }
        lineStart[lineCount] = start;
        lineEnd[lineCount++] = end;
    }

    /** True when the last line is in view. */
    boolean isComplete() {
        return scrollY >= maxScroll;
    }

    void scrollTo(int y) {
        scrollY = Math.max(0, Math.min(y, maxScroll));
    }

    void scrollBy(int d) {
        scrollTo(scrollY + d);
    }

    /** Row i's value (k 0) or count (k 1). */
    int itemValue(int i, int k) {
        return rows[i][k];
    }

    /**
     * Selects row i, kept within the rows (-1 when there are none), and scrolls it into view, to
     * the top when top is true.
     */
    void select(int i, boolean top) {
        selected = rowCount == 0 ? -1 : Math.max(0, Math.min(i, rowCount - 1));
        if (selected >= 0) {
            int ry = selected * rowHeight;
            if (top || ry < scrollY) {
                scrollTo(ry);
            } else if (ry + rowHeight > scrollY + visibleHeight) {
                scrollTo(ry + rowHeight - visibleHeight);
            }
        }
    }

    /** Moves the selection by d rows, wrapping round. */
    void moveSelection(int d) {
        if (rowCount > 0) {
            select(Util.wrap(selected + d, rowCount), false);
        }
    }

    void paint(Graphics g) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, width, visibleHeight);
        g.setFont(font);
        int colour = g.getColor();
        int bar = scrollBarVisible ? BAR + 2 : 0;
        int tx = (anchor & Graphics.HCENTER) != 0 ? x + ((width - bar) >> 1) : x + padding;
        for (int k = scrollY / lineHeight; k < lineCount && k * lineHeight < scrollY + visibleHeight; k++) {
            int s = lineStart[k];
            g.setColor(colour);
            if (marker != 0 && s < lineEnd[k] && text.charAt(s) == marker) {
                s++;
                g.setColor(0xffffff);
            }
            g.drawSubstring(text, s, lineEnd[k] - s, tx, y + k * lineHeight - scrollY,
                    (anchor & (Graphics.HCENTER | Graphics.LEFT)) | Graphics.TOP);
        }
        g.setColor(colour);
        drawScrollBar(g, lineCount * lineHeight);
        g.setClip(cx, cy, cw, ch);
    }

    /** Draws the scroll bar in g's colour when it is wanted and content is taller than the view. */
    void drawScrollBar(Graphics g, int content) {
        if (scrollBarVisible && content > visibleHeight) {
            int bx = x + width - BAR;
            int th = Math.max(8, visibleHeight * visibleHeight / content);
            g.drawLine(bx + (BAR >> 1), y, bx + (BAR >> 1), y + visibleHeight - 1);
            g.fillRect(bx, y + (visibleHeight - th) * scrollY / maxScroll, BAR, th);
        }
    }
}
