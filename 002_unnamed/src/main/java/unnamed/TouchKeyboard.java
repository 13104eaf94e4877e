/*
 * Draws a grid keyboard with a header bar and close box, turns pointer presses and releases into
 * characters sent to a MapCanvas, and lets the user drag its parent panel. setLayout rebuilds the
 * key list from one page of a layout table, merging runs of equal adjacent labels into wider keys.
 * updateSize resizes the widget and its parent to fit that page. With digits on, page 0 is
 * Cyrillic, 1 Latin and 4 symbols; without digits only page 0 exists. A key fires on release only
 * if the pointer is still over the key it went down on, and switch keys call setLayout instead of
 * sending text.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * On-screen virtual keyboard.
 */
public final class TouchKeyboard extends Widget {
    /** cyrillic-only layout */
    private static final String[][][] LAYOUT_CYRILLIC = {{
                    {"й", "ц", "у", "к", "е", "н", "г", "ш", "щ", "з", "х", "<-"},
                    {"ф", "ы", "в", "а", "п", "р", "о", "л", "д", "ж", "э", "Ok"},
                    {"я", "ч", "с", "м", "и", "т", "ь", "б", "ю", "ъ", " ", " "},}};

    /** mixed cyrillic/latin with symbol pages */
    private static final String[][][] LAYOUT_MIXED = {{
                    {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "<-"},
                    {"й", "ц", "у", "к", "е", "н", "г", "ш", "щ", "з", "х"},
                    {"ф", "ы", "в", "а", "п", "р", "о", "л", "д", "ж", "Ok"},
                    {"я", "ч", "с", "м", "и", "т", "ь", "б", "ю", "э", "ъ"},
                    {"Eng", "Eng", " ", " ", " ", " ", " ", "%#&", "%#&", ",", "."},},

            {{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "<-"},
                    {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "'"},
                    {"a", "s", "d", "f", "g", "h", "j", "k", "l", ";", "Ok"},
                    {"/", "z", "x", "c", "v", "b", "n", "m", ",", ".", "?"},
                    {"Рус", "Рус", " ", " ", " ", " ", " ", "%#&", "%#&", ":", "!"},},

            {new String[0]},

            {new String[0]},

            {{".", ",", "?", "!", "'", "\"", "~", "#", "@", "\\", "<-"},
                    {"/", "_", ";", "+", "-", "*", "=", "%", "&", "<", ">"},
                    {"Рус", "Рус", "En", ":", "$", "[", "]", "{", "}", "(", ")"},}};

    /** receives the typed characters */
    private MapCanvas textTarget;
    /** layout index */
    private int layoutMode;
    /**
     * Holds only the value-2 bit of the last variant passed to setLayout; the language keys carry
     * it back into layoutMode, and while it is 2 any "Cl" key is latched.
     */
    private int shiftState;
    /** keys of the current layout */
    private Vector keys = new Vector(55);
    /** height */
    private int height2;
    /** single key width in pixels */
    private int keyWidth;
    /**
     * True selects LAYOUT_MIXED, false the single-page LAYOUT_CYRILLIC.
     */
    private boolean useDigits;
    /** active key */
    private KeyboardKey pressedKey = null;
    /**
     * Set by a press outside keys and close box, and cleared by the release. Drag events move the
     * panel only while it is set.
     */
    private boolean dragging = false;
    /** pointer offset where a drag started */
    private int dragX;
    /**
     * Vertical counterpart of dragX; both are relative to the keyboard's own origin.
     */
    private int dragY;
    
    /** creates keyboard */
    public TouchKeyboard(MapCanvas textTarget, boolean digits, int layout, int extraKeySize) {
        setBordered(true);
        // An odd extraKeySize is made even before it widens keys, e.g. font height 12 and 5 give
        // keyWidth 18.
        if ((extraKeySize & 1) == 1) {
            --extraKeySize;
        }

        // keyWidth is both the width and the height of one grid cell.
        keyWidth = BitmapFont.getFontHeight() + 2 + extraKeySize;
        useDigits = digits;
        // setLayout reads keyWidth and useDigits, so it has to run after they are set.
        setLayout(layout, 0, 0);
        updateSize();
        this.textTarget = textTarget;
        shiftState = 0;
    }

