import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas that drives the game loop, manages screen
 * transitions, input dispatching, and data loading.
 */
public class GameCanvas extends Canvas implements Runnable {

    /** Game name loaded from configuration. */
    static String gameName = "";

    static boolean loaded = false;

    /** The isDebug flag of /option/init.txt; shows the trigger areas on the map. */
    static boolean debug = false;

    /** Delay between frames in milliseconds (25 FPS). */
    int frameDelay = 40;

    /** Reference to the parent MIDlet. */
    GameMidlet midlet;

    public long lastTime = 0;
    public byte state = 1;
    private boolean running = true;
    Screen screen;

    /** Default font used throughout the game. */
    public static Font font;

    /** Current screen ID. */
    public byte screenId;

    public Thread gameThread;

    /** Pending action to be processed on next frame. */
    public byte pendingAction = -1;

    /** Selects which title screen state is opened on the next switch. */
    int nextTitleState = -1;

    static int marqueeX = 0;

    public static String marqueeText = " ";

    public static int lastColor = 0;

    int scrollX = 0;
    int scrollY = 0;

    int pageIndex = 0;
    int pageCount = 0;
    /** Logo lines read from the @logo entry. */
    String[] logoLines;

    /** Loaded text content from config file. */
    static String aboutText = "";
    static String helpText = "";
    static String urlText = "";

    /** Whether the @needmore flag is set; the URL is only read then. */
    static boolean needMore = false;

    /** Set from the display's notify calls on another thread, so the run loop must re-read it. */
    volatile boolean paused = false;

    /**
     * Reads text from a resource file using UTF-8 encoding.
     * @param resourcePath Path to the resource file.
     * @return The text content.
     */
    public String readResource(String resourcePath) {
        // Returns "" when the resource is missing or reading fails; the error is only printed. The
        // bytes are gathered whole and decoded once, so a multi-byte UTF-8 character split across
        // two 1024-byte reads still decodes correctly.
        String text = "";
        InputStream stream = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        byte[] buffer = new byte[1024];
        try {
            stream = getClass().getResourceAsStream(resourcePath);
            if (stream != null) {
                int bytesRead;
                // Stops on -1 at end of stream, and also on a 0-byte read.
                while ((bytesRead = stream.read(buffer)) > 0) {
                    dataStream.write(buffer, 0, bytesRead);
                }
                text = new String(byteStream.toByteArray(), "UTF-8");
                stream.close();
            }
            dataStream.close();
            byteStream.close();
            stream = null;
            byteStream = null;
            dataStream = null;
            buffer = null;
        } catch (Exception e) {
            System.out.println("getTextByUTF Error:" + e.toString());
            stream = null;
            byteStream = null;
            dataStream = null;
            buffer = null;
        } finally {
            stream = null;
            byteStream = null;
            dataStream = null;
            buffer = null;
        }
        // Every reference is dropped before a collection is requested, so the read buffers can be
        // reclaimed.
        System.gc();
        return text;
    }

