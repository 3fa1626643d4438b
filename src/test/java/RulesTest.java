/*
 * These tests load each data file through the same static loader the game calls and check the
 * parsed values in the fields the game reads. Every test first gets the shared canvas from
 * GameHarness, because the loaders read through its readResource. Most loaders run inside
 * GameHarness.run. The map and animation tests go further and check every tile and frame against
 * the table or image it points into. The last test compares readResource with a plain UTF-8 decode
 * of the same bytes.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * The data the game reads at start-up and on a new game: the tt config, the /option tables,
 * /exiturl.txt, the .map and .ani formats, each through the loader the game calls, in the started
 * game (the loaders read through GameCanvas.readResource).
 */
public class RulesTest {

    @Test
    public void configTagsReachTheFieldsTheGameReads() {
        GameCanvas c = GameHarness.canvas();
        // loadConfig fills static fields on GameCanvas, TitleScreen and Chest, plus the instance
        // field logoLines on this canvas, so the assertions read both kinds.
        GameHarness.run(() -> c.loadConfig());
        assertEquals("青岚行记", GameCanvas.gameName);
        assertTrue(TitleScreen.introText.startsWith("青岚山下，有一座宁静的小村。&"));
        assertArrayEquals(new String[] {"解锁角色", "复活武将", "超级商店", "灭"}, Chest.sections);
        assertArrayEquals(new String[] {"0", "1", "2", "3"}, Chest.categories);
        // pages stays the string "2" and is not parsed to a number, just as the categories stay
        // strings.
        assertEquals("2", Chest.pages);
        assertArrayEquals(new String[] {"适度游戏益脑", "沉迷游戏伤身", "合理安排时间"}, c.logoLines);
        assertTrue(GameCanvas.needMore);
        assertEquals("http://localhost/", GameCanvas.urlText);
        assertTrue(GameCanvas.helpText.startsWith("方向键或2、4、6、8键"));
        // @about is the last tag and runs to the end of the file.
        assertTrue(GameCanvas.aboutText.startsWith("青岚行记&版本 1.0&"));
        assertTrue(GameCanvas.aboutText.endsWith("感谢您的游玩！"));
    }

    @Test
    public void initOptionsGiveTheNewGameStart() {
        GameScreen g = GameHarness.game();
        // Every parse call below gets this same text, so the file is read once and each setting is
        // picked out of it.
        String init = GameHarness.canvas().readResource("/option/init.txt");
        assertFalse(g.parseIsDebug(init));
        assertEquals(4, g.parseMoveSpeed(init));
        assertEquals(1, g.parseInitScene(init));
        assertEquals(0, g.parseInitPlace(init));
        assertEquals(99, g.parseMaxLevel(init));
        assertEquals(4, g.parseAttackMaxMan(init));
        // parseAttackMaxMan also stores its result in the static attackMaxMan, as well as
        // returning it.
        assertEquals(4, GameScreen.attackMaxMan);
        assertEquals(7, g.parseAllAttackMaxMan(init));
        // The start position {224, 256} and scene 1 match the village map point's dx, dy and sId,
        // which are checked in the world-map test below.
        assertArrayEquals(new int[] {224, 256}, g.parseInitPosition(init));
        assertEquals(2, g.parseInitDir(init)); // down
    }

    @Test
    public void peopleAndWalkerTablesLoad() {
        // Both tables load in one run; manEntries and layers are linked by id.
        GameHarness.run(() -> { GameScreen.loadManList(); GameScreen.loadMapManList(); });
        // man.txt fills ids 1..count; slot 0 stays empty.
        assertEquals(9, GameScreen.manEntries.length);
        assertNull(GameScreen.manEntries[0]);
        for (int n = 1; n < GameScreen.manEntries.length; n++)
            assertEquals(n, GameScreen.manEntries[n].id);
        ManEntry hero = GameScreen.manEntries[1];
        // mapManId points into layers by id: the hero's 1 is layers[0] with id 1, which is
        // hero.ani, and the woodcutter's 2 is layers[1], which is npc.ani.
        assertEquals(1, hero.mapManId);
        assertEquals("/head/1.png", hero.headPath);
        assertEquals("主角", hero.name);
        assertEquals("樵夫", GameScreen.manEntries[7].name);
        assertEquals(2, GameScreen.manEntries[7].mapManId);
        // mapman.txt: index 0..count-1, each an id and its .ani.
        assertEquals(2, GameScreen.layers.length);
        assertEquals(1, GameScreen.layers[0].id);
        assertEquals("/mans/hero.ani", GameScreen.layers[0].path);
        assertEquals(2, GameScreen.layers[1].id);
        assertEquals("/mans/npc.ani", GameScreen.layers[1].path);
    }

