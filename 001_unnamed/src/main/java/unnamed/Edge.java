package unnamed;

/**
 * One direction of a route-graph link: the station it leads to and its cost in seconds.
 */
public final class Edge {
    public int to;
    public int weight;

    /**
     * No range checks: any station and weight are stored as given.
     */
    public Edge(int to, int weight) {
        this.to = to;
        this.weight = weight;
    }
}
