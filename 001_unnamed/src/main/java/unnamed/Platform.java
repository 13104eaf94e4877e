/*
 * Identifies the handset family once, then sets key codes, the key-letter table, icon geometry,
 * padding and the tile-queue limit for it. getPlatform caches the result of detectPlatform.
 * detectPlatform first matches substrings of the microedition.platform property and then probes
 * for vendor-specific classes, returning the first hit. applyProfile takes a platform id and
 * writes shared static settings in Config, TextInput, Widget, Resources and TaskQueue; it installs
 * a fresh image cache before reading image sizes. detectMemory works on its own and estimates
 * usable heap in bytes, either from system properties or, when asked, by filling the heap.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Platform {

	public static final int PLATFORM_GENERIC = 0;

	public static final int PLATFORM_NOKIA = 1;

	public static final int PLATFORM_SONYERIC = 2;

	public static final int PLATFORM_MOTOROLA = 3;

	public static final int PLATFORM_BENQ = 4;

	public static final int PLATFORM_SAMSUNG = 6;

	public static final int PLATFORM_PHILLIPS = 7;

	public static final int PLATFORM_SAGEM = 8;
	
	public static final int PLATFORM_INTENT = 9;
	
	public static final int PLATFORM_JBED = 10;

	/**
	 * -1 means not detected yet; detectPlatform returns 0 or more on every path, so detection runs
	 * at most once.
	 */
	private static int cachedPlatform = -1;

	public static int getPlatform() {
		if (cachedPlatform == -1) {
			cachedPlatform = detectPlatform();
		}
		return cachedPlatform;
	}

	/**
	 * The checks run in a fixed order and the first match wins. A null property is treated as
	 * empty, which fails every string test and leaves only the class probes.
	 */
	private static int detectPlatform() {    	
		String s = System.getProperty("microedition.platform");
		if (s == null)
			s = "";
		if (s.indexOf("Nokia") != -1 || s.indexOf("NOKIA") != -1)
			return PLATFORM_NOKIA;
		if (s.indexOf("Sony") != -1 || s.indexOf("SONY") != -1)
			return PLATFORM_SONYERIC;
		if (s.startsWith("MOTOROLA") || s.startsWith("Motorola"))
			return PLATFORM_MOTOROLA;
		if (s.startsWith("BENQ") || s.startsWith("Benq"))
			return PLATFORM_BENQ;
		// && binds tighter than ||, so the K75 exclusion applies only to the "75" test: "K750"
		// matches none of the three terms, while "C55" matches through "55". Id 5 has no named
		// constant; applyProfile handles it in its own case.
		if (s.indexOf("65") != -1 || s.indexOf("55") != -1
				|| s.indexOf("75") != -1 && s.indexOf("K75") == -1)
			return 5;
		if (s.indexOf("SAGEM") != -1 || s.indexOf("sagem") != -1)
			return PLATFORM_SAGEM;
		if (s.indexOf("intent JTE") != -1)
			return PLATFORM_INTENT;
		if (s.indexOf("Jbed-FastDAC") != -1)
			return PLATFORM_JBED;
		// Class.forName succeeds only when the class exists on the device; any Throwable,
		// including NoClassDefFoundError, is swallowed so the next probe runs.
		try {
			Class.forName("com.nokia.mid.ui.DirectUtils");
			return PLATFORM_NOKIA;
		} catch (Throwable _ex) {
		}
		try {
			Class.forName("com.motorola.multimedia.Vibrator");
			return PLATFORM_MOTOROLA;
		} catch (Throwable _ex) {
		}
		try {
			Class.forName("com.motorola.phonebook.PhoneBookRecord");
			return PLATFORM_MOTOROLA;
		} catch (Throwable _ex) {
		}
		try {
			Class.forName("com.motorola.graphics.j3d.Effect3D");
			return PLATFORM_MOTOROLA;
		} catch (Throwable _ex) {
		}
		try {
			Class.forName("com.motorola.multimedia.Lighting");
			return PLATFORM_MOTOROLA;
		} catch (Throwable _ex) {
		}
		try {
			Class.forName("com.motorola.multimedia.FunLight");
			return PLATFORM_MOTOROLA;
		} catch (Throwable _ex) {
		}
		try {
			Class.forName("com.siemens.mp.game.Light");
			return 5;
		} catch (Throwable _ex) {
		}
		try {
			Class.forName("com.siemens.mp.io.File");
			return 5;
		} catch (Throwable _ex) {
		}
		try {
			Class.forName("com.samsung.util.AudioClip");
			return PLATFORM_SAMSUNG;
		} catch (Throwable _ex) {
		}
		try {
			Class.forName("com.samsung.util.Vibration");
			return PLATFORM_SAMSUNG;
		} catch (Throwable _ex) {
		}
		try {
			Class.forName("mmpp.media.MediaPlayer");
			return PLATFORM_PHILLIPS;
		} catch (Throwable _ex) {
		}
		try {
			Class.forName("mmpp.phone.Phone");
			return PLATFORM_PHILLIPS;
		} catch (Throwable _ex) {
		}
		try {
			Class.forName("mmpp.lang.MathFP");
			return PLATFORM_PHILLIPS;
		} catch (Throwable _ex) {
		}
		try {
			Class.forName("mmpp.media.BackLight");
			return PLATFORM_PHILLIPS;
		} catch (Throwable _ex) {
		}
		// Reached only when no string or class test matched.
		return PLATFORM_GENERIC;
	}

	/**
	 * Vendor properties are tried in order, each only while memory is still 0. Without probe, the
	 * runtime's total heap is used, falling back to 256 KB if that call throws. With probe, the
	 * heap is grown by allocation instead.
	 */
	public static int detectMemory(boolean probe) {
		int memory = 0;
		Object obj = null;
		try {
			if (System.getProperty("com.sonyericsson.java.platform") != null) {
				memory = 2048 * 1024;
			}
		} catch (Exception exception) {
		}
		try {
			if (memory == 0 && System.getProperty("com.sonyericsson.imei") != null) {
				memory = 1536 * 1024;
			}
		} catch (Exception exception) {
		}
		try {
			if (memory == 0 && (obj = System.getProperty("com.nokia.memoryramfree")) != null) {
				// A value that is not a number throws here; the catch below leaves memory at 0 for
				// the later steps.
				memory = Integer.parseInt((String) obj);
			}
		} catch (Exception exception) {
		}
		if (!probe) {
			try {
				if (memory == 0) {
					memory = (int) Runtime.getRuntime().totalMemory();
				}
			} catch (Throwable throwable1) {
				memory = 1024 * 256;
			}
		} else if (memory == 0) {
			int memStart = (int) Runtime.getRuntime().totalMemory();
			int capacity = 0;
			// Probing is skipped when the heap already reports 2 MB or more, since the result is
			// capped at 2 MB anyway.
			if (memStart < 2048 * 1024) {
				try {
					// Allocate blocks until the heap has grown to 2 MB or allocation fails
					Vector v = new Vector();
					while (true) {
						// Each 8 KB block stays reachable through v, so the VM must grow the heap,
						// and capacity keeps the largest totalMemory seen. OutOfMemoryError is an
						// Error, not an Exception, so it escapes this loop to the outer catch and
						// ends probing; an Exception only restarts the loop.
						try {
							do {
								v.addElement(new byte[1024 * 8]);
							} while ((capacity = Math.max(capacity, (int) Runtime.getRuntime().totalMemory())) < 2048 * 1024);
							break;
						} catch (Exception _ex) {
						}
					}
				} catch (OutOfMemoryError _ex) {
				} catch (Throwable _ex) {
				}
				try {
					Thread.sleep(300L);
				} catch (Exception exception) {
				}
				// The result is clamped between memStart and 2 MB. Example: memStart 1 MB, with
				// the heap reaching 1.5 MB before allocation failed, gives min(2 MB, max(1 MB, 1.5
				// MB, current)) = 1.5 MB.
				memory = Math.min(2048 * 1024, Math.max(memStart, Math.max(capacity, (int) Runtime.getRuntime().totalMemory())));
				// v is out of scope here, so the blocks are unreachable; the two gc calls and the
				// pause let the heap shrink back before the caller continues.
				System.gc();
				System.gc();
				try {
					Thread.sleep(300L);
				} catch (Exception exception1) {
				}
			} else {
				memory = 2048 * 1024;
			}
		}
		return memory;
	}

	/**
	 * Sets key codes and the key-letter table for the given platform, then derives layout values
	 * from image sizes. An id with no case leaves the key settings as they were.
	 * MetroCanvas.screenWidth, MetroCanvas.panelTop and RouteData.tileSize are read at the end,
	 * and a tileSize of 0 makes the last line throw ArithmeticException.
	 */
	public static void applyProfile(int platform) {
		switch (platform) {
			case PLATFORM_GENERIC: {
				Config.leftSoftKey  = -6;
				Config.rightSoftKey = -7;
				Config.clearKey		= -8;
				Config.backKey		= -8;
				Config.selectKey	= 8;
				TextInput.keyChars = Config.keyLetters;
			}
			break;
            case PLATFORM_NOKIA: {
				Config.leftSoftKey  = -6;
				Config.rightSoftKey = -7;
				Config.clearKey		= -8;
				Config.backKey		= 8;
				Config.selectKey	= 10;
				TextInput.keyChars = Config.keyLetters;
			}
			break;
            case PLATFORM_SONYERIC: {
				Config.leftSoftKey  = -6;
				Config.rightSoftKey = -7;
				Config.clearKey		= -8;
				Config.backKey		= -8;
				Config.selectKey	= 8;
				TextInput.keyChars = Config.keyLettersAlt;
			}
			break;
            case PLATFORM_MOTOROLA: {
				Config.leftSoftKey  = -21;
				Config.rightSoftKey = -22;
				// 1234567 is used for both clear and back here, as it also is for BenQ and Siemens.
				Config.clearKey		= 1234567;
				Config.backKey		= 1234567;
				Config.selectKey	= 8;
				TextInput.keyChars = Config.keyLettersCyrillic;
			}
			break;
			case PLATFORM_SAGEM: {
				Config.leftSoftKey  = -7;
				Config.rightSoftKey = -6;
				Config.clearKey		= -8;
				Config.backKey		= -8;
				Config.selectKey	= 8;
				TextInput.keyChars = Config.keyLettersCyrillic2;
			}
			break;
			case PLATFORM_INTENT: {
				Config.leftSoftKey  = 57345;
				Config.rightSoftKey = 57346;
				Config.clearKey		= 8;
				Config.backKey		= 8;
				Config.selectKey	= 8;
				TextInput.keyChars = Config.keyLettersAlt;
			}
			break;
            case PLATFORM_JBED: {
				Config.leftSoftKey  = -6;
				Config.rightSoftKey = -7;
				Config.clearKey		= -8;
				Config.backKey		= -8;
				Config.selectKey	= 8;
				TextInput.keyChars = Config.keyLettersAlt;
				// Only this case sets useKeyNames; the other cases leave its current value.
				Config.useKeyNames = true;
			}
			break;
            case PLATFORM_BENQ: {
				Config.leftSoftKey  = -6;
				Config.rightSoftKey = -7;
				Config.clearKey		= 1234567;
				Config.backKey		= 1234567;
				Config.selectKey	= 8;
				TextInput.keyChars = Config.keyLettersCyrillic3;
			}
			break;
            case PLATFORM_SAMSUNG: {
				Config.leftSoftKey  = -6;
				Config.rightSoftKey = -7;
				Config.clearKey		= -8;
				Config.backKey		= -8;
				Config.selectKey	= 8;
				TextInput.keyChars = Config.keyLetters;
			}
			break;
            case PLATFORM_PHILLIPS: {
				Config.leftSoftKey = -6;
				Config.rightSoftKey	= -7;
				Config.clearKey		= -16;
				Config.backKey		= -16;
				Config.selectKey	= 8;
				TextInput.keyChars = Config.keyLettersAlt;
			}
			break;
			case 5: {
				// Siemens models
				Config.leftSoftKey  = -1;
				Config.rightSoftKey = -4;
				Config.clearKey		= 1234567;
				Config.backKey		= 1234567;
				Config.selectKey	= 8;
				TextInput.keyChars = Config.keyLettersCyrillic2;
			}
			break;
		}
		// A fresh cache is installed before any of the getImage calls below.
		Resources.imageCache = new Hashtable(500);
		Widget.rowHeight = Resources.getImage(8).getHeight();
		Image image = Resources.getImage(6);
		// Icon cells are squares whose side h is the icon image's height, laid side by side:
		// normal at x 0, pressed at x h, disabled at x 2h. With h = 16 they are (0,0,16,16),
		// (16,0,16,16) and (32,0,16,16).
		Config.normalIconRect[0] = 0;
		Config.normalIconRect[1] = 0;
		Config.normalIconRect[2] = image.getHeight();
		Config.normalIconRect[3] = image.getHeight();
		Config.pressedIconRect[0] = Config.normalIconRect[2];
		Config.pressedIconRect[1] = 0;
		Config.pressedIconRect[2] = Config.normalIconRect[2];
		Config.pressedIconRect[3] = Config.normalIconRect[3];
		Config.disabledIconRect[0] = Config.pressedIconRect[0] + Config.pressedIconRect[2];
		Config.disabledIconRect[1] = 0;
		Config.disabledIconRect[2] = Config.normalIconRect[2];
		Config.disabledIconRect[3] = Config.normalIconRect[3];
		Config.largePadding = Resources.getImage(7).getHeight();
		// Integer division: largePadding 10 gives padding 6.
		Config.padding = 2 * Config.largePadding / 3;
		// Number of tiles covering the map area above the panel, plus one extra column and row for
		// partly visible tiles. Example: width 240, panelTop 200 and tileSize 32 give (7+1)*(6+1)
		// = 56.
		TaskQueue.maxPending = (MetroCanvas.screenWidth / RouteData.tileSize + 1) * (MetroCanvas.panelTop / RouteData.tileSize + 1);
	}
}
