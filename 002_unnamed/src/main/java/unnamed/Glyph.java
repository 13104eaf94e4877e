/*
 * Plain record: type byte, x/y shorts, byte data, shared static flags.
 */
package unnamed;

final class Glyph
{

	byte type;
	short x;
	short y;
	byte data[];
	static byte flags;
}
