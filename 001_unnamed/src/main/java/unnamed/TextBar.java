package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * List row with a short colour bar for the line in lineId, followed by the label text.
 */
public final class TextBar extends Widget {
    private String label;
    public int lineId;

    public TextBar(String label, int lineId, int width, int height, int actionId, int actionArg) {
        super(0, 0, width, height, actionId, actionArg);
        this.label = label;
        this.lineId = lineId;
    }

    public final void tick() {
        super.tick();
    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
        int top = super.top;
        int left = super.left;
        // The bar is 5 pixels tall, one thirteenth of the row width, and vertically centred. Text
        // starts 20 pixels after it.
        int barWidth = super.width / 13;
        int barOffset = (super.height - 5) / 2;
        // Line colours are looked up with an offset of 2 from lineId.
        graphics.setColor(Resources.getSpriteColor(this.lineId + 2));
        graphics.fillRect(super.left, top + barOffset, barWidth, 5);
        this.drawText(graphics, this.label, left + (barWidth + 20), top, super.width - (left + (barWidth + 20)) - 4, super.height, super.animFrame);
        super.drawBorder(graphics, 15134438);
    }

    public final void setSelectedState(boolean selected) {
        super.setSelectedState(selected);
    }
}
