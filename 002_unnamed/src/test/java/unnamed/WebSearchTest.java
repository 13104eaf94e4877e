/*
 * Types a query on the web search screen and waits until the app is exiting with exactly one
 * platform request. That URL must end in the query's windows-1251 %-encoding, and a second test
 * checks urlEncode directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.yandex.metro.App;

/** The web search (3): the query goes to the phone's browser, windows-1251 %-encoded, and the app ends. */
public class WebSearchTest {

    @Test
    public void findHandsTheEncodedQueryToTheBrowserAndExits() throws Exception {
        Phone.openCity(0);
        Phone.choose(Phone.LEFT_SOFT, 65551);
        Phone.waitScreen(3);
        Phone.type("кафе");
        Phone.press(Phone.FIRE);
        assertTrue(MidpHarness.waitFor(new MidpHarness.Condition() {
            public boolean ok() {
                return App.exiting && MidpHarness.platformRequests.size() == 1;
            }
        }, 3000));
        String url = MidpHarness.platformRequests.get(0);
        assertTrue(url, url.endsWith("&query=%EA%E0%F4%E5"));
    }

    @Test
    public void queryIsEncodedInWindows1251() {
        // Spaces become +, while ASCII letters, digits and - pass through unchanged. Each Cyrillic
        // letter, including ё and Ё, becomes one %XX byte.
        assertEquals("%B8%EB%EA%E0+%A8+a-1", MetroUtils.urlEncode("ёлка Ё a-1"));
    }
}
