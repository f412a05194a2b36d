package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

/** The New Kid (story 0) played through the real MIDlet from the main menu to the end of the story. */
public class StoryTest {
    /** From the main menu of a fresh phone into story 0, up to its first panel. */
    static Phone story() throws Exception {
        Phone phone = MenuTest.mainMenu();
        MenuTest.choose(phone, "Play");
        phone.press(Phone.FIRE);
        assertTrue("hint screen", phone.waitFor(() -> phone.getInt("Game", "screenState") == 20, 3000));
        phone.press(Phone.FIRE);
        assertTrue("the story", phone.waitFor(() -> phone.getInt("Game", "screenState") == -5, 10000));
        return phone;
    }

    @Test
    public void storyZeroPlaysToItsEnd() throws Exception {
        Phone phone = story();
        Set<String> menus = new HashSet<String>();
        boolean branched = false;
        boolean turned = false;
        long end = System.currentTimeMillis() + 150000;
        Object top;
        while ((top = phone.call("Game", "topPanel")) != null && System.currentTimeMillis() < end) {
            int state = (Byte) phone.call(top, "getState");
            if (state == 4 && (Boolean) phone.get("GameScreen", "menuActive") && (Byte) Phone.field(top, "mode") >= 10
                    && menus.add((String) Phone.field(top, "caption"))) {
                phone.press(Phone.DOWN); // the second answer: drama club, tacos, no poll
            }
            branched |= state == 4 && String.valueOf(Phone.field(top, "text")).startsWith("So, alex the actor.");
            turned |= state == 25 && phone.getInt("GameScreen", "ringAngle") != 0; // the script frees its input
            phone.press(state == 25 && System.currentTimeMillis() / 400 % 2 == 0 ? Phone.RIGHT : Phone.FIRE);
        }
        assertTrue("chapter 2 follows the drama club choice and the name", branched);
        assertTrue("the tray turned", turned);
        assertTrue("the end: panel 10", phone.waitFor(() -> MenuTest.at(phone, 10), 3000));
        Object panel = ((Object[]) phone.get("Game", "menus"))[10];
        assertEquals("its heading, from the script", "The New Kid", Phone.field(panel, "caption"));
        phone.stop();
    }
}
