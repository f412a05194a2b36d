/*
 * Compiles the story scripts into resources: the common file with text ids from 16384 and, for
 * stories 0 and 1, each chapter from 1 up with text ids from 0. compile makes one pass over the
 * lines, writing opcodes and operands into a code buffer while it gathers texts, labels, defines
 * and entry points; label operands get two-byte placeholders that are patched once every label is
 * known. Each compile returns a string table in id order and a script made of an entry table plus
 * the code.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The built-in stories: src/data/stories/common.txt is the common script /25250 with its strings /25200; story S
 * chapter N (stories/S/N.txt) is the script /(25000 + 100 S + N + 50) with its strings /(25000 + 100 S + N).
 *
 * A source is one instruction a line: `name operands...`; `# ...` is a comment, `label:` marks a place to jump to,
 * `@22` an entry point (the game starts a chapter at 22), `define word value` a name for a number. Operands: numbers,
 * "texts" (\n and \" inside), -1 for no text, labels, the variables v0..v15, `result` (the last panel result) and
 * the comparisons == != < >= > <=. The instructions and their operands are in OPS (Downloader.run executes them).
 */
public final class Stories {
    /**
     * Opcode = index. Operands: b byte, n short (a text gives its id), i int, s text, l label, v value (byte kind
     * 0 number / 1 variable / 2 result, short), r variable, c comparison, * the rest as shorts after a byte count,
     * + the rest as ints after a byte count of pairs.
     */
    static final String[] OPS = {"end", "jump l", "if vcvl", "wait", "finish", "call b", "return", "set rv", "add rv",
            "step nbv", "prop nnv", "getprop rnn", "bit nnnv", "getbit rnnn", "grid nn*", "getgrid rnn", "keytext s",
            "keynum sv", "setkey bv", "getkey rb", "label ns", "cellflag nb", "palette b+", "region nnn", "preload nb",
            "sound nb", "loadsound n", "panel", "scene nn", "scenecolor i", "slots nnnnnn", "slotpos nnn",
            "active nbb", "speaker n", "say bss", "menu ssnn", "item snbb", "shuffle", "notice s", "card ssnn",
            "input bsssbn", "ring bb", "ringmenu ssn", "message ns", "slotitem nv", "slotname ns", "cmd nnvnn",
            "selcmd nv", "get rn", "poll sr", "ending ss"};
    /**
     * A comparison is written as its index here; each even index and the next are opposites: ==
     * and !=, < and >=, > and <=.
     */
    static final List<String> COMPARE = List.of("==", "!=", "<", ">=", ">", "<=");

    public static void build(File source, Data jar) throws Exception {
        File dir = new File(source, "stories");
        byte[][] common = compile(new File(dir, "common.txt"), 16384);
        jar.put(25200, common[0]);
        jar.put(25250, common[1]);
        for (int story = 0; story < 2; story++) {
            // Chapters are read from 1 upward and the loop stops at the first missing number, so a
            // gap hides every later chapter of that story.
            for (int n = 1; new File(dir, story + "/" + n + ".txt").exists(); n++) {
                byte[][] chapter = chapter(new File(dir, story + "/" + n + ".txt"));
                jar.put(25000 + 100 * story + n, chapter[0]);
                jar.put(25050 + 100 * story + n, chapter[1]);
            }
        }
    }

    /** One chapter source made into {chapter data for Downloader.load, script for Downloader.loadScript}. */
    public static byte[][] chapter(File source) throws Exception {
        return compile(source, 0);
    }

