/*
 * Base for full-screen views. Each screen keeps its size and the number of the screen to go back
 * to, and subclasses override load, unload and paint and report which widget lies at a point.
 * Pointer events reach ItemList widgets through this class. A press records the item and y under
 * the pointer and the list's scroll base, a drag updates dragY, and a release sets dragOffset and
 * calls release on the list that was pressed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Screen {
    protected int width;
    protected int height;
    protected int backScreenId;
    Widget activeItem;
    Widget releasedItem;

    public Screen(int width, int height, int backScreenId) {
        this.width = width;
        this.height = height;
        this.backScreenId = backScreenId;
        this.activeItem = null;
    }

    public void load() {
    }

    public void unload() {
    }

    public void paint(Graphics g) {
    }

    /**
     * Returns the widget at the point, or null; pointer handling depends on it.
     */
    abstract Widget findWidget(int x, int y);

    /**
     * Clears the screen and draws the logo with a bold title under it; returns the y below them.
     */
    final int paintHeader(Graphics g, String title) {
        g.setClip(0, 0, this.width, this.height);
        g.setColor(16777215);
        g.fillRect(0, 0, this.width, this.height);
        Image logo = Resources.getImage(5);
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the logo sits centred at the top.
        g.drawImage(logo, this.width / 2, 0, 17);
        int nextY = logo.getHeight() + 2;
        Fonts.drawTextStyled(g, title, 4, nextY, 0, (byte) 1);
        return nextY + Fonts.getFontHeight() + 2;
    }

    public void pointerPressed(int x, int y) {
        this.activeItem = this.findWidget(x, y);
        if (this.activeItem instanceof ItemList) {
            ItemList list = (ItemList)this.activeItem;
            ItemList target;
            (target = list).pressOffset = list.findItem(x, y);
            target.pressY = y;
            target.dragY = y;
            target.scrollBase = target.baseScroll;
        }

    }

    public void pointerReleased(int x, int y) {
        this.releasedItem = this.findWidget(x, y);
        // The release goes to the list hit by the press, even if the pointer ends elsewhere;
        // releasedItem records what lies under the release point.
        if (this.activeItem instanceof ItemList) {
            ItemList list = (ItemList)this.activeItem;
            list.dragOffset = list.findItem(x, y);
            list.release();
        }

    }

    public void pointerDragged(int x, int y) {
        if (this.activeItem instanceof ItemList) {
            ((ItemList)this.activeItem).dragY = y;
        }

    }
}
