import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Utility class for drawing, string manipulation, and math helpers.
 */
public class MathUtil {

    /** Current text color used when rendering colored text. */
    static int currentColor = 0;

    /** Returns the parent directory of the given path. */
    static String parentDir(String path) {
        // Scans back from the last character to the last "/" and returns everything before it,
        // e.g. "a/b/c" gives "a/b". A path with no slash, or whose only slash is its first
        // character, gives "". The path must be non-empty, since substring(-1, 0) would throw.
        int end = path.length() - 1;
        int cut = path.length();
        String buf = path.substring(end, cut);
        while (!buf.equals("/") && --end >= 0) {
            cut--;
            buf = path.substring(end, cut);
        }
        String result = "";
        if (end > 0) result = path.substring(0, end);
        return result;
    }

    /** Loads an image from a URI if not already provided. */
    public static Image loadImage(Image img, String uri) {
        // An image that is already passed in is returned untouched, so callers can call this
        // repeatedly to load lazily. If creation throws, the exception is swallowed and null comes
        // back.
        if (img != null) return img;
        try {
            img = Image.createImage(uri);
        } catch (Exception e) {
        }
        return img;
    }

    /**
     * Draws a frame from a tiled image strip.
     * The image is divided into frameW x frameH tiles arranged in rows.
     */
    public static void drawTiledFrame(GameCanvas canvas, Graphics g, Image img,
                                      int posX, int posY, int frameW, int frameH,
                                      int frameIdx) {
        // Example: a 96-pixel-wide strip with 32-pixel frames has 3 columns, so frame 4 is column
        // 1, row 1, and the image is drawn shifted left by 32 and up by one frame height. frameW
        // must not exceed the image width, or cols is 0 and the modulo throws.
        int cols = img.getWidth() / frameW;
        int col = frameIdx % cols;
        int row = frameIdx / cols;
        // The clip limits drawing to one frame. Afterwards it is reset to the whole canvas, not to
        // whatever clip the caller had.
        g.setClip(posX, posY, frameW, frameH);
        g.drawImage(img, posX - col * frameW, posY - row * frameH, 0);
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    /** Returns a random non-negative int in [0, max). Returns -1 if rnd is null. */
    public static int randomInt(Random rnd, int max) {
        if (rnd == null) return -1;
        // Masking the sign bit keeps the value non-negative before the modulo, because % of a
        // negative int is negative. max must be positive, since 0 throws ArithmeticException.
        return (rnd.nextInt() & Integer.MAX_VALUE) % max;
    }

    /** Packs two 0/1 flags into a two-bit value: a is the high bit, b the low bit. */
    public static byte encodeBits(int a, int b) {
        // Any input other than 0 or 1 in either argument falls through every branch and yields 0.
        int mask = 0;
        if (a == 0 && b == 0) {
            mask = 0;
        } else if (a == 1 && b == 0) {
            mask = 2;
        } else if (a == 0 && b == 1) {
            mask = 1;
        } else if (a == 1 && b == 1) {
            mask = 3;
        }
        return (byte) mask;
    }

    /** Replaces all occurrences of a substring in source. */
    static String replaceAll(String source, String target, String replacement) {
        int foundAt = 0;
        while (foundAt != -1) {
            // target must be non-empty: indexOf of "" never returns -1, so the loop would not end.
            foundAt = source.indexOf(target, foundAt);
            if (foundAt != -1) {
                int end = foundAt + target.length();
                source = source.substring(0, foundAt) + replacement
                       + source.substring(end, source.length());
                // continue searching after the inserted replacement
                foundAt += replacement.length();
            }
        }
        return source;
    }

    /**
     * Draws a region of an image with the given transform.
     * @param g      Graphics context.
     * @param img    Source image.
     * @param x      Source X.
     * @param y      Source Y.
     * @param w      Width of region.
     * @param h      Height of region.
     * @param transform Transform code.
     * @param dx     Destination X.
     * @param dy     Destination Y.
     * @param anchor Anchor alignment.
     */
    public static void drawRegion(Graphics g, Image img, int x, int y, int w, int h,
                                  int transform, int dx, int dy, int anchor) {
        g.drawRegion(img, x, y, w, h, transform, dx, dy, anchor);
    }

    /**
     * Draws a region of an image.
     * Same as drawRegion but with the parameters in a different order.
     */
    public static void drawRegionAt(Graphics g, int transform, Image img, int dx, int dy,
                                    int x, int y, int w, int h, int anchor) {
        drawRegion(g, img, x, y, w, h, transform, dx, dy, anchor);
    }

    /**
     * Word-wraps text to the given pixel width, respecting color codes.
     * Returns an array of wrapped lines.
     */
    static String[] wrapText(String text, int maxWidth, GameCanvas canvas) {
        // Each "&" forces a line break and is dropped. Color-code characters (#, $, *, /) are
        // copied into the lines and counted in the width. Returns null, not an empty array, when
        // no line is produced, e.g. for "" or for text made only of "&". maxWidth must be at least
        // the widest single character, or that character never fits and the outer loop repeats
        // without end.
        int totalWidth = GameCanvas.font.stringWidth(text);
        int lineCount = totalWidth / maxWidth;
        Vector wrappedLines = new Vector();
        String currentColorCode = null;
        String startCode = null;
        if (text.length() > 0) {
            // When the text itself starts with a code character, continuation lines are not
            // prefixed with the active code.
            startCode = text.substring(0, 1);
            if (!startCode.equals("#") && !startCode.equals("$") && !startCode.equals("*")) {
                startCode = null;
            }
        }
        do {
            String lineBuf = "";
            String colorCode2 = "";
            int lineWidth = 0;
            // Re-prefixes a continuation line with the code still in effect, so drawColoredText
            // keeps the color after a wrap. The prefix is not added to lineWidth.
            if (currentColorCode != null && startCode == null) {
                lineBuf = currentColorCode + lineBuf;
            }
            while (text.length() > 0) {
                String backup = lineBuf;
                String ch = text.substring(0, 1);
                if (ch.equals("#")) {
                    currentColorCode = ch;
                } else if (ch.equals("$")) {
                    currentColorCode = ch;
                } else if (ch.equals("*")) {
                    currentColorCode = ch;
                } else if (ch.equals("/")) {
                    // "/" clears the carried code. Like the other codes, it is still appended to
                    // the line.
                    currentColorCode = null;
                } else if (ch.equals("&")) {
                    text = text.substring(1, text.length());
                    // A leading "&" or consecutive "&" produce no blank lines, because only a
                    // non-empty buffer is emitted.
                    if (!lineBuf.equals("")) {
                        wrappedLines.addElement(lineBuf);
                        lineBuf = "";
                        colorCode2 = "";
                        lineWidth = 0;
                    }
                    continue;
                }
                String part = text.substring(0, 1);
                lineBuf = lineBuf + part;
                lineWidth += GameCanvas.font.stringWidth(part);
                if (lineWidth > maxWidth) {
                    // The character that overflows stays in text and starts the next line.
                    lineBuf = backup;
                    break;
                }
                text = text.substring(1, text.length());
            }
            if (!lineBuf.equals("")) {
                wrappedLines.addElement(lineBuf);
            }
        } while (text.length() > 0);
        int resultCount = wrappedLines.size();
        String[] result = null;
        if (resultCount > 0) {
            result = new String[resultCount];
            wrappedLines.copyInto(result);
        }
        wrappedLines = null;
        return result;
    }

    /**
     * Draws a string with an outline by rendering it in the fill color
     * at four offsets first, then in the stroke color at the center.
     */
    public static void drawOutlinedString(Graphics g, String text, int x, int y,
                                         int strokeColor, int fillColor, int anchor) {
        // The center copy is drawn last so it sits on top of the four diagonal copies. The
        // graphics color is left at strokeColor on return.
        g.setColor(fillColor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(strokeColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws text that may contain inline color codes (#, $, *, /).
     * Non-code characters are drawn with an outlined string.
     */
    static void drawColoredText(GameCanvas canvas, Graphics g, String text, int x, int y,
                                int strokeColor) {
        int fillColor = strokeColor;
        // Resets the shared currentColor so a color left by an earlier call does not carry over.
        currentColor = fillColor;
        // Fast path: text with no code character is drawn in one call.
        if (text.indexOf("#") == -1 && text.indexOf("$") == -1
                && text.indexOf("*") == -1 && text.indexOf("/") == -1) {
            GameScreen.drawOutlinedText(g, text, x, y, fillColor, 0);
        } else {
            int length = text.length();
            // Code characters are not drawn and take no width. Only drawn characters advance the x
            // position, by their font width.
            int drawX = x;
            for (int i = 0; i < length; i++) {
                String ch = text.substring(i, i + 1);
                if (!applyColorCode(g, ch, fillColor)) {
                    GameScreen.drawOutlinedText(g, ch, drawX, y, currentColor, 0);
                    drawX += GameCanvas.font.stringWidth(ch);
                }
            }
        }
        // Leaves the graphics color at the base color even if the text ended inside a code.
        g.setColor(fillColor);
    }

    /**
     * Interprets a color-code character and updates the drawing color.
     * @return true if the character was a code and was applied; false otherwise.
     */
    static boolean applyColorCode(Graphics g, String ch, int defaultColor) {
        // Codes map as follows: "#" red, "$" green, "*" blue, "/" back to defaultColor. The color
        // is stored in the static currentColor, which every caller shares.
        if (ch.equals("#")) {
            currentColor = 0xFF0000;
            g.setColor(currentColor);
            return true;
        } else if (ch.equals("$")) {
            currentColor = 0x00FF00;
            g.setColor(currentColor);
            return true;
        } else if (ch.equals("*")) {
            currentColor = 0x0000FF;
            g.setColor(currentColor);
            return true;
        } else if (ch.equals("/")) {
            currentColor = defaultColor;
            g.setColor(currentColor);
            return true;
        }
        return false;
    }

    /** Returns true if v equals -1 (the "none" sentinel value). */
    public static final boolean isNone(int v) {
        return v == -1;
    }
}
