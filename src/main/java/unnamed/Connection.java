package unnamed;

public final class Connection {
    public final void init() {
    }

    public final void open(String url) {
    }

    public final void step(int elapsed) {
    }

    public final int status() {
        return 5;
    }

    public final byte[] data() {
        return null;
    }

    public final void reset() {
    }
}
