import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Drawable
{

	ScreenPanel activeMenu = null;
	static GameScreen instance = null;
	static GameCanvas canvas = null;
	String title = null;
	MapData map = new MapData();
	boolean dirty = false;
	static String cachedText = null;
	boolean dirty2 = false;
	static String[] currentLineOptions = null;
	int bestDistance = 999;
	static int dialogIndex = 0;
	int selectedIndex2 = 0;
	boolean active2 = false;
	Animation animation;
	int tileSize = 16;
	static int visibleCols = 8; // 可见区域列数
	static int visibleRows = 9; // 可见区域行数

	static int frameCounter3 = 0;

	int centerY = 10;

	int cursorX2 = 0;
	int cursorY = 0;
	int anchorIndex = 0;
	int count;

	static int screenState = 0;

	String message = "";
	int messageWidth = 0;
	int charIndex;

	static String[] lines = null;
	static int lineCursor = 0;

	Sprite activeObject = null;
	static Image arrowImage2 = null;
	Image cornerImage = null;
	Image backgroundImage2 = null;
	static Image cursorImage = null;
	static Image leftRightArrowImage = null;
	static Image bgImage = null;
	int costCounts[] = new int[attackMaxMan];
	boolean animating = false;

	static SkillEntry[] skillEntries = null;
	Hero activeUnit2;
	Hero selectedUnit;
	int cellCount = 0;
	boolean busy = false;

	Menu battleState = null;
	CharacterScreen activeDialog = null;


	int[] cellFlags = null;
	int pendingTick = 0;


	Vector actionScript = null;
	Vector currentStep = null;
	MapEntity activeEntity = null;

	static int frameCounter = 0;
	static int backgroundMode = 0;
	static int difficulty = 1;

	// 标志
	boolean flashOn = false;
	boolean cornerDirty = false;

	/**
	 * This initializer reads the static canvas, so canvas must be set before any GameScreen is
	 * built or construction throws a NullPointerException. textY starts at the bottom edge, so
	 * message lines begin just below the visible area.
	 */
	int textY = canvas.getHeight();
	String[] textLines = null;

	int selectedIndex;
	static int barSteps = 1;
	Image attackFrame = null;

	void drawDetailList(Graphics graphics) {
		drawBase(graphics);
		int lineHeight = GameCanvas.font.getHeight();
		int boxWidth = canvas.getWidth() - 30;
		int boxHeight = canvas.getHeight() - 20;
		// The shift binds looser than the minus, so this is (width - boxWidth) / 2.
		int boxLeft = canvas.getWidth() - boxWidth >> 1;
		int boxTop = canvas.getHeight() - boxHeight >> 1;

		// the box opens over five frames before its text is shown
		drawExpandingBox(graphics, boxLeft + (boxWidth - boxWidth * barSteps / 5) / 2, boxTop,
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
				CharacterScreen.descLines = Drawing.wrapText(TaskEntry.getText(pendingTick, this),
						canvas.getWidth() - 30, canvas);
				CharacterScreen.descScroll = 0;
			}
			
			// The left arrow shows once lines have been scrolled past, the right one while more
			// lines remain. frameCounter3 / 4 % 2 * 2 shifts the arrows 2 pixels, switching every
			// 4 ticks.
			if (CharacterScreen.descScroll > 0) {
				Drawing.drawFrame(canvas, graphics, leftRightArrowImage,
						boxLeft + frameCounter3 / 4 % 2 * 2, boxTop + (boxHeight - leftRightArrowImage.getHeight() >> 1),
						8, 14, 0);
			}
			
			if (CharacterScreen.descScroll < CharacterScreen.descLines.length - 1) {
				Drawing.drawFrame(canvas, graphics, leftRightArrowImage,
						canvas.getWidth() - 8 - frameCounter3 / 4 % 2 * 2, boxTop + (boxHeight - leftRightArrowImage.getHeight() >> 1),
						8, 14, 1);
			}
			
			// Example: boxHeight 300 and lineHeight 16 give 18 lines and 9 spare pixels. Half of
			// the spare pixels push the text down to centre it.
			int maxLines = (boxHeight - 3) / lineHeight;
			int extraPixels = boxHeight - 3 - maxLines * lineHeight;
			int startX = boxLeft;
			int startY = boxTop;
			
			for (int m = 0; m < maxLines; m++) {
				if (CharacterScreen.descScroll + m < CharacterScreen.descLines.length)
					Drawing.drawText(
							canvas,
							graphics,
							CharacterScreen.descLines[CharacterScreen.descScroll + m],
							startX + 5,
							startY + 3
									+ m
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
	 * Uses the current colour to draw bars frameCounter pixels wide at the left and right edges.
	 */
	void drawSideBars(Graphics graphics)
	{
		int color = graphics.getColor();
		graphics.fillRect(0, 0, frameCounter, canvas.getHeight());
		graphics.fillRect(canvas.getWidth() - frameCounter, 0, frameCounter, canvas.getHeight());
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
			graphics.fillRect(x, 0, frameCounter, height);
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
		int canvasHeight = canvas.getHeight() / cellHeight;
		canvasHeight++;
		for (int column = 0; column < columns; column++)
		{
			// Squares frameCounter wide are centred in 30-pixel cells and fill them when
			// frameCounter reaches 30.
			int x = column * cellWidth + ((cellWidth - frameCounter) / 2);
			for (int j = 0; j < canvasHeight; j++)
			{
				int y = j * cellHeight + ((cellHeight - frameCounter) / 2);
				graphics.fillRect(x, y, frameCounter, frameCounter);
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
		int canvasHeight = canvas.getHeight() / cellHeight;
		canvasHeight++;
		for (int column = 0; column < columns; column++)
		{
			// Here the squares grow from each cell's top-left corner.
			int x = column * cellWidth;
			for (int j = 0; j < canvasHeight; j++)
			{
				int y = j * cellHeight;
				graphics.fillRect(x, y, frameCounter, frameCounter);
			}
		}
		graphics.setColor(color);
	}

	void drawBackgroundByMode(Graphics graphics)
	{
		// Modes other than 0 to 3 draw nothing.
		switch (backgroundMode)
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

			// Every state that paints the map also clears activeMenu.
			case 17 :
				getMapRenderer().paintMap(graphics);
				getMapRenderer().paintInfo(graphics);
				activeMenu = null;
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
				getMapRenderer().paintMap(graphics);
				activeMenu = null;
				break;
			case 18 :
				getMapRenderer().paintMap(graphics);
				getMapRenderer().paintStatus(graphics);
				activeMenu = null;
				break;
			case 88 :
				getMapRenderer().paintFull(graphics);
				activeMenu = null;
				break;
			case 103 :
				getMapRenderer().paint(graphics);
				break;
			case 101 :
				paintPage(graphics);
				break;
			case 21 :
			case 99 :
				drawScreen(graphics);
				break;
			case 23 :
			case 29 :
			case 30 :
				paintMenu(graphics);
				break;
			case 2 :
				drawBase(graphics);
				drawTicker(graphics);
				break;
			case 41 :
				drawDetailList(graphics);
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
				drawFlicker(graphics);
				return;
			case 96 :
				drawBackgroundByMode(graphics);
				break;
			case 33 :
				paintBackground(graphics);
				break;
			case 80 :
				drawBase(graphics);
				Effects.paintScreen(graphics);
				return;
			case 98 :
				drawIntroText(graphics);
				break;

			case 72 : {
				Backdrop.current.paint(graphics);
				break;
			}

			case 91 :
				drawMessageLines(graphics);
				break;
			case 74 :
			case 75 :

				if (attackFrame != null)
				{
					getMapRenderer().paintMap(graphics);
					activeMenu = null;
				}
				else
					drawBackdrop(graphics);

				battleState.paint(graphics);
				break;
			case 83 :
				ScenePainter.paint(graphics);
				break;
			case 84 :
				if (attackFrame != null)
				{
					getMapRenderer().paintMap(graphics);
					activeMenu = null;
				}
				else
					drawBase(graphics);
				ScenePainter.paintOver(graphics, this);
				break;
			case 78 :
			case 79 :
				drawBase(graphics);
				Effects.paintPanel(graphics);
				break;
			case 13 : {
				getMapRenderer().paintMap(graphics);
				activeMenu = null;
				drawSkillPanel(graphics, selectedUnit, dialogIndex);
				break;
			}
			case 19 :
				getMapRenderer().paintMap(graphics);
				activeMenu = null;
				drawSkillPanel(graphics, activeUnit2, selectedIndex2);
				break;
			case 20 :
				if (attackFrame != null)
				{
					getMapRenderer().paintMap(graphics);
					activeMenu = null;
				}
				else
					drawBackdrop(graphics);

				activeDialog.paintCurrentTab(graphics);
				break;
			case 12 : {
				drawOptions(graphics);
				return;
			}
			case 22 :
				paintRoles(graphics);
				break;

			default :
				drawBase(graphics);
				if (screenState == 2)
					drawTicker(graphics);
				break;
		}
		// Only states that break out of the switch reach this point, so states that return never
		// show the message box. The box is drawn only when no script step is pending or busy is
		// set.
		if (dirty2)
		{
			if (currentStep == null || currentStep.size() <= 0 || busy)
				drawMessageBox(graphics);
		}

	}

	void drawSkillPanel(Graphics graphics, Hero hero, int selected)
	{
		int c = graphics.getColor();
		graphics.setColor(255, 255, 255);
		// This local count shadows the field of the same name.
		int count = countCells(hero);
		
		int listHeight = 80;
		int headerHeight = 20;
		int panelWidth = canvas.getWidth() - 30;
		int pX = (canvas.getWidth() - panelWidth) / 2;
		int pY = (canvas.getHeight() - listHeight) / 2;

		drawExpandingBox(graphics, (canvas.getWidth() - panelWidth) / 2 + (panelWidth - panelWidth * barSteps / 5) / 2,
				pY - headerHeight, panelWidth * barSteps / 5, headerHeight + listHeight);
		if (barSteps < 5) {
			barSteps++;
		}

		CharacterScreen.drawStatBar(graphics, pX + 10, pY - headerHeight + 3, hero.statValue, hero.statMax, false, 0x33FF);
		if (count > 0)
		{
			// 绘制可选择项
			int nSteps = GameCanvas.font.getHeight();
			int selectableItems = listHeight / nSteps;
			int iStartPos;
			int iEndPos;

			// keep the selected row inside the visible window
			if (selected < selectableItems)
			{
				iStartPos = 0;
				iEndPos = iStartPos + selectableItems;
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
				iStartPos = selected - (selectableItems - 1);
				iEndPos = iStartPos + selectableItems;

				if (iEndPos > count)
					iEndPos = count;
			}
			int row = 3;
			for (int iCurSkill = iStartPos; iCurSkill < iEndPos; iCurSkill++)
			{
				// Column 0 of each hero.skills row holds the skill id.
				int index = hero.skills[iCurSkill][0];

				if (selected == iCurSkill)
				{
					graphics.drawImage(cursorImage,
							pX + (frameCounter3 / 6 % 2) * 3, pY + row
									+ (nSteps - cursorImage.getHeight()) / 2, 0);
				}

				drawOutlinedText(graphics, SkillData.getName(index, this)
								+ "  消耗 " + SkillData.getCost(hero.skills[iCurSkill][0], this),
						pX + 18, pY + row, 16777215, 0);

				row += nSteps;
			}

			if (iStartPos > 0)
			{
				Drawing.drawFrame(canvas, graphics, arrowImage2,
						(canvas.getWidth() - 14) >> 1,
						pY - 6 - 2 * (frameCounter3 / 6 % 2), 14, 8, 0);
			}
			if (iEndPos < count)
			{
				Drawing.drawFrame(canvas, graphics, arrowImage2,
						(canvas.getWidth() - 14) >> 1,
						pY + listHeight - 4 - 2 * (frameCounter3 / 6 % 2), 14, 8, 1);
			}

			int boxWidth = canvas.getWidth();
			int width1 = 40;
			int boxX = 0;

			drawFramedPanel(graphics, boxX, canvas.getHeight() - width1, boxWidth, width1, 0, 0, 0, 150, 150, 150, 5, 2, false);

			// The selected skill's description is kept in Effects.skillLines. While that field is
			// non-null, changing the selection does not rewrap it.
			if (Effects.skillLines == null)
			{
				Effects.skillLines = Drawing.wrapText(SkillData.getDescription(hero.skills[selected][0], instance), boxWidth - 10, canvas);
				Effects.skillScroll = 0;
			}

			if (Effects.skillScroll > 0)
				Drawing.drawFrame(
						canvas,
						graphics,
						leftRightArrowImage,
						boxX - 5 + (frameCounter3 / 4 % 2) * 2,
						canvas.getHeight() - width1
								+ ((width1 - leftRightArrowImage.getHeight()) >> 1), 8, 14, 0);
			if (Effects.skillScroll < (Effects.skillLines.length - 1))
				Drawing.drawFrame(
						canvas,
						graphics,
						leftRightArrowImage,
						boxX + boxWidth - 3 - (frameCounter3 / 4 % 2) * 2,
						canvas.getHeight() - width1
								+ ((width1 - leftRightArrowImage.getHeight()) >> 1), 8, 14, 1);

			// Example: a 40-pixel box with a 16-pixel font gives 2 lines and 5 spare pixels, 2 of
			// them above the text.
			int lineCount = (width1 - 3) / nSteps;
			int spare = width1 - 3;
			spare = spare - lineCount * nSteps;
			int startX = 5;
			int startY = canvas.getHeight() - width1;
			graphics.setColor(255, 255, 255);
			for (int line = 0; line < lineCount; line++)
				if (Effects.skillScroll + line < Effects.skillLines.length)
					Drawing.drawText(canvas, graphics, Effects.skillLines[Effects.skillScroll + line], startX + 5, startY
									+ 3 + line * nSteps + (spare / 2), 0x00ffffff);

		}
		else
		{
			String msg = "无特技";
			int offsetX = (panelWidth - GameCanvas.font.stringWidth(msg));
			offsetX = offsetX >> 1;
			drawOutlinedText(graphics, msg, pX + offsetX, pY + 20, 0xffffff, 0);
		}
		graphics.setColor(c);
		drawArrows(graphics, true, true);
	}

	/**
	 * Each digit is frame 0 to 9 of bgImage and a minus sign is frame 12. Glyphs are 6 by 9 and
	 * placed 8 pixels apart, and the return value is the width used. Example: -42 returns 24.
	 */
	static int drawNumber(Graphics graphics, long number, int x, int y)
	{
		int width = 0;
		if (number < 0)
		{
			Drawing.drawFrame(canvas, graphics, bgImage, x, y, 6, 9, 12);
			width += 8;
			x += 8;
		}
		String s = "" + Math.abs(number);
		int len = s.length();
		String s2 = "";
		for (int i = 0; i < len; i++)
		{
			s2 = s.substring(i, i + 1);
			Drawing.drawFrame(canvas, graphics, bgImage, x, y, 6, 9, Integer.parseInt(s2));
			width += 8;
			x += 8;
		}
		return width;

	}

	void drawMessageBox(Graphics graphics)
	{
		int w = canvas.getWidth();
		int h = GameCanvas.font.getHeight();

		if (currentLineOptions == null)
		{
			if (cachedText != null)
			{
				// The text is wrapped once and kept in currentLineOptions until that is cleared.
				// bestDistance then starts at minus the full box height.
				currentLineOptions = Drawing.wrapText(cachedText, w - 30, canvas);
				bestDistance = (-1) * (((currentLineOptions.length * h) + 10));
			}
			else
				return;

		}

		int h2 = (currentLineOptions.length * h) + 10;

		int y = 0;
		int currentY = 0;

		// The box goes to the top when centerY is in the lower half of the map, otherwise it hangs
		// from the bottom edge.
		if (centerY > (map.rows * MapData.tileHeight / 2))
			currentY = 0;
		else
			currentY = canvas.getHeight();

		y = currentY;

		// A negative bestDistance draws only the frame, shorter than full height by that many
		// pixels, with no text. Example: two 16-pixel lines give h2 42, so bestDistance -42 gives
		// height 0. At 999 nothing is drawn.
		if (bestDistance < 0)
		{
			int newH = h2 - Math.abs(bestDistance);
			drawFramedPanel(graphics, 0, y == 0 ? (y) : (y - newH),
					canvas.getWidth(), newH, 100, 0, 0, 250, -1, -1, 2, 3, true);
		}
		else if (bestDistance != 999)
		{
			drawFramedPanel(graphics, 0, y == 0 ? (y) : (y - h2),
					canvas.getWidth(), h2, 100, 0, 0, 250, -1, -1, 2, 3, true);

			int extraY = h * currentLineOptions.length;
			int offsetY = y == 0 ? (y) : (y - h2);
			int gapy = h2 - extraY;
			gapy = gapy >> 1;
			int color = graphics.getColor();
			for (int i = 0; i < currentLineOptions.length; i++)

			{
				// The shift binds looser than the minus, so x is (width - textWidth) / 2 and each
				// line is centred.
				drawOutlinedText(graphics, currentLineOptions[i],
								canvas.getWidth() - GameCanvas.font.stringWidth(currentLineOptions[i])
								>> 1, offsetY + gapy + i * h, 0xe7b866, 0);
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
			int Y2X = -999;
			int Y2Y = -999;
			int X2X = -999;
			int X2Y = -999;
			int tempX = -999;
			int tempY = -999;

			if ((startX % MapData.tileWidth) > 0)
			{
				X2X = cellX + 1;
				X2Y = cellY;
			}
			if ((startY % MapData.tileHeight) > 0)
			{
				Y2X = cellX;
				Y2Y = cellY + 1;

				tempX = cellX + 1;
				tempY = cellY + 1;
			}
			
			if (cellX == -999 && cellY == -999)
			{
			}
			else if ( cellX < 0 || cellX >= map.cols || cellY < 0 || cellY >= map.rows)
				result = false;
				
			if (X2X == -999 && X2Y == -999)
			{}
			else if ( X2X < 0 || X2X >= map.cols || X2Y < 0 || X2Y >= map.rows)
				result = false;
			
			if (Y2X == -999 && Y2Y == -999)
			{}
			else if ( Y2X < 0 || Y2X >= map.cols || Y2Y < 0 || Y2Y >= map.rows)
				result = false;
				
			if (tempX == -999 && tempY == -999)
			{}
			else if ( tempX < 0 || tempX >= map.cols || tempY < 0 || tempY >= map.rows)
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

	String getSkillName(int index)
	{
		String name = "";
		index = indexOfTile(index);
		name = skillEntries[index].name;
		return name;
	}


	void drawBottomBar(Graphics graphics)
	{
		int h1, height;
		int fullHeight = GameCanvas.font.getHeight() * 2 + 14;
		// The bar is full size only when messageWidth equals the canvas width less 93. Other
		// values scale width and height in tenths, and height uses fullHeight / 10, which drops
		// the remainder.
		if (messageWidth == canvas.getWidth() - 93)
		{
			height = fullHeight;
			h1 = canvas.getHeight() - height;
			drawFramedPanel(graphics, (canvas.getWidth() - canvas.getWidth()) >>
					1, h1, canvas.getWidth(), height, 0, 0, 100, -1, -1,
					250, 5, 2, true);
		}
		else
		{
			height = fullHeight / 10;
			height *= (10 + (93 - canvas.getWidth() - messageWidth));

			h1 = canvas.getHeight() - height;
			drawFramedPanel(graphics, (canvas.getWidth() - ((canvas.getWidth() / 10 * (10 + (93 -
					canvas.getWidth() - messageWidth))))) >> 1, h1, canvas.getWidth() /
					10 * (10 + (93 - canvas.getWidth() - messageWidth)), height, 0, 0, 100, -1, -1,
					250, 5, 2, true);
		}
		int border_width = 14;

		if (activeObject != null && backgroundImage2 != null)
		{
			if (backgroundImage2.getWidth() >= 50)
				graphics.drawImage(backgroundImage2, messageWidth,
						canvas.getHeight() - fullHeight - backgroundImage2.getHeight(), 0);
			else
			{
				int currentC = graphics.getColor();
				graphics.drawImage(backgroundImage2, messageWidth,
						canvas.getHeight() - fullHeight - backgroundImage2.getHeight(), 0);
				graphics.setColor(currentC);
			}
		}

		String name = getSkillName(activeObject.nameId);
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

		x = canvas.getWidth() - border_width;

		if (lines == null)
		{
			// lines is built once per message and message is then set to null, so a new message
			// needs lines set back to null first. The wrap width is twice x less one full-width
			// character.
			lines = Drawing.wrapText(message, (x * 2) - GameCanvas.font.stringWidth("一"), canvas);
			lineCursor = 0;
			message = null;
			charIndex = 0;
		}

		if (lines == null || lines.length <= 0)
			return;

		int nSteps = GameCanvas.font.getHeight();

		// Only the first charIndex characters of the current line are drawn, rewrapped to x and
		// starting 7 pixels into the bar.
		if (charIndex > 0)
		{
			String[] ret = Drawing.wrapText(lines[lineCursor].substring(0, charIndex), x,
					canvas);
			int dy = canvas.getHeight() - fullHeight + 7;
			if (ret != null)
			{
				for (int k = 0; k < ret.length; k++)
				{
					Drawing.drawText(canvas, graphics, ret[k], 7, dy, 0xffffff);
					dy += GameCanvas.font.getHeight();
				}
			}
		}

		Drawing.drawFrame(canvas, graphics,
				cornerImage,
				canvas.getWidth() - 15,
				canvas.getHeight() - 32, 15, 32,
				(frameCounter3 / 5) % 2);

		graphics.setColor(currentC);
	}

	/**
	 * Does nothing when skillEntries is null. The index goes through indexOfTile before the
	 * lookup.
	 */
	void setSkillName(int itemIndex, String command)
	{
		if (skillEntries != null)
		{
			itemIndex = indexOfTile(itemIndex);
			skillEntries[itemIndex].command = command;
		}
	}


	void setSkillValue(int itemIndex, int value)
	{
		if (skillEntries != null)
		{
			itemIndex = indexOfTile(itemIndex);
			skillEntries[itemIndex].value = value;
		}
	}


	/**
	 * Each layer covers the one before, so the order matters: black fill, backdrop, hotspots,
	 * world, letterbox, spotlight, then the bottom bar.
	 */
	void drawBase(Graphics graphics)
	{
		int c = graphics.getColor();
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		graphics.setColor(c);

		drawBackdrop(graphics);
		if (screenState == 2)
			checkHotspots(graphics);
		drawWorld(graphics);

		if (dirty)
			drawLetterbox(graphics);

		if (active2)
		{
			int mapwidth = visibleCols * MapData.tileWidth;
			int mapheight = visibleRows * MapData.tileHeight;
			int ax = (mapwidth - canvas.getWidth()) / 2;
			int ay = (mapheight - canvas.getHeight()) / 2;

			// The shadow animation is loaded on first use and kept.
			if (animation == null)
				animation = new Animation("/shadow.ani");

			// Converts the entity's map position to screen space: subtract instance.capacity and
			// instance.playerY, then half the difference between the visible map area and the
			// canvas, then lift it by 20 pixels.
			int x = activeEntity.x - instance.capacity;
			int y = activeEntity.y - instance.playerY;
			x -= ax;
			y -= ay;
			y -= 20;
			Animation.draw(animation, graphics, x, y, 0, 0, false);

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
			Drawing.drawFrame(canvas, graphics, cornerImage,
					(canvas.getWidth() - 15) >> 1, canvas.getHeight() - 32, 15, 32, (frameCounter3 / 3) % 2);
			cornerDirty = false;
		}

		// Arrows are left out in state 3, where drawBottomBar draws its own corner marker.
		if (screenState != 3)
			drawArrows(graphics, true, true);
	}
}
