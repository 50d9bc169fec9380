package IxreRen;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text with the device font (there is no font image).
 * Texts are kept one byte a character: the byte is the character's index in CHARS,
 * which holds printable ASCII and the Vietnamese letters.
 */
public final class TextRenderer {

    private static final String CHARS = buildChars();

    private static String buildChars() {
        StringBuffer chars = new StringBuffer();
        for (char c = ' '; c < 127; c++) {
            chars.append(c);
        }
        chars.append("ÀÁÂÃÈÉÊÌÍÒÓÔÕÙÚÝàáâãèéêìíòóôõùúýĂăĐđĨĩŨũƠơƯư");
        for (char c = '\u1EA0'; c <= '\u1EF9'; c++) {
            chars.append(c);
        }
        return chars.toString();
    }

    /** Encodes text into out, one byte a character; a character with no byte becomes '?'. */
    public static void encode(String text, byte[] out) {
        for (int i = 0; i < text.length() && i < out.length; i++) {
            int index = CHARS.indexOf(text.charAt(i));
            out[i] = (byte) (index < 0 ? CHARS.indexOf('?') : index);
        }
    }

    /** Draws text centred on x, its top at y. */
    public static void drawCentered(Graphics g, byte[] text, int offset, int length, byte font, int color, int x, int y) {
        draw(g, text, offset, length, color, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /** Draws text from x, its top at y. */
    public static void drawLeft(Graphics g, byte[] text, int offset, int length, byte font, int color, int x, int y) {
        draw(g, text, offset, length, color, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws a line of text from x on the board, its top at y. */
    public static void drawText(Graphics g, byte[] text, int offset, int length, byte font, int color, int x, int y) {
        draw(g, text, offset, length, color, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws a label centred on x on the board, its top at y. */
    public static void drawLabel(Graphics g, byte[] text, int offset, int length, byte font, int color, int x, int y) {
        draw(g, text, offset, length, color, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /** Colour 10 is the highlighted text, any other the plain one. */
    private static void draw(Graphics g, byte[] text, int offset, int length, int color, int x, int y, int anchor) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = CHARS.charAt(text[offset + i] & 0xff);
        }
        g.setColor(color == 10 ? 0xc00000 : 0x000000);
        g.drawString(new String(chars), x, y, anchor);
    }
}
