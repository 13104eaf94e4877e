/*
 * Shows the route's from and to stations as two text fields above a list of route variants, each
 * labelled with its cost and transfer count. onShow rebuilds the widgets on every visit. It
 * restores focus and caret positions from static fields when the endpoint names match those saved
 * by saveState. tickAnimation runs each frame: it builds the list once RouteFinder is ready, moves
 * focus between the fields and the list, and switches to the station search screens (10 or 11) as
 * soon as a field's text is edited. Picking a variant stores it in RouteFinder and opens
 * RouteDetailsScreen.
 */
package unnamed;

import java.util.Vector;

public final class RouteVariantsScreen extends Screen {
    private Form fromItem;
    private Form toItem;
    /**
     * Set once buildVariants has filled the list; tickAnimation stops building after that.
     */
    private boolean listBuilt;
    /**
     * Set when buildVariants finds at most one route in a routes array not seen before;
     * tickAnimation then switches to screen 17.
     */
    private boolean needsRefresh;
    /**
     * Static, so it survives new screen instances; a second visit with the same routes array
     * therefore builds the list instead of switching screens.
     */
    private static int lastRouteHash = 0;
    private String fromName;
    private String toName;
    /**
     * 0 means the from field, 1 the to field and 2 the variants list, as read by the switch in
     * onShow.
     */
    private static int lastFocus = 2;
    /**
     * XOR of the two station-name hash codes from the last saveState.
     */
    private static int savedKey = 0;
    /**
     * Caret positions restored into the fields; -1 when nothing has been saved.
     */
    private static int savedFromIndex = -1;
    private static int savedToIndex = -1;
    private ScrollList variantsMenu;
    /**
     * A command deferred from onKeyPressed to the next tickAnimation; 0 means none.
     */
    private int pendingKey;

    public RouteVariantsScreen(int width, int height) {
        super(0, 0, width, height, 4);
    }

    public final void onShow(){
        this.pendingKey = 0;
        this.header = "Как проехать";
        this.showTitle = false;
        this.showSeparator = false;
        RouteFinder finder;
        int origin;
        // An index of -1 means no station is chosen, and the field shows an empty name.
        if ((origin = (finder = RouteFinder.getInstance()).getOrigin()) == -1) {
            this.fromName = "";
        } else {
            StationRecord station = (StationRecord)ResourceTable.items.elementAt(origin);
            this.fromName = station.stationName;
        }

        int target = finder.getTarget();
        if (target == -1) {
            this.toName = "";
        } else {
            this.toName = ((StationRecord)ResourceTable.items.elementAt(target)).stationName;
        }

        // forget the saved focus and positions when the route endpoints changed
        if (savedKey != (this.fromName.hashCode() ^ this.toName.hashCode())) {
            // Swapping from and to gives the same XOR, so in that case the saved state is kept.
            lastFocus = 2;
            savedToIndex = -1;
            savedFromIndex = -1;
        }

        this.fromItem = new Form(this.fromName, "От", 65543, 65544);
        this.toItem = new Form(this.toName, "До", 65543, 65544);
        this.variantsMenu = new ScrollList(false);
        this.listBuilt = false;
        this.needsRefresh = false;
        // If routes are not ready yet, tickAnimation builds the list once they are.
        if (finder.isReady()) {
            this.buildVariants();
        }

        this.fromItem.hideClearIcon();
        // -1 is passed as is when no caret position was saved.
        this.fromItem.setCaretPos(savedFromIndex);
        this.toItem.hideClearIcon();
        this.toItem.setCaretPos(savedToIndex);
        switch(lastFocus) {
            case 0:
                this.fromItem.setFocus(true);
                break;
            case 1:
                this.toItem.setFocus(true);
                break;
            case 2:
                this.variantsMenu.setFocus(true);
                break;
            default:
                break;
        }

        // The content list holds from, to, a heading and the variants list; tickAnimation matches
        // touched items with equals, not by position.
        this.content = new ScrollList(this.x, this.y, this.width, this.height, true);
        this.content.addItem(this.fromItem, 0);
        this.content.addItem(this.toItem, 0);
        TextItem caption;
        (caption = new TextItem("Варианты")).setHeading(true);
        caption.applyStyle();
        caption.setSelectable(false);
        this.content.addItem(caption, 0);
        this.content.addItem(this.variantsMenu, 1);
        this.content.layoutItems();
    }

