/*
 * Drives the real game through Phone and MenuTest and reads the game's Progress object by
 * reflection: its value field holds the player now in use, and currentIndex holds the id of the
 * sound that player plays, or -1 when nothing plays. The first test starts from the start question
 * and checks that each change closes the player it replaces. Those changes are the next sound, a
 * pause of the MIDlet, and sound turned off and on again. The second test checks that no sound
 * plays from the main menu, then parses each of 15 story sounds as a MIDI sequence.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import javax.sound.midi.MidiSystem;

import org.junit.Test;

/**
 * Sound through the real MIDlet, seen in the state of Progress's AudioPlayer and its MMAPI players (this machine
 * may have no audio device): STARTED 400, CLOSED 0 once stopped and let go.
 */
public class SoundTest {
    static final int STARTED = 400, CLOSED = 0;

    /**
     * Null once sound is turned off, as the first test asserts, so callers must not assume a
     * player exists.
     */
    static Object player(Phone phone) throws Exception {
        return Phone.field(phone.get("Game", "progress"), "value");
    }

    static int playing(Phone phone) throws Exception {
        // The value is -1 after pauseApp, not the id of the last sound.
        return (Integer) Phone.field(phone.get("Game", "progress"), "currentIndex");
    }

    static int state(Phone phone, Object player) throws Exception {
        // Calls getState on the game's player through the phone, so the state is the one the game
        // itself sees.
        return (Integer) phone.call(player, "getState");
    }

    @Test
    public void soundOnPlaysAndStops() throws Exception {
        Phone phone = new Phone(Phone.newHome());
        assertTrue("start question", phone.waitFor(() -> MenuTest.at(phone, 23), 30000));
        Thread.sleep(300);
        MenuTest.choose(phone, "Yes");
        assertEquals("confirmation", 8014, playing(phone));
        Object confirmation = player(phone);
        assertEquals(STARTED, state(phone, confirmation));

        MenuTest.choose(phone, "Continue");
        // The switch to the title music is not in place as soon as Continue returns, so this polls
        // for up to 3 seconds.
        assertTrue("title music", phone.waitFor(() -> playing(phone) == 8001, 3000));
        Object title = player(phone);
        assertEquals(STARTED, state(phone, title));
        // The earlier player object was kept so the test can show it was closed, not just dropped
        // from the field.
        assertEquals("confirmation stopped", CLOSED, state(phone, confirmation));

        Object midlet = phone.get("com.ea.sdk.SDKMIDlet", "instance");
        // Calls pauseApp directly on the MIDlet singleton, the way the platform would, with no
        // menu involved.
        phone.call(midlet, "pauseApp");
        assertEquals("pausing stops it", CLOSED, state(phone, title));
        assertEquals(-1, playing(phone));
        // Resuming is needed before the menu can take the Options choice below.
        phone.call(midlet, "startApp");

        MenuTest.choose(phone, "Options");
        MenuTest.pick(phone, "Turn sound off");
        assertFalse((Boolean) phone.call(phone.get("Game", "progress"), "isEnabled"));
        // With sound off the player field is cleared, not just stopped.
        assertNull(player(phone));
        MenuTest.pick(phone, "Turn sound on");
        assertEquals(8014, playing(phone));
        Object again = player(phone);
        assertEquals(STARTED, state(phone, again));
        MenuTest.pick(phone, "Turn sound off");
        assertEquals("turning it off stops it", CLOSED, state(phone, again));
        phone.stop();
    }

    @Test
    public void soundOffPlaysNothingAndStorySoundsAreMidi() throws Exception {
        Phone phone = MenuTest.mainMenu();
        assertNull("no title music", player(phone));
        assertEquals(-1, playing(phone));
        for (short slot = 0; slot < 15; slot++) {
            // Each slot from 0 to 14 is mapped to a resource id, and that resource's bytes are
            // loaded. getSequence throws on data that is not MIDI, and a tick length of 0 would
            // mean an empty sequence, so either one fails the test.
            short id = (Short) phone.call("Game", "remapSlot", slot);
            byte[] midi = (byte[]) phone.call("Game", "readBytesFor", (int) id);
            assertTrue("story sound " + slot + " = " + id, MidiSystem.getSequence(new ByteArrayInputStream(midi))
                    .getTickLength() > 0);
        }
        phone.stop();
    }
}
