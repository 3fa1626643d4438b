import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameScreen implements Drawable
{
    MenuBuilder mapData = null;
    ScreenPanel Menu_topMenu = null;
    static GameScreen instance = null;
    static GameCanvas canvas = null;

    public static int attackMaxMan = 4;

    public static int allAttackMaxMan = 7;
    Image itemFrameImage = null;

    int mapRows = 26;
    boolean Melee_mainCanvas = true;
    static SoundPlayer soundPlayer = null;
    static boolean soundOn = false;
    static boolean vibrateOn = true;
    static int frameCount;
    String title = null;

    int state = 0;
    static boolean needsKey = false;
    static int animationSpeed = 1;

    static long gold = 0;
    int moveSpeed = 2;
    static int[] levelFlags = new int[4];
    MapData map = new MapData();
    Image backgroundImage3 = null;
    Image mapImage = null;
    Image shineImage = null;
    static int level = 0;
    int initPlace = 0;
    boolean dirty = false;
    Item currentAgent = null;

    static int textColor = 0xFFFFFF;
    static int pauseCounter = 0;
    static Vector messageQueue = null;
    static String message2 = null;
    static int lastSceneId = -1;

    static int fadeRed = -1;
	static int fadeGreen = -1;
	static int fadeBlue = -1;

	static boolean returnToMap = false;
	static String[] currentLines = null;
	static Vector cachedItems = null;
	static String cachedText = null;
	boolean dirty2 = false;
	static String[] currentLineOptions = null;

    int bestDistance = 999;

    boolean autoScroll = false;
    int scrollStepX = 0;
    int scrollStepY = 0;

    static int menuCursor = 0;
    static int dialogIndex = 0;
    int pageIndex = 0;
    int headerHeight = 40 + GameCanvas.font.getHeight();
    boolean isActive = true;

    int selectedIndex2 = 0;

    boolean blink = false;

    static boolean showHints = true;
    boolean isPaused = true;

    int pendingIndex;

    Vector messageList = new Vector();

    static int tickPhase = 0;
    boolean active2 = false;
    Animation animation;
    int tileSize = 16;
    int tileHeight = 16;

	static Random random = new Random();
    int viewCols = 10;

    int viewRows = 11;

    static int gridStep = 8;

    static int gridStepY = 9;
    int scrollCol = 0;

    int cameraX = 0;

    int offsetX = 0;

    int offsetY = 0;
    static int frameCounter3 = 0;
	int centerX= 10;
	int centerY= 10;
    int capacity;
    int playerY;
    int cropX;
	int cropY;
	int pulse = 0;
	int pulseStep = 0;

	int cursorX2 = 0;


	int cursorY = 0;

	int anchorIndex = 0;
	int maxCost = 6;
	int animFrame = 0;
	int moveHits = 0;

    int actionCode;

    int count;

    int fadeCounter = 0;

    static int screenState = 0;
    int cursorDirection = -99;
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
    static Image arrowImage2 = null;
    static Image upArrowImage = null;
    static Image downArrowImage = null;
    static Image backgroundImage = null;
    static Image background2Image = null;
    Hero[] partyHeroes = null;
    Image coinIcon = null;
    Image cornerImage = null;
    Image selectImage = null;
    static Image shadowImage = null;
    Image boxImage = null;
    static Image leftRightArrowImage = null;
    Image effectImage2 = null;
    Image badgeImage = null;
    Image arrowImage = null;
    static Image bgImage = null;
    static Image titleImage = null;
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
    static MapManEntry[] mapManEntries = null;
    static SkillEntry[] manEntries = null;
    Hero[] attackers = new Hero[attackMaxMan];
    Hero[] defenders = new Hero[attackMaxMan];
    Hero attacker;
    Hero defender;
    Hero selectedHero = null;
    Hero targetHero = null;
    Hero activeHero = null;
    Hero talkHero = null;
    Hero leaderHero;
    Vector activeList = new Vector();
    Vector enemyList = new Vector();
    Vector heroList = new Vector();
    Vector npcList = new Vector();
    Vector itemList = new Vector();
    Vector dropList = new Vector();
    Vector effectList = new Vector();
    int listTop = 0;
    int listIndex = 0;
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
	    int eventX;
	    int eventY;
	    Vector actorList = new Vector();
	    int idleTime = 15;
	    static Vector logEntries = new Vector();
	    Menu menu = null;

	    String[] dialogOptions = null;
	    CharacterScreen activeDialog = null;

	    String[] helpEntries = null;
	    String[] menuNames = null;
	    Hero fusionSourceUnit = null;

	    int[] cellFlags = null;
	    Image textureImage = null;
	    Image dialogImage = null;
	    Image bufferImage = null;
	    Image overlayImage = null;

	    Image toastImage = null;

	    Image iconImage = null;

	    int moveCount = 0;

	    int waitCounter = 0;

	    int pageCount = 0;
	    Sprite[] spriteLayer;
	    Sprite[] animatedObjects;

	    Vector eventQueue = new Vector();
	    Vector actionScript = null;
	    Vector pathCells = null;

	    static Unit pendingUnit = null;
	    Vector routeQueue = null;
	    int routeIndex = 0;
	    int attempts = 0;

	    World activeEntity = null;
	    int[][] gridMap = null;
	    int cooldown = 0;

    static int frameCounter = 0;
    static int backgroundMode = 0;
    static int shakeOffset = 0;

	    String initScriptName = "";
	    int mapId = 0;
	    Vector activeEvents = new Vector();

	    Vector dialogAnswers = new Vector();

	    Vector deadList = new Vector();
	    Vector messages2 = new Vector();
	    String textBuffer = "";
	    Vector buildings = new Vector();

	    Vector explosions = new Vector();
	    Vector messages = new Vector();

	    Vector buffs = new Vector();

	    Task pendingTask = null;

		Vector lineRects = null;


	    Vector hitRects = null;

	    String[] menuLabels = null;

	    int groupIndex = 0;

	    int pendingEvent = 0;

	    int targetIndex = -1;

	    static int difficulty = 1;

	    int highlightIndex = -1;

	    int tilePhase = 0;

	    static Vector[] buckets = new Vector[0];

	    static Image tileImage = null;

	    static int[][] tileIndices = null;

	    static Image bgImage2 = null;

	    static int[][] tileAttributes = null;

	    static boolean confirmPending = false;

	    static int speedMultiplier = 1;
	    static int reputation = 0;

	    static boolean[] keyFlags = new boolean[5];
	    Animation shanguangAnim = null;
	    Animation fadeAnim = null;

	    int equipSlot = -1;

	    boolean flashed = false;
	    boolean chestFlag = false;
	    boolean initFlag = false;
	    Vector animations = new Vector();
	    int scrollStep = 0;

	    int fadeStep = 0;

	    int cursorLimit = 0;
	    int cursorBase = 0;

	    Animation attackAnimA = null;
	    Animation attackAnimB = null;
	    boolean bannerShown = false;
	    int frameCounter2 = 0;

	    int selectedMenu = -1;
	    int hoverTick = 0;
	    int textIndex = 0;
	    int moveProgress = 0;
	    Image[] images = null;
	    int[] rowWidths = null;

	    static String statusText = "";
	    boolean isScrolling = false;
	    int eventTimer = 120;
	    Hero currentDialog = null;
	    int panelX;
	    int panelY;
	    /**
	     * Instance field initializers run before the constructor body, so this reads whatever
	     * canvas was already stored in the static field, not the one passed to the constructor
	     * being run.
	     */
	    int textY = canvas.getHeight();

	    String[] textLines = null;
	    int panelWidth = canvas.getWidth() - 10;
	    Animation mapCursor = null;
	    int lineHeight;
	    int lineCount;
	    int textWidth;
	    int textHeight;
	    static String[] loadingLines = null;
	    static int loadStep = 1;
	    static int sceneStep = 1;

	    Image itemIcon = null;
	    Image foregroundLayer = null;
	    int iconIndex;
	    Image bannerImage = null;
	    int dragX = 0;
	    int hoverCol = 0;

	    int lastEventTime = 0;

	    static String[] introLines = null;

	    boolean sceneReady = true;

	    int barLength = 10;

	    int dragY = 0;

	    int shakeFrames = 5;

	    int tickX;
	    int tickY;

	    boolean loaded = false;

	    Vector buffList = new Vector();
	    Vector buffTimers = new Vector();

	    int[] cellList = null;

	    Image manImage1 = null;
	    Image manImage2 = null;
	    Image enemyImage = null;
	    Image extraImage = null;

	    static String[] hintTexts = null;

	    public static GameScreen getInstance(GameCanvas param1GameCanvas)
    {
		    if (instance == null)
			    instance = new GameScreen(param1GameCanvas);
		    return instance;
    }

    /**
     * Stores the canvas statically, so every GameScreen and every static loader shares the most
     * recently passed canvas.
     */
    public GameScreen(GameCanvas param1GameCanvas)
    {
		canvas = param1GameCanvas;
    }

	Vector getBucket(int paramInt) {
		// Throws ArrayIndexOutOfBoundsException for every index while buckets is still the initial
		// empty array.
		return buckets[paramInt];
    }

    public Animation getShanguangAni(){
		if (shanguangAnim == null)
			shanguangAnim = new Animation("/shanguang.ani");
		return shanguangAnim;
    }

    public void onResume(){
    }

    static void loadManList()
    {
		String str1 = canvas.readText("/option/man.txt");
		int i = 0;
		int j = 0;

		int k = str1.indexOf("@count=", 0);
		int m = str1.indexOf("\r\n", k);
		String str2 = str1.substring(str1.indexOf("=", k) + 1, m);
		// One slot more than the count because index 0 is left empty and entries are stored from 1
		// to count.
		manEntries = new SkillEntry[Integer.parseInt(str2) + 1];

		for (int n = 1; n < manEntries.length; n++)
		{
			// Each record is searched from the end of the previous record's line, so records must
			// appear in file order with id, mapManID, headPath and name in that order, name last
			// and ended by CRLF.
			k = str1.indexOf("@id=", str1.indexOf("@man|", m));
			int i1 = str1.indexOf("=", k);
			int id = Integer.parseInt(str1.substring(i1 + 1, str1.indexOf("|", i1)));

			k = str1.indexOf("@mapManID=", i1);
			int i2 = str1.indexOf("=", k);
			int mapManId = Integer.parseInt(str1.substring(i2 + 1, str1.indexOf("|", i2)));

			k = str1.indexOf("@headPath=", i2);
			int i3 = str1.indexOf("=", k);
			String str3 = str1.substring(i3 + 1, str1.indexOf("|", i3));

			k = str1.indexOf("@name=", i3);
			int i4 = str1.indexOf("=", k);
			int i5 = str1.indexOf("\r\n", i4);
			String str4 = str1.substring(i4 + 1, i5);
			m = i5;

			manEntries[n] = new SkillEntry();
			manEntries[n].headPath = str3;
			manEntries[n].name = str4;
			manEntries[n].id = id;
			manEntries[n].mapManId = mapManId;
		}
    }

    static void loadMapManList()
    {
		String str1 = canvas.readText("/option/mapman.txt");
		int i = 0;
		int j = 0;
		int m = 0;
		int n = 0;
		int i4 = 0;
		String str3 = "";

		int i1 = str1.indexOf("@count=", 0);
		int i2 = str1.indexOf("\r\n", i1);
		String str2 = str1.substring(str1.indexOf("=", i1) + 1, i2);
		mapManEntries = new MapManEntry[Integer.parseInt(str2)];

		for (int i3 = 0; i3 < mapManEntries.length; i3++)
		{
			// Unlike the man list, this array has exactly count entries and starts at index 0;
			// each record needs id before src, with src ended by CRLF.
			i1 = str1.indexOf("@id=", str1.indexOf("@mapman", i2));
			n = str1.indexOf("=", i1);
			i4 = str1.indexOf("|", n);
			// n holds the position of '=' until this line, then the parsed id.
			n = Integer.parseInt(str1.substring(n + 1, i4));

			i1 = str1.indexOf("@src=", i4);
			m = str1.indexOf("=", i1);
			i2 = str1.indexOf("\r\n", m);
			str3 = str1.substring(m + 1, i2);

			mapManEntries[i3] = new MapManEntry();
			mapManEntries[i3].id = n;
			mapManEntries[i3].src = str3;
		}
    }

    Item spawnRandomAgent(int param1Int1, int param1Int2){
		int i = 0;
		Item localUnit = null;
		int[] arrayOfInt = Item.agentIdsFor(param1Int1, param1Int2, this);
		// No candidate ids means no agent is created.
		if (arrayOfInt == null)
			return null;

		// Chooses one of the candidate ids at an index picked by Drawing.randomInt from the shared
		// random.
		i = (Drawing.randomInt(random, arrayOfInt.length));

		int j = arrayOfInt[i];
		localUnit = null;
		Item newUnit = newAgent(j);
		return newUnit;
    }

    static void loadBackgroundImages()
    {
		backgroundImage = Drawing.loadImage(backgroundImage, "/bg.png");
		background2Image = Drawing.loadImage(background2Image, "/bg2.png");
		downArrowImage = Drawing.loadImage(downArrowImage, "/downArrow.png");
		upArrowImage = Drawing.loadImage(upArrowImage, "/upArrow.png");
		arrowImage2 = Drawing.loadImage(arrowImage2, "/updown.png");

		leftRightArrowImage = Drawing.loadImage(leftRightArrowImage, "/lrarrow.png");

		upArrowImage = Drawing.loadImage(upArrowImage, "/upArrow.png");
		downArrowImage = Drawing.loadImage(downArrowImage, "/downArrow.png");
    }

    void loadSpriteImages()
    {
		loadImages();
		shineImage = Drawing.loadImage(shineImage, "/shine.png");
		cornerImage = Drawing.loadImage(cornerImage, "/keypress.png");
		itemFrameImage = Drawing.loadImage(itemFrameImage, "/itemframe.png");

		letterImage = Drawing.loadImage(letterImage, "/letter.png");
		badgeImage = Drawing.loadImage(badgeImage, "/fuhao.png");
		effectImage2 = Drawing.loadImage(effectImage2, "/emotion.png");

		handleMenu(5, false);

		arrowImage = Drawing.loadImage(arrowImage, "/arrow.png");
		bgImage = Drawing.loadImage(bgImage, "/lchars.png");

		titleImage = Drawing.loadImage(titleImage, "/money.png");

		boxImage = Drawing.loadImage(boxImage, "/box.png");

		handleMenu(5, false);

		frameImage = Drawing.loadImage(frameImage, "/frame.png");

		weaponIconImage = Drawing.loadImage(weaponIconImage, "/item/weaponicon.png");

		handleMenu(5, false);

		coinIcon = Drawing.loadImage(coinIcon, "/exp.png");
    }

    String getLabel(int paramInt)
    {
		// 0 and 1 map to the two labels; any other value gives an empty string.
		String str = "";

		switch (paramInt)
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

    void pushSceneState()
    {
	    // The current screenState is logged with "@0" before being replaced, so state 12 adds
	    // "12@0" and then becomes 38.
	    String str = String.valueOf(screenState) + "@0";
	    logEntries.addElement(str);

	    screenState = 38;
	    dialogIndex = 0;
	    sceneStep = 1;
    }

    void enterSceneAv(){
		String str = String.valueOf(screenState) + "@0";
		// Logs the state being left before switching to 74; enterScene skips logging while in 74,
		// so leaving from here adds no second entry.
		logEntries.addElement(str);

		this.menu = new Menu(this, canvas, 74);
		screenState = 74;

		this.menu.show();
    }

    void enterScene(Unit unit1, int style)
    {
	    // Passing a unit stores it and logs nothing; with no unit, the current state is logged
	    // unless it is already 74 or 75.
	    if (unit1 != null)
		    pendingUnit = unit1;
	    else if ((unit1 == null) && (screenState != 74) && (screenState != 75)){
		    String str = String.valueOf(screenState) + "@0";
		    logEntries.addElement(str);
	    }
	    this.menu = new Menu(this, canvas, style);
	    screenState = style;
	    sceneStep = 1;
    }

    void loadInitConfig()
    {
	    String str = canvas.readText("/option/init.txt");

	    GameCanvas.debug = parseIsDebug(str);

	    this.moveSpeed = parseMoveSpeed(str);
	    this.moveSpeed *= animationSpeed;

	    this.chestFlag = false;

	    this.animations.removeAllElements();
	    this.activeEvents.removeAllElements();
	    this.dialogAnswers.removeAllElements();
	    this.textBuffer = "";
	    this.enemyList.removeAllElements();
	    this.messages2.removeAllElements();
	    this.explosions.removeAllElements();
	    this.buildings.removeAllElements();
	    this.messages.removeAllElements();

	    // The speed passed here is moveSpeed after it was already scaled, times animationSpeed
	    // again: a file value of 2 gives 2 when animationSpeed is 1, but 8 when it is 2.
	    this.activeEntity = new World(this, 0, 0, 0, this.moveSpeed * animationSpeed, 1, 1, 2);

	    this.cellFlags = new int[Hero.templates.length];
	    MapLoader loader = new MapLoader(this, canvas);
	    loader.load();
	    loader = null;

	    this.cursorDirection = -99;
	    loadSpriteImages();

	    // The entity's position is copied from centerX and centerY after enterMap has run, so it
	    // takes the values enterMap leaves.
	    enterMap(this.mapId, this.centerX, this.centerY, this.activeEntity.direction);

	    this.activeEntity.x = this.centerX;
	    this.activeEntity.y = this.centerY;

	    resetStage();
	    queueMessage(this.initScriptName);
	    showDialogText("读取完毕", null);
    }

    void markObjectSeen(int param1Int)
    {
	    // Ids at or above the template count are ignored; a negative id throws
	    // ArrayIndexOutOfBoundsException, and cellFlags must already be allocated.
	    if (param1Int < Hero.templates.length)
	    this.cellFlags[param1Int] = 1;
    }

    void resetScene()
    {
	    // buckets starts as an empty array, so this loop does nothing until buckets is replaced.
	    for (int i = 0; i < buckets.length; i++)
		    this.buckets[i].removeAllElements();

	    this.activeEntity.moveTarget = null;
	    this.activeEntity.movePath = null;

	    this.cursorDirection = -99;
	    this.isPaused = false;

	    setInitialGold();

	    this.cellFlags = null;
	    // A freshly allocated array starts with every template marked unseen.
	    this.cellFlags = new int[Hero.templates.length];

	    this.heroList.removeAllElements();
	    this.activeList.removeAllElements();
	    // The reset party holds a single hero with id 0 at level 2, with skills 0 through 5 each
	    // set to 1.
	    Hero localHero = new Hero(this, 0);
	    Hero.setLevel(localHero, 2);

	    Hero.setSkill(localHero, 0, 1);
	    Hero.setSkill(localHero, 1, 1);
	    Hero.setSkill(localHero, 2, 1);
	    Hero.setSkill(localHero, 3, 1);
	    Hero.setSkill(localHero, 4, 1);
	    Hero.setSkill(localHero, 5, 1);

	    this.heroList.addElement(localHero);

    }

    int parseInitDir(String paramString){
	    int i = 0;
	    int j = 0;

	    // The key has no '@' prefix, so the first occurrence of "initDir=" anywhere in the text is
	    // used.
	    i = paramString.indexOf("initDir=", 0);
	    j = paramString.indexOf("\r\n", i);
	    // Every parser here needs a CRLF after the value; without one indexOf returns -1 and
	    // substring throws StringIndexOutOfBoundsException.
	    String str = paramString.substring(paramString.indexOf("=", i) + 1, j);
	    int k = 0;

	    // Anything other than the four words leaves 0, the same as "up".
	    if (str.equals("up"))
		    k = 0;
	    else if (str.equals("down"))
		    k = 2;
	    else if (str.equals("left"))
		    k = -1;
	    else if (str.equals("right")) {
		    k = 1;
	    }

	    return k;
    }

    int[] parseInitPosition(String paramString)
    {
	    int[] arrayOfInt = null;
	    int i = 0;
	    int j = 0;

	    i = paramString.indexOf("initX=", 0);
	    j = paramString.indexOf("\r\n", i);
	    String str = paramString.substring(paramString.indexOf("=", i) + 1, j);

	    arrayOfInt = new int[2];
	    arrayOfInt[0] = Integer.parseInt(str);

	    i = paramString.indexOf("initY=", 0);
	    j = paramString.indexOf("\r\n", i);
	    str = paramString.substring(paramString.indexOf("=", i) + 1, j);
	    arrayOfInt[1] = Integer.parseInt(str);

	    return arrayOfInt;
    }

    int parseAllAttackMaxMan(String paramString)
    {
	    int i = 0;
	    int j = 0;

	    i = paramString.indexOf("=", paramString.indexOf("@allAttackMaxMan=", 0));
	    j = paramString.indexOf("\r\n", i);
	    String str = paramString.substring(i + 1, j);

	    return Integer.parseInt(str);
    }

    int parseAttackMaxMan(String paramString){
	    int i = 0;
	    int j = 0;

	    // Besides returning the value, this writes the static attackMaxMan directly.
	    i = paramString.indexOf("=", paramString.indexOf("@attackMaxMan=", 0));
	    j = paramString.indexOf("\r\n", i);
	    String str = paramString.substring(i + 1, j);
	    attackMaxMan = Integer.parseInt(str);

	    return attackMaxMan;
    }

    int parseMaxLevel(String paramString){
	    int i = 0;
	    int j = 0;

	    i = paramString.indexOf("=", paramString.indexOf("@maxLevel=", 0));
	    j = paramString.indexOf("\r\n", i);
	    String str = paramString.substring(i + 1, j);

	    return Integer.parseInt(str);
    }

    int parseInitPlace(String paramString){
	    int i = 0;
	    int j = 0;
	    // Like initDir, this key has no '@' prefix and matches its first occurrence in the text.
	    j = paramString.indexOf("=", paramString.indexOf("initPlace=", i));
	    i = paramString.indexOf("\r\n", j);
	    String str = paramString.substring(j + 1, i);

	    return Integer.parseInt(str);
    }

    int parseMoveSpeed(String paramString){
	    int i = 0;
	    int j = 0;

	    i = paramString.indexOf("=", paramString.indexOf("@moveSpeed=", 0));
	    j = paramString.indexOf("\r\n", i);
	    String str = paramString.substring(i + 1, j);

	    return Integer.parseInt(str);
    }

    int parseInitScene(String paramString){
	    int i = 0;
	    int j = 0;

	    // The key is matched exactly as written, "@initScence=".
	    i = paramString.indexOf("=", paramString.indexOf("@initScence=", 0));
	    j = paramString.indexOf("\r\n", i);
	    String str = paramString.substring(i + 1, j);

	    return Integer.parseInt(str);
    }

    // Rounds a positive value to the nearest multiple of the map's tile height.
    static int snapToGridUp(int value){
	    // Example with tileHeight 16: 23 gives 16 (remainder 7), 24 gives 16 (a remainder of
	    // exactly half rounds down), 25 gives 32. Negative values have a remainder of zero or less
	    // and are returned unchanged.
	    int startX = value / MapData.tileHeight * MapData.tileHeight;
	    int remainder = value - startX;
	    if (remainder > 0)
	    {
		    if (remainder <= MapData.tileHeight / 2){
			    value = startX;
		    }
		    else {
			    startX += MapData.tileHeight;
			    value = startX;
		    }
	    }

	    return value;
    }

    // Rounds a positive value to the nearest multiple of the map's tile width.
    static int snapToGridDown(int value){
	    // Same rounding as snapToGridUp but on tileWidth; initGame applies this one to the x
	    // coordinate and the other to y.
	    int startY = value / MapData.tileWidth * MapData.tileWidth;
	    int remainder = value - startY;
	    if (remainder > 0)
	    {
		    if (remainder <= MapData.tileWidth / 2){
			    value = startY;
		    }
		    else {
			    startY += MapData.tileWidth;
			    value = startY;
		    }
	    }

	    return value;
    }

    boolean parseIsDebug(String paramString)
    {
	    int i = 0;
	    int j = 0;

	    i = paramString.indexOf("isDebug=", j);
	    j = paramString.indexOf("=", i);
	    int k = paramString.indexOf("\r\n", j);
	    String str = paramString.substring(j + 1, k);
	    boolean m = false;
	    // Only the exact lowercase text "true" enables debug; any other value, including "True",
	    // gives false.
	    if (str.equals("true"))
		    m = true;

	    return m;
    }

    public void initGame()
    {
		String str = canvas.readText("/option/init.txt");
		GameCanvas.debug = parseIsDebug(str);
		this.chestFlag = false;
		this.initFlag = true;
		// moveSpeed is set here from the file value times animationSpeed; the World below
		// multiplies it by animationSpeed once more.
		this.moveSpeed = parseMoveSpeed(str);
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
		this.cellFlags = new int[Hero.templates.length];
		this.activeEntity = new World(this, this.centerX, this.centerY, 0, this.moveSpeed * animationSpeed, 1, 1, 2);
		this.animations.removeAllElements();
		this.activeEvents.removeAllElements();
		int[] arrayOfInt = new int[1];
		gold += 0L;
		arrayOfInt[0] = 0;

		// The bag items are added inside this loop, once per starting hero id.
		for (int j = 0; j < arrayOfInt.length; j++) {
			int k = arrayOfInt[j];
			Hero localHero1 = new Hero(this, k);
			Hero.setLevel(localHero1, 5);
			Item localItem = new Item(this, 0, 3);
			addItemToBag(localItem);
			localItem = new Item(this, 12, 3);
			addItemToBag(localItem);

			localItem = new Item(this, 100, 10);
			addItemToBag(localItem);

			localItem = new Item(this, 200, 10);
			addItemToBag(localItem);

			localItem = new Item(this, 300, 10);
			addItemToBag(localItem);

			localItem = new Item(this, 500, 10);
			addItemToBag(localItem);

			localItem = new Item(this, 600, 10);
			addItemToBag(localItem);

			// Hero 0 starts with skill 0 and agent 601; hero 27 with skill 7 and agent 400; other
			// ids get neither.
			if (k == 0) {
				Hero.setSkill(localHero1, 0, 1);
				localHero1.agent = newAgent(601);
			} else if (k == 27) {
				Hero.setSkill(localHero1, 7, 1);
				localHero1.agent = newAgent(400);
			}

			markObjectSeen(localHero1.heroId);
			this.heroList.addElement(localHero1);

			localHero1 = null;
		}

		this.messages2.removeAllElements();
		handleMenu(5, false);
		this.dialogAnswers.removeAllElements();
		this.mapId = parseInitScene(str);

		this.initPlace = parseInitPlace(str);
		Hero.maxLevel = parseMaxLevel(str);

		attackMaxMan = parseAttackMaxMan(str);

		allAttackMaxMan = parseAllAttackMaxMan(str);

		int[] position = parseInitPosition(str);
		// The start position from the file is snapped to the tile grid before it reaches enterMap.
		int m = snapToGridDown(position[0]);

		int n = snapToGridUp(position[1]);

		position = null;
		handleMenu(5, false);

		int direction = parseInitDir(str);
		str = null;

		enterMap(this.mapId, m, n, direction);
		this.activeEntity.x = this.centerX;
		this.activeEntity.y = this.centerY;

		loadSpriteImages();

		handleMenu(5, true);
		resetStage();

		queueMessage(this.initScriptName);
    }

    void releaseIfVisible(){
	    // soundPlayer must be non-null whenever soundOn is true.
	    if (soundOn)
		    soundPlayer.play(0);
	    }

    void changeScene(int param1Int){
		if (this.buffs == null)
			this.buffs = new Vector();
		else
			this.buffs.removeAllElements();
		System.gc();
		// The old sprite references are dropped before the collection call so their memory can be
		// reclaimed ahead of the new map load.
		if (this.spriteLayer != null)
		{
			for (int i = 0; i < this.spriteLayer.length; i++) {
				this.spriteLayer[i] = null;
			}
		}
		this.spriteLayer = null;

		System.gc();
		// The new sprite layer is rebuilt starting from the active entity.
		this.spriteLayer = addRegion(this.spriteLayer, this.activeEntity, true);
		this.animatedObjects = null;
		this.eventQueue.removeAllElements();
		this.activeEntity.moveTarget = null;
		this.activeEntity.currentRegion = null;
		System.gc();
		// Map, then objects, then events are loaded in that order, with a collection between steps
		// to keep peak memory down.
		getMenuBuilder().loadMap(param1Int);
		System.gc();
		getMenuBuilder().loadObjects(param1Int);
		System.gc();
		getMenuBuilder().loadEvents(param1Int);
		System.gc();
		releaseMap();
		System.gc();

    }
}
