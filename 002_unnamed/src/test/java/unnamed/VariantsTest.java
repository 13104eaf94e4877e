/*
 * Picks the third row as origin and the fifth as target from the station lists, then waits for the
 * route search. It checks that two variants are listed, and that choosing the second shows it on
 * the map in route view.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Route variants (16): both ends chosen from the lists, then the slower variant is opened on the map. */
public class VariantsTest {

    @Test
    public void theatreToParkOffersTwoVariantsAndTheSecondOpensOnTheMap() throws Exception {
        Phone.openCity(0);
        Phone.press(Phone.POUND);
        Phone.waitScreen(10);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(11);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(16);
        assertTrue("routes found", Phone.waitRoutes());
        Phone.frames(2);
        ScrollList variants = (ScrollList) Phone.get(Phone.screen(), "variantsMenu");
        assertEquals("[5 минут 1 пересадка, 7 минут 1 пересадка]", Phone.rows(variants).toString());

        // One DOWN moves to the second variant, so getSelectedRoute is 1 and getRoutes()[1] is the
        // route being drawn.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(4);
        RouteFinder finder = RouteFinder.getInstance();
        assertEquals(1, finder.getSelectedRoute());
        assertEquals("[5, 6, 3, 2]", finder.getRoutes()[1].toString());
        assertEquals("route view", 3, Phone.get(MapView.class, "viewMode"));
    }
}
