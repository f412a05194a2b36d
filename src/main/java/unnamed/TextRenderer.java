package unnamed;

import java.io.DataInputStream;

public final class TextRenderer {
    public int lineHeight;
    public int spacing;
    public int lastHeight;
    public int maxWidth;
    public boolean sameLine = true;
    public boolean allShown;
    public boolean cutOff;
    public boolean lastPage;

    public final void load(DataInputStream in, int variant) {
    }

    public final void link(TextRenderer font, char marker) {
    }

    public final short getRowHeight() {
        return (short) (lineHeight + spacing);
    }

    public final int heightForLines(int lines) {
        return 0;
    }

    public final int stringWidth(String text) {
        return 0;
    }

    public final int charWidth(char ch) {
        return 0;
    }

    public final int drawChar(Canvas2 g, char ch, int x, int y) {
        return 0;
    }

    public final int measure(String text, int width) {
        return 0;
    }

    public final int textHeight(String text, int width) {
        return measure(text, width);
    }

    public final void draw(Canvas2 g, String text, int x, int y, int width, short anchor) {
    }

    public final void drawAligned(Canvas2 g, String text, int x, int y, int width, short anchor) {
        draw(g, text, x, y, width, anchor);
    }

    public final int drawLines(Canvas2 g, String text, int x, int y, int width, short anchor, int maxHeight,
            int firstLine, int maxChars) {
        return 0;
    }

    public final int drawPage(Canvas2 g, String text, int x, int y, int width, short anchor, int maxHeight,
            int firstLine, int maxChars) {
        return drawLines(g, text, x, y, width, anchor, maxHeight, firstLine, maxChars);
    }

    public final int drawPageFrom(Canvas2 g, String text, int x, int y, int width, short anchor, int maxHeight,
            int firstLine, int maxChars, int fromChar) {
        return 0;
    }

    public final void drawBox(Canvas2 g, String text, int x, int y, int width, int height, byte flags) {
    }

    public final void drawInBox(Canvas2 g, String text, int x, int y, int width, int height, byte flags) {
        drawBox(g, text, x, y, width, height, flags);
    }

    public final void drawText(Canvas2 g, String text, int x, int y, int width) {
    }

    public final void drawWrapped(Canvas2 g, String text, int x, int y, int width) {
        drawText(g, text, x, y, width);
    }
}
