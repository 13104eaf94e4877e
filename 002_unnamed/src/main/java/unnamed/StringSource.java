/*
 * Reader over a string's characters that advances a position with each read and returns -1 once
 * the text is used up.
 */
package unnamed;

import java.io.Reader;

public final class StringSource extends Reader {
   private int position;
   private char[] chars;

   public StringSource(String text) {
      this.chars = text.toCharArray();
      this.position = 0;
   }

   public final int read(char[] buffer, int offset, int length) {
      int count = Math.min(this.chars.length - this.position, length);
      if (count > 0) {
         System.arraycopy(this.chars, this.position, buffer, offset, count);
         this.position += count;
      } else if (length > 0) {
         // End of text is reported only for a non-zero request; asking for zero chars returns 0.
         count = -1;
      }

      return count;
   }

   public final void close() {
   }
}
