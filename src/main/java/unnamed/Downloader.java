package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

/**
 * The story script interpreter. A chapter is a string table (load: short count,
 * UTF strings) and a script (loadScript: byte count, {byte entry; short offset} entries, short length, the code);
 * the common script of the built-in stories is loaded with common = true and its strings are numbered from 16384.
 * An instruction is a byte opcode and its operands (see run; the data build's Stories.OPS lists them with their
 * operand kinds and compiles the readable sources in src/data/stories). start and setResult run instructions until
 * one waits for the result of the top panel, or the script ends. Panels that close (title card, notice, name entry,
 * ring) are popped after their result is handed over, so a script goes on on the dialog panel before it pushes another.
 */
public final class Downloader {
    public short levelId;
    public boolean running;
    public boolean paused;
    public String[] texts = new String[1];
    private String[] strings = new String[0];
    private String[] commonStrings = new String[0];
    /**
     * Index 0 holds the chapter script and index 1 the common script; entries holds each one's
     * flattened entry and offset pairs.
     */
    private final byte[][] code = new byte[2][];
    private final short[][] entries = new short[2][];
    private byte program;
    private int pc;
    private boolean waiting;
    private short result;
    /**
     * Script variables 0 to 15, indexed by an operand byte.
     */
    private short[] vars = new short[16];
    private byte resultKey;
    /**
     * A call stack of 8 return addresses, with program in the high 16 bits and pc in the low 16.
     */
    private final int[] stack = new int[8];
    private byte depth;

    /**
     * Only the run state, call depth and variables are cleared; loaded code, strings, program, pc
     * and the last result stay.
     */
    public final void reset() {
        running = false;
        paused = false;
        waiting = false;
        depth = 0;
        vars = new short[16];
    }

    /**
     * A failed read leaves the rest of the table null; lookup returns that null and resolve turns
     * it into "".
     */
    public final void load(InputStream in) {
        try {
            DataInputStream data = new DataInputStream(in);
            strings = new String[data.readShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = data.readUTF();
            }
        } catch (Exception e) {
        }
    }

    /**
     * With common set, the current string table becomes the common one, so the common strings must
     * be loaded just before this call. A later load replaces only the chapter table.
     */
    public final void loadScript(DataInputStream in, int offset, boolean common) {
        try {
            int index = common ? 1 : 0;
            in.skip(offset);
            // Two shorts per entry: the entry byte and its offset.
            short[] table = new short[in.readUnsignedByte() << 1];
            for (int i = 0; i < table.length; i += 2) {
                // The entry byte is sign-extended, the same as the byte jumpTo compares with, so
                // negative entries still match.
                table[i] = in.readByte();
                table[i + 1] = in.readShort();
            }
            byte[] bytes = new byte[in.readUnsignedShort()];
            in.readFully(bytes);
            entries[index] = table;
            code[index] = bytes;
            if (common) {
                commonStrings = strings;
            }
        } catch (Exception e) {
        }
    }

    /**
     * If the entry is not listed, pc is left unchanged; if it is listed twice, the last one wins.
     */
    private void jumpTo(int index, byte entry) {
        program = (byte) index;
        for (int i = 0; i < entries[index].length; i += 2) {
            if (entries[index][i] == entry) {
                pc = entries[index][i + 1];
            }
        }
    }

    public final void start(byte entry) {
        reset();
        running = true;
        jumpTo(0, entry);
        run();
    }

    public final boolean isFinished() {
        return !running;
    }

    /**
     * restore reads these fields in the same order, so the two must change together. Only the used
     * depth of the stack is written, and a null text is saved as "".
     */
    public final void save(DataOutputStream out) {
        try {
            out.writeBoolean(running);
            out.writeBoolean(paused);
            out.writeBoolean(waiting);
            out.writeByte(program);
            out.writeShort(pc);
            out.writeShort(result);
            out.writeByte(resultKey);
            for (int i = 0; i < vars.length; i++) {
                out.writeShort(vars[i]);
            }
            out.writeByte(depth);
            for (int i = 0; i < depth; i++) {
                out.writeInt(stack[i]);
            }
            out.writeUTF(texts[0] == null ? "" : texts[0]);
        } catch (Exception e) {
        }
    }

    public final void restore(DataInputStream in) {
        try {
            running = in.readBoolean();
            paused = in.readBoolean();
            waiting = in.readBoolean();
            program = in.readByte();
            pc = in.readShort();
            result = in.readShort();
            resultKey = in.readByte();
            for (int i = 0; i < vars.length; i++) {
                vars[i] = in.readShort();
            }
            depth = in.readByte();
            for (int i = 0; i < depth; i++) {
                stack[i] = in.readInt();
            }
            texts[0] = in.readUTF();
        } catch (Exception e) {
        }
    }

    /** The result of the top panel: a choice, a score, 32757 for a name, 1 or 0 for a poll. The script goes on. */
    public final void setResult(int value) {
        result = (short) value;
        // Outside a wait, the value is only kept for later value operands of kind 2.
        if (waiting) {
            waiting = false;
            run();
        }
    }

