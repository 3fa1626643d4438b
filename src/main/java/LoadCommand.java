/**
 * Kind 3: room walks a found path to (width, height) in pixels, or to the camera centre when
 * useView is set; skipAnim places it there at once.
 */
public class LoadCommand extends ScriptCommand {
    Sprite room;
    boolean useView;
    int width;
    int height;
    boolean skipAnim;

    LoadCommand(int kind) {
        super(kind);
    }
}
