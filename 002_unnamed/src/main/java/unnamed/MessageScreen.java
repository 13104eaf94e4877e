/*
 * Shows a block of text as a list of wrapped lines under a header. The constructor wraps the text
 * with MetroUtils.parseHtml and turns each line into a TextItem in a fresh ScrollList. After each
 * draw, paint checks whether the list needs a scrollbar. If that differs from the width the text
 * was wrapped for, it re-wraps the text and paints again. Soft keys are set on show, and every key
 * press leaves the screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Read-only text screen; backKey goes to backScreen and any other key to leftScreen.
 */
public class MessageScreen extends Screen {
   private String text;
   private int leftKey;
   private int leftScreen;
   private int backKey;
   private boolean multiline;

   public MessageScreen(String header, String text, int x, int y, int width, int height, int leftScreen, int backScreen, int leftKey, int backKey) {
      super(x, y, width, height, backScreen);
      this.leftKey = leftKey;
      this.backKey = backKey;
      this.leftScreen = leftScreen;
      this.header = header;
      this.showTitle = false;
      this.showSeparator = true;
      this.text = text;
      // Texts over 50 characters are first wrapped as if a scrollbar were present; paint corrects
      // this guess once the list's visible count is known.
      this.multiline = text.length() > 50;
      this.layoutText(this.multiline);
   }

   public MessageScreen(String header, String text, int x, int y, int width, int height, int target) {
      // Both the left-key exit and the back exit go to the same target screen.
      this(header, text, x, y, width, height, target, target, 65535, 65538);
   }

   public void onShow() {
      MapCanvas.setSoftKeyIds(this.leftKey, this.backKey);
   }

   public void onKeyPressed(int key) {
      if(key == this.backKey) {
         MapCanvas.setScreenId(this.backScreen);
      } else {
         MapCanvas.setScreenId(this.leftScreen);
      }

   }

   public void tickAnimation() {
      // Key action 48 jumps straight to screen 19, whichever soft keys are set.
      if(MapCanvas.getKeyAction() == 48) {
         MapCanvas.setScreenId(19);
      }

      this.content.tickAnimation();
   }

   public void paint(Graphics graphics) {
      super.paint(graphics);
      // re-wrap the text when the need for a scrollbar has changed
      if((this.content.items.size() > this.content.visibleCount) != this.multiline) {
         this.multiline = !this.multiline;
         this.layoutText(this.multiline);
         // Zeroing lastHeight and lastY forces Screen.paint to reposition and lay out the new list
         // during the second paint.
         this.lastHeight = 0;
         this.lastY = 0;
         super.paint(graphics);
      }

   }

   private void layoutText(boolean scrollable) {
      Vector lines = null;

      try {
         int margin = scrollable?ScrollList.getScrollbarWidth() + 5:5;
         // If parsing fails, lines stays null, and the screen shows an empty list instead of
         // throwing.
         lines = MetroUtils.parseHtml(this.text, this.getWidth2() - margin);
      } catch (Exception e) {
         ;
      }

      this.content = new ScrollList(this.x, this.y, this.width, this.height, false);
      Image lastImage = null;
      int row = 0;
      if(lines != null) {
         for(int i = 0; i < lines.size(); ++i) {
            Vector line;
            if((line = (Vector)lines.elementAt(i)) != null && line.size() > 0) {
               Image image;
               // Consecutive lines whose first run has the same image get rising scrollRow values.
               // For example, three lines that start with one image get rows 0, 1 and 2. An empty
               // or null line resets both the row and the image.
               if((image = ((TextRun)line.firstElement()).image) != lastImage) {
                  lastImage = image;
                  row = 0;
               } else {
                  ++row;
               }
            } else {
               row = 0;
               lastImage = null;
            }

            TextItem item = new TextItem(line);
            if(lastImage != null) {
               item.scrollRow = row;
            }
            this.content.addItem(item, 0);
         }
      }

      this.content.layoutItems();
      this.content.enabled = false;
      this.content.setFocus(true);
   }
}