    @Test
    public void monsterTableIsIndexedById() {
        // loadMonsterTable takes the harness's canvas field directly rather than calling canvas().
        GameHarness.run(() -> BattleUnit.loadMonsterTable(GameHarness.canvas));
        assertEquals(28, BattleUnit.monsters.length);
        for (int k = 0; k < BattleUnit.monsters.length; k++)
            assertEquals(k, BattleUnit.monsters[k].id);
        MonsterTemplate hero = BattleUnit.monsters[0];
        assertEquals("方世玉", hero.name);
        assertEquals(1, hero.rank);
        assertEquals(6, hero.weaponKind);
        assertEquals(0, hero.imageId);
        // Seven base attribute values are read in file order.
        assertArrayEquals(new int[] {120, 40, 20, 10, 12, 10, 8}, hero.baseAtt);
        assertNull(hero.items); // empty @item=
        // Each item becomes a two-int row; two pairs give two rows, and one pair gives a single
        // row.
        assertArrayEquals(new int[][] {{0, 20}, {800, 10}}, BattleUnit.monsters[1].items);
        assertArrayEquals(new int[][] {{6, 20}}, BattleUnit.monsters[7].items); // one pair, no comma
        // A monster can have weaponKind -1, unlike the hero's 6.
        assertEquals(-1, BattleUnit.monsters[1].weaponKind);
    }

    @Test
    public void ranksHintsWorldMapAndExitPagesLoad() {
        GameCanvas c = GameHarness.canvas();
        GameHarness.run(() -> {
            RankColors.loadRankColors(c);
            GameScreen.loadHintTexts(c);
            WorldMap.loadWorldMap(c);
            TitleScreen.loadExitUrls(c);
        });
        // rankColors is indexed by id, so rank 1 sits at index 1.
        assertEquals(4, RankColors.rankColors.length);
        RankColor able = RankColors.rankColors[1];
        assertEquals(1, able.id);
        assertEquals("能者", able.name);
        // Each colour is kept as three separate 0..255 components.
        assertEquals(0, able.red);
        assertEquals(255, able.green);
        assertEquals(0, able.blue);
        assertEquals("天霸", RankColors.rankColors[3].name);

        assertArrayEquals(new String[] {"按0键可以查看当前的任务", "宝箱需要钥匙才能打开", "在野外行走时会遇到敌人",
                "记得经常存储游戏进度", "等级越高，武将的能力越强"}, GameScreen.hintTexts);

        assertEquals(2, WorldMap.mapPoints.length);
        MapPoint village = WorldMap.mapPoints[0];
        assertEquals(0, village.id);
        assertEquals("青岚村", village.name);
        assertEquals(40, village.x);
        assertEquals(60, village.y);
        // The village sends the hero to scene 1 at (224, 256) facing down, the same start that
        // init.txt gives.
        assertEquals(1, village.sId);
        assertEquals(224, village.dx);
        assertEquals(256, village.dy);
        assertEquals(2, village.direction); // down
        assertEquals(2, WorldMap.mapPoints[1].sId);
        assertEquals(1, WorldMap.mapPoints[1].direction); // right

        // imageNames, urls and exitTexts are parallel arrays, one entry per exit page; the &
        // separators stay in the loaded text.
        assertArrayEquals(new String[] {"/more/1.png"}, TitleScreen.imageNames);
        assertArrayEquals(new String[] {"http://localhost/more"}, TitleScreen.urls);
        assertEquals("更多精彩游戏，尽在游戏频道。&按左软键前往看看，按右软键退出游戏。", TitleScreen.exitTexts[0]);
    }

