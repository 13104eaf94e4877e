package unnamed;

/**
 * Plain data holder. The constructor stores the arrays and cache key by reference without copying
 * them.
 */
public final class Task {
    public int pakIndex;
    public boolean fitted;
    public int tileIndex;
    public int x;
    public int y;
    public int[][] segments;
    public int[][] transfers;
    public boolean routeMode;
    public Integer cacheKey;

    public Task(int pakIndex, boolean fitted, int tileIndex, int x, int y, int[][] segments, int[][] transfers, boolean routeMode, Integer cacheKey) {
        this.pakIndex = pakIndex;
        this.fitted = fitted;
        this.tileIndex = tileIndex;
        this.x = x;
        this.y = y;
        this.segments = segments;
        this.transfers = transfers;
        this.routeMode = routeMode;
        this.cacheKey = cacheKey;
    }
}
