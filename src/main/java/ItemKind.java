/**
 * One bag category (Item.itemTable[kind]); the bag, the shops and equipping read these flags.
 */
public class ItemKind
{
	String name;
	// Held in the weapon slot.
	boolean wieldable;
	// Held in one of the armour slots.
	boolean wearable;
	// Listed by the equipment shop (购买装备).
	boolean inEquipmentShop;
	// Listed by the item shop (购买道具).
	boolean inItemShop;
	// Offered by the shops at all.
	boolean forSale;
	// Items of this kind may be discarded.
	boolean discardable;
	// The category id (its index in Item.itemTable).
	int category;

	ItemKind(int category, String name, boolean wieldable, boolean wearable, boolean inEquipmentShop, boolean inItemShop, boolean forSale, boolean discardable)
	{
		this.category = category;
		this.name = name;
		this.wieldable = wieldable;
		this.wearable = wearable;
		this.inEquipmentShop = inEquipmentShop;
		this.inItemShop = inItemShop;
		this.forSale = forSale;
		this.discardable = discardable;
	}
}
