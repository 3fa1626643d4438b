import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Exit (title item 5, job J8). The MIDlet's exit stops the emulator's display for good, so this
 * runs in a JVM of its own.
 */
public class TitleExitTest {

    @Test
    public void exitShowsTheRecommendationPageOrExitsAtOnce() {
        // The phone records each notifyDestroyed.
        final int[] exits = {0};
        org.microemu.log.Logger.addAppender(e -> {
            if ("notifyDestroyed".equals(e.getMessage()))
                exits[0]++;
        });
        TitleScreen t = GameHarness.toTitleMenu();
        while (t.menuSelection != 5) {
            GameHarness.key(GameHarness.UP);
            GameHarness.frames(5);
        }
        GameHarness.key(GameHarness.FIRE);
        assertEquals(93, GameScreen.screenState);
        assertEquals("http://localhost/more", t.exitUrl);
        int y = t.exitScrollY;
        GameHarness.frames(5);
        assertTrue(t.exitScrollY < y);
        assertEquals(0, exits[0]);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("exit", () -> exits[0] == 1);

        // With no /exiturl.txt entry the item exits at once. The game loop has stopped with the
        // display, so the key goes straight to the title.
        TitleScreen.imageNames = new String[0];
        t.resetToMenu();
        t.menuSelection = 5;
        t.keyPressed(GameHarness.FIRE);
        assertEquals(21, GameScreen.screenState);
        GameHarness.waitFor("exit", () -> exits[0] == 2);
    }
}
