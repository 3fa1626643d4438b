/**
 * Button actor with a dialog ID, an entry index and a text label.
 */
public class Button extends Actor {
    /** Associated dialog ID. */
    int dialogId;
    /** Associated entry index. */
    int entryId;
    /** Display text label. */
    String label = "";

    /**
     * @param game Owning screen.
     * @param x X position.
     * @param y Y position.
     * @param dialogId Dialog ID.
     * @param entryId Entry index.
     * @param width Button width.
     * @param height Button height.
     * @param type Button type/style.
     * @param text Button label text.
     */
    public Button(GameScreen game, int x, int y, int dialogId, int entryId, int width, int height, int type, String text) {
        // Width, height and type go to Actor, with null as its sixth argument. label starts empty
        // but is replaced by text, so it is null when null is passed.
        super(game, x, y, width, height, null, type);
        this.dialogId = dialogId;
        this.entryId = entryId;
        label = text;
    }
}
