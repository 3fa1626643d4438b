/**
 * Monster data by id from BattleUnit.monsters, and the monster battle animations, one Slot per
 * image id. An animation is loaded from /monster/<imageId>.ani on first use and kept in its slot
 * until BattleUnit.releaseCache or releaseAllCaches frees it.
 */
public class ResourceLoader
{
	static Slot[] slots = new Slot[0];
	GameScreen game;

	public ResourceLoader(GameScreen game)
	{
		this.game = game;
	}

	static Slot getSlot(int imageId)
	{
		if (imageId >= slots.length)
		{
			Slot[] grown = new Slot[imageId + 1];
			System.arraycopy(slots, 0, grown, 0, slots.length);
			slots = grown;
		}
		if (slots[imageId] == null)
		{
			slots[imageId] = new Slot();
		}
		return slots[imageId];
	}

	Animation createAnimation(int id)
	{
		int imageId = BattleUnit.monsters[id].imageId;
		Slot slot = getSlot(imageId);
		if (slot.animation == null)
		{
			slot.animation = new Animation("/monster/" + imageId + ".ani");
		}
		return slot.animation;
	}

	/**
	 * A copy of the base stats (hp, mp, 武力, 智力, 防御, 敏捷, 爆击), so callers may scale it.
	 */
	int[] getStats(int id)
	{
		int[] base = BattleUnit.monsters[id].baseAtt;
		int[] stats = new int[base.length];
		System.arraycopy(base, 0, stats, 0, base.length);
		return stats;
	}

	// The rank, 0-3.
	int getLevel(int id)
	{
		return BattleUnit.monsters[id].rank;
	}

	/**
	 * The growth per level, one row {scale, chance %} per base stat: a tenth of the base stat plus
	 * 2, with a chance of 50% rising 10 points per rank.
	 */
	int[][] getGrowthTable(int id)
	{
		int[] base = BattleUnit.monsters[id].baseAtt;
		int[][] table = new int[base.length][2];
		for (int i = 0; i < base.length; i++)
		{
			table[i][0] = base[i] / 10 + 2;
			table[i][1] = 50 + getLevel(id) * 10;
		}
		return table;
	}
}
