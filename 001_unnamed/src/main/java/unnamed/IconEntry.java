package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A labeled image entry for list widgets.
 */
public final class IconEntry {
    /**
     * Image, label and index are stored as passed to the constructor.
     */
    Image image;
    String label;
    int index;

    public IconEntry(Image image, String label, int index) {
        this.image = image;
        this.label = label;
        this.index = index;
    }
}
