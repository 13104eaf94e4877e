/*
 * Builds and runs a city-picker screen: the constructor fills a scrolling list with one row per
 * loaded city name and, when the back screen is 20, adds three fixed rows beneath it. unload is
 * called each pass; it reads the current key code, moves the single selection between the list and
 * the extra rows, acts on a chosen city or a screen switch, turns a press and release on the same
 * widget into a tap, and ticks the selected widget. paint stacks a header image, a title, the list
 * and the extra rows from the top down. findWidget and selectItem keep exactly one of the four
 * widgets selected.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.yandex.metro.App;

/**
 * City picker screen; with back screen 20 (exit) it is the extended variant that adds Settings, Help
 * and Mobile Yandex rows beneath the city list.
 */
public final class CityMenu extends Screen {

    private ItemList cityList;
    private Widget settingsItem;
    private Widget helpItem;
    private Widget mobileItem;
    private boolean extended;
    /**
     * Which widget held the selection when screen 19 was opened (0 list, 1 to 3 the extra rows);
     * static, so it survives into the next CityMenu instance.
     */
    private static int lastSelected = 0;

    
    public CityMenu(int x, int y, int width, int height, int back) {
        super(width, height, back);
        extended = (back == 20);
        int menuItemId = extended ? 234003 : 234002;
        // When extended, the list's height leaves room for two text lines of font height plus 2
        // and three rows; for example, height 300, font 14 and row 20 give 300 - 32 - 60 = 208.
        // paint recomputes the height from the real header each frame.
        cityList = new ItemList(this.width, extended ? (this.height - ((Fonts.getFontHeight() + 2) << 1) - 3 * Widget.rowHeight) : this.height);

        // One row per RouteData record, so an empty record set gives an empty list.
        for (int n = 0; n < RouteData.recordCount; n++) {
            final ActionItem action = new ActionItem(
                    RouteData.names[n], this.width, Widget.rowHeight, 234007, menuItemId);
            cityList.add(action);
        }

        if (extended) {
            settingsItem = new MenuItem("Настройки", 0, this.width, Widget.rowHeight, 0x06, Config.normalIconRect, 2, 234007, menuItemId);
            helpItem = new MenuItem("Помощь", 0, this.width, Widget.rowHeight, 0x00, Config.normalIconRect, 1, 234007, menuItemId);
            mobileItem = new MenuItem("Мобильный Яндекс", 0, this.width, Widget.rowHeight, 0x00, Config.normalIconRect, 3, 234007, menuItemId);
        }

        // The row of the current city starts selected.
        cityList.select(RouteData.getCityIndex(), true);

        // lastSelected is shared with the extended screen, and values 1 to 3 name rows that are
        // built only when extended, so the plain list always starts on the list.
        switch (extended ? lastSelected : 0) {
            case 0:
                cityList.setSelectedState(true);
                break;
            case 1:
                settingsItem.setSelectedState(true);
                break;
            case 2:
                helpItem.setSelectedState(true);
                break;
            case 3:
                mobileItem.setSelectedState(true);
                break;
        }
    }

    public final void load() {
    }

    public final void unload() {
        int keyCode = MetroCanvas.getCurrentKey();

        // Each key code changes at most one selection step per pass; codes outside the cases below
        // fall through to pointer handling and ticking.
        switch(keyCode) {
            case 1:
                // Moves the selection up from the bottom extra row to the settings row, and then
                // on to the list.
                if (extended) {
                    if (mobileItem.isSelected()) {
                        mobileItem.setSelectedState(false);
                        helpItem.setSelectedState(true);
                    } else if (helpItem.isSelected()) {
                        helpItem.setSelectedState(false);
                        settingsItem.setSelectedState(true);
                    } else if (settingsItem.isSelected()) {
                        settingsItem.setSelectedState(false);
                        cityList.setSelectedState(true);
                        // Returns at once, so neither pointer handling nor the list's tick runs on
                        // the pass that hands the selection back to the list.
                        return;
                    }
                }
                break;
            case 6:
                if (extended) {
                    // Leaves the list only from its last row; for example, with 5 cities the
                    // settings row is reached only when selectedIndex is 4 or more.
                    if (cityList.isSelected() && cityList.selectedIndex >= cityList.items.size() - 1) {
                        cityList.setSelectedState(false);
                        settingsItem.setSelectedState(true);
                    } else if (settingsItem.isSelected()) {
                        settingsItem.setSelectedState(false);
                        helpItem.setSelectedState(true);
                    } else if (helpItem.isSelected()) {
                        helpItem.setSelectedState(false);
                        mobileItem.setSelectedState(true);
                    }
                }
                break;
            case 8:
            case 234007:
                // Choosing a city loads its data, saves settings, clears both route endpoints and
                // resets LineMenu's selection, so nothing from the previous city carries over.
                if (cityList.isSelected()) {
                    int cityIndex = cityList.selectedIndex;
                    RouteData.load(cityIndex);
                    Formatter.saveSettings(true);
                    RoutePlanner p = RoutePlanner.getInstance();
                    p.setFromStation(-1);
                    p.setToStation(-1);
                    LineMenu.selectedIndex = 0;

                    
                    if (extended) {
                        // In extended mode, city indexes 0 to 3 open screen 8 and every other
                        // index opens screen 4; the plain list returns to the screen it came from.
                        if (cityIndex < 4) {
                            MetroCanvas.setScreen(8);
                        } else {
                            MetroCanvas.setScreen(4);
                        }
                    } else {
                        MetroCanvas.setScreen(backScreenId);
                    }

                }
                break;
            case 42:
                if (extended) {
                    MetroCanvas.setScreen(2);
                }
                break;
            case 48:
            case 234003:
                // Records the selected widget before leaving, so an extended CityMenu built later
                // selects the same widget again.
                if (cityList.isSelected()) {
                    lastSelected = 0;
                } else if (settingsItem.isSelected()) {
                    lastSelected = 1;
                } else if (helpItem.isSelected()) {
                    lastSelected = 2;
                } else if (mobileItem.isSelected()) {
                    lastSelected = 3;
                }
                MetroCanvas.setScreen(19);
                return;
            case 234002:
                MetroCanvas.setScreen(backScreenId);
                break;
        }

        // A pressed widget is selected at once; the press and release fields are cleared only
        // after a release has been seen.
        if (activeItem != null) {
            selectItem(activeItem);
            if (releasedItem != null) {
                if (activeItem.equals(releasedItem)) {
                    Widget item = activeItem;

                    if (!item.isSelected()) {
                        selectItem(item);
                    }

                    // A tap on any of the three extra rows is turned into a left soft key press
                    // through App.
                    if (item.equals(settingsItem) || item.equals(helpItem) || item.equals(mobileItem)) {
                        App.instance.pressKey(Config.leftSoftKey);
                    }
                }

                activeItem = null;
                releasedItem = null;
            }
        }

        // Only the selected widget is ticked; while an extra row holds the selection, the list's
        // own row highlight is switched off.
        if (cityList.isSelected()) {
            cityList.tick();
        } else if (settingsItem.isSelected()) {
            settingsItem.tick();
            cityList.setSelected(false, false);
        } else if (helpItem.isSelected()) {
            helpItem.tick();
            cityList.setSelected(false, false);
        } else if (mobileItem.isSelected()) {
            mobileItem.tick();
            cityList.setSelected(false, false);
        }
    }

