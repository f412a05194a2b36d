/*
 * Passes each drawing call unchanged to the lcdui Graphics last given to setGraphics; graphics
 * starts null, so setGraphics must come before any drawing call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** The drawing surface the game paints on: the screen's or an off-screen image's Graphics. */
public final class Canvas2 {
    public Graphics graphics;

    public final void setGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public final void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public final void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Draws the Image inside the GameImage; anchor takes Graphics anchor flags such as TOP | LEFT.
     */
    public final void drawImage(GameImage image, int x, int y, int anchor) {
        graphics.drawImage(image.image, x, y, anchor);
    }
}
