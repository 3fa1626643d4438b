/**
 * A script command: one element of a batch in a script row. GameScreen.dispatchCommand runs it by
 * its kind; running is set when it starts and cleared by GameScreen.releaseCallback, and a batch
 * goes on once none of its commands is running.
 */
public class ScriptCommand {
    int kind;
    boolean running;

    ScriptCommand(int kind) {
        this.kind = kind;
    }
}
