package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;

import ru.yandex.metro.App;
import stubs.MapServer;

/** Part 002 against the map server stand-in (stubs/MapServer.java), reached through the JVM's proxy settings. */
public abstract class ServerJob {
    static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    protected MapServer server;
    protected MIDlet app;

    @Before
    public void boot() throws Exception {
        server = new MapServer(new File(".."));
        server.settings.setProperty("delay", "0");
        Properties manifest = new Properties();
        manifest.setProperty("MIDlet-Version", "2.00");
        MidpHarness.boot(manifest);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Starts the server (none if it is null: the proxy port is then a closed one) and the app. */
    protected void startApp() throws Exception {
        int port;
        if (server != null) {
            port = server.start(0);
        } else {
            java.net.ServerSocket closed = new java.net.ServerSocket(0);
            port = closed.getLocalPort();
            closed.close();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        app = MidpHarness.start(App.class);
    }

    /** Presses a key and lets the app's frame loop see it. */
    protected void key(int code) throws Exception {
        MidpHarness.pressKey(app, code);
        final int frame = App.frameCount + 2;
        MidpHarness.waitFor(new MidpHarness.Condition() {
            public boolean ok() {
                return App.frameCount >= frame;
            }
        }, 3000);
    }

    protected static void waitScreen(final int id) throws Exception {
        MidpHarness.waitFor(new MidpHarness.Condition() {
            public boolean ok() {
                return MapCanvas.getScreenId() == id;
            }
        }, 10000);
        assertEquals(id, MapCanvas.getScreenId());
    }

    /** First launch: picks the first city, opens the settings from the map's menu and asks for updates there. */
    protected void checkForUpdates() throws Exception {
        startApp();
        waitScreen(9);
        key(FIRE);
        waitScreen(4);
        key(LEFT_SOFT);
        key(DOWN);
        key(FIRE);
        waitScreen(2);
        for (int row = 0; row < 4; row++) key(DOWN);
        key(FIRE);
    }

    protected static void waitExit() throws Exception {
        assertTrue("the app ends", MidpHarness.waitFor(new MidpHarness.Condition() {
            public boolean ok() {
                return App.exiting;
            }
        }, 5000));
    }

    /** Waits for the message that MapDownloader shows on its screen when a request fails. */
    protected static String shownError() throws Exception {
        final java.lang.reflect.Field f = MapDownloader.class.getDeclaredField("errorMessage");
        f.setAccessible(true);
        MidpHarness.waitFor(new MidpHarness.Condition() {
            public boolean ok() {
                try {
                    return f.get(null) != null;
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }, 10000);
        return (String) f.get(null);
    }

    protected static void assertContains(String part, String text) {
        assertTrue(text, text != null && text.indexOf(part) >= 0);
    }
}
