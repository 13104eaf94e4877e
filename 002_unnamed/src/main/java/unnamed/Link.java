package unnamed;

/**
 * Pair of ints; both fields are public and mutable.
 */
public final class Link {
    public int first;
    public int second;

    public Link(final int first, final int second) {
        this.first = first;
        this.second = second;
    }
}
