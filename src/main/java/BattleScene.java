import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class BattleScene {
    GameScreen game;
    GameCanvas canvas;
    Animation animation;
    int frame = 0;

    public BattleScene(GameScreen game, GameCanvas canvas) {
        this.game = game;
        this.canvas = canvas;
    }

    void paintField(Graphics g) {
        int color = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
        int fieldHeight = 135;
        // The field height depends on the phase. Outside phase 1, a short screen uses its full
        // height, less the panel while it slides (phases 8 and 9); a tall screen uses 260.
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

        int leftX = this.game.hoverY;
        int leftTop = 30;
        if (GameScreen.canvas.getHeight() > 300) {
            leftTop = 75 + fieldHeight / 5;
        }

        // Each roster row takes an equal share of the field height minus 10 px. A result over 50
        // is set to 40. Example: a 260 px field with 4 units gives 55, which becomes 40.
        int rowHeight = fieldHeight / GameScreen.attackMaxMan - 10;
        if (rowHeight > 50) {
            rowHeight = 40;
        }

        if (GameScreen.attackMaxMan <= 2) {
            leftTop += 30;
        }

        int rightX = GameScreen.canvas.getWidth() - this.game.hoverY;
        int rightTop = leftTop;
        // After game over, the field flashes a random color each frame. Case 3 leaves the current
        // color, which is black from the clear above.
        if (this.game.gameOver) {
            switch (MathUtil.nextInt(GameScreen.random, 4)) {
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

        int shift = 0;
        BattleUnit current = null;
        // In phase 1, stage indexes the combined rosters: values below attackMaxMan select a left
        // unit, the rest select a right unit. The highlighted unit steps 20 px toward the center.
        if (this.game.phase == 1) {
            if (this.game.stage < GameScreen.attackMaxMan) {
                current = this.game.armyByIndex[this.game.stage];
                shift += 20;
            } else {
                current = this.game.armyByHash[this.game.stage - GameScreen.attackMaxMan];
                shift -= 20;
            }
        }

        // While the active left hero is in state 1 or 6, the right side is drawn first so the left
        // side paints over it. Otherwise the order is reversed.
        if (this.game.selectedHero != null && (this.game.selectedHero.state == 1 || this.game.selectedHero.state == 6)) {
            for (int i = 0; i < this.game.armyByHash.length; ++i) {
                if (this.game.armyByHash[i] != null) {
                    if (this.game.armyByHash[i] == current) {
                        BattleUnit.drawUnit(this.game.armyByHash[i], g, BattleUnit.createUnit(this.game.armyByHash[i].monsterId, this.game), rightX + shift + this.game.rightNameWidths[i] - this.game.cellFlags[i], rightTop + rowHeight * i + 50, 1);
                    } else {
                        BattleUnit.drawUnit(this.game.armyByHash[i], g, BattleUnit.createUnit(this.game.armyByHash[i].monsterId, this.game), rightX + this.game.rightNameWidths[i] - this.game.cellFlags[i], rightTop + rowHeight * i + 50, 1);
                    }

                    this.game.armyByHash[i].width = Animation.getFrameSize(BattleUnit.createUnit(this.game.armyByHash[i].monsterId, this.game), this.game.armyByHash[i].actionStep, this.game.armyByHash[i].animFrame)[0];
                    this.game.armyByHash[i].facing = Animation.getFrameSize(BattleUnit.createUnit(this.game.armyByHash[i].monsterId, this.game), this.game.armyByHash[i].actionStep, this.game.armyByHash[i].animFrame)[1];
                    // posX and posY store the unit's resting spot, without the slide-in or
                    // highlight offsets. width and facing hold the current frame's size.
                    this.game.armyByHash[i].posX = rightX + this.game.rightNameWidths[i];
                    this.game.armyByHash[i].posY = rightTop + rowHeight * i + 45;
                    if (this.game.armyByHash[i] == this.game.battleHero) {
                        this.game.battleHeroX = rightX + this.game.rightNameWidths[i] - this.game.cellFlags[i];
                        this.game.battleHeroY = rightTop + rowHeight * i + 50;
                    }
                }
            }

            for (int i = 0; i < this.game.armyByIndex.length; ++i) {
                if (this.game.armyByIndex[i] != null) {
                    if (this.game.armyByIndex[i] == current) {
                        BattleUnit.drawUnit(this.game.armyByIndex[i], g, BattleUnit.createUnit(this.game.armyByIndex[i].monsterId, this.game), leftX + shift - this.game.colWidths[i] + this.game.offsets[i], leftTop + rowHeight * i + 50, -1);
                    } else {
                        BattleUnit.drawUnit(this.game.armyByIndex[i], g, BattleUnit.createUnit(this.game.armyByIndex[i].monsterId, this.game), leftX - this.game.colWidths[i] + this.game.offsets[i], leftTop + rowHeight * i + 50, -1);
                    }

                    this.game.armyByIndex[i].width = Animation.getFrameSize(BattleUnit.createUnit(this.game.armyByIndex[i].monsterId, this.game), this.game.armyByIndex[i].actionStep, this.game.armyByIndex[i].animFrame)[0];
                    this.game.armyByIndex[i].facing = Animation.getFrameSize(BattleUnit.createUnit(this.game.armyByIndex[i].monsterId, this.game), this.game.armyByIndex[i].actionStep, this.game.armyByIndex[i].animFrame)[1];
                    this.game.armyByIndex[i].posX = leftX - this.game.colWidths[i];
                    this.game.armyByIndex[i].posY = leftTop + rowHeight * i + 45;
                    if (this.game.armyByIndex[i] == this.game.selectedHero) {
                        this.game.selectedHeroX = leftX - this.game.colWidths[i] + this.game.offsets[i];
                        this.game.selectedHeroY = leftTop + rowHeight * i + 50;
                    }
                }
            }

            if (this.game.battleHero != null && this.game.battleHero.state == 6) {
                ;
            }
        } else {
            for (int i = 0; i < this.game.armyByIndex.length; ++i) {
                if (this.game.armyByIndex[i] != null) {
                    if (this.game.armyByIndex[i] == current) {
                        BattleUnit.drawUnit(this.game.armyByIndex[i], g, BattleUnit.createUnit(this.game.armyByIndex[i].monsterId, this.game), leftX + shift - this.game.colWidths[i] + this.game.offsets[i], leftTop + rowHeight * i + 50, -1);
                    } else {
                        BattleUnit.drawUnit(this.game.armyByIndex[i], g, BattleUnit.createUnit(this.game.armyByIndex[i].monsterId, this.game), leftX - this.game.colWidths[i] + this.game.offsets[i], leftTop + rowHeight * i + 50, -1);
                    }

                    this.game.armyByIndex[i].width = Animation.getFrameSize(BattleUnit.createUnit(this.game.armyByIndex[i].monsterId, this.game), this.game.armyByIndex[i].actionStep, this.game.armyByIndex[i].animFrame)[0];
                    this.game.armyByIndex[i].facing = Animation.getFrameSize(BattleUnit.createUnit(this.game.armyByIndex[i].monsterId, this.game), this.game.armyByIndex[i].actionStep, this.game.armyByIndex[i].animFrame)[1];
                    this.game.armyByIndex[i].posX = leftX - this.game.colWidths[i];
                    this.game.armyByIndex[i].posY = leftTop + rowHeight * i + 45;
                }
            }

            for (int i = 0; i < this.game.armyByHash.length; ++i) {
                if (this.game.armyByHash[i] != null) {
                    if (this.game.armyByHash[i] == current) {
                        BattleUnit.drawUnit(this.game.armyByHash[i], g, BattleUnit.createUnit(this.game.armyByHash[i].monsterId, this.game), rightX + shift + this.game.rightNameWidths[i] - this.game.cellFlags[i], rightTop + rowHeight * i + 50, 1);
                    } else {
                        BattleUnit.drawUnit(this.game.armyByHash[i], g, BattleUnit.createUnit(this.game.armyByHash[i].monsterId, this.game), rightX + this.game.rightNameWidths[i] - this.game.cellFlags[i], rightTop + rowHeight * i + 50, 1);
                    }

                    this.game.armyByHash[i].width = Animation.getFrameSize(BattleUnit.createUnit(this.game.armyByHash[i].monsterId, this.game), this.game.armyByHash[i].actionStep, this.game.armyByHash[i].animFrame)[0];
                    this.game.armyByHash[i].facing = Animation.getFrameSize(BattleUnit.createUnit(this.game.armyByHash[i].monsterId, this.game), this.game.armyByHash[i].actionStep, this.game.armyByHash[i].animFrame)[1];
                    this.game.armyByHash[i].posX = rightX + this.game.rightNameWidths[i];
                    this.game.armyByHash[i].posY = rightTop + rowHeight * i + 45;
                }
            }
        }

        if (this.game.phase == 1) {
            int iconX = GameScreen.canvas.getWidth() - 13;
            int iconY = 5;
            MathUtil.drawMirrored(GameScreen.canvas, g, this.game.diwoImage, iconX, iconY, 13, 13, 1);
            int benchSize = this.game.benchHeroes.size();
            int alive = this.countAlive(this.game.benchHeroes);

            for (int i = 0; i < benchSize; ++i) {
                if (i < alive) {
                    // A random living bench unit's ball bobs each frame. Balls past the alive
                    // count are drawn with the other transform, which marks a fallen unit.
                    int bouncing = MathUtil.nextInt(GameScreen.random, alive);
                    MathUtil.drawMirrored(GameScreen.canvas, g, this.game.ballImage, iconX - (i + 1) * 12, iconY + (i == bouncing ? GameScreen.frameCounter2 / 3 % 2 : 0), 12, 12, 0);
                } else {
                    MathUtil.drawMirrored(GameScreen.canvas, g, this.game.ballImage, iconX - (i + 1) * 12, iconY, 12, 12, 1);
                }
            }

            int stage = this.game.stage;
            if (GameScreen.screenState == 88) {
                if (!this.game.onHeroSide) {
                    int[] size = Animation.getFrameSize(BattleUnit.createUnit(this.game.armyByIndex[this.game.targetIndex].monsterId, this.game), this.game.armyByIndex[this.game.targetIndex].actionStep, this.game.armyByIndex[this.game.targetIndex].animFrame);
                    int cursorX = leftX + 15;
                    int cursorY = leftTop + this.game.targetIndex * rowHeight + 50 - size[1] / 2 - 10;
                    MathUtil.drawRegion(g, 2, GameScreen.cursorImage, cursorX + shift, cursorY, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0);
                    this.game.paintUnitInfo(g, this.game.armyByIndex[this.game.targetIndex], -1);
                } else {
                    int[] size = Animation.getFrameSize(BattleUnit.createUnit(this.game.armyByHash[this.game.targetIndex].monsterId, this.game), this.game.armyByHash[this.game.targetIndex].actionStep, this.game.armyByHash[this.game.targetIndex].animFrame);
                    int cursorX = rightX - 15 - 20;
                    int cursorY = rightTop + this.game.targetIndex * rowHeight + 50 - size[1] / 2 - 10;
                    MathUtil.drawRegion(g, 0, GameScreen.cursorImage, cursorX + shift - GameScreen.frameCounter2 / 6 % 2 * 2, cursorY, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0);
                    this.game.paintUnitInfo(g, this.game.armyByHash[this.game.targetIndex], 1);
                }
            } else {
                int side;
                BattleUnit unit;
                int[] size;
                if (this.game.stage < GameScreen.attackMaxMan) {
                    side = -1;
                    Animation anim = BattleUnit.createUnit(this.game.armyByIndex[this.game.stage].monsterId, this.game);
                    unit = this.game.armyByIndex[this.game.stage];
                    size = Animation.getFrameSize(anim, unit.actionStep, unit.animFrame);
                } else {
                    side = 1;
                    Animation anim = BattleUnit.createUnit(this.game.armyByHash[this.game.stage - GameScreen.attackMaxMan].monsterId, this.game);
                    unit = this.game.armyByHash[this.game.stage - GameScreen.attackMaxMan];
                    size = Animation.getFrameSize(anim, unit.actionStep, unit.animFrame);
                }

                int cursorX;
                int cursorY;
                int transform;
                if (stage < GameScreen.attackMaxMan) {
                    cursorX = leftX + 10 + (!this.game.finished ? GameScreen.frameCounter2 / 6 % 2 * 2 : 0);
                    cursorY = leftTop + stage * rowHeight + 50 - size[1] / 2 - 10;
                    transform = 2;
                } else {
                    cursorX = rightX - 15 - 10 - (!this.game.finished ? GameScreen.frameCounter2 / 6 % 2 * 2 : 0);
                    cursorY = rightTop + (this.game.stage - GameScreen.attackMaxMan) * rowHeight + 50 - size[1] / 2 - 10;
                    transform = 0;
                }

                MathUtil.drawRegion(g, transform, GameScreen.cursorImage, cursorX + shift, cursorY, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0);
                if (this.game.stage < GameScreen.attackMaxMan && this.game.finished) {
                    this.showCard(g, cursorX, cursorY, this.game.menuItems[this.game.menuIndex]);
                }

                this.game.paintUnitInfo(g, unit, side);
                g.setColor(color);
                // The ready marker appears only while no menu is open and the highlighted left
                // unit can still act this round.
                if (!this.game.finished && this.game.stage < GameScreen.attackMaxMan && !this.game.armyByIndex[this.game.stage].hasHit && this.canAct(this.game.armyByIndex[this.game.stage])) {
                    MathUtil.drawMirrored(GameScreen.canvas, g, this.game.frameImage, cursorX + shift + GameScreen.cursorImage.getWidth(), cursorY - 22, 15, 32, GameScreen.frameCounter2 / 3 % 2);
                }

                GameScreen.drawPageArrows(g, true, true);
            }
        } else if (this.game.phase == 8 || this.game.phase == 9) {
            GameScreen.drawFramedBox(g, 0, GameScreen.canvas.getHeight() - this.game.panelHeight, GameScreen.canvas.getWidth(), this.game.panelHeight, 0, 0, 0, 0, 0, 0, 2, 2, true);
        }

    }

    /**
     * A unit whose actionTarget kind is 2 or 4 cannot act this round. A unit with no actionTarget
     * can always act.
     */
    boolean canAct(BattleUnit unit) {
        if (unit.actionTarget == null) {
            return true;
        } else {
            return unit.actionTarget.kind != 2 && unit.actionTarget.kind != 4;
        }
    }

    /**
     * Dead and empty slots count as done, so an empty array counts as all acted.
     */
    boolean allActed(BattleUnit[] units) {
        boolean result = true;

        for (int i = 0; i < units.length; ++i) {
            if (units[i] != null && units[i].alive && !units[i].hasHit && this.canAct(units[i])) {
                return false;
            }
        }

        return result;
    }

    void showCard(Graphics g, int x, int y, String command) {
        int left = GameScreen.canvas.getWidth() - 45 >> 1;
        int top = GameScreen.canvas.getHeight() - this.game.panelMaxHeight - 45 >> 1;
        int jitterX = 0;
        int jitterY = 0;
        if (GameScreen.frameCounter2 / 3 % 2 == 0) {
            jitterX = (MathUtil.nextInt(GameScreen.random, 2) == 0 ? 1 : -1) * MathUtil.nextInt(GameScreen.random, 2);
            jitterY = (MathUtil.nextInt(GameScreen.random, 2) == 0 ? 1 : -1) * MathUtil.nextInt(GameScreen.random, 2);
        }

        if (GameScreen.screenState != 88) {
            // The card opens like the item panel, and its icon appears only at the full width.
            // Every other 3-frame block jitters the portrait by up to 1 px.
            GameScreen.drawPanelClamped(g, left - 2 + (50 - 50 * GameScreen.animStep / 5) / 2, top - 2, 50 * GameScreen.animStep / 5, 50);
            if (GameScreen.animStep < 5) {
                ++GameScreen.animStep;
            }

            if (GameScreen.animStep == 5) {
                g.drawImage(this.game.actionIcon, left, top, 0);
            }

            MathUtil.drawMirrored(this.canvas, g, this.game.charImage, left + 9 + jitterX, top + jitterY + 9, 26, 26, this.game.menuIndex);
        }
    }

    /**
     * The elements must be BattleUnit or the cast fails.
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

    void paintTargetSelect(Graphics g) {
        this.paintField(g);
        int color = g.getColor();
        int width = this.canvas.getWidth();
        GameScreen.drawFramedBox(g, 0, 0, width, GameCanvas.font.getHeight() + 4, 0, 0, 0, 0, 0, 0, 2, 3, true);
        g.setColor(255, 255, 255);
        String title = "请选择目标";
        GameScreen.drawOutlinedText(g, title, (width - GameCanvas.font.stringWidth(title)) / 2, 2, 16777215, 0);
        g.setColor(color);
    }

    void beginFadeOut() {
        this.game.phase = 8;
        this.game.panelHeight = 0;
    }

    /**
     * Returns 0 when no unit qualifies, even if slot 0 is null.
     */
    int firstAliveIndex(BattleUnit[] units) {
        int index = 0;

        for (int i = 0; i < units.length; ++i) {
            if (units[i] != null && units[i].alive && !units[i].hasHit) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Leaving phase 1 goes through phase 9 first, which shrinks the panel by 6 per tick before
     * switching to nextPhase. Other phases switch at once.
     */
    void switchState(int nextPhase) {
        if (this.game.phase == 1) {
            this.game.phase = 9;
            this.game.panelHeight = this.game.panelMaxHeight;
            this.game.nextPhase = nextPhase;
        } else {
            this.game.phase = nextPhase;
        }

    }

    void updateState() {
        if (this.game.phase != 0) {
            // Phase 8 grows the panel by 6 per tick up to panelMaxHeight, then hands the turn to
            // the player.
            if (this.game.phase == 8) {
                this.game.panelHeight += 6;
                if (this.game.panelHeight >= this.game.panelMaxHeight) {
                    this.game.panelHeight = this.game.panelMaxHeight;
                    this.startPlayerTurn();
                }
            } else if (this.game.phase == 9) {
                this.game.panelHeight -= 6;
                if (this.game.panelHeight <= 0) {
                    this.game.panelHeight = 0;
                    this.game.phase = this.game.nextPhase;
                }
            } else if (this.game.phase == 2) {
                int pending = this.game.effectList.size();
                // Queued actions run only while both active heroes and every slot are idle (state
                // 0 or 8). This keeps one animation from starting over another.
                if ((this.game.selectedHero == null || this.game.selectedHero.state == 0) && (this.game.battleHero == null || this.game.battleHero.state == 0) && this.allIdle(this.game.unitSlots) && this.game.phase == 2) {
                    if (pending > 0) {
                        --this.game.timer;
                        if (this.game.timer <= 0) {
                            // One queued action is popped every 15 ticks, first in first out.
                            this.game.timer = 15;
                            BattleAction action = (BattleAction) this.game.effectList.elementAt(0);
                            this.game.effectList.removeElementAt(0);
                            BattleUnit actor = action.actor;
                            switch (action.kind) {
                                case 1:
                                    BattleUnit.startAction(actor, action.damage, action.critical, action.side);
                                    if (action.critical) {
                                        this.game.addMessage(String.valueOf(String.valueOf(this.game.getName(actor, true))).concat(" 爆击！"));
                                        break;
                                    } else {
                                        this.game.addMessage(String.valueOf(String.valueOf(this.game.getName(actor, true))).concat(" 进行攻击！"));
                                        break;
                                    }
                                case 7:
                                    // A kind-7 swap on a dead actor only clears the dead flag
                                    // instead of starting the attack animation. The actor and the
                                    // replacement are then stored as the side's active pair, and
                                    // replaceFallen swaps them in.
                                    if (actor.dead) {
                                        actor.dead = false;
                                    } else {
                                        BattleUnit.startAttack(actor, action.side);
                                    }

                                    if (action.side == -1) {
                                        this.game.selectedHero = action.actor;
                                        this.game.selectedLeft = action.target;
                                    } else if (action.side == 1) {
                                        this.game.battleHero = action.actor;
                                        this.game.selectedRight = action.target;
                                    }
                                    break;
                            }
                        }
                    } else if (pending == 0) {
                        // resultCode 0 means no winner yet. The slots are released and the next
                        // round is settled; if nothing is taken over, the fade-out starts.
                        if (this.game.resultCode == 0) {
                            this.game.unitSlots = null;
                            if (this.settleRound()) {
                                return;
                            }
                            this.beginFadeOut();
                            return;
                        } else if (this.game.resultCode == 1) {
                            this.game.settleBattleWin();
                        } else if (this.game.resultCode == -1) {
                            this.game.settleBattleLose();
                        }
                    }
                }

                if (this.game.selectedHero != null) {
                    BattleUnit.updateState(this.game.selectedHero);
                }

                if (this.game.battleHero != null && this.game.selectedHero != this.game.battleHero) {
                    BattleUnit.updateState(this.game.battleHero);
                }

                if (this.game.unitSlots != null) {
                    for (int i = 0; i < this.game.unitSlots.length; ++i) {
                        if (this.game.unitSlots[i] != null && this.game.unitSlots[i] != this.game.selectedHero && this.game.unitSlots[i] != this.game.battleHero) {
                            BattleUnit.updateState(this.game.unitSlots[i]);
                        }
                    }
                }

                // Fallen heroes are replaced before the survivor checks, so a reserve that steps
                // in keeps the side alive. The later check wins when both sides are empty, giving
                // resultCode 1.
                this.replaceFallen();
                if (!this.game.hasUnits(true)) {
                    this.game.resultCode = -1;
                }

                if (!this.game.hasUnits(false)) {
                    this.game.resultCode = 1;
                }
            }
        } else {
            // Slide the units in, right side first, then the left side
            int done = 1;
            int step = 10;

            for (int i = 0; i < this.game.rightNameWidths.length; ++i) {
                if (this.game.rightNameWidths[i] != 0) {
                    done = 0;
                    this.game.rightNameWidths[i] -= step;
                    if (this.game.rightNameWidths[i] < 0) {
                        this.game.rightNameWidths[i] = 0;
                    }
                    break;
                }
            }

            if (done != 0) {
                done = 1;

                for (int i = 0; i < this.game.colWidths.length; ++i) {
                    if (this.game.colWidths[i] != 0) {
                        done = 0;
                        this.game.colWidths[i] -= step;
                        if (this.game.colWidths[i] < 0) {
                            this.game.colWidths[i] = 0;
                        }
                        break;
                    }
                }

                if (done != 0) {
                    this.beginFadeOut();
                }
            }
        }

        // Idle units that can act loop their current action's frames, advancing one frame every 6
        // ticks. The actionStep bound keeps the frameLists index in range.
        for (int i = 0; i < this.game.armyByIndex.length; ++i) {
            if (this.game.armyByIndex[i] != null && this.game.armyByIndex[i].state == 0 && !this.game.armyByIndex[i].hasHit && this.game.armyByIndex[i].state == 0 && this.canAct(this.game.armyByIndex[i]) && this.game.armyByIndex[i].actionStep < BattleUnit.createUnit(this.game.armyByIndex[i].monsterId, this.game).frameLists.length) {
                this.game.armyByIndex[i].animFrame = GameScreen.frameCounter2 / 6 % BattleUnit.createUnit(this.game.armyByIndex[i].monsterId, this.game).frameLists[this.game.armyByIndex[i].actionStep].length;
            }
        }

        for (int i = 0; i < this.game.armyByHash.length; ++i) {
            if (this.game.armyByHash[i] != null && this.game.armyByHash[i].state == 0 && !this.game.armyByHash[i].hasHit && this.game.armyByHash[i].state == 0 && this.canAct(this.game.armyByHash[i]) && this.game.armyByHash[i].actionStep < BattleUnit.createUnit(this.game.armyByHash[i].monsterId, this.game).frameLists.length) {
                this.game.armyByHash[i].animFrame = GameScreen.frameCounter2 / 6 % BattleUnit.createUnit(this.game.armyByHash[i].monsterId, this.game).frameLists[this.game.armyByHash[i].actionStep].length;
            }
        }

    }

    void startPlayerTurn() {
        this.game.phase = 1;
        this.game.stage = this.firstAliveIndex(this.game.armyByIndex);
        this.clearSelection();
    }

    void selectActor(BattleUnit unit) {
        this.game.selectedHero = unit;
        BattleUnit.resetAction(this.game.selectedHero);
        this.game.finished = true;
        this.game.menuItems = new String[]{"普通攻击", "特技攻击", "物品行囊", "武将替换", "人物状态", "逃跑", "灭"};
        this.game.menuIndex = 0;
    }

    void clearSelection() {
        this.game.selectedHero = null;
        this.game.battleHero = null;
        this.game.finished = false;
        this.game.menuItems = null;
    }

    void tickTimers() {
        this.game.shakeOffset -= GameScreen.frameCounter2 / 2 % 2;
        this.game.hits += GameScreen.frameCounter2 / 2 % 2;
        this.game.shakeY += GameScreen.frameCounter2 / 2 % 2;
        if (this.game.shakeY >= 0) {
            this.game.shakeY = -60;
        }

        ++this.game.introTimer;
        // At tick 132 the capture outcome is applied once. A taken unit loses its gear, has its
        // stats recalculated and moves from the bench to the party, unless the party already has
        // 1000 units.
        if (this.game.introTimer == 132) {
            this.showResult();
            if (this.game.playerControlled) {
                if (this.game.units.size() >= 1000) {
                    GameScreen.pushMessage("身上武将数量已满，无法增加新武将", null);
                } else {
                    GameScreen.screenState = 35;
                    this.game.battleHero.equipped = null;

                    for (int i = 0; i < this.game.battleHero.equips.length; ++i) {
                        this.game.battleHero.equips[i] = null;
                    }

                    BattleUnit.recalcStats(this.game.battleHero);
                    this.game.units.addElement(this.game.battleHero);
                    this.game.benchHeroes.removeElement(this.game.battleHero);
                    GameScreen.showMessage("控制成功，是否要为你的新伙伴取名字？");
                }
            } else {
                Chest.finish();
            }
        }

    }

    /**
     * Returns the first living unit that is neither excluded one, or null.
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

    void selectNextActor() {
        this.game.battleHero = null;
        this.game.battleHero = this.pickReserve(this.game.benchHeroes, this.game.battleHero, null);
        if (this.game.battleHero == null) {
            this.game.settleBattleWin();
        } else {
            BattleUnit.startWait(this.game.battleHero, 1);
            this.showResult();
        }

    }

    void handleKey(int key) {
        int offset = 0;
        BattleUnit[] row = null;
        // Roster input is handled only in phase 1 while the player side is acting. With the action
        // menu open, the keys drive the menu instead.
        if (this.game.phase == 1 && this.game.needsRefresh) {
            if (!this.game.finished) {
                switch (key) {
                    case -7:
                        Chest.close(this.game);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Selecting falls through to default's break. Only left units that have
                        // not acted and can act open the menu.
                        if (this.game.stage < GameScreen.attackMaxMan && !this.game.armyByIndex[this.game.stage].hasHit && this.canAct(this.game.armyByIndex[this.game.stage])) {
                            this.selectActor(this.game.armyByIndex[this.game.stage]);
                        }
                    default:
                        break;
                    case -4:
                    case 54:
                        if (this.game.stage < GameScreen.attackMaxMan) {
                            // Jumping across sides keeps the row. If that slot is empty, it
                            // re-dispatches a down key to find the next occupied row.
                            this.game.stage += GameScreen.attackMaxMan;
                            if (this.game.armyByHash[this.game.stage - GameScreen.attackMaxMan] == null) {
                                this.handleKey(-2);
                            }
                        }
                        break;
                    case -3:
                    case 52:
                        if (this.game.stage >= GameScreen.attackMaxMan) {
                            this.game.stage -= GameScreen.attackMaxMan;
                            if (this.game.armyByIndex[this.game.stage] == null) {
                                this.handleKey(-2);
                            }
                        }
                        break;
                    case -2:
                    case 56:
                        if (this.game.stage >= GameScreen.attackMaxMan) {
                            offset = GameScreen.attackMaxMan;
                        }

                        // Stage is turned into a row, advanced with wraparound past empty slots,
                        // then the side offset is added back. If the row has no units, the while
                        // never ends.
                        this.game.stage -= offset;
                        ++this.game.stage;
                        if (this.game.stage >= GameScreen.attackMaxMan) {
                            this.game.stage = 0;
                        }

                        if (offset > 0) {
                            row = this.game.armyByHash;
                        } else {
                            row = this.game.armyByIndex;
                        }

                        while (row[this.game.stage] == null) {
                            ++this.game.stage;
                            if (this.game.stage >= GameScreen.attackMaxMan) {
                                this.game.stage = 0;
                            }
                        }

                        this.game.stage += offset;
                        break;
                    case -1:
                    case 50:
                        if (this.game.stage >= GameScreen.attackMaxMan) {
                            offset = GameScreen.attackMaxMan;
                        }

                        this.game.stage -= offset;
                        --this.game.stage;
                        if (this.game.stage < 0) {
                            this.game.stage = GameScreen.attackMaxMan - 1;
                        }

                        if (offset > 0) {
                            row = this.game.armyByHash;
                        } else {
                            row = this.game.armyByIndex;
                        }

                        while (row[this.game.stage] == null) {
                            --this.game.stage;
                            if (this.game.stage < 0) {
                                this.game.stage = GameScreen.attackMaxMan - 1;
                            }
                        }

                        this.game.stage += offset;
                }
            } else {
                switch (key) {
                    case -7:
                        this.clearSelection();
                    default:
                        break;
                    case -6:
                    case -5:
                    case 53:
                        this.handleMenuCommand(this.game.menuItems[this.game.menuIndex]);
                        break;
                    case -4:
                    case -2:
                    case 54:
                    case 56:
                        // Moving down skips index 1 and jumps from 3 to 5, so entries 1, 3 and 4
                        // are never reached. Moving up mirrors this by skipping 1 and going from 4
                        // down to 2.
                        ++this.game.menuIndex;
                        if (this.game.menuIndex == 1) {
                            ++this.game.menuIndex;
                        } else if (this.game.menuIndex == 3) {
                            this.game.menuIndex += 2;
                        }

                        if (this.game.menuIndex >= this.game.menuItems.length) {
                            this.game.menuIndex = 0;
                        }

                        GameScreen.animStep = 1;
                        break;
                    case -3:
                    case -1:
                    case 50:
                    case 52:
                        --this.game.menuIndex;
                        if (this.game.menuIndex == 1) {
                            --this.game.menuIndex;
                        } else if (this.game.menuIndex == 4) {
                            this.game.menuIndex -= 2;
                        }

                        if (this.game.menuIndex < 0) {
                            this.game.menuIndex = this.game.menuItems.length - 1;
                        }

                        GameScreen.animStep = 1;
                }
            }
        }

    }

    void beginBattle(int mode, boolean onHeroSide) {
        this.game.onHeroSide = onHeroSide;
        this.game.hoverX = mode;
        String entry = String.valueOf(String.valueOf(GameScreen.screenState)).concat("@0");
        GameScreen.messageLog.addElement(entry);
        GameScreen.screenState = 88;
        this.game.targetIndex = 0;
        if (this.game.onHeroSide) {
            // Starts at the first occupied slot. The side chosen must hold a unit.
            while (this.game.armyByHash[this.game.targetIndex] == null) {
                ++this.game.targetIndex;
            }
        } else {
            while (this.game.armyByIndex[this.game.targetIndex] == null) {
                ++this.game.targetIndex;
            }
        }

    }

    void paintOverlay(Graphics g) {
        this.paintField(g);
        int color = g.getColor();
        switch (MathUtil.nextInt(GameScreen.random, 2)) {
            case 0:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                Animation.drawFrame(this.animation, g, this.canvas.getWidth() >> 1, this.canvas.getHeight() >> 1, 0, this.frame % Animation.getFrameCount(this.animation, 0), false);
                break;
            case 1:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                Animation.drawFrame(this.animation, g, this.canvas.getWidth() >> 1, this.canvas.getHeight() >> 1, 0, this.frame % Animation.getFrameCount(this.animation, 0), false);
        }

        g.setColor(color);
    }

    /**
     * Plays the animation's first sequence three times, then releases it and ends the battle as a
     * win.
     */
    void advanceFrame() {
        ++this.frame;
        if (this.frame >= Animation.getFrameCount(this.animation, 0) * 3) {
            Animation.release(this.animation);
            GameScreen.popScene();
            this.game.settleBattleWin();
        }

    }

    void enterAnimation() {
        this.animation = new Animation("/daoguang.ani");
        this.frame = 0;
        String entry = String.valueOf(String.valueOf(GameScreen.screenState)).concat("@0");
        GameScreen.messageLog.addElement(entry);
        GameScreen.screenState = 103;
    }

    void handleMenuCommand(String command) {
        if (command.equals("灭")) {
            Chest.destroy(this.game);
        } else if (command.equals("普通攻击")) {
            this.beginBattle(0, true);
        } else if (command.equals("逃跑")) {
            if (!GameScreen.autoPlay) {
                GameScreen.showMessage("是否确定逃跑？");
            } else {
                GameScreen.autoPlay = false;
                this.tryEscape();
            }
        } else if (command.equals("特技攻击")) {
            if (this.game.selectedHero.statusCount <= 0) {
                GameScreen.pushMessage("目前暂无特技", null);
            } else {
                this.openSkillSelect();
            }
        } else if (command.equals("物品行囊")) {
            this.game.showItemBag();
        } else if (command.equals("武将替换")) {
            this.openItemBag();
        }

    }

    void handleBattleKey(int key) {
        BattleUnit[] row;
        if (this.game.onHeroSide) {
            row = this.game.armyByHash;
        } else {
            row = this.game.armyByIndex;
        }

        switch (key) {
            case -7:
                GameScreen.popScene();
                break;
            case -6:
            case -5:
            case 53:
                // With mode 0 (plain attack), the pick closes the target screen, starts resolution
                // through switchState, and plans the hits.
                this.game.battleHero = row[this.game.targetIndex];
                switch (this.game.hoverX) {
                    case 0:
                        GameScreen.popScene();
                        this.switchState(2);
                        this.resolveRound();
                    default:
                        break;
                }
            default:
                break;
            case -2:
            case 56:
                ++this.game.targetIndex;
                if (this.game.targetIndex >= GameScreen.attackMaxMan) {
                    this.game.targetIndex = 0;
                }

                // Cycles to the next non-null target with wraparound. The row must have at least
                // one unit or this loops forever.
                while (row[this.game.targetIndex] == null) {
                    ++this.game.targetIndex;
                    if (this.game.targetIndex >= GameScreen.attackMaxMan) {
                        this.game.targetIndex = 0;
                    }
                }
                break;
            case -1:
            case 50:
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

    public boolean rollHit(Item item, BattleUnit unit) {
        int chance = 30;
        int level = BattleUnit.getLevel(unit.monsterId, this.game);
        switch (item.type) {
            case 160:
                chance -= level * 16;
                break;
            case 161:
                chance += 16;
                chance -= level * 16;
                break;
            case 162:
                chance += 32;
                chance -= level * 16;
                break;
            case 163:
                chance += 48;
                chance -= level * 16;
                break;
            default:
                break;
        }

        chance += 30;
        // Every 10% of hp the unit has left cuts the chance by 3 points, using integer steps.
        // Example: item type 161 at level 0 gives 30+16+30 = 76; at 55% hp, 55/10*3 = 15, so 61.
        // The result is clamped to 2..98, so a roll of 0..99 always has some chance either way.
        int result = chance - unit.hp * 100 / unit.hpCap / 10 * 3;
        if (result <= 0) {
            result = 2;
        } else if (result >= 100) {
            result = 98;
        }

        // A unit whose turn value is over 50 and whose hp is above two thirds of its cap is forced
        // down to a 3-point chance, no matter the item.
        if (unit.turn > 50 && unit.hp > unit.hpCap / 3 * 2) {
            result = 3;
        }

        return MathUtil.nextInt(GameScreen.random, 100) <= result;
    }

    void openItemBag() {
        if (this.game.activeHeroes.size() > 0) {
            this.game.cursor = 0;
            String entry = String.valueOf(String.valueOf(GameScreen.screenState)).concat("@0");
            GameScreen.messageLog.addElement(entry);
            GameScreen.screenState = 17;
            GameScreen.animStep = 1;
        }

    }

    void executeAction() {
        switch (this.game.stage) {
            case 0:
                this.beginFadeOut();
                this.resolveRound();
                break;
            case 1:
                if (this.game.selectedHero.statusCount <= 0) {
                    GameScreen.pushMessage("目前暂无特技", null);
                    return;
                }

                this.openSkillSelect();
                break;
            case 2:
                this.game.showItemBag();
                break;
            case 3:
                this.openItemBag();
                break;
            case 4:
                if (!GameScreen.autoPlay) {
                    GameScreen.showMessage("是否确定逃跑？");
                } else {
                    GameScreen.autoPlay = false;
                    this.tryEscape();
                }
                break;
            case 5:
                this.game.showItemBag();
                this.game.cursorState.selected = 1;
                int code = this.game.cursorState.codes[this.game.cursorState.selected];
                Vector units = this.game.getUnitsOf(code);
                if (units == null || units.size() <= 0) {
                    return;
                }

                this.game.cursorState.mode = 1;
                this.game.cursorState.frame = 0;
        }

    }

    void openStatusMenu() {
        String entry = String.valueOf(String.valueOf(GameScreen.screenState)).concat("@0");
        GameScreen.messageLog.addElement(entry);
        GameScreen.screenState = 18;
        GameScreen.menuPage = 0;
        if (this.game.isReady((BattleUnit) this.game.activeHeroes.elementAt(this.game.cursor))) {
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

    void openSkillSelect() {
        this.game.cursor = 0;
        String entry = String.valueOf(String.valueOf(GameScreen.screenState)).concat("@0");
        GameScreen.messageLog.addElement(entry);
        TitleScreen.scrollLines = null;
        GameScreen.screenState = 19;
        GameScreen.animStep = 1;
    }

    int getModifier(int targetMpCap, int attackerMpCap) {
        return 0;
    }

    // Returns {damage, 1 if critical}
    int[] computeDamage(int atk, int agi, int spd, int def, int mp, int mpCap, int targetAtk, int targetAgi, int targetSpd, int targetDef, int targetMp, int targetMpCap) {
        int[] result = new int[2];
        // The dodge chance is half of (target spd - attacker agi) + (target def - attacker spd),
        // capped at 50. It is rolled only when positive. Example: (80-40 + 60-30)/2 = 35, so a
        // roll of 0..35 out of 0..99 dodges and returns 0 damage.
        int dodge = (targetSpd - agi + (targetDef - spd)) / 2;
        if (dodge > 0) {
            if (dodge >= 50) {
                dodge = 50;
            }

            if (MathUtil.nextInt(GameScreen.random, 100) <= dodge) {
                result[0] = 0;
                return result;
            }
        }

        int modifier = this.getModifier(targetMpCap, mpCap);
        int defense = targetAgi + targetAtk / 2;
        if (modifier == 1) {
            defense += defense / 3;
        } else if (modifier == -1) {
            defense -= defense / 3;
        }

        // Base damage is atk plus a third of atk minus the defense. Below 40 it is replaced by a
        // fixed 30 plus 0..29, so weak attacks still hurt. Example: atk 90, defense 70 gives
        // 90+30-70 = 50, then 50 plus 0..15.
        int base = atk + atk / 3 - defense;
        if (base < 40) {
            int minimum = 30;
            result[0] = minimum + MathUtil.nextInt(GameScreen.random, minimum);
            return result;
        } else {
            int damage = base + MathUtil.nextInt(GameScreen.random, base / 3);
            int diff = spd - targetDef;
            int critChance = 10;
            // critChance starts at 10 and only the upper clamp changes it. A diff between 10 and
            // 60 keeps 10, and a diff over 60 gives 60. A critical hit doubles the damage and sets
            // result[1] to 1.
            if (diff < 10) {
                critChance = 10;
            } else if (diff > 60) {
                critChance = 60;
            }

            if (MathUtil.nextInt(GameScreen.random, 100) <= critChance) {
                damage *= 2;
                result[1] = 1;
            }

            result[0] = damage;
            return result;
        }
    }

    /**
     * Queues a kind-7 swap for the fallen actor on the given side. It returns true only if a
     * reserve was found; the action is queued even when the target stays null.
     */
    boolean queueAction(int side, BattleUnit actor) {
        BattleAction action = new BattleAction();
        if (side == -1) {
            BattleUnit reserve = this.game.findReserve(this.game.activeHeroes, this.game.armyByIndex, this.game.effectList);
            action.kind = 7;
            action.side = side;
            action.slot = -1;
            action.extra = -1;
            action.actor = actor;
            this.game.effectList.addElement(action);
            if (reserve != null) {
                action.target = reserve;
                return true;
            }
            return false;
        } else {
            BattleUnit reserve = this.game.findReserve(this.game.benchHeroes, this.game.armyByHash, this.game.effectList);
            action.kind = 7;
            action.side = side;
            action.slot = -1;
            action.extra = -1;
            action.actor = actor;
            this.game.effectList.addElement(action);
            if (reserve != null) {
                action.target = reserve;
                return true;
            }
            return false;
        }
    }

    void onHighlight(int key) {
        switch (key) {
            case -6:
            case -5:
            case 53:
                this.canvas.pendingAction = 9;
                break;
            default:
                break;
        }
    }

    void beginFight(boolean playerControlled) {
        this.game.introTimer = 0;
        this.game.playerControlled = playerControlled;
        GameScreen.screenState = 34;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        GameScreen.pushMessage("开始控制", null);
        this.beginFadeOut();
    }

    void showResult() {
        GameScreen.screenState = 16;
    }

    /**
     * The new form is the next monster id. Its level is reset to 1 and its charge time recomputed
     * before the next form is preloaded.
     */
    void evolveActor() {
        GameScreen.popScene();
        int oldId = this.game.selectedHero.monsterId;
        int newId = oldId + 1;
        this.game.selectedHero.monsterId = newId;
        this.game.selectedHero.turn = 1;
        this.game.selectedHero.nextCooldown = this.game.getChargeTime(this.game.selectedHero, this.game.selectedHero.turn);
        this.game.preloadMonster(newId);
        BattleUnit.releaseCache(this.game.selectedHero.monsterId);
        this.game.selectedHero = null;
        System.gc();
        GameScreen.pushMessage(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(BattleUnit.getMonsterName(oldId, this.game))))).append(" 已经进化成 ").append(BattleUnit.getMonsterName(newId, this.game)))), null);
    }

    /**
     * Evolves once the counter passes 99, which takes 100 calls from 0.
     */
    void tryEvolve() {
        this.game.eventStep++;
        if (this.game.eventStep > 99) {
            this.evolveActor();
        }
    }

    /**
     * deadUnits holds {index in activeHeroes, amount} pairs. Repeated calls for the same unit add
     * to one entry instead of creating another.
     */
    void queueSwap(BattleUnit unit, int amount) {
        int size = this.game.deadUnits.size();
        int index = this.game.activeHeroes.indexOf(unit);

        for (int i = 0; i < size; ++i) {
            int[] entry = (int[]) this.game.deadUnits.elementAt(i);
            if (entry[0] == index) {
                entry[1] += amount;
                return;
            }
        }

        int[] entry = new int[2];
        entry[0] = index;
        entry[1] = amount;
        this.game.deadUnits.addElement(entry);
    }

    /**
     * Plans the left hero's strike on battleHero. The damage is queued as a negative value, and
     * the derived amount is recorded for the attacker with queueSwap.
     */
    BattleAction planAttack(int hp, int atk, int agi, int spd, int def, int mp, int mpCap) {
        int attackerAtk = this.game.selectedHero.atk;
        int attackerAgi = this.game.selectedHero.agi;
        int attackerSpd = this.game.selectedHero.spd;
        int attackerMp = this.game.selectedHero.mp;
        int[] result = this.computeDamage(attackerAtk, attackerAgi, attackerSpd, this.game.selectedHero.def, attackerMp, BattleUnit.getMpCap(this.game.selectedHero.monsterId, this.game), atk, agi, spd, def, mp, BattleUnit.getMpCap(this.game.battleHero.monsterId, this.game));
        BattleAction action = new BattleAction();
        action.kind = 1;
        action.critical = result[1] != 0;
        action.side = -1;
        action.damage = -1 * result[0];
        action.slot = -1;
        action.extra = -1;
        action.actor = this.game.selectedHero;
        this.game.effectList.addElement(action);
        this.queueSwap(this.game.selectedHero, this.game.getDamageOf(this.game.selectedHero, result[0], this.game.battleHero));
        return action;
    }

    /**
     * Compacts the chosen side into an array without nulls, in slot order.
     */
    BattleUnit[] collectUnits(boolean enemySide) {
        BattleUnit[] units;
        if (enemySide) {
            Vector list = new Vector();

            for (int i = 0; i < this.game.armyByHash.length; ++i) {
                if (this.game.armyByHash[i] != null) {
                    list.addElement(this.game.armyByHash[i]);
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

            for (int i = 0; i < this.game.armyByIndex.length; ++i) {
                if (this.game.armyByIndex[i] != null) {
                    list.addElement(this.game.armyByIndex[i]);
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

    BattleAction planCounter(int hp, int atk, int agi, int spd, int def, int mp, int mpCap) {
        int attackerAtk = this.game.battleHero.atk;
        int attackerAgi = this.game.battleHero.agi;
        int attackerSpd = this.game.battleHero.spd;
        int attackerDef = this.game.battleHero.def;
        int attackerMp = this.game.battleHero.mp;
        BattleAction action = new BattleAction();
        // The counter-attack chance is 50 plus (atk - mp)/5, clamped to 20..75. Example: atk 200,
        // mp 50 gives 80, which clamps to 75. With no status count the unit always attacks. When
        // it does not attack, the returned action stays empty and nothing is queued.
        int chance = 50 + (attackerAtk - attackerMp) / 5;
        if (chance < 20) {
            chance = 20;
        } else if (chance > 75) {
            chance = 75;
        }

        int attack;
        if (MathUtil.nextInt(GameScreen.random, 100) + 1 < chance) {
            attack = 1;
        } else {
            attack = 0;
        }

        if (this.game.battleHero.statusCount <= 0) {
            attack = 1;
        }

        if (attack != 0) {
            int[] result = this.computeDamage(attackerAtk, attackerAgi, attackerSpd, attackerDef, attackerMp, BattleUnit.getMpCap(this.game.battleHero.monsterId, this.game), atk, agi, spd, def, mp, BattleUnit.getMpCap(this.game.selectedHero.monsterId, this.game));
            int damage = result[0];
            action.critical = result[1] != 0;
            action.kind = 1;
            action.side = 1;
            action.damage = -1 * damage;
            action.slot = -1;
            action.extra = -1;
            action.actor = this.game.battleHero;
            this.game.effectList.addElement(action);
        }

        return action;
    }

    void resolveRound() {
        int targetHp = this.game.battleHero.hp;
        int targetAtk = this.game.battleHero.atk;
        int targetAgi = this.game.battleHero.agi;
        int targetDef = this.game.battleHero.def;
        // The queued action's damage is stored as a negative number, so adding it to the target's
        // hp gives the hp left after the hit. Example: 120 hp and damage -130 leave -10, which
        // queues a swap for the enemy side.
        int remaining = targetHp + this.planAttack(targetHp, targetAtk, targetAgi, this.game.battleHero.spd, targetDef, this.game.battleHero.mp, BattleUnit.getMpCap(this.game.battleHero.monsterId, this.game)).damage;
        if (remaining <= 0 && this.queueAction(1, this.game.battleHero)) {
        }
    }

    void markActed(BattleUnit[] units) {
        for (int i = 0; i < units.length; ++i) {
            if (units[i] != null && units[i].alive) {
                units[i].hasHit = true;
            }
        }

    }

    void clearActed(BattleUnit[] units) {
        for (int i = 0; i < units.length; ++i) {
            if (units[i] != null && units[i].alive) {
                units[i].hasHit = false;
            }
        }

    }

    /**
     * A forced battle never escapes; it spends the player's turn. Otherwise 51 rolls out of 100
     * succeed, and a failure also gives up the turn.
     */
    void tryEscape() {
        int roll = MathUtil.nextInt(GameScreen.random, 100);
        if (this.game.busy) {
            this.game.addMessage("固定战斗中不能逃脱！");
            this.switchState(2);
            // Every left unit is marked as acted, so settleRound hands the round to the enemy.
            this.markActed(this.game.armyByIndex);
            this.settleRound();
        } else if (roll <= 50) {
            this.game.resetState();
            this.game.addMessage("逃跑成功");
        } else {
            this.game.addMessage("逃跑失败!");
            this.switchState(2);
            this.markActed(this.game.armyByIndex);
            this.settleRound();
        }

    }

    void handleItemKey(int key) {
        int size = this.game.activeHeroes.size();
        if (size > 0) {
            switch (key) {
                case -7:
                    GameScreen.popScene();
                    break;
                case -6:
                case -5:
                case 53:
                    this.openStatusMenu();
                    break;
                case -2:
                case 56:
                    ++this.game.cursor;
                    if (this.game.cursor >= size) {
                        this.game.cursor = 0;
                    }
                    break;
                case -1:
                case 50:
                    --this.game.cursor;
                    if (this.game.cursor < 0) {
                        this.game.cursor = size - 1;
                    }
            }

        }
    }

    void handleStatusKey(int key) {
        switch (key) {
            case -7:
                GameScreen.popScene();
                this.game.menuOptions = null;
                break;
            case -6:
            case -5:
            case 53:
                this.confirmMenu();
                break;
            case -2:
            case 56:
                ++GameScreen.menuPage;
                // menuPage wraps within menuOptions, which has two or three entries depending on
                // whether the unit can be swapped in.
                if (GameScreen.menuPage >= this.game.menuOptions.length) {
                    GameScreen.menuPage = 0;
                }
                break;
            case -1:
            case 50:
                --GameScreen.menuPage;
                if (GameScreen.menuPage < 0) {
                    GameScreen.menuPage = this.game.menuOptions.length - 1;
                }
        }

    }

    void applyEffect(BattleUnit unit, int value, int extra) {
    }

    /**
     * mpCur is floored at 0.
     */
    void reduceCooldown(BattleUnit unit, int amount) {
        unit.mpCur -= amount;
        if (unit.mpCur < 0) {
            unit.mpCur = 0;
        }

    }

    /**
     * Swapping closes both the status menu and the unit list, then queues the swap as the player's
     * action.
     */
    void confirmMenu() {
        String option = this.game.menuOptions[GameScreen.menuPage];
        if (option.equals("更换出战")) {
            GameScreen.popScene();
            GameScreen.popScene();
            this.switchState(2);
            this.game.menuOptions = null;
            this.queueSwapOption();
        } else if (option.equals("取消")) {
            GameScreen.popScene();
            this.game.menuOptions = null;
        }

    }

    void queueSwapOption() {
        BattleAction action = new BattleAction();
        action.kind = 7;
        action.side = -1;
        action.slot = -1;
        action.extra = -1;
        this.game.selectedLeft = (BattleUnit) this.game.activeHeroes.elementAt(this.game.cursor);
        action.actor = this.game.selectedHero;
        action.target = this.game.selectedLeft;
        this.game.effectList.addElement(action);
    }

    void pickBattlePair() {
        BattleUnit target = null;
        if (MathUtil.nextInt(GameScreen.random, 2) == 0) {
            target = this.pickWeakest(this.game.armyByIndex);
        } else {
            // Loops until it hits a non-null slot. With an all-null armyByIndex this never ends,
            // so at least one left unit must be present.
            while (target == null) {
                target = this.game.armyByIndex[MathUtil.nextInt(GameScreen.random, this.game.armyByIndex.length)];
            }
        }

        this.game.selectedHero = target;
        this.game.battleHero = this.pickFirstAvailable(this.game.armyByHash);
        BattleAction action = this.planCounter(this.game.selectedHero.hp, this.game.selectedHero.atk, this.game.selectedHero.agi, GameScreen.instance.selectedHero.spd, this.game.selectedHero.def, this.game.selectedHero.mp, BattleUnit.getMpCap(this.game.selectedHero.monsterId, this.game));
        int count = 1;
        if (action.damages != null && action.damages.length > 0) {
            count = action.damages.length;
        }

        // With no per-slot damages, count is 1 and the single damage is checked against the
        // selected hero. action is set to null after use, so this branch must not run a second
        // time. Otherwise damages[i] is paired with unitSlots[i].
        for (int i = 0; i < count; ++i) {
            if (action.damages == null) {
                int remaining = this.game.selectedHero.hp + action.damage;
                action = null;
                if (remaining <= 0 && this.queueAction(-1, this.game.selectedHero)) {
                }
            } else if (this.game.unitSlots[i].hp + action.damages[i] <= 0 && this.queueAction(-1, this.game.unitSlots[i])) {
            }
        }

    }

    BattleUnit pickLower(BattleUnit first, BattleUnit second) {
        return first.hp <= second.hp ? first : second;
    }

    /**
     * Ties keep the earlier unit. Returns null when every slot is empty.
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
     * then skips the fade-out. needsRefresh true means the player side is still acting. It is
     * cleared only when every left unit has acted.
     */
    boolean settleRound() {
        if (this.game.needsRefresh) {
            if (this.allActed(this.game.armyByIndex)) {
                this.game.needsRefresh = false;
                this.clearActed(this.game.armyByIndex);
                this.clearActed(this.game.armyByHash);

                for (int i = 0; i < this.game.armyByIndex.length; ++i) {
                    if (this.game.armyByIndex[i] != null) {
                        if (this.game.armyByIndex[i].passive != null) {
                            this.game.armyByIndex[i].passive.turns--;
                            if (this.game.armyByIndex[i].passive.turns <= 0) {
                                this.game.armyByIndex[i].passive = null;
                                BattleUnit.recalcStats(this.game.armyByIndex[i]);
                            }
                        }

                        if (this.game.armyByIndex[i].actionTarget != null) {
                            this.game.armyByIndex[i].actionTarget.turns--;
                            if (this.game.armyByIndex[i].actionTarget.turns <= 0) {
                                this.game.armyByIndex[i].actionTarget = null;
                            }
                        }
                    }
                }

                return true;
            }
            return false;
        }

        // Enemy side done: both sides' hit flags reset and timed effects tick down. Passive
        // effects reaching 0 turns are removed and stats are recalculated. If any left unit is
        // still able to act, control returns to the player.
        if (this.allActed(this.game.armyByHash)) {
            this.clearActed(this.game.armyByIndex);
            this.clearActed(this.game.armyByHash);

            for (int i = 0; i < this.game.armyByHash.length; ++i) {
                if (this.game.armyByHash[i] != null) {
                    if (this.game.armyByHash[i].passive != null) {
                        this.game.armyByHash[i].passive.turns--;
                        if (this.game.armyByHash[i].passive.turns <= 0) {
                            this.game.armyByHash[i].passive = null;
                            BattleUnit.recalcStats(this.game.armyByHash[i]);
                        }
                    }

                    if (this.game.armyByHash[i].actionTarget != null) {
                        this.game.armyByHash[i].actionTarget.turns--;
                        if (this.game.armyByHash[i].actionTarget.turns <= 0) {
                            this.game.armyByHash[i].actionTarget = null;
                        }
                    }
                }
            }

            if (!this.allActed(this.game.armyByIndex)) {
                this.game.needsRefresh = true;
                return false;
            }
            this.game.needsRefresh = false;
            return true;
        }

        // Neither side is finished, so the enemy picks a pair and queues its counter.
        this.pickBattlePair();
        return true;
    }

    /**
     * A null array counts as idle. State 0 and state 8 both count as idle.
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
     * Picks the first unit still able to act. If all have acted, it takes the first non-null slot;
     * an all-null array would index -1.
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
     * Returns -1 when all living units have acted, otherwise the first slot not yet hit whose
     * action allows acting.
     */
    int indexAvailable(BattleUnit[] units) {
        int index = -1;
        if (this.allActed(units)) {
            return -1;
        } else {

            for (int i = 0; i < units.length; ++i) {
                if (units[i] != null && !units[i].hasHit && this.canAct(units[i])) {
                    index = i;
                    break;
                }
            }

            return index;
        }
    }

    /**
     * State 8 marks a fallen unit. Its slot is cleared and its cache released; the queued
     * replacement, if any, takes the same slot. Its slide-in width is set to the frame width plus
     * 30 so updateState animates it in.
     */
    void replaceFallen() {
        boolean replaced;
        int slot;
        if (this.game.selectedHero != null && this.game.selectedHero.state == 8) {
            slot = this.game.indexOfUnit(this.game.selectedHero, true);
            BattleUnit.releaseCache(this.game.selectedHero.monsterId);
            this.game.armyByIndex[slot] = null;
            replaced = false;
            if (this.game.selectedLeft != null) {
                this.game.selectedHero = this.game.selectedLeft;
                this.game.selectedLeft = null;
                replaced = true;
            }

            if (replaced) {
                this.game.armyByIndex[slot] = this.game.selectedHero;
                this.game.colWidths[slot] = Animation.getFrameSize(BattleUnit.createUnit(this.game.selectedHero.monsterId, this.game), this.game.selectedHero.actionStep, this.game.selectedHero.animFrame)[0] + 30;
                BattleUnit.startWait(this.game.selectedHero, -1);
                this.game.addMessage(String.valueOf(String.valueOf(this.game.getName(this.game.selectedHero, true))).concat(" 加入战斗"));
            } else {
                // With no replacement, the empty slot stays null and the side is checked for
                // survivors.
                BattleUnit.resetAction(this.game.selectedHero);
                if (!this.game.hasUnits(true)) {
                    this.game.resultCode = -1;
                }
            }
        }

        if (this.game.battleHero != null && this.game.battleHero.state == 8) {
            slot = this.game.indexOfUnit(this.game.battleHero, false);
            BattleUnit.releaseCache(this.game.battleHero.monsterId);
            this.game.armyByHash[slot] = null;
            replaced = false;
            if (this.game.selectedRight != null) {
                this.game.battleHero = this.game.selectedRight;
                this.game.selectedRight = null;
                replaced = true;
            }

            if (replaced) {
                this.game.armyByHash[slot] = this.game.battleHero;
                this.game.rightNameWidths[slot] = Animation.getFrameSize(BattleUnit.createUnit(this.game.battleHero.monsterId, this.game), this.game.battleHero.actionStep, this.game.battleHero.animFrame)[0] + 30;
                BattleUnit.startWait(this.game.battleHero, 1);
                this.game.addMessage(String.valueOf(String.valueOf(this.game.getName(this.game.battleHero, true))).concat(" 加入战斗"));
            } else {
                BattleUnit.resetAction(this.game.battleHero);
                if (!this.game.hasUnits(false)) {
                    this.game.resultCode = 1;
                }
            }
        }

    }

    void paintItemBag(Graphics g) {
        int color = g.getColor();
        g.setColor(255, 255, 255);
        int count = this.game.activeHeroes.size();
        int boxHeight = 80;
        int boxWidth = this.canvas.getWidth() - 30;
        int boxX = (this.canvas.getWidth() - boxWidth) / 2;
        int boxY = (this.canvas.getHeight() - boxHeight) / 2;
        // The panel widens by a fifth per frame, centered, and the contents are drawn only once
        // animStep reaches 5.
        GameScreen.drawPanelClamped(g, boxX + (boxWidth - boxWidth * GameScreen.animStep / 5) / 2, boxY, boxWidth * GameScreen.animStep / 5, boxHeight);
        if (GameScreen.animStep < 5) {
            ++GameScreen.animStep;
        }

        if (GameScreen.animStep == 5) {
            if (count > 0) {
                int lineHeight = GameCanvas.font.getHeight();
                int visible = boxHeight / lineHeight;
                int total = count;
                // The list scrolls so the cursor stays on the last visible line. Example: 80 px
                // with 16 px lines shows 5 lines; cursor 7 shows entries 3..7.
                int first = this.game.cursor < visible ? 0 : this.game.cursor - (visible - 1);
                int last = first + visible < total ? first + visible : total;
                int lineY = boxY + 3;

                for (int i = first; i < last; ++i) {
                    BattleUnit unit = (BattleUnit) this.game.activeHeroes.elementAt(i);
                    if (this.game.cursor == i) {
                        g.drawImage(GameScreen.cursorImage, boxX + GameScreen.frameCounter2 / 6 % 2 * 3, lineY + (lineHeight - GameScreen.cursorImage.getHeight()) / 2, 0);
                    }

                    String line = String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(this.game.getName(unit, true))))).append(" LV:").append(unit.turn)));
                    if (this.game.isReady(unit)) {
                        GameScreen.drawOutlinedText(g, line, boxX + 18, lineY, 16777215, 0);
                    } else {
                        GameScreen.drawOutlinedText(g, line, boxX + 18, lineY, 13158600, 0);
                    }

                    lineY += lineHeight;
                }

                if (first > 0) {
                    MathUtil.drawMirrored(GameScreen.canvas, g, GameScreen.arrowImage2, (this.canvas.getWidth() - 14 >> 1), boxY - 6 - GameScreen.frameCounter2 / 6 % 2 * 2, 14, 8, 0);
                }

                if (last < total) {
                    MathUtil.drawMirrored(GameScreen.canvas, g, GameScreen.arrowImage2, (this.canvas.getWidth() - 14 >> 1), boxY + boxHeight - GameScreen.frameCounter2 / 6 % 2 * 2, 14, 8, 1);
                }
            } else {
                String none = "无";
                GameScreen.drawOutlinedText(g, none, boxX + (boxWidth - GameCanvas.font.stringWidth(none) >> 1), boxY + 20, 16777215, 0);
            }
        }

        g.setColor(color);
        GameScreen.drawPageArrows(g, true, true);
    }

    void paintStatusMenu(Graphics g) {
        int lineHeight = GameCanvas.font.getHeight();
        int width = GameCanvas.font.stringWidth("更换出战") + 40;
        int height = lineHeight * this.game.menuOptions.length + 10;
        int x = this.canvas.getWidth() - width >> 1;
        int y = this.canvas.getHeight() - height >> 1;
        this.game.drawMenu(g, this.game.menuOptions, x, y, width, height, GameScreen.menuPage, 0);
        GameScreen.drawPageArrows(g, true, true);
    }
}
