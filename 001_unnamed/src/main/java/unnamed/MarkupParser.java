package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Lenient pull parser for the help markup. HelpScreen sets the fields up and runs the event loop
 * itself, so the state is open and the methods read one token part each. Event codes: 1 end of
 * input, 2 start tag, 3 end tag, 4 text, 5 CDATA, 6 entity, 7 ignorable whitespace, 8 processing
 * instruction, 9 comment, 998 nothing to report (xml declaration, doctype).
 */
public final class MarkupParser {

    public Reader reader;
    public int line;
    public int column;
    public int type;
    public String name;
    public String namespace;
    public String prefix;
    /** Set by a start tag closed with "/>": the loop then reports its end tag without reading. */
    public boolean degenerated;

    /** Four slots per attribute: namespace, prefix, name, value. */
    public String[] attributes = new String[16];
    public int attributeCount;
    /** Four slots per open element: namespace, prefix, name, and at +3 the name end tags match. */
    public String[] elementStack = new String[16];
    public int depth;
    /** Levels skipped when a mismatched end tag closes an outer element. */
    public int mismatchCount;

    /** Entity name to replacement text; numeric entities need no entry. */
    public Hashtable entityMap;

    // Input buffer, refilled from the reader, and up to two characters of lookahead
    private char[] srcBuf = new char[128];
    public int srcPos;
    public int srcCount;
    /**
     * Two int slots so -1 for the end can sit beside characters; peek accepts only positions 0 and
     * 1.
     */
    private int[] peekBuf = new int[2];
    public int peekCount;

    // Text collected for the current event
    private char[] textBuf = new char[128];
    public int textPos;
    /** Stays true while the collected text holds nothing above a space. */
    public boolean isWhitespace;

    /**
     * Kind of the next token, from its first one or two characters. "<!" gives 5 for comments,
     * CDATA and declarations alike; parseSpecial finds out which.
     */
    public final int peekType() throws IOException {
        switch (this.peek(0)) {
            case -1:
                return 1;
            case '&':
                return 6;
            case '<':
                switch (this.peek(1)) {
                    case '/':
                        return 3;
                    case '?':
                        return 8;
                    case '!':
                        return 5;
                    default:
                        return 2;
                }
            default:
                return 4;
        }
    }

    /**
     * Reads a start tag with its attributes and pushes it on the element stack. With xmlDecl the
     * caller has read "<?xml" and the attributes run up to "?>"; nothing is pushed then.
     */
    public final void parseStartTag(boolean xmlDecl) throws IOException, ParseException {
        if (!xmlDecl) {
            this.read();
            this.name = this.readName();
        }
        // Reset for every tag, so an xml declaration replaces the previous tag's attributes.
        this.attributeCount = 0;

        while (true) {
            this.skipWhitespace();
            int c = this.peek(0);
            if (c == -1) {
                throw new ParseException("Unexpected EOF", this);
            }
            // Outside a declaration '?' is taken as a name start and readName throws.
            if (xmlDecl && c == '?') {
                this.read();
                this.expect('>');
                return;
            }
            // After '/' only white space and '>' may follow. The element is still pushed below, so
            // the loop can report its end tag.
            if (c == '/') {
                this.degenerated = true;
                this.read();
                this.skipWhitespace();
                this.expect('>');
                break;
            }
            if (c == '>') {
                this.read();
                break;
            }

            String attrName = this.readName();
            // An attribute without a value stands for itself, as in HTML.
            String value = attrName;
            this.skipWhitespace();
            if (this.peek(0) == '=') {
                this.read();
                this.skipWhitespace();
                // An unquoted value ends at white space or '>'.
                int delimiter = this.peek(0);
                if (delimiter == '"' || delimiter == '\'') {
                    this.read();
                } else {
                    delimiter = ' ';
                }
                // The value is collected after any pending text and then cut off, with
                // isWhitespace restored, so it never enters the text event.
                int start = this.textPos;
                boolean whitespace = this.isWhitespace;
                this.pushText(delimiter, true);
                value = new String(this.textBuf, start, this.textPos - start);
                this.textPos = start;
                this.isWhitespace = whitespace;
                if (delimiter != ' ') {
                    this.expect((char) delimiter);
                }
            }

            // Four slots each: the third attribute (count 2) fills slots 8 to 11.
            int i = this.attributeCount++ << 2;
            this.attributes = grow(this.attributes, i + 4);
            this.attributes[i] = null;
            this.attributes[i + 1] = null;
            this.attributes[i + 2] = attrName;
            this.attributes[i + 3] = value;
        }

        int sp = this.depth++ << 2;
        this.elementStack = grow(this.elementStack, sp + 4);
        this.elementStack[sp] = this.namespace;
        this.elementStack[sp + 1] = this.prefix;
        this.elementStack[sp + 2] = this.name;
        this.elementStack[sp + 3] = this.name;
    }

