/*
 * Implements a single-line text field with an optional label, drawn with a caret, a selection
 * highlight and horizontal scrolling. Each tickAnimation handles one key, taken from queueKey or
 * from MapCanvas.getKeyAction. Digits use multi-tap over a key table or, in predictive mode, grow
 * a key sequence matched against ResourceTable.nameKeys. Letter, space and allowed symbol codes
 * are inserted directly, while arrows and backspace move the caret or delete. The editing methods
 * share caretPos, keyPending, selected and the text buffer, and refresh cachedText, which getText
 * and isChanged read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.yandex.metro.App;

public final class Form extends Widget {

    private String label;
    
    /**
     * Key table used for digits when latinMode is off, indexed by the digit value. It is static
     * and public, so assigning it changes every Form.
     */
    static public String[] activeTable = T9Tables.cyrillicLetters;
    static private String[] latinKeys = T9Tables.t9Letters;
    
    /**
     * Style 0 draws the tiled background, border and clear icon. Style 1, set by setHighlighted,
     * fills the widget white and draws a framed border.
     */
    private int focusStyle = 0;
    
    private StringBuffer text;
    /**
     * Holds the text that getText returns and isChanged compares. Edits rebuild it from the buffer
     * after changing the buffer.
     */
    private String cachedText;
    /**
     * Text given by the first setText; isChanged compares the current text with it.
     */
    private String originalText;
    private boolean showClearIcon;
    /**
     * Index into text. While keyPending is set it points at the pending character itself, and the
     * timeout or commitPendingChar steps it past that character.
     */
    private int caretPos;
    /**
     * Holds App.frameCount at the last multi-tap press. Integer.MAX_VALUE turns off the timeout,
     * since a non-negative frame count minus MAX_VALUE is never above 10.
     */
    private int lastKeyTime;
    /**
     * Position of the pending character in the current key's letter string; it wraps modulo that
     * string's length.
     */
    private int keyCycleIndex;
    /**
     * True while the character at caretPos is a multi-tap candidate that another press of the same
     * key may still replace.
     */
    private boolean keyPending;
    /**
     * When set, the next multi-tap insertion first deletes the character at caretPos, so cycling
     * overwrites it instead of appending.
     */
    private boolean replaceLast;
    /**
     * Set by setText for non-empty text. The whole text is then highlighted, and the next typed
     * character or backspace clears it.
     */
    private boolean selected;
    /**
     * Last digit key code for multi-tap, with -99999 meaning none. Backspace, clearing and arrows
     * store 65544, 2 or 5, so the next digit always starts a new character.
     */
    private int lastKey;
    private int labelX;
    private int labelWidth;
    private int iconWidth;
    private int availableWidth;   
    private int textX;
    private int lineHeight;
    /**
     * Pixel shift added to textX when drawing the text and placing the caret; updateScroll adjusts
     * it.
     */
    private int scrollOffset;
    /**
     * Non-zero key from queueKey. The next tick uses it in place of MapCanvas.getKeyAction.
     */
    private int queuedKey;
    /**
     * Counts ticks since the caret last toggled. While nothing is pending or selected, the caret
     * flips once the count passes 3.
     */
    private int blinkCounter;
    private boolean caretVisible;
    /**
     * idleCommands are the right items given at construction, and editCommands hold only the
     * backspace id 65544. The end of tickAnimation picks between them.
     */
    private KeyCode[] idleCommands;
    private KeyCode[] editCommands;
    /**
     * Pixel width of the text at the last setText or predictive update, used as the width of the
     * selection highlight.
     */
    private int selectionWidth;
    private boolean allowSymbols;
    /**
     * Starts from MetroUtils.smartInput. Once direct typing, a pointer press or disablePredictive
     * clears it, nothing in this class sets it again.
     */
    private boolean predictive;
    private boolean latinMode;
    /**
     * Key index for each digit typed in predictive mode, with room for 50. Only the first
     * predictLength entries count.
     */
    private byte[] predictKeys;
    private int predictLength;
    
    public Form(String text, String label, int softKey, int softKey2) {
        super(KeyCode.single(softKey), KeyCode.single(softKey2));
        this.predictKeys = new byte[50];
        this.predictLength = 0;
        this.idleCommands = this.rightItems;
        this.editCommands = KeyCode.single(65544);
        this.label = label;
        this.lastKeyTime = Integer.MAX_VALUE;
        this.keyCycleIndex = -1;
        this.lastKey = -99999;
        this.showClearIcon = true;
        this.lineHeight = BitmapFont.getFontHeight();
        this.iconWidth = ImageCache.loadImage(1).getWidth();
        this.labelX = this.x + 5;
        // The label column is at least as wide as the two fixed strings, plus 5. Example: a 20 px
        // label with fixed strings of 14 and 16 px gives labelWidth 25 and textX = x + 35.
        this.labelWidth = label == null ? 0 : Math.max(BitmapFont.stringWidth(label), Math.max(BitmapFont.stringWidth("От"), BitmapFont.stringWidth("До"))) + 5;
        this.textX = this.labelX + this.labelWidth + 5;
        this.text = new StringBuffer(text);
        this.cachedText = this.text.toString();
        this.caretPos = this.text.length();
        this.queuedKey = 0;
        this.blinkCounter = 0;
        this.selectionWidth = 0;
        this.selected = false;
        this.scrollOffset = 0;
        this.setBordered(true);
        this.allowSymbols = false;
        this.predictive = MetroUtils.smartInput;
        this.latinMode = false;
    }

    /**
     * Key 0 is ignored, since 0 means no queued key; any other key is handled by an immediate
     * tick.
     */
    public final void queueKey(int keyCode) {
        if (keyCode != 0) {
            this.queuedKey = keyCode;
            this.tickAnimation();
        }
    }

    public final void setHighlighted() {
        this.focusStyle = 1;
    }

    /**
     * Selected text is cleared as a whole. In predictive mode the last key is dropped and the text
     * becomes that many leading characters of the first matching name. Example: predictLength 3
     * drops to 2 and the text becomes the first two characters of that name, or empty at 0.
     */
    private void handleBackspace() {
        if (this.selected) {
            this.endSelection(true);
        } else if (this.text.length() > 0) {
            boolean updated = false;  
            if (this.predictive) {            
                if (this.predictLength > 0) {
                    --this.predictLength;
                }
                String s = this.predictLength > 0 ? this.findPredictedWord().substring(0, this.predictLength) : "";
                this.selectionWidth = s == null ? 0 : BitmapFont.stringWidth(s);
                this.text = new StringBuffer(s);
                this.caretPos = this.predictLength;
                this.cachedText = s;
                this.keyPending = false;
                this.replaceLast = true;
                this.updateScroll();
                updated = true;
            }
            if (!updated) {
                // A pending character is stepped over first, so the deletion below removes that
                // character and not the one before it.
                if (this.keyPending) {
                    this.moveCaret(1);
                }
                this.keyPending = false;
                this.replaceLast = false;
                this.lastKey = 65544;
                if (this.caretPos > 0) {
                    this.text.deleteCharAt(Math.max(0, this.caretPos - 1));
                }
                this.selected = false;
                this.caretPos = Math.max(0, this.caretPos - 1);
                this.updateScroll();
                this.cachedText = this.text.toString();
            }
        }
    }

    /**
     * With clear set and non-empty text, the text is emptied through setText, which records "" as
     * originalText if none was set before.
     */
    public final void endSelection(boolean clear) {
        if (this.selected) {
            if (this.text.length() > 0 && clear) {
                this.setText("");
                this.keyPending = false;
                this.replaceLast = false;
                this.lastKey = 65544;
            }
            this.selected = false;
        }
    }

    public final void onKeyPressed(int softKeyId) {
        switch (softKeyId) {
            case 65544:
                this.handleBackspace();
                break;
            default:
                break;
        }
    }

    public final void tickAnimation() {
        try {
            // Recomputed each tick from the current width and iconWidth, which hideClearIcon sets
            // to 0.
            this.availableWidth = this.getWidth2() - this.textX - this.iconWidth - 2;
            int n;
            if (this.queuedKey != 0) {
                n = this.queuedKey;
                this.queuedKey = 0;
            } else {
                n = MapCanvas.getKeyAction();
            }
            int keyCode = n;
            boolean skipInsert;
            // The labelled blocks route control. A handled digit falls through to the arrow and
            // backspace checks, where it matches nothing. Any other key goes to direct input,
            // which either inserts and jumps to the timeout check or falls through to those same
            // checks.
            block37:
            {
                block36:
                {
                    block34:
                    {
                        block35:
                        {
                            // Digits take the multi-tap or predictive path only while the text is
                            // under 1000 characters and no overlay view is shown. Otherwise they
                            // go to direct input, where, with an overlay open, the digit is
                            // inserted literally.
                            if (n >= 48 && keyCode <= 57 && this.text.length() < 1000 && !MapCanvas.hasOverlayView()) {
                                skipInsert = false;
                                int keyIndex = keyCode - 48;
                                this.endSelection(true);
                                if (this.predictive) {
                                    // The key index is appended first. If no name matches,
                                    // findPredictedWord reverts it and the text stays unchanged,
                                    // so the press has no effect.
                                    this.predictKeys[this.predictLength++] = (byte) keyIndex;
                                    String string = this.findPredictedWord();
                                        
                                    if (string != null) {
                                        String substring = string.substring(0, this.predictLength);
                                        this.selectionWidth = substring == null ? 0 : BitmapFont.stringWidth(substring);
                                        this.text = new StringBuffer(substring);
                                        this.caretPos = this.predictLength;
                                        this.cachedText = substring;
                                        this.keyPending = false;
                                        this.replaceLast = true;
                                        this.updateScroll();
                                    }
                                } else {
                                    if (keyCode == this.lastKey) {
                                        // Holding the key puts the last character of its letter
                                        // string in place of the pending one and commits it with
                                        // the caret past it.
                                        if (MapCanvas.isLongPress()) {
                                            if (this.keyPending) {
                                                this.text.deleteCharAt(this.caretPos);
                                                final char charAt = this.getKeyTable()[keyIndex].charAt(this.getKeyTable()[keyIndex].length() - 1);
                                                this.text.insert(this.caretPos, charAt);
                                                this.cachedText = this.text.toString();
                                                this.moveCaret(1);
                                            }
                                            this.caretVisible = true;
                                            this.keyPending = false;
                                            this.replaceLast = false;
                                            skipInsert = true;
                                        } else {
                                            // Each repeat press advances the index and wraps:
                                            // index 3 of a four-letter string goes back to 0.
                                            // replaceLast then overwrites the pending character.
                                            ++this.keyCycleIndex;
                                            this.keyCycleIndex %= this.getKeyTable()[keyIndex].length();
                                            this.keyPending = true;
                                            this.replaceLast = true;
                                        }
                                    } else {
                                        // A different digit commits any pending character by
                                        // stepping past it, then starts a new character at cycle
                                        // index 0 with nothing deleted.
                                        if (this.keyPending) {
                                            ++this.caretPos;
                                            this.cachedText = this.text.toString();
                                        }
                                        this.keyCycleIndex = 0;
                                        this.lastKey = keyCode;
                                        this.keyPending = true;
                                        this.replaceLast = false;
                                    }
                                    this.lastKeyTime = App.frameCount;
                                    // The caret stays on the new pending character. Example: with
                                    // text "ab" and caret 2, a first press inserts the key's first
                                    // letter at 2. A second press within 10 frames swaps in the
                                    // second letter, and the timeout then moves the caret to 3.
                                    if (!skipInsert) {
                                        final String substring2 = this.getKeyTable()[keyIndex].substring(this.keyCycleIndex, this.keyCycleIndex + 1);
                                        if (this.replaceLast) {
                                            this.text.deleteCharAt(this.caretPos);
                                        }
                                        if (substring2 != null) {
                                            this.text.insert(this.caretPos, substring2);
                                            this.cachedText = this.text.toString();
                                        }
                                    }
                                    this.updateScroll();
                                }
                            } else {
                                break block34;
                            }
                            break block35;
                        }
                        break block36;
                    }
                    // This branch accepts codes 1072-1103 and 1040-1071 (Cyrillic letters), a-z,
                    // A-Z, space and digits, plus the listed symbols when allowSymbols is set.
                    // Anything else falls through to the arrow and backspace checks.
                    if ((keyCode < 1072 || keyCode > 1103) && keyCode != 32 && (keyCode < 97 || keyCode > 122) && (keyCode < 1040 || keyCode > 1071) && (keyCode < 65 || keyCode > 90)) {
                        final char c = (char) keyCode;
                        if (!(c >= '0' && c <= '9') && (!this.allowSymbols || ".,?!\"'~#@\\/_;+-*=%&<>:$[]{}()".indexOf(c) < 0)) {
                            break block36;
                        }
                    }
                    if (this.text.length() >= 1000) {
                        break block36;
                    }
                    // Direct typing discards any predictively built text and switches predictive
                    // mode off.
                    this.clearPredictive();
                    this.predictive = false;
                    String key_name;
                    if (keyCode >= 1072 && keyCode <= 1103) {
                    key_name = "абвгдежзийклмнопрстуфхцчшщъыьэюя".substring(keyCode - 1072, keyCode - 1072 + 1);
                    }
                    else if (keyCode >= 1040 && keyCode <= 1071) {
                    // Upper-case codes use the same index into the lower-case string, so 1041 and
                    // 1073 both give its second letter; the Latin branches work the same way.
                    key_name = "абвгдежзийклмнопрстуфхцчшщъыьэюя".substring(keyCode - 1040, keyCode - 1040 + 1);
                    }    
                    else if (keyCode >= 97 && keyCode <= 122) { //'a' and 'z'
                        key_name = "abcdefghijklmnopqrstuvwxyz".substring(keyCode-97,keyCode-97+1);
                    }  
                    else if (keyCode >= 65 && keyCode <= 90) { //'A' and 'Z'
                        key_name = "abcdefghijklmnopqrstuvwxyz".substring(keyCode-65, keyCode-65+1);
                    }  
                    else {
                         key_name = String.valueOf((char) keyCode);
                    }
                    this.endSelection(true);
                    this.text.insert(this.caretPos, key_name);
                    this.cachedText = this.text.toString();
                    this.moveCaret(1);
                    this.caretVisible = true;
                    break block37;
                }
                // Left in predictive mode clears the whole text. commitPendingChar then steps over
                // a pending character: a caret at p on a pending character moves left to p-1 and
                // returns to p, in front of it.
                if (keyCode == 2) {
                    this.endSelection(false);
                    if (!this.predictive) {
                        this.moveCaret(0); //preset left arrow//
                    } else {
                        this.setText("");
                        this.keyPending = false;
                        this.replaceLast = false;
                        this.lastKey = 65544;
                        this.selected = false;
                    }
                    this.lastKey = 2;
                    this.commitPendingChar();
                    this.caretVisible = true;
                } else if (keyCode == 5) {
                    this.endSelection(false);
                    if (!this.predictive) {
                        this.moveCaret(1); //preset right arrow//
                    }
                    this.lastKey = 5;
                    this.commitPendingChar();
                    this.caretVisible = true;
                } else if (keyCode == 65544) {
                    this.handleBackspace();
                    this.caretVisible = true;
                }
            }
            // More than 10 frames since the last multi-tap press commits the pending character.
            // The caret steps past it, clamped to the length, if it is still pending, and cycling
            // resets.
            if (App.frameCount - this.lastKeyTime > 10) {
                this.lastKey = -99999;
                this.lastKeyTime = Integer.MAX_VALUE;
                if (this.keyPending) {
                    this.caretPos = Math.min(this.text.length(), ++this.caretPos);
                }
                this.keyPending = false;
                this.cachedText = this.text.toString();
            }
            // The caret blinks only while idle; a pending character or a selection keeps it shown.
            if (!this.keyPending && !this.selected) {
                if (this.blinkCounter > 3) {
                    this.caretVisible = !this.caretVisible;
                    this.blinkCounter = 0;
                }
            } else {
                this.caretVisible = true;
            }
            ++this.blinkCounter;
        }  catch (Exception e) {
        }     
        // Runs even after an exception in the tick. The backspace item replaces the idle commands
        // while the caret is past the start or a character is pending.
        MapCanvas.setSoftKeyItems(this.leftItems, (this.caretPos > 0 || this.keyPending) ? this.editCommands : this.idleCommands);
    }

    public final void paint(final Graphics graphics) {
        try {        
            this.textX = this.getTextStartX();
            // Centres the text row vertically: height 30 with lineHeight 14 puts it at y + 8.
            final int n = this.y + (this.height - this.lineHeight) / 2;
            final int n2 = this.textX + this.getCaretX();
            final String charAtCaret = this.getCharAtCaret();
            final int stringWidth = BitmapFont.stringWidth(charAtCaret);
            if (focusStyle == 1) {
                graphics.setColor(0xffffff);
                graphics.fillRect(getX(), getY(), getWidth2(), getHeight());                
            } else {            
                // Background image 9 is tiled left to right across the widget width.
                final Image loadImage2 = ImageCache.loadImage(9);
                final int width = loadImage2.getWidth();
                for (int i = this.x; i < this.x + this.width; i += width) {
                    graphics.drawImage(loadImage2, i, this.y, 20);
                }
            }
            if (this.label != null) {
                graphics.setColor(0xe6eee6);
                graphics.drawRect(this.labelX + this.labelWidth, this.y, this.width - this.labelX - this.labelWidth - 1, this.height - 1);
                BitmapFont.drawString(graphics, this.label, this.labelX, n, 0, (byte) 1);
            }
            // Clips the text to the area right of the label and not above the parent's top, so
            // scrolled text stays inside both.
            graphics.setClip(this.textX - 1, Math.max(this.y, (this.parent == null) ? 0 : this.parent.getY()), this.width, this.height);
            if (this.selected) {
                graphics.setColor(this.focused ? 0x00c800 : 0xb4c0b4);
                graphics.fillRect(this.textX, n, this.selectionWidth, this.lineHeight);
                BitmapFont.drawString(graphics, this.text.toString(), this.textX + this.scrollOffset, n, 0);
            } else {
                BitmapFont.drawString(graphics, this.text.toString(), this.textX + this.scrollOffset, n, 0);
                if (this.focused) {
                    // A pending character is redrawn over a green block of its own width at the
                    // caret.
                    if (this.keyPending) {
                        graphics.setColor(0x00c800);
                        graphics.fillRect(n2, n, stringWidth, this.lineHeight);
                        BitmapFont.drawString(graphics, charAtCaret, n2, n, 0);
                    } else {
                        graphics.setColor(0x000000);
                        if (this.caretVisible) {
                            graphics.fillRect(n2 - 1, n, 2, this.lineHeight);
                        }
                        // In predictive mode an underline runs from the text start to the caret.
                        if (this.predictive && this.textX != n2) {
                            final int n3 = n + BitmapFont.getFontHeight() - 1;
                            graphics.drawLine(this.textX, n3, n2, n3);
                        }
                    }
                }
            }
            // The clip widens back to the whole widget for the border and the icon.
            graphics.setClip(this.x, Math.max(this.y, (this.parent == null) ? 0 : this.parent.getY()), this.width, this.height);
            if (focusStyle == 0) {
                this.paintBorder(graphics);
                if (this.showClearIcon) {
                    final Image loadImage3 = ImageCache.loadImage(1);
                    final int width2 = loadImage3.getWidth();
                    graphics.drawImage(loadImage3, this.x + this.width - width2, this.y, 20);
                }
            } else {
                graphics.setClip(x, Math.max(y, (parent == null) ? 0 : parent.getY()), width, height);
                // draw framed border
                int u = getTextStartX()-4;
                // u<<1 is 2u, so each rectangle is inset by u on both sides of getWidth2.
                graphics.setColor(0x000000);
                graphics.drawRect(u+1, y+1, getWidth2()-(u<<1)-1, getHeight()-2);
                graphics.setColor(0x8399B1);
                graphics.drawRect(u, y, getWidth2()-(u<<1)-1, getHeight()-2);            
                graphics.setColor(0x4F657D);
                graphics.drawRect(u, y, getWidth2()-(u<<1), getHeight()-1);                        
                graphics.setColor(0xC1CCD9);
                graphics.drawLine(u, y+getHeight()-1, getWidth2()-u, y+getHeight()-1);
                graphics.drawLine(getWidth2()-u, y+1, getWidth2()-u, y+getHeight()-1);
            }
        } catch (Exception e) {}
    }

    /**
     * With the clear icon this equals the constructor's textX. Without it the text starts closer
     * to the label: by -1 below a width of 135, else by +3.
     */
    private int getTextStartX() {
        final int n = this.showClearIcon ? (this.labelX + this.labelWidth + 5) : ((this.labelX + this.labelWidth) + ((this.getWidth2() < 135) ? -1 : 3)); //Получение начальных координат текста//
        return n;
    }

    /**
     * Gives the caret x relative to textX: scrollOffset plus the width of the text before
     * caretPos.
     */
    private int getCaretX() {
        return this.scrollOffset + BitmapFont.stringWidth(this.text.toString().substring(0, this.caretPos));
    }

    /**
     * Returns the label of the first nameKeys entry whose first predictLength key indices equal
     * predictKeys. On no match it also decrements predictLength, undoing the key just added.
     */
    private String findPredictedWord() {
        for (int i = 0; i < ResourceTable.nameKeys.length; ++i) {
            final byte[] array;
            // Entries shorter than the typed sequence are skipped.
            if ((array = ResourceTable.nameKeys[i]).length >= this.predictLength) {
                boolean b = true;
                for (int j = 0; j < this.predictLength; ++j) {
                    if (array[j] != this.predictKeys[j]) {
                        b = false;
                        break;
                    }
                }
                if (b) {
                    return ResourceTable.getLabel(i);
                }
            }
        }
        --this.predictLength;
        return null;
    }

    /**
     * For each character, stores the index of the highest table entry containing its lower-case
     * form, or -1 if none. The result has the same length as s. latin=true selects latinKeys.
     */
    public static byte[] encodeKeys(final String s, final boolean latin) {
        final byte[] array = new byte[s.length()];
        final String[] keyTable;
        final byte b2 = (byte) ((keyTable = (latin ? Form.latinKeys : Form.activeTable)).length - 1);
        for (int i = s.length() - 1; i >= 0; --i) {
            final char lower = MetroUtils.toLower(s.charAt(i));
            byte b3 = -1;
            // Scanning from the last entry down means a letter found in entries 2 and 7 gets 7.
            for (int n = b2; n >= 0; --n) {
                if (keyTable[n].indexOf(lower) >= 0) {
                    b3 = (byte) n;
                    break;
                }
            }
            array[i] = b3;
        }
        return array;
    }

    private String[] getKeyTable() {
        String[] array;
        if (this.latinMode) {
            array = Form.latinKeys;
        } else {
            array = Form.activeTable;
        }
        return array;
    }

    public final void disablePredictive() {
        this.predictive = false;
    }

    /**
     * When predictive keys are held, the whole text, the caret and the key sequence are reset;
     * with none held, nothing changes.
     */
    private void clearPredictive() {
        if (this.predictLength > 0) {
            this.caretPos = 0;
            this.text = new StringBuffer();
            this.predictLength = 0;
            this.cachedText = this.text.toString();
        }
    }

    /**
     * n 0 moves left and n 1 moves right, clamped to 0 and the text length. Any other value only
     * drops the selection and rescrolls.
     */
    private void moveCaret(final int n) {
        this.selected = false;
        if (n == 0) {
            this.caretPos = Math.max(0, this.caretPos - 1);
        } else if (n == 1) {
            this.caretPos = Math.min(this.text.length(), this.caretPos + 1);
        }
        this.updateScroll();
    }

    private void commitPendingChar() {
        if (this.keyPending) {
            // Steps past the pending character, as the multi-tap timeout would.
            this.moveCaret(1);
            this.cachedText = this.text.toString();
            this.keyPending = false;
        }
    }

    /**
     * Returns the one character at caretPos, or "" at the end: caret 3 in "abc" gives substring(3,
     * 3).
     */
    private String getCharAtCaret() {
        return this.text.toString().substring(Math.max(0, this.caretPos), Math.min(this.text.length(), this.caretPos + 1));
    }

    /**
     * Keeps the caret, plus any pending character's width, within availableWidth - 5. Example:
     * with availableWidth 100 and caret x 110, scrollOffset shifts by 95 - 110 = -15, which puts
     * the caret at 95.
     */
    private void updateScroll() {
        this.availableWidth = this.getWidth2() - this.textX - this.iconWidth - 2;
        if (this.availableWidth > 0 && this.caretPos >= 0) {
            int n = this.getCaretX();
            if (this.keyPending) {
                n += BitmapFont.stringWidth(this.getCharAtCaret());
            }
            if (n > this.availableWidth - 5) {
                this.scrollOffset += this.availableWidth - 5 - n;
            } else if (n < 0) {
                this.scrollOffset -= n;
            }
            final int stringWidth = BitmapFont.stringWidth(this.text.toString());
            if (this.scrollOffset < 0 && this.scrollOffset + stringWidth < this.availableWidth - 5) {
                this.scrollOffset = this.availableWidth - 5 - stringWidth;
            }
        }
    }

    public final int getCaretPos() {
        return this.caretPos;
    }

    /**
     * Positions past the end are clamped to the length. Negative positions are ignored, though the
     * scroll is still updated.
     */
    public final void setCaretPos(int caretPos) {
        if (caretPos > this.text.length()) {
            caretPos = this.text.length();
        }
        if (caretPos >= 0) {
            this.caretVisible = true;
            this.blinkCounter = 0;
            this.caretPos = caretPos;
        }
        this.updateScroll();
    }

    /**
     * A zero iconWidth gives the icon's space to availableWidth and changes getTextStartX.
     */
    public final void hideClearIcon() {
        this.iconWidth = 0;
        this.showClearIcon = false;
    }

    public final String getText() {
        return this.cachedText;
    }

    /**
     * Returns false until the first setText sets the baseline.
     */
    public final boolean isChanged() {
        return this.originalText != null && !this.originalText.equals(this.cachedText);
    }

    /**
     * s must not be null, since s.length() is called on it. In predictive mode the text is encoded
     * into predictKeys, so "ab" gives two key indices and predictLength 2, and later digits extend
     * it.
     */
    public final void setText(final String s) {
        if (this.originalText == null) {
            this.originalText = s;
        }
        // Must run before the new buffer is built, because it empties the text when predictive
        // keys are held.
        this.clearPredictive();
        this.selectionWidth = ((s == null) ? 0 : BitmapFont.stringWidth(s));
        this.text = new StringBuffer(s);
        this.cachedText = s;
        this.keyPending = false;
        this.replaceLast = true;
        this.caretVisible = false;
        this.blinkCounter = 0;
        this.caretPos = s.length();
        this.selected = (this.selectionWidth > 0);
        this.scrollOffset = 0;
        if (this.predictive) {
            final byte[] encodeKeys = encodeKeys(this.cachedText, this.latinMode);
            System.arraycopy(encodeKeys, 0, this.predictKeys, 0, encodeKeys.length);
            this.predictLength = encodeKeys.length;
        }
    }

    /**
     * Gaining or losing focus restarts the blink with the caret shown.
     */
    public final void setFocusAndNotify(final boolean b, final boolean b2) {
        super.setFocusAndNotify(b, b2);
        this.blinkCounter = 0;
        this.caretVisible = true;
    }

    public final void enableSymbols() {
        this.allowSymbols = true;
    }

    public final void enableLatin() {
        this.latinMode = true;
    }

    /**
     * Commits pending input, then adds up character widths from the text start until reaching the
     * tap x. Example: start 40, 6 px characters, tap at 55: 40, 46 and 52 pass, 58 stops, so the
     * caret is 3. The on-screen overlay then opens below the field.
     */
    public final void onPointerPressed(final int n, final int n2) {
        this.commitPendingChar();
        this.endSelection(false);
        final String string = this.text.toString();
        int caretPos = 0;
        for (int i = this.getTextStartX() + this.scrollOffset; i < n && caretPos < string.length(); i += BitmapFont.stringWidth(String.valueOf(string.charAt(caretPos++)))) {
        }
        this.setCaretPos(caretPos);
        this.predictive = false;
        MapCanvas.showOverlay(this.getY() + this.getHeight() + 2 + Widget.defaultHeight, this.allowSymbols, this.latinMode ? 1 : 0);
    }
}
