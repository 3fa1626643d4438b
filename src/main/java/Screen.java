import javax.microedition.lcdui.Graphics;

/**
 * A screen the canvas shows: GameCanvas paints, ticks and forwards keys to the current one.
 * GameCanvas calls onPause from showNotify and onShow from hideNotify.
 */
public interface Screen
{
    public void paint(Graphics graphics);

    public void tick();

    public void keyPressed(int keyCode);

    public void keyReleased(int keyCode);

    public void onHide();

    public void onShow();

    public void onPause();

    public void releaseResources();
}
