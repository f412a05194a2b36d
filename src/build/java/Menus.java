/*
 * Compiles menus.txt into the game's menu script resource 3. parse reads the file into a Script:
 * menus sorted by id, items by name in file order, and every quoted inline text in the order it is
 * seen. DataBuild hands that inline list to Strings.build and then passes the returned string
 * table to build, so parse must run before the string table is made and compile after it. compile
 * checks the menus and items the game needs, gives ids to unnumbered items, lays out the offset
 * tables and writes the header. Each error is an IllegalArgumentException that starts with
 * file:line.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The menu script /3 from src/data/menus.txt (its head says how to write it), in the layout the game reads
 * (Game.readHeader, loadMenuHeader, pushMenu, runScript, runOp, readScriptValue):
 * byte menuCount, byte 0, short itemTableBase, short length, then length bytes of script:
 * short menuOffset[menuCount] at 0, short itemOffset[maxItem + 1] at itemTableBase;
 * menu: short title, text, selectAction, backAction, leftKey, rightKey, byte count, short itemId[count];
 * item: short label, byte condition, byte opCount, {byte type, short arg} x opCount.
 * Ops 11 and 14 read their second value from the next slot, so they are written as two slots (the second of type 0).
 */
public final class Menus {
    /** The menus and items the game's code opens or names itself. */
    static final int[] CODE_MENUS = {2, 3, 4, 5, 6, 7, 9, 10, 11, 13, 14, 15, 18, 20, 21, 22, 23, 24, 26, 27, 30, 31,
            33, 34, 35, 37};
    /**
     * These ids are checked only after compile gives free ids to unnumbered items, so an
     * unnumbered item can end up holding one of them.
     */
    static final int[] CODE_ITEMS = {30, 32, 33, 41, 42, 43, 52, 54, 60, 61, 63, 69};

    /**
     * Soft key codes for a menu's "keys" line, written as shorts; lookup also takes any integer,
     * so "keys -6 ok" gives left -6 and right -10.
     */
    static final Map<String, Integer> KEYS = Map.of("none", -1, "ok", -10, "menu", -12, "back", -13, "cancel", -8,
            "clear", -6);
    /**
     * Item conditions, written as one byte; lookup also accepts a plain number here.
     */
    static final Map<String, Integer> CONDITIONS = Map.of("always", -1, "sound_on", -2, "sound_off", -3, "saved", -4,
            "network", 1, "more_games", 2);
    /**
     * Arguments of the "special" op; a plain number is also accepted.
     */
    static final Map<String, Integer> SPECIALS = Map.of("skip_intro", 0, "welcome", 1, "help", 3, "quick_play", 5,
            "story_list", 6, "download_list", 7, "download_done", 8, "delete_pack", 9);
    /**
     * Download kinds, written into the second slot of a "download" op.
     */
    static final Map<String, Integer> DOWNLOADS = Map.of("list", 11, "pack", 10);

    /**
     * title and text hold what text() returns: an Integer string id (-1 for none) or a String
     * inline text. select and back are item references ("-" for none), and items are names or
     * numeric ids; compile resolves all of them. where is the file:line used in errors.
     */
    static final class Menu {
        int id;
        String name, where;
        Object title = -1, text = -1;
        String select = "-", back = "-";
        int left = -1, right = -1;
        List<String> items = new ArrayList<>();
    }

    /**
     * id stays null until compile assigns one. ops holds each op line's raw tokens, and opWhere
     * holds its position at the same index.
     */
    static final class Item {
        Integer id;
        String name, where;
        Object label;
        int condition = -1;
        List<String[]> ops = new ArrayList<>();
        List<String> opWhere = new ArrayList<>();
    }

    /**
     * menus is sorted so records are written in id order. items keeps file order, which decides
     * which free ids unnumbered items get. inline keeps duplicates, and Strings.load skips texts
     * it already has.
     */
    static final class Script {
        TreeMap<Integer, Menu> menus = new TreeMap<>();
        Map<String, Item> items = new LinkedHashMap<>();
        List<String> inline = new ArrayList<>();
    }

    /**
     * strings must be the table built from this script's inline list; otherwise an inline text
     * fails with "string not in the table".
     */
    public static void build(Script script, TreeMap<Integer, String> strings, Data jar) throws Exception {
        jar.put(3, compile(script, strings));
    }

