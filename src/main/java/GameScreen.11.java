import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Drawable {
    static GameCanvas canvas = null;
    int mapRows = 26;
    String title = null;
    int moveSpeed = 2;
    MapData map = new MapData();
    boolean dirty = false;
    static String message2 = null;
    static boolean returnToMap = false;
    static String cachedText = null;
    boolean dirty2 = false;
    boolean autoScroll = false;
    int scrollX = 0;
    int scrollY3 = 0;
    static int menuCursor = 0;
    static int loadProgress = 0;
    boolean active2 = false;
    int tileSize = 16;
    static Random random = new Random();
    static int visibleCols = 8;
    static int visibleRows = 9;
    static int frameCounter3 = 0;
    int centerX = 10;
    int centerY = 10;
    int playerY;
    int capacity;
    int cursorX2 = 0;
    int cursorY = 0;
    int count;
    int fadeCounter = 0;
    static int screenState = 0;
    String message = "";
    int charIndex;
    Image backgroundImage2 = null;
    static Image buttonsImage = null;
    int[] costCounts = new int[attackMaxMan];

    boolean animating = false;
    int focusIndex = 0;
    static Layer[] layers = null;
    static SkillEntry[] skillEntries = null;
    Hero[] enemies = new Hero[attackMaxMan];
    Hero lastCard = null;
    Vector activeList = new Vector();
    Vector units = new Vector();
    Vector actions = new Vector();
    int cellCount = 0;
    static Vector logEntries = new Vector();
    CharacterScreen activeDialog = null;
    int[] cellFlags = null;
    Image bufferImage = null;
    Sprite[] leftSlots;
    Vector eventQueue = new Vector();
    Vector actionScript = null;
    static Unit currentUnit = null;
    int attempts = 0;
    Room activeEntity = null;
    int cooldown = 0;
    static int frameCounter = 0;
    static int backgroundMode = 0;
    String initScriptName = "";
    String blockKeys = "";
    Vector buildings = new Vector();
    Vector messages = new Vector();
    Vector lineRects = null;
    static int difficulty = 1;
    Animation lastTarget = null;
    boolean chestFlag = false;
    Vector animations = new Vector();
    static String[] loadingLines = null;

    // Runs one script command according to its kind.
    void dispatchCommand(Unit unit) {
        // Kinds without a case, such as 17 to 19, fall through without releasing the command or
        // advancing the queue.
        switch (unit.kind) {
            case 0:
                startEvent((Command) unit, ((Command) unit).arg);
                break;
            case 1:
                startCommand(false, unit);
                break;
            case 2:
                startWaitCommand(unit);
                break;
            case 3:
                loadMap((LoadCommand) unit);
                break;
            case 4:
                applyViewport((Transfer) unit);
                break;
            case 5:
                showDialogText(((Command) unit).text, unit);
                break;
            case 6:
                startMove(((ValueCommand) unit).row, ((ValueCommand) unit).col, unit);
                break;
            case 7:
                finishAction((SimpleCommand) unit);
                break;
            case 8:
                enableAutoScroll(unit);
                break;
            case 9:
                disableAutoScroll(unit);
                break;
            case 10:
                startPause(unit);
                break;
            case 11:
                addBlockKey(unit);
                break;
            case 12:
                handleMove(unit);
                break;
            case 13:
                handleUseItem(unit);
                break;
            case 14:
                handleMoveTo(unit);
                break;
            case 15:
                handleSetStage(unit);
                break;
            case 16:
                handleShowText(unit);
                break;
            case 20:
                handleGainItem((ItemEntry) unit);
                break;
            case 21:
                handleAcceptTask((ItemEntry) unit);
                break;
            case 22:
                handleSetPosition((ItemEntry) unit);
                break;
            case 24:
                handleReturn(unit);
                break;
            case 25:
                handleLoseItem((ItemEntry) unit);
                break;
            case 26:
                handleStoreItem((ItemEntry) unit);
                break;
            case 28:
                handleTeleport(unit);
                break;
            case 30:
                handleRemoveItem((ItemEntry) unit);
                break;
            case 31:
                handleGainGold((ItemEntry) unit);
                break;
            case 33:
            // Kinds 33 and 34 share one handler.
            case 34:
                handleWait(unit);
                break;
            case 35:
                handleSpawn((ItemEntry) unit);
                break;
            case 36:
                handleJoinTeam((ItemEntry) unit);
                break;
            case 37:
                handleRest((ItemEntry) unit);
                break;
            case 38:
                handleOpenShop((ItemEntry) unit);
                break;
            case 39:
                handleCloseShop((ItemEntry) unit);
                break;
            case 40:
                handleSaveGame(unit);
                break;
            case 41:
                handlePlayAnim((ItemEntry) unit);
                break;
            case 42:
                handleSetLevel((ItemEntry) unit);
                break;
            case 43:
                handleClearFlag((ItemEntry) unit);
                break;
            case 44:
                handleSetWeather((ItemEntry) unit);
                break;
            case 45:
                handleWaitKey((ItemEntry) unit);
                break;
            case 46:
                handleSetMusic((ItemEntry) unit);
                break;
            case 47:
                handleSetSwitch((ItemEntry) unit);
                break;
            case 48:
                handleSetTitle((ItemEntry) unit);
                break;
            case 49:
                handleSetDialog(unit);
                break;
            case 50:
                handleSetBg(unit);
                break;
            case 51:
                handleScroll(unit);
                break;
            case 52:
                handleSetCooldown((ItemEntry) unit);
                break;
            case 53:
                handleSetRole((ItemEntry) unit);
                break;
            case 54:
                handleRename((ItemEntry) unit);
                break;
            case 55:
                handleSetHp((ItemEntry) unit);
                break;
            case 56:
                startNarration((Command) unit);
                break;
            case 57:
                handleSetFace((ItemEntry) unit);
                break;
            case 58:
                resetEvents(unit);
                break;
            case 59:
                runMapTask((ItemEntry) unit);
                break;
            case 60:
                setFlagForSet((ItemEntry) unit);
                break;
            case 62:
                startTimed(unit, ((ItemEntry) unit).value);
                break;
            case 66:
                handleSetMark((ItemEntry) unit);
                break;
            case 67:
                handleAutoRun((Command) unit);
                break;
            case 68:
                handleStopAutoRun((Command) unit);
                break;
            case 69:
                handleStartPath((Command) unit);
                break;
            case 70:
                addKey(unit);
                break;
            case 71:
                removeKeyValue(unit);
                break;
            case 72:
                setInverted(unit);
                break;
            case 73:
                moveToActive(unit);
                break;
            case 74:
                moveToPending(unit);
                break;
            case 75:
                handleSetTime((ItemEntry) unit);
                break;
            case 76:
                handleSetStatus((ItemEntry) unit);
                break;
            case 77:
                addKeyPair(unit);
                break;
            case 78:
                removeKeyPair(unit);
                break;
            case 79:
                handleSetSpeed((ItemEntry) unit);
                break;
            case 80:
                handleShowItem((ItemEntry) unit);
                break;
            case 82:
                handleGainReputation((ItemEntry) unit);
                break;
            case 86:
                boostMembers((ItemEntry) unit);
                break;
            case 89:
                handleSetPlayerFlag((ItemEntry) unit);
                break;
            case 90:
                togglePage((ItemEntry) unit);
                break;
            case 91:
                autoSave(unit);
                break;
        }
    }

    void setInverted(Unit unit) {
        // A value of 0 clears the flag, 1 sets it, and any other value leaves it unchanged.
        int flagIndex1 = ((ItemEntry) unit).value;
        if (flagIndex1 == 0) {
            this.chestFlag = false;
        } else if (flagIndex1 == 1) {
            this.chestFlag = true;
        }
        releaseCallback(unit);
        advanceQueue();
    }

    /**
     * Moves the hero with this id from activeList to units.
     */
    void moveToPending(Unit unit) {
        int flagIndex1 = ((ItemEntry) unit).value;
        int idx = -1;
        int size = this.activeList.size();
        if (size > 0) {
            Hero hero = null;
            int i = 0;
            while (true) {
                if (i >= size) {
                    break;
                }
                hero = (Hero) this.activeList.elementAt(i);
                if (hero.id == flagIndex1) {
                    idx = i;
                    break;
                }
                hero = null;
                i++;
            }
            this.activeList.removeElementAt(idx);
            this.units.addElement(hero);
        }
        releaseCallback(unit);
        advanceQueue();
    }

    void moveToActive(Unit unit) {
        // Moves the first hero with this id from units to activeList; if none matches, both lists
        // stay unchanged.
        int flagIndex1 = ((ItemEntry) unit).value;
        int idx = -1;
        int size = this.units.size();
        if (size > 0) {
            Hero hero = null;
            for (int i = 0; i < size; i++) {
                hero = (Hero) this.units.elementAt(i);
                if (hero.id == flagIndex1) {
                    idx = i;
                    break;
                }
                hero = null;
            }
            if (hero != null) {
                this.units.removeElement(hero);
                this.activeList.addElement(hero);
            }
        }
        releaseCallback(unit);
        advanceQueue();
    }

    void removeKeyPair(Unit unit) {
        int key1 = ((ItemEntry) unit).keyA;
        int key2 = ((ItemEntry) unit).keyB;
        int index = -1;
        int size = this.messages.size();
        for (int i = 0; i < size; i++) {
            // Pairs are stored as "keyA&keyB" strings, e.g. 3 and 12 give "3&12", so order
            // matters: "12&3" is a different pair.
            if (((String) this.messages.elementAt(i)).equals(new StringBuffer("").append(key1).append("&").append(key2).toString())) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            this.messages.removeElementAt(index);
        }
        releaseCallback(unit);
        advanceQueue();
    }

    void removeKeyValue(Unit unit) {
        int flagIndex1 = ((ItemEntry) unit).value;
        int index = -1;
        int size = this.buildings.size();
        for (int i = 0; i < size; i++) {
            // Every entry is parsed as a decimal number, so a non-numeric entry throws
            // NumberFormatException; only the first match is removed.
            if (Integer.parseInt((String) this.buildings.elementAt(i)) == flagIndex1) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            this.buildings.removeElementAt(index);
        }
        releaseCallback(unit);
        advanceQueue();
    }

    void addKeyPair(Unit unit) {
        int key1 = ((ItemEntry) unit).keyA;
        int key2 = ((ItemEntry) unit).keyB;
        int size = this.messages.size();
        boolean exists = false;
        for (int i = 0; i < size; i++) {
            if (((String) this.messages.elementAt(i)).equals(new StringBuffer("").append(key1).append("&").append(key2).toString())) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            // A pair already present is not added again, so messages acts as a set.
            this.messages.addElement(String.valueOf(new StringBuffer("").append(key1).append("&").append(key2)));
        }
        releaseCallback(unit);
        advanceQueue();
    }

    void addKey(Unit unit) {
        int flagIndex1 = ((ItemEntry) unit).value;
        boolean exists = false;
        int size = this.buildings.size();
        for (int i = 0; i < size; i++) {
            if (flagIndex1 == Integer.parseInt((String) this.buildings.elementAt(i))) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            // Stored as a decimal string; an existing key is not added again.
            this.buildings.addElement("".concat(String.valueOf(flagIndex1)));
        }
        releaseCallback(unit);
        advanceQueue();
    }

    void addBlockKey(Unit unit) {
        int key = ((ItemEntry) unit).value;
        // Keys are stored as "*key&" tokens, e.g. keys 5 and 12 give "*5&*12&". The delimiters
        // stop key 1 from matching inside "*12&", and an existing key is never added twice.
        if (this.blockKeys.indexOf(String.valueOf(new StringBuffer("*").append(key).append("&"))) == -1) {
            this.blockKeys = String.valueOf(this.blockKeys).concat(String.valueOf(String.valueOf(String.valueOf(new StringBuffer("*").append(key).append("&")))));
        }
        releaseCallback(unit);
        advanceQueue();
    }

    void applyViewport(Transfer cmd) {
        int targetMap = cmd.mapId;
        int facing = cmd.dir;
        enterMap(targetMap, cmd.x, cmd.y, facing);
        // The entity takes the camera centre only after enterMap has run for the new map, and the
        // map's init script is queued after that.
        this.activeEntity.x = this.centerX;
        this.activeEntity.y = this.centerY;
        queueMessage(this.initScriptName);
        releaseCallback(cmd);
        advanceQueue();
    }

    void setFlagForSet(ItemEntry cmd) {
        Sprite target = cmd.target;
        int value = cmd.value;
        // Only a value of 1 shows the sprite; any other value hides it.
        boolean visibleFlag = value == 1;
        target.visible = visibleFlag;
        // Rooms in animations follow the visibility of the active entity only.
        if (target == this.activeEntity) {
            int animCount = this.animations.size();
            for (int i = 0; i < animCount; i++) {
                ((Room) this.animations.elementAt(i)).visible = visibleFlag;
            }
        }
        releaseCallback(cmd);
        advanceQueue();
    }

    void runMapTask(ItemEntry cmd) {
        Room.runEvent((Room) cmd.target, cmd);
        // The command is not released here; state 94 leaves its completion to the event run on the
        // room.
        screenState = 94;
    }

    void loadMap(LoadCommand cmd) {
        screenState = 1;
        Room target = (Room) cmd.room;
        int destCol;
        int destRow;
        if (!cmd.useView) {
            destCol = cmd.width;
            destRow = cmd.height;
        } else {
            destCol = this.centerX;
            destRow = this.centerY;
        }
        // The pathfinder works in tiles, so pixel positions are divided by the tile size; with a
        // 16-pixel tile, x = 80 becomes column 5. When useView is set, the camera centre is the
        // destination instead of the command's size fields.
        int[][] distances = new Pathfinder(this, target).find(target.x / MapData.tileWidth, target.y / MapData.tileHeight, destCol / MapData.tileWidth, destRow / MapData.tileHeight);
        Room.setTiles(target, distances);
        if (target.queue != null && target.queue.size() > 0) {
            // Next waypoint is stored as "col&row".
            String path = (String) target.queue.elementAt(0);
            target.queue.removeElementAt(0);
            int sep = path.indexOf("&");
            String colStr = path.substring(0, sep);
            int col = sep + 1;
            String rowStr = path.substring(col, path.length());
            // Tile indices are turned back into pixels, e.g. "4&7" with 16-pixel tiles gives (64,
            // 112).
            int worldCol = Integer.parseInt(colStr) * MapData.tileWidth;
            int worldRow = Integer.parseInt(rowStr) * MapData.tileHeight;
            // The command is handed to placeUnit instead of being released here, so the queue does
            // not advance until the placement finishes.
            Room.placeUnit(target, worldCol, worldRow, cmd, cmd.skipAnim);
        } else {
            // With no waypoint left the command completes at once.
            releaseCallback(cmd);
            advanceQueue();
        }
    }

    // Keeps the camera origin inside the map, one tile away from each edge.
    void clampCamera() {
        // playerY and capacity hold the camera origin. The view is centred on centerX/centerY and
        // then kept at least one tile inside every edge. Example: 16-pixel tiles, 8 visible
        // columns and centerX 40 give 40 - 64 = -24, clamped to 16; a 20-tile-wide map caps it at
        // 320 - 128 - 16 = 176.
        this.playerY = this.centerX - ((visibleCols * MapData.tileWidth) / 2);
        if (this.playerY < MapData.tileWidth) {
            this.playerY = MapData.tileWidth;
        } else if (this.playerY > ((this.map.widthTiles * MapData.tileWidth) - (visibleCols * MapData.tileWidth)) - MapData.tileWidth) {
            this.playerY = ((this.map.widthTiles * MapData.tileWidth) - (visibleCols * MapData.tileWidth)) - MapData.tileWidth;
        }
        this.capacity = this.centerY - ((visibleRows * MapData.tileHeight) / 2);
        if (this.capacity < MapData.tileHeight) {
            this.capacity = MapData.tileHeight;
            // Returning here skips the upper-bound check once the lower clamp has applied.
            return;
        }
        if (this.capacity > ((this.map.heightTiles * MapData.tileHeight) - (visibleRows * MapData.tileHeight)) - MapData.tileHeight) {
            this.capacity = ((this.map.heightTiles * MapData.tileHeight) - (visibleRows * MapData.tileHeight)) - MapData.tileHeight;
        }
    }

    void startCommand(boolean pushQueue, Unit unit) {
        if (pushQueue) {
            // Records the current state as "<state>@0" in logEntries, e.g. state 2 becomes "2@0";
            // only direct calls with pushQueue set do this, script calls pass false.
            String retInfo = String.valueOf(new StringBuffer(String.valueOf(screenState)).append("@0").toString());
            logEntries.addElement(retInfo);
        }
        currentUnit = unit;
        this.fadeCounter = 0;
        screenState = 5;
        this.dirty = true;
    }

    void startWaitCommand(Unit unit) {
        currentUnit = unit;
        screenState = 6;
    }

    public void enableAutoScroll(Unit cmd) {
        // A null command is allowed for direct calls; the scroll offsets are reset either way.
        if (cmd != null) {
            releaseCallback(cmd);
            advanceQueue();
        }
        this.scrollX = 0;
        this.scrollY3 = 0;
        this.autoScroll = true;
    }

    public void disableAutoScroll(Unit cmd) {
        if (cmd != null) {
            releaseCallback(cmd);
            advanceQueue();
        }
        this.scrollX = 0;
        this.scrollY3 = 0;
        this.autoScroll = false;
    }

    void processCurrent() {
        // A script command is finished by releasing it and advancing the queue; without one, the
        // state recorded by the start methods is restored.
        if (currentUnit != null) {
            releaseCallback(currentUnit);
            advanceQueue();
        } else {
            popState();
        }
    }

    void startTimed(Unit unit, int backgroundModeSetting) {
        if (unit == null) {
            // With no script command there is nothing to release later, so the current state is
            // recorded instead; processCurrent calls popState in that case.
            String entry = String.valueOf(new StringBuffer(String.valueOf(screenState)).append("@0").toString());
            logEntries.addElement(entry);
        } else {
            currentUnit = unit;
        }
        backgroundMode = backgroundModeSetting;
        frameCounter = 0;
        screenState = 96;
    }

    void startPause(Unit unit) {
        if (unit == null) {
            String entry = String.valueOf(new StringBuffer(String.valueOf(screenState)).append("@0").toString());
            logEntries.addElement(entry);
            // The attempts count is reset from moveSpeed only for direct calls, not for script
            // commands.
            this.attempts = this.moveSpeed;
        } else {
            currentUnit = unit;
        }
        // Length of the pause, counted down outside this method.
        this.cooldown = 15;
        screenState = 10;
    }

    Item newAgent(int id) {
        return new Item(this, id, Item.create(id, this));
    }

    boolean hasPair(int key1, int key2) {
        int size = this.messages.size();
        for (int i = 0; i < size; i++) {
            if (((String) this.messages.elementAt(i)).equals(new StringBuffer("").append(key1).append("&").append(key2).toString())) {
                return true;
            }
        }
        return false;
    }

    boolean hasKey(int flagIndex1) {
        int size = this.buildings.size();
        for (int i = 0; i < size; i++) {
            if (Integer.parseInt((String) this.buildings.elementAt(i)) == flagIndex1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rows are Vectors whose element 0 is a decimal id string. Rooms in leftSlots are searched
     * before the scripts in eventQueue, and the first match wins.
     */
    Vector findRow(int id) {
        if (this.leftSlots != null && this.leftSlots.length > 0) {
            for (int i = 0; i < this.leftSlots.length; i++) {
                Room li = (Room) this.leftSlots[i];
                if (li.entries != null) {
                    Vector vector = null;
                    int size = li.entries.size();
                    for (int j = 0; j < size; j++) {
                        vector = (Vector) li.entries.elementAt(j);
                        if (Integer.parseInt((String) vector.elementAt(0)) == id) {
                            return vector;
                        }
                        vector = null;
                    }
                }
            }
        }
        if (this.eventQueue != null && this.eventQueue.size() > 0) {
            int size = this.eventQueue.size();
            for (int i = 0; i < size; i++) {
                Script script = (Script) this.eventQueue.elementAt(i);
                if (script.entries != null) {
                    Vector vector = null;
                    int size1 = script.entries.size();
                    for (int j = 0; j < size1; j++) {
                        vector = (Vector) script.entries.elementAt(j);
                        if (Integer.parseInt((String) vector.elementAt(0)) == id) {
                            return vector;
                        }
                        vector = null;
                    }
                }
            }
            return null;
        }
        return null;
    }

    boolean isBlocked(int key) {
        if (this.blockKeys.indexOf(String.valueOf(new StringBuffer("*").append(key).append("&"))) == -1) {
            return false;
        }
        return true;
    }

    /**
     * Returns the first row whose id is not in blockKeys. A null or empty row ends the search with
     * null, even if later rows would be free.
     */
    Vector firstFreeRow(Vector rows) {
        if (rows == null || rows.size() <= 0) {
            return null;
        }
        int size = rows.size();
        for (int i = 0; i < size; i++) {
            Vector row = (Vector) rows.elementAt(i);
            if (row == null || row.size() <= 0) {
                return null;
            }
            if (!isBlocked(Integer.parseInt((String) row.elementAt(0)))) {
                return row;
            }
        }
        return null;
    }

    // Returns a copy of the array with the sprite appended; when unique, an existing key returns the array unchanged.
    Sprite[] addRegion(Sprite[] regions, Sprite newRegion, boolean unique) {
        // Uniqueness is decided by keyB only.
        if (unique && regions != null && regions.length > 0) {
            for (int i = 0; i < regions.length; i++) {
                if (regions[i].keyB == newRegion.keyB) {
                    return regions;
                }
            }
        }
        Sprite[] newRegions = null;
        int i = 0;
        if (regions == null || regions.length <= 0) {
            int i2 = 1;
            newRegions = new Sprite[1];
            newRegions[1 - 1] = newRegion;
        } else {
            // A new array is always built, so callers must keep the returned one; the new sprite
            // goes last and the existing order is kept.
            newRegions = new Sprite[(regions.length + 1)];
            newRegions[newRegions.length - 1] = newRegion;
            for (int i3 = 0; i3 < newRegions.length - 1; i3++) {
                newRegions[i3] = regions[i3];
            }
        }
        return newRegions;
    }

    void initMap(Room cb, int mapRef) {
        Room.init(cb, mapRef);
    }

    boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Edges that only touch do not count as overlap: (0,0,10,10) and (10,0,10,10) give false,
        // while (0,0,10,10) and (5,5,10,10) give true. Identical or nested rectangles match
        // through the containment clauses.
        if ((ax + aw > bx && ax + aw < bx + bw) || ((bx + bw > ax && bx + bw < ax + aw) || ((ax >= bx && ax + aw <= bx + bw) || (bx >= ax && bx + bw <= ax + aw)))) {
            if ((ay + ah > by && ay + ah < by + bh) || ((by + bh > ay && by + bh < ay + ah) || ((ay >= by && ay + ah <= by + bh) || (by >= ay && by + bh <= ay + ah)))) {
                return true;
            }
            return false;
        }
        return false;
    }

    int indexOfTile(int tileId) {
        // Starts at 1, so entry 0 is never matched by id and serves as the fallback returned for
        // any unknown id.
        for (int i = 1; i < skillEntries.length; i++) {
            if (skillEntries[i].id == tileId) {
                return i;
            }
        }
        return 0;
    }

    int tileTypeAt(int tileId) {
        return skillEntries[indexOfTile(tileId)].level;
    }

    // Creates the layer's animation on first use.
    Layer getLayer(int layerId) {
        // The animation is created on first access and reused afterwards.
        if (layers[layerId].anim == null) {
            layers[layerId].anim = new Animation(layers[layerId].animId);
        }
        return layers[layerId];
    }

    Image getTileImage(int tileId) {
        SkillEntry td = skillEntries[indexOfTile(tileId)];
        // A missing entry or an empty icon name yields null instead of an image.
        if (td == null || td.iconName == null || td.iconName.equals("")) {
            return null;
        }
        // The loaded image is kept in backgroundImage2, so each call replaces the icon returned by
        // the previous call.
        this.backgroundImage2 = Drawing.loadImage(this.backgroundImage2, td.iconName);
        return this.backgroundImage2;
    }

    // Scrolling checkerboard background.
    void drawBackground(Graphics g) {
        int tileSize = 30;
        // Two extra tiles, plus one more for a partial tile, cover the screen while the grid is
        // shifted up to 58 pixels; a 240-pixel width gives 8 + 2 = 10 columns.
        int tilesPerRow = (canvas.getWidth() / tileSize) + 2;
        if (canvas.getWidth() % tileSize > 0) {
            tilesPerRow++;
        }
        int tilesPerCol = (canvas.getHeight() / tileSize) + 2;
        if (canvas.getHeight() % tileSize > 0) {
            tilesPerCol++;
        }
        // The grid moves 1 step every 4 frames and wraps at one tile; it is drawn at twice that
        // offset in both axes, so it scrolls diagonally.
        int offset = (frameCounter3 / 4) % tileSize;
        int offset2 = offset * -2;
        for (int i = 0; i < tilesPerCol; i++) {
            int col;
            // Each row starts with the other colour and every tile flips it, which gives the
            // checkerboard.
            if (i % 2 == 0) {
                col = 4859164;
            } else {
                col = 8470576;
            }
            for (int j = 0; j < tilesPerRow; j++) {
                g.setColor(col);
                g.fillRect(offset2 + (j * tileSize), offset2 + (i * tileSize), tileSize, tileSize);
                if (col == 8470576) {
                    col = 4859164;
                } else {
                    col = 8470576;
                }
            }
        }
    }

    // Each particle: x, y, length, thickness, speed, style.
    void spawnParticles(int originX, int originY, int startOffsetX, int rangeY) {
        this.lineRects = new Vector();
        // One particle per 10 pixels of rangeY, starting at i = 1; rangeY 100 gives 9 particles at
        // originY + 10 to + 90, and a rangeY below 20 gives none.
        int endY = rangeY / 10;
        for (int i = 1; i < endY; i++) {
            this.lineRects.addElement(new int[]{originX + Drawing.randomInt(random, startOffsetX), originY + (i * 10), 10 + Drawing.randomInt(random, 20), 2 + Drawing.randomInt(random, 2), 10 + Drawing.randomInt(random, 10), Drawing.randomInt(random, 2)});
        }
    }

    void updateParticles() {
        // spawnParticles must run first, or lineRects is null.
        int len = this.lineRects.size();
        for (int j = 0; j < len; j++) {
            int[] r = (int[]) this.lineRects.elementAt(j);
            r[0] = r[0] - r[4];
            // Once a particle is fully past the left edge it restarts at the right edge with a new
            // length, thickness, speed and style; its y stays the same.
            if (r[0] + r[2] < 0) {
                r[0] = canvas.getWidth();
                r[2] = 10 + Drawing.randomInt(random, 20);
                r[3] = 2 + Drawing.randomInt(random, 2);
                r[4] = 10 + Drawing.randomInt(random, 10);
                r[5] = Drawing.randomInt(random, 2);
            }
        }
    }

    static void drawArrows(Graphics g, boolean showLB, boolean showRB) {
        if (showLB) {
            Drawing.drawImageClipped(canvas, g, buttonsImage, 0, canvas.getHeight() - 14, 15, 14, 1);
        }
        // In states 2 and 16 the right arrow is shown whatever showRB says, shifting 2 pixels
        // every 3 frames.
        if (screenState == 2 || screenState == 16) {
            Drawing.drawImageClipped(canvas, g, buttonsImage, (canvas.getWidth() - 15) - (((frameCounter3 / 3) % 2) * 2), canvas.getHeight() - 14, 15, 14, 2);
        } else if (showRB) {
            Drawing.drawImageClipped(canvas, g, buttonsImage, canvas.getWidth() - 15, canvas.getHeight() - 14, 15, 14, 0);
        }
    }

    static void drawLoading(Graphics g) {
        int oldColor = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        int barHeight = 30;
        int barWidth = canvas.getWidth() - 6;
        int barX = 3;
        int barY = ((canvas.getHeight() - 30) >> 1) - 30;
        int progressWidth = canvas.getWidth() - 20;
        int progressHeight = 10;
        int progressY = ((canvas.getHeight() - 10) >> 1) - 30;
        g.setColor(0, 0, 0);
        g.setColor(255, 255, 0);
        // Computed in long so the product of the bar width and loadProgress cannot overflow int;
        // menuCursor is the total and must not be zero. Example: width 240 gives progressWidth
        // 220, and loadProgress 5 of 10 gives 21400 * 5 / 10 / 100 = 107.
        int progress = (int) ((((((long) ((progressWidth - 6) * 100)) * ((long) loadProgress)) / ((long) menuCursor)) / 100));
        // The filled width is scaled again to the inner width: (240 - 30) * 107 / 220 = 102 pixels
        // for the example above.
        fillProgressBar(g, 15, progressY + 3, ((canvas.getWidth() - 30) * progress) / progressWidth, 25);
        String progressText = "装载中";
        // The label is centred within the filled part of the bar, not the whole bar, so it moves
        // as loading progresses.
        drawLabel(g, progressText, ((((canvas.getWidth() - 30) * progress) / progressWidth) - GameCanvas.font.stringWidth(progressText)) / 2 + 15, progressY + 3 + ((25 - GameCanvas.font.getHeight()) / 2), 16777215, 0);
        int infoY = progressY + 45;
        if (loadingLines != null) {
            for (int li = 0; li < loadingLines.length; li++) {
                Drawing.drawText(canvas, g, loadingLines[li], (canvas.getWidth() - GameCanvas.font.stringWidth(loadingLines[li])) >> 1, infoY, 16777215);
                infoY += GameCanvas.font.getHeight();
            }
        }
        // The caller's colour is restored.
        g.setColor(oldColor);
    }
}
