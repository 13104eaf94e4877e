/*
 * Station picker that, depending on mode, sets the route's destination (mode 0), sets its origin
 * (mode 1) or picks a station whose coordinates go into ResourceTable (mode 2). onShow builds one
 * text field, or two in mode 0, above a list of all stations except those named like the station
 * already chosen for the other end. Each tickAnimation handles list navigation keys and touches.
 * Whenever the active field's text changes, it selects the closest name found by bestMatchIndex
 * and scrolls that row to the top. Choices are written to the shared RouteFinder singleton and
 * ResourceTable statics, and navigation is done by passing screen ids to MapCanvas.setScreenId.
 * Static fields carry a queued key action and caret position from setKeyState into the next
 * onShow.
 */
package unnamed;

import java.util.Vector;

/**
 * main screen for searching stations
 */
public final class StationSearchScreen extends Screen {
    /** primary from field */
    private Form primaryField;
    /** destination field */
    private Form secondaryField;
    /** select-line menu item */
    private Widget selectLineItem;
    /** station selection menu */
    private ScrollList stationList;
    /** current screen mode */
    private int mode;
    /**
     * Text the last match ran for. tickAnimation reruns matching only when the field text differs
     * from it.
     */
    private String lastQuery;
    /**
     * Key action stored by setKeyState. It is replayed into the active field on the next
     * onShow and then reset to 0.
     */
    private static int lastAction;
    /**
     * Caret position used for the active field when the cached state does not match; set by
     * setKeyState.
     */
    private static int keyCount;
    /**
     * Text onShow can put into the fields instead of the station names from RouteFinder; onShow
     * resets it to null, then to "", when cachedState differs from getKeyState().
     */
    private static String cachedQuery;
    /**
     * Compared with getKeyState() to decide whether cachedQuery and savedCursor still apply; its
     * low byte must be non-zero for cachedQuery to reach the primary field.
     */
    private static int cachedState;
    /**
     * Starts at -1. onShow reads it into a local of the same name.
     */
    private static int savedCursor;
    /**
     * Origin at build time, saved in modes 0 and 1 only; Back restores it when the from field was
     * emptied.
     */
    private int savedOrigin;
    /** Destination at build time. Back restores it when the destination field changed. */
    private int savedTarget;

    static {
        // The -1 starting values mark the cache key and the caret position as unset.
        cachedState = -1;
        savedCursor = -1;
        lastAction = 0;
        keyCount = 0;
        cachedQuery = null;
    }

    /**
     * Only stores the mode; all widgets are created in onShow, so the other methods need onShow to
     * have run first.
     */
    public StationSearchScreen(int w, int h, int backScreen, int type) {
        super(0, 0, w, h, backScreen);
        mode = type;
        pressedChild = null;
        lastQuery = "";
    }

