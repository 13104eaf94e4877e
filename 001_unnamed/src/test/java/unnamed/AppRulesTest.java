package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DAY;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.SOFT_LEFT;
import static unnamed.Phone.SOFT_RIGHT;
import static unnamed.Phone.STAR;
import static unnamed.Phone.UP;
import static unnamed.Phone.await;
import static unnamed.Phone.keys;
import static unnamed.Phone.launch;
import static unnamed.Phone.seed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.yandex.metro.App;

/** The rules under the jobs that App shows: prefix search, multi-tap, stored settings, the 93-day check. */
public class AppRulesTest {

    /**
     * Each test starts from a fresh phone, so stored settings and statics from an earlier test do
     * not carry over.
     */
    @Before
    public void boot() throws Exception {
        Phone.boot();
    }

    @After
    public void stop() throws Exception {
        Phone.quit();
    }

    private static RoutePlanner planner() {
        return RoutePlanner.getInstance();
    }

    @Test
    public void theListTakesTheFirstStationWithTheLongestTypedPrefix() throws Exception {
        // City 0 with 3 route slots, installed now, so the expiry check stays quiet and the launch
        // ends on screen 8.
        seed(0, 3, System.currentTimeMillis());
        launch();
        keys('5', '5', '5', '5', FIRE);         // "п" begins three names: the first, Площадь Победы
        await(11);
        assertEquals(1, planner().getFromStation());
        keys('2', '6', '6', FIRE);              // "ас" begins none: the list's first, Северная
        await(16);
        assertEquals(0, planner().getToStation());
    }

    @Test
    public void aKeysLettersWrapRoundAndAPauseClosesTheLetter() throws Exception {
        seed(0, 3, System.currentTimeMillis());
        launch();
        keys('6', '6', '6', '6', '6', '6', FIRE);   // р с т у 6 р: Речной вокзал
        await(11);
        assertEquals(3, planner().getFromStation());
        keys('6', '6');                             // с ...
        // Waiting 12 ticks closes the letter, so the next '6' begins a new letter instead of
        // stepping on from "с".
        Phone.ticks(12);
        keys('6', FIRE);                            // ... then р: "ср" is Северная, not "т" Театральная
        await(16);
        assertEquals(0, planner().getToStation());
    }

    @Test
    public void settingsAreReadAtStartAndWrittenAtExitKeepingTheInstallTime() throws Exception {
        // Ten days is well inside 93, so the launch goes straight to screen 8.
        long installed = System.currentTimeMillis() - 10 * DAY;
        seed(2, 5, installed);
        assertEquals(8, launch());
        assertEquals(2, RouteData.getCityIndex());
        assertEquals(5, planner().getRouteSlots());
        keys(STAR, DOWN, FIRE);
        await(22);
        keys(UP, FIRE);                             // 4 routes
        await(2);
        keys('0');
        await(19);
        keys(SOFT_LEFT);
        assertTrue(MidpHarness.waitFor(() -> App.exiting, 5000));
        Phone.quit();
        // The saved record keeps the seeded install time, not the time of this run.
        assertArrayEquals(new long[] {2, 4, installed}, Phone.saved());
    }

    @Test
    public void anInstallOlderThan93DaysAsksForTheUpdateOnEveryStart() throws Exception {
        // 92 days still opens screen 8 and 94 days opens 18; day 93 itself is not exercised.
        seed(0, 3, System.currentTimeMillis() - 92 * DAY);
        assertEquals(8, launch());
        Phone.quit();
        Phone.boot();
        seed(0, 3, System.currentTimeMillis() - 94 * DAY);
        assertEquals(18, launch());
        keys(SOFT_RIGHT);                           // Нет: on as the splash would go
        await(8);
        Phone.quit();
        App.installExpired = false;                 // a new process: the stored time alone decides
        assertEquals(18, launch());
        keys(SOFT_LEFT);                            // Да: the update page for this version, then exit
        assertTrue(MidpHarness.waitFor(() -> App.exiting, 5000));
        assertEquals("[http://m.metro.example/update/?ver=1.02]", MidpHarness.platformRequests.toString());
    }
}
