import javax.microedition.lcdui.Graphics;

/**
 * The first screen GameCanvas shows: the @logo lines on black while the data tables load, then
 * the title's music prompt.
 */
public class SplashScreen implements Screen {

    GameCanvas canvas;

    /** Frames shown so far; the tables load on the first one. */
    int ticks = 0;

    SplashScreen(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /** Called before GameCanvas.font is set, so nothing here may measure text. */
    static Screen create(GameCanvas canvas) {
        return new SplashScreen(canvas);
    }

    public void paint(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        graphics.setColor(255, 255, 255);
        // The lines are centred as a block, one font height apart.
        int h = GameCanvas.font.getHeight();
        int y = canvas.getHeight() - canvas.logoLines.length * h >> 1;
        for (int i = 0; i < canvas.logoLines.length; i++) {
            graphics.drawString(canvas.logoLines[i], canvas.getWidth() - GameCanvas.font.stringWidth(canvas.logoLines[i]) >> 1, y + i * h, 0);
        }
    }

    public void tick() {
        // The run loop paints before it ticks, so the lines are already shown while this loads.
        if (ticks == 0) {
            GameScreen.loadManList();
            GameScreen.loadMapManList();
            GameScreen.loadBackgroundImages();
            GameScreen.loadImages();
            GameScreen.loadHintTexts(canvas);
            WorldMap.loadWorldMap(canvas);
            BattleUnit.loadMonsterTable(canvas);
            RankColors.loadRankColors(canvas);
            TitleScreen.loadExitUrls(canvas);
        }
        ticks++;
        // After 50 frames (2 seconds) the title opens at its music prompt.
        if (ticks == 50) {
            canvas.pendingAction = 1;
            canvas.nextTitleState = 0;
        }
    }

    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public void onOpen() {
    }

    public void hideNotify() {
    }

    public void showNotify() {
    }

    public void releaseResources() {
    }
}
