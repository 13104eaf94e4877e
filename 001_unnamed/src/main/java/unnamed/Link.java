package unnamed;

// Entry parsed from the third chunk of a /d<n> data resource
public final class Link
{
	/**
	 * Read in this order: id, a skipped boolean, width, height.
	 */
	public short id;
	public short width;
	public short height;
}
