package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Archive {

    protected int currentIndex = -1;

    public int levelId = -1;
    private int count;
    private short[] ids;
    private int[] offsets;
    private int[] sizes;
    private byte[] data;

    private static void readFully(final InputStream inputStream, final byte[] array) throws IOException {
        int n = 0;
        int read = 0;
        while ((read = inputStream.read(array, n, array.length - n)) != -1) {
            n += read;
            if (n == array.length) {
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
            dataInputStream.skip(5L);
            this.count = dataInputStream.readInt();
            this.ids = new short[this.count];
            this.offsets = new int[this.count];
            this.sizes = new int[this.count];
            for (int i = 0; i < this.count; ++i) {
                this.ids[i] = dataInputStream.readShort();
                this.offsets[i] = dataInputStream.readInt();
            }
            for (int n = this.count - 1, j = 0; j < n; ++j) {
                this.sizes[j] = this.offsets[j + 1] - this.offsets[j] - 12;
            }
            this.sizes[this.count - 1] = data.length - this.offsets[this.count - 1] - 12;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public final boolean open(final int currentIndex) {
        try {
            if ((this.currentIndex = currentIndex) < 0) {
                this.data = null;
                return true;
            }
            final InputStream openRecord;
            if ((openRecord = Game.openRecordStream(this.currentIndex)) != null && openRecord.available() != 0) {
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
        return false;
    }

    public final FrameSet getAnimation(final int n) {
        final byte[] readEntry;
        if ((readEntry = this.readEntry(n)) == null) {
            return null;
        }
        // Entries with a PNG signature are a single image
        if (readEntry[1] == 80 && readEntry[2] == 78 && readEntry[3] == 71) {
            final GameImage i = FontManager.createImageFromBytes(readEntry, 0, readEntry.length);
            final FrameSet frameSet;
            (frameSet = new FrameSet()).images = new GameImage[1];
            frameSet.images[0] = i;
            return frameSet;
        }
        return this.loadFrames(n, (byte)0, -1, (byte)0);
    }

    public final DataInputStream openStream(final int n) {
        return new DataInputStream(new ByteArrayInputStream(this.readEntry(n)));
    }

    private int floorId(final int n) {
        for (int i = this.ids.length - 1; i >= 0; --i) {
            if (n >= this.ids[i]) {
                return this.ids[i];
            }
        }
        return -1;
    }

    private byte[] readEntry(final int n) {
        if (this.currentIndex < 0) {
            return Game.loadBytes(n);
        }
        try {
            final byte[] block;
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(block = this.readBlock(n)));
            if (n == this.floorId(n)) {
                return block;
            }
            dataInputStream.readInt();
            final byte byte1 = dataInputStream.readByte();
            int n2 = -1;
            for (int i = 0; i < byte1; ++i) {
                if (n == dataInputStream.readShort()) {
                    n2 = i;
                }
            }
            final boolean b = n2 == byte1 - 1;
            if (n2 > 0) {
                int n3 = n2 << 2;
                while ((n3 = (int)(n3 - dataInputStream.skip(n3))) > 0) {}
            }
            final int int1 = dataInputStream.readInt();
            int n4;
            if (!b) {
                n4 = dataInputStream.readInt() - int1;
            } else {
                final int i = this.indexOf(this.floorId(n));
                n4 = this.sizes[i] - int1;
            }
            int n5 = int1 - (n2 << 2) - 1 - 4 - 4 - (byte1 << 1) - (b ? 0 : 4);
            while ((n5 = (int)(n5 - dataInputStream.skip(n5))) > 0) {}
            final byte[] array = new byte[n4];
            readFully(dataInputStream, array);
            return array;
        } catch (Throwable t) {
            return null;
        }
    }

    private byte[] readBlock(final int n) {
        int indexOf;
        if ((indexOf = this.indexOf(this.floorId(n))) == -1) {
            return null;
        }
        DataInputStream dataInputStream;
        try {
            dataInputStream = new DataInputStream(new ByteArrayInputStream(this.data));
            for (int skipped = 0; skipped != this.offsets[indexOf]; skipped = (int)(skipped + dataInputStream.skip(this.offsets[indexOf] - skipped))) {
            }
        } catch (Exception ex) {
            return null;
        }
        try {
            return readChunk(dataInputStream);
        } catch (Exception ex2) {
            return null;
        }
    }

    private static byte[] readChunk(final DataInputStream dataInputStream) throws IOException {
        final int int1 = dataInputStream.readInt();
        final int int2 = dataInputStream.readInt();
        // A zero flag means the chunk is stored uncompressed
        if (dataInputStream.readInt() == 0) {
            final byte[] array;
            dataInputStream.read(array = new byte[int1]);
            return array;
        }
        final byte[] array2 = new byte[int2];
        final StreamBuffer streamBuffer = new StreamBuffer(dataInputStream);
        int n = 0;
        int n2;
        while (n < int2) {
            Game.checkTimeout();
            int n3 = int2 - n;
            final int n4 = n;
            final byte[] array3 = array2;
            final StreamBuffer streamBuffer2 = streamBuffer;
            if ((n4 | n3 | n4 + n3 | array3.length - (n4 + n3)) < 0) {
                throw new IndexOutOfBoundsException();
            }
            if (n3 == 0) {
                n2 = 0;
            } else {
                if (streamBuffer2.pos == streamBuffer2.limit) {
                    streamBuffer2.fill();
                }
                if (streamBuffer2.pos == streamBuffer2.limit) {
                    n2 = -1;
                } else {
                    n3 = Math.min(n3, streamBuffer2.limit - streamBuffer2.pos);
                    System.arraycopy(streamBuffer2.buf, streamBuffer2.pos, array3, n4, n3);
                    streamBuffer2.pos += n3;
                    n2 = n3;
                }
            }
            if (n2 <= 0) {
                break;
            }
            n += n2;
        }
        streamBuffer.input.close();
        if (int2 == n) {
            return array2;
        }
        return null;
    }

    private int indexOf(final int n) {
        for (int i = 0; i < this.count; ++i) {
            if (this.ids[i] == (short)n) {
                return i;
            }
        }
        return -1;
    }

    public final FrameSet loadFrames(final int n, final byte b, final int n2, final byte b2) {
        final FrameSet frameSet;
        (frameSet = new FrameSet()).load(new DataInputStream(new ByteArrayInputStream(this.readEntry(n))), b, n2, 0, 1, (byte)0);
        return frameSet;
    }
}
