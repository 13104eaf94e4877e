/*
 * Static settings that other classes read directly: mutable key codes, keypad letter tables,
 * paired softkey labels, icon source rectangles and padding sizes.
 */
package unnamed;

// Key codes, keypad letter tables, softkey labels and icon rectangles

public final class Config {
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    public static int clearKey = -8;
    public static int backKey = -8;
    public static int selectKey = -123456;
    public static boolean useKeyNames = false;

    /**
     * Indexed by keypad digit 0 to 9. Each entry lists that key's letters and ends with the digit
     * itself, and keys 0 and 1 hold only their digit.
     */
    public static final String[] keyLetters = new String[]{"0", "1", "абвг2", "деёжз3", "ийкл4", "мноп5", "рсту6", "фхцч7", "шщъы8", "ьэюя9"};
    /**
     * These variants differ from keyLetters only in how letters are spread over the keys. This one
     * also leaves out ё.
     */
    public static final String[] keyLettersAlt = new String[]{"0", "1", "абвг2", "дежз3", "ийкл4", "мноп5", "рсту6", "фхцч7", "шщъы8", "ьэюя9"};
    public static final String[] keyLettersCyrillic = new String[]{"0", "1", "абвг2", "деёжз3", "ийкл4", "мноп5", "рсту6", "фхцч7", "шщыь8", "эюя9"};
    public static final String[] keyLettersCyrillic2 = new String[]{"0", "1", "абвг2", "деёжз3", "ийкл4", "мно5", "прс6", "туфх7", "цчшщъ8", "ыьэюя9"};
    public static final String[] keyLettersCyrillic3 = new String[]{"0", "1", "абвг2", "деёжз3", "ийкл4", "мно5", "прс6", "туфх7", "цчшщъ8", "ыьэюя9"};

    public static int imageCacheLimit = 150;

    /**
     * Each row pairs a full label with a shorter form of it, and row 0 holds two empty strings.
     */
    public static final String[][] labels = new String[][]{
        {"", ""},
        {"Ok", "Ok"},
        {"Назад", "Назад"},
        {"Выход", "Выход"},
        {"Увеличить", "Увел."},
        {"Уменьшить", "Уменьш."},
        {"Изменить", "Измен."},
        {"Выбрать", "Выбрать"},
        {"Стереть", "Стереть"},
        {"См. на схеме", "На схеме"},
        {"Да", "Да"},
        {"Нет", "Нет"},
        {"Подробнее", "Раскрыть"}
    };

    /**
     * The three rectangles share all values but the first, which steps by 12 from one icon state
     * to the next.
     */
    public static int[] normalIconRect = new int[]{0, 0, 12, 12};
    public static int[] pressedIconRect = new int[]{12, 0, 12, 12};
    public static int[] disabledIconRect = new int[]{24, 0, 12, 12};

    public static int padding = 6;
    public static int largePadding = 9;
}
