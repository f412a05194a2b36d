/*
 * Reads frames.txt line by line and builds binary frame sets from it. Lines gather state for the
 * current target: palette, recolours, animations, anchors and drawn frames. finishSet turns that
 * state into bytes, stores them under the target through put, and resets it. A set or bank line
 * flushes the set before it, and so does a png line, which writes a PNG straight away. After a set
 * has been flushed, finishSet returns early while no target is open. So palette, recolour, anim
 * and frame lines given between a flushed set and the next set line carry into that next set.
 * bankPalette and bankSets are never reset, so every later bank line uses them.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * The frame sets, character part banks and PNG pictures from src/data/frames.txt, as FrameSet reads them: a header
 * (flags, animations, anchors) and the indexed image block of Game.loadImageSet. The file's comments give its words.
 */
public final class Frames {
    private final Data jar;
    /**
     * The set's destination, "n" for a whole file or "n:m" for an entry of a container. It is null
     * while no set is open.
     */
    private String target;
    /**
     * Colours in index order, each as 0xRRGGBB. The frames' pixel bytes are indexes into this
     * list.
     */
    private List<Integer> palette = new ArrayList<>();
    /**
     * When this list is not empty, finishSet writes the set in the packed format.
     */
    private List<Integer> recolours = new ArrayList<>();
    private List<int[]> anims = new ArrayList<>();
    private List<int[]> anchors = new ArrayList<>();
    /**
     * Holds one entry per frame, with null for a "none" frame. It runs in step with anchors and
     * sizes.
     */
    private List<byte[][]> pixels = new ArrayList<>();
    private List<int[]> sizes = new ArrayList<>();
    private List<Integer> bankPalette = new ArrayList<>();
    private List<Integer> bankSets = new ArrayList<>();

    private Frames(Data jar) {
        this.jar = jar;
    }

    public static void build(File source, Data jar) throws Exception {
        Frames frames = new Frames(jar);
        int line = 0;
        for (String text : Files.readAllLines(new File(source, "frames.txt").toPath())) {
            line++;
            // Everything from # on is a comment. A blank line leaves one empty word, and that line
            // is skipped.
            String[] t = text.replaceAll("#.*", "").trim().split("\\s+");
            try {
                if (!t[0].isEmpty()) {
                    frames.line(t);
                }
            } catch (RuntimeException e) {
                // Failures from parsing or from missing words are rethrown with the line number
                // and the line's text.
                throw new IllegalArgumentException("frames.txt:" + line + ": " + text, e);
            }
        }
        // The last set has no set line after it, so it has to be flushed here.
        frames.finishSet();
    }

    private void line(String[] t) throws Exception {
        switch (t[0]) {
            case "set":
                finishSet();
                target = t[1];
                return;
            case "palette":
                palette = colours(t, 1);
                return;
            case "recolour":
                recolours = colours(t, 1);
                return;
            case "anim":
                anims.add(new int[] {Integer.parseInt(t[1]), Integer.parseInt(t[2])});
                return;
            case "frame":
                frames(t);
                return;
            case "bankpalette":
                bankPalette = colours(t, 1);
                return;
            case "banksets":
                // Parsed as hex numbers like palette colours. These become the recolour list of
                // each bank.
                bankSets = colours(t, 1);
                return;
            case "bank": {
                finishSet();
                target = t[1];
                // Copies bankPalette so that replacing colour 1 for this bank leaves the shared
                // list unchanged. bankPalette needs at least two entries, or set throws.
                palette = new ArrayList<>(bankPalette);
                palette.set(1, Integer.parseInt(t[7], 16));
                // Shares the list itself rather than copying it. This is harmless because
                // finishSet replaces recolours with a new list instead of clearing it.
                recolours = bankSets;
                // bank <target> <count> <w> <h> <ax> <ay> <rrggbb> draws count frames as a
                // colour-2 outline around colour 1. It then flushes at once, so a bank never
                // merges with later lines.
                frames(new String[] {"frame", t[2], t[3], t[4], t[5], t[6], "border", "2", "1"});
                finishSet();
                return;
            }
            case "png":
                finishSet();
                png(t);
                return;
            default:
                throw new IllegalArgumentException("unknown word " + t[0]);
        }
    }

