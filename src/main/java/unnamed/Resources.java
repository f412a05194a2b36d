/*
 * Loads this module's bundled files by index as whole byte arrays, and getImage decodes one
 * through FontManager.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** The "more games" module's own jar files: 0-2 the entries' images, 3 the text bank descriptor, 4 the catalogue. */
public final class Resources {
    private static final String[] NAMES = {"/tsims3.png", "/tetpop.png", "/smsns2.png", "/text", "/games"};

    /**
     * Reads in 256-byte chunks to the end of the stream; any exception, from a missing resource or
     * an index outside 0..4, yields null, which getImage passes on.
     */
    public static byte[] get(int id) {
        try {
            InputStream in = Resources.class.getResourceAsStream(NAMES[id]);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int read;
            while ((read = in.read(buffer, 0, 256)) != -1) {
                bytes.write(buffer, 0, read);
            }
            in.close();
            return bytes.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }

    public static GameImage getImage(int id) {
        byte[] data = get(id);
        return data == null ? null : FontManager.createImageFromBytes(data, 0, data.length);
    }
}