    /**
     * Builds the input fields, the station list and the select-line item.
     */
    public final void onShow() {
        // Mode 2 gets its own header; modes 0 and 1 share the other one.
        String text = mode == 2 ? "Найти станцию" : "Как проехать";
        header = text;
        showTitle = false;
        showSeparator = false;

        // A local copy lets keyCount override the caret for this build without overwriting the
        // static.
        int savedCursor = StationSearchScreen.savedCursor;
        // A different pak or mode drops the cached query, and the caret falls back to the count
        // given to setKeyState.
        if (cachedState != getKeyState()) {
            cachedQuery = null;
            savedCursor = keyCount;
        }
        
        String fromName;
        if (mode == 2) {
            fromName = "";
        } else {
            // Both route ends are saved so onKeyPressed can restore them on Back; mode 2 leaves
            // them untouched and starts with an empty field.
            savedOrigin = RouteFinder.getInstance().getOrigin();
            savedTarget = RouteFinder.getInstance().getTarget();
            fromName = getStationName(savedOrigin);
        }

        // 65543 and 65538 are the codes onKeyPressed treats as confirm and back; only mode 0 gives
        // the from field 65543, modes 1 and 2 get 65535.
        primaryField = new Form("", mode == 2 ? null : "От", mode != 0 ? 65535 : 65543, 65538);
        primaryField.hideClearIcon();
        // cachedQuery wins only when it is non-null and the cached state's mode byte is non-zero;
        // otherwise the field shows the origin's name, which is empty in mode 2 or when no origin
        // is set.
        primaryField.setText(cachedQuery != null && (cachedState & 255) != 0 ? cachedQuery : fromName);
        // In mode 0 focus and the queued caret go to the destination field, which is the one typed
        // into.
        if (mode == 0) {
            primaryField.endSelection(false);
            String title2 = getStationName(RouteFinder.getInstance().getTarget());

            secondaryField = new Form("", "До", 65535, 65538);
            secondaryField.hideClearIcon();
            secondaryField.setFocus(true);
            secondaryField.setText(cachedQuery == null ? title2 : cachedQuery);
            secondaryField.setCaretPos(savedCursor);
        } else {
            primaryField.setFocus(true);
            primaryField.setCaretPos(savedCursor);
            if (mode == 2) {
                primaryField.hideClearIcon();
            }
        }

        // Latin and symbol input are enabled only when the current pak has Latin names.
        if (ResourceTable.hasLatinNames(ResourceTable.getCurrentPak())) {
            primaryField.enableSymbols();
            primaryField.enableLatin();
            if (secondaryField != null) {
                secondaryField.enableSymbols();
                secondaryField.enableLatin();
            }
        }

        selectLineItem = new MenuItem("Выбрать линию", 0, 65543, 65538);
        content = new ScrollList(x, y, width, height, true);
        content.selectionLocked = true;

        content.addItem(primaryField, 0);
        if (secondaryField != null) {
            content.addItem(secondaryField, 0);
        }

        stationList = new ScrollList(false);

        String skipName = primaryField == null ? null : primaryField.getText();
        String skipName2;

        if (secondaryField == null) {
            int target = RouteFinder.getInstance().getTarget();
            if (target != -1) {
                skipName2 = getStationName(target);
            } else {
                skipName2 = null;
            }
        } else {
            skipName2 = secondaryField == null ? null : secondaryField.getText();
        }

        // Mode 0 skips the from field's name, mode 1 the destination's, mode 2 nothing; every
        // station with an equal name is skipped, not only one.
        String skipName3;
        switch (mode) {
            case 0:
                skipName3 = skipName;
                break;
            case 1:
                skipName3 = skipName2;
                break;
            default:
                skipName3 = null;
        }

        int count = ResourceTable.items.size();
        for (int i = 0; i < count; ++i) {
            StationRecord station = (StationRecord) ResourceTable.items.elementAt(i);
            String name = station.stationName;
            if (skipName3 == null || !skipName3.equals(name)) {
                LineMarkerItem item = new LineMarkerItem(name, station.stationCode, station.lineId, 0, 65543, 65538);

                stationList.addItem(item, 0);
            }
        }

        stationList.setFocus(true);
        content.addItem(stationList, 1);
        content.addItem(selectLineItem, 2);
        content.layoutItems();
        // Runs after layoutItems so the caret and the replayed key reach the laid-out field;
        // lastAction is reset to 0 right after, so the action is replayed only once.
        if (mode == 0) {
            secondaryField.setCaretPos(savedCursor);
            secondaryField.queueKey(lastAction);
        } else {
            primaryField.setCaretPos(savedCursor);
            primaryField.queueKey(lastAction);
        }

        lastAction = 0;
        if (cachedState != getKeyState()) {
            cachedQuery = "";
        }

        content.setFocus(true);
    }

    /**
     * Queues a caret position and key action for the next onShow; action 65544 moves the caret one
     * further, e.g. setKeyState(3, 65544) leaves keyCount 4.
     */
    public static void setKeyState(int keyCountIn, int action) {
        keyCount = keyCountIn;
        lastAction = action;
        if (action == 65544) {
            ++keyCount;
        }
    }

    /**
     * Stores the highlighted station first and turns off neighbour inclusion, then picks the next
     * screen: in mode 0 or 1 id 10 or 11 while the other end is still -1, otherwise 16; mode 2
     * always goes to 4.
     */
    private void confirmSelection() {
        syncSelection();
        RouteFinder finder = RouteFinder.getInstance();
        finder.setIncludeNeighbours(false);
        switch (mode) {
            case 0:
                if (finder.getOrigin() == -1) {
                    MapCanvas.setScreenId(10);
                    return;
                }
                MapCanvas.setScreenId(16);
                return;
            case 1:
                if (finder.getTarget() == -1) {
                    MapCanvas.setScreenId(11);
                    return;
                }
                MapCanvas.setScreenId(16);
                return;
            case 2:
                MapCanvas.setScreenId(4);
                break;
        }
    }

