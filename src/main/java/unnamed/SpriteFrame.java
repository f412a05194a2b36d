package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A layout box: one record of the sprite table /2. Record: s16 design width, s16 design height, u8 part count,
 * then per part: u8 tag (its area number; 0 for none), u8 kind (0 nothing, 1 fill with colour ref of the colour
 * table, 2 frame of frame set ref, 3 sprite ref, 4 frame of alternative frame set ref), s16 ref, s16 frame, and
 * its left, top, right and bottom edges, each u8 base (0 the start, 1 the end, 2 the middle of the bounds)
 * and s16 offset from it. So the areas follow any bounds; an edge past its opposite gives a zero size.
 */
public final class SpriteFrame {
    public short width;
    public short height;
    public short designWidth;
    public short designHeight;
    public short barHeight;
    private short x;
    private short y;
    private byte[] tags;
    private byte[] kinds;
    private short[] refs;
    private short[] frames;
    private byte[] bases;
    private short[] offsets;
    /**
     * Visibility is set by tag, so every part sharing a tag shows or hides together.
     */
    private boolean[] hidden;
    private SpriteFrame[] nested;
    private short[] rects;
    /**
     * One scratch rect is shared by all instances; its contents hold only until the next drawText
     * or frame-set paint.
     */
    private static final short[] rect = new short[4];

    public final void read(DataInputStream in) throws IOException {
        designWidth = in.readShort();
        designHeight = in.readShort();
        int count = in.readUnsignedByte();
        tags = new byte[count];
        kinds = new byte[count];
        refs = new short[count];
        frames = new short[count];
        // Four slots per part at part * 4 + edge, in the order left, top, right, bottom; rects
        // holds x, y, width, height in the same slots.
        bases = new byte[count << 2];
        offsets = new short[count << 2];
        hidden = new boolean[count];
        nested = new SpriteFrame[count];
        rects = new short[count << 2];
        for (int i = 0; i < count; i++) {
            tags[i] = in.readByte();
            kinds[i] = in.readByte();
            refs[i] = in.readShort();
            frames[i] = in.readShort();
            for (int edge = 0; edge < 4; edge++) {
                bases[(i << 2) + edge] = in.readByte();
                offsets[(i << 2) + edge] = in.readShort();
            }
        }
    }

