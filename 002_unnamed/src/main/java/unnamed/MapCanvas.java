/*
 * Runs the app's full-screen canvas: it keeps a state machine of integer screen ids, turns device
 * keys, typed characters and pointer events into the app's own key codes, and paints the current
 * screen with a two-button soft key bar beneath it. The constructor starts a thread running run(),
 * which does the one-time setup and then sets started; until then every input handler returns at
 * once. Each processFrame call applies any pending switch through applyScreenState, promotes held
 * keys to long presses, acts on the soft keys and ticks animations. Shared static state is guarded
 * by three locks: screenLock for the screen, popup and overlay, keyLock for the key fields, and
 * frameLock for the size and back buffer. On large displays sizeChanged draws everything at half
 * size into RenderThread's buffers, and paint then blits the scaled pixels instead of painting
 * directly.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.yandex.metro.App;

public final class MapCanvas extends Canvas implements Runnable {
    /**
     * Logical drawing size that every screen is laid out in; when the back buffer is in use it is
     * half the display size.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Height of the soft key bar: the font height plus 3, set by sizeChanged.
     */
    public static int softKeyBarHeight;
    /**
     * Y where the soft key bar starts; screens receive it as their height, and pointer presses
     * below it go to the soft keys.
     */
    public static int contentBottom;

    // ---- soft key labels ----
    private static KeyCode[] leftSoftKeys;
    /**
     * Filtered soft key items. Null means the key has no action, one item acts directly, and
     * several items open a popup menu.
     */
    private static KeyCode[] rightSoftKeys;

    // ---- screen state machine ----
    private static int currentScreenId;
    /**
     * Requested screen id; whenever it differs from currentScreenId, the next processFrame calls
     * applyScreenState to build that screen.
     */
    private static int nextScreenId;
    /**
     * Id shown before the last switch; the exit question returns to it, and sizeChanged uses it to
     * rebuild the current screen.
     */
    private static int previousScreenId;

    // ---- UI state ----
    private static int backScreenId = 4;
    private static Screen currentScreen;
    /**
     * Extra widget painted above the screen, such as the touch keyboard built by showOverlay.
     */
    private static Widget overlay;
    /**
     * Soft key menu shown while a soft key with several items is active; while it is open,
     * getSoftKeyAction reports close and select actions instead.
     */
    private static Popup popup;

    // ---- synchronization locks ----
    private static final Object screenLock = new Object();
    /**
     * Guards the layout and back buffer; it is always taken after screenLock, never before.
     */
    protected static final Object frameLock = new Object();

    // ---- app lifecycle ----
    protected static boolean paused;
    /**
     * True while the half-size back buffer and the render thread are in use.
     */
    protected static volatile boolean useBuffer;
    /**
     * Set once fonts are prepared; the splash draws the version text only after this.
     */
    private volatile boolean initialized;
    /**
     * Set at the end of run(); the key and pointer handlers ignore events until then.
     */
    private volatile boolean started;

    // ---- keyboard navigation state ----
    private static int longPressDelay;
    /**
     * The value for the current screen that longPressDelay goes back to when a popup closes.
     */
    private static int screenLongPressDelay;

    /**
     * Stays false until run() has prepared the font, so sizeChanged cannot lay out with an unready
     * font.
     */
    private volatile boolean sizeReady;
    /**
     * Last display size that sizeChanged handled; setting both to 0 forces the next call to
     * recompute.
     */
    private int lastWidth = 0;
    private int lastHeight = 0;
    /**
     * Render thread created the first time buffering is turned on and kept from then on.
     */
    private Thread renderThread;

    public static volatile boolean renderReady;
    /**
     * Dimensions paint uses when it blits RenderThread.scaledPixels.
     */
    protected static volatile int bufferHeight;
    protected static volatile int bufferWidth;

    /**
     * Time the splash started; processFrame leaves the splash 2500 ms after this.
     */
    private static long startTime;

    /**
     * Key code reported to screens for the current frame through getKeyAction.
     */
    private static volatile int pendingKey = 0;

    private static final Object keyLock = new Object();

    /**
     * Code of the most recently pressed key, set by dispatchKey.
     */
    private static int keyCode = 0;
    /**
     * Nonzero when a key was released or replaced since the last frame; processFrame then clears
     * the key state after the frame.
     */
    private static int lastKeyCode = 0;
    /**
     * 0 is no hold, 1 is a key held but not yet long, and 2 is a long press that is replayed every
     * frame.
     */
    private static int keyHoldState = 0;
    /**
     * Raw code of the held key, fed back through handleKey on each frame of a long press.
     */
    private static int heldRawKey;
    /**
     * Time of the last press, compared with longPressDelay.
     */
    private static long keyTime;

    // ---- pointer / touch state ----
    private static int pointerZone = 0;
    /**
     * Hash code of the widget that received the press; drags and releases reach that same widget
     * only, and it is set to -1 after release.
     */
    private static int pointerTarget;
    public static boolean pointerUsed;
    /**
     * Set by pointerDragged; pointerReleased sends a synthetic drag only if no real drag event
     * came.
     */
    private static boolean dragged;
    private static boolean pointerDown;
    private static int pointerX;
    private static int pointerY;

    /**
     * Goes full screen and starts the setup thread. currentScreenId -1 against nextScreenId 0
     * makes the first processFrame open the splash. contentBottom is only a provisional value
     * until sizeChanged measures the font.
     */
    public MapCanvas() {
        setFullScreenMode(true);
        currentScreenId = -1;
        nextScreenId = 0;
        setSoftKeyItems(null, null);
        paused = false;
        initialized = false;
        started = false;
        screenWidth = getWidth();
        screenHeight = getHeight();
        contentBottom = screenHeight - 10;
        longPressDelay = 600;
        new Thread(this).start();
    }

    /**
     * One-time setup on the background thread. The font is prepared first because sizeChanged
     * reads its height. Saved state is then loaded, the layout is done for the first time and the
     * platform profile is applied. Every step catches its own failures so that started is always
     * set.
     */
    public final void run() {
        try {
            BitmapFont.prepareStrings(
                    new String[]{
                            "\u041a\u0430\u043a\u043f\u0440\u043e\u0435\u0445\u0442\u044c\u041e\u0414",
                            "\u0412\u0421\u0445\u0435\u043c\u0430\u0442\u0440\u043e\u041d\u0441\u0439\u043a\u0438\u041f\u0449\u044c\u0410\u0432\u043d\u044f\u0437\u0434\u0447\u043b\u0443\u0444\u0412\u044b\u0431\u044e",
                            "\u0412\u044b\u0431\u0440\u0430\u0442\u044c\u041d\u0437\u0434",
                            "\u0412\u0435\u0440\u0441\u0438\u044f20."
                    },
                    new int[]{0x000000, 0x000000, 0xFFFFFF, 0x00A947},
                    new byte[]{1, 0, 1, 1},
                    0x200000L
            );
            // Lets the splash draw its version text from now on.
            initialized = true;
            try {
                // A failure while loading saved state is ignored so startup goes on.
                MetroUtils.loadState();
            } catch (Exception ignored) {
            } catch (Error ignored) {
            }
            
            // Must come before the sizeChanged call, which otherwise returns at once.
            sizeReady = true;
            sizeChanged(getWidth(), getHeight());
            Platform.applyPlatformProfile(Platform.getPlatform());
            // Touch support is assumed as soon as the device reports either pointer press or
            // pointer motion events.
            pointerUsed = hasPointerEvents() || hasPointerMotionEvents();
            dragged = false;
        } catch (Exception ignored) {
        } catch (Error ignored) {
        }
        
        // Set even when setup threw, so input is accepted and the splash can end.
        started = true;
        try {
            MetroUtils.recordStat(0);
        } catch (Exception ignored) {
        } catch (Error ignored) {
        }
    }

    /**
     * Estimated buffer memory: 4 bytes per int pixel times 5 on the logical size, e.g. a buffered
     * 240x400 gives 96000 << 2 = 384000, times 5 = 1920000 bytes; 0 when not buffered.
     */
    public static int getBufferBytes() {
        return useBuffer ? ((screenWidth * screenHeight) << 2) * 5 : 0;
    }

    /**
     * useBuffer is tested first because when buffered, screenWidth and screenHeight are already
     * halved and would fail the 350 test.
     */
    public static boolean isLargeScreen() {
        return useBuffer || (screenHeight >= 350 && screenWidth >= 350);
    }

    /**
     * Recomputes the layout for a display of w x h and then rebuilds the current screen at the new
     * size. It does nothing before run() sets sizeReady or when the size is unchanged. Buffering
     * is chosen when there are more than 90000 pixels, both sides are at least 350 or double zoom
     * was switched on, and the user has not switched double zoom off. For example 480x800 (384000
     * pixels) gives a logical 240x400 when no zoom setting exists, while 320x240 (76800) is always
     * drawn directly.
     */
    protected final void sizeChanged(int w, int h) {
        if (!sizeReady || (w == lastWidth && h == lastHeight)) return;

        synchronized (frameLock) {
            lastWidth = w;
            lastHeight = h;
            int pixels = w * h;
            boolean buffered = false;

            // large screens are drawn at half size and scaled up by the render thread
            if (pixels > 90000 && (((w >= 350 && h >= 350) || (MetroUtils.zoomConfigured && MetroUtils.doubleZoom)) && (!MetroUtils.zoomConfigured || MetroUtils.doubleZoom))) {
                try {
                    // Integer halving, so an odd display such as 481 wide gives 240.
                    screenWidth = w / 2;
                    screenHeight = h / 2;
                    // The buffers are reallocated only when the logical size changed, so a repeat
                    // call keeps the existing arrays.
                    if (RenderThread.backBuffer == null || RenderThread.backBuffer.getWidth() != screenWidth || RenderThread.backBuffer.getHeight() != screenHeight) {
                        // The old references are dropped before allocating so their memory can be
                        // reclaimed for the new arrays.
                        RenderThread.scaledPixels = null;
                        RenderThread.backBuffer = null;
                        RenderThread.backBuffer = Image.createImage(screenWidth, screenHeight);
                        try {
                            // scaledPixels holds the full display (w*h), sourcePixels the
                            // half-size logical frame.
                            RenderThread.scaledPixels = new int[pixels];
                            RenderThread.sourcePixels = new int[screenWidth * screenHeight];
                        } catch (Error e) {
                            MetroUtils.clearResourceCache();
                            ImageCache.evictEntries();
                            ImageCache.evictEntries();
                            System.gc();
                            try { Thread.sleep(100L); } catch (Exception ignored) {}
                            RenderThread.scaledPixels = new int[pixels];
                            RenderThread.sourcePixels = new int[screenWidth * screenHeight];
                        }
                    }
                    // The render thread is started only once; later size changes reuse it.
                    if (renderThread == null) {
                        renderThread = new Thread(new RenderThread(this));
                        renderThread.start();
                    }
                    // Set only after the buffers exist, since paint switches to blitting
                    // scaledPixels as soon as this is true.
                    useBuffer = true;
                    buffered = true;
                } catch (Exception ignored) {
                } catch (Error ignored) {
                }
            }
            // Direct drawing at the full display size; the buffers are dropped so their memory is
            // freed.
            if (!buffered) {
                useBuffer = false;
                screenWidth = w;
                screenHeight = h;
                RenderThread.backBuffer = null;
                RenderThread.scaledPixels = null;
                RenderThread.sourcePixels = null;
            }
            int fontH;
            // With font height 12 the bar is 15 pixels high.
            softKeyBarHeight = (fontH = BitmapFont.getFontHeight()) + 3;
            // A height of 0 means the font is not usable yet, so a bar of 22 pixels is used and
            // the stored size is cleared, which makes the next call with the same size recompute.
            if (fontH == 0) {
                softKeyBarHeight += 19;
                lastHeight = 0;
                lastWidth = 0;
            }
            contentBottom = screenHeight - softKeyBarHeight;
        }

        // Rebuilds the visible screen at the new size: the current id becomes the request again
        // and currentScreenId goes back to the previous id, so applyScreenState builds the same
        // screen anew and previousScreenId ends up unchanged. The splash (0) and the initial -1
        // are skipped.
        synchronized (screenLock) {
            if (currentScreenId != 0 && currentScreenId != -1) {
                nextScreenId = currentScreenId;
                currentScreenId = previousScreenId;
                applyScreenState();
            }
        }
    }

    public static boolean isBuffered() {
        return useBuffer;
    }

    /**
     * Builds the screen for nextScreenId; callers hold screenLock. Any popup is dropped and key
     * state and long-press delays are reset. The overlay survives only a switch from screen 16 to
     * 10 or 11. Some ids are actions rather than screens: they do their work, set a new
     * nextScreenId and return without changing currentScreenId, so the next frame applies the new
     * target. If anything throws, currentScreenId is left as it was and the switch is tried again
     * on the next frame.
     */
    private void applyScreenState() {
        popup = null;
        if (currentScreenId != 16 || (nextScreenId != 10 && nextScreenId != 11)) {
            hideOverlayView();
        }
        resetKeyState();
        longPressDelay = 600;
        screenLongPressDelay = 600;

        try {
            // Recorded before the switch so the exit question and sizeChanged can refer back to
            // it, including for the action ids that return early.
            previousScreenId = currentScreenId;
            switch (nextScreenId) {
                // Splash: no screen object is built; the start time fixes how long the splash
                // lasts, and the version comes from the MIDlet-Version property with a fixed
                // fallback when the lookup throws.
                case 0:
                    startTime = System.currentTimeMillis();
                    try {
                        App.version = App.instance.getAppProperty("MIDlet-Version");
                    } catch (Exception ignored) {
                        App.version = "2.00";
                    }
                    break;

                // Fixed help text shown in a message screen that returns to backScreenId.
                case 1:
                    currentScreen = new MessageScreen("\u041f\u043e\u043c\u043e\u0449\u044c",
                            "<b>\u041f\u0435\u0440\u0432\u044b\u0439 \u0441\u0442\u0430\u0440\u0442</b><br/>\u041f\u0440\u0438 \u043f\u0435\u0440\u0432\u043e\u043c \u0437\u0430\u043f\u0443\u0441\u043a\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u043f\u0440\u0435\u0434\u043b\u043e\u0436\u0438\u0442 \u0432\u044b\u0431\u0440\u0430\u0442\u044c \u0433\u043e\u0440\u043e\u0434, \u0441\u0445\u0435\u043c\u0430 \u043c\u0435\u0442\u0440\u043e \u043a\u043e\u0442\u043e\u0440\u043e\u0433\u043e \u0432 \u0434\u0430\u043b\u044c\u043d\u0435\u0439\u0448\u0435\u043c \u0431\u0443\u0434\u0435\u0442 \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u0442\u044c\u0441\u044f \u043f\u043e \u0443\u043c\u043e\u043b\u0447\u0430\u043d\u0438\u044e. \u0412\u044b\u0431\u0440\u0430\u0442\u044c \u0434\u0440\u0443\u0433\u043e\u0439 \u0433\u043e\u0440\u043e\u0434 \u043c\u043e\u0436\u043d\u043e \u0432 \u043c\u0435\u043d\u044e \"\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438\".<br/><br/><b>\u0420\u0430\u0431\u043e\u0442\u0430 \u0441\u043e \u0441\u0445\u0435\u043c\u043e\u0439</b><br/>\u0427\u0442\u043e\u0431\u044b \u0437\u0430\u0434\u0430\u0442\u044c \u043c\u0430\u0440\u0448\u0440\u0443\u0442 \u043d\u0430 \u0441\u0445\u0435\u043c\u0435, \u043f\u0440\u0438 \u043f\u043e\u043c\u043e\u0449\u0438 \u0434\u0436\u043e\u0439\u0441\u0442\u0438\u043a\u0430 \u0443\u043a\u0430\u0436\u0438\u0442\u0435 \u043d\u0443\u0436\u043d\u0443\u044e \u0441\u0442\u0430\u043d\u0446\u0438\u044e \u0438 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u043d\u0430 \u043a\u043d\u043e\u043f\u043a\u0443 \"\u041c\u0430\u0440\u0448\u0440\u0443\u0442\". \u041f\u043e\u0441\u043b\u0435 \u0442\u043e\u0433\u043e \u043a\u0430\u043a \u0441\u0442\u0430\u0440\u0442 \u0438 \u0444\u0438\u043d\u0438\u0448 \u0431\u0443\u0434\u0443\u0442 \u0432\u044b\u0431\u0440\u0430\u043d\u044b, \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0430 \u043f\u0440\u0435\u0434\u043b\u043e\u0436\u0438\u0442 \u043e\u043f\u0442\u0438\u043c\u0430\u043b\u044c\u043d\u044b\u0439 \u043c\u0430\u0440\u0448\u0440\u0443\u0442 \u043f\u0440\u043e\u0435\u0437\u0434\u0430. \u0427\u0442\u043e\u0431\u044b \u0437\u0430\u0434\u0430\u0442\u044c \u043d\u0430\u0447\u0430\u043b\u044c\u043d\u0443\u044e \u0438 \u043a\u043e\u043d\u0435\u0447\u043d\u0443\u044e \u0441\u0442\u0430\u043d\u0446\u0438\u0438 \u0438\u0437 \u0441\u043f\u0438\u0441\u043a\u0430, \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \"\u0417\u0430\u0434\u0430\u0442\u044c \u043c\u0430\u0440\u0448\u0440\u0443\u0442\" (\u0432 \u043c\u0435\u043d\u044e \"\u041c\u0430\u0440\u0448\u0440\u0443\u0442\" \u0438\u043b\u0438 \u043a\u043d\u043e\u043f\u043a\u043e\u0439 \"#\"). \u0414\u043b\u044f \u0431\u044b\u0441\u0442\u0440\u043e\u0433\u043e \u043f\u043e\u0438\u0441\u043a\u0430 \u0441\u0442\u0430\u043d\u0446\u0438\u0438 \u043d\u0430 \u0441\u0445\u0435\u043c\u0435 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \"*\" \u0438\u043b\u0438 \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \"\u041f\u043e\u0438\u0441\u043a \u0441\u0442\u0430\u043d\u0446\u0438\u0438\" \u0432 \u043c\u0435\u043d\u044e \"\u041c\u0430\u0440\u0448\u0440\u0443\u0442\".<br/><br/><b>\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438</b><br/>1) \"\u0413\u043e\u0440\u043e\u0434\" \u2013 \u0432\u044b\u0431\u043e\u0440 \u0433\u043e\u0440\u043e\u0434\u0430 \u0434\u043b\u044f \u0440\u0430\u0431\u043e\u0442\u044b \u0441 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u043e\u043c;<br/>2) \"\u041f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u0442\u044c \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u043e\u0432\" - \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u043c\u0430\u043a\u0441\u0438\u043c\u0430\u043b\u044c\u043d\u043e\u0433\u043e \u0447\u0438\u0441\u043b\u0430 \u0432\u0430\u0440\u0438\u0430\u043d\u0442\u043e\u0432 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u043e\u0432;<br/>3) \"\u0423\u043c\u043d\u044b\u0439 \u0432\u0432\u043e\u0434\" - \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0430\u044f \u043f\u043e\u0434\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u0431\u0443\u043a\u0432 \u0438\u0437 \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u0439 \u0441\u0442\u0430\u043d\u0446\u0438\u0439 \u043f\u043e \u043d\u0430\u0436\u0430\u0442\u0438\u044e \u0446\u0438\u0444\u0440\u043e\u0432\u044b\u0445 \u043a\u043d\u043e\u043f\u043e\u043a;<br/>4) \"\u041f\u0435\u0440\u0438\u043e\u0434 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f\" - \u043f\u0435\u0440\u0438\u043e\u0434 \u043d\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u0439 \u043e \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0435 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0439 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b;<br/>5) \"\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435\" - \u043f\u043e\u0438\u0441\u043a \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0439 \u0434\u043b\u044f \u0442\u0435\u043a\u0443\u0449\u0435\u0439 \u0432\u0435\u0440\u0441\u0438\u0438 <font color=\"#FF0000\">\u041a</font>\u0430\u0440\u0442\u043e\u0433\u0440\u0430\u0444.\u041c\u0435\u0442\u0440\u043e.<br/><br/><b>\u0413\u043e\u0440\u044f\u0447\u0438\u0435 \u043a\u043b\u0430\u0432\u0438\u0448\u0438</b><br/>\"0\" - \u0412\u044b\u0445\u043e\u0434 \u0438\u0437 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f;<br/>\"#\" - \u0421\u0445\u0435\u043c\u0430 \u043c\u0435\u0442\u0440\u043e (\u0438\u0437 \u043c\u0435\u043d\u044e \u0433\u043e\u0440\u043e\u0434\u0430);<br/>\"*\" - \u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 (\u0438\u0437 \u0433\u043b\u0430\u0432\u043d\u043e\u0433\u043e \u043c\u0435\u043d\u044e \u0438 \u043c\u0435\u043d\u044e \u0432\u044b\u0431\u043e\u0440\u0430 \u0433\u043e\u0440\u043e\u0434\u0430), \u0432\u044b\u0431\u043e\u0440 \u043b\u0438\u043d\u0438\u0438 (\u0432 \u043c\u0435\u043d\u044e \u0432\u044b\u0431\u043e\u0440\u0430 \u0441\u0442\u0430\u043d\u0446\u0438\u0439).<br/><br/>\u0420\u0430\u0441\u0447\u0435\u0442 \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u043f\u0440\u043e\u0435\u0437\u0434\u0430 \u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d \u0434\u043b\u044f \u0441\u0445\u0435\u043c \u043c\u0435\u0442\u0440\u043e \u041c\u043e\u0441\u043a\u0432\u044b, \u0421\u0430\u043d\u043a\u0442-\u041f\u0435\u0442\u0435\u0440\u0431\u0443\u0440\u0433\u0430, \u041a\u0438\u0435\u0432\u0430, \u0425\u0430\u0440\u044c\u043a\u043e\u0432\u0430 \u0438 \u0415\u043a\u0430\u0442\u0435\u0440\u0438\u043d\u0431\u0443\u0440\u0433\u0430. \u0414\u043b\u044f \u041a\u0430\u0437\u0430\u043d\u0438, \u041d\u0438\u0436\u043d\u0435\u0433\u043e \u041d\u043e\u0432\u0433\u043e\u0440\u043e\u0434\u0430, \u041d\u043e\u0432\u043e\u0441\u0438\u0431\u0438\u0440\u0441\u043a\u0430, \u0421\u0430\u043c\u0430\u0440\u044b, \u0414\u043d\u0435\u043f\u0440\u043e\u043f\u0435\u0442\u0440\u043e\u0432\u0441\u043a\u0430 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b \u0442\u043e\u043b\u044c\u043a\u043e \u0441\u0445\u0435\u043c\u044b, \u0431\u0435\u0437 \u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e\u0441\u0442\u0438 \u0440\u0430\u0441\u0447\u0435\u0442\u0430 \u0432\u0440\u0435\u043c\u0435\u043d\u0438.<br/><br/>\u0412 \u043f\u043e\u0434\u0441\u0447\u0435\u0442\u0435 \u043e\u0431\u0449\u0435\u0433\u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0443\u0447\u0438\u0442\u044b\u0432\u0430\u0435\u0442\u0441\u044f \u0442\u043e\u043b\u044c\u043a\u043e \u0432\u0440\u0435\u043c\u044f \u043f\u0440\u043e\u0435\u0437\u0434\u0430 \u043c\u0435\u0436\u0434\u0443 \u0441\u0442\u0430\u043d\u0446\u0438\u044f\u043c\u0438 \u0438 \u043f\u0435\u0440\u0435\u0445\u043e\u0434\u0430 \u0441 \u043b\u0438\u043d\u0438\u0438 \u043d\u0430 \u043b\u0438\u043d\u0438\u044e. \u0412\u0440\u0435\u043c\u044f \u0441\u043f\u0443\u0441\u043a\u0430 \u043f\u043e \u044d\u0441\u043a\u0430\u043b\u0430\u0442\u043e\u0440\u0443 \u043f\u0440\u0438 \u0432\u0445\u043e\u0434\u0435 \u0432 \u043c\u0435\u0442\u0440\u043e \u0438 \u043f\u043e\u0434\u044a\u0435\u043c\u0430 \u043f\u0440\u0438 \u0432\u044b\u0445\u043e\u0434\u0435 \u043d\u0435 \u0443\u0447\u0438\u0442\u044b\u0432\u0430\u0435\u0442\u0441\u044f.<br/>",
                            0, 0, screenWidth, contentBottom, backScreenId);
                    break;

                case 16:
                    currentScreen = new RouteVariantsScreen(screenWidth, contentBottom);
                    break;

                case 3:
                    currentScreen = new MetroMenu(screenWidth, contentBottom, backScreenId);
                    break;

                // The line menus, station menus and search screens come in three families told
                // apart by their last argument (0, 1 or 2); each also passes another screen id,
                // e.g. 14 passes 12, 12 passes 10 and 10 passes 4.
                case 12:
                    currentScreen = new LineMenu(screenWidth, contentBottom, 10, 1);
                    break;

                case 22:
                    currentScreen = new RouteCountScreen(screenWidth, contentBottom);
                    break;

                case 26:
                    currentScreen = new MapDownloader(screenWidth, contentBottom, 9);
                    break;

                // News from the startup info: without a URL it is a plain message, and with one it
                // also offers target 34 and the actions 65564 and 65538. Either way the return
                // target is 46 when the info is marked selected, else ScreenState.mode, and the
                // settings are saved.
                case 32:
                    Record info = MapDownloader.getStartupInfo();
                    if (info.url.equals("")) {
                        currentScreen = new MessageScreen(
                                "\u041d\u043e\u0432\u043e\u0441\u0442\u0438", info.newsText, 0, 0, screenWidth, contentBottom,
                                MapDownloader.getStartupInfo().selected ? 46 : ScreenState.mode);
                    } else {
                        currentScreen = new MessageScreen(
                                "\u041d\u043e\u0432\u043e\u0441\u0442\u0438", info.newsText, 0, 0, screenWidth, contentBottom, 34,
                                MapDownloader.getStartupInfo().selected ? 46 : ScreenState.mode,
                                65564,
                                65538);
                    }
                    MetroUtils.saveSettings(true);
                    break;

                // Action: runs the loader with the startup info URL and waits, then requests the
                // exit state 20.
                case 34:
                    MetroUtils.runLoaderAndWait(MapDownloader.getStartupInfo().url);
                    nextScreenId = 20;
                    return;

                // Error message that returns to the map screen (4).
                case 53:
                    currentScreen = new MessageScreen("\u041e\u0448\u0438\u0431\u043a\u0430!",
                            "\u0421\u0432\u044f\u0437\u044c \u0441 \u0431\u0430\u0437\u043e\u0432\u043e\u0439 \u0441\u0442\u0430\u043d\u0446\u0438\u0435\u0439 \u043f\u043e\u0442\u0435\u0440\u044f\u043d\u0430.",
                            0, 0, screenWidth, contentBottom, 4);
                    break;

                case 14:
                    currentScreen = new StationMenu(screenWidth, contentBottom, 12, 1);
                    break;

                // ScreenState.mode is set before the city menu is built, so screens that return to
                // ScreenState.mode come back here.
                case 21:
                    ScreenState.mode = 21;
                    currentScreen = new CityMenu(0, 0, screenWidth, contentBottom, 2);
                    break;

                // Map screen; both delays drop to 50 ms so a held key becomes a long press and
                // repeats almost at once.
                case 4:
                    longPressDelay = 50;
                    screenLongPressDelay = 50;
                    currentScreen = new MapView(screenWidth, contentBottom);
                    break;

                case 10:
                    currentScreen = new StationSearchScreen(screenWidth, contentBottom, 4, 1);
                    break;

                // Exit question: yes leads to 20, no returns to the screen shown before the
                // question.
                case 19:
                    currentScreen = new QuestionScreen("\u0412\u044b\u0445\u043e\u0434",
                            "\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b?", screenWidth, contentBottom, 20, previousScreenId);
                    break;

                // Sets the exit flag; no screen is built, though currentScreenId still becomes 20.
                case 20:
                    App.exiting = true;
                    break;

                case 17:
                    currentScreen = new RouteDetailsScreen(screenWidth, contentBottom);
                    break;

                // Download question: yes opens the downloader (26), no goes to the city menu (9).
                case 27:
                    currentScreen = new QuestionScreen("\u0421\u043a\u0430\u0447\u0430\u0442\u044c",
                            "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f \u043a \u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0443?",
                            screenWidth, contentBottom, 26, 9);
                    break;

                // Action: runs the loader on the update address with the current version appended,
                // then requests exit.
                case 31:
                    MetroUtils.runLoaderAndWait(new StringBuffer().append("http://m.metro.example/ymetro/?ver=").append(App.version).toString());
                    nextScreenId = 20;
                    return;

                case 11:
                    currentScreen = new StationSearchScreen(screenWidth, contentBottom, 10, 0);
                    break;

                case 13:
                    currentScreen = new LineMenu(screenWidth, contentBottom, 11, 0);
                    break;

                case 15:
                    currentScreen = new StationMenu(screenWidth, contentBottom, 13, 0);
                    break;

                // City menu entered with mode 9, passing 20 as its other target.
                case 9:
                    ScreenState.mode = 9;
                    currentScreen = new CityMenu(0, 0, screenWidth, contentBottom, 20);
                    break;

                case 18:
                    currentScreen = new ScreenState("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435",
                            "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043d\u0430\u043b\u0438\u0447\u0438\u0435 \u043d\u043e\u0432\u043e\u0439 \u0432\u0435\u0440\u0441\u0438\u0438 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b?", screenWidth, contentBottom);
                    break;

                // Update question: yes opens the downloader (29), which returns to
                // ScreenState.mode.
                case 28:
                    currentScreen = new QuestionScreen("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f",
                            "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f \u043a \u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0443?", screenWidth, contentBottom, 29, ScreenState.mode);
                    break;

                // The return target is 32 (news) when the startup info is valid, otherwise 46 or
                // ScreenState.mode as for screen 32.
                case 33:
                    currentScreen = new MessageScreen("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f",
                            "\u0423 \u0412\u0430\u0441 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430 \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u044f\u044f \u0432\u0435\u0440\u0441\u0438\u044f <font color=\"#FF0000\">\u041a</font>\u0430\u0440\u0442\u043e\u0433\u0440\u0430\u0444.\u041c\u0435\u0442\u0440\u043e.",
                            0, 0, screenWidth, contentBottom,
                            MapDownloader.getStartupInfo().isValid() ? 32 : (MapDownloader.getStartupInfo().selected ? 46 : ScreenState.mode),
                            -1, 65537, 0xFFFF);
                    break;

                // Action: turns smart input on, goes back to settings (2) and saves; screen 36
                // leads here on yes.
                case 37:
                    boolean temp = true;
                    MetroUtils.smartInput = temp;
                    nextScreenId = 2;
                    MetroUtils.saveSettings(true);
                    return;

                // Action: turns smart input off, the no answer of screen 36.
                case 38:
                    boolean temp2 = false;
                    MetroUtils.smartInput = temp2;
                    nextScreenId = 2;
                    MetroUtils.saveSettings(true);
                    return;

                // The startup info title is parsed as a version number, e.g. "215" is shown as
                // 2.15; yes leads to 31. If parsing fails, no question is shown and the request
                // moves to 46 or ScreenState.mode.
                case 30:
                    try {
                        int startupVersion = Integer.parseInt(MapDownloader.getStartupInfo().title);
                        String updateMsg = new StringBuffer()
                                .append("\u0414\u043b\u044f \u0441\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u044f \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430 \u043d\u043e\u0432\u0430\u044f \u0432\u0435\u0440\u0441\u0438\u044f \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f.<br/>\u0412\u044b \u0436\u0435\u043b\u0430\u0435\u0442\u0435 \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0432\u0430\u0448\u0443 \u0432\u0435\u0440\u0441\u0438\u044e \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0434\u043e \u0432\u0435\u0440\u0441\u0438\u0438 ")
                                .append(startupVersion / 100).append(".").append(startupVersion % 100).append("?")
                                .toString();
                        currentScreen = new QuestionScreen("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f",
                                updateMsg, screenWidth, contentBottom, 31,
                                MapDownloader.getStartupInfo().isValid() ? 32 : (MapDownloader.getStartupInfo().selected ? 46 : ScreenState.mode));
                        break;
                    } catch (Exception ignored) {
                        int fallback = (MapDownloader.getStartupInfo().selected ? 46 : ScreenState.mode);
                        nextScreenId = fallback;
                        return;
                    }

                case 36:
                    currentScreen = new QuestionScreen("\u0423\u043c\u043d\u044b\u0439 \u0432\u0432\u043e\u0434",
                            "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c \u0443\u043c\u043d\u044b\u0439 \u0432\u0432\u043e\u0434 \u0434\u043b\u044f \u043f\u043e\u0438\u0441\u043a\u0430 \u0441\u0442\u0430\u043d\u0446\u0438\u0439?", screenWidth, contentBottom, 37, 38);
                    break;

                case 24:
                    currentScreen = new LineMenu(screenWidth, contentBottom, 23, 2);
                    break;

                case 25:
                    currentScreen = new StationMenu(screenWidth, contentBottom, 24, 2);
                    break;

                // About screen with fixed text that returns to backScreenId.
                case 35:
                    currentScreen = new AboutScreen("<b>\u041e \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0435</b><br/><b><font color=\"#00A947\">\u0412\u0435\u0440\u0441\u0438\u044f 2.00 (259)</font></b><br/>\u043e\u0442 30 \u043c\u0430\u0440\u0442\u0430 2009 \u0433\u043e\u0434\u0430<br/><br/><font color=\"#939393\">\u00a9 2009 \u041a\u0430\u0440\u0442\u043e\u0433\u0440\u0430\u0444</font><br/><font color=\"#939393\">\u0414\u043b\u044f \u0440\u0430\u0441\u0447\u0435\u0442\u0430 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u043e\u0432 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u044b \u0434\u0430\u043d\u043d\u044b\u0435 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b MMetro \u00a9 \u0418\u0432\u0430\u043d \u041f\u0435\u0442\u0440\u043e\u0432</font>",
                            screenWidth, contentBottom, backScreenId);
                    break;

                case 29:
                    currentScreen = new MapDownloader(screenWidth, contentBottom, ScreenState.mode);
                    break;

                case 23:
                    currentScreen = new StationSearchScreen(screenWidth, contentBottom, 4, 2);
                    break;

                // Message that the city list was updated, returning to ScreenState.mode.
                case 46:
                    currentScreen = new MessageScreen("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f",
                            "\u0421\u043f\u0438\u0441\u043e\u043a \u0433\u043e\u0440\u043e\u0434\u043e\u0432 \u0431\u044b\u043b \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d.",
                            0, 0, screenWidth, contentBottom, ScreenState.mode,
                            -1, 65537, 0xFFFF);
                    break;

                // Action: switches double zoom on. If not yet buffered, the stored size is cleared
                // to force sizeChanged to re-layout; if buffering still fails (too few pixels or
                // no memory), the flags are reverted and screen 42 explains it. On success cached
                // images are invalidated because their scale changed, and the settings are saved.
                case 40:
                    MetroUtils.doubleZoom = true;
                    MetroUtils.zoomConfigured = true;
                    if (!useBuffer) {
                        lastHeight = lastWidth = 0;
                        sizeChanged(getWidth(), getHeight());
                        if (!useBuffer) {
                            MetroUtils.doubleZoom = false;
                            MetroUtils.zoomConfigured = false;
                            nextScreenId = 42;
                            return;
                        }
                    }
                    ImageCache.invalidate();
                    nextScreenId = 2;
                    MetroUtils.saveSettings(true);
                    return;

                // Action: switches double zoom off and re-lays out only if the buffer is currently
                // in use; sizeChanged then takes the direct path because zoom is configured off.
                case 41:
                    MetroUtils.zoomConfigured = true;
                    MetroUtils.doubleZoom = false;
                    if (useBuffer) {
                        lastHeight = lastWidth = 0;
                        sizeChanged(getWidth(), getHeight());
                    }
                    ImageCache.invalidate();
                    nextScreenId = 2;
                    MetroUtils.saveSettings(true);
                    return;

                case 42:
                    currentScreen = new MessageScreen("\u0414\u0432\u043e\u0439\u043d\u043e\u0439 \u043c\u0430\u0441\u0448\u0442\u0430\u0431",
                            "\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0443\u0432\u0435\u043b\u0438\u0447\u0435\u043d\u043d\u044b\u0439 \u043c\u0430\u0441\u0448\u0442\u0430\u0431 - \u043d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u043f\u0430\u043c\u044f\u0442\u0438.",
                            0, 0, screenWidth, contentBottom, 2);
                    break;

                // Double zoom question: yes goes to 40, no to 41.
                case 39:
                    currentScreen = new QuestionScreen("\u0414\u0432\u043e\u0439\u043d\u043e\u0439 \u043c\u0430\u0441\u0448\u0442\u0430\u0431",
                            "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c \u0443\u0432\u0435\u043b\u0438\u0447\u0435\u043d\u043d\u044b\u0439 \u043c\u0430\u0441\u0448\u0442\u0430\u0431?", screenWidth, contentBottom, 40, 41);
                    break;

                case 59:
                    currentScreen = new MessageScreen("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f",
                            "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044e \u043e \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0435\u0439 \u0432\u0435\u0440\u0441\u0438\u0438 <font color=\"#FF0000\">\u041a</font>\u0430\u0440\u0442\u043e\u0433\u0440\u0430\u0444.\u041c\u0435\u0442\u0440\u043e.",
                            0,
                            0,
                            screenWidth,
                            contentBottom,
                            MapDownloader.getStartupInfo().isValid() ? 32 : (MapDownloader.getStartupInfo().selected ? 46 : ScreenState.mode),
                            -1,
                            65537,
                            0xFFFF);
                    break;

                case 43:
                    currentScreen = new PeriodScreen(screenWidth, contentBottom);
                    break;

                case 2:
                    ScreenState.mode = 2;
                    currentScreen = new SettingsMenu(screenWidth, contentBottom, backScreenId);
                    break;

                // Any id not listed shows an error message naming that id.
                default:
                    currentScreen = new MessageScreen("\u041e\u0448\u0438\u0431\u043a\u0430!",
                            new StringBuffer().append("under construction ").append(nextScreenId).toString(),
                            0, 0, screenWidth, contentBottom, backScreenId);
                    break;
            }
            // The id is recorded only after the screen exists and onShow returned, so a throwing
            // constructor leaves the switch pending.
            if (currentScreen != null) currentScreen.onShow();
            currentScreenId = nextScreenId;
        } catch (Exception ignored) {
        }
    }

    /**
     * One step of the app: applies a pending screen switch, handles long presses and soft keys,
     * advances the splash timer or animations, and clears keys handled this frame. Everything runs
     * under screenLock, so painting never sees a half-built screen. It returns the paused flag and
     * does nothing while paused.
     */
    public final boolean processFrame() {
        if (!paused) {
            synchronized (screenLock) {
                try {
                    // Done first so this frame's input goes to the new screen.
                    if (currentScreenId != nextScreenId) applyScreenState();
                    long nowTime;
                    // A key held for longer than longPressDelay becomes a long press (state 2). From
                    // then on it is handled again on every frame until it is released.
                    if (keyHoldState == 1 && ((nowTime = System.currentTimeMillis()) - keyTime) > longPressDelay) {
                        keyHoldState = 2;
                    }
                    // Replays the held raw key on every frame of a long press.
                    if (keyHoldState == 2) handleKey(heldRawKey);
                    int releasedKey;
                    // The snapshot is taken under keyLock so the key that screens see through
                    // getKeyAction stays stable while input threads keep writing.
                    synchronized (keyLock) {
                        pendingKey = keyCode;
                        releasedKey = lastKeyCode;
                        softKeys:
                        if (pendingKey == T9Tables.offset || pendingKey == T9Tables.retryCount) {
                            boolean isLeft = pendingKey == T9Tables.offset;
                            int action;
                            // a soft key holding several items opens a popup instead of acting directly
                            if ((action = getSoftKeyAction(isLeft)) == 65536 || action == 65560) {
                                // keyLock is already held here; Java monitors are re-entrant, so
                                // this nested block only repeats the lock.
                                synchronized (keyLock) {
                                    longPressDelay = 600;
                                    if (popup == null) popup = new Popup(isLeft ? leftSoftKeys : rightSoftKeys, isLeft);
                                }
                            } else if (action != 65535) {
                                if (popup != null) {
                                    longPressDelay = screenLongPressDelay;
                                    if (action == 65538) {
                                        popup = null;
                                        pendingKey = 0;
                                        break softKeys;
                                    }
                                    action = popup.getSelectedCommand();
                                    popup = null;
                                }
                                if (action != 65535 && currentScreen != null) {
                                    try {
                                        currentScreen.onKeyPressed(action);
                                    } catch (Exception ignored) {
                                    } catch (Error ignored) {
                                    }
                                }
                            }
                            // Consumes the soft key so it is not handled again on the next frame.
                            resetKeyState();
                        }
                    }
                    // The splash ends 2500 ms after it began, and only once run() has finished. A
                    // first launch or a negative current pak (getCurrentPak below 0) leads to the
                    // city menu 9, an expired sync to screen 18, and otherwise to getHomeScreenId.
                    if (currentScreenId == 0) {
                        if (started && (nowTime = System.currentTimeMillis()) - startTime >= 2500L) {
                            nextScreenId = !App.firstLaunch && ResourceTable.getCurrentPak() >= 0
                                    ? (App.syncExpired
                                            ? 18
                                            : getHomeScreenId())
                                    : 9;
                        }
                    } else if (popup != null) {
                        popup.tickAnimation();
                    } else if (currentScreen != null) {
                        currentScreen.tickAnimation();
                    }
                    // A press and its release are dispatched together, so a key is seen for one
                    // frame and then cleared here; keyCode is kept only if a newer key replaced it
                    // meanwhile.
                    synchronized (keyLock) {
                        if (releasedKey != 0) {
                            if (keyCode == releasedKey) keyCode = 0;
                            pendingKey = lastKeyCode = 0;
                        }
                    }
                    // Drops key state before a switch so a key meant for this screen does not
                    // reach the next one.
                    if (currentScreenId != nextScreenId) resetKeyState();
                } catch (Exception ignored) {
                } catch (Error ignored) {
                }
            }
        }
        return paused;
    }

    /**
     * Draws one frame at logical size. For ids 0 and below it draws the splash: a white
     * background, cached image 14 centred 10 pixels above the middle (anchor 3 is HCENTER |
     * VCENTER), and the version text below the logo or at the bottom. Otherwise it draws the
     * screen, the overlay, the soft key bar and lastly any popup above everything.
     */
    public final void paintScreen(Graphics g) {
        synchronized (screenLock) {
            try {
                if (currentScreenId <= 0) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    Image logo = ImageCache.loadImage(14);
                    boolean hasLogo;
                    if (logo != null) {
                        hasLogo = true;
                        g.drawImage(logo, screenWidth / 2, screenHeight / 2 - 10, 3);
                    } else {
                        hasLogo = false;
                    }
                    if (initialized && App.version != null) {
                        String versionStr = new StringBuffer().append("\u0412\u0435\u0440\u0441\u0438\u044f ")
                                .append(App.version)
                                .toString();
                        int textY;
                        int x = (screenWidth - BitmapFont.stringWidth(versionStr, (byte) 1)) / 2 + 2;
                        if (hasLogo) {
                            // Places the text just under the centred logo, shifted up by the same
                            // 10 pixels as the logo.
                            textY = ((screenHeight + logo.getHeight()) / 2 + 2) - 10;
                        } else {
                            textY = screenHeight - BitmapFont.getFontHeight();
                        }
                        BitmapFont.drawString(g, versionStr, x, textY, 0x00A947, (byte) 1);
                    }
                } else {
                    if (currentScreen != null) currentScreen.paint(g);
                    if (overlay != null) overlay.paint(g);
                    // Each button is half the width less 2; for a width of 240 that is 118, with
                    // the right button at x = 240 - 118 - 1 = 121.
                    int btnWidth = (screenWidth / 2) - 2;
                    int rightBtnX = (screenWidth - btnWidth) - 1;
                    int leftAction = getSoftKeyAction(true);
                    int rightAction = getSoftKeyAction(false);
                    // The long label is used only when it fits in the button width less 2;
                    // otherwise the short label is used.
                    boolean showFullLeft = BitmapFont.stringWidth(getKeyLabel(leftAction, true), (byte) 1) < btnWidth - 2;
                    boolean showFullRight = BitmapFont.stringWidth(getKeyLabel(rightAction, true), (byte) 1) < btnWidth - 2;
                    String leftLabel = getKeyLabel(leftAction, showFullLeft);
                    String rightLabel = getKeyLabel(rightAction, showFullRight);
                    // The bar is cleared with its own clip because screens may leave the clip set
                    // to their content area.
                    g.setClip(0, contentBottom, screenWidth, softKeyBarHeight);
                    g.setColor(16777215);
                    g.fillRect(0, contentBottom, screenWidth, softKeyBarHeight);
                    if (leftAction != 65535) {
                        drawButton(g, leftLabel, -1, contentBottom, btnWidth, softKeyBarHeight, 0);
                    }
                    if (rightAction != 65535) {
                        drawButton(g, rightLabel, rightBtnX, contentBottom, btnWidth, softKeyBarHeight, 1);
                    }
                    if (popup != null) {
                        // The clip is widened so the popup can extend over both the content and
                        // the bar.
                        g.setClip(0, 0, screenWidth, screenHeight);
                        popup.paint(g);
                    }
                }
            } catch (Exception ignored) {
            } catch (Error ignored) {
            }
        }
    }

    /**
     * Only records the request; the switch happens at the next processFrame.
     */
    public static void setScreenId(int id) {
        nextScreenId = id;
    }

    /**
     * Replaces both soft key lists. An open popup is closed first, together with the key state and
     * its raised delay, because it belongs to the old items.
     */
    public static void setSoftKeyItems(KeyCode[] leftItems, KeyCode[] rightItems) {
        synchronized (keyLock) {
            if (popup != null) {
                popup = null;
                resetKeyState();
                longPressDelay = screenLongPressDelay;
            }
            leftSoftKeys = filterKeyItems(leftItems);
            rightSoftKeys = filterKeyItems(rightItems);
        }
    }

    /**
     * Same as setSoftKeyItems but with one item per key, built by KeyCode.single.
     */
    public static void setSoftKeyIds(int leftKeyId, int rightKeyId) {
        synchronized (keyLock) {
            if (popup != null) {
                popup = null;
                resetKeyState();
                longPressDelay = screenLongPressDelay;
            }
            leftSoftKeys = KeyCode.single(leftKeyId);
            rightSoftKeys = KeyCode.single(rightKeyId);
        }
    }

    /**
     * Drops null items and items whose keyCode is 0xFFFF. It returns null when nothing is left and
     * the same array when all items are kept; e.g. [a, null, b with 0xFFFF] gives the new array
     * [a].
     */
    private static KeyCode[] filterKeyItems(KeyCode[] items) {
        if (items == null || items.length == 0) return null;
        int count = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].keyCode != 0xFFFF) count++;
        }
        if (count == 0) return null;
        if (count == items.length) return items;
        KeyCode[] result = new KeyCode[count];
        int idx = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].keyCode != 0xFFFF) {
                result[idx++] = items[i];
            }
        }
        return result;
    }

    public static int getScreenId() {
        return currentScreenId;
    }

    /**
     * Frees the shared resource and image caches, ignoring any failure; keyPressed calls it after
     * running out of memory.
     */
    public static void releaseResources() {
        try {
            MetroUtils.clearResourceCache();
            ImageCache.evictEntries();
        } catch (Exception ignored) {
        } catch (Error ignored) {
        }
    }

    /**
     * Called by the platform. When buffered it only copies RenderThread.scaledPixels to the
     * display. Otherwise it re-lays out if the display size no longer matches the logical size and
     * paints directly. The size check stays in the direct branch because when buffered the logical
     * size is always half the display size.
     */
    public final void paint(Graphics g) {
        try {
            // screenLock before frameLock, as the frame thread takes them when screen 40 or 41
            // calls sizeChanged.
            synchronized (screenLock) {
                synchronized (frameLock) {
                    if (useBuffer) {
                        g.drawRGB(RenderThread.scaledPixels, 0, bufferWidth, 0, 0, bufferWidth, bufferHeight, false);
                    } else {
                        if (getWidth() != screenWidth || getHeight() != screenHeight) {
                            sizeChanged(getWidth(), getHeight());
                        }
                        paintScreen(g);
                    }
                }
            }
        } catch (Exception ignored) {
        } catch (OutOfMemoryError ignored) {
        } catch (Error ignored) {
        }
    }

    /**
     * Labels are indexed from 0xFFFF, so action 65538 reads row 3 of T9Tables.menuLabels; column 0
     * holds the long label and column 1 the short one.
     */
    private static String getKeyLabel(int action, boolean longLabel) {
        int labelIndex = (action - 0xFFFF);
        int colIndex = longLabel ? 0 : 1;
        return T9Tables.menuLabels[labelIndex][colIndex];
    }

    /**
     * Draws a button as an outer frame, an inner frame, a shaded right edge and a filled face.
     * align 0 puts the label 5 pixels from the left edge, and align 1 ends it 3 pixels from the
     * right edge.
     */
    private static void drawButton(Graphics g, String label, int x, int y, int width, int height, int align) {
        g.setColor(0);
        g.drawRect(x, y, width, height);
        g.setColor(10798501);
        g.drawRect(x + 1, y + 1, width - 2, height - 1);
        g.setColor(88321);
        g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
        g.setColor(167171);
        g.fillRect(x + 2, y + 2, width - 3, height - 2);
        if (align == 0) {
            BitmapFont.drawString(g, label, x + 5, y + 1, 0xFFFFFF, (byte) 1);
        } else if (align == 1) {
            int textW = BitmapFont.stringWidth(label, (byte) 1);
            BitmapFont.drawString(g, label, (x + width) - textW - 3, y + 1, 0xFFFFFF, (byte) 1);
        }
    }

    /**
     * For example 240x320 (76800 pixels) counts as large, while 128x160 (20480) with a pak that
     * has routes starts at menu 10.
     */
    public static int getHomeScreenId() {
        // Screens of 60000 pixels or more, or paks without a fitted map, select the pending map
        // mode. Screens of 25600 pixels or fewer with a pak that has routes start at menu 10 instead of the
        // map (4).
        boolean largeOrUnblocked = screenWidth * screenHeight >= 60000 || !ResourceTable.hasFittedMap(ResourceTable.getCurrentPak());
        MapView.setPendingMode(largeOrUnblocked, false);
        if (screenWidth * screenHeight <= 25600 && ResourceTable.hasRoutes(ResourceTable.getCurrentPak())) return 10;
        return 4;
    }

    /**
     * Input entry point for key presses, ignored until setup is done. Codes 1040 to 1103, the
     * Unicode Cyrillic letters, never start a hold, so typed letters do not repeat; any other key
     * starts one. keyTime is set after handleKey, so the hold is timed from when the press was
     * handled.
     */
    public final void keyPressed(int rawKey) {
        if (!started) return;
        try {
            if (rawKey >= 1040 && rawKey <= 1071 || rawKey >= 1072 && rawKey <= 1103) {
                keyHoldState = 0;
            } else {
                keyHoldState = 1;
            }
            heldRawKey = rawKey;
            handleKey(rawKey);
            keyTime = System.currentTimeMillis();
        } catch (Exception ignored) {
        } catch (OutOfMemoryError ignored) {
            // Running out of memory while handling a key frees the caches so the app can go on.
            releaseResources();
        } catch (Error ignored) {
        }
    }

    /**
     * Only ends the hold; the key itself was already dispatched in full when it was pressed.
     */
    public final void keyReleased(int rawKey) {
        keyHoldState = 0;
    }

    /**
     * Translates the raw code and dispatches press and release together, so a key counts as one
     * tap and holding it matters only through keyHoldState.
     */
    private void handleKey(int rawKey) {
        int mapped = translateKey(rawKey);
        dispatchKey(mapped, true);
        dispatchKey(mapped, false);
    }

    /**
     * Injects an app key code as a tap; pointer presses on the soft bar and typed characters use
     * it.
     */
    public static void pressKey(int keyCodeValue) {
        dispatchKey(keyCodeValue, true);
        dispatchKey(keyCodeValue, false);
    }

    /**
     * Code 0 is ignored, which drops keys translateKey could not map. A press moves the old code
     * into lastKeyCode and stores the new one; a soft key also cancels any hold, so soft keys
     * never repeat. A release marks lastKeyCode only if it matches the current key.
     */
    private static void dispatchKey(int keyCodeVal, boolean pressed) {
        if (keyCodeVal == 0) return;
        synchronized (keyLock) {
            if (pressed) {
                lastKeyCode = keyCode;
                keyCode = keyCodeVal;
                if (keyCodeVal == T9Tables.offset || keyCodeVal == T9Tables.retryCount) {
                    keyHoldState = 0;
                }
            } else if (keyCodeVal == keyCode) {
                lastKeyCode = keyCodeVal;
            }
        }
    }

    /**
     * The back key is the right soft key when its action is a back-like one, otherwise the left
     * when its action is, and 0x10008 when neither is.
     */
    private static int getBackKey() {
        return isBackAction(getSoftKeyAction(false)) ? T9Tables.retryCount : (isBackAction(getSoftKeyAction(true)) ? T9Tables.offset : 0x10008);
    }

    private static boolean isBackAction(int action) {
        return action == 65538 ||
                action == 65562 ||
                action == 65539 ||
                action == 65547 ||
                action == 65560 ||
                action == 65558;
    }

    /**
     * Maps a raw device code to an app code: 8 select, 1 up, 6 down, 2 left, 5 right (the MIDP
     * game action values), the two soft key codes, or a back key. Raw 10 (newline) selects and raw
     * 8 (backspace) goes back. Platforms with a known profile and T9 off are matched on the codes
     * stored in T9Tables; all others are matched on the key's name.
     */
    private int translateKey(int rawKey) {
        int original = rawKey;
        if (rawKey == 10) return 8;
        if (rawKey == 8) return getBackKey();
        if (Platform.getPlatform() > 0 && !T9Tables.isEnabled) {
            // Compared by absolute value, since the same key may be reported with either sign.
            if (Math.abs(rawKey) == Math.abs(T9Tables.offset)) return T9Tables.offset;
            if (Math.abs(rawKey) == Math.abs(T9Tables.retryCount)) return T9Tables.retryCount;
            if (rawKey == T9Tables.lastKey || rawKey == T9Tables.prevKey) return getBackKey();
            if (rawKey == T9Tables.timeoutMillis || rawKey == 10) return 8;
        } else {
            String keyName = "";
            try {
                // getKeyName can throw for unknown codes; the name then stays empty and no name
                // test matches.
                keyName = getKeyName(rawKey).toUpperCase();
            } catch (Exception ignored) {
            }
            // Order matters: select names are tested before the soft keys, and soft key names
            // before the plain directions, so a name holding both LEFT and SOFT maps to the left
            // soft key rather than to left.
            if (keyName.indexOf("SELECT") != -1 ||
                    keyName.indexOf("CENTER") != -1 ||
                    keyName.indexOf("\u0426\u0435\u043d\u0442\u0430\u043b\u044c\u043d\u0430\u044f") != -1 ||
                    keyName.indexOf("OK") != -1 ||
                    keyName.indexOf("SEND") != -1 ||
                    keyName.indexOf("FIRE") != -1 ||
                    keyName.indexOf("START") != -1 ||
                    keyName.indexOf("ENTER") != -1 ||
                    keyName.indexOf("TRACKBALL") != -1) {
                return 8;
            }
            if ((keyName.indexOf("SOFT") != -1 && keyName.indexOf("1") != -1) ||
                    keyName.indexOf("\u041b\u0435\u0432\u0430\u044f") != -1 ||
                    keyName.indexOf("LEFT") != -1 && (keyName.indexOf("SOFT") != -1 || keyName.indexOf("SK") != -1)) {
                return T9Tables.offset;
            }
            if ((keyName.indexOf("SOFT") != -1 && (keyName.indexOf("2") != -1 || keyName.indexOf("4") != -1)) ||
                    keyName.indexOf("\u041f\u0440\u0430\u0432\u0430\u044f") != -1 ||
                    keyName.indexOf("RIGHT") != -1 && (keyName.indexOf("SOFT") != -1 || keyName.indexOf("SK") != -1)) {
                return T9Tables.retryCount;
            }
            if (keyName.indexOf("CLEAR") != -1 || keyName.indexOf("BACKSPACE") != -1) {
                return getBackKey();
            }
            if (keyName.indexOf("UP") != -1 || keyName.indexOf("NAVI-UP") != -1 || keyName.indexOf("UP ARROW") != -1) {
                return 1;
            }
            if (keyName.indexOf("DOWN") != -1 || keyName.indexOf("NAVI-DOWN") != -1 || keyName.indexOf("DOWN ARROW") != -1) {
                return 6;
            }
            if (keyName.indexOf("LEFT") != -1) return 2;
            if (keyName.indexOf("RIGHT") != -1) return 5;
        }
        // Digits, '*', '#', space and ASCII or Cyrillic letters keep their raw code for text
        // entry; every other key becomes its game action, 0 when there is none, and dispatchKey
        // then drops it.
        int gameAction = 0;
        try {
            gameAction = getGameAction(rawKey);
        } catch (Exception ignored) {
        }
        if (!(original == 48 || original == 49 || original == 50 || original == 51 ||
                original == 52 || original == 53 || original == 54 || original == 55 ||
                original == 56 || original == 57 || original == 42 || original == 35 ||
                (original >= 1072 && original <= 1103) || (original >= 97 && original <= 122) ||
                original == 32 || (original >= 1040 && original <= 1071) ||
                (original >= 65 && original <= 90))) {
            return gameAction;
        }
        return original;
    }

    /**
     * Key code for the current frame as set by processFrame, or 0 if no key arrived.
     */
    public static int getKeyAction() {
        return pendingKey;
    }

    /**
     * Ends any hold and clears the codes; pendingKey is cleared only when a key is active.
     */
    private static void resetKeyState() {
        synchronized (keyLock) {
            keyHoldState = 0;
            if (keyCode != 0) {
                keyCode = pendingKey = lastKeyCode = 0;
            }
        }
    }

    public static boolean isLongPress() {
        synchronized (keyLock) {
            return keyHoldState == 2;
        }
    }

    /**
     * 65535 means no item. One item gives its own code, and several give 0x10000 for the left key
     * or 0x10018 for the right, which processFrame takes as opening a popup. An open popup
     * overrides both with 0x10007 and 65538.
     */
    private static int getSoftKeyAction(boolean leftSoftKey) {
        KeyCode[] arr = leftSoftKey ? leftSoftKeys : rightSoftKeys;
        int action = 65535;
        if (arr != null && arr.length > 0) {
            action = arr.length == 1
                    ? arr[0].keyCode
                    : leftSoftKey
                            ? 0x10000
                            : 0x10018;
        }
        if (popup != null) {
            action = leftSoftKey ? 0x10007 : 65538;
        }
        return action;
    }

    /**
     * A press that comes while the previous one is still down ends that one first. Coordinates are
     * halved when buffered so they match the logical layout. The zone is chosen in priority order:
     * soft bar, popup, overlay, screen. A press on the soft bar acts as a soft key tap, and a
     * press on the screen closes any open popup.
     */
    protected final void pointerPressed(int x, int y) {
        if (!started) return;
        if (pointerDown) {
            pointerReleased(x, y);
        }
        if (useBuffer) {
            x /= 2;
            y /= 2;
        }
        pointerUsed = true;
        pointerDown = true;
        pointerX = x;
        pointerY = y;

        Widget screen = currentScreen;
        Widget p = popup;
        Widget o = overlay;

        // Strictly below contentBottom; the row at contentBottom itself still belongs to the
        // content.
        if (y > contentBottom) {
            pointerZone = x < screenWidth / 2 ? 1 : 2;
        } else if (p != null && MetroUtils.isInsideRect(x, y, p.getX(), p.getY(), p.getX() + p.getWidth2(), p.getY() + p.getHeight())) {
            pointerZone = 4;
        } else if (o != null && MetroUtils.isInsideRect(x, y, o.getX(), o.getY(), o.getX() + o.getWidth2(), o.getY() + o.getHeight())) {
            pointerZone = 5;
        } else if (screen != null && MetroUtils.isInsideRect(x, y, screen.getX(), screen.getY(), screen.getX() + screen.getWidth2(), screen.getY() + screen.getHeight())) {
            pointerZone = 3;
        } else {
            pointerZone = 0;
        }
        switch (pointerZone) {
            case 1:
                pressKey(T9Tables.offset);
                return;
            case 2:
                pressKey(T9Tables.retryCount);
                return;
            case 3:
                synchronized (screenLock) {
                    // The target is taken from currentScreen under the lock, so a screen switched
                    // in after the zone test gets this press, and drags and releases follow it.
                    pointerTarget = currentScreen.hashCode();
                    if (popup != null) {
                        popup = null;
                        longPressDelay = screenLongPressDelay;
                    }
                    currentScreen.onPointerPressed(x, y);
                }
                return;
            case 4:
                synchronized (screenLock) {
                    if (popup != null) {
                        pointerTarget = popup.hashCode();
                        popup.onPointerPressed(x, y);
                    }
                }
                return;
            case 5:
                synchronized (screenLock) {
                    if (overlay != null) overlay.onPointerPressed(x, y);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Delivers the release to the widget that got the press, compared by hashCode, then clears the
     * press. A squared movement above 16 counts as a drag, e.g. dx = 3 and dy = 3 give 18; if no
     * drag event arrived, one is sent first so the widget sees the movement.
     */
    protected final void pointerReleased(int x, int y) {
        if (!started) return;
        boolean wasSignificantlyMoved;
        if (useBuffer) {
            x /= 2;
            y /= 2;
        }
        pointerUsed = true;
        if (pointerDown) {
            wasSignificantlyMoved = (MetroUtils.square(pointerX - x) + MetroUtils.square(pointerY - y)) > 16;
            if (wasSignificantlyMoved && !dragged) {
                // pointerDragged takes display coordinates and halves them itself.
                pointerDragged(useBuffer ? x * 2 : x, useBuffer ? y * 2 : y);
                dragged = false;
            }
            switch (pointerZone) {
                case 3:
                    synchronized (screenLock) {
                        if (currentScreen != null && currentScreen.hashCode() == pointerTarget) {
                            currentScreen.onPointerReleased(x, y);
                        }
                    }
                    break;
                case 4:
                    synchronized (screenLock) {
                        if (popup != null && popup.hashCode() == pointerTarget) {
                            popup.onPointerReleased(x, y);
                        }
                    }
                    break;
                case 5:
                    synchronized (screenLock) {
                        if (overlay != null) overlay.onPointerReleased(x, y);
                    }
                    break;
            }
            pointerDown = false;
            pointerTarget = -1;
        }
    }

    /**
     * Forwards the drag to the pressed widget when it is still the same one; the overlay zone
     * receives it without that check.
     */
    protected final void pointerDragged(int x, int y) {
        if (!started) return;
        if (useBuffer) {
            x /= 2;
            y /= 2;
        }
        dragged = true;
        pointerUsed = true;
        if (pointerDown) {
            switch (pointerZone) {
                case 3:
                    synchronized (screenLock) {
                        if (currentScreen != null && currentScreen.hashCode() == pointerTarget) {
                            currentScreen.onPointerDragged(x, y);
                        }
                    }
                    return;
                case 4:
                    synchronized (screenLock) {
                        if (popup != null && popup.hashCode() == pointerTarget) {
                            popup.onPointerDragged(x, y);
                        }
                    }
                    return;
                case 5:
                    synchronized (screenLock) {
                        if (overlay != null) overlay.onPointerDragged(x, y);
                    }
                default:
            }
        }
    }

    public static boolean hasOverlayView() {
        synchronized (screenLock) {
            return overlay != null;
        }
    }

    /**
     * Builds the touch keyboard as a bordered, non-scrolling panel at x 4 and y top, sized to the
     * keyboard. The last keyboard argument grows with the width: max(-2, (width - 240) / 18) gives
     * 0 at 240, 4 at 320 and -2 at 176. An existing overlay is kept as it is, ignoring the new
     * arguments.
     */
    public static void showOverlay(int top, boolean digits, int layout) {
        synchronized (screenLock) {
            if (overlay == null) {
                ScrollList panel = new ScrollList(true);
                TouchKeyboard content;
                (content = new TouchKeyboard(App.screen, digits, layout, Math.max(-2, (screenWidth - 240) / 18))).setParent(panel);
                content.setBordered(false);
                panel.addItem(content, 0);
                panel.setX(4);
                panel.setY(top);
                panel.setWidth(content.getWidth2());
                panel.setHeight(content.getHeight());
                panel.keepSoftKeys = true;
                panel.setBordered(true);
                panel.showOverlay = true;
                panel.enabled = false;
                panel.layoutItems();
                overlay = panel;
            }
        }
    }

    public static void hideOverlayView() {
        synchronized (screenLock) {
            overlay = null;
        }
    }

    /**
     * Typed characters become taps: backspace maps to 0x10008, the same code getBackKey falls back
     * to, newline maps to select (8), and anything else keeps its character code.
     */
    public final void charTyped(char key) {
        int code;
        switch (key) {
            case '\b':
                code = 0x10008;
                break;
            case '\n':
                code = 8;
                break;
            default:
                code = key;
                break;
        }
        pressKey(code);
    }

    /**
     * Resumes frames and drops any key state left from before the canvas was hidden, so a stale
     * hold is not replayed.
     */
    public final void showNotify() {
        if (started) {
            resetKeyState();
        }
        paused = false;
    }

    /**
     * Stops processFrame and clears keys so a hold that began before hiding does not continue.
     */
    public final void hideNotify() {
        if (started) {
            resetKeyState();
        }
        paused = true;
    }

}
