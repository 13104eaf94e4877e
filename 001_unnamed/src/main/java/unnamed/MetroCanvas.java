package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.yandex.metro.App;

public final class MetroCanvas extends Canvas {
	/**
	 * The canvas updater. Called on each tick.
	 * @return true if the canvas is paused, else false.
	 */
	public final boolean update() {
		if (paused)
		// while the MIDlet is paused nothing is processed
		{
			return paused;
		}

		// Screen switching and painting share stateLock, so paint never sees a half-built screen.
		// Any exception inside is swallowed and the tick simply ends.
		synchronized (stateLock) {
			try {
				// setScreen only records nextState. The switch happens here on the next tick, so a
				// screen can request a change from its own unload without being replaced mid-call.
				if (state != nextState)
				// there is a screen change request
				{
					// Input is reset before the new screen exists, so a key that triggered the
					// change is not replayed to the new screen.
					resetInput();
					try {
						// remember the current screen state before changing it
						previousState = state;

						switch (nextState) {
							// splash screen
							case 0: {
								splashFrame = App.frameCount;
								try {
									// If the property lookup throws, the fixed fallback is used.
									// App.version is then never null for the splash painter.
									App.version = App.instance.getAppProperty("MIDlet-Version");
									break;
								} catch (Exception e) {
									App.version = "1.02";
									break;
								}
							}

							// help
							case 1: {
								// A screen opened from the exit dialog first restores the map or
								// route state the dialog was opened from.
								restoreModeState();
								screen = new HelpScreen("Помощь", "<b>Первый старт</b><br/>"
										+ "При первом запуске приложение предложит выбрать город,"
										+ " схема метро которого в дальнейшем будет загружаться по умолчанию."
										+ " Выбрать другой город можно в меню \"Настройки\"."
										+ "<br/><br/><b>Как задать маршрут</b><br/>"
										+ "Выберите начальную и конечную станции одним из трех способов:"
										+ "<br/>1) Введите первые буквы названия начальной станции, "
										+ "затем выберите ее из предложенного списка. "
										+ "Таким же образом выберите конечную станцию."
										+ "<br/>2) Нажмите \"Выбрать\" и выберите начальную и конечную станции в общем списке станций."
										+ "<br/>3) Нажмите \"Выбрать\", затем – \"*\" и выберите линию, с которой хотите начать маршрут. "
										+ "В списке станций на линии выберите отправную станцию. Таким же образом выберите станцию назначения."
										+ "<br/><br/><b>Выбор маршрута</b>"
										+ "<br/>После выбора станций вы увидите один или несколько вариантов проезда с указанием времени в пути и количеством пересадок."
										+ " Нажмите \"Выбрать\" на подходящем варианте, чтобы посмотреть список станций и переходов в этом маршруте. "
										+ "Максимальное количество маршрутов, которое вам будет  предлагаться, можно выбрать в настройках."
										+ "<br/><br/><b>Маршрут на схеме</b>"
										+ "<br/>Вы можете посмотреть маршрут на схеме. Для этого выберите маршрут и нажмите \"На схеме\"."
										+ " Выбранный маршрут выглядит на схеме метро ярче остальных линий. При просмотре маршрута схему можно уменьшить."
										+ "<br/><br/><b>Настройки</b>"
										+ "<br/>1)\"Город:\" – выбор города для работы с маршрутом;"
										+ "<br/>2)\"Показывать маршрутов:\" - установка максимального числа вариантов маршрутов;"
										+ "<br/>3) \"Обновить приложение\" - поиск обновлений для текущей версии <font color=\"#FF0000\">П</font>римерсофт.Навигатор."
										+ "<br/><br/><b>Горячие клавиши</b>"
										+ "<br/>\"0\" - Выход из приложения;"
										+ "<br/>\"#\" - Схема метро (из меню города);"
										+ "<br/>\"*\" - Настройки (из главного меню и меню выбора города), выбор линии (в меню выбора станций)."
										+ "<br/><br/>Расчет времени проезда доступен для схем метро Москвы, Санкт-Петербурга, Киева, Харькова."
										+ " Для Екатеринбурга, Казани, Нижнего Новгорода, Новосибирска, Самары, Днепропетровска"
										+ " доступны только схемы, без возможности расчета времени."
										+ "<br/><br/>В подсчете общего времени учитывается только время проезда между станциями и перехода с линии на линию."
										+ " Время спуска по эскалатору при входе в метро и подъема при выходе не учитывается."
										+ "<br/><br/><b>О программе</b>"
										+ "<br/><font color=\"#FF0000\">П</font>римерсофт.Навигатор 1.02 (67)"
										+ "<br/>от 18 декабря 2008 года."
										+ "<br/><br/>Для расчета маршрутов использованы данные программы СхемаПуть © Иван Иванов"
										+ "<br/>© 2004-2008 компания \"<font color=\"#FF0000\">П</font>римерсофт\"<br/>",
										0, 0, screenWidth, panelTop, menuScreen);
								break;
							}

							case 2: {
								restoreModeState();
								screen = new SettingsMenu(screenWidth, panelTop, menuScreen);
								break;
							}

							case 3: {
								screen = new DownloadMenu(screenWidth, panelTop, menuScreen);
								break;
							}

							case 4: {
								screen = new ScrollMap(screenWidth, panelTop, 1,
										RouteData.getCityIndex() < 4 ? 8 : 9);
								break;
							}

							case 5: {
								screen = new ScrollMap(screenWidth, panelTop, 0, 8);
								break;
							}

							case 6: {
								screen = new ScrollMap(screenWidth, panelTop, 3, 17);
								break;
							}

							case 7: {
								screen = new ScrollMap(screenWidth, panelTop, 2, 17);
								break;
							}

							case 8: {
								menuScreen = 8;
								RoutePlanner planner = RoutePlanner.getInstance();
								int from = planner == null ? -1 : planner.getFromStation();
								int to = planner == null ? -1 : planner.getToStation();
								// The direction is read from the outgoing screen before it is
								// replaced. A RouteForm in mode 1 gives 0; any other mode or
								// screen gives 1 or 0 as shown.
								int dir = (screen != null && screen instanceof RouteForm)
										? ((RouteForm) screen).getMode() == 1 ? 0 : 1 : 0;
								screen = new RouteStartScreen(dir, from, to, screenWidth, panelTop, previousState);
								break;
							}

							case 9: {
								menuScreen = 9;
								screen = new CityMenu(0, 0, screenWidth, panelTop, 20);
								break;
							}

							case 10: {
								screen = new RouteForm(screenWidth, panelTop, 8, 1);
								break;
							}

							case 11: {
								screen = new RouteForm(screenWidth, panelTop, 10, 0);
								break;
							}

							case 12: {
								screen = new LineMenu(screenWidth, panelTop, 10, 1);
								break;
							}

							case 13: {
								screen = new LineMenu(screenWidth, panelTop, 11, 0);
								break;
							}

							case 14: {
								screen = new StationMenu(screenWidth, panelTop, 12, 1);
								break;
							}

							case 15: {
								screen = new StationMenu(screenWidth, panelTop, 13, 0);
								break;
							}

							case 16: {
								screen = new RouteVariantsScreen(screenWidth, panelTop);
								break;
							}

							case 17: {
								screen = new RouteResultScreen(screenWidth, panelTop);
								break;
							}

							case 18: {
								screen = new UpdateScreen("Обновление",
										"Проверить наличие новой версии программы?",
										screenWidth, panelTop);
								break;
							}

							case 19: {
								screen = new ExitDialog("Выход",
										"Выйти из программы?",
										screenWidth, panelTop, previousState);
								break;
							}

							// program exit
							case 20: {
								App.exiting = true;
								break;
							}

							case 21: {
								screen = new CityMenu(0, 0, screenWidth, panelTop, 2);
								break;
							}

							case 22: {
								screen = new RouteCountScreen(screenWidth, panelTop);
								break;
							}

							default:
								break;
						}

						// load (initialize) the current screen
						if (screen != null) {
							// load runs before state is updated. If load throws, state keeps its
							// old value and the change is retried on the next tick.
							screen.load();
						}

						// set the new state
						state = nextState;
					} catch (Exception e) {
					}
				}

				// a key held long enough starts repeating
				if (keyHeldState == 1 && System.currentTimeMillis() - keyPressTime > 700L) {
					keyHeldState = 2;
				}

				if (keyHeldState == 2) {
					handleKey(heldKey);
				}

				int tmpLastQueuedKey;

				// Take a consistent snapshot of the key fields. Key events arrive on another
				// thread and may change them while the screen runs.
				synchronized (keyLock) {
					currentKey = queuedKey;
					tmpLastQueuedKey = lastQueuedKey;
				}

				if (state == 0) {
					// the splash screen is left after a few ticks
					if (App.frameCount - 10 > splashFrame) {
						// An update check takes priority. Otherwise cities below 4 go straight to
						// the map unless the city menu is requested, and all others get the city
						// menu.
						if (App.installExpired) {
							setScreen(18);
						} else if (!App.firstRun && RouteData.getCityIndex() < 4) {
							setScreen(8);
						} else {
							setScreen(9);
						}
					}
				} else if (screen != null) {
					// let the current screen process the tick and the current key
					screen.unload();
				}

				// a released key is discarded once the screen has seen it
				synchronized (keyLock) {
					// queuedKey is cleared only if no newer key was queued while the screen ran. A
					// press arriving in between survives to the next tick.
					if (tmpLastQueuedKey != 0) {
						if (queuedKey == tmpLastQueuedKey) {
							queuedKey = 0;
						}
						currentKey = 0;
						lastQueuedKey = 0;
					}
				}
			} catch (Exception e) {
			}
		}

		return paused;
	}

