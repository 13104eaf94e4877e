/*
 * Types Cyrillic letters into From and To as key codes, one press for each letter as a QWERTY
 * phone sends them. It then checks that the route runs from Театральная (2) to Рыночная (6) and
 * reads the details header.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** From (10) and To (11) typed on a QWERTY keyboard: the keys send letters. */
public class QwertyTest {

    @Test
    public void lettersFindTheatreAndRynochnaya() throws Exception {
        Phone.openCity(0);
        Phone.press(Phone.POUND);
        Phone.waitScreen(10);
        Phone.type("те");
        assertEquals("те", MultiTapTest.field().getText());
        Phone.press(Phone.FIRE);
        Phone.waitScreen(11);
        // Capital letters find the station too, so the match on "РЫ" does not depend on case.
        Phone.type("РЫ");
        Phone.press(Phone.FIRE);
        Phone.waitScreen(17);
        assertEquals(2, RouteFinder.getInstance().getOrigin());
        assertEquals(6, RouteFinder.getInstance().getTarget());
        assertEquals("[от Театральной, до Рыночной, 4 минуты 1 пересадка]", Phone.rows((ScrollList) Phone.screen().header).toString());
    }
}
