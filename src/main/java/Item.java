import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * An item the player holds (one bag entry or one piece of equipment), and the static item
 * tables. Ids come in blocks of idsPerGroup per group; each id has a bag category (itemTable) and
 * its data in groups[id / idsPerGroup]. The lookups take (id, GameScreen) and leave the work to
 * ItemCalculator.
 */
public class Item
{
	static final int KIND_POTION = 0;
	static final int KIND_SET = 7;
	static final int KIND_MATERIAL = 8;
	static final int KIND_BOOK = 9;
	static final int[] NONE = new int[7];

	static int idsPerGroup = 100;
	static int priceUnit = 10;
	// Skill book ids are skillBase + skill id.
	static int skillBase = 900;
	// Icon strip for items and categories: 16x16 frames, frame = category.
	static Image icons = null;

	int id;
	// Remaining durability; for consumables the uses left.
	int durability;
	int tickCount;
	// The materials forged into this item, in order.
	Vector forgeItems = new Vector();

	public Item(GameScreen game, int id, int durability)
	{
		this.id = id;
		this.durability = durability;
	}

	int getForgeCount()
	{
		return forgeItems.size();
	}

	static ItemKind[] itemTable = {
		new ItemKind(0, "药品", false, false, false, true, true, true),
		new ItemKind(1, "冠", false, true, true, false, true, true),
		new ItemKind(2, "甲", false, true, true, false, true, true),
		new ItemKind(3, "靴", false, true, true, false, true, true),
		new ItemKind(4, "剑", true, false, true, false, true, true),
		new ItemKind(5, "刀", true, false, true, false, true, true),
		new ItemKind(6, "枪", true, false, true, false, true, true),
		new ItemKind(7, "套装", false, true, true, false, false, false),
		new ItemKind(8, "材料", false, false, false, true, true, true),
		new ItemKind(9, "秘籍", false, false, false, true, true, true)
	};

	static ItemSpec d(String name, int kind, int price, int durability, int forgeLimit, int[] stats, ItemEffect effect, String text)
	{
		return new ItemSpec(name, kind, price, durability, forgeLimit, stats, effect, text);
	}

	static ItemSpec potion(String name, int price, String text)
	{
		return d(name, KIND_POTION, price, 1, 0, NONE, null, text);
	}

	static ItemSpec[] helms()
	{
		ItemSpec[] list = new ItemSpec[164];
		list[0] = d("布巾", 1, 120, 30, 2, new int[] {10, 0, 0, 0, 2, 0, 0}, null, "粗布头巾");
		list[1] = d("铁盔", 1, 300, 40, 3, new int[] {20, 0, 0, 0, 5, 0, 0}, null, "铁打的头盔");
		list[2] = d("紫金冠", 1, 700, 50, 3, new int[] {30, 10, 0, 2, 8, 0, 0}, null, "紫金打造的发冠");
		list[3] = d("凤翅盔", 1, 1500, 60, 4, new int[] {50, 20, 0, 4, 12, 0, 1}, new ItemEffect(13, 0, 40, 0), "能抵挡昏迷");
		list[60] = potion("捕兽网", 300, "战斗中控制敌人");
		list[61] = potion("缚妖索", 600, "战斗中控制敌人，较易成功");
		list[62] = potion("锁魂链", 1000, "战斗中控制敌人，很易成功");
		list[63] = potion("天罗网", 1600, "战斗中控制敌人，极易成功");
		return list;
	}

	static ItemSpec[] books()
	{
		ItemSpec[] list = new ItemSpec[SkillData.names.length];
		for (int i = 0; i < list.length; i++)
		{
			list[i] = d("秘籍·" + SkillData.names[i], KIND_BOOK, 1500 + SkillData.rarity[i] * 1000, 1, 0, NONE, null, "给予武将使用后学会特技" + SkillData.names[i]);
		}
		return list;
	}

