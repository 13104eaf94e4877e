/*
 * Draws a coloured bar and then a caption. The bar is 5 pixels high, centred vertically and
 * getWidth2()/13 wide, and its palette colour is colorIndex + T9Tables.inputMode.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LabeledBar extends Widget
{

    public int colorIndex;
    private String caption;


    public LabeledBar(String s, int i, int j, int k)
    {
        super(KeyCode.single(j), KeyCode.single(k));
        caption = s;
        colorIndex = i;
    }
    
    public final void paint(Graphics graphics)
    {
        super.paint(graphics);
        int i = y;
        int k = x;
        int l = getWidth2() / 13;
        int i1 = (height - 5) / 2;
        graphics.setColor(ImageCache.getPaletteColor(colorIndex + T9Tables.inputMode));
        graphics.fillRect(x, i + i1, l, 5);
        // The text gap is 13 pixels, or 9 below a getWidth2() of 135; e.g. 130 gives a 10-pixel
        // bar and text at x + 19.
        k += l + (getWidth2() >= 135 ? 13 : 9);
        super.paintText(graphics, caption, k, i, width - k, height, frame);
        super.paintBorder(graphics);
    }

    public final void setFocus(boolean flag)
    {
        super.setFocus(flag);
    }
}