    /**
     * Takes the next character; -1 at the end of the input.
     */
    public final int read() throws IOException {
        int c = this.peek(0);
        // Shift the lookahead down one; peek(0) above made sure a character was buffered.
        this.peekBuf[0] = this.peekBuf[1];
        this.peekCount--;
        this.column++;
        // Column counts from 0 after each newline; reading at end of input still advances it.
        if (c == '\n') {
            this.line++;
            this.column = 0;
        }
        return c;
    }

    /**
     * Reads a tag, attribute or entity name: letters (any above 0x7F too), digits, '_', '-', '.'
     * and ':'.
     */
    public final String readName() throws IOException, ParseException {
        if (!isNameChar(this.peek(0))) {
            throw new ParseException("name expected", this);
        }
        // The name is built past the pending text and removed again, so that text stays intact.
        int start = this.textPos;
        do {
            this.push(this.read());
        } while (isNameChar(this.peek(0)));
        String result = new String(this.textBuf, start, this.textPos - start);
        this.textPos = start;
        return result;
    }

    public final void skipWhitespace() throws IOException {
        while (true) {
            int c = this.peek(0);
            // Every character up to ' ', control characters included, counts as white space.
            if (c > ' ' || c == -1) {
                return;
            }
            this.read();
        }
    }

    public final void expect(char c) throws IOException, ParseException {
        int actual = this.read();
        if (actual != c) {
            throw new ParseException(new StringBuffer().append("expected: '").append(c).append("' actual: '").append(actual == -1 ? "EOF" : String.valueOf((char) actual)).append('\'').toString(), this);
        }
    }

    /**
     * Adds text up to the delimiter (not taken) or the end of the input. Delimiter ' ' stops at any
     * white space or '>'. With resolveEntities, entities are decoded on the way.
     */
    public final void pushText(int delimiter, boolean resolveEntities) throws IOException, ParseException {
        int start = this.textPos;
        while (true) {
            int c = this.peek(0);
            if (c == -1 || c == delimiter || (delimiter == ' ' && (c < ' ' || c == '>'))) {
                break;
            }
            if (c == '&' && resolveEntities) {
                this.pushEntity();
            } else {
                this.push(this.read());
            }
        }
        // Only ever clears isWhitespace, never sets it.
        this.checkWhitespace(start);
    }

    /**
     * Reads a token starting with "<!" or "<?". CDATA content is added to the text and gives 5;
     * comments give 9 and other processing instructions 8, their content kept only with push. The
     * xml declaration and "<!DOCTYPE ...>" give 998.
     */
    public final int parseSpecial(boolean push) throws IOException, ParseException {
        this.read();
        int result;
        String end;
        if (this.read() == '?') {
            String target = this.readName();
            // Compared in lower case, so "XML" also counts as the declaration.
            if ("xml".equals(target.toLowerCase())) {
                this.parseStartTag(true);
                return 998;
            }
            result = 8;
            end = "?>";
        } else if (this.peek(0) == '-') {
            this.read();
            this.expect('-');
            result = 9;
            end = "-->";
        } else if (this.peek(0) == '[') {
            // The '[' is still unread, so all seven characters of "[CDATA[" are expected; any
            // other text throws.
            for (int i = 0; i < 7; i++) {
                this.expect("[CDATA[".charAt(i));
            }
            result = 5;
            end = "]]>";
        } else {
            result = 998;
            end = ">";
        }

        int start = this.textPos;
        int len = end.length();
        while (true) {
            int c = this.read();
            if (c == -1) {
                throw new ParseException("Unexpected EOF", this);
            }
            this.push(c);
            // Each character tests the tail of the new text against end. The length check keeps a
            // match from reaching into text collected before start.
            if (this.textPos - start >= len && new String(this.textBuf, this.textPos - len, len).equals(end)) {
                break;
            }
        }
        this.textPos -= len;
        // CDATA is always kept as text, whatever push says.
        if (result == 5) {
            this.checkWhitespace(start);
        } else if (!push) {
            this.textPos = start;
        }
        return result;
    }

