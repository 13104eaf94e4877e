/*
 * Keeps one static Hashtable of IconEntry objects that holds three kinds of images under integer
 * hash keys: PNG resources loaded by id, blurred bar images drawn in a given color, and map tiles
 * decoded from pak entries through a two-column palette. Each builder checks the table first. The
 * resource and tile loaders call updateCacheLimits before inserting; it sizes the entry limit once
 * from the heap budget and evicts a quarter of the entries with the lowest priority when the limit
 * is reached. Tile requests go to RequestQueue as Task objects that later come back to buildImage,
 * and loadPalette must have filled the palette before any tile is decoded. Out-of-memory failures
 * are answered by clearing the MetroUtils resource cache, evicting, collecting garbage and
 * retrying.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.yandex.metro.App;

public final class ImageCache {
    /**
     * Shared by all three image kinds; their keys come from hashStep chains that start with
     * different tags, 33 for resources, 2 for rendered images and 1 for tiles.
     */
    private static Hashtable cache;
    /**
     * True until updateCacheLimits has resized the entry limit; invalidate sets it again so that
     * the next call with more than 8 entries recomputes it.
     */
    private static boolean resizePending;
    /**
     * Set by the first getRenderedImage call together with colorTestPassed; while the test has
     * failed, getRenderedImage returns null for every request.
     */
    private static boolean colorTestDone;
    private static boolean colorTestPassed;
    /**
     * Starts at 700000 bytes; updateCacheLimits replaces it with the heap budget minus the
     * MapCanvas buffer bytes.
     */
    public static int memoryLimit;
    /**
     * One row per palette entry: column 0 is used by every pixel outside routeMode and by
     * highlighted pixels in routeMode, column 1 by the other pixels in routeMode.
     */
    private static int[][] palette;

    static {
        // The capacity of 500 only presizes the table; the entry limit comes from
        // T9Tables.imageCacheLimit.
        cache = new Hashtable(500);
        resizePending = true;
        colorTestDone = false;
        memoryLimit = 700000;
    }

    /**
     * Loads /<id>.png through the cache with escalating recovery. An OutOfMemoryError is followed
     * by a collection, a 200 ms pause and one retry. If that retry throws any Error, the resource
     * cache is cleared and a quarter of the entries evicted before a third and last attempt. Any
     * Exception on a retry gives null.
     */
    public static Image loadImage(int id) {
        Image image = null;
        try {
            image = loadResourceImage(id);
        } catch (OutOfMemoryError e) {
            System.gc();
            try {
                Thread.sleep(200L);
            } catch (Exception sleepError) {
            }

            try {
                return loadResourceImage(id);
            } catch (Error retryError) {
                // With fewer than four entries evictEntries removes nothing, since a quarter of
                // the size rounds down to zero.
                MetroUtils.clearResourceCache();
                evictEntries();
                System.gc();
                try {
                    Thread.sleep(200L);
                } catch (Exception sleepError) {
                }

                try {
                    return loadResourceImage(id);
                } catch (Exception | Error lastError) {
                    return null;
                }
            } catch (Exception retryException) {
                return null;
            }
        } catch (Exception e) {
            // one more try after a pause; a resource that still cannot be loaded gives null
            try {
                // An interrupted sleep also lands in the catch below and gives null.
                Thread.sleep(250L);
                image = loadResourceImage(id);
            } catch (Exception retryException) {
                return null;
            }
        }
        return image;
    }

    /**
     * Builds a w by h image whose alpha channel is a soft-edged bar and whose RGB is color: the
     * bar is stamped with value 70, blurred, and each byte becomes the alpha of its pixel. A width
     * below 4 makes the bar array size negative, and the resulting exception returns null.
     */
    private static Image createBlurredImage(int color, int w, int h) {
        try {
            byte[] current = new byte[w * h];
            byte[] next = new byte[w * h];
            int lastCol = w - 1;
            int lastRow = h - 1;
            // Masking to the low 24 bits clears any alpha byte in color, so the computed alpha can
            // be ORed into bits 24 to 31.
            color = color & 16777215;
            byte[] bar = new byte[w - 4];

            for (int i = 0; i < bar.length; ++i) {
                bar[i] = 70;
            }

            // The bar leaves a 3-row margin above and below. For h 20, barRows is 14 and top is
            // (20 - 14) >> 1 = 3, covering rows 3 to 16. Heights up to 6 give barRows of zero or
            // less, so no bar is stamped and all alpha stays 0.
            int barRows = h < 5 ? 0 : h - 6;
            int top;
            if ((top = h - barRows >> 1) < 0) {
                top = 3;
            }

            // four passes of a 4-neighbour box blur over a solid bar
            for (int pass = 0; pass < 4; ++pass) {
                // The bar is restamped before every pass, so its inside stays at 70 while only the
                // edges spread outward; it starts at column 2, leaving 2 columns free at each
                // side.
                for (int row = 0; row < barRows; ++row) {
                    System.arraycopy(bar, 0, current, (top + row) * w + 2, bar.length);
                }

                // Border rows and columns are never written, so they stay 0 in both buffers and
                // the image edge is fully transparent.
                for (int y = 1; y < lastRow; ++y) {
                    int rowStart = y * w;

                    for (int x = 1; x < lastCol; ++x) {
                        int idx = rowStart + x;
                        // Each pixel becomes the mean of its four neighbours without itself: four
                        // 70s give 280 >> 2 = 70, so the inside of the bar keeps its value.
                        next[idx] = (byte) (((current[idx - w] & 255) + (current[idx - 1] & 255) + (current[idx + 1] & 255) + (current[idx + w] & 255)) >> 2);
                    }
                }

                // After the swap, current holds the pass just computed, which is what the next
                // pass and the conversion below read.
                byte[] swap = current;
                current = next;
                next = swap;
            }

            int[] pixels = new int[current.length];

            for (int i = 0; i < pixels.length; ++i) {
                // The blurred byte becomes the alpha, so the bar's inside is drawn with alpha 70
                // over color.
                pixels[i] = (current[i] & 255) << 24 | color;
            }

            // processAlpha true keeps the per-pixel alpha.
            return Image.createRGBImage(pixels, w, h, true);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the cached or newly built blurred image for this color and size. It returns null
     * when the one-time blending test failed or memory ran out, and the test result is kept for
     * the life of the class.
     */
    public static Image getRenderedImage(int color, int width, int height) {
        if (!colorTestDone) {
            // The test draws one pixel in 0xFFFFFF, blends the value in rgb over it with drawRGB
            // and processAlpha true, and reads the pixel back; the blue byte must fall in 53..73
            // inclusive.
            Image testImage;
            Graphics testGraphics;
            (testGraphics = (testImage = Image.createImage(1, 1)).getGraphics()).setColor(16777215);
            testGraphics.drawLine(0, 0, 0, 0);
            int[] rgb = {-1090519040};
            testGraphics.drawRGB(rgb, 0, 1, 0, 0, 1, 1, true);
            testImage.getRGB(rgb, 0, 1, 0, 0, 1, 1);
            // alpha blending is supported when the blended channel lands near the expected value
            int blue;
            colorTestPassed = (blue = rgb[0] & 255) >= 53 && blue <= 73;
            colorTestDone = true;
        }

        if (colorTestPassed) {
            try {
                // The key mixes tag 2, width, height and color in that order, so each size and
                // color pair gets its own entry. This method does not call updateCacheLimits, so
                // these inserts never trigger eviction themselves.
                Integer key = new Integer(MetroUtils.hashStep(MetroUtils.hashStep(MetroUtils.hashStep(MetroUtils.hashStep(1315423911, 2), width), height), color));
                if (cache.containsKey(key)) {
                    IconEntry entry = (IconEntry) cache.get(key);
                    return entry.image;
                }
                Image image = createBlurredImage(color, width, height);
                IconEntry entry = new IconEntry(image, key, App.frameCount);
                cache.put(key, entry);
                return image;
            } catch (OutOfMemoryError e) {
                // Returns null after this cleanup without retrying; a later request builds the
                // image again.
                MetroUtils.clearResourceCache();
                evictEntries();
                System.gc();
                System.gc();
                try {
                    Thread.sleep(200L);
                } catch (Exception sleepError) {
                }

                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * The key mixes tag 33 with the id. updateCacheLimits runs before the load so the limit is
     * enforced before the new image is added. A missing resource makes createImage throw, and
     * nothing is cached.
     */
    private static Image loadResourceImage(int id) throws java.io.IOException {
        Integer key = new Integer(MetroUtils.hashStep(MetroUtils.hashStep(1315423911, 33), id));
        if (cache.containsKey(key)) {
            IconEntry entry = (IconEntry) cache.get(key);
            return entry.image;
        } else {
            updateCacheLimits();
            Image image = Image.createImage("/" + id + ".png");
            IconEntry entry = new IconEntry(image, key, App.frameCount);
            cache.put(key, entry);
            return image;
        }
    }

    /**
     * Never blocks. A missing tile is queued for RequestQueue, and the caller gets either the
     * cached variant of the other routeMode or null and must redraw later.
     */
    public static Image requestTileImage(int pakIndex, boolean fitted, int tileIndex, int x, int y, int[][] segments, int[][] transfers, boolean routeMode) {
        Integer key = computeCacheKey(pakIndex, fitted, tileIndex, routeMode, segments, transfers);
        if (cache.containsKey(key)) {
            IconEntry entry = (IconEntry) cache.get(key);
            return entry.image;
        }
        // The task carries the key computed here, so decodeTile later stores the tile under
        // exactly the key this method looks up.
        Task task = new Task(pakIndex, fitted, tileIndex, x, y, segments, transfers, routeMode, key);
        // Enqueued on every miss. x and y travel only in the task, where decodeTile uses them to
        // place the highlight rectangles.
        RequestQueue.getInstance().enqueue(task);

        // meanwhile fall back to the variant with the opposite highlight mode
        Integer otherKey = computeCacheKey(pakIndex, fitted, tileIndex, !routeMode, segments, transfers);
        if (cache.containsKey(otherKey)) {
            return ((IconEntry) cache.get(otherKey)).image;
        }
        return null;
    }

    /**
     * task.cacheKey is the key passed to decodeTile. A null result, including a missing data
     * entry, is handled like OutOfMemoryError. Up to two rounds of eviction and a 200 ms wait
     * follow before null is returned.
     */
    public static Image buildImage(Task task) {
        int pakIndex = task.pakIndex;
        boolean fitted = task.fitted;
        int tileIndex = task.tileIndex;
        int x = task.x;
        int y = task.y;
        int[][] segments = task.segments;
        int[][] transfers = task.transfers;
        boolean routeMode = task.routeMode;
        Integer key = task.cacheKey;
        Image image;

        try {
            // decodeTile puts the image into the cache itself, so buildImage only returns it.
            if ((image = decodeTile(pakIndex, fitted, tileIndex, x, y, segments, transfers, routeMode, key)) == null) {
                throw new OutOfMemoryError();
            }
        } catch (OutOfMemoryError e) {
            MetroUtils.clearResourceCache();
            evictEntries();
            System.gc();
            System.gc();

            try {
                Thread.sleep(200L);
            } catch (Exception sleepError) {
            }

            try {
                if ((image = decodeTile(pakIndex, fitted, tileIndex, x, y, segments, transfers, routeMode, key)) == null) {
                    throw new OutOfMemoryError();
                }
            } catch (OutOfMemoryError retryError) {
                MetroUtils.clearResourceCache();
                evictEntries();
                System.gc();
                System.gc();
                try {
                    Thread.sleep(200L);
                } catch (Exception sleepError) {
                }

                try {
                    image = decodeTile(pakIndex, fitted, tileIndex, x, y, segments, transfers, routeMode, key);
                } catch (Exception | Error lastError) {
                    image = null;
                }
            } catch (Exception retryException) {
                image = null;
            }
        } catch (Exception e) {
            // Reached when the first attempt throws an Exception, such as a palette index out of
            // range; no retry follows.
            image = null;
        }
        return image;
    }

    /**
     * Loads one tile entry, expands its palette indices to RGB and caches the result under key.
     * Fitted tiles use one entry per tile index, in file 1 of an unlocked pak or in /s<pak>
     * otherwise. Other tiles are spread over numbered files.
     */
    private static Image decodeTile(int pakIndex, boolean fitted, int tileIndex, int x, int y, int[][] segments, int[][] transfers, boolean routeMode, Integer key) {
        byte[] data;
        updateCacheLimits();
        // The capacity of 8 only presizes the buffer.
        StringBuffer path = new StringBuffer(8);
        if (fitted) {
            if (ResourceTable.isUnlocked(pakIndex)) {
                data = MetroUtils.loadEntry(path.append("pak:").append(pakIndex).append("/1").toString(), tileIndex);
            } else {
                // For pak 3, a locked fitted tile reads from /s3 at entry tileIndex.
                data = MetroUtils.loadEntry(path.append("/s").append(pakIndex).toString(), tileIndex);
            }
        } else {
            // entries are grouped 25 per file
            int part = tileIndex / 25;
            // For tileIndex 57: part = 2 and entry = 7. The unlocked pak path then uses file 4,
            // because part + 2 leaves slot 1 for fitted tiles.
            int entry = tileIndex - part * 25;
            if (ResourceTable.isUnlocked(pakIndex)) {
                data = MetroUtils.loadEntry(path.append("pak:").append(pakIndex).append('/').append(part + 2).toString(), entry);
            } else {
                // For pak 3 and tileIndex 57, the locked path is /3_2 with entry 7.
                data = MetroUtils.loadEntry(path.append('/').append(pakIndex).append('_').append(part).toString(), entry);
            }
        }

        // A null entry turns into the OutOfMemoryError path of buildImage.
        if (data == null) {
            return null;
        } else {
            // The first two bytes are width and height, read as signed bytes, so only sizes up to
            // 127 come out as stored; pixel data starts at byte 2.
            int width = data[0];
            int height = data[1];
            int[] pixels = new int[width * height];
            int pos = 0;
            // Wide paks store one index per pixel; the others pack two indices into each byte.
            if (ResourceTable.isWide(pakIndex)) {
                // one palette index per byte
                if (!routeMode) {
                    // Without routeMode every pixel takes column 0 of its palette entry.
                    for (int i = pixels.length - 1; 0 <= i; --i) {
                        // Pixel i reads byte i + 2; filling from the end gives the same result as
                        // filling from the start.
                        pixels[i] = palette[data[i + 2] & 255][0];
                    }

                } else {
                    int src = 2;
                    int endX = x + width;
                    int endY = y + height;
                    // This branch runs only when routeMode is true, so highlighted pixels take column 0
                    // and all others take column 1.
                    int highlight = routeMode ? 0 : 1;
                    int normal = 1 - highlight;

                    // px and py run over map coordinates starting at x and y, the frame the
                    // rectangles use. Each rect holds x1, y1, x2, y2, with both ends inclusive.
                    for (int py = y; py < endY; ++py) {
                        for (int px = x; px < endX; ++px) {
                            int index = data[src++] & 255;
                            int column = normal;
                            if (transfers != null) {
                                // With ResourceTable.isDisabled() true, any non-zero index inside
                                // a transfer rectangle is highlighted; otherwise only index 1 is.
                                if (ResourceTable.isDisabled()) {
                                    int i = transfers.length - 1;

                                    while (true) {
                                        if (i < 0) {
                                            break;
                                        }

                                        int[] rect;
                                        if (index != 0 && px >= (rect = transfers[i])[0] && py >= rect[1] && px <= rect[2] && py <= rect[3]) {
                                            column = highlight;
                                            break;
                                        }

                                        --i;
                                    }
                                } else {
                                    for (int i = transfers.length - 1; 0 <= i; --i) {
                                        int[] rect;
                                        if (index == 1 && px >= (rect = transfers[i])[0] && py >= rect[1] && px <= rect[2] && py <= rect[3]) {
                                            column = highlight;
                                            break;
                                        }
                                    }
                                }
                            }

                            // A segment highlights a pixel inside its rectangle only when the
                            // index matches segments[i][4] or segments[i][5] offset by
                            // T9Tables.inputMode. One match from transfers or segments is enough,
                            // and the scan order does not change the result.
                            if (segments != null) {
                                for (int i = segments.length - 1; 0 <= i; --i) {
                                    int[] rect;
                                    if ((index == segments[i][4] + T9Tables.inputMode || index == segments[i][5] + T9Tables.inputMode) && px >= (rect = segments[i])[0] && py >= rect[1] && px <= rect[2] && py <= rect[3]) {
                                        column = highlight;
                                        break;
                                    }
                                }
                            }

                            // palette must have at least index + 1 rows, or this lookup throws.
                            pixels[pos++] = palette[index][column];
                        }
                    }

                }
            } else {
                // two 4-bit palette indices per byte, high nibble first
                int src = 2;
                // Example: byte 0x3A gives index 3 for one pixel and 10 for the next; src advances
                // only after the low nibble is read.
                boolean highNibble = true;

                if (!routeMode) {
                    // With an odd pixel count, no pixel reads the low nibble of the last byte.
                    for (int left = pixels.length; left > 0; --left) {
                        int index;
                        if (highNibble) {
                            index = data[src] >> 4 & 15;
                            highNibble = false;
                        } else {
                            index = data[src] & 15;
                            highNibble = true;
                            ++src;
                        }

                        pixels[pos++] = palette[index][0];
                    }

                } else {
                    int endX = x + width;
                    int endY = y + height;
                    int highlight = routeMode ? 0 : 1;
                    int normal = 1 - highlight;

                    // highNibble carries over from one row to the next, so rows are packed with no
                    // padding to a byte boundary.
                    for (int py = y; py < endY; ++py) {
                        for (int px = x; px < endX; ++px) {
                            int index;
                            if (highNibble) {
                                index = data[src] >> 4 & 15;
                                highNibble = false;
                            } else {
                                index = data[src] & 15;
                                highNibble = true;
                                ++src;
                            }

                            int column = normal;
                            if (transfers != null) {
                                if (ResourceTable.isDisabled()) {
                                    for (int i = transfers.length - 1; i >= 0; --i) {
                                        int[] rect;
                                        if (index != 0 && px >= (rect = transfers[i])[0] && py >= rect[1] && px <= rect[2] && py <= rect[3]) {
                                            column = highlight;
                                            break;
                                        }
                                    }
                                } else {
                                    for (int i = transfers.length - 1; 0 <= i; --i) {
                                        int[] rect;
                                        if (index == 1 && px >= (rect = transfers[i])[0] && py >= rect[1] && px <= rect[2] && py <= rect[3]) {
                                            column = highlight;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (segments != null) {
                                for (int i = segments.length - 1; i >= 0; --i) {
                                    int[] rect;
                                    if ((index == segments[i][4] + T9Tables.inputMode || index == segments[i][5] + T9Tables.inputMode) && px >= (rect = segments[i])[0] && py >= rect[1] && px <= rect[2] && py <= rect[3]) {
                                        column = highlight;
                                        break;
                                    }
                                }
                            }

                            pixels[pos++] = palette[index][column];
                        }
                    }

                }
            }

            // processAlpha false makes every tile pixel opaque.
            Image image = Image.createRGBImage(pixels, width, height, false);
            IconEntry entry = new IconEntry(image, key, App.frameCount);
            cache.put(key, entry);
            return image;
        }
    }

    /**
     * Forces the entry limit to be recomputed from the current heap budget, then trims the cache
     * if it is at or over that limit. With 8 or fewer entries the recompute waits for a later
     * call.
     */
    public static void invalidate() {
        resizePending = true;
        updateCacheLimits();
    }

    /**
     * Worked example: a heap budget of 2,000,000 and 500,000 buffer bytes give memoryLimit
     * 1,500,000 and budget min(1,228,800, 1,192,800) = 1,192,800. A 240 by 320 screen gives 76,800
     * / 1,280 = 60, and the memory count is min(150, 1,192,800 / 8,192 = 145) = 145, so the limit
     * becomes 145.
     */
    private static void updateCacheLimits() {
        int budget = 0;
        if( resizePending && cache.size() > 8)
        {
            resizePending = false;
            memoryLimit = Platform.getHeapBudget( true );
            int heap = memoryLimit;
            int bufferBytes = MapCanvas.getBufferBytes();
            memoryLimit = heap - bufferBytes;
            // When memoryLimit is below 307,200, the budget and the memory count go negative and
            // the screen-based count decides the limit.
            budget = Math.min( 0x12c000, memoryLimit - 0x4b000 );
            int screenLimit = ( MapCanvas.screenWidth * MapCanvas.screenHeight ) / 0x500;
            int memoryEntries = Math.min( 150, budget / 0x2000 );
            T9Tables.imageCacheLimit = Math.max( screenLimit, memoryEntries );
        }
        // Runs on every call, so each insert that follows it triggers at most one eviction round.
        if( cache.size() >= T9Tables.imageCacheLimit )
            evictEntries();
    }

    /**
     * Removes cache.size() / 4 entries, scanning all keys for the lowest priority before each
     * removal, so the cost grows with the square of the size; 40 entries give 10 scans and 10
     * removals. Ties go to the entry enumerated last because the comparison uses <=.
     */
    public static void evictEntries() {
        int toRemove;
        Integer entryKey;
        Enumeration keys;
        if ((toRemove = cache.size() / 4) > cache.size()) {
            toRemove = cache.size();
        }

        // drop the entries with the lowest priority, a quarter of the cache at a time
        for (int removed = 0; removed < toRemove; ++removed) {
            Integer victim = null;
            int lowest = Integer.MAX_VALUE;
            IconEntry entry = null;
            keys = cache.keys();

            while (keys.hasMoreElements()) {
                entryKey = (Integer) keys.nextElement();
                entry = (IconEntry) cache.get(entryKey);
                if (entry.priority <= lowest) {
                    lowest = entry.priority;
                    victim = entry.key;
                }
            }

            // The removal works only if entry.key equals the key under which that entry was
            // stored.
            cache.remove(victim);
        }

    }

    /**
     * The stream starts with a count of ints, halved to get the number of entries, and then holds
     * all column-0 colors followed by all column-1 colors. A header of 6 gives 3 entries, 3 ints
     * for column 0 and 3 for column 1. Null data leaves the old palette in place. A read error
     * after the header leaves the new palette partly zero, since the exception is swallowed.
     */
    public static void loadPalette(byte[] data) {
        if (data != null) {
            DataInputStream stream = null;

            try {
                int count = (stream = new DataInputStream(new ByteArrayInputStream(data))).readInt() >> 1;
                palette = new int[count][2];

                for (int i = 0; i < count; ++i) {
                    palette[i][0] = stream.readInt();
                }

                for (int i = 0; i < count; ++i) {
                    palette[i][1] = stream.readInt();
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception closeError) {
                }
            }

        }
    }

    /**
     * Returns column 0, the color used outside routeMode; loadPalette must have run first.
     */
    public static int getPaletteColor(int index) {
        return palette[index][0];
    }

    /**
     * Position is not part of the key, so tiles with equal pak, tile index, flags and geometry share
     * one image. Every value of segments and transfers is mixed in, in order.
     */
    private static Integer computeCacheKey(int pakIndex, boolean fitted, int tileIndex, boolean routeMode, int[][] segments, int[][] transfers) {
        int seed = MetroUtils.hashStep(1315423911, 1);
        // Distinct constants for fitted (7 or 1001) and routeMode (11 or 2222) give the two
        // highlight variants of a tile separate keys, which lets requestTileImage fall back from
        // one to the other.
        int hash = MetroUtils.hashStep(MetroUtils.hashStep(MetroUtils.hashStep(MetroUtils.hashStep(seed, pakIndex), fitted ? 7 : 1001), tileIndex), routeMode ? 11 : 2222);
        if (segments != null) {
            for (int i = 0; i < segments.length; ++i) {
                for (int j = 0; j < segments[i].length; ++j) {
                    hash = MetroUtils.hashStep(hash, segments[i][j]);
                }
            }
        }

        if (transfers != null) {
            for (int i = 0; i < transfers.length; ++i) {
                for (int j = 0; j < transfers[i].length; ++j) {
                    hash = MetroUtils.hashStep(hash, transfers[i][j]);
                }
            }
        }

        return new Integer(hash);
    }

    /**
     * Tiles image 4 across from x 0 to countX at row y and returns its height, or -1 when the
     * image could not be loaded. Example: countX 100 and width 30 give copies at 0, 30 and 60,
     * then a last copy whose right edge is at 100, covering 70 to 100 and overlapping the third
     * copy.
     */
    public static int drawRepeatedStrip(Graphics graphics, int x, int y, int countX) {
        Image imgStrip;
        if ((imgStrip = ImageCache.loadImage(4)) != null) {
            final int zero = 0;
            final int widthStrip = imgStrip.getWidth();
            final int div = countX / widthStrip;
            for (int i = 0; i < div; ++i) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT; the 24 below is TOP | RIGHT.
                graphics.drawImage(imgStrip, zero + i * widthStrip, y, 20);
            }
            if (div * widthStrip < countX) {
                graphics.drawImage(imgStrip, countX, y, 24);
            }
            return imgStrip.getHeight();
        }
        return -1;
    }

    /**
     * Draws msg with animated dots, centred in the w by h area, inside a box 8 pixels wider and
     * taller than the text, then restores the caller's clip.
     */
    public static void drawMessagePopup(Graphics g, String msg, int x, int y, int w, int h) {
        final int clipX = g.getClipX();
        final int oldClipY = g.getClipY();
        final int oldClipW = g.getClipWidth();
        final int oldClipH = g.getClipHeight();

        // The width is measured with three dots, so the box and the text position stay fixed while
        // the dot count changes.
        final int textW = BitmapFont.stringWidth(msg + "...");
        final int textH = BitmapFont.getFontHeight();

        // Subtracting 4, half the padding, centres the padded box: for w 200 and textW 60, x moves
        // by 70 - 4 = 66.
        x = x + ((w - textW >> 1) - 4);
        y = y + ((h - textH >> 1) - 4);
        final int popW = textW + 8;
        final int popH = textH + 8;
        g.setClip(x, y, popW, popH);
        g.setColor(162818);
        g.fillRect(x, y, popW, popH);
        g.setColor(0x0);
        g.drawRect(x, y, popW - 1, popH - 1);

        // animated trailing dots, up to three
        StringBuffer sb = new StringBuffer(4);
        // Frames 0 to 9 of each 40-frame cycle show no dots, 10 to 19 show one, and so on;
        // frameCount 57 gives 17 / 10 = 1 dot.
        int n = App.frameCount % 40 / 10;
        for (int i = 0; i < n; ++i) {
            sb.append(".");
        }

        // The text starts 4 pixels in, since (popW - textW) >> 1 is 4 when popW is textW + 8.
        BitmapFont.drawString(g, msg + sb.toString(), x + (popW - textW >> 1), y + (popH - textH >> 1), 0xffffff);
        g.setClip(clipX, oldClipY, oldClipW, oldClipH);
    }
}
