import javax.microedition.lcdui.Graphics;

/**
 * The paid offers outside the super shop (unlocking the second hero, reviving a dying unit, the
 * battle command 灭, buying gold) and the paid-offer config read from tt (@s names, @c
 * categories, @pp price), which PromptState hands to the billing service with each charge. The
 * map's treasure chests are TreasureChest.
 */
public class Chest {
    static String[] sections;
    static String[] categories;
    static String pages;

    // The unlock prompt of the title's hero choice is open; TitleScreen clears the rest on cancel.
    static boolean opened = false;
    static Object menuItem = null;
    static boolean hasItem = false;
    static boolean pendingItem = false;
    static int slotIndex = -1;

    /** Hero choice 1 on the title is locked: asks to unlock it (state 8). */
    static void reset() {
        opened = true;
        GameScreen.showConfirm(sections[PromptState.UNLOCK] + "。资费" + pages + "元，是否确定？");
    }

    /** The unlock prompt was confirmed: true when the charge was paid. */
    static boolean confirmOpen() {
        opened = false;
        GameScreen.confirmPending = false;
        return PromptState.charge(PromptState.UNLOCK);
    }

    static void paint(Graphics g) {
        PromptState.paint(g);
    }

    /** A party unit would die in battle: offers to revive it (PromptState.payRevive). */
    static void openChest(GameScreen game, BattleUnit unit) {
        PromptState.reviveTarget = unit;
        GameScreen.showConfirm(game.cardName(unit, true) + " 即将阵亡，立即复活需资费" + pages + "元，是否确定？");
    }

    /** The right soft key in battle opens the super shop over the battle. */
    static void close(GameScreen game) {
        PromptState.open(game);
    }

    /** The battle command 灭: a paid win. */
    static void destroy(GameScreen game) {
        game.promptReturnState = GameScreen.screenState;
        PromptState.open(game);
        PromptState.mode = 6;
        PromptState.handleKey(53, game);
    }

    /** A capture failed. */
    static void finish() {
        GameScreen.showMessage("控制失败", null);
    }

    /** Gold ran short in a shop: offers the gold of the super shop. */
    static void showNotEnoughGold() {
        GameScreen game = GameScreen.instance;
        game.promptReturnState = GameScreen.screenState;
        PromptState.open(game);
        PromptState.mode = 1;
        GameScreen.showConfirm("金币不足！" + PromptState.offerText(1));
    }
}