    private void buildVariants() {
        RouteFinder finder;
        Vector[] routes;
        // Arrays do not override hashCode, so routesHash changes only when RouteFinder returns a
        // different array object.
        int routesHash = (routes = (finder = RouteFinder.getInstance()).getRoutes()).hashCode();
        int count = routes.length;
        // Example: the first visit with a single-route array records its hash and makes
        // tickAnimation switch to screen 17. A later visit with that same array finds the hash
        // equal and builds the list.
        if (finder.countRoutes() <= 1 && lastRouteHash != routesHash) {
            lastRouteHash = routesHash;
            this.needsRefresh = true;
        } else {
            this.needsRefresh = false;

            for(int i = 0; i < count; ++i) {
                // Null slots are skipped, so list positions follow only the non-null routes.
                if (routes[i] != null) {
                    int cost = finder.getRouteCosts()[i];
                    int transfers = finder.getRouteTransfers()[i];
                    TextItem item = new TextItem((new StringBuffer()).append("").append(cost).append(" ").append(MetroUtils.pluralize(cost, 0)).append(" ").append(transfers).append(" ").append(MetroUtils.pluralize(transfers, 1)).toString(), 65543, 65538);
                    this.variantsMenu.addItem(item, 0);
                }
            }

            this.listBuilt = true;
            // Selects the route RouteFinder holds as chosen; the list takes focus only when
            // lastFocus is 2.
            this.variantsMenu.selectItem(finder.getSelectedRoute(), true);
            this.variantsMenu.setFocus(lastFocus == 2);
            this.variantsMenu.layoutItems();
        }
    }

    public final void onKeyPressed(int command) {
        switch(command) {
            // Goes back to the screen stored in backScreen.
            case 65538:
                MapCanvas.setScreenId(this.backScreen);
                return;
            case 65543:
                this.selectCurrent();
                return;
            case 65544:
                // Deferred to the next tickAnimation, which passes it to whichever text field has
                // focus.
                this.pendingKey = 65544;
                return;
            default:
        }
    }

