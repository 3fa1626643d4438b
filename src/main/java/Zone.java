import java.util.Vector;

/**
 * An invisible event area on a map; its script starts when the player's box overlaps it while
 * facing the right way.
 */
public class Zone {
    int x;
    int y;
    int width;
    int height;
    /** "all", or the direction the player must face as a decimal string ("-1", "0", "1", "2"). */
    String facing;
    /** The script rows the zone can run. */
    Vector conditions;
    /** The row picked by applyConditions; null when none is free. */
    Vector script;

    public Zone(int x, int y, int width, int height, String facing, Vector conditions) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.facing = facing;
        this.conditions = conditions;
    }

    void applyConditions(Vector row) {
        script = row;
    }
}
