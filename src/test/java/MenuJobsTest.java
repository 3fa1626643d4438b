/*
 * Plays the started game with real key presses through GameHarness and checks the in-game menu and
 * every screen it opens against the game's fields. The helpers build on one another: newGame
 * reaches the walk state (2), menu opens the menu (state 21) and moves to a label, and answer and
 * message handle the yes/no prompt (state 8) and the message box (state 7). The tests read static
 * GameScreen fields such as screenState, messageText and gold, which carry over between calls.
 * allAttackMaxMan is also static, so the one test that changes it restores it in a finally block.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The in-game menu (J18) and what it opens: the roster (J19), the status screen (J20), the bag
 * (J21), the quest log (J23), saving (J27) and quitting (J28), played with keys in the started
 * game.
 */
public class MenuJobsTest {

    /**
     * Aliases of the harness key codes, so each test reads as the keys a player would press.
     */
    static final int SOFT_LEFT = GameHarness.SOFT_LEFT, SOFT_RIGHT = GameHarness.SOFT_RIGHT, FIRE = GameHarness.FIRE,
            UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT;

    /**
     * Tests assert right after some calls, as in the wrap checks, so they rely on the press having
     * been handled before this returns.
     */
    static void key(int code) {
        GameHarness.key(code);
    }

    /** A new game, once the village's welcome (quest 0) has played. */
    static GameScreen newGame() {
        // Both waits are needed: a filled main quest list shows the welcome has run, and state 2
        // is the walk state that the menu helpers start from.
        GameScreen g = GameHarness.newGame();
        GameHarness.waitFor("welcome quest", () -> !g.mainQuests.isEmpty());
        GameHarness.waitState(2);
        return g;
    }

