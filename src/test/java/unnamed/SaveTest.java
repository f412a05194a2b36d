/*
 * Saves mid-story from the in-game menu and continues after a restart. The second Phone uses the
 * same home, so its statics are fresh but the record stores are the same; the test then checks the
 * restored scene, name, choice and stage slots. The other test writes a truncated record into slot
 * 1 and expects Continue to end on panel 4. text reads the top panel's text, or "" when there is
 * none.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.Test;

/** Saving from the in-game menu, continuing after a restart, and a restore that fails. */
public class SaveTest {
    /**
     * Returning "" instead of null makes the startsWith checks fail quietly until a panel appears.
     */
    static String text(Phone phone) throws Exception {
        Object top = phone.call("Game", "topPanel");
        return top == null ? "" : String.valueOf(Phone.field(top, "text"));
    }

    @Test
    public void savedStoryContinuesAfterRestart() throws Exception {
        Phone phone = StoryTest.story();
        // At most 60 presses, stopping as soon as GameScreen.menuActive turns true.
        for (int i = 0; i < 60 && !(Boolean) phone.get("GameScreen", "menuActive"); i++) {
            phone.press(Phone.FIRE); // through the pages and the name entry (its default name) to the club choice
        }
        // A top panel mode of 10 or more is taken as the choice being open.
        assertTrue("the choice is open", phone.waitFor(() -> (Byte) Phone.field(phone.call("Game", "topPanel"), "mode") >= 10, 3000));
        // DOWN then FIRE picks the second choice, stored later as value 1.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE); // drama club
        assertTrue("the drama club branch", phone.waitFor(() -> text(phone).startsWith("Drama club!"), 8000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("in-game menu", phone.waitFor(() -> MenuTest.at(phone, 35), 3000));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE); // Save game
        // The save counts as done once the record stream for slot 1 opens.
        assertTrue("saved", phone.waitFor(() -> phone.call("Game", "openRecordStream", 1) != null, 5000));
        phone.stop();

        // Reusing phone.home boots with fresh statics over the same record stores.
        Phone again = MenuTest.mainMenu(new Phone(phone.home));
        MenuTest.choose(again, "Continue");
        assertTrue("restored into the in-game menu", again.waitFor(() -> MenuTest.at(again, 35), 20000));
        MenuTest.choose(again, "Resume");
        assertTrue("the same scene", again.waitFor(() -> text(again).startsWith("Drama club!"), 5000));
        assertEquals("the name", "alex", again.call("Game", "lookupReplacement", "$name"));
        // Save value (0, 10) holds the club choice: 1 for the second option.
        assertEquals("the club choice", (short) 1, again.call("Game", "getSaveValue", 0, 10));
        short[] slots = (short[]) again.get("GameScreen", "slotIds");
        // Slots 0 and 3 must hold ids 1 and 2.
        assertEquals("Mia and Jake on stage", "1 2", slots[0] + " " + slots[3]);
        again.stop();
    }

    @Test
    public void restoreThatFailsShowsItsPanel() throws Exception {
        Phone phone = MenuTest.mainMenu();
        ByteArrayOutputStream save = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(save);
        // A long, two ints and a short of 1 that claims one region, with nothing after it, so
        // reading the region runs past the end of the record.
        out.writeLong(0);
        out.writeInt(-1);
        out.writeInt(0);
        out.writeShort(1); // one region, then the record ends
        // Written into slot 1 before stopping, so Continue on the next boot finds it.
        phone.call("Game", "writeSlot", 1, save);
        phone.stop();

        Phone again = MenuTest.mainMenu(new Phone(phone.home));
        MenuTest.choose(again, "Continue");
        assertTrue("restore failed: panel 4", again.waitFor(() -> MenuTest.at(again, 4), 20000));
        again.stop();
    }
}
