/**
 * Data describing a battle action of a combatant.
 */
public class BattleAction {
    /** Unit index. */
    int unitIndex;
    /** Action type. */
    int actionType;
    /** Target info. */
    int targetInfo;
    /**
     * Integer item data for this action, held beside the Item2 entries in subItems.
     */
    int[] items;
    Item2[] subItems;
    /** Cost or modifier. */
    int cost;
    /** Turn delay. */
    int turnDelay;
    /** Source unit. */
    BattleUnit sourceUnit;
    /** Target unit. */
    BattleUnit targetUnit;
    /** Ready flag. */
    boolean ready = false;
}
