/*
 * Base class for on-screen elements: bounds, the soft key items passed to MapCanvas on focus, and
 * flags that steer drawing. paint draws a filled colour or a row of tiled images; paintBorder,
 * paintShadow and paintText are helpers for subclasses, with paintText scrolling text that is too
 * wide for its box. tickAnimation advances a frame counter while focused or after keepAnimating. A
 * width or height of zero falls back to the parent's width field or defaultHeight, and setYOffset
 * moves the element relative to the y last passed to setY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Widget {
   public static int defaultHeight = 18;
   public int x;
   public int y;
   public int width;
   public int height;
   protected KeyCode[] leftItems;
   protected KeyCode[] rightItems;
   protected boolean focused;
   protected boolean visible;
   protected boolean bordered;
   private boolean disabled;
   private boolean animated;
   private boolean bold;
   private boolean backgroundFilled;
   private int borderColor;
   protected Widget parent;
   protected int frame;
   private boolean animating;
   private int tag;
   private int savedY;
   protected boolean hidden;
   private long lastFrameTime;
   private boolean disposed;

   protected Widget() {
      this((KeyCode[])null, (KeyCode[])null);
   }

   public Widget(KeyCode[] leftItems, KeyCode[] rightItems) {
      this(0, 0, 0, 0, leftItems, rightItems);
   }

   protected Widget(int x, int y, int width, int height, KeyCode[] leftItems, KeyCode[] rightItems) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      // Null arrays become empty arrays; setLeftItems can still store null later.
      this.leftItems = leftItems == null ? new KeyCode[0] : leftItems;
      this.rightItems = rightItems == null ? new KeyCode[0] : rightItems;
      this.bordered = true;
      this.animated = true;
      this.visible = true;
      this.animating = false;
      this.lastFrameTime = System.currentTimeMillis();
      this.disposed = false;
      // Starts with the unhighlighted border colour.
      this.setBorderHighlight(false);
   }

   public void onShow() {
   }

   public void tickAnimation() {
      // Nothing here clears animating, so after keepAnimating frames keep advancing even without
      // focus.
      if (this.focused || this.animating) {
         // Frames advance at most once per 90 ms and only while focused or after keepAnimating.
         if (System.currentTimeMillis() - this.lastFrameTime > 90L) {
            ++this.frame;
            this.lastFrameTime = System.currentTimeMillis();
         }
      }

   }

   public void onKeyPressed(int key) {
   }

   public void paint(Graphics graphics) {
      if (this.visible && !this.hidden) {
         if (this.backgroundFilled) {
            graphics.setColor(15661038);
            graphics.fillRect(this.x, this.y, this.getWidth2(), this.getHeight());
         } else {
            // The focused and unfocused states use different tile images, repeated from x until
            // the right edge; the last tile may overrun the right edge.
            Image image = ImageCache.loadImage(this.focused ? 10 : 11);
            int tileWidth = image.getWidth();
            int right = this.x + this.getWidth2();

            for(int tileX = this.x; tileX < right; tileX += tileWidth) {
               // Anchor 20 is Graphics.TOP | Graphics.LEFT.
               graphics.drawImage(image, tileX, this.y, 20);
            }

         }
      }
   }

   protected final void paintTiles(Graphics graphics) {
      // Same tiling as paint, but with a different unfocused image and no visibility check.
      Image image = ImageCache.loadImage(this.focused ? 10 : 8);
      int tileWidth = image.getWidth();
      int right = this.x + this.getWidth2();

      for(int tileX = this.x; tileX < right; tileX += tileWidth) {
         graphics.drawImage(image, tileX, this.y, 20);
      }

   }

   protected final void paintBorder(Graphics graphics) {
      if (this.bordered) {
         graphics.setColor(this.borderColor);
         // drawRect covers width+1 by height+1 pixels, so subtracting one keeps the outline inside
         // the element.
         graphics.drawRect(this.x, this.y, this.getWidth2() - 1, this.getHeight() - 1);
      }
   }

   protected final void paintShadow(Graphics graphics) {
      // The clip grows one pixel right and down so the shadow lines fit; it stays set after this
      // method returns.
      graphics.setClip(this.x, this.y, this.getWidth2() + 1, this.getHeight() + 1);
      graphics.setColor(12288);
      graphics.drawLine(this.x + this.getWidth2(), this.y + 1, this.x + this.getWidth2(), this.y + this.getHeight());
      graphics.drawLine(this.x + 1, this.y + this.getHeight(), this.x + this.getWidth2(), this.y + this.getHeight());
   }

   protected final void paintText(Graphics graphics, String text, int x, int y, int width, int height, int tick, boolean centered) {
      if (text != null) {
         int textWidth = BitmapFont.stringWidth(text, this.bold ? (byte)1 : (byte)0);
         // Centred text is placed in the middle of the box that starts at x.
         int textX = centered ? x + (width - textWidth >> 1) : x;
         int textY = y + (height - BitmapFont.getFontHeight() >> 1);
         if (this.animated) {
            if (textWidth > width) {
               // Text wider than the box scrolls back and forth over time.
               int range = textWidth + 6 - width >> 1;
               int period = (range << 1) + 25;
               // Parsed as ((tick % period) << 1) - period, a triangle wave from -period to
               // period.
               int phase = (tick % period << 1) - period;
               if (phase < 0) {
                  phase = -phase;
               }

               int shift;
               if ((shift = phase - (period >> 1)) > range) {
                  shift = range;
               } else if (shift < -range) {
                  shift = -range;
               }

               if (!centered) {
                  // Left-aligned text moves between 0 and -2*range instead, so it starts flush at
                  // x.
                  shift -= range;
               }

               textX += shift;
            }

            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // Clips to the box horizontally only, then restores the caller's clip after drawing.
            graphics.setClip(x, clipY, width, clipHeight);
            // Text colour depends on focus first, then on isEnabled.
            BitmapFont.drawString(graphics, text, textX, textY, this.focused ? 16777215 : (this.isEnabled() ? 0 : 8755589), this.bold ? (byte)1 : (byte)0);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         } else {
            // Without animation, text is cut to fit the width and drawn in colour 0, whatever the
            // focus state.
            String truncated = MetroUtils.truncateText(text, width, this.bold ? (byte)1 : (byte)0);
            byte style = this.bold ? (byte)1 : (byte)0;
            BitmapFont.drawString(graphics, truncated, textX, textY, 0, style);
         }

      }
   }

   protected final void paintText(Graphics graphics, String text, int x, int y, int width, int height, int tick) {
      this.paintText(graphics, text, x, y, width, height, tick, false);
   }

   public final boolean isFocused() {
      return this.focused;
   }

   public void setFocusAndNotify(boolean focused, boolean notify) {
      // Soft keys are only updated when the parent is not a ScrollList that keeps them.
      if (focused && notify && (this.parent == null || !(this.parent instanceof ScrollList) || !((ScrollList)this.parent).keepSoftKeys)) {
         MapCanvas.setSoftKeyItems(this.leftItems, this.rightItems);
      }

      this.focused = focused;
      // Any focus change resets frame, so scrolling text starts over.
      this.frame = 0;
   }

   public void setFocus(boolean focused) {
      this.setFocusAndNotify(focused, true);
   }

   public final int getX() {
      return this.x;
   }

   public final void setX(int x) {
      this.x = x;
   }

   public final int getY() {
      return this.y;
   }

   public final void setY(int y) {
      this.y = y;
      this.savedY = this.y;
   }

   public final int getWidth2() {
      // Falls back only to the parent's raw width field, not to the parent's own fallback.
      if (this.width == 0 && this.parent != null) {
         return this.parent.width;
      } else {
         return this.width;
      }
   }

   public final void setWidth(int width) {
      this.width = width;
   }

   public int getHeight() {
      // A height of zero reports defaultHeight, 18 unless changed.
      return this.height == 0 ? defaultHeight : this.height;
   }

   public void setHeight(int height) {
      this.height = height;
   }

   public final void setBordered(boolean bordered) {
      this.bordered = bordered;
   }

   public final boolean isEnabled() {
      return !this.disabled;
   }

   public final void setEnabled(boolean enabled) {
      this.disabled = !enabled;
   }

   public final void disableAnimation() {
      this.animated = false;
   }

   public final boolean isBold() {
      return this.bold;
   }

   public final void setBold(boolean bold) {
      this.bold = bold;
   }

   public final void setBackgroundFilled() {
      this.backgroundFilled = true;
   }

   public final void setLeftItems(KeyCode[] leftItems) {
      this.leftItems = leftItems;
   }

   public final boolean containsPoint(int px, int py) {
      // The far corner is x + width and y + height, using the same fallbacks as painting.
      return MetroUtils.isInsideRect(px, py, this.x, this.y, this.x + this.getWidth2(), this.y + this.getHeight());
   }

   public void onPointerPressed(int px, int py) {
   }

   public void onPointerReleased(int px, int py) {
   }

   public void onPointerDragged(int px, int py) {
   }

   public final void setParent(Widget parent) {
      this.parent = parent;
   }

   public final Widget getParent() {
      return this.parent;
   }

   public final void keepAnimating() {
      this.animating = true;
   }

   protected final void setTag(int tag) {
      this.tag = tag;
   }

   public final int getTag() {
      return this.tag;
   }

   public final void setYOffset(int offset) {
      // Relative to savedY, which only setY updates; before any setY call it is 0.
      this.y = this.savedY + offset;
   }

   public final void setBorderHighlight(boolean highlighted) {
      this.borderColor = highlighted ? 167171 : 15134438;
   }

   public final void hide() {
      this.hidden = true;
   }

   public final boolean isDisposed() {
      return this.disposed;
   }

   public final void dispose() {
      this.disposed = true;
   }
}
