import javax.microedition.lcdui.Graphics;

/**
 * The paid offers: the super shop list (state 84), the yes/no prompt of each offer (state 8, two
 * passes on confirmPending like the other prompts) and the popup that reports a charge that was
 * not paid (state 83). Every charge goes to Billing with the offer's entry of tt's @s/@c and @pp.
 */
public class PromptState {
    // Offer kinds, the index into Chest.sections/categories (@s/@c).
    static final int UNLOCK = 0;
    static final int REVIVE = 1;
    static final int SHOP = 2;
    static final int DESTROY = 3;

    // The goods by mode; 0 is the shop list itself, 3 is not sold, 6 is the battle command 灭.
    static final String[] GOODS = {"", "金币礼包：立即获得50000金币", "全员恢复：所有武将气血、内力全满", "",
            "宝箱钥匙：获得10把宝箱钥匙", "双倍金币：战斗获得的金币翻倍", "灭：立即消灭全部敌人，赢得战斗"};
    // The modes the shop list shows, in order.
    static final int[] LIST = {1, 2, 4, 5};

    static int mode = 0;
    static boolean active = false;
    static boolean waiting = false;
    static boolean optionPending = false;
    static boolean movePending = false;
    static boolean choicePending = false;
    static boolean statusPending = false;
    static int pendingIndex = -1;
    static Object pendingItem = null;
    static Object pendingTarget = null;
    static BattleUnit reviveTarget = null;

    static int cursor = 0;
    // The state the shop list returns to on -7.
    static int backState = 0;
    static String popupText = null;
    static int popupTicks = 0;
    static int popupBack = 0;

    /** Opens the super shop list over the current screen. */
    static void open(GameScreen game) {
        mode = 0;
        cursor = 0;
        backState = GameScreen.screenState;
        GameScreen.confirmPending = false;
        GameScreen.screenState = 84;
    }

    static String offerText(int good) {
        return GOODS[good] + "。资费" + Chest.pages + "元，是否确定？";
    }

    /**
     * State 84. Confirm asks for the good under the cursor (or the one mode names); the second
     * pass, after the prompt was confirmed, charges it.
     */
    static void handleKey(int key, GameScreen game) {
        if (key == -5 || key == -6 || key == 53) {
            int good = mode != 0 ? mode : LIST[cursor];
            if (!GameScreen.confirmPending) {
                GameScreen.showConfirm(offerText(good));
                return;
            }
            GameScreen.confirmPending = false;
            mode = 0;
            if (charge(good == 6 ? DESTROY : SHOP)) {
                grant(good, game);
            }
        } else if (key == -1 || key == 50) {
            cursor = (cursor + LIST.length - 1) % LIST.length;
        } else if (key == -2 || key == 56) {
            cursor = (cursor + 1) % LIST.length;
        } else if (key == -7) {
            GameScreen.screenState = backState;
        }
    }

    static void grant(int good, GameScreen game) {
        if (good == 6) {
            game.getBattleScene().enterAnimation();
            return;
        }
        if (good == 1) {
            GameScreen.gold += 50000;
        } else if (good == 2) {
            game.resetUnitsToBest();
        } else if (good == 4) {
            game.addItemToBag(new Item(game, 12, 10));
        } else if (good == 5) {
            GameScreen.difficulty = 2;
        }
        GameScreen.showMessage("购买成功", null);
    }

    /**
     * Sends one charge to the billing service. When it is not paid, the popup (state 83) says so
     * and the caller grants nothing.
     */
    static boolean charge(int kind) {
        if (Billing.charge(Chest.sections[kind], Chest.categories[kind], Chest.pages)) {
            return true;
        }
        popupText = "支付未成功，本次购买没有生效";
        popupTicks = 50;
        popupBack = GameScreen.screenState;
        GameScreen.screenState = 83;
        return false;
    }

    /** The revive a dying unit offered (Chest.openChest): true brings it back. */
    static boolean payRevive(GameScreen game) {
        return charge(REVIVE);
    }

    // Nothing in the game opens these prompts; confirming one only clears it.
    static void confirmMove(GameScreen game) {
        movePending = false;
    }

    static void confirmItem(GameScreen game) {
        pendingItem = null;
    }

    static void confirmChoice(GameScreen game) {
        choicePending = false;
    }

    static void confirmOption(GameScreen game) {
        optionPending = false;
    }

    static void confirmStatus(GameScreen game) {
        statusPending = false;
    }

    static void confirmTarget(GameScreen game) {
        pendingTarget = null;
    }

    static boolean applyPendingIndex(GameScreen game) {
        return false;
    }

    /** State 83: the billing answer, shown for 50 frames, then the screen it came from. */
    static void paint(Graphics g) {
        int w = GameScreen.canvas.getWidth();
        String[] lines = MathUtil.wrapText(popupText, w - 30, GameScreen.canvas);
        int fh = GameCanvas.font.getHeight();
        int h = lines.length * fh + 12;
        int y = (GameScreen.canvas.getHeight() - h) / 2;
        g.setColor(0x000064);
        g.fillRect(10, y, w - 20, h);
        g.setColor(0xFFFFFF);
        g.drawRect(10, y, w - 21, h - 1);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], w / 2, y + 6 + i * fh, Graphics.TOP | Graphics.HCENTER);
        }
        popupTicks--;
        if (popupTicks <= 0) {
            GameScreen.screenState = popupBack;
        }
    }

    /** State 84: the super shop list over the screen below it. */
    static void paintOver(Graphics g, GameScreen game) {
        int w = GameScreen.canvas.getWidth();
        int fh = GameCanvas.font.getHeight() + 4;
        int h = (LIST.length + 2) * fh + 8;
        int y = (GameScreen.canvas.getHeight() - h) / 2;
        g.setColor(0x000064);
        g.fillRect(6, y, w - 12, h);
        g.setColor(0xFFFFFF);
        g.drawRect(6, y, w - 13, h - 1);
        g.setColor(0xFF0000);
        g.drawString("超级商店", w / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < LIST.length; i++) {
            String name = GOODS[LIST[i]];
            name = name.substring(0, name.indexOf("："));
            g.setColor(i == cursor ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(name, w / 2, y + 4 + (i + 1) * fh, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0xFFFFFF);
        g.drawString("购买", 10, y + h - 4, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("返回", w - 10, y + h - 4, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
