import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * The bitmap fonts (src/data/fonts.txt -> entries of container /55), as TextRenderer.load reads them: byte line
 * height, char first, char last, a byte advance per glyph, then a 1-bit strip of all glyphs side by side
 * (each glyph fills its advance; rows of (sum of advances + 7) / 8 bytes, high bit first).
 */
public final class Fonts {
    /**
     * 224 characters. Every font stores an advance for each of them, and zero when a character is
     * absent.
     */
    private static final int FIRST = 32, LAST = 255;

    public static void build(File source, Data jar) throws Exception {
        File dir = null;
        for (String line : Files.readAllLines(new File(source, "fonts.txt").toPath())) {
            String[] words = line.trim().split("\\s+");
            // Splitting a blank trimmed line gives one empty word, so blank lines and comment
            // lines are skipped here.
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            if (words[0].equals("dir")) {
                dir = new File(words[1]);
            } else {
                jar.put(55, Integer.parseInt(words[0]), font(new File(dir, words[1]), Integer.parseInt(words[2])));
            }
        }
    }

    private static byte[] font(File file, int size) throws Exception {
        Font font = Font.createFont(Font.TRUETYPE_FONT, file).deriveFont((float) size);
        // A throwaway 1x1 image, used only to get a Graphics for font metrics.
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics metrics = g.getFontMetrics(font);
        int ascent = metrics.getAscent(), height = ascent + metrics.getDescent();
        int[] widths = new int[LAST - FIRST + 1];
        int total = 0;
        for (int c = FIRST; c <= LAST; c++) {
            // '}' gets a fixed width of size / 2 + 3, for example 9 at size 12. Characters the
            // font cannot display get 0, so they take no columns in the strip.
            widths[c - FIRST] = c == '}' ? size / 2 + 3 : font.canDisplay(c) ? metrics.charWidth(c) : 0;
            total += widths[c - FIRST];
        }
        BufferedImage strip = new BufferedImage(total, height, BufferedImage.TYPE_INT_ARGB);
        g = strip.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(font);
        g.setColor(Color.BLACK);
        int x = 0;
        for (int c = FIRST; c <= LAST; c++) {
            int width = widths[c - FIRST];
            // The clip keeps a glyph that overhangs its advance from inking its neighbours'
            // columns.
            g.setClip(x, 0, width, height);
            if (c == '}') {
                // The lock starts one column in and is size / 2 + 1 wide, leaving a one-column
                // margin on each side. At size 12 this is 1 + 7 + 1 = 9.
                lock(g, x + 1, ascent, size / 2 + 1, size);
            } else if (width > 0) {
                g.drawString(String.valueOf((char) c), x, ascent);
            }
            x += width;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(height);
        out.writeChar(FIRST);
        out.writeChar(LAST);
        for (int width : widths) {
            out.writeByte(width);
        }
        for (int y = 0; y < height; y++) {
            // Each row is padded to whole bytes. For example, a strip 1000 pixels wide takes 125
            // bytes a row.
            for (int b = 0; b < (total + 7) / 8; b++) {
                int bits = 0;
                for (int k = 0; k < 8; k++) {
                    // Pixels more than half opaque count as ink. Padding bits past the strip's
                    // width stay 0.
                    if (b * 8 + k < total && strip.getRGB(b * 8 + k, y) >>> 24 > 127) {
                        bits |= 128 >> k;
                    }
                }
                out.writeByte(bits);
            }
        }
        return bytes.toByteArray();
    }

    /** A padlock on the baseline: a body width wide, a shackle up to about cap height, a keyhole. */
    private static void lock(Graphics2D g, int x, int baseline, int width, int size) {
        // At size 12 the body is 12 * 4 / 10 + 1 = 5 rows high, and the shackle top is 9 rows
        // above the baseline. Each shackle side then spans the 3 rows between them.
        int body = size * 4 / 10 + 1, top = baseline - size * 3 / 4;
        g.fillRect(x, baseline - body, width, body);
        g.fillRect(x + 1, top + 1, 1, baseline - body - top - 1);
        g.fillRect(x + width - 2, top + 1, 1, baseline - body - top - 1);
        g.fillRect(x + 2, top, width - 4, 1);
        // clearRect fills with this transparent background, so the keyhole pixels fall below the
        // alpha threshold and become 0 bits.
        g.setBackground(new Color(0, 0, 0, 0));
        g.clearRect(x + width / 2, baseline - body + 1, 1, body / 2);
    }
}
