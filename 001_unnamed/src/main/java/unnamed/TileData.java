package unnamed;

/**
 * Plain record with no behaviour. Fields are read and written directly by the code that uses it.
 */
final class TileData {
    byte kind;
    short column;
    short row;
    byte[] payload;
    static byte defaultKind;
}
