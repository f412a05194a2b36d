package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A set of image frames with animations. Its data: a header (u8 flags: 1 packed palette, 2 alpha flag per image,
 * 4 wide sizes; u8 animation count, each u16 first frame and u16 frame count; u16 anchor count, each s16 x and
 * s16 y: the point of the frame placed at the drawing position), then the image block Game.loadImageSet reads.
 * A PNG entry makes a set with images only (Archive.getAnimation). A negative frame counts from the end.
 */
public final class FrameSet {
    /**
     * Frames in file order; a slot stays null when its width is 0 or loading failed.
     */
    public GameImage[] images;
    /**
     * Pairs per animation: the first frame, then the frame count. animFrame uses only the first of
     * each pair.
     */
    public short[] frameCounts;
    /**
     * Lowest id of a ranged set. 0 marks a set whose frames are addressed directly, and findFrame
     * then always gives 0.
     */
    public short firstId;
    /**
     * Pairs per frame: anchor x, then anchor y, read as signed shorts.
     */
    private short[] anchors;
    private byte flags;

    public final void load(DataInputStream in) {
        load(in, (byte) 0, -1, 0, 1, (byte) 0);
    }

    public final void loadTinted(DataInputStream in, short rgb565) {
        load(in, (byte) 2, rgb565, 0, 1, (byte) 0);
    }

    /**
     * Loads one slice of the images. Part 0 must come first, because only it reads the header. The
     * parts of one set must follow each other with no other set loading in between, since the
     * palette stays in a static of Game until the last slice.
     */
    public final void load(DataInputStream in, byte tintMode, int tint, int part, int parts, byte variant) {
        try {
            if (part == 0) {
                flags = in.readByte();
                frameCounts = new short[in.readUnsignedByte() << 1];
                for (int i = 0; i < frameCounts.length; i++) {
                    frameCounts[i] = in.readShort();
                }
                anchors = new short[in.readUnsignedShort() << 1];
                for (int i = 0; i < anchors.length; i++) {
                    anchors[i] = in.readShort();
                }
            }
            // Read errors are swallowed. images can then stay null, and every draw call draws
            // nothing.
            images = Game.loadImageSet(in, (flags & 1) != 0, tintMode, tint, images, part, parts, (flags & 2) != 0,
                    variant, (flags & 4) != 0);
        } catch (Exception e) {
        }
    }

    /** The pixel footprint of the frames, two bytes a pixel. */
    public final int byteSize() {
        int size = 0;
        for (int i = 0; images != null && i < images.length; i++) {
            if (images[i] != null) {
                size += images[i].image.getWidth() * images[i].image.getHeight() * 2;
            }
        }
        return size;
    }

    /** The image of a frame (negative: from the end), or null. */
    private Image image(int frame) {
        if (images == null) {
            return null;
        }
        if (frame < 0) {
            frame += images.length;
        }
        if (frame < 0 || frame >= images.length || images[frame] == null) {
            return null;
        }
        return images[frame].image;
    }

    private int anchor(int frame, int axis) {
        if (frame < 0 && images != null) {
            // With 12 images, frame -1 becomes 11, so a negative frame takes the anchor of the
            // same image that image() picks.
            frame += images.length;
        }
        int i = (frame << 1) + axis;
        if (anchors == null || frame < 0 || i >= anchors.length) {
            return 0;
        }
        return anchors[i];
    }

    /** The first frame of an animation plus frame; frame alone when there is no such animation. */
    private int animFrame(int anim, int frame) {
        if (frameCounts == null || anim < 0 || (anim << 1) >= frameCounts.length) {
            return frame;
        }
        // There is no clamp against the frame count, so a frame past the end of the animation
        // draws a frame of the next one.
        return frameCounts[anim << 1] + frame;
    }

    public final void drawFrame(Canvas2 g, int frame, int x, int y) {
        drawPart(g, (short) frame, x, y, true, (byte) 0);
    }

    public final void drawImage(Canvas2 g, int frame, int x, int y) {
        drawFrame(g, frame, x, y);
    }

    public final void drawAnim(Canvas2 g, int anim, int frame, int x, int y) {
        drawFrame(g, animFrame(anim, frame), x, y);
    }

    public final void drawFrame(Canvas2 g, int anim, int frame, int x, int y) {
        drawAnim(g, anim, frame, x, y);
    }

    public final void drawIcon(Canvas2 g, int icon, int x, int y, boolean flag) {
        drawPart(g, (short) icon, x, y, flag, (byte) 0);
    }

    /** The frame centred in rect (x, y, w, h). */
    public final void drawAnimInRect(Canvas2 g, short frame, short[] rect) {
        drawPart(g, frame, rect[0] + (rect[2] - getWidth(frame)) / 2, rect[1] + (rect[3] - frameHeight(frame)) / 2,
                false, (byte) 0);
    }

    /** The frame repeated from (x, y) over the rect x, y, w, h. */
    public final void drawTiled(Canvas2 g, short frame, int x, int y, int w, int h) {
        Image image = image(frame);
        if (image == null) {
            return;
        }
        Game.pushClip(g);
        Game.clipRect(g, x, y, w, h);
        // Tiles start at (x, y). The clip set above cuts off the last partial row and column.
        for (int ty = y; ty < y + h; ty += image.getHeight()) {
            for (int tx = x; tx < x + w; tx += image.getWidth()) {
                g.graphics.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        Game.popClip(g);
    }

    /** One frame: its anchor point at (x, y) when anchored, else its top left; variant 1 draws it mirrored. */
    public final void drawPart(Canvas2 g, short frame, int x, int y, boolean anchored, byte variant) {
        Image image = image(frame);
        if (image == null) {
            return;
        }
        int w = image.getWidth();
        if (anchored) {
            // When mirrored, the anchor is measured from the right edge. Width 20 and anchor x 5
            // shift x by 15 instead of 5.
            x -= variant == 1 ? w - anchor(frame, 0) : anchor(frame, 0);
            y -= anchor(frame, 1);
        }
        if (variant == 1) {
            g.graphics.drawRegion(image, 0, 0, w, image.getHeight(), Sprite.TRANS_MIRROR, x, y,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            g.graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawAnimFrame(Canvas2 g, short frame, int x, int y, boolean anchored) {
        drawPart(g, frame, x, y, anchored, (byte) 0);
    }

    public final int getWidth(int frame) {
        Image image = image(frame);
        return image == null ? 0 : image.getWidth();
    }

    public final int frameWidth(short frame) {
        return getWidth(frame);
    }

    public final int frameHeight(short frame) {
        Image image = image(frame);
        return image == null ? 0 : image.getHeight();
    }

    /** The frame of an id in a ranged set (a negative id -n-1 stands for n, as Game.findRegion reads it). */
    public final short findFrame(short id) {
        // Example: with firstId 1100, id 1105 gives frame 5, and id -1106 also gives 5.
        if (firstId == 0) {
            return 0;
        }
        if (id < 0) {
            id = (short) -(id + 1);
        }
        return (short) (id - firstId);
    }

    public final short frameFor(short id) {
        return findFrame(id);
    }
}
