/**
 * One block of Item.goldCount item ids (Item.groups[id / Item.goldCount]).
 */
public class ItemGroup
{
	boolean isEquipment;
	// Sold in the shops.
	boolean enabled;
	int price;
	// Indexed by id % Item.goldCount; unused ids are null.
	ItemLevelData[] levels;

	ItemGroup(boolean isEquipment, boolean enabled, ItemLevelData[] levels)
	{
		this.isEquipment = isEquipment;
		this.enabled = enabled;
		this.levels = levels;
	}

	ItemLevelData getLevelData(int itemId)
	{
		return levels[itemId % Item.goldCount];
	}
}
