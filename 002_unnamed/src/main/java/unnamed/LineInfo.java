package unnamed;

/**
 * One metro line of the city: its id, colour index and names.
 */
public final class LineInfo
{

    /**
     * LineMenu passes this to LabeledBar as its colour index.
     */
    public byte kind;
    public String title;
    /** line name in the form that follows "От"/"До" (the line record's third string) */
    public String genitiveName;
    int itemId;
}
