import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Screen controller that routes key presses by screenState and runs the hero roster, item,
 * equipment and skill menus. It also scrolls the map view around the active entity.
 */
public class GameScreen implements Drawable {
    ScreenPanel activeMenu = null;

    static GameScreen instance = null;

    static GameCanvas canvas = null;

    int mapRows = 26;
    static SoundPlayer soundPlayer = null;
    String title = null;

    static long gold = 0L;

    int moveSpeed = 2;

    MapData map = new MapData(); // 地图数据

    boolean dirty = false;

    static String message2 = null;

    static int currentState = -1;
    static Vector cachedItems = null;

    static String cachedText = null;
    boolean dirty2 = false;

    static int menuCursor = 0;
    static int dialogIndex = 0;

    int selectedIndex2 = 0;

    boolean active2 = false;
    int viewCols = 10;

    static int visibleCols = 8;

    static int visibleRows = 9;

    int scrollCol = 0;
    int anchorIndex = 0;

    int backdropX = 0;

    int scrollY = 0;
    int centerX = 10;
    int centerY = 10;
    int cursorY = 0;
    int cameraX = 0;
    int actionCode;
    static int screenState = 0;
    int messageWidth = 0;

    int charIndex; // 逐字显示的字符索引

    static String[] lines = null;

    static int lineCursor = 0;

    int charTick = 0;

    int[] costCounts = new int[attackMaxMan];
    boolean animating = false;
    int dragOffset = 0;
    int focusIndex = 0;
    Hero[] enemies = new Hero[attackMaxMan];

    Hero selectedUnit;

    Vector units = new Vector();
    Vector battleUnits = new Vector();
    static Vector stateStack = new Vector();

    Menu battleState = null;

    CharacterScreen activeDialog = null;

    String[] menuItems = null;              // 菜单项文字
    Hero fusionSourceUnit = null;

    Image bgImage3 = null;

    int scrollRow = 0;

    Entity activeEntity = null;
    static int frameCounter = 0;

    int mapId = 0;
    Vector activeEvents = new Vector();
    Vector dialogAnswers = new Vector();

    int pendingEvent = 0;

    static Image bgImage2 = null;
    // 为 true 时表示确认框已确认，再次调用时执行操作
    static boolean confirmPending = false;

    int hoverIndex = -1;
    Image[] images = null;
    int[] values = null;
    static String statusText = "";

    int startY;

    int carouselIndex = 0;

    int listIndex = 0;

    int depth = 5;

    void onConfirmAction() {
        String op = menuItems[menuCursor];
        if (op.equals("状态属性")) {
            startDialog((Hero) units.elementAt(selectedIndex2));
        } else if (op.equals("武将合成")) {
            openFusionMenu();
        } else if (op.equals("选中换位") || op.equals("选中")) {
            if (fusionSourceUnit == null) {
                fusionSourceUnit = (Hero) units.elementAt(selectedIndex2);
            } else {
                // 交换两名武将的位置
                Hero other = (Hero) units.elementAt(selectedIndex2);
                // Both units are removed and then reinserted, always at the lower index first. The
                // later insert at the higher index then lands where it was recorded. For example,
                // with source at 1 and other at 3, other goes to 1 and source goes to 3.
                int idx_a = units.indexOf(fusionSourceUnit);
                int idx_b = selectedIndex2;
                units.removeElement(fusionSourceUnit);
                units.removeElement(other);
                if (idx_a < idx_b) {
                    units.insertElementAt(other, idx_a);
                    units.insertElementAt(fusionSourceUnit, idx_b);
                } else {
                    units.insertElementAt(fusionSourceUnit, idx_b);
                    units.insertElementAt(other, idx_a);
                }
                fusionSourceUnit = null;
            }
            menuCursor = 0; dialogIndex = 0; menuItems = null;
            popState();
        } else if (op.equals("解聘")) {
            // The roster must keep at least one hero, so dismissing the last one is refused before
            // any confirmation is asked.
            if (units.size() <= 1) {
                showDialogText("已经是您的最后一位武将，不能继续解聘", null);
                return;
            }

            Hero targetUnit = (Hero) units.elementAt(selectedIndex2);
            // This is a two-step confirm. The first press only posts the question through
            // startBattle, and the dismissal runs on a later call once confirmPending is true. The
            // flag is cleared first, so the next dismissal asks again.
            if (!confirmPending) {
                startBattle("是否确定解聘 " + Hero.nameOf(targetUnit.typeId, this) + "?");
            } else {
                // 确认后执行解聘
                confirmPending = false;
                // This drops a pending swap source that points at the hero being removed, so the
                // next swap cannot use a hero that is no longer in the roster.
                if (targetUnit == fusionSourceUnit) fusionSourceUnit = null;
                units.removeElement(targetUnit);
                menuCursor = 0; dialogIndex = 0; menuItems = null;
                popState();
                // 调整选择索引
                selectedIndex2--;
                if (selectedIndex2 <= 0) selectedIndex2 = 0;
                showDialogText("已经解聘", null);
            }
        } else if (op.equals("取消选中")) {
            fusionSourceUnit = null;
            menuCursor = 0; dialogIndex = 0; menuItems = null;
            popState();
        } else if (op.equals("取消")) {
            menuCursor = 0; dialogIndex = 0; menuItems = null;
            popState();
        }
    }