	/**
	 * Sets the canvas' screen state.
	 * @param screenState the screen state
	 */
	public static void setScreen(int screenState) {
		// remember the state the exit dialog has been requested from
		if (screenState == 19 && previousState != 19) {
			stateBeforeExit = previousState;
		}

		nextState = screenState;
	}

	/**
	 * Sets the commands of the left and right panel buttons.
	 * @param left command of the left button
	 * @param right command of the right button
	 */
	public static void setSoftKeys(int left, int right) {
		leftCommand = left;
		rightCommand = right;
	}

	/**
	 * Restores the mode (map/route) after processing the exit request.
	 */
	private static void restoreModeState() {
		// Only the map (8) and route (9) states are restored. stateBeforeExit is cleared so the
		// restore happens once.
		if (stateBeforeExit != -1 && (stateBeforeExit == 8 || stateBeforeExit == 9)) {
			previousState = stateBeforeExit;
			stateBeforeExit = -1;
		}
	}

	/**
	 * Initializes the canvas.
	 */
	public final void initialize() {
		setFullScreenMode(true);

		// Order matters. Fonts must be initialised before sizeChanged, because the panel height
		// depends on the font height.
		Resources.loadSpriteTable();
		RouteData.loadIndex();
		Platform.applyProfile(Platform.getPlatform());

		// load the fonts
		Fonts.init(new String[]{"КакпроехтьОД",
				"СхематроНсйкиПщьАвняздчлуфВыбю",
				"ВыбратьНзд"}, new int[]{0, 0, 0xFFFFFF},
				new byte[]{1, 0, 1}, Platform.detectMemory(false));

		sizeChanged(getWidth(), getHeight());

		// detect capabilities
		hasPointer = hasPointerEvents() || hasPointerMotionEvents();

		// initialize some control variables
		dragged = false;
		// state -1 differs from nextState 0, so the first update loads the splash screen.
		state = -1;
		nextState = 0;
		stateBeforeExit = -1;

		// hide both panel buttons
		setSoftKeys(234000, 234000);

		paused = false;
	}

