/*
 * Drives App on the emulated phone through Phone, one user job per test, and checks the screen
 * number it reaches along with the state that RouteData, RoutePlanner and the stored settings hold
 * afterwards. Each test starts from an empty phone and ends by stopping App's loop, so no test
 * sees another's storage, planner or running thread. Keys go in one at a time, and each is taken
 * before the next is pressed. The test waits for a screen before pressing a soft key, because a
 * soft key acts on the command shown at the moment it is pressed.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.POUND;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.SOFT_LEFT;
import static unnamed.Phone.SOFT_RIGHT;
import static unnamed.Phone.STAR;
import static unnamed.Phone.UP;
import static unnamed.Phone.await;
import static unnamed.Phone.keys;
import static unnamed.Phone.launch;
import static unnamed.Phone.saved;
import static unnamed.Phone.state;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.yandex.metro.App;

/** Each job of part 001 through App on the sample city (Новоград), pressed through as a user does. */
public class AppJobsTest {

    /**
     * Phone.boot empties the record store and resets the statics a new process would start with,
     * including the RoutePlanner singleton.
     */
    @Before
    public void boot() throws Exception {
        Phone.boot();
    }

    /**
     * This ends App's loop and joins its thread, so the next test's boot does not run beside a
     * live App.
     */
    @After
    public void stop() throws Exception {
        Phone.quit();
    }

    /** A later run with the route city Новоград stored. */
    private static void routeCity() throws Exception {
        // Stores city 0 with 3 route slots and an install time of now, so the 93-day check stays
        // quiet and the launch opens screen 8 directly.
        Phone.seed(0, 3, System.currentTimeMillis());
        assertEquals(8, launch());
    }

    /**
     * Builds the Vector form that the planner's routes compare equal to, listed from the
     * destination back to the start.
     */
    static Vector<Integer> route(int... stations) {
        Vector<Integer> v = new Vector<Integer>();
        for (int s : stations) {
            v.addElement(s);
        }
        return v;
    }

    /**
     * The instance is fresh in each test, because boot clears it.
     */
    private static RoutePlanner planner() {
        return RoutePlanner.getInstance();
    }

    @Test
    public void splashShowsTheVersionThenTheFirstRunAsksForACity() throws Exception {
        // This starts App directly rather than through launch, because launch waits until the
        // state is above 0 and would skip the splash state checked next.
        Phone.app = MidpHarness.start(App.class);
        assertTrue(MidpHarness.waitFor(() -> state() == 0, 5000));
        // The value comes from the MIDlet-Version property that Phone.boot sets.
        assertEquals("1.02", App.version);
        await(9);
        assertTrue(App.firstRun);
        assertNull(saved());
    }

    @Test
    public void aChosenRouteCityIsSavedAndOpensOnLaterRuns() throws Exception {
        long start = System.currentTimeMillis();
        assertEquals(9, launch());
        keys(DOWN, FIRE);                                   // Верхнереченск, a route city
        await(8);
        // Storing the setting does not happen together with the key, so the test polls; city 1 is
        // the row below the first.
        assertTrue(MidpHarness.waitFor(() -> saved() != null && saved()[0] == 1, 5000));
        // The install time must be no earlier than the moment taken before launch.
        assertTrue(saved()[2] >= start);                    // the first save stamps the install time
        keys('0');
        await(19);
        keys(SOFT_LEFT);                                    // Да
        assertTrue(MidpHarness.waitFor(() -> App.exiting, 5000));
        Phone.quit();
        // After the restart the stored city 1 opens screen 8 instead of the city choice.
        assertEquals(8, launch());
        assertEquals(1, RouteData.getCityIndex());
    }

    @Test
    public void aMapOnlyCityOpensItsMapWithoutZoom() throws Exception {
        assertEquals(9, launch());
        keys(DOWN, DOWN, DOWN, DOWN, FIRE);                 // Каменск
        await(4);
        assertEquals(4, RouteData.getCityIndex());
        // City 4 has no station lists, and the routing screens depend on them.
        assertNull(RouteData.itemList);
        keys(FIRE, '5');
        // After FIRE and '5' the state must still be 4 two ticks later, so this map does not zoom.
        Phone.ticks(2);
        assertEquals(4, state());
        keys(SOFT_RIGHT);
        // With no route screen, Back leads to the city choice, 9.
        await(9);
    }

