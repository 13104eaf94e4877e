package unnamed;

/**
 * A metro line as read from the first chunk of "/d<n>".
 */
public final class LineInfo {
    /**
     * LineMenu passes this id on as RouteData.selectedLine.
     */
    public int lineId;
    public String name;
}
