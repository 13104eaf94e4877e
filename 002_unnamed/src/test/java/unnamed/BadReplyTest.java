package unnamed;

import org.junit.Test;

public class BadReplyTest extends ServerJob {
    /** A startup reply without a version number: "could not get version info" (59). */
    @Test
    public void replyWithoutVersionGives59() throws Exception {
        // Empty version and news values give a startup reply without a version.
        server.settings.setProperty("version", "");
        server.settings.setProperty("news.text", "");
        checkForUpdates();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(59);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(46);
    }
}
