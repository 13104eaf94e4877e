/*
 * Gathers the app's static helpers. It reads the phone's cell identity from system properties, and
 * it loads resources from the jar or from record stores through a shared byte-array cache. It also
 * stores settings and usage counters in record stores. saveSettings and recordStat set the static
 * taskMode and statKind, and each new instance copies them into final fields that run acts on. A
 * small HTML layout engine (parseHtml, parseTags, handleTag, appendText, flushLine, findBreak)
 * keeps its formatting state in static fields, so only one layout may run at a time. The rest are
 * text, plural-form, colour and rectangle helpers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import ru.yandex.metro.App;

/**
 * Instances are made only by saveSettings and recordStat, each as the Runnable of a new thread;
 * every other member is static.
 */
final public class MetroUtils implements Runnable
{
    /**
     * Last news id in the settings record. It stays -1 until loadState reads one, and writeState
     * replaces it with MapDownloader's startup info news id when that info is present.
     */
    private static int lastNewsId = -1;
    /**
     * smartInput, doubleZoom and zoomConfigured are stored by writeState and restored by loadState
     * in this order, right after the news id.
     */
    public static boolean smartInput = true;
    public static boolean doubleZoom = true;
    public static boolean zoomConfigured = false;
    /**
     * Stored with writeUTF, so null is saved as an empty string and comes back as "" after
     * loadState; text longer than writeUTF allows makes writeState fail silently.
     */
    public static String savedText;
    private static boolean notified = false;
    /**
     * openCount and searchCount stay -1 until updateStats runs; it resets both to 0 and then loads
     * them from the "metrostat" record.
     */
    public static int openCount = -1;
    public static int searchCount = -1;
    /**
     * ready, notified and locked are the last three booleans of the settings record.
     */
    public static boolean ready = false;
    /**
     * Pak version byte from the settings record, passed to ResourceTable.setPak at the end of
     * loadState; -1 when the store is empty or reading failed before this byte.
     */
    private static byte storedVersion = -1;
    private static boolean locked = false;
    /**
     * Maps a resource name, including any "rms:" or "pak:" prefix, to its full byte array;
     * openStream fills it and empties it whenever memory runs low or a read fails.
     */
    private static Hashtable resourceCache = new Hashtable();

    /**
     * "200" does not start with "$", so this is always "200" and the settings store is named
     * "metro200".
     */
    private static final String storeSuffix = "200".startsWith("$") ? "" : "200";
    /**
     * Set just before a thread is made: 0 makes run write the settings record, 1 makes it update
     * the counters.
     */
    private static int taskMode;
    /**
     * Counter for updateStats to increase: 0 for openCount, 1 for searchCount; any other value,
     * such as flushStats' -1, only reloads the counters.
     */
    private static int statKind;
    /**
     * What this thread does: taskMode and statKind as they were when it was made.
     */
    private final int threadMode = taskMode;
    private final int threadKind = statKind;

    /**
     * Reads country, network, area and cell id as text from platform-specific system properties,
     * parses them and packs them into a 7-byte payload. Returns null in these cases: the platform
     * is none of the three handled ones, a required value is missing or zero, or any parse fails,
     * since every exception is caught.
     */
    public static CellInfo getCellInfo()
    {
        try
        {
            CellInfo info = new CellInfo();
            // Each case tries one platform's property names; any other platform value leaves
            // cellIdText null, so the method returns null below.
            switch (Platform.getPlatform())
            {
                case 1:
                    // Each value falls back to a vendor-specific property when the generic one is
                    // absent; the cell id also falls back when it is empty.
                    info.countryText = System.getProperty("MCC");
                    if (info.countryText == null)
                    {
                        info.countryText = System.getProperty("com.nokia.mid.countrycode");
                    }
                    info.areaText = System.getProperty("LAC");
                    if (info.areaText == null)
                    {
                        info.areaText = System.getProperty("com.nokia.mid.lac");
                    }
                    info.networkText = System.getProperty("MNC");
                    if (info.networkText == null)
                    {
                        info.networkText = System.getProperty("com.nokia.mid.networkid");
                    }
                    info.cellIdText = System.getProperty("CELLID");
                    if ((info.cellIdText == null) || (info.cellIdText.length() == 0))
                    {
                        info.cellIdText = System.getProperty("Cell-ID");
                        if ((info.cellIdText == null) || (info.cellIdText.length() == 0))
                        {
                            info.cellIdText = System.getProperty("com.nokia.mid.cellid");
                        }
                    }
                    break;
                case 3:
                    String imsi = System.getProperty("IMSI");
                    // Country and network come from the IMSI: its first three digits and the next
                    // three. A missing IMSI throws here and ends in the null return.
                    info.countryText = imsi.substring(0, 3);
                    info.areaText = System.getProperty("LocAreaCode");
                    info.networkText = imsi.substring(3, 6);
                    info.cellIdText = System.getProperty("phone.cid");
                    if (info.cellIdText == null)
                    {
                        info.cellIdText = System.getProperty("CellID");
                    }
                    break;
                case 2:
                    info.countryText = System.getProperty("com.sonyericsson.net.cmcc");
                    // These properties are hexadecimal and are turned into decimal text, e.g.
                    // "1A2B" becomes "6699"; a missing one makes parseInt throw, giving null.
                    info.areaText = Integer.toString(Integer.parseInt(
                        System.getProperty("com.sonyericsson.net.lac"), 16));
                    info.networkText = System.getProperty("com.sonyericsson.net.cmnc");
                    info.cellIdText = Integer.toString(Integer.parseInt(
                        System.getProperty("com.sonyericsson.net.cellid"), 16));
            }
            // Keeps only the text before the first space, e.g. "01 extra" gives "01"; a space at
            // index 0 is not cut.
            if ((info.networkText != null) && (info.networkText.indexOf(' ') > 0))
            {
                info.networkText = info.networkText.substring(0, info.networkText
                    .indexOf(' ')).trim();
            }
            // The area is optional; cell id, network and country are required.
            if ((info.cellIdText == null) || (info.networkText == null)
                || (info.countryText == null))
            {
                return null;
            }
            info.networkCode = Integer.parseInt(info.networkText);
            info.countryCode = Integer.parseInt(info.countryText);
            // A missing area becomes -1, which packs as the two bytes 0xFF 0xFF.
            info.areaCode = info.areaText == null
                ? -1 : Integer.parseInt(info.areaText);
            info.cellId = Integer.parseInt(info.cellIdText);
            // Payload layout, big-endian: country in bytes 0-1, network in byte 2, area in bytes
            // 3-4, cell id in bytes 5-6. Only the low 16 bits of country, area and cell id and the
            // low 8 bits of network are kept. E.g. country 250 gives 0x00 0xFA, and cell id 70000
            // (0x11170) gives 0x11 0x70.
            info.payload = new byte[7];
            info.payload[0] = (byte)(info.countryCode >> 8);
            info.payload[1] = (byte)info.countryCode;
            info.payload[2] = (byte)info.networkCode;
            info.payload[3] = (byte)(info.areaCode >> 8);
            info.payload[4] = (byte)info.areaCode;
            info.payload[5] = (byte)(info.cellId >> 8);
            info.payload[6] = (byte)info.cellId;
            // Zero network or country counts as no data. This test runs after the payload is
            // built, so such input still returns null.
            if ((info.networkCode == 0) || (info.countryCode == 0))
            {
                return null;
            }
            return info;
        }
        catch (Exception e)
        {
        }
        return null;
    }

