/*
 * Walks the map's left popup to the help screen and checks its header, its length and that it
 * scrolls, then returns and opens the about screen. There it looks for the version string that
 * Phone.boot gives the jar.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The map's left menu leads to the help (1) and the about screen (35); Back returns to the map. */
public class MenusTest {

    @Test
    public void helpScrollsAndAboutShowsTheVersion() throws Exception {
        Phone.openCity(0);
        Phone.choose(Phone.LEFT_SOFT, 65550);
        Phone.waitScreen(1);
        ScrollList help = Phone.screen().content;
        assertEquals("Помощь", Phone.screen().header);
        assertTrue(help.items.size() > 30);
        Phone.press(Phone.DOWN, Phone.DOWN);
        // Two down presses must move the text up, which shows as a negative scrollOffset.
        assertTrue("the text scrolls", help.scrollOffset < 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(4);

        Phone.choose(Phone.LEFT_SOFT, 65565);
        Phone.waitScreen(35);
        assertTrue(Phone.rows(Phone.screen().content).toString().contains("Версия 2.00"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(4);
    }
}
