/*
 * Shows the map points over a 240x320 map and lets the player pick one. loadWorldMap parses the
 * points into the static mapPoints, and open builds or reuses the single currentMap and switches
 * GameScreen to state 72. handleKey moves a cursor (targetX, targetY) by moveStep, centerView
 * scrolls the view after it and checkPointHit selects the point under it, while update walks the
 * cursor toward pending targets and route waypoints. In town mode a confirmed fire press enters
 * the selected point's scene through enterLocation, and in world mode the soft, fire and other
 * non-direction keys call leaveMap. Both exits release currentMap and restore savedFacing and
 * returnScene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WorldMap
{

    /**
     * Filled by loadWorldMap; findPointById returns -1 while it is still null.
     */
    static MapPoint mapPoints[] = null;	
    /**
     * The one live map. open reuses it, and release, leaveMap and enterLocation set it back to
     * null.
     */
    static WorldMap currentMap = null;
    static int enterTargetIndex;
    /**
     * Static and set by each constructor, so the static leaveMap works on the screen of the most
     * recently built map.
     */
    static GameScreen gameScreen;
    Image mapImage;
    /**
     * Set to the selected point by selectPoint; in world mode drawMap draws the marker at this
     * position.
     */
    int playerX;
	int playerY;			
	/**
	 * The raw index passed to selectPoint, kept before any replacement.
	 */
	int lastSelected;		
	/**
	 * Index into route; update raises it each time both pending axes are reached while moving is
	 * true.
	 */
	int stepCount;			
	boolean moving;			
	/**
	 * Waypoints stored as route[i][0] = x and route[i][1] = y; update follows them while moving is
	 * true and enters the point after the last one.
	 */
	int route[][];			
	/**
	 * centerView stores these as zero or negative, and drawing subtracts their absolute value from
	 * map coordinates.
	 */
	int offsetX;			
	int offsetY;			
	/**
	 * Index into mapPoints of the highlighted point; because it is static, it outlives a single
	 * map instance.
	 */
	static int selectedIndex = 0;		
	int tick;				
	boolean confirmed;		
    public static final int MODE_WORLD = 0;
    public static final int MODE_TOWN = 1;
    /**
     * MODE_WORLD or MODE_TOWN; it decides the key handling, the step size and where the marker is
     * drawn.
     */
    static int mapMode = MODE_WORLD;	
	/**
	 * -1 means no countdown. Otherwise update counts it down and leaves the map at 0, and
	 * handleKey ignores every key until it is -1 again.
	 */
	int delayFrames = -1;			
	/**
	 * The screen state that leaveMap and enterLocation switch back to.
	 */
	static int returnScene = -1;
	/**
	 * Half the canvas width and height, set in selectPoint; centerView subtracts them to put the
	 * target mid-screen.
	 */
	int halfWidth;
	int halfHeight;
	/**
	 * Cursor position in map pixels. The key handlers clamp it to 0..225 horizontally and 0..305
	 * vertically.
	 */
	int targetX;
	int targetY;
	/**
	 * -1 means no pending target on that axis. While either axis is set, update walks toward it
	 * and handleKey lets only the left soft key through.
	 */
	int pendingX = -1;			
	int pendingY = -1;			
	/**
	 * Pixels moved per key press or update step; selectPoint sets it to 6, or to 1 in town mode.
	 */
	int moveStep = 4;
	/**
	 * The active entity's facing captured by open and restored by leaveMap and enterLocation.
	 */
	static int savedFacing;

    // Parses the map points from the world map option file
    static void loadWorldMap(GameCanvas gameCanvas)
    {	
		String text = gameCanvas.readResource("/option/bigWorldMap.txt");
		int id = 0;
		int x = 0;
        
        // lineEnd ends up at the CRLF after the count, so every record search starts past the
        // header.
        int pos = text.indexOf("=", text.indexOf("@count=", 0));
        
        int lineEnd = text.indexOf("\r\n", pos);
        
        // The @count header sizes the array, and each record must supply @id, @x, @y, @name, @sID,
        // @dx, @dy and @dir in that order, because every search starts from the previous field.
        mapPoints = new MapPoint[Integer.parseInt(text.substring(pos + 1, lineEnd))];
        
        for(int i = 0; i < mapPoints.length; i++)
        {
            pos = text.indexOf("=", text.indexOf("@id=", text.indexOf("@world|", lineEnd)));
            id = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
            pos = text.indexOf("=", text.indexOf("@x=", pos));
            x = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
            pos = text.indexOf("=", text.indexOf("@y=", pos));
            int y = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
            pos = text.indexOf("=", text.indexOf("@name=", pos));
            String name = text.substring(pos + 1, text.indexOf("|", pos));
            pos = text.indexOf("=", text.indexOf("@sID=", pos));
            // The scene entered through this point; findPointById matches on this value, and dx/dy
            // give the entry position in that scene.
            int sceneId = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
            pos = text.indexOf("=", text.indexOf("@dx=", pos));
            int dx = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
            pos = text.indexOf("=", text.indexOf("@dy=", pos));
            int dy = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
            pos = text.indexOf("=", text.indexOf("@dir=", pos));
            // lineEnd moves to the end of this record, so the next "@world|" search finds the
            // following record.
            lineEnd = text.indexOf("\r\n", pos);
            String dirText = text.substring(pos + 1, lineEnd);
            // Direction codes are up 0, left -1, right 1 and down 2, the same values handleKey
            // gives the entity; any other text keeps 0, the same as up.
            int direction = 0;
            if(dirText.equals("up"))
                direction = 0;
            else
            if(dirText.equals("left"))
                direction = -1;
            else
            if(dirText.equals("right"))
                direction = 1;
            else
            if(dirText.equals("down"))
                direction = 2;
            mapPoints[i] = new MapPoint();
            mapPoints[i].name = name;
            mapPoints[i].id = id;
            mapPoints[i].x = x;
            mapPoints[i].y = y;
            mapPoints[i].sId = sceneId;
            mapPoints[i].dx = dx;
            mapPoints[i].dy = dy;
            mapPoints[i].direction = direction;
        }
    }

    /**
     * Selects the first point whose 10x10 box overlaps a 15x15 box at (x, y); if none overlaps,
     * selectedIndex keeps its old value.
     */
    void checkPointHit(int x, int y)
    {
        int index = 0;
        int pointX = 0;
        int width = 15;
        int height = 15;
        
        // Scans in array order, so where several points overlap the cursor, the lowest index is
        // selected.
        for(index = 0; index < mapPoints.length; index++)
        {
            pointX = mapPoints[index].x;
            int pointWidth = 10;
            int pointY = mapPoints[index].y;
            int pointHeight = 10;
            if(gameScreen.rectsOverlap(x, y, width, height, pointX, pointY, pointWidth, pointHeight))
            {
            	selectedIndex = index;
            	return;
            }
        }
    }

    /**
     * index is only kept in lastSelected; the final selection comes from the point whose sId equals
     * sceneId, or point 0 if there is no such point.
     */
    public void selectPoint(int index, int sceneId)
    {
    	stepCount = 0;
    	// Each key press or walk step moves targetX/targetY by this many pixels.
    	moveStep = 6;
    	if(mapMode == MODE_TOWN)
    	{
    		moveStep = 1;
    	}
    	selectedIndex = index;
    	lastSelected = selectedIndex;
    	// Taken from the canvas size on every selection, so centerView follows the current screen
    	// dimensions.
    	halfWidth = GameScreen.canvas.getWidth() / 2;
    	halfHeight = GameScreen.canvas.getHeight() / 2;
    	if(selectedIndex == 99)
    	{
    		selectedIndex = 0;
    	}
    	int found = findPointById(sceneId);
    	if(found == -1)
    	{
    		found = 0;
    	}
    	selectedIndex = found;
    	targetX = mapPoints[selectedIndex].x;
    	targetY = mapPoints[selectedIndex].y;
    	// Scrolls first, then puts the player and the cursor on the point, with no walk in
    	// progress.
    	centerView(targetX, targetY);
    	playerX = targetX;
    	playerY = targetY;
    	moving = false;
    }

    /**
     * Matches when a point's name occurs anywhere inside the given name, not only as an exact
     * match; for example, a point named "AB" matches "xABy". Returns the first such index, or -1,
     * and a null name throws NullPointerException.
     */
    int indexOfPointNamed(String name)
    {

        for(int i = 0; i < mapPoints.length; i++)
            if( name.indexOf(mapPoints[i].name) != -1)
                return i;
        return -1;
    }

    public WorldMap(GameScreen screen, int initIndex, int sceneId, int mode, int delay, int returnScene)
    {
    	// The parameter shadows the static field, so the class name is needed to store it.
    	WorldMap.returnScene = returnScene;
        gameScreen = screen;
        mapImage = MathUtil.loadImage(mapImage, "/mappoint.png");
        mapMode = mode;
        if(mapMode == MODE_WORLD)
        {
        	moveStep = 6;
        }
        else
        {
        	moveStep = 6;
        }
    	delayFrames = delay;
        // Centres a 240x320 map on the canvas; selectPoint below recomputes both offsets through
        // centerView.
        offsetX = (GameScreen.canvas.getWidth() - 240) >> 1;
        offsetY = (GameScreen.canvas.getHeight() - 320) >> 1;
        // A point named in mapName takes the place of initIndex and is also stored as
        // initPlace.
        int target = indexOfPointNamed(gameScreen.mapName);
        if(target != -1)
        {
            initIndex = target;
            gameScreen.initPlace = target;
        }
        selectPoint(initIndex, sceneId);
    }

    /**
     * Scrolls so (px, py) sits mid-screen, clamped to the map edges and stored negated. Example
     * with width 176 and halfWidth 88: px 150 gives 62, which is below 240-176=64, so offsetX =
     * -62; px 200 gives 112, which is at least 64, so offsetX = -64; px 50 gives -38, which
     * becomes 0.
     */
    void centerView(int px, int py)
    {
    	offsetX = px - halfWidth;
    	if(offsetX <= 0)
    	{
    		offsetX = 0;
    	}
    	else
    	if(offsetX >= 240 - GameScreen.canvas.getWidth())
    	{
    		offsetX = -1 * (240 - GameScreen.canvas.getWidth());
    	}
    	else
    	{
    		offsetX = offsetX * -1;
    	}

    	
    	offsetY = py - halfHeight;
    	if(offsetY <= 0)
    	{
    		offsetY = 0;
    	}
    	else
    	if(offsetY >= 320 - GameScreen.canvas.getHeight())
    	{
    		offsetY = (320 - GameScreen.canvas.getHeight()) * -1;
    	}
    	else
    	{
    		offsetY = offsetY * -1;
    	}
    }

    /**
     * Draws three nested squares (blue, red, green) centred on (x, y), each shrinking from 20
     * pixels to 1 as blinkTick advances, with phases offset by 0, 15 and 25 ticks. The previous
     * color is restored afterwards.
     */
    void drawCursor(Graphics g, int x, int y)
    {
        int oldColor = g.getColor();
        g.setColor(0, 0, 255);
        int blueSize = 20 - GameScreen.blinkTick % 20;
        g.drawRect(x - blueSize / 2, y - blueSize / 2, blueSize, blueSize);

        g.setColor(255, 0, 0);
        int redSize = 20 - (GameScreen.blinkTick + 15) % 20;
        g.drawRect(x - redSize / 2, y - redSize / 2, redSize, redSize);

        g.setColor(0, 255, 0);
        int greenSize = 20 - (GameScreen.blinkTick + 25) % 20;
        g.drawRect(x - greenSize / 2, y - greenSize / 2, greenSize, greenSize);
        g.setColor(oldColor);
    }

    void drawPlayerMarker(Graphics g, int cx, int cy)
    {
    	// Draws the active entity's current action and frame at the screen point (cx, cy), using
    	// the layer gameScreen picks for that entity.
    	Animation.drawFrame(gameScreen.layerFor(gameScreen.activeEntity), g, cx, cy, gameScreen.activeEntity.action, gameScreen.activeEntity.frame, MathUtil.isNone(gameScreen.activeEntity.direction));
    }

    /**
     * Linear search on sId that returns the first match, or -1 when nothing matches or the points
     * are not loaded.
     */
    static int findPointById(int sid)
    {
        int i = -1;
        if(mapPoints == null)
            return i;
        for(i = 0; i < mapPoints.length; i++)
            if(mapPoints[i].sId == sid)
                return i;
        return -1;
    }

    void drawMap(Graphics g)
    {	
    	// Clears 240x320 to black, then draws the point icons, the player marker, a name box for
    	// the selected point and, in town mode, a blinking frame. The caller's color is restored
    	// before the arrows are drawn.
    	int color = g.getColor();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        int posX, posY;
        for(int i = 0; i < mapPoints.length; i++)
        {
            posX = mapPoints[i].x;
            posY = mapPoints[i].y;
            posX -= Math.abs(offsetX);
            posY -= Math.abs(offsetY);
            // Skips points whose screen position is negative or at least 10 pixels beyond the
            // canvas width or height.
            if(posX < 0 || posX >= GameScreen.canvas.getWidth() + 10 || posY < 0 || posY >= GameScreen.canvas.getHeight() + 10)
            	continue;       
            // the selected point blinks
            if(selectedIndex == i)
            {
                // blinkTick / 3 % 2 shows the icon for 3 ticks, then hides it for 3.
                if(GameScreen.blinkTick / 3 % 2 == 0)
                {
                	g.drawImage(mapImage, posX, posY, 0);
                }
            }
            else
            {
            	g.drawImage(mapImage, posX, posY, 0);
            }
        }

        // World mode draws the marker at the player position shifted by (+5, +10); town mode draws
        // it at the cursor target shifted down by 10.
        if(mapMode == MODE_WORLD)
        {       		
        	drawPlayerMarker(g, playerX - Math.abs(offsetX) + 5, playerY - Math.abs(offsetY) + 10);
        }
        else
        {
        	drawPlayerMarker(g, targetX - Math.abs(offsetX), targetY - Math.abs(offsetY) + 10);
        }
        String label = mapPoints[selectedIndex].name;
        int boxWidth = GameCanvas.font.stringWidth(label) + 8;
        int boxHeight = GameCanvas.font.getHeight() + 4;
        int boxY;

        // keep the name box away from the half of the screen the target is in
        if(targetY - Math.abs(offsetY) + 6 < GameScreen.canvas.getHeight() / 2)
            boxY = GameScreen.canvas.getHeight() - 10 - boxHeight;
        else
        	boxY = 0;

        // The gradient box starts boxWidth + 20 pixels left of the right edge and is 10 pixels
        // larger than the label box in each dimension.
        GameScreen.fillGradientRect(g, GameScreen.canvas.getWidth() - boxWidth - 20, boxY, boxWidth + 10, boxHeight + 10, 0, 0, 100, -1, -1, 200, 2, 2, true);
        GameScreen.drawOutlinedText(g, label, (GameScreen.canvas.getWidth() - boxWidth) - 11, boxY + 9, 0xffffff, 0);


        if(mapMode == MODE_TOWN)
        {
        	if(selectedIndex != -1)
        	{
        		MathUtil.drawTiledFrame(GameScreen.canvas, g, gameScreen.frameImage, GameScreen.canvas.getWidth() - 15 >> 1, GameScreen.canvas.getHeight() - 32, 15, 32, GameScreen.blinkTick / 3 % 2);
        	}
        }
        g.setColor(color);    
    	GameScreen.drawArrows(g, true, true);
    }

    void setPendingTarget(int targetX, int targetY)
    {
    	// Starts a walk: update moves both axes toward these values each tick, and handleKey
    	// ignores every key except the left soft key until both axes are reached.
    	pendingX = targetX;
    	pendingY = targetY;
    }

    void enterLocation()
    {
    	int selectedPlace = selectedIndex;
    	String placeName = mapPoints[selectedPlace].name;
    	// Leaves the map first, restoring facing and the return screen state, then enters the
    	// point's scene at dx/dy snapped to the tile grid, facing the point's direction.
    	currentMap.release();
    	currentMap = null;
    	gameScreen.activeEntity.direction = savedFacing;
    	GameScreen.screenState = returnScene;
    	gameScreen.spotlightOn = false;
    	gameScreen.initPlace = selectedPlace;
    	int initX = 0;
    	int initY = 0;
    	initX = GameScreen.snapToTileWidth(mapPoints[selectedPlace].dx);
    	initY = GameScreen.snapToTileHeight(mapPoints[selectedPlace].dy);
    	gameScreen.enterMap(mapPoints[selectedPlace].sId, initX, initY, mapPoints[selectedPlace].direction);
    	// After enterMap, the entity is placed at the screen centre that gameScreen reports.
    	gameScreen.activeEntity.x = gameScreen.centerX;
    	gameScreen.activeEntity.y = gameScreen.centerY;
    	GameScreen.resetStage();
    	gameScreen.showNotice(gameScreen.mapName);
    }

    void confirmEnter()
    {
    	gameScreen.initPlace = selectedIndex;
    	enterLocation();
    }

    void handleKey(int key)
    {
        // While a walk is pending, only the left soft key gets through; during a delay countdown,
        // no key does.
        if(key != KeyCodes.KEY_LEFT_SOFT && (pendingX != -1 || pendingY != -1))
            return;        
        if(delayFrames != -1)
        	return;
        
        switch(key)
        {
	        // In world mode any key not listed below leaves the map; town mode ignores it.
	        default:
	        	if(mapMode == MODE_WORLD)
	        	{
	        		leaveMap();
	        	}
	            break;
	        case KeyCodes.KEY_RIGHT_SOFT:
	        	if(mapMode == MODE_WORLD)
	        	{
	        		leaveMap();
	        	}
	        	gameScreen.releaseKey(key);
	            break;
	        case KeyCodes.KEY_FIRE:
	        case KeyCodes.KEY_LEFT_SOFT:
	        case KeyCodes.KEY_5:
	        	// In town mode the first press asks for confirmation; a further press while
	        	// confirmPending is still set clears the flag and enters the point. In world mode
	        	// these keys leave the map.
	        	if(mapMode == MODE_TOWN)
	        	{
	        		if(selectedIndex != -1)
	        		{
	        			if(!GameScreen.confirmPending)
	        			{
	        				GameScreen.showConfirm(String.valueOf((new StringBuffer("是否前往 ")).append(mapPoints[selectedIndex].name).append(" ?")));
	        			}
	        			else
	        			{
	        				GameScreen.confirmPending = false;
	        				confirmEnter();
	        			}	        			
	        		}
	        	}
	        	else
	        	{
	        		leaveMap();
	        	}
	        	gameScreen.releaseKey(key);
	            break;
	        case KeyCodes.KEY_2:
	        case KeyCodes.KEY_UP:
	        	// Town mode also turns and steps the entity and counts the move. Both modes then
	        	// move the cursor, rescroll and reselect.
	        	if(mapMode == MODE_TOWN)
	        	{
	        		gameScreen.activeEntity.direction = 0;
	        		Sprite.advance(gameScreen.activeEntity);
	        		gameScreen.moveCount++;
	        	}
	            targetY -= moveStep;
	            if(targetY < 0)
	            {
	            	targetY = 0;
	            }
	            centerView(targetX, targetY);
	            checkPointHit(targetX, targetY);
	            break;
	        case KeyCodes.KEY_8:
	        case KeyCodes.KEY_DOWN:
	        	if(mapMode == MODE_TOWN)
	        	{
	        		gameScreen.activeEntity.direction = 2;
	        		Sprite.advance(gameScreen.activeEntity);
	        		gameScreen.moveCount++;
	        	}
	            targetY += moveStep;
	            // 305 here and 225 below stop the cursor 15 pixels short of the 320 and 240 map
	            // edges, the size of the hit box checkPointHit uses.
	            if(targetY > 305)
	            {
	            	targetY = 305;
	            }
	            centerView(targetX, targetY);
	            checkPointHit(targetX, targetY);
	            break;
	        case KeyCodes.KEY_4:
	        case KeyCodes.KEY_LEFT:
	            if(mapMode == MODE_TOWN)
	        	{
	        		gameScreen.activeEntity.direction = -1;
	        		Sprite.advance(gameScreen.activeEntity);
	        		gameScreen.moveCount++;
	        	}
	            targetX -= moveStep;
	            if(targetX < 0)
	            {
	            	targetX = 0;
	            }
	            centerView(targetX, targetY);
	            checkPointHit(targetX, targetY);
	            break;
	        case KeyCodes.KEY_6:
	        case KeyCodes.KEY_RIGHT:
	        	if(mapMode == MODE_TOWN)
	        	{
	        		gameScreen.activeEntity.direction = 1;
	        		Sprite.advance(gameScreen.activeEntity);
	        		gameScreen.moveCount++;
	        	}
	            targetX += moveStep;
	            if(targetX > 225)
	            {
	            	targetX = 225;
	            }
	            centerView(targetX, targetY);
	            checkPointHit(targetX, targetY);
	            break;
        }

    }

    void update()
    {
    	Sprite.update(gameScreen.activeEntity);
    	// A delay of 3 counts down 2, 1, 0 and leaves the map on the third update.
    	if(delayFrames != -1)
    	{
    		delayFrames--;
    		if(delayFrames == 0)
    		{
    			leaveMap();
    		}
    	}
    	// walk towards the pending target, then on to the next route point
    	if(pendingX != -1 || pendingY != -1)
    	{
        	Sprite.advance(gameScreen.activeEntity);
    		// Each axis steps by moveStep toward its pending value and snaps to it once it would
    		// reach or pass it, then clears to -1. For example, targetX 100 toward 110 with step 6
    		// goes to 106, then 112 is snapped to 110. An axis already on its target takes the
    		// subtracting branch and snaps at once.
    		if(pendingX != -1)
    		{
    			if(targetX < pendingX)
    			{
    				targetX += moveStep;
    				gameScreen.activeEntity.direction = 1;
    	            if(targetX >= pendingX)
    	            {
    	            	targetX = pendingX;
    	            	pendingX = -1;
    	            }
    	        } 	        
    			else if(targetX >= pendingX)
    			{
    				targetX -= moveStep;
    				gameScreen.activeEntity.direction = -1;
    	            if(targetX <= pendingX)
    	            {
    	            	targetX = pendingX;
    	            	pendingX = -1;
    	            }
    			}
    		}
    		if(pendingY != -1)
    		{
    			if(targetY < pendingY)
    			{
    				targetY += moveStep;
    				gameScreen.activeEntity.direction = 2;
    	            if(targetY >= pendingY)
    	            {
    	            	targetY = pendingY;
    	            	pendingY = -1;
    	            }
    			}   				
    			else if(targetY >= pendingY)
    			{
    				targetY -= moveStep;
    				gameScreen.activeEntity.direction = 0;
    	            if(targetY <= pendingY)
    	            {
    	            	targetY = pendingY;
    	            	pendingY = -1;
    	            }
    			}
    		}
        	gameScreen.moveCount++;
        	centerView(targetX, targetY);
        	// Once both axes arrive during a route walk, the next waypoint becomes pending; after
        	// the last one, confirmEnter enters the selected point.
        	if(pendingY == -1 && pendingX == -1)
        	{
        		if(moving)
        		{
        			stepCount++;
        			if(stepCount >= route.length)
                	{
        				confirmEnter();
                	}
        			else
        			{
        				pendingX = route[stepCount][0];
        				pendingY = route[stepCount][1];
        			}
        		}
        	}
    	}
        // These recruit offers run on every update, whether or not a walk is in progress.
        gameScreen.offerNextRecruit();
        gameScreen.offerPendingRecruit();
    }

    static void leaveMap()
    {
    	// Returns to returnScene without entering a point; currentMap must be non-null here, or
    	// release throws.
    	currentMap.release();
    	currentMap = null;
    	gameScreen.renderMap(false);
    	gameScreen.activeEntity.direction = savedFacing;
    	GameScreen.screenState = returnScene;
    }

    void release()
    {
        // Only the icon image and the static map reference are dropped; mapPoints and
        // selectedIndex stay as they are.
        mapImage = null;
        currentMap = null;
    }

    /**
     * Keeps an existing map instead of building a new one, but always overwrites enterTargetIndex
     * and savedFacing before switching to screen state 72.
     */
    static void open(GameScreen gameScreen, int initIndex, int sceneId, int mode, int enterTargetIndex, int returnScene)
    {
        // Images and sprites are cleared before the constructor loads the map icon.
        gameScreen.clearImages(true);
        gameScreen.releaseSprites();
        if(currentMap == null)
            currentMap = new WorldMap(gameScreen, initIndex, sceneId, mode, -1, returnScene);
        WorldMap.enterTargetIndex = enterTargetIndex;
        // Captured on each open, so both exits restore the facing the entity had when the map
        // opened.
        savedFacing = WorldMap.gameScreen.activeEntity.direction;
        GameScreen.screenState = 72;
    }
}
