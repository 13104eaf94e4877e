package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One-line text field with a label. Digit keys type letters by multi-tap through keyChars, QWERTY
 * keys type their own letters, the clear command 234008 deletes the character before the caret,
 * and left/right (2/5) move the caret. A typed letter waits at the caret, still open to the next
 * tap of its key, until another key or about a second without keys; the caret counts from before
 * it, so a key replayed on the same text at getCursor() gives the same result.
 */
public final class TextInput extends Widget {
    /**
     * Letters of each digit key, ending with the digit itself; Platform sets it per phone family.
     */
    public static String[] keyChars;

    private String label;
    private StringBuffer text;
    private int cursor;
    private boolean typing;
    private int tapKey;
    private int tapIndex;
    private int idleTicks;
    private int pendingKey;

    public TextInput(String text, String label, int unused, int top, int width, int height, int actionId, int actionArg) {
        super(0, top, width, height, actionId, actionArg);
        this.label = label;
        this.setText(text);
    }

    public final String getValue() {
        return this.text.toString();
    }

    public final void setText(String text) {
        this.text = new StringBuffer(text);
        this.cursor = this.text.length();
        this.typing = false;
    }

    public final int getCursor() {
        return this.cursor;
    }

    /**
     * A negative or too large position puts the caret at the end.
     */
    public final void setCursor(int cursor) {
        this.cursor = cursor < 0 || cursor > this.text.length() ? this.text.length() : cursor;
    }

    /**
     * A key handled once at the next tick, before the current one; 0 for none.
     */
    public final void setPendingKey(int key) {
        this.pendingKey = key;
    }

    public final void tick() {
        super.tick();
        // A pending key runs first, so a replayed key lands before whatever key arrives in this
        // tick.
        if (this.pendingKey != 0) {
            this.handleKey(this.pendingKey);
            this.pendingKey = 0;
        }
        int key = MetroCanvas.getCurrentKey();
        this.handleKey(key);
        // Only ticks with no key count. After 10 of them the open letter is committed and the
        // caret moves past it.
        if (key == 0 && this.typing && ++this.idleTicks >= 10) {
            this.closeLetter();
        }
    }

    private void handleKey(int key) {
        // Keys '0' to '9' are character codes 48 to 57. Left and right are the codes 2 and 5, so
        // they never clash with digits.
        if (key >= '0' && key <= '9') {
            String letters = keyChars[key - '0'];
            if (this.typing && this.tapKey == key) {
                // the same key again: the next letter of that key replaces the open one
                this.tapIndex = (this.tapIndex + 1) % letters.length();
                // The open letter sits at cursor, so it is overwritten in place. The modulo wraps
                // back to the first letter after the digit.
                this.text.setCharAt(this.cursor, letters.charAt(this.tapIndex));
            } else {
                this.openLetter(letters.charAt(0), key);
            }
        } else if (key == ' ' || key >= 'A' && key <= 'Z' || key >= 'a' && key <= 'z' || key >= 'А' && key <= 'я') {
            // A tapKey of -1 never equals a digit key, so a typed letter can't be cycled. Pressing
            // the same letter again opens a second one.
            this.openLetter((char) key, -1);
        } else if (key == 234008) {
            // The open letter is committed first. For example, with "п" open at cursor 0, the
            // cursor becomes 1 and the delete removes that "п".
            this.closeLetter();
            if (this.cursor > 0) {
                this.text.deleteCharAt(--this.cursor);
            }
        } else if (key == 2) {
            this.closeLetter();
            if (this.cursor > 0) {
                --this.cursor;
            }
        } else if (key == 5) {
            this.closeLetter();
            if (this.cursor < this.text.length()) {
                ++this.cursor;
            }
        }
    }

    private void openLetter(char letter, int key) {
        // Any open letter is committed first, so the new one is inserted after it.
        this.closeLetter();
        this.text.insert(this.cursor, letter);
        this.typing = true;
        this.tapKey = key;
        this.tapIndex = 0;
        this.idleTicks = 0;
    }

    private void closeLetter() {
        if (this.typing) {
            this.typing = false;
            ++this.cursor;
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        int textY = this.top + (this.height - Fonts.getFontHeight()) / 2;
        Fonts.drawTextStyled(g, this.label, this.left + 4, textY, this.selected ? 16777215 : 0, (byte) 1);

        // white box for the text, after the label
        int boxX = this.left + Fonts.measureWidthStyled(this.label, (byte) 1) + 8;
        int boxWidth = this.width - boxX - 4;
        g.setColor(16777215);
        g.fillRect(boxX, this.top + 2, boxWidth, this.height - 4);
        g.setColor(10798501);
        g.drawRect(boxX, this.top + 2, boxWidth - 1, this.height - 5);

        // The text moves left when the caret would leave the box. An open letter is underlined
        // and the caret stands after it.
        String value = this.text.toString();
        int letterX = Fonts.measureWidthStyled(value.substring(0, this.cursor), (byte) 0);
        // While a letter is open, the caret is drawn after it. substring(0, cursor + 1) stays in
        // range because that letter exists.
        int caretX = this.typing ? Fonts.measureWidthStyled(value.substring(0, this.cursor + 1), (byte) 0) : letterX;
        // The text shifts left by however far the caret passes the box's inner width. For boxWidth
        // 100 and caretX 120 the shift is 26 px, which puts the caret 3 px inside the right edge.
        int x = boxX + 3 - Math.max(0, caretX - (boxWidth - 6));
        // The clip is saved here and restored below, so the border drawn later is not cut to the
        // text box.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(boxX + 1, this.top + 3, boxWidth - 2, this.height - 6);
        Fonts.drawTextStyled(g, value, x, textY, 0, (byte) 0);
        g.setColor(0);
        if (this.typing) {
            g.drawLine(x + letterX, textY + Fonts.getFontHeight() - 1, x + caretX - 1, textY + Fonts.getFontHeight() - 1);
        }
        // the caret blinks while the field has focus
        if (this.selected && this.animFrame / 5 % 2 == 0) {
            g.drawLine(x + caretX, textY, x + caretX, textY + Fonts.getFontHeight() - 1);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        this.drawBorder(g, 15134438);
    }
}
