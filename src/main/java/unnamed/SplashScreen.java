package unnamed;

final class SplashScreen extends Screen {

    public final GameImage getSpriteByName(final String s) {
        if (s.equals("TSIMS3")) {
            return Resources.getImage(0);
        }
        if (s.equals("TETPOP")) {
            return Resources.getImage(1);
        }
        if (s.equals("SMSNS2")) {
            return Resources.getImage(2);
        }
        return null;
    }

    private static int blend(final int n, final int n2) {
        return n + (255 - n) * n2 / 200;
    }

    public final void drawBackground(final Canvas2 canvas2) {
        for (int i = 0; i < 200; ++i) {
            canvas2.setColor(blend(128, i) << 16 | blend(172, i) << 8 | blend(201, i));
            canvas2.drawLine(0, i, 240, i);
        }
        canvas2.fillRect(0, 200, 240, 300);
        canvas2.setColor(0);
    }

    SplashScreen() {
        super(240, 300);
    }
}
