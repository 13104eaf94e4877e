package unnamed;

public final class TileInfo {

    public short posX;
    public short posY;
    public short tileId;

    public TileInfo() {}
}
