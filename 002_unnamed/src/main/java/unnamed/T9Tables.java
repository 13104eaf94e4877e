/*
 * Holds static tables and settings: letter groups for keys 0 to 9 in a Latin and several Cyrillic
 * layouts, soft key labels in full and short form, and assorted mutable static values.
 */
package unnamed;

public final class T9Tables {
   /**
    * Index is the digit key; each group lists the characters that key cycles through, ending with
    * the digit itself, with space on 0 and punctuation on 1.
    */
   public static final String[] t9Letters = new String[]{" 0", ".,?!'\"-():/\\@1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
   public static final String[] cyrillicLetters = new String[]{" 0", ".,?!'\"-():/\\@1", "абвг2", "деёжз3", "ийкл4", "мноп5", "рсту6", "фхцч7", "шщъы8", "ьэюя9"};
   /**
    * Same as cyrillicLetters except key 3 has no ё.
    */
   public static final String[] cyrillicAltLetters = new String[]{" 0", ".,?!'\"-():/\\@1", "абвг2", "дежз3", "ийкл4", "мноп5", "рсту6", "фхцч7", "шщъы8", "ьэюя9"};
   /**
    * Differs from cyrillicLetters on keys 8 and 9: ъ is absent and ь moves to key 8.
    */
   public static final String[] cyrillicLetters2 = new String[]{" 0", ".,?!'\"-():/\\@1", "абвг2", "деёжз3", "ийкл4", "мноп5", "рсту6", "фхцч7", "шщыь8", "эюя9"};
   /**
    * Three letters per key on 5 and 6, shifting later letters up so key 9 holds five.
    */
   public static final String[] cyrillicLetters3 = new String[]{" 0", ".,?!'\"-():/\\@1", "абвг2", "деёжз3", "ийкл4", "мно5", "прс6", "туфх7", "цчшщъ8", "ыьэюя9"};
   public static final String[] cyrillicLetters4 = new String[]{" 0", ".,?!'\"-():/\\@1", "абвг2", "деёжз3", "ийкл4", "мно5", "прс6", "туфх7", "цчшщъ8", "ыьэюя9"};
   public static int imageCacheLimit = 150;
   public static int inputMode = 2;
   public static String defaultCode = "200";
   // Soft key labels: full form and short form.
   public static final String[][] menuLabels = new String[][]{{"", ""}, {"Меню", "Меню"}, {"OK", "OK"}, {"Назад", "Назад"}, {"Выход", "Выход"}, {"Увеличить", "Увел."}, {"Миникарта", "Миникарта"}, {"Изменить", "Измен."}, {"Выбрать", "Выбор"}, {"Стереть", "Стереть"}, {"См. на схеме", "На схеме"}, {"Да", "Да"}, {"Нет", "Нет"}, {"Подробнее", "Раскрыть"}, {"Настройки", "Настройки"}, {"Помощь", "Помощь"}, {"Мобильный Яндекс", "Мобильный Яндекс"}, {"Старт", "Старт"}, {"Финиш", "Финиш"}, {"Задать маршрут", "Задать маршрут"}, {"Список станций", "Список"}, {"Варианты", "Варианты"}, {"Сбросить", "Сбросить"}, {"Поиск станции", "Поиск"}, {"Информация", "Инфо"}, {"Маршрут", "Путь"}, {"Загрузить", "Скачать"}, {"Отмена", "Отмена"}, {"Найти", "Найти"}, {"Перейти", "Перейти"}, {"О программе", "О программе"}, {"Я здесь!", "Я здесь!"}, {"Позже", "Позже"}};
   public static int transferIconWidth = 6;
   public static int transferIconHeight = 9;
   public static int offset = -6;
   public static int retryCount = -7;
   public static int lastKey = -8;
   public static int prevKey = -8;
   public static int timeoutMillis = -123456;
   public static boolean isEnabled = false;
}
