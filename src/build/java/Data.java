/*
 * Collects every output of the data build in memory and then writes it out as files. The build
 * steps call the three put overloads to fill sorted maps: whole numbered files, entries of
 * numbered container files, and files with their own names. A single call to write then lays them
 * all out in one directory, and containers are packed by container() as they are written. All puts
 * have to happen before write, because write only sees what the maps hold at that moment. words is
 * a tokenizer the source parsers can share.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The resources the data build makes. A numbered resource is a whole jar file "/id", or an entry of a container
 * file "/file": int header, byte count, short ids[count], int offsets[count + 1] from the file's start, the data.
 */
public final class Data {
    /**
     * Keyed by id in a TreeMap, so files are written in ascending id order. A second put with the
     * same id replaces the first.
     */
    private final Map<Integer, byte[]> files = new TreeMap<>();
    private final Map<Integer, Map<Integer, byte[]>> containers = new TreeMap<>();
    private final Map<String, byte[]> named = new TreeMap<>();

    /** The whole jar file "/id". */
    public void put(int id, byte[] bytes) {
        files.put(id, bytes);
    }

    /** Entry id of the container file "/file". */
    public void put(int file, int id, byte[] bytes) {
        // The inner map is created on the first entry of each file. It is sorted by entry id, so
        // container() lays entries out in ascending id order.
        containers.computeIfAbsent(file, k -> new TreeMap<>()).put(id, bytes);
    }

    /** A jar resource under its own name, such as "t_en". */
    public void put(String name, byte[] bytes) {
        named.put(name, bytes);
    }

    /** The words of a source line: # starts a comment; a "text" keeps its opening quote, \n and \" escape. */
    public static List<String> words(String line, String where) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c == '#') {
                break;
            } else if (c == '"') {
                StringBuilder word = new StringBuilder("\"");
                for (i++; i < line.length() && line.charAt(i) != '"'; i++) {
                    if (line.charAt(i) == '\\' && i + 1 < line.length()) {
                        i++;
                        word.append(line.charAt(i) == 'n' ? '\n' : line.charAt(i));
                    } else {
                        word.append(line.charAt(i));
                    }
                }
                // The scan reached the end of the line without finding a closing quote. This
                // includes a text that ends in a lone backslash.
                if (i == line.length()) {
                    throw new IllegalArgumentException(where + ": text not closed");
                }
                words.add(word.toString());
                // Steps past the closing quote so it does not start a new text.
                i++;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else {
                int start = i;
                // A bare word also stops at # or a quote. So a#b gives a and then a comment, and
                // a"b" gives a and then a text word.
                while (i < line.length() && !Character.isWhitespace(line.charAt(i)) && "#\"".indexOf(line.charAt(i)) < 0) {
                    i++;
                }
                words.add(line.substring(start, i));
            }
        }
        return words;
    }

    /**
     * The count is written as one byte and ids as shorts, so they must fit those sizes. Example
     * with two entries of 3 and 5 bytes: the header is 4 + 1 + 4 + 12 = 21 bytes, and the offsets
     * are 21, 24 and 29.
     */
    public static byte[] container(Map<Integer, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int count = entries.size();
        out.writeInt(0);
        out.writeByte(count);
        for (int id : entries.keySet()) {
            out.writeShort(id);
        }
        int offset = 4 + 1 + 2 * count + 4 * (count + 1);
        for (byte[] entry : entries.values()) {
            out.writeInt(offset);
            offset += entry.length;
        }
        // The closing offset equals the total length, so entry i runs from offsets[i] to offsets[i
        // + 1].
        out.writeInt(offset);
        for (byte[] entry : entries.values()) {
            out.write(entry);
        }
        return bytes.toByteArray();
    }

    public void write(File dir) throws IOException {
        dir.mkdirs();
        for (Map.Entry<Integer, byte[]> file : files.entrySet()) {
            write(new File(dir, file.getKey().toString()), file.getValue());
        }
        for (Map.Entry<Integer, Map<Integer, byte[]>> file : containers.entrySet()) {
            // An id may not be both a whole file and a container, because both would be written to
            // the same file name.
            if (files.containsKey(file.getKey())) {
                throw new IOException("/" + file.getKey() + " is both a resource and a container");
            }
            write(new File(dir, file.getKey().toString()), container(file.getValue()));
        }
        for (Map.Entry<String, byte[]> file : named.entrySet()) {
            write(new File(dir, file.getKey()), file.getValue());
        }
    }

    public static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }
}
