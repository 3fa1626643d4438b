import java.util.Hashtable;
import java.util.Vector;

/**
 * The answers of a MenuCommand: each answer names the id of the script row it plays, found among
 * the map's rows when the answer is chosen.
 */
public class ScriptMenu {
    Hashtable rowIds = new Hashtable();

    Vector lookup(String option) {
        return GameScreen.instance.findRow(((Integer) rowIds.get(option)).intValue());
    }

    /**
     * Shows the choice of the current command; labels holds its answers.
     */
    static void show(GameScreen game, Vector labels) {
        String[] shown = new String[labels.size()];
        labels.copyInto(shown);
        ScriptCommand menu = GameScreen.currentCommand;
        game.showChoice(((ParamCommand) menu).text, shown, menu);
    }
}
