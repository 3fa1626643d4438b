/**
 * Stand-in for the operator's billing service, which charges the player's phone bill for the
 * game's paid offers. It sends nothing and always answers unpaid.
 */
public class Billing {
    // Only test code sets this; nothing in the game writes it.
    static boolean paid = false;

    /**
     * Asks for one charge: the offer's name, its category and its price, as tt's @s, @c and @pp
     * give them. Returns true when the charge was paid.
     */
    static boolean charge(String name, String category, String price) {
        return paid;
    }
}
