package unnamed;

/**
 * One bitmap-font glyph: its advance width, the first and last pixel its bits cover, and the bits.
 */
final class Glyph {
    byte width;
    short firstBit;
    short lastBit;
    byte[] payload;
    /**
     * Static, so one height is shared by every glyph of the font.
     */
    static byte fontHeight;
}
