/*
 * Opens "More games" from the main menu and checks the catalogue screen (state -10). It checks the
 * three names and texts, the image colours and the dark text pixels beside each image in a
 * screenshot, and the cursor's moves. A proxy MessageListener registered on the emulator's Message
 * class records the link request that FIRE sends. SOFT_RIGHT then returns to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** Main-menu item 33 opens the catalogue (screen -10): three games from the text bank, moving, links, back. */
public class MoreGamesTest {
    /**
     * The cursor index kept by the screen object now in Game.screen.
     */
    static int selected(Phone phone) throws Exception {
        return (Integer) Phone.field(phone.get("Game", "screen"), "selected");
    }

    @Test
    public void catalogue() throws Exception {
        Phone phone = MenuTest.mainMenu();
        // Flag bit 2 must be set for the item to be enabled in the main menu.
        assertEquals("item 33 enabled by flag bit 2", 2, phone.getInt("Game", "flagBits") & 2);
        List<String> requests = new CopyOnWriteArrayList<String>();
        // Both types come from the phone's class loader, so the proxy implements the interface the
        // emulator calls; the third argument of each call is recorded as the request text.
        Class<?> listener = phone.type("org.microemu.app.ui.MessageListener");
        phone.type("org.microemu.app.ui.Message").getMethod("addListener", listener).invoke(null,
                Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] {listener}, (p, m, a) -> {
                    requests.add((String) a[2]);
                    return null;
                }));
        MenuTest.pick(phone, "More games");
        assertTrue("screen -10", phone.waitFor(() -> phone.getInt("Game", "screenState") == -10, 3000));
        Thread.sleep(300);

        Object screen = phone.get("Game", "screen");
        Object[] names = (Object[]) Phone.field(screen, "names"), texts = (Object[]) Phone.field(screen, "texts");
        assertEquals(3, names.length);
        assertEquals("The Sims 3", names[0].toString());
        assertEquals("Tetris Pop", names[1].toString());
        assertTrue(texts[2].toString().startsWith("Take your Sims out"));
        BufferedImage shot = phone.screenshot();
        // Expected colours at x 40, y 42 + 90 * i: rows are 90 pixels apart, so the samples are at
        // y 42, 132 and 222.
        int[] boxes = {0x3c8f4a, 0xd9663a, 0x4a6fd9};
        for (int i = 0; i < 3; i++) {
            assertEquals("image " + i, boxes[i], shot.getRGB(40, 42 + 90 * i) & 0xffffff);
            // Counts pixels whose low (blue) byte is below 64 in a 154x50 area right of the image;
            // more than 200 shows that text was drawn there.
            int dark = 0;
            for (int x = 80; x < 234; x++) {
                for (int y = 10 + 90 * i; y < 60 + 90 * i; y++) {
                    dark += (shot.getRGB(x, y) & 0xff) < 64 ? 1 : 0;
                }
            }
            assertTrue("text beside image " + i, dark > 200);
        }

        // Each pair is a key and the index expected after it: DOWN 0 to 1, RIGHT 1 to 2, DOWN
        // stays at 2, UP 2 to 1, LEFT 1 to 0, UP stays at 0, RIGHT 0 to 1. So no key wraps at the
        // ends.
        int[][] moves = {{Phone.DOWN, 1}, {Phone.RIGHT, 2}, {Phone.DOWN, 2}, {Phone.UP, 1}, {Phone.LEFT, 0}, {Phone.UP, 0},
                {Phone.RIGHT, 1}};
        for (int[] move : moves) {
            phone.press(move[0]);
            assertEquals(move[1], selected(phone));
        }
        // FIRE on item 1 asks for that game's link once and leaves the catalogue on screen.
        phone.press(Phone.FIRE);
        assertTrue("link asked for", phone.waitFor(() -> requests.size() == 1, 3000));
        assertTrue(requests.get(0), requests.get(0).endsWith("http://localhost:8099/games/TETPOP"));
        assertEquals(-10, phone.getInt("Game", "screenState"));

        phone.press(Phone.SOFT_RIGHT);
        assertTrue("back to the main menu", phone.waitFor(() -> MenuTest.at(phone, 24), 3000));
        phone.stop();
    }
}
