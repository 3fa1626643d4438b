import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen controller that routes key presses by screenState and runs the hero roster, item,
 * equipment and skill menus. It also scrolls the map view around the active entity.
 */
public class GameScreen implements Screen
{
    MapBuilder mapBuilder = null;
    BattleScene battleScene = null;
    static GameScreen instance = null;
    static GameCanvas canvas = null;
    static boolean unlimitedKeys = false;
    // Set by the title's hero choice before a new game starts.
    static boolean gameStarted = false;

    public static int attackMaxMan = 4;

    public static int allAttackMaxMan = 7;
    Image itemFrameImage = null;

    int mapRows = 26;
    boolean canRedraw = true;
    static SoundPlayer soundPlayer = null;
    static boolean soundOn = false;
    static boolean vibrateOn = true;
    static int frameCount;
    String battleBackgroundPath = null;

    int state = 0;
    static boolean needsKey = false;
    static int animationSpeed = 1;

    static long gold = 0;
    int moveSpeed = 2;
    static int[] levelFlags = new int[4];
    MapData map = new MapData(); // 地图数据
    Image actedMarkImage = null;
    Image mapImage = null;
    Image shineImage = null;
    static int level = 0;
    int initPlace = 0;
    boolean letterboxShown = false;
    static boolean paused = false;
    Item currentAgent = null;

    static int textColor = 0xFFFFFF;
    static int pauseCounter = 0;
    static Vector messageQueue = null;
    static String messageText = null;
    static int currentState = -1;

    // text colour components used for popup text
    static int fadeRed = -1;
	static int fadeGreen = -1;
	static int fadeBlue = -1;

	static boolean returnToMap = false;
	static String[] messageLines = null;
	static Vector noticeQueue = null;
    static String inputBuffer = null;
	static String noticeText = null;
	boolean noticeShown = false;
	static String[] noticeLines = null;

    int noticeTimer = 999;

    boolean quaking = false;
    static int subMenuIndex = 0;
    int selectedIndex = 0;
    static int messageScroll = 0;
    int quakeX = 0;
    int quakeY = 0;

    static int menuCursor = 0;
    static int loadProgress = 0;
    static int submenuCursor = 0;
    int pageIndex = 0;
    int headerHeight = 40 + GameCanvas.font.getHeight();
    boolean isActive = true;

    int selectedRow = 0;

    boolean blink = false;

    static boolean showHints = true;
    boolean isPaused = true;

    int defaultState;

    Vector messageList = new Vector();

    static int messageCursor = 0;
    boolean spotlightOn = false;
    Animation spotlightAnim;
    int tileSize = 16;
    int tileHeight = 16;

	static Random random = new Random();
    /** # of columns held in the map image */
    int viewCols = 10;

    /**
     * The row buffer holds two more rows than the screen shows, leaving room to scroll by a tile
     * before reloading.
     */
    /** # of rows held in the map image */
    int viewRows = 11;

    static int visibleCols = 8; // 可见区域列数

    // 显示的行列数
    // 可见区域行数
    static int visibleRows = 9;
    /** first column shown on the screen */
    int scrollCol = 0;

    /** first row shown on the screen */
    int topRow = 0;

	/** horizontal pixel offset of the map image */
	int backdropX = 0;

    /** vertical pixel offset of the map image */
    int backdropY = 0;

    int offsetX = 0;

    int offsetY = 0;
    static int blinkTick = 0;
	// Camera position
	/** currently center point on the screen (unit = pixel) */
	int centerX= 10;
	/** currently center point on the screen (unit = pixel) */
	int centerY= 10;
    int storedValue;
    int viewX;
    int hidden = 0;
    int viewY;
    /** index of next col to be rendered */
    int cropX;
	int cropY;
    int introChar = 0;
    int shiftY2 = 0;
    int sel = 0;
    int itemIndex;
    int fadeHeight = 0;
	int pulse = 0;
	int pulseStep = 0;

	int cameraTargetX = 0;


	int cameraTargetY = 0;
	int viewOffsetX = 0;
	int viewOffsetY = 0;

	int anchorIndex = 0;
	int maxCost = 6;
	int animFrame = 0;
	int moveHits = 0;

    int actionCode;

    int count;

    int fadeCounter = 0;

    static int screenState = 0; //记录当前的界面状态
    boolean confirmDone = false;
    int lastCollectTime = 0;
    int nextState = -99;

	String message = "";
    int messageWidth = 0;

    // # of chars displayed
    int charIndex; // 逐字显示的字符索引

    static String[] lines = null;

    static int lineCursor = 0;

	Sprite speaker = null;
    static Image panelCornerImage = null;
    static Image cornerTopImage = null;
    static Image borderTopImage = null;
    static Image borderSideImage = null;
    static Image cornerBottomImage = null;
    static Image borderBottomImage = null;
    static Image sideBorderImage = null;
    static Image topBorderImage = null;

    int charTick = 0; // Ticks until the next char is displayed
    /**
     * -99 means no direction is held; releaseKey restores it.
     */
    int cursorDirection = -99;
	BattleUnit[] cards = null;

	Image battleBackgroundImage = null;

	boolean active = true;
	int[] heroSlideX = new int[attackMaxMan];

	int[] heroOffsetX = new int[attackMaxMan];

	int[] enemySlideX = new int[attackMaxMan];
	int[] enemyOffsetX = new int[attackMaxMan];
    boolean selecting = false;

	boolean animating = false;
    int animationIndex2 = 0;
    int dragOffset = 0;
    int fieldMargin = 0;

	Image sideMarkImage = null;
	Image ballImage = null;
	Animation beattackAnim = null;
	Animation bloodAnim = null;
	Image effectImage = null;
    String inputText = "";
    int inputCursor = 0;
    int inputLength;
    static String[] tipLines = null;
    static int tipIndex = 0;
    int elapsedTicks = 0;
    Sprite focusSprite = null;
    static Image logoImage = null;
    static Image menuBgImage = null;
    static Image menuFrameImage = null;
    static Image buttonImage = null;
    static Image buttonPressedImage = null;
    static Image cursorImage = null;
    static Image hpBarImage = null;
    static Image mpBarImage = null;
    Image portraitImage = null;

    static Image imgFont2 = null;
    static Image upDownArrowImage = null;
    static Image upArrowImage = null;
    static Image downArrowImage = null;
    static Image backgroundImage = null;
    static Image background2Image = null;
    BattleUnit[] partyHeroes = null;
    Image expIcon = null;
    Image keyPromptImage = null;
	Image headImage = null;
    Image selectImage = null;
    static Image shadowImage = null;
    Image boxImage = null;
    static Image leftRightArrowImage = null;
    Image emotionImage = null;
    Image badgeImage = null;
    Image arrowImage = null;
    static Image digitsImage = null;
    static Image buttonsImage = null;
    static Image moneyIcon = null;

    int[] valid = new int[attackMaxMan];
    boolean isFade = false;
    int showEnemy = 0;
    boolean enabled = true;
    int[] memberStates = new int[attackMaxMan];
    int[] memberOrder = new int[attackMaxMan];
    boolean locked = false;
    BattleUnit[] party = new BattleUnit[attackMaxMan];
    BattleUnit[] partyBackup = new BattleUnit[attackMaxMan];
    static Image numberImage = null;
    Image statusImage = null;
    boolean showStatus = true;
    /**
     * These four arrays take their length from attackMaxMan when the object is built; later
     * assignments to attackMaxMan, as in initGame, do not resize them.
     */
    int[] attackOrder = new int[attackMaxMan];
    int[] attackTargets = new int[attackMaxMan];
    int[] attackDamage = new int[attackMaxMan];
    int[] attackFlags = new int[attackMaxMan];
    String[] infoLines = null;
    boolean infoShown = false;
    int infoX = 0;
    int infoY = 0;
    int infoWidth = 0;
    int infoHeight = 0;
    Image frameImage = null;
    Image weaponIconImage = null;
    static Image letterImage = null;
    Image skillIconImage = null;
    Image itemIconImage = null;
    Animation hitAnim = null;
    Animation dieAnim = null;
    Image flagImage = null;
    // Source rectangles {x, y, width, height} of the icons.
    int[][] iconRects = {{0, 0, 33, 33}, {33, 0, 33, 33}, {66, 0, 21, 21}, {66, 21, 11, 11}, {77, 21, 9, 9}, {87, 0, 17, 17}};
    static AnimationSlot[] layers = null;
    BattleUnit curMan;
    Vector vetManA = new Vector();
    Vector vetHero = new Vector();
    Vector vetManB = new Vector();
    Vector encounterSlots = new Vector();
    static ManEntry[] manEntries = null;
    BattleUnit[] actors = new BattleUnit[attackMaxMan];
    BattleUnit[] enemies = new BattleUnit[attackMaxMan];

    BattleUnit selectedUnit;

	BattleUnit chosenUnit;
	BattleUnit activeUnit;
    BattleUnit attacker;
    BattleUnit defender;
    BattleUnit activeHero = null;
    BattleUnit activeEnemy = null;
    BattleUnit heroReplacement = null;
    BattleUnit enemyReplacement = null;
    BattleUnit leaderHero;
    Vector awayMembers = new Vector();
    Vector enemyList = new Vector();
    Vector units = new Vector();
    Vector encounterTable = new Vector();

	 int enemyMaxLevel = 0;

	 int enemyMinLevel = 0;

	 int maxEnemies = 0;

	int charCount = 0;
    int currentIndex = 0;

	Vector battleHeroes = new Vector();

	Vector battleEnemies = new Vector();
    Vector npcList = new Vector();
    Vector itemList = new Vector();
    Vector expGains = new Vector();

	int cellCount = 0;

	 int phase = 0;

	 int turnSlot = 1;
    Vector actionQueue = new Vector();
    // Battle state of BattleScene: the command menu is open (commandMenuOpen), the winner
    // (resultCode 1 player, -1 enemy, 0 none), the sliding panel, the target side and mode, the
    // capture timer, the reserve-list cursor and the status popup, the active units' positions.
    boolean commandMenuOpen = false;
    boolean criticalFlash = false;
    boolean onHeroSide = false;
    boolean playerControlled = false;
    int resultCode = 0;
    int panelHeight = 0;
    int nextPhase = 0;
    int targetMode = 0;
    int captureTimer = 0;
    int hits = 0;
    int shakeY = 0;
    int cursor = 0;
    String[] menuOptions = null;
    static int menuPage = 0;
    int heroX = 0;
    int heroY = 0;
    int enemyX = 0;
    int enemyY = 0;
    int listTop = 0;
    int introTextY = 0;
    int listCount = 0;
    int shopTop = 0;
    int shopIndex = 0;
    int shopCount = 0;
    int packTop = 0;
    int packIndex = 0;
    int packCount = 0;
    int skillIndex = 0;
    int currentPage = 1;

	    int frames = 0;
	    int pendingAction = 0;

	    boolean busy = false;
	    int winTarget;
	    int loseTarget;
	    Vector actorList = new Vector();
	    int idleTime = 15;
	    /** stack of saved states, each stored as "state@flag" */
	    static Vector stateStack = new Vector();
    Image mapBackup = null;
	    ShopScreen menu = null;

	    String[] dialogOptions = null;
	    CharacterScreen characterScreen = null;

	    String[] helpEntries = null;
	    String[] menuItems = null; // 菜单项文字
    int[] menuCodes = null;
	    BattleUnit fusionSourceUnit = null;

    Image bgImage3 = null;

    int scrollRow = 0;

	    int[] seenMonsters = null;
	int taskDetailId = 0;
	    Image textureImage = null;
	    Image dialogImage = null;
	    Image bufferImage = null;
	    Image overlayImage = null;
    int stepCount = 0;

	    Image toastImage = null;

	    Image iconImage = null;

	    int moveCount = 0;
    int waitCount = 0;

	int spawnCount = 0;

	    int waitCounter = 0;
	int counter = 0;

	    int pageCount = 0;
	    Sprite[] mapSprites;
	    Sprite[] animatedObjects;
    Vector zones = new Vector();

	    Vector eventQueue = new Vector();
	    Vector actionScript = null;
	Vector currentStep = null;
	    Vector pathCells = null;

	    static ScriptCommand currentCommand = null; //Currently running callback

    static int startTick = 0;
	    Vector routeQueue = null;
	    int routeIndex = 0;
	    int cameraSpeed = 0;

	    Sprite activeEntity = null;
    static int sharedCounter = 0;
    Vector flags = new Vector();
    Vector extendedFlags = new Vector();
    Vector openedChests = new Vector();
    Vector chests = new Vector();
    TreasureChest touchedChest = null;

    Vector vetTemp = null;
    Vector vetTemp2 = null;
    String[] strtemps = null;
    Vector triggerAreas = null;
	    int[][] gridMap = null;
    static int time_move = 0;
	    int pauseTicks = 0;

    static int transitionStep = 0;
    static int transitionMode = 0;
	
	static int returnState = 0;
    static int shakeOffset = 0;

	    String mapName = "";
	    int mapId = 0;
	    Vector mainQuests = new Vector();

	    Vector sideQuests = new Vector();

	    Vector deadList = new Vector();
	    Vector messages2 = new Vector();
	    String blockKeys = "";
	    Vector flagKeys = new Vector();

	    Vector cellLinkRecords = new Vector();
	    Vector flagPairs = new Vector();

	    Vector buffs = new Vector();

	    TaskEntry pendingTask = null;

		Vector lineRects = null;


	    Vector hitRects = null;

	    String[] menuLabels = null;

	    int choiceCursor = 0;

	    int evolveTicks = 0;

	    int targetIndex = -1;
    Sprite[] npcs;
    int scriptIndex = 0;

	    static int difficulty = 1;
    Animation lastTarget = null;

	// 标志
	boolean flashOn = false;
	boolean cornerDirty = false;

	    int highlightIndex = -1;
    boolean canCrossBlocks = false;

	    int tilePhase = 0;

	    static Vector[] buckets = new Vector[0];
    int equipPos = -1;

	    static Image tileImage = null;

	    static int[][] tileIndices = null;

	    static Image bgImage2 = null;

	    static int[][] tileAttributes = null;

	    // 等待玩家再次确认
	    // 为 true 时表示确认框已确认，再次调用时执行操作
	    static boolean confirmPending = false;

	    static int speedMultiplier = 1;
	    static int reputation = 0;

	    static boolean[] keyFlags = new boolean[5];
	    Animation flashAnim = null;
	    Animation fadeAnim = null;

	    int equipSlot = -1;

	    boolean flashed = false;
	    boolean chestFlag = false;
	    boolean initFlag = false;
	    Vector followers = new Vector();
    boolean turn = false;
	    int scrollStep = 0;
    int scrollOffset = 0;


    boolean visible = true;

	    int fadeStep = 0;

	    int cursorLimit = 0;
	    int cursorBase = 0;

	    Animation attackAnimA = null;
	    Animation attackAnimB = null;
	    boolean bannerShown = false;
	    int randomActionCount = 0;

	int promptReturnState = -1;

	    int selectedMenu = -1;
	    int hoverTick = 0;
	    int textIndex = 0;
	    int moveProgress = 0;
	    Image[] images = null;
    int[] values = null;
	    int[] rowWidths = null;

	    static String statusText = "";

    int startY;
	    boolean isScrolling = false;
	    int eventTimer = 120;
	    BattleUnit offeredRecruit = null;
    int skillState = 0;
	int menuThenRow;
	int menuElseRow;

	Image attackFrame = null;
	    int panelX;
	    int panelY;
	    /**
	     * Instance field initializers run before the constructor body, so this reads whatever
	     * canvas was already stored in the static field, not the one passed to the constructor
	     * being run.
	     */
	    int textY = canvas.getHeight();

	    String[] textLines = null;
	    /**
	     * canvas is static and read during construction, so it must be set before any GameScreen is
	     * created.
	     */
	    int panelWidth = canvas.getWidth() - 10;
	    Animation pageAnim = null;

    int pageX;
    int pageY;
    int pageAction;
    int pageFrame;
	    int lineHeight;
	    int lineCount;
	    int textWidth;
	    int textHeight;
	    static String[] loadingLines = null;
	    static int frameGrowStep = 1;
	    static int barSteps = 1;

	    Image itemIcon = null;
	    Image commandIcons = null;
	int introLine = 0;
	    int iconIndex;
	    Image bannerImage = null;
	    int dragX = 0;
	    int hoverCol = 0;

	    int introTopLine = 0;

	    static String[] introLines = null;

	    boolean sceneReady = true;

	    int introShiftX = 10;

	    int dragY = 0;

	    int introDelay = 5;

	int extraInfo;

	int introColor;

	    int tickX;
	    int tickY;

	    boolean loaded = false;

	    Vector recruitQueue = new Vector();
	    Vector buffTimers = new Vector();

	    int[] cellList = null;

	    Image manImage1 = null;
	    Image manImage2 = null;
	    Image enemyImage = null;
	    Image extraImage = null;

	    static String[] hintTexts = null;

    private static final int SCREEN_SKILLS = 0x19;
    private static final int SCREEN_EQUIP_GIVE_LIST = 0x1B;

	    public static GameScreen getInstance(GameCanvas gameCanvas)
    {
		    if (instance == null)
			    instance = new GameScreen(gameCanvas);
		    return instance;
    }

    /**
     * Stores the canvas statically, so every GameScreen and every static loader shares the most
     * recently passed canvas.
     */
    public GameScreen(GameCanvas gameCanvas)
    {
		canvas = gameCanvas;
    }

	Vector getBucket(int category) {
		// Throws ArrayIndexOutOfBoundsException for every index while buckets is still the initial
		// empty array.
		return buckets[category];
    }

    public Animation getFlashAnimation(){
		if (flashAnim == null)
			flashAnim = new Animation("/shanguang.ani");
		return flashAnim;
    }

    public void onResume(){
    }

    static void loadManList()
    {
		String text = canvas.readResource("/option/man.txt");
		int i = 0;
		int j = 0;

		int keyPos = text.indexOf("@count=", 0);
		int lineEnd = text.indexOf("\r\n", keyPos);
		String countText = text.substring(text.indexOf("=", keyPos) + 1, lineEnd);
		// One slot more than the count because index 0 is left empty and entries are stored from 1
		// to count.
		manEntries = new ManEntry[Integer.parseInt(countText) + 1];

		for (int n = 1; n < manEntries.length; n++)
		{
			// Each record is searched from the end of the previous record's line, so records must
			// appear in file order with id, mapManID, headPath and name in that order, name last
			// and ended by CRLF.
			keyPos = text.indexOf("@id=", text.indexOf("@man|", lineEnd));
			int idPos = text.indexOf("=", keyPos);
			int id = Integer.parseInt(text.substring(idPos + 1, text.indexOf("|", idPos)));

			keyPos = text.indexOf("@mapManID=", idPos);
			int mapManIdPos = text.indexOf("=", keyPos);
			int mapManId = Integer.parseInt(text.substring(mapManIdPos + 1, text.indexOf("|", mapManIdPos)));

			keyPos = text.indexOf("@headPath=", mapManIdPos);
			int headPathPos = text.indexOf("=", keyPos);
			String headPath = text.substring(headPathPos + 1, text.indexOf("|", headPathPos));

			keyPos = text.indexOf("@name=", headPathPos);
			int namePos = text.indexOf("=", keyPos);
			int nameEnd = text.indexOf("\r\n", namePos);
			String name = text.substring(namePos + 1, nameEnd);
			lineEnd = nameEnd;

			manEntries[n] = new ManEntry();
			manEntries[n].headPath = headPath;
			manEntries[n].name = name;
			manEntries[n].id = id;
			manEntries[n].mapManId = mapManId;
		}
    }

    static void loadMapManList()
    {
		String text = canvas.readResource("/option/mapman.txt");
		int i = 0;
		int j = 0;
		int srcPos = 0;
		int n = 0;
		int idEnd = 0;
		String path = "";

		int keyPos = text.indexOf("@count=", 0);
		int lineEnd = text.indexOf("\r\n", keyPos);
		String countText = text.substring(text.indexOf("=", keyPos) + 1, lineEnd);
		layers = new AnimationSlot[Integer.parseInt(countText)];

		for (int i3 = 0; i3 < layers.length; i3++)
		{
			// Unlike the man list, this array has exactly count entries and starts at index 0;
			// each record needs id before src, with src ended by CRLF.
			keyPos = text.indexOf("@id=", text.indexOf("@mapman", lineEnd));
			n = text.indexOf("=", keyPos);
			idEnd = text.indexOf("|", n);
			// n holds the position of '=' until this line, then the parsed id.
			n = Integer.parseInt(text.substring(n + 1, idEnd));

			keyPos = text.indexOf("@src=", idEnd);
			srcPos = text.indexOf("=", keyPos);
			lineEnd = text.indexOf("\r\n", srcPos);
			path = text.substring(srcPos + 1, lineEnd);

			layers[i3] = new AnimationSlot();
			layers[i3].id = n;
			layers[i3].path = path;
		}
    }

    Item spawnRandomItem(int kind, int tier){
		int i = 0;
		int[] ids = Item.idsForTier(kind, tier, this);
		// No candidate ids means no item is created.
		if (ids == null)
			return null;

		// Chooses one of the candidate ids at an index picked by MathUtil.randomInt from the shared
		// random.
		i = (MathUtil.randomInt(random, ids.length));

		int j = ids[i];
		return newItem(j);
    }

    static void loadBackgroundImages()
    {
		backgroundImage = MathUtil.loadImage(backgroundImage, "/bg.png");
		background2Image = MathUtil.loadImage(background2Image, "/bg2.png");
		downArrowImage = MathUtil.loadImage(downArrowImage, "/downArrow.png");
		upArrowImage = MathUtil.loadImage(upArrowImage, "/upArrow.png");
		upDownArrowImage = MathUtil.loadImage(upDownArrowImage, "/updown.png");

		leftRightArrowImage = MathUtil.loadImage(leftRightArrowImage, "/lrarrow.png");

		upArrowImage = MathUtil.loadImage(upArrowImage, "/upArrow.png");
		downArrowImage = MathUtil.loadImage(downArrowImage, "/downArrow.png");
    }

    void loadSpriteImages()
    {
		loadImages();
		shineImage = MathUtil.loadImage(shineImage, "/shine.png");
		keyPromptImage = MathUtil.loadImage(keyPromptImage, "/keypress.png");
		itemFrameImage = MathUtil.loadImage(itemFrameImage, "/itemframe.png");

		letterImage = MathUtil.loadImage(letterImage, "/letter.png");
		badgeImage = MathUtil.loadImage(badgeImage, "/fuhao.png");
		emotionImage = MathUtil.loadImage(emotionImage, "/emotion.png");

		addGauge(5, false);

		arrowImage = MathUtil.loadImage(arrowImage, "/arrow.png");
		digitsImage = MathUtil.loadImage(digitsImage, "/lchars.png");

		moneyIcon = MathUtil.loadImage(moneyIcon, "/money.png");

		boxImage = MathUtil.loadImage(boxImage, "/box.png");

		addGauge(5, false);

		frameImage = MathUtil.loadImage(frameImage, "/frame.png");

		weaponIconImage = MathUtil.loadImage(weaponIconImage, "/item/weaponicon.png");

		addGauge(5, false);

		expIcon = MathUtil.loadImage(expIcon, "/exp.png");
    }

    String getGenderLabel(int gender)
    {
		// 0 and 1 map to the two labels; any other value gives an empty string.
		String str = "";

		switch (gender)
		{
		case 0:
			str = "雄";
			break;
		case 1:
			str = "雌";
			break;
		default:
			str = "";
		}

		return str;
    }

    void openTaskMenu()
    {
	    // The current screenState is logged with "@0" before being replaced, so state 12 adds
	    // "12@0" and then becomes 38.
	    stateStack.addElement(String.valueOf(screenState) + "@0");

	    screenState = 38;
	    submenuCursor = 0;
	    barSteps = 1;
    }

    void openStorage(){
		// Logs the state being left before switching to 74; enterScene skips logging while in 74,
		// so leaving from here adds no second entry.
		stateStack.addElement(String.valueOf(screenState) + "@0");

		this.menu = new ShopScreen(this, canvas, 74);
		screenState = 74;

		this.menu.enterDetail();
    }

    void enterScene(ScriptCommand command, int style)
    {
	    // Passing a unit stores it and logs nothing; with no unit, the current state is logged
	    // unless it is already 74 or 75.
	    if (command != null)
		    currentCommand = command;
	    else if ((command == null) && (screenState != 74) && (screenState != 75)){
		    stateStack.addElement(String.valueOf(screenState) + "@0");
	    }
	    this.menu = new ShopScreen(this, canvas, style);
	    screenState = style;
	    barSteps = 1;
    }

    void loadInitConfig()
    {
	    String config = canvas.readResource("/option/init.txt");

	    GameCanvas.debug = parseIsDebug(config);

	    this.moveSpeed = parseMoveSpeed(config);
	    this.moveSpeed *= animationSpeed;

	    this.chestFlag = false;

	    this.followers.removeAllElements();
	    this.mainQuests.removeAllElements();
	    this.sideQuests.removeAllElements();
	    this.blockKeys = "";
	    this.enemyList.removeAllElements();
	    this.messages2.removeAllElements();
	    this.cellLinkRecords.removeAllElements();
	    this.flagKeys.removeAllElements();
	    this.flagPairs.removeAllElements();

	    // The speed passed here is moveSpeed after it was already scaled, times animationSpeed
	    // again: a file value of 2 gives 2 when animationSpeed is 1, but 8 when it is 2.
	    this.activeEntity = new Sprite(this, 0, 0, 0, this.moveSpeed * animationSpeed, 1, 1, 2);

	    this.seenMonsters = new int[BattleUnit.monsters.length];
	    SavedGame loader = new SavedGame(this, canvas);
	    loader.load();
	    loader = null;

	    this.cursorDirection = -99;
	    loadSpriteImages();

	    // The entity's position is copied from centerX and centerY after enterMap has run, so it
	    // takes the values enterMap leaves.
	    // The saved position is snapped to the tile grid, as initGame does, before it reaches enterMap.
	    enterMap(this.mapId, snapToTileWidth(this.centerX), snapToTileHeight(this.centerY), this.activeEntity.direction);

	    this.activeEntity.x = this.centerX;
	    this.activeEntity.y = this.centerY;

	    resetStage();
	    showNotice(this.mapName);
	    showMessage("读取完毕", null);
    }

    void markMonsterSeen(int monsterId)
    {
	    // Ids at or above the template count are ignored; a negative id throws
	    // ArrayIndexOutOfBoundsException, and seenMonsters must already be allocated.
	    if (monsterId < BattleUnit.monsters.length)
	    this.seenMonsters[monsterId] = 1;
    }

    void resetScene()
    {
	    // buckets starts as an empty array, so this loop does nothing until buckets is replaced.
	    for (int i = 0; i < buckets.length; i++)
		    this.buckets[i].removeAllElements();

	    this.activeEntity.command = null;
	    this.activeEntity.queue = null;

	    this.cursorDirection = -99;
	    this.isPaused = false;

	    setInitialGold();

	    this.seenMonsters = null;
	    // A freshly allocated array starts with every template marked unseen.
	    this.seenMonsters = new int[BattleUnit.monsters.length];

	    this.units.removeAllElements();
	    this.awayMembers.removeAllElements();
	    // The reset party holds a single hero with id 0 at level 2, with skills 0 through 5 each
	    // set to 1.
	    BattleUnit hero = new BattleUnit(this, 0);
	    BattleUnit.initStats(hero, 2);

	    BattleUnit.addSkill(hero, 0, 1);
	    BattleUnit.addSkill(hero, 1, 1);
	    BattleUnit.addSkill(hero, 2, 1);
	    BattleUnit.addSkill(hero, 3, 1);
	    BattleUnit.addSkill(hero, 4, 1);
	    BattleUnit.addSkill(hero, 5, 1);

	    this.units.addElement(hero);

    }

    int parseInitDir(String config){
	    int i = 0;
	    int j = 0;

	    // The key has no '@' prefix, so the first occurrence of "initDir=" anywhere in the text is
	    // used.
	    i = config.indexOf("initDir=", 0);
	    j = config.indexOf("\r\n", i);
	    // Every parser here needs a CRLF after the value; without one indexOf returns -1 and
	    // substring throws StringIndexOutOfBoundsException.
	    String str = config.substring(config.indexOf("=", i) + 1, j);
	    int direction = 0;

	    // Anything other than the four words leaves 0, the same as "up".
	    if (str.equals("up"))
		    direction = 0;
	    else if (str.equals("down"))
		    direction = 2;
	    else if (str.equals("left"))
		    direction = -1;
	    else if (str.equals("right")) {
		    direction = 1;
	    }

	    return direction;
    }

    int[] parseInitPosition(String config)
    {
	    int[] position = null;
	    int i = 0;
	    int j = 0;

	    i = config.indexOf("initX=", 0);
	    j = config.indexOf("\r\n", i);
	    String str = config.substring(config.indexOf("=", i) + 1, j);

	    position = new int[2];
	    position[0] = Integer.parseInt(str);

	    i = config.indexOf("initY=", 0);
	    j = config.indexOf("\r\n", i);
	    str = config.substring(config.indexOf("=", i) + 1, j);
	    position[1] = Integer.parseInt(str);

	    return position;
    }

    int parseAllAttackMaxMan(String config)
    {
	    int i = 0;
	    int j = 0;

	    i = config.indexOf("=", config.indexOf("@allAttackMaxMan=", 0));
	    j = config.indexOf("\r\n", i);
	    return Integer.parseInt(config.substring(i + 1, j));
    }

    int parseAttackMaxMan(String config){
	    int i = 0;
	    int j = 0;

	    // Besides returning the value, this writes the static attackMaxMan directly.
	    i = config.indexOf("=", config.indexOf("@attackMaxMan=", 0));
	    j = config.indexOf("\r\n", i);
	    attackMaxMan = Integer.parseInt(config.substring(i + 1, j));

	    return attackMaxMan;
    }

    int parseMaxLevel(String config){
	    int i = 0;
	    int j = 0;

	    i = config.indexOf("=", config.indexOf("@maxLevel=", 0));
	    j = config.indexOf("\r\n", i);
	    return Integer.parseInt(config.substring(i + 1, j));
    }

    int parseInitPlace(String config){
	    int i = 0;
	    int j = 0;
	    // Like initDir, this key has no '@' prefix and matches its first occurrence in the text.
	    j = config.indexOf("=", config.indexOf("initPlace=", i));
	    i = config.indexOf("\r\n", j);
	    return Integer.parseInt(config.substring(j + 1, i));
    }

    int parseMoveSpeed(String config){
	    int i = 0;
	    int j = 0;

	    i = config.indexOf("=", config.indexOf("@moveSpeed=", 0));
	    j = config.indexOf("\r\n", i);
	    return Integer.parseInt(config.substring(i + 1, j));
    }

    int parseInitScene(String config){
	    int i = 0;
	    int j = 0;

	    // The key is matched exactly as written, "@initScence=".
	    i = config.indexOf("=", config.indexOf("@initScence=", 0));
	    j = config.indexOf("\r\n", i);
	    return Integer.parseInt(config.substring(i + 1, j));
    }

    // Rounds a positive value to the nearest multiple of the map's tile height.
    static int snapToTileHeight(int value){
	    // Example with tileHeight 16: 23 gives 16 (remainder 7), 24 gives 16 (a remainder of
	    // exactly half rounds down), 25 gives 32. Negative values have a remainder of zero or less
	    // and are returned unchanged.
	    int snapped = value / MapData.tileHeight * MapData.tileHeight;
	    int remainder = value - snapped;
	    if (remainder > 0)
	    {
		    if (remainder <= MapData.tileHeight / 2){
			    value = snapped;
		    }
		    else {
			    snapped += MapData.tileHeight;
			    value = snapped;
		    }
	    }

	    return value;
    }

    // Rounds a positive value to the nearest multiple of the map's tile width.
    static int snapToTileWidth(int value){
	    // Same rounding as snapToTileHeight but on tileWidth; initGame applies this one to the x
	    // coordinate and the other to y.
	    int snapped = value / MapData.tileWidth * MapData.tileWidth;
	    int remainder = value - snapped;
	    if (remainder > 0)
	    {
		    if (remainder <= MapData.tileWidth / 2){
			    value = snapped;
		    }
		    else {
			    snapped += MapData.tileWidth;
			    value = snapped;
		    }
	    }

	    return value;
    }

    boolean parseIsDebug(String config)
    {
	    int i = 0;
	    int j = 0;

	    i = config.indexOf("isDebug=", j);
	    j = config.indexOf("=", i);
	    int k = config.indexOf("\r\n", j);
	    String str = config.substring(j + 1, k);
	    boolean debug = false;
	    // Only the exact lowercase text "true" enables debug; any other value, including "True",
	    // gives false.
	    if (str.equals("true"))
		    debug = true;

	    return debug;
    }

    public void initGame()
    {
		String config = canvas.readResource("/option/init.txt");
		GameCanvas.debug = parseIsDebug(config);
		this.chestFlag = false;
		this.initFlag = true;
		// moveSpeed is set here from the file value times animationSpeed; the World below
		// multiplies it by animationSpeed once more.
		this.moveSpeed = parseMoveSpeed(config);
		this.moveSpeed *= animationSpeed;
		// Only keyFlags[0] starts set; the rest are cleared.
		for (int i = 0; i < keyFlags.length; i++)
			if (i == 0)
				keyFlags[i] = true;
			else
				keyFlags[i] = false;
		this.cursorDirection = -99;
		level = 0;
		for (int i = 0; i < levelFlags.length; i++)
			levelFlags[i] = 0;
		speedMultiplier = 1;
		difficulty = 1;
		setInitialGold();
		this.seenMonsters = new int[BattleUnit.monsters.length];
		// One bag bucket per item category.
		buckets = new Vector[Item.itemTable.length];
		for (int i = 0; i < buckets.length; i++)
			buckets[i] = new Vector();
		this.activeEntity = new Sprite(this, this.centerX, this.centerY, 0, this.moveSpeed * animationSpeed, 1, 1, 2);
		this.followers.removeAllElements();
		this.mainQuests.removeAllElements();
		// The one GameScreen serves every game: a new game after a quit starts with no old party
		// and no chest already opened.
		this.units.removeAllElements();
		this.openedChests.removeAllElements();
		int[] heroIds = new int[1];
		gold += 0L;
		heroIds[0] = 0;

		// The bag items are added inside this loop, once per starting hero id.
		for (int j = 0; j < heroIds.length; j++) {
			int heroId = heroIds[j];
			BattleUnit hero = new BattleUnit(this, heroId);
			BattleUnit.initStats(hero, 5);
			Item item = new Item(this, 0, 3);
			addItemToBag(item);
			item = new Item(this, 12, 3);
			addItemToBag(item);

			item = new Item(this, 100, 10);
			addItemToBag(item);

			item = new Item(this, 200, 10);
			addItemToBag(item);

			item = new Item(this, 300, 10);
			addItemToBag(item);

			item = new Item(this, 500, 10);
			addItemToBag(item);

			item = new Item(this, 600, 10);
			addItemToBag(item);

			// Hero 0 starts with skill 0 and equipment 601; hero 27 with skill 7 and equipment 400; other
			// ids get neither.
			if (heroId == 0) {
				BattleUnit.addSkill(hero, 0, 1);
				hero.equipped = newItem(601);
			} else if (heroId == 27) {
				BattleUnit.addSkill(hero, 7, 1);
				hero.equipped = newItem(400);
			}
			BattleUnit.recalcStats(hero);

			markMonsterSeen(hero.monsterId);
			this.units.addElement(hero);

			hero = null;
		}

		this.messages2.removeAllElements();
		addGauge(5, false);
		this.sideQuests.removeAllElements();
		this.mapId = parseInitScene(config);

		this.initPlace = parseInitPlace(config);
		BattleUnit.maxLevel = parseMaxLevel(config);

		attackMaxMan = parseAttackMaxMan(config);

		allAttackMaxMan = parseAllAttackMaxMan(config);

		int[] position = parseInitPosition(config);
		// The start position from the file is snapped to the tile grid before it reaches enterMap.
		int startX = snapToTileWidth(position[0]);

		int startY = snapToTileHeight(position[1]);

		position = null;
		addGauge(5, false);

		int direction = parseInitDir(config);
		config = null;

		enterMap(this.mapId, startX, startY, direction);
		this.activeEntity.x = this.centerX;
		this.activeEntity.y = this.centerY;

		loadSpriteImages();

		addGauge(5, true);
		resetStage();

		showNotice(this.mapName);
    }

    void startMapMusic(){
	    // Asked for even with the music off, so the sound setting's play(-1) starts the map's track.
	    soundPlayer.play(0);
	    }

    void changeScene(int id){
		if (this.buffs == null)
			this.buffs = new Vector();
		else
			this.buffs.removeAllElements();
		System.gc();
		// The old sprite references are dropped before the collection call so their memory can be
		// reclaimed ahead of the new map load.
		if (this.mapSprites != null)
		{
			for (int i = 0; i < this.mapSprites.length; i++) {
				this.mapSprites[i] = null;
			}
		}
		this.mapSprites = null;

		System.gc();
		// The new sprite layer is rebuilt starting from the active entity.
		this.mapSprites = addSprite(this.mapSprites, this.activeEntity, true);
		this.animatedObjects = null;
		this.eventQueue.removeAllElements();
		this.activeEntity.command = null;
		this.activeEntity.queue = null;
		System.gc();
		// Map, then objects, then events are loaded in that order, with a collection between steps
		// to keep peak memory down.
		getMapBuilder().loadMap(id);
		System.gc();
		getMapBuilder().loadObjects(id);
		System.gc();
		getMapBuilder().loadEvents(id);
		System.gc();
		releaseMapBuilder();
		System.gc();

    }

	/**
	 * The map data is always cleared. mapImage is dropped only when clearMap is true.
	 */
	void clearImages(boolean clearMap) {
		if (clearMap) {
			mapImage = null;
		}
		if (map != null) {
			map.releaseTileset();
		}
		System.gc();
	}

	void releaseMapBuilder() {
		mapBuilder = null;
		System.gc();
	}

