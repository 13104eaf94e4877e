/*
 * Lists the numbers 1 to 10 and preselects the count stored in RouteFinder. onShow rebuilds the
 * list and sets the soft keys each time the screen appears. Keys 65542 and 65543, or key action 8,
 * go through goBack, which stores the chosen row and saves settings. Key 65538, as a press or an
 * action, returns without saving. Exceptions during a tick are swallowed.
 */
package unnamed;

/**
 * Lets the user pick how many route variants are shown, from 1 to 10, and saves it on leaving.
 */
public final class RouteCountScreen extends Screen {
   private int selectedIndex;

   public RouteCountScreen(int width, int height) {
      super(0, 0, width, height, 2);
   }

   public final void onShow() {
      String title = "Показывать маршрутов";
      Object unused = null;
      this.header = title;
      this.showTitle = false;
      this.showSeparator = false;
      this.content = new ScrollList(this.x, this.y, this.width, this.height, false);
      // The stored route count is 1-based and the list index is 0-based.
      this.selectedIndex = RouteFinder.getInstance().getMaxRoutes() - 1;
      this.content.items.removeAllElements();

      for(int i = 0; i < 10; ++i) {
         TextItem item = new TextItem(String.valueOf(i + 1), 65543, 65538);
         this.content.addItem(item, 0);
      }

      // The list is filled before selecting, so the stored index refers to an existing row when
      // the count is 1 to 10.
      this.content.selectItem(this.selectedIndex, true);
      this.content.setFocus(true);
      this.content.layoutItems();
      MapCanvas.setSoftKeyIds(65543, 65538);
   }

   public final void onKeyPressed(int key) {
      switch(key) {
      case 65538:
         MapCanvas.setScreenId(this.backScreen);
         break;
      case 65542:
      case 65543:
         this.goBack();
      }

   }

   public final void tickAnimation() {
      try {
         switch(MapCanvas.getKeyAction()) {
         case 8:
            this.goBack();
            break;
         case 65538:
            MapCanvas.setScreenId(this.backScreen);
         }

         this.content.tickAnimation();
      } catch (Exception e) {
         ;
      }

   }

   private void goBack() {
      // For example, the fourth row, index 3, stores 4 routes. Settings are saved before the
      // screen switch, so the new count persists.
      RouteFinder.getInstance().setMaxRoutes(this.content.selectedIndex + 1);
      MetroUtils.saveSettings(true);
      MapCanvas.setScreenId(this.backScreen);
   }
}
