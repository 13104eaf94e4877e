/*
 * Passes a URL to App.instance.platformRequest on its own thread and ignores any exception the
 * request throws.
 */
package unnamed;

import ru.yandex.metro.App;

final class LinkOpener extends Thread {
    private final String url;

    LinkOpener(String url) {
        this.url = url;
    }

    public final void run() {
        try {
            App.instance.platformRequest(this.url);
        } catch (Exception exception) {
            // errors are ignored
        }
    }
}
