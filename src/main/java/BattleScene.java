/*
 * Draws and drives a turn-based battle between a left row (actors) and a right row (enemies),
 * keeping nearly all state on the shared GameScreen instance and its static fields. updateState
 * runs once per tick and moves through the phases: the phase 0 slide-in, the phase 8 panel grow
 * that ends in startPlayerTurn (phase 1), the phase 9 panel shrink that ends in nextPhase, and
 * phase 2 resolution, which takes actionQueue entries one at a time once every animating unit is
 * idle. Key handlers move cursors and, on a pick, plan actions with planAttack, planCounter,
 * queueAction or queueSwapOption into actionQueue. settleRound then decides whose turn follows.
 * paintField lays out both rows and writes each unit's frame size and resting position back into
 * the unit. Menus opened from here push the current screenState onto GameScreen.stateStack, and
 * GameScreen.popState returns from them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Apart from the overlay animation and its frame counter, the scene keeps no battle state of its
 * own and reads and writes game and GameScreen statics.
 */
public class BattleScene {
    GameScreen game;
    GameCanvas canvas;
    /**
     * Loaded by enterAnimation, drawn by paintOverlay and released by advanceFrame after three
     * passes through its first sequence.
     */
    Animation animation;
    /**
     * Overlay tick count; advanceFrame increments it and paintOverlay draws frame modulo the first
     * sequence's length.
     */
    int frame = 0;

    public BattleScene(GameScreen game, GameCanvas canvas) {
        this.game = game;
        this.canvas = canvas;
    }

