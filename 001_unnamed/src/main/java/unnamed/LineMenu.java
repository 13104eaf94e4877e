/*
 * Builds one TextBar per line from RouteData.getLines(), each keeping its lineId, and reopens on
 * the row saved in the static selectedIndex. Each unload first writes the current row back to that
 * static and then acts on the key. The first command or key 8 stores the chosen row's lineId in
 * RouteData.selectedLine before the screen switch. The type given at construction picks both the
 * header label and the next screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Line picker for one end of a route. The chosen line becomes RouteData.selectedLine, whose stations
 * StationMenu lists next: type 1 opens 14 (start), type 0 opens 15 (destination).
 */
public final class LineMenu extends Screen {
    /**
     * Row kept between visits; CityMenu sets it back to 0 when the city changes.
     */
    public static int selectedIndex = 0;
    private int type;
    private ItemList list;

    public LineMenu(int width, int height, int back, int type) {
        super(width, height, back);
        this.type = type;
    }

    public final void load() {
        this.list = new ItemList(this.width, this.height);
        Vector lines = RouteData.getLines();
        for (int i = 0; i < lines.size(); ++i) {
            LineInfo line = (LineInfo) lines.elementAt(i);
            this.list.add(new TextBar(line.name, line.lineId, this.width, Widget.rowHeight, 234007, 234002));
        }
        this.list.setSelectedState(true);
        // A saved index outside the new list, for example after a city with fewer lines, is
        // ignored by select, and the selection stays where it was.
        this.list.select(selectedIndex, true);
    }

    public final void unload() {
        try {
            // Saved before the key switch, so every exit keeps the row, including the back command
            // and a jump to screen 19.
            selectedIndex = this.list.selectedIndex;
            switch (MetroCanvas.getCurrentKey()) {
            case 8:
            case 234007:
                // Rows are TextBar objects added in load, so this cast holds for every row.
                TextBar line = (TextBar) this.list.items.elementAt(this.list.selectedIndex);
                RouteData.selectedLine = line.lineId;
                MetroCanvas.setScreen(this.type == 1 ? 14 : 15);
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

            this.list.tick();
        } catch (Exception ex) {
            // swallow keyboard interaction errors
        }
    }

    public final void paint(Graphics g) {
        try {
            int nextY = this.paintHeader(g, "Как проехать");

            // The label is drawn in style 1, and the question is drawn in style 0 starting 6
            // pixels past the label's measured width.
            String modeLabel = this.type == 1 ? "От" : "До";
            Fonts.drawTextStyled(g, modeLabel, 1, nextY, 0, (byte) 1);
            Fonts.drawTextStyled(g, "какой линии?", Fonts.measureWidthStyled(modeLabel, (byte) 1) + 6, nextY, 0, (byte) 0);
            nextY += Fonts.getFontHeight();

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
