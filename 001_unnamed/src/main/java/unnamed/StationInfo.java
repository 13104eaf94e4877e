package unnamed;

/**
 * Plain holder; the constructor stores the arrays it is given as they are.
 */
public final class StationInfo {
    public int index;
    public boolean transfer;
    public int lineId;
    public int time;
    public int platform;
    public int[][] links;
    public int[][] distances;
    public boolean open;
    public String label;

    public StationInfo(int index, boolean transfer, int lineId, int time, int platform, int[][] links, int[][] distances, boolean open, String label) {
        this.index = index;
        this.transfer = transfer;
        this.lineId = lineId;
        this.time = time;
        this.platform = platform;
        this.links = links;
        this.distances = distances;
        this.open = open;
        this.label = label;
    }
}