    /**
     * Clears the screen, draws both rows, then stores each unit's frame size and resting position
     * on it; in phase 1 it also draws the bench markers, the cursor, the command card and the unit
     * panel, and in phases 8 and 9 the sliding bottom panel.
     */
    void paintField(Graphics g) {
        int color = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
        // Starts at 135, or 260 on screens taller than 300. Outside phase 1 a short screen uses
        // its whole height, less panelHeight while the panel animates in phases 8 and 9.
        int fieldHeight = 135;
        if (GameScreen.canvas.getHeight() > 300) {
            fieldHeight = 260;
        }

        if (this.game.phase != 1) {
            if (GameScreen.canvas.getHeight() < 300) {
                fieldHeight = GameScreen.canvas.getHeight();
                if (this.game.phase == 8 || this.game.phase == 9) {
                    fieldHeight = GameScreen.canvas.getHeight() - this.game.panelHeight;
                }
            } else {
                fieldHeight = 260;
            }
        }

        int leftX = this.game.fieldMargin;
        int leftTop = 30;
        if (GameScreen.canvas.getHeight() > 300) {
            // Tall screens push the rows lower: with fieldHeight 260, leftTop is 75 + 52 = 127.
            leftTop = 75 + fieldHeight / 5;
        }

        // Row pitch splits the field among attackMaxMan slots, less 10. Example: 260/3 - 10 = 76
        // is over 50 and becomes 40, while 135/3 - 10 = 35 is kept; exactly 50 also stays.
        int rowHeight = fieldHeight / GameScreen.attackMaxMan - 10;
        if (rowHeight > 50) {
            rowHeight = 40;
        }

        // With two or fewer slots, both rows start 30 pixels lower, since rightTop copies leftTop
        // below.
        if (GameScreen.attackMaxMan <= 2) {
            leftTop += 30;
        }

        // Enemies anchor at the right edge less the same margin and share leftTop, so slot i on
        // both sides sits at the same height.
        int rightX = GameScreen.canvas.getWidth() - this.game.fieldMargin;
        int rightTop = leftTop;
        // After a critical hit, the field flashes a random color each frame. Case 3 leaves the
        // current color, which is black from the clear above.
        if (this.game.criticalFlash) {
            switch (MathUtil.randomInt(GameScreen.random, 4)) {
                case 0:
                    g.setColor(0, 0, 0);
                    break;
                case 1:
                    g.setColor(255, 255, 255);
                    break;
                case 2:
                    g.setColor(255, 0, 0);
            }

            g.fillRect(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
        }

        // In phase 1 the unit under turnSlot is nudged 20 pixels toward the centre. A turnSlot
        // below attackMaxMan indexes actors and moves right; otherwise turnSlot - attackMaxMan
        // indexes enemies and moves left.
        int shift = 0;
        BattleUnit current = null;
        if (this.game.phase == 1) {
            if (this.game.turnSlot < GameScreen.attackMaxMan) {
                current = this.game.actors[this.game.turnSlot];
                shift += 20;
            } else {
                current = this.game.enemies[this.game.turnSlot - GameScreen.attackMaxMan];
                shift -= 20;
            }
        }

        // Draw order decides overlap. When the active hero is in state 1 or 6, enemies are painted
        // first and heroes over them; otherwise heroes go first. Only this branch updates
        // enemyX/enemyY and heroX/heroY for the active pair, so they keep older values while the
        // other order is used.
        if (this.game.activeHero != null && (this.game.activeHero.state == 1 || this.game.activeHero.state == 6)) {
            for (int i = 0; i < this.game.enemies.length; ++i) {
                if (this.game.enemies[i] != null) {
                    if (this.game.enemies[i] == current) {
                        // The last argument is 1 for the right row and -1 for the left, the same
                        // side values used by BattleAction and startSlideIn. enemySlideX pushes
                        // the unit further right until the phase 0 slide brings it to 0.
                        BattleUnit.drawUnit(this.game.enemies[i], g, BattleUnit.getAnimation(this.game.enemies[i].monsterId, this.game), rightX + shift + this.game.enemySlideX[i] - this.game.enemyOffsetX[i], rightTop + rowHeight * i + 50, 1);
                    } else {
                        BattleUnit.drawUnit(this.game.enemies[i], g, BattleUnit.getAnimation(this.game.enemies[i].monsterId, this.game), rightX + this.game.enemySlideX[i] - this.game.enemyOffsetX[i], rightTop + rowHeight * i + 50, 1);
                    }

                    // The size comes from the frame for the unit's current actionStep and
                    // actionCounter, so width and height follow the animation from tick to tick.
                    this.game.enemies[i].width = Animation.frameSize(BattleUnit.getAnimation(this.game.enemies[i].monsterId, this.game), this.game.enemies[i].actionStep, this.game.enemies[i].actionCounter)[0];
                    this.game.enemies[i].height = Animation.frameSize(BattleUnit.getAnimation(this.game.enemies[i].monsterId, this.game), this.game.enemies[i].actionStep, this.game.enemies[i].actionCounter)[1];
                    // posX and posY store the unit's resting spot, without the slide-in or
                    // highlight offsets. width and height hold the current frame's size.
                    this.game.enemies[i].posX = rightX + this.game.enemySlideX[i];
                    // posY is 5 pixels above the y the unit is drawn at, and posX leaves out
                    // enemyOffsetX.
                    this.game.enemies[i].posY = rightTop + rowHeight * i + 45;
                    if (this.game.enemies[i] == this.game.activeEnemy) {
                        // enemyX includes enemyOffsetX, unlike posX, so it matches where the
                        // active enemy is actually drawn this frame.
                        this.game.enemyX = rightX + this.game.enemySlideX[i] - this.game.enemyOffsetX[i];
                        this.game.enemyY = rightTop + rowHeight * i + 50;
                    }
                }
            }

            for (int i = 0; i < this.game.actors.length; ++i) {
                if (this.game.actors[i] != null) {
                    if (this.game.actors[i] == current) {
                        // Left units mirror the right: heroSlideX is subtracted, so a unit starts
                        // off the left edge and moves right as the slide shrinks, and heroOffsetX
                        // pushes it further right.
                        BattleUnit.drawUnit(this.game.actors[i], g, BattleUnit.getAnimation(this.game.actors[i].monsterId, this.game), leftX + shift - this.game.heroSlideX[i] + this.game.heroOffsetX[i], leftTop + rowHeight * i + 50, -1);
                    } else {
                        BattleUnit.drawUnit(this.game.actors[i], g, BattleUnit.getAnimation(this.game.actors[i].monsterId, this.game), leftX - this.game.heroSlideX[i] + this.game.heroOffsetX[i], leftTop + rowHeight * i + 50, -1);
                    }

                    this.game.actors[i].width = Animation.frameSize(BattleUnit.getAnimation(this.game.actors[i].monsterId, this.game), this.game.actors[i].actionStep, this.game.actors[i].actionCounter)[0];
                    this.game.actors[i].height = Animation.frameSize(BattleUnit.getAnimation(this.game.actors[i].monsterId, this.game), this.game.actors[i].actionStep, this.game.actors[i].actionCounter)[1];
                    this.game.actors[i].posX = leftX - this.game.heroSlideX[i];
                    this.game.actors[i].posY = leftTop + rowHeight * i + 45;
                    if (this.game.actors[i] == this.game.activeHero) {
                        this.game.heroX = leftX - this.game.heroSlideX[i] + this.game.heroOffsetX[i];
                        this.game.heroY = leftTop + rowHeight * i + 50;
                    }
                }
            }

            if (this.game.activeEnemy != null && this.game.activeEnemy.state == 6) {
                ;
            }
        } else {
            for (int i = 0; i < this.game.actors.length; ++i) {
                if (this.game.actors[i] != null) {
                    if (this.game.actors[i] == current) {
                        BattleUnit.drawUnit(this.game.actors[i], g, BattleUnit.getAnimation(this.game.actors[i].monsterId, this.game), leftX + shift - this.game.heroSlideX[i] + this.game.heroOffsetX[i], leftTop + rowHeight * i + 50, -1);
                    } else {
                        BattleUnit.drawUnit(this.game.actors[i], g, BattleUnit.getAnimation(this.game.actors[i].monsterId, this.game), leftX - this.game.heroSlideX[i] + this.game.heroOffsetX[i], leftTop + rowHeight * i + 50, -1);
                    }

                    this.game.actors[i].width = Animation.frameSize(BattleUnit.getAnimation(this.game.actors[i].monsterId, this.game), this.game.actors[i].actionStep, this.game.actors[i].actionCounter)[0];
                    this.game.actors[i].height = Animation.frameSize(BattleUnit.getAnimation(this.game.actors[i].monsterId, this.game), this.game.actors[i].actionStep, this.game.actors[i].actionCounter)[1];
                    this.game.actors[i].posX = leftX - this.game.heroSlideX[i];
                    this.game.actors[i].posY = leftTop + rowHeight * i + 45;
                }
            }

            for (int i = 0; i < this.game.enemies.length; ++i) {
                if (this.game.enemies[i] != null) {
                    if (this.game.enemies[i] == current) {
                        BattleUnit.drawUnit(this.game.enemies[i], g, BattleUnit.getAnimation(this.game.enemies[i].monsterId, this.game), rightX + shift + this.game.enemySlideX[i] - this.game.enemyOffsetX[i], rightTop + rowHeight * i + 50, 1);
                    } else {
                        BattleUnit.drawUnit(this.game.enemies[i], g, BattleUnit.getAnimation(this.game.enemies[i].monsterId, this.game), rightX + this.game.enemySlideX[i] - this.game.enemyOffsetX[i], rightTop + rowHeight * i + 50, 1);
                    }

                    this.game.enemies[i].width = Animation.frameSize(BattleUnit.getAnimation(this.game.enemies[i].monsterId, this.game), this.game.enemies[i].actionStep, this.game.enemies[i].actionCounter)[0];
                    this.game.enemies[i].height = Animation.frameSize(BattleUnit.getAnimation(this.game.enemies[i].monsterId, this.game), this.game.enemies[i].actionStep, this.game.enemies[i].actionCounter)[1];
                    this.game.enemies[i].posX = rightX + this.game.enemySlideX[i];
                    this.game.enemies[i].posY = rightTop + rowHeight * i + 45;
                }
            }
        }

        // Phase 1 status overlay: side marker and bench balls in the top-right corner, then either
        // the target cursor or the turn cursor.
        if (this.game.phase == 1) {
            int iconX = GameScreen.canvas.getWidth() - 13;
            int iconY = 5;
            MathUtil.drawTiledFrame(GameScreen.canvas, g, this.game.sideMarkImage, iconX, iconY, 13, 13, 1);
            // One ball per bench enemy is drawn leftward from the marker, 12 pixels apart. The
            // first alive-count positions use frame 0 and the rest frame 1, so the split counts
            // units rather than showing which bench entries are alive.
            int benchSize = this.game.battleEnemies.size();
            int alive = this.countAlive(this.game.battleEnemies);

            for (int i = 0; i < benchSize; ++i) {
                if (i < alive) {
                    // bouncing is rolled again for each ball, so on one frame zero, one or several
                    // balls can match their index and bob by blinkTick/3%2 pixels.
                    int bouncing = MathUtil.randomInt(GameScreen.random, alive);
                    MathUtil.drawTiledFrame(GameScreen.canvas, g, this.game.ballImage, iconX - (i + 1) * 12, iconY + (i == bouncing ? GameScreen.blinkTick / 3 % 2 : 0), 12, 12, 0);
                } else {
                    MathUtil.drawTiledFrame(GameScreen.canvas, g, this.game.ballImage, iconX - (i + 1) * 12, iconY, 12, 12, 1);
                }
            }

            int stage = this.game.turnSlot;
            // State 88 is the one openTargetSelect enters. There the cursor marks targetIndex in
            // the row given by onHeroSide: true targets enemies, false targets actors. Its y is
            // half the target's frame height plus 10 above the draw y.
            if (GameScreen.screenState == 88) {
                if (!this.game.onHeroSide) {
                    int[] size = Animation.frameSize(BattleUnit.getAnimation(this.game.actors[this.game.targetIndex].monsterId, this.game), this.game.actors[this.game.targetIndex].actionStep, this.game.actors[this.game.targetIndex].actionCounter);
                    int cursorX = leftX + 15;
                    int cursorY = leftTop + this.game.targetIndex * rowHeight + 50 - size[1] / 2 - 10;
                    MathUtil.drawRegionAt(g, 2, GameScreen.cursorImage, cursorX + shift, cursorY, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0);
                    this.game.drawUnitPanel(g, this.game.actors[this.game.targetIndex], -1);
                } else {
                    int[] size = Animation.frameSize(BattleUnit.getAnimation(this.game.enemies[this.game.targetIndex].monsterId, this.game), this.game.enemies[this.game.targetIndex].actionStep, this.game.enemies[this.game.targetIndex].actionCounter);
                    int cursorX = rightX - 15 - 20;
                    int cursorY = rightTop + this.game.targetIndex * rowHeight + 50 - size[1] / 2 - 10;
                    // The right-side cursor shifts left by 2 pixels on alternate 6-tick spans,
                    // while the left target cursor stays still.
                    MathUtil.drawRegionAt(g, 0, GameScreen.cursorImage, cursorX + shift - GameScreen.blinkTick / 6 % 2 * 2, cursorY, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0);
                    this.game.drawUnitPanel(g, this.game.enemies[this.game.targetIndex], 1);
                }
            } else {
                int side;
                BattleUnit unit;
                int[] size;
                // Otherwise the cursor marks turnSlot's unit, which must be non-null here;
                // handleKey's moves skip empty slots, and the unit panel is drawn for that unit
                // with its side value.
                if (this.game.turnSlot < GameScreen.attackMaxMan) {
                    side = -1;
                    Animation anim = BattleUnit.getAnimation(this.game.actors[this.game.turnSlot].monsterId, this.game);
                    unit = this.game.actors[this.game.turnSlot];
                    size = Animation.frameSize(anim, unit.actionStep, unit.actionCounter);
                } else {
                    side = 1;
                    Animation anim = BattleUnit.getAnimation(this.game.enemies[this.game.turnSlot - GameScreen.attackMaxMan].monsterId, this.game);
                    unit = this.game.enemies[this.game.turnSlot - GameScreen.attackMaxMan];
                    size = Animation.frameSize(anim, unit.actionStep, unit.actionCounter);
                }

                int cursorX;
                int cursorY;
                int transform;
                if (stage < GameScreen.attackMaxMan) {
                    // The turn cursor bobs by 2 pixels only while the command menu is closed. The
                    // left cursor is drawn with transform 2 and the right with transform 0.
                    cursorX = leftX + 10 + (!this.game.commandMenuOpen ? GameScreen.blinkTick / 6 % 2 * 2 : 0);
                    cursorY = leftTop + stage * rowHeight + 50 - size[1] / 2 - 10;
                    transform = 2;
                } else {
                    cursorX = rightX - 15 - 10 - (!this.game.commandMenuOpen ? GameScreen.blinkTick / 6 % 2 * 2 : 0);
                    cursorY = rightTop + (this.game.turnSlot - GameScreen.attackMaxMan) * rowHeight + 50 - size[1] / 2 - 10;
                    transform = 0;
                }

                MathUtil.drawRegionAt(g, transform, GameScreen.cursorImage, cursorX + shift, cursorY, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0);
                if (this.game.turnSlot < GameScreen.attackMaxMan && this.game.commandMenuOpen) {
                    // The card is drawn only for a left unit while its menu is open, and it shows
                    // the icon for menuCursor.
                    this.showCard(g, cursorX, cursorY, this.game.menuItems[GameScreen.menuCursor]);
                }

                this.game.drawUnitPanel(g, unit, side);
                g.setColor(color);
                // The blinking marker goes above and to the right of the cursor only while the
                // menu is closed and the left unit under it has not acted and can act.
                if (!this.game.commandMenuOpen && this.game.turnSlot < GameScreen.attackMaxMan && !this.game.actors[this.game.turnSlot].hasActed && this.canAct(this.game.actors[this.game.turnSlot])) {
                    MathUtil.drawTiledFrame(GameScreen.canvas, g, this.game.frameImage, cursorX + shift + GameScreen.cursorImage.getWidth(), cursorY - 22, 15, 32, GameScreen.blinkTick / 3 % 2);
                }

                GameScreen.drawArrows(g, true, true);
            }
        } else if (this.game.phase == 8 || this.game.phase == 9) {
            // The gradient panel covers the bottom panelHeight pixels, the same band taken out of
            // fieldHeight above for these phases.
            GameScreen.fillGradientRect(g, 0, GameScreen.canvas.getHeight() - this.game.panelHeight, GameScreen.canvas.getWidth(), this.game.panelHeight, 0, 0, 0, 0, 0, 0, 2, 2, true);
        }

    }

    /**
     * A unit whose condition kind is 2 or 4 cannot act this round. A unit with no condition
     * can always act.
     */
    boolean canAct(BattleUnit unit) {
        if (unit.condition == null) {
            return true;
        } else {
            return unit.condition.kind != 2 && unit.condition.kind != 4;
        }
    }

    /**
     * True when no non-null, living unit is still waiting to act. Units that cannot act count as
     * done, so an empty or all-null array gives true.
     */
    boolean allActed(BattleUnit[] units) {
        boolean result = true;

        for (int i = 0; i < units.length; ++i) {
            if (units[i] != null && units[i].alive && !units[i].hasActed && this.canAct(units[i])) {
                return false;
            }
        }

        return result;
    }

    /**
     * Draws the command card in the middle of the screen, with its top at (height - headerHeight -
     * 45)/2. The border grows by fifths like the swap list, the frame image appears at barSteps 5,
     * and the icon for menuCursor jitters. Nothing is drawn while state 88 is up.
     */
    void showCard(Graphics g, int x, int y, String command) {
        int left = GameScreen.canvas.getWidth() - 45 >> 1;
        int top = GameScreen.canvas.getHeight() - this.game.headerHeight - 45 >> 1;
        int jitterX = 0;
        int jitterY = 0;
        if (GameScreen.blinkTick / 3 % 2 == 0) {
            // Each axis gets a sign times randomInt(2), so the icon moves by -1, 0 or 1 pixel, and
            // only on alternate 3-tick spans.
            jitterX = (MathUtil.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * MathUtil.randomInt(GameScreen.random, 2);
            jitterY = (MathUtil.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * MathUtil.randomInt(GameScreen.random, 2);
        }

        if (GameScreen.screenState != 88) {
            GameScreen.drawBorderStrip(g, left - 2 + (50 - 50 * GameScreen.barSteps / 5) / 2, top - 2, 50 * GameScreen.barSteps / 5, 50);
            // handleKey resets barSteps to 1 on each menu move, so the card border grows again
            // after every move. Example: at barSteps 1 the strip is 10 wide and starts 20 pixels
            // in from the card's left edge.
            if (GameScreen.barSteps < 5) {
                ++GameScreen.barSteps;
            }

            if (GameScreen.barSteps == 5) {
                g.drawImage(this.game.attackFrame, left, top, 0);
            }

            MathUtil.drawTiledFrame(this.canvas, g, this.game.commandIcons, left + 9 + jitterX, top + jitterY + 9, 26, 26, GameScreen.menuCursor);
        }
    }

    /**
     * Counts the elements whose alive flag is set; every element must be a BattleUnit or the cast
     * fails.
     */
    int countAlive(Vector units) {
        int size = units.size();
        int count = 0;

        for (int i = 0; i < size; ++i) {
            if (((BattleUnit) units.elementAt(i)).alive) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Paints the field and then a header strip one font line plus 4 pixels high, with the prompt
     * centred on it, and restores the caller's color.
     */
    void paintTargetSelect(Graphics g) {
        this.paintField(g);
        int color = g.getColor();
        int width = this.canvas.getWidth();
        GameScreen.fillGradientRect(g, 0, 0, width, GameCanvas.font.getHeight() + 4, 0, 0, 0, 0, 0, 0, 2, 3, true);
        g.setColor(255, 255, 255);
        String title = "请选择目标";
        GameScreen.drawOutlinedText(g, title, (width - GameCanvas.font.stringWidth(title)) / 2, 2, 16777215, 0);
        g.setColor(color);
    }

    /**
     * Enters phase 8 with panelHeight 0; updateState grows the panel to headerHeight and then
     * calls startPlayerTurn.
     */
    void beginFadeOut() {
        this.game.phase = 8;
        this.game.panelHeight = 0;
    }

    /**
     * Returns the first slot holding a living unit that has not acted, or 0 when there is none, so
     * the slot returned may be empty or already done.
     */
    int firstAliveIndex(BattleUnit[] units) {
        int index = 0;

        for (int i = 0; i < units.length; ++i) {
            if (units[i] != null && units[i].alive && !units[i].hasActed) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * From phase 1 the change goes through phase 9, which shrinks the panel from headerHeight to 0
     * in steps of 6 before nextPhase applies. Example: headerHeight 30 takes 5 ticks. From any
     * other phase the switch is immediate.
     */
    void switchState(int nextPhase) {
        if (this.game.phase == 1) {
            this.game.phase = 9;
            this.game.panelHeight = this.game.headerHeight;
            this.game.nextPhase = nextPhase;
        } else {
            this.game.phase = nextPhase;
        }

    }

    /**
     * Called once per tick. Phase 0 slides units in, phases 8 and 9 animate the panel, and phase 2
     * resolves queued actions; after the phase work, the idle animation of every ready unit
     * advances.
     */
    void updateState() {
        if (this.game.phase != 0) {
            if (this.game.phase == 8) {
                // Example: headerHeight 40 takes 7 ticks, going 6, 12, ... 42, which is clamped to
                // 40 before the player turn starts.
                this.game.panelHeight += 6;
                if (this.game.panelHeight >= this.game.headerHeight) {
                    this.game.panelHeight = this.game.headerHeight;
                    this.startPlayerTurn();
                }
            } else if (this.game.phase == 9) {
                this.game.panelHeight -= 6;
                if (this.game.panelHeight <= 0) {
                    this.game.panelHeight = 0;
                    this.game.phase = this.game.nextPhase;
                }
            } else if (this.game.phase == 2) {
                int pending = this.game.actionQueue.size();
                // The queue moves only while each active unit is absent or in state 0 and every
                // card is in state 0 or 8, so an attack or slide finishes before the next entry
                // starts.
                if ((this.game.activeHero == null || this.game.activeHero.state == 0) && (this.game.activeEnemy == null || this.game.activeEnemy.state == 0) && this.allIdle(this.game.cards) && this.game.phase == 2) {
                    if (pending > 0) {
                        // idleTime counts down between entries and is reset to 15 after each
                        // dequeue, so consecutive actions are at least 15 idle ticks apart. The
                        // first wait uses whatever idleTime already held.
                        --this.game.idleTime;
                        if (this.game.idleTime <= 0) {
                            this.game.idleTime = 15;
                            BattleAction action = (BattleAction) this.game.actionQueue.elementAt(0);
                            this.game.actionQueue.removeElementAt(0);
                            BattleUnit actor = action.sourceUnit;
                            // Type 1 starts an attack with the stored damage, which planAttack and
                            // planCounter keep negative. Type 7 is a swap. Other types are removed
                            // from the queue without effect.
                            switch (action.actionType) {
                                case 1:
                                    BattleUnit.startAction(actor, action.damage, action.critical, action.side);
                                    if (action.critical) {
                                        this.game.showNotice(String.valueOf(this.game.cardName(actor, true)).concat(" 爆击！"));
                                        break;
                                    } else {
                                        this.game.showNotice(String.valueOf(this.game.cardName(actor, true)).concat(" 进行攻击！"));
                                        break;
                                    }
                                case 7:
                                    // A unit flagged dead only has the flag cleared and does not
                                    // slide out. Either way it becomes the active unit for its
                                    // side, and targetUnit, which is null when queueAction found
                                    // no reserve, becomes the replacement that replaceFallen
                                    // installs.
                                    if (actor.dead) {
                                        actor.dead = false;
                                    } else {
                                        BattleUnit.startSlideOut(actor, action.side);
                                    }

                                    if (action.side == -1) {
                                        this.game.activeHero = action.sourceUnit;
                                        this.game.heroReplacement = action.targetUnit;
                                    } else if (action.side == 1) {
                                        this.game.activeEnemy = action.sourceUnit;
                                        this.game.enemyReplacement = action.targetUnit;
                                    }
                                    break;
                            }
                        }
                    } else if (pending == 0) {
                        // With the queue empty and no result yet, cards are dropped and
                        // settleRound runs. When it returns false, the fade-out leads back into
                        // the player turn.
                        if (this.game.resultCode == 0) {
                            this.game.cards = null;
                            if (this.settleRound()) {
                                return;
                            }
                            this.beginFadeOut();
                            return;
                        } else if (this.game.resultCode == 1) {
                            this.game.showBattleVictory();
                        } else if (this.game.resultCode == -1) {
                            this.game.showBattleDefeat();
                        }
                    }
                }

                // Each unit is updated at most once per tick: the enemy is skipped when it is the
                // same object as the hero, and cards skip both active units.
                if (this.game.activeHero != null) {
                    BattleUnit.updateState(this.game.activeHero);
                }

                if (this.game.activeEnemy != null && this.game.activeHero != this.game.activeEnemy) {
                    BattleUnit.updateState(this.game.activeEnemy);
                }

                if (this.game.cards != null) {
                    for (int i = 0; i < this.game.cards.length; ++i) {
                        if (this.game.cards[i] != null && this.game.cards[i] != this.game.activeHero && this.game.cards[i] != this.game.activeEnemy) {
                            BattleUnit.updateState(this.game.cards[i]);
                        }
                    }
                }

                // replaceFallen runs before the win checks, so a reserve that has just entered
                // counts as living. The enemy check runs last, so when both sides are empty
                // resultCode ends as 1.
                this.replaceFallen();
                if (!this.game.hasLivingUnit(true)) {
                    this.game.resultCode = -1;
                }

                if (!this.game.hasLivingUnit(false)) {
                    this.game.resultCode = 1;
                }
            }
        } else {
            // Slide the units in, right side first, then the left side
            int done = 1;
            int step = 10;

            // Only one slot moves per tick: the first nonzero entry drops by 10, is clamped at 0
            // and the loop stops. Example: a slide of 25 takes three ticks, going 15, 5, 0.
            for (int i = 0; i < this.game.enemySlideX.length; ++i) {
                if (this.game.enemySlideX[i] != 0) {
                    done = 0;
                    this.game.enemySlideX[i] -= step;
                    if (this.game.enemySlideX[i] < 0) {
                        this.game.enemySlideX[i] = 0;
                    }
                    break;
                }
            }

            // done is still 1 only when every right slide is already 0, so the left row starts
            // moving only after the right row has arrived.
            if (done != 0) {
                done = 1;

                for (int i = 0; i < this.game.heroSlideX.length; ++i) {
                    if (this.game.heroSlideX[i] != 0) {
                        done = 0;
                        this.game.heroSlideX[i] -= step;
                        if (this.game.heroSlideX[i] < 0) {
                            this.game.heroSlideX[i] = 0;
                        }
                        break;
                    }
                }

                // Once both arrays are all zero, phase 8 begins.
                if (done != 0) {
                    this.beginFadeOut();
                }
            }
        }

        // Runs every tick in every phase. Each idle unit that has not acted and can act steps
        // through its current actionStep's frames every 6 ticks. The bound check keeps the
        // frameLists index in range. Example: with 4 frames and blinkTick 30, the counter is
        // 30/6%4 = 1.
        for (int i = 0; i < this.game.actors.length; ++i) {
            if (this.game.actors[i] != null && this.game.actors[i].state == 0 && !this.game.actors[i].hasActed && this.game.actors[i].state == 0 && this.canAct(this.game.actors[i]) && this.game.actors[i].actionStep < BattleUnit.getAnimation(this.game.actors[i].monsterId, this.game).frameLists.length) {
                this.game.actors[i].actionCounter = GameScreen.blinkTick / 6 % BattleUnit.getAnimation(this.game.actors[i].monsterId, this.game).frameLists[this.game.actors[i].actionStep].length;
            }
        }

        for (int i = 0; i < this.game.enemies.length; ++i) {
            if (this.game.enemies[i] != null && this.game.enemies[i].state == 0 && !this.game.enemies[i].hasActed && this.game.enemies[i].state == 0 && this.canAct(this.game.enemies[i]) && this.game.enemies[i].actionStep < BattleUnit.getAnimation(this.game.enemies[i].monsterId, this.game).frameLists.length) {
                this.game.enemies[i].actionCounter = GameScreen.blinkTick / 6 % BattleUnit.getAnimation(this.game.enemies[i].monsterId, this.game).frameLists[this.game.enemies[i].actionStep].length;
            }
        }

    }

    /**
     * Puts the cursor on the first ready left unit and clears the selection and menu left over
     * from the last turn.
     */
    void startPlayerTurn() {
        this.game.phase = 1;
        this.game.turnSlot = this.firstAliveIndex(this.game.actors);
        this.clearSelection();
    }

    /**
     * menuItems order matters. handleKey's cursor moves skip index 1 and indices 3 and 4, so by
     * moving only entries 0, 2, 5 and 6 can be reached, and handleMenuCommand matches the labels
     * by text.
     */
    void selectActor(BattleUnit unit) {
        this.game.activeHero = unit;
        BattleUnit.resetAction(this.game.activeHero);
        this.game.commandMenuOpen = true;
        this.game.menuItems = new String[]{"普通攻击", "特技攻击", "物品行囊", "武将替换", "人物状态", "逃跑", "灭"};
        GameScreen.menuCursor = 0;
    }

    void clearSelection() {
        this.game.activeHero = null;
        this.game.activeEnemy = null;
        this.game.commandMenuOpen = false;
        this.game.menuItems = null;
    }

    /**
     * Each term adds blinkTick/2%2, which is 0 or 1, so the values move on alternate pairs of
     * ticks. shakeY wraps back to -60 once it climbs to 0.
     */
    void tickTimers() {
        this.game.shakeOffset -= GameScreen.blinkTick / 2 % 2;
        this.game.hits += GameScreen.blinkTick / 2 % 2;
        this.game.shakeY += GameScreen.blinkTick / 2 % 2;
        if (this.game.shakeY >= 0) {
            this.game.shakeY = -60;
        }

        ++this.game.captureTimer;
        // beginCapture resets captureTimer, and the outcome applies once, on the tick it reaches
        // 132. A success strips equipment, recalculates stats and moves the enemy from
        // battleEnemies into units, unless units already holds 1000 or more.
        if (this.game.captureTimer == 132) {
            this.showResult();
            if (this.game.playerControlled) {
                if (this.game.units.size() >= 1000) {
                    GameScreen.showMessage("身上武将数量已满，无法增加新武将", null);
                } else {
                    GameScreen.screenState = 35;
                    this.game.activeEnemy.equipped = null;

                    for (int i = 0; i < this.game.activeEnemy.equips.length; ++i) {
                        this.game.activeEnemy.equips[i] = null;
                    }

                    BattleUnit.recalcStats(this.game.activeEnemy);
                    this.game.units.addElement(this.game.activeEnemy);
                    this.game.battleEnemies.removeElement(this.game.activeEnemy);
                    GameScreen.showConfirm("控制成功，是否要为你的新伙伴取名字？");
                }
            } else {
                Chest.finish();
            }
        }

    }

    /**
     * Returns the first living list entry that is neither excluded unit, or null when there is
     * none. A null exclude matches no element.
     */
    BattleUnit pickReserve(Vector units, BattleUnit exclude1, BattleUnit exclude2) {
        int size = units.size();

        for (int i = 0; i < size; ++i) {
            BattleUnit unit = (BattleUnit) units.elementAt(i);
            if (unit.alive && unit != exclude1 && unit != exclude2) {
                return unit;
            }
        }

        return null;
    }

    /**
     * activeEnemy is cleared before the pick. When no other living bench unit is left, the battle
     * counts as won; otherwise the new enemy slides in from the right.
     */
    void selectNextActor() {
        BattleUnit current = this.game.activeEnemy;
        this.game.activeEnemy = null;
        this.game.activeEnemy = this.pickReserve(this.game.battleEnemies, current, null);
        if (this.game.activeEnemy == null) {
            this.game.showBattleVictory();
        } else {
            BattleUnit.startSlideIn(this.game.activeEnemy, 1);
            this.showResult();
        }

    }

    /**
     * Acts only in phase 1 while active is true. With the menu closed, the keys move turnSlot over
     * both rows or select the unit; with it open, they move menuCursor or run the chosen command.
     */
    void handleKey(int key) {
        int offset = 0;
        BattleUnit[] row = null;
        if (this.game.phase == 1 && this.game.active) {
            if (!this.game.commandMenuOpen) {
                switch (key) {
                    case KeyCodes.KEY_RIGHT_SOFT:
                        Chest.close(this.game);
                        break;
                    case KeyCodes.KEY_LEFT_SOFT:
                    case KeyCodes.KEY_FIRE:
                    case KeyCodes.KEY_5:
                        // The unit is selected only when it is on the left, has not acted and can
                        // act; then control falls through to default.
                        if (this.game.turnSlot < GameScreen.attackMaxMan && !this.game.actors[this.game.turnSlot].hasActed && this.canAct(this.game.actors[this.game.turnSlot])) {
                            this.selectActor(this.game.actors[this.game.turnSlot]);
                        }
                    default:
                        break;
                    case KeyCodes.KEY_RIGHT:
                    case KeyCodes.KEY_6:
                        // The cursor jumps to the same index in the enemy row. If that slot is
                        // empty, the recursive KEY_DOWN walks on to the next filled enemy slot.
                        if (this.game.turnSlot < GameScreen.attackMaxMan) {
                            this.game.turnSlot += GameScreen.attackMaxMan;
                            if (this.game.enemies[this.game.turnSlot - GameScreen.attackMaxMan] == null) {
                                this.handleKey(KeyCodes.KEY_DOWN);
                            }
                        }
                        break;
                    case KeyCodes.KEY_LEFT:
                    case KeyCodes.KEY_4:
                        if (this.game.turnSlot >= GameScreen.attackMaxMan) {
                            this.game.turnSlot -= GameScreen.attackMaxMan;
                            if (this.game.actors[this.game.turnSlot] == null) {
                                this.handleKey(KeyCodes.KEY_DOWN);
                            }
                        }
                        break;
                    // turnSlot is made row-relative by removing offset, stepped with wraparound,
                    // walked past empty slots and then made absolute again. Example: with
                    // attackMaxMan 3 and turnSlot 5, it becomes 2, then 3, which wraps to 0, and
                    // then 1 if enemies[0] is empty.
                    case KeyCodes.KEY_DOWN:
                    case KeyCodes.KEY_8:
                        if (this.game.turnSlot >= GameScreen.attackMaxMan) {
                            offset = GameScreen.attackMaxMan;
                        }

                        this.game.turnSlot -= offset;
                        ++this.game.turnSlot;
                        if (this.game.turnSlot >= GameScreen.attackMaxMan) {
                            this.game.turnSlot = 0;
                        }

                        if (offset > 0) {
                            row = this.game.enemies;
                        } else {
                            row = this.game.actors;
                        }

                        // The row must hold at least one unit, or this walk never ends.
                        while (row[this.game.turnSlot] == null) {
                            ++this.game.turnSlot;
                            if (this.game.turnSlot >= GameScreen.attackMaxMan) {
                                this.game.turnSlot = 0;
                            }
                        }

                        this.game.turnSlot += offset;
                        break;
                    case KeyCodes.KEY_UP:
                    case KeyCodes.KEY_2:
                        if (this.game.turnSlot >= GameScreen.attackMaxMan) {
                            offset = GameScreen.attackMaxMan;
                        }

                        this.game.turnSlot -= offset;
                        --this.game.turnSlot;
                        if (this.game.turnSlot < 0) {
                            this.game.turnSlot = GameScreen.attackMaxMan - 1;
                        }

                        if (offset > 0) {
                            row = this.game.enemies;
                        } else {
                            row = this.game.actors;
                        }

                        while (row[this.game.turnSlot] == null) {
                            --this.game.turnSlot;
                            if (this.game.turnSlot < 0) {
                                this.game.turnSlot = GameScreen.attackMaxMan - 1;
                            }
                        }

                        this.game.turnSlot += offset;
                }
            } else {
                switch (key) {
                    // Closes the menu and returns to moving turnSlot, then falls through to
                    // default.
                    case KeyCodes.KEY_RIGHT_SOFT:
                        this.clearSelection();
                    default:
                        break;
                    case KeyCodes.KEY_LEFT_SOFT:
                    case KeyCodes.KEY_FIRE:
                    case KeyCodes.KEY_5:
                        this.handleMenuCommand(this.game.menuItems[GameScreen.menuCursor]);
                        break;
                    case KeyCodes.KEY_RIGHT:
                    case KeyCodes.KEY_DOWN:
                    case KeyCodes.KEY_6:
                    case KeyCodes.KEY_8:
                        // Forward moves skip 1 and jump from 3 to 5. Example: 0 goes to 2, 2 to 5,
                        // 5 to 6, and 6 wraps to 0. Backward moves mirror this: 5 goes to 2, 2 to
                        // 0, and 0 wraps to 6.
                        ++GameScreen.menuCursor;
                        if (GameScreen.menuCursor == 1) {
                            ++GameScreen.menuCursor;
                        } else if (GameScreen.menuCursor == 3) {
                            GameScreen.menuCursor += 2;
                        }

                        if (GameScreen.menuCursor >= this.game.menuItems.length) {
                            GameScreen.menuCursor = 0;
                        }

                        // Restarting barSteps makes showCard grow its border again for the new
                        // icon.
                        GameScreen.barSteps = 1;
                        break;
                    case KeyCodes.KEY_LEFT:
                    case KeyCodes.KEY_UP:
                    case KeyCodes.KEY_2:
                    case KeyCodes.KEY_4:
                        --GameScreen.menuCursor;
                        if (GameScreen.menuCursor == 1) {
                            --GameScreen.menuCursor;
                        } else if (GameScreen.menuCursor == 4) {
                            GameScreen.menuCursor -= 2;
                        }

                        if (GameScreen.menuCursor < 0) {
                            GameScreen.menuCursor = this.game.menuItems.length - 1;
                        }

                        GameScreen.barSteps = 1;
                }
            }
        }

    }

    void openTargetSelect(int mode, boolean onHeroSide) {
        this.game.onHeroSide = onHeroSide;
        this.game.targetMode = mode;
        String entry = String.valueOf(GameScreen.screenState).concat("@0");
        GameScreen.stateStack.addElement(entry);
        GameScreen.screenState = 88;
        this.game.targetIndex = 0;
        if (this.game.onHeroSide) {
            while (this.game.enemies[this.game.targetIndex] == null) {
                ++this.game.targetIndex;
            }
        } else {
            while (this.game.actors[this.game.targetIndex] == null) {
                ++this.game.targetIndex;
            }
        }

    }

    /**
     * Requires enterAnimation to have loaded animation. Each frame the field is covered with black
     * or white at random, and the animation's first sequence is drawn at the screen centre.
     */
    void paintOverlay(Graphics g) {
        this.paintField(g);
        int color = g.getColor();
        switch (MathUtil.randomInt(GameScreen.random, 2)) {
            case 0:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                Animation.drawFrame(this.animation, g, this.canvas.getWidth() >> 1, this.canvas.getHeight() >> 1, 0, this.frame % Animation.frameCount(this.animation, 0), false);
                break;
            case 1:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                Animation.drawFrame(this.animation, g, this.canvas.getWidth() >> 1, this.canvas.getHeight() >> 1, 0, this.frame % Animation.frameCount(this.animation, 0), false);
        }

        g.setColor(color);
    }

    /**
     * Ends after three full loops. Example: 8 frames in sequence 0 take 24 calls, after which the
     * animation is released, the state is popped and victory is shown.
     */
    void advanceFrame() {
        ++this.frame;
        if (this.frame >= Animation.frameCount(this.animation, 0) * 3) {
            Animation.release(this.animation);
            GameScreen.popState();
            this.game.showBattleVictory();
        }

    }

    /**
     * Loads the overlay animation resource, restarts the frame counter and pushes the current
     * state before entering state 103.
     */
    void enterAnimation() {
        this.animation = new Animation("/daoguang.ani");
        this.frame = 0;
        String entry = String.valueOf(GameScreen.screenState).concat("@0");
        GameScreen.stateStack.addElement(entry);
        GameScreen.screenState = 103;
    }

    /**
     * Dispatches on the label text, so the labels must match selectActor's menuItems exactly. The
     * escape entry needs two passes: the first shows a confirmation, and a later call made while
     * GameScreen.confirmPending is set runs tryEscape.
     */
    void handleMenuCommand(String command) {
        if (command.equals("灭")) {
            Chest.destroy(this.game);
        } else if (command.equals("普通攻击")) {
            this.openTargetSelect(0, true);
        } else if (command.equals("逃跑")) {
            if (!GameScreen.confirmPending) {
                GameScreen.showConfirm("是否确定逃跑？");
            } else {
                GameScreen.confirmPending = false;
                this.tryEscape();
            }
        } else if (command.equals("特技攻击")) {
            if (this.game.activeHero.skillCount <= 0) {
                GameScreen.showMessage("目前暂无特技", null);
            } else {
                this.openSkillSelect();
            }
        } else if (command.equals("物品行囊")) {
            // The bag's unit menu reuses and clears menuItems, so the command menu closes first.
            this.clearSelection();
            this.game.openStorage();
        } else if (command.equals("武将替换")) {
            this.openSwapList();
        }

    }

    /**
     * Picks the target row from onHeroSide as openTargetSelect did; the cursor wraps within
     * attackMaxMan slots and walks past empty ones, so the row must hold at least that many
     * entries.
     */
    void handleTargetKey(int key) {
        BattleUnit[] row;
        if (this.game.onHeroSide) {
            row = this.game.enemies;
        } else {
            row = this.game.actors;
        }

        switch (key) {
            case KeyCodes.KEY_RIGHT_SOFT:
                // Cancelling pops back to the state openTargetSelect pushed, and targetIndex is
                // left as it was.
                GameScreen.popState();
                break;
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_5:
                // With mode 0 (plain attack), the pick closes the target screen, starts resolution
                // through switchState, and plans the hits. Mode 1 (a capture item from the bag)
                // spends one of the item and tries to take the unit picked.
                this.game.activeEnemy = row[this.game.targetIndex];
                switch (this.game.targetMode) {
                    case 0:
                        // The target state is popped before the phase switch, and resolveRound
                        // reads the activeEnemy set just above.
                        GameScreen.popState();
                        this.switchState(2);
                        this.resolveRound();
                        break;
                    case 1:
                        GameScreen.popState();
                        // The item comes from the bag menu's current selection; wearDown runs
                        // before the roll, so the item is spent whether or not the capture
                        // succeeds.
                        Item item = this.game.menu.selected;
                        this.game.wearDown(item);
                        this.beginCapture(this.rollCapture(item, this.game.activeEnemy));
                    default:
                        break;
                }
            default:
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_8:
                // Each move wraps at attackMaxMan and keeps stepping until it lands on a non-null
                // slot of the row.
                ++this.game.targetIndex;
                if (this.game.targetIndex >= GameScreen.attackMaxMan) {
                    this.game.targetIndex = 0;
                }

                while (row[this.game.targetIndex] == null) {
                    ++this.game.targetIndex;
                    if (this.game.targetIndex >= GameScreen.attackMaxMan) {
                        this.game.targetIndex = 0;
                    }
                }
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_2:
                --this.game.targetIndex;
                if (this.game.targetIndex < 0) {
                    this.game.targetIndex = GameScreen.attackMaxMan - 1;
                }

                while (row[this.game.targetIndex] == null) {
                    --this.game.targetIndex;
                    if (this.game.targetIndex < 0) {
                        this.game.targetIndex = GameScreen.attackMaxMan - 1;
                    }
                }
        }

    }

    public boolean rollCapture(Item item, BattleUnit unit) {
        int chance = 30;
        int rank = BattleUnit.getLevel(unit.monsterId, this.game);
        // Ids 160 to 163 add 0, 16, 32 or 48 before rank*16 is subtracted. Any other id skips both
        // steps, so rank then has no effect on the chance.
        switch (item.id) {
            case 160:
                chance -= rank * 16;
                break;
            case 161:
                chance += 16;
                chance -= rank * 16;
                break;
            case 162:
                chance += 32;
                chance -= rank * 16;
                break;
            case 163:
                chance += 48;
                chance -= rank * 16;
                break;
            default:
                break;
        }

        chance += 30;
        // Every 10% of hp the unit has left cuts the chance by 3 points, using integer steps.
        // Example: item type 161 at rank 0 gives 30+16+30 = 76; at 55% hp, 55/10*3 = 15, so 61.
        // The result is clamped to 2..98, so a roll of 0..99 always has some chance either way.
        int result = chance - unit.hp * 100 / unit.hpCap / 10 * 3;
        if (result <= 0) {
            result = 2;
        } else if (result >= 100) {
            result = 98;
        }

        // A unit whose level is over 50 and whose hp is above two thirds of its cap is forced
        // down to a 3-point chance, no matter the item.
        if (unit.level > 50 && unit.hp > unit.hpCap / 3 * 2) {
            result = 3;
        }

        // A roll of 0..99 that is at most result succeeds, which gives result+1 chances in 100; a
        // result of 61 succeeds 62 times in 100.
        return MathUtil.randomInt(GameScreen.random, 100) <= result;
    }

    /**
     * Does nothing when battleHeroes is empty. Otherwise it pushes the state, resets the list
     * cursor to 0 and barSteps to 1 for the grow-in, and enters state 17.
     */
    void openSwapList() {
        if (this.game.battleHeroes.size() > 0) {
            this.game.cursor = 0;
            String entry = String.valueOf(GameScreen.screenState).concat("@0");
            GameScreen.stateStack.addElement(entry);
            GameScreen.screenState = 17;
            GameScreen.barSteps = 1;
        }

    }

    /**
     * Reads turnSlot as a command index from 0 to 5; any other value does nothing. Index 0 starts
     * the fade-out and resolves a round against activeEnemy, which must already be set.
     */
    void executeAction() {
        switch (this.game.turnSlot) {
            case 0:
                this.beginFadeOut();
                this.resolveRound();
                break;
            case 1:
                if (this.game.activeHero.skillCount <= 0) {
                    GameScreen.showMessage("目前暂无特技", null);
                    return;
                }

                this.openSkillSelect();
                break;
            case 2:
                this.game.openStorage();
                break;
            case 3:
                this.openSwapList();
                break;
            case 4:
                if (!GameScreen.confirmPending) {
                    GameScreen.showConfirm("是否确定逃跑？");
                } else {
                    GameScreen.confirmPending = false;
                    this.tryEscape();
                }
                break;
            case 5:
                // Opens the bag on category 1 and goes straight into its list, but only when that
                // category's bucket holds at least one entry.
                this.game.openStorage();
                this.game.menu.categoryCursor = 1;
                int code = this.game.menu.categoryIds[this.game.menu.categoryCursor];
                Vector units = this.game.getBucket(code);
                if (units == null || units.size() <= 0) {
                    return;
                }

                this.game.menu.subState = 1;
                this.game.menu.listCursor = 0;
        }

    }

    /**
     * Units that canFight get an extra first option for the swap. menuPage indexes this array, and
     * confirmMenu matches the options by text.
     */
    void openStatusMenu() {
        String entry = String.valueOf(GameScreen.screenState).concat("@0");
        GameScreen.stateStack.addElement(entry);
        GameScreen.screenState = 18;
        GameScreen.menuPage = 0;
        if (this.game.canFight((BattleUnit) this.game.battleHeroes.elementAt(this.game.cursor))) {
            this.game.menuOptions = new String[3];
            this.game.menuOptions[0] = "更换出战";
            this.game.menuOptions[1] = "状态属性";
            this.game.menuOptions[2] = "取消";
        } else {
            this.game.menuOptions = new String[2];
            this.game.menuOptions[0] = "状态属性";
            this.game.menuOptions[1] = "取消";
        }

    }

    /**
     * Clears TitleScreen.scrollLines, pushes the state, resets the cursor and restarts the grow-in
     * before entering state 19.
     */
    void openSkillSelect() {
        this.game.cursor = 0;
        String entry = String.valueOf(GameScreen.screenState).concat("@0");
        GameScreen.stateStack.addElement(entry);
        TitleScreen.scrollLines = null;
        GameScreen.screenState = 19;
        GameScreen.barSteps = 1;
    }

    int getModifier(int targetRank, int attackerRank) {
        return 0;
    }

    // Returns {damage, 1 if critical}
    int[] computeDamage(int atk, int def, int agi, int crit, int intellect, int rank, int targetAtk, int targetDef, int targetAgi, int targetCrit, int targetIntellect, int targetRank) {
        int[] result = new int[2];
        // The dodge chance is half of (target agi - attacker def) + (target crit - attacker agi),
        // capped at 50. It is rolled only when positive. Example: (80-40 + 60-30)/2 = 35, so a
        // roll of 0..35 out of 0..99 dodges and returns 0 damage.
        int dodge = (targetAgi - def + (targetCrit - agi)) / 2;
        if (dodge > 0) {
            if (dodge >= 50) {
                dodge = 50;
            }

            if (MathUtil.randomInt(GameScreen.random, 100) <= dodge) {
                result[0] = 0;
                return result;
            }
        }

        int modifier = this.getModifier(targetRank, rank);
        // Defense is the target's def plus half its atk. Example: def 50 and atk 60 give 80.
        int defense = targetDef + targetAtk / 2;
        if (modifier == 1) {
            defense += defense / 3;
        } else if (modifier == -1) {
            defense -= defense / 3;
        }

        // base is atk plus a third of atk, less defense. Below 40 the stats are ignored: the hit
        // deals 30 plus randomInt(30) and cannot crit. Example: atk 120 against defense 80 gives
        // base 80, and damage 80 plus randomInt(26).
        int base = atk + atk / 3 - defense;
        if (base < 40) {
            int minimum = 30;
            result[0] = minimum + MathUtil.randomInt(GameScreen.random, minimum);
            return result;
        } else {
            int damage = base + MathUtil.randomInt(GameScreen.random, base / 3);
            // critChance becomes 60 only when the attacker's agi beats the target's crit by more
            // than 60, and is 10 otherwise. A crit doubles the damage and sets result[1] to 1.
            int diff = agi - targetCrit;
            int critChance = 10;
            if (diff < 10) {
                critChance = 10;
            } else if (diff > 60) {
                critChance = 60;
            }

            if (MathUtil.randomInt(GameScreen.random, 100) <= critChance) {
                damage *= 2;
                result[1] = 1;
            }

            result[0] = damage;
            return result;
        }
    }

    /**
     * Queues a type-7 swap for actor; side -1 draws the reserve from the left bench, and any other
     * side from the right. The action is queued even when no reserve is found, and its targetUnit
     * then stays null. The return value says whether a reserve was found.
     */
    boolean queueAction(int side, BattleUnit actor) {
        BattleAction action = new BattleAction();
        if (side == -1) {
            BattleUnit reserve = this.game.findReadyUnit(this.game.battleHeroes, this.game.actors, this.game.actionQueue);
            action.actionType = 7;
            action.side = side;
            action.targetInfo = -1;
            action.turnDelay = -1;
            action.sourceUnit = actor;
            this.game.actionQueue.addElement(action);
            if (reserve != null) {
                action.targetUnit = reserve;
                return true;
            }
            return false;
        } else {
            BattleUnit reserve = this.game.findReadyUnit(this.game.battleEnemies, this.game.enemies, this.game.actionQueue);
            action.actionType = 7;
            action.side = side;
            action.targetInfo = -1;
            action.turnDelay = -1;
            action.sourceUnit = actor;
            this.game.actionQueue.addElement(action);
            if (reserve != null) {
                action.targetUnit = reserve;
                return true;
            }
            return false;
        }
    }

    /**
     * Confirm keys clear the pending confirmation and set the canvas's pendingAction to 9; other
     * keys are ignored.
     */
    void onHighlight(int key) {
        switch (key) {
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_5:
                GameScreen.confirmPending = false;
                this.canvas.pendingAction = 9;
                break;
            default:
                break;
        }
    }

    /**
     * Resets captureTimer so tickTimers applies the outcome at 132. repaint followed by
     * serviceRepaints puts state 34 on screen before the message is shown, and the fade-out then
     * begins.
     */
    void beginCapture(boolean playerControlled) {
        this.game.captureTimer = 0;
        this.game.playerControlled = playerControlled;
        GameScreen.screenState = 34;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        GameScreen.showMessage("开始控制", null);
        this.beginFadeOut();
    }

    /**
     * Only sets screenState to 16; tickTimers and selectNextActor call it.
     */
    void showResult() {
        GameScreen.screenState = 16;
    }

    /**
     * The new form is the next monster id. Its level is reset to 1 and its expToNext recomputed
     * before the next form is preloaded.
     */
    void evolveActor() {
        GameScreen.popState();
        int oldId = this.game.chosenUnit.monsterId;
        int newId = oldId + 1;
        this.game.chosenUnit.monsterId = newId;
        this.game.chosenUnit.level = 1;
        this.game.chosenUnit.expToNext = this.game.computePower(this.game.chosenUnit, this.game.chosenUnit.level);
        // The new form's animation is loaded before the old form's cache is released, and the name
        // lookups below use the ids only.
        BattleUnit.getAnimation(newId, this.game);
        BattleUnit.releaseCache(oldId);
        this.game.chosenUnit = null;
        System.gc();
        GameScreen.showMessage(String.valueOf((new StringBuffer(String.valueOf(BattleUnit.getMonsterName(oldId, this.game)))).append(" 已经进化成 ").append(BattleUnit.getMonsterName(newId, this.game))), null);
    }

    /**
     * Evolution fires on the call that takes evolveTicks to 100; evolveTicks is not reset here.
     */
    void tryEvolve() {
        this.game.evolveTicks++;
        if (this.game.evolveTicks > 99) {
            this.evolveActor();
        }
    }

    /**
     * expGains holds {index in battleHeroes, exp} pairs. Repeated calls for the same unit add
     * to one entry instead of creating another.
     */
    void queueExp(BattleUnit unit, int exp) {
        int size = this.game.expGains.size();
        // indexOf gives -1 for a unit not in battleHeroes, and all such gains add up under the
        // single key -1.
        int index = this.game.battleHeroes.indexOf(unit);

        for (int i = 0; i < size; ++i) {
            int[] entry = (int[]) this.game.expGains.elementAt(i);
            if (entry[0] == index) {
                entry[1] += exp;
                return;
            }
        }

        int[] entry = new int[2];
        entry[0] = index;
        entry[1] = exp;
        this.game.expGains.addElement(entry);
    }

    /**
     * Plans the left hero's strike on activeEnemy. The damage is queued as a negative value, and
     * the derived exp is recorded for the attacker with queueExp.
     */
    BattleAction planAttack(int hp, int atk, int def, int agi, int crit, int intellect, int rank) {
        int attackerAtk = this.game.activeHero.atk;
        int attackerDef = this.game.activeHero.def;
        // The attacker's agiBase is used, not a current agi value, and the same holds for the
        // target values resolveRound passes.
        int attackerAgi = this.game.activeHero.agiBase;
        int attackerIntellect = this.game.activeHero.intellect;
        int[] result = this.computeDamage(attackerAtk, attackerDef, attackerAgi, this.game.activeHero.crit, attackerIntellect, BattleUnit.getRank(this.game.activeHero.monsterId, this.game), atk, def, agi, crit, intellect, BattleUnit.getRank(this.game.activeEnemy.monsterId, this.game));
        BattleAction action = new BattleAction();
        action.actionType = 1;
        action.critical = result[1] != 0;
        action.side = -1;
        action.damage = -1 * result[0];
        action.targetInfo = -1;
        action.turnDelay = -1;
        action.sourceUnit = this.game.activeHero;
        this.game.actionQueue.addElement(action);
        // Exp is worked out from the raw damage, so a dodged hit passes 0 damage to calcExpGain.
        this.queueExp(this.game.activeHero, this.game.calcExpGain(this.game.activeHero, result[0], this.game.activeEnemy));
        return action;
    }

    /**
     * Returns a compact array of the non-null slots in slot order, from enemies when enemySide is
     * true and from actors otherwise.
     */
    BattleUnit[] collectUnits(boolean enemySide) {
        BattleUnit[] units;
        if (enemySide) {
            Vector list = new Vector();

            for (int i = 0; i < this.game.enemies.length; ++i) {
                if (this.game.enemies[i] != null) {
                    list.addElement(this.game.enemies[i]);
                }
            }

            int size = list.size();
            units = new BattleUnit[size];

            for (int i = 0; i < size; ++i) {
                units[i] = (BattleUnit) list.elementAt(i);
            }

            list.removeAllElements();
        } else {
            Vector list = new Vector();

            for (int i = 0; i < this.game.actors.length; ++i) {
                if (this.game.actors[i] != null) {
                    list.addElement(this.game.actors[i]);
                }
            }

            int size = list.size();
            units = new BattleUnit[size];

            for (int i = 0; i < size; ++i) {
                units[i] = (BattleUnit) list.elementAt(i);
            }

            list.removeAllElements();
        }

        return units;
    }

    BattleAction planCounter(int hp, int atk, int def, int agi, int crit, int intellect, int rank) {
        int attackerAtk = this.game.activeEnemy.atk;
        int attackerDef = this.game.activeEnemy.def;
        int attackerAgi = this.game.activeEnemy.agiBase;
        int attackerCrit = this.game.activeEnemy.crit;
        int attackerIntellect = this.game.activeEnemy.intellect;
        BattleAction action = new BattleAction();
        // The counter-attack chance is 50 plus (atk - intellect)/5, clamped to 20..75. Example: atk 200,
        // intellect 50 gives 80, which clamps to 75. With no skills the unit always attacks. When
        // it does not attack, the returned action stays empty and nothing is queued.
        int chance = 50 + (attackerAtk - attackerIntellect) / 5;
        if (chance < 20) {
            chance = 20;
        } else if (chance > 75) {
            chance = 75;
        }

        int attack;
        // randomInt(100) + 1 runs from 1 to 100, so the attack happens chance - 1 times in 100; 74
        // times at chance 75.
        if (MathUtil.randomInt(GameScreen.random, 100) + 1 < chance) {
            attack = 1;
        } else {
            attack = 0;
        }

        if (this.game.activeEnemy.skillCount <= 0) {
            attack = 1;
        }

        if (attack != 0) {
            // The right unit is the attacker here, and the defender's stats come from the
            // parameters, paired with activeHero's rank.
            int[] result = this.computeDamage(attackerAtk, attackerDef, attackerAgi, attackerCrit, attackerIntellect, BattleUnit.getRank(this.game.activeEnemy.monsterId, this.game), atk, def, agi, crit, intellect, BattleUnit.getRank(this.game.activeHero.monsterId, this.game));
            int damage = result[0];
            action.critical = result[1] != 0;
            action.actionType = 1;
            action.side = 1;
            action.damage = -1 * damage;
            action.targetInfo = -1;
            action.turnDelay = -1;
            action.sourceUnit = this.game.activeEnemy;
            this.game.actionQueue.addElement(action);
        }

        return action;
    }

    /**
     * Plans the hero's hit on activeEnemy and adds the negative damage to the enemy's current hp
     * to predict a fall. Example: hp 50 with damage -70 gives -20, so a swap for the enemy is
     * queued at once, behind the attack.
     */
    void resolveRound() {
        int targetHp = this.game.activeEnemy.hp;
        int targetAtk = this.game.activeEnemy.atk;
        int targetDef = this.game.activeEnemy.def;
        int targetCrit = this.game.activeEnemy.crit;
        int remaining = targetHp + this.planAttack(targetHp, targetAtk, targetDef, this.game.activeEnemy.agiBase, targetCrit, this.game.activeEnemy.intellect, BattleUnit.getRank(this.game.activeEnemy.monsterId, this.game)).damage;
        if (remaining <= 0 && this.queueAction(1, this.game.activeEnemy)) {
        }
    }

    /**
     * Only non-null living units change, and clearActed below mirrors this, so dead units keep
     * whatever flag they had.
     */
    void markActed(BattleUnit[] units) {
        for (int i = 0; i < units.length; ++i) {
            if (units[i] != null && units[i].alive) {
                units[i].hasActed = true;
            }
        }

    }

    void clearActed(BattleUnit[] units) {
        for (int i = 0; i < units.length; ++i) {
            if (units[i] != null && units[i].alive) {
                units[i].hasActed = false;
            }
        }

    }

    /**
     * The roll is taken before the busy check. In a busy battle, or on a roll over 50, the turn is
     * spent: the phase switches to 2, all left units are marked acted and settleRound plans the
     * enemy's move. A roll of 0 to 50 escapes, 51 times in 100.
     */
    void tryEscape() {
        int roll = MathUtil.randomInt(GameScreen.random, 100);
        if (this.game.busy) {
            this.game.showNotice("固定战斗中不能逃脱！");
            this.switchState(2);
            this.markActed(this.game.actors);
            this.settleRound();
        } else if (roll <= 50) {
            this.game.endBattle();
            this.game.showNotice("逃跑成功");
        } else {
            this.game.showNotice("逃跑失败!");
            this.switchState(2);
            this.markActed(this.game.actors);
            this.settleRound();
        }

    }

    /**
     * Ignores every key while battleHeroes is empty. Otherwise the cursor wraps at both ends, and
     * confirming opens the status menu for the unit under it.
     */
    void handleSwapListKey(int key) {
        int size = this.game.battleHeroes.size();
        if (size > 0) {
            switch (key) {
                case KeyCodes.KEY_RIGHT_SOFT:
                    GameScreen.popState();
                    break;
                case KeyCodes.KEY_LEFT_SOFT:
                case KeyCodes.KEY_FIRE:
                case KeyCodes.KEY_5:
                    this.openStatusMenu();
                    break;
                case KeyCodes.KEY_DOWN:
                case KeyCodes.KEY_8:
                    ++this.game.cursor;
                    if (this.game.cursor >= size) {
                        this.game.cursor = 0;
                    }
                    break;
                case KeyCodes.KEY_UP:
                case KeyCodes.KEY_2:
                    --this.game.cursor;
                    if (this.game.cursor < 0) {
                        this.game.cursor = size - 1;
                    }
            }

        }
    }

    /**
     * menuPage wraps within menuOptions, so this must run only while openStatusMenu's array is
     * set; cancelling drops the array after the pop.
     */
    void handleStatusKey(int key) {
        switch (key) {
            case KeyCodes.KEY_RIGHT_SOFT:
                GameScreen.popState();
                this.game.menuOptions = null;
                break;
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_5:
                this.confirmMenu();
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_8:
                ++GameScreen.menuPage;
                if (GameScreen.menuPage >= this.game.menuOptions.length) {
                    GameScreen.menuPage = 0;
                }
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_2:
                --GameScreen.menuPage;
                if (GameScreen.menuPage < 0) {
                    GameScreen.menuPage = this.game.menuOptions.length - 1;
                }
        }

    }

    void applyEffect(BattleUnit unit, int value, int extra) {
    }

    /**
     * mp is floored at 0.
     */
    void spendMp(BattleUnit unit, int amount) {
        unit.mp -= amount;
        if (unit.mp < 0) {
            unit.mp = 0;
        }

    }

    /**
     * The swap option pops twice, for the status menu and the swap list, enters resolution and
     * then queues the swap. Other options besides cancel fall through unhandled here.
     */
    void confirmMenu() {
        String option = this.game.menuOptions[GameScreen.menuPage];
        if (option.equals("更换出战")) {
            GameScreen.popState();
            GameScreen.popState();
            this.switchState(2);
            this.game.menuOptions = null;
            this.queueSwapOption();
        } else if (option.equals("取消")) {
            GameScreen.popState();
            this.game.menuOptions = null;
        }

    }

    /**
     * The cursor's battleHeroes entry becomes heroReplacement. The action's source is activeHero,
     * so selectActor must have run first.
     */
    void queueSwapOption() {
        BattleAction action = new BattleAction();
        action.actionType = 7;
        action.side = -1;
        action.targetInfo = -1;
        action.turnDelay = -1;
        this.game.heroReplacement = (BattleUnit) this.game.battleHeroes.elementAt(this.game.cursor);
        action.sourceUnit = this.game.activeHero;
        action.targetUnit = this.game.heroReplacement;
        this.game.actionQueue.addElement(action);
    }

    /**
     * Plans the enemy side's attack. Half the time the lowest-hp left unit is targeted, otherwise
     * a random non-null slot. The attacker is the first right unit that can act, or else the first
     * non-null one.
     */
    void pickBattlePair() {
        BattleUnit target = null;
        if (MathUtil.randomInt(GameScreen.random, 2) == 0) {
            target = this.pickWeakest(this.game.actors);
        } else {
            // Loops until it hits a non-null slot. With an all-null actors this never ends,
            // so at least one left unit must be present.
            while (target == null) {
                target = this.game.actors[MathUtil.randomInt(GameScreen.random, this.game.actors.length)];
            }
        }

        this.game.activeHero = target;
        this.game.activeEnemy = this.pickFirstAvailable(this.game.enemies);
        // A planned counter that brings the target to 0 hp or below queues a swap for that target
        // straight away, while an action left empty adds 0 and queues nothing.
        BattleAction action = this.planCounter(this.game.activeHero.hp, this.game.activeHero.atk, this.game.activeHero.def, GameScreen.instance.activeHero.agiBase, this.game.activeHero.crit, this.game.activeHero.intellect, BattleUnit.getRank(this.game.activeHero.monsterId, this.game));
        int count = 1;
        if (action.damages != null && action.damages.length > 0) {
            count = action.damages.length;
        }

        // With no per-slot damages, count is 1 and the single damage is checked against the
        // selected hero. action is set to null after use, so this branch must not run a second
        // time. Otherwise damages[i] is paired with cards[i].
        for (int i = 0; i < count; ++i) {
            if (action.damages == null) {
                int remaining = this.game.activeHero.hp + action.damage;
                action = null;
                if (remaining <= 0 && this.queueAction(-1, this.game.activeHero)) {
                }
            } else if (this.game.cards[i].hp + action.damages[i] <= 0 && this.queueAction(-1, this.game.cards[i])) {
            }
        }

    }

    /**
     * Ties go to first, so pickWeakest keeps the earliest slot among units with equal hp.
     */
    BattleUnit pickLower(BattleUnit first, BattleUnit second) {
        return first.hp <= second.hp ? first : second;
    }

    /**
     * Returns null when every slot is empty; pickBattlePair's 50% branch relies on a non-null
     * result.
     */
    BattleUnit pickWeakest(BattleUnit[] units) {
        BattleUnit weakest = null;

        for (int i = 0; i < units.length; ++i) {
            if (units[i] != null) {
                if (weakest == null) {
                    weakest = units[i];
                } else {
                    weakest = this.pickLower(weakest, units[i]);
                }
            }
        }

        return weakest;
    }

    /**
     * Returns true when a round boundary was handled or an enemy action was planned; the caller
     * then skips the fade-out. active true means the player side is still acting. It is
     * cleared only when every left unit has acted.
     */
    boolean settleRound() {
        // On the player side it returns false while some left unit can still act, so the caller
        // fades out into another player pick.
        if (this.game.active) {
            if (this.allActed(this.game.actors)) {
                this.game.active = false;
                this.clearActed(this.game.actors);
                this.clearActed(this.game.enemies);

                // Passive and condition durations tick down once per round. An expiring passive
                // triggers recalcStats, while an expiring condition is simply cleared.
                for (int i = 0; i < this.game.actors.length; ++i) {
                    if (this.game.actors[i] != null) {
                        if (this.game.actors[i].passive != null) {
                            this.game.actors[i].passive.turns--;
                            if (this.game.actors[i].passive.turns <= 0) {
                                this.game.actors[i].passive = null;
                                BattleUnit.recalcStats(this.game.actors[i]);
                            }
                        }

                        if (this.game.actors[i].condition != null) {
                            this.game.actors[i].condition.turns--;
                            if (this.game.actors[i].condition.turns <= 0) {
                                this.game.actors[i].condition = null;
                            }
                        }
                    }
                }

                return true;
            }
            return false;
        }

        // On the idle tick after the player side finishes, settleRound runs again with active
        // false and reaches here. If every right unit has acted, both sides' flags reset and enemy
        // durations tick down.
        if (this.allActed(this.game.enemies)) {
            this.clearActed(this.game.actors);
            this.clearActed(this.game.enemies);

            for (int i = 0; i < this.game.enemies.length; ++i) {
                if (this.game.enemies[i] != null) {
                    if (this.game.enemies[i].passive != null) {
                        this.game.enemies[i].passive.turns--;
                        if (this.game.enemies[i].passive.turns <= 0) {
                            this.game.enemies[i].passive = null;
                            BattleUnit.recalcStats(this.game.enemies[i]);
                        }
                    }

                    if (this.game.enemies[i].condition != null) {
                        this.game.enemies[i].condition.turns--;
                        if (this.game.enemies[i].condition.turns <= 0) {
                            this.game.enemies[i].condition = null;
                        }
                    }
                }
            }

            // Right after clearActed, this is true only when no living left unit can act, in which
            // case the player side is skipped.
            if (!this.allActed(this.game.actors)) {
                this.game.active = true;
                return false;
            }
            this.game.active = false;
            return true;
        }

        // Some enemy still has to act, so its attack is planned and queued for the next idle
        // ticks.
        this.pickBattlePair();
        return true;
    }

    /**
     * A null array counts as idle, and states 0 and 8 both count as idle.
     */
    boolean allIdle(BattleUnit[] units) {
        if (units == null) {
            return true;
        }

        boolean result = true;
        for (int i = 0; i < units.length; ++i) {
            if (units[i] != null && units[i].state != 0 && units[i].state != 8) {
                return false;
            }
        }

        return result;
    }

    /**
     * Falls back to the first non-null slot when no unit is ready, so the array must hold at least
     * one unit or units[-1] is read.
     */
    BattleUnit pickFirstAvailable(BattleUnit[] units) {
        int index = this.indexAvailable(units);
        if (index == -1) {
            for (int i = 0; i < units.length; ++i) {
                if (units[i] != null) {
                    index = i;
                    break;
                }
            }
        }

        return units[index];
    }

    /**
     * Returns -1 when allActed holds; otherwise it returns the first non-null slot that has not
     * acted and can act.
     */
    int indexAvailable(BattleUnit[] units) {
        int index = -1;
        if (this.allActed(units)) {
            return -1;
        } else {

            for (int i = 0; i < units.length; ++i) {
                if (units[i] != null && !units[i].hasActed && this.canAct(units[i])) {
                    index = i;
                    break;
                }
            }

            return index;
        }
    }

    /**
     * An active unit in state 8 loses its slot and cached animation. With a replacement queued,
     * the replacement takes the same slot, starts its frame width + 30 pixels off-screen and
     * slides in. Without one, the fallen unit stays active and the side's loss is checked.
     */
    void replaceFallen() {
        boolean replaced;
        int slot;
        if (this.game.activeHero != null && this.game.activeHero.state == 8) {
            slot = this.game.indexOfUnit(this.game.activeHero, true);
            BattleUnit.releaseCache(this.game.activeHero.monsterId);
            this.game.actors[slot] = null;
            replaced = false;
            if (this.game.heroReplacement != null) {
                this.game.activeHero = this.game.heroReplacement;
                this.game.heroReplacement = null;
                replaced = true;
            }

            if (replaced) {
                this.game.actors[slot] = this.game.activeHero;
                // paintField subtracts heroSlideX from the x, so the new unit starts fully left of
                // its spot, with 30 pixels of margin.
                this.game.heroSlideX[slot] = Animation.frameSize(BattleUnit.getAnimation(this.game.activeHero.monsterId, this.game), this.game.activeHero.actionStep, this.game.activeHero.actionCounter)[0] + 30;
                BattleUnit.startSlideIn(this.game.activeHero, -1);
                this.game.showNotice(String.valueOf(this.game.cardName(this.game.activeHero, true)).concat(" 加入战斗"));
            } else {
                // The slot stays empty and activeHero still refers to the fallen unit; resultCode
                // becomes -1 only when no living left unit remains.
                BattleUnit.resetAction(this.game.activeHero);
                if (!this.game.hasLivingUnit(true)) {
                    this.game.resultCode = -1;
                }
            }
        }

        // Mirrors the hero case for the right row, with enemySlideX added instead of subtracted
        // and resultCode 1 when no right unit is living.
        if (this.game.activeEnemy != null && this.game.activeEnemy.state == 8) {
            slot = this.game.indexOfUnit(this.game.activeEnemy, false);
            BattleUnit.releaseCache(this.game.activeEnemy.monsterId);
            this.game.enemies[slot] = null;
            replaced = false;
            if (this.game.enemyReplacement != null) {
                this.game.activeEnemy = this.game.enemyReplacement;
                this.game.enemyReplacement = null;
                replaced = true;
            }

            if (replaced) {
                this.game.enemies[slot] = this.game.activeEnemy;
                this.game.enemySlideX[slot] = Animation.frameSize(BattleUnit.getAnimation(this.game.activeEnemy.monsterId, this.game), this.game.activeEnemy.actionStep, this.game.activeEnemy.actionCounter)[0] + 30;
                BattleUnit.startSlideIn(this.game.activeEnemy, 1);
                this.game.showNotice(String.valueOf(this.game.cardName(this.game.activeEnemy, true)).concat(" 加入战斗"));
            } else {
                BattleUnit.resetAction(this.game.activeEnemy);
                if (!this.game.hasLivingUnit(false)) {
                    this.game.resultCode = 1;
                }
            }
        }

    }

    /**
     * Lists battleHeroes inside a box 80 high and 30 narrower than the screen, marks the cursor
     * row, dims units that canFight rejects and shows arrows when rows are hidden above or below.
     */
    void paintSwapList(Graphics g) {
        int color = g.getColor();
        g.setColor(255, 255, 255);
        int count = this.game.battleHeroes.size();
        int boxHeight = 80;
        int boxWidth = this.canvas.getWidth() - 30;
        int boxX = (this.canvas.getWidth() - boxWidth) / 2;
        int boxY = (this.canvas.getHeight() - boxHeight) / 2;
        // The panel widens by a fifth per frame, centered, and the contents are drawn only once
        // barSteps reaches 5.
        GameScreen.drawBorderStrip(g, boxX + (boxWidth - boxWidth * GameScreen.barSteps / 5) / 2, boxY, boxWidth * GameScreen.barSteps / 5, boxHeight);
        if (GameScreen.barSteps < 5) {
            ++GameScreen.barSteps;
        }

        if (GameScreen.barSteps == 5) {
            if (count > 0) {
                int lineHeight = GameCanvas.font.getHeight();
                // The window keeps the cursor on the last visible row once it passes the first
                // page. Example: a font height of 16 gives 5 rows, and cursor 7 gives first 3 and
                // last 8, or the total count if smaller.
                int visible = boxHeight / lineHeight;
                int total = count;
                int first = this.game.cursor < visible ? 0 : this.game.cursor - (visible - 1);
                int last = first + visible < total ? first + visible : total;
                int lineY = boxY + 3;

                for (int i = first; i < last; ++i) {
                    BattleUnit unit = (BattleUnit) this.game.battleHeroes.elementAt(i);
                    if (this.game.cursor == i) {
                        g.drawImage(GameScreen.cursorImage, boxX + GameScreen.blinkTick / 6 % 2 * 3, lineY + (lineHeight - GameScreen.cursorImage.getHeight()) / 2, 0);
                    }

                    String line = String.valueOf((new StringBuffer(String.valueOf(this.game.cardName(unit, true)))).append(" LV:").append(unit.level));
                    // Units that canFight rejects are drawn in the second color, so the player can
                    // see which ones the status menu will offer to send out.
                    if (this.game.canFight(unit)) {
                        GameScreen.drawOutlinedText(g, line, boxX + 18, lineY, 16777215, 0);
                    } else {
                        GameScreen.drawOutlinedText(g, line, boxX + 18, lineY, 13158600, 0);
                    }

                    lineY += lineHeight;
                }

                if (first > 0) {
                    MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.upDownArrowImage, (this.canvas.getWidth() - 14 >> 1), boxY - 6 - GameScreen.blinkTick / 6 % 2 * 2, 14, 8, 0);
                }

                if (last < total) {
                    MathUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.upDownArrowImage, (this.canvas.getWidth() - 14 >> 1), boxY + boxHeight - GameScreen.blinkTick / 6 % 2 * 2, 14, 8, 1);
                }
            } else {
                String none = "无";
                GameScreen.drawOutlinedText(g, none, boxX + (boxWidth - GameCanvas.font.stringWidth(none) >> 1), boxY + 20, 16777215, 0);
            }
        }

        g.setColor(color);
        GameScreen.drawArrows(g, true, true);
    }

    /**
     * The box is as wide as the swap label plus 40, has one line per option plus 10 pixels, is
     * centred, and highlights menuPage.
     */
    void paintStatusMenu(Graphics g) {
        int lineHeight = GameCanvas.font.getHeight();
        int width = GameCanvas.font.stringWidth("更换出战") + 40;
        int height = lineHeight * this.game.menuOptions.length + 10;
        int x = this.canvas.getWidth() - width >> 1;
        int y = this.canvas.getHeight() - height >> 1;
        this.game.drawScrollList(g, this.game.menuOptions, x, y, width, height, GameScreen.menuPage, 0);
        GameScreen.drawArrows(g, true, true);
    }
}
