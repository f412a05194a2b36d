/*
 * Draws text in a 1-bit bitmap font that can switch to linked fonts mid-text. load turns the font
 * data into a transparent strip image with a per-glyph advance and strip offset, and link attaches
 * fonts reached by marker characters. The multi-line methods run layout, which wraps the text into
 * parallel per-line arrays holding each line's span, width and starting font state, and then page,
 * which draws those lines and sets lastPage, allShown, cutOff and lastHeight. The line arrays hold
 * only the latest layout, so page must follow its own layout call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A bitmap font (entries 56-60 of /55): byte line height, char first, char last, a byte advance per glyph, then a
 * 1-bit strip of all glyphs side by side, each as wide as its advance (rows of (sum + 7) / 8 bytes, high bit first).
 * Text breaks at '|' and '\n' and wraps at spaces. A linked marker switches to another font; the marker that
 * switched in switches back to this one. Lines are lineHeight + spacing apart in every font; a linked font's
 * glyphs sit on the bottom of the line.
 */
public final class TextRenderer {
    private static final int INK = 0xFF202020;
    public int lineHeight;
    public int spacing;
    public int lastHeight;
    public int maxWidth;
    /** Set false by Game.drawLabel for menu items outside play; wrapping and drawing do not depend on it. */
    public boolean sameLine = true;
    public boolean allShown;
    public boolean cutOff;
    public boolean lastPage;
    private char first;
    private byte[] widths;
    private int[] offsets;
    private Image glyphs;
    private char[] linkChars = new char[0];
    private TextRenderer[] linkFonts = new TextRenderer[0];
    /**
     * current and mark are shared by stringWidth, layout and page: the font in use and the marker
     * that switched to it, 0 while this font is in use; each of these methods resets or restores
     * both first.
     */
    private TextRenderer current;
    private char mark;
    private int lineCount;
    /**
     * Parallel arrays indexed by line, filled by layout and read by page; grow doubles all five
     * together.
     */
    private int[] lineStarts = new int[8];
    private int[] lineEnds = new int[8];
    private int[] lineWidths = new int[8];
    private char[] lineMarks = new char[8];
    private TextRenderer[] lineFonts = new TextRenderer[8];

    public final void load(DataInputStream in, int variant) throws IOException {
        lineHeight = in.readByte();
        first = in.readChar();
        // The glyph count is last - first + 1; offsets are running sums of the advances, each
        // glyph's x in the strip, so widths 3 and 5 give offsets 0, 3, 8 and one byte a row.
        widths = new byte[in.readChar() - first + 1];
        in.readFully(widths);
        offsets = new int[widths.length + 1];
        for (int i = 0; i < widths.length; i++) {
            offsets[i + 1] = offsets[i] + widths[i];
        }
        int width = offsets[widths.length];
        byte[] row = new byte[(width + 7) / 8];
        int[] rgb = new int[width * lineHeight];
        for (int y = 0; y < lineHeight; y++) {
            in.readFully(row);
            for (int x = 0; x < width; x++) {
                if ((row[x >> 3] & 128 >> (x & 7)) != 0) {
                    rgb[y * width + x] = INK;
                }
            }
        }
        glyphs = Image.createRGBImage(rgb, width, lineHeight, true);
    }

    public final void link(TextRenderer font, char marker) {
        char[] chars = new char[linkChars.length + 1];
        TextRenderer[] fonts = new TextRenderer[chars.length];
        System.arraycopy(linkChars, 0, chars, 0, linkChars.length);
        System.arraycopy(linkFonts, 0, fonts, 0, linkFonts.length);
        chars[linkChars.length] = marker;
        fonts[linkFonts.length] = font;
        linkChars = chars;
        linkFonts = fonts;
    }

    /** Follows a marker from the current font: its link, or back to this font for the marker that switched in. */
    private boolean marker(char ch) {
        for (int i = 0; i < current.linkChars.length; i++) {
            if (current.linkChars[i] == ch) {
                current = current.linkFonts[i];
                mark = current == this ? 0 : ch;
                return true;
            }
        }
        // With this font linking ~ to B and B linking nothing, in a~b~c the first ~ switches to B
        // and sets mark; the second is not among B's links but equals mark, so c is drawn in this
        // font.
        if (ch == mark) {
            current = this;
            mark = 0;
            return true;
        }
        return false;
    }

