package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Single labelled button. Its box width comes from the label width, and the last drawn box is kept
 * for pointer hit tests.
 */
public final class ButtonWidget extends Widget {
   private String label;
   private int labelWidth;
   private int textX;
   private int textY;
   private int boxWidth;
   private int boxHeight;

   public ButtonWidget(int leftKey, int rightKey) {
      super(KeyCode.single(leftKey), KeyCode.single(rightKey));
      this.label = T9Tables.menuLabels[28][1];
      this.labelWidth = BitmapFont.stringWidth(this.label);
      this.layout();
   }

   /**
    * Sizes the box from the label; paint sizes it again, with the text position that hit tests use.
    */
   private void layout() {
      this.boxWidth = this.labelWidth + 8 + 8 + 8;
      this.boxHeight = this.getHeight() - 2;
   }

   public final void paint(Graphics graphics) {
      int left = this.x + 4;
      // Centres the text vertically; e.g. height 23 with font 13 puts it 5 px down.
      int textTop = this.y + (this.getHeight() - BitmapFont.getFontHeight() >> 1);
      int top = this.y + 1;
      // The label plus 8 px padding on each side and 8 more; the box runs from left to
      // x + boxWidth - 4.
      int right = this.labelWidth + 8 + 8 + 8;
      int height = this.getHeight() - 2;
      this.textX = left;
      this.textY = textTop;
      this.boxWidth = right;
      this.boxHeight = height;
      // The top of the clip is held at the parent's top so a scrolled button does not draw over
      // the area above its list.
      graphics.setClip(this.x, Math.max(this.y, this.parent == null? 0 : this.parent.getY()), this.width, this.height);
      if(this.focused) {
         graphics.setColor(2987320);
         graphics.fillRect(left + 1, top + 1, this.boxWidth - 8 - 1, height - 2);
         graphics.setColor(5203325);
         graphics.drawRect(left, top, this.boxWidth - 8 - 1, height - 2);
         graphics.setColor(12183998);
         graphics.drawRect(left, top, this.boxWidth - 8, height - 1);
         graphics.setColor(0);
         // The dark bottom and right lines draw the shadow edge; only the fill and the border
         // colours change with focus.
         graphics.drawLine(left, top + height - 1, left + this.boxWidth - 8, top + height - 1);
         graphics.drawLine(left + this.boxWidth - 8, top, left + this.boxWidth - 8, top + height - 1);
         BitmapFont.drawString(graphics, this.label, left + 8, textTop, 16777215);
      } else {
         graphics.setColor(11384519);
         graphics.fillRect(left + 1, top + 1, this.boxWidth - 8 - 1, height - 2);
         graphics.setColor(5203325);
         graphics.drawRect(left, top, this.boxWidth - 8 - 1, height - 2);
         graphics.setColor(12700889);
         graphics.drawRect(left, top, this.boxWidth - 8, height - 1);
         graphics.setColor(0);
         graphics.drawLine(left, top + height - 1, left + this.boxWidth - 8, top + height - 1);
         graphics.drawLine(left + this.boxWidth - 8, top, left + this.boxWidth - 8, top + height - 1);
         BitmapFont.drawString(graphics, this.label, left + 8, textTop, 0);
      }

   }

   public final void onPointerReleased(int pointerX, int pointerY) {
      // The bounds come from the last paint, so a button never painted sees a zero box at 0,0. A
      // release inside a focused button sends the T9Tables.offset key.
      if(this.focused && pointerX >= this.textX && pointerY >= this.textY && pointerX <= this.textX + this.boxWidth && pointerY <= this.textY + this.boxHeight) {
         MapCanvas.pressKey(T9Tables.offset);
      }

   }
}
