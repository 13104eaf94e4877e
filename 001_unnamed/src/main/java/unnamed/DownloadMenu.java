/*
 * Builds one list row per title, each carrying commands 234007 and 234002. Each unload reads the
 * current key: the first command or key 8 passes the link of the selected row to
 * Formatter.runInThreadAndWait and then switches to screen 20. titles and links are parallel
 * arrays, so row i opens links[i].
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The mobile portal and applications: a chosen link opens in the phone's browser, then the
 * program exits so the browser can take over.
 */
public final class DownloadMenu extends Screen {
    private static final String[] titles = new String[]{"Мобильный портал", "Все сервисы"};
    private static final String[] links = new String[]{
        "http://m.portal.example/",
        "http://m.portal.example/all/"
    };
    private ItemList list;

    public DownloadMenu(int width, int height, int back) {
        super(width, height, back);
    }

    public final void load() {
        this.list = new ItemList(this.width, this.height);
        for (int i = 0; i < titles.length; ++i) {
            this.list.add(new ActionItem(titles[i], this.width, Widget.rowHeight, 234007, 234002));
        }
        // Gives the list focus, so its moves pass the selected row's soft keys on to the canvas.
        this.list.setSelectedState(true);
    }

    public final void unload() {
        try {
            switch (MetroCanvas.getCurrentKey()) {
            case 8:
            case 234007:
                Formatter.runInThreadAndWait(links[this.list.selectedIndex]);
                MetroCanvas.setScreen(20);
                return;
            case 48:
                MetroCanvas.setScreen(19);
                return;
            case 234002:
                MetroCanvas.setScreen(this.backScreenId);
                break;
            default:
                break;
            }

            // Cases that return skip this, but the back command only breaks, so the list still
            // ticks once after the screen is set.
            this.list.tick();
        } catch (Exception ex) {
            // swallow keyboard interaction errors
        }
    }

    public final void paint(Graphics g) {
        try {
            int nextY = this.paintHeader(g, "Мобильный портал");

            this.list.setTop(nextY);
            this.list.setHeight(this.height - nextY);
            this.list.paint(g);
        } catch (Exception ex) {
        }
    }

    /**
     * Only the list answers a pointer; anywhere else, such as the header, gives null.
     */
    final Widget findWidget(int x, int y) {
        if (this.list.contains(x, y)) {
            return this.list;
        }
        return null;
    }
}
