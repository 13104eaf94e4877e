/*
 * Turns smart input off from the settings, then types into the From search by multi-tap. It checks
 * what repeated digits, moving the caret, the clear key and a held digit do to the text. The
 * station then picked becomes the route finder's origin, and the route screen shows what the clear
 * key does with From's caret at its start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Settings: smart input off (36, 38); then From (10) is typed by multi-tap. */
public class MultiTapTest {
    /** The phone's clear key (BackSpace in MicroEmulator's window). */
    static final int CLEAR = -8;

    @Test
    public void withSmartInputOffFromIsTypedLetterByLetter() throws Exception {
        Phone.openCity(0);
        Phone.choose(Phone.LEFT_SOFT, 65549);
        Phone.waitScreen(2);
        // The third settings row opens screen 36, and its right soft key returns to the settings
        // with the option switched off.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(36);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(2);
        assertFalse(MetroUtils.smartInput);
        assertEquals("Выкл.", Phone.get(Phone.screen().content.items.elementAt(2), "hint"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(4);

        Phone.press(Phone.POUND);
        Phone.waitScreen(10);
        // Three presses of 6 step through that key's letters to the third one, т, and two presses
        // of 3 then add е.
        Phone.type("666");
        assertEquals("т", field().getText());
        Phone.type("33");
        assertEquals("те", field().getText());
        Phone.frames(12);
        // Left puts the caret between т and е, 5 types a letter there, and the clear key erases
        // it. The text stays "те" with the caret at 1.
        Phone.press(Phone.LEFT, '5', CLEAR);
        Phone.frames(12);
        assertEquals("те", field().getText());
        assertEquals("the caret stays where м was typed and erased", 1, field().getCaretPos());
        // held, 2 gives its digit in place of а and leaves е after it
        DisplayAccess keys = MIDletBridge.getMIDletAccess(Phone.app).getDisplayAccess();
        keys.keyPressed('2');
        Thread.sleep(1500);
        keys.keyReleased('2');
        Phone.frames(12);
        assertEquals("т2е", field().getText());
        // With the caret after the held 2, clear erases that digit, and the list's selection lands
        // on Театральная.
        Phone.press(CLEAR);
        assertEquals("Театральная", Phone.rows((ScrollList) Phone.get(Phone.screen(), "stationList")).get(
                ((ScrollList) Phone.get(Phone.screen(), "stationList")).selectedIndex));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(11);
        // Театральная is station 2 of the sample city, so it is now the origin.
        assertEquals(2, RouteFinder.getInstance().getOrigin());

        // the route screen (16): with From's caret at its start, the clear key has nothing to erase
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(16);
        Phone.waitRoutes();
        Phone.press(Phone.UP, Phone.UP);
        // One left press per letter of Театральная brings From's caret to the start of its text.
        for (int i = 0; i < "Театральная".length(); i++) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(CLEAR);
        // The screen is still 16: a clear key with nothing to erase does not leave the route
        // screen.
        assertEquals(16, MapCanvas.getScreenId());
        assertEquals("Театральная", ((Form) Phone.get(Phone.screen(), "fromItem")).getText());
    }

    /**
     * QwertyTest uses this too, for the same From field.
     */
    static Form field() throws Exception {
        return (Form) Phone.get(Phone.screen(), "primaryField");
    }
}