    public final void tickAnimation(){
        // Any exception thrown during the frame is swallowed by the catch at the end, which skips
        // the rest of the frame and leaves pendingKey set.
        try {
            // lastFocus is forced to 2, so a list that appears after the screen opened takes
            // focus.
            if (!this.listBuilt && !this.needsRefresh && RouteFinder.getInstance().isReady()) {
                lastFocus = 2;
                this.buildVariants();
            }

            if (this.needsRefresh) {
                MapCanvas.setScreenId(17);
            }

            int keyAction;
            // Action 1 moves focus up, from the first list item to the to field and from there to
            // the from field. 6 moves focus down, 8 selects, and 48 saves the state and opens
            // screen 19.
            switch(keyAction = MapCanvas.getKeyAction()) {
                case 1:
                    if (this.variantsMenu.isFocused() && this.variantsMenu.selectedIndex == 0) {
                        this.variantsMenu.setFocus(false);
                        this.toItem.setFocus(true);
                    } else if (this.toItem.isFocused()) {
                        this.toItem.setFocus(false);
                        this.fromItem.setFocus(true);
                    }
                    break;
                case 6:
                    if (this.fromItem.isFocused()) {
                        this.fromItem.setFocus(false);
                        this.toItem.setFocus(true);
                    } else if (this.toItem.isFocused()) {
                        this.toItem.setFocus(false);
                        this.variantsMenu.setFocus(true);
                        // Returning here skips the pendingKey reset below, so a deferred key stays
                        // for the next frame.
                        return;
                    }
                    break;
                case 8:
                    this.selectCurrent();
                    break;
                case 48:
                    this.saveState();
                    MapCanvas.setScreenId(19);
                    return;
                default:
                    break;
            }

            int touched;
            // A touch focuses the touched item and unfocuses the others; for a text field,
            // MapCanvas also gets a key press with code T9Tables.offset.
            if (this.pressedChild != null && (touched = this.content.touchedIndex) > -1) {
                Widget widget;
                if ((widget = (Widget)this.content.items.elementAt(touched)).equals(this.variantsMenu)) {
                    if (!widget.isFocused()) {
                        this.fromItem.setFocus(false);
                        this.toItem.setFocus(false);
                        this.pressedChild.setFocus(true);
                    }
                } else if (widget.equals(this.fromItem)) {
                    this.toItem.setFocus(false);
                    this.variantsMenu.setFocus(false);
                    widget.setFocus(true);
                    MapCanvas.pressKey(T9Tables.offset);
                } else if (widget.equals(this.toItem)) {
                    this.fromItem.setFocus(false);
                    this.variantsMenu.setFocus(false);
                    widget.setFocus(true);
                    MapCanvas.pressKey(T9Tables.offset);
                }
            }

            // A deferred key goes into the focused field instead of its tickAnimation. keyAction
            // becomes that key, so StationSearchScreen receives it if the text changed.
            if (this.fromItem.isFocused()) {
                if (this.pendingKey != 0) {
                    this.fromItem.queueKey(this.pendingKey);
                    keyAction = this.pendingKey;
                } else {
                    this.fromItem.tickAnimation();
                }
                // Any edit, meaning the text no longer matches the station name, hands the caret
                // and key to StationSearchScreen and switches to the station picker, screen 10 for from or
                // 11 for to.
                if (!this.fromItem.getText().equals(this.fromName)) {
                    StationSearchScreen.setKeyState(this.fromItem.getCaretPos(), keyAction);
                    MapCanvas.setScreenId(10);
                }
            } else if (this.toItem.isFocused()) {
                if (this.pendingKey != 0) {
                    this.toItem.queueKey(this.pendingKey);
                    keyAction = this.pendingKey;
                } else {
                    this.toItem.tickAnimation();
                }
                if (!this.toItem.getText().equals(this.toName)) {
                    StationSearchScreen.setKeyState(this.toItem.getCaretPos(), keyAction);
                    MapCanvas.setScreenId(11);
                }
            } else if (this.variantsMenu.isFocused()) {
                this.variantsMenu.tickAnimation();
            } else {
                this.variantsMenu.updateLayout(false, false);
            }
            // Cleared only after a full frame, so each deferred key is delivered once.
            this.pendingKey = 0;
            return;
        } catch (Exception e) {
        }
    }

    /**
     * A focused field hands its caret to StationSearchScreen with key 0 and opens screen 10 or 11.
     * A focused list saves state and opens RouteDetailsScreen for the selected index.
     */
    private void selectCurrent() {
        if (this.fromItem.isFocused()) {
            StationSearchScreen.setKeyState(this.fromItem.getCaretPos(), 0);
            MapCanvas.setScreenId(10);
        } else if (this.toItem.isFocused()) {
            StationSearchScreen.setKeyState(this.toItem.getCaretPos(), 0);
            MapCanvas.setScreenId(11);
        } else if (this.variantsMenu.isFocused()) {
            this.saveState();
            RouteFinder.getInstance().setSelectedRoute(this.variantsMenu.selectedIndex);
            RouteDetailsScreen.openStop(-1);
        }
    }

    /**
     * Stores what onShow needs to restore this screen: the caret positions, the chosen route, the
     * endpoint key and the focused element.
     */
    private void saveState() {
        savedFromIndex = this.fromItem.getCaretPos();
        savedToIndex = this.toItem.getCaretPos();
        RouteFinder.getInstance().setSelectedRoute(this.variantsMenu.selectedIndex);
        // Stores the endpoint key that onShow compares to decide whether to restore focus and
        // caret positions.
        savedKey = this.fromName.hashCode() ^ this.toName.hashCode();
        if (this.fromItem.isFocused()) {
            lastFocus = 0;
        } else if (this.toItem.isFocused()) {
            lastFocus = 1;
        } else if (this.content.isFocused()) {
            lastFocus = 2;
        }
    }
}
