/*
 * Characters collect in builder until flush copies them into text and clears builder. text stays
 * null until the first flush, and later flushes leave it unchanged.
 */
package unnamed;

/**
 * A styled text segment within a line.
 */
public final class TextRun {
    public int color;
    public int offsetX;
    public byte style;
    public String text;
    public StringBuffer builder;

    public TextRun(int offsetX, int color, int style) {
        this.color = color;
        this.offsetX = offsetX;
        this.style = (byte) style;
        this.builder = new StringBuffer();
    }

    public final void flush() {
        if (this.builder != null) {
            this.text = this.builder.toString();
            this.builder = null;
        }
    }
}