    /**
     * Reads "&name;" and adds its replacement: numeric ones by code, others through entityMap, and
     * nbsp as U+00A0. An unknown name, or one without ';', stays as written.
     */
    public final void pushEntity() throws IOException, ParseException {
        int start = this.textPos;
        // The '&' goes first; code skips it at start + 1.
        this.push(this.read());
        // '#' is accepted at any place, so "#x41" is read as one code.
        while (this.peek(0) == '#' || isNameChar(this.peek(0))) {
            this.push(this.read());
        }
        String code = new String(this.textBuf, start + 1, this.textPos - start - 1);
        // Without ';' the text stays as read: "&amp " keeps "&amp".
        if (this.peek(0) == ';') {
            this.read();
            // entityMap must be set before any entity; its entries win over nbsp and numeric
            // codes.
            String value = (String) this.entityMap.get(code);
            if (value == null && code.equals("nbsp")) {
                value = "\u00a0";
            }
            if (value == null && code.startsWith("#")) {
                try {
                    if (code.startsWith("#x") || code.startsWith("#X")) {
                        value = String.valueOf((char) Integer.parseInt(code.substring(2), 16));
                    } else {
                        // The cast keeps the low 16 bits: "&#65;" gives 'A', and so does
                        // "&#65601;".
                        value = String.valueOf((char) Integer.parseInt(code.substring(1)));
                    }
                } catch (NumberFormatException e) {}
            }
            if (value != null) {
                this.textPos = start;
                for (int i = 0; i < value.length(); i++) {
                    this.push(value.charAt(i));
                }
            } else {
                // The ';' was consumed, so it is put back to keep the entity as written.
                this.push(';');
            }
        }
        this.checkWhitespace(start);
    }

    public final String getText() {
        return new String(this.textBuf, 0, this.textPos);
    }

    public final String getPosition() {
        return new StringBuffer().append(this.line).append(':').append(this.column).toString();
    }

    /**
     * Reports a fault that parsing survives, such as an end tag that does not match; it never
     * throws. Faults that stop parsing throw ParseException where they are found.
     */
    public final void reportError(String message) {
        System.err.println(new StringBuffer().append(message).append(" (position:").append(this.getPosition()).append(')').toString());
    }

    private int peek(int pos) throws IOException {
        while (pos >= this.peekCount) {
            if (this.srcPos >= this.srcCount) {
                this.srcCount = this.reader.read(this.srcBuf, 0, this.srcBuf.length);
                this.srcPos = 0;
            }
            // Once the reader reports the end, -1 is buffered, and each later peek asks the reader
            // again.
            this.peekBuf[this.peekCount++] = this.srcCount <= 0 ? -1 : this.srcBuf[this.srcPos++];
        }
        return this.peekBuf[pos];
    }

    private void push(int c) {
        if (this.textPos == this.textBuf.length) {
            char[] bigger = new char[this.textPos * 2];
            System.arraycopy(this.textBuf, 0, bigger, 0, this.textPos);
            this.textBuf = bigger;
        }
        this.textBuf[this.textPos++] = (char) c;
    }

    private void checkWhitespace(int start) {
        for (int i = start; i < this.textPos; i++) {
            if (this.textBuf[i] > ' ') {
                this.isWhitespace = false;
            }
        }
    }

    private static boolean isNameChar(int c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '_' || c == '-' || c == '.' || c == ':' || c > 0x7F;
    }

    private static String[] grow(String[] array, int size) {
        if (array.length >= size) {
            return array;
        }
        // 16 spare slots past the need save a copy for the next few entries.
        String[] bigger = new String[size + 16];
        System.arraycopy(array, 0, bigger, 0, array.length);
        return bigger;
    }
}
