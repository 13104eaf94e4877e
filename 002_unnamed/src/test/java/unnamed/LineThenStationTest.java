/*
 * Picks both route ends through the line and station lists and reads the chosen ids from
 * RouteFinder.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** From and To by line, then station: '*' in 10 and 11 leads to the lines (12, 13) and their stations (14, 15). */
public class LineThenStationTest {

    @Test
    public void parkovayaToRynochnayaChosenOnTheZarechnayaLine() throws Exception {
        Phone.openCity(0);
        // Pound opens From (10); star there lists the lines (12).
        Phone.press(Phone.POUND);
        Phone.waitScreen(10);
        Phone.press(Phone.STAR);
        Phone.waitScreen(12);
        assertEquals("[Центральная, Заречная]", Phone.rows(Phone.screen().content).toString());
        // Down and fire take the second line, Заречная, whose stations are listed in 14.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(14);
        assertEquals("[Пушкинская, Парковая, Рыночная]", Phone.rows(Phone.screen().content).toString());
        // Парковая (id 5) becomes the origin, and the flow moves on to To (11).
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(11);
        assertEquals(5, RouteFinder.getInstance().getOrigin());

        Phone.press(Phone.STAR);
        Phone.waitScreen(13);
        // Fire takes the first listed line.
        Phone.press(Phone.FIRE);
        Phone.waitScreen(15);
        assertEquals("[Пушкинская, Рыночная]", Phone.rows(Phone.screen().content).toString());
        // Рыночная (id 6) becomes the target, and screen 17 follows.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(17);
        assertEquals(6, RouteFinder.getInstance().getTarget());
    }
}