    // 按键码: -1/50 上, -2/56 下, -5/53 确定, -6/-7 软键
    void handleMapKey(int keyCode) {
        switch (keyCode) {
            case -7:
                selectedIndex2 = 0;
                popState();
                break;
            case -1:
            case 50:
                selectedIndex2--;
                // On this screen the selection wraps over the whole Hero.catalog, not the owned
                // units. Going up from 0 selects the last catalog entry.
                if (selectedIndex2 < 0) selectedIndex2 = Hero.catalog.length - 1;
                break;
            case -2:
            case 56:
                selectedIndex2++;
                if (selectedIndex2 >= Hero.catalog.length) selectedIndex2 = 0;
                break;
            case -6:
            case -5:
            case 53:
                openSkillMenu();
                break;
        }
    }

    void resetSelection(int keyCode) {
        popState();
        Hero.reset();
    }

    void handleListKey(int keyCode) {
        int size = units.size();
        switch (keyCode) {
            case -7:
                resetCursor();
                break;
            case -1:
            case 50:
                // On an empty roster, moving does nothing and confirm opens no menu, so elementAt
                // is never called with an invalid index.
                if (size <= 0) break;
                selectedIndex2--;
                if (selectedIndex2 < 0) selectedIndex2 = size - 1;
                break;
            case -2:
            case 56:
                if (size <= 0) break;
                selectedIndex2++;
                if (selectedIndex2 >= size) selectedIndex2 = 0;
                break;
            case -6:
            case -5:
            case 53:
                if (size <= 0) break;
                // The same list serves two screens. State 27 leads to the equipment menu and state
                // 28 leads to the item-use menu.
                if (screenState == 27) {
                    openEquipMenu2();
                } else if (screenState == 28) {
                    openStatusMenu();
                }
                break;
        }
    }

    void resetCursor() {
        selectedIndex2 = 0;
        popState();
    }

    //判断该道具是不是可以给该武将使用的道具,返回true:可以
    boolean canGiveItem(Hero selectedUnit, Item tool) {
        // Item 8 in stock is allowed for every unit, because this test comes before the unit
        // checks.
        if (tool.id == 8 && tool.count > 0)
            return true;

        if (selectedUnit == null || tool == null) return false;
        if (selectedUnit.owned && tool.count > 0 && Item.isUsable(tool.id, this))
            return true;

        return false;
    }

