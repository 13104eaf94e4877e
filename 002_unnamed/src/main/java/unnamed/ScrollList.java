package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scrolling list of rows and container of widgets. Up (1) and down (6) move the selection, other
 * keys go to the selected child, and focus passes to the selected child so that its soft keys
 * show.
 */
public class ScrollList extends Widget {
   public Vector items;
   public int selectedIndex;
   /** Rows that fit in the height. */
   public int visibleCount;
   /** Row under the last press, -1 if none. */
   public int touchedIndex;
   /** Pixels the rows are moved up by, 0 or less. */
   public int scrollOffset;
   /** Popups and overlays: their focused children do not push soft keys. */
   public boolean keepSoftKeys;
   /** False for text bodies: no row can be selected and the keys only scroll. */
   public boolean enabled;
   /** A floating panel (popup or keyboard), drawn with a shadow. */
   public boolean showOverlay;
   /** The children keep their own focus; keys and the pointer leave the selection alone. */
   public boolean selectionLocked;
   /** Fixed layout: no scrollbar and no dragging; a row added with kind 1 takes the height left. */
   private boolean fixed;
   /**
    * Only one fill row and one bottom row are kept. Adding another of the same kind replaces the
    * earlier one.
    */
   private Widget fillItem;
   private Widget bottomItem;
   /**
    * Total height of the rows from the last sized layout. Scrolling is clamped against it.
    */
   private int contentHeight;
   /**
    * Offset already applied to the rows' y. It is subtracted to get a row's unscrolled position.
    */
   private int appliedOffset;
   private int lastPointerY;

   public ScrollList(int x, int y, int width, int height, boolean fixed) {
      super(x, y, width, height, (KeyCode[])null, (KeyCode[])null);
      this.items = new Vector();
      this.fixed = fixed;
      this.enabled = true;
      this.touchedIndex = -1;
      this.bordered = false;
   }

   public ScrollList(boolean fixed) {
      this(0, 0, 0, 0, fixed);
   }

   public static int getScrollbarWidth() {
      // The scrollbar is 5 pixels wide, and the rows lose that width only while it is shown.
      return 5;
   }

   /**
    * Kind 0 is a row of its own height, kind 1 takes the height the other rows leave, kind 2 is
    * pinned to the bottom.
    */
   public final void addItem(Widget item, int kind) {
      item.setParent(this);
      this.items.addElement(item);
      if (kind == 1) {
         this.fillItem = item;
      } else if (kind == 2) {
         this.bottomItem = item;
      }

      // A child that already has the focus becomes the selected one (e.g. a popup's marked item).
      if (item.isFocused()) {
         this.selectedIndex = this.items.size() - 1;
      }
   }

   public final void layoutItems() {
      this.updateLayout(true, true);
   }

