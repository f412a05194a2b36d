/*
 * Tests menu navigation in the running game by reading the fields of the menu on top of the stack
 * after each key press. The cursor test starts with no save and the sound off, so Continue and one
 * Options item begin disabled. The paging test opens the wait screen and hands Game a list reply
 * with 30 entries by writing its static fields under saveLock. It then moves between pages with
 * LEFT, RIGHT and UP. field reads a numeric field of the top menu, and set writes a static field
 * of Game through the phone's own class loader.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import org.junit.Test;

/** Menu navigation in the running game: the cursor skips disabled items and wraps; the download list pages. */
public class MenuListTest {
    /**
     * Any Number field (byte, short or int) comes back as an int.
     */
    static int field(Phone phone, String name) throws Exception {
        return ((Number) Phone.field(MenuTest.menu(phone), name)).intValue();
    }

    @Test
    public void cursorSkipsDisabledItemsAndWraps() throws Exception {
        Phone phone = MenuTest.mainMenu();
        // A fresh home has no save, so Continue (item 0) is disabled and the cursor starts on item
        // 1.
        assertEquals("no saved game: Continue (0) is skipped", 1, field(phone, "selectedIndex"));
        phone.press(Phone.UP);
        // Up from item 1 has no enabled item above, so it wraps to the last item and the list
        // scrolls to show it.
        assertEquals("up from the first enabled item wraps to the last", field(phone, "itemCount") - 1,
                field(phone, "selectedIndex"));
        assertTrue("the list scrolled to it", field(phone, "scroll") > 0);
        phone.press(Phone.DOWN);
        assertEquals("down from the last wraps past the disabled first", 1, field(phone, "selectedIndex"));
        // Two steps down from item 1 and FIRE open Options (menu 25), one level up the stack.
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.FIRE);
        assertTrue("Options", phone.waitFor(() -> MenuTest.at(phone, 25), 3000));
        assertEquals(1, phone.getInt("Game", "stackTop"));
        // With the sound off only item 0 is enabled, so DOWN has nowhere to go.
        assertEquals("sound is off: only Turn sound on", 0, field(phone, "selectedIndex"));
        phone.press(Phone.DOWN);
        assertEquals("the only enabled item stays selected", 0, field(phone, "selectedIndex"));
        phone.press(Phone.FIRE);
        // Item 1 becomes enabled once the game sees the sound is on, and the cursor stays on item
        // 0 throughout.
        assertTrue("sound on", phone.waitFor(() -> ((boolean[]) Phone.field(MenuTest.menu(phone), "itemEnabled"))[1], 3000));
        assertEquals("the cursor stays while the game re-checks the conditions", 0, field(phone, "selectedIndex"));
        phone.press(Phone.DOWN);
        assertEquals(1, field(phone, "selectedIndex"));
        phone.stop();
    }

    @Test
    public void downloadListPagesWithLeftAndRight() throws Exception {
        Phone phone = MenuTest.mainMenu();
        MenuTest.choose(phone, "Extra episodes");
        MenuTest.choose(phone, "Get new episodes");
        assertTrue("wait screen", MenuTest.at(phone, 13));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The reply is an int and a short (both 0), the tag "list" and a count of 30. Then come 30
        // entries, each an id (100 to 129) and a name, ending with "end".
        out.writeInt(0);
        out.writeShort(0);
        out.writeUTF("list");
        out.writeInt(30);
        for (int i = 0; i < 30; i++) {
            out.writeShort(100 + i);
            out.writeUTF("Episode " + i);
        }
        out.writeUTF("end");
        // Data and state are written together under the game's saveLock, so it sees state 3 only
        // with the data already in place.
        synchronized (phone.get("Game", "saveLock")) {
            set(phone, "pendingData", bytes.toByteArray());
            set(phone, "downloadState", (short) 3);
        }
        assertTrue("download list", phone.waitFor(() -> MenuTest.at(phone, 33), 3000));
        // The page count depends on the screen; the test only needs 30 lines to take more than one
        // page.
        int pages = field(phone, "totalPages");
        assertTrue("30 lines take more than one page", pages > 1);
        assertEquals(1, field(phone, "currentPage"));
        phone.press(Phone.RIGHT);
        assertEquals(2, field(phone, "currentPage"));
        // RIGHT moves to page 2 and puts the cursor on that page's first line, which is past index
        // 0.
        int first = field(phone, "selectedIndex");
        assertTrue("the cursor is on the first line of page 2", first > 0);
        // UP from the first line of page 2 steps to the line before it, which flips back to page
        // 1.
        phone.press(Phone.UP);
        assertEquals("up from it goes back to page 1", 1, field(phone, "currentPage"));
        assertEquals(first - 1, field(phone, "selectedIndex"));
        // LEFT from page 1 wraps to the last page.
        phone.press(Phone.LEFT);
        assertEquals("left from page 1 wraps to the last page", pages, field(phone, "currentPage"));
        phone.stop();
    }

    /**
     * Passing null sets a static field; setAccessible lets it reach private fields.
     */
    static void set(Phone phone, String name, Object value) throws Exception {
        Field f = phone.type("Game").getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
