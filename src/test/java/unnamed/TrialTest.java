/*
 * Starts the game with the two trial properties and answers No to the start question. In the main
 * menu (panel 24) and the story menu (panel 26), an item whose label begins with "} " opens panel
 * 20 or 21 instead of its feature or story. The first story then runs until the game shows panel
 * 11. A second Phone on the same home directory must open directly on panel 11 with nothing
 * beneath it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The trial build (SHS09Demo, Demo-Time): locked items lead to their panels, play stops at the limit, and stays stopped. */
public class TrialTest {
    /**
     * Menus are looked up by panel index in Game.menus, and getItemLabel returns the text shown at
     * that position.
     */
    static String label(Phone phone, int menu, int position) throws Exception {
        return (String) phone.call(((Object[]) phone.get("Game", "menus"))[menu], "getItemLabel", position);
    }

    @Test
    public void trialLocksAndEnds() throws Exception {
        Phone phone = new Phone(Phone.newHome(), "SHS09Demo: yes", "Demo-Time: 4");
        assertTrue(phone.waitFor(() -> MenuTest.at(phone, 23), 30000));
        Thread.sleep(300);
        MenuTest.choose(phone, "No");
        assertTrue("no welcome in the trial: the main menu", phone.waitFor(() -> MenuTest.at(phone, 24), 3000));
        Thread.sleep(300);
        assertTrue(label(phone, 24, 2).startsWith("} "));
        // The locked item's label is "} " followed by string 34, which is why the exact label is
        // rebuilt here.
        MenuTest.choose(phone, "} " + phone.call("Game", "readString", 34));
        assertTrue("locked feature: panel 20", MenuTest.at(phone, 20));
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(() -> MenuTest.at(phone, 24), 3000));
        MenuTest.choose(phone, "Play");
        assertTrue(label(phone, 26, 1).startsWith("} "));
        // The second story item, which the assertion above shows is locked.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue("locked story: panel 21", phone.waitFor(() -> MenuTest.at(phone, 21), 3000));
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(() -> MenuTest.at(phone, 26), 3000));
        // Back up to the first story, which is not locked, so play can begin.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertTrue("hint screen", phone.waitFor(() -> phone.getInt("Game", "screenState") == 20, 3000));
        phone.press(Phone.FIRE);
        assertTrue("the story", phone.waitFor(() -> phone.getInt("Game", "screenState") == -5, 10000));
        assertTrue("trial over: panel 11", phone.waitFor(() -> MenuTest.at(phone, 11), 15000));
        phone.stop();

        // Reusing phone.home keeps whatever the first run saved, which is what sends the restart
        // straight to panel 11.
        Phone again = new Phone(phone.home, "SHS09Demo: yes", "Demo-Time: 4");
        assertTrue("straight to panel 11", again.waitFor(() -> MenuTest.at(again, 11), 30000));
        // A stack top of 0 means panel 11 is the only panel, so there is no menu left to go back
        // to.
        assertEquals(0, again.getInt("Game", "stackTop"));
        again.stop();
    }
}
