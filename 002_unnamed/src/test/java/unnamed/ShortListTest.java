/*
 * Serves a city list with its tail cut off and checks that the update check reports a network
 * error. The five cities read from the jar stay in ResourceTable, including their names.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ShortListTest extends ServerJob {
    /** A city list shorter than its header says: a network error, and the jar's list stays. */
    @Test
    public void shortCityListIsANetworkError() throws Exception {
        server = new stubs.MapServer(new java.io.File("..")) {
            protected byte[] cityList() throws java.io.IOException {
                byte[] list = super.cityList();
                // The last bytes of list.dat are the per-city flags. Cutting three of them ends
                // the data before the city count in the first byte is satisfied.
                return Arrays.copyOf(list, list.length - 3);
            }
        };
        server.settings.setProperty("delay", "0");
        checkForUpdates();
        Phone.press(Phone.LEFT_SOFT);
        assertContains("Не удалось обновить список городов - произошла сетевая ошибка", shownError());
        assertEquals(5, ResourceTable.flagsCount);
        assertEquals("Озёрск", ResourceTable.pakNames[2]);
    }
}
