/*
 * Loads images through one shared hashtable cache. Plain PNG resources are loaded by numeric id,
 * and map sprites are decoded from packed nibble data and recolored where route and label
 * rectangles cover them. queueImage returns a cached sprite or enqueues a TileRequest and returns
 * null; getImageForRequest later builds that sprite and caches it under the same key. Both load
 * paths retry after an OutOfMemoryError, first after garbage collection and a pause, then after
 * also evicting old entries. imageCache is never created here and loadSpriteTable fills the color
 * table, so both must be set up before any load.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.yandex.metro.App;

/**
 * Image loading and caching. Entries are stamped with App.frameCount when created, and the oldest
 * are evicted once the count reaches the limit held in Config.imageCacheLimit.
 */
public final class Resources {
    /**
     * Keys are "res<id>" for plain images and the composite keys built in queueImage. Values are
     * IconEntry objects holding the image, its key and its frame stamp.
     */
    public static Hashtable imageCache;
    /**
     * Lets updateCacheLimit recompute the limit only once, the first time the cache holds more
     * than 8 entries.
     */
    private static boolean cacheSizeAdjustable = true;
    /**
     * One row per color index. Column 0 is used when a pixel's flag is false and column 1 when
     * buildSpriteImage sets it.
     */
    private static int[][] spriteTable;

    /**
     * Makes up to three attempts, and only an OutOfMemoryError leads to a retry. Any other
     * exception, or a third failure, returns null instead of throwing.
     */
    public static Image getImage(int id) {
        Image image = null;

        try {
            image = loadCachedImage(id);
        } catch (OutOfMemoryError e) {
            (new StringBuffer()).append("Exception during getImage() name = ").append(id).toString();
            System.gc();

            try {
                Thread.sleep(200L);
            } catch (Exception e2) {
            }

            try {
                image = loadCachedImage(id);
            } catch (OutOfMemoryError e2) {
                // After the second failure, entries are evicted before the last try. That last try
                // catches Throwable, so nothing escapes.
                evictOldestImages();
                System.gc();

                try {
                    Thread.sleep(200L);
                } catch (Exception e3) {
                }

                try {
                    image = loadCachedImage(id);
                } catch (Throwable e3) {
                    image = null;
                }
            } catch (Exception e2) {
                image = null;
            }
        } catch (Exception e) {
            image = null;
        }

        return image;
    }

    private static Image loadCachedImage(int id) throws IOException {
        String key = (new StringBuffer()).append("res").append(id).toString();
        Image image;
        if (imageCache.containsKey(key)) {
            IconEntry entry = (IconEntry)imageCache.get(key);
            image = entry.image;
        } else {
            // Trimming runs before the new image is created, to make room first. Cache hits never
            // evict.
            updateCacheLimit();
            // Loads /<id>.png, so id 4 reads /4.png. A missing file throws IOException, which
            // getImage turns into null.
            image = Image.createImage((new StringBuffer()).append("/").append(id).append(".png").toString());
            imageCache.put(key, new IconEntry(image, key, App.frameCount));
        }

        return image;
    }

