/*
 * Reader over the characters of a String. read copies up to length characters from the current
 * position and returns how many it copied; at the end it returns -1, but 0 when length is 0.
 */
package unnamed;

import java.io.Reader;

public final class TextCharReader extends Reader {
    private char[] chars;
    private int pos;

    public TextCharReader(String text) {
        this.chars = text.toCharArray();
        this.pos = 0;
    }

    public final int read(char[] buffer, int offset, int length) {
        int count = this.chars.length - this.pos;
        if ((count = Math.min(count, length)) > 0) {
            System.arraycopy(this.chars, this.pos, buffer, offset, count);
            this.pos += count;
        } else if (length > 0) {
            count = -1;
        }

        return count;
    }

    public final void close() {
    }
}
