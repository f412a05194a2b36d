/*
 * Checks what the screens draw and the layout rules behind them. The first test opens a story
 * page, takes a screenshot and samples pixels at points taken from GameScreen.panelBox and at
 * fixed soft-key spots. sprites() reads the sprite frames from the built resource 2. The next test
 * uses them to check that getArea keeps its margins at three sizes. The last test checks
 * FrameSet's lookup of ids in a ranged set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.FileInputStream;
import org.junit.Test;

/** Frames and layout boxes: a story's dialog screen drawn in place, and the layout rules the screens rest on. */
public class LayoutTest {
    /**
     * Dropping the alpha byte lets results be compared with 0xRRGGBB literals.
     */
    static int rgb(BufferedImage image, int x, int y) {
        return image.getRGB(x, y) & 0xffffff;
    }

    @Test
    public void theDialogBoxAndTheSoftKeysAreDrawnInPlace() throws Exception {
        Phone phone = MenuTest.mainMenu();
        MenuTest.choose(phone, "Play");
        StoryTest.page(phone);
        Thread.sleep(500);
        BufferedImage screen = phone.screenshot();
        // State 17 is the error screen, which would make the pixel checks meaningless.
        assertNotEquals("no error screen", 17, phone.getInt("Game", "screenState"));
        short[] box = (short[]) phone.get("GameScreen", "panelBox");
        // The box is read as x, y, width, height, so the bottom edge is y plus height.
        int bottom = box[1] + box[3];
        // Four pixels in from the left and bottom edges lands on the paper; one pixel in lands on
        // the tinted border.
        assertEquals("paper inside the box", 0xf4f0e6, rgb(screen, box[0] + 4, bottom - 4));
        assertEquals("the border tinted to the speaker's colour",
                ((int[]) phone.get("GameScreen", "borderColors"))[1] & 0xffffff, rgb(screen, box[0] + 1, bottom - 1));
        // Fixed points in the 240x300 screenshot: the right soft key near the bottom right, the
        // left one near the bottom left.
        assertEquals("soft key -12 (frame -16) at its bottom right", 0xc03030, rgb(screen, 224, 290));
        int select = rgb(screen, 16, 290);
        // Either colour is accepted because the left soft key can show either of two frames.
        assertTrue("soft key -10 or -11 (frame -6 or -7) at its bottom left", select == 0x2f9f3f || select == 0x8fdf8f);
        phone.stop();
    }

    /** The sprites of /2, read as Game.readSpriteTable does. */
    static SpriteFrame[] sprites() throws Exception {
        DataInputStream in = new DataInputStream(new FileInputStream("target/classes/2"));
        // The layout skips a 3-byte header, then a count byte followed by that many 4-byte
        // entries, and then reads a short sprite count.
        in.skipBytes(3);
        in.skipBytes(in.readByte() * 4);
        SpriteFrame[] sprites = new SpriteFrame[in.readShort()];
        for (int i = 0; i < sprites.length; i++) {
            (sprites[i] = new SpriteFrame()).read(in);
        }
        in.close();
        return sprites;
    }

    @Test
    public void textAreasKeepTheMarginsTheGameLaysTextOutWithAtAnySize() throws Exception {
        SpriteFrame[] sprites = sprites();
        assertTrue(sprites.length >= 84);
        // sprite, text area, margins x and y: GameScreen.openDialog/layoutDialog, Game.drawMenuItem (30: width - 44)
        int[][] boxes = {{3, 11, 12, 34}, {10, 26, 12, 37}, {9, 33, 30, 33}, {8, 16, 16, 46}, {24, 1, 0, 21},
                {30, 1, 44, 0}};
        short[] area = new short[4];
        for (int[] box : boxes) {
            SpriteFrame sprite = sprites[box[0]];
            int[][] sizes = {{sprite.designWidth, sprite.designHeight}, {231, 140}, {20, 20}};
            for (int[] size : sizes) {
                // Bounds start at 5,7, so the expected x includes that offset; y is not checked.
                sprite.setBounds(5, 7, size[0], size[1]);
                sprite.getArea(box[1], area);
                String at = "sprite " + box[0] + " at " + size[0] + "x" + size[1];
                assertEquals(at, 5 + box[2] / 2, area[0]);
                assertEquals(at, Math.max(0, size[0] - box[2]), area[2]);
                assertEquals(at, Math.max(0, size[1] - box[3]), area[3]);
            }
        }
    }

    @Test
    public void anIdOfARangedSetIsItsFrame() {
        FrameSet parts = new FrameSet();
        // With no firstId set the lookup yields 0.
        assertEquals("not ranged", 0, parts.findFrame((short) 8017));
        parts.firstId = 1100;
        // With firstId 1100, id 1103 maps to frame 1103 - 1100 = 3.
        assertEquals(3, parts.frameFor((short) 1103));
        // A negative id -n stands for n - 1: -1109 becomes 1108, which is frame 1108 - 1100 = 8.
        assertEquals("-1109 stands for 1108, as Game.findRegion reads it", 8, parts.findFrame((short) -1109));
    }
}
