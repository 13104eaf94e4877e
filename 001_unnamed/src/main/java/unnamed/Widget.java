/*
 * Base UI element with a position, a size and a selected state. While the element is selected,
 * tick advances animFrame, and drawText uses a frame counter to slide text that is too wide back
 * and forth inside a clip. paint either fills a flat background or tiles an image chosen by
 * selection. Selecting with notify also passes actionId and actionArg to MetroCanvas.setSoftKeys.
 * Flags set once through hideBorder, hideText, useSmallText and fillBackground change how the
 * drawing helpers behave.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Widget {
    protected int left = 0;
    protected int top;
    protected int width;
    protected int height;
    protected boolean selected;
    protected int animFrame;
    protected int actionId;
    protected int actionArg;
    /**
     * Shared default row height, used for example by StationMenu's list items.
     */
    public static int rowHeight = 18;
    private boolean borderVisible;
    private boolean textVisible;
    private boolean smallText;
    private boolean filled;

    public Widget(int id, int top, int width, int height, int actionId, int actionArg) {
        this.top = top;
        this.width = width;
        this.height = height;
        this.actionId = actionId;
        this.actionArg = actionArg;
        this.borderVisible = true;
        this.textVisible = true;
    }

    /**
     * animFrame counts ticks only while selected and is reset by setSelected, so a selected
     * widget's text scroll starts from the beginning.
     */
    public void tick() {
        if (this.selected) {
            ++this.animFrame;
        }
    }

    public void paint(Graphics g) {
        if (this.filled) {
            g.setColor(15661038);
            g.fillRect(this.left, this.top, this.width, this.height);
        } else {
            Widget self = this;
            Image image;
            // Image 10 when selected, otherwise 11, repeated every imageWidth pixels across the
            // row.
            int imageWidth = (image = Resources.getImage(this.selected ? 10 : 11)).getWidth();

            for(int x = self.left; x < self.width; x += imageWidth) {
                g.drawImage(image, x, self.top, 20);
            }

        }
    }

    protected final void paintTiles(Graphics g) {
        Image image;
        // Same tiling as paint, but with image 8 when not selected.
        int imageWidth = (image = Resources.getImage(this.selected ? 10 : 8)).getWidth();

        for(int x = this.left; x < this.width; x += imageWidth) {
            g.drawImage(image, x, this.top, 20);
        }

    }

    protected final void drawBorder(Graphics g, int color) {
        if (this.borderVisible) {
            g.setColor(color);
            // Uses width - 1 and height - 1 because drawRect covers one pixel more than its size,
            // so the border stays inside the widget.
            g.drawRect(this.left, this.top, this.width - 1, this.height - 1);
        }

    }

    protected final void drawText(Graphics g, String text, int x, int y, int maxWidth, int boxHeight, int frame) {
        int textWidth = Fonts.measureWidthStyled(text, this.smallText ? (byte)1 : 0);
        int drawX = x;
        // Centres the text vertically; for example, a box of 18 with a font height of 14 draws at
        // y + 2.
        int drawY = y + (boxHeight - Fonts.getFontHeight()) / 2;
        if (this.textVisible) {
            if (textWidth > maxWidth) {
                // text that does not fit scrolls back and forth with the frame counter
                int span = textWidth - maxWidth + 10;
                int offset;
                if ((offset = 2 * (frame % span - span / 2)) < 0) {
                    offset = -offset;
                }

                int shift;
                if ((shift = offset - span) == -1) {
                    shift = 0;
                }

                drawX = x + shift;
            }

            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // Narrows the clip to maxWidth starting at x so the shifted text cannot spill out,
            // then restores the caller's clip.
            g.setClip(x, clipY, maxWidth, clipHeight);
            Fonts.drawTextStyled(g, text, drawX, drawY, this.selected ? 16777215 : 0, this.smallText ? (byte)1 : 0);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            // When hideText was called, the text does not scroll but is cut with an ellipsis to
            // maxWidth and drawn in colour 0.
            text = Formatter.truncateWithEllipsis(text, maxWidth, (byte)0);
            Fonts.drawTextStyled(g, text, drawX, drawY, 0, this.smallText ? (byte)1 : 0);
        }

    }

    public final boolean isSelected() {
        return this.selected;
    }

    /**
     * Soft keys change only when selecting with notify; deselecting leaves them as they are.
     */
    public void setSelected(boolean selected, boolean notify) {
        if (selected && notify) {
            MetroCanvas.setSoftKeys(this.actionId, this.actionArg);
        }

        this.selected = selected;
        this.animFrame = 0;
    }

    public void setSelectedState(boolean selected) {
        this.setSelected(selected, true);
    }

    public final int getTop() {
        return this.top;
    }

    public final void setTop(int top) {
        this.top = top;
    }

    public final int getHeight2() {
        return this.height;
    }

    public final void hideBorder() {
        this.borderVisible = false;
    }

    public final void hideText() {
        this.textVisible = false;
    }

    public final void useSmallText() {
        this.smallText = true;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void fillBackground() {
        this.filled = true;
    }

    public final void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public final boolean contains(int x, int y) {
        if (Formatter.isPointInBounds(x, y, this.left, this.top, this.left + this.width, this.top + this.height)) {
            return true;
        } else {
            return false;
        }
    }
}
