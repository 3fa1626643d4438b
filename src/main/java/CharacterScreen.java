/*
 * Draws and drives a character status screen for one BattleUnit, with three tabs (stats, skills,
 * equipment) and two overlays: a skill description box and an equipment action menu. render paints
 * only in screen state 20. From there paintCurrentTab and handleKey both branch on tabIndex: 0–2
 * are the tabs, 8 is the description over tab 1, and 9 is the menu over tab 2. Key handlers change
 * tabIndex, listCursor, menuCursor and descScroll, and the painters read them on the next frame.
 * The static descLines cache is wrapped text that is rebuilt only when null, so the paths that
 * leave an overlay (handleDescKey, closeMenu) set it back to null. player must be set before any
 * paint or key call, and releaseResources clears it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class CharacterScreen {
	GameScreen game;
	BattleUnit player = null;
	/**
	 * tabIndex holds 0, 1 or 2 for the tabs, 8 for the skill description and 9 for the item menu.
	 * listCursor is the skill row on tab 1. On tab 2 it is the equipment row, where 0 is the
	 * weapon and k is slotIds[k - 1]. menuCursor indexes menuItems.
	 */
	int tabIndex = 0, listCursor, menuCursor;
	/**
	 * The item the menu acts on. openItemMenu sets it and closeMenu clears it.
	 */
	Item selectedItem = null;
	String[] menuItems = null;
	Animation animation = null;
	/**
	 * Wrapped description lines shared by both overlays. Null means the next paint wraps the text
	 * again and sets descScroll to 0.
	 */
	static String[] descLines = null;
	/**
	 * Index of the first description line shown. The key handlers wrap it within descLines.
	 */
	static int descScroll = 0;

	/**
	 * player and animation start null and must be assigned before render or updateAnimation.
	 */
	public CharacterScreen(GameScreen g) {
		listCursor = 0;
		menuCursor = 0;
		game = g;
	}

	void updateAnimation() {
		// Each frame lasts four ticks and the modulo wraps the sequence. For example, blinkTick 22
		// with 6 frames gives 22 / 4 = 5, then 5 % 6 = 5. A frame count of 0 would make the modulo
		// throw.
		player.actionCounter = GameScreen.blinkTick / 4 % Animation.frameCount(animation, 0);
	}

	void render(Graphics g) {
		// No other screen state draws anything here.
		switch (GameScreen.screenState) {
		case 20: //  CHARACTER_STATUS
			paintCurrentTab(g);
			break;
		}
	}

	void paintStats(Graphics g) {
		int offsetY = 0;
		int frameWidth = GameScreen.canvas.getWidth() - 60;
		int frameHeight = GameScreen.canvas.getHeight() - 44;
		int itemh = GameCanvas.font.getHeight();
		int x = 33;
		int y = 22;

		// The frame grows over five steps. Tab switches reset frameGrowStep to 1, so the height
		// goes from 1/5 to 5/5. Multiplying before dividing keeps precision: 276 * 3 / 5 = 165.
		GameScreen.drawFrameBorder(g, x - 3, y, frameWidth, frameHeight * GameScreen.frameGrowStep / 5);
		// The step is advanced after drawing, so the first frame after a reset shows the 1/5
		// height.
		if (GameScreen.frameGrowStep < 5) ++GameScreen.frameGrowStep;
		offsetY = 2;
		// Each row below moves down by font height plus 2 px.
		GameScreen.drawOutlinedText(g, BattleUnit.getMonsterName(player.monsterId, game), x, y + offsetY, 0xFFFFFF, 0);
		offsetY += itemh + 2;
		drawStatBar(g, x, y + offsetY, player.hpCap, player.hp, true, 0xFF3300);
		offsetY += itemh + 2;
		drawStatBar(g, x, y + offsetY, player.mpCap, player.mp, false, 0x33FF);
		offsetY += itemh + 2;
		game.drawLevelLine(g, player.level, x, y + offsetY);
		offsetY += itemh + 2;
		game.drawCurrencyPair(g, x, y + offsetY, player.exp, player.expToNext);
		offsetY += itemh + 2;
		// each stat shows an arrow and the difference to its base value
		int statWidth = drawStat(g, x, y + offsetY, player.atk, 0x1);
		// A positive diff means the stat is above its base and draws the up arrow. Zero draws
		// neither arrow nor number. The arrow sits 6 px after the stat and the number 8 px further
		// on. blinkTick / 3 % 2 alternates the arrow frame every three ticks.
		int diff = player.atk - player.atkBase;
		if (diff < 0) {
			MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.downArrowImage, x + 6 + statWidth, y + offsetY, 7, 9, GameScreen.blinkTick / 3 % 2);
			GameScreen.drawNumber(g, Math.abs(diff), x + 6 + statWidth + 8, y + offsetY);
		} else if (diff > 0) {
			MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.upArrowImage, x + 6 + statWidth, y + offsetY, 7, 9, GameScreen.blinkTick / 3 % 2);
			GameScreen.drawNumber(g, Math.abs(diff), x + 6 + statWidth + 8, y + offsetY);
		}
		offsetY += itemh + 2;
		// The stat codes passed to drawStat choose its icon frame: 1→2, 5→3, 2→4, 6→5 and 7→6.
		statWidth = drawStat(g, x, y + offsetY, player.agi, 0x5);
		diff = player.agi - player.agiBase;
		if (diff < 0) {
			MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.downArrowImage, x + 6 + statWidth, y + offsetY, 7, 9, GameScreen.blinkTick / 3 % 2);
			GameScreen.drawNumber(g, Math.abs(diff), x + 6 + statWidth + 8, y + offsetY);
		} else if (diff > 0) {
			MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.upArrowImage, x + 6 + statWidth, y + offsetY, 7, 9, GameScreen.blinkTick / 3 % 2);
			GameScreen.drawNumber(g, Math.abs(diff), x + 6 + statWidth + 8, y + offsetY);
		}
		offsetY += itemh + 2;
		statWidth = drawStat(g, x, y + offsetY, player.def, 0x2);
		diff = player.def - player.defBase;
		if (diff < 0) {
			MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.downArrowImage, x + 6 + statWidth, y + offsetY, 7, 9, GameScreen.blinkTick / 3 % 2);
			GameScreen.drawNumber(g, Math.abs(diff), x + 6 + statWidth + 8, y + offsetY);
		} else if (diff > 0) {
			MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.upArrowImage, x + 6 + statWidth, y + offsetY, 7, 9, GameScreen.blinkTick / 3 % 2);
			GameScreen.drawNumber(g, Math.abs(diff), x + 6 + statWidth + 8, y + offsetY);
		}
		offsetY += itemh + 2;
		statWidth = drawStat(g, x, y + offsetY, player.intellect, 0x6);
		diff = player.intellect - player.intellectBase;
		if (diff < 0) {
			MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.downArrowImage, x + 6 + statWidth, y + offsetY, 7, 9, GameScreen.blinkTick / 3 % 2);
			GameScreen.drawNumber(g, Math.abs(diff), x + 6 + statWidth + 8, y + offsetY);
		} else if (diff > 0) {
			MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.upArrowImage, x + 6 + statWidth, y + offsetY, 7, 9, GameScreen.blinkTick / 3 % 2);
			GameScreen.drawNumber(g, Math.abs(diff), x + 6 + statWidth + 8, y + offsetY);
		}
		offsetY += itemh + 2;
		statWidth = drawStat(g, x, y + offsetY, player.crit, 0x7);
		diff = player.crit - player.critBase;
		if (diff < 0) {
			MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.downArrowImage, x + 6 + statWidth, y + offsetY, 7, 9, GameScreen.blinkTick / 3 % 2);
			GameScreen.drawNumber(g, Math.abs(diff), x + 6 + statWidth + 8, y + offsetY);
		} else if (diff > 0) {
			MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.upArrowImage, x + 6 + statWidth, y + offsetY, 7, 9, GameScreen.blinkTick / 3 % 2);
			GameScreen.drawNumber(g, Math.abs(diff), x + 6 + statWidth + 8, y + offsetY);
		}
		offsetY += itemh + 2;
		// The text is a fixed prefix followed by the type name of this monster's weapon kind.
		GameScreen.drawOutlinedText(g, (new StringBuffer()).append("\u64c5\u957f").append(Item.getTypeName(BattleUnit.getWeaponKind(player.monsterId, game))).toString(), x, y + offsetY, 0xFF00, 0);
		if (GameScreen.canvas.getWidth() > 200) {
			// The animation is drawn only on screens wider than 200 pixels.
			Animation.drawFrame(animation, g, (GameScreen.canvas.getWidth() * 2) / 3, (GameScreen.canvas.getHeight() * 2) / 3, player.actionStep, player.actionCounter, false);
		}
		GameScreen.drawArrows(g, true, true);
	}

	void releaseResources() {
		// The animation is released only while game.enemies is null; otherwise it is kept. player is
		// always cleared, so the screen needs a new player before it paints again.
		if (game.enemies == null) {
			Animation.release(animation);
			animation = null;
		}
		player = null;
		// With player and possibly animation released, the item cache is cleared and a collection
		// is requested.
		Item.clearCache();
		System.gc();
	}

	/**
	 * Draws a panel four font lines high across the top of the screen, with the name, HP bar plus
	 * level, and MP bar plus exp pair. It returns that panel height and restores the colour it
	 * found.
	 */
	int paintSummary(Graphics g) {
		int oldColor = g.getColor();
		int width = GameScreen.canvas.getWidth();
		int lineHeight = GameCanvas.font.getHeight();
		int height = lineHeight * 4;
		int x = 0;
		int y = 0;

		GameScreen.drawFramedPanel(g, x, y, width, height, 100, 0, 100, 255, 100, 100, 2, 2, true);
		x += 3;
		y += 3;
		g.setColor(0xFFFFFF);
		String name = BattleUnit.getMonsterName(player.monsterId, game);
		GameScreen.drawOutlinedText(g, name, x + 5, y, 0xFFFFFF, 0);
		GameCanvas.font.stringWidth(name);
		BattleUnit.getLevel(player.monsterId, game);
		g.setColor(0xFFFFFF);
		// drawStatBar returns half the screen width, so the level starts at x + 5 + width / 2.
		// With width 240 that is 3 + 5 + 120 = 128.
		int barW = drawStatBar(g, x, y + lineHeight, player.hpCap, player.hp, true, 0xFF3300);
		game.drawLevelLine(g, player.level, x + 5 + barW, y + lineHeight);
		barW = drawStatBar(g, x, y + lineHeight * 2, player.mpCap, player.mp, false, 0x33FF);
		game.drawCurrencyPair(g, x + 5 + barW, y + lineHeight * 2, player.exp, player.expToNext);
		g.setColor(oldColor);
		return height;
	}

	/**
	 * Draws an icon, a grey track one third of the screen wide, and a coloured fill offset 2 px up
	 * and left. max must be nonzero or the division throws. Fill width is width * cur / 3 /
	 * max; for example 240 * 50 / 3 / 200 = 20 px, and a full bar is 80 px, the same as the track.
	 * The return value is always half the screen width, whatever was drawn.
	 */
	static int drawStatBar(Graphics g, int x, int y, int max, int value, boolean isHp, int color) {
		int i = 0;
		// Icon frame 0 marks the HP bar and frame 1 the MP bar. The track starts 30 px after the
		// icon.
		MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.letterImage, x, y, 26, 13, isHp ? 0 : 1);
		i += 30;
		g.setColor(0x666666);
		g.fillRect(x + i, y + 8, GameScreen.canvas.getWidth() / 3, 3);
		g.setColor(color);
		g.fillRect(x + i - 2, y + 6, GameScreen.canvas.getWidth() * value / 3 / max, 3);
		// The number is drawn 20 px into the track, on top of the bar.
		GameScreen.drawNumber(g, value, x + i + 20, y + 1);
		return GameScreen.canvas.getWidth() >> 1;
	}

	/**
	 * Draws the same header as paintStats, then a scrolling list of the player's skills with name
	 * and cost, or a centred message when there are none.
	 */
	void paintSkills(Graphics g) {
		int offsetY = 0;
		int frameWidth = GameScreen.canvas.getWidth() - 60;
		int frameHeight = GameScreen.canvas.getHeight() - 44;
		int itemh = GameCanvas.font.getHeight();
		int x = 33;
		int y = 22;

		GameScreen.drawFrameBorder(g, x - 3, y, frameWidth, frameHeight * GameScreen.frameGrowStep / 5);
		if (GameScreen.frameGrowStep < 5) ++GameScreen.frameGrowStep;
		offsetY = 2;
		GameScreen.drawOutlinedText(g, BattleUnit.getMonsterName(player.monsterId, game), x, y + offsetY, 0xFFFFFF, 0);
		offsetY += itemh + 2;
		drawStatBar(g, x, y + offsetY, player.hpCap, player.hp, true, 0xFF3300);
		offsetY += itemh + 2;
		drawStatBar(g, x, y + offsetY, player.mpCap, player.mp, false, 0x33FF);
		offsetY += itemh + 2;
		game.drawLevelLine(g, player.level, x, y + offsetY);
		offsetY += itemh + 2;
		game.drawCurrencyPair(g, x, y + offsetY, player.exp, player.expToNext);
		offsetY += itemh + 2;
		// One extra blank line separates the header from the list.
		offsetY += itemh;

		int listHeight = GameScreen.canvas.getHeight() - offsetY;
		// countSlots gives the row count, and each row reads player.skills[si][0], so the count
		// must not exceed skills.length.
		int skillCount = game.countSlots(player);
		int left = 0;
		int w = GameScreen.canvas.getWidth();
		if (skillCount > 0) {
			int rowY = offsetY;
			// maxRows is the number of rows that fit below the header.
			int maxRows = listHeight / itemh;
			int shownRows = 0;
			if (skillCount > maxRows) {
				shownRows = maxRows;
			} else {
				shownRows = skillCount;
			}
			int end = 0;
			int start = 0;
			// scroll so the cursor stays on the last visible row
			if (listCursor < maxRows) {
				start = 0;
				end = start + maxRows < skillCount ? start + maxRows : skillCount;
			} else {
				start = listCursor - (maxRows - 1);
				end = start + maxRows < skillCount ? start + maxRows : skillCount;
			}
			rowY += 3;
			for (int si = start; si < end; si++) {
				int skillId = player.skills[si][0];
				if (listCursor == si) {
					// The cursor moves 3 px sideways every six ticks and is centred vertically in
					// its row.
					g.drawImage(GameScreen.cursorImage, left + (GameScreen.blinkTick / 6 % 2) * 3, rowY + (itemh - GameScreen.cursorImage.getHeight()) / 2, 0);
				}
				String label = (new StringBuffer()).append(SkillData.getName(skillId, game)).append(" \u6d88\u8017 ").append(SkillData.getCost(player.skills[si][0], game)).toString();
				// The text colour comes from the skill's rarity, which indexes RankColors.rankColors.
				g.setColor((RankColors.rankColors[SkillData.getRarity(skillId)]).red, (RankColors.rankColors[SkillData.getRarity(skillId)]).green, (RankColors.rankColors[SkillData.getRarity(skillId)]).blue);
				GameScreen.drawOutlinedText(g, label, left + 50, rowY, 0xFFFFFF, 0);
				rowY += itemh;
			}
			// The up arrow shows only when rows are hidden above. The down arrow shows only when
			// end < skillCount.
			if (start > 0) MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.upDownArrowImage, GameScreen.canvas.getWidth() - 14 >> 1, offsetY - 6 - (GameScreen.blinkTick / 6 % 2) * 2, 14, 8, 0);
			if (end < skillCount) MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.upDownArrowImage, GameScreen.canvas.getWidth() - 14 >> 1, offsetY + listHeight - (GameScreen.blinkTick / 6 % 2) * 2, 14, 8, 1);
		} else {

			String str = "\u65e0\u7279\u6280";
			// (w - textWidth) >> 1 centres the text horizontally.
			GameScreen.drawOutlinedText(g, str, left + (w - GameCanvas.font.stringWidth(str) >> 1), offsetY + 20, 0xFFFFFF, 0);
		}
		// Tab arrows at both screen edges, vertically centred, shifting by 1 px every three ticks.
		MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.leftRightArrowImage, GameScreen.blinkTick / 3 % 2, GameScreen.canvas.getHeight() - 14 >> 1, 8, 14, 0);
		MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.leftRightArrowImage, GameScreen.canvas.getWidth() - 8 - GameScreen.blinkTick / 3 % 2, GameScreen.canvas.getHeight() - 14 >> 1, 8, 14, 1);
		GameScreen.drawArrows(g, true, true);
	}

	/**
	 * Draws the stats header, then the weapon row and one row per armour slot, each with icon,
	 * coloured name and durability, or a placeholder when empty. The cursor is drawn last at the
	 * listCursor row.
	 */
	void paintEquipment(Graphics g) {
		int offsetY = 0;
		int frameWidth = GameScreen.canvas.getWidth() - 60;
		int frameHeight = GameScreen.canvas.getHeight() - 44;
		int itemh = GameCanvas.font.getHeight();
		int x = 33;
		int y = 22;

		GameScreen.drawFrameBorder(g, x - 3, y, frameWidth, frameHeight * GameScreen.frameGrowStep / 5);
		if (GameScreen.frameGrowStep < 5) ++GameScreen.frameGrowStep;
		offsetY = 2;
		GameScreen.drawOutlinedText(g, BattleUnit.getMonsterName(player.monsterId, game), x, y + offsetY, 0xFFFFFF, 0);
		offsetY += itemh + 2;
		drawStatBar(g, x, y + offsetY, player.hpCap, player.hp, true, 0xFF3300);
		offsetY += itemh + 2;
		drawStatBar(g, x, y + offsetY, player.mpCap, player.mp, false, 0x33FF);
		offsetY += itemh + 2;
		game.drawLevelLine(g, player.level, x, y + offsetY);
		offsetY += itemh + 2;
		game.drawCurrencyPair(g, x, y + offsetY, player.exp, player.expToNext);
		offsetY += itemh + 2;

		offsetY += itemh;
		int listHeight = GameScreen.canvas.getHeight() - offsetY;
		int labelX = 0;
		int weaponX = x;
		int rowY = offsetY;

		int si = 0;
		rowY += 3;
		String weaponLabel = "\u6b66\u5668:";

		BattleUnit hero = player;
		GameScreen.drawOutlinedText(g, weaponLabel, weaponX, rowY, 0xFFFFFF, 0);
		weaponX += 5;
		// itemX is the icon position: after the label width plus 5 px.
		int itemX = weaponX + GameCanvas.font.stringWidth(weaponLabel);
		if (hero.equipped != null) {
			MathUtil.drawTiledFrame(GameScreen.canvas, g, Item.getIcon(hero.equipped.id, game), itemX, rowY, 16, 16, Item.getIconFrame(hero.equipped.id, game));
			g.drawImage(game.itemFrameImage, itemX, rowY, 0);
			// The icon is 16 px wide, so 18 leaves a 2 px gap before the name.
			itemX += 18;
			int[] rgb = Item.colorOf(hero.equipped.id, game);
			g.setColor(rgb[0], rgb[1], rgb[2]);
			String name = Item.getName(hero.equipped, hero.equipped.id, game);

			GameScreen.drawOutlinedText(g, name, itemX, rowY, 0xFFFFFF, 0);
			g.setColor(0xFFFFFF);
			itemX += 5;
			itemX += GameCanvas.font.stringWidth(Item.getName(hero.equipped, hero.equipped.id, game));
			// The number is offset (itemh - 12) / 2 from the row top, which is 2 px for a 16-px
			// font.
			GameScreen.drawNumber(g, hero.equipped.durability, itemX, rowY + (itemh - 12) / 2);

		} else {
			GameScreen.drawOutlinedText(g, "\u65e0\u88c5\u5907", itemX, rowY, 0xFFFFFF, 0);
		}

		// Row 0 is the weapon and row k is slotIds[k - 1]. The cursor at line 325 depends on
		// this order. Only the first three rows get a label here; any others get an empty one.
		for (si = 0; si < hero.slotIds.length; si++) {
			labelX = 33;
			rowY += itemh;
			String str = "";
			switch (si) {
			case 0:
				str = "\u51a0";
				break;
			case 1:
				str = "\u7532";
				break;
			case 2:
				str = "\u9774";
				break;
			}
			GameScreen.drawOutlinedText(g, (new StringBuffer()).append(str).append("\uff1a").toString(), labelX, rowY, 0xFFFFFF, 0);
			labelX += 5;
			// This x is measured from the slot's type name plus a colon, not from the short label
			// drawn at labelX.
			itemX = labelX + GameCanvas.font.stringWidth((new StringBuffer()).append(Item.getTypeName(hero.slotIds[si])).append(":").toString());

			// The slot is found through indexOfSlot on the armor type, not by the row number.
			int slot = BattleUnit.indexOfSlot(hero, hero.slotIds[si]);
			// An empty slot gets the same placeholder text as an empty weapon.
			if (hero.equips[slot] != null) {
				MathUtil.drawTiledFrame(GameScreen.canvas, g, Item.getIcon(hero.equips[slot].id, game), itemX, rowY, 16, 16, Item.getIconFrame(hero.equips[slot].id, game));
				g.drawImage(game.itemFrameImage, itemX, rowY, 0);
				itemX += 18;
				int[] rgb = Item.colorOf(hero.equips[slot].id, game);
				g.setColor(rgb[0], rgb[1], rgb[2]);
				String name = Item.getName(hero.equips[slot], hero.equips[slot].id, game);
				GameScreen.drawOutlinedText(g, name, itemX, rowY, 0xFFFFFF, 0);
				g.setColor(0xFFFFFF);
				itemX += 5;
				itemX += GameCanvas.font.stringWidth(Item.getName(hero.equips[slot], hero.equips[slot].id, game));
				GameScreen.drawNumber(g, hero.equips[slot].durability, itemX, rowY + (itemh - 12) / 2);
			} else {
				GameScreen.drawOutlinedText(g, "\u65e0\u88c5\u5907", itemX, rowY, 0xFFFFFF, 0);
			}

		}

		// rowY returns to the list top so the cursor matches row 0, the weapon row.
		rowY = offsetY;
		rowY += 3;

		// The cursor y is rowY + listCursor * itemh, matching one row per slot.
		g.drawImage(GameScreen.cursorImage, 3 + GameScreen.blinkTick / 3 % 2, rowY + listCursor * itemh, 0);
		MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.leftRightArrowImage, GameScreen.blinkTick / 3 % 2, GameScreen.canvas.getHeight() - 14 >> 1, 8, 14, 0);
		MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.leftRightArrowImage, GameScreen.canvas.getWidth() - 8 - GameScreen.blinkTick / 3 % 2, GameScreen.canvas.getHeight() - 14 >> 1, 8, 14, 1);
		GameScreen.drawArrows(g, true, true);
	}

	/**
	 * Overlay states paint their base tab first so the box or menu lands on top of it. Any other
	 * tabIndex draws nothing.
	 */
	void paintCurrentTab(Graphics g) {
		switch (tabIndex) {
		case 0:
			paintStats(g);
			break;
		case 1:
			paintSkills(g);
			break;
		case 2:
			paintEquipment(g);
			break;
		case 8:
			paintSkills(g);
			paintDescription(g);
			break;
		case 9:
			paintEquipment(g);
			paintMenu(g);
			break;
		}
	}

	void paintDescription(Graphics g) {
		int h = GameCanvas.font.getHeight();
		int w = GameScreen.canvas.getWidth() - 30;
		int boxHeight = h * 3 + 10;
		int off = 0;
		int left = GameScreen.canvas.getWidth() - w >> 1;
		int top = GameScreen.canvas.getHeight() - boxHeight >> 1;
		int textTop = top - 20;

		// The strip grows from the centre. For w = 210 and barSteps 2 the width is 84 and the left
		// inset is (210 - 84) / 2 = 63.
		GameScreen.drawBorderStrip(g, left + (w - ((w * GameScreen.barSteps) / 5)) / 2, top, w * GameScreen.barSteps / 5, boxHeight);
		if (GameScreen.barSteps < 5) ++GameScreen.barSteps;
		int oldColor = g.getColor();
		// Text appears only once the strip is full. Because barSteps is raised before this check,
		// text first shows on the frame that draws the 4/5 strip.
		if (GameScreen.barSteps == 5) {
			if (descLines == null) {
				// The description is for the skill under listCursor. It is wrapped once and reused
				// until descLines is cleared.
				off = player.skills[listCursor][0];
				descLines = MathUtil.wrapText(SkillData.getDescription(off, game), GameScreen.canvas.getWidth() - 10, GameScreen.canvas);
				descScroll = 0;
			}
			// The left arrow shows when earlier lines exist. The right arrow shows while
			// descScroll is before the last line.
			if (descScroll > 0) MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.leftRightArrowImage, left + (GameScreen.blinkTick / 4 % 2) * 2, top + (boxHeight - GameScreen.leftRightArrowImage.getHeight() >> 1), 8, 14, 0);
			if (descScroll < descLines.length - 1) MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.leftRightArrowImage, GameScreen.canvas.getWidth() - 8 - (GameScreen.blinkTick / 4 % 2) * 2, top + (boxHeight - GameScreen.leftRightArrowImage.getHeight() >> 1), 8, 14, 1);
			// This is the number of rows that fit, with the spare pixels halved to centre the
			// text. For h = 16: boxHeight = 58, rows = 3, spare = 55 - 48 = 7.
			int rows = (boxHeight - 3) / h;
			int spare = boxHeight - 3 - rows * h;
			off = 0;
			textTop = top + 3;
			for (int row = 0; row < rows; row++) {
				if (descScroll + row < descLines.length) {
					MathUtil.drawColoredText(GameScreen.canvas, g, descLines[descScroll + row], left + off + 5, textTop + 3 + row * h + spare / 2, 0xffffff);
				}
			}
		}
		g.setColor(oldColor);
		GameScreen.drawArrows(g, true, true);
	}

	/**
	 * Draws the action list centred above a 40-px strip at the bottom that holds the selected
	 * item's wrapped description. The box width comes from the first menu entry only.
	 */
	void paintMenu(Graphics g) {
		int h = GameCanvas.font.getHeight();
		int w = GameCanvas.font.stringWidth(menuItems[0]) + 40;
		int boxHeight = h * menuItems.length + 10;
		int left = GameScreen.canvas.getWidth() - w >> 1;
		// For height 320 and boxHeight 58 this gives top = (320 - 40 - 58) >> 1 = 111, centred in
		// the space above the strip.
		int top = GameScreen.canvas.getHeight() - 40 - boxHeight >> 1;

		game.drawScrollList(g, menuItems, left, top, w, boxHeight, menuCursor, 0);
		int stripHeight = 40;
		GameScreen.drawFramedPanel(g, 0, GameScreen.canvas.getHeight() - stripHeight, GameScreen.canvas.getWidth(), stripHeight, 100, 0, 100, 255, 100, 100, 2, 2, true);
		int rows;
		int spare;
		int off;
		int textTop;
		// selectedItem must be non-null here, because the description is wrapped from it on first
		// paint.
		if (descLines == null) {
			descLines = MathUtil.wrapText(Item.getDescription(selectedItem, selectedItem.id, game), GameScreen.canvas.getWidth() - 10, GameScreen.canvas);
			descScroll = 0;
		}
		if (descScroll > 0) MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.leftRightArrowImage, 5 + (GameScreen.blinkTick / 4 % 2) * 2, GameScreen.canvas.getHeight() - stripHeight + (stripHeight - GameScreen.leftRightArrowImage.getHeight() >> 1), 8, 14, 0);
		if (descScroll < descLines.length - 1) MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.leftRightArrowImage, GameScreen.canvas.getWidth() - 3 - (GameScreen.blinkTick / 4 % 2) * 2, GameScreen.canvas.getHeight() - stripHeight + (stripHeight - GameScreen.leftRightArrowImage.getHeight() >> 1), 8, 14, 1);
		// With stripHeight = 40 and h = 16, two lines fit and spare = 5.
		rows = (stripHeight - 3) / h;
		spare = stripHeight - 3 - rows * h;
		off = 5;
		textTop = GameScreen.canvas.getHeight() - stripHeight;
		g.setColor(0xffffff);

		for (int row = 0; row < rows; row++) {
			if (descScroll + row < descLines.length) {
				// Lines start 10 px from the left edge, after the left arrow.
				MathUtil.drawColoredText(GameScreen.canvas, g, descLines[descScroll + row], off + 5, textTop + 3 + row * h + spare / 2, 0xffffff);
			}
		}
	}

	/**
	 * Draws a stat icon followed by its value, and returns 28 plus the width drawNumber reports.
	 * The caller places the change arrow 6 px beyond that.
	 */
	static int drawStat(Graphics g, int x, int y, int value, int stat) {
		int i = 0;
		int frame = 0;
		// icon frame for the stat type
		switch (stat) {
		case 1:
			frame = 2;
			break;
		case 2:
			frame = 4;
			break;
		case 4:
			frame = 1;
			break;
		case 5:
			frame = 3;
			break;
		case 6:
			frame = 5;
			break;
		case 7:
			frame = 6;
			break;
		// Codes with no case here, such as 3, keep frame 0, the same as code 10.
		case 10:
			frame = 0;
			break;
		}
		MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.letterImage, x + i, y, 26, 13, frame);
		i += 28;
		return i + GameScreen.drawNumber(g, value, x + i, y + 2);
	}

	void handleMainKey(int key) {
		switch (key) {
		// On the stats tab, up and down also cycle tabs, wrapping between 0 and 2. Resetting
		// frameGrowStep replays the frame's grow animation.
		case KeyCodes.KEY_LEFT:
		case KeyCodes.KEY_UP:
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM4:
			if (--tabIndex < 0) {
				tabIndex = 2;
			}
			listCursor = 0;
			GameScreen.frameGrowStep = 1;
			break;
		case KeyCodes.KEY_RIGHT:
		case KeyCodes.KEY_DOWN:
		case Canvas.KEY_NUM6:
		case Canvas.KEY_NUM8:
			if (++tabIndex >= 3) {
				tabIndex = 0;
			}
			listCursor = 0;
			GameScreen.frameGrowStep = 1;
			break;
		// Both the select keys and the right soft key close the whole screen.
		case KeyCodes.KEY_LEFT_SOFT:
		case KeyCodes.KEY_FIRE:
		case Canvas.KEY_NUM5:
			game.closeStatus();
			break;
		case KeyCodes.KEY_RIGHT_SOFT:
			game.closeStatus();
			break;
		}
	}

	/**
	 * Handles keys on the skills tab. Up and down wrap within the skill count, select opens the
	 * description, left and right switch tabs.
	 */
	void handleSkillKey(int key) {
		int count;
		count = game.countSlots(player);
		switch (key) {
		case KeyCodes.KEY_UP:
		case Canvas.KEY_NUM2:
			// With no skills the cursor is left alone, so it never becomes -1. For example, count
			// 4 with cursor 0 and up gives 3.
			if (count == 0) return;
			if (--listCursor < 0) {
				listCursor = count - 1;
			}
			break;
		case KeyCodes.KEY_DOWN:
		case Canvas.KEY_NUM8:
			if (count == 0) return;
			if (++listCursor >= count) {
				listCursor = 0;
			}
			break;
		case KeyCodes.KEY_LEFT_SOFT:
		case KeyCodes.KEY_FIRE:
		case Canvas.KEY_NUM5:
			if (count > 0) {
				// descLines is cleared so this skill's text is wrapped, and barSteps restarts the
				// strip's growth.
				tabIndex = 8;
				descLines = null;
				GameScreen.barSteps = 1;
			} else {
				game.closeStatus();
			}
			break;
		case KeyCodes.KEY_RIGHT_SOFT:
			game.closeStatus();
			break;
		
		case KeyCodes.KEY_LEFT:
		case Canvas.KEY_NUM4:
			if (--tabIndex < 0) {
				tabIndex = 2;
			}
			// The cursor goes back to 0 so the new tab never reads past a shorter list.
			listCursor = 0;
			GameScreen.frameGrowStep = 1;
			break;

		case KeyCodes.KEY_RIGHT:
		case Canvas.KEY_NUM6:
			if (++tabIndex >= 3) {
				tabIndex = 0;
			}
			listCursor = 0;
			GameScreen.frameGrowStep = 1;
			break;
		}
	}

	/**
	 * Builds the action list for an equipped item and switches to state 9. The first and last
	 * entries are always added, and the middle one only when the item's category is discardable,
	 * so the menu has 2 or 3 entries.
	 */
	void openItemMenu(Item item) {
		selectedItem = item;
		Vector entries = new Vector();
		entries.addElement("\u5378\u4e0b\u88c5\u5907");
		if (Item.itemTable[Item.getCategory(item.id, game)].discardable) entries.addElement("\u4e22\u5f03\u88c5\u5907");
		entries.addElement("\u8fd4\u56de");
		menuItems = new String[entries.size()];
		entries.copyInto(menuItems);
		entries.removeAllElements();
		entries = null;
		tabIndex = 9;
	}

	/**
	 * Opens the menu for the item on the cursor row. An empty row does nothing and the screen
	 * stays on tab 2.
	 */
	void selectEquipmentSlot() {
		Item item = null;
		// menuCursor is reset here because openItemMenu does not reset it.
		menuCursor = 0;
		switch (listCursor) {
			case 0: //weap
				item = player.equipped;
				break;
			default:
				// Unlike paintEquipment, this indexes armor directly with listCursor - 1, without
				// indexOfSlot.
				item = player.equips[listCursor - 1];
				break;
		}
		if (item != null) {
			openItemMenu(item);
		}
		item = null;
	}

	void handleEquipKey(int key) {
		int count;
		count = 0;
		switch (key) {
		case KeyCodes.KEY_DOWN:
		case Canvas.KEY_NUM8:
			// There are slotIds.length + 1 rows, the weapon plus each slot. With 3 slots the
			// cursor runs 0–3, and down from 3 wraps to 0.
			if (++listCursor >= player.slotIds.length + 1) {
				listCursor = 0;
			}
			break;
		case KeyCodes.KEY_UP:
		case Canvas.KEY_NUM2:
			if (--listCursor < 0) {
				listCursor = player.slotIds.length;
			}
			break;
		case KeyCodes.KEY_LEFT_SOFT:
		case KeyCodes.KEY_FIRE:
		case Canvas.KEY_NUM5:
			selectEquipmentSlot();
			break;
		case KeyCodes.KEY_RIGHT_SOFT:
			game.closeStatus();
			break;
		
		case KeyCodes.KEY_LEFT:
		case Canvas.KEY_NUM4:
			if (--tabIndex < 0) {
				tabIndex = 2;
			}
			listCursor = 0;
			GameScreen.frameGrowStep = 1;
			break;

		case KeyCodes.KEY_RIGHT:
		case Canvas.KEY_NUM6:
			if (++tabIndex >= 3) {
				tabIndex = 0;
			}
			listCursor = 0;
			GameScreen.frameGrowStep = 1;
			break;
		}
	}

	/**
	 * Routes a key to the handler for the current tab or overlay. Other tabIndex values ignore
	 * keys.
	 */
	void handleKey(int key) {
		switch (tabIndex) {
		case 0:
			handleMainKey(key);
			break;
		case 1:
			handleSkillKey(key);
			break;
		case 2:
			handleEquipKey(key);
			break;
		case 8:
			handleDescKey(key);
			break;
		case 9:
			handleItemMenuKey(key);
			break;
		}
	}

	/**
	 * Returns to the equipment tab with listCursor unchanged, so the cursor stays on the same row.
	 * descLines is cleared for the next overlay.
	 */
	void closeMenu() {
		menuItems = null;
		selectedItem = null;
		descLines = null;
		tabIndex = 2;
	}

	void handleDescKey(int key) {
		switch (key) {
		case KeyCodes.KEY_LEFT:
		case Canvas.KEY_NUM4:
			// Scrolling wraps around. With 4 lines, right from 3 goes to 0 and left from 0 goes to
			// 3.
			if (--descScroll < 0) {
				descScroll = descLines.length - 1;
			}
			break;
		case KeyCodes.KEY_RIGHT:
		case Canvas.KEY_NUM6:
			if (++descScroll >= descLines.length) {
				descScroll = 0;
			}
			break;
		case KeyCodes.KEY_LEFT_SOFT:
		case KeyCodes.KEY_FIRE:
		case Canvas.KEY_NUM5:
		case KeyCodes.KEY_RIGHT_SOFT:
			// Back to the skills tab with listCursor kept. Clearing descLines makes the next
			// description wrap afresh.
			tabIndex = 1;
			descLines = null;
			break;
		}
	}

	/**
	 * Up and down move through the menu, left and right scroll the item description, right soft
	 * closes, and select runs the chosen entry.
	 */
	void handleItemMenuKey(int key) {
		switch (key) {
		case KeyCodes.KEY_UP:
		case Canvas.KEY_NUM2:
			if (--menuCursor < 0) {
				menuCursor = menuItems.length - 1;
			}
			break;
		case KeyCodes.KEY_DOWN:
		case Canvas.KEY_NUM8:
			if (++menuCursor >= menuItems.length) {
				menuCursor = 0;
			}
			break;
		case KeyCodes.KEY_LEFT:
		case Canvas.KEY_NUM4:
			if (--descScroll < 0) descScroll = descLines.length - 1;
			break;
		case KeyCodes.KEY_RIGHT:
		case Canvas.KEY_NUM6:
			if (++descScroll >= descLines.length) descScroll = 0;
			break;
		case KeyCodes.KEY_RIGHT_SOFT:
			closeMenu();
			break;
		case KeyCodes.KEY_LEFT_SOFT:
		case KeyCodes.KEY_FIRE:
		case Canvas.KEY_NUM5:
			confirmItemAction();
			break;

		}
	}

	/**
	 * Both actions take two passes. While GameScreen.confirmPending is false, a prompt built with
	 * the item name goes to GameScreen.showConfirm. The equipment changes only on a pass where the
	 * flag is set, and that pass clears it.
	 */
	void confirmItemAction() {
		String entry = menuItems[menuCursor];
		// Entries are matched by their text, so these strings must equal the ones openItemMenu
		// adds.
		if (entry.equals("\u8fd4\u56de")) {
			closeMenu();
		} else if (entry.equals("\u5378\u4e0b\u88c5\u5907")) {
			if (!GameScreen.confirmPending) {
				GameScreen.showConfirm((new StringBuffer()).append("\u662f\u5426\u786e\u5b9a\u5378\u4e0b ").append(Item.getName(selectedItem, selectedItem.id, game)).append(" ?").toString());
			} else {
				GameScreen.confirmPending = false;
				int category = Item.getCategory(selectedItem.id, game);
				if (Item.isWeapon(selectedItem.id, game)) {
					player.equipped = null;
				} else {
					// Category 7 items are placed by id into fixed equips indices 0, 1 and 2. A
					// category 7 id not listed here leaves equips unchanged.
					if (category == 7) {
						switch (selectedItem.id) {
						case 701:
						case 705:
							player.equips[0] = null;
							break;
						case 700:
						case 704:
							player.equips[1] = null;
							break;
						case 702:
						case 706:
							player.equips[2] = null;
							break;
						}
					} else {
						int slot = BattleUnit.indexOfSlot(player, category);
						player.equips[slot] = null;
					}
				}
				// Stats are recalculated after the slot is emptied, so bonuses from the removed
				// item are dropped.
				BattleUnit.recalcStats(player);
				// The removed item is appended to the inventory bucket for its category, and the
				// menu closes before the message shows.
				game.getBucket(Item.getCategory(selectedItem.id, game)).addElement(selectedItem);
				closeMenu();
				GameScreen.showMessage("\u5df2\u7ecf\u5378\u4e0b\u653e\u56de\u884c\u56ca", null);
			}
		} else if (entry.equals("\u4e22\u5f03\u88c5\u5907")) {
			if (!GameScreen.confirmPending) {
				GameScreen.showConfirm((new StringBuffer()).append("\u662f\u5426\u786e\u5b9a\u4e22\u5f03 ").append(Item.getName(selectedItem, selectedItem.id, game)).append(" ?").toString());
			} else {
				GameScreen.confirmPending = false;
				int category = Item.getCategory(selectedItem.id, game);
				if (Item.isWeapon(selectedItem.id, game)) {
					player.equipped = null;
				} else {
					// Discarding has no per-id case: every non-weapon slot is found through
					// indexOfSlot. The item is not added to any bucket.
					int slot = BattleUnit.indexOfSlot(player, category);
					player.equips[slot] = null;
				}
				BattleUnit.recalcStats(player);
				closeMenu();
				GameScreen.showMessage("\u5df2\u7ecf\u4e22\u5f03", null);
			}
		}
	}
}
