import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The map (J12-J17): walking, talking, chests, script commands, choices, notices and the yes/no
 * prompt, played with keys on map 1 of a new game (hero at 224,256 facing down; 村长 stands at
 * 160,192, the chest at 128,288, the house walls fill tiles 4-9 x 4-7); then the rules they rest
 * on (blocking, the camera clamp, branches, the floors of gold and reputation, the last member).
 */
public class MapJobsTest {

    static final int FIRE = GameHarness.FIRE, SOFT_LEFT = GameHarness.SOFT_LEFT, SOFT_RIGHT = GameHarness.SOFT_RIGHT,
            UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT;

    static GameScreen g;

    /** One step (4 px) per tap. */
    static void tap(int code, int times) {
        for (int i = 0; i < times; i++)
            GameHarness.key(code);
    }

    static GameScreen newGame() {
        return GameHarness.newGame();
    }

    static Sprite hero() {
        return g.activeEntity;
    }

    static void at(int x, int y) {
        assertEquals(x, hero().x);
        assertEquals(y, hero().y);
    }

    /** A script row of these commands, one batch each, as MapBuilder builds the map's rows. */
    static Vector row(ScriptCommand... commands) {
        Vector row = new Vector();
        row.addElement("900");
        row.addElement("0");
        row.addElement("0");
        row.addElement("0");
        for (int i = 0; i < commands.length; i++) {
            Vector batch = new Vector();
            batch.addElement(commands[i]);
            row.addElement(batch);
        }
        return row;
    }

    static void play(final Vector row) {
        GameHarness.run(() -> {
            g.actionScript = row;
            g.startPlayback();
        });
    }

    static ParamCommand entry(int kind, int value, int thenRow, int elseRow) {
        ParamCommand e = new ParamCommand(kind, value);
        e.thenTarget = thenRow;
        e.elseTarget = elseRow;
        return e;
    }

    /** Waits for the timed notice with this text, then skips it. */
    static void notice(String text) {
        GameHarness.waitFor(text, () -> GameScreen.screenState == 7 && text.equals(GameScreen.messageText));
        GameHarness.key(FIRE);
    }

    /** Waits for this dialogue line (shown with two spaces), then shows it whole and goes on. */
    static void says(String text) {
        GameHarness.waitFor(text, () -> GameScreen.screenState == 3 && GameScreen.lines != null
                && (text + "  ").equals(GameScreen.lines[0]));
        GameHarness.waitFor("bar in", () -> g.messageWidth == GameHarness.canvas.getWidth() - 93);
        GameHarness.key(FIRE);
        GameHarness.key(FIRE);
    }

    /** Reads what is left of a script with fire until the map is back. */
    static void toTheMap() {
        for (int i = 0; i < 40 && GameScreen.screenState != 2; i++) {
            if (GameScreen.screenState == 3 || GameScreen.screenState == 7 || GameScreen.screenState == 91)
                GameHarness.key(FIRE);
            else
                GameHarness.frames(2);
        }
        GameHarness.waitState(2);
        assertEquals(0, GameScreen.stateStack.size());
    }

    static int count(int itemId) {
        return g.countItems(itemId, g.getBucket(Item.getCategory(itemId, g)));
    }

    static Item item(int itemId) {
        Vector bag = g.getBucket(Item.getCategory(itemId, g));
        for (int i = 0; i < bag.size(); i++)
            if (((Item) bag.elementAt(i)).id == itemId)
                return (Item) bag.elementAt(i);
        return null;
    }

    static TaskEntry quest(int id) {
        Vector list = id < 100 ? g.mainQuests : g.sideQuests;
        for (int i = 0; i < list.size(); i++)
            if (((TaskEntry) list.elementAt(i)).taskId == id)
                return (TaskEntry) list.elementAt(i);
        return null;
    }

    /** Runs the frame's hotspot check (as drawBase does while walking): is the key marker to show? */
    static boolean marker() {
        final boolean[] shown = new boolean[1];
        GameHarness.run(() -> {
            g.cornerDirty = false;
            g.checkHotspots(Image.createImage(GameHarness.canvas.getWidth(), GameHarness.canvas.getHeight()).getGraphics());
            shown[0] = g.cornerDirty;
        });
        return shown[0];
    }