    /**
     * The key joins "c", mapIndex + 1, fitted, tile, routeMode and every box value, so the same
     * tile with different rectangles is cached separately. tileX and tileY are not part of the
     * key.
     */
    public static Image queueImage(int mapIndex, boolean fitted, int tile, int tileX, int tileY, int[][] routeBoxes, int[][] labelBoxes, boolean routeMode) {
        StringBuffer keyBuffer;
        (keyBuffer = new StringBuffer()).append((new StringBuffer()).append("c").append(mapIndex + 1).toString());
        keyBuffer.append(fitted);
        keyBuffer.append(tile);
        keyBuffer.append(routeMode);
        if (routeBoxes == null) {
            keyBuffer.append("null");
        } else {
            for(int i = 0; i < routeBoxes.length; ++i) {
                for(int j = 0; j < routeBoxes[i].length; ++j) {
                    keyBuffer.append(routeBoxes[i][j]);
                }
            }
        }

        if (labelBoxes == null) {
            keyBuffer.append("null");
        } else {
            for(int i = 0; i < labelBoxes.length; ++i) {
                for(int j = 0; j < labelBoxes[i].length; ++j) {
                    keyBuffer.append(labelBoxes[i][j]);
                }
            }
        }

        String key = keyBuffer.toString();
        Image image;
        if (imageCache.containsKey(key)) {
            IconEntry entry = (IconEntry)imageCache.get(key);
            image = entry.image;
        } else {
            // not cached yet: build it in the background
            TileRequest request = new TileRequest(mapIndex, fitted, tile, tileX, tileY, routeBoxes, labelBoxes, routeMode, key);
            // The caller gets null for now and must draw without this tile until the request has
            // put the image in the cache.
            TaskQueue.getInstance().enqueue(request);
            image = null;
        }

        return image;
    }

    /**
     * Uses the same retry scheme as getImage, for queued sprite requests.
     */
    public static Image getImageForRequest(TileRequest request) {
        int mapIndex = request.mapIndex;
        boolean fitted = request.fitted;
        int tile = request.tile;
        int tileX = request.tileX;
        int tileY = request.tileY;
        int[][] routeBoxes = request.routeBoxes;
        int[][] labelBoxes = request.labelBoxes;
        boolean routeMode = request.routeMode;
        String key = request.key;
        Image image = null;

        try {
            image = buildSpriteImage(mapIndex, fitted, tile, tileX, tileY, routeBoxes, labelBoxes, routeMode, key);
        } catch (OutOfMemoryError e) {
            (new StringBuffer()).append("Exception during getImage() name = ").append(mapIndex).append("_").append(fitted).append("_").append(tile).toString();
            System.gc();

            try {
                Thread.sleep(200L);
            } catch (Exception e2) {
            }

            try {
                image = buildSpriteImage(mapIndex, fitted, tile, tileX, tileY, routeBoxes, labelBoxes, routeMode, key);
            } catch (OutOfMemoryError e2) {
                // Eviction runs only after a retry has already failed, and then a third build is
                // attempted.
                evictOldestImages();
                System.gc();

                try {
                    Thread.sleep(200L);
                } catch (Exception e3) {
                }

                try {
                    image = buildSpriteImage(mapIndex, fitted, tile, tileX, tileY, routeBoxes, labelBoxes, routeMode, key);
                } catch (Throwable e3) {
                    image = null;
                }
            } catch (Exception e2) {
                image = null;
            }
        } catch (Exception e) {
            image = null;
        }

        return image;
    }

