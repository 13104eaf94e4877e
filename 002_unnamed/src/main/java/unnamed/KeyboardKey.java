/*
 * One on-screen key: its rectangle, label, label offset and pressed or latched state, either of
 * which makes it engaged.
 */
package unnamed;

final class KeyboardKey {

	public KeyboardKey(String text, int x1, int y1, int w, int h) {
		this.text = text;
		x = x1;
		y = y1;
		width = w;
		height = h;
		pressed = false;
		latched = false;
		// Subtraction binds before the shift: width 40 with text width 20 gives offset 11.
		textX = (w - BitmapFont.stringWidth(text) >> 1) + 1;
		textY = (h - BitmapFont.getFontHeight()) / 2;
		if(textY == 0)
			textY++;
		kind = -1;
	}

	public final boolean isEngaged()
	{
		return pressed || latched;
	}

	public int x;
	public int y;
	public int width;
	public int height;
    boolean pressed;
    boolean latched;
    String text;
    int textX;
    int textY;
    int kind;
}