    public final short getRowHeight() {
        return (short) (lineHeight + spacing);
    }

    public final int heightForLines(int lines) {
        return lines * lineHeight + (lines - 1) * spacing;
    }

    public final int stringWidth(String text) {
        current = this;
        mark = 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (!marker(ch)) {
                width += current.charWidth(ch);
            }
        }
        return width;
    }

    public final int charWidth(char ch) {
        return ch < first || ch - first >= widths.length ? 0 : widths[ch - first];
    }

    public final int drawChar(Canvas2 g, char ch, int x, int y) {
        int width = charWidth(ch);
        if (width > 0) {
            g.graphics.drawRegion(glyphs, offsets[ch - first], 0, width, lineHeight, Sprite.TRANS_NONE, x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
        return width;
    }

    /** Wraps text to width into lines; sets maxWidth and returns the height of all lines. */
    private int layout(String text, int width) {
        lineCount = 0;
        maxWidth = 0;
        current = this;
        mark = 0;
        int start = 0;
        TextRenderer startFont = this;
        char startMark = 0;
        int lineWidth = 0;
        int space = -1;
        int spaceWidth = 0;
        TextRenderer spaceFont = this;
        char spaceMark = 0;
        // Runs one past the end with a '\n' so the last line is recorded; empty text gives one
        // empty line.
        for (int i = 0; i <= text.length(); i++) {
            char ch = i < text.length() ? text.charAt(i) : '\n';
            int end = i;
            int next = i + 1;
            // '\n' and '|' end the line and are dropped; so is a space that would overflow, since
            // end stays i and next i + 1.
            if (ch != '\n' && ch != '|' && (ch != ' ' || lineWidth + current.charWidth(ch) <= width)) {
                if (marker(ch)) {
                    continue;
                }
                // A line with no width yet takes its first glyph even when it is wider than width,
                // so wrapping always moves on.
                if (lineWidth + current.charWidth(ch) <= width || lineWidth == 0) {
                    if (ch == ' ') {
                        space = i;
                        spaceWidth = lineWidth;
                        spaceFont = current;
                        spaceMark = mark;
                    }
                    lineWidth += current.charWidth(ch);
                    continue;
                }
                // Overflow breaks at the line's last space and resumes after it, restoring width,
                // font and mark as they were there, because the characters after it are scanned
                // again; without a space the overflowing character starts the next line. Width 20,
                // glyphs 6, space 3: in ab cd the c would reach 21, so the lines are ab (12) and
                // cd.
                if (space != -1) {
                    end = space;
                    next = space + 1;
                    lineWidth = spaceWidth;
                    current = spaceFont;
                    mark = spaceMark;
                } else {
                    next = i;
                }
            }
            if (lineCount == lineStarts.length) {
                grow();
            }
            lineStarts[lineCount] = start;
            lineEnds[lineCount] = end;
            lineWidths[lineCount] = lineWidth;
            lineFonts[lineCount] = startFont;
            lineMarks[lineCount++] = startMark;
            maxWidth = Math.max(maxWidth, lineWidth);
            start = next;
            startFont = current;
            startMark = mark;
            i = next - 1;
            lineWidth = 0;
            space = -1;
        }
        return heightForLines(lineCount);
    }

    private void grow() {
        int[] starts = new int[lineCount * 2];
        int[] ends = new int[lineCount * 2];
        int[] spans = new int[lineCount * 2];
        char[] marks = new char[lineCount * 2];
        TextRenderer[] fonts = new TextRenderer[lineCount * 2];
        System.arraycopy(lineStarts, 0, starts, 0, lineCount);
        System.arraycopy(lineEnds, 0, ends, 0, lineCount);
        System.arraycopy(lineWidths, 0, spans, 0, lineCount);
        System.arraycopy(lineMarks, 0, marks, 0, lineCount);
        System.arraycopy(lineFonts, 0, fonts, 0, lineCount);
        lineStarts = starts;
        lineEnds = ends;
        lineWidths = spans;
        lineMarks = marks;
        lineFonts = fonts;
    }

    public final int measure(String text, int width) {
        return layout(text, width);
    }

    public final int textHeight(String text, int width) {
        return measure(text, width);
    }

    public final void draw(Canvas2 g, String text, int x, int y, int width, short anchor) {
        drawPageFrom(g, text, x, y, width, anchor, Integer.MAX_VALUE, 0, 32767, 0);
    }

    public final void drawAligned(Canvas2 g, String text, int x, int y, int width, short anchor) {
        draw(g, text, x, y, width, anchor);
    }

    public final int drawLines(Canvas2 g, String text, int x, int y, int width, short anchor, int maxHeight,
            int firstLine, int maxChars) {
        return drawPageFrom(g, text, x, y, width, anchor, maxHeight, firstLine, maxChars, 0);
    }

    public final int drawPage(Canvas2 g, String text, int x, int y, int width, short anchor, int maxHeight,
            int firstLine, int maxChars) {
        return drawLines(g, text, x, y, width, anchor, maxHeight, firstLine, maxChars);
    }

    /**
     * Draws the wrapped lines from firstLine that fit maxHeight (anchor 3 centres each line), only the page's
     * characters fromChar..maxChars-1; null g only measures. Returns the height of the page's lines.
     */
    public final int drawPageFrom(Canvas2 g, String text, int x, int y, int width, short anchor, int maxHeight,
            int firstLine, int maxChars, int fromChar) {
        layout(text, width);
        return page(g, text, x, y, width, anchor, maxHeight, firstLine, maxChars, fromChar);
    }

    private int page(Canvas2 g, String text, int x, int y, int width, int anchor, int maxHeight, int firstLine,
            int maxChars, int fromChar) {
        // Starting at -spacing puts the first line's top at y. With lineHeight 10, spacing 2 and
        // maxHeight 25, lines sit at y and y + 12; a third would need 34, so 22 is returned.
        int height = -spacing;
        int count = 0;
        int line = firstLine;
        for (; line < lineCount && height + spacing + lineHeight <= maxHeight; line++) {
            int top = y + height + spacing;
            height += spacing + lineHeight;
            // Anchor bit 2 centres each line by its own measured width; otherwise lines start at
            // x.
            int left = x + ((anchor & 2) != 0 ? (width - lineWidths[line]) / 2 : 0);
            // Restores the font state layout recorded for the line, so markers before it need no
            // replay.
            current = lineFonts[line];
            mark = lineMarks[line];
            for (int i = lineStarts[line]; i < lineEnds[line]; i++) {
                char ch = text.charAt(i);
                if (!marker(ch)) {
                    // count runs over drawn characters from firstLine on; those outside
                    // fromChar..maxChars-1 still advance left, so shown characters sit where they
                    // would with none hidden.
                    if (g != null && count >= fromChar && count < maxChars) {
                        current.drawChar(g, ch, left, top + lineHeight - current.lineHeight);
                    }
                    left += current.charWidth(ch);
                    count++;
                }
            }
        }
        // lastPage means no line remains after this page; allShown means maxChars covers the
        // page's characters. If no line fits, height stays -spacing and 0 is returned.
        lastPage = line >= lineCount;
        allShown = maxChars >= count;
        cutOff = !allShown;
        return lastHeight = Math.max(height, 0);
    }

    public final void drawBox(Canvas2 g, String text, int x, int y, int width, int height, byte flags) {
        // Flag 16 wraps at width; otherwise layout gets 32767, so only '\n', '|' or a longer line
        // breaks. Flag 8 centres the block vertically: height 40 and text 22 move y down 9. flags
        // also act as the anchor, so flag 2 centres lines.
        int textHeight = layout(text, (flags & 16) != 0 ? width : 32767);
        if ((flags & 8) != 0) {
            y += (height - textHeight) / 2;
        }
        page(g, text, x, y, width, flags, Integer.MAX_VALUE, 0, 32767, 0);
    }

    public final void drawInBox(Canvas2 g, String text, int x, int y, int width, int height, byte flags) {
        drawBox(g, text, x, y, width, height, flags);
    }

    public final void drawText(Canvas2 g, String text, int x, int y, int width) {
        // Anchor 1 leaves bit 2 clear, so lines are left-aligned.
        draw(g, text, x, y, width, (short) 1);
    }

    public final void drawWrapped(Canvas2 g, String text, int x, int y, int width) {
        drawText(g, text, x, y, width);
    }
}
