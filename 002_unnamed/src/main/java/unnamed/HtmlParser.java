package unnamed;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Lenient pull parser for the help, about and news texts and the server's startup reply. The
 * parsing is handed to kXML2 in relaxed mode, so unclosed tags and text outside a root element
 * parse. next() returns 1 end of document, 2 start tag, 3 end tag or 4 text, and sets name and
 * attrCount for the event.
 */
public final class HtmlParser {
   public String name;
   public int attrCount;
   private KXmlParser parser;

   public HtmlParser() {
      this.parser = new KXmlParser();
   }

   public final void parse(Reader reader) throws IOException {
      try {
         // Relaxed mode is set on each parse call, before the input is attached.
         this.parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
         this.parser.setInput(reader);
      } catch (XmlPullParserException e) {
         // Only the message is kept, so callers deal with a single IOException type, and the
         // original cause is lost.
         throw new IOException(e.getMessage());
      }
   }

   public final int next() throws IOException {
      int event;
      try {
         event = this.parser.next();
      } catch (XmlPullParserException e) {
         throw new IOException(e.getMessage());
      }

      // XmlPullParser gives a null name for text and end-of-document events, and an attribute
      // count of -1 outside start tags.
      this.name = this.parser.getName();
      this.attrCount = this.parser.getAttributeCount();
      return event;
   }

   public final String getText() {
      return this.parser.getText();
   }

   public final String getAttrName(int index) {
      return this.parser.getAttributeName(index);
   }

   public final String getAttrValue(int index) {
      return this.parser.getAttributeValue(index);
   }
}
