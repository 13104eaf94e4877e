package unnamed;

/**
 * Time of the first settings save, in milliseconds; 0 until one is stored.
 */
public final class InstallInfo {
    /**
     * Static, so there is one value for the whole program.
     */
    public static long installTime;
}
