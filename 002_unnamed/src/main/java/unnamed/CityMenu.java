/*
 * Builds a scrolling list of every ResourceTable entry as a city menu and acts on the chosen
 * entry. Choosing an unlocked entry without its bit set starts a map download. Choosing any other
 * entry makes it the current pak, then leaves the screen. List positions equal ResourceTable
 * indices, which the initial selection and selectCurrent both rely on.
 */
package unnamed;

public final class CityMenu extends Screen {

    /**
     * Set only in the constructor. After a pak is chosen, selectCurrent uses it to go to the home
     * screen instead of backScreen.
     */
    private boolean compactMode;

    public CityMenu(final int x, final int y, final int width, final int height, final int backScreen) {
        super(0, 0, width, height, backScreen);
        // backScreen 20 means compact mode, which changes the soft key id and the screen shown after
        // a choice.
        this.compactMode = (backScreen == 20);

        final int softkeyId = this.compactMode ? 65539 : 65538;
        this.content = new ScrollList(this.x, this.y, this.width, this.height, false);
        // Items are added in index order, so list position i is ResourceTable entry i.
        for (int i = 0; i < ResourceTable.flagsCount; i++) {
            TextItem item = new TextItem(ResourceTable.pakNames[i], 65543, softkeyId);
            // Locked entries and entries with the bit set stay plain TextItems. Only unlocked
            // entries without it become active compact MenuItems, and these are the ones
            // selectCurrent turns into a download.
            if (!ResourceTable.isUnlocked(i) || ResourceTable.hasBitSet(i)) {
                item = new TextItem(ResourceTable.pakNames[i], 65543, softkeyId);
            } else {
                item = new MenuItem(ResourceTable.pakNames[i], 3, 65561, softkeyId);
                ((MenuItem) item).setActive();
                ((MenuItem) item).setCompact();
            }
            this.content.addItem(item, 0);
        }
        // A negative current pak leaves the list with no initial selection.
        if (ResourceTable.getCurrentPak() >= 0) {
            this.content.selectItem(ResourceTable.getCurrentPak(), true);
        }
        this.content.layoutItems();
        this.content.setFocus(true);
    }

    public final void onShow() {
        header = "Выберите город";
        showTitle = false;
        showSeparator = false;
    }

    public final void onKeyPressed(final int n) {
        switch (n) {
            // Both soft key ids lead back, so the id picked in the constructor works in either
            // mode.
            case 65538:
            case 65539:
                MapCanvas.setScreenId(this.backScreen);
                return;
            case 65543:
            case 65561:
                this.selectCurrent();
                return;
            default:
                return;
        }
    }

    public final void tickAnimation() {
        switch (MapCanvas.getKeyAction()) {
            // Key action 8 acts like the select key and then still runs the pointer handling
            // below. Actions 48 and 65539 jump to screen 19 and return at once.
            case 8:
                this.selectCurrent();
                break;
            case 48:
            case 65539:
                MapCanvas.setScreenId(19);
                return;
            default:
                break;
        }

        // A press while a list item is touched focuses the list. When the release arrives, both
        // references are cleared so the next touch starts fresh.
        if (this.pressedChild != null) {
            if (this.content.touchedIndex > -1) {
                this.activateItem(this.pressedChild);
                if (this.releasedChild != null) {
                    if (this.pressedChild.equals(this.releasedChild)) {
                        if (!this.pressedChild.isFocused()) {
                            this.activateItem(this.pressedChild);
                        }
                    }
                    this.releasedChild = null;
                    this.pressedChild = null;
                }
            }
            if (this.releasedChild != null) {
                this.releasedChild = null;
                this.pressedChild = null;
            }
        }

        if (this.content.isFocused()) {
            this.content.tickAnimation();
        }
    }

    private void selectCurrent() {
        if (this.content.isFocused()) {
            final int selectedIndex;
            // Nothing happens while the list is unfocused or the index is at or past flagsCount.
            if ((selectedIndex = this.content.selectedIndex) < ResourceTable.flagsCount) {
                if (ResourceTable.isUnlocked(selectedIndex) && !ResourceTable.hasBitSet(selectedIndex)) {
                    MapDownloader.startMapDownload(selectedIndex);
                } else {
                    // Choosing the current pak again skips the save and the route reset, and only
                    // navigates away.
                    if (selectedIndex != ResourceTable.getCurrentPak()) {
                        ResourceTable.setPak(selectedIndex);
                        MetroUtils.saveSettings(true);
                        final RouteFinder routeFinder = RouteFinder.getInstance();
                        routeFinder.setOrigin(-1);
                        routeFinder.setTarget(-1);
                        LineMenu.selectedIndex = 0;
                    }
                    if (this.compactMode) {
                        MapCanvas.setScreenId(MapCanvas.getHomeScreenId());
                    } else {
                        MapCanvas.setScreenId(this.backScreen);
                    }
                }
            }
        }
    }

    private void activateItem(final Widget widget) {
        if (widget.equals(this.content)) {
            widget.setFocus(true);
        }
    }
}
