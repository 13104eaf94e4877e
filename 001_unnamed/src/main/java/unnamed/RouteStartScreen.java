/*
 * Start screen for route planning: two station text fields and four menu entries in one scrolling
 * list, below a logo and a heading. load builds the list. Each field gets the name of the station
 * at fromIndex or toIndex in RouteData.itemList, or stays empty for -1. unload reads the current
 * key and switches screens for shortcut keys or when a field row is activated. It also passes
 * typing on to the station entry screens once a field's text differs from the snapshot taken in
 * load.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RouteStartScreen extends Screen {
	private ItemList menu;
	private int fromIndex, toIndex;
	private TextInput fromField, toField;
	private int selectedRow;
	private String fromText, toText;
	
	public RouteStartScreen(int selectedIndex, int fromIndex, int toIndex, int width, int height, int backScreen) {
		super(width, height, backScreen);
		this.selectedRow = selectedIndex;
		this.fromIndex = fromIndex;
		this.toIndex = toIndex;
	}
	
	public final void load() {
		menu = new ItemList(width, height);
		if (fromIndex == -1) {
			fromField = new TextInput("", "\u041e\u0442", 0, 0, width, Widget.rowHeight, 234007, 234003);
		} else {
			Station station = (Station) RouteData.itemList.elementAt(fromIndex);
			fromField = new TextInput(station.name, "\u041e\u0442", 0, 0, width, Widget.rowHeight, 234007, 234003);
		}
		if (toIndex == -1) {
			toField = new TextInput("", "\u0414\u043e", 0, 0, width, Widget.rowHeight, 234007, 234003);
		} else {
			Station station = (Station) RouteData.itemList.elementAt(toIndex);
			toField = new TextInput(station.name, "\u0414\u043e", 0, 0, width, Widget.rowHeight, 234007, 234003);
		}
		// Snapshots of the initial text; unload compares against them to detect typing in a field.
		fromText = fromField.getValue();
		toText = toField.getValue();
		// On screens 130 px tall or less, both fields are made 5 px narrower.
		if (MetroCanvas.screenHeight <= 130) {
			fromField.setWidth(width - 5);
			toField.setWidth(width - 5);
		}
		
		MenuItem item = new MenuItem("\u0421\u0445\u0435\u043c\u0430 \u043c\u0435\u0442\u0440\u043e", 0, width, Widget.rowHeight, 6, Config.pressedIconRect, 5, 234007, 234003);
		
		MenuItem item2 = new MenuItem("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", 0, width, Widget.rowHeight, 6, Config.normalIconRect, 2, 234007, 234003);
		
		MenuItem item3 = new MenuItem("\u041f\u043e\u043c\u043e\u0449\u044c", 0, width, Widget.rowHeight, 0, Config.normalIconRect, 1, 234007, 234003);
		
		MenuItem item4 = new MenuItem("\u041c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0439 \u042f\u043d\u0434\u0435\u043a\u0441", 0, width, Widget.rowHeight, 0, Config.normalIconRect, 3, 234007, 234003);
		
		menu.add(fromField);
		menu.add(toField);
		menu.add(item);
		menu.add(item2);
		menu.add(item3);
		menu.add(item4);
		// selectedRow is an index into the list built just above: 0 and 1 are the from and to
		// fields, and 2 to 5 are the menu entries.
		menu.select(selectedRow, true);
		menu.setSelectedState(true);
		// The map focus is reset to 0 each time this screen loads.
		RouteData.cursorX = 0;
		RouteData.cursorY = 0;
	}
	
	public final void unload() {
		int key = MetroCanvas.getCurrentKey();
		boolean navigated = false;
		switch (key) {
		// Keys 48 and 234003 return at once, so menu.tick is skipped for them.
		case 48:
		case 234003:
			MetroCanvas.setScreen(19);
			return;
		case 42:
			MetroCanvas.setScreen(2);
			navigated = true;
			break;
		case 35:
			MetroCanvas.setScreen(5);
			navigated = true;
			break;
		case 8:
		case 234007:
			// Activating row 0 or 1 opens the entry screen for that field with its cursor and key
			// 0 instead of the current key. Other rows leave navigated false.
			switch (menu.selectedIndex) {
			case 0:
				RouteForm.setPendingCommand(fromField.getCursor(), 0);
				MetroCanvas.setScreen(10);
				navigated = true;
				break;
			case 1:
				RouteForm.setPendingCommand(toField.getCursor(), 0);
				MetroCanvas.setScreen(11);
				navigated = true;
				break;
			}
			
		}

		// When no screen switch happened, the focused field processes the key. If its text now
		// differs from the snapshot, the entry screen is given the cursor and the same key.
		if (!navigated) {
			if (fromField.isSelected()) {
				fromField.tick();
				if (!fromField.getValue().equals(fromText)) {
					RouteForm.setPendingCommand(fromField.getCursor(), key);
					MetroCanvas.setScreen(10);
				}
			} else if (toField.isSelected()) {
				toField.tick();
				if (!toField.getValue().equals(toText)) {
					RouteForm.setPendingCommand(toField.getCursor(), key);
					MetroCanvas.setScreen(11);
				}
			}
		}
		// This runs after every path except the 48/234003 return, including after a screen switch
		// above.
		menu.tick();
	}
	
	public final void paint(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		int y = 0;
		Image logo = Resources.getImage(5);
		// Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the logo's top edge is centered on
		// width / 2.
		g.drawImage(logo, width / 2, y, 17);
		y += logo.getHeight() + 2;
		Fonts.drawTextStyled(g, "\u041a\u0430\u043a \u043f\u0440\u043e\u0435\u0445\u0430\u0442\u044c", 4, y, 0, (byte) 1);
		y += Fonts.getFontHeight() + 2;
		// Top and height are set on every paint, so the list fills the space left below the logo
		// and heading.
		menu.setTop(y);
		menu.setHeight(height - y);
		menu.paint(g);
	}
	
	/**
	 * Hit test for pointer input: only the list can be hit, and null means no widget.
	 */
	final Widget findWidget(int x, int y) {
		if (menu.contains(x, y))
			return menu;
		else
			return null;
	}
}
