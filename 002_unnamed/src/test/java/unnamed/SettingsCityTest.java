/*
 * Walks from the first city's map into settings, picks another city from the list that the City
 * row opens, and checks that it becomes the current pak and replaces the first city's name in the
 * row's hint.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Settings (2): the City row opens the list (21); the chosen city is loaded and shown in the row. */
public class SettingsCityTest {

    @Test
    public void choosingKamenskInTheSettingsLoadsIt() throws Exception {
        Phone.openCity(0);
        Phone.choose(Phone.LEFT_SOFT, 65549);
        Phone.waitScreen(2);
        assertEquals("Новоград", Phone.get(Phone.screen().content.items.elementAt(0), "hint"));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(21);
        // Four DOWN presses move the selection to the row whose pak number is 4, which is asserted
        // once the list closes.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(2);
        assertEquals(4, ResourceTable.getCurrentPak());
        assertEquals("Каменск", Phone.get(Phone.screen().content.items.elementAt(0), "hint"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(4);
        assertEquals("Вокзальная", ((StationRecord) ResourceTable.items.elementAt(0)).stationName);
    }
}
