import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Drawable {

    static GameScreen instance = null;
    static GameCanvas canvas = null;
    public static int allAttackMaxMan = 7;
    String title = null;
    static int menuCursor = 0x0000;
    static int dialogIndex = 0x0000;
    int headerHeight = (40 + (GameCanvas.font.getHeight()));
    int selectedIndex2 = 0;
    int defaultState;
    boolean active2 = false;
    Animation animation;
    int tileSize = 16;
    static Random random = new Random();
    static int frameCounter3 = 0;
    int count;
    static int screenState = 0;
    static Image arrowImage2 = null;
    Image coinIcon = null;
    static Image cursorImage = null;
    static Image bgImage = null;
    static Image buttonsImage = null;
    int[] costCounts = new int[((GameScreen) (null)).attackMaxMan];
    boolean animating = false;
    Vector units = new Vector();
    Menu battleState = null;
    String[] menuItems = null;
    Hero fusionSourceUnit = null;
    int[] cellFlags = null;
    Vector actionScript = null;
    static int frameCounter = 0;
    int mapId = 0x0000;
    Vector activeEvents = new Vector();
    Vector dialogAnswers = new Vector();
    int equipSlot = -1;
    int startY;
    static int leftAnimStep = 1;
    static int barSteps = 1;

    /**
     * Draws coin icon, left count, a 6-pixel separator frame, then right count, and returns the
     * width used from x. For example, with a 16-pixel icon the left number starts at x + 18.
     */
    int drawCurrencyPair(Graphics g, int x, int y, int leftCount, int rightCount) {
        int totalWidth = 0;
        g.drawImage(coinIcon, x, y, 0);
        int localFx = totalWidth + (coinIcon.getWidth() + 2);
        int leftWidth = drawNumber(g, (long) leftCount, x + localFx, y);
        localFx += leftWidth;
        Drawing.drawFrame(canvas, g, bgImage, x + localFx, y, 6, 9, 10);
        localFx += 6;
        int rightWidth = drawNumber(g, (long) rightCount, x + localFx, y);
        localFx += rightWidth;
        return localFx;
    }

    /**
     * Counts finished entries across both task lists. Every element of both vectors must be a
     * TaskEntry, or the cast fails.
     */
    int countTasks() {
        int totalCount = 0;
        int count2 = activeEvents.size();
        for (int index = 0; index < count2; index++) {
            if (((TaskEntry) (activeEvents.elementAt(index))).done) {
                totalCount++;
            }
            TaskEntry entry = null;
        }
        int count22 = dialogAnswers.size();
        for (int index = 0; index < count22; index++) {
            if (((TaskEntry) dialogAnswers.elementAt(index)).done) {
                totalCount++;
            }
            TaskEntry entry = null;
        }
        return totalCount;
    }

    void paintTaskMenu(Graphics g) {
        drawBase(g);
        String[] menuList = new String[0x03];
        menuList[0x0000] = "\u4e3b\u7ebf\u4efb\u52a1";
        menuList[0x0001] = "\u652f\u7ebf\u4efb\u52a1";
        menuList[0x0002] = "\u53d6\u6d88";
        // The menu width is twice the width of a fixed four-character string, so it does not
        // depend on the entries. The height is one font row per entry plus 10 pixels of padding.
        int menuWidth = (GameCanvas.font.stringWidth("\u4fee\u7406\u88c5\u5907")) * 2;
        int menuHeight = (GameCanvas.font.getHeight()) * menuList.length + 10;
        drawScrollList(g, menuList, (canvas.getWidth() - menuWidth) >> 1, (canvas.getHeight() - menuHeight) >> 1, menuWidth, menuHeight, dialogIndex, 1);
        menuList = null;
        drawArrows(g, true, true);
    }

    /**
     * Only state 40 gets the second caption, and only state 39 reads activeEvents. Any other state
     * shows the first caption over the dialogAnswers list.
     */
    void paintTasks(Graphics g) {
        drawBase(g);
        int oldClr = g.getColor();
        int txtH = GameCanvas.font.getHeight();
        int titleH = 25;
        drawFramedPanel(g, 0, 0, canvas.getWidth(), titleH, 100, 0, 100, 255, 100, 100, 0x0002, 0x0002, true);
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
            list = activeEvents;
        } else {
            list = dialogAnswers;
        }
        int count = list.size();
        if (count > 0) {
            // This is a scrolling window of rCnt rows. While the cursor is on the first page the
            // window starts at 0; after that the cursor is pinned to the last visible row. For
            // example, rCnt = 8 and cursor 10 give first = 3 and last = min(11, total).
            int rCnt = listH / txtH;
            int total = count;
            int first = 0x0000;
            int last = 0x0000;
            if (menuCursor < rCnt) {
                first = 0x0000;
                last = (first + rCnt) < total ? (first + rCnt) : total;
            } else {
                first = menuCursor - (rCnt - 1);
                last = (first + rCnt) < total ? (first + rCnt) : total;
            }
            int fy = listY + 3;
            int i = first;
            g.setColor(0xFF, 0xFF, 0xFF);
            while (i < last) {
                if (menuCursor == i) {
                    // (frameCounter3 / 6) % 2 flips between 0 and 1 every six frames, nudging the
                    // cursor 3 pixels back and forth.
                    int adj = (frameCounter3 / 6) % 2;
                    g.drawImage(cursorImage, listX + (0x0003 * adj), fy + (txtH - cursorImage.getHeight()) / 2, 0);
                }
                TaskEntry entry = (TaskEntry) (list.elementAt(i));
                String name = TaskEntry.titleOf(entry.taskId, this);
                drawOutlinedText(g, name, listX + 0x0003 + (listW - (12 + (GameCanvas.font.stringWidth(name)))) / 2, fy, 0xFFFFFF, 0);
                if (entry.done) {
                    // This puts the done marker just right of the centred name, using the same
                    // centring as the text.
                    int adj = (listW - ((0x0004 << 1) + (GameCanvas.font.stringWidth(name)))) / 2;
                    adj += listX + 0x0003 + GameCanvas.font.stringWidth(name);
                    Drawing.drawFrame(canvas, g, buttonsImage, adj, fy, 15, 14, 1);
                }
                fy += txtH;
                i++;
            }
            // The up arrow shows only when rows are hidden above, and the down arrow only when
            // rows are hidden below. Both bob 2 pixels in step with the cursor.
            if (first > 0) {
                int i2 = canvas.getWidth() - 14 >> 1;
                int i3 = ((listY - 6) - (((frameCounter3 / 6) % 2) << 1));
                Drawing.drawFrame(canvas, g, arrowImage2, i2, i3, 14, 8, 0);
            }
            if (last < total) {
                Drawing.drawFrame(canvas, g, arrowImage2, canvas.getWidth() - 14 >> 1, ((listY + listH) - (((frameCounter3 / 6) % 2) << 1)), 14, 8, 1);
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
        int index = Drawing.nextInt(random, 3);
        int oldClr = g.getColor();
        if (index == 0) {
            if (defaultState == 0x0002) {
                drawBase(g);
            } else if (Backdrop.current != null) {
                Backdrop.current.paint(g);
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
    int computePower(Hero hero, int teamSize) {
        int totalPower = 0;
        return ((hero.grade * 20) + (teamSize)) * 120;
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
        // full height once leftAnimStep is 5.
        int animH = (listH * leftAnimStep) / 5;
        drawFrameBorder(g, listX, listY, listW, animH);
        if (leftAnimStep < 5) {
            leftAnimStep++;
        }
        int rCnt = units.size();
        if (rCnt > 0) {
            int listSize = listH / txtH;
            int total = rCnt;
            int first = 0x0000;
            int last = 0x0000;
            if (selectedIndex2 < listSize) {
                first = 0x0000;
                last = (first + listSize) < total ? (first + listSize) : total;
            } else {
                first = selectedIndex2 - (listSize - 1);
                last = (first + listSize) < total ? (first + listSize) : total;
            }
            int fy = listY + 3;
            // free units are counted from the first visible row; the first allAttackMaxMan of them are shown in red
            int freeIndex = first;
            int i = first;
            while (i < last) {
                Hero hero = (Hero) (units.elementAt(i));
                // The role cursor is drawn only in state 22, so other states that reuse this list
                // show no cursor.
                if (selectedIndex2 == i && screenState == 22) {
                    int i2 = listX;
                    int i3 = ((frameCounter3 / 6) % 2);
                    int adj = (i2 + (3 * i3));
                    g.drawImage(cursorImage, adj, fy + (txtH - cursorImage.getHeight()) / 2, 0);
                }
                String name = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(Hero.nameOf(hero.typeId, this)))).append(" LV:").append(hero.level)));
                // The fusion-source check wins over the red rule. A free fusion source is still
                // yellow, yet it still advances freeIndex.
                if (isFree(hero)) {
                    if (fusionSourceUnit == hero) {
                        g.setColor(0xFF, 0xFF, 0);
                        drawOutlinedText(g, name, listX + 0x0012, fy, 0xFFFF00, 0);
                    } else if (freeIndex < allAttackMaxMan) {
                        drawOutlinedText(g, name, listX + 0x0012, fy, 0xFF0000, 0);
                    } else {
                        drawOutlinedText(g, name, listX + 0x0012, fy, 0xFFFFFF, 0);
                    }
                    freeIndex++;
                } else if (fusionSourceUnit == hero) {
                    drawOutlinedText(g, name, listX + 0x0012, fy, 0xFFFF00, 0);
                } else {
                    drawOutlinedText(g, name, listX + 0x0012, fy, 0xC8C8C8, 0);
                }
                fy += txtH;
                i++;
            }
            if (first > 0) {
                Drawing.drawFrame(canvas, g, arrowImage2, canvas.getWidth() - 14 >> 1, ((listY - 6) - (((frameCounter3 / 6) % 2) << 1)), 14, 8, 0);
            }
            if (last < total) {
                Drawing.drawFrame(canvas, g, arrowImage2, canvas.getWidth() - 14 >> 1, ((listY + listH) - (((frameCounter3 / 6) % 2) << 1)), 14, 8, 1);
            }
        } else {
            String noRole = "\u65e0\u4eba\u7269";
            drawOutlinedText(g, noRole, listX + ((listW - GameCanvas.font.stringWidth(noRole)) >> 1), listY + 20, 0xFFFFFF, 0);
        }
        if (rCnt > 0) {
            // selectedIndex2 must be below units.size(), or elementAt throws
            // ArrayIndexOutOfBoundsException.
            Hero selectedHero = (Hero) (units.elementAt(selectedIndex2));
            drawUnitPanel(g, selectedHero, -1);
        }
        g.setColor(oldClr);
        drawArrows(g, true, true);
    }

    /**
     * index is used both as the Item.kinds entry and as the bucket the removed item returns to.
     * The method always returns true and refreshes stats even when the slot was already empty.
     */
    boolean unequipItem(Hero paramRole, int index) {
        Item selectedItem = null;
        if (Item.kinds[index].wieldable) {
            selectedItem = paramRole.weapon;
            paramRole.weapon = null;
        } else if (Item.kinds[index].wearable) {
            int i = Hero.slotIndexOf(paramRole, index);
            if (i != -1) {
                selectedItem = paramRole.equipment[i];
                paramRole.equipment[i] = null;
            }
        }
        Hero.refreshStats(paramRole);
        if (selectedItem != null) {
            Vector itemVector = getBucket(index);
            itemVector.addElement(selectedItem);
            itemVector = null;
        }
        selectedItem = null;
        return true;
    }

    /**
     * Returns false for a zero or negative count or for non-equipment. Otherwise the item replaces
     * whatever held its slot.
     */
    boolean equipItem(Hero hero, Item item) {
        if (item.count <= 0) {
            return false;
        }
        if (!Item.isEquipment(item.id, this)) {
            return false;
        }
        int itemTypeGroup = Item.kindOf(item.id, this);
        Object equippedItem = null;
        if (!Item.isWeapon(item.id, this)) {
            Item previousWeapon;
            // These fixed ids are bound to slots 0, 1 and 2 directly. Every other non-weapon id
            // finds its slot through slotIndexOf on its kind.
            if ((item.id == 701) || (item.id == 705)) {
                previousWeapon = hero.equipment[0];
                hero.equipment[0] = item;
            } else if ((item.id == 700) || (item.id == 704)) {
                previousWeapon = hero.equipment[1];
                hero.equipment[1] = item;
            } else if ((item.id == 702) || (item.id == 706)) {
                previousWeapon = hero.equipment[2];
                hero.equipment[2] = item;
            } else {
                int slotIndex = Hero.slotIndexOf(hero, itemTypeGroup);
                previousWeapon = hero.equipment[slotIndex];
                hero.equipment[slotIndex] = item;
            }
            equippedItem = previousWeapon;
        } else {
            equippedItem = hero.weapon;
            hero.weapon = item;
        }
        // Stats are refreshed only after the slot has changed, so they reflect the new item.
        Hero.refreshStats(hero);
        Vector equipGroup = getBucket(itemTypeGroup);
        // The equipped object itself leaves its kind bucket. The item it replaced goes back to the
        // bag as a new Item with the same id and count.
        equipGroup.removeElement(item);
        if (equippedItem != null) {
            Item _item = new Item(this, ((Item) equippedItem).id, ((Item) equippedItem).count);
            addItemToBag(_item);
            _item = null;
        }
        equipGroup = null;
        equippedItem = null;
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
        String menu = "\u4e00\u4e8c\u4e09\u56db";
        // The popup width comes from a fixed four-character string plus 40, not from menuItems.
        int menuW = (GameCanvas.font.stringWidth(menu)) + 40;
        int menuH = (GameCanvas.font.getHeight()) * menuItems.length + 10;
        int menuX = (canvas.getWidth() - menuW) >> 1;
        int menuY = (canvas.getHeight() - menuH) >> 1;
        drawScrollList(g, menuItems, menuX, menuY, menuW, menuH, menuCursor, 1);
        drawArrows(g, true, true);
    }

    int countCompleted() {
        int completed = 0;
        // Index 0 is never counted, and only the value 1 counts as complete.
        for (int i = 1; i < cellFlags.length; i++) {
            if (cellFlags[i] == 0x01) {
                completed++;
            }
        }
        return completed;
    }

    void paintCompletion(Graphics g) {
        int oldClr = g.getColor();
        g.setColor(0xFF, 0xFF, 0xFF);
        int txtH = GameCanvas.font.getHeight();
        int titleH = 0x0014;
        drawFramedPanel(g, 0, 0, canvas.getWidth(), titleH, 100, 0, 100, 255, 100, 100, 0x0002, 0x0002, true);
        // The percentage divides by the full array length with integer truncation, so 37 of 50
        // gives 74%. cellFlags must not be empty, or this divides by zero.
        String caption = "\u5f53\u524d\u56fe\u9274\u5b8c\u6210\u5ea6" + (countCompleted() * 100 / cellFlags.length) + "%";
        g.drawString(caption, (canvas.getWidth() - (GameCanvas.font.stringWidth(caption))) / 2, (titleH - txtH) / 2, 0);
        int listH = ((canvas.getHeight() / 3) << 1);
        int listW = canvas.getWidth() - (10 << 1);
        int listX = (canvas.getWidth() - listW) >> 1;
        int listY = ((canvas.getHeight() - listH) / 3) << 1;
        drawFramedPanel(g, listX, listY, listW, listH, 100, 0, 100, 255, 100, 100, 0x0002, 0x0002, true);
        caption = null;
        // Rows come from Hero.entries while flags are read from cellFlags at the same index.
        // cellFlags must therefore be at least as long as Hero.entries.
        int count = Hero.entries.length;
        int rCnt = listH / txtH;
        int total = count;
        int first = 0x0000;
        int last = 0x0000;
        if (selectedIndex2 < rCnt) {
            first = 0x0000;
            last = (first + rCnt) < total ? (first + rCnt) : total;
        } else {
            first = selectedIndex2 - (rCnt - 1);
            last = (first + rCnt) < total ? (first + rCnt) : total;
        }
        int fy = listY + 3;
        int i = first;
        while (i < last) {
            if (selectedIndex2 == i) {
                int i2 = listX;
                int i3 = ((frameCounter3 / 6) % 2);
                int adj = (i2 + (3 * i3));
                g.drawImage(cursorImage, adj, fy + (txtH - cursorImage.getHeight()) / 2, 0);
            }
            String name = (String.valueOf(i + 1)) + ":";
            // Only 0 shows the placeholder; any non-zero flag shows the name in red. This is
            // broader than countCompleted, which counts only 1.
            if (cellFlags[i] == 0) {
                g.setColor(0xFF, 0xFF, 0xFF);
                name += "??\u672a\u77e5??";
            } else {
                g.setColor(0xFF, 0, 0);
                name += "" + (Hero.nameOf(i, this));
            }
            name += " " + (Hero.categoryName(Hero.categoryOf(i, this)));
            int adj = listX + 3;
            adj += (listW - (GameCanvas.font.stringWidth(name))) / 2;
            g.drawString(name, adj, fy, 0);
            fy += txtH;
            i++;
        }
        if (first > 0) {
            int i2 = canvas.getWidth() - 14 >> 1;
            int i3 = ((listY - 6) - (((frameCounter3 / 6) % 2) << 1));
            Drawing.drawFrame(canvas, g, arrowImage2, i2, i3, 14, 8, 0);
        }
        if (last < total) {
            Drawing.drawFrame(canvas, g, arrowImage2, canvas.getWidth() - 14 >> 1, ((listY + listH) - (((frameCounter3 / 6) % 2) << 1)), 14, 8, 1);
        }
        g.setColor(oldClr);
        drawArrows(g, true, true);
    }

    void paintEquipment(Graphics g) {
        int oldClr = g.getColor();
        g.setColor(0xFF, 0xFF, 0xFF);
        int txtH = GameCanvas.font.getHeight();
        int rCnt = units.size();
        // The bottom info panel holds three text rows plus 5 pixels, and the unit list fills the
        // height above it.
        int infoH = txtH * 3 + 5;
        int listH = canvas.getHeight() - infoH - 5;
        int listW = canvas.getWidth() - (10 << 1);
        int listX = (canvas.getWidth() - listW) >> 1;
        int listY = 2;
        drawFramedPanel(g, listX, listY, listW, listH, 100, 0, 100, 255, 100, 100, 0x0002, 0x0002, true);
        if (rCnt > 0) {
            int listSize = listH / txtH;
            int total = rCnt;
            int first = 0x0000;
            int last = 0x0000;
            if (selectedIndex2 < listSize) {
                first = 0x0000;
                last = (first + listSize) < total ? (first + listSize) : total;
            } else {
                first = selectedIndex2 - (listSize - 1);
                last = (first + listSize) < total ? (first + listSize) : total;
            }
            int fy = listY + 3;
            int i = first;
            while (i < last) {
                Hero hero = (Hero) (units.elementAt(i));
                // The cursor is drawn only in states 27 and 28.
                if (selectedIndex2 == i && (screenState == 27 || screenState == 28)) {
                    int i2 = listX;
                    int i3 = ((frameCounter3 / 6) % 2);
                    int adj = (i2 + (3 * i3));
                    g.drawImage(cursorImage, adj, fy + (txtH - cursorImage.getHeight()) / 2, 0);
                }
                String name = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(cardName(hero, false)))).append(" LV:").append(hero.level)));
                g.setColor(ColorScheme.schemes[Hero.colorIndexOf(hero.typeId, instance)].red, ColorScheme.schemes[Hero.colorIndexOf(hero.typeId, instance)].green, ColorScheme.schemes[Hero.colorIndexOf(hero.typeId, instance)].blue);
                drawOutlinedText(g, name, listX + 0x0012, fy, 0xFFFFFF, 0);
                // With battleState set, each equipment row gets a fit label. Weapon ids 703 and
                // 707 always fit. Other weapons fit when the hero's weapon kind matches the item
                // kind or is -1. Non-weapon equipment always fits, and non-equipment gets no
                // label.
                if (battleState != null) {
                    String equipActionText = "";
                    int itemType = battleState.item.id;
                    Item.kindOf(itemType, this);
                    if (Item.isEquipment(itemType, this)) {
                        if (Item.isWeapon(itemType, this)) {
                            if (itemType == 703 || itemType == 707) {
                                equipActionText = "\u53ef\u4ee5\u88c5";
                            } else if (Hero.weaponKindOf(hero.typeId, this) == Item.kindOf(itemType, this) || Hero.weaponKindOf(hero.typeId, this) == -1) {
                                equipActionText = "\u53ef\u4ee5\u88c5";
                            } else {
                                equipActionText = "\u65e0\u6cd5\u88c5";
                            }
                        } else {
                            equipActionText = "\u53ef\u4ee5\u88c5";
                        }
                        drawOutlinedText(g, equipActionText, listX + 0x0014 + (GameCanvas.font.stringWidth(name)), fy, 0xFFFFFF, 0);
                    }
                }
                fy += txtH;
                i++;
            }
            if (first > 0) {
                Drawing.drawFrame(canvas, g, arrowImage2, canvas.getWidth() - 14 >> 1, ((listY - 6) - (((frameCounter3 / 6) % 2) << 1)), 14, 8, 0);
            }
            if (last < total) {
                Drawing.drawFrame(canvas, g, arrowImage2, canvas.getWidth() - 14 >> 1, ((listY + listH) - (((frameCounter3 / 6) % 2) << 1)), 14, 8, 1);
            }
        } else {
            String noRole = "\u65e0\u4eba\u7269";
            drawOutlinedText(g, noRole, listX + ((listW - GameCanvas.font.stringWidth(noRole)) >> 1), listY + 20, 0xFFFFFF, 0);
        }
        listY = (canvas.getHeight() - infoH);
        drawFramedPanel(g, 0, listY, canvas.getWidth(), infoH, 100, 0, 100, 255, 100, 100, 0x0002, 0x0002, true);
        if (rCnt > 0) {
            listY += 3;
            Hero selectedUnit = (Hero) (units.elementAt(selectedIndex2));
            int fx = 3;
            g.setColor(0xFF, 0xFF, 0xFF);
            drawOutlinedText(g, "\u6b66\u5668\uff1a", fx, listY, 0xFFFFFF, 0);
            fx += 5;
            fx += GameCanvas.font.stringWidth("\u6b66\u5668:");
            if (selectedUnit.weapon != null) {
                Drawing.drawFrame(canvas, g, Item.iconOf(selectedUnit.weapon.id, this), fx, listY, 16, 16, Item.iconFrameOf(selectedUnit.weapon.id, this));
                g.drawImage(instance.itemFrameImage, fx, listY, 0);
                fx += 18;
                int[] color = Item.colorOf(selectedUnit.weapon.id, this);
                g.setColor(color[0], color[1], color[2]);
                color = null;
                g.drawString(Item.nameOf(selectedUnit.weapon, selectedUnit.weapon.id, this), fx, listY, 0);
            } else {
                drawOutlinedText(g, "\u65e0\u88c5\u5907", fx, listY, 0xFFFFFF, 0);
            }
            int equipIndex = 0;
            // At most two slot rows are listed, which, with the weapon row, fills the three rows
            // reserved in infoH.
            for (int j = 0; j < 2 && j < selectedUnit.slotTypes.length; j++) {
                fx = 3;
                listY += txtH;
                g.drawString(Item.slotName(selectedUnit.slotTypes[j]) + "\uff1a", fx, listY, 0);
                fx += 5;
                fx += GameCanvas.font.stringWidth(Item.slotName(selectedUnit.slotTypes[j]) + ":");
                equipIndex = Hero.slotIndexOf(selectedUnit, selectedUnit.slotTypes[j]);
                if (selectedUnit.equipment[equipIndex] != null) {
                    Drawing.drawFrame(canvas, g, Item.iconOf(selectedUnit.equipment[equipIndex].id, this), fx, listY, 16, 16, Item.iconFrameOf(selectedUnit.equipment[equipIndex].id, this));
                    g.drawImage(instance.itemFrameImage, fx, listY, 0);
                    fx += 18;
                    int[] color = Item.colorOf(selectedUnit.equipment[equipIndex].id, this);
                    g.setColor(color[0], color[1], color[2]);
                    color = null;
                    g.drawString(Item.nameOf(selectedUnit.equipment[equipIndex], selectedUnit.equipment[equipIndex].id, this), fx, listY, 0);
                } else {
                    drawOutlinedText(g, "\u65e0\u88c5\u5907", fx, listY, 0xFFFFFF, 0);
                }
            }
            selectedUnit = null;
        }
        g.setColor(oldClr);
        drawArrows(g, true, true);
    }
}