    static byte[][] compile(File source, int stringBase) throws Exception {
        Map<String, Integer> strings = new LinkedHashMap<>();
        Map<String, Integer> labels = new HashMap<>();
        Map<String, String> defines = new HashMap<>();
        // Maps a placeholder position to the label name and the source position, joined by a
        // space; the later split into two parts keeps any spaces in the path.
        Map<Integer, String> fixups = new HashMap<>();
        Map<Integer, Integer> entries = new LinkedHashMap<>();
        ByteArrayOutputStream codeBytes = new ByteArrayOutputStream();
        DataOutputStream code = new DataOutputStream(codeBytes);
        List<String> lines = Files.readAllLines(source.toPath(), StandardCharsets.UTF_8);
        for (int number = 1; number <= lines.size(); number++) {
            String where = source + ":" + number;
            List<String> words = Data.words(lines.get(number - 1), where);
            // Any number of labels and @ marks may lead a line; each takes the offset of the next
            // instruction written, even one on a later line.
            while (!words.isEmpty() && (words.get(0).endsWith(":") || words.get(0).startsWith("@"))) {
                String mark = words.remove(0);
                if (mark.startsWith("@")) {
                    entries.put(Integer.parseInt(mark.substring(1)), code.size());
                } else if (labels.put(mark.substring(0, mark.length() - 1), code.size()) != null) {
                    throw new IOException(where + ": label twice: " + mark);
                }
            }
            if (words.isEmpty()) {
                continue;
            }
            // Defines apply only to operands on later lines, because names are looked up while
            // compiling; before its define a name is taken literally. A define whose value starts
            // with a quote becomes a text.
            if (words.get(0).equals("define")) {
                defines.put(words.get(1), words.get(2));
                continue;
            }
            int op = 0;
            // The opcode written is the index in OPS, so inserting or reordering entries renumbers
            // every later instruction.
            while (op < OPS.length && !OPS[op].split(" ")[0].equals(words.get(0))) {
                op++;
            }
            if (op == OPS.length) {
                throw new IOException(where + ": no instruction " + words.get(0));
            }
            String kinds = OPS[op].contains(" ") ? OPS[op].split(" ")[1] : "";
            code.writeByte(op);
            int w = 1;
            for (char kind : kinds.toCharArray()) {
                // * and + take every remaining word and end the operand loop; their words pass
                // through defines and number only, so they cannot be texts, labels or variables.
                // grid 3 4 1 2 3 writes opcode 14, shorts 3 and 4, count 3 and shorts 1, 2, 3:
                // twelve bytes.
                if (kind == '*' || kind == '+') {
                    int count = words.size() - w;
                    if (kind == '+' && count % 2 != 0) {
                        throw new IOException(where + ": colours come in pairs (from, to)");
                    }
                    code.writeByte(kind == '*' ? count : count / 2);
                    for (; w < words.size(); w++) {
                        int value = number(defines.getOrDefault(words.get(w), words.get(w)), where);
                        if (kind == '*') {
                            code.writeShort(value);
                        } else {
                            code.writeInt(value);
                        }
                    }
                    break;
                }
                if (w >= words.size()) {
                    throw new IOException(where + ": too few operands for " + OPS[op]);
                }
                String word = defines.getOrDefault(words.get(w), words.get(w));
                w++;
                boolean text = word.startsWith("\"");
                if (text) {
                    // The key drops the leading quote; the id counts distinct texts in first-use
                    // order from 0, plus stringBase, so the common file's third new text is 16386
                    // and a repeated text reuses its id.
                    int id = strings.computeIfAbsent(word.substring(1), k -> strings.size());
                    word = Integer.toString(stringBase + id);
                }
                switch (kind) {
                    case 'b':
                        code.writeByte(number(word, where));
                        break;
                    case 'n':
                    case 's':
                        code.writeShort(number(word, where));
                        break;
                    case 'i':
                        code.writeInt(number(word, where));
                        break;
                    case 'l':
                        // Resolved after the whole file is read, so jumps may point forward; the
                        // short holds the label's offset from the start of the code, high byte
                        // first.
                        fixups.put(code.size(), word + " " + where);
                        code.writeShort(0);
                        break;
                    case 'r':
                        code.writeByte(variable(word, where));
                        break;
                    case 'c':
                        if (!COMPARE.contains(word)) {
                            throw new IOException(where + ": no comparison " + word);
                        }
                        code.writeByte(COMPARE.indexOf(word));
                        break;
                    // Only the v kind gets here: a kind byte and a short, so set v3 result
                    // compiles to 7, 3, 2 and a zero short, five bytes; a text falls to the number
                    // branch with its id.
                    default:
                        if (!text && word.matches("v\\d+")) {
                            code.writeByte(1);
                            code.writeShort(variable(word, where));
                        } else if (!text && word.equals("result")) {
                            code.writeByte(2);
                            code.writeShort(0);
                        } else {
                            code.writeByte(0);
                            code.writeShort(number(word, where));
                        }
                        break;
                }
            }
            if (w != words.size()) {
                throw new IOException(where + ": too many operands for " + OPS[op]);
            }
        }
        byte[] bytes = codeBytes.toByteArray();
        for (Map.Entry<Integer, String> fixup : fixups.entrySet()) {
            String[] label = fixup.getValue().split(" ", 2);
            Integer at = labels.get(label[0]);
            if (at == null) {
                throw new IOException(label[1] + ": no label " + label[0]);
            }
            bytes[fixup.getKey()] = (byte) (at >> 8);
            bytes[fixup.getKey() + 1] = (byte) (int) at;
        }
        ByteArrayOutputStream scriptBytes = new ByteArrayOutputStream();
        DataOutputStream script = new DataOutputStream(scriptBytes);
        // Script: byte entry count, a byte number and short code offset per entry in source order,
        // then a short code length and the code.
        script.writeByte(entries.size());
        for (Map.Entry<Integer, Integer> entry : entries.entrySet()) {
            script.writeByte(entry.getKey());
            script.writeShort(entry.getValue());
        }
        script.writeShort(bytes.length);
        script.write(bytes);
        ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(dataBytes);
        // Strings: a short count, then each text in id order by writeUTF, which prefixes its
        // modified UTF-8 bytes with a two-byte length.
        data.writeShort(strings.size());
        for (String string : strings.keySet()) {
            data.writeUTF(string);
        }
        return new byte[][] {dataBytes.toByteArray(), scriptBytes.toByteArray()};
    }

    /**
     * Accepts decimal, negatives such as -1 included, or hex after a lowercase 0x; the byte or
     * short write that follows truncates, so 300 as a b operand is stored as 44.
     */
    static int number(String word, String where) throws IOException {
        try {
            return word.startsWith("0x") ? Integer.parseInt(word.substring(2), 16) : Integer.parseInt(word);
        } catch (NumberFormatException e) {
            throw new IOException(where + ": not a number: " + word);
        }
    }

    /**
     * Accepts v followed by digits up to 15: v07 is variable 7 and v16 is rejected.
     */
    static int variable(String word, String where) throws IOException {
        if (!word.matches("v\\d+") || Integer.parseInt(word.substring(1)) > 15) {
            throw new IOException(where + ": not a variable v0..v15: " + word);
        }
        return Integer.parseInt(word.substring(1));
    }
}
