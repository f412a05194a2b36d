import java.io.File;

public final class Stories {
    public static void build(File source, Data jar) throws Exception {
    }
}
