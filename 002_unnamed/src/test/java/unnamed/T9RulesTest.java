package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** How a station field turns digit keys into letters: multi-tap, and predictive input against the city's names. */
public class T9RulesTest {

    /** App runs on the phone (the field's images load through it), idle on the city list. */
    @BeforeClass
    public static void sampleCity() throws Exception {
        // This runs once per class, so both tests share one phone and city 0, while each test sets
        // MetroUtils.smartInput itself.
        Phone.boot();
        Phone.start();
        Phone.waitScreen(9);
        ResourceTable.setPak(0);
        // The field reads its letters from the static Form.activeTable, so the Cyrillic table must
        // be set before any field is made.
        Form.activeTable = T9Tables.cyrillicAltLetters;
    }

    @Test
    public void inMultiTapAPauseEndsTheLetterAndClearDropsIt() throws Exception {
        MetroUtils.smartInput = false;
        Form field = new Form("", "От", 65535, 65538);
        keys(field, "3");
        // The frames and the tick make the pause that commits д. Without them the second 3 would
        // step through the same key's letters.
        Phone.frames(11);
        field.tickAnimation();
        keys(field, "3");
        assertEquals("after a pause the same key starts a letter", "дд", field.getText());
        field.onKeyPressed(65544);
        assertEquals("д", field.getText());
    }

    @Test
    public void predictiveInputDropsAKeyNoNameFitsAndClearGoesBackToTheFirstFit() {
        MetroUtils.smartInput = true;
        Form field = new Form("", "От", 65535, 65538);
        keys(field, "6326"); // Теат (SmartInputTest)
        keys(field, "9");
        assertEquals("no name fits: the key is dropped", "Теат", field.getText());
        field.onKeyPressed(65544);
        assertEquals("clear drops the last key and the first name that fits comes back", "Сев", field.getText());
    }

    private static void keys(Form field, String digits) {
        for (int i = 0; i < digits.length(); i++) {
            // queueKey takes the digit character, not a key code.
            field.queueKey(digits.charAt(i));
        }
    }
}
