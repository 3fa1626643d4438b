/**
 * Inventory-style entry with a count, label and icon animation.
 */
public class Slot
{

    int count;
    String label;
    Animation icon;

    public Slot()
    {
    }
}
