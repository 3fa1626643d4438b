/**
 * One row of a map's encounter table (GameScreen.encounterTable): a monster picked with a weight out of
 * 100, for GameScreen.spawnEnemy(monsterId, level, equipmentId, levelBonus).
 */
public class SpawnSlot
{
	// Chance in percent; the weights of a table add up to 100.
	int weight;
	// Monster id (/option/monster.txt).
	int monsterId;
	// Item id it carries as equipment, -1 for none.
	int equipmentId = -1;
	// Levels added to the spawn level.
	int levelBonus;

	public SpawnSlot()
	{
	}
}
