package unnamed;

public abstract class Screen {
    protected Screen(int width, int height) {
    }

    public abstract GameImage getSpriteByName(String name);

    public abstract void drawBackground(Canvas2 canvas);

    public final void init(byte[] data) {
    }

    public final void setPainters(Object[] painters) {
    }

    public final boolean getChoice() {
        return false;
    }

    public final void start() {
    }

    public final boolean isActive() {
        return false;
    }

    public final void update() {
    }

    public final void keyPressed(int code) {
    }

    public final void draw(Canvas2 canvas) {
    }
}
