package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;

import ru.yandex.metro.App;
import stubs.MapServer;

/** Part 002 against the map server stand-in (stubs/MapServer.java), reached through the JVM's proxy settings. */
public abstract class ServerJob {
    protected MapServer server;

    @Before
    public void newServer() throws Exception {
        // MapServer wants the root that holds data/ and stubs/, so these tests must run one
        // directory below it.
        server = new MapServer(new File(".."));
        // With delay 0 the body goes out in 256-byte chunks with no sleep between them, whatever
        // server.properties says.
        server.settings.setProperty("delay", "0");
    }

    @After
    public void stopServer() {
        // server may be null here: a test can null it to get the closed-port case, or the
        // constructor in newServer may have thrown.
        if (server != null) server.stop();
    }

    /** Starts the server (none if it is null: the proxy port is then a closed one) and points the proxy at it. */
    protected void proxy() throws Exception {
        int port;
        if (server != null) {
            port = server.start(0);
        } else {
            // The port was free a moment ago and is closed again, so nothing listens there and
            // requests through the proxy cannot connect.
            java.net.ServerSocket closed = new java.net.ServerSocket(0);
            port = closed.getLocalPort();
            closed.close();
        }
        // These are JVM-wide system properties and outlive the test, so every test that needs the
        // network calls proxy() again.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** A fresh phone with the server, App started on the splash screen. */
    protected void startApp() throws Exception {
        Phone.boot();
        proxy();
        Phone.start();
    }

    /** First launch: opens the first city, then the settings from the map's menu, and asks for updates there. */
    protected void checkForUpdates() throws Exception {
        // proxy() runs first so that the update request made at the end goes to this server's
        // port.
        proxy();
        Phone.openCity(0);
        Phone.choose(Phone.LEFT_SOFT, 65549);
        Phone.waitScreen(2);
        // Four DOWNs from row 0 (City) reach the fifth settings row, the update check; three reach
        // the update period row (UpdatePeriodTest).
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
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
        // This is a private static field read by name, so renaming errorMessage in MapDownloader
        // breaks this helper.
        final java.lang.reflect.Field f = MapDownloader.class.getDeclaredField("errorMessage");
        f.setAccessible(true);
        // The result of waitFor is ignored: after 10 s the field is returned even if it is still
        // null, and assertContains then fails on null.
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
        // The whole text is the failure message, so a mismatch shows what was actually on screen.
        assertTrue(text, text != null && text.indexOf(part) >= 0);
    }
}