    public final void putText(String text) {
        texts[0] = text;
    }

    /** The variable where a poll's values go (the one its instruction names); the operand is not used. */
    public final short pollVariable(int operand) {
        return resultKey;
    }

    public final void putValue(short key, short value) {
        // key is a variable index, 0 to 15.
        vars[key] = value;
    }

    public final String lookup(short id) {
        String[] table = strings;
        // Ids from 16384 go to the common table, so 16390 is its entry 6. Any id out of range
        // gives null.
        if (id >= 16384) {
            table = commonStrings;
            id -= 16384;
        }
        if (id < 0 || id >= table.length) {
            return null;
        }
        return table[id];
    }

    public final String resolve(short id) {
        String text = lookup(id);
        return text == null ? "" : Game.applyReplacements(text);
    }

    private byte readByte() {
        return code[program][pc++];
    }

    private short readShort() {
        // Big-endian; only the high byte carries the sign.
        return (short) (readByte() << 8 | readByte() & 0xff);
    }

    private int readInt() {
        // The low short is masked so its sign does not spill into the high half.
        return readShort() << 16 | readShort() & 0xffff;
    }

    /** A value operand: byte kind (0 a number, 1 a variable, 2 the last result) and a short. */
    private short readValue() {
        byte kind = readByte();
        short value = readShort();
        // Any kind other than 0 or 1 reads the last result.
        return kind == 0 ? value : kind == 1 ? vars[value] : result;
    }

    /** A text operand: a string id, -1 for none, with the game's $ replacements. */
    private String readText() {
        short id = readShort();
        return id < 0 ? null : resolve(id);
    }

    private static GameScreen push(GameScreen panel) {
        Game.pushPanel(panel);
        return panel;
    }

