package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for full-screen views; it tracks the pressed widget and forwards drags to an ItemList.
 */
public abstract class Screen {
    protected int width;
    protected int height;
    protected int margin;
    Widget activeItem;
    Widget hoverItem;

    public Screen(int width, int height, int margin) {
        this.width = width;
        this.height = height;
        this.margin = margin;
        this.activeItem = null;
    }

    public void load() {
    }

    public void unload() {
    }

    public void paint(Graphics g) {
    }

    abstract Widget findWidget(int x, int y);

    public void pointerPressed(int x, int y) {
        // The pressed item and start Y are stored so later drags scroll relative to scrollBase.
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

    public void pointerMoved(int x, int y) {
        this.hoverItem = this.findWidget(x, y);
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
