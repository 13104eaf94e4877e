package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapDownloadTest extends ServerJob {
    /** First launch: Озёрск is not in the jar; 27 -> 26 stores its map, which then opens with its stations. */
    @Test
    public void downloadedCityOpensFromItsStoredSegments() throws Exception {
        startApp();
        waitScreen(9);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitScreen(27);
        key(LEFT_SOFT);
        waitScreen(26);
        waitScreen(9);
        assertTrue(ResourceTable.hasBitSet(2));
        key(FIRE);
        waitScreen(4);
        assertEquals(2, ResourceTable.getCurrentPak());
        assertEquals(6, ResourceTable.items.size());
        assertEquals("Пристань", ((StationRecord) ResourceTable.items.elementAt(0)).stationName);
    }
}
