import java.io.File;

public final class Strings {
    public static void build(File source, Data jar) throws Exception {
    }
}