	static ItemGroup[] groups = {
		new ItemGroup(false, true, new ItemSpec[] {
			potion("回春丹", 100, "气血恢复30%"),
			potion("止血散", 200, "气血恢复50%"),
			potion("大还丹", 500, "气血完全恢复"),
			potion("小还丹", 250, "气血恢复30%，内力恢复10%"),
			potion("续命丹", 400, "气血恢复50%，内力恢复15%"),
			potion("九转丹", 800, "气血完全恢复，内力恢复20%"),
			potion("清心散", 150, "内力恢复30%"),
			potion("凝神丹", 300, "内力恢复50%"),
			potion("天王补心丹", 600, "内力完全恢复"),
			potion("养气丹", 200, "气血恢复10%，内力恢复30%"),
			potion("回元丹", 350, "气血恢复15%，内力恢复50%"),
			potion("玉露丸", 700, "气血恢复20%，内力完全恢复"),
			potion("宝箱钥匙", 300, "开启宝箱时自动使用")}),
		new ItemGroup(true, true, helms()),
		new ItemGroup(true, true, new ItemSpec[] {
			d("布衣", 2, 150, 30, 2, new int[] {20, 0, 0, 0, 4, 0, 0}, null, "粗布衣服"),
			d("皮甲", 2, 400, 40, 3, new int[] {40, 0, 0, 0, 8, 0, 0}, null, "兽皮缝制的护甲"),
			d("锁子甲", 2, 900, 50, 3, new int[] {60, 0, 0, 0, 12, -2, 0}, null, "沉重的铁甲"),
			d("金丝甲", 2, 1800, 60, 4, new int[] {90, 20, 0, 0, 18, 0, 0}, new ItemEffect(11, 0, 50, 0), "能抵挡定身")}),
		new ItemGroup(true, true, new ItemSpec[] {
			d("草鞋", 3, 100, 30, 2, new int[] {0, 0, 0, 0, 1, 3, 0}, null, "草编的鞋"),
			d("布靴", 3, 280, 40, 3, new int[] {0, 0, 0, 0, 2, 6, 0}, null, "结实的布靴"),
			d("快靴", 3, 650, 50, 3, new int[] {0, 0, 0, 0, 3, 10, 0}, null, "行走如飞"),
			d("踏云靴", 3, 1400, 60, 4, new int[] {10, 10, 0, 0, 5, 15, 2}, null, "踏云而行")}),
		new ItemGroup(true, true, new ItemSpec[] {
			d("青钢剑", 4, 200, 30, 2, new int[] {0, 0, 8, 2, 0, 0, 1}, null, "青钢打造的剑"),
			d("龙泉剑", 4, 500, 40, 3, new int[] {0, 10, 14, 4, 0, 0, 2}, null, "龙泉名剑"),
			d("七星剑", 4, 1100, 50, 3, new int[] {0, 20, 22, 6, 0, 2, 3}, new ItemEffect(2, 0, 20, 2), "击中时可能使敌人定身"),
			d("倚天剑", 4, 2500, 60, 4, new int[] {0, 30, 34, 10, 0, 4, 5}, new ItemEffect(4, 0, 25, 2), "击中时可能使敌人昏迷")}),
		new ItemGroup(true, true, new ItemSpec[] {
			d("柴刀", 5, 180, 30, 2, new int[] {0, 0, 10, 0, 0, 0, 1}, null, "砍柴用的刀"),
			d("钢刀", 5, 450, 40, 3, new int[] {0, 0, 16, 0, 0, 0, 2}, null, "精钢打造的刀"),
			d("鬼头刀", 5, 1000, 50, 3, new int[] {0, 0, 24, 0, 0, 0, 4}, new ItemEffect(2, 0, 20, 2), "击中时可能使敌人定身"),
			d("屠龙刀", 5, 2400, 60, 4, new int[] {0, 0, 38, 0, 0, 0, 6}, new ItemEffect(4, 0, 25, 2), "击中时可能使敌人昏迷")}),
		new ItemGroup(true, true, new ItemSpec[] {
			d("木枪", 6, 190, 30, 2, new int[] {0, 0, 9, 0, 1, 0, 1}, null, "木杆长枪"),
			d("红缨枪", 6, 480, 40, 3, new int[] {0, 0, 15, 0, 2, 0, 2}, null, "枪头系着红缨"),
			d("亮银枪", 6, 1050, 50, 3, new int[] {0, 0, 23, 0, 3, 2, 3}, new ItemEffect(2, 0, 20, 2), "击中时可能使敌人定身"),
			d("霸王枪", 6, 2450, 60, 4, new int[] {0, 0, 36, 0, 5, 3, 5}, new ItemEffect(4, 0, 25, 2), "击中时可能使敌人昏迷")}),
		// Not sold: the 700-707 set and quest items.
		new ItemGroup(true, false, new ItemSpec[] {
			d("金龙甲", KIND_SET, 3000, 80, 2, new int[] {80, 0, 0, 0, 16, 0, 0}, null, "金龙套装之一，集齐四件防御加倍"),
			d("金龙冠", KIND_SET, 3000, 80, 2, new int[] {40, 10, 0, 0, 10, 0, 0}, null, "金龙套装之一，集齐四件防御加倍"),
			d("金龙靴", KIND_SET, 3000, 80, 2, new int[] {0, 0, 0, 0, 4, 12, 0}, null, "金龙套装之一，集齐四件防御加倍"),
			d("金龙剑", 4, 3000, 80, 2, new int[] {0, 20, 30, 6, 0, 2, 4}, new ItemEffect(2, 0, 30, 2), "金龙套装之一，任何武将都能装备"),
			d("玄武甲", KIND_SET, 3000, 80, 2, new int[] {80, 0, 0, 0, 16, 0, 0}, null, "玄武套装之一，集齐四件武力加倍"),
			d("玄武冠", KIND_SET, 3000, 80, 2, new int[] {40, 10, 0, 0, 10, 0, 0}, null, "玄武套装之一，集齐四件武力加倍"),
			d("玄武靴", KIND_SET, 3000, 80, 2, new int[] {0, 0, 0, 0, 4, 12, 0}, null, "玄武套装之一，集齐四件武力加倍"),
			d("玄武刀", 5, 3000, 80, 2, new int[] {0, 0, 36, 0, 0, 0, 6}, new ItemEffect(4, 0, 30, 2), "玄武套装之一，任何武将都能装备"),
			null,
			null,
			d("山贼令牌", KIND_POTION, 0, 1, 0, NONE, null, "山贼头目的令牌")}),
		new ItemGroup(false, true, new ItemSpec[] {
			d("铁矿石", KIND_MATERIAL, 200, 1, 0, new int[] {0, 0, 2, 0, 2, 0, 0}, null, ""),
			d("精钢", KIND_MATERIAL, 500, 1, 0, new int[] {0, 0, 4, 0, 4, 0, 0}, null, ""),
			d("玄铁", KIND_MATERIAL, 1000, 1, 0, new int[] {10, 0, 6, 0, 6, 0, 1}, null, ""),
			d("火云石", KIND_MATERIAL, 1500, 1, 0, new int[] {0, 0, 3, 0, 0, 0, 2}, new ItemEffect(2, 0, 15, 2), "锻造后击中时可能使敌人定身")}),
		new ItemGroup(false, true, books())
	};

