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
	boolean label;
	// Listed by the item shop (购买道具).
	boolean effect;
	// Sold at all.
	boolean forgeCount;
	// Items of this kind may be discarded.
	boolean resettable;
	// The category id (its index in Item.itemTable).
	int forgeLevel;

	ItemKind(int forgeLevel, String name, boolean wieldable, boolean wearable, boolean label, boolean effect, boolean forgeCount, boolean resettable)
	{
		this.forgeLevel = forgeLevel;
		this.name = name;
		this.wieldable = wieldable;
		this.wearable = wearable;
		this.label = label;
		this.effect = effect;
		this.forgeCount = forgeCount;
		this.resettable = resettable;
	}
}
