/*
 * These tests drive the shop and the world map with key presses through GameHarness. Between steps
 * they wait on GameScreen.screenState: 74 for the shop menu, 8 for a yes/no prompt, 72 for the
 * map, 21 for the walk menu and 2 for walking. Each test starts a new game, so the static gold,
 * messageText and screen state begin fresh. The expected amounts (2000 − price, 2030, 1500) show
 * that a new game starts with 2000 gold. Some values are set directly inside GameHarness.run to
 * reach cases that keys alone cannot set up quickly.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/**
 * The shop (J22: 随身商店 and the merchant's script) and the world map (J25: 世界地图 and town
 * travel), played with keys in the started game.
 */
public class ShopJobsTest {

    /**
     * Local copies of the harness key codes, so the tests read as the keys a player presses.
     */
    static final int SOFT_LEFT = GameHarness.SOFT_LEFT, SOFT_RIGHT = GameHarness.SOFT_RIGHT, FIRE = GameHarness.FIRE,
            UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT;

    static void key(int code) {
        GameHarness.key(code);
    }

    static void keys(int code, int n) {
        for (int i = 0; i < n; i++)
            key(code);
    }

    /** Fire on the person faced, and on his lines, until his script opens this state. */
    static void talkUntil(int state) {
        // Up to ten presses, each followed by ten frames, stopping early once the state is
        // reached; the assertion fails if ten are not enough.
        for (int i = 0; i < 10 && GameScreen.screenState != state; i++) {
            key(FIRE);
            GameHarness.frames(10);
        }
        assertEquals(state, GameScreen.screenState);
    }

    /** A new game, then the walk state's menu entry (state 21). */
    static GameScreen newGameMenu(String entry) {
        GameScreen g = GameHarness.newGame();
        key(SOFT_LEFT);
        GameHarness.waitState(21);
        // Presses down until the highlighted row's label equals entry, so the entry must be in
        // helpEntries.
        while (!g.helpEntries[g.selectedRow].equals(entry))
            key(DOWN);
        key(FIRE);
        return g;
    }

    /** A new game with the menu's 随身商店 open on the shop's main menu entry given. */
    static GameScreen shopAt(int entry) {
        GameScreen g = newGameMenu("随身商店");
        GameHarness.waitState(74);
        // The shop menu opens on row 0, so entry is a row index: 0 buys, 2 sells, 3 leaves and 4
        // heals.
        keys(DOWN, entry);
        return g;
    }

    /** Answers the yes/no prompt (state 8) once its fade has ended and keys count. */
    static void answer(int code) {
        GameHarness.waitState(8);
        GameHarness.waitFor("prompt shown", () -> GameScreen.isFadeComplete());
        key(code);
    }

    static long gold() {
        // Returned as long, so assertEquals compares through its long overload against the int
        // expectations.
        return GameScreen.gold;
    }

    static BattleUnit hero(GameScreen g) {
        return (BattleUnit) g.units.elementAt(0);
    }

    @Test
    public void buyingAsksThePriceTakesTheGoldAndFillsTheBag() {
        GameScreen g = shopAt(0);
        key(FIRE);                                  // 购买装备: the categories sold, then 甲
        key(RIGHT);
        // One RIGHT moves from the first category sold to the one with id 2, the same bucket that
        // getBucket(2) reads.
        assertEquals(2, g.menu.categoryIds[g.menu.categoryCursor]);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        // The single DOWN selected the second entry of that category's shop list.
        int id = Item.shopItems(2)[1];
        int price = Item.priceOf(id, g);
        GameHarness.waitState(8);
        assertEquals("是否确定购买 " + Item.getName(null, id, g) + " ? 价格 " + price + " 金币!", GameScreen.messageText);
        int before = g.getBucket(2).size();
        answer(FIRE);
        // The new game's 2000 gold minus the price that the prompt showed.
        assertEquals(2000 - price, gold());
        Vector bag = g.getBucket(2);
        assertEquals(before + 1, bag.size());
        // The bought item is appended at the end of its bucket.
        assertEquals(id, ((Item) bag.lastElement()).id);
        assertEquals("购买成功！已经放入行囊", GameScreen.messageText);
    }

