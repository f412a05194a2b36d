package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * List, panel and notice widget. Items are (label, value, id, enabled): setItem items (script and GameScreen) have
 * id = value, addItem lines get ids of their own (below 0), so lines sharing one action still draw their own label.
 * getSelected is the selected line's value in a list (mode 1), else -1, which resolveAction turns into selectAction
 * (-2: backAction). Navigation skips disabled items and wraps; paged lists turn pages with left and right.
 */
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
    private short[] laidOut = new short[4];
    private short[] rect = new short[4];
    private byte mode;
    private String text;
    private SpriteFrame frame;
    private short titlePart = -1;
    private short listPart = -1;
    private short upPart = -1;
    private short downPart = -1;
    private int rowHeight;
    private short[] itemIds = new short[0];
    private boolean[] itemEnabled = new boolean[0];
    private int[] itemTops = new int[0];
    private int[] itemHeights = new int[0];
    private int lastId;
    private int headHeight;
    private int contentHeight;
    private int markerWidth;
    private int labelBottom = Integer.MIN_VALUE;
    private boolean active = true;
    private boolean confirmed;
    private int timer;

    public final void reset() {
        clear();
        frame = null;
        titlePart = -1;
        flags = 0;
        style = 0;
        paged = false;
        active = true;
    }

    public final void configure(byte mode, TextRenderer font, String title, int anchor, int x, int y, int w, int h,
            int columns) {
        this.mode = mode;
        this.font = font;
        caption = title;
        this.anchor = anchor;
        setBounds(x, y, w, h);
    }

    public final void setBackground(SpriteFrame frame, short titlePart, short textPart, short listPart, short upPart,
            short downPart) {
        this.frame = frame;
        this.titlePart = titlePart;
        this.listPart = listPart;
        this.upPart = upPart;
        this.downPart = downPart;
    }

    public final SpriteFrame getBackground() {
        return frame;
    }

    public final SpriteFrame getFrame() {
        return getBackground();
    }

    public final void prepare() {
        if (frame != null && listPart >= 0) {
            frame.setBounds(areaX, areaY, areaWidth, areaHeight);
            frame.getPartRect(listPart, bounds);
        }
    }

    public final void setRowHeight(int height) {
        rowHeight = height;
    }

    public final void setLineHeight(int height) {
        // lines are measured and drawn by the game's callbacks with their own font
    }

    public final void setFont(TextRenderer font) {
        this.font = font;
    }

    public final short[] getBounds() {
        return bounds;
    }

    public final void setBounds(int x, int y, int w, int h) {
        areaX = x;
        areaY = y;
        areaWidth = w;
        areaHeight = h;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    public final byte getMode() {
        return mode;
    }

    public final void setTitle(String title) {
        caption = title;
        changed();
    }

    public final void setText(String text) {
        this.text = text;
        changed();
    }

    public final void setSubtitle(String text) {
        setText(text);
    }

    public final void clear() {
        caption = "";
        text = null;
        itemCount = 0;
        lastId = 0;
        selectedIndex = 0;
        scroll = 0;
        firstVisible = 0;
        confirmed = false;
        changed();
    }

    /** Removes the lines added with addItem; the menu's own (script) items stay. */
    public final void clearItems() {
        // Walks backwards so that removeAt's shifting skips no entry.
        for (int i = itemCount - 1; i >= 0; i--) {
            if (itemIds[i] < 0) {
                removeAt(i);
            }
        }
        lastId = 0;
        selectedIndex = 0;
        changed();
    }

    public final void setItem(int id, String label) {
        int position = indexOfId(id);
        if (position < 0) {
            append((short) id, (short) id, label);
        } else {
            itemLabels[position] = label;
        }
        changed();
    }

    public final void addItem(int kind, String label, short action) {
        // addItem ids run -1, -2, … and so never clash with setItem ids (0 and up).
        append((short) --lastId, action, label);
        changed();
    }

    /** Removes the selected line if it has this value, else the first line that has it. */
    public final void removeItem(int id) {
        int position = selectedIndex >= 0 && selectedIndex < itemCount && itemValues[selectedIndex] == id
                ? selectedIndex : find(id, itemValues);
        if (position < 0) {
            return;
        }
        removeAt(position);
        // Keeps the same line selected after the lines below the removed one shift up.
        if (selectedIndex > position) {
            selectedIndex--;
        }
        fixSelection();
        changed();
    }

    public final String getItemLabel(int position) {
        return position >= 0 && position < itemCount ? itemLabels[position] : null;
    }

    public final void setItemLabel(int position, String label) {
        if (position >= 0 && position < itemCount) {
            itemLabels[position] = label;
            changed();
        }
    }

    public final int indexOfId(int id) {
        return find(id, itemIds);
    }

    public final int valueAt(int position) {
        return itemValues[position];
    }

    public final void setItemEnabled(int id, boolean enabled) {
        int position = indexOfId(id);
        if (position < 0) {
            return;
        }
        itemEnabled[position] = enabled;
        // Disabling the selected line moves the selection forward, unless cursorLock holds it.
        if (!enabled && position == selectedIndex && !cursorLock) {
            move(1);
        }
        changed();
    }

    public final void setEnabled(int id, boolean enabled) {
        setItemEnabled(id, enabled);
    }

    public final int getItemFlags() {
        return flags;
    }

    public final int getSelected() {
        // Also -1 when the selected line is disabled or the selection is out of range.
        return mode == 1 && selectedIndex >= 0 && selectedIndex < itemCount && itemEnabled[selectedIndex]
                ? itemValues[selectedIndex] : -1;
    }

    public final void select(int id) {
        int position = find(id, itemValues);
        if (position >= 0) {
            selectedIndex = (short) position;
            scrollIntoView();
        }
    }

    public final void selectPrevious() {
        // With no enabled item, a selection past the end is still pulled back to the last line.
        if (!move(-1) && selectedIndex >= itemCount) {
            selectedIndex = (short) (itemCount - 1);
        }
        scrollIntoView();
    }

    public final void resetSelection() {
        active = true;
        selectedIndex = 0;
        resetScroll();
        fixSelection();
        changed();
    }

    public final void resetScroll() {
        scroll = 0;
        firstVisible = 0;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final short resolveAction(short op) {
        // A -2 that comes from selectAction also turns into backAction.
        if (op == -1) {
            op = selectAction;
        }
        return op == -2 ? backAction : op;
    }

    public final void enablePaging() {
        paged = true;
    }

    /** Measures heading, text and items (through the game's callbacks), pages them and keeps the selection in view. */
    public final void layout() {
        // GameScreen shuffles labels and values in place: ids and enabled flags of setItem items follow the values
        for (int i = 0; i < itemCount; i++) {
            // setItem gives an item id = value, so the id belonging to value i is looked up and
            // swapped into place with its enabled flag. Only j > i swaps, since positions before i
            // are already settled; addItem lines (id below 0) keep their place.
            int j = itemIds[i] >= 0 ? find(itemValues[i], itemIds) : i;
            if (j > i) {
                short id = itemIds[i];
                itemIds[i] = itemIds[j];
                itemIds[j] = id;
                boolean enabled = itemEnabled[i];
                itemEnabled[i] = itemEnabled[j];
                itemEnabled[j] = enabled;
            }
        }
        // Remembers the bounds this layout used, so paint can notice when they change.
        System.arraycopy(bounds, 0, laidOut, 0, 4);
        int width = bounds[2];
        int view = viewHeight();
        int y = 0;
        if (headingInList()) {
            y = Game.drawMenuItem(null, this, caption, bounds[0], 0, width, 0);
        }
        if (text != null && text.length() > 0) {
            // With no items, the text gets the rest of the view as its height.
            y += Game.drawMenuItem(null, this, text, bounds[0], y, width, itemCount == 0 ? view - y : 0);
        }
        headHeight = y;
        markerWidth = 0;
        for (int i = 0; i < itemCount; i++) {
            int height = Game.measureLabel(this, itemIds[i], width);
            // In a paged list an item that would cross a page edge starts on the next page.
            // Example: view 100, y 90, height 20 gives y 100. An item already at a page start is
            // never moved, even when taller than a page.
            if (paged && y % view != 0 && y % view + height > view) {
                y += view - y % view;
            }
            itemTops[i] = y;
            itemHeights[i] = height;
            y += height;
            // Widest label plus 14, capped at the row width. Example: label 80 at width 120 gives
            // 94.
            markerWidth = Math.max(markerWidth, Math.min(width, Game.mainFont.stringWidth(itemLabels[i]) + 14));
        }
        contentHeight = y;
        // Rounds up: content 250 with view 100 is 3 pages; empty content is 0 pages.
        totalPages = (y + view - 1) / view;
        scrollIntoView();
    }

    public final void update() {
        fixSelection();
        layout();
    }

    public final void update(int elapsed) {
        timer += elapsed;
    }

    public final void handleKey(int key) {
        // Input is ignored once the choice is confirmed.
        if (!active || confirmed) {
            return;
        }
        // Keys 1 and 512 step back, keys 2 and 32768 step forward.
        int step = key == 1 || key == 512 ? -1 : key == 2 || key == 32768 ? 1 : 0;
        if (step != 0 && mode == 1 && itemCount > 0) {
            move(step);
        } else if (step != 0) {
            // Outside a list, or with no items, those keys scroll by rowHeight.
            scroll += step * rowHeight;
        } else if (paged && totalPages > 1 && (key == 4 || key == 2048 || key == 8 || key == 8192)) {
            // currentPage counts from 1, page from 0. Keys 4 and 2048 add totalPages - 1, which
            // steps back one page mod totalPages. Example: 3 pages, on page 1: back gives 2 (the
            // last page), forward gives 1 (the second). If no enabled item lies on that page, the
            // selection stays.
            int page = (currentPage - 1 + (key == 4 || key == 2048 ? totalPages - 1 : 1)) % totalPages;
            for (int i = 0; i < itemCount; i++) {
                if (itemEnabled[i] && itemTops[i] / viewHeight() == page) {
                    selectedIndex = (short) i;
                    break;
                }
            }
        }
        scrollIntoView();
    }

    public final boolean onKey(int key) {
        handleKey(key);
        return true;
    }

    public final void confirm() {
        confirmed = true;
        timer = 0;
    }

    public final void paint(Canvas2 g) {
        int view = viewHeight();
        if (frame != null) {
            frame.setBounds(areaX, areaY, areaWidth, areaHeight);
            if (upPart >= 0) {
                // Scroll arrows are shown only for unpaged content that extends past the view.
                frame.setPartVisible(upPart, !paged && scroll > 0);
                frame.setPartVisible(downPart, !paged && scroll < contentHeight - view);
            }
            frame.draw(g);
        }
        int bottom = labelBottom;
        // If no label is drawn this time, MIN_VALUE lets viewHeight use the whole bounds.
        labelBottom = Integer.MIN_VALUE;
        if (titlePart >= 0 && frame != Game.getSprite(29)) {
            // drawMenuLabel places a title on sprite 29 only; other frames take their heading in the title part
            if (caption != null && caption.length() > 0) {
                frame.getPartRect(titlePart, rect);
                labelBottom = rect[1] + Game.drawMenuItem(g, this, caption, rect[0], rect[1], rect[2], rect[3]);
            }
        } else if (!headingInList()) {
            labelBottom = Game.drawMenuLabel(g, this, caption, frame);
        }
        // labelBottom is only known once the label has been drawn, and viewHeight depends on it,
        // so a changed label or moved bounds forces a new layout before the items are drawn.
        if (bottom != labelBottom || bounds[0] != laidOut[0] || bounds[1] != laidOut[1] || bounds[2] != laidOut[2]
                || bounds[3] != laidOut[3]) {
            layout();
            view = viewHeight();
        }
        int x = bounds[0];
        int width = bounds[2];
        // The list fills the bottom `view` pixels of the bounds, below the label.
        int top = bounds[1] + bounds[3] - view;
        int y = top - scroll;
        Game.pushClip(g);
        g.setClip(x, top, width, view);
        if (headingInList()) {
            y += Game.drawMenuItem(g, this, caption, x, y, width, 0);
        }
        if (text != null && text.length() > 0) {
            Game.drawMenuItem(g, this, text, x, y, width, itemCount == 0 ? view - headHeight : 0);
        }
        Game.popClip(g);
        for (int i = firstVisible; i < itemCount; i++) {
            int itemY = top - scroll + itemTops[i];
            int clipY = Math.max(itemY, top);
            int clipHeight = Math.min(itemY + itemHeights[i], top + view) - clipY;
            // Skips rows outside the clip and rows not on the current page. It also skips rows
            // that start inside the view but run past its bottom. A row cut at the top, or taller
            // than the view, is still drawn, clipped.
            if (clipHeight <= 0 || paged && itemTops[i] / view != currentPage - 1
                    || itemY > top && itemY + itemHeights[i] > top + view) {
                continue;
            }
            Game.drawLabel(g, this, itemIds[i], markerWidth, x, itemY, width, clipY, clipHeight,
                    active && i == selectedIndex && (!confirmed || timer / 200 % 2 == 0));
        }
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeByte(mode);
        // A null caption or text is written as "" and so comes back as "", not null.
        out.writeUTF(caption == null ? "" : caption);
        out.writeUTF(text == null ? "" : text);
        out.writeShort(itemCount);
        for (int i = 0; i < itemCount; i++) {
            out.writeUTF(itemLabels[i] == null ? "" : itemLabels[i]);
            out.writeShort(itemValues[i]);
            out.writeShort(itemIds[i]);
            out.writeBoolean(itemEnabled[i]);
        }
        out.writeShort(selectedIndex);
    }

    public final void read(DataInputStream in) throws IOException {
        // Clears first, so reading replaces the items instead of appending and lastId starts again
        // from 0.
        clear();
        mode = in.readByte();
        caption = in.readUTF();
        text = in.readUTF();
        for (int i = in.readShort(); i > 0; i--) {
            String label = in.readUTF();
            short value = in.readShort();
            short id = in.readShort();
            append(id, value, label);
            // Newly added lines continue below the lowest id that was loaded.
            lastId = Math.min(lastId, id);
            itemEnabled[itemCount - 1] = in.readBoolean();
        }
        selectedIndex = in.readShort();
        // Makes the next paint's bounds comparison unequal, for any bounds height other than -1,
        // so the loaded items are laid out again.
        laidOut[3] = -1;
    }

    private boolean headingInList() {
        // The heading is drawn inside the list only without a title part, and only when flag bit 1
        // is set or the widget is not in list mode.
        return caption != null && caption.length() > 0 && titlePart < 0 && ((flags & 1) != 0 || mode != 1);
    }

    private int viewHeight() {
        // Takes off the part of the area above labelBottom. Example: bounds y 40, height 200,
        // labelBottom 70 gives 170. The minimum of 1 keeps the divisions by view in layout and
        // paging away from zero.
        return Math.max(1, bounds[3] - (labelBottom > bounds[1] ? labelBottom - bounds[1] : 0));
    }

    /**
     * While nesting is nonzero, layout is put off until a later change or update.
     */
    private void changed() {
        if (nesting == 0) {
            layout();
        }
    }

    private int find(int value, short[] values) {
        for (int i = 0; i < itemCount; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** The first enabled position from `from` on in the direction of step, or -1. */
    private int findEnabled(int from, int step) {
        for (int i = from; i >= 0 && i < itemCount; i += step) {
            if (itemEnabled[i]) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the selection to the next enabled item in the direction of step, wrapping at the ends. */
    private boolean move(int step) {
        // Searches from the next position and, if nothing is found, wraps to the far end. That
        // wrapped search can land on the current item again. Returns false, leaving the selection
        // as it is, when no item is enabled.
        int position = findEnabled(selectedIndex + step, step);
        if (position < 0) {
            position = findEnabled(step > 0 ? 0 : itemCount - 1, step);
        }
        if (position >= 0) {
            selectedIndex = (short) position;
        }
        return position >= 0;
    }

    private void fixSelection() {
        if (selectedIndex >= itemCount) {
            selectedIndex = (short) (itemCount - 1);
        }
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        if (selectedIndex < itemCount && !itemEnabled[selectedIndex] && !cursorLock) {
            move(1);
        }
    }

    private void scrollIntoView() {
        int view = viewHeight();
        int selected = selectedIndex;
        if (selected >= 0 && selected < itemCount && mode == 1) {
            if (paged) {
                // Example: item top 230, view 100 gives page 3 and scroll 200.
                currentPage = itemTops[selected] / view + 1;
                scroll = (short) ((currentPage - 1) * view);
                return;
            }
            // With no enabled item before or after the selection, scroll runs to the very top or
            // end, so heading and trailing text come into view too.
            int top = findEnabled(selected - 1, -1) < 0 ? 0 : itemTops[selected];
            int bottom = findEnabled(selected + 1, 1) < 0 ? contentHeight : itemTops[selected] + itemHeights[selected];
            if (bottom - scroll > view) {
                scroll = (short) (bottom - view);
            }
            if (top < scroll) {
                scroll = (short) top;
            }
        }
        // Keeps scroll within 0..contentHeight - view; content shorter than the view gives 0.
        scroll = (short) Math.max(0, Math.min(scroll, contentHeight - view));
        for (firstVisible = 0; firstVisible < itemCount
                && itemTops[firstVisible] + itemHeights[firstVisible] <= scroll; firstVisible++) {
        }
        // In a list, a partly hidden unselected first row is scrolled past, so the view starts on
        // a whole row.
        if (mode == 1 && firstVisible < itemCount - 1 && itemTops[firstVisible] < scroll && firstVisible != selectedIndex) {
            scroll = (short) itemTops[++firstVisible];
        }
    }

    private void append(short id, short value, String label) {
        if (itemCount == itemIds.length) {
            // The arrays grow 8 at a time. itemTops and itemHeights are not copied because layout
            // fills them again.
            int size = itemCount + 8;
            String[] labels = new String[size];
            short[] values = new short[size];
            short[] ids = new short[size];
            boolean[] enabled = new boolean[size];
            System.arraycopy(itemLabels, 0, labels, 0, itemCount);
            System.arraycopy(itemValues, 0, values, 0, itemCount);
            System.arraycopy(itemIds, 0, ids, 0, itemCount);
            System.arraycopy(itemEnabled, 0, enabled, 0, itemCount);
            itemLabels = labels;
            itemValues = values;
            itemIds = ids;
            itemEnabled = enabled;
            itemTops = new int[size];
            itemHeights = new int[size];
        }
        itemLabels[itemCount] = label;
        itemValues[itemCount] = value;
        itemIds[itemCount] = id;
        itemEnabled[itemCount] = true;
        itemCount++;
    }

    private void removeAt(int position) {
        int rest = itemCount - position - 1;
        System.arraycopy(itemLabels, position + 1, itemLabels, position, rest);
        System.arraycopy(itemValues, position + 1, itemValues, position, rest);
        System.arraycopy(itemIds, position + 1, itemIds, position, rest);
        System.arraycopy(itemEnabled, position + 1, itemEnabled, position, rest);
        itemCount--;
    }
}
