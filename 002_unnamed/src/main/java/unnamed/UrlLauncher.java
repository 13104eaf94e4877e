/*
 * When started, requests the platform to open a URL on a separate thread and ignores any exception
 * the request throws.
 */
package unnamed;

import ru.yandex.metro.App;

final class UrlLauncher extends Thread {
   private final String url;

   UrlLauncher(String url) {
      this.url = url;
   }

   public final void run() {
      try {
         App.instance.platformRequest(this.url);
      } catch (Exception e) {
         ;
      }

   }
}
