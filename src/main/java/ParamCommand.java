import java.util.Vector;

/**
 * The script command with parameters: value (an item, quest, gold amount, row id ...), the rows to
 * play for a branch (thenTarget/elseTarget, altThen/altElse), and the sprite, generals, items or
 * texts the kind needs.
 */
public class ParamCommand extends ScriptCommand {
    int value;
    int thenTarget;
    int elseTarget;
    int altThen;
    int altElse;
    int facing;
    int speed;
    int keyA;
    int keyB;
    int[] itemIds;
    int[] itemCounts;
    Vector heroes;
    BattleUnit hero;
    Sprite target;
    String text;
    Vector script;
    boolean canRedraw;

    ParamCommand(int kind, int value) {
        super(kind);
        this.value = value;
    }

    ParamCommand(int kind, int value, Sprite target) {
        this(kind, value);
        this.target = target;
    }
}
