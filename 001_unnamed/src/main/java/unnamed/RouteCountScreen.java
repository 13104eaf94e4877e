/*
 * Lets the user choose how many routes to show, from 1 to 10, and saves that choice in
 * RoutePlanner's route-slot count. load builds a new ten-row list with the current count already
 * selected, so load must run before unload or paint. unload reads the key code from MetroCanvas.
 * The confirm codes save the choice and go back, and 234002 goes back without saving. paint draws
 * a header image and caption, then gives the list all the height below them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RouteCountScreen extends Screen {

    private ItemList routeList;
    private int selectedIndex;

    public RouteCountScreen(int width, int height) {
        super(width, height, 2);
    }

    public final void load() {
        this.routeList = new ItemList(this.width, this.height);
        // The slot count starts at 1 and rows start at 0, so a stored count of 3 preselects row 2.
        // The list was just created, so clearing its items starts the rows from empty.
        this.selectedIndex = RoutePlanner.getInstance().getRouteSlots() - 1;
        this.routeList.items.removeAllElements();
        for (int i = 0; i < 10; ++i) {
            ActionItem item = new ActionItem(String.valueOf(i + 1), this.width, Widget.rowHeight, 234007, 234002);
            this.routeList.add(item);
        }
        this.routeList.select(this.selectedIndex, true);
        this.routeList.setSelectedState(true);
        MetroCanvas.setSoftKeys(234007, 234002);
    }

    public final void unload() {
        try {
        int keyCode = MetroCanvas.getCurrentKey();
        switch(keyCode) {
            case 8:
            case 234006:
            case 234007: {
                // Saving the row index plus one turns it back into a count, so row 4 stores 5.
                RoutePlanner.getInstance().setRouteSlots(this.routeList.selectedIndex + 1);
                MetroCanvas.setScreen(this.backScreenId);
                break;
            }
            case 234002: {
                MetroCanvas.setScreen(this.backScreenId);
                break;
            }
        }
        this.routeList.tick();
        } catch (Exception ex) {
            // errors are ignored
        }
    }

    public final void paint(Graphics g) {
        try {
        g.setClip(0, 0, this.width, this.height);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.width, this.height);
        int ay = 0;
        Image image = Resources.getImage(5);
        g.drawImage(image, this.width / 2, 0, 17);
        ay += image.getHeight() + 2;
        Fonts.drawTextStyled(g, "Показывать маршрутов", 4, ay, 0, (byte) 1);
        ay += Fonts.getFontHeight() + 2;
        this.routeList.setTop(ay);
        this.routeList.setHeight(this.height - ay);
        this.routeList.paint(g);
        } catch (Exception ex) {
            // errors are ignored
        }
    }

    /**
     * Only the list responds to touch; a point outside it returns null.
     */
    final Widget findWidget(int x, int y) {
        Widget widget = null;
        if (this.routeList.contains(x, y)) {
            widget = this.routeList;
        }
        return widget;
    }
}
