package unnamed;

/** An entry of the game's frame-set cache: the set, the key it was loaded under and its size in bytes. */
public final class Cell {
    public short id;
    public byte kind;
    public int extra = -1;
    public FrameSet frames;
    public boolean keep;
    private int bytes;

    public Cell(short id, FrameSet frames) {
        this.id = id;
        this.frames = frames;
        bytes = frames.byteSize();
    }

    public Cell(short id, byte kind, int extra, FrameSet frames, short rangeStart) {
        this(id, frames);
        this.kind = kind;
        this.extra = extra;
        frames.firstId = rangeStart;
    }

    public final int size() {
        return bytes;
    }
}
