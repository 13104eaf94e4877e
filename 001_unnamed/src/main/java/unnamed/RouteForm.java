/*
 * Provides the screen for choosing a route's end stations. Type 0 edits the destination and also
 * shows the origin field; type 1 edits only the origin. Each load lists every station in
 * RouteData.itemList except the one named for the other end. As the user types, unload selects the
 * row that shares the longest case-insensitive prefix with the text. Confirming writes the chosen
 * id into RoutePlanner and opens screen 16 when both ends are set, or otherwise the screen that
 * picks the missing end. Static fields keep text, cursor and a pending key across screen changes,
 * so they are shared by every instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RouteForm extends Screen {

    private TextInput fromField;
    private TextInput toField;
    private ItemList routeList;
    private Widget lineMenu;
    private int type;

    /**
     * Holds the field value that unload last matched against, so the list is searched again only
     * when the text changes.
     */
    private String lastText;

    /**
     * pendingKey and pendingCursor come from setPendingCommand and are used by the next load.
     * text, key and savedCursor are stored when key 48 leaves for screen 19, and key -1 means
     * nothing is stored.
     */
    private static int pendingKey = 0;
    private static int pendingCursor = 0;
    private static String text = null;
    private static int key = -1;
    private static int savedCursor = -1;

    public RouteForm(int width, int height, int back, int type) {
        super(width, height, back);
        this.type = type;
        this.activeItem = null;
        this.lastText = "";
    }

    public final void load() {
        int cursor = savedCursor;
        // Saved text and cursor are reused only when they were stored for this same city
        // and form type; otherwise the saved text is dropped and the cursor comes from
        // setPendingCommand.
        if (key != this.getStateKey()) {
            text = null;
            cursor = pendingCursor;
        }
        int fromStation = RoutePlanner.getInstance().getFromStation();
        String fromName = getItemText(fromStation);
        // The origin field uses saved text only if the saved key's low byte is non-zero, which
        // means a type 1 form saved it. Text saved by a type 0 form belongs to the destination
        // field.
        this.fromField = new TextInput(text == null || (key & 0xFF) == 0 ? fromName : text, "От", 0, 0, this.width, Widget.rowHeight, this.type == 1 ? 234000 : 234007, 234002);
        int toStation;
        if (this.type == 0) {
            toStation = RoutePlanner.getInstance().getToStation();
            String toName = getItemText(toStation);
            this.toField = new TextInput(text == null ? toName : text, "До", 0, 0, this.width, Widget.rowHeight, 234000, 234002);
            this.toField.setSelectedState(true);
            this.toField.setCursor(cursor);
            // The pending key goes only to the field being edited, and it is cleared just below so
            // it applies to one load only.
            this.toField.setPendingKey(pendingKey);
        } else {
            this.fromField.setSelectedState(true);
            this.fromField.setCursor(cursor);
            this.fromField.setPendingKey(pendingKey);
        }
        pendingKey = 0;
        this.routeList = new ItemList(this.width, this.height);
        this.lineMenu = new MenuItem("Выбрать линию", 0, this.width, Widget.rowHeight, 6, Config.disabledIconRect, -1, 234007, 234002);
        String fromText;
        int i;
        if (this.fromField == null) {
            fromText = null;
        } else {
            fromText = this.fromField.getValue();
        }
        String toText;
        if (this.toField == null) {
            // A type 1 form has no destination field, so the name to leave out comes from
            // RoutePlanner's destination id, and -1 leaves nothing out.
            if ((i = RoutePlanner.getInstance().getToStation()) == -1) {
                toText = null;
            } else {
                toText = getItemText(i);
            }
        } else {
            toText = this.toField.getValue();
        }
        // the station already entered in the other field is left out of the list
        String excluded = this.type == 1 ? toText : fromText;
        int count = RouteData.itemList.size();
        for (i = 0; i < count; ++i) {
            Station station = (Station) RouteData.itemList.elementAt(i);
            String name = station.name;
            if (excluded == null || !excluded.equals(name)) {
                ListItem listItem = new ListItem(name, station.id, station.line, this.width, Widget.rowHeight, 0, 234007, 234002);
                this.routeList.add(listItem);
            }
        }
        // The saved text is restored once; later loads show the chosen stations again.
        if (key != this.getStateKey()) {
            text = "";
        }
        key = -1;
        this.routeList.setSelectedState(true);
    }

    /**
     * Stores a cursor and key code for the next load to give to the field being edited. For 234008
     * the cursor moves one place further, so cursor 4 becomes 5.
     */
    public static void setPendingCommand(int cursor, int keyCode) {
        pendingCursor = cursor;
        pendingKey = keyCode;
        if (keyCode == 234008) {
            ++pendingCursor;
        }
    }

    private void selectCurrent() {
        // When exactly one row is listed, that row is used whatever selectedIndex holds. The
        // station id goes to the end that matches the form type, and any other type changes
        // nothing.
        ListItem listItem = this.routeList.items.size() == 1 ? (ListItem) this.routeList.items.firstElement() : (ListItem) this.routeList.items.elementAt(this.routeList.selectedIndex);
        RoutePlanner planner = RoutePlanner.getInstance();
        if (this.type == 0) {
            planner.setToStation(listItem.id);
            this.toField.setText(this.getSelectedText());
        } else if (this.type == 1) {
            planner.setFromStation(listItem.id);
            this.fromField.setText(this.getSelectedText());
        }
    }

    public final int getMode() {
        return this.type;
    }

    public final void unload() {
        try {
        int keyCode = MetroCanvas.getCurrentKey();
        // Key 42 opens the line-choice screen for this form type through notifyMode.
        if (keyCode == 42) {
            this.notifyMode();
        } else {
            switch(keyCode) {
                // Keys 1 and 6 move the list selection in opposite directions and copy the new
                // name into the field being edited. They return early, which skips the field tick
                // and the prefix matching below.
                case 1: {
                    if (this.fromField.isSelected()) {
                        this.routeList.moveSelection(true);
                        this.fromField.setText(this.getSelectedText());
                        return;
                    }
                    if (this.toField != null && this.toField.isSelected()) {
                        this.routeList.moveSelection(true);
                        this.toField.setText(this.getSelectedText());
                        return;
                    }
                    break;
                }
                case 6: {
                    if (this.fromField.isSelected()) {
                        this.routeList.moveSelection(false);
                        this.fromField.setText(this.getSelectedText());
                        return;
                    }
                    if (this.toField != null && this.toField.isSelected()) {
                        this.routeList.moveSelection(false);
                        this.toField.setText(this.getSelectedText());
                        return;
                    }
                    break;
                }
                case 8:
                // Both confirm codes store the selected station, then open screen 16 if the other
                // end is already set, or else screen 10 to pick the origin or screen 11 to pick
                // the destination.
                case 234007: {
                    this.selectCurrent();
                    RoutePlanner planner = RoutePlanner.getInstance();
                    if (this.type == 0) {
                        if (planner.getFromStation() == -1) {
                            MetroCanvas.setScreen(10);
                            break;
                        }
                        MetroCanvas.setScreen(16);
                        break;
                    }
                    if (this.type != 1) break;
                    if (planner.getToStation() == -1) {
                        MetroCanvas.setScreen(11);
                        break;
                    }
                    MetroCanvas.setScreen(16);
                    break;
                }
                case 48: {
                    // Saves the editing field's text and cursor under this city and type key
                    // before screen 19 opens. Only a load of a form with the same city and type
                    // gets them back.
                    key = this.getStateKey();
                    if (this.fromField.isSelected()) {
                        text = this.fromField.getValue();
                        savedCursor = this.fromField.getCursor();
                    } else if (this.toField != null && this.toField.isSelected()) {
                        text = this.toField.getValue();
                        savedCursor = this.toField.getCursor();
                    }
                    MetroCanvas.setScreen(19);
                    return;
                }
                case 234002: {
                    // Going back clears the origin id when its field is empty, and clears the
                    // destination id when the destination field is selected.
                    RoutePlanner planner = RoutePlanner.getInstance();
                    if (this.fromField.getValue() == null || this.fromField.getValue().length() == 0) {
                        planner.setFromStation(-1);
                    }
                    if (this.toField != null && this.toField.isSelected()) {
                        planner.setToStation(-1);
                    }
                    RouteForm.dispatchCommand(this.backScreenId);
                    break;
                }
            }
        }
        // A touched list row becomes the station for this form type. Tapping the editing field
        // runs dispatchCommand(8), and tapping the origin field on a type 0 form opens screen 10.
        if (this.activeItem != null) {
            if (this.activeItem.equals(this.routeList)) {
                this.selectCurrent();
            } else if (this.type == 1) {
                if (this.activeItem.equals(this.fromField)) {
                    RouteForm.dispatchCommand(8);
                }
            } else if (this.type == 0) {
                if (this.activeItem.equals(this.fromField)) {
                    MetroCanvas.setScreen(10);
                } else if (this.activeItem.equals(this.toField)) {
                    RouteForm.dispatchCommand(8);
                }
            }
            if (this.activeItem != null && this.activeItem.equals(this.lineMenu)) {
                this.notifyMode();
            }
            // Touch activation is cleared only once a released item exists.
            if (this.releasedItem != null) {
                this.releasedItem = null;
                this.activeItem = null;
            }
        }
        // Only the selected field receives the tick, and the list is deselected so key input goes
        // to the field.
        if (this.fromField.isSelected()) {
            this.fromField.tick();
            this.routeList.setSelected(false, false);
        } else if (this.toField != null && this.toField.isSelected()) {
            this.toField.tick();
            this.routeList.setSelected(false, false);
        }
        // The editing field shows action 234007 once it holds text and 234000 while it is empty.
        TextInput field = this.type == 0 ? this.toField : this.fromField;
        String value = field.getValue();
        if (value.length() > 0) {
            field.setActionId(234007);
        } else {
            field.setActionId(234000);
        }
        if (!this.lastText.equals(value)) {
            this.lastText = value;
            String prefix = value;
            Vector items = this.routeList.items;
            // With no items, match stays -1 and the selection is left alone. An empty or null
            // prefix selects row 0, and any other prefix starts a search.
            int match = items == null ? -1 : (prefix != null && prefix.length() != 0 ? -1 : 0);
            // select the station sharing the longest case-insensitive prefix with the typed text
            if (items != null && match == -1) {
                char[] folded = new char[prefix.length()];
                for (int i = 0; i < folded.length; ++i) {
                    folded[i] = RouteForm.foldCase(prefix.charAt(i));
                }
                // Because bestLength starts at -1, row 0 always wins the first comparison, so text
                // that matches no row still selects row 0.
                int bestLength = -1;
                int best = 0;
                for (int i = 0; i < items.size(); ++i) {
                    ListItem listItem = (ListItem) items.elementAt(i);
                    String name = RouteForm.getItemText(listItem.id);
                    int limit = Math.min(prefix.length(), name.length());
                    int n = 0;
                    while (n < limit && RouteForm.foldCase(name.charAt(n)) == folded[n]) {
                        ++n;
                    }
                    // Only a strictly longer match replaces the best one, so ties keep the
                    // earliest row. For example, "pa" matches two letters of both "Park" and
                    // "Palace", and the row listed first wins.
                    if (n <= bestLength) continue;
                    bestLength = n;
                    best = i;
                }
                match = best;
            }
            if (match >= 0) {
                this.routeList.select(match, false);
            }
        }
        } catch (Exception ex) {
            // errors are ignored
        }
    }

    /**
     * Looks up the name through the selected row's station id instead of the row's label.
     */
    private String getSelectedText() {
        int selected = this.routeList.selectedIndex;
        ListItem listItem = (ListItem) this.routeList.items.elementAt(selected);
        int id = listItem.id;
        return RouteForm.getItemText(id);
    }

    /**
     * Type 0 opens screen 13 and type 1 opens screen 12; any other type does nothing.
     */
    private void notifyMode() {
        if (this.type == 0) {
            MetroCanvas.setScreen(13);
        } else if (this.type == 1) {
            MetroCanvas.setScreen(12);
        }
    }

    /**
     * Lays out the screen from the top: header image, caption, origin field, destination field for
     * type 0, then the list. The list gets the remaining height minus the line menu, and the line
     * menu sits below it.
     */
    public final void paint(Graphics g) {
        try {
        g.setClip(0, 0, this.width, this.height);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.width, this.height);
        int ay = 0;
        Image image = Resources.getImage(5);
        g.drawImage(image, this.width / 2, 0, 17);
        ay += image.getHeight() + 2;
        Fonts.drawTextStyled(g, "Как проехать", 4, ay, 0, (byte) 1);
        ay += Fonts.getFontHeight() + 2;
        this.fromField.setTop(ay);
        this.fromField.paint(g);
        ay += this.fromField.getHeight2();
        if (this.type == 0) {
            this.toField.setTop(ay);
            this.toField.paint(g);
            ay += this.toField.getHeight2();
        }
        this.routeList.setTop(ay);
        this.routeList.setHeight(this.height - ay - this.lineMenu.getHeight2());
        this.routeList.paint(g);
        ay += this.routeList.getHeight2();
        // Resets the clip to the whole screen so the line menu is not limited by any clip left
        // from painting the list.
        g.setClip(0, 0, this.width, this.height);
        this.lineMenu.setTop(ay);
        this.lineMenu.paint(g);
        } catch (Exception ex) {
            // errors are ignored
        }
    }

    /**
     * The list is checked first, then the fields this type shows, then the line menu. A point
     * outside all of them returns null.
     */
    final Widget findWidget(int x, int y) {
        Widget widget = null;
        if (this.routeList.contains(x, y)) {
            widget = this.routeList;
        } else if (this.type == 1) {
            if (this.fromField.contains(x, y)) {
                widget = this.fromField;
            }
        } else if (this.type == 0) {
            if (this.toField.contains(x, y)) {
                widget = this.toField;
            } else if (this.fromField.contains(x, y)) {
                widget = this.fromField;
            }
        }
        if (widget == null && this.lineMenu.contains(x, y)) {
            widget = this.lineMenu;
        }
        return widget;
    }

    /**
     * -1 means no station and gives the empty string; other ids index RouteData.itemList directly.
     */
    private static String getItemText(int id) {
        if (id == -1) {
            return "";
        }
        Station station = (Station) RouteData.itemList.elementAt(id);
        return station.name;
    }

    private int getStateKey() {
        // Packs the city index above the form type, e.g. city 3, type 1 gives 0x301.
        return RouteData.getCityIndex() << 8 | this.type;
    }

    /**
     * A request for screen 8 opens screen 16 instead when both ends are already set; every other
     * screen id is opened as given.
     */
    private static void dispatchCommand(int screen) {
        if (screen != 8) {
            MetroCanvas.setScreen(screen);
        } else {
            RoutePlanner planner;
            if ((planner = RoutePlanner.getInstance()).getFromStation() != -1 && planner.getToStation() != -1) {
                MetroCanvas.setScreen(16);
            } else {
                MetroCanvas.setScreen(8);
            }
        }
    }

    /**
     * Code points 1040 to 1071 are the Cyrillic capitals U+0410 to U+042F, and adding 32 gives
     * their lowercase forms, so 1041 becomes 1073. All other characters go through
     * Character.toLowerCase.
     */
    private static char foldCase(char c) {
        if (c >= 1040 && c <= 1071) {
            return (char) (c + 32);
        }
        return Character.toLowerCase(c);
    }
}
