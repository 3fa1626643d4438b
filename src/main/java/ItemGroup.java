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
	ItemSpec[] specs;

	ItemGroup(boolean isEquipment, boolean sold, ItemSpec[] specs)
	{
		this.isEquipment = isEquipment;
		this.sold = sold;
		this.specs = specs;
	}

	ItemSpec getSpec(int itemId)
	{
		return specs[itemId % Item.idsPerGroup];
	}
}
