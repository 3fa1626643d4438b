import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Drawable {

    static GameScreen instance = null;
    static GameCanvas canvas = null;
    String title = null;
    MapData map = new MapData();
    Image bg = null;
    Image img = null;
    Image animImg = null;
    static String[] items = null;
    static Vector vetStr = null;
    static String str = null;
    boolean active = false;
    static String[] operation = null;
    boolean shaking = false;
    int shakeX = 0;
    int shakeY = 0;
    int lastState;
    boolean XXXselectChapter = false;
    Animation animation;
    static Random rnd = new Random();

    int screenCol = 10;
    int screenLine = 11;

    static int visibleCol = 8;
    static int visibleLine = 9;
    int backdropX = 0;
    int backdropY = 0;
    static int scrInc = 0;
    int unitX = 10;
    int unitY = 10;
    int cameraX;
    int scrollCol;
    int scrollRow;
    int shiftY2 = 0;
    int sel = 0;
    int itemIndex;
    int fadeHeight = 0;
    static int state = 0;
    int nextState_Over = -99;
    Image imgSw = null;

    static Image imgFont2 = null;
    Image imgDollar = null;
    Image imgCursor = null;
    Image imgFrom = null;
    Image imgChest = null;
    Image imgEffect = null;
    Image imgMark = null;
    Image imgArrow = null;
    static Image imgBg = null;
    static Image imgTitle = null;

    int[] valid = new int[slotCount];
    boolean isFade = false;
    int showEnemy = 0;
    static AnimationSlot[] layers = null;
    Hero curMan;
    Vector vetManA = new Vector();
    Vector vetHero = new Vector();
    Vector vetManB = new Vector();
    Vector vetMove = new Vector();
    static Vector vetText = new Vector();
    Image mapBackup = null;
    int moveCount = 0;
    int waitCount = 0;
    Sprite[] sprs;
    Sprite[] bosses;
    Vector vetZone = new Vector();
    Vector curScript = null;
    Vector curBatch = null;
    static Unit command = null;
    Vector vetPath = null;
    int scriptIndex = 0;
    Npc player = null;
    int[][] soilTypeArr = null;
    static int time_move = 0;

    String initScript = "";
    int mapId = 0;
    Vector aryChan = new Vector();
    Vector backChan = new Vector();
    Vector aryDead = new Vector();
    Vector vetTip = new Vector();
    String tipModel = "";
    Vector chest = new Vector();
    Vector vetFire = new Vector();
    Vector vetTalk = new Vector();
    Vector vetTrigger = new Vector();
    Trigger curTrigger = null;

    Vector vetTemp = null;
    Vector vetTemp2 = null;
    String[] strtemps = null;
    static int level = 1;
    int index2 = -1;
    static Vector arrvrFamilyItem[] = new Vector[0];
    int equipPos = -1;
    Vector vetAni = new Vector();
    boolean turn = false;
    int moveLimit = 120;
    Hero curHero = null;
    int skillState = 0;
    Vector heroQueue = new Vector();

    boolean isFlagSet(Vector point) {
		// Element 1 must be a String and the vector must hold at least two elements.
		if (((String) point.elementAt(1)).equals("1")) {return true;}
		return false;
	}
    
    void checkHotspots(Graphics g) {
        // drawX and drawY center the visible tile area on the canvas and are subtracted from world
        // coordinates along with the camera; with 16-pixel tiles and a 120-pixel-wide canvas,
        // drawX = (8*16 - 120) / 2 = 4.
        int drawX = (visibleCol * MapData.tileWidth - canvas.getWidth()) / 2;
        int drawY = (visibleLine * MapData.tileHeight - canvas.getHeight()) / 2;
        // The player's own conditions come first; if they yield a script, playback starts and no
        // zone, NPC or trigger is checked this call.
        if (player.conditions != null && player.conditions.size() > 0) {
            player.applyConditions(resolveConditions(player.conditions));
            if (player.script != null && player.script.size() > 0) {
                curScript = player.script;
                startPlayback();
                return;
            }
        }
        int     size1  = vetZone.size();
        TextBox hitBox = Animation.getHitBox(layerFor(player), player.action, player.frame);
        for (int k = 0; k < size1; k++) {
            Zone zone   = (Zone) vetZone.elementAt(k);
            Vector point  = resolveConditions(zone.conditions);
            // Index 3 of a resolved condition vector must hold an integer string, or parseInt
            // throws.
            if(point != null && point.size() > 4) {
            	int showType = Integer.parseInt((String)point.elementAt(3));
            	if (showType > 0) {
            		int xPad = 0;
            		int yPad = 0;
            		int xExtra = 0;
            		int yExtra = 0;
					if (showType == 1) {
						// Alternates 0 and 1 every three ticks (scrInc 0-2 gives 0, 3-5 gives 1),
						// so the arrow bobs by one pixel.
						int index   = scrInc / 3 % 2;
						// Adding this to the centering term puts the arrow's bottom on the zone's
						// bottom edge; the other cases use their own transform code and offset to
						// reach the left, top or right edge instead.
						int yOffset = (zone.height - imgArrow.getHeight()) / 2;
						Drawing.drawRegion(g, imgArrow, 0, 0, imgArrow.getWidth(),
								imgArrow.getHeight(), 0,
								zone.x - instance.cameraX - drawX
										+ (zone.width - imgArrow.getWidth()) / 2
										+ xPad + xExtra,
								zone.y - instance.cameraY - drawY
										+ (zone.height - imgArrow.getHeight()) / 2
										+ index + yOffset, 0);
					} else if (showType == 4) {
						// Negative, so it cancels the centering and leaves the arrow at the zone's
						// left edge.
						int xOffset = -1 * (zone.width - imgArrow.getWidth()) / 2;
						int index   = scrInc / 3 % 2;
						Drawing.drawRegion(g, imgArrow, 0, 0,
								imgArrow.getWidth(), imgArrow
										.getHeight(), 5,
								zone.x - instance.cameraX - drawX
										+ (zone.width - imgArrow
												.getWidth()) / 2
										+ index + xOffset,
								zone.y
										- instance.cameraY
										- drawY
										+ (zone.height - imgArrow
												.getHeight()) / 2
										+ yPad + yExtra, 0);
					} else if (showType == 2) {
						int yOffset = -1 * (zone.height - imgArrow.getHeight()) / 2;
						int index   = scrInc / 3 % 2;
						Drawing.drawRegion(g, imgArrow, 0, 0, imgArrow.getWidth(),
										imgArrow.getHeight(), 3,
								zone.x - instance.cameraX
										- drawX
										+ (zone.width - imgArrow
												.getWidth()) / 2
										+ xPad + xExtra,
								zone.y - instance.cameraY
										- drawY
										+ (zone.height - imgArrow
												.getHeight()) / 2
										+ index + yOffset, 0);
					} else if (showType == 3) {
						int xOffset = (zone.width - imgArrow.getWidth()) / 2;
						int index   = scrInc / 3 % 2;
						Drawing.drawRegion(g, imgArrow, 0, 0,
								imgArrow.getWidth(), imgArrow
										.getHeight(), 6,
								zone.x - instance.cameraX - drawX
										+ (zone.width - imgArrow
												.getWidth()) / 2
										+ index + xOffset,
								zone.y
										- instance.cameraY
										- drawY
										+ (zone.height - imgArrow
												.getHeight()) / 2
										+ yPad + yExtra, 0);
					}else if(showType == 7){
						int xOffset = (zone.width - 9) / 2;
						int yOffset = (zone.height - 9) / 2;
						// Cycles 0 to 5 every five ticks and only 0 to 2 are drawn, so the 9x9
						// marker plays three frames and then stays hidden for as long.
						int index   = scrInc / 5 % 6;
						if(index<3){
							Drawing.drawFrame(canvas, g, animImg, zone.x - instance.cameraX - drawX + xOffset, zone.y
								- instance.cameraY - drawY + yOffset, 
								9, 9, index);
						}
					}
            	}              	
            }
            // A facing of "all" matches any direction; otherwise it must equal player.direction as
            // a decimal string such as "-1" or "2".
            if (zone.facing.equals("all")
                    || zone.facing.equals((new StringBuilder()).append(player.direction).toString())) {
	            zone.applyConditions(resolveConditions(zone.conditions));
	            if (rectsOverlap(unitX + hitBox.offsetX, unitY + hitBox.offsetY, hitBox.width, hitBox.height, zone.x,
	                    zone.y, zone.width, zone.height)
	                    && zone.script != null && zone.script.size() > 0) {
	                curScript = zone.script;
	                // A script flagged "1" in element 1 starts at once; otherwise only turn is set
	                // and curScript is kept for later handling.
	                if(isFlagSet(curScript)){
	                	startPlayback();
	                }else{
	                	turn = true;
	                }
	                return;
	            }
            }
        }
	    if (sprs != null && sprs.length > 0) {
			for (int qq = 0; qq < sprs.length; qq++) {
				Npc npc = (Npc) sprs[qq];
				// NPCs recorded through hasKey or hasPair for this map are skipped, as are the
				// player and invisible NPCs; drawWorld hides them the same way.
				if (!hasKey(npc.id)
						&& !hasPair(npc.id, mapId)
						&& npc != player && npc.visible) {
					Vector point = resolveConditions(npc.conditions);
					TextBox	 hp = Animation.getHitBox(layerFor(npc), npc.action, npc.frame);
                    npc.applyConditions(point);
                    if (point != null && point.size() > 4
                            && ((String) point.elementAt(2)).equals("1")) {
                        // widen the NPC's box towards the side it is facing
                        int offset = 20;
                        int xx = 0, yy = 0;
                        // Direction -1 and 1 shift the box along x, 0 and 2 along y, by 20 pixels.
                        switch(npc.direction) {
                            case -1:
                                xx -= offset * 1;
                                break;
                            case 0:
                                yy -= offset * 1;
                                break;
                            case 1:
                                xx += offset * 1;
                                break;
                            case 2:
                                yy += offset * 1;
                                break;
                        }
    					if(rectsOverlap(unitX + hitBox.offsetX, unitY + hitBox.offsetY, hitBox.width, hitBox.height, 
    							npc.x + xx + hp.offsetX , npc.y + yy + hp.offsetY, hp.width + xx, hp.height + yy) 
    						&& npc.script != null && npc.script.size() > 0) {
    						curScript = npc.script;
    						startPlayback();
    						return;
    					}
    				}
					
					// Near test: the player's box grows by 15 pixels on every side, 30 in total
					// per axis.
					if (rectsOverlap(unitX + hitBox.offsetX - 15, unitY + hitBox.offsetY - 15,
							hitBox.width + 30, hitBox.height + 30,
							npc.x
									+ hp.offsetX,
							npc.y
									+ hp.offsetY,
									hp.width, hp.height)) {
						      
						// The result is swapped to its opposite (-1 and 1, 0 and 2), so talking
						// starts only when the player faces the NPC; any other value passes
						// through unchanged.
						int tempdirection = directionTo(player, npc);
						if (tempdirection == -1) {
							tempdirection = 1;
						} else if (tempdirection == 1) {
							tempdirection = -1;
						} else if (tempdirection == 0) {
							tempdirection = 2;
						} else if (tempdirection == 2) {
							tempdirection = 0;
						}
						
						if (player.direction == tempdirection && npc.script != null
								&& npc.script.size() > 0) {
							
							curScript = npc.script;
							if(isFlagSet(curScript)){
								startPlayback();
								return;
							}else{
								turn = true;
								return;
							}
						}
					}
				}
			}
		}
        // Reached only when no zone or NPC claimed the player, so no earlier script is left
        // pending.
        curScript = null;
        int chestSize = vetTrigger.size();
        for (int k2 = 0; k2 < chestSize; k2++) {
            Trigger trigger = (Trigger) vetTrigger.elementAt(k2);
            // Triggers are tested as fixed 16x16 boxes, the same size drawWorld uses to cull them.
            if (rectsOverlap(unitX + hitBox.offsetX, unitY + hitBox.offsetY, hitBox.width,
                    hitBox.height, trigger.x,
            		trigger.y, 16, 16)) {
            	curTrigger = trigger;
				turn = true;
				return;
            } 
        }
        // Left null when no trigger overlaps the player.
        curTrigger = null;
    }

    void drawLetterbox(Graphics g) {
        int oldColor = g.getColor();
        g.setColor(0, 0, 0);
        canvas.getWidth();
        g.fillRect(0, 0, canvas.getWidth(), fadeHeight);
        g.fillRect(0, canvas.getHeight() - fadeHeight, canvas.getWidth(), fadeHeight);
        g.setColor(oldColor);
    }

    void drawEffect(Graphics g, Npc charact, int x,
	    int y){
		// An effectFrame below 0 means no effect; the icon bobs one pixel every three ticks.
		if(charact.effectFrame >= 0){
			Drawing.drawFrame(canvas, g, imgEffect, x, y - GameScreen.scrInc / 3 % 2, 16, 15, charact.effectFrame);
			// Only the sprite with id 1 has its effect cleared here, once effectTime passes 30.
			if(charact.id == 1){
				if(charact.effectTime > 30){charact.effectFrame = -1;}
			}
		}
    }
    
	/**
	 * When one array is null the other is returned itself, not a copy; two nulls give null.
	 */
	Sprite[] concat(Sprite[] arr1, Sprite[] arr2) {
		if (arr1 == null && arr2 == null) {
			return null;
		}
		if (arr1 == null) {
			return arr2;
		}
		if (arr2 == null) {
			return arr1;
		}
		Sprite[] arr = new Sprite[arr1.length + arr2.length];
		for (int i = 0; i < arr1.length; i++) {
			arr[i] = arr1[i];
		}
		for (int i = arr1.length; i < arr2.length + arr1.length; i++) {
			arr[i] = arr2[i - arr1.length];
		}
		return arr;
	}

    void drawWorld(Graphics g) {
        int drawX = (visibleCol * MapData.tileWidth - canvas.getWidth()) / 2;
        int drawY = (visibleLine * MapData.tileHeight - canvas.getHeight()) / 2;
        
        if (vetTrigger != null) {
            int trigSize = vetTrigger.size();
            for (int i = 0; i < trigSize; i++) {
                Trigger t2 = (Trigger) vetTrigger.elementAt(i);
                int drawXT = t2.x;
                int drawYT = t2.y;
                // Skips triggers whose 16x16 box lies wholly outside the view.
                if (drawXT + 16 > instance.cameraX + drawX
                        && drawXT < instance.cameraX + drawX + canvas.getWidth()
                        && drawYT + 16 > instance.cameraY + drawY
                        && drawYT < instance.cameraY + drawY + canvas.getHeight()) {
                    // State 0 always shows frame 0; any other state alternates frames 0 and 1
                    // every five ticks.
                    if (t2.state == 0) {
                    	Drawing.drawFrame(canvas, g, imgChest, drawXT - instance.cameraX - drawX,
                        drawYT - instance.cameraY - drawY, 15, 18, 0);
                    }else {
                    	Drawing.drawFrame(canvas, g, imgChest, drawXT - instance.cameraX - drawX,
                        drawYT - instance.cameraY - drawY, 15, 18, GameScreen.scrInc / 5 % 2);
                    }
                }
            }
        }

        if (GameCanvas.showDebug) {
            int size1 = vetZone.size();
            for (int i = 0; i < size1; i++) {
                Zone zone = (Zone) vetZone.elementAt(i);
                g.setColor(0, 0, 255);
                g.drawRect(zone.x - instance.cameraX - drawX, zone.y
                        - instance.cameraY - drawY, zone.width, zone.height);
            }
        }
        if (sprs != null) {
            // Bosses and then vetAni entries are appended to sprs before sorting, so all of them
            // are depth-ordered together.
            Sprite[] all = concat(sprs, bosses);
            int aniSize = vetAni.size();
			if(aniSize > 0 ){
				Sprite[] xtakes = new Sprite[aniSize];
				vetAni.copyInto(xtakes);
				all = concat(all, xtakes);
			}
            // Drawing in ascending y puts lower sprites on top of higher ones.
            Sprite[] vetTemps = sortByDepth(all);
            int lenTemp = vetTemps.length;
            for (int j = 0; j < lenTemp; j++) {
                Sprite tem = vetTemps[j];
                // Hidden ids are skipped unless containsAnimation accepts the sprite.
                if (!containsAnimation(tem)
                        && (hasKey(tem.id) || hasPair(tem.id, mapId))) {
                    continue;
                }
                int x2 = tem.x;
                int y2 = tem.y;
                Animation anim = layerFor(tem);
                if(anim != null){
	                Animation.getHitBox(anim,
	                        tem.action,
	                        tem.frame);
	                int[] wh = Animation.getSize(anim, tem.action,
	                        tem.frame);
	                // Width and height are applied on both sides of the anchor, so the cull allows
	                // for any anchor within the frame.
	                if (x2 + wh[0] > instance.cameraX + drawX
	                		&& x2 - wh[0] < instance.cameraX + drawX + canvas.getWidth()
	                		&& y2 + wh[1] > instance.cameraY + drawY
	                		&& y2 - wh[1] < instance.cameraY + drawY + canvas.getHeight()) {
	                    int dx = 0;
	                    int dy = 0;
	                    // these sprites shake along with the backdrop
                    	if(tem.id > 100){
                    		dx = shakeX;
                    		dy = shakeY;
                    	}
						// Kind 10 draws the flash animation instead of its own, even when not
						// visible; a flashFrame of -1 is first set to 0.
						if(tem.kind == 10){
							if(tem.flashFrame == -1){
								tem.flashFrame = 0;
							}
							Animation.draw(getShanguangAni(), g, x2 - instance.cameraX - drawX + dx,
                                    y2 - instance.cameraY - drawY + dy,0,
                                    tem.flashFrame,false);
						}else{
	                        if (tem.visible) {
	                            Animation.draw(anim, g, x2 - instance.cameraX - drawX + dx,
	                                    y2 - instance.cameraY - drawY + dy,
	                                    tem.action,
	                                    tem.frame, Drawing
	                                            .isMirrored(tem.direction));
	                        }
						}
                        if (tem.visible) {
                            Vector vv = resolveConditions(tem.conditions);
                            if (vv != null) {
                            	// This vector's element 3 must parse as an integer.
                            	int showType = Integer.parseInt((String)vv.elementAt(3));
                            	if(showType > 0){
		                            int[] c = Animation.getSize(anim,
		                                    tem.action,
		                                    tem.frame);
		
		                            if (tem.x + c[0] + 10 > instance.cameraX + drawX
		                                    && tem.x - c[0] - 10 < instance.cameraX + drawX + canvas.getWidth()
		                                    && tem.y + c[1] + 16 > instance.cameraY + drawY
		                                    && tem.y - c[1] - 16 < instance.cameraY + drawY + canvas.getHeight()) {
		                                int index = 0;
		                                if (showType == 5) {
		                                	index = 0;
		                                } else if (showType == 6) {
		                                	index = 1;
		                                }
		                                // The mark sits 16 pixels above the sprite's height,
		                                // capped at 40: a 60-pixel sprite gets its mark 56 pixels
		                                // above y.
		                                Drawing.drawFrame(canvas, g, imgMark, tem.x
		                                        - 5 - instance.cameraX - drawX, tem.y
		                                        - (c[1] <= 40 ? c[1] : 40) - 16 - instance.cameraY - drawY
		                                        - GameScreen.scrInc / 3 % 2, 10, 16,
		                                        index);
		                            }
                            	}
                            }
                            // Every visible sprite drawn here, bosses and vetAni entries included,
                            // must be an Npc or the cast throws.
                            drawEffect(g, (Npc) tem, x2 - instance.cameraX - drawX + dx - 8, y2
                                    - instance.cameraY - drawY + dy - 40);
                        }
                    }
                }
            }
        }
    }
    
    Animation layerFor(Sprite sprite) {
        return layerAt(layerIndexOf(sprite.id)).animation;
    }
    
    /**
     * Insertion sort on y; a sprite goes before the first one with equal or greater y, so ties
     * come out in reverse input order. A null input is returned as is.
     */
    Sprite[] sortByDepth(Sprite[] arr) {
        if (arr == null) {
            return arr;
        }
        int len = arr.length;
        Vector vetTemp = new Vector();
        for (int j = 0; j < len; j++) {
            Sprite tem = arr[j];
            int size1 = vetTemp.size();
            boolean action = false;
            for (int k = 0; k < size1; k++) {
                Sprite tem2 = (Sprite) vetTemp.elementAt(k);
                if (tem.y <= tem2.y) {
                    vetTemp.insertElementAt(tem, k);
                    action = true;
                    break;
                }
                tem2 = null;
            }
            if (!action) {
                vetTemp.addElement(tem);
            }
            tem = null;
        }
        Sprite[] arr2 = new Sprite[vetTemp.size()];
        vetTemp.copyInto(arr2);
        return arr2;
    }

    /**
     * Same ordering as sortByDepth; returns a new vector and leaves vet unchanged.
     */
    Vector sortedCopy(Vector vet) {
        Vector vetTemp = new Vector();
        int len = vet.size();
        for (int j = 0; j < len; j++) {
            Sprite tem = (Sprite) vet.elementAt(j);
            int size1 = vetTemp.size();
            boolean action = false;
            for (int k = 0; k < size1; k++) {
                Sprite tem2 = (Sprite) vetTemp.elementAt(k);
                if (tem.y <= tem2.y) {
                    vetTemp.insertElementAt(tem, k);
                    action = true;
                    break;
                }
                tem2 = null;
            }
            if (!action) {
                vetTemp.addElement(tem);
            }
            tem = null;
        }
        return vetTemp;
    }

    /**
     * The backdrop image wraps at column scrollCol and row scrollRow; with screenCol 10, scrollCol
     * 3 and 16-pixel tiles, source x 48-160 is drawn first and source x 0-48 goes at screen x 112.
     */
    void drawBackdrop(Graphics graphics) {
        int xx = 0;
        int yy = 0;
        if (shaking) {
            // Each offset is a random sign times randomInt(rnd, 3). They are kept in fields so
            // sprites with id above 100 shake by the same amount.
            shakeX = (Drawing.randomInt(rnd, 2) == 0 ? 1 : -1) * Drawing.randomInt(rnd, 3);
            shakeY = (Drawing.randomInt(rnd, 2) == 0 ? 1 : -1) * Drawing.randomInt(rnd, 3);
            xx = shakeX;
            yy = shakeY;
        }
        if (scrollCol == 0 && scrollRow == 0) {
            graphics.drawImage(img, backdropX + xx, backdropY + yy, 0);
        } else if (scrollCol != 0 && scrollRow == 0) {
            drawImageClipped(graphics, img, backdropX + xx, backdropY + yy,
                    scrollCol * MapData.tileWidth, 0,
                    (screenCol - scrollCol) * MapData.tileWidth, screenLine
                            * MapData.tileHeight);// 左半边

            drawImageClipped(graphics, img, backdropX + xx
                    + (screenCol - scrollCol) * MapData.tileWidth, backdropY + yy,
                    0, 0, scrollCol * MapData.tileWidth, screenLine * MapData.tileHeight);// 右半边
        } else if (scrollCol == 0 && scrollRow != 0) {
            drawImageClipped(graphics, img, backdropX + xx, backdropY + yy, 0,
                    scrollRow * MapData.tileHeight, screenCol * MapData.tileWidth,
                    (screenLine - scrollRow) * MapData.tileHeight);// 上半边

            drawImageClipped(graphics, img, backdropX + xx, backdropY + yy
                    + (screenLine - scrollRow) * MapData.tileHeight, 0, 0, screenCol
                    * MapData.tileWidth, scrollRow * MapData.tileHeight);// 下半边
        } else {

            drawImageClipped(graphics, img, backdropX + xx, backdropY + yy,
                    scrollCol * MapData.tileWidth, scrollRow * MapData.tileHeight,
                    (screenCol - scrollCol) * MapData.tileWidth,
                    (screenLine - scrollRow) * MapData.tileHeight);

            drawImageClipped(graphics, img, backdropX + xx, backdropY + yy
                    + (screenLine - scrollRow) * MapData.tileHeight, scrollCol
                    * MapData.tileWidth, 0, (screenCol - scrollCol)
                    * MapData.tileWidth, scrollRow * MapData.tileHeight);

            drawImageClipped(graphics, img, backdropX + xx
                    + (screenCol - scrollCol) * MapData.tileWidth, backdropY + yy,
                    0, scrollRow * MapData.tileHeight, scrollCol * MapData.tileWidth,
                    (screenLine - scrollRow) * MapData.tileHeight);

            drawImageClipped(graphics, img, backdropX + xx
                    + (screenCol - scrollCol) * MapData.tileWidth, backdropY + yy
                    + (screenLine - scrollRow) * MapData.tileHeight, 0, 0, scrollCol
                    * MapData.tileWidth, scrollRow * MapData.tileHeight);
        }

    }

    public static void drawImageClipped(Graphics g, Image image, int x,
            int y, int clip_x, int clip_y, int clip_width,
            int clip_height) {
        // Only the source rectangle at clip_x, clip_y shows, drawn at x, y.
        g.setClip(x, y, clip_width, clip_height);
        g.drawImage(image, x - clip_x, y - clip_y, 0);
        // Resets to the full canvas rather than the previous clip, so any clip a caller set is
        // lost.
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    public void release() {
        map.clear();
        img = null;
        items = null;
        vetStr = null;
        str = null;
        operation = null;
        imgSw = null;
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
        img = null;
        items = null;
        vetStr = null;
        str = null;
        operation = null;
        bg = null;
        imgDollar = null;
        imgCursor = null;
        imgFrom = null;
        imgChest = null;
        imgEffect = null;
        imgBg = null;
        imgTitle = null;
        vetText.removeAllElements();
        sprs = null;
        bosses = null;
        if (vetZone != null) {
        	vetZone.removeAllElements();
        }
        if (curScript != null) {
        	// Empties the script vector itself, which is also the script held by the player, zone
        	// or NPC it came from.
        	curScript.removeAllElements();
        }
        curBatch = null;
        command = null;
        vetPath = null;
        vetHero.removeAllElements();
        vetManA.removeAllElements();
        vetManB.removeAllElements();
        player = null;
        if (vetTrigger != null) {
        	vetTrigger.removeAllElements();
        }
        releaseSprites();
        soilTypeArr = null;
        initScript = "";
        if (aryChan != null) {
        	aryChan.removeAllElements();
        }
        if (backChan != null) {
        	backChan.removeAllElements();
        }
        if (aryDead != null) {
        	aryDead.removeAllElements();
        }
        if (chest != null) {
        	chest.removeAllElements();
        }
        if (vetFire != null) {
        	vetFire.removeAllElements();
        }
        if (vetTalk != null) {
        	vetTalk.removeAllElements();
        }
        if (vetTip != null) {
        	vetTip.removeAllElements();
        }
        tipModel = "";
        vetTemp = null;
        vetTemp2 = null;
        strtemps = null;
        // Every entry of arrvrFamilyItem must be non-null.
        for (int i = 0; i < arrvrFamilyItem.length; i++) {
            arrvrFamilyItem[i].removeAllElements();
        }
    }

    public void onPause() {}

    void startRandomEvent() {
        // The current state is saved in lastState before the switch to state 33.
        lastState = state;
        waitCount = 0;
        moveCount = 0;
        state = 33;
    }

    void applyNextState() {
        // -99 means no pending state.
        if (nextState_Over != -99) {
            setState(nextState_Over);
        }
    }

    void onIdle() {}

    /**
     * Returns false only while the current batch still has busy units.
     */
    boolean runScriptStep() {
        // The first batch is only fetched here; startBatch is called only for the batches fetched
        // after it.
        if (curBatch == null) {
            curBatch = nextActionBatch();
            return true;
        }
        if (isBatchDone(curBatch)) {
            if (curScript != null && scriptIndex < curScript.size()) {
                curBatch = null;
                curBatch = nextActionBatch();
                startBatch(curBatch);
                return true;
            }
            curScript = null;
            curBatch = null;
            finishScript();
            return true;
        }
        return false;
    }

    boolean isBatchDone(Vector vet) {
        // Null counts as not done; an empty batch counts as done.
        if (vet == null) {
            return false;
        }
        int size = vet.size();
        boolean done = true;
        for (int i = 0; i < size; i++) {
            if (((Unit) vet.elementAt(i)).busy) {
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
        drawText(g, GameCanvas.marqueeText, GameCanvas.marqueeX, 4, 16777215, 0);
        g.setColor(oldColor);
    }

    void tryIdleEvent() {
        if (vetMove == null) {return;}
        if (vetMove.size() <= 0) {return;}
        // Needs a non-empty vetMove and moveCount of at least moveLimit (120); after that, each
        // call has a 1 in 26 chance.
        if (moveCount >= moveLimit && Drawing.randomInt(rnd, 26) == 0) {
            startRandomEvent();
        }
    }
    
    boolean hasFocusedUnit() {
        int ichar = vetHero.size();
        for (int i = 0; i < ichar; i++) {
            if (((Hero) vetHero.elementAt(i)).selected) {
                return true;
            }
        }
        return false;
    }
    
    void processNextUnit() {
        // Only state 2 dequeues heroes.
        if (state != 2) {return;}
        
        int size = heroQueue.size();
        // Cleared on every call in state 2, even when the queue is empty.
        curHero = null;
        if (size > 0) {
        	// First in, first out: the head of the queue is removed before its conversation
        	// begins.
        	Hero cha = (Hero) heroQueue.elementAt(0);
            heroQueue.removeElementAt(0);
            beginConversation(cha);
            cha = null;
        }
    }
}
