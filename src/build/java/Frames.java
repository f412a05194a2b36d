import java.io.File;

public final class Frames {
    public static void build(File source, Data jar) throws Exception {
    }
}
