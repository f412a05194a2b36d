/*
 * Loads a packed resource archive from a numbered record and serves its entries by numeric id.
 * open reads the record into memory, and parse builds a table of chunk ids, offsets and payload
 * sizes. readEntry finds the chunk whose id is the nearest at or below the requested one and
 * unpacks it through readBlock and readChunk. It then returns the chunk whole or slices one
 * sub-entry out of it. With a negative index, entries come from Game.loadBytes instead.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Archive {

    /**
     * Below zero, readEntry bypasses the table and loads each entry by id through Game.loadBytes.
     */
    protected int currentIndex = -1;

    public int levelId = -1;
    private int count;
    private short[] ids;
    private int[] offsets;
    private int[] sizes;
    private byte[] data;

    /**
     * Reads until the array is full or the stream ends; on an early end it returns quietly and the
     * tail keeps its zero bytes.
     */
    private static void readFully(final InputStream inputStream, final byte[] array) throws IOException {
        int filled = 0;
        int read = 0;
        while ((read = inputStream.read(array, filled, array.length - filled)) != -1) {
            filled += read;
            if (filled == array.length) {
                return;
            }
        }
    }

    private boolean parse(final byte[] data) {
        try {
            this.data = data;
            if (this.data == null) {
                return false;
            }
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.data));
            // After the 5 skipped header bytes come an int count, then count pairs of short id and
            // int offset into this same array.
            dataInputStream.skip(5L);
            this.count = dataInputStream.readInt();
            this.ids = new short[this.count];
            this.offsets = new int[this.count];
            this.sizes = new int[this.count];
            for (int i = 0; i < this.count; ++i) {
                this.ids[i] = dataInputStream.readShort();
                this.offsets[i] = dataInputStream.readInt();
            }
            // Each chunk runs up to the next chunk's offset, less the 12-byte three-int header
            // that readChunk consumes. For example, offsets 100 and 250 in a 400-byte array give
            // sizes 138 and 288.
            for (int last = this.count - 1, j = 0; j < last; ++j) {
                this.sizes[j] = this.offsets[j + 1] - this.offsets[j] - 12;
            }
            // With a count of zero this index is -1, the exception is caught and parsing fails.
            this.sizes[this.count - 1] = data.length - this.offsets[this.count - 1] - 12;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public final boolean open(final int currentIndex) {
        try {
            // A negative index succeeds: it clears the data and makes readEntry use
            // Game.loadBytes.
            if ((this.currentIndex = currentIndex) < 0) {
                this.data = null;
                return true;
            }
            final InputStream openRecord;
            if ((openRecord = Game.openRecordStream(this.currentIndex)) != null && openRecord.available() != 0) {
                // available() is taken before any read, so it covers the whole record; the payload
                // is what remains after the leading short and the string, as measured by
                // Game.utfSize.
                final int available = openRecord.available();
                final DataInputStream dataInputStream;
                (dataInputStream = new DataInputStream(openRecord)).readShort();
                final byte[] array;
                readFully(dataInputStream, array = new byte[available - 2 - Game.utfSize(dataInputStream.readUTF())]);
                return this.parse(array);
            }
        } catch (Throwable t) {
            return false;
        }
        // A missing or empty record fails, though currentIndex keeps the new value.
        return false;
    }

    /**
     * A PNG entry becomes a one-image frame set; anything else is decoded by loadFrames with kind
     * 0 and extra -1.
     */
    public final FrameSet getAnimation(final int id) {
        final byte[] entry;
        if ((entry = this.readEntry(id)) == null) {
            return null;
        }
        // Entries with a PNG signature are a single image
        if (entry[1] == 80 && entry[2] == 78 && entry[3] == 71) {
            final GameImage image = FontManager.createImageFromBytes(entry, 0, entry.length);
            final FrameSet frameSet;
            (frameSet = new FrameSet()).images = new GameImage[1];
            frameSet.images[0] = image;
            return frameSet;
        }
        return this.loadFrames(id, (byte)0, -1, (byte)0);
    }

    public final DataInputStream openStream(final int id) {
        return new DataInputStream(new ByteArrayInputStream(this.readEntry(id)));
    }

    /**
     * Scans from the end and returns the first stored id not above the requested one, which is the
     * floor when ids ascend; -1 if every stored id is larger.
     */
    private int floorId(final int id) {
        for (int i = this.ids.length - 1; i >= 0; --i) {
            if (id >= this.ids[i]) {
                return this.ids[i];
            }
        }
        return -1;
    }

    private byte[] readEntry(final int id) {
        if (this.currentIndex < 0) {
            return Game.loadBytes(id);
        }
        try {
            final byte[] block;
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(block = this.readBlock(id)));
            // An exact match means the block is the entry itself. Otherwise the block holds an
            // int, a count byte, count short ids, then count int start offsets measured from the
            // block's first byte.
            if (id == this.floorId(id)) {
                return block;
            }
            dataInputStream.readInt();
            final byte entryCount = dataInputStream.readByte();
            int slot = -1;
            // There is no early exit, so a repeated id resolves to its last slot.
            for (int i = 0; i < entryCount; ++i) {
                if (id == dataInputStream.readShort()) {
                    slot = i;
                }
            }
            final boolean isLast = slot == entryCount - 1;
            if (slot > 0) {
                // Skips the start offsets of earlier slots, four bytes each.
                int toSkip = slot << 2;
                while ((toSkip = (int)(toSkip - dataInputStream.skip(toSkip))) > 0) {}
            }
            final int start = dataInputStream.readInt();
            int size;
            // The next slot's start bounds this one; the last slot runs to the end of the block,
            // using the payload size from the table.
            if (!isLast) {
                size = dataInputStream.readInt() - start;
            } else {
                final int i = this.indexOf(this.floorId(id));
                size = this.sizes[i] - start;
            }
            // Subtracts the bytes already read so the skip lands on start. For example, count 3,
            // slot 1 and start 30 have consumed 4+1+6+4+4+4 = 23 bytes, so 7 are skipped.
            int gap = start - (slot << 2) - 1 - 4 - 4 - (entryCount << 1) - (isLast ? 0 : 4);
            while ((gap = (int)(gap - dataInputStream.skip(gap))) > 0) {}
            final byte[] entry = new byte[size];
            readFully(dataInputStream, entry);
            return entry;
        } catch (Throwable t) {
            return null;
        }
    }

    private byte[] readBlock(final int id) {
        int index;
        if ((index = this.indexOf(this.floorId(id))) == -1) {
            return null;
        }
        DataInputStream dataInputStream;
        try {
            dataInputStream = new DataInputStream(new ByteArrayInputStream(this.data));
            // skip may move fewer bytes than asked, so it loops until the table offset is reached.
            for (int skipped = 0; skipped != this.offsets[index]; skipped = (int)(skipped + dataInputStream.skip(this.offsets[index] - skipped))) {
            }
        } catch (Exception ex) {
            return null;
        }
        try {
            return readChunk(dataInputStream);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The header is stored size, full size and a flag, the 12 bytes that parse subtracts.
     */
    private static byte[] readChunk(final DataInputStream dataInputStream) throws IOException {
        final int storedSize = dataInputStream.readInt();
        final int size = dataInputStream.readInt();
        // A zero flag means the chunk is stored uncompressed
        if (dataInputStream.readInt() == 0) {
            final byte[] array;
            dataInputStream.read(array = new byte[storedSize]);
            return array;
        }
        // Otherwise size bytes are copied out of a StreamBuffer over the stream, refilling it
        // whenever it is drained.
        final byte[] chunk = new byte[size];
        final StreamBuffer streamBuffer = new StreamBuffer(dataInputStream);
        int filled = 0;
        int read;
        while (filled < size) {
            Game.checkTimeout();
            int count = size - filled;
            if ((filled | count | filled + count | chunk.length - (filled + count)) < 0) {
                throw new IndexOutOfBoundsException();
            }
            if (count == 0) {
                read = 0;
            } else {
                if (streamBuffer.pos == streamBuffer.limit) {
                    streamBuffer.fill();
                }
                // Still empty after a fill means the input has ended, so the loop stops.
                if (streamBuffer.pos == streamBuffer.limit) {
                    read = -1;
                } else {
                    count = Math.min(count, streamBuffer.limit - streamBuffer.pos);
                    System.arraycopy(streamBuffer.buf, streamBuffer.pos, chunk, filled, count);
                    streamBuffer.pos += count;
                    read = count;
                }
            }
            if (read <= 0) {
                break;
            }
            filled += read;
        }
        streamBuffer.input.close();
        // A chunk that is cut short yields null rather than a partial array.
        if (size == filled) {
            return chunk;
        }
        return null;
    }

    /**
     * Compares against the id cast to short, the width the ids are stored in.
     */
    private int indexOf(final int id) {
        for (int i = 0; i < this.count; ++i) {
            if (this.ids[i] == (short)id) {
                return i;
            }
        }
        return -1;
    }

    public final FrameSet loadFrames(final int id, final byte kind, final int extra, final byte variant) {
        final FrameSet frameSet;
        (frameSet = new FrameSet()).load(new DataInputStream(new ByteArrayInputStream(this.readEntry(id))), kind, extra, 0, 1, (byte)0);
        return frameSet;
    }
}
