/*
 * Loads two game fonts, resources 56 and 60, into fresh TextRenderer instances and links each one
 * to the other through a marker character. It checks that measure, heightForLines and drawLines
 * agree with one another and with the pixels drawn into a white 240 by 300 image. It also checks
 * the paging flags that drawPage sets, and that text after a marker is measured with the linked
 * font's glyph widths.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;

/** The fonts the game loads from /55: a text is wrapped and measured as it is drawn; markers switch fonts. */
public class TextRendererTest {
    /**
     * Long enough to wrap into more than three lines at 100 pixels, as the first assertion
     * requires.
     */
    private static final String TEXT = "Welcome to Rosewood High, where every } locked door hides a story.";

    @Test
    public void measuresAndWrapsAsDrawn() throws Exception {
        Phone phone = new Phone(Phone.newHome());
        Object main = font(phone, 56);
        Object title = font(phone, 60);
        phone.call(main, "link", title, '`');
        phone.call(title, "link", main, ';');
        // After measuring, maxWidth holds the width of the widest wrapped line, and the ink check
        // below compares against it.
        int height = (Integer) phone.call(main, "measure", TEXT, 100);
        int width = (Integer) Phone.field(main, "maxWidth");
        int row = (Short) phone.call(main, "getRowHeight");
        // This assumes a text of n lines is n rows minus one pixel high. For example, with a row
        // of 12 pixels, 4 lines measure 47, and (47 + 1) / 12 gives 4.
        int lines = (height + 1) / row;
        assertTrue(lines > 3 && width <= 100);
        assertEquals(height, phone.call(main, "heightForLines", lines));

        // A mutable MIDP image starts all white, so any pixel that is not white below must be ink
        // from drawLines.
        Object image = phone.type("javax.microedition.lcdui.Image").getMethod("createImage", int.class, int.class)
                .invoke(null, 240, 300);
        Object canvas = phone.type("Canvas2").getConstructor().newInstance();
        phone.call(canvas, "setGraphics", image.getClass().getMethod("getGraphics").invoke(image));
        assertEquals(height, phone.call(main, "drawLines", canvas, TEXT, 0, 0, 100, (short) 1, 1000, 0, 32767));
        int[] rgb = new int[240 * 300];
        image.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class,
                int.class).invoke(image, rgb, 0, 240, 0, 0, 240, 300);
        int inkRight = 0;
        int inkBottom = 0;
        boolean[] inkInRow = new boolean[lines];
        // Index i maps to x = i % 240 and y = i / 240. The row index is clamped so that a pixel
        // below the last full row still counts for the last line.
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
                inkRight = Math.max(inkRight, i % 240 + 1);
                inkBottom = Math.max(inkBottom, i / 240 + 1);
                inkInRow[Math.min(i / 240 / row, lines - 1)] = true;
            }
        }
        assertEquals(width, inkRight, 2);
        // The lowest ink must fall inside the last row.
        assertTrue(inkBottom <= height && inkBottom > height - row);
        for (boolean ink : inkInRow) {
            assertTrue(ink);
        }

        // a window of two lines: not the last page; a reveal of 5 characters leaves the page unfinished
        int two = (Integer) phone.call(main, "heightForLines", 2);
        // Three lines would need two + row pixels, so a window one pixel shorter holds exactly two
        // lines. Called with no canvas, drawPage still returns the height and sets the flags.
        assertEquals(two, phone.call(main, "drawPage", null, TEXT, 0, 0, 100, (short) 3, two + row - 1, 0, 5));
        assertFalse((Boolean) Phone.field(main, "lastPage"));
        assertTrue((Boolean) Phone.field(main, "cutOff"));
        // Starting at the second-to-last line with the full height and no reveal limit reaches the
        // end of the text.
        phone.call(main, "drawPage", null, TEXT, 0, 0, 100, (short) 3, height, lines - 2, 32767);
        assertTrue((Boolean) Phone.field(main, "lastPage") && (Boolean) Phone.field(main, "allShown"));

        // markers: ` switches main to title and back; title glyphs wrap by their own widths
        int a = (Integer) phone.call(main, "charWidth", 'a');
        int b = (Integer) phone.call(title, "charWidth", 'b');
        // The two markers add no width of their own.
        assertEquals(a + b + a, phone.call(main, "stringWidth", "a`b`a"));
        assertTrue(b > (Integer) phone.call(main, "charWidth", 'b'));
        int oneLine = (Integer) phone.call(main, "stringWidth", "WWW WWW");
        assertEquals(Phone.field(main, "lineHeight"), phone.call(main, "measure", "WWW WWW", oneLine));
        // At a width that fits "WWW WWW" exactly in the main font, the same text in the title font
        // wraps onto two lines.
        assertEquals(phone.call(main, "heightForLines", 2), phone.call(main, "measure", "`WWW WWW`", oneLine));
        phone.stop();
    }

    /** A font of its own (the game's fonts are drawn by its loop meanwhile), read as the game reads it. */
    private static Object font(Phone phone, int id) throws Exception {
        // Each call makes its own renderer from the raw resource bytes, so the instances the game
        // loop draws with are never changed.
        Object font = phone.type("TextRenderer").getConstructor().newInstance();
        byte[] bytes = (byte[]) phone.call("Game", "loadBytes", id);
        phone.call(font, "load", new DataInputStream(new ByteArrayInputStream(bytes)), 0);
        font.getClass().getField("spacing").setInt(font, 1);
        return font;
    }
}
