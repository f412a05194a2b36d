/*
 * Loads localized strings from packed resources and draws them with the platform font.
 * loadTextBank parses a header listing locales, groups of strings and the pages that hold them.
 * loadGroup then reads one group's offsets and text into its page's buffers, and getString returns
 * a Label pointing into that buffer. wrapLines builds a break table that drawLines consumes. All
 * state is static, so setMidlet must come before loadTextBank, that must precede loadGroup,
 * getString and setLocale, and setFont and setPainter must precede any drawing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class FontManager {

    /**
     * drawLines tests and clears these bits in its anchor, then passes the result straight to
     * Graphics.drawString.
     */
    static  int             ANCHOR_BASELINE = 16,
                            ANCHOR_RIGHT = 32,
                            ANCHOR_LEFT = 1,
                            ANCHOR_HCENTER = 2,
                            ANCHOR_VCENTER = 4,
                            ANCHOR_BOTTOM = 8;

    private static Object   font = null;

    /**
     * Twelve-byte table built by setFont: entry 2 serves as the baseline, entry 9 picks the
     * direction in which drawLines advances lines, and bit 4 of entry 10 gates every use of the
     * native Font.
     */
    private static byte[]   fontMetrics = null;

    /**
     * 128 entries read by loadCharMap and indexed by mapChar with code minus 128.
     */
    private static short[]  charIndex;

    /**
     * Scratch table reused by wrapLines and grown in steps of 50; each call returns a trimmed
     * copy.
     */
    private static short[]  lineBreaks;

    /**
     * Per page, the text bytes and the start offsets of its strings. Page 0 holds the base group
     * for every locale, filled directly from the bank data.
     */
    private static byte[][] pageText;
    private static short[][]pageOffsets;
    /**
     * groupPage takes the low six bits of a group's header byte and groupFlags the top two; flag
     * 0x40 marks a group that is read from locale 0 whatever the current locale.
     */
    private static byte[]   groupPage,
                            groupFlags;
    /**
     * 0 means one resource per locale with all groups stored back to back; 1 means one resource
     * per locale and group.
     */
    private static byte     loadMode;
    private static short[][]groupSizes;
    private static short[]  groupCounts,
                            pageSizes,
                            pageOffsetCounts;
    /**
     * Which group currently fills each page, so groups that share a page evict one another.
     */
    private static byte[]   pageLoaded,
                            localeEncoding;
    private static int      charsetMask;
    private static String[] localeNames;
    private static byte[]   localeFlags;
    private static byte     currentLocale;

    /**
     * Two-byte buffer for reading big-endian shorts from a stream.
     */
    private static byte[]   scratch = new byte[2];

    private static Canvas2  painter;
    private static StringBuffer
                            buffer;

    /**
     * Set by setLocale so that loadGroup rereads groups that are already in memory.
     */
    private static boolean  reloading = false;
    static MIDlet           midlet;

    /**
     * skip may skip less than asked, so this loops until n is reached or a call skips nothing, and
     * returns the count actually skipped.
     */
    public static long skipBytes(InputStream in, long n) throws IOException {
        long skipped = 0, step;
        while(skipped < n && (step = in.skip(n - skipped)) > 0) skipped += step;
        return skipped;
    }

    /**
     * Only a javax Font builds the metric table. Anything else leaves fontMetrics null, so a Font
     * must be set before the metric and drawing calls. Entry 2 stays 0, giving a baseline of 0,
     * and entry 9 is 2, so drawLines steps lines down the y axis.
     */
    public static void setFont(Object fnt) {
        font = null;
        fontMetrics = null;
        if (fnt != null && (fnt instanceof Font)) {
            fontMetrics = new byte[12];
            fontMetrics[0] = 1;
            fontMetrics[1] = 2;
            fontMetrics[7] = 0x00;
            fontMetrics[8] = 0x01;
            fontMetrics[9] = 0x02;
            fontMetrics[10] = 0x04;
            if(painter != null) setPainterFont(painter, fnt);
        }
        font = fnt;
    }

    public static Object getFont() {
        return font;
    }

    public static int getBaseline() {
        return fontMetrics[2];
    }

    public static int getFontHeight() {
        // Without the native-font bit this returns -1.
        if((fontMetrics[10] & 4) != 0) return ((Font) font).getHeight();
    	else return -1;
    }

    public static void drawText(Label text, int x, int y, int anchor) {
        drawSegment(text, 0, text.length(), x, y, anchor);
    }

    /**
     * Copies count characters from start into the shared buffer and draws them. Nothing is drawn
     * unless the native-font bit is set, and painter must already be set.
     */
    private static void drawSegment(Label text, int start, int count, int x, int y, int anchor) {
        if((fontMetrics[10] & 4) != 0) {
            if(buffer == null) buffer = new StringBuffer();
            buffer.setLength(0);
            for(int pos = start; pos < start + count; pos++) {
                char c = text.charAt(pos);
                // soft hyphens are only drawn at the end of the segment
                if(c == 173 && pos != start + count - 1) continue;
                buffer.append(c);
            }
            painter.graphics.drawString(buffer.toString(), x, y, anchor);
        }
    }

    /**
     * lines is the table from wrapLines: its element 0 is the line count, followed by line starts,
     * the text length and the separator. For a centred anchor, 3 lines at height 12 with baseline
     * 0 give offset 36 >> 1 = 18, moving the block back 18 pixels along the line direction. The
     * centre or right bit is then swapped for the baseline bit.
     */
    public static void drawLines(Label text, short[] lines, int maxWidth, int lineCount, int x, int y, int anchor) {
        int lineHeight = getFontHeight(), dy = 0, dx = 0, offset = 0;
        if((anchor & ANCHOR_HCENTER) != 0) {
            offset = ((int) lines[0]) * lineHeight - fontMetrics[2];
            offset >>= 1;
            anchor ^= ANCHOR_HCENTER;
        } else
        if((anchor & ANCHOR_RIGHT) != 0) {
            offset = ((int) lines[0]) * lineHeight - fontMetrics[2];
            anchor ^= ANCHOR_RIGHT;
        }
        anchor |= ANCHOR_BASELINE;
        if(fontMetrics[9] == 1) {
            x -= offset;
            dx = lineHeight;
        } else
        if(fontMetrics[9] == 4) {
            x += offset;
            dx = -lineHeight;
        } else
        if(fontMetrics[9] == 2) {
            y -= offset;
            dy = lineHeight;
        } else {
            y += offset;
            dy = -lineHeight;
        }
        // Reads the entry just past the end offset, which wrapLines fills with the '|' code.
        short separator = lines[(lines[0] & 0xffff) + 2];
        for(int line = 1; line < lineCount + 1; line++) {
            int lineStart = lines[line] & 0xffff,
                lineLength = (lines[line + 1] & 0xffff) - lineStart, lastChar;
            // Drops a trailing separator or space from the drawn line. For "ab cd" the first line
            // spans 0 to 3 and ends in a space, so only "ab" is drawn.
            if((lastChar = text.codeAt((lines[line + 1] & 0xffff) - 1)) == separator || lastChar == ' ')--lineLength;
            drawSegment(text, lineStart, lineLength, x, y, anchor);
            x += dx;
            y += dy;
        }
    }

    /**
     * Breaks text into lines no wider than maxWidth and returns [count, start of each line, text
     * length, '|']. For "ab cd" broken after the space this gives [2, 0, 3, 5, 124]. Without the
     * native-font bit every width is 0, so only '|' breaks lines.
     */
    public static short[] wrapLines(Label text, short[] lines, int maxWidth, short mode) {
        int textLength = text.length(), width = maxWidth, lineWidth = 0, wordWidth = 0, lastBreak = -1, count;
        Label source = text;
        short[] linebrk;
        if(lineBreaks == null) lineBreaks = new short[50];
        linebrk = lineBreaks;
        linebrk[1] = 0;
        count = 2;
        for(int pos = 0; pos < textLength; pos++) {
            short code = source.codeAt(pos);
            // Keeps at least three free slots so the end offset and separator written after the
            // loop always fit.
            if(count + 3 >= linebrk.length) {
                lineBreaks = new short[linebrk.length + 50];
                System.arraycopy(linebrk, 0, lineBreaks, 0, linebrk.length);
                linebrk = lineBreaks;
            }
            // '|' forces a line break
            if(code == 124) {
                linebrk[count++] = (short) (pos + 1);
                lineWidth = 0;
                wordWidth = 0;
                lastBreak = -1;
                continue;
            }
            int charWidth = 0;
            if((fontMetrics[10] & 4) != 0) charWidth = ((Font) font).charWidth(source.charAt(pos));
            lineWidth += charWidth;
            wordWidth += charWidth;
            // With 5-pixel characters and width 20, "ab cde" overflows at 'd'. The break goes
            // after the space at 3, and the new line starts at the width of "cd", which is 10. A
            // word with no earlier space breaks just before the overflowing character instead.
            if(lineWidth > width) {
                if(lastBreak == -1) {
                    linebrk[count++] = (short) pos;
                    lineWidth = charWidth;
                    wordWidth = 0;
                } else {
                    linebrk[count++] = (short) (lastBreak + 1);
                    lastBreak = code == 32 || code == 173 ? pos : -1;
                    lineWidth = wordWidth;
                    wordWidth = 0;
                }
                continue;
            }
            if(code == 32 || code == 173) {
                lastBreak = pos;
                wordWidth = 0;
            }
        }

        linebrk[0] = (short) (count - 1);
        linebrk[count] = (short) textLength;
        linebrk[count + 1] = (short) 124;
        short[] result = new short[count + 2];
        System.arraycopy(linebrk, 0, result, 0, result.length);

        linebrk = result;
        return linebrk;
    }

    /**
     * Returns 0 unless the native-font bit is set.
     */
    public static int measureWidth(Label text) {
        int length = text.length(), width = 0;
        Label source = text;
        if((fontMetrics[10] & 4) != 0) width = ((Font) font).substringWidth(source.toString(), 0, length);
        return width;
    }

    /**
     * A group counts as loaded only when its page has a buffer and that page's owner is this
     * group.
     */
    private static boolean isLoaded(int index) {
        byte page = groupPage[index];
        return pageText[page] != null && pageLoaded[page] == index;
    }

    /**
     * Returns the group's string count and reads the group unless it is already loaded and no
     * reload is in progress. In mode 0 it skips groups 1 to index-1 in the locale file, each
     * taking (count+1)*2 offset bytes plus its text. A group of 4 strings with 100 text bytes
     * therefore skips 110 bytes. Groups flagged 0x40 are absent from non-default locale files and
     * are passed over. An IOException is swallowed and the count is still returned.
     */
    public static int loadGroup(int index) {
        InputStream is = null;
        if(isLoaded(index) && !reloading) return groupCounts[index];
        try {
            byte locale = (groupFlags[index] & 0x40) == 0 ? currentLocale : 0;
            if(loadMode == 0) {
                is = midlet.getClass().getResourceAsStream("/t_" + localeNames[locale]);
                for(int j = 1; j < index; j++) {
                    if((groupFlags[j] & 0x40) != 0 && locale != 0) continue;
                    long size = ((groupCounts[j] + 1) << 1) + (groupSizes[locale][j] & 0xffff);
                    skipBytes(is, size);
                }
            } else
            if(loadMode == 1) is = midlet.getClass().getResourceAsStream("/t_" + localeNames[locale] + index);
            byte page = groupPage[index];
            if(pageOffsets[page] == null) pageOffsets[page] = new short[pageOffsetCounts[page]];
            for(int k = 0; k < groupCounts[index] + 1; k++) {
                scratch[0] = (byte) is.read();
                scratch[1] = (byte) is.read();
                pageOffsets[page][k] = readShort(scratch, 0);
            }

            // Page buffers are sized for the largest group on the page, so a later group can reuse
            // them.
            if(pageText[page] == null) pageText[page] = new byte[pageSizes[page] & 0xffff];
            byte[] target = pageText[page];
            int size = groupSizes[locale][index] & 0xffff;
            readBytes(is, target, 0, size);
            pageLoaded[page] = (byte) index;
            is.close();
        }
        catch(IOException ioexception) { }
        return groupCounts[index];
    }

    /**
     * Returns 0 when no midlet is set or the version byte is not 1, and otherwise the locale
     * count. The layout is: version, mode, a 3-byte charset mask, a base string count, locale
     * count, highest page and highest group. Then, for each locale, a 5-byte name, an encoding,
     * flags and base offsets. Then the base text, and finally for each group a flags/page byte, a
     * count and one size per locale.
     */
    public static int loadTextBank(byte[] data) {
        int i = 0;
        if(midlet == null) return 0;
        byte version = (byte) data[i++];
        if(version != 1) return 0;
        loadMode = (byte) data[i++];
        charsetMask = (data[i++] & 0xff) << 16;
        charsetMask |= (data[i++] & 0xff) << 8;
        charsetMask |= (data[i++] & 0xff) << 0;
        short baseCount = readShort(data, i);
        i += 2;
        byte localeCount = (byte) data[i++];
        byte maxPage = (byte) data[i++];
        byte maxGroup = (byte) data[i++];
        int pageTotal = maxPage + 1, groupTotal = maxGroup + 1;
        localeEncoding = new byte[localeCount];
        localeNames = new String[localeCount];
        localeFlags = new byte[localeCount];
        groupCounts = new short[groupTotal];
        groupFlags = new byte[groupTotal];
        groupPage = new byte[groupTotal];
        groupSizes = new short[localeCount][groupTotal];
        pageSizes = new short[groupTotal];
        pageOffsetCounts = new short[groupTotal];
        pageLoaded = new byte[groupTotal];
        pageText = new byte[pageTotal][];
        pageOffsets = new short[pageTotal][];
        groupCounts[0] = baseCount;
        short stride = (short) (baseCount + 1);
        for(int l = 0; l < localeCount; l++) {
            localeNames[l] = (new String(data, i, 5)).trim();
            i += 5;
            localeEncoding[l] = (byte) data[i++];
            localeFlags[l] = (byte) ((byte) data[i++] & 0xff);
            if(baseCount <= 0) continue;
            // The base offsets of all locales share one array, with locale l starting at l*stride.
            if(pageOffsets[0] == null) pageOffsets[0] = new short[localeCount * stride];
            for(int m = 0; m < stride; m++) {
                pageOffsets[0][l * stride + m] = readShort(data, i);
                i += 2;
            }

        }

        if(baseCount > 0) {
            // The last offset of the last locale gives the total size of the base text.
            short size = pageOffsets[0][localeCount * stride - 1];
            pageText[0] = new byte[size];
            System.arraycopy(data, i, pageText[0], 0, size);
            i += size;
        }
        for(int g = 1; g < groupTotal; g++) {
            groupFlags[g] = (byte) (data[i] & 0xc0);
            groupPage[g] = (byte) (data[i] & 0x3f);
            i++;
            groupCounts[g] = readShort(data, i);
            i += 2;
            // Each page's offset array is sized for the largest count+1 among its groups, and its
            // text buffer for the largest size in any locale.
            if(groupCounts[g] + 1 > pageOffsetCounts[groupPage[g]]) pageOffsetCounts[groupPage[g]] = (short) (groupCounts[g] + 1);
            for(int loc = 0; loc < localeCount; loc++) {
                groupSizes[loc][g] = readShort(data, i);
                if((groupSizes[loc][g] & 0xffff) > (pageSizes[groupPage[g]] & 0xffff)) pageSizes[groupPage[g]] = groupSizes[loc][g];
                i += 2;
            }

        }

        if(localeEncoding[currentLocale] > 1) loadCharMap(localeEncoding[currentLocale]);
        return localeCount;
    }

    /**
     * Finds the group by cumulative counts. With counts [3, 5, 2], index 6 lands in group 1 at
     * local index 6-(8-5)=3. The Label shares the page buffer, so it holds whatever group last
     * loaded that page. With encoding 0 each character takes two bytes, so count is halved. A
     * group with either flag bit set is always read with encoding 0.
     */
    public static Label getString(int index, Label reuse) {
        int group = -1, sum = 0;
        for(int l = 0; l < groupCounts.length; l++) {
            sum += groupCounts[l];
            if(index < sum) {
                group = l;
                break;
            }
        }

        index -= sum - groupCounts[group];
        byte page = groupPage[group];
        Label result;
        (result = new Label()).data = pageText[page];
        result.offset = pageOffsets[page][index] & 0xffff;
        result.count = (short) ((pageOffsets[page][index + 1] & 0xffff) - (pageOffsets[page][index] & 0xffff));
        byte encoding = localeEncoding[currentLocale];
        if((groupFlags[group] & 0xffffffc0) != 0) encoding = 0;
        if(encoding == 0) result.count >>= 1;
        result.encoding = encoding;
        return result;
    }

    /**
     * An out-of-range locale is ignored. On a change, every loaded group that follows the locale
     * is reread, and the char map is reloaded when the new encoding differs and is above 1.
     * Returns whether the requested locale is now current.
     */
    public static boolean setLocale(int locale) {
        byte previous = currentLocale;
        if(localeNames != null && locale >= 0 && locale < localeNames.length) currentLocale = (byte) locale;
        if(currentLocale != previous) {
            reloading = true;
            for(int j = 1; j < groupPage.length; j++) if(isLoaded(j) && (groupFlags[j] & 0x40) == 0) loadGroup(j);

            reloading = false;
            if(localeEncoding[currentLocale] != localeEncoding[previous] && localeEncoding[currentLocale] > 1) loadCharMap(localeEncoding[currentLocale]);
        }
        return currentLocale == locale;
    }

    public static void setMidlet(MIDlet mid) {
        midlet = mid;
    }

    /**
     * Reads the Force-Locale app property. If it is missing or shorter than 2 characters, the
     * device locale is used. "menu" gives the device match as -1-index, so index 2 returns -3.
     * "auto-xx" tries the device first and then xx. Any other value is matched first, with the
     * device as fallback only when cmp is still -1. One locale always returns 0.
     */
    public static int selectLocale(int cmp) {
        if(localeNames.length == 1) return 0;
        String key = "Force-Locale";
        key = midlet.getAppProperty(key);
        String[] names = new String[localeNames.length];
        System.arraycopy(localeNames, 0, names, 0, names.length);
        int localeIndex = 2, i = 0, j = 0;
        if(key == null) {
            localeIndex = 2;
        } else
        {
            key = key.toLowerCase().trim();
            if(key.length() < 2) localeIndex = 2; else
            if(key.equals("menu")) localeIndex = 1; else
            if(key.startsWith("auto-")) {
                localeIndex = 3;
                key = key.substring(5);
            } else {
                localeIndex = 4;
            }
        }
        // shorten names to their two-letter prefix where that prefix is unique
        for(i = 0; i < names.length; i++)
            if(names[i].length() > 2) {
                String s = names[i].substring(0, 2);
                int l = 1;
                for(j = 0; j < names.length; j++)
                    if(i != j && names[j].startsWith(s)) {
                        l = 0;
                        break;
                    }

                if(l != 0) names[i] = s;
            }

        if(localeIndex == 2 || localeIndex == 3 || localeIndex == 1) {
            cmp = findLocale(names);
            if(localeIndex == 1 && cmp > -1) cmp = -1 - cmp;
        }
        if(localeIndex == 4 || localeIndex == 3 && cmp == -1) {
            for(j = 0; j < names.length; j++)
                if(key.startsWith(names[j])) {
                    cmp = j;
                    break;
                }

        }
        if(localeIndex == 4 && cmp == -1) cmp = findLocale(names);
        return cmp;
    }

    /**
     * Applies the font to the new painter's Graphics only when the native-font bit is set.
     */
    public static void setPainter(Canvas2 c) {
        painter = null;
        painter = c;
        if(font != null && (fontMetrics[10] & 4) != 0) setPainterFont(painter, font);
    }

    /**
     * Big-endian: bytes 0x01 and 0x2C give 300.
     */
    static short readShort(byte[] data, int i) {
        int high = data[i++] & 0xff;
        int low = data[i++] & 0xff;
        int value = high << 8 | low;
        return (short) value;
    }

    /**
     * Only valid for codes 128 to 255 after loadCharMap has run.
     */
    static short mapChar(short code) {
        return charIndex[code - 128];
    }

    /**
     * Matches the lower-cased microedition.locale value against the names by prefix, so "en-us"
     * matches "en". A name longer than the device value and starting with it returns -1, as does a
     * missing or shorter-than-2 value.
     */
    private static byte findLocale(String[] names) {
        byte result = -1;
        String s;
        if((s = System.getProperty("microedition.locale")) != null) {
            s = s.toLowerCase().trim();
            int i = 0, j = 0;
            if((i = s.length()) < 2) return -1;
            for(j = 0; j < names.length; j++) {
                String name = names[j];
                if(name.length() > i && name.startsWith(s)) return -1;
                if(s.startsWith(name)) return (byte) j;
            }
            return result;
        }
        return result;
    }

    /**
     * Each table in /charmap is 128 shorts, or 256 bytes. The tables to skip are counted from the
     * mask bits 1 to count-1, so a count of 3 with bits 1 and 2 set skips 512 bytes.
     */
    private static void loadCharMap(byte count) {
        int i = 0, j = 0;
        for(j = 1; j < count; j++) if((charsetMask & 1 << j) != 0) i++;
        if(charIndex == null) charIndex = new short[128];
        InputStream is = null;
        try {
            is = midlet.getClass().getResourceAsStream("/charmap");
            long l = i << 8;
            skipBytes(is, l);
            for(j = 0; j < 128; j++) {
                scratch[0] = (byte) is.read();
                scratch[1] = (byte) is.read();
                charIndex[j] = readShort(scratch, 0);
            }

            is.close();
        }
        catch(IOException ioexception) { }
    }

    public static GameImage createBlankImage(int width) {
        GameImage image = new GameImage();
        // Mutable image of the given width and a fixed height of 300.
        image.setImage(Image.createImage(width, 300));
        return image;
    }

    public static GameImage createImageFromBytes(byte[] data, int offset, int length) {
        GameImage image = new GameImage();
        image.setImage(Image.createImage(data, offset, length));
        return image;
    }

    public static GameImage createImageFromStream(InputStream inputstream) throws IOException {
        GameImage image = new GameImage();
        image.setImage(Image.createImage(inputstream));
        return image;
    }

    static Canvas2 newPainter() {
        return new Canvas2();
    }

    private static void setPainterFont(Canvas2 c, Object f) {
        c.graphics.setFont((Font) f);
    }

    /**
     * read may return fewer bytes than asked, so this loops until length is reached or a read
     * returns 0 or -1, and returns the count actually read.
     */
    public static int readBytes(InputStream is, byte[] data, int offset, int length) throws IOException {
        int total = 0, read;
        while(total < length && (read = is.read(data, offset + total, length - total)) > 0) total += read;
        return total;
    }

    private FontManager() {}

}