    //判断是否可以装备
    boolean canAssignEquip(Hero selectedUnit, Item tool) {
        if (selectedUnit == null || tool == null) return false;
        if (selectedUnit.owned && tool.count > 0 && Item.isEquipment(tool.id, this)) {
            // Items 700 to 707 skip the category check and go to any owned unit.
            if (tool.id >= 700 && tool.id <= 707) return true;

            if (Item.usesSpecialSlot(tool.id, this)) {
                // A special-slot item is refused only when the hero has a category (-1 means none)
                // that differs from the item's category.
                if (Hero.equipCategory(selectedUnit.typeId, this) != -1 && Hero.equipCategory(selectedUnit.typeId, this) != Item.category(tool.id, this))
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    //清空过渡数据
    void clearPreview() {
        images = null;
        statusText = "";
        values = null;
        popState();
    }

    void openStatusMenu() {

        String flag = String.valueOf(screenState) + "@0";
        stateStack.addElement(flag);

        selectedUnit = (Hero) units.elementAt(selectedIndex2);
        Item tool = battleState.selectedItem;

        Vector vec = new Vector();
        menuItems = null;
        menuCursor = 0;

        // A forgeable item offers forging instead of "give and use", even if it could also be
        // given. The menu always ends with the status and cancel entries.
        if (Item.isForgeable(tool.id, this))
        {
            vec.addElement("锻造装备");
        }
        else if (canGiveItem(selectedUnit, tool))
        {
            vec.addElement("给予使用");
        }

        vec.addElement("状态属性");
        vec.addElement("取消");
        menuItems = new String[vec.size()];
        vec.copyInto(menuItems);
        vec.removeAllElements();
        // State 30 sends keys to handleMenuKey, which runs confirmMenuAction on the entries built
        // here.
        screenState = 30;
    }

    void openEquipMenu2() {

        String flag = String.valueOf(screenState) + "@0";
        stateStack.addElement(flag);

        selectedUnit = (Hero) units.elementAt(selectedIndex2);
        Item tool = battleState.selectedItem;

        Vector vec = new Vector();
        menuItems = null;
        menuCursor = 0;

        if (canAssignEquip(selectedUnit, tool))
        {
            vec.addElement("给予装备");
        }
        vec.addElement("状态属性");
        vec.addElement("取消");
        menuItems = new String[vec.size()];
        vec.copyInto(menuItems);
        vec.removeAllElements();
        // State 29 shares handleMenuKey with state 30. The entries built here decide which branch
        // of confirmMenuAction can run.
        screenState = 29;
    }

    void handleMenuKey(int keyCode) {
        switch (keyCode) {
            case -7:  // 取消/返回
                closeMenu();
                break;
            case -1:
            case 50:
                menuCursor--;
                // The cursor wraps in both directions. This needs menuItems to be non-null with at
                // least one entry, which both menu openers guarantee.
                if (menuCursor < 0) menuCursor = menuItems.length - 1;
                break;
            case -2:
            case 56:
                menuCursor++;
                if (menuCursor >= menuItems.length) menuCursor = 0;
                break;
            case -6:
            case -5:
            case 53:
                confirmMenuAction();
                break;
        }
    }

    boolean isIdleUnit(Hero unit) {
        // A unit counts only if its state is 0, its typeId is not a multiple of 3 and its level is
        // at least 30.
        if (unit.state != 0 || (unit.typeId % 3 == 0))
            return false;
        if (unit.level < 30)
            return false;
        return true;
    }

    void learnSkill(int keyCode) {
        // Six is the skill limit. A full hero goes to the replacement screen instead of learning.
        if (selectedUnit.skillCount == 6) {
            openSaveMenu();
            showDialogText("特技已满，请选择替换", null);
        } else {
            // The skill id is the given code minus Item.skillBase. The "1 *" does not change the
            // value.
            int effectId = keyCode - 1 * Item.skillBase;

            String message;
            if (Hero.learnSkill(selectedUnit, effectId, 1))
            {
                message = cardName(selectedUnit, true) + " 已经学会 " + SkillData.nameOf(effectId, this);
                // Once the item is used up, the item list is rebuilt. If its category is now
                // empty, scroll, cursor and detail are reset. Otherwise the cursor steps back one
                // (never below 0) so it stays on an existing row.
                if (checkEffectExpired(battleState.selectedItem))
                {
                    if (getBucket(Item.category(battleState.selectedItem.id, this)).size() <= 0)
                    {
                        battleState.refresh();

                        battleState.scrollTop = 0;
                        battleState.cursor = 0;
                        battleState.detail = null;
                    } else {
                        battleState.cursor--;
                        if (battleState.cursor < 0)
                            battleState.cursor = 0;
                        battleState.refresh();
                    }
                }
            }
            else {
                message = "已经拥有此特技";
            }
            closeMenu();
            resetCursor();
            showDialogText(message, null);
        }
    }

    void confirmMenuAction() {
        String op = menuItems[menuCursor];
        if (op.equals("状态属性")) {
            startDialog(selectedUnit);
        } else if (op.equals("取消")) {
            closeMenu();
        } else if (op.equals("给予使用")) {
            // Two-step confirm as in the dismiss branch. The item is applied only on the call
            // where confirmPending is already true.
            if (!confirmPending)
            {
                Item.category(battleState.selectedItem.id, this);
                startBattle("是否确定对 " + instance.cardName(selectedUnit, true) + " 使用 "
                        + Item.nameOf(battleState.selectedItem, battleState.selectedItem.id, this) + " ?");
            }
            else {
                // 确认后使用道具
                confirmPending = false;
                Item.category(battleState.selectedItem.id, this);
                int learned = 0;
                Hero learner = null;
                Item.useOn(battleState.selectedItem, this, selectedUnit);
                if (checkEffectExpired(battleState.selectedItem))
                {
                    if (getBucket(Item.category(battleState.selectedItem.id, this)).size() <= 0)
                    {
                        battleState.refresh();

                        battleState.scrollTop = 0;
                        battleState.cursor = 0;
                        battleState.detail = null;
                    }
                    else {
                        battleState.cursor--;
                        if (battleState.cursor < 0)
                            battleState.cursor = 0;
                        battleState.refresh();
                    }
                }
                closeMenu();
                resetCursor();

                if (learned != 0)
                {
                    selectUnit(learner);
                }
            }

        } else if (op.equals("给予装备")) {
            Item tool = battleState.selectedItem;

            int equip_index = Item.category(tool.id, this);
            Item checkItem;

            // 找出将被替换的原有装备
            if (Item.usesSpecialSlot(tool.id, this)) {
                checkItem = selectedUnit.specialEquip;
            } else {
                // Ids 701/705, 700/704 and 702/706 map to hero slots 1, 2 and 3. Any other id uses
                // its item category as the slot, through Hero.slotIndex.
                if (tool.id == 701 || tool.id == 705)
                    checkItem = selectedUnit.equipment[Hero.slotIndex(selectedUnit, 1)];
                else if (tool.id == 700 || tool.id == 704)
                    checkItem = selectedUnit.equipment[Hero.slotIndex(selectedUnit, 2)];
                else if (tool.id == 702 || tool.id == 706)
                    checkItem = selectedUnit.equipment[Hero.slotIndex(selectedUnit, 3)];
                else checkItem = selectedUnit.equipment[Hero.slotIndex(selectedUnit, equip_index)];
            }

            String showMessage = "是否确定 为 " + cardName(selectedUnit, true) + " 装备 " + Item.nameOf(tool, tool.id, this) + " ?";
            // The prompt warns about replacement only when the chosen slot is already filled.
            if (checkItem != null)
            {
                showMessage += " 将替换原先已有装备";
            }
            if (!confirmPending)
            {
                startBattle(showMessage);
            }
            else {
                battleState.detail = null;
                confirmPending = false;
                equipItem(selectedUnit, battleState.selectedItem);
                // The remaining count in the category is read right after equipping, before the
                // menu is closed. It decides whether the list is reset or the cursor steps back.
                int nCount = getBucket(Item.category(battleState.selectedItem.id, this)).size();
                closeMenu();
                resetCursor();

                if (nCount <= 0)
                {
                    battleState.refresh();

                    battleState.scrollTop = 0;
                    battleState.cursor = 0;
                    battleState.detail = null;
                }
                else {
                    battleState.cursor--;
                    if (battleState.cursor < 0)
                        battleState.cursor = 0;
                    battleState.refresh();
                }
                showDialogText("已经装备完毕", null);
            }

        }
    }

    void closeMenu() {
        popState();
        menuItems = null;

        selectedUnit = null;
    }

    void clearMessage(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
            case 53:
                message2 = null;
                break;
        }
    }

    void handleTabKey(int keyCode) {
        switch (keyCode) {
            case -7:
                popState(); // 取消
                break;
            case -1:
            case 50:
                dialogIndex--;
                // The tab screen has exactly three choices (0 to 2). The cursor wraps at both
                // ends, and choice 2 acts as "back".
                if (dialogIndex < 0) dialogIndex = 2;
                break;
            case -2:
            case 56:
                dialogIndex++;
                if (dialogIndex > 2) dialogIndex = 0;
                break;
            case -6:
            case -5:
            case 53:
                switch (dialogIndex) {
                    case 0: confirmPrimary(); break;
                    case 1: confirmSecondary(); break;
                    case 2: popState(); break; // 返回
                }
                break;
        }
    }

    void handleItemListKey(int keyCode) {
        // State 39 lists activeEvents and the other state lists dialogAnswers. The cursor and the
        // selected id come from the same list.
        int size = (screenState == 39) ? activeEvents.size() : dialogAnswers.size();
        switch (keyCode) {
            case -7:
                popState();
                break;
            case -1:
            case 50:
                menuCursor--;
                if (menuCursor < 0) menuCursor = size - 1;
                break;
            case -2:
            case 56:
                menuCursor++;
                if (menuCursor >= size) menuCursor = 0;
                break;
            case -6:
            case -5:
            case 53:
                // On an empty list, confirm does nothing, so elementAt is never reached with no
                // entries.
                if (size == 0) return;
                int id = (screenState == 39) ? ((TaskEntry) activeEvents.elementAt(menuCursor)).id
                        : ((TaskEntry) dialogAnswers.elementAt(menuCursor)).id;
                enterMode(id);
                break;
        }
    }

    void handleCarouselKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
            case 53:
                popState();
                break;
            case -3:
            case 52:
                CharacterScreen.descScroll--;
                // Left and right wrap descScroll over descLines, so descLines needs at least one
                // entry.
                if (CharacterScreen.descScroll < 0) CharacterScreen.descScroll = CharacterScreen.descLines.length - 1;
                break;
            case -4:
            case 54:
                CharacterScreen.descScroll++;
                if (CharacterScreen.descScroll >= CharacterScreen.descLines.length) CharacterScreen.descScroll = 0;
                break;
        }
    }

