/*
 * Runs the game's front-end screens: the music prompt, the animated main menu, the intro and story
 * text scrolls, the help and about panels, the sound options, gender selection, chest confirmation
 * and an exit page that recommends a link. keyPressed(), paint() and tick() each switch on the
 * shared GameScreen.screenState, so one state number picks the key handler, painter and updater
 * for every frame. Screens change by assigning that field, or canvas.pendingAction for changes the
 * canvas carries out. The static scrollLines/scrollIndex pair is shared by several text screens,
 * so each opener nulls scrollLines to force a fresh wrap on the next paint. loadExitUrls() must
 * fill the exit arrays before the menu's exit item shows the exit page instead of quitting at
 * once.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class TitleScreen
    implements Screen
{
    /**
     * Owning canvas: gives screen size, resource text, exit(), pendingAction/nextTitleState and
     * the MIDlet used for platform requests.
     */
    GameCanvas canvas;
    /** 启动滚动文本内容，paintTextScroll()中拆行显示。 */
    static String introText = null;
    int lineSpacing = 14;
    int reserved;
    /** 退出推荐页配置（/exiturl.txt）：图片路径、跳转URL和介绍文字。 */
    static String[] imageNames = null;
    static String[] urls = null;
    static String[] exitTexts = null;
    /**
     * Exit page state set by openExitPage(): the chosen picture, its link, the wrapped intro lines
     * and the y of the first line, which updateExitPage() lowers by 1 each tick.
     */
    Image exitImage = null;
    String exitUrl = "";
    int exitScrollY = 0;
    String[] exitLines = null;
    /**
     * Singleton cache for getInstance(); releaseResources() clears it so the next call builds a
     * fresh object with reset fields.
     */
    static TitleScreen instance = null;
    Image menuBackground = null;
    Image menuTextImage = null;
    Image manImage; // 男性角色图
    Image womanImage; // 女性角色图
    Image manHeadImage = null; // 男性头像图
    Image womanHeadImage = null; // 女性头像图
    int slideStep = 0;
    int slideTarget = 0;
    int slideDelay = 0;
    int menuDelay = 0;
    int auxCounter = 0;
    /**
     * Set to the screen height when the slide-in ends, then lowered by 12 per tick while menuPhase
     * is 2.
     */
    int scrollOffset = 0;
    /** 闪烁动画当前帧计数，updateFlash()递增。 */
    int flashFrames = 0;
    boolean pendingFlag = false;
    /**
     * Static frame counter that wraps to 0 after 1000; blink and bob effects read it as tick/3,
     * tick/6 or tick%4.
     */
    static int tick = 0;
    /** 菜单垂直中心Y坐标（resetMenu()中初始化）。 */
    int menuCenterY = 0;
    /** 菜单动画偏移量（updateFadeIn()中递增）。 */
    int animOffset = 0;
    /** 菜单阶段（0=等待 1=滑入 2=滑出 3=淡入 4=运行 5=闪烁）。 */
    int menuPhase = 0;
    /** 当前菜单选中项索引（0~menuCount-1）。 */
    int menuSelection = 0;
    /** 拆行后的滚动文本，绘制时按需初始化。 */
    static String[] scrollLines = null;
    /** 文本滚动列表当前显示起始行索引（handleTextListKey()更新）。 */
    static int scrollIndex;
    /**
     * Two uses: the gender choice (0 or 1) on screen 42, and the strip-wipe countdown (10 down to
     * -1) on the text scroll screens.
     */
    int choiceIndex;
    /**
     * Y of the first wrapped line on the text scroll screens; -9999 makes the next paint finish
     * the scroll.
     */
    int textScrollY;
    /** 声音选项子菜单中当前高亮项索引（handleSoundKey()控制）。 */
    static int soundOption;
    /** 菜单滑入当前宽度（resetMenu()初始化，updateSlideIn()递增）。 */
    int slideWidth = 0;
    /** 菜单动画已执行游戏帧总数（updateMenuTransition()递增，超过1000归零）。 */
    int elapsedTicks = 0;
    /** 主菜单项总数，needMore模式下为7项。 */
    int menuCount = 6;
    /** 菜单空闲计数（updateMenuAnim()中清零）。 */
    int idleCounter;
    /**
     * Drawn twice below the menu item, plain on the right and through drawRegion with transform 2
     * on the left.
     */
    Image arrowImage;
    /** 空闲浮动偏移量X坐标（updateMenuAnim()取值[-1,1]）。 */
    int moveDx;
    /** 空闲浮动偏移量Y坐标（updateMenuAnim()取值[-1,1]）。 */
    int moveDy;
    /** 右滑动画计时器（切换到下一项时计数，0表示静止）。 */
    int rightMoveTimer;
    /** 左滑动画计时器（切换到上一项时计数，0表示静止）。 */
    int leftMoveTimer;
    /** openHelpList()/openAboutList()保存的前一屏幕状态号。 */
    static int savedState;
    
    static void loadExitUrls(GameCanvas canvas)
    {
        String text = canvas.readResource("/exiturl.txt");
        int index = 0, nextIdx = 0;
        // Finds the '=' after the first "@count"; index then marks the end of that line and is
        // where the first group search starts.
        nextIdx = text.indexOf("=", text.indexOf("@count", index));
        index = text.indexOf("\r\n", nextIdx);
        int count = Integer.parseInt(text.substring(nextIdx+1, index));
        imageNames = new String[count];
        urls = new String[count];
        exitTexts = new String[count];
        for (int i = 0; i < count; i++) {
            // Every group's search starts at index, the end of the previous intro line, so groups
            // are read strictly in file order.
            nextIdx = text.indexOf("=", text.indexOf("@img=", index));
            String img = text.substring(nextIdx+1, text.indexOf("\r\n", nextIdx));
            nextIdx = text.indexOf("=", text.indexOf("@url=", nextIdx));
            String url = text.substring(nextIdx+1, text.indexOf("\r\n", nextIdx));
            nextIdx = text.indexOf("=", text.indexOf("@intro=", nextIdx));
            index = text.indexOf("\r\n", nextIdx);
            String intro = text.substring(nextIdx+1, index);
            imageNames[i] = img;
            urls[i] = url;
            exitTexts[i] = intro;
        }
    }
    
    public TitleScreen(GameCanvas canvas)
    {
        this.canvas = canvas;
        // The seventh item (index 6) opens GameCanvas.urlText. It can only be selected when
        // needMore is set.
        if (GameCanvas.needMore) {
            menuCount = 7;
        }
    }

    /**
     * Creates the instance on the first call only; later calls ignore the canvas argument and
     * return the cached object.
     */
    public static TitleScreen getInstance(GameCanvas displayCanvas)
    {
        if (instance == null)
        {
            instance = new TitleScreen(displayCanvas);
        }

        return instance;
    }

    public void hideNotify()
    {
    }

    public void onOpen()
    {
    }

    /**
     * Loads the menu images, centres menuCenterY and clears selection and animation state, so the
     * menu always reopens on item 0.
     */
    void resetMenu()
    {
        menuSelection = 0;
        menuPhase = 0;
        menuCenterY = canvas.getHeight() / 2;
        menuTextImage = MathUtil.loadImage(menuTextImage, "/mainmenu/menutext.png");
        menuBackground = MathUtil.loadImage(menuBackground, "/mainmenu/bg.png");
        arrowImage = MathUtil.loadImage(arrowImage, "/mainmenu/arrow.png");
        animOffset = 0;
        idleCounter = 0;
        moveDy = 0;
        moveDx = 0;
        slideWidth = 0;
        // Overrides the 0 set above, so the menu always opens with the flash phase. That leads to
        // phase 3 and then to phase 4, where keys are accepted. flashFrames is not cleared here,
        // so after the first flash has run, a later reset passes to phase 3 on the next tick.
        menuPhase = 5;
        rightMoveTimer = 0;
        leftMoveTimer = 0;
        // The title asks for its track whatever the player's music choice: with the music off the
        // player only stops, and the sound setting's play(-1) later starts this track.
        GameScreen.soundPlayer.play(1);
    }

    /** 文本列表屏滚动选择：上/下键调整scrollIndex并循环；确认/软键回到savedState */
    static void handleTextListKey(int keyCode)
    {
        switch (keyCode)
        {
        case KeyCodes.KEY_2:
        case KeyCodes.KEY_UP: // 向上箭头
            // scrollLines is only built on the first paintList(); a key pressed before that paint
            // changes nothing. Moving up from index 0 of 12 lines wraps to 11.
            if (scrollLines != null)
            {
                scrollIndex--;
                if (scrollIndex < 0)
                {
                    scrollIndex = scrollLines.length - 1;
                }
            }
            return;

        case KeyCodes.KEY_8:
        case KeyCodes.KEY_DOWN: // 向下箭头
            if (scrollLines != null)
            {
                scrollIndex++;
                if (scrollIndex > scrollLines.length - 1)
                {
                    scrollIndex = 0;
                }
            }
            return;

        case KeyCodes.KEY_5:
        case KeyCodes.KEY_FIRE: // 确定
        case KeyCodes.KEY_LEFT_SOFT: // 左软键
        case KeyCodes.KEY_RIGHT_SOFT: // 右软键
            // Returns to whichever state openHelpList()/openAboutList() recorded.
            GameScreen.screenState = savedState;
            return;
        }
    }

    /** 性别选择屏（screenState=42）：方向键切换，OK/软键确认 */
    void handleGenderKey(int keyCode)
    {
        switch (keyCode)
        {
        default:
            return;

        case KeyCodes.KEY_6:
        case KeyCodes.KEY_8:
        case KeyCodes.KEY_RIGHT: // 向右箭头
        case KeyCodes.KEY_DOWN: // 向下箭头
            // Two choices only: index 1 moving right wraps to 0, and index 0 moving left wraps to
            // 1.
            choiceIndex++;
            if (choiceIndex > 1)
            {
                choiceIndex = 0;
            }
            return;

        case KeyCodes.KEY_2:
        case KeyCodes.KEY_4:
        case KeyCodes.KEY_UP: // 向上箭头
        case KeyCodes.KEY_LEFT: // 向左箭头
            choiceIndex--;
            if (choiceIndex < 0)
            {
                choiceIndex = 1;
            }
            return;

        case KeyCodes.KEY_5:
        case KeyCodes.KEY_FIRE: // 确定
        case KeyCodes.KEY_LEFT_SOFT: // 左软键
        case KeyCodes.KEY_RIGHT_SOFT: // 右软键
            // Choice 0 marks the game as started, returns canvas control with pendingAction 0 and
            // drops the four character images; choice 1 calls Chest.reset().
            if (choiceIndex == 0)
            {
                GameScreen.gameStarted = true;
                canvas.pendingAction = 0;
                manImage = null;
                manHeadImage = null;
                womanImage = null;
                womanHeadImage = null;
            }
            else
            {
                Chest.reset();
            }
            return;
        }
    }

    /** 宝箱确认屏（screenState=8）：右软键退出到上一状态，确定/左软键确认宝箱内容 */
    void handleConfirmKey(int keyCode)
    {
        // Keys are dropped until GameScreen's fade has finished, so a press during the fade is
        // lost rather than queued.
        if (!GameScreen.isFadeComplete())
        {
            return;
        }
        switch (keyCode)
        {
        case KeyCodes.KEY_LEFT_SOFT: // 左软键
        case KeyCodes.KEY_FIRE: // 确定
        case KeyCodes.KEY_5:
            // Returns to the state saved in currentState and flags the confirmation for GameScreen
            // to act on.
            GameScreen.screenState = GameScreen.currentState;
            GameScreen.confirmPending = true;
            // The && short-circuits, so confirmOpen() runs only when a chest is actually open.
            if (Chest.opened && Chest.confirmOpen())
            {
                // 确认宝箱内容后关闭宝箱并继续游戏
                canvas.pendingAction = 0;
                manImage = null;
                manHeadImage = null;
                womanImage = null;
                womanHeadImage = null;
            }
            return;

        case KeyCodes.KEY_RIGHT_SOFT: // 右软键
            // Cancel clears the whole chest selection; slotIndex -1 means no slot is chosen.
            GameScreen.screenState = GameScreen.currentState;
            Chest.opened = false;
            Chest.menuItem = null;
            Chest.hasItem = false;
            Chest.pendingItem = false;
            Chest.slotIndex = -1;
            return;
        }
    }

    public void keyPressed(int keyCode)
    {
        // States with no case here, such as 7 and 83, ignore key presses in this class.
        switch (GameScreen.screenState)
        {
        case 0: // 标题屏
            handleTitleKey(keyCode);
            break;

        case 8: // 宝箱确认屏
            handleConfirmKey(keyCode);
            break;

        case 21: // 主菜单
            handleMenuKey(keyCode);
            break;

        case 42: // 性别选择屏
            handleGenderKey(keyCode);
            break;

        case 77: // 启动滚动文本
            // 确认键快进滚动文本
            handleTextSkipKey(keyCode);
            break;

        case 78: // 文本列表屏
        case 79: // 文本列表屏
            // 上/下键调整显示行，确认/软键回到上一状态
            handleTextListKey(keyCode);
            break;

        case 80: // 声音选项子菜单
            handleSoundKey(keyCode);
            break;

        case 81: // 滚动文本
            handleTextSkipKey(keyCode);
            break;

        case 82: // 滚动文本
            handleTextSkipKey(keyCode);
            break;
        case 93: // 退出页面屏（随机图片+介绍文字+去看看）
            handleExitPageKey(keyCode);
            break;
        }
    }

    /** 文本界面按键跳过滚动 */
    void handleTextSkipKey(int keyCode)
    {
        switch (keyCode)
        {
        default:
            break;

        case KeyCodes.KEY_5:
        case KeyCodes.KEY_FIRE: // 确定
        case KeyCodes.KEY_LEFT_SOFT: // 左软键
        case KeyCodes.KEY_RIGHT_SOFT: // 右软键
            // 立即跳至滚动进度末尾
            textScrollY = -9999;
            break;
        }
    }

    /** 启动游戏流程：切至游戏屏幕并初始化关卡 */
    void startGame()
    {
        // The cast below relies on updateFrame() having replaced canvas.screen with a GameScreen
        // for action 10; if it did not, the cast throws ClassCastException.
        canvas.pendingAction = 10; // 游戏屏
        canvas.updateFrame();
        ((GameScreen) canvas.screen).loadInitConfig();
    }

    /** 菜单选项分发：主菜单选项(0=新游戏/1=继续/2=声音/3、4=文本列表/5=退出/6=主页)，方向键切换选中项 */
    void handleMenuKey(int keyCode)
    {
        // Any key pressed while the menu is still animating jumps it straight to the interactive
        // phase. resetToMenu() also reloads images and restarts the track, and the key itself is
        // consumed.
        if (menuPhase != 4)
        {
            resetToMenu();
            return;
        }
        switch (keyCode)
        {
        case KeyCodes.KEY_6:
        case KeyCodes.KEY_8:
        case KeyCodes.KEY_RIGHT: // 向右箭头
        case KeyCodes.KEY_DOWN: // 向下箭头
            // Moves are refused while either slide timer runs, so each change of selection plays
            // its full 5-tick slide.
            if (rightMoveTimer != 0 || leftMoveTimer != 0)
            {
                return;
            }
            menuSelection++;
            // Wraps around: with menuCount 6, item 5 goes to 0; with needMore set, item 6 is
            // reachable and 6 goes to 0.
            if (menuSelection >= menuCount)
            {
                menuSelection = 0;
            }
            rightMoveTimer = 5;
            return; // 短暂右滑动画

        case KeyCodes.KEY_2:
        case KeyCodes.KEY_4:
        case KeyCodes.KEY_UP: // 向上箭头
        case KeyCodes.KEY_LEFT: // 向左箭头
            if (rightMoveTimer != 0 || leftMoveTimer != 0)
            {
                return;
            }
            menuSelection--;
            if (menuSelection < 0)
            {
                menuSelection = menuCount - 1;
            }
            leftMoveTimer = 5;
            return; // 短暂左滑动画

        case KeyCodes.KEY_5:
        case KeyCodes.KEY_FIRE: // 确定
        case KeyCodes.KEY_LEFT_SOFT: // 左软键
            switch (menuSelection)
            {
            default:
                break;

            case 2: // 声音
                openSoundOption(GameScreen.screenState);
                break;

            case 3:
                openAboutList();
                break;

            case 4:
                openHelpList();
                break;

            case 5: // 退出
                // Shows the exit page only when loadExitUrls() has loaded at least one entry;
                // otherwise the game exits directly.
                if (imageNames != null && imageNames.length > 0) {
                    openExitPage();
                } else {
                    canvas.exit();
                }
                break;

            case 6: // 主页
                try
                {
                    // Asks the platform to open GameCanvas.urlText; a ConnectionNotFoundException
                    // is caught and the menu stays as it was.
                    canvas.midlet.platformRequest(GameCanvas.urlText);
                }
                catch (ConnectionNotFoundException e)
                {
                }
                break;

            case 1: // 继续游戏
                // Continue does nothing when the save store has no records.
                if (hasSavedGame())
                {
                    startGame(); // 加载存档继续
                }
                break;

            case 0: // 新游戏
                // The call still opens the save store, creating it on a first run; its boolean
                // result is not used here.
                hasSavedGame();
                // Level 0 is set before the intro, so the new game starts from the first level.
                GameScreen.level = 0;
                openIntroText();
                break;
            }
            break;
        }
    }

    /**
     * Returns true only when the save store holds at least one record. Any exception, from opening
     * or counting, is caught and gives false.
     */
    boolean hasSavedGame()
    {
        try
        {
            RecordStore recordstore;
            recordstore = null;
            // The store name is gameName followed by "Game". The true argument creates an empty
            // store if it is missing, so a first run returns false rather than failing.
            recordstore = RecordStore.openRecordStore(GameCanvas.gameName.concat("Game"), true);
            if (recordstore.getNumRecords() > 0)
            {
                recordstore.closeRecordStore();
                recordstore = null;
                return true;
            }
            recordstore.closeRecordStore();
            recordstore = null;
        }
        catch (Exception e) { }
        return false;
    }

    public void keyReleased(int keyCode)
    {
    }

    /**
     * Paints screens 81 and 82: first a strip wipe for 11 frames while choiceIndex counts from 10
     * down to 0, then introText wrapped and scrolled up 2 pixels per frame. When the scroll ends
     * it asks the canvas for action 1 with next title state 21.
     */
    void paintTextFadeOut(Graphics graphics)
    {
        int oldColor = graphics.getColor();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        int lineHeight = GameCanvas.font.getHeight();
        int textWidth = canvas.getWidth() - 10;
        // One column per 10 pixels, rounded up: a width of 176 gives 17 full columns plus 1
        // partial, so 18.
        int columns = canvas.getWidth() / 10;
        if (canvas.getWidth() % 10 != 0)
        {
            columns++;
        }
        int bandHeight = 5;
        if (choiceIndex >= 0)
        {
            for (int col = 0; col < columns; col++)
            {
                // Each column gets a rectangle choiceIndex pixels wide and bandHeight high at its
                // left edge; the width shrinks by 1 each frame.
                graphics.fillRect(col * 10, 0, choiceIndex, bandHeight);
            }

            choiceIndex--;
            return;
        }
        int visibleHeight = canvas.getHeight() - bandHeight;
        // The first frame after the wipe wraps the text 10 pixels narrower than the screen and
        // starts it at the bottom edge.
        if (scrollLines == null)
        {
            scrollLines = MathUtil.wrapText(introText, textWidth, GameScreen.canvas);
            scrollIndex = 0;
            textScrollY = canvas.getHeight();
        }
        int leftover = visibleHeight - 3 - (visibleHeight - 3) / lineHeight * lineHeight;
        // Centres the text block: (w - (w - 10)) >> 1 is always 5.
        int textX = canvas.getWidth() - textWidth >> 1;
        // The -900 cutoff lets handleTextSkipKey() stop all drawing at once by setting -9999.
        if (textScrollY > -900)
        {
            graphics.setClip(0, bandHeight, canvas.getWidth(), visibleHeight);
            graphics.setColor(255, 255, 255);
            for (int line = 0; line < scrollLines.length; line++)
            {
                // Skips a line whose top is at or above bandHeight - lineHeight, or at or below
                // the screen height plus lineHeight; the clip trims partly visible lines.
                if (textScrollY + line * lineHeight <= bandHeight - lineHeight || textScrollY + line * lineHeight >= canvas.getHeight() + lineHeight)
                {
                    continue;
                }
                graphics.drawString(scrollLines[scrollIndex + line], textX, textScrollY + line * lineHeight, 0);
            }

            graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        textScrollY -= 2;
        // Ends once the last line's top has gone above the band: with 20 lines of height 16 that
        // is when textScrollY drops below 5 - 320 = -315.
        if (textScrollY < bandHeight - scrollLines.length * lineHeight)
        {
            // Clearing scrollLines makes the next text screen wrap its own text again.
            scrollLines = null;
            canvas.pendingAction = 1; // 文本结束后转入状态21
            canvas.nextTitleState = 21;
        }
        GameScreen.drawArrows(graphics, true, true);
        graphics.setColor(oldColor);
    }

    /**
     * Paints the new-game intro (state 77) with the same wipe, wrap and scroll steps as
     * paintTextFadeOut().
     */
    void paintTextScroll(Graphics graphics)
    {
        int oldColor = graphics.getColor();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        int lineHeight = GameCanvas.font.getHeight();
        int textWidth = canvas.getWidth() - 10;
        int columns = canvas.getWidth() / 10;
        if (canvas.getWidth() % 10 != 0)
        {
            columns++;
        }
        int bandHeight = 5;
        if (choiceIndex >= 0)
        {
            for (int col = 0; col < columns; col++)
            {
                graphics.fillRect(col * 10, 0, choiceIndex, bandHeight);
            }

            choiceIndex--;
            return;
        }
        int visibleHeight = canvas.getHeight() - bandHeight;
        if (scrollLines == null)
        {
            scrollLines = MathUtil.wrapText(introText, textWidth, GameScreen.canvas);
            scrollIndex = 0;
            textScrollY = canvas.getHeight();
        }
        int leftover = visibleHeight - 3 - (visibleHeight - 3) / lineHeight * lineHeight;
        int textX = canvas.getWidth() - textWidth >> 1;
        if (textScrollY > -900)
        {
            graphics.setClip(0, bandHeight, canvas.getWidth(), visibleHeight);
            graphics.setColor(255, 255, 255);
            for (int line = 0; line < scrollLines.length; line++)
            {
                if (textScrollY + line * lineHeight <= bandHeight - lineHeight || textScrollY + line * lineHeight >= canvas.getHeight() + lineHeight)
                {
                    continue;
                }
                graphics.drawString(scrollLines[scrollIndex + line], textX, textScrollY + line * lineHeight, 0);
            }

            graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        textScrollY -= 2;
        if (textScrollY < bandHeight - scrollLines.length * lineHeight)
        {
            scrollLines = null;
            // Unlike paintTextFadeOut(), this hands control back with pendingAction 0 and sets no
            // nextTitleState.
            canvas.pendingAction = 0;
        }
        GameScreen.drawArrows(graphics, true, true);
        graphics.setColor(oldColor);
    }

    static void openHelpList()
    {
        // Saved so that handleTextListKey() can return to the screen that opened the panel.
        savedState = GameScreen.screenState;
        GameScreen.messageText = GameCanvas.helpText;
        GameScreen.screenState = 78;
        // Forces paintList() to wrap the new messageText on its next frame.
        scrollLines = null;
        // The panel opening animation runs barSteps from 1 to 5, widening by a fifth each frame.
        GameScreen.barSteps = 1;
    }

    void openAboutList()
    {
        // Same as openHelpList() but shows aboutText on state 79.
        savedState = GameScreen.screenState;
        GameScreen.messageText = GameCanvas.aboutText;
        GameScreen.screenState = 79;
        scrollLines = null;
        GameScreen.barSteps = 1;
    }

    /**
     * Draws the help or about panel 30 pixels smaller than the screen in both directions and
     * centred: a 176-wide screen gives panelWidth 146 at panelX 15. The panel grows one fifth
     * wider per frame through barSteps. The text shows from scrollIndex on, only once the panel is
     * full width.
     */
    static void paintList(Graphics graphics)
    {
        int panelHeight = GameScreen.canvas.getHeight() - 30;
        int panelWidth = GameScreen.canvas.getWidth() - 30;
        int panelX = GameScreen.canvas.getWidth() - panelWidth >> 1;
        int panelY = GameScreen.canvas.getHeight() - panelHeight >> 1;
        int lineHeight = GameCanvas.font.getHeight();
        if (GameScreen.screenState == 78)
        {
            // Width is panelWidth*barSteps/5, centred horizontally. For panelWidth=146 and
            // barSteps=2 the width is 58, shifted right by (146-58)/2 = 44.
            GameScreen.drawBorderStrip(graphics, panelX + (panelWidth - panelWidth * GameScreen.barSteps / 5) / 2, panelY, panelWidth * GameScreen.barSteps / 5, panelHeight);
            if (GameScreen.barSteps < 5)
            {
                GameScreen.barSteps++;
            }
        }
        else
        {
            GameScreen.drawBorderStrip(graphics, panelX + (panelWidth - panelWidth * GameScreen.barSteps / 5) / 2, panelY, panelWidth * GameScreen.barSteps / 5, panelHeight);
            if (GameScreen.barSteps < 5)
            {
                GameScreen.barSteps++;
            }
        }
        if (scrollLines == null)
        {
            scrollLines = MathUtil.wrapText(GameScreen.messageText, panelWidth - 10, GameScreen.canvas);
            scrollIndex = 0;
        }
        if (scrollIndex > 0)
        {
            // Up arrow (frame 0) only when lines lie above; tick/6 % 2 bobs it by one pixel every
            // 6 ticks.
            MathUtil.drawTiledFrame(GameScreen.canvas, graphics, GameScreen.upDownArrowImage, panelX + (panelWidth - 14 >> 1), panelY + tick / 6 % 2, 14, 8, 0);
        }
        if (scrollIndex < scrollLines.length - 1)
        {
            // Down arrow (frame 1) only when scrollIndex is not on the last line; it bobs upward
            // by the same pixel.
            MathUtil.drawTiledFrame(GameScreen.canvas, graphics, GameScreen.upDownArrowImage, panelX + (panelWidth - 14 >> 1), (panelY + panelHeight) - 8 - tick / 6 % 2, 14, 8, 1);
        }
        // Number of full lines that fit. For a panel height of 208 and font height 16, that is
        // (208-3)/16 = 12 lines. leftover = 13 pixels, half of which is used as top padding.
        int lineCount = (panelHeight - 3) / lineHeight;
        int leftover = panelHeight - 3 - lineCount * lineHeight;
        // Text is held back until the panel reaches full width, so it never spills past a
        // half-open border.
        if (GameScreen.barSteps == 5)
        {
            for (int row = 0; row < lineCount; row++)
            {
                // Stops at the end of the wrapped text, so the last screenful can be shorter than
                // lineCount.
                if (scrollIndex + row < scrollLines.length)
                {
                    MathUtil.drawColoredText(GameScreen.canvas, graphics, scrollLines[scrollIndex + row], panelX + 7, panelY + 5 + row * lineHeight + leftover / 2, 0xffffff); // 白色
                }
            }

        }
        GameScreen.drawArrows(graphics, true, true);
    }

    /**
     * Draws the character choice: a title box, two head boxes 60 pixels apart, a blinking
     * highlight, the chosen figure animated, and its name box. Only a black screen is drawn when
     * manImage is null, which is the case before openGenderSelect() and after a confirm.
     */
    void paintGenderSelect(Graphics graphics)
    {
        int oldColor = graphics.getColor();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        if (manImage == null)
        {
            return;
        }
        String title = "\u9009\u62e9\u4e3b\u89d2";
        int lineHeight = GameCanvas.font.getHeight();
        int titleWidth = GameCanvas.font.stringWidth(title);
        // Centres the title box, which is 10 pixels wider than the text, leaving 5 pixels of
        // padding on each side.
        int titleX = canvas.getWidth() - (titleWidth + 10) >> 1;
        byte titleY = 5;
        GameScreen.fillGradientRect(graphics, titleX, titleY, titleWidth + 10, lineHeight + 6, 100, 0, 100, 255, 100, 100, 2, 2, true);
        graphics.setColor(255, 255, 255);
        graphics.drawString(title, titleX + 5, titleY + 3, 0);
        // Two 45-wide boxes, the second starting 60 pixels to the right, are centred as a
        // 110-pixel group.
        int boxX = canvas.getWidth() - 110 >> 1;
        byte y = 40;
        GameScreen.fillGradientRect(graphics, boxX, y, 45, 50, 100, 0, 100, 255, 100, 100, 2, 2, false);
        GameScreen.fillGradientRect(graphics, boxX + 60, y, 45, 50, 100, 0, 100, 255, 100, 100, 2, 2, false);
        graphics.drawImage(manHeadImage, boxX + 8, y + 10, 0);
        graphics.drawImage(womanHeadImage, boxX + 8 + 60, y + 10, 0);
        // The highlight shows for 3 ticks and hides for 3; choiceIndex * 60 moves it onto the
        // chosen box.
        if (tick / 3 % 2 == 0)
        {
            graphics.setColor(0, 255, 0);
            graphics.drawRect((boxX - 5) + choiceIndex * 60, y - 3, 55, 55);
        }
        y += 60;
        String name = "";
        if (choiceIndex == 0)
        {
            int frameWidth = 16;
            int frameHeight = 28;
            name = "\u96f7\u514b\u65af";
            // tick/3 % 3 cycles the three frames of the 16-pixel-wide figure strip, changing frame
            // every 3 ticks.
            MathUtil.drawTiledFrame(GameScreen.canvas, graphics, manImage, canvas.getWidth() - frameWidth >> 1, y, frameWidth, frameHeight, tick / 3 % 3);
        }
        else
        {
            int frameWidth = 16;
            int frameHeight = 27;
            name = "\u514b\u83b1\u5c14";
            MathUtil.drawTiledFrame(GameScreen.canvas, graphics, womanImage, canvas.getWidth() - frameWidth >> 1, y, frameWidth, frameHeight, tick / 3 % 3);
        }
        int nameWidth = GameCanvas.font.stringWidth(name);
        y += 40;
        int nameX = (canvas.getWidth() - nameWidth - 10) / 2;
        GameScreen.fillGradientRect(graphics, nameX, y, nameWidth + 10, lineHeight + 6, 100, 0, 100, 255, 100, 100, 2, 2, false);
        graphics.setColor(255, 255, 255);
        graphics.drawString(name, nameX + 5, y + 3, 0);
        graphics.setColor(oldColor);
        GameScreen.drawArrows(graphics, true, true);
    }

    public void paint(Graphics graphics)
    {
        // Overlay states (78, 79, 80) paint the menu first as a backdrop, then their panel on top.
        switch (GameScreen.screenState)
        {
        default:
            break;

        case 0: // 标题屏
            paintTitle(graphics);
            break;

        case 7: // 菜单背景+HUD
        case 8: // 宝箱确认屏
            paintMenu(graphics);
            GameScreen.drawMessage(graphics);
            break;

        case 21: // 主菜单
            paintMenu(graphics);
            break;

        case 42: // 性别选择屏
            paintGenderSelect(graphics);
            break;

        case 77: // 启动滚动文本
            paintTextScroll(graphics);
            break;

        case 78: // 文本列表屏
        case 79: // 文本列表屏
            paintMenu(graphics);
            paintList(graphics);
            break;

        case 80: // 声音选项子菜单
            paintMenu(graphics);
            paintSoundOption(graphics);
            break;

        case 81: // 滚动文本
            paintTextFadeOut(graphics);
            break;

        case 82: // 滚动文本
            paintTextFadeOut(graphics);
            break;

        case 83: // 宝箱解锁弹窗
            Chest.paint(graphics);
            break;
        case 93: // 退出页面屏
            paintExitPage(graphics);
            break;
        }
    }

    void paintMenuSlide(Graphics graphics)
    {
        int oldColor = graphics.getColor();
        graphics.setColor(13561855);
        // Fills a full-height strip slideWidth wide, centred horizontally; slideWidth grows in
        // updateSlideIn().
        graphics.fillRect((canvas.getWidth() - slideWidth) / 2, 0, slideWidth, canvas.getHeight());
        graphics.setColor(oldColor);
    }

    void paintMenu(Graphics graphics)
    {
        int oldColor = graphics.getColor();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        // The background image is centred; paintMenuItems() places its items relative to this same
        // origin.
        graphics.drawImage(menuBackground, canvas.getWidth() - menuBackground.getWidth() >> 1, canvas.getHeight() - menuBackground.getHeight() >> 1, 0);
        switch (menuPhase)
        {
        default:
            break;

        case 1: // 滑入阶段
            paintMenuSlide(graphics);
            break;

        case 2: // 滑出阶段
            paintSlideOut(graphics);
            break;

        case 3: // 淡入阶段
            paintEmpty(graphics);
            break;

        case 4: // 运行状态，显示当前菜单项
            paintMenuItems(graphics);
            break;

        case 5: // 闪烁阶段
            paintFlash(graphics);
            break;
        }
        graphics.setColor(oldColor);
    }

    /**
     * Draws the selected item as frame menuSelection of a strip of 22x71 frames. At rest it sits
     * at origin +83, +130, moved by the idle jitter; the slide timers animate the change between
     * items.
     */
    void paintMenuItems(Graphics graphics)
    {
        int originX = canvas.getWidth() - menuBackground.getWidth() >> 1;
        int originY = canvas.getHeight() - menuBackground.getHeight() >> 1;
        int k = 0;
        if (leftMoveTimer > 0)
        {
            // Moving up: at leftMoveTimer 5 the new item is at originX and the old item (selection
            // + 1) is at originX + 83. By timer 1 the new one reaches originX + 66 (83 - 83/5 in
            // integer maths), while the old one moves right toward the screen edge and rises 8
            // pixels.
            int nextItem = menuSelection != menuCount - 1 ? menuSelection + 1 : 0;
            MathUtil.drawTiledFrame(canvas, graphics, menuTextImage, (originX + 83) - (83 * leftMoveTimer) / 5, originY + 130 + moveDy, 22, 71, menuSelection);
            MathUtil.drawTiledFrame(canvas, graphics, menuTextImage, (originX + canvas.getWidth()) - ((canvas.getWidth() - 83) * leftMoveTimer) / 5, (originY + 130 + moveDy) - (10 - leftMoveTimer * 2), 22, 71, nextItem);
        }
        if (rightMoveTimer > 0)
        {
            // Moving down: at rightMoveTimer 5 the old item (selection - 1) is at the rest x and
            // the new one enters from originX + width, raised 10 pixels. By timer 1 the old item
            // is at originX + 16 and the new one is a fifth of the way from rest to the edge,
            // raised 2.
            int prevItem = menuSelection != 0 ? menuSelection - 1 : menuCount - 1;
            MathUtil.drawTiledFrame(canvas, graphics, menuTextImage, originX + ((rightMoveTimer * 83) / 5), originY + 130 + moveDy, 22, 71, prevItem);
            MathUtil.drawTiledFrame(canvas, graphics, menuTextImage, (originX + 83) + ((canvas.getWidth() - 83) * rightMoveTimer) / 5, (originY + 130 + moveDy) - rightMoveTimer * 2, 22, 71, menuSelection);
        }
        if (rightMoveTimer == 0 && leftMoveTimer == 0)
        {
            MathUtil.drawTiledFrame(canvas, graphics, menuTextImage, originX + 83 + moveDx, originY + 130 + moveDy, 22, 71, menuSelection);
            // Every fourth tick the two arrows sit one pixel closer to the item (99/84 instead of
            // 100/83), which makes them pulse.
            if (tick % 4 == 0)
            {
                graphics.drawImage(arrowImage, originX + 99, originY + 204, 0);
                MathUtil.drawRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, originX + 84, originY + 204, 0);
            }
            else
            {
                graphics.drawImage(arrowImage, originX + 100, originY + 204, 0);
                MathUtil.drawRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, originX + 83, originY + 204, 0);
            }
        }
    }

    void paintFlash(Graphics graphics)
    {
        // White on even flashFrames and background on odd ones, so the screen flickers until
        // updateFlash() ends the phase.
        if (flashFrames % 2 == 0)
        {
            int oldColor = graphics.getColor();
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            graphics.setColor(oldColor);
        }
    }

    void paintSlideOut(Graphics graphics)
    {
        int oldColor = graphics.getColor();
        graphics.setColor(13561855);
        // Draws the same centred strip as paintMenuSlide(), kept at the 50-pixel width where the
        // slide-in stopped.
        graphics.fillRect((canvas.getWidth() - slideWidth) / 2, 0, slideWidth, canvas.getHeight());
        graphics.setColor(oldColor);
    }

    void paintEmpty(Graphics graphics)
    {
    }

    /**
     * Drops the menu images, the shared wrapped lines and the singleton, then hints a garbage
     * collection; the next getInstance() builds a new object.
     */
    public void releaseResources()
    {
        menuTextImage = null;
        menuBackground = null;
        scrollLines = null;
        instance = null;
        arrowImage = null;
        System.gc();
    }

    public void showNotify()
    {
    }

    void updateSlideDown()
    {
        // Moves 12 pixels per tick; nothing in this class leaves phase 2.
        scrollOffset -= 12;
    }

    void updateFlash()
    {
        // Phase 5 ends on the tick that takes flashFrames past 10; from 0 that is 11 ticks.
        flashFrames++;
        if (flashFrames > 10)
        {
            menuPhase = 3;
        }
    }

    void updateFadeIn()
    {
        // From 0, as resetMenu() leaves it, one step gives 5, which is clamped back to 0, so phase
        // 3 lasts a single tick before the menu accepts keys.
        animOffset += 5;
        if (animOffset > 0)
        {
            animOffset = 0;
            menuPhase = 4;
        }
    }

    void updateSlideIn()
    {
        // Grows 5 pixels per tick; the 11th call reaches 55, is clamped to 50 and switches to
        // phase 2.
        slideWidth += 5;
        if (slideWidth > 50)
        {
            slideWidth = 50;
            menuPhase = 2;
            scrollOffset = canvas.getHeight();
        }
    }

    void updateMenuTransition()
    {
        // Counts menu frames and wraps to 0 after 1000.
        elapsedTicks++;
        if (elapsedTicks > 1000)
        {
            elapsedTicks = 0;
        }
        switch (menuPhase)
        {
        default:
            break;

        case 1: // 滑入阶段
            updateSlideIn();
            break;

        case 2: // 滑出阶段
            updateSlideDown();
            break;

        case 3: // 淡入阶段
            updateFadeIn();
            break;

        case 4: // 运行状态
            updateMenuAnim();
            break;

        case 5: // 闪烁阶段
            updateFlash();
            break;
        }
    }

    /**
     * Counts both slide timers down to 0 once per tick. When neither runs, the item is moved one
     * pixel left, up, right or down by tick % 4, so it circles a small diamond.
     */
    private void updateMenuAnim()
    {
        if (leftMoveTimer > 0)
        {
            leftMoveTimer--;
        }
        if (rightMoveTimer > 0)
        {
            rightMoveTimer--;
        }
        else
        {
            idleCounter = 0;
        }
        if (leftMoveTimer == 0 && rightMoveTimer == 0)
        {
            switch (tick % 4)
            {
            case 0: // 左
                moveDx = -1;
                moveDy = 0;
                break;

            case 1: // 上
                moveDx = 0;
                moveDy = -1;
                break;

            case 2: // 右
                moveDx = 1;
                moveDy = 0;
                break;

            case 3: // 下
                moveDx = 0;
                moveDy = 1;
                break;
            }
        }
    }

    public void tick()
    {
        // Increments the static tick shared by all blink effects and wraps it to 0 after 1000.
        tick++;
        if (tick > 1000)
        {
            tick = 0;
        }
        switch (GameScreen.screenState)
        {
        case 7:
            GameScreen.advanceMessageQueue();
            break;

        case 8: // 宝箱确认屏
            GameScreen.waitForFade();
            break;

        case 21: // 主菜单
            updateMenuTransition();
            break;

        case 80: // 声音选项子菜单
            // Only the sound panel advances blinkTick; its arrows and cursor move by one pixel
            // every 5 of these ticks.
            GameScreen.blinkTick++;
            if (GameScreen.blinkTick > 1000)
            {
                GameScreen.blinkTick = 0;
            }
            break;
       case 93: // 退出页面屏
            updateExitPage();
            break;
        }
    }

    /**
     * Draws the music prompt centred, with three labels along the bottom line: left, right and
     * centred. handleTitleKey() maps the left soft key to music on and the other confirm keys to
     * music off.
     */
    void paintTitle(Graphics graphics)
    {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        graphics.setColor(255, 255, 255);
        int lineHeight = GameCanvas.font.getHeight();
        String prompt = "\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f";
        graphics.drawString(prompt, canvas.getWidth() - GameCanvas.font.stringWidth(prompt) >> 1, canvas.getHeight() - lineHeight >> 1, 0);
        graphics.drawString("\u662f", 0, canvas.getHeight() - lineHeight, 0);
        String noText = "\u5426";
        graphics.drawString(noText, canvas.getWidth() - GameCanvas.font.stringWidth(noText), canvas.getHeight() - lineHeight, 0);
        String defaultText = "\u9ed8\u8ba4\u5426";
        graphics.drawString(defaultText, canvas.getWidth() - GameCanvas.font.stringWidth(defaultText) >> 1, canvas.getHeight() - lineHeight, 0);
    }

    /** 进入主菜单（重置菜单数据并切换状态为21） */
    void enterMenu()
    {
        // resetMenu() must run first: it loads menuBackground and menuTextImage, which paintMenu()
        // draws on the first frame of state 21.
        resetMenu();
        GameScreen.screenState = 21;
    }

    void resetToMenu()
    {
        // enterMenu() leaves menuPhase at 5; setting 4 afterwards skips the flash and fade and
        // makes keys work at once.
        enterMenu();
        menuDelay = 0;
        animOffset = 0;
        menuPhase = 4;
    }

    void goToTitle()
    {
        GameScreen.screenState = 0;
    }

    /**
     * Draws the sound panel: 140 pixels wide and two lines plus 10 tall, growing a fifth per frame
     * like paintList(). Row 0 shows the music value, with arrows on both sides when it is
     * highlighted; row 1 returns. The cursor moves down soundOption * lineHeight.
     */
    static void paintSoundOption(Graphics graphics)
    {
        int oldColor = graphics.getColor();
        int panelWidth = 140;
        int lineHeight = GameCanvas.font.getHeight();
        int panelHeight = lineHeight * 2 + 10;
        int panelX = GameScreen.canvas.getWidth() - panelWidth >> 1;
        int panelY = GameScreen.canvas.getHeight() - panelHeight >> 1;
        GameScreen.drawBorderStrip(graphics, panelX + (panelWidth - panelWidth * GameScreen.barSteps / 5) / 2, panelY, panelWidth * GameScreen.barSteps / 5, panelHeight);
        if (GameScreen.barSteps < 5)
        {
            GameScreen.barSteps++;
        }
        if (GameScreen.barSteps == 5)
        {
            int textX = panelX + 20;
            GameScreen.drawOutlinedText(graphics, "\u97f3\u4e50", textX, panelY + 5, 0xe7b866, 0); // 金色
            // The left arrow sits 90 pixels from the panel's left edge, and the value text starts
            // 10 pixels after it.
            textX += 70;
            if (soundOption == 0)
            {
                MathUtil.drawTiledFrame(GameScreen.canvas, graphics, GameScreen.leftRightArrowImage, textX + (GameScreen.blinkTick / 5) % 2, panelY + 5 + ((lineHeight - GameScreen.leftRightArrowImage.getHeight()) >> 1), 8, 14, 0);
            }
            textX += 10;
            String valueText;
            if (GameScreen.soundOn)
            {
                valueText = "\u5f00\u542f";
                GameScreen.drawOutlinedText(graphics, valueText, textX, panelY + 5, 0xff00, 0); // 绿色
            }
            else
            {
                valueText = "\u5173\u95ed";
                GameScreen.drawOutlinedText(graphics, valueText, textX, panelY + 5, 0xff0000, 0); // 红色
            }
            // The right arrow is placed 2 pixels past the end of the value text, whose width
            // differs between the on and off labels.
            textX += GameCanvas.font.stringWidth(valueText);
            textX += 2;
            if (soundOption == 0)
            {
                MathUtil.drawTiledFrame(GameScreen.canvas, graphics, GameScreen.leftRightArrowImage, (textX - (GameScreen.blinkTick / 5) % 2), panelY + 5 + ((lineHeight - GameScreen.leftRightArrowImage.getHeight()) >> 1), 8, 14, 1);
            }
            GameScreen.drawOutlinedText(graphics, "\u8fd4\u56de", panelX + 20, (panelY + 5) + lineHeight, 0xe7b866, 0);
            graphics.drawImage(GameScreen.cursorImage, panelX + 3 + (GameScreen.blinkTick / 5) % 2, (panelY + 5 + ((lineHeight - GameScreen.cursorImage.getHeight()) >> 1)) + soundOption * lineHeight, 0);
            GameScreen.drawArrows(graphics, true, true);
        }
        graphics.setColor(oldColor);
    }

    static void openSoundOption(int prevState)
    {
        // returnState is where the right soft key, or confirm on row 1, sends the player back.
        GameScreen.returnState = prevState;
        soundOption = 0;
        GameScreen.screenState = 80;
        GameScreen.barSteps = 1;
    }

    /**
     * Left, right and confirm on row 0 all toggle music: play(-1) when turned on, stop() when
     * turned off. On row 1 only confirm acts, returning to returnState. Up and down wrap between
     * the two rows.
     */
    static void handleSoundKey(int keyCode)
    {
        switch (keyCode)
        {
        case KeyCodes.KEY_RIGHT_SOFT: // 右软键
            GameScreen.screenState = GameScreen.returnState;
            break;

        case KeyCodes.KEY_4:
        case KeyCodes.KEY_LEFT: // 向左箭头
            switch (soundOption)
            {
            case 0: // 音乐
                GameScreen.soundOn = !GameScreen.soundOn;
                if (GameScreen.soundOn)
                {
                    GameScreen.soundPlayer.play(-1);
                }
                else
                {
                    GameScreen.soundPlayer.stop();
                }
                break;
            }
            break;

        case KeyCodes.KEY_6:
        case KeyCodes.KEY_RIGHT: // 向右箭头
            switch (soundOption)
            {
            case 0: // 音乐
                GameScreen.soundOn = !GameScreen.soundOn;
                if (GameScreen.soundOn)
                {
                    GameScreen.soundPlayer.play(-1);
                }
                else
                {
                    GameScreen.soundPlayer.stop();
                }
                break;
            }
            break;

        case KeyCodes.KEY_8:
        case KeyCodes.KEY_DOWN: // 向下箭头
            soundOption++;
            if (soundOption > 1)
            {
                soundOption = 0;
            }
            break;

        case KeyCodes.KEY_2:
        case KeyCodes.KEY_UP: // 向上箭头
            soundOption--;
            if (soundOption < 0)
            {
                soundOption = 1;
            }
            break;

        case KeyCodes.KEY_5:
        case KeyCodes.KEY_FIRE: // 确定
        case KeyCodes.KEY_LEFT_SOFT: // 左软键
            switch (soundOption)
            {
            case 0: // 音乐
                GameScreen.soundOn = !GameScreen.soundOn;
                if (GameScreen.soundOn)
                {
                    GameScreen.soundPlayer.play(-1);
                }
                else
                {
                    GameScreen.soundPlayer.stop();
                }
                break;

            case 1: // 返回
                GameScreen.screenState = GameScreen.returnState;
                break;
            }
            break;
        }
    }

    /**
     * Records the player's music choice and then opens the menu; resetMenu() asks for track 1
     * either way.
     */
    void handleTitleKey(int keyCode)
    {
        switch (keyCode)
        {
        default:
            break;

        case KeyCodes.KEY_5:
        case KeyCodes.KEY_FIRE: // 确定
        case KeyCodes.KEY_RIGHT_SOFT: // 右软键
            GameScreen.soundOn = false;
            enterMenu();
            break;

        case KeyCodes.KEY_LEFT_SOFT: // 左软键：开启音乐
            GameScreen.soundOn = true;
            enterMenu();
            break;
        }
    }

    void openTextFadeOut()
    {
        // State 82 is painted by paintTextFadeOut(), which rewraps introText and replaces
        // textScrollY with the screen height on the first frame after the wipe.
        GameScreen.screenState = 82;
        scrollLines = null;
        textScrollY = 0;
        // 10 starts the strip wipe in paintTextFadeOut(), which then wraps the text again and starts
        // it from the bottom edge.
        choiceIndex = 10;
    }

    /**
     * Same reset as openTextFadeOut() but switches to state 1, which has no case in this class's
     * paint, keyPressed or tick.
     */
    void openStateOne()
    {
        GameScreen.screenState = 1;
        scrollLines = null;
        textScrollY = 0;
        choiceIndex = 10;
    }

    /** 性别选择屏（screenState=42）：切换至42屏幕，加载男女角色图片 */
    void openGenderSelect()
    {
        GameScreen.screenState = 42;
        // Always starts on choice 0; the images are loaded after the state switch, and
        // paintGenderSelect() only draws a black screen until manImage is set.
        choiceIndex = 0;
        manImage = MathUtil.loadImage(manImage, "/mans/man.png");
        womanImage = MathUtil.loadImage(womanImage, "/mans/woman.png");
        manHeadImage = MathUtil.loadImage(manHeadImage, "/head/16.png");
        womanHeadImage = MathUtil.loadImage(womanHeadImage, "/head/32.png");
    }

    // 打开启动滚动文本屏
    void openIntroText()
    {
        // State 77 is painted by paintTextScroll(), which returns canvas control with
        // pendingAction 0 once the text has scrolled off.
        GameScreen.screenState = 77;
        scrollLines = null;
        textScrollY = 0;
        choiceIndex = 10;
    }

    /** 随机选一条退出推荐（图片、URL、介绍文字）并进入退出页面屏 */
    void openExitPage()
    {
        // Picks an entry index with MathUtil.randomInt over the entry count, then loads the
        // picture, link and text that share that index.
        int index = MathUtil.randomInt(GameScreen.random, imageNames.length);
        // The intro text starts just below the bottom edge and scrolls up from there.
        exitScrollY = canvas.getHeight();
        String s;
        exitImage = MathUtil.loadImage(exitImage, imageNames[index]);
        exitUrl = urls[index];
        // Wrapped to the screen width minus 10, matching the 5-pixel left margin used in
        // paintExitPage().
        exitLines = MathUtil.wrapText(exitTexts[index], canvas.getWidth() - 10, GameScreen.canvas);
        GameScreen.screenState = 93;
    }
    void paintExitPage(Graphics graphics)
    {
        // The text is drawn first, then the top 60 pixels and the bottom line are filled black
        // again. This order lets the picture band and the soft-key bar cover the scrolling text.
        int oldColor = graphics.getColor();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        graphics.setColor(255, 255, 255);
        int lineHeight = GameCanvas.font.getHeight();
        for (int k = 0; k < exitLines.length; k++)
        {
            graphics.drawString(exitLines[k], 5, exitScrollY + k * lineHeight, 0);
        }

        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, canvas.getWidth(), 60);
        graphics.drawImage(exitImage, (canvas.getWidth() - exitImage.getWidth()) / 2, 0, 0);
        graphics.fillRect(0, canvas.getHeight() - lineHeight, canvas.getWidth(), lineHeight);
        graphics.setColor(255, 255, 255);
        // The left label matches the left soft key and the right label the right soft key in
        // handleExitPageKey().
        graphics.drawString("去看看", 0, canvas.getHeight() - lineHeight, 0);
        graphics.drawString("退出", canvas.getWidth() - GameCanvas.font.stringWidth("退出"), canvas.getHeight() - lineHeight, 0);
        graphics.setColor(oldColor);
    }
    void updateExitPage()
    {
        // Scrolls 1 pixel per tick. Once the last line's top has gone above the 60-pixel picture
        // band, the text restarts at the bottom: with 5 lines of height 16 that is when
        // exitScrollY drops below -20.
        exitScrollY--;
        int lineHeight = GameCanvas.font.getHeight();
        if (exitScrollY < 60 - exitLines.length * lineHeight)
        {
            exitScrollY = canvas.getHeight();
        }
    }
    void handleExitPageKey(int keyCode)
    {
        // Both handled paths call canvas.exit() and swallow any exception; the confirm keys then
        // also request exitUrl and ignore ConnectionNotFoundException.
        switch (keyCode)
        {
        case KeyCodes.KEY_RIGHT_SOFT: //退出游戏
            try
            {
                canvas.exit();
            }
            catch (Exception e)
            {
            }
            break;
        case KeyCodes.KEY_LEFT_SOFT: //去看看
        case KeyCodes.KEY_FIRE:
        case KeyCodes.KEY_5:
            try
            {
                canvas.exit();
            }
            catch (Exception e)
            {
            }
            try
            {
                canvas.midlet.platformRequest(exitUrl);
            }
            catch (ConnectionNotFoundException e)
            {
            }
            break;
        }
    }
}
