import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * The paid offers (J17, J26): the super shop, the offer after every 8th menu close, the offer when
 * gold runs short, the revive of a dying general, the battle command 灭 and the unlock of the
 * second hero. The billing stand-in answers unpaid: each offer asks, reports that it was not
 * paid and changes nothing; cancel drops it. Only the last test sets it to paid.
 */
public class PaidJobsTest {

    static final int FIRE = GameHarness.FIRE, SOFT_LEFT = GameHarness.SOFT_LEFT, SOFT_RIGHT = GameHarness.SOFT_RIGHT,
            DOWN = GameHarness.DOWN;
    static final String UNPAID = "支付未成功，本次购买没有生效";

    static GameScreen g;

    @After
    public void unpaid() {
        Billing.paid = false;
    }

    static void key(int code) {
        GameHarness.key(code);
    }

    static void newGame() {
        g = GameHarness.newGame();
    }

    /** Waits for the yes/no prompt, checks its text, and answers once the fade has ended. */
    static void answer(String text, int code) {
        GameHarness.waitState(8);
        assertEquals(text, GameScreen.messageText);
        GameHarness.waitFor("prompt shown", () -> GameScreen.isFadeComplete());
        key(code);
    }

    /** The unpaid popup (state 83), then the screen it leaves to by itself. */
    static void notPaid(int back) {
        assertEquals(83, GameScreen.screenState);
        assertEquals(UNPAID, PromptState.popupText);
        GameHarness.waitState(back);
    }

    /** Gold, the gold factor, the party's hp and mp, and the bag, as one line. */
    static String holdings() {
        String s = GameScreen.gold + " x" + GameScreen.difficulty;
        for (int i = 0; i < g.units.size(); i++) {
            BattleUnit u = (BattleUnit) g.units.elementAt(i);
            s += " " + u.hp + "/" + u.mp + (u.alive ? "" : " dead");
        }
        for (int i = 0; i < GameScreen.buckets.length; i++)
            for (int j = 0; j < GameScreen.buckets[i].size(); j++)
                s += " " + ((Item) GameScreen.buckets[i].elementAt(j)).id + "/" + ((Item) GameScreen.buckets[i].elementAt(j)).durability;
        return s;
    }

    static String offer(int good) {
        return PromptState.offerText(good);
    }

    /** Opens 超级商店 from the walk menu. */
    static void superShop() {
        key(SOFT_LEFT);
        GameHarness.waitState(21);
        while (!g.helpEntries[g.selectedRow].equals("超级商店"))
            key(DOWN);
        key(FIRE);
        GameHarness.waitState(84);
    }

    /**
     * On map 2 (map 1's east exit row) up to the player's turn: a random battle (tryRandomBattle's
     * start), or with row 60 the bandit chief's, as his row plays when he is spoken to.
     */
    static void battle(int row) {
        GameHarness.run(() -> {
            if (g.mapId != 2) {
                g.actionScript = g.findRow(40);
                g.startPlayback();
            }
        });
        GameHarness.waitFor("map 2", () -> g.mapId == 2 && GameScreen.screenState == 2);
        GameHarness.run(() -> {
            if (row == 0) {
                g.startBattle();
            } else {
                g.actionScript = g.findRow(row);
                g.startPlayback();
            }
        });
        for (int i = 0; i < 20 && GameScreen.screenState != 16; i++)
            if (GameScreen.screenState == 3)
                key(FIRE);                          // his lines
            else
                GameHarness.frames(5);
        GameHarness.waitFor("player turn", () -> GameScreen.screenState == 16 && g.phase == 1 && g.active);
    }

    /** Fire on the own unit, then the command at index. */
    static void command(int index) {
        key(FIRE);
        while (GameScreen.menuCursor != index)
            key(DOWN);
        key(FIRE);
    }

    /** The hero at 1 hp, every enemy sure to hit; 普通攻击, and the enemy's answer is fatal. */
    static void heroFalls() {
        GameHarness.run(() -> {
            BattleUnit hero = (BattleUnit) g.units.elementAt(0);
            hero.hp = 1;
            hero.def = 0;
            for (int i = 0; i < g.enemies.length; i++)
                if (g.enemies[i] != null) {
                    g.enemies[i].hp = g.enemies[i].hpCap = 5000;
                    g.enemies[i].atk = g.enemies[i].def = 900;
                }
        });
        command(0);
        GameHarness.waitState(88);
        key(FIRE);
        GameHarness.waitFor("revive offer", () -> GameScreen.screenState == 8 && GameScreen.messageText.indexOf("即将阵亡") > 0);
    }