    @Test
    public void mapFileGivesTilesByColumnAndRow() {
        // Called only so the canvas exists before MapData.load reads through it.
        GameHarness.canvas();
        MapData map = new MapData();
        map.load("/maps/1.map", 1);
        assertEquals("/maps/tiles.png", map.tilesetPath);
        assertEquals(30, map.cols);
        assertEquals(30, map.rows);
        assertEquals(2, map.layers.length);
        // Six tile types, so the legal tile numbers are 0..5; the loop below holds every tile of
        // both maps to that range.
        assertArrayEquals(new int[] {0, 0, 0, 2, 1, 2}, map.types);
        // Line 5 of layer 0 (row 4) holds 4 in column 20; row 20, column 4 holds 1.
        assertEquals(4, map.layers[0][20][4]);
        assertEquals(1, map.layers[0][4][20]);
        // layers is indexed [layer][column][row], the transpose of the file's text layout, so
        // swapping the two indices gives a different tile.
        assertEquals(3, map.layers[0][0][0]);
        assertEquals(5, map.layers[1][4][22]); // layer 1 follows layer 0's rows
        assertEquals(0, map.layers[1][0][0]);
        // Every tile of both maps has a type (tileType indexes types by the tile number).
        for (int id = 1; id <= 2; id++) {
            MapData m = new MapData();
            m.load("/maps/" + id + ".map", id);
            // x runs to cols and y to rows, matching the [column][row] order.
            for (int l = 0; l < m.layers.length; l++)
                for (int x = 0; x < m.cols; x++)
                    for (int y = 0; y < m.rows; y++)
                        assertTrue("map " + id, m.layers[l][x][y] >= 0 && m.layers[l][x][y] < m.types.length);
        }
    }

    @Test
    public void aniFileGivesFramesAndEveryFrameLiesInItsImage() throws Exception {
        GameHarness.canvas();
        Animation hero = new Animation("/mans/hero.ani");
        assertArrayEquals(new String[] {"/mans/hero.png"}, hero.imagePaths);
        assertEquals(3, hero.frameLists.length);
        assertEquals(2, Animation.frameCount(hero, 2));
        // Frame 1 of action 2 uses image 0 with region x 16, y 48 and size 16 by 24; the loop
        // below checks 16+16 ≤ width and 48+24 ≤ height for frames like this.
        assertArrayEquals(new int[] {0, 16, 48, 16, 24, -6, -8, 12, 8, 4}, hero.frameLists[2][1]);
        // Each shipped animation: its frames' regions lie inside their images (drawRegion throws
        // otherwise, on the game thread).
        String[] names = {"/shadow.ani", "/shanguang.ani", "/daoguang.ani", "/attack/a.ani", "/attack/b.ani",
                "/attack/blood.ani", "/attack/beattack.ani", "/mans/hero.ani", "/mans/npc.ani", "/monster/0.ani",
                "/monster/1.ani", "/monster/2.ani", "/monster/3.ani", "/monster/4.ani", "/monster/5.ani"};
        for (int n = 0; n < names.length; n++) {
            Animation a = new Animation(names[n]);
            for (int act = 0; act < a.frameLists.length; act++) {
                for (int f = 0; f < a.frameLists[act].length; f++) {
                    int[] fr = a.frameLists[act][f];
                    // The frame's image is loaded again here so that its real size bounds the
                    // region; fr[0] must be a valid index into imagePaths.
                    javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(a.imagePaths[fr[0]]);
                    // Only offsets 0 to 4 and 9 are checked; offset 9 must be positive.
                    assertTrue(names[n] + " action " + act + " frame " + f, fr[1] >= 0 && fr[2] >= 0
                            && fr[1] + fr[3] <= img.getWidth() && fr[2] + fr[4] <= img.getHeight() && fr[9] > 0);
                }
            }
        }
    }

    @Test
    public void readResourceDecodesWholeFilesAndGivesEmptyForMissing() throws Exception {
        GameCanvas c = GameHarness.canvas();
        // A missing resource gives the empty string rather than null or an exception.
        assertEquals("", c.readResource("/option/none.txt"));
        // monster.txt is several 1024-byte reads long, with Chinese text across the seams.
        InputStream in = RulesTest.class.getResourceAsStream("/option/monster.txt");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read())
            bytes.write(b);
        // More than 3000 bytes means at least three 1024-byte reads, so there are seams for
        // multi-byte characters to cross.
        assertTrue(bytes.size() > 3000);
        // Decoding the whole byte array at once is the reference; if each chunk were decoded on
        // its own, a character split at a seam would not match.
        assertEquals(new String(bytes.toByteArray(), "UTF-8"), c.readResource("/option/monster.txt"));
    }
}
