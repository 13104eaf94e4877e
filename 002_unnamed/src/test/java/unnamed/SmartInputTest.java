/*
 * Types digits into From and checks that predictive input turns them into the prefix of a station
 * name. It then types into To and checks that confirming opens the result screen with a direct
 * route.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** From (10) and To (11) by predictive "smart input": each digit key adds the letter that a station name has there. */
public class SmartInputTest {

    @Test
    public void digitsSpellTheStationThatFitsThemAndMatchAWordInTheName() throws Exception {
        Phone.openCity(0);
        Phone.press(Phone.POUND);
        Phone.waitScreen(10);
        Phone.type("632");
        assertEquals("Сев", MultiTapTest.field().getText());
        // A fourth digit moves the text to another station's prefix: 632 gives Сев, while 6326
        // gives Теат.
        Phone.type("6");
        assertEquals("Теат", MultiTapTest.field().getText());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(11);
        assertEquals(2, RouteFinder.getInstance().getOrigin());
        Phone.type("55");
        assertEquals("По", ((Form) Phone.get(Phone.screen(), "secondaryField")).getText());
        Phone.press(Phone.FIRE);
        Phone.waitScreen(17);
        assertEquals(1, RouteFinder.getInstance().getTarget());
        assertEquals("[2 минуты без пересадок]", Phone.rows((ScrollList) Phone.screen().header).subList(2, 3).toString());
    }
}