	static ItemSpec data(int id)
	{
		return groups[id / idsPerGroup].getSpec(id);
	}

	/**
	 * The bag category of an id, which is also its bucket in GameScreen and, for armour, the slot
	 * type in BattleUnit.slotIds.
	 */
	static int getCategory(int id, GameScreen game)
	{
		return data(id).kind;
	}

	static boolean isEquipment(int id, GameScreen game)
	{
		ItemKind kind = itemTable[getCategory(id, game)];
		return kind.wieldable || kind.wearable;
	}

	static boolean isWeapon(int id, GameScreen game)
	{
		return itemTable[getCategory(id, game)].wieldable;
	}

	static boolean isForgeable(int id, GameScreen game)
	{
		return new ItemCalculator(game).isForgeable(id);
	}

	// Potions (and the key, which refuses itself) and skill books are given to a general; the
	// capture items (160-163) are used on an enemy, in a battle only.
	static boolean isUsable(int id, GameScreen game)
	{
		return id < idsPerGroup || getCategory(id, game) == KIND_BOOK || isCapture(id) && game.hasLivingUnit(false);
	}

	static boolean isCapture(int id)
	{
		return id >= 160 && id <= 163;
	}

	// Used-up consumables leave the bag; worn-out equipment stays and can be repaired.
	static boolean vanishes(int id, GameScreen game)
	{
		return !isEquipment(id, game);
	}