    /**
     * Builds an RGB image from packed pixel data: width and height bytes,
     * then one byte per two pixels, each nibble a color index into the sprite table.
     */
    private static Image buildSpriteImage(int mapIndex, boolean fitted, int tile, int tileX, int tileY, int[][] routeBoxes, int[][] labelBoxes, boolean routeMode, String key) {
        // Trims the cache before decoding, as loadCachedImage does, since the result is added to
        // the cache below.
        updateCacheLimit();
        byte[] data;
        // Fitted tiles come from "/s<mapIndex>" with tile as the chunk index. The others are
        // split over files of 25 chunks, so tile 57 reads chunk 7 of "/<mapIndex>_2".
        if (fitted) {
            data = Formatter.readResourceChunk((new StringBuffer()).append("/s").append(mapIndex).toString(), tile);
        } else {
            // Non-fitted tiles are split over files of 25 chunks each.
            int part = tile / 25;
            data = Formatter.readResourceChunk((new StringBuffer()).append("/").append(mapIndex).append("_").append(part).toString(), tile - part * 25);
        }

        byte[] pixels = data;
        // Bytes 0 and 1 are width and height, and pixel data starts at byte 2. Byte pair + 2 holds
        // pixel 2·pair in its high nibble and pixel 2·pair + 1 in its low nibble.
        int width = data[0];
        int height = pixels[1];
        int[] rgb = new int[width * height];
        int out = 0;
        int pairCount = rgb.length / 2;

        for(int pair = 0; pair < pairCount; ++pair) {
            // Pixel coordinates come from the linear index. With width 10, pair 7 covers pixels 14
            // and 15, at (4,1) and (5,1).
            int pixel = pair << 1;
            int firstX = pixel % width;
            int firstY = pixel / width;
            int secondX = (pixel + 1) % width;
            int secondY = (pixel + 1) / width;
            // Sprite pixel coordinates shifted by tileX on x and tileY on y, in the space of the
            // rectangles tested below.
            int firstMapX = firstX + tileX;
            int firstMapY = firstY + tileY;
            int secondMapX = secondX + tileX;
            int secondMapY = secondY + tileY;
            // A pixel starts with the color set chosen by routeMode and switches to the other set if
            // any rectangle covers it. The flag is set, not toggled, so overlapping rectangles do
            // not switch it back.
            boolean firstAlt = routeMode;
            boolean secondAlt = routeMode;
            // Each nibble gives a color index from 0 to 15 and selects a row of spriteTable.
            int firstColor = pixels[pair + 2] >> 4 & 15;
            int secondColor = pixels[pair + 2] & 15;
            // Label boxes switch only pixels of color index 1.
            if (labelBoxes != null) {
                for(int i = 0; i < labelBoxes.length; ++i) {
                    if (firstColor == 1 && Formatter.isPointInRect(firstMapX, firstMapY, labelBoxes[i])) {
                        firstAlt = !routeMode;
                    }

                    if (secondColor == 1 && Formatter.isPointInRect(secondMapX, secondMapY, labelBoxes[i])) {
                        secondAlt = !routeMode;
                    }
                }
            }

            if (routeBoxes != null) {
                for(int i = 0; i < routeBoxes.length; ++i) {
                    // Route boxes are {left, top, right, bottom, a, b}. A pixel switches only if
                    // its color index equals a + 2 or b + 2.
                    if ((firstColor == routeBoxes[i][4] + 2 || firstColor == routeBoxes[i][5] + 2) && Formatter.isPointInRect(firstMapX, firstMapY, routeBoxes[i])) {
                        firstAlt = !routeMode;
                    }

                    if ((secondColor == routeBoxes[i][4] + 2 || secondColor == routeBoxes[i][5] + 2) && Formatter.isPointInRect(secondMapX, secondMapY, routeBoxes[i])) {
                        secondAlt = !routeMode;
                    }
                }
            }

            int firstRgb = spriteTable[firstColor][firstAlt ? 1 : 0];
            int secondRgb = spriteTable[secondColor][secondAlt ? 1 : 0];
            rgb[out++] = firstRgb;
            rgb[out++] = secondRgb;
        }

        // With processAlpha false the top byte of each value is ignored, so the image is fully
        // opaque.
        Image image = Image.createRGBImage(rgb, width, height, false);
        // Stamped with the current frame so eviction treats it as the newest entry.
        imageCache.put(key, new IconEntry(image, key, App.frameCount));
        return image;
    }

    /**
     * On the one-time adjustment the limit is a third of the free memory estimate, capped at 150.
     * For example, 1000000 bytes gives (1000000 − 229376) / 8192 = 94 entries. 1228800 / 8192 is
     * also 150, so both caps agree.
     */
    private static void updateCacheLimit() {
        if (cacheSizeAdjustable && imageCache.size() > 8) {
            cacheSizeAdjustable = false;
            int maxBudget = 1228800;
            int freeMemory = Platform.detectMemory(true) - 229376;
            Config.imageCacheLimit = Math.min(150, Math.min(maxBudget, freeMemory) / 8192);
        }

        // Checked on every cache miss, so the cache is trimmed before each new entry is added.
        if (imageCache.size() >= Config.imageCacheLimit) {
            evictOldestImages();
        }

    }

