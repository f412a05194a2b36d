import java.io.File;

public final class Fonts {
    public static void build(File source, Data jar) throws Exception {
    }
}