    @Test
    public void theMerchantOpensTheShopAndLeavingEndsHisScript() {
        GameScreen g = GameHarness.newGame();
        keys(UP, 19);                               // to the merchant at (288,160) on map 1
        keys(RIGHT, 16);
        keys(UP, 3);
        talkUntil(74);
        assertNotNull(GameScreen.currentCommand);
        // The merchant's script command stays current, with kind 40, while his shop is open;
        // leaving clears it along with g.menu.
        assertEquals(40, GameScreen.currentCommand.kind);
        keys(DOWN, 3);                              // 退出商店
        key(FIRE);
        GameHarness.waitState(2);
        assertNull(GameScreen.currentCommand);
        assertNull(g.menu);
    }

    @Test
    public void sellingPaysTheComputedPrice() {
        GameScreen g = shopAt(2);
        key(FIRE);                                  // 卖出物品: every bag category, then 刀
        keys(RIGHT, 5);
        key(FIRE);
        // The cursor is on the first item of bucket 5, so this is the item being sold.
        Item blade = (Item) g.getBucket(5).elementAt(0);
        assertEquals(500, blade.id);
        key(FIRE);
        GameHarness.waitState(8);
        // 30 is what sellPrice gives item 500 at durability 10 in the next test.
        assertEquals("是否确定出售 柴刀 30?", GameScreen.messageText);
        answer(FIRE);
        assertEquals(2030, gold());
        assertFalse(g.getBucket(5).contains(blade));
        assertEquals("金币增加 30 !", GameScreen.messageText);
    }

    @Test
    public void sellPriceIsHalfThePriceScaledByDurabilityAtLeastTen() {
        GameScreen g = GameHarness.newGame();
        // Built directly in state 74 so that sellPrice can be called without any keys.
        ShopScreen shop = new ShopScreen(g, GameHarness.canvas(), 74);
        // 柴刀: price 180, durability 30, so 3 gold for each point left.
        assertEquals(90, shop.sellPrice(new Item(g, 500, 30)));
        assertEquals(30, shop.sellPrice(new Item(g, 500, 10)));
        assertEquals(10, shop.sellPrice(new Item(g, 500, 3)));
        assertEquals(10, shop.sellPrice(new Item(g, 500, 0)));
        // 回春丹: price 100, one use each, so 50 a use.
        assertEquals(150, shop.sellPrice(new Item(g, 0, 3)));
    }

    @Test
    public void healingRestoresThePartyFor500Gold() {
        GameScreen g = shopAt(4);
        // Set inside run so the healing has a wound to restore.
        GameHarness.run(() -> hero(g).hp = 5);
        key(FIRE);
        GameHarness.waitState(8);
        assertEquals("队伍生命全部恢复，收费500金币，是否确定", GameScreen.messageText);
        answer(FIRE);
        assertEquals(1500, gold());
        // Healing raises hp to hpCap; 1500 is 2000 − 500.
        assertEquals(hero(g).hpCap, hero(g).hp);
        assertEquals("队伍已经恢复到最佳状态", GameScreen.messageText);
    }

    @Test
    public void notEnoughGoldOffersGoldAndNeitherHealsNorBuys() {
        GameScreen g = shopAt(4);
        GameHarness.run(() -> { hero(g).hp = 5; GameScreen.gold = 499; });
        key(FIRE);
        // Accepting the 500-gold heal with only 499 leads to a second prompt instead of healing.
        answer(FIRE);
        GameHarness.waitState(8);
        assertTrue(GameScreen.messageText.startsWith("金币不足！"));
        // Declining that prompt returns to the shop menu with gold and hp unchanged.
        answer(SOFT_RIGHT);
        GameHarness.waitState(74);
        assertEquals(499, gold());
        assertEquals(5, hero(g).hp);

        keys(UP, 4);                                // 购买装备, the first helmet
        key(FIRE);
        key(FIRE);
        // Gold is set exactly one below the first helmet's price, so the purchase falls short by
        // one.
        GameHarness.run(() -> GameScreen.gold = Item.priceOf(Item.shopItems(1)[0], g) - 1);
        int held = g.getBucket(1).size();
        key(FIRE);
        answer(FIRE);
        GameHarness.waitState(8);
        assertTrue(GameScreen.messageText.startsWith("金币不足！"));
        answer(SOFT_RIGHT);
        GameHarness.waitState(74);
        assertEquals(Item.priceOf(Item.shopItems(1)[0], g) - 1, gold());
        assertEquals(held, g.getBucket(1).size());
    }

