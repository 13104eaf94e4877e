package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapDownloadTest extends ServerJob {
    /** First launch: Озёрск is not in the jar; 27 -> 26 stores its map, which then opens with its stations. */
    @Test
    public void downloadedCityOpensFromItsStoredSegments() throws Exception {
        startApp();
        Phone.waitScreen(9);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(27);
        Phone.press(Phone.LEFT_SOFT);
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
