import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Drawable {
    mapData mapData = null;
    ScreenPanel activeMenu = null;
    static GameScreen instance = null;
    static GameCanvas canvas = null;
    static int animationSpeed = 1;
    static long gold = 0L;
    int moveSpeed = 2;
    TileMap map = new TileMap();
    boolean dirty = false;
    static Vector cachedItems = null;
    static String inputBuffer = null;
    static int menuCursor = 0;
    static int dialogIndex = 0;
    int pageIndex = 0;
    int selectedIndex2 = 0;
    boolean active2 = false;
    Animation animation;
    static Random random = new Random();
    static int frameCounter3 = 0;
    int moveCount = 10;
    int focusIndex = 0;
    static int screenState = 0;
    boolean confirmDone = false;
    int lastCollectTime = 0;
    static Image attackIcon = null;
    Hero activeUnit2;
    Vector units = new Vector();
    Vector activeUnits = new Vector();
    Vector battleUnits = new Vector();
    Vector dropList = new Vector();
    Vector actions = new Vector();
    int historyIndex = 0;
    int historyOffset = 0;
    int extraCount = 0;
    int centerX = 0;
    static Vector logEntries = new Vector();
    Widget widget = null;
    String[] helpEntries = null;
    String[] menuItems = null;
    Hero fusionSourceUnit = null;
    int[] cellFlags = null;
    int anchorIndex = 0;
    Actor activeEntity = null;
    static int frameCounter = 0;
    int mapId = 0;
    int pendingEvent = 0;
    static int difficulty = 1;
    int highlightIndex = -1;
    static boolean confirmPending = false;
    Animation lastTarget = null;
    boolean animating = false;
    Vector animations = new Vector();
    static int leftAnimStep = 1;
    static int barSteps = 1;
    Image bannerImage = null;
    int cursorX = 0;
    int carouselIndex = 0;
    int lastEventTime = 0;
    static String[] introLines = null;
    int scrollY2 = 10;
    int listIndex = 0;
    int depth = 5;
    int optionCount;
    Vector buffList = new Vector();
    Image manImage1 = null;
    Image manImage2 = null;
    Image enemyImage = null;
    Image extraImage = null;
    static String[] hintTexts = null;

    private static final int SCREEN_SKILLS = 0x19;
    private static final int SCREEN_SHOP = 0x1B;

    public void drawIntroText(Graphics graphics) {
        int savedColor = graphics.getColor();

        int leftMargin = 13;
        int lineHeight = GameCanvas.font.getHeight() + 5;

        // The screen is redrawn only every depth frames. In between, only the arrows are drawn
        // over the previous image.
        if((frameCounter3 % depth) != 0) {
            graphics.setColor(savedColor);
            drawArrows(graphics, true, true);
            return;
        }

        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        drawArrows(graphics, true, true);
        if(bannerImage == null) {
            int fontHeight = GameCanvas.font.getHeight();
            // Without a banner the text block is centred vertically, but starts no higher than
            // y=10. With 208 px height, 4 lines and a 16 px font it starts at 72.
            listIndex = (canvas.getHeight() - introLines.length * fontHeight) / 2;
            if(listIndex < 10) {
                listIndex = 10;
            }
        } else {
            graphics.drawImage(bannerImage, (canvas.getWidth() - bannerImage.getWidth()) / 2, 5, 0);

            listIndex = 10 + bannerImage.getHeight();
        }

        int visibleLines = (canvas.getHeight() - listIndex) / lineHeight;

        int offsetX = 0;
        // carouselIndex is the line being typed, cursorX the character within it, and
        // lastEventTime the first line shown. Lines before the current one are drawn in full, the
        // current one up to cursorX. introLines must hold at least one line.
        for(int line = 0; line <= carouselIndex - lastEventTime; ++line) {
            int unusedIndex = 0;
            int textLimit;
            if(line == carouselIndex - lastEventTime && carouselIndex != introLines.length - 1) {
                textLimit = cursorX;
            }
            else if(introLines.length == 1) {
                textLimit = cursorX;
            }
            else {
                textLimit = introLines[lastEventTime + line].length() - 1;
            }


            // Characters are spaced at twice their own width, shifted left by one "一" width. With
            // 12 px glyphs the first lands at x=12 and the second at 36.
            scrollY2 = -1 * GameCanvas.font.stringWidth("一"); // character width

            for(int ch = 0; ch <= textLimit; ++ch) {

                offsetX += 2 * GameCanvas.font.stringWidth(introLines[line + lastEventTime].substring(0 + ch, 1 + ch));

                graphics.setColor(optionCount);
                graphics.drawString(introLines[line + lastEventTime].substring(0 + ch, 1 + ch), scrollY2 + offsetX, listIndex + line * lineHeight, 0);


            }
            offsetX = 0;
        }

        // A single line stops advancing once cursorX reaches its last character.
        if(introLines.length == 1 && cursorX == introLines[0].length() - 1) {
            graphics.setColor(savedColor);

        } else {
            cursorX++;
            // On the last of several lines the cursor is held back before length-1 so it never
            // wraps. That line is drawn in full by the loop above.
            if(carouselIndex == introLines.length - 1 && introLines.length != 1 && cursorX == introLines[introLines.length - 1].length() - 1) {
                cursorX--;
            }
            if(cursorX == introLines[carouselIndex].length()) {
                cursorX = 0;
                if(carouselIndex != introLines.length - 1) {
                    carouselIndex++;
                }
                // Scrolls down one line when the typed line passes the visible area, until the
                // last line is at the bottom.
                if(carouselIndex > visibleLines - 1 && lastEventTime != introLines.length - visibleLines) {
                    lastEventTime++;
                }
            }
            drawArrows(graphics, true, true);
        }
    }

    void drawUnitPanel(Graphics graphics, Hero unit, int alpha) {
        Image image = null;
        image = getUnitImage(unit.type);
        int savedColor = graphics.getColor();
        int canvasWidth = canvas.getWidth();
        // The panel spans the full width at the bottom, 40 px plus one font line tall.
        int panelHeight = 40 + GameCanvas.font.getHeight();
        drawFramedPanel(graphics, 0, canvas.getHeight() - panelHeight, canvasWidth, panelHeight, 0, 0, 0, 0, 0, 0, 2, 2, true);
        int x = 10;
        int y = canvas.getHeight() - panelHeight + 8;
        int portraitWidth = 0;
        int portraitHeight = 0;
        int portraitX = x;
        int portraitY = y;
        int portraitGap = 5;
        int infoX = x;
        int infoY = y;
        int hpBarX = 0;
        int hpBarY = 0;
        int mpBarX = 0;
        int mpBarY = 0;
        if(image != null) {
            portraitWidth = image.getWidth();
            portraitHeight = image.getHeight();
            portraitX = x;
            portraitY = y;
            graphics.setColor(0xFFFFFF);

            graphics.fillRect(portraitX, portraitY, image.getWidth(), image.getHeight());
            // alpha -1 draws the portrait directly; any other value goes through Util.drawRegion.
            if(alpha == -1) {
                graphics.drawImage(image, portraitX, portraitY, 0);
            }
            else {
                Util.drawRegion(graphics, 2, image, portraitX, portraitY, 0, 0, image.getWidth(), image.getHeight(), 0);
            }
            graphics.setColor(0x000000);

            graphics.drawRect(portraitX, portraitY, image.getWidth(), image.getHeight());
            infoX = portraitX + image.getWidth() + 5;
        }
        int textX = 10;
        infoY = portraitY + 28;
        String nameText = Hero.getName(unit.type, this);
        drawOutlinedText(graphics, nameText, textX, infoY, 0xFFFFFF, 0);
        // The HP and MP bars start 15 px right of the name.
        int barStartX = textX + (GameCanvas.font.stringWidth(nameText) + 15);
        infoY = portraitY;
        CharacterScreen.drawStatBar(graphics, barStartX, infoY, unit.maxHp, unit.hp, true, 0xFF3300);
        infoY += 15;
        CharacterScreen.drawStatBar(graphics, barStartX, infoY, unit.maxMp, unit.mp, false, 0x0033FF);
        infoY += 15;
        int levelX = portraitX + GameCanvas.font.stringWidth(nameText) + 15;
        int equipX = levelX + drawGoldLine(graphics, unit.level, levelX, infoY + 2);
        equipX += 5;
        if(unit.equipment == null) {
            // The "no equipment" text is shown only for types 0 and 1.
            if(unit.type == 0 || unit.type == 0x01) {
                drawOutlinedText(graphics, "无装备", equipX, infoY, 0xFFFFFF, 0);
            }
        }
        else {
            Util.drawFrame(canvas, graphics, Item.getIcon(unit.equipment.id, this), equipX, infoY, 16, 16,
                      Item.getIconFrame(unit.equipment.id, this));

            graphics.drawImage(instance.iconFrame, equipX, infoY, 0);
            drawOutlinedText(graphics, Item.getName(unit.equipment, unit.equipment.id, this), equipX + 18, infoY, 0xFFFFFF, 0);
        }
        graphics.setColor(savedColor);
    }

    public final static void fillTintedRect(Graphics graphics, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) return;
        // Fully opaque colours take the plain fill path. Partly transparent ones go through an
        // ARGB buffer, and alpha 0 draws nothing. Zero or negative sizes return at once.
        if ((argb & 0xFF000000) == 0xFF000000) {
            graphics.setColor(argb);
            graphics.fillRect(x, y, w, h);
        } else if ((argb & 0xFF000000) != 0) {
            int[] rgb = new int[w * h];
            rgb[0] = argb;
            // fill the buffer by doubling the already copied part
            for (int i = 1; i < rgb.length; ) {
                // Each pass copies up to as many pixels as are already filled, clamped at the end.
                // For w=3, h=2 the passes copy 1, 2, then 2 pixels.
                int len = i;
                if (i + len > rgb.length)
                    len = rgb.length - i;
                System.arraycopy(rgb, 0, rgb, i, len);
                i += len;
            }
            graphics.drawRGB(rgb, 0, w, x, y, w, h, true);
        }
    }

    int drawGoldLine(Graphics graphics, int iconIndex, int x, int y) {
        int width = 0;

        // Draws frame 7 of attackIcon, then the number 28 px further right. Returns 28 plus what
        // drawNumber returns.
        Util.drawFrame(canvas, graphics, attackIcon, x, y, 26, 13, 7);
        width += 16 + 12;

        x += width;
        y += 2;
        return width + drawNumber(graphics, (long) iconIndex, x, y);
    }


    void initMainMenu() {
        // Pushes the state being left onto logEntries as "state@0", e.g. "21@0". The same pattern
        // precedes every screen change below.
        String stateText = String.valueOf(String.valueOf(screenState));

        String prefix = String.valueOf(String.valueOf(stateText.concat("@")));

        logEntries.addElement(prefix.concat(String.valueOf(String.valueOf(0))));
        helpEntries = new String[6];

        helpEntries[0] = "人物状态";
        helpEntries[1] = "物品仓库";
        helpEntries[2] = "查看任务";
        helpEntries[3] = "游戏设置";
        helpEntries[4] = "退出游戏";
        helpEntries[5] = "超级商店";

        screenState = 99;
        selectedIndex2 = 0;
    }

    void initFullMenu() {
        String stateText = String.valueOf(String.valueOf(screenState));

        String prefix = String.valueOf(String.valueOf(stateText.concat("@")));

        logEntries.addElement(prefix.concat(String.valueOf(String.valueOf(0))));
        Vector entries = new Vector();
        entries.addElement("人物状态");
        entries.addElement("物品仓库");
        entries.addElement("查看任务");
        // The world-map entry appears only when the map has one, so later entries sit one position
        // lower on such maps.
        if(Backdrop.getWorldMapId(mapId) != -1) {
            entries.addElement("世界地图");
        }
        entries.addElement("随身商店");
        entries.addElement("游戏存储");
        entries.addElement("游戏设置");
        entries.addElement("退出游戏");
        entries.addElement("超级商店");
        entries.addElement("游戏帮助");
        int count = entries.size();
        helpEntries = new String[count];
        for(int index = 0; index < count; ++index) {
            helpEntries[index] = (String) entries.elementAt(index);
        }

        entries.removeAllElements();
        screenState = 21;
        selectedIndex2 = 0;
        leftAnimStep = 1;
    }

    int rollDropId(int unitId) {
        int[][] dropTable = Hero.getDropTable(unitId, this); // drops
        if(dropTable == null || dropTable.length == 0) {
            return -1;
        }
        else {
            // Entries are {itemId, chance}. The first entry whose chance plus threshold exceeds
            // the roll is returned, else -1. A null or empty table also gives -1.
            int roll = Util.nextInt(random, 100);
            int threshold = 0;
            for(int index = 0; index < dropTable.length; ++index) {
                if(dropTable[index][1] + threshold > roll) {
                    return dropTable[index][0];
                }
            }
            return -1;
        }
    }

    void addItemToBag(Item item) {
        int type = Item.getCategory(item.id, this);
        Vector bucket = getBucket(type);
        bucket.addElement(item);
        Item cleared = null;
    }

    void showBattleVictory() {
        screenState = 31;
        showDialogText("战斗胜利", null);

        int unitCount = battleUnits.size();
        int goldGain = 0;
        int unusedCount = 0;
        for(int index = 0; index < unitCount; ++index) {
            // Gold is level × 2 × difficulty per unit.
            goldGain += ((Hero) battleUnits.elementAt(index)).level * 2 * difficulty;
            // Above difficulty 2 the running total is cut after every unit: tens are kept, then
            // multiplied by 7. Difficulty 3 with one level-5 unit gives 30, then 21. A second such
            // unit gives 51, then 35.
            if(difficulty > 2) {
                goldGain = (goldGain / 10) * 7;
            }

            Item cleared = null;
        }

        gold += (long) goldGain;
        showDialogText("获得金币" + String.valueOf(String.valueOf(goldGain)), null);

        for(int index = 0; index < unitCount; ++index) {
            int dropId = rollDropId(((Hero) battleUnits.elementAt(index)).type);

            Item cleared = null;
            if(dropId != -1) {
                Item item = newAgent(dropId);
                addItemToBag(item);
                showDialogText("获得物品 [" + Item.getName(item, item.id, this) + "]", null);

                Item released = null;
            }
        }
        if(dropList != null) {
            int entryCount = dropList.size();
            for(int index = 0; index < entryCount; ++index) {
                // Each entry is {index into activeUnits, exp}. Only living units get the exp.
                int[] entry = (int[]) dropList.elementAt(index);
                Hero unit = (Hero) activeUnits.elementAt(entry[0]);
                if(unit.alive) {
                    String text = "";
                    showDialogText(String.valueOf(String.valueOf(cardName(unit, true))) + " 经验增加 " + entry[1], null);

                    if(addExperience(unit, entry[1], true)) {
                    }
                }

                Hero cleared = null;

                Object released = null;
            }

        }
    }

    boolean addExperience(Hero unit, int exp, boolean showMsg) {
        unit.exp += exp;
        boolean leveledUp = false;
        // Strictly greater: reaching exactly expToNext does not level up. Each pass raises one
        // level, with HP and MP refilled.
        while(unit.exp > unit.expToNext) {
            if(unit.level < Hero.maxLevel || unit.noLevelCap) {
                Hero.levelUp(unit, true);
                unit.hp = unit.maxHp;
                unit.mp = unit.maxMp;
                if(showMsg) {
                    showDialogText(String.valueOf(String.valueOf(cardName(unit, true))) + "升级了!", null);
                }
                // Skill unlocks for type 0 happen at levels 15, 20, 30, 35, 45 and 50, and for
                // type 27 at 15, 20 and 30. They fire only when the loop lands exactly on that
                // level.
                if(unit.type == 0) {
                    if(unit.level == 15) {
                        Hero.learnSkill(unit, 1, 1);

                        showDialogText("方世玉领悟新技能【" + String.valueOf(String.valueOf(SkillData.getSkillName(1, this))) + "】", null);
                    }
                    else if(unit.level == 20) {
                        Hero.learnSkill(unit, 2, 1);

                        showDialogText("方世玉领悟新技能【" + String.valueOf(String.valueOf(SkillData.getSkillName(2, this))) + "】", null);
                    }
                    else if(unit.level == 30) {
                        Hero.learnSkill(unit, 3, 1);

                        showDialogText("方世玉领悟新技能【" + String.valueOf(String.valueOf(SkillData.getSkillName(3, this))) + "】", null);
                    }
                    else if(unit.level == 35) {
                        Hero.learnSkill(unit, 4, 1);

                        showDialogText("方世玉领悟新技能【" + String.valueOf(String.valueOf(SkillData.getSkillName(4, this))) + "】", null);
                    }
                    else if(unit.level == 45) {
                        Hero.learnSkill(unit, 5, 1);

                        showDialogText("方世玉领悟新技能【" + String.valueOf(String.valueOf(SkillData.getSkillName(5, this))) + "】", null);
                    }
                    else if(unit.level == 50) {
                        Hero.learnSkill(unit, 6, 1);

                        showDialogText("方世玉领悟新技能【" + String.valueOf(String.valueOf(SkillData.getSkillName(6, this))) + "】", null);
                    }
                }
                else if(unit.type == 27) {
                    if(unit.level == 15) {
                        Hero.learnSkill(unit, 8, 1);

                        showDialogText("雷婷婷领悟新技能【" + String.valueOf(String.valueOf(SkillData.getSkillName(8, this))) + "】", null);
                    }
                    else if(unit.level == 20) {
                        Hero.learnSkill(unit, 9, 1);

                        showDialogText("雷婷婷领悟新技能【" + String.valueOf(String.valueOf(SkillData.getSkillName(9, this))) + "】", null);
                    }
                    else if(unit.level == 30) {
                        Hero.learnSkill(unit, 10, 1);

                        showDialogText("雷婷婷领悟新技能【" + String.valueOf(String.valueOf(SkillData.getSkillName(10, this))) + "】", null);
                    }
                }


                leveledUp = true;
                continue;
            }
            // At the level cap (unless noLevelCap) the unit is added to buffList once, and the
            // loop stops with the surplus exp kept.
            if(buffList.indexOf(unit) == -1) {
                buffList.addElement(unit);


            }
            break;
        }
        return leveledUp;
    }

    void showBattleDefeat() {
        screenState = 32;
        showDialogText("战斗失败", null);
        // Loses a tenth of the gold, rounded down. The clamp keeps gold at zero or above.
        long goldLost = gold / 10;

        gold -= goldLost;
        if(gold < 0)
            gold = 0L;

        showDialogText("失去" + String.valueOf(String.valueOf(goldLost)) + "金币", null);

    }

    void openSaveMenu() {
        String stateText = String.valueOf(String.valueOf(screenState));

        String prefix = String.valueOf(String.valueOf(stateText.concat("@")));

        logEntries.addElement(prefix.concat(String.valueOf(String.valueOf(0))));
        dialogIndex = 0;
        screenState = 13;
    }

    void openEquipMenu() {
        fusionSourceUnit = null;

        String stateText = String.valueOf(String.valueOf(screenState));

        String prefix = String.valueOf(String.valueOf(stateText.concat("@")));

        logEntries.addElement(prefix.concat(String.valueOf(String.valueOf(0))));
        selectedIndex2 = 0;
        screenState = 22;
        leftAnimStep = 1;
    }

    void openSelectMenu() {
        String stateText = String.valueOf(String.valueOf(screenState));

        String prefix = String.valueOf(String.valueOf(stateText.concat("@")));

        logEntries.addElement(prefix.concat(String.valueOf(String.valueOf(0))));
        dialogIndex = 0;
        menuCursor = 0;
        // selectedIndex2 must index a unit in units.
        Hero unit = (Hero) units.elementAt(selectedIndex2);
        Vector options = new Vector();
        // The first option depends on fusionSourceUnit: this unit gives deselect, none gives
        // select, and another unit gives swap.
        if(fusionSourceUnit == unit)
            options.addElement("取消选中");
        else if(fusionSourceUnit == null)
            options.addElement("选中");
        else {
            options.addElement("选中换位");
        }

        options.addElement("状态属性");

        options.addElement("取消");
        Object cleared = null;
        menuItems = new String[options.size()];
        options.copyInto(menuItems);
        Object released = null;
        screenState = 23;
        barSteps = 1;
    }

    void openItemBagMenu() {
        String stateText = String.valueOf(String.valueOf(screenState));

        String prefix = String.valueOf(String.valueOf(stateText.concat("@")));

        logEntries.addElement(prefix.concat(String.valueOf(String.valueOf(0))));
        selectedIndex2 = 0;
        screenState = 24;
    }


    void openQuestMenu() {
        String stateText = String.valueOf(String.valueOf(screenState));

        String prefix = String.valueOf(String.valueOf(stateText.concat("@")));

        logEntries.addElement(prefix.concat(String.valueOf(String.valueOf(0))));
        selectedIndex2 = 0;
        screenState = 28;
    }

    void openStoreMenu() {
        String stateText = String.valueOf(String.valueOf(screenState));

        String prefix = String.valueOf(String.valueOf(stateText.concat("@")));

        logEntries.addElement(prefix.concat(String.valueOf(String.valueOf(0))));
        selectedIndex2 = 0;
        screenState = SCREEN_SHOP;
    }

    void openSkillMenu() {
        // The flag for the selection is read at selectedIndex2+1. When it is zero, nothing is
        // logged and the screen stays.
        int flagIndex = selectedIndex2;
        flagIndex += 1;
        if(cellFlags[flagIndex] == 0)
            return;
        else {
            String stateText = String.valueOf(String.valueOf(screenState));

            String prefix = String.valueOf(String.valueOf(stateText.concat("@")));

            logEntries.addElement(prefix.concat(String.valueOf(String.valueOf(0))));
            screenState = SCREEN_SKILLS;
        }
    }

    void selectUnit(Hero unit) {
        String stateText = String.valueOf(String.valueOf(screenState));

        String prefix = String.valueOf(String.valueOf(stateText.concat("@")));

        logEntries.addElement(prefix.concat(String.valueOf(String.valueOf(0))));
        activeUnit2 = unit;
        unit.useCount++;
        pendingEvent = 0;
        screenState = 36;
    }

    void setInitialGold() {
        gold = 2000L;
    }

    void clearMoveHistory() {
        // Reuses the existing vector when there is one.
        if(actions != null) {
            actions.removeAllElements();
        }
        else {
            actions = new Vector();
        }
        historyIndex = 0;
        historyOffset = 0;
        extraCount = 0;
    }

    void tickAllUnits() {
        int count = units.size();
        for(int index = 0; index < count; ++index) {
            Hero unit = (Hero) units.elementAt(index);
            // One more than the gap, because addExperience levels up only while exp is strictly
            // greater than expToNext. With exp 40 and expToNext 100 it adds 61, giving 101.
            int missingExp = unit.expToNext - unit.exp + 1;
            addExperience(unit, missingExp, false);
        }
    }

    Image getUnitImage(int type) {
        switch(type) {
            // Only types 0, 0x1B and 0x08 have portraits. Others return null, and the panel then
            // skips the portrait.
            case 0:
                manImage1 = Util.loadImage(manImage1, "/attack/man1.png");
                return manImage1;
            case 0x1B:
                manImage2 = Util.loadImage(manImage2, "/attack/man2.png");

                return manImage2;
            case 0x08:
                enemyImage = Util.loadImage(enemyImage, "/attack/e.png");

                return enemyImage;
        }
        return null;
    }

    void releaseImages() {
        // Cleared fields are passed to Util.loadImage as null on the next getUnitImage call.
        manImage1 = null;
        manImage2 = null;
        enemyImage = null;
        extraImage = null;
    }

    static void loadHintTexts(GameCanvas canvas) {
        String hintTxt = canvas.readText("/option/hinttxt.txt");
        int pos = 0;
        int searchStart = 0;
        int unusedIndex = 0;
        pos = hintTxt.indexOf("@count=", searchStart);
        pos = hintTxt.indexOf("=", pos);

        // The file must hold "@count=N" followed by N "@hinttxt=" lines, each ended by CRLF. A
        // non-numeric count throws NumberFormatException. Each search starts where the previous
        // one ended.
        String countText = String.valueOf(String.valueOf(hintTxt.substring(pos + 1, hintTxt.indexOf("\r\n", pos))));
        int count = Integer.parseInt(countText);
        hintTexts = new String[count];
        for(int index = 0; index < count; ++index) {
            pos = hintTxt.indexOf("@hinttxt=", pos);
            pos = hintTxt.indexOf("=", pos);
            String hint = String.valueOf(String.valueOf(hintTxt.substring(pos + 1, hintTxt.indexOf("\r\n", pos))));

            hintTexts[index] = hint;
        }
    }

    boolean isValidCell2(int x, int y) {
        // Both bounds are inclusive: maxX and maxY are valid cells.
        if(x < 0 || x > map.maxX || y < 0 || y > map.maxY) {
            return false;
        }
        return true;
    }

    void recordMoveHistory() {
        if(activeEntity == null) {
            return;
        }
        if(!isValidCell2(activeEntity.tileX, activeEntity.tileY)) {
            return;
        }
        // Trail entries are {tileX, tileY, direction}.
        if(activeEntity.trail.size() <= 0) {
            int[] step = new int[3];
            step[0] = activeEntity.tileX;

            step[1] = activeEntity.tileY;

            step[2] = activeEntity.direction;

            activeEntity.trail.addElement(step);
        }
        else {
            int[] lastStep = (int[]) activeEntity.trail.elementAt(activeEntity.trail.size() - 1);
            // If the leader has not changed tile, no step is recorded and followers are only
            // refreshed in place.
            if(lastStep[0] == activeEntity.tileX && lastStep[1] == activeEntity.tileY) {
                int count = animations.size();
                for(int index = 0; index < count; ++index) {
                    Actor.refresh((Actor) animations.elementAt(index));
                }
                return;
            }
            int[] step = new int[3];
            step[0] = activeEntity.tileX;

            step[1] = activeEntity.tileY;

            step[2] = activeEntity.direction;

            activeEntity.trail.addElement(step);
        }
        // Once the leader's trail holds 5 steps, its oldest step is handed down the chain in
        // animations order. Each follower moves onto the step it receives and records its own
        // previous tile. It passes its oldest step on only when its own trail has also reached 5,
        // so followers behind one with a shorter trail do not move this call.
        if(activeEntity.trail.size() >= 5) {
            // each follower moves into the oldest recorded step of the one ahead of it
            int[] oldest = (int[]) activeEntity.trail.elementAt(0);
            activeEntity.trail.removeElementAt(0);
            int count = animations.size();
            for(int index = 0; index < count; ++index) {
                Actor follower = (Actor) animations.elementAt(index);
                int prevX = follower.tileX;
                int prevY = follower.tileY;
                int prevDirection = follower.direction;
                follower.tileX = oldest[0];
                follower.tileY = oldest[1];
                follower.direction = oldest[2];
                Actor.updatePosition(follower);
                Actor.updateFrame(follower);
                int[] step = new int[3];
                step[0] = prevX;

                step[1] = prevY;

                step[2] = prevDirection;

                follower.trail.addElement(step);
                if(follower.trail.size() < 5) {
                    return;
                }
                oldest = (int[]) follower.trail.elementAt(0);
                follower.trail.removeElementAt(0);
            }
        }
    }

    boolean containsAnimation(Sprite anim) {
        if(animations.indexOf(anim) == -1) {
            return false;
        }
        return true;
    }

    void addAnimation(int x, int y, int col, int row, int w) {
        int startY = y;
        int startCol = col;
        int width = w;
        // Speed is moveSpeed × animationSpeed, 2 with the defaults. row becomes the actor's
        // direction.
        int speed = moveSpeed * animationSpeed;
        int startX = x;
        Actor created = new Actor(this, startY, startCol, width, speed, startX, startX, 1);

        Actor actor = created;

        created.direction = row;
        Actor.refresh(actor);
        animations.addElement(actor);
    }

    mapData getMenuBuilder() {
        // Created on first use and kept for this screen.
        if(mapData == null) {
            mapData = new mapData(this);
        }
        return mapData;
    }

    ScreenPanel getMapRenderer() {
        if(activeMenu == null) {
            activeMenu = new ScreenPanel(this, canvas);
        }
        return activeMenu;
    }
}
