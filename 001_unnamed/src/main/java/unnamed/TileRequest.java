/*
 * Holds the parameters of one tile job in a single object: map index, tile number and position,
 * route and label box arrays, two flags and a key; the constructor stores each argument as given.
 */
package unnamed;

public final class TileRequest {
    public int mapIndex;
    public boolean fitted;
    public int tile;
    public int tileX;
    public int tileY;
    public int[][] routeBoxes;
    public int[][] labelBoxes;
    public boolean routeMode;
    public String key;

    public TileRequest(int mapIndex, boolean fitted, int tile, int tileX, int tileY, int[][] routeBoxes, int[][] labelBoxes, boolean routeMode, String key) {
        this.mapIndex = mapIndex;
        this.fitted = fitted;
        this.tile = tile;
        this.tileX = tileX;
        this.tileY = tileY;
        this.routeBoxes = routeBoxes;
        this.labelBoxes = labelBoxes;
        this.routeMode = routeMode;
        this.key = key;
    }
}
