/*
 * Finds the routes from the first From row, Северная, to a To row five down, picks the second,
 * slower route and opens its details. The details show a collapsed run of stations, which FIRE
 * expands. Choosing a station there returns to the map, centred on it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Route details (17): the slower of the two routes Северная - Рыночная, its transfer and its collapsed run. */
public class RouteDetailsTest {

    @Test
    public void detailsCollapseARunShowTheTransferAndOpenAStationOnTheMap() throws Exception {
        Phone.openCity(0);
        Phone.press(Phone.POUND);
        Phone.waitScreen(10);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(11);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(16);
        assertTrue("routes found", Phone.waitRoutes());
        Phone.frames(2);
        // DOWN moves from the fastest route to the slower one, and FIRE shows it on the map.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(4);
        Phone.choose(Phone.RIGHT_SOFT, 65555);
        Phone.waitScreen(17);
        Screen details = Phone.screen();
        assertEquals("[от Северной, до Рыночной, 9 минут 1 пересадка]", Phone.rows((ScrollList) details.header).toString());
        // The "[+] 2 станции..." row stands for the two stations between Северная and Речной
        // вокзал.
        assertEquals("[Северная, [+] 2 станции..., Речной вокзал, Переход, Рыночная]", Phone.rows(details.content).toString());

        // FIRE on row 1, the collapsed run, puts Площадь Победы and Театральная in its place.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals("[Северная, Площадь Победы, Театральная, Речной вокзал, Переход, Рыночная]",
                Phone.rows(details.content).toString());
        // From row 1, four downs reach row 5, Рыночная, and the left soft key opens it on the map.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        Phone.waitScreen(4);
        Phone.frames(5);
        assertEquals("the map centres on Рыночная", 6, Phone.get(MapView.class, "selectedId"));
    }
}
