/**
 * Two integer coordinate pairs.
 */
public class Point {
    int x1;
    int y1;
    int x2;
    int y2;

    /**
     * @return The (x2, y2) fields as a two-element array.
     */
    public int[] getValues() {
        // A new array is built on each call, so changing it does not alter x2 or y2.
        int[] result = new int[2];
        result[0] = x2;
        result[1] = y2;
        return result;
    }

    public Point() {}

    public Point(int x1, int y1, int x2, int y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }
}
