/*
 * On the first city's From field, a tap shows the on-screen keyboard. Keys are then tapped by grid
 * position, computed from the keyboard's origin and its key width.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** From (10) on a touch screen: a tap on the field opens the on-screen keyboard, whose keys type. */
public class TouchKeyboardTest {

    @Test
    public void tapsOnTheKeyboardTypeTheatreAndItsOkKeyChoosesIt() throws Exception {
        Phone.openCity(0);
        Phone.press(Phone.POUND);
        Phone.waitScreen(10);
        Form from = MultiTapTest.field();
        Phone.tap(100, from.getY() + 5);
        assertTrue("keyboard shown", MapCanvas.hasOverlayView());
        Widget keyboard = (Widget) ((ScrollList) Phone.get(MapCanvas.class, "overlay")).items.elementAt(0);
        // Key rows start one font height, less one pixel, below the keyboard's top. Taps aim at
        // the centre of column c and row r: x + c*w + w/2, keys + r*w + w/2.
        int keys = keyboard.getY() + BitmapFont.getFontHeight() - 1;
        int w = (Integer) Phone.get(keyboard, "keyWidth");
        Phone.tap(keyboard.getX() + 5 * w + w / 2, keys + 2 * w + w / 2);
        Phone.tap(keyboard.getX() + 4 * w + w / 2, keys + w / 2);
        assertEquals("те", from.getText());
        // Row 1, column 11 is the key that confirms the field and moves on to To (11).
        Phone.tap(keyboard.getX() + 11 * w + w / 2, keys + w + w / 2);
        Phone.waitScreen(11);
        assertEquals(2, RouteFinder.getInstance().getOrigin());
    }
}
