/**
 * The skill table (特技). Skills 0-6 are 方世玉's, 7-10 雷婷婷's; any general can learn one from
 * its book (Item.skillBase + id).
 */
public class SkillData
{
	static final String[] names = {
		"旋风腿", "铁布衫", "洪家拳", "虎鹤双形", "无影脚", "少林棍法", "金刚伏魔",
		"飞燕剑", "流云袖", "回风拂柳", "天女散花"
	};
	// Index into RankColors.rankColors for the name colour.
	static final int[] rarity = {0, 0, 1, 1, 2, 2, 3, 0, 1, 2, 3};
	// 内力 spent per use.
	static final int[] costs = {10, 15, 20, 30, 35, 45, 60, 12, 20, 35, 55};
	static final String[] descriptions = {
		"腾空旋身连踢，攻击一名敌人",
		"运气护体，减轻所受伤害",
		"刚猛的洪家拳法，攻击一名敌人",
		"虎形鹤形并用，攻守兼备",
		"出脚无影，敌人难以躲避",
		"棍风扫过，攻击力强",
		"少林绝学，威力无穷",
		"身轻如燕，剑走轻灵",
		"长袖卷出，缠住敌人",
		"身法飘逸，躲避攻击",
		"漫天花雨，攻击全体敌人"
	};

	static String getName(int id, GameScreen game)
	{
		return names[id];
	}

	static int getCost(int id, GameScreen game)
	{
		return costs[id];
	}

	static String getDescription(int id, GameScreen game)
	{
		return descriptions[id];
	}

	static int getRarity(int id)
	{
		return rarity[id];
	}
}
