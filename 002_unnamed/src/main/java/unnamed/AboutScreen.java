package unnamed;

/**
 * The "About" screen: HTML text under the logo; Back returns to back and '0' opens the exit
 * dialog.
 */
public final class AboutScreen extends MessageScreen {

   public AboutScreen(String text, int width, int height, int back) {
      // Passes no title and places the screen at 0,0 at full size.
      super(null, text, 0, 0, width, height, back);
   }
}