	/**
	 * The order matters: everything from the old map is released and collected before the builder
	 * and the map file for the new id are loaded. activeEntity must already exist.
	 */
	void enterMap(int id, int x, int y, int direction) {
		if (spotlightAnim != null) {
			Animation.release(spotlightAnim);
		}
		spotlightAnim = null;
		spotlightOn = false;
		eventTimer = 120;
		isPaused = false;
		clearEncounterTable();
		clearImages(false);
		releaseSprites();
		isActive = true;
		mapId = id;
		if (noticeQueue != null) {
			noticeQueue.removeAllElements();
			noticeText = null;
			noticeQueue = null;
			noticeText = null;
			noticeLines = null;
			noticeShown = false;
			noticeTimer = 999;
		}
		System.gc();
		addGauge(5, false);
		if (buffs == null) {
			buffs = new Vector();
		} else {
			buffs.removeAllElements();
		}
		recruitQueue.removeAllElements();
		buffTimers.removeAllElements();
		activeEntity.command = null;
		activeEntity.queue = null;
		if (mapSprites != null) {
			for (int slotIndex = 0; slotIndex < mapSprites.length; slotIndex++) {
				mapSprites[slotIndex] = null;
			}
		}

		mapSprites = null;
		System.gc();
		mapSprites = addSprite(mapSprites, activeEntity, true);
		animatedObjects = null;
		addGauge(5, false);
		eventQueue.removeAllElements();
		addGauge(5, false);
		System.gc();
		getMapBuilder().loadMap(mapId);
		System.gc();
		addGauge(5, false);
		getMapBuilder().loadObjects(mapId);
		System.gc();
		addGauge(5, false);
		getMapBuilder().loadEvents(mapId);
		mapBuilder = null;
		System.gc();
		addGauge(5, false);
		// Map files are read from "/maps/<id>.map", for example "/maps/12.map" for id 12.
		loadMap("/maps/" + String.valueOf(mapId) + ".map", mapId, x, y);
		releaseMapBuilder();
		System.gc();
		addGauge(5, false);
		stateStack.removeAllElements();
		addGauge(5, true);
		System.gc();
		// The direction is set after loading so that Sprite.update works on the new map's data.
		activeEntity.direction = direction;
		Sprite.update(activeEntity);
		clampCamera();
		// 有指定坐标时，一直移动到不再受阻为止
		if (x != -1 && y != -1) {
			int blocked = tryMove(1, moveSpeed * animationSpeed, centerX, centerY, activeEntity);
			while (blocked != 0) {
				scrollRight(moveSpeed * animationSpeed);
				blocked = tryMove(1, moveSpeed * animationSpeed, centerX,
						centerY, activeEntity);
			}
		}
		activeEntity.trail.removeAllElements();
		// 跟随者与主角同步位置
		int followerCount = followers.size();
		for (int followerIndex = 0; followerIndex < followerCount; followerIndex++) {
			Sprite follower = (Sprite) followers.elementAt(followerIndex);
			follower.trail.removeAllElements();
			follower.x = centerX;
			follower.y = centerY;
			follower.direction = activeEntity.direction;
			Sprite.update(follower);
		}
	}

	public void setCursorDirection(int cursorDirection) {
		this.cursorDirection = cursorDirection;
	}

	void handleChoiceKey(int key) {
		switch (key) {
			case KeyCodes.KEY_RIGHT_SOFT: {
				// Cancel with no pending command leaves the screen. With a command, it plays the
				// highlighted option, just as confirm does.
				if (currentCommand == null) {
					popState();
					break;
				} else {
					// The script for the highlighted option is looked up before releaseCallback
					// and advanceQueue run, so the choice is kept after the command is let go.
					Vector script = ((MenuCommand) currentCommand).scripts
							.lookup(((MenuCommand) currentCommand).options[choiceCursor]);
					releaseCallback(currentCommand);
					advanceQueue();
					actionScript = script;
					startPlayback();
				}
				break;
			}
			case KeyCodes.KEY_LEFT_SOFT:
			case KeyCodes.KEY_FIRE:
			case KeyCodes.KEY_5: {
				if (currentCommand != null) {
					Vector script = ((MenuCommand) currentCommand).scripts
							.lookup(((MenuCommand) currentCommand).options[choiceCursor]);
					releaseCallback(currentCommand);
					advanceQueue();
					actionScript = script;
					startPlayback();
				}
				break;
			}
			case KeyCodes.KEY_DOWN:
			case KeyCodes.KEY_8: {
				choiceCursor++;
				if (choiceCursor >= menuLabels.length) {
					choiceCursor = 0;
				}
				break;
			}
			case KeyCodes.KEY_UP:
			case KeyCodes.KEY_2: {
				choiceCursor--;
				if (choiceCursor < 0) {
					choiceCursor = menuLabels.length - 1;
				}
				break;
			}
		}
		releaseKey(key);
	}

	void handlePromptKey(int key) {
		// All soft keys are ignored until the fade has finished.
		if (!isFadeComplete()) {
			return;
		}
		if (key == KeyCodes.KEY_DOWN || key == KeyCodes.KEY_8) {
			if (messageLines != null) {
				messageCursor++;
				// 越界就从第一个开始
				if (messageCursor > messageLines.length - 1) {
					messageCursor = 0;
				}
			}
		} else if (key == KeyCodes.KEY_RIGHT_SOFT) {
			// 取消：清除所有待确认的状态
			screenState = currentState;
			offeredRecruit = null;
			PromptState.waiting = false;
			PromptState.optionPending = false;

			if (PromptState.pendingItem != null) {
				PromptState.pendingItem = null;
			}
			if (PromptState.movePending) {
				PromptState.movePending = false;
				queueBranch(menuThenRow, menuElseRow, currentCommand, false);
			}
			if (PromptState.reviveTarget != null) {
				BattleUnit.die(PromptState.reviveTarget);
				// If no hero in battleHeroes is left alive, the battle is lost (resultCode -1).
				if (!hasLivingUnit(true)) {
					resultCode = -1;
				}
			}
			PromptState.choicePending = false;
			PromptState.reviveTarget = null;
			PromptState.active = false;
			if (PromptState.pendingIndex != -1) {
				WorldMap.currentMap.selectPoint(PromptState.pendingIndex, mapId);
			}
			PromptState.pendingIndex = -1;
			if (PromptState.pendingTarget != null) {
				PromptState.pendingTarget = null;
			}
			PromptState.statusPending = false;
			// Restores the screen saved by tryRandomAction before the random prompt opened.
			if (promptReturnState != -1) {
				screenState = promptReturnState;
				promptReturnState = -1;
			}
		} else if (key == KeyCodes.KEY_UP || key == KeyCodes.KEY_2) {
			if (messageLines != null) {
				messageCursor--;
				if (messageCursor < 0) {
					messageCursor = messageLines.length - 1;
				}
			}
		} else if (key == KeyCodes.KEY_LEFT_SOFT || key == KeyCodes.KEY_FIRE || key == KeyCodes.KEY_5) {
			// Confirm sets confirmPending first, so two-step actions in handleMenuChoice and
			// fuseUnits run on the next confirm. The pending prompts are checked in this fixed
			// order, and only the first match is handled.
			screenState = currentState;
			confirmPending = true;
			if (PromptState.movePending) {
				PromptState.confirmMove(this);
				releaseKey(key);
				return;
			}
			if (PromptState.pendingItem != null) {
				PromptState.confirmItem(this);
				releaseKey(key);
				return;
			}
			if (PromptState.choicePending) {
				PromptState.confirmChoice(this);
				releaseKey(key);
				return;
			} else if (offeredRecruit != null) {
				confirmPending = false;
				// If there is not enough gold, offeredRecruit is kept, so the same purchase can be
				// confirmed again.
				int price = BattleUnit.getDefaultRate(offeredRecruit.monsterId, this);
				if (gold >= price) {
					gold -= price;
					units.addElement(offeredRecruit);
					showMessage("已经可以调遣 " + cardName(offeredRecruit, true)
							+ " 了", null);
					offeredRecruit = null;

				} else {
					showMessage("钱不够！", null);
				}
				return;
			} else if (PromptState.pendingIndex != -1) {
				int tempIndex = PromptState.pendingIndex;
				if (PromptState.applyPendingIndex(this)) {
					WorldMap.currentMap.confirmEnter();
				} else {
					WorldMap.currentMap.selectPoint(PromptState.pendingIndex, mapId);
				}
				releaseKey(key);
				return;
			} else if (PromptState.optionPending) {
				PromptState.confirmOption(this);
				releaseKey(key);
				return;
			} else if (PromptState.reviveTarget != null) {
				confirmPending = false;
				if (PromptState.payRevive(this)) {
					// 复活
					PromptState.reviveTarget.alive = true;
					PromptState.reviveTarget.hp = PromptState.reviveTarget.hpCap;
					PromptState.reviveTarget.state = 0;
					BattleUnit.recalcStats(PromptState.reviveTarget);
					// The swap queued for its fall only clears this flag (BattleScene's kind 7).
					PromptState.reviveTarget.dead = true;
					resultCode = 0;
					showMessage(instance.cardName(PromptState.reviveTarget, true) + "已经复活", null);
				} else {
					BattleUnit.die(PromptState.reviveTarget);
				}
				PromptState.reviveTarget = null;
				releaseKey(key);
				return;
			} else if (PromptState.statusPending) {
				PromptState.confirmStatus(this);
				releaseKey(key);
				return;
			} else if (PromptState.pendingTarget != null) {
				PromptState.confirmTarget(this);
				releaseKey(key);
				return;
			}
			// With no prompt pending, the key goes to the handler for the current screen state.
			switch (currentState) {
				case 13: {
					handleSkillReplaceKey(key);
					releaseKey(key);
					break;
				}
				case 16: {
					this.getBattleScene().handleKey(key);
					battleScene = null;
					break;
				}
				case 20: {
					characterScreen.handleKey(key);
					break;
				}
				case 21:
				case 99: {
					handleMainMenuKey(key);
					break;
				}
				case 23: {
					handleUnitMenuKey(key);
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
					this.getBattleScene().onHighlight(key);
					battleScene = null;
					break;
				}
				case 72: {
					WorldMap.currentMap.handleKey(key);
					break;
				}
				case 84: {
					if (promptReturnState != -1) {
						screenState = promptReturnState;
						promptReturnState = -1;
					}
					PromptState.handleKey(key, this);
					releaseKey(key);
					break;
				}
				case 74:
				case 75: {
					menu.handleKey(key);
					break;
				}
			}
		}
	}

	/**
	 * Worked example: damage 30 against a target with 50 hp, 25 levels above the attacker, gives
	 * ratio 25/10 = 2, so 60, then 60*2*1 = 120 at speedMultiplier 1. At speedMultiplier 3 it is
	 * 60*2*3 = 360, then 360/10*7 = 252. Only the level gap is read from the first hero.
	 */
	int calcExpGain(BattleUnit source, int damage, BattleUnit target) {
		// The base can never exceed what the target has left in hp.
		if (damage > target.hp) {
			damage = target.hp;
		}
		int diff = target.level - source.level;

		int ratio;
		// Only a gap of 10 or more levels raises the ratio. An equal, smaller or negative gap
		// stays at 1.
		if (diff / 10 > 0) {
			ratio = diff / 10;
		} else {
			ratio = 1;
		}
		int base = damage * ratio;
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
	int indexOfUnit(BattleUnit unit, boolean friendly) {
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

	void endBattle() {
		int size = 0;
		BattleUnit unit;
		battleScene = null;
		if (attackAnimA != null) {
			Animation.release(attackAnimA);
		}
		attackAnimA = null;
		if (attackAnimB != null) {
			Animation.release(attackAnimB);
		}
		attackAnimB = null;
		System.gc();
		soundPlayer.play(0);
		canRedraw = true;
		if (cards != null) {
			for (int i = 0; i < cards.length; i++) {
				cards[i] = null;
			}
		}
		cards = null;
		expGains.removeAllElements();
		System.gc();
		battleHeroes.removeAllElements();
		battleEnemies.removeAllElements();
		System.gc();
		battleBackgroundImage = null;
		attackFrame = null;
		commandIcons = null;
		ballImage = null;
		System.gc();

		Item.clearCache();
		releaseImages();
		System.gc();
		BattleUnit.releaseAllCaches();
		System.gc();

		size = battleHeroes.size();

		for (int i = 0; i < size; i++) {
			unit = (BattleUnit) battleHeroes.elementAt(i);
			if (unit != null && unit.image != null) {
				unit.image = null;
				BattleUnit.releaseCache(unit.monsterId);
			}
		}

		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null) {
				actors[i].image = null;
				BattleUnit.releaseCache(actors[i].monsterId);
				actors[i] = null;
			}
		}
		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = null;
		}
		System.gc();

		sideMarkImage = null;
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
		actedMarkImage = null;
		effectImage = null;
		System.gc();

		bgImage2 = null;

		tileAttributes = null;
		tileImage = null;
		tileIndices = null;
		System.gc();
		if (chosenUnit != null) {
			if (chosenUnit.effect != null) {
				Animation.release(chosenUnit.effect);
				chosenUnit.effect = null;
			}
		}
		chosenUnit = null;
		System.gc();

		if (activeUnit != null) {
			if (activeUnit.effect != null) {
				Animation.release(activeUnit.effect);
				activeUnit.effect = null;
			}
		}
		activeUnit = null;
		System.gc();
		if (WorldMap.currentMap == null) {
			renderMap(false);
		}

