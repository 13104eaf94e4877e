package unnamed;

/**
 * Plain data record for a menu entry.
 */
public final class LineInfo
{

    public byte kind;
    public String title;
    /** line name in the form that follows "От"/"До" (the line record's third string) */
    public String genitiveName;
    int itemId;
}
