package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menu script driven through the real MIDlet: the start question to the main menu, a submenu and back. */
public class MenuTest {
    static int top(Phone phone) throws Exception {
        int top = phone.getInt("Game", "stackTop");
        // A stackTop below 0 means an empty stack, reported as menu -1.
        return top < 0 ? -1 : ((short[]) phone.get("Game", "menuStack"))[top];
    }

    static boolean at(Phone phone, int menu) throws Exception {
        // Screen state -3 is the menu screen; the menu id alone would also match while another
        // screen covers it.
        return phone.getInt("Game", "screenState") == -3 && top(phone) == menu;
    }

    /** The menu on top of the stack. */
    static Object menu(Phone phone) throws Exception {
        return ((Object[]) phone.get("Game", "menus"))[top(phone)];
    }

    /** Moves down to the line with this label in the menu on top and chooses it. */
    static void pick(Phone phone, String label) throws Exception {
        Object list = menu(phone);
        // getSelected gives an item id, and indexOfId turns it into the index whose label is
        // compared. After 10 presses without a match, FIRE picks whatever is selected and choose's
        // wait then fails.
        for (int i = 0; i < 10 && !label.equals(phone.call(list, "getItemLabel",
                phone.call(list, "indexOfId", phone.call(list, "getSelected")))); i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    /** Picks the line with this label; the menu must change. */
    static void choose(Phone phone, String label) throws Exception {
        int menu = top(phone);
        pick(phone, label);
        // Only picks that change the top menu pass; an item that keeps the same menu times out
        // here.
        assertTrue("chose " + label + " in menu " + menu, phone.waitFor(() -> top(phone) != menu, 3000));
    }

    static Phone mainMenu() throws Exception {
        return mainMenu(new Phone(Phone.newHome()));
    }

    /** Waits for the start question of a booted phone, answers sound off, goes on past the welcome (menu 22). */
    static Phone mainMenu(Phone phone) throws Exception {
        assertTrue("start question", phone.waitFor(() -> at(phone, 23), 30000));
        Thread.sleep(300);
        choose(phone, "No");
        assertTrue("welcome", at(phone, 22));
        choose(phone, "Continue");
        assertTrue("main menu", phone.waitFor(() -> at(phone, 24), 3000));
        // The main menu sits alone at the bottom of the stack.
        assertEquals(0, phone.getInt("Game", "stackTop"));
        Thread.sleep(300);
        return phone;
    }

    @Test
    public void startQuestionToMainMenu() throws Exception {
        Phone phone = mainMenu();
        assertFalse("sound off", (Boolean) phone.call(phone.get("Game", "progress"), "isEnabled"));
        // A locked item's label starts with "} ".
        assertFalse("nothing locked", TrialTest.label(phone, 24, 2).startsWith("} "));
        phone.stop();
    }

    @Test
    public void optionsAndBack() throws Exception {
        Phone phone = mainMenu();
        choose(phone, "Options");
        assertTrue(at(phone, 25));
        assertEquals(1, phone.getInt("Game", "stackTop"));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("back to the main menu", phone.waitFor(() -> at(phone, 24), 3000));
        assertEquals(0, phone.getInt("Game", "stackTop"));
        phone.stop();
    }
}
