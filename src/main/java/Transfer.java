/**
 * Kind 4: go to map mapId at (x, y) pixels, facing dir.
 */
public class Transfer extends ScriptCommand {
    int mapId;
    int x;
    int y;
    int dir;

    Transfer(int kind) {
        super(kind);
    }
}
