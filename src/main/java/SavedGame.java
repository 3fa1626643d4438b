/*
 * save turns the whole game into bytes through write and its helpers, then stores them as record
 * 1; load reads record 1 back, takes the leading sound flag itself and passes the rest to read.
 * write and read must stay mirror images, field for field and in the same order, because nothing
 * in the record marks where a value starts. Lists and arrays are written as a count followed by
 * their elements. Every error from the streams or the record store is printed and then dropped, so
 * callers never learn whether a save or load succeeded.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The saved game: record 1 of the RecordStore gameName + "Game" (the store TitleScreen checks
 * for Continue). save writes the game, load reads it back; with no game (start-up) load reads
 * only the sound flag, the record's first value. Layout, in order:
 * soundOn, player name, mapId, centerX, centerY, facing, gold, level, speedMultiplier,
 * difficulty, reputation, initPlace, maxLevel, attackMaxMan, allAttackMaxMan, levelFlags,
 * keyFlags, seenMonsters, the party (units), the bag (buckets), the quests (mainQuests,
 * sideQuests), the flag lists flagKeys, flagPairs, cellLinkRecords, openedChests, and blockKeys.
 */
public class SavedGame {
    GameScreen game;
    GameCanvas canvas;

    public SavedGame(GameScreen game, GameCanvas canvas) {
        this.game = game;
        this.canvas = canvas;
    }

    /**
     * Both save and load open the store by this name, so a different name would stop load from
     * finding earlier saves.
     */
    static String storeName() {
        return GameCanvas.gameName + "Game";
    }

