/*
 * Draws one list row made of a colored line marker followed by a text label, on top of whatever
 * the Widget base class paints. The style chosen at construction picks the marker shape: 0 is a
 * short horizontal bar ending in a dot, 1 a vertical stripe with an optional dot, and 2 a round
 * dot that can be split into two or three line colors. Each color is the palette entry at a line
 * index shifted by T9Tables.inputMode. The label starts after the marker plus fixed padding.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LineMarkerItem extends Widget
{
	public  String label;
	public  int    markerIndex;
	public  int    colorIndex;
	/**
	 * Marker shape chosen in paint: 0 bar, 1 stripe, 2 dot. Any other value draws no marker, only
	 * the padded label.
	 */
	private int    style;
	public  boolean multiColor = false;
	/**
	 * Palette indexes for a split dot. They must be set whenever multiColor is true, because paint
	 * reads their length before anything else.
	 */
	public  int[] lineColors;
	public  StationRecord sourceStation;
	public  boolean hasIcon = true;

	public LineMarkerItem(String label, int markerIndex, int colorIndex, int style, int leftKey, int rightKey)
	{
		super(KeyCode.single(leftKey), KeyCode.single(rightKey));
		this.label 			= label;
		this.markerIndex	= markerIndex;
		this.colorIndex 	= colorIndex;
		this.style 			= style;
	}

	public final void setMultiColor(boolean multiColor)
	{
		this.multiColor = multiColor;
	}

	/**
	 * A row built from a station record always uses the round style 2 and keeps the record in
	 * sourceStation.
	 */
	public LineMarkerItem(StationRecord st)
	{
		sourceStation       = st;
		label 				= st.stationName;
		markerIndex			= st.stationCode;
		colorIndex 			= st.lineId;
		style               = 2;
	}

	public final void paint(Graphics g)
	{
		super.paint(g);

		final int loff = y;
		int textX = x;

		if(style == 0)
		{
			// The bar is a thirteenth of the row width, for example 13 px on a 169 px row, and the
			// label then starts that far to the right.
			int dotSize = getWidth2()/13;
			g.setColor(ImageCache.getPaletteColor(colorIndex+T9Tables.inputMode));
			g.fillRect(x, loff+(getHeight()-5)/2, dotSize, 5);
			g.setColor(0x00FFFFFF);
			MetroUtils.drawDot(g, x+dotSize-1, y+(getHeight()-5)/2, 5);
			g.setColor(ImageCache.getPaletteColor(colorIndex+T9Tables.inputMode));
			MetroUtils.drawDot(g, x+dotSize, y+(getHeight()-5)/2, 5);
			textX += dotSize;
		}
		else if(style == 1)
		{
			final int offset = 0;
			int color = ImageCache.getPaletteColor(colorIndex+T9Tables.inputMode);

			g.setColor(color);
			g.fillRect(x + 2, y, 5, getHeight());

			// A negative markerIndex leaves the plain stripe with no dot on it.
			if(markerIndex >= 0)
			{
				g.setColor(0x00FFFFFF);

				// Two white dots one pixel above and below, then the colored dot between them,
				// leave a thin white edge above and below the dot on the stripe.
				MetroUtils.drawDot(g, x+2, y+(getHeight()-5)/2-1, 5);
				MetroUtils.drawDot(g, x+2, y+(getHeight()-5)/2+1, 5);

				g.setColor(color);

				MetroUtils.drawDot(g, x+2, y+(getHeight()-5)/2, 5);
			}

			textX += 5;
		}
		else if(style == 2)
		{
			int spacing = getWidth2()/16;
			// With hasIcon set, both the dot and the label move right by the platform layout
			// offset.
			int offset	= hasIcon ? Platform.getLayoutOffset() : 0;
			int color = ImageCache.getPaletteColor(colorIndex + T9Tables.inputMode);

			if(markerIndex >= 0)
			{
				// The dot diameter is half the row height, and dotY centers it vertically.
				int dotSize  = getHeight()/2;
				int dotX = x + spacing/2 + 2 + offset;
				int dotY = y+(getHeight()-dotSize)/2;

				// white outline behind the marker
				g.setColor(0x00FFFFFF);
				// The white disc is two pixels wider than the dot, so a one-pixel white ring
				// remains around it.
				MetroUtils.drawDot(g, dotX-1, dotY-1, dotSize+2);

				// One color, or more than three, falls back to a plain dot in colorIndex's color.
				if (multiColor && lineColors.length > 1) {

					switch (lineColors.length) {
						case 2:
							paintHalfColored(g, ImageCache.getPaletteColor(lineColors[0] + T9Tables.inputMode), ImageCache.getPaletteColor(lineColors[1] + T9Tables.inputMode), dotSize, dotX, dotY);
							break;

						case 3:
							// Below 10 px the three-color dot moves one pixel up and left and gets
							// a white disc three pixels wider behind it.
							if (dotSize < 10) {
								dotX--;
								dotY--;
								MetroUtils.drawDot(g, dotX - 1, dotY - 1, dotSize + 3);
							}

							paintThreeColored(g, ImageCache.getPaletteColor(lineColors[0] + T9Tables.inputMode), ImageCache.getPaletteColor(lineColors[1] + T9Tables.inputMode), ImageCache.getPaletteColor(lineColors[2] + T9Tables.inputMode), dotSize, dotX, dotY);
							break;

						default:
							g.setColor(color);
							MetroUtils.drawDot(g, dotX, dotY, dotSize);
					}

				} else {
					g.setColor(color);
					MetroUtils.drawDot(g, dotX, dotY, dotSize);
				}
			}

			textX += spacing + offset;
		}

		// Fixed padding before the label: 12 px on rows narrower than 135 px, otherwise 16 px.
		textX += getWidth2() < 135 ? 12 : 16;

		 paintText(g, label, textX, loff, getWidth2()-textX, getHeight(), frame);
		 paintBorder(g);
	}
	private void paintThreeColored(Graphics g, int color1, int color2, int color3, int dotSize, int dotX, int dotY)
	{
			g.setColor(color1);
			// Three 120-degree sectors starting at 90, 210 and 330 degrees cover the whole circle
			// between them.
			g.fillArc(dotX, dotY, dotSize, dotSize, 90, 120);
			g.setColor(color2);
			g.fillArc(dotX, dotY, dotSize, dotSize, 210, 120);
			g.setColor(color3);
			g.fillArc(dotX, dotY, dotSize, dotSize, 330, 120);
	}
	private void paintHalfColored(Graphics g, int color1, int color2, int dotSize, int dotX, int dotY)
	{
		g.setColor(color1);

		// small sizes are drawn pixel by pixel, larger ones as two half arcs
		if(dotSize == 7)
		{
			g.fillRect(dotX, dotY + 1, 1, 5);
			g.fillRect(dotX + 1, dotY, 2, 7);
			g.setColor(color2);
			g.fillRect(dotX + 4, dotY + 1, 3, 5);
			g.fillRect(dotX + 4, dotY, 2, 7);
		}
		else if(dotSize == 9)
		{
			g.fillRect(dotX + 1, dotY + 1, 3, 7);
			g.fillRect(dotX, dotY + 3, 4, 3);
			g.fillRect(dotX + 3, dotY, 1, 9);
			g.setColor(color2);
			g.fillRect(dotX + 5, dotY + 1, 3, 7);
			g.fillRect(dotX + 5, dotY + 3, 4, 3);
			g.fillRect(dotX + 5, dotY, 1, 9);
		}
		else
		{
			// The first color fills the left half, from 90 to 270 degrees. The second fills the
			// right half, from 270 degrees round to 90.
			g.fillArc(dotX, dotY, dotSize, dotSize, 90, 180);
			g.setColor(color2);
			g.fillArc(dotX, dotY, dotSize, dotSize, 270, 180);
		}
	}

}
