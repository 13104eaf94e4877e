package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Settings: smart input off (36, 38); then From (10) is typed by multi-tap. */
public class MultiTapTest {

    @Test
    public void withSmartInputOffFromIsTypedLetterByLetter() throws Exception {
        Phone.openCity(0);
        Phone.choose(Phone.LEFT_SOFT, 65549);
        Phone.waitScreen(2);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(36);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(2);
        assertFalse(MetroUtils.notifyOn);
        assertEquals("Выкл.", Phone.get(Phone.screen().content.items.elementAt(2), "hint"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(4);

        Phone.press(Phone.POUND);
        Phone.waitScreen(10);
        Phone.type("666");
        assertEquals("т", field().getText());
        Phone.type("33");
        assertEquals("те", field().getText());
        assertEquals("Театральная", Phone.rows((ScrollList) Phone.get(Phone.screen(), "stationList")).get(
                ((ScrollList) Phone.get(Phone.screen(), "stationList")).selectedIndex));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(11);
        assertEquals(2, RouteFinder.getInstance().getOrigin());
    }

    static Form field() throws Exception {
        return (Form) Phone.get(Phone.screen(), "primaryField");
    }
}
