package unnamed;

public final class TileInfo {

    public short fromStation;
    public short toStation;
    public short travelTime;

    public TileInfo() {}
}
