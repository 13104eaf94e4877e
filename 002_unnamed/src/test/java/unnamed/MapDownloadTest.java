package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

import stubs.MapServer;

public class MapDownloadTest extends ServerJob {
    /**
     * Read by the server on every request, so changing it between the two downloads changes what
     * the second one gets.
     */
    private boolean cutMap;

    /**
     * First launch: Озёрск is not in the jar; 27 -> 26 stores its map, which then opens with its stations.
     * A map that comes cut short is an error on 26, and the city stays without a map until it comes whole.
     * The stored segments are gzip members, which DeflateDecoder unpacks: first one whose repeat code runs on from the
     * literal/length code lengths into the distance code lengths, as the format allows (zlib never writes one).
     */
    @Test
    public void downloadedCityOpensFromItsStoredSegments() throws Exception {
        // last block, dynamic (2); 257 + 1 literal/length codes, 1 + 3 distance codes, 4 + 12 code length codes
        byte[] abababa = gzip("ABABA", "1" + lsb(2, 2) + lsb(1, 5) + lsb(3, 5) + lsb(12, 4)
                // their lengths, in the order 16 17 18 0 8 7 9 6 10 5 11 4 12 3 13 2: 2 is "0", 16 "10", 18 "11"
                + lsb(2, 3) + lsb(0, 3) + lsb(2, 3) + lsb(0, 12 * 3) + lsb(1, 3)
                // 65 zeros, 2 for 'A' and 'B', 189 zeros, 2 for the end, then 16 repeats that 2 five times:
                // for code 257 and on into the 4 distance codes
                + "11" + lsb(54, 7) + "0" + "0" + "11" + lsb(127, 7) + "11" + lsb(40, 7) + "0" + "10" + lsb(2, 2)
                // 'A' 00, 'B' 01, 257 (length 3) 11, distance code 1 (2 back) 01, end 10
                + "00" + "01" + "11" + "01" + "10");
        // The JDK's own GZIPInputStream first shows that the hand-built member is valid gzip.
        byte[] jdk = new byte[5];
        new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(abababa))).readFully(jdk);
        assertEquals("ABABA", new String(jdk, "US-ASCII"));
        // DeflateDecoder must give the same five bytes as the JDK.
        assertEquals("ABABA", new String(DeflateDecoder.inflate(abababa), "US-ASCII"));

        // Replaced before startApp, so the app talks to this server.
        server = new MapServer(new File("..")) {
            protected byte[] map(int id) throws IOException {
                byte[] map = super.map(id);
                // The map loses its last 10 bytes and arrives short; a missing map (null) passes
                // through unchanged.
                return cutMap && map != null ? Arrays.copyOf(map, map.length - 10) : map;
            }
        };
        server.settings.setProperty("delay", "0");
        cutMap = true;
        startApp();
        Phone.waitScreen(9);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(27);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(26);
        // A short map is an error on 26, not a stored city.
        assertContains("получить карту", shownError());
        assertFalse(ResourceTable.hasBitSet(2));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(9);

        cutMap = false;
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // This time FIRE leads straight to 26, with no 27 to confirm.
        Phone.waitScreen(26);
        // After storing the map, the app returns to the city list.
        Phone.waitScreen(9);
        assertTrue(ResourceTable.hasBitSet(2));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(4);
        // Pak 2 is Озёрск, the third row.
        assertEquals(2, ResourceTable.getCurrentPak());
        assertEquals(6, ResourceTable.items.size());
        assertEquals("Пристань", ((StationRecord) ResourceTable.items.elementAt(0)).stationName);
    }

    /** n bits of value, least significant first, as the format sends all but Huffman codes. */
    private static String lsb(int value, int n) {
        StringBuilder b = new StringBuilder();
        // Bit i of value for i from 0, e.g. lsb(2, 2) is "01" and lsb(12, 4) is "0011".
        for (int i = 0; i < n; i++) b.append(value >> i & 1);
        return b.toString();
    }

    /** A gzip member of the deflate bits (in the order they are sent) that hold text. */
    private static byte[] gzip(String text, String bits) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 10-byte header: magic 1f 8b, method 8 (deflate), no flags, zero time, no extra
        // flags, OS 0xff (unknown).
        out.write(new byte[] {0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 0, (byte) 0xff});
        // Eight bits a byte, the first in bit 0; a last short byte is padded with zero bits.
        for (int i = 0; i < bits.length(); i += 8) {
            int b = 0;
            for (int j = 0; j < 8 && i + j < bits.length(); j++) b |= (bits.charAt(i + j) - '0') << j;
            out.write(b);
        }
        CRC32 crc = new CRC32();
        crc.update(text.getBytes("US-ASCII"));
        // The trailer: the CRC-32 of the text, then its length, each as 4 bytes least significant
        // first.
        for (long v : new long[] {crc.getValue(), text.length()}) {
            // write keeps only the low 8 bits of each shifted value.
            for (int i = 0; i < 32; i += 8) out.write((int) (v >> i));
        }
        return out.toByteArray();
    }
}
