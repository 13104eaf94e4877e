package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	// Bitmap fonts.
	private static Glyph[][] asciiGlyphs, symbolGlyphs, extraGlyphs;

	// Glyph for the replacement character.
	private static Glyph[] replacementGlyphs;

	// The min/max values on each range.
	private static int asciiFirst, asciiLast, symbolFirst, symbolLast, extraFirst, extraLast, replacementChar;

	// Width for space char by font type.
	private static int[] spaceWidths;

	// Caches the last rendered glyphs.
	private static short cacheCapacity = 64;
	private static Image cachedImages[] = null;
	private static char cachedChars[] = null;
	private static byte cacheSlots[] = null;
	private static short cacheNextSlot = 0;
	private static int cacheUseCount = 0;
	private static byte cacheEntryCounts[];
	private static int cacheUseCounts[][],
	cacheColors[][];
	private static byte cacheModes[][];
	private static short cacheImageSlots[][];

	// Cache to keep string widths from being unnecessarily calculated.
	private static Hashtable widthCache = new Hashtable(50);

	// Memory limit used to size the render cache.
	private static long memoryLimit;

	// Pixel data for rendering.
	private final static int[] pixelBuffer = new int[0x1000];

	// Bit masks for reading glyph data.
	private final static byte[] bitMasks = new byte[] { 1, 2, 4, 8, 16, 32, 64, (byte) 0x80 };


	/**
	 * Loads and builds the fonts from their resource files, or skips if they are already loaded. Returns true if loading was successful.
	 */
	private static boolean loadFonts(final long memoryLimit) {
		// Fonts and cache tables are built once; later calls keep the first memory limit and cache
		// size.
		if (asciiGlyphs != null) {
			return true;
		}

		BitmapFont.memoryLimit = memoryLimit;

		final BitmapFont bFont = new BitmapFont();
		asciiGlyphs = new Glyph[2][];
		symbolGlyphs = new Glyph[2][];
		extraGlyphs = new Glyph[2][];
		replacementGlyphs = new Glyph[2];
		spaceWidths = new int[2];

		final String[] fileName = { "/font_plain.fnt", "/font_bold.fnt" };

		DataInputStream is = null;
		try {
			for (int f = 0; f < 2; ++f) {
				final InputStream resource = bFont.getClass().getResourceAsStream(fileName[f]);
				is = new DataInputStream(resource);

				// Glyph height
				Glyph.flags = (byte) (is.readByte() - 1 + 0x80);

				// ASCII glyphs
				asciiFirst = is.readShort();
				asciiLast = is.readShort();
				asciiGlyphs[f] = new Glyph[asciiLast - asciiFirst + 1];
				for (int i = 0; i < asciiGlyphs[f].length; ++i) {
					asciiGlyphs[f][i] = new Glyph();
					readGlyph(asciiGlyphs[f][i], is);
				}

				// Symbol glyphs
				symbolFirst = is.readShort();
				symbolLast = is.readShort();
				symbolGlyphs[f] = new Glyph[symbolLast - symbolFirst + 1];
				for (int i = 0; i < symbolGlyphs[f].length; ++i) {
					symbolGlyphs[f][i] = new Glyph();
					readGlyph(symbolGlyphs[f][i], is);
				}

				// Extra glyphs
				extraFirst = is.readShort();
				extraLast = is.readShort();
				extraGlyphs[f] = new Glyph[extraLast - extraFirst + 1];
				for (int i = 0; i < extraGlyphs[f].length; ++i) {
					extraGlyphs[f][i] = new Glyph();
					readGlyph(extraGlyphs[f][i], is);
				}

				// Replacement glyphs
				replacementChar = is.readShort();
				replacementGlyphs[f] = new Glyph();
				readGlyph(replacementGlyphs[f], is);

				// Setup the space size
				final Glyph cell_a = getGlyph('a', (byte) f);
				if (cell_a != null) {
					spaceWidths[f] = cell_a.type;
				}
				is.close();
			}
		} catch (final IOException e) {
			return false;
		} finally {
			// Closes the file that a read error left open.
			if (is != null) {
				try {
					is.close();
				} catch (final IOException e) {
				}
			}
		}

		// Setup the cache size based on available memory.
		if (BitmapFont.memoryLimit < (1536L << 10)) {
			// Below 1.5 MiB the capacity grows by 64 for each whole 512 KiB, so 1 MiB gives 64 *
			// (2 + 1) = 192 and any smaller limit gives 64, 128 or 192; at 1.5 MiB and above it is
			// fixed at 256.
			cacheCapacity = (short) (0x40 * (BitmapFont.memoryLimit / (256L << 11) + 1));
		} else {
			cacheCapacity = 256;
		}

		// Setup all cache tables.
		cachedImages = new Image[cacheCapacity];
		cachedChars = new char[cacheCapacity];
		cacheSlots = new byte[cacheCapacity];
		// One row per character index from charIndex(): the three ranges back to back, plus one
		// final row for the replacement character.
		cacheEntryCounts = new byte[(asciiLast - asciiFirst + 1) + (symbolLast - symbolFirst + 1) + (extraLast - extraFirst + 1) + 1];
		cacheUseCounts = new int[(asciiLast - asciiFirst + 1) + (symbolLast - symbolFirst + 1) + (extraLast - extraFirst + 1) + 1][];
		cacheColors = new int[(asciiLast - asciiFirst + 1) + (symbolLast - symbolFirst + 1) + (extraLast - extraFirst + 1) + 1][];
		cacheModes = new byte[(asciiLast - asciiFirst + 1) + (symbolLast - symbolFirst + 1) + (extraLast - extraFirst + 1) + 1][];
		cacheImageSlots = new short[(asciiLast - asciiFirst + 1) + (symbolLast - symbolFirst + 1) + (extraLast - extraFirst + 1) + 1][];

		return true;
	}


	/**
	 * Make all strings available for rendering.
	 */
	public final static boolean prepareStrings(final String[] string, final int[] color, final byte[] fontType, final long memoryLimit) {
		final boolean fontsLoaded = loadFonts(memoryLimit);

		for (int i = 0; i < string.length; ++i) {
			for (int n = 0; n < string[i].length(); ++n) {
				final char c = string[i].charAt(n);
				final Glyph glyph = getGlyph(c, fontType[i]);
				if (glyph != null) {
					renderGlyph(glyph, c, color[i], fontType[i]);
				}
			}
		}

		return fontsLoaded;
	}


	/**
	 * Reads a glyph from the specified stream, whose position must be right before the start of the glyph data.
	 */
	private final static void readGlyph(final Glyph theGlyph, final DataInputStream is) throws IOException {
		theGlyph.type = (byte) (is.readByte() + 0x80);
		theGlyph.x = (short) (is.readByte() + 0x80);
		theGlyph.y = (short) (is.readByte() + 0x80);
		// One bit per pixel from x to y inclusive, rounded up to whole bytes, so x = 3 and y = 20
		// gives 18 bits and 3 bytes.
		theGlyph.data = new byte[(((theGlyph.y - theGlyph.x + 1) >> 3) + ((theGlyph.y - theGlyph.x + 1) % 8 == 0 ? 0 : 1))];

		for (int i = 0; i < theGlyph.data.length; ++i) {
			theGlyph.data[i] = (byte) -is.readByte();
		}
	}


	/**
	 * Given a character, returns its array index, or -1 if it's not in the list.
	 */
	private static int charIndex(final char ch) {
		// Ranges are checked in this order, so a character inside two ranges always maps to the
		// first; getGlyph must keep the same order.
		if (ch >= asciiFirst && ch <= asciiLast) {
			return ch - asciiFirst;
		} else if (ch >= symbolFirst && ch <= symbolLast) {
			return (asciiLast - asciiFirst + 1) + (ch - symbolFirst);
		} else if (ch >= extraFirst && ch <= extraLast) {
			return (asciiLast - asciiFirst + 1) + (symbolLast - symbolFirst + 1) + (ch - extraFirst);
		} else if (ch == replacementChar) {
			return (asciiLast - asciiFirst + 1) + (symbolLast - symbolFirst + 1) + (extraLast - extraFirst + 1);
		}

		return -1;
	}


	/**
	 * Returns the glyph data for the given character, or null if it cannot be found.
	 */
	private static Glyph getGlyph(final char ch, final byte style) {
		if (ch >= asciiFirst && ch <= asciiLast) {
			return asciiGlyphs[style][ch - asciiFirst];
		} else if (ch >= symbolFirst && ch <= symbolLast) {
			return symbolGlyphs[style][ch - symbolFirst];
		} else if (ch >= extraFirst && ch <= extraLast) {
			return extraGlyphs[style][ch - extraFirst];
		} else if (ch == replacementChar) {
			return replacementGlyphs[style];
		}

		return null;
	}


	/**
	 * Returns the pixel width of the specified string, if it were rendered with this font.
	 */
	public final static int stringWidth(final String str) {
		return stringWidth(str, (byte) 0);
	}

	public final static int stringWidth(final String str, final byte fontType) {
		int w = 0;

		for (int n = 0; n != str.length(); ++n) {
			final char ch = str.charAt(n);
			if (ch == ' ') {
				w += spaceWidths[fontType];
			} else {
				final Glyph glyph = getGlyph(ch, fontType);
				if (glyph != null) {
					w += glyph.type;
				}
			}
		}

		return w;
	}


	/**
	 * Same as stringWidth(), but makes use of a cache.
	 */
	public final static int cachedStringWidth(final String str, final byte fontType) {
		// The key mixes the string hash with the style, so the same text in each style is cached
		// separately.
		final Integer hashKey = new Integer(str.hashCode() + fontType);

		// If the width is cached, return it. Get the string width normally otherwise.
		final Object result = widthCache.get(hashKey);
		if (result == null) {
			// Wipe out the cache if it's full, to clear up space.
			if (widthCache.size() > 30) {
				widthCache.clear();
			}

			final int w = stringWidth(str, fontType);
			widthCache.put(hashKey, new Integer(w));

			return w;
		} else {
			return ((Integer) result).intValue();
		}
	}


	/**
	 * Returns the height of the font, in pixels.
	 */
	public final static int getFontHeight() {
		// Every glyph shares this height; Glyph.flags is set from each font file's header, so the
		// last file read decides it.
		return Glyph.flags;
	}


	/**
	 * Draws a string at the (x,y) coordinates specified, in hex color 0x00RRGGBB. High byte of color is ignored (no transparency allowed).
	 */
	public final static void drawString(final Graphics g, final String str, final int x, final int y, final int color) {
		drawString(g, str, x, y, color, (byte) 0);
	}

	public final static void drawString(final Graphics g, final String str, final int x, int y, final int color, final byte fontType) {
		// Null or empty strings draw nothing.
		if (str == null || str.equals("")) {
			return;
		}

		int curX = x;

		for (int n = 0; n != str.length(); ++n) {
			final char c = str.charAt(n);
			if (c == ' ') {
				curX += spaceWidths[fontType];
				continue;
			} else if ('\n' == c) {
				curX = x;
				y += Glyph.flags;
				continue;
			}

			final Glyph glyph = getGlyph(c, fontType);
			if (glyph != null) {
				// A cache miss renders the glyph again, which also stores it in the cache.
				final Image cachedImg = getCachedImage(glyph, c, color, fontType);
				if (cachedImg != null) {
					g.drawImage(cachedImg, curX, y, Graphics.LEFT | Graphics.TOP);
				} else {
					g.drawImage(renderGlyph(glyph, c, color, fontType), curX, y, Graphics.LEFT | Graphics.TOP);
				}
				curX += glyph.type;
			}
		}
	}


	/**
	 * Returns the image data of a glyph, if it's contained in the image rendering cache.
	 */
	private final static Image getCachedImage(final Glyph g, final char c, final int color, final byte type) {
		final int index = charIndex(c);
		short imageSlot = -1;
		final Image img = null;

		if (index != -1) {
			// Search for a matching image in the cache, given the color.
			final int colors[] = cacheColors[index];
			final byte cacheModes[] = BitmapFont.cacheModes[index];
			// A match needs both the same color and the same style, since each pair is rendered to
			// its own image.
			for (int n = cacheEntryCounts[index] - 1; n >= 0; --n) {
				if (colors[n] == color && cacheModes[n] == type) {
					final int[] useCounts = cacheUseCounts[index];
					// Hits raise both this entry's count and the global total that eviction
					// averages against.
					useCounts[n]++;
					cacheUseCount++;
					imageSlot = cacheImageSlots[index][n];
					break;
				}
			}

			if (imageSlot != -1) {
				return cachedImages[imageSlot];
			}
		}

		return img;
	}


	/**
	 * Renders a bitmap data to a ARGB image at the size specified.
	 */
	private final synchronized static Image renderGlyph(final Glyph g, final char c, final int color, final byte type) {
		final int pixelCount = g.type * Glyph.flags;
		// Forces full alpha, so any high byte in color is ignored.
		final int pixelColor = (0xff << 24) | color;

		for (int i = 0; i < pixelCount; ++i) {
			pixelBuffer[i] = 0;
			// Pixels before x or after y stay fully transparent; only the span x..y is read from
			// the bitmap.
			if (i < g.x || i > g.y) {
				continue;
			}

			final int n = i - g.x;
			// Bits are read least significant first, so pixel x + 10 is byte 1 masked by 4.
			if ((g.data[(n) >> 3] & bitMasks[n % 8]) != 0) {
				pixelBuffer[i] = pixelColor;
			}
		}

		final Image img = Image.createRGBImage(pixelBuffer, g.type, Glyph.flags, true);

		// Store in cache for later use.
		int slot = BitmapFont.cacheNextSlot;
		if (BitmapFont.cacheNextSlot < cacheCapacity) {
			BitmapFont.cacheNextSlot++;
		} else {
			// Cache is full. We must overwrite old data. Look for images that have
			// been used less than average, and steal their slots for our own use.
			final int averageUseCount = cacheUseCount / cacheCapacity;
			int slotToUse = -1;

			for (int i = 0; i < cacheCapacity; ++i) {
				final int index = charIndex(cachedChars[i]);
				for (int n = 0; n < cacheUseCounts[index].length; ++n) {
					if (averageUseCount >= cacheUseCounts[index][n]) {
						slotToUse = i;
						// Clearing the old owner's slot stops getCachedImage from returning the
						// image that is about to be overwritten.
						cacheImageSlots[index][cacheSlots[i]] = -1;
						i = cacheCapacity;
						break;
					}
				}
			}

			slot = slotToUse;
			// No entry is used less than average: the glyph is drawn without being cached.
			if (slot == -1) {
				return img;
			}
		}

		// Use this slot.
		cachedImages[slot] = img;
		cachedChars[slot] = c;

		// Then store this image in the image use count table.
		boolean entryFound = false;
		int index = charIndex(c);

		cacheUseCount++;
		// An existing entry for this color and style is pointed at the new slot instead of adding
		// a duplicate row.
		for (int n = 0; n < cacheEntryCounts[index]; ++n) {
			if (cacheColors[index][n] == color && cacheModes[index][n] == type) {
				cacheUseCounts[index][n]++;
				cacheImageSlots[index][n] = (short) slot;
				cacheSlots[slot] = (byte) n;
				entryFound = true;
			}
		}

		// Otherwise each of the four parallel per-character tables grows by one, so they always
		// share the length cacheEntryCounts[index].
		if (!entryFound) {
			int[] newTable = new int[cacheEntryCounts[index] + 1];
			if (cacheUseCounts[index] != null) {
				System.arraycopy(cacheUseCounts[index], 0, newTable, 0, cacheEntryCounts[index]);
			}
			newTable[cacheEntryCounts[index]] = 1;
			cacheUseCounts[index] = newTable;

			newTable = new int[cacheEntryCounts[index] + 1];
			if (cacheColors[index] != null) {
				System.arraycopy(cacheColors[index], 0, newTable, 0, cacheEntryCounts[index]);
			}
			newTable[cacheEntryCounts[index]] = color;
			cacheColors[index] = newTable;

			final byte[] newModeTable = new byte[cacheEntryCounts[index] + 1];
			if (cacheModes[index] != null) {
				System.arraycopy(cacheModes[index], 0, newModeTable, 0, cacheEntryCounts[index]);
			}
			newModeTable[cacheEntryCounts[index]] = type;
			cacheModes[index] = newModeTable;

			final short[] newSlotTable = new short[cacheEntryCounts[index] + 1];
			if (cacheImageSlots[index] != null) {
				System.arraycopy(cacheImageSlots[index], 0, newSlotTable, 0, cacheEntryCounts[index]);
			}
			newSlotTable[cacheEntryCounts[index]] = (short) slot;
			cacheImageSlots[index] = newSlotTable;

			// Entry numbers are kept in a byte, so they stay valid only up to 127 entries per
			// character.
			cacheSlots[slot] = cacheEntryCounts[index]++;
		}

		return img;
	}

}