    /** Presses the key until the condition holds (at most 30 times). */
    static void press(int code, BooleanSupplier done) {
        // The loop stops as soon as the condition holds, so a target already reached costs no
        // press. A target not reached within 30 presses fails the assert below, which reports the
        // current screenState.
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++)
            key(code);
        assertTrue("state " + GameScreen.screenState, done.getAsBoolean());
    }

    /** Opens the walk state's menu (left soft) and confirms the entry with this label. */
    static void menu(GameScreen g, String entry) {
        key(SOFT_LEFT);
        GameHarness.waitState(21);
        // The menu wraps (UP from row 0 goes to row 9), so pressing DOWN reaches any label in
        // fewer presses than there are entries, well under the cap of 30.
        press(DOWN, () -> g.helpEntries[g.selectedRow].equals(entry));
        key(FIRE);
    }

    /** Answers the yes/no prompt (state 8) once its fade has ended and keys count. */
    static void answer(int code) {
        GameHarness.waitState(8);
        // The fade wait comes after the state wait, because the prompt can already be in state 8
        // while it is still fading in.
        GameHarness.waitFor("prompt shown", () -> GameScreen.isFadeComplete());
        key(code);
    }

    /** The message shown (state 7), once its text is up. */
    static String message() {
        // Prompts in state 8 also write messageText, so requiring state 7 keeps this from
        // returning the text of the prompt that came before.
        GameHarness.waitFor("message", () -> GameScreen.screenState == 7 && GameScreen.messageText != null);
        return GameScreen.messageText;
    }

    /** Closes the message with fire and waits until the screen under it is back. */
    static void closeMessage() {
        // Waiting for the message first keeps the fire press from reaching a screen that has not
        // shown the message yet.
        message();
        key(FIRE);
        GameHarness.waitFor("message closed", () -> GameScreen.screenState != 7);
    }

    static BattleUnit hero(GameScreen g) {
        // Slot 0 is whoever leads the roster when this is called; the swap test shows that this
        // can change.
        return (BattleUnit) g.units.elementAt(0);
    }

    /** A new game with the bag (物品仓库) open on the category given and that category entered. */
    static GameScreen bagAt(int category, int... ids) {
        GameScreen g = newGame();
        // Items are added inside GameHarness.run, and each one lands in its category's bucket, for
        // example 801 and 800 in category 8.
        GameHarness.run(() -> {
            for (int i = 0; i < ids.length; i++)
                g.addItemToBag(g.newItem(ids[i]));
        });
        menu(g, "物品仓库");
        GameHarness.waitState(74);
        // RIGHT steps through categoryIds until the requested one is under the cursor.
        press(RIGHT, () -> g.menu.categoryIds[g.menu.categoryCursor] == category);
        key(FIRE);
        // subState 1 means the category's list was entered; an empty category leaves it at 0, so
        // this helper fails when the category has no items.
        assertEquals(1, g.menu.subState);
        return g;
    }

    /** In the bag's item menu (or a general's menu in states 29/30), confirms the entry given. */
    static void act(GameScreen g, String entry) {
        // The bag's item menu keeps its labels in g.menu.actions with menuIndex, while a general's
        // menu uses g.menuItems with the static menuCursor.
        if (GameScreen.screenState == 74) {
            press(DOWN, () -> g.menu.actions[g.menu.menuIndex].equals(entry));
        } else {
            press(DOWN, () -> g.menuItems[GameScreen.menuCursor].equals(entry));
        }
        key(FIRE);
    }

    /** From a bag item: 给予使用 on the first general, confirmed. */
    static void giveToHero(GameScreen g) {
        // Fire opens the item's actions and 给予使用 is chosen. Fire in state 28 takes the first
        // general, the general's menu (state 30) offers the same label, and the prompt is then
        // confirmed.
        key(FIRE);
        act(g, "给予使用");
        GameHarness.waitState(28);
        key(FIRE);
        GameHarness.waitState(30);
        act(g, "给予使用");
        answer(FIRE);
    }

    @Test
    public void menuOpensFromTheMapWrapsRunsEntriesByLabelAndRightSoftCloses() {
        GameScreen g = newGame();
        GameHarness.run(() -> g.randomActionCount = 0);    // no random offer on this close
        key(SOFT_LEFT);
        GameHarness.waitState(21);
        assertEquals(Arrays.asList("人物状态", "物品仓库", "查看任务", "世界地图", "随身商店", "游戏存储", "游戏设置",
                "退出游戏", "超级商店", "游戏帮助"), Arrays.asList(g.helpEntries));
        // With ten entries, UP from row 0 wraps to row 9 and DOWN wraps back to 0.
        key(UP);
        assertEquals(9, g.selectedRow);
        key(DOWN);
        assertEquals(0, g.selectedRow);
        key(DOWN);
        key(DOWN);
        key(FIRE);                                  // 查看任务
        GameHarness.waitState(38);
        // Each right soft press goes back one level, 38 to 21 to 2, and the empty stateStack shows
        // every pushed state was popped.
        key(SOFT_RIGHT);
        GameHarness.waitState(21);
        key(SOFT_RIGHT);
        GameHarness.waitState(2);
        assertNull(g.helpEntries);
        assertTrue(GameScreen.stateStack.isEmpty());
    }

    @Test
    public void worldMapEntryOnlyWhereTheMapHasAPoint() {
        GameScreen g = newGame();
        // Map 99 has no world-map point, so 世界地图 is left out and each later entry moves up one:
        // 随身商店 goes from index 4 to 3.
        GameHarness.run(() -> g.mapId = 99);
        assertEquals(-1, WorldMap.findPointById(99));
        key(SOFT_LEFT);
        GameHarness.waitState(21);
        assertFalse(Arrays.asList(g.helpEntries).contains("世界地图"));
        assertEquals("随身商店", g.helpEntries[3]);
    }

    @Test
    public void rosterSelectThenSwapChangesWhoFights() {
        GameScreen g = newGame();
        BattleUnit first = hero(g);
        BattleUnit wolf = g.createUnit(1, 2, null, -1);
        GameHarness.run(() -> {
            // The roster is now the hero at 0, unit 19 at 1 and wolf at 2.
            g.units.addElement(g.createUnit(19, 3, null, -1));
            g.units.addElement(wolf);
        });
        menu(g, "人物状态");
        GameHarness.waitState(22);
        // Pressing DOWN then returns to row 0, and 选中 marks that first general as
        // fusionSourceUnit.
        key(UP);                                    // wraps to the last general
        assertEquals(2, g.selectedRow);
        key(DOWN);
        key(FIRE);
        GameHarness.waitState(23);
        assertEquals(Arrays.asList("选中", "状态属性", "取消"), Arrays.asList(g.menuItems));
        key(FIRE);
        GameHarness.waitState(22);
        assertSame(first, g.fusionSourceUnit);
        // UP wraps to wolf at row 2. With a source already chosen, the menu starts with 选中换位,
        // which swaps rows 0 and 2 and clears the source.
        key(UP);
        key(FIRE);
        assertEquals("选中换位", g.menuItems[0]);
        key(FIRE);
        GameHarness.waitState(22);
        assertSame(wolf, g.units.elementAt(0));
        assertSame(first, g.units.elementAt(2));
        assertNull(g.fusionSourceUnit);

        int max = GameScreen.allAttackMaxMan;
        try {
            GameHarness.run(() -> {
                // With the cap at 2, the battle takes the first two generals, wolf and unit 19, so
                // the swapped-out hero stays out.
                GameScreen.allAttackMaxMan = 2;
                g.enterMap(2, 48, 240, 1);
                g.startBattle();
            });
            GameHarness.waitState(16);
            assertEquals(2, g.battleHeroes.size());
            assertSame(wolf, g.battleHeroes.elementAt(0));
            assertFalse(g.battleHeroes.contains(first));
        } finally {
            GameScreen.allAttackMaxMan = max;
        }
    }

    /** 人物状态, the first general, 状态属性: the status screen (state 20). */
    static CharacterScreen openStatus(GameScreen g) {
        menu(g, "人物状态");
        GameHarness.waitState(22);
        key(FIRE);
        act(g, "状态属性");
        GameHarness.waitState(20);
        return g.characterScreen;
    }

    @Test
    public void statusUnequipAsksThenPutsTheWeaponBackInTheBag() {
        GameScreen g = newGame();
        BattleUnit h = hero(g);
        Item spear = h.equipped;
        int attack = h.atk;
        CharacterScreen s = openStatus(g);
        assertSame(h, s.player);
        // Two RIGHT presses reach tab 2, and fire on the weapon moves tabIndex to 9, where the
        // slot's action menu is shown.
        key(RIGHT);
        key(RIGHT);
        assertEquals(2, s.tabIndex);
        key(FIRE);
        assertEquals(9, s.tabIndex);
        assertEquals(Arrays.asList("卸下装备", "丢弃装备", "返回"), Arrays.asList(s.menuItems));
        key(FIRE);
        GameHarness.waitState(8);
        assertEquals("是否确定卸下 红缨枪 ?", GameScreen.messageText);
        // Cancel returns to state 20 with the spear still worn; the next fire reopens the same
        // prompt because the cursor is still on 卸下装备.
        answer(SOFT_RIGHT);                         // cancelled: still worn
        GameHarness.waitState(20);
        assertSame(spear, h.equipped);
        key(FIRE);
        answer(FIRE);
        assertNull(h.equipped);
        // The spear goes back into the bucket of its own category, and attack drops because it is
        // no longer worn.
        assertTrue(h.atk < attack);
        assertTrue(g.getBucket(Item.getCategory(spear.id, g)).contains(spear));
        assertEquals("已经卸下放回行囊", message());
    }

    @Test
    public void statusEmptySlotOpensNothingDiscardLosesTheItemAndSkillsShowTheirText() {
        GameScreen g = newGame();
        BattleUnit h = hero(g);
        Item cloth = g.newItem(200);
        // indexOfSlot turns slot 2 into the index into equips, so the cloth is worn without
        // passing through the bag.
        GameHarness.run(() -> h.equips[BattleUnit.indexOfSlot(h, 2)] = cloth);
        CharacterScreen s = openStatus(g);
        // On tab 1, fire sets tabIndex 8 and loads descLines. Only the first line is compared,
        // because the text is wrapped over several lines.
        key(RIGHT);                                 // skills: the description overlay
        key(FIRE);
        assertEquals(8, s.tabIndex);
        GameHarness.waitFor("description", () -> CharacterScreen.descLines != null);
        assertTrue(SkillData.getDescription(h.skills[0][0], g).startsWith(CharacterScreen.descLines[0]));
        // Right soft leaves the overlay and returns to tab 1.
        key(SOFT_RIGHT);
        assertEquals(1, s.tabIndex);
        key(RIGHT);
        key(DOWN);                                  // 冠: empty
        // Fire on the empty slot keeps tabIndex at 2 and builds no menu.
        key(FIRE);
        assertEquals(2, s.tabIndex);
        assertNull(s.menuItems);
        key(DOWN);                                  // 甲: 布衣
        key(FIRE);
        assertEquals(Arrays.asList("卸下装备", "丢弃装备", "返回"), Arrays.asList(s.menuItems));
        // DOWN moves from 卸下装备 to 丢弃装备; once confirmed, the cloth is gone from both the slot and
        // bucket 2.
        key(DOWN);
        key(FIRE);
        GameHarness.waitState(8);
        assertEquals("是否确定丢弃 布衣 ?", GameScreen.messageText);
        answer(FIRE);
        assertEquals("已经丢弃", message());
        assertNull(h.equips[BattleUnit.indexOfSlot(h, 2)]);
        assertFalse(g.getBucket(2).contains(cloth));
    }

    @Test
    public void bagGivesEquipmentToAGeneralReplacingTheOldPiece() {
        GameScreen g = bagAt(6);
        BattleUnit h = hero(g);
        Item old = h.equipped;
        // A new game already holds this item in category 6, so bagAt is given no ids here.
        Item wood = (Item) g.getBucket(6).elementAt(0);
        key(FIRE);
        assertEquals(Arrays.asList("给予装备", "修理装备", "丢弃", "取消"), Arrays.asList(g.menu.actions));
        key(FIRE);
        GameHarness.waitState(27);
        key(FIRE);
        GameHarness.waitState(29);
        act(g, "给予装备");
        GameHarness.waitState(8);
        assertEquals("是否确定 为 方世玉 装备 木枪 ? 将替换原先已有装备", GameScreen.messageText);
        answer(FIRE);
        assertEquals("已经装备完毕", message());
        assertSame(wood, h.equipped);
        assertFalse(g.getBucket(6).contains(wood));
        // The replaced piece is appended to bucket 6 and is compared by id only.
        assertEquals(old.id, ((Item) g.getBucket(6).lastElement()).id);
    }

    @Test
    public void aGeneralOfAnotherWeaponIsNotOfferedIt() {
        GameScreen g = bagAt(5);                    // 柴刀 (刀) for the spear fighter
        key(FIRE);
        act(g, "给予装备");
        GameHarness.waitState(27);
        key(FIRE);
        GameHarness.waitState(29);
        // Because the item cannot be given to this general, 给予装备 is missing from his menu;
        // canAssignEquip shows the same split for ids 600 and 500.
        assertEquals(Arrays.asList("状态属性", "取消"), Arrays.asList(g.menuItems));
        assertTrue(g.canAssignEquip(hero(g), g.newItem(600)));
        assertFalse(g.canAssignEquip(hero(g), g.newItem(500)));
    }

    @Test
    public void potionHealsAndUsesOneTheKeyIsRefusedAnEmptyCategoryIsNotEntered() {
        GameScreen g = bagAt(0);
        BattleUnit h = hero(g);
        Item potion = (Item) g.getBucket(0).elementAt(0);
        int uses = potion.durability;
        GameHarness.run(() -> { h.hp = 3; h.hpCap = 89; });  // 30% of a cap under 100
        giveToHero(g);
        // 30% of 89 is 89 * 30 / 100 = 26 with integer division, so hp goes from 3 to 29 and one
        // use is taken from the potion.
        assertEquals(3 + 26, h.hp);
        assertEquals(uses - 1, potion.durability);

        GameHarness.waitState(74);
        // Right soft goes back from the item menu to the list, and DOWN selects the bag's second
        // item, id 12.
        key(SOFT_RIGHT);
        key(DOWN);                                  // 宝箱钥匙
        assertEquals(12, ((Item) g.getBucket(0).elementAt(g.menu.listCursor)).id);
        key(FIRE);
        act(g, "给予使用");
        assertEquals("钥匙只能在开启宝箱时使用", message());
        closeMessage();
        // Two right soft presses leave the message's menu and then the list, returning to the
        // categories (subState 0). Category 7 is empty, so fire does not enter it.
        key(SOFT_RIGHT);
        key(SOFT_RIGHT);
        assertEquals(0, g.menu.subState);
        press(RIGHT, () -> g.menu.categoryIds[g.menu.categoryCursor] == 7);
        assertTrue(g.getBucket(7).isEmpty());
        key(FIRE);
        assertEquals(0, g.menu.subState);
    }

    @Test
    public void repairCostsGoldByWearAndIsRefusedWhenShort() {
        GameScreen g = bagAt(6);
        Item wood = (Item) g.getBucket(6).elementAt(0);
        // 木枪: price 190, durability 30, so 3 gold a point, at least 100.
        GameHarness.run(() -> wood.durability = 0);
        key(FIRE);
        act(g, "修理装备");
        GameHarness.waitState(8);
        // Durability 0 needs 30 points: 30 * 3 = 90, which is raised to the minimum of 100. Paying
        // it leaves 1900, so the game began with 2000.
        assertEquals("完全修理此装备需要100金币，是否确定？", GameScreen.messageText);
        answer(FIRE);
        assertEquals("已经完全修复！", message());
        assertEquals(1900, GameScreen.gold);
        assertEquals(30, wood.durability);

        // Durability 20 needs 10 points, or 30 gold, raised to 100. With only 99 gold the repair
        // is refused.
        GameHarness.run(() -> { wood.durability = 20; GameScreen.gold = 99; });
        closeMessage();
        key(FIRE);
        act(g, "修理装备");
        answer(FIRE);
        // A second prompt then follows, its text starting 金币不足！. Declining it leaves both the gold
        // and the durability as they were.
        GameHarness.waitState(8);
        assertTrue(GameScreen.messageText.startsWith("金币不足！"));
        answer(SOFT_RIGHT);
        assertEquals(99, GameScreen.gold);
        assertEquals(20, wood.durability);
    }

    @Test
    public void forgeMovesTheMaterialIntoTheTargetUntilItsLimit() {
        GameScreen g = bagAt(8, 801, 800);
        Item steel = (Item) g.getBucket(8).elementAt(0);
        Item wood = (Item) g.getBucket(6).elementAt(0);
        key(FIRE);
        act(g, "锻造装备");
        assertEquals("选择您要锻造的装备!", message());
        closeMessage();
        // After the message the bag switches to screen 8, where the item to forge is chosen.
        assertEquals(8, g.menu.screen);
        press(RIGHT, () -> g.menu.categoryIds[g.menu.categoryCursor] == 6);
        key(FIRE);
        key(FIRE);
        act(g, "开始锻造");
        GameHarness.waitState(8);
        assertEquals("是否确定用 精钢 对 木枪 进行锻造?", GameScreen.messageText);
        answer(FIRE);
        assertEquals("已经锻造完成！", message());
        // The material moves into the spear's forgeItems and leaves bucket 8.
        assertSame(steel, wood.forgeItems.lastElement());
        assertFalse(g.getBucket(8).contains(steel));

        GameHarness.run(() -> {
            // 803 is put at the front and 800s are added until getForgeCount reaches
            // maxForgeCount, so the next forging is at the limit.
            wood.forgeItems.insertElementAt(g.newItem(803), 0);
            while (wood.getForgeCount() < Item.maxForgeCount(wood.id, g))
                wood.forgeItems.addElement(g.newItem(800));
        });
        closeMessage();
        key(FIRE);
        // Once the steel is used, the 800 left in bucket 8 is at index 0.
        key(FIRE);                                  // 铁矿石
        act(g, "锻造装备");
        closeMessage();
        press(RIGHT, () -> g.menu.categoryIds[g.menu.categoryCursor] == 6);
        key(FIRE);
        key(FIRE);
        act(g, "开始锻造");
        answer(FIRE);
        assertEquals("此装备已经达到锻造次数上限，无法继续锻造！", message());
        assertEquals(Item.maxForgeCount(wood.id, g), wood.getForgeCount());
        // The refused forging keeps its material, so bucket 8 still holds one item.
        assertEquals(1, g.getBucket(8).size());
        // The last forging with an effect (火云石's, before the 精钢) gives it to the spear.
        assertEquals(2, Item.getEffect(wood, wood.id, g).kind);
    }

    @Test
    public void skillBookTeachesOnceAndAFullGeneralReplacesASkill() {
        GameScreen g = bagAt(9, 901, 901, 902);
        BattleUnit h = hero(g);
        int held = h.skillCount;
        giveToHero(g);
        // Book 901 teaches skill 1, adds it at row held, and is used up, taking bucket 9 from 3 to
        // 2.
        assertEquals("方世玉 已经学会 " + SkillData.getName(1, g), message());
        assertEquals(held + 1, h.skillCount);
        assertEquals(1, h.skills[held][0]);
        assertEquals(2, g.getBucket(9).size());

        closeMessage();
        GameHarness.waitState(74);
        giveToHero(g);                              // the second 901: already known, kept
        assertEquals("已经拥有此特技", message());
        assertEquals(2, g.getBucket(9).size());

        GameHarness.run(() -> {
            // Skills 3 onward are added until six are held, the count the later assert treats as
            // full.
            for (int s = 3; h.skillCount < 6; s++)
                BattleUnit.addSkill(h, s, 1);
        });
        closeMessage();
        GameHarness.waitState(74);
        key(SOFT_RIGHT);
        key(DOWN);                                  // 902
        giveToHero(g);
        assertEquals("特技已满，请选择替换", message());
        closeMessage();
        // Screen 13 offers the held skills; fire picks row 0, and confirming replaces it with
        // skill 2 and uses up book 902.
        GameHarness.waitState(13);
        key(FIRE);
        answer(FIRE);
        assertEquals("替换完成", message());
        assertEquals(2, h.skills[0][0]);
        assertEquals(6, h.skillCount);
        assertEquals(1, g.getBucket(9).size());
    }

    @Test
    public void actionListScrollsWithItsHighlightAndDiscardRemovesTheItem() {
        GameScreen g = bagAt(5);
        Item blade = (Item) g.getBucket(5).elementAt(0);
        key(FIRE);
        // The list shows fewer rows than its actions; on the last one the highlight bar is on the
        // last row shown.
        press(DOWN, () -> g.menu.actions[g.menu.menuIndex].equals("取消"));
        int w = GameHarness.canvas().getWidth(), fh = GameCanvas.font.getHeight();
        // h is the height of the action box. h / (fh + 3) rows fit in it, and y is the top of the
        // last of those rows plus 2; x is a point just inside the box's left edge.
        int h = g.menu.actions.length * fh + 10, x = (w - GameCanvas.font.stringWidth("一二三四") - 40 >> 1) + 14;
        int y = (GameHarness.canvas().getHeight() - h >> 1) + 9 + (h / (fh + 3) - 1) * (fh + 3) + 2;
        Image shot = Image.createImage(w, GameHarness.canvas().getHeight());
        int[] bar = new int[1];
        // The screen is painted into an offscreen image so one pixel can be read back; masking
        // with 0xffffff drops the alpha byte.
        GameHarness.run(() -> g.paint(shot.getGraphics()));
        shot.getRGB(bar, 0, 1, x, y, 1, 1);
        assertEquals(0x999999, bar[0] & 0xffffff);
        act(g, "丢弃");
        GameHarness.waitState(8);
        assertEquals("是否确定丢弃 柴刀 ?", GameScreen.messageText);
        answer(FIRE);
        assertEquals("已经丢弃", message());
        assertFalse(g.getBucket(5).contains(blade));
        assertEquals(0, g.menu.subState);
    }

    @Test
    public void questLogListsMainAndSideQuestsWithTheirTextAndNoneYet() {
        GameScreen g = newGame();
        menu(g, "查看任务");
        GameHarness.waitState(38);
        key(FIRE);                                  // 主线任务
        GameHarness.waitState(39);
        assertEquals(0, ((TaskEntry) g.mainQuests.elementAt(0)).taskId);
        key(FIRE);
        GameHarness.waitState(41);
        GameHarness.waitFor("quest text", () -> CharacterScreen.descLines != null);
        assertTrue(TaskEntry.getText(0, g).startsWith(CharacterScreen.descLines[0]));
        key(FIRE);
        GameHarness.waitState(39);
        key(SOFT_RIGHT);
        GameHarness.waitState(38);
        // The side quest list is empty, so fire keeps state 40; after a quest is added, fire opens
        // its detail with taskDetailId 100.
        key(DOWN);                                  // 支线任务: none yet
        key(FIRE);
        GameHarness.waitState(40);
        assertTrue(g.sideQuests.isEmpty());
        key(FIRE);
        assertEquals(40, GameScreen.screenState);

        GameHarness.run(() -> g.sideQuests.addElement(new TaskEntry(g, 100)));
        key(FIRE);
        GameHarness.waitState(41);
        assertEquals(100, g.taskDetailId);
    }

    static int savedRecords() throws Exception {
        // A missing store returns 0 here rather than being opened with create set to false, which
        // would throw in MIDP RMS.
        String[] names = RecordStore.listRecordStores();
        if (names == null || !Arrays.asList(names).contains(GameCanvas.gameName + "Game"))
            return 0;
        RecordStore rs = RecordStore.openRecordStore(GameCanvas.gameName + "Game", false);
        int n = rs.getNumRecords();
        rs.closeRecordStore();
        return n;
    }

    @Test
    public void saveAsksBeforeOverwritingThenWritesTheRecord() throws Exception {
        GameScreen g = newGame();
        // Saves are cleared after the new game starts, so the record count starts at 0.
        GameHarness.clearSaves();
        menu(g, "游戏存储");
        GameHarness.waitState(8);
        assertEquals("存储游戏将会覆盖之前的进度，是否确定？", GameScreen.messageText);
        answer(SOFT_RIGHT);
        GameHarness.waitState(21);
        assertEquals(0, savedRecords());
        // After the cancel the cursor is still on 游戏存储, so fire asks again; confirming writes
        // exactly one record.
        key(FIRE);
        answer(FIRE);
        assertEquals("存储完毕", message());
        assertEquals(1, savedRecords());
        key(FIRE);
        GameHarness.waitState(21);
    }

    @Test
    public void quitAsksThenReturnsToTheTitleMenu() {
        GameScreen g = newGame();
        menu(g, "退出游戏");
        GameHarness.waitState(8);
        assertEquals("是否确定退出游戏？", GameScreen.messageText);
        answer(SOFT_RIGHT);
        GameHarness.waitState(21);
        // The cancelled quit leaves the game screen in place.
        assertTrue(GameHarness.canvas().screen instanceof GameScreen);
        key(FIRE);
        answer(FIRE);
        GameHarness.waitFor("title", () -> GameHarness.canvas().screen instanceof TitleScreen);
        // screenState keeps 21 after the canvas moves to the title screen, whose screenId is 1.
        assertEquals(21, GameScreen.screenState);
        assertEquals(1, GameHarness.canvas().screenId);
    }
}