   /**
    * With sizes, every row gets the list's x and width (less the scrollbar) and its height, and is
    * placed under the previous one. With showSelected, the rows scroll so that the selected one is
    * in view. The scroll offset is always kept within the rows.
    */
   public final void updateLayout(boolean showSelected, boolean sizes) {
      int height = this.getHeight();
      if (sizes) {
         int total = 0;
         for(int i = 0; i < this.items.size(); ++i) {
            Widget item = (Widget)this.items.elementAt(i);
            if (item != this.fillItem) {
               total += item.getHeight();
            }
         }

         // The scrollbar width is taken off only when a scrolling list's rows are taller than the
         // list. The fill row is not counted in the total.
         int width = this.getWidth2() - (!this.fixed && total > height ? getScrollbarWidth() : 0);
         int top = this.y;
         this.visibleCount = 0;
         for(int i = 0; i < this.items.size(); ++i) {
            Widget item = (Widget)this.items.elementAt(i);
            // The fill row takes the height left over. For example, height 200 with 150 of other
            // rows gives 50, and it gets 0 when the other rows overflow.
            int itemHeight = item == this.fillItem ? Math.max(0, height - total) : item.getHeight();
            item.setX(this.x);
            item.setWidth(width);
            item.setHeight(itemHeight);
            // A bottom row is placed at the list's foot but still adds its height to top, so the
            // rows after it stack as if it were in sequence.
            item.setY(item == this.bottomItem ? this.y + height - itemHeight : top);
            top += itemHeight;
            // A row counts as visible only if it ends within the height at offset 0.
            if (top - this.y <= height) {
               ++this.visibleCount;
            }
         }

         this.contentHeight = top - this.y;
         // The rows were just placed unscrolled, so no offset is applied yet.
         this.appliedOffset = 0;
      }

      int offset = this.scrollOffset;
      if (showSelected && this.hasSelection()) {
         Widget selected = (Widget)this.items.elementAt(this.selectedIndex);
         int top = selected.getY() - this.appliedOffset - this.y;
         // Scrolls just enough to bring the row fully into view. With height 100 and a row at 120
         // of height 20, offset 0 becomes -40.
         if (top + offset < 0) {
            offset = -top;
         } else if (top + selected.getHeight() + offset > height) {
            offset = height - top - selected.getHeight();
         }
      }

      // The lower bound is applied first. When the rows are shorter than the list, the next check
      // then pins the offset at 0.
      if (offset < height - this.contentHeight) {
         offset = height - this.contentHeight;
      }

      if (offset > 0) {
         offset = 0;
      }

      this.scrollOffset = offset;
      this.appliedOffset = offset;
      for(int i = 0; i < this.items.size(); ++i) {
         Widget item = (Widget)this.items.elementAt(i);
         item.setYOffset(offset);
         // Nested lists are laid out again, since their rows move with them.
         if (item instanceof ScrollList) {
            ((ScrollList)item).layoutItems();
         }
      }
   }

   public final boolean hasSelection() {
      return this.enabled && this.selectedIndex >= 0 && this.selectedIndex < this.items.size();
   }

   /**
    * Disabled rows (grey text), hidden rows and rows marked not selectable are skipped.
    */
   private static boolean isSelectable(Widget item) {
      return item.isEnabled() && !item.hidden && (!(item instanceof TextItem) || ((TextItem)item).selectable);
   }

   /**
    * Out-of-range indices are ignored. notify lets the newly focused row push its soft keys.
    */
   public final void selectItem(int index, boolean notify) {
      if (index >= 0 && index < this.items.size()) {
         // Focus moves with the selection only while this list has focus. Otherwise only the index
         // changes.
         boolean moveFocus = this.focused && this.enabled && !this.selectionLocked;
         if (moveFocus && this.hasSelection() && index != this.selectedIndex) {
            ((Widget)this.items.elementAt(this.selectedIndex)).setFocusAndNotify(false, false);
         }

         this.selectedIndex = index;
         if (moveFocus) {
            ((Widget)this.items.elementAt(index)).setFocusAndNotify(true, notify);
         }

         this.updateLayout(true, false);
      }
   }

   /**
    * Moves to the next selectable row; past the last one the list scrolls by a row instead.
    */
   public final void navigate(boolean up) {
      int step = up ? -1 : 1;
      for(int i = this.selectedIndex + step; i >= 0 && i < this.items.size(); i += step) {
         if (isSelectable((Widget)this.items.elementAt(i))) {
            this.selectItem(i, true);
            return;
         }
      }

      // No selectable row lies that way, so the list scrolls one row instead. updateLayout clamps
      // the offset within the rows.
      this.scrollOffset += up ? defaultHeight : -defaultHeight;
      this.updateLayout(false, false);
   }

   public void tickAnimation() {
      super.tickAnimation();
      int key = MapCanvas.getKeyAction();
      if (key == 1 || key == 6) {
         if (this.enabled && !this.selectionLocked) {
            this.navigate(key == 1);
         } else {
            // A disabled or locked list only scrolls, one row per key.
            this.scrollOffset += key == 1 ? defaultHeight : -defaultHeight;
            this.updateLayout(false, false);
         }
      } else if (this.hasSelection()) {
         ((Widget)this.items.elementAt(this.selectedIndex)).tickAnimation();
      }
   }

