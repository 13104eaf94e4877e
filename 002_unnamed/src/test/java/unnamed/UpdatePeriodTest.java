/*
 * Opens the update-period list from settings and checks its three choices, with monthly
 * preselected. It then picks weekly and checks the mode and its period in milliseconds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Settings (2): "Период обновления" (43) sets how often the update reminder comes. */
public class UpdatePeriodTest {

    @Test
    public void weeklyRemindersAreChosen() throws Exception {
        Phone.openCity(0);
        Phone.choose(Phone.LEFT_SOFT, 65549);
        Phone.waitScreen(2);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(43);
        assertEquals("[раз в неделю, раз в месяц, раз в квартал]", Phone.rows(Phone.screen().content).toString());
        assertEquals("monthly at first", 1, Phone.screen().content.selectedIndex);
        // One UP from monthly (index 1) selects weekly (index 0), whose period is 7 × 86,400,000 =
        // 604,800,000 ms.
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitScreen(2);
        assertEquals(0, ScreenState.getTimeoutMode());
        assertEquals(7 * 24 * 3600 * 1000L, ScreenState.timeoutMillis);
    }
}