    /**
     * draws every key and the header bar with its close icon.
     */
    public final void paint(Graphics g) {
        int x = getX();
        int y = getY();
        int w = getWidth2();
        g.setClip(x, y, w, height2);
        g.setColor(11129001);
        // The header bar is font height minus 1 tall; keys are drawn below it, the same offset
        // findKey subtracts.
        g.fillRect(x, y, getWidth2(), BitmapFont.getFontHeight() - 1);
        BitmapFont.drawString(g, "Клавиатура", x + 4, y - 1, 0, (byte) 1);
        Image closeIcon;
        // The close icon is drawn only if image 15 loads; the close hit box in onPointerPressed
        // works either way.
        if ((closeIcon = ImageCache.loadImage(15)) != null) {
            g.drawImage(closeIcon, x + getWidth2() - 14, y + 5, 20);
        }

        int top = y + (BitmapFont.getFontHeight() - 1);
        for (int i = 0; i < keys.size(); i++) {
            KeyboardKey key1 = (KeyboardKey) keys.elementAt(i);

            g.setColor(11129001);
            int left = x + key1.x;
            int keyTop = top + key1.y;
            g.drawRect(left, keyTop, key1.width, key1.height);
            // Key kinds: 0 to 2 draw their label, 3 a boxed "A", 4 and 5 an
            // arrow. Kind -1 fills 16777215, other kinds 16777152, and engaged keys 40960 with
            // white text.
            g.setColor(key1.isEngaged() ? 40960 : key1.kind == -1 ? 16777215 : 16777152);

            g.fillRect(left + 1, keyTop + 1, key1.width - 1, key1.height - 1);
            int color = key1.isEngaged() ? 16777215 : 0;
            if (key1.kind < 3) {
                BitmapFont.drawString(g, key1.text, left + key1.textX, keyTop + key1.textY, color);
            } else {
                switch (key1.kind) {
                    case 3: {
                        // boxed "A"
                        int tipX = BitmapFont.stringWidth("A");
                        // Centres "A" in the key, e.g. key width 18 and text width 6 give offset
                        // 7; the box around it reaches one pixel past the text on the left.
                        int dw = left + (key1.width - tipX >> 1) + 1;
                        int textTop = keyTop + key1.textY + 1;
                        BitmapFont.drawString(g, "A", dw, textTop, color);

                        g.setColor(color);
                        g.drawRect(dw - 1, textTop + 2, tipX + 1, BitmapFont.getFontHeight() - 4);
                        break;
                    }
                    case 4:
                    case 5: {
                        // left arrow; the "Ok" key also gets a tail
                        g.setColor(color);
                        int midY = keyTop + (key1.height >> 1);
                        // The arrow fills the right three quarters of the key: width 18 gives
                        // arrowLen 13, a shaft from left+5 to left+13 and heads 4 long spreading 2
                        // each way; the "Ok" tail is a 2 by 4 block at left+13.
                        int arrowLen = key1.width * 3 >> 2;
                        int arrowX = left + key1.width - arrowLen;
                        int dw = arrowLen / 3;
                        g.drawLine(arrowX, midY, left + arrowLen, midY);
                        g.drawLine(arrowX, midY, arrowX + dw, midY + (dw >> 1));
                        g.drawLine(arrowX, midY, arrowX + dw, midY - (dw >> 1));
                        if (key1.kind == 5) {
                            g.fillRect(left + arrowLen, midY - 3, 2, 4);
                        }
                        break;
                    }
                }

            }
        }

    }

    private String[][][] getLayout() {
        if (useDigits) {
            return LAYOUT_MIXED;
        }
        return LAYOUT_CYRILLIC;
    }

    private KeyboardKey findKey(int x, int y) {
        // Points in the header bar never hit a key. Edges are inclusive, so on a shared border the
        // first key in list order wins.
        if (y < BitmapFont.getFontHeight() - 1) {
            return null;
        }
        y -= BitmapFont.getFontHeight() - 1;
        for (int i = 0; i < keys.size(); ++i) {
            KeyboardKey key = (KeyboardKey) keys.elementAt(i);
            if (contains(key.x, key.y, key.width, key.height, x, y)) {
                return key;
            }
        }

        return null;
    }

    private static boolean contains(int left, int top, int width, int height, int x, int y) {
        return x >= left && x <= left + width && y >= top && y <= top + height;
    }

    /**
     * A press on a key marks it pressed, a press in the 12 by 12 box 16 pixels from the right edge
     * hides the overlay, and anywhere else starts a drag from that point.
     */
    public final void onPointerPressed(int x, int y) {
        x -= getX();
        y -= getY();
        KeyboardKey key = findKey(x, y);
        pressedKey = key;
        if (key != null) {
            dragging = false;
            key.pressed = true;
        } else if (contains(getWidth2() - 16, 3, 12, 12, x, y)) {
            MapCanvas.hideOverlayView();
        } else {
            dragging = true;
            dragX = x;
            dragY = y;
        }
    }

