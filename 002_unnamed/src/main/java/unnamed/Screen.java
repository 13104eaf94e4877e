/*
 * Base class for full-screen pages. It paints a white background, an optional icon, a header and a
 * ScrollList body, and routes pointer events to that body. The header may be a String, drawn as
 * text with an optional separator, or a ScrollList, which is repositioned and painted inline. Each
 * part pushes down a running top offset. The body is moved and resized to fill from that offset to
 * the screen's height, but only when the offset or height changed since the last paint; lastY and
 * lastHeight track this.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Screen extends Widget {
   public Object header;
   public ScrollList content;
   public int backScreen;
   public boolean showTitle;
   public boolean showSeparator;
   public Widget pressedChild;
   public Widget releasedChild;
   public boolean showIcon = true;
   /**
    * When true, paint leaves the body's position and size alone, even if the header height
    * changed.
    */
   public boolean layoutFrozen = false;
   public int lastY = 0;
   public int lastHeight = 0;

   public Screen() {
   }

   public Screen(int x, int y, int width, int height, int backScreen) {
      super(x, y, width, height, (KeyCode[])null, (KeyCode[])null);
      this.backScreen = backScreen;
      this.pressedChild = null;
      this.showTitle = true;
      this.showSeparator = true;
   }

   public Widget childAt(int pointerX, int pointerY) {
      // Only the body list is hit-tested, so content must be non-null before any pointer event
      // arrives.
      return this.content.containsPoint(pointerX, pointerY) ? this.content : null;
   }

   public void onPointerPressed(int pointerX, int pointerY) {
      // The child under the press is kept so later drags and the release go to it. A press outside
      // the list clears it, and those later events are then ignored.
      this.pressedChild = this.childAt(pointerX, pointerY);
      if(this.pressedChild instanceof ScrollList) {
         ((ScrollList)this.pressedChild).onPointerPressed(pointerX, pointerY);
      }

   }

   public void onPointerReleased(int pointerX, int pointerY) {
      this.releasedChild = this.childAt(pointerX, pointerY);
      // The release goes to the child that took the press, even once the pointer leaves it, so a
      // scroll can end off the list.
      if(this.pressedChild instanceof ScrollList) {
         ((ScrollList)this.pressedChild).onPointerReleased(pointerX, pointerY);
      }

   }

   public void onPointerDragged(int pointerX, int pointerY) {
      if(this.pressedChild instanceof ScrollList) {
         ((ScrollList)this.pressedChild).onPointerDragged(pointerX, pointerY);
      }

   }

   public void paint(Graphics graphics) {
      try {
         graphics.setClip(0, 0, MapCanvas.screenWidth, MapCanvas.screenHeight);
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, MapCanvas.screenWidth, MapCanvas.screenHeight);

         int top = 0;

         Image icon;
         if(this.showIcon && (icon = ImageCache.loadImage(5)) != null) {
            // Anchor 20 is Graphics.TOP combined with Graphics.LEFT. The icon's height plus 16 px
            // moves the header down.
            graphics.drawImage(icon, 10 + Platform.getLayoutOffset(), 8, 20);
            top = 0 + (icon.getHeight() + 16);
         }

         if(this.header != null) {
            if(this.showTitle) {
               top += ImageCache.drawRepeatedStrip(graphics, 0, top, this.width) + 1;
            }

            if(this.header instanceof String) {
               BitmapFont.drawString(graphics, (String)this.header, 4, top, 0, (byte)1);
               top += BitmapFont.getFontHeight() + 2;
               if(this.showSeparator) {
                  top += ImageCache.drawRepeatedStrip(graphics, 0, top, this.width) + 1;
               }
            } else if(this.header instanceof ScrollList) {
               ScrollList headerList = (ScrollList)this.header;
               graphics.setColor(13491662);
               graphics.drawRect(0, top, this.width, 1);
               top += 2;
               // The header list is laid out again only when its y changes, so repeated paints at
               // the same offset skip layoutItems.
               if(headerList.getY() != top) {
                  headerList.setY(top);
                  headerList.layoutItems();
               }

               headerList.paint(graphics);
               top += headerList.height + 2;
               // Restores this screen's clip once the header list has painted.
               graphics.setClip(this.x, this.y, this.width, this.height);
               if(this.showSeparator) {
                  top += ImageCache.drawRepeatedStrip(graphics, 0, top, this.width) + 1;
               } else {
                  graphics.setColor(13491662);
                  graphics.drawRect(0, top, this.width, 1);
                  top += 2;
               }
            }
         }

         if(this.content != null) {
            // Example: a 320 px screen with a 60 px header gives the body y 60 and height 260. The
            // next paint with the same values skips layout.
            if(!this.layoutFrozen && (top != this.lastY || this.height != this.lastHeight)) {
               this.content.setY(top);
               this.content.setHeight(this.height - top);
               this.content.layoutItems();
               this.lastY = top;
               this.lastHeight = this.height;
            }

            this.content.paint(graphics);
         }
      } catch (Exception e) {
         ;
      }
   }
}
