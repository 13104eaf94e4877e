/*
 * Settings list whose hints show current values: city name, route count, smart input, and double
 * scale when the screen is large. Choosing an item opens the matching screen id or starts an
 * update check. The optional item shifts later positions by one, so onShow records them in
 * cityItemIndex and refreshIndex before handleChoice reads them. lastSelected survives between
 * showings and is selected again.
 */
package unnamed;

public final class SettingsMenu extends Screen
{

    /**
     * These start at the small-screen layout, and onShow recomputes them each time it runs.
     */
    private static int cityItemIndex = 3;
    private static int refreshIndex = 4;
    private static int lastSelected = 0;

    public SettingsMenu(int width, int height, int backScreen)
    {
        super(0, 0, width, height, backScreen);
    }

    public final void onShow()
    {
        header = "Настройки";
        showTitle = false;
        showSeparator = false;
        content = new ScrollList(x, y, width, height, false);
        content.items.removeAllElements();
        TextItem cityItem = new TextItem("Город", 65542, 0x10002);
        cityItem.setHint(ResourceTable.getPakName());
        TextItem routesItem = new TextItem("Показывать маршрутов", 65542, 0x10002);
        routesItem.setHint(Integer.toString(RouteFinder.getInstance().getMaxRoutes()));
        TextItem smartInputItem = new TextItem("Умный ввод", 65542, 0x10002);
        smartInputItem.setHint(((String) (MetroUtils.smartInput ? "Вкл." : "Выкл.")));
        TextItem doubleScaleItem = null;
        if(MapCanvas.isLargeScreen())
        {
            doubleScaleItem = new TextItem("Двойной масштаб", 65542, 0x10002);
            doubleScaleItem.setHint(((String) (MapCanvas.isBuffered() ? "Вкл." : "Выкл.")));
        }
        TextItem periodItem = new TextItem("Период обновления", 65542, 0x10002);
        TextItem updateItem = new TextItem("Обновить приложение", 65543, 0x10002);
        content.addItem(cityItem, 0);
        content.addItem(routesItem, 0);
        content.addItem(smartInputItem, 0);
        // cityItemIndex ends up at the period item: 3 without double scale, 4 with it;
        // refreshIndex is the update item after it.
        if(MapCanvas.isLargeScreen())
        {
            content.addItem(doubleScaleItem, 0);
            cityItemIndex = 4;
        } else
        {
            cityItemIndex = 3;
        }
        refreshIndex = cityItemIndex + 1;
        content.addItem(periodItem, 0);
        content.addItem(updateItem, 0);
        content.selectItem(lastSelected, true);
        content.layoutItems();
        content.setFocus(true);
    }

    public final void onKeyPressed(int i)
    {
        switch(i)
        {
        default:
            break;

        // Going back also saves settings.
        case 0x10002:
            MapCanvas.setScreenId(backScreen);
            MetroUtils.saveSettings(true);
            break;

        case 65542:
        case 65543:
            handleChoice();
            break;
        }
    }

    public final void tickAnimation()
    {
        try
        {
            switch(MapCanvas.getKeyAction())
            {
            default:
                break;

            case 8: // '\b'
                handleChoice();
                break;

            // '0' remembers the selection and opens screen 19, returning before the list animates.
            case 48: // '0'
                lastSelected = content.selectedIndex;
                MapCanvas.setScreenId(19);
                return;
            }
            content.tickAnimation();
        }
        catch(Exception ex)
        {

            return;
        }
    }

    /**
     * Positions 0–2 always open screens 21, 22 and 36. On a large screen 3 opens 39, 4 opens 43
     * and 5 checks for updates; on a small screen 3 opens 43 and 4 checks for updates. The
     * isLargeScreen test comes first because cityItemIndex is also 3 on small screens. Exceptions
     * are ignored.
     */
    private void handleChoice()
    {
        try
        {
            lastSelected = content.selectedIndex;
            if(lastSelected == 0)
            {
                MapCanvas.setScreenId(21);
            } else if(lastSelected == 1)
            {
                MapCanvas.setScreenId(22);
            } else if(lastSelected == 2)
            {
                MapCanvas.setScreenId(36);
            } else if(MapCanvas.isLargeScreen() && lastSelected == 3)
            {
                MapCanvas.setScreenId(39);
            } else if(lastSelected == cityItemIndex)
            {
                MapCanvas.setScreenId(43);
            } else if(lastSelected == refreshIndex)
            {
                MapDownloader.startUpdateCheck();
            }
        }
        catch(Exception ex)
        {
        }
    }
}
