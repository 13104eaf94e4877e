package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Vertically scrolling list of rows, one Widget.rowHeight apart. Keys 1 and 6 move the selection,
 * which is kept in view; a drag scrolls the rows and a tap selects one. The list's own selected
 * state is its focus: only then do moves pass the row's soft keys to the canvas.
 */
public final class ItemList extends Widget {
    public Vector items;
    public int selectedIndex;

    // Written by Screen: the rows under the press and the release (-1 for none), the pointer y at
    // the press and while dragging, and the scroll offset at the press.
    int pressOffset = -1;
    int dragOffset = -1;
    int pressY;
    int dragY;
    int baseScroll;
    int scrollBase;

    private int appliedDragY;
    private boolean revealSelected;

    public ItemList(int width, int height) {
        super(0, 0, width, height, 234000, 234000);
        this.items = new Vector();
    }

    public final void add(Widget item) {
        this.items.addElement(item);
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    /**
     * Moves the selection to the row at index and scrolls it into view at the next paint. With
     * notify the row's soft keys go to the canvas. An index outside the list changes nothing.
     */
    public final void select(int index, boolean notify) {
        if (index < 0 || index >= this.items.size()) {
            return;
        }
        if (this.selectedIndex < this.items.size()) {
            ((Widget) this.items.elementAt(this.selectedIndex)).setSelected(false, false);
        }
        this.selectedIndex = index;
        ((Widget) this.items.elementAt(index)).setSelected(true, notify);
        this.revealSelected = true;
    }

    public final void moveSelection(boolean up) {
        // notify follows the list's focus. A move past the first or last row is ignored by select.
        this.select(up ? this.selectedIndex - 1 : this.selectedIndex + 1, this.selected);
    }

    /**
     * Focus only: the selected row stays highlighted while the list has no focus, and gaining
     * focus passes that row's soft keys on.
     */
    public final void setSelected(boolean selected, boolean notify) {
        this.selected = selected;
        if (selected && this.selectedIndex < this.items.size()) {
            ((Widget) this.items.elementAt(this.selectedIndex)).setSelected(true, notify);
        }
    }

    public final void tick() {
        int key = MetroCanvas.getCurrentKey();
        if (key == 1) {
            this.moveSelection(true);
        } else if (key == 6) {
            this.moveSelection(false);
        }
        if (this.selectedIndex < this.items.size()) {
            Widget row = (Widget) this.items.elementAt(this.selectedIndex);
            // A text field is ticked by its own screen, which watches its value; a second tick
            // would apply the same key twice.
            if (!(row instanceof TextInput)) {
                row.tick();
            }
        }
    }

    /**
     * Row index at a point, or -1 when no row is there.
     */
    final int findItem(int x, int y) {
        // Worked example: top 40, scroll 30, rowHeight 20 and y 75 give row (75 - 40 + 30) / 20 =
        // 3.
        int index = (y - this.top + this.baseScroll) / Widget.rowHeight;
        // Tested apart because division truncates toward zero, so a point just above the list
        // could still give row 0.
        if (y < this.top || index >= this.items.size()) {
            return -1;
        }
        return index;
    }

    /**
     * After Screen has written the release row: a release on the pressed row that moved less than
     * half a row selects it, before the screen's next tick reads the selection.
     */
    final void release() {
        // With rowHeight 20, a finger that moved 10 pixels or more counts as a drag, not a tap.
        if (this.dragOffset != -1 && this.dragOffset == this.pressOffset && Math.abs(this.dragY - this.pressY) < Widget.rowHeight / 2) {
            this.select(this.dragOffset, true);
        }
        this.dragOffset = -1;
    }

    /**
     * The drag is applied here, where the height set by the screen is known: it moves the rows
     * with the finger.
     */
    public final void paint(Graphics g) {
        int rowHeight = Widget.rowHeight;
        int count = this.items.size();
        // Applied only when dragY changes, so a reveal or key move is not undone by the old drag
        // on every paint.
        if (this.dragY != this.appliedDragY) {
            this.appliedDragY = this.dragY;
            // Moving the finger up scrolls down: scrollBase 40, pressY 100 and dragY 70 give 70.
            this.baseScroll = this.scrollBase - (this.dragY - this.pressY);
        }
        if (this.revealSelected) {
            this.revealSelected = false;
            int rowTop = this.selectedIndex * rowHeight;
            if (rowTop < this.baseScroll) {
                this.baseScroll = rowTop;
            } else if (rowTop + rowHeight > this.baseScroll + this.height) {
                this.baseScroll = rowTop + rowHeight - this.height;
            }
        }
        // Clamped after drag and reveal; when all rows fit, the upper bound is negative and the
        // offset becomes 0.
        this.baseScroll = Math.max(0, Math.min(this.baseScroll, count * rowHeight - this.height));

        g.setClip(this.left, this.top, this.width, this.height);
        for (int i = this.baseScroll / rowHeight; i < count; i++) {
            int y = this.top + i * rowHeight - this.baseScroll;
            if (y >= this.top + this.height) {
                break;
            }
            Widget row = (Widget) this.items.elementAt(i);
            row.setTop(y);
            row.paint(g);
        }

        // scrollbar as in HelpScreen: track /2.png, thumb /3.png
        if (count * rowHeight > this.height) {
            Image track = Resources.getImage(2);
            Image thumb = Resources.getImage(3);
            int x = this.left + this.width - track.getWidth();
            // Thumb scales with the visible share: 10 rows of 20 in a height of 100 at scroll 50
            // give a 50-pixel thumb 25 pixels down.
            int thumbTop = this.top + this.baseScroll * this.height / (count * rowHeight);
            drawColumn(g, track, x, this.top, this.top + this.height);
            drawColumn(g, thumb, x, thumbTop, thumbTop + this.height * this.height / (count * rowHeight));
        }
    }

    private static void drawColumn(Graphics g, Image image, int x, int y, int bottom) {
        for (; y < bottom; y += image.getHeight()) {
            // Anchor 20 is TOP|LEFT; the last tile is cut off at bottom.
            g.drawRegion(image, 0, 0, image.getWidth(), Math.min(image.getHeight(), bottom - y), 0, x, y, 20);
        }
    }
}
