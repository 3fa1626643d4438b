import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame animation read from a ".ani" file: text, UTF-8, CRLF line ends, read in this order:
 *
 *   @images=N              then N lines  @image=<png path>
 *   @actions=A             then for each action:
 *   @frames=F              then F lines  @f=img,sx,sy,w,h,bx,by,bw,bh,ticks
 *
 * img is the index of the image, (sx, sy, w, h) the frame's region in it, (bx, by, bw, bh) its
 * hit box relative to the anchor and ticks how long the frame shows. A frame is drawn with its
 * bottom centre on the given point. The art faces right; mirror draws it facing left.
 */
public class Animation {
    String[] imagePaths;
    /** Loaded on first draw, dropped by release. */
    Image[] images;
    /** [action][frame] = {img, sx, sy, w, h, bx, by, bw, bh, ticks} */
    int[][][] frameLists;

    public Animation(String path) {
        String text = GameScreen.canvas.readResource(path);
        int[] pos = new int[1];
        imagePaths = new String[Integer.parseInt(readValue(text, "@images=", pos))];
        images = new Image[imagePaths.length];
        for (int i = 0; i < imagePaths.length; i++) {
            imagePaths[i] = readValue(text, "@image=", pos);
        }
        frameLists = new int[Integer.parseInt(readValue(text, "@actions=", pos))][][];
        for (int a = 0; a < frameLists.length; a++) {
            frameLists[a] = new int[Integer.parseInt(readValue(text, "@frames=", pos))][];
            for (int f = 0; f < frameLists[a].length; f++) {
                frameLists[a][f] = readInts(readValue(text, "@f=", pos));
            }
        }
    }

    /**
     * Returns the text from the next key at or after pos[0] to the end of its line, and moves
     * pos[0] to the start of the following line. An empty key reads the line at pos[0].
     */
    static String readValue(String text, String key, int[] pos) {
        int start = text.indexOf(key, pos[0]) + key.length();
        int end = text.indexOf("\r\n", start);
        pos[0] = end + 2;
        return text.substring(start, end).trim();
    }

    /** Parses comma-separated integers, e.g. "0,16,0" gives {0, 16, 0}. */
    static int[] readInts(String text) {
        int count = 1;
        for (int i = text.indexOf(','); i != -1; i = text.indexOf(',', i + 1)) {
            count++;
        }
        int[] values = new int[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = text.indexOf(',', start);
            if (end == -1) {
                end = text.length();
            }
            values[i] = Integer.parseInt(text.substring(start, end).trim());
            start = end + 1;
        }
        return values;
    }

    static void drawFrame(Animation anim, Graphics g, int x, int y, int action, int frame, boolean mirror) {
        int[] f = anim.frameLists[action][frame];
        anim.images[f[0]] = MathUtil.loadImage(anim.images[f[0]], anim.imagePaths[f[0]]);
        // Transform 2 is TRANS_MIRROR of javax.microedition.lcdui.game.Sprite, whose name this
        // project's Sprite hides.
        g.drawRegion(anim.images[f[0]], f[1], f[2], f[3], f[4], mirror ? 2 : 0, x - f[3] / 2, y - f[4],
                Graphics.TOP | Graphics.LEFT);
    }

    static int frameCount(Animation anim, int action) {
        return anim.frameLists[action].length;
    }

    /** Returns {width, height} of the frame. */
    static int[] frameSize(Animation anim, int action, int frame) {
        int[] f = anim.frameLists[action][frame];
        return new int[] {f[3], f[4]};
    }

    /** The frame's hit box, relative to the anchor point. */
    static Rect getHitBox(Animation anim, int action, int frame) {
        int[] f = anim.frameLists[action][frame];
        return new Rect(f[5], f[6], f[7], f[8]);
    }

    /** How many ticks the frame shows. */
    static int frameDuration(Animation anim, int action, int frame) {
        return anim.frameLists[action][frame][9];
    }

    /** Drops the images; the next draw loads them again. */
    static void release(Animation anim) {
        for (int i = 0; i < anim.images.length; i++) {
            anim.images[i] = null;
        }
    }
}