    /**
     * Copies the highlighted item into the route or map state and its name into the field being
     * edited; only mode 2 checks for an item whose index is -1.
     */
    private void syncSelection() {
        LineMarkerItem item = (LineMarkerItem) stationList.items.elementAt(stationList.selectedIndex);
        RouteFinder finder = RouteFinder.getInstance();

        switch (mode) {
            case 1:
                finder.setOrigin(item.markerIndex);
                primaryField.setText(getSelectedStation().stationName);
                break;
            case 2:
                StationRecord station = getSelectedStation();
                if (station != null) {
                    primaryField.setText(getSelectedStation().stationName);
                    // In mode 2 the station's x and y become ResourceTable.centerX and centerY.
                    ResourceTable.centerX = station.x;
                    ResourceTable.centerY = station.y;
                }
                break;
            case 0:
                finder.setTarget(item.markerIndex);
                secondaryField.setText(getSelectedStation().stationName);
        }
    }

    public final void onKeyPressed(int code) {
        switch (code) {
            // Back: in modes 0 and 1 an emptied from field restores the origin saved in onShow,
            // and an edited destination field restores the saved target.
            case 65538:
                if (mode != 2) {
                    RouteFinder finder = RouteFinder.getInstance();
                    if (primaryField.getText() == null || primaryField.getText().length() == 0) {
                        finder.setOrigin(savedOrigin);
                    }
                    if (secondaryField != null && secondaryField.isChanged()) {
                        finder.setTarget(savedTarget);
                    }
                }
                MapCanvas.setScreenId(backScreen);
                break;
            case 65543:
                confirmSelection();
                break;
            // 65544 is forwarded to the active field; it is the same code setKeyState counts as
            // one extra caret step.
            case 65544:
                getActiveField().onKeyPressed(65544);
        }
    }

