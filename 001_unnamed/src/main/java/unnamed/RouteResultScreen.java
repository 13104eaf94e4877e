/*
 * load reads the selected variant from RoutePlanner and takes that route's Vector of indices into
 * RouteData.itemList, its time and its transfer count. From these it builds a summary line and one
 * ListItem per station. stationAt turns a route position into a Station. When the variant has no
 * route, the list stays empty, no summary is drawn and the left soft key is 234000 instead of
 * 234009. The map command computes a centre into RouteData.cursorX and cursorY before it switches
 * to screen 6.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Stations of the chosen route variant, start first, on a strip in their line's colour. The ends
 * and the stations where the line changes carry a dot. "См. на схеме" opens the route on the full
 * map centred on it.
 */
public final class RouteResultScreen extends Screen {
    private ItemList list;
    private Vector route;
    private String summary;

    public RouteResultScreen(int width, int height) {
        super(width, height, 16);
    }

    public final void load() {
        RoutePlanner planner = RoutePlanner.getInstance();
        int variant = planner.getSelectedRoute();
        this.route = planner.getRoutes()[variant];
        this.list = new ItemList(this.width, this.height);
        if (this.route != null) {
            int time = planner.getRouteTimes()[variant];
            int transfers = planner.getRouteTransfers()[variant];
            // Formatter.pluralizeUnit gets each count, with unit kind 0 for the time and 1 for the
            // transfers.
            this.summary = new StringBuffer().append(time).append(" ").append(Formatter.pluralizeUnit(time, 0)).append(" ").append(transfers).append(" ").append(Formatter.pluralizeUnit(transfers, 1)).toString();
            // the planner stores the route destination first
            for (int i = this.route.size() - 1; i >= 0; --i) {
                // Positions run from the last one down, so list row 0 is the start of the route.
                Station station = this.stationAt(i);
                // A row gets the station id (a dot) at either end or when a neighbour is on
                // another line, and -1 otherwise. The checks on i come first, so the neighbour
                // lookups never leave the route. Example: lines A, A, B, B at positions 0 to 3
                // give all four a dot, because positions 1 and 2 each border the change.
                boolean stop = i == 0 || i == this.route.size() - 1 || this.stationAt(i - 1).line != station.line || this.stationAt(i + 1).line != station.line;
                this.list.add(new ListItem(station.name, stop ? station.id : -1, station.line, this.width, Widget.rowHeight, 1, 234009, 234002));
            }
        }
        this.list.setSelectedState(true);
        // The map command only makes sense when there is a route to show.
        MetroCanvas.setSoftKeys(this.route != null ? 234009 : 234000, 234002);
    }

    private Station stationAt(int i) {
        // Each route entry is an Integer index into RouteData.itemList.
        return (Station) RouteData.itemList.elementAt(((Integer) this.route.elementAt(i)).intValue());
    }

    public final void unload() {
        try {
            switch (MetroCanvas.getCurrentKey()) {
            case 8:
            case 234009:
                // The map opens at full scale on the middle of the box around the route.
                int left = Integer.MAX_VALUE;
                int top = Integer.MAX_VALUE;
                int right = Integer.MIN_VALUE;
                int bottom = Integer.MIN_VALUE;
                for (int i = 0; i < this.route.size(); ++i) {
                    Station station = this.stationAt(i);
                    left = Math.min(left, station.mapX);
                    top = Math.min(top, station.mapY);
                    right = Math.max(right, station.mapX);
                    bottom = Math.max(bottom, station.mapY);
                }
                RouteData.cursorX = (left + right) / 2;
                RouteData.cursorY = (top + bottom) / 2;
                MetroCanvas.setScreen(6);
                break;
            case 48:
                MetroCanvas.setScreen(19);
                return;
            case 234002:
                MetroCanvas.setScreen(this.backScreenId);
                break;
            default:
                break;
            }

            // The back command breaks instead of returning, so the list still ticks once after the
            // screen is set.
            this.list.tick();
        } catch (Exception ex) {
            // swallow keyboard interaction errors
        }
    }

    public final void paint(Graphics g) {
        try {
            int nextY = this.paintHeader(g, "Маршрут");

            // summary is null when the variant has no route, and the list then starts right under
            // the header.
            if (this.summary != null) {
                Fonts.drawTextStyled(g, this.summary, 4, nextY, 0, (byte) 0);
                nextY += Fonts.getFontHeight() + 2;
            }

            this.list.setTop(nextY);
            this.list.setHeight(this.height - nextY);
            this.list.paint(g);
        } catch (Exception ex) {
        }
    }

    /**
     * Only the list answers a pointer; anywhere else gives null.
     */
    final Widget findWidget(int x, int y) {
        if (this.list.contains(x, y)) {
            return this.list;
        }
        return null;
    }
}