    public final void paint(Graphics g) {
        // Clears the whole screen to white before drawing the header image, the title and the
        // widgets beneath it.
        g.setClip(0,0, width, height);
        g.setColor(0x00ffffff);
        g.fillRect(0, 0, width, height);

        int y = 0;

        Image img = Resources.getImage(5);

        // paint icon
        g.drawImage(img, width / 2, y, Graphics.HCENTER | Graphics.TOP);
        y += img.getHeight() + 2;

        Fonts.drawTextStyled(g, "Выберите город", 4, y, 0, (byte) 1);
        y += Fonts.getFontHeight() + 2;
        
        cityList.setTop(y);
        if (extended) {
            // The list takes whatever height is left below the header, less three rows for the
            // extra items.
            cityList.setHeight(height - y - (3 * Widget.rowHeight));
            cityList.paint(g);

            int iy = y + cityList.getHeight2();
            // Restores the full-screen clip after the list has painted, so the rows below it are
            // not cut off.
            g.setClip(0,0,width, height);
            settingsItem.setTop(iy);
            settingsItem.paint(g);
            iy += settingsItem.getHeight2();

            helpItem.setTop(iy);
            helpItem.paint(g);
            iy += helpItem.getHeight2();

            mobileItem.setTop(iy);
            mobileItem.paint(g);
        } else {
            cityList.setHeight(height - y);            
            cityList.paint(g);

        }
    }

    /**
     * The list is tested first, and the extra rows only in extended mode, since they are built
     * only then; returns null when no widget contains the point.
     */
    final Widget findWidget(int x, int y) {
        Widget item = null;

        if (cityList.contains(x, y)) {
            item = cityList;
        } else if (extended) {
            if (settingsItem.contains(x, y)) {
                item = settingsItem;
            } else if (helpItem.contains(x, y)) {
                item = helpItem;
            } else if (mobileItem.contains(x, y)) {
                item = mobileItem;
            }
        }

        return item;
    }

    /**
     * Selects the given widget and deselects the other three, so only one widget stays selected;
     * nothing changes if it is already selected or is none of the four.
     */
    private void selectItem(Widget item) {
        if (item.equals(cityList)) {
            if (!item.isSelected()) {
                settingsItem.setSelectedState(false);
                helpItem.setSelectedState(false);
                mobileItem.setSelectedState(false);
                item.setSelectedState(true);
            }
        } else if (item.equals(settingsItem)) {
            if (!item.isSelected()) {
                helpItem.setSelectedState(false);
                cityList.setSelectedState(false);
                mobileItem.setSelectedState(false);
                item.setSelectedState(true);
            }
        } else if (item.equals(helpItem)) {
            if (!item.isSelected()) {
                cityList.setSelectedState(false);
                settingsItem.setSelectedState(false);
                mobileItem.setSelectedState(false);
                item.setSelectedState(true);
            }
        } else if (item.equals(mobileItem)) {
            if (!item.isSelected()) {
                helpItem.setSelectedState(false);
                cityList.setSelectedState(false);
                settingsItem.setSelectedState(false);
                item.setSelectedState(true);
            }
        }
    }
}
