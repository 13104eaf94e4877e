package unnamed;

/**
 * Plain holder; the constructor stores the arrays it is given as they are.
 */
public final class StationInfo {
    public int index;
    public boolean fitted;
    public int tile;
    public int tileX;
    public int tileY;
    public int[][] segments;
    public int[][] labels;
    public boolean routeMode;
    public String key;

    public StationInfo(int index, boolean fitted, int tile, int tileX, int tileY, int[][] segments, int[][] labels, boolean routeMode, String key) {
        this.index = index;
        this.fitted = fitted;
        this.tile = tile;
        this.tileX = tileX;
        this.tileY = tileY;
        this.segments = segments;
        this.labels = labels;
        this.routeMode = routeMode;
        this.key = key;
    }
}
