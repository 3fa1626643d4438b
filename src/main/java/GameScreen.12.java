import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Drawable{
	ScreenPanel activeMenu = null;

	static GameCanvas canvas = null;

	public static int attackMaxMan = 4;
	public static int allAttackMaxMan = 7;

	int mapRows = 26;

	static SoundPlayer soundPlayer = null;

	static boolean soundOn = false;

	String title = null;

	int moveSpeed = 2;

	Image backgroundImage3 = null;

	static int level = 0;

	static String message2 = null;

	static int currentState = -1;

	static int fadeRed = -1;

	static int fadeGreen = -1;

	static int fadeBlue = -1;

	static String[] currentLines = null;

	static Vector cachedItems = null;

	static String cachedText = null;

	boolean dirty2 = false;

	static String[] currentLineOptions = null;

	int bestDistance = 999;

	static int menuCursor = 0;

	static int dialogIndex = 0;

	 int defaultState;

	static int frameCount2 = 0;

	boolean active2 = false;

	 Animation animation;

	static Random random = new Random();

	static int frameCounter3 = 0;

	 int capacity;

	int anchorIndex = 0;

	 int count;

	static int screenState = 0;

	static Image arrowImage2 = null;

	static Image background = null;

	Hero[] cards = null;

	Image frontImage = null;

	boolean active = true;

	int[] hitMask = new int[attackMaxMan];

	int[] iconOffsets = new int[attackMaxMan];

	int[] ahWidths = new int[attackMaxMan];

	int[] costCounts = new int[attackMaxMan];

	boolean animating = false;

	 int focusIndex = 0;

	Image diwoImage = null;

	Image ballImage = null;

	Animation beattackAnim = null;

	Animation bloodAnim = null;

	Image effectImage = null;

	Hero[] actors = new Hero[attackMaxMan];

	Hero[] enemies = new Hero[attackMaxMan];

	Hero leftPick = null;

	Hero rightPick = null;

	Hero lastCard = null;

	Hero otherCard = null;

	 Vector units = new Vector();

	 Vector activeUnits = new Vector();

	Vector battleUnits = new Vector();

	 Vector dropList = new Vector();

	Vector actions = new Vector();

	 int historyIndex = 0;

	 int historyOffset = 0;

	 int extraCount = 0;

	int charCount = 0;

	int stepCount = 0;

	int cellCount = 0;

	 int phase = 0;

	 int stage = 1;

	int frames = 0;

	int pendingAction = 0;

	boolean busy = false;

	Vector actorList = new Vector();

	int idleTime = 15;

	static Vector logEntries = new Vector();

	Menu battleState = null;

	int[] cellFlags = null;

	Sprite[] leftSlots;

	Sprite[] animatedObjects;

	 Vector eventQueue = new Vector();

	 Vector actionScript = null;

	static Unit currentCommand = null;

	Entity activeEntity = null;

	static int frameCounter = 0;

	Vector activeEvents = new Vector();

	 Vector dialogAnswers = new Vector();

	Vector buffs = new Vector();

	static int difficulty = 1;

	static boolean confirmPending = false;

	 Animation attackAnimA = null;

	 Animation attackAnimB = null;

	int hoverIndex = -1;

	Hero currentDialog = null;

	int selectedIndex, startY;

	static String[] loadingLines = null;

	static int leftAnimStep = 1;

	static int barSteps = 1;

	Image attackFrame = null;

	Image foregroundLayer = null;

	Image bannerImage = null;

	int cursorX = 0;

	int carouselIndex = 0;

	int lastEventTime = 0;

	static String[] introLines = null;

	boolean visible = true;

	int depth = 5;

	int extraInfo;

	int optionCount;

	 Vector buffTimers = new Vector();

	static String[] hintTexts = null;

	void drawCardStats(Graphics graphics, Animation cardAnim,
			int heroId, int x, int y) {

		int cardWidth = 65;
		int cardHeight = 65;
		drawFramedPanel(graphics, x, y, cardWidth, cardHeight, 0, 0, 0, 100, 100, 100, 2, 2, false);
		Animation.draw(cardAnim, graphics, x + cardWidth / 2, y + cardHeight, 0, 0, false);

		int textX = x + cardWidth;

		String empty = "";
		String nameText = Hero.nameOf(heroId, this);

		// stat bars are drawn at half length
		int[] stats = new HeroStats(this).statsOf(heroId);
		for (int idx = 0; idx < stats.length; idx++)
			stats[idx] /= 2;

		textX += 5;
		graphics.setColor(255, 255, 0);
		graphics.drawString(nameText, textX, y, 0);
		int lineHeight = GameCanvas.font.getHeight();
		// Centres the 5-pixel bar in a text line; e.g. a line height of 17 gives 6.
		int barOffset = (lineHeight - 5) / 2;
		int y1 = y + lineHeight;

		String label1 = "\u6b66\u529b";
		graphics.setColor(255, 255, 255);
		graphics.drawString(label1, textX, y1, 0);
		// All four bars start after the width of this first label.
		int labelWidth = GameCanvas.font.stringWidth(label1);
		int barX1 = textX + labelWidth;
		graphics.setColor(255, 0, 0);
		graphics.fillRect(barX1, y1 + barOffset, stats[2], 5);
		graphics.setColor(255, 255, 255);
		graphics.drawRect(barX1, y1 + barOffset, stats[2], 5);
		int y2 = y1 + lineHeight;

		String label2 = "\u667a\u529b";
		graphics.setColor(255, 255, 255);
		graphics.drawString(label2, textX, y2, 0);
		int barX2 = textX + labelWidth;
		graphics.setColor(0, 255, 0);
		graphics.fillRect(barX2, y2 + barOffset, stats[3], 5);
		graphics.setColor(255, 255, 255);
		graphics.drawRect(barX2, y2 + barOffset, stats[3], 5);
		int y3 = y2 + lineHeight;

		String label3 = "\u654f\u6377";
		graphics.setColor(255, 255, 255);
		graphics.drawString(label3, textX, y3, 0);
		int barX3 = textX + labelWidth;
		graphics.setColor(0, 0, 255);
		// The third row shows stats[5] and the fourth stats[4].
		graphics.fillRect(barX3, y3 + barOffset, stats[5], 5);
		graphics.setColor(255, 255, 255);
		graphics.drawRect(barX3, y3 + barOffset, stats[5], 5);
		int y4 = y3 + lineHeight;

		String label4 = "\u9632\u5fa1";
		graphics.setColor(255, 255, 255);
		graphics.drawString(label4, textX, y4, 0);
		int barX4 = textX + labelWidth;
		graphics.setColor(0, 255, 255);
		graphics.fillRect(barX4, y4 + barOffset, stats[4], 5);
		graphics.setColor(255, 255, 255);
		graphics.drawRect(barX4, y4 + barOffset, stats[4], 5);
		Object unusedA = null;
		Object unusedB = null;

	}

	/**
	 * Black outer frame, white frame one pixel in, then the fill; e.g. w 20 gives the white frame
	 * width 18 and the fill width 17. The caller's colour is restored.
	 */
	void drawBorderBox(Graphics graphics, int x, int y, int w, int h, int fillColor) {
		int color = graphics.getColor();
		graphics.setColor(0, 0, 0);
		graphics.drawRect(x, y, w, h);
		x += 1;
		y += 1;
		w -= 2;
		h -= 2;
		graphics.setColor(255, 255, 255);
		graphics.drawRect(x, y, w, h);
		x += 1;
		y += 1;
		w -= 1;
		h -= 1;
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(color);
	}

	/**
	 * Restarts the bar when the loading state is not showing. The value is clamped to menuCursor
	 * (100), and reset jumps straight to full. serviceRepaints draws the bar at once, so it moves
	 * between the blocking load steps in setupBattle.
	 */
	static void addGauge(int amount, boolean reset) {
		if (screenState != 15) {
			resetGauge();
		}
		dialogIndex += amount;
		if (reset)
			dialogIndex = menuCursor;
		if (dialogIndex > menuCursor)
			dialogIndex = menuCursor;
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/**
	 * Sets the bar to 0 of 100, enters state 15 and picks a random hint wrapped to the canvas
	 * width minus 10.
	 */
	static void resetGauge() {
		menuCursor = 100;
		dialogIndex = 0;
		screenState = 15;
		if (hintTexts != null)
			loadingLines = Utils.wrapText(hintTexts[Utils.randomInt(random, hintTexts.length)],
					canvas.getWidth() - 10, canvas);
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/**
	 * Returns |value - limit|; equal values give 0. The other parameters are not read.
	 */
	int axisDistance(int value, int unusedA, int limit, int unusedB) {
		int dist = 0;
		if (value < limit || value > limit)
			dist += Math.abs(value - limit);
		return dist;
	}

	int rangeDistance(int unusedA, int value, int unusedB, int limit) {
		int dist = 0;
		if (value < limit || value > limit)
			dist += Math.abs(value - limit);
		return dist;
	}

	/**
	 * True only when both |x - low| and |y - high| are at most range, a square area; e.g. range 2,
	 * x 3, low 5 passes on x.
	 */
	boolean isWithinRange(int range, int x, int y, int low, int high) {
		if (axisDistance(x, y, low, high) <= range
				&& rangeDistance(x, y, low, high) <= range)
			return true;
		return false;
	}

	/**
	 * Saves the current state in currentState before switching to state 8, and sets a red fade.
	 */
	static void startBattle(String text) {
		currentLines = null;
		frameCount2 = 0;
		setFadeColor(200, 0, 0);
		currentState = screenState;
		screenState = 8;
		currentLines = null;
		confirmPending = false;
		message2 = text;
		barSteps = 1;
	}

	/**
	 * A null list counts as holding no effect.
	 */
	boolean containsEffect(Vector effects, int type) {
		if (effects == null)
			return false;
		int size = effects.size();
		for (int idx = 0; idx < size; idx++) {
			if (((Item) effects.elementAt(idx)).itemId == type)
				return true;
		}
		return false;
	}

	void initBattle(int mode) {
		if (cachedItems != null) {
			cachedItems.removeAllElements();
			cachedText = null;
			cachedItems = null;
			cachedText = null;
			currentLineOptions = null;
			dirty2 = false;
			bestDistance = 999;
		}
		if (buffs == null) {
			buffs = new Vector();
		} else {
			buffs.removeAllElements();
		}
		leftSlots = null;
		leftSlots = addRegion(leftSlots, activeEntity, true);
		animatedObjects = null;
		eventQueue.removeAllElements();
		logEntries.removeAllElements();
		getMenuBuilder().setupHeroes(mode);
		getMenuBuilder().setupItems(mode);
		getMenuBuilder().setupTasks(mode);
		releaseMap();
	}

	/**
	 * activeEvents is searched before dialogAnswers, so a match there wins; null if neither holds
	 * the id.
	 */
	TaskEntry findAction(int id) {
		int size = activeEvents.size();

		for (int idx = 0; idx < size; idx++) {
			TaskEntry entry = (TaskEntry) activeEvents.elementAt(idx);
			if (entry.taskId == id)
				return entry;
			Object o = null;
		}
		int size1 = dialogAnswers.size();
		for (int idx = 0; idx < size1; idx++) {
			TaskEntry entry = (TaskEntry) dialogAnswers.elementAt(idx);
			if (entry.taskId == id)
				return entry;
			Object o = null;
		}
		return null;

	}

	/**
	 * Uses up one turn per call. Vanishing items leave their bucket at zero or below; other items
	 * stay in it and are only reported. Returns true whenever turnsLeft is at or below zero.
	 */
	boolean checkEffectExpired(Item effect) {
		effect.turnsLeft--;
		if (Item.vanishes(effect.itemId, this)) {
			if (effect.turnsLeft <= 0) {
				getBucket(Item.bucketOf(effect.itemId, this)).removeElement(effect);
				queueMessage(String.valueOf(String.valueOf(Item.nameOf(effect, effect.itemId, this))).concat("\u5df2\u7ecf\u6d88\u5931"));
				return true;
			}
		} else {

			if (effect.turnsLeft <= 0) {
				queueMessage(String.valueOf(String.valueOf(Item.nameOf(effect, effect.itemId, this))).concat("\u5df2\u7ecf\u635f\u574f"));
				return true;
			}
		}
		return false;
	}

	void tickEffect(Item effect) {
		effect.tickCount--;
		// Checks expiry only on ticks that are multiples of 5, and only while tickCount / 5 is
		// below turnsLeft; e.g. tickCount 10 and turnsLeft 3 runs the check when tickCount reaches
		// 10 or 5.
		if (effect.tickCount % 5 == 0 && effect.tickCount / 5 < effect.turnsLeft) {
			checkEffectExpired(effect);
		}
	}

	void drawScrollList(Graphics graphics, String[] items, int x, int y, int w, int h,
			int selected, int mode) {
		if (mode == 0) {
			// The frame opens over five frames: mode 0 grows downward, mode 1 widens from the
			// centre; e.g. w 100 at step 2 draws 40 wide, starting 30 in.
			drawFrameBorder(graphics, x, y, w, h * leftAnimStep / 5);
			if (leftAnimStep < 5)
				leftAnimStep++;
		} else {
			drawBorderStrip(graphics, x + (w - w * barSteps / 5) / 2, y, w * barSteps / 5, h);
			if (barSteps < 5)
				barSteps++;
		}
		// Rows are drawn only once the frame is fully open.
		if ((leftAnimStep == 5 && mode == 0)
				|| (barSteps == 5 && mode == 1)) {

			int rowHeight = GameCanvas.font.getHeight() + 3;
			int maxRows = h / rowHeight;
			int itemCount = items.length;
			int spare0 = 0;
			if (itemCount > maxRows) {
				int spare1 = maxRows;
			} else {
				int spare1 = itemCount;
			}
			int spare1 = 0;
			int spare2 = 0;

			int spare3 = 0;
			int firstRow;
			int endRow;
			// Until selected passes the visible rows the list starts at the top; after that
			// selected sits on the last row, e.g. 4 rows with selected 6 shows rows 3 to 6.
			if (selected < maxRows) {
				firstRow = 0;
				int spare4 = selected;
				if (firstRow + maxRows < itemCount)
					endRow = firstRow + maxRows;
				else
					endRow = itemCount;
			} else {
				firstRow = selected - (maxRows - 1);
				int spare4 = maxRows - 1;
				if (firstRow + maxRows < itemCount)
					endRow = firstRow + maxRows;
				else
					endRow = itemCount;
			}

			int textY = y + 3;

			int color = graphics.getColor();
			// The selected row is skipped here and drawn last, over the highlight bar.
			for (int idx = firstRow; idx < endRow; idx++) {

				// This one entry is drawn in red (0xFF0000), all others in white.
				if (items[idx].equals("\u8d85\u7ea7\u5546\u5e97")) {

					if (idx != selected)
						drawOutlinedText(graphics, items[idx], x + (w - GameCanvas.font.stringWidth(items[idx]) >> 1), textY, 16711680, 0);

				} else {

					if (idx != selected)
						drawOutlinedText(graphics, items[idx], x + (w - GameCanvas.font.stringWidth(items[idx]) >> 1), textY, 16777215, 0);

				}
				textY += rowHeight;
			}

			graphics.setColor(10066329);
			// The inset cycles from 0 to 7 on each side every three frames, so the bar pulses
			// while staying centred.
			graphics.fillRoundRect(x + 5 + frameCounter3 / 3 % 8, y + 9 + selected
					* rowHeight, w - (10 + frameCounter3 / 3 % 8 * 2), 5, 5, 5);

			if (items[selected].equals("\u8d85\u7ea7\u5546\u5e97"))
				drawOutlinedText(graphics, items[selected], x + (w - GameCanvas.font.stringWidth(items[selected]) >> 1), y + 3 + selected * rowHeight, 16711680, 0);
			else {
				drawOutlinedText(graphics, items[selected], x + (w - GameCanvas.font.stringWidth(items[selected]) >> 1), y + 3 + selected * rowHeight, 16777215, 0);
			}
			// Arrows mark rows hidden above or below, bobbing 2 pixels every six frames.
			if (firstRow > 0) {
				Utils.drawArrow(canvas, graphics, arrowImage2,
						w >> 1, y - 6 - frameCounter3 / 6 % 2 * 2, 14, 8, 0);
			}

			if (endRow < itemCount) {
				Utils.drawArrow(canvas, graphics, arrowImage2,
						w >> 1, y + h - frameCounter3 / 6 % 2 * 2, 14, 8, 1);

			}
			graphics.setColor(color);
		}
	}

	/**
	 * Four copies shifted one pixel each way form the outline; the fill copy goes last so it sits
	 * on top. The caller's colour is restored.
	 */
	public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int fillColor, int outlineColor) {

		int color = graphics.getColor();
		graphics.setColor(outlineColor);
		graphics.drawString(text, x - 1, y, 0);
		graphics.drawString(text, x + 1, y, 0);
		graphics.drawString(text, x, y - 1, 0);
		graphics.drawString(text, x, y + 1, 0);
		graphics.setColor(fillColor);
		graphics.drawString(text, x, y, 0);
		graphics.setColor(color);

	}

	String cardName(Hero hero, boolean withPrefix) {
		return Hero.nameOf(hero.nameId, this);
	}

	int colorForType(int type) {
		// State 72 forces the type-0 colour. Types outside 0–6 give 0, which is black.
		if (defaultState == 72) {
			type = 0;
		}
		int result = 0;
		switch (type) {
		case 0:
			result = 4667448;
			break;

		case 1:
			result = 540808;
			break;

		case 2:
			result = 3438366;
			break;

		case 3:
			result = 4920336;
			break;

		case 4:
			result = 199209;
			break;

		case 5:
			result = 4728920;
			break;

		case 6:
			result = 3690336;
			break;
		}

		return result;
	}

	/**
	 * Returns the first available hero that is neither in taken nor the target of an order in
	 * exclude; a null exclude skips that check. Returns null if none qualifies.
	 */
	Hero findReadyCard(Vector candidates, Hero[] taken, Vector exclude) {
		int size = candidates.size();
		int found = 0;

		for (int index = 0; index < size; index++) {
			Hero hero = (Hero) candidates.elementAt(index);
			int free = 1;
			if (hero.available) {
				for (int index2 = 0; index2 < taken.length; index2++) {
					if (taken[index2] == hero) {
						free = 0;
						break;
					}
				}
				if (exclude != null) {
					int excludeSize = exclude.size();
					for (int index2 = 0; index2 < excludeSize; index2++) {
						if (((AttackOrder) exclude.elementAt(index2)).target == hero) {
							free = 0;
							break;
						}
						Object o = null;
					}

				}
				if (free != 0)
					return hero;
			}
		}

		return null;
	}

	// picks a slot by weighted roll, falling back to the first one
	 SpawnSlot pickSlot(int roll) {
		int size = actions.size();
		// Weights are summed in list order and the first slot whose running total passes roll
		// wins; e.g. weights 30 and 70 give the first slot for rolls 0–29 and the second for
		// 30–99. An empty actions list throws on elementAt(0).
		int total = 0;
		for (int index = 0; index < size; index++) {
			SpawnSlot slot = (SpawnSlot) actions.elementAt(index);
			total += slot.weight;
			if (roll < total)
				return slot;
		}

		return (SpawnSlot) actions.elementAt(0);
	}

	boolean containsCardType(Vector cardList, int type) {
		int size = cardList.size();
		boolean found = false;
		for (int index = 0; index < size; index++) {
			if (type == ((Hero) cardList.elementAt(index)).nameId)
				return true;
		}
		return found;
	}

	void spawnCards() {
		// The base index starts at historyOffset and is scaled by level + 1; e.g. a base of 3 at
		// level 2 gives 9.
		int count = Utils.randomInt(random, extraCount) + 1;
		for (int index = 0; index < count; index++) {
			SpawnSlot slot = pickSlot(Utils.randomInt(random, 101));
			int spawnIndex = (Utils.randomInt(random, historyIndex - historyOffset) + historyOffset)
					* (level + 1);

			Hero hero = spawnHero(slot.pool, spawnIndex,
					slot.partner, slot.rank);
			battleUnits.addElement(hero);
			Object o = null;
		}

	}

	void setupBattle() {
		cards = null;
		buffTimers.removeAllElements();
		active = true;

		// Makes sure one unit can fight; units must then hold at least one element.
		if (!hasFocusedUnit()) {
			Hero first = (Hero) units.elementAt(0);
			first.available = true;
			first.state = 1;
		}

		if (soundOn)
			soundPlayer.play(2);
		// Frees images, sprites and heap before loading the battle art so old and new images are
		// not held together.
		clearImages(false);
		releaseSprites();
		releaseImages();
		System.gc();
		pendingAction = 0;
		dropList.removeAllElements();

		int size = units.size();
		System.gc();

		int unitIndex = 0;
		// Counts units placed in activeUnits, capped at allAttackMaxMan; picked-- keeps a unit
		// that is not free from using up a place, while unitIndex still moves on so the loop ends
		// when units runs out.
		for (int picked = 0; picked < allAttackMaxMan
		&& unitIndex < size; picked++) {

			Hero hero = (Hero) units.elementAt(unitIndex);
			hero.portrait = null;
			System.gc();

			if (isFree(hero)) {
				activeUnits.addElement(hero);
				unitIndex++;
			} else {
				picked--;
				unitIndex++;
			}

			Object o = null;
		}

		fadeRed = -1;
		fadeGreen = -1;
		fadeBlue = -1;
		charCount = 0;
		stepCount = 0;
		cellCount = 0;
		idleTime = 15;

		phase = 0;
		frames = 0;
		animating = false;
		resetGauge();
		if (title != null && !title.equals("")) {
			frontImage = Utils.loadImage(frontImage, title);
		} else
			frontImage = Utils.loadImage(frontImage, "/attack/senlin.png");

		if (frontImage == null) {
			frontImage = Utils.loadImage(frontImage, "/attack/jianzhu176.png");
		}

		attackFrame = Utils.loadImage(attackFrame, "/attack/attackframe.png");
		foregroundLayer = Utils.loadImage(foregroundLayer, "/attack/sel.png");
		addGauge(10, false);
		// While busy, battleUnits is kept as it is and no new enemies are added.
		if (!busy)
			spawnCards();

		for (int idx = 0; idx < actors.length; idx++)

			actors[idx] = null;
		for (int idx = 0; idx < enemies.length; idx++)

			enemies[idx] = null;
		Hero.resetBattleSlots();
		System.gc();

		for (int idx = 0; idx < iconOffsets.length; idx++)
			iconOffsets[idx] = Utils.randomInt(random, 10);

		for (int idx = 0; idx < costCounts.length; idx++) {
			costCounts[idx] = Utils.randomInt(random, 10);

		}

		// with three or more slots the first pick goes to the middle slot
		for (int idx = 0; idx < attackMaxMan; idx++) {
			// Passing actors as taken skips heroes already placed in any slot, whatever order the
			// slots are filled in.
			Hero hero = findReadyCard(activeUnits,
					actors, null);

			if (hero != null)
				Hero.prepareForBattle(hero);

			if (attackMaxMan >= 3) {
				switch (idx) {

				case 0:
					actors[1] = hero;
					break;

				case 1:
					actors[0] = hero;
					break;

				case 2:
					actors[2] = hero;
					break;
				default:
					actors[idx] = hero;
					break;
				}
				Object o = null;
			} else {
				actors[idx] = hero;
				Object o = null;
			}

		}

		for (int idx = 0; idx < attackMaxMan; idx++) {
			Hero hero = findReadyCard(battleUnits,
					enemies, null);

			if (hero != null)
				Hero.prepareForBattle(hero);
			if (attackMaxMan >= 3) {
				switch (idx) {

				case 0:
					enemies[1] = hero;
					break;

				case 1:
					enemies[0] = hero;
					break;

				case 2:
					enemies[2] = hero;
					break;
				default:

					enemies[idx] = hero;
					break;
				}

			} else
				enemies[idx] = hero;
			Object o = null;
		}

		getMapRenderer().placeHeroes(actors);
		getMapRenderer().placeHeroes(enemies);

		activeMenu = null;

		int width = canvas.getWidth();

		// A width of exactly 170 falls to the last branch and gets 45.
		if (width < 170) {
			focusIndex = 10;
		} else if (width > 170 && width < 220)
			focusIndex = 30;
		else
			focusIndex = 45;

		// Gap is frame width plus 30; slots left null keep the value they had before.
		for (int idx = 0; idx < hitMask.length; idx++) {
			if (actors[idx] != null) {
				hitMask[idx] = Animation.frameSize(
						Hero.animationOf(actors[idx].nameId,
										this),
								actors[idx].animIndex,
								actors[idx].animFrame)[0] + 30;
			}
		}

		for (int idx = 0; idx < ahWidths.length; idx++) {
			if (enemies[idx] != null) {
				ahWidths[idx] = Animation.frameSize(Hero.animationOf(enemies[idx].nameId, this),
						enemies[idx].animIndex, enemies[idx].animFrame)[0] + 30;
			}
		}

		stage = 0;
		addGauge(10, false);

		addGauge(10, false);
		leftPick = null;
		rightPick = null;
		lastCard = null;
		otherCard = null;
		addGauge(10, false);
		addGauge(10, false);
		backgroundImage3 = Utils.loadImage(backgroundImage3, "/e.png");

		attackAnimA = new Animation("/attack/a.ani");
		attackAnimB = new Animation("/attack/b.ani");
		diwoImage = Utils.loadImage(diwoImage, "/diwo.png");
		bloodAnim = new Animation("/attack/blood.ani");
		beattackAnim = new Animation("/attack/beattack.ani");
		effectImage = Utils.loadImage(effectImage, "/myeffect.png");
		ballImage = Utils.loadImage(ballImage, "/ball.png");
		actorList.removeAllElements();

		// Fills the bar before the battle state is entered.
		addGauge(10, true);
		screenState = 16;
	}

	/**
	 * Levels outside 1–6 give 0, which is black.
	 */
	int colorForLevel(int lvl) {
		int result = 0;
		switch (lvl) {

		case 1:
		case 3:
			result = 10018920;
			break;

		case 2:
			result = 14198824;
			break;

		case 4:
		case 6:
			result = 16302176;
			break;

		case 5:
			result = 9053;
			break;
		}
		return result;
	}

	void resumeOrReturn() {
		bannerImage = null;
		introLines = null;

		// A pending command is released and the queue moves on; without one the previous state is
		// restored.
		if (currentCommand != null) {
			releaseCallback(currentCommand);
			advanceQueue();
		} else {
			popState();
		}

	}

	void showMessage(String text, String banner, int depth, int optionCount, int info, Unit command) {
		// Without a command the current state is logged as "state@0"; with one it is kept for
		// resumeOrReturn.
		if (command == null) {
			String entry = String.valueOf(String.valueOf(screenState)).concat("@0");
			logEntries.addElement(entry);
		} else {
			currentCommand = command;
		}
		if (banner != null && !banner.equals("")) {

			bannerImage = Utils.loadImage(bannerImage, banner);
		}
		// Wraps to half of the width less 20; e.g. 240 gives 110.
		introLines = Utils.wrapText(text, (canvas.getWidth() - 20) / 2, canvas);

		this.depth = depth;
		extraInfo = info;
		this.optionCount = optionCount;
		cursorX = 0;
		carouselIndex = 0;
		lastEventTime = 0;
		frameCounter3 = 0;
		screenState = 98;
	}

}
