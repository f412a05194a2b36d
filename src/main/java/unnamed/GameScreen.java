/*
 * Runs one full-screen panel in one of five states picked by its start methods: a short timed
 * notice (2), a speech or choice dialog over a painted scene (4), a title card (16), multi-tap
 * text entry (21) and a rotating ring of items with a scoring HUD (25). hasPendingResources and
 * loadResources check and fetch the images a state needs, update advances its timers, paint draws
 * it, onKey consumes keys, and writeResult hands the outcome to a Downloader once isResultReady or
 * isClosed turns true. Most fields are static, so every instance shares one dialog box, one scene,
 * one ring and one key history, and the code reaches other instances through Game.findPanel. A
 * separate static state machine (queueMode, updateTransition, applyMode) walks transitionScript to
 * animate changes between display modes. writeState/readState and saveTo/loadFrom persist static
 * and per-instance fields in a fixed order that each reader must mirror exactly.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameScreen {
    /**
     * Per-row clip rectangles of the scene panel, indexed by sceneRow 0 to 4 and relative to
     * panelX/panelY. Row 0 is one pixel wide, which paintScenePanel treats as hidden, and row 4
     * also gives computePanel the full panel size of 240 by 100.
     */
    private static short[] boundsLeft;
    private static short[] boundsTop;
    private static short[] boundsRight;
    private static short[] boundsBottom;
    /**
     * Pixel offsets, one per tier 0 to 9, of the bonus-tier markers drawn relative to the corner
     * of the ring HUD's score box.
     */
    private static short[] tierDx;
    private static short[] tierDy;
    /**
     * Sky palettes stored as consecutive triples of top colour, horizon colour and ground colour,
     * read at skyPalette * 3; only palette 0 switches the scrolling clouds on.
     */
    private static final int[] palette;
    /**
     * Multi-tap letters per keypad digit; the null entries for digits 0 and 1 make those keys
     * enter nothing in letter mode.
     */
    private static String[] keyLetters;
    /**
     * When true, ring items get a shadow frame under them and are lifted 6 pixels; startRing turns
     * it on and command 705 sets it.
     */
    private static boolean shadowOn;
    /**
     * 0 hides the ring's score box, 1 shows the score, 2 shows it only on alternate 500 ms phases
     * of blinkTime.
     */
    private static byte scoreMode;
    /**
     * Flash timers of the four ring key indicators: -1 idle, 0 just pressed (the next update turns
     * it into 250), positive means milliseconds of flash left.
     */
    private int[] keyTimers = new int[4];
    /**
     * Colour choice for flashing indicators 0 and 1: values 1 and 2 select their own fill colours;
     * it is cleared to 0 when indicator 0 stops flashing.
     */
    private short keyFeedback;
    /**
     * Ring flags: bit 0 locks rotation, bits 2 << n (n = 0 to 3) show indicator n, bits 32 << n
     * mark indicator n as flashing, and 0x200 removes the left command while digits are hidden.
     * updateRingFlags sets bits 8 and 16, indicators 2 and 3, for key-driven rotation.
     */
    private static short flagBits;
    /**
     * When true, key presses no longer flash indicators and command 706 may toggle any flagBits
     * bit instead of only the visibility bits 0x1e.
     */
    private static boolean keyFlashDisabled;
    /**
     * Which of the states 2, 4, 16, 21 or 25 this instance runs; paint, update, onKey, the
     * resource methods and writeResult all switch on it.
     */
    private byte state;
    private boolean closed;
    /**
     * Set when a result can be collected; for state 4, close sets only this and never sets closed.
     */
    private boolean resultReady;
    /**
     * Full-repaint request read by the paint paths; paint itself leaves it true at the end of
     * every call.
     */
    public boolean dirty;
    /**
     * Gate for update and onKey: paint sets it, while setMode(10) and a page turn clear it, so one
     * frame is painted before timers and keys act again.
     */
    private boolean ready;
    private TextRenderer font;
    /**
     * Shared scratch rectangle (x, y, width, height) filled by getArea calls; its contents hold
     * only until the next getArea anywhere in this class.
     */
    private static short[] rect;
    /**
     * Current scene palette and image id, -1 for none; with no palette the explicit sky and ground
     * colour fields are drawn instead.
     */
    private static short skyPalette;
    private static short sceneImage;
    /**
     * Dialog body, or the notice and title-card text; subtitle is used only by the title card.
     */
    private String text = "";
    private String subtitle = "";
    private short spareValue;
    public static int defaultColor;
    public static int defaultTint;
    public static int defaultAccent;
    public static int defaultShade;
    public static int sceneColor;
    public static int sceneClouds;
    public static int skyTopColor;
    public static int skyBottomColor;
    public static int groundColor;
    /**
     * Text paging: elapsedTime drives a reveal of 50 characters per second, lineOffset is the
     * first line of the current page, linesShown is how many lines the last drawPage fitted, and
     * revealed counts characters already drawn so a repaint adds only new ones.
     */
    private static int elapsedTime;
    private static int fullyShownTime;
    private static boolean fullyShown;
    private static int linesShown;
    private static int lineOffset;
    private static int visibleLines;
    private static int totalLines;
    private static int lineHeight;
    private static int revealed;
    /**
     * panelBox is the dialog box as drawn in this frame; panelBoxTarget is its full size, toward
     * which the grow animation scales panelBox.
     */
    private static short[] panelBox;
    private static short[] panelBoxTarget;
    /**
     * Padding around the text inside the box; scaleBox never makes the box smaller than this
     * padding.
     */
    private static int padX;
    private static int padY;
    /**
     * While true in mode -5, the scenery and speakers come from the prev* fields and savedSlots
     * instead of the current scene.
     */
    private static boolean usePrevScene;
    private static short prevSkyPalette;
    private static short prevSceneImage;
    private static int prevSceneColor;
    private static int prevSceneClouds;
    private static int prevSkyTopColor;
    private static int prevSkyBottomColor;
    private static int prevGroundColor;
    /**
     * Speaker snapshot taken by setScene: five shorts per slot 0 to 3, holding id, pose, variant,
     * x offset and y offset.
     */
    private static short[] savedSlots;
    /**
     * Box animation phase: 0 inactive, 1 growing, 2 settling from 105 to 100 percent, 6 menu
     * slide-in, 10 open, 11 ring running. setMode accepts 9 and turns it into 10.
     */
    private byte mode;
    /**
     * Percentages of panelBoxTarget that tick interpolates between over duration milliseconds.
     */
    private static int startScaleX;
    private static int startScaleY;
    private static int endScaleX;
    private static int endScaleY;
    /**
     * Milliseconds into the current mode, and that mode's length.
     */
    private int timer;
    private int duration;
    /**
     * Six speaker slots: character id (-1 for empty) in slotIds, a drawing variant and a blink
     * countdown; only slots 0 to 3 are drawn, each with an x,y offset pair in slotPos.
     */
    private static byte[] slotVariants;
    private static int[] blinkTimers;
    private static int[] slotPos;
    private static short[] slotIds;
    /**
     * Bit n marks slot n as speaking, which gives it a speech tail; bits 4 and 5 (slots 4 and 5)
     * instead attach the box to the left or right edge of the scene panel.
     */
    public static short slotMask;
    /**
     * Eight entries per layout row (rows 0 to 2): tail sprites for left and right speakers, edge
     * areas and edge sprites for the left and right anchors, then the caption text area and the
     * caption background area.
     */
    private static short[] layoutSprites;
    /**
     * True once the current page has been completely revealed, which allows a confirm key to turn
     * the page.
     */
    private static boolean pageComplete;
    private String caption = "";
    /**
     * Dialog look: -1 small, -2 medium, -3 large with heights snapped to 2 + 16k, and -4 and -5
     * plain boxes without speech tails; it chooses fonts, sprites and the grow animation.
     */
    private static byte boxStyle;
    private static boolean centered;
    private static short boxSprite;
    private static short textArea;
    private static short spareSprite;
    private static short tailSprite;
    private static int randA;
    private static int randB;
    /**
     * Row of layoutSprites for the current box, -1 when none.
     */
    private static byte layoutIndex;
    private static short moreArea;
    /**
     * Caption label width plus 24 pixels of margin, or -1 when there is no caption.
     */
    private static int captionWidth;
    private static int[] borderColors;
    private static int[] textColors;
    private static int panelX;
    private static int panelY;
    private static int panelW;
    private static int panelH;
    /**
     * Horizontal span of the scene panel clipped to the 240-pixel screen; speakers and their tails
     * are placed in four equal columns of clipWidth.
     */
    private static int clipLeft;
    private static int clipRight;
    private static int clipWidth;
    /**
     * Choice list of this panel; null for plain dialogs, and for the ring it is only set while
     * showRingMenu is active.
     */
    private MenuList menu;
    /**
     * cycleInterval and timeLimit are 30 percent longer than the values openMenu receives;
     * cycleTimer and timeLeft count them down.
     */
    private static int cycleInterval;
    private static short timeLimit;
    private static short[] answerValues;
    private int timeLeft;
    private static int cycleTimer;
    /**
     * 0 normally; a confirm in an auto-cycling or timed menu sets it to 1, then update adds each
     * delta until 2000 ms closes the menu.
     */
    private static int closeDelay;
    private static boolean autoCycle;
    private static boolean timed;
    /**
     * Index of the correct answer and whether auto-cycling has already shown it; timed menus force
     * it into view once before time runs out.
     */
    private static int correctIdx;
    private static boolean correctShown;
    /**
     * remoteMode replaces the menu with the download tip; remotePending lasts until the download
     * finishes or is cancelled; receivedValues or receivedText hold what it delivered.
     */
    protected static boolean remoteMode;
    protected static boolean remotePending;
    private static short[] receivedValues;
    private static String receivedText;
    /**
     * Name of a pending remote session offer; while set, choosing item 0 starts the download
     * instead of returning a choice.
     */
    private static String remoteName;
    /**
     * True while state 4 shows a choice list instead of paged text.
     */
    private static boolean menuActive;
    /**
     * True when openMenu's item string produced no items, so results are mapped through the values
     * addMenuItem stored in answerValues.
     */
    private static boolean useValueMap;
    private static int score;
    /**
     * Zero-based HUD tier, -1 for none; 9 and above is the top tier, whose overlay animation runs
     * on bonusTimer.
     */
    private static byte tierIndex;
    /**
     * Countdown in milliseconds shared by the ring timer and the multi-tap commit delay, -1 when
     * off; timerTotal is the full ring time the gauge is scaled by.
     */
    private static int timerLeft;
    private static int timerTotal;
    /**
     * -1 when idle, otherwise milliseconds left of the 3000 ms blink that confirms text entry
     * before the panel closes.
     */
    private static int confirmTimer;
    private static MenuList helpMenu;
    /**
     * Entered characters with '\0' marking unused positions; cursor is the position being edited
     * and is kept below maxChars.
     */
    private static char[] inputChars;
    private static int cursor;
    private static int maxChars;
    /**
     * 0 cycles multi-tap letters, 1 enters digits directly.
     */
    private static byte inputMode;
    private static boolean showHelp;
    /**
     * Zero-based tiers at which bonus markers show until tierIndex reaches them; -1 hides a
     * marker, and bonusTierB of -2 also keeps its colour from applying.
     */
    private static byte bonusTierA;
    private static byte bonusTierB;
    private static int bonusTimer;
    /**
     * Two-entry tint passed to paintTinted for name labels that have their own colour.
     */
    private static final int[] tempColor;
    /**
     * ringArea is the HUD rectangle holding the ring; ringBounds is the ellipse box derived from
     * it on every ring paint.
     */
    private static short[] ringArea;
    private static short[] ringBounds;
    private static boolean timerPaused;
    private static boolean timerVisible;
    private static boolean hudDirty;
    /**
     * Asks the ring state to repaint its background into Game.currentCanvas before copying it to
     * the screen.
     */
    public static boolean redraw;
    /**
     * Last timer gauge frame drawn, -1 to force the next draw.
     */
    private static int lastGauge;
    /**
     * Counts down from 100000 when reset; its 500 ms phases blink the score and flagged ring
     * items.
     */
    private static int blinkTime;
    private static int pulseTime;
    /**
     * Smallest width of a name label box in the ring.
     */
    private static int minLabelWidth;
    private static short tickAccum;
    /**
     * Ring slots, nine ints each for up to 20 slots: item (-1 empty), move start x and y, blink
     * flag at 5, tint at 6 (-1 none), move elapsed time at 7 and move duration at 8 (0 when
     * still).
     */
    private static int[] slotRecords;
    private static String[] names;
    /**
     * Up to 20 floating events, nine ints each: type (0 free, 1 name, 2 item, 3 animation), start
     * x,y, end x,y, value, source slot or tint, elapsed time and duration.
     */
    private static int[] eventRecords;
    private static short ringRadius;
    /**
     * Three HUD panels of six shorts: item, item type, look (0 to 2), pose, variant and flags (1
     * blinks the icon, 2 records whether it is currently hidden).
     */
    private static short[] slotFields;
    /**
     * Labels of the three HUD panels at 0 to 2 and their temporary flash texts at 3 to 5.
     */
    private static String[] messages;
    /**
     * Milliseconds left for each flash text; when one reaches zero its text is cleared.
     */
    private static int[] messageTimers;
    private static boolean spareFlagA;
    private static boolean spareFlagB;
    /**
     * Slot currently facing the front, derived from ringAngle on each running update.
     */
    private static byte ringIndex;
    /**
     * Width in degrees of the window around each slot position in which getValue(726) reports the
     * ring as aligned.
     */
    private static short ringSpan;
    /**
     * Milliseconds per full turn of the ring.
     */
    private static short spinPeriod;
    /**
     * Ring rotation in degrees, kept in 0 to 359.
     */
    private static int ringAngle;
    /**
     * Rotation direction: -1, 0 or 1 degrees per step.
     */
    private static byte ringDir;
    /**
     * Slot the ring is turning toward and its angle, 360 - target * 360 / slotCount.
     */
    private static byte ringTarget;
    private static int ringTargetAngle;
    /**
     * What ring slots hold: 1 characters, 2 animations, 3 name labels indexed into names.
     */
    protected static byte itemKind;
    /**
     * 0 turns only toward targets set by keys, 2 holds still, and any other value is copied into
     * ringDir so the ring spins freely.
     */
    private static byte ringMode;
    /**
     * Number of ring slots in use, at most 20 since slotRecords holds 20 records.
     */
    private static byte slotCount;
    /**
     * Slot that commands addressed to slot -10 act on.
     */
    private static byte selectedIdx;
    /**
     * Shows the digit labels around the ring; while set, rotation keys and indicator flashes are
     * ignored.
     */
    private boolean digitsVisible;
    /**
     * Whether the left command is offered while digits are shown.
     */
    private static boolean confirmEnabled;
    /**
     * Places ring items in two fixed rows instead of on the ellipse and switches the ring area.
     */
    private static boolean compactLayout;
    /**
     * Slot whose digit uses the title font while highlightTime stays above zero.
     */
    private static int highlightSlot;
    private static int highlightTime;
    /**
     * Milliseconds carried over until they add up to at least one degree of rotation.
     */
    private static int spinAccum;
    /**
     * Circular buffer of 20 key codes for the script; historyRead and historyWrite are its ends,
     * and historyDepth caps how many keys may wait.
     */
    private static int[] keyHistory;
    private static byte historyRead;
    private static byte historyWrite;
    private static byte historyDepth;
    /**
     * Keeps the ring area at least 10 pixels from the left and at most 220 wide.
     */
    private static boolean narrowRing;
    /**
     * Size of the largest ring label, used to inset the ellipse and to aim moves at label centres.
     */
    private static int labelWidth;
    private static int labelHeight;
    /**
     * Speech bubbles at the top and bottom of the ring: text (null hides), placement flags and
     * anchor.
     */
    private static String topText;
    private static short topFlags;
    private static short topAnchor;
    private static String bottomText;
    private static short bottomFlags;
    private static short bottomAnchor;
    /**
     * Whether the running transition plays from its source mode toward its destination; animTime
     * and animDuration measure it.
     */
    private static boolean forward;
    private static short animTime;
    private static short animDuration;
    /**
     * Display mode being headed for, 0 when none; currentMode is the mode shown, negative while a
     * transition animation runs.
     */
    private static byte queuedMode;
    private static byte currentMode;
    /**
     * Transition lengths in milliseconds for modes -1 to -5, read at -(mode + 1).
     */
    private static short[] transitionDurations;
    /**
     * Blocks that each start with a source mode and end with 0; inside a block a negative value
     * names the transition to use and a positive value ends the search when it equals queuedMode,
     * while -100 means switch at once.
     */
    private static byte[] transitionScript;
    /**
     * Triples of transition mode, source mode and destination mode.
     */
    private static byte[] transitions;
    private static boolean toggleFlag;
    /**
     * Frame row of the scene panel's open or close animation, 0 to 4 during transitions -2 and -5.
     */
    private static short sceneRow;
    /**
     * Display mode that startTransition queues for this panel, 0 for none.
     */
    private byte nextTransition;
    /**
     * Characters drawn next to the six ring positions while digitsVisible.
     */
    private static char[] digitChars;
    /**
     * Sine of each whole degree from 0 to 90 in the fixed-point scale sin() returns.
     */
    private static int[] sinValues;

    static {
        short[] ids = {1, 2, 3, 4, 51, 55, 61, 64, 72, 81, 104, 121, 138, 143, 1000, 1100, 1200, 1300, 1400, 1500, 1600,
                1700, 1800, 1900, 2000, 2100, 2200, 2300, 2400, 2500, 2600, 2700, 2800, 2900, 3000, 3100, 3200, 3300,
                3400, 3500, 3600, 3700, 3800, 3900, 4000, 5000, 5001, 5002, 5003, 5004, 5005, 5006, 5007, 5008, 5009,
                5010, 5011, 5012, 5013, 5014, 5015, 5016, 5017, 5018, 5019, 5020, 5021, 5022, 5023, 5024, 5025, 5026,
                5027, 5028, 8000, 8016, 25001, 25002, 25003, 25004, 25005, 25006, 25007, 25051, 25052, 25053, 25054,
                25055, 25056, 25057, 25101, 25102, 25103, 25104, 25105, 25106, 25151, 25152, 25153, 25154, 25155, 25156,
                25200, 25250};
        boundsLeft = new short[]{0, 0, 0, 0, 0};
        boundsTop = new short[]{0, 38, 26, 10, 0};
        boundsRight = new short[]{0, 241, 239, 239, 239};
        boundsBottom = new short[]{0, 61, 73, 89, 99};
        tierDx = new short[]{28, 33, 32, 28, 21, 10, 5, 5, 9, 17};
        tierDy = new short[]{7, 14, 26, 31, 34, 31, 24, 14, 8, 4};
        palette = new int[]{10079487, 6205182, 7631471, 2705311, 266552, 6118232, 9213078, 11915209, 10721432, 11767246,
                16579764, 6643556, 13973523, 16101462, 8218443, 15658992, 13224394, 9141111};
        keyLetters = new String[]{null, null, "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};
        rect = new short[4];
        skyPalette = -1;
        sceneImage = -1;
        panelBox = new short[4];
        panelBoxTarget = new short[4];
        savedSlots = new short[20];
        slotVariants = new byte[6];
        blinkTimers = new int[6];
        slotPos = new int[8];
        slotIds = new short[6];
        layoutSprites = new short[]{38, 39, 17, 25, 13, 14, 56, 34, 36, 35, 33, 34, 36, 35, 57, 35, 80, 79, 24, 15, 21, 22, 62,
                40};
        tailSprite = -1;
        borderColors = new int[2];
        textColors = new int[6];
        answerValues = new short[50];
        confirmTimer = -1;
        tempColor = new int[2];
        ringArea = new short[4];
        ringBounds = new short[4];
        keyHistory = new int[20];
        transitionDurations = new short[]{1000, 500, 2000, 2000, 500};
        transitionScript = new byte[]{1, -100, 6, -1, 0, 2, -1, 1, -2, 3, -3, 5, -100, 6, 0, 3, -100, 3, -100, 6, -5, 4, -2, 0, 4,
                -100, 6, -5, 0, 5, -100, 5, -100, 6, -4, 0, 6, -100, 3, 0};
        transitions = new byte[]{-1, 1, 2, -2, 2, 3, -3, 2, 5, -4, 2, 5, -5, 4, 3};
        digitChars = new char[]{'5', '4', '1', '2', '3', '6'};
        sinValues = new int[]{0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252, 11380, 12504, 13625, 14742, 15854,
                16961, 18064, 19160, 20251, 21336, 22414, 23486, 24550, 25606, 26655, 27696, 28729, 29752, 30767, 31772,
                32768, 33753, 34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243, 42125, 42995, 43852, 44695, 45525,
                46340, 47142, 47930, 48702, 49460, 50203, 50931, 51643, 52339, 53019, 53683, 54331, 54963, 55577, 56175,
                56755, 57319, 57864, 58393, 58903, 59395, 59870, 60326, 60763, 61183, 61583, 61965, 62328, 62672, 62997,
                63302, 63589, 63856, 64103, 64331, 64540, 64729, 64898, 65047, 65176, 65286, 65376, 65446, 65496, 65526,
                65535};
    }

    /**
     * Reads entry index (0 to 7) from the current layout's row of eight; -1 when no layout is set.
     * Example: layoutIndex 1 and index 2 read entry 10.
     */
    private static short layoutSprite(int index) {
        if (layoutIndex == -1) {
            return -1;
        }
        return layoutSprites[(layoutIndex << 3) + index];
    }

    /**
     * Starts dirty so the first paint draws everything; state stays 0 until a start method sets
     * one.
     */
    public GameScreen(TextRenderer font) {
        this.font = font;
        dirty = true;
    }

    /**
     * Restores the default scene and box colours and queues display mode 1; resetColors also
     * restores defaultColor and turns the wide layout off.
     */
    public static final void resetState(boolean resetColors) {
        skyPalette = -1;
        sceneImage = -1;
        // With currentMode already 1, queueing 1 still runs block 1 of the script: transition -1
        // plays forward to mode 2, and from 2 the same transition plays backward to 1.
        currentMode = 1;
        queueMode((byte) 1);
        borderColors[0] = 6173541;
        borderColors[1] = 6173541;
        textColors[4] = 13026246;
        textColors[2] = 14079958;
        textColors[0] = 16250871;
        if (resetColors) {
            defaultColor = 5532527;
            Game.wideLayout = false;
        }
    }

    /**
     * Places the scene panel 10 pixels inside area 16 of the given frame, sized from bounds row 4
     * (240 by 100), and clips it to the screen. Example: panelX 10 gives clipLeft 10, clipRight
     * min(240, 250) = 240 and clipWidth 230.
     */
    public static final void computePanel(SpriteFrame frame) {
        frame.getArea(16, rect);
        panelX = rect[0] + 10;
        panelW = boundsRight[4] - boundsLeft[4] + 1;
        panelY = rect[1] + 10;
        panelH = boundsBottom[4] - boundsTop[4] + 1;
        clipLeft = Math.max(0, panelX);
        clipWidth = (clipRight = Math.min(240, panelX + panelW)) - clipLeft;
    }

    /**
     * Upper-cases the first letter of each space-separated word, e.g. "the old inn" becomes "The
     * Old Inn"; letters after any other character keep their case.
     */
    private static String capitalizeWords(String text) {
        StringBuffer buffer = new StringBuffer(text);
        boolean atWordStart = true;
        for (int i = 0; i < buffer.length(); i++) {
            char ch = buffer.charAt(i);
            if (ch == ' ') {
                atWordStart = true;
            } else {
                if (Character.isLowerCase(ch) && atWordStart) {
                    buffer.setCharAt(i, Character.toUpperCase(ch));
                }
                atWordStart = false;
            }
        }
        return buffer.toString();
    }

    public final byte getState() {
        return state;
    }

    public final void paint(Canvas2 g) {
        states: switch (state) {
            // Notice: the dialog panel below is redrawn, then the menu, then a fill gauge from
            // sprite 23's area 29. Example: timeLeft starts at 1999 and is 999 after 1000 ms, so
            // level = 9 * 1001 / 2000 = 4; the level stops at 8.
            case 2: {
                findDialogScreen().dirty = true;
                redraw = true;
                findDialogScreen().paint(g);
                menu.paint(g);
                Game.getSprite(23).getArea(29, rect);
                int level = Math.min(8, Math.max(0, 9 * (2000 - timeLeft) / 2000));
                Game.fillFrames.drawFrame(g, 0, level, rect[0], rect[1]);
                break;
            }
            case 4: {
                // With neither a menu nor text there is nothing to draw.
                if (!menuActive && (text == null || text.length() <= 0)) {
                    break;
                }
                // A running download replaces the whole dialog with the tip text.
                if (remoteMode) {
                    Game.drawTip(g, Game.readString(26));
                    break;
                }
                // panelBox is animated by tick, so the box sprite's bounds are reapplied on every
                // frame.
                SpriteFrame box;
                (box = Game.getSprite(boxSprite)).setBounds(panelBox[0], panelBox[1], panelBox[2], panelBox[3]);
                if (menuActive) {
                    boolean inTransition = false;
                    // Without a canvas the menu is skipped and the call falls through to
                    // paintDialogFrame.
                    if (g != null) {
                        if (!remoteMode) {
                            // Mode 6 slides the menu in over the remaining 200 ms; the answer
                            // gauge waits until it has settled.
                            if (timer < duration && mode == 6) {
                                Game.drawMenuTransition(g, menu, timer, duration);
                                inTransition = true;
                            } else {
                                menu.paint(g);
                            }
                            box.setBounds(panelBox[0], panelBox[1], panelBox[2], panelBox[3]);
                        }
                        if (timed && !inTransition) {
                            Game.getSprite(30).getArea(2, rect);
                            drawGauge(g, timeLeft, timeLimit, rect[0], rect[1], -1);
                        }
                        break;
                    }
                    paintDialogFrame(g, box);
                    break;
                }
                paintDialog(g, box);
                break;
            }
            case 16: {
                // The title card draws only when dirty: black fill, frame sprite 20, the scenery
                // at panel width, the page frame on top, then the text, frame part 13 and the
                // subtitle over it.
                if (dirty) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 300);
                    SpriteFrame frame;
                    (frame = Game.getSprite(20)).setBounds(0, 0, 240, 300);
                    frame.paint(g);
                    frame.getArea(12, rect);
                    drawScenery(g, panelX, rect[1] + 10, panelW, panelH, false);
                    Game.pageFrames.drawFrame(g, 0, 4, panelX, rect[1] + 10);
                    if (text != null && text.length() > 0) {
                        frame.drawText(g, (short) 25, font, text);
                    }
                    frame.paintPart(g, 13);
                    if (subtitle != null && subtitle.length() > 0) {
                        frame.drawText(g, (short) 24, Game.titleFont, subtitle);
                    }
                }
                break;
            }
            // Only the three tailed box styles have input areas; any other style leaves the panel
            // blank.
            case 21: {
                if (!closed) {
                    int boxArea;
                    int inputArea;
                    switch (boxStyle) {
                        case -3:
                            boxArea = 35;
                            inputArea = 36;
                            break;
                        case -2:
                            boxArea = 28;
                            inputArea = 29;
                            break;
                        case -1:
                            boxArea = 13;
                            inputArea = 14;
                            break;
                        default:
                            break states;
                    }
                    SpriteFrame box;
                    (box = Game.getSprite(boxSprite)).setBounds(panelBox[0], panelBox[1], panelBox[2], panelBox[3]);
                    box.getArea(boxArea, rect);
                    short areaX = rect[0];
                    short areaW = rect[2];
                    int charWidth = font.stringWidth("W");
                    // The field is maxChars cells each 2 pixels wider than "W", plus 4; e.g. 9
                    // characters with a W width of 10 need 112 pixels, centred in the box area.
                    SpriteFrame measure;
                    (measure = Game.getSprite(0)).setBounds(0, 0, maxChars * (charWidth + 2) + 4, font.lineHeight + 2);
                    int inputX = areaX + (areaW - measure.width) / 2;
                    // The prompt is always shown complete, so paintDialog skips the typing reveal.
                    fullyShown = true;
                    paintDialog(g, box);
                    if (mode >= 10) {
                        boolean hidden = false;
                        // During the confirm countdown the whole field blinks, hidden on every
                        // other 500 ms phase of confirmTimer.
                        if (confirmTimer != -1) {
                            hidden = confirmTimer / 500 % 2 == 1;
                        }
                        if (!hidden) {
                            int x = inputX + 2;
                            box.getArea(inputArea, rect);
                            short y = rect[1];
                            boolean blinkOn = timer / 500 % 2 == 0;
                            // Positions up to the cursor show their character and later or empty
                            // ones show '_'; the cursor position with no character shows cursor
                            // sprite 72 on even 500 ms phases of timer and 71 otherwise, including
                            // throughout the confirm countdown.
                            for (int n = 0; n < maxChars; n++) {
                                boolean drawChar = true;
                                char ch = '_';
                                if (n <= cursor && inputChars[n] > '\0') {
                                    ch = inputChars[n];
                                }
                                if (cursor == n && ch == '_') {
                                    int cursorSprite = 71;
                                    if (confirmTimer == -1 && blinkOn) {
                                        cursorSprite = 72;
                                    }
                                    Game.getSprite(cursorSprite).paintAt(g, x, y + font.lineHeight - 11);
                                    drawChar = false;
                                }
                                if (drawChar) {
                                    font.drawChar(g, ch, x, y);
                                }
                                x += charWidth + 2;
                            }
                        }
                        if (showHelp) {
                            helpMenu.paint(g);
                        }
                    }
                }
                break;
            }
            case 25: {
                // redraw is forced true here, so the ring background is repainted into
                // Game.currentCanvas on every frame before being copied to the screen.
                redraw = true;
                if (!closed) {
                    dirty = true;
                    Game.getSprite(31).getArea(47, rect);
                    Game.getSprite(66).setBounds(0, rect[1], 240, rect[3]);
                    if (redraw) {
                        redraw = false;
                        paintRingBackground(Game.currentCanvas);
                    }
                    if (dirty) {
                        // Copying the whole background also covers the score box and gauge, so
                        // both are flagged for a redraw on top of it.
                        hudDirty = true;
                        lastGauge = -1;
                        g.drawImage(Game.currentImage, 0, 0, 20);
                    }
                    paintSlotPanel(g, (short) 0);
                    if (scoreMode != 0 && hudDirty) {
                        hudDirty = false;
                        hudArea((short) -15, rect);
                        short x = rect[0];
                        short y = rect[1];
                        short w = rect[2];
                        short h = rect[3];
                        Game.getSprite(34).paintAt(g, x, y);
                        Game.getSprite(34).setBounds(x, y, w, h);
                        Game.getSprite(34).getArea(2, rect);
                        Game.hudFrames.drawAnimInRect(g, (short) 0, rect);
                        // Tier frame: tiers at 9 or above use animation 1 at frame 9, tiers
                        // reaching bonusTierA use 1, tiers reaching bonusTierB use 4 unless it is
                        // -2, and the rest use 2. Example: tierIndex 5, bonusTierA 7 and
                        // bonusTierB 4 give animation 4.
                        if (tierIndex >= 0) {
                            byte tier = tierIndex;
                            int anim;
                            if (tierIndex >= 9) {
                                anim = 1;
                                tier = 9;
                            } else if (tierIndex >= bonusTierA) {
                                anim = 1;
                            } else if (tierIndex >= bonusTierB && bonusTierB != -2) {
                                anim = 4;
                            } else {
                                anim = 2;
                            }
                            if (tier >= 0) {
                                Game.promptFrames.drawFrame(g, anim, tier, x, y);
                            }
                        }
                        // Markers of bonus tiers not reached yet sit at that tier's tierDx/tierDy
                        // offset from the score box.
                        if (bonusTierB >= 0 && tierIndex < bonusTierB) {
                            Game.promptFrames.drawIcon(g, -5, x + tierDx[bonusTierB], y + tierDy[bonusTierB], true);
                        }
                        if (bonusTierA >= 0 && tierIndex < bonusTierA) {
                            Game.promptFrames.drawIcon(g, -4, x + tierDx[bonusTierA], y + tierDy[bonusTierA], true);
                        }
                        // The top-tier overlay steps through 10 frames every 2000 ms of
                        // bonusTimer.
                        if (tierIndex >= 9) {
                            Game.promptFrames.drawFrame(g, 3, bonusTimer % 2000 * 10 / 2000, x, y);
                        }
                        // scoreMode 1 always shows the number; 2 shows it on odd 500 ms phases of
                        // blinkTime.
                        if (scoreMode == 1 || scoreMode == 2 && blinkTime / 500 % 2 == 1) {
                            Game.titleFont.drawInBox(g, Integer.toString(score), x, y, w, h, (byte) 10);
                        }
                    }
                    // lastGauge is passed back in so drawGauge repaints only when the level
                    // changes.
                    if (timerVisible) {
                        hudArea((short) -4, rect);
                        Game.getSprite(33).setBounds(rect[0], rect[1], rect[2], rect[3]);
                        Game.getSprite(33).getArea(2, rect);
                        Game.hudFrames.drawAnimInRect(g, (short) 1, rect);
                        hudArea((short) -4, rect);
                        lastGauge = drawGauge(g, Math.max(0, timerLeft), timerTotal, rect[0], rect[1], lastGauge);
                    }
                    // The ellipse is inset half a label width on the left and made a full label
                    // width narrower, so labels at both ends stay inside ringArea.
                    ringBounds[0] = (short) (ringArea[0] + (labelWidth >> 1));
                    ringBounds[2] = (short) (ringArea[2] - labelWidth);
                    // Compact layout instead narrows the ring by two widths of HUD area -5 and
                    // centres it on the 240-pixel screen.
                    if (compactLayout) {
                        hudArea((short) -5, rect);
                        ringBounds[2] = (short) (ringArea[2] - 2 * rect[2]);
                        ringBounds[0] = (short) ((240 - ringBounds[2]) / 2);
                    }
                    ringBounds[1] = ringArea[1];
                    ringBounds[3] = ringArea[3];
                    // Without a full repaint only the ring strip, widened upward by labelHeight,
                    // is restored from the cached background.
                    if (!dirty) {
                        Game.pushClip(g);
                        Game.clipRect(g, ringArea[0], ringArea[1] - labelHeight, ringArea[2], ringArea[3] + labelHeight);
                        g.drawImage(Game.currentImage, 0, 0, 20);
                        Game.popClip(g);
                    }
                    // key indicators, coloured by the last key feedback
                    short keys = flagBits;
                    boolean showHint = false;
                    SpriteFrame hud = Game.getSprite(31);
                    // Indicator n is drawn when bit 2 << n is set and counts as flashing while
                    // keyTimers[n] is not -1; only indicators 0 and 1 take keyFeedback's colour
                    // while flashing. Areas: 0 uses 77, 1 uses 72, 2 uses 78, 3 uses 79.
                    for (int n = 0; n < 4; n++) {
                        if ((keys & 2 << n) != 0) {
                            int style;
                            if ((keys & 1) != 0) {
                                style = 2;
                            } else {
                                style = 1;
                            }
                            short feedback = -1;
                            if (keyTimers[n] != -1) {
                                feedback = 0;
                                if (n == 0 || n == 1) {
                                    feedback = keyFeedback;
                                }
                            }
                            // Colour priority: feedback 1 or 2 first; otherwise a locked ring (bit
                            // 0) has one colour, and an unlocked one separates a plain flash
                            // (feedback 0) from idle.
                            g.setColor(feedback == 1 ? 3407667
                                    : feedback == 2 ? 16724787 : style == 1 ? feedback == 0 ? 10053375 : 6684876 : 16750899);
                            int area;
                            if (n == 0) {
                                area = 77;
                            } else if (n == 2) {
                                area = 78;
                            } else if (n == 3) {
                                area = 79;
                            } else {
                                area = 72;
                            }
                            hud.getArea(area, rect);
                            g.fillRect(rect[0], rect[1], rect[2], rect[3]);
                            hud.paintPart(g, area);
                            // The hint icon appears while the ring is locked and a plain flash
                            // runs, unless a bubble text is on screen.
                            if ((keys & 1) != 0 && feedback == 0 && topText == null && bottomText == null) {
                                showHint = true;
                            }
                        }
                    }
                    if (showHint) {
                        hud.getArea(87, rect);
                        Game.promptFrames.drawIcon(g, 22, rect[0], rect[1], false);
                    }
                    // Digit labels sit at radius 100 whatever ringRadius is, so the field is
                    // swapped out and restored around ringX/ringY; the slot set by command 766
                    // uses the title font for 500 ms.
                    if (digitsVisible) {
                        for (int n = 0; n < 6; n++) {
                            int angle = slotAngle(n);
                            short savedRadius = ringRadius;
                            ringRadius = 100;
                            short x = ringX(angle, 100);
                            int y = adjustY(ringY(angle, 100), n);
                            ringRadius = savedRadius;
                            // Labels of slots 2 to 4 are lifted above the item row.
                            if (n >= 2 && n <= 4) {
                                y -= labelHeight + Game.titleFont.lineHeight;
                            }
                            TextRenderer digitFont = Game.mainFont;
                            if (highlightTime > 0 && highlightSlot == n) {
                                digitFont = Game.titleFont;
                            }
                            digitFont.drawChar(g, digitChars[n], x - digitFont.charWidth(digitChars[n]), y);
                        }
                    }
                    // Items and HUD panels interleave so panel 1 covers the back half of the ring
                    // and panel 2 lies above everything; paintRingItems orders each half from back
                    // to front.
                    paintRingItems(g, 0, slotCount / 2);
                    paintSlotPanel(g, (short) 1);
                    paintRingItems(g, slotCount / 2, slotCount);
                    paintSlotPanel(g, (short) 2);
                    // Each live event moves linearly by elapsed * 100 / duration percent; type 1
                    // draws a name, type 3 an animation at its slot (or at its fixed start when
                    // the source is negative), and anything else an item with the event's tint.
                    for (int n = 0; n < 20; n++) {
                        int type;
                        if ((type = eventRecords[n * 9]) != 0) {
                            int fromX = eventRecords[n * 9 + 1];
                            int fromY = eventRecords[n * 9 + 2];
                            int value = eventRecords[n * 9 + 5];
                            int percent = 100 * eventRecords[n * 9 + 7] / eventRecords[n * 9 + 8];
                            int x = fromX + (eventRecords[n * 9 + 3] - fromX) * percent / 100;
                            int y = fromY + (eventRecords[n * 9 + 4] - fromY) * percent / 100;
                            if (type == 1) {
                                font.drawAligned(g, names[value], x, y - font.lineHeight, font.stringWidth(names[value]), (short) 3);
                            } else if (type == 3) {
                                short anchorSlot = (short) eventRecords[n * 9 + 6];
                                short item = (short) eventRecords[n * 9 + 5];
                                if (anchorSlot >= 0) {
                                    fromX = anchorCoord(anchorSlot, true, (short) -32768, (byte) 0);
                                    fromY = anchorCoord(anchorSlot, false, (short) -32768, (byte) 0);
                                }
                                short animId;
                                FrameSet frames;
                                short frame = (frames = Game.getFrameSet(animId = Game.resolveAnim(item))).frameFor(animId);
                                frames.drawAnimFrame(g, frame, fromX - frames.frameWidth(frame) / 2, fromY - frames.frameHeight(frame) / 2, false);
                            } else {
                                drawItem(g, (short) value, itemKind, x, y, -1, eventRecords[n * 9 + 6]);
                            }
                        }
                    }
                    // Bubbles are drawn last so nothing in the ring covers them.
                    paintBubble(g, topText, topAnchor, topFlags);
                    paintBubble(g, bottomText, bottomAnchor, bottomFlags);
                    if (menu != null) {
                        menu.paint(g);
                    }
                }
                break;
            }
            default:
                break;
        }
        // After any paint, ready lets update and keys act, and a sound requested during paint
        // moves to queuedResource for update to start.
        ready = true;
        dirty = true;
        if (Game.pendingResource != -1) {
            Game.queuedResource = Game.pendingResource;
            Game.pendingResource = -1;
        }
    }

    public static final void paintBackground(Canvas2 g) {
        paintBackdrop(g, (short) 2);
    }

    private static void paintBackdrop(Canvas2 g, short sprite) {
        // The tiled backdrop scrolls one pixel per 100 ms and repeats every 64 pixels; tiling 304
        // by 364 (the screen plus one tile) keeps the shifted tiles covering the screen.
        int bgX = -(64 - Game.totalTime / 100 % 64);
        int bgY = -(Game.totalTime / 100 % 64);
        Game.pushClip(g);
        g.setClip(0, 0, 240, 300);
        Game.barFrames.drawTiled(g, (short) 0, bgX, bgY, 304, 364);
        Game.popClip(g);
        if (sprite >= 0) {
            Game.getSprite(sprite).paint(g);
        }
    }

    private static void paintScenePanel(Canvas2 g, boolean withSlots) {
        // Clips the scenery to the bounds row of the current sceneRow while an open or close
        // animation runs; with no scene kind the full panel is drawn.
        short kind = sceneKind();
        Game.pushClip(g);
        boolean hidden = false;
        if (kind != -1) {
            short row = sceneRow;
            switch (kind) {
                case 0:
                    rect[0] = boundsLeft[row];
                    rect[1] = boundsTop[row];
                    rect[2] = (short) (boundsRight[row] - boundsLeft[row] + 1);
                    rect[3] = (short) (boundsBottom[row] - boundsTop[row] + 1);
                    break;
                default:
                    break;
            }
            // Widths below 2 (row 0 is 1 pixel wide) hide the scenery altogether.
            if (!(hidden = rect[2] < 2)) {
                g.setClip(panelX + rect[0], panelY + rect[1], rect[2], rect[3]);
            }
        }
        if (!hidden) {
            drawScenery(g, panelX, panelY, panelW, panelH, true);
        }
        Game.popClip(g);
        // The page frame for the current row is drawn outside the clip, over the scenery.
        if (kind != -1) {
            Game.pageFrames.drawFrame(g, kind, sceneRow, panelX, panelY);
        }
        // In the wide layout speakers are drawn here, over the page frame, because drawSceneryWith
        // returns before drawing them.
        if (Game.wideLayout && !isTransitionPending()) {
            Game.findPanel(4).paintSlots(g, clipLeft, panelY - 1, clipWidth, panelH, currentMode == -5 && usePrevScene);
        }
    }

    private static void drawScenery(Canvas2 g, int x, int y, int w, int h, boolean withSlots) {
        // Mode -5 with usePrevScene draws the scene being replaced, with its own colours, image
        // and saved speakers.
        if (currentMode == -5 && usePrevScene) {
            drawSceneryWith(g, x, y, w, h, withSlots, prevSceneImage, prevSkyPalette, prevSceneColor, prevSkyTopColor,
                    prevSkyBottomColor, prevGroundColor, prevSceneClouds);
            return;
        }
        drawSceneryWith(g, x, y, w, h, withSlots, sceneImage, skyPalette, sceneColor, skyTopColor, skyBottomColor,
                groundColor, sceneClouds);
    }

    // Sky gradient, ground, optional clouds and the scene image.
    private static final void drawSceneryWith(Canvas2 g, int x, int y, int w, int h, boolean withSlots, short image,
            short paletteIndex, int backColor, int top, int bottom, int ground, int showClouds) {
        // The horizon sits at 75 percent of the panel height; the sky above is shaded and the
        // ground below is flat.
        int horizon = y + h * 75 / 100;
        // A palette overrides the given colours and decides the clouds: palette 0 has them, every
        // other palette not.
        if (paletteIndex != -1) {
            int base = paletteIndex * 3;
            top = palette[base];
            bottom = palette[base + 1];
            ground = palette[base + 2];
            if (paletteIndex == 0) {
                showClouds = 1;
            } else {
                showClouds = 0;
            }
        }
        g.setColor(top);
        int skyHeight = horizon - y;
        int red = Game.colorChannel(top, 16);
        int green = Game.colorChannel(top, 8);
        int blue = Game.colorChannel(top, 0);
        int dRed = Game.colorChannel(bottom, 16) - red;
        int dGreen = Game.colorChannel(bottom, 8) - green;
        int dBlue = Game.colorChannel(bottom, 0) - blue;
        // Eight bands shade from top to bottom, each painted with the colour set after the band
        // before it, so band k gets k/7 of the difference and the last band is exactly the bottom
        // colour. Example: y 0 and h 100 give band edges 9, 18, 28, 37, 46, 56, 65 and 75.
        int bandY = y;
        for (int band = 0; band < 8; band++) {
            int nextY = y + (band + 1) * skyHeight / 8;
            g.fillRect(x, bandY, w, nextY - bandY);
            bandY = nextY;
            // Interpolating between two valid colours keeps each channel within 0 to 255; the
            // masks keep each channel to its 8 bits.
            g.setColor((red + (band + 1) * dRed / 7 & 0xff) << 16 | (green + (band + 1) * dGreen / 7 & 0xff) << 8 | blue + (band + 1) * dBlue / 7 & 0xff);
        }
        g.setColor(ground);
        g.fillRect(x, horizon, w, y + h - horizon);
        if (showClouds != 0) {
            // Clouds drift one pixel per 300 ms and wrap every 238 pixels; the strip starts 238
            // pixels to the left so its wrapped start is never shown.
            int cloudX = x - 238 + Game.totalTime / 300 % 238;
            int cloudW = w + 238;
            Game.pushClip(g);
            Game.clipRect(g, x, y, w, h);
            Game.cursorFrames.drawTiled(g, (short) -1, cloudX, y + 4, cloudW, 24);
            Game.popClip(g);
        }
        // The image is bottom-aligned and centred; backColor, when set, fills the part of the
        // panel above it.
        if (image != -1) {
            FrameSet frames = Game.getFrameSet(Game.resolveImage(image));
            if (backColor != -1) {
                g.setColor(backColor);
                g.fillRect(x, y, w, h - frames.frameHeight((short) 0));
            }
            frames.drawImage(g, 0, x + (w - frames.frameWidth((short) 0)) / 2, y + h - frames.frameHeight((short) 0));
        }
        if (withSlots) {
            if (Game.wideLayout) {
                return;
            }
            Game.findPanel(4).paintSlots(g, clipLeft, y - 1, clipWidth, h, currentMode == -5 && usePrevScene);
        }
    }

    /**
     * Centre of column index among four equal columns, plus offset. Example: left 0, width 240,
     * index 2 gives 0 + 30 + 120 = 150.
     */
    private static int offsetFor(int left, int width, int index, int offset) {
        return left + width / 8 + width / 4 * index + offset;
    }

    /**
     * Draws the four visible speakers standing on the panel's bottom edge; useSaved draws the
     * snapshot taken by setScene.
     */
    private void paintSlots(Canvas2 g, int x, int y, int w, int h, boolean useSaved) {
        Game.pushClip(g);
        if (Game.wideLayout) {
            g.setClip(0, 0, 240, 300);
        } else {
            Game.clipRect(g, x, y, w, h + 1);
        }
        for (int n = 0; n < 4; n++) {
            int offsetX = slotPos[n << 1];
            int offsetY = slotPos[(n << 1) + 1];
            byte pose = 0;
            byte variant = 0;
            short id;
            if (useSaved) {
                id = savedSlots[n * 5];
                pose = (byte) savedSlots[n * 5 + 1];
                variant = (byte) savedSlots[n * 5 + 2];
                offsetX = savedSlots[n * 5 + 3];
                offsetY = savedSlots[n * 5 + 4];
            } else if ((id = slotIds[n]) >= 0) {
                pose = slotPose(id, (byte) n);
                variant = slotVariants[n];
            }
            int slotX = offsetFor(x, w, n, offsetX);
            // Characters are skipped when empty or when pushed 70 or more pixels down, which a
            // setSlotPosition y of 10 or more produces.
            if (id >= 0 && offsetY < 70) {
                int markX = slotX - 36;
                int markY = y + h - 77;
                // In the wide layout sprite 83 is drawn behind each speaker and sprite 82 in
                // front.
                if (Game.wideLayout) {
                    Game.getSprite(83).paintAt(g, markX, markY);
                }
                // A slot shows its blink pose only while its countdown is below zero.
                Game.drawCharacter(g, id, variant, slotX, y + h + offsetY, false, pose, blinkTimers[n] < 0);
                if (Game.wideLayout) {
                    Game.getSprite(82).paintAt(g, markX, markY);
                }
            }
        }
        Game.popClip(g);
    }

    /**
     * Gauge frame 0 to 16 from the used fraction of total, redrawn only when it differs from
     * previous. Example: total 5000 and value 1250 give (3750 << 4) / 5000 = 12.
     */
    private static int drawGauge(Canvas2 g, int value, int total, int x, int y, int previous) {
        int level = Math.min(Math.max(0, (total - value << 4) / total), 16);
        if (previous != level) {
            Game.pointerFrames.drawFrame(g, 0, level, x, y);
        }
        return level;
    }

    /**
     * True while any image this state paints is still loading; states 2 and 21 draw over another
     * panel, so they defer to the panel below the top one.
     */
    public final boolean hasPendingResources() {
        switch (state) {
            case 2:
            case 21:
                return Game.panelBelow(Game.topPanel()).hasPendingResources();
            case 4: {
                short image = sceneImage;
                if (currentMode == -5 && usePrevScene) {
                    image = prevSceneImage;
                }
                if (image != -1 && !Game.isImageLoaded(Game.resolveImage(image), (byte) 0, -1, (byte) 0)) {
                    return true;
                }
                // Slots are chosen the same way paintSlots chooses them, so what is checked is
                // what will be drawn.
                for (int n = 0; n < 4; n++) {
                    byte pose = 0;
                    byte variant = 0;
                    short id;
                    if (currentMode == -5 && usePrevScene) {
                        id = savedSlots[n * 5];
                        pose = (byte) savedSlots[n * 5 + 1];
                        variant = (byte) savedSlots[n * 5 + 2];
                    } else if ((id = slotIds[n]) >= 0) {
                        pose = slotPose(id, (byte) n);
                        variant = slotVariants[n];
                    }
                    if (id >= 0 && !Game.isCharacterLoaded(id, pose, variant, false)) {
                        return true;
                    }
                }
                return false;
            }
            case 16:
                if (!Game.isImageLoaded(Game.resolveImage(sceneImage), (byte) 0, -1, (byte) 0)) {
                    return true;
                }
                return false;
            case 25:
                // Name labels (kind 3) need no images, so only other kinds are checked.
                if (itemKind != 3) {
                    for (int n = 0; n < slotCount; n++) {
                        if (isItemPending((short) slotRecords[n * 9], itemKind, 1, true)) {
                            return true;
                        }
                    }
                }
                for (int n = 0; n < 20; n++) {
                    if (eventRecords[n * 9] == 3 && isItemPending((short) eventRecords[n * 9 + 5], (short) 2, 0, false)) {
                        return true;
                    }
                }
                for (short n = 0; n < 3; n++) {
                    if (isItemPending(getField(n, (short) 0), getField(n, (short) 1), getField(n, (short) 4), false)) {
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Starts loading the same items hasPendingResources checks, chosen in the same way.
     */
    public final void loadResources() {
        switch (state) {
            case 2:
            case 21:
                Game.panelBelow(Game.topPanel()).loadResources();
                return;
            case 4: {
                short image = sceneImage;
                if (currentMode == -5 && usePrevScene) {
                    image = prevSceneImage;
                }
                if (image != -1) {
                    Game.preloadFrames(Game.resolveImage(image), true);
                }
                for (int n = 0; n < 4; n++) {
                    byte pose = 0;
                    byte variant = 0;
                    short id;
                    if (currentMode == -5 && usePrevScene) {
                        id = savedSlots[n * 5];
                        pose = (byte) savedSlots[n * 5 + 1];
                        variant = (byte) savedSlots[n * 5 + 2];
                    } else if ((id = slotIds[n]) >= 0) {
                        pose = slotPose(id, (byte) n);
                        variant = slotVariants[n];
                    }
                    if (id >= 0) {
                        Game.drawCharacter(null, id, variant, 0, 0, false, pose, blinkTimers[n] < 0);
                    }
                }
                return;
            }
            case 16:
                Game.preloadFrames(Game.resolveImage(sceneImage), true);
                return;
            case 25:
                if (itemKind != 3) {
                    for (int n = 0; n < slotCount; n++) {
                        short item;
                        if ((item = (short) slotRecords[n * 9]) != -1) {
                            if (itemKind == 1) {
                                Game.drawCharacter(null, item, 1, 0, 0, true, (byte) 0, false);
                            } else {
                                loadItem(item);
                            }
                        }
                    }
                }
                for (int n = 0; n < 20; n++) {
                    if (eventRecords[n * 9] == 3) {
                        loadItem(eventRecords[n * 9 + 5]);
                    }
                }
                for (short n = 0; n < 3; n++) {
                    // Each HUD panel's fields start at panel * 6; characters also need the panel's
                    // pose and variant.
                    int base = n * 6;
                    short item = getField(n, (short) 0);
                    short type = getField(n, (short) 1);
                    if (item != -1) {
                        if (type == 1) {
                            if (item >= 0) {
                                short pose = slotFields[base + 3];
                                Game.drawCharacter(null, item, slotFields[base + 4], 0, 0, false, (byte) pose, false);
                            }
                        } else if (type == 2) {
                            loadItem(item);
                        }
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Advances the current state by delta milliseconds; nothing happens until paint has set ready.
     */
    public final void update(int delta) {
        if (!ready) {
            return;
        }
        states: switch (state) {
            case 2:
                if (mode == 6) {
                    tick(delta);
                    if (mode != 6) {
                        findDialogScreen().dirty = true;
                    }
                    break;
                }
                // timeLeft crossing zero in this call updates the commands once, after which onKey
                // accepts the confirm key.
                timeLeft -= delta;
                if (timeLeft <= 0 && timeLeft + delta > 0) {
                    updateMenuCommands();
                }
                break;
            case 4:
                tick(delta);
                if (mode >= 10) {
                    if (ready) {
                        elapsedTime += delta;
                    }
                    if (fullyShown) {
                        fullyShownTime += delta;
                    }
                    if (menuActive) {
                        // While a remote session waits, the tip text advances and the download is
                        // stepped each update.
                        if (remoteMode && remotePending) {
                            Game.advanceTip(delta);
                            short status;
                            // Status 3 is a finished download to parse and 4 ends it without data;
                            // both end the session, close the panel and refresh the commands.
                            switch (status = Game.stepDownload(delta)) {
                                case 3:
                                case 4:
                                    remotePending = false;
                                    if (status == 3) {
                                        try {
                                            DataInputStream stream;
                                            // After the metadata comes a type byte and a count
                                            // byte, then one UTF string (type 0), one short (type
                                            // 1) or count shorts (type 2); any read error leaves
                                            // neither result set.
                                            Game.readMeta(stream = new DataInputStream(new ByteArrayInputStream(Game.pendingData)));
                                            byte type = stream.readByte();
                                            byte count = stream.readByte();
                                            switch (type) {
                                                case 0:
                                                    receivedText = stream.readUTF();
                                                    break;
                                                case 1:
                                                    (receivedValues = new short[1])[0] = stream.readShort();
                                                    break;
                                                case 2:
                                                    receivedValues = new short[count];
                                                    for (int n = 0; n < count; n++) {
                                                        receivedValues[n] = stream.readShort();
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } catch (Exception e) {
                                            receivedValues = null;
                                            receivedText = null;
                                        }
                                    }
                                    Game.clearDownload();
                                    finish();
                                    updateCommands();
                                    break states;
                                default:
                                    break;
                            }
                        }
                        if (mode >= 10) {
                            menu.update(delta);
                            // After a confirm the panel waits until closeDelay has grown to 2000
                            // ms, showing the chosen item.
                            if (closeDelay > 0) {
                                if ((closeDelay += delta) >= 2000) {
                                    finish();
                                }
                                break;
                            }
                            // Running out of time acts like pressing confirm on the current
                            // selection.
                            if (timed) {
                                timeLeft -= delta;
                                if (timeLeft <= 0) {
                                    onKey(32);
                                    break;
                                }
                            }
                            // A new random item other than the current one is picked each
                            // interval; when timed, the correct item is forced once the remaining
                            // time is at most 1.5 intervals. Example: interval 1300 forces it when
                            // timeLeft is 1950 or less and it has not been shown.
                            if (autoCycle && (cycleTimer -= delta) <= 0) {
                                int next;
                                while ((next = Game.nextRandom() % menu.itemCount) == menu.selectedIndex && menu.itemCount > 1) {}
                                if (timed) {
                                    if (next == correctIdx) {
                                        correctShown = true;
                                    } else if (!correctShown && timeLeft <= cycleInterval * 3 / 2) {
                                        next = correctIdx;
                                        correctShown = true;
                                    }
                                }
                                menu.select(menu.valueAt(next));
                                cycleTimer += cycleInterval;
                            }
                        }
                    }
                    break;
                }
                // Until the box is open, each update asks for a full repaint.
                dirty = true;
                break;
            case 21:
                tick(delta);
                if (mode >= 10) {
                    // The confirm countdown blocks further editing and closes the panel when it
                    // ends.
                    if (confirmTimer != -1) {
                        if ((confirmTimer -= delta) <= 0) {
                            finish();
                        }
                        break;
                    }
                    // When 2000 ms pass without another press, the multi-tap letter is committed
                    // by moving the cursor, except at the last position; the first such move
                    // refreshes the commands because the field is no longer empty.
                    if (timerLeft > 0 && (timerLeft -= delta) <= 0 && cursor < maxChars - 1) {
                        if (cursor == 0) {
                            updateInputCommands();
                        }
                        cursor++;
                    }
                }
                break;
            case 25:
                highlightTime -= delta;
                tick(delta);
                if ((pulseTime -= delta) < 0) {
                    pulseTime += 100000;
                }
                switch (mode) {
                    // The first running update only moves from 10 to 11, so the ring logic starts
                    // one update after opening.
                    case 10:
                        mode = 11;
                        break;
                    case 11: {
                        for (int n = 0; n < 20; n++) {
                            int type = eventRecords[n * 9];
                            if (type != 0 && eventRecords[n * 9 + 8] > 0) {
                                eventRecords[n * 9 + 7] = eventRecords[n * 9 + 7] + delta;
                                // A finished event frees its record for addEvent.
                                if (eventRecords[n * 9 + 7] >= eventRecords[n * 9 + 8]) {
                                    eventRecords[n * 9] = 0;
                                }
                            }
                        }
                        blinkTime -= delta;
                        // Whole degrees are added only; smaller deltas accumulate first. Example:
                        // spinPeriod 4000 and delta 10 give 3600 / 4000 = 0, so spinAccum keeps
                        // 10, and the next 10 ms give 20 * 360 / 4000 = 1 degree.
                        int step = 0;
                        if (spinPeriod > 0) {
                            step = (spinAccum + delta) * 360 / spinPeriod;
                        }
                        if (step == 0) {
                            spinAccum += delta;
                        } else {
                            spinAccum = 0;
                        }
                        ringAngle += step * ringDir;
                        while (ringAngle >= 360) {
                            ringAngle -= 360;
                        }
                        while (ringAngle < 0) {
                            ringAngle += 360;
                        }
                        // Key-driven rotation stops at its target: diff is the target minus the
                        // angle wrapped to 0..359, and a value past half a turn in the direction
                        // of travel means the target was passed. Example: target 270, ringDir 1,
                        // angle 271 gives diff 359, so the ring stops at 270.
                        if (ringMode == 0) {
                            int diff;
                            for (diff = ringTargetAngle - ringAngle; diff < 0; diff += 360) {}
                            for (; diff >= 360; diff -= 360) {}
                            if (ringDir == 1 && diff < 360 && diff > 180) {
                                ringDir = 0;
                                ringAngle = ringTargetAngle;
                            } else if (ringDir == -1 && diff > 0 && diff < 180) {
                                ringDir = 0;
                                ringAngle = ringTargetAngle;
                            }
                        }
                        // Front slot from the angle, rounded to the nearest slot. Example: 4 slots
                        // at angle 270 give (90 + 45) * 4 / 360 = 1, matching a target angle of
                        // 360 - 90 = 270.
                        if (slotCount == 0) {
                            ringIndex = 0;
                        } else if ((ringIndex = (byte) ((360 - ringAngle + 360 / slotCount / 2) * slotCount / 360)) == slotCount) {
                            ringIndex = 0;
                        }
                        for (int n = 0; n < 3; n++) {
                            if (messageTimers[n] > 0) {
                                messageTimers[n] -= delta;
                                if (messageTimers[n] <= 0) {
                                    messages[n + 3] = null;
                                    dirty = true;
                                }
                            }
                        }
                        // The ring timer stops at 0 and does not run while paused.
                        if (timerLeft > 0 && !timerPaused && (timerLeft -= delta) <= 0) {
                            timerLeft = 0;
                        }
                        // A slot's move into place ends by setting its duration back to 0.
                        for (int n = 0; n < slotCount; n++) {
                            if (slotRecords[n * 9 + 8] > 0) {
                                slotRecords[n * 9 + 7] = slotRecords[n * 9 + 7] + delta;
                                if (slotRecords[n * 9 + 7] >= slotRecords[n * 9 + 8]) {
                                    slotRecords[n * 9 + 8] = 0;
                                }
                            }
                        }
                        // Without a menu, resultReady is set again on every running update.
                        if (menu == null) {
                            resultReady = true;
                        }
                        // A flash starts at 250 ms the update after the key press; when it ends
                        // the flash bit is cleared and indicator 0 also resets keyFeedback.
                        if (!keyFlashDisabled) {
                            for (int n = 0; n < 4; n++) {
                                if (keyTimers[n] >= 0) {
                                    if (keyTimers[n] == 0) {
                                        keyTimers[n] = 250;
                                    } else {
                                        keyTimers[n] -= delta;
                                        if (keyTimers[n] <= 0) {
                                            keyTimers[n] = -1;
                                            if (n == 0) {
                                                keyFeedback = 0;
                                            }
                                            flagBits &= ~(32 << n);
                                        }
                                    }
                                }
                            }
                        }
                        if (tierIndex >= 9) {
                            bonusTimer += delta;
                        }
                        // Running milliseconds since getValue(721) last read and reset this
                        // counter.
                        tickAccum += delta;
                        break;
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Each speaker blinks at a random interval of 10000 to 29999 ms: the countdown runs below
        // zero, that update repaints, and the next one restarts it.
        if (state == 4 || state == 21) {
            for (int n = 0; n < 6; n++) {
                if (blinkTimers[n] > 0) {
                    blinkTimers[n] -= delta;
                    if (blinkTimers[n] <= 0) {
                        dirty = true;
                    }
                } else {
                    blinkTimers[n] = 10000 + Game.nextRandom() % 20000;
                    dirty = true;
                }
            }
        }
        // A sound queued by paint starts here.
        if (Game.queuedResource != -1) {
            Game.startSound(Game.queuedResource, false);
            Game.queuedResource = -1;
        }
    }

    /**
     * Advances the box animation: mode 1 grows to endScale, then mode 2 settles (except in the
     * ring, which ends at 100 directly), and both finish in mode 10. Example: default mode 1 at
     * timer 100 of 200 gives 50 * 100 / 100 + 5 = 55 percent.
     */
    private void tick(int delta) {
        if (mode != 0) {
            timer += delta;
            // Align bit 0 centres horizontally and bit 1 vertically; style -4 grows from its
            // top-left corner instead.
            int align = 3;
            if (boxStyle == -4) {
                align = 0;
            }
            switch (mode) {
                case 1:
                case 2: {
                    if (timer >= duration) {
                        if (mode == 1 && state != 25) {
                            setMode((byte) 2);
                            return;
                        }
                        setMode((byte) 10);
                        return;
                    }
                    int percent = Math.min(100, timer * 100 / duration);
                    int scaleX = percent * (endScaleX - startScaleX) / 100 + startScaleX;
                    int scaleY = percent * (endScaleY - startScaleY) / 100 + startScaleY;
                    scaleBox(panelBox, panelBoxTarget, scaleX, scaleY, (byte) align);
                    return;
                }
                case 6:
                    // The menu slide-in ends in mode 10 once timer reaches duration.
                    if (timer >= duration) {
                        setMode((byte) 10);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Enters a box animation phase and resets its timer and the text reveal; phases 1 and 2 set
     * their scale ranges and the first scaled box immediately.
     */
    public final void setMode(byte newMode) {
        boolean saveBox = false;
        timer = 0;
        revealed = 0;
        int align = 3;
        if (boxStyle == -4) {
            align = 0;
        }
        // Modes 1 and 9 take the current panelBox, just laid out at full size, as the target the
        // animation scales toward.
        if (newMode == 9 || newMode == 1) {
            saveBox = true;
        }
        if (saveBox) {
            panelBoxTarget[0] = panelBox[0];
            panelBoxTarget[1] = panelBox[1];
            panelBoxTarget[2] = panelBox[2];
            panelBoxTarget[3] = panelBox[3];
        }
        // Mode 9 opens straight at full size, being treated as 10 once the target is saved.
        if (newMode == 9) {
            newMode = 10;
        }
        this.mode = newMode;
        switch (this.mode) {
            case 1:
                duration = 200;
                startScaleX = 5;
                startScaleY = 5;
                endScaleX = 105;
                endScaleY = 105;
                // Style -4 grows only vertically, from 5 to 105 percent of the height at full
                // width.
                if (boxStyle == -4) {
                    startScaleX = 100;
                    startScaleY = 5;
                    endScaleX = 100;
                    endScaleY = 105;
                } else if (boxStyle == -5) {
                    // Style -5 starts at 7000 / width percent, so wider boxes start from a smaller
                    // fraction; e.g. a width of 140 starts at 50 percent.
                    startScaleY = startScaleX = 7000 / panelBox[2];
                } else if (state == 25) {
                    endScaleX = 100;
                    endScaleY = 100;
                }
                scaleBox(panelBox, panelBoxTarget, startScaleX, startScaleY, (byte) align);
                dirty = true;
                return;
            case 2:
                duration = 50;
                if (boxStyle == -4) {
                    startScaleX = 100;
                    startScaleY = 105;
                    endScaleX = 100;
                    endScaleY = 100;
                } else {
                    startScaleX = 105;
                    startScaleY = 105;
                    endScaleX = 100;
                    endScaleY = 100;
                }
                scaleBox(panelBox, panelBoxTarget, startScaleX, startScaleY, (byte) align);
                dirty = true;
                return;
            case 6:
                // The slide-in is timed from 200 to 400 ms, so it lasts 200 ms.
                duration = 400;
                timer = 200;
                return;
            case 10:
                // Open at full size, anchored at the target's corner; clearing ready makes the
                // next paint come before update and keys continue, and lineOffset and elapsedTime
                // restart the text from its first page.
                scaleBox(panelBox, panelBoxTarget, 100, 100, (byte) 0);
                dirty = true;
                redraw = true;
                ready = false;
                lineOffset = 0;
                elapsedTime = 0;
                // A title card signals as soon as it opens.
                if (state == 16) {
                    Game.signal();
                }
                break;
            default:
                break;
        }
    }

    public final boolean isClosed() {
        return closed;
    }

    public final boolean isResultReady() {
        return resultReady;
    }

    public final void clearResultReady() {
        resultReady = false;
    }

    /**
     * Sets the default command pair unless Game.screenState is 14, 12 or -3, then lets the current
     * state override it.
     */
    public final void updateCommands() {
        if (Game.screenState != 14 && Game.screenState != 12 && Game.screenState != -3) {
            Game.setCommands(-10, -12);
        }
        switch (state) {
            case 2:
                updateMenuCommands();
                return;
            case 4:
                if (remoteMode && remotePending) {
                    Game.setCommands(-1, -8);
                }
                break;
            case 21:
                updateInputCommands();
                return;
            case 25:
                updateRingCommands();
                return;
            default:
                break;
        }
    }

    /**
     * Returns true when the key was consumed; nothing is consumed until paint has set ready.
     */
    public final boolean onKey(int key) {
        if (!ready) {
            return false;
        }
        switch (state) {
            case 2:
                // Keys 32, 4096 and 16 act as confirm throughout this method; in a notice they
                // close it only after its time has run out, and other keys go to the menu.
                if (key != 32 && key != 4096 && key != 16) {
                    menu.onKey(key);
                } else if (timeLeft <= 0) {
                    finish();
                }
                return true;
            case 4:
                if (menuActive) {
                    // A key during the slide-in only skips the animation and is reported as not
                    // consumed.
                    if (mode == 6) {
                        setMode((byte) 10);
                        return false;
                    }
                    // Keys are taken only while the menu is open and no confirm delay is running.
                    if (!closed && closeDelay < 1) {
                        if (remoteMode) {
                            // Keys 64 and 524288 act as back; here they cancel the download and
                            // close the panel.
                            if (key == 64 || key == 524288) {
                                remotePending = false;
                                Game.resetDownload();
                                finish();
                                updateCommands();
                            }
                            return true;
                        }
                        if (!autoCycle) {
                            menu.onKey(key);
                        }
                        // In auto-cycling menus the keys do not move the selection, but confirm
                        // still locks the current item in.
                        if ((key == 32 || key == 4096 || key == 16) && mode >= 10) {
                            if (!autoCycle && !timed) {
                                // Item 0 of the offer menu starts the download: resetMenuState
                                // clears remoteName, so the name is held in a local, restored, and
                                // passed to Game as the game code.
                                if (remoteName != null) {
                                    if (menu.getSelected() == 0) {
                                        String name = remoteName;
                                        resetMenuState();
                                        remoteMode = true;
                                        remotePending = true;
                                        receivedText = null;
                                        receivedValues = null;
                                        remoteName = name;
                                        mode = 10;
                                        Game.setTipMode((byte) 0);
                                        updateCommands();
                                        dirty = true;
                                        Game.gameCode = remoteName;
                                        Game.startDownload((short) -1);
                                    } else {
                                        finish();
                                    }
                                } else {
                                    finish();
                                }
                            } else {
                                // Auto-cycling or timed menus keep showing the confirmed item for
                                // the close delay instead of closing at once.
                                closeDelay = 1;
                                menu.confirm();
                            }
                        }
                        return true;
                    }
                    return false;
                }
                // On a complete page confirm turns to the next one, or closes after the last.
                if (key == 32 || key == 4096 || key == 16) {
                    if (fullyShown && pageComplete) {
                        // Past the last line the offset steps back so the final page stays on
                        // screen while the panel closes.
                        if ((lineOffset += linesShown) >= totalLines) {
                            lineOffset -= linesShown;
                            finish();
                        } else {
                            elapsedTime = 0;
                            revealed = 0;
                            fullyShown = false;
                            pageComplete = false;
                            ready = false;
                            dirty = true;
                            int remaining;
                            // A final page shorter than the box shrinks the box to the remaining
                            // lines; style -3 rounds the height up to 2 + 16k. Example: height 45
                            // gives (43) % 16 = 11, so 5 is added for 50.
                            if ((remaining = totalLines - lineOffset) < visibleLines && totalLines > visibleLines) {
                                int height = padY + font.heightForLines(remaining);
                                int excess;
                                if (boxStyle == -3 && (excess = (height - 2) % 16) > 0) {
                                    height += 16 - excess;
                                }
                                panelBox[3] = (short) height;
                            }
                        }
                    } else if (mode != 1 && !fullyShown) {
                        fullyShown = true;
                        fullyShownTime = 0;
                        Game.signal();
                        ready = false;
                    }
                }
                return true;
            case 16:
                if (key == 32 || key == 4096 || key == 16) {
                    finish();
                }
                return true;
            case 21: {
                if (closed) {
                    return false;
                }
                // During the confirm countdown only the back keys act, opening the exit panel.
                if (confirmTimer != -1) {
                    if (key == 64 || key == 524288) {
                        Game.showExitPanel();
                    }
                    return true;
                }
                // While help is shown, confirm closes it and back opens the exit panel.
                if (showHelp) {
                    if (key != 32 && key != 4096 && key != 16) {
                        if (key == 64 || key == 524288) {
                            Game.showExitPanel();
                        }
                    } else {
                        showHelp = false;
                        dirty = true;
                    }
                    return true;
                }
                int digit = -1;
                // Confirm on an empty field shows help; otherwise it starts the 3000 ms confirm
                // countdown.
                if (key == 32) {
                    if (inputChars[0] == '\0') {
                        showHelp = true;
                    } else {
                        confirmTimer = 3000;
                    }
                } else if (key != 64 && key != 524288 && key != 4) {
                    if (key == 64 || key == 524288) {
                        Game.showExitPanel();
                        return true;
                    }
                    // Keys 128 through 65536 are keypad digits 0 to 9, one bit each; anything else
                    // leaves digit at -1.
                    switch (key) {
                        case 128:
                            digit = 0;
                            break;
                        case 256:
                            digit = 1;
                            break;
                        case 512:
                            digit = 2;
                            break;
                        case 1024:
                            digit = 3;
                            break;
                        case 2048:
                            digit = 4;
                            break;
                        case 4096:
                            digit = 5;
                            break;
                        case 8192:
                            digit = 6;
                            break;
                        case 16384:
                            digit = 7;
                            break;
                        case 32768:
                            digit = 8;
                            break;
                        case 65536:
                            digit = 9;
                            break;
                        default:
                            break;
                    }
                } else {
                    // Delete clears the current position if it holds a character, else steps back
                    // and clears the one before; on an empty field key 64 opens the exit panel.
                    // Any pending multi-tap commit is cancelled.
                    timerLeft = 0;
                    if (inputChars[cursor] != '\0') {
                        inputChars[cursor] = '\0';
                    } else if (cursor > 0) {
                        cursor--;
                        inputChars[cursor] = '\0';
                    } else if (key == 64) {
                        Game.showExitPanel();
                        return true;
                    }
                }
                if (digit != -1) {
                    if (cursor <= inputChars.length - 1) {
                        String[] letters = null;
                        char current = inputChars[cursor];
                        switch (inputMode) {
                            case 0:
                                letters = keyLetters;
                                break;
                            case 1:
                                // Digit mode writes the digit and advances; at the last position
                                // the clamp below makes further digits overwrite it.
                                inputChars[cursor] = (char) (digit + 48);
                                cursor++;
                                break;
                            default:
                                break;
                        }
                        if (letters != null) {
                            String options;
                            // Keys without letters (digits 0 and 1) change nothing.
                            if ((options = letters[digit]) == null) {
                                updateInputCommands();
                                return true;
                            }
                            // Pressing the same key again cycles to its next letter; a key whose
                            // letter set has one letter advances instead. A different key, when
                            // the current position already holds a character, first advances,
                            // except at the last position. Example: the "abc" key twice gives 'b',
                            // then the "def" key moves on and enters 'd'.
                            int pos = options.indexOf(current);
                            boolean atEnd = cursor == inputChars.length - 1;
                            if (current != '\0' && pos != -1) {
                                char next = options.charAt((pos + 1) % options.length());
                                if (options.length() == 1 && !atEnd) {
                                    cursor++;
                                }
                                inputChars[cursor] = next;
                                // Every letter press restarts the 2000 ms commit delay that update
                                // counts down.
                                timerLeft = 2000;
                            } else {
                                char first = options.charAt(0);
                                if (current != '\0' && !atEnd) {
                                    cursor++;
                                }
                                inputChars[cursor] = first;
                                timerLeft = 2000;
                            }
                        }
                        // The cursor never leaves the buffer; at the end it stays on the last
                        // position.
                        if (cursor > inputChars.length - 1) {
                            cursor = inputChars.length - 1;
                        }
                    }
                }
                updateInputCommands();
                return true;
            }
            case 25: {
                if (closed) {
                    return false;
                }
                // With a menu open, confirm only flags the result, leaving the choice to
                // writeResult.
                if (menu != null) {
                    if (key != 32 && key != 4096 && key != 16) {
                        menu.onKey(key);
                    } else {
                        resultReady = true;
                    }
                    return true;
                }
                // Rotation keys and indicator flashes work only while digits are hidden; keys 4
                // and 2048 step by +1 and keys 8 and 8192 by -1, and rotation happens only in
                // ringMode 0 with the ring unlocked.
                if (!digitsVisible) {
                    int keyIndex = -1;
                    if (key != 32 && key != 4096 && key != 16) {
                        if (key == 4 || key == 2048 || key == 8 || key == 8192) {
                            if (ringMode == 0 && (flagBits & 1) == 0) {
                                int step;
                                if (key != 8 && key != 8192) {
                                    step = 1;
                                } else {
                                    step = -1;
                                }
                                // An idle ring targets the slot next to the front one; while
                                // turning, the target moves only when ringDir equals step. The
                                // ring turns against step, and targets wrap around the slot count.
                                if (ringDir == 0) {
                                    ringTarget = (byte) (ringIndex + step);
                                } else if (ringDir == step) {
                                    ringTarget += step;
                                }
                                ringDir = (byte) -step;
                                if (key != 8 && key != 8192) {
                                    if (ringTarget == slotCount) {
                                        ringTarget = 0;
                                    }
                                } else if (ringTarget == -1) {
                                    ringTarget = (byte) (slotCount - 1);
                                }
                                // Example: 4 slots and target 1 give 360 - 90 = 270; target 0
                                // gives 360, which update's wrapped difference treats like 0.
                                ringTargetAngle = 360 - ringTarget * 360 / slotCount;
                            }
                            if (key != 8 && key != 8192) {
                                keyIndex = 2;
                            } else {
                                keyIndex = 3;
                            }
                        }
                    } else {
                        // Confirm flashes indicators 0 and 1 together and resets keyFeedback.
                        keyIndex = 0;
                        keyFeedback = 0;
                    }
                    if (!keyFlashDisabled && keyIndex != -1) {
                        keyTimers[keyIndex] = 0;
                        flagBits |= 32 << keyIndex;
                        if (keyIndex == 0) {
                            keyTimers[1] = 0;
                            flagBits |= 0x40;
                        }
                    }
                }
                // queue the key for the script, limited to historyDepth pending entries
                int pending;
                // The write end advances only while fewer than historyDepth keys are waiting;
                // otherwise the newest waiting entry is overwritten. Example: with depth 1 one key
                // waits, and later presses replace it until getValue reads it.
                if ((pending = historyWrite - historyRead) < 0) {
                    pending += 20;
                }
                if (pending < historyDepth) {
                    historyWrite = (byte) (++historyWrite % 20);
                }
                keyHistory[(historyWrite - 1 + 20) % 20] = key;
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Length of a negative transition mode: -1 is 1000 ms, -2 500 ms, -3 and -4 2000 ms, and -5
     * 500 ms.
     */
    private static short transitionDuration(byte transition) {
        return transitionDurations[-(transition + 1)];
    }

    /**
     * Modes -2, -5, 3, 4 and 6 show the scene panel and use its first page animation; other modes
     * have none.
     */
    private static short sceneKind() {
        if (currentMode != -2 && currentMode != -5 && currentMode != 3 && currentMode != 4 && currentMode != 6) {
            return -1;
        }
        return 0;
    }

    /**
     * Drives display-mode changes: from a positive mode it picks the next step toward queuedMode,
     * and during a negative (animated) mode it advances the animation and lands on the
     * transition's source or destination.
     */
    public static final void updateTransition(int delta) {
        if (queuedMode == 0) {
            return;
        }
        if (currentMode > 0) {
            byte step = 0;
            if (!Game.isSuspended() || Game.inMenu) {
                // walk the script: blocks start with a source mode and end with 0
                int pos = 0;
                byte from = 0;
                // The block for currentMode sets step from its negative entries; a positive entry
                // equal to queuedMode stops the search, and otherwise the last step before the
                // block's 0 is the fallback.
                while (true) {
                    byte value = transitionScript[pos];
                    if (from == 0) {
                        from = value;
                    } else if (from != currentMode) {
                        if (value == 0) {
                            from = 0;
                        }
                    } else if (step != 0) {
                        if (value == 0) {
                            break;
                        }
                        if (value > 0) {
                            if (value == queuedMode) {
                                break;
                            }
                        } else {
                            step = value;
                        }
                    } else {
                        step = value;
                    }
                    pos++;
                }
            } else {
                // While the game is suspended outside a menu, the queued mode is applied at once
                // without animation.
                step = -100;
            }
            if (step == -100) {
                byte target = queuedMode;
                queuedMode = 0;
                applyMode(target);
                return;
            }
            // The transition's triple decides direction and length. Example: from mode 1 toward 3,
            // block 1 falls back to -1, which plays forward from 1 for 1000 ms and lands on 2;
            // block 2 then picks -2 for target 3, playing 500 ms forward to 3.
            int n = 0;
            while (n < 5) {
                if (step != transitions[n * 3]) {
                    n++;
                    continue;
                }
                if (currentMode == transitions[n * 3 + 1]) {
                    forward = true;
                } else {
                    forward = false;
                }
                animTime = 0;
                animDuration = transitionDuration(step);
                break;
            }
            applyMode(step);
            return;
        }
        int finished = 0;
        // Reaching the end lands on the destination when playing forward and on the source when
        // playing backward.
        if ((animTime += delta) >= animDuration) {
            animTime = animDuration;
            if (forward) {
                finished = 1;
            } else {
                finished = -1;
            }
        }
        applyTransitionProgress();
        if (finished != 0) {
            byte target = 0;
            for (int n = 0; n < 5; n++) {
                if (currentMode == transitions[n * 3]) {
                    if (finished > 0) {
                        target = transitions[n * 3 + 2];
                    } else {
                        target = transitions[n * 3 + 1];
                    }
                }
            }
            applyMode(target);
        }
    }

    /**
     * Feeds the elapsed share of the transition, counted from the destination end when playing
     * backward, to what the mode animates.
     */
    private static void applyTransitionProgress() {
        int progress;
        if (forward) {
            progress = animTime;
        } else {
            progress = animDuration - animTime;
        }
        switch (currentMode) {
            case -5:
            case -2:
                // The scene panel row runs from 0 to 4 over the transition. Example: 250 of 500 ms
                // gives row 2.
                sceneRow = (short) ((progress << 2) / animDuration);
                break;
            case -4:
            case -3:
            case -1:
                Game.setTransitionProgress(progress);
                return;
            default:
                break;
        }
    }

    /**
     * True while a mode other than the current one is queued.
     */
    public static final boolean isTransitionPending() {
        if (queuedMode != 0 && queuedMode != currentMode) {
            return true;
        }
        return false;
    }

    /**
     * Running updateTransition with zero time starts the first transition step immediately.
     */
    private static void queueMode(byte target) {
        queuedMode = target;
        updateTransition(0);
    }

    /**
     * Jumps straight to the queued mode without animating and asks for a ring background repaint.
     */
    public static final void flushTransition() {
        if (isTransitionPending()) {
            redraw = true;
            applyMode(queuedMode);
        }
    }

    /**
     * Queues this panel's display mode, as chosen by the start method that configured it.
     */
    public final void startTransition() {
        if (nextTransition > 0) {
            queueMode(nextTransition);
        }
    }

    /**
     * Enters a display mode; negative modes start their effects using their transition length, and
     * the mode is dequeued once reached.
     */
    private static final void applyMode(byte newMode) {
        if (newMode == 0) {
            return;
        }
        short length = 0;
        if (newMode < 0) {
            length = transitionDuration(newMode);
        }
        switch (newMode) {
            case -4:
            case -3: {
                // Modes -3 and -4 set up three HUD effects from sprite 31's areas 14, 47 and 69,
                // timed in fifths of the transition length; the two modes differ only in the third
                // effect's flags. Travel is given in percent of each area's height, e.g. an area
                // at y 200 with height 50 travels 250 * 100 / 50 = 500.
                short[] effects = Game.allocEffects(3);
                SpriteFrame hud;
                (hud = Game.getSprite(31)).getArea(14, rect);
                int travelDown = (rect[1] + rect[3]) * 100 / rect[3];
                Game.setupEffect(effects, 0, (short) 67, (short) 0, (short) ((length << 1) / 5), (short) 21, (short) 0, (short) 0,
                        (short) 0, (short) travelDown, (short) 0, rect[0], rect[1], rect[2], rect[3]);
                hud.getArea(47, rect);
                int travelUp = -((rect[1] + rect[3]) * 100 / rect[3]) * 11 / 10;
                Game.setupEffect(effects, 1, (short) 66, (short) 0, (short) ((length << 1) / 5), (short) 21, (short) 0, (short) 0,
                        (short) 0, (short) travelUp, (short) 0, rect[0], rect[1], rect[2], rect[3]);
                hud.getArea(69, rect);
                int travelIn = (300 - rect[1] + rect[3] / 2) * 100 / rect[3];
                int flags;
                if (newMode == -3) {
                    flags = 6;
                } else {
                    flags = 1;
                }
                Game.setupEffect(effects, 2, (short) 11, (short) (length / 5), (short) ((length << 2) / 5), (short) (flags | 0x10), (short) 1025,
                        (short) 300, (short) travelIn, (short) 100, (short) 100, rect[0], rect[1], rect[2], rect[3]);
                Game.startEffects((byte) 3, effects, false);
                Game.setTransitionProgress(animTime);
                break;
            }
            case -1: {
                SpriteFrame frame;
                (frame = Game.getSprite(2)).setBounds(0, 0, 240, 300);
                short[] effects = Game.allocEffects(1);
                frame.getArea(1, rect);
                Game.setupEffect(effects, 0, (short) 26, (short) (length / 10), length, (short) 16, (short) 1, (short) 1, (short) 100,
                        (short) 100, (short) 100, rect[0], rect[1], rect[2], rect[3]);
                Game.startEffects((byte) 1, effects, false);
                break;
            }
            // Arriving in mode 3 shows the last row of the scene page animation, the fully open
            // panel.
            case 3:
                currentMode = newMode;
                if (sceneKind() >= 0) {
                    FrameSet frames = Game.pageFrames;
                    short kind = sceneKind();
                    sceneRow = (short) (frames.frameCounts[(kind << 1) + 1] - 1);
                }
                break;
            // Mode 4 swaps to the new scene: it queues 3 again, restarts the panel row from 0 and
            // stops drawing the previous scene.
            case 4:
                toggleFlag = !toggleFlag;
                queuedMode = 3;
                sceneRow = 0;
                usePrevScene = false;
                break;
            default:
                break;
        }
        currentMode = newMode;
        if (queuedMode == currentMode) {
            queuedMode = 0;
        }
        applyTransitionProgress();
    }

    /**
     * Paints what the current display mode shows behind the top panel; scene modes redraw only
     * while the top panel is dirty and is not a title card.
     */
    public static final void paintTransition(Canvas2 g) {
        switch (currentMode) {
            case -5:
            case -2:
                if (Game.topPanel() != null && Game.topPanel().dirty && Game.topPanel().state != 16) {
                    paintBackdrop(g, (short) 2);
                    paintScenePanel(g, true);
                    return;
                }
                break;
            case -4:
            case -3:
                paintBackdrop(g, (short) 2);
                Game.paintEffects(g);
                return;
            case -1:
                paintBackdrop(g, (short) -1);
                Game.paintEffects(g);
                return;
            case 2:
                if (Game.topPanel() != null && Game.topPanel().dirty && Game.topPanel().state != 16) {
                    paintBackdrop(g, (short) 2);
                    return;
                }
                break;
            case 3:
            case 4:
                if (Game.topPanel() != null && Game.topPanel().dirty && Game.topPanel().state != 16) {
                    paintBackdrop(g, (short) 2);
                    paintScenePanel(g, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * True for the modes whose effects cover the screen.
     */
    public static final boolean isTransitionOverlay() {
        switch (currentMode) {
            case -4:
            case -3:
            case 5:
                return true;
            default:
                return false;
        }
    }

    /**
     * Flags the result as ready; dialogs (state 4) stay open for reuse, while every other state is
     * marked closed.
     */
    public final void close() {
        resultReady = true;
        if (state != 4) {
            closed = true;
        }
    }

    /**
     * A pending wipe starts instead of closing, leaving the close to Game.startWipe; the ring
     * first calls Game.loadSound with -32768.
     */
    private void finish() {
        if (state == 25) {
            Game.loadSound((short) -32768);
        }
        if (Game.pendingWipe != 0) {
            Game.startWipe();
            return;
        }
        close();
    }

    /**
     * Writes this panel's outcome to the sink and always ends with setResult.
     */
    public final void writeResult(Downloader sink) {
        int result = 0;
        switch (state) {
            case 4:
                if (menuActive) {
                    if (remoteMode) {
                        result = 0;
                        if (receivedText != null) {
                            sink.putText(receivedText);
                            result = 1;
                        } else if (receivedValues != null) {
                            // Received values go to consecutive variables starting at the key
                            // polled from the sink.
                            short key = sink.pollVariable(6);
                            for (int n = 0; n < receivedValues.length; n++) {
                                sink.putValue(key++, receivedValues[n]);
                            }
                            result = 1;
                        }
                    } else if (remoteName == null) {
                        result = menu.getSelected();
                        if (useValueMap) {
                            result = answerValues[result];
                        }
                    }
                    // Clearing menuActive and remoteName makes later paints and keys treat the box
                    // as plain dialog again.
                    menuActive = false;
                    remoteName = null;
                }
                break;
            case 21: {
                // The text runs up to the first '\0', and the result code is the fixed value
                // 32757.
                String[] texts = sink.texts;
                int length = 0;
                for (int n = 0; n < inputChars.length && inputChars[n] != '\0'; n++) {
                    length++;
                }
                texts[0] = new String(inputChars, 0, length);
                result = 32757;
                break;
            }
            // The ring returns the menu choice if a menu is open (and drops the menu), otherwise
            // the score.
            case 25:
                if (menu != null) {
                    result = menu.getSelected();
                    menu = null;
                    break;
                }
                result = score;
                break;
            default:
                break;
        }
        sink.setResult(result);
    }

    /**
     * Changes the scene. In mode 3 a different scene saves the current one and its speakers, then
     * queues mode 4: transition -5 plays backward, closing the old scene from row 4 to 0, mode 4
     * swaps scenes, and -5 plays forward opening the new one before mode 3 returns.
     */
    public final void setScene(short paletteId, short imageId) {
        if (currentMode == 3) {
            if (skyPalette != paletteId || sceneImage != imageId) {
                prevSkyPalette = skyPalette;
                prevSceneImage = sceneImage;
                prevSceneColor = sceneColor;
                prevSceneClouds = sceneClouds;
                prevSkyTopColor = skyTopColor;
                prevSkyBottomColor = skyBottomColor;
                prevGroundColor = groundColor;
                usePrevScene = true;
                queueMode((byte) 4);
            }
            for (int n = 0; n < 4; n++) {
                int base = n * 5;
                short id = slotIds[n];
                savedSlots[base] = id;
                if (id >= 0) {
                    savedSlots[base + 2] = slotVariants[n];
                    savedSlots[base + 1] = slotPose(id, (byte) n);
                    savedSlots[base + 3] = (short) slotPos[n << 1];
                    savedSlots[base + 4] = (short) slotPos[(n << 1) + 1];
                }
            }
            setSceneTargets(paletteId, imageId);
            return;
        }
        setSceneTargets(paletteId, imageId);
        queueMode((byte) 3);
    }

    /**
     * -2 keeps the current value, -1 clears it, and anything else sets it; a new image also takes
     * its scene colour from Game.
     */
    private static void setSceneTargets(short paletteId, short imageId) {
        switch (paletteId) {
            case -2:
                break;
            case -1:
                skyPalette = -1;
                break;
            default:
                skyPalette = paletteId;
                break;
        }
        switch (imageId) {
            case -2:
                return;
            case -1:
                sceneImage = -1;
                return;
            default:
                sceneImage = imageId;
                sceneColor = Game.sceneColorFor(imageId);
                return;
        }
    }

    public static final void setSceneColor(int color) {
        sceneColor = color;
    }

    /**
     * Re-reads the menu bounds from the frame each menu lives in, area 22 of sprite 28 or area 18
     * of sprite 23, and the help menu from its own frame.
     */
    public final void layoutMenus() {
        if (menu != null) {
            SpriteFrame frame;
            if ((frame = menu.getFrame()) == Game.getSprite(28)) {
                frame.getArea(22, menu.getBounds());
            } else if (frame == Game.getSprite(23)) {
                frame.getArea(18, menu.getBounds());
            }
        }
        if (helpMenu != null) {
            helpMenu.getFrame().getArea(22, helpMenu.getBounds());
        }
    }

    /**
     * Writes the shared static scene, layout and transition state; readState reads the same fields
     * in the same order. Errors end the write silently.
     */
    public static void writeState(DataOutputStream stream) {
        try {
            stream.writeBoolean(shadowOn);
            stream.writeByte(scoreMode);
            stream.writeShort(flagBits);
            stream.writeBoolean(keyFlashDisabled);
            stream.writeShort(skyPalette);
            stream.writeShort(sceneImage);
            stream.writeInt(sceneColor);
            stream.writeInt(sceneClouds);
            stream.writeBoolean(usePrevScene);
            stream.writeShort(prevSkyPalette);
            stream.writeShort(prevSceneImage);
            stream.writeInt(prevSceneColor);
            stream.writeInt(prevSceneClouds);
            stream.writeInt(prevSkyTopColor);
            stream.writeInt(prevSkyBottomColor);
            stream.writeInt(prevGroundColor);
            for (int i = 0; i < 20; i++) {
                stream.writeShort(savedSlots[i]);
            }
            stream.writeInt(Game.sceneSeed);
            stream.writeInt(panelX);
            stream.writeInt(panelY);
            stream.writeInt(panelW);
            stream.writeInt(panelH);
            stream.writeInt(clipLeft);
            stream.writeInt(clipRight);
            stream.writeInt(clipWidth);
            stream.writeInt(borderColors[0]);
            stream.writeInt(borderColors[1]);
            for (int i = 0; i < 6; i++) {
                stream.writeInt(textColors[i]);
            }
            stream.writeInt(tempColor[0]);
            stream.writeInt(tempColor[1]);
            for (int i = 0; i < 4; i++) {
                stream.writeShort(ringArea[i]);
                stream.writeShort(ringBounds[i]);
            }
            stream.writeBoolean(forward);
            stream.writeShort(animTime);
            stream.writeShort(animDuration);
            stream.writeByte(queuedMode);
            stream.writeByte(currentMode);
            stream.writeBoolean(toggleFlag);
            stream.writeShort(sceneRow);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads back exactly what writeState wrote, in the same order; on a read error it stops
     * silently, keeping the fields already replaced.
     */
    public static void readState(DataInputStream stream) {
        try {
            shadowOn = stream.readBoolean();
            scoreMode = stream.readByte();
            flagBits = stream.readShort();
            keyFlashDisabled = stream.readBoolean();
            skyPalette = stream.readShort();
            sceneImage = stream.readShort();
            sceneColor = stream.readInt();
            sceneClouds = stream.readInt();
            usePrevScene = stream.readBoolean();
            prevSkyPalette = stream.readShort();
            prevSceneImage = stream.readShort();
            prevSceneColor = stream.readInt();
            prevSceneClouds = stream.readInt();
            prevSkyTopColor = stream.readInt();
            prevSkyBottomColor = stream.readInt();
            prevGroundColor = stream.readInt();
            for (int i = 0; i < 20; i++) {
                savedSlots[i] = stream.readShort();
            }
            Game.sceneSeed = stream.readInt();
            panelX = stream.readInt();
            panelY = stream.readInt();
            panelW = stream.readInt();
            panelH = stream.readInt();
            clipLeft = stream.readInt();
            clipRight = stream.readInt();
            clipWidth = stream.readInt();
            borderColors[0] = stream.readInt();
            borderColors[1] = stream.readInt();
            for (int i = 0; i < 6; i++) {
                textColors[i] = stream.readInt();
            }
            tempColor[0] = stream.readInt();
            tempColor[1] = stream.readInt();
            for (int i = 0; i < 4; i++) {
                ringArea[i] = stream.readShort();
                ringBounds[i] = stream.readShort();
            }
            forward = stream.readBoolean();
            animTime = stream.readShort();
            animDuration = stream.readShort();
            queuedMode = stream.readByte();
            currentMode = stream.readByte();
            toggleFlag = stream.readBoolean();
            sceneRow = stream.readShort();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Writes this panel's own state, followed by the shared dialog, menu, input and ring fields;
     * loadFrom mirrors the order field by field.
     */
    public final void saveTo(DataOutputStream stream) {
        try {
            for (int i = 0; i < 4; i++) {
                stream.writeInt(keyTimers[i]);
            }
            stream.writeByte(state);
            stream.writeBoolean(closed);
            stream.writeBoolean(resultReady);
            stream.writeBoolean(dirty);
            stream.writeBoolean(ready);
            // Fonts are stored as an index 0 to 3 into Game's four fonts.
            if (font == Game.mainFont) {
                stream.writeByte(0);
            } else if (font == Game.titleFont) {
                stream.writeByte(1);
            } else if (font == Game.largeFont) {
                stream.writeByte(2);
            } else if (font == Game.smallFont) {
                stream.writeByte(3);
            }
            writeOptionalUTF(stream, text);
            writeOptionalUTF(stream, subtitle);
            stream.writeShort(spareValue);
            stream.writeInt(elapsedTime);
            stream.writeInt(fullyShownTime);
            stream.writeBoolean(fullyShown);
            stream.writeInt(linesShown);
            stream.writeInt(lineOffset);
            stream.writeInt(visibleLines);
            stream.writeInt(totalLines);
            stream.writeInt(lineHeight);
            stream.writeInt(revealed);
            for (int i = 0; i < 4; i++) {
                stream.writeShort(panelBox[i]);
            }
            for (int i = 0; i < 4; i++) {
                stream.writeShort(panelBoxTarget[i]);
            }
            stream.writeInt(padX);
            stream.writeInt(padY);
            stream.writeByte(mode);
            stream.writeInt(startScaleX);
            stream.writeInt(startScaleY);
            stream.writeInt(endScaleX);
            stream.writeInt(endScaleY);
            stream.writeInt(timer);
            stream.writeInt(duration);
            for (int i = 0; i < 6; i++) {
                stream.writeByte(slotVariants[i]);
            }
            for (int i = 0; i < 6; i++) {
                stream.writeShort(slotIds[i]);
            }
            for (int i = 0; i < 4; i++) {
                stream.writeInt(slotPos[i]);
            }
            stream.writeShort(slotMask);
            stream.writeByte(boxStyle);
            stream.writeBoolean(centered);
            stream.writeBoolean(pageComplete);
            writeOptionalUTF(stream, caption);
            stream.writeShort(boxSprite);
            stream.writeShort(textArea);
            stream.writeShort(spareSprite);
            stream.writeShort(tailSprite);
            stream.writeInt(randA);
            stream.writeInt(randB);
            stream.writeShort(moreArea);
            stream.writeByte(layoutIndex);
            stream.writeInt(captionWidth);
            stream.writeInt(cycleInterval);
            stream.writeShort(timeLimit);
            stream.writeInt(timeLeft);
            stream.writeInt(cycleTimer);
            stream.writeInt(closeDelay);
            stream.writeBoolean(autoCycle);
            stream.writeBoolean(timed);
            stream.writeInt(correctIdx);
            stream.writeBoolean(correctShown);
            stream.writeBoolean(remoteMode);
            stream.writeBoolean(remotePending);
            // Arrays are written as a short length followed by their elements, with 0 standing for
            // null.
            short count = (short) (receivedValues == null ? 0 : receivedValues.length);
            stream.writeShort(count);
            for (int i = 0; i < count; i++) {
                stream.writeShort(receivedValues[i]);
            }
            writeOptionalUTF(stream, receivedText);
            writeOptionalUTF(stream, remoteName);
            stream.writeBoolean(menuActive);
            // Only a presence flag and the menu's scroll state are written; loadFrom rebuilds the
            // menu itself from the state.
            stream.writeBoolean(menu != null);
            if (menu != null) {
                menu.write(stream);
                stream.writeInt(menu.flags);
                stream.writeByte(menu.style);
                stream.writeShort(menu.firstVisible);
                stream.writeShort(menu.scroll);
            }
            stream.writeBoolean(helpMenu != null);
            stream.writeInt(score);
            stream.writeByte(tierIndex);
            stream.writeInt(timerLeft);
            stream.writeInt(timerTotal);
            short charCount = (short) (inputChars == null ? 0 : inputChars.length);
            stream.writeShort(charCount);
            for (int i = 0; i < charCount; i++) {
                stream.writeChar(inputChars[i]);
            }
            stream.writeInt(cursor);
            stream.writeInt(maxChars);
            stream.writeByte(inputMode);
            stream.writeBoolean(showHelp);
            stream.writeByte(bonusTierA);
            stream.writeByte(bonusTierB);
            stream.writeInt(bonusTimer);
            stream.writeBoolean(timerPaused);
            stream.writeBoolean(timerVisible);
            stream.writeInt(blinkTime);
            stream.writeInt(minLabelWidth);
            short recordCount = (short) (slotRecords == null ? 0 : slotRecords.length);
            stream.writeShort(recordCount);
            for (int i = 0; i < recordCount; i++) {
                stream.writeInt(slotRecords[i]);
            }
            short nameCount = (short) (names == null ? 0 : names.length);
            stream.writeShort(nameCount);
            for (int i = 0; i < nameCount; i++) {
                writeOptionalUTF(stream, names[i]);
            }
            stream.writeShort(tickAccum);
            short eventCount = (short) (eventRecords == null ? 0 : eventRecords.length);
            stream.writeShort(eventCount);
            for (int i = 0; i < eventCount; i++) {
                stream.writeInt(eventRecords[i]);
            }
            stream.writeShort(ringRadius);
            short fieldCount = (short) (slotFields == null ? 0 : slotFields.length);
            stream.writeShort(fieldCount);
            for (int i = 0; i < fieldCount; i++) {
                stream.writeShort(slotFields[i]);
            }
            short messageCount = (short) (messages == null ? 0 : messages.length);
            stream.writeShort(messageCount);
            for (int i = 0; i < messageCount; i++) {
                writeOptionalUTF(stream, messages[i]);
            }
            short timerCount = (short) (messageTimers == null ? 0 : messageTimers.length);
            stream.writeShort(timerCount);
            for (int i = 0; i < timerCount; i++) {
                stream.writeInt(messageTimers[i]);
            }
            stream.writeBoolean(spareFlagA);
            stream.writeBoolean(spareFlagB);
            stream.writeByte(ringIndex);
            stream.writeShort(ringSpan);
            stream.writeShort(spinPeriod);
            stream.writeInt(ringAngle);
            stream.writeByte(ringDir);
            stream.writeByte(ringTarget);
            stream.writeInt(ringTargetAngle);
            stream.writeByte(itemKind);
            stream.writeByte(ringMode);
            stream.writeByte(slotCount);
            stream.writeByte(selectedIdx);
            stream.writeBoolean(confirmEnabled);
            stream.writeBoolean(digitsVisible);
            stream.writeBoolean(compactLayout);
            stream.writeInt(spinAccum);
            stream.writeByte(historyDepth);
            stream.writeBoolean(narrowRing);
            stream.writeInt(labelWidth);
            stream.writeInt(labelHeight);
            writeOptionalUTF(stream, topText);
            stream.writeShort(topFlags);
            stream.writeShort(topAnchor);
            writeOptionalUTF(stream, bottomText);
            stream.writeShort(bottomFlags);
            stream.writeShort(bottomAnchor);
            stream.writeByte(nextTransition);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Null is written as the empty string, which readOptionalUTF turns back into null.
     */
    private static void writeOptionalUTF(DataOutputStream stream, String value) throws IOException {
        if (value == null) {
            value = "";
        }
        stream.writeUTF(value);
    }

    private static String readOptionalUTF(DataInputStream stream) throws IOException {
        String value;
        if ((value = stream.readUTF()).equals("")) {
            return null;
        }
        return value;
    }

    /**
     * Restores what saveTo wrote; on a read error it stops silently with the fields read so far
     * already replaced.
     */
    public final void loadFrom(DataInputStream stream) {
        try {
            for (int i = 0; i < 4; i++) {
                keyTimers[i] = stream.readInt();
            }
            state = stream.readByte();
            closed = stream.readBoolean();
            resultReady = stream.readBoolean();
            dirty = stream.readBoolean();
            ready = stream.readBoolean();
            switch (stream.readByte()) {
                case 0:
                    font = Game.mainFont;
                    break;
                case 1:
                    font = Game.titleFont;
                    break;
                case 2:
                    font = Game.largeFont;
                    break;
                case 3:
                    font = Game.smallFont;
                    break;
                default:
                    break;
            }
            text = stream.readUTF();
            subtitle = stream.readUTF();
            spareValue = stream.readShort();
            elapsedTime = stream.readInt();
            fullyShownTime = stream.readInt();
            fullyShown = stream.readBoolean();
            linesShown = stream.readInt();
            lineOffset = stream.readInt();
            visibleLines = stream.readInt();
            totalLines = stream.readInt();
            lineHeight = stream.readInt();
            revealed = stream.readInt();
            for (int i = 0; i < 4; i++) {
                panelBox[i] = stream.readShort();
            }
            for (int i = 0; i < 4; i++) {
                panelBoxTarget[i] = stream.readShort();
            }
            padX = stream.readInt();
            padY = stream.readInt();
            mode = stream.readByte();
            startScaleX = stream.readInt();
            startScaleY = stream.readInt();
            endScaleX = stream.readInt();
            endScaleY = stream.readInt();
            timer = stream.readInt();
            duration = stream.readInt();
            for (int i = 0; i < 6; i++) {
                slotVariants[i] = stream.readByte();
            }
            for (int i = 0; i < 6; i++) {
                slotIds[i] = stream.readShort();
            }
            for (int i = 0; i < 4; i++) {
                slotPos[i] = stream.readInt();
            }
            slotMask = stream.readShort();
            boxStyle = stream.readByte();
            centered = stream.readBoolean();
            pageComplete = stream.readBoolean();
            caption = stream.readUTF();
            if (caption.equals("")) {
                caption = null;
            }
            boxSprite = stream.readShort();
            textArea = stream.readShort();
            spareSprite = stream.readShort();
            tailSprite = stream.readShort();
            randA = stream.readInt();
            randB = stream.readInt();
            moreArea = stream.readShort();
            layoutIndex = stream.readByte();
            captionWidth = stream.readInt();
            cycleInterval = stream.readInt();
            timeLimit = stream.readShort();
            timeLeft = stream.readInt();
            cycleTimer = stream.readInt();
            closeDelay = stream.readInt();
            autoCycle = stream.readBoolean();
            timed = stream.readBoolean();
            correctIdx = stream.readInt();
            correctShown = stream.readBoolean();
            remoteMode = stream.readBoolean();
            remotePending = stream.readBoolean();
            short valueCount;
            if ((valueCount = stream.readShort()) > 0) {
                receivedValues = new short[valueCount];
            } else {
                receivedValues = null;
            }
            for (int i = 0; i < valueCount; i++) {
                receivedValues[i] = stream.readShort();
            }
            if ((receivedText = stream.readUTF()).equals("")) {
                receivedText = null;
            }
            if ((remoteName = stream.readUTF()).equals("")) {
                remoteName = null;
            }
            menuActive = stream.readBoolean();
            // The menu is rebuilt as each state builds it before its saved contents and scroll are
            // read back.
            if (stream.readBoolean()) {
                if (state == 2) {
                    menu = Game.scratchMenu;
                    Game.setupMenuPanel(menu, (short) 2, true);
                } else if (state == 25) {
                    menu = Game.scratchMenu;
                    Game.buildMenuLayout(menu, -1, 9, null, true);
                } else {
                    menu = new MenuList();
                    Game.applyMenuStyle(menu, 6);
                    menu.setBounds(0, 0, 240, 300);
                }
                menu.read(stream);
                menu.flags = stream.readInt();
                menu.style = stream.readByte();
                menu.firstVisible = stream.readShort();
                menu.scroll = stream.readShort();
                menu.setTitle(menu.caption);
                if (state != 2) {
                    menu.setFont(Game.mainFont);
                }
            } else {
                menu = null;
            }
            if (stream.readBoolean()) {
                Game.setupMenuPanel(helpMenu = new MenuList(), (short) 2, false);
                helpMenu.setTitle(Game.readString(53));
                helpMenu.setSubtitle(Game.readString(54));
            }
            // A download cannot be resumed, so a saved pending session reopens the offer menu with
            // the same name.
            if (remotePending) {
                remotePending = false;
                remoteMode = false;
                startRemoteSession(remoteName);
            }
            score = stream.readInt();
            tierIndex = stream.readByte();
            timerLeft = stream.readInt();
            timerTotal = stream.readInt();
            short charCount;
            if ((charCount = stream.readShort()) > 0) {
                inputChars = new char[charCount];
            } else {
                inputChars = null;
            }
            for (int i = 0; i < charCount; i++) {
                inputChars[i] = stream.readChar();
            }
            cursor = stream.readInt();
            maxChars = stream.readInt();
            inputMode = stream.readByte();
            showHelp = stream.readBoolean();
            bonusTierA = stream.readByte();
            bonusTierB = stream.readByte();
            bonusTimer = stream.readInt();
            timerPaused = stream.readBoolean();
            timerVisible = stream.readBoolean();
            blinkTime = stream.readInt();
            minLabelWidth = stream.readInt();
            short recordCount;
            if ((recordCount = stream.readShort()) > 0) {
                slotRecords = new int[recordCount];
            } else {
                slotRecords = null;
            }
            for (int i = 0; i < recordCount; i++) {
                slotRecords[i] = stream.readInt();
            }
            short nameCount;
            names = new String[nameCount = stream.readShort()];
            for (int i = 0; i < nameCount; i++) {
                names[i] = stream.readUTF();
                if (names[i].equals("")) {
                    names[i] = null;
                }
            }
            tickAccum = stream.readShort();
            short eventCount;
            if ((eventCount = stream.readShort()) > 0) {
                eventRecords = new int[eventCount];
            } else {
                eventRecords = null;
            }
            for (int i = 0; i < eventCount; i++) {
                eventRecords[i] = stream.readInt();
            }
            ringRadius = stream.readShort();
            short fieldCount;
            if ((fieldCount = stream.readShort()) > 0) {
                slotFields = new short[fieldCount];
            } else {
                slotFields = null;
            }
            for (int i = 0; i < fieldCount; i++) {
                slotFields[i] = stream.readShort();
            }
            short messageCount;
            if ((messageCount = stream.readShort()) > 0) {
                messages = new String[messageCount];
            } else {
                messages = null;
            }
            for (int i = 0; i < messageCount; i++) {
                messages[i] = stream.readUTF();
                if (messages[i].equals("")) {
                    messages[i] = null;
                }
            }
            short timerCount;
            if ((timerCount = stream.readShort()) > 0) {
                messageTimers = new int[timerCount];
            } else {
                messageTimers = null;
            }
            for (int i = 0; i < timerCount; i++) {
                messageTimers[i] = stream.readInt();
            }
            spareFlagA = stream.readBoolean();
            spareFlagB = stream.readBoolean();
            ringIndex = stream.readByte();
            ringSpan = stream.readShort();
            spinPeriod = stream.readShort();
            ringAngle = stream.readInt();
            ringDir = stream.readByte();
            ringTarget = stream.readByte();
            ringTargetAngle = stream.readInt();
            itemKind = stream.readByte();
            ringMode = stream.readByte();
            slotCount = stream.readByte();
            selectedIdx = stream.readByte();
            confirmEnabled = stream.readBoolean();
            digitsVisible = stream.readBoolean();
            compactLayout = stream.readBoolean();
            spinAccum = stream.readInt();
            historyDepth = stream.readByte();
            narrowRing = stream.readBoolean();
            labelWidth = stream.readInt();
            labelHeight = stream.readInt();
            topText = readOptionalUTF(stream);
            topFlags = stream.readShort();
            topAnchor = stream.readShort();
            bottomText = readOptionalUTF(stream);
            bottomFlags = stream.readShort();
            bottomAnchor = stream.readShort();
            nextTransition = stream.readByte();
            // The restored ring must repaint its cached background before the next frame.
            redraw = true;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the current page of text into box, revealing it over time, and marks the page complete
     * and fully shown once every character is visible.
     */
    private final void paintDialog(Canvas2 g, SpriteFrame box) {
        if (!Game.isSuspended() && dirty) {
            paintDialogFrame(g, box);
        }
        if (text != null && !Game.isSuspended() && mode >= 10) {
            // 50 characters per second of elapsedTime until fully shown; 32767 means everything.
            // Example: 600 ms reveals 30 characters.
            int reveal = 32767;
            if (!fullyShown) {
                reveal = elapsedTime * 50 / 1000;
            }
            box.getArea(textArea, rect);
            int y = rect[1];
            int height;
            if ((height = rect[3]) >= font.lineHeight) {
                // Style -3 centres the page vertically using the height of the lines actually on
                // it.
                if (boxStyle == -3) {
                    int lines = Math.min(visibleLines, totalLines - lineOffset);
                    height = font.heightForLines(lines);
                    y += (rect[3] - height) / 2;
                }
                // A null canvas on clean frames only measures; linesShown is the measured height
                // plus spacing over lineHeight.
                linesShown = (font.drawPage(dirty ? g : null, text, rect[0], y, rect[2], centered ? (short) 3 : (short) 1, height, lineOffset, reveal)
                        + font.spacing) / lineHeight;
                // On clean frames only characters after revealed are drawn, and revealed then
                // records the new count (999999 for all).
                if (!dirty) {
                    font.drawPageFrom(g, text, rect[0], y, rect[2], centered ? (short) 3 : (short) 1, height, lineOffset, reveal, revealed);
                    revealed = 0;
                    if (reveal == 32767) {
                        revealed = 999999;
                    } else {
                        revealed = reveal;
                    }
                }
                if (reveal == 32767 || font.allShown && !font.cutOff) {
                    if (!fullyShown) {
                        fullyShownTime = 0;
                        fullyShown = true;
                        Game.signal();
                    }
                    pageComplete = true;
                }
                // The more arrow appears on a fully shown page that is not the last; style -5 uses
                // its own arrow sprite.
                if (fullyShown && !font.lastPage) {
                    box.getArea(moreArea, rect);
                    int arrowSprite = 5;
                    if (boxStyle == -5) {
                        arrowSprite = 43;
                    }
                    Game.getSprite(arrowSprite).paintAt(g, rect[0], rect[1]);
                }
            }
        }
    }

    /**
     * Draws the tinted box, its edge pieces, one speech tail per active speaker and the caption;
     * tails and caption appear only once the box is open.
     */
    private void paintDialogFrame(Canvas2 g, SpriteFrame box) {
        box.paintTinted(g, borderColors, 1);
        Game.pushClip(g);
        if (!Game.isSuspended() && mode >= 10) {
            if (boxStyle > -4 && tailSprite != -1) {
                box.getArea(tailSprite, rect);
                int bottom = rect[1] + rect[3];
                short left;
                int right = (left = rect[0]) + rect[2];
                // Slots 4 and 5 draw the pieces that join the box to the left and right edges.
                if ((slotMask & 0x10) != 0 && -1 != layoutSprite(2)) {
                    box.getArea(layoutSprite(2), rect);
                    SpriteFrame side;
                    (side = Game.getSprite(layoutSprite(4))).setBounds(rect[0], rect[1], rect[2], rect[3]);
                    side.paintTinted(g, borderColors, 1);
                }
                if ((slotMask & 0x20) != 0 && -1 != layoutSprite(3)) {
                    box.getArea(layoutSprite(3), rect);
                    SpriteFrame side;
                    (side = Game.getSprite(layoutSprite(5))).setBounds(rect[0], rect[1], rect[2], rect[3]);
                    side.paintTinted(g, borderColors, 1);
                }
                // With exactly slots 1 and 2 speaking among the first four, slot 2's tail faces
                // left like slot 1's.
                boolean thirdFacesLeft = (slotMask & 0xf) == 6;
                // one speech tail per active speaker
                for (int n = 0; n < 4; n++) {
                    if ((slotMask & 1 << n) != 0) {
                        // Each tail points at its speaker's column centre; right-facing tails end
                        // at it, and all tails are clamped inside the box's tail area.
                        int tailX = offsetFor(clipLeft, clipWidth, n, slotPos[n << 1]);
                        boolean leftSide = n < 2;
                        if (n == 2 && thirdFacesLeft) {
                            leftSide = true;
                        }
                        SpriteFrame tail = Game.getSprite(layoutSprite(1));
                        if (leftSide) {
                            tail = Game.getSprite(layoutSprite(0));
                        }
                        short tailWidth = tail.width;
                        if (!leftSide) {
                            tailX -= tailWidth;
                        }
                        int tailY = bottom - tail.height;
                        int x = Math.min(right - tailWidth, Math.max(left, tailX));
                        int styledTail = -1;
                        // Styles -1 and -2 draw their own tail sprites, and other styles draw the
                        // layout's tail.
                        if (boxStyle == -1) {
                            styledTail = 39;
                            if (leftSide) {
                                styledTail = 38;
                            }
                        } else if (boxStyle == -2) {
                            styledTail = 35;
                            if (leftSide) {
                                styledTail = 36;
                            }
                        } else {
                            tail.paintTintedAt(g, x, tailY, borderColors, 1);
                        }
                        if (styledTail != -1) {
                            Game.getSprite(styledTail).paintTintedAt(g, x, tailY, borderColors, 1);
                        }
                    }
                }
            }
            // The caption bar is centred in the layout's caption area, gets side pieces of 31
            // pixels each when there is room, and clips the label to its text area.
            if (captionWidth > 0 && caption != null && caption.length() != 0) {
                box.getArea(layoutSprite(7), rect);
                SpriteFrame middle = Game.getSprite(37);
                short areaWidth = rect[2];
                int captionX = rect[0] + (areaWidth - captionWidth) / 2;
                if (areaWidth >= captionWidth + 31 + 31) {
                    Game.getSprite(40).paintTintedRect(g, captionX - 31, rect[1], 31, rect[3], textColors, 3);
                    Game.getSprite(47).paintTintedRect(g, captionX + captionWidth, rect[1], 31, rect[3], textColors, 3);
                }
                int width = Math.min(rect[2], captionWidth);
                middle.paintTintedRect(g, rect[0] + (rect[2] - width) / 2, rect[1], width, rect[3], textColors, 3);
                box.getArea(layoutSprite(6), rect);
                g.setClip(rect[0], rect[1], rect[2], rect[3]);
                Game.labelFont.drawAligned(g, caption, rect[0], rect[1], rect[2], (short) 3);
            }
        }
        Game.popClip(g);
    }

    /**
     * A save value of 2 under key 630 (which setSlot writes) makes slots 0 and 1 use pose 0 and
     * the others pose 1; otherwise the stored value is the pose.
     */
    private static byte slotPose(short id, byte index) {
        byte pose = 0;
        if (index < 4 && (pose = (byte) Game.getSaveValue(id, 630)) == 2) {
            if (index < 2) {
                return 0;
            }
            return 1;
        }
        return pose;
    }

    /**
     * Returns this panel to an empty dialog: no menu, no speakers, style -1 and display mode 3 on
     * start.
     */
    public final void resetDialog() {
        state = 4;
        revealed = 0;
        menuActive = false;
        menu = null;
        for (int i = 0; i < 6; i++) {
            slotIds[i] = -1;
        }
        boxStyle = -1;
        caption = "";
        text = "";
        setFont(font);
        nextTransition = 3;
    }

    /**
     * lineHeight includes the font's spacing, so n lines occupy n * lineHeight - spacing pixels.
     */
    private void setFont(TextRenderer font) {
        this.font = font;
        lineHeight = this.font.lineHeight + this.font.spacing;
    }

    /**
     * Turns the dialog into a choice menu filling the screen. cycle > 0 auto-cycles the selection
     * and limit >= 0 adds a time limit; both are lengthened by 30 percent.
     */
    public final void openMenu(String head, String items, int cycle, int limit) {
        text = "";
        setFont(Game.mainFont);
        setMode((byte) 6);
        resetMenuState();
        dirty = true;
        pageComplete = false;
        caption = capitalizeWords(Game.applyReplacements(head));
        menu.clear();
        autoCycle = cycle > 0;
        panelBoxTarget[0] = 0;
        panelBoxTarget[1] = 0;
        panelBoxTarget[2] = 240;
        panelBoxTarget[3] = 300;
        try {
            Game.buildMenuLayout(menu, -1, 6, panelBoxTarget, true);
        } catch (Exception e) {}
        // Example: limit 10000 gives timeLimit 13000 and timeLeft 12999.
        if (timed = limit >= 0) {
            menu.flags |= 2;
            menu.style = 1;
            short base = (short) limit;
            timeLimit = (short) (base + base * 30 / 100);
            timeLeft = timeLimit - 1;
        }
        menu.setTitle(head);
        Game.addItemsFromPipes(menu, items);
        // No items from the string means items come later through addMenuItem, whose stored values
        // are then returned.
        useValueMap = menu.itemCount == 0;
        if (autoCycle && menu.itemCount != 0) {
            pickRandomItem();
        }
        menu.layout();
        menu.getFrame().getArea(22, menu.getBounds());
        if (cycle > 0) {
            cycleTimer = cycleInterval = cycle + cycle * 30 / 100;
        }
    }

    /**
     * Opens a text dialog: the style selects the font and the layout parameters, and the layout
     * also starts the grow animation.
     */
    public final void openDialog(byte style, String head, String body) {
        setFont(Game.mainFont);
        remoteMode = false;
        menuActive = false;
        menu = null;
        dirty = true;
        pageComplete = false;
        boxStyle = style;
        caption = capitalizeWords(Game.applyReplacements(head));
        text = Game.applyReplacements(body).trim();
        switch (boxStyle) {
            case -5:
                setFont(Game.smallFont);
                layoutDialog((byte) 0, (short) 8, (short) 16, 16, 46, (short) 17, (short) -1, (byte) -1);
                return;
            case -4:
                layoutDialog((byte) 0, (short) 24, (short) 1, 0, 21, (short) 2, (short) -1, (byte) -1);
                return;
            case -3:
                setFont(Game.titleFont);
                layoutLarge((byte) 0);
                return;
            case -2:
                setFont(Game.largeFont);
                layoutMedium((byte) 0);
                return;
            default:
                layoutSmall((byte) 0);
                return;
        }
    }

    /**
     * Large, medium and small tailed layouts; withInput 1 makes room for a text field.
     */
    private final void layoutLarge(byte withInput) {
        layoutDialog(withInput, (short) 9, (short) 33, 30, 33, (short) 37, (short) 39, (byte) 2);
    }

    private final void layoutMedium(byte withInput) {
        layoutDialog(withInput, (short) 10, (short) 26, 12, 37, (short) 30, (short) 32, (byte) 1);
    }

    private final void layoutSmall(byte withInput) {
        layoutDialog(withInput, (short) 3, (short) 11, 12, 34, (short) 15, (short) 33, (byte) 0);
    }

    /**
     * Sets the box colour and text tints for a speaker, or with id -1 for the active speakers: if
     * they all share one colour that speaker is used, and if two differ the defaults apply.
     * Colours come from save values 651 to 654 converted from RGB565.
     */
    public final void updateSpeakerColors(int id) {
        int color = defaultColor;
        int speaker = id;
        if (id != -1) {
            color = Game.rgb565ToRgb(Game.getSaveValue(id, 651));
        } else {
            for (int n = 0; n < 6; n++) {
                if ((slotMask & 1 << n) != 0) {
                    short slot;
                    int slotColor = Game.rgb565ToRgb(Game.getSaveValue(slot = slotIds[n], 651));
                    if (color == defaultColor) {
                        color = slotColor;
                        speaker = slot;
                    } else if (color != slotColor) {
                        color = defaultColor;
                        speaker = -1;
                        break;
                    }
                }
            }
        }
        borderColors[1] = color;
        textColors[1] = defaultTint;
        textColors[3] = defaultAccent;
        textColors[5] = defaultShade;
        if (speaker != -1) {
            textColors[1] = Game.rgb565ToRgb(Game.getSaveValue(speaker, 652));
            textColors[3] = Game.rgb565ToRgb(Game.getSaveValue(speaker, 653));
            textColors[5] = Game.rgb565ToRgb(Game.getSaveValue(speaker, 654));
        }
    }

    /**
     * Sizes and places panelBox for the current text, caption and speakers, then starts the grow
     * animation with setMode(1).
     */
    private final void layoutDialog(byte withInput, short box, short area, int marginX, int marginY, short more,
            short tail, byte layout) {
        randA = Game.nextRandom();
        randB = Game.nextRandom();
        centered = false;
        layoutIndex = layout;
        boxSprite = box;
        textArea = area;
        tailSprite = tail;
        moreArea = more;
        SpriteFrame frame = Game.getSprite(boxSprite);
        padX = marginX;
        padY = marginY;
        SpriteFrame screenFrame = Game.getSprite(2);
        // Box sprite 24 uses screen area 18 and every other box area 17.
        if (box == 24) {
            screenFrame.getArea(18, rect);
        } else {
            screenFrame.getArea(17, rect);
        }
        int left = rect[0];
        short top = rect[1];
        int right = left + rect[2];
        int height = rect[3];
        boolean anchorLeft = (slotMask & 0x10) != 0;
        boolean anchorRight = (slotMask & 0x20) != 0;
        // With an edge anchor the box is stretched to meet the scene panel's edge, measured on the
        // frame at its design size.
        if (layoutIndex == 2 || layoutIndex == 0 || layoutIndex == 1) {
            frame.setBounds(0, 0, frame.designWidth, frame.designHeight);
            if (anchorLeft && layoutSprite(2) != -1) {
                frame.getArea(layoutSprite(2), rect);
                left = Math.max(0, panelX) - rect[0];
            }
            if (anchorRight && layoutSprite(3) != -1) {
                frame.getArea(layoutSprite(3), rect);
                right = Math.min(240, panelX + panelW) - (rect[0] + rect[2] - frame.designWidth);
            }
        }
        // Boxes other than sprite 24 end at y 286 at most; style -3 snaps the height down to 2 +
        // 16k.
        if (box != 24 && height + top > 286) {
            height = 286 - top;
        }
        if (boxStyle == -3) {
            height -= (height - 2) % 16;
        }
        int maxWidth = right - left;
        int textSpace = height - padY;
        // Lines that fit: (space + spacing) / lineHeight. Example: space 100, line height 14 and
        // spacing 2 give 102 / 16 = 6 lines in 94 pixels.
        int maxLines = (textSpace + font.spacing) / lineHeight;
        int usedHeight = maxLines * lineHeight - font.spacing;
        panelBox[0] = (short) left;
        panelBox[1] = top;
        panelBox[3] = (short) (padY + usedHeight);
        int textHeight = font.textHeight(text, maxWidth - padX);
        // The box width follows font.maxWidth after textHeight measured the text, widened for the
        // caption and the input field.
        int width = font.maxWidth;
        captionWidth = -1;
        if (caption != null) {
            captionWidth = Game.labelFont.stringWidth(caption) + 24;
            width = Math.max(width, captionWidth);
        }
        if (withInput == 1) {
            int inputWidth = 4 + maxChars * (font.stringWidth("W") + 2);
            textHeight += font.lineHeight + 2;
            if (inputWidth > width) {
                width = inputWidth;
            }
        }
        int boxWidth = width + padX;
        panelBox[2] = (short) boxWidth;
        visibleLines = Math.min(totalLines = (textHeight + font.spacing) / lineHeight, maxLines);
        // Text that fits shrinks the box to it; a single line is centred, and style -3 gets an
        // extra line of height.
        if (totalLines <= maxLines) {
            panelBox[3] = (short) (textHeight + padY);
            if (boxStyle != -4) {
                panelBox[2] = (short) Math.max(boxWidth, 0);
                if (visibleLines <= 1) {
                    centered = true;
                    if (boxStyle == -3) {
                        panelBox[3] += font.lineHeight;
                    }
                }
            }
        }
        // Tailed boxes with speakers stretch or shift so every tail can reach its speaker; plain
        // boxes and boxes without speakers are centred.
        if (boxStyle != -5 && (boxStyle <= -4 || slotMask != 0)) {
            if (boxStyle > -4) {
                // stretch or shift the box so its tail can reach every speaker
                frame.setBounds(0, 0, 100, 100);
                // The tail area is read on a 100-by-100 frame, so its insets are in percent of the
                // box width.
                frame.getArea(tailSprite, rect);
                short tailLeft = rect[0];
                int tailRight = 100 - (rect[0] + rect[2]);
                int minX = 240;
                int maxX = 0;
                for (int n = 0; n < 4; n++) {
                    if ((slotMask & 1 << n) != 0) {
                        int slotX;
                        if ((slotX = offsetFor(clipLeft, clipWidth, n, slotPos[n << 1])) - tailLeft < minX) {
                            minX = slotX - tailLeft;
                        }
                        if (slotX + tailRight > maxX) {
                            maxX = slotX + tailRight;
                        }
                    }
                }
                if (anchorRight) {
                    maxX = right;
                }
                if (anchorLeft) {
                    minX = left;
                }
                // Example: speakers at x 30 and 150 with tail insets 10 and 20 give minX 20 and
                // maxX 170; a box narrower than 150 is widened to that span, otherwise it is
                // centred on 95.
                if (maxX - minX >= panelBox[2]) {
                    panelBox[0] = (short) minX;
                    panelBox[2] = (short) (maxX - minX);
                } else if (anchorLeft) {
                    panelBox[0] = (short) minX;
                } else if (anchorRight) {
                    panelBox[0] = (short) (maxX - panelBox[2]);
                } else {
                    int center = (minX + maxX) / 2;
                    panelBox[0] = (short) (center - panelBox[2] / 2);
                }
            }
        } else {
            panelBox[0] = (short) (left + (maxWidth - panelBox[2]) / 2);
        }
        // Finally the box is kept within the screen area; the right edge wins over the left.
        if (panelBox[2] > maxWidth) {
            panelBox[2] = (short) maxWidth;
        }
        if (panelBox[0] < left) {
            panelBox[0] = (short) left;
        }
        if (panelBox[0] + panelBox[2] > right) {
            panelBox[0] = (short) (right - panelBox[2]);
        }
        int excess;
        if (boxStyle == -3 && (excess = (panelBox[3] - 2) % 16) > 0) {
            panelBox[3] += 16 - excess;
        }
        frame.setBounds(panelBox[0], panelBox[1], panelBox[2], panelBox[3]);
        fullyShown = false;
        setMode((byte) 1);
    }

    /**
     * Scales box to a percentage of full, never below the padding and never to zero size. Example:
     * full width 200, padX 12 and 5 percent give 12 + 188 * 5 / 100 = 21.
     */
    private static void scaleBox(short[] box, short[] full, int percentX, int percentY, byte align) {
        int minWidth = padX;
        int minHeight = padY;
        box[2] = (short) (minWidth + (full[2] - minWidth) * percentX / 100);
        if (box[2] == 0) {
            box[2] = 1;
        }
        box[3] = (short) (minHeight + (full[3] - minHeight) * percentY / 100);
        if (box[3] == 0) {
            box[3] = 1;
        }
        box[0] = full[0];
        if ((align & 1) == 1) {
            box[0] += (full[2] - box[2]) / 2;
        }
        box[1] = full[1];
        if ((align & 2) == 2) {
            box[1] += (full[3] - box[3]) / 2;
        }
    }

    /**
     * Assigns the six speaker slots in order and resets the four drawn positions to their column
     * centres.
     */
    public final void setSlots(short first, short second, short third, short fourth, short fifth, short sixth) {
        refreshSlotVariants();
        for (int i = 0; i < 8; i++) {
            slotPos[i] = 0;
        }
        setSlot(0, first);
        setSlot(1, second);
        setSlot(2, third);
        setSlot(3, fourth);
        setSlot(4, fifth);
        setSlot(5, sixth);
    }

    /**
     * Each new speaker gets its default variant and pose value 2, so slotPose faces it by its
     * side.
     */
    private static void setSlot(int index, short id) {
        slotIds[index] = id;
        if (id >= 0) {
            slotVariants[index] = Game.defaultVariant(id);
        } else {
            slotVariants[index] = 0;
        }
        if (id >= 0) {
            Game.setSaveValue(id, (short) 630, (short) 2);
        }
    }

    /**
     * x is in fortieths of clipWidth and y in steps of 7 pixels. Example: clipWidth 230 and x 4
     * give 23; y 5 gives 35.
     */
    public final void setSlotPosition(short id, short x, short y) {
        short index;
        if ((index = findSlot(id)) != -1 && index < 4) { // only the first four are drawn and have a position
            int base = index << 1;
            slotPos[base] = clipWidth * x / 40;
            slotPos[base + 1] = y * 70 / 10;
        }
    }

    /**
     * First slot holding id, or -1.
     */
    private static short findSlot(short id) {
        for (int i = 0; i < 6; i++) {
            if (slotIds[i] == id) {
                return (short) i;
            }
        }
        return -1;
    }

    /**
     * Empty slots get variant 1.
     */
    public static void refreshSlotVariants() {
        for (int i = 0; i < 6; i++) {
            if (slotIds[i] != -1) {
                slotVariants[i] = Game.defaultVariant(slotIds[i]);
            } else {
                slotVariants[i] = 1;
            }
        }
    }

    /**
     * Marks a speaker as active or not by its slot bit and sets its variant; unknown ids are
     * ignored.
     */
    public final void setSlotActive(short id, byte variant, boolean active) {
        short index;
        if ((index = findSlot(id)) != -1) {
            if (active) {
                slotMask |= 1 << index;
            } else {
                slotMask &= ~(1 << index);
            }
            slotVariants[index] = variant;
        }
    }

    /**
     * Offers a remote session as a two-item menu; remoteName is set afterwards because openMenu
     * clears it, and item 0 accepts in onKey.
     */
    public final void startRemoteSession(String name) {
        openMenu(new StringBuffer().append("`").append(Game.readString(85)).append("`\n").append(Game.readString(78)).toString(),
                new StringBuffer().append(Game.readString(2)).append("|").append(Game.readString(3)).toString(), -1, -1);
        Game.signal();
        remoteName = name;
    }

    /**
     * Starts a fresh, untimed, non-cycling menu and leaves remote mode.
     */
    private final void resetMenuState() {
        remoteMode = false;
        remoteName = null;
        menuActive = true;
        menu = new MenuList();
        menu.flags = 1;
        timed = false;
        autoCycle = false;
        closeDelay = 0;
        correctIdx = 0;
        correctShown = false;
    }

    private void pickRandomItem() {
        int index = Game.nextRandom() % menu.itemCount;
        menu.select(index);
        if (index == correctIdx) {
            correctShown = true;
        }
    }

    /**
     * value -999 stores the item's own index; disabled items can never be the correct answer.
     */
    public final void addMenuItem(String label, short value, boolean enabled, boolean correct) {
        short index = menu.itemCount;
        menu.setItem(index, label);
        if (value == -999) {
            value = index;
        }
        answerValues[index] = value;
        if (!enabled) {
            menu.setEnabled(index, false);
        } else if (correct) {
            correctIdx = index;
        }
        // An auto-cycling menu picks a new random item as each one is added.
        if (autoCycle) {
            pickRandomItem();
        }
        menu.getFrame().getArea(22, menu.getBounds());
    }

    /**
     * Swaps each item with a random one, moving correctIdx along with its label and value.
     */
    public final void shuffleMenu() {
        for (int i = 0; i < menu.itemCount; i++) {
            int other = Game.nextRandom() % menu.itemCount;
            if (correctIdx == i) {
                correctIdx = other;
            } else if (correctIdx == other) {
                correctIdx = i;
            }
            String label = menu.itemLabels[i];
            menu.itemLabels[i] = menu.itemLabels[other];
            menu.itemLabels[other] = label;
            short value = menu.itemValues[i];
            menu.itemValues[i] = menu.itemValues[other];
            menu.itemValues[other] = value;
        }
        menu.layout();
    }

    /**
     * The ring panel is preferred over the dialog panel as the one a notice covers.
     */
    private static GameScreen findDialogScreen() {
        GameScreen screen;
        if ((screen = Game.findPanel(25)) == null) {
            screen = Game.findPanel(4);
        }
        return screen;
    }

    /**
     * Before the notice time is up only the right command is offered, with a blink of 4000.
     */
    private void updateMenuCommands() {
        if (timeLeft <= 0) {
            Game.setCommands(-10, -12);
            return;
        }
        Game.setCommands(-1, -12);
        Game.setBlink(1, 4000);
    }

    /**
     * Shows text in the shared scratch menu for at least 2000 ms, with a fill gauge, before
     * confirm can close it.
     */
    public final void startNotice(String text) {
        state = 2;
        menu = Game.scratchMenu;
        this.text = text;
        timeLeft = 1999;
        Game.setupMenuPanel(menu, (short) 2, true);
        menu.setTitle("");
        menu.setText(this.text);
        Game.getSprite(23).getArea(18, menu.getBounds());
        dirty = true;
        nextTransition = 0;
        setMode((byte) 6);
    }

    /**
     * Prepares a title card that finishes on confirm; display mode 6 is queued when it starts.
     */
    public final void startTitleCard(String subtitle, String text, short imageId, short paletteId) {
        this.subtitle = subtitle;
        this.text = text;
        setSceneTargets(paletteId, imageId);
        state = 16;
        timeLeft = 0;
        nextTransition = 6;
    }

    /**
     * Opens text entry of up to 9 characters with an optional lowercased initial value. Example:
     * "Bob" gives "bob" with the cursor at 3.
     */
    public final void startInput(byte style, String head, String prompt, String initial, byte inputType, int length) {
        maxChars = length;
        if (length > 9) {
            maxChars = 9;
        }
        inputMode = inputType;
        inputChars = new char[maxChars];
        cursor = 0;
        if (initial != null) {
            String lower = initial.toLowerCase();
            for (int i = 0; i < lower.length() && i < maxChars; i++) {
                inputChars[i] = lower.charAt(i);
            }
            cursor = Math.min(maxChars - 1, lower.length());
        }
        showHelp = false;
        boxStyle = style;
        state = 21;
        caption = capitalizeWords(head);
        text = prompt;
        confirmTimer = -1;
        Game.setupMenuPanel(helpMenu = new MenuList(), (short) 2, false);
        helpMenu.setTitle(Game.readString(53));
        helpMenu.setSubtitle(Game.readString(54));
        lineHeight = font.lineHeight + font.spacing;
        switch (boxStyle) {
            case -3:
                layoutLarge((byte) 1);
                break;
            case -2:
                layoutMedium((byte) 1);
                break;
            case -1:
                layoutSmall((byte) 1);
                break;
            default:
                break;
        }
        Game.getSprite(17).getArea(22, helpMenu.getBounds());
        nextTransition = 3;
    }

    /**
     * Commands: the confirm countdown offers only the right one, a non-empty field offers both,
     * and an empty field or help uses the defaults.
     */
    private static void updateInputCommands() {
        if (confirmTimer >= 0) {
            Game.setCommands(-1, -12);
            return;
        }
        if (!showHelp && inputChars[0] != '\0') {
            Game.setCommands(-10, -6);
            return;
        }
        Game.setCommands(-10, -12);
    }

    // Fixed-point sine (65536 = 1.0) of an angle in degrees.
    private static int sin(int angle) {
        // Folds the angle into 0..90 using sin(180 - a) = sin(a) and sin(a + 180) = -sin(a).
        // Example: 200 becomes -sinValues[20] and 120 becomes sinValues[60].
        for (; angle < 0; angle += 360) {}
        for (; angle >= 360; angle -= 360) {}
        boolean negative = false;
        if (angle >= 180) {
            angle -= 180;
            negative = true;
        }
        if (angle > 90) {
            angle = 180 - angle;
        }
        if (negative) {
            return -sinValues[angle];
        }
        return sinValues[angle];
    }

    /**
     * Takes the ring area from sprite 31; the narrow ring keeps it at least 10 pixels from the
     * left and at most 220 wide.
     */
    private static void loadRingArea(int area) {
        Game.getSprite(31).getArea(area, ringArea);
        if (narrowRing) {
            ringArea[0] = (short) Math.max(ringArea[0], 10);
            ringArea[2] = (short) Math.min(ringArea[2], 220);
        }
    }

    /**
     * Resets the ring to four empty name-label slots turning only by keys, with every counter,
     * label, event and HUD panel cleared, and opens at full size.
     */
    public final void startRing(boolean narrow, boolean showScore) {
        confirmEnabled = false;
        ringRadius = 100;
        spinPeriod = 4000;
        narrowRing = narrow;
        state = 25;
        shadowOn = true;
        slotFields = new short[18];
        messages = new String[6];
        for (short n = 0; n < 3; n++) {
            setField(n, (short) 0, (short) -1);
            messages[n] = null;
            messages[n + 3] = null;
        }
        messageTimers = new int[3];
        timerLeft = -1;
        historyDepth = 1;
        digitsVisible = false;
        compactLayout = false;
        timerVisible = false;
        timerTotal = timerLeft;
        if (showScore) {
            scoreMode = 1;
        } else {
            scoreMode = 0;
        }
        ringMode = 0;
        itemKind = 3;
        selectedIdx = 0;
        slotRecords = new int[180];
        eventRecords = new int[180];
        names = new String[0];
        setSlotCount(4);
        tickAccum = 0;
        ringSpan = 360;
        nextTransition = 5;
        flagBits = 3;
        updateRingFlags();
        for (int i = 0; i < 4; i++) {
            keyTimers[i] = -1;
        }
        keyFeedback = 0;
        Game.getSprite(31).setPartVisible(77, true);
        loadRingArea(76);
        score = 0;
        bonusTierA = -1;
        bonusTierB = -1;
        tierIndex = -1;
        setMode((byte) 9);
        hudDirty = true;
        lastGauge = -1;
        topText = null;
        bottomText = null;
        redraw = true;
    }

    /**
     * Opens a choice menu over the ring; onKey flags the result on confirm and writeResult reads
     * it.
     */
    public final void showRingMenu(String head, String items, int selected) {
        menu = Game.scratchMenu;
        Game.buildMenuLayout(menu, -1, 9, null, true);
        menu.clear();
        menu.setTitle(head);
        Game.addItemsFromPipes(menu, items);
        menu.select(selected);
        menu.layout();
        resultReady = false;
    }

    /**
     * Marks the first count slots empty without clearing their other fields.
     */
    private static void setSlotCount(int count) {
        slotCount = (byte) count;
        for (int i = 0; i < slotCount; i++) {
            slotRecords[i * 9] = -1;
            slotRecords[i * 9 + 6] = -1;
        }
    }

    /**
     * ringMode 2 holds still, and any other mode becomes the direction; mode 0 also shows the
     * rotate indicators 2 and 3.
     */
    private static void updateRingFlags() {
        if (ringMode == 2) {
            ringDir = 0;
            return;
        }
        ringDir = ringMode;
        if (ringMode == 0) {
            flagBits |= 8;
            flagBits |= 0x10;
            return;
        }
        flagBits &= ~8;
        flagBits &= ~0x10;
    }

    /**
     * Index of name in names, appending it when new; null gives -1.
     */
    private static short indexOfName(String name) {
        if (name == null) {
            return -1;
        }
        short length = (short) names.length;
        for (short i = 0; i < length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        String[] grown = new String[length + 1];
        System.arraycopy(names, 0, grown, 0, length);
        grown[length] = name;
        names = grown;
        return length;
    }

    /**
     * Maps sin(angle) to 0 .. size-1 in 8.8 fixed point. Example: size 100 at 90 degrees gives
     * (12800 + 255 * 50) >> 8 = 99, and at 270 degrees 0.
     */
    private static int scaleValue(int angle, int size) {
        return (size / 2 << 8) + (sin(angle) >> 8) * (size / 2) >> 8;
    }

    /**
     * Slot 0 sits at 90 degrees plus the ring angle, the front; the others follow at equal steps.
     * Example: ring angle 0, 4 slots, slot 1 gives 180.
     */
    private static int slotAngle(int slot) {
        int angle;
        if ((angle = ringAngle + 90 + slot * (360 / slotCount)) >= 360) {
            angle -= 360;
        }
        if (angle < 0) {
            angle += 360;
        }
        return angle;
    }

    /**
     * The ellipse width is ringRadius percent of scale percent of ringBounds' width, centred in
     * it; cos(angle) (sin of angle + 90) gives x. Example: radius 100, scale 100 and width 200
     * span the whole width.
     */
    private short ringX(int angle, int scale) {
        int size = ringRadius * scale * ringBounds[2] / 10000;
        int x = ringBounds[0] + (ringBounds[2] - size >> 1);
        return (short) (x + ((size / 2 << 8) + (sin(angle + 90) >> 8) * (size / 2) >> 8));
    }

    private short ringY(int angle, int scale) {
        int size = ringRadius * scale * ringBounds[3] / 10000;
        return (short) (ringBounds[1] + (ringBounds[3] - size >> 1) + scaleValue(angle, size));
    }

    /**
     * Compact layout ignores the ellipse: slots 2 to 4 share one row at the y of 240 degrees and
     * the rest the row at 60 degrees.
     */
    private int adjustY(int y, int slot) {
        if (compactLayout) {
            if (slot >= 2 && slot <= 4) {
                return ringY(240, ringRadius);
            }
            return ringY(60, ringRadius);
        }
        return y;
    }

    /**
     * Name labels (kind 3) and empty items never wait; characters check their frames and other
     * kinds their animation image.
     */
    private static boolean isItemPending(short item, short kind, int variant, boolean full) {
        if (kind != 3 && item != -1) {
            if (kind == 1) {
                if (!Game.isCharacterLoaded(item, (byte) 0, variant, full)) {
                    return true;
                }
            } else if (!Game.isImageLoaded(Game.resolveAnim(item), (byte) 0, -1, (byte) 0)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Ids between -26000 and 26000 are animation ids resolved first; others are preloaded as
     * given.
     */
    private static void loadItem(int id) {
        if (id < 26000 && id > -26000) {
            Game.preloadFrames(Game.resolveAnim((short) id), true);
            return;
        }
        Game.preloadFrames((short) id, false);
    }

    /**
     * Draws one ring item at x,y, which is its bottom centre; a non-negative shadow draws that
     * shadow frame and lifts the item 6 pixels. Name labels get a box at least minLabelWidth wide,
     * tinted when tint is not -1.
     */
    private void drawItem(Canvas2 g, short item, byte kind, int x, int y, int shadow, int tint) {
        if (item != -1) {
            if (kind == 1) {
                if (shadow >= 0) {
                    Game.promptFrames.drawFrame(g, 0, shadow, x, y);
                    y -= 6;
                }
                Game.drawCharacter(g, item, 1, x, y + 13, true, (byte) 0, false);
                return;
            }
            if (kind == 2) {
                if (shadow >= 0) {
                    Game.promptFrames.drawFrame(g, 0, shadow, x, y);
                    y -= 6;
                }
                short animId;
                FrameSet frames;
                short frame = (frames = Game.getFrameSet(animId = Game.resolveAnim(item))).frameFor(animId);
                frames.drawAnimFrame(g, frame, x - frames.frameWidth(frame) / 2, y - frames.frameHeight(frame), false);
                return;
            }
            if (kind == 3) {
                String label = names[item];
                int textWidth = font.stringWidth(label);
                int width = Math.max(minLabelWidth, textWidth);
                SpriteFrame back = Game.getSprite(25);
                int boxX = x - width / 2;
                int textY = y - 2 - font.lineHeight;
                boxX -= 4;
                int boxY = textY - 2;
                if (shadow >= 0) {
                    Game.promptFrames.drawFrame(g, 0, shadow, x, y);
                    boxY -= 6;
                    textY -= 6;
                }
                back.setBounds(boxX, boxY, width + 8, font.lineHeight + 5);
                if (tint != -1) {
                    tempColor[0] = 7732356;
                    tempColor[1] = tint;
                    back.paintTinted(g, tempColor, 1);
                } else {
                    back.paint(g);
                }
                font.drawPage(g, label, x - textWidth / 2, textY, 1024, (short) 1, 1024, 0, 32767);
            }
        }
    }

    /**
     * Label area of HUD panel 0, 1 or 2 for its look 0, 1 or 2; panel 0's areas belong to sprite
     * 66.
     */
    private static short labelArea(short panel) {
        short look = slotFields[panel * 6 + 2];
        if (0 == look) {
            if (panel == 0) {
                return 11;
            }
            if (panel == 1) {
                return 82;
            }
            return 42;
        }
        if (1 == look) {
            if (panel == 0) {
                return 13;
            }
            if (panel == 1) {
                return 84;
            }
            return 44;
        }
        if (panel == 0) {
            return 15;
        }
        if (panel == 1) {
            return 86;
        }
        return 46;
    }

    /**
     * Icon area of a HUD panel; look 0 has none.
     */
    private static short iconArea(short panel) {
        short look = slotFields[panel * 6 + 2];
        if (1 == look) {
            if (panel == 0) {
                return 12;
            }
            if (panel == 1) {
                return 83;
            }
            return 43;
        }
        if (2 == look) {
            if (panel == 0) {
                return 14;
            }
            if (panel == 1) {
                return 85;
            }
            return 45;
        }
        return -1;
    }

    /**
     * Draws HUD panel icon and label; panel 0 lies on the background and is skipped unless dirty.
     */
    private void paintSlotPanel(Canvas2 g, short panel) {
        if (!dirty && panel == 0) {
            return;
        }
        if (0 != getField(panel, (short) 2)) {
            // Blink flag 1 hides the icon on alternate 350 ms phases; flag 2 remembers the last
            // state so a change repaints even on clean frames.
            boolean hidden = hasFieldFlag(panel, (short) 1) && MainCanvas.getElapsedMillis() / 350L % 2L == 0L;
            boolean changed = false;
            if (hidden != hasFieldFlag(panel, (short) 2)) {
                setFieldFlag(panel, (short) 2, hidden);
                changed = true;
            }
            if (changed || dirty) {
                SpriteFrame frame = Game.getSprite(31);
                if (panel == 0) {
                    frame = Game.getSprite(66);
                }
                frame.getArea(iconArea(panel), rect);
                if (!hidden) {
                    short item = getField(panel, (short) 0);
                    short type = getField(panel, (short) 1);
                    if (item != -1) {
                        if (type == 1) {
                            short pose = getField(panel, (short) 3);
                            short variant = getField(panel, (short) 4);
                            if (item >= 0) {
                                Game.drawCharacter(g, item, variant, rect[0] + rect[2] / 2 - 1, rect[1] + rect[3] - 1, false, (byte) pose,
                                        false);
                            }
                        } else if (type == 2) {
                            short animId;
                            FrameSet frames;
                            (frames = Game.getFrameSet(animId = Game.resolveAnim(item))).drawAnimInRect(g, frames.frameFor(animId), rect);
                        } else {
                            String label;
                            // Type 3 labels are looked up by item id in the downloader's table.
                            if (type == 3 && (label = Game.downloader.lookup(item)) != null) {
                                Game.titleFont.drawInBox(g, label, rect[0], rect[1], rect[2], rect[3], (byte) 26);
                            }
                        }
                    }
                }
            }
        }
        SpriteFrame frame = Game.getSprite(31);
        if (panel == 0) {
            frame = Game.getSprite(66);
        }
        frame.getArea(labelArea(panel), rect);
        String label = messages[panel];
        Canvas2 target = g;
        String flash;
        // a temporary message blinks over the normal label
        if ((flash = messages[panel + 3]) != null && messageTimers[panel] > 0) {
            label = flash;
            // While a flash runs, alternate 350 ms phases hand drawInBox a null target instead of
            // g.
            if (messageTimers[panel] / 350 % 2 == 0) {
                target = null;
            }
        }
        if (label != null) {
            Game.pushClip(g);
            // Labels are clipped at the bottom of the 300-pixel screen.
            if (rect[1] + rect[3] > 300) {
                rect[3] = (short) (300 - rect[1]);
            }
            g.setClip(rect[0], rect[1], rect[2], rect[3]);
            font.drawInBox(target, label, rect[0], rect[1], rect[2], rect[3], (byte) 26);
            Game.popClip(g);
        }
    }

    /**
     * The ring background is the scrolling backdrop with sprite 31, then sprite 66 over it.
     */
    private static void paintRingBackground(Canvas2 g) {
        paintBackdrop(g, (short) 31);
        Game.getSprite(66).paint(g);
    }

    /**
     * Draws a message in a centred bubble 20 pixels larger than the text wrapped at 184. Flag 1
     * places it 6 pixels (or 40 with a pointer) below the anchor, flag 2 above it, and flag 4 adds
     * an animated pointer.
     */
    private void paintBubble(Canvas2 g, String message, short anchor, short flags) {
        if (message != null) {
            int height = font.textHeight(message, 184) + 20;
            int width = font.maxWidth + 20;
            int x = (240 - width) / 2;
            int y = (300 - height) / 2;
            short pointerX = 0;
            boolean withPointer = (flags & 4) != 0;
            boolean above = (flags & 2) != 0;
            int arrowFrame = 1;
            int anchorMode = 1;
            if (above) {
                arrowFrame = 0;
                anchorMode = 2;
            }
            if ((flags & 1) != 0) {
                int gap = 6;
                if (withPointer) {
                    gap += 34;
                    if (above) {
                        gap -= 2;
                    } else {
                        gap--;
                    }
                }
                short anchorY = anchorCoord(anchor, false, (short) -32768, (byte) anchorMode);
                if (above) {
                    y = anchorY - height - gap;
                } else {
                    y = anchorY + gap;
                }
                pointerX = anchorCoord(anchor, true, (short) -32768, (byte) 0);
                // The bubble shifts sideways so the 24-pixel pointer stays at least 16 pixels from
                // its corners.
                if (withPointer) {
                    int pointerLeft = pointerX - 12;
                    int pointerRight = pointerX + 12;
                    if (pointerLeft < x + 16) {
                        x = pointerLeft - 16;
                    } else if (pointerRight > x + width - 16) {
                        x = pointerRight + 16 - width;
                    }
                }
            }
            SpriteFrame bubble;
            (bubble = Game.getSprite(70)).setBounds(x, y, width, height);
            bubble.paint(g);
            font.drawWrapped(g, message, x + 10, y + 10, width - 20);
            if (withPointer) {
                if (above) {
                    y = y + height - 2;
                } else {
                    y++;
                }
                Game.labelFrames.drawFrame(g, arrowFrame, Game.totalTime / 250 % 4, pointerX - 26, y);
            }
        }
    }

    // Draws ring items ordered outward from the slot opposite the selection.
    private void paintRingItems(Canvas2 g, int from, int to) {
        // The slot opposite the front is drawn first, then alternately further round each side.
        // Example: 6 slots facing slot 0 give the order 3, 4, 2, 5, 1, 0, split into halves 3, 4,
        // 2 and 5, 1, 0.
        int center = (ringIndex + slotCount / 2) % slotCount;
        for (; from < to; from++) {
            int offset = from + 1 >> 1;
            if ((from & 1) == 0) {
                offset = -offset;
            }
            int slot;
            if ((slot = center + offset) < 0) {
                slot += slotCount;
            }
            if (slot >= slotCount) {
                slot -= slotCount;
            }
            short item = (short) slotRecords[slot * 9];
            // Slots flagged to blink are hidden on odd 500 ms phases of blinkTime.
            if (slotRecords[slot * 9 + 5] != 1 || blinkTime / 500 % 2 != 1) {
                int shadow = -1;
                int moveTime;
                int x;
                int y;
                // A moving slot slides linearly from its start point to its ring position and has
                // no shadow.
                if ((moveTime = slotRecords[slot * 9 + 8]) > 0) {
                    int elapsed = slotRecords[slot * 9 + 7];
                    int fromX = slotRecords[slot * 9 + 1];
                    int fromY = slotRecords[slot * 9 + 2];
                    x = fromX + (ringX(slotAngle(slot), ringRadius) - fromX) * elapsed / moveTime;
                    y = fromY + (ringY(slotAngle(slot), ringRadius) - fromY) * elapsed / moveTime;
                } else {
                    int angle = slotAngle(slot);
                    x = ringX(angle, ringRadius);
                    y = ringY(angle, ringRadius);
                    int depth;
                    // The shadow frame is 1 for the back half of the ring and 0 for the front.
                    // Example: depth 100 at 270 degrees gives 1 - 0 = 1, and at 180 degrees 1 - 2
                    // * 50 / 100 = 0.
                    if (shadowOn && (depth = ringRadius * ringBounds[3] / 100) > 0) {
                        shadow = 1 - 2 * scaleValue(angle, depth) / depth;
                    }
                }
                int drawY = adjustY(y, slot);
                drawItem(g, item, itemKind, x, drawY, shadow, slotRecords[slot * 9 + 6]);
            }
        }
    }

    /**
     * Records an event in the first free record; with all 20 busy the event is dropped. Items
     * moved out of a slot take its item and tint, and animation events store their source slot.
     */
    private void addEvent(int source, int type, int value, int fromX, int fromY, int toX, int toY, int time) {
        int free = -1;
        for (int i = 0; i < 20; i++) {
            if (eventRecords[i * 9] == 0) {
                free = i;
                break;
            }
        }
        if (free == -1) {
            return;
        }
        eventRecords[free * 9] = type;
        eventRecords[free * 9 + 5] = value;
        if (type == 2 && source >= 0) {
            eventRecords[free * 9 + 5] = (short) slotRecords[source * 9];
            eventRecords[free * 9 + 6] = slotRecords[source * 9 + 6];
        } else if (type == 3) {
            eventRecords[free * 9 + 6] = source;
        }
        eventRecords[free * 9 + 7] = 0;
        eventRecords[free * 9 + 1] = fromX;
        eventRecords[free * 9 + 2] = fromY;
        eventRecords[free * 9 + 3] = toX;
        eventRecords[free * 9 + 4] = toY;
        eventRecords[free * 9 + 8] = time;
    }

    /**
     * The left command shows while digits are visible only if confirm is enabled, and otherwise
     * unless flag 0x200 is set.
     */
    private void updateRingCommands() {
        int left = -1;
        if (digitsVisible) {
            if (confirmEnabled) {
                left = -10;
            }
        } else if ((flagBits & 0x200) == 0) {
            left = -10;
        }
        Game.setCommands(left, -12);
    }

    /**
     * Ids 690 to 692 set the panel labels; 693 to 695 set flash texts lasting 3000 ms, and null
     * cancels them.
     */
    public final void setMessage(short id, String message) {
        int index;
        if ((index = id - 690) >= 3) {
            if (message == null) {
                messageTimers[index - 3] = 0;
            } else {
                messageTimers[index - 3] = 3000;
            }
        }
        if (message == null) {
            messages[index] = null;
        } else {
            messages[index] = message;
        }
        dirty = true;
    }

    /**
     * Values the script reads from the ring; unknown ids return 0.
     */
    public final short getValue(short id) {
        switch (id) {
            case 707:
            case 772: {
                // Reads the oldest queued key: id 772 maps the digit keys 1 to 6 to codes 8 to 13,
                // and id 707 maps confirm, back and the four direction key pairs to codes 1 to 6.
                // An empty queue returns -1 without advancing.
                int key = keyHistory[historyRead];
                int code;
                if (id == 772) {
                    if (key == 256) {
                        code = 8;
                    } else if (key == 512) {
                        code = 9;
                    } else if (key == 1024) {
                        code = 10;
                    } else if (key == 2048) {
                        code = 11;
                    } else if (key == 4096) {
                        code = 12;
                    } else if (key == 8192) {
                        code = 13;
                    } else {
                        code = 0;
                    }
                } else if (key == 32 || key == 4096 || key == 16) {
                    code = 1;
                } else if (key == 64 || key == 524288) {
                    code = 2;
                } else if (key == 1 || key == 512) {
                    code = 3;
                } else if (key == 2 || key == 32768) {
                    code = 4;
                } else if (key == 4 || key == 2048) {
                    code = 5;
                } else if (key == 8 || key == 8192) {
                    code = 6;
                } else {
                    code = 0;
                }
                if (historyRead == historyWrite) {
                    code = -1;
                } else {
                    historyRead = (byte) (++historyRead % 20);
                }
                return (short) code;
            }
            case 710:
                // Whole seconds left, rounded up; e.g. 1500 ms gives 2.
                return (short) ((timerLeft + 999) / 1000);
            case 714:
                return (short) score;
            case 719:
                return spinPeriod;
            case 721: {
                short value = tickAccum;
                tickAccum = 0;
                return value;
            }
            case 722:
                return ringRadius;
            case 723:
                return itemKind;
            case 724:
                return (short) slotRecords[selectedIdx * 9];
            case 725:
                return selectedIdx;
            case 726:
                // The ring counts as aligned when its angle is within half of ringSpan of a slot
                // position. Example: 4 slots, span 20 and angle 95 give (95 + 10) % 90 = 15, which
                // is within 20.
                if (slotCount > 0 && (ringAngle + ringSpan / 2) % (360 / slotCount) <= ringSpan) {
                    return ringIndex;
                }
                return -1;
            case 727:
                return (short) ((ringAngle + ringSpan / 2) % (360 / slotCount));
            case 729:
                return slotCount;
            case 740:
                return ringMode;
            default:
                return 0;
        }
    }

    public static short getSlotItem(short slot) {
        return (short) slotRecords[slot * 9];
    }

    /**
     * Sets a slot's item and resizes the shared label box: fixed sizes for characters and
     * animations, and for names the widest label plus 8 pixels.
     */
    public final void setSlotItem(int index, short item) {
        if (index >= slotCount) {
            return;
        }
        slotRecords[index * 9] = item;
        if (itemKind == 1) {
            labelWidth = 62;
            labelHeight = 70;
            return;
        }
        if (itemKind == 2) {
            labelWidth = 61;
            labelHeight = 31;
            return;
        }
        labelWidth = minLabelWidth;
        labelHeight = 0;
        for (int i = 0; i < slotCount; i++) {
            short record;
            int width;
            if ((record = (short) slotRecords[i * 9]) != -1 && (width = font.stringWidth(names[record])) > labelWidth) {
                labelWidth = width;
            }
        }
        labelWidth += 8;
        labelHeight = font.lineHeight + 5;
    }

    public final void setSlotName(int index, String name) {
        setSlotItem(index, indexOfName(name));
    }

    /**
     * Flag bits live in field 5 of each HUD panel.
     */
    private static boolean hasFieldFlag(int panel, short flag) {
        if (0 != (slotFields[panel * 6 + 5] & flag)) {
            return true;
        }
        return false;
    }

    private static void setFieldFlag(int panel, short flag, boolean on) {
        slotFields[panel * 6 + 5] &= ~flag;
        if (on) {
            slotFields[panel * 6 + 5] |= flag;
        }
    }

    /**
     * Applies a script command to the ring; slot -10 stands for the selected slot.
     */
    public final void applyCommand(short slot, short command, short value, short arg1, short arg2) {
        SpriteFrame hud = Game.getSprite(31);
        if (slot == -10) {
            slot = selectedIdx;
        }
        switch (command) {
            case 696:
            case 697:
            case 698:
            case 699:
            case 700:
                dirty = true;
                // Commands 696 to 700 set fields 0 to 4 of HUD panel slot.
                setField(slot, (short) (command - 696), value);
                return;
            case 701:
                setFieldFlag(slot, (short) 1, value != 0);
                return;
            case 705:
                shadowOn = value != 0;
                return;
            case 706:
                // Unless key flashes are disabled, only the indicator visibility bits 0x1e can be
                // toggled.
                if (!keyFlashDisabled) {
                    value &= 0x1e;
                }
                flagBits ^= value;
                dirty = true;
                return;
            case 708:
                keyFeedback = value;
                return;
            case 710:
                if (value > 0) {
                    timerTotal = timerLeft = value * 1000;
                    timerVisible = true;
                    return;
                }
                timerLeft = -1;
                timerVisible = false;
                return;
            case 712:
                timerPaused = value != 0;
                return;
            case 713:
                scoreMode = (byte) value;
                blinkTime = 100000;
                dirty = true;
                return;
            case 714:
                score = value;
                hudDirty = true;
                return;
            case 715:
                // Tiers arrive 1-based and are stored 0-based; reaching 10 from below restarts the
                // top-tier animation.
                if (tierIndex < 10 && value == 10) {
                    bonusTimer = 0;
                }
                tierIndex = (byte) (value - 1);
                hudDirty = true;
                return;
            case 716:
                bonusTierA = (byte) (value - 1);
                hudDirty = true;
                return;
            case 717:
                bonusTierB = (byte) (value - 1);
                hudDirty = true;
                return;
            case 718:
                finish();
                return;
            case 719:
                spinPeriod = value;
                return;
            case 720:
                // Values 0 or less lock rotation, and negative values also remove the left
                // command.
                flagBits &= ~0x200;
                flagBits &= ~1;
                if (value <= 0) {
                    flagBits |= 1;
                    if (value < 0) {
                        flagBits |= 0x200;
                    }
                }
                updateRingCommands();
                return;
            case 722:
                if (value < 3) {
                    value = 3;
                }
                ringRadius = value;
                return;
            case 723:
                itemKind = (byte) value;
                return;
            case 724:
                setSlotItem(slot, value);
                return;
            case 725:
                selectedIdx = (byte) value;
                return;
            case 726:
                ringIndex = (byte) value;
                // Jumps straight to a slot's angle and stops any key-driven or held turn.
                ringAngle = 360 - ringIndex * 360 / slotCount;
                if (ringMode == 0 || ringMode == 2) {
                    ringDir = 0;
                }
                return;
            case 727:
                ringSpan = value;
                return;
            case 729:
                // 1 inserts an empty slot at slot (up to 20), 0 removes one (keeping at least
                // one), and any other value sets the slot count directly.
                if (value == 1) {
                    // insert an empty slot at the given position
                    if (slotCount < 20) {
                        for (int i = slotCount; i > slot; i--) {
                            for (int k = 0; k < 9; k++) {
                                slotRecords[i * 9 + k] = slotRecords[(i - 1) * 9 + k];
                            }
                        }
                        slotCount++;
                        for (int k = 0; k < 9; k++) {
                            slotRecords[slot * 9 + k] = 0;
                        }
                        slotRecords[slot * 9] = -1;
                        slotRecords[slot * 9 + 6] = -1;
                    }
                    return;
                }
                if (value == 0) {
                    // remove the slot at the given position
                    if (slotCount > 1) {
                        slotCount--;
                        for (int i = slot; i < slotCount; i++) {
                            for (int k = 0; k < 9; k++) {
                                slotRecords[i * 9 + k] = slotRecords[(i + 1) * 9 + k];
                            }
                        }
                    }
                    return;
                }
                setSlotCount(value);
                return;
            case 730:
                keyFlashDisabled = value != 0;
                return;
            case 740:
                ringMode = (byte) value;
                updateRingFlags();
                return;
            case 747: {
                if (slot == -10) {
                    slot = selectedIdx;
                }
                if (value == -10) {
                    value = selectedIdx;
                }
                // Moves toward a target: a slot target (value >= 0) slides its item in from the
                // source over arg1 ms. Otherwise a floating event goes to the target point,
                // carrying a name when arg2 resolves to one and the source slot's item when not.
                short fromX = anchorCoord(slot, true, (short) -32768, (byte) 1);
                short fromAnchorY = anchorCoord(slot, false, (short) -32768, (byte) 1);
                short fromY = (short) (fromAnchorY - labelHeight / 2);
                short toX = anchorCoord(value, true, fromX, (byte) 1);
                short toAnchorY = anchorCoord(value, false, fromY, (byte) 1);
                short toY = (short) (toAnchorY - labelHeight / 2);
                if (value >= 0) {
                    slotRecords[value * 9 + 1] = fromX;
                    slotRecords[value * 9 + 2] = fromY;
                    slotRecords[value * 9 + 7] = 0;
                    slotRecords[value * 9 + 8] = arg1;
                    return;
                }
                short nameIndex;
                int type;
                if ((nameIndex = indexOfName(Game.downloader.resolve(arg2))) >= 0) {
                    type = 1;
                    slot = -1;
                } else {
                    type = 2;
                }
                addEvent(slot, type, nameIndex, fromX, fromY, toX, toY, arg1);
                return;
            }
            case 748:
                addEvent(slot, 3, value, -1, -1, -1, -1, arg1);
                return;
            case 749: {
                hudArea(slot, rect);
                // An animation event at the centre of cell arg1 of arg2 equal cells across a HUD
                // area.
                int cell = rect[2] / arg2;
                addEvent(-14, 3, value, rect[0] + cell * arg1 + cell / 2, rect[1] + rect[3] / 2, -1, -1, -1);
                return;
            }
            case 750: {
                short type = value;
                for (int i = 0; i < 20; i++) {
                    // Type -1 clears every event, and any other type only matching ones.
                    if (type == -1 || type == eventRecords[i * 9]) {
                        eventRecords[i * 9] = 0;
                    }
                }
                return;
            }
            case 751:
                // Tint packed from three 0 to 255 components; any negative component clears it to
                // -1.
                slotRecords[slot * 9 + 6] = value >= 0 && arg1 >= 0 && arg2 >= 0
                        ? value << 16 & 0xff0000 | arg1 << 8 & 0xff00 | arg2 & 0xff : -1;
                return;
            case 761:
                slotRecords[slot * 9 + 5] = value;
                blinkTime = 100000;
                return;
            case 762:
                // An empty top text hides the bubble; -1 for both arguments resets its placement.
                if ((topText = Game.downloader.resolve(value)).length() == 0) {
                    Game.setBlink(0, -1);
                    topText = null;
                    dirty = true;
                } else {
                    Game.signal();
                }
                if (arg1 == -1 && arg2 == -1) {
                    topFlags = 0;
                    topAnchor = 0;
                    return;
                }
                topFlags = arg1;
                topAnchor = arg2;
                return;
            case 763:
                if ((bottomText = Game.downloader.resolve(value)).length() == 0) {
                    bottomText = null;
                    dirty = true;
                }
                if (arg1 == -1 && arg2 == -1) {
                    bottomFlags = 0;
                    bottomAnchor = 0;
                    return;
                }
                bottomFlags = arg1;
                bottomAnchor = arg2;
                return;
            case 764:
                loadItem(value);
                return;
            case 765:
                digitsVisible = value != 0;
                dirty = true;
                return;
            case 766:
                highlightSlot = value;
                highlightTime = 500;
                return;
            case 767: {
                int index = -1;
                // Reuses the entry already holding value, else takes the first entry equal to 0;
                // with neither nothing is stored.
                for (int i = 0; i < 20; i++) {
                    if (Game.savedSlots[i] == value) {
                        index = i;
                        break;
                    }
                    if (index == -1 && Game.savedSlots[i] == 0) {
                        index = i;
                    }
                }
                if (index >= 0) {
                    Game.savedSlots[index] = value;
                }
                break;
            }
            case 768:
                historyDepth = (byte) value;
                return;
            case 769:
                hud.setPartVisible(77, value != 0);
                if (value == 0) {
                    flagBits &= ~2;
                } else {
                    flagBits |= 2;
                }
                // Toggling indicator area 77 also sets indicator 0's bit and repaints the
                // background at once.
                paintRingBackground(Game.currentCanvas);
                return;
            case 770:
                compactLayout = value != 0;
                if (value == 0) {
                    loadRingArea(76);
                    return;
                }
                loadRingArea(88);
                return;
            case 771:
                confirmEnabled = value != 0;
                updateRingCommands();
                return;
            default:
                break;
        }
    }

    /**
     * Rectangle of a HUD element: -15 score box, -7 and -6 indicator areas, -5, -4 timer, and -1
     * to -3 HUD panels 0 to 2 (icon area if the look has one, else label area).
     */
    private void hudArea(short id, short[] out) {
        short area = -1;
        int sprite = 31;
        switch (id) {
            case -15:
                sprite = 66;
                area = 20;
                break;
            case -7:
                area = 72;
                break;
            case -6:
                area = 77;
                break;
            case -5:
                sprite = 66;
                area = 19;
                break;
            case -4:
                sprite = 66;
                area = 16;
                break;
            case -3:
            case -2:
            case -1: {
                short panel;
                if ((area = iconArea(panel = (short) (-1 - id))) == -1) {
                    area = labelArea(panel);
                }
                if (id == -1) {
                    sprite = 66;
                }
                break;
            }
            default:
                break;
        }
        Game.getSprite(sprite).getArea(area, out);
    }

    /**
     * One coordinate of an anchor. Slots give their ring position, with y raised for the shadow
     * and by all (align 2) or half (align 0) of the item height. -13 and -12 and -11 use base for
     * x, with y at base - 36, 0 and 286, and other negatives use a HUD area's centre x and its
     * top, middle (align 0) or bottom (align 1).
     */
    private short anchorCoord(short slot, boolean wantX, short base, byte align) {
        int x;
        int y;
        if (slot >= 0) {
            int angle = slotAngle(slot);
            x = ringX(angle, ringRadius);
            y = adjustY(ringY(angle, ringRadius), slot);
            if (!wantX) {
                if (shadowOn) {
                    y -= 6;
                }
                int itemHeight;
                if (itemKind == 1) {
                    itemHeight = 70;
                } else if (itemKind == 2) {
                    if ((short) slotRecords[slot * 9] >= 0) {
                        short animId;
                        FrameSet frames = Game.getFrameSet(animId = Game.resolveAnim((short) slotRecords[slot * 9]));
                        itemHeight = frames.frameHeight(frames.frameFor(animId));
                    } else {
                        itemHeight = labelHeight;
                    }
                } else {
                    itemHeight = 5 + font.lineHeight;
                }
                if (align == 0) {
                    y -= itemHeight >> 1;
                } else if (align == 2) {
                    y -= itemHeight;
                }
            }
        } else {
            switch (slot) {
                case -13:
                    x = base;
                    y = base - 36;
                    break;
                case -12:
                    x = base;
                    y = 0;
                    break;
                case -11:
                    x = base;
                    y = 286;
                    break;
                default:
                    hudArea(slot, rect);
                    x = rect[0] + rect[2] / 2;
                    y = rect[1];
                    if (!wantX) {
                        if (align == 1) {
                            y += rect[3];
                            break;
                        }
                        if (align == 0) {
                            y += rect[3] / 2;
                        }
                    }
                    break;
            }
        }
        if (wantX) {
            return (short) x;
        }
        return (short) y;
    }

    private static short getField(short panel, short field) {
        return slotFields[panel * 6 + field];
    }

    private static void setField(short panel, short field, short value) {
        slotFields[panel * 6 + field] = value;
    }

    /**
     * Same as applyCommand on the selected slot with no extra arguments.
     */
    public final void applySelectedCommand(short command, short value) {
        applyCommand(selectedIdx, command, value, (short) -1, (short) -1);
    }
}
