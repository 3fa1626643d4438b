/**
 * Kinds 6 and 12: the camera walks to (targetX, targetY), or to the player when toEntity is set,
 * speed pixels a tick (0 takes the walking speed).
 */
public class CameraMove extends ScriptCommand {
    int targetX;
    int targetY;
    int speed;
    boolean toEntity;

    CameraMove(int kind) {
        super(kind);
    }
}
