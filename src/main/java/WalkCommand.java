/**
 * Kind 3: sprite walks a found path to (targetX, targetY) in pixels, or to the camera centre when
 * useView is set; skipAnim places it there at once.
 */
public class WalkCommand extends ScriptCommand {
    Sprite sprite;
    boolean useView;
    int targetX;
    int targetY;
    boolean skipAnim;

    WalkCommand(int kind) {
        super(kind);
    }
}
