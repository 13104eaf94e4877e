package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The map's right menu: Start at the station under the cursor, Finish at another, and the route shows on the map. */
public class RouteOnMapTest {

    @Test
    public void startAndFinishFromTheMapShowTheFastestRouteAndItsMinutes() throws Exception {
        Phone.openCity(0);
        moveUntilSelected(Phone.DOWN, 2);
        Phone.choose(Phone.RIGHT_SOFT, 65552);
        // Театральная is station 2.
        assertEquals(2, Phone.get(MapView.class, "startId"));
        // Station 5 is Парковая.
        moveUntilSelected(Phone.RIGHT, 5);
        Phone.choose(Phone.RIGHT_SOFT, 65553);
        assertEquals(5, Phone.get(MapView.class, "endId"));

        Phone.frames(5);
        // View 3 is the route view, which appears once both ends are set.
        assertEquals("route view", 3, Phone.get(MapView.class, "viewMode"));
        RouteFinder finder = RouteFinder.getInstance();
        // A route lists its stations from the finish back to the start: 2, 1, 4, 5 reversed.
        assertEquals("[5, 4, 1, 2]", finder.getRoutes()[finder.getSelectedRoute()].toString());
        ScrollList minutes = (ScrollList) Phone.get(Phone.screen(), "infoPopup");
        // 5 minutes, the same cost RouteRulesTest finds from 2 to 5.
        assertEquals("[5 мин.]", Phone.rows(minutes).toString());
    }

    /** Scrolls the map a step at a time, letting it settle, until the station is under the cursor. */
    static void moveUntilSelected(int arrow, int station) throws Exception {
        // At most 25 steps; selectedId is boxed, so it is compared with equals.
        for (int i = 0; i < 25 && !Integer.valueOf(station).equals(Phone.get(MapView.class, "selectedId")); i++) {
            Phone.press(arrow);
            // Four frames let the scroll settle and selectedId follow it.
            Phone.frames(4);
        }
        assertEquals(station, Phone.get(MapView.class, "selectedId"));
    }
}