    /**
     * Until the map is back: fights on (普通攻击) in a battle, reads messages, declines offers and
     * leaves the super shop and the menu.
     */
    static void toTheMap() {
        for (int i = 0; i < 80 && GameScreen.screenState != 2; i++) {
            int s = GameScreen.screenState;
            if (s == 16 && g.phase == 1 && g.active) {
                if (!g.commandMenuOpen)
                    key(FIRE);
                while (GameScreen.menuCursor != 0)
                    key(DOWN);
                key(FIRE);
            } else if (s == 88 || s == 7 || s == 3)
                key(FIRE);
            else if (s == 84 || s == 21 || s == 8 && GameScreen.isFadeComplete())
                key(SOFT_RIGHT);
            else
                GameHarness.frames(5);
        }
        GameHarness.waitState(2);
    }

    @Test
    public void superShopGoodsAreAskedAndUnpaidChangeNothing() {
        newGame();
        String before = holdings();
        superShop();
        for (int i = 0; i < PromptState.LIST.length; i++) {
            while (PromptState.cursor != i)
                key(DOWN);
            key(FIRE);
            answer(offer(PromptState.LIST[i]), FIRE);
            notPaid(84);
            assertEquals(before, holdings());
        }
        // Cancel drops the prompt and keeps the list; -7 then leaves it.
        key(FIRE);
        answer(offer(PromptState.LIST[PromptState.cursor]), SOFT_RIGHT);
        assertEquals(84, GameScreen.screenState);
        assertFalse(GameScreen.confirmPending);
        key(SOFT_RIGHT);
        assertEquals(21, GameScreen.screenState);
        // The walk's right soft key opens the same list.
        key(SOFT_RIGHT);
        GameHarness.waitState(2);
        key(SOFT_RIGHT);
        assertEquals(84, GameScreen.screenState);
        key(SOFT_RIGHT);
        assertEquals(2, GameScreen.screenState);
        assertEquals(before, holdings());
    }

    @Test
    public void everyEighthMenuCloseOffersAGoodAndGoldShortOffersGold() {
        newGame();
        String before = holdings();
        for (int round = 0; round < 2; round++) {
            int closes = 0;
            while (GameScreen.screenState == 2 && closes < 9) {
                key(SOFT_LEFT);
                key(SOFT_RIGHT);
                closes++;
            }
            assertTrue(closes <= 8);
            assertEquals(0, g.randomActionCount % 8);
            // Modes 1, 2, 4, 5: never the list itself.
            assertTrue(PromptState.mode == 1 || PromptState.mode == 2 || PromptState.mode == 4 || PromptState.mode == 5);
            answer(offer(PromptState.mode), round == 0 ? FIRE : SOFT_RIGHT);
            if (round == 0)
                notPaid(2);
            assertEquals(2, GameScreen.screenState);
        }
        assertEquals(before, holdings());

        // The shop's 500-gold heal with 100 gold: the gold good is offered, unpaid it stays 100.
        GameHarness.run(() -> GameScreen.gold = 100);
        key(SOFT_LEFT);
        while (!g.helpEntries[g.selectedRow].equals("随身商店"))
            key(DOWN);
        key(FIRE);
        GameHarness.waitState(74);
        while (g.menu.menuIndex != 4)
            key(DOWN);
        key(FIRE);
        answer("队伍生命全部恢复，收费500金币，是否确定", FIRE);
        answer("金币不足！" + offer(1), FIRE);
        notPaid(74);
        assertEquals(100, GameScreen.gold);
    }

