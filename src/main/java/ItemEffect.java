/**
 * An effect carried by an item (and ItemSpec.effect): a weapon's effect lands on the unit it
 * hits, an armour's kind 11-14 blocks the effects 2-5 on its wearer. The instance a unit holds
 * counts its own turns down, so Item.getEffect always returns a copy.
 */
public class ItemEffect
{
	// 2 and 4 keep the unit from acting (BattleScene.canAct); an item of kind 11-14 blocks kind
	// 2-5 on its holder; 15-20 are passive stat changes (BattleUnit.applyPassive).
	int kind;
	// Percentage applied by the passive kinds.
	int power;
	// Percent chance to apply; 0 or less always applies.
	int chance;
	// Rounds the effect lasts.
	int turns;

	public ItemEffect()
	{
	}

	ItemEffect(int kind, int power, int chance, int turns)
	{
		this.kind = kind;
		this.power = power;
		this.chance = chance;
		this.turns = turns;
	}
}
