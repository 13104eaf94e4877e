package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plain text row; its two commands become the soft keys while it is selected.
 */
public final class ActionItem extends Widget {
    private String caption;

    public ActionItem(String caption, int width, int height, int actionId, int actionArg) {
        super(0, 0, width, height, actionId, actionArg);
        this.caption = caption;
    }

    /**
     * The caption is inset 4 pixels on each side, so it gets the row width less 8.
     */
    public final void paint(Graphics g) {
        super.paint(g);
        this.drawText(g, this.caption, this.left + 4, this.top, this.width - 8, this.height, this.animFrame);
        this.drawBorder(g, 15134438);
    }
}
