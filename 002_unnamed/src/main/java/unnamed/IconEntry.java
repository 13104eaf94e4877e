package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An icon with a count and a priority.
 */
public final class IconEntry {
    int priority;
    Integer count;
    Image image;

    public IconEntry(Image im, Integer c, int priority) {
        this.image = im;
        this.count = c;
        this.priority = priority;
    }
}