    public final void tickAnimation() {
        // Any exception in the tick is caught and dropped, ending that tick silently.
        try {
            // Actions 1 and 6 move the selection via navigate(true) or navigate(false). Setting
            // lastQuery to the copied name keeps the matching below from rerunning next tick and
            // jumping away from the chosen row.
            switch (MapCanvas.getKeyAction()) {
                case 1:
                    stationList.navigate(true);
                    getActiveField().setText(getSelectedStation().stationName);
                    lastQuery = getSelectedStation().stationName;
                    return;
                case 6:
                    stationList.navigate(false);
                    getActiveField().setText(getSelectedStation().stationName);
                    lastQuery = getSelectedStation().stationName;
                    return;
                // Unlike 1 and 6, actions 8 and 42 go on to the touch and typing handling below.
                case 8:
                    confirmSelection();
                    break;
                case 42:
                    openLineChooser();
            }

            boolean chooseStation = false;
            // A touch on a list row syncs the selection at once, and chooseStation stops the
            // scroll reset below from moving the touched row; in mode 0 a touch on the from field
            // opens screen 10.
            if (pressedChild != null) {
                if (content.touchedIndex > -1) {
                    Widget widget = (Widget) content.items.elementAt(content.touchedIndex);
                    if (widget.equals(stationList) && stationList.touchedIndex > -1) {
                        stationList.updateLayout(false, false);
                        syncSelection();
                        chooseStation = true;
                    } else if (mode == 0 && widget.equals(primaryField)) {
                        MapCanvas.setScreenId(10);
                    }

                    if (widget.equals(selectLineItem)) {
                        openLineChooser();
                    }
                }

                // Touch state is cleared only once a release arrives, so a held press is processed
                // again on each tick.
                if (releasedChild != null) {
                    releasedChild = null;
                    pressedChild = null;
                }
            }

            Form field = getActiveField();
            if (field != null) {
                getActiveField().tickAnimation();
                stationList.updateLayout(false, false);
                String query = field.getText();
                // A non-empty query offers confirm code 65543 on the left, an empty one 65535.
                if (query.length() > 0) {
                    field.setLeftItems(KeyCode.single(65543));
                } else {
                    field.setLeftItems(KeyCode.single(65535));
                }

                // Matching runs only when the text differs from the last matched text; the match
                // is scrolled to the top, e.g. index 5 with default height 20 gives scrollOffset
                // -100.
                if (!lastQuery.equals(query)) {
                    lastQuery = query;
                    int bestIndex = bestMatchIndex(query, stationList.items);
                    if (bestIndex >= 0) {
                        stationList.selectItem(bestIndex, false);
                    }

                    if (!chooseStation) {
                        stationList.scrollOffset = -stationList.selectedIndex * Widget.defaultHeight;
                        stationList.updateLayout(false, false);
                    }
                }
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Finds the item whose station name best matches the query. A match at the
     * start of the name scores twice its length, a match at the start of a later
     * word scores one less.
     */
    private static int bestMatchIndex(String query, Vector items) {
        // Returns -1 with no vector and 0 for an empty query, so with no text the first row is
        // chosen.
        if (items == null) {
            return -1;
        }
        if (query == null || query.length() == 0) {
            return 0;
        }
        // Prefix matches score twice their length and word-start matches one less, so equal
        // matches favour the name's start. Only a strictly higher score wins, so ties keep the
        // earlier item. E.g. "park" scores 8 on "parkway" but 7 on "central park".
        int bestScore = -1;
        int bestIndex = 0;
        // The query is folded once up front; each name character is folded as it is compared.
        char[] folded = new char[query.length()];
        for (int i = 0; i < folded.length; i++) {
            folded[i] = MetroUtils.toLower(query.charAt(i));
        }
        for (int i = 0; i < items.size(); i++) {
            LineMarkerItem item = (LineMarkerItem) items.elementAt(i);
            String name = getStationName(item.markerIndex);
            int nameLength = name.length();
            int queryLength = query.length();
            int min = Math.min(queryLength, nameLength);
            int matched;
            for (matched = 0; matched < min && MetroUtils.toLower(name.charAt(matched)) == folded[matched]; matched++) {
            }
            int score = matched << 1;
            if (score > bestScore) {
                bestScore = score;
                bestIndex = i;
            }
            int wordStart = 0;
            // A space at index 0 ends the scan because indexOf must return more than 0; each later
            // space starts a new word check.
            while ((wordStart = name.indexOf(' ', wordStart)) > 0) {
                wordStart++;
                int wordMatched = 0;
                for (int pos = wordStart; wordMatched < queryLength && pos < nameLength
                        && MetroUtils.toLower(name.charAt(pos)) == folded[wordMatched]; wordMatched++, pos++) {
                }
                int wordScore = (wordMatched << 1) - 1;
                if (wordScore > bestScore) {
                    bestScore = wordScore;
                    bestIndex = i;
                }
            }
        }
        return bestIndex;
    }

    /**
     * Returns null when the highlighted item's index is -1, otherwise the StationRecord at that
     * index.
     */
    private StationRecord getSelectedStation() {
        int itemIndex = stationList.selectedIndex;
        LineMarkerItem itemWidget = (LineMarkerItem) stationList.items.elementAt(itemIndex);
        return itemWidget.markerIndex == -1 ? null
                : (StationRecord) ResourceTable.items.elementAt(itemWidget.markerIndex);
    }

    private void openLineChooser() {
        // With exactly one entry, its kind goes into ResourceTable.pakVersion and the ids are 15,
        // 14 or 25 by mode; otherwise they are 13, 12 or 24.
        if (ResourceTable.getEntries().size() == 1) {
            ResourceTable.pakVersion = ((LineInfo) ResourceTable.getEntries().firstElement()).kind;
            switch (mode) {
                case 0:
                    MapCanvas.setScreenId(15);
                    return;
                case 1:
                    MapCanvas.setScreenId(14);
                    return;
                case 2:
                    MapCanvas.setScreenId(25);
            }

        } else {
            switch (mode) {
                case 0:
                    MapCanvas.setScreenId(13);
                    return;
                case 1:
                    MapCanvas.setScreenId(12);
                    return;
                case 2:
                    MapCanvas.setScreenId(24);
            }

        }
    }

    /**
     * Hit testing reports only the content list; any point outside it gives null.
     */
    public final Widget childAt(int x, int y) {
        return content.containsPoint(x, y) ? content : null;
    }

    /**
     * Index -1, an unset route end, maps to an empty name.
     */
    private static String getStationName(int index) {
        return index == -1 ? "" : ((StationRecord) ResourceTable.items.elementAt(index)).stationName;
    }

    /**
     * Mode 0 types into the destination field; modes 1 and 2 type into the primary field.
     */
    private Form getActiveField() {
        return mode == 0 ? secondaryField : primaryField;
    }

    /**
     * Packs the current pak above a mode byte, e.g. pak 3 and mode 1 give 769.
     */
    private int getKeyState() {
        return ResourceTable.getCurrentPak() << 8 | mode;
    }
}
