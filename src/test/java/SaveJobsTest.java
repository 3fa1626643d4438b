import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Saving and loading (J27, Continue): the menu's save, the game played over it, and Continue
 * bringing the saved game back; then the start-up read of the same record.
 */
public class SaveJobsTest {

    static final int FIRE = GameHarness.FIRE, SOFT_LEFT = GameHarness.SOFT_LEFT, DOWN = GameHarness.DOWN,
            RIGHT = GameHarness.RIGHT;

    /** Opens the walk menu (left soft), confirms the entry, and answers its prompt with fire. */
    static void menuAsked(GameScreen g, String entry) {
        GameHarness.key(SOFT_LEFT);
        GameHarness.waitState(21);
        for (int i = 0; i < 12 && !g.helpEntries[g.selectedRow].equals(entry); i++)
            GameHarness.key(DOWN);
        GameHarness.key(FIRE);
        GameHarness.waitState(8);
        GameHarness.waitFor("prompt shown", () -> GameScreen.isFadeComplete());
        GameHarness.key(FIRE);
    }

    static String item(Item it) {
        if (it == null)
            return "-";
        String s = it.id + "/" + it.durability + "[";
        for (int i = 0; i < it.forgeItems.size(); i++)
            s += item((Item) it.forgeItems.elementAt(i));
        return s + "]";
    }

    /** Everything a save must bring back, as one line. */
    static String state(GameScreen g) {
        StringBuffer s = new StringBuffer();
        // The hero's tile, and where the drawn tiles lie against him (the same after a walk or a load).
        s.append(g.mapId + " " + GameScreen.snapToTileWidth(g.activeEntity.x) + "," + GameScreen.snapToTileHeight(g.activeEntity.y)
                + " view " + (g.scrollCol * 16 - g.backdropX - g.viewX) + "," + (g.topRow * 16 - g.backdropY - g.viewY)
                + " " + g.activeEntity.direction + " gold "
                + GameScreen.gold + " rep " + GameScreen.reputation + " played " + g.blockKeys + " seen "
                + Arrays.toString(g.seenMonsters) + "\n");
        for (int i = 0; i < g.units.size(); i++) {
            BattleUnit u = (BattleUnit) g.units.elementAt(i);
            s.append(u.monsterId + " lv" + u.level + " exp" + u.exp + " hp" + u.hp + "/" + u.hpCap + " mp" + u.mp + "/"
                    + u.mpCap + " atk" + u.atk + " " + Arrays.deepToString(u.skills) + " " + item(u.equipped));
            for (int j = 0; j < u.equips.length; j++)
                s.append(" " + item(u.equips[j]));
            s.append("\n");
        }
        for (int i = 0; i < GameScreen.buckets.length; i++)
            for (int j = 0; j < GameScreen.buckets[i].size(); j++)
                s.append(item((Item) GameScreen.buckets[i].elementAt(j)) + " ");
        for (int i = 0; i < g.mainQuests.size(); i++) {
            TaskEntry t = (TaskEntry) g.mainQuests.elementAt(i);
            s.append(" quest" + t.taskId + (t.done ? " done" : ""));
        }
        return s.toString();
    }

    @Test
    public void aSavedGameContinuesWhereItWasAfterAnotherGameWasPlayed() {
        GameHarness.clearSaves();
        GameScreen g = GameHarness.newGame();
        GameHarness.hold(RIGHT, 5);
        for (int i = 0; i < 4 && g.activeEntity.x % 16 == 0; i++)
            GameHarness.hold(RIGHT, 1);                 // the save is made off the tile grid
        GameHarness.waitState(2);
        // What play changes, set as the game sets it: gold, a level, a wound, a learnt skill,
        // a worn cap, a forged and worn-down armour, a second general, a quest, a seen general.
        GameHarness.run(() -> {
            BattleUnit hero = (BattleUnit) g.units.elementAt(0);
            GameScreen.gold = 4321;
            GameScreen.reputation = 15;
            hero.exp = hero.expToNext + 3;
            BattleUnit.levelUp(hero, true);
            BattleUnit.addSkill(hero, 3, 2);
            hero.hp -= 9;
            hero.mp -= 4;
            g.equipItem(hero, (Item) g.getBucket(1).elementAt(0));
            Item armour = (Item) g.getBucket(2).elementAt(0);
            armour.durability = 4;
            armour.forgeItems.addElement(g.newItem(801));
            g.units.addElement(g.createUnit(19, 3, null, -1));
            g.mainQuests.addElement(new TaskEntry(g, 1));
            g.markMonsterSeen(19);
        });
        String saved = state(g);
        menuAsked(g, "游戏存储");
        GameHarness.waitFor("存储完毕", () -> "存储完毕".equals(GameScreen.messageText));
        GameHarness.key(FIRE);
        GameHarness.waitState(21);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(2);

        // Another game over it, left by the menu's quit, as a restarted phone knows nothing.
        menuAsked(g, "退出游戏");
        GameHarness.waitFor("title", () -> GameHarness.canvas().screen instanceof TitleScreen);
        GameHarness.newGame();
        assertNotEquals(saved, state(g));
        menuAsked(g, "退出游戏");

        TitleScreen t = GameHarness.toTitleMenu();
        GameHarness.key(RIGHT);
        GameHarness.frames(6);
        assertEquals(1, t.menuSelection);
        GameHarness.key(FIRE);
        GameHarness.waitFor("saved game", () -> GameHarness.canvas().screen instanceof GameScreen
                && GameScreen.screenState == 2);
        assertEquals(saved, state(g));
    }

    @Test
    public void startUpReadsOnlyTheSoundAndCopesWithNoSave() throws Exception {
        GameHarness.canvas();
        // No store, then an empty one: nothing changes.
        GameHarness.clearSaves();
        GameHarness.run(() -> {
            GameScreen.soundOn = true;
            new SavedGame(null, GameHarness.canvas).load();
        });
        assertTrue(GameScreen.soundOn);
        RecordStore.openRecordStore(GameCanvas.gameName + "Game", true).closeRecordStore();
        GameHarness.run(() -> {
            GameScreen.soundOn = false;
            new SavedGame(null, GameHarness.canvas).load();
        });
        assertFalse(GameScreen.soundOn);

        // A game saved with the music on: start-up restores it; Continue keeps the prompt's choice.
        GameScreen g = GameHarness.newGame();
        GameHarness.run(() -> {
            GameScreen.soundOn = true;
            new SavedGame(g, GameHarness.canvas).save(true);
            GameScreen.soundOn = false;
            new SavedGame(null, GameHarness.canvas).load();
        });
        assertTrue(GameScreen.soundOn);
        GameHarness.run(() -> {
            GameScreen.soundOn = false;
            new SavedGame(g, GameHarness.canvas).load();
        });
        assertFalse(GameScreen.soundOn);
    }
}