    @Test
    public void aHeldArrowWalksAnimatesAndTheCameraFollows() {
        g = newGame();
        at(224, 256);
        int camera = g.viewX;
        GameHarness.run(() -> GameHarness.canvas.keyPressed(RIGHT));
        Vector poses = new Vector();
        for (int i = 0; i < 12; i++) {
            GameHarness.frames(1);
            GameHarness.run(() -> {
                Integer frame = new Integer(hero().frame);
                if (!poses.contains(frame))
                    poses.addElement(frame);
            });
        }
        GameHarness.run(() -> GameHarness.canvas.keyReleased(RIGHT));
        GameHarness.frames(1);
        assertTrue("held, the hero walks on", hero().x >= 224 + 4 * 8);
        assertEquals(256, hero().y);
        assertEquals(1, hero().direction);
        assertEquals(2, hero().action);
        assertTrue("walking frames", poses.size() >= 2);
        assertEquals(0, hero().frame);
        assertEquals(hero().x - 224, g.viewX - camera);
        // A tap is one step.
        int x = hero().x;
        GameHarness.key(LEFT);
        assertEquals(x - 4, hero().x);
        assertEquals(-1, hero().direction);
    }

    @Test
    public void theCameraStopsOneTileInsideTheMapEdge() {
        g = newGame();
        GameHarness.hold(UP, 80);
        GameHarness.hold(LEFT, 80);
        assertEquals(16, g.viewX);
        assertEquals(16, g.viewY);
        assertTrue(hero().x > 16 && hero().y > 16);
        GameHarness.run(() -> {
            int x = g.centerX, y = g.centerY;
            g.centerX = 10000;
            g.centerY = 10000;
            g.clampCamera();
            assertEquals(30 * 16 - g.visibleCols * 16 - 16, g.viewX);
            assertEquals(30 * 16 - g.visibleRows * 16 - 16, g.viewY);
            g.centerX = x;
            g.centerY = y;
            g.clampCamera();
        });
    }

    @Test
    public void npcsAndWallsStopTheHeroWhoSlidesPastACorner() {
        g = newGame();
        tap(LEFT, 16);
        at(160, 256);
        // Straight below 村长: his box stops the hero, and no slide gets round him.
        tap(UP, 16);
        at(160, 200);
        assertEquals(0, hero().direction);
        tap(DOWN, 4);
        tap(LEFT, 12);
        at(112, 216);
        // Below the house's wall.
        tap(UP, 25);
        at(112, 136);
        // Half under the wall's last column the hero slides off the corner, then goes on up.
        tap(RIGHT, 13);
        at(164, 136);
        GameHarness.key(UP);
        at(168, 136);
        GameHarness.key(UP);
        at(168, 132);
    }

    @Test
    public void blockingFollowsTheTileTypesTheRingAndTheNpcBoxes() {
        g = newGame();
        GameHarness.run(() -> {
            Sprite h = hero();
            assertEquals(0, g.checkBlocked(200, 240, 12, 8, h)); // grass
            assertEquals(1, g.checkBlocked(6, 240, 12, 8, h)); // the outer ring
            assertEquals(1, g.checkBlocked(100, 100, 12, 8, h)); // house wall
            assertEquals(1, g.checkBlocked(340, 100, 12, 8, h)); // pond: type 1
            g.canCrossBlocks = true;
            assertEquals(0, g.checkBlocked(340, 100, 12, 8, h));
            assertEquals(1, g.checkBlocked(340, 100, 12, 8, (Sprite) g.npcs[0]));
            g.canCrossBlocks = false;
            // The 5 people of map 1 are the NPC boxes; the hero is not one of them.
            assertEquals(5, g.npcs.length);
            for (int i = 0; i < g.npcs.length; i++)
                assertNotSame(h, g.npcs[i]);
            assertEquals(1, g.tryMove(0, 4, 160, 200, h)); // into 村长's box
            assertEquals(0, g.tryMove(2, 4, 160, 200, h));
        });
    }

