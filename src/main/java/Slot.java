/**
 * The entry of one monster image id in ResourceLoader: a count, a label and the battle animation.
 */
public class Slot
{

    int count;
    String label;
    Animation animation;

    public Slot()
    {
    }
}
