/*
 * Represents one list row. tick runs the base behaviour first, then opens targetScreen when the
 * current key is one of two codes. paint draws the base tiles, then an optional image region
 * vertically centred at the left, then the text to its right, then a border.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One list row: text, an optional image region, and the screen that opens when pressed.
public final class MenuItem extends Widget
{
	private String text;
	private int targetScreen;
	public int flags;
	private int imageId;
	/**
	 * Source region given as x, y, width and height; it must have four elements because the
	 * constructor reads index 3.
	 */
	private int[] regionRect;

	public MenuItem(String text, int top, int width, int height, int imageId, int[] regionRect, int targetScreen, int actionId, int actionArg) {
		super(0, top, width, height, actionId, actionArg);
		this.text = text;
		this.imageId = imageId;
		this.targetScreen = targetScreen;
		this.regionRect = regionRect;
		int actualMinHeight = Math.max(height, Math.max(Fonts.getFontHeight(), regionRect[3]));
	}

	public final void tick()
	{
		super.tick();
		if(targetScreen != -1)
		{
			int currentKey = MetroCanvas.getCurrentKey();
			// Either of these two key codes opens targetScreen; a targetScreen of -1 makes
			// the row inert.
			if(currentKey == 234007 || currentKey == 8)
			{
				MetroCanvas.setScreen(targetScreen);
			}
		}
	}

	public final void paint(Graphics graphics)
	{
		Image image = null;
		paintTiles(graphics);
		int top = this.top;
		int paintLeft = left;
		if(imageId != 0) image = Resources.getImage(imageId);
		int imgW = regionRect[2];
		int imgH = regionRect[3];
		// Centres the image vertically: a 30-pixel row with a 16-pixel image starts the image 7
		// pixels down.
		int imgY = (height - imgH) / 2;
		if(image != null){
			graphics.drawRegion(image, regionRect[0], regionRect[1], regionRect[2], regionRect[3], 0, left + 2, this.top + imgY, 20);
		}
		// Text starts 10 pixels past the region width even when imageId is 0 and no image is
		// drawn.
		int textX = paintLeft + (imgW + 10);
		int textWidth = width - textX - 4;
		drawText(graphics, text, textX, top, textWidth, height, animFrame);
		drawBorder(graphics, 0xE6EEE6);
	}
}
