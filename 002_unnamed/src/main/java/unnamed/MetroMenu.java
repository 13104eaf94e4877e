/*
 * Builds a scrolling menu of a search field, a search button and link rows, and turns the selected
 * row into a web address that is handed to a loader before the screen changes. onShow() rebuilds
 * the whole list on every show and records the row of each link in static fields, which
 * openSelected() compares with the selected row. onKeyPressed() and tickAnimation() both route a
 * selection to openSelected(). tickAnimation() also copies the query text and caret into static
 * fields on each tick so that onShow() can restore them. loadItems() turns each parsed line of a
 * description into a disabled list row.
 */
package unnamed;

import java.util.Vector;

/**
 * Menu
 *
 */
public final class MetroMenu extends Screen {
    // Selected row, restored when the screen is shown again
    private static int savedIndex = 0;

    /**
     * Created anew by each onShow(); the key and tick handlers read it afterwards.
     */
    private Form searchForm;
    /**
     * Static, so the query and caret outlive this instance; tickAnimation() refreshes them and
     * onShow() restores them only when the text is non-empty.
     */
    private static String lastQuery = "";
    private static int queryCaret = 0;

    /**
     * Filled in by onShow() on every build; being static, these hold the rows of the latest build.
     */
    private static int searchButtonIndex;

    private static int portalIndex;

    private static int allServicesIndex;

    private static int mapsIndex;

    private static int onlineIndex;

    private static int photosIndex;

    /**
     * Initializes screen size and style
     *
     * @param width  width
     * @param height height
     * @param backScreen screen that Back opens
     */
    public MetroMenu(int width, int height, int backScreen) {

        super(0, 0, width, height, backScreen);
    }

    /**
     * Initializes screen on show
     */
    public final void onShow() {
        header = null;
        showTitle = false;
        showSeparator = false;

        content = new ScrollList(x, y, width, height, false);

        content.items.removeAllElements();

        TextItem space = new TextItem("", 2);

        space.setEnabled(false);

        searchForm = new Form("", null, 65563, 65538);
        searchForm.setParent(content);
        searchForm.disablePredictive();

        // An empty query leaves the fresh field blank, and the saved caret is then ignored.
        if (lastQuery != null && lastQuery.length() > 0) {
            searchForm.setText(lastQuery);
            searchForm.setCaretPos(queryCaret);
        }

        searchForm.setHighlighted();
        searchForm.enableSymbols();
        searchForm.hideClearIcon();
        searchForm.setFocus(true);
        searchForm.tickAnimation();

        ButtonWidget searchButton = new ButtonWidget(65537, 65538);

        TextItem serviceHeader = new TextItem("<b>Мобильные сервисы:</b>", 2);
        serviceHeader.setEnabled(false);

        TextItem portalItem = new TextItem("<font color=\"#001ae0\"><u>Мобильный портал</u></font>",
                65564, 65538, 2);
        TextItem allItem = new TextItem("<font color=\"#001ae0\"><u>Все сервисы</u></font>",
                65564, 65538, 2);

        TextItem appsHeader = new TextItem("<b>Мобильные приложения:</b>", 2);
        appsHeader.setEnabled(false);

        TextItem mapsItem = new TextItem("<font color=\"#001ae0\"><u>Яндекс.Карты</u></font>",
                65561, 65538, 2);
        Widget[] mapsDescription =
                loadItems("Карты с пробками у вас на ладони");
        TextItem photosItem = new TextItem("<font color=\"#001ae0\"><u>Яндекс.Фотки</u></font>",
                65561, 65538, 2);
        Widget[] photosDescription =
                loadItems("Приложение для отправки фоток");
        TextItem onlineItem = new TextItem("<font color=\"#001ae0\"><u>Я.Онлайн</u></font>",
                65561, 65538, 2);
        Widget[] onlineDescription =
                loadItems("Мобильная почта и мессенджер для общительных");

        // Row indices of the links are recorded for openSelected()
        int index = 0;

        content.addItem(searchForm, 0);
        index++;

        content.addItem(searchButton, 0);
        // searchButtonIndex records the row of the search button; openSelected() treats
        // that row and row 0 (the search field) as a search request.
        searchButtonIndex = index + 0;
        index++;
        content.addItem(space, 0);
        index++;
        content.addItem(serviceHeader, 0);
        index++;
        content.addItem(portalItem, 0);
        portalIndex = index + 0;
        index++;
        content.addItem(allItem, 0);
        allServicesIndex = index + 0;
        index++;
        // The same spacer instance is added a second time, so it takes up two rows.
        content.addItem(space, 0);
        index++;
        content.addItem(appsHeader, 0);
        index++;
        content.addItem(mapsItem, 0);
        // The rows before it are fixed, so mapsIndex is always 8: field 0, button 1, spacer 2,
        // header 3, portal 4, all services 5, spacer 6, apps header 7.
        mapsIndex = index + 0;
        index++;

        for (int i = 0; i < mapsDescription.length; i++) {
            content.addItem(mapsDescription[i], 0);
            index++;
        }

        content.addItem(photosItem, 0);
        // This row shifts with the number of parsed description lines. If the maps text yields 2
        // lines, photosIndex is 11 and onlineIndex is 12 plus the number of photo lines.
        photosIndex = index + 0;
        index++;

        for (int i = 0; i < photosDescription.length; i++) {
            content.addItem(photosDescription[i], 0);
            index++;
        }

        content.addItem(onlineItem, 0);
        // No increment follows because no link is placed after these rows.
        onlineIndex = index + 0;
        for (int i = 0; i < onlineDescription.length; i++) {
            content.addItem(onlineDescription[i], 0);
        }

        content.layoutItems();

        content.setFocus(true);

        MapCanvas.setSoftKeyIds(65543, 65538);

        // savedIndex is only updated by tickAnimation() before it leaves for screen 19, so
        // returning here reselects that row.
        content.selectItem(savedIndex, true);
    }

