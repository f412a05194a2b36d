/*
 * Supplies three named splash images and paints a 240-wide backdrop: a 200-row gradient from blue
 * toward near white, then a solid block in the last row's color.
 */
package unnamed;

final class SplashScreen extends Screen {

    public final GameImage getGameImage(final String name) {
        if (name.equals("TSIMS3")) {
            return Resources.getImage(0);
        }
        if (name.equals("TETPOP")) {
            return Resources.getImage(1);
        }
        if (name.equals("SMSNS2")) {
            return Resources.getImage(2);
        }
        return null;
    }

    /**
     * Moves a channel linearly toward 255 over 200 rows; 128 at row 100 gives 128 + 127*100/200 =
     * 191.
     */
    private static int blend(final int channel, final int row) {
        return channel + (255 - channel) * row / 200;
    }

    public final void drawBackground(final Canvas2 canvas) {
        for (int i = 0; i < 200; ++i) {
            canvas.setColor(blend(128, i) << 16 | blend(172, i) << 8 | blend(201, i));
            canvas.drawLine(0, i, 240, i);
        }
        canvas.fillRect(0, 200, 240, 300);
        canvas.setColor(0);
    }

    SplashScreen() {
        super(240, 300);
    }
}
