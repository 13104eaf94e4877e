/*
 * Shows the selected RouteFinder route: a three-row header with both end stations and the cost and
 * transfer count, then the stations from the route's last element to its first. A "Переход" row
 * comes before each change of line. Unless showAll is set, stations that isBoundary rejects fold
 * into a "..." row. Choosing a station or transfer row calls openStop, which centres the map on it
 * and opens screen 4, while choosing a folded row rebuilds the list with every station. The static
 * saved fields keep the cursor and expansion while screen 19 is open, keyed by makeKey.
 */
package unnamed;

import java.util.Vector;

public final class RouteDetailsScreen extends Screen {
    /**
     * Cursor, key and expansion are saved by action 48. onShow reuses the index and flag only if
     * makeKey still equals savedKey, and Back resets them.
     */
    private static int savedIndex;
    private static int savedKey = 0;
    private static boolean savedFlag;
    private int targetStop;
    private int originStop;
    /**
     * Whether the list now shows every station. It is copied to savedFlag on leaving.
     */
    private boolean showAll;

    public RouteDetailsScreen(int width, int height) {
        super(0, 0, width, height, 4);
        x = 0;
        y = 0;
        this.width = width;
        this.height = height;
        backScreen = 4;
    }

    public final void onShow() {
        RouteFinder inst;
        inst = RouteFinder.getInstance();
        int sel = inst.getSelectedRoute();
        // Without a usable route, the end stations come from getOrigin and getTarget instead of
        // the route.
        if (!inst.isReady() || sel < 0 || sel >= inst.getRoutes().length) {
            this.originStop = inst.getOrigin();
            this.targetStop = inst.getTarget();
            // An index outside the arrays falls back to the first route, which the totals and
            // the station list below then read.
            if (sel < 0 || sel >= inst.getRoutes().length) {
                sel = 0;
                inst.setSelectedRoute(sel);
            }
        } else {
            Vector route = inst.getRoutes()[sel];
            this.targetStop = ((Integer) route.elementAt(0));
            this.originStop = ((Integer) route.elementAt(route.size() - 1));
        }
        // originStop is shown after "От" and targetStop after "До". In a route these
        // are the last and the first element.
        StationRecord fromRec = (StationRecord) ResourceTable.items.elementAt(this.originStop);
        StationRecord toRec = (StationRecord) ResourceTable.items.elementAt(this.targetStop);
        ScrollList list = new ScrollList(0, 0, this.width, this.height, true);
        LineMarkerItem title1;
        LineMarkerItem title2;
        StringBuffer label = new StringBuffer().append(MetroUtils.toLowerCyrillic("От")).append(" ");
        title1 = new LineMarkerItem(label.append(fromRec.genitiveName).toString(), fromRec.stationCode, fromRec.lineId, 0, 65535, 65535);
        title1.setBordered(false);
        title1.disableAnimation();
        title1.setBold(true);
        title1.setBackgroundFilled();
        label = new StringBuffer().append(MetroUtils.toLowerCyrillic("До")).append(" ").append(toRec.genitiveName);
        title2 = new LineMarkerItem(label.toString(), toRec.stationCode, toRec.lineId, 0, 65535, 65535);

        title2.setBordered(false);
        title2.disableAnimation();
        title2.setBold(true);
        title2.setBackgroundFilled();
        int cost = inst.getRouteCosts()[sel];
        int transfers = inst.getRouteTransfers()[sel];
        TextItem desc;
        StringBuffer sb2 = new StringBuffer();
        // Builds the cost and its word, then the transfer part. With 0 transfers it reads "без "
        // plus pluralize(0, 1), and with 2 it reads "2 " plus pluralize(2, 1).
        sb2.append("").append(cost).append(" ").append(MetroUtils.pluralize(cost, 0)).append(" ");
        if (transfers == 0) {
            sb2.append("без ");
        } else sb2.append(transfers).append(" ");
        sb2.append(MetroUtils.pluralize(transfers, 1));
        desc = new TextItem(sb2.toString(), 0xFFFF, 0xFFFF);
        desc.setBordered(false);
        desc.disableAnimation();
        desc.setBold(true);
        desc.setBackgroundFilled();
        list.addItem(title1, 0);
        list.addItem(title2, 0);
        list.addItem(desc, 0);
        // The header height is three default rows, one per item.
        list.setHeight(3 * this.defaultHeight);
        this.header = list;
        this.showTitle = false;
        this.content = new ScrollList(0, 0, this.width, this.height, false);
        // Another package or other end stations drop the saved cursor and expansion.
        if (savedKey != this.makeKey()) {
            savedIndex = 0;
            savedFlag = false;
        }
        this.fillList(savedFlag);
    }

