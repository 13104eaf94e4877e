/*
 * Screen that lists the stations of one line so the user can pick a route end or jump to a
 * station. onShow builds a two-line header and a content list of stations on
 * ResourceTable.pakVersion, leaves out the station RouteFinder already holds for the other end,
 * and sorts the rest by sortOrder. tickAnimation stores the selection and a packed state in static
 * fields, so a later onShow can restore the selection. mode picks the action on selection: 0 sets
 * the route target, 1 sets the origin, 2 stores the station's coordinates; each then switches
 * screen through MapCanvas.setScreenId.
 */
package unnamed;

import java.util.Vector;

public final class StationMenu extends Screen {
   private int mode;
   private static int lastSelectedIndex = 0;
   private static int lastState = 0;
   private int excludedStation;

   public StationMenu(int width, int height, int backScreen, int mode) {
      super(0, 0, width, height, backScreen);
      this.mode = mode;
   }

   public final void onShow() {
      this.showTitle = false;
      this.showSeparator = false;
      ScrollList headerList = new ScrollList(0, 0, this.width, defaultHeight << 1, true);
      String titleText = this.mode == 2 ? "Найти станцию" : "Как проехать";
      TextItem titleItem = new TextItem(titleText);
      titleItem.hide();
      titleItem.setBordered(false);
      String prefix;
      switch(this.mode) {
      case 0:
         prefix = "До";
         break;
      case 1:
         prefix = "От";
         break;
      case 2:
         prefix = "На";
         break;
      default:
         prefix = "";
      }

      String lineText = ResourceTable.findEntry(ResourceTable.pakVersion).genitiveName + " " + "линии";
      TextItem lineItem = new TextItem("<b>" + prefix + "</b> " + lineText, 2);
      headerList.addItem(titleItem, 0);
      headerList.addItem(lineItem, 0);
      headerList.layoutItems();
      this.header = headerList;
      this.content = new ScrollList(this.x, this.y, this.width, this.height - BitmapFont.getFontHeight() * 3, false);
      RouteFinder finder = RouteFinder.getInstance();
      // Choosing an origin (mode 1) hides the current target; modes 0 and 2 hide the current
      // origin, so one station cannot be picked for both ends.
      this.excludedStation = this.mode == 1 ? finder.getTarget() : finder.getOrigin();
      this.populateList(ResourceTable.pakVersion, this.excludedStation);
      this.content.layoutItems();
      // Restore the previous selection only if the list contents are unchanged.
      if (lastState != this.computeState()) {
         lastSelectedIndex = 0;
      }

      this.content.selectItem(lastSelectedIndex, true);
      this.content.setFocus(true);
   }

   public final void onKeyPressed(int key) {
      switch(key) {
      case 65538:
         // With a single entry in ResourceTable, back goes to a fixed screen per mode instead of
         // backScreen.
         if (ResourceTable.getEntries().size() == 1) {
            switch(this.mode) {
            case 0:
               MapCanvas.setScreenId(11);
               return;
            case 1:
               MapCanvas.setScreenId(10);
               return;
            case 2:
               MapCanvas.setScreenId(23);
               return;
            default:
               return;
            }
         }

         MapCanvas.setScreenId(this.backScreen);
         return;
      case 65543:
         this.openSelectedItem();
         return;
      default:
         return;
      }
   }

   public final void tickAnimation() {
      try {
         // Saved on every tick so the next onShow can tell whether the same list is being shown
         // again.
         lastState = this.computeState();
         lastSelectedIndex = this.content.selectedIndex;
         switch(MapCanvas.getKeyAction()) {
         case 8:
            this.openSelectedItem();
            break;
         case 48:
            MapCanvas.setScreenId(19);
            return;
         default:
            break;
         }

         this.content.tickAnimation();
      } catch (Exception e) {
      }
   }

   private void openSelectedItem() {
      // The selected list index picks the LineMarkerItem; populateList adds items in sorted order,
      // so indexes match that order.
      LineMarkerItem item = (LineMarkerItem)this.content.items.elementAt(this.content.selectedIndex);
      switch(this.mode) {
      case 0:
         RouteFinder.getInstance().setTarget(item.markerIndex);
         MapCanvas.setScreenId(16);
         return;
      case 1:
         RouteFinder.getInstance().setOrigin(item.markerIndex);
         MapCanvas.setScreenId(11);
         return;
      case 2:
         StationRecord station;
         // Mode 2 records the chosen station's x and y before switching screen.
         if ((station = (StationRecord)ResourceTable.items.elementAt(item.markerIndex)) != null) {
            ResourceTable.centerX = station.x;
            ResourceTable.centerY = station.y;
         }

         MapCanvas.setScreenId(4);
         return;
      default:
      }
   }

   private void populateList(int lineId, int excludedCode) {
      Vector stations = new Vector(50);
      StationRecord station = null;

      for(int i = 0; i < ResourceTable.items.size(); ++i) {
         // Keeps stations whose lineId equals the given line and whose stationCode differs from
         // the excluded one.
         if ((station = (StationRecord)ResourceTable.items.elementAt(i)).lineId == lineId && station.stationCode != excludedCode) {
            stations.addElement(station);
         }
      }

      this.content.items.removeAllElements();

      int i;
      // Insertion sort by sort order.
      for(i = 0; i < stations.size(); ++i) {
         // Strict > keeps stations with equal sortOrder in their original order, e.g. sortOrder
         // [3,1,2] becomes [1,3,2] at i=1 and [1,2,3] at i=2.
         for(int j = i; j > 0 && ((StationRecord)stations.elementAt(j - 1)).sortOrder > ((StationRecord)stations.elementAt(j)).sortOrder; --j) {
            Object swapped = stations.elementAt(j);
            stations.setElementAt(stations.elementAt(j - 1), j);
            stations.setElementAt(swapped, j - 1);
         }
      }

      for(i = 0; i < stations.size(); ++i) {
         StationRecord entry = (StationRecord)stations.elementAt(i);
         // The list item keeps the station's code and line along with its name.
         LineMarkerItem item = new LineMarkerItem(entry.stationName, entry.stationCode, entry.lineId, 0, 65543, 65538);
         this.content.addItem(item, 0);
      }

   }

   // Packs the current pak, excluded station and pak version into one value.
   private int computeState() {
      // Fields occupy separate bytes only while station and version stay within 0-255.
      return ResourceTable.getCurrentPak() << 16 | this.excludedStation << 8 | ResourceTable.pakVersion;
   }
}
