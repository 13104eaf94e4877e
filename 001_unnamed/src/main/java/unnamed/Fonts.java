/*
 * Loads a plain font as style 0 and a bold font as style 1 into static glyph tables, and draws
 * text by turning glyphs into ARGB images. init must run before drawing or measuring, because
 * every other method reads the ranges and tables it fills. For each glyph drawn, the per-glyph
 * list of colour and style entries is checked first. A hit reuses a cached Image. A miss renders
 * the glyph into a fixed pool of slots sized from the memory budget, and usage counters choose
 * which slot to reuse once the pool is full.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Bitmap fonts: load the plain and bold .fnt resources, draw glyphs, and keep a small glyph image cache.
public final class Fonts
{
	/**
	 * Glyph tables are indexed [style][code - start], with inclusive start and end codes read from
	 * the font files. Each range is a single field shared by both styles.
	 */
	private static Glyph[][] lowerGlyphs;
	private static int lowerStart;
	private static int lowerEnd;
	private static Glyph[][] digitGlyphs;
	private static int digitStart;
	private static int digitEnd;
	private static Glyph[][] symbolGlyphs;
	private static int symbolStart;
	private static int symbolEnd;
	private static Glyph[] specialGlyphs;
	private static int specialChar;
	/**
	 * Space advance per style, copied from that style's 'a' glyph width; it stays 0 if the font
	 * has no 'a'.
	 */
	private static int[] spaceWidths;
	private static long memoryBudget;
	private static short cacheSize = 64;
	/**
	 * Parallel pool arrays indexed by slot: the image, its character, and the index of its entry
	 * in that character's entry lists, so eviction can clear the entry.
	 */
	private static Image[] cachedImages = null;
	private static char[] cachedChars = null;
	private static byte[] cachedSlots = null;
	private static short cacheCursor = 0;
	/**
	 * Counts every cache hit and render; divided by cacheSize it gives the eviction threshold.
	 */
	private static int useCounter = 0;
	/**
	 * Indexed by glyphIndex: entryCounts holds the number of colour/style combinations, and the
	 * four arrays below hold each one's hit count, colour, style and pool slot. A slot of -1 means
	 * the image was evicted.
	 */
	private static byte[] entryCounts;
	private static int[][] usageHits;
	private static int[][] entryColors;
	private static byte[][] entryStyles;
	private static short[][] entrySlots;
	private static final int[] pixelBuffer = new int[4096];
	/**
	 * Payload bit j is tested with bitMasks[j % 8], so bits are read least significant first.
	 */
	private static final byte[] bitMasks = {
		1,
		2,
		4,
		8,
		16,
		32,
		64,
		-128
	};

	/**
	 * Once the lower table exists this returns true at once, and the memory argument is ignored.
	 */
	private static boolean initFonts(long memory) {
		if (Fonts.lowerGlyphs != null) {
			return true;
		}
		Fonts.memoryBudget = memory;
		Fonts fonts = new Fonts();
		Fonts.lowerGlyphs = new Glyph[2][];
		Fonts.digitGlyphs = new Glyph[2][];
		Fonts.symbolGlyphs = new Glyph[2][];
		Fonts.specialGlyphs = new Glyph[2];
		Fonts.spaceWidths = new int[2];

		String fontPaths[] = new String[] { "/font_plain.fnt", "/font_bold.fnt" };

		for (int i = 0; i < 2; ++i) {
			DataInputStream stream = null;
			try {
				InputStream temp_inputStream = fonts.getClass().getResourceAsStream(fontPaths[i]);
				stream = new DataInputStream(temp_inputStream);
				// Stored bytes are offset: a byte of -118 gives 128 - 118 - 1 = 9 pixels.
				Glyph.fontHeight = (byte) (128 + stream.readByte() - 1);
				Fonts.lowerStart = stream.readShort();
				Fonts.lowerEnd = stream.readShort();
				int lowerCount = Fonts.lowerEnd - Fonts.lowerStart + 1;
				Fonts.lowerGlyphs[i] = new Glyph[lowerCount];
				for (int j2 = 0; j2 < lowerCount; ++j2) {
					Fonts.lowerGlyphs[i][j2] = new Glyph();
					readGlyph(Fonts.lowerGlyphs[i][j2], stream);
				}
				Fonts.digitStart = stream.readShort();
				Fonts.digitEnd = stream.readShort();
				int digitCount = Fonts.digitEnd - Fonts.digitStart + 1;
				Fonts.digitGlyphs[i] = new Glyph[digitCount];
				for (int l = 0; l < digitCount; ++l) {
					Fonts.digitGlyphs[i][l] = new Glyph();
					readGlyph(Fonts.digitGlyphs[i][l], stream);
				}
				Fonts.symbolStart = stream.readShort();
				Fonts.symbolEnd = stream.readShort();
				int symbolCount = Fonts.symbolEnd - Fonts.symbolStart + 1;
				Fonts.symbolGlyphs[i] = new Glyph[symbolCount];
				for (int n5 = 0; n5 < symbolCount; ++n5) {
					Fonts.symbolGlyphs[i][n5] = new Glyph();
					readGlyph(Fonts.symbolGlyphs[i][n5], stream);
				}
				Fonts.specialChar = stream.readShort();
				Fonts.specialGlyphs[i] = new Glyph();
				readGlyph(Fonts.specialGlyphs[i], stream);
				Glyph data;
				if ((data = findGlyph('a', (byte) i)) != null) {
					Fonts.spaceWidths[i] = data.width;
				}
			} catch (IOException exception) {
				// A later call loads again instead of taking the half-loaded glyphs as done.
				Fonts.lowerGlyphs = null;
				return false;
			} finally {
				try {
					if (stream != null) {
						stream.close();
					}
				} catch (IOException exception) {
				}
			}
		}
		// The pool grows by 64 slots per 512 KB below 1.5 MB: 1,000,000 gives 64*(1+1) = 128, and
		// 1572864 or more gives 256.
		if (Fonts.memoryBudget < 1572864L) {
			Fonts.cacheSize = (short) (64L * (Fonts.memoryBudget / 524288L + 1L));
		} else {
			Fonts.cacheSize = 256;
		}
		Fonts.cachedImages = new Image[Fonts.cacheSize];
		Fonts.cachedChars = new char[Fonts.cacheSize];
		Fonts.cachedSlots = new byte[Fonts.cacheSize];
		// One entry list per glyph across the three ranges, plus one for the special character,
		// matching the indices glyphIndex returns.
		int totalGlyphs = (Fonts.lowerEnd - Fonts.lowerStart + 1) + (Fonts.digitEnd - Fonts.digitStart + 1) + (Fonts.symbolEnd - Fonts.symbolStart + 1) + 1;
		Fonts.entryCounts = new byte[totalGlyphs];
		Fonts.usageHits = new int[totalGlyphs][];
		Fonts.entryColors = new int[totalGlyphs][];
		Fonts.entryStyles = new byte[totalGlyphs][];
		Fonts.entrySlots = new short[totalGlyphs][];
		return true;
	}

	/**
	 * strings, colors and settings are parallel arrays, and settings[n] is a style index of 0 or
	 * 1. If a font failed to load, this returns false and renders nothing.
	 */
	public static boolean init(String[] strings, int[] colors, byte[] settings, long memory) {
		boolean success = initFonts(memory);
		// Without the fonts there is no glyph cache to pre-render into.
		for (int n = 0; success && n < strings.length; ++n) {
			for (int p = 0; p < strings[n].length(); ++p) {
				char ch = strings[n].charAt(p);
				Glyph glyph;
				if ((glyph = findGlyph(ch, settings[n])) != null) {
					renderGlyph(glyph, ch, colors[n], settings[n]);
				}
			}
		}
		return success;
	}

	/**
	 * 128 is added to each of the three header bytes, then ceil(bitCount/8) payload bytes follow,
	 * each stored negated. firstBit 3 and lastBit 20 give 18 bits and 3 bytes.
	 */
	private static void readGlyph(Glyph data, DataInputStream stream) throws IOException {
		data.width = (byte) (128 + stream.readByte());
		data.firstBit = (short) (128 + stream.readByte());
		data.lastBit = (short) (128 + stream.readByte());
		int bitCount = data.lastBit - data.firstBit + 1;
		int byteCount;
		if (bitCount % 8 == 0) {
			byteCount = bitCount >> 3;
		} else {
			byteCount = (bitCount >> 3) + 1;
		}
		data.payload = new byte[byteCount];
		for (int i = 0; i < data.payload.length; ++i) {
			data.payload[i] = (byte) -stream.readByte();
		}
	}

	/**
	 * Flattens a character into one index: the lower range first, then digits, symbols and the
	 * special glyph, or -1. With 26 lower codes, the first digit code maps to 26.
	 */
	private static int glyphIndex(char ch2) {
		int digitIndex = Fonts.lowerEnd - Fonts.lowerStart + 1;
		int symbolIndex = digitIndex + (Fonts.digitEnd - Fonts.digitStart + 1);
		int specialIndex = symbolIndex + (Fonts.symbolEnd - Fonts.symbolStart + 1);
		if (ch2 >= Fonts.lowerStart && ch2 <= Fonts.lowerEnd) {
			return ch2 - Fonts.lowerStart;
		}
		if (ch2 >= Fonts.digitStart && ch2 <= Fonts.digitEnd) {
			return ch2 - Fonts.digitStart + digitIndex;
		}
		if (ch2 >= Fonts.symbolStart && ch2 <= Fonts.symbolEnd) {
			return ch2 - Fonts.symbolStart + symbolIndex;
		}
		if (ch2 == Fonts.specialChar) {
			return specialIndex;
		}
		return -1;
	}

	/**
	 * style must be 0 or 1. Unknown codes return null, so callers draw or measure nothing for
	 * them.
	 */
	private static Glyph findGlyph(char glyphCode, byte style) {
		if (glyphCode >= Fonts.lowerStart && glyphCode <= Fonts.lowerEnd) {
			return Fonts.lowerGlyphs[style][glyphCode - Fonts.lowerStart];
		}
		if (glyphCode >= Fonts.digitStart && glyphCode <= Fonts.digitEnd) {
			return Fonts.digitGlyphs[style][glyphCode - Fonts.digitStart];
		}
		if (glyphCode >= Fonts.symbolStart && glyphCode <= Fonts.symbolEnd) {
			return Fonts.symbolGlyphs[style][glyphCode - Fonts.symbolStart];
		}
		if (glyphCode == Fonts.specialChar) {
			return Fonts.specialGlyphs[style];
		}
		return null;
	}

	public static int measureWidth(String styled) {
		return measureWidthStyled(styled, (byte) 0);
	}

	/**
	 * Unknown characters add 0, so "a a" measures as three 'a' widths.
	 */
	public static int measureWidthStyled(String styled, byte rel) {
		int width = 0;
		for (int i = 0; i != styled.length(); ++i) {
			char ch;
			if ((ch = styled.charAt(i)) == ' ') {
				width += Fonts.spaceWidths[rel];
			} else {
				Glyph data;
				if ((data = findGlyph(ch, rel)) != null) {
					width += data.width;
				}
			}
		}
		return width;
	}

	public static int getFontHeight() {
		return Glyph.fontHeight;
	}

	public static void drawText(Graphics graphics, String text, int x, int y, int colour) {
		drawTextStyled(graphics, text, x, y, colour, (byte) 0);
	}

	/**
	 * Anchor 20 is TOP|LEFT, so each glyph's top-left corner is placed at printX,y. A newline
	 * returns to x and moves down one font height.
	 */
	public static void drawTextStyled(Graphics graphics, String text, int x, int y, int colour, byte style) {
		if (text == null || text.equals("")) {
			return;
		}
		int printX = x;
		for (int i = 0; i != text.length(); ++i) {
			char ch;
			if ((ch = text.charAt(i)) == ' ') {
				printX += Fonts.spaceWidths[style];
			} else if ('\n' == ch) {
				printX = x;
				y += Glyph.fontHeight;
			} else {
				Glyph glyph;
				if ((glyph = findGlyph(ch, style)) != null) {
					// look for an already rendered image of this glyph in the same colour and style
					Image cachedImage = null;
					int slotIdx = glyphIndex(ch);
					if (slotIdx != -1) {
						short slot = -1;
						for (short n3 = 0; n3 < Fonts.entryCounts[slotIdx]; ++n3) {
							if (Fonts.entryColors[slotIdx][n3] == colour && Fonts.entryStyles[slotIdx][n3] == style) {
								++Fonts.usageHits[slotIdx][n3];
								++useCounter;
								slot = Fonts.entrySlots[slotIdx][n3];
								break;
							}
						}
						// An evicted entry has slot -1, so the glyph is rendered again;
						// renderGlyph finds the same entry and stores the new slot in it.
						if (slot != -1) {
							cachedImage = Fonts.cachedImages[slot];
						}
					}
					Image image = cachedImage;
					if (cachedImage != null) {
						graphics.drawImage(image, printX, y, 20);
					} else {
						image = renderGlyph(glyph, ch, colour, style);
					}
					graphics.drawImage(image, printX, y, 20);
					printX += glyph.width;
				}
			}
		}
	}

	/**
	 * Builds a width by font-height ARGB image. Payload bits cover flat pixel indices firstBit..lastBit
	 * in row-major order, e.g. width 6 and height 10 give 60 pixels.
	 */
	private static Image renderGlyph(Glyph data, char character, int colour, byte style) {
		int pixelCount = data.width * Glyph.fontHeight;
		int argbColour = colour | 0xFF000000; // ARGB: alpha=255, colour=colour;

		for (int i = 0; i < pixelCount; ++i) {
			Fonts.pixelBuffer[i] = 0;
			// Pixels outside firstBit..lastBit stay 0, which is transparent because alpha is
			// processed. With firstBit 3, pixel 13 reads bit 10, that is payload[1] masked with 4.
			if (i >= data.firstBit && i <= data.lastBit) {
				int j = i - data.firstBit;
				if ((data.payload[j >> 3] & Fonts.bitMasks[j % 8]) != 0x0) {
					Fonts.pixelBuffer[i] = argbColour;
				}
			}
		}
		Image image = Image.createRGBImage(Fonts.pixelBuffer, data.width, Glyph.fontHeight, true);

		// take a free cache slot, or evict one whose glyph is used less than average
		short slot = -1;
		if (Fonts.cacheCursor < Fonts.cacheSize) {
			slot = Fonts.cacheCursor;
			++Fonts.cacheCursor;
		} else {
			// The threshold is the average use per slot. Slots are scanned in order, and the first
			// one whose character has any entry at or below the threshold is reused. The entry
			// that pointed at that slot is set to -1.
			int minUsage = Fonts.useCounter / Fonts.cacheSize;
			for (short i = 0; i < Fonts.cacheSize; ++i) {
				int glyphIndex = glyphIndex(Fonts.cachedChars[i]);
				for (short j = 0; j < Fonts.usageHits[glyphIndex].length; ++j) {
					if (minUsage >= Fonts.usageHits[glyphIndex][j]) {
						slot = i;
						Fonts.entrySlots[glyphIndex][Fonts.cachedSlots[i]] = -1;
						i = Fonts.cacheSize;
						break;
					}
				}
			}
		}

		Fonts.cachedImages[slot] = image;
		Fonts.cachedChars[slot] = character;
		boolean glyphFound = false;
		int slotIndex = glyphIndex(character);
		++Fonts.useCounter;
		// A combination seen before, whose image was evicted, is pointed at the new slot.
		for (byte i = 0; i < Fonts.entryCounts[slotIndex]; ++i) {
			if (Fonts.entryColors[slotIndex][i] == colour && Fonts.entryStyles[slotIndex][i] == style) {
				++Fonts.usageHits[slotIndex][i];
				Fonts.entrySlots[slotIndex][i] = slot;
				Fonts.cachedSlots[slot] = i;
				glyphFound = true;
			}
		}
		// For a new combination, each parallel array is copied into one that is a slot longer, and
		// the new values are appended with a hit count of 1.
		if (!glyphFound) {
			final int[] usageCounter = new int[Fonts.entryCounts[slotIndex] + 1];
			if (Fonts.usageHits[slotIndex] != null) {
				System.arraycopy(Fonts.usageHits[slotIndex], 0, usageCounter, 0, Fonts.entryCounts[slotIndex]);
			}
			usageCounter[Fonts.entryCounts[slotIndex]] = 1;
			Fonts.usageHits[slotIndex] = usageCounter;
			final int[] entryColours = new int[Fonts.entryCounts[slotIndex] + 1];
			if (Fonts.entryColors[slotIndex] != null) {
				System.arraycopy(Fonts.entryColors[slotIndex], 0, entryColours, 0, Fonts.entryCounts[slotIndex]);
			}
			entryColours[Fonts.entryCounts[slotIndex]] = colour;
			Fonts.entryColors[slotIndex] = entryColours;
			final byte[] glyphStyles = new byte[Fonts.entryCounts[slotIndex] + 1];
			if (Fonts.entryStyles[slotIndex] != null) {
				System.arraycopy(Fonts.entryStyles[slotIndex], 0, glyphStyles, 0, Fonts.entryCounts[slotIndex]);
			}
			glyphStyles[Fonts.entryCounts[slotIndex]] = style;
			Fonts.entryStyles[slotIndex] = glyphStyles;
			final short[] glyphSlots = new short[Fonts.entryCounts[slotIndex] + 1];
			if (Fonts.entrySlots[slotIndex] != null) {
				System.arraycopy(Fonts.entrySlots[slotIndex], 0, glyphSlots, 0, Fonts.entryCounts[slotIndex]);
			}
			glyphSlots[Fonts.entryCounts[slotIndex]] = slot;
			Fonts.entrySlots[slotIndex] = glyphSlots;
			// The entry index is stored before entryCounts is incremented, so it names the entry
			// just appended.
			Fonts.cachedSlots[slot] = Fonts.entryCounts[slotIndex]++;
		}
		return image;
	}
}