    private void fillList(boolean showAll) {
        int sel,
                prevLine,
                lastShown;
        MenuItem startMk;
        LineMarkerItem ellipsis;
        LineMarkerItem endMark;
        RouteFinder inst;
        this.showAll = showAll;
        // Read before the items are cleared, so expanding keeps the cursor on the same row number.
        int lastSelect = this.content.selectedIndex;
        this.content.items.removeAllElements();
        inst = RouteFinder.getInstance();
        sel = inst.getSelectedRoute();
        Vector route = inst.getRoutes()[sel];
        prevLine = -1;
        lastShown = 0;
        int emptyCounter = 0;
        // Walks from the last element to the first, that is, from the origin to the target.
        for (int i = route.size() - 1; i >= 0; i--) {
            int index = ((Integer) route.elementAt(i));
            StationRecord info = (StationRecord) ResourceTable.items.elementAt(index);
            if ((i < route.size() - 1) && (prevLine != info.lineId)) {
                startMk = new MenuItem("Переход", new int[]{T9Tables.transferIconWidth * (info.lineId - 1), 0, T9Tables.transferIconWidth, T9Tables.transferIconHeight}, 65545, 65538);
                startMk.stationCode = info.stationCode;
                startMk.setBordered(false);
                this.content.addItem(startMk, 0);
            }
            if (showAll || this.isBoundary(route, i, true)) {
                // A shown station after hidden ones relabels the last row, which is the "..."
                // added for that run, with the count. Three hidden stations give "[+] 3 " plus
                // pluralize(3, 2) and "...". Hidden stations share their neighbours' line, so no
                // transfer row comes in between.
                if (emptyCounter > 0) {
                    String itemString = "[+] " + emptyCounter + ' ' + MetroUtils.pluralize(emptyCounter, 2) + "...";
                    LineMarkerItem lastItem = (LineMarkerItem) this.content.items.lastElement();
                    lastItem.label = itemString;
                    emptyCounter = 0;
                }
                endMark = new LineMarkerItem(info.stationName, info.stationCode, info.lineId, 1, 65545, 65538);
                endMark.setBordered(false);
                // Only the two route ends are bold.
                if (i == route.size() - 1 || i == 0) {
                    endMark.setBold(true);
                }
                this.content.addItem(endMark, 0);
                lastShown = 1;
            } else {
                emptyCounter++;
                if (lastShown != 0) {
                    // Only the first hidden station of a run adds a row. Its negated code minus
                    // one marks it (negative for code 0 too), so selecting it expands the list.
                    ellipsis = new LineMarkerItem("...", -info.stationCode - 1, info.lineId, 1, 65548, 65538);
                    ellipsis.setBordered(false);
                    this.content.addItem(ellipsis, 0);
                }
                lastShown = 0;
            }
            prevLine = info.lineId;
        }
        // Expanding keeps the old row. A fresh or collapsed list uses savedIndex, which is 0
        // unless restored.
        if (showAll && lastSelect >= 0) {
            this.content.selectItem(lastSelect, true);
        } else {
            this.content.selectItem(savedIndex, true);
        }
        this.content.layoutItems();
        this.content.setFocus(true);
    }

    /**
     * Returns the line of the station at position idx of the route.
     */
    private static int lineAt(Vector vect, int idx) {
        int index = ((Integer) vect.elementAt(idx));
        StationRecord station = (StationRecord) ResourceTable.items.elementAt(index);
        return station.lineId;
    }