    void handleSkillReplaceKey(int keyCode) {
        switch (keyCode) {
            // Back pops three screen levels at once and returns past the replacement screen and
            // the two screens beneath it.
            case -7:
                popState();
                popState();
                popState();
                break;
            case -1:
            case 50:
                dialogIndex--;
                // The cursor wraps over the hero's learned skills only, 0 to skillCount-1.
                if (dialogIndex < 0) dialogIndex = selectedUnit.skillCount - 1;
                break;
            case -2:
            case 56:
                dialogIndex++;
                if (dialogIndex >= selectedUnit.skillCount) dialogIndex = 0;
                break;
            case -6:
            case -5:
            case 53: {
                // 两次确认逻辑
                int oldEffectId = selectedUnit.skills[dialogIndex][0];
                int newEffectId = battleState.selectedItem.id - 1 * Item.skillBase;
                if (!confirmPending) {
                    startBattle("是否确定将 " + cardName(selectedUnit, true) + " 的特技 " + SkillData.nameOf(oldEffectId, this) + " 替换成 " + SkillData.nameOf(newEffectId, this));
                } else {
                    // 确认后替换特技
                    confirmPending = false;
                    // The chosen slot is overwritten in place. Columns 1 and 2 are set to 1 and 0,
                    // the same way for every replaced skill.
                    selectedUnit.skills[dialogIndex][0] = newEffectId;
                    selectedUnit.skills[dialogIndex][1] = 1;
                    selectedUnit.skills[dialogIndex][2] = 0;

                    // This unwinds the same three levels as the back key before the item list is
                    // refreshed.
                    popState();
                    popState();
                    popState();
                    if (checkEffectExpired(battleState.selectedItem))
                    {
                        if (getBucket(Item.category(battleState.selectedItem.id, this)).size() <= 0)
                        {
                            battleState.refresh();

                            battleState.scrollTop = 0;
                            battleState.cursor = 0;
                            battleState.detail = null;
                        }
                        else {
                            battleState.cursor--;
                            if (battleState.cursor < 0)
                                battleState.cursor = 0;
                            battleState.refresh();
                        }
                    }

                    showDialogText("替换完成", null);
                }
            }
            break;
        }
    }

