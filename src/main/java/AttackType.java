/**
 * Data describing an attack type.
 */
public class AttackType {
    /** Attack ID. */
    int id;
    /** Attack name. */
    String name;
    /** Attack power / base damage. */
    int power;
    /** Modifier or cost. */
    int modifier;
    /** Effect type ID. */
    int effectType;
}