    /**
     * Loads game configuration from the "tt" text file.
     * Parses tags: @gamename, @intro, @s, @c, @pp, @logo, @needmore, @url, @help, @about.
     */
    void loadConfig() {
        // Each tag has the form "@name=value" and ends with "\r\n"; only @about runs to end of
        // file. Every tag read here must exist and end with "\r\n", or an index is -1 and
        // substring throws. @intro is searched after the @gamename line and @s after the @intro
        // line, so those three must appear in that order. The rest are found from the start.
        String data = readResource("tt");
        int idx = 0;

        // Parse game name
        idx = data.indexOf("@gamename=", 0);
        int eqIdx = data.indexOf("=", idx);
        int nlIdx = data.indexOf("\r\n", eqIdx);
        gameName = data.substring(eqIdx + 1, nlIdx);

        // Parse intro text
        idx = data.indexOf("@intro=", eqIdx);
        eqIdx = data.indexOf("=", idx);
        nlIdx = data.indexOf("\r\n", eqIdx);
        TitleScreen.introText = data.substring(eqIdx + 1, nlIdx);

        // Parse sections
        idx = data.indexOf("@s=", nlIdx);
        eqIdx = data.indexOf("=", idx);
        nlIdx = data.indexOf("\r\n", eqIdx);
        String sectionsStr = data.substring(eqIdx + 1, nlIdx);
        Vector sectionList = new Vector();
        int start = 0;
        int sepIdx;
        // Values are split on "&&", so "a&&b&&c" gives three entries. An empty value still gives
        // one empty entry.
        while ((sepIdx = sectionsStr.indexOf("&&", start)) != -1) {
            sectionList.addElement(sectionsStr.substring(start, sepIdx));
            start = sepIdx + 2;
        }
        sectionList.addElement(sectionsStr.substring(start, sectionsStr.length()));
        int sectionCount = sectionList.size();
        String[] sections = new String[sectionCount];
        for (int j = 0; j < sectionCount; j++) {
            sections[j] = (String) sectionList.elementAt(j);
        }
        sectionList.removeAllElements();
        sectionList = null;

        // Parse categories
        idx = data.indexOf("@c=", 0);
        eqIdx = data.indexOf("=", idx);
        nlIdx = data.indexOf("\r\n", eqIdx);
        String catsStr = data.substring(eqIdx + 1, nlIdx);
        Vector catList = new Vector();
        start = 0;
        while ((sepIdx = catsStr.indexOf("&&", start)) != -1) {
            catList.addElement(catsStr.substring(start, sepIdx));
            start = sepIdx + 2;
        }
        catList.addElement(catsStr.substring(start, catsStr.length()));
        int catCount = catList.size();
        String[] categories = new String[catCount];
        for (int j = 0; j < catCount; j++) {
            categories[j] = (String) catList.elementAt(j);
        }
        catList.removeAllElements();
        catList = null;

        Chest.sections = sections;
        Chest.categories = categories;

        // Parse page count
        idx = data.indexOf("@pp=", 0);
        eqIdx = data.indexOf("=", idx);
        nlIdx = data.indexOf("\r\n", eqIdx);
        // The page count is kept as the raw string and handed to Chest.pages unparsed.
        String pagesStr = data.substring(eqIdx + 1, nlIdx);

        // Parse logo
        idx = data.indexOf("@logo=", 0);
        eqIdx = data.indexOf("=", idx);
        nlIdx = data.indexOf("\r\n", eqIdx);
        String logoStr = data.substring(eqIdx + 1, nlIdx);

        // Parse needmore flag
        idx = data.indexOf("@needmore=", 0);
        eqIdx = data.indexOf("=", idx);
        nlIdx = data.indexOf("\r\n", eqIdx);
        String needMoreStr = data.substring(eqIdx + 1, nlIdx);
        // Only the exact value "1" enables the flag.
        if (needMoreStr != null && needMoreStr.equals("1")) {
            needMore = true;
        } else {
            needMore = false;
        }

        // Parse URL
        if (needMore) {
            idx = data.indexOf("@url=", 0);
            eqIdx = data.indexOf("=", idx);
            nlIdx = data.indexOf("\r\n", eqIdx);
            urlText = data.substring(eqIdx + 1, nlIdx);
        }

        // Parse help
        idx = data.indexOf("@help=", 0);
        eqIdx = data.indexOf("=", idx);
        nlIdx = data.indexOf("\r\n", eqIdx);
        helpText = data.substring(eqIdx + 1, nlIdx);

        // Parse about text
        idx = data.indexOf("@about=", 0);
        eqIdx = data.indexOf("=", idx);
        String aboutStr = data.substring(eqIdx + 1, data.length());

        Chest.pages = pagesStr;

        // Parse logo lines
        Vector logoList = new Vector();
        // An empty @logo leaves logoLines as a zero-length array, never null. A trailing "&&"
        // yields a final empty line.
        if (logoStr != null && !logoStr.equals("")) {
            start = 0;
            int sep;
            while ((sep = logoStr.indexOf("&&", start)) != -1) {
                String line = logoStr.substring(start, sep);
                start = sep + 2;
                logoList.addElement(line);
            }
            logoList.addElement(logoStr.substring(start, logoStr.length()));
        }
        logoLines = new String[logoList.size()];
        logoList.copyInto(logoLines);
        logoList.removeAllElements();
        logoList = null;

        // This class's aboutText holds the @about text; the @intro value went to
        // TitleScreen.introText.
        aboutText = aboutStr;
    }