    /**
     * Frees a third of the limit: a limit of 94 leaves at most 94 − 31 = 63 entries. Each pass
     * scans every entry for the smallest stamp and removes it. Because the test is <=, ties go to
     * the last match in enumeration order.
     */
    private static void evictOldestImages() {
        int toFree = Config.imageCacheLimit / 3;

        // The size check ends the loop once the cache is empty. If the limit is 0, every entry is
        // removed.
        while(imageCache.size() > Config.imageCacheLimit - toFree && imageCache.size() != 0) {
            int oldest = Integer.MAX_VALUE;
            String oldestKey = null;
            Enumeration keys = imageCache.keys();

            while(keys.hasMoreElements()) {
                IconEntry entry;
                if ((entry = (IconEntry)imageCache.get(keys.nextElement())).stamp <= oldest) {
                    oldest = entry.stamp;
                    oldestKey = entry.key;
                }
            }

            imageCache.remove(oldestKey);
        }

    }

    /**
     * Resource /0 holds an int count and then count ints. The first half fills column 0 for
     * indices 0 to count/2 − 1, and the second half fills column 1. Any failure leaves spriteTable
     * unchanged, which is null on a first call.
     */
    public static void loadSpriteTable() {
        DataInputStream in = null;

        try {
            byte[] data = Formatter.readResource("/0");
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            in = stream;
            int count = stream.readInt();
            spriteTable = new int[count / 2][2];

            int i;
            for(i = 0; i < count / 2; ++i) {
                spriteTable[i][0] = in.readInt();
            }

            for(i = 0; i < count / 2; ++i) {
                spriteTable[i][1] = in.readInt();
            }
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }

        }

    }

    /**
     * Gives the column 0 color, the one used when a pixel is not switched.
     */
    public static int getSpriteColor(int index) {
        return spriteTable[index][0];
    }

    /**
     * Whole copies of image 4 are drawn left-anchored (TOP|LEFT, 20) from 0. If width is not a
     * multiple of the tile width, one more copy is drawn right-anchored (TOP|RIGHT, 24) at width,
     * so that it ends exactly there. With width 100 and a 30-pixel tile, copies start at 0, 30 and
     * 60, and the last one covers 70 to 100.
     */
    public static void drawTiledHorizontal(Graphics g, int x, int y, int width) {
        Image tile = getImage(4);
        int tileWidth = tile.getWidth();
        int count = width / tileWidth;

        for(int i = 0; i < count; ++i) {
            g.drawImage(tile, 0 + tileWidth * i, y, 20);
        }

        if (count * tileWidth < width) {
            g.drawImage(tile, width, y, 24);
        }

    }

    public static void drawLabelBubble(Graphics g, String text, int x, int y, int areaWidth, int areaHeight) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The box is sized for text plus "...", so it keeps a fixed size while the dot count
        // changes. The clip is narrowed to the box and restored at the end.
        int textWidth = Fonts.measureWidth((new StringBuffer()).append(text).append("...").toString());
        int textHeight = Fonts.getFontHeight();
        int boxX = x - (textWidth / 2 + 2);
        int boxY = y - (textHeight / 2 + 2);
        int boxWidth = textWidth + 4;
        int boxHeight = textHeight + 4;
        g.setClip(boxX, boxY, boxWidth, boxHeight);
        g.setColor(162818);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(0);
        g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
        StringBuffer dots = new StringBuffer();
        // animated "..." with 0 to 3 dots
        int dotCount = App.frameCount % 40 / 10;

        for(int i = 0; i < dotCount; ++i) {
            dots.append(".");
        }

        // Positions the text 2 pixels inside the box on each side, that is, half of the 4 pixels
        // of padding added above.
        Fonts.drawText(g, (new StringBuffer()).append(text).append(dots.toString()).toString(), boxX + (boxWidth - textWidth) / 2, boxY + (boxHeight - textHeight) / 2, 16777215);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
