/*
 * Turns device key events into per-frame key state and a queue of presses for the game screen, and
 * forwards paint and visibility changes to the game and the host MIDlet. Key callbacks arrive
 * between frames: they set static bit masks and write into a 16-slot ring buffer. The game loop is
 * expected to call update once per frame, which folds those masks into heldKeys and hands each
 * queued press to screen.pushKey. Nothing is painted until start has created the Game.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas {

    private static MainCanvas instance = null;
    public Game screen;

    /**
     * Timestamps leave out time spent paused, so a pause does not show up as a jump in game time.
     */
    public static long getElapsedMillis() {
        return System.currentTimeMillis() - SDKMIDlet.instance.totalPauseTime;
    }

    /**
     * Reports a fixed 240x299 area whatever the device screen is.
     */
    @Override
    public final int getWidth() {
       return 240;
    }

    @Override
    public final int getHeight() {
       return 299;
    }

    public MainCanvas() {
        instance = this;
    }

    public final void update() {
        if (ignoreCounter > 0)
            ignoreCounter--;
        // Release bits are cleared before press bits are set, so a key pressed and released in the
        // same frame still reads as held for one frame.
        heldKeys &= ~releasedMask;
        heldKeys |= pressedMask;
        // Keeps only the release bits of keys that were also pressed this frame; the next update
        // then clears them from heldKeys.
        releasedMask &= pressedMask;
        pressedMask = 0;
        repeatedMask = 0;
        while (queueTail != queueHead) {
            int type = eventTypes[queueHead];
            // Types 3 and 4 keep the raw code, and the other types are mapped to a mask bit.
            int key = (type == 3 || type == 4) ? eventKeys[queueHead] : keyToMask(eventKeys[queueHead]);
            queueHead++;
            if (queueHead == MAX_KEY)
                queueHead = 0;
            if (type == 1)
                screen.pushKey(key);
        }
    }

    private static int keyToMask(int i) {
        if (i == -1)
            return 1;
        if (i == -6)
            return 2;
        if (i == -2)
            return 4;
        if (i == -5)
            return 8;
        if (i == -20)
            return 16;
        if (i == -21)
            return 32;
        if (i == -8)
            return 524288;
        if (i == -22)
            return 64;
        // Digit keys take consecutive bits from 128 upward; for example, KEY_NUM3 gives 128 << 3 =
        // 1024.
        if (i >= KEY_NUM0 && i <= KEY_NUM9)
            return 128 << i - KEY_NUM0;
        if (i == KEY_STAR)
            return 131072;
        // Any unmapped code gives 0, so it sets no bit.
        return i != KEY_POUND ? 0 : 262144;
    }

    public static void reset() {
        ignoreCounter = 0;
        heldKeys = 0;
        pressedMask = 0;
        repeatedMask = 0;
        releasedMask = 0;
        // Empties the queue by moving the tail to the head, so a MainCanvas must already have been
        // constructed.
        instance.queueTail = instance.queueHead;
    }

    @Override
    protected final void keyPressed(int keyCode) {
        if (ignoreCounter > 0)
            return;
        enqueueEvent(1, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.totalPauseTime);
        pressedMask |= keyToMask(keyCode);
    }

    @Override
    protected final void keyReleased(int keyCode) {
        if (ignoreCounter > 0)
            return;
        releasedMask |= keyToMask(keyCode);
        enqueueEvent(2, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.totalPauseTime);
    }

    @Override
    protected final void keyRepeated(int keyCode) {
        if (ignoreCounter > 0)
            return;
        repeatedMask |= keyToMask(keyCode);
    }

    private void enqueueEvent(int type, int key, long timestamp) {
        eventTypes[queueTail] = type;
        eventKeys[queueTail] = key;
        eventTimes[queueTail] = timestamp;
        queueTail++;
        if (queueTail == MAX_KEY)
            queueTail = 0;
        // queue full: drop the oldest event
        if (queueTail == queueHead) {
            queueHead++;
            if (queueHead == MAX_KEY)
                queueHead = 0;
        }
    }

    @Override
    protected final void paint(Graphics g) {
        if (screen == null)
            return;
        if (SDKMIDlet.instance.paused)
            return;
        renderer.setGraphics(g);
        try {
            screen.paintFrame(renderer);
        } catch (Exception ex) {
        }
    }

    public final void start() {
        // The started flag keeps repeated calls from creating a second Game.
        if (started)
            return;
        renderer = FontManager.newPainter();
        screen = new Game(this);
        screen.init();
        setFullScreenMode(true);
        started = true;
    }

    @Override
    protected final void hideNotify() {
        Progress.getInstance().deactivate();
        SDKMIDlet.instance.pause();
    }

    @Override
    protected final void showNotify() {
        SDKMIDlet.instance.resume();
    }

    private static final int MAX_KEY = 16;
    private int eventTypes[] = new int[MAX_KEY];
    private int eventKeys[] = new int[MAX_KEY];
    private long eventTimes[] = new long[MAX_KEY];
    private int queueTail = 0;
    private int queueHead = 0;
    private static int heldKeys;
    private static int pressedMask;
    private static int repeatedMask;
    private static int releasedMask;
    private static int ignoreCounter;
    private boolean started = false;
    private Canvas2 renderer;
}
