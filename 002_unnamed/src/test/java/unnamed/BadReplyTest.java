package unnamed;

import org.junit.Test;

public class BadReplyTest extends ServerJob {
    /** A startup reply without a version number: "could not get version info" (59). */
    @Test
    public void replyWithoutVersionGives59() throws Exception {
        server.settings.setProperty("version", "");
        server.settings.setProperty("news.text", "");
        checkForUpdates();
        key(LEFT_SOFT);
        waitScreen(59);
        key(LEFT_SOFT);
        waitScreen(46);
    }
}