    private static List<Integer> colours(String[] t, int from) {
        List<Integer> list = new ArrayList<>();
        for (int i = from; i < t.length; i++) {
            list.add(t[i].equals("-") ? 0 : Integer.parseInt(t[i], 16));
        }
        return list;
    }

    /** A colour argument: one index, or a list (commas, a-b ranges) taken in turn by the frames of the line. */
    private static int colour(String arg, int frame) {
        // Example: "3,5-7" expands to [3, 5, 6, 7], so frame 5 takes index 5 % 4 = 1, which is 5.
        // A single number gives the same colour to every frame.
        List<Integer> list = new ArrayList<>();
        for (String item : arg.split(",")) {
            String[] range = item.split("-");
            int to = Integer.parseInt(range[range.length - 1]);
            for (int c = Integer.parseInt(range[0]); c <= to; c++) {
                list.add(c);
            }
        }
        return list.get(frame % list.size());
    }

    /** frame <count> <w> <h> <anchor x> <anchor y> <shape> <args>: count frames, frame i drawn with i. */
    private void frames(String[] t) {
        int count = Integer.parseInt(t[1]);
        int w = Integer.parseInt(t[2]);
        int h = Integer.parseInt(t[3]);
        for (int i = 0; i < count; i++) {
            anchors.add(new int[] {Integer.parseInt(t[4]), Integer.parseInt(t[5])});
            byte[][] image = new byte[h][w];
            // The image is still drawn into for other shapes. For "none", null is stored so that
            // finishSet writes a single 0 byte for the frame.
            pixels.add(t[6].equals("none") ? null : image);
            sizes.add(new int[] {w, h});
            switch (t[6]) {
                case "none":
                    break;
                case "box":
                    fill(image, colour(t[7], i), 0, 0, w, h);
                    break;
                case "border":
                    fill(image, colour(t[7], i), 0, 0, w, h);
                    fill(image, colour(t[8], i), 1, 1, w - 2, h - 2);
                    break;
                case "bar":
                    fill(image, colour(t[8], i), 0, 0, w, h);
                    // The foreground fills a growing share of the width. With w = 20 and count =
                    // 4, frame 0 fills 5 columns and frame 3 fills all 20.
                    fill(image, colour(t[7], i), 0, 0, w * (i + 1) / count, h);
                    break;
                case "rise":
                    fill(image, colour(t[8], i), 0, 0, w, h);
                    // The same as bar, but the filled part grows upward from the bottom row.
                    fill(image, colour(t[7], i), 0, h - h * (i + 1) / count, w, h * (i + 1) / count);
                    break;
                case "up":
                case "down":
                case "left":
                case "right":
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            int along = t[6].equals("up") ? y : t[6].equals("down") ? h - 1 - y
                                    : t[6].equals("left") ? x : w - 1 - x;
                            boolean across = t[6].equals("up") || t[6].equals("down");
                            int size = across ? w : h;
                            int length = across ? h : w;
                            // offset is twice the distance from the centre line across the arrow.
                            // This keeps odd and even sizes exact in integers.
                            int offset = Math.abs(2 * (across ? x : y) - (size - 1));
                            // The allowed width grows along the arrow. Example, up with w = 5 and
                            // h = 3: row 0 allows offset 1, so only x = 2 is set. Row 1 allows 2,
                            // so x runs from 1 to 3. Row 2 allows 4, so the whole row is set. This
                            // gives a tip at the top.
                            if (offset <= (size - 1) * (along + 1) / length) {
                                image[y][x] = (byte) colour(t[7], i);
                            }
                        }
                    }
                    break;
                case "rects":
                    for (int r = 7; r < t.length; r++) {
                        // Each word is colour:x,y,w,h. The last four numbers are the rectangle,
                        // and everything before the colon is a colour argument, which may hold
                        // commas. For example, "1,2:0,0,4,4" alternates colours 1 and 2 over
                        // frames.
                        String[] rect = t[r].split("[:,]");
                        String[] c = t[r].split(":");
                        fill(image, colour(c[0], i), Integer.parseInt(rect[rect.length - 4]),
                                Integer.parseInt(rect[rect.length - 3]), Integer.parseInt(rect[rect.length - 2]),
                                Integer.parseInt(rect[rect.length - 1]));
                    }
                    break;
                default:
                    throw new IllegalArgumentException("unknown shape " + t[6]);
            }
        }
    }

    private static void fill(byte[][] image, int colour, int x, int y, int w, int h) {
        // Clamps to the image, so parts outside it are dropped, and a zero or negative size fills
        // nothing.
        for (int row = Math.max(0, y); row < Math.min(image.length, y + h); row++) {
            for (int col = Math.max(0, x); col < Math.min(image[row].length, x + w); col++) {
                image[row][col] = (byte) colour;
            }
        }
    }

    private void put(String target, byte[] bytes) {
        // "12" stores whole file /12, and "55:3" stores entry 3 of container /55.
        String[] at = target.split(":");
        if (at.length == 1) {
            jar.put(Integer.parseInt(at[0]), bytes);
        } else {
            jar.put(Integer.parseInt(at[0]), Integer.parseInt(at[1]), bytes);
        }
    }

    private void finishSet() throws Exception {
        if (target == null) {
            return;
        }
        boolean packed = !recolours.isEmpty();
        boolean wide = false;
        for (int[] size : sizes) {
            // If any frame is more than 255 in either dimension, every frame's size is written as
            // two shorts instead of two bytes.
            wide |= size[0] > 255 || size[1] > 255;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Flag bit 1 marks the packed format and bit 4 marks wide sizes.
        out.writeByte((packed ? 1 : 0) | (wide ? 4 : 0));
        out.writeByte(anims.size());
        for (int[] anim : anims) {
            out.writeShort(anim[0]);
            out.writeShort(anim[1]);
        }
        out.writeShort(anchors.size());
        for (int[] anchor : anchors) {
            out.writeShort(anchor[0]);
            out.writeShort(anchor[1]);
        }
        // The packed format has a four-byte header that counts recolours as well as palette
        // colours. The plain format has only a short palette count.
        if (packed) {
            out.writeByte(2);
            out.writeByte(1 + recolours.size());
            out.writeByte(palette.size());
            out.writeByte(0);
        } else {
            out.writeShort(palette.size());
        }
        for (int rgb : palette) {
            out.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        }
        for (int rgb : recolours) {
            // Each recolour record is two 1 bytes followed by the RGB bytes.
            out.write(new byte[] {1, 1, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        }
        out.writeShort(pixels.size());
        for (int i = 0; i < pixels.size(); i++) {
            byte[][] image = pixels.get(i);
            if (image == null) {
                out.writeByte(0);
                continue;
            }
            int w = sizes.get(i)[0];
            int h = sizes.get(i)[1];
            // For example, 255x255 gives 256 * 255 = 65280 and passes, while 256x256 gives 65792
            // and throws.
            if ((w + 1) * h > 65535) {
                throw new IllegalArgumentException(target + " frame " + i + " is too large for Game's PNG builder");
            }
            if (wide) {
                out.writeShort(w);
                out.writeShort(h);
            } else {
                out.writeByte(w);
                out.writeByte(h);
            }
            // One palette index a pixel, written row by row.
            for (byte[] row : image) {
                out.write(row);
            }
        }
        put(target, bytes.toByteArray());
        // The bank lists are left as they are. anims and the other lists are cleared in place
        // because they are final-style containers, while palette and recolours get new lists so a
        // shared bankSets list is never cleared.
        target = null;
        palette = new ArrayList<>();
        recolours = new ArrayList<>();
        anims.clear();
        anchors.clear();
        pixels.clear();
        sizes.clear();
    }

    /** png <target> <w> <h> <rrggbb> [<rrggbb>:x,y,w,h ...]: a flat picture with boxes on it. */
    private void png(String[] t) throws Exception {
        int w = Integer.parseInt(t[2]);
        int h = Integer.parseInt(t[3]);
        // The image starts black, so a picture with no full-size fill word keeps black wherever no
        // box covers it.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        for (int i = 4; i < t.length; i++) {
            String[] box = t[i].split("[:,]");
            g.setColor(new java.awt.Color(Integer.parseInt(box[0], 16)));
            // A word with only a colour fills the whole picture. Later words paint over earlier
            // ones.
            if (box.length == 1) {
                g.fillRect(0, 0, w, h);
            } else {
                g.fillRect(Integer.parseInt(box[1]), Integer.parseInt(box[2]), Integer.parseInt(box[3]),
                        Integer.parseInt(box[4]));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        put(t[1], bytes.toByteArray());
    }
}