    /** Writes the game over the previous save. The flag says the player asked for it; auto-saves pass false. */
    void save(boolean asked) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The game is encoded fully in memory before the store is opened, so an exception
            // while encoding never touches the stored record.
            write(out);
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName(), true);
            // A new store gets its first record as id 1; after that, each save overwrites record 1
            // in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads the save back; an absent or empty store leaves everything as it is. */
    void load() {
        try {
            // Opening with create set makes an empty store on a first run, which the record count
            // check below treats as having no save.
            RecordStore store = RecordStore.openRecordStore(storeName(), true);
            byte[] data = null;
            if (store.getNumRecords() > 0) {
                data = store.getRecord(1);
            }
            store.closeRecordStore();
            if (data == null) {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Continue keeps the music choice just made at the title's prompt.
            boolean sound = in.readBoolean();
            // With no game, only the sound flag is taken and the rest of the record is not parsed.
            if (game == null) {
                GameScreen.soundOn = sound;
            } else {
                read(in);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void write(DataOutputStream out) throws IOException {
        // read does not read this flag itself, because load has already consumed it.
        out.writeBoolean(GameScreen.soundOn);
        // A null name is stored as an empty string, and read turns an empty string back into null.
        out.writeUTF(GameScreen.inputBuffer == null ? "" : GameScreen.inputBuffer);
        out.writeInt(game.mapId);
        out.writeInt(game.centerX);
        out.writeInt(game.centerY);
        out.writeInt(game.activeEntity.direction);
        out.writeLong(GameScreen.gold);
        out.writeInt(GameScreen.level);
        out.writeInt(GameScreen.speedMultiplier);
        out.writeInt(GameScreen.difficulty);
        out.writeInt(GameScreen.reputation);
        out.writeInt(game.initPlace);
        out.writeInt(BattleUnit.maxLevel);
        out.writeInt(GameScreen.attackMaxMan);
        out.writeInt(GameScreen.allAttackMaxMan);
        writeInts(out, GameScreen.levelFlags);
        // keyFlags carries its own length, and read builds a new array of that size.
        out.writeInt(GameScreen.keyFlags.length);
        for (int i = 0; i < GameScreen.keyFlags.length; i++) {
            out.writeBoolean(GameScreen.keyFlags[i]);
        }
        writeInts(out, game.seenMonsters);

        out.writeInt(game.units.size());
        for (int i = 0; i < game.units.size(); i++) {
            writeUnit(out, (BattleUnit) game.units.elementAt(i));
        }
        // The bucket count comes first, and each bucket follows as a counted item list.
        out.writeInt(GameScreen.buckets.length);
        for (int i = 0; i < GameScreen.buckets.length; i++) {
            writeItems(out, GameScreen.buckets[i]);
        }
        writeTasks(out, game.mainQuests);
        writeTasks(out, game.sideQuests);
        writeStrings(out, game.flagKeys);
        writeStrings(out, game.flagPairs);
        writeStrings(out, game.cellLinkRecords);
        writeStrings(out, game.openedChests);
        out.writeUTF(game.blockKeys);
    }

    void read(DataInputStream in) throws IOException {
        String name = in.readUTF();
        GameScreen.inputBuffer = name.length() > 0 ? name : null;
        game.mapId = in.readInt();
        game.centerX = in.readInt();
        game.centerY = in.readInt();
        game.activeEntity.direction = in.readInt();
        GameScreen.gold = in.readLong();
        GameScreen.level = in.readInt();
        GameScreen.speedMultiplier = in.readInt();
        GameScreen.difficulty = in.readInt();
        GameScreen.reputation = in.readInt();
        game.initPlace = in.readInt();
        BattleUnit.maxLevel = in.readInt();
        GameScreen.attackMaxMan = in.readInt();
        GameScreen.allAttackMaxMan = in.readInt();
        GameScreen.levelFlags = readInts(in);
        GameScreen.keyFlags = new boolean[in.readInt()];
        for (int i = 0; i < GameScreen.keyFlags.length; i++) {
            GameScreen.keyFlags[i] = in.readBoolean();
        }
        game.seenMonsters = readInts(in);

        // Emptying the party before adding units means loading replaces it rather than adding to
        // it.
        game.units.removeAllElements();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            game.units.addElement(readUnit(in));
        }
        GameScreen.buckets = new Vector[in.readInt()];
        for (int i = 0; i < GameScreen.buckets.length; i++) {
            GameScreen.buckets[i] = readItems(in);
        }
        // readTasks and readStrings empty the game's existing Vectors and fill them again, so the
        // game keeps the same Vector objects.
        readTasks(in, game.mainQuests);
        readTasks(in, game.sideQuests);
        readStrings(in, game.flagKeys);
        readStrings(in, game.flagPairs);
        readStrings(in, game.cellLinkRecords);
        readStrings(in, game.openedChests);
        game.blockKeys = in.readUTF();
        // Each "kind*text" record changed a cell's links when it was logged; they are set again.
        for (int i = 0; i < game.cellLinkRecords.size(); i++) {
            String record = (String) game.cellLinkRecords.elementAt(i);
            int star = record.indexOf("*");
            // For example, the record "3*abc" has its star at index 1, so it calls
            // parseCellLinks(3, "abc").
            game.parseCellLinks(Integer.parseInt(record.substring(0, star)), record.substring(star + 1));
        }
    }

    // A unit's stats grow by random rolls, so every stat is kept, not only the level.
    void writeUnit(DataOutputStream out, BattleUnit unit) throws IOException {
        out.writeInt(unit.monsterId);
        out.writeInt(unit.level);
        out.writeInt(unit.exp);
        out.writeInt(unit.expToNext);
        // readUnit reads this array back by position (0 is hp, 16 is useCount), so a new stat must
        // be added in the same position in both methods.
        int[] stats = {unit.hp, unit.hpBase, unit.hpCap, unit.mpBase, unit.atk, unit.atkBase, unit.crit,
                unit.critBase, unit.def, unit.defBase, unit.agi, unit.agiBase, unit.intellect, unit.intellectBase,
                unit.mp, unit.mpCap, unit.useCount};
        writeInts(out, stats);
        out.writeBoolean(unit.alive);
        out.writeBoolean(unit.available);
        out.writeBoolean(unit.noLevelCap);
        out.writeInt(unit.skillCount);
        // No count is written for the skills: readUnit loops over the skills array of the unit it
        // builds. That array must therefore have the same length as the one saved here.
        for (int i = 0; i < unit.skills.length; i++) {
            writeInts(out, unit.skills[i]);
        }
        writeItem(out, unit.equipped);
        // readUnit stores this many items into the equips array the constructor built, so that
        // array must have at least this many slots.
        out.writeInt(unit.equips.length);
        for (int i = 0; i < unit.equips.length; i++) {
            writeItem(out, unit.equips[i]);
        }
    }

    BattleUnit readUnit(DataInputStream in) throws IOException {
        // The unit is first built from its saved monster id, and the saved fields below then
        // overwrite what the constructor set.
        BattleUnit unit = new BattleUnit(game, in.readInt());
        unit.level = in.readInt();
        unit.exp = in.readInt();
        unit.expToNext = in.readInt();
        int[] stats = readInts(in);
        unit.hp = stats[0];
        unit.hpBase = stats[1];
        unit.hpCap = stats[2];
        unit.mpBase = stats[3];
        unit.atk = stats[4];
        unit.atkBase = stats[5];
        unit.crit = stats[6];
        unit.critBase = stats[7];
        unit.def = stats[8];
        unit.defBase = stats[9];
        unit.agi = stats[10];
        unit.agiBase = stats[11];
        unit.intellect = stats[12];
        unit.intellectBase = stats[13];
        unit.mp = stats[14];
        unit.mpCap = stats[15];
        unit.useCount = stats[16];
        unit.alive = in.readBoolean();
        unit.available = in.readBoolean();
        unit.noLevelCap = in.readBoolean();
        unit.skillCount = in.readInt();
        for (int i = 0; i < unit.skills.length; i++) {
            unit.skills[i] = readInts(in);
        }
        unit.equipped = readItem(in);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            unit.equips[i] = readItem(in);
        }
        return unit;
    }

    // An item is its id, durability, tick count and the items forged into it; -1 stands for none.
    void writeItem(DataOutputStream out, Item item) throws IOException {
        if (item == null) {
            // A null item is written as the id -1, so no real item may use that id.
            out.writeInt(-1);
            return;
        }
        out.writeInt(item.id);
        // readItem passes this value to the Item constructor as its second argument.
        out.writeInt(item.durability);
        out.writeInt(item.tickCount);
        // The forged items are written as a nested item list, so items inside items are saved
        // recursively.
        writeItems(out, item.forgeItems);
    }

    Item readItem(DataInputStream in) throws IOException {
        int id = in.readInt();
        if (id == -1) {
            return null;
        }
        Item item = new Item(game, id, in.readInt());
        item.tickCount = in.readInt();
        item.forgeItems = readItems(in);
        return item;
    }

    void writeItems(DataOutputStream out, Vector items) throws IOException {
        // null elements are written as -1 and read back as null, so every element keeps its
        // position in the list.
        out.writeInt(items.size());
        for (int i = 0; i < items.size(); i++) {
            writeItem(out, (Item) items.elementAt(i));
        }
    }

    Vector readItems(DataInputStream in) throws IOException {
        Vector items = new Vector();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            items.addElement(readItem(in));
        }
        return items;
    }

    void writeTasks(DataOutputStream out, Vector tasks) throws IOException {
        out.writeInt(tasks.size());
        for (int i = 0; i < tasks.size(); i++) {
            TaskEntry task = (TaskEntry) tasks.elementAt(i);
            // Only the task id and its done flag are kept; readTasks lets the TaskEntry
            // constructor rebuild everything else from the id.
            out.writeInt(task.taskId);
            out.writeBoolean(task.done);
        }
    }

    void readTasks(DataInputStream in, Vector tasks) throws IOException {
        tasks.removeAllElements();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            TaskEntry task = new TaskEntry(game, in.readInt());
            task.done = in.readBoolean();
            tasks.addElement(task);
        }
    }

    void writeStrings(DataOutputStream out, Vector list) throws IOException {
        out.writeInt(list.size());
        for (int i = 0; i < list.size(); i++) {
            out.writeUTF((String) list.elementAt(i));
        }
    }

    void readStrings(DataInputStream in, Vector list) throws IOException {
        list.removeAllElements();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            list.addElement(in.readUTF());
        }
    }

    void writeInts(DataOutputStream out, int[] values) throws IOException {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    int[] readInts(DataInputStream in) throws IOException {
        // For example, the ints 2, 5, 7 read back as the array {5, 7}.
        int[] values = new int[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }
}
