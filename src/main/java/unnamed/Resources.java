package unnamed;

public final class Resources {
    public static byte[] get(int id) {
        return null;
    }

    public static GameImage getImage(int id) {
        return null;
    }
}
