package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import stubs.MapServer;

public class MapDownloadTest extends ServerJob {
    private boolean cutMap;

    /**
     * First launch: Озёрск is not in the jar; 27 -> 26 stores its map, which then opens with its stations.
     * A map that comes cut short is an error on 26, and the city stays without a map until it comes whole.
     */
    @Test
    public void downloadedCityOpensFromItsStoredSegments() throws Exception {
        server = new MapServer(new File("..")) {
            protected byte[] map(int id) throws IOException {
                byte[] map = super.map(id);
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
        assertContains("получить карту", shownError());
        assertFalse(ResourceTable.hasBitSet(2));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(9);

        cutMap = false;
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(26);
        Phone.waitScreen(9);
        assertTrue(ResourceTable.hasBitSet(2));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(4);
        assertEquals(2, ResourceTable.getCurrentPak());
        assertEquals(6, ResourceTable.items.size());
        assertEquals("Пристань", ((StationRecord) ResourceTable.items.elementAt(0)).stationName);
    }
}