    void handleBackKey(int keyCode) {
        clearCommand();
    }

    void handleAdvanceKey(int keyCode) {

        // A depth above 1 first collapses to 1. Only a press made when depth is already 1 or less
        // calls resumeOrReturn.
        if (depth > 1)
            depth = 1;
        else {
            resumeOrReturn();
        }

        resetAction(keyCode);
    }

    // 按当前界面状态分发按键
    void dispatchKey(int keyCode) {
        // This routes a key by screenState. Most states then call resetAction. States 2 and 72 do
        // not, and state 98 calls it inside handleAdvanceKey.
        switch (screenState) {
            case 2:
                moveSprite(keyCode, activeEntity);
                break;
            case 3:
                updateScrollState(keyCode);
                resetAction(keyCode);
                break;
            case 7:
                clearMessage(keyCode);
                resetAction(keyCode);
                break;
            case 8:
                handleSoftKey(keyCode);
                resetAction(keyCode);
                break;
            case 12:
                handleKeyAction(keyCode);
                resetAction(keyCode);
                break;
            case 13:
                handleSkillReplaceKey(keyCode);
                resetAction(keyCode);
                break;
            case 16:
                getMapRenderer().handleViewKey(keyCode);
                // The map-renderer states clear activeMenu after every key.
                activeMenu = null;
                resetAction(keyCode);
                break;
            case 17:
                getMapRenderer().handleListKey(keyCode);
                activeMenu = null;
                resetAction(keyCode);
                break;
            case 18:
                getMapRenderer().handleItemKey(keyCode);
                activeMenu = null;
                resetAction(keyCode);
                break;
            case 19:
                getMapRenderer().handleSelectKey(keyCode);
                activeMenu = null;
                resetAction(keyCode);
                break;
            case 20:
                activeDialog.handleKey(keyCode);
                resetAction(keyCode);
                break;
            case 21:
            case 99:
                handleBackdropKey(keyCode);
                resetAction(keyCode);
                break;
            case 22:
                handleOptionsKey(keyCode);
                resetAction(keyCode);
                break;
            case 23:
                handleSaveKey(keyCode);
                resetAction(keyCode);
                break;
            case 24:
                handleMapKey(keyCode);
                resetAction(keyCode);
                break;
            case 25:
                resetSelection(keyCode);
                resetAction(keyCode);
                break;
            case 27:
            case 28:
                handleListKey(keyCode);
                resetAction(keyCode);
                break;
            case 29:
            case 30:
                handleMenuKey(keyCode);
                resetAction(keyCode);
                break;
            case 38:
                handleTabKey(keyCode);
                resetAction(keyCode);
                break;
            case 39:
            case 40:
                handleItemListKey(keyCode);
                resetAction(keyCode);
                break;
            case 41:
                handleCarouselKey(keyCode);
                resetAction(keyCode);
                break;
            case 72:
                Backdrop.active.handleKey(keyCode);
                break;
            case 74:
            case 75:
                battleState.handleKey(keyCode);
                resetAction(keyCode);
                break;
            case 78:
            case 79:
                Effects.handleListKey(keyCode);
                resetAction(keyCode);
                break;
            case 80:
                Effects.handleInfoKey(keyCode);
                resetAction(keyCode);
                break;
            case 84:
                OptionPanel.handleKey(keyCode, this);
                resetAction(keyCode);
                break;
            case 88:
                getMapRenderer().handleKey(keyCode);
                activeMenu = null;
                resetAction(keyCode);
                break;
            case 91:
                handleBackKey(keyCode);
                resetAction(keyCode);
                break;
            case 98:
                handleAdvanceKey(keyCode);
                break;
            default:
                break;
        }
    }

