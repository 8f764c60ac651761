import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A font: the device's system font of one size and style, drawn in one colour.
 *
 * <p>height is the height of the glyphs themselves: the device font's line less the two empty
 * rows above the capitals and the row below the descenders, so lines stack as tightly as the
 * layouts expect. draw puts the top of the capitals at y.</p>
 *
 * <p>Game's screens (128x160) use normal, label and title; the menus (800x480) use regular, small,
 * bold and highlight; the race loads its own six from resources 0..3 and drops them at its end.
 * Font data (resources 0..3) is two big-endian ints: the device font size (SIZE_SMALL 8,
 * SIZE_MEDIUM 0, SIZE_LARGE 16) and style (STYLE_PLAIN 0, STYLE_BOLD 1).</p>
 */
public final class Font {
    public static Font normal;
    public static Font label;
    public static Font title;
    public static Font regular;
    public static Font small;
    public static Font bold;
    public static Font highlight;
    public static Font smallFont;
    public static Font digitFont;
    public static Font textFont;
    public static Font highlightFont;
    public static Font alertFont;
    public static Font normalFont;
    public int height;
    /** Width of a digit. */
    public int charWidth;
    private javax.microedition.lcdui.Font face;
    private int rgb;

    private Font(int size, int style, int rgb) {
        face = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, style, size);
        this.rgb = rgb;
        height = face.getHeight() - 3;
        charWidth = face.charWidth('0');
    }

    /** Creates the fonts of Game's screens and of the menus. */
    public static void load() {
        normal = new Font(8, 0, 0x000000);
        label = new Font(8, 1, 0x000000);
        title = new Font(8, 1, 0x550000);
        regular = new Font(16, 0, 0x000000);
        small = new Font(0, 0, 0x000000);
        bold = new Font(16, 1, 0x550000);
        highlight = new Font(16, 0, 0x550000);
    }

    /**
     * Back to the menus after a race: drops the race fonts and creates the others again, since
     * Game drops normal before the race starts.
     */
    public static void unload() {
        smallFont = digitFont = textFont = highlightFont = alertFont = normalFont = null;
        load();
    }

    /**
     * Reads font data from in and returns the font in colour rgb, its height moved by lineAdj.
     * The stream is left open where the data ends. a, spacing and flag shaped the glyphs of
     * bitmap fonts; device glyphs need none of them.
     */
    public static Font load(int a, DataInputStream in, int spacing, boolean flag, int lineAdj, int rgb) throws IOException {
        Font font = new Font(in.readInt(), in.readInt(), rgb);
        font.height += lineAdj;
        return font;
    }

    public int stringWidth(String s) {
        return face.stringWidth(s);
    }

    /** Draws s with its top left corner at x, y. */
    public void draw(String s, int x, int y, Graphics g) {
        drawAnchored(s, x, y, g, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws s at x, y with a TOP anchor combined with LEFT, HCENTER or RIGHT. */
    public void drawAnchored(String s, int x, int y, Graphics g, int anchor) {
        g.setFont(face);
        g.setColor(rgb);
        g.drawString(s, x, y - 2, anchor);
    }
}