	/**
	 * Called when the canvas' size changes.
	 * @param w the new canvas' width
	 * @param h the new canvas' height
	 */
	protected final void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
		// The panel is one text line plus 3 px, e.g. font height 14 on a 320 px screen gives panel
		// height 17 and panelTop 303.
		panelHeight = Fonts.getFontHeight() + 3;
		panelTop = screenHeight - panelHeight;
	}

	/**
	 * Displays the GUI.
	 * @param g the Graphics used to paint the canvas
	 */
	protected final void paint(Graphics g) {
		synchronized (stateLock) {
			try {
				// Both the initial state -1 and the splash state 0 paint the splash.
				if (state <= 0) {
					// splash screen with the version
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawImage(Resources.getImage(5), screenWidth / 2, screenHeight / 2,
							Graphics.HCENTER | Graphics.VCENTER);
					if (App.version != null) {
						String versionText = new StringBuffer().append("Версия ")
								.append(App.version).toString();
						int textWidth = Fonts.measureWidth(versionText);
						Fonts.drawText(g, versionText, (screenWidth - textWidth) / 2,
								screenHeight - Fonts.getFontHeight(), 0);
					}
				} else {
					// paint the current screen
					if (screen != null) {
						screen.paint(g);
					}

					// both panel buttons have the same width
					int buttonWidth = screenWidth / 2 - 2;
					int separatorX = screenWidth - buttonWidth - 1;

					// use the first label if it fits into the button, else the second one
					int leftLabelForm =
							(Fonts.measureWidthStyled(Config.labels[leftCommand - 234000][0], (byte) 1) < buttonWidth - 2)
							? 0 : 1;

					int rightLabelForm =
							(Fonts.measureWidthStyled(Config.labels[rightCommand - 234000][0], (byte) 1) < buttonWidth)
							? 0 : 1;

					String leftLabel = Config.labels[leftCommand - 234000][leftLabelForm];
					String rightLabel = Config.labels[rightCommand - 234000][rightLabelForm];

					g.setClip(0, panelTop, screenWidth, panelHeight);

					// paint the background
					g.setColor(0xFFFFFF);
					g.fillRect(0, panelTop, screenWidth, panelHeight);

					// 234000 hides the button
					if (leftCommand != 234000) {
						// x = -1 pushes the left border just off-screen, so the cell appears flush
						// with the edge.
						drawPanelButton(g, leftLabel, -1, panelTop,
								buttonWidth, panelHeight, 0);
					}

					if (rightCommand != 234000) {
						drawPanelButton(g, rightLabel, separatorX, panelTop,
								buttonWidth, panelHeight, 1);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Draws the panel cell (with proper borders etc.)
	 * containing the specified text.
	 * @param g the Graphics to paint with
	 * @param text the text cell should contain
	 * @param drawX cell's left X coordinate
	 * @param drawY cell's top Y coordinate
	 * @param w cell's width
	 * @param h cell's height
	 * @param align cell's text alignment (0 left, 1 right)
	 */
	private static void drawPanelButton(Graphics g, String text,
			int drawX, int drawY,
			int w, int h, int align) {
		// paint the borders
		g.setColor(0);
		g.drawRect(drawX, drawY, w, h);

		// draw the inner border
		g.setColor(0xA4C5A5);
		g.drawRect(drawX + 1, drawY + 1, w - 2, h - 1);
		// draw the right edge
		g.setColor(0x015901);
		g.drawLine(drawX + w - 1, drawY + 1,
				drawX + w - 1, drawY + h - 1);
		// fill the area within the borders
		g.setColor(0x028D03);
		g.fillRect(drawX + 2, drawY + 2, w - 3, h - 2);

		// paint the text in white
		if (align == 0) {
			Fonts.drawTextStyled(g, text, drawX + 5, drawY + 1,
					0xFFFFFF, (byte) 1);
			return;
		}
		if (align == 1) {
			// Right-aligned text ends 3 px inside the cell's right edge.
			Fonts.drawTextStyled(g, text, drawX + w - Fonts.measureWidthStyled(text, (byte) 1) - 3, drawY + 1,
					0xFFFFFF, (byte) 1);
		}
	}

	/**
	 * Signals that a key has been pressed.
	 * @param keyCode the code of the pressed key
	 */
	public final void keyPressed(int keyCode) {
		// the press time is stored first, so the tick never sees the new key with an old time
		keyPressTime = System.currentTimeMillis();
		keyHeldState = 1; // there was a new key
		heldKey = keyCode;
		handleKey(keyCode);
	}

	/**
	 * Signals that a key has been released.
	 * @param keyCode the code of the released key
	 */
	public final void keyReleased(int keyCode) {
		keyHeldState = 0;
	}

	public final void handleKey(int keyCode) {
		// translate the key first
		int key = translateKey(keyCode);

		// Each key event is queued and immediately marked released. Every press is delivered to
		// the screen once and then discarded by update.
		queueKey(key, true);
		queueKey(key, false);
	}

	/**
	 * Wrapper for all the key-processing.
	 * @param key key code
	 * @param press true to queue the key, false to mark it as released
	 */
	private static void queueKey(int key, boolean press) {
		// Key 0 means "no key" and is never queued, so untranslated keys are dropped.
		if (key != 0) {
			synchronized (keyLock) {
				if (press) {
					// A new press marks the previously queued key as released.
					lastQueuedKey = queuedKey;
					queuedKey = key;
				} else if (key == queuedKey) {
					lastQueuedKey = key;
				}
			}
		}
	}

	/**
	 * Tries to translate the code of the specified key to
	 * another digit, or, if it's a control hotkey, to a custom-defined
	 * number.
	 * @param keyCode the key code
	 * @return the translated key
	 */
	private int translateKey(int keyCode) {
		boolean keyMapped = false;
		int result = 0;
		final int originalCode = keyCode;

		String keyName = "";

		// on known platforms the configured key codes are used unless key names are requested
		if (Platform.getPlatform() > 0 && !Config.useKeyNames) {
			if (Math.abs(keyCode) == Math.abs(Config.leftSoftKey)) {
				// Soft keys translate to the panel button's command, so the same key does
				// different things as buttons change.
				result = leftCommand; // left panel button
				keyMapped = true;
			} else if (Math.abs(keyCode) == Math.abs(Config.rightSoftKey)) {
				result = rightCommand; // right panel button
				keyMapped = true;
			} else if (keyCode == Config.clearKey || keyCode == Config.backKey) {
				result = 234008;
				keyMapped = true;
			} else if (keyCode == Config.selectKey) {
				result = 8;
				keyMapped = true;
			}
		} else {
			// get extended key name
			// may sometimes not work or throw an Exception
			try {
				keyName = getKeyName(keyCode).toUpperCase();
			} catch (Exception e) {
			}

			// select
			if (keyName.indexOf("SELECT") != -1
					|| keyName.indexOf("CENTER") != -1
					|| keyName.indexOf("Центальная") != -1
					|| keyName.indexOf("OK") != -1
					|| keyName.indexOf("SEND") != -1
					|| keyName.indexOf("FIRE") != -1
					|| keyName.indexOf("START") != -1) {
				result = 8;
				keyMapped = true;
			} else if (keyName.indexOf("SOFT") != -1 && keyName.indexOf("1") != -1
					|| keyName.indexOf("Левая") != -1
					|| keyName.indexOf("LEFT") != -1 && keyName.indexOf("SOFT") != -1) {
				result = leftCommand;
				keyMapped = true;
			} else if (keyName.indexOf("SOFT") != -1 && (keyName.indexOf("2") != -1 || keyName.indexOf("4") != -1)
					|| keyName.indexOf("Правая") != -1
					|| keyName.indexOf("RIGHT") != -1 && keyName.indexOf("SOFT") != -1) {
				result = rightCommand;
				keyMapped = true;
			} else if (keyName.indexOf("CLEAR") != -1) {
				result = 234008;
				keyMapped = true;
			}
			// north
			else if (keyName.indexOf("UP") != -1
					|| keyName.indexOf("NAVI-UP") != -1
					|| keyName.indexOf("UP ARROW") != -1) {
				result = 1;
				keyMapped = true;
			}
			// south
			else if (keyName.indexOf("DOWN") != -1
					|| keyName.indexOf("NAVI-DOWN") != -1
					|| keyName.indexOf("DOWN ARROW") != -1) {
				result = 6;
				keyMapped = true;
			}
			// west
			else if (keyName.indexOf("LEFT") != -1) {
				result = 2;
				keyMapped = true;
			}
			// east
			else if (keyName.indexOf("RIGHT") != -1) {
				result = 5;
				keyMapped = true;
			}
		}

		if (!keyMapped) {
			int gameAction = 0;

			try {
				gameAction = getGameAction(keyCode);
			} catch (Exception e) {
			}

			// digits, '*', '#', space and letters are passed as they are
			if (originalCode == '0' || originalCode == '1' ||
					originalCode == '2' || originalCode == '3' ||
					originalCode == '4' || originalCode == '5' ||
					originalCode == '6' || originalCode == '7' ||
					originalCode == '8' || originalCode == '9'
					|| originalCode == '*'
					|| originalCode == '#'
					|| originalCode >= 'а' && originalCode <= 'я'
					|| originalCode >= 'a' && originalCode <= 'z'
					|| originalCode == ' '
					|| originalCode >= 'А' && originalCode <= 'Я'
					|| originalCode >= 'A' && originalCode <= 'Z') {
				result = originalCode;
			} else {
				result = gameAction;
			}
		}

		return result;
	}

	/**
	 * Gets the code of the key that the user has requested.
	 * Event-handler-friendly.
	 * @return the current key
	 */
	public static int getCurrentKey() {
		return currentKey;
	}

	/**
	 * Resets the key capture.
	 */
	private static void resetInput() {
		keyHeldState = 0; // discard key repeats

		// simulate release event
		queueKey(queuedKey, false);
	}

	/**
	 * Handles a pointer press: on the panel it acts as the panel buttons,
	 * else it is passed to the current screen.
	 * @param x pixel's x coordinate
	 * @param y pixel's y coordinate
	 */
	protected final void pointerPressed(int x, int y) {
		hasPointer = true;
		pointerPressed = true;
		pointerX = x;
		pointerY = y;

		// Only points strictly below panelTop act as soft keys. The left half maps to the left
		// button and the rest to the right.
		if (y > panelTop) {
			if (x < screenWidth / 2) {
				handleKey(Config.leftSoftKey);
			} else {
				handleKey(Config.rightSoftKey);
			}
		} else if (screen != null) {
			// pass the event to the loaded screen
			draggedScreenHash = screen.hashCode();
			screen.pointerPressed(x, y);
		}
	}

	/**
	 * If supported - React to the pointer release event
	 * @param x x coordinate of the pixel clicked
	 * @param y y coordinate of the pixel clicked
	 */
	protected final void pointerReleased(int x, int y) {
		hasPointer = true;
		// Uses Manhattan distance; e.g. dx 10 and dy 8 give 18, which exceeds 16 and counts as a
		// drag.
		boolean dragEvent = (Math.abs(pointerX - x)
									 + Math.abs(pointerY - y)
									> 16);

		// a move without drag events is treated like a drag
		if (dragEvent && !dragged) {
			// A device that sends no drag events still gets one synthetic drag at the release
			// point. dragged is then cleared again.
			pointerDragged(x, y);
			dragged = false;
		}

		if (pointerPressed) {
			// only the screen that got the press gets the release
			if (screen != null && screen.hashCode() == draggedScreenHash) {
				screen.pointerReleased(x, y);
			}
		}

		pointerPressed = false;
		draggedScreenHash = -1;
	}

	/**
	 * If supported - React to the pointer drag-and-drop event
	 * @param x x coordinate of the pixel clicked
	 * @param y y coordinate of the pixel clicked
	 */
	protected final void pointerDragged(int x, int y) {
		dragged = true;
		hasPointer = true;

		if (pointerPressed) {
			// only the screen that got the press gets the drag
			if (screen != null && screen.hashCode() == draggedScreenHash) {
				screen.pointerDragged(x, y);
			}
		}
	}

	/**
	 * Called when the application should be resumed.
	 */
	public final void showNotify() {
		// Keys held across hide and show are dropped, so nothing repeats after resuming.
		resetInput();
		paused = false;
	}

	/**
	 * Called when the application should be suspended.
	 */
	public final void hideNotify() {
		resetInput();
		paused = true;
	}

	/**
	 * The screen's width.
	 */
	public static int screenWidth;

	/**
	 * The screen's height.
	 */
	public static int screenHeight;

	/**
	 * The panel's height.
	 */
	private static int panelHeight;

	/**
	 * The panel's top.
	 */
	public static int panelTop;

	/**
	 * Command of the left panel button; 234000 hides the button.
	 */
	private static int leftCommand;

	/**
	 * Command of the right panel button; 234000 hides the button.
	 */
	private static int rightCommand;

	/**
	 * True for touch devices, false otherwise.
	 */
	public static boolean hasPointer;

	/**
	 * Hash code of the screen that received the last pointer press.
	 */
	private static int draggedScreenHash;

	/**
	 * Helps to distinguish between pointer and tap events.
	 */
	private static boolean dragged;

	/**
	 * Determines whether the pointer is currently pressed.
	 */
	private static boolean pointerPressed;

	/**
	 * The last pointed pixel's x-coordinate.
	 */
	private static int pointerX;

	/**
	 * The last pointed pixel's y-coordinate.
	 */
	private static int pointerY;

	/**
	 * Canvas' state.
	 */
	private static int state;
	/**
	 * Canvas' next state.
	 */
	private static int nextState;
	/**
	 * The state shown before the last screen change.
	 */
	private static int previousState;

	/**
	 * The state the exit dialog has been requested from.
	 * It is used to restore the previous screen.
	 */
	private static int stateBeforeExit;

	/**
	 * Menu screen (8 or 9) last opened, which help, settings and the portal go back to.
	 */
	private static int menuScreen;
	/**
	 * The canvas' current screen.
	 */
	private Screen screen;

	/** Lock for the state. */
	private static final Object stateLock = new Object();

	/**
	 * Determines whether the MIDlet is currently paused.
	 */
	private boolean paused;

	/**
	 * App tick count at the time the splash screen has been loaded.
	 */
	private int splashFrame;

	/**
	 * The current key.
	 */
	private static volatile int currentKey = 0;

	/**
	 * Lock for the key fields.
	 */
	private static final Object keyLock = new Object();

	/**
	 * The last key queued.
	 */
	private static int queuedKey = 0;

	/**
	 * The released key to discard.
	 */
	private static int lastQueuedKey = 0;

	/**
	 * Key state: 0 released, 1 pressed, 2 repeating.
	 */
	private static int keyHeldState = 0;

	/**
	 * Stores the last key code of the held key.
	 */
	private static int heldKey;

	/**
	 * Stores the last time the key has been pressed.
	 */
	private static long keyPressTime;
}
