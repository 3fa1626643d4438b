import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Test harness: starts the game once per test JVM the way the phone does, in MicroEmulator's
 * headless device (no display; "--rms memory", so saves live in this JVM only; without "--quit"
 * a MIDlet exit starts the emulator's launcher and never calls System.exit), and drives it with
 * keys between two frames of the game's own thread.
 */
public class GameHarness {

    /** Key codes as GameScreen and TitleScreen read them. */
    public static final int FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static final long TIMEOUT_MS = 20000;

    static GameCanvas canvas;

    /** The started game's canvas; the first call starts the phone and the MIDlet. */
    public static synchronized GameCanvas canvas() {
        if (canvas == null) {
            // Keeps MicroEmulator's and Java's per-user files out of the developer's home.
            File home = new File("target", "test-home");
            home.mkdirs();
            System.setProperty("user.home", home.getAbsolutePath());
            System.setProperty("java.awt.headless", "true");
            Thread phone = new Thread() {
                public void run() {
                    Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
                }
            };
            phone.setDaemon(true);
            phone.start();
            // Shown, then a moment for the rest of showNotify, which clears GameCanvas.paused.
            waitFor("GameCanvas shown", () -> GameScreen.canvas != null && GameScreen.canvas.gameThread != null
                    && GameScreen.canvas.isShown());
            canvas = GameScreen.canvas;
            sleep(200);
        }
        return canvas;
    }

    /** The game screen (the one GameCanvas shows once a game runs). */
    public static GameScreen game() {
        return GameScreen.getInstance(canvas());
    }

    /** Runs code on the test thread while the game loop is halted between two frames. */
    public static void run(Runnable code) {
        GameCanvas c = canvas();
        try {
            // A frame already begun ends in repaint/updateFrame or Thread.sleep; the halted loop
            // spins in GameCanvas.run itself, so three samples there mean no frame is running.
            int seen = 0;
            long end = System.currentTimeMillis() + TIMEOUT_MS;
            while (seen < 3) {
                c.paused = true;
                StackTraceElement[] top = c.gameThread.getStackTrace();
                boolean spinning = top.length > 0 && "GameCanvas".equals(top[0].getClassName()) && "run".equals(top[0].getMethodName());
                seen = spinning ? seen + 1 : 0;
                if (!c.gameThread.isAlive() || System.currentTimeMillis() > end)
                    throw new AssertionError("the game thread died or did not finish its frame");
                sleep(1);
            }
            code.run();
        } finally {
            c.paused = false;
        }
    }

    /** Lets about n frames (40 ms each) run. */
    public static void frames(int n) {
        sleep(n * 40L);
    }

    /** A key pressed and released between two frames, as the phone delivers it; then 3 frames. */
    public static void key(int code) {
        run(() -> { canvas.keyPressed(code); canvas.keyReleased(code); });
        frames(3);
    }

    /** A key held down for n frames (walking), then released. */
    public static void hold(int code, int n) {
        run(() -> canvas.keyPressed(code));
        frames(n);
        run(() -> canvas.keyReleased(code));
        frames(1);
    }

    /** Waits until the condition holds, or fails the test after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (canvas != null && !canvas.gameThread.isAlive())
                throw new AssertionError("the game thread died waiting for: " + what);
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for: " + what + " (screenState " + GameScreen.screenState + ")");
            sleep(10);
        }
    }

    /** Waits until GameScreen.screenState is the given state. */
    public static void waitState(int state) {
        waitFor("screenState " + state, () -> GameScreen.screenState == state);
    }

    /**
     * Brings the game to the title's main menu (state 21, new game selected, music off): from the
     * start-up screen through the music prompt, or from a running game by the menu's own quit
     * (退出游戏, which clears the session); a message still up is dropped, as that quit never
     * leaves one and its queue would break the next game's screens.
     */
    public static TitleScreen toTitleMenu() {
        GameCanvas c = canvas();
        waitFor("start-up screen done", () -> c.screen instanceof TitleScreen || c.screen instanceof GameScreen);
        if (c.screen instanceof GameScreen)
            run(() -> {
                GameScreen.messageQueue = null;
                GameScreen.confirmPending = true;
                GameScreen.instance.handleMenuChoice("退出游戏");
            });
        waitFor("title screen", () -> c.screen instanceof TitleScreen
                && (GameScreen.screenState == 0 || GameScreen.screenState == 21));
        if (GameScreen.screenState == 0)
            key(SOFT_RIGHT);
        waitState(21);
        TitleScreen title = (TitleScreen) c.screen;
        run(() -> title.resetToMenu());
        return title;
    }

    /**
     * From the title: 新游戏, skips the story text, and waits until the first map is walkable. The
     * step count toward a random battle, which a quit keeps, starts again from 0.
     */
    public static GameScreen newGame() {
        toTitleMenu();
        run(() -> {
            if (GameScreen.instance != null)
                GameScreen.instance.moveCount = 0;
        });
        key(FIRE);
        waitState(77);
        waitFor("story text wrapped", () -> TitleScreen.scrollLines != null);
        key(FIRE);
        waitFor("game screen", () -> canvas.screen instanceof GameScreen);
        GameScreen g = (GameScreen) canvas.screen;
        // State 2 is walking the map; the first map's welcome messages (state 7) come a few
        // frames after the first state 2, so it must hold again after them.
        waitFor("first map", () -> GameScreen.screenState == 2 && g.map != null);
        frames(5);
        waitState(2);
        return g;
    }

    /** Deletes every record store (the saved game), so a test starts with none. */
    public static void clearSaves() {
        run(() -> {
            try {
                String[] names = RecordStore.listRecordStores();
                for (int i = 0; names != null && i < names.length; i++)
                    RecordStore.deleteRecordStore(names[i]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
