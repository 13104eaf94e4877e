/*
 * Plain record for one station; StationMenu filters on line and id, sorts by order and shows name.
 */
package unnamed;

public final class Station {
    public short id;
    public byte line;
    public String name;
    public String altName;
    public short mapX;
    public short mapY;
    public short labelX;
    public short labelY;
    public short labelWidth;
    public short labelHeight;
    public short order;
}
