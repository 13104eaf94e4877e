package unnamed;

/**
 * Plain data holder. The constructor stores the arrays and cache key by reference without copying
 * them.
 */
public final class Task {
    public int lineId;
    public boolean active;
    public int order;
    public int x;
    public int y;
    public int[][] segments;
    public int[][] transfers;
    public boolean loop;
    public Integer cacheKey;

    public Task(int lineId, boolean active, int order, int x, int y, int[][] segments, int[][] transfers, boolean loop, Integer cacheKey) {
        this.lineId = lineId;
        this.active = active;
        this.order = order;
        this.x = x;
        this.y = y;
        this.segments = segments;
        this.transfers = transfers;
        this.loop = loop;
        this.cacheKey = cacheKey;
    }
}
