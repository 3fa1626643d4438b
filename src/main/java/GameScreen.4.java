import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Drawable {
    static GameCanvas canvas = null;
    static Controller controller = null;
    static boolean unlimitedKeys = false;
    static int stepScale = 1;
    static long gold = 0L;
    int moveSpeed = 2;
    MapData map = new MapData();
    static String message = null;
    static int messageStyle = -1;
    // text colour components used for popup text
    static int textRed = -1;
    static int textGreen = -1;
    static int textBlue = -1;
    static String[] messageLines = null;
    static String lastText = null;
    boolean suspended = false;
    static int subMenuIndex = 0;
    int selectedIndex = 0;
    static int messageScroll = 0;
    boolean ready = false;
    static Random random = new Random();
    /**
     * The row buffer holds two more rows than the screen shows, leaving room to scroll by a tile
     * before reloading.
     */
    int bufferRows = 11;
    static int screenRows = 9;
    int viewTopRow = 0;
    int viewOffsetY = 0;
    static int frameCount = 0;
    int cameraX = 10;
    int cameraY = 10;
    int storedValue;
    int offsetX = 0;
    int offsetY = 0;
    static int state = 0;
    /**
     * -99 means no direction is held; releaseKey restores it.
     */
    int cursorDirection = -99;
    static Image arrowImage = null;
    static Image cursorImage = null;
    static Image goldIcon = null;
    boolean enabled = true;
    int[] memberStates = new int[maxMembers];
    int[] memberOrder = new int[maxMembers];
    boolean locked = false;
    Member[] party = new Member[maxMembers];
    Member[] partyBackup = new Member[maxMembers];
    static Vector stateStack = new Vector();
    StatusPanel statusPanel = null;
    String[] menuItems = null;
    int[] menuCodes = null;
    Image backgroundImage = null;
    Image overlayImage = null;
    int stepCount = 0;
    int targetIndex = 0;
    Sprite[] npcs;
    Vector eventScript = null;
    Vector currentActions = null;
    int scriptIndex = 0;
    Hero player = null;
    static int sharedCounter = 0;
    Vector flags = new Vector();
    Vector extendedFlags = new Vector();
    Vector openedChests = new Vector();
    Vector chests = new Vector();
    Chest nearbyChest = null;
    Vector triggerAreas = null;
    String[] choiceOptions = null;
    int choiceIndex = 0;
    static int difficulty = 1;
    int selectedSlot = -1;
    boolean canCrossBlocks = false;
    static int statusPage = 1;
    static int popupStep = 1;

    void scrollDown(int step) {
        cameraY += step;
        if (cameraY > map.rows * MapData.tileHeight - MapData.tileHeight) {
            // Undo the step so cameraY never passes the last row; refreshView and the buffer logic
            // are skipped.
            cameraY -= step;
            return;
        }
        // Shift binds looser than minus, so this is limit minus (screenRows*tileHeight -
        // height)/2. Example: tileHeight 16, rows 30, screenRows 9, height 128 gives 464 -
        // (144-128)/2 = 456.
        if (cameraY > map.rows * MapData.tileHeight - MapData.tileHeight - (screenRows * MapData.tileHeight - canvas.getHeight() >> 1)) {
            cameraY -= step;
            return;
        }
        refreshView();
        int top = cameraY - screenRows * MapData.tileHeight / 2;
        // The row buffer only scrolls while the view top is past the first tile and not yet within
        // one screen of the map bottom.
        if (top > MapData.tileHeight && top <= map.rows * MapData.tileHeight - screenRows * MapData.tileHeight - MapData.tileHeight) {
            int offset = viewOffsetY - step;
            if (offset + bufferRows * MapData.tileHeight < canvas.getHeight() - (canvas.getHeight() - screenRows * MapData.tileHeight) / 2) {
                // buffered rows no longer cover the screen: load the next row
                int nextRow = viewTopRow + 1;
                // Rows are reloaded only while a full buffer of bufferRows still fits in the map;
                // otherwise viewOffsetY is left as it was.
                if (nextRow + bufferRows <= map.rows) {
                    loadRows(nextRow);
                    // Dropping the old top row moves everything up one tile, so adding tileHeight
                    // keeps the drawn picture in place.
                    viewOffsetY = offset + MapData.tileHeight;
                }
            } else {
                viewOffsetY = offset;
            }
        }
    }

    int countItems(int kind, Vector vector) {
        int count = 0;
        int size = vector.size();
        for (int i = 0; i < size; i++) {
            if (((Item) vector.elementAt(i)).kind == kind) {
                count++;
            }
        }
        return count;
    }

    boolean checkFlag(int id, boolean triggered, boolean finished) {
        Vector list;
        if (id < 100) {
            list = this.flags;
        } else {
            list = extendedFlags;
        }
        int size = list.size();
        for (int i = 0; i < size; i++) {
            EventFlag flag = (EventFlag) list.elementAt(i);
            if (flag.id == id) {
                if (flag.triggered == triggered && flag.finished == finished) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Returns 1 when the box touches a blocking tile, else 0.
     */
    int checkBlocked(int x, int y, int width, int height, Sprite sprite) {
        int[][] cells = coveredTiles(x, y, width, height);
        for (int c = 0; c < cells.length; c++) {
            // cells[c][0] is a column and cells[c][1] a row. The outermost ring of tiles always
            // blocks, so no movement can reach the map border.
            if (cells[c][0] < 1 || cells[c][0] >= map.columns - 1 || cells[c][1] < 1 || cells[c][1] >= map.rows - 1) {
                return 1;
            }
            for (int layer = 0; layer < map.layers.length; layer++) {
                short tile = map.layers[layer][cells[c][0]][cells[c][1]];
                // An empty base-layer tile blocks.
                if (layer == 0 && tile == 0) {
                    return 1;
                }
                // Any non-zero tile type blocks, except type 1 when the moving sprite is the
                // player and canCrossBlocks is set.
                if (map.tileType(tile) != 0 && (sprite != player || !canCrossBlocks || map.tileType(tile) != 1)) {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Directions: -1 left, 0 up, 1 right, 2 down; any other value tests the current spot. The box
     * comes from the hero's current action and frame, and touching any NPC box returns 1 before
     * tiles are checked.
     */
    int tryMove(int direction, int distance, int x, int y, Hero hero) {
        int newX = x;
        int newY = y;
        switch (direction) {
            case -1:
                newX -= distance;
                break;
            case 0:
                newY -= distance;
                break;
            case 1:
                newX += distance;
                break;
            case 2:
                newY += distance;
                break;
            default:
                break;
        }
        Rect box = SpriteData.bounds(spriteType(hero), hero.action, hero.frame);
        int boxX = newX + box.x;
        int boxY = newY + box.y;
        if (npcs != null) {
            for (int n = 0; n < npcs.length; n++) {
                Rect npcBox = SpriteData.bounds(spriteType(npcs[n]), npcs[n].action, npcs[n].frame);
                if (overlaps(boxX, boxY, box.width, box.height, npcBox.x + npcs[n].x, npcBox.y + npcs[n].y, npcBox.width, npcBox.height)) {
                    return 1;
                }
            }
        }
        return checkBlocked(boxX, boxY, box.width, box.height, hero);
    }

    /**
     * Each direction pairs a negative key code with a MIDP number key: 54 is KEY_NUM6, 52
     * KEY_NUM4, 56 KEY_NUM8, 50 KEY_NUM2, 53 KEY_NUM5, 48 KEY_NUM0.
     */
    void handleKey(int key, Hero hero) {
        switch (key) {
            case -7:
                ScreenFlow.openSoftMenu(this);
                releaseKey(key);
                break;
            case -6:
                openPauseMenu();
                releaseKey(key);
                break;
            case -5:
            case 53:
                // A pending event script takes priority over a nearby chest on the same press.
                if (eventScript != null) {
                    runScript();
                    releaseKey(key);
                    break;
                }
                if (nearbyChest != null) {
                    openChest(nearbyChest);
                    releaseKey(key);
                }
                break;
            case -4:
            case 54:
                {
                    // stepCount rises on every press, even when the move is blocked.
                    stepCount++;
                    hero.direction = 1;
                    Hero.updateFacing(hero);
                    Hero.stepAnimation(hero);
                    int result = tryMove(1, moveSpeed * stepScale, hero.x, hero.y, hero);
                    // tryMove and checkBlocked as written return only 0 or 1.
                    if (result == 99) {
                        return;
                    }
                    if (result != 0) {
                        // blocked: try to slide along the tile edge above or below
                        Rect box = SpriteData.bounds(spriteType(hero), hero.action, hero.frame);
                        // Blocked sideways: retry from the y that puts the box top on the top edge
                        // of its current tile row, e.g. tileHeight 16, hero.y 40, box.y 4 gives
                        // (44/16)*16-4 = 28. Only the camera scroll is applied, so the hero drifts
                        // toward that row by one step per key press instead of jumping.
                        if (tryMove(1, moveSpeed * stepScale, hero.x, (hero.y + box.y) / MapData.tileHeight * MapData.tileHeight - box.y, hero) == 0) {
                            int oldX = cameraX;
                            int oldY = cameraY;
                            scrollUp(moveSpeed * stepScale);
                            // The hero moves by exactly what the camera moved, so when the scroll
                            // leaves the camera where it was, the hero stays put.
                            hero.x += oldX - cameraX;
                            hero.y -= oldY - cameraY;
                            return;
                        }
                        // Second retry aligns the box top with the row holding the box bottom,
                        // e.g. box.height 12 gives (40+4+12)/16*16-4 = 44, so the hero drifts down
                        // by one step.
                        if (tryMove(1, moveSpeed * stepScale, hero.x, (hero.y + box.y + box.height) / MapData.tileHeight * MapData.tileHeight - box.y, hero) == 0) {
                            int oldX = cameraX;
                            int oldY = cameraY;
                            scrollDown(moveSpeed * stepScale);
                            hero.x += oldX - cameraX;
                            hero.y += cameraY - oldY;
                            return;
                        }
                        return;
                    }
                    int oldX = cameraX;
                    int oldY = cameraY;
                    scrollRight(moveSpeed * stepScale);
                    hero.x += cameraX - oldX;
                    hero.y += cameraY - oldY;
                    break;
                }
            case -3:
            case 52:
                {
                    stepCount++;
                    hero.direction = -1;
                    Hero.updateFacing(hero);
                    Hero.stepAnimation(hero);
                    int result = tryMove(-1, moveSpeed * stepScale, hero.x, hero.y, hero);
                    if (result == 99) {
                        return;
                    }
                    if (result != 0) {
                        Rect box = SpriteData.bounds(spriteType(hero), hero.action, hero.frame);
                        if (tryMove(-1, moveSpeed * stepScale, hero.x, (hero.y + box.y) / MapData.tileHeight * MapData.tileHeight - box.y, hero) == 0) {
                            int oldX = cameraX;
                            int oldY = cameraY;
                            scrollUp(moveSpeed * stepScale);
                            hero.x += oldX - cameraX;
                            hero.y -= oldY - cameraY;
                            return;
                        }
                        if (tryMove(-1, moveSpeed * stepScale, hero.x, (hero.y + box.y + box.height) / MapData.tileHeight * MapData.tileHeight - box.y, hero) == 0) {
                            int oldX = cameraX;
                            int oldY = cameraY;
                            scrollDown(moveSpeed * stepScale);
                            hero.x += oldX - cameraX;
                            hero.y += cameraY - oldY;
                            return;
                        }
                        return;
                    }
                    int oldX = cameraX;
                    int oldY = cameraY;
                    scrollLeft(moveSpeed * stepScale);
                    hero.x -= oldX - cameraX;
                    hero.y += cameraY - oldY;
                    break;
                }
            case -2:
            case 56:
                {
                    stepCount++;
                    hero.direction = 2;
                    Hero.updateFacing(hero);
                    Hero.stepAnimation(hero);
                    int result = tryMove(2, moveSpeed * stepScale, hero.x, hero.y, hero);
                    if (result == 99) {
                        return;
                    }
                    if (result != 0) {
                        // blocked: try to slide along the tile edge to the left or right
                        Rect box = SpriteData.bounds(spriteType(hero), hero.action, hero.frame);
                        // Same slide as the horizontal case, but along x: the box left edge is
                        // aligned to its tile column, e.g. tileWidth 16, hero.x 40, box.x 4 gives
                        // 28.
                        if (tryMove(2, moveSpeed * stepScale, (hero.x + box.x) / MapData.tileWidth * MapData.tileWidth - box.x, hero.y, hero) == 0) {
                            int oldX = cameraX;
                            int oldY = cameraY;
                            scrollLeft(moveSpeed * stepScale);
                            hero.x -= oldX - cameraX;
                            hero.y += cameraY - oldY;
                            return;
                        }
                        if (tryMove(2, moveSpeed * stepScale, (hero.x + box.x + box.width) / MapData.tileWidth * MapData.tileWidth - box.x, hero.y, hero) == 0) {
                            int oldX = cameraX;
                            int oldY = cameraY;
                            scrollRight(moveSpeed * stepScale);
                            hero.x += cameraX - oldX;
                            hero.y += cameraY - oldY;
                            return;
                        }
                        return;
                    }
                    int oldX = cameraX;
                    int oldY = cameraY;
                    scrollDown(moveSpeed * stepScale);
                    hero.x += oldX - cameraX;
                    hero.y += cameraY - oldY;
                    break;
                }
            case -1:
            case 50:
                {
                    stepCount++;
                    hero.direction = 0;
                    Hero.updateFacing(hero);
                    Hero.stepAnimation(hero);
                    int result = tryMove(0, moveSpeed * stepScale, hero.x, hero.y, hero);
                    if (result == 99) {
                        return;
                    }
                    if (result != 0) {
                        Rect box = SpriteData.bounds(spriteType(hero), hero.action, hero.frame);
                        if (tryMove(0, moveSpeed * stepScale, (hero.x + box.x) / MapData.tileWidth * MapData.tileWidth - box.x, hero.y, hero) == 0) {
                            int oldX = cameraX;
                            int oldY = cameraY;
                            scrollLeft(moveSpeed * stepScale);
                            hero.x -= oldX - cameraX;
                            hero.y += cameraY - oldY;
                            return;
                        }
                        if (tryMove(0, moveSpeed * stepScale, (hero.x + box.x + box.width) / MapData.tileWidth * MapData.tileWidth - box.x, hero.y, hero) == 0) {
                            int oldX = cameraX;
                            int oldY = cameraY;
                            scrollRight(moveSpeed * stepScale);
                            hero.x += cameraX - oldX;
                            hero.y += cameraY - oldY;
                            return;
                        }
                        return;
                    }
                    int oldX = cameraX;
                    int oldY = cameraY;
                    scrollUp(moveSpeed * stepScale);
                    hero.x += oldX - cameraX;
                    hero.y -= oldY - cameraY;
                    break;
                }
            case 48:
                openQuickMenu();
                releaseKey(key);
                break;
            default:
                break;
        }
    }

    void openChest(Chest chest) {
        Item content = chest.item;
        // Unless unlimitedKeys is set, opening needs an item of kind 12 in getItems(0). The first
        // one found loses one use and is removed when uses reach zero. Without one, the chest
        // stays unopened.
        if (!unlimitedKeys) {
            Vector items = getItems(0);
            int size = items.size();
            Item key = null;
            for (int i = 0; i < size; i++) {
                Item candidate = (Item) items.elementAt(i);
                if (candidate.kind == 12) {
                    key = candidate;
                    break;
                }
            }
            if (key == null) {
                showMessage("\u6ca1\u6709\u94a5\u5319\uff0c\u65e0\u6cd5\u5f00\u5b9d\u7bb1\uff0c\u8bf7\u53bb\u5546\u5e97\u8d2d\u4e70");
                ScreenFlow.pushMessage(this);
                return;
            }
            key.uses--;
            if (key.uses <= 0) {
                items.removeElement(key);
                showMessage("\u94a5\u5319\u635f\u574f");
            }
        }
        String text;
        if (content == null) {
            text = "\u4ec0\u4e48\u90fd\u6ca1\u6709";
        } else {
            text = String.valueOf(String.valueOf(new StringBuffer("\u5f97\u5230 ").append(Item.nameOf(content, content.kind, this))
                    .append(" !")));
            addItem(content);
        }
        showMessage(text);
        // Chests with id -1 are never recorded; other ids are stored as decimal strings.
        if (nearbyChest.id != -1) {
            openedChests.addElement("".concat(String.valueOf(String.valueOf(nearbyChest.id))));
        }
        chests.removeElement(nearbyChest);
        nearbyChest = null;
    }

    void runScript() {
        if (eventScript != null && eventScript.size() > 0) {
            // Element 2 of the script is reset to "0" each run, and actions are read from index 4
            // onward.
            eventScript.removeElementAt(2);
            eventScript.insertElementAt("0", 2);
            scriptIndex = 4;
            currentActions = nextActions();
            if (currentActions != null) {
                // The current state is pushed as "<state>@0" only when there are actions, so the
                // stack is not grown for an empty script.
                String entry = String.valueOf(String.valueOf(state)).concat("@0");
                stateStack.addElement(entry);
                runActions(currentActions);
            }
            return;
        }
    }

    /**
     * Returns the next action list and advances scriptIndex; null once the script is used up or
     * absent. Elements from scriptIndex on must be Vectors.
     */
    Vector nextActions() {
        Vector vector = null;
        if (eventScript != null) {
            int size = eventScript.size();
            if (scriptIndex < size) {
                vector = (Vector) eventScript.elementAt(scriptIndex);
                scriptIndex++;
            }
        }
        return vector;
    }

    /**
     * Returns the direction `to` must face to look at `from`: down when `to` is above, right when
     * it is to the left. Equal distances on both axes count as horizontal.
     */
    int directionTo(Sprite from, Sprite to) {
        if (Math.abs(from.x - to.x) < Math.abs(from.y - to.y)) {
            if (to.y - from.y < 0) {
                return 2;
            }
            return 0;
        }
        if (to.x - from.x < 0) {
            return 1;
        }
        return -1;
    }

    void turnToPlayer(Hero hero) {
        if (hero == player) {
            return;
        }
        // Argument order matters: the NPC turns to face the player.
        hero.direction = directionTo(player, hero);
        Hero.resetAnimation(hero);
    }

    void runActions(Vector vector) {
        if (vector == null) {
            return;
        }
        int size = vector.size();
        for (int i = 0; i < size; i++) {
            // cancelState is checked before every action, so a cancel stops the rest of the list
            // mid-way.
            if (canvas.cancelState == 1) {
                return;
            }
            ScriptAction action = (ScriptAction) vector.elementAt(i);
            action.running = true;
            runAction(action);
        }
    }

    public void releaseKey(int key) {
        cursorDirection = -99;
        if (player != null) {
            Hero.resetAnimation(player);
        }
    }

    static void drawMessage(Graphics graphics) {
        if (message == null) {
            return;
        }
        int color = graphics.getColor();
        int boxWidth = canvas.getWidth() - 30;
        int lineHeight = GameCanvas.font.getHeight();
        // The wrapped lines are cached, so messageLines must be reset to null whenever message
        // changes, or the old wrap is drawn.
        if (messageLines == null) {
            messageLines = Util.wrapText(message, boxWidth - 30, canvas);
        }
        int textHeight = messageLines.length * lineHeight;
        int maxHeight = canvas.getHeight() - 10;
        if (textHeight > maxHeight) {
            // text taller than the screen: scrollable panel with arrows
            int panelWidth = canvas.getWidth() - 20;
            int panelX = canvas.getWidth() - panelWidth >> 1;
            int panelY = canvas.getHeight() - maxHeight >> 1;
            if (state == 78) {
                drawPanel(graphics, panelX, panelY, panelWidth, panelWidth, 0, 0, 100, -1, -1, 200, 3, 2, true);
            } else {
                drawPanel(graphics, panelX, panelY, panelWidth, maxHeight, 100, 0, 0, 200, -1, -1, 3, 2, true);
            }
            if (messageLines == null) {
                messageLines = Util.wrapText(message, panelWidth - 30, canvas);
                messageScroll = 0;
            }
            if (messageScroll > 0) {
                // frameCount/6%2 bobs the arrow one pixel every six frames.
                Util.drawImageFrame(canvas, graphics, arrowImage, panelX + (panelWidth - 14 >> 1), panelY + frameCount / 6 % 2, 14, 8, 0);
            }
            // The down arrow shows until the last line reaches the top, so messageScroll may go up
            // to length-1.
            if (messageScroll < messageLines.length - 1) {
                Util.drawImageFrame(canvas, graphics, arrowImage, panelX + (panelWidth - 14 >> 1), panelY + maxHeight - 8 - frameCount / 6 % 2, 14, 8, 1);
            }
            int visibleLines = (maxHeight - 3) / lineHeight;
            // Leftover pixels are split to centre the lines, e.g. maxHeight 310, lineHeight 14:
            // 307/14 = 21 lines, spare 13, shifted 6 down.
            int spare = maxHeight - 3 - visibleLines * lineHeight;
            graphics.setColor(255, 255, 255);
            for (int line = 0; line < visibleLines; line++) {
                if (messageScroll + line < messageLines.length) {
                    Util.drawString(canvas, graphics, messageLines[messageScroll + line], panelX + 5, panelY + 3 + line * lineHeight + spare / 2, 16777215);
                }
            }
            drawSoftKeys(graphics, true, true);
            return;
        }
        int boxY = canvas.getHeight() - (textHeight + 10) >> 1;
        int textY = boxY + 3;
        // the box grows horizontally over five frames
        if (state == 8) {
            // popupStep 1..5 sets the box to step/5 of its width, e.g. boxWidth 146 gives 29, 58,
            // 87, 116, 146. Text is drawn only at 5, and every menu opener resets the step to 1.
            drawFrame(graphics, canvas.getWidth() - boxWidth * popupStep / 5 >> 1, boxY, boxWidth * popupStep / 5, textHeight + 3);
            if (popupStep < 5) {
                popupStep++;
            }
        } else {
            drawFrame(graphics, canvas.getWidth() - boxWidth * popupStep / 5 >> 1, boxY, boxWidth * popupStep / 5, textHeight + 3);
            if (popupStep < 5) {
                popupStep++;
            }
        }
        graphics.setColor(textRed, textGreen, textBlue);
        if (popupStep == 5) {
            for (int line = 0; line < messageLines.length; line++) {
                Util.drawString(canvas, graphics, messageLines[line], canvas.getWidth() - GameCanvas.font.stringWidth(messageLines[line]) >> 1, textY, 16777215);
                textY += lineHeight;
            }
        }
        drawSoftKeys(graphics, true, true);
        Hud.paint(graphics);
        graphics.setColor(color);
    }

    void drawFlash(Graphics graphics) {
        int color = graphics.getColor();
        // Each call picks black or white at random, so the screen flickers frame to frame.
        if (Util.randomInt(random, 2) == 0) {
            graphics.setColor(0, 0, 0);
        } else {
            graphics.setColor(255, 255, 255);
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        graphics.fillRect(canvas.getWidth() - width >> 1, canvas.getHeight() - height >> 1, width, height);
        graphics.setColor(color);
    }

    void drawChoice(Graphics graphics) {
        int width = canvas.getWidth();
        int lineHeight = GameCanvas.font.getHeight();
        if (choiceOptions == null) {
            return;
        }
        if (messageLines == null) {
            if (message == null) {
                return;
            }
            messageLines = Util.wrapText(message, width - 10, canvas);
        }
        // Panel height: wrapped lines plus 15 px of padding plus one line per option.
        int textHeight = messageLines.length * lineHeight + 10;
        textHeight += 5;
        int panelHeight = textHeight + choiceOptions.length * lineHeight;
        int panelX = canvas.getWidth() - width >> 1;
        int y = canvas.getHeight() - panelHeight >> 1;
        drawPanel(graphics, panelX, y, width, panelHeight, 0, 0, 100, -1, -1, 200, 3, 3, true);
        int color = graphics.getColor();
        graphics.setColor(textRed, textGreen, textBlue);
        y += 5;
        for (int line = 0; line < messageLines.length; line++) {
            drawShadowText(graphics, messageLines[line], canvas.getWidth() - GameCanvas.font.stringWidth(messageLines[line]) >> 1, y, 16777215, 0);
            y += lineHeight;
        }
        y += 5;
        for (int option = 0; option < choiceOptions.length; option++) {
            // Subtracting 20 before halving shifts the text 10 px right, leaving room for the 20
            // px cursor at its left.
            int optionX = canvas.getWidth() - (GameCanvas.font.stringWidth(choiceOptions[option]) - 20) >> 1;
            drawShadowText(graphics, choiceOptions[option], optionX, y, 16777215, 0);
            if (option == choiceIndex) {
                // The cursor bobs one pixel every three frames.
                graphics.drawImage(cursorImage, optionX - 20 + frameCount / 3 % 2, y, 0);
            }
            y += lineHeight;
        }
        graphics.setColor(color);
    }

    void drawTriggerAreas(Graphics graphics) {
        int size = triggerAreas.size();
        for (int i = 0; i < size; i++) {
            int[] area = (int[]) triggerAreas.elementAt(i);
            // Each entry is x, y, width, height at 0..3; area[5] of 0 draws blue, anything else
            // yellow. triggerAreas must be non-null.
            if (area[5] == 0) {
                graphics.setColor(0, 0, 255);
            } else {
                graphics.setColor(255, 255, 0);
            }
            graphics.fillRect(area[0], area[1], area[2], area[3]);
        }
    }

    /**
     * True only for a recruitable member not already in the party (identity, not equals).
     */
    boolean canJoin(Member member) {
        if (member != null && member.recruitable) {
            int length = party.length;
            for (int i = 0; i < length; i++) {
                if (member == party[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    int countSlots(Member member) {
        int count = 0;
        for (int i = 0; i < member.slots.length; i++) {
            // A slot counts as empty when its first value is -1.
            if (member.slots[i][0] != -1) {
                count++;
            }
        }
        return count;
    }

    void openItemMenu(int target) {
        targetIndex = target;
        String entry = String.valueOf(String.valueOf(state)).concat("@0");
        // The "<state>@0" entry lets restoreState return to the screen that opened the menu.
        stateStack.addElement(entry);
        state = 41;
        // Clearing the cache makes the item menu rebuild its contents.
        StatusPanel.cache = null;
        popupStep = 1;
    }

    void openSystemMenu() {
        String entry = String.valueOf(String.valueOf(state)).concat("@0");
        stateStack.addElement(entry);
        state = 39;
        subMenuIndex = 0;
        popupStep = 1;
    }

    void openOptionsMenu() {
        String entry = String.valueOf(String.valueOf(state)).concat("@0");
        stateStack.addElement(entry);
        state = 40;
        subMenuIndex = 0;
        popupStep = 1;
    }

    void openStatus(Member member) {
        // The panel is reused while it exists; closeStatus drops it, so the next open creates a
        // fresh one.
        if (statusPanel == null) {
            statusPanel = new StatusPanel(this);
        }
        statusPanel.member = member;
        String entry = String.valueOf(String.valueOf(state)).concat("@0");
        stateStack.addElement(entry);
        state = 20;
        statusPanel.page = 0;
        statusPanel.value = Member.statusValue(member.typeId, this);
        statusPage = 1;
    }

    void closeStatus() {
        // statusPanel must be non-null here; openStatus has to run first.
        statusPanel.release();
        statusPanel = null;
        restoreState();
    }

    void drawMenu(Graphics graphics) {
        // State 21 draws the world behind the menu and state 99 the battle; other states draw the
        // menu alone.
        if (state == 21) {
            drawWorld(graphics);
        } else if (state == 99) {
            BattleScreen.current.paint(graphics);
        }
        // Box width comes from menuItems[0] only, so the first entry sets the width for all.
        int width = GameCanvas.font.stringWidth(menuItems[0]) + 40;
        int height = (GameCanvas.font.getHeight() + 2) * menuItems.length + 10;
        int x = canvas.getWidth() - width >> 1;
        int y = canvas.getHeight() - height >> 1;
        drawMenuList(graphics, menuItems, x, y, width, height, selectedIndex, 0);
        // The gold line sits 18 px above the menu box.
        graphics.drawImage(goldIcon, x + 2, y - 18, 0);
        drawNumber(graphics, gold, x + 20, y - 18);
        drawSoftKeys(graphics, true, true);
    }
}