    @Test
    public void theElderTalksGivesTheQuestThenBranchesOnTheToken() {
        g = newGame();
        tap(LEFT, 16);
        tap(UP, 16);
        assertTrue("facing him", marker());
        assertEquals(g.findRow(10), g.actionScript);
        GameHarness.key(DOWN);
        assertFalse("turned away", marker());
        GameHarness.key(UP);
        long gold = GameScreen.gold;
        int potions = count(0);
        int reputation = g.reputation;
        GameHarness.key(FIRE);
        GameHarness.waitState(3);
        assertSame(g.npcs[0], g.speaker);
        assertEquals("村长", g.getManName(2));
        assertNotNull(g.headImage);
        assertEquals("少侠来得正好！近来东边山野里有一伙山贼作乱，还请少侠出手相助。  ", GameScreen.lines[0]);
        GameHarness.waitFor("typing", () -> g.charIndex > 2);
        assertTrue(g.charIndex < GameScreen.lines[0].length());
        GameHarness.waitFor("bar in", () -> g.messageWidth == GameHarness.canvas.getWidth() - 93);
        GameHarness.key(FIRE);
        GameHarness.waitFor("whole line", () -> g.charIndex == GameScreen.lines[0].length());
        GameHarness.key(FIRE);
        GameHarness.waitFor("his answer", () -> GameScreen.lines != null && GameScreen.lines[0].startsWith("村长放心"));
        assertSame(hero(), g.speaker);
        says("村长放心，此事包在我身上。");
        notice("完成任务 [初入江湖]");
        notice("接受了 [剿灭山贼] 任务,0键可以查看任务清单");
        notice("得到 100金币 !");
        notice("得到 回春丹 !");
        toTheMap();
        assertTrue(quest(0).done);
        assertFalse(quest(1).done);
        assertEquals(gold + 100, GameScreen.gold);
        assertEquals(potions + 1, count(0));
        assertEquals(reputation + 10, g.reputation);

        // Without the bandits' token, the elder's next row takes its else row.
        GameHarness.key(FIRE);
        says("山贼头目还在山野东南作乱，少侠务必小心。");
        toTheMap();
        GameHarness.run(() -> g.addItemToBag(g.newItem(710)));
        GameHarness.key(FIRE);
        says("这是山贼令牌！少侠果然了得，青岚村总算太平了。");
        notice("完成任务 [剿灭山贼]");
        notice("得到 300金币 !");
        notice("自动保存进度完毕！");
        toTheMap();
        assertEquals(0, count(710));
        assertTrue(quest(1).done);
        assertEquals(gold + 400, GameScreen.gold);
        assertEquals(reputation + 60, g.reputation);
        // The last row of his list is all that is left.
        GameHarness.key(FIRE);
        says("青岚村多亏有少侠，村里人都记着你的好。");
        toTheMap();
    }

    @Test
    public void theChestStaysShutWithoutAKeyAndOpensWithOne() {
        g = newGame();
        GameHarness.run(() -> g.getBucket(0).removeElement(item(12)));
        tap(LEFT, 22);
        tap(DOWN, 11);
        at(136, 300);
        assertTrue(marker());
        GameHarness.key(FIRE);
        notice("没有钥匙，无法开宝箱，请去商店购买");
        toTheMap();
        assertEquals(1, g.chests.size());
        assertEquals(0, count(1));

        GameHarness.run(() -> {
            Item key = g.newItem(12);
            key.durability = 2;
            g.addItemToBag(key);
        });
        GameHarness.key(FIRE);
        notice("得到 止血散 !");
        toTheMap();
        assertEquals(1, count(1));
        assertEquals(0, g.chests.size());
        assertTrue(g.openedChests.contains("1"));
        assertEquals(1, item(12).durability);
        assertFalse(marker());
    }

    @Test
    public void aKeyBreaksOnItsLastUse() {
        g = newGame();
        GameHarness.run(() -> item(12).durability = 1);
        tap(LEFT, 22);
        tap(DOWN, 11);
        GameHarness.key(FIRE);
        notice("钥匙损坏");
        notice("得到 止血散 !");
        toTheMap();
        assertEquals(0, count(12));
        assertEquals(1, count(1));
    }

