import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameScreen implements Drawable {

	MenuBuilder mapData = null;

	ScreenPanel activeMenu = null;

	static GameScreen instance = null;

	static GameCanvas canvas = null;

	boolean dirtyFlag = true;

	static SoundPlayer soundPlayer = null;
	static boolean musicOn = false;

	static int animationFrame;
	static int animationSpeed = 1;

	static long gold = 0L;
	int step = 2;

	MapData map = new MapData();

	Image backgroundImage3 = null;

	Image mapImage = null;

	int initPlace = 0;

	static int currentState = -1;

	static String[] currentLines = null;

	static Vector cachedItems = null;

	static String cachedText = null;

	boolean dirty2 = false;

	static String[] currentLineOptions = null;

	int bestDistance = 999;

	static int menuCursor = 0;
	static int dialogIndex = 0;
	boolean isActive = true;

	int selectedIndex2 = 0;

	boolean isPaused = true;
	int defaultState;
	static int frameCount2 = 0;

	boolean active2 = false;

	Animation animation;

	static Random random = new Random();

	int cameraX = 0;

	int backdropX = 0;

	int centerX = 10;
	int centerY = 10;

	int capacity;
	int anchorIndex = 0;
	static int screenState = 0;
	int cursorDirection = -99;
	Hero[] cards = null;

	Image frontImage = null;

	boolean active = true;
	int[] hitMask = new int[attackMaxMan];
	int[] costCounts = new int[attackMaxMan];

	boolean animating = false;

	Image diwoImage = null;
	Image ballImage = null;
	Animation beattackAnim = null;
	Animation bloodAnim = null;
	Image effectImage = null;

	Hero[] actors = new Hero[attackMaxMan];
	Hero[] enemies = new Hero[attackMaxMan];

	Hero activeUnit2;
	Hero activeUnit;

	Vector units = new Vector();

	Vector activeUnits = new Vector();

	Vector battleUnits = new Vector();

	Vector dropList = new Vector();

	int cellCount = 0;

	int pendingAction = 0;
	boolean busy = false;

	int eventX;
	int eventY;

	static Vector logEntries = new Vector();

	Menu battleState = null;
	CharacterScreen activeDialog = null;

	String[] helpEntries = null;
	String[] menuItems = null;

	Hero fusionSourceUnit = null;

	int moveCount = 0;

	int spawnCount = 0;

	Sprite[] leftSlots;
	Sprite[] animatedObjects;

	Vector eventQueue = new Vector();

	Vector actionScript = null;
	static Unit currentCommand = null;
	Entity activeEntity = null;

	static int frameCounter = 0;
	int mapId = 0;

	Vector buffs = new Vector();

	String[] menuLabels = null;
	int groupIndex = 0;
	static int difficulty = 1;

	int highlightIndex = -1;

	static Image tileImage = null;
	static int[][] tileIndices = null;
	static Image bgImage2 = null;

	static int[][] tileAttributes = null;

	// 等待玩家再次确认
	static boolean confirmPending = false;

	static int speedMultiplier = 1;

	Vector animations = new Vector();
	Animation attackAnimA = null;
	Animation attackAnimB = null;
	int frameCounter2 = 0;

	int hoverIndex = -1;
	int eventTimer = 120;

	Hero currentDialog = null;
	int menuX;
	int menuY;

	Image attackFrame = null;
	Image foregroundLayer = null;
	int carouselIndex = 0;
	int scrollY2 = 10;
	int listIndex = 0;
	Vector buffList = new Vector();
	Vector buffTimers = new Vector();

	/**
	 * The map data is always cleared. mapImage is dropped only when clearMap is true.
	 */
	void clearImages(boolean clearMap) {
		if (clearMap) {
			mapImage = null;
		}
		if (map != null) {
			map.clear();
		}
		System.gc();
	}

	void releaseMap() {
		mapData = null;
		System.gc();
	}

	/**
	 * The order matters: everything from the old map is released and collected before the builder
	 * and the map file for the new id are loaded. activeEntity must already exist.
	 */
	void enterMap(int id, int x, int y, int state) {
		if (animation != null) {
			Animation.release(animation);
		}
		animation = null;
		active2 = false;
		eventTimer = 120;
		isPaused = false;
		clearMoveHistory();
		clearImages(false);
		releaseSprites();
		isActive = true;
		mapId = id;
		if (cachedItems != null) {
			cachedItems.removeAllElements();
			cachedText = null;
			cachedItems = null;
			cachedText = null;
			currentLineOptions = null;
			dirty2 = false;
			bestDistance = 999;
		}
		System.gc();
		addGauge(5, false);
		if (buffs == null) {
			buffs = new Vector();
		} else {
			buffs.removeAllElements();
		}
		buffList.removeAllElements();
		buffTimers.removeAllElements();
		activeEntity.sprite = null;
		activeEntity.overlay = null;
		if (leftSlots != null) {
			for (int slotIndex = 0; slotIndex < leftSlots.length; slotIndex++) {
				leftSlots[slotIndex] = null;
			}
		}

		leftSlots = null;
		System.gc();
		leftSlots = addRegion(leftSlots, activeEntity, true);
		animatedObjects = null;
		addGauge(5, false);
		eventQueue.removeAllElements();
		addGauge(5, false);
		System.gc();
		getMenuBuilder().prepare(mapId);
		System.gc();
		addGauge(5, false);
		getMenuBuilder().load(mapId);
		System.gc();
		addGauge(5, false);
		getMenuBuilder().finish(mapId);
		mapData = null;
		System.gc();
		addGauge(5, false);
		// Map files are read from "/maps/<id>.map", for example "/maps/12.map" for id 12.
		loadMap("/maps/" + String.valueOf(mapId) + ".map", mapId, x, y);
		releaseMap();
		System.gc();
		addGauge(5, false);
		logEntries.removeAllElements();
		addGauge(5, true);
		System.gc();
		// The state is set after loading so that Entity.update works on the new map's data.
		activeEntity.state = state;
		Entity.update(activeEntity);
		prepareView();
		// 有指定坐标时，一直移动到不再受阻为止
		if (x != -1 && y != -1) {
			int blocked = canMoveSprite(1, step * animationSpeed, centerX, centerY, activeEntity);
			while (blocked != 0) {
				this.stepMovement(step * animationSpeed);
				blocked = canMoveSprite(1, step * animationSpeed, centerX,
						centerY, activeEntity);
			}
		}
		activeEntity.steps.removeAllElements();
		// 跟随者与主角同步位置
		int followerCount = animations.size();
		for (int followerIndex = 0; followerIndex < followerCount; followerIndex++) {
			Entity follower = (Entity) animations.elementAt(followerIndex);
			follower.steps.removeAllElements();
			follower.x = centerX;
			follower.y = centerY;
			follower.state = activeEntity.state;
			Entity.update(follower);
		}
	}

	public void setCursorDirection(int cursorDirection) {
		this.cursorDirection = cursorDirection;
	}

	void handleKeyAction(int key) {
		switch (key) {
			case -7: {
				// Cancel with no pending command leaves the screen. With a command, it plays the
				// highlighted option, just as confirm does.
				if (currentCommand == null) {
					popState();
					break;
				} else {
					// The script for the highlighted option is looked up before releaseCallback
					// and advanceQueue run, so the choice is kept after the command is let go.
					Vector temp = ((MenuCommand) currentCommand).scripts
							.lookup(((MenuCommand) currentCommand).options[groupIndex]);
					releaseCallback(currentCommand);
					advanceQueue();
					actionScript = temp;
					startPlayback();
				}
				break;
			}
			case -6:
			case -5:
			case 53: {
				if (currentCommand != null) {
					Vector temp = ((MenuCommand) currentCommand).scripts
							.lookup(((MenuCommand) currentCommand).options[groupIndex]);
					releaseCallback(currentCommand);
					advanceQueue();
					actionScript = temp;
					startPlayback();
				}
				break;
			}
			case -2:
			case 56: {
				groupIndex++;
				if (groupIndex >= menuLabels.length) {
					groupIndex = 0;
				}
				break;
			}
			case -1:
			case 50: {
				groupIndex--;
				if (groupIndex < 0) {
					groupIndex = menuLabels.length - 1;
				}
				break;
			}
		}
		resetAction(key);
	}

	void handleSoftKey(int key) {
		// All soft keys are ignored until the fade has finished.
		if (!isFadeComplete()) {
			return;
		}
		if (key == -2 || key == 56) {
			if (currentLines != null) {
				frameCount2++;
				// 越界就从第一个开始
				if (frameCount2 > currentLines.length - 1) {
					frameCount2 = 0;
				}
			}
		} else if (key == -7) {
			// 取消：清除所有待确认的状态
			screenState = currentState;
			currentDialog = null;
			PromptState.waiting = false;
			PromptState.optionPending = false;

			if (PromptState.pendingItem != null) {
				PromptState.pendingItem = null;
			}
			if (PromptState.movePending) {
				PromptState.movePending = false;
				startMoveAt(menuX, menuY, currentCommand, false);
			}
			if (PromptState.reviveTarget != null) {
				Hero.markDead(PromptState.reviveTarget);
				// If no hero in activeUnits is left alive, pendingAction becomes -1.
				if (!hasActiveUnit(true)) {
					pendingAction = -1;
				}
			}
			PromptState.choicePending = false;
			PromptState.reviveTarget = null;
			PromptState.active = false;
			if (PromptState.pendingIndex != -1) {
				Backdrop.current.reset(PromptState.pendingIndex, mapId);
			}
			PromptState.pendingIndex = -1;
			if (PromptState.pendingTarget != null) {
				PromptState.pendingTarget = null;
			}
			PromptState.statusPending = false;
			// Restores the screen saved by tryRandomAction before the random prompt opened.
			if (hoverIndex != -1) {
				screenState = hoverIndex;
				hoverIndex = -1;
			}
		} else if (key == -1 || key == 50) {
			if (currentLines != null) {
				frameCount2--;
				if (frameCount2 < 0) {
					frameCount2 = currentLines.length - 1;
				}
			}
		} else if (key == -6 || key == -5 || key == 53) {
			// Confirm sets confirmPending first, so two-step actions in handleMenuChoice and
			// fuseUnits run on the next confirm. The pending prompts are checked in this fixed
			// order, and only the first match is handled.
			screenState = currentState;
			confirmPending = true;
			if (PromptState.movePending) {
				PromptState.confirmMove(this);
				resetAction(key);
				return;
			}
			if (PromptState.pendingItem != null) {
				PromptState.confirmItem(this);
				resetAction(key);
				return;
			}
			if (PromptState.choicePending) {
				PromptState.confirmChoice(this);
				resetAction(key);
				return;
			} else if (currentDialog != null) {
				confirmPending = false;
				// If there is not enough gold, currentDialog is kept, so the same purchase can be
				// confirmed again.
				int price = Hero.price(currentDialog.id, this);
				if (gold >= price) {
					gold -= price;
					units.addElement(currentDialog);
					showMessage("已经可以调遣 " + cardName(currentDialog, true)
							+ " 了", null);
					currentDialog = null;

				} else {
					showMessage("钱不够！", null);
				}
				return;
			} else if (PromptState.pendingIndex != -1) {
				int tempIndex = PromptState.pendingIndex;
				if (PromptState.applyPendingIndex(this)) {
					Backdrop.current.commit();
				} else {
					Backdrop.current.reset(PromptState.pendingIndex, mapId);
				}
				resetAction(key);
				return;
			} else if (PromptState.optionPending) {
				PromptState.confirmOption(this);
				resetAction(key);
				return;
			} else if (PromptState.reviveTarget != null) {
				if (PromptState.payRevive(this)) {
					// 复活
					PromptState.reviveTarget.alive = true;
					PromptState.reviveTarget.hp = PromptState.reviveTarget.maxHp;
					PromptState.reviveTarget.status = 0;
					Hero.refresh(PromptState.reviveTarget);
					PromptState.reviveTarget.updated = true;
					pendingAction = 0;
					showMessage(instance.cardName(PromptState.reviveTarget, true) + "已经复活", null);
				} else {
					Hero.markDead(PromptState.reviveTarget);
				}
				PromptState.reviveTarget = null;
				resetAction(key);
				return;
			} else if (PromptState.statusPending) {
				PromptState.confirmStatus(this);
				resetAction(key);
				return;
			} else if (PromptState.pendingTarget != null) {
				PromptState.confirmTarget(this);
				resetAction(key);
				return;
			}
			// With no prompt pending, the key goes to the handler for the current screen state.
			switch (currentState) {
				case 13: {
					handleSkillReplaceKey(key);
					resetAction(key);
					break;
				}
				case 16: {
					this.getMapRenderer().handleKey(key);
					activeMenu = null;
					break;
				}
				case 20: {
					activeDialog.handleKey(key);
					break;
				}
				case 21:
				case 99: {
					handleHelpKey(key);
					break;
				}
				case 23: {
					handleSaveKey(key);
					break;
				}
				case 30: {
					handleMenuKey(key);
					break;
				}
				case 29: {
					handleMenuKey(key);
					break;
				}
				case 35: {
					this.getMapRenderer().handleSelectKey(key);
					activeMenu = null;
					break;
				}
				case 72: {
					Backdrop.current.handleKey(key);
					break;
				}
				case 84: {
					if (hoverIndex != -1) {
						screenState = hoverIndex;
						hoverIndex = -1;
					}
					PromptState.handleKey(key, this);
					resetAction(key);
					break;
				}
				case 74:
				case 75: {
					battleState.handleKey(key);
					break;
				}
			}
		}
	}

	/**
	 * Worked example: baseCost 30 against a target with 50 hp, 25 levels above the attacker, gives
	 * ratio 25/10 = 2, so 60, then 60*2*1 = 120 at speedMultiplier 1. At speedMultiplier 3 it is
	 * 60*2*3 = 360, then 360/10*7 = 252. Only the level gap is read from the first hero.
	 */
	int calcMoveCost(Hero from, int baseCost, Hero to) {
		int cost = 0;

		// The base can never exceed what the target has left in hp.
		if (baseCost > to.hp) {
			baseCost = to.hp;
		}
		int diff = to.level - from.level;

		int ratio;
		// Only a gap of 10 or more levels raises the ratio. An equal, smaller or negative gap
		// stays at 1.
		if (diff / 10 > 0) {
			ratio = diff / 10;
		} else {
			ratio = 1;
		}
		int base = baseCost * ratio;
		if (base < 10) {
			base = 10;
		}
		base = base * 2 * speedMultiplier;
		if (speedMultiplier > 2) {
			// Divides before multiplying, so the last digit is dropped first: 365 becomes 36*7 =
			// 252.
			base = base / 10 * 7;
		}
		return base;
	}

	/**
	 * Matches by reference in the shared instance's arrays, not by id. Returns -1 when the hero is
	 * not there.
	 */
	int indexOfUnit(Hero unit, boolean friendly) {
		int index = -1;
		if (friendly) {
			for (int i = 0; i < instance.actors.length; i++) {
				if (instance.actors[i] == unit) {
					index = i;
					break;
				}
			}
		} else {
			for (int i = 0; i < instance.enemies.length; i++) {
				if (instance.enemies[i] == unit) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	void clearLevel() {
		int size = 0;
		Hero unit;
		activeMenu = null;
		if (attackAnimA != null) {
			Animation.release(attackAnimA);
		}
		attackAnimA = null;
		if (attackAnimB != null) {
			Animation.release(attackAnimB);
		}
		attackAnimB = null;
		System.gc();
		if (musicOn) {
			soundPlayer.play(0);
		}
		dirtyFlag = true;
		if (cards != null) {
			for (int i = 0; i < cards.length; i++) {
				cards[i] = null;
			}
		}
		cards = null;
		dropList.removeAllElements();
		System.gc();
		activeUnits.removeAllElements();
		battleUnits.removeAllElements();
		System.gc();
		frontImage = null;
		attackFrame = null;
		foregroundLayer = null;
		ballImage = null;
		System.gc();

		Item.clearAll();
		releaseImages();
		System.gc();
		Hero.clearCache();
		ImageCache.clear();
		System.gc();

		size = activeUnits.size();

		for (int i = 0; i < size; i++) {
			unit = (Hero) activeUnits.elementAt(i);
			if (unit != null && unit.image != null) {
				unit.image = null;
				Hero.releaseImage(unit);
			}
		}

		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null) {
				actors[i].image = null;
				Hero.releaseImage(actors[i]);
				actors[i] = null;
			}
		}
		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = null;
		}
		System.gc();

		diwoImage = null;
		if (beattackAnim != null) {
			Animation.release(beattackAnim);
		}
		beattackAnim = null;
		System.gc();

		if (bloodAnim != null) {
			Animation.release(bloodAnim);
		}
		bloodAnim = null;
		System.gc();
		backgroundImage3 = null;
		effectImage = null;
		System.gc();

		bgImage2 = null;

		tileAttributes = null;
		tileImage = null;
		tileIndices = null;
		System.gc();
		if (activeUnit2 != null) {
			if (activeUnit2.effect != null) {
				activeUnit2.effect.release();
				activeUnit2.effect = null;
			}
		}
		activeUnit2 = null;
		System.gc();

		if (activeUnit != null) {
			if (activeUnit.effect != null) {
				activeUnit.effect.release();
				activeUnit.effect = null;
			}
		}
		activeUnit = null;
		System.gc();
		if (Backdrop.current == null) {
			renderMap(false);
		}

		// Resumes an interrupted event with command 37. State 31 uses eventX and state 32 uses
		// eventY. Otherwise the default state returns and a random event may start.
		if (busy) {
			ItemEntry act = null;
			if (screenState == 31) {
				act = new ItemEntry(37, eventX);
			} else if (screenState == 32) {
				act = new ItemEntry(37, eventY);
			}
			dispatchCommand(act);
		} else {
			screenState = defaultState;
			tryRandomAction();
		}
		busy = false;
	}

	/**
	 * true checks activeUnits and false checks battleUnits. Returns true if any hero in that list
	 * is alive, and false for an empty list.
	 */
	boolean hasActiveUnit(boolean active) {
		boolean result = false;
		int index = 0;
		if (active) {
			for (index = 0; index < activeUnits.size(); index++) {
				if (((Hero) activeUnits.elementAt(index)).alive) {
					result = true;
					break;
				}
			}
		} else {
			for (index = 0; index < battleUnits.size(); index++) {
				if (((Hero) battleUnits.elementAt(index)).alive) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * 查找技能编号所在的下标，没有则返回 -1
	 */
	int findSkillIndex(Hero hero, int skillId) {
		for (int i = 0; i < hero.skills.length; i++) {
			// Column 0 of each skill row holds the skill id.
			if (skillId == hero.skills[i][0]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Every 8th call opens a random prompt. The current screen is saved in hoverIndex so that
	 * cancel can return to it. On difficulty 2, choice 3 falls back to mode 4, which makes mode 4
	 * twice as likely.
	 */
	void tryRandomAction() {
		frameCounter2++;
		hoverIndex = -1;
		// 每 8 次触发一次随机事件
		if (frameCounter2 % 8 == 0) {
			hoverIndex = screenState;
			int choice = Drawing.nextInt(random, 4);
			if (choice == 0) {
				PromptState.open(this);
				PromptState.mode = 1;
				PromptState.handleKey(53, this);
			} else if (choice == 1) {
				PromptState.open(this);
				PromptState.mode = 2;
				PromptState.handleKey(53, this);
			} else if (choice == 2) {
				PromptState.open(this);
				PromptState.mode = 4;
				PromptState.handleKey(53, this);
			} else if (choice == 3) {
				PromptState.open(this);
				if (difficulty != 2) {
					PromptState.mode = 5;
					PromptState.handleKey(53, this);
				} else {
					PromptState.mode = 4;
					PromptState.handleKey(53, this);
				}
			}
		}
	}

	// 帮助的主键
	void handleHelpKey(int key) {

		if (key == -1 || key == 50) {
			selectedIndex2--;
			if (selectedIndex2 < 0) {
				selectedIndex2 = helpEntries.length - 1;
			}
		} else if (key == -2 || key == 56) {
			selectedIndex2++;
			if (selectedIndex2 >= helpEntries.length) {
				selectedIndex2 = 0;
			}
		} else if (key == -5 || key == -6 || key == 53) {
			handleMenuChoice(helpEntries[selectedIndex2]);
		} else if (key == -7) {
			popState();
			helpEntries = null;
			tryRandomAction();
			releaseImages();
		}
	}

	/**
	 * 主菜单的选项处理
	 */
	void handleMenuChoice(String option) {
		// Exit and save are two-step. The first call only asks, and the action runs once
		// confirmPending has been set by a confirm key.
		if (option.equals("游戏帮助")) {
			Effects.showHelp();
		} else if (option.equals("超级商店")) {
			PromptState.open(this);
		} else if (option.equals("退出游戏")) {
			if (!confirmPending) {
				startBattle("是否确定退出游戏？");
			} else {
				confirmPending = false;
				exitGame();
				canvas.mode = 1;
				canvas.nextState = 21;
				screenState = 21;
				canvas.apply();
			}
		} else if (option.equals("查看任务")) {
			pushSceneState();
		} else if (option.equals("物品仓库")) {
			enterSceneAv();
		} else if (option.equals("人物状态")) {
			openEquipMenu();
		} else if (option.equals("武将图鉴")) {
			openItemBagMenu();
		} else if (option.equals("世界地图")) {
			Backdrop.open(this, initPlace, mapId, 0, -1, screenState);
		}
		else if (option.equals("游戏存储")) {
			if (!confirmPending) {
				startBattle("存储游戏将会覆盖之前的进度，是否确定？");
			} else {
				confirmPending = false;
				// Saving can change screenState, so it is put back afterwards.
				int tempIndex = screenState;
				SaveMenu save = new SaveMenu(this, canvas);
				save.save(true);
				screenState = tempIndex;
				showMessage("存储完毕", null);
			}

		} else if (option.equals("游戏设置")) {
			Effects.showSettings(screenState);
		} else if (option.equals("随身商店")) {
			openScene((Unit) null, 74);
		}
	}

	// 武将列表的按键
	void handleUnitListKey(int key) {
		int units = this.units.size();
		if (key == -1 || key == 50) {
			// Moving has no effect on an empty list. Otherwise the cursor wraps at both ends.
			if (units > 0) {
				selectedIndex2--;
				if (selectedIndex2 < 0) {
					selectedIndex2 = units - 1;
				}
			}
		} else if (key == -2 || key == 56) {
			if (units > 0) {
				selectedIndex2++;
				if (selectedIndex2 >= units) {
					selectedIndex2 = 0;
				}
			}
		} else if (key == -7) {
			popState();
			selectedIndex2 = 0;
		} else if (key == -5 || key == -6 || key == 53) {
			openSelectMenu();
		}
	}

	// 选项列表的按键
	void handleSaveKey(int key) {
		if (key == -1 || key == 50) {
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = menuItems.length - 1;
			}
		} else if (key == -2 || key == 56) {
			menuCursor++;
			if (menuCursor >= menuItems.length) {
				menuCursor = 0;
			}
		} else if (key == -7) {
			// Cancel resets the cursor and drops the item list before leaving, so reopening starts
			// at the top.
			dialogIndex = 0;
			menuCursor = 0;
			menuItems = null;
			popState();
		} else if (key == -5 || key == -6 || key == 53) {
			onConfirmAction();
		}
	}

	// 两个武将合成一个随机的新武将
	void fuseUnits() {
		Hero result = null;
		Hero sacrificed = (Hero) units.elementAt(selectedIndex2);
		if (!confirmPending) {
			startBattle("将根据你提供武将的好坏决定最后的合成结果，之前的武将将会消失，是否确定？");
		} else {
			confirmPending = false;
			Hero.cardState(fusionSourceUnit.id, this);
			Hero.cardState(sacrificed.id, this);
			// The first draw covers ids 1..168 and retries cover 1..165. Only ids whose cardState
			// is 0 or 1 are accepted. The new hero's level is 1..10.
			int cardId = Drawing.nextInt(random, 168) + 1;
			while (Hero.cardState(cardId, this) != 0 && Hero.cardState(cardId, this) != 1) {
				cardId = Drawing.nextInt(random, 165) + 1;
			}
			result = createHero(cardId, Drawing.nextInt(random, 10) + 1, null,
					9);
			// Both source heroes are removed and the result is saved at once, so the fusion cannot
			// be undone by reloading.
			units.addElement(result);
			units.removeElement(fusionSourceUnit);
			units.removeElement(sacrificed);
			menuCursor = 0;
			dialogIndex = 0;
			menuItems = null;
			popState();
			selectedIndex2 = 0;
			fusionSourceUnit = null;
			showMessage("获得" + cardName(result, true) + " 并且自动保存", null);
			SaveMenu save = new SaveMenu(this, canvas);
			save.save(false);
		}
	}
}
