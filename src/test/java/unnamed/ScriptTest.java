/*
 * Reads the built /1 (strings) and /3 (menu script) with the same byte layout the game uses and
 * checks that every reference resolves. Ids used by the game code, listed in the CODE_ arrays, are
 * checked first. The test then walks each menu record: its strings, its optional items, its item
 * list, and each item's string, condition and ops. The fields are filled in order by the test and
 * read by the helpers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;

/** The built /3 and /1 read the way Game reads them: every menu, item, op target and string they name resolves. */
public class ScriptTest {
    /**
     * Menu, item and string ids that the game code refers to directly.
     */
    static final int[] CODE_MENUS = {2, 3, 4, 5, 6, 7, 9, 10, 11, 13, 14, 15, 18, 20, 21, 22, 23, 24, 26, 27, 30, 31,
            33, 34, 35, 37};
    static final int[] CODE_ITEMS = {30, 32, 33, 41, 42, 43, 52, 54, 60, 61, 63, 69};
    static final int[] CODE_STRINGS = {2, 3, 17, 26, 31, 32, 34, 50, 51, 52, 53, 54, 55, 78, 79, 80, 81, 85, 87, 88,
            89, 90, 91, 104};

    byte[] strings, file, script;
    /**
     * tableEnd starts at the maximum and is lowered to the smallest nonzero menu offset; item
     * table entries must lie below it.
     */
    int menuCount, itemBase, tableEnd = Integer.MAX_VALUE;

    /**
     * Big-endian unsigned 16 bits: bytes 0x01 0x2C give 300.
     */
    int u16(byte[] b, int p) {
        return (b[p] & 0xff) << 8 | b[p + 1] & 0xff;
    }

    /**
     * Signed view of the script: 0xFFFF gives -1, the "none" value for string and item ids.
     */
    int s16(int p) {
        return (short) u16(script, p);
    }

    /** Game.readString: the offset at 9 + 2 * id, then bytes up to a 0. */
    void assertString(int id, String what) {
        if (id == -1) {
            return;
        }
        assertTrue(what + ": string " + id, id < u16(strings, 7));
        // Walks to the string's 0 byte; an offset or string running past the array throws, which
        // fails the test.
        for (int end = u16(strings, 9 + 2 * id); strings[end] != 0; end++) {
        }
    }

    void assertMenu(int id, String what) {
        // Id 0 is rejected, and an offset below itemBase (including 0 for an empty entry) fails
        // too.
        assertTrue(what + ": menu " + id, id > 0 && id < menuCount && u16(script, 2 * id) >= itemBase);
    }

    int item(int id, String what) {
        int p = u16(script, itemBase + 2 * id);
        // The id must index inside the item table, and its offset must point into the script at or
        // past itemBase.
        assertTrue(what + ": item " + id, id >= 0 && itemBase + 2 * id < tableEnd && p >= itemBase && p < script.length);
        return p;
    }

    @Test
    public void everyReferenceResolves() throws Exception {
        strings = Files.readAllBytes(Paths.get("target/classes/1"));
        file = Files.readAllBytes(Paths.get("target/classes/3"));
        assertTrue("loadedCount > 0", u16(strings, 7) > 0);
        for (int id : CODE_STRINGS) {
            assertString(id, "code");
        }
        menuCount = file[0];
        itemBase = u16(file, 2);
        script = new byte[u16(file, 4)];
        System.arraycopy(file, 6, script, 0, script.length);
        // The file must be exactly the 6 header bytes plus the script length read at offset 4.
        assertEquals(6 + script.length, file.length);
        assertTrue(menuCount > 37);
        for (int id = 0; id < menuCount; id++) {
            tableEnd = u16(script, 2 * id) > 0 ? Math.min(tableEnd, u16(script, 2 * id)) : tableEnd;
        }
        for (int id : CODE_MENUS) {
            assertMenu(id, "code");
        }
        for (int id : CODE_ITEMS) {
            item(id, "code");
        }
        for (int menu = 0; menu < menuCount; menu++) {
            int p = u16(script, 2 * menu);
            if (p == 0) {
                continue;
            }
            String where = "menu " + menu;
            // A menu record has string ids at p and p+2, optional item ids at p+4 and p+6
            // (negative for none), an item count at p+12 and item ids from p+13.
            assertString(s16(p), where);
            assertString(s16(p + 2), where);
            for (int i = 4; i <= 6; i += 2) {
                if (s16(p + i) >= 0) {
                    item(s16(p + i), where);
                }
            }
            for (int i = 0; i < script[p + 12]; i++) {
                // An item record has a string id at q, a condition byte at q+2, an op count at
                // q+3, and 3-byte ops from q+4, each a type byte and a signed 16-bit argument.
                int q = item(s16(p + 13 + 2 * i), where);
                assertString(s16(q), where);
                assertNotEquals(where + ": condition 0 is never enabled", 0, script[q + 2]);
                for (int op = 0; op < script[q + 3]; op++) {
                    int type = script[q + 4 + 3 * op], arg = s16(q + 5 + 3 * op);
                    if (type == 11 || type == 14) {
                        // Types 11 and 14 take two op slots, so the next slot is skipped and must
                        // exist: op count 2 with type 11 first passes, op count 1 fails.
                        assertTrue(where + ": op " + type + " needs a second slot", ++op < script[q + 3]);
                    }
                    // These op types take a menu id as their argument.
                    if (type == 2 || type == 3 || type == 8 || type == 11 || type == 12 || type == 14) {
                        assertMenu(arg, where + " op " + type);
                    }
                    if (type == 11) {
                        // The wait screen an op 11 opens must have exactly two items.
                        assertEquals(where + ": wait screen " + arg + " items", 2, script[u16(script, 2 * arg) + 12]);
                    }
                }
            }
        }
    }
}
