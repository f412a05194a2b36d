import java.io.File;

public final class Promo {
    public static void build(File source, Data jar) throws Exception {
    }
}
