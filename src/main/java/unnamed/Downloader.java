package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

public final class Downloader {
    public short levelId;
    public boolean running;
    public boolean paused;
    public String[] texts = new String[1];

    public final void reset() {
        running = false;
    }

    public final void load(InputStream in) {
    }

    public final void loadScript(DataInputStream in, int offset, boolean common) {
    }

    public final void start(byte entry) {
    }

    public final boolean isFinished() {
        return !running;
    }

    public final void save(DataOutputStream out) {
    }

    public final void restore(DataInputStream in) {
    }

    public final void setResult(int result) {
    }

    public final void putText(String text) {
    }

    public final short nextKey(int operand) {
        return 0;
    }

    public final void putValue(short key, short value) {
    }

    public final String lookup(short id) {
        return null;
    }

    public final String resolve(short id) {
        return "";
    }
}