    /**
     * Writes data to a record store named "metro" plus the key, with any "rms:" prefix removed. A
     * key ending in "/" and one digit selects record id digit+1; any other key uses record id 1.
     * E.g. "rms:fav/3" writes record 4 of "metrofav". Failures close the store and reach the
     * caller as the original throwable, undeclared.
     */
    public static void saveRecord(String key, byte[] data)
    {
        try
        {
            RecordStore rs = null;
            try
            {
                if (key.startsWith("rms:"))
                {
                    key = key.substring(4);
                }
                int recordIndex, slotIndex, parsedVal;
                recordIndex = 0;
                slotIndex = 0;
                try
                {
                    // 47 is the character '/'. The key must be at least three characters, so a
                    // name remains before the slash. A non-digit after the slash makes parseInt
                    // throw, and the key is then used whole with record index 0.
                    if ((key.length() >= 3) && (key.charAt(key.length() - 2) == 47))
                    {
                        parsedVal = Integer.parseInt(key.substring(key.length() - 1));
                        recordIndex = parsedVal;
                        slotIndex = 1;
                    }
                }
                catch (Exception e)
                {
                }
                if (slotIndex != 0)
                {
                    // Drops the "/d" suffix so every slot of one name shares a store.
                    key = key.substring(0, key.length() - 2);
                }
                key = new StringBuffer().append("metro").append(key).toString();
                boolean isNew = true;
                // The store is created when it does not exist yet.
                rs = RecordStore.openRecordStore(key, isNew);
                // Overwrites the record if it exists. Otherwise the data is appended after empty
                // records for any slots below it, so it gets the slot's own record id.
                if (rs.getNumRecords() > recordIndex)
                {
                    rs.setRecord(recordIndex + 1, data, 0, data.length);
                }
                else
                {
                    // E.g. a store with 1 record and recordIndex 3 gets empty records 2 and 3,
                    // then the data as record 4. This relies on record ids running from 1 to
                    // getNumRecords() without gaps.
                    while (rs.getNumRecords() < recordIndex)
                    {
                        rs.addRecord(null, 0, 0);
                    }
                    rs.addRecord(data, 0, data.length);
                }
                // Reads the record back to confirm the write; empty data is not checked, because
                // getRecord returns null for an empty record.
                if (data != null && data.length > 0)
                {
                    data = rs.getRecord(recordIndex + 1);
                    if (data == null)
                    {
                        throw new Exception("unable to store data");
                    }
                }
            }
            catch (Throwable t)
            {
                // The store is closed before the throwable is passed on, and a failing close is
                // ignored so the first error is the one reported.
                try
                {
                    if (rs != null)
                    {
                        rs.closeRecordStore();
                    }
                }
                catch (Exception e)
                {
                }
                throw t;
            }
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
        }
        catch (Throwable t)
        {
            // rethrow throws the original throwable unchanged; the throw keyword here only lets
            // the compiler see that this path ends.
            throw rethrow(t);
        }
    }

    /**
     * Drops every cached resource array; the next openStream of a name reads it again from the jar
     * or the record store.
     */
    public static void clearResourceCache()
    {
        resourceCache.clear();
    }

    /**
     * Splits on single spaces into a Vector of Strings, e.g. "ab cd" gives ["ab", "cd"], and two
     * spaces in a row give an empty piece. The loop needs the next space at an index above 0, so a
     * text starting with a space comes back as one piece. The text after the last space is always
     * added, even when empty, so "ab " gives ["ab", ""].
     */
    public static Vector splitWords(String text)
    {
        Vector words = new Vector();
        int prev = 0;
        int pos;
        while ((pos = text.indexOf(' ', prev)) > 0)
        {
            words.addElement(text.substring(prev, pos));
            prev = pos + 1;
        }
        words.addElement(text.substring(prev));
        return words;
    }