		// Resumes an interrupted event with command 37. State 31 uses winTarget and state 32 uses
		// loseTarget. Otherwise the default state returns and a random event may start.
		if (busy) {
			ParamCommand act = null;
			if (screenState == 31) {
				act = new ParamCommand(37, winTarget);
			} else if (screenState == 32) {
				act = new ParamCommand(37, loseTarget);
			}
			dispatchCommand(act);
		} else {
			screenState = defaultState;
			tryRandomAction();
		}
		busy = false;
	}

	/**
	 * true checks battleHeroes and false checks battleEnemies. Returns true if any unit in that
	 * list is alive, and false for an empty list.
	 */
	boolean hasLivingUnit(boolean heroSide) {
		boolean result = false;
		int index = 0;
		if (heroSide) {
			for (index = 0; index < battleHeroes.size(); index++) {
				if (((BattleUnit) battleHeroes.elementAt(index)).alive) {
					result = true;
					break;
				}
			}
		} else {
			for (index = 0; index < battleEnemies.size(); index++) {
				if (((BattleUnit) battleEnemies.elementAt(index)).alive) {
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
	int findSkillIndex(BattleUnit hero, int skillId) {
		for (int i = 0; i < hero.skills.length; i++) {
			// Column 0 of each skill row holds the skill id.
			if (skillId == hero.skills[i][0]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Every 8th call opens a random prompt. The current screen is saved in promptReturnState so
	 * that cancel can return to it. On difficulty 2, choice 3 falls back to mode 4, which makes mode 4
	 * twice as likely.
	 */
	void tryRandomAction() {
		randomActionCount++;
		promptReturnState = -1;
		// 每 8 次触发一次随机事件
		if (randomActionCount % 8 == 0) {
			promptReturnState = screenState;
			int choice = MathUtil.randomInt(random, 4);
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
	void handleMainMenuKey(int key) {

		if (key == KeyCodes.KEY_UP || key == KeyCodes.KEY_2) {
			selectedRow--;
			if (selectedRow < 0) {
				selectedRow = helpEntries.length - 1;
			}
		} else if (key == KeyCodes.KEY_DOWN || key == KeyCodes.KEY_8) {
			selectedRow++;
			if (selectedRow >= helpEntries.length) {
				selectedRow = 0;
			}
		} else if (key == KeyCodes.KEY_FIRE || key == KeyCodes.KEY_LEFT_SOFT || key == KeyCodes.KEY_5) {
			handleMenuChoice(helpEntries[selectedRow]);
		} else if (key == KeyCodes.KEY_RIGHT_SOFT) {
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
			TitleScreen.openHelpList();
		} else if (option.equals("超级商店")) {
			PromptState.open(this);
		} else if (option.equals("退出游戏")) {
			if (!confirmPending) {
				showConfirm("是否确定退出游戏？");
			} else {
				confirmPending = false;
				reset();
				canvas.pendingAction = 1;
				canvas.nextTitleState = 21;
				screenState = 21;
				canvas.updateFrame();
			}
		} else if (option.equals("查看任务")) {
			openTaskMenu();
		} else if (option.equals("物品仓库")) {
			openStorage();
		} else if (option.equals("人物状态")) {
			openUnitList();
		} else if (option.equals("武将图鉴")) {
			openCatalog();
		} else if (option.equals("世界地图")) {
			WorldMap.open(this, initPlace, mapId, 0, -1, screenState);
		}
		else if (option.equals("游戏存储")) {
			if (!confirmPending) {
				showConfirm("存储游戏将会覆盖之前的进度，是否确定？");
			} else {
				confirmPending = false;
				// Saving can change screenState, so it is put back afterwards.
				int savedState = screenState;
				SavedGame save = new SavedGame(this, canvas);
				save.save(true);
				screenState = savedState;
				showMessage("存储完毕", null);
			}

		} else if (option.equals("游戏设置")) {
			TitleScreen.openSoundOption(screenState);
		} else if (option.equals("随身商店")) {
			enterScene((ScriptCommand) null, 74);
		}
	}

	// 武将列表的按键
	void handleUnitListKey(int key) {
		int units = this.units.size();
		if (key == KeyCodes.KEY_UP || key == KeyCodes.KEY_2) {
			// Moving has no effect on an empty list. Otherwise the cursor wraps at both ends.
			if (units > 0) {
				selectedRow--;
				if (selectedRow < 0) {
					selectedRow = units - 1;
				}
			}
		} else if (key == KeyCodes.KEY_DOWN || key == KeyCodes.KEY_8) {
			if (units > 0) {
				selectedRow++;
				if (selectedRow >= units) {
					selectedRow = 0;
				}
			}
		} else if (key == KeyCodes.KEY_RIGHT_SOFT) {
			popState();
			selectedRow = 0;
		} else if (key == KeyCodes.KEY_FIRE || key == KeyCodes.KEY_LEFT_SOFT || key == KeyCodes.KEY_5) {
			openUnitMenu();
		}
	}

	// 选项列表的按键
	void handleUnitMenuKey(int key) {
		if (key == KeyCodes.KEY_UP || key == KeyCodes.KEY_2) {
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = menuItems.length - 1;
			}
		} else if (key == KeyCodes.KEY_DOWN || key == KeyCodes.KEY_8) {
			menuCursor++;
			if (menuCursor >= menuItems.length) {
				menuCursor = 0;
			}
		} else if (key == KeyCodes.KEY_RIGHT_SOFT) {
			// Cancel resets the cursor and drops the item list before leaving, so reopening starts
			// at the top.
			submenuCursor = 0;
			menuCursor = 0;
			menuItems = null;
			popState();
		} else if (key == KeyCodes.KEY_FIRE || key == KeyCodes.KEY_LEFT_SOFT || key == KeyCodes.KEY_5) {
			confirmUnitMenuAction();
		}
	}

	// 两个武将合成一个随机的新武将
	void fuseUnits() {
		BattleUnit result = null;
		BattleUnit sacrificed = (BattleUnit) units.elementAt(selectedRow);
		if (!confirmPending) {
			showConfirm("将根据你提供武将的好坏决定最后的合成结果，之前的武将将会消失，是否确定？");
		} else {
			confirmPending = false;
			BattleUnit.getLevel(fusionSourceUnit.monsterId, this);
			BattleUnit.getLevel(sacrificed.monsterId, this);
			// The first draw covers ids 1..168 and retries cover 1..165. Only ids whose
			// BattleUnit.getLevel is 0 or 1 are accepted. The new hero's level is 1..10.
			int cardId = MathUtil.randomInt(random, 168) + 1;
			while (BattleUnit.getLevel(cardId, this) != 0 && BattleUnit.getLevel(cardId, this) != 1) {
				cardId = MathUtil.randomInt(random, 165) + 1;
			}
			result = createUnit(cardId, MathUtil.randomInt(random, 10) + 1, null,
					9);
			// Both source heroes are removed and the result is saved at once, so the fusion cannot
			// be undone by reloading.
			units.addElement(result);
			units.removeElement(fusionSourceUnit);
			units.removeElement(sacrificed);
			menuCursor = 0;
			submenuCursor = 0;
			menuItems = null;
			popState();
			selectedRow = 0;
			fusionSourceUnit = null;
			showMessage("获得" + cardName(result, true) + " 并且自动保存", null);
			SavedGame save = new SavedGame(this, canvas);
			save.save(false);
		}
	}

    void confirmUnitMenuAction() {
        String op = menuItems[menuCursor];
        if (op.equals("状态属性")) {
            openStatus((BattleUnit) units.elementAt(selectedRow));
        } else if (op.equals("武将合成")) {
            fuseUnits();
        } else if (op.equals("选中换位") || op.equals("选中")) {
            if (fusionSourceUnit == null) {
                fusionSourceUnit = (BattleUnit) units.elementAt(selectedRow);
            } else {
                // 交换两名武将的位置
                BattleUnit other = (BattleUnit) units.elementAt(selectedRow);
                // Both units are removed and then reinserted, always at the lower index first. The
                // later insert at the higher index then lands where it was recorded. For example,
                // with source at 1 and other at 3, other goes to 1 and source goes to 3.
                int sourceIndex = units.indexOf(fusionSourceUnit);
                int otherIndex = selectedRow;
                units.removeElement(fusionSourceUnit);
                units.removeElement(other);
                if (sourceIndex < otherIndex) {
                    units.insertElementAt(other, sourceIndex);
                    units.insertElementAt(fusionSourceUnit, otherIndex);
                } else {
                    units.insertElementAt(fusionSourceUnit, otherIndex);
                    units.insertElementAt(other, sourceIndex);
                }
                fusionSourceUnit = null;
            }
            menuCursor = 0; submenuCursor = 0; menuItems = null;
            popState();
        } else if (op.equals("解聘")) {
            // The roster must keep at least one hero, so dismissing the last one is refused before
            // any confirmation is asked.
            if (units.size() <= 1) {
                showMessage("已经是您的最后一位武将，不能继续解聘", null);
                return;
            }

            BattleUnit targetUnit = (BattleUnit) units.elementAt(selectedRow);
            // This is a two-step confirm. The first press only posts the question through
            // showConfirm, and the dismissal runs on a later call once confirmPending is true. The
            // flag is cleared first, so the next dismissal asks again.
            if (!confirmPending) {
                showConfirm("是否确定解聘 " + BattleUnit.getMonsterName(targetUnit.monsterId, this) + "?");
            } else {
                // 确认后执行解聘
                confirmPending = false;
                // This drops a pending swap source that points at the hero being removed, so the
                // next swap cannot use a hero that is no longer in the roster.
                if (targetUnit == fusionSourceUnit) fusionSourceUnit = null;
                units.removeElement(targetUnit);
                menuCursor = 0; submenuCursor = 0; menuItems = null;
                popState();
                // 调整选择索引
                selectedRow--;
                if (selectedRow <= 0) selectedRow = 0;
                showMessage("已经解聘", null);
            }
        } else if (op.equals("取消选中")) {
            fusionSourceUnit = null;
            menuCursor = 0; submenuCursor = 0; menuItems = null;
            popState();
        } else if (op.equals("取消")) {
            menuCursor = 0; submenuCursor = 0; menuItems = null;
            popState();
        }
    }

    // 按键码: -1/50 上, -2/56 下, -5/53 确定, -6/-7 软键
    void handleCatalogKey(int keyCode) {
        switch (keyCode) {
            case KeyCodes.KEY_RIGHT_SOFT:
                selectedRow = 0;
                popState();
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_2:
                selectedRow--;
                // On this screen the selection wraps over the whole BattleUnit.monsters, not the
                // owned units. Going up from 0 selects the last catalog entry.
                if (selectedRow < 0) selectedRow = BattleUnit.monsters.length - 1;
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_8:
                selectedRow++;
                if (selectedRow >= BattleUnit.monsters.length) selectedRow = 0;
                break;
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_5:
                openSkillMenu();
                break;
        }
    }

    void closeCatalogView(int keyCode) {
        popState();
        BattleUnit.releaseAllCaches();
    }

    void handleListKey(int keyCode) {
        int size = units.size();
        switch (keyCode) {
            case KeyCodes.KEY_RIGHT_SOFT:
                resetCursor();
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_2:
                // On an empty roster, moving does nothing and confirm opens no menu, so elementAt
                // is never called with an invalid index.
                if (size <= 0) break;
                selectedRow--;
                if (selectedRow < 0) selectedRow = size - 1;
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_8:
                if (size <= 0) break;
                selectedRow++;
                if (selectedRow >= size) selectedRow = 0;
                break;
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_5:
                if (size <= 0) break;
                // The same list serves two screens. State 27 leads to the equipment menu and state
                // 28 leads to the item-use menu.
                if (screenState == 27) {
                    openEquipGiveMenu();
                } else if (screenState == 28) {
                    openItemUseMenu();
                }
                break;
        }
    }

    void resetCursor() {
        selectedRow = 0;
        popState();
    }

    //判断该道具是不是可以给该武将使用的道具,返回true:可以
    boolean canGiveItem(BattleUnit selectedUnit, Item tool) {
        // Item 8 in stock is allowed for every unit, because this test comes before the unit
        // checks.
        if (tool.id == 8 && tool.durability > 0)
            return true;

        if (selectedUnit == null || tool == null) return false;
        if (selectedUnit.alive && tool.durability > 0 && Item.isUsable(tool.id, this))
            return true;

        return false;
    }

    //判断是否可以装备
    boolean canAssignEquip(BattleUnit selectedUnit, Item tool) {
        if (selectedUnit == null || tool == null) return false;
        if (selectedUnit.alive && tool.durability > 0 && Item.isEquipment(tool.id, this)) {
            // Items 700 to 707 skip the category check and go to any owned unit.
            if (tool.id >= 700 && tool.id <= 707) return true;

            if (Item.isWeapon(tool.id, this)) {
                // A special-slot item is refused only when the hero has a category (-1 means none)
                // that differs from the item's category.
                if (BattleUnit.getWeaponKind(selectedUnit.monsterId, this) != -1 && BattleUnit.getWeaponKind(selectedUnit.monsterId, this) != Item.getCategory(tool.id, this))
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

    void openItemUseMenu() {

        String entry = String.valueOf(screenState) + "@0";
        stateStack.addElement(entry);

        selectedUnit = (BattleUnit) units.elementAt(selectedRow);
        Item tool = menu.selected;

        Vector options = new Vector();
        menuItems = null;
        menuCursor = 0;

        // A forgeable item offers forging instead of "give and use", even if it could also be
        // given. The menu always ends with the status and cancel entries.
        if (Item.isForgeable(tool.id, this))
        {
            options.addElement("锻造装备");
        }
        else if (canGiveItem(selectedUnit, tool))
        {
            options.addElement("给予使用");
        }

        options.addElement("状态属性");
        options.addElement("取消");
        menuItems = new String[options.size()];
        options.copyInto(menuItems);
        options.removeAllElements();
        // State 30 sends keys to handleMenuKey, which runs confirmMenuAction on the entries built
        // here.
        screenState = 30;
    }

    void openEquipGiveMenu() {

        String entry = String.valueOf(screenState) + "@0";
        stateStack.addElement(entry);

        selectedUnit = (BattleUnit) units.elementAt(selectedRow);
        Item tool = menu.selected;

        Vector options = new Vector();
        menuItems = null;
        menuCursor = 0;

        if (canAssignEquip(selectedUnit, tool))
        {
            options.addElement("给予装备");
        }
        options.addElement("状态属性");
        options.addElement("取消");
        menuItems = new String[options.size()];
        options.copyInto(menuItems);
        options.removeAllElements();
        // State 29 shares handleMenuKey with state 30. The entries built here decide which branch
        // of confirmMenuAction can run.
        screenState = 29;
    }

    void handleMenuKey(int keyCode) {
        switch (keyCode) {
            case KeyCodes.KEY_RIGHT_SOFT:  // 取消/返回
                closeMenu();
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_2:
                menuCursor--;
                // The cursor wraps in both directions. This needs menuItems to be non-null with at
                // least one entry, which both menu openers guarantee.
                if (menuCursor < 0) menuCursor = menuItems.length - 1;
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_8:
                menuCursor++;
                if (menuCursor >= menuItems.length) menuCursor = 0;
                break;
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_5:
                confirmMenuAction();
                break;
        }
    }

    boolean isIdleUnit(BattleUnit unit) {
        // A unit counts only if its state is 0, its monsterId is not a multiple of 3 and its level
        // is at least 30.
        if (unit.state != 0 || (unit.monsterId % 3 == 0))
            return false;
        if (unit.level < 30)
            return false;
        return true;
    }

    // A general can fight (and is counted in the team) until he has fallen.
    boolean canFight(BattleUnit hero) {
        return hero.alive;
    }

    void learnSkill(int itemId) {
        // Six is the skill limit. A full hero goes to the replacement screen instead of learning.
        if (selectedUnit.skillCount == 6) {
            openSkillReplaceMenu();
            showMessage("特技已满，请选择替换", null);
        } else {
            // The skill id is the given item id minus Item.skillBase.
            int effectId = itemId - Item.skillBase;

            String message;
            if (BattleUnit.addSkill(selectedUnit, effectId, 1))
            {
                message = cardName(selectedUnit, true) + " 已经学会 " + SkillData.getName(effectId, this);
                // Once the item is used up, the item list is rebuilt. If its category is now
                // empty, scroll, cursor and detail are reset. Otherwise the cursor steps back one
                // (never below 0) so it stays on an existing row.
                if (wearDown(menu.selected))
                {
                    if (getBucket(Item.getCategory(menu.selected.id, this)).size() <= 0)
                    {
                        menu.returnToList();

                        menu.subState = 0;
                        menu.listCursor = 0;
                        menu.lines = null;
                    } else {
                        menu.listCursor--;
                        if (menu.listCursor < 0)
                            menu.listCursor = 0;
                        menu.returnToList();
                    }
                }
            }
            else {
                message = "已经拥有此特技";
            }
            closeMenu();
            resetCursor();
            showMessage(message, null);
        }
    }

    void confirmMenuAction() {
        String op = menuItems[menuCursor];
        if (op.equals("状态属性")) {
            openStatus(selectedUnit);
        } else if (op.equals("取消")) {
            closeMenu();
        } else if (op.equals("给予使用")) {
            // Two-step confirm as in the dismiss branch. The item is applied only on the call
            // where confirmPending is already true.
            if (!confirmPending)
            {
                Item.getCategory(menu.selected.id, this);
                showConfirm("是否确定对 " + instance.cardName(selectedUnit, true) + " 使用 "
                        + Item.getName(menu.selected, menu.selected.id, this) + " ?");
            }
            else {
                // 确认后使用道具
                confirmPending = false;
                // A skill book is learned (full skills: replace), not applied.
                if (Item.getCategory(menu.selected.id, this) == Item.KIND_BOOK) {
                    learnSkill(menu.selected.id);
                    return;
                }
                int learned = 0;
                BattleUnit learner = null;
                Item.useOn(menu.selected, this, selectedUnit);
                if (wearDown(menu.selected))
                {
                    if (getBucket(Item.getCategory(menu.selected.id, this)).size() <= 0)
                    {
                        menu.returnToList();

                        menu.subState = 0;
                        menu.listCursor = 0;
                        menu.lines = null;
                    }
                    else {
                        menu.listCursor--;
                        if (menu.listCursor < 0)
                            menu.listCursor = 0;
                        menu.returnToList();
                    }
                }
                closeMenu();
                resetCursor();

                if (learned != 0)
                {
                    startEvolution(learner);
                }
            }

        } else if (op.equals("给予装备")) {
            Item tool = menu.selected;

            int category = Item.getCategory(tool.id, this);
            Item currentItem;

            // 找出将被替换的原有装备
            if (Item.isWeapon(tool.id, this)) {
                currentItem = selectedUnit.equipped;
            } else {
                // Ids 701/705, 700/704 and 702/706 map to hero slots 1, 2 and 3. Any other id uses
                // its item category as the slot, through BattleUnit.indexOfSlot.
                if (tool.id == 701 || tool.id == 705)
                    currentItem = selectedUnit.equips[BattleUnit.indexOfSlot(selectedUnit, 1)];
                else if (tool.id == 700 || tool.id == 704)
                    currentItem = selectedUnit.equips[BattleUnit.indexOfSlot(selectedUnit, 2)];
                else if (tool.id == 702 || tool.id == 706)
                    currentItem = selectedUnit.equips[BattleUnit.indexOfSlot(selectedUnit, 3)];
                else currentItem = selectedUnit.equips[BattleUnit.indexOfSlot(selectedUnit, category)];
            }

            String prompt = "是否确定 为 " + cardName(selectedUnit, true) + " 装备 " + Item.getName(tool, tool.id, this) + " ?";
            // The prompt warns about replacement only when the chosen slot is already filled.
            if (currentItem != null)
            {
                prompt += " 将替换原先已有装备";
            }
            if (!confirmPending)
            {
                showConfirm(prompt);
            }
            else {
                menu.lines = null;
                confirmPending = false;
                equipItem(selectedUnit, menu.selected);
                // The remaining count in the category is read right after equipping, before the
                // menu is closed. It decides whether the list is reset or the cursor steps back.
                int remaining = getBucket(Item.getCategory(menu.selected.id, this)).size();
                closeMenu();
                resetCursor();

                if (remaining <= 0)
                {
                    menu.returnToList();

                    menu.subState = 0;
                    menu.listCursor = 0;
                    menu.lines = null;
                }
                else {
                    menu.listCursor--;
                    if (menu.listCursor < 0)
                        menu.listCursor = 0;
                    menu.returnToList();
                }
                showMessage("已经装备完毕", null);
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
            case KeyCodes.KEY_RIGHT_SOFT:
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_5:
                messageText = null;
                break;
        }
    }

    void handleTaskMenuKey(int keyCode) {
        switch (keyCode) {
            case KeyCodes.KEY_RIGHT_SOFT:
                popState(); // 取消
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_2:
                submenuCursor--;
                // The tab screen has exactly three choices (0 to 2). The cursor wraps at both
                // ends, and choice 2 acts as "back".
                if (submenuCursor < 0) submenuCursor = 2;
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_8:
                submenuCursor++;
                if (submenuCursor > 2) submenuCursor = 0;
                break;
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_5:
                switch (submenuCursor) {
                    case 0: openMainTasks(); break;
                    case 1: openSideTasks(); break;
                    case 2: popState(); break; // 返回
                }
                break;
        }
    }

    void handleTaskListKey(int keyCode) {
        // State 39 lists mainQuests and the other state lists sideQuests. The cursor and the
        // selected id come from the same list.
        int size = (screenState == 39) ? mainQuests.size() : sideQuests.size();
        switch (keyCode) {
            case KeyCodes.KEY_RIGHT_SOFT:
                popState();
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_2:
                menuCursor--;
                if (menuCursor < 0) menuCursor = size - 1;
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_8:
                menuCursor++;
                if (menuCursor >= size) menuCursor = 0;
                break;
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_5:
                // On an empty list, confirm does nothing, so elementAt is never reached with no
                // entries.
                if (size == 0) return;
                int id = (screenState == 39) ? ((TaskEntry) mainQuests.elementAt(menuCursor)).taskId
                        : ((TaskEntry) sideQuests.elementAt(menuCursor)).taskId;
                openTaskDetail(id);
                break;
        }
    }

    void handleTaskDetailKey(int keyCode) {
        switch (keyCode) {
            case KeyCodes.KEY_RIGHT_SOFT:
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_5:
                popState();
                break;
            case KeyCodes.KEY_LEFT:
            case KeyCodes.KEY_4:
                CharacterScreen.descScroll--;
                // Left and right wrap descScroll over descLines, so descLines needs at least one
                // entry.
                if (CharacterScreen.descScroll < 0) CharacterScreen.descScroll = CharacterScreen.descLines.length - 1;
                break;
            case KeyCodes.KEY_RIGHT:
            case KeyCodes.KEY_6:
                CharacterScreen.descScroll++;
                if (CharacterScreen.descScroll >= CharacterScreen.descLines.length) CharacterScreen.descScroll = 0;
                break;
        }
    }

    void handleSkillReplaceKey(int keyCode) {
        switch (keyCode) {
            // Back pops three screen levels at once and returns past the replacement screen and
            // the two screens beneath it.
            case KeyCodes.KEY_RIGHT_SOFT:
                popState();
                popState();
                popState();
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_2:
                submenuCursor--;
                // The cursor wraps over the hero's learned skills only, 0 to skillCount-1.
                if (submenuCursor < 0) submenuCursor = selectedUnit.skillCount - 1;
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_8:
                submenuCursor++;
                if (submenuCursor >= selectedUnit.skillCount) submenuCursor = 0;
                break;
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_5: {
                // 两次确认逻辑
                int oldEffectId = selectedUnit.skills[submenuCursor][0];
                int newEffectId = menu.selected.id - Item.skillBase;
                if (!confirmPending) {
                    showConfirm("是否确定将 " + cardName(selectedUnit, true) + " 的特技 " + SkillData.getName(oldEffectId, this) + " 替换成 " + SkillData.getName(newEffectId, this));
                } else {
                    // 确认后替换特技
                    confirmPending = false;
                    // The chosen slot is overwritten in place. Columns 1 and 2 are set to 1 and 0,
                    // the same way for every replaced skill.
                    selectedUnit.skills[submenuCursor][0] = newEffectId;
                    selectedUnit.skills[submenuCursor][1] = 1;
                    selectedUnit.skills[submenuCursor][2] = 0;

                    // This unwinds the same three levels as the back key before the item list is
                    // refreshed.
                    popState();
                    popState();
                    popState();
                    if (wearDown(menu.selected))
                    {
                        if (getBucket(Item.getCategory(menu.selected.id, this)).size() <= 0)
                        {
                            menu.returnToList();

                            menu.subState = 0;
                            menu.listCursor = 0;
                            menu.lines = null;
                        }
                        else {
                            menu.listCursor--;
                            if (menu.listCursor < 0)
                                menu.listCursor = 0;
                            menu.returnToList();
                        }
                    }

                    showMessage("替换完成", null);
                }
            }
            break;
        }
    }

    void handleBackKey(int keyCode) {
        closePage();
    }

    void handleAdvanceKey(int keyCode) {

        // An introDelay above 1 first collapses to 1. Only a press made when introDelay is already 1
        // or less calls resumeOrReturn.
        if (introDelay > 1)
            introDelay = 1;
        else {
            resumeOrReturn();
        }

        releaseKey(keyCode);
    }

    // 按当前界面状态分发按键
    void dispatchKey(int keyCode) {
        // This routes a key by screenState. Most states then call releaseKey. States 2 and 72 do
        // not, and state 98 calls it inside handleAdvanceKey.
        switch (screenState) {
            case 2:
                handleKey(keyCode, activeEntity);
                break;
            case 3:
                handleTalkKey(keyCode);
                releaseKey(keyCode);
                break;
            case 7:
                clearMessage(keyCode);
                releaseKey(keyCode);
                break;
            case 8:
                handlePromptKey(keyCode);
                releaseKey(keyCode);
                break;
            case 12:
                handleChoiceKey(keyCode);
                releaseKey(keyCode);
                break;
            case 13:
                handleSkillReplaceKey(keyCode);
                releaseKey(keyCode);
                break;
            case 16:
                getBattleScene().handleKey(keyCode);
                // The map-renderer states clear battleScene after every key.
                battleScene = null;
                releaseKey(keyCode);
                break;
            case 17:
                getBattleScene().handleSwapListKey(keyCode);
                battleScene = null;
                releaseKey(keyCode);
                break;
            case 18:
                getBattleScene().handleStatusKey(keyCode);
                battleScene = null;
                releaseKey(keyCode);
                break;
            case 19:
                getBattleScene().onHighlight(keyCode);
                battleScene = null;
                releaseKey(keyCode);
                break;
            case 20:
                characterScreen.handleKey(keyCode);
                releaseKey(keyCode);
                break;
            case 21:
            case 99:
                handleMainMenuKey(keyCode);
                releaseKey(keyCode);
                break;
            case 22:
                handleUnitListKey(keyCode);
                releaseKey(keyCode);
                break;
            case 23:
                handleUnitMenuKey(keyCode);
                releaseKey(keyCode);
                break;
            case 24:
                handleCatalogKey(keyCode);
                releaseKey(keyCode);
                break;
            case 25:
                closeCatalogView(keyCode);
                releaseKey(keyCode);
                break;
            case 27:
            case 28:
                handleListKey(keyCode);
                releaseKey(keyCode);
                break;
            case 29:
            case 30:
                handleMenuKey(keyCode);
                releaseKey(keyCode);
                break;
            case 38:
                handleTaskMenuKey(keyCode);
                releaseKey(keyCode);
                break;
            case 39:
            case 40:
                handleTaskListKey(keyCode);
                releaseKey(keyCode);
                break;
            case 41:
                handleTaskDetailKey(keyCode);
                releaseKey(keyCode);
                break;
            case 72:
                WorldMap.currentMap.handleKey(keyCode);
                break;
            case 74:
            case 75:
                menu.handleKey(keyCode);
                releaseKey(keyCode);
                break;
            case 78:
            case 79:
                TitleScreen.handleTextListKey(keyCode);
                releaseKey(keyCode);
                break;
            case 80:
                TitleScreen.handleSoundKey(keyCode);
                releaseKey(keyCode);
                break;
            case 84:
                PromptState.handleKey(keyCode, this);
                releaseKey(keyCode);
                break;
            case 88:
                getBattleScene().handleTargetKey(keyCode);
                battleScene = null;
                releaseKey(keyCode);
                break;
            case 91:
                handleBackKey(keyCode);
                releaseKey(keyCode);
                break;
            case 98:
                handleAdvanceKey(keyCode);
                break;
            default:
                break;
        }
    }

    void handleTalkKey(int keyCode) {
        // While the message box is wider than the canvas width minus 93, a key only clamps it to
        // that width and does nothing else.
        if (messageWidth > canvas.getWidth() - 93) {
            messageWidth = canvas.getWidth() - 93;
            return;
        }
        int lineLength = lines[lineCursor].length();
        // charTick is set to one of two values, depending on whether the current line is still
        // being revealed or is fully shown.
        if (charIndex != lineLength) {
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
        Rect box = Animation.getHitBox(layerFor(activeEntity), activeEntity.action, activeEntity.frame);
        // Because - binds tighter than >>, the margin is tileWidth + ((visibleCols*tileWidth -
        // width) >> 1). With 16-px tiles, 8 columns and a 176-px canvas this is 16 + (-48 >> 1) =
        // -8.
        if (centerX + box.x < MapData.tileWidth + ((visibleCols * MapData.tileWidth) - canvas.getWidth() >> 1)) {
            centerX += delta;
            return;
        }
        clampCamera();

        int viewLeft = centerX - (visibleCols * MapData.tileWidth) / 2;
        // The backdrop scrolls only while the view's left edge (viewLeft) is at least one tile from
        // each side of the map.
        if (viewLeft >= MapData.tileWidth && viewLeft < map.cols * MapData.tileWidth - (visibleCols * MapData.tileWidth) - MapData.tileWidth) {
            int newOff = backdropX + delta;
            // Once the offset passes half the spare width, the map shifts one column left and a
            // tile width is subtracted to keep the picture in place. With a 176-px canvas, 8
            // columns of 16 px and a backdropX of 22 + 4 = 26, which is above 24, scrollCol drops
            // by one and backdropX becomes 10.
            if (newOff > (canvas.getWidth() - visibleCols * MapData.tileWidth) / 2) {
                int newCol = scrollCol - 1;
                // Column 0 is the left limit. At that column the offset is left unchanged.
                if (newCol >= 0) {
                    scrollMapColumnLeft(newCol);
                    backdropX = newOff - MapData.tileWidth;
                }
            } else {
                backdropX = newOff;
            }
        }
    }

    void scrollUp(int delta) {
        centerY -= delta;
        if (centerY < 0) {
            centerY += delta;
            return;
        }
        Rect box = Animation.getHitBox(layerFor(activeEntity), activeEntity.action, activeEntity.frame);
        // This is the vertical counterpart of the scrollLeft margin check, using rows, tileHeight
        // and canvas height.
        if (centerY + box.y < MapData.tileHeight + ((visibleRows * MapData.tileHeight) - canvas.getHeight() >> 1)) {
            centerY += delta;
            return;
        }
        clampCamera();

        int viewTop = centerY - (visibleRows * MapData.tileHeight) / 2;
        if (viewTop >= MapData.tileHeight && viewTop < map.rows * MapData.tileHeight - (visibleRows * MapData.tileHeight) - MapData.tileHeight) {
            int newOff = backdropY + delta;
            // After a shift of one row up, backdropY loses one tile height, so the drawn picture
            // does not jump.
            if (newOff > (canvas.getHeight() - visibleRows * MapData.tileHeight) / 2) {
                int newRow = topRow - 1;
                if (newRow >= 0) {
                    scrollMapRowUp(newRow);
                    backdropY = newOff - MapData.tileHeight;
                }
            } else {
                backdropY = newOff;
            }
        }
    }

    void scrollRight(int delta) {
        centerX += delta;
        // The centre may not go past the last column's left edge.
        if (centerX > map.cols * MapData.tileWidth - MapData.tileWidth) {
            centerX -= delta;
            return;
        }
        Rect box = Animation.getHitBox(layerFor(activeEntity), activeEntity.action, activeEntity.frame);
        // The sprite's right edge, from frame x plus width, must stay inside the same one-tile
        // margin that scrollLeft uses on the left.
        if (centerX + box.x + box.width > map.cols * MapData.tileWidth - MapData.tileWidth - ((visibleCols * MapData.tileWidth) - canvas.getWidth() >> 1)) {
            centerX -= delta;
            return;
        }
        clampCamera();

        int viewLeft = centerX - (visibleCols * MapData.tileWidth) / 2;
        // The band here uses > and <=, while scrollLeft uses >= and <.
        if (viewLeft > MapData.tileWidth && viewLeft <= map.cols * MapData.tileWidth - (visibleCols * MapData.tileWidth) - MapData.tileWidth) {
            int newOff = backdropX - delta;
            // Once the loaded columns no longer reach the right side of the centred view, the map
            // shifts one column right and a tile width is added back to the offset.
            if (newOff + viewCols * MapData.tileWidth < canvas.getWidth() - (canvas.getWidth() - visibleCols * MapData.tileWidth) / 2) {
                int newCol = scrollCol + 1;
                // The loaded window of viewCols columns must stay within map.cols, so no column
                // past the map edge is requested.
                if (newCol + viewCols <= map.cols) {
                    scrollMapColumnRight(newCol);
                    backdropX = newOff + MapData.tileWidth;
                }
            } else {
                backdropX = newOff;
            }
        }
    }

    void scrollDown(int step) {
        centerY += step;
        if (centerY > map.rows * MapData.tileHeight - MapData.tileHeight) {
            // Undo the step so centerY never passes the last row; clampCamera and the buffer logic
            // are skipped.
            centerY -= step;
            return;
        }
        // Shift binds looser than minus, so this is limit minus (visibleRows*tileHeight -
        // height)/2. Example: tileHeight 16, rows 30, visibleRows 9, height 128 gives 464 -
        // (144-128)/2 = 456.
        if (centerY > map.rows * MapData.tileHeight - MapData.tileHeight - (visibleRows * MapData.tileHeight - canvas.getHeight() >> 1)) {
            centerY -= step;
            return;
        }
        clampCamera();
        int top = centerY - visibleRows * MapData.tileHeight / 2;
        // The row buffer only scrolls while the view top is past the first tile and not yet within
        // one screen of the map bottom.
        if (top > MapData.tileHeight && top <= map.rows * MapData.tileHeight - visibleRows * MapData.tileHeight - MapData.tileHeight) {
            int offset = backdropY - step;
            if (offset + viewRows * MapData.tileHeight < canvas.getHeight() - (canvas.getHeight() - visibleRows * MapData.tileHeight) / 2) {
                // buffered rows no longer cover the screen: load the next row
                int nextRow = topRow + 1;
                // Rows are reloaded only while a full buffer of viewRows still fits in the map;
                // otherwise backdropY is left as it was.
                if (nextRow + viewRows <= map.rows) {
                    scrollMapRowDown(nextRow);
                    // Dropping the old top row moves everything up one tile, so adding tileHeight
                    // keeps the drawn picture in place.
                    backdropY = offset + MapData.tileHeight;
                }
            } else {
                backdropY = offset;
            }
        }
    }

    int countItems(int itemId, Vector items) {
        int count = 0;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (((Item) items.elementAt(i)).id == itemId) {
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
            TaskEntry flag = (TaskEntry) list.elementAt(i);
            if (flag.taskId == id) {
                if (flag.updated == triggered && flag.done == finished) {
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
        int[][] cells = cellsCovering(x, y, width, height);
        for (int c = 0; c < cells.length; c++) {
            // cells[c][0] is a column and cells[c][1] a row. The outermost ring of tiles always
            // blocks, so no movement can reach the map border.
            if (cells[c][0] < 1 || cells[c][0] >= map.cols - 1 || cells[c][1] < 1 || cells[c][1] >= map.rows - 1) {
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
                if (map.tileType(tile) != 0 && (sprite != activeEntity || !canCrossBlocks || map.tileType(tile) != 1)) {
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
    int tryMove(int direction, int distance, int x, int y, Sprite hero) {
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
        Rect box = Animation.getHitBox(layerFor(hero), hero.action, hero.frame);
        int boxX = newX + box.x;
        int boxY = newY + box.y;
        if (npcs != null) {
            for (int n = 0; n < npcs.length; n++) {
                Rect npcBox = Animation.getHitBox(layerFor(npcs[n]), npcs[n].action, npcs[n].frame);
                if (rectsOverlap(boxX, boxY, box.width, box.height, npcBox.x + npcs[n].x, npcBox.y + npcs[n].y, npcBox.width, npcBox.height)) {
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
    void handleKey(int key, Sprite hero) {
        switch (key) {
            case KeyCodes.KEY_RIGHT_SOFT:
                PromptState.open(this);
                releaseKey(key);
                break;
            case KeyCodes.KEY_LEFT_SOFT:
                initFullMenu();
                releaseKey(key);
                break;
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_5:
                // A pending event script takes priority over a nearby chest on the same press.
                if (actionScript != null) {
                    startPlayback();
                    releaseKey(key);
                    break;
                }
                if (touchedChest != null) {
                    openChest(touchedChest);
                    releaseKey(key);
                }
                break;
            case KeyCodes.KEY_RIGHT:
            case KeyCodes.KEY_6:
                {
                    // moveCount (the random-encounter step count) rises on every press, even when
                    // the move is blocked.
                    moveCount++;
                    hero.direction = 1;
                    Sprite.updateFacing(hero);
                    Sprite.stepAnimation(hero);
                    int result = tryMove(1, moveSpeed * animationSpeed, hero.x, hero.y, hero);
                    // tryMove and checkBlocked as written return only 0 or 1.
                    if (result == 99) {
                        return;
                    }
                    if (result != 0) {
                        // blocked: try to slide along the tile edge above or below
                        Rect box = Animation.getHitBox(layerFor(hero), hero.action, hero.frame);
                        // Blocked sideways: retry from the y that puts the box top on the top edge
                        // of its current tile row, e.g. tileHeight 16, hero.y 40, box.y 4 gives
                        // (44/16)*16-4 = 28. Only the camera scroll is applied, so the hero drifts
                        // toward that row by one step per key press instead of jumping.
                        if (tryMove(1, moveSpeed * animationSpeed, hero.x, (hero.y + box.y) / MapData.tileHeight * MapData.tileHeight - box.y, hero) == 0) {
                            int oldX = centerX;
                            int oldY = centerY;
                            scrollUp(moveSpeed * animationSpeed);
                            // The hero moves by exactly what the camera moved, so when the scroll
                            // leaves the camera where it was, the hero stays put.
                            hero.x += oldX - centerX;
                            hero.y -= oldY - centerY;
                            return;
                        }
                        // Second retry aligns the box top with the row holding the box bottom,
                        // e.g. box.height 12 gives (40+4+12)/16*16-4 = 44, so the hero drifts down
                        // by one step.
                        if (tryMove(1, moveSpeed * animationSpeed, hero.x, (hero.y + box.y + box.height) / MapData.tileHeight * MapData.tileHeight - box.y, hero) == 0) {
                            int oldX = centerX;
                            int oldY = centerY;
                            scrollDown(moveSpeed * animationSpeed);
                            hero.x += oldX - centerX;
                            hero.y += centerY - oldY;
                            return;
                        }
                        return;
                    }
                    int oldX = centerX;
                    int oldY = centerY;
                    scrollRight(moveSpeed * animationSpeed);
                    hero.x += centerX - oldX;
                    hero.y += centerY - oldY;
                    break;
                }
            case KeyCodes.KEY_LEFT:
            case KeyCodes.KEY_4:
                {
                    moveCount++;
                    hero.direction = -1;
                    Sprite.updateFacing(hero);
                    Sprite.stepAnimation(hero);
                    int result = tryMove(-1, moveSpeed * animationSpeed, hero.x, hero.y, hero);
                    if (result == 99) {
                        return;
                    }
                    if (result != 0) {
                        Rect box = Animation.getHitBox(layerFor(hero), hero.action, hero.frame);
                        if (tryMove(-1, moveSpeed * animationSpeed, hero.x, (hero.y + box.y) / MapData.tileHeight * MapData.tileHeight - box.y, hero) == 0) {
                            int oldX = centerX;
                            int oldY = centerY;
                            scrollUp(moveSpeed * animationSpeed);
                            hero.x += oldX - centerX;
                            hero.y -= oldY - centerY;
                            return;
                        }
                        if (tryMove(-1, moveSpeed * animationSpeed, hero.x, (hero.y + box.y + box.height) / MapData.tileHeight * MapData.tileHeight - box.y, hero) == 0) {
                            int oldX = centerX;
                            int oldY = centerY;
                            scrollDown(moveSpeed * animationSpeed);
                            hero.x += oldX - centerX;
                            hero.y += centerY - oldY;
                            return;
                        }
                        return;
                    }
                    int oldX = centerX;
                    int oldY = centerY;
                    scrollLeft(moveSpeed * animationSpeed);
                    hero.x -= oldX - centerX;
                    hero.y += centerY - oldY;
                    break;
                }
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_8:
                {
                    moveCount++;
                    hero.direction = 2;
                    Sprite.updateFacing(hero);
                    Sprite.stepAnimation(hero);
                    int result = tryMove(2, moveSpeed * animationSpeed, hero.x, hero.y, hero);
                    if (result == 99) {
                        return;
                    }
                    if (result != 0) {
                        // blocked: try to slide along the tile edge to the left or right
                        Rect box = Animation.getHitBox(layerFor(hero), hero.action, hero.frame);
                        // Same slide as the horizontal case, but along x: the box left edge is
                        // aligned to its tile column, e.g. tileWidth 16, hero.x 40, box.x 4 gives
                        // 28.
                        if (tryMove(2, moveSpeed * animationSpeed, (hero.x + box.x) / MapData.tileWidth * MapData.tileWidth - box.x, hero.y, hero) == 0) {
                            int oldX = centerX;
                            int oldY = centerY;
                            scrollLeft(moveSpeed * animationSpeed);
                            hero.x -= oldX - centerX;
                            hero.y += centerY - oldY;
                            return;
                        }
                        if (tryMove(2, moveSpeed * animationSpeed, (hero.x + box.x + box.width) / MapData.tileWidth * MapData.tileWidth - box.x, hero.y, hero) == 0) {
                            int oldX = centerX;
                            int oldY = centerY;
                            scrollRight(moveSpeed * animationSpeed);
                            hero.x += centerX - oldX;
                            hero.y += centerY - oldY;
                            return;
                        }
                        return;
                    }
                    int oldX = centerX;
                    int oldY = centerY;
                    scrollDown(moveSpeed * animationSpeed);
                    hero.x += oldX - centerX;
                    hero.y += centerY - oldY;
                    break;
                }
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_2:
                {
                    moveCount++;
                    hero.direction = 0;
                    Sprite.updateFacing(hero);
                    Sprite.stepAnimation(hero);
                    int result = tryMove(0, moveSpeed * animationSpeed, hero.x, hero.y, hero);
                    if (result == 99) {
                        return;
                    }
                    if (result != 0) {
                        Rect box = Animation.getHitBox(layerFor(hero), hero.action, hero.frame);
                        if (tryMove(0, moveSpeed * animationSpeed, (hero.x + box.x) / MapData.tileWidth * MapData.tileWidth - box.x, hero.y, hero) == 0) {
                            int oldX = centerX;
                            int oldY = centerY;
                            scrollLeft(moveSpeed * animationSpeed);
                            hero.x -= oldX - centerX;
                            hero.y += centerY - oldY;
                            return;
                        }
                        if (tryMove(0, moveSpeed * animationSpeed, (hero.x + box.x + box.width) / MapData.tileWidth * MapData.tileWidth - box.x, hero.y, hero) == 0) {
                            int oldX = centerX;
                            int oldY = centerY;
                            scrollRight(moveSpeed * animationSpeed);
                            hero.x += centerX - oldX;
                            hero.y += centerY - oldY;
                            return;
                        }
                        return;
                    }
                    int oldX = centerX;
                    int oldY = centerY;
                    scrollUp(moveSpeed * animationSpeed);
                    hero.x += oldX - centerX;
                    hero.y -= oldY - centerY;
                    break;
                }
            case KeyCodes.KEY_NUM0:
                openTaskMenu();
                releaseKey(key);
                break;
            default:
                break;
        }
    }

    void openChest(TreasureChest chest) {
        Item content = chest.item;
        // Unless unlimitedKeys is set, opening needs an item of kind 12 in getBucket(0). The first
        // one found loses one use and is removed when uses reach zero. Without one, the chest
        // stays unopened.
        if (!unlimitedKeys) {
            Vector items = getBucket(0);
            int size = items.size();
            Item key = null;
            for (int i = 0; i < size; i++) {
                Item candidate = (Item) items.elementAt(i);
                if (candidate.id == 12) {
                    key = candidate;
                    break;
                }
            }
            if (key == null) {
                showMessage("\u6ca1\u6709\u94a5\u5319\uff0c\u65e0\u6cd5\u5f00\u5b9d\u7bb1\uff0c\u8bf7\u53bb\u5546\u5e97\u8d2d\u4e70", null);
                return;
            }
            key.durability--;
            if (key.durability <= 0) {
                items.removeElement(key);
                showMessage("\u94a5\u5319\u635f\u574f", null);
            }
        }
        String text;
        if (content == null) {
            text = "\u4ec0\u4e48\u90fd\u6ca1\u6709";
        } else {
            text = String.valueOf(new StringBuffer("\u5f97\u5230 ").append(Item.getName(content, content.id, this))
                    .append(" !"));
            addItemToBag(content);
        }
        showMessage(text, null);
        // Chests with id -1 are never recorded; other ids are stored as decimal strings.
        if (touchedChest.id != -1) {
            openedChests.addElement(String.valueOf(touchedChest.id));
        }
        chests.removeElement(touchedChest);
        touchedChest = null;
    }

    void startPlayback() {
        if (actionScript != null && actionScript.size() > 0) {
            // Element 2 of the script is reset to "0" each run, and actions are read from index 4
            // onward.
            actionScript.removeElementAt(2);
            actionScript.insertElementAt("0", 2);
            scriptIndex = 4;
            currentStep = nextActions();
            if (currentStep != null) {
                // The current state is pushed as "<state>@0" only when there are actions, so the
                // stack is not grown for an empty script.
                String entry = String.valueOf(screenState).concat("@0");
                stateStack.addElement(entry);
                runActions(currentStep);
            }
            return;
        }
    }

    /**
     * Returns the next action list and advances scriptIndex; null once the script is used up or
     * absent. Elements from scriptIndex on must be Vectors.
     */
    Vector nextActions() {
        Vector actions = null;
        if (actionScript != null) {
            int size = actionScript.size();
            if (scriptIndex < size) {
                actions = (Vector) actionScript.elementAt(scriptIndex);
                scriptIndex++;
            }
        }
        return actions;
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

    void turnToPlayer(Sprite npc) {
        if (npc == activeEntity) {
            return;
        }
        // Argument order matters: the NPC turns to face the player.
        npc.direction = directionTo(activeEntity, npc);
        Sprite.resetAnimation(npc);
    }

    void runActions(Vector actions) {
        if (actions == null) {
            return;
        }
        int size = actions.size();
        for (int i = 0; i < size; i++) {
            // screenId is checked before every action: once an action has switched to the title
            // screen (screenId 1), the rest of the list is dropped.
            if (canvas.screenId == 1) {
                return;
            }
            ScriptCommand action = (ScriptCommand) actions.elementAt(i);
            action.running = true;
            dispatchCommand(action);
        }
    }

    public void releaseKey(int key) {
        cursorDirection = -99;
        if (activeEntity != null) {
            Sprite.resetAnimation(activeEntity);
        }
    }

    static void drawMessage(Graphics graphics) {
        if (messageText == null) {
            return;
        }
        int color = graphics.getColor();
        int boxWidth = canvas.getWidth() - 30;
        int lineHeight = GameCanvas.font.getHeight();
        // The wrapped lines are cached, so messageLines must be reset to null whenever messageText
        // changes, or the old wrap is drawn.
        if (messageLines == null) {
            messageLines = MathUtil.wrapText(messageText, boxWidth - 30, canvas);
        }
        int textHeight = messageLines.length * lineHeight;
        int maxHeight = canvas.getHeight() - 10;
        if (textHeight > maxHeight) {
            // text taller than the screen: scrollable panel with arrows
            int panelWidth = canvas.getWidth() - 20;
            int panelX = canvas.getWidth() - panelWidth >> 1;
            int panelY = canvas.getHeight() - maxHeight >> 1;
            if (screenState == 78) {
                drawFramedPanel(graphics, panelX, panelY, panelWidth, panelWidth, 0, 0, 100, -1, -1, 200, 3, 2, true);
            } else {
                drawFramedPanel(graphics, panelX, panelY, panelWidth, maxHeight, 100, 0, 0, 200, -1, -1, 3, 2, true);
            }
            if (messageLines == null) {
                messageLines = MathUtil.wrapText(messageText, panelWidth - 30, canvas);
                messageScroll = 0;
            }
            if (messageScroll > 0) {
                // blinkTick/6%2 bobs the arrow one pixel every six frames.
                MathUtil.drawTiledFrame(canvas, graphics, upDownArrowImage, panelX + (panelWidth - 14 >> 1), panelY + blinkTick / 6 % 2, 14, 8, 0);
            }
            // The down arrow shows until the last line reaches the top, so messageScroll may go up
            // to length-1.
            if (messageScroll < messageLines.length - 1) {
                MathUtil.drawTiledFrame(canvas, graphics, upDownArrowImage, panelX + (panelWidth - 14 >> 1), panelY + maxHeight - 8 - blinkTick / 6 % 2, 14, 8, 1);
            }
            int visibleLines = (maxHeight - 3) / lineHeight;
            // Leftover pixels are split to centre the lines, e.g. maxHeight 310, lineHeight 14:
            // 307/14 = 21 lines, spare 13, shifted 6 down.
            int spare = maxHeight - 3 - visibleLines * lineHeight;
            graphics.setColor(255, 255, 255);
            for (int line = 0; line < visibleLines; line++) {
                if (messageScroll + line < messageLines.length) {
                    MathUtil.drawColoredText(canvas, graphics, messageLines[messageScroll + line], panelX + 5, panelY + 3 + line * lineHeight + spare / 2, 16777215);
                }
            }
            drawArrows(graphics, true, true);
            return;
        }
        int boxY = canvas.getHeight() - (textHeight + 10) >> 1;
        int textY = boxY + 3;
        // the box grows horizontally over five frames
        if (screenState == 8) {
            // barSteps 1..5 sets the box to step/5 of its width, e.g. boxWidth 146 gives 29, 58,
            // 87, 116, 146. Text is drawn only at 5, and every menu opener resets the step to 1.
            drawBorderStrip(graphics, canvas.getWidth() - boxWidth * barSteps / 5 >> 1, boxY, boxWidth * barSteps / 5, textHeight + 3);
            if (barSteps < 5) {
                barSteps++;
            }
        } else {
            drawBorderStrip(graphics, canvas.getWidth() - boxWidth * barSteps / 5 >> 1, boxY, boxWidth * barSteps / 5, textHeight + 3);
            if (barSteps < 5) {
                barSteps++;
            }
        }
        graphics.setColor(fadeRed, fadeGreen, fadeBlue);
        if (barSteps == 5) {
            for (int line = 0; line < messageLines.length; line++) {
                MathUtil.drawColoredText(canvas, graphics, messageLines[line], canvas.getWidth() - GameCanvas.font.stringWidth(messageLines[line]) >> 1, textY, 16777215);
                textY += lineHeight;
            }
        }
        drawArrows(graphics, true, true);
        Hud.paint(graphics);
        graphics.setColor(color);
    }

    void drawFlash(Graphics graphics) {
        int color = graphics.getColor();
        // Each call picks black or white at random, so the screen flickers frame to frame.
        if (MathUtil.randomInt(random, 2) == 0) {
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
        if (menuLabels == null) {
            return;
        }
        if (messageLines == null) {
            if (messageText == null) {
                return;
            }
            messageLines = MathUtil.wrapText(messageText, width - 10, canvas);
        }
        // Panel height: wrapped lines plus 15 px of padding plus one line per option.
        int textHeight = messageLines.length * lineHeight + 10;
        textHeight += 5;
        int panelHeight = textHeight + menuLabels.length * lineHeight;
        int panelX = canvas.getWidth() - width >> 1;
        int y = canvas.getHeight() - panelHeight >> 1;
        drawFramedPanel(graphics, panelX, y, width, panelHeight, 0, 0, 100, -1, -1, 200, 3, 3, true);
        int color = graphics.getColor();
        graphics.setColor(fadeRed, fadeGreen, fadeBlue);
        y += 5;
        for (int line = 0; line < messageLines.length; line++) {
            drawOutlinedText(graphics, messageLines[line], canvas.getWidth() - GameCanvas.font.stringWidth(messageLines[line]) >> 1, y, 16777215, 0);
            y += lineHeight;
        }
        y += 5;
        for (int option = 0; option < menuLabels.length; option++) {
            // Subtracting 20 before halving shifts the text 10 px right, leaving room for the 20
            // px cursor at its left.
            int optionX = canvas.getWidth() - (GameCanvas.font.stringWidth(menuLabels[option]) - 20) >> 1;
            drawOutlinedText(graphics, menuLabels[option], optionX, y, 16777215, 0);
            if (option == choiceCursor) {
                // The cursor bobs one pixel every three frames.
                graphics.drawImage(cursorImage, optionX - 20 + blinkTick / 3 % 2, y, 0);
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
    boolean canJoin(BattleUnit member) {
        if (member != null && member.alive) {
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

    int countSlots(BattleUnit member) {
        int count = 0;
        for (int i = 0; i < member.skills.length; i++) {
            // A slot counts as empty when its first value is -1.
            if (member.skills[i][0] != -1) {
                count++;
            }
        }
        return count;
    }

    void openTaskDetail(int taskId) {
        taskDetailId = taskId;
        String entry = String.valueOf(screenState).concat("@0");
        // The "<state>@0" entry lets popState return to the screen that opened the menu.
        stateStack.addElement(entry);
        screenState = 41;
        // Clearing the wrapped lines makes the quest text rebuild its contents.
        CharacterScreen.descLines = null;
        barSteps = 1;
    }

    void openMainTasks() {
        String entry = String.valueOf(screenState).concat("@0");
        stateStack.addElement(entry);
        screenState = 39;
        menuCursor = 0;
        barSteps = 1;
    }

    void openSideTasks() {
        String entry = String.valueOf(screenState).concat("@0");
        stateStack.addElement(entry);
        screenState = 40;
        menuCursor = 0;
        barSteps = 1;
    }

    void openStatus(BattleUnit member) {
        // The panel is reused while it exists; closeStatus drops it, so the next open creates a
        // fresh one.
        if (characterScreen == null) {
            characterScreen = new CharacterScreen(this);
        }
        characterScreen.player = member;
        String entry = String.valueOf(screenState).concat("@0");
        stateStack.addElement(entry);
        // The sprite is set before state 20, whose tick animates it.
        characterScreen.animation = BattleUnit.getAnimation(member.monsterId, this);
        screenState = 20;
        characterScreen.tabIndex = 0;
        frameGrowStep = 1;
    }

    void closeStatus() {
        // characterScreen must be non-null here; openStatus has to run first.
        characterScreen.releaseResources();
        characterScreen = null;
        popState();
    }

    void drawMenu(Graphics graphics) {
        // State 21 draws the world behind the menu and state 99 the battle; other states draw the
        // menu alone.
        if (screenState == 21) {
            drawWorld(graphics);
        } else if (screenState == 99) {
            getBattleScene().paintField(graphics);
            battleScene = null;
        }
        // Box width comes from helpEntries[0] only, so the first entry sets the width for all.
        int width = GameCanvas.font.stringWidth(helpEntries[0]) + 40;
        int height = (GameCanvas.font.getHeight() + 2) * helpEntries.length + 10;
        int x = canvas.getWidth() - width >> 1;
        int y = canvas.getHeight() - height >> 1;
        drawScrollList(graphics, helpEntries, x, y, width, height, selectedRow, 0);
        // The gold line sits 18 px above the menu box.
        graphics.drawImage(moneyIcon, x + 2, y - 18, 0);
        drawNumber(graphics, gold, x + 20, y - 18);
        drawArrows(graphics, true, true);
    }

    /**
     * Draws exp icon, left count, a 6-pixel separator frame, then right count, and returns the
     * width used from x. For example, with a 16-pixel icon the left number starts at x + 18.
     */
    int drawCurrencyPair(Graphics g, int x, int y, int leftCount, int rightCount) {
        g.drawImage(expIcon, x, y, 0);
        int usedWidth = expIcon.getWidth() + 2;
        int leftWidth = drawNumber(g, (long) leftCount, x + usedWidth, y);
        usedWidth += leftWidth;
        MathUtil.drawTiledFrame(canvas, g, digitsImage, x + usedWidth, y, 6, 9, 10);
        usedWidth += 6;
        int rightWidth = drawNumber(g, (long) rightCount, x + usedWidth, y);
        usedWidth += rightWidth;
        return usedWidth;
    }

    /**
     * Counts finished entries across both task lists. Every element of both vectors must be a
     * TaskEntry, or the cast fails.
     */
    int countFinishedTasks() {
        int totalCount = 0;
        int mainCount = mainQuests.size();
        for (int index = 0; index < mainCount; index++) {
            if (((TaskEntry) (mainQuests.elementAt(index))).done) {
                totalCount++;
            }
        }
        int sideCount = sideQuests.size();
        for (int index = 0; index < sideCount; index++) {
            if (((TaskEntry) sideQuests.elementAt(index)).done) {
                totalCount++;
            }
        }
        return totalCount;
    }

    void paintTaskMenu(Graphics g) {
        drawBase(g);
        String[] menuList = new String[3];
        menuList[0] = "\u4e3b\u7ebf\u4efb\u52a1";
        menuList[1] = "\u652f\u7ebf\u4efb\u52a1";
        menuList[2] = "\u53d6\u6d88";
        // The menu width is twice the width of a fixed four-character string, so it does not
        // depend on the entries. The height is one font row per entry plus 10 pixels of padding.
        int menuWidth = (GameCanvas.font.stringWidth("\u4fee\u7406\u88c5\u5907")) * 2;
        int menuHeight = (GameCanvas.font.getHeight()) * menuList.length + 10;
        drawScrollList(g, menuList, (canvas.getWidth() - menuWidth) >> 1, (canvas.getHeight() - menuHeight) >> 1, menuWidth, menuHeight, submenuCursor, 1);
        menuList = null;
        drawArrows(g, true, true);
    }

    /**
     * Only state 40 gets the second caption, and only state 39 reads mainQuests. Any other state
     * shows the first caption over the sideQuests list.
     */
    void paintTasks(Graphics g) {
        drawBase(g);
        int oldClr = g.getColor();
        int txtH = GameCanvas.font.getHeight();
        int titleH = 25;
        drawFramedPanel(g, 0, 0, canvas.getWidth(), titleH, 100, 0, 100, 255, 100, 100, 2, 2, true);
        String caption = "\u4e3b\u7ebf\u4efb\u52a1";
        if (screenState == 40) {
            caption = "\u652f\u7ebf\u4efb\u52a1";
        }
        drawOutlinedText(g, caption, (canvas.getWidth() - (GameCanvas.font.stringWidth(caption))) / 2, (titleH - txtH) / 2, 0xE7B866, 0);
        // The list takes two thirds of the screen height, and two thirds of the leftover space
        // sits above it. With a height of 240: listH = 160 and listY = (80 / 3) << 1 = 52.
        int listH = ((canvas.getHeight() / 3) << 1);
        int listW = canvas.getWidth() - 30;
        int listX = (canvas.getWidth() - listW) >> 1;
        int listY = ((canvas.getHeight() - listH) / 3) << 1;
        // The border opens from the centre over five paints, growing from 1/5 to 5/5 of listW.
        // Once barSteps reaches 5 it stays there, so the animation replays only if barSteps is set
        // lower again.
        int animW = (listW * barSteps) / 5;
        int startX = listX + ((listW - animW) >> 1);
        drawBorderStrip(g, startX, listY, animW, listH);
        if (barSteps < 5) {
            barSteps++;
        }
        caption = null;
        Vector list;
        if (screenState == 39) {
            list = mainQuests;
        } else {
            list = sideQuests;
        }
        int count = list.size();
        if (count > 0) {
            // This is a scrolling window of rowsShown rows. While the cursor is on the first page
            // the window starts at 0; after that the cursor is pinned to the last visible row. For
            // example, rowsShown = 8 and cursor 10 give first = 3 and last = min(11, total).
            int rowsShown = listH / txtH;
            int total = count;
            int first = 0;
            int last = 0;
            if (menuCursor < rowsShown) {
                first = 0;
                last = (first + rowsShown) < total ? (first + rowsShown) : total;
            } else {
                first = menuCursor - (rowsShown - 1);
                last = (first + rowsShown) < total ? (first + rowsShown) : total;
            }
            int fy = listY + 3;
            int i = first;
            g.setColor(0xFF, 0xFF, 0xFF);
            while (i < last) {
                if (menuCursor == i) {
                    // (blinkTick / 6) % 2 flips between 0 and 1 every six frames, nudging the
                    // cursor 3 pixels back and forth.
                    int bob = (blinkTick / 6) % 2;
                    g.drawImage(cursorImage, listX + (3 * bob), fy + (txtH - cursorImage.getHeight()) / 2, 0);
                }
                TaskEntry entry = (TaskEntry) (list.elementAt(i));
                String name = TaskEntry.titleOf(entry.taskId, this);
                drawOutlinedText(g, name, listX + 3 + (listW - (12 + (GameCanvas.font.stringWidth(name)))) / 2, fy, 0xFFFFFF, 0);
                if (entry.done) {
                    // This puts the done marker just right of the centred name, using the same
                    // centring as the text.
                    int adj = (listW - ((4 << 1) + (GameCanvas.font.stringWidth(name)))) / 2;
                    adj += listX + 3 + GameCanvas.font.stringWidth(name);
                    MathUtil.drawTiledFrame(canvas, g, buttonsImage, adj, fy, 15, 14, 1);
                }
                fy += txtH;
                i++;
            }
            // The up arrow shows only when rows are hidden above, and the down arrow only when
            // rows are hidden below. Both bob 2 pixels in step with the cursor.
            if (first > 0) {
                int arrowX = canvas.getWidth() - 14 >> 1;
                int arrowY = ((listY - 6) - (((blinkTick / 6) % 2) << 1));
                MathUtil.drawTiledFrame(canvas, g, upDownArrowImage, arrowX, arrowY, 14, 8, 0);
            }
            if (last < total) {
                MathUtil.drawTiledFrame(canvas, g, upDownArrowImage, canvas.getWidth() - 14 >> 1, ((listY + listH) - (((blinkTick / 6) % 2) << 1)), 14, 8, 1);
            }
        } else {
            caption = "\u6682\u65e0\uff01";
            drawOutlinedText(g, caption, (canvas.getWidth() - GameCanvas.font.stringWidth(caption)) >> 1, (canvas.getHeight() - GameCanvas.font.getHeight()) >> 1, 0xFFFFFF, 0);
        }
        g.setColor(oldClr);
        drawArrows(g, true, true);
    }

    /**
     * Each call picks one of three fills at random. The base or backdrop option draws nothing when
     * defaultState is not 2 and Backdrop.current is null. The graphics colour is restored
     * afterwards.
     */
    void paintBackground(Graphics g) {
        int index = MathUtil.randomInt(random, 3);
        int oldClr = g.getColor();
        if (index == 0) {
            if (defaultState == 2) {
                drawBase(g);
            } else if (WorldMap.currentMap != null) {
                WorldMap.currentMap.drawMap(g);
            }
        } else if (index == 1) {
            g.setColor(0xFF, 0xFF, 0xFF);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        } else if (index == 2) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        g.setColor(oldClr);
    }

    /**
     * Power = (grade * 20 + teamSize) * 120. For example, grade 3 with teamSize 4 gives (60 + 4) *
     * 120 = 7680. The result is a plain int and can overflow for very large inputs.
     */
    int computePower(BattleUnit hero, int teamSize) {
        return ((BattleUnit.getLevel(hero.monsterId, this) * 20) + (teamSize)) * 120;
    }

    void paintRoles(Graphics g) {
        drawBackdrop(g);
        int oldClr = g.getColor();
        int txtH = GameCanvas.font.getHeight();
        int listY = 30;
        int listH = canvas.getHeight() - listY - headerHeight - 20;
        int listW = canvas.getWidth() - (30 << 1);
        int listX = (canvas.getWidth() - listW) / 2;
        listY += 2;
        // The frame grows downward over five paints, like barSteps in paintTasks, and holds at
        // full height once frameGrowStep is 5.
        int animH = (listH * frameGrowStep) / 5;
        drawFrameBorder(g, listX, listY, listW, animH);
        if (frameGrowStep < 5) {
            frameGrowStep++;
        }
        int unitCount = units.size();
        if (unitCount > 0) {
            int listSize = listH / txtH;
            int total = unitCount;
            int first = 0;
            int last = 0;
            if (selectedRow < listSize) {
                first = 0;
                last = (first + listSize) < total ? (first + listSize) : total;
            } else {
                first = selectedRow - (listSize - 1);
                last = (first + listSize) < total ? (first + listSize) : total;
            }
            int fy = listY + 3;
            // free units are counted from the first visible row; the first allAttackMaxMan of them are shown in red
            int freeIndex = first;
            int i = first;
            while (i < last) {
                BattleUnit hero = (BattleUnit) (units.elementAt(i));
                // The role cursor is drawn only in state 22, so other states that reuse this list
                // show no cursor.
                if (selectedRow == i && screenState == 22) {
                    int bob = ((blinkTick / 6) % 2);
                    int adj = (listX + (3 * bob));
                    g.drawImage(cursorImage, adj, fy + (txtH - cursorImage.getHeight()) / 2, 0);
                }
                String name = String.valueOf(new StringBuffer(String.valueOf(BattleUnit.getMonsterName(hero.monsterId, this))).append(" LV:").append(hero.level));
                // The fusion-source check wins over the red rule. A free fusion source is still
                // yellow, yet it still advances freeIndex.
                if (canFight(hero)) {
                    if (fusionSourceUnit == hero) {
                        g.setColor(0xFF, 0xFF, 0);
                        drawOutlinedText(g, name, listX + 18, fy, 0xFFFF00, 0);
                    } else if (freeIndex < allAttackMaxMan) {
                        drawOutlinedText(g, name, listX + 18, fy, 0xFF0000, 0);
                    } else {
                        drawOutlinedText(g, name, listX + 18, fy, 0xFFFFFF, 0);
                    }
                    freeIndex++;
                } else if (fusionSourceUnit == hero) {
                    drawOutlinedText(g, name, listX + 18, fy, 0xFFFF00, 0);
                } else {
                    drawOutlinedText(g, name, listX + 18, fy, 0xC8C8C8, 0);
                }
                fy += txtH;
                i++;
            }
            if (first > 0) {
                MathUtil.drawTiledFrame(canvas, g, upDownArrowImage, canvas.getWidth() - 14 >> 1, ((listY - 6) - (((blinkTick / 6) % 2) << 1)), 14, 8, 0);
            }
            if (last < total) {
                MathUtil.drawTiledFrame(canvas, g, upDownArrowImage, canvas.getWidth() - 14 >> 1, ((listY + listH) - (((blinkTick / 6) % 2) << 1)), 14, 8, 1);
            }
        } else {
            String noRole = "\u65e0\u4eba\u7269";
            drawOutlinedText(g, noRole, listX + ((listW - GameCanvas.font.stringWidth(noRole)) >> 1), listY + 20, 0xFFFFFF, 0);
        }
        if (unitCount > 0) {
            // selectedRow must be below units.size(), or elementAt throws
            // ArrayIndexOutOfBoundsException.
            BattleUnit selectedHero = (BattleUnit) (units.elementAt(selectedRow));
            drawUnitPanel(g, selectedHero, -1);
        }
        g.setColor(oldClr);
        drawArrows(g, true, true);
    }

    /**
     * index is used both as the Item.kinds entry and as the bucket the removed item returns to.
     * The method always returns true and refreshes stats even when the slot was already empty.
     */
    boolean unequipItem(BattleUnit hero, int index) {
        Item removedItem = null;
        if (Item.itemTable[index].wieldable) {
            removedItem = hero.equipped;
            hero.equipped = null;
        } else if (Item.itemTable[index].wearable) {
            int slot = BattleUnit.indexOfSlot(hero, index);
            if (slot != -1) {
                removedItem = hero.equips[slot];
                hero.equips[slot] = null;
            }
        }
        BattleUnit.recalcStats(hero);
        if (removedItem != null) {
            Vector bucket = getBucket(index);
            bucket.addElement(removedItem);
            bucket = null;
        }
        removedItem = null;
        return true;
    }

    /**
     * Returns false for a zero or negative count or for non-equipment. Otherwise the item replaces
     * whatever held its slot.
     */
    boolean equipItem(BattleUnit hero, Item item) {
        if (item.durability <= 0) {
            return false;
        }
        if (!Item.isEquipment(item.id, this)) {
            return false;
        }
        int category = Item.getCategory(item.id, this);
        Object replacedItem = null;
        if (!Item.isWeapon(item.id, this)) {
            Item previousItem;
            // These fixed ids are bound to slots 0, 1 and 2 directly. Every other non-weapon id
            // finds its slot through BattleUnit.indexOfSlot on its kind.
            if ((item.id == 701) || (item.id == 705)) {
                previousItem = hero.equips[0];
                hero.equips[0] = item;
            } else if ((item.id == 700) || (item.id == 704)) {
                previousItem = hero.equips[1];
                hero.equips[1] = item;
            } else if ((item.id == 702) || (item.id == 706)) {
                previousItem = hero.equips[2];
                hero.equips[2] = item;
            } else {
                int slotIndex = BattleUnit.indexOfSlot(hero, category);
                previousItem = hero.equips[slotIndex];
                hero.equips[slotIndex] = item;
            }
            replacedItem = previousItem;
        } else {
            replacedItem = hero.equipped;
            hero.equipped = item;
        }
        // Stats are refreshed only after the slot has changed, so they reflect the new item.
        BattleUnit.recalcStats(hero);
        Vector equipGroup = getBucket(category);
        // The equipped object itself leaves its kind bucket. The item it replaced goes back to the
        // bag as a new Item with the same id and count.
        equipGroup.removeElement(item);
        if (replacedItem != null) {
            Item returned = new Item(this, ((Item) replacedItem).id, ((Item) replacedItem).durability);
            addItemToBag(returned);
            returned = null;
        }
        equipGroup = null;
        replacedItem = null;
        return true;
    }

    void paintMenu(Graphics g) {
        // States 29 and 30 draw the equipment list behind the popup; every other state draws the
        // role list.
        if (screenState == 29 || screenState == 30) {
            paintEquipment(g);
        } else {
            paintRoles(g);
        }
        String sizingText = "\u4e00\u4e8c\u4e09\u56db";
        // The popup width comes from a fixed four-character string plus 40, not from menuItems.
        int menuW = (GameCanvas.font.stringWidth(sizingText)) + 40;
        int menuH = (GameCanvas.font.getHeight()) * menuItems.length + 10;
        int menuX = (canvas.getWidth() - menuW) >> 1;
        int menuY = (canvas.getHeight() - menuH) >> 1;
        drawScrollList(g, menuItems, menuX, menuY, menuW, menuH, menuCursor, 1);
        drawArrows(g, true, true);
    }

    int countCompleted() {
        int completed = 0;
        // Index 0 is never counted, and only the value 1 counts as complete.
        for (int i = 1; i < seenMonsters.length; i++) {
            if (seenMonsters[i] == 1) {
                completed++;
            }
        }
        return completed;
    }

    void paintCompletion(Graphics g) {
        int oldClr = g.getColor();
        g.setColor(0xFF, 0xFF, 0xFF);
        int txtH = GameCanvas.font.getHeight();
        int titleH = 20;
        drawFramedPanel(g, 0, 0, canvas.getWidth(), titleH, 100, 0, 100, 255, 100, 100, 2, 2, true);
        // The percentage divides by the full array length with integer truncation, so 37 of 50
        // gives 74%. seenMonsters must not be empty, or this divides by zero.
        String caption = "\u5f53\u524d\u56fe\u9274\u5b8c\u6210\u5ea6" + (countCompleted() * 100 / seenMonsters.length) + "%";
        g.drawString(caption, (canvas.getWidth() - (GameCanvas.font.stringWidth(caption))) / 2, (titleH - txtH) / 2, 0);
        int listH = ((canvas.getHeight() / 3) << 1);
        int listW = canvas.getWidth() - (10 << 1);
        int listX = (canvas.getWidth() - listW) >> 1;
        int listY = ((canvas.getHeight() - listH) / 3) << 1;
        drawFramedPanel(g, listX, listY, listW, listH, 100, 0, 100, 255, 100, 100, 2, 2, true);
        caption = null;
        // Rows come from BattleUnit.monsters while flags are read from seenMonsters at the same
        // index. seenMonsters must therefore be at least as long as BattleUnit.monsters.
        int count = BattleUnit.monsters.length;
        int rowsShown = listH / txtH;
        int total = count;
        int first = 0;
        int last = 0;
        if (selectedRow < rowsShown) {
            first = 0;
            last = (first + rowsShown) < total ? (first + rowsShown) : total;
        } else {
            first = selectedRow - (rowsShown - 1);
            last = (first + rowsShown) < total ? (first + rowsShown) : total;
        }
        int fy = listY + 3;
        int i = first;
        while (i < last) {
            if (selectedRow == i) {
                int bob = ((blinkTick / 6) % 2);
                int adj = (listX + (3 * bob));
                g.drawImage(cursorImage, adj, fy + (txtH - cursorImage.getHeight()) / 2, 0);
            }
            String name = (String.valueOf(i + 1)) + ":";
            // Only 0 shows the placeholder; any non-zero flag shows the name in red. This is
            // broader than countCompleted, which counts only 1.
            if (seenMonsters[i] == 0) {
                g.setColor(0xFF, 0xFF, 0xFF);
                name += "??\u672a\u77e5??";
            } else {
                g.setColor(0xFF, 0, 0);
                name += "" + (BattleUnit.getMonsterName(i, this));
            }
            name += " " + (BattleUnit.rankName(BattleUnit.getLevel(i, this)));
            int adj = listX + 3;
            adj += (listW - (GameCanvas.font.stringWidth(name))) / 2;
            g.drawString(name, adj, fy, 0);
            fy += txtH;
            i++;
        }
        if (first > 0) {
            int arrowX = canvas.getWidth() - 14 >> 1;
            int arrowY = ((listY - 6) - (((blinkTick / 6) % 2) << 1));
            MathUtil.drawTiledFrame(canvas, g, upDownArrowImage, arrowX, arrowY, 14, 8, 0);
        }
        if (last < total) {
            MathUtil.drawTiledFrame(canvas, g, upDownArrowImage, canvas.getWidth() - 14 >> 1, ((listY + listH) - (((blinkTick / 6) % 2) << 1)), 14, 8, 1);
        }
        g.setColor(oldClr);
        drawArrows(g, true, true);
    }

    void paintEquipment(Graphics g) {
        int oldClr = g.getColor();
        g.setColor(0xFF, 0xFF, 0xFF);
        int txtH = GameCanvas.font.getHeight();
        int unitCount = units.size();
        // The bottom info panel holds three text rows plus 5 pixels, and the unit list fills the
        // height above it.
        int infoH = txtH * 3 + 5;
        int listH = canvas.getHeight() - infoH - 5;
        int listW = canvas.getWidth() - (10 << 1);
        int listX = (canvas.getWidth() - listW) >> 1;
        int listY = 2;
        drawFramedPanel(g, listX, listY, listW, listH, 100, 0, 100, 255, 100, 100, 2, 2, true);
        if (unitCount > 0) {
            int listSize = listH / txtH;
            int total = unitCount;
            int first = 0;
            int last = 0;
            if (selectedRow < listSize) {
                first = 0;
                last = (first + listSize) < total ? (first + listSize) : total;
            } else {
                first = selectedRow - (listSize - 1);
                last = (first + listSize) < total ? (first + listSize) : total;
            }
            int fy = listY + 3;
            int i = first;
            while (i < last) {
                BattleUnit hero = (BattleUnit) (units.elementAt(i));
                // The cursor is drawn only in states 27 and 28.
                if (selectedRow == i && (screenState == 27 || screenState == 28)) {
                    int bob = ((blinkTick / 6) % 2);
                    int adj = (listX + (3 * bob));
                    g.drawImage(cursorImage, adj, fy + (txtH - cursorImage.getHeight()) / 2, 0);
                }
                String name = String.valueOf(new StringBuffer(String.valueOf(cardName(hero, false))).append(" LV:").append(hero.level));
                g.setColor(RankColors.rankColors[BattleUnit.getLevel(hero.monsterId, instance)].red, RankColors.rankColors[BattleUnit.getLevel(hero.monsterId, instance)].green, RankColors.rankColors[BattleUnit.getLevel(hero.monsterId, instance)].blue);
                drawOutlinedText(g, name, listX + 18, fy, 0xFFFFFF, 0);
                // With menu set, each equipment row gets a fit label. Weapon ids 703 and
                // 707 always fit. Other weapons fit when the hero's weapon kind matches the item
                // kind or is -1. Non-weapon equipment always fits, and non-equipment gets no
                // label.
                if (menu != null) {
                    String equipActionText = "";
                    int itemId = menu.selected.id;
                    Item.getCategory(itemId, this);
                    if (Item.isEquipment(itemId, this)) {
                        if (Item.isWeapon(itemId, this)) {
                            if (itemId == 703 || itemId == 707) {
                                equipActionText = "\u53ef\u4ee5\u88c5";
                            } else if (BattleUnit.getWeaponKind(hero.monsterId, this) == Item.getCategory(itemId, this) || BattleUnit.getWeaponKind(hero.monsterId, this) == -1) {
                                equipActionText = "\u53ef\u4ee5\u88c5";
                            } else {
                                equipActionText = "\u65e0\u6cd5\u88c5";
                            }
                        } else {
                            equipActionText = "\u53ef\u4ee5\u88c5";
                        }
                        drawOutlinedText(g, equipActionText, listX + 20 + (GameCanvas.font.stringWidth(name)), fy, 0xFFFFFF, 0);
                    }
                }
                fy += txtH;
                i++;
            }
            if (first > 0) {
                MathUtil.drawTiledFrame(canvas, g, upDownArrowImage, canvas.getWidth() - 14 >> 1, ((listY - 6) - (((blinkTick / 6) % 2) << 1)), 14, 8, 0);
            }
            if (last < total) {
                MathUtil.drawTiledFrame(canvas, g, upDownArrowImage, canvas.getWidth() - 14 >> 1, ((listY + listH) - (((blinkTick / 6) % 2) << 1)), 14, 8, 1);
            }
        } else {
            String noRole = "\u65e0\u4eba\u7269";
            drawOutlinedText(g, noRole, listX + ((listW - GameCanvas.font.stringWidth(noRole)) >> 1), listY + 20, 0xFFFFFF, 0);
        }
        listY = (canvas.getHeight() - infoH);
        drawFramedPanel(g, 0, listY, canvas.getWidth(), infoH, 100, 0, 100, 255, 100, 100, 2, 2, true);
        if (unitCount > 0) {
            listY += 3;
            BattleUnit selectedUnit = (BattleUnit) (units.elementAt(selectedRow));
            int fx = 3;
            g.setColor(0xFF, 0xFF, 0xFF);
            drawOutlinedText(g, "\u6b66\u5668\uff1a", fx, listY, 0xFFFFFF, 0);
            fx += 5;
            fx += GameCanvas.font.stringWidth("\u6b66\u5668:");
            if (selectedUnit.equipped != null) {
                MathUtil.drawTiledFrame(canvas, g, Item.getIcon(selectedUnit.equipped.id, this), fx, listY, 16, 16, Item.getIconFrame(selectedUnit.equipped.id, this));
                g.drawImage(instance.itemFrameImage, fx, listY, 0);
                fx += 18;
                int[] color = Item.colorOf(selectedUnit.equipped.id, this);
                g.setColor(color[0], color[1], color[2]);
                color = null;
                g.drawString(Item.getName(selectedUnit.equipped, selectedUnit.equipped.id, this), fx, listY, 0);
            } else {
                drawOutlinedText(g, "\u65e0\u88c5\u5907", fx, listY, 0xFFFFFF, 0);
            }
            int equipIndex = 0;
            // At most two slot rows are listed, which, with the weapon row, fills the three rows
            // reserved in infoH.
            for (int j = 0; j < 2 && j < selectedUnit.slotIds.length; j++) {
                fx = 3;
                listY += txtH;
                g.drawString(Item.getTypeName(selectedUnit.slotIds[j]) + "\uff1a", fx, listY, 0);
                fx += 5;
                fx += GameCanvas.font.stringWidth(Item.getTypeName(selectedUnit.slotIds[j]) + ":");
                equipIndex = BattleUnit.indexOfSlot(selectedUnit, selectedUnit.slotIds[j]);
                if (selectedUnit.equips[equipIndex] != null) {
                    MathUtil.drawTiledFrame(canvas, g, Item.getIcon(selectedUnit.equips[equipIndex].id, this), fx, listY, 16, 16, Item.getIconFrame(selectedUnit.equips[equipIndex].id, this));
                    g.drawImage(instance.itemFrameImage, fx, listY, 0);
                    fx += 18;
                    int[] color = Item.colorOf(selectedUnit.equips[equipIndex].id, this);
                    g.setColor(color[0], color[1], color[2]);
                    color = null;
                    g.drawString(Item.getName(selectedUnit.equips[equipIndex], selectedUnit.equips[equipIndex].id, this), fx, listY, 0);
                } else {
                    drawOutlinedText(g, "\u65e0\u88c5\u5907", fx, listY, 0xFFFFFF, 0);
                }
            }
            selectedUnit = null;
        }
        g.setColor(oldClr);
        drawArrows(g, true, true);
    }

	void drawTaskDetail(Graphics graphics) {
		drawBase(graphics);
		int lineHeight = GameCanvas.font.getHeight();
		int boxWidth = canvas.getWidth() - 30;
		int boxHeight = canvas.getHeight() - 20;
		// The shift binds looser than the minus, so this is (width - boxWidth) / 2.
		int boxLeft = canvas.getWidth() - boxWidth >> 1;
		int boxTop = canvas.getHeight() - boxHeight >> 1;

		// the box opens over five frames before its text is shown
		drawBorderStrip(graphics, boxLeft + (boxWidth - boxWidth * barSteps / 5) / 2, boxTop,
				boxWidth * barSteps / 5, boxHeight);
		// barSteps is static and shared with drawSkillPanel. It grows by one per frame up to 5 and
		// is not reset here, and text appears from the frame it reaches 5. Example: boxWidth 210
		// at step 2 draws 84 wide, 63 pixels in from boxLeft.
		if (barSteps < 5) {
			barSteps++;
		}
		if (barSteps == 5) {
			int color = graphics.getColor();
			graphics.setColor(255, 255, 255);
			// The wrapped text stays in CharacterScreen.descLines and is rebuilt only after that
			// field is set to null. Rebuilding also resets scrolling to the top.
			if (CharacterScreen.descLines == null) {
				CharacterScreen.descLines = MathUtil.wrapText(TaskEntry.getText(taskDetailId, this),
						canvas.getWidth() - 30, canvas);
				CharacterScreen.descScroll = 0;
			}
			
			// The left arrow shows once lines have been scrolled past, the right one while more
			// lines remain. blinkTick / 4 % 2 * 2 shifts the arrows 2 pixels, switching every
			// 4 ticks.
			if (CharacterScreen.descScroll > 0) {
				MathUtil.drawTiledFrame(canvas, graphics, leftRightArrowImage,
						boxLeft + blinkTick / 4 % 2 * 2, boxTop + (boxHeight - leftRightArrowImage.getHeight() >> 1),
						8, 14, 0);
			}
			
			if (CharacterScreen.descScroll < CharacterScreen.descLines.length - 1) {
				MathUtil.drawTiledFrame(canvas, graphics, leftRightArrowImage,
						canvas.getWidth() - 8 - blinkTick / 4 % 2 * 2, boxTop + (boxHeight - leftRightArrowImage.getHeight() >> 1),
						8, 14, 1);
			}
			
			// Example: boxHeight 300 and lineHeight 16 give 18 lines and 9 spare pixels. Half of
			// the spare pixels push the text down to centre it.
			int maxLines = (boxHeight - 3) / lineHeight;
			int extraPixels = boxHeight - 3 - maxLines * lineHeight;
			int startX = boxLeft;
			int startY = boxTop;
			
			for (int line = 0; line < maxLines; line++) {
				if (CharacterScreen.descScroll + line < CharacterScreen.descLines.length)
					MathUtil.drawColoredText(
							canvas,
							graphics,
							CharacterScreen.descLines[CharacterScreen.descScroll + line],
							startX + 5,
							startY + 3
									+ line
									* lineHeight
									+ (extraPixels / 2), 16777215);

			}
			graphics.setColor(color);
		}
		drawArrows(graphics, true, true);
	}

	void drawMessageLines(Graphics graphics)
	{
		int color = graphics.getColor();
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		int textHeight = GameCanvas.font.getHeight();

		graphics.setColor(255, 255, 255);

		for (int k = 0; k < textLines.length; k++)
			drawOutlinedText(graphics, textLines[k], 5, textY + textHeight * k,
					0xffffff, 0);

		graphics.setColor(color);
		drawArrows(graphics, true, true);
	}

	/**
	 * Uses the current colour to draw bars transitionStep pixels wide at the left and right edges.
	 */
	void drawSideBars(Graphics graphics)
	{
		int color = graphics.getColor();
		graphics.fillRect(0, 0, transitionStep, canvas.getHeight());
		graphics.fillRect(canvas.getWidth() - transitionStep, 0, transitionStep, canvas.getHeight());
		graphics.setColor(color);
	}

	void drawColumnGrid(Graphics graphics)
	{
		int color = graphics.getColor();
		int spacing = 20;
		int height = canvas.getHeight();
		graphics.setColor(0, 0, 0);
		int cCount = canvas.getWidth() / spacing;
		// One extra column covers the partly visible one at the right. Example: width 176 gives 9
		// columns, the last at x 160.
		int columns = cCount + 1;

		for (int column = 0; column < columns; column++)
		{
			int x = column * spacing;
			graphics.fillRect(x, 0, transitionStep, height);
		}

		graphics.setColor(color);
	}

	void drawCheckerGrid(Graphics graphics)
	{
		int color = graphics.getColor();
		int cellWidth = 30;
		int cellHeight = 30;

		int columns = canvas.getWidth() / cellWidth;
		columns++;
		int rows = canvas.getHeight() / cellHeight;
		rows++;
		for (int column = 0; column < columns; column++)
		{
			// Squares transitionStep wide are centred in 30-pixel cells and fill them when
			// transitionStep reaches 30.
			int x = column * cellWidth + ((cellWidth - transitionStep) / 2);
			for (int j = 0; j < rows; j++)
			{
				int y = j * cellHeight + ((cellHeight - transitionStep) / 2);
				graphics.fillRect(x, y, transitionStep, transitionStep);
			}

		}
		graphics.setColor(color);

	}

	void drawDotGrid(Graphics graphics)
	{
		int color = graphics.getColor();
		int cellWidth = 30;
		int cellHeight = 30;

		int columns = canvas.getWidth() / cellWidth;
		columns++;
		int rows = canvas.getHeight() / cellHeight;
		rows++;
		for (int column = 0; column < columns; column++)
		{
			// Here the squares grow from each cell's top-left corner.
			int x = column * cellWidth;
			for (int j = 0; j < rows; j++)
			{
				int y = j * cellHeight;
				graphics.fillRect(x, y, transitionStep, transitionStep);
			}
		}
		graphics.setColor(color);
	}

	void drawBackgroundByMode(Graphics graphics)
	{
		// Modes other than 0 to 3 draw nothing.
		switch (transitionMode)
		{
			case 0:
				drawDotGrid(graphics);
				break;
			case 1 :
				drawCheckerGrid(graphics);
				break;
			case 2 :
				drawColumnGrid(graphics);
				break;
			case 3 :
				drawSideBars(graphics);
				break;
			default :
				break;

		}
	}

	public void drawByState(Graphics graphics)
	{
		switch (screenState)
		{

			// Every state that paints the map also clears battleScene.
			case 17 :
				getBattleScene().paintField(graphics);
				getBattleScene().paintSwapList(graphics);
				battleScene = null;
				break;
			case 7 :
			case 8 :
				paintState(graphics);
				drawMessage(graphics);
				return;
			case 15 :
				drawLoading(graphics);
				return;
			case 16 :
			case 34 :
				getBattleScene().paintField(graphics);
				battleScene = null;
				break;
			case 18 :
				getBattleScene().paintField(graphics);
				getBattleScene().paintStatusMenu(graphics);
				battleScene = null;
				break;
			case 88 :
				getBattleScene().paintTargetSelect(graphics);
				battleScene = null;
				break;
			case 103 :
				getBattleScene().paintOverlay(graphics);
				break;
			case 101 :
				paintScriptAnimation(graphics);
				break;
			case 21 :
			case 99 :
				drawMenu(graphics);
				break;
			case 23 :
			case 29 :
			case 30 :
				paintMenu(graphics);
				break;
			case 2 :
				drawBase(graphics);
				drawMarquee(graphics);
				break;
			case 41 :
				drawTaskDetail(graphics);
				break;
			case 24 :
				paintCompletion(graphics);
				break;
			case 27 :
			case 28 :
				paintEquipment(graphics);
				break;
			// These states draw nothing in this method.
			case 25 :
			case 31 :
			case 32 :
			case 36 :
				break;

			case 38 :
			{
				paintTaskMenu(graphics);
				break;
			}
			case 39 :
			case 40 :
				paintTasks(graphics);
				break;

			case 10 :
				drawFlash(graphics);
				return;
			case 96 :
				drawBackgroundByMode(graphics);
				break;
			case 33 :
				paintBackground(graphics);
				break;
			case 80 :
				drawBase(graphics);
				TitleScreen.paintSoundOption(graphics);
				return;
			case 98 :
				drawIntroText(graphics);
				break;

			case 72 : {
				WorldMap.currentMap.drawMap(graphics);
				break;
			}

			case 91 :
				drawMessageLines(graphics);
				break;
			case 74 :
			case 75 :

				if (attackFrame != null)
				{
					getBattleScene().paintField(graphics);
					battleScene = null;
				}
				else
					drawBackdrop(graphics);

				menu.paintScreen(graphics);
				break;
			case 83 :
				PromptState.paint(graphics);
				break;
			case 84 :
				if (attackFrame != null)
				{
					getBattleScene().paintField(graphics);
					battleScene = null;
				}
				else
					drawBase(graphics);
				PromptState.paintOver(graphics, this);
				break;
			case 78 :
			case 79 :
				drawBase(graphics);
				TitleScreen.paintList(graphics);
				break;
			case 13 : {
				getBattleScene().paintField(graphics);
				battleScene = null;
				drawSkillPanel(graphics, selectedUnit, submenuCursor);
				break;
			}
			case 19 :
				getBattleScene().paintField(graphics);
				battleScene = null;
				drawSkillPanel(graphics, chosenUnit, selectedRow);
				break;
			case 20 :
				if (attackFrame != null)
				{
					getBattleScene().paintField(graphics);
					battleScene = null;
				}
				else
					drawBackdrop(graphics);

				characterScreen.paintCurrentTab(graphics);
				break;
			case 12 : {
				drawChoice(graphics);
				return;
			}
			case 22 :
				paintRoles(graphics);
				break;

			default :
				drawBase(graphics);
				if (screenState == 2)
					drawMarquee(graphics);
				break;
		}
		// Only states that break out of the switch reach this point, so states that return never
		// show the message box. The box is drawn only when no script step is pending or busy is
		// set.
		if (noticeShown)
		{
			if (currentStep == null || currentStep.size() <= 0 || busy)
				drawMessageBox(graphics);
		}

	}

	void drawSkillPanel(Graphics graphics, BattleUnit hero, int selected)
	{
		int color = graphics.getColor();
		graphics.setColor(255, 255, 255);
		// This local count shadows the field of the same name.
		int count = countSlots(hero);
		
		int listHeight = 80;
		int titleHeight = 20;
		int panelWidth = canvas.getWidth() - 30;
		int pX = (canvas.getWidth() - panelWidth) / 2;
		int pY = (canvas.getHeight() - listHeight) / 2;

		drawBorderStrip(graphics, (canvas.getWidth() - panelWidth) / 2 + (panelWidth - panelWidth * barSteps / 5) / 2,
				pY - titleHeight, panelWidth * barSteps / 5, titleHeight + listHeight);
		if (barSteps < 5) {
			barSteps++;
		}

		CharacterScreen.drawStatBar(graphics, pX + 10, pY - titleHeight + 3, hero.mpCap, hero.mp, false, 0x33FF);
		if (count > 0)
		{
			// 绘制可选择项
			int lineHeight = GameCanvas.font.getHeight();
			int rowsShown = listHeight / lineHeight;
			int iStartPos;
			int iEndPos;

			// keep the selected row inside the visible window
			if (selected < rowsShown)
			{
				iStartPos = 0;
				iEndPos = iStartPos + rowsShown;
				if (iEndPos > count)
				{
					iEndPos = count;
				}
			}
			else
			{
				// Past the first page, the window ends on the selected row. Example: an 80-pixel
				// list with a 16-pixel font shows 5 rows, so selected 7 shows rows 3 to 7, or
				// fewer if count is smaller.
				iStartPos = selected - (rowsShown - 1);
				iEndPos = iStartPos + rowsShown;

				if (iEndPos > count)
					iEndPos = count;
			}
			int row = 3;
			for (int iCurSkill = iStartPos; iCurSkill < iEndPos; iCurSkill++)
			{
				// Column 0 of each hero.skills row holds the skill id.
				int skillId = hero.skills[iCurSkill][0];

				if (selected == iCurSkill)
				{
					graphics.drawImage(cursorImage,
							pX + (blinkTick / 6 % 2) * 3, pY + row
									+ (lineHeight - cursorImage.getHeight()) / 2, 0);
				}

				drawOutlinedText(graphics, SkillData.getName(skillId, this)
								+ "  消耗 " + SkillData.getCost(hero.skills[iCurSkill][0], this),
						pX + 18, pY + row, 16777215, 0);

				row += lineHeight;
			}

			if (iStartPos > 0)
			{
				MathUtil.drawTiledFrame(canvas, graphics, upDownArrowImage,
						(canvas.getWidth() - 14) >> 1,
						pY - 6 - 2 * (blinkTick / 6 % 2), 14, 8, 0);
			}
			if (iEndPos < count)
			{
				MathUtil.drawTiledFrame(canvas, graphics, upDownArrowImage,
						(canvas.getWidth() - 14) >> 1,
						pY + listHeight - 4 - 2 * (blinkTick / 6 % 2), 14, 8, 1);
			}

			int boxWidth = canvas.getWidth();
			int descHeight = 40;
			int boxX = 0;

			drawFramedPanel(graphics, boxX, canvas.getHeight() - descHeight, boxWidth, descHeight, 0, 0, 0, 150, 150, 150, 5, 2, false);

			// The selected skill's description is kept in CharacterScreen.descLines. While that
			// field is non-null, changing the selection does not rewrap it.
			if (CharacterScreen.descLines == null)
			{
				CharacterScreen.descLines = MathUtil.wrapText(SkillData.getDescription(hero.skills[selected][0], instance), boxWidth - 10, canvas);
				CharacterScreen.descScroll = 0;
			}

			if (CharacterScreen.descScroll > 0)
				MathUtil.drawTiledFrame(
						canvas,
						graphics,
						leftRightArrowImage,
						boxX - 5 + (blinkTick / 4 % 2) * 2,
						canvas.getHeight() - descHeight
								+ ((descHeight - leftRightArrowImage.getHeight()) >> 1), 8, 14, 0);
			if (CharacterScreen.descScroll < (CharacterScreen.descLines.length - 1))
				MathUtil.drawTiledFrame(
						canvas,
						graphics,
						leftRightArrowImage,
						boxX + boxWidth - 3 - (blinkTick / 4 % 2) * 2,
						canvas.getHeight() - descHeight
								+ ((descHeight - leftRightArrowImage.getHeight()) >> 1), 8, 14, 1);

			// Example: a 40-pixel box with a 16-pixel font gives 2 lines and 5 spare pixels, 2 of
			// them above the text.
			int lineCount = (descHeight - 3) / lineHeight;
			int spare = descHeight - 3;
			spare = spare - lineCount * lineHeight;
			int startX = 5;
			int startY = canvas.getHeight() - descHeight;
			graphics.setColor(255, 255, 255);
			for (int line = 0; line < lineCount; line++)
				if (CharacterScreen.descScroll + line < CharacterScreen.descLines.length)
					MathUtil.drawColoredText(canvas, graphics, CharacterScreen.descLines[CharacterScreen.descScroll + line], startX + 5, startY
									+ 3 + line * lineHeight + (spare / 2), 0x00ffffff);

		}
		else
		{
			String msg = "无特技";
			int offsetX = (panelWidth - GameCanvas.font.stringWidth(msg));
			offsetX = offsetX >> 1;
			drawOutlinedText(graphics, msg, pX + offsetX, pY + 20, 0xffffff, 0);
		}
		graphics.setColor(color);
		drawArrows(graphics, true, true);
	}

	/**
	 * Each digit is frame 0 to 9 of digitsImage and a minus sign is frame 12. Glyphs are 6 by 9 and
	 * placed 8 pixels apart, and the return value is the width used. Example: -42 returns 24.
	 */
	static int drawNumber(Graphics graphics, long number, int x, int y)
	{
		int width = 0;
		if (number < 0)
		{
			MathUtil.drawTiledFrame(canvas, graphics, digitsImage, x, y, 6, 9, 12);
			width += 8;
			x += 8;
		}
		String digits = "" + Math.abs(number);
		int len = digits.length();
		String digit = "";
		for (int i = 0; i < len; i++)
		{
			digit = digits.substring(i, i + 1);
			MathUtil.drawTiledFrame(canvas, graphics, digitsImage, x, y, 6, 9, Integer.parseInt(digit));
			width += 8;
			x += 8;
		}
		return width;

	}

	void drawMessageBox(Graphics graphics)
	{
		int w = canvas.getWidth();
		int lineHeight = GameCanvas.font.getHeight();

		if (noticeLines == null)
		{
			if (noticeText != null)
			{
				// The text is wrapped once and kept in noticeLines until that is cleared.
				// noticeTimer then starts at minus the full box height.
				noticeLines = MathUtil.wrapText(noticeText, w - 30, canvas);
				noticeTimer = (-1) * (((noticeLines.length * lineHeight) + 10));
			}
			else
				return;

		}

		int boxHeight = (noticeLines.length * lineHeight) + 10;

		int y = 0;
		int currentY = 0;

		// The box goes to the top when centerY is in the lower half of the map, otherwise it hangs
		// from the bottom edge.
		if (centerY > (map.rows * MapData.tileHeight / 2))
			currentY = 0;
		else
			currentY = canvas.getHeight();

		y = currentY;

		// A negative noticeTimer draws only the frame, shorter than full height by that many
		// pixels, with no text. Example: two 16-pixel lines give boxHeight 42, so noticeTimer -42
		// gives height 0. At 999 nothing is drawn.
		if (noticeTimer < 0)
		{
			int shownHeight = boxHeight - Math.abs(noticeTimer);
			drawFramedPanel(graphics, 0, y == 0 ? (y) : (y - shownHeight),
					canvas.getWidth(), shownHeight, 100, 0, 0, 250, -1, -1, 2, 3, true);
		}
		else if (noticeTimer != 999)
		{
			drawFramedPanel(graphics, 0, y == 0 ? (y) : (y - boxHeight),
					canvas.getWidth(), boxHeight, 100, 0, 0, 250, -1, -1, 2, 3, true);

			int textHeight = lineHeight * noticeLines.length;
			int boxTop = y == 0 ? (y) : (y - boxHeight);
			int padding = boxHeight - textHeight;
			padding = padding >> 1;
			int color = graphics.getColor();
			for (int i = 0; i < noticeLines.length; i++)

			{
				// The shift binds looser than the minus, so x is (width - textWidth) / 2 and each
				// line is centred.
				drawOutlinedText(graphics, noticeLines[i],
								canvas.getWidth() - GameCanvas.font.stringWidth(noticeLines[i])
								>> 1, boxTop + padding + i * lineHeight, 0xe7b866, 0);
			}
			graphics.setColor(color);
		}

	}





	/**
	 * Checks a pixel point and, when it sits inside a tile, the cells to its right, below and
	 * diagonally. An x equal to cols * tileWidth passes the first test but fails the cell test.
	 */
	boolean isValidCell(int startX, int startY)
	{
		boolean result = true;

		if (startX < 0 || startX > map.cols * MapData.tileWidth
				|| startY < 0 || startY > map.rows * MapData.tileHeight)
			result = false;
		else
		{
			int cellX = startX / MapData.tileWidth;
			int cellY = startY / MapData.tileHeight;
			// -999 marks a neighbour that is skipped because the point lies exactly on a tile edge
			// in that direction. Example with 16-pixel tiles: x 20 also checks column 2, while x
			// 32 checks column 2 alone.
			int belowX = -999;
			int belowY = -999;
			int rightX = -999;
			int rightY = -999;
			int cornerX = -999;
			int cornerY = -999;

			if ((startX % MapData.tileWidth) > 0)
			{
				rightX = cellX + 1;
				rightY = cellY;
			}
			if ((startY % MapData.tileHeight) > 0)
			{
				belowX = cellX;
				belowY = cellY + 1;

				if ((startX % MapData.tileWidth) > 0)
				{
					cornerX = cellX + 1;
					cornerY = cellY + 1;
				}
			}
			
			if (cellX == -999 && cellY == -999)
			{
			}
			else if ( cellX < 0 || cellX >= map.cols || cellY < 0 || cellY >= map.rows)
				result = false;
				
			if (rightX == -999 && rightY == -999)
			{}
			else if ( rightX < 0 || rightX >= map.cols || rightY < 0 || rightY >= map.rows)
				result = false;
			
			if (belowX == -999 && belowY == -999)
			{}
			else if ( belowX < 0 || belowX >= map.cols || belowY < 0 || belowY >= map.rows)
				result = false;
				
			if (cornerX == -999 && cornerY == -999)
			{}
			else if ( cornerX < 0 || cornerX >= map.cols || cornerY < 0 || cornerY >= map.rows)
				result = false;
			
		}

		return result;
	}

	/**
	 * Lists the tile cells a pixel rectangle touches, column by column. When left or top lies on a
	 * tile edge, only one column or row is returned, whatever width or height is. Example with
	 * 16-pixel tiles: left 20 and width 16 give columns 1 to 2.
	 */
	int[][] cellsCovering(int left, int top, int width, int height)
	{
		int i = 0;
		int startX = left / MapData.tileWidth;
		int endX = (left % MapData.tileWidth) == 0 ? startX :
				(((left + width) / MapData.tileWidth));

		int startY = top / MapData.tileHeight;
		int endY = ((top % MapData.tileHeight) == 0) ? startY :
				(((top + height) / MapData.tileHeight));

		int[][] cells = new int[(endX - startX + 1) * (endY - startY + 1)][2];


		for (int tx = startX; tx <= endX; tx++)
			for (int ty = startY; ty <= endY; ty++)
			{
				cells[i][0] = tx;
				cells[i][1] = ty;
				i++;
			}

		return cells;
	}

	String getManName(int manId)
	{
		String name = "";
		manId = indexOfMan(manId);
		name = manEntries[manId].name;
		return name;
	}


	void drawBottomBar(Graphics graphics)
	{
		int barY, height;
		int fullHeight = GameCanvas.font.getHeight() * 2 + 14;
		// The bar is full size only when messageWidth equals the canvas width less 93. Other
		// values scale width and height in tenths, and height uses fullHeight / 10, which drops
		// the remainder.
		if (messageWidth == canvas.getWidth() - 93)
		{
			height = fullHeight;
			barY = canvas.getHeight() - height;
			drawFramedPanel(graphics, (canvas.getWidth() - canvas.getWidth()) >>
					1, barY, canvas.getWidth(), height, 0, 0, 100, -1, -1,
					250, 5, 2, true);
		}
		else
		{
			height = fullHeight / 10;
			height *= (10 + (93 - canvas.getWidth() - messageWidth));

			barY = canvas.getHeight() - height;
			drawFramedPanel(graphics, (canvas.getWidth() - ((canvas.getWidth() / 10 * (10 + (93 -
					canvas.getWidth() - messageWidth))))) >> 1, barY, canvas.getWidth() /
					10 * (10 + (93 - canvas.getWidth() - messageWidth)), height, 0, 0, 100, -1, -1,
					250, 5, 2, true);
		}
		int cornerWidth = 14;

		if (speaker != null && headImage != null)
		{
			if (headImage.getWidth() >= 50)
				graphics.drawImage(headImage, messageWidth,
						canvas.getHeight() - fullHeight - headImage.getHeight(), 0);
			else
			{
				int currentC = graphics.getColor();
				graphics.drawImage(headImage, messageWidth,
						canvas.getHeight() - fullHeight - headImage.getHeight(), 0);
				graphics.setColor(currentC);
			}
		}

		String name = speaker == null ? "" : getManName(speaker.id);
		int width = GameCanvas.font.stringWidth(name) + 10;
		int x = canvas.getWidth() - width;
		int y = canvas.getHeight() - fullHeight - GameCanvas.font.getHeight() - 8;
		if (messageWidth <= (canvas.getWidth() - 93))
			drawFramedPanel(graphics, 0, y, width, GameCanvas.font.getHeight() + 5, 100, 0, 0, 250, -1, -1,
					2, 2, false);

		int currentC = graphics.getColor();

		if (messageWidth <= (canvas.getWidth() - 93))
			drawOutlinedText(graphics, name, 5, y + 3, 0xe8b767, 0);

		graphics.setColor(currentC);

		x = canvas.getWidth() - cornerWidth;

		if (lines == null)
		{
			// lines is built once per message and message is then set to null, so a new message
			// needs lines set back to null first. The wrap width is twice x less one full-width
			// character.
			lines = MathUtil.wrapText(message, (x * 2) - GameCanvas.font.stringWidth("一"), canvas);
			lineCursor = 0;
			message = null;
			charIndex = 0;
		}

		if (lines == null || lines.length <= 0)
			return;

		// Only the first charIndex characters of the current line are drawn, rewrapped to x and
		// starting 7 pixels into the bar.
		if (charIndex > 0)
		{
			String[] shownLines = MathUtil.wrapText(lines[lineCursor].substring(0, charIndex), x,
					canvas);
			int dy = canvas.getHeight() - fullHeight + 7;
			if (shownLines != null)
			{
				for (int k = 0; k < shownLines.length; k++)
				{
					MathUtil.drawColoredText(canvas, graphics, shownLines[k], 7, dy, 0xffffff);
					dy += GameCanvas.font.getHeight();
				}
			}
		}

		MathUtil.drawTiledFrame(canvas, graphics,
				keyPromptImage,
				canvas.getWidth() - 15,
				canvas.getHeight() - 32, 15, 32,
				(blinkTick / 5) % 2);

		graphics.setColor(currentC);
	}

	/**
	 * Does nothing when manEntries is null. The index goes through indexOfMan before the
	 * lookup.
	 */
	void setManCommand(int manId, String command)
	{
		if (manEntries != null)
		{
			manId = indexOfMan(manId);
			manEntries[manId].command = command;
		}
	}


	void setManValue(int manId, int value)
	{
		if (manEntries != null)
		{
			manId = indexOfMan(manId);
			manEntries[manId].value = value;
		}
	}


	/**
	 * Each layer covers the one before, so the order matters: black fill, backdrop, hotspots,
	 * world, letterbox, spotlight, then the bottom bar.
	 */
	void drawBase(Graphics graphics)
	{
		int color = graphics.getColor();
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		graphics.setColor(color);

		drawBackdrop(graphics);
		if (screenState == 2)
			checkHotspots(graphics);
		drawWorld(graphics);

		if (letterboxShown)
			drawLetterbox(graphics);

		if (spotlightOn)
		{
			int mapWidth = visibleCols * MapData.tileWidth;
			int mapHeight = visibleRows * MapData.tileHeight;
			int ax = (mapWidth - canvas.getWidth()) / 2;
			int ay = (mapHeight - canvas.getHeight()) / 2;

			// The shadow animation is loaded on first use and kept.
			if (spotlightAnim == null)
				spotlightAnim = new Animation("/shadow.ani");

			// Converts the entity's map position to screen space: subtract instance.viewX and
			// instance.viewY, then half the difference between the visible map area and the
			// canvas, then lift it by 20 pixels.
			int x = activeEntity.x - instance.viewX;
			int y = activeEntity.y - instance.viewY;
			x -= ax;
			y -= ay;
			y -= 20;
			Animation.drawFrame(spotlightAnim, graphics, x, y, 0, 0, false);

			// 0x101010 is a near-black grey. The four rectangles cover everything except a 104 by
			// 104 window centred on (x, y), 52 pixels each way.
			graphics.setColor(1052688);
			graphics.fillRect(0, 0, canvas.getWidth(), y - 52);
			graphics.fillRect(0, 0, x - 52, canvas.getHeight());
			graphics.fillRect(0, y + 52, canvas.getWidth(), canvas.getHeight() - (y + 52));
			graphics.fillRect(x + 52, 0, canvas.getWidth() - (x + 52), canvas.getHeight());
		}

		if (screenState == 3)
		{
			if (flashOn)
			{
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			}
			drawBottomBar(graphics);
		}
		else if (cornerDirty)
		{
			MathUtil.drawTiledFrame(canvas, graphics, keyPromptImage,
					(canvas.getWidth() - 15) >> 1, canvas.getHeight() - 32, 15, 32, (blinkTick / 3) % 2);
			cornerDirty = false;
		}

		// Arrows are left out in state 3, where drawBottomBar draws its own corner marker.
		if (screenState != 3)
			drawArrows(graphics, true, true);
	}

    boolean isFlagSet(Vector script) {
		// Element 1 must be a String and the vector must hold at least two elements.
		if (((String) script.elementAt(1)).equals("1")) {return true;}
		return false;
	}
    
    void checkHotspots(Graphics g) {
        // drawX and drawY center the visible tile area on the canvas and are subtracted from world
        // coordinates along with the camera; with 16-pixel tiles and a 120-pixel-wide canvas,
        // drawX = (8*16 - 120) / 2 = 4.
        int drawX = (visibleCols * MapData.tileWidth - canvas.getWidth()) / 2;
        int drawY = (visibleRows * MapData.tileHeight - canvas.getHeight()) / 2;
        // The player's own conditions come first; if they yield a script, playback starts and no
        // zone, NPC or trigger is checked this call.
        if (activeEntity.conditions != null && activeEntity.conditions.size() > 0) {
            activeEntity.applyConditions(resolveConditions(activeEntity.conditions));
            if (activeEntity.script != null && activeEntity.script.size() > 0) {
                actionScript = activeEntity.script;
                startPlayback();
                return;
            }
        }
        int     zoneCount  = zones.size();
        Rect hitBox = Animation.getHitBox(layerFor(activeEntity), activeEntity.action, activeEntity.frame);
        for (int k = 0; k < zoneCount; k++) {
            Zone zone   = (Zone) zones.elementAt(k);
            Vector resolved  = resolveConditions(zone.conditions);
            // Index 3 of a resolved condition vector must hold an integer string, or parseInt
            // throws.
            if(resolved != null && resolved.size() > 4) {
            	int showType = Integer.parseInt((String)resolved.elementAt(3));
            	if (showType > 0) {
            		int xPad = 0;
            		int yPad = 0;
            		int xExtra = 0;
            		int yExtra = 0;
					if (showType == 1) {
						// Alternates 0 and 1 every three ticks (blinkTick 0-2 gives 0, 3-5 gives 1),
						// so the arrow bobs by one pixel.
						int index   = blinkTick / 3 % 2;
						// Adding this to the centering term puts the arrow's bottom on the zone's
						// bottom edge; the other cases use their own transform code and offset to
						// reach the left, top or right edge instead.
						int yOffset = (zone.height - arrowImage.getHeight()) / 2;
						MathUtil.drawRegion(g, arrowImage, 0, 0, arrowImage.getWidth(),
								arrowImage.getHeight(), 0,
								zone.x - instance.viewX - drawX
										+ (zone.width - arrowImage.getWidth()) / 2
										+ xPad + xExtra,
								zone.y - instance.viewY - drawY
										+ (zone.height - arrowImage.getHeight()) / 2
										+ index + yOffset, 0);
					} else if (showType == 4) {
						// Negative, so it cancels the centering and leaves the arrow at the zone's
						// left edge.
						int xOffset = -1 * (zone.width - arrowImage.getWidth()) / 2;
						int index   = blinkTick / 3 % 2;
						MathUtil.drawRegion(g, arrowImage, 0, 0,
								arrowImage.getWidth(), arrowImage
										.getHeight(), 5,
								zone.x - instance.viewX - drawX
										+ (zone.width - arrowImage
												.getWidth()) / 2
										+ index + xOffset,
								zone.y
										- instance.viewY
										- drawY
										+ (zone.height - arrowImage
												.getHeight()) / 2
										+ yPad + yExtra, 0);
					} else if (showType == 2) {
						int yOffset = -1 * (zone.height - arrowImage.getHeight()) / 2;
						int index   = blinkTick / 3 % 2;
						MathUtil.drawRegion(g, arrowImage, 0, 0, arrowImage.getWidth(),
										arrowImage.getHeight(), 3,
								zone.x - instance.viewX
										- drawX
										+ (zone.width - arrowImage
												.getWidth()) / 2
										+ xPad + xExtra,
								zone.y - instance.viewY
										- drawY
										+ (zone.height - arrowImage
												.getHeight()) / 2
										+ index + yOffset, 0);
					} else if (showType == 3) {
						int xOffset = (zone.width - arrowImage.getWidth()) / 2;
						int index   = blinkTick / 3 % 2;
						MathUtil.drawRegion(g, arrowImage, 0, 0,
								arrowImage.getWidth(), arrowImage
										.getHeight(), 6,
								zone.x - instance.viewX - drawX
										+ (zone.width - arrowImage
												.getWidth()) / 2
										+ index + xOffset,
								zone.y
										- instance.viewY
										- drawY
										+ (zone.height - arrowImage
												.getHeight()) / 2
										+ yPad + yExtra, 0);
					}else if(showType == 7){
						int xOffset = (zone.width - 9) / 2;
						int yOffset = (zone.height - 9) / 2;
						// Cycles 0 to 5 every five ticks and only 0 to 2 are drawn, so the 9x9
						// marker plays three frames and then stays hidden for as long.
						int index   = blinkTick / 5 % 6;
						if(index<3){
							MathUtil.drawTiledFrame(canvas, g, shineImage, zone.x - instance.viewX - drawX + xOffset, zone.y
								- instance.viewY - drawY + yOffset, 
								9, 9, index);
						}
					}
            	}              	
            }
            // A facing of "all" matches any direction; otherwise it must equal
            // activeEntity.direction as a decimal string such as "-1" or "2".
            if (zone.facing.equals("all")
                    || zone.facing.equals((new StringBuilder()).append(activeEntity.direction).toString())) {
	            zone.applyConditions(resolveConditions(zone.conditions));
	            if (rectsOverlap(centerX + hitBox.x, centerY + hitBox.y, hitBox.width, hitBox.height, zone.x,
	                    zone.y, zone.width, zone.height)
	                    && zone.script != null && zone.script.size() > 0) {
	                actionScript = zone.script;
	                // A script flagged "1" in element 1 starts at once; otherwise only the key marker
	                // is shown and actionScript is kept for later handling.
	                if(isFlagSet(actionScript)){
	                	startPlayback();
	                }else{
	                	cornerDirty = true;
	                }
	                return;
	            }
            }
        }
	    if (mapSprites != null && mapSprites.length > 0) {
			for (int i = 0; i < mapSprites.length; i++) {
				Sprite npc = mapSprites[i];
				// NPCs recorded through hasKey or hasPair for this map are skipped, as are the
				// player and invisible NPCs; drawWorld hides them the same way.
				if (!hasKey(npc.id)
						&& !hasPair(npc.id, mapId)
						&& npc != activeEntity && npc.visible) {
					Vector resolved = resolveConditions(npc.conditions);
					Rect	 npcBox = Animation.getHitBox(layerFor(npc), npc.action, npc.frame);
                    npc.applyConditions(resolved);
                    if (resolved != null && resolved.size() > 4
                            && ((String) resolved.elementAt(2)).equals("1")) {
                        // widen the NPC's box towards the side it is facing
                        int offset = 20;
                        int dx = 0, dy = 0;
                        // Direction -1 and 1 shift the box along x, 0 and 2 along y, by 20 pixels.
                        switch(npc.direction) {
                            case -1:
                                dx -= offset;
                                break;
                            case 0:
                                dy -= offset;
                                break;
                            case 1:
                                dx += offset;
                                break;
                            case 2:
                                dy += offset;
                                break;
                        }
    					if(rectsOverlap(centerX + hitBox.x, centerY + hitBox.y, hitBox.width, hitBox.height, 
    							npc.x + dx + npcBox.x , npc.y + dy + npcBox.y, npcBox.width + dx, npcBox.height + dy) 
    						&& npc.script != null && npc.script.size() > 0) {
    						actionScript = npc.script;
    						startPlayback();
    						return;
    					}
    				}
					
					// Near test: the player's box grows by 15 pixels on every side, 30 in total
					// per axis.
					if (rectsOverlap(centerX + hitBox.x - 15, centerY + hitBox.y - 15,
							hitBox.width + 30, hitBox.height + 30,
							npc.x
									+ npcBox.x,
							npc.y
									+ npcBox.y,
									npcBox.width, npcBox.height)) {
						      
						// The result is swapped to its opposite (-1 and 1, 0 and 2), so talking
						// starts only when the player faces the NPC; any other value passes
						// through unchanged.
						int neededDirection = directionTo(activeEntity, npc);
						if (neededDirection == -1) {
							neededDirection = 1;
						} else if (neededDirection == 1) {
							neededDirection = -1;
						} else if (neededDirection == 0) {
							neededDirection = 2;
						} else if (neededDirection == 2) {
							neededDirection = 0;
						}
						
						if (activeEntity.direction == neededDirection && npc.script != null
								&& npc.script.size() > 0) {
							
							actionScript = npc.script;
							if(isFlagSet(actionScript)){
								startPlayback();
								return;
							}else{
								cornerDirty = true;
								return;
							}
						}
					}
				}
			}
		}
        // Reached only when no zone or NPC claimed the player, so no earlier script is left
        // pending.
        actionScript = null;
        int chestSize = chests.size();
        for (int t = 0; t < chestSize; t++) {
            TreasureChest trigger = (TreasureChest) chests.elementAt(t);
            // Triggers are tested as fixed 16x16 boxes, the same size drawWorld uses to cull them.
            if (rectsOverlap(centerX + hitBox.x, centerY + hitBox.y, hitBox.width,
                    hitBox.height, trigger.x,
            		trigger.y, 16, 16)) {
            	touchedChest = trigger;
				cornerDirty = true;
				return;
            } 
        }
        // Left null when no trigger overlaps the player.
        touchedChest = null;
    }

    void drawLetterbox(Graphics g) {
        int oldColor = g.getColor();
        g.setColor(0, 0, 0);
        canvas.getWidth();
        g.fillRect(0, 0, canvas.getWidth(), fadeHeight);
        g.fillRect(0, canvas.getHeight() - fadeHeight, canvas.getWidth(), fadeHeight);
        g.setColor(oldColor);
    }

    void drawEffect(Graphics g, Sprite sprite, int x,
	    int y){
		// An effectFrame below 0 means no effect; the icon bobs one pixel every three ticks.
		if(sprite.effectFrame >= 0){
			MathUtil.drawTiledFrame(canvas, g, emotionImage, x, y - GameScreen.blinkTick / 3 % 2, 16, 15, sprite.effectFrame);
			// Only the sprite with id 1 has its effect cleared here, once effectTime passes 30.
			if(sprite.id == 1){
				if(sprite.effectTime > 30){sprite.effectFrame = -1;}
			}
		}
    }
    
	/**
	 * When one array is null the other is returned itself, not a copy; two nulls give null.
	 */
	Sprite[] concat(Sprite[] first, Sprite[] second) {
		if (first == null && second == null) {
			return null;
		}
		if (first == null) {
			return second;
		}
		if (second == null) {
			return first;
		}
		Sprite[] joined = new Sprite[first.length + second.length];
		for (int i = 0; i < first.length; i++) {
			joined[i] = first[i];
		}
		for (int i = first.length; i < second.length + first.length; i++) {
			joined[i] = second[i - first.length];
		}
		return joined;
	}

    void drawWorld(Graphics g) {
        int drawX = (visibleCols * MapData.tileWidth - canvas.getWidth()) / 2;
        int drawY = (visibleRows * MapData.tileHeight - canvas.getHeight()) / 2;
        
        if (chests != null) {
            int trigSize = chests.size();
            for (int i = 0; i < trigSize; i++) {
                TreasureChest trigger = (TreasureChest) chests.elementAt(i);
                int triggerX = trigger.x;
                int triggerY = trigger.y;
                // Skips triggers whose 16x16 box lies wholly outside the view.
                if (triggerX + 16 > instance.viewX + drawX
                        && triggerX < instance.viewX + drawX + canvas.getWidth()
                        && triggerY + 16 > instance.viewY + drawY
                        && triggerY < instance.viewY + drawY + canvas.getHeight()) {
                    // State 0 always shows frame 0; any other state alternates frames 0 and 1
                    // every five ticks.
                    if (trigger.state == 0) {
                    	MathUtil.drawTiledFrame(canvas, g, boxImage, triggerX - instance.viewX - drawX,
                        triggerY - instance.viewY - drawY, 15, 18, 0);
                    }else {
                    	MathUtil.drawTiledFrame(canvas, g, boxImage, triggerX - instance.viewX - drawX,
                        triggerY - instance.viewY - drawY, 15, 18, GameScreen.blinkTick / 5 % 2);
                    }
                }
            }
        }

        if (GameCanvas.debug) {
            int zoneCount = zones.size();
            for (int i = 0; i < zoneCount; i++) {
                Zone zone = (Zone) zones.elementAt(i);
                g.setColor(0, 0, 255);
                g.drawRect(zone.x - instance.viewX - drawX, zone.y
                        - instance.viewY - drawY, zone.width, zone.height);
            }
        }
        if (mapSprites != null) {
            // animatedObjects and then the followers entries are appended to all before sorting,
            // so all of them are depth-ordered together.
            Sprite[] all = concat(mapSprites, animatedObjects);
            int aniSize = followers.size();
			if(aniSize > 0 ){
				Sprite[] animationSprites = new Sprite[aniSize];
				followers.copyInto(animationSprites);
				all = concat(all, animationSprites);
			}
            // Drawing in ascending y puts lower sprites on top of higher ones.
            Sprite[] sorted = sortByDepth(all);
            int count = sorted.length;
            for (int j = 0; j < count; j++) {
                Sprite sprite = sorted[j];
                // Hidden ids are skipped unless isFollower accepts the sprite.
                if (!isFollower(sprite)
                        && (hasKey(sprite.id) || hasPair(sprite.id, mapId))) {
                    continue;
                }
                int spriteX = sprite.x;
                int spriteY = sprite.y;
                Animation anim = layerFor(sprite);
                if(anim != null){
	                Animation.getHitBox(anim,
	                        sprite.action,
	                        sprite.frame);
	                int[] frameSize = Animation.frameSize(anim, sprite.action,
	                        sprite.frame);
	                // Width and height are applied on both sides of the anchor, so the cull allows
	                // for any anchor within the frame.
	                if (spriteX + frameSize[0] > instance.viewX + drawX
	                		&& spriteX - frameSize[0] < instance.viewX + drawX + canvas.getWidth()
	                		&& spriteY + frameSize[1] > instance.viewY + drawY
	                		&& spriteY - frameSize[1] < instance.viewY + drawY + canvas.getHeight()) {
	                    int dx = 0;
	                    int dy = 0;
	                    // these sprites shake along with the backdrop
                    	if(sprite.id > 100){
                    		dx = quakeX;
                    		dy = quakeY;
                    	}
						// Kind 10 draws the flash animation instead of its own, even when not
						// visible; a flashFrame of -1 is first set to 0.
						if(sprite.kind == 10){
							if(sprite.flashFrame == -1){
								sprite.flashFrame = 0;
							}
							Animation.drawFrame(getFlashAnimation(), g, spriteX - instance.viewX - drawX + dx,
                                    spriteY - instance.viewY - drawY + dy,0,
                                    sprite.flashFrame,false);
						}else{
	                        if (sprite.visible) {
	                            Animation.drawFrame(anim, g, spriteX - instance.viewX - drawX + dx,
	                                    spriteY - instance.viewY - drawY + dy,
	                                    sprite.action,
	                                    sprite.frame, MathUtil
	                                            .isNone(sprite.direction));
	                        }
						}
                        if (sprite.visible) {
                            Vector row = resolveConditions(sprite.conditions);
                            if (row != null) {
                            	// This vector's element 3 must parse as an integer.
                            	int showType = Integer.parseInt((String)row.elementAt(3));
                            	if(showType > 0){
		                            int[] spriteSize = Animation.frameSize(anim,
		                                    sprite.action,
		                                    sprite.frame);
		
		                            if (sprite.x + spriteSize[0] + 10 > instance.viewX + drawX
		                                    && sprite.x - spriteSize[0] - 10 < instance.viewX + drawX + canvas.getWidth()
		                                    && sprite.y + spriteSize[1] + 16 > instance.viewY + drawY
		                                    && sprite.y - spriteSize[1] - 16 < instance.viewY + drawY + canvas.getHeight()) {
		                                int index = 0;
		                                if (showType == 5) {
		                                	index = 0;
		                                } else if (showType == 6) {
		                                	index = 1;
		                                }
		                                // The mark sits 16 pixels above the sprite's height,
		                                // capped at 40: a 60-pixel sprite gets its mark 56 pixels
		                                // above y.
		                                MathUtil.drawTiledFrame(canvas, g, badgeImage, sprite.x
		                                        - 5 - instance.viewX - drawX, sprite.y
		                                        - (spriteSize[1] <= 40 ? spriteSize[1] : 40) - 16 - instance.viewY - drawY
		                                        - GameScreen.blinkTick / 3 % 2, 10, 16,
		                                        index);
		                            }
                            	}
                            }
                            drawEffect(g, sprite, spriteX - instance.viewX - drawX + dx - 8, spriteY
                                    - instance.viewY - drawY + dy - 40);
                        }
                    }
                }
            }
        }
    }
    
    Animation layerFor(Sprite sprite) {
        return getLayer(layerIndexOf(sprite.id)).animation;
    }

    /** The index in layers of the walker animation that man.txt gives man id (@mapManID). */
    int layerIndexOf(int manId) {
        int mapManId = mapManIdOf(manId);
        for (int i = 0; i < layers.length; i++) {
            if (layers[i].id == mapManId) {
                return i;
            }
        }
        return 0;
    }
    
    /**
     * Insertion sort on y; a sprite goes before the first one with equal or greater y, so ties
     * come out in reverse input order. A null input is returned as is.
     */
    Sprite[] sortByDepth(Sprite[] sprites) {
        if (sprites == null) {
            return sprites;
        }
        int len = sprites.length;
        Vector sorted = new Vector();
        for (int j = 0; j < len; j++) {
            Sprite sprite = sprites[j];
            int sortedCount = sorted.size();
            boolean inserted = false;
            for (int k = 0; k < sortedCount; k++) {
                Sprite placed = (Sprite) sorted.elementAt(k);
                if (sprite.y <= placed.y) {
                    sorted.insertElementAt(sprite, k);
                    inserted = true;
                    break;
                }
                placed = null;
            }
            if (!inserted) {
                sorted.addElement(sprite);
            }
            sprite = null;
        }
        Sprite[] result = new Sprite[sorted.size()];
        sorted.copyInto(result);
        return result;
    }

    /**
     * Same ordering as sortByDepth; returns a new vector and leaves sprites unchanged.
     */
    Vector sortedCopy(Vector sprites) {
        Vector sorted = new Vector();
        int len = sprites.size();
        for (int j = 0; j < len; j++) {
            Sprite sprite = (Sprite) sprites.elementAt(j);
            int sortedCount = sorted.size();
            boolean inserted = false;
            for (int k = 0; k < sortedCount; k++) {
                Sprite placed = (Sprite) sorted.elementAt(k);
                if (sprite.y <= placed.y) {
                    sorted.insertElementAt(sprite, k);
                    inserted = true;
                    break;
                }
                placed = null;
            }
            if (!inserted) {
                sorted.addElement(sprite);
            }
            sprite = null;
        }
        return sorted;
    }

    /**
     * The backdrop image wraps at column cropX and row cropY; with viewCols 10, cropX
     * 3 and 16-pixel tiles, source x 48-160 is drawn first and source x 0-48 goes at screen x 112.
     */
    void drawBackdrop(Graphics graphics) {
        int shakeDx = 0;
        int shakeDy = 0;
        if (quaking) {
            // Each offset is a random sign times randomInt(rnd, 3). They are kept in fields so
            // sprites with id above 100 shake by the same amount.
            quakeX = (MathUtil.randomInt(random, 2) == 0 ? 1 : -1) * MathUtil.randomInt(random, 3);
            quakeY = (MathUtil.randomInt(random, 2) == 0 ? 1 : -1) * MathUtil.randomInt(random, 3);
            shakeDx = quakeX;
            shakeDy = quakeY;
        }
        if (cropX == 0 && cropY == 0) {
            graphics.drawImage(mapImage, backdropX + shakeDx, backdropY + shakeDy, 0);
        } else if (cropX != 0 && cropY == 0) {
            drawImageClipped(graphics, mapImage, backdropX + shakeDx, backdropY + shakeDy,
                    cropX * MapData.tileWidth, 0,
                    (viewCols - cropX) * MapData.tileWidth, viewRows
                            * MapData.tileHeight);// 左半边

            drawImageClipped(graphics, mapImage, backdropX + shakeDx
                    + (viewCols - cropX) * MapData.tileWidth, backdropY + shakeDy,
                    0, 0, cropX * MapData.tileWidth, viewRows * MapData.tileHeight);// 右半边
        } else if (cropX == 0 && cropY != 0) {
            drawImageClipped(graphics, mapImage, backdropX + shakeDx, backdropY + shakeDy, 0,
                    cropY * MapData.tileHeight, viewCols * MapData.tileWidth,
                    (viewRows - cropY) * MapData.tileHeight);// 上半边

            drawImageClipped(graphics, mapImage, backdropX + shakeDx, backdropY + shakeDy
                    + (viewRows - cropY) * MapData.tileHeight, 0, 0, viewCols
                    * MapData.tileWidth, cropY * MapData.tileHeight);// 下半边
        } else {

            drawImageClipped(graphics, mapImage, backdropX + shakeDx, backdropY + shakeDy,
                    cropX * MapData.tileWidth, cropY * MapData.tileHeight,
                    (viewCols - cropX) * MapData.tileWidth,
                    (viewRows - cropY) * MapData.tileHeight);

            drawImageClipped(graphics, mapImage, backdropX + shakeDx, backdropY + shakeDy
                    + (viewRows - cropY) * MapData.tileHeight, cropX
                    * MapData.tileWidth, 0, (viewCols - cropX)
                    * MapData.tileWidth, cropY * MapData.tileHeight);

            drawImageClipped(graphics, mapImage, backdropX + shakeDx
                    + (viewCols - cropX) * MapData.tileWidth, backdropY + shakeDy,
                    0, cropY * MapData.tileHeight, cropX * MapData.tileWidth,
                    (viewRows - cropY) * MapData.tileHeight);

            drawImageClipped(graphics, mapImage, backdropX + shakeDx
                    + (viewCols - cropX) * MapData.tileWidth, backdropY + shakeDy
                    + (viewRows - cropY) * MapData.tileHeight, 0, 0, cropX
                    * MapData.tileWidth, cropY * MapData.tileHeight);
        }

    }

    public static void drawImageClipped(Graphics g, Image image, int x,
            int y, int clipX, int clipY, int clipWidth,
            int clipHeight) {
        // Only the source rectangle at clipX, clipY shows, drawn at x, y.
        g.setClip(x, y, clipWidth, clipHeight);
        g.drawImage(image, x - clipX, y - clipY, 0);
        // Resets to the full canvas rather than the previous clip, so any clip a caller set is
        // lost.
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    public void release() {
        map.clear();
        mapImage = null;
        messageLines = null;
        noticeQueue = null;
        noticeText = null;
        noticeLines = null;
        portraitImage = null;
    }

    void releaseSprites() {
        // Requires layers to be non-null; every slot's animation is cleared, loaded or not.
        for (int i = 0; i < layers.length; i++) {
            if (layers[i].animation != null) {
                Animation.release(layers[i].animation);
            }
            layers[i].animation = null;
        }
        System.gc();
    }

    public void reset() {
        map.clear();
        mapImage = null;
        messageLines = null;
        noticeQueue = null;
        noticeText = null;
        noticeLines = null;
        actedMarkImage = null;
        expIcon = null;
        keyPromptImage = null;
        selectImage = null;
        boxImage = null;
        emotionImage = null;
        digitsImage = null;
        moneyIcon = null;
        stateStack.removeAllElements();
        mapSprites = null;
        animatedObjects = null;
        if (zones != null) {
        	zones.removeAllElements();
        }
        if (actionScript != null) {
        	// Empties the script vector itself, which is also the script held by the player, zone
        	// or NPC it came from.
        	actionScript.removeAllElements();
        }
        currentStep = null;
        currentCommand = null;
        routeQueue = null;
        vetHero.removeAllElements();
        vetManA.removeAllElements();
        vetManB.removeAllElements();
        activeEntity = null;
        if (chests != null) {
        	chests.removeAllElements();
        }
        releaseSprites();
        gridMap = null;
        mapName = "";
        if (mainQuests != null) {
        	mainQuests.removeAllElements();
        }
        if (sideQuests != null) {
        	sideQuests.removeAllElements();
        }
        if (deadList != null) {
        	deadList.removeAllElements();
        }
        if (flagKeys != null) {
        	flagKeys.removeAllElements();
        }
        if (cellLinkRecords != null) {
        	cellLinkRecords.removeAllElements();
        }
        if (flagPairs != null) {
        	flagPairs.removeAllElements();
        }
        if (messages2 != null) {
        	messages2.removeAllElements();
        }
        blockKeys = "";
        vetTemp = null;
        vetTemp2 = null;
        strtemps = null;
        // Every entry of buckets must be non-null.
        for (int i = 0; i < buckets.length; i++) {
            buckets[i].removeAllElements();
        }
    }

    public void showNotify() {}

    void startBattle() {
        // The current state is saved in defaultState before the switch to state 33.
        defaultState = screenState;
        waitCount = 0;
        moveCount = 0;
        screenState = 33;
    }

    void applyNextState() {
        // -99 means no pending state.
        if (nextState != -99) {
            screenState = nextState;
        }
    }

    void onIdle() {}

    /**
     * Returns false only while the current batch still has busy units.
     */
    boolean advanceQueue() {
        // The first batch is only fetched here; runActions is called only for the batches fetched
        // after it.
        if (currentStep == null) {
            currentStep = nextActions();
            return true;
        }
        if (isBatchDone(currentStep)) {
            if (actionScript != null && scriptIndex < actionScript.size()) {
                currentStep = null;
                currentStep = nextActions();
                runActions(currentStep);
                return true;
            }
            actionScript = null;
            currentStep = null;
            finishScript();
            return true;
        }
        return false;
    }

    // The script has run out: back to the state startPlayback left.
    void finishScript() {
        popState();
    }

    boolean isBatchDone(Vector batch) {
        // Null counts as not done; an empty batch counts as done.
        if (batch == null) {
            return false;
        }
        int size = batch.size();
        boolean done = true;
        for (int i = 0; i < size; i++) {
            if (((ScriptCommand) batch.elementAt(i)).running) {
                done = false;
            }
        }
        return done;
    }

    void scrollMarquee(GameCanvas gameCanvas) {
        GameCanvas.marqueeX--;
        // Once the text is fully off the left edge it restarts at the right: with an 80-pixel
        // string, x = -81 resets to the canvas width.
        if (GameCanvas.marqueeX < -1 * GameCanvas.font.stringWidth(GameCanvas.marqueeText)) {
            GameCanvas.marqueeX = gameCanvas.getWidth();
        }
    }

    void drawMarquee(Graphics g) {
        int oldColor = g.getColor();
        g.setColor(255, 255, 255);
        // 16777215 is 0xFFFFFF, white, matching the color set above.
        drawOutlinedText(g, GameCanvas.marqueeText, GameCanvas.marqueeX, 4, 16777215, 0);
        g.setColor(oldColor);
    }

    void tryRandomBattle() {
        if (encounterSlots == null) {return;}
        if (encounterSlots.size() <= 0) {return;}
        // Needs a non-empty encounterSlots and moveCount of at least eventTimer (120); after that, each
        // call has a 1 in 26 chance.
        if (moveCount >= eventTimer && MathUtil.randomInt(random, 26) == 0) {
            startBattle();
        }
    }
    
    boolean hasAliveHero() {
        int heroCount = vetHero.size();
        for (int i = 0; i < heroCount; i++) {
            if (((BattleUnit) vetHero.elementAt(i)).alive) {
                return true;
            }
        }
        return false;
    }
    
    void offerNextRecruit() {
        // Only state 2 dequeues heroes.
        if (screenState != 2) {return;}
        
        int size = recruitQueue.size();
        // Cleared on every call in state 2, even when the queue is empty.
        offeredRecruit = null;
        if (size > 0) {
        	// First in, first out: the head of the queue is removed before its conversation
        	// begins.
        	BattleUnit recruit = (BattleUnit) recruitQueue.elementAt(0);
            recruitQueue.removeElementAt(0);
            offerRecruit(recruit);
            recruit = null;
        }
    }

	void offerRecruit(BattleUnit hero)
	{
		offeredRecruit = hero;
		offeredRecruit.damage = 0;
		
		for (int i = 0 ; i < offeredRecruit.equips.length ; i++ ) 
		{
			offeredRecruit.equips[i] = null;
		}
		
		BattleUnit.resetAction(offeredRecruit);
		
		offeredRecruit.alive = true;
		offeredRecruit.state = 0;

		
		// A cost of 0 selects the free-offer text.
		int cost = BattleUnit.getDefaultRate(offeredRecruit.monsterId,this);
		
		if (cost == 0)
		{
			showConfirm(cardName(offeredRecruit,true) + " 非常仰慕您，希望能无条件听从您的调遣，是否需要他？");
		}
		else
		{
			showConfirm(cardName(offeredRecruit,true) + " 非常仰慕您，希望能听从您的调遣，但是他要求得到 "+cost+" 金币，是否需要他？");
		}
			
	}
	
	/**
	 * Offers at most one queued recruit per tick, oldest first, and only in state 2.
	 */
	void offerPendingRecruit()
	{
		if (screenState != 2)
		{
			return;
		}
		
		if (recruitQueue.size()>0)
		{
			BattleUnit recruit = (BattleUnit)recruitQueue.elementAt(0);
			offerRecruit(recruit);
			recruit = null;
			recruitQueue.removeElementAt(0);
		}
	}
	
	
	void updateScrollText()
	{
		textY -= 2;
		int lineHeight = GameCanvas.font.getHeight();
		// Scrolling ends once every line is above the top. Example: 5 lines at 12 px need textY
		// below -60, which from 208 takes 135 ticks.
		if (textY<-1*textLines.length*lineHeight)
		{
			closePage();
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
			if ( animatedObjects[i].frameTick >= Animation.frameDuration(animation, animatedObjects[i].action, animatedObjects[i].frame) ) 
			{
				animatedObjects[i].frameTick = 0;
				animatedObjects[i].frame ++ ;
				if (animatedObjects[i].frame >= Animation.frameCount(animation, animatedObjects[i].action)) 
				{
					animatedObjects[i].frame = 0;
				}
			}	
			animation = null;
		}		
	}
	
	void advanceGridTransition()
	{
		this.transitionStep +=2;
		if ( this.transitionStep > 30 ) 
		{
			finishTransition();
		}
	}
	/**
	 * transitionStep is shared static state and is capped at half the screen width.
	 */
	void advanceSideBarTransition()
	{
		this.transitionStep +=10;
		if ( this.transitionStep > (canvas.getWidth()/2)  ) 
		{
			this.transitionStep = (canvas.getWidth()/2);
			finishTransition();
		}
	}
	
	void advanceColumnTransition()
	{
		this.transitionStep +=2   ;
		if ( this.transitionStep > 20  ) 
		{
			finishTransition();
		}
	}
	
	
	void updateTransition()
	{
		switch (GameScreen.transitionMode) {
		case 2:
			advanceColumnTransition();
			break;
		case 0:
		case 1:
			advanceGridTransition();
			break;
		case 3:
			advanceSideBarTransition();
			break;
		default:
			break;
		}
	}

	public void update() 
	{
		// Keeps blinkTick within 0 to 999.
		blinkTick ++;
		if (blinkTick >= 1000) 
		{
			blinkTick = 0;
		}
		
		applyNextState();
		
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
					 tryRandomBattle();
				}
				scrollMarquee(canvas);
				updateSprites();
				offerNextRecruit();
				offerPendingRecruit();
				updateAnimations();
				break;			
			case 3:			
				updateSpeech();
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
				stepCameraMove(cameraSpeed);
				break;
			case 10:
				pauseTicks --;
				if (pauseTicks < 0) 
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
				transitionStep ++;
				if (transitionStep > 5) 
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
				canvas.frameDelay = 20;
				getBattleScene().updateState();
				battleScene = null;
				break;
			case 20:
				characterScreen.updateAnimation();
				break;
			case 31:
			case 32:
			{
				int activateFirst = 0;
				if (screenState == 32)
				{
					activateFirst = 1;
				}
				
				// State 31 drops pending notices and, unless busy is set, restores every battle
				// unit. State 32 activates the first unit when no hero is alive, so units must not
				// be empty.
				if (screenState == 31)
				{
					
					this.noticeText = null;
					this.noticeQueue = null;
					this.noticeLines  = null;
					if (!busy) 
					{
						int unitCount = battleEnemies.size();
						for (int i = 0 ; i < unitCount  ; i++) 
						{
							BattleUnit enemy = (BattleUnit)this.battleEnemies.elementAt(i);
							BattleUnit.releaseCache(enemy.monsterId);
							enemy = null;							
						}
					}
				}

				endBattle();
				if (activateFirst != 0 && (!hasAliveHero())) 
				{
					BattleUnit first = (BattleUnit)units.elementAt(0);
					first.alive = true;
					first.state = 1;
					first = null;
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
				canvas.frameDelay = 20;
				getBattleScene().tickTimers();
				battleScene = null;
				break;
			case 35:
				getBattleScene().selectNextActor();
				battleScene = null;
				break;
			case 36:
				getBattleScene().tryEvolve();
				battleScene = null;
				break;
			case 72:
				WorldMap.currentMap.update();
				if (WorldMap.mapMode == WorldMap.MODE_TOWN && WorldMap.currentMap!=null && WorldMap.currentMap.confirmed)
				{
					tryRandomBattle();
				}
				break;
			case 86:
				updateSprites();
				break;
			case 91:
				updateScrollText();
				return;
			case 96:
				updateTransition();
				break;
			case 101:
				advanceScriptAnimation();
				break;
			case 103:
				getBattleScene().advanceFrame();
				break;
			default:
				break;
		}	
		recordMoveHistory  ();
		
		if (busy || currentStep == null || currentStep.size()<=0 )
		{
			updateNoticeLine();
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

	void openTownMap(ScriptCommand command, int place)
	{
		if (command == null)
		{
			stateStack.addElement(String.valueOf(screenState).concat("@0"));
		}
		else
		{
			currentCommand = command;
		}
		map.releaseTileset();
		screenState = 72;
		WorldMap.open(this, place, mapId, WorldMap.MODE_TOWN, -1, screenState);
	}
	
	/**
	 * With a callback, a delay of 60 is passed; otherwise -1.
	 */
	void openWorldMap(ScriptCommand command, int place)
	{
		int delay = -1;
		if (command == null)
		{
			stateStack.addElement(String.valueOf(screenState).concat("@0"));
		}
		else
		{
			currentCommand = command;
			delay = 60;
		}
		map.releaseTileset();
		screenState = 72;
		WorldMap.open(this, place, mapId, WorldMap.MODE_WORLD, delay, screenState);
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
	
	void moveTo(int x, int y, ScriptCommand command)
	{
		if (command == null)
		{
			stateStack.addElement(String.valueOf(screenState).concat("@0"));
			cameraSpeed = moveSpeed;
		}
		else
		{
			currentCommand = command;
			// A speed of 0 would never move, so it falls back to moveSpeed.
			cameraSpeed = ((CameraMove)command).speed;
			if (cameraSpeed == 0)
			{
				cameraSpeed = moveSpeed;
			}
		}
		
		// either move to the active entity or to the given point
		if (command != null && ((CameraMove)command).toEntity)
		{
			cameraTargetX = activeEntity.x;
			cameraTargetY = activeEntity.y;
		}
		else
		{
			cameraTargetX = x;
			cameraTargetY = y;
		}
		screenState = 9;
	}
	
	/**
	 * step is the distance per tick, taken from the move's speed or moveSpeed. Arrival with
	 * a callback goes to state 4 and advances the queue; without one, the saved state is popped.
	 */
	void stepCameraMove(int step)
	{
		if (centerX == cameraTargetX && centerY == cameraTargetY)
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
		if (Math.abs(cameraTargetX - centerX) < step && cameraTargetX - centerX != 0)
		{
			if (centerX < cameraTargetX)
			{
				scrollRight(Math.abs(cameraTargetX - centerX));
			}
			else
			{
				scrollLeft(Math.abs(cameraTargetX - centerX));
			}
		}
		if (Math.abs(cameraTargetY - centerY) < step && cameraTargetY - centerY != 0)
		{
			if (centerY < cameraTargetY)
			{
				scrollDown(Math.abs(cameraTargetY - centerY));
			}
			else
			{
				scrollUp(Math.abs(cameraTargetY - centerY));
			}
		}
		
		if (centerX < cameraTargetX)
		{
			scrollRight(step);
		}
		else if (centerX > cameraTargetX)
		{
			scrollLeft(step);
		}
		if (centerY < cameraTargetY)
		{
			scrollDown(step);
		}
		else if (centerY > cameraTargetY)
		{
			scrollUp(step);
		}
	}
	
	void showNotice(String text)
	{
		if (noticeQueue == null)
		{
			noticeQueue = new Vector();
			noticeQueue.addElement(text);
		}
		else
		{
			noticeQueue.addElement(text);
		}
		noticeShown = true;
	}
	
	void showChoice(String text, String[] menuLabels, ScriptCommand command)
	{
		if (command != null)
		{
			currentCommand = command;
		}
		else if (command == null && screenState != 12)
		{
			stateStack.addElement(String.valueOf(screenState).concat("@0"));
		}
		messageText = null;
		messageLines = null;
		this.menuLabels = null;
		setFade(0, 0, 200);
		messageText = text;
		this.menuLabels = menuLabels;
		choiceCursor = 0;
		screenState = 12;
	}
	
	void showMessageToMap(String text, ScriptCommand command)
	{
		showMessage(text, command);
		returnToMap = true;
	}
	
	/**
	 * Only the first message of a burst pushes the current state. Later calls just append to the
	 * queue. No push happens when a callback owns the step or when already in state 7.
	 */
	static void showMessage(String text, ScriptCommand command)
	{
		if (command != null)
		{
			currentCommand = command;
		}
		returnToMap = false;
		messageText = null;
		setFade(0, 0, 200);
		if (messageQueue == null)
		{
			messageQueue = new Vector();
			messageLines = null;
			if (command == null && screenState != 7)
			{
				stateStack.addElement(String.valueOf(screenState).concat("@0"));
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
	 * The first queued notice becomes noticeText. Once noticeTimer is not 999 and reaches 25, the line is
	 * dropped; negative values count up by 2. Because 999 is exempt from that test, a fresh line
	 * at 999 steps to 1000 and is dropped on the following tick.
	 */
	void updateNoticeLine()
	{
		if (noticeText == null && noticeQueue == null)
		{
			return;
		}
		if (noticeText == null)
		{
			if (noticeQueue.size() > 0)
			{
				noticeText = (String)noticeQueue.elementAt(0);
				noticeTimer = 999;
				noticeQueue.removeElementAt(0);
			}
			else
			{
				noticeQueue = null;
				noticeText = null;
				noticeLines = null;
				noticeShown = false;
				noticeTimer = 999;
			}
		}
		else if (noticeTimer != 999 && noticeTimer >= 25)
		{
			noticeText = null;
			noticeLines = null;
			noticeTimer = 999;
		}
		else if (noticeTimer < 0)
		{
			noticeTimer += 2;
		}
		else
		{
			noticeTimer++;
		}
	}
	
	static void advanceMessageQueue()
	{
		if (messageText == null)
		{
			if (messageQueue != null && messageQueue.size() > 0)
			{
				messageText = (String)messageQueue.elementAt(0);
				setFade(0, 0, 200);
				messageQueue.removeElementAt(0);
				messageLines = null;
			}
			else
			{
				messageQueue = null;
				messageText = null;
				messageLines = null;
				popState();
			}
		}
		else if (isFadeComplete())
		{
			pauseCounter++;
			if (pauseCounter >= 25)
			{
				messageText = null;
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
		if (messageText == null)
		{
			if (messageQueue != null && messageQueue.size() > 0)
			{
				messageText = (String)messageQueue.elementAt(0);
				setFade(0, 0, 200);
				messageQueue.removeElementAt(0);
				messageLines = null;
			}
			else
			{
				messageQueue = null;
				messageText = null;
				messageLines = null;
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
				messageText = null;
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

		if (mapSprites != null && mapSprites.length > 0) 
		{
			for (int index = 0; index < mapSprites.length; index++) 
			{
				Sprite entity = mapSprites[index];
				// Objects in state 3 or above are updated only in state 2.
				if ((entity.state < 3) || screenState == 2) 
				{
					Sprite.update(entity);
				}
				entity = null;

			}
		}
		
		if (buffs != null) 
		{
			int buffCount = buffs.size();
			for (int index = 0; index < buffCount; index++) 
			{
				Object buff = buffs.elementAt(index);
				buff = null;
			}
		}

		
	}
	
	/**
	 * currentCommand is cleared only when it is the unit being released.
	 */
	void releaseCallback(ScriptCommand command)
	{
		if (command != null) 
		{
			command.running = false;
			if (command == currentCommand) 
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
				letterboxShown = false;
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
	void updateSpeech()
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
			if (speaker != null) {
				Sprite.setState(speaker, -1);
			}

			flashOn = false;
			
			return;
		}
		
		int lineLength = lines[lineCursor].length();
		if (charIndex != lineLength || charTick <= 99) 
		{
			if (charTick == 99) 
			{
				charIndex = lineLength;
				charTick = 0;
				if (charIndex >= lineLength) 
				{
					lineCursor ++;
					charIndex = 0;
					if (lineCursor >= lines.length) 
					{
						lines = null;
						if (speaker != null) {
							Sprite.setState(speaker, -1);
						}
						if (currentCommand != null) 
						{
							releaseCallback(currentCommand);
		
							speaker = null;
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
					charIndex = lineLength;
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
		if (charIndex > lineLength) 
		{
			charIndex--;
		}
	}
	
	

	/**
	 * Overlay states are chosen by the saved state underneath, not by screenState. States 72 and
	 * 99 require WorldMap.currentMap to be non-null.
	 */
	void paintState (Graphics g)
	{
		int stateId = GameScreen.currentStateId();
		switch (stateId) {
		case 16:
		case 17:			
		case 18:
		case 19:		
			if (battleBackgroundImage != null) 
			{
				getBattleScene().paintField(g);
				battleScene = null;
			}
			else if (WorldMap.currentMap != null)
			{
				if (WorldMap.currentMap.mapImage != null)
				{
					WorldMap.currentMap.drawMap(g);
				}
			}
			else {
				g.setColor(0);
				g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			}
			return;
		case 21:
			if (menu != null) {
				menu.paintScreen(g);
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
			WorldMap.currentMap.drawMap(g);
			return;			
				
		}
		
		if (attackFrame != null) 
		{
			getBattleScene().paintField(g);
			battleScene = null;
		}
		else
		{
		
			if (this.mapImage == null && stateId == 2) 
			{
				WorldMap.currentMap.drawMap(g);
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
		if (GameScreen.stateStack.size() == 0) 
		{
			return 2;
		}
		String log = (String)GameScreen.stateStack.elementAt(GameScreen.stateStack.size()-1);
		
		int at = log.indexOf("@", 0);
		
		int result = Integer.parseInt( log.substring(0,at));
		
		log = null;
		return result;
	}

	
	
	/**
	 * Pops the top "state@flag" entry and returns to the state written before the '@'. With an
	 * empty stack the stage is reset instead.
	 */
	static void popState() {
		if (GameScreen.stateStack.size() == 0) 
		{
			resetStage();
		}
		else
		{
			String top = (String)GameScreen.stateStack.elementAt (GameScreen.stateStack.size()-1);
			GameScreen.stateStack.removeElementAt(GameScreen.stateStack.size()-1);
			int at = top.indexOf("@", 0);
			String stateText = top.substring(0, at);
			String flag = top.substring(at + 1, top.length());
			
			if ( ! flag.equals("1")) 
			{
				GameScreen.screenState = Integer.parseInt( stateText );
			}
		}
	}

	
	void loadMap(String mapName,int mapKind,int xLoc,int yLoc)
	{
		try 
		{
			map.load(mapName,mapKind);
			
			// Display size
			final int dispWidth = canvas.getWidth();
			final int dispHeight = canvas.getHeight();
			
			// How many tiles fit on the screen
			int screenCols = dispWidth / MapData.tileWidth;
			if ((dispWidth % MapData.tileWidth) > 0) 
			{
				screenCols++;
			}

			int screenRows = dispHeight / MapData.tileHeight;
			if ((dispHeight % MapData.tileHeight) > 0) 
			{
				screenRows++;
			}
			
			// Whole map fits on the screen?
			if ((screenCols > (map.cols-2))) 
			{
				visibleCols = (map.cols-2) ;
				viewCols = map.cols;
			} else {
				// need to scroll

				visibleCols = (screenCols);
				viewCols = visibleCols+2;  
			}
			if ((screenRows>(map.rows-2))) 
			{
				visibleRows = (map.rows-2) ;
				viewRows = map.rows;
			}
			else
			{
				visibleRows = screenRows;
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
				this.centerX = ( (map.cols* MapData.tileWidth) / 2) + 1*MapData.tileWidth;
				if ( (map.cols   % 2) != 0) 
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
				this.centerY = ( (map.rows* MapData.tileHeight) / 2)  ;
				if ( (map.rows  % 2) != 0) 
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
			this.topRow = (this.centerY/MapData.tileHeight) - (this.viewRows/2);
			
			
			// A map larger than the image keeps a one-tile border, so scrollCol stays in
			// 1..cols-viewCols-1. Example: 30 columns and viewCols 12 allow 1 to 17.
			if (viewCols < map.cols) 
			{
				if (scrollCol < 1) 
				{
					scrollCol = 1;
				}
				else if (scrollCol  > (map.cols -viewCols-1)) 
				{
					scrollCol  = (map.cols -viewCols-1);
				}
			}
			else
			{
				if (scrollCol < 0) 
				{
					scrollCol = 0;
				}
				else if (scrollCol  > (map.cols -viewCols)) 
				{
					scrollCol  = (map.cols -viewCols);
				}			
			}
			
			
			if (viewRows <  map.rows) 
			{
				if (topRow <1) 
				{
					topRow = 1;
				}
				else if (topRow  > (map.rows - viewRows-1)) 
				{
					topRow  = (map.rows - viewRows-1);
				}
			}
			else
			{
				if (topRow <0) 
				{
					topRow = 0;
				}
				else if (topRow  > (map.rows - viewRows)) 
				{
					topRow  = (map.rows - viewRows);
				}			
			}
			
			
			renderMap(true);

			
			int viewLeft = centerX -  visibleCols*MapData.tileWidth /2;
			int viewTop = centerY -  visibleRows*MapData.tileHeight /2;
			

			if (viewLeft <= MapData.tileWidth  ) 
			{
				this.backdropX = -1*(visibleCols*MapData.tileWidth-canvas.getWidth())/2;
			}
			else if (viewLeft >= map.cols*MapData.tileWidth-visibleCols*MapData.tileWidth-MapData.tileWidth) 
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
			
			if (viewTop <= MapData.tileHeight  ) 
			{
				this.backdropY = -1*(visibleRows*MapData.tileHeight-canvas.getHeight())/2;
			}
			else if (viewTop >= map.rows* MapData.tileHeight -visibleRows*MapData.tileHeight-MapData.tileHeight ) {
				this.backdropY = -1*((viewRows*MapData.tileHeight-canvas.getHeight())-(visibleRows*MapData.tileHeight-canvas.getHeight())/2);
			}
			else {
				this.backdropY = -1*( (viewRows*MapData.tileHeight-canvas.getHeight()) >> 1);
				
				if (viewRows % 2 != 0) 
				{
					this.backdropY += MapData.tileHeight  / 2;				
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
				if ((col+this.scrollCol<map.cols) && (row+topRow<map.rows)) 
				{
					x = col* MapData.tileWidth;
					y = row* MapData.tileHeight;
					
					map.drawTile(g,x,y,col + scrollCol , row + topRow );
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
	void scrollMapColumnRight(int newCol)
	{
		this.scrollCol = newCol;
		MapData tm = this.map;
		int row=0,x=0,y=0;
		Graphics g = this.mapImage.getGraphics();
		int i = 0;
		
		for( i = 0; i < 1 ; i ++){
			x = this.cropX * MapData.tileWidth;
			
			// Rows are rotated by cropY. Example: viewRows 10, cropY 3: image rows 0 to 2 get map
			// rows topRow+7 to +9, and rows 3 to 9 get topRow+0 to +6.
			for (int j = 0 ; j < this.cropY ; j ++) {			
				y = j * MapData.tileHeight;
				tm.drawTile(g,x,y,this.viewCols - 1 + this.scrollCol, j + this.topRow + (this.viewRows - this.cropY) );
				
			}
			for (row = this.cropY; row < this.viewRows; row++){
				y = row * MapData.tileHeight;
				tm.drawTile(g,x,y,this.viewCols - 1 + this.scrollCol, row - this.cropY + this.topRow );
				
			}
		}
		
		g = null;
		this.cropX ++;
		if ((this.cropX % this.viewCols) == 0 ){
			this.cropX = 0;
		}
	}

    // Redraws the map row that becomes visible after scrolling down.
    void scrollMapRowDown(int newTopRow) {
        topRow = newTopRow;
        Graphics graphics = mapImage.getGraphics();

        // Buffer columns before cropX hold the right end of the view. For example, with viewCols
        // 10 and cropX 3, buffer columns 0 to 2 hold map columns scrollCol+7 to scrollCol+9, and
        // columns 3 to 9 hold scrollCol+0 to scrollCol+6.
        for(int col = 0; col < cropX; ++col) {
            for(int row = 0; row < 1; ++row) {
                map.drawTile(graphics, col * MapData.tileWidth, cropY * MapData.tileHeight, col + scrollCol + (viewCols - cropX), viewRows - 1 + topRow);
            }
        }

        for(int col = cropX; col < viewCols; ++col) {
            for(int row = 0; row < 1; ++row) {
                map.drawTile(graphics, col * MapData.tileWidth, cropY * MapData.tileHeight, col - cropX + scrollCol, viewRows - 1 + topRow);
            }
        }

        ++cropY;
        // cropY only ever reaches viewRows here, so this wraps it back to the first buffer row.
        if (cropY % viewRows == 0) {
            cropY = 0;
        }

    }

    // Redraws the map column that becomes visible after scrolling left.
    void scrollMapColumnLeft(int scrollCol) {
        this.scrollCol = scrollCol;
        --cropX;
        if (cropX < 0) {
            cropX = viewCols - 1;
        }

        Graphics graphics = mapImage.getGraphics();

        for(int col = 0; col < 1; ++col) {
            // Rows before cropY hold the lower part of the view. For example, with viewRows 11 and
            // cropY 4, buffer rows 0 to 3 take map rows topRow+7 to topRow+10.
            for(int row = 0; row < cropY; ++row) {
                map.drawTile(graphics, cropX * MapData.tileWidth, row * MapData.tileHeight, this.scrollCol, row + topRow + (viewRows - cropY));
            }
        }

        for(int col = 0; col < 1; ++col) {
            for(int row = cropY; row < viewRows; ++row) {
                map.drawTile(graphics, cropX * MapData.tileWidth, row * MapData.tileHeight, this.scrollCol, row - cropY + topRow);
            }
        }

    }

    // Redraws the map row that becomes visible after scrolling up.
    void scrollMapRowUp(int newTopRow) {
        topRow = newTopRow;
        --cropY;
        if (cropY < 0) {
            cropY = viewRows - 1;
        }

        Graphics graphics = mapImage.getGraphics();

        for(int col = 0; col < cropX; ++col) {
            for(int row = 0; row < 1; ++row) {
                map.drawTile(graphics, col * MapData.tileWidth, cropY * MapData.tileHeight, col + scrollCol + (viewCols - cropX), topRow);
            }
        }

        for(int col = cropX; col < viewCols; ++col) {
            for(int row = 0; row < 1; ++row) {
                map.drawTile(graphics, col * MapData.tileWidth, cropY * MapData.tileHeight, col - cropX + scrollCol, topRow);
            }
        }

    }

    static void resetStage() {
        screenState = 2;
    }

    /**
     * sprite must be non-null, because its id is read first. The message is wrapped into lines
     * once and then cleared. lineCursor and charIndex restart at zero, so the text is shown again
     * from its beginning.
     */
    void showSpeech(String text, Sprite sprite, boolean saveState) {
        headImage = null;
        speaker = sprite;
        headImage = getManHead(sprite.id);
        messageWidth = canvas.getWidth();
        // When the text contains this marker, the whole text is replaced by one of five fixed
        // lines picked at random.
        if (text != null && text.indexOf("随机对白") != -1) {
            switch(MathUtil.randomInt(random, 5)) {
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

        if (speaker != null) {
            Sprite.setState(sprite, 3);
        }

        message = text;
        if (saveState) {
            // Logged before screenState is set to 3, so the entry records the state that was
            // active when the message opened.
            stateStack.addElement(String.valueOf(screenState).concat("@0"));
        }

        charTick = 0;
        charIndex = 0;
        lines = null;
        int width = canvas.getWidth() - 14;
        if (lines == null) {
            // Example: a 176-pixel canvas gives width 162. The wrap limit is then 324 minus the
            // width of one wide glyph.
            lines = MathUtil.wrapText(message, width * 2 - GameCanvas.font.stringWidth("一"), canvas);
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
    static void drawFramedPanel(Graphics graphics, int x, int y, int w, int h, int startR, int startG, int startB, int endR, int endG, int endB, int step, int stripWidth, boolean defaultColors) {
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
        MathUtil.drawRegion(graphics, panelCornerImage, 0, 0, panelCornerImage.getWidth(), panelCornerImage.getHeight(), 0, x - 4, y - 4, 0);
        MathUtil.drawRegion(graphics, panelCornerImage, 0, 0, panelCornerImage.getWidth(), panelCornerImage.getHeight(), 2, x + width + 4 - panelCornerImage.getWidth(), y - 4, 0);
        MathUtil.drawRegion(graphics, panelCornerImage, 0, 0, panelCornerImage.getWidth(), panelCornerImage.getHeight(), 1, x - 4, y + height - panelCornerImage.getHeight() + 4, 0);
        MathUtil.drawRegion(graphics, panelCornerImage, 0, 0, panelCornerImage.getWidth(), panelCornerImage.getHeight(), 3, x + width + 4 - panelCornerImage.getWidth(), y + height + 4 - panelCornerImage.getHeight(), 0);
        graphics.setColor(color);
    }

    /**
     * Draws the same frame as drawFramedPanel, step for step.
     */
    static void drawFramedPanelAlt(Graphics graphics, int x, int y, int w, int h, int startR, int startG, int startB, int endR, int endG, int endB, int step, int stripWidth, boolean defaultColors) {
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
        MathUtil.drawRegion(graphics, panelCornerImage, 0, 0, panelCornerImage.getWidth(), panelCornerImage.getHeight(), 0, x - 4, y - 4, 0);
        MathUtil.drawRegion(graphics, panelCornerImage, 0, 0, panelCornerImage.getWidth(), panelCornerImage.getHeight(), 2, x + width + 4 - panelCornerImage.getWidth(), y - 4, 0);
        MathUtil.drawRegion(graphics, panelCornerImage, 0, 0, panelCornerImage.getWidth(), panelCornerImage.getHeight(), 1, x - 4, y + height - panelCornerImage.getHeight() + 4, 0);
        MathUtil.drawRegion(graphics, panelCornerImage, 0, 0, panelCornerImage.getWidth(), panelCornerImage.getHeight(), 3, x + width + 4 - panelCornerImage.getWidth(), y + height + 4 - panelCornerImage.getHeight(), 0);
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
            MathUtil.drawRegion(graphics, borderSideImage, 0, 0, borderSideImage.getWidth(), borderSideImage.getHeight(), 2, x + w, y + 24 * index, 0);
            if (index == h / 24 - 1) {
                graphics.drawImage(borderSideImage, x - 7, y + h - 24, 0);
                MathUtil.drawRegion(graphics, borderSideImage, 0, 0, borderSideImage.getWidth(), borderSideImage.getHeight(), 2, x + w, y + h - 24, 0);
            }
        }

        graphics.drawImage(cornerTopImage, x - 26, y - 26, 0);
        MathUtil.drawRegion(graphics, cornerTopImage, 0, 0, cornerTopImage.getWidth(), cornerTopImage.getHeight(), 2, x + w, y - 26, 0);

        // Bottom tiles are 28 pixels wide, with the same flush-end repeat.
        for(index = 0; index < w / 28; ++index) {
            graphics.drawImage(borderBottomImage, x + index * 28, y + h, 0);
            if (index == w / 28 - 1) {
                graphics.drawImage(borderBottomImage, x + w - 28, y + h, 0);
            }
        }

        graphics.drawImage(cornerBottomImage, x - 12, y + h, 0);
        MathUtil.drawRegion(graphics, cornerBottomImage, 0, 0, cornerBottomImage.getWidth(), cornerBottomImage.getHeight(), 2, x + w, y + h, 0);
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
            MathUtil.drawRegion(graphics, topBorderImage, 0, 0, topBorderImage.getWidth(), topBorderImage.getHeight(), 1, x + index * 24, y + h, 0);
            if (index == w / 24 - 1) {
                graphics.drawImage(topBorderImage, x + w - 24, y - 3, 0);
                MathUtil.drawRegion(graphics, topBorderImage, 0, 0, topBorderImage.getWidth(), topBorderImage.getHeight(), 1, x + w - 24, y + h, 0);
            }
        }

        for(index = 0; index < h / 25; ++index) {
            // Side pieces are the 12 by 25 region of sideBorderImage starting 14 pixels down.
            MathUtil.drawRegion(graphics, sideBorderImage, 0, 14, 12, 25, 0, x - 12, y + index * 25, 0);
            MathUtil.drawRegion(graphics, sideBorderImage, 0, 14, 12, 25, 2, x + w, y + index * 25, 0);
            if (index == h / 25 - 1) {
                MathUtil.drawRegion(graphics, sideBorderImage, 0, 14, 12, 25, 0, x - 12, y + h - 25, 0);
                MathUtil.drawRegion(graphics, sideBorderImage, 0, 14, 12, 25, 2, x + w, y + h - 25, 0);
            }
        }

        MathUtil.drawRegion(graphics, sideBorderImage, 0, 0, sideBorderImage.getWidth(), sideBorderImage.getHeight(), 0, x - 12, y - 14, 0);
        MathUtil.drawRegion(graphics, sideBorderImage, 0, 0, sideBorderImage.getWidth(), sideBorderImage.getHeight(), 2, x + w, y - 14, 0);
        MathUtil.drawRegion(graphics, sideBorderImage, 0, 0, sideBorderImage.getWidth(), sideBorderImage.getHeight(), 1, x - 12, y + h - 25, 0);
        MathUtil.drawRegion(graphics, sideBorderImage, 0, 0, sideBorderImage.getWidth(), sideBorderImage.getHeight(), 3, x + w, y + h - 25, 0);
    }

    // Fills the rectangle with horizontal bands, darkening each colour channel by step down to its end value.
    static void fillGradientRect(Graphics graphics, int x, int y, int w, int h, int startR, int startG, int startB, int endR, int endG, int endB, int step, int stripWidth, boolean defaultColors) {
        // The caller's colour is restored at the end.
        int color = graphics.getColor();
        // defaultColors replaces both the start and end colours given by the caller.
        if (defaultColors) {
            endR = 0;
            endG = 85;
            endB = 115;
            startR = 0;
            startG = 157;
            startB = 187;
        }

        int curR = startR;
        int curG = startG;
        int curB = startB;
        int remainder = h % stripWidth;
        int bandCount = h / stripWidth;

        for(int band = 0; band < bandCount; ++band) {
            graphics.setColor(curR, curG, curB);
            graphics.fillRect(x, y + band * stripWidth, w, stripWidth);
            if (endB >= 0) {
                curB -= step;
                if (curB < endB) {
                    curB = endB;
                }
            }

            if (endR >= 0) {
                curR -= step;
                if (curR < endR) {
                    curR = endR;
                }
            }

            if (endG >= 0) {
                curG -= step;
                if (curG < endG) {
                    curG = endG;
                }
            }
        }

        // The remainder strip uses the colour already stepped past the last band.
        graphics.fillRect(x, y + bandCount * stripWidth, w, remainder);
        graphics.setColor(color);
    }

    static void loadImages() {
        panelCornerImage = MathUtil.loadImage(panelCornerImage, "/j.png");
        cornerTopImage = MathUtil.loadImage(cornerTopImage, "/1.png");
        borderTopImage = MathUtil.loadImage(borderTopImage, "/2.png");
        borderSideImage = MathUtil.loadImage(borderSideImage, "/3.png");
        cornerBottomImage = MathUtil.loadImage(cornerBottomImage, "/4.png");
        borderBottomImage = MathUtil.loadImage(borderBottomImage, "/5.png");
        sideBorderImage = MathUtil.loadImage(sideBorderImage, "/6.png");
        topBorderImage = MathUtil.loadImage(topBorderImage, "/7.png");
        panelCornerImage = MathUtil.loadImage(panelCornerImage, "/j.png");
        buttonsImage = MathUtil.loadImage(buttonsImage, "/buttons.png");
        cursorImage = MathUtil.loadImage(cursorImage, "/finger.png");
    }

    void handleSpeech(Message notice, Sprite sprite) {
        currentCommand = notice;
        speaker = sprite;
        // Two spaces are appended to the text. Passing false to showSpeech keeps this message out
        // of stateStack.
        String text = String.valueOf(notice.text).concat("  ");
        if (notice.faceSprite) {
            turnToPlayer(sprite);
        }

        flashOn = notice.keepOpen;
        showSpeech(text, sprite, false);
    }

    void handleSetImage(SimpleCommand command) {
        command.target.bgImage2 = command.image;
        releaseCallback(command);
        advanceQueue();
    }

    void handleMove(ScriptCommand command) {
        moveTo(((CameraMove)command).targetX, ((CameraMove)command).targetY, command);
    }

    void handleTurnToPlayer(ScriptCommand command) {
        int amount = ((ParamCommand)command).value;
        Sprite sprite = ((ParamCommand)command).target;
        Sprite.setState(sprite, amount);
        turnToPlayer(sprite);
        releaseCallback(command);
        // Queues a follow-up step in place for the same NPC. That step sets screenState to 86.
        handleStepInPlace(new ParamCommand(15, 30, sprite));
    }

    void handleSetSpriteState(ScriptCommand command) {
        Sprite npc = ((ParamCommand)command).target;
        npc.state = ((ParamCommand)command).value;
        Sprite.refresh(npc);
        releaseCallback(command);
        advanceQueue();
    }

    void handleStepInPlace(ScriptCommand command) {
        Sprite.stepInPlace(((ParamCommand)command).target, ((ParamCommand)command).value, command);
        screenState = 86;
    }

    void handleShowText(ScriptCommand command) {
        showNotice(((Message)command).text);
        releaseCallback(command);
        advanceQueue();
    }

    /**
     * The hero joins units before the dialog opens. Like the other dialog handlers, this one does
     * not call advanceQueue.
     */
    void handleJoinTeam(ParamCommand entry) {
        BattleUnit hero = entry.hero;
        units.addElement(hero);
        Message notice = new Message(7, String.valueOf(cardName(hero, true)).concat("加入队伍!"), null);
        showMessage(notice.text, notice);
        notice = null;
        releaseCallback(entry);
    }

    /**
     * A general offers to join; the offer is asked once the map is played again (offerNextRecruit).
     */
    void handleOfferHero(ParamCommand entry) {
        recruitQueue.addElement(entry.hero);
        releaseCallback(entry);
        advanceQueue();
    }

    void handleGainReputation(ParamCommand entry) {
        int amount = entry.value;
        reputation += amount;
        // Reputation never drops below zero. The notice shows the clamped total.
        if (reputation < 0) {
            reputation = 0;
        }

        releaseCallback(entry);
        entry = null;
        Message notice;
        if (amount >= 0) {
            notice = new Message(7, String.valueOf((new StringBuffer("增加 ")).append(amount).append("声望!当前为 ").append(reputation)), null);
        } else {
            notice = new Message(7, String.valueOf((new StringBuffer("减少 ")).append(-amount).append("声望!当前为 ").append(reputation)), null);
        }

        showMessage(notice.text, notice);
        notice = null;
    }

    void handleGainGold(ParamCommand entry) {
        int amount = entry.value;
        // gold is a long, so each int amount is widened before it is added.
        gold += (long)amount;
        releaseCallback(entry);
        Message notice = new Message(7, String.valueOf((new StringBuffer("得到 ")).append(amount).append("金币 !")), null);
        showMessage(notice.text, notice);
        notice = null;
    }

    void handleGainItem(ParamCommand entry) {
        int itemId = entry.value;
        addItemToBag(newItem(itemId));
        releaseCallback(entry);
        Message notice = new Message(7, String.valueOf((new StringBuffer("得到 ")).append(Item.getName(null, itemId, this)).append(" !")), null);
        showMessage(notice.text, notice);
        notice = null;
    }

    // Task ids below 100 go to the first list, the rest to the second.
    void handleAcceptTask(ParamCommand entry) {
        int taskId = entry.value;
        TaskEntry task = new TaskEntry(this, taskId);
        if (taskId < 100) {
            mainQuests.addElement(task);
        } else {
            sideQuests.addElement(task);
        }

        task = null;
        releaseCallback(entry);
        Message notice = new Message(7, String.valueOf((new StringBuffer("接受了 [")).append(TaskEntry.titleOf(taskId, this)).append("] 任务,0键可以查看任务清单")), null);
        showMessage(notice.text, notice);
        notice = null;
    }

    void handleSetSpriteMotion(ParamCommand entry) {
        int state = entry.value;
        int facing = entry.facing;
        int speed = entry.speed;
        Sprite npc = entry.target;
        npc.state = state;
        Sprite.refresh(npc);
        npc.direction = facing;
        npc.speed = speed;
        // When the NPC is the active entity, every NPC in followers gets the same state, facing
        // and speed. Paths are cleared so nobody keeps walking toward an old target.
        if (npc == activeEntity) {
            activeEntity.trail.removeAllElements();
            int size = followers.size();

            for(int i = 0; i < size; ++i) {
                Sprite other = (Sprite)followers.elementAt(i);
                other.trail.removeAllElements();
                other.state = state;
                Sprite.refresh(other);
                other.direction = facing;
                other.speed = speed;
            }
        }

        releaseCallback(entry);
        advanceQueue();
    }

    String getDefaultText(int index) {
        return "";
    }

    /**
     * The queue is released and advanced before the map transition to initPlace starts.
     */
    void handleTownTravel(ScriptCommand command) {
        releaseCallback(command);
        advanceQueue();
        openTownMap(null, initPlace);
    }

    void handleLoseItem(ParamCommand entry) {
        int id = entry.value;
        removeFirstById(getBucket(Item.getCategory(id, this)), id);
        releaseCallback(entry);
        Message notice = new Message(5, String.valueOf((new StringBuffer("失去 ")).append(Item.getName(null, id, this)).append(" !")), null);
        showMessage(notice.text, notice);
        notice = null;
    }

    void handleRemoveItem(ParamCommand entry) {
        int id = entry.value;
        removeItemsById(getBucket(Item.getCategory(id, this)), id);
        releaseCallback(entry);
        Message notice = new Message(5, String.valueOf((new StringBuffer("失去 ")).append(Item.getName(null, id, this)).append(" !")), null);
        showMessage(notice.text, notice);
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


    void handleReturnToTitle(ScriptCommand command) {
        int kind = command.kind;

        canvas.pendingAction = 1;
        // Types 33 and 34 switch to state 21; any other type still calls updateFrame with
        // pendingAction 1 and the previous nextTitleState.
        switch (kind) {
            case 33:
                canvas.nextTitleState = 21;
                break;
            case 34:
                canvas.nextTitleState = 21;
                break;
        }
        canvas.updateFrame();
    }

    void completeTask(int taskId) {
        // Active events are searched before dialog answers, and only the first entry with a
        // matching id is marked.
        int size = mainQuests.size();
        TaskEntry entry = null;
        for (int i = 0; i < size; i++) {
            entry = (TaskEntry) mainQuests.elementAt(i);
            if (entry.taskId == taskId) {
                entry.done = true;
                entry.updated = true;
                return;
            }
        }
        size = sideQuests.size();

        for (int i = 0; i < size; i++) {
            entry = (TaskEntry) sideQuests.elementAt(i);
            if (entry.taskId == taskId) {
                entry.done = true;
                entry.updated = true;
                return;
            }
        }
    }



    void handleCompleteTask(ParamCommand entry) {
        int taskId = entry.value;
        completeTask(taskId);
        releaseCallback(entry);
        // The task is marked done before reputation is added and the completion text is shown.
        reputation += TaskEntry.getReputation(taskId, this);
        ScriptCommand msg = new Message(5, "完成任务 [" + TaskEntry.titleOf(taskId, this) + "]", null);
        showMessage(((Message) msg).text, msg);
        msg = null;

    }

    void handleSetRowAndPlay(ParamCommand entry) {
        // The jump ends the running row: its saved state is restored before the new row saves it.
        popState();
        actionScript = findRow(entry.value);
        startPlayback();
    }

    void handleAddBattleUnits(ParamCommand entry) {
        Vector heroList = entry.heroes;
        int n = heroList.size();
        BattleUnit hero = null;
        for (int i = 0; i < n; i++) {
            hero = (BattleUnit) heroList.elementAt(i);
            if (hero.level > 50) {
                // Heroes above level 50 get half their hpCap added, rounded down (101 becomes
                // 151), then enter battle with full hp and mp.
                int bonus = hero.hpCap / 2;
                hero.hpCap += bonus;
                hero.hp += bonus;
            }
            hero.hp = hero.hpCap;
            hero.mp = hero.mpCap;
            hero.changed = true;
            battleEnemies.addElement(hero);
        }
        winTarget = entry.thenTarget;
        loseTarget = entry.elseTarget;
        busy = true;
        canRedraw = entry.canRedraw;
        releaseCallback(entry);
        // The row ends here (as in handleSetScreenState), so the battle returns to the map state
        // and its win or lose row runs on its own.
        advanceQueue();
        startBattle();
    }

    int maxLevel() {
        // Returns 0 for an empty party.
        int n = units.size();
        int highest = 0;
        BattleUnit hero = null;
        for (int i = 0; i < n; i++) {
            hero = (BattleUnit) units.elementAt(i);
            if (hero.level > highest) {
                highest = hero.level;
            }
        }
        return highest;
    }

    BattleUnit createUnit(int classId, int level, int[] skillList, int equipmentId) {
        BattleUnit hero = new BattleUnit(this, classId);
        if (level == -1) {
            // -1 asks for a level derived from the strongest party member plus a random offset
            // with bound 5.
            level = maxLevel() + MathUtil.randomInt(random, 5);
        }
        BattleUnit.initStats(hero, level);
        // -1 means no equipment; an id for which newItem returns null is skipped as well.
        if (equipmentId != -1) {
            Item equipment = newItem(equipmentId);
            if (equipment != null) {
                equipItem(hero, equipment);
            }
        }
        if (skillList != null) {
            for (int i = 0; i < skillList.length; i++) {
                BattleUnit.addSkill(hero, skillList[i], 1);
            }
        }
        markMonsterSeen(hero.monsterId);
        return hero;
    }

    void resetUnitsToBest() {
        int n = units.size();
        BattleUnit hero = null;
        for (int i = 0; i < n; i++) {
            hero = (BattleUnit) units.elementAt(i);
            hero.changed = true;
            hero.hp = hero.hpCap;
            hero.mp = hero.mpCap;
        }
    }


    void handleRestoreMembers(ScriptCommand command) {
        resetUnitsToBest();
        releaseCallback(command);
        ScriptCommand msg = new Message(5, "全体成员恢复到最佳状态!", null);
        showMessage(((Message) msg).text, msg);
        msg = null;
    }

    void handleSetScreenState(ParamCommand entry) {
        int newState = entry.value;
        releaseCallback(entry);
        advanceQueue();
        // The state is assigned only after advanceQueue returns, so it overrides any screen state
        // set while the queue was advancing.
        screenState = newState;
    }

    void handleEndStep(ParamCommand entry) {
        int nextScript = entry.value;
        releaseCallback(entry);
        currentStep.removeAllElements();
        currentStep = null;
        changeScene(mapId);
        if (nextScript >= 0) {
            // The current step is cleared and the scene rebuilt first; a non-negative value then
            // plays that row, anything else resets the stage.
            handleSetRowAndPlay(new ParamCommand(37, nextScript));
        } else {
            resetStage();
        }
    }

    void handleOpenShop(ScriptCommand command) {
        enterScene(command, 74);
    }

    boolean hasLevelAtLeast(int level) {
        int n = units.size();
        for (int i = 0; i < n; i++) {
            if (((BattleUnit) units.elementAt(i)).level >= level) return true;
        }
        return false;
    }

    boolean hasMemberWithId(int memberId) {
        int n = units.size();
        for (int i = 0; i < n; i++) {
            if (((BattleUnit) units.elementAt(i)).monsterId == memberId) return true;
        }
        return false;
    }

    void handleBranchOnReputation(ParamCommand entry) {
        int threshold = entry.value;
        int thenId = entry.thenTarget;
        int elseId = entry.elseTarget;
        ParamCommand nextEntry;
        // Every branch handler follows the same order: choose the then or else row, release the
        // entry, then start playback of the chosen row through its value.
        if (reputation >= threshold) {
            nextEntry = new ParamCommand(37, thenId);
        } else {
            nextEntry = new ParamCommand(37, elseId);
        }
        releaseCallback(entry);
        handleSetRowAndPlay(nextEntry);
        nextEntry = null;
    }

    void handleBranchOnProgress(ParamCommand entry) {
        int threshold = entry.value;
        int thenId = entry.thenTarget;
        int elseId = entry.elseTarget;
        ParamCommand nextEntry;
        // The divisor is the cell count, because seenMonsters holds one more slot than Hero.cells.
        // With 40 cells and 10 flagged, 10 * 100 / 40 = 25, and integer division rounds down.
        if (countCompleted() * 100 / (seenMonsters.length - 1) >= threshold) {
            nextEntry = new ParamCommand(37, thenId);
        } else {
            nextEntry = new ParamCommand(37, elseId);
        }
        releaseCallback(entry);
        handleSetRowAndPlay(nextEntry);
        nextEntry = null;
    }

    void handleBranchOnGold(ParamCommand entry) {
        int required = entry.value;
        int thenId = entry.thenTarget;
        int elseId = entry.elseTarget;
        ParamCommand nextEntry;
        if (gold >= required) {
            nextEntry = new ParamCommand(37, thenId);
        } else {
            nextEntry = new ParamCommand(37, elseId);
        }
        releaseCallback(entry);
        handleSetRowAndPlay(nextEntry);
        nextEntry = null;
    }

    void handleBranchOnLevel(ParamCommand entry) {
        int required = entry.value;
        int thenId = entry.thenTarget;
        int elseId = entry.elseTarget;
        ParamCommand nextEntry;
        if (hasLevelAtLeast(required)) {
            nextEntry = new ParamCommand(37, thenId);
        } else {
            nextEntry = new ParamCommand(37, elseId);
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
            items = getBucket(Item.getCategory(itemId, this));
            int bucketSize = items.size();
            Item item = null;
            int cnt = 0;
            for (int k = 0; k < bucketSize; k++) {
                item = (Item) items.elementAt(k);
                if (item.id == itemId) {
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
        Vector items = getBucket(Item.getCategory(itemId, this));

        int n = items.size();
        Item item = null;
        int count = 0;
        for (int i = 0; i < n; i++) {
            item = (Item) items.elementAt(i);
            if (item.id == itemId) {
                count++;
                // With requiredCount of zero or less, true still needs one matching item; an empty
                // bucket returns false.
                if (count >= requiredCount) return true;
            }
        }
        items = null;
        return false;
    }

    void handleStartMenu(ParamCommand entry) {
        // The then and else rows are kept for the menu's result, and currentCommand stays set
        // until the menu releases it.
        menuThenRow = entry.thenTarget;
        menuElseRow = entry.elseTarget;
        currentCommand = entry;
        ScriptMenu.show(this, entry.script);
    }

    void queueBranch(int thenId, int elseId, ScriptCommand command, boolean condition) {
        ParamCommand nextEntry;
        if (condition) {
            nextEntry = new ParamCommand(37, thenId);
        } else {
            nextEntry = new ParamCommand(37, elseId);
        }
        releaseCallback(command);
        handleSetRowAndPlay(nextEntry);
        nextEntry = null;
    }

    void handleBranchOnPower(ParamCommand entry) {
        int requiredPower = entry.value;
        int thenId = entry.thenTarget;
        int elseId = entry.elseTarget;

        int n = units.size();
        int totalPower = 0;
        BattleUnit hero;
        for (int i = 0; i < n; i++) {
            hero = (BattleUnit) units.elementAt(i);
            totalPower += hero.level;
            hero = null;
        }

        ParamCommand nextEntry;
        if (totalPower >= requiredPower) {
            nextEntry = new ParamCommand(37, thenId);
        } else {
            nextEntry = new ParamCommand(37, elseId);
        }
        releaseCallback(entry);
        handleSetRowAndPlay(nextEntry);
        nextEntry = null;
    }

    void handleBranchOnUnitCount(ParamCommand entry) {
        int requiredCount = entry.value;
        int thenId = entry.thenTarget;
        int elseId = entry.elseTarget;
        ParamCommand nextEntry;
        if (units.size() >= requiredCount) {
            nextEntry = new ParamCommand(37, thenId);
        } else {
            nextEntry = new ParamCommand(37, elseId);
        }
        releaseCallback(entry);
        handleSetRowAndPlay(nextEntry);
        nextEntry = null;
    }

    void handleLoseItems(ParamCommand entry) {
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

    void handleBranchOnItems(ParamCommand entry) {
        int[] ids = entry.itemIds;
        int[] counts = entry.itemCounts;
        int thenId = entry.thenTarget;
        int elseId = entry.elseTarget;
        ParamCommand nextEntry;
        if (hasItemCounts(ids, counts)) {
            nextEntry = new ParamCommand(37, thenId);
        } else {
            nextEntry = new ParamCommand(37, elseId);
        }
        releaseCallback(entry);
        handleSetRowAndPlay(nextEntry);
        nextEntry = null;
    }

    void handleBranchOnItemCount(ParamCommand entry) {
        // This entry is laid out differently: thenTarget holds the item id, elseTarget the
        // required count, and the rows to jump to come from altThen and altElse.
        int itemId = entry.thenTarget;
        int requiredCount = entry.elseTarget;
        int thenId = entry.altThen;
        int elseId = entry.altElse;
        ParamCommand nextEntry;
        if (hasItemCount(itemId, requiredCount)) {
            nextEntry = new ParamCommand(37, thenId);
        } else {
            nextEntry = new ParamCommand(37, elseId);
        }
        releaseCallback(entry);
        handleSetRowAndPlay(nextEntry);
        nextEntry = null;
    }

    void handleBranchOnHero(ParamCommand entry) {
        int heroId = entry.value;
        int thenId = entry.thenTarget;
        int elseId = entry.elseTarget;

        ParamCommand nextEntry;
        // The id is checked as an item in its category bucket, not against the party list.
        if (hasItemCount(heroId, 1)) {
            nextEntry = new ParamCommand(37, thenId);
        } else {
            nextEntry = new ParamCommand(37, elseId);
        }
        releaseCallback(entry);
        handleSetRowAndPlay(nextEntry);
        nextEntry = null;
    }

    void handleBranchOnMember(ParamCommand entry) {
        int memberId = entry.value;
        int thenId = entry.thenTarget;
        int elseId = entry.elseTarget;
        ParamCommand nextEntry;
        if (hasMemberWithId(memberId)) {
            nextEntry = new ParamCommand(37, thenId);
        } else {
            nextEntry = new ParamCommand(37, elseId);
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
            int idx = MathUtil.randomInt(random, n);
            BattleUnit removed = (BattleUnit) units.elementAt(idx);
            units.removeElementAt(idx);
            int id = removed.monsterId;
            removed = null;
            return id;
        }

        int i = 0;
        for (i = 0; i < n; i++) {
            if (((BattleUnit) units.elementAt(i)).monsterId == memberId) break;
        }
        if (i < n) units.removeElementAt(i);
        return 0;
    }

    void handleLoseGold(ParamCommand entry) {
        final int amount = entry.value;
        // Subtracts in long and floors at zero. The message shows the requested amount, so with 30
        // gold and a loss of 50 the gold becomes 0 and the text says 50.
        long remaining = gold;
        remaining = remaining - amount;
        gold = remaining;
        if (gold < 0) gold = 0;
        releaseCallback(entry);
        String text = "失去" + amount + "金币";
        Message msg = new Message(5, text, null);
        showMessage(msg.text, msg);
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
            if (item.id == itemId) break;
        }
        if (i < n) items.removeElementAt(i);
        items = null;
    }

    void handleGainExperience(ParamCommand entry) {
        final int expGain = entry.value;
        final int n = units.size();
        int i = 0;
        BattleUnit hero = null;
        // Only heroes for which canFight holds count toward the allAttackMaxMan limit; others are
        // stepped over (j-- undoes the count) but still get pending cleared. With a limit of 7,
        // the first 7 free heroes in party order gain experience.
        for (int j = 0; j < allAttackMaxMan && i < n; j++) {
            hero = (BattleUnit) units.elementAt(i);
            hero.pending = null;
            if (canFight(hero)) {
                hero.exp += expGain;
                i++;
            } else {
                j--;
                i++;
            }
            hero = null;
        }
        releaseCallback(entry);
        String s = "参战队员各增加经验！" + expGain;
        Message msg = new Message(5, s, null);
        showMessage(msg.text, msg);
        msg = null;
    }

    void handleLeaveTeam(ParamCommand entry) {
        int memberId = entry.value;
        int removedId = removeMember(memberId);
        if (memberId == -1) {
            memberId = removedId;
        }
        releaseCallback(entry);
        String s = String.valueOf(BattleUnit.getMonsterName(memberId, this)) + "离开队伍";
        Message msg = new Message(5, s, null);
        showMessage(msg.text, msg);
        msg = null;
    }

    void handleMarkTaskDone(ParamCommand entry) {
        final int taskId = entry.value;
        TaskEntry task = findTask(taskId);
        task.done = true;
        releaseCallback(entry);
        advanceQueue();
    }

    void removeEvent(int eventId) {
        //首先搜索激活事件
        int size = mainQuests.size();
        TaskEntry entry = null;
        for (int i = 0; i < size; i++) {
            entry = (TaskEntry) mainQuests.elementAt(i);
            if (entry.taskId == eventId) {
                mainQuests.removeElement(entry);
                return;
            }
            entry = null;
        }
        //搜索对话回答事件
        size = sideQuests.size();
        for (int i = 0; i < size; i++) {
            entry = (TaskEntry) sideQuests.elementAt(i);
            if (entry.taskId == eventId) {
                sideQuests.removeElement(entry);
                return;
            }
            entry = null;
        }
    }

    void handleRemoveEvent(ParamCommand entry) {
        removeEvent(entry.value);
        releaseCallback(entry);
        advanceQueue();
    }

    void clearMembers(ScriptCommand command) {
        units.removeAllElements();
        releaseCallback(command);
        advanceQueue();
    }

    void resetSeenMonsters(ScriptCommand command) {
        seenMonsters = null;
        // One slot more than there are cells; the progress branch divides by seenMonsters.length - 1
        // to get back to the cell count.
        seenMonsters = new int[BattleUnit.monsters.length + 1];
        releaseCallback(command);
        advanceQueue();
    }

    void handleResetScene(ScriptCommand command) {
        resetScene();
        releaseCallback(command);
        advanceQueue();
    }

    void showPage(String text) {
        // Pushes the current state as "state@0" so that closePage can return to it through
        // popState.
        stateStack.addElement(String.valueOf(screenState).concat("@0"));
        screenState = 91;
        textLines = MathUtil.wrapText(text, panelWidth, canvas);
        textY = canvas.getHeight();
        text = null;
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
        String s = message.text;
        // Set before showPage so that closePage can release this message and move the queue on.
        currentCommand = message;
        showPage(s);
        s = null;
    }

    void resetEvents(ScriptCommand command) {
        mainQuests.removeAllElements();
        sideQuests.removeAllElements();
        blockKeys = "";
        flagKeys.removeAllElements();
        messages2.removeAllElements();
        flagPairs.removeAllElements();
        cellLinkRecords.removeAllElements();
        level++;
        releaseCallback(command);
        advanceQueue();
    }

    /**
     * data has the form "a&b,c&d"; each comma-separated entry must contain '&' with an integer on
     * both sides, or parseInt throws. Null or empty data clears the links for this cell.
     */
    void parseCellLinks(int key, String data) {
        if (data == null || data.equals("")) {
            BattleUnit.monsters[key].links = null;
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
                BattleUnit.monsters[key].links = links;
                links = null;
            }
            cellStr = null;
            cellLinks = null;
        }
    }

    void handleSetCellLinks(Message message) {
        final int cellId = message.value;
        final String linkData = message.text;
        // Stored as "kind*text"; resetEvents clears these records together with the other event
        // lists.
        String content = String.valueOf(new StringBuffer(String.valueOf(cellId)).append("*").append(linkData));
        cellLinkRecords.addElement(content);
        parseCellLinks(cellId, linkData);
        releaseCallback(message);
        advanceQueue();
    }

    void handleSetManCommand(Message message) {
        setManCommand(message.sprite.id, message.text);
        releaseCallback(message);
        advanceQueue();
    }

    void handleSetManValue(ParamCommand entry) {
        setManValue(entry.target.id, entry.value);
        releaseCallback(entry);
        advanceQueue();
    }

    void showDialog(Message message) {
        int frameDelay = message.value;
        String text = message.text;
        String banner = message.subtitle;
        showIntroText(text, banner, frameDelay, 14902310, 16777215, message);
    }

    void paintScriptAnimation(Graphics g) {
        drawBase(g);
        int visibleWidth = canvas.getWidth();
        int visibleHeight = canvas.getHeight();
        // Offset that centres the tile grid on the screen: 8 columns of 16-pixel tiles on a
        // 176-pixel screen gives (128 - 176) / 2 = -24.
        int cx = (visibleCols * MapData.tileWidth - visibleWidth) / 2;
        int cy = (visibleRows * MapData.tileHeight - visibleHeight) / 2;
        // A page position of -1 on either axis draws the animation at the screen centre instead of
        // at a map position.
        if (pageX != -1 && pageY != -1) {
            Animation.drawFrame(pageAnim, g, pageX - instance.viewX - cx, pageY - instance.viewY - cy, pageAction, pageFrame, false);
        } else {
            Animation.drawFrame(pageAnim, g, visibleWidth / 2, visibleHeight / 2, pageAction, pageFrame, false);
        }
    }

    void advanceScriptAnimation() {
        // The frame advances only on even ticks, so the animation plays at half the tick rate; it
        // ends once the frame passes the last one of pageAction.
        if (blinkTick % 2 == 0) {
            pageFrame++;
            if (pageFrame >= Animation.frameCount(pageAnim, pageAction)) {
                endScriptAnimation();
            }
        }
    }

    void endScriptAnimation() {
        // The animation is released before the command is finished, so nothing still holds it when
        // the queue moves on.
        if (pageAnim != null) Animation.release(pageAnim);
        pageAnim = null;
        if (currentCommand != null) {
            releaseCallback(currentCommand);
            advanceQueue();
        } else {
            popState();
        }
    }

    void startScriptAnimation(ScriptCommand command, String path, int action, int startX, int startY) {
        if (command != null) {
            currentCommand = command;
        } else {
            // The state is pushed only when there is no command, and endScriptAnimation pops it
            // only in that same case; with a command, finishing releases the command instead of
            // restoring the state.
            stateStack.addElement(String.valueOf(screenState).concat("@0"));
        }
        pageAnim = new Animation(path);
        pageAction = action;
        pageFrame = 0;

        pageX = startX;
        pageY = startY;
        screenState = 101;
    }

    void handlePlayAnimation(ParamCommand entry) {
        int action = entry.value;
        startScriptAnimation(entry, entry.text, action, entry.thenTarget, entry.elseTarget);
    }

    void handleSetSpotlight(ParamCommand entry) {
        int v = entry.value;
        // Zero turns the overlay on; any other value turns it off and releases its animation.
        if (v == 0) {
            spotlightOn = true;
        } else {
            spotlightOn = false;
            if (spotlightAnim != null) {
                Animation.release(spotlightAnim);
            }
            spotlightAnim = null;
        }
        releaseCallback(entry);
        advanceQueue();
    }


    void autoSave(ScriptCommand command) {
        final SavedGame saver = new SavedGame(instance, canvas);
        // The game is saved before the confirmation is shown, so the message appears only after
        // the save call returns.
        saver.save(false);
        releaseCallback(command);
        Message msg = new Message(5, "自动保存进度完毕！", null);
        showMessage(msg.text, msg);
        msg = null;
    }

    // Runs one script command according to its kind.
    void dispatchCommand(ScriptCommand command) {
        // Kinds without a case, such as 17 to 19, fall through without releasing the command or
        // advancing the queue.
        switch (command.kind) {
            case 0:
                handleSpeech((Message) command, ((Message) command).sprite);
                break;
            case 1:
                showLetterbox(false, command);
                break;
            case 2:
                hideLetterbox(command);
                break;
            case 3:
                handleWalkTo((WalkCommand) command);
                break;
            case 4:
                handleTransfer((Transfer) command);
                break;
            case 5:
                showMessage(((Message) command).text, command);
                break;
            case 6:
                moveTo(((CameraMove) command).targetX, ((CameraMove) command).targetY, command);
                break;
            case 7:
                handleSetImage((SimpleCommand) command);
                break;
            case 8:
                startQuake(command);
                break;
            case 9:
                stopQuake(command);
                break;
            case 10:
                startPause(command);
                break;
            case 11:
                addBlockKey(command);
                break;
            case 12:
                handleMove(command);
                break;
            case 13:
                handleTurnToPlayer(command);
                break;
            case 14:
                handleSetSpriteState(command);
                break;
            case 15:
                handleStepInPlace(command);
                break;
            case 16:
                handleShowText(command);
                break;
            case 20:
                handleGainItem((ParamCommand) command);
                break;
            case 21:
                handleAcceptTask((ParamCommand) command);
                break;
            case 22:
                handleSetSpriteMotion((ParamCommand) command);
                break;
            case 24:
                handleTownTravel(command);
                break;
            case 25:
                handleLoseItem((ParamCommand) command);
                break;
            case 26:
                handleOfferHero((ParamCommand) command);
                break;
            case 28:
                handleRestoreMembers(command);
                break;
            case 30:
                handleRemoveItem((ParamCommand) command);
                break;
            case 31:
                handleGainGold((ParamCommand) command);
                break;
            case 33:
            // Kinds 33 and 34 share one handler.
            case 34:
                handleReturnToTitle(command);
                break;
            case 35:
                handleCompleteTask((ParamCommand) command);
                break;
            case 36:
                handleJoinTeam((ParamCommand) command);
                break;
            case 37:
                handleSetRowAndPlay((ParamCommand) command);
                break;
            case 38:
                handleAddBattleUnits((ParamCommand) command);
                break;
            case 39:
                handleSetScreenState((ParamCommand) command);
                break;
            case 40:
                handleOpenShop(command);
                break;
            case 41:
                handleEndStep((ParamCommand) command);
                break;
            case 42:
                handleBranchOnReputation((ParamCommand) command);
                break;
            case 43:
                handleBranchOnProgress((ParamCommand) command);
                break;
            case 44:
                handleBranchOnGold((ParamCommand) command);
                break;
            case 45:
                handleBranchOnLevel((ParamCommand) command);
                break;
            case 46:
                handleStartMenu((ParamCommand) command);
                break;
            case 47:
                handleBranchOnPower((ParamCommand) command);
                break;
            case 48:
                handleBranchOnUnitCount((ParamCommand) command);
                break;
            case 49:
                clearMembers(command);
                break;
            case 50:
                resetSeenMonsters(command);
                break;
            case 51:
                handleResetScene(command);
                break;
            case 52:
                handleLoseItems((ParamCommand) command);
                break;
            case 53:
                handleBranchOnItems((ParamCommand) command);
                break;
            case 54:
                handleBranchOnItemCount((ParamCommand) command);
                break;
            case 55:
                handleBranchOnHero((ParamCommand) command);
                break;
            case 56:
                showTextMessage((Message) command);
                break;
            case 57:
                handleBranchOnMember((ParamCommand) command);
                break;
            case 58:
                resetEvents(command);
                break;
            case 59:
                runMapTask((ParamCommand) command);
                break;
            case 60:
                handleSetVisible((ParamCommand) command);
                break;
            case 62:
                startTransition(command, ((ParamCommand) command).value);
                break;
            case 66:
                handleLoseGold((ParamCommand) command);
                break;
            case 67:
                handleSetCellLinks((Message) command);
                break;
            case 68:
                handleSetManCommand((Message) command);
                break;
            case 69:
                showDialog((Message) command);
                break;
            case 70:
                addKey(command);
                break;
            case 71:
                removeKey(command);
                break;
            case 72:
                handleSetChestFlag(command);
                break;
            case 73:
                moveOutOfParty(command);
                break;
            case 74:
                moveToParty(command);
                break;
            case 75:
                handleLeaveTeam((ParamCommand) command);
                break;
            case 76:
                handleMarkTaskDone((ParamCommand) command);
                break;
            case 77:
                addKeyPair(command);
                break;
            case 78:
                removeKeyPair(command);
                break;
            case 79:
                handleRemoveEvent((ParamCommand) command);
                break;
            case 80:
                handleSetManValue((ParamCommand) command);
                break;
            case 82:
                handleGainReputation((ParamCommand) command);
                break;
            case 86:
                handleGainExperience((ParamCommand) command);
                break;
            case 89:
                handlePlayAnimation((ParamCommand) command);
                break;
            case 90:
                handleSetSpotlight((ParamCommand) command);
                break;
            case 91:
                autoSave(command);
                break;
        }
    }

    void handleSetChestFlag(ScriptCommand unit) {
        // A value of 0 clears the flag, 1 sets it, and any other value leaves it unchanged.
        int value = ((ParamCommand) unit).value;
        if (value == 0) {
            this.chestFlag = false;
        } else if (value == 1) {
            this.chestFlag = true;
        }
        releaseCallback(unit);
        advanceQueue();
    }

    /**
     * Moves the hero with this id from awayMembers to units.
     */
    void moveToParty(ScriptCommand command) {
        int memberId = ((ParamCommand) command).value;
        int idx = -1;
        int size = this.awayMembers.size();
        if (size > 0) {
            BattleUnit hero = null;
            int i = 0;
            while (true) {
                if (i >= size) {
                    break;
                }
                hero = (BattleUnit) this.awayMembers.elementAt(i);
                if (hero.monsterId == memberId) {
                    idx = i;
                    break;
                }
                hero = null;
                i++;
            }
            if (idx != -1) {
                this.awayMembers.removeElementAt(idx);
                this.units.addElement(hero);
            }
        }
        releaseCallback(command);
        advanceQueue();
    }

    void moveOutOfParty(ScriptCommand command) {
        // Moves the first hero with this id from units to awayMembers; if none matches, both lists
        // stay unchanged.
        int memberId = ((ParamCommand) command).value;
        int idx = -1;
        int size = this.units.size();
        if (size > 0) {
            BattleUnit hero = null;
            for (int i = 0; i < size; i++) {
                hero = (BattleUnit) this.units.elementAt(i);
                if (hero.monsterId == memberId) {
                    idx = i;
                    break;
                }
                hero = null;
            }
            if (hero != null) {
                this.units.removeElement(hero);
                this.awayMembers.addElement(hero);
            }
        }
        releaseCallback(command);
        advanceQueue();
    }

    void removeKeyPair(ScriptCommand command) {
        int keyA = ((ParamCommand) command).keyA;
        int keyB = ((ParamCommand) command).keyB;
        int index = -1;
        int size = this.flagPairs.size();
        for (int i = 0; i < size; i++) {
            // Pairs are stored as "keyA&keyB" strings, e.g. 3 and 12 give "3&12", so order
            // matters: "12&3" is a different pair.
            if (((String) this.flagPairs.elementAt(i)).equals(new StringBuffer("").append(keyA).append("&").append(keyB).toString())) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            this.flagPairs.removeElementAt(index);
        }
        releaseCallback(command);
        advanceQueue();
    }

    void removeKey(ScriptCommand command) {
        int key = ((ParamCommand) command).value;
        int index = -1;
        int size = this.flagKeys.size();
        for (int i = 0; i < size; i++) {
            // Every entry is parsed as a decimal number, so a non-numeric entry throws
            // NumberFormatException; only the first match is removed.
            if (Integer.parseInt((String) this.flagKeys.elementAt(i)) == key) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            this.flagKeys.removeElementAt(index);
        }
        releaseCallback(command);
        advanceQueue();
    }

    void addKeyPair(ScriptCommand command) {
        int keyA = ((ParamCommand) command).keyA;
        int keyB = ((ParamCommand) command).keyB;
        int size = this.flagPairs.size();
        boolean exists = false;
        for (int i = 0; i < size; i++) {
            if (((String) this.flagPairs.elementAt(i)).equals(new StringBuffer("").append(keyA).append("&").append(keyB).toString())) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            // A pair already present is not added again, so flagPairs acts as a set.
            this.flagPairs.addElement(String.valueOf(new StringBuffer("").append(keyA).append("&").append(keyB)));
        }
        releaseCallback(command);
        advanceQueue();
    }

    void addKey(ScriptCommand command) {
        int key = ((ParamCommand) command).value;
        boolean exists = false;
        int size = this.flagKeys.size();
        for (int i = 0; i < size; i++) {
            if (key == Integer.parseInt((String) this.flagKeys.elementAt(i))) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            // Stored as a decimal string; an existing key is not added again.
            this.flagKeys.addElement("".concat(String.valueOf(key)));
        }
        releaseCallback(command);
        advanceQueue();
    }

    void addBlockKey(ScriptCommand command) {
        int key = ((ParamCommand) command).value;
        // Keys are stored as "*key&" tokens, e.g. keys 5 and 12 give "*5&*12&". The delimiters
        // stop key 1 from matching inside "*12&", and an existing key is never added twice.
        if (this.blockKeys.indexOf(String.valueOf(new StringBuffer("*").append(key).append("&"))) == -1) {
            this.blockKeys = String.valueOf(this.blockKeys).concat(String.valueOf(new StringBuffer("*").append(key).append("&")));
        }
        releaseCallback(command);
        advanceQueue();
    }

    void handleTransfer(Transfer cmd) {
        enterMap(cmd.mapId, cmd.x, cmd.y, cmd.dir);
        // The entity takes the camera centre only after enterMap has run for the new map, and the
        // map's init script is queued after that.
        this.activeEntity.x = this.centerX;
        this.activeEntity.y = this.centerY;
        showNotice(this.mapName);
        releaseCallback(cmd);
        advanceQueue();
    }

    void handleSetVisible(ParamCommand cmd) {
        Sprite target = cmd.target;
        // Only a value of 1 shows the sprite; any other value hides it.
        boolean visibleFlag = cmd.value == 1;
        target.visible = visibleFlag;
        // Rooms in followers follow the visibility of the active entity only.
        if (target == this.activeEntity) {
            int animCount = this.followers.size();
            for (int i = 0; i < animCount; i++) {
                ((Sprite) this.followers.elementAt(i)).visible = visibleFlag;
            }
        }
        releaseCallback(cmd);
        advanceQueue();
    }

    void runMapTask(ParamCommand cmd) {
        Sprite.stepInPlace(cmd.target, cmd.value, cmd);
        // The command is not released here; state 94 leaves its completion to the event run on the
        // room.
        screenState = 94;
    }

    void handleWalkTo(WalkCommand cmd) {
        screenState = 1;
        Sprite target = cmd.sprite;
        int destX;
        int destY;
        if (!cmd.useView) {
            destX = cmd.targetX;
            destY = cmd.targetY;
        } else {
            destX = this.centerX;
            destY = this.centerY;
        }
        // The pathfinder works in tiles, so pixel positions are divided by the tile size; with a
        // 16-pixel tile, x = 80 becomes column 5. When useView is set, the camera centre is the
        // destination instead of the command's targetX and targetY.
        int[][] distances = new Pathfinder(this, target).find(target.x / MapData.tileWidth, target.y / MapData.tileHeight, destX / MapData.tileWidth, destY / MapData.tileHeight);
        Sprite.setPath(target, distances);
        if (target.queue != null && target.queue.size() > 0) {
            // Next waypoint is stored as "col&row".
            String path = (String) target.queue.elementAt(0);
            target.queue.removeElementAt(0);
            int sep = path.indexOf("&");
            String colStr = path.substring(0, sep);
            String rowStr = path.substring(sep + 1, path.length());
            // Tile indices are turned back into pixels, e.g. "4&7" with 16-pixel tiles gives (64,
            // 112).
            int worldX = Integer.parseInt(colStr) * MapData.tileWidth;
            int worldY = Integer.parseInt(rowStr) * MapData.tileHeight;
            // The command is handed to walkTo instead of being released here, so the queue does
            // not advance until the walk finishes.
            Sprite.walkTo(target, worldX, worldY, cmd, cmd.skipAnim);
        } else {
            // With no waypoint left the command completes at once.
            releaseCallback(cmd);
            advanceQueue();
        }
    }

    // Keeps the camera origin inside the map, one tile away from each edge.
    void clampCamera() {
        // viewX and viewY hold the camera origin. The view is centred on centerX/centerY and
        // then kept at least one tile inside every edge. Example: 16-pixel tiles, 8 visible
        // columns and centerX 40 give 40 - 64 = -24, clamped to 16; a 20-tile-wide map caps it at
        // 320 - 128 - 16 = 176.
        this.viewX = this.centerX - ((visibleCols * MapData.tileWidth) / 2);
        if (this.viewX < MapData.tileWidth) {
            this.viewX = MapData.tileWidth;
        } else if (this.viewX > ((this.map.cols * MapData.tileWidth) - (visibleCols * MapData.tileWidth)) - MapData.tileWidth) {
            this.viewX = ((this.map.cols * MapData.tileWidth) - (visibleCols * MapData.tileWidth)) - MapData.tileWidth;
        }
        this.viewY = this.centerY - ((visibleRows * MapData.tileHeight) / 2);
        if (this.viewY < MapData.tileHeight) {
            this.viewY = MapData.tileHeight;
            // Returning here skips the upper-bound check once the lower clamp has applied.
            return;
        }
        if (this.viewY > ((this.map.rows * MapData.tileHeight) - (visibleRows * MapData.tileHeight)) - MapData.tileHeight) {
            this.viewY = ((this.map.rows * MapData.tileHeight) - (visibleRows * MapData.tileHeight)) - MapData.tileHeight;
        }
    }

    void showLetterbox(boolean recordState, ScriptCommand command) {
        if (recordState) {
            // Records the current state as "<state>@0" in stateStack, e.g. state 2 becomes "2@0";
            // only direct calls with recordState set do this, script calls pass false.
            stateStack.addElement(String.valueOf(new StringBuffer(String.valueOf(screenState)).append("@0").toString()));
        }
        currentCommand = command;
        this.fadeCounter = 0;
        screenState = 5;
        this.letterboxShown = true;
    }

    void hideLetterbox(ScriptCommand command) {
        currentCommand = command;
        screenState = 6;
    }

    public void startQuake(ScriptCommand cmd) {
        // A null command is allowed for direct calls; the quake offsets are reset either way.
        if (cmd != null) {
            releaseCallback(cmd);
            advanceQueue();
        }
        this.quakeX = 0;
        this.quakeY = 0;
        this.quaking = true;
    }

    public void stopQuake(ScriptCommand cmd) {
        if (cmd != null) {
            releaseCallback(cmd);
            advanceQueue();
        }
        this.quakeX = 0;
        this.quakeY = 0;
        this.quaking = false;
    }

    void finishTransition() {
        // A script command is finished by releasing it and advancing the queue; without one, the
        // state recorded by the start methods is restored.
        if (currentCommand != null) {
            releaseCallback(currentCommand);
            advanceQueue();
        } else {
            popState();
        }
    }

    void startTransition(ScriptCommand command, int mode) {
        if (command == null) {
            // With no script command there is nothing to release later, so the current state is
            // recorded instead; finishTransition calls popState in that case.
            stateStack.addElement(String.valueOf(new StringBuffer(String.valueOf(screenState)).append("@0").toString()));
        } else {
            currentCommand = command;
        }
        transitionMode = mode;
        transitionStep = 0;
        screenState = 96;
    }

    void startPause(ScriptCommand command) {
        if (command == null) {
            stateStack.addElement(String.valueOf(new StringBuffer(String.valueOf(screenState)).append("@0").toString()));
            // cameraSpeed is reset from moveSpeed only for direct calls, not for script
            // commands.
            this.cameraSpeed = this.moveSpeed;
        } else {
            currentCommand = command;
        }
        // Length of the pause, counted down outside this method.
        this.pauseTicks = 15;
        screenState = 10;
    }

    Item newItem(int id) {
        return new Item(this, id, Item.maxDurability(id, this));
    }

    boolean hasPair(int keyA, int keyB) {
        int size = this.flagPairs.size();
        for (int i = 0; i < size; i++) {
            if (((String) this.flagPairs.elementAt(i)).equals(new StringBuffer("").append(keyA).append("&").append(keyB).toString())) {
                return true;
            }
        }
        return false;
    }

    boolean hasKey(int key) {
        int size = this.flagKeys.size();
        for (int i = 0; i < size; i++) {
            if (Integer.parseInt((String) this.flagKeys.elementAt(i)) == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rows are Vectors whose element 0 is a decimal id string. Rooms in mapSprites are searched
     * before the scripts in eventQueue, and the first match wins.
     */
    Vector findRow(int id) {
        if (this.mapSprites != null && this.mapSprites.length > 0) {
            for (int i = 0; i < this.mapSprites.length; i++) {
                Sprite slot = this.mapSprites[i];
                if (slot.conditions != null) {
                    Vector row = null;
                    int size = slot.conditions.size();
                    for (int j = 0; j < size; j++) {
                        row = (Vector) slot.conditions.elementAt(j);
                        if (Integer.parseInt((String) row.elementAt(0)) == id) {
                            return row;
                        }
                        row = null;
                    }
                }
            }
        }
        if (this.eventQueue != null && this.eventQueue.size() > 0) {
            int size = this.eventQueue.size();
            for (int i = 0; i < size; i++) {
                Script script = (Script) this.eventQueue.elementAt(i);
                if (script.entries != null) {
                    Vector row = null;
                    int entryCount = script.entries.size();
                    for (int j = 0; j < entryCount; j++) {
                        row = (Vector) script.entries.elementAt(j);
                        if (Integer.parseInt((String) row.elementAt(0)) == id) {
                            return row;
                        }
                        row = null;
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
    Vector resolveConditions(Vector rows) {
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
    Sprite[] addSprite(Sprite[] sprites, Sprite sprite, boolean unique) {
        // Uniqueness is decided by key only.
        if (unique && sprites != null && sprites.length > 0) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i].key == sprite.key) {
                    return sprites;
                }
            }
        }
        Sprite[] result = null;
        if (sprites == null || sprites.length <= 0) {
            result = new Sprite[1];
            result[0] = sprite;
        } else {
            // A new array is always built, so callers must keep the returned one; the new sprite
            // goes last and the existing order is kept.
            result = new Sprite[(sprites.length + 1)];
            result[result.length - 1] = sprite;
            for (int i = 0; i < result.length - 1; i++) {
                result[i] = sprites[i];
            }
        }
        return result;
    }

    void initSprite(Sprite sprite, int mapRef) {
        Sprite.refresh(sprite);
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

    int indexOfMan(int manId) {
        // Starts at 1, so entry 0 is never matched by id and serves as the fallback returned for
        // any unknown id.
        for (int i = 1; i < manEntries.length; i++) {
            if (manEntries[i].id == manId) {
                return i;
            }
        }
        return 0;
    }

    int mapManIdOf(int manId) {
        return manEntries[indexOfMan(manId)].mapManId;
    }

    // Creates the layer's animation on first use.
    AnimationSlot getLayer(int layerId) {
        // The animation is created on first access and reused afterwards.
        if (layers[layerId].animation == null) {
            layers[layerId].animation = new Animation(layers[layerId].path);
        }
        return layers[layerId];
    }

    Image getManHead(int manId) {
        ManEntry man = manEntries[indexOfMan(manId)];
        // A missing entry or an empty icon name yields null instead of an image.
        if (man == null || man.headPath == null || man.headPath.equals("")) {
            return null;
        }
        // The loaded image is kept in headImage, so each call replaces the icon returned by
        // the previous call.
        this.headImage = MathUtil.loadImage(this.headImage, man.headPath);
        return this.headImage;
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
        int offset = (blinkTick / 4) % tileSize;
        int shift = offset * -2;
        for (int i = 0; i < tilesPerCol; i++) {
            int color;
            // Each row starts with the other colour and every tile flips it, which gives the
            // checkerboard.
            if (i % 2 == 0) {
                color = 4859164;
            } else {
                color = 8470576;
            }
            for (int j = 0; j < tilesPerRow; j++) {
                g.setColor(color);
                g.fillRect(shift + (j * tileSize), shift + (i * tileSize), tileSize, tileSize);
                if (color == 8470576) {
                    color = 4859164;
                } else {
                    color = 8470576;
                }
            }
        }
    }

    // Each particle: x, y, length, thickness, speed, style.
    void spawnParticles(int originX, int originY, int rangeX, int rangeY) {
        this.lineRects = new Vector();
        // One particle per 10 pixels of rangeY, starting at i = 1; rangeY 100 gives 9 particles at
        // originY + 10 to + 90, and a rangeY below 20 gives none.
        int endY = rangeY / 10;
        for (int i = 1; i < endY; i++) {
            this.lineRects.addElement(new int[]{originX + MathUtil.randomInt(random, rangeX), originY + (i * 10), 10 + MathUtil.randomInt(random, 20), 2 + MathUtil.randomInt(random, 2), 10 + MathUtil.randomInt(random, 10), MathUtil.randomInt(random, 2)});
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
                r[2] = 10 + MathUtil.randomInt(random, 20);
                r[3] = 2 + MathUtil.randomInt(random, 2);
                r[4] = 10 + MathUtil.randomInt(random, 10);
                r[5] = MathUtil.randomInt(random, 2);
            }
        }
    }

    static void drawArrows(Graphics g, boolean showLB, boolean showRB) {
        if (showLB) {
            MathUtil.drawTiledFrame(canvas, g, buttonsImage, 0, canvas.getHeight() - 14, 15, 14, 1);
        }
        // In states 2 and 16 the right arrow is shown whatever showRB says, shifting 2 pixels
        // every 3 frames.
        if (screenState == 2 || screenState == 16) {
            MathUtil.drawTiledFrame(canvas, g, buttonsImage, (canvas.getWidth() - 15) - (((blinkTick / 3) % 2) * 2), canvas.getHeight() - 14, 15, 14, 2);
        } else if (showRB) {
            MathUtil.drawTiledFrame(canvas, g, buttonsImage, canvas.getWidth() - 15, canvas.getHeight() - 14, 15, 14, 0);
        }
    }

    static void drawLoading(Graphics g) {
        int oldColor = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        int progressWidth = canvas.getWidth() - 20;
        int progressY = ((canvas.getHeight() - 10) >> 1) - 30;
        g.setColor(0, 0, 0);
        g.setColor(255, 255, 0);
        // Computed in long so the product of the bar width and submenuCursor cannot overflow int;
        // menuCursor is the total and must not be zero. Example: width 240 gives progressWidth
        // 220, and submenuCursor 5 of 10 gives 21400 * 5 / 10 / 100 = 107.
        int progress = (int) ((((((long) ((progressWidth - 6) * 100)) * ((long) submenuCursor)) / ((long) menuCursor)) / 100));
        // The filled width is scaled again to the inner width: (240 - 30) * 107 / 220 = 102 pixels
        // for the example above.
        g.fillRect(15, progressY + 3, ((canvas.getWidth() - 30) * progress) / progressWidth, 25);
        String progressText = "装载中";
        // The label is centred within the filled part of the bar, not the whole bar, so it moves
        // as loading progresses.
        drawOutlinedText(g, progressText, ((((canvas.getWidth() - 30) * progress) / progressWidth) - GameCanvas.font.stringWidth(progressText)) / 2 + 15, progressY + 3 + ((25 - GameCanvas.font.getHeight()) / 2), 16777215, 0);
        int infoY = progressY + 45;
        if (loadingLines != null) {
            for (int li = 0; li < loadingLines.length; li++) {
                MathUtil.drawColoredText(canvas, g, loadingLines[li], (canvas.getWidth() - GameCanvas.font.stringWidth(loadingLines[li])) >> 1, infoY, 16777215);
                infoY += GameCanvas.font.getHeight();
            }
        }
        // The caller's colour is restored.
        g.setColor(oldColor);
    }

	void drawCardStats(Graphics graphics, Animation cardAnim,
			int heroId, int x, int y) {

		int cardWidth = 65;
		int cardHeight = 65;
		drawFramedPanel(graphics, x, y, cardWidth, cardHeight, 0, 0, 0, 100, 100, 100, 2, 2, false);
		Animation.drawFrame(cardAnim, graphics, x + cardWidth / 2, y + cardHeight, 0, 0, false);

		int textX = x + cardWidth;

		String nameText = BattleUnit.getMonsterName(heroId, this);

		// stat bars are drawn at half length
		int[] stats = new ResourceLoader(this).getStats(heroId);
		for (int idx = 0; idx < stats.length; idx++)
			stats[idx] /= 2;

		textX += 5;
		graphics.setColor(255, 255, 0);
		graphics.drawString(nameText, textX, y, 0);
		int lineHeight = GameCanvas.font.getHeight();
		// Centres the 5-pixel bar in a text line; e.g. a line height of 17 gives 6.
		int barOffset = (lineHeight - 5) / 2;
		int strengthY = y + lineHeight;

		String strengthLabel = "\u6b66\u529b";
		graphics.setColor(255, 255, 255);
		graphics.drawString(strengthLabel, textX, strengthY, 0);
		// All four bars start after the width of this first label.
		int labelWidth = GameCanvas.font.stringWidth(strengthLabel);
		int strengthBarX = textX + labelWidth;
		graphics.setColor(255, 0, 0);
		graphics.fillRect(strengthBarX, strengthY + barOffset, stats[2], 5);
		graphics.setColor(255, 255, 255);
		graphics.drawRect(strengthBarX, strengthY + barOffset, stats[2], 5);
		int intelligenceY = strengthY + lineHeight;

		String intelligenceLabel = "\u667a\u529b";
		graphics.setColor(255, 255, 255);
		graphics.drawString(intelligenceLabel, textX, intelligenceY, 0);
		int intelligenceBarX = textX + labelWidth;
		graphics.setColor(0, 255, 0);
		graphics.fillRect(intelligenceBarX, intelligenceY + barOffset, stats[3], 5);
		graphics.setColor(255, 255, 255);
		graphics.drawRect(intelligenceBarX, intelligenceY + barOffset, stats[3], 5);
		int agilityY = intelligenceY + lineHeight;

		String agilityLabel = "\u654f\u6377";
		graphics.setColor(255, 255, 255);
		graphics.drawString(agilityLabel, textX, agilityY, 0);
		int agilityBarX = textX + labelWidth;
		graphics.setColor(0, 0, 255);
		// The third row shows stats[5] and the fourth stats[4].
		graphics.fillRect(agilityBarX, agilityY + barOffset, stats[5], 5);
		graphics.setColor(255, 255, 255);
		graphics.drawRect(agilityBarX, agilityY + barOffset, stats[5], 5);
		int defenceY = agilityY + lineHeight;

		String defenceLabel = "\u9632\u5fa1";
		graphics.setColor(255, 255, 255);
		graphics.drawString(defenceLabel, textX, defenceY, 0);
		int defenceBarX = textX + labelWidth;
		graphics.setColor(0, 255, 255);
		graphics.fillRect(defenceBarX, defenceY + barOffset, stats[4], 5);
		graphics.setColor(255, 255, 255);
		graphics.drawRect(defenceBarX, defenceY + barOffset, stats[4], 5);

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
	static void addGauge(int amount, boolean fill) {
		if (screenState != 15) {
			resetGauge();
		}
		submenuCursor += amount;
		if (fill)
			submenuCursor = menuCursor;
		if (submenuCursor > menuCursor)
			submenuCursor = menuCursor;
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/**
	 * Sets the bar to 0 of 100, enters state 15 and picks a random hint wrapped to the canvas
	 * width minus 10.
	 */
	static void resetGauge() {
		menuCursor = 100;
		submenuCursor = 0;
		screenState = 15;
		if (hintTexts != null)
			loadingLines = MathUtil.wrapText(hintTexts[MathUtil.randomInt(random, hintTexts.length)],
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
	 * True only when both |x - targetX| and |y - targetY| are at most range, a square area; e.g.
	 * range 2, x 3, targetX 5 passes on x.
	 */
	boolean isWithinRange(int range, int x, int y, int targetX, int targetY) {
		if (axisDistance(x, y, targetX, targetY) <= range
				&& rangeDistance(x, y, targetX, targetY) <= range)
			return true;
		return false;
	}

	/**
	 * Saves the current state in currentState before switching to state 8, and sets a red fade.
	 */
	static void showConfirm(String text) {
		messageLines = null;
		messageCursor = 0;
		setFade(200, 0, 0);
		currentState = screenState;
		screenState = 8;
		messageLines = null;
		confirmPending = false;
		messageText = text;
		barSteps = 1;
	}

	/**
	 * A null list counts as holding no such item.
	 */
	boolean containsItem(Vector items, int id) {
		if (items == null)
			return false;
		int size = items.size();
		for (int idx = 0; idx < size; idx++) {
			if (((Item) items.elementAt(idx)).id == id)
				return true;
		}
		return false;
	}

	void reloadMap(int id) {
		if (noticeQueue != null) {
			noticeQueue.removeAllElements();
			noticeText = null;
			noticeQueue = null;
			noticeText = null;
			noticeLines = null;
			noticeShown = false;
			noticeTimer = 999;
		}
		if (buffs == null) {
			buffs = new Vector();
		} else {
			buffs.removeAllElements();
		}
		mapSprites = null;
		mapSprites = addSprite(mapSprites, activeEntity, true);
		animatedObjects = null;
		eventQueue.removeAllElements();
		stateStack.removeAllElements();
		getMapBuilder().loadMap(id);
		getMapBuilder().loadObjects(id);
		getMapBuilder().loadEvents(id);
		releaseMapBuilder();
	}

	/**
	 * mainQuests is searched before sideQuests, so a match there wins; null if neither holds
	 * the id.
	 */
	TaskEntry findTask(int id) {
		int size = mainQuests.size();

		for (int idx = 0; idx < size; idx++) {
			TaskEntry entry = (TaskEntry) mainQuests.elementAt(idx);
			if (entry.taskId == id)
				return entry;
		}
		int answerCount = sideQuests.size();
		for (int idx = 0; idx < answerCount; idx++) {
			TaskEntry entry = (TaskEntry) sideQuests.elementAt(idx);
			if (entry.taskId == id)
				return entry;
		}
		return null;

	}

	/**
	 * Uses up one point of durability per call. Vanishing items leave their bucket at zero or
	 * below; other items stay in it and are only reported. Returns true whenever durability is at
	 * or below zero.
	 */
	boolean wearDown(Item item) {
		item.durability--;
		if (Item.vanishes(item.id, this)) {
			if (item.durability <= 0) {
				getBucket(Item.getCategory(item.id, this)).removeElement(item);
				showNotice(String.valueOf(Item.getName(item, item.id, this)).concat("\u5df2\u7ecf\u6d88\u5931"));
				return true;
			}
		} else {

			if (item.durability <= 0) {
				showNotice(String.valueOf(Item.getName(item, item.id, this)).concat("\u5df2\u7ecf\u635f\u574f"));
				return true;
			}
		}
		return false;
	}

	void tickWear(Item item) {
		item.tickCount--;
		// Checks expiry only on ticks that are multiples of 5, and only while tickCount / 5 is
		// below durability; e.g. tickCount 10 and durability 3 runs the check when tickCount
		// reaches 10 or 5.
		if (item.tickCount % 5 == 0 && item.tickCount / 5 < item.durability) {
			wearDown(item);
		}
	}

	void drawScrollList(Graphics graphics, String[] items, int x, int y, int w, int h,
			int selected, int mode) {
		if (mode == 0) {
			// The frame opens over five frames: mode 0 grows downward, mode 1 widens from the
			// centre; e.g. w 100 at step 2 draws 40 wide, starting 30 in.
			drawFrameBorder(graphics, x, y, w, h * frameGrowStep / 5);
			if (frameGrowStep < 5)
				frameGrowStep++;
		} else {
			drawBorderStrip(graphics, x + (w - w * barSteps / 5) / 2, y, w * barSteps / 5, h);
			if (barSteps < 5)
				barSteps++;
		}
		// Rows are drawn only once the frame is fully open.
		if ((frameGrowStep == 5 && mode == 0)
				|| (barSteps == 5 && mode == 1)) {

			int rowHeight = GameCanvas.font.getHeight() + 3;
			int maxRows = h / rowHeight;
			int itemCount = items.length;

			int firstRow;
			int endRow;
			// Until selected passes the visible rows the list starts at the top; after that
			// selected sits on the last row, e.g. 4 rows with selected 6 shows rows 3 to 6.
			if (selected < maxRows) {
				firstRow = 0;
				if (firstRow + maxRows < itemCount)
					endRow = firstRow + maxRows;
				else
					endRow = itemCount;
			} else {
				firstRow = selected - (maxRows - 1);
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
			graphics.fillRoundRect(x + 5 + blinkTick / 3 % 8, y + 9 + (selected - firstRow)
					* rowHeight, w - (10 + blinkTick / 3 % 8 * 2), 5, 5, 5);

			if (items[selected].equals("\u8d85\u7ea7\u5546\u5e97"))
				drawOutlinedText(graphics, items[selected], x + (w - GameCanvas.font.stringWidth(items[selected]) >> 1), y + 3 + (selected - firstRow) * rowHeight, 16711680, 0);
			else {
				drawOutlinedText(graphics, items[selected], x + (w - GameCanvas.font.stringWidth(items[selected]) >> 1), y + 3 + (selected - firstRow) * rowHeight, 16777215, 0);
			}
			// Arrows mark rows hidden above or below, bobbing 2 pixels every six frames.
			if (firstRow > 0) {
				MathUtil.drawTiledFrame(canvas, graphics, upDownArrowImage,
						w >> 1, y - 6 - blinkTick / 6 % 2 * 2, 14, 8, 0);
			}

			if (endRow < itemCount) {
				MathUtil.drawTiledFrame(canvas, graphics, upDownArrowImage,
						w >> 1, y + h - blinkTick / 6 % 2 * 2, 14, 8, 1);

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

	String cardName(BattleUnit hero, boolean withPrefix) {
		return BattleUnit.getMonsterName(hero.monsterId, this);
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
	BattleUnit findReadyUnit(Vector candidates, BattleUnit[] taken, Vector exclude) {
		int size = candidates.size();

		for (int index = 0; index < size; index++) {
			BattleUnit hero = (BattleUnit) candidates.elementAt(index);
			int free = 1;
			if (hero.alive) {
				for (int j = 0; j < taken.length; j++) {
					if (taken[j] == hero) {
						free = 0;
						break;
					}
				}
				if (exclude != null) {
					int excludeSize = exclude.size();
					for (int j = 0; j < excludeSize; j++) {
						if (((BattleAction) exclude.elementAt(j)).targetUnit == hero) {
							free = 0;
							break;
						}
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
		int size = encounterTable.size();
		// Weights are summed in list order and the first slot whose running total passes roll
		// wins; e.g. weights 30 and 70 give the first slot for rolls 0–29 and the second for
		// 30–99. An empty encounterTable throws on elementAt(0).
		int total = 0;
		for (int index = 0; index < size; index++) {
			SpawnSlot slot = (SpawnSlot) encounterTable.elementAt(index);
			total += slot.weight;
			if (roll < total)
				return slot;
		}

		return (SpawnSlot) encounterTable.elementAt(0);
	}

	boolean containsMonster(Vector candidates, int monsterId) {
		int size = candidates.size();
		boolean found = false;
		for (int index = 0; index < size; index++) {
			if (monsterId == ((BattleUnit) candidates.elementAt(index)).monsterId)
				return true;
		}
		return found;
	}

	void spawnEnemies() {
		// The base index starts at enemyMinLevel and is scaled by level + 1; e.g. a base of 3 at
		// level 2 gives 9.
		int count = MathUtil.randomInt(random, maxEnemies) + 1;
		for (int index = 0; index < count; index++) {
			SpawnSlot slot = pickSlot(MathUtil.randomInt(random, 101));
			int spawnLevel = (MathUtil.randomInt(random, enemyMaxLevel - enemyMinLevel) + enemyMinLevel)
					* (level + 1);

			BattleUnit enemy = spawnEnemy(slot.monsterId, spawnLevel,
					slot.equipmentId, slot.levelBonus);
			battleEnemies.addElement(enemy);
		}

	}

	// An enemy of monster pool at the given level plus rank, wearing item partner (-1 for none).
	BattleUnit spawnEnemy(int pool, int baseLevel, int partner, int rank) {
		return createUnit(pool, baseLevel + rank, null, partner);
	}

	void setupBattle() {
		cards = null;
		buffTimers.removeAllElements();
		active = true;

		// Makes sure one unit can fight; units must then hold at least one element.
		if (!hasAliveHero()) {
			BattleUnit first = (BattleUnit) units.elementAt(0);
			first.alive = true;
			first.state = 1;
		}

		soundPlayer.play(2);
		// Frees images, sprites and heap before loading the battle art so old and new images are
		// not held together.
		clearImages(false);
		releaseSprites();
		releaseImages();
		System.gc();
		pendingAction = 0;
		expGains.removeAllElements();

		int size = units.size();
		System.gc();

		int unitIndex = 0;
		// Counts units placed in battleHeroes, capped at allAttackMaxMan; picked-- keeps a unit
		// that is not free from using up a place, while unitIndex still moves on so the loop ends
		// when units runs out.
		for (int picked = 0; picked < allAttackMaxMan
		&& unitIndex < size; picked++) {

			BattleUnit hero = (BattleUnit) units.elementAt(unitIndex);
			hero.portrait = null;
			System.gc();

			if (canFight(hero)) {
				battleHeroes.addElement(hero);
				unitIndex++;
			} else {
				picked--;
				unitIndex++;
			}

		}

		fadeRed = -1;
		fadeGreen = -1;
		fadeBlue = -1;
		charCount = 0;
		moveCount = 0;
		cellCount = 0;
		idleTime = 15;

		phase = 0;
		resultCode = 0;
		frames = 0;
		animating = false;
		resetGauge();
		if (battleBackgroundPath != null && !battleBackgroundPath.equals("")) {
			battleBackgroundImage = MathUtil.loadImage(battleBackgroundImage, battleBackgroundPath);
		} else
			battleBackgroundImage = MathUtil.loadImage(battleBackgroundImage, "/attack/senlin.png");

		if (battleBackgroundImage == null) {
			battleBackgroundImage = MathUtil.loadImage(battleBackgroundImage, "/attack/jianzhu176.png");
		}

		attackFrame = MathUtil.loadImage(attackFrame, "/attack/attackframe.png");
		commandIcons = MathUtil.loadImage(commandIcons, "/attack/sel.png");
		addGauge(10, false);
		// While busy, battleEnemies is kept as it is and no new enemies are added.
		if (!busy)
			spawnEnemies();

		for (int idx = 0; idx < actors.length; idx++)

			actors[idx] = null;
		for (int idx = 0; idx < enemies.length; idx++)

			enemies[idx] = null;
		BattleUnit.resetStrike();
		System.gc();

		for (int idx = 0; idx < heroOffsetX.length; idx++)
			heroOffsetX[idx] = MathUtil.randomInt(random, 10);

		for (int idx = 0; idx < enemyOffsetX.length; idx++) {
			enemyOffsetX[idx] = MathUtil.randomInt(random, 10);

		}

		// with three or more slots the first pick goes to the middle slot
		for (int idx = 0; idx < attackMaxMan; idx++) {
			// Passing actors as taken skips heroes already placed in any slot, whatever order the
			// slots are filled in.
			BattleUnit hero = findReadyUnit(battleHeroes,
					actors, null);

			if (hero != null)
				BattleUnit.resetAction(hero);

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
			} else {
				actors[idx] = hero;
			}

		}

		for (int idx = 0; idx < attackMaxMan; idx++) {
			BattleUnit hero = findReadyUnit(battleEnemies,
					enemies, null);

			if (hero != null)
				BattleUnit.resetAction(hero);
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
		}

		getBattleScene().clearActed(actors);
		getBattleScene().clearActed(enemies);

		battleScene = null;

		int width = canvas.getWidth();

		// A width of exactly 170 falls to the last branch and gets 45.
		if (width < 170) {
			fieldMargin = 10;
		} else if (width > 170 && width < 220)
			fieldMargin = 30;
		else
			fieldMargin = 45;

		// Gap is frame width plus 30; slots left null keep the value they had before.
		for (int idx = 0; idx < heroSlideX.length; idx++) {
			if (actors[idx] != null) {
				heroSlideX[idx] = Animation.frameSize(
						BattleUnit.getAnimation(actors[idx].monsterId,
										this),
								actors[idx].actionStep,
								actors[idx].actionCounter)[0] + 30;
			}
		}

		for (int idx = 0; idx < enemySlideX.length; idx++) {
			if (enemies[idx] != null) {
				enemySlideX[idx] = Animation.frameSize(BattleUnit.getAnimation(enemies[idx].monsterId, this),
						enemies[idx].actionStep, enemies[idx].actionCounter)[0] + 30;
			}
		}

		turnSlot = 0;
		addGauge(10, false);

		addGauge(10, false);
		activeHero = null;
		activeEnemy = null;
		heroReplacement = null;
		enemyReplacement = null;
		addGauge(10, false);
		addGauge(10, false);
		actedMarkImage = MathUtil.loadImage(actedMarkImage, "/e.png");

		attackAnimA = new Animation("/attack/a.ani");
		attackAnimB = new Animation("/attack/b.ani");
		sideMarkImage = MathUtil.loadImage(sideMarkImage, "/diwo.png");
		bloodAnim = new Animation("/attack/blood.ani");
		beattackAnim = new Animation("/attack/beattack.ani");
		effectImage = MathUtil.loadImage(effectImage, "/myeffect.png");
		ballImage = MathUtil.loadImage(ballImage, "/ball.png");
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

	void showIntroText(String text, String banner, int frameDelay, int textColor, int info, ScriptCommand command) {
		// Without a command the current state is logged as "state@0"; with one it is kept for
		// resumeOrReturn.
		if (command == null) {
			String entry = String.valueOf(screenState).concat("@0");
			stateStack.addElement(entry);
		} else {
			currentCommand = command;
		}
		if (banner != null && !banner.equals("")) {

			bannerImage = MathUtil.loadImage(bannerImage, banner);
		}
		// Wraps to half of the width less 20; e.g. 240 gives 110.
		introLines = MathUtil.wrapText(text, (canvas.getWidth() - 20) / 2, canvas);

		this.introDelay = frameDelay;
		extraInfo = info;
		this.introColor = textColor;
		introChar = 0;
		introLine = 0;
		introTopLine = 0;
		blinkTick = 0;
		screenState = 98;
	}

    public void drawIntroText(Graphics graphics) {
        int savedColor = graphics.getColor();

        int leftMargin = 13;
        int lineHeight = GameCanvas.font.getHeight() + 5;

        // The screen is redrawn only every introDelay frames. In between, only the arrows are drawn
        // over the previous image.
        if((blinkTick % introDelay) != 0) {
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
            introTextY = (canvas.getHeight() - introLines.length * fontHeight) / 2;
            if(introTextY < 10) {
                introTextY = 10;
            }
        } else {
            graphics.drawImage(bannerImage, (canvas.getWidth() - bannerImage.getWidth()) / 2, 5, 0);

            introTextY = 10 + bannerImage.getHeight();
        }

        int visibleLines = (canvas.getHeight() - introTextY) / lineHeight;

        int offsetX = 0;
        // introLine is the line being typed, introChar the character within it, and
        // introTopLine the first line shown. Lines before the current one are drawn in full, the
        // current one up to introChar. introLines must hold at least one line.
        for(int line = 0; line <= introLine - introTopLine; ++line) {
            int textLimit;
            if(line == introLine - introTopLine && introLine != introLines.length - 1) {
                textLimit = introChar;
            }
            else if(introLines.length == 1) {
                textLimit = introChar;
            }
            else {
                textLimit = introLines[introTopLine + line].length() - 1;
            }


            // Characters are spaced at twice their own width, shifted left by one "一" width. With
            // 12 px glyphs the first lands at x=12 and the second at 36.
            introShiftX = -1 * GameCanvas.font.stringWidth("一"); // character width

            for(int ch = 0; ch <= textLimit; ++ch) {

                offsetX += 2 * GameCanvas.font.stringWidth(introLines[line + introTopLine].substring(0 + ch, 1 + ch));

                graphics.setColor(introColor);
                graphics.drawString(introLines[line + introTopLine].substring(0 + ch, 1 + ch), introShiftX + offsetX, introTextY + line * lineHeight, 0);


            }
            offsetX = 0;
        }

        // A single line stops advancing once introChar reaches its last character.
        if(introLines.length == 1 && introChar == introLines[0].length() - 1) {
            graphics.setColor(savedColor);

        } else {
            introChar++;
            // On the last of several lines the cursor is held back before length-1 so it never
            // wraps. That line is drawn in full by the loop above.
            if(introLine == introLines.length - 1 && introLines.length != 1 && introChar == introLines[introLines.length - 1].length() - 1) {
                introChar--;
            }
            if(introChar == introLines[introLine].length()) {
                introChar = 0;
                if(introLine != introLines.length - 1) {
                    introLine++;
                }
                // Scrolls down one line when the typed line passes the visible area, until the
                // last line is at the bottom.
                if(introLine > visibleLines - 1 && introTopLine != introLines.length - visibleLines) {
                    introTopLine++;
                }
            }
            drawArrows(graphics, true, true);
        }
    }

    void drawUnitPanel(Graphics graphics, BattleUnit unit, int side) {
        Image image = getUnitImage(unit.monsterId);
        int savedColor = graphics.getColor();
        int canvasWidth = canvas.getWidth();
        // The panel spans the full width at the bottom, 40 px plus one font line tall.
        int panelHeight = 40 + GameCanvas.font.getHeight();
        drawFramedPanel(graphics, 0, canvas.getHeight() - panelHeight, canvasWidth, panelHeight, 0, 0, 0, 0, 0, 0, 2, 2, true);
        int x = 10;
        int y = canvas.getHeight() - panelHeight + 8;
        int portraitX = x;
        int portraitY = y;
        int infoY = y;
        if(image != null) {
            portraitX = x;
            portraitY = y;
            graphics.setColor(0xFFFFFF);

            graphics.fillRect(portraitX, portraitY, image.getWidth(), image.getHeight());
            // side -1 draws the portrait directly; any other value goes through
            // MathUtil.drawRegionAt.
            if(side == -1) {
                graphics.drawImage(image, portraitX, portraitY, 0);
            }
            else {
                MathUtil.drawRegionAt(graphics, 2, image, portraitX, portraitY, 0, 0, image.getWidth(), image.getHeight(), 0);
            }
            graphics.setColor(0x000000);

            graphics.drawRect(portraitX, portraitY, image.getWidth(), image.getHeight());
        }
        int textX = 10;
        infoY = portraitY + 28;
        String nameText = BattleUnit.getMonsterName(unit.monsterId, this);
        drawOutlinedText(graphics, nameText, textX, infoY, 0xFFFFFF, 0);
        // The HP and MP bars start 15 px right of the name.
        int barStartX = textX + (GameCanvas.font.stringWidth(nameText) + 15);
        infoY = portraitY;
        CharacterScreen.drawStatBar(graphics, barStartX, infoY, unit.hpCap, unit.hp, true, 0xFF3300);
        infoY += 15;
        CharacterScreen.drawStatBar(graphics, barStartX, infoY, unit.mpCap, unit.mp, false, 0x0033FF);
        infoY += 15;
        int levelX = portraitX + GameCanvas.font.stringWidth(nameText) + 15;
        int equipX = levelX + drawLevelLine(graphics, unit.level, levelX, infoY + 2);
        equipX += 5;
        if(unit.equipped == null) {
            // The "no equipment" text is shown only for types 0 and 1.
            if(unit.monsterId == 0 || unit.monsterId == 0x01) {
                drawOutlinedText(graphics, "无装备", equipX, infoY, 0xFFFFFF, 0);
            }
        }
        else {
            MathUtil.drawTiledFrame(canvas, graphics, Item.getIcon(unit.equipped.id, this), equipX, infoY, 16, 16,
                      Item.getIconFrame(unit.equipped.id, this));

            graphics.drawImage(instance.itemFrameImage, equipX, infoY, 0);
            drawOutlinedText(graphics, Item.getName(unit.equipped, unit.equipped.id, this), equipX + 18, infoY, 0xFFFFFF, 0);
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

    int drawLevelLine(Graphics graphics, int unitLevel, int x, int y) {
        int width = 0;

        // Draws frame 7 of letterImage, then the number 28 px further right. Returns 28 plus what
        // drawNumber returns.
        MathUtil.drawTiledFrame(canvas, graphics, letterImage, x, y, 26, 13, 7);
        width += 16 + 12;

        x += width;
        y += 2;
        return width + drawNumber(graphics, (long) unitLevel, x, y);
    }


    void initMainMenu() {
        // Pushes the state being left onto stateStack as "state@0", e.g. "21@0". The same pattern
        // precedes every screen change below.
        String stateText = String.valueOf(screenState);

        String prefix = String.valueOf(stateText.concat("@"));

        stateStack.addElement(prefix.concat(String.valueOf(0)));
        helpEntries = new String[6];

        helpEntries[0] = "人物状态";
        helpEntries[1] = "物品仓库";
        helpEntries[2] = "查看任务";
        helpEntries[3] = "游戏设置";
        helpEntries[4] = "退出游戏";
        helpEntries[5] = "超级商店";

        screenState = 99;
        selectedRow = 0;
    }

    void initFullMenu() {
        String stateText = String.valueOf(screenState);

        String prefix = String.valueOf(stateText.concat("@"));

        stateStack.addElement(prefix.concat(String.valueOf(0)));
        Vector entries = new Vector();
        entries.addElement("人物状态");
        entries.addElement("物品仓库");
        entries.addElement("查看任务");
        // The world-map entry appears only when the map has one, so later entries sit one position
        // lower on such maps.
        if(WorldMap.findPointById(mapId) != -1) {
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
        selectedRow = 0;
        frameGrowStep = 1;
    }

    int rollDropId(int unitId) {
        int[][] dropTable = BattleUnit.getDropTable(unitId, this); // drops
        if(dropTable == null || dropTable.length == 0) {
            return -1;
        }
        else {
            // Entries are {itemId, chance}; the chances add up, so the first entry whose chance
            // plus those before it exceeds the roll is returned, else -1. A null or empty table
            // also gives -1.
            int roll = MathUtil.randomInt(random, 100);
            int threshold = 0;
            for(int index = 0; index < dropTable.length; ++index) {
                if(dropTable[index][1] + threshold > roll) {
                    return dropTable[index][0];
                }
                threshold += dropTable[index][1];
            }
            return -1;
        }
    }

    void addItemToBag(Item item) {
        getBucket(Item.getCategory(item.id, this)).addElement(item);
    }

    void showBattleVictory() {
        screenState = 31;
        showMessage("战斗胜利", null);

        int unitCount = battleEnemies.size();
        int goldGain = 0;
        for(int index = 0; index < unitCount; ++index) {
            // Gold is level × 2 × difficulty per unit.
            goldGain += ((BattleUnit) battleEnemies.elementAt(index)).level * 2 * difficulty;
            // Above difficulty 2 the running total is cut after every unit: tens are kept, then
            // multiplied by 7. Difficulty 3 with one level-5 unit gives 30, then 21. A second such
            // unit gives 51, then 35.
            if(difficulty > 2) {
                goldGain = (goldGain / 10) * 7;
            }

        }

        gold += (long) goldGain;
        showMessage("获得金币" + String.valueOf(goldGain), null);

        for(int index = 0; index < unitCount; ++index) {
            int dropId = rollDropId(((BattleUnit) battleEnemies.elementAt(index)).monsterId);

            if(dropId != -1) {
                Item item = newItem(dropId);
                addItemToBag(item);
                showMessage("获得物品 [" + Item.getName(item, item.id, this) + "]", null);

            }
        }
        if(expGains != null) {
            int entryCount = expGains.size();
            for(int index = 0; index < entryCount; ++index) {
                // Each entry is {index into battleHeroes, exp}. Only living units get the exp.
                int[] entry = (int[]) expGains.elementAt(index);
                BattleUnit unit = (BattleUnit) battleHeroes.elementAt(entry[0]);
                if(unit.alive) {
                    showMessage(String.valueOf(cardName(unit, true)) + " 经验增加 " + entry[1], null);

                    addExperience(unit, entry[1], true);
                }


            }

        }
    }

    boolean addExperience(BattleUnit unit, int exp, boolean showMsg) {
        unit.exp += exp;
        boolean leveledUp = false;
        // Strictly greater: reaching exactly expToNext does not level up. Each pass raises one
        // level, with HP and MP refilled.
        while(unit.exp > unit.expToNext) {
            if(unit.level < BattleUnit.maxLevel || unit.noLevelCap) {
                BattleUnit.levelUp(unit, true);
                unit.hp = unit.hpCap;
                unit.mp = unit.mpCap;
                if(showMsg) {
                    showMessage(String.valueOf(cardName(unit, true)) + "升级了!", null);
                }
                // Skill unlocks for type 0 happen at levels 15, 20, 30, 35, 45 and 50, and for
                // type 27 at 15, 20 and 30. They fire only when the loop lands exactly on that
                // level.
                if(unit.monsterId == 0) {
                    if(unit.level == 15) {
                        BattleUnit.addSkill(unit, 1, 1);

                        showMessage("方世玉领悟新技能【" + String.valueOf(SkillData.getName(1, this)) + "】", null);
                    }
                    else if(unit.level == 20) {
                        BattleUnit.addSkill(unit, 2, 1);

                        showMessage("方世玉领悟新技能【" + String.valueOf(SkillData.getName(2, this)) + "】", null);
                    }
                    else if(unit.level == 30) {
                        BattleUnit.addSkill(unit, 3, 1);

                        showMessage("方世玉领悟新技能【" + String.valueOf(SkillData.getName(3, this)) + "】", null);
                    }
                    else if(unit.level == 35) {
                        BattleUnit.addSkill(unit, 4, 1);

                        showMessage("方世玉领悟新技能【" + String.valueOf(SkillData.getName(4, this)) + "】", null);
                    }
                    else if(unit.level == 45) {
                        BattleUnit.addSkill(unit, 5, 1);

                        showMessage("方世玉领悟新技能【" + String.valueOf(SkillData.getName(5, this)) + "】", null);
                    }
                    else if(unit.level == 50) {
                        BattleUnit.addSkill(unit, 6, 1);

                        showMessage("方世玉领悟新技能【" + String.valueOf(SkillData.getName(6, this)) + "】", null);
                    }
                }
                else if(unit.monsterId == 27) {
                    if(unit.level == 15) {
                        BattleUnit.addSkill(unit, 8, 1);

                        showMessage("雷婷婷领悟新技能【" + String.valueOf(SkillData.getName(8, this)) + "】", null);
                    }
                    else if(unit.level == 20) {
                        BattleUnit.addSkill(unit, 9, 1);

                        showMessage("雷婷婷领悟新技能【" + String.valueOf(SkillData.getName(9, this)) + "】", null);
                    }
                    else if(unit.level == 30) {
                        BattleUnit.addSkill(unit, 10, 1);

                        showMessage("雷婷婷领悟新技能【" + String.valueOf(SkillData.getName(10, this)) + "】", null);
                    }
                }


                leveledUp = true;
                continue;
            }
            // At the level cap (unless noLevelCap) the unit is added to recruitQueue once, and the
            // loop stops with the surplus exp kept.
            if(recruitQueue.indexOf(unit) == -1) {
                recruitQueue.addElement(unit);


            }
            break;
        }
        return leveledUp;
    }

    void showBattleDefeat() {
        screenState = 32;
        showMessage("战斗失败", null);
        // Loses a tenth of the gold, rounded down. The clamp keeps gold at zero or above.
        long goldLost = gold / 10;

        gold -= goldLost;
        if(gold < 0)
            gold = 0L;

        showMessage("失去" + String.valueOf(goldLost) + "金币", null);

    }

    void openSkillReplaceMenu() {
        String stateText = String.valueOf(screenState);

        String prefix = String.valueOf(stateText.concat("@"));

        stateStack.addElement(prefix.concat(String.valueOf(0)));
        submenuCursor = 0;
        screenState = 13;
    }

    void openUnitList() {
        fusionSourceUnit = null;

        String stateText = String.valueOf(screenState);

        String prefix = String.valueOf(stateText.concat("@"));

        stateStack.addElement(prefix.concat(String.valueOf(0)));
        selectedRow = 0;
        screenState = 22;
        frameGrowStep = 1;
    }

    void openUnitMenu() {
        String stateText = String.valueOf(screenState);

        String prefix = String.valueOf(stateText.concat("@"));

        stateStack.addElement(prefix.concat(String.valueOf(0)));
        submenuCursor = 0;
        menuCursor = 0;
        // selectedRow must index a unit in units.
        BattleUnit unit = (BattleUnit) units.elementAt(selectedRow);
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
        menuItems = new String[options.size()];
        options.copyInto(menuItems);
        screenState = 23;
        barSteps = 1;
    }

    void openCatalog() {
        String stateText = String.valueOf(screenState);

        String prefix = String.valueOf(stateText.concat("@"));

        stateStack.addElement(prefix.concat(String.valueOf(0)));
        selectedRow = 0;
        screenState = 24;
    }


    void openItemUseUnitList() {
        String stateText = String.valueOf(screenState);

        String prefix = String.valueOf(stateText.concat("@"));

        stateStack.addElement(prefix.concat(String.valueOf(0)));
        selectedRow = 0;
        screenState = 28;
    }

    void openEquipGiveUnitList() {
        String stateText = String.valueOf(screenState);

        String prefix = String.valueOf(stateText.concat("@"));

        stateStack.addElement(prefix.concat(String.valueOf(0)));
        selectedRow = 0;
        screenState = SCREEN_EQUIP_GIVE_LIST;
    }

    void openSkillMenu() {
        // The flag for the selection is read at selectedRow+1. When it is zero, nothing is
        // logged and the screen stays.
        int flagIndex = selectedRow;
        flagIndex += 1;
        if(seenMonsters[flagIndex] == 0)
            return;
        else {
            String stateText = String.valueOf(screenState);

            String prefix = String.valueOf(stateText.concat("@"));

            stateStack.addElement(prefix.concat(String.valueOf(0)));
            screenState = SCREEN_SKILLS;
        }
    }

    void startEvolution(BattleUnit unit) {
        String stateText = String.valueOf(screenState);

        String prefix = String.valueOf(stateText.concat("@"));

        stateStack.addElement(prefix.concat(String.valueOf(0)));
        chosenUnit = unit;
        unit.useCount++;
        evolveTicks = 0;
        screenState = 36;
    }

    void setInitialGold() {
        gold = 2000L;
    }

    void clearEncounterTable() {
        // Reuses the existing vector when there is one.
        if(encounterTable != null) {
            encounterTable.removeAllElements();
        }
        else {
            encounterTable = new Vector();
        }
        enemyMaxLevel = 0;
        enemyMinLevel = 0;
        maxEnemies = 0;
    }

    void levelUpAllUnits() {
        int count = units.size();
        for(int index = 0; index < count; ++index) {
            BattleUnit unit = (BattleUnit) units.elementAt(index);
            // One more than the gap, because addExperience levels up only while exp is strictly
            // greater than expToNext. With exp 40 and expToNext 100 it adds 61, giving 101.
            int missingExp = unit.expToNext - unit.exp + 1;
            addExperience(unit, missingExp, false);
        }
    }

    Image getUnitImage(int monsterId) {
        switch(monsterId) {
            // Only types 0, 0x1B and 0x08 have portraits. Others return null, and the panel then
            // skips the portrait.
            case 0:
                manImage1 = MathUtil.loadImage(manImage1, "/attack/man1.png");
                return manImage1;
            case 0x1B:
                manImage2 = MathUtil.loadImage(manImage2, "/attack/man2.png");

                return manImage2;
            case 0x08:
                enemyImage = MathUtil.loadImage(enemyImage, "/attack/e.png");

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
        String hintTxt = canvas.readResource("/option/hinttxt.txt");
        int pos = 0;
        int searchStart = 0;
        pos = hintTxt.indexOf("@count=", searchStart);
        pos = hintTxt.indexOf("=", pos);

        // The file must hold "@count=N" followed by N "@hinttxt=" lines, each ended by CRLF. A
        // non-numeric count throws NumberFormatException. Each search starts where the previous
        // one ended.
        String countText = String.valueOf(hintTxt.substring(pos + 1, hintTxt.indexOf("\r\n", pos)));
        int count = Integer.parseInt(countText);
        hintTexts = new String[count];
        for(int index = 0; index < count; ++index) {
            pos = hintTxt.indexOf("@hinttxt=", pos);
            pos = hintTxt.indexOf("=", pos);
            String hint = String.valueOf(hintTxt.substring(pos + 1, hintTxt.indexOf("\r\n", pos)));

            hintTexts[index] = hint;
        }
    }

    boolean isTileOnMap(int x, int y) {
        // The map's last column and row are valid cells.
        if(x < 0 || x >= map.cols || y < 0 || y >= map.rows) {
            return false;
        }
        return true;
    }

    void recordMoveHistory() {
        if(activeEntity == null) {
            return;
        }
        if(!isTileOnMap(activeEntity.tileX, activeEntity.tileY)) {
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
                int count = followers.size();
                for(int index = 0; index < count; ++index) {
                    Sprite.refresh((Sprite) followers.elementAt(index));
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
        // followers order. Each follower moves onto the step it receives and records its own
        // previous tile. It passes its oldest step on only when its own trail has also reached 5,
        // so followers behind one with a shorter trail do not move this call.
        if(activeEntity.trail.size() >= 5) {
            // each follower moves into the oldest recorded step of the one ahead of it
            int[] oldest = (int[]) activeEntity.trail.elementAt(0);
            activeEntity.trail.removeElementAt(0);
            int count = followers.size();
            for(int index = 0; index < count; ++index) {
                Sprite follower = (Sprite) followers.elementAt(index);
                int prevX = follower.tileX;
                int prevY = follower.tileY;
                int prevDirection = follower.direction;
                follower.tileX = oldest[0];
                follower.tileY = oldest[1];
                follower.direction = oldest[2];
                Sprite.updatePosition(follower);
                Sprite.advance(follower);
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

    boolean isFollower(Sprite sprite) {
        if(followers.indexOf(sprite) == -1) {
            return false;
        }
        return true;
    }

    void addFollower(int id, int x, int y, int direction, int initialDirection) {
        // Speed is moveSpeed × animationSpeed, 2 with the defaults. direction becomes the actor's
        // direction.
        int speed = moveSpeed * animationSpeed;
        Sprite actor = new Sprite(this, x, y, initialDirection, speed, id, id, 1);

        actor.direction = direction;
        Sprite.refresh(actor);
        followers.addElement(actor);
    }

    MapBuilder getMapBuilder() {
        // Created on first use and kept for this screen.
        if(mapBuilder == null) {
            mapBuilder = new MapBuilder(this);
        }
        return mapBuilder;
    }

    BattleScene getBattleScene() {
        if(battleScene == null) {
            battleScene = new BattleScene(this, canvas);
        }
        return battleScene;
    }

    public void paint(Graphics graphics) {
        drawByState(graphics);
    }

    public void tick() {
        // A held key acts again every tick while walking the map or the world map; there the
        // other keys are released as soon as they are handled.
        if (cursorDirection != -99 && (screenState == 2 || screenState == 72)) {
            dispatchKey(cursorDirection);
        }
        update();
    }

    public void keyPressed(int keyCode) {
        setCursorDirection(keyCode);
        dispatchKey(keyCode);
    }

    public void keyReleased(int keyCode) {
        releaseKey(keyCode);
    }

    // GameCanvas calls onOpen only when it opens this screen for a new game (Continue loads
    // through loadInitConfig instead).
    public void onOpen() {
        initGame();
        startMapMusic();
    }

    public void hideNotify() {
        onIdle();
    }

    public void releaseResources() {
        release();
    }
}
