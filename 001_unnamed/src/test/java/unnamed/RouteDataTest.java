/*
 * Starts App so that the jar's resources can be read, then runs RouteData's loader against the
 * bundled data: first the city index with names, tile size and per-city map sizes, then three
 * cities. The sample city's lines, stations and links are turned into strings so that a whole list
 * is checked in one comparison. City 1 loads as empty lists and city 4 loads with no lists at all,
 * and the routing code tells these two cases apart by that difference. The app is stopped at the
 * end.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import ru.yandex.metro.App;

/** The sample city read through part 001's own loader (issue 7). */
public class RouteDataTest {

    @Test
    public void readsTheCityListAndTheSampleCitysLinesStationsAndLinks() throws Exception {
        Phone.boot();
        Phone.app = MidpHarness.start(App.class);          // App serves the jar's resources
        RouteData.loadIndex();
        assertArrayEquals(new String[] {"Новоград", "Верхнереченск", "Озёрск", "Приволжск", "Каменск"}, RouteData.names);
        assertEquals(64, RouteData.tileSize);                // the tile size
        // Each city has four map sizes, and the second pair is exactly half the first, matching
        // the half-scale overview.
        assertArrayEquals(new int[] {384, 512, 192, 256}, RouteData.mapSizes[0]);
        assertArrayEquals(new int[] {384, 384, 192, 192}, RouteData.mapSizes[4]);

        RouteData.load(0);
        StringBuilder lines = new StringBuilder();
        for (Object o : RouteData.getLines()) {
            lines.append(((LineInfo) o).lineId).append(' ').append(((LineInfo) o).name).append(';');
        }
        assertEquals("1 Центральная;2 Заречная;", lines.toString());
        StringBuilder stations = new StringBuilder();
        for (int i = 0; i < RouteData.itemList.size(); i++) {
            Station s = (Station) RouteData.itemList.elementAt(i);
            // A station's id equals its index in itemList, so ids can be used directly as indexes.
            assertEquals(i, s.id);
            stations.append(s.line).append(s.order).append(' ').append(s.name).append(' ').append(s.mapX).append(',')
                    .append(s.mapY).append(';');
        }
        assertEquals("11 Северная 150,70;12 Площадь Победы 150,190;13 Театральная 150,310;14 Речной вокзал 150,430;"
                + "21 Пушкинская 174,190;22 Парковая 270,310;23 Рыночная 174,430;", stations.toString());
        StringBuilder links = new StringBuilder();
        for (Object o : RouteData.linkList) {
            Link l = (Link) o;
            links.append(l.from).append('-').append(l.to).append(' ').append(l.time).append(';');
        }
        // Links come back in file order with times in seconds. The last two, 1-4 and 3-6, join the
        // two lines.
        assertEquals("0-1 150;1-2 120;2-3 180;4-5 150;5-6 150;1-4 60;3-6 90;", links.toString());

        RouteData.load(1);                                  // a city without data: empty lists
        assertEquals(0, RouteData.itemList.size());
        RouteData.load(4);                                  // a map-only city: no lists
        assertNull(RouteData.itemList);
        Phone.quit();
    }
}
