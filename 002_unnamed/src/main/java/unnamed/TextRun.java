/*
 * Holds one piece of rich text: either an image or text with color, style, x offset and underline.
 * Text is appended to textBuilder and becomes the text field once flushText runs.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class TextRun
{
	public Image image;
    public String text;
	public int color;
	public byte style;
    public int offset;
    public boolean underline;

	StringBuffer textBuilder;

	public TextRun(Image img)
	{
		image  = img;
		offset = 0;
		underline = false;
	}

    public TextRun(int offset, int color, int style, boolean underline)
    {
        this.color = color;
        this.underline = underline;
        this.offset = offset;
        this.style = (byte)style;

        textBuilder = new StringBuffer();
    }

	/**
	 * Moves the collected text into text and drops the builder, so a second call does nothing.
	 * Image runs never have a builder.
	 */
	public final void flushText()
	{
		if(textBuilder != null)
		{
            text = textBuilder.toString();
            textBuilder = null;
		}
	}
}
