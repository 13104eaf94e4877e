/*
 * Gathers static helpers used across the program: reading a whole bundled resource or one chunk of
 * a packed resource, tests on rectangles stored as {left, top, right, bottom} arrays, saving and
 * restoring settings in a record store, fitting text to a width, Russian plural forms and Cyrillic
 * lowercasing. loadSettings and writeSettings use the same store name and the same record layout.
 * Both are synchronized on the class, so a background save started by saveSettings cannot
 * interleave with a load. An instance serves as the Runnable that saveSettings hands to a new
 * thread.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import ru.yandex.metro.App;

public final class Formatter implements Runnable {
    /**
     * Appended to "metro" to form the record store name. Load and write must build the same name,
     * or settings written by one are not found by the other.
     */
    private static final String storeSuffix = "102".startsWith("$") ? "" : "102";

    /**
     * Upper and lower case alphabets in matching order, so a letter's index in the first string
     * gives its lowercase form in the second. toLowerCyrillic relies on both strings having equal
     * length and order.
     */
    private static String[] cyrillicTables = new String[]{"АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ", "абвгдеёжзийклмнопрстуфхцчшщъыьэюя"};

    /**
     * Reads the whole resource in 1024-byte reads until the stream reports end with -1. Any
     * exception ends with null returned, including the NullPointerException from a missing
     * resource whose stream is null, so callers must check for null.
     */
    public static byte[] readResource(String name) {
        InputStream in = null;
        ByteArrayOutputStream out = null;
        byte[] data = null;

        try {
            in = App.instance.getClass().getResourceAsStream(name);
            byte[] buffer = new byte[1024];
            int read = 0;
            out = new ByteArrayOutputStream();

            // read starts at 0 so the loop runs at least once. A read of 0 writes nothing and
            // loops again.
            while (read >= 0) {
                read = in.read(buffer, 0, 1024);
                if (read > 0) {
                    out.write(buffer, 0, read);
                }
            }

            data = out.toByteArray();
        } catch (Exception e) {
            (new StringBuffer()).append("Exception in getData() fileName = ").append(name).toString();
        } finally {
            // Each close has its own try, so a failing close on one stream does not skip closing
            // the other.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }

            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }

        }

        return data;
    }

    /**
     * Reads one chunk of a packed resource: an int count, then count chunk sizes,
     * then the chunks one after another.
     */
    public static byte[] readResourceChunk(String name, int index) {
        // Returns null when index is not below the stored count, or on any exception such as a
        // stream that ends early.
        DataInputStream in = null;
        ByteArrayOutputStream out = null;
        byte[] data = null;

        try {
            in = new DataInputStream(App.instance.getClass().getResourceAsStream(name));
            int count = in.readInt();
            if (index < count) {
                int[] sizes = new int[count];

                for(int i = 0; i < count; ++i) {
                    sizes[i] = in.readInt();
                }

                int offset = 0;

                // Offset is the sum of the sizes before index. For sizes {100, 40, 60} and index
                // 2, offset is 140 and the chunk is the next 60 bytes.
                for(int i = 0; i < index; ++i) {
                    offset += sizes[i];
                }

                // Bytes before the requested chunk are read and discarded at most 16384 at a time,
                // so the skip needs no buffer as large as the offset.
                byte[] skipBuffer = new byte[16384];

                // skip the chunks before the requested one
                for(int skipped = 0; skipped != offset; skipped += in.read(skipBuffer, 0, Math.min(16384, offset - skipped))) {
                }

                int read = 0;
                byte[] chunk = new byte[sizes[index]];
                int remaining = sizes[index];
                out = new ByteArrayOutputStream();

                // Stops at end of stream or once the chunk's full size is read. out joins partial
                // reads in order, because one read may return fewer bytes than asked.
                while(read >= 0 && remaining > 0) {
                    read = in.read(chunk, 0, Math.min(remaining, chunk.length));
                    remaining -= read;
                    if (read > 0) {
                        out.write(chunk, 0, read);
                    }
                }

                data = out.toByteArray();
            }
        } catch (Exception e) {
            (new StringBuffer()).append("Exception in getData() fileName = ").append(name).toString();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }

            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }

        }

        return data;
    }

    /**
     * Edges are inclusive, so a point lying exactly on the right or bottom edge counts as inside.
     */
    public static boolean isPointInRect(int x, int y, int[] rect) {
        return isPointInBounds(x, y, rect[0], rect[1], rect[2], rect[3]);
    }

    public static boolean isPointInBounds(int x, int y, int left, int top, int right, int bottom) {
        if (x >= left && y >= top && x <= right && y <= bottom) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Comparisons are strict, so rectangles that only share an edge, such as {0,0,10,10} and
     * {10,0,20,10}, do not overlap, unlike the edge-inclusive point test.
     */
    public static boolean rectsOverlap(int[] first, int[] second) {
        if (first[0] < second[2] && first[2] > second[0] && first[1] < second[3] && first[3] > second[1]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The result is not checked for emptiness: {0,0,5,5} and {10,10,20,20} give {10,10,5,5}, with
     * left past right. A caller that needs a real rectangle must check rectsOverlap first.
     */
    public static int[] intersectRects(int[] first, int[] second) {
        int[] result = new int[4];
        result[0] = Math.max(first[0], second[0]);
        result[1] = Math.max(first[1], second[1]);
        result[2] = Math.min(first[2], second[2]);
        result[3] = Math.min(first[3], second[3]);
        return result;
    }

    /**
     * Opens the store, creating it if absent, and sets App.firstRun, the city, the route slots,
     * the install time and App.installExpired from record 1. Exceptions are swallowed, so a read
     * that fails partway keeps whatever values were set before the failure.
     */
    public static synchronized void loadSettings() {
        ByteArrayInputStream byteStream = null;
        DataInputStream in = null;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore((new StringBuffer()).append("metro").append(storeSuffix).toString(), true);
            // An empty store means first run. City 0 is loaded and nothing else is read, so route
            // slots and install time keep their defaults.
            if (store.getNumRecords() == 0) {
                App.firstRun = true;
                RouteData.load(0);
            } else {
                // The record layout, in the order writeSettings uses: city byte, route slot byte,
                // install time long.
                byte[] record = store.getRecord(1);
                byteStream = new ByteArrayInputStream(record);
                in = new DataInputStream(byteStream);
                App.firstRun = false;
                RouteData.load(in.readByte());
                RoutePlanner.getInstance().setRouteSlots(in.readByte());

                InstallInfo.installTime = in.readLong();
                // older than 93 days
                if (InstallInfo.installTime + 8035200000L < System.currentTimeMillis()) {
                    App.installExpired = true;
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                // store is null if opening failed. The NullPointerException that follows is
                // caught, and the streams below are still closed.
                store.closeRecordStore();
            } catch (Exception e) {
            }

            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }

            if (byteStream != null) {
                try {
                    byteStream.close();
                } catch (Exception e) {
                }
            }

        }

    }

    /**
     * true runs the write on a new thread so the caller does not wait on record-store I/O. false
     * writes on the calling thread. Both paths end in writeSettings.
     */
    public static void saveSettings(boolean inBackground) {
        if (inBackground) {
            Thread thread = new Thread(new Formatter());
            thread.start();
        } else {
            writeSettings();
        }

    }

    public void run() {
        writeSettings();
    }

    private static synchronized void writeSettings() {
        ByteArrayOutputStream byteStream = null;
        DataOutputStream out = null;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore((new StringBuffer()).append("metro").append(storeSuffix).toString(), true);
            byteStream = new ByteArrayOutputStream();
            out = new DataOutputStream(byteStream);
            out.writeByte((byte)RouteData.getCityIndex());
            out.writeByte((byte)RoutePlanner.getInstance().getRouteSlots());
            // An installTime of 0 means none was loaded, so the current time is written as the
            // install time. InstallInfo.installTime itself is not changed here.
            if (InstallInfo.installTime == 0L) {
                out.writeLong(System.currentTimeMillis());
            } else {
                out.writeLong(InstallInfo.installTime);
            }

            byte[] record = byteStream.toByteArray();
            // The store keeps a single record. The first save adds it as record 1 and later saves
            // overwrite it, which matches getRecord(1) in loadSettings.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }

            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }

            if (byteStream != null) {
                try {
                    byteStream.close();
                } catch (Exception e) {
                }
            }

        }

    }

    /**
     * Removes one character at a time from the end until the prefix plus "..." fits, measuring
     * once per step. If not even one character plus "..." fits, the original text is returned,
     * still wider than maxWidth.
     */
    public static String truncateWithEllipsis(String text, int maxWidth, byte style) {
        if (Fonts.measureWidthStyled(text, style) <= maxWidth) {
            return text;
        } else {
            int length = text.length();

            while(length > 0) {
                String candidate = (new StringBuffer()).append(text.substring(0, length)).append("...").toString();
                if (Fonts.measureWidthStyled(candidate, style) <= maxWidth) {
                    return candidate;
                }

                --length;
            }

            return text;
        }
    }

    /**
     * Works like truncateWithEllipsis but without the suffix. It returns the longest prefix that
     * fits, or the whole text if no prefix fits.
     */
    public static String truncateText(String text, int maxWidth, byte style) {
        if (Fonts.measureWidthStyled(text, style) <= maxWidth) {
            return text;
        } else {
            int length = text.length();

            while(length > 0) {
                String candidate = text.substring(0, length);
                if (Fonts.measureWidthStyled(candidate, style) <= maxWidth) {
                    return candidate;
                }

                --length;
            }

            return text;
        }
    }

    /**
     * unit 0 selects minute forms and any other value selects transfer forms. Counts 5 to 20 take
     * the plural. Otherwise the last digit decides: 1 gives the singular, 2 to 4 the paucal form,
     * and the rest the plural. So 21 gives минута, 23 gives минуты and 12 gives минут.
     */
    public static final String pluralizeUnit(int count, int unit) {
        String digits = Integer.toString(count);
        char lastDigit = digits.charAt(digits.length() - 1);
        return count >= 5 && count <= 20 ? (unit == 0 ? "минут" : "пересадок") : (lastDigit == '0' || lastDigit == '5' || lastDigit == '6' || lastDigit == '7' || lastDigit == '8' || lastDigit == '9' ? (unit == 0 ? "минут" : "пересадок") : (lastDigit == '1' ? (unit == 0 ? "минута" : "пересадка") : (lastDigit == '2' || lastDigit == '3' || lastDigit == '4' ? (unit == 0 ? "минуты" : "пересадки") : (unit == 0 ? "минут" : "пересадок"))));
    }

    /** Lowercases Cyrillic letters; other characters are kept as they are. */
    public static String toLowerCyrillic(String text) {
        StringBuffer buffer = new StringBuffer();

        for(int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            int index;
            // A character found in the uppercase table is replaced by the one at the same index in
            // the lowercase table. For example, Ё at index 6 becomes ё.
            if ((index = cyrillicTables[0].indexOf(ch)) == -1) {
                buffer.append(ch);
            } else {
                buffer.append(cyrillicTables[1].substring(index, index + 1));
            }
        }

        return buffer.toString();
    }

    /**
     * Values above 46340 in magnitude overflow int.
     */
    public static int square(int value) {
        return value * value;
    }

    /**
     * Starts a LinkOpener for url and blocks the calling thread until it ends. An interrupt during
     * join is passed to the caller.
     */
    public static void runInThreadAndWait(String url) throws InterruptedException {
        LinkOpener opener = new LinkOpener(url);
        opener.start();
        opener.join();
    }
}
