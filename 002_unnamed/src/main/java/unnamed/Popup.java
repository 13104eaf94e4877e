/*
 * Shows a list of KeyCode commands as a bordered menu resting on the soft key bar at the left or
 * right screen edge, and reports the keyCode of the chosen entry. The constructor sizes the menu
 * from the item texts, builds one item per command carrying its keyCode, and focuses the list.
 * Each tick handles a few shortcut keys before passing control to the list. Pointer events reach
 * the list only when the press landed on it, and the no-argument form stays hidden.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Popup extends Widget {

    private ScrollList list;
    private boolean shortLabels;
    private Widget focusedItem;

    public Popup() {
        this.visible = false;
    }

    /**
     * null items give an empty popup. Widths come from getText(true); if the widest reaches the
     * screen width, getText(false) is used instead, clamped to the screen, and shortLabels is set.
     * 9 is added for padding. The height is one defaultHeight row per item.
     */
    public Popup(KeyCode[] items, boolean alignLeft) {
        if (items == null) {
            items = new KeyCode[0];
        }
        int maxWidth = measureWidth(items, true);
        if (maxWidth < MapCanvas.screenWidth) {
            this.shortLabels = false;
        } else {
            maxWidth = measureWidth(items, false);
            if (maxWidth > MapCanvas.screenWidth) {
                maxWidth = MapCanvas.screenWidth;
            }
            this.shortLabels = true;
        }
        this.width = maxWidth + 9;
        this.height = defaultHeight * items.length;
        this.x = alignLeft ? 0 : MapCanvas.screenWidth - this.width;
        // The bottom edge sits on the soft key bar. Example: screen height 320, a 30 px bar and
        // three 25 px rows give height 75 and y 215.
        this.y = MapCanvas.screenHeight - MapCanvas.softKeyBarHeight - this.height;
        this.list = new ScrollList(this.x, this.y, this.width, this.height, true);
        this.list.keepSoftKeys = true;
        this.list.setBordered(true);
        for (int i = 0; i < items.length; ++i) {
            // Uses the short labels when the long ones did not fit, matching the width measured
            // above.
            final String text = items[i].getText(!this.shortLabels);
            TextItem textItem;
            if (items[i].iconRow >= 0) {
                textItem = new MenuItem(text, items[i].iconRow);
            } else {
                textItem = new TextItem(text, items[i].label);
            }
            textItem.setEnabled(items[i].enabled);
            textItem.setFocusAndNotify(items[i].focused, false);
            // scrollRow carries the command's keyCode back to getSelectedCommand.
            textItem.scrollRow = items[i].keyCode;
            textItem.setParent(this.list);
            textItem.setBordered(false);
            this.list.addItem(textItem, 0);
        }
        this.list.setX(this.x);
        this.list.setY(this.y);
        this.list.setWidth(this.width);
        this.list.setHeight(this.height);
        this.list.showOverlay = true;
        this.list.layoutItems();
        this.list.setFocus(true);
        this.visible = true;
    }

    public final int getSelectedCommand() {
        if (this.list != null && this.visible && this.list.hasSelection()) {
            // The selected item's scrollRow is the keyCode stored by the constructor.
            return ((TextItem) this.list.items.elementAt(this.list.selectedIndex)).scrollRow;
        }
        // 65535 is returned when the popup is hidden, built with no list or has no item selected.
        return 65535;
    }

    public final void tickAnimation() {
        try {
            final int keyAction;
            // Key 8 presses the T9Tables.offset key and skips the list tick. Key 48 switches to
            // screen 19. On screen 4, key 35 finishes the route and key 42 opens screen 23; the
            // list still ticks afterwards. Exceptions are swallowed.
            if ((keyAction = MapCanvas.getKeyAction()) == 8) {
                MapCanvas.pressKey(T9Tables.offset);
            } else {
                if (keyAction == 48) {
                    MapCanvas.setScreenId(19);
                } else if (MapCanvas.getScreenId() == 4) {
                    if (keyAction == 35) {
                        MapView.finishRoute();
                    } else if (keyAction == 42) {
                        MapCanvas.setScreenId(23);
                    }
                }
                this.list.tickAnimation();
            }
        } catch (Exception ex) {
        }
    }

    public final void paint(final Graphics graphics) {
        if (this.visible && this.list != null) {
            this.list.paint(graphics);
        }
    }

    /**
     * Widest item text, plus rowHeight for an iconRow of 0 or more and the label width when there
     * is one.
     */
    private static int measureWidth(final KeyCode[] items, final boolean longLabels) {
        int maxWidth = 0;
        for (int i = 0; i < items.length; ++i) {
            final String text;
            if ((text = items[i].getText(longLabels)) != null) {
                // Example: a 60 px text with an icon row and a 20 px label measures 60 + rowHeight
                // + 20. An entry with null text counts as 0, even if it has a label.
                int itemWidth = BitmapFont.stringWidth(text, (byte) 0);
                if (items[i].iconRow >= 0) {
                    itemWidth += MenuItem.rowHeight;
                }
                final String label;
                if ((label = items[i].label) != null) {
                    itemWidth += BitmapFont.stringWidth(label, (byte) 0);
                }
                if (itemWidth > maxWidth) {
                    maxWidth = itemWidth;
                }
            }
        }
        return maxWidth;
    }

    public final void onPointerPressed(final int n, final int n2) {
        // Only a press inside the list makes it the target; release and drag events reach the list
        // only while it is the target.
        this.focusedItem = (this.list.containsPoint(n, n2) ? this.list : null);
        if (this.focusedItem instanceof ScrollList) {
            ((ScrollList) this.focusedItem).onPointerPressed(n, n2);
        }
    }

    public final void onPointerReleased(final int n, final int n2) {
        if (this.focusedItem instanceof ScrollList) {
            ((ScrollList) this.focusedItem).onPointerReleased(n, n2);
        }
    }

    public final void onPointerDragged(final int n, final int n2) {
        if (this.focusedItem instanceof ScrollList) {
            ((ScrollList) this.focusedItem).onPointerDragged(n, n2);
        }
    }
}
