/*
 * Asks which line to use, listing every LineInfo from ResourceTable.getEntries() as a LabeledBar
 * row. Choosing a row copies that bar's colorIndex into ResourceTable.pakVersion and switches to
 * screen 15, 14 or 25 for mode 0, 1 or 2. The static selectedIndex keeps the cursor position
 * across instances.
 */
package unnamed;

import java.util.Vector;

public final class LineMenu extends Screen {
    /**
     * Modes 0 and 1 pick the prefixes "До" and "От", and any other mode picks "На". Only modes 0
     * to 2 lead to a next screen.
     */
    private int mode;
    static int selectedIndex;

    public LineMenu(int width, int height, int backScreen, int mode) {
        super(0, 0, width, height, backScreen);
        this.mode = mode;
    }

    public final void onShow() {
        String prefix;
        this.showTitle = false;
        this.showSeparator = false;
        switch (this.mode) {
            case 0:
                prefix = "До";
                break;
            case 1:
                prefix = "От";
                break;
            default:
                prefix = "На";
        }
        this.header = new StringBuffer().append(prefix).append(" какой линии?").toString();
        this.content = new ScrollList(this.x, this.y, this.width, this.height, false);
        this.fillLines();
        // Restores the row chosen last time by any LineMenu.
        this.content.selectItem(selectedIndex, true);
        this.content.setFocus(true);
        this.content.layoutItems();
    }

    public final void onKeyPressed(int cmd) {
        switch (cmd) {
            case 65538:
                MapCanvas.setScreenId(this.backScreen);
                break;
            case 65543:
                this.selectCurrent();
                break;
        }
    }

    public final void tickAnimation() {
        try {
            switch (MapCanvas.getKeyAction()) {
                case 8:
                    this.selectCurrent();
                    break;
                case 48:
                    // Action 48 saves the cursor before leaving for screen 19 and skips the list
                    // tick.
                    selectedIndex = this.content.selectedIndex;
                    MapCanvas.setScreenId(19);
                    return;
            }

            this.content.tickAnimation();
        } catch (Exception e) {
            return;
        }
    }

    private void selectCurrent() {
        if (this.content.hasSelection()) {
            selectedIndex = this.content.selectedIndex;
            // Rows were added in entry order, so selectedIndex also indexes the matching bar.
            ResourceTable.pakVersion = ((LabeledBar) this.content.items.elementAt(selectedIndex)).colorIndex;
            switch (this.mode) {
                case 0:
                    MapCanvas.setScreenId(15);
                    break;
                case 1:
                    MapCanvas.setScreenId(14);
                    break;
                case 2:
                    MapCanvas.setScreenId(25);
            }
        }
    }

    private void fillLines() {
        Vector entries = ResourceTable.getEntries();

        for (int i = 0; i < entries.size(); ++i) {
            LineInfo entry = (LineInfo) entries.elementAt(i);
            LabeledBar bar = new LabeledBar(entry.title, entry.kind, 65543, 65538);
            this.content.addItem(bar, 0);
        }
    }
}
