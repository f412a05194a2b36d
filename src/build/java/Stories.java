import java.io.File;

public final class Stories {
    public static void build(File source, Data jar) throws Exception {
    }

    /** One chapter source made into {chapter data for Downloader.load, script for Downloader.loadScript}. */
    public static byte[][] chapter(File source) throws Exception {
        return new byte[][] {new byte[0], new byte[0]};
    }
}
