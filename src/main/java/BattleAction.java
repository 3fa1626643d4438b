/**
 * Data describing a battle action of a combatant.
 */
public class BattleAction {
    /** Unit index: the side that acts, -1 left or 1 right. */
    int unitIndex;
    /** Action type: 1 attack, 7 swap in targetUnit. */
    int actionType;
    /** Target info. */
    int targetInfo;
    /**
     * Integer item data for this action, held beside the ItemEffect entries in subItems; a
     * multi-target action keeps one damage per slot here.
     */
    int[] items;
    ItemEffect[] subItems;
    /** Cost or modifier; an attack's damage, stored negative. */
    int cost;
    /** Turn delay. */
    int turnDelay;
    /** Source unit. */
    BattleUnit sourceUnit;
    /** Target unit. */
    BattleUnit targetUnit;
    /** Ready flag; set on a critical hit. */
    boolean ready = false;
}