	static String getName(Item item, int id, GameScreen game)
	{
		return new ItemCalculator(game).getName(item, id);
	}

	static String getDescription(Item item, int id, GameScreen game)
	{
		return new ItemCalculator(game).getDescription(item, id);
	}

	static String getTypeName(int kind)
	{
		if (kind < 0)
		{
			return "各种兵器";
		}
		return itemTable[kind].name;
	}

	static int priceOf(int id, GameScreen game)
	{
		return new ItemCalculator(game).getBaseValue(id);
	}

	static int maxDurability(int id, GameScreen game)
	{
		return new ItemCalculator(game).getMaxDurability(id);
	}

	static int maxForgeCount(int id, GameScreen game)
	{
		return new ItemCalculator(game).getForgeLimit(id);
	}

	static int[] getStatBonus(Item item, int id, GameScreen game)
	{
		return new ItemCalculator(game).getBonusStats(item, id);
	}

	static ItemEffect getEffect(Item item, int id, GameScreen game)
	{
		return new ItemCalculator(game).getEffect(item, id);
	}

	// The name colour: the 700-707 set is 天霸, items with an effect 精英, the rest 平庸.
	static int[] colorOf(int id, GameScreen game)
	{
		int rank = 0;
		if (id >= 700 && id <= 707)
		{
			rank = 3;
		}
		else if (data(id).effect != null)
		{
			rank = 2;
		}
		RankColor color = RankColors.rankColors[rank];
		return new int[] {color.red, color.green, color.blue};
	}

	static Image getIcon(int id, GameScreen game)
	{
		icons = MathUtil.loadImage(icons, "/item/weaponicon.png");
		return icons;
	}

	static int getIconFrame(int id, GameScreen game)
	{
		return getCategory(id, game);
	}

	// The icon frame of a category in the shop and bag headers.
	static int iconOf(int category, GameScreen game)
	{
		return category;
	}

	static void clearCache()
	{
		icons = null;
	}

	static int[] getItemsOfType(int kind)
	{
		return listKind(kind, false);
	}

	// The ids a shop sells in a category, or null when it sells none.
	static int[] shopItems(int kind)
	{
		int[] ids = listKind(kind, true);
		return ids.length == 0 ? null : ids;
	}

	static int[] listKind(int kind, boolean soldOnly)
	{
		Vector found = new Vector();
		for (int g = 0; g < groups.length; g++)
		{
			if (soldOnly && !groups[g].sold)
			{
				continue;
			}
			for (int i = 0; i < groups[g].specs.length; i++)
			{
				if (groups[g].specs[i] != null && groups[g].specs[i].kind == kind)
				{
					found.addElement(new Integer(g * idsPerGroup + i));
				}
			}
		}
		int[] ids = new int[found.size()];
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = ((Integer) found.elementAt(i)).intValue();
		}
		return ids;
	}

	// The armour slot types a general has, in slot order: 冠, 甲, 靴.
	static int[] armourSlotKinds()
	{
		return new int[] {1, 2, 3};
	}

	// Candidate ids for a random item of a category and value tier (0-4), or null when none.
	static int[] idsForTier(int kind, int tier, GameScreen game)
	{
		int[] ids = new ItemCalculator(game).getIdsForTier(kind, tier);
		return ids.length == 0 ? null : ids;
	}

	static void useOn(Item item, GameScreen game, BattleUnit unit)
	{
		new ItemCalculator(game).applyRecovery(item, game, unit);
	}
}
