import java.io.File;

public final class Menus {
    public static void build(File source, Data jar) throws Exception {
    }
}
