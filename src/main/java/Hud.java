import javax.microedition.lcdui.Graphics;

/**
 * The layer GameScreen.drawMessage draws last, over a message box and its soft keys. Nothing in
 * the game puts anything on it, so it draws nothing.
 */
public class Hud {

    static void paint(Graphics graphics) {
    }
}