    /**
     * Handler key response
     *
     * @param keyCode command code
     */
    public final void onKeyPressed(int keyCode) {

        // Several command codes all open the selected row, so each of these keys behaves the same.
        // Only the back code changes screen without opening anything, and any other code is
        // ignored.
        switch (keyCode) {
            case 65537:
            case 65543:
            case 65561:
            case 65563:
            case 65564:
                openSelected();
                return;
            case 65538:
                MapCanvas.setScreenId(backScreen);
                return;

            case 65544:
                searchForm.onKeyPressed(65544);
                break;

            default:
                break;
        }
    }


    /**
     * Handler animation response
     */
    public final void tickAnimation() {
        try {
            switch (MapCanvas.getKeyAction()) {
                case 48:
                    // The switch to screen 19 happens only when the search field has no focus and no overlay
                    // is showing; the selected row is saved first so onShow() can restore it.
                    if (!searchForm.isFocused() && !MapCanvas.hasOverlayView()) {
                        savedIndex = content.selectedIndex;
                        MapCanvas.setScreenId(19);
                        return;
                    }
                    break;
                // Key action 8 opens the selected row and then still lets the list animate below.
                case 8:
                    openSelected();
                    break;
                default:
                    break;
            }

            // Any exception in this block ends the tick early and skips saving the query.
            content.tickAnimation();

            // Saved after the list animates, so the static copy reflects the latest edit even if
            // the screen is left by another path.
            lastQuery = searchForm.getText();
            queryCaret = searchForm.getCaretPos();

        } catch (Exception e) {
        }
    }

    /**
     * Launches when user selects link
     */
    private void openSelected() {
        try {
            String subdomain = "";

            int index = content.selectedIndex;

            // Row 0 is the search field, so confirming while it is selected searches just as the
            // button does.
            if (index == searchButtonIndex || index == 0) {

                // The query text is URL-encoded before it is appended, so spaces and non-Latin
                // letters stay within the address.
                String text = searchForm.getText();

                String lac = "";

                StringBuffer buffer = new StringBuffer();

                buffer.append("http://m.ya.ru/search?app=ymetro&query=")
                        .append(MetroUtils.urlEncode(text));

                CellInfo ci = MetroUtils.getCellInfo();

                // Cell parameters are appended only when cell info exists, the area code is not
                // -1, and the network and country codes are non-zero. Otherwise the address
                // carries the query alone.
                if (ci != null && ci.areaCode != -1 && ci.networkCode != 0 && ci.countryCode != 0) {
                    StringBuffer cellBuffer = new StringBuffer();

                    cellBuffer.append("&operatorid=");
                    cellBuffer.append(ci.networkCode);
                    cellBuffer.append("&cellid=");
                    cellBuffer.append(ci.cellId);
                    cellBuffer.append("&countrycode=");
                    cellBuffer.append(ci.countryCode);
                    cellBuffer.append("&lac=");
                    cellBuffer.append(ci.areaCode);

                    lac = cellBuffer.toString();
                }

                subdomain = buffer.toString() + lac;
            } else if (index == mapsIndex) {
                subdomain = "http://m.ya.ru/ymm/?app=ymetro";
            } else if (index == photosIndex) {
                subdomain = "http://m.ya.ru/ymf/?app=ymetro";
            } else if (index == onlineIndex) {
                subdomain = "http://m.ya.ru/yonline/?app=ymetro";
            } else if (index == portalIndex) {
                subdomain = "http://m.ya.ru/?app=ymetro";
            } else if (index == allServicesIndex) {
                subdomain = "http://m.ya.ru/all.xml?app=ymetro";
            }

            // A row that matches none of the recorded indices leaves the address empty, and it is
            // still passed to the loader.
            MetroUtils.runLoaderAndWait(subdomain);

            // Screen 20 is set only after the loader call returns; an exception before this point
            // leaves the current screen in place.
            MapCanvas.setScreenId(20);
        } catch (Exception e) {
        }

    }

    private Widget[] loadItems(String text) {
        Vector vector = null;
        try {
            // The scrollbar width is subtracted so that the wrapped lines fit beside the
            // scrollbar.
            int width = getWidth2() - ScrollList.getScrollbarWidth();
            vector = MetroUtils.parseHtml(text, width);

        } catch (Exception ignored) {
        }

        Widget[] items = new Widget[vector.size()];

        for (int i = 0; i < vector.size(); i++) {
            // Each element of the parsed result is itself a Vector, used to build one disabled row
            // per wrapped line.
            TextItem item = new TextItem((Vector) vector.elementAt(i));
            item.setEnabled(false);
            items[i] = item;
        }

        return items;
    }
}
