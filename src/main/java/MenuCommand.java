/**
 * A script choice: text asks, options are the answers shown, and scripts gives the row each answer
 * plays (GameScreen.handleChoiceKey, state 12).
 */
public class MenuCommand extends ParamCommand {
    String[] options;
    ScriptMenu scripts;

    MenuCommand(int kind) {
        super(kind, 0);
    }
}