    public GameCanvas(GameMidlet parent) {
        // Config is parsed before the save is loaded and before any screen exists.
        // GameScreen.canvas is set before the first screen is created. font is assigned only after
        // initFirstScreen, so code run from there cannot rely on it. The thread starts last, once
        // all fields are set.
        loadConfig();
        new SavedGame(null, this).load();
        GameScreen.canvas = this;
        setFullScreenMode(true);
        midlet = parent;
        initFirstScreen();
        // Arguments 0, 0, 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
        font = Font.getFont(0, 0, 8);
        gameThread = new Thread(this);
        GameScreen.soundPlayer = new MidiPlayer(this);
        gameThread.start();
    }

    protected void paint(Graphics graphics) {
        graphics.setFont(font);
        screen.paint(graphics);
    }

    public void run() {
        long beginTime = 0L;
        long elapsed = 0L;
        long timeDiff = 0L;
        // Captured once, so later frameDelay changes do not reach this loop. Example: a 15 ms
        // frame sleeps 25 ms, keeping frames 40 ms apart. A frame over 40 ms starts the next one
        // at once.
        int sleepMs = frameDelay;
        while (running) {
            // While paused, the loop neither draws nor updates, and it spins without sleeping.
            if (paused) {
                continue;
            }
            beginTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            updateFrame();
            elapsed = System.currentTimeMillis() - beginTime;
            if (elapsed < sleepMs) {
                try {
                    Thread.sleep((long) sleepMs - elapsed);
                } catch (InterruptedException ex) {
                }
            }
        }
        // The loop ends only when running is false, which stop() sets. So stop() leads to
        // exit(), and resume() cannot restart this thread.
        exit();
    }

    void updateFrame() {
        frameDelay = 40;
        // Actions 0 and 10 open the game screen, 1 and 5 the title screen, and 9 the name form.
        // Other values are dropped.
        if (pendingAction != -1) {
            switch (pendingAction) {
                case 0:
                case 10:
                    switchToGameScreen();
                    break;
                case 1:
                    switchToTitleScreen();
                    break;
                case 5:
                    switchToTitleScreen();
                    break;
                case 9:
                    showNameForm();
                    break;
            }
            // Cleared only after switching, because switchToGameScreen still reads pendingAction
            // to decide whether to call onOpen.
            pendingAction = -1;
        }
        // Screen 9 is the name form, which replaces the canvas on the display, so the canvas
        // screen is not ticked.
        if (screenId != 9) {
            screen.tick();
        }
    }

    void switchToTitleScreen() {
        // The old screen releases its resources before the next one is fetched.
        if (screen != null) {
            screen.releaseResources();
        }
        screenId = 1;
        screen = TitleScreen.getInstance(this);
        // nextTitleState is not reset here, so the same choice applies to every later switch until
        // it changes. Other values leave the screen in its fetched state.
        switch (nextTitleState) {
            case 0:
                ((TitleScreen) screen).goToTitle();
                break;
            case 21:
                ((TitleScreen) screen).resetToMenu();
                break;
            case 81:
                ((TitleScreen) screen).openStateOne();
                break;
            case 82:
                ((TitleScreen) screen).openTextFadeOut();
                break;
            default:
                break;
        }
        screen.onOpen();
    }

    protected void keyPressed(int keyCode) {
        screen.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        screen.keyReleased(keyCode);
    }

    void switchToGameScreen() {
        if (screen != null) {
            screen.releaseResources();
        }
        screenId = 0;
        screen = GameScreen.getInstance(this);
        // Only action 0 calls onOpen; action 10 opens the screen without it.
        switch (pendingAction) {
            case 0:
                screen.onOpen();
                break;
        }
    }

    private void initFirstScreen() {
        screen = SplashScreen.create(this);
        screen.onOpen();
    }

    void showNameForm() {
        // The current screen is kept, not released, while the form is shown.
        screenId = 9;
        OptionsMenu menu = OptionsMenu.getInstance(this);
        menu.showMenu();
        midlet.display.setCurrent(menu.form);
    }

    public void resume() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void exit() {
        try {
            midlet.notifyDestroyed();
        } catch (Exception e) {
        }
    }

    public void showNotify() {
        paused = false;
        // Sound resumes only when GameScreen.soundOn is set, which also gates the stop in
        // hideNotify.
        if (GameScreen.soundOn) {
            GameScreen.soundPlayer.play(-1);
        }
        screen.showNotify();
    }

    public void hideNotify() {
        // paused stops the run loop from drawing or updating while the canvas is hidden.
        paused = true;
        if (GameScreen.soundOn) {
            GameScreen.soundPlayer.stop();
        }
        screen.hideNotify();
    }
}