    void updateScrollState(int delta) {
        // While the message box is wider than the canvas width minus 93, a key only clamps it to
        // that width and does nothing else.
        if (messageWidth > canvas.getWidth() - 93) {
            messageWidth = canvas.getWidth() - 93;
            return;
        }
        int tl = lines[lineCursor].length();
        // charTick is set to one of two values, depending on whether the current line is still
        // being revealed or is fully shown.
        if (charIndex != tl) {
            charTick = 75;
        } else {
            charTick = 99;
        }
    }

    void scrollLeft(int delta) {
        // The move is undone if centerX would go negative.
        centerX -= delta;
        if (centerX < 0) {
            centerX += delta;
            return;
        }
        // activeEntity must be a Sprite here, or the cast throws.
        Bounds ds = Animation.frameBounds(layerFor((Sprite) activeEntity), activeEntity.action, activeEntity.frame);
        // Because - binds tighter than >>, the margin is tileWidth + ((visibleCols*tileWidth -
        // width) >> 1). With 16-px tiles, 8 columns and a 176-px canvas this is 16 + (-48 >> 1) =
        // -8.
        if (centerX + ds.x < MapData.tileWidth + ((visibleCols * MapData.tileWidth) - canvas.getWidth() >> 1)) {
            centerX += delta;
            return;
        }
        clampCamera();

        int gx1 = centerX - (visibleCols * MapData.tileWidth) / 2;
        // The backdrop scrolls only while the view's left edge (gx1) is at least one tile from
        // each side of the map.
        if (gx1 >= MapData.tileWidth && gx1 < map.columns * MapData.tileWidth - (visibleCols * MapData.tileWidth) - MapData.tileWidth) {
            int newOff = backdropX + delta;
            // Once the offset passes half the spare width, the map shifts one column left and a
            // tile width is subtracted to keep the picture in place. With a 176-px canvas, 8
            // columns of 16 px and a backdropX of 22 + 4 = 26, which is above 24, scrollCol drops
            // by one and backdropX becomes 10.
            if (newOff > (canvas.getWidth() - visibleCols * MapData.tileWidth) / 2) {
                int newCol = scrollCol - 1;
                // Column 0 is the left limit. At that column the offset is left unchanged.
                if (newCol >= 0) {
                    scrollLeft2(newCol);
                    backdropX = newOff - MapData.tileWidth;
                }
            } else {
                backdropX = newOff;
            }
        }
    }

