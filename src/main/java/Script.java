import java.util.Vector;

/**
 * The script rows of a map, kept in GameScreen.eventQueue so that GameScreen.findRow reaches
 * every row by id, also those no sprite or zone holds (branch and choice targets).
 */
public class Script {
    Vector entries = new Vector();
}
