package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;

import ru.yandex.metro.App;

/** The links under the web search (3): the portal link goes to the phone's browser, and the app ends. */
public class PortalLinkTest {

    @Test
    public void thePortalLinkOpensInTheBrowser() throws Exception {
        Phone.openCity(0);
        Phone.choose(Phone.LEFT_SOFT, 65551);
        Phone.waitScreen(3);
        // The third link, the portal.
        Phone.press(Phone.DOWN, Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(MidpHarness.waitFor(new MidpHarness.Condition() {
            public boolean ok() {
                // The app must end with exactly one platform request: the link is handed over only
                // once.
                return App.exiting && MidpHarness.platformRequests.size() == 1;
            }
        }, 3000));
        // Only the path is checked, not the host.
        assertEquals("the portal's home page", "/", new URL(MidpHarness.platformRequests.get(0)).getPath());
    }
}
