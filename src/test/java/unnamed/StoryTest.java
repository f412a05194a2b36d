package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

/** The New Kid (story 0) played through the real MIDlet to its end, and requests its script may make of its panels. */
public class StoryTest {
    /** From the main menu of a fresh phone into story 0, up to its first panel. */
    static Phone story() throws Exception {
        Phone phone = MenuTest.mainMenu();
        MenuTest.choose(phone, "Play");
        phone.press(Phone.FIRE);
        // Screen state 20 (the hint) comes first, then -5 once the story runs.
        assertTrue("hint screen", phone.waitFor(() -> phone.getInt("Game", "screenState") == 20, 3000));
        phone.press(Phone.FIRE);
        assertTrue("the story", phone.waitFor(() -> phone.getInt("Game", "screenState") == -5, 10000));
        return phone;
    }

    /** Goes on through story 0 up to a page of dialog shown whole; returns its panel. */
    static Object page(Phone phone) throws Exception {
        // A one-element array, because the lambda cannot assign a local.
        Object[] panel = new Object[1];
        assertTrue("a page of the first story", phone.waitFor(() -> {
            // The check itself presses FIRE, so each poll advances the story and takes at least
            // 250 ms.
            phone.press(Phone.FIRE);
            panel[0] = phone.call("Game", "topPanel");
            return panel[0] != null && (Byte) phone.call(panel[0], "getState") == 4
                    && ((Number) Phone.field(panel[0], "mode")).intValue() >= 10
                    && !(Boolean) Phone.field(panel[0], "menuActive");
        }, 20000));
        return panel[0];
    }

    /** Holds the game loop (as a pause does, without the pause menu) so a test can call into the game's panels. */
    static void hold(Phone phone, boolean held) throws Exception {
        Object midlet = phone.get("com.ea.sdk.SDKMIDlet", "instance");
        // The public paused flag is set directly on the instance. The longer wait when holding
        // lets a frame already under way end before the test calls in.
        midlet.getClass().getField("paused").setBoolean(midlet, held);
        Thread.sleep(held ? 700 : 100);
    }

    @Test
    public void storyZeroPlaysToItsEnd() throws Exception {
        Phone phone = story();
        Set<String> menus = new HashSet<String>();
        boolean branched = false;
        boolean turned = false;
        // A 150 s bound; the loop also ends as soon as there is no top panel.
        long end = System.currentTimeMillis() + 150000;
        Object top;
        while ((top = phone.call("Game", "topPanel")) != null && System.currentTimeMillis() < end) {
            int state = (Byte) phone.call(top, "getState");
            // HashSet.add is false for a caption seen before, so each distinct menu gets exactly
            // one DOWN, the first time it shows.
            if (state == 4 && (Boolean) phone.get("GameScreen", "menuActive") && (Byte) Phone.field(top, "mode") >= 10
                    && menus.add((String) Phone.field(top, "caption"))) {
                phone.press(Phone.DOWN); // the second answer: drama club, tacos, no poll
            }
            branched |= state == 4 && String.valueOf(Phone.field(top, "text")).startsWith("So, alex the actor.");
            turned |= state == 25 && phone.getInt("GameScreen", "ringAngle") != 0; // the script frees its input
            // In state 25, RIGHT is pressed during alternate 400 ms windows and FIRE otherwise.
            phone.press(state == 25 && System.currentTimeMillis() / 400 % 2 == 0 ? Phone.RIGHT : Phone.FIRE);
        }
        assertTrue("chapter 2 follows the drama club choice and the name", branched);
        assertTrue("the tray turned", turned);
        assertTrue("the end: panel 10", phone.waitFor(() -> MenuTest.at(phone, 10), 3000));
        Object panel = ((Object[]) phone.get("Game", "menus"))[10];
        assertEquals("its heading, from the script", "The New Kid", Phone.field(panel, "caption"));
        phone.stop();
    }

    /** What a script may ask of a dialog: a place for a fifth character, and a cycling menu of one line. */
    @Test
    public void aFifthCharactersPlaceAndAOneLineCyclingMenu() throws Exception {
        Phone phone = story();
        Object dialog = page(phone);
        hold(phone, true);
        // Six slot ids with -1 for an empty slot; slot 4 gets id 3.
        phone.call(dialog, "setSlots", (short) 1, (short) 0, (short) -1, (short) -1, (short) 3, (short) -1);
        phone.call(dialog, "setSlotPosition", (short) 3, (short) 2, (short) 0); // the coach, not drawn: no place
        phone.call(dialog, "openMenu", "Spin the wheel", "Only", 100, -1);
        hold(phone, false);
        int time = phone.getInt("Game", "totalTime");
        // totalTime must move more than 3000 past its value within 6 s, so the loop has neither
        // stalled nor thrown on the one-line menu.
        assertTrue("the game goes on past the menu's turn", phone.waitFor(() -> phone.getInt("Game", "totalTime") > time + 3000, 6000));
        phone.stop();
    }

    /** An input with no text of its own after the name entry (which leaves its cursor after "alex") starts at its first letter. */
    @Test
    public void aShortInputAfterTheNameStartsAtItsFirstLetter() throws Exception {
        Phone phone = story();
        // State 21 is the name entry; at most 40 presses to reach it.
        for (int i = 0; i < 40 && (Byte) phone.call(phone.call("Game", "topPanel"), "getState") != 21; i++) {
            phone.press(Phone.FIRE);
        }
        phone.press(Phone.FIRE); // the default name
        assertTrue("the name is taken", phone.waitFor(() -> (Byte) phone.call(phone.call("Game", "topPanel"), "getState") != 21, 8000));
        hold(phone, true);
        // A new GameScreen on the game's main font, separate from the panels on screen.
        Object code = phone.type("GameScreen").getConstructor(phone.type("TextRenderer")).newInstance(phone.get("Game", "mainFont"));
        phone.call(code, "startInput", (byte) -2, "Code", "Type the code.", null, (byte) 1, 3); // as script op 40 does
        phone.call("Game", "pushPanel", code);
        hold(phone, false);
        assertTrue(phone.waitFor(() -> (Boolean) Phone.field(code, "ready"), 3000));
        // The character code of '2' (50), as the MIDP number keys report it.
        phone.press('2');
        // trim drops \0 and other characters up to space at both ends, leaving only the entered
        // letter.
        assertEquals("2", new String((char[]) phone.get("GameScreen", "inputChars")).trim());
        phone.stop();
    }
}