    public final void onPointerReleased(int x, int y) {
        x -= getX();
        y -= getY();
        // Dragging ends on every release; both the pressed key and the key under the release are
        // unmarked at the end.
        dragging = false;
        KeyboardKey key = findKey(x, y);
        if (pressedKey != null) {
            if (key == pressedKey) {
                String label = key.text;
                if (label != null) {
                    if (label.equals("Рус")) {
                        // & -3 clears the value-2 bit before the shift bit is put back, and
                        // setLayout keeps only that bit; e.g. from the symbols page (4) with no
                        // shift this gives page 0.
                        layoutMode = layoutMode & -3 | shiftState;
                        setLayout(0, layoutMode, 0);
                    } else if (label.startsWith("En")) {
                        layoutMode = layoutMode & -3 | shiftState;
                        setLayout(1, layoutMode, 0);
                    } else if (label.equals("Cl")) {
                        setLayout(layoutMode, ~layoutMode, 0);
                    } else if (label.equals("%#&")) {
                        // Mode 1 selects page (1 & 3) << 2, which is 4, the symbols page.
                        setLayout(layoutMode, layoutMode, 1);
                    } else if (textTarget != null) {
                        if (label.equals("<-")) {
                            textTarget.charTyped('\b');
                        } else if (label.equals("Ok")) {
                            textTarget.charTyped('\n');
                        } else {
                            textTarget.charTyped(label.charAt(0));
                        }
                    }
                }
            }

            pressedKey.pressed = false;
            pressedKey = null;
        }

        if (key != null) {
            key.pressed = false;
        }
    }

    public final void onPointerDragged(int x, int y) {
        // Moves the parent ScrollList so the point grabbed at press stays under the pointer, then
        // lays out its items again; without a drag started off the keys, nothing moves.
        if (dragging && getParent() != null && getParent() instanceof ScrollList) {
            ScrollList panel = (ScrollList) getParent();
            panel.setX(x - dragX);
            panel.setY(y - dragY);
            panel.layoutItems();
        }
    }

    private void setLayout(int base, int variant, int mode) {
        // A positive mode selects page (mode & 3) << 2; otherwise the page is bit 0 of base plus
        // the value-2 bit of variant, e.g. base 1 with variant 0 gives page 1.
        shiftState = variant & 2;
        if (mode > 0) {
            layoutMode = (mode & 3) << 2;
        } else {
            layoutMode = base & 1 | variant & 2;
        }

        // Runs before the keys are rebuilt, so the size already follows the new page.
        updateSize();
        int layoutIndex = layoutMode;
        keys.removeAllElements();
        int rows = getLayout()[layoutIndex].length;
        // The column count comes from the first row, and every row is read up to that length.
        int cols = getLayout()[layoutIndex][0].length;
        int cellSize = keyWidth;
        int yOffset = 0;
        int spanCount = 0;
        for (int row = 0; row < rows; ++row) {
            int xOffset = 0;
            for (int col = 0; col < cols; ++col) {
                // A label equal to its right neighbour only extends the run; the run's last cell
                // emits one key shifted back over it, e.g. with cell 18 "Eng","Eng" gives one key
                // at x 0, width 36. The last column always emits, so runs never cross rows.
                if (col < cols - 1 && getLayout()[layoutIndex][row][col].equals(getLayout()[layoutIndex][row][col + 1])) {
                    ++spanCount;
                } else {
                    String text = getLayout()[layoutIndex][row][col];
                    KeyboardKey key = new KeyboardKey(text, xOffset - spanCount * cellSize, yOffset, cellSize * (spanCount + 1), cellSize);

                    // Only "Cl" keys are latched, and only while shiftState is 2.
                    if (shiftState == 2 && "Cl".equals(text)) {
                        key.latched = true;
                    }

                    // Special labels get the kinds paint uses to choose a drawing; other labels
                    // keep the key's default kind.
                    if (text.equals("Рус")) {
                        key.kind = 0;
                    } else if (text.startsWith("En")) {
                        key.kind = 1;
                    } else if (text.equals("Cl")) {
                        key.kind = 3;
                    } else if (text.equals("%#&")) {
                        key.kind = 2;
                    } else if (text.equals("<-")) {
                        key.kind = 4;
                    } else if (text.equals("Ok")) {
                        key.kind = 5;
                    }

                    keys.addElement(key);
                    spanCount = 0;
                }

                xOffset += cellSize;
            }

            yOffset += cellSize;
        }

    }

    private void updateSize() {
        // Width is columns times keyWidth plus 1, height rows times keyWidth plus font height;
        // e.g. 11 columns, 5 rows, keyWidth 18 and font 12 give 199 by 102. A parent, when
        // present, is resized to match.
        setWidth(getLayout()[layoutMode][0].length * keyWidth + 1);

        int h = getLayout()[layoutMode].length * keyWidth + BitmapFont.getFontHeight();
        this.height2 = h;
        setHeight(h);
        if (getParent() != null) {
            getParent().setWidth(getWidth2());
            getParent().setHeight(h);
        }

    }

    /**
     * Returns the height stored by updateSize, which includes the header bar.
     */
    public final int getHeight() {
        return this.height2;
    }
}
