/*
 * Walks the map's find-station screens by key presses and checks which station ends up selected.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Finding a station on the map: '*' opens 23, '*' there the lines (24), then the line's stations (25). */
public class FindStationTest {

    @Test
    public void rynochnayaFoundByLineIsCentredUnderTheCursor() throws Exception {
        Phone.openCity(0);
        Phone.press(Phone.STAR);
        Phone.waitScreen(23);
        assertEquals("Найти станцию", Phone.screen().header);
        Phone.press(Phone.STAR);
        Phone.waitScreen(24);
        // Down picks the second line, Заречная.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(25);
        // Two downs pick that line's third station, Рыночная, which has id 6.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(4);
        // Frames run so the map can centre the station before selectedId is read.
        Phone.frames(5);
        assertEquals(6, Phone.get(MapView.class, "selectedId"));
    }
}
