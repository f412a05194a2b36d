package unnamed;

import java.io.DataInputStream;

public final class FrameSet {
    public GameImage[] images;
    public short[] frameCounts;
    public short firstId;

    public final void load(DataInputStream in) {
        load(in, (byte) 0, -1, 0, 1, (byte) 0);
    }

    public final void loadTinted(DataInputStream in, short rgb565) {
        load(in, (byte) 2, rgb565, 0, 1, (byte) 0);
    }

    public final void load(DataInputStream in, byte kind, int extra, int part, int parts, byte variant) {
    }

    public final int byteSize() {
        return 0;
    }

    public final void drawFrame(Canvas2 g, int frame, int x, int y) {
    }

    public final void drawImage(Canvas2 g, int frame, int x, int y) {
        drawFrame(g, frame, x, y);
    }

    public final void drawAnim(Canvas2 g, int anim, int frame, int x, int y) {
    }

    public final void drawFrame(Canvas2 g, int anim, int frame, int x, int y) {
        drawAnim(g, anim, frame, x, y);
    }

    public final void drawIcon(Canvas2 g, int icon, int x, int y, boolean flag) {
    }

    public final void drawAnimInRect(Canvas2 g, short frame, short[] rect) {
    }

    public final void drawTiled(Canvas2 g, short frame, int x, int y, int w, int h) {
    }

    public final void drawPart(Canvas2 g, short frame, int x, int y, boolean anchored, byte variant) {
    }

    public final void drawAnimFrame(Canvas2 g, short frame, int x, int y, boolean anchored) {
        drawPart(g, frame, x, y, anchored, (byte) 0);
    }

    public final int getWidth(int frame) {
        return 0;
    }

    public final int frameWidth(short frame) {
        return getWidth(frame);
    }

    public final int frameHeight(short frame) {
        return 0;
    }

    public final short findFrame(short id) {
        return 0;
    }

    public final short frameFor(short id) {
        return findFrame(id);
    }
}
