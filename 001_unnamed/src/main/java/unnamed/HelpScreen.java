/*
 * Shows a title and a scrollable help text built from light markup. The constructor feeds the body
 * through MarkupParser, and parse, handleTag and appendText turn text, b, font color and br into
 * coloured, styled TextRuns. These are word-wrapped at wrapWidth into lines kept in lineList.
 * paint draws the header and the visible lines clipped to the list area, plus a scrollbar when
 * lines outnumber visibleCount, and stores the scrollbar geometry in fields. pointerPressed reads
 * that geometry to pick a scroll action, and unload calls updateScroll, which applies keys and
 * pointer actions to scrollY, clamps it and eases drawOffset toward it.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HelpScreen extends Screen {

    private String title;
    private int scrollY;       // vertical scroll position (negative = scrolled down)
    private int drawOffset;    // smoothed scroll position for rendering
    private int itemHeight;    // height of one text line
    private int visibleCount;  // number of visible lines
    private int listHeight;    // height of scrollable area

    /**
     * Heights of the title image, the title text row and the separator image. Their sum is the top
     * of the scroll area, which both paint and pointerPressed derive.
     */
    private int titleHeight;
    private int spacing;
    private int footerHeight;

    // Pointer drag tracking
    private int pressedRegion;
    /**
     * Pointer y at press and at the latest drag, and drawOffset at press. updateScroll maps their
     * difference to a scroll position while the thumb is held.
     */
    private int dragStartY;
    private int dragCurrentY;
    private int dragStartOffset;

    // Scrollbar geometry (computed in paint, used in pointerPressed)
    private int thumbWidth;
    /**
     * thumbWidth and thumbHeight take the track image's size and serve as the tile size for both
     * track and thumb. thumbOffset and thumbLength are pixels from the top of the scroll area, set
     * by the last paint.
     */
    private int thumbHeight;
    private int thumbOffset;
    private int thumbLength;

    // Text layout
    private Vector lineList;
    private int wrapWidth;

    // Text run state (current line being built)
    private Vector currentLine;
    private int currentWidth;
    private int textColor;
    private boolean bold;
    private TextRun currentRun;
    private boolean breakAfterWord;
    /**
     * addLine shifts runs right by all free space for 8 and by half of it for 1. The 4 set in the
     * constructor leaves runs where appendText placed them.
     */
    private int alignment;

    public HelpScreen(String title, String body, int screenId, int itemId,
                      int width, int height, int backScreen) {
        super(width, height, backScreen);

        this.textColor = 0;
        this.bold = false;
        this.alignment = 4;
        this.lineList = new Vector();
        this.currentLine = new Vector();
        this.currentWidth = 0;
        this.breakAfterWord = true;

        this.title = title;
        // With width 240, text wraps at 228 pixels, and paint draws runs 5 pixels in from the
        // left.
        this.wrapWidth = width - 12;

        try {
            MarkupParser parser = new MarkupParser();
            parser.reader = new TextCharReader(body);
            parser.line = 1;
            parser.column = 0;
            parser.type = 0;
            parser.name = null;
            parser.namespace = null;
            parser.degenerated = false;
            parser.attributeCount = -1;
            parser.srcPos = 0;
            parser.srcCount = 0;
            parser.peekCount = 0;
            parser.depth = 0;
            // The entity map gets the five standard XML entity names with their characters.
            parser.entityMap = new Hashtable();
            parser.entityMap.put("amp", "&");
            parser.entityMap.put("apos", "'");
            parser.entityMap.put("gt", ">");
            parser.entityMap.put("lt", "<");
            parser.entityMap.put("quot", "\"");

            try {
                // Any exception ends parsing quietly, and the lines built until then are kept.
                this.parse(parser);
            } catch (Exception e) {}

            // Flush final text run and line
            try {
                // The last run and line are added only here. If no text ever produced a run,
                // currentRun is null, the call throws, and nothing more is added.
                this.currentRun.flush();
                if (this.currentRun.text.length() > 0) {
                    this.currentLine.addElement(this.currentRun);
                }
                this.currentRun = null;
                if (this.currentLine.size() > 0) {
                    this.addLine(this.currentLine);
                }
            } catch (Exception ex) {}
        } catch (Exception e) {}

        // Layout metrics
        this.itemHeight = Fonts.getFontHeight() + 2;
        this.titleHeight = Resources.getImage(5).getHeight();
        this.spacing = Fonts.getFontHeight() + 2;
        this.footerHeight = Resources.getImage(4).getHeight();
        // Example: height 320, title image 30, font height 14 and separator 4 give 320 - 30 - 16 -
        // 4 = 270, so visibleCount = 270 / 16 = 16 whole lines.
        this.listHeight = height - this.titleHeight - this.spacing - this.footerHeight;
        this.visibleCount = this.listHeight / this.itemHeight;
    }

    public void load() {
        // The second code passed here is the one unload treats as going back to backScreenId.
        MetroCanvas.setSoftKeys(234000, 234002);
    }

    public void unload() {
        if (MetroCanvas.getCurrentKey() == 234002) {
            MetroCanvas.setScreen(this.backScreenId);
        } else if (MetroCanvas.getCurrentKey() == 48) {
            MetroCanvas.setScreen(19);
        }
        // Scrolling is handled only when the text has at least visibleCount lines.
        if (this.lineList.size() >= this.visibleCount) {
            this.updateScroll();
        }
    }

    protected final void updateScroll() {
        int dragDistance;
        if (MetroCanvas.hasPointer) {
            // A tap above the thumb (-2) moves toward the start and one below it (-3) toward the
            // end, each by one Widget.rowHeight. Resetting to -1 makes each tap count once.
            if (this.pressedRegion == -2) {
                this.scrollY += Widget.rowHeight;
                this.pressedRegion = -1;
            } else if (this.pressedRegion == -3) {
                this.scrollY -= Widget.rowHeight;
                this.pressedRegion = -1;
            } else if (this.pressedRegion == -4 && this.dragStartY != this.dragCurrentY) {
                dragDistance = this.dragCurrentY - this.dragStartY;
                // The drag is scaled by content height over screen height. 40 lines, rowHeight 16,
                // height 320 and a 32-pixel drag give 32 * 40 * 16 / 320 = 64, so scrollY =
                // dragStartOffset - 64, and drawOffset jumps there without easing.
                this.scrollY = this.dragStartOffset - (dragDistance * this.lineList.size() * Widget.rowHeight / this.height);
                this.drawOffset = this.scrollY;
            }
        }

        // Keys 1 and 6 move one itemHeight toward the start and the end, and other codes change
        // nothing.
        if (this.lineList.size() >= this.visibleCount) {
            switch (MetroCanvas.getCurrentKey()) {
                case 1:
                    this.scrollY += this.itemHeight;
                    break;
                case 6:
                    this.scrollY -= this.itemHeight;
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                default:
                    break;
            }

            // scrollY is kept between 0 and -(lines - visibleCount) * itemHeight. With 20 lines,
            // 16 visible and itemHeight 16, it can go down to -64.
            if (this.scrollY > 0) {
                this.scrollY = 0;
            }
            if (this.scrollY < -(this.lineList.size() - this.visibleCount) * this.itemHeight) {
                this.scrollY = -(this.lineList.size() - this.visibleCount) * this.itemHeight;
            }
            if (this.drawOffset != this.scrollY) {
                // Each call closes half of the remaining gap: going from 0 to -64 gives -32, -48,
                // -56 and so on. At a gap of 1 the integer division yields 0, so drawOffset lands
                // exactly on scrollY.
                this.drawOffset = this.scrollY - (this.scrollY - this.drawOffset) / 2;
            }
        }
    }

    public final void paint(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, this.width, this.height);

        int y = 0;

        // Title bar
        g.drawImage(Resources.getImage(5), this.width / 2, y, 17);
        y += this.titleHeight;
        Fonts.drawTextStyled(g, this.title, 5, y, 0, (byte) 1);
        y += this.spacing;

        // Separator
        Resources.drawTiledHorizontal(g, 0, y, this.width);
        y += this.footerHeight;

        // Scrollable text area
        int scrollTop = y;
        // The clip keeps partly visible lines off the header. lineY below is relative to
        // scrollTop.
        g.setClip(0, scrollTop, this.width, this.listHeight);

        for (int i = 0; i < this.lineList.size(); i++) {
            int lineY = this.drawOffset + i * this.itemHeight;
            if (lineY + this.itemHeight <= 0 || lineY >= this.listHeight) {
                // off-screen
            } else {
                Vector line = (Vector) this.lineList.elementAt(i);
                for (int r = 0; r < line.size(); r++) {
                    TextRun run = (TextRun) line.elementAt(r);
                    Fonts.drawTextStyled(g, run.text, run.offsetX + 5, scrollTop + lineY, run.color, run.style);
                }
            }
        }

        // Draw scrollbar if content exceeds visible area
        if (this.lineList.size() > this.visibleCount) {
            // The bar needs more lines than visibleCount, while key scrolling and clamping already
            // act when the counts are equal.
            y = scrollTop;
            Image trackImg = Resources.getImage(2);
            Image thumbImg = Resources.getImage(3);

            this.thumbWidth = trackImg.getWidth();
            this.thumbHeight = trackImg.getHeight();
            // Example: 40 lines of 16 pixels is 640. With listHeight 256 and drawOffset -128, the
            // thumb starts at 128 * 256 / 640 = 51 and is 256 * 256 / 640 = 102 pixels long.
            this.thumbOffset = -(this.drawOffset * this.listHeight) / (this.lineList.size() * this.itemHeight);
            this.thumbLength = this.listHeight * this.listHeight / (this.lineList.size() * this.itemHeight);

            // Track
            while (y < scrollTop + this.listHeight) {
                // The track is tiled down the right edge in steps of its image height. The last
                // tile is cut to what is left, so it ends at the area's bottom, and anchor 20 is
                // TOP | LEFT.
                g.drawRegion(trackImg, 0, 0, this.thumbWidth,
                        y + this.thumbHeight < scrollTop + this.listHeight ? this.thumbHeight : scrollTop + this.listHeight - y,
                        0, this.width - this.thumbWidth, y, 20);
                y += this.thumbHeight;
            }

            // Thumb
            y = scrollTop + this.thumbOffset;
            // The thumb is tiled the same way over thumbLength, starting thumbOffset below
            // scrollTop.
            while (y < scrollTop + this.thumbOffset + this.thumbLength) {
                g.drawRegion(thumbImg, 0, 0, this.thumbWidth,
                        y + this.thumbHeight < scrollTop + this.thumbOffset + this.thumbLength ? this.thumbHeight : scrollTop + this.thumbOffset + this.thumbLength - y,
                        0, this.width - this.thumbWidth, y, 20);
                y += this.thumbHeight;
            }
        }
    }

    final Widget findWidget(int x, int y) {
        return null;
    }

    public final void pointerPressed(int x, int y) {
        if (this.lineList.size() > this.visibleCount) {
            // This matches paint's scrollTop. The scrollbar column splits into three bands: above
            // the thumb (-2), on it (-4) and below it (-3). Any other point gives -1.
            int pos = 0 + this.titleHeight + this.spacing + this.footerHeight;

            if (Formatter.isPointInBounds(x, y, this.width - this.thumbWidth, pos, this.width, pos + this.thumbOffset)) {
                this.pressedRegion = -2;
            } else if (Formatter.isPointInBounds(x, y, this.width - this.thumbWidth, pos + this.thumbOffset, this.width, pos + this.thumbOffset + this.thumbLength)) {
                this.pressedRegion = -4;
            } else if (Formatter.isPointInBounds(x, y, this.width - this.thumbWidth, pos + this.thumbOffset + this.thumbLength, this.width, pos + this.listHeight)) {
                this.pressedRegion = -3;
            } else {
                this.pressedRegion = -1;
            }
        } else {
            this.pressedRegion = -1;
        }

        this.dragStartY = y;
        this.dragCurrentY = y;
        this.dragStartOffset = this.drawOffset;
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
        // Only y is kept. updateScroll turns it into scrolling while pressedRegion is -4.
        this.dragCurrentY = y;
    }

    // --- Markup parser state machine ---

    private void parse(MarkupParser parser) throws IOException, ParseException {
        // Codes used: 1 ends this level, 2 is a start tag, 3 an end tag, 4 text and 6 an entity,
        // while 5 and the rest go to parseSpecial. 7 marks whitespace-only text outside any
        // element, and 9 an end tag matching no open element. Each start tag recurses for its
        // content and each end tag returns, so the call stack follows element nesting.
        while (true) {
            parser.textPos = 0;
            parser.isWhitespace = true;
            int minEvent = 9999;

            // Read tokens, merging consecutive text events
            while (true) {
                if (parser.reader == null) {
                    parser.reportError("No Input specified");
                }

                if (parser.type == 3) {
                    // Depth drops only after an end event, so during one it still counts the
                    // element being closed.
                    parser.depth--;
                }

                while (true) {
                    parser.attributeCount = -1;
                    // A set degenerated flag turns the next event into an end tag without reading
                    // input.
                    if (parser.degenerated) {
                        parser.degenerated = false;
                        parser.type = 3;
                        break;
                    }
                    parser.prefix = null;
                    parser.name = null;
                    parser.namespace = null;
                    parser.type = parser.peekType();

                    switch (parser.type) {
                        case 1:
                            break;
                        case 2:
                            parser.parseStartTag(false);
                            break;
                        case 3: {
                            MarkupParser px = parser;
                            px.read();
                            px.read();
                            px.name = px.readName();
                            px.skipWhitespace();
                            px.expect('>');

                            // Binary minus binds tighter than <<, so this is (depth - 1) * 4. Each
                            // open element has four stack slots: slots 0 to 2 give namespace,
                            // prefix and name, and slot 3 is matched against the closing name. For
                            // example, depth 2 uses slots 4 to 7.
                            int offset = px.depth - 1 << 2;
                            if (px.depth == 0) {
                                px.reportError("element stack empty");
                                px.type = 9;
                                break;
                            }
                            // If reportError returns, outer elements are searched
                            // case-insensitively, counting steps in mismatchCount. If none
                            // matches, the event becomes 9. Otherwise it still takes the innermost
                            // element's names.
                            if (!px.name.equals(px.elementStack[offset + 3])) {
                                px.reportError("expected: /" + px.elementStack[offset + 3] + " read: " + px.name);
                                int idx = offset;
                                while (idx >= 0 && !px.name.toLowerCase().equals(px.elementStack[idx + 3].toLowerCase())) {
                                    px.mismatchCount++;
                                    idx -= 4;
                                }
                                if (idx < 0) {
                                    px.mismatchCount = 0;
                                    px.type = 9;
                                    break;
                                }
                            }

                            px.namespace = px.elementStack[offset];
                            px.prefix = px.elementStack[offset + 1];
                            px.name = px.elementStack[offset + 2];
                            break;
                        }
                        case 4:
                            parser.pushText(60, true);
                            // Whitespace-only text at depth 0 becomes 7 instead of text.
                            if (parser.depth == 0 && parser.isWhitespace) {
                                parser.type = 7;
                            }
                            break;
                        case 5:
                        case 8:
                        default:
                            parser.type = parser.parseSpecial(false);
                            if (parser.type == 998) {
                                continue;
                            }
                            break;
                        case 6:
                            parser.pushEntity();
                            break;
                    }
                    break;
                }

                // The lowest code among merged tokens wins, so text followed by entities reports
                // as text.
                if (parser.type < minEvent) {
                    minEvent = parser.type;
                }
                // Text is held back while the next token is more text or an entity, so "a &amp; b"
                // arrives as one string. Codes above 6 are never reported.
                if (minEvent <= 6 && (minEvent < 4 || parser.peekType() < 4)) {
                    parser.type = minEvent;
                    if (parser.type > 4) {
                        parser.type = 4;
                    }

                    boolean done = false;
                    switch (parser.type) {
                        case 1:
                            done = true;
                            break;
                        case 2:
                            // The nested call consumes the element's content up to its end tag,
                            // whose handleTag call ends the style, and then this level reads on.
                            this.handleTag(parser, true);
                            parse(parser);
                            break;
                        case 3:
                            this.handleTag(parser, false);
                            done = true;
                            break;
                        case 4:
                            this.appendText(parser.getText());
                            done = false;
                            break;
                    }

                    if (done) {
                        return;
                    }
                    break;
                }
            }
        }
    }

    private void handleTag(MarkupParser parser, boolean opening) {
        String tag = null;
        if (parser.name != null) {
            tag = parser.name.toLowerCase();
        }

        // br adds a lone newline, which appendText treats as a hard break, and its end tag adds
        // nothing.
        if ("br".equals(tag)) {
            if (opening) {
                this.appendText("\n");
            }
        } else if ("b".equals(tag)) {
            // b is on or off, not nested, so any closing b turns bold off.
            this.bold = opening;
        } else if ("font".equals(tag)) {
            // Closing font sets colour 0, not the colour from before the tag. Opening starts at
            // -1, which leaves textColor unchanged when no color attribute parses.
            int newColor = 0;
            if (opening) {
                newColor = -1;
                try {
                    for (int i = 0; i < parser.attributeCount; i++) {
                        if (i >= parser.attributeCount) {
                            throw new IndexOutOfBoundsException();
                        }
                        // Attributes take four slots each, with the name at +2 and the value at
                        // +3. The value's first character is dropped and the rest is read as hex,
                        // so #FF0000 gives 0xFF0000. A parse failure ends the scan.
                        if ("color".equals(parser.attributes[(i << 2) + 2].toLowerCase())) {
                            if (i >= parser.attributeCount) {
                                throw new IndexOutOfBoundsException();
                            }
                            newColor = Integer.parseInt(parser.attributes[(i << 2) + 3].substring(1), 16);
                        }
                    }
                } catch (Exception ex) {}
            }
            if (newColor != -1) {
                this.textColor = newColor;
            }
        }
    }

    private void appendText(String text) {
        if (text != null && text.length() != 0) {
            byte style = this.bold ? (byte) 1 : 0;

            if (this.currentRun == null) {
                this.currentRun = new TextRun(this.currentWidth, this.textColor, style);
            }

            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                // A newline counts only when it is the whole string, as with the one added for br.
                // Newlines inside source text are dropped, and tabs become spaces.
                if (ch == '\n' && text.length() != 1) {
                    continue;
                }
                if (ch == '\r') {
                    continue;
                }
                if (ch == '\t') {
                    ch = ' ';
                }

                String chStr = String.valueOf(ch);
                // Example: with wrapWidth 228, currentWidth 222 and a 6-pixel character, 228 >=
                // 228, so the line wraps.
                boolean needsWrap = ch == '\n' || this.currentWidth + Fonts.measureWidthStyled(chStr, style) >= this.wrapWidth;

                // On a style change or a wrap, close the current run and start a new one
                if (this.currentRun.color != this.textColor ||
                    this.currentRun.style != style ||
                    needsWrap) {
                    // The run is closed even when empty, so a line can hold runs whose text is
                    // empty.
                    this.currentRun.flush();
                    this.currentLine.addElement(this.currentRun);

                    if (needsWrap) {
                        // Word wrap: find break point, move overflow to next line
                        this.currentWidth = 0;
                        // A hard break, closing the line as it is, is used for a newline, for a
                        // space, or when the line has no space or slash to break at.
                        this.breakAfterWord = ch == '\n' || ch == ' ' || findBreak(this.currentLine) == -1;
                        if (this.breakAfterWord) {
                            // Hard break
                            this.addLine(this.currentLine);
                            this.currentLine = new Vector();
                        } else {
                            // The low 16 bits are the run index, bits 16 to 30 the character
                            // position, and bit 31 is 1 when a space is to be dropped.
                            int breakInfo = findBreak(this.currentLine);
                            int runIdx = breakInfo & 0xFFFF;
                            TextRun breakRun = (TextRun) this.currentLine.elementAt(runIdx);
                            int charPos = (breakInfo >>> 16) & 0x7FFF;
                            int skipLen = breakInfo >>> 31;

                            Vector newLine = new Vector();

                            // A space at the start of a run is dropped, and the whole run moves to
                            // the new line at x 0.
                            if (charPos == 0 && skipLen == 1) {
                                breakRun.text = breakRun.text.substring(1);
                                breakRun.offsetX = 0;
                            } else {
                                // Otherwise the run is split at the break. For "abc def" broken at
                                // 3, the old line keeps "abc", and "def" starts the new line at x
                                // 0, setting currentWidth to its width. A slash moves to the new
                                // line.
                                String remainder = breakRun.text;
                                breakRun.text = remainder.substring(0, charPos);

                                TextRun rest = new TextRun(0, breakRun.color, breakRun.style);
                                rest.text = remainder.substring(charPos + skipLen);
                                if (rest.text.length() > 0) {
                                    newLine.addElement(rest);
                                    this.currentWidth = Fonts.measureWidthStyled(rest.text, rest.style);
                                }
                                // The split run stays on the old line, and only the runs after it
                                // move.
                                runIdx++;
                            }

                            // Move the runs after the break point to the new line
                            Vector overflow = new Vector(3);
                            // Moved runs are laid out again from currentWidth. currentRun is only
                            // borrowed here and is replaced below.
                            for (int j = runIdx; j < this.currentLine.size(); j++) {
                                this.currentRun = (TextRun) this.currentLine.elementAt(j);
                                overflow.addElement(this.currentRun);
                                this.currentRun.offsetX = this.currentWidth;
                                this.currentWidth += Fonts.measureWidthStyled(this.currentRun.text, this.currentRun.style);
                                newLine.addElement(this.currentRun);
                            }

                            // Removal happens in a second pass so the first loop's indices do not
                            // shift.
                            for (int j = 0; j < overflow.size(); j++) {
                                this.currentLine.removeElement(overflow.elementAt(j));
                            }

                            this.addLine(this.currentLine);
                            this.currentLine = newLine;
                        }
                    }

                    // A change of colour, style or line starts a fresh run at the current x with
                    // the current colour and style.
                    this.currentRun = new TextRun(this.currentWidth, this.textColor, style);
                }

                // Skip space at line start after wrap
                if (ch == '\n' || (this.currentWidth == 0 && ch == ' ')) {
                    // The newline character itself is never stored in a run.
                    continue;
                }

                // Append character to current run
                if (this.currentRun.builder == null) {
                    // A flushed run has no builder, so one is rebuilt from its text before
                    // appending.
                    this.currentRun.builder = new StringBuffer(this.currentRun.text);
                }
                this.currentRun.builder.append(ch);
                this.currentWidth += Fonts.measureWidthStyled(chStr, style);
            }
        }
    }

    private void addLine(Vector line) {
        // Example: with wrapWidth 228 and content 180, runs shift by 48, or by 24 when centred.
        // Runs with null text count as zero width.
        if (this.alignment == 8 || this.alignment == 1) {
            int contentWidth = 0;
            for (int i = 0; i < line.size(); i++) {
                TextRun run = (TextRun) line.elementAt(i);
                contentWidth += run.text != null ? Fonts.measureWidthStyled(run.text, run.style) : 0;
            }

            int shift = this.wrapWidth - contentWidth;
            if (this.alignment == 1) {
                shift >>= 1;
            }

            for (int i = 0; i < line.size(); i++) {
                TextRun run = (TextRun) line.elementAt(i);
                run.offsetX += shift;
            }
        }

        this.lineList.addElement(line);
    }

    /**
     * Find a word-break position in the line.
     * Searches backwards for a space or a single slash.
     * @return packed value: (skip << 31) | (position << 16) | runIndex, or -1 if none
     */
    private static int findBreak(Vector line) {
        // The scan goes from the last run back and from each run's end, so the space or slash
        // closest to the line's end wins. A "//" pair is stepped over whole, though a slash at a
        // run's start still breaks.
        for (int i = line.size() - 1; i >= 0; i--) {
            TextRun run = (TextRun) line.elementAt(i);
            int len = run.text.length();

            for (int j = len - 1; j >= 0; j--) {
                char ch = run.text.charAt(j);
                if (ch == ' ') {
                    // A space breaks with skip 1, so it is left out of both lines.
                    return packBreak(1, j, i);
                }
                if (ch == '/') {
                    if (j == 0) {
                        // A slash breaks with skip 0, so it stays and starts the next line.
                        return packBreak(0, j, i);
                    }
                    if (run.text.charAt(j - 1) != '/') {
                        return packBreak(0, j, i);
                    }
                    // Skip double-slash
                    j--;
                }
            }
        }
        return -1;
    }

    private static int packBreak(int skip, int position, int runIndex) {
        // packBreak(1, 3, 2) sets bit 31, which makes the int negative, puts 3 at bit 16 and up
        // and 2 in the low bits. appendText unpacks it with >>>, so the sign does not leak.
        return (skip << 31) | (position << 16) | (runIndex & 0xFFFF);
    }
}
