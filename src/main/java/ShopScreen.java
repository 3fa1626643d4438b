/*
 * Runs a shop scene as a small state machine held in screen. handleKey and paintScreen both switch
 * on that value, and each handled state's key handler and painter read the same cursor fields:
 * menuIndex, categoryCursor, subState, listCursor and scroll. The enter methods zero those cursors
 * and build categoryIds, which is then used to look up Item.shopItems stock for buying or the
 * bag's per-category Vectors from game.getBucket for the bag, sell and forge views. Purchases,
 * sales, healing, repairs, forging and discards all take two presses through
 * GameScreen.confirmPending. enterForge copies the bag view's state into the saved fields, and
 * leaving the forge list or finishing a forge reads them back.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ShopScreen {
    GameScreen game;

    GameCanvas canvas;

    /**
     * Cursor for the five-entry main menu, wrapping over 0..4. In states 6 and 9 it indexes
     * actions instead, and showItemMenu and showForgeMenu reset it because actions changes length.
     */
    int menuIndex = 0;

    int mode = 0;

    /**
     * In the buy, sell and forge screens this holds a category id per row, and categoryCursor indexes
     * it.
     */
    int[] categoryIds = null;

    /**
     * Index into categoryIds of the highlighted category. Every list handler wraps it at both
     * ends, and drawItemIcons uses it to choose which page of icons to draw.
     */
    int categoryCursor;

    /**
     * 0 while a category is chosen from the icon row, 1 while the rows of that category are
     * walked. The CLEAR branches of the detail and sell handlers also step 2 back to 1.
     */
    int subState;

    /**
     * Row within the chosen category's stock array or bag Vector. Every change of subState sets it
     * to 0, except where a restore puts back a saved value.
     */
    int listCursor;

    int subExtra;

    /**
     * Current state, one of the constants below. handleKey picks the key handler from it and
     * paintScreen picks the painter.
     */
    int screen;

    /**
     * State numbers stored in screen. Value 3 has no constant, and handleKey and paintScreen do
     * nothing for 3, stateUnused or any value not listed.
     */
    final int stateMenu = 0;

    final int stateBuyEquipment = 1;

    final int stateBuyItems = 2;

    final int stateSell = 4;

    final int stateDetail = 5;

    final int stateItemMenu = 6;

    final int stateUnused = 7;

    final int stateForge = 8;

    final int stateForgeMenu = 9;

    /**
     * Labels of the open action menu. executeItemAction dispatches on the label text, so these
     * strings must match the ones compared there.
     */
    String[] actions = null;

    /**
     * Item the action menu was opened for. In the forge action menu it is the target equipment,
     * while savedSelected holds the material.
     */
    Item selected = null;

    /**
     * Cached word-wrapped description of the highlighted row. null marks it stale, and the next
     * paint rewraps it and resets scroll to 0.
     */
    String[] lines = null;

    /**
     * Index of the first description line shown in the bottom strip. Left and right in subState 1
     * wrap it over lines.length.
     */
    int scroll = 0;

    /**
     * The saved fields hold the bag view's state as enterForge found it. Leaving the forge list
     * restores them, and 开始锻造 takes savedSelected as the material.
     */
    int savedScreen;

    int savedListCursor;

    Item savedSelected;

    int savedSubState;

    int savedCategoryCursor;

    String[] savedActions;

    /**
     * Starts on the main menu. categoryIds stays null until an enter method builds it, so the list
     * states must be reached through those methods.
     */
    public ShopScreen(GameScreen game, GameCanvas canvas, int mode) {
        this.game = game;
        this.canvas = canvas;
        this.mode = mode;
        this.screen = stateMenu;
        this.menuIndex = 0;
    }

    /**
     * Closes an action menu. The forge action menu goes back to the forge list, and any other
     * state goes to the bag detail list. Cursors are kept, so the list reopens on the same row.
     */
    void returnToList() {
        this.actions = null;
        this.selected = null;
        if (this.screen == stateForgeMenu) {
            this.screen = stateForge;
        } else {
            this.screen = stateDetail;
        }

    }

    /**
     * Builds the forge action menu for the chosen target. Equipment gets two entries and anything
     * else only 取消, so a non-equipment target can only be backed out of.
     */
    void showForgeMenu(Item item) {
        this.actions = null;
        this.selected = item;
        Vector vector = new Vector();
        // 只有装备才显示"开始锻造"
        if (Item.isEquipment(item.id, this.game)) {
            vector.addElement("开始锻造");
        }
        vector.addElement("取消");
        // Vector.copyInto fills the array in insertion order, so the menu shows the actions in the
        // order they were added.
        this.actions = new String[vector.size()];
        vector.copyInto(this.actions);
        vector.removeAllElements();
        this.menuIndex = 0;
        vector = null;
        this.screen = stateForgeMenu;
        this.lines = null;
    }

    /**
     * Builds the action list in a fixed order: give, repair, forge or use, discard, cancel. An
     * undamaged forgeable, discardable equipment gets 给予装备, 修理装备, 锻造装备, 丢弃 and 取消. With durability
     * 0 the same item keeps only 修理装备, 丢弃 and 取消. 取消 is always appended, so actions is never
     * empty.
     */
    void showItemMenu(Item item) {
        this.actions = null;
        this.selected = item;
        Vector vector = new Vector();
        if (item.durability > 0 && Item.isEquipment(item.id, this.game)) {
            vector.addElement("给予装备");
        }
        // 只有装备类物品才能修理
        if (Item.isEquipment(item.id, this.game)) {
            vector.addElement("修理装备");
        }

        // "锻造装备"和"给予使用"最多显示其一，锻造优先
        if (item.durability > 0 && Item.isForgeable(item.id, this.game)) {
            vector.addElement("锻造装备");
        } else if (item.durability > 0 && Item.isUsable(item.id, this.game)) {
            vector.addElement("给予使用");
        }
        // The discard flag is read from itemTable indexed by the category id, which relies on
        // category ids being valid positions in that table.
        int category = Item.getCategory(item.id, this.game);

        // discardable 为 false 的物品不可丢弃
        if (Item.itemTable[category].discardable) {
            vector.addElement("丢弃");
        }
        vector.addElement("取消");
        this.actions = new String[vector.size()];
        vector.copyInto(this.actions);
        vector.removeAllElements();
        this.menuIndex = 0;
        vector = null;
        this.screen = stateItemMenu;
        this.lines = null;
    }

    /**
     * Opens the bag view over every itemTable entry in table order, including categories that
     * currently hold nothing. All cursors are zeroed before screen changes, so the painter never
     * uses indexes from a previous list.
     */
    void enterDetail() {
        this.menuIndex = 0;
        this.categoryCursor = 0;
        this.subState = 0;
        this.listCursor = 0;
        this.subExtra = 0;
        // Every table entry becomes a category here, and its category field is the category
        // id.
        this.categoryIds = new int[Item.itemTable.length];

        for (int i = 0; i < this.categoryIds.length; ++i) {
            this.categoryIds[i] = Item.itemTable[i].category;
        }

        this.lines = null;
        this.screen = stateDetail;
    }

    /**
     * Same setup as enterDetail, ending in the sell state. Empty categories stay in the icon row,
     * and handleSellListKey refuses to open them.
     */
    void enterSell() {
        this.menuIndex = 0;
        this.categoryCursor = 0;
        this.subState = 0;
        this.listCursor = 0;
        this.subExtra = 0;
        this.categoryIds = new int[Item.itemTable.length];

        for (int i = 0; i < this.categoryIds.length; ++i) {
            this.categoryIds[i] = Item.itemTable[i].category;
        }

        this.lines = null;
        this.screen = stateSell;
    }

    /**
     * Snapshots the current view (screen, selected item, cursors and actions) before resetting. It
     * is reached from the 锻造装备 action, so selected is the material at this point and screen is the
     * item menu. The forge list then offers only equipment-shop categories.
     */
    void enterForge() {
        this.savedScreen = this.screen;
        this.savedSelected = this.selected;
        this.savedListCursor = this.listCursor;
        this.savedSubState = this.subState;
        this.savedCategoryCursor = this.categoryCursor;
        this.savedActions = this.actions;
        this.menuIndex = 0;
        this.categoryCursor = 0;
        this.subState = 0;
        this.listCursor = 0;
        this.subExtra = 0;
        Vector vector = new Vector();

        // Only table entries with both inEquipmentShop and forSale set become categories. Each
        // category is collected as a string and parsed back into categoryIds.
        for (int i = 0; i < Item.itemTable.length; ++i) {
            if (Item.itemTable[i].inEquipmentShop && Item.itemTable[i].forSale) {
                vector.addElement(Item.itemTable[i].category + "");
            }
        }

        // With three matching table entries, for example, categoryIds gets length 3 and the forge
        // list shows just those three icons.
        int size = vector.size();
        this.categoryIds = new int[size];

        for (int i = 0; i < size; ++i) {
            this.categoryIds[i] = Integer.parseInt((String) vector.elementAt(i));
        }

        vector = null;
        this.lines = null;
        this.screen = stateForge;
    }

    /**
     * Uses the same inEquipmentShop and forSale filter as enterForge but saves nothing. The
     * buyable ids in each category are fetched later from Item.shopItems, on each key and paint.
     */
    void enterBuyEquipment() {
        this.menuIndex = 0;
        this.categoryCursor = 0;
        this.subState = 0;
        this.listCursor = 0;
        this.subExtra = 0;
        Vector vector = new Vector();

        for (int i = 0; i < Item.itemTable.length; ++i) {
            if (Item.itemTable[i].inEquipmentShop && Item.itemTable[i].forSale) {
                vector.addElement(Item.itemTable[i].category + "");
            }
        }

        int size = vector.size();
        this.categoryIds = new int[size];

        for (int i = 0; i < size; ++i) {
            this.categoryIds[i] = Integer.parseInt((String) vector.elementAt(i));
        }

        vector = null;
        this.lines = null;
        this.screen = stateBuyEquipment;
    }

    /**
     * Differs from enterBuyEquipment only in testing inItemShop, so an entry flagged for both
     * shops appears in both buy lists.
     */
    void enterBuyItems() {
        this.menuIndex = 0;
        this.categoryCursor = 0;
        this.subState = 0;
        this.listCursor = 0;
        this.subExtra = 0;
        Vector vector = new Vector();

        for (int i = 0; i < Item.itemTable.length; ++i) {
            if (Item.itemTable[i].inItemShop && Item.itemTable[i].forSale) {
                vector.addElement(Item.itemTable[i].category + "");
            }
        }

        int size = vector.size();
        this.categoryIds = new int[size];

        for (int i = 0; i < size; ++i) {
            this.categoryIds[i] = Integer.parseInt((String) vector.elementAt(i));
        }

        vector = null;
        this.lines = null;
        this.screen = stateBuyItems;
    }

    /**
     * Draws the gold counter at the top left: a 90x20 gradient panel, the money icon at (4,4) and
     * GameScreen.gold at (22,5). It reads only static state, so it needs no instance.
     */
    static void drawHeader(Graphics g) {
        GameScreen.fillGradientRect(g, 0, 0, 90, 20, 0, 0, 100, -1, -1, 255, 5, 2, false);
        g.drawImage(GameScreen.moneyIcon, 4, 4, 0);
        GameScreen.drawNumber(g, GameScreen.gold, 22, 5);
    }

    /**
     * Centres the main menu on the canvas. The box is twice as wide as the pixel width of the
     * four-character title string, which is measured but never drawn. Its height is one font line
     * per entry plus 10, so five entries with a 12-pixel font give 70.
     */
    void paintMenu(Graphics g) {
        drawHeader(g);
        String title = "修理装备";
        int titleWidth = GameCanvas.font.stringWidth(title) * 2;
        int lineHeight = GameCanvas.font.getHeight();
        // The order here must match the menuIndex cases in handleMenuKey: 0 buy equipment, 1 buy
        // items, 2 sell, 3 leave, 4 heal the party.
        String[] menuItems = {"购买装备", "购买道具", "卖出物品", "退出商店", "生命恢复"};
        int menuHeight = menuItems.length * lineHeight + 10;
        // The shift halves the leftover space. A 176-wide canvas and a 96-wide box give x = 40.
        int menuX = (GameScreen.canvas.getWidth() - titleWidth) >> 1;
        int menuY = (GameScreen.canvas.getHeight() - menuHeight) >> 1;
        drawMenuBox(g, menuItems, menuX, menuY, titleWidth, menuHeight, this.menuIndex);
        title = null;
        GameScreen.drawArrows(g, true, true);
    }

    /**
     * barSteps is static on GameScreen and advanced here once per paint, up to 5. Nothing in this
     * method lowers it, so once it is 5 every later call draws the full box with its text.
     */
    void drawMenuBox(Graphics g, String[] items, int x, int y, int width, int height, int selected) {
        // The box widens from the centre in five steps. At barSteps 2 it is drawn at 2/5 of its
        // width. The text and cursor appear only once the step reaches 5.
        int drawWidth = width * GameScreen.barSteps / 5;
        // Centres the partial strip. A width of 100 at step 2 gives drawWidth 40 and offsetX = x +
        // 30.
        int offsetX = x + (width - drawWidth) / 2;
        GameScreen.drawBorderStrip(g, offsetX, y, drawWidth, height);

        if (GameScreen.barSteps < 5) {
            GameScreen.barSteps++;
        }

        if (GameScreen.barSteps == 5) {
            // The caller's colour is saved and restored around the outlined text.
            int oldColor = g.getColor();
            int lineHeight = GameCanvas.font.getHeight();

            for (int i = 0; i < items.length; i++) {
                // Rows start 5 pixels below the box top and step by one font height, the same
                // spacing used for the cursor's y.
                GameScreen.drawOutlinedText(g, items[i], x + 30, y + 5 + i * lineHeight, 0xFFFFFF, 0x000000);
            }

            // blinkTick/6%2*2 shifts the cursor by 0 or 2 pixels, giving a blink every 6
            // frames.
            g.drawImage(GameScreen.cursorImage, x + 5 + GameScreen.blinkTick / 6 % 2 * 2, y + 5 + selected * lineHeight, 0);
            g.setColor(oldColor);
        }

    }

    /**
     * Drives the main menu. Up and down, or keys 2 and 8, wrap menuIndex over the five entries.
     * Fire, 5 or left soft opens the highlighted entry, and right soft leaves the shop directly.
     */
    void handleMenuKey(int keyCode) {
        switch (keyCode) {
            case KeyCodes.KEY_RIGHT_SOFT:
                this.exitShop();
                break;
            case KeyCodes.KEY_2:
            case KeyCodes.KEY_UP:
                --this.menuIndex;
                if (this.menuIndex < 0) {
                    this.menuIndex = 4;
                }
                break;
            case KeyCodes.KEY_8:
            case KeyCodes.KEY_DOWN:
                ++this.menuIndex;
                if (this.menuIndex >= 5) {
                    this.menuIndex = 0;
                }
                break;
            case KeyCodes.KEY_5:
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
                switch (this.menuIndex) {
                    case 0:
                        this.enterBuyEquipment();
                        break;
                    case 1:
                        this.enterBuyItems();
                        break;
                    case 2:
                        this.enterSell();
                        break;
                    case 3:
                        this.exitShop();
                        break;
                    case 4:
                        // Healing takes two presses. The first only shows the question. The next
                        // fire, with confirmPending set, clears the flag and charges 500 gold.
                        if (!GameScreen.confirmPending) {
                            GameScreen.showConfirm("队伍生命全部恢复，收费500金币，是否确定");
                            break;
                        }

                        GameScreen.confirmPending = false;
                        // The new balance is computed as a long and tested before it is stored.
                        // With 300 gold the result is -200, the heal is refused and gold is
                        // unchanged.
                        long gold = GameScreen.gold - 500;
                        if (gold < 0) {
                            Chest.showNotEnoughGold();
                            // Unlike a refused purchase on the buy screens, a refused heal also
                            // sets returnToMap, and the successful branch below sets it too.
                            GameScreen.returnToMap = true;
                            return;
                        }

                        GameScreen.gold = gold;
                        this.game.resetUnitsToBest();
                        GameScreen.showMessage("队伍已经恢复到最佳状态", null);
                        GameScreen.returnToMap = true;
                }
        }

    }

    /**
     * Key handler for both buy screens. In subState 0, left and right choose a category. In
     * subState 1, up and down move through the Item.shopItems ids for that category, left and
     * right scroll the description, and fire buys the highlighted id.
     */
    void handleBuyKey(int keyCode) {
        int[] shopItems;
        int itemId;
        switch (keyCode) {
            case KeyCodes.KEY_RIGHT_SOFT://CLEAR
                if (this.subState == 0) {
                    // Screen 8 is the forge list. Leaving it restores the state saved by
                    // enterForge. enterDetail is called first so categoryIds is rebuilt, and the saved
                    // fields then overwrite the cursors it reset.
                    if (this.screen == stateForge) {
                        this.enterDetail();
                        this.screen = this.savedScreen;
                        this.listCursor = this.savedListCursor;
                        this.categoryCursor = this.savedCategoryCursor;
                        this.subState = this.savedSubState;
                        this.selected = this.savedSelected;
                        break;
                    }
                    this.screen = stateMenu;
                    this.menuIndex = 0;
                } else if (this.subState == 1) {
                    this.subState = 0;
                    this.listCursor = 0;
                    this.lines = null;
                }
                break;
            case KeyCodes.KEY_2:
            case KeyCodes.KEY_UP:
                if (this.subState == 1) {
                    // lines is cleared before the cursor moves, so the next paint wraps the
                    // description of the new row.
                    this.lines = null;
                    // Stock is looked up again on every key rather than cached. A null result
                    // returns before the cursor is touched.
                    shopItems = Item.shopItems(this.categoryIds[this.categoryCursor]);
                    if (shopItems == null) {
                        return;
                    }

                    --this.listCursor;
                    if (this.listCursor < 0) {
                        // Wrapping upward from row 0 lands on the last id. With 6 ids in stock the
                        // cursor goes to 5.
                        this.listCursor = shopItems.length - 1;
                    }
                }
                break;
            case KeyCodes.KEY_4:
            case KeyCodes.KEY_LEFT:
                if (this.subState == 0) {
                    --this.categoryCursor;
                    if (this.categoryCursor < 0) {
                        this.categoryCursor = this.categoryIds.length - 1;
                    }
                } else if (this.subState == 1) {
                    // In subState 1, left and right page through the wrapped description instead
                    // of changing category.
                    --this.scroll;
                    if (this.scroll < 0) {
                        this.scroll = this.lines.length - 1;
                    }
                }
                break;
            case KeyCodes.KEY_8:
            case KeyCodes.KEY_DOWN:
                if (this.subState == 1) {
                    this.lines = null;
                    shopItems = Item.shopItems(this.categoryIds[this.categoryCursor]);
                    if (shopItems == null) {
                        return;
                    }

                    ++this.listCursor;
                    if (this.listCursor >= shopItems.length) {
                        this.listCursor = 0;
                    }
                }
                break;
            case KeyCodes.KEY_6:
            case KeyCodes.KEY_RIGHT:
                if (this.subState == 0) {
                    ++this.categoryCursor;
                    if (this.categoryCursor >= this.categoryIds.length) {
                        this.categoryCursor = 0;
                    }
                } else if (this.subState == 1) {
                    this.scroll++;
                    if (this.scroll >= this.lines.length) {
                        this.scroll = 0;
                    }
                }
                break;
            case KeyCodes.KEY_5:
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
                if (this.subState == 0) {
                    // Fire on the category row opens its list at the first row. Going back with
                    // CLEAR returns to the category row with listCursor 0.
                    this.subState = 1;
                    this.listCursor = 0;
                } else if (this.subState == 1) {
                    shopItems = Item.shopItems(this.categoryIds[this.categoryCursor]);
                    if (shopItems == null) {
                        return;
                    }

                    // listCursor indexes the stock array of the category chosen with categoryCursor.
                    itemId = shopItems[this.listCursor];
                    // The first fire only shows the item's name and price. The second, with
                    // confirmPending set, completes the purchase.
                    if (!GameScreen.confirmPending) {
                        GameScreen.showConfirm("是否确定购买 " + Item.getName(null, itemId, this.game) + " ? 价格 " + Item.priceOf(itemId, this.game) +
                                               " 金币!");
                        break;
                    }
                    GameScreen.confirmPending = false;
                    // The price is read again rather than taken from the prompt. With 1200 gold, a
                    // price of 800 leaves 400, while a price of 1500 gives -300 and the purchase
                    // is refused with gold unchanged.
                    long gold = GameScreen.gold - Item.priceOf(itemId, this.game);
                    if (gold < 0) {
                        Chest.showNotEnoughGold();
                        return;
                    }

                    GameScreen.gold = gold;
                    // A new Item is built from the id for each purchase and added to the bag. The
                    // screen stays on the list so more can be bought.
                    Item item = this.game.newItem(itemId);
                    this.game.addItemToBag(item);
                    item = null;
                    GameScreen.showMessage("购买成功！已经放入行囊", null);
                }
        }

    }

    /**
     * Key handler for the bag detail view. Unlike the buy screens, up and down count the live bag
     * Vector of the category, so the range shrinks as items are sold, discarded or used as forge
     * material.
     */
    void handleDetailKey(int keyCode) {
        int count;
        Vector items;
        switch (keyCode) {
            case KeyCodes.KEY_2:
            case KeyCodes.KEY_UP:
                if (this.subState == 1) {
                    this.lines = null;
                    items = this.game.getBucket(this.categoryIds[this.categoryCursor]);
                    if (items == null) {
                        return;
                    }

                    // Returning early on an empty Vector keeps listCursor at 0 instead of wrapping
                    // it to count - 1 = -1.
                    count = items.size();
                    if (count <= 0) {
                        return;
                    }

                    --this.listCursor;
                    if (this.listCursor < 0) {
                        this.listCursor = count - 1;
                    }

                    items = null;
                }
                return;
            case KeyCodes.KEY_4:
            case KeyCodes.KEY_LEFT:
                if (this.subState == 0) {
                    --this.categoryCursor;
                    if (this.categoryCursor < 0) {
                        this.categoryCursor = this.categoryIds.length - 1;
                    }
                    // Of the key handlers, only this one clears Item's cache when the category
                    // changes.
                    Item.clearCache();
                } else if (this.subState == 1) {
                    --this.scroll;
                    if (this.scroll < 0) {
                        this.scroll = this.lines.length - 1;
                    }
                }
                return;
            case KeyCodes.KEY_8:
            case KeyCodes.KEY_DOWN:
                if (this.subState == 1) {
                    this.lines = null;
                    items = this.game.getBucket(this.categoryIds[this.categoryCursor]);
                    if (items == null) {
                        return;
                    }

                    count = items.size();
                    if (count <= 0) {
                        return;
                    }

                    ++this.listCursor;
                    if (this.listCursor >= count) {
                        this.listCursor = 0;
                    }

                    items = null;
                }
                return;
            case KeyCodes.KEY_6:
            case KeyCodes.KEY_RIGHT:
                if (this.subState == 0) {
                    ++this.categoryCursor;
                    if (this.categoryCursor >= this.categoryIds.length) {
                        this.categoryCursor = 0;
                    }
                    Item.clearCache();
                } else if (this.subState == 1) {
                    this.scroll++;
                    if (this.scroll >= this.lines.length) {
                        this.scroll = 0;
                    }
                }
                return;
            case KeyCodes.KEY_5:
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
                if (this.subState == 0) {
                    // A category with no items cannot be entered, so subState 1 is reached here
                    // only with at least one row to point at.
                    int category = this.categoryIds[this.categoryCursor];
                    items = this.game.getBucket(category);
                    if (items == null || items.size() <= 0) {
                        return;
                    }

                    this.subState = 1;
                    this.listCursor = 0;
                } else if (this.subState == 1) {
                    int category = this.categoryIds[this.categoryCursor];
                    // The bucket is fetched again and indexed with listCursor. The action menu
                    // keeps this item object itself in selected.
                    Item selected = (Item) this.game.getBucket(category).elementAt(this.listCursor);
                    this.showItemMenu(selected);
                    selected = null;
                    items = null;
                    return;
                }
                return;
            default:
                return;
            // CLEAR steps back one level. From the item rows it returns to the category row, and
            // from the category row it leaves the shop entirely rather than going to the main
            // menu.
            case KeyCodes.KEY_RIGHT_SOFT://CLEAR
                if (this.subState == 0) {
                    this.exitShop();
                    this.menuIndex = 0;
                } else if (this.subState == 1) {
                    this.subState = 0;
                    this.listCursor = 0;
                    this.lines = null;
                } else if (this.subState == 2) {
                    this.subState = 1;
                }
        }

    }

    /**
     * Shared by the item action menu and the forge action menu. Only actions.length bounds the
     * cursor, so it wraps over whatever size showItemMenu or showForgeMenu built. Left and right
     * are ignored.
     */
    void handleItemMenuKey(int keyCode) {
        switch (keyCode) {
            case KeyCodes.KEY_RIGHT_SOFT://CLEAR
                this.returnToList();
                return;
            case KeyCodes.KEY_2:
            case KeyCodes.KEY_UP:
                --this.menuIndex;
                if (this.menuIndex < 0) {
                    this.menuIndex = this.actions.length - 1;
                }
                return;
            case KeyCodes.KEY_5:
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
                this.executeItemAction();
                return;
            case KeyCodes.KEY_8:
            case KeyCodes.KEY_DOWN:
                ++this.menuIndex;
                if (this.menuIndex >= this.actions.length) {
                    this.menuIndex = 0;
                }
                return;
            default:
        }
    }

    /**
     * Removes the object from its category's bag Vector (Vector.removeElement drops the first
     * element equal to it) and returns how many items remain. Discard uses the count to decide
     * whether the list is now empty.
     */
    int removeFromBag(Item item) {
        int category = Item.getCategory(item.id, this.game);
        Vector items = this.game.getBucket(category);
        items.removeElement(item);
        return items.size();
    }

    /**
     * Each action runs in two passes: while GameScreen.confirmPending is false the first press only
     * shows a confirmation, and the next call with confirmPending true clears the flag and does the
     * work. Every branch that changes state follows this pattern.
     */
    void executeItemAction() {
        // selected is copied to a local first, because returnToList and enterDetail in the
        // branches below change the fields it would be read from.
        Item currentSelected = this.selected;
        // Dispatch is by label text, so the strings here must match the ones added in showItemMenu
        // and showForgeMenu.
        String action = this.actions[this.menuIndex];
        if (action.equals("开始锻造")) {
            if (!GameScreen.confirmPending) {
                GameScreen.showConfirm("是否确定用 " + Item.getName(this.savedSelected, this.savedSelected.id, this.game) + " 对 " +
                                       Item.getName(currentSelected, currentSelected.id, this.game) + " 进行锻造?");
            } else {
                GameScreen.confirmPending = false;
                // The forge limit is checked only after confirmation. A target already at its
                // maximum still shows the prompt first and then reports the cap.
                if (currentSelected.getForgeCount() >= Item.maxForgeCount(currentSelected.id, this.game)) {
                    GameScreen.showMessage("此装备已经达到锻造次数上限，无法继续锻造！", null);
                } else {
                    // The material goes into the target's forgeItems before it is removed from
                    // its category Vector. The same object is moved, not copied.
                    currentSelected.forgeItems.addElement(this.savedSelected);
                    this.removeFromBag(this.savedSelected);
                    // enterDetail rebuilds categoryIds and returns to screen 5. The category cursor is
                    // then restored from the state saved by enterForge, and savedSelected is
                    // cleared so the used material is no longer referenced.
                    this.enterDetail();
                    this.categoryCursor = this.savedCategoryCursor;
                    this.subState = 0;
                    this.savedSelected = null;
                    GameScreen.showMessage("已经锻造完成！", null);
                }
            }
        } else if (action.equals("丢弃")) {
            if (!GameScreen.confirmPending) {
                GameScreen.showConfirm("是否确定丢弃 " + Item.getName(currentSelected, currentSelected.id, this.game) + " ?");
            } else {
                GameScreen.confirmPending = false;
                // removeFromBag returns how many items are left in that category. At zero there
                // is nothing for listCursor to point at, so the list drops back to the category
                // row.
                int remaining = this.removeFromBag(currentSelected);
                if (remaining <= 0) {
                    this.returnToList();
                    this.subState = 0;
                    this.listCursor = 0;
                    this.lines = null;
                } else {
                    // After a discard the cursor moves up one row to stay inside the shorter list.
                    // Removing row 3 of 4 leaves the cursor on row 2, the last of the remaining
                    // three.
                    this.listCursor--;
                    if (this.listCursor < 0) {
                        this.listCursor = 0;
                    }
                    this.returnToList();
                }
                GameScreen.showMessage("已经丢弃", null);
            }
        } else {
            int repairCost;
            if (action.equals("修理装备")) {
                // 计算修理费用 (按损坏程度比例收费)
                int basePrice = Item.priceOf(currentSelected.id, this.game);
                int maxDurability = Item.maxDurability(currentSelected.id, this.game);
                // With price 1000 and maximum durability 50, each missing point costs 1000 / 50 /
                // 2 = 10. At durability 20 that is 30 points, 300 gold. At durability 45 it is 50
                // gold, raised to the minimum of 100 below.
                int costPerLevel = (basePrice / maxDurability) / 2;
                int missingDurability = maxDurability - currentSelected.durability;
                repairCost = costPerLevel * missingDurability;
                // 最小收费 100
                if (repairCost < 100) {
                    repairCost = 100;
                }

                // The cost is recomputed on the second press from the same durability, so the
                // amount charged matches the prompt.
                if (!GameScreen.confirmPending) {
                    GameScreen.showConfirm("完全修理此装备需要" + repairCost + "金币，是否确定？");
                } else {
                    GameScreen.confirmPending = false;
                    long gold = GameScreen.gold - repairCost;
                    if (gold < 0) {
                        Chest.showNotEnoughGold();
                        return;
                    }

                    GameScreen.gold = gold;
                    // Repair always restores the item to full durability. There is no partial
                    // repair.
                    currentSelected.durability = Item.maxDurability(currentSelected.id, this.game)
                    ;
                    GameScreen.showMessage("已经完全修复！", null);
                    this.returnToList();
                }
            } else if (action.equals("取消")) {
                this.returnToList();
            } else if (action.equals("给予装备")) {
                // Giving equipment hands over to the unit list that game opens. This screen's
                // state is left as it is.
                this.game.openEquipGiveUnitList();
            } else if (action.equals("锻造装备")) {
                // Forging starts here with the current item as material. enterForge saves it and
                // switches to the forge list, where the target equipment is chosen.
                this.enterForge();
                GameScreen.showMessage("选择您要锻造的装备!", null);
            } else if (action.equals("给予使用")) {
                int category = Item.getCategory(currentSelected.id, this.game);
                // 钥匙 - 只能在开宝箱时使用
                if (currentSelected.id == 12) {
                    GameScreen.showMessage("钥匙只能在开启宝箱时使用", null);
                    return;
                }

                // 控制道具 - 关闭行囊，选择敌人
                if (Item.isCapture(currentSelected.id)) {
                    // Capture items pop the current state and start target selection in the battle
                    // scene instead of opening a unit list.
                    GameScreen.popState();
                    this.game.getBattleScene().openTargetSelect(1, true);
                    return;
                }

                // 其他道具使用
                this.game.openItemUseUnitList();
            }
        }

    }

    /**
     * Key handler for the forge list. Navigation is the same as in handleDetailKey, over the bag
     * Vectors of the categories enterForge kept. Fire opens the forge action menu, and CLEAR on
     * the category row restores the view saved by enterForge instead of leaving the shop.
     */
    void handleForgeKey(int keyCode) {
        int count;
        Vector items;
        switch (keyCode) {
            case KeyCodes.KEY_2:
            case KeyCodes.KEY_UP:
                if (this.subState == 1) {
                    this.lines = null;
                    items = this.game.getBucket(this.categoryIds[this.categoryCursor]);
                    if (items == null) {
                        return;
                    }

                    count = items.size();
                    if (count <= 0) {
                        return;
                    }

                    --this.listCursor;
                    if (this.listCursor < 0) {
                        this.listCursor = count - 1;
                    }

                    items = null;
                }
                return;
            case KeyCodes.KEY_4:
            case KeyCodes.KEY_LEFT:
                if (this.subState == 0) {
                    --this.categoryCursor;
                    if (this.categoryCursor < 0) {
                        this.categoryCursor = this.categoryIds.length - 1;
                    }
                } else if (this.subState == 1) {
                    --this.scroll;
                    if (this.scroll < 0) {
                        this.scroll = this.lines.length - 1;
                    }
                }
                return;
            case KeyCodes.KEY_8:
            case KeyCodes.KEY_DOWN:
                if (this.subState == 1) {
                    this.lines = null;
                    items = this.game.getBucket(this.categoryIds[this.categoryCursor]);
                    if (items == null) {
                        return;
                    }

                    count = items.size();
                    if (count <= 0) {
                        return;
                    }

                    ++this.listCursor;
                    if (this.listCursor >= count) {
                        this.listCursor = 0;
                    }

                    items = null;
                }
                return;
            case KeyCodes.KEY_6:
            case KeyCodes.KEY_RIGHT:
                if (this.subState == 0) {
                    ++this.categoryCursor;
                    if (this.categoryCursor >= this.categoryIds.length) {
                        this.categoryCursor = 0;
                    }
                } else if (this.subState == 1) {
                    this.scroll++;
                    if (this.scroll >= this.lines.length) {
                        this.scroll = 0;
                    }
                }
                return;
            case KeyCodes.KEY_5:
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
                if (this.subState == 0) {
                    int category = this.categoryIds[this.categoryCursor];
                    items = this.game.getBucket(category);
                    if (items == null || items.size() <= 0) {
                        return;
                    }

                    this.subState = 1;
                    this.listCursor = 0;
                } else if (this.subState == 1) {
                    int category = this.categoryIds[this.categoryCursor];
                    Item selected = (Item) this.game.getBucket(category).elementAt(this.listCursor);
                    this.showForgeMenu(selected);
                    selected = null;
                    items = null;
                }
                return;
            default:
                return;
            case KeyCodes.KEY_RIGHT_SOFT://CLEAR
                // Because enterForge runs from the material's item menu, this restore puts back
                // state 6 with its selected item and actions. CLEAR therefore returns to that
                // menu.
                if (this.subState == 0) {
                    if (this.screen == stateForge) {
                        // enterDetail is called here only to rebuild categoryIds over every
                        // category. The cursor values it sets are replaced straight after by the
                        // saved ones.
                        this.enterDetail();
                        this.screen = this.savedScreen;
                        this.listCursor = this.savedListCursor;
                        this.categoryCursor = this.savedCategoryCursor;
                        this.subState = this.savedSubState;
                        this.selected = this.savedSelected;
                        this.actions = this.savedActions;
                    }
                } else if (this.subState == 1) {
                    this.subState = 0;
                    this.listCursor = 0;
                    this.lines = null;
                }
        }

    }

    /**
     * Routes a key to the handler for the current screen. States 6 and 9 share one handler because
     * both just choose from actions.
     */
    void handleKey(int keyCode) {
        switch (this.screen) {
            case stateMenu:
                this.handleMenuKey(keyCode);
                break;
            case stateBuyEquipment:
                this.handleBuyKey(keyCode);
                break;
            // The buy-items screen shares the key handling of the equipment screen, because only
            // the categoryIds built by enterBuyItems differ.
            case stateBuyItems:
                this.handleBuyKey(keyCode);
                break;
            case 3:
            case stateUnused:
            default:
                break;
            case stateSell:
                this.handleSellListKey(keyCode);
                break;
            case stateDetail:
                this.handleDetailKey(keyCode);
                break;
            case stateItemMenu:
            case stateForgeMenu:
                this.handleItemMenuKey(keyCode);
                break;
            case stateForge:
                this.handleForgeKey(keyCode);
        }

    }

    /**
     * Closes either the active window or the whole scene. The shop (game.menu) is released and set
     * to null here, so this must run only once per shop session.
     */
    void exitShop() {
        // When no command is running, the current state is popped. Otherwise the current command
        // is released and game's queue is advanced.
        if (GameScreen.currentCommand == null) {
            GameScreen.popState();
        } else {
            this.game.releaseCallback(GameScreen.currentCommand);
            this.game.advanceQueue();
        }

        this.game.menu.release();
        this.game.menu = null;
    }

    /**
     * Only clears Item's cache. The lists themselves are fetched again on every key and paint.
     */
    void refreshItems() {
        Item.clearCache();
    }

    /** Drops the lists and items this shop holds once it is closed. */
    void release() {
        // Only references are dropped. The cursors and screen keep their values.
        this.categoryIds = null;
        this.actions = null;
        this.selected = null;
        this.lines = null;
        this.savedSelected = null;
        this.savedActions = null;
    }

    /**
     * Both buy screens and the forge list share one painter. The differences come from categoryIds
     * and from checks on screen inside it.
     */
    void paintBuyItemsScreen(Graphics g) {
        this.paintTradeScreen(g);
    }

    void paintBuyScreen(Graphics g) {
        this.paintTradeScreen(g);
    }

    /**
     * Paints the bag and sell views in three bands: the gold header and category icon row at the
     * top, the item list in the middle, and a 40-pixel strip at the bottom. The strip shows the
     * category name in subState 0 and the scrolling description of the highlighted item in
     * subState 1.
     */
    void paintBagList(Graphics g) {
        int x = 0;
        int y = 0;
        int width = this.canvas.getWidth();
        int color = g.getColor();
        drawHeader(g);
        y = 15;
        GameScreen.fillGradientRect(g, x, y, this.canvas.getWidth(), 20, 0, 0, 0, 200, 200, 200, 5, 2, true);
        drawItemIcons(g, x, width, y, 20);
        y += 22;
        byte stripHeight = 40;
        GameScreen.fillGradientRect(g, x, this.canvas.getHeight() - stripHeight, width, stripHeight, 0, 0, 0, 150, 150, 150, 5, 2, false);
        g.setColor(255, 255, 255);
        // On the category row the strip shows the type name, prefixed with 卖 in the sell view,
        // centred horizontally and vertically in the strip.
        if (this.subState == 0) {
            String prefix = "";
            String itemName = Item.getTypeName(this.categoryIds[this.categoryCursor]);
            if (this.screen == stateSell) {
                prefix = "卖 ";
                itemName = prefix + itemName;
            }

            String fullName = itemName;
            int nameWidth = GameCanvas.font.stringWidth(fullName);
            GameScreen.drawOutlinedText(g, fullName, (this.canvas.getWidth() - nameWidth) >> 1, this.canvas.getHeight() - GameCanvas.font.getHeight() -
                                        ((stripHeight - GameCanvas.font.getHeight()) >> 1), 0xFFFFFF, 0x000000);
        } else {
            // The description is wrapped only when lines is null, so any handler that moves the
            // cursor must clear lines. Rewrapping also resets scroll to the first line.
            if (this.lines == null) {
                Item item = (Item) this.game.getBucket(this.categoryIds[this.categoryCursor]).elementAt(this.listCursor);
                String desc = Item.getDescription(item, item.id, this.game);

                this.lines = MathUtil.wrapText(desc, width - 10, this.canvas);
                this.scroll = 0;
                desc = null;
            }

            int lineH = GameCanvas.font.getHeight();
            // Whole lines that fit the strip after a 3-pixel margin. With a 12-pixel font that is
            // (40 - 3) / 12 = 3 lines, leaving pad = 1 to split above and below.
            int maxLines = (stripHeight - 3) / lineH;
            int pad = stripHeight - 3 - maxLines * lineH;
            byte padLeft = 5;
            int textTop = this.canvas.getHeight() - stripHeight;
            // Each arrow blinks by 0 or 2 pixels every 4 frames and shows only when there is more
            // text in its direction.
            if (this.scroll > 0) {
                MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.leftRightArrowImage, x + GameScreen.blinkTick / 4 % 2 * 2, this.canvas.getHeight() -
                                          stripHeight + 10 + ((20 - GameScreen.leftRightArrowImage.getHeight()) >> 1), 8, 14, 0);
            }

            if (this.scroll < this.lines.length - 1) {
                MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.leftRightArrowImage, x + width - 8 - GameScreen.blinkTick / 4 % 2 * 2, this.canvas
                                          .getHeight() - stripHeight + 10 + ((20 - GameScreen.leftRightArrowImage.getHeight()) >> 1), 8, 14, 1);
            }

            for (int i = 0; i < maxLines; ++i) {
                if (this.scroll + i < this.lines.length) {
                    MathUtil.drawColoredText(this.canvas, g, this.lines[this.scroll + i], padLeft + 5, textTop + 3 + i * lineH + pad / 2, 16777215);
                }
            }
        }

        // The list fills the space between the icon row and the strip. On a 208-high canvas that
        // is 208 - 20 - 4 - 40 - 15 = 129 pixels.
        int listAreaH = this.canvas.getHeight() - 20 - 4 - stripHeight - 15;
        GameScreen.fillGradientRect(g, x, y, width, listAreaH, 0, 0, 0, 150, 150, 150, 2, 2, false);
        int iconSize = 16;
        int lineH = 16;
        // The cursor is drawn only in subState 1, when the item rows have focus.
        drawItemList(g, this.game.getBucket(this.categoryIds[this.categoryCursor]), 5, y + 5, this.canvas.getWidth() - 10, listAreaH - 10, this.listCursor,
                     this.subState == 1, iconSize, lineH);
        GameScreen.drawArrows(g, true, true);
        g.setColor(color);
    }

    /**
     * Same layout as paintBagList, used for both buy screens and the forge list. The forge list
     * reads owned items from the bag Vector, while the buy screens read ids from Item.shopItems
     * and draw prices.
     */
    void paintTradeScreen(Graphics g) {
        int x = 0;
        int y = 0;
        int width = this.canvas.getWidth();
        int color = g.getColor();
        drawHeader(g);
        y = 15;
        GameScreen.fillGradientRect(g, x, y, this.canvas.getWidth(), 20, 0, 0, 0, 200, 200, 200, 5, 2, true);
        drawItemIcons(g, x, width, y, 20);
        y += 22;
        byte stripHeight = 40;
        GameScreen.fillGradientRect(g, x, this.canvas.getHeight() - stripHeight, width, stripHeight, 0, 0, 0, 150, 150, 150, 5, 2, false);
        g.setColor(255, 255, 255);
        if (this.subState == 0) {
            String prefix;
            // The category caption is prefixed with 锻造 in the forge list and with 买 on the buy
            // screens.
            if (this.screen == stateForge) {
                prefix = "锻造 ";
            } else {
                prefix = "买 ";
            }

            String fullName = prefix + Item.getTypeName(this.categoryIds[this.categoryCursor]);
            int nameWidth = GameCanvas.font.stringWidth(fullName);
            GameScreen.drawOutlinedText(g, fullName, (this.canvas.getWidth() - nameWidth) >> 1, this.canvas.getHeight() - GameCanvas.font.getHeight() -
                                        ((stripHeight - GameCanvas.font.getHeight()) >> 1), 0xFFFFFF, 0x000000);
        } else {
            if (this.lines == null) {
                int[] items = Item.shopItems(this.categoryIds[this.categoryCursor]);
                String desc;
                // The forge list describes an owned Item instance. The buy screens describe a bare
                // id and pass null as the item.
                if (this.screen == stateForge) {
                    Item item = (Item) this.game.getBucket(this.categoryIds[this.categoryCursor]).elementAt(this.listCursor);
                    desc = Item.getDescription(item, item.id, this.game);
                } else {
                    desc = Item.getDescription(null, items[this.listCursor], this.game);
                }

                this.lines = MathUtil.wrapText(desc, width - 10, this.canvas);
                this.scroll = 0;
                desc = null;
                items = null;
            }

            int lineH = GameCanvas.font.getHeight();
            // Here the arrows are centred in the whole 40-pixel strip, while paintBagList places
            // them 10 pixels down in a 20-pixel band.
            if (this.scroll > 0) {
                MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.leftRightArrowImage, x + GameScreen.blinkTick / 4 % 2 * 2, this.canvas.getHeight() -
                                          stripHeight + ((stripHeight - GameScreen.leftRightArrowImage.getHeight()) >> 1), 8, 14, 0);
            }

            if (this.scroll < this.lines.length - 1) {
                MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.leftRightArrowImage, x + width - 8 - GameScreen.blinkTick / 4 % 2 * 2, this.canvas.getHeight() -
                                          stripHeight + ((stripHeight - GameScreen.leftRightArrowImage.getHeight()) >> 1), 8, 14, 1);
            }

            // Same line fit as in paintBagList: a 12-pixel font gives 3 lines and pad 1.
            int maxLines = (stripHeight - 3) / lineH;
            int pad = stripHeight - 3 - maxLines * lineH;
            byte padLeft = 5;
            int textTop = this.canvas.getHeight() - stripHeight;

            for (int i = 0; i < maxLines; ++i) {
                if (this.scroll + i < this.lines.length) {
                    MathUtil.drawColoredText(this.canvas, g, this.lines[this.scroll + i], padLeft + 5, textTop + 3 + i * lineH + pad / 2, 16777215);
                }
            }
        }

        int listAreaH = this.canvas.getHeight() - 20 - 4 - stripHeight - 15;
        GameScreen.fillGradientRect(g, x, y, width, listAreaH, 0, 0, 0, 150, 150, 150, 2, 2, false);
        int iconSize = 16;
        int lineH = 16;
        // The forge list draws bag items with durability. The buy screens draw stock ids with
        // prices.
        if (this.screen == stateForge) {
            drawItemList(g, this.game.getBucket(this.categoryIds[this.categoryCursor]), 5, y + 5, this.canvas.getWidth() - 10, listAreaH - 10, this.listCursor,
                         this.subState == 1, iconSize, lineH);
        } else {
            drawPriceList(g, Item.shopItems(this.categoryIds[this.categoryCursor]), 5, y + 5, this.canvas.getWidth() - 10, listAreaH - 10, this.listCursor,
                          this.subState == 1, iconSize, lineH);
        }

        GameScreen.drawArrows(g, true, true);
        g.setColor(color);
    }

    /**
     * Draws the action menu over the bag view. Its width is a four-character sample string plus 40
     * pixels, and its height is one font line per action plus 10, so five actions with a 12-pixel
     * font give 70.
     */
    void paintActionMenu(Graphics g) {
        this.paintBagList(g);
        String title = "一二三四";
        int lineH = GameCanvas.font.getHeight();
        int menuWidth = GameCanvas.font.stringWidth(title) + 40;
        int menuHeight = this.actions.length * lineH + 10;
        int menuX = (this.canvas.getWidth() - menuWidth) >> 1;
        int menuY = (this.canvas.getHeight() - menuHeight) >> 1;
        this.game.drawScrollList(g, this.actions, menuX, menuY, menuWidth, menuHeight, this.menuIndex, 0);
    }

    /**
     * Picks the painter for the current screen. The forge list uses the buy painter, which checks
     * screen itself to switch to bag data and the 锻造 caption.
     */
    void paintScreen(Graphics g) {
        switch (this.screen) {
            case stateMenu:
                this.paintMenu(g);
                break;
            case stateBuyEquipment:
            case stateForge:
                this.paintBuyScreen(g);
                break;
            case stateBuyItems:
                this.paintBuyItemsScreen(g);
                break;
            case 3:
            case stateUnused:
            default:
                break;
            case stateSell:
            case stateDetail:
                this.paintBagList(g);
                break;
            case stateItemMenu:
            case stateForgeMenu:
                this.paintActionMenu(g);
        }

    }

    /**
     * Draws one page of bag items with name, colour and durability. The page scrolls only once the
     * cursor passes the first page, which keeps the cursor on the last visible row. With 5 rows
     * per page and cursor 7, rows 3 to 7 are shown.
     */
    void drawItemList(Graphics g, Vector items, int x, int y, int w, int h, int cursor, boolean selected, int iconW, int iconH) {
        int color = g.getColor();
        g.setColor(255, 255, 255);
        if (items.size() > 0) {
            int lineH = GameCanvas.font.getHeight();
            // A row is as tall as the larger of the font and the passed icon height, and that
            // height decides how many rows fit.
            int itemH = lineH > iconH ? lineH : iconH;
            int itemsPerPage = h / itemH;
            int total = items.size();
            int start;
            int end;
            if (cursor < itemsPerPage) {
                start = 0;
                end = start + itemsPerPage < total ? start + itemsPerPage : total;
            } else {
                start = cursor - (itemsPerPage - 1);
                end = start + itemsPerPage < total ? start + itemsPerPage : total;
            }

            int rowY = y + 3;

            for (int i = start; i < end; ++i) {
                Item item = (Item) items.elementAt(i);
                // The cursor sits 4 pixels left of the row and blinks by 0 or 3 pixels every 6
                // frames.
                if (cursor == i && selected) {
                    g.drawImage(GameScreen.cursorImage, x + (selected ? GameScreen.blinkTick / 6 % 2 * 3 : 0) - 4, rowY + (iconH - GameScreen.cursorImage
                                .getHeight()) / 2, 0);
                }

                int nameOffset = 16;
                // 从第一行起行高固定为 16
                iconH = 16;
                String name = Item.getName(item, item.id, this.game);
                int[] rgb = Item.colorOf(item.id, this.game);
                g.setColor(rgb[0], rgb[1], rgb[2]);
                GameScreen.drawOutlinedText(g, name, x + 18 + nameOffset, rowY + (iconH - lineH) / 2, 16777215, 0);
                // Durability of 0 or less shows 坏 instead of a number.
                if (item.durability > 0) {
                    GameScreen.drawNumber(g, (long) item.durability, x + w - 33, rowY + (iconH - lineH) / 2 + ((lineH - 9) >> 1));
                } else {
                    GameScreen.drawOutlinedText(g, "坏", x + w - 33, rowY, 16777215, 0);
                }

                rowY += lineH > iconH ? lineH : iconH;
            }

            // The up and down arrows mark rows hidden before start or after end.
            if (start > 0) {
                MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.upDownArrowImage, (this.canvas.getWidth() - 14) >> 1, y - 6 - GameScreen.blinkTick /
                                          6 % 2 * 2, 14, 8, 0);
            }

            if (end < total) {
                MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.upDownArrowImage, (this.canvas.getWidth() - 14) >> 1, y + h - GameScreen.blinkTick /
                                          6 % 2 * 2, 14, 8, 1);
            }
        } else {
            // An empty Vector draws a centred placeholder 20 pixels below the top instead of rows.
            String empty = "无物品";
            GameScreen.drawOutlinedText(g, empty, x + ((w - GameCanvas.font.stringWidth(empty)) >> 1), y + 20, 16777215, 0);
        }

        g.setColor(color);
    }

    /**
     * Draws the category icon row, paging the same way as drawItemList. A 176-wide row of 16-pixel
     * icons fits 11 per page with pad 0, and categoryCursor 13 shows categories 3 to 13.
     */
    void drawItemIcons(Graphics g, int x, int width, int y, int h) {
        int rowWidth = width;
        int iconSize = 16;
        int itemCnt = this.categoryIds.length;
        int itemsPerPage = rowWidth / iconSize;
        int pad = rowWidth % iconSize;
        int startItem;
        int endItem;
        if (this.categoryCursor < itemsPerPage) {
            startItem = 0;
            endItem = startItem + itemsPerPage < itemCnt ? startItem + itemsPerPage : itemCnt;
        } else {
            startItem = this.categoryCursor - (itemsPerPage - 1);
            endItem = startItem + itemsPerPage < itemCnt ? startItem + itemsPerPage : itemCnt;
        }

        int column = 0;
        // Half the leftover width is put before the first icon to centre the row.
        int xpos = pad / 2;

        for (int i = startItem; i < endItem; ++i) {
            int iconId = Item.iconOf(this.categoryIds[i], this.game);
            // In subState 0 the highlighted icon bobs up by 1 or 3 pixels every 4 frames. In
            // subState 1 all icons stay still.
            MathUtil.drawTiledFrame(GameScreen.canvas, g, this.game.weaponIconImage, x + column * iconSize + xpos + 4, y + 3 - (this.subState == 0 ? this.categoryCursor == i ?
                                      GameScreen.blinkTick / 4 % 2 * 2 + 1 : 0 : 0), iconSize, iconSize, iconId);
            ++column;
        }

        // The paging arrows appear only while categories are being chosen.
        if (this.subState == 0) {
            if (startItem > 0) {
                MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.leftRightArrowImage, GameScreen.blinkTick / 6 % 2 * 2, y + 3, 8, 14, 0);
            }

            if (endItem < itemCnt) {
                MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.leftRightArrowImage, this.canvas.getWidth() - 8 - GameScreen.blinkTick / 6 %
                                          2 * 2, y + 3, 8, 14, 1);
            }
        }

    }

    /**
     * Same paging as drawItemList, but over stock ids. Each row shows a name and then a money icon
     * and price instead of durability, and rows step by the larger of the font height and iconH.
     */
    void drawPriceList(Graphics g, int[] itemIds, int x, int y, int w, int h, int cursor, boolean selected, int iconW, int iconH) {
        int color = g.getColor();
        g.setColor(255, 255, 255);
        if (itemIds.length > 0) {
            int lineH = GameCanvas.font.getHeight();
            int itemH = lineH > iconH ? lineH : iconH;
            int itemsPerPage = h / itemH;
            int total = itemIds.length;
            int start;
            int end;
            if (cursor < itemsPerPage) {
                start = 0;
                end = start + itemsPerPage < total ? start + itemsPerPage : total;
            } else {
                start = cursor - (itemsPerPage - 1);
                end = start + itemsPerPage < total ? start + itemsPerPage : total;
            }

            int rowY = y + 3;

            for (int i = start; i < end; ++i) {
                int itemId = itemIds[i];
                if (cursor == i && selected) {
                    g.drawImage(GameScreen.cursorImage, x + (selected ? GameScreen.blinkTick / 6 % 2 * 3 : 0) - 4, rowY + (iconH - GameScreen.cursorImage
                                .getHeight()) / 2, 0);
                }

                String name = Item.getName(null, itemId, this.game);
                int[] rgb = Item.colorOf(itemId, this.game);
                g.setColor(rgb[0], rgb[1], rgb[2]);
                GameScreen.drawOutlinedText(g, name, x + 18 + iconW, rowY + (iconH - lineH) / 2, 16777215, 0);
                // Price and icon are right-aligned: the icon 49 pixels and the number 32 pixels
                // left of the list's right edge.
                int price = Item.priceOf(itemId, this.game);
                g.drawImage(GameScreen.moneyIcon, x + w - 49, rowY + (iconH - lineH) / 2 + ((lineH - 9) >> 1), 0);
                GameScreen.drawNumber(g, (long) price, x + w - 32, rowY + (iconH - lineH) / 2 + ((lineH - 9) >> 1));
                rowY += itemH;
            }

            if (start > 0) {
                MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.upDownArrowImage, (this.canvas.getWidth() - 14) >> 1, y - 6 - GameScreen.blinkTick /
                                          6 % 2 * 2, 14, 8, 0);
            }

            if (end < total) {
                MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.upDownArrowImage, (this.canvas.getWidth() - 14) >> 1, y + h - GameScreen.blinkTick /
                                          6 % 2 * 2, 14, 8, 1);
            }
        } else {
            String empty = "无物品";
            GameScreen.drawOutlinedText(g, empty, x + ((w - GameCanvas.font.stringWidth(empty)) >> 1), y + 20, 16777215, 0);
        }

        g.setColor(color);
    }

    /**
     * Key handler for the sell view. Navigation matches handleDetailKey without clearing the
     * cache, and fire in subState 1 sells the highlighted item.
     */
    void handleSellListKey(int keyCode) {
        int total;
        Vector items;
        switch (keyCode) {
            case KeyCodes.KEY_RIGHT_SOFT://CLEAR
                if (this.subState == 0) {
                    this.screen = stateMenu;
                    this.menuIndex = 0;
                } else if (this.subState == 1) {
                    this.subState = 0;
                    this.listCursor = 0;
                    this.lines = null;
                } else if (this.subState == 2) {
                    this.subState = 1;
                }
                break;
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_5:
                if (this.subState == 0) {
                    int category = this.categoryIds[this.categoryCursor];
                    items = this.game.getBucket(category);
                    if (items == null || items.size() <= 0) {
                        return;
                    }

                    this.subState = 1;
                    this.listCursor = 0;
                } else if (this.subState == 1) {
                    int category = this.categoryIds[this.categoryCursor];
                    items = this.game.getBucket(category);
                    Item selected = (Item) items.elementAt(this.listCursor);
                    // The price is computed before the confirm, so the prompt and the amount
                    // credited agree.
                    int price = this.sellPrice(selected);
                    if (!GameScreen.confirmPending) {
                        GameScreen.showConfirm("是否确定出售 " + Item.getName(selected, selected.id, this.game) + " " + price + "?");
                        break;
                    }
                    GameScreen.confirmPending = false;
                    // The item is removed from its bag Vector directly, not through removeFromBag.
                    GameScreen.gold += price;
                    items.removeElement(selected);
                    // Selling row 0 returns to the category row and shows the gold gained. Selling
                    // a later row keeps the list open with the cursor one row higher.
                    --this.listCursor;
                    if (this.listCursor < 0) {
                        this.subState = 0;
                        this.listCursor = 0;
                        GameScreen.showMessage("金币增加 " + price + " !", null);
                    }

                    // Clearing lines makes paintBagList wrap the description again for whatever
                    // item the cursor now points at.
                    this.lines = null;
                }
                break;
            case KeyCodes.KEY_RIGHT:
            case KeyCodes.KEY_6:
                if (this.subState == 0) {
                    ++this.categoryCursor;
                    if (this.categoryCursor >= this.categoryIds.length) {
                        this.categoryCursor = 0;
                    }
                } else if (this.subState == 1) {
                    this.scroll++;
                    if (this.scroll >= this.lines.length) {
                        this.scroll = 0;
                    }
                }
                break;
            case KeyCodes.KEY_LEFT:
            case KeyCodes.KEY_4:
                if (this.subState == 0) {
                    --this.categoryCursor;
                    if (this.categoryCursor < 0) {
                        this.categoryCursor = this.categoryIds.length - 1;
                    }
                } else if (this.subState == 1) {
                    --this.scroll;
                    if (this.scroll < 0) {
                        this.scroll = this.lines.length - 1;
                    }
                }
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_8:
                if (this.subState == 1) {
                    this.lines = null;
                    items = this.game.getBucket(this.categoryIds[this.categoryCursor]);
                    if (items == null) {
                        return;
                    }

                    total = items.size();
                    if (total <= 0) {
                        return;
                    }

                    ++this.listCursor;
                    if (this.listCursor >= total) {
                        this.listCursor = 0;
                    }

                    items = null;
                }
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_2:
                if (this.subState == 1) {
                    this.lines = null;
                    items = this.game.getBucket(this.categoryIds[this.categoryCursor]);
                    if (items == null) {
                        return;
                    }

                    total = items.size();
                    if (total <= 0) {
                        return;
                    }

                    --this.listCursor;
                    if (this.listCursor < 0) {
                        this.listCursor = total - 1;
                    }

                    items = null;
                }
        }

    }

    /**
     * Half the base price is scaled by the share of durability left.
     */
    int sellPrice(Item item) {
        int id = item.id;
        int durability = item.durability;
        int basePrice = Item.priceOf(id, this.game);
        int maxDurability = Item.maxDurability(id, this.game);
        // 半价按剩余耐久折算，最低 10
        int price = basePrice / 2 / maxDurability * durability;
        if (price < 10) {
            price = 10;
        }

        return price;
    }
}
