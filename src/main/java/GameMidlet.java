import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts: creates the game canvas once and shows it.
 */
public class GameMidlet extends MIDlet
{
    Display display;
    GameCanvas canvas = null;

    protected void startApp()
    {
        // Called again after a pause: the canvas and its thread already exist.
        if(canvas == null)
        {
            display = Display.getDisplay(this);
            canvas = new GameCanvas(this);
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp()
    {
        // The canvas's hideNotify already halts drawing and the music.
    }

    protected void destroyApp(boolean unconditional)
    {
        // Ends the game loop, which then calls notifyDestroyed through GameCanvas.exit.
        if(canvas != null)
            canvas.stop();
    }
}
