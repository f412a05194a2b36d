import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeMap;

/**
 * The string table /1: the strings of src/data/strings.txt ("id<TAB>text" lines, # comments), then the ones
 * menus.txt writes inline, numbered after the highest id. Layout as Game reads it (loading step 2, readString):
 * int 0, boolean false, short count, short count (loadedCount, must be above 0), u16 offset[id] at 9 + 2 * id
 * (from the file's start), then the strings, one byte a character (Latin-1), each ended by a 0.
 */
public final class Strings {
    /** Builds /1 from strings.txt and the inline strings of menus.txt; returns the table by id. */
    public static TreeMap<Integer, String> build(File source, List<String> inline, Data jar) throws Exception {
        TreeMap<Integer, String> strings = load(source, inline);
        jar.put(1, table(strings));
        return strings;
    }

    static TreeMap<Integer, String> load(File source, List<String> inline) throws Exception {
        TreeMap<Integer, String> strings = new TreeMap<>();
        List<String> lines = Files.readAllLines(new File(source, "strings.txt").toPath(), StandardCharsets.UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n), where = "strings.txt:" + (n + 1);
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int tab = line.indexOf('\t');
            if (tab < 0 || !line.substring(0, tab).matches("\\d+")) {
                throw Menus.fail(where, "expected id<TAB>text");
            }
            if (strings.put(Integer.parseInt(line.substring(0, tab)), check(line.substring(tab + 1), where)) != null) {
                throw Menus.fail(where, "string " + line.substring(0, tab) + " is defined twice");
            }
        }
        int next = strings.lastKey() + 1;
        for (String text : inline) {
            if (!strings.containsValue(text)) {
                strings.put(next++, check(text, "menus.txt"));
            }
        }
        return strings;
    }

    static String check(String text, String where) {
        for (char c : text.toCharArray()) {
            if (c > 255 || c < 32) {
                throw Menus.fail(where, "not a Latin-1 character: U+" + Integer.toHexString(c) + " in: " + text);
            }
            if (c == ';' || c == '~' || c == '}') {
                throw Menus.fail(where, "'" + c + "' is a font or lock mark, not text: " + text);
            }
        }
        return text;
    }

    static byte[] table(TreeMap<Integer, String> strings) throws Exception {
        int count = strings.lastKey() + 1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeBoolean(false);
        out.writeShort(count);
        out.writeShort(count);
        int empty = 9 + 2 * count;
        int offset = empty + 1;
        for (int id = 0; id < count; id++) {
            String text = strings.get(id);
            out.writeShort(text == null ? empty : offset);
            offset += text == null ? 0 : text.length() + 1;
        }
        out.writeByte(0);
        for (String text : strings.values()) {
            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
            out.writeByte(0);
        }
        if (bytes.size() > 65535) {
            throw new IllegalArgumentException("the string table is " + bytes.size() + " bytes, its offsets reach 65535");
        }
        return bytes.toByteArray();
    }
}
