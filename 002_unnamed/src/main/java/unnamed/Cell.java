package unnamed;

/**
 * Plain data record.
 */
final class Cell
{

	byte type;
	short x;
	short y;
	byte data[];
	static byte flags;
}
