/*
 * Three public shorts filled per record by ResourceTable.readCells.
 */
package unnamed;

public final class LinkRecord {

    public short fromStation;
    public short toStation;
    public short travelTime;

    public LinkRecord() {}
}