    /** Resolves the sprites the parts paint and lays the parts out at the design size. */
    public final void finish() {
        // Kind 3 parts point at other sprites of the table and paintOne relies on them being
        // resolved, so this must run after the whole table is read and before any drawing.
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == 3) {
                nested[i] = Game.getSprite(refs[i]);
            }
        }
        barHeight = designHeight;
        setBounds(0, 0, designWidth, designHeight);
    }

    private int edge(int part, int edge, int start, int size) {
        int base = bases[(part << 2) + edge];
        // For example base 2 with offset -6 on start 5 and size 100 gives 5 + 50 - 6 = 49.
        return start + (base == 1 ? size : base == 2 ? size / 2 : 0) + offsets[(part << 2) + edge];
    }

    /**
     * Every draw at a position or size calls this, so part rects read afterwards reflect the last
     * draw.
     */
    public final void setBounds(int x, int y, int w, int h) {
        this.x = (short) x;
        this.y = (short) y;
        width = (short) w;
        height = (short) h;
        for (int i = 0; i < tags.length; i++) {
            int left = edge(i, 0, x, w);
            int top = edge(i, 1, y, h);
            rects[i << 2] = (short) left;
            rects[(i << 2) + 1] = (short) top;
            rects[(i << 2) + 2] = (short) Math.max(0, edge(i, 2, x, w) - left);
            rects[(i << 2) + 3] = (short) Math.max(0, edge(i, 3, y, h) - top);
        }
    }

    /** The rect of the first part with this tag; an empty rect at the sprite's corner if there is none. */
    public final void getPartRect(int part, short[] out) {
        for (int i = 0; i < tags.length; i++) {
            if (tags[i] == part) {
                System.arraycopy(rects, i << 2, out, 0, 4);
                return;
            }
        }
        out[0] = x;
        out[1] = y;
        out[2] = 0;
        out[3] = 0;
    }

    public final void getArea(int part, short[] out) {
        getPartRect(part, out);
    }

    public final void draw(Canvas2 g) {
        paintTinted(g, Game.colorTable, Game.colorCount);
    }

    public final void paint(Canvas2 g) {
        draw(g);
    }

    public final void drawScaled(Canvas2 g, int x, int y, int w, int h) {
        setBounds(x, y, w, h);
        draw(g);
    }

    /** The text centred in the part. */
    public final void drawText(Canvas2 g, short part, TextRenderer font, String text) {
        getPartRect(part, rect);
        // Vertical centring: a 40-pixel part with text 24 high starts 8 pixels down. Text taller
        // than the part starts above it.
        int h = font.measure(text, rect[2]);
        font.draw(g, text, rect[0], rect[1] + (rect[3] - h) / 2, rect[2], (short) 3);
    }

    public final void paintAt(Canvas2 g, int x, int y) {
        setBounds(x, y, designWidth, designHeight);
        draw(g);
    }

    public final void paintPart(Canvas2 g, int part) {
        for (int i = 0; i < tags.length; i++) {
            if (tags[i] == part) {
                // Unlike getPartRect, which takes the first match, this paints every part with the
                // tag.
                paintOne(g, i, Game.colorTable, Game.colorCount);
            }
        }
    }

    /** Paints every visible part; a fill whose colour is the first of a pair (from, to) is painted in the second. */
    public final void paintTinted(Canvas2 g, int[] pairs, int count) {
        for (int i = 0; i < tags.length; i++) {
            paintOne(g, i, pairs, count);
        }
    }

    private void paintOne(Canvas2 g, int i, int[] pairs, int count) {
        if (hidden[i]) {
            return;
        }
        int at = i << 2;
        FrameSet set = null;
        switch (kinds[i]) {
            case 1: {
                int color = Game.getSpriteColor(refs[i]);
                // pairs is flat, from at 2k and to at 2k + 1, and count is the number of pairs,
                // not the array length. The first match wins and the result is not looked up
                // again.
                for (int pair = 0; pair < count; pair++) {
                    if (pairs[pair << 1] == color) {
                        color = pairs[(pair << 1) + 1];
                        break;
                    }
                }
                g.setColor(color);
                g.fillRect(rects[at], rects[at + 1], rects[at + 2], rects[at + 3]);
                return;
            }
            case 2:
                set = Game.getFrame(refs[i]);
                break;
            case 3:
                // The nested sprite is re-laid out into this part's rect and gets the same pairs,
                // so the tint carries down.
                nested[i].paintTintedRect(g, rects[at], rects[at + 1], rects[at + 2], rects[at + 3], pairs, count);
                return;
            case 4:
                set = Game.getAltFrame(refs[i]);
                break;
            default:
                return;
        }
        if (set != null) {
            // The frame set gets a copy, so rects stays as laid out whatever it does with the
            // array.
            System.arraycopy(rects, at, rect, 0, 4);
            set.drawAnimInRect(g, frames[i], rect);
        }
    }

    public final void paintTintedAt(Canvas2 g, int x, int y, int[] pairs, int count) {
        paintTintedRect(g, x, y, designWidth, designHeight, pairs, count);
    }

    public final void paintTintedRect(Canvas2 g, int x, int y, int w, int h, int[] pairs, int count) {
        setBounds(x, y, w, h);
        paintTinted(g, pairs, count);
    }

    public final void setPartVisible(int part, boolean visible) {
        for (int i = 0; i < tags.length; i++) {
            if (tags[i] == part) {
                hidden[i] = !visible;
            }
        }
    }
}
