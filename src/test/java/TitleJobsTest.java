/*
 * Drives the started game through GameHarness by sending key codes, running frames and waiting for
 * states, then checks the statics the game shares. Those statics are GameScreen.screenState,
 * soundOn and gold, the title's selection and scroll fields, and the MidiPlayer behind
 * GameScreen.soundPlayer. Each test begins from title() or newGame(), which bring the canvas back
 * to the title menu whatever state the previous test left. The walk between title pages keeps
 * returning to screenState 21, so most steps end by asserting that value.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/**
 * Start-up and the title menu (jobs J1-J10) and the music, played with keys in the started game.
 */
public class TitleJobsTest {

    /**
     * Copies of the harness's key codes, so the tests can name them unqualified.
     */
    static final int SOFT_LEFT = GameHarness.SOFT_LEFT, SOFT_RIGHT = GameHarness.SOFT_RIGHT, FIRE = GameHarness.FIRE,
            UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT;

    static void key(int code) {
        GameHarness.key(code);
    }

    /**
     * The cast throws ClassCastException unless the harness installed a MidiPlayer as the sound
     * player.
     */
    static MidiPlayer music() {
        return (MidiPlayer) GameScreen.soundPlayer;
    }

    /** The title's main menu, also from a title page a failed test left open. */
    static TitleScreen title() {
        GameCanvas c = GameHarness.canvas();
        // State 0 is the music prompt, which the menu can leave itself, so only other title pages
        // are reset here before toTitleMenu settles on the menu.
        if (c.screen instanceof TitleScreen && GameScreen.screenState != 0)
            GameHarness.run(() -> ((TitleScreen) c.screen).resetToMenu());
        return GameHarness.toTitleMenu();
    }

    static GameScreen newGame() {
        title();
        return GameHarness.newGame();
    }

    /** The title's main menu, settled, with the given item selected (moves wait out the slide). */
    static TitleScreen titleAt(int item) {
        TitleScreen t = title();
        // There is no bound on this loop, so an item at or above menuCount never matches and the
        // loop spins; the five frames let the slide finish, because a move made during the slide
        // is refused.
        while (t.menuSelection != item) {
            key(DOWN);
            GameHarness.frames(5);
        }
        return t;
    }

    /** In a running game: the walk state's left soft menu, then the named entry. */
    static void inGameMenu(GameScreen g, String entry) {
        key(SOFT_LEFT);
        GameHarness.waitState(21);
        // Presses DOWN until the row's text equals the entry, with no limit of its own, so a
        // misspelt entry never stops.
        while (!g.helpEntries[g.selectedRow].equals(entry))
            key(DOWN);
        key(FIRE);
    }

    @Test
    public void startUpLoadsTheTablesThenAsksForMusic() {
        GameCanvas c = GameHarness.canvas();
        // Clearing the five tables and replaying the splash's creation proves the splash loads
        // them again before the title's music prompt (state 0) appears.
        GameHarness.run(() -> {
            BattleUnit.monsters = null;
            RankColors.rankColors = null;
            WorldMap.mapPoints = null;
            TitleScreen.imageNames = null;
            GameScreen.hintTexts = null;
            // What GameCanvas.initFirstScreen does when the MIDlet starts.
            c.screen = SplashScreen.create(c);
            c.screen.onOpen();
        });
        assertTrue(c.screen instanceof SplashScreen);
        GameHarness.waitFor("music prompt", () -> c.screen instanceof TitleScreen);
        assertEquals(0, GameScreen.screenState);
        assertNotNull(BattleUnit.monsters);
        assertNotNull(RankColors.rankColors);
        assertNotNull(WorldMap.mapPoints);
        assertNotNull(TitleScreen.imageNames);
        assertNotNull(GameScreen.hintTexts);
    }

    @Test
    public void musicPromptLeftSoftTurnsMusicOnOtherAnswersLeaveItOff() {
        GameCanvas c = GameHarness.canvas();
        title();
        // A pending action of 1 with next title state 0 sends the title back to the music prompt,
        // which is how each round reopens it.
        GameHarness.run(() -> { c.nextTitleState = 0; c.pendingAction = 1; });
        GameHarness.waitState(0);
        // UP and '1' are not answers, so the prompt stays at state 0.
        key(UP);
        key('1');
        assertEquals(0, GameScreen.screenState);

        key(SOFT_LEFT);
        assertEquals(21, GameScreen.screenState);
        assertTrue(GameScreen.soundOn);
        assertEquals(1, music().track);
        assertNotNull(music().player);

        // FIRE, the '5' key and the right soft key all decline: the title menu (21) opens with the
        // sound off and no player.
        for (int k : new int[] {FIRE, '5', SOFT_RIGHT}) {
            GameHarness.run(() -> { c.nextTitleState = 0; c.pendingAction = 1; });
            GameHarness.waitState(0);
            key(k);
            assertEquals(21, GameScreen.screenState);
            assertFalse(GameScreen.soundOn);
            assertNull(music().player);
        }
    }

