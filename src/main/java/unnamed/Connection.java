/*
 * Runs one HTTP GET at a time on its own thread while the game thread calls step each frame with
 * the elapsed milliseconds and polls status and data. A generation counter ties each worker thread
 * to the request that started it. reset, open and a timeout all increase it, so a worker that
 * finishes late drops its result and only closes its own connection. A non-200 response, an
 * exception or a timeout ends in status 5; a body read in full ends in 6.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** The HTTP GET the game steps each frame: status 0 idle, 1 opening, 2 reading, 5 failed, 6 done. */
public final class Connection implements Runnable {
    /**
     * Milliseconds summed by step over opening and reading.
     */
    private static final int TIMEOUT = 30000;

    /**
     * volatile so status and step can read it without taking the lock.
     */
    private volatile int state;
    private volatile byte[] body;
    /**
     * Incremented by abort; a worker publishes only while it still equals the value the worker
     * read at its start.
     */
    private int generation;
    private int waited;
    private String url;
    private HttpConnection http;
    private InputStream input;

    public final void init() {
        reset();
    }

    public final void open(String url) {
        synchronized (this) {
            // Resetting first invalidates any earlier worker before the new url is set. The thread
            // is started outside the lock.
            reset();
            this.url = url;
            state = 1;
        }
        new Thread(this).start();
    }

    public final void run() {
        int request;
        String target;
        synchronized (this) {
            // A snapshot of the request this worker serves.
            request = generation;
            target = url;
        }
        HttpConnection c = null;
        InputStream in = null;
        byte[] result = null;
        try {
            c = (HttpConnection) Connector.open(target);
            synchronized (this) {
                // Connector.open can block, and a reset or timeout may have happened meanwhile.
                // Returning leaves finally to close c and skip publishing.
                if (request != generation) {
                    return;
                }
                http = c;
            }
            c.setRequestMethod(HttpConnection.GET);
            if (c.getResponseCode() == HttpConnection.HTTP_OK) {
                in = c.openInputStream();
                synchronized (this) {
                    if (request != generation) {
                        return;
                    }
                    input = in;
                    state = 2;
                }
                // A length of -1 (unknown) means the body is read until the stream ends.
                int length = (int) c.getLength();
                if (length >= 0) {
                    new DataInputStream(in).readFully(result = new byte[length]);
                } else {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, read);
                    }
                    result = bytes.toByteArray();
                }
            }
        } catch (Throwable t) {
            // Any failure yields a null body and status 5.
            result = null;
        } finally {
            close(in, c);
            synchronized (this) {
                // Only the current request publishes its result, so an aborted worker cannot
                // overwrite a newer one.
                if (request == generation) {
                    http = null;
                    input = null;
                    body = result;
                    state = result == null ? 5 : 6;
                }
            }
        }
    }

    public final void step(int elapsed) {
        // waited only grows while a request is open or being read, and open starts it from 0
        // again.
        if (state >= 1 && state <= 4 && (waited += elapsed) > TIMEOUT) {
            synchronized (this) {
                abort();
                state = 5;
            }
        }
    }

    public final int status() {
        return state;
    }

    public final byte[] data() {
        return body;
    }

    public final synchronized void reset() {
        abort();
        state = 0;
    }

    /**
     * Called with the lock held. It closes whatever the worker has published so far; the worker's
     * own finally then sees the new generation and publishes nothing.
     */
    private void abort() {
        generation++;
        close(input, http);
        http = null;
        input = null;
        body = null;
        waited = 0;
    }

    /**
     * Close errors are ignored so both closes are always attempted.
     */
    private static void close(InputStream in, HttpConnection c) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (Throwable t) {
        }
        try {
            if (c != null) {
                c.close();
            }
        } catch (Throwable t) {
        }
    }
}
