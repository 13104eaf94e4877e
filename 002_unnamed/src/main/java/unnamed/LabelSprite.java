package unnamed;

import javax.microedition.lcdui.Image;

public final class LabelSprite
{
	public Image image;
    public String text;
	public int index;
	public byte kind;
    public int offset;
    public boolean bold;

	StringBuffer textBuilder;

	public LabelSprite(Image img)
	{
		image  = img;
		offset = 0;
		bold = false;
	}

    public LabelSprite(int offset, int stringIndex, int stringType, boolean bold)
    {
        this.index = stringIndex;
        this.bold = bold;
        this.offset = offset;
        this.kind = (byte)stringType;

        textBuilder = new StringBuffer();
    }

	/**
	 * Freezes the buffered text into text once; later calls do nothing.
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
