/**
 * One record of /option/monster.txt, filled by BattleUnit.loadMonsterTable: the template of a
 * general or monster, indexed by its id.
 */
public class MonsterTemplate
{
	int id;
	// Rank 0-3 (平庸, 能者, 精英, 天霸); it also picks the name colour.
	int rank;
	String name;
	// The weapon kind (item category) the unit may wield; -1 means any.
	int weaponKind;
	// Animation id: /monster/<imageId>.ani.
	int imageId;
	// Base stats: hp, mp, 武力, 智力, 防御, 敏捷, 爆击.
	int[] baseAtt;
	// Drop table, pairs {itemId, chance %}; null when the record has none.
	int[][] items;
	// Codex links {a, b} set by the map scripts (GameScreen.parseCellLinks).
	int[][] links;

	public MonsterTemplate()
	{
	}
}
