package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteFrame {
    public short width;
    public short height;
    public short designWidth;
    public short designHeight;
    public short barHeight;

    public final void read(DataInputStream in) throws IOException {
    }

    public final void finish() {
    }

    public final void setBounds(int x, int y, int w, int h) {
    }

    public final void getPartRect(int part, short[] out) {
    }

    public final void getArea(int part, short[] out) {
        getPartRect(part, out);
    }

    public final void draw(Canvas2 g) {
    }

    public final void paint(Canvas2 g) {
        draw(g);
    }

    public final void drawScaled(Canvas2 g, int x, int y, int w, int h) {
    }

    public final void drawText(Canvas2 g, short part, TextRenderer font, String text) {
    }

    public final void paintAt(Canvas2 g, int x, int y) {
    }

    public final void paintPart(Canvas2 g, int part) {
    }

    public final void paintTinted(Canvas2 g, int[] pairs, int count) {
    }

    public final void paintTintedAt(Canvas2 g, int x, int y, int[] pairs, int count) {
    }

    public final void paintTintedRect(Canvas2 g, int x, int y, int w, int h, int[] pairs, int count) {
    }

    public final void setPartVisible(int part, boolean visible) {
    }
}
