/*
 * A message screen whose two soft keys either start an update check or return to the home screen,
 * and both record the time in lastActionTime. Static fields hold the timeout chosen by
 * setTimeoutMode and a mode that the update choice sets to the home screen id.
 */
package unnamed;

public final class ScreenState extends MessageScreen {

    public static long lastActionTime = 0L;
    /**
     * The default equals the mode 1 value, 31 days in milliseconds.
     */
    public static long timeoutMillis = 2678400000L;
    public static int mode = 2;
    private static int timeoutMode = 1;

    public static void setTimeoutMode(final int timeoutMode) {
        ScreenState.timeoutMode = timeoutMode;
        // Mode 0 gives 7 days, mode 2 gives 93 days, and any other value 31 days.
        switch (timeoutMode) {
            case 0:
                ScreenState.timeoutMillis = 604800000L;
                break;
            default:
                ScreenState.timeoutMillis = 2678400000L;
                break;
            case 2:
                ScreenState.timeoutMillis = 8035200000L;
                break;
        }
    }

    public static int getTimeoutMode() {
        return ScreenState.timeoutMode;
    }

    public ScreenState(final String s, final String s2, final int n, final int n2) {
        super(s, s2, 0, 0, n, n2, 0);
    }

    public final void onShow() {
        MapCanvas.setSoftKeyIds(65546, 65547);
    }

    public final void onKeyPressed(final int n) {
        switch (n) {
            case 65546:
                ScreenState.lastActionTime = System.currentTimeMillis();
                ScreenState.mode = MapCanvas.getHomeScreenId();
                MapDownloader.startUpdateCheck();
                break;
            case 65547:
                ScreenState.lastActionTime = System.currentTimeMillis();
                MapCanvas.setScreenId(MapCanvas.getHomeScreenId());
                break;
            default:
                break;
        }
    }

    public final void tickAnimation() {
        final int keyAction;
        // The T9Tables lastKey and prevKey actions act as the home choice, and its timeoutMillis
        // action as the update choice. The parent tick runs in every case.
        if ((keyAction = MapCanvas.getKeyAction()) == T9Tables.lastKey || keyAction == T9Tables.prevKey) {
            this.onKeyPressed(65547);
        } else if (keyAction == T9Tables.timeoutMillis) {
            this.onKeyPressed(65546);
        }
        super.tickAnimation();
    }
}