    /**
     * A "menu" or "item" line opens a block and closes the other kind, so later lines attach to
     * the open block: keyword lines to a menu, any other line to an item as an op. A non-empty
     * line before any block fails.
     */
    static Script parse(File source) throws IOException {
        File file = new File(source, "menus.txt");
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        Script script = new Script();
        Menu menu = null;
        Item item = null;
        for (int n = 0; n < lines.size(); n++) {
            String where = "menus.txt:" + (n + 1);
            List<String> t = Data.words(lines.get(n), where);
            if (t.isEmpty()) {
                continue;
            }
            String key = t.get(0);
            if (key.equals("menu")) {
                need(t, 3, where);
                menu = new Menu();
                item = null;
                menu.id = number(t.get(1), where);
                menu.name = t.get(2);
                menu.where = where;
                if (script.menus.put(menu.id, menu) != null) {
                    throw fail(where, "menu " + menu.id + " is defined twice");
                }
            } else if (key.equals("item")) {
                // Only two shapes are accepted: name and text, or name, text, "if" and a
                // condition.
                if (t.size() != 3 && !(t.size() == 5 && t.get(3).equals("if"))) {
                    throw fail(where, "expected: item <name>[:<id>] <text> [if <condition>]");
                }
                item = new Item();
                menu = null;
                // "play:7" gives name play and id 7; a plain "play" leaves the id null for compile
                // to fill.
                String[] name = t.get(1).split(":");
                item.name = name[0];
                item.id = name.length > 1 ? number(name[1], where) : null;
                item.label = text(t.get(2), script, where);
                item.where = where;
                if (t.size() == 5) {
                    item.condition = lookup(CONDITIONS, t.get(4), "condition", where);
                    // The named conditions are all nonzero, so only a literal "0" reaches this
                    // check.
                    if (item.condition == 0) {
                        throw fail(where, "condition 0 is never enabled");
                    }
                }
                if (script.items.put(item.name, item) != null) {
                    throw fail(where, "item " + item.name + " is defined twice");
                }
            } else if (menu != null) {
                switch (key) {
                    case "title" -> menu.title = text(need(t, 2, where).get(1), script, where);
                    case "text" -> menu.text = text(need(t, 2, where).get(1), script, where);
                    case "select" -> menu.select = need(t, 2, where).get(1);
                    case "back" -> menu.back = need(t, 2, where).get(1);
                    case "keys" -> {
                        need(t, 3, where);
                        menu.left = lookup(KEYS, t.get(1), "soft key", where);
                        menu.right = lookup(KEYS, t.get(2), "soft key", where);
                    }
                    // Several "items" lines append to one list; its entries are resolved by
                    // itemRef in compile.
                    case "items" -> menu.items.addAll(t.subList(1, t.size()));
                    default -> throw fail(where, "unknown menu line '" + key + "'");
                }
            } else if (item != null) {
                // Ops are stored raw and checked only in compile, which reports their own line.
                item.ops.add(t.toArray(new String[0]));
                item.opWhere.add(where);
            } else {
                throw fail(where, "expected a menu or an item");
            }
        }
        return script;
    }