    @Test
    public void theMapScrollsAndZooms() throws Exception {
        routeCity();
        keys(POUND);
        await(5);
        keys(FIRE);                                         // zoom in on the frame
        await(4);
        int frameX = RouteData.cursorX;
        int frameY = RouteData.cursorY;
        // The exit dialog is used here only to read the cursor, which it leaves at the view's
        // centre.
        keys('0');                                          // the exit dialog keeps the view's centre
        await(19);
        int centreX = RouteData.cursorX;
        keys(SOFT_RIGHT, '6', '6');                         // Нет, then scroll right twice
        // Ten ticks give the two scroll steps time to run before the cursor is read again.
        Phone.ticks(10);
        keys('0');
        await(19);
        assertTrue(RouteData.cursorX > centreX + 60);
        keys(SOFT_RIGHT, '5');                              // zoom out
        await(5);
        keys(SOFT_RIGHT, POUND);
        await(5);
        // The overview is drawn at half scale, so one RIGHT and one DOWN of 30 px each become 2 ×
        // 30 = 60 px at full scale. That expects the reopened overview's frame to stand where it
        // first stood.
        keys(RIGHT, DOWN, FIRE);                            // the frame moves 30 px: 60 px at full scale
        await(4);
        assertEquals(frameX + 60, RouteData.cursorX);
        assertEquals(frameY + 60, RouteData.cursorY);
    }

    @Test
    public void fromAndToAreTypedWithTheKeypad() throws Exception {
        routeCity();
        // Four presses of '5' reach п, and the different key '2' closes that letter before
        // starting а.
        keys('5', '5', '5', '5', '2');                      // п, а: the list follows "па"
        await(10);
        keys(FIRE);
        await(11);
        assertEquals(5, planner().getFromStation());        // Парковая
        keys('6', '8', '8', '8', '8', FIRE);                // р, ы: Рыночная
        // With only one route the details screen 17 opens without going through the variants list
        // 16.
        await(17);                                          // a single route opens its details at once
        assertEquals(6, planner().getToStation());
        // Stations 5 and 6 are on the same line with a 150 s link, which gives 150 / 60 = 2
        // minutes and no transfer.
        assertEquals(route(6, 5), planner().getRoutes()[0]);
        assertEquals(2, planner().getRouteTimes()[0]);      // 150 s
        assertEquals(0, planner().getRouteTransfers()[0]);
    }

    @Test
    public void stationsAreChosenByLineThenStationAndTheVariantsShown() throws Exception {
        routeCity();
        keys(FIRE);
        await(10);
        keys(STAR);
        await(12);
        keys(FIRE);                                         // Центральная
        await(14);
        keys(FIRE);                                         // Северная
        await(11);
        keys(STAR);
        await(13);
        keys(DOWN, FIRE);                                   // Заречная
        await(15);
        keys(DOWN, FIRE);                                   // Парковая
        await(16);
        // Phone.planned waits for the planner's answer before the arrays are read.
        RoutePlanner p = Phone.planned();
        assertEquals(0, p.getFromStation());
        assertEquals(5, p.getToStation());
        assertEquals(route(5, 4, 1, 0), p.getRoutes()[0]);
        assertEquals(route(5, 6, 3, 2, 1, 0), p.getRoutes()[1]);
        // The first route is 150 + 60 + 150 = 360 s, which is 6 min. The second is 150 + 120 + 180
        // + 90 + 150 = 690 s, which gives 11. The third slot stays 0 because no third route
        // exists.
        assertArrayEquals(new int[] {6, 11, 0}, p.getRouteTimes());   // 360 s and 690 s
        assertArrayEquals(new int[] {1, 1, 0}, p.getRouteTransfers());
        Phone.ticks(3);
        // With two routes the variants list stays open rather than moving on to the details
        // screen.
        assertEquals(16, state());
    }

    @Test
    public void aVariantShowsItsDetailsAndItsRouteOnTheMap() throws Exception {
        routeCity();
        keys('6', '6', FIRE);                               // с: Северная
        await(11);
        keys('5', '5', '5', '5', '2', FIRE);                // па: Парковая
        await(16);
        // The test waits for the answer so that DOWN lands on a second row that already exists.
        Phone.planned();
        keys(DOWN, FIRE);                                   // the second variant
        await(17);
        assertEquals(1, planner().getSelectedRoute());
        keys(FIRE);                                         // См. на схеме
        await(6);
        // The second route's stations span x 150 to 270 and y 70 to 430, so the middle is (210,
        // 250).
        assertEquals(210, RouteData.cursorX);                // the middle of the route's box
        assertEquals(250, RouteData.cursorY);
        // Each '5' switches between screens 6 and 7.
        keys('5');
        await(7);
        keys('5');
        await(6);
        keys(SOFT_RIGHT);
        await(17);
        keys(SOFT_RIGHT);
        await(16);
    }

