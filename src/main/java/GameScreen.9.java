import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Screen {
    static GameCanvas canvas = null;
    int mapRows = 26;
    static int frameCount;
    static long gold = 0L;
    MapData map = new MapData();
    Image mapImage = null;
    int initPlace = 0;
    boolean dirty = false;
    boolean active2 = false;
    int tileSize = 16;
    static Random random = new Random();
    int viewCols = 10;
    int viewRows = 11;
    static int visibleCols = 8;
    static int visibleRows = 9;
    int scrollCol = 0;
    int cameraX = 0;
    int scrollY = 0;
    int capacity;
    int cropX;
    int cropY;
    int cursorX = 0;
    static int screenState = 0;
    String message = "";
    int messageWidth = 0;
    int charIndex;
    static String[] lines = null;
    static int lineCursor = 0;
    int charTick = 0;
    Sprite activeObject = null;
    static Image panelCornerImage = null;
    static Image cornerTopImage = null;
    static Image borderTopImage = null;
    static Image borderSideImage = null;
    static Image cornerBottomImage = null;
    static Image borderBottomImage = null;
    static Image sideBorderImage = null;
    static Image topBorderImage = null;
    static Image backgroundImage = null;
    static Image background2Image = null;
    Image backgroundImage2 = null;
    static Image cursorImage = null;
    static Image buttonsImage = null;
    int[] costCounts = new int[costSlots];
    boolean selecting = false;
    Hero selectedHero = null;
    Vector units = new Vector();
    int currentIndex = 0;
    static Vector logEntries = new Vector();
    static Unit currentCommand = null;
    Npc activeEntity = null;
    static int frameCounter = 0;
    Vector activeEvents = new Vector();
    Vector dialogAnswers = new Vector();
    static int reputation = 0;
    boolean flashOn = false;
    Vector animations = new Vector();
    int hoverIndex = -1;
    /**
     * canvas is static and read during construction, so it must be set before any GameScreen is
     * created.
     */
    int panelWidth = canvas.getWidth() - 10;

    // Redraws the map row that becomes visible after scrolling down.
    void scrollDown2(int newCameraX) {
        cameraX = newCameraX;
        Graphics graphics = mapImage.getGraphics();
        int pad = 0;
        int half = viewRows - visibleRows >> 1;

        // Buffer columns before cropX hold the right end of the view. For example, with viewCols
        // 10 and cropX 3, buffer columns 0 to 2 hold map columns scrollCol+7 to scrollCol+9, and
        // columns 3 to 9 hold scrollCol+0 to scrollCol+6.
        for(int col = 0; col < cropX; ++col) {
            for(int row = 0; row < 1; ++row) {
                map.drawTile(graphics, col * MapData.tileWidth, cropY * MapData.tileHeight, col + scrollCol + (viewCols - cropX), viewRows - 1 + cameraX);
            }
        }

        for(int col = cropX; col < viewCols; ++col) {
            for(int row = 0; row < 1; ++row) {
                map.drawTile(graphics, col * MapData.tileWidth, cropY * MapData.tileHeight, col - cropX + scrollCol, viewRows - 1 + cameraX);
            }
        }

        ++cropY;
        // cropY only ever reaches viewRows here, so this wraps it back to the first buffer row.
        if (cropY % viewRows == 0) {
            cropY = 0;
        }

    }

    // Redraws the map column that becomes visible after scrolling left.
    void scrollLeft2(int scrollCol) {
        this.scrollCol = scrollCol;
        --cropX;
        if (cropX < 0) {
            cropX = viewCols - 1;
        }

        Graphics graphics = mapImage.getGraphics();
        int half = viewCols - visibleCols >> 1;
        int zero = 0;

        for(int col = 0; col < 1; ++col) {
            // Rows before cropY hold the lower part of the view. For example, with viewRows 11 and
            // cropY 4, buffer rows 0 to 3 take map rows cameraX+7 to cameraX+10.
            for(int row = 0; row < cropY; ++row) {
                map.drawTile(graphics, cropX * MapData.tileWidth, row * MapData.tileHeight, this.scrollCol, row + cameraX + (viewRows - cropY));
            }
        }

        for(int col = 0; col < 1; ++col) {
            for(int row = cropY; row < viewRows; ++row) {
                map.drawTile(graphics, cropX * MapData.tileWidth, row * MapData.tileHeight, this.scrollCol, row - cropY + cameraX);
            }
        }

    }

    // Redraws the map row that becomes visible after scrolling up.
    void scrollUp(int newCameraX) {
        cameraX = newCameraX;
        --cropY;
        if (cropY < 0) {
            cropY = viewRows - 1;
        }

        Graphics graphics = mapImage.getGraphics();
        int half = viewRows - visibleRows >> 1;
        int zero = 0;

        for(int col = 0; col < cropX; ++col) {
            for(int row = 0; row < 1; ++row) {
                map.drawTile(graphics, col * MapData.tileWidth, cropY * MapData.tileHeight, col + scrollCol + (viewCols - cropX), cameraX);
            }
        }

        for(int col = cropX; col < viewCols; ++col) {
            for(int row = 0; row < 1; ++row) {
                map.drawTile(graphics, col * MapData.tileWidth, cropY * MapData.tileHeight, col - cropX + scrollCol, cameraX);
            }
        }

    }

    static void resetStage() {
        screenState = 2;
    }

    /**
     * sprite must be non-null, because its charId is read first. The message is wrapped into lines
     * once and then cleared. lineCursor and charIndex restart at zero, so the text is shown again
     * from its beginning.
     */
    void showMessage(String text, Sprite sprite, boolean flag) {
        backgroundImage2 = null;
        activeObject = sprite;
        backgroundImage2 = getTileImage(sprite.charId);
        messageWidth = canvas.getWidth();
        // When the text contains this marker, the whole text is replaced by one of five fixed
        // lines picked at random.
        if (text != null && text.indexOf("随机对白") != -1) {
            switch(Drawing.randomInt(random, 5)) {
                case 0:
                    text = "让我来看看你到底多厉害！";
                    break;
                case 1:
                    text = "你想从我这里过吗？那是在做梦";
                    break;
                case 2:
                    text = "遇到我算你倒霉！";
                    break;
                case 3:
                    text = "我今天心情不好，找人打架！";
                    break;
                case 4:
                    text = "要想过此路，留下买路财！";
            }
        }

        if (activeObject != null) {
            Npc.setState((Npc)sprite, 3);
        }

        message = text;
        if (flag) {
            // Logged before screenState is set to 3, so the entry records the state that was
            // active when the message opened.
            String entry = String.valueOf(String.valueOf(screenState)).concat("@0");
            logEntries.addElement(entry);
        }

        charTick = 0;
        charIndex = 0;
        lines = null;
        int width = canvas.getWidth() - 14;
        if (lines == null) {
            // Example: a 176-pixel canvas gives width 162. The wrap limit is then 324 minus the
            // width of one wide glyph.
            lines = Drawing.wrapText(message, width * 2 - GameCanvas.font.stringWidth("一"), canvas);
            lineCursor = 0;
            charIndex = 0;
            message = null;
        }

        // Set last, once lines is ready, so the message state never sees an unwrapped text.
        screenState = 3;
    }

    /**
     * The sizes are used as absolute values. One is taken off because drawRect covers width+1 by
     * height+1 pixels, so the outer frame spans exactly |w| by |h|.
     */
    static void drawFramedPanel(Graphics graphics, int x, int y, int w, int h, int extra5, int extra6, int extra7, int extra8, int extra9, int extra10, int extra11, int extra12, boolean flag) {
        int width = Math.abs(w);
        int height = Math.abs(h);
        --width;
        --height;
        graphics.setColor(13873762);
        graphics.fillRect(x, y, width, height);
        // A background is centred only if it is strictly smaller than the panel in both
        // directions. background2Image is tried first, and if neither fits only the flat fill
        // remains.
        if (background2Image.getWidth() < width && background2Image.getHeight() < height) {
            graphics.drawImage(background2Image, x + (width - background2Image.getWidth() >> 1), y + (height - background2Image.getHeight() >> 1), 0);
        } else if (backgroundImage.getWidth() < width && backgroundImage.getHeight() < height) {
            graphics.drawImage(backgroundImage, x + (width - backgroundImage.getWidth() >> 1), y + (height - backgroundImage.getHeight() >> 1), 0);
        }

        int color = graphics.getColor();
        graphics.setColor(9132090);
        graphics.drawRect(x, y, width, height);
        // Three nested outlines are drawn, inset by 1, 2 and 4 pixels from the outer one.
        ++x;
        ++y;
        width -= 2;
        height -= 2;
        graphics.setColor(12159301);
        graphics.drawRect(x, y, width, height);
        ++x;
        ++y;
        width -= 2;
        height -= 2;
        graphics.setColor(9132090);
        graphics.drawRect(x, y, width, height);
        x += 2;
        y += 2;
        width -= 4;
        height -= 4;
        graphics.setColor(9132090);
        graphics.drawRect(x, y, width, height);
        --x;
        --y;
        width += 3;
        height += 3;
        // One corner image serves all four corners, drawn with transform codes 0, 2, 1 and 3.
        Drawing.drawRegion(graphics, panelCornerImage, 0, 0, panelCornerImage.getWidth(), panelCornerImage.getHeight(), 0, x - 4, y - 4, 0);
        Drawing.drawRegion(graphics, panelCornerImage, 0, 0, panelCornerImage.getWidth(), panelCornerImage.getHeight(), 2, x + width + 4 - panelCornerImage.getWidth(), y - 4, 0);
        Drawing.drawRegion(graphics, panelCornerImage, 0, 0, panelCornerImage.getWidth(), panelCornerImage.getHeight(), 1, x - 4, y + height - panelCornerImage.getHeight() + 4, 0);
        Drawing.drawRegion(graphics, panelCornerImage, 0, 0, panelCornerImage.getWidth(), panelCornerImage.getHeight(), 3, x + width + 4 - panelCornerImage.getWidth(), y + height + 4 - panelCornerImage.getHeight(), 0);
        graphics.setColor(color);
    }

    /**
     * Draws the same frame as drawFramedPanel, step for step.
     */
    static void drawFramedPanelAlt(Graphics graphics, int x, int y, int w, int h, int extra5, int extra6, int extra7, int extra8, int extra9, int extra10, int extra11, int extra12, boolean flag) {
        int width = Math.abs(w);
        int height = Math.abs(h);
        --width;
        --height;
        graphics.setColor(13873762);
        graphics.fillRect(x, y, width, height);
        if (background2Image.getWidth() < width && background2Image.getHeight() < height) {
            graphics.drawImage(background2Image, x + (width - background2Image.getWidth() >> 1), y + (height - background2Image.getHeight() >> 1), 0);
        } else if (backgroundImage.getWidth() < width && backgroundImage.getHeight() < height) {
            graphics.drawImage(backgroundImage, x + (width - backgroundImage.getWidth() >> 1), y + (height - backgroundImage.getHeight() >> 1), 0);
        }

        int color = graphics.getColor();
        graphics.setColor(9132090);
        graphics.drawRect(x, y, width, height);
        ++x;
        ++y;
        width -= 2;
        height -= 2;
        graphics.setColor(12159301);
        graphics.drawRect(x, y, width, height);
        ++x;
        ++y;
        width -= 2;
        height -= 2;
        graphics.setColor(9132090);
        graphics.drawRect(x, y, width, height);
        x += 2;
        y += 2;
        width -= 4;
        height -= 4;
        graphics.setColor(9132090);
        graphics.drawRect(x, y, width, height);
        --x;
        --y;
        width += 3;
        height += 3;
        Drawing.drawRegion(graphics, panelCornerImage, 0, 0, panelCornerImage.getWidth(), panelCornerImage.getHeight(), 0, x - 4, y - 4, 0);
        Drawing.drawRegion(graphics, panelCornerImage, 0, 0, panelCornerImage.getWidth(), panelCornerImage.getHeight(), 2, x + width + 4 - panelCornerImage.getWidth(), y - 4, 0);
        Drawing.drawRegion(graphics, panelCornerImage, 0, 0, panelCornerImage.getWidth(), panelCornerImage.getHeight(), 1, x - 4, y + height - panelCornerImage.getHeight() + 4, 0);
        Drawing.drawRegion(graphics, panelCornerImage, 0, 0, panelCornerImage.getWidth(), panelCornerImage.getHeight(), 3, x + width + 4 - panelCornerImage.getWidth(), y + height + 4 - panelCornerImage.getHeight(), 0);
        graphics.setColor(color);
    }

    static void drawFrameBorder(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(15982269);
        graphics.fillRect(x, y, w, h);

        byte index;
        // Whole 26-pixel tiles are laid from the left. The last one is drawn again flush with the
        // right edge, so a width that is not a multiple of 26 is still covered to the end. A width
        // under 26 gets no top tiles.
        for(index = 0; index < w / 26; ++index) {
            graphics.drawImage(borderTopImage, x + index * 26, y - 25, 0);
            if (index == w / 26 - 1) {
                graphics.drawImage(borderTopImage, x + w - 26, y - 25, 0);
            }
        }

        // Side tiles are 24 pixels tall and use the same flush-end repeat. Each tile is drawn on
        // the left and again at x+w through transform 2.
        for(index = 0; index < h / 24; ++index) {
            graphics.drawImage(borderSideImage, x - 7, y + 24 * index, 0);
            Drawing.drawRegion(graphics, borderSideImage, 0, 0, borderSideImage.getWidth(), borderSideImage.getHeight(), 2, x + w, y + 24 * index, 0);
            if (index == h / 24 - 1) {
                graphics.drawImage(borderSideImage, x - 7, y + h - 24, 0);
                Drawing.drawRegion(graphics, borderSideImage, 0, 0, borderSideImage.getWidth(), borderSideImage.getHeight(), 2, x + w, y + h - 24, 0);
            }
        }

        graphics.drawImage(cornerTopImage, x - 26, y - 26, 0);
        Drawing.drawRegion(graphics, cornerTopImage, 0, 0, cornerTopImage.getWidth(), cornerTopImage.getHeight(), 2, x + w, y - 26, 0);

        // Bottom tiles are 28 pixels wide, with the same flush-end repeat.
        for(index = 0; index < w / 28; ++index) {
            graphics.drawImage(borderBottomImage, x + index * 28, y + h, 0);
            if (index == w / 28 - 1) {
                graphics.drawImage(borderBottomImage, x + w - 28, y + h, 0);
            }
        }

        graphics.drawImage(cornerBottomImage, x - 12, y + h, 0);
        Drawing.drawRegion(graphics, cornerBottomImage, 0, 0, cornerBottomImage.getWidth(), cornerBottomImage.getHeight(), 2, x + w, y + h, 0);
    }

    static void drawBorderStrip(Graphics graphics, int x, int y, int w, int h) {
        // A short strip is raised to 25 pixels so that at least one 25-pixel side piece fits.
        if (h < 22) {
            h = 25;
        }

        graphics.setColor(15982269);
        graphics.fillRect(x, y, w, h);

        byte index;
        for(index = 0; index < w / 24; ++index) {
            graphics.drawImage(topBorderImage, x + index * 24, y - 3, 0);
            Drawing.drawRegion(graphics, topBorderImage, 0, 0, topBorderImage.getWidth(), topBorderImage.getHeight(), 1, x + index * 24, y + h, 0);
            if (index == w / 24 - 1) {
                graphics.drawImage(topBorderImage, x + w - 24, y - 3, 0);
                Drawing.drawRegion(graphics, topBorderImage, 0, 0, topBorderImage.getWidth(), topBorderImage.getHeight(), 1, x + w - 24, y + h, 0);
            }
        }

        for(index = 0; index < h / 25; ++index) {
            // Side pieces are the 12 by 25 region of sideBorderImage starting 14 pixels down.
            Drawing.drawRegion(graphics, sideBorderImage, 0, 14, 12, 25, 0, x - 12, y + index * 25, 0);
            Drawing.drawRegion(graphics, sideBorderImage, 0, 14, 12, 25, 2, x + w, y + index * 25, 0);
            if (index == h / 25 - 1) {
                Drawing.drawRegion(graphics, sideBorderImage, 0, 14, 12, 25, 0, x - 12, y + h - 25, 0);
                Drawing.drawRegion(graphics, sideBorderImage, 0, 14, 12, 25, 2, x + w, y + h - 25, 0);
            }
        }

        Drawing.drawRegion(graphics, sideBorderImage, 0, 0, sideBorderImage.getWidth(), sideBorderImage.getHeight(), 0, x - 12, y - 14, 0);
        Drawing.drawRegion(graphics, sideBorderImage, 0, 0, sideBorderImage.getWidth(), sideBorderImage.getHeight(), 2, x + w, y - 14, 0);
        Drawing.drawRegion(graphics, sideBorderImage, 0, 0, sideBorderImage.getWidth(), sideBorderImage.getHeight(), 1, x - 12, y + h - 25, 0);
        Drawing.drawRegion(graphics, sideBorderImage, 0, 0, sideBorderImage.getWidth(), sideBorderImage.getHeight(), 3, x + w, y + h - 25, 0);
    }

    // Fills the rectangle with horizontal bands, darkening each colour channel by step down to its end value.
    static void fillGradientRect(Graphics graphics, int x, int y, int w, int h, int r, int g, int b, int r1, int g2, int b2, int step, int stripWidth, boolean defaultColors) {
        // The caller's colour is restored at the end.
        int color = graphics.getColor();
        // defaultColors replaces both the start and end colours given by the caller.
        if (defaultColors) {
            r1 = 0;
            g2 = 85;
            b2 = 115;
            r = 0;
            g = 157;
            b = 187;
        }

        int curR = r;
        int curG = g;
        int curB = b;
        int remainder = h % stripWidth;
        int bandCount = h / stripWidth;

        for(int band = 0; band < bandCount; ++band) {
            graphics.setColor(curR, curG, curB);
            graphics.fillRect(x, y + band * stripWidth, w, stripWidth);
            if (b2 >= 0) {
                curB -= step;
                if (curB < b2) {
                    curB = b2;
                }
            }

            if (r1 >= 0) {
                curR -= step;
                if (curR < r1) {
                    curR = r1;
                }
            }

            if (g2 >= 0) {
                curG -= step;
                if (curG < g2) {
                    curG = g2;
                }
            }
        }

        // The remainder strip uses the colour already stepped past the last band.
        graphics.fillRect(x, y + bandCount * stripWidth, w, remainder);
        graphics.setColor(color);
    }

    static void loadImages() {
        panelCornerImage = Drawing.loadImage(panelCornerImage, "/j.png");
        cornerTopImage = Drawing.loadImage(cornerTopImage, "/1.png");
        borderTopImage = Drawing.loadImage(borderTopImage, "/2.png");
        borderSideImage = Drawing.loadImage(borderSideImage, "/3.png");
        cornerBottomImage = Drawing.loadImage(cornerBottomImage, "/4.png");
        borderBottomImage = Drawing.loadImage(borderBottomImage, "/5.png");
        sideBorderImage = Drawing.loadImage(sideBorderImage, "/6.png");
        topBorderImage = Drawing.loadImage(topBorderImage, "/7.png");
        panelCornerImage = Drawing.loadImage(panelCornerImage, "/j.png");
        buttonsImage = Drawing.loadImage(buttonsImage, "/buttons.png");
        cursorImage = Drawing.loadImage(cursorImage, "/finger.png");
    }

    void showEvent(Notice notice, Sprite sprite) {
        currentCommand = notice;
        activeObject = sprite;
        // Two spaces are appended to the text. Passing false to showMessage keeps this message out
        // of logEntries.
        String text = String.valueOf(String.valueOf(notice.text)).concat("  ");
        if (notice.faceSprite) {
            faceSprite((Npc)sprite);
        }

        flashOn = notice.keepOpen;
        showMessage(text, sprite, false);
    }

    void finishAction(Action action) {
        action.target.bgImage2 = action.image;
        releaseCallback(action);
        advanceQueue();
    }

    void handleMove(Unit unit) {
        startMove(((MoveOrder)unit).targetX, ((MoveOrder)unit).targetY, unit);
    }

    void handleUseItem(Unit unit) {
        int amount = ((ItemEntry)unit).amount;
        Sprite sprite = ((ItemEntry)unit).npc;
        Npc.setState((Npc)sprite, amount);
        faceSprite((Npc)sprite);
        releaseCallback(unit);
        // Queues a follow-up stage step for the same NPC. That step sets screenState to 86.
        handleSetStage(new ItemEntry(15, 30, (Npc)sprite));
    }

    void handleMoveTo(Unit unit) {
        Npc npc = (Npc)((ItemEntry)unit).npc;
        npc.gotoIndex = ((ItemEntry)unit).amount;
        Npc.refresh(npc);
        releaseCallback(unit);
        advanceQueue();
    }

    void handleSetStage(Unit unit) {
        Npc.setStateWith((Npc)((ItemEntry)unit).npc, ((ItemEntry)unit).amount, unit);
        screenState = 86;
    }

    void handleShowText(Unit unit) {
        queueMessage(((Notice)unit).text);
        releaseCallback(unit);
        advanceQueue();
    }

    /**
     * The hero joins units before the dialog opens. Like the other dialog handlers, this one does
     * not call advanceQueue.
     */
    void handleJoinTeam(ItemEntry entry) {
        Hero hero = entry.hero;
        units.addElement(hero);
        Notice notice = new Notice(7, String.valueOf(String.valueOf(cardName(hero, true))).concat("加入队伍!"), null);
        showDialogText(notice.text, notice);
        notice = null;
        releaseCallback((Unit)entry);
    }

    void handleGainReputation(ItemEntry unit) {
        int count = unit.amount;
        reputation += count;
        // Reputation never drops below zero. The notice shows the clamped total.
        if (reputation < 0) {
            reputation = 0;
        }

        releaseCallback((Unit)unit);
        unit = null;
        Notice notice;
        if (count >= 0) {
            notice = new Notice(7, String.valueOf(String.valueOf((new StringBuffer("增加 ")).append(count).append("声望!当前为 ").append(reputation))), null);
        } else {
            notice = new Notice(7, String.valueOf(String.valueOf((new StringBuffer("减少 ")).append(count).append("声望!当前为 ").append(reputation))), null);
        }

        showDialogText(notice.text, notice);
        notice = null;
    }

    void handleGainGold(ItemEntry unit) {
        int count = unit.amount;
        // gold is a long, so each int amount is widened before it is added.
        gold += (long)count;
        releaseCallback((Unit)unit);
        Notice notice = new Notice(7, String.valueOf(String.valueOf((new StringBuffer("得到 ")).append(count).append("金币 !"))), null);
        showDialogText(notice.text, notice);
        notice = null;
    }

    void handleGainItem(ItemEntry unit) {
        int count = unit.amount;
        addItemToBag(newAgent(count));
        releaseCallback((Unit)unit);
        Notice notice = new Notice(7, String.valueOf(String.valueOf((new StringBuffer("得到 ")).append(Item.describe(null, count, this)).append(" !"))), null);
        showDialogText(notice.text, notice);
        notice = null;
    }

    // Task ids below 100 go to the first list, the rest to the second.
    void handleAcceptTask(ItemEntry unit) {
        int count = unit.amount;
        TaskEntry questItem = new TaskEntry(this, count);
        if (count < 100) {
            activeEvents.addElement(questItem);
        } else {
            dialogAnswers.addElement(questItem);
        }

        questItem = null;
        releaseCallback((Unit)unit);
        Notice notice = new Notice(7, String.valueOf(String.valueOf((new StringBuffer("接受了 [")).append(TaskEntry.describe(count, this)).append("] 任务,0键可以查看任务清单"))), null);
        showDialogText(notice.text, notice);
        notice = null;
    }

    void handleSetPosition(ItemEntry unit) {
        int gotoIndex = unit.amount;
        int facing = unit.facing;
        int speed = unit.speed;
        Npc npc = (Npc)unit.npc;
        npc.gotoIndex = gotoIndex;
        Npc.refresh(npc);
        npc.facing = facing;
        npc.speed = speed;
        // When the moved NPC is the active entity, every NPC in animations is placed on the same
        // spot with the same facing and speed. Paths are cleared so nobody keeps walking toward an
        // old target.
        if (npc == activeEntity) {
            activeEntity.path.removeAllElements();
            int size = animations.size();

            for(int i = 0; i < size; ++i) {
                Npc other = (Npc)animations.elementAt(i);
                other.path.removeAllElements();
                other.gotoIndex = gotoIndex;
                Npc.refresh(other);
                other.facing = facing;
                other.speed = speed;
            }
        }

        releaseCallback((Unit)unit);
        advanceQueue();
    }

    String getDefaultText(int index) {
        return "";
    }

    /**
     * The queue is released and advanced before the map transition to initPlace starts.
     */
    void handleReturn(Unit unit) {
        releaseCallback(unit);
        advanceQueue();
        startMapTransition(null, initPlace);
    }

    void handleLoseItem(ItemEntry unit) {
        int id = unit.amount;
        removeFirstById(getBucket(Item.create(id, this)), id);
        releaseCallback((Unit)unit);
        Notice notice = new Notice(5, String.valueOf(String.valueOf((new StringBuffer("失去 ")).append(Item.describe(null, id, this)).append(" !"))), null);
        showDialogText(notice.text, notice);
        notice = null;
    }

    void handleRemoveItem(ItemEntry unit) {
        int id = unit.amount;
        removeItemsById(getBucket(Item.create(id, this)), id);
        releaseCallback((Unit)unit);
        Notice notice = new Notice(5, String.valueOf(String.valueOf((new StringBuffer("失去 ")).append(Item.describe(null, id, this)).append(" !"))), null);
        showDialogText(notice.text, notice);
        notice = null;
    }

    /**
     * After each removal the scan restarts from index 0, so shifted elements are not skipped and
     * every match goes. A null bucket is ignored.
     */
    void removeItemsById(Vector bucket, int id) {
        if (bucket != null) {
            for(int i = 0; i < bucket.size(); ++i) {
                if (((Item)bucket.elementAt(i)).id == id) {
                    bucket.removeElementAt(i);
                    i = -1;
                }
            }

        }
    }

    /**
     * Only the first matching item is removed. If nothing matches, the bucket is left as it is.
     */
    void removeFirstById(Vector bucket, int id) {
        if (bucket != null) {
            int size = bucket.size();
            int index = -1;

            for(int i = 0; i < size; ++i) {
                if (((Item)bucket.elementAt(i)).id == id) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                bucket.removeElementAt(index);
            }

        }
    }
}