    private int makeKey() {
        // Packs package, originStop and targetStop into one int. Package 2 with stops 5 and 9 gives
        // 2<<16 | 5<<8 | 9 = 132361. Stop indices above 255 spill into the next field.
        return ResourceTable.getCurrentPak() << 16 | this.originStop << 8 | this.targetStop;
    }

    /**
     * Hides a station only when it is interior, both neighbours share its line and, at the top
     * call, at least one neighbour would itself be hidden, checked one level deep with later
     * false. Four stations on one line hide indices 1 and 2. Three keep the middle one, as both
     * its neighbours are ends.
     */
    private boolean isBoundary(Vector targetVect, int index, boolean later) {
        if (index != targetVect.size() - 1 && index != 0 && (lineAt(targetVect, index - 1) == lineAt(targetVect, index)) && (lineAt(targetVect, index + 1) == lineAt(targetVect, index)) && (!later || !this.isBoundary(targetVect, index - 1, false) || !this.isBoundary(targetVect, index + 1, false))) {
            return false;
        }
        return true;
    }

    /**
     * 65545 opens the selected row, and 65548 expands the folded list.
     */
    public final void onKeyPressed(int cmd) {
        switch (cmd) {
            case 65538:
                savedIndex = 0;
                savedFlag = false;
                // Back: forgets the saved position and returns to backScreen, which the
                // constructor sets to 4.
                MapCanvas.setScreenId(this.backScreen);
                break;
            case 65545:
                this.selectCurrent();
                return;
            case 65548:
                this.fillList(true);
                return;
        }
        return;
    }

    public final void tickAnimation() {
        try {
            switch (MapCanvas.getKeyAction()) {
                // Action 8 does the same as 65545. Action 48 saves the cursor, key and expansion
                // before opening screen 19.
                case 8: {
                    this.selectCurrent();
                    break;
                }
                case 48: {
                    RouteDetailsScreen.savedKey = this.makeKey();
                    savedIndex = this.content.selectedIndex;
                    savedFlag = this.showAll;
                    MapCanvas.setScreenId(19);
                    return;
                }
            }
            this.content.tickAnimation();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void selectCurrent() {
        int stationIdx;
        // Transfer rows give their stationCode. Station rows give markerIndex, which is negative
        // for the folded rows; those expand the list instead.
        Object obj = this.content.items.elementAt(this.content.selectedIndex);
        if ((obj instanceof MenuItem)) {
            MenuItem it = (MenuItem) obj;
            stationIdx = it.stationCode;
        } else {
            stationIdx = ((LineMarkerItem) obj).markerIndex;
            if (stationIdx < 0) {
                this.fillList(true);
                return;
            }
        }
        RouteDetailsScreen.openStop(stationIdx);
    }

    /**
     * Sets centerX and centerY from the route station with this code, then opens screen 4. A
     * code not in the route leaves both unchanged.
     */
    public static void openStop(int stationCode) {
        int switchCodeSum = 0,
                nextPakSum = 0;
        RouteFinder inst = RouteFinder.getInstance();
        // Looks only in the currently selected route.
        int bestIndex = inst.getSelectedRoute();
        Vector ptList = inst.getRoutes()[bestIndex];
        for (int i = 0; i < ptList.size(); i++) {
            int stationId = ((Integer) ptList.elementAt(i));
            StationRecord station = (StationRecord) ResourceTable.items.elementAt(stationId);
            if (stationId == stationCode) {
                ResourceTable.centerX = station.x;
                ResourceTable.centerY = station.y;
                break;
            }
            // For -1, the loop also sums each station's coordinates.
            if (stationCode != -1)
                continue;
            switchCodeSum += station.x + station.labelLeft + station.labelRight;
            nextPakSum += station.y;
        }
        // For -1, centerX is the mean of x, labelLeft and labelRight over all stations. Two
        // stations summing 30 and 60 give 90/6 = 15. The route must not be empty here.
        if (stationCode == -1) {
            ResourceTable.centerX = switchCodeSum / (ptList.size() * 3);
            ResourceTable.centerY = nextPakSum / ptList.size();
        }
        MapView.setPendingMode(true, true);
        MapCanvas.setScreenId(4);
    }
}