    @Test
    public void worldMapMarksThePlaceSelectsPointsAndCloses() {
        GameScreen g = newGameMenu("世界地图");
        GameHarness.waitState(72);
        WorldMap w = WorldMap.currentMap;
        MapPoint here = WorldMap.mapPoints[WorldMap.findPointById(g.mapId)];
        assertEquals(WorldMap.MODE_WORLD, WorldMap.mapMode);
        assertEquals(here, WorldMap.mapPoints[WorldMap.selectedIndex]);
        assertEquals(here.x, w.playerX);
        assertEquals(here.y, w.playerY);
        keys(RIGHT, 13);                            // onto 山野 at (120,150)
        keys(DOWN, 15);
        assertEquals("山野", WorldMap.mapPoints[WorldMap.selectedIndex].name);
        // The view scrolls so the selected point's y, 150, sits at half the screen height.
        assertEquals(GameHarness.canvas().getHeight() / 2 - 150, w.offsetY);
        key(FIRE);
        GameHarness.waitState(21);
        // Fire in world mode closes the map and clears currentMap, returning to the walk menu.
        assertNull(WorldMap.currentMap);
        key(FIRE);                                  // the menu still stands on 世界地图
        GameHarness.waitState(72);
        // Soft right closes the map the same way.
        key(SOFT_RIGHT);
        GameHarness.waitState(21);
        assertNull(WorldMap.currentMap);
    }

    @Test
    public void worldMapCursorStaysInsideTheMap() {
        GameScreen g = newGameMenu("世界地图");
        GameHarness.waitState(72);
        WorldMap w = WorldMap.currentMap;
        GameHarness.run(() -> {
            // Sixty presses each way are more than enough to reach the corner, so these checks
            // test the clamp.
            for (int i = 0; i < 60; i++) {
                w.handleKey(LEFT);
                w.handleKey(UP);
            }
        });
        assertEquals(0, w.targetX);
        assertEquals(0, w.targetY);
        GameHarness.run(() -> {
            for (int i = 0; i < 60; i++) {
                w.handleKey(RIGHT);
                w.handleKey(DOWN);
            }
        });
        assertEquals(225, w.targetX);
        assertEquals(305, w.targetY);
        // At the far corner the offsets are the screen size minus 240 and 320, while the target
        // stops 15 short of those figures, at 225 and 305.
        assertEquals(GameHarness.canvas().getWidth() - 240, w.offsetX);
        assertEquals(GameHarness.canvas().getHeight() - 320, w.offsetY);
        // Moving never closes the map; it stays in state 72 until fire.
        assertEquals(72, GameScreen.screenState);
        key(FIRE);
        GameHarness.waitState(21);
    }

    @Test
    public void townMapAsksThenEntersTheChosenMapAtItsPoint() {
        GameScreen g = GameHarness.newGame();
        // The post-station man's row (script kind 24, handleTownTravel) opens the town map at the current place.
        keys(DOWN, 12);                             // to him at (224,320) on map 1
        talkUntil(72);
        WorldMap w = WorldMap.currentMap;
        assertEquals(WorldMap.MODE_TOWN, WorldMap.mapMode);
        assertEquals(WorldMap.findPointById(1), WorldMap.selectedIndex);
        GameHarness.run(() -> {
            for (int i = 0; i < 78; i++)          // one point a key, onto 山野 at (120,150)
                w.handleKey(RIGHT);
            for (int i = 0; i < 90; i++)
                w.handleKey(DOWN);
            g.moveCount = 0;                        // no encounter on arrival
        });
        int wild = WorldMap.findPointById(2);
        assertEquals(wild, WorldMap.selectedIndex);
        key(FIRE);
        GameHarness.waitState(8);
        assertEquals("是否前往 山野 ?", GameScreen.messageText);
        answer(FIRE);
        // Waits for both the new map id and the walk state, since the hero is placed only after
        // the move.
        GameHarness.waitFor("map 2", () -> g.mapId == 2 && GameScreen.screenState == 2);
        MapPoint p = WorldMap.mapPoints[wild];
        // The hero arrives at the point's dx, dy facing its direction, and initPlace becomes the
        // point's index.
        assertEquals(p.dx, g.activeEntity.x);
        assertEquals(p.dy, g.activeEntity.y);
        assertEquals(p.direction, g.activeEntity.direction);
        assertEquals(wild, g.initPlace);
        assertNull(WorldMap.currentMap);
    }
}
