/*
 * Screen for choosing a station on RouteData.selectedLine as one end of a route. load fills an
 * ItemList with that line's stations sorted by order, leaving out the station already chosen for
 * the other end, and restores the saved cursor when the context matches. unload stores the cursor,
 * then acts on the key that left the screen: a pick sets the planner's destination or start and
 * moves on to another screen, and other keys go back or elsewhere. paint draws the header, the
 * mode label and the line name, then fits the list into the remaining height.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StationMenu extends Screen {
    /**
     * Mode 1 picks the start station and hides the current destination; mode 0 picks the
     * destination and hides the current start.
     */
    private int mode;
    /**
     * Static, so the cursor and its context outlive this screen object and are reused by the next
     * one.
     */
    private static int savedIndex = 0;
    private static int savedSignature;
    private ItemList list;
    private int otherStation;

    public StationMenu(int width, int height, int back, int mode) {
        super(width, height, back);
        this.mode = mode;
    }

    public final void load() {
        // The first height leaves three font rows plus 4 pixels; paint later sets the list's top
        // and height again.
        this.list = new ItemList(this.width, this.height - (Fonts.getFontHeight() * 3 + 4));
        RoutePlanner route = RoutePlanner.getInstance();
        this.otherStation = this.mode == 1 ? route.getToStation() : route.getFromStation();
        int lineIndex = RouteData.selectedLine;
        int other = this.otherStation;
        StationMenu self = this;
        Vector buffer = new Vector(50);

        int i;
        for(i = 0; i < RouteData.itemList.size(); ++i) {
            Station st;
            // Lists stations on the selected line, leaving out the one already chosen.
            if ((st = (Station)RouteData.itemList.elementAt(i)).line == lineIndex && st.id != other) {
                buffer.addElement(st);
            }
        }

        self.list.items.removeAllElements();

        int j;
        for(i = 0; i < buffer.size(); ++i) {
            // Insertion sort by order; it is stable, so equal orders keep their itemList order.
            // Orders 5, 2, 9 come out as 2, 5, 9.
            for(j = i; j > 0 && ((Station)buffer.elementAt(j - 1)).order > ((Station)buffer.elementAt(j)).order; --j) {
                Object tmp = buffer.elementAt(j);
                buffer.setElementAt(buffer.elementAt(j - 1), j);
                buffer.setElementAt(tmp, j - 1);
            }
        }

        for(i = 0; i < buffer.size(); ++i) {
            Station st = (Station)buffer.elementAt(i);
            ListItem item = new ListItem(st.name, st.id, st.line, self.width, Widget.rowHeight, 0, 234007, 234002);
            self.list.add(item);
        }

        this.list.setSelectedState(true);
        // The saved cursor is used again only when the city, station and line match.
        if (savedSignature != this.buildSignature()) {
            savedIndex = 0;
        }

        this.list.select(savedIndex, true);
    }

    public final void unload() {
        try {
            savedSignature = this.buildSignature();
            savedIndex = this.list.selectedIndex;
            // The key that left the screen decides the next screen; 234002 returns to the screen
            // whose number is in backScreenId.
            switch(MetroCanvas.getCurrentKey()) {
            case 8:
            case 234007:
                StationMenu self = this;
                // With an empty list this lookup throws, and the catch below ends unload without
                // setting any station.
                ListItem item = (ListItem)this.list.items.elementAt(self.list.selectedIndex);
                if (self.mode == 0) {
                    RoutePlanner.getInstance().setToStation(item.id);
                    MetroCanvas.setScreen(16);
                } else if (self.mode == 1) {
                    RoutePlanner.getInstance().setFromStation(item.id);
                    MetroCanvas.setScreen(11);
                }
                break;
            case 48:
                MetroCanvas.setScreen(19);
                // Returns before list.tick, unlike the other keys.
                return;
            case 234002:
                MetroCanvas.setScreen(this.backScreenId);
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
            g.setClip(0, 0, this.width, this.height);
            g.setColor(16777215);
            g.fillRect(0, 0, this.width, this.height);
            int nextY = 0;

            Image logo = Resources.getImage(5);
            g.drawImage(logo, this.width / 2, nextY, 17);
            nextY += logo.getHeight();
            nextY += 2;

            Fonts.drawTextStyled(g, "Как проехать", 4, nextY, 0, (byte)1);
            nextY += Fonts.getFontHeight();
            nextY += 2;

            int textStart = 1;
            String modeLabel;
            if (this.mode == 1) {
                modeLabel = "От";
                Fonts.drawTextStyled(g, modeLabel, 1, nextY, 0, (byte)1);
                // The line name starts after the mode label plus 5 pixels; with any other mode
                // value it starts at x = 1.
                textStart += Fonts.measureWidthStyled(modeLabel, (byte)1) + 5;
            } else if (this.mode == 0) {
                modeLabel = "До";
                Fonts.drawTextStyled(g, modeLabel, 1, nextY, 0, (byte)1);
                textStart += Fonts.measureWidthStyled(modeLabel, (byte)1) + 5;
            }

            LineInfo info = RouteData.findLine(RouteData.selectedLine);
            StringBuffer sb = new StringBuffer();
            sb.append(info.name);
            sb.append(" ");
            sb.append("линии");

            // The line name is cut to the width left after the label.
            String label = Formatter.truncateWithEllipsis(sb.toString(), this.width - textStart, (byte)0);
            Fonts.drawTextStyled(g, label, textStart, nextY, 0, (byte)0);
            nextY += Fonts.getFontHeight();

            ItemList list = this.list;
            // The list starts just below the label row and fills the rest of the screen.
            list.setTop(nextY);
            list.setHeight(this.height - nextY);
            this.list.paint(g);
        } catch (Exception ex) {
        }
    }

    final Widget findWidget(int x, int y) {
        Widget widget;
        if ((widget = this.list).contains(x, y)) {
            return widget;
        } else {
            return null;
        }
    }

    private int buildSignature() {
        // Packs the city, station and line into one int; values at 256 or above overlap the
        // next field.
        return RouteData.getCityIndex() << 16 | this.otherStation << 8 | RouteData.selectedLine;
    }
}
