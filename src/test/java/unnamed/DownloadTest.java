/*
 * Drives the game's episode download against a separately started server process and, in the last
 * test, against a bare socket. downloadList launches the server on port 0, takes the URL from its
 * first output line and boots a Phone with it as the SHS09ServerURL property. It then walks the
 * menus to the download list (menu 33). download and failedDownload both start from that list: one
 * presses FIRE with the server up, the other after killing it. The server field is shared by
 * downloadList, failedDownload and stopServer, which destroys the process after every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.After;
import org.junit.Test;

/** Extra episodes through the real MIDlet against the server stand-in, started here on a free port. */
public class DownloadTest {
    /**
     * Set only by downloadList, so it stays null in the socket test and stopServer must check it.
     */
    Process server;

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    /** Starts the stand-in, boots with SHS09ServerURL at it, and gets its list: the download menu (33). */
    Phone downloadList() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/server/ShsServer.java", "0", "target/server")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // The greedy ".* " removes everything up to the last space, so a first line "a b c" leaves
        // "c" as the URL.
        String url = out.readLine().replaceFirst(".* ", "");
        // Consumes the rest of the server's merged output and error streams on a thread, so the
        // process is not stalled writing to a full pipe.
        new Thread(() -> out.lines().forEach(line -> { })).start();
        Phone phone = new Phone(Phone.newHome(), "SHS09ServerURL: " + url);
        assertTrue("start question", phone.waitFor(() -> MenuTest.at(phone, 23), 30000));
        Thread.sleep(300);
        MenuTest.choose(phone, "No");
        MenuTest.choose(phone, "Continue");
        MenuTest.choose(phone, "Extra episodes");
        MenuTest.choose(phone, "Get new episodes");
        // Choosing "Get new episodes" shows wait screen 13 at once while the list request runs;
        // the list replaces it within ten seconds.
        assertEquals("wait screen", 13, MenuTest.top(phone));
        assertTrue("the list", phone.waitFor(() -> MenuTest.at(phone, 33), 10000));
        // The list is fetched by index from the static Game.menus array, and its first item must
        // carry the first episode's title.
        Object list = ((Object[]) phone.get("Game", "menus"))[33];
        assertEquals("The Lost Locker", phone.call(list, "getItemLabel", 0));
        return phone;
    }

    @Test
    public void download() throws Exception {
        Phone phone = downloadList();
        // FIRE on the first list item starts that episode's download, which shows wait screen 14
        // instead of 13.
        phone.press(Phone.FIRE);
        assertEquals("wait screen", 14, MenuTest.top(phone));
        assertTrue("downloaded", phone.waitFor(() -> MenuTest.at(phone, 37), 10000));
        // A completed download leaves exactly one save slot, named after the episode.
        assertEquals(1, phone.getInt("Game", "saveCount"));
        assertEquals("The Lost Locker", ((String[]) phone.get("Game", "slotNames"))[0]);
        phone.stop();
    }

    @Test
    public void failedDownload() throws Exception {
        Phone phone = downloadList();
        // Destroying the process and waiting for it before pressing FIRE ensures the request finds
        // nobody listening, so the game must end on panel 2 with no save.
        server.destroy();
        server.waitFor();
        phone.press(Phone.FIRE);
        assertEquals("wait screen", 14, MenuTest.top(phone));
        assertTrue("failure panel", phone.waitFor(() -> MenuTest.at(phone, 2), 10000));
        assertEquals(0, phone.getInt("Game", "saveCount"));
        phone.stop();
    }

    @Test
    public void aSilentServerTimesOutAndAResetDropsALateAnswer() throws Exception {
        // Accepts connections but never answers on its own, so the connection stalls until the
        // test writes to it.
        ServerSocket silent = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        String url = "http://127.0.0.1:" + silent.getLocalPort() + "/shs09?action=list";
        Connection connection = new Connection();
        connection.open(url);
        Socket first = silent.accept();
        // After 29000 ms of steps the status is still a working value (1 to 4); 2000 more, 31000
        // in all, gives status 5, so the timeout falls between the two.
        connection.step(29000);
        assertTrue("still working", connection.status() > 0 && connection.status() < 5);
        connection.step(2000);
        assertEquals("timed out", 5, connection.status());
        connection.reset();
        connection.open(url);
        Socket second = silent.accept();
        // The reset comes after the second connection is accepted but before any reply, so the
        // reply written next arrives late and must be ignored.
        connection.reset();
        OutputStream out = second.getOutputStream();
        out.write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes("ISO-8859-1"));
        out.flush();
        // The pause gives the connection time to take in the late reply; afterwards it must still
        // be idle (0) with no data.
        Thread.sleep(500);
        assertEquals("idle after the reset", 0, connection.status());
        assertNull(connection.data());
        first.close();
        second.close();
        silent.close();
    }
}
