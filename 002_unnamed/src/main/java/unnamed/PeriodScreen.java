/*
 * Lists three update periods (weekly, monthly, quarterly), with the stored timeout mode
 * preselected. Confirming stores the selected list index through ScreenState.setTimeoutMode, saves
 * settings and returns to backScreen; going back saves nothing.
 */
package unnamed;

public final class PeriodScreen extends Screen
{

    private int periodIndex;

    public PeriodScreen(int i, int j)
    {
        super(0, 0, i, j, 2);
    }

    public final void onShow()
    {
        header = "Период обновления";
        showTitle = false;
        showSeparator = false;
        content = new ScrollList(x, y, width, height, false);
        // List positions double as the stored mode: 0 weekly, 1 monthly, 2 quarterly.
        periodIndex = ScreenState.getTimeoutMode();
        content.items.removeAllElements();
        TextItem textitem = new TextItem("раз в неделю", 65543, 0x10002);
        content.addItem(textitem, 0);
        textitem = new TextItem("раз в месяц", 65543, 0x10002);
        content.addItem(textitem, 0);
        textitem = new TextItem("раз в квартал", 65543, 0x10002);
        content.addItem(textitem, 0);
        content.selectItem(periodIndex, true);
        content.setFocus(true);
        content.layoutItems();
        MapCanvas.setSoftKeyIds(65543, 0x10002);
    }

    public final void onKeyPressed(int i)
    {
        switch(i)
        {
        default:
            break;

        case 0x10002:
            MapCanvas.setScreenId(backScreen);
            break;

        case 65542:
        case 65543:
            applyPeriod();
            break;
        }
    }

    /**
     * Polled every tick: key action 8 applies the selection and 65538 goes back. Any exception
     * only ends this tick, and content.tickAnimation is then skipped.
     */
    public final void tickAnimation()
    {
        try
        {
            switch(MapCanvas.getKeyAction())
            {
            default:
                break;

            case 8: // '\b'
                applyPeriod();
                break;

            case 65538:
                MapCanvas.setScreenId(backScreen);
                break;
            }
            content.tickAnimation();
        }
        catch(Exception ex)
        {

            return;
        }
    }

    /**
     * The mode is set before saveSettings(true), so the saved settings include the new choice.
     */
    private void applyPeriod()
    {
        ScreenState.setTimeoutMode(content.selectedIndex);
        MetroUtils.saveSettings(true);
        MapCanvas.setScreenId(backScreen);
    }
}
