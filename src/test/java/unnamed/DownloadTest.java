package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import org.junit.After;
import org.junit.Test;

/** Extra episodes through the real MIDlet against the server stand-in, started here on a free port. */
public class DownloadTest {
    Process server;

    @After
    public void stopServer() {
        server.destroy();
    }

    /** Starts the stand-in, boots with SHS09ServerURL at it, and gets its list: the download menu (33). */
    Phone downloadList() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/server/ShsServer.java", "0", "target/server")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String url = out.readLine().replaceFirst(".* ", "");
        new Thread(() -> out.lines().forEach(line -> { })).start();
        Phone phone = new Phone(Phone.newHome(), "SHS09ServerURL: " + url);
        assertTrue("start question", phone.waitFor(() -> MenuTest.at(phone, 23), 30000));
        Thread.sleep(300);
        MenuTest.choose(phone, "No");
        MenuTest.choose(phone, "Continue");
        MenuTest.choose(phone, "Extra episodes");
        MenuTest.choose(phone, "Get new episodes");
        assertEquals("wait screen", 13, MenuTest.top(phone));
        assertTrue("the list", phone.waitFor(() -> MenuTest.at(phone, 33), 10000));
        Object list = ((Object[]) phone.get("Game", "menus"))[33];
        assertEquals("The Lost Locker", phone.call(list, "getItemLabel", 0));
        return phone;
    }

    @Test
    public void download() throws Exception {
        Phone phone = downloadList();
        phone.press(Phone.FIRE);
        assertEquals("wait screen", 14, MenuTest.top(phone));
        assertTrue("downloaded", phone.waitFor(() -> MenuTest.at(phone, 37), 10000));
        assertEquals(1, phone.getInt("Game", "saveCount"));
        assertEquals("The Lost Locker", ((String[]) phone.get("Game", "slotNames"))[0]);
        phone.stop();
    }

    @Test
    public void failedDownload() throws Exception {
        Phone phone = downloadList();
        server.destroy();
        server.waitFor();
        phone.press(Phone.FIRE);
        assertEquals("wait screen", 14, MenuTest.top(phone));
        assertTrue("failure panel", phone.waitFor(() -> MenuTest.at(phone, 2), 10000));
        assertEquals(0, phone.getInt("Game", "saveCount"));
        phone.stop();
    }
}