    @Test
    public void exitZonesChangeTheMapAtOnceOrOnAKey() {
        g = newGame();
        // Made to wait for a key, map 1's east exit shows the marker and goes on fire.
        GameHarness.run(() -> g.findRow(40).setElementAt("0", 1));
        GameHarness.hold(RIGHT, 70);
        assertEquals(1, g.mapId);
        assertTrue(hero().x > 432);
        assertTrue(marker());
        GameHarness.key(FIRE);
        GameHarness.waitFor("map 2", () -> g.mapId == 2 && GameScreen.screenState == 2);
        at(48, 240);
        assertEquals(1, hero().direction);
        GameHarness.waitFor("its name", () -> "山野".equals(GameScreen.noticeText)
                || GameScreen.noticeQueue != null && GameScreen.noticeQueue.contains("山野"));
        // Map 2's people replace map 1's as the NPC boxes.
        assertEquals(2, g.npcs.length);
        // Map 2's west exit starts by itself when walked into.
        GameHarness.run(() -> GameHarness.canvas.keyPressed(LEFT));
        GameHarness.waitFor("map 1", () -> g.mapId == 1 && GameScreen.screenState == 2);
        GameHarness.run(() -> GameHarness.canvas.keyReleased(LEFT));
        assertEquals(240, hero().y);
        assertTrue(hero().x <= 416 && hero().x > 380);
    }

    @Test
    public void theFortuneTellersChoiceWrapsAndPlaysTheChosenRow() {
        g = newGame();
        // As 算命先生 (row 50) plays it: his line, then the question.
        play(g.findRow(50));
        says("贫道略通相术，十文钱算上一卦，少侠可有兴趣？");
        GameHarness.waitState(12);
        assertEquals("要算上一卦吗？", GameScreen.messageText);
        assertArrayEquals(new String[] {"算一卦", "不必了"}, g.menuLabels);
        GameHarness.key(DOWN);
        assertEquals(1, g.choiceCursor);
        GameHarness.key(DOWN);
        assertEquals(0, g.choiceCursor);
        GameHarness.key(UP);
        assertEquals(1, g.choiceCursor);
        GameHarness.key(UP);
        long gold = GameScreen.gold;
        // 算一卦 plays row 51: enough gold, so row 53 takes 10 and shows the verse full screen.
        GameHarness.key(FIRE);
        notice("失去10金币");
        GameHarness.waitState(91);
        assertEquals("上上签", g.textLines[0]);
        toTheMap();
        assertEquals(gold - 10, GameScreen.gold);

        GameHarness.run(() -> GameScreen.gold = 9);
        play(g.findRow(50));
        says("贫道略通相术，十文钱算上一卦，少侠可有兴趣？");
        GameHarness.waitState(12);
        GameHarness.key(FIRE);
        says("少侠囊中羞涩，改日再来吧。");
        toTheMap();
        assertEquals(9, GameScreen.gold);

        // A choice with no command behind it: confirm does nothing, right soft leaves.
        GameHarness.run(() -> {
            GameScreen.currentCommand = null;
            g.showChoice("?", new String[] {"a", "b"}, null);
        });
        GameHarness.frames(10);
        GameHarness.key(FIRE);
        assertEquals(12, GameScreen.screenState);
        GameHarness.key(SOFT_RIGHT);
        assertEquals(2, GameScreen.screenState);
    }

    @Test
    public void branchesTakeThenOrElseByGoldItemsAndProgress() {
        g = newGame();
        String then = "青岚村多亏有少侠，村里人都记着你的好。"; // row 12
        String otherwise = "山贼头目还在山野东南作乱，少侠务必小心。"; // row 14
        GameHarness.run(() -> GameScreen.gold = 10);
        play(row(entry(44, 10, 12, 14)));
        says(then);
        toTheMap();
        GameHarness.run(() -> GameScreen.gold = 9);
        play(row(entry(44, 10, 12, 14)));
        says(otherwise);
        toTheMap();

        ParamCommand tokens = entry(53, 0, 12, 14);
        tokens.itemIds = new int[] {710};
        tokens.itemCounts = new int[] {2};
        GameHarness.run(() -> g.addItemToBag(g.newItem(710)));
        play(row(tokens));
        says(otherwise);
        toTheMap();
        GameHarness.run(() -> g.addItemToBag(g.newItem(710)));
        play(row(tokens));
        says(then);
        toTheMap();

        // Progress: the share of the codex filled, in percent.
        final int half = (g.seenMonsters.length - 1) / 2;
        GameHarness.run(() -> {
            for (int i = 0; i < g.seenMonsters.length; i++)
                g.seenMonsters[i] = i >= 1 && i <= half - 1 ? 1 : 0;
        });
        play(row(entry(43, 50, 12, 14)));
        says(otherwise);
        toTheMap();
        GameHarness.run(() -> g.seenMonsters[half] = g.seenMonsters[half + 1] = 1);
        play(row(entry(43, 50, 12, 14)));
        says(then);
        toTheMap();

        // A branch after a line of the same row: its row plays, then the map comes back.
        play(row(new Message(0, "嗯？", hero()), entry(44, 0, 12, 14)));
        says("嗯？");
        says(then);
        toTheMap();
    }

