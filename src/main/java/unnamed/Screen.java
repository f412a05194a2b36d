/*
 * Shows a scrollable, selectable list of games built from a binary catalogue. init parses the data
 * and keeps only entries whose code the subclass's getGameImage resolves to an image. start must
 * run before draw, because it builds the labels and wrapped lines that draw reads. keyPressed
 * moves the selection, opens a link or ends the screen. update then scrolls so that the selected
 * row is visible.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The "more games" catalogue: one row a game (image, name, description from FontManager's text bank), the
 * selected one framed; select asks the phone to open the game's link, back ends the screen.
 * Catalogue: byte count, then per entry UTF game code, short name id, short text id, UTF link.
 */
public abstract class Screen {
    /**
     * ROW is the pixel height of one row slot, and TEXT_X is where the name and text start, to the
     * right of the image.
     */
    private static final int ROW = 90, TEXT_X = 80;

    private final int width, height;
    /**
     * count is the number of kept entries, not the number read; selected and top index into the
     * packed arrays.
     */
    private int count, selected, top;
    private GameImage[] images;
    private short[] nameIds, textIds;
    private String[] links;
    private Label[] names, texts;
    private short[][] lines;
    private Object[] painters;
    private boolean active;

    protected Screen(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract GameImage getGameImage(String name);

    public abstract void drawBackground(Canvas2 canvas);

    /** Reads the catalogue; entries without an image are left out. */
    public final void init(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // readByte is signed, so a count byte above 127 makes the array sizes negative; the
            // exception is caught and count stays 0.
            int entries = in.readByte();
            images = new GameImage[entries];
            nameIds = new short[entries];
            textIds = new short[entries];
            links = new String[entries];
            for (int i = 0; i < entries; i++) {
                GameImage image = getGameImage(in.readUTF());
                short name = in.readShort();
                short text = in.readShort();
                String link = in.readUTF();
                // Kept entries are packed to the front, so indices below count are all filled; if
                // a read fails midway, the entries kept so far remain.
                if (image != null) {
                    images[count] = image;
                    nameIds[count] = name;
                    textIds[count] = text;
                    links[count++] = link;
                }
            }
        } catch (Exception ex) {
        }
    }

    public final void setPainters(Object[] painters) {
        this.painters = painters;
    }

    /** Whether the catalogue has a game to offer. */
    public final boolean hasGames() {
        return count > 0;
    }

    public final void start() {
        selected = 0;
        top = 0;
        names = new Label[count];
        texts = new Label[count];
        lines = new short[count][];
        for (int i = 0; i < count; i++) {
            names[i] = FontManager.getString(nameIds[i], null);
            texts[i] = FontManager.getString(textIds[i], null);
            // The wrap width is the space right of TEXT_X less a 6 px margin; a width of 240 gives
            // 154.
            lines[i] = FontManager.wrapLines(texts[i], null, width - TEXT_X - 6, (short) 0);
        }
        active = true;
    }

    public final boolean isActive() {
        return active;
    }

    /** Scrolls the selected row into view. */
    public final void update() {
        // 24 px at the bottom are reserved; a height of 320 gives 3 rows, so with selected 4 and
        // top 0, top becomes 4 - 3 + 1 = 2.
        int rows = (height - 24) / ROW;
        if (selected < top) {
            top = selected;
        }
        if (selected >= top + rows) {
            top = selected - rows + 1;
        }
    }

    public final void keyPressed(int code) {
        // Codes 1 and 4 move up and 2 and 8 move down, and the bounds checks keep selected within
        // 0..count-1.
        if ((code == 1 || code == 4) && selected > 0) {
            selected--;
        } else if ((code == 2 || code == 8) && selected < count - 1) {
            selected++;
        } else if (code == 16) {
            try {
                FontManager.midlet.platformRequest(links[selected]);
            } catch (Exception ex) {
            }
        } else if (code == 524288) {
            active = false;
        }
    }

    public final void draw(Canvas2 canvas) {
        drawBackground(canvas);
        int lineHeight = FontManager.getFontHeight();
        int rows = (height - 24) / ROW;
        for (int i = top; i < count && i < top + rows; i++) {
            int y = 4 + (i - top) * ROW;
            if (i == selected) {
                canvas.setColor(0xffffff);
                canvas.fillRect(2, y, width - 4, ROW - 4);
                canvas.setColor(0);
                canvas.drawRect(2, y, width - 5, ROW - 5);
            }
            canvas.drawImage(images[i], 8, y + 6, Graphics.TOP | Graphics.LEFT);
            FontManager.drawText(names[i], TEXT_X, y + 6, Graphics.TOP | Graphics.LEFT);
            // The shown text lines are capped so they fit under the name; with a line height of
            // 16, (90 - 12) / 16 - 1 gives at most 3 lines.
            int shown = Math.min(lines[i][0], (ROW - 12) / lineHeight - 1);
            FontManager.drawLines(texts[i], lines[i], width - TEXT_X - 6, shown, TEXT_X, y + 6 + lineHeight,
                    Graphics.LEFT);
        }
        // The arrows show that rows exist above or below the view.
        if (top > 0) {
            canvas.graphics.fillTriangle(width / 2 - 6, 8, width / 2 + 6, 8, width / 2, 2);
        }
        if (top + rows < count) {
            canvas.graphics.fillTriangle(width / 2 - 6, height - 28, width / 2 + 6, height - 28, width / 2, height - 22);
        }
    }
}
