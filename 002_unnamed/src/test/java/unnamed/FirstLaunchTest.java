/*
 * Boots and starts the app, then follows the splash to the city list on a first launch.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.yandex.metro.App;

/** Start: the splash with the version, then on a first launch the city list. */
public class FirstLaunchTest {

    @Test
    public void splashShowsTheVersionThenAFirstLaunchAsksForTheCity() throws Exception {
        Phone.boot();
        Phone.start();
        assertEquals(0, MapCanvas.getScreenId());
        // Polls the last drawn 240x320 frame for any pixel whose colour, with alpha masked off, is
        // 0x00A947, while the screen is still the splash (0).
        assertTrue("the splash draws \"Версия 2.00\" in green", MidpHarness.waitFor(new MidpHarness.Condition() {
            public boolean ok() {
                int[] px = new int[240 * 320];
                MidpHarness.lastFrame.getRGB(px, 0, 240, 0, 0, 240, 320);
                for (int i = 0; i < px.length; i++) {
                    if ((px[i] & 0xFFFFFF) == 0x00A947) {
                        return MapCanvas.getScreenId() == 0;
                    }
                }
                return false;
            }
        }, 2000));
        assertEquals("2.00", App.version);
        Phone.waitScreen(9);
        assertTrue(App.firstLaunch);
        // No pak is current yet (-1) when the first launch reaches the city list.
        assertEquals(-1, ResourceTable.getCurrentPak());
        assertEquals("[Новоград, Верхнереченск, Озёрск, Приволжск, Каменск]", Phone.rows(Phone.screen().content).toString());
    }
}
