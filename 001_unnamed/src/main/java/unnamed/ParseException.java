/*
 * Builds the message from the given text and, if present, the parser position: "bad tag" at 12
 * gives "bad tag (position:12) ".
 */
package unnamed;

public final class ParseException extends Exception
{
	public ParseException(String message, MarkupParser parser) {
		super(new StringBuffer().append((message == null) ? "" : (String.valueOf(message) + " ")).append((parser == null) ? "" : ("(position:" + parser.getPosition() + ") ")).append("").toString());

	}

	public final void printStackTrace() {
		super.printStackTrace();
	}
}
