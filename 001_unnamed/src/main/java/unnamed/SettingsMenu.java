package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Settings: the city (21), the number of routes offered (22) and the update prompt (18). Back
 * returns to the screen it was opened from, or to the city menu when the city now has no routes.
 */
public final class SettingsMenu extends Screen {
    /**
     * Row kept while the settings screen is left for one of its screens and reopened.
     */
    private static int lastSelected = 0;
    private ItemList list;

    /**
     * back is the screen number that Back (234002) returns to, through backScreenId.
     */
    public SettingsMenu(int width, int height, int back) {
        super(width, height, back);
    }

    public final void load() {
        this.list = new ItemList(this.width, this.height);
        // The labels are rebuilt on every load, so they show the city and route count just changed
        // on screens 21 and 22.
        this.list.add(new ActionItem(new StringBuffer().append("Город: ").append(RouteData.getName()).toString(), this.width, Widget.rowHeight, 234006, 234002));
        this.list.add(new ActionItem(new StringBuffer().append("Показывать маршрутов: ").append(RoutePlanner.getInstance().getRouteSlots()).toString(), this.width, Widget.rowHeight, 234006, 234002));
        this.list.add(new ActionItem("Обновить приложение", this.width, Widget.rowHeight, 234007, 234002));
        this.list.setSelectedState(true);
        // The row left last time is selected again.
        this.list.select(lastSelected, true);
    }

    public final void unload() {
        try {
            // The row is saved before the key is looked at, so it is kept whatever key leaves the
            // screen.
            lastSelected = this.list.selectedIndex;
            switch (MetroCanvas.getCurrentKey()) {
            // Key 8 and both item actions open the chosen row's screen, according to the selected
            // row rather than the key.
            case 8:
            case 234006:
            case 234007:
                if (this.list.selectedIndex == 0) {
                    MetroCanvas.setScreen(21);
                } else if (this.list.selectedIndex == 1) {
                    MetroCanvas.setScreen(22);
                } else {
                    // the update prompt comes back here on "Нет"
                    UpdateScreen.returnScreen = 2;
                    MetroCanvas.setScreen(18);
                }
                break;
            // 48 is the '0' key. It opens the exit dialog (19) and returns at once, so list.tick()
            // is skipped for this key.
            case 48:
                MetroCanvas.setScreen(19);
                return;
            case 234002:
                // Cities from index 4 have maps only, so the route screen cannot open for them.
                MetroCanvas.setScreen(RouteData.getCityIndex() < 4 ? this.backScreenId : 9);
                break;
            default:
                break;
            }

            this.list.tick();
        } catch (Exception ex) {
            // swallow keyboard interaction errors
        }
    }

    public final void paint(Graphics g) {
        try {
            int nextY = this.paintHeader(g, "Настройки");

            this.list.setTop(nextY);
            this.list.setHeight(this.height - nextY);
            this.list.paint(g);
        } catch (Exception ex) {
        }
    }

    final Widget findWidget(int x, int y) {
        if (this.list.contains(x, y)) {
            return this.list;
        }
        return null;
    }
}
