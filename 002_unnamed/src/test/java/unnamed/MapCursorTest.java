package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The map (4): the arrows scroll it, and the cursor in its centre picks the station under it. */
public class MapCursorTest {

    @Test
    public void scrollingDownPutsTheatreUnderTheCursorAndFireOffersTheRouteMenu() throws Exception {
        Phone.openCity(0);
        Widget map = Phone.screen();
        int top = (Integer) Phone.get(map, "offsetY");
        for (int i = 0; i < 20 && !Integer.valueOf(2).equals(Phone.get(MapView.class, "selectedId")); i++) {
            Phone.press(Phone.DOWN);
            Phone.frames(4);
        }
        assertEquals("Театральная under the cursor", 2, Phone.get(MapView.class, "selectedId"));
        assertTrue((Integer) Phone.get(map, "offsetY") > top + 40);
        assertEquals("Театральная", ((LineMarkerItem) Phone.get(map, "selectedBubble")).label);

        Phone.press(Phone.FIRE);
        assertEquals(Arrays.asList(65552, 65553, 65554, 65558), Phone.popupCommands());
    }
}