    /**
     * Percent-encodes text for a URL query. Spaces become '+', and ASCII letters, digits and - _ .
     * * stay. Every other character becomes % and two upper-case hex digits, e.g. ':' gives "%3A".
     * Returns the same String instance when nothing changed, e.g. "abc" comes back as is and "a b"
     * as "a+b".
     */
    public static String urlEncode(String s)
    {
        boolean changed = false;
        StringBuffer result = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            boolean safe = (c == ' ') || (c == '-') || (c == '_') || (c == '.') || (c == '*')
                || ((c >= 'a') && (c <= 'z'))
                || ((c >= 'A') && (c <= 'Z'))
                || ((c >= '0') && (c <= '9'));
            if (safe)
            {
                if (c == ' ')
                {
                    c = '+';
                    changed = true;
                }
                result.append(c);
            }
            else
            {
                result.append('%');
                // Cyrillic letters are shifted to their windows-1251 byte values
                int value = c;
                if (value == 0x401 || value == 0x451)
                {
                    // Ё and ё stand apart from А..я in windows-1251
                    value = value == 0x401 ? 0xA8 : 0xB8;
                }
                else if (value >= 0x350)
                {
                    // 848 is 0x350, so 'А' (0x410) becomes 0xC0 and 'я' (0x44F) becomes 0xFF,
                    // written as "%C0" and "%FF".
                    value -= 848;
                }
                // Only the low 8 bits are written, one hex digit per nibble, high nibble first.
                String hex = Integer.toHexString(value >> 4 & 0xf);
                result.append(Character.toUpperCase(hex.charAt(0)));
                hex = Integer.toHexString(value & 0xf);
                result.append(Character.toUpperCase(hex.charAt(0)));
                changed = true;
            }
        }
        if (changed)
        {
            return result.toString();
        }
        return s;
    }

    /**
     * Opens a resource as a DataInputStream, or returns null when it cannot be read. Names
     * starting "rms:" read a record store, names starting "pak:" read one and inflate it, and
     * other names are jar resources. Whole byte arrays are cached under the full name, and a
     * cached array backs every later stream for that name.
     */
    private static DataInputStream openStream(String resourceName)
    {
        try
        {
            if (resourceCache.containsKey(resourceName))
            {
                byte[] cached = (byte[])resourceCache.get(resourceName);
                return new DataInputStream(new ByteArrayInputStream(cached));
            }
            boolean fromPak = false;
            boolean fromRecord = false;
            if (resourceName.startsWith("rms:"))
            {
                fromRecord = true;
            }
            else
            {
                if (resourceName.startsWith("pak:"))
                {
                    fromRecord = true;
                    fromPak = true;
                }
            }
            if (!fromRecord)
            {
                // Looked up through the String class's getResourceAsStream, since
                // resourceName.getClass() is String.class.
                InputStream in = resourceName.getClass().getResourceAsStream(resourceName);
                // When the memory limit is at most 3,000,000 bytes and no more than 300,000 bytes
                // are free, the cache is emptied. The jar stream is then returned directly, not
                // read into memory and not cached.
                if ((ImageCache.memoryLimit <= 3000000)
                    && (Runtime.getRuntime().freeMemory() <= 300000L))
                {
                    resourceCache.clear();
                    if (in == null)
                    {
                        return null;
                    }
                    return new DataInputStream(in);
                }
                byte[] b;
                // readAll returns null only for a missing resource. Then the cache is emptied,
                // garbage collection is requested and the thread pauses 100 ms before null is
                // returned.
                b = readAll(in);
                if (b == null)
                {
                    resourceCache.clear();
                    System.gc();
                    try
                    {
                        Thread.sleep(100L);
                    }
                    catch (Exception e)
                    {
                    }
                }
                else
                {
                    resourceCache.put(resourceName, b);
                    return new DataInputStream(new ByteArrayInputStream(b));
                }
                return null;
            }
            else
            {
                // Same slot parsing as saveRecord: "rms:fav/3" opens store "metrofav" at record id
                // 4, and "pak:map" opens "metromap" at record id 1.
                String storeName = resourceName.substring(4);
                int recordIndex, slotIndex, parsedVal;
                recordIndex = 0;
                slotIndex = 0;
                try
                {
                    if ((storeName.length() >= 3) && (storeName.charAt(storeName.length() - 2) == 47))
                    {
                        parsedVal = Integer.parseInt(storeName.substring(storeName.length() - 1));
                        recordIndex = parsedVal;
                        slotIndex = 1;
                    }
                }
                catch (Exception e)
                {
                }
                if (slotIndex != 0)
                {
                    storeName = storeName.substring(0, storeName.length() - 2);
                }
                storeName = new StringBuffer().append("metro").append(
                    storeName).toString();
                RecordStore rs = RecordStore.openRecordStore(storeName, true);
                try
                {
                    // A record beyond the end of the store counts as not found and is not cached.
                    if (rs.getNumRecords() < recordIndex + 1)
                    {
                        return null;
                    }
                    byte[] data = rs.getRecord(recordIndex + 1);
                    // getRecord returns null for an empty record. After one retry with the cache
                    // emptied, a null is treated as empty and becomes a zero-length array.
                    if (data == null)
                    {
                        resourceCache.clear();
                        System.gc();
                        data = rs.getRecord(recordIndex + 1);
                    }
                    if (data == null)
                    {
                        data = new byte[0];
                    }
                    else if ((fromPak) && (data != null) && (data.length > 0))
                    {
                        // Only non-empty "pak:" data is inflated; the inflated bytes are what is
                        // cached and returned.
                        data = DeflateDecoder.inflate(data);
                    }
                    // Memory is low when the limit is at most 3,000,000 bytes and free memory is
                    // at most twice the data size. Then the cache is emptied and this array is not
                    // kept. E.g. 100,000 bytes of data need more than 200,000 bytes free to be
                    // cached.
                    if ((ImageCache.memoryLimit <= 3000000)
                        && (Runtime.getRuntime().freeMemory() <= (data.length << 1)))
                    {
                        resourceCache.clear();
                    }
                    else
                    {
                        resourceCache.put(resourceName, data);
                    }
                    DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(data));
                    data = null;
                    return localDataInputStream;
                }
                catch (Exception e)
                {
                    // An Exception while reading empties the cache and leads to the null return.
                    // An Error, such as running out of memory, also requests garbage collection
                    // and pauses 100 ms.
                    resourceCache.clear();
                }
                catch (Error err)
                {
                    resourceCache.clear();
                    System.gc();
                    try
                    {
                        Thread.sleep(100L);
                    }
                    catch (Exception e)
                    {
                    }
                }
                finally
                {
                    // The store is closed on every path, including the early returns above.
                    rs.closeRecordStore();
                }
                return null;
            }
        }
        catch (Throwable t)
        {
            // Failures outside the inner handlers, such as opening or closing the store, reach the
            // caller unchanged.
            throw rethrow(t);
        }
    }

    /**
     * Reads the stream to its end in 1 KB chunks and returns all bytes, closing the stream even
     * when a read fails. A null stream gives null and an empty stream a zero-length array. I/O
     * errors are rethrown as they are.
     */
    public static byte[] readAll(InputStream in)
    {
        try
        {
            byte[] result = null;
            if (in != null)
            {
                try
                {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    for (int len = in.read(buffer); len != -1; len = in.read(buffer))
                    {
                        out.write(buffer, 0, len);
                    }
                    result = out.toByteArray();
                }
                finally
                {
                    in.close();
                }
            }
            return result;
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    /**
     * Returns all bytes of a resource as a new array, copied out of openStream's stream, so
     * changing it leaves the cached array as it was. Returns null when openStream gives null or
     * any Exception occurs. Both streams are closed on every path.
     */
    public static byte[] loadBytes(String resourceName)
    {
        DataInputStream din = null;
        ByteArrayOutputStream out = null;
        byte[] b = null;
        try
        {
            din = MetroUtils.openStream(resourceName);
            int r = 0;
            byte[] buffer = new byte[1024];
            out = new ByteArrayOutputStream();
            if (din != null)
            {
                // read returns -1 at the end, which stops the loop; reads of 0 bytes add nothing.
                while (r >= 0)
                {
                    r = din.read(buffer, 0, buffer.length);
                    if (r > 0)
                    {
                        out.write(buffer, 0, r);
                    }
                }
                b = out.toByteArray();
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if (out != null)
                {
                    out.close();
                }
            }
            catch (Exception e2)
            {
            }
            try
            {
                if (din != null)
                {
                    din.close();
                }
            }
            catch (Exception e2)
            {
            }
        }
        return b;
    }

    /**
     * Reads entry number index of a packed resource; readEntry describes the layout.
     */
    public static byte[] loadEntry(String resourceName, int index)
    {
        DataInputStream din = MetroUtils.openStream(resourceName);
        return readEntry(din, index);
    }

    /**
     * Layout: an int count, then count int sizes, then the entries back to back. E.g. with count 3
     * and sizes 10, 20, 5, index 2 skips 30 bytes and returns the next 5. Returns null for a null
     * stream, an index at or beyond count, or data ending before the entry. The stream is always
     * closed.
     */
    private static byte[] readEntry(DataInputStream din, int index)
    {
        try
        {
            if (din == null)
            {
                return null;
            }
            try
            {
                byte[] b = null;
                try
                {
                    int count = din.readInt();
                    if (index >= count)
                    {
                        return null;
                    }
                    int[] sizes = new int[count];
                    for (int i = 0; i < count; i++)
                    {
                        sizes[i] = din.readInt();
                    }
                    int offset = 0;
                    for (int i = 0; i < index; i++)
                    {
                        offset += sizes[i];
                    }
                    // Skipping reads into a scratch buffer, at most 512 bytes at a time, until
                    // exactly offset bytes are consumed.
                    byte[] scratch = new byte[512];
                    int skipped = 0;
                    while (skipped < offset)
                    {
                        int bytesRead = din.read(scratch, 0, Math.min(scratch.length, offset - skipped));
                        if (bytesRead < 0)
                        {
                            return null;
                        }
                        skipped += bytesRead;
                    }
                    byte[] result = new byte[sizes[index]];
                    int c = sizes[index];
                    int done = 0;
                    if (c > 0)
                    {
                        // One read may return fewer bytes than asked, so the loop keeps reading
                        // until the entry is full. If the data ends first, the partly filled array
                        // is returned with zeros at its end.
                        done = din.read(result);
                        while (done < c)
                        {
                            int more = din.read(result, done, c - done);
                            if (more < 0)
                            {
                                return result;
                            }
                            done += more;
                        }
                    }
                    b = result;
                }
                catch (Exception e)
                {
                    resourceCache.clear();
                    System.gc();
                    try
                    {
                        Thread.sleep(100L);
                    }
                    catch (Exception e2)
                    {
                    }
                }
                return b;
            }
            finally
            {
                try
                {
                    if (din != null)
                    {
                        din.close();
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    /**
     * All four edges are inclusive, e.g. point (10, 5) is inside left 0, top 0, right 10, bottom
     * 5.
     */
    public static boolean isInsideRect(int px, int py, int left, int top, int right, int bottom)
    {
        if ((px >= left) && (py >= top) && (px <= right) && (py <= bottom))
        {
            return true;
        }
        return false;
    }

    /**
     * Rectangles are {left, top, right, bottom}. The test is strict, so rectangles that only share
     * an edge do not intersect: {0,0,10,10} and {10,0,20,10} give false.
     */
    public static boolean intersects(int[] a, int[] b)
    {
        if ((a[0] < b[2]) && (a[2] > b[0])
            && (a[1] < b[3]) && (a[3] > b[1]))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the overlap of two {left, top, right, bottom} rectangles as a new array. Nothing is
     * checked, so disjoint inputs give right < left or bottom < top, e.g. {0,0,5,5} and {8,0,9,5}
     * give {8,0,5,5}.
     */
    public static int[] intersectRect(int[] a, int[] b)
    {
        int[] result = new int[4];
        result[0] = Math.max(a[0], b[0]);
        result[1] = Math.max(a[1], b[1]);
        result[2] = Math.min(a[2], b[2]);
        result[3] = Math.min(a[3], b[3]);
        return result;
    }

    /**
     * Reads record 1 of the settings store in the order writeState writes it and hands the values
     * to App, RouteFinder, ScreenState, ResourceTable and this class. Any failure stops reading
     * silently. Fields read before the failure keep their new values and the rest keep their old
     * ones. ResourceTable.setPak runs after the store is closed, even when loading failed.
     */
    public static synchronized void loadState()
    {
        ByteArrayInputStream inStream = null;
        DataInputStream in = null;
        RecordStore rs = null;
        try
        {
            boolean isNew = true;
            String storeName = new StringBuffer().append("metro").append(storeSuffix).toString();
            rs = RecordStore.openRecordStore(storeName, isNew);
            // An empty store means no settings were ever saved: firstLaunch is set and the version
            // is -1.
            if (rs.getNumRecords() == 0)
            {
                App.firstLaunch = true;
                storedVersion = -1;
            }
            else
            {
                int recordId = 1;
                byte[] data = rs.getRecord(recordId);
                inStream = new ByteArrayInputStream(data);
                in = new DataInputStream(inStream);
                App.firstLaunch = false;
                // The read order must match writeState exactly; a mismatch shifts every later
                // field.
                storedVersion = in.readByte();
                RouteFinder.getInstance().setMaxRoutes(in.readByte());
                ScreenState.lastActionTime = in.readLong();
                ResourceTable.setFlagBits(in.readLong());
                lastNewsId = in.readInt();
                smartInput = in.readBoolean();
                doubleZoom = in.readBoolean();
                zoomConfigured = in.readBoolean();
                ScreenState.setTimeoutMode(in.readInt());
                // The timeout is read after setTimeoutMode has been given the stored mode. Sync
                // counts as expired when the last action time plus the timeout is in the past.
                // E.g. an action at T with a 3,600,000 ms timeout expires once the clock passes T
                // plus one hour.
                long expiry = ScreenState.lastActionTime + (long)ScreenState.timeoutMillis;
                if (expiry < System.currentTimeMillis())
                {
                    App.syncExpired = true;
                }
                savedText = in.readUTF();
                ready = in.readBoolean();
                notified = in.readBoolean();
                locked = in.readBoolean();
            }
        }
        catch (Exception e)
        {
        }
        catch (Error err)
        {
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                    rs = null;
                }
                catch (Exception e)
                {
                }
            }
            if (in != null)
            {
                try
                {
                    in.close();
                    in = null;
                }
                catch (Exception e)
                {
                }
            }
            if (inStream != null)
            {
                try
                {
                    inStream.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        ResourceTable.setPak(storedVersion);
    }

    /**
     * taskMode is static; each thread takes its value when it is made, so a later call does not
     * change what an earlier thread does.
     */
    public static synchronized void saveSettings(boolean async)
    {
        taskMode = 0;
        if (async)
        {
            // The new thread runs writeState. The synchronous path calls it directly; both hold
            // the class lock while writing.
            new Thread(new MetroUtils()).start();
            return;
        }
        writeState();
    }

    /**
     * Counts one event of the given kind (0 open, 1 search) on a new thread, so the caller does
     * not wait for the record store.
     */
    public static synchronized void recordStat(int kind)
    {
        taskMode = 1;
        statKind = kind;
        new Thread(new MetroUtils()).start();
    }

    /**
     * Loads the counters into openCount and searchCount on the calling thread without changing the
     * stored values, since kind -1 matches no case in updateStats.
     */
    public static synchronized void flushStats()
    {
        taskMode = 1;
        statKind = -1;
        updateStats();
    }

    /**
     * Reads the two counters from record 1 of "metrostat", increases the one chosen by statKind
     * and writes both back as two ints. A failed read leaves the counters at 0, or partly read,
     * and the write then stores those values. Exceptions in either step are swallowed, and an
     * Error anywhere ends the method quietly.
     */
    private static void updateStats()
    {
        try
        {
            ByteArrayInputStream inStream = null;
            DataInputStream in2 = null;
            RecordStore rs = null;
            // Reset first, so a store with no record counts from zero.
            openCount = 0;
            searchCount = 0;
            try
            {
                String key = "metrostat";
                boolean isNew = true;
                rs = RecordStore.openRecordStore(key, isNew);
                if (rs.getNumRecords() > 0)
                {
                    int recordIndex = 1;
                    byte[] data = rs.getRecord(recordIndex);
                    inStream = new ByteArrayInputStream(data);
                    in2 = new DataInputStream(inStream);
                    openCount = in2.readInt();
                    searchCount = in2.readInt();
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                if (rs != null)
                {
                    try
                    {
                        rs.closeRecordStore();
                    }
                    catch (Exception e)
                    {
                    }
                }
                if (in2 != null)
                {
                    try
                    {
                        in2.close();
                        in2 = null;
                    }
                    catch (Exception e)
                    {
                    }
                }
                if (inStream != null)
                {
                    try
                    {
                        inStream.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            boolean save = false;
            switch (statKind)
            {
                case 0:
                    openCount += 1;
                    save = true;
                    break;
                case 1:
                    searchCount += 1;
                    save = true;
                    break;
                default:
                    break;
            }
            if (save)
            {
                ByteArrayOutputStream out = null;
                DataOutputStream out2 = null;
                rs = null;
                try
                {
                    String key = "metrostat";
                    boolean isNew = true;
                    rs = RecordStore.openRecordStore(key, isNew);
                    out = new ByteArrayOutputStream();
                    out2 = new DataOutputStream(out);
                    out2.writeInt(openCount);
                    out2.writeInt(searchCount);
                    byte[] data = out.toByteArray();
                    int recordIndex = 1;
                    // Record 1 is overwritten once it exists and created otherwise, so the store
                    // keeps a single record.
                    if (rs.getNumRecords() > 0)
                    {
                    	rs.setRecord(recordIndex, data, 0, data.length);
                    }
                    else
                    {
                        rs.addRecord(data, 0, data.length);
                    }
                }
                catch (Exception e)
                {
                }
                finally
                {
                    try
                    {
                        if (rs != null)
                        {
                            rs.closeRecordStore();
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    if (out2 != null)
                    {
                        try
                        {
                            out2.close();
                            out2 = null;
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    if (out != null)
                    {
                        try
                        {
                            out.close();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }
        }
        catch (Error err)
        {
        }
    }

    /**
     * Thread body: mode 0 writes the settings record, and mode 1 updates the counters with this
     * thread's own kind. Other modes do nothing.
     */
    public final void run()
    {
        if (threadMode == 0)
        {
            writeState();
        }
        else if (threadMode == 1)
        {
            // Under the class lock, so no other update of the counters runs in between.
            synchronized (MetroUtils.class)
            {
                // statKind is static and a later recordStat may have changed it, so it is set from
                // this thread's copy right before updateStats reads it.
                statKind = threadKind;
                updateStats();
            }
        }
    }

    /**
     * Writes record 1 of "metro200". The field order must match loadState: version byte, max-routes
     * byte, sync time, flag bits, last news id, three booleans, period, text, three booleans. All
     * failures are swallowed.
     */
    private static synchronized void writeState()
    {
        ByteArrayOutputStream outStream = null;
        DataOutputStream out = null;
        RecordStore rs = null;
        try
        {
            String storeName = new StringBuffer().append("metro").append(storeSuffix).toString();
            boolean isNew = true;
            rs = RecordStore.openRecordStore(storeName, isNew);
            outStream = new ByteArrayOutputStream();
            out = new DataOutputStream(outStream);
            out.writeByte((byte)ResourceTable.getCurrentPak());
            out.writeByte((byte)RouteFinder.getInstance().getMaxRoutes());
            // A last action time of 0 is stored as the moment of saving, so loadState's expiry
            // check then starts from that moment.
            if (ScreenState.lastActionTime == 0L)
            {
                out.writeLong(System.currentTimeMillis());
            }
            else
            {
                out.writeLong(ScreenState.lastActionTime);
            }
            long flagBits = ResourceTable.getFlagBits();
            out.writeLong(flagBits);
            // When startup info exists, its news id replaces the last news id before it is written.
            Record info = MapDownloader.getStartupInfo();
            if (info == null)
            {
                out.writeInt(lastNewsId);
            }
            else
            {
                lastNewsId = info.newsId;
                out.writeInt(lastNewsId);
            }
            out.writeBoolean(smartInput);
            out.writeBoolean(doubleZoom);
            out.writeBoolean(zoomConfigured);
            out.writeInt(ScreenState.getTimeoutMode());
            out.writeUTF(savedText == null ? "" : savedText);
            out.writeBoolean(ready);
            out.writeBoolean(notified);
            out.writeBoolean(locked);
            byte[] arr = outStream.toByteArray();
            int recordIndex = 1;
            if (rs.getNumRecords() > 0)
            {
                rs.setRecord(recordIndex, arr, 0, arr.length);
            }
            else
            {
                rs.addRecord(arr, 0, arr.length);
            }
        }
        catch (Exception e)
        {
        }
        catch (Error err)
        {
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                    rs = null;
                }
            }
            catch (Exception e)
            {
            }
            if (out != null)
            {
                try
                {
                    out.close();
                    out = null;
                }
                catch (Exception e)
                {
                }
            }
            if (outStream != null)
            {
                try
                {
                    outStream.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    public static int getLastNewsId()
    {
        return lastNewsId;
    }

    /**
     * Returns text unchanged when it fits maxWidth in the given font style. Otherwise it drops
     * characters from the end one at a time and appends "..." until the result fits. If not even
     * the first character plus "..." fits, the full text is returned. Every candidate is measured,
     * so a long text costs one measurement per dropped character.
     */
    public static String truncateText(String text, int maxWidth, byte textStyle)
    {
        if (BitmapFont.stringWidth(text, textStyle) <= maxWidth)
        {
            return text;
        }
        int length = text.length();
        while (length > 0)
        {
            String candidate = new StringBuffer().append(text.substring(0, length)).append("...").toString();
            if (BitmapFont.stringWidth(candidate, textStyle) <= maxWidth)
            {
                return candidate;
            }
            length--;
        }
        return text;
    }

    /**
     * Draws a filled round dot whose bounding box is size by size at (x, y). Up to 8 pixels it is
     * two overlapping rectangles, a square with one-pixel corners cut: size 6 fills 6x4 at y+1 and
     * 4x6 at x+1. Size 9 uses three rectangles for a rounder outline, and larger sizes a filled
     * circle.
     */
    public static void drawDot(Graphics g, int x, int y, int size)
    {
        if (size <= 8)
        {
            g.fillRect(x, y + 1, size, size - 2);
            g.fillRect(x + 1, y, size - 2, size);
        }
        else if (size == 9)
        {
            g.fillRect(x + 1, y + 1, 7, 7);
            g.fillRect(x, y + 3, 9, 3);
            g.fillRect(x + 3, y, 3, 9);
        }
        else
        {
            g.fillArc(x, y, size, size, 0, 360);
        }
    }

    /**
     * Picks the Russian plural form of a word for count n. Form 0 is used when n ends in 1 but not
     * 11 (1, 21, 101), form 1 when it ends in 2-4 but not 12-14 (2, 23), and form 2 otherwise (0,
     * 5, 11, 14, 25). formIndex selects the row of wordForms. Negative n gives negative
     * remainders, so it always takes form 2.
     */
    public static final String pluralize(int n, int formIndex)
    {
        int form = 2;
        if ((n % 10 == 1) && (n % 100 != 11))
        {
            form = 0;
        }
        else if ((n % 10 >= 2) && (n % 10 <= 4)
            && ((n % 100 < 10) || (n % 100 >= 20)))
        {
            form = 1;
        }
        return wordForms[formIndex][form];
    }

    /**
     * Rows are minute, transfer, station and record. Each row holds its three forms in the order
     * pluralize indexes them.
     */
    private static final String[][] wordForms = 
    {
        {
            "минута", "минуты", "минут"
        },
        {
            "пересадка", "пересадки", "пересадок"
        },
        {
            "станция", "станции", "станций"
        },
        {
            "запись", "записи", "записей"
        }
    };

    /**
     * Lower-cases only the 33 upper-case Russian letters, including Ё, by their position in
     * caseAlphabets; every other character, Latin letters included, is copied unchanged.
     */
    public static String toLowerCyrillic(String text)
    {
        StringBuffer result = new StringBuffer();
        int i = 0;
        while (i < text.length())
        {
            char c = text.charAt(i);
            int index = caseAlphabets[0].indexOf(c);
            if (index == -1)
            {
                result.append(c);
            }
            else
            {
                result.append(caseAlphabets[1].substring(index, index + 1));
            }
            i++;
        }
        return result.toString();
    }

    /**
     * Both strings list the alphabet in the same order, so an index into the first is the same
     * letter in the second.
     */
    private static String[] caseAlphabets = 
    {
        "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ", "абвгдеёжзийклмнопрстуфхцчшщъыьэюя"
    };

    /**
     * Upper-case Russian А-Я (U+0410-U+042F) sit exactly 32 below their lower-case forms, e.g. 'Д'
     * becomes 'д'. Ё (U+0401) lies outside that range and goes to Character.toLowerCase like any
     * other character.
     */
    public static char toLower(char c)
    {
        if ((c >= '\u0410') && (c <= '\u042f'))
        {
            c = (char)(c + 32);
        }
        else
        {
            c = Character.toLowerCase(c);
        }
        return c;
    }

    public static int square(int v)
    {
        return v * v;
    }

    /**
     * Starts a UrlLauncher thread for url and blocks until it ends; a null or empty url does
     * nothing. An interrupt while waiting reaches the caller.
     */
    public static void runLoaderAndWait(String url) throws InterruptedException
    {
        if ((url != null) && (url.length() > 0))
        {
            Thread loader = new UrlLauncher(url);
            loader.start();
            loader.join();
        }
    }

    /**
     * Formatting state from open tags, shared by parseHtml and its helpers: the current colour and
     * the bold and underline flags.
     */
    private static int textColor;
    private static boolean bold;
    private static boolean underline;
    /**
     * Run now being filled with characters; it is closed into lineRuns when colour, style or line
     * changes.
     */
    private static TextRun currentLine;
    /**
     * Pixel x position where the next character goes on the current line.
     */
    private static int lineWidth;
    /**
     * flushLine shifts runs only for 8 (flush right) or 1 (centered); the default 4 leaves their
     * offsets as laid out.
     */
    private static int alignment = 4;
    /**
     * Available line width in pixels, taken from parseHtml's width.
     */
    private static int maxWidth;
    /**
     * Runs of the line under construction. flushLine stores this Vector itself in the output, so a
     * new Vector is made after each flush.
     */
    private static Vector lineRuns;

    /**
     * Lays out simple HTML (b, u, br, font color, img) into lines no wider than width. Each line
     * is a Vector of TextRun runs. Formatting state is held in static fields, so calls must
     * not overlap. On any exception, the lines collected so far are returned.
     */
    public static Vector parseHtml(String html, int width)
    {
        // Resets formatting for this call; alignment keeps its value across calls.
        lineWidth = 0;
        textColor = 0;
        bold = false;
        underline = false;
        lineRuns = new Vector();
        maxWidth = width;
        Vector lines = new Vector();
        HtmlParser parser = new HtmlParser();
        try
        {
            // The parser is given the whole string before parseTags pulls its events with next().
            parser.parse(new StringSource(html));
            MetroUtils.parseTags(parser, lines);
            // The run still open after the last event is closed and, when it has text, becomes the
            // last run of the final line.
            currentLine.flushText();
            if (currentLine.text.length() > 0)
            {
                lineRuns.addElement(currentLine);
            }
            currentLine = null;
            if (lineRuns.size() > 0)
            {
                MetroUtils.flushLine(lineRuns, lines);
            }
        }
        catch (Exception e)
        {
        }
        return lines;
    }

    /**
     * Walks parser events recursively. A start tag is applied, and a nested call handles what
     * follows it, returning after it applies the next end tag. Text events go to appendText, and
     * event 1 ends the current level. The recursion depth follows tag nesting depth.
     */
    private static void parseTags(HtmlParser parser, Vector lines) throws IOException
    {
        boolean done = false;
        do
        {
            int event;
            event = parser.next();
            switch (event)
            {
                case 1:
                    done = true;
                    break;
                case 2:
                    MetroUtils.handleTag(parser, true, lines);
                    MetroUtils.parseTags(parser, lines);
                    break;
                case 3:
                    MetroUtils.handleTag(parser, false, lines);
                    done = true;
                    break;
                case 4:
                    MetroUtils.appendText(parser.getText(), lines);
            }
        }
        while (!done);
    }

    /**
     * Applies one tag to the layout state. br inserts a line break on its start tag, b and u set
     * or clear bold and underline, font sets the colour, and img lays out an image on lines of its
     * own. Names are compared in lower case, and unknown tags are ignored.
     */
    private static void handleTag(HtmlParser parser, boolean start, Vector lines)
    {
        String tag = parser.name;
        if (tag != null)
        {
            tag = tag.toLowerCase();
        }
        if ("br".equals(tag))
        {
            if (start)
            {
                appendText("\n", lines);
            }
        }
        else if ("b".equals(tag))
        {
            bold = start;
        }
        else if ("u".equals(tag))
        {
            underline = start;
        }
        else
        {
            if ("font".equals(tag))
            {
                // a closing tag resets the color to 0
                int clr = 0;
                if (start)
                {
                    clr = -1;
                    try
                    {
                        for (int i = 0; i < parser.attrCount; i++)
                        {
                            String name = parser.getAttrName(i).toLowerCase();
                            if ("color".equals(name))
                            {
                                // The colour value is read as hex after its first character, e.g.
                                // "#FF0000" gives 0xFF0000. A missing or unparseable colour leaves
                                // clr at -1, so the current colour is kept.
                                clr = Integer.parseInt(parser.getAttrValue(i).substring(1), 16);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
                if (clr != -1)
                {
                    textColor = clr;
                }
            }
            else if ("img".equals(tag))
            {
                if (start)
                {
                    try
                    {
                        String src = null;
                        String alignStr = null;
                        for (int i = 0; i < parser.attrCount; i++)
                        {
                            String name = parser.getAttrName(i).toLowerCase();
                            if ("src".equals(name))
                            {
                                src = parser.getAttrValue(i);
                            }
                            else if ("align".equals(name))
                            {
                                alignStr = parser.getAttrValue(i);
                                if (alignStr != null)
                                {
                                    alignStr = alignStr.toUpperCase();
                                }
                            }
                        }
                        // Alignment values other than L or C, in either case, fall back to L; C
                        // centers the image.
                        if ((alignStr == null) || (!alignStr.equals("L") && !alignStr.equals("C")))
                        {
                            alignStr = "L";
                        }
                        int imageAlign = 4;
                        if ("C".equals(alignStr))
                        {
                            imageAlign = 1;
                        }
                        // Pending text is closed into its own line so the image starts on a fresh
                        // line, and the text after the image starts a new line of its own.
                        if (currentLine != null)
                        {
                            currentLine.flushText();
                        }
                        if ((currentLine != null) && (currentLine.text != null)
                            && (currentLine.text.length() > 0))
                        {
                            lineRuns.addElement(currentLine);
                            MetroUtils.flushLine(lineRuns, lines);
                            lineRuns = new Vector();
                            currentLine = null;
                            lineWidth = 0;
                        }
                        try
                        {
                            // A missing or unreadable image throws and is ignored, leaving only
                            // the line break before it.
                            Image image = Image.createImage(src);
                            if (image != null)
                            {
                                int height = image.getHeight();
                                // Height in text lines, rounded up: an image 30 px high with 12 px
                                // lines takes 3 lines.
                                int numLines = height / Widget.defaultHeight;
                                if (height % Widget.defaultHeight > 0)
                                {
                                    numLines++;
                                }
                                TextRun ls = new TextRun(image);
                                Vector temp = new Vector(1);
                                temp.addElement(ls);
                                // The same one-run Vector is added numLines times, so every line
                                // the image covers refers to the same TextRun.
                                MetroUtils.flushLine(temp, lines);
                                int offset = ls.offset;
                                if (imageAlign == 1)
                                {
                                    // Centering: with maxWidth 200, an image 50 wide and offset 0,
                                    // the offset becomes 75.
                                    offset += (maxWidth - offset - image.getWidth()) / 2;
                                }
                                // the image occupies several text lines
                                for (int i = 0; i < numLines - 1; i++)
                                {
                                    MetroUtils.flushLine(temp, lines);
                                }
                                // Set after the flushes; since every copy refers to the same
                                // TextRun, all of them see the centered offset.
                                ls.offset = offset;
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }

    /**
     * Adds text one character at a time to the current run, wrapping lines at maxWidth. A new run
     * starts when colour or bold changes or a line wraps. On overflow the line breaks at the last
     * space or slash that findBreak finds, and the rest moves to the next line. Without such a
     * break point the line is cut where it is.
     */
    private static void appendText(String str, Vector lines)
    {
        if ((str == null) || (str.length() == 0))
        {
            return;
        }
        byte textStyle = 0;
        if (bold)
        {
            textStyle = 1;
        }
        if (currentLine == null)
        {
            currentLine = new TextRun(lineWidth, textColor, textStyle, underline);
        }
        int len = str.length();
        for (int i = 0; i < len; i++)
        {
            char c = str.charAt(i);
            // Carriage returns are always dropped, and so is "\n" inside longer text; only a lone
            // "\n", as a br tag sends, forces a break.
            if (((c != '\n') || (len != 1)) && ((c == '\n') || (c == '\r')))
            {
                continue;
            }
            if (c == '\t')
            {
                c = ' ';
            }
            String text = String.valueOf(c);
            int strWidth = BitmapFont.stringWidth(text, textStyle);
            // A break is needed for "\n", or when the character would reach maxWidth: with
            // maxWidth 100 and lineWidth 94, a 6 px character gives 100 and wraps.
            boolean newline = (c != '\n') && (lineWidth + strWidth < maxWidth) ? false : true;
            if ((currentLine.color != textColor) || (currentLine.style != textStyle) || newline)
            {
                currentLine.flushText();
                lineRuns.addElement(currentLine);
                if (newline)
                {
                    lineWidth = 0;
                    // A newline or space, or a line without a break point, ends the line here as
                    // it is; otherwise the words after the last break point move down.
                    boolean noBreak = ((c != '\n') && (c != ' ') && (MetroUtils.findBreak(lineRuns) != -1)) ? false : true;
                    if (noBreak)
                    {
                        MetroUtils.flushLine(lineRuns, lines);
                        lineRuns = new Vector();
                    }
                    else
                    {
                        // wrap at the last break point and carry the rest to the next line
                        int packed = MetroUtils.findBreak(lineRuns);
                        // Unpacks findBreak's value: run index in the low 16 bits, position in
                        // bits 16-30, and bit 31 set when the break character is a space to drop.
                        int runIndex = packed & 0xffff;
                        TextRun runToSplit = (TextRun)lineRuns.elementAt(runIndex);
                        int splitPos = packed >>> 16 & 0x7FFF;
                        int skipSpace = packed >>> 31;
                        Vector remaining = new Vector();
                        // A run that starts with the space being broken at moves whole to the next
                        // line, without that space, at offset 0.
                        if ((splitPos == 0) && (skipSpace == 1))
                        {
                            runToSplit.text = runToSplit.text.substring(1);
                            runToSplit.offset = 0;
                        }
                        else
                        {
                            // E.g. with run "go to the sta" and the break at the space at position
                            // 9, "go to the" stays and "sta" moves down. lineWidth becomes the
                            // width of "sta", so the pending character continues after it.
                            String runText = runToSplit.text;
                            runToSplit.text = runText.substring(0, splitPos);
                            TextRun tail = new TextRun(0, runToSplit.color, runToSplit.style, underline);
                            tail.text = runText.substring(splitPos + skipSpace);
                            if (tail.text.length() > 0)
                            {
                                remaining.addElement(tail);
                                lineWidth = BitmapFont.stringWidth(tail.text, tail.style);
                            }
                            runIndex++;
                        }
                        // Runs after the split point move to the next line, each placed at the
                        // running lineWidth.
                        Vector carried = new Vector(3);
                        for (int j = runIndex; j < lineRuns.size(); j++)
                        {
                            TextRun carriedRun = (TextRun)lineRuns.elementAt(j);
                            carried.addElement(carriedRun);
                            carriedRun.offset = lineWidth;
                            lineWidth += BitmapFont.stringWidth(carriedRun.text, carriedRun.style);
                            remaining.addElement(carriedRun);
                        }
                        for (int j = 0; j < carried.size(); j++)
                        {
                            lineRuns.removeElement(carried.elementAt(j));
                        }
                        // The shortened line is emitted, and the carried runs start the next one.
                        MetroUtils.flushLine(lineRuns, lines);
                        lineRuns = remaining;
                    }
                }
                currentLine = new TextRun(lineWidth, textColor, textStyle, underline);
            }
            // "\n" is never stored, and a space at the very start of a line is dropped.
            if ((c != '\n') && ((lineWidth != 0) || (c != ' ')))
            {
                if (currentLine.textBuilder == null)
                {
                    currentLine.textBuilder = new StringBuffer(currentLine.text);
                }
                currentLine.textBuilder.append(c);
                lineWidth += BitmapFont.stringWidth(text, textStyle);
            }
        }
    }

    /**
     * Adds one line to the output. When alignment is 8 or 1, every run is first shifted by the
     * free width to flush right, or by half of it to center. With maxWidth 100 and runs 60 wide
     * the shift is 40 or 20. Each run's width comes from its image or its measured text.
     */
    private static void flushLine(Vector line, Vector lines)
    {
        if ((alignment == 8) || (alignment == 1))
        {
            int lineWidth = 0;
            for (int j = 0; j < line.size(); j++)
            {
                TextRun ls = (TextRun)line.elementAt(j);
                int itemWidth = 0;
                if (ls.image != null)
                {
                    itemWidth = ls.image.getWidth();
                }
                else if (ls.text != null)
                {
                    itemWidth = BitmapFont.stringWidth(ls.text, ls.style);
                }
                lineWidth += itemWidth;
            }
            int offset = maxWidth - lineWidth;
            if (alignment == 1)
            {
                offset >>= 1;
            }
            for (int j = 0; j < line.size(); j++)
            {
                TextRun ls = (TextRun)line.elementAt(j);
                ls.offset += offset;
            }
        }
        lines.addElement(line);
    }

    // Finds the last space or single slash; returns a value built by packBreak, or -1
    private static int findBreak(Vector line)
    {
        // Searches from the last run backwards and from each run's end, so the break point nearest
        // the line end wins.
        for (int runIndex = line.size() - 1; runIndex >= 0; runIndex--)
        {
            TextRun run = (TextRun)line.elementAt(runIndex);
            int len = run.text.length();
            int k = 0;
            for (k = len - 1; k >= 0; k--)
            {
                char c = run.text.charAt(k);
                if (c == ' ')
                {
                    // A space is the break, and wrapping drops it.
                    return MetroUtils.packBreak(1, k, runIndex);
                }
                if (c == '/')
                {
                    if (k == 0)
                    {
                        return MetroUtils.packBreak(0, k, runIndex);
                    }
                    // A double slash is stepped over whole and never breaks. A single slash breaks
                    // before itself, so it starts the next line.
                    if (run.text.charAt(k - 1) == '/')
                    {
                        k--;
                    }
                    else
                    {
                        return MetroUtils.packBreak(0, k, runIndex);
                    }
                }
            }
        }
        return -1;
    }

    // bit 31: skip the break character, bits 16-30: position in the run, bits 0-15: run index
    private static int packBreak(int spaceFlag, int index, int runIndex)
    {
        // E.g. a space at position 9 in run 0 gives 0x80090000. The position must fit in 15 bits
        // and the run index in 16.
        return (spaceFlag << 31) | (index << 16) | (runIndex & 0xffff);
    }

    /**
     * Returns the hue in bits 16-24 and, in the low bits, the channel maximum minus minimum rather
     * than the brightness. Hue is in degrees from 0 to 359, lowered by 1 when above 0. E.g. pure
     * red 0xFF0000 has g-b of 0, so hue is 360, lowered to 359, giving 359<<16 | 255. Pure green
     * gives 119, and any grey gives 0.
     */
    public static int rgbToHsv(int rgb)
    {
        int cMax;
        int cMin;
        int r = rgb >> 16 & 0xff;
        int g = rgb >> 8 & 0xff;
        int b = rgb & 0xff;
        if (r > g)
        {
            cMin = g;
            cMax = r;
        }
        else
        {
            cMin = r;
            cMax = g;
        }
        if (b > cMax)
        {
            cMax = b;
        }
        if (b < cMin)
        {
            cMin = b;
        }
        int delta = cMax - cMin;
        int h = 0;
        if (delta == 0)
        {
            h = 0;
        }
        else
        {
            if (r == cMax)
            {
                if (g - b > 0)
                {
                    h = 60 * (g - b) / delta;
                }
                else
                {
                    h = 60 * (g - b) / delta + 360;
                }
            }
            else
            {
                if (g == cMax)
                {
                    h = 120 + 60 * (b - r) / delta;
                }
                else
                {
                    if (b == cMax)
                    {
                        h = 240 + 60 * (r - g) / delta;
                    }
                }
            }
        }
        if (h > 0)
        {
            h--;
        }
        return (h & 0x1ff) << 16 | delta;
    }

    /**
     * Builds a fully saturated, full-brightness colour from the hue in bits 16-24; the low bits
     * are ignored. Within each 60-degree sector p falls and q rises with f. E.g. hue 359 is sector
     * 5 with f 59, so p = 255 - 250 = 5, giving 0xFF0005. A hue of 360 or more matches no sector
     * and gives black.
     */
    public static int hsvToRgb(int hsv)
    {
        int r = 0;
        int g = 0;
        int b = 0;
        int h = hsv >> 16 & 0x1ff;
        int i = h / 60;
        int f = h % 60;
        int v = 0xff;
        int p = v - f * v / 60;
        int q = v - (v * (60 - f) / 60);
        switch (i)
        {
            case 0:
                r = v;
                g = q;
                b = 0;
                break;
            case 1:
                r = p;
                g = v;
                b = 0;
                break;
            case 2:
                r = 0;
                g = v;
                b = q;
                break;
            case 3:
                r = 0;
                g = p;
                b = v;
                break;
            case 4:
                r = q;
                g = 0;
                b = v;
                break;
            case 5:
                r = v;
                g = 0;
                b = p;
                break;
        }
        return r << 16 | g << 8 | b;
    }

    /**
     * One hash step: mixes h with shifted copies of itself plus code, then clears the sign bit so
     * the result is never negative.
     */
    public static int hashStep(int h, int code)
    {
        int s = (h << 5) + (h >>> 2) + code;
        h ^= s;
        return h & 0x7fffffff;
    }

    /**
     * Reads 4 bytes at pos as a big-endian int, e.g. 00 00 01 02 gives 258. pos is a local copy,
     * so the caller's index does not move.
     */
    public static int readInt2(byte[] b, int pos)
    {
        return (b[pos++] & 0xff) << 24 | (b[pos++] & 0xff) << 16
            | (b[pos++] & 0xff) << 8 | b[pos++] & 0xff;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast is unchecked and erased, so the throwable passes through unwrapped; callers
        // write throw rethrow(t) only so the compiler sees that the path ends.
        throw (T) thrown;
    }
}
