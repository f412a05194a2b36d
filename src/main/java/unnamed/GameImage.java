/*
 * Holds one lcdui Image; Canvas2.drawImage draws its image field.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/** Holds one decoded image. */
public final class GameImage {
    public Image image;

    public final void setImage(Image image) {
        this.image = image;
    }
}
