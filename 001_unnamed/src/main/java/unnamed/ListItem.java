/*
 * Paints one list row after Widget's own paint. Style 0 adds a short coloured bar with a mark at
 * its end, style 1 a full-height coloured strip with a dot, and any other style adds nothing
 * before the caption. The caption is drawn right of the marker, and a border goes around the row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListItem extends Widget {
    private int colorIndex;
    public int id;
    private String caption;
    private int style;

    public ListItem(String caption, int stationId, int colorIndex, int width, int height,
                    int style, int actionId, int actionArg) {
        super(0, 0, width, height, actionId, actionArg);
        this.caption = caption;
        this.id = stationId;
        this.colorIndex = colorIndex;
        this.style = style;
    }

    public final void tick() {
        super.tick();
    }

    public final void paint(Graphics g) {
        super.paint(g);
        int y = this.top;
        int textX = this.left;

        if (this.style == 0) {
            // The bar is a thirteenth of the row width and 5 pixels high, centred vertically. For
            // example, width 260 and height 25 give a 20-pixel bar 10 pixels down.
            int tabWidth = this.width / 13;
            int rowY = 0 + (this.height - 5) / 2;

            g.setColor(Resources.getSpriteColor(this.colorIndex + 2));
            g.fillRect(this.left, y + rowY, tabWidth, 5);

            // A white mark one pixel left, with the coloured mark drawn over it, leaves a
            // one-pixel white edge on the mark's left.
            g.setColor(16777215);
            drawArrow(g, this.left + tabWidth - 1, y + rowY);

            g.setColor(Resources.getSpriteColor(this.colorIndex + 2));
            drawArrow(g, this.left + tabWidth, y + rowY);

            textX += tabWidth + 20;
        } else if (this.style == 1) {
            int arrowColor = Resources.getSpriteColor(this.colorIndex + 2);

            g.setColor(arrowColor);
            g.fillRect(this.left + 2, this.top, 5, this.height);

            // The dot is drawn only when id is not negative. White copies one pixel above
            // and below outline it on the strip.
            if (this.id >= 0) {
                g.setColor(16777215);
                drawArrow(g, this.left + 2, this.top + (this.height - 5) / 2 - 1);
                drawArrow(g, this.left + 2, this.top + (this.height - 5) / 2 + 1);
                g.setColor(arrowColor);
                drawArrow(g, this.left + 2, this.top + (this.height - 5) / 2);
            }

            // Whatever the style, the caption gets the row height and animFrame.
            textX += 25;
        }

        drawText(g, this.caption, textX, y, this.width - textX - 4, this.height, this.animFrame);
        drawBorder(g, 15134438);
    }

    /**
     * Two overlapping rectangles make a 5 by 5 mark with its four corner pixels left out.
     */
    private static void drawArrow(Graphics g, int x, int y) {
        g.fillRect(x, y + 1, 5, 3);
        g.fillRect(x + 1, y, 3, 5);
    }
}