    @Test
    public void menuKeyDuringOpeningOnlyFinishesItAndTheCursorWraps() {
        TitleScreen t = title();
        // Entering the menu starts the opening at phase 5; the first key only moves it to phase 4
        // and leaves the selection at 0.
        GameHarness.run(() -> t.enterMenu());
        assertEquals(5, t.menuPhase);
        key(DOWN);
        assertEquals(4, t.menuPhase);
        assertEquals(0, t.menuSelection);

        // 7 items with @needmore=1; up from the first is the last, down from the last the first.
        assertEquals(7, t.menuCount);
        // Wrapping example: UP from 0 gives 6, then '8' acts as a down move and 6 wraps to 0.
        key(UP);
        assertEquals(6, t.menuSelection);
        GameHarness.frames(5);
        key('8');
        assertEquals(0, t.menuSelection);
        // A second move while the slide runs is refused.
        GameHarness.frames(5);
        // Both presses fall in one run, so the second lands mid-slide and only 0 to 1 counts.
        GameHarness.run(() -> { t.keyPressed(DOWN); t.keyPressed(DOWN); });
        assertEquals(1, t.menuSelection);
        key(SOFT_RIGHT);
        assertEquals(21, GameScreen.screenState);
    }

    @Test
    public void newGameScrollsTheIntroThenStartsTheFirstMap() {
        GameScreen.soundOn = false;
        // The second game, after the first was left for the title, starts afresh too.
        newGame().openedChests.addElement("1");
        GameScreen g = newGame();
        assertEquals(0, g.openedChests.size());
        assertSame(g, GameHarness.canvas().screen);
        assertEquals(0, GameHarness.canvas().screenId);
        assertEquals(1, g.mapId);
        // A fresh game has 2000 gold and one unit, monster 0, standing at (224, 256) on map 1.
        assertEquals(2000, GameScreen.gold);
        assertEquals(1, g.units.size());
        assertEquals(0, ((BattleUnit) g.units.elementAt(0)).monsterId);
        assertEquals(224, g.activeEntity.x);
        assertEquals(256, g.activeEntity.y);
        // The map asks for its track with the music off too; nothing plays.
        assertEquals(0, music().track);
        assertNull(music().player);
    }

    @Test
    public void continueWithoutASaveDoesNothingWithOneResumesIt() {
        // With no save, the Continue item (1) leaves the title in place at state 21.
        GameHarness.clearSaves();
        TitleScreen t = titleAt(1);
        key(FIRE);
        GameHarness.frames(3);
        assertSame(t, GameHarness.canvas().screen);
        assertEquals(21, GameScreen.screenState);

        GameScreen g = newGame();
        // The save holds 1234 gold; zeroing gold before Continue means 1234 can only come from
        // loading, and the loaded game reports state 2.
        GameHarness.run(() -> { GameScreen.gold = 1234; new SavedGame(g, GameHarness.canvas).save(true); });
        titleAt(1);
        GameScreen.gold = 0;
        key(FIRE);
        GameHarness.waitFor("saved game", () -> GameHarness.canvas.screen instanceof GameScreen && GameScreen.screenState == 2);
        assertEquals(1234, GameScreen.gold);
        assertEquals(1, g.mapId);
    }

    @Test
    public void soundSettingTogglesTheMusicAndReturnsWhereItCameFrom() {
        // Music refused at the prompt: turning it on plays the title's track.
        GameScreen.soundOn = false;
        titleAt(2);
        key(FIRE);
        // State 80 is the sound page: RIGHT turns music on, LEFT turns it off, and FIRE flips it
        // back on.
        assertEquals(80, GameScreen.screenState);
        key(RIGHT);
        assertTrue(GameScreen.soundOn);
        assertEquals(1, music().track);
        assertNotNull(music().player);
        key(LEFT);
        assertFalse(GameScreen.soundOn);
        assertNull(music().player);
        key(FIRE);
        assertTrue(GameScreen.soundOn);
        // Two rows, wrapping: down, down is row 0 again, up is row 1 (返回).
        key(DOWN);
        key(DOWN);
        // soundOption is the page's row: 0 is the toggle and 1 is the return row.
        assertEquals(0, TitleScreen.soundOption);
        key(UP);
        assertEquals(1, TitleScreen.soundOption);
        key(FIRE);
        assertEquals(21, GameScreen.screenState);
        assertTrue(GameScreen.soundOn);

        // In game (游戏设置): the map's track, and back to the in-game menu.
        GameScreen g = newGame();
        inGameMenu(g, "游戏设置");
        assertEquals(80, GameScreen.screenState);
        key(LEFT);
        assertFalse(GameScreen.soundOn);
        assertNull(music().player);
        // '6' acts like RIGHT here, and in game the map's track 0 plays instead of the title's
        // track 1.
        key('6');
        assertTrue(GameScreen.soundOn);
        assertEquals(0, music().track);
        assertNotNull(music().player);
        key(SOFT_RIGHT);
        assertEquals(21, GameScreen.screenState);
        assertSame(g, GameHarness.canvas.screen);
        // Sound goes off again so the tests that follow begin silent.
        GameHarness.run(() -> GameScreen.soundOn = false);
    }

