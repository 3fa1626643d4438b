/**
 * A text command: kind 0 (a sprite speaks), 5 (a notice), 16 (a line on the notice bar), 56 (a
 * full-screen scrolling text), 67 (a "value*text" record), 68 (renames sprite) and 69 (a typed
 * story text under the banner image subtitle). The code also makes one to wait on a shown text.
 */
public class Message extends ScriptCommand {
    String text;
    String subtitle;
    Sprite sprite;
    int value;
    boolean faceSprite;
    boolean keepOpen;

    Message(int kind, String text, Sprite sprite) {
        super(kind);
        this.text = text;
        this.sprite = sprite;
    }
}
