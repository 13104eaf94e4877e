package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One list row: plain text, markup text (style 2) or a line of TextRun runs from
 * MetroUtils.parseHtml, with its two soft keys and an optional hint drawn on the right.
 */
public class TextItem extends Widget {
   public String text;
   /** Set by subclasses that draw the text themselves. */
   protected boolean paintsOwnText;
   /** Which defaultHeight slice of an image run this row shows (Popup keeps its command code here). */
   public int scrollRow;
   /** Whether ScrollList may select the row. */
   boolean selectable;
   private Vector runs;
   private String hint;
   private boolean heading;
   /** Long text scrolls while focused; when false it is cut to fit. */
   private boolean scrolling;

   public TextItem(String text) {
      this(text, 65535, 65535, 0);
   }

   public TextItem(String text, int style) {
      this(text, 65535, 65535, style);
   }

   public TextItem(String text, int leftKey, int rightKey) {
      this(text, leftKey, rightKey, 0);
   }

   /**
    * Style 2 lays the text out as markup, on one line.
    */
   public TextItem(String text, int leftKey, int rightKey, int style) {
      super(KeyCode.single(leftKey), KeyCode.single(rightKey));
      this.text = text;
      this.selectable = true;
      this.scrolling = true;
      // Own width until a list lays the row out, so a lone row can be sized from it.
      this.width = BitmapFont.stringWidth(text) + 8;
      if (style == 2) {
         // A near-unbounded width leaves the markup unwrapped, and only the first line is kept. An
         // empty result still sets runs, so paint takes the runs path and never draws the plain
         // text.
         Vector lines = MetroUtils.parseHtml(text, Integer.MAX_VALUE >> 1);
         this.runs = lines.size() > 0 ? (Vector)lines.elementAt(0) : new Vector();
      }
   }

   public TextItem(String text, String hint) {
      this(text);
      this.hint = hint;
   }

   /**
    * A line of laid-out text; text lines have no border.
    */
   public TextItem(Vector line) {
      this("");
      this.runs = line;
      this.bordered = false;
   }

   public final void setHint(String hint) {
      this.hint = hint;
   }

   public final void setText(String text) {
      this.text = text;
   }

   public final void clear() {
      this.text = "";
      this.hint = null;
   }

   public final void setScrolling(boolean scrolling) {
      this.scrolling = scrolling;
   }

   public final void setHeading(boolean heading) {
      this.heading = heading;
   }

   /**
    * A heading is drawn bold on a filled background.
    */
   public final void applyStyle() {
      // This only turns styling on. Clearing heading later does not undo the bold or the fill.
      if (this.heading) {
         this.setBold(true);
         this.setBackgroundFilled();
      }
   }

   public final void setSelectable(boolean selectable) {
      this.selectable = selectable;
   }

   public void paint(Graphics graphics) {
      super.paint(graphics);
      if (this.hidden) {
         return;
      }

      // Shift binds looser than minus, so this centres the font box, e.g. height 20 and font
      // height 12 give y + 4.
      int textY = this.y + (this.getHeight() - BitmapFont.getFontHeight() >> 1);
      int color = this.focused ? 16777215 : (this.isEnabled() ? 0 : 8755589);
      int textWidth = this.getWidth2() - 8;
      if (this.hint != null) {
         int hintWidth = BitmapFont.stringWidth(this.hint);
         // The hint and a 4 px gap come off the text width, e.g. row width 100 and hint 30 leave
         // 58.
         textWidth -= hintWidth + 4;
         BitmapFont.drawString(graphics, this.hint, this.x + this.getWidth2() - 4 - hintWidth, textY, this.focused ? 16777215 : 8755589);
      }

      // Runs take precedence, and paintsOwnText only matters for rows without runs.
      if (this.runs != null) {
         this.paintRuns(graphics, textY);
      } else if (!this.paintsOwnText) {
         if (this.scrolling) {
            this.paintText(graphics, this.text, this.x + 4, this.y, textWidth, this.getHeight(), this.frame);
         } else {
            byte style = this.isBold() ? (byte)1 : (byte)0;
            BitmapFont.drawString(graphics, MetroUtils.truncateText(this.text, textWidth, style), this.x + 4, textY, color, style);
         }
      }

      this.paintBorder(graphics);
   }

   /**
    * Text runs in their colour and style (underlined when bold is set), image runs as the slice
    * for scrollRow. Focused rows draw white, disabled rows grey.
    */
   private void paintRuns(Graphics graphics, int textY) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      // clipRect intersects with the caller's clip. That clip is saved above and must be restored
      // at the end on every path.
      graphics.clipRect(this.x, this.y, this.getWidth2(), this.getHeight());

      for(int i = 0; i < this.runs.size(); ++i) {
         TextRun run = (TextRun)this.runs.elementAt(i);
         int runX = this.x + 4 + run.offset;
         if (run.image != null) {
            int sliceY = this.scrollRow * defaultHeight;
            // Past the image's bottom the slice height is zero or negative, and nothing is drawn.
            // E.g. image height 50 and defaultHeight 20 give 10 for row 2 and nothing for row 3.
            int sliceHeight = Math.min(defaultHeight, run.image.getHeight() - sliceY);
            if (sliceHeight > 0) {
               graphics.drawRegion(run.image, 0, sliceY, run.image.getWidth(), sliceHeight, 0, runX, this.y, 20);
            }
         } else if (run.text != null) {
            int color = this.focused ? 16777215 : (this.isEnabled() ? run.color : 8755589);
            BitmapFont.drawString(graphics, run.text, runX, textY, color, run.style);
            if (run.underline) {
               // The underline sits on the last row of the font box and ends on the run's last
               // pixel.
               int lineY = textY + BitmapFont.getFontHeight() - 1;
               graphics.setColor(color);
               graphics.drawLine(runX, lineY, runX + BitmapFont.stringWidth(run.text, run.style) - 1, lineY);
            }
         }
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }
}