    /**
     * Explicit item ids are claimed first. Unnumbered items then take the lowest free ids in file
     * order: with explicit ids 0 and 2, two unnumbered items get 1 and 3.
     */
    static byte[] compile(Script script, TreeMap<Integer, String> strings) throws IOException {
        for (int id : CODE_MENUS) {
            if (!script.menus.containsKey(id)) {
                throw fail("menus.txt", "menu " + id + " (opened by the game) is missing");
            }
        }
        TreeMap<Integer, Item> byId = new TreeMap<>();
        for (Item item : script.items.values()) {
            if (item.id != null && byId.put(item.id, item) != null) {
                throw fail(item.where, "item id " + item.id + " is taken");
            }
        }
        int free = 0;
        for (Item item : script.items.values()) {
            if (item.id == null) {
                while (byId.containsKey(free)) {
                    free++;
                }
                item.id = free;
                byId.put(free, item);
            }
        }
        for (int id : CODE_ITEMS) {
            if (!byId.containsKey(id)) {
                throw fail("menus.txt", "item " + id + " (named by the game) is missing");
            }
        }
        // At least 38 menu slots, so every id in CODE_MENUS (up to 37) has one. Ids with no menu
        // keep offset 0 in the table.
        int menuCount = Math.max(38, script.menus.lastKey() + 1);
        // The item table covers ids 0 to the highest; unused ids keep offset 0.
        int itemCount = byId.lastKey() + 1;
        // menuCount is written as one byte, and 127 is the largest value that stays positive as a
        // signed byte.
        if (menuCount > 127) {
            throw fail("menus.txt", "at most 127 menus");
        }
        // Offsets count from the start of the script, after the 6-byte header. With 38 menus and
        // 70 items, base is 76 and records start at 216.
        int base = 2 * menuCount;
        int start = base + 2 * itemCount;
        int[] menuOffsets = new int[menuCount];
        int[] itemOffsets = new int[itemCount];
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(records);
        for (Menu menu : script.menus.values()) {
            // Menu records and then item records go into one buffer, so each offset is start plus
            // the bytes written so far.
            menuOffsets[menu.id] = start + out.size();
            out.writeShort(string(menu.title, strings, menu.where));
            out.writeShort(string(menu.text, strings, menu.where));
            out.writeShort(itemRef(menu.select, script, byId, menu.where));
            out.writeShort(itemRef(menu.back, script, byId, menu.where));
            out.writeShort(menu.left);
            out.writeShort(menu.right);
            // The item count is written as one byte.
            out.writeByte(menu.items.size());
            for (String name : menu.items) {
                out.writeShort(itemRef(name, script, byId, menu.where));
            }
        }
        for (Item item : byId.values()) {
            itemOffsets[item.id] = start + out.size();
            out.writeShort(string(item.label, strings, item.where));
            out.writeByte(item.condition);
            ByteArrayOutputStream opBytes = new ByteArrayOutputStream();
            DataOutputStream ops = new DataOutputStream(opBytes);
            for (int i = 0; i < item.ops.size(); i++) {
                op(item.ops.get(i), ops, script, item.opWhere.get(i));
            }
            // Each slot is 3 bytes (a type byte and a short), so this counts slots; "download" and
            // "action" add two each.
            out.writeByte(ops.size() / 3);
            out.write(opBytes.toByteArray());
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream file = new DataOutputStream(data);
        int length = start + records.size();
        // The length goes into a signed short.
        if (length > 32767) {
            throw fail("menus.txt", "the script is " + length + " bytes, at most 32767");
        }
        file.writeByte(menuCount);
        file.writeByte(0);
        file.writeShort(base);
        file.writeShort(length);
        for (int offset : menuOffsets) {
            file.writeShort(offset);
        }
        for (int offset : itemOffsets) {
            file.writeShort(offset);
        }
        records.writeTo(file);
        return data.toByteArray();
    }

    /**
     * args is the expected token count including the op name. "sound_on" accepts 1 or 2 tokens:
     * "sound_on 1 2" gives args 2 against a length of 3 and fails.
     */
    static void op(String[] op, DataOutputStream out, Script script, String where) throws IOException {
        int args = switch (op[0]) {
            case "back", "exit", "clear_stack", "cancel_download" -> 1;
            case "sound_on", "sound_off" -> Math.min(op.length, 2);
            case "download", "action" -> 3;
            default -> 2;
        };
        if (op.length != args || op.length > 3) {
            throw fail(where, "wrong number of values for op '" + op[0] + "'");
        }
        switch (op[0]) {
            case "back" -> slot(out, 1, 0);
            case "popto" -> slot(out, 2, menu(op[1], script, where));
            case "push" -> slot(out, 3, menu(op[1], script, where));
            case "screen" -> slot(out, 4, number(op[1], where));
            case "exit" -> slot(out, 5, 0);
            case "sound_on" -> slot(out, 6, op.length > 1 ? number(op[1], where) : 0);
            case "sound_off" -> slot(out, 7, op.length > 1 ? number(op[1], where) : 0);
            case "panel" -> slot(out, 8, menu(op[1], script, where));
            case "clear_stack" -> slot(out, 9, 0);
            case "cancel_download" -> slot(out, 10, 0);
            case "download" -> {
                Menu wait = script.menus.get(menu(op[1], script, where));
                // Only the count is checked; the message gives the order: the item run on failure,
                // then the one run on success.
                if (wait.items.size() != 2) {
                    throw fail(where, "wait screen " + wait.id + " needs two items: run on failure, on success");
                }
                slot(out, 11, wait.id);
                // A type-0 slot that carries the second value, the download kind.
                slot(out, 0, lookup(DOWNLOADS, op[2], "download", where));
            }
            case "notice" -> slot(out, 12, menu(op[1], script, where));
            case "action" -> {
                slot(out, 14, menu(op[1], script, where));
                slot(out, 0, number(op[2], where));
            }
            case "special" -> slot(out, 15, lookup(SPECIALS, op[1], "special", where));
            case "select" -> slot(out, 16, number(op[1], where));
            default -> throw fail(where, "unknown op '" + op[0] + "'");
        }
    }

    static void slot(DataOutputStream out, int type, int arg) throws IOException {
        out.writeByte(type);
        out.writeShort(arg);
    }

    /**
     * Matches a name or a decimal id and returns the first match in id order. This is a linear
     * scan over all menus.
     */
    static int menu(String ref, Script script, String where) {
        for (Menu menu : script.menus.values()) {
            if (menu.name.equals(ref) || Integer.toString(menu.id).equals(ref)) {
                return menu.id;
            }
        }
        throw fail(where, "no menu '" + ref + "'");
    }

    /**
     * A name is tried before a numeric id, so an item named with digits wins over the id. byId
     * must already hold every assigned id, so this works only inside compile.
     */
    static int itemRef(String ref, Script script, Map<Integer, Item> byId, String where) {
        if (ref.equals("-")) {
            return -1;
        }
        Item item = script.items.get(ref);
        if (item == null && ref.matches("\\d+")) {
            item = byId.get(Integer.parseInt(ref));
        }
        if (item == null) {
            throw fail(where, "no item '" + ref + "'");
        }
        return item.id;
    }

    /** A text: Integer string id, String inline text. */
    static Object text(String token, Script script, String where) {
        // "-" gives Integer -1, which string() passes through unchecked as none.
        if (token.equals("-")) {
            return -1;
        }
        // A leading quote marks inline text. It is stored without the quote and also recorded for
        // the string table.
        if (token.startsWith("\"")) {
            String text = token.substring(1);
            script.inline.add(text);
            return text;
        }
        return number(token, where);
    }

    /**
     * Non-negative ids must exist in strings.txt. An inline text maps to the lowest id holding the
     * same text, so one equal to a strings.txt entry reuses that entry's id.
     */
    static int string(Object text, TreeMap<Integer, String> strings, String where) {
        if (text instanceof Integer id) {
            if (id >= 0 && !strings.containsKey(id)) {
                throw fail(where, "no string " + id + " in strings.txt");
            }
            return id;
        }
        for (Map.Entry<Integer, String> entry : strings.entrySet()) {
            if (entry.getValue().equals(text)) {
                return entry.getKey();
            }
        }
        throw fail(where, "string not in the table: " + text);
    }

    static List<String> need(List<String> tokens, int count, String where) {
        if (tokens.size() != count) {
            throw fail(where, "expected " + (count - 1) + " value(s) after '" + tokens.get(0) + "'");
        }
        return tokens;
    }

    static int lookup(Map<String, Integer> names, String token, String what, String where) {
        Integer value = names.get(token);
        // A name is tried first, then a signed integer: "ok" gives -10, "-6" gives -6, and "okay"
        // fails.
        if (value == null && !token.matches("-?\\d+")) {
            throw fail(where, "unknown " + what + " '" + token + "'");
        }
        return value != null ? value : number(token, where);
    }

    static int number(String token, String where) {
        try {
            return Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw fail(where, "expected a name or a number, not '" + token + "'");
        }
    }

    /**
     * It is returned, not thrown, so callers write "throw fail(...)". Strings uses it too.
     */
    static IllegalArgumentException fail(String where, String message) {
        return new IllegalArgumentException(where + ": " + message);
    }
}
