/**
 * One row of a map's encounter table (GameScreen.actions): a monster picked with a weight out of
 * 100, for GameScreen.spawnEnemy(pool, level, partner, rank).
 */
public class SpawnSlot
{
	// Chance in percent; the weights of a table add up to 100.
	int weight;
	// Monster id (/option/monster.txt).
	int pool;
	// Item id it carries as equipment, -1 for none.
	int partner = -1;
	// Levels added to the spawn level.
	int rank;

	public SpawnSlot()
	{
	}
}
