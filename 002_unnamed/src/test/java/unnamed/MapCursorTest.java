package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The map (4): the arrows scroll it, and the cursor in its centre picks the station under it. */
public class MapCursorTest {

    @Test
    public void scrollingDownPutsTheatreUnderTheCursorAndFireOffersTheRouteMenu() throws Exception {
        Phone.openCity(0);
        Widget map = Phone.screen();
        int top = (Integer) Phone.get(map, "offsetY");
        RouteOnMapTest.moveUntilSelected(Phone.DOWN, 2); // Театральная under the cursor
        // The map scrolls more than 40 pixels down before Театральная reaches the cursor.
        assertTrue((Integer) Phone.get(map, "offsetY") > top + 40);
        assertEquals("Театральная", ((LineMarkerItem) Phone.get(map, "selectedBubble")).label);

        Phone.press(Phone.FIRE);
        // 65552 and 65553 are the Start and Finish commands that RouteOnMapTest picks from the
        // right menu.
        assertEquals(Arrays.asList(65552, 65553, 65554, 65558), Phone.popupCommands());
    }
}
