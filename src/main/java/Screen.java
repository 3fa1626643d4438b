import javax.microedition.lcdui.Graphics;

/**
 * A screen the canvas shows: GameCanvas paints, ticks and forwards keys to the current one.
 * GameCanvas calls onOpen when it opens one, and passes on its showNotify and hideNotify.
 */
public interface Screen
{
    public void paint(Graphics graphics);

    public void tick();

    public void keyPressed(int keyCode);

    public void keyReleased(int keyCode);

    public void onOpen();

    public void hideNotify();

    public void showNotify();

    public void releaseResources();
}
