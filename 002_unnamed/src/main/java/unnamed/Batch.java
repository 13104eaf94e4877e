package unnamed;

import java.util.Vector;

public final class Batch {

    public int start;
    public int end;
    public int index;
    public Vector entries;

    Batch(Vector items, int position, int startIndex, int endIndex) {
        entries = items;
        index = position;
        start = startIndex;
        end = endIndex;
    }
}
