/*
 * Draws a menu row as a TextItem background (plain or tiled), an optional icon cut from an image
 * strip, text clipped to the remaining width, then a border. The icon region and the active flag
 * decide where icon and text go. Key code 65543 switches MapCanvas to targetScreen, but only when
 * targetScreen is not -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem extends TextItem {
    public static int rowHeight = 18;
    private int[] regionRect;
    private boolean active;
    private boolean compact;
    private int targetScreen;
    private int iconIndex;
    /** station that a transfer row stands for */
    public int stationCode;

    public MenuItem(String label, int row, int leftKey, int rightKey) {
        super(label, leftKey, rightKey);
        iconIndex = 6;
        // Square icons sit side by side in the strip: row 2 with rowHeight 18 picks x 36, y 0, 18
        // by 18.
        regionRect = new int[]{rowHeight * row, 0, rowHeight, rowHeight};
        targetScreen = -1;
        active = false;
        compact = false;
        paintsOwnText = true;
    }

    public MenuItem(String label, int rowIndex) {
        super(label);
        iconIndex = 6;
        regionRect = new int[]{rowHeight * rowIndex, 0, rowHeight, rowHeight};
        targetScreen = -1;
        active = true;
        compact = true;
        paintsOwnText = true;
    }

    public MenuItem(String label, int[] rect, int leftKey, int rightKey) {
        super(label, leftKey, rightKey);
        iconIndex = 7;
        targetScreen = -1;
        regionRect = rect;
        active = false;
        compact = false;
        paintsOwnText = true;
    }

    public final void setCompact() {
        compact = true;
    }

    public final void paint(Graphics gfx) {
        if (compact) {
            super.paint(gfx);
        } else {
            paintTiles(gfx);
        }

        // Icon index 0 means no icon, yet the region width still shifts the text below.
        Image icon = iconIndex != 0 ? ImageCache.loadImage(iconIndex) : null;

        int iconW = regionRect[2];
        int iconH = regionRect[3];
        int iconY = (getHeight() - iconH) / 2;

        if (icon != null) {
            int drawX;
            if (active) {
                // Active rows put the icon at the right edge, rowHeight plus 2 pixels in from it.
                drawX = x + getWidth2() - rowHeight - 2;
            } else {
                drawX = x + 2;
            }
            gfx.drawRegion(icon, regionRect[0], regionRect[1], regionRect[2], regionRect[3], 0,
                    drawX, y + iconY, 20);
        }

        int drawY = y;
        int drawX = x;
        int rightPad = 0;
        // With getWidth2 100 and an 18-wide icon, inactive text starts 28 in and gets 68 pixels;
        // active text starts 4 in and gets 74, reserving rowHeight on the right.
        if (active) {
            rightPad = rowHeight;
            drawX += 4;
        } else {
            drawX += iconW + 10;
        }
        int availWidth = getWidth2() - (drawX - x) - rightPad - 4;
        paintText(gfx, text, drawX, drawY, availWidth, getHeight(), frame);
        paintBorder(gfx);
    }

    public final void onKeyPressed(int key) {
        if (key == 65543 && targetScreen != -1) {
            MapCanvas.setScreenId(targetScreen);
        }
    }

    public final void setActive() {
        active = true;
    }
}