    @Test
    public void helpAndAboutScrollWrappingAndReturn() {
        titleAt(3);
        key(FIRE);
        assertEquals(79, GameScreen.screenState);
        assertEquals(GameCanvas.aboutText, GameScreen.messageText);
        GameHarness.frames(6);
        int last = TitleScreen.scrollLines.length - 1;
        assertTrue(last > 0);
        key(UP);
        assertEquals(last, TitleScreen.scrollIndex);
        key(DOWN);
        assertEquals(0, TitleScreen.scrollIndex);
        key(SOFT_RIGHT);
        assertEquals(21, GameScreen.screenState);

        key(DOWN);
        GameHarness.frames(5);
        // Item 4 is help (state 78), chosen with '5'; FIRE leaves it, and the in-game help page
        // uses the same text.
        key('5');
        assertEquals(78, GameScreen.screenState);
        assertEquals(GameCanvas.helpText, GameScreen.messageText);
        key(FIRE);
        assertEquals(21, GameScreen.screenState);

        GameScreen g = newGame();
        inGameMenu(g, "游戏帮助");
        assertEquals(78, GameScreen.screenState);
        assertEquals(GameCanvas.helpText, GameScreen.messageText);
        key(FIRE);
        assertEquals(21, GameScreen.screenState);
        assertSame(g, GameHarness.canvas.screen);
    }

    @Test
    public void homepageAsksThePhoneToOpenTheUrl() {
        // A one-slot array lets the listener lambda record the text of the message the emulator
        // shows.
        final String[] asked = {null};
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> asked[0] = text);
        titleAt(6);
        key(FIRE);
        GameHarness.waitFor("platform request", () -> asked[0] != null);
        // Item 6 hands the URL to a platform request, and the title menu stays open at state 21.
        assertTrue(asked[0].endsWith(GameCanvas.urlText));
        assertEquals(21, GameScreen.screenState);
    }

    @Test
    public void nameFormTakesUpToThreeCharactersKeepsTheOldNameWhenBlankAndResumesTicking() {
        GameScreen g = newGame();
        GameCanvas c = GameHarness.canvas();
        GameScreen.inputBuffer = "旧名";
        // Rounds: "阿飞" is accepted; a blank entry keeps the name from the previous round; "xyz" is
        // cancelled with back, so 阿飞 survives each time.
        String[] typed = {"阿飞", "  ", "xyz"};
        String[] kept = {"阿飞", "阿飞", "阿飞"};
        for (int i = 0; i < typed.length; i++) {
            // The capture's yes answer (BattleScene.onHighlight in state 35) hands on to the form.
            GameHarness.run(() -> g.getBattleScene().onHighlight(FIRE));
            GameHarness.waitFor("name form", () -> OptionsMenu.instance != null && c.midlet.display.getCurrent() == OptionsMenu.instance.form);
            OptionsMenu m = OptionsMenu.instance;
            assertEquals(9, c.screenId);
            assertEquals("请输入你的武将名字", m.form.getTitle());
            assertEquals(3, m.nameField.getMaxSize());
            // While the form (screenId 9) is shown, blinkTick holds still; once the canvas is
            // current again at screenId 0, ticking resumes.
            int frame = GameScreen.blinkTick;
            GameHarness.frames(3);
            assertEquals(frame, GameScreen.blinkTick);

            m.nameField.setString(typed[i]);
            Command answer = i == 2 ? m.backCommand : m.okCommand;
            GameHarness.run(() -> m.commandAction(answer, m.form));
            assertEquals(kept[i], GameScreen.inputBuffer);
            assertEquals(0, c.screenId);
            GameHarness.waitFor("canvas shown", () -> c.midlet.display.getCurrent() == c);
            int before = GameScreen.blinkTick;
            GameHarness.frames(3);
            assertTrue(GameScreen.blinkTick != before);
        }
    }
}
