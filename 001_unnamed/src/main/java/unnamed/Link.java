package unnamed;

// Entry parsed from the third chunk of a /d<n> data resource
public final class Link
{
	/**
	 * Read in this order: time, a skipped boolean, from, to.
	 */
	public short time;
	public short from;
	public short to;
}
