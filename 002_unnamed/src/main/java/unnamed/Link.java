/*
 * Holds a station number and a weight in two public fields set by the constructor.
 */
package unnamed;

public final class Link {
    public int station;
    public int weight;

    public Link(final int first, final int second) {
        this.station = first;
        this.weight = second;
    }
}