    @Test
    public void settingsChangeTheCityAndTheRoutesShownAndOfferTheUpdate() throws Exception {
        routeCity();
        keys(STAR);
        await(2);
        keys(FIRE);
        await(21);
        keys(DOWN, DOWN, DOWN, DOWN, FIRE);                 // Каменск
        await(2);
        assertEquals(4, RouteData.getCityIndex());
        // The city is saved without waiting for the exit; only the first stored value is checked.
        assertTrue(MidpHarness.waitFor(() -> saved()[0] == 4, 5000));
        keys(DOWN, FIRE);
        await(22);
        keys(UP, FIRE);
        await(2);
        // UP from the current count picks one fewer, so the seeded 3 becomes 2.
        assertEquals(2, planner().getRouteSlots());
        keys(DOWN, FIRE);                                   // Обновить приложение
        // The settings open the update prompt with a return screen set, so Нет goes back to 2.
        // UpdateScreen reads the value once and then clears it.
        await(18);
        keys(SOFT_RIGHT);                                   // Нет
        await(2);
        // City 4 is a map-only city, so Back goes to the city choice rather than to 8.
        keys(SOFT_RIGHT);                                   // a map-only city has no route screen
        await(9);
    }

    @Test
    public void helpScrollsByKeysAndScrollbar() throws Exception {
        routeCity();
        keys(DOWN, DOWN, DOWN, DOWN, FIRE);                 // Помощь
        await(1);
        // The private field holds the screen object, so its scroll offset can be read through
        // reflection.
        Object help = Phone.field(MetroCanvas.class, "screen").get(App.canvas);
        keys(DOWN);
        // One DOWN scrolls by a font height plus 2 px.
        assertEquals(-(Fonts.getFontHeight() + 2), Phone.field(HelpScreen.class, "scrollY").getInt(help));
        Phone.tap(239, 300);                                // the bottom of the scrollbar: one row down
        // The tap lands at the bottom of the scrollbar and adds exactly one Widget.rowHeight to
        // the offset.
        assertEquals(-(Fonts.getFontHeight() + 2) - Widget.rowHeight, Phone.field(HelpScreen.class, "scrollY").getInt(help));
        keys(SOFT_RIGHT);
        await(8);
    }

    @Test
    public void aHelpPageThatFitsOnTheScreenIsLeftByBack() throws Exception {
        routeCity();
        keys(DOWN, DOWN, DOWN, DOWN, FIRE);                 // Помощь
        await(1);
        Screen help = (Screen) Phone.field(MetroCanvas.class, "screen").get(App.canvas);
        // A one-line page of the same size and back target is swapped in, so its text fits without
        // scrolling and only Back is tested.
        Phone.field(MetroCanvas.class, "screen").set(App.canvas,
                new HelpScreen("Помощь", "Одна строка", 0, 0, help.width, help.height, help.backScreenId));
        keys(SOFT_RIGHT);                                   // Назад
        await(8);
    }

    @Test
    public void thePortalLinkOpensInTheBrowserAndTheProgramEnds() throws Exception {
        routeCity();
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        await(3);
        keys(FIRE);
        assertTrue(MidpHarness.waitFor(() -> App.exiting, 5000));
        // Exactly one platform request is made, with the portal address.
        assertEquals("[http://m.portal.example/]", MidpHarness.platformRequests.toString());
    }

    @Test
    public void theExitDialogsNoReturnsToTheTypedText() throws Exception {
        routeCity();
        keys('5', '5', '5', '5', '2');
        await(10);
        keys('0');
        await(19);
        keys(SOFT_RIGHT);                                   // Нет
        // Нет leads back to the typed list, not to screen 8, and the text is kept.
        await(10);
        keys(FIRE);                                         // "па" is still there: Парковая
        await(11);
        assertEquals(5, planner().getFromStation());
        keys(SOFT_RIGHT);
        await(10);
        keys(SOFT_RIGHT);
        await(8);
        // Leaving the list with Back twice keeps the chosen From station.
        assertEquals(5, planner().getFromStation());
    }

    @Test
    public void rowsAndSoftKeysAnswerTouch() throws Exception {
        routeCity();
        // A tap on a row selects it; the soft key tapped next then opens it.
        Phone.tap(100, 127);                                // the Помощь row
        Phone.tap(50, 312);                                 // the left soft key: Выбрать
        await(1);
        Phone.tap(200, 312);                                // the right one: Назад
        await(8);
        keys(FIRE);
        await(10);
        Phone.tap(100, 108);                                // the Театральная row
        // A tap on a list row picks that station at once, with no FIRE needed.
        assertEquals(2, planner().getFromStation());
    }
}
