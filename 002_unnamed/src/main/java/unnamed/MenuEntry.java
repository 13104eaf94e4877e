package unnamed;

/**
 * Plain data record for a menu entry.
 */
public final class MenuEntry
{

    public byte kind;
    public String title;
    int itemId;
}
