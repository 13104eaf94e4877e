/*
 * Shows the chosen from and to stations and a list of route variants with travel time and transfer
 * count, and lets the user edit either station or pick a variant. Static fields outlive screen
 * instances: saveSelection stores focus, cursors and a hash of the station pair, and load restores
 * them only when the pair is unchanged. populateVariants builds the list from RoutePlanner results
 * once the planner reports dirty, either in load or in a later unload call, and paint shows a
 * bubble until then. Key and pointer input move focus among the three widgets, forward typing to
 * entry screens 10 and 11, and open screen 17 for a chosen variant.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.yandex.metro.App;

public final class RouteVariantsScreen extends Screen {
	private TextInput fromField, toField;
	private ItemList variantsMenu;
	private boolean listBuilt, needsRefresh;
	private static int lastVariantsHash;
	private String fromName, toName;
	/**
	 * Which widget gets focus in load: 0 for the from field, 1 for the to field, 2 for the
	 * variants list. It starts at 2.
	 */
	private static int state = 2;
	/**
	 * Holds 31 * from-name hash + to-name hash for the pair stored by the last saveSelection.
	 */
	private static int savedKeyHash;
	/**
	 * -1 means no saved cursor position.
	 */
	private static int savedFromCursor = -1;
	private static int savedToCursor = -1;
	
	public RouteVariantsScreen(int width, int height) {
		super(width, height, 8);
	}
	
	public final void load() {
		RoutePlanner rp = RoutePlanner.getInstance();
		int fromIdx = rp.getFromStation();
		if (fromIdx == -1) {
			fromName = "";
		} else {
			Station station = (Station) RouteData.itemList.elementAt(fromIdx);
			fromName = station.name;
		}
		int toIdx = rp.getToStation();
		if (toIdx == -1) {
			toName = "";
		} else {
			Station station = (Station) RouteData.itemList.elementAt(toIdx);
			toName = station.name;
		}
		// A different station pair discards the saved focus and cursors, so the list is focused
		// again.
		if (savedKeyHash != (31 * fromName.hashCode() + toName.hashCode())) {
			state = 2;
			savedToCursor = savedFromCursor = -1;
		}
		fromField = new TextInput(fromName, "\u041e\u0442", 0, 0, width, Widget.rowHeight, 234007, 234008);
		toField = new TextInput(toName, "\u0414\u043e", 0, 0, width, Widget.rowHeight, 234007, 234008);
		variantsMenu = new ItemList(width, height);
		listBuilt = false;
		needsRefresh = false;
		// The list is filled only once the planner reports results; otherwise unload retries on
		// each call.
		if (rp.isDirty()) {
			populateVariants();
		}
		fromField.setCursor(savedFromCursor);
		toField.setCursor(savedToCursor);
		switch (state) {
		case 0:
			fromField.setSelectedState(true);
			break;
		case 1:
			toField.setSelectedState(true);
			break;
		case 2:
			variantsMenu.setSelectedState(true);
			break;
		}
	}
	
	private void populateVariants() {
		RoutePlanner rp = RoutePlanner.getInstance();
		// Arrays use identity hashCode, so this identifies the result array object, not its
		// contents.
		int variantHashCode = rp.getRoutes().hashCode();
		int routeCount = rp.getRoutes().length;
		int found = 0;
		for (int i = 0; i < routeCount; ++i) {
			if (rp.getRoutes()[i] != null)
				++found;
		}
		// With at most one route found, the first sight of a result array only sets needsRefresh
		// and returns, and unload then opens screen 17 instead of showing a list. Seeing the same
		// array again builds the list. Resetting lastVariantsHash to 0 below sends the next array
		// through this check again.
		if (found <= 1 && lastVariantsHash != variantHashCode) {
			lastVariantsHash = variantHashCode;
			needsRefresh = true;
			return;
		}
		needsRefresh = false;
		lastVariantsHash = 0;
		for (int i = 0; i < routeCount; ++i) {
			if (rp.getRoutes()[i] == null)
				continue;
			int time = rp.getRouteTimes()[i];
			int transfers = rp.getRouteTransfers()[i];
			// Label layout is time, unit word, transfers, unit word. For example, time 25 and
			// transfers 1 give "25 " + pluralizeUnit(25, 0) + " 1 " + pluralizeUnit(1, 1).
			StringBuffer sb = new StringBuffer();
			sb.append("");
			sb.append(time);
			sb.append(" ");
			sb.append(Formatter.pluralizeUnit(time, 0));
			sb.append(" ");
			sb.append(transfers);
			sb.append(" ");
			sb.append(Formatter.pluralizeUnit(transfers, 1));
			ActionItem item = new ActionItem(sb.toString(), width, Widget.rowHeight, 234007, 234002);
			variantsMenu.add(item);
		}
		listBuilt = true;
		// Restores the planner's selected route, and gives the list focus only when state is 2.
		variantsMenu.select(rp.getSelectedRoute(), true);
		variantsMenu.setSelectedState(state == 2);
	}
	
	public final void unload() {
		try {
			// Results may arrive after load; the first call that finds the planner dirty builds
			// the list and moves focus to it.
			if (!listBuilt && !needsRefresh && RoutePlanner.getInstance().isDirty()) {
				RouteVariantsScreen.state = 2;
				populateVariants();
			}
			// No return follows, so the key below is still handled in this call.
			if (needsRefresh) {
				MetroCanvas.setScreen(17);
			}
			int key = MetroCanvas.getCurrentKey();
			switch (key) {
			// Key 6 moves focus forward, from field to field to list. Key 1 moves it back, leaving
			// the list only when its first row is selected.
			case 6:
				if (fromField.isSelected()) {
					fromField.setSelectedState(false);
					toField.setSelectedState(true);
				} else if (toField.isSelected()) {
					toField.setSelectedState(false);
					variantsMenu.setSelectedState(true);
					return;
				}
				break;
			case 1:
				if (variantsMenu.isSelected() && variantsMenu.selectedIndex == 0) {
					variantsMenu.setSelectedState(false);
					toField.setSelectedState(true);
				} else if (toField.isSelected()) {
					toField.setSelectedState(false);
					fromField.setSelectedState(true);
				}
				break;
			case 8:
			case 234007:
				if (fromField.isSelected()) {
					RouteForm.setPendingCommand(fromField.getCursor(), 0);
					MetroCanvas.setScreen(10);
				} else if (toField.isSelected()) {
					RouteForm.setPendingCommand(toField.getCursor(), 0);
					MetroCanvas.setScreen(11);
				} else if (variantsMenu.isSelected()) {
					// saveSelection already sets the selected route; the next line sets it again
					// with the same index.
					saveSelection();
					RoutePlanner.getInstance().setSelectedRoute(variantsMenu.selectedIndex);
					MetroCanvas.setScreen(17);
				}
				break;
			case 234002:
				MetroCanvas.setScreen(backScreenId);
				break;
			case 48:
				saveSelection();
				MetroCanvas.setScreen(19);
				return;
			}
			// A pointer hit on a field focuses it and simulates a left soft key press; a hit on
			// the list only moves focus to it.
			if (activeItem != null) {
				if (activeItem.equals(variantsMenu)) {
					if (!activeItem.isSelected()) {
						fromField.setSelectedState(false);
						toField.setSelectedState(false);
						activeItem.setSelectedState(true);
					}
				} else if (activeItem.equals(fromField)) {
					toField.setSelectedState(false);
					variantsMenu.setSelectedState(false);
					activeItem.setSelectedState(true);
					App.instance.pressKey(Config.leftSoftKey);
				} else if (activeItem.equals(toField)) {
					fromField.setSelectedState(false);
					variantsMenu.setSelectedState(false);
					activeItem.setSelectedState(true);
					App.instance.pressKey(Config.leftSoftKey);
				}
			}
			// As on the start screen, a field whose text differs from its name at load hands its
			// cursor and the key to its entry screen.
			if (fromField.isSelected()) {
				fromField.tick();
				if (!fromField.getValue().equals(fromName)) {
					RouteForm.setPendingCommand(fromField.getCursor(), key);
					MetroCanvas.setScreen(10);
					return;
				}
			} else if (toField.isSelected()) {
				toField.tick();
				if (!toField.getValue().equals(toName)) {
					RouteForm.setPendingCommand(toField.getCursor(), key);
					MetroCanvas.setScreen(11);
					return;
				}
			} else {
				if (variantsMenu.isSelected()) {
					variantsMenu.tick();
					return;
				}
				variantsMenu.setSelected(false, false);
			}
			return;
		} catch (Exception _ex) {
			return;
		}
	}
	
	public final void paint(Graphics g) {
		try {
			g.setClip(0, 0, width, height);
			g.setColor(0xffffff);
			g.fillRect(0, 0, width, height);
			int y = 0;
			Image logo = Resources.getImage(5);
			g.drawImage(logo, width / 2, y, 17);
			y += logo.getHeight() + 2;
			Fonts.drawTextStyled(g, "\u041a\u0430\u043a \u043f\u0440\u043e\u0435\u0445\u0430\u0442\u044c", 4, y, 0, (byte) 1);
			y += Fonts.getFontHeight() + 2;
			fromField.setTop(y);
			fromField.paint(g);
			// getHeight2 gives each field's vertical advance, and the list takes whatever height
			// remains.
			y += fromField.getHeight2();
			toField.setTop(y);
			toField.paint(g);
			y += toField.getHeight2();
			Fonts.drawTextStyled(g, "\u0412\u0430\u0440\u0438\u0430\u043d\u0442\u044b", 4, y, 0, (byte) 1);
			y += Fonts.getFontHeight() + 2;
			variantsMenu.setTop(y);
			variantsMenu.setHeight(height - y);
			variantsMenu.paint(g);
			// Drawn until populateVariants has built the list.
			if (!listBuilt)
				Resources.drawLabelBubble(g, "\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435", width / 2, height / 2, width, height);
			return;
		} catch (Exception _ex) {
			return;
		}
	}
	
	final Widget findWidget(int x, int y) {
		// The list is tested first, then the fields; null when nothing is hit.
		Widget result = null;
		if (variantsMenu.contains(x, y))
			result = variantsMenu;
		else if (fromField.contains(x, y))
			result = fromField;
		else if (toField.contains(x, y)) {
			result = toField;
		}
		return result;
	}

	/**
	 * Called before opening screen 17 or 19, so that load on return can restore focus, cursors and
	 * route while the station pair still matches.
	 */
	private void saveSelection() {
		savedFromCursor = fromField.getCursor();
		savedToCursor = toField.getCursor();
		RoutePlanner.getInstance().setSelectedRoute(variantsMenu.selectedIndex);
		savedKeyHash = 31 * fromName.hashCode() + toName.hashCode();
		if (fromField.isSelected()) {
			state = 0;
		} else if (toField.isSelected()) {
			state = 1;
		} else if (variantsMenu.isSelected()) {
			state = 2;
		}
	}
}
