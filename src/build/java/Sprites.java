/*
 * Reads sprites.txt into the sprite table stored as whole file /2. Header lines (sets, alt,
 * sprites, colour) set table-wide values. A "sprite n w h" line opens a record, and each following
 * part line adds one part to it. The open record is finished when the next sprite line comes or
 * the file ends. Only sprites numbered below the declared count are written; the rest are dropped.
 * Missing numbers get empty records.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The sprite table /2 from src/data/sprites.txt: the header Game.readSpriteTable reads (frame-set slots, alternative
 * slots, a skipped byte, the colour table, the sprite count) and one SpriteFrame record per sprite (see SpriteFrame).
 * Sprites the file does not list are empty records.
 */
public final class Sprites {
    /**
     * The index of each word is the kind byte written for a part. "-" paints nothing and is 0, and
     * alt is 4.
     */
    private static final String KINDS = "- fill frame sprite alt";

    public static void build(File source, Data jar) throws Exception {
        int sets = 0, alt = 0, count = 0;
        Map<String, Integer> colours = new LinkedHashMap<>();
        List<Integer> rgb = new ArrayList<>();
        Map<Integer, ByteArrayOutputStream> sprites = new TreeMap<>();
        DataOutputStream sprite = null;
        List<byte[]> parts = new ArrayList<>();
        int number = -1, line = 0;
        for (String text : Files.readAllLines(new File(source, "sprites.txt").toPath())) {
            line++;
            String[] t = text.replaceAll("#.*", "").trim().split("\\s+");
            try {
                switch (t[0]) {
                    case "":
                        continue;
                    case "sets":
                        sets = Integer.parseInt(t[1]);
                        continue;
                    case "alt":
                        alt = Integer.parseInt(t[1]);
                        continue;
                    case "sprites":
                        count = Integer.parseInt(t[1]);
                        continue;
                    case "colour":
                        // Maps the name to its index in rgb. Repeating a name points it at the new
                        // entry, but the old colour stays in the table.
                        colours.put(t[1], rgb.size());
                        rgb.add(Integer.parseInt(t[2], 16));
                        continue;
                    case "sprite":
                        // Writes the part count and the parts of the previous sprite before its
                        // parts list is cleared for the new one.
                        finishSprite(sprite, parts);
                        number = Integer.parseInt(t[1]);
                        // A repeated sprite number replaces the earlier record.
                        sprites.put(number, new ByteArrayOutputStream());
                        sprite = new DataOutputStream(sprites.get(number));
                        sprite.writeShort(Integer.parseInt(t[2]));
                        sprite.writeShort(Integer.parseInt(t[3]));
                        parts.clear();
                        continue;
                    default:
                        // Any other first word is read as a part line of the open sprite.
                        parts.add(part(t, colours));
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("sprites.txt:" + line + ": " + text, e);
            }
        }
        finishSprite(sprite, parts);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(sets);
        out.writeByte(alt);
        out.writeByte(0);
        out.writeByte(rgb.size());
        for (int colour : rgb) {
            // Each colour takes four bytes, and the top byte is 0 for a six-digit hex value.
            out.writeInt(colour);
        }
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            if (sprites.containsKey(i)) {
                out.write(sprites.get(i).toByteArray());
            } else {
                // Five zero bytes make two zero dimensions and a part count of 0.
                out.write(new byte[5]);
            }
        }
        jar.put(2, bytes.toByteArray());
    }

    private static void finishSprite(DataOutputStream sprite, List<byte[]> parts) throws Exception {
        if (sprite != null) {
            sprite.writeByte(parts.size());
            for (byte[] part : parts) {
                sprite.write(part);
            }
        }
    }

    /** tag (or -), what it paints (-, fill colour, frame slot n, sprite n, alt slot n), then its four edges. */
    private static byte[] part(String[] t, Map<String, Integer> colours) throws Exception {
        // Each part is 18 bytes: a tag byte, a kind byte, two shorts of paint arguments, and four
        // edges of a base byte and a short offset each. Example: "- fill sky L0 T0 R0 B+4" gives
        // tag 0, kind 1, the index of sky and 0, then bases 0, 0, 1, 1 with offsets 0, 0, 0, 4.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(t[0].equals("-") ? 0 : Integer.parseInt(t[0]));
        // An unknown paint word gives -1, which reaches the default case below and throws.
        int kind = List.of(KINDS.split(" ")).indexOf(t[1]);
        int i = 2;
        out.writeByte(kind);
        switch (kind) {
            case 0:
                out.writeShort(0);
                out.writeShort(0);
                break;
            case 1:
                // Checked explicitly so that a missing colour is reported by name.
                if (!colours.containsKey(t[i])) {
                    throw new IllegalArgumentException("no colour " + t[i]);
                }
                out.writeShort(colours.get(t[i++]));
                out.writeShort(0);
                break;
            case 3:
                out.writeShort(Integer.parseInt(t[i++]));
                out.writeShort(0);
                break;
            case 2:
            case 4:
                out.writeShort(Integer.parseInt(t[i++]));
                out.writeShort(Integer.parseInt(t[i++]));
                break;
            default:
                throw new IllegalArgumentException("no paint " + t[1]);
        }
        for (int edge = 0; edge < 4; edge++, i++) {
            // Even edges are horizontal and take L, R or C. Odd edges are vertical and take T, B
            // or M.
            String bases = edge % 2 == 0 ? "LRC" : "TBM";
            int base = bases.indexOf(t[i].charAt(0));
            if (base < 0) {
                throw new IllegalArgumentException("edge " + t[i] + " is not one of " + bases);
            }
            out.writeByte(base);
            // The text after the letter is a signed offset. A leading + is removed before parsing,
            // so B+4 gives 4 and R-2 gives -2.
            out.writeShort(Integer.parseInt(t[i].substring(1).replace("+", "")));
        }
        // Each paint kind uses a fixed number of words, so anything left over is an error.
        if (i != t.length) {
            throw new IllegalArgumentException("extra words");
        }
        return bytes.toByteArray();
    }
}