    @Test
    public void partyGoldAndReputationCommandsKeepTheirFloors() {
        g = newGame();
        ParamCommand join = new ParamCommand(36, 0);
        join.hero = g.createUnit(19, 3, null, -1);
        GameHarness.run(() -> g.reputation = 20);
        play(row(join, new ParamCommand(82, -50), new ParamCommand(82, 30), new ParamCommand(66, 99999),
                new ParamCommand(73, 19), new ParamCommand(74, 20), new ParamCommand(74, 19), new ParamCommand(75, 20),
                new ParamCommand(75, 19), new ParamCommand(75, 0), new ParamCommand(17, 5)));
        notice("林风加入队伍!");
        assertEquals(2, g.units.size());
        notice("减少 50声望!当前为 0");
        notice("增加 30声望!当前为 30");
        notice("失去99999金币");
        assertEquals(0, GameScreen.gold);
        // 林风 went to the reserve and back; no one of the others' ids is there or in the party.
        notice(BattleUnit.getMonsterName(20, g) + "离开队伍");
        notice("林风离开队伍");
        assertEquals(1, g.units.size());
        // The last member stays.
        notice("方世玉离开队伍");
        assertEquals(1, g.units.size());
        // An unknown kind does nothing: the map is back, the script waits on it.
        GameHarness.waitState(2);
        GameHarness.frames(5);
        assertEquals(2, GameScreen.screenState);
        assertEquals(30, g.reputation);
        assertEquals(0, GameScreen.gold);
        assertEquals(1, g.units.size());
    }

    @Test
    public void autoSaveWritesTheGame() throws Exception {
        g = newGame();
        GameHarness.clearSaves();
        play(row(new ParamCommand(91, 0)));
        notice("自动保存进度完毕！");
        toTheMap();
        RecordStore store = RecordStore.openRecordStore(GameCanvas.gameName + "Game", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void noticesFadeInHoldAndAKeySkipsThem() {
        g = newGame();
        GameHarness.run(() -> {
            GameScreen.showMessage("甲", null);
            GameScreen.showMessage("乙", null);
        });
        GameHarness.waitFor("first", () -> "甲".equals(GameScreen.messageText));
        GameHarness.run(() -> assertTrue(GameScreen.fadeRed < 255));
        GameHarness.waitFor("faded in", () -> GameScreen.isFadeComplete());
        // It holds 25 frames, then the next one comes by itself.
        GameHarness.waitFor("second", () -> "乙".equals(GameScreen.messageText));
        GameHarness.key(FIRE);
        GameHarness.waitState(2);
        assertEquals(0, GameScreen.stateStack.size());
    }

    @Test
    public void theConfirmWaitsForItsFadeRightSoftCancelsLeftSoftAccepts() {
        g = newGame();
        int price = BattleUnit.getDefaultRate(19, g);
        long gold = GameScreen.gold;
        GameHarness.run(() -> g.recruitQueue.addElement(g.createUnit(19, 3, null, -1)));
        GameHarness.waitState(8);
        GameHarness.run(() -> assertFalse(GameScreen.isFadeComplete()));
        GameHarness.key(SOFT_LEFT);
        assertEquals("keys wait for the fade", 8, GameScreen.screenState);
        GameHarness.waitFor("prompt shown", () -> GameScreen.isFadeComplete());
        GameHarness.key(SOFT_RIGHT);
        assertEquals(2, GameScreen.screenState);
        assertNull(g.offeredRecruit);
        assertEquals(1, g.units.size());
        assertEquals(gold, GameScreen.gold);

        GameHarness.run(() -> g.recruitQueue.addElement(g.createUnit(19, 3, null, -1)));
        GameHarness.waitState(8);
        GameHarness.waitFor("prompt shown", () -> GameScreen.isFadeComplete());
        GameHarness.key(SOFT_LEFT);
        notice("已经可以调遣 林风 了");
        assertEquals(2, g.units.size());
        assertEquals(gold - price, GameScreen.gold);
    }
}
