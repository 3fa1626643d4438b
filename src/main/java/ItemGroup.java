/**
 * One block of Item.idsPerGroup item ids (Item.groups[id / Item.idsPerGroup]).
 */
public class ItemGroup
{
	boolean isEquipment;
	// Sold in the shops.
	boolean sold;
	int price;
	// Indexed by id % Item.idsPerGroup; unused ids are null.
	ItemLevelData[] levels;

	ItemGroup(boolean isEquipment, boolean sold, ItemLevelData[] levels)
	{
		this.isEquipment = isEquipment;
		this.sold = sold;
		this.levels = levels;
	}

	ItemLevelData getLevelData(int itemId)
	{
		return levels[itemId % Item.idsPerGroup];
	}
}