    @Test
    public void aFallingGeneralIsOfferedARevivalAndUnpaidOrCancelledStaysDead() {
        newGame();
        for (int round = 0; round < 2; round++) {
            battle(60);
            heroFalls();
            BattleUnit hero = (BattleUnit) g.units.elementAt(0);
            assertSame(hero, PromptState.reviveTarget);
            assertEquals("方世玉 即将阵亡，立即复活需资费2元，是否确定？", GameScreen.messageText);
            GameHarness.waitFor("prompt shown", () -> GameScreen.isFadeComplete());
            key(round == 0 ? FIRE : SOFT_RIGHT);
            if (round == 0)
                notPaid(16);
            assertFalse(GameScreen.confirmPending);
            assertNull(PromptState.reviveTarget);
            assertFalse(hero.alive);
            assertEquals(0, hero.hp);
            // The battle is lost, not offered again.
            GameHarness.waitFor("defeat", () -> GameScreen.screenState != 16 && GameScreen.screenState != 83);
            assertNotEquals(8, GameScreen.screenState);
            toTheMap();
            GameHarness.run(() -> { hero.alive = true; g.resetUnitsToBest(); });
        }
    }

    @Test
    public void destroyIsAskedAndUnpaidTheBattleGoesOn() {
        newGame();
        battle(0);
        command(6);
        answer(offer(6), FIRE);
        notPaid(16);
        assertEquals(0, g.resultCode);
        assertTrue(anEnemyStands());
        // The command menu is still on 灭: fire asks again, cancel returns to the battle.
        key(FIRE);
        answer(offer(6), SOFT_RIGHT);
        assertEquals(16, GameScreen.screenState);
        assertEquals(-1, g.promptReturnState);
        GameHarness.run(() -> ((BattleUnit) g.units.elementAt(0)).atk = 900);
        toTheMap();
    }

    static boolean anEnemyStands() {
        for (int i = 0; i < g.enemies.length; i++)
            if (g.enemies[i] != null && g.enemies[i].alive)
                return true;
        return false;
    }

    /** The hero choice (state 42); nothing in the game opens it yet, so the test does. */
    static TitleScreen heroChoice() {
        TitleScreen t = GameHarness.toTitleMenu();
        GameHarness.run(() -> t.openGenderSelect());
        key(DOWN);
        key(FIRE);
        return t;
    }

    @Test
    public void theSecondHeroIsAskedForAndUnpaidStaysLocked() {
        TitleScreen t = heroChoice();
        answer("解锁角色。资费2元，是否确定？", FIRE);
        notPaid(42);
        assertEquals(-1, GameHarness.canvas().pendingAction);
        assertSame(t, GameHarness.canvas().screen);
        key(FIRE);
        answer("解锁角色。资费2元，是否确定？", SOFT_RIGHT);
        assertEquals(42, GameScreen.screenState);
        assertFalse(Chest.opened);
        assertEquals(-1, GameHarness.canvas().pendingAction);
        // The first hero is free: the game starts.
        key(GameHarness.UP);
        key(FIRE);
        GameHarness.waitFor("the game starts", () -> GameHarness.canvas().screen instanceof GameScreen);
    }

    @Test
    public void paidOffersAreGranted() {
        newGame();
        Billing.paid = true;
        long gold = GameScreen.gold;
        superShop();
        key(FIRE);
        answer(offer(1), FIRE);
        GameHarness.waitFor("购买成功", () -> "购买成功".equals(GameScreen.messageText));
        assertEquals(gold + 50000, GameScreen.gold);
        toTheMap();

        // A paid revival: back at full hp, and the battle goes on to the player's next turn.
        battle(60);
        heroFalls();
        BattleUnit hero = (BattleUnit) g.units.elementAt(0);
        GameHarness.waitFor("prompt shown", () -> GameScreen.isFadeComplete());
        key(FIRE);
        assertTrue(hero.alive);
        assertEquals(hero.hpCap, hero.hp);
        GameHarness.run(() -> hero.hp = hero.hpCap = 5000);
        GameHarness.waitFor("next turn", () -> GameScreen.screenState == 7 || GameScreen.screenState == 16 && g.phase == 1 && g.active);
        if (GameScreen.screenState == 7)
            key(FIRE);
        GameHarness.waitFor("next turn", () -> GameScreen.screenState == 16 && g.phase == 1 && g.active);
        assertEquals(0, g.resultCode);

        // A paid 灭 wins.
        command(6);
        answer(offer(6), FIRE);
        GameHarness.waitFor("战斗胜利", () -> "战斗胜利".equals(GameScreen.messageText));
        toTheMap();

        TitleScreen t = heroChoice();
        answer("解锁角色。资费2元，是否确定？", FIRE);
        GameHarness.waitFor("the game starts", () -> GameHarness.canvas().screen instanceof GameScreen);
    }
}
