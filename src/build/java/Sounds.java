import java.io.File;

public final class Sounds {
    public static void build(File source, Data jar) throws Exception {
    }
}
