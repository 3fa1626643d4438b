/**
 * A treasure chest on the map: a 16x16 box at x, y (top-left) holding one item.
 */
public class TreasureChest {
    /** Recorded in openedChests once opened; -1 is never recorded. */
    int id;
    int x;
    int y;
    /** 0 draws the closed frame; any other value makes the chest blink. */
    int state;
    /** The content, or null for an empty chest. */
    Item item;

    public TreasureChest(int id, int x, int y, Item item) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.item = item;
    }
}
