import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds the content of a map (GameScreen.mapBuilder) from "/maps/<id>.txt", read beside the tile
 * map "/maps/<id>.map". The file is UTF-8 with CRLF line ends, one record per line, fields split
 * by '|':
 *
 *   @name=<text>                      shown on the notice bar when the map is entered
 *   @battle=<png path>                battle background
 *   @enemies=<min level>|<max level>|<most enemies>   random encounters (max level is excluded)
 *   @enemy=<weight>|<monster id>|<rank>               one encounter kind, picked by weight of 100
 *   @npc=<key>|<man id>|<x>|<y>|<direction>|<row ids>  a sprite; key is unique and not 0 or 1
 *   @chest=<id>|<x>|<y>|<item id>     a treasure chest, left out once its id is opened
 *   @zone=<x>|<y>|<width>|<height>|<facing>|<row ids> an event area; facing "all" or a direction
 *   @row=<id>|<auto>|<touch>|<marker> a script row: auto "1" starts it without a key, touch "1"
 *                                     starts an NPC's row on touching it, marker 0-7 the zone arrow
 *   <kind>|<field>=<value>|...        a command of the row above, each one a batch of its own
 *
 * x, y are pixels (a sprite's foot point, a chest's or zone's top-left corner); direction -1 left,
 * 0 up, 1 right, 2 down. <row ids> is a comma list: the rows a sprite or zone may run, the first
 * one not blocked (kind 11) being played. The command's class comes from its kind: Message for 0,
 * 5, 16, 56, 67, 68, 69; WalkCommand 3; Transfer 4; CameraMove 6, 12; SimpleCommand 7; MenuCommand
 * 46; ParamCommand for the others. Fields are those of the class: numbers, 1/0 for flags, a sprite
 * key (0 is the player) for sprite and target, "id:level,..." for heroes and hero,
 * "a,b,..." for itemIds and itemCounts, "answer:row id,..." for options, a png path for image.
 * A branch (kinds 37, 42-45, 47, 48, 53-55, 57) starts the row it plays and ends its own, so it
 * stands alone in its row; a choice (46), a fight (38) or a map change (4) ends its row.
 */
public class MapBuilder {
    GameScreen game;
    Vector lines;
    Hashtable sprites = new Hashtable();
    Vector spriteRows = new Vector();
    Hashtable rowsById = new Hashtable();

    MapBuilder(GameScreen game) {
        this.game = game;
    }

    /** The map's name, battle background and encounters; empties the last map's lists. */
    void loadMap(int id) {
        game.encounterSlots.removeAllElements();
        game.zones.removeAllElements();
        game.chests.removeAllElements();
        game.npcs = null;
        Vector lines = lines(id);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (line.startsWith("@name=")) {
                game.mapName = value(line);
            } else if (line.startsWith("@battle=")) {
                game.battleBackgroundPath = value(line);
            } else if (line.startsWith("@enemies=")) {
                String[] f = fields(value(line));
                game.enemyMinLevel = Integer.parseInt(f[0]);
                game.enemyMaxLevel = Integer.parseInt(f[1]);
                game.maxEnemies = Integer.parseInt(f[2]);
            } else if (line.startsWith("@enemy=")) {
                String[] f = fields(value(line));
                SpawnSlot slot = new SpawnSlot();
                slot.weight = Integer.parseInt(f[0]);
                slot.monsterId = Integer.parseInt(f[1]);
                slot.levelBonus = Integer.parseInt(f[2]);
                game.encounterTable.addElement(slot);
                game.encounterSlots.addElement(slot);
            }
        }
    }

    /** The sprites and the chests. */
    void loadObjects(int id) {
        sprites.put("0", game.activeEntity);
        Vector lines = lines(id);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (line.startsWith("@npc=")) {
                String[] f = fields(value(line));
                Sprite sprite = new Sprite(game, Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                        Integer.parseInt(f[4]), game.moveSpeed, Integer.parseInt(f[1]),
                        Integer.parseInt(f[0]), 0);
                game.initSprite(sprite, id);
                sprites.put(f[0], sprite);
                spriteRows.addElement(new Object[] {sprite, f[5]});
                game.mapSprites = game.addSprite(game.mapSprites, sprite, true);
                game.npcs = game.addSprite(game.npcs, sprite, true);
            } else if (line.startsWith("@chest=")) {
                String[] f = fields(value(line));
                if (game.openedChests.indexOf(f[0]) == -1) {
                    game.chests.addElement(new TreasureChest(Integer.parseInt(f[0]),
                            Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                            game.newItem(Integer.parseInt(f[3]))));
                }
            }
        }
    }

    /** The script rows, the zones, and the rows of each sprite. */
    void loadEvents(int id) {
        Vector lines = lines(id);
        Script script = new Script();
        Vector row = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (line.startsWith("@row=")) {
                String[] f = fields(value(line));
                row = new Vector();
                for (int k = 0; k < 4; k++) {
                    row.addElement(f[k]);
                }
                script.entries.addElement(row);
                rowsById.put(f[0], row);
            } else if (line.length() > 0 && line.charAt(0) != '@') {
                Vector batch = new Vector();
                batch.addElement(command(line));
                row.addElement(batch);
            }
        }
        game.eventQueue.addElement(script);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (line.startsWith("@zone=")) {
                String[] f = fields(value(line));
                game.zones.addElement(new Zone(Integer.parseInt(f[0]), Integer.parseInt(f[1]),
                        Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[4], rows(f[5])));
            }
        }
        for (int i = 0; i < spriteRows.size(); i++) {
            Object[] pair = (Object[]) spriteRows.elementAt(i);
            ((Sprite) pair[0]).conditions = rows((String) pair[1]);
        }
    }

    Vector lines(int id) {
        if (lines == null) {
            lines = new Vector();
            String text = GameScreen.canvas.readResource("/maps/" + id + ".txt");
            int start = 0;
            int end = text.indexOf("\r\n", start);
            while (end != -1) {
                lines.addElement(text.substring(start, end));
                start = end + 2;
                end = text.indexOf("\r\n", start);
            }
        }
        return lines;
    }

    static String value(String record) {
        return record.substring(record.indexOf('=') + 1);
    }

    static String[] fields(String text) {
        return split(text, '|');
    }

    static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end = text.indexOf(separator);
        while (end != -1) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
            end = text.indexOf(separator, start);
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    static int[] ints(String text) {
        String[] parts = split(text, ',');
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i]);
        }
        return result;
    }

    /** The rows of this map with the given comma-separated ids, in that order. */
    Vector rows(String ids) {
        Vector result = new Vector();
        if (ids.length() > 0) {
            String[] rowIds = split(ids, ',');
            for (int i = 0; i < rowIds.length; i++) {
                result.addElement(rowsById.get(rowIds[i]));
            }
        }
        return result;
    }

    Sprite sprite(String key) {
        return (Sprite) sprites.get(key);
    }

    /** "id:level" makes a general of that monster id and level. */
    BattleUnit hero(String text) {
        int colon = text.indexOf(':');
        return game.createUnit(Integer.parseInt(text.substring(0, colon)),
                Integer.parseInt(text.substring(colon + 1)), null, -1);
    }

    ScriptCommand command(String line) {
        String[] f = fields(line);
        int kind = Integer.parseInt(f[0]);
        ScriptCommand unit;
        switch (kind) {
            case 0:
            case 5:
            case 16:
            case 56:
            case 67:
            case 68:
            case 69:
                unit = new Message(kind, null, null);
                break;
            case 3:
                unit = new WalkCommand(kind);
                break;
            case 4:
                unit = new Transfer(kind);
                break;
            case 6:
            case 12:
                unit = new CameraMove(kind);
                break;
            case 7:
                unit = new SimpleCommand(kind);
                break;
            case 46:
                unit = new MenuCommand(kind);
                break;
            default:
                unit = new ParamCommand(kind, 0);
                break;
        }
        for (int i = 1; i < f.length; i++) {
            int eq = f[i].indexOf('=');
            set(unit, f[i].substring(0, eq), f[i].substring(eq + 1));
        }
        return unit;
    }

    void set(ScriptCommand unit, String name, String value) {
        boolean flag = value.equals("1");
        if (unit instanceof Message) {
            Message m = (Message) unit;
            if (name.equals("text")) m.text = value;
            else if (name.equals("subtitle")) m.subtitle = value;
            else if (name.equals("sprite")) m.sprite = sprite(value);
            else if (name.equals("value")) m.value = Integer.parseInt(value);
            else if (name.equals("faceSprite")) m.faceSprite = flag;
            else if (name.equals("keepOpen")) m.keepOpen = flag;
        } else if (unit instanceof WalkCommand) {
            WalkCommand c = (WalkCommand) unit;
            if (name.equals("sprite")) c.sprite = sprite(value);
            else if (name.equals("useView")) c.useView = flag;
            else if (name.equals("targetX")) c.targetX = Integer.parseInt(value);
            else if (name.equals("targetY")) c.targetY = Integer.parseInt(value);
            else if (name.equals("skipAnim")) c.skipAnim = flag;
        } else if (unit instanceof Transfer) {
            Transfer t = (Transfer) unit;
            if (name.equals("mapId")) t.mapId = Integer.parseInt(value);
            else if (name.equals("x")) t.x = Integer.parseInt(value);
            else if (name.equals("y")) t.y = Integer.parseInt(value);
            else if (name.equals("dir")) t.dir = Integer.parseInt(value);
        } else if (unit instanceof CameraMove) {
            CameraMove m = (CameraMove) unit;
            if (name.equals("targetX")) m.targetX = Integer.parseInt(value);
            else if (name.equals("targetY")) m.targetY = Integer.parseInt(value);
            else if (name.equals("speed")) m.speed = Integer.parseInt(value);
            else if (name.equals("toEntity")) m.toEntity = flag;
        } else if (unit instanceof SimpleCommand) {
            SimpleCommand s = (SimpleCommand) unit;
            s.target = game;
            if (name.equals("image")) s.image = MathUtil.loadImage(null, value);
        } else {
            ParamCommand e = (ParamCommand) unit;
            if (name.equals("value")) e.value = Integer.parseInt(value);
            else if (name.equals("thenTarget")) e.thenTarget = Integer.parseInt(value);
            else if (name.equals("elseTarget")) e.elseTarget = Integer.parseInt(value);
            else if (name.equals("altThen")) e.altThen = Integer.parseInt(value);
            else if (name.equals("altElse")) e.altElse = Integer.parseInt(value);
            else if (name.equals("facing")) e.facing = Integer.parseInt(value);
            else if (name.equals("speed")) e.speed = Integer.parseInt(value);
            else if (name.equals("keyA")) e.keyA = Integer.parseInt(value);
            else if (name.equals("keyB")) e.keyB = Integer.parseInt(value);
            else if (name.equals("itemIds")) e.itemIds = ints(value);
            else if (name.equals("itemCounts")) e.itemCounts = ints(value);
            else if (name.equals("hero")) e.hero = hero(value);
            else if (name.equals("target")) e.target = sprite(value);
            else if (name.equals("text")) e.text = value;
            else if (name.equals("canRedraw")) e.canRedraw = flag;
            else if (name.equals("heroes")) {
                String[] heroes = split(value, ',');
                e.heroes = new Vector();
                for (int i = 0; i < heroes.length; i++) {
                    e.heroes.addElement(hero(heroes[i]));
                }
            } else if (name.equals("options")) {
                MenuCommand menu = (MenuCommand) e;
                String[] options = split(value, ',');
                menu.options = new String[options.length];
                menu.scripts = new ScriptMenu();
                menu.script = new Vector();
                for (int i = 0; i < options.length; i++) {
                    int colon = options[i].indexOf(':');
                    menu.options[i] = options[i].substring(0, colon);
                    menu.script.addElement(menu.options[i]);
                    menu.scripts.rowIds.put(menu.options[i],
                            new Integer(Integer.parseInt(options[i].substring(colon + 1))));
                }
            }
        }
    }
}
