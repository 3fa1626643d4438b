import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map of the current scene, read from "/maps/<id>.map": text, UTF-8, CRLF line ends, in
 * this order:
 *
 *   @tileset=<png path>    a horizontal strip of 16x16 tiles; tile n > 0 is its frame n-1
 *   @cols=C
 *   @rows=R
 *   @layers=L
 *   @types=t0,t1,...       the type of each tile number (see tileType)
 *
 * then for each layer R lines of C comma-separated tile numbers, top row first. Tile 0 is empty;
 * on layer 0 it blocks.
 */
public class MapData {
    static int tileWidth = 16;
    static int tileHeight = 16;
    /** Size in tiles. */
    int cols;
    int rows;
    /** [layer][col][row] tile numbers. */
    short[][][] layers;
    int[] types;
    String tilesetPath;
    Image tileset;

    void load(String path, int id) {
        String text = GameScreen.canvas.readResource(path);
        int[] pos = new int[1];
        tilesetPath = Animation.readValue(text, "@tileset=", pos);
        cols = Integer.parseInt(Animation.readValue(text, "@cols=", pos));
        rows = Integer.parseInt(Animation.readValue(text, "@rows=", pos));
        layers = new short[Integer.parseInt(Animation.readValue(text, "@layers=", pos))][cols][rows];
        types = Animation.readInts(Animation.readValue(text, "@types=", pos));
        for (int layer = 0; layer < layers.length; layer++) {
            for (int row = 0; row < rows; row++) {
                int[] line = Animation.readInts(Animation.readValue(text, "", pos));
                for (int col = 0; col < cols; col++) {
                    layers[layer][col][row] = (short) line[col];
                }
            }
        }
    }

    /**
     * 0 is walkable, 1 can be crossed by the player while canCrossBlocks is set, anything else
     * blocks.
     */
    int tileType(short tile) {
        return types[tile];
    }

    /** Paints every layer of cell (col, row) with its top-left corner at x, y. */
    void drawTile(Graphics g, int x, int y, int col, int row) {
        tileset = MathUtil.loadImage(tileset, tilesetPath);
        g.setColor(0);
        g.fillRect(x, y, tileWidth, tileHeight);
        for (int layer = 0; layer < layers.length; layer++) {
            int tile = layers[layer][col][row];
            if (tile > 0) {
                g.drawRegion(tileset, (tile - 1) * tileWidth, 0, tileWidth, tileHeight, 0, x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Drops the tiles and the tileset image. */
    void clear() {
        layers = null;
        types = null;
        tileset = null;
    }

    /** Drops only the tileset image; the next drawTile loads it again. */
    void releaseTileset() {
        tileset = null;
    }
}
