/**
 * Map point data used for overworld navigation.
 */
public class MapPoint {
    /** Point ID. */
    int id;
    /** Point name. */
    String name;
    /** X position. */
    int x;
    /** Y position. */
    int y;
    /** Flags / unlock state. */
    int flags;
    /** Width. */
    int width;
    /** Height. */
    int height;
    /** Direction info. */
    int direction;
}
