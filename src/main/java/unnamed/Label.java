/*
 * Reads character codes from data, count of them starting at offset; codeAt decodes one by
 * encoding, and charAt and toString build on it.
 */
package unnamed;

/** A run of characters in a text bank: two bytes a character (encoding 0) or one byte, mapped through /charmap above 127 (encoding above 1). */
public final class Label {
    public byte[] data;
    public int offset;
    public short count;
    public byte encoding;

    public Label() {
    }

    /**
     * Builds a label that owns its bytes, two bytes a character with the high byte first, so "A"
     * becomes 0x00 0x41; offset and encoding stay 0.
     */
    public Label(String text) {
        data = new byte[text.length() << 1];
        for (int i = 0; i < text.length(); i++) {
            data[i << 1] = (byte) (text.charAt(i) >> 8);
            data[(i << 1) + 1] = (byte) text.charAt(i);
        }
        count = (short) text.length();
    }

    public final int length() {
        return count;
    }

    public final short codeAt(int index) {
        if (encoding == 0) {
            return FontManager.readShort(data, offset + (index << 1));
        }
        // Masked to 0..255; codes from 128 are mapped only for encodings above 1, so encoding 1
        // returns them as stored.
        short code = (short) (data[offset + index] & 0xff);
        if (code >= 128 && encoding > 1) {
            return FontManager.mapChar(code);
        }
        return code;
    }

    public final char charAt(int index) {
        return (char) codeAt(index);
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer(count);
        for (int i = 0; i < count; i++) {
            buffer.append(charAt(i));
        }
        return buffer.toString();
    }
}
