package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A cached image with the key it is stored under and its priority, the frame it was cached in.
 */
public final class IconEntry {
    int priority;
    Integer key;
    Image image;

    public IconEntry(Image im, Integer key, int priority) {
        this.image = im;
        this.key = key;
        this.priority = priority;
    }
}
