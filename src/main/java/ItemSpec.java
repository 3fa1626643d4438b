/**
 * The data of one item id, reached as Item.groups[id / Item.idsPerGroup].getSpec(id).
 */
public class ItemSpec
{
	String name;
	// Bag category (index into Item.itemTable).
	int kind;
	// Listed price; 0 lets ItemCalculator derive it from the stats.
	int price;
	// Full durability (uses for consumables).
	int maxDurability;
	// How many times it can be forged.
	int forgeLimit;
	// Bonuses in stat order: 体力, 内力, 武力, 智力, 防御, 敏捷, 爆击.
	int[] stats;
	ItemEffect effect;
	String description;
	boolean forgeMaterial;
	int requiredLevel;
	int baseStat0;
	int baseStat1;
	int baseStat2;

	ItemSpec(String name, int kind, int price, int maxDurability, int forgeLimit, int[] stats, ItemEffect effect, String description)
	{
		this.name = name;
		this.kind = kind;
		this.price = price;
		this.maxDurability = maxDurability;
		this.forgeLimit = forgeLimit;
		this.stats = stats;
		this.effect = effect;
		this.description = description;
		forgeMaterial = kind == Item.KIND_MATERIAL;
	}
}
