/*
 * Taps the fifth city row to select it, then taps the left end of the bottom bar at y 315 to
 * confirm. The right end of the bar then opens the station list (23), where a row tap and another
 * left-bar tap put the map cursor on station 4.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Touch: a tap picks a list row and a tap on the soft key bar presses that soft key. */
public class TouchTest {

    @Test
    public void tapsChooseKamenskAndFindNaberezhnaya() throws Exception {
        Phone.boot();
        Phone.start();
        Phone.waitScreen(9);
        ScrollList cities = Phone.screen().content;
        Widget kamensk = (Widget) cities.items.elementAt(4);
        // Five pixels below the row's top edge lands inside that row.
        Phone.tap(50, kamensk.getY() + 5);
        assertEquals(4, cities.selectedIndex);
        Phone.tap(40, 315);
        Phone.waitScreen(4);
        assertEquals(4, ResourceTable.getCurrentPak());

        Phone.tap(200, 315);
        Phone.waitScreen(23);
        ScrollList stations = (ScrollList) Phone.get(Phone.screen(), "stationList");
        Phone.tap(50, ((Widget) stations.items.elementAt(4)).getY() + 5);
        assertEquals(4, stations.selectedIndex);
        Phone.tap(40, 315);
        Phone.waitScreen(4);
        Phone.frames(5);
        assertEquals("Набережная under the cursor", 4, Phone.get(MapView.class, "selectedId"));
    }
}
