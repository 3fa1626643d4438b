/**
 * Data describing a battle action of a combatant.
 */
public class BattleAction {
    /** The side that acts, -1 left or 1 right. */
    int side;
    /** Action type: 1 attack, 7 swap in targetUnit. */
    int actionType;
    /** Target info. */
    int targetInfo;
    /**
     * Per-slot damages, held beside the ItemEffect entries in subItems; a multi-target action
     * keeps one damage per slot here.
     */
    int[] damages;
    ItemEffect[] subItems;
    /** An attack's damage, stored negative. */
    int damage;
    /** Turn delay. */
    int turnDelay;
    /** Source unit. */
    BattleUnit sourceUnit;
    /** Target unit. */
    BattleUnit targetUnit;
    /** Set on a critical hit. */
    boolean critical = false;
}