   /**
    * The list itself pushes no soft keys; the selected child takes the focus and pushes its own.
    */
   public void setFocusAndNotify(boolean focused, boolean notify) {
      super.setFocusAndNotify(focused, false);
      if (!this.selectionLocked) {
         // If the selected row cannot be selected, the first row that can takes its place. If
         // there is none, the index stays.
         if (focused && this.hasSelection() && !isSelectable((Widget)this.items.elementAt(this.selectedIndex))) {
            for(int i = 0; i < this.items.size(); ++i) {
               if (isSelectable((Widget)this.items.elementAt(i))) {
                  this.selectedIndex = i;
                  break;
               }
            }
         }

         for(int i = 0; i < this.items.size(); ++i) {
            Widget item = (Widget)this.items.elementAt(i);
            if (focused && this.enabled && i == this.selectedIndex) {
               item.setFocusAndNotify(true, notify);
            } else if (item.isFocused()) {
               item.setFocusAndNotify(false, false);
            }
         }
      }
   }

   public void paint(Graphics graphics) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int width = this.getWidth2();
      int height = this.getHeight();
      if (this.showOverlay) {
         this.paintShadow(graphics);
      }

      for(int i = 0; i < this.items.size(); ++i) {
         Widget item = (Widget)this.items.elementAt(i);
         if (item.getY() < this.y + height && item.getY() + item.getHeight() > this.y) {
            // Children may set their own clip, so it is put back before each one.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.clipRect(this.x, this.y, width, height);
            item.paint(graphics);
         }
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      graphics.clipRect(this.x, this.y, width, height);
      if (!this.fixed && this.contentHeight > height) {
         int barWidth = getScrollbarWidth();
         int barX = this.x + width - barWidth;
         // The thumb height is proportional but never less than the bar width. Height 100 with
         // content 400 gives 25.
         int thumbHeight = Math.max(barWidth, height * height / this.contentHeight);
         // contentHeight is greater than height here, so the divisor is positive. The thumb runs
         // from top to bottom as the offset goes from 0 to height - contentHeight.
         int thumbY = this.y + (height - thumbHeight) * -this.scrollOffset / (this.contentHeight - height);
         graphics.setColor(15134438);
         graphics.fillRect(barX, this.y, barWidth, height);
         graphics.setColor(167171);
         graphics.fillRect(barX + 1, thumbY, barWidth - 2, thumbHeight);
      }

      this.paintBorder(graphics);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * The press marks the row under the pointer (touchedIndex), selects it unless the selection is
    * locked, and goes on to that row.
    */
   public void onPointerPressed(int px, int py) {
      this.lastPointerY = py;
      this.touchedIndex = -1;
      // A press outside the list's vertical range leaves touchedIndex at -1.
      if (py >= this.y && py < this.y + this.getHeight()) {
         for(int i = 0; i < this.items.size(); ++i) {
            Widget item = (Widget)this.items.elementAt(i);
            if (item.containsPoint(px, py)) {
               this.touchedIndex = i;
               if (this.enabled && !this.selectionLocked && isSelectable(item)) {
                  this.selectItem(i, true);
               }

               // The press is passed on even to rows that cannot be selected.
               item.onPointerPressed(px, py);
               return;
            }
         }
      }
   }

   /**
    * Called while dragging: the touched row follows the pointer and the list scrolls with it.
    */
   public void onPointerDragged(int px, int py) {
      if (this.touchedIndex >= 0 && this.touchedIndex < this.items.size()) {
         ((Widget)this.items.elementAt(this.touchedIndex)).onPointerDragged(px, py);
      }

      if (!this.fixed) {
         // Dragging down raises the offset. updateLayout clamps it, so the rows cannot be pulled
         // past either end.
         this.scrollOffset += py - this.lastPointerY;
         this.updateLayout(false, false);
      }

      this.lastPointerY = py;
   }

   /**
    * Called on release: it goes on to the touched row.
    */
   public void onPointerReleased(int px, int py) {
      if (this.touchedIndex >= 0 && this.touchedIndex < this.items.size()) {
         ((Widget)this.items.elementAt(this.touchedIndex)).onPointerReleased(px, py);
      }
   }
}
