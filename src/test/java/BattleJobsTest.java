import static org.junit.Assert.*;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * Battles (J29-J33, the hand-on to J10): random and scripted encounters, the player's commands,
 * recruiting, the battle's end, capture and evolution, played with keys in the started game; then
 * the rules they rest on (damage, flee roll, capture chance, levels, gold).
 */
public class BattleJobsTest {

    static final int FIRE = GameHarness.FIRE, SOFT_RIGHT = GameHarness.SOFT_RIGHT, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT;

    static GameScreen g;
    static final Random RANDOM = GameScreen.random;

    /** Ends a battle or message left open, so the next test starts from the map. */
    @After
    public void settle() {
        GameScreen.random = RANDOM;
        BattleUnit.maxLevel = 99;
        GameScreen.difficulty = 1;
        if (g != null && GameScreen.screenState != 2) {
            if (hero().alive)
                GameHarness.run(() -> strong(hero()));
            fightToTheMap();
        }
    }

    static void key(int code) {
        GameHarness.key(code);
    }

    /** A Random whose every roll gives value (MathUtil.randomInt takes it modulo the bound). */
    static Random rolls(final int value) {
        return new Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    /** A key answered while every roll gives value. */
    static void keyRolling(final int code, final int value) {
        GameHarness.run(() -> {
            GameScreen.random = rolls(value);
            GameHarness.canvas().keyPressed(code);
            GameHarness.canvas().keyReleased(code);
            GameScreen.random = RANDOM;
        });
        GameHarness.frames(3);
    }

    static BattleUnit hero() {
        return (BattleUnit) g.units.elementAt(0);
    }

    /** A new game, taken to map 2 by the row of map 1's east exit zone. */
    static void onMap2() {
        g = GameHarness.newGame();
        play(40);
        GameHarness.waitFor("map 2", () -> g.mapId == 2 && GameScreen.screenState == 2);
    }

    /** Plays a row of the map's content as its NPC or zone does. */
    static void play(final int row) {
        GameHarness.run(() -> {
            g.actionScript = g.findRow(row);
            g.startPlayback();
        });
    }

    static void waitTurn() {
        GameHarness.waitFor("player turn", () -> GameScreen.screenState == 16 && g.phase == 1);
    }

    /** A random battle on map 2 as tryRandomBattle starts it, up to the player's turn. */
    static void battle() {
        onMap2();
        GameHarness.run(() -> g.startBattle());
        waitTurn();
    }

    /** Fire on the highlighted own unit (unless its menu is open), then the command at index. */
    static void command(int index) {
        waitTurn();
        if (!g.commandMenuOpen)
            key(FIRE);
        assertTrue(g.commandMenuOpen);
        for (int i = 0; i < 7 && GameScreen.menuCursor != index; i++)
            key(DOWN);
        assertEquals(g.menuItems[index], g.menuItems[GameScreen.menuCursor]);
        key(FIRE);
    }

    /** 普通攻击 on the first target, then waits until the turn comes back or the battle ends. */
    static void attack() {
        command(0);
        GameHarness.waitState(88);
        key(FIRE);
        GameHarness.waitFor("round played", () -> GameScreen.screenState == 16 && g.phase == 1 || GameScreen.screenState != 16);
    }

    /**
     * Attacks and reads the messages until the map (state 2) is back; a paid offer that may follow
     * a battle (tryRandomAction) is declined.
     */
    static void fightToTheMap() {
        for (int i = 0; i < 60 && GameScreen.screenState != 2; i++) {
            paints();
            if (GameScreen.screenState == 16 && g.phase == 1)
                attack();
            else if (GameScreen.screenState == 7 || GameScreen.screenState == 3)
                key(FIRE);
            else if (GameScreen.screenState == 8 && GameScreen.isFadeComplete())
                key(SOFT_RIGHT);
            else
                GameHarness.frames(5);
        }
        GameHarness.waitState(2);
    }

    static void waitMessage(String text) {
        GameHarness.waitFor(text, () -> text.equals(GameScreen.messageText));
    }

    static BattleUnit firstEnemy() {
        for (int i = 0; i < g.enemies.length; i++)
            if (g.enemies[i] != null)
                return g.enemies[i];
        return null;
    }

    /** Answers the yes/no prompt once its fade has ended. */
    static void answer() {
        GameHarness.waitState(8);
        GameHarness.waitFor("prompt shown", () -> GameScreen.isFadeComplete());
        key(FIRE);
    }

    /** Paints one frame off screen; a throw fails the test. */
    static void paints() {
        GameHarness.run(() -> g.paint(Image.createImage(GameHarness.canvas().getWidth(), GameHarness.canvas().getHeight()).getGraphics()));
    }

    static int count(BattleUnit[] side) {
        int n = 0;
        for (int i = 0; i < side.length; i++)
            if (side[i] != null)
                n++;
        return n;
    }

    static boolean noticed(String text) {
        return GameScreen.noticeQueue != null && GameScreen.noticeQueue.contains(text) || text.equals(GameScreen.noticeText);
    }

    /** Strong enough to win any battle of map 2 in a few hits and never to be missed or miss. */
    static void strong(BattleUnit u) {
        u.atk = 900;
        u.def = 900;
        u.hp = u.hpCap = 5000;
    }

    @Test
    public void walkingOnMap2MeetsARandomBattleWhoseRostersSlideInBeforeThePanelOpens() {
        onMap2();
        int dir = LEFT;
        for (int i = 0; i < 400 && GameScreen.screenState == 2; i++) {
            if (g.activeEntity.x < 100)
                dir = RIGHT;
            else if (g.activeEntity.x > 300)
                dir = LEFT;
            key(dir);
        }
        GameHarness.waitFor("field", () -> GameScreen.screenState == 16);
        assertTrue(g.battleEnemies.size() >= 1);
        assertEquals(Math.min(g.battleEnemies.size(), GameScreen.attackMaxMan), count(g.enemies));
        assertSame(hero(), g.actors[1]);
        waitTurn();
        for (int i = 0; i < GameScreen.attackMaxMan; i++)
            assertTrue(g.enemySlideX[i] == 0 && g.heroSlideX[i] == 0);
        assertEquals(g.headerHeight, g.panelHeight);
        paints();
    }

    @Test
    public void attackResolvesTheRoundWithDamageThenEveryEnemyCounters() {
        battle();
        BattleUnit target = firstEnemy();
        GameHarness.run(() -> {
            BattleUnit h = hero();
            // Below 40 base damage the hit is 30..59 and cannot crit; neither side can dodge.
            h.atk = 0;
            h.def = 900;
            h.agiBase = 0;
            h.crit = 0;
            h.hp = h.hpCap = 5000;
            target.hp = target.hpCap = 1000;
        });
        attack();
        assertTrue(target.hp <= 1000 - 30 && target.hp >= 1000 - 59);
        assertTrue(hero().hp <= 5000 - 30 * count(g.enemies));
        assertFalse(hero().hasActed);
        assertTrue(g.active);
        // The next strike runs up and charges again, not only its final hit.
        command(0);
        GameHarness.waitState(88);
        key(FIRE);
        GameHarness.waitFor("run-up", () -> BattleUnit.strikePhase < 4);
    }

    @Test
    public void itemBagHealsThirtyPercentAndTheCommandMenuOpensAgainAfter() {
        battle();
        GameHarness.run(() -> hero().hp = hero().hpCap / 2);
        int hp = hero().hpCap / 2;
        command(2);
        GameHarness.waitState(74);
        key(FIRE);
        key(FIRE);
        MenuJobsTest.act(g, "给予使用");
        GameHarness.waitState(28);
        key(FIRE);
        GameHarness.waitState(30);
        MenuJobsTest.act(g, "给予使用");
        answer();
        assertEquals(hp + hero().hpCap * 30 / 100, hero().hp);
        assertTrue(noticed(BattleUnit.getMonsterName(0, g) + "气血恢复了30%"));
        for (int i = 0; i < 5 && GameScreen.screenState != 16; i++)
            key(SOFT_RIGHT);
        paints();
        key(FIRE);
        assertEquals("普通攻击", g.menuItems[GameScreen.menuCursor]);
    }

    @Test
    public void fleeAsksThenLosesTheTurnOnAFailedRollAndEscapesOnAGoodOne() {
        battle();
        GameHarness.run(() -> hero().hp = hero().hpCap = 5000);
        command(5);
        GameHarness.waitState(8);
        assertEquals("是否确定逃跑？", GameScreen.messageText);
        GameHarness.waitFor("prompt shown", () -> GameScreen.isFadeComplete());
        keyRolling(FIRE, 51);
        assertTrue(noticed("逃跑失败!"));
        assertFalse(g.active);
        command(5);
        GameHarness.waitFor("prompt shown", () -> GameScreen.screenState == 8 && GameScreen.isFadeComplete());
        keyRolling(FIRE, 50);
        assertTrue(noticed("逃跑成功"));
        fightToTheMap();
        assertEquals(0, g.battleEnemies.size());
        paints();
    }

    @Test
    public void mieAsksToPayAndUnpaidDoesNotWin() {
        battle();
        int enemies = count(g.enemies);
        command(6);
        answer();
        GameHarness.waitState(83);
        GameHarness.waitState(16);
        assertEquals(enemies, count(g.enemies));
        assertEquals(0, g.resultCode);
    }

    @Test
    public void victoryPaysLevelTimesTwoInGoldGivesExperienceAndTheMapDrawsAgain() {
        battle();
        GameHarness.run(() -> strong(hero()));
        int levels = 0;
        for (int i = 0; i < g.battleEnemies.size(); i++)
            levels += ((BattleUnit) g.battleEnemies.elementAt(i)).level;
        long gold = GameScreen.gold;
        int exp = hero().exp;
        fightToTheMap();
        assertEquals(gold + levels * 2, GameScreen.gold);
        assertTrue(hero().exp > exp);
        assertEquals(0, g.battleHeroes.size());
        paints();
    }

    /**
     * Map 2's 山贼头目 row: his words, then the fixed battle (handleAddBattleUnits). The row has
     * ended when the field opens, so nothing but the map state waits under the battle.
     */
    static void fixedBattle() {
        onMap2();
        play(60);
        for (int i = 0; i < 20 && GameScreen.screenState != 16; i++)
            key(FIRE);
        waitTurn();
        assertTrue(g.busy);
        assertEquals(0, GameScreen.stateStack.size());
    }

    @Test
    public void scriptedBattleRefusesToFleeThenItsWinRowRunsAndTheMapComesBack() {
        fixedBattle();
        assertEquals(3, g.battleEnemies.size());
        GameHarness.run(() -> strong(hero()));
        command(5);
        answer();
        assertTrue(noticed("固定战斗中不能逃脱！"));
        assertEquals(16, GameScreen.screenState);
        assertFalse(g.active);
        fightToTheMap();
        assertTrue(g.hasItemCount(710, 1));
        assertFalse(g.busy);
        assertEquals(0, GameScreen.stateStack.size());
        paints();
    }

    @Test
    public void scriptedDefeatLosesATenthOfTheGoldThenItsLoseRowRuns() {
        fixedBattle();
        GameHarness.run(() -> {
            GameScreen.gold = 1005;
            hero().hp = 1;
            hero().agiBase = 0;
            hero().crit = 0;
        });
        attack();
        // The fight's row turns the paid revive on: declined, the hero falls.
        GameHarness.waitFor("revive offer", () -> GameScreen.screenState == 8 && GameScreen.isFadeComplete());
        key(SOFT_RIGHT);
        waitMessage("胜败乃兵家常事，少侠休整之后再来吧。");
        assertEquals(905, GameScreen.gold);
        // The messages end by themselves, then the map is back without a key, the revive off again.
        GameHarness.waitState(2);
        assertFalse(g.chestFlag);
        assertEquals(0, GameScreen.stateStack.size());
        paints();
    }

    @Test
    public void recruitJoinsForHisPriceAndRefusesWhenGoldIsShort() {
        g = GameHarness.newGame();
        int price = BattleUnit.getDefaultRate(19, g);
        assertTrue(price > 0);
        play(30);
        GameHarness.waitFor("offer", () -> GameScreen.screenState == 8 || pressed());
        assertTrue(GameScreen.messageText.endsWith("但是他要求得到 " + price + " 金币，是否需要他？"));
        long gold = GameScreen.gold;
        answer();
        assertEquals(2, g.units.size());
        assertEquals(gold - price, GameScreen.gold);
        waitMessage("已经可以调遣 林风 了");
        GameHarness.waitState(2);

        GameHarness.run(() -> {
            GameScreen.gold = price - 1;
            g.recruitQueue.addElement(g.createUnit(19, 3, null, -1));
        });
        answer();
        waitMessage("钱不够！");
        assertEquals(2, g.units.size());
        assertEquals(price - 1, GameScreen.gold);
    }

    /** Reads the NPC's dialogue lines with fire; false so that waitFor keeps going. */
    static boolean pressed() {
        if (GameScreen.screenState == 3)
            GameHarness.key(FIRE);
        return false;
    }

    /** 物品行囊 → 药品 → the bag's first item → 给予使用, then fire on the first enemy while every roll gives roll. */
    static void capture(int roll) {
        command(2);
        GameHarness.waitState(74);
        key(FIRE);
        key(FIRE);
        MenuJobsTest.act(g, "给予使用");
        GameHarness.waitState(88);
        keyRolling(FIRE, roll);
        waitMessage("开始控制");
        key(FIRE);
    }

    @Test
    public void captureItemOnAnEnemyFailsIsRefusedOnAFullRosterElseAsksForANameAndBackKeepsTheOldOne() {
        battle();
        BattleUnit prey = firstEnemy();
        Item net = new Item(g, 163, 3);
        GameHarness.run(() -> g.getBucket(0).insertElementAt(net, 0));
        capture(99);                                // above the chance's cap of 98
        waitMessage("控制失败");
        assertEquals(2, net.durability);
        assertEquals(1, g.units.size());
        MenuJobsTest.closeMessage();

        GameHarness.run(() -> {
            while (g.units.size() < 1000)
                g.units.addElement(hero());
        });
        capture(0);
        waitMessage("身上武将数量已满，无法增加新武将");
        assertEquals(1000, g.units.size());
        MenuJobsTest.closeMessage();

        GameHarness.run(() -> g.units.setSize(1));
        capture(0);
        waitMessage("控制成功，是否要为你的新伙伴取名字？");
        assertSame(prey, g.units.elementAt(1));
        assertNull(prey.equipped);
        assertFalse(g.getBucket(0).contains(net));
        GameScreen.inputBuffer = "旧名";
        answer();
        GameCanvas c = GameHarness.canvas();
        GameHarness.waitFor("name form", () -> OptionsMenu.instance != null && c.midlet.display.getCurrent() == OptionsMenu.instance.form);
        OptionsMenu m = OptionsMenu.instance;
        m.nameField.setString("小狼");
        GameHarness.run(() -> m.commandAction(m.backCommand, m.form));
        assertEquals("旧名", GameScreen.inputBuffer);
        assertFalse(GameScreen.confirmPending);     // the next question is asked again
        GameHarness.waitFor("ticking again", () -> GameScreen.screenState != 35);
    }

    @Test
    public void evolutionTurnsTheUnitIntoTheNextFormAtLevelOne() {
        g = GameHarness.newGame();
        BattleUnit u = hero();
        String before = BattleUnit.getMonsterName(0, g);
        GameHarness.run(() -> g.startEvolution(u));
        assertEquals(36, GameScreen.screenState);
        GameHarness.waitFor("evolved", () -> GameScreen.screenState != 36);
        assertEquals(1, u.monsterId);
        assertEquals(1, u.level);
        waitMessage(before + " 已经进化成 " + BattleUnit.getMonsterName(1, g));
    }

    @Test
    public void damageIsDodgedHasAMinimumAndACritDoubles() {
        BattleScene s = new BattleScene(GameHarness.game(), GameHarness.canvas());
        GameHarness.run(() -> {
            // dodge (60-0 + 40-0)/2 = 50: a roll of 50 misses, 51 hits
            GameScreen.random = rolls(50);
            assertEquals(0, s.computeDamage(100, 0, 0, 0, 0, 0, 0, 0, 60, 40, 0, 0)[0]);
            GameScreen.random = rolls(51);
            assertTrue(s.computeDamage(100, 0, 0, 0, 0, 0, 0, 0, 60, 40, 0, 0)[0] > 0);
            // 30 + 30/3 - defense 20 = 20 < 40: 30 plus a roll below 30, never a crit
            GameScreen.random = rolls(5);
            assertArrayEquals(new int[] {35, 0}, s.computeDamage(30, 0, 0, 0, 0, 0, 0, 20, 0, 0, 0, 0));
            // 90 + 30 - 0 = 120, plus 120/3 rolled 10 = 130; crit chance 10: roll 10 doubles, 11 not
            GameScreen.random = rolls(10);
            assertArrayEquals(new int[] {260, 1}, s.computeDamage(90, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
            GameScreen.random = rolls(11);
            assertArrayEquals(new int[] {131, 0}, s.computeDamage(90, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        });
    }

    @Test
    public void captureChanceFallsWithLevelAndHpAndIsClampedTo2And98() {
        g = GameHarness.newGame();
        GameHarness.run(() -> {
            BattleScene s = g.getBattleScene();
            BattleUnit wolf = g.createUnit(1, 1, null, -1);
            BattleUnit general = g.createUnit(3, 1, null, -1);
            BattleUnit veteran = g.createUnit(1, 60, null, -1);
            assertEquals(0, BattleUnit.getLevel(1, g));
            assertEquals(2, BattleUnit.getLevel(3, g));
            Item net = new Item(g, 160, 1), best = new Item(g, 163, 1);
            // 163 on a level-0 unit at 5% hp: 30 + 48 + 30 = 108, clamped to 98
            wolf.hp = wolf.hpCap / 20;
            GameScreen.random = rolls(98);
            assertTrue(s.rollCapture(best, wolf));
            GameScreen.random = rolls(99);
            assertFalse(s.rollCapture(best, wolf));
            // 160 at full hp on rank 2: 30 - 32 + 30 - 30 = -2, clamped to 2
            general.hp = general.hpCap;
            GameScreen.random = rolls(2);
            assertTrue(s.rollCapture(net, general));
            GameScreen.random = rolls(3);
            assertFalse(s.rollCapture(net, general));
            // 160 on the wolf at full hp: 30 + 30 - 30 = 30
            wolf.hp = wolf.hpCap;
            GameScreen.random = rolls(30);
            assertTrue(s.rollCapture(net, wolf));
            GameScreen.random = rolls(31);
            assertFalse(s.rollCapture(net, wolf));
            // past level 50 and above two thirds of its hp, any item has 3
            veteran.hp = veteran.hpCap;
            GameScreen.random = rolls(3);
            assertTrue(s.rollCapture(best, veteran));
            GameScreen.random = rolls(4);
            assertFalse(s.rollCapture(best, veteran));
            GameScreen.random = RANDOM;
        });
    }

    @Test
    public void levelUpRefillsUnlocksTheFixedSkillsAndStopsAtTheCap() {
        g = GameHarness.newGame();
        BattleUnit u = hero();
        GameHarness.run(() -> {
            u.level = 14;
            u.exp = 0;
            u.expToNext = g.computePower(u, 14);
            u.hp = 1;
            // Exactly the threshold is not enough: the exp must pass it.
            assertFalse(g.addExperience(u, u.expToNext, true));
            assertTrue(g.addExperience(u, 1, true));
            assertEquals(15, u.level);
            assertEquals(u.hpCap, u.hp);
            boolean learned = false;
            for (int i = 0; i < u.skills.length; i++)
                learned |= u.skills[i][0] == 1;
            assertTrue(learned);
            Vector q = GameScreen.messageQueue;
            assertTrue(q.contains(g.cardName(u, true) + "升级了!"));
            assertTrue(q.contains("方世玉领悟新技能【" + SkillData.getName(1, g) + "】"));

            BattleUnit.maxLevel = 15;
            int exp = u.exp + u.expToNext * 3;
            assertFalse(g.addExperience(u, u.expToNext * 3, true));
            assertEquals(15, u.level);
            assertEquals(exp, u.exp);
            g.recruitQueue.removeElement(u);
        });
    }

    @Test
    public void goldRulesVictoryCutAboveDifficulty2AndDefeatLosesATenthNeverBelowZero() {
        battle();
        GameHarness.run(() -> {
            g.battleEnemies.removeAllElements();
            for (int i = 0; i < 2; i++) {
                BattleUnit e = g.createUnit(1, 5, null, -1);
                g.battleEnemies.addElement(e);
            }
            g.expGains.removeAllElements();
            GameScreen.random = rolls(99);
            GameScreen.difficulty = 3;
            GameScreen.gold = 0;
            // 5*2*3 = 30 -> 21; 21 + 30 = 51 -> 35
            g.showBattleVictory();
            assertEquals(35, GameScreen.gold);
            GameScreen.gold = 9;
            g.showBattleDefeat();
            assertEquals(9, GameScreen.gold);
            GameScreen.gold = 1234;
            g.showBattleDefeat();
            assertEquals(1111, GameScreen.gold);
            assertTrue(GameScreen.messageQueue.contains("失去123金币"));
            // 野狼 drops 0 below 20, then 800 below 20 + 10, else nothing.
            GameScreen.random = rolls(29);
            assertEquals(800, g.rollDropId(1));
            GameScreen.random = rolls(30);
            assertEquals(-1, g.rollDropId(1));
            GameScreen.random = RANDOM;
        });
    }
}
