import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Drawable {

    static GameScreen instance = null;
    static GameCanvas canvas = null;
    public static int allAttackMaxMan = 7;
    boolean canRedraw = true;

    static boolean soundOn = false;
    String title = null;

    static long gold = 0;
    static int level = 0;

    boolean dirty = false;
    static boolean paused = false;
    static String content = null;
    boolean dirty2 = false;
    boolean active2 = false;
    Animation animation;
    int tileSize = 16;
    static Random random = new Random();
    static int screenState = 0;//记录当前的界面状态


    static Image background = null;// 背景

    // 显示的行列数
    static int visibleRows = 9;
    static int visibleCols = 8;
    static int frameCounter3 = 0;


    int centerX = 10;
    int playerX;
    int hidden = 0;
    int cursorX2 = 0;
    int cursorY = 0;

    int animFrame = 0;

    int count;
    int[] hitMask = new int[attackMaxMan];
    int[] costCounts = new int[attackMaxMan];


    boolean animating = false;
    int animationIndex2 = 0;

    Vector units = new Vector();
    Vector battleUnits = new Vector();
    int cellCount = 0;


    boolean busy = false;

    int eventX, eventY;


    static Vector logEntries = new Vector();
    int[] cellFlags = null;

    Vector actionScript = null;

    Vector currentStep = null;

    static Unit currentCommand = null;

    static int startTick = 0;

    int mapId = 0;
    Vector activeEvents = new Vector();
    Vector dialogAnswers = new Vector();
    Vector messages2 = new Vector();
    String blockKeys = "";
    Vector buildings = new Vector();
    Vector explosions = new Vector();
    Vector messages = new Vector();
    static int difficulty = 1;
    int highlightIndex = -1;
    static int reputation = 0;


    boolean flashOn = false;
    Vector animations = new Vector();

    int menuX, menuY;

    /**
     * Both initializers read the static canvas, so canvas must be assigned before any GameScreen
     * is built; textY starts at the screen height and panelWidth leaves a 10-pixel margin.
     */
    int textY = canvas.getHeight();

    String[] textLines = null;

    int panelWidth = canvas.getWidth() - 10;

    Animation mapCursor = null;

    int pageX;
    int pageY;
    int pageAction;
    int pageFrame;

    int cursorX = 0;

    int scrollStep = 10;
    int scrollOffset = 0;


    void bindEvent(Unit unit) {
        int w = unit.type;

        canvas.transitionMode = 1;
        // Types 33 and 34 switch to state 21; any other type still calls applyState with
        // transitionMode 1 and the previous nextState.
        switch (w) {
            case 33:
                canvas.nextState = 21;
                break;
            case 34:
                canvas.nextState = 21;
                break;
        }
        canvas.applyState();
    }


    boolean visible = true;

    void triggerEvent(int eventId) {
        // Active events are searched before dialog answers, and only the first entry with a
        // matching id is marked.
        int size = activeEvents.size();
        TaskEntry entry = null;
        for (int i = 0; i < size; i++) {
            entry = (TaskEntry) activeEvents.elementAt(i);
            if (entry.taskId == eventId) {
                entry.done = true;
                entry.updated = true;
                return;
            }
        }
        size = dialogAnswers.size();

        for (int i = 0; i < size; i++) {
            entry = (TaskEntry) dialogAnswers.elementAt(i);
            if (entry.taskId == eventId) {
                entry.done = true;
                entry.updated = true;
                return;
            }
        }
    }



    void handleCompleteTask(ItemEntry entry) {
        int eventId = entry.value;
        triggerEvent(eventId);
        releaseCallback(entry);
        // The task is marked done before reputation is added and the completion text is shown.
        reputation += TaskEntry.getReputation(eventId, this);
        String s = "完成任务 [" + TaskEntry.getTitle(eventId, this) + "]";
        Unit msg = new Message(5, s, null);
        showDialogText(((Message) msg).text, msg);
        msg = null;

    }

    void handleSetRowAndPlay(ItemEntry entry) {
        actionScript = findRow(entry.value);
        startPlayback();
    }

    void handleAddBattleUnits(ItemEntry entry) {
        Vector heroList = entry.heroes;
        int n = heroList.size();
        Hero hero = null;
        for (int i = 0; i < n; i++) {
            hero = (Hero) heroList.elementAt(i);
            if (hero.power > 50) {
                // Heroes above power 50 get half their maxHp added, rounded down (101 becomes
                // 151), then enter battle with full hp and mp.
                int v = hero.maxHp / 2;
                hero.maxHp += v;
                hero.hp += v;
            }
            hero.hp = hero.maxHp;
            hero.mp = hero.maxMp;
            hero.changed = true;
            battleUnits.addElement(hero);
        }
        eventX = entry.thenTarget;
        eventY = entry.elseTarget;
        busy = true;
        canRedraw = entry.canRedraw;
        releaseCallback(entry);
        enterWait();
    }

    int maxLevel() {
        // Returns 0 for an empty party.
        int n = units.size();
        int maxPower = 0;
        Hero hero = null;
        for (int i = 0; i < n; i++) {
            hero = (Hero) units.elementAt(i);
            if (hero.power > maxPower) {
                maxPower = hero.power;
            }
        }
        return maxPower;
    }

    Hero createUnit(int classId, int levelPower, int[] skillList, int equipmentId) {
        Hero hero = new Hero(this, classId);
        if (levelPower == -1) {
            // -1 asks for a level derived from the strongest party member plus a random offset
            // with bound 5.
            levelPower = maxLevel() + Drawing.randomInt(random, 5);
        }
        Hero.setLevel(hero, levelPower);
        // -1 means no equipment; an id for which newAgent returns null is skipped as well.
        if (equipmentId != -1) {
            Item agent = newAgent(equipmentId);
            if (agent != null) {
                equipItem(hero, agent);
            }
        }
        if (skillList != null) {
            for (int i = 0; i < skillList.length; i++) {
                Hero.addSkill(hero, skillList[i], 1);
            }
        }
        markObjectSeen(hero.id);
        return hero;
    }

    void resetUnitsToBest() {
        int n = units.size();
        Hero hero = null;
        for (int i = 0; i < n; i++) {
            hero = (Hero) units.elementAt(i);
            hero.changed = true;
            hero.hp = hero.maxHp;
            hero.mp = hero.maxMp;
        }
    }


    void handleRestoreMembers(Unit unit) {
        resetUnitsToBest();
        releaseCallback(unit);
        Unit msg = new Message(5, "全体成员恢复到最佳状态!", null);
        showDialogText(((Message) msg).text, msg);
        msg = null;
    }

    void handleSetScreenState(ItemEntry entry) {
        int sceneId = entry.value;
        releaseCallback(entry);
        advanceQueue();
        // The state is assigned only after advanceQueue returns, so it overrides any screen state
        // set while the queue was advancing.
        screenState = sceneId;
    }

    void handleEndStep(ItemEntry entry) {
        int nextScript = entry.value;
        releaseCallback(entry);
        currentStep.removeAllElements();
        currentStep = null;
        changeScene(mapId);
        if (nextScript >= 0) {
            // The current step is cleared and the scene rebuilt first; a non-negative value then
            // plays that row, anything else resets the stage.
            handleSetRowAndPlay(new ItemEntry(37, nextScript));
        } else {
            resetStage();
        }
    }

    void handleMoveToPage(Unit unit) {
        enterScreenState(unit, 74);
    }

    boolean hasLevelAtLeast(int level) {
        int n = units.size();
        for (int i = 0; i < n; i++) {
            if (((Hero) units.elementAt(i)).power >= level) return true;
        }
        return false;
    }

    boolean hasMemberWithId(int memberId) {
        int n = units.size();
        for (int i = 0; i < n; i++) {
            if (((Hero) units.elementAt(i)).id == memberId) return true;
        }
        return false;
    }

    void handleBranchOnReputation(ItemEntry entry) {
        int threshold = entry.value;
        int thenId = entry.thenTarget;
        int elseId = entry.elseTarget;
        ItemEntry nextEntry;
        // Every branch handler follows the same order: choose the then or else row, release the
        // entry, then start playback of the chosen row through its value.
        if (reputation >= threshold) {
            nextEntry = new ItemEntry(37, thenId);
        } else {
            nextEntry = new ItemEntry(37, elseId);
        }
        releaseCallback(entry);
        handleSetRowAndPlay(nextEntry);
        nextEntry = null;
    }

    void handleBranchOnProgress(ItemEntry entry) {
        int threshold = entry.value;
        int thenId = entry.thenTarget;
        int elseId = entry.elseTarget;
        ItemEntry nextEntry;
        // The divisor is the cell count, because cellFlags holds one more slot than Hero.cells.
        // With 40 cells and 10 flagged, 10 * 100 / 40 = 25, and integer division rounds down.
        if (countFlaggedCells() * 100 / (cellFlags.length - 1) >= threshold) {
            nextEntry = new ItemEntry(37, thenId);
        } else {
            nextEntry = new ItemEntry(37, elseId);
        }
        releaseCallback(entry);
        handleSetRowAndPlay(nextEntry);
        nextEntry = null;
    }

    void handleBranchOnGold(ItemEntry entry) {
        int required = entry.value;
        int thenId = entry.thenTarget;
        int elseId = entry.elseTarget;
        ItemEntry nextEntry;
        if (gold >= required) {
            nextEntry = new ItemEntry(37, thenId);
        } else {
            nextEntry = new ItemEntry(37, elseId);
        }
        releaseCallback(entry);
        handleSetRowAndPlay(nextEntry);
        nextEntry = null;
    }

    void handleBranchOnLevel(ItemEntry entry) {
        int required = entry.value;
        int thenId = entry.thenTarget;
        int elseId = entry.elseTarget;
        ItemEntry nextEntry;
        if (hasLevelAtLeast(required)) {
            nextEntry = new ItemEntry(37, thenId);
        } else {
            nextEntry = new ItemEntry(37, elseId);
        }
        releaseCallback(entry);
        handleSetRowAndPlay(nextEntry);
        nextEntry = null;
    }

    boolean hasItemCounts(int[] ids, int[] counts) {
        int n = ids.length;
        boolean[] flags = new boolean[n];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = false;
        }
        Vector items = null;
        for (int i = 0; i < n; i++) {
            int itemId = ids[i];
            int classId = Item.getCategory(itemId, this);
            items = getBucket(classId);
            int m = items.size();
            Item item = null;
            int cnt = 0;
            for (int k = 0; k < m; k++) {
                item = (Item) items.elementAt(k);
                if (item.itemId == itemId) {
                    cnt++;
                    // A count of zero or less is met only when at least one copy exists, because
                    // the flag is set only on a matching item. An empty ids array returns true.
                    if (cnt >= counts[i]) {
                        flags[i] = true;
                    }
                }
            }
            items = null;
        }
        for (int i = 0; i < flags.length; i++) {
            if (!flags[i]) return false;
        }
        return true;
    }

    boolean hasItemCount(int itemId, int requiredCount) {
        int classId = Item.getCategory(itemId, this);
        Vector items = getBucket(classId);

        int n = items.size();
        Item item = null;
        int count = 0;
        for (int i = 0; i < n; i++) {
            item = (Item) items.elementAt(i);
            if (item.itemId == itemId) {
                count++;
                // With requiredCount of zero or less, true still needs one matching item; an empty
                // bucket returns false.
                if (count >= requiredCount) return true;
            }
        }
        items = null;
        return false;
    }

    void handleStartMenu(ItemEntry entry) {
        int thenId = entry.thenTarget;
        int elseId = entry.elseTarget;
        // The then and else rows are kept for the menu's result, and currentCommand stays set
        // until the menu releases it.
        menuX = thenId;
        menuY = elseId;
        currentCommand = entry;
        ScriptMenu.show(this, entry.script);
    }

    void queueBranch(int thenId, int elseId, Unit unit, boolean condition) {
        ItemEntry nextEntry;
        if (condition) {
            nextEntry = new ItemEntry(37, thenId);
        } else {
            nextEntry = new ItemEntry(37, elseId);
        }
        releaseCallback(unit);
        handleSetRowAndPlay(nextEntry);
        nextEntry = null;
    }

    void handleBranchOnPower(ItemEntry entry) {
        int requiredPower = entry.value;
        int thenId = entry.thenTarget;
        int elseId = entry.elseTarget;

        int n = units.size();
        int totalPower = 0;
        Hero hero;
        for (int i = 0; i < n; i++) {
            hero = (Hero) units.elementAt(i);
            totalPower += hero.power;
            hero = null;
        }

        ItemEntry nextEntry;
        if (totalPower >= requiredPower) {
            nextEntry = new ItemEntry(37, thenId);
        } else {
            nextEntry = new ItemEntry(37, elseId);
        }
        releaseCallback(entry);
        handleSetRowAndPlay(nextEntry);
        nextEntry = null;
    }

    void handleBranchOnUnitCount(ItemEntry entry) {
        int requiredCount = entry.value;
        int thenId = entry.thenTarget;
        int elseId = entry.elseTarget;
        ItemEntry nextEntry;
        if (units.size() >= requiredCount) {
            nextEntry = new ItemEntry(37, thenId);
        } else {
            nextEntry = new ItemEntry(37, elseId);
        }
        releaseCallback(entry);
        handleSetRowAndPlay(nextEntry);
        nextEntry = null;
    }

    void handleAddMembers(ItemEntry entry) {
        int[] ids = entry.itemIds;
        int[] counts = entry.itemCounts;
        Vector items = null;
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            int classId = Item.getCategory(id, this);
            items = getBucket(classId);
            // Removes counts[i] copies of each id from its category bucket, one by one from the
            // front.
            for (int j = 0; j < counts[i]; j++) {
                removeFirstById(items, id);
            }
            items = null;
        }
        releaseCallback(entry);
        advanceQueue();
    }

    void handleBranchOnItems(ItemEntry entry) {
        int[] ids = entry.itemIds;
        int[] counts = entry.itemCounts;
        int thenId = entry.thenTarget;
        int elseId = entry.elseTarget;
        ItemEntry nextEntry;
        if (hasItemCounts(ids, counts)) {
            nextEntry = new ItemEntry(37, thenId);
        } else {
            nextEntry = new ItemEntry(37, elseId);
        }
        releaseCallback(entry);
        handleSetRowAndPlay(nextEntry);
        nextEntry = null;
    }

    void handleBranchOnItemCount(ItemEntry entry) {
        // This entry is laid out differently: thenTarget holds the item id, elseTarget the
        // required count, and the rows to jump to come from altThen and altElse.
        int itemId = entry.thenTarget;
        int requiredCount = entry.elseTarget;
        int thenId = entry.altThen;
        int elseId = entry.altElse;
        ItemEntry nextEntry;
        if (hasItemCount(itemId, requiredCount)) {
            nextEntry = new ItemEntry(37, thenId);
        } else {
            nextEntry = new ItemEntry(37, elseId);
        }
        releaseCallback(entry);
        handleSetRowAndPlay(nextEntry);
        nextEntry = null;
    }

    void handleBranchOnHero(ItemEntry entry) {
        int heroId = entry.value;
        int thenId = entry.thenTarget;
        int elseId = entry.elseTarget;

        ItemEntry nextEntry;
        // The id is checked as an item in its category bucket, not against the party list.
        if (hasItemCount(heroId, 1)) {
            nextEntry = new ItemEntry(37, thenId);
        } else {
            nextEntry = new ItemEntry(37, elseId);
        }
        releaseCallback(entry);
        handleSetRowAndPlay(nextEntry);
        nextEntry = null;
    }

    void handleBranchOnMember(ItemEntry entry) {
        int memberId = entry.value;
        int thenId = entry.thenTarget;
        int elseId = entry.elseTarget;
        ItemEntry nextEntry;
        if (hasMemberWithId(memberId)) {
            nextEntry = new ItemEntry(37, thenId);
        } else {
            nextEntry = new ItemEntry(37, elseId);
        }
        releaseCallback(entry);
        handleSetRowAndPlay(nextEntry);
        nextEntry = null;
    }

    int removeMember(int memberId) {
        int n = units.size();
        // A party of one or none is left alone and 0 is returned, so the last member is never
        // removed.
        if (n <= 1) return 0;
        // -1 removes a random member and returns its id, which handleLeaveTeam uses for the
        // message; a given id returns 0.
        if (memberId == -1) {
            int idx = Drawing.randomInt(random, n);
            Hero cr = (Hero) units.elementAt(idx);
            units.removeElementAt(idx);
            int id = cr.id;
            cr = null;
            return id;
        }

        int i = 0;
        for (i = 0; i < n; i++) {
            if (((Hero) units.elementAt(i)).id == memberId) break;
        }
        units.removeElementAt(i);
        return 0;
    }

    void handleLoseGold(ItemEntry entry) {
        final int amount = entry.value;
        // Subtracts in long and floors at zero. The message shows the requested amount, so with 30
        // gold and a loss of 50 the gold becomes 0 and the text says 50.
        long g = gold;
        g = g - amount;
        gold = g;
        if (gold < 0) gold = 0;
        releaseCallback(entry);
        String s = "失去" + amount + "金币";
        Unit msg = new Message(5, s, null);
        showDialogText(((Message) msg).text, msg);
        msg = null;
    }

    void removeItem(int itemId) {
        int classId = Item.getCategory(itemId, this);
        Vector items = getBucket(classId);
        int n = items.size();
        Item item = null;
        int i = 0;
        for (i = 0; i < n; i++) {
            item = (Item) items.elementAt(i);
            if (item.itemId == itemId) break;
        }
        items.removeElementAt(i);
        items = null;
    }

    void handleLoseItem(ItemEntry entry) {
        final int itemId = entry.value;
        removeItem(itemId);
        releaseCallback(entry);
        String s = "失去 " + Item.getName(null, itemId, this);
        Unit msg = new Message(5, s, null);
        showDialogText(((Message) msg).text, msg);
        msg = null;
    }

    void boostMembers(ItemEntry entry) {
        final int expGain = entry.value;
        final int n = units.size();
        int i = 0;
        Hero hero = null;
        // Only heroes for which isFree holds count toward the allAttackMaxMan limit; others are
        // stepped over (j-- undoes the count) but still get pending cleared. With a limit of 7,
        // the first 7 free heroes in party order gain experience.
        for (int j = 0; j < allAttackMaxMan && i < n; j++) {
            hero = (Hero) units.elementAt(i);
            hero.pending = null;
            if (isFree(hero)) {
                final int exp = hero.exp;
                hero.exp = exp + expGain;
                i++;
            } else {
                j--;
                i++;
            }
            hero = null;
        }
        releaseCallback(entry);
        String s = "参战队员各增加经验！" + expGain;
        Unit msg = new Message(5, s, null);
        showDialogText(((Message) msg).text, msg);
        msg = null;
    }

    void handleLeaveTeam(ItemEntry entry) {
        int memberId = entry.value;
        int removedId = removeMember(memberId);
        if (memberId == -1) {
            memberId = removedId;
        }
        releaseCallback(entry);
        String s = String.valueOf(Hero.getName(memberId, this)) + "离开队伍";
        Unit msg = new Message(5, s, null);
        showDialogText(((Message) msg).text, msg);
        msg = null;
    }

    void handleMarkMemberFlag(ItemEntry entry) {
        final int flagId = entry.value;
        TaskEntry flag = findAction(flagId);
        flag.done = true;
        releaseCallback(entry);
        advanceQueue();
    }

    void removeEvent(int eventId) {
        //首先搜索激活事件
        int size = activeEvents.size();
        TaskEntry entry = null;
        for (int i = 0; i < size; i++) {
            entry = (TaskEntry) activeEvents.elementAt(i);
            if (entry.taskId == eventId) {
                activeEvents.removeElement(entry);
                return;
            }
            entry = null;
        }
        //搜索对话回答事件
        size = dialogAnswers.size();
        for (int i = 0; i < size; i++) {
            entry = (TaskEntry) dialogAnswers.elementAt(i);
            if (entry.taskId == eventId) {
                dialogAnswers.removeElement(entry);
                return;
            }
            entry = null;
        }
    }

    void handleRemoveEvent(ItemEntry entry) {
        removeEvent(entry.value);
        releaseCallback(entry);
        advanceQueue();
    }

    void clearMembers(Unit unit) {
        units.removeAllElements();
        releaseCallback(unit);
        advanceQueue();
    }

    void resetCostCounts(Unit unit) {
        cellFlags = null;
        // One slot more than there are cells; the progress branch divides by cellFlags.length - 1
        // to get back to the cell count.
        cellFlags = new int[Hero.cells.length + 1];
        releaseCallback(unit);
        advanceQueue();
    }

    void handleResetScene(Unit unit) {
        resetScene();
        releaseCallback(unit);
        advanceQueue();
    }

    void showPage(String s) {
        // Pushes the current state as "state@0" so that closePage can return to it through
        // popState.
        logEntries.addElement(String.valueOf(String.valueOf(screenState)).concat("@0"));
        screenState = 91;
        textLines = Drawing.wrapText(s, panelWidth, canvas);
        textY = canvas.getHeight();
        s = null;
    }

    void closePage() {
        popState();
        textLines = null;
        // Without a pending command the page only closes; the queue advances only when a command
        // started it.
        if (currentCommand != null) {
            releaseCallback(currentCommand);
            advanceQueue();
        }
    }

    void showTextMessage(Message message) {
        String s = ((Message) message).text;
        // Set before showPage so that closePage can release this message and move the queue on.
        currentCommand = message;
        showPage(s);
        s = null;
    }

    void resetEvents(Unit unit) {
        activeEvents.removeAllElements();
        dialogAnswers.removeAllElements();
        blockKeys = "";
        buildings.removeAllElements();
        messages2.removeAllElements();
        messages.removeAllElements();
        explosions.removeAllElements();
        level++;
        releaseCallback(unit);
        advanceQueue();
    }

    /**
     * data has the form "a&b,c&d"; each comma-separated entry must contain '&' with an integer on
     * both sides, or parseInt throws. Null or empty data clears the links for this cell.
     */
    void parseCellLinks(int key, String data) {
        if (data == null || data.equals("")) {
            Hero.cells[key].links = null;
        } else {
            //检查是否有多组连接点
            //若无，进入后步
            //若有，一组组加入数组
            Vector cellLinks = new Vector();
            int cellStart = 0, cellEnd = 0;
            String cellStr;
            int[] link;
            int separator;
            cellEnd = data.indexOf(",", cellStart);
            while (cellEnd != -1) {
                cellStr = data.substring(cellStart, cellEnd);
                // each entry has the form "first&second"
                link = new int[2];
                separator = cellStr.indexOf("&", 0);
                link[0] = Integer.parseInt(cellStr.substring(0, separator));
                link[1] = Integer.parseInt(cellStr.substring(separator + 1, cellStr.length()));
                cellLinks.addElement(link);
                cellStart = cellEnd + 1;
                cellEnd = data.indexOf(",", cellStart);
            }
            // The segment after the last comma, or the whole string when there is no comma, is
            // always added here, so at least one link is stored.
            if (cellEnd == -1) {
                cellStr = data.substring(cellStart, data.length());
                link = new int[2];
                separator = cellStr.indexOf("&", 0);
                link[0] = Integer.parseInt(cellStr.substring(0, separator));
                link[1] = Integer.parseInt(cellStr.substring(separator + 1, cellStr.length()));
                cellLinks.addElement(link);
            }
            int n = cellLinks.size();
            if (n > 0) {
                int[][] links = new int[n][2];
                //赋值
                for (int i = 0; i < n; i++) {
                    links[i] = (int[]) cellLinks.elementAt(i);
                }
                Hero.cells[key].links = links;
                links = null;
            }
            cellStr = null;
            cellLinks = null;
        }
    }

    void logMessage(Message message) {
        final int sessionId = message.kind;
        final String label = message.text;
        String content = null;
        // Stored as "kind*text"; resetEvents clears these records together with the other event
        // lists.
        content = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(sessionId))).append("*").append(label)));
        explosions.addElement(content);
        parseCellLinks(sessionId, label);
        releaseCallback(message);
        advanceQueue();
    }

    void setNameFromEntry(Message message) {
        Sprite sprite = message.sprite;
        String requestedName = message.text;
        setSkillName(sprite.skillId, requestedName);
        releaseCallback(message);
        advanceQueue();
    }

    void handleSetSkill(ItemEntry entry) {
        int newSkillValue = entry.value;
        setSkillValue(entry.sprite.skillId, newSkillValue);
        releaseCallback(entry);
        advanceQueue();
    }

    void showDialog(Message message) {
        int x = message.kind;
        String content = message.text;
        String name = message.subtitle;
        showMessage(content, name, x, 14902310, 16777215, message);
    }

    void paintPage(Graphics g) {
        drawBase(g);
        int visibleWidth = canvas.getWidth();
        int visibleHeight = canvas.getHeight();
        // Offset that centres the tile grid on the screen: 8 columns of 16-pixel tiles on a
        // 176-pixel screen gives (128 - 176) / 2 = -24.
        int cx = (visibleCols * Map.TILE_WIDTH - visibleWidth) / 2;
        int cy = (visibleRows * Map.TILE_HEIGHT - visibleHeight) / 2;
        // A page position of -1 on either axis draws the animation at the screen centre instead of
        // at a map position.
        if (pageX != -1 && pageY != -1) {
            Animation.draw(mapCursor, g, pageX - instance.playerX - cx, pageY - instance.playerY - cy, pageAction, pageFrame, false);
        } else {
            Animation.draw(mapCursor, g, visibleWidth / 2, visibleHeight / 2, pageAction, pageFrame, false);
        }
    }

    void advancePage() {
        // The frame advances only on even ticks, so the animation plays at half the tick rate; it
        // ends once the frame passes the last one of pageAction.
        if (frameCounter3 % 2 == 0) {
            pageFrame++;
            if (pageFrame >= Animation.getFrameCount(mapCursor, pageAction)) {
                endPage();
            }
        }
    }

    void endPage() {
        // The animation is released before the command is finished, so nothing still holds it when
        // the queue moves on.
        if (mapCursor != null) Animation.release(mapCursor);
        mapCursor = null;
        if (currentCommand != null) {
            releaseCallback(currentCommand);
            advanceQueue();
        } else {
            popState();
        }
    }

    void startPageAt(Unit command, String s, int playDelay, int startX, int startY) {
        if (command != null) {
            currentCommand = command;
        } else {
            // The state is pushed only when there is no command, and endPage pops it only in that
            // same case; with a command, finishing releases the command instead of restoring the
            // state.
            logEntries.addElement(String.valueOf(String.valueOf(screenState)).concat("@0"));
        }
        mapCursor = new Animation(s);
        pageAction = playDelay;
        pageFrame = 0;

        pageX = startX;
        pageY = startY;
        screenState = 101;
    }

    void handleStartPage(ItemEntry entry) {
        int playDelay = entry.value;
        String s = entry.text;
        startPageAt(entry, s, playDelay, entry.thenTarget, entry.elseTarget);
        s = null;
    }

    void togglePage(ItemEntry entry) {
        int v = entry.value;
        // Zero turns the overlay on; any other value turns it off and releases its animation.
        if (v == 0) {
            active2 = true;
        } else {
            active2 = false;
            if (animation != null) {
                Animation.release(animation);
            }
            animation = null;
        }
        releaseCallback(entry);
        advanceQueue();
    }


    void autoSave(Unit unit) {
        final SaveManager saver = new SaveManager(instance, canvas);
        // The game is saved before the confirmation is shown, so the message appears only after
        // the save call returns.
        saver.save(false);
        releaseCallback(unit);
        Unit msg = new Message(5, "自动保存进度完毕！", null);
        showDialogText(((Message) msg).text, msg);
        msg = null;
    }


}