    void scrollUp2(int delta) {
        centerY -= delta;
        if (centerY < 0) {
            centerY += delta;
            return;
        }
        Bounds ds = Animation.frameBounds(layerFor((Sprite) activeEntity), activeEntity.action, activeEntity.frame);
        // This is the vertical counterpart of the scrollLeft margin check, using rows, tileHeight
        // and canvas height.
        if (centerY + ds.y < MapData.tileHeight + ((visibleRows * MapData.tileHeight) - canvas.getHeight() >> 1)) {
            centerY += delta;
            return;
        }
        clampCamera();

        int gy1 = centerY - (visibleRows * MapData.tileHeight) / 2;
        if (gy1 >= MapData.tileHeight && gy1 < map.rows * MapData.tileHeight - (visibleRows * MapData.tileHeight) - MapData.tileHeight) {
            int newOff = scrollY + delta;
            // After a shift of one row up, scrollY loses one tile height, so the drawn picture
            // does not jump.
            if (newOff > (canvas.getHeight() - visibleRows * MapData.tileHeight) / 2) {
                int newRow = anchorIndex - 1;
                if (newRow >= 0) {
                    scrollUp(newRow);
                    scrollY = newOff - MapData.tileHeight;
                }
            } else {
                scrollY = newOff;
            }
        }
    }

    void scrollRight(int delta) {
        centerX += delta;
        // The centre may not go past the last column's left edge.
        if (centerX > map.columns * MapData.tileWidth - MapData.tileWidth) {
            centerX -= delta;
            return;
        }
        Bounds ds = Animation.frameBounds(layerFor((Sprite) activeEntity), activeEntity.action, activeEntity.frame);
        // The sprite's right edge, from frame x plus width, must stay inside the same one-tile
        // margin that scrollLeft uses on the left.
        if (centerX + ds.x + ds.width > map.columns * MapData.tileWidth - MapData.tileWidth - ((visibleCols * MapData.tileWidth) - canvas.getWidth() >> 1)) {
            centerX -= delta;
            return;
        }
        clampCamera();

        int gx1 = centerX - (visibleCols * MapData.tileWidth) / 2;
        // The band here uses > and <=, while scrollLeft uses >= and <.
        if (gx1 > MapData.tileWidth && gx1 <= map.columns * MapData.tileWidth - (visibleCols * MapData.tileWidth) - MapData.tileWidth) {
            int newOff = backdropX - delta;
            // Once the loaded columns no longer reach the right side of the centred view, the map
            // shifts one column right and a tile width is added back to the offset.
            if (newOff + viewCols * MapData.tileWidth < canvas.getWidth() - (canvas.getWidth() - visibleCols * MapData.tileWidth) / 2) {
                int newCol = scrollCol + 1;
                // The loaded window of viewCols columns must stay within map.columns, so no column
                // past the map edge is requested.
                if (newCol + viewCols <= map.columns) {
                    scrollMapColumn(newCol);
                    backdropX = newOff + MapData.tileWidth;
                }
            } else {
                backdropX = newOff;
            }
        }
    }
}
