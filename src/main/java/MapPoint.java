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
    /** Scene (map) id entered from this point (@sID). */
    int sId;
    /** Entry X on that map (@dx). */
    int dx;
    /** Entry Y on that map (@dy). */
    int dy;
    /** Direction info. */
    int direction;
}
