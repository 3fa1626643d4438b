import javax.microedition.lcdui.Image;

/**
 * Kind 7: sets target's bgImage2 to image.
 */
public class SimpleCommand extends ScriptCommand {
    Image image;
    GameScreen target;

    SimpleCommand(int kind) {
        super(kind);
    }
}
