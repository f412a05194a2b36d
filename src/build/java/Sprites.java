import java.io.File;

public final class Sprites {
    public static void build(File source, Data jar) throws Exception {
    }
}
