/*
 * Loads and holds the selected map pack in static state shared with other classes. A header table
 * gives each pack a name, four-value rectangle and flag byte; setPak then reads numbered entries
 * of one pack into line entries, stations, cells, shapes and neighbor links. Lookups such as
 * findEntry, getShape and getLabel read that state, so setPak must have run first. Headers come
 * from a bundled resource and, once stored, a saved record that installPak validates and writes.
 * Pack availability and unlock state come from the flag bytes plus a separate 64-bit mask.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Hashtable;
import java.util.Vector;

public final class ResourceTable {
    public static int pakVersion = 0;
    private static int currentPak = -1;
    public static int tileSize;
    public static int flagsCount = 0;
    public static int[][] pakRects;
    public static String[] pakNames;
    /**
     * One flag byte per pack, index-aligned with pakNames and pakRects; value 1 marks loadable
     * data, 8 unlocked, 32 a pack-specific palette, 64 the name mode passed to buildNames.
     */
    private static byte[] flags;
    /**
     * Extra unlock mask, bit n for pack n, checked by isUnlocked alongside flag value 8 and
     * changed only through the setters.
     */
    private static long flagBits;
    public static Vector items;
    public static Vector cells;
    private static Hashtable shapeTable;
    private static Vector pakEntries;
    private static int totalLinks;
    public static int centerX = -1;
    public static int centerY = -1;
    public static byte[][] nameKeys;
    private static Vector labels;

    public static void setPak(int pakIndex) {
        // flagsCount stays 0 until a header has been parsed, so the first call triggers the header
        // load.
        if (flagsCount == 0) {
            loadFromStorage();
        }

        // Reselecting the current pack reloads nothing.
        if (currentPak == pakIndex) {
            return;
        }

        int oldPak = currentPak;
        currentPak = pakIndex;

        try {
            // A negative index only updates currentPak; the loaded tables stay as they were.
            if (pakIndex >= 0) {
                // Packs without flag value 1 get empty tables but still rebuild names and reset
                // the route.
                if (pakIndex >= 0 && pakIndex < pakRects.length && hasFlag(pakIndex, (byte) 1)) {
                    // Locked packs are read from the bundled /d<index> resource, unlocked ones
                    // from pak:<index>; entry numbers match in both branches, and entry 5 comes
                    // last because readLinks indexes into the items loaded from entry 1.
                    if (!isUnlocked(pakIndex)) {
                        pakEntries = readEntries(MetroUtils.loadEntry(new StringBuffer().append("/d").append(pakIndex).toString(), 0));
                        items = readItems(MetroUtils.loadEntry(new StringBuffer().append("/d").append(pakIndex).toString(), 1));
                        cells = readCells(MetroUtils.loadEntry(new StringBuffer().append("/d").append(pakIndex).toString(), 2));
                        shapeTable = readShapes(MetroUtils.loadEntry(new StringBuffer().append("/d").append(pakIndex).toString(), 3));
                        byte[] icons = null;
                        // Flag value 32 takes the palette from the pack's own entry 4 and sets
                        // input mode 1; otherwise the shared /0 resource and mode 2 are used.
                        if (hasFlag(pakIndex, (byte) 32)) {
                            icons = MetroUtils.loadEntry(new StringBuffer().append("/d").append(pakIndex).toString(), 4);
                            T9Tables.inputMode = 1;
                        } else {
                            icons = MetroUtils.loadBytes("/0");
                            T9Tables.inputMode = 2;
                        }
                        ImageCache.loadPalette(icons);
                        readLinks(MetroUtils.loadEntry(new StringBuffer().append("/d").append(pakIndex).toString(), 5));
                    } else {
                        pakEntries = readEntries(MetroUtils.loadEntry(new StringBuffer().append("pak:").append(pakIndex).toString(), 0));
                        items = readItems(MetroUtils.loadEntry(new StringBuffer().append("pak:").append(pakIndex).toString(), 1));
                        cells = readCells(MetroUtils.loadEntry(new StringBuffer().append("pak:").append(pakIndex).toString(), 2));
                        shapeTable = readShapes(MetroUtils.loadEntry(new StringBuffer().append("pak:").append(pakIndex).toString(), 3));
                        byte[] icons = null;
                        if (hasFlag(pakIndex, (byte) 32)) {
                            icons = MetroUtils.loadEntry(new StringBuffer().append("pak:").append(pakIndex).toString(), 4);
                            T9Tables.inputMode = 1;
                        } else {
                            icons = MetroUtils.loadBytes("/0");
                            T9Tables.inputMode = 2;
                        }
                        ImageCache.loadPalette(icons);
                        readLinks(MetroUtils.loadEntry(new StringBuffer().append("pak:").append(pakIndex).toString(), 5));
                    }
                    // Runs after the palette load, since it reads colors from ImageCache.
                    applyLineColors();
                } else {
                    pakEntries = new Vector();
                    items = new Vector();
                    cells = new Vector();
                }
                // Names and route are reset here so no station index from the previous pack
                // survives.
                buildNames(hasFlag(pakIndex, (byte) 64));
                RouteFinder route = RouteFinder.getInstance();
                route.setOrigin(-1);
                route.setTarget(-1);
                MapView.resetRoute();
                return;
            }
        } catch (Error e) {
            currentPak = oldPak;
        } catch (Exception e) {
            currentPak = oldPak;
        }
    }

    public static int getCurrentPak() {
        return currentPak;
    }

    public static String getPakName() {
        if (pakNames == null || currentPak < 0 || currentPak >= pakNames.length) {
            return "";
        }
        return pakNames[currentPak];
    }

    private static void loadFromStorage() {
        // The bundled header is read first without unlock marking; a stored table, when ready is
        // set, then replaces it.
        byte[] header = MetroUtils.loadBytes("/1");
        if (header != null) {
            readHeader(header, false);
        }

        if (MetroUtils.ready) {
            byte[] table = MetroUtils.loadBytes("rms:1");
            if (table != null && table.length != 0) {
                readHeader(table, true);
            } else {
                // A missing or empty stored table clears ready and persists that before retrying,
                // so the retry reads only the bundled header as long as ready stays false.
                MetroUtils.ready = false;
                MetroUtils.saveSettings(false);
                loadFromStorage();
            }
        }
    }

    /**
     * Format: a pack count byte, a short tileSize, that many UTF names, four shorts per pack
     * rectangle, one flag byte per pack. Returns 0 on success, 1 when the data ends early, 2 on
     * any other failure. tileSize, pakNames and pakRects are replaced as they are read, while
     * flags and flagsCount change only after the whole table is read.
     */
    private static int readHeader(byte[] data, boolean markUnlocked) {
        int status = 0;
        DataInputStream in = null;

        try {
            in = new DataInputStream(new ByteArrayInputStream(data));
            byte tiles = in.readByte();
            tileSize = in.readShort();

            pakNames = new String[tiles];
            for (int i = 0; i < tiles; i++) {
                pakNames[i] = in.readUTF();
            }

            pakRects = new int[tiles][4];
            for (int i = 0; i < tiles; i++) {
                for (int j = 0; j < 4; j++) {
                    pakRects[i][j] = in.readShort();
                }
            }

            byte[] flagsLocal = new byte[tiles];
            for (int i = 0; i < tiles; i++) {
                byte flag = in.readByte();
                // isUnlocked still sees the previous table here, so packs unlocked before keep
                // flag value 8, and any index at or past the old flagsCount counts as unlocked:
                // with 5 old packs and 7 new ones, packs 5 and 6 get flag 8.
                if (markUnlocked && isUnlocked(i)) {
                    flag = (byte) (flag | 8);
                }
                flagsLocal[i] = flag;
            }

            flagsCount = tiles;
            flags = flagsLocal;
        } catch (EOFException e) {
            status = 1;
        } catch (Exception e) {
            status = 2;
        } catch (Error e) {
            status = 2;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return status;
    }

    /**
     * Returns true when the accepted table changes the pack count, for example from 5 to 7.
     */
    public static boolean installPak(byte[] data) {
        int prev = flagsCount;
        int status = readHeader(data, true);
        if (status == 0) {
            // The raw table is stored only after it parses fully.
            MetroUtils.saveRecord(Integer.toString(1), data);
            MetroUtils.ready = true;
            MetroUtils.saveSettings(false);
            return prev != flagsCount;
        } else {
            // A failed parse may already have replaced names and rectangles, so the header is
            // reloaded from storage before the status, such as "1" for truncated data, is thrown
            // as the exception message.
            MetroUtils.ready = false;
            loadFromStorage();
            throw sneakyThrow(new Exception(new StringBuffer().append("").append(status).toString()));
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast is unchecked and any Throwable reaches the caller; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * Builds parallel nameKeys and labels from the current items: each station's full name first,
     * in station order, so index i matches items index i, then every word of multi-word names
     * after all full names. For stations "A" and "B C" the labels are A, B C, B, C.
     */
    private static void buildNames(boolean latinNames) {
        Vector pairs = new Vector(items.size() << 1);
        Vector plain = new Vector(items.size() << 1);
        Vector words = new Vector(items.size());
        Vector wordPairs = new Vector(items.size());
        int idx = 0;

        while (idx < items.size()) {
            String name;
            if (idx >= 0) {
                StationRecord record = (StationRecord) items.elementAt(idx);
                name = record.stationName;
            } else {
                name = "-";
            }

            byte[] pair = Form.encodeKeys(name, latinNames);
            pairs.addElement(pair);
            plain.addElement(name);
            // indexOf above 0 needs a space after the first character; a name whose first space is
            // at index 0 is not split.
            if (name.indexOf(' ') > 0) {
                Vector split = MetroUtils.splitWords(name);
                int j = 0;

                while (j < split.size()) {
                    String word = (String) split.elementAt(j);
                    byte[] wordPair = Form.encodeKeys(word, latinNames);
                    wordPairs.addElement(wordPair);
                    words.addElement(word);
                    ++j;
                }
            }

            ++idx;
        }

        int k = 0;

        while (k < wordPairs.size()) {
            pairs.addElement(wordPairs.elementAt(k));
            plain.addElement(words.elementAt(k));
            ++k;
        }

        byte[][] arrays = new byte[pairs.size()][];
        int m = 0;

        while (m < arrays.length) {
            arrays[m] = (byte[]) (byte[]) pairs.elementAt(m);
            ++m;
        }

        nameKeys = arrays;
        labels = plain;
    }

    /**
     * Each record is a type byte, four UTF strings of which the second and third are kept as title
     * and genitiveName, then an int stored as itemId, which applyLineColors uses as a palette
     * index. Exceptions are swallowed, so bad or null data yields whatever records were read
     * before the failure.
     */
    private static Vector readEntries(byte[] data) {
        Vector entries = null;
        DataInputStream in = null;

        try {
            entries = new Vector();
            in = new DataInputStream(new ByteArrayInputStream(data));
            while (in.available() != 0) {
                LineInfo entry = new LineInfo();
                byte type = in.readByte();
                in.readUTF();
                String title = in.readUTF();
                entry.genitiveName = in.readUTF();
                in.readUTF();
                int index = in.readInt();
                entry.kind = type;
                entry.title = title;
                entry.itemId = index;
                entries.addElement(entry);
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

        return entries;
    }

    /**
     * Each record is a short code, a line byte, two UTF strings, six shorts stored in order as x,
     * y and label left, top, right and bottom, then one byte read unsigned (0 to 255) as
     * sortOrder. Null or empty data gives an empty vector; a record cut short ends the loop,
     * keeping earlier records.
     */
    private static Vector readItems(byte[] data) {
        Vector records = null;
        DataInputStream in = null;

        try {
            records = new Vector();
            if (data != null && data.length > 0) {
                in = new DataInputStream(new ByteArrayInputStream(data));
                while (in.available() != 0) {
                    short stationCode = in.readShort();
                    byte lineCode = in.readByte();
                    String sName = in.readUTF();
                    String sInfo = in.readUTF();
                    short prevCode = in.readShort();
                    short xPos = in.readShort();
                    short yPos = in.readShort();
                    short transfers = in.readShort();
                    short exits = in.readShort();
                    short zone = in.readShort();
                    int order = in.readByte() & 255;
                    StationRecord rec = new StationRecord();
                    StationRecord r = rec;
                    short c = stationCode;
                    r.stationCode = c;
                    rec.lineId = lineCode;
                    rec.stationName = sName;
                    rec.genitiveName = sInfo;
                    rec.x = prevCode;
                    rec.y = xPos;
                    rec.labelLeft = yPos;
                    rec.labelTop = transfers;
                    rec.labelRight = exits;
                    rec.labelBottom = zone;
                    rec.sortOrder = (short) order;
                    records.addElement(rec);
                }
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

        return records;
    }

    /**
     * Each record is a short stored as travelTime, a skipped boolean, then two shorts stored as
     * fromStation and toStation.
     */
    private static Vector readCells(byte[] data) {
        Vector tiles = null;
        DataInputStream in = null;

        try {
            tiles = new Vector();
            if (data != null) {
                in = new DataInputStream(new ByteArrayInputStream(data));
                while (in.available() != 0) {
                    short tileId = in.readShort();
                    in.readBoolean();
                    short col = in.readShort();
                    short row = in.readShort();
                    LinkRecord info = new LinkRecord();
                    LinkRecord ti = info;
                    short id = tileId;
                    ti.travelTime = id;
                    info.fromStation = col;
                    info.toStation = row;
                    tiles.addElement(info);
                }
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

        return tiles;
    }

    /**
     * Each record is a kind byte and two unsigned shorts forming the key. Kind 0 carries two
     * bytes, first and last; any other kind carries a count byte and that many groups of four
     * shorts added to the Shape in order, and totalLinks sums those counts over the table.
     */
    private static Hashtable readShapes(byte[] data) {
        totalLinks = 0;
        Hashtable map = null;
        DataInputStream in = null;

        try {
            map = new Hashtable();
            if (data != null) {
                in = new DataInputStream(new ByteArrayInputStream(data));
                while (in.available() != 0) {
                    byte kind = in.readByte();
                    int col = in.readShort() & '\uffff';
                    int row = in.readShort() & '\uffff';
                    Shape series = new Shape(kind);
                    if (kind == 0) {
                        series.first = in.readByte();
                        series.last = in.readByte();
                    } else {
                        byte count = in.readByte();
                        totalLinks += count;

                        int i = 0;
                        while (i < count) {
                            short a = in.readShort();
                            short b = in.readShort();
                            short c = in.readShort();
                            short d = in.readShort();
                            short thirdValue = c;
                            short secondValue = b;
                            short firstValue = a;
                            Shape s = series;
                            s.add(firstValue);
                            s.add(secondValue);
                            s.add(thirdValue);
                            s.add(d);
                            ++i;
                        }
                    }

                    // The key is only the combined hash of the pair, so a repeated pair, or
                    // another pair with the same hash, replaces the earlier Shape.
                    Object key = shapeKey(col, row);
                    map.put(key, series);
                }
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

        return map;
    }

    /**
     * Each record is a count byte and that many unsigned shorts, each an index into items; every
     * station in a group gets the other members as connections. For group 3, 7, 9: station 3 gets
     * 7, 9, station 7 gets 3, 9, station 9 gets 3, 7. items must already be loaded.
     */
    private static void readLinks(byte[] data) {
        DataInputStream in = null;

        try {
            if (data != null) {
                Vector rows = new Vector();
                in = new DataInputStream(new ByteArrayInputStream(data));
                while (in.available() != 0) {
                    byte count = in.readByte();
                    int[] row = new int[count];
                    int i = 0;
                    while (i < count) {
                        row[i] = in.readShort() & '\uffff';
                        ++i;
                    }

                    rows.addElement(row);
                }

                int[][] links = new int[rows.size()][];
                int r = 0;
                while (r < links.length) {
                    links[r] = (int[]) (int[]) rows.elementAt(r);
                    ++r;
                }

                r = 0;
                while (r < links.length) {
                    int k = 0;
                    while (k < links[r].length) {
                        StationRecord station = (StationRecord) items.elementAt(links[r][k]);
                        int m = 0;
                        int[] neighbors = new int[links[r].length - 1];
                        int t = 0;
                        while (t < links[r].length) {
                            if (t != k) {
                                neighbors[m++] = links[r][t];
                            }
                            ++t;
                        }

                        // A one-member group leaves null, and a station listed in several groups
                        // keeps only the last group's neighbors.
                        station.connections = neighbors.length == 0 ? null : neighbors;
                        ++k;
                    }
                    ++r;
                }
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
     * Linear scan returning the first entry whose kind matches, or null; pakEntries must already
     * be set by setPak.
     */
    public static LineInfo findEntry(int type) {
        int idx = 0;
        while (idx < pakEntries.size()) {
            LineInfo entry = (LineInfo) pakEntries.elementAt(idx);
            if (entry.kind == type) {
                return entry;
            }
            ++idx;
        }

        return null;
    }

    /**
     * Stations without a matching line entry keep their existing labelColor.
     */
    private static void applyLineColors() {
        int idx = 0;
        while (idx < items.size()) {
            StationRecord record = (StationRecord) items.elementAt(idx);
            LineInfo entry;
            if ((entry = findEntry(record.lineId)) != null) {
                int color = ImageCache.getPaletteColor(entry.itemId);
                int hsv = MetroUtils.rgbToHsv(color);
                // The low byte of the packed HSV value decides: below 128 the palette color is
                // kept, otherwise the color is rebuilt by MetroUtils.hsvToRgb from that HSV value.
                int v = hsv & 255;
                if (v < 128) {
                    record.labelColor = color;
                } else {
                    record.labelColor = MetroUtils.hsvToRgb(hsv);
                }
            }
            ++idx;
        }
    }

    public static boolean hasRoutes(int pakIndex) {
        return hasFlag(pakIndex, (byte) 2);
    }

    public static boolean hasFittedMap(int pakIndex) {
        return hasFlag(pakIndex, (byte) 4);
    }

    public static final boolean isDisabled() {
        return currentPak == 1 ? true : false;
    }

    public static final boolean isWide(int pakIndex) {
        return hasFlag(pakIndex, (byte) 32);
    }

    public static final boolean hasLatinNames(int pakIndex) {
        return hasFlag(pakIndex, (byte) 64);
    }

    /**
     * Indexes at or past the header's pack count always count as unlocked; within range, flag
     * value 8 or the pack's bit in flagBits is enough.
     */
    public static boolean isUnlocked(int pakIndex) {
        if (pakIndex >= flagsCount) {
            return true;
        } else {
            return !hasFlag(pakIndex, (byte) 8) && !hasBitSet(pakIndex) ? false : true;
        }
    }

    public static boolean hasBitSet(int pakIndex) {
        // Java masks long shift counts to six bits, so only indexes 0 to 63 are distinct; the
        // unsigned shift brings the tested bit down to 1 even for bit 63.
        long mask = 1L << pakIndex;
        return (mask & flagBits) >>> pakIndex == 1L ? true : false;
    }

    public static long getFlagBits() {
        return flagBits;
    }

    public static void setFlagBit(int pakIndex, boolean flag) {
        if (flag) {
            flagBits |= 1L << pakIndex;
        } else {
            flagBits &= ~(1L << pakIndex);
        }
    }

    public static void setFlagBits(long bits) {
        flagBits = bits;
    }

    /**
     * Every bit of flag must be set; a null table or out-of-range index gives false.
     */
    private static boolean hasFlag(int pakIndex, byte flag) {
        if (flags != null && pakIndex >= 0 && pakIndex < flags.length) {
            return (flags[pakIndex] & flag) != flag ? false : true;
        } else {
            return false;
        }
    }

    /**
     * Keys depend on order, so the reversed pair is tried when the given order has no entry; null
     * when neither exists.
     */
    public static Shape getShape(int first, int second) {
        Shape entry = (Shape) shapeTable.get(shapeKey(first, second));
        if (entry == null) {
            entry = (Shape) shapeTable.get(shapeKey(second, first));
        }

        return entry;
    }

    /**
     * Chains MetroUtils.hashStep over a then b from a fixed seed and boxes the result as the
     * Hashtable key.
     */
    private static Integer shapeKey(int a, int b) {
        int hash = MetroUtils.hashStep(MetroUtils.hashStep(1315423911, a), b);
        return new Integer(hash);
    }

    public static Vector getEntries() {
        return pakEntries;
    }

    public static int getTotalLinks() {
        return totalLinks;
    }

    /**
     * Indexes follow nameKeys: station indices first, then the split words.
     */
    public static String getLabel(int index) {
        return (String) labels.elementAt(index);
    }
}
