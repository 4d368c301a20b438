/*
 * The base of the game's screen class (MainCanvas). A BaseCanvas is a MIDP Canvas that the frame
 * loop in Platform drives: init is called once before the first frame, then render draws one
 * frame on the Graphics it is given and advances the game by one tick.
 */
package game.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends Canvas {
    /** Loads what the game needs; runs once, on the frame thread, before the first render. */
    public abstract void init();

    /** Draws one frame on g and advances the game by one tick. */
    public abstract boolean render(Graphics g);
}
