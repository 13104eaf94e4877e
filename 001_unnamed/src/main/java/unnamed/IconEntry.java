package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image cache entry: the image, its cache key and the App.frameCount it was stored at.
 */
public final class IconEntry {
    /**
     * Image, key and stamp are stored as passed to the constructor.
     */
    Image image;
    String key;
    int stamp;

    public IconEntry(Image image, String key, int stamp) {
        this.image = image;
        this.key = key;
        this.stamp = stamp;
    }
}
