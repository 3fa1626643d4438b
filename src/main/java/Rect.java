/**
 * A rectangle: the hit box of an animation frame relative to its anchor, or any box in pixels.
 */
public class Rect {
    int x;
    int y;
    int width;
    int height;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
