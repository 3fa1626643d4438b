/**
 * A mapman.txt entry: the walker animation path and the Animation loaded from it on first use.
 */
public class AnimationSlot {
    /** mapman.txt @id. */
    int id;
    /** The .ani path (@src). */
    String path;
    /** Loaded lazily; released on every map change. */
    Animation animation;

    public AnimationSlot() {
    }
}
