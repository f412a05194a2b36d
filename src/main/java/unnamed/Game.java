/*
 * Runs a mobile game: the platform calls init, then update(now) every tick and paintFrame to draw,
 * and both dispatch on screenState. Its stateStep counter advances once per update, so multi-stage
 * work runs one stage per tick. Menus are built from a byte script read through the shared
 * scriptPos cursor and kept on menuStack; play happens on a stack of GameScreen panels. Images are
 * rebuilt from indexed data as in-memory PNGs, frame sets are cached, and settings, saves and the
 * resume state live in chunked record stores. update waits for a completed paint, and saveLock
 * keeps panel ticks and drawing apart.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

public class Game
{
    /**
     * Active screen: -10 splash, -5 panel play, -3 menu stack, -2 shutting down, 1 loading, 12
     * starting a story, 14 restoring one, 17 error, 20 hint overlay. It stays -1 until init
     * switches to loading.
     */
    public static byte screenState = -1;
    private static Random random = new Random();
    private static Screen screen;
    private static Progress progress;
    /**
     * CRC-32 lookup table, built on first use by crcInit and kept for every later image.
     */
    private static int[] crcTable;
    /**
     * Scratch buffer for the PNG being assembled; writeInt32 appends at pngPos, and
     * createImageFromBytes drops the buffer in its finally block.
     */
    private static byte[] pngBuffer;
    private static int pngPos;
    /**
     * RGB triples for the image set being read. They survive between the parts of a split load and
     * are cleared once the last part is done.
     */
    private static byte[] palette;
    /**
     * Connection used for server requests; startDownload queues a URL and stepDownload drives it.
     */
    private static Connection network = new Connection();
    /**
     * Download phase: 0 idle, 1 waiting out downloadTimer, 2 connecting, 3 finished with
     * pendingData, 4 failed.
     */
    private static short downloadState;
    /**
     * Milliseconds left before the queued URL is opened; startDownload sets it to 1500.
     */
    private static int downloadTimer;
    private static String pendingUrl;
    /**
     * Body of the last successful download, read by update for the list and import menus.
     */
    public static byte[] pendingData;
    /**
     * Menu objects indexed by menu id and created on demand. menuCached marks the ones pushMenu
     * built itself, so switching to play can drop them.
     */
    private static MenuList[] menus;
    private static boolean[] menuCached;
    /**
     * Ids of open menus from bottom to top, at most 12; stackTop is -1 when the stack is empty.
     */
    private static short[] menuStack = new short[12];
    private static short stackTop = -1;
    /**
     * Menu script bytes loaded by readHeader. The first bytes are a table of per-menu record
     * offsets, two bytes per menu id, and scriptTableBase points to a similar table of per-item
     * record offsets.
     */
    private static byte[] scriptData;
    /**
     * Shared read cursor for scriptData. readShortAt and nextByte move it, so any call that reads
     * the script changes it for the caller.
     */
    private static int scriptPos;
    private static int scriptTableBase;
    private static byte menuCount;
    /**
     * Bit mask tested by checkCondition for positive conditions. Loading sets bit 1 from the
     * network setting and bit 2 from whether the splash screen reports games.
     */
    private static int flagBits;
    /**
     * Single MenuList that openMenuMode assigns to every panel-mode menu id without its own
     * instance. Those menus share one object and reload their header each time.
     */
    private static MenuList sharedMenu;
    /**
     * String resource: from byte 9 on, a two-byte offset per string id points at a zero-terminated
     * byte string.
     */
    private static byte[] stringTable;
    /**
     * String count read from the string resource; zero means the strings are not loaded yet.
     */
    private static short loadedCount;
    /**
     * Frame sets by slot; loading, setTints and setHudLoaded fill fixed slots.
     */
    private static FrameSet[] frameSets;
    private static FrameSet[] altFrameSets;
    public static int[] spriteColors;
    private static byte spriteColorCount;
    private static short spriteCount;
    /**
     * Layout sprites read by readSpriteTable and addressed by fixed indexes throughout the drawing
     * code.
     */
    private static SpriteFrame[] sprites;
    /**
     * Active colour table exposed to other classes; setColorTable switches it between
     * defaultPalette and the story palette.
     */
    public static int[] colorTable;
    public static int colorCount;
    /**
     * Sentinel that readChunkedRecord returns when a framed record's length does not match.
     * openRecordStream checks for it by identity, so it must never be handed out as real data.
     */
    private static byte[] emptyBytes = new byte[1];
    /**
     * While cacheEnabled is set, openResource keeps the last multi-entry file whole in cacheData
     * under cachedId, so further entries from it skip reopening the resource.
     */
    private static boolean cacheEnabled;
    private static int cachedId;
    private static byte[] cacheData;
    /**
     * Soft key labels drawn by drawSoftKey; -1 hides a key, and a left label of -10 starts
     * blinking.
     */
    private static int leftSoftKey = -1;
    private static int rightSoftKey = -1;
    /**
     * Saved clip rectangles, four shorts per level (x, y, width, height), allowing up to 20 nested
     * pushClip calls; clipDepth is the top level or -1.
     */
    private static short[] clipStack = new short[80];
    private static int clipDepth = -1;
    // Cosine values scaled by 1000, in steps of two degrees from 0 to 90
    private static final short[] sinTable = {1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866,
            848, 829, 809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309,
            275, 241, 207, 173, 139, 104, 69, 34, 0};
    /**
     * Held by update and paintFrame while they touch panels or menus, so a tick and a draw never
     * interleave.
     */
    private static Object saveLock = new Object();
    /**
     * timedDemo enables the demo countdown; demoTimeMs is the remaining play time in milliseconds
     * and is saved with the settings.
     */
    private static boolean timedDemo;
    private static int demoTimeMs;
    public static boolean demoMode = false;
    /**
     * Ascending ids of the packaged resource files. openResource maps an id to the largest entry
     * not above it; an exact match is a whole file, and any other id is an entry inside that file.
     */
    private static short[] fileIds = {1, 2, 3, 4, 51, 55, 61, 64, 72, 81, 104, 121, 138, 143, 1000, 1100, 1200, 1300, 1400,
            1500, 1600, 1700, 1800, 1900, 2000, 2100, 2200, 2300, 2400, 2500, 2600, 2700, 2800, 2900, 3000, 3100, 3200,
            3300, 3400, 3500, 3600, 3700, 3800, 3900, 4000, 5000, 5001, 5002, 5003, 5004, 5005, 5006, 5007, 5008, 5009,
            5010, 5011, 5012, 5013, 5014, 5015, 5016, 5017, 5018, 5019, 5020, 5021, 5022, 5023, 5024, 5025, 5026, 5027,
            5028, 8000, 8016, 25001, 25002, 25003, 25004, 25005, 25006, 25007, 25051, 25052, 25053, 25054, 25055, 25056,
            25057, 25101, 25102, 25103, 25104, 25105, 25106, 25151, 25152, 25153, 25154, 25155, 25156, 25200, 25250};
    /**
     * 29 pairs of image id and colour, read by resolveImage and sceneColorFor; a colour of -1
     * means none.
     */
    private static int[] idPairs = {5000, 860478, 5001, 7109535, 5002, -1, 5003, 6587046, 5005, 11232097, 5004, 14406236,
            5006, 13206375, 5007, 12619081, 5008, 10074438, 5009, 7240591, 5010, 8280971, 5011, 12690538, 5012, 7375936,
            5013, -1, 5014, 7517393, 5015, -1, 5016, -1, 5017, 9354079, 5018, -1, 5019, 7908764, 5020, -1, 5021,
            6389914, 5022, 15910002, 5023, -1, 5024, 14318406, 5025, -1, 5026, 7310637, 5027, 1574662, 5028, -1};
    /**
     * 29 animation ids returned by resolveAnim for indexes 0 to 28.
     */
    private static short[] slotIds = {8018, 8019, 8020, 8021, 8022, 8023, 8024, 8025, 8026, 8027, 8028, 8029, 8030, 8031,
            8032, 8033, 8034, 8035, 8036, 8037, 8038, 8039, 8040, 8041, 8042, 8043, 8044, 8045, 8046};
    /**
     * 15 ids returned by remapSlot for indexes 0 to 14.
     */
    private static short[] remapIds = {8004, 8002, 8005, 8006, 8007, 8003, 8008, 8009, 8001, 8010, 8011, 8012, 8013, 8014,
            8015};
    /**
     * Effect segments of 26 shorts each, loaded by readSegments and drawn by paintEffects;
     * segmentCount says how many are live.
     */
    private static byte segmentCount;
    private static short[] segments;
    /**
     * Current effect time and the latest segment end time; setTransitionProgress keeps animTime
     * within 0..animEnd.
     */
    private static int animTime;
    private static int animEnd;
    /**
     * Bounds scratch that paintEffects reuses for each segment.
     */
    private static short[] tmpBounds = new short[4];
    /**
     * Blink state for the left soft key. blinkPhase indexes blinkTimes (750 ms, then 250 ms) or is
     * -1 when off, and blinkElapsed counts up within the phase.
     */
    private static int blinkMode = 0;
    private static int blinkPhase = -1;
    private static int[] blinkTimes = {750, 250};
    private static int blinkElapsed;
    /**
     * Busy overlay caption, and the width of string 50, measured once the screen is ready.
     */
    private static String statusText;
    private static int statusWidth;
    /**
     * Counts HUD draws to animate the busy pointer.
     */
    private static int animTick;
    /**
     * Tip box animation: tipMode 0 grows the box and 1 shows tipText. tipTimer counts milliseconds
     * in the mode, and tipIndex remembers the last tip so it is not repeated.
     */
    private static int tipTimer;
    private static byte tipMode;
    private static String tipText = "";
    private static int tipIndex = -1;
    /**
     * Stage counter of the current screen state. switchScreen resets it to 0 and update adds one
     * after every tick, so each numbered case runs once.
     */
    private static int stateStep;
    /**
     * Time the current screen state began, from MainCanvas.getElapsedMillis.
     */
    private static long startTime;
    /**
     * Logo drawn on the loading screen; cleared whenever the panel mode changes.
     */
    private static FrameSet overlayFrame;
    private static int[] spriteColorsCopy;
    public static FrameSet hudFrames;
    public static FrameSet pageFrames;
    public static FrameSet barFrames;
    private static FrameSet iconFrames;
    public static FrameSet labelFrames;
    public static FrameSet pointerFrames;
    public static FrameSet cursorFrames;
    public static FrameSet fillFrames;
    private static FrameSet extraFrames1;
    private static FrameSet extraFrames2;
    /**
     * Requested tints for the recolourable frame sets, passed to loadTinted by setTints.
     * startStory resets them to these values, and writeState/readState carry them in the resume
     * record.
     */
    public static short barTint = 15154;
    public static short iconTint = -166;
    public static short cursorTint = -567;
    public static short fillTint = -342;
    public static short pointerTint = -2416;
    public static short labelTint = -2416;
    public static short extraTint1 = -342;
    public static short extraTint2 = -567;
    /**
     * Tint each frame set was last loaded with; setTints reloads a set only when the requested
     * tint differs.
     */
    private static short lastBarTint;
    private static short lastIconTint;
    private static short lastCursorTint;
    private static short lastFillTint;
    private static short lastPointerTint;
    private static short lastLabelTint;
    /**
     * Untinted dialog frames, loaded once; helpFrames loads on the first display of menu 24.
     */
    private static FrameSet dialogFrames;
    public static FrameSet promptFrames;
    private static FrameSet helpFrames;
    /**
     * Fonts created and loaded during loading stages 1 and 2.
     */
    public static TextRenderer mainFont;
    public static TextRenderer smallFont;
    public static TextRenderer largeFont;
    public static TextRenderer titleFont;
    public static TextRenderer labelFont;
    /**
     * Menu for the hint screen (state 20), rebuilt each time that state is entered.
     */
    private static MenuList overlayMenu;
    public static MenuList scratchMenu = new MenuList();
    /**
     * Menu-screen colour table with two ints per entry; setPanelMode(3) installs its six entries.
     */
    private static int[] defaultPalette = {16163037, 7843310, 10641606, 7507410, 10177448, 6516669, 11495099, 7766474,
            15914640, 7192800, 12159107, 6260870};
    /**
     * screenReady turns true after loading finishes. loadingScreen is set once the loading screen
     * has been painted, and update waits for it before running loading stages.
     */
    private static boolean screenReady;
    private static boolean loadingScreen;
    /**
     * Whether the menu 24 sound has played; cleared when menu 35 opens or play starts.
     */
    private static boolean helpShown;
    /**
     * defaultLoader serves built-in content, and activeLoader is the archive of the running story;
     * pickArchive routes ids of 26000 and above to activeLoader.
     */
    private static Archive defaultLoader = new Archive();
    private static Archive activeLoader;
    /**
     * Level id of the story being played or restored; -1 before any.
     */
    private static int currentLevel = -1;
    /**
     * Total milliseconds accumulated by update.
     */
    public static int totalTime;
    /**
     * 3 for menu appearance (default colours and tints), 4 for the story's palette and tints;
     * setPanelMode ignores repeated requests.
     */
    private static byte panelMode;
    /**
     * False when the network-disabled application property is set to yes.
     */
    public static boolean networkEnabled;
    /**
     * Hint strings for the hint screen. They are null when none were supplied, in which case a
     * built-in string is shown; hintIndex avoids showing the same hint twice running.
     */
    private static short hintCount;
    private static String[] hints;
    private static int hintIndex = -1;
    /**
     * Set at the end of loading; drawHud draws its busy bar only afterwards.
     */
    private static boolean loadPending;
    /**
     * True once the current menu has been painted. Menu keys are ignored until then, and every
     * menu change clears it again.
     */
    private static boolean menuDirty;
    /**
     * Level chosen to start. State 12 consumes it, and switchScreen uses it to flag its save slot.
     */
    private static int pendingLevel;
    /**
     * Set after a paint completes. update skips ticks while it is false, so resume waits for one
     * full redraw.
     */
    private static boolean drawDone;
    public static String playerName;
    public static String playerText;
    /**
     * Off-screen 240-pixel image and its canvas, created in loading stage 0.
     */
    public static GameImage currentImage;
    public static Canvas2 currentCanvas;
    /**
     * Pending busy frames. countPause adds one and requests a repaint, and paintFrame draws only
     * the HUD while the count is positive.
     */
    private static int pauseCount;
    /**
     * True while the play screen waits for frames or panel resources; paintFrame then draws only
     * the HUD and update only refreshes resources.
     */
    private static boolean busy;
    /**
     * Save slots, at most six, in parallel arrays of title, level id, record store key and a flag,
     * kept sorted by level.
     */
    private static int saveCount;
    private static String[] slotNames = new String[6];
    private static short[] slotLevels = new short[6];
    private static byte[] slotKeys = new byte[6];
    private static boolean[] slotFlags = new boolean[6];
    /**
     * Byte-keyed short values stored as key/value pairs in kvPairs; kvCount pairs are live.
     */
    private static short kvCount;
    private static short[] kvPairs = new short[0];
    /**
     * Downloadable saves from the last list request, with ids and names in parallel.
     */
    private static int downloadCount;
    private static short[] downloadIds;
    private static String[] downloadNames;
    /**
     * Highest level below 1000 whose story reached its end; stored in the settings record.
     */
    private static short lastSaveId = -1;
    public static String gameCode;
    /**
     * Scratch rectangle (x, y, width, height) filled by getPartRect calls and read right after.
     */
    private static short[] layoutRect = new short[4];
    /**
     * Set by showError; saveOnPause then skips the resume save.
     */
    private static boolean errorShown = false;
    /**
     * True while saveAndWait runs, so drawHud shows the saving caption.
     */
    private static boolean saveInProgress;
    /**
     * Milliseconds spent in the current screen state.
     */
    private static int screenTime;
    /**
     * Idle countdown of 180000 ms, reset on any key and on resume. When it goes negative outside
     * loading, handleExit runs.
     */
    private static int idleMs = 180000;
    /**
     * Layout flag saved and restored with the resume state.
     */
    public static boolean wideLayout;
    /**
     * Restore streams: pendingStream holds the resume record, loadStream reads it across several
     * ticks, and loadedSlot is the archive slot it names (negative for the built-in archive).
     */
    private static ByteArrayInputStream pendingStream;
    private static int loadedSlot;
    private static DataInputStream loadStream;
    /**
     * Set when settings changed; update writes the settings record on the next tick.
     */
    public static boolean needsSave;
    /**
     * Set by menu command 15/0; saveAndWait then returns at once without writing.
     */
    private static boolean introSkipped;
    private static Label errorLabel;
    private static Label memoryLabel;
    /**
     * Exit menu requested while panels were busy; update opens it once they are idle.
     */
    private static boolean exitPending;
    /**
     * Time of the last paint; checkTimeout forces a busy repaint when it is more than two seconds
     * old.
     */
    private static long lastFrameTime;
    /**
     * 90 per-cell flags and labels saved in the resume state; startLevel sets every flag to 1.
     */
    private static byte[] cellFlags = new byte[90];
    private static String[] cellLabels = new String[90];
    /**
     * Map from a composite int key (group << 16 plus key) to a short, kept in unsorted parallel
     * arrays that grow 50 entries at a time; mapCap is the array length.
     */
    private static int[] mapKeys;
    private static short[] mapValues;
    private static int mapCount;
    private static int mapCap;
    /**
     * 90 rows of 33 shorts; setSlotsFromTable reads one row at a time for character drawing.
     */
    private static short[] gridValues;
    /**
     * Text replacement pairs in parallel vectors of keys and values. applyReplacements uses them,
     * and they are saved with both the settings and the resume state.
     */
    private static Vector keyNames = new Vector();
    private static Vector keyValues = new Vector();
    /**
     * Story colour table with two ints per entry and paletteSize entries, installed while panel
     * mode 4 is active.
     */
    private static int[] paletteCopy;
    private static int paletteSize;
    /**
     * During a restore, whether the resume record carries panel data to read in readState phase 4.
     * startLevel skips starting the level runner while it is set.
     */
    private static boolean hasSaveData = false;
    /**
     * Scratch copies of one grid row, the first for isCharacterLoaded and the second for
     * drawCharacter.
     */
    private static final short[] slotsToCheck = new short[33];
    private static final short[] slotsToDraw = new short[33];
    /**
     * Extra layer bits per style, OR'd into the base mask by buildMask.
     */
    private static int[] maskTable = {8448, 8448, 16896, 67584, 33792, 135168};
    /**
     * For each drawing layer 0..22, the grid column that holds the layer's frame id.
     */
    private static final short[] slotIndexTable = {11, 15, 17, 18, 12, 13, 16, 14, 24, 25, 26, 27, 28, 19, 20, 21, 22,
            23, 29, 30, 10, 31, 32};
    /**
     * For each drawing layer, the grid column holding its extra value, or -1 for none. Layers 8 to
     * 12 are -1 here and get their value from slotValue's range check.
     */
    private static final short[] slotValueTable = {0, 1, 3, 4, 1, 1, 2, 1, -1, -1, -1, -1, -1, 1, 1, 1, 1, 1, 6, 7, 0, 8,
            9};
    /**
     * 0 lets panels take keys and update; 1 blocks them while the exit menu is up.
     */
    private static byte inputMode;
    /**
     * Wipe style queued for startWipe: 0 none, 1 to 10 a style, 11 a random one.
     */
    public static int pendingWipe;
    /**
     * Wipe timing: wipeMode 4 covers the screen over wipeDuration ms, then 3 uncovers it, then 0
     * ends it. wipeTime counts up, and wipeStyle picks drawTransition's pattern.
     */
    private static int wipeDuration;
    private static int wipeTime;
    private static byte wipeMode;
    public static int wipeStyle = -10;
    /**
     * While set, the uncovering wipe does not close the top panel and the covering wipe does not
     * switch it to mode 10.
     */
    public static boolean inMenu;
    /**
     * True when no resumable game exists; hasSavedGame returns the opposite.
     */
    public static boolean progressLost;
    /**
     * Set once story state is live in memory, so later restore stages skip reading the record.
     */
    private static boolean restored;
    /**
     * Level runner: startLevel loads level data and a script into it, and update and
     * handleDownloadDone watch its running, paused and isFinished state.
     */
    public static Downloader downloader = new Downloader();
    /**
     * Stack of up to 12 queued levels (level id, flag, value for key 900). addStep pushes them,
     * and handleDownloadDone pops one when a level finishes.
     */
    private static short[] stepValues = new short[12];
    private static boolean[] stepFlags = new boolean[12];
    private static short[] stepData = new short[12];
    private static byte stepCount;
    /**
     * Stack of GameScreen panels, with the top at the end.
     */
    private static Vector panels = new Vector();
    /**
     * Up to 60 id ranges of three shorts each (first, last, target id); ids in a range share the
     * target's cached frames. regionBase marks where ranges added after resetGame begin.
     */
    private static short[] regionTable = new short[180];
    private static short regionCount;
    private static short regionBase;
    /**
     * Frame cache with the most recently used cell first, capped at 64 cells and 250000 bytes by
     * cacheFrame; cacheBytes is the summed cell size.
     */
    private static Vector cacheList = new Vector();
    private static int cacheBytes;
    /**
     * Up to 20 values saved in the resume state; only positive ones are written, followed by -1.
     */
    public static short[] savedSlots = new short[20];
    /**
     * Time of the previous update call, used to compute elapsed.
     */
    private static long lastCallTime;
    /**
     * Keys queued by pushKey from the input thread and drained by update. Both sides lock
     * keyBuffer, and keys past 20 are dropped.
     */
    private static int keyCount = 0;
    private static int[] keyBuffer = new int[20];
    /**
     * Set by pause; paintFrame draws nothing while it holds.
     */
    private static boolean paused;
    private static Game instance;
    /**
     * When startSound is called with deferred set, it stores the resource here instead of playing
     * it.
     */
    public static short pendingResource = -1;
    public static short queuedResource = -1;
    public static int sceneSeed;

    /**
     * Reads a complete plain image set in one pass: palette header, byte-sized dimensions and no
     * per-image alpha flags.
     */
    public static final GameImage[] loadImages(InputStream stream)
    {
        return loadImageSet(stream, false, (byte) 0, -1, null, 0, 1, false, (byte) 0, false);
    }

    /**
     * Decodes images count/parts at a time, so a large set can be spread over several calls. Part
     * 0 reads the palette and count and allocates the array; later parts must pass that array back
     * and reuse the palette field. Returns the array, or null on any read error.
     */
    public static final GameImage[] loadImageSet(InputStream stream, boolean packed, byte tintMode, int tint,
            GameImage[] images, int part, int parts, boolean hasAlpha, byte variant, boolean wide)
    {
        try
        {
            DataInputStream in = new DataInputStream(stream);
            short count;
            if (part == 0)
            {
                crcInit();
                // Plain sets store a colour count and then RGB triples; tint mode 2 then scales
                // every colour toward the tint.
                if (!packed)
                {
                    short colors;
                    palette = new byte[(colors = in.readShort()) * 3];
                    for (int i = 0; i < colors; i++)
                    {
                        palette[i * 3] = in.readByte();
                        palette[i * 3 + 1] = in.readByte();
                        palette[i * 3 + 2] = in.readByte();
                    }
                    if (tintMode == 2)
                    {
                        applyPaletteTint((short) tint, palette, colors);
                    }
                }
                else
                {
                    // Packed sets name their palette: 1 reads it from another resource by id and 2
                    // reads it inline. Any other value keeps the palette already in the field.
                    switch (in.readByte())
                    {
                        case 1:
                        {
                            short resourceId = in.readShort();
                            palette = readPalette(openResource(resourceId), tintMode, tint);
                            break;
                        }
                        case 2:
                            palette = readPalette(in, tintMode, tint);
                            break;
                        default:
                            break;
                    }
                }
                // The image count follows the palette and sizes the result array.
                images = new GameImage[count = in.readShort()];
            }
            else
            {
                count = (short) images.length;
            }
            // The range is split evenly and the rounding remainder goes to the last part. With 10
            // images in 3 parts the ranges are 0..2, 3..5 and 6..9.
            int first = part * count / parts;
            int end;
            if (part == parts - 1)
            {
                end = count;
            }
            else
            {
                end = (part + 1) * count / parts;
            }
            for (int i = first; i < end; i++)
            {
                int width;
                if (wide)
                {
                    width = in.readShort();
                }
                else
                {
                    width = in.readByte();
                }
                // A zero width marks an empty slot: no more bytes follow and the array entry stays
                // null.
                if (width != 0)
                {
                    int height;
                    if (wide)
                    {
                        height = in.readShort();
                    }
                    else
                    {
                        height = in.readByte();
                    }
                    // Without per-image flags every image gets a transparency chunk; with flags,
                    // only images whose flag is 1 do.
                    boolean alpha = true;
                    if (hasAlpha)
                    {
                        alpha = in.readByte() == 1;
                    }
                    // Byte-sized dimensions are read signed, so values 128..255 arrive negative;
                    // adding 256 restores them (a stored 200 reads as -56).
                    if (width < 0)
                    {
                        width += 256;
                    }
                    if (height < 0)
                    {
                        height += 256;
                    }
                    byte[] pixels = new byte[width * height];
                    int read;
                    // read may return fewer bytes than asked, so reading continues until the pixel
                    // block is full or the stream ends.
                    for (int offset = 0; (read = in.read(pixels, offset, width * height - offset)) != -1
                            && width * height - offset > 0; offset += read)
                    {
                    }
                    // Each pixel byte is a palette index; the colour count is the palette length
                    // divided by three.
                    images[i] = createImageFromBytes(pixels, width, height, palette, palette.length / 3, alpha);
                }
            }
            // The palette is dropped after the last part so the next set cannot pick up stale
            // colours.
            if (end == count)
            {
                palette = null;
            }
            return images;
        }
        catch (Exception ex)
        {
            // Any failure, including a truncated stream, discards the whole result.
            return null;
        }
    }

    /**
     * Reads a palette with optional alternate colour sets. The layout is a set count, an unsigned
     * colour count, one ignored byte and the base RGB triples, then for each further set a change
     * count and four bytes per change (index and RGB). Only the set numbered tint is applied, and
     * only in tint mode 1; the others are skipped.
     */
    private static byte[] readPalette(DataInputStream in, byte tintMode, int tint) throws IOException
    {
        byte sets = in.readByte();
        int colors;
        // Counts are unsigned bytes, so they range 0..255.
        if ((colors = in.readByte()) < 0)
        {
            colors += 256;
        }
        in.readByte();
        byte[] data = new byte[colors * 3];
        in.readFully(data);
        for (int set = 1; set < sets; set++)
        {
            int changes;
            if ((changes = in.readByte()) < 0)
            {
                changes += 256;
            }
            // This set's changes overwrite base colours. The index is unsigned, so entries up to
            // 255 can change.
            if (tintMode == 1 && tint == set)
            {
                for (int j = 0; j < changes; j++)
                {
                    int index;
                    if ((index = in.readByte()) < 0)
                    {
                        index += 256;
                    }
                    int offset = index * 3;
                    data[offset] = in.readByte();
                    data[offset + 1] = in.readByte();
                    data[offset + 2] = in.readByte();
                }
            }
            else
            {
                // The unused set is skipped: changes << 2 bytes, looping because skipBytes may
                // skip less than asked. Three changes skip 12 bytes.
                for (int left = changes << 2; left > 0; left -= in.skipBytes(left))
                {
                }
            }
        }
        // Mode 2 scales the finished palette toward the tint.
        if (tintMode == 2)
        {
            applyPaletteTint((short) tint, data, colors);
        }
        return data;
    }

    /**
     * Multiplies every channel of count RGB triples by the matching channel of the tint, first
     * expanded from 5-6-5 form to 24 bits. A white tint leaves colours at 255/256 of their value.
     */
    private static final void applyPaletteTint(short color, byte[] data, int count)
    {
        int rgb = rgb565ToRgb(color);
        for (int i = 0; i < count * 3; i++)
        {
            data[i] = tintChannel(rgb >> 16 & 0xff, data[i]);
            i++;
            data[i] = tintChannel(rgb >> 8 & 0xff, data[i]);
            i++;
            data[i] = tintChannel(rgb & 0xff, data[i]);
        }
    }

    /**
     * Scales an unsigned channel by factor/256 and returns it as a signed byte. 200 (stored as
     * -56) with factor 128 gives 100, and 255 with factor 255 gives 254, stored as -2.
     */
    private static final byte tintChannel(int factor, byte value)
    {
        int unsigned = value;
        if (value < 0)
        {
            unsigned += 256;
        }
        int result;
        if ((result = unsigned * factor / 256) > 127)
        {
            result -= 256;
        }
        return (byte) result;
    }

    // Builds an in-memory PNG (header, palette, optional transparency, stored zlib data) from indexed pixels
    private static GameImage createImageFromBytes(byte[] pixels, int width, int height, byte[] colors, int colorCount,
            boolean alpha)
    {
        try
        {
            // crc32 reads crcTable, so the table must exist before any chunk is written.
            crcInit();
            int paletteBytes;
            // The size covers the palette, one filter byte plus the pixels for each row, and a
            // fixed 93 bytes of framing. A 16x8 image with 4 colours needs 12 + 136 + 93 = 241
            // bytes.
            pngBuffer = new byte[(paletteBytes = colorCount * 3) + (width + 1) * height + 80 + 13];
            pngPos = 0;
            // The file starts with the signature and the header chunk's length (13) and type, then
            // width and height, all big-endian.
            writeInt32(-1991225785L);
            writeInt32(218765834L);
            writeInt32(13L);
            writeInt32(1229472850L);
            writeInt32(width);
            writeInt32(height);
            writeInt32(134414336L);
            // The last write ends at 28. Moving to 29 leaves byte 28 as the buffer's zero, so the
            // header data is exactly 13 bytes; its CRC covers type plus data, 17 bytes from offset
            // 12.
            pngPos = 29;
            writeInt32(crc32(pngBuffer, 12, 17));
            // Palette chunk: length, type, the RGB triples, then a CRC over type and data.
            writeInt32(paletteBytes);
            int paletteStart = pngPos;
            writeInt32(1347179589L);
            System.arraycopy(colors, 0, pngBuffer, pngPos, paletteBytes);
            pngPos += paletteBytes;
            writeInt32(crc32(pngBuffer, paletteStart, pngPos - paletteStart));
            // One-byte transparency chunk whose single data byte is the zero already in the fresh
            // buffer.
            if (alpha)
            {
                writeInt32(1L);
                int alphaStart = pngPos;
                writeInt32(1951551059L);
                pngPos++;
                writeInt32(crc32(pngBuffer, alphaStart, pngPos - alphaStart));
            }
            int dataSize;
            // The data chunk length is the raw size plus 11: two stream header bytes, five
            // stored-block bytes and a four-byte checksum. A 16x8 image gives 136 + 11 = 147. The
            // 16-bit block length limits (width + 1) * height to 65535.
            writeInt32((dataSize = (width + 1) * height) + 11);
            int dataStart = pngPos;
            writeInt32(1229209940L);
            // Two stream header bytes and a final stored-block marker come first, then the block
            // length, low byte first.
            pngBuffer[pngPos++] = 120;
            pngBuffer[pngPos++] = -38;
            pngBuffer[pngPos++] = 1;
            pngBuffer[pngPos++] = (byte) dataSize;
            pngBuffer[pngPos++] = (byte) (dataSize >>> 8);
            // Each length byte is followed later by its one's complement; pngPos - 2 reaches back
            // to the low length byte and then to the high one.
            pngBuffer[pngPos] = (byte) ~pngBuffer[pngPos - 2];
            pngPos++;
            pngBuffer[pngPos] = (byte) ~pngBuffer[pngPos - 2];
            int rawStart = ++pngPos;
            // Each row gets a leading zero filter byte, left from the fresh buffer, followed by
            // its palette indexes.
            for (int row = 0; row < height; row++)
            {
                pngPos++;
                System.arraycopy(pixels, row * width, pngBuffer, pngPos, width);
                pngPos += width;
            }
            // Adler-32 over the raw block, filter bytes included, with both sums reduced modulo
            // 65521 at every step.
            int sum1 = 1;
            int sum2 = 0;
            for (int i = 0; i < dataSize; i++)
            {
                int next1;
                int next2 = (next1 = sum1 + (pngBuffer[rawStart + i] & 0xff)) + sum2;
                sum1 = next1 % 65521;
                sum2 = next2 % 65521;
            }
            // Next come the checksum (sum2 high, sum1 low), the data chunk's CRC over type and
            // payload, then the empty end chunk with its fixed CRC.
            writeInt32(sum2 << 16 | sum1);
            writeInt32(crc32(pngBuffer, dataStart, pngPos - dataStart));
            writeInt32(0L);
            writeInt32(1229278788L);
            writeInt32(-1371381630L);
            // The finished bytes are decoded into an image; any exception yields null.
            return FontManager.createImageFromBytes(pngBuffer, 0, pngPos);
        }
        catch (Exception ex)
        {
            return null;
        }
        finally
        {
            pngBuffer = null;
        }
    }

    /**
     * Extracts one 8-bit channel; for example, shift 8 gives green of 0xRRGGBB.
     */
    public static final int colorChannel(int value, int shift)
    {
        return value >> shift & 0xff;
    }

    /**
     * Expands a 5-6-5 colour to 24 bits, copying each field's top bits into its low bits so a full
     * field maps to 255. The masks make the short's sign extension harmless, so -2048 (0xF800)
     * gives 0xFF0000.
     */
    public static final int rgb565ToRgb(short color)
    {
        int red = color >> 8 & 0xf8;
        int rgb = (red | red >> 5) << 16;
        int green = color >> 3 & 0xfc;
        rgb |= (green | green >> 6) << 8;
        int blue = color << 3 & 0xf8;
        return rgb | (blue | blue >> 5);
    }

    /**
     * Appends the low 32 bits of value big-endian at pngPos; taking a long lets unsigned CRCs and
     * checksums pass through.
     */
    private static final void writeInt32(long value)
    {
        pngBuffer[pngPos++] = (byte) (value >>> 24 & 0xffL);
        pngBuffer[pngPos++] = (byte) (value >>> 16 & 0xffL);
        pngBuffer[pngPos++] = (byte) (value >>> 8 & 0xffL);
        pngBuffer[pngPos++] = (byte) (value & 0xffL);
    }

    /**
     * Standard CRC-32: start from all ones, fold each byte through the table, invert, and return
     * the result as an unsigned value in a long.
     */
    private static final long crc32(byte[] data, int offset, int length)
    {
        int crc = -1;
        while (--length >= 0)
        {
            crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
        }
        return ~crc & 0xffffffffL;
    }

    /**
     * Builds the 256-entry reflected CRC-32 table for polynomial 0xedb88320 once; later calls
     * return immediately.
     */
    private static final void crcInit()
    {
        if (crcTable != null)
        {
            return;
        }
        crcTable = new int[256];
        for (int i = 0; i < 256; i++)
        {
            int value = i;
            int bits = 8;
            while (--bits >= 0)
            {
                if ((value & 1) != 0)
                {
                    value = 0xedb88320 ^ value >>> 1;
                    continue;
                }
                value >>>= 1;
            }
            crcTable[i] = value;
        }
    }

    /**
     * Shows a full-screen menu: switches to the menu screen, pushes id with its selection reset,
     * forces mode 1, and clears menuDirty so keys wait for the first paint.
     */
    private static void openMenuAt(int id)
    {
        switchScreen((byte) -3);
        pushMenu((short) id, true);
        currentMenu().setMode((byte) 1);
        menuDirty = false;
    }

    /**
     * Opens id as a mode-2 dialog over the menu screen.
     */
    private static void openPanel(short id)
    {
        switchScreen((byte) -3);
        openMenuMode(id, (byte) 2);
    }

    /**
     * Opens id as a mode-3 dialog over the menu screen; used for error and notice panels.
     */
    private static void openPanelAlt(short id)
    {
        switchScreen((byte) -3);
        openMenuMode(id, (byte) 3);
    }

    /**
     * Forgets any queued URL, returns to idle and resets the connection; pendingData is kept.
     */
    public static final void resetDownload()
    {
        pendingUrl = null;
        downloadState = 0;
        network.reset();
    }

    /**
     * Same as resetDownload, but also drops the last download body.
     */
    public static final void clearDownload()
    {
        resetDownload();
        pendingData = null;
    }

    /**
     * Queues a server request; after the reset it waits 1500 ms, counted down by stepDownload,
     * before opening. The URL is the server prefix plus an action name and query: -1 polls, 10
     * fetches the pack selected in menu 33, 11 lists packs, and any other action queues an empty
     * URL.
     */
    public static final void startDownload(short action)
    {
        resetDownload();
        downloadTimer = 1500;
        downloadState = 1;
        // Query parameters built from application properties identify the handset and build.
        String params = "ph=" + SDKMIDlet.appProperty("Phone-Id") + "&ver=" + SDKMIDlet.appProperty("MIDlet-Version") + "&car=generic"
                + "&sz=300k" + "&sku=xlarge&uid=";
        // String 91 is the default server prefix; a server URL application property overrides it.
        String server = readString(91);
        String configured;
        if ((configured = SDKMIDlet.appProperty("SHS09ServerURL")) != null)
        {
            server = configured;
        }
        String base = server + "action=";
        String url;
        switch (action)
        {
            case -1:
                url = base + "gamepoll&" + gameCode + '&' + params;
                break;
            case 10:
                // Requires menu 33 to be on the stack; its selected row indexes downloadIds.
                url = base + "dl&pack=" + downloadIds[findMenu(33).selectedIndex] + '&' + params;
                break;
            case 11:
                url = base + "list&" + params;
                break;
            default:
                url = "";
                break;
        }
        pendingUrl = url;
        if (url == null)
        {
            downloadState = 0;
        }
    }

    /**
     * Advances the download by elapsed ms and returns the state. In state 1 the delay runs down
     * and then the URL opens. In state 2, connection status 5 moves to failure (4) and status 6
     * takes the data and moves to success (3). update acts on 3 and 4 and resets the state to 0.
     */
    public static short stepDownload(int elapsed)
    {
        switch (downloadState)
        {
            case 1:
                if ((downloadTimer -= elapsed) < 0)
                {
                    network.open(pendingUrl);
                    pendingUrl = null;
                    downloadState = 2;
                }
                break;
            case 2:
                network.step(elapsed);
                switch (network.status())
                {
                    case 5:
                        network.reset();
                        downloadState = 4;
                        return downloadState;
                    case 6:
                        // The previous body is dropped before the new one is taken.
                        pendingData = null;
                        pendingData = network.data();
                        network.reset();
                        downloadState = 3;
                        return downloadState;
                    default:
                        return downloadState;
                }
            default:
                break;
        }
        return downloadState;
    }

    /**
     * Reads the menu script header: menu count, one ignored byte, the item table offset and the
     * script length, then the script bytes, looping because read may return short. On error,
     * whatever was read stays.
     */
    private static void readHeader(DataInputStream in)
    {
        try
        {
            menuCount = in.readByte();
            in.readByte();
            menus = new MenuList[menuCount];
            menuCached = new boolean[menuCount];
            scriptTableBase = in.readShort();
            short length;
            scriptData = new byte[length = in.readShort()];
            int read;
            for (int offset = 0; offset < length && (read = in.read(scriptData, offset, length - offset)) >= 0; offset += read)
            {
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Sets or clears the bits of mask bit in flagBits.
     */
    private static void setFlagBit(short bit, boolean set)
    {
        if (set)
        {
            flagBits |= bit;
            return;
        }
        flagBits &= ~bit;
    }

    /**
     * Looks only among menus currently on the stack, so a closed menu returns null even if its
     * object exists.
     */
    private static MenuList findMenu(int id)
    {
        for (int i = 0; i <= stackTop; i++)
        {
            if (menuStack[i] == id)
            {
                return menus[menuStack[i]];
            }
        }
        return null;
    }

    /**
     * Returns the top menu, or null when the stack is empty.
     */
    private static MenuList currentMenu()
    {
        if (stackTop == -1)
        {
            return null;
        }
        return menus[menuStack[stackTop]];
    }

    /**
     * Refreshes the top menu after it becomes current: soft keys, menu-specific content and
     * bounds. opened is true when the menu was just pushed and false when the stack returned to
     * it.
     */
    private static void onMenuOpened(boolean opened)
    {
        MenuList menu = currentMenu();
        setCommands(menu.leftKey, menu.rightKey);
        // Help frames for menu 24 load on its first display and are published in altFrameSets[1].
        if (menuStack[stackTop] == 24 && helpFrames == null)
        {
            helpFrames = defaultLoader.getAnimation(8049);
            altFrameSets[1] = helpFrames;
        }
        switch (menuStack[stackTop])
        {
            case 10:
            {
                // Null player strings become empty, so setTitle and setItem always get text.
                if (playerText == null)
                {
                    playerText = "";
                }
                if (playerName == null)
                {
                    playerName = "";
                }
                menu.setTitle(playerName);
                menu.setItem(0, playerText);
                break;
            }
            case 15:
            {
                // The first $ver in the first item is replaced with the application version.
                String text = menu.getItemLabel(0);
                String version = SDKMIDlet.appProperty("MIDlet-Version");
                String key = "$ver";
                int index;
                menu.setItemLabel(0, (index = text.indexOf(key)) != -1
                        ? text.substring(0, index) + version + text.substring(index + key.length()) : text);
                break;
            }
            case 18:
                if (demoMode)
                {
                    menu.setText(readString(32) + "\n\n" + readString(31));
                }
                break;
            // Menus 23 and 24 restart stateStep, which update uses to drop keys during their first
            // two ticks.
            case 23:
                stateStep = 0;
                break;
            case 24:
                stateStep = 0;
                if (demoMode)
                {
                    menu.setItemLabel(menu.indexOfId(32), "} " + readString(34));
                }
                break;
            case 26:
            {
                // The save list is rebuilt; on a return rather than a fresh push, the previous
                // selection is restored.
                int selected = menu.getSelected();
                buildSaveList(menu, 0, (short) 41, true);
                if (!opened)
                {
                    menu.select(selected);
                }
                break;
            }
            case 30:
            {
                // The list is rebuilt with the selection kept, stepping back while it lies past
                // the end, for example after the last save was deleted.
                short selectedIndex = menu.selectedIndex;
                buildSaveList(menu, 1, (short) 54, false);
                menu.selectedIndex = selectedIndex;
                while (menu.selectedIndex >= menu.itemCount)
                {
                    menu.selectPrevious();
                }
                menu.layout();
                break;
            }
            case 35:
                helpShown = false;
                break;
            default:
                break;
        }
        // Mode 1 menus read their text areas from sprites 16 and 29, dialogs on sprite 17 use its
        // part 22, and mode 4 starts the tip box growing.
        switch (menu.getMode())
        {
            case 1:
                menu.resetScroll();
                sprites[16].getPartRect(32, menu.getBounds());
                sprites[29].getPartRect(27, menu.getBounds());
                break;
            case 2:
            case 3:
                if (menu.getBackground() == sprites[17])
                {
                    sprites[17].getPartRect(22, menu.getBounds());
                }
                break;
            case 4:
                setTipMode((byte) 0);
                break;
            default:
                break;
        }
        // The menu content changed, so keys wait for the next paint.
        menuDirty = false;
        menu.update();
    }

    /**
     * Evaluates a script condition: -4 means a resumable game exists, -3 that progress is
     * disabled, -2 that it is enabled, and -1 is always true. Positive values are masks, true when
     * any of their bits is set in flagBits (3 passes with bit 1 or 2); 0 is always false.
     */
    private static boolean checkCondition(int condition)
    {
        switch (condition)
        {
            case -4:
                return hasSavedGame();
            case -3:
                if (!progress.isEnabled())
                {
                    return true;
                }
                return false;
            case -2:
                if (progress.isEnabled())
                {
                    return true;
                }
                return false;
            case -1:
                break;
            default:
                if ((flagBits & condition) == 0)
                {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Re-evaluates the enabled state of every item of menu id. The menu record starts at the
     * offset stored at id*2; +12 skips the six header shorts that loadMenuHeader reads, leaving a
     * count byte and the item ids. Each item's own record, found through scriptTableBase, starts
     * with a text id (read and ignored here) and a condition byte.
     */
    private static void runScript(int id, MenuList menu)
    {
        // The updates are bracketed by the menu's nesting counter.
        menu.nesting++;
        scriptPos = readShortAt(id << 1) + 12;
        byte count = nextByte();
        for (int i = 0; i < count; i++)
        {
            short itemId = readShortAt(scriptPos);
            // The position after this item id is remembered, since reading the item's record moves
            // scriptPos.
            int saved = scriptPos;
            readShortAt(scriptPos = readShortAt(scriptTableBase + (itemId << 1)));
            menu.setItemEnabled(itemId, checkCondition(nextByte()));
            scriptPos = saved;
        }
        menu.nesting--;
    }

    /**
     * Makes menu id current. If it is already on the stack, the stack unwinds to it instead of
     * holding it twice. Otherwise the menu is built on first use, a dialog on top is replaced, the
     * id is pushed, enablement is refreshed and onMenuOpened runs.
     */
    private static void pushMenu(short id, boolean reset)
    {
        boolean found = false;
        for (int i = 0; i <= stackTop; i++)
        {
            if (menuStack[i] == id)
            {
                found = true;
                break;
            }
        }
        if (found)
        {
            popTo(id);
            return;
        }
        MenuList menu;
        if ((menu = menus[id]) == null)
        {
            // On first use the menu is built from the script and marked cached so entering play
            // can free it. Its title, text and actions are loaded, then each item is added with
            // its text and condition.
            menus[id] = menu = createMenu(id, (short) 1);
            menuCached[id] = true;
            loadMenuHeader(menu, id);
            byte count = nextByte();
            for (int i = 0; i < count; i++)
            {
                short itemId = readShortAt(scriptPos);
                int saved = scriptPos;
                short textId = readShortAt(scriptPos = readShortAt(scriptTableBase + (itemId << 1)));
                byte condition = nextByte();
                menu.setItem(itemId, readString(textId));
                menu.setItemEnabled(itemId, checkCondition(condition));
                byte extra = nextByte();
                scriptPos += extra * 3;
                scriptPos = saved;
            }
        }
        // A non-full-screen menu on top is replaced rather than left under the new one;
        // full-screen menus stay below.
        if (stackTop > -1 && menus[menuStack[stackTop]].getMode() != 1)
        {
            stackTop--;
        }
        stackTop++;
        menuStack[stackTop] = id;
        runScript(id, menu);
        // reset chooses between a fresh selection and the menu's previous one.
        if (reset)
        {
            menu.resetSelection();
        }
        onMenuOpened(true);
    }

    /**
     * Returns the index-th item id in menu id's item list. update uses indexes 0 and 1 as the
     * failure and success actions after downloads.
     */
    private static short readScriptValue(int id, int index)
    {
        scriptPos = readShortAt(id << 1) + 12;
        nextByte();
        return readShortAt(scriptPos += index << 1);
    }

    /**
     * Pops menus until id is on top, then re-evaluates it and refreshes it as a return. If id is
     * not found, the stack is emptied and id is pushed fresh.
     */
    private static void popTo(int id)
    {
        boolean found = true;
        while (menuStack[stackTop] != id)
        {
            if (--stackTop == -1)
            {
                found = false;
                break;
            }
        }
        if (!found)
        {
            stackTop = -1;
            pushMenu((short) id, true);
            return;
        }
        runScript(id, currentMenu());
        onMenuOpened(false);
    }

    /**
     * Opens id as a dialog in mode; mode 2 first requests a busy frame. Ids without an object use
     * sharedMenu, whose header is reloaded here because it serves many ids. pushMenu keeps the
     * selection.
     */
    private static void openMenuMode(short id, byte mode)
    {
        if (mode == 2)
        {
            countPause();
        }
        if (menus[id] == null)
        {
            if (sharedMenu == null)
            {
                sharedMenu = createMenu(id, (short) 2);
            }
            menus[id] = sharedMenu;
        }
        MenuList menu;
        loadMenuHeader(menu = menus[id], id);
        menu.setMode(mode);
        pushMenu(id, false);
    }

    /**
     * Runs a menu operation. Negative ops are first resolved by the current menu. A few ops have
     * built-in handling, and when that sets handled the script is skipped. Otherwise the op's
     * record, found through scriptTableBase, gives a text id, a condition byte and a count,
     * followed by count entries of a type byte and a short argument that run in order.
     */
    private static void runOp(short op)
    {
        if (op < 0)
        {
            op = currentMenu().resolveAction(op);
        }
        boolean handled;
        switch (op)
        {
            // 30 restores a saved game and 33 shows the splash; both also run their script.
            case 30:
                switchScreen((byte) 14);
                handled = false;
                break;
            // In the demo, op 32 shows panel 20 instead of running its script.
            case 32:
                if (demoMode)
                {
                    openPanel((short) 20);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case 33:
                switchScreen((byte) -10);
                handled = false;
                break;
            // 41 asks through menu 34 while a resumable game exists; otherwise it starts the
            // selected story directly.
            case 41:
                if (hasSavedGame())
                {
                    pushMenu((short) 34, true);
                    handled = false;
                    break;
                }
                startSelectedStory();
                handled = false;
                break;
            case 42:
                openPanel((short) 21);
                handled = false;
                break;
            case 43:
                openPanel((short) 20);
                handled = false;
                break;
            // With six saves, ops 52 and 60 show the slots-full notice and skip their script.
            case 52:
            case 60:
                if (saveCount >= 6)
                {
                    openPanelAlt((short) 3);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // 61 drops a dialog on top, deletes the resume record and starts the selected story.
            case 61:
            {
                if (stackTop > 0)
                {
                    MenuList menu;
                    if ((menu = menus[menuStack[stackTop]]).getMode() == 2)
                    {
                        menu.clear();
                    }
                    stackTop--;
                }
                deleteRecordsFor(Integer.toString(1));
                progressLost = true;
                startSelectedStory();
                handled = false;
                break;
            }
            // 63 hands keys back to the panels and returns to play, forcing a redraw.
            case 63:
                setInputMode((byte) 0);
                switchScreen((byte) -5);
                GameScreen.redraw = true;
                handled = false;
                break;
            // 69 saves the resume state; on failure, panel 6 replaces the script.
            case 69:
                if (!saveAndWait(true))
                {
                    openPanelAlt((short) 6);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled negative ops have no script record.
        if (!handled)
        {
            if (op < 0)
            {
                return;
            }
            readShortAt(scriptPos = readShortAt(scriptTableBase + (op << 1)));
            nextByte();
            byte count = nextByte();
            // pos marks where the next entry starts; each pass resets scriptPos to it because some
            // entry types read extra bytes.
            int pos = scriptPos;
            for (int i = 0; i < count; i++)
            {
                scriptPos = pos;
                byte type = nextByte();
                short arg = readShortAt(scriptPos);
                pos = scriptPos;
                switch (type)
                {
                    // 1 pops one menu and refreshes the one below, 2 unwinds to arg, 3 pushes arg,
                    // 4 switches to screen arg, and 5 shuts down.
                    case 1:
                        stackTop--;
                        onMenuOpened(false);
                        break;
                    case 2:
                        popTo(arg);
                        break;
                    case 3:
                        pushMenu(arg, true);
                        break;
                    case 4:
                        switchScreen((byte) arg);
                        break;
                    case 5:
                        switchScreen((byte) -2);
                        break;
                    // 6 enables and 7 disables progress, and a nonzero arg plays a sound when
                    // enabling. The current menu's enablement is then refreshed with cursorLock
                    // set.
                    case 6:
                    case 7:
                        setSoundEnabled(type == 6, arg != 0);
                        currentMenu().cursorLock = true;
                        runScript(menuStack[stackTop], currentMenu());
                        currentMenu().cursorLock = false;
                        break;
                    case 8:
                        openMenuMode(arg, (byte) 2);
                        break;
                    case 9:
                        stackTop = -1;
                        break;
                    case 10:
                        countPause();
                        resetDownload();
                        break;
                    // 11 opens arg as a tip-mode menu and starts the download action given in the
                    // next short.
                    case 11:
                    {
                        short action = readShortAt(++scriptPos);
                        openMenuMode(arg, (byte) 4);
                        startDownload(action);
                        break;
                    }
                    case 12:
                        openMenuMode(arg, (byte) 3);
                        break;
                    // 14 runs menu action (arg, next short) and refreshes the menu.
                    case 14:
                        handleMenuAction(arg, readShortAt(++scriptPos));
                        currentMenu().update();
                        break;
                    // 15 runs built-in commands. 0 marks the intro skipped and opens 24; 1 opens
                    // 22 for levels below 1000 outside the demo and 24 otherwise; 3 opens 27; 5
                    // restarts the current level without the hint; 6 opens 26, inactive at row 0.
                    // 7 and 8 check slot space, and 7 also the download list, before opening their
                    // menus. 9 deletes the save selected in 30, whose row 0 is a header.
                    case 15:
                        switch (arg)
                        {
                            case 0:
                                introSkipped = true;
                                openMenuAt(24);
                                break;
                            case 1:
                                if (!demoMode && currentLevel < 1000)
                                {
                                    openMenuAt(22);
                                    break;
                                }
                                openMenuAt(24);
                                break;
                            case 3:
                                openMenuAt(27);
                                break;
                            case 5:
                                startStory(currentLevel, true);
                                break;
                            case 6:
                            {
                                pushMenu((short) 26, true);
                                MenuList menu;
                                (menu = findMenu(26)).selectedIndex = 0;
                                menu.setActive(false);
                                break;
                            }
                            case 7:
                                countPause();
                                if (saveCount >= 6)
                                {
                                    openPanelAlt((short) 3);
                                    break;
                                }
                                if (downloadCount == 0)
                                {
                                    openPanelAlt((short) 7);
                                    break;
                                }
                                pushMenu((short) 33, true);
                                handleMenuAction((short) 33, (short) 2);
                                break;
                            case 8:
                                if (saveCount >= 6)
                                {
                                    openPanelAlt((short) 3);
                                    break;
                                }
                                openPanelAlt((short) 37);
                                break;
                            case 9:
                                deleteSave(findMenu(30).selectedIndex - 1);
                                break;
                            default:
                                break;
                        }
                        break;
                    // 16 selects arg, lays the menu out, then selects arg again.
                    case 16:
                        currentMenu().select(arg);
                        currentMenu().layout();
                        currentMenu().select(arg);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns the byte at scriptPos and advances by one.
     */
    private static byte nextByte()
    {
        return scriptData[scriptPos++];
    }

    /**
     * Moves scriptPos to position, reads a big-endian short and leaves scriptPos two past it, so
     * readShortAt(scriptPos) reads the next short in sequence.
     */
    private static short readShortAt(int position)
    {
        scriptPos = position;
        return (short) ((scriptData[scriptPos++] & 0xff) << 8 | scriptData[scriptPos++] & 0xff);
    }

    /**
     * Loads a menu header from its script record: title and body string ids, select action, back
     * action and both soft key labels, six shorts in that order. Returns the position of the item
     * count that follows.
     */
    private static int loadMenuHeader(MenuList menu, short id)
    {
        scriptPos = readShortAt(id << 1);
        menu.clear();
        menu.setTitle(readString(readShortAt(scriptPos)));
        menu.setText(readString(readShortAt(scriptPos)));
        menu.selectAction = readShortAt(scriptPos);
        menu.backAction = readShortAt(scriptPos);
        menu.leftKey = readShortAt(scriptPos);
        menu.rightKey = readShortAt(scriptPos);
        return scriptPos;
    }

    private static boolean hasLoaded()
    {
        if (loadedCount > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Looks up string id. Its offset is the big-endian short at 9 + 2*id (id 3 reads bytes 15 and
     * 16), and the text runs to the next zero byte, each byte becoming the char with the same
     * unsigned value. Negative ids give an empty string; a missing table or bad offset gives null.
     */
    public static String readString(int id)
    {
        if (id < 0)
        {
            return "";
        }
        try
        {
            int entry = 9 + (id << 1);
            int start;
            int end = start = (stringTable[entry] & 0xff) << 8 | stringTable[entry + 1] & 0xff;
            while (stringTable[end++] != 0)
            {
            }
            StringBuffer buffer = new StringBuffer();
            for (; start < end - 1; start++)
            {
                byte value;
                if ((value = stringTable[start]) < 0)
                {
                    buffer.append((char) (value + 256));
                }
                else
                {
                    buffer.append((char) value);
                }
            }
            return buffer.toString();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    private static void setColorTable(int[] colors, int count)
    {
        colorTable = colors;
        colorCount = count;
    }

    /**
     * Reads the sprite table: frame-set and alt frame-set counts, one ignored byte, a colour list
     * with the top byte masked off, and the sprites. finish runs on each sprite only after every
     * sprite has been read. On error, whatever was read stays.
     */
    private static void readSpriteTable(DataInputStream in)
    {
        try
        {
            byte count = in.readByte();
            byte altCount = in.readByte();
            in.readByte();
            frameSets = new FrameSet[count];
            altFrameSets = new FrameSet[altCount];
            spriteColors = new int[spriteColorCount = in.readByte()];
            for (int i = 0; i < spriteColorCount; i++)
            {
                spriteColors[i] = in.readInt() & 0xffffff;
            }
            sprites = new SpriteFrame[spriteCount = in.readShort()];
            for (int i = 0; i < spriteCount; i++)
            {
                sprites[i] = new SpriteFrame();
                sprites[i].read(in);
            }
            for (int i = 0; i < spriteCount; i++)
            {
                sprites[i].finish();
            }
        }
        catch (Exception ex)
        {
        }
    }

    public static final FrameSet getFrame(int index)
    {
        return frameSets[index];
    }

    public static final FrameSet getAltFrame(short index)
    {
        return altFrameSets[index];
    }

    public static final SpriteFrame getSprite(int index)
    {
        return sprites[index];
    }

    public static final int getSpriteColor(int index)
    {
        return spriteColors[index];
    }

    /**
     * Lists record store names with chunk suffixes folded: 3~0 and 3~1 become one 3, while names
     * without ~ are kept as they are. Returns an empty array when there are no stores.
     */
    private static String[] listRecordNames()
    {
        String[] stores;
        if ((stores = RecordStore.listRecordStores()) == null)
        {
            return new String[0];
        }
        Vector names = new Vector();
        for (int i = 0; i < stores.length; i++)
        {
            String name;
            int index;
            if ((index = (name = stores[i]).indexOf("~")) == -1)
            {
                names.addElement(name);
            }
            else
            {
                String base = name.substring(0, index);
                boolean known = false;
                for (int j = 0; j < names.size(); j++)
                {
                    if (base.equals(names.elementAt(j)))
                    {
                        known = true;
                    }
                }
                if (!known)
                {
                    names.addElement(base);
                }
            }
        }
        String[] result = new String[names.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = (String) names.elementAt(i);
        }
        return result;
    }

    /**
     * Reassembles record name from stores name~0, name~1 and onward, up to the first missing one.
     * Data that begins with the two framing ints must carry a length equal to the rest (total
     * minus 12) and yields that payload, otherwise emptyBytes. Other data is returned whole, and
     * no chunks gives null.
     */
    private static byte[] readChunkedRecord(String name, boolean unused)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            Thread.sleep(100L);
        }
        catch (Exception ex)
        {
        }
        boolean done = false;
        int chunk = 0;
        while (!done)
        {
            String chunkName = name + "~" + chunk;
            byte[] record;
            if ((record = readRecord(chunkName)) != null)
            {
                try
                {
                    bytes.write(record);
                }
                catch (Exception ex)
                {
                }
                chunk++;
                continue;
            }
            done = true;
        }
        if (chunk > 0)
        {
            byte[] data = bytes.toByteArray();
            try
            {
                DataInputStream in;
                int magic1 = (in = new DataInputStream(new ByteArrayInputStream(data))).readInt();
                int magic2 = in.readInt();
                if (magic1 != 305419896 || magic2 != -2023406815)
                {
                    return data;
                }
                int length;
                if ((length = in.readInt()) == data.length - 12)
                {
                    byte[] payload = new byte[length];
                    in.read(payload);
                    return payload;
                }
                return emptyBytes;
            }
            catch (Exception ex)
            {
                return data;
            }
        }
        return null;
    }

    /**
     * Returns record 1 of store name, or null if the store is missing, empty or unreadable; the
     * store is closed in every case.
     */
    private static byte[] readRecord(String name)
    {
        RecordStore store = null;
        try
        {
            if ((store = RecordStore.openRecordStore(name, false)).getNumRecords() <= 0)
            {
                return null;
            }
            return store.getRecord(1);
        }
        catch (Exception ex)
        {
            return null;
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Deletes store name and every name~n from 0 up to the highest chunk number found, ignoring
     * missing stores and non-numeric suffixes. With name~0 and name~2 present, name~1 is deleted
     * too if it exists.
     */
    private static void deleteRecordsFor(String name)
    {
        String[] stores;
        if ((stores = RecordStore.listRecordStores()) == null)
        {
            return;
        }
        int last = 0;
        for (int i = 0; i < stores.length; i++)
        {
            if (stores[i].startsWith(name + "~"))
            {
                try
                {
                    int chunk;
                    if ((chunk = Integer.parseInt(stores[i].substring((name + "~").length()))) > last)
                    {
                        last = chunk;
                    }
                }
                catch (NumberFormatException ex)
                {
                }
            }
        }
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception ex)
        {
        }
        for (int i = 0; i <= last; i++)
        {
            try
            {
                RecordStore.deleteRecordStore(name + "~" + i);
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Splits data into 4096-byte chunks stored as record 1 of name~0, name~1 and so on. The chunk
     * count is length/4096 + 1, so 5000 bytes make chunks of 4096 and 904, and exactly 8192 bytes
     * add an empty third. clear deletes the old chunks first, since readChunkedRecord reads until
     * the first gap and would append a stale higher chunk. Returns false on any failure.
     */
    private static boolean writeChunked(String name, byte[] data, boolean unused1, boolean unused2, boolean clear)
    {
        try
        {
            Thread.sleep(100L);
            if (clear)
            {
                deleteRecordsFor(name);
            }
        }
        catch (Exception ex)
        {
            return false;
        }
        int chunks = data.length / 4096 + 1;
        for (int i = 0; i < chunks; i++)
        {
            RecordStore store = null;
            try
            {
                store = RecordStore.openRecordStore(name + "~" + i, true);
                int offset = i << 12;
                int length;
                if ((length = data.length - offset) > 4096)
                {
                    length = 4096;
                }
                Thread.sleep(100L);
                // If the store cannot hold this chunk, all chunks of name are removed so no
                // partial record remains.
                if (store.getSizeAvailable() < length)
                {
                    store.closeRecordStore();
                    store = null;
                    Thread.sleep(100L);
                    deleteRecordsFor(name);
                    return false;
                }
                // Record 1 is overwritten when the chunk store already has one and added
                // otherwise.
                if (store.getNumRecords() > 0)
                {
                    store.setRecord(1, data, offset, length);
                }
                else
                {
                    store.addRecord(data, offset, length);
                }
                Thread.sleep(100L);
            }
            catch (Exception ex)
            {
                return false;
            }
            finally
            {
                if (store != null)
                {
                    try
                    {
                        store.closeRecordStore();
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        }
        return true;
    }

    /**
     * Absolute value of a random int; callers take it modulo a count to pick an index.
     */
    public static int nextRandom()
    {
        return Math.abs(random.nextInt());
    }

    /**
     * Reads resource id to the end into a byte array; returns null on failure.
     */
    public static byte[] loadBytes(int id)
    {
        try
        {
            DataInputStream in = openResource(id);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int read;
            while ((read = in.read(buffer, 0, 256)) != -1)
            {
                bytes.write(buffer, 0, read);
            }
            in.close();
            return bytes.toByteArray();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Opens resource id. The file is the largest fileIds entry not above id, and when they are
     * equal the file stream is returned as is. Otherwise the file is indexed: an ignored int, an
     * entry count, that many ids, then a table of int offsets from the file start. The entry's
     * bytes run from its offset to the next one.
     */
    private static DataInputStream openResource(int id)
    {
        if (id == -1)
        {
            return null;
        }
        try
        {
            short fileId = -1;
            for (int i = fileIds.length - 1; i >= 0; i--)
            {
                if (id >= fileIds[i])
                {
                    fileId = fileIds[i];
                    break;
                }
            }
            DataInputStream in;
            // During loading, a file read for one entry is cached whole, so later entries from the
            // same file come from memory.
            if (cacheEnabled && fileId == cachedId && fileId != id)
            {
                in = new DataInputStream(new ByteArrayInputStream(cacheData));
            }
            else
            {
                in = new DataInputStream(Game.class.getResourceAsStream("/" + fileId));
                if (cacheEnabled && fileId != id)
                {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream(in.available());
                    while (in.available() > 0)
                    {
                        bytes.write(in.read());
                    }
                    cachedId = fileId;
                    cacheData = bytes.toByteArray();
                    in = new DataInputStream(new ByteArrayInputStream(cacheData));
                }
            }
            if (fileId != id)
            {
                in.readInt();
                byte count = in.readByte();
                int entry = -1;
                for (int i = 0; i < count; i++)
                {
                    if (id == in.readShort())
                    {
                        entry = i;
                    }
                }
                // Skip to this entry's offset pair; skip may stop short, so it loops.
                if (entry > 0)
                {
                    int skip = entry << 2;
                    while ((skip = (int) (skip - in.skip(skip))) > 0)
                    {
                    }
                }
                int start = in.readInt();
                int length = in.readInt() - start;
                // The bytes consumed so far are 4 + 1 + 2*count + 4*entry + 8, so the gap left
                // before start is start minus that. With count 3, entry 1 and start 30, that is 30
                // - 23 = 7.
                int skip = start - (entry << 2) - 1 - 4 - 4 - (count << 1) - 4;
                while ((skip = (int) (skip - in.skip(skip))) > 0)
                {
                }
                byte[] data = new byte[length];
                // The entry is copied into memory, so the caller gets a stream that ends with it.
                in.readFully(data);
                return new DataInputStream(new ByteArrayInputStream(data));
            }
            return in;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Sets both soft key labels and lets signal start the blink when the left label is -10.
     */
    public static final void setCommands(int left, int right)
    {
        leftSoftKey = left;
        rightSoftKey = right;
        signal();
    }

    /**
     * Enables or disables progress. Disabling also deactivates it, and enabling with playSound
     * plays resource 8014 at once.
     */
    private static void setSoundEnabled(boolean enabled, boolean playSound)
    {
        progress.setEnabled(enabled);
        if (!enabled)
        {
            progress.deactivate();
            return;
        }
        if (playSound)
        {
            startSound((short) 8014, false);
        }
    }

    /**
     * Intersects the rectangle with the current clip before applying it. With clip 0,0,240,300, a
     * request of -10,290,50,20 becomes 0,290,40,10.
     */
    public static final void clipRect(Canvas2 canvas, int x, int y, int width, int height)
    {
        if (x < canvas.graphics.getClipX())
        {
            width -= canvas.graphics.getClipX() - x;
            x = canvas.graphics.getClipX();
        }
        if (y < canvas.graphics.getClipY())
        {
            height -= canvas.graphics.getClipY() - y;
            y = canvas.graphics.getClipY();
        }
        if (x + width > canvas.graphics.getClipX() + canvas.graphics.getClipWidth())
        {
            width = canvas.graphics.getClipX() + canvas.graphics.getClipWidth() - x;
        }
        if (y + height > canvas.graphics.getClipY() + canvas.graphics.getClipHeight())
        {
            height = canvas.graphics.getClipY() + canvas.graphics.getClipHeight() - y;
        }
        canvas.setClip(x, y, width, height);
    }

    /**
     * Saves the current clip as the next stack level and returns its depth; a null canvas saves
     * nothing and returns -1. Each push must be matched by popClip.
     */
    public static final int pushClip(Canvas2 canvas)
    {
        if (canvas != null)
        {
            clipDepth++;
            clipStack[clipDepth << 2] = (short) canvas.graphics.getClipX();
            clipStack[(clipDepth << 2) + 1] = (short) canvas.graphics.getClipY();
            clipStack[(clipDepth << 2) + 2] = (short) canvas.graphics.getClipWidth();
            clipStack[(clipDepth << 2) + 3] = (short) canvas.graphics.getClipHeight();
            return clipDepth;
        }
        return -1;
    }

    /**
     * Restores the clip saved at the top level and returns the new depth; a null canvas does
     * nothing.
     */
    public static final int popClip(Canvas2 canvas)
    {
        if (canvas != null)
        {
            canvas.setClip(clipStack[clipDepth << 2], clipStack[(clipDepth << 2) + 1], clipStack[(clipDepth << 2) + 2],
                    clipStack[(clipDepth << 2) + 3]);
            return --clipDepth;
        }
        return -1;
    }

    /**
     * Returns 1000 times the sine of angle in degrees by using the cosine table: it takes 90 -
     * angle wrapped to 0..359 and reads the matching quadrant. Angle 30 gives value 60 and
     * table[30] = 500; angle 120 wraps to 330 and gives table[15] = 866. Odd values round down to
     * the table's two-degree steps.
     */
    private static int angleValue(int angle)
    {
        int value;
        if ((value = (90 - angle) % 360) < 0)
        {
            value += 360;
        }
        if (value < 90)
        {
            return sinTable[value / 2];
        }
        if (value < 180)
        {
            value -= 90;
            return -sinTable[(90 - value) / 2];
        }
        if (value < 270)
        {
            value -= 180;
            return -sinTable[value / 2];
        }
        value -= 270;
        return sinTable[(90 - value) / 2];
    }

    /**
     * Colour paired with image index 0..28, or -1 outside that range.
     */
    public static final int sceneColorFor(int index)
    {
        if (index >= 0 && index < 29)
        {
            return idPairs[(index << 1) + 1];
        }
        return -1;
    }

    /**
     * Image id paired with index 0..28; other values pass through unchanged.
     */
    public static final short resolveImage(short index)
    {
        if (index >= 0 && index < 29)
        {
            return (short) idPairs[index << 1];
        }
        return index;
    }

    /**
     * Indexes 0..14 map through remapIds; anything else passes through.
     */
    public static final short remapSlot(short index)
    {
        if (index >= 0 && index < 15)
        {
            return remapIds[index];
        }
        return index;
    }

    public static final short resolveAnim(short index)
    {
        if (index >= 0 && index < 29)
        {
            return slotIds[index];
        }
        return index;
    }

    /**
     * Loads the frame sets either with the fixed defaults, the same values startStory restores, or
     * with the current story tints.
     */
    public static void applyTints(boolean defaults)
    {
        if (defaults)
        {
            setTints((short) 15154, (short) -166, (short) -2416, (short) -2416, (short) -567, (short) -342);
            return;
        }
        setTints(barTint, iconTint, labelTint, pointerTint, cursorTint, fillTint);
    }

    /**
     * Reloads each tintable frame set whose tint changed, loads the dialog set once, and publishes
     * all of them into fixed frameSets slots. Each old set is dropped before its replacement is
     * loaded.
     */
    private static void setTints(short barTint, short iconTint, short labelTint, short pointerTint, short cursorTint,
            short fillTint)
    {
        if (barTint != lastBarTint)
        {
            barFrames = null;
            (barFrames = new FrameSet()).loadTinted(openResource(61), barTint);
            lastBarTint = barTint;
        }
        if (iconTint != lastIconTint)
        {
            iconFrames = null;
            (iconFrames = new FrameSet()).loadTinted(openResource(64), iconTint);
            lastIconTint = iconTint;
        }
        if (labelTint != lastLabelTint)
        {
            labelFrames = null;
            (labelFrames = new FrameSet()).loadTinted(openResource(72), labelTint);
            lastLabelTint = labelTint;
        }
        if (pointerTint != lastPointerTint)
        {
            pointerFrames = null;
            (pointerFrames = new FrameSet()).loadTinted(openResource(81), pointerTint);
            lastPointerTint = pointerTint;
        }
        if (cursorTint != lastCursorTint)
        {
            cursorFrames = null;
            (cursorFrames = new FrameSet()).loadTinted(openResource(104), cursorTint);
            lastCursorTint = cursorTint;
        }
        if (fillTint != lastFillTint)
        {
            fillFrames = null;
            (fillFrames = new FrameSet()).loadTinted(openResource(121), fillTint);
            lastFillTint = fillTint;
        }
        if (dialogFrames == null)
        {
            (dialogFrames = new FrameSet()).load(openResource(138));
        }
        frameSets[5] = barFrames;
        frameSets[3] = iconFrames;
        frameSets[9] = labelFrames;
        frameSets[2] = pointerFrames;
        frameSets[1] = cursorFrames;
        frameSets[8] = fillFrames;
        frameSets[10] = dialogFrames;
    }

    /**
     * Effect array with 26 shorts per effect; setupEffect fills the first 13, and the rest stay
     * zero.
     */
    public static final short[] allocEffects(int count)
    {
        return new short[count * 26];
    }

    /**
     * The fields are sprite index, start and end time, flags, mode, four from/to parameters and
     * the base bounds. In flags, the low three bits pick easing, 8 shows the start state before
     * start and 16 holds the end state after end. In mode, the low byte 0 moves and 1 scales, and
     * bits 0x300 and 0xc00 anchor the scale.
     */
    public static final void setupEffect(short[] array, int index, short sprite, short start, short end, short flags,
            short mode, short fromX, short toX, short fromY, short toY, short x, short y, short width, short height)
    {
        array[index * 26] = sprite;
        array[index * 26 + 1] = start;
        array[index * 26 + 2] = end;
        array[index * 26 + 3] = flags;
        array[index * 26 + 4] = mode;
        array[index * 26 + 5] = fromX;
        array[index * 26 + 6] = toX;
        array[index * 26 + 7] = fromY;
        array[index * 26 + 8] = toY;
        array[index * 26 + 9] = x;
        array[index * 26 + 10] = y;
        array[index * 26 + 11] = width;
        array[index * 26 + 12] = height;
    }

    /**
     * Serialises count effects and feeds them through readSegments, so built effects and loaded
     * ones go through one parser.
     */
    public static void startEffects(byte count, short[] array, boolean unused)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeByte(count);
            for (int i = 0; i < count * 26; i++)
            {
                out.writeShort(array[i]);
            }
            out.close();
            bytes.close();
            readSegments(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), false);
        }
        catch (IOException ex)
        {
        }
    }

    /**
     * Reads a count and 26 shorts per segment, restarts the clock and sets animEnd to the latest
     * end time.
     */
    private static void readSegments(DataInputStream in, boolean unused) throws IOException
    {
        segments = new short[(segmentCount = in.readByte()) * 26];
        for (int i = 0; i < segmentCount * 26; i++)
        {
            segments[i] = in.readShort();
        }
        animTime = 0;
        animEnd = 0;
        for (int i = 0; i < segmentCount; i++)
        {
            animEnd = Math.max(segments[i * 26 + 2], animEnd);
        }
    }

    /**
     * Sets the effect time, clamped to 0..animEnd.
     */
    public static void setTransitionProgress(int position)
    {
        if (position < 0)
        {
            position = 0;
        }
        if (position > animEnd)
        {
            position = animEnd;
        }
        animTime = position;
    }

    /**
     * Draws each segment at animTime. Inside its window it interpolates; before start it shows the
     * start state only with flag 8; after end it holds the end state only with flag 16; otherwise
     * it is hidden.
     */
    public static void paintEffects(Canvas2 canvas)
    {
        for (int i = 0; i < segmentCount; i++)
        {
            short[] bounds = tmpBounds;
            int base = i * 26;
            short clampFlags = (short) (segments[base + 3] & 0x18);
            boolean visible = true;
            int elapsed = 0;
            int duration = segments[base + 2] - segments[base + 1];
            if (segments[base + 1] <= animTime && animTime < segments[base + 2])
            {
                elapsed = animTime - segments[base + 1];
            }
            else if ((clampFlags & 8) == 0 || animTime > segments[base + 1])
            {
                if ((clampFlags & 0x10) != 0 && segments[base + 2] <= animTime)
                {
                    elapsed = duration;
                }
                else
                {
                    visible = false;
                }
            }
            SpriteFrame frame;
            if (visible)
            {
                bounds[0] = segments[base + 9];
                bounds[1] = segments[base + 10];
                bounds[2] = segments[base + 11];
                bounds[3] = segments[base + 12];
                short easing = (short) (segments[base + 3] & 7);
                short mode = segments[base + 4];
                short fromX = segments[base + 5];
                short toX = segments[base + 6];
                short fromY = segments[base + 7];
                short toY = segments[base + 8];
                int percent;
                // percent is progress 0..100 after easing. 1 eases out along a sine (halfway gives
                // 719/10 = 71) and 3 eases in (halfway 29). 5 runs 16.6% fast and peaks at 105 at
                // 90% before settling to 100. 6 reaches 100 at 90%, dips to 90 at 95% and returns
                // to 100. Anything else is linear.
                switch (easing)
                {
                    case 1:
                        percent = angleValue(elapsed * 90 / duration) / 10;
                        break;
                    case 3:
                        percent = 100 - angleValue(90 - elapsed * 90 / duration) / 10;
                        break;
                    case 5:
                    {
                        int linear;
                        if ((linear = elapsed * 100 / duration) < 90)
                        {
                            percent = linear * 1166 / 1000;
                            break;
                        }
                        percent = linear * -500 / 1000 + 150;
                        break;
                    }
                    case 6:
                    {
                        int linear;
                        if ((linear = elapsed * 100 / duration) < 90)
                        {
                            percent = linear * 100 / 90;
                            break;
                        }
                        percent = 100 - angleValue((linear - 90) * 10 * 180 / 100) * 10 / 1000;
                        break;
                    }
                    default:
                        percent = elapsed * 100 / duration;
                        break;
                }
                // The low byte of mode is the kind; the rest holds anchor bits.
                short kind = (short) (0xff & mode);
                short align = (short) (~0xff & mode);
                switch (kind)
                {
                    // Move: offsets are percentages of the size, blended from the from pair to the
                    // to pair. With width 100, fromX -100, toX 0 and percent 50, x shifts by -50.
                    case 0:
                    {
                        short width = bounds[2];
                        bounds[0] += ((100 - percent) * width * fromX + percent * width * toX) / 10000;
                        short height = bounds[3];
                        bounds[1] += ((100 - percent) * height * fromY + percent * height * toY) / 10000;
                        break;
                    }
                    // Scale: width goes from fromX% to fromY% of the base and height from toX% to
                    // toY%. Horizontally, 0x200 anchors right, 0x300 or no bits centre, and
                    // anything else anchors left. Vertically, 0x800 anchors bottom, 0xc00 or no
                    // bits centre, and anything else anchors top.
                    case 1:
                    {
                        short width = (short) (bounds[2] * (fromX + (fromY - fromX) * percent / 100) / 100);
                        short height = (short) (bounds[3] * (toX + (toY - toX) * percent / 100) / 100);
                        short horizontal;
                        if ((horizontal = (short) (align & 0x300)) == 0)
                        {
                            horizontal = 768;
                        }
                        if (horizontal == 512)
                        {
                            bounds[0] = (short) (bounds[0] + bounds[2] - width);
                        }
                        else if (horizontal == 768)
                        {
                            bounds[0] += (bounds[2] - width) / 2;
                        }
                        short vertical;
                        if ((vertical = (short) (align & 0xc00)) == 0)
                        {
                            vertical = 3072;
                        }
                        if (vertical == 2048)
                        {
                            bounds[1] = (short) (bounds[1] + bounds[3] - height);
                        }
                        else if (vertical == 3072)
                        {
                            bounds[1] += (bounds[3] - height) / 2;
                        }
                        bounds[2] = width;
                        bounds[3] = height;
                        break;
                    }
                    default:
                        break;
                }
                frame = sprites[segments[base]];
            }
            else
            {
                frame = null;
            }
            if (frame != null)
            {
                frame.setBounds(tmpBounds[0], tmpBounds[1], tmpBounds[2], tmpBounds[3]);
                frame.draw(canvas);
            }
        }
    }

    /**
     * Appends one item per |-separated piece. Empty pieces between pipes are kept (A||B gives A,
     * empty, B), but a blank last piece is dropped (A|B| gives A and B).
     */
    public static final void addItemsFromPipes(MenuList menu, String text)
    {
        int length = text.length();
        int start = 0;
        for (int i = 0; i < length; i++)
        {
            if (text.charAt(i) == '|')
            {
                menu.setItem(menu.itemCount, text.substring(start, i));
                start = i + 1;
            }
        }
        if (text.substring(start).trim().length() > 0)
        {
            menu.setItem(menu.itemCount, text.substring(start));
        }
    }

    /**
     * Styles 6, 9 and 16 use sprite 28 as background.
     */
    public static final void applyMenuStyle(MenuList menu, int style)
    {
        switch (style)
        {
            case 6:
            case 9:
            case 16:
                menu.setBackground(sprites[28], (short) 20, (short) 21, (short) 21, (short) 28, (short) 29);
                break;
            default:
                break;
        }
    }

    /**
     * Configures a menu on rect (default 0,0,240,286) and picks a background by style: 0 uses
     * sprite 16, and 3 and 4 use sprite 29 with different parts. Styles 5, 6, 9 and 16 use an
     * inset rect (default 5,5,230,290) with bar style 2 for 9 and 32 otherwise, and only style 5
     * uses the title font. Row and line height follow the main font.
     */
    public static final void buildMenuLayout(MenuList menu, int unused, int style, short[] rect, boolean flag)
    {
        short x = 0;
        short y = 0;
        short width = 240;
        short height = 286;
        if (rect != null)
        {
            x = rect[0];
            y = rect[1];
            width = rect[2];
            height = rect[3];
        }
        menu.configure((byte) 1, titleFont, readString(-1), 3, x, y, width, height, 1);
        switch (style)
        {
            case 0:
                menu.setBackground(sprites[16], (short) -1, (short) 28, (short) 28, (short) 38, (short) 39);
                break;
            case 3:
                menu.setBackground(sprites[29], (short) 26, (short) 39, (short) 39, (short) 33, (short) 34);
                break;
            case 4:
                menu.setBackground(sprites[29], (short) 26, (short) 41, (short) 41, (short) 33, (short) 34);
                break;
            case 5:
            case 6:
            case 9:
            case 16:
            {
                if (style == 9)
                {
                    menu.barStyle = 2;
                }
                else
                {
                    menu.barStyle = 32;
                }
                short innerX = 5;
                short innerY = 5;
                short innerWidth = 230;
                short innerHeight = 290;
                if (rect != null)
                {
                    innerX = rect[0];
                    innerY = rect[1];
                    innerWidth = rect[2];
                    innerHeight = rect[3];
                }
                menu.configure((byte) 1, style != 5 ? mainFont : titleFont, readString(-1), 3, innerX, innerY,
                        innerWidth, innerHeight, 1);
                applyMenuStyle(menu, style);
                break;
            }
            default:
                break;
        }
        menu.prepare();
        menu.setRowHeight(1 + mainFont.lineHeight);
        menu.setLineHeight(mainFont.lineHeight);
    }

    /**
     * Changes the screen state. Requests for the current state are ignored, and nothing leaves the
     * error state 17. Leaving the splash drops it; entering any state resets screenTime, stateStep
     * and startTime and then runs that state's setup.
     */
    private static void switchScreen(byte next)
    {
        if (next != screenState && screenState != 17)
        {
            switch (screenState)
            {
                case -10:
                    screen = null;
                    break;
                default:
                    break;
            }
            screenTime = 0;
            stateStep = 0;
            startTime = MainCanvas.getElapsedMillis();
            switch (next)
            {
                // Splash: loads it if needed and shows the select and back soft keys.
                case -10:
                    ensureLoaded();
                    setCommands(-10, -13);
                    screen.start();
                    break;
                // Play: frees every menu pushMenu built plus the shared and hint menus, clears the
                // menu stack, installs the story palette and reloads panel resources. screenState
                // is set before updateCommands, so the top panel sees the play state.
                case -5:
                    helpShown = false;
                    for (int i = 0; i < menuCount; i++)
                    {
                        if (menuCached[i] && menus[i] != null)
                        {
                            menus[i] = null;
                            menuCached[i] = false;
                        }
                    }
                    sharedMenu = null;
                    overlayMenu = null;
                    stackTop = -1;
                    setPanelMode((byte) 4);
                    refreshPanel();
                    if (panels.size() > 0)
                    {
                        topPanel().layoutMenus();
                    }
                    screenState = next;
                    if (panels.size() > 0)
                    {
                        topPanel().updateCommands();
                    }
                    break;
                case -3:
                    setPanelMode((byte) 3);
                    break;
                case -2:
                    setCommands(-1, -1);
                    break;
                // Starting or restoring a story: stops progress, flags the chosen level's save
                // (findSaveIndex gives -1000 when it has none) and hides the soft keys.
                case 12:
                case 14:
                {
                    progress.deactivate();
                    int index;
                    if (pendingLevel >= 2 && (index = findSaveIndex(pendingLevel)) != -1000)
                    {
                        slotFlags[index] = true;
                    }
                    setCommands(-1, -1);
                    break;
                }
                // Hint screen: picks a random hint different from the previous one when there are
                // several, and falls back to a built-in string when there are none.
                case 20:
                {
                    overlayMenu = new MenuList();
                    int previous = hintIndex;
                    short count = hintCount;
                    int index;
                    if (count <= 1)
                    {
                        index = 0;
                    }
                    else
                    {
                        int pick;
                        while ((pick = nextRandom() % count) == previous)
                        {
                        }
                        index = pick;
                    }
                    hintIndex = index;
                    String text;
                    if (hints == null)
                    {
                        text = readString(demoMode ? 80 : 79);
                    }
                    else
                    {
                        text = hints[hintIndex];
                    }
                    stackTop = -1;
                    setPanelMode((byte) 3);
                    setupMenuPanel(overlayMenu, (short) 2, false);
                    overlayMenu.setTitle(readString(81));
                    overlayMenu.setText(text);
                    setCommands(-10, -1);
                    sprites[17].getPartRect(22, overlayMenu.getBounds());
                    break;
                }
                default:
                    break;
            }
            screenState = next;
        }
    }

    /**
     * Creates the splash screen once, with its text bank and five painters on the default font;
     * later calls do nothing while it exists.
     */
    private static void ensureLoaded()
    {
        if (screen == null)
        {
            FontManager.loadTextBank(Resources.get(3));
            (screen = new SplashScreen()).init(Resources.get(4));
            Object[] painters = new Object[5];
            FontManager.setFont(Font.getFont(0, 0, 0));
            painters[0] = FontManager.newPainter();
            painters[3] = FontManager.newPainter();
            painters[4] = FontManager.newPainter();
            painters[1] = FontManager.newPainter();
            painters[2] = FontManager.newPainter();
            screen.setPainters(painters);
            FontManager.setLocale(FontManager.selectLocale(-1));
            FontManager.loadGroup(1);
        }
    }

    /**
     * Switches colour table and tints between menu mode 3 (defaults, six entries) and story mode
     * 4; repeated requests are ignored.
     */
    private static void setPanelMode(byte mode)
    {
        if (panelMode == mode)
        {
            return;
        }
        overlayFrame = null;
        panelMode = mode;
        if (mode == 3)
        {
            setColorTable(defaultPalette, 6);
            applyTints(true);
            return;
        }
        if (panelMode == 4)
        {
            setColorTable(paletteCopy, paletteSize);
            applyTints(false);
        }
    }

    /**
     * Loads resource next unless it is -32768, which means none.
     */
    public static final void loadSound(short next)
    {
        if (next != -32768)
        {
            progress.load(next);
        }
    }

    /**
     * Either stores next for later, clearing queuedResource, or stops what is playing and plays
     * next now.
     */
    public static final void startSound(short next, boolean deferred)
    {
        if (deferred)
        {
            pendingResource = next;
            queuedResource = -1;
            return;
        }
        progress.deactivate();
        progress.play(next);
    }

    /**
     * Shows the error screen with the title and free memory; ignored once already on it. Key 128
     * on that screen stops the application.
     */
    private static void showError(String title, String message)
    {
        if (screenState == 17)
        {
            return;
        }
        String hint = "Press 0 to exit.";
        errorLabel = new Label(title);
        memoryLabel = new Label("Free: " + Runtime.getRuntime().freeMemory() + " " + hint);
        errorShown = true;
        switchScreen((byte) 17);
    }

    private static void showOutOfMemory()
    {
        showError("Error", "Out of memory!");
    }

    /**
     * During play, queues the exit menu for when panels are idle; other states ignore the request.
     */
    private static void handleExit()
    {
        switch (screenState)
        {
            case -5:
                exitPending = true;
                break;
            case -2:
                return;
            default:
                break;
        }
    }

    /**
     * Draws the caption of a full-screen menu centred in layoutRect, taken from sprite 29 part 40
     * when that is the background and otherwise left from the last getPartRect. Paged menus show
     * "< text 2/5 >", single pages "text 1/1". Returns the y below the caption plus 4, or
     * Integer.MIN_VALUE when nothing is drawn.
     */
    public static int drawMenuLabel(Canvas2 canvas, MenuList menu, String text, SpriteFrame frame)
    {
        if (menu.getMode() == 1 && text != null && text.length() != 0)
        {
            if (menu.getBackground() == sprites[29])
            {
                frame.getPartRect(40, layoutRect);
            }
            if (menu.paged)
            {
                if (menu.totalPages > 1)
                {
                    text = "< " + text + " " + menu.currentPage + "/" + menu.totalPages + " >";
                }
                else
                {
                    text = text + " 1/1";
                }
            }
            int height = mainFont.measure(text, layoutRect[2]);
            int top = Math.max(layoutRect[1], layoutRect[1] + (layoutRect[3] - height) / 2);
            mainFont.draw(canvas, text, layoutRect[0], top, layoutRect[2], (short) 3);
            return top + height + 4;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Draws one item, or with a null canvas only measures it, and returns its height. Framed items
     * (flag 1) take text bounds from sprite 28 part 20, or with flag 2 from sprite 30 part 1, with
     * text 44 px narrower, at least 40 px tall and centred. Plain text is centred in minHeight:
     * text 10 high in 16 gives y = top + 3, and text taller than minHeight gets 5 px extra.
     */
    public static int drawMenuItem(Canvas2 canvas, MenuList menu, String text, int left, int top, int width,
            int minHeight)
    {
        TextRenderer font = menu.font;
        int height = 0;
        int x = left;
        int textWidth = width;
        if (text != null && font != null)
        {
            int flags = menu.getItemFlags();
            int y = top;
            short anchor = (short) menu.anchor;
            if ((flags & 1) != 0)
            {
                boolean large = (flags & 2) != 0;
                SpriteFrame frame = sprites[28];
                int measureWidth = width;
                int part;
                if (large)
                {
                    frame = sprites[30];
                    part = 1;
                    measureWidth = width - 44;
                }
                else
                {
                    part = 20;
                }
                int textHeight = font.measure(text, measureWidth);
                if (large)
                {
                    frame.setBounds(left, top, width, Math.max(40, textHeight));
                    height = Math.max(textHeight, 40) + 4;
                    if ((y = top + (height - 5 - textHeight) / 2) != top)
                    {
                        anchor = 3;
                    }
                }
                else
                {
                    height = textHeight + 4;
                }
                frame.getPartRect(part, layoutRect);
                x = layoutRect[0];
                textWidth = layoutRect[2];
            }
            else
            {
                if ((height = font.measure(text, textWidth)) > minHeight)
                {
                    minHeight = height;
                    height += 5;
                }
                y = top + (minHeight + 1 - height) / 2;
            }
            if (canvas != null)
            {
                font.draw(canvas, text, x, y, textWidth, anchor);
            }
        }
        return height;
    }

    /**
     * Writes the resume record (slot 1) and keeps the caption up for at least a second. Returns
     * true without writing after the intro was skipped, when no story archive is active, or when
     * progress is already lost. The record holds the time, the archive index and the level id,
     * then writeState; a failed write deletes the partial record.
     */
    private static boolean saveAndWait(boolean unused)
    {
        if (introSkipped)
        {
            return true;
        }
        saveInProgress = true;
        long start = MainCanvas.getElapsedMillis();
        try
        {
            // Pending settings are flushed first.
            if (needsSave)
            {
                writeSaveData();
            }
            if (activeLoader == null)
            {
                return true;
            }
            if (progressLost)
            {
                return true;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeLong(MainCanvas.getElapsedMillis());
            out.writeInt(activeLoader.currentIndex);
            out.writeInt(activeLoader.levelId);
            ByteArrayOutputStream result;
            if ((result = !writeState(out, true) ? null : bytes) == null)
            {
                return false;
            }
            if (writeSlot(1, result))
            {
                return true;
            }
            deleteRecordsFor(Integer.toString(1));
            return false;
        }
        catch (Exception ex)
        {
            return false;
        }
        finally
        {
            // Keep the saving notice visible for at least a second
            for (long now = MainCanvas.getElapsedMillis(); now - start < 1000L; now = MainCanvas.getElapsedMillis())
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch (InterruptedException ex)
                {
                }
            }
            saveInProgress = false;
        }
    }

    /**
     * Writes the settings record 0: key/value pairs, save slots, last level id, hints, replacement
     * keys and demo time, padded with zeros to at least 1500 bytes. needsSave is cleared first, so
     * a failing write is not retried every tick. On failure the record is deleted.
     */
    private static boolean writeSaveData()
    {
        needsSave = false;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeShort(kvCount);
            for (int i = 0; i < kvCount; i++)
            {
                out.writeShort(kvPairs[i << 1]);
                out.writeShort(kvPairs[(i << 1) + 1]);
            }
            out.writeShort(saveCount);
            for (int i = 0; i < saveCount; i++)
            {
                out.writeUTF(slotNames[i]);
                out.writeShort(slotLevels[i]);
                out.writeByte(slotKeys[i]);
                out.writeBoolean(slotFlags[i]);
            }
            out.writeShort(lastSaveId);
            out.writeByte(hintCount);
            for (int i = 0; i < hintCount; i++)
            {
                out.writeUTF(hints[i]);
            }
            writeKeys(out);
            out.writeInt(demoTimeMs);
            while (bytes.size() < 1500)
            {
                out.writeByte(0);
            }
            if (!writeChunked(Integer.toString(0), bytes.toByteArray(), false, true, false))
            {
                throw new Exception();
            }
            return true;
        }
        catch (Exception ex)
        {
            deleteRecordsFor(Integer.toString(0));
            return false;
        }
    }

    /**
     * Reads the settings record written by writeSaveData and sorts the slots. Any failure deletes
     * both the settings and the resume record, and the caller falls back to scanSaves.
     */
    private static boolean readSaveData()
    {
        try
        {
            ByteArrayInputStream stream = openRecordStream(0);
            DataInputStream in;
            kvPairs = new short[(kvCount = (in = new DataInputStream(stream)).readShort()) << 1];
            for (int i = 0; i < kvCount; i++)
            {
                kvPairs[i << 1] = in.readShort();
                kvPairs[(i << 1) + 1] = in.readShort();
            }
            saveCount = in.readShort();
            for (int i = 0; i < saveCount; i++)
            {
                slotNames[i] = in.readUTF();
                slotLevels[i] = in.readShort();
                slotKeys[i] = in.readByte();
                slotFlags[i] = in.readBoolean();
            }
            sortSaves();
            lastSaveId = in.readShort();
            hintCount = in.readByte();
            hints = readStrings(in, hintCount);
            readKeys(in);
            demoTimeMs = in.readInt();
            return true;
        }
        catch (Exception ex)
        {
            deleteRecordsFor(Integer.toString(0));
            deleteRecordsFor(Integer.toString(1));
            return false;
        }
    }

    /**
     * Reads count UTF strings; zero gives null, which callers treat as no hints.
     */
    private static String[] readStrings(DataInputStream in, int count) throws IOException
    {
        if (count == 0)
        {
            return null;
        }
        String[] strings = new String[count];
        for (int i = 0; i < count; i++)
        {
            strings[i] = in.readUTF();
        }
        return strings;
    }

    /**
     * Sets, replaces or removes a pair. Value -32766 removes the key, matching getKeyValue's
     * not-found result, and new keys grow the array by exactly one pair.
     */
    public static final void setKeyValue(byte key, short value)
    {
        for (int i = 0; i < kvCount; i++)
        {
            if (kvPairs[i << 1] == key)
            {
                if (value == -32766)
                {
                    for (int j = i; j < kvCount - 1; j++)
                    {
                        kvPairs[j << 1] = kvPairs[j + 1 << 1];
                        kvPairs[(j << 1) + 1] = kvPairs[(j + 1 << 1) + 1];
                    }
                    kvCount--;
                    return;
                }
                kvPairs[(i << 1) + 1] = value;
                return;
            }
        }
        short[] grown = new short[kvCount + 1 << 1];
        System.arraycopy(kvPairs, 0, grown, 0, kvCount << 1);
        kvPairs = grown;
        grown[kvCount << 1] = key;
        kvPairs[(kvCount << 1) + 1] = value;
        kvCount++;
    }

    /**
     * Returns the value for key, or -32766 when it is absent.
     */
    public static final short getKeyValue(byte key)
    {
        for (int i = 0; i < kvCount; i++)
        {
            if (kvPairs[i << 1] == key)
            {
                return kvPairs[(i << 1) + 1];
            }
        }
        return -32766;
    }

    /**
     * Requests one busy frame; paintFrame draws the HUD while pauseCount is positive.
     */
    private static void countPause()
    {
        pauseCount++;
        SDKMIDlet.repaintCanvas();
    }

    /**
     * During long work, forces a busy repaint when no frame has been drawn for over two seconds.
     */
    public static void checkTimeout()
    {
        if (MainCanvas.getElapsedMillis() - lastFrameTime > 2000L)
        {
            countPause();
            lastFrameTime = MainCanvas.getElapsedMillis();
        }
    }

    /**
     * Draws the menu background scaled to value/max, capped at 100%, and centred; 30 of 60 gives
     * half size.
     */
    public static final void drawMenuTransition(Canvas2 canvas, MenuList menu, int value, int max)
    {
        int percent = Math.min(100, value * 100 / max);
        SpriteFrame frame = menu.getBackground();
        int height = menu.areaHeight * percent / 100;
        int width = menu.areaWidth * percent / 100;
        frame.drawScaled(canvas, menu.areaX + (menu.areaWidth - width) / 2, menu.areaY + (menu.areaHeight - height) / 2,
                width, height);
    }

    /**
     * Restarts the blink whenever the left key shows label -10, with the first switch after 4000
     * ms.
     */
    public static final void signal()
    {
        if (leftSoftKey == -10)
        {
            setBlink(1, 4000);
        }
    }

    /**
     * Mode 0 stops blinking. Otherwise phase 0 starts with blinkElapsed at blinkTimes[0] - delay,
     * so the first switch comes after delay ms: with delay 4000 it starts at 750 - 4000 = -3250
     * and must climb past 750. The phases then alternate 750 and 250 ms.
     */
    public static final void setBlink(int mode, int delay)
    {
        blinkMode = mode;
        blinkElapsed = 0;
        if (blinkMode == 0)
        {
            blinkPhase = -1;
            return;
        }
        blinkPhase = 0;
        blinkElapsed = -delay + blinkTimes[0];
    }

    /**
     * Draws one soft key. Label -10 shows as -11 during odd blink phases, and -1 hides the key.
     * The right key sits at x 240 with its label index shifted by 8.
     */
    private static final void drawSoftKey(Canvas2 canvas, boolean left, int label)
    {
        if (label == -10 && blinkPhase >= 0 && blinkPhase % 2 == 1)
        {
            label = -11;
        }
        if (label != -1)
        {
            if (hudFrames != null)
            {
                int x = 0;
                if (!left)
                {
                    x = 240;
                    label -= 8;
                }
                if (left)
                {
                    cursorFrames.drawIcon(canvas, 13, 0, 282, false);
                }
                else
                {
                    cursorFrames.drawIcon(canvas, 14, 206, 282, false);
                }
                hudFrames.drawFrame(canvas, (short) label + 4, x, 299);
            }
        }
    }

    /**
     * Draws the busy overlay used while work blocks normal drawing. The first call after start or
     * resume clears the screen to black. Then a caption is picked for the state and, once loading
     * has finished, the bar is drawn with a 17-frame pointer animation, centred or at y 241 on the
     * loading screen.
     */
    private static void drawHud(Canvas2 canvas)
    {
        int y = -1;
        if (!drawDone)
        {
            canvas.setColor(0);
            canvas.fillRect(0, 0, 240, 300);
            drawDone = true;
        }
        if (statusWidth == 0 && screenReady)
        {
            statusWidth = titleFont.stringWidth(readString(50));
        }
        if (hasLoaded())
        {
            statusText = readString(50);
        }
        else
        {
            statusText = "";
        }
        switch (screenState)
        {
            case -5:
            {
                GameScreen panel;
                if ((panel = topPanel()) != null)
                {
                    panel.dirty = true;
                }
                if (saveInProgress)
                {
                    statusText = readString(52);
                }
                break;
            }
            case -2:
                statusText = readString(51);
                break;
            case 1:
                if (loadingScreen)
                {
                    y = 241;
                }
                break;
            case 12:
            case 14:
                statusText = readString(17);
                break;
            default:
                break;
        }
        if (screenState != 1 && loadPending)
        {
            SpriteFrame frame = sprites[15];
            if (y < 0)
            {
                y = (300 - frame.barHeight) / 2;
            }
            frame.setBounds(0, y, 240, frame.barHeight);
            frame.draw(canvas);
            frame.getPartRect(28, layoutRect);
            int tick;
            // animTick % 34 folded into 0..16, so frames 0..16 repeat.
            if ((tick = animTick % 34) >= 17)
            {
                tick %= 17;
            }
            pointerFrames.drawAnim(canvas, 0, tick, layoutRect[0], layoutRect[1]);
            frame.drawText(canvas, (short) 30, titleFont, statusText);
        }
        animTick++;
    }

    /**
     * Ids from 26000 up come from the story archive, lower ones from the built-in one.
     */
    private static Archive pickArchive(int id)
    {
        if (id >= 26000)
        {
            return activeLoader;
        }
        return defaultLoader;
    }

    /**
     * Reads the common download header: an ignored int and the hints, which replace the current
     * ones.
     */
    public static final void readMeta(DataInputStream in) throws IOException
    {
        in.readInt();
        hintCount = in.readShort();
        hints = readStrings(in, hintCount);
    }

    /**
     * After the header, parses a list response as tagged sections: list holds a count and (id,
     * name) pairs, end succeeds and dl_err fails; other tags are read past with no body. A count
     * above available/4 is rejected, since each entry takes at least four bytes. EOF or any error
     * fails.
     */
    private static final boolean loadDownloadList()
    {
        try
        {
            DataInputStream in;
            readMeta(in = new DataInputStream(new ByteArrayInputStream(pendingData)));
            while (true)
            {
                String tag = in.readUTF();
                if ("list".equals(tag))
                {
                    int count = in.readInt();
                    if (count < 0 || count > in.available() / 4)
                    {
                        return false;
                    }
                    downloadIds = new short[downloadCount = count];
                    downloadNames = new String[downloadCount];
                    for (int i = 0; i < downloadCount; i++)
                    {
                        downloadIds[i] = in.readShort();
                        downloadNames[i] = in.readUTF();
                    }
                    continue;
                }
                if ("end".equals(tag))
                {
                    return true;
                }
                if ("dl_err".equals(tag))
                {
                    return false;
                }
            }
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Rebuilds the slot table from record store names when settings cannot be read. Names that
     * parse as numbers above 1 are saves (0 and 1 are the settings and resume records), each
     * starting with its level and title. Unreadable stores are skipped.
     */
    private static void scanSaves()
    {
        saveCount = 0;
        String[] names = listRecordNames();
        for (int i = 0; i < names.length; i++)
        {
            String name = names[i];
            try
            {
                int id;
                if ((id = Integer.parseInt(name)) > 1)
                {
                    DataInputStream in;
                    short level = (in = new DataInputStream(openRecordStream(id))).readShort();
                    String title = in.readUTF();
                    slotNames[saveCount] = title;
                    slotLevels[saveCount] = level;
                    slotKeys[saveCount] = (byte) id;
                    slotFlags[saveCount] = true;
                    saveCount++;
                }
            }
            catch (Throwable t)
            {
            }
        }
    }

    /**
     * Number of bytes writeUTF produces for text, including its two-byte length prefix.
     */
    public static final int utfSize(String text)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeUTF(text);
        }
        catch (Exception ex)
        {
        }
        return bytes.size();
    }

    /**
     * Stores a downloaded save. After the header it reads level, title and a payload length, and
     * the payload is the final length bytes of data. Returns 3 for level -1, 4 when six saves
     * exist, 1 on success and 0 on any failure. The record holds level, title and payload under a
     * new key, and if the settings write fails the slot is removed again.
     */
    private static int importSave(byte[] data)
    {
        countPause();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try
        {
            readMeta(in);
            short level = in.readShort();
            String title = in.readUTF();
            if (level == -1)
            {
                return 3;
            }
            if (saveCount >= 6)
            {
                return 4;
            }
            int length = in.readInt();
            if (length < 0 || length > in.available())
            {
                return 0;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(length + 2 + utfSize(title));
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeShort(level);
            out.writeUTF(title);
            out.write(data, data.length - length, length);
            slotNames[saveCount] = title;
            slotLevels[saveCount] = level;
            slotKeys[saveCount] = nextSlotId();
            slotFlags[saveCount] = false;
            boolean stored;
            if (!writeSlot(slotKeys[saveCount], bytes))
            {
                deleteRecordsFor(Integer.toString(slotKeys[saveCount]));
                stored = false;
            }
            else
            {
                saveCount++;
                stored = true;
            }
            if (!stored)
            {
                return 0;
            }
            if (writeSaveData())
            {
                sortSaves();
                return 1;
            }
            deleteRecordsFor(Integer.toString(slotKeys[saveCount - 1]));
            saveCount--;
            writeSaveData();
            return 0;
        }
        catch (Exception ex)
        {
            return 0;
        }
    }

    /**
     * Selection sort of the slot arrays by ascending level, moving all four arrays together.
     */
    private static final void sortSaves()
    {
        for (int i = 0; i < saveCount; i++)
        {
            int smallest = i;
            short smallestLevel = slotLevels[i];
            for (int j = i + 1; j < saveCount; j++)
            {
                short level;
                if ((level = slotLevels[j]) < smallestLevel)
                {
                    smallest = j;
                    smallestLevel = level;
                }
            }
            if (smallest != i)
            {
                short level = slotLevels[i];
                String name = slotNames[i];
                byte key = slotKeys[i];
                boolean flag = slotFlags[i];
                slotLevels[i] = slotLevels[smallest];
                slotNames[i] = slotNames[smallest];
                slotKeys[i] = slotKeys[smallest];
                slotFlags[i] = slotFlags[smallest];
                slotLevels[smallest] = level;
                slotNames[smallest] = name;
                slotKeys[smallest] = key;
                slotFlags[smallest] = flag;
            }
        }
    }

    /**
     * Removes save index. If the active archive or the resume record belongs to its level, the
     * resume data is dropped and progressLost set. The arrays then shift down, settings are
     * rewritten and the slot's record stores deleted.
     */
    private static void deleteSave(int index)
    {
        try
        {
            countPause();
            try
            {
                if (activeLoader != null && activeLoader.levelId == slotLevels[index])
                {
                    activeLoader = null;
                    progressLost = true;
                }
            }
            catch (Exception ex)
            {
            }
            ByteArrayInputStream stream;
            if ((stream = openRecordStream(1)) != null && stream.available() > 0)
            {
                DataInputStream in;
                (in = new DataInputStream(stream)).readLong();
                in.readInt();
                int level;
                if (!isNoSave(level = in.readInt()) && level == slotLevels[index])
                {
                    deleteRecordsFor(Integer.toString(1));
                    progressLost = true;
                }
            }
            byte key = slotKeys[index];
            for (int i = index; i < saveCount - 1; i++)
            {
                slotNames[i] = slotNames[i + 1];
                slotLevels[i] = slotLevels[i + 1];
                slotKeys[i] = slotKeys[i + 1];
                slotFlags[i] = slotFlags[i + 1];
            }
            saveCount--;
            writeSaveData();
            deleteRecordsFor(Integer.toString(key));
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Removes from the download list every entry whose name equals an existing save's title,
     * stepping i back so the shifted entry is checked too.
     */
    private static void removeUnlisted()
    {
        for (int i = 0; i < downloadCount; i++)
        {
            int found = -1;
            for (int j = 0; j < saveCount; j++)
            {
                if (slotNames[j].equals(downloadNames[i]))
                {
                    found = i;
                    break;
                }
            }
            if (found >= 0)
            {
                i--;
                for (int j = found; j < downloadCount - 1; j++)
                {
                    downloadIds[j] = downloadIds[j + 1];
                    downloadNames[j] = downloadNames[j + 1];
                }
                downloadCount--;
            }
        }
    }

    /**
     * Index of the save for level. Levels 0 and 1 are built-in and give -1, and an unknown level
     * gives -1000.
     */
    private static int findSaveIndex(int level)
    {
        if (level <= 1)
        {
            return -1;
        }
        for (int i = 0; i < saveCount; i++)
        {
            if (level == slotLevels[i])
            {
                return i;
            }
        }
        return -1000;
    }

    private static boolean hasSavedGame()
    {
        if (!progressLost)
        {
            return true;
        }
        return false;
    }

    /**
     * Levels 1 and below have no save slot.
     */
    private static boolean isNoSave(int level)
    {
        if (level <= 1)
        {
            return true;
        }
        return false;
    }

    /**
     * Menu 26 rows 0 and 1 start levels 0 and 1; later rows map to saves offset by two, so row 3
     * starts slotLevels[1].
     */
    private static final void startSelectedStory()
    {
        short index;
        if ((index = findMenu(26).selectedIndex) < 2)
        {
            startStory(index, false);
            return;
        }
        startStory(slotLevels[index - 2], false);
    }

    /**
     * Mode 0 starts the growing box at 300 of its 600 ms, so it opens from half size. Mode 1 shows
     * one of tips 87..90, never the same one twice running.
     */
    public static final void setTipMode(byte mode)
    {
        tipMode = mode;
        switch (mode)
        {
            case 0:
                tipTimer = 300;
                return;
            case 1:
            {
                tipTimer = 0;
                int index;
                while ((index = nextRandom() % 4) == tipIndex)
                {
                }
                tipIndex = index;
                tipText = readString((short) (87 + tipIndex));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the tip panel from sprite 19, centred on screen, with the title and an animated
     * marker. In mode 0 the box is empty and scaled by tipTimer/600 (300 gives half size); in mode
     * 1 it holds the tip text.
     */
    public static final void drawTip(Canvas2 canvas, String title)
    {
        String tip = tipText;
        byte mode = tipMode;
        SpriteFrame frame;
        (frame = sprites[19]).setBounds(0, (300 - frame.height) / 2, 240, frame.height);
        frame.getPartRect(26, layoutRect);
        int x = layoutRect[0];
        int y = layoutRect[1];
        int width = layoutRect[2];
        int height = layoutRect[3];
        frame.draw(canvas);
        frame.drawText(canvas, (short) 25, titleFont, title);
        frame.getPartRect(27, layoutRect);
        labelFrames.drawAnim(canvas, 1, (int) (MainCanvas.getElapsedMillis() / 200L % 4L), layoutRect[0], layoutRect[1]);
        if (mode == 0)
        {
            int scaledWidth = width * tipTimer / 600;
            int scaledHeight = height * tipTimer / 600;
            x += (width - scaledWidth) / 2;
            y += (height - scaledHeight) / 2;
            width = scaledWidth;
            height = scaledHeight;
        }
        canvas.setColor(11908789);
        canvas.fillRect(x, y, width, height);
        canvas.setColor(16777215);
        canvas.drawRect(x, y, width - 1, height - 1);
        if (mode == 1)
        {
            mainFont.drawBox(canvas, tip, x + 8, y, width - 16, height, (byte) 26);
        }
    }

    /**
     * Grows the box for 600 ms, shows the tip for 2000 ms, then grows again from half size toward
     * a new tip.
     */
    public static final void advanceTip(int elapsed)
    {
        tipTimer += elapsed;
        switch (tipMode)
        {
            case 0:
                if (tipTimer >= 600)
                {
                    setTipMode((byte) 1);
                    return;
                }
                break;
            case 1:
                if (tipTimer >= 2000)
                {
                    setTipMode((byte) 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resets menu as a full-screen 240x300 panel. Modes 2 to 4 use sprite 23 when alternate is set
     * and sprite 17 otherwise. Rows are four lines tall.
     */
    public static final void setupMenuPanel(MenuList menu, short mode, boolean alternate)
    {
        menu.reset();
        menu.configure((byte) mode, titleFont, "", 3, 0, 0, 240, 300, 1);
        menu.barStyle = 2;
        switch (mode)
        {
            case 2:
            case 3:
            case 4:
                if (alternate)
                {
                    menu.setBackground(sprites[23], (short) -1, (short) 17, (short) 17, (short) 24, (short) 25);
                    break;
                }
                menu.setBackground(sprites[17], (short) 20, (short) 21, (short) 21, (short) 28, (short) 29);
                break;
            default:
                break;
        }
        menu.setRowHeight(4 * ((short) mainFont.spacing + mainFont.lineHeight));
        menu.setLineHeight(mainFont.lineHeight);
    }

    /**
     * Chooses level, restores the default tints and starts it either directly (state 12) or after
     * the hint screen, which moves to 12 on select.
     */
    private static void startStory(int level, boolean skipHint)
    {
        pendingLevel = level;
        barTint = 15154;
        iconTint = -166;
        cursorTint = -567;
        fillTint = -342;
        pointerTint = -2416;
        labelTint = -2416;
        extraTint1 = -342;
        extraTint2 = -567;
        if (skipHint)
        {
            switchScreen((byte) 12);
            return;
        }
        switchScreen((byte) 20);
    }

    /**
     * Runs one stage of restoring the resume record per tick in state 14. When the game is still
     * in memory (restored), the reading stages pass through.
     */
    private static void handleLoaderState()
    {
        switch (stateStep)
        {
            case 1:
                return;
            // Stage 2 opens the resume record.
            case 2:
                if (!restored)
                {
                    pendingStream = openRecordStream(1);
                    return;
                }
                break;
            // Stage 3 reads the record header: time, archive slot (negative uses the built-in
            // archive) and level id.
            case 3:
                if (restored)
                {
                    setInputMode((byte) 0);
                    return;
                }
                if (pendingStream != null && pendingStream.available() > 0)
                {
                    try
                    {
                        (loadStream = new DataInputStream(pendingStream)).readLong();
                        if ((loadedSlot = loadStream.readInt()) < 0)
                        {
                            activeLoader = defaultLoader;
                        }
                        else
                        {
                            activeLoader = new Archive();
                        }
                        activeLoader.levelId = loadStream.readInt();
                        currentLevel = activeLoader.levelId;
                        return;
                    }
                    catch (Exception ex)
                    {
                        return;
                    }
                }
                break;
            // Stage 4 opens the slot archive. If that fails, the save and the resume record are
            // deleted and panel 5 explains it.
            case 4:
                if (loadedSlot >= 0 && !restored && !activeLoader.open(loadedSlot))
                {
                    hasSaveData = false;
                    int index = -1;
                    for (int i = 0; i < slotKeys.length; i++)
                    {
                        if (loadedSlot == slotKeys[i])
                        {
                            index = i;
                        }
                    }
                    activeLoader = null;
                    progressLost = true;
                    deleteSave(index);
                    deleteRecordsFor(Integer.toString(1));
                    openPanelAlt((short) 5);
                    return;
                }
                break;
            // Stages 5 to 9 run readState phases 0 to 4; a failure discards the resume record and
            // shows panel 4.
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                if (!restored && !readState(stateStep - 5, loadStream))
                {
                    progressLost = true;
                    deleteRecordsFor(Integer.toString(1));
                    openPanelAlt((short) 4);
                    return;
                }
                break;
            // Stage 10 releases the streams; without restored state, the built-in archive becomes
            // active.
            case 10:
                loadStream = null;
                pendingStream = null;
                if (!restored)
                {
                    activeLoader = defaultLoader;
                    return;
                }
                break;
            // Stage 11 opens the exit menu over the restored game.
            case 11:
                showExitPanel();
                refreshPanel();
                break;
            default:
                break;
        }
    }

    /**
     * Height of item index's text at width, reserving 14 px in full-screen menus. It is measured
     * by a null-canvas drawLines and read back from lastHeight.
     */
    public static int measureLabel(MenuList menu, int index, int width)
    {
        String text = menu.getItemLabel(menu.indexOfId(index));
        int extra = 0;
        if (menu.getMode() == 1)
        {
            extra = 14;
        }
        mainFont.drawLines(null, text, 0, 0, width - extra, (short) 1, 10000, 0, 32767);
        return mainFont.lastHeight + extra;
    }

    /**
     * Measures item index and, when canvas is given, draws it clipped to clipY..clipY+clipHeight,
     * starting at the line the clip cuts into. Returns the larger of its height and the minimum
     * height below.
     */
    public static int drawLabel(Canvas2 canvas, MenuList menu, int index, int markerWidth, int x, int y, int width,
            int clipY, int clipHeight, boolean selected)
    {
        String text = menu.getItemLabel(menu.indexOfId(index));
        int textWidth = width;
        switch (menu.getMode())
        {
            case 1:
                textWidth = width - 7 - 7;
                break;
            default:
                break;
        }
        int minHeight = -1;
        // Scratch panels on sprite 23 reserve whole rows covering 101 px. With 12-px rows, 101/12
        // = 8 rows make only 96 px, so 9 rows (108 px) are used.
        if (menu == scratchMenu && menu.getBackground() == sprites[23])
        {
            short rowHeight = mainFont.getRowHeight();
            int rows;
            if ((rows = 101 / rowHeight) * rowHeight < 101)
            {
                rows++;
            }
            minHeight = rows * mainFont.getRowHeight();
        }
        // Outside play, items without flag 8 turn sameLine off for this measure and draw; it is
        // turned back on at the end.
        if (screenState != -5 && (menu.getItemFlags() & 8) == 0)
        {
            mainFont.sameLine = false;
        }
        int height = mainFont.measure(text, textWidth);
        if (canvas != null)
        {
            pushClip(canvas);
            switch (menu.getMode())
            {
                // In full-screen menus, a selected item gets the highlight sprite and an animated
                // marker, drawn with the clip opened to the whole screen; other items get a static
                // marker. Text starts 14 px past the marker column and uses the small font unless
                // the item is selected or is item 33.
                case 1:
                {
                    int offset = (width - markerWidth) / 2;
                    int textX = x + offset + 7 + 7;
                    int textW = width + (x - textX);
                    if (selected)
                    {
                        canvas.setClip(0, 0, 240, 300);
                        pushClip(canvas);
                        sprites[27].drawScaled(canvas, x - 4, y - 2, width + 8, height + 4);
                        hudFrames.drawAnim(canvas, 0, (int) (MainCanvas.getElapsedMillis() / 200L % 6L), textX - 6, y + 4);
                        popClip(canvas);
                    }
                    else
                    {
                        canvas.setClip(x, clipY, width, clipHeight + 1);
                        hudFrames.drawFrame(canvas, 0, x + offset, y + (mainFont.lineHeight - 6) / 2);
                    }
                    canvas.setClip(textX, clipY, textW, clipHeight + 1);
                    TextRenderer font = smallFont;
                    if (selected)
                    {
                        font = mainFont;
                    }
                    if (index == 33)
                    {
                        font = mainFont;
                    }
                    // (clipY - y) / row height skips the lines scrolled above the clip.
                    font.drawLines(canvas, text, textX, clipY, textW, (short) 1, clipHeight,
                            (clipY - y) / font.getRowHeight(), 32767);
                    break;
                }
                default:
                {
                    // Dialogs on the menu screen use anchor 1 and everything else anchor 3; text
                    // shorter than minHeight is centred in it.
                    int anchor = 3;
                    if (menu.getMode() == 2 && screenState == -3)
                    {
                        anchor = 1;
                    }
                    canvas.setClip(x, clipY, width, clipHeight);
                    if (minHeight > height)
                    {
                        mainFont.draw(canvas, text, x, y + (minHeight - height) / 2, width, (short) anchor);
                        break;
                    }
                    mainFont.drawLines(canvas, text, x, clipY, width, (short) anchor, clipHeight,
                            (clipY - y) / mainFont.getRowHeight(), 32767);
                    break;
                }
            }
            popClip(canvas);
        }
        mainFont.sameLine = true;
        return Math.max(minHeight, height);
    }

    /**
     * Runs a menu-specific action. 24 refreshes enablement. 30 rebuilds the save list (2) or
     * removes the selected row (4). 31 titles itself with the save chosen in 30, whose row 0 is a
     * header. 33 lists the downloads with each item running op 60, or shows panel 9 when there are
     * none (2), and removes the selected row (4).
     */
    private static void handleMenuAction(short id, short action)
    {
        MenuList menu = findMenu(id);
        switch (id)
        {
            case 24:
                switch (action)
                {
                    case 2:
                        runScript(id, menu);
                        break;
                    default:
                        break;
                }
                break;
            case 30:
                switch (action)
                {
                    case 2:
                        buildSaveList(menu, 1, (short) 54, false);
                        break;
                    case 4:
                        menu.removeItem(menu.getSelected());
                        removeUnlisted();
                        break;
                    default:
                        break;
                }
                break;
            case 31:
                if (action == 2)
                {
                    menu.setTitle(slotNames[findMenu(30).selectedIndex - 1]);
                }
                break;
            case 33:
                switch (action)
                {
                    case 2:
                        menu.nesting++;
                        menu.clearItems();
                        menu.nesting--;
                        if (downloadCount == 0)
                        {
                            openPanelAlt((short) 9);
                        }
                        else
                        {
                            menu.nesting++;
                            for (int i = 0; i < downloadCount; i++)
                            {
                                String name = downloadNames[i];
                                new StringBuffer().append("").append(downloadIds[i]).toString();
                                menu.addItem(0, name, (short) 60);
                            }
                            menu.nesting--;
                            menu.update();
                            menu.singlePage = menu.totalPages == 1;
                        }
                        menu.layout();
                        break;
                    case 4:
                        menu.removeItem(menu.getSelected());
                        removeUnlisted();
                        menu.update();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        menuDirty = false;
    }

    /**
     * Creates a menu of kind 1 (full screen) or 2 to 4 (panel). Full-screen menu 24 uses style 0;
     * other full-screen menus use style 3 when their body string id is -1 and style 4 otherwise,
     * and 33 is paged. Panel menu 10 gets item flag 8.
     */
    private static MenuList createMenu(short id, short kind)
    {
        MenuList menu;
        (menu = new MenuList()).barStyle = 2;
        switch (kind)
        {
            case 1:
            {
                if (id == 24)
                {
                    buildMenuLayout(menu, -1, 0, null, true);
                    break;
                }
                // Reads past the title id to reach the body string id.
                readShortAt(scriptPos = readShortAt(id << 1));
                if (readShortAt(scriptPos) == -1)
                {
                    buildMenuLayout(menu, -1, 3, null, true);
                    break;
                }
                if (id == 33)
                {
                    menu.enablePaging();
                }
                buildMenuLayout(menu, -1, 4, null, true);
                break;
            }
            case 2:
            case 3:
            case 4:
                setupMenuPanel(menu, kind, false);
                if (id == 10)
                {
                    menu.flags |= 8;
                }
                break;
            default:
                break;
        }
        return menu;
    }

    /**
     * Refills the save list. With a header, rows for strings 55 and 104 come first, the second
     * bound to op 42 in the demo; then one row per save in level order, matching
     * startSelectedStory's offset of two.
     */
    private static final void buildSaveList(MenuList menu, int column, short action, boolean withHeader)
    {
        sortSaves();
        menu.nesting++;
        menu.clearItems();
        if (withHeader)
        {
            menu.addItem(column, readString(55), action);
            if (demoMode)
            {
                menu.addItem(column, "} " + readString(104), (short) 42);
            }
            else
            {
                menu.addItem(column, readString(104), action);
            }
        }
        for (int i = 0; i < saveCount; i++)
        {
            menu.addItem(column, slotNames[i], action);
        }
        menu.nesting--;
        menu.layout();
    }

    /**
     * Writes the record for slot, clearing its old chunks first.
     */
    private static boolean writeSlot(int slot, ByteArrayOutputStream bytes)
    {
        return writeChunked(Integer.toString(slot), bytes.toByteArray(), false, true, true);
    }

    /**
     * Opens the chunked record for slot if its name is listed. Returns null when the record is
     * missing, empty or fails its length check.
     */
    public static final ByteArrayInputStream openRecordStream(int slot)
    {
        String name = Integer.toString(slot);
        String[] names = listRecordNames();
        boolean found = false;
        for (int i = 0; i < names.length; i++)
        {
            if (names[i].equals(name))
            {
                found = true;
                break;
            }
        }
        if (found)
        {
            byte[] data;
            if ((data = readChunkedRecord(Integer.toString(slot), false)) != null && data != emptyBytes)
            {
                return new ByteArrayInputStream(data);
            }
            return null;
        }
        return null;
    }

    /**
     * Smallest key from 2 up that no save uses; with keys 2, 3 and 5 it gives 4.
     */
    private static final byte nextSlotId()
    {
        byte id = 1;
        boolean taken = true;
        while (taken)
        {
            id++;
            taken = false;
            for (int i = 0; i < saveCount; i++)
            {
                if (slotKeys[i] == id)
                {
                    taken = true;
                    break;
                }
            }
        }
        return id;
    }

    /**
     * True when a transition overlay is showing but its frame sets are not loaded.
     */
    private static boolean needsHudFrames()
    {
        if (GameScreen.isTransitionOverlay() && promptFrames == null)
        {
            return true;
        }
        return false;
    }

    /**
     * Either loads the three overlay frame sets into slots 4, 6 and 7, clearing the frame cache
     * first, or frees them.
     */
    private static void setHudLoaded(boolean load)
    {
        if (load)
        {
            if (promptFrames == null)
            {
                clearCache();
                promptFrames = null;
                (promptFrames = new FrameSet()).load(openResource(144));
                extraFrames1 = null;
                (extraFrames1 = new FrameSet()).loadTinted(openResource(171), extraTint1);
                (extraFrames2 = new FrameSet()).loadTinted(openResource(181), extraTint2);
                frameSets[4] = promptFrames;
                frameSets[6] = extraFrames1;
                frameSets[7] = extraFrames2;
            }
        }
        else
        {
            if (promptFrames == null)
            {
                return;
            }
            promptFrames = null;
            extraFrames1 = null;
            extraFrames2 = null;
            frameSets[4] = null;
            frameSets[6] = null;
            frameSets[7] = null;
            System.gc();
        }
    }

    public static final void setCellLabel(int index, String text)
    {
        cellLabels[index] = text;
    }

    public static final String getCellLabel(int index)
    {
        return cellLabels[index];
    }

    /**
     * Empties the save map and allocates fresh cell labels and a zeroed 90x33 grid.
     */
    private static void resetLists()
    {
        mapCount = 0;
        mapCap = 0;
        mapKeys = null;
        mapValues = null;
        cellLabels = new String[90];
        gridValues = new short[2970];
    }

    /**
     * Looks up group << 16 plus key with a linear scan; absent keys read as 0. Group 0 key 900 is
     * simply entry 900.
     */
    public static final short getSaveValue(int group, int key)
    {
        int composite = (group << 16) + key;
        for (int i = 0; i < mapCount; i++)
        {
            if (mapKeys[i] == composite)
            {
                return mapValues[i];
            }
        }
        return 0;
    }

    /**
     * Updates an existing entry or appends one, growing both arrays by 50 when full.
     */
    public static final void setSaveValue(int group, short key, short value)
    {
        int composite = (group << 16) + key;
        for (int i = 0; i < mapCount; i++)
        {
            if (mapKeys[i] == composite)
            {
                mapValues[i] = value;
                return;
            }
        }
        if (mapCount == mapCap)
        {
            int[] keys = new int[mapCap += 50];
            short[] values = new short[mapCap];
            if (mapKeys != null)
            {
                System.arraycopy(mapKeys, 0, keys, 0, mapCount);
                System.arraycopy(mapValues, 0, values, 0, mapCount);
            }
            mapKeys = keys;
            mapValues = values;
        }
        mapKeys[mapCount] = composite;
        mapValues[mapCount] = value;
        mapCount++;
    }

    /**
     * Row-major with 33 columns: row 2 column 5 is element 71.
     */
    public static final short getGridValue(int row, int column)
    {
        return gridValues[row * 33 + column];
    }

    public static final void setGridValue(int row, int column, short value)
    {
        gridValues[row * 33 + column] = value;
    }

    /**
     * Returns 1 when bit is set in the stored value.
     */
    public static final int getBit(int group, int key, int bit)
    {
        if ((getSaveValue(group, key) >> bit & 1) != 0)
        {
            return 1;
        }
        return 0;
    }

    /**
     * Sets or clears one bit; value 5 with bit 1 set becomes 7.
     */
    public static final void setBit(int group, int key, int bit, int state)
    {
        short value = getSaveValue(group, key);
        int updated;
        if (state == 1)
        {
            updated = value | 1 << bit;
        }
        else
        {
            updated = value & ~(1 << bit);
        }
        setSaveValue(group, (short) key, (short) updated);
    }

    /**
     * Adds a replacement pair or replaces its value.
     */
    public static final void putKeyValue(String key, String value)
    {
        int index;
        if ((index = keyNames.indexOf(key)) != -1)
        {
            keyValues.setElementAt(value, index);
            return;
        }
        keyNames.addElement(key);
        keyValues.addElement(value);
    }

    /**
     * Value for key, or empty when the key is unknown.
     */
    public static final String lookupReplacement(String key)
    {
        int index;
        if ((index = keyNames.indexOf(key)) == -1)
        {
            return "";
        }
        return (String) keyValues.elementAt(index);
    }

    /**
     * Substitutes every occurrence of each key with its value, repeating whole passes until a pass
     * changes nothing, so keys inside inserted values are replaced too. Values must not contain
     * any key, or the passes never end. With $a mapped to x, "$a$a" becomes "xx".
     */
    public static final String applyReplacements(String text)
    {
        if (text != null)
        {
            boolean changed;
            do
            {
                changed = false;
                for (int i = 0; i < keyValues.size(); i++)
                {
                    String key = (String) keyNames.elementAt(i);
                    String value = (String) keyValues.elementAt(i);
                    int index;
                    while ((index = text.indexOf(key)) != -1)
                    {
                        text = text.substring(0, index) + value + text.substring(index + key.length());
                        changed = true;
                    }
                }
            }
            while (changed);
            return text;
        }
        return text;
    }

    /**
     * Writes the pair count and each key and value; errors are ignored.
     */
    private static void writeKeys(DataOutputStream out)
    {
        try
        {
            int size = keyValues.size();
            out.writeShort(size);
            for (int i = 0; i < size; i++)
            {
                out.writeUTF((String) keyNames.elementAt(i));
                out.writeUTF((String) keyValues.elementAt(i));
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Replaces the pairs with those read; on error none are kept.
     */
    private static void readKeys(DataInputStream in)
    {
        clearKeys();
        try
        {
            short count = in.readShort();
            for (int i = 0; i < count; i++)
            {
                keyNames.addElement(in.readUTF());
                keyValues.addElement(in.readUTF());
            }
        }
        catch (Exception ex)
        {
            clearKeys();
        }
    }

    private static void clearKeys()
    {
        keyNames.removeAllElements();
        keyValues.removeAllElements();
    }

    public static final void setCellFlag(int index, byte flag)
    {
        cellFlags[index] = flag;
    }

    public static final byte defaultVariant(int index)
    {
        return cellFlags[index];
    }

    /**
     * Stores a copy of count two-int entries (null clears it) and, when apply is set, installs it
     * at once.
     */
    public static final void setPalette(int[] colors, int count, boolean apply)
    {
        if (colors == null)
        {
            paletteCopy = null;
        }
        else
        {
            paletteCopy = new int[count << 1];
            System.arraycopy(colors, 0, paletteCopy, 0, count << 1);
        }
        paletteSize = count;
        if (apply)
        {
            setColorTable(paletteCopy, paletteSize);
        }
    }

    /**
     * Empties the frame cache and asks for a collection.
     */
    private static void clearCache()
    {
        cacheBytes = 0;
        cacheList.removeAllElements();
        System.gc();
    }

    /**
     * Serialises the running story for the resume record; readState reads the same order in phases
     * 0 and 4. Only the ranges added after resetGame's built-in ones are written, as (first, last,
     * target).
     */
    private static boolean writeState(DataOutputStream out, boolean unused)
    {
        try
        {
            int regions = regionCount - regionBase;
            out.writeShort(regions);
            for (int i = 0; i < regions * 3; i++)
            {
                out.writeShort(regionTable[regionBase * 3 + i]);
            }
            out.writeInt(wipeTime);
            out.writeInt(wipeDuration);
            out.writeBoolean(true);
            out.writeInt(pendingWipe);
            // The count is written one higher than the entries that follow. The next three values
            // (the current level id, whether the panel stack is empty, and the value for key 900)
            // have the layout of one more step, so readState reads them as the top step and then
            // drops the count by one.
            out.writeByte(stepCount + 1);
            for (int i = 0; i < stepCount; i++)
            {
                out.writeShort(stepValues[i]);
                out.writeBoolean(stepFlags[i]);
                out.writeShort(stepData[i]);
            }
            out.writeShort(downloader.levelId);
            out.writeBoolean(panels.isEmpty());
            out.writeShort(getSaveValue(0, 900));
            // Each label is written as a presence flag, then its text when present.
            for (int i = 0; i < 90; i++)
            {
                boolean present = cellLabels[i] != null;
                out.writeBoolean(present);
                if (present)
                {
                    out.writeUTF(cellLabels[i]);
                }
            }
            out.writeShort(mapCount);
            for (int i = 0; i < mapCount; i++)
            {
                out.writeInt(mapKeys[i]);
                out.writeShort(mapValues[i]);
            }
            for (int i = 0; i < cellFlags.length; i++)
            {
                out.writeByte(cellFlags[i]);
            }
            // -1 marks a missing grid.
            out.writeInt(gridValues == null ? -1 : gridValues.length);
            if (gridValues != null)
            {
                for (int i = 0; i < gridValues.length; i++)
                {
                    out.writeShort(gridValues[i]);
                }
            }
            out.writeInt(GameScreen.defaultColor);
            out.writeInt(GameScreen.defaultTint);
            out.writeInt(GameScreen.defaultAccent);
            out.writeInt(GameScreen.defaultShade);
            downloader.save(out);
            GameScreen.writeState(out);
            out.writeByte(panels.size());
            for (int i = 0; i < panels.size(); i++)
            {
                ((GameScreen) panels.elementAt(i)).saveTo(out);
            }
            // Positive saved values, then -1 as terminator.
            for (int i = 0; i < 20; i++)
            {
                if (savedSlots[i] > 0)
                {
                    out.writeShort(savedSlots[i]);
                }
            }
            out.writeShort(-1);
            out.writeByte(paletteSize);
            for (int i = 0; i < paletteSize; i++)
            {
                out.writeInt(paletteCopy[i << 1]);
                out.writeInt(paletteCopy[(i << 1) + 1]);
            }
            out.writeShort(barTint);
            out.writeShort(iconTint);
            out.writeShort(cursorTint);
            out.writeShort(fillTint);
            out.writeShort(pointerTint);
            out.writeShort(labelTint);
            out.writeShort(extraTint1);
            out.writeShort(extraTint2);
            out.writeBoolean(wideLayout);
            writeKeys(out);
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Restores one phase of the resume state; handleLoaderState calls phases 0 to 4 on successive
     * ticks. Returns false on any error.
     */
    private static boolean readState(int phase, DataInputStream in)
    {
        try
        {
            switch (phase)
            {
                case 0:
                {
                    // Phase 0 resets the game and re-adds the saved ranges, turning (first, last,
                    // target) back into (first, count, target). It then reads timing, steps,
                    // cells, map and grid, and finally drops the step count so the extra entry,
                    // the current level, sits just past it.
                    resetGame();
                    inputMode = 0;
                    short regions = in.readShort();
                    for (int i = 0; i < regions; i++)
                    {
                        short first = in.readShort();
                        addRegion(first, in.readShort() - first + 1, in.readShort());
                    }
                    wipeTime = in.readInt();
                    wipeDuration = in.readInt();
                    // writeState always stores true here, so panel data follows.
                    if (hasSaveData = in.readBoolean())
                    {
                        pendingWipe = in.readInt();
                    }
                    stepCount = in.readByte();
                    for (int i = 0; i < stepCount; i++)
                    {
                        stepValues[i] = in.readShort();
                        stepFlags[i] = in.readBoolean();
                        stepData[i] = in.readShort();
                    }
                    for (int i = 0; i < 90; i++)
                    {
                        if (in.readBoolean())
                        {
                            cellLabels[i] = in.readUTF();
                        }
                    }
                    short entries = in.readShort();
                    mapCount = entries;
                    mapCap = entries;
                    mapKeys = new int[entries];
                    mapValues = new short[mapCap];
                    for (int i = 0; i < mapCount; i++)
                    {
                        mapKeys[i] = in.readInt();
                        mapValues[i] = in.readShort();
                    }
                    for (int i = 0; i < cellFlags.length; i++)
                    {
                        cellFlags[i] = in.readByte();
                    }
                    int gridLength;
                    if ((gridLength = in.readInt()) < 0)
                    {
                        gridValues = null;
                    }
                    else
                    {
                        // The grid is reused when its size matches.
                        if (gridValues.length != gridLength)
                        {
                            gridValues = new short[gridLength];
                        }
                        for (int i = 0; i < gridValues.length; i++)
                        {
                            gridValues[i] = in.readShort();
                        }
                    }
                    GameScreen.defaultColor = in.readInt();
                    GameScreen.defaultTint = in.readInt();
                    GameScreen.defaultAccent = in.readInt();
                    GameScreen.defaultShade = in.readInt();
                    GameScreen.resetState(false);
                    stepCount--;
                    break;
                }
                // Phases 1 to 3 restart the current level from that extra entry through startAux.
                case 1:
                case 2:
                case 3:
                    startAux(stepValues[stepCount], false, stepFlags[stepCount], phase, stepData[stepCount]);
                    break;
                // Phase 4 marks the state live and rebuilds the level runner, the panel statics
                // and the panels. It then reads the saved values up to the -1 terminator (later
                // slots stay 0), palette, tints, layout and keys, and flags the settings for
                // saving.
                case 4:
                {
                    restored = true;
                    if (hasSaveData)
                    {
                        downloader.restore(in);
                        GameScreen.readState(in);
                        panels.removeAllElements();
                        byte count = in.readByte();
                        for (int i = 0; i < count; i++)
                        {
                            GameScreen panel;
                            (panel = new GameScreen(mainFont)).loadFrom(in);
                            panel.dirty = true;
                            panels.addElement(panel);
                        }
                    }
                    hasSaveData = false;
                    short value = 0;
                    for (int i = 0; i < 20; i++)
                    {
                        savedSlots[i] = 0;
                        if (value != -1 && (value = in.readShort()) != -1)
                        {
                            savedSlots[i] = value;
                        }
                    }
                    byte colors;
                    int[] entries = new int[(colors = in.readByte()) << 1];
                    for (int i = 0; i < colors; i++)
                    {
                        entries[i << 1] = in.readInt();
                        entries[(i << 1) + 1] = in.readInt();
                    }
                    setPalette(entries, colors, false);
                    barTint = in.readShort();
                    iconTint = in.readShort();
                    cursorTint = in.readShort();
                    fillTint = in.readShort();
                    pointerTint = in.readShort();
                    labelTint = in.readShort();
                    extraTint1 = in.readShort();
                    extraTint2 = in.readShort();
                    wideLayout = in.readBoolean();
                    readKeys(in);
                    needsSave = true;
                    break;
                }
                default:
                    break;
            }
            return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * Starts a level in phases. 1 marks progress present, loads the built-in level data and script
     * for levels 1 and below, and optionally resets. 2 stores value under key 900 and starts
     * level. 3 finishes any completed level when no saved panels were restored, then gives panels
     * input.
     */
    private static void startAux(int level, boolean reset, boolean flag, int phase, short value)
    {
        switch (phase)
        {
            case 1:
                progressLost = false;
                try
                {
                    if (isNoSave(activeLoader.levelId))
                    {
                        downloader.load(activeLoader.openStream(25200));
                        downloader.loadScript(activeLoader.openStream(25250), 0, true);
                    }
                }
                catch (Exception ex)
                {
                }
                if (reset)
                {
                    resetGame();
                    return;
                }
                break;
            case 2:
                setSaveValue(0, (short) 900, value);
                startLevel(level, flag);
                return;
            case 3:
                if (!hasSaveData)
                {
                    handleDownloadDone();
                }
                setInputMode((byte) 0);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the pending wipe and all panels.
     */
    public static final void resetPanels()
    {
        pendingWipe = 0;
        panels.removeAllElements();
    }

    /**
     * Resets story state: empties steps, panels and the frame cache, re-registers the built-in id
     * ranges and records regionBase where later ranges begin, then resets the level runner, the
     * save map and the grid.
     */
    private static void resetGame()
    {
        stepCount = 0;
        resetPanels();
        clearCache();
        regionCount = 0;
        addRegion(1100, 15, (short) 1100);
        addRegion(1200, 17, (short) 1200);
        addRegion(1300, 3, (short) 1300);
        addRegion(1400, 7, (short) 1400);
        addRegion(1500, 6, (short) 1500);
        addRegion(1600, 9, (short) 1600);
        addRegion(1700, 18, (short) 1700);
        addRegion(1800, 3, (short) 1800);
        addRegion(1900, 3, (short) 1900);
        addRegion(2000, 3, (short) 2000);
        addRegion(2100, 3, (short) 2100);
        addRegion(2200, 3, (short) 2200);
        addRegion(2300, 1, (short) 2300);
        addRegion(2400, 3, (short) 2400);
        addRegion(2500, 2, (short) 2500);
        addRegion(2600, 2, (short) 2600);
        addRegion(2700, 2, (short) 2700);
        addRegion(2800, 1, (short) 2800);
        addRegion(2900, 2, (short) 2900);
        addRegion(3000, 2, (short) 3000);
        addRegion(3100, 15, (short) 3100);
        addRegion(3200, 6, (short) 3200);
        addRegion(3300, 2, (short) 3300);
        addRegion(3400, 1, (short) 3400);
        addRegion(3500, 12, (short) 3500);
        addRegion(3600, 6, (short) 3600);
        addRegion(3700, 9, (short) 3700);
        addRegion(3800, 9, (short) 3800);
        addRegion(3900, 10, (short) 3900);
        addRegion(4000, 4, (short) 4000);
        addRegion(8018, 29, (short) 8018);
        regionBase = regionCount;
        downloader.reset();
        resetLists();
        System.gc();
    }

    /**
     * Pushes a panel, starts its transition, dirties all panels and updates the soft keys for it.
     */
    public static final void pushPanel(GameScreen panel)
    {
        panels.addElement(panel);
        panel.startTransition();
        markPanelsDirty();
        panel.updateCommands();
    }

    public static final GameScreen topPanel()
    {
        if (panels.size() == 0)
        {
            return null;
        }
        return (GameScreen) panels.elementAt(panels.size() - 1);
    }

    /**
     * Topmost panel in state type, any panel for -1, or null.
     */
    public static final GameScreen findPanel(int type)
    {
        for (int i = panels.size() - 1; i >= 0; i--)
        {
            GameScreen panel = (GameScreen) panels.elementAt(i);
            if (type == -1 || panel.getState() == type)
            {
                return panel;
            }
        }
        return null;
    }

    /**
     * Panel directly under panel, or null when panel is at the bottom or not on the stack.
     */
    public static final GameScreen panelBelow(GameScreen panel)
    {
        for (int i = panels.size() - 1; i >= 0; i--)
        {
            if (panels.elementAt(i) == panel)
            {
                if (i > 0)
                {
                    return (GameScreen) panels.elementAt(i - 1);
                }
                return null;
            }
        }
        return null;
    }

    private static void markPanelsDirty()
    {
        for (int i = 0; i < panels.size(); i++)
        {
            ((GameScreen) panels.elementAt(i)).dirty = true;
        }
    }

    /**
     * Registers ids first..first+count-1 as sharing target; (1100, 15, 1100) covers 1100..1114.
     */
    public static final void addRegion(int first, int count, short target)
    {
        int offset = regionCount * 3;
        regionTable[offset] = (short) first;
        regionTable[offset + 1] = (short) (first + count - 1);
        regionTable[offset + 2] = target;
        regionCount++;
    }

    /**
     * Offset of the range holding id, or -1. Negative ids are mapped as -(id + 1), so -1109 looks
     * up 1108.
     */
    private static int findRegion(int id)
    {
        if (id < 0)
        {
            id = -(id + 1);
        }
        int offset = 0;
        for (int i = 0; i < regionCount; i++)
        {
            if (id >= regionTable[offset] && id <= regionTable[offset + 1])
            {
                return offset;
            }
            offset += 3;
        }
        return -1;
    }

    public static final FrameSet getFrameSet(int id)
    {
        return findCachedFrames(id, (byte) 0, -1, (byte) 0);
    }

    /**
     * Cached frames for id after range mapping, or null; it never loads.
     */
    private static FrameSet findCachedFrames(int id, byte kind, int extra, byte variant)
    {
        int region = findRegion(id);
        if (region != -1)
        {
            id = regionTable[region + 2];
        }
        int index;
        if ((index = indexOfCache(id, kind, extra)) != -1)
        {
            Cell cell = (Cell) cacheList.elementAt(index);
            return cell.frames;
        }
        return null;
    }

    public static final void preloadFrames(int id, boolean keep)
    {
        cacheFrame(id, (byte) 0, -1, (byte) 0, keep);
    }

    /**
     * Loads frames for id into the cache. A hit only moves the cell to the front. A keep request
     * first evicts all earlier kept cells. Least recently used cells are evicted until there are
     * fewer than 64 cells and 250000 bytes, and a failed load evicts one more and retries; with
     * the cache empty it shows the out-of-memory error.
     */
    private static void cacheFrame(int id, byte kind, int extra, byte variant, boolean keep)
    {
        if (id == -1)
        {
            return;
        }
        int region = findRegion(id);
        boolean ranged = false;
        if (region != -1)
        {
            id = regionTable[region + 2];
            ranged = true;
        }
        int index;
        if ((index = indexOfCache(id, kind, extra)) != -1)
        {
            Cell cell = (Cell) cacheList.elementAt(index);
            cacheList.removeElementAt(index);
            cacheList.insertElementAt(cell, 0);
            return;
        }
        if (keep)
        {
            for (int i = cacheList.size() - 1; i >= 0; i--)
            {
                Cell cell = (Cell) cacheList.elementAt(i);
                if (cell.keep)
                {
                    evictCache(i);
                }
            }
        }
        while (cacheList.size() >= 64 || cacheBytes >= 250000)
        {
            evictCache(cacheList.size() - 1);
        }
        Cell cell = null;
        do
        {
            if (!ranged)
            {
                FrameSet frames;
                if ((frames = pickArchive(id).getAnimation(id)) != null)
                {
                    cell = new Cell((short) id, frames);
                }
            }
            else
            {
                checkTimeout();
                // checkTimeout keeps the busy frame refreshed during long loads; ranged ids load
                // with their kind and extra.
                FrameSet frames = pickArchive(id).loadFrames(id, kind, extra, (byte) 0);
                cell = new Cell((short) id, kind, extra, frames, regionTable[region]);
            }
            if (cell == null)
            {
                if (cacheList.size() == 0)
                {
                    showOutOfMemory();
                    return;
                }
                evictCache(cacheList.size() - 1);
            }
        }
        while (cell == null);
        cell.keep = keep;
        cacheList.insertElementAt(cell, 0);
        cacheBytes += cell.size();
    }

    /**
     * Removes cell index and subtracts its size.
     */
    private static void evictCache(int index)
    {
        Cell cell = (Cell) cacheList.elementAt(index);
        cacheList.removeElementAt(index);
        System.gc();
        cacheBytes -= cell.size();
    }

    /**
     * Cells match on id, kind and extra; the variant is not part of the key.
     */
    private static int indexOfCache(int id, byte kind, int extra)
    {
        for (int i = 0; i < cacheList.size(); i++)
        {
            Cell cell;
            if ((cell = (Cell) cacheList.elementAt(i)).id == id && cell.kind == kind && cell.extra == extra)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Loads level and its script (level + 50) from the story archive into the level runner,
     * evicting cached frames and retrying until the load succeeds or the cache is empty. It then
     * sets every cell flag to 1 and starts the runner unless restoring or flag is set.
     */
    private static void startLevel(int level, boolean flag)
    {
        countPause();
        progress.deactivate();
        downloader.levelId = (short) level;
        DataInputStream stream = null;
        do
        {
            try
            {
                stream = activeLoader.openStream(level);
                downloader.load(stream);
                downloader.loadScript(activeLoader.openStream(level + 50), 0, false);
            }
            catch (Throwable t)
            {
            }
            if (stream == null)
            {
                if (cacheList.size() == 0)
                {
                    showOutOfMemory();
                    return;
                }
                evictCache(cacheList.size() - 1);
            }
            System.gc();
        }
        while (stream == null);
        System.gc();
        for (int i = 0; i < 90; i++)
        {
            cellFlags[i] = 1;
        }
        if (!hasSaveData && !flag)
        {
            downloader.start((byte) 22);
        }
    }

    public static final boolean isSuspended()
    {
        if (wipeMode != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Starts the covering wipe for the queued style, with 11 picking a style from 1 to 10 at
     * random. Returns false only when nothing is queued.
     */
    public static final boolean startWipe()
    {
        switch (pendingWipe)
        {
            case 0:
                return false;
            case 11:
                pendingWipe = 1 + nextRandom() % 10;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                setWipeMode((byte) 4);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Mode 3 uncovers over 500 ms and closes the top panel unless inMenu is set. Mode 4 covers
     * over 700 ms with the queued style. Anything else ends the wipe and clears inMenu and the
     * style.
     */
    private static void setWipeMode(byte mode)
    {
        wipeTime = 0;
        GameScreen panel = topPanel();
        switch (mode)
        {
            case 3:
                if (panel != null && !inMenu)
                {
                    panel.close();
                }
                wipeDuration = 500;
                break;
            case 4:
                wipeStyle = pendingWipe;
                pendingWipe = 0;
                wipeDuration = 700;
                break;
            default:
                inMenu = false;
                wipeDuration = 0;
                wipeStyle = 0;
                break;
        }
        wipeMode = mode;
    }

    /**
     * Handles the end of a level. While the runner is finished, the next queued level is popped
     * and started. With none left, or after progress was lost, the story ends: state is reset, the
     * resume record deleted, a built-in level above lastSaveId recorded, settings saved and panel
     * 10 shown. Otherwise it loops until the runner is running.
     */
    private static final void handleDownloadDone()
    {
        do
        {
            if (downloader.isFinished())
            {
                resetPanels();
                downloader.reset();
                if (stepCount <= 0 || progressLost)
                {
                    resetGame();
                    progressLost = true;
                    restored = false;
                    deleteRecordsFor(Integer.toString(1));
                    if (currentLevel < 1000 && currentLevel > lastSaveId)
                    {
                        lastSaveId = (short) currentLevel;
                    }
                    writeSaveData();
                    openPanelAlt((short) 10);
                    return;
                }
                stepCount--;
                setSaveValue(0, (short) 900, stepData[stepCount]);
                startLevel(stepValues[stepCount], stepFlags[stepCount]);
            }
        }
        while (!downloader.running);
    }

    /**
     * Copies grid row into slots.
     */
    private static void setSlotsFromTable(int row, short[] slots)
    {
        for (int i = 0; i < 33; i++)
        {
            slots[i] = getGridValue(row, i);
        }
    }

    /**
     * Layers to draw: a fixed base, plus bits 1 to 3 unless full is set, plus the style's bits.
     */
    private static final int buildMask(int style, boolean full)
    {
        int mask = 8126705;
        if (!full)
        {
            mask |= 0xe;
        }
        return mask | maskTable[style];
    }

    /**
     * Extra value for layer index. Layers 8 to 12 take column 5 when their frame id lies in the
     * 3500 range and column 1 in the 3600 range, and -1 otherwise; other layers use
     * slotValueTable.
     */
    private static short slotValue(int index, short[] slots)
    {
        short value = -1;
        if (8 <= index && index <= 12)
        {
            int region = findRegion(slots[slotIndexTable[index]]);
            short target;
            if ((target = regionTable[region + 2]) == 3500)
            {
                value = slots[5];
            }
            else if (target == 3600)
            {
                value = slots[1];
            }
        }
        else if (slotValueTable[index] != -1)
        {
            value = slots[slotValueTable[index]];
        }
        return value;
    }

    /**
     * With a null canvas, loads the next missing layer of character id and returns, so repeated
     * calls fill the cache one layer at a time. With a canvas it draws each masked layer from the
     * cache in layer order. overlay replaces layer 6 with the -1109 frames keyed by column 1.
     */
    public static final void drawCharacter(Canvas2 canvas, short id, int style, int x, int y, boolean full, byte variant,
            boolean overlay)
    {
        setSlotsFromTable(id, slotsToDraw);
        int mask = buildMask(style, full);
        if (canvas == null && slotsToDraw[slotIndexTable[6]] != -1)
        {
            cacheFrame(-1109, (byte) 1, slotsToDraw[1], variant, false);
        }
        for (int i = 0; i <= 22; i++)
        {
            if ((mask & 1 << i) != 0)
            {
                short extra;
                short frameId;
                if (canvas != null && overlay && i == 6 && slotsToDraw[slotIndexTable[i]] != -1)
                {
                    extra = slotsToDraw[1];
                    frameId = -1109;
                }
                else
                {
                    extra = slotValue(i, slotsToDraw);
                    frameId = slotsToDraw[slotIndexTable[i]];
                }
                if (canvas == null)
                {
                    if (!isImageLoaded(frameId, (byte) 1, extra, variant))
                    {
                        cacheFrame(frameId, (byte) 1, extra, variant, false);
                        return;
                    }
                }
                else if (frameId != -1)
                {
                    FrameSet frames;
                    (frames = findCachedFrames(frameId, (byte) 1, extra, variant)).drawPart(canvas,
                            frames.findFrame(frameId), x, y, true, variant);
                }
            }
        }
    }

    /**
     * True when every masked layer is cached and, when layer 6 is used, the -1109 frames are too.
     */
    public static final boolean isCharacterLoaded(int id, byte variant, int style, boolean full)
    {
        setSlotsFromTable(id, slotsToCheck);
        int mask = buildMask(style, full);
        for (int i = 0; i <= 22; i++)
        {
            if ((mask & 1 << i) != 0 && !isImageLoaded(slotsToCheck[slotIndexTable[i]], (byte) 1, slotValue(i, slotsToCheck), variant))
            {
                return false;
            }
        }
        if (slotsToCheck[slotIndexTable[6]] != -1 && !isImageLoaded(-1109, (byte) 1, slotsToCheck[1], variant))
        {
            return false;
        }
        return true;
    }

    /**
     * Whether the frames for id, after range mapping, are cached; -1 means no layer and counts as
     * loaded.
     */
    public static final boolean isImageLoaded(int id, byte kind, int extra, byte variant)
    {
        if (id == -1)
        {
            return true;
        }
        int region;
        if ((region = findRegion(id)) != -1)
        {
            id = regionTable[region + 2];
        }
        if (indexOfCache(id, kind, extra) != -1)
        {
            return true;
        }
        return false;
    }

    /**
     * Loads the overlay frames if needed and asks the top panel to load its resources.
     */
    private static void refreshPanel()
    {
        if (needsHudFrames())
        {
            setHudLoaded(true);
        }
        GameScreen panel;
        if ((panel = topPanel()) != null)
        {
            panel.loadResources();
        }
    }

    /**
     * Stops progress and opens the exit menu (35) with panel input blocked, unless a remote
     * exchange is pending on the top panel.
     */
    public static final void showExitPanel()
    {
        progress.deactivate();
        if (topPanel() != null && GameScreen.remoteMode && GameScreen.remotePending)
        {
            return;
        }
        setInputMode((byte) 1);
        openMenuAt(35);
    }

    /**
     * Sets the input mode and marks the top panel for redraw.
     */
    private static void setInputMode(byte mode)
    {
        inputMode = mode;
        if (topPanel() != null)
        {
            topPanel().dirty = true;
            GameScreen.redraw = true;
        }
    }

    /**
     * Queues a level step; at most 12 fit.
     */
    public static final void addStep(short value, boolean flag, short data)
    {
        stepValues[stepCount] = value;
        stepData[stepCount] = data;
        stepFlags[stepCount++] = flag;
    }

    /**
     * Stores the instance that init hands to progress.
     */
    public Game(MainCanvas canvas)
    {
        instance = this;
    }

    /**
     * Same as loadBytes.
     */
    public static byte[] readBytesFor(int id)
    {
        return loadBytes(id);
    }

    /**
     * Called from the input thread; keys beyond 20 are dropped until update drains the buffer.
     */
    public final void pushKey(int key)
    {
        synchronized (keyBuffer)
        {
            if (keyCount < 20)
            {
                keyBuffer[keyCount++] = key;
            }
        }
    }

    /**
     * Draws one frame. Pending busy frames, or busy play, draw only the HUD, and a paused game
     * draws nothing. Otherwise the current state is drawn, then the soft keys, except on the
     * splash, during a wipe or while a panel transition is pending. Any throwable switches to the
     * error screen.
     */
    public final void paintFrame(Canvas2 canvas)
    {
        lastFrameTime = MainCanvas.getElapsedMillis();
        if (pauseCount > 0 && screenState != 17)
        {
            drawHud(canvas);
            // At most one more busy frame is drawn: a count of 5 becomes 4, is cut to 1, then
            // reaches 0 on the next paint.
            if (--pauseCount > 1)
            {
                pauseCount = 1;
            }
            return;
        }
        if (busy && screenState == -5 && screenState != 17)
        {
            drawHud(canvas);
            return;
        }
        if (!paused)
        {
            try
            {
                switch (screenState)
                {
                    case -10:
                        FontManager.setPainter(canvas);
                        canvas.setColor(0);
                        screen.draw(canvas);
                        break;
                    case -5:
                        synchronized (saveLock)
                        {
                            if (busy)
                            {
                                drawHud(canvas);
                                return;
                            }
                            GameScreen panel = topPanel();
                            boolean drawPanel = true;
                            // The panel is not drawn while the covering wipe is still running.
                            if (wipeMode == 4 && wipeTime < wipeDuration)
                            {
                                drawPanel = false;
                            }
                            if (drawPanel)
                            {
                                GameScreen.paintTransition(canvas);
                            }
                            if (GameScreen.isTransitionPending())
                            {
                                drawPanel = false;
                            }
                            if (panel != null && drawPanel)
                            {
                                panel.paint(canvas);
                            }
                            // For wipe coverage, the uncovering wipe counts down, except styles 9
                            // and 10, which take their direction from wipeMode. The covering
                            // wipe's total is cut by 200 ms, so the screen stays fully covered for
                            // its last 200 ms.
                            if (wipeMode != 0 && wipeDuration != 0)
                            {
                                int done = wipeTime;
                                int total = wipeDuration;
                                if (wipeMode == 3)
                                {
                                    if (wipeStyle != 9 && wipeStyle != 10)
                                    {
                                        done = total - wipeTime;
                                    }
                                }
                                else
                                {
                                    total -= 200;
                                }
                                if (done > total)
                                {
                                    done = total;
                                }
                                canvas.setColor(0);
                                drawTransition(canvas, done, total);
                            }
                            break;
                        }
                    case -3:
                    {
                        MenuList menu;
                        // Tip-mode menus show the tip box instead of items; painting a menu allows
                        // it to take keys.
                        if ((menu = currentMenu()).getMode() == 4)
                        {
                            GameScreen.paintBackground(canvas);
                            drawTip(canvas, menu.caption);
                        }
                        else
                        {
                            GameScreen.paintBackground(canvas);
                            menu.paint(canvas);
                        }
                        menuDirty = true;
                        break;
                    }
                    case -2:
                    case 12:
                    case 14:
                        drawHud(canvas);
                        break;
                    case 1:
                    {
                        setCommands(-1, -1);
                        canvas.setColor(16777215);
                        canvas.fillRect(0, 0, 240, 300);
                        if (overlayFrame != null)
                        {
                            overlayFrame.drawFrame(canvas, 0, (240 - overlayFrame.getWidth(0)) / 2, 51);
                        }
                        // Progress bar over six loading stages: stage 3 fills 3*180/6 - 2 = 88 px.
                        int step = stateStep;
                        if (step > 6)
                        {
                            step = 6;
                        }
                        if (step >= 0)
                        {
                            int width = step * 180 / 6 - 2;
                            canvas.setColor(0);
                            canvas.drawRect(28, 264, 180, 5);
                            canvas.setColor(16711680);
                            canvas.fillRect(29, 265, width, 4);
                        }
                        // Tells update that the loading screen has been shown.
                        loadingScreen = true;
                        break;
                    }
                    case 17:
                        setCommands(-1, -1);
                        canvas.setColor(16777215);
                        canvas.fillRect(0, 0, 240, 300);
                        // Without fonts the error cannot be shown, so the application stops.
                        if (mainFont != null)
                        {
                            mainFont.drawText(canvas, errorLabel + "\n" + memoryLabel, 5, 5, 230);
                            break;
                        }
                        SDKMIDlet.stopRunning();
                        break;
                    case 20:
                        GameScreen.paintBackground(canvas);
                        overlayMenu.paint(canvas);
                        break;
                    default:
                        break;
                }
                if (screenState != -10)
                {
                    if (screenState == -5)
                    {
                        if (wipeMode != 0)
                        {
                            drawDone = true;
                            return;
                        }
                        if (topPanel() != null && GameScreen.isTransitionPending())
                        {
                            drawDone = true;
                            return;
                        }
                    }
                    pushClip(canvas);
                    canvas.setClip(0, 0, 240, 300);
                    drawSoftKey(canvas, true, leftSoftKey);
                    drawSoftKey(canvas, false, rightSoftKey);
                    popClip(canvas);
                }
                drawDone = true;
            }
            catch (Throwable t)
            {
                showError("draw error", t.toString());
            }
        }
    }

    // Draws the black wipe pattern selected by wipeStyle, covering done/total of the screen
    private static void drawTransition(Canvas2 canvas, int done, int total)
    {
        switch (wipeStyle)
        {
            // Style 1: bands from top and bottom meet at 150 px.
            case 1:
            {
                int size = Math.min(done * 150 / total, 150);
                canvas.fillRect(0, 0, 240, size);
                canvas.fillRect(0, 300 - size, 240, size);
                break;
            }
            // Style 2: eight 30-px columns fill from both edges toward the centre, one pair per
            // quarter of the time, with the current pair growing downward. At 60%, two columns per
            // side are full and the third is 120 px tall.
            case 2:
            {
                int columns = (done << 2) / total;
                int size = Math.min((done << 2) % total * 300 / total, 300);
                if (columns > 0)
                {
                    canvas.fillRect(0, 0, columns * 30, 300);
                    canvas.fillRect((8 - columns) * 30, 0, columns * 30, 300);
                }
                canvas.fillRect(columns * 30, 0, 30, size);
                canvas.fillRect((7 - columns) * 30, 0, 30, size);
                break;
            }
            // Style 3: four 75-px bands grow downward together.
            case 3:
            {
                int size = Math.min(done * 75 / total, 75);
                for (int y = 0; y < 300; y += 75)
                {
                    canvas.fillRect(0, y, 240, size);
                }
                break;
            }
            // Style 4: four 60-px columns grow rightward together.
            case 4:
            {
                int size = Math.min(done * 60 / total, 60);
                for (int x = 0; x < 240; x += 60)
                {
                    canvas.fillRect(x, 0, size, 300);
                }
                break;
            }
            // Style 5: rows 38 px high of blocks spaced 76 px apart grow rightward, each row
            // offset by 38 px from the one above.
            case 5:
            {
                int size = Math.min(done * 76 / total, 76);
                int y = -2;
                int odd = 0;
                while (y < 300)
                {
                    for (int x = -44 + odd * 38; x < 240; x += 76)
                    {
                        canvas.fillRect(x, y, size, 38);
                    }
                    y += 38;
                    odd = 1 - odd;
                }
                break;
            }
            // Style 6: 30-px columns of blocks spaced 60 px apart grow downward, every other
            // column offset by 30 px.
            case 6:
            {
                int size = Math.min(done * 60 / total, 60);
                int x = 0;
                int odd = 0;
                while (x < 240)
                {
                    for (int y = -30 + odd * 30; y < 300; y += 60)
                    {
                        canvas.fillRect(x, y, 30, size);
                    }
                    x += 30;
                    odd = 1 - odd;
                }
                break;
            }
            case 7:
            {
                // Spiral of squares from the outside in
                int size = Math.min(38, 30);
                // The squares are 30 px on an 8 by 10 grid; count of the 80 squares are drawn,
                // turning at each edge and shrinking the bounds behind.
                int maxCol = (240 + (size - 1)) / size;
                int maxRow = (300 + (size - 1)) / size;
                int left = 240 - maxCol * size >> 1;
                int top = 300 - maxRow * size >> 1;
                int count = Math.min(done * maxCol * maxRow / total, maxCol * maxRow);
                int col = 0;
                int row = 0;
                int dx = 1;
                int dy = 0;
                int minCol = 0;
                maxCol--;
                int minRow = 0;
                maxRow--;
                while (count-- > 0)
                {
                    canvas.fillRect(left + col * size, top + row * size, size, size);
                    if (dx > 0 && col + 1 > maxCol)
                    {
                        dx = 0;
                        dy = 1;
                        minRow++;
                    }
                    else if (dx < 0 && col - 1 < minCol)
                    {
                        dx = 0;
                        dy = -1;
                        maxRow--;
                    }
                    else if (dy > 0 && row + 1 > maxRow)
                    {
                        dy = 0;
                        dx = -1;
                        maxCol--;
                    }
                    else if (dy < 0 && row - 1 < minRow)
                    {
                        dy = 0;
                        dx = 1;
                        minCol++;
                    }
                    col += dx;
                    row += dy;
                }
                break;
            }
            // Style 8: eight columns fill left to right, the current one growing up from the
            // bottom.
            case 8:
            {
                int columns = (done << 3) / total;
                int size = Math.min((done << 3) % total * 300 / total, 300);
                if (columns > 0)
                {
                    canvas.fillRect(0, 0, columns * 30, 300);
                }
                canvas.fillRect(columns * 30, 300 - size, 30, size);
                break;
            }
            // Style 9: a diagonal edge moving one 30-px step per row; covering fills left of it
            // and uncovering fills right of it.
            case 9:
            {
                int size = Math.min(38, 30);
                int cols = (240 + (size - 1)) / size;
                int rows = (300 + (size - 1)) / size;
                int y = 300 - rows * size >> 1;
                int x = done * (cols + rows) * size / total - rows * size;
                while (y < 300)
                {
                    if (wipeMode == 4)
                    {
                        if (x > 0)
                        {
                            canvas.fillRect(0, y, x, size);
                        }
                    }
                    else if (wipeMode == 3 && x < 240)
                    {
                        canvas.fillRect(x, y, 240 - x, size);
                    }
                    y += size;
                    x += size;
                }
                break;
            }
            // Style 10: the centre column at x 105 leads, and four columns on each side trail by
            // 30 px each. Covering grows down from the top; uncovering clears from the top down.
            case 10:
            {
                int size = Math.min(38, 30);
                int sideColumns = ((240 - size >> 1) + size - 1) / size;
                int edge = done * (300 + sideColumns * size) / total;
                int center = 240 - size >> 1;
                if (wipeMode == 4)
                {
                    if (edge > 0)
                    {
                        canvas.fillRect(center, 0, size, edge);
                    }
                    int height = edge - size;
                    int column = 0;
                    while (column < sideColumns)
                    {
                        if (height > 0)
                        {
                            canvas.fillRect(center + (column + 1) * size, 0, size, height);
                            canvas.fillRect(center - (column + 1) * size, 0, size, height);
                        }
                        column++;
                        height -= size;
                    }
                    break;
                }
                if (wipeMode == 3)
                {
                    if (edge < 300)
                    {
                        canvas.fillRect(center, edge, size, 300 - edge);
                    }
                    int top = edge - size;
                    int column = 0;
                    while (column < sideColumns)
                    {
                        if (top < 300)
                        {
                            canvas.fillRect(center + (column + 1) * size, top, size, 300 - top);
                            canvas.fillRect(center - (column + 1) * size, top, size, 300 - top);
                        }
                        column++;
                        top -= size;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Saves the resume state unless a story is starting or restoring or an error was shown, and
     * always writes the settings.
     */
    public static void saveOnPause()
    {
        if (screenState != 14 && screenState != 12 && !errorShown)
        {
            saveAndWait(true);
        }
        writeSaveData();
    }

    /**
     * Links the singleton to progress and reads the demo properties: Demo-Time seconds become
     * demoTimeMs, and timedDemo ends up following the demo property alone. Then it enters the
     * loading state.
     */
    public final void init()
    {
        lastCallTime = MainCanvas.getElapsedMillis();
        (progress = Progress.getInstance()).setOwner(instance);
        demoMode = SDKMIDlet.appProperty("SHS09Demo") != null;
        String demoTime;
        if ((demoTime = SDKMIDlet.appProperty("Demo-Time")) != null)
        {
            try
            {
                int seconds = Integer.parseInt(demoTime);
                timedDemo = true;
                demoTimeMs = seconds * 1000;
            }
            catch (Exception ex)
            {
            }
        }
        timedDemo = SDKMIDlet.appProperty("SHS09Demo") != null;
        switchScreen((byte) 1);
    }

    /**
     * Stops drawing and, during play, queues the exit menu.
     */
    public static void pause()
    {
        paused = true;
        handleExit();
    }

    /**
     * Restarts the idle timer, makes update wait for a full repaint, and reinstalls the palette
     * for play or menus; the loading state is left as is.
     */
    public static void resume()
    {
        paused = false;
        idleMs = 180000;
        drawDone = false;
        if (screenState != 1)
        {
            if (screenState == -5)
            {
                setPanelMode((byte) 4);
                markPanelsDirty();
                return;
            }
            setPanelMode((byte) 3);
        }
    }

    /**
     * Runs one tick: drains keys, clamps elapsed, saves pending settings, advances the blink and
     * the current state, then increments stateStep. Ticks are skipped until a paint has completed,
     * but lastCallTime still moves, so waiting time does not pile up.
     */
    public final void update(long now)
    {
        int elapsed = (int) (now - lastCallTime);
        frame:
        if (drawDone)
        {
            try
            {
                // Keys pressed during the first two ticks of menus 23 and 24 are discarded.
                if (screenState == -3 && (menuStack[stackTop] == 24 || menuStack[stackTop] == 23) && stateStep <= 1)
                {
                    keyCount = 0;
                }
                synchronized (keyBuffer)
                {
                    for (int i = 0; i < keyCount; i++)
                    {
                        int key;
                        // Two key codes are normalised before dispatch.
                        if ((key = keyBuffer[i]) == 16)
                        {
                            key = 32;
                        }
                        else if (key == 524288)
                        {
                            key = 64;
                        }
                        if (screenState != 1)
                        {
                            idleMs = 180000;
                            // Any select key stops the soft key blink.
                            if (key == 32 || key == 4096 || key == 16)
                            {
                                setBlink(0, -1);
                            }
                            switch (screenState)
                            {
                                // Splash: key variants are translated into the splash's codes;
                                // other keys are ignored.
                                case -10:
                                {
                                    int code;
                                    if (key == 64 || key == 524288)
                                    {
                                        code = 524288;
                                    }
                                    else if (key == 32 || key == 4096 || key == 16)
                                    {
                                        code = 16;
                                    }
                                    else if (key == 4 || key == 2048)
                                    {
                                        code = 4;
                                    }
                                    else if (key == 1 || key == 512)
                                    {
                                        code = 1;
                                    }
                                    else if (key == 8 || key == 8192)
                                    {
                                        code = 8;
                                    }
                                    else if (key == 2 || key == 32768)
                                    {
                                        code = 2;
                                    }
                                    else
                                    {
                                        break;
                                    }
                                    screen.keyPressed(code);
                                    break;
                                }
                                // Play: keys are ignored while busy, in the exit menu, during a
                                // wipe or while a transition is pending. Back opens the exit menu,
                                // except on panel state 21 or while a remote exchange is pending.
                                // Other keys reach the top panel only while the level runner runs
                                // and the panel is open.
                                case -5:
                                    if (!busy)
                                    {
                                        if (inputMode == 0)
                                        {
                                            boolean blocked = false;
                                            GameScreen panel = topPanel();
                                            if (isSuspended())
                                            {
                                                blocked = true;
                                            }
                                            if (GameScreen.isTransitionPending())
                                            {
                                                blocked = true;
                                            }
                                            if (!blocked)
                                            {
                                                if (key != 64 && key != 524288
                                                        || panel != null && panel.getState() == 21
                                                        || panel != null && panel.getState() == 4 && GameScreen.remoteMode
                                                                && GameScreen.remotePending)
                                                {
                                                    if (panel != null && downloader.running && !panel.isClosed())
                                                    {
                                                        panel.onKey(key);
                                                    }
                                                    break;
                                                }
                                                showExitPanel();
                                            }
                                        }
                                    }
                                    break;
                                // Menus take keys only after being painted: select runs the
                                // selected op, back runs backAction when it is non-negative, and
                                // other keys navigate.
                                case -3:
                                    if (menuDirty)
                                    {
                                        MenuList menu = currentMenu();
                                        if (key != 32 && key != 4096 && key != 16)
                                        {
                                            if (key != 64 && key != 524288)
                                            {
                                                menu.handleKey(key);
                                                break;
                                            }
                                            if (menu.backAction >= 0)
                                            {
                                                runOp(menu.backAction);
                                            }
                                            break;
                                        }
                                        runOp((short) menu.getSelected());
                                    }
                                    break;
                                case 17:
                                    if (key == 128)
                                    {
                                        SDKMIDlet.stopRunning();
                                    }
                                    break;
                                // Hint: select moves on to starting the story.
                                case 20:
                                    overlayMenu.handleKey(key);
                                    if (key != 32 && key != 4096 && key != 16)
                                    {
                                        break;
                                    }
                                    switchScreen((byte) 12);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    keyCount = 0;
                }
                // elapsed is capped at 1500 ms, and a negative value (a clock jump backward) also
                // becomes 1500.
                if (elapsed > 1500L || elapsed < 0)
                {
                    elapsed = 1500;
                }
                if (needsSave)
                {
                    writeSaveData();
                }
                totalTime += elapsed;
                screenTime += elapsed;
                // The blink phase advances once its time is up, alternating 750 and 250 ms.
                if (blinkPhase >= 0 && (blinkElapsed += elapsed) > blinkTimes[blinkPhase])
                {
                    if (++blinkPhase >= blinkTimes.length)
                    {
                        blinkPhase = 0;
                    }
                    blinkElapsed = 0;
                }
                switch (screenState)
                {
                    // When the splash ends, the main menu 24 opens.
                    case -10:
                        if (screen.isActive())
                        {
                            screen.update();
                            break;
                        }
                        openMenuAt(24);
                        break;
                    // Play tick under saveLock. Busy ticks only refresh resources; otherwise panel
                    // steps are capped at 250 ms.
                    case -5:
                        synchronized (saveLock)
                        {
                            if (busy)
                            {
                                refreshPanel();
                            }
                            else
                            {
                                int step = elapsed;
                                if (elapsed > 250)
                                {
                                    step = 250;
                                }
                                GameScreen panel = topPanel();
                                boolean advance;
                                if (wipeMode == 0)
                                {
                                    advance = true;
                                }
                                else
                                {
                                    GameScreen top;
                                    // On the first tick of a covering wipe, any pending transition
                                    // is settled and the top panel is switched to mode 10.
                                    if (wipeTime == 0 && !inMenu && wipeMode == 4 && (top = topPanel()) != null)
                                    {
                                        if (GameScreen.isTransitionPending())
                                        {
                                            GameScreen.flushTransition();
                                        }
                                        top.setMode((byte) 10);
                                    }
                                    if (wipeMode == 3)
                                    {
                                        markPanelsDirty();
                                    }
                                    // The end of covering switches to uncovering and lets panels
                                    // advance on that tick; the end of uncovering finishes the
                                    // wipe.
                                    if (wipeTime >= wipeDuration)
                                    {
                                        switch (wipeMode)
                                        {
                                            case 3:
                                                setWipeMode((byte) 0);
                                                advance = false;
                                                break;
                                            case 4:
                                                setWipeMode((byte) 3);
                                                advance = true;
                                                break;
                                            default:
                                                advance = false;
                                                break;
                                        }
                                    }
                                    else
                                    {
                                        if ((wipeTime += step) > wipeDuration)
                                        {
                                            wipeTime = wipeDuration;
                                        }
                                        advance = false;
                                    }
                                }
                                switch (inputMode)
                                {
                                    case 0:
                                        // Panel transitions update first. Otherwise the top panel
                                        // runs, unless a wipe is in progress and this is not its
                                        // advancing tick. A ready result goes to the level runner,
                                        // or stops it when the runner is paused.
                                        if (GameScreen.isTransitionPending() && !isSuspended())
                                        {
                                            GameScreen.updateTransition(step);
                                        }
                                        else if (panel != null)
                                        {
                                            if (!isSuspended() || advance)
                                            {
                                                panel.update(step);
                                                if (panel.isResultReady())
                                                {
                                                    panel.clearResultReady();
                                                    if (!downloader.paused)
                                                    {
                                                        panel.writeResult(downloader);
                                                    }
                                                    else
                                                    {
                                                        downloader.running = false;
                                                    }
                                                }
                                            }
                                            // A closed panel is popped, and the one below is
                                            // restarted and refreshed.
                                            if (panel.isClosed())
                                            {
                                                int last = panels.size() - 1;
                                                panels.removeElementAt(last);
                                                if (last > 0)
                                                {
                                                    GameScreen below;
                                                    (below = topPanel()).startTransition();
                                                    below.layoutMenus();
                                                    below.dirty = true;
                                                    below.updateCommands();
                                                }
                                            }
                                        }
                                        handleDownloadDone();
                                        break;
                                    default:
                                        break;
                                }
                                // Overlay frames are freed when no overlay shows.
                                if (!GameScreen.isTransitionOverlay())
                                {
                                    setHudLoaded(false);
                                }
                            }
                            GameScreen top;
                            // busy is recomputed from the overlay frames and the top panel's
                            // resources; an exit queued while busy opens once idle.
                            if (!(busy = needsHudFrames() ? true : (top = topPanel()) != null ? top.hasPendingResources() : false)
                                    && exitPending)
                            {
                                showExitPanel();
                                exitPending = false;
                            }
                            // Timed demo: when time runs out, settings are saved and the demo end
                            // panel is shown.
                            if (timedDemo && (demoTimeMs -= elapsed) <= 0)
                            {
                                needsSave = true;
                                switchScreen((byte) -3);
                                openPanelAlt((short) 11);
                            }
                            break;
                        }
                    case -3:
                        // Menu tick: the download is polled. On success, menu 13 loads the
                        // download list and menu 14 imports a save (failure shows panel 2, full
                        // slots panel 3); otherwise the menu's second item id runs as an op. On
                        // failure the first item id runs. The download state is cleared
                        // afterwards.
                        synchronized (saveLock)
                        {
                            short status = stepDownload(elapsed);
                            switch (status)
                            {
                                case 3:
                                {
                                    short menuId = menuStack[stackTop];
                                    boolean handled;
                                    switch (menuId)
                                    {
                                        case 13:
                                            downloadIds = null;
                                            downloadNames = null;
                                            downloadCount = 0;
                                            loadDownloadList();
                                            removeUnlisted();
                                            handled = false;
                                            break;
                                        case 14:
                                        {
                                            int result;
                                            if ((result = importSave(pendingData)) == 0)
                                            {
                                                openPanelAlt((short) 2);
                                                handled = true;
                                                break;
                                            }
                                            if (result == 4)
                                            {
                                                pendingData = null;
                                                openPanelAlt((short) 3);
                                                handled = true;
                                                break;
                                            }
                                            handled = false;
                                            break;
                                        }
                                        default:
                                            handled = false;
                                            break;
                                    }
                                    if (!handled)
                                    {
                                        runOp(readScriptValue(menuStack[stackTop], 1));
                                    }
                                    resetDownload();
                                    pendingData = null;
                                    downloadState = 0;
                                    break;
                                }
                                case 4:
                                    resetDownload();
                                    pendingData = null;
                                    runOp(readScriptValue(menuStack[stackTop], 0));
                                    downloadState = 0;
                                    break;
                                default:
                                    break;
                            }
                            // The op may have left the menu screen or emptied the stack.
                            if (screenState != -3)
                            {
                                break;
                            }
                            if (stackTop < 0)
                            {
                                break;
                            }
                            // Menu 24 plays resource 8001 once, after it has been painted.
                            if (menuStack[stackTop] == 24 && !helpShown && menuDirty)
                            {
                                startSound((short) 8001, false);
                                helpShown = true;
                            }
                            MenuList menu = findMenu(menuStack[stackTop]);
                            if (menu.getMode() == 4)
                            {
                                advanceTip(elapsed);
                            }
                            break;
                        }
                    // Shutdown stops the application on the second tick, after one frame has been
                    // drawn.
                    case -2:
                        switch (stateStep)
                        {
                            case 1:
                                SDKMIDlet.stopRunning();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                    {
                        // Loading waits until the loading screen has been painted; break frame
                        // leaves the tick without advancing stateStep.
                        if (!loadingScreen)
                        {
                            break frame;
                        }
                        int step = stateStep;
                        checkTimeout();
                        switch (step)
                        {
                            // Stage 0 turns on resource caching, loads the logo, opens the
                            // built-in archive, starts the network and creates the 240-px
                            // offscreen image.
                            case 0:
                            {
                                cacheEnabled = true;
                                overlayFrame = defaultLoader.getAnimation(8017);
                                defaultLoader.open(-1);
                                network.init();
                                GameImage image = currentImage = FontManager.createBlankImage(240);
                                Canvas2 bufferCanvas;
                                (bufferCanvas = new Canvas2()).setGraphics(image.image.getGraphics());
                                currentCanvas = bufferCanvas;
                                startTime = MainCanvas.getElapsedMillis();
                                break;
                            }
                            // Stage 1 creates the fonts and loads the main one.
                            case 1:
                                try
                                {
                                    mainFont = new TextRenderer();
                                    largeFont = new TextRenderer();
                                    titleFont = new TextRenderer();
                                    smallFont = new TextRenderer();
                                    labelFont = new TextRenderer();
                                    mainFont.load(defaultLoader.openStream(56), 0);
                                    mainFont.spacing = 1;
                                    break;
                                }
                                catch (Exception ex)
                                {
                                    break;
                                }
                            case 2:
                            {
                                titleFont.load(defaultLoader.openStream(60), 0);
                                titleFont.spacing = 1;
                                largeFont.load(defaultLoader.openStream(58), 0);
                                largeFont = mainFont;
                                largeFont.spacing = 1;
                                smallFont.load(defaultLoader.openStream(59), 1);
                                smallFont.spacing = 1;
                                labelFont.load(defaultLoader.openStream(57), 0);
                                labelFont.spacing = 1;
                                mainFont.link(smallFont, '~');
                                mainFont.link(titleFont, '`');
                                titleFont.link(mainFont, ';');
                                titleFont.link(smallFont, '~');
                                smallFont.link(mainFont, ';');
                                smallFont.link(titleFont, '`');
                                if (!hasLoaded())
                                {
                                    try
                                    {
                                        stringTable = loadBytes(1);
                                        DataInputStream in;
                                        (in = new DataInputStream(new ByteArrayInputStream(stringTable))).readInt();
                                        in.readBoolean();
                                        in.readShort();
                                        loadedCount = in.readShort();
                                    }
                                    catch (Exception ex)
                                    {
                                    }
                                }
                                readHeader(defaultLoader.openStream(3));
                                networkEnabled = !"yes".equals(SDKMIDlet.appProperty("SHS09NetworkDisabled"));
                                setFlagBit((short) 1, networkEnabled);
                                readSpriteTable(defaultLoader.openStream(2));
                                break;
                            }
                            case 3:
                                (hudFrames = new FrameSet()).load(openResource(4));
                                (pageFrames = new FrameSet()).load(openResource(51));
                                break;
                            case 4:
                                setSoundEnabled(false, false);
                                if (!readSaveData())
                                {
                                    scanSaves();
                                }
                                break;
                            case 5:
                                progressLost = true;
                                downloader.reset();
                                resetLists();
                                setInputMode((byte) 1);
                                break;
                            case 6:
                            {
                                try
                                {
                                    ByteArrayInputStream stream;
                                    progressLost = (stream = openRecordStream(1)) == null || stream.available() == 0;
                                }
                                catch (Throwable t)
                                {
                                    deleteRecordsFor(Integer.toString(1));
                                }
                                spriteColorsCopy = new int[spriteColorCount];
                                System.arraycopy(spriteColors, 0, spriteColorsCopy, 0, spriteColorCount);
                                frameSets[0] = hudFrames;
                                sprites[20].setBounds(0, 136, 240, 150);
                                SpriteFrame background;
                                (background = sprites[2]).setBounds(0, 0, 240, 300);
                                GameScreen.computePanel(background);
                                sprites[31].setBounds(0, 0, 240, 300);
                                sprites[31].getPartRect(47, layoutRect);
                                sprites[66].setBounds(0, layoutRect[1], 240, layoutRect[3]);
                                loadPending = true;
                                ensureLoaded();
                                setFlagBit((short) 2, screen.hasGames());
                                screen = null;
                            }
                            default:
                                screenReady = true;
                                cacheEnabled = false;
                                cachedId = -1;
                                cacheData = null;
                                break;
                        }
                        if (MainCanvas.getElapsedMillis() - startTime > 3000L && screenReady)
                        {
                            if (timedDemo && demoTimeMs <= 0)
                            {
                                switchScreen((byte) -3);
                                openPanelAlt((short) 11);
                                break;
                            }
                            openMenuAt(23);
                        }
                        break;
                    }
                    case 12:
                        switch (stateStep)
                        {
                            case 0:
                                activeLoader = null;
                                hasSaveData = false;
                                break;
                            case 1:
                                deleteRecordsFor(Integer.toString(1));
                                break;
                            case 2:
                                if (isNoSave(pendingLevel))
                                {
                                    (activeLoader = defaultLoader).levelId = pendingLevel;
                                    currentLevel = pendingLevel;
                                }
                                else
                                {
                                    (activeLoader = new Archive()).levelId = pendingLevel;
                                    currentLevel = pendingLevel;
                                    int index = findSaveIndex(pendingLevel);
                                    if (!activeLoader.open(slotKeys[index]))
                                    {
                                        deleteSave(index);
                                        activeLoader = null;
                                        openPanelAlt((short) 5);
                                        break;
                                    }
                                }
                                pendingLevel = -1;
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            {
                                int phase;
                                if ((phase = stateStep - 3) == 1)
                                {
                                    inMenu = true;
                                    pendingWipe = 1;
                                    startWipe();
                                    setPalette(null, 0, true);
                                    downloader = new Downloader();
                                    GameScreen.resetState(true);
                                    break;
                                }
                                int level = 25001;
                                if (activeLoader.levelId == 1)
                                {
                                    level = 25101;
                                }
                                startAux(level, true, false, phase - 1, (short) 0);
                                restored = true;
                                break;
                            }
                            case 8:
                                writeSaveData();
                                break;
                            case 9:
                                switchScreen((byte) -5);
                                topPanel().updateCommands();
                                break;
                            default:
                                break;
                        }
                        System.gc();
                        break;
                    case 14:
                        handleLoaderState();
                        System.gc();
                        break;
                    default:
                        break;
                }
                stateStep++;
                if (screenState != 1 && (idleMs -= elapsed) < 0)
                {
                    handleExit();
                }
            }
            catch (Throwable t)
            {
                showError("tick error", t.toString());
            }
        }
        lastCallTime = now;
    }
}