    private void run() {
        while (running && !waiting && !paused) {
            // Looked up before each instruction, so ops act on the dialog or ring panel that an
            // earlier instruction pushed.
            GameScreen dialog = Game.findPanel(4);
            GameScreen ring = Game.findPanel(25);
            byte op = readByte();
            switch (op) {
                case 0: // end
                    running = false;
                    break;
                case 1: // jump label
                    pc = readShort();
                    break;
                case 2: { // if value compare value label: 0 ==, 1 !=, 2 <, 3 >=, 4 >, 5 <=
                    short left = readValue();
                    byte compare = readByte();
                    short right = readValue();
                    short label = readShort();
                    boolean holds;
                    switch (compare) {
                        case 0:
                            holds = left == right;
                            break;
                        case 1:
                            holds = left != right;
                            break;
                        case 2:
                            holds = left < right;
                            break;
                        case 3:
                            holds = left >= right;
                            break;
                        case 4:
                            holds = left > right;
                            break;
                        // Any compare byte above 4 behaves as <=.
                        default:
                            holds = left <= right;
                            break;
                    }
                    if (holds) {
                        pc = label;
                    }
                    break;
                }
                case 3: // wait for the top panel's result
                    waiting = true;
                    break;
                case 4: // finish: the chapter ends with the top panel's next result
                    // setResult does not clear paused; only reset, through start, does.
                    paused = true;
                    break;
                case 5: { // call an entry of the common script
                    byte entry = readByte();
                    // Up to 8 nested calls fit.
                    stack[depth++] = program << 16 | pc;
                    jumpTo(1, entry);
                    break;
                }
                case 6: // return
                    // A return with nothing to return to ends the script.
                    if (depth == 0) {
                        running = false;
                        break;
                    }
                    depth--;
                    program = (byte) (stack[depth] >> 16);
                    pc = stack[depth] & 0xffff;
                    break;
                case 7: { // set variable value
                    byte var = readByte();
                    vars[var] = readValue();
                    break;
                }
                case 8: { // add variable value
                    byte var = readByte();
                    vars[var] += readValue();
                    break;
                }
                case 9: // step level flag value: the chapter to play after this one, and its data (0/900)
                    // Java evaluates arguments left to right, so operands are read in the order
                    // the call lists them; reordering the arguments changes the byte layout.
                    Game.addStep(readShort(), readByte() != 0, readValue());
                    break;
                case 10: // prop object key value
                    Game.setSaveValue(readShort(), readShort(), readValue());
                    break;
                case 11: { // getprop variable object key
                    byte var = readByte();
                    vars[var] = Game.getSaveValue(readShort(), readShort());
                    break;
                }
                case 12: // bit object key bit value
                    Game.setBit(readShort(), readShort(), readShort(), readValue());
                    break;
                case 13: { // getbit variable object key bit
                    byte var = readByte();
                    vars[var] = (short) Game.getBit(readShort(), readShort(), readShort());
                    break;
                }
                case 14: { // grid row column values...: a character's look
                    short row = readShort();
                    short column = readShort();
                    byte count = readByte();
                    for (int k = 0; k < count; k++) {
                        // The values fill consecutive columns, starting at column.
                        Game.setGridValue(row, column + k, readShort());
                    }
                    break;
                }
                case 15: { // getgrid variable row column
                    byte var = readByte();
                    vars[var] = Game.getGridValue(readShort(), readShort());
                    break;
                }
                case 16: // keytext $key: the last name or poll text
                    // texts[0] holds the last text given to putText.
                    Game.putKeyValue(lookup(readShort()), texts[0]);
                    break;
                case 17: { // keynum $key value
                    String key = lookup(readShort());
                    Game.putKeyValue(key, Integer.toString(readValue()));
                    break;
                }
                case 18: // setkey key value (kept with the settings)
                    Game.setKeyValue(readByte(), readValue());
                    break;
                case 19: { // getkey variable key
                    byte var = readByte();
                    vars[var] = Game.getKeyValue(readByte());
                    break;
                }
                case 20: // label object text
                    Game.setCellLabel(readShort(), readText());
                    break;
                case 21: // cellflag object flag: the outfit a character is drawn in
                    Game.setCellFlag(readShort(), readByte());
                    break;
                case 22: { // palette apply pairs...
                    boolean apply = readByte() != 0;
                    byte count = readByte();
                    // count colour pairs, two ints each.
                    int[] colors = new int[count << 1];
                    for (int k = 0; k < colors.length; k++) {
                        colors[k] = readInt();
                    }
                    Game.setPalette(colors, count, apply);
                    break;
                }
                case 23: // region first count target
                    Game.addRegion(readShort(), readShort(), readShort());
                    break;
                case 24: // preload id keep
                    Game.preloadFrames(readShort(), readByte() != 0);
                    break;
                case 25: // sound 0..14 deferred: played (when the panel opens if deferred)
                    Game.startSound(Game.remapSlot(readShort()), readByte() != 0);
                    break;
                case 26: // loadsound 0..14
                    Game.loadSound(Game.remapSlot(readShort()));
                    break;
                case 27: // panel: a new dialog panel, no one on stage (the speaker mask is static: clear the last story's)
                    push(new GameScreen(Game.mainFont)).resetDialog();
                    GameScreen.slotMask = 0;
                    break;
                case 28: // scene palette image
                    dialog.setScene(readShort(), readShort());
                    break;
                case 29: // scenecolor rgb
                    GameScreen.setSceneColor(readInt());
                    break;
                case 30: // slots six characters
                    dialog.setSlots(readShort(), readShort(), readShort(), readShort(), readShort(),
                            readShort());
                    break;
                case 31: // slotpos character x y
                    dialog.setSlotPosition(readShort(), readShort(), readShort());
                    break;
                case 32: // active character variant on
                    dialog.setSlotActive(readShort(), readByte(), readByte() != 0);
                    break;
                case 33: // speaker character (-1: the active ones)
                    dialog.updateSpeakerColors(readShort());
                    break;
                case 34: // say style head text
                    dialog.openDialog(readByte(), readText(), readText());
                    break;
                case 35: // menu head items cycle limit
                    dialog.openMenu(readText(), readText(), readShort(), readShort());
                    break;
                case 36: // item label value enabled correct
                    dialog.addMenuItem(readText(), readShort(), readByte() != 0, readByte() != 0);
                    break;
                case 37: // shuffle
                    dialog.shuffleMenu();
                    break;
                case 38: { // notice text
                    GameScreen panel = new GameScreen(Game.mainFont);
                    panel.startNotice(readText());
                    push(panel);
                    break;
                }
                case 39: { // card subtitle text image palette: a title card
                    GameScreen panel = new GameScreen(Game.mainFont);
                    panel.startTitleCard(readText(), readText(), readShort(), readShort());
                    push(panel);
                    break;
                }
                case 40: { // input style head prompt initial type length: name entry
                    GameScreen panel = new GameScreen(Game.mainFont);
                    panel.startInput(readByte(), readText(), readText(), readText(), readByte(), readShort());
                    push(panel);
                    break;
                }
                case 41: { // ring narrow score: the ring game, a result each frame
                    GameScreen panel = new GameScreen(Game.mainFont);
                    panel.startRing(readByte() != 0, readByte() != 0);
                    push(panel);
                    break;
                }
                case 42: // ringmenu head items selected
                    ring.showRingMenu(readText(), readText(), readShort());
                    break;
                case 43: // message 690..695 text
                    ring.setMessage(readShort(), readText());
                    break;
                case 44: // slotitem index value
                    ring.setSlotItem(readShort(), readValue());
                    break;
                case 45: // slotname index text
                    ring.setSlotName(readShort(), readText());
                    break;
                case 46: // cmd slot command value arg arg
                    ring.applyCommand(readShort(), readShort(), readValue(), readShort(), readShort());
                    break;
                case 47: // selcmd command value
                    ring.applySelectedCommand(readShort(), readValue());
                    break;
                case 48: { // get variable id
                    byte var = readByte();
                    vars[var] = ring.getValue(readShort());
                    break;
                }
                case 49: // poll name variable: the answer's values go from that variable on
                    dialog.startRemoteSession(readText());
                    // The variable byte follows the text operand.
                    resultKey = readByte();
                    break;
                case 50: // ending title line: the heading and the line of the end panel (menu 10)
                    Game.playerName = readText();
                    Game.playerText = readText();
                    break;
            }
        }
    }
}
