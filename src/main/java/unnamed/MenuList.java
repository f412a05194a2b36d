package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MenuList {
    public TextRenderer font;
    public int anchor;
    public int areaX;
    public int areaY;
    public int areaWidth;
    public int areaHeight;
    public String caption;
    public short itemCount;
    public String[] itemLabels = new String[0];
    public short[] itemValues = new short[0];
    public short selectedIndex;
    public short firstVisible;
    public short scroll;
    public int flags;
    public byte style;
    public int barStyle;
    public int nesting;
    public boolean cursorLock;
    public short selectAction;
    public short backAction;
    public short leftKey;
    public short rightKey;
    public boolean paged;
    public int totalPages;
    public int currentPage;
    public boolean singlePage;
    private short[] bounds = new short[4];

    public final void reset() {
    }

    public final void configure(byte mode, TextRenderer font, String title, int anchor, int x, int y, int w, int h,
            int columns) {
    }

    public final void setBackground(SpriteFrame frame, short titlePart, short textPart, short listPart, short upPart,
            short downPart) {
    }

    public final SpriteFrame getBackground() {
        return null;
    }

    public final SpriteFrame getFrame() {
        return getBackground();
    }

    public final void prepare() {
    }

    public final void setRowHeight(int height) {
    }

    public final void setLineHeight(int height) {
    }

    public final void setFont(TextRenderer font) {
        this.font = font;
    }

    public final short[] getBounds() {
        return bounds;
    }

    public final void setBounds(int x, int y, int w, int h) {
    }

    public final void setMode(byte mode) {
    }

    public final byte getMode() {
        return 0;
    }

    public final void setTitle(String title) {
        caption = title;
    }

    public final void setText(String text) {
    }

    public final void setSubtitle(String text) {
        setText(text);
    }

    public final void clear() {
    }

    public final void clearItems() {
    }

    public final void setItem(int id, String label) {
    }

    public final void addItem(int kind, String label, short action) {
    }

    public final void removeItem(int id) {
    }

    public final String getItemLabel(int position) {
        return null;
    }

    public final void setItemLabel(int position, String label) {
    }

    public final int getItemId(int id) {
        return 0;
    }

    public final int itemAt(int position) {
        return 0;
    }

    public final void setItemEnabled(int id, boolean enabled) {
    }

    public final void setEnabled(int id, boolean enabled) {
        setItemEnabled(id, enabled);
    }

    public final int getItemFlags() {
        return flags;
    }

    public final int getSelected() {
        return 0;
    }

    public final void select(int id) {
    }

    public final void selectPrevious() {
    }

    public final void resetSelection() {
    }

    public final void resetScroll() {
    }

    public final void setActive(boolean active) {
    }

    public final short resolveAction(short op) {
        return op;
    }

    public final void enablePaging() {
    }

    public final void layout() {
    }

    public final void update() {
    }

    public final void update(int elapsed) {
    }

    public final void handleKey(int key) {
    }

    public final boolean onKey(int key) {
        handleKey(key);
        return true;
    }

    public final void confirm() {
    }

    public final void paint(Canvas2 g) {
    }

    public final void write(DataOutputStream out) throws IOException {
    }

    public final void read(DataInputStream in) throws IOException {
    }
}
