/*
 * Plain data holder for one station: code, line, names, map position, label box, sort key, colour
 * and connections.
 */
package unnamed;

public final class StationRecord {
   public short stationCode;
   public byte lineId;
   public String stationName;
   public String genitiveName;
   public short x;
   public short y;
   public short labelLeft;
   public short labelTop;
   public short labelRight;
   public short labelBottom;
   public short sortOrder;
   public int labelColor;
   public int[] connections;
}
