/*
 * Loads pak 0 through ResourceTable and checks the city's name, its two lines, its seven stations
 * and its links. It reads each station's code, name, genitive name, position and connections. It
 * also loads pak 4, which has a fitted map and six stations but no links, so it has no routes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 7: the jar's sample city, read through the part's own loader. */
public class SampleCityTest {

    @Test
    public void resourceTableReadsTheSampleCitysLinesStationsAndLinks() {
        Phone.boot();
        ResourceTable.setPak(0);
        assertEquals(0, ResourceTable.getCurrentPak());
        assertEquals("Новоград", ResourceTable.getPakName());
        assertTrue(ResourceTable.hasRoutes(0) && ResourceTable.hasFittedMap(0));
        // Two entries, one per line, which findEntry looks up by ids 1 and 2.
        assertEquals(2, ResourceTable.getEntries().size());
        assertEquals("Центральная", ResourceTable.findEntry(1).title);
        assertEquals("Заречной", ResourceTable.findEntry(2).genitiveName);

        String[] names = new String[ResourceTable.items.size()];
        for (int i = 0; i < names.length; i++) {
            StationRecord s = (StationRecord) ResourceTable.items.elementAt(i);
            // Each station's code equals its index in items, which the route finder's link numbers
            // rely on.
            assertEquals(i, s.stationCode);
            names[i] = s.stationName;
        }
        assertArrayEquals(new String[] {"Северная", "Площадь Победы", "Театральная", "Речной вокзал", "Пушкинская",
                "Парковая", "Рыночная"}, names);
        StationRecord theatre = (StationRecord) ResourceTable.items.elementAt(2);
        assertEquals("Театральной", theatre.genitiveName);
        assertEquals(150, theatre.x);
        assertEquals(310, theatre.y);
        // Площадь Победы (1) connects only to Пушкинская (4), the same pair as the 60-second link
        // 1-4.
        assertArrayEquals(new int[] {4}, ((StationRecord) ResourceTable.items.elementAt(1)).connections);

        StringBuffer links = new StringBuffer();
        for (int i = 0; i < ResourceTable.cells.size(); i++) {
            LinkRecord link = (LinkRecord) ResourceTable.cells.elementAt(i);
            links.append(link.fromStation).append('-').append(link.toStation).append(' ').append(link.travelTime).append(';');
        }
        // Links 0-1-2-3 and 4-5-6 run along the two lines, and 1-4 and 3-6 join them. Times are in
        // seconds.
        assertEquals("0-1 150;1-2 120;2-3 180;4-5 150;5-6 150;1-4 60;3-6 90;", links.toString());

        ResourceTable.setPak(4);
        assertEquals(6, ResourceTable.items.size());
        assertEquals(0, ResourceTable.cells.size());
        // Pak 4 has a map that fits but no links, so routes are off for it.
        assertTrue(!ResourceTable.hasRoutes(4) && ResourceTable.hasFittedMap(4));
    }
}
