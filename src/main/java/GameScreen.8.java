import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Drawable {

	ScreenPanel activeMenu = null;
	
	static GameCanvas canvas = null;
	
	int defaultAttempts = 2;
	

	MapData mapData = new MapData();

	Image mapImage = null;
	
	
	
	boolean dirty = false;
	
	
	
	static int pauseCounter = 0;
	
	
	static Vector messageQueue = null;
	static String message2 = null;
	static int fadeRed = -1;
	static int fadeGreen = -1;
	static int fadeBlue = -1;
	
	static boolean returnToMap = false;
	static String[] currentLines = null;
	static Vector cachedItems = null;
	static String cachedText = null;
	
	boolean dirty2 = false;
	
	static String[] currentLineOptions = null;
	
	
	
	int busy = 999;
	
	
	
	boolean isPaused = true;

	boolean active2 = false;
	
	int tileSize = 16;
	
	/** # of columns held in the map image */
	int viewCols = 10;
	
	/** # of rows held in the map image */
	int viewRows = 11;

	static int visibleCols = 8;
	static int visibleRows = 9;
	
	/** first column shown on the screen */
	int scrollCol = 0;
	
	/** first row shown on the screen */
	int cameraX = 0;
	
	/** horizontal pixel offset of the map image */
	int backdropX = 0;
	
	/** vertical pixel offset of the map image */
	int scrollY = 0;
	
	
	static int frameCounter3 = 0;
	
	
	// Camera position
	
	/** currently center point on the screen (unit = pixel) */
	int centerX = 10;
	/** currently center point on the screen (unit = pixel) */
	int centerY = 10;
	
	int capacity;
	
	
	/** index of next col to be rendered */
	int cropX;
	int cropY;
	int cursorX2 = 0;
	int cursorY = 0;
	int viewOffsetX = 0;
	int viewOffsetY = 0;
	
	int count;
	

	int fadeCounter = 0;
	
	static int screenState = 0;
	
	String message = "";
	int messageWidth = 0;
	
	int charIndex;           // # of chars displayed
	static String[] lines = null;
	static int lineCursor = 0;
	int   charTick = 0;           // Ticks until the next char is displayed
	Sprite activeObject = null;
	static Image background = null;
	Image frontImage = null;
	
	boolean animating = false;
	int dragOffset = 0;
	Hero[] enemies = new Hero[maxHeroes];
	Hero selectedHero = null;
	Hero activeUnit;
	
	Vector units = new Vector();
	Vector battleUnits = new Vector();
	int cellCount = 0;

	boolean busy2 = false;
	
	/** stack of saved states, each stored as "state@flag" */
	static Vector logEntries = new Vector();
	
	Menu menu = null;
	CharacterScreen activeDialog = null;
	int[] cellFlags = null;
	
	Image bgImage3 = null;
	Image iconImage = null;
	
	int waitCounter = 0;
	int counter = 0;
	Sprite[] leftSlots;
	
	
	Sprite[] animatedObjects;
	

	
	
	Vector actionScript = null;
	Vector currentStep = null;
	static Unit currentCommand = null; //Currently running callback
	int attempts = 0;
	MapObject activeEntity = null;
	int cooldown = 0;
	

	static int frameCounter = 0;
	
	static int backgroundMode = 0;
	
	static int returnState = 0;
	
	int mapId = 0;

	
	Vector buffs = new Vector();
	
	
	String[] menuLabels = null;
	int groupIndex = 0;
	static int difficulty = 1;
	boolean flashOn = false;
	
	Vector animations = new Vector();
	
	Hero currentDialog = null;
	
	int textY = canvas.getHeight();
	String[] textLines = null;
	static int barSteps = 1;
	Image attackFrame = null;
	int lastEventTime = 0;
	
	Vector buffList = new Vector();

	void beginConversation(Hero hero)
	{
		currentDialog = hero;
		currentDialog.target = null;
		
		for (int i = 0 ; i < currentDialog.abilities.length ; i++ ) 
		{
			currentDialog.abilities[i] = null;
		}
		
		Hero.reset(currentDialog);
		
		currentDialog.active = true;
		currentDialog.mode = currentDialog.defaultMode;

		
		// A cost of 0 selects the free-offer text.
		int diceroll = Hero.hireCost(currentDialog.id,this);
		
		if (diceroll == 0)
		{
			startBattle(cardName(currentDialog,true) + " 非常仰慕您，希望能无条件听从您的调遣，是否需要他？");
		}
		else
		{
			startBattle(cardName(currentDialog,true) + " 非常仰慕您，希望能听从您的调遣，但是他要求得到 "+diceroll+" 金币，是否需要他？");
		}
			
	}
	
	/**
	 * Offers at most one queued recruit per tick, oldest first, and only in state 2.
	 */
	void processPendingEvent()
	{
		if (screenState != 2)
		{
			return;
		}
		
		if (buffList.size()>0)
		{
			Hero recruit = (Hero)buffList.elementAt(0);
			Recruiter.offer(this,recruit);
			recruit = null;
			buffList.removeElementAt(0);
		}
	}
	
	
	void updateScrollText()
	{
		textY -= 2;
		int h = GameCanvas.font.getHeight();
		// Scrolling ends once every line is above the top. Example: 5 lines at 12 px need textY
		// below -60, which from 208 takes 135 ticks.
		if (textY<-1*textLines.length*h)
		{
			clearCommand();
		}
	}
	
	void updateAnimations()
	{
		if (animatedObjects ==null)
		{
			return;
		}
		for (int i = 0 ; i < animatedObjects.length ; i++) 
		{
			Animation animation = layerFor(animatedObjects[i]);
			animatedObjects[i].frameTick++;
			// Advances the frame after its duration in ticks and wraps to 0 after the last frame.
			if ( animatedObjects[i].frameTick >= Animation.frameDuration(animation ,animatedObjects[i].frame) ) 
			{
				animatedObjects[i].frameTick = 0;
				animatedObjects[i].frame ++ ;
				if (animatedObjects[i].frame >= Animation.frameCount(animation)) 
				{
					animatedObjects[i].frame = 0;
				}
			}	
			animation = null;
		}		
	}
	
	void scrollSmall()
	{
		this.frameCounter +=2;
		if ( this.frameCounter > 30 ) 
		{
			processCurrent();
		}
	}
	/**
	 * frameCounter is shared static state and is capped at half the screen width.
	 */
	void scrollLarge()
	{
		this.frameCounter +=10;
		if ( this.frameCounter > (canvas.getWidth()/2)  ) 
		{
			this.frameCounter = (canvas.getWidth()/2);
			processCurrent();
		}
	}
	
	void scrollMedium()
	{
		this.frameCounter +=2   ;
		if ( this.frameCounter > 20  ) 
		{
			processCurrent();
		}
	}
	
	
	void updateScrollMode()
	{
		switch (GameScreen.backgroundMode) {
		case 2:
			scrollMedium();
			break;
		case 0:
		case 1:
			scrollSmall();
			break;
		case 3:
			scrollLarge();
			break;
		default:
			break;
		}
	}

	public void update() 
	{
		// Keeps frameCounter3 within 0 to 999.
		frameCounter3 ++;
		if (frameCounter3 >= 1000) 
		{
			frameCounter3 = 0;
		}
		
		applyPendingOption();
		
		// States 5, 6, 7, 8, 11, 12 and 91 return early, so move history and the notice line are
		// not updated while they run.
		switch (screenState) 
		{
			case 1:
			case 94:		
				updateSprites();
				break;
			case 2:			
				if (!isPaused)
				{
					 tryIdleEvent();
				}
				scrollText(canvas);
				updateSprites();
				processNextUnit();
				processPendingEvent();
				updateAnimations();
				break;			
			case 3:			
				updateTextScroll();
				updateSprites();
				break;
			case 5:
			case 6:
				updateFade();
				return;
			case 7:
				advanceMessage();
				return;
			case 8:
				waitForFade();
				return;
			case 9:
				postScriptedMove(attempts);
				break;
			case 10:
				cooldown --;
				if (cooldown < 0) 
				{
					// This break leaves the whole switch, so the stack is popped only when no
					// callback is pending.
					if (currentCommand != null) 
					{
						releaseCallback(currentCommand);
						advanceQueue();
						break;
					}
					popState();
				}				
				break;
			case 11:	
				frameCounter ++;
				if (frameCounter > 5) 
				{
					screenState = returnState ;
				}
				return;
			case 12:
				if (!isFadeComplete())
				{
					increaseFade(30);
				}
				return;
			case 16:
				canvas.inputDelay = 20;
				getMapRenderer().updateCharacterMenu();
				activeMenu = null;
				break;
			case 20:
				activeDialog.update();
				break;
			case 31:
			case 32:
			{
				int operand = 0;
				if (screenState == 32)
				{
					operand = 1;
				}
				
				// State 31 drops pending notices and, unless busy2 is set, restores every battle
				// unit. State 32 activates the first unit when none has focus, so units must not
				// be empty.
				if (screenState == 31)
				{
					
					this.cachedText = null;
					this.cachedItems = null;
					this.currentLineOptions  = null;
					if (!busy2) 
					{
						int n = battleUnits.size();
						for (int i = 0 ; i < n  ; i++) 
						{
							Hero playerUnit = (Hero)this.battleUnits.elementAt(i);
							Hero.restore(playerUnit.id,this);
							playerUnit = null;							
						}
					}
				}

				refreshView();
				if (operand != 0 && (!hasFocusedUnit())) 
				{
					Hero u = (Hero)units.elementAt(0);
					u.active = true;
					u.mode = 1;
					u = null;
				}
				break;
			}
			case 33:
				// Counts 0 to 20, then calls setupBattle on the 22nd tick and on every later tick,
				// because waitCounter is not reset here.
				if (waitCounter <=20) 
				{
					waitCounter ++;
					break;
				}
				setupBattle();
				break;
			case 34:
				canvas.inputDelay = 20;
				getMapRenderer().updateMapMenu();
				activeMenu = null;
				break;
			case 35:
				getMapRenderer().updateSalesMenu();
				activeMenu = null;
				break;
			case 36:
				getMapRenderer().updateBuyMenu();
				activeMenu = null;
				break;
			case 72:
				CutScene.current.update();
				if (CutScene.mode == 1 && CutScene.current!=null && CutScene.current.finished)
				{
					tryIdleEvent();
				}
				break;
			case 86:
				updateSprites();
				break;
			case 91:
				updateScrollText();
				return;
			case 96:
				updateScrollMode();
				break;
			case 101:
				updateOverlay();
				break;
			case 103:
				getMapRenderer().updateMenu();
				break;
			default:
				break;
		}	
		recordMoveHistory  ();
		
		if (busy2 || currentStep == null || currentStep.size()<=0 )
		{
			updateTextLine();
		}
	}
	
	static boolean waitForFade()
	{
		if ( !isFadeComplete())
		{
			increaseFade(30);
			return false;
		}
		else
		{
			return true;
		}
	}

	void showCutScene(Unit unit, int sceneId)
	{
		if (unit == null)
		{
			String log = String.valueOf(screenState).concat("@0");
			logEntries.addElement(log);
		}
		else
		{
			currentCommand = unit;
		}
		mapData.reset();
		screenState = 72;
		CutScene.start(this, sceneId, mapId, 1, -1, screenState);
	}
	
	/**
	 * With a callback, a delay of 60 is passed; otherwise -1.
	 */
	void playCutScene(Unit unit, int sceneId)
	{
		int delay = -1;
		if (unit == null)
		{
			String log = String.valueOf(screenState).concat("@0");
			logEntries.addElement(log);
		}
		else
		{
			currentCommand = unit;
			delay = 60;
		}
		mapData.reset();
		screenState = 72;
		CutScene.start(this, sceneId, mapId, 0, delay, screenState);
	}
	
	void finishCommand()
	{
		if (currentCommand == null)
		{
			popState();
		}
		else
		{
			releaseCallback(currentCommand);
			advanceQueue();
		}
	}
	
	void moveTo(int x, int y, Unit unit)
	{
		if (unit == null)
		{
			String log = String.valueOf(screenState).concat("@0");
			logEntries.addElement(log);
			attempts = defaultAttempts;
		}
		else
		{
			currentCommand = unit;
			// A speed of 0 would never move, so it falls back to defaultAttempts.
			attempts = ((MoveUnit)unit).speed;
			if (attempts == 0)
			{
				attempts = defaultAttempts;
			}
		}
		
		// either move to the active entity or to the given point
		if (unit != null && ((MoveUnit)unit).toEntity)
		{
			cursorX2 = activeEntity.x;
			cursorY = activeEntity.y;
		}
		else
		{
			cursorX2 = x;
			cursorY = y;
		}
		screenState = 9;
	}
	
	/**
	 * step is the distance per tick, taken from the move's speed or defaultAttempts. Arrival with
	 * a callback goes to state 4 and advances the queue; without one, the saved state is popped.
	 */
	void postScriptedMove(int step)
	{
		if (centerX == cursorX2 && centerY == cursorY)
		{
			if (currentCommand != null)
			{
				releaseCallback(currentCommand);
				screenState = 4;
				advanceQueue();
			}
			else
			{
				popState();
			}
			return;
		}
		
		// close the remaining gap when it is smaller than one step
		if (Math.abs(cursorX2 - centerX) < step && cursorX2 - centerX != 0)
		{
			if (centerX < cursorX2)
			{
				moveRight(Math.abs(cursorX2 - centerX));
			}
			else
			{
				moveLeft(Math.abs(cursorX2 - centerX));
			}
		}
		if (Math.abs(cursorY - centerY) < step && cursorY - centerY != 0)
		{
			if (centerY < cursorY)
			{
				moveDown(Math.abs(cursorY - centerY));
			}
			else
			{
				moveUp(Math.abs(cursorY - centerY));
			}
		}
		
		if (centerX < cursorX2)
		{
			moveRight(step);
		}
		else if (centerX > cursorX2)
		{
			moveLeft(step);
		}
		if (centerY < cursorY)
		{
			moveDown(step);
		}
		else if (centerY > cursorY)
		{
			moveUp(step);
		}
	}
	
	void showNotice(String text)
	{
		if (cachedItems == null)
		{
			cachedItems = new Vector();
			cachedItems.addElement(text);
		}
		else
		{
			cachedItems.addElement(text);
		}
		dirty2 = true;
	}
	
	void showChoice(String text, String[] menuLabels, Unit unit)
	{
		if (unit != null)
		{
			currentCommand = unit;
		}
		else if (unit == null && screenState != 12)
		{
			String log = String.valueOf(screenState).concat("@0");
			logEntries.addElement(log);
		}
		message2 = null;
		currentLines = null;
		this.menuLabels = null;
		setFade(0, 0, 200);
		message2 = text;
		this.menuLabels = menuLabels;
		groupIndex = 0;
		screenState = 12;
	}
	
	void showMessageToMap(String text, Unit unit)
	{
		showMessage(text, unit);
		returnToMap = true;
	}
	
	/**
	 * Only the first message of a burst pushes the current state. Later calls just append to the
	 * queue. No push happens when a callback owns the step or when already in state 7.
	 */
	static void showMessage(String text, Unit unit)
	{
		if (unit != null)
		{
			currentCommand = unit;
		}
		returnToMap = false;
		message2 = null;
		setFade(0, 0, 200);
		if (messageQueue == null)
		{
			messageQueue = new Vector();
			currentLines = null;
			if (unit == null && screenState != 7)
			{
				String log = String.valueOf(screenState).concat("@0");
				logEntries.addElement(log);
			}
			pauseCounter = 0;
			messageQueue.addElement(text);
		}
		else
		{
			messageQueue.addElement(text);
		}
		screenState = 7;
		barSteps = 1;
	}
	
	static void setFade(int red, int green, int blue)
	{
		fadeRed = red;
		fadeGreen = green;
		fadeBlue = blue;
	}
	
	static boolean isFadeComplete()
	{
		if (fadeRed == 255 && fadeGreen == 255 && fadeBlue == 255)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Each channel is clamped to 255, and isFadeComplete requires all three to be exactly 255.
	 */
	static void increaseFade(int amount)
	{
		fadeRed += amount;
		if (fadeRed > 255)
		{
			fadeRed = 255;
		}
		fadeGreen += amount;
		if (fadeGreen > 255)
		{
			fadeGreen = 255;
		}
		fadeBlue += amount;
		if (fadeBlue > 255)
		{
			fadeBlue = 255;
		}
	}
	
	/**
	 * The first queued notice becomes cachedText. Once busy is not 999 and reaches 25, the line is
	 * dropped; negative values count up by 2. Because 999 is exempt from that test, a fresh line
	 * at 999 steps to 1000 and is dropped on the following tick.
	 */
	void updateTextLine()
	{
		if (cachedText == null && cachedItems == null)
		{
			return;
		}
		if (cachedText == null)
		{
			if (cachedItems.size() > 0)
			{
				cachedText = (String)cachedItems.elementAt(0);
				busy = 999;
				cachedItems.removeElementAt(0);
			}
			else
			{
				cachedItems = null;
				cachedText = null;
				currentLineOptions = null;
				dirty2 = false;
				busy = 999;
			}
		}
		else if (busy != 999 && busy >= 25)
		{
			cachedText = null;
			currentLineOptions = null;
			busy = 999;
		}
		else if (busy < 0)
		{
			busy += 2;
		}
		else
		{
			busy++;
		}
	}
	
	static void advanceMessageQueue()
	{
		if (message2 == null)
		{
			if (messageQueue != null && messageQueue.size() > 0)
			{
				message2 = (String)messageQueue.elementAt(0);
				setFade(0, 0, 200);
				messageQueue.removeElementAt(0);
				currentLines = null;
			}
			else
			{
				messageQueue = null;
				message2 = null;
				currentLines = null;
				popState();
			}
		}
		else if (isFadeComplete())
		{
			pauseCounter++;
			if (pauseCounter >= 25)
			{
				message2 = null;
				pauseCounter = 0;
			}
		}
		else
		{
			increaseFade(30);
		}
	}
	
	/**
	 * Shows queued messages one at a time. Each starts at fade (0,0,200) and rises 30 per tick:
	 * red needs 9 ticks to reach 255 (240, then clamped). It then holds for 25 ticks. When the
	 * queue empties, returnToMap forces a pop even if a callback is pending.
	 */
	void advanceMessage()
	{
		if (message2 == null)
		{
			if (messageQueue != null && messageQueue.size() > 0)
			{
				message2 = (String)messageQueue.elementAt(0);
				setFade(0, 0, 200);
				messageQueue.removeElementAt(0);
				currentLines = null;
			}
			else
			{
				messageQueue = null;
				message2 = null;
				currentLines = null;
				if (!returnToMap)
				{
					if (currentCommand != null)
					{
						releaseCallback(currentCommand);
						advanceQueue();
					}
					else
					{
						popState();
					}
				}
				else
				{
					popState();
				}
			}
		}
		else if (isFadeComplete())
		{
			pauseCounter++;
			if (pauseCounter >= 25)
			{
				message2 = null;
				pauseCounter = 0;
			}
		}
		else
		{
			increaseFade(30);
		}
	}

	void updateSprites()
	{

		if (leftSlots != null && leftSlots.length > 0) 
		{
			for (int index = 0; index < leftSlots.length; index++) 
			{
				MapObject entity = (MapObject)leftSlots[index];
				// Objects in state 3 or above are updated only in state 2.
				if ((entity.state < 3) || screenState == 2) 
				{
					MapObject.update(entity);
				}
				entity = null;

			}
		}
		
		if (buffs != null) 
		{
			int bsize = buffs.size();
			for (int index = 0; index < bsize; index++) 
			{
				Buff buff = (Buff) buffs.elementAt(index);
				buff = null;
			}
		}

		
	}
	
	/**
	 * currentCommand is cleared only when it is the unit being released.
	 */
	void releaseCallback(Unit eventCtrl)
	{
		if (eventCtrl != null) 
		{
			eventCtrl.running = false;
			if (eventCtrl == currentCommand) 
			{
				currentCommand = null;
			}
		}
	}
	
	void updateFade()
	{
		switch (screenState) 
		{
		// State 5 counts up to 10 and state 6 down to 0, and each then releases the callback and
		// advances the queue.
		case 5:
			fadeCounter++;
			if (fadeCounter >= 10) 
			{
				fadeCounter = 10;
				releaseCallback(currentCommand);
				advanceQueue();
			}
			break;
		case 6:
			fadeCounter --;
			if (fadeCounter <0 ) 
			{
				fadeCounter =0;
				dirty = false;
				releaseCallback(currentCommand);
				advanceQueue();
			}
			break;
		default:
			break;
		}		
	}
	
	/**
	 * The panel slides in 20 px per tick until it reaches canvas width minus 93. Normally a
	 * character appears every 4 ticks, so a 10-character line takes 40 ticks. A charTick of 75 or
	 * more shows the whole line; exactly 99 moves to the next line.
	 */
	void updateTextScroll()
	{
		if (messageWidth > canvas.getWidth() - 93) 
		{
			messageWidth -= 20;
			return;
		}
		
		messageWidth = canvas.getWidth() - 93;
		if (lines == null || lines.length <= 0) 
		{
			if (currentCommand != null) 
			{
				releaseCallback(currentCommand);
				advanceQueue();
			}
			if (activeObject != null) {
				MapObject.setFacing((MapObject)activeObject, -1);
			}

			flashOn = false;
			
			return;
		}
		
		int linelength = lines[lineCursor].length();
		if (charIndex != linelength || charTick <= 99) 
		{
			if (charTick == 99) 
			{
				charIndex = linelength;
				charTick = 0;
				if (charIndex >= linelength) 
				{
					lineCursor ++;
					charIndex = 0;
					if (lineCursor >= lines.length) 
					{
						lines = null;
						if (activeObject != null) {
							MapObject.setFacing((MapObject)activeObject, -1);
						}
						if (currentCommand != null) 
						{
							releaseCallback(currentCommand);
		
							activeObject = null;
							advanceQueue();
						}
						else
						{
							popState();
						}
					}
				}
				return;
			}
			else
			{				
				if (charTick >= 75) 
				{
					charIndex = linelength;
					return;
				}				
			}
		}
		charTick++;
		if (charTick < 4) 
		{
			return;
		}
		charTick = 0;
		charIndex ++;
		// Caps charIndex at the line length.
		if (charIndex > linelength) 
		{
			charIndex--;
		}
	}
	
	

	/**
	 * Overlay states are chosen by the saved state underneath, not by screenState. States 72 and
	 * 99 require CutScene.current to be non-null.
	 */
	void paintState (Graphics g)
	{
		int stateId = GameScreen.currentStateId();
		switch (stateId) {
		case 16:
		case 17:			
		case 18:
		case 19:		
			if (frontImage != null) 
			{
				getMapRenderer().paint(g);
				activeMenu = null;
			}
			else if (CutScene.current != null)
			{
				if (CutScene.current.content != null)
				{
					CutScene.current.paint(g);
				}
			}
			else {
				g.setColor(0);
				g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			}
			return;
		case 21:
			if (menu != null) {
				menu.paint(g);
			}else {
				g.setColor(0);
				g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());	
			}
			
			return;
		case 27:
		case 28:
			paintEquipment(g);
			
			return;
				
		case 72:
		case 99:
			CutScene.current.paint(g);
			return;			
				
		}
		
		if (attackFrame != null) 
		{
			getMapRenderer().paint(g);
			activeMenu = null;
		}
		else
		{
		
			if (this.mapImage == null && stateId == 2) 
			{
				CutScene.current.paint(g);
			}
			else if (this.mapImage != null)
			{
				drawBase(g);
			}
		}
		
	}
	/**
	 * Reads the state on top of the saved-state stack, or 2 when the stack is empty. Every entry
	 * must contain '@', otherwise the substring call throws.
	 */
	static int currentStateId()
	{
		if (GameScreen.logEntries.size() == 0) 
		{
			return 2;
		}
		String log = (String)GameScreen.logEntries.elementAt(GameScreen.logEntries.size()-1);
		
		int ix = log.indexOf("@", 0);
		
		int result = Integer.parseInt( log.substring(0,ix));
		
		log = null;
		return result;
	}

	
	
	/**
	 * Pops the top "state@flag" entry and returns to the state written before the '@'. With an
	 * empty stack the stage is reset instead.
	 */
	static void popState() {
		if (GameScreen.logEntries.size() == 0) 
		{
			resetStage();
		}
		else
		{
			String logTop = (String)GameScreen.logEntries.elementAt (GameScreen.logEntries.size()-1);
			GameScreen.logEntries.removeElement(logTop);
			int ix = logTop.indexOf("@", 0);
			String log1 = logTop.substring(0, ix);
			String log2 = logTop.substring(ix, logTop.length());
			
			if ( ! log2.equals("1")) 
			{
				GameScreen.screenState = Integer.parseInt( log1 );
			}
		}
	}

	
	void loadMap(String mapName,int mapKind,int xLoc,int yLoc)
	{
		try 
		{
			mapData.load(mapName,mapKind);
			
			// Display size
			final int dispWidth = canvas.getWidth();
			final int dispHeight = canvas.getHeight();
			
			// How many tiles fit on the screen
			int w = dispWidth / MapData.tileWidth;
			if ((dispWidth % MapData.tileWidth) > 0) 
			{
				w++;
			}

			int h = dispHeight / MapData.tileHeight;
			if ((dispHeight % MapData.tileHeight) > 0) 
			{
				h++;
			}
			
			// Whole map fits on the screen?
			if ((w > (mapData.cols-2))) 
			{
				visibleCols = (mapData.cols-2) ;
				viewCols = mapData.cols;
			} else {
				// need to scroll

				visibleCols = (w);
				viewCols = visibleCols+2;  
			}
			if ((h>(mapData.rows-2))) 
			{
				visibleRows = (mapData.rows-2) ;
				viewRows = mapData.rows;
			}
			else
			{
				visibleRows = h;
				viewRows = visibleRows+2;  
			}
			// These overwrite the values above: the image always holds one column and one row more
			// than are visible.
			viewCols = visibleCols+1  ;
			viewRows = visibleRows+1  ;
			mapImage = Image.createImage(MapData.tileWidth*viewCols, MapData.tileHeight*viewRows);

			
			// -99 centers on the map
			if (xLoc == -99) 
			{
				this.centerX = ( (mapData.cols* MapData.tileWidth) / 2) + 1*MapData.tileWidth;
				if ( (mapData.cols   % 2) != 0) 
				{
					this.centerX += MapData.tileWidth  / 2;
				}
			}
			else
			{
				this.centerX = xLoc;
			}
			
			if (yLoc == -99) 
			{
				this.centerY = ( (mapData.rows* MapData.tileHeight) / 2)  ;
				if ( (mapData.rows  % 2) != 0) 
				{
					this.centerY += MapData.tileHeight  / 2;
				}
			}
			else
			{
				this.centerY = yLoc;
			}
			clampCamera();
			
			
			this.scrollCol = (this.centerX/MapData.tileWidth) - (this.viewCols/2);
			this.cameraX = (this.centerY/MapData.tileHeight) - (this.viewRows/2);
			
			
			// A map larger than the image keeps a one-tile border, so scrollCol stays in
			// 1..cols-viewCols-1. Example: 30 columns and viewCols 12 allow 1 to 17.
			if (viewCols < mapData.cols) 
			{
				if (scrollCol < 1) 
				{
					scrollCol = 1;
				}
				else if (scrollCol  > (mapData.cols -viewCols-1)) 
				{
					scrollCol  = (mapData.cols -viewCols-1);
				}
			}
			else
			{
				if (scrollCol < 0) 
				{
					scrollCol = 0;
				}
				else if (scrollCol  > (mapData.cols -viewCols)) 
				{
					scrollCol  = (mapData.cols -viewCols);
				}			
			}
			
			
			if (viewRows <  mapData.rows) 
			{
				if (cameraX <1) 
				{
					cameraX = 1;
				}
				else if (cameraX  > (mapData.rows - viewRows-1)) 
				{
					cameraX  = (mapData.rows - viewRows-1);
				}
			}
			else
			{
				if (cameraX <0) 
				{
					cameraX = 0;
				}
				else if (cameraX  > (mapData.rows - viewRows)) 
				{
					cameraX  = (mapData.rows - viewRows);
				}			
			}
			
			
			renderMap(true);

			
			int x2 = centerX -  visibleCols*MapData.tileWidth /2;
			int y2 = centerY -  visibleRows*MapData.tileHeight /2;
			

			if (x2 <= MapData.tileWidth  ) 
			{
				this.backdropX = -1*(visibleCols*MapData.tileWidth-canvas.getWidth())/2;
			}
			else if (x2 >= mapData.cols*MapData.tileWidth-visibleCols*MapData.tileWidth-MapData.tileWidth) 
			{
				this.backdropX = -1*((viewCols*MapData.tileWidth-canvas.getWidth())-(visibleCols*MapData.tileWidth-canvas.getWidth())/2);
			}
			else
			{			
				this.backdropX = -1*( (viewCols*MapData.tileWidth-canvas.getWidth()) >> 1);
				if (viewCols % 2 != 0) 
				{
					this.backdropX += MapData.tileWidth  / 2;				
				}			
			}
			
			if (y2 <= MapData.tileHeight  ) 
			{
				this.scrollY = -1*(visibleRows*MapData.tileHeight-canvas.getHeight())/2;
			}
			else if (y2 >= mapData.rows* MapData.tileHeight -visibleRows*MapData.tileHeight-MapData.tileHeight ) {
				this.scrollY = -1*((viewRows*MapData.tileHeight-canvas.getHeight())-(visibleRows*MapData.tileHeight-canvas.getHeight())/2);
			}
			else {
				this.scrollY = -1*( (viewRows*MapData.tileHeight-canvas.getHeight()) >> 1);
				
				if (viewRows % 2 != 0) 
				{
					this.scrollY += MapData.tileHeight  / 2;				
				}

			}
			
		} catch (Exception ex) 
		{

		}
	}
	
	

	void renderMap(boolean flag)
	{
		if (mapImage == null) 
		{
			mapImage = Image.createImage(MapData.tileWidth*viewCols, MapData.tileHeight*viewRows);
		}
		int x,y;
		Graphics g = this.mapImage.getGraphics();
		int row,col;
		for (col = 0; col < viewCols; col++) 
		{
			for (row = 0; row < viewRows; row++) 
			{
				if ((col+this.scrollCol<mapData.cols) && (row+cameraX<mapData.rows)) 
				{
					x = col* MapData.tileWidth;
					y = row* MapData.tileHeight;
					
					mapData.drawTile(g,x,y,col + scrollCol , row + cameraX );
				}
		
			}
	
		}
		g = null;
		// Resets the ring-buffer origin, because the image is now drawn unrotated.
		this.cropX = (0);	     
		this.cropY = (0);
   }
	
	/**
	 * Treats the image as a ring buffer: cropX is the image column overwritten next with the map
	 * column entering on the right, and it wraps at viewCols.
	 */
	void scrollMapColumn(int xc)
	{
		this.scrollCol = xc;
		MapData tm = this.mapData;
		int row=0,x=0,y=0;
		Graphics g = this.mapImage.getGraphics();
		int height = (this.viewCols - this.visibleCols) >> 1;
		
		int index2 = 0;
		
		for( index2 = 0; index2 < 1 ; index2 ++){
			x = this.cropX * MapData.tileWidth;
			
			// Rows are rotated by cropY. Example: viewRows 10, cropY 3: image rows 0 to 2 get map
			// rows cameraX+7 to +9, and rows 3 to 9 get cameraX+0 to +6.
			for (int j = 0 ; j < this.cropY ; j ++) {			
				y = j * MapData.tileHeight;
				tm.drawTile(g,x,y,this.viewCols - 1 + this.scrollCol, j + this.cameraX + (this.viewRows - this.cropY) );
				
			}
			for (row = this.cropY; row < this.viewRows; row++){
				y = row * MapData.tileHeight;
				tm.drawTile(g,x,y,this.viewCols - 1 + this.scrollCol, row - this.cropY + this.cameraX );
				
			}
		}
		
		g = null;
		this.cropX ++;
		if ((this.cropX % this.viewCols) == 0 ){
			this.cropX = 0;
		}
	}
	
}
