import java.io.File;

public final class Pack {
    public static void build(File source, File serverDir) throws Exception {
    }
}
