/*
 * Sets "Показывать маршрутов" to one route from the settings and checks both the finder and the
 * row's hint. It then asks for a route and sees the finder return only one. The search leads
 * straight to the details screen (17) instead of the route list (16).
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Settings (2): "Показывать маршрутов" (22) sets how many variants the route finder looks for. */
public class RoutesShownTest {

    @Test
    public void oneRouteShownTakesTheatreToParkStraightToTheDetails() throws Exception {
        Phone.openCity(0);
        Phone.choose(Phone.LEFT_SOFT, 65549);
        Phone.waitScreen(2);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(22);
        // Row 2 is selected when the screen opens, so two ups reach row 0, the one-route choice.
        assertEquals(2, Phone.screen().content.selectedIndex);
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        Phone.waitScreen(2);
        assertEquals(1, RouteFinder.getInstance().getMaxRoutes());
        assertEquals("1", Phone.get(Phone.screen().content.items.elementAt(1), "hint"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(4);

        Phone.press(Phone.POUND);
        Phone.waitScreen(10);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(11);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // With a single route there is no list to pick from, and the details open directly.
        Phone.waitScreen(17);
        assertEquals(1, RouteFinder.getInstance().countRoutes());
    }
}
