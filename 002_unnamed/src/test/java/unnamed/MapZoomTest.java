/*
 * Checks the map's zoom as a user drives it: it opens the first sample city, picks the overview
 * from the left soft key's popup, moves the frame one step right, then switches to the detail map.
 * The overview's private frame fields, read through Phone.get, give the frame's centre, and the
 * detail map must be centred on that same point.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The map (4): the left menu's "Миникарта" shows the overview with a frame; "Увеличить" opens the detail map there. */
public class MapZoomTest {

    @Test
    public void overviewFrameMovesAndZoomsInWhereItStands() throws Exception {
        Phone.openCity(0);
        Phone.press(Phone.LEFT_SOFT);
        // The popup lists its commands in this order with the first row selected, so the FIRE that
        // follows picks 65541, the overview.
        assertEquals(Arrays.asList(65541, 65549, 65550, 65565, 65551, 65539), Phone.popupCommands());
        Phone.press(Phone.FIRE);
        assertEquals("overview", 0, Phone.get(MapView.class, "viewMode"));
        Widget overview = Phone.screen();
        assertEquals(60, Phone.get(overview, "viewX"));
        Phone.press(Phone.RIGHT);
        int viewX = (Integer) Phone.get(overview, "viewX");
        // One right press moves the frame by 192 / 5, which is 38 in integer arithmetic, so viewX
        // goes from 60 to 98.
        assertEquals(60 + 192 / 5, viewX);
        int centreX = (Integer) Phone.get(overview, "offsetX") + viewX + (Integer) Phone.get(overview, "viewWidth") / 2;
        int centreY = (Integer) Phone.get(overview, "offsetY") + (Integer) Phone.get(overview, "viewY")
                + (Integer) Phone.get(overview, "viewHeight") / 2;

        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("detail", 1, Phone.get(MapView.class, "viewMode"));
        Widget detail = Phone.screen();
        // The detail map is at twice the overview's scale, so the frame's centre doubles, and
        // offset plus half the widget's size is the detail view's centre.
        assertEquals(centreX * 2, (Integer) Phone.get(detail, "offsetX") + detail.width / 2);
        assertEquals(centreY * 2, (Integer) Phone.get(detail, "offsetY") + detail.height / 2);
    }
}
