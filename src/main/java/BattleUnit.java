/*
 * Models one combatant in a turn-based battle: its rolled stats, level and experience, skills,
 * worn items, and a per-tick state machine that animates moving, striking, being hit, guarding and
 * dying. Every behaviour is a static method that takes the unit and reaches shared battle data
 * through its GameScreen reference. A start method sets a numeric state and its counters,
 * updateState advances that state once per tick, and drawUnit renders it with the MIDP Graphics
 * API. Stats come from loader tables through initStats and levelUp, and recalcStats rebuilds
 * current values as base, then item bonuses, then the passive effect. The monster template array
 * is static and filled by loadMonsterTable, which must run before any template lookup.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleUnit
{
	/**
	 * Filled by loadMonsterTable in file order. getRank, getDropTable, getMonsterName,
	 * getWeaponKind and releaseCache index it by array position, so they throw while it is still
	 * null.
	 */
	static MonsterTemplate[] monsters = null;
	public static final int ALPHA_LIMIT = 187;
	public static final int BETA_LIMIT = 145;
	public static int rangeBase = 15;
	public static final int ACTION_IDLE = 0;
	public static final int ACTION_MOVE = 1;
	public static final int ACTION_ATTACK = 2;
	public static final int ACTION_DEFEND = 3;
	public static final int PERCENT_MAX = 100;
	public static final int ACTION_SKILL = 8;
	public static final int ACTION_HURT = 6;
	public static final int SLOT_HEAD = 0;
	public static final int SLOT_BODY = 1;
	public static final int SLOT_LEGS = 2;
	public static final int SLOT_ARMS = 3;
	public static final int SLOT_FEET = 4;
	public static final int SLOT_HAND = 5;
	public static final int SLOT_RING = 6;
	public static final int SLOT_NECK = 7;
	public static final int SLOT_BELT = 8;
	public static final int SLOT_CHARM = 9;
	int spareCount = 0;
	static final int[][] FRAME_RECTS = {
		{0, 0, 8, 14},
		{8, 0, 25, 14},
		{33, 0, 23, 8}
	};
	// 技能动画的阶段与该阶段内的帧计数
	static int strikePhase = 0;
	static int strikeTick = 0;
	int spareLevel;
	int spareRank;
	int spareSize;
	int spareIndex;
	ItemEffect[] effects;
	boolean hasActed = false;
	boolean dead = false;
	GameScreen battle;
	int monsterId;
	/**
	 * hp is the current value, hpCap the current maximum including item bonuses, and hpBase the
	 * rolled value without items. levelUp grows all three together, applyBaseStats resets the cap
	 * to the base, and applyEquipStats adds bonuses to both hp and hpCap.
	 */
	int hp;
	int hpBase;
	int hpCap;
	int atk;
	int atkBase;
	int crit;
	int critBase;
	int def;
	int defBase;
	int agi;
	int agiBase;
	int intellect;
	int intellectBase;
	/**
	 * mp, mpCap and mpBase follow the same three-way rule as hp, hpCap and hpBase.
	 */
	int mp;
	int mpCap;
	int mpBase;
	/**
	 * Animation state read by updateState and drawUnit: 0 idle, 1 strike, 2 hit, 3 dying, 4 slide
	 * in, 5 skill, 7 slide out, 8 after slide out, 9 guard, and 6 is drawn by drawStatus. Neither
	 * switch handles 8, so a unit in that state is not advanced and its frame is not drawn.
	 */
	int state;
	/**
	 * Tick countdown for states 2, 5 and 9. When updateDamageDisplay brings it to 0, the pending
	 * value is applied to hp.
	 */
	int delay = 0;
	int flickerCount = 0;
	int flickerDelay = 0;
	/**
	 * Signed value waiting to be applied and shown. A negative value lowers hp, a positive one
	 * raises it up to hpCap, and zero is drawn as a text label instead of a number.
	 */
	int pendingDamage = 0;
	/**
	 * Value this unit passes to startHit on its opponent while it strikes; startAction stores it.
	 */
	int damage = 0;
	/**
	 * Counts ticks in the hit state and stops at 15. drawHit draws sparks and blood only while it
	 * is below 10.
	 */
	int hitTicks = 0;
	int stateTicks = 0;
	int spareTotal = 0;
	int level = 0;
	int exp = 0;
	int expToNext = 0;
	/**
	 * Six skill rows: column 0 holds the skill id, or -1 for an empty row, and column 1 holds the
	 * attrs passed to addSkill.
	 */
	int[][] skills = new int[6][3];
	boolean alive = true;
	Item equipped;
	/**
	 * equips[i] holds the item worn in the slot whose kind is slotIds[i]. Both arrays come from
	 * resetEquips, and indexOfSlot maps a kind back to i.
	 */
	Item[] equips;
	int[] slotIds;
	/**
	 * -1 means no number is shown. showValue starts it at 20, updateState counts it down each tick
	 * until -1, and drawUnit draws the number while it is above 0.
	 */
	int showTimer = -1;
	int skillCount = 0;
	int statusMark = 0;
	/**
	 * -1 selects the hero slide offsets in updateSlideIn and updateSlideOut; any other value
	 * selects the enemy offsets.
	 */
	int side = 0;
	int actionPhase = 0;
	int shield = 0;
	boolean extraFlag = false;
	/**
	 * actionStep is the animation row and actionCounter the frame within it, and both are passed
	 * to Animation.drawFrame. resetAction returns both to 0, and startAction picks row 1.
	 */
	int actionStep = 0;
	int actionCounter = 0;
	/**
	 * A status effect of kind 2 is dropped at the start of both startSkill and startHit.
	 */
	ItemEffect condition = null;
	/**
	 * applyPassive scales atk, crit or def by this effect's power, read as a percentage.
	 */
	ItemEffect passive = null;
	boolean[] flags = new boolean[2];
	int spareTicks = 0;
	int spareOffset = 0;
	int sparePoints = 0;
	boolean critical = false;
	// Level cap for every unit (init.txt @maxLevel), unless noLevelCap is set.
	static int maxLevel = 99;
	boolean noLevelCap = false;
	// Picked to fight: setupBattle takes the available units first.
	boolean available = false;
	// Set when a script refills the unit.
	boolean changed = false;
	Object pending = null;
	Image image = null;
	Image portrait = null;
	// Animation played on the unit; released with the battle art.
	Animation effect = null;
	int useCount = 0;
	// Current frame size and resting spot on the battle field, written by BattleScene.
	int width;
	int height;
	int posX;
	int posY;
	
	/**
	 * Maps ranks 0 to 3 to fixed labels. Any other rank leaves s as it was initialised.
	 */
	public static String rankName(final int rank)
	{
		String s = "";
		switch (rank)
		{
			case 0:
				s = "平庸";
				break;
			case 1:
				s = "能者";
				break;
			case 2:
				s = "精英";
				break;
			case 3:
				s = "天霸";
				break;
		}
		return s;
	}
	
	/**
	 * Each call builds a fresh ResourceLoader and asks it for the animation of id. updateStrike
	 * and updateSlideOut call this on every tick. Nulling the local only drops the reference
	 * before returning.
	 */
	public static Animation getAnimation(final int id, final GameScreen battleSystem)
	{
		ResourceLoader monsterLoader = new ResourceLoader(battleSystem);
		Animation anim = monsterLoader.createAnimation(id);
		monsterLoader = null;
		return anim;
	}
	
	/**
	 * Linear search that returns the first index whose slot kind equals key, or -1 when no slot
	 * has that kind.
	 */
	static int indexOfSlot(final BattleUnit data, final int key)
	{
		int i = -1;
		for (int c = 0; c < data.slotIds.length; c++)
		{
			if (data.slotIds[c] == key)
			{
				i = c;
				break;
			}
		}
		return i;
	}
	
	static void initStats(final BattleUnit data, int level)
	{
		// Each base stat is the template value plus a random bonus. hp and mp use a bound of 20
		// and the others smaller bounds. The array order is hp, mp, atk, intellect, def, agi,
		// crit.
		final int[] baseStats = getBaseStats(data.monsterId, data.battle);
		data.hpBase = baseStats[0] + MathUtil.randomInt(GameScreen.random, 20);
		data.mpBase = baseStats[1] + MathUtil.randomInt(GameScreen.random, 20);
		data.atkBase = baseStats[2] + MathUtil.randomInt(GameScreen.random, 8);
		data.intellectBase = baseStats[3] + MathUtil.randomInt(GameScreen.random, 8);
		data.defBase = baseStats[4] + MathUtil.randomInt(GameScreen.random, 5);
		data.agiBase = baseStats[5] + MathUtil.randomInt(GameScreen.random, 6);
		data.critBase = baseStats[6] + MathUtil.randomInt(GameScreen.random, 5);
		// A fresh unit has hp and mp of 0, so applyBaseStats takes its fill branch and sets hp and
		// hpCap, and mp and mpCap, to the rolled bases.
		applyBaseStats(data);
		// Starts at level 1 (set in the constructor) and replays growth up to level, so
		// higher-level units get several random growth rolls.
		while (data.level < level)
		{
			// Passing false lets each replayed level skip growth on its random check. exp stays 0
			// here, because it is clamped after expToNext is subtracted.
			levelUp(data, false);
		}
	}
	
	/**
	 * Drops the held item and gives the unit empty slots, one per kind from Item.armourSlotKinds
	 * and in that order. Slot positions used elsewhere, such as equips[0] to equips[2] in
	 * applyBaseStats, follow this order.
	 */
	static void resetEquips(final BattleUnit data)
	{
		data.equipped = null;
		final int[] itemIds = Item.armourSlotKinds();
		data.slotIds = new int[itemIds.length];
		data.equips = new Item[itemIds.length];
		for (int cnt = 0; cnt < itemIds.length; cnt++)
		{
			data.slotIds[cnt] = itemIds[cnt];
		}
	}
	
	public BattleUnit(final GameScreen battleSystem, final int id)
	{
		shield = 0;
		skillCount = 0;
		statusMark = 0;
		for (int k = 0; k < flags.length; k++)
		{
			flags[k] = false;
		}
		extraFlag = false;
		resetEquips(this);
		// battle must be assigned before the computePower call below, which is made through this
		// field.
		battle = battleSystem;
		monsterId = id;
		dead = false;
		level = 1;
		// Marks all six skill rows empty with -1, which addSkill relies on to find a free row.
		for (int i = 0; i < skills.length; i++)
		{
			skills[i][0] = -1;
		}
		alive = true;
		exp = 0;
		// The first expToNext is computed for level 1, so level must be set before this call.
		expToNext = battle.computePower(this, level);
	}
	
	/**
	 * Only one unit animates a strike at a time; a new battle starts that animation afresh.
	 */
	static void resetStrike()
	{
		strikePhase = 0;
		strikeTick = 0;
	}
	
	/**
	 * Records the value to show. The 20-tick timer starts only when none is running, so a new
	 * value arriving during a display replaces the number without restarting its rise.
	 */
	static void showValue(final BattleUnit data, final int val)
	{
		data.pendingDamage = val;
		if (data.showTimer < 0)
		{
			data.showTimer = 20;
		}
	}
	
	static void stopAlive(final BattleUnit data)
	{
		data.alive = false;
	}
	
	static int[][] getGrowthTable(final int id, final GameScreen battleSystem)
	{
		ResourceLoader monsterLoader = new ResourceLoader(battleSystem);
		final int[][] table = monsterLoader.getGrowthTable(id);
		monsterLoader = null;
		return table;
	}
	
	/**
	 * Raises the level and carries exp forward, clamping it at 0. The next expToNext is
	 * then recomputed for the new level. Unless forceGrowth is set, about one call in nine
	 * (randomInt(…,9)==0, assuming a 0..8 range) ends here without stat growth.
	 */
	static void levelUp(final BattleUnit data, boolean forceGrowth)
	{
		data.level++;
		data.exp -= data.expToNext;
		if (data.exp < 0)
		{
			data.exp = 0;
		}
		data.expToNext = data.battle.computePower(data, data.level);
		if (!forceGrowth && MathUtil.randomInt(GameScreen.random, 9) == 0)
		{
			return;
		}
		// Row i of the growth table maps to a stat in this order: hp, mp, atk, intellect,
		// def, agi, crit. Column 1 is the chance out of 100, and column 0 is the gain scale.
		final int[][] table = getGrowthTable(data.monsterId, data.battle);
		for (int i = 0; i < table.length; i++)
		{
			final int[] item = table[i];
			// A stat grows when the roll is at most the value in column 1, so a larger chance
			// means growth more often.
			if (MathUtil.randomInt(GameScreen.random, 100) <= item[1])
			{
				int val = 0;
				// The gain is half the scale plus a random amount bounded by the other half; scale
				// 10 gives 5 plus randomInt(random, 5). Integer halving drops odd remainders, so
				// scale 7 gives 3 plus a roll bounded by 3.
				val += item[0] / 2 + MathUtil.randomInt(GameScreen.random, item[0] / 2);
				switch (i)
				{
					// hp and mp grow current, cap and base together, so damage already taken is
					// kept. Table rows past index 6 match no case and add nothing.
					case 0:
						data.hp += val;
						data.hpCap += val;
						data.hpBase += val;
						break;
					case 1:
						data.mp += val;
						data.mpCap += val;
						data.mpBase += val;
						break;
					case 2:
						data.atk += val;
						data.atkBase += val;
						break;
					case 3:
						data.intellect += val;
						data.intellectBase += val;
						break;
					case 4:
						data.def += val;
						data.defBase += val;
						break;
					case 5:
						data.agi += val;
						data.agiBase += val;
						break;
					case 6:
						data.crit += val;
						data.critBase += val;
						break;
				}
			}
		}
	}
	
	static int getRank(final int id, final GameScreen battleSystem)
	{
		// Looks up by position in monsters, not by the parsed @id. battleSystem is not read.
		return monsters[id].rank;
	}
	
	/**
	 * Adds skill skillId with attrs into the first free slot (marked by -1). It fails when 6 are
	 * already held or when skillId is already present, so duplicates are never stored.
	 */
	static boolean addSkill(final BattleUnit data, final int skillId, final int attrs)
	{
		if (data.skillCount >= 6)
		{
			return false;
		}
		// The duplicate scan also covers empty rows, so a skillId of -1 matches any empty row and
		// is rejected.
		for (int key = 0; key < data.skills.length; key++)
		{
			if (skillId == data.skills[key][0])
			{
				return false;
			}
		}
		for (int key = 0; key < data.skills.length; key++)
		{
			if (data.skills[key][0] == -1)
			{
				data.skills[key][0] = skillId;
				data.skills[key][1] = attrs;
				data.skillCount++;
				return true;
			}
		}
		return false;
	}
	
	static void startSlideIn(final BattleUnit data, final int side)
	{
		// updateSlideIn then pulls the slide offset back to 0 and returns the unit to idle.
		data.side = side;
		data.showTimer = -1;
		data.state = 4;
	}
	
	static void startSlideOut(final BattleUnit data, final int side)
	{
		// updateSlideOut then widens the slide offset each tick until the unit reaches state 8.
		data.side = side;
		data.showTimer = -1;
		data.state = 7;
	}
	
	static void resetAction(final BattleUnit actor)
	{
		// Returns the unit to idle on frame 0 of row 0 and hides any shown number. hasActed is
		// left unchanged.
		actor.showTimer = -1;
		actor.stateTicks = 0;
		actor.state = 0;
		actor.actionStep = 0;
		actor.actionCounter = 0;
	}
	
	static void startAction(final BattleUnit actor, final int damage, final boolean critical, final int side)
	{
		actor.critical = critical;
		actor.showTimer = -1;
		actor.state = 1;
		actor.side = side;
		// Only the phase is reset here. strikeTick is already 0 after a completed strike, because
		// the move to phase 4 zeroes it, and resetStrike clears both.
		strikePhase = 0;
		// A negative damage lets an expired equipped effect be re-equipped before acting.
		actor.damage = damage;
		// For negative damage, the held item goes through wearDown. When that returns true, the
		// item is removed with unequipItem using its category.
		if (actor.damage < 0)
		{
			if (actor.equipped != null && actor.battle.wearDown(actor.equipped))
			{
				actor.battle.unequipItem(actor, Item.getCategory(actor.equipped.id, actor.battle));
			}
		}
		// Row 1 is the row whose frames updateStrike steps through in phase 4.
		actor.actionStep = 1;
		actor.actionCounter = 0;
	}
	
	static void startGuard(final BattleUnit data)
	{
		data.showTimer = -1;
		data.delay = 20;
		// State 9 is entered only while activeHero and activeEnemy differ; otherwise only
		// showTimer and delay change. In state 9, updateDamageDisplay counts the 20-tick delay
		// down and then applies whatever pendingDamage holds.
		if (data.battle.activeHero != data.battle.activeEnemy)
		{
			data.state = 9;
		}
	}
	
	static void startSkill(final BattleUnit data)
	{
		if (data.condition != null && data.condition.kind == 2)
		{
			data.condition = null;
		}
		data.showTimer = -1;
		// State 5 is counted down like a hit by updateDamageDisplay and drawn with a shake by
		// drawShake.
		data.state = 5;
		data.delay = 20;
	}
	
	/**
	 * data only supplies the GameScreen; the test runs on other's items, first the held item and
	 * then each worn slot. It returns true on the first item whose effect has the given kind and
	 * whose roll is at most that effect's chance.
	 */
	static boolean triggersEffect(final BattleUnit data, BattleUnit other, final int kind)
	{
		if (other.equipped != null)
		{
			final ItemEffect effect = Item.getEffect(other.equipped, other.equipped.id, data.battle);
			if (effect != null && effect.kind == kind && MathUtil.randomInt(GameScreen.random, 100) <= Item.getEffect(other.equipped, other.equipped.id, data.battle).chance)
			{
				return true;
			}
		}
		for (int i = 0; i < other.equips.length; i++)
		{
			if (other.equips[i] != null)
			{
				final ItemEffect effect = Item.getEffect(other.equips[i], other.equips[i].id, data.battle);
				if (effect != null && effect.kind == kind && MathUtil.randomInt(GameScreen.random, 100) <= Item.getEffect(other.equips[i], other.equips[i].id, data.battle).chance)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Skill kinds 2, 5, 4 and 3 are blocked when the target carries an item effect of kind 11, 14,
	 * 13 or 12 respectively that passes its chance roll; all other kinds pass. For example, a kind
	 * 3 skill against a target wearing a kind 12 effect is blocked only on the ticks that item's
	 * roll succeeds.
	 */
	static boolean canUseSkill(final BattleUnit actor, final BattleUnit target, final ItemEffect skill)
	{
		switch (skill.kind)
		{
			case 2:
				if (triggersEffect(actor, target, 11))
				{
					return false;
				}
				return true;
			case 5:
				if (triggersEffect(actor, target, 14))
				{
					return false;
				}
				return true;
			case 4:
				if (triggersEffect(actor, target, 13))
				{
					return false;
				}
				return true;
			case 3:
				if (triggersEffect(actor, target, 12))
				{
					return false;
				}
				return true;
			default:
				return true;
		}
	}
	
	/**
	 * data is the unit being hit, so canUseSkill checks the target's own items for a blocking
	 * effect.
	 */
	static void startHit(final BattleUnit data, final int val, final ItemEffect skill, final boolean critical)
	{
		data.battle.criticalFlash = critical;
		// A condition of kind 2 is cleared before any new skill is applied.
		if (data.condition != null && data.condition.kind == 2)
		{
			data.condition = null;
		}
		if (skill != null && canUseSkill(data, data, skill))
		{
			if (data.condition != skill)
			{
				data.condition = skill;
			}
			recalcStats(data);
		}
		// In state 2 with a 20-tick delay, updateDamageDisplay applies val to hp only when that
		// delay runs out, and each new startHit restarts the delay.
		data.state = 2;
		data.delay = 20;
		data.hitTicks = 0;
		data.pendingDamage = val;
		showValue(data, data.pendingDamage);
		// A negative val wears down every worn slot item and removes each one for which wearDown
		// returns true.
		if (val < 0)
		{
			for (int i = 0; i < data.equips.length; i++)
			{
				if (data.equips[i] != null && data.battle.wearDown(data.equips[i]))
				{
					data.battle.unequipItem(data, Item.getCategory(data.equips[i].id, data.battle));
				}
			}
		}
	}
	
	static void die(final BattleUnit actor)
	{
		actor.showTimer = -1;
		actor.state = 3;
		// With both counters at 0, updateDying's first tick raises flickerCount to 2 at once.
		actor.flickerDelay = 0;
		actor.flickerCount = 0;
		actor.battle.showNotice(new StringBuffer(String.valueOf(actor.battle.cardName(actor, true))).append(" 已经阵亡").toString());
	}
	
	/**
	 * Grows the unit's column width by 15 each tick until it reaches the frame width plus 30, then
	 * moves to state 8. A side of -1 selects heroSlideX, and any other value selects
	 * enemySlideX.
	 */
	static void updateSlideOut(final BattleUnit data)
	{
		if (data.side == -1)
		{
			final int idx = data.battle.indexOfUnit(data, true);
			data.battle.heroSlideX[idx] += 15;
			// The target is the current frame width of the unit's animation plus 30, and the slide
			// ends on the first tick at or past it. For example, frame width 20 from offset 0
			// takes 4 ticks: 15, 30, 45, then 60 reaches 50.
			if (data.battle.heroSlideX[idx] >= Animation.frameSize(getAnimation(data.monsterId, data.battle), data.battle.actors[idx].actionStep, data.battle.actors[idx].actionCounter)[0] + 30)
			{
				data.state = 8;
			}
		}
		else
		{
			final int idx = data.battle.indexOfUnit(data, false);
			data.battle.enemySlideX[idx] += 15;
			if (data.battle.enemySlideX[idx] >= Animation.frameSize(getAnimation(data.battle.enemies[idx].monsterId, data.battle), data.battle.enemies[idx].actionStep, data.battle.enemies[idx].actionCounter)[0] + 30)
			{
				data.state = 8;
			}
		}
	}
	
	static void updateSlideIn(final BattleUnit data)
	{
		// Offsets shrink by 10 per tick, and the slide ends only when an offset goes below 0. For
		// example, 25 gives 15, 5, then -5, clamped to 0 on the third tick; an offset that lands
		// on exactly 0 takes one more tick.
		final int value = 10;
		if (data.side == -1)
		{
			final int idx = data.battle.indexOfUnit(data, true);
			data.battle.heroSlideX[idx] -= value;
			if (data.battle.heroSlideX[idx] < 0)
			{
				data.battle.heroSlideX[idx] = 0;
				// On arrival the unit may act again and returns to idle.
				data.hasActed = false;
				resetAction(data);
			}
		}
		else
		{
			final int idx = data.battle.indexOfUnit(data, false);
			data.battle.enemySlideX[idx] -= value;
			if (data.battle.enemySlideX[idx] < 0)
			{
				data.battle.enemySlideX[idx] = 0;
				data.hasActed = false;
				resetAction(data);
			}
		}
	}
	
	public static void updateState(final BattleUnit data)
	{
		switch (data.state)
		{
			case 7:
				updateSlideOut(data);
				break;
			case 4:
				updateSlideIn(data);
				break;
			case 1:
				updateStrike(data);
				break;
			case 9:
			case 5:
			case 2:
				updateDamageDisplay(data);
				break;
			case 3:
				updateDying(data);
				break;
		}
		// The number timer counts down after the state step on every tick and stops once it
		// reaches -1.
		if (data.showTimer >= 0)
		{
			data.showTimer--;
		}
	}
	
	/**
	 * Death flicker: flickerCount climbs by 2 until 8 and flickerDelay shortens as it grows, so
	 * the blinking speeds up. drawFlicker hides the frame when flickerDelay divides evenly by (8 -
	 * flickerCount), and that check runs only while flickerCount is below 8, so it never divides
	 * by zero.
	 */
	static void updateDying(final BattleUnit data)
	{
		if (data.flickerDelay <= 0)
		{
			data.flickerCount += 2;
			if (data.flickerCount > 8)
			{
				data.flickerCount = 8;
				resetAction(data);
			}
			// These delays take flickerCount through 2, 4, 6 and 8 with waits of 12, 8, 4 and 0
			// ticks. On the next tick the count would pass 8, so it is held at 8 and the unit
			// returns to state 0; for a unit killed through applyDamage, alive is false, so
			// drawIdle then draws nothing.
			data.flickerDelay = (8 - data.flickerCount) * 2;
		}
		else
		{
			data.flickerDelay--;
		}
	}
	
	/**
	 * strikePhase and strikeTick are static, so only one unit can animate a strike at a time. Phases:
	 * 0 runs up in steps of 10 to 20, 1 charges for 7 ticks, 2 moves for 11 ticks, 3 strikes every
	 * 4th tick until the cast animation ends, and 4 plays the unit's own frames and then lands the
	 * final hit.
	 */
	static void updateStrike(final BattleUnit data)
	{
		if (strikePhase == 0)
		{
			strikeTick += 10;
			if (strikeTick >= 20)
			{
				strikeTick = 0;
				strikePhase = 1;
			}
		}
		else if (strikePhase == 1)
		{
			strikeTick++;
			if (strikeTick > 6)
			{
				strikeTick = 0;
				strikePhase = 2;
			}
		}
		else if (strikePhase == 2)
		{
			strikeTick++;
			if (strikeTick > 10)
			{
				strikeTick = 0;
				strikePhase = 3;
			}
		}
		else if (strikePhase == 3)
		{
			strikeTick++;
			// Every 4th tick of phase 3 lands a hit with no skill. Each call overwrites the
			// target's pendingDamage and restarts its 20-tick delay instead of adding to it.
			if (strikeTick % 4 == 0)
			{
				if (data == data.battle.activeHero)
				{
					// Hits always go to the opposing side, between activeHero and activeEnemy.
					startHit(data.battle.activeEnemy, data.damage, null, data.critical);
				}
				else
				{
					startHit(data.battle.activeHero, data.damage, null, data.critical);
				}
			}
			// Phase 3 lasts as many ticks as row 0 of battle.attackAnimA has frames.
			if (strikeTick >= Animation.frameCount(data.battle.attackAnimA, 0))
			{
				strikeTick = 0;
				strikePhase = 4;
			}
		}
		else
		{
			// Frames advance on ticks where blinkTick is a multiple of 3, or of 20 when the row
			// has at most one frame, so a single-frame pose is held longer.
			int frameRate = 3;
			if (Animation.frameCount(getAnimation(data.monsterId, data.battle), data.actionStep) <= 1)
			{
				frameRate = 20;
			}
			if (GameScreen.blinkTick % frameRate == 0)
			{
				data.actionCounter++;
			}
			if (data.actionCounter >= Animation.frameCount(getAnimation(data.monsterId, data.battle), data.actionStep))
			{
				ItemEffect skill = null;
				// The held item's effect becomes the skill of the final hit. With a positive
				// chance it is kept only when the roll is at most that chance; with a chance of 0
				// or less it is always kept.
				if (data.equipped != null)
				{
					skill = Item.getEffect(data.equipped, data.equipped.id, data.battle);
					if (skill != null)
					{
						if (skill.chance > 0)
						{
							int r = MathUtil.randomInt(GameScreen.random, 100);
							if (r > skill.chance)
							{
								skill = null;
							}
						}
					}
				}
				if (data == data.battle.activeHero)
				{
					startHit(data.battle.activeEnemy, data.damage, skill, data.critical);
				}
				else
				{
					startHit(data.battle.activeHero, data.damage, skill, data.critical);
				}
				// hasActed is set before resetAction, so drawIdle adds the acted mark once the
				// unit is idle.
				data.hasActed = true;
				resetAction(data);
			}
		}
	}
	
	static boolean applyDamage(final BattleUnit target, final int val)
	{
		// Positive values heal up to hpCap. At or below 0, hp is clamped to 0, alive is cleared
		// and true is returned. For example, hp 30 with val -45 gives -15, which is stored as 0
		// and returns true.
		target.hp += val;
		if (target.hp > target.hpCap)
		{
			target.hp = target.hpCap;
		}
		if (target.hp <= 0)
		{
			target.hp = 0;
			target.alive = false;
			return true;
		}
		return false;
	}
	
	static void updateDamageDisplay(final BattleUnit unit)
	{
		unit.delay--;
		unit.hitTicks++;
		// hitTicks stops at 15, so it cannot keep growing while a unit waits in the state.
		if (unit.hitTicks >= 15)
		{
			unit.hitTicks = 15;
		}
		if (unit.delay <= 0)
		{
			unit.battle.criticalFlash = false;
			final boolean died = applyDamage(unit, unit.pendingDamage);
			unit.pendingDamage = 0;
			if (!died)
			{
				resetAction(unit);
			}
			else
			{
				// A defeated unit that is in battle.units goes to Chest.openChest instead of die
				// when screenState is not 8 and chestFlag is set. Every other defeated unit dies.
				if (unit.battle.units.indexOf(unit) != -1)
				{
					if (GameScreen.screenState != 8 && unit.battle.chestFlag)
					{
						Chest.openChest(unit.battle, unit);
					}
					else
					{
						die(unit);
					}
				}
				else
				{
					die(unit);
				}
			}
		}
	}
	
	static void drawStatus(final BattleUnit actor, final Graphics g, final Animation anim, final int x, final int y, final int dir)
	{
		Animation.drawFrame(anim, g, x, y, actor.actionStep, actor.actionCounter, MathUtil.isNone(dir * -1));
		if (actor.stateTicks > 8)
		{
			// For stateTicks 9 to 20, pos runs from 5 down to 0 and picks the row of
			// battle.iconRects whose image region is drawn above the frame.
			final int pos = (20 - actor.stateTicks) / 2;
			// While activeHero and activeEnemy differ, the icon is nudged 10 px, and the direction
			// of the nudge follows dir.
			final int anX = x + (actor.battle.activeHero != actor.battle.activeEnemy ? (dir == -1 ? 10 : -10) : 0);
			final int anY = y - Animation.frameSize(anim, actor.actionStep, actor.actionCounter)[1] - actor.battle.iconRects[pos][3] / 2;
			GameScreen.drawImageClipped(g, actor.battle.effectImage, anX, anY, actor.battle.iconRects[pos][0], actor.battle.iconRects[pos][1], actor.battle.iconRects[pos][2], actor.battle.iconRects[pos][3]);
		}
	}
	
	public static void drawUnit(final BattleUnit actor, final Graphics g, final Animation anim, final int x, final int y, final int dir)
	{
		if (actor.state != 3 && actor.state != 7 && actor.alive)
		{
		}
		switch (actor.state)
		{
			case 6:
				drawStatus(actor, g, anim, x, y, dir);
				break;
			case 2:
				drawHit(actor, g, anim, x, y, dir);
				break;
			case 5:
			case 9:
				drawShake(actor, g, anim, x, y, dir);
				break;
			case 4:
			case 7:
			case 0:
				drawIdle(actor, g, anim, x, y, dir);
				break;
			case 3:
				drawFlicker(actor, g, anim, x, y, dir);
				break;
			case 1:
				drawStrike(actor, g, anim, x, y, dir);
				break;
		}
		// Numbers rise 2 px per tick as showTimer falls, from 0 px at 20 to 38 px at 1. Gains get
		// a '+' in front, with the number drawn 10 px further right.
		if (actor.showTimer > 0)
		{
			if (actor.pendingDamage < 0)
			{
				GameScreen.drawNumber(g, actor.pendingDamage, x - 15, y - Animation.frameSize(anim, actor.actionStep, actor.actionCounter)[1] / 2 + 15 - (20 - actor.showTimer) * 2);
			}
			else if (actor.pendingDamage > 0)
			{
				g.setColor(255, 255, 255);
				g.drawString("+", x - 15, y - Animation.frameSize(anim, actor.actionStep, actor.actionCounter)[1] / 2 + 15 - (20 - actor.showTimer) * 2, 0);
				GameScreen.drawNumber(g, actor.pendingDamage, x - 5, y - Animation.frameSize(anim, actor.actionStep, actor.actionCounter)[1] / 2 + 15 - (20 - actor.showTimer) * 2);
			}
			else if (actor.pendingDamage == 0)
			{
				// The colour is saved and restored around the label so later drawing keeps it.
				final int color = g.getColor();
				final int rise = (20 - actor.showTimer) * 2;
				g.setColor(255, 255, 255);
				g.drawString("丢失", x - 15, y - Animation.frameSize(anim, actor.actionStep, actor.actionCounter)[1] / 2 + 15 - rise, 0);
				g.setColor(color);
			}
		}
		if (actor.state != 3 && actor.state != 7 && actor.alive)
		{
			if (actor.passive != null)
			{
				if (actor.state == 1)
				{
					int bufX = x + (dir == -1 ? 20 : -20);
				}
			}
		}
	}
	
	static void drawFlicker(final BattleUnit actor, final Graphics g, final Animation anim, final int x, final int y, final int dir)
	{
		// Nothing is drawn once flickerCount reaches 8, or on ticks where flickerDelay divides
		// evenly by 8 - flickerCount. For example, with count 2 and delay 12, the frame is hidden
		// at 12 and 6 and shown on the other ticks.
		if (actor.flickerCount >= 8 || actor.flickerDelay % (8 - actor.flickerCount) == 0)
		{
			return;
		}
		Animation.drawFrame(anim, g, x, y, actor.actionStep, actor.actionCounter, MathUtil.isNone(dir * -1));
	}
	
	static void drawShake(final BattleUnit actor, final Graphics g, final Animation anim, final int x, final int y, final int dir)
	{
		final int count = 3;
		int anX = (MathUtil.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * MathUtil.randomInt(GameScreen.random, count);
		int anY = (MathUtil.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * MathUtil.randomInt(GameScreen.random, count);
		// State 9 cancels the jitter so a guarding unit stands still, while state 5 keeps shaking.
		if (actor.state == 9)
		{
			anX = (anY = 0);
		}
		Animation.drawFrame(anim, g, x + anX, y + anY, actor.actionStep, actor.actionCounter, MathUtil.isNone(dir * -1));
	}
	
	static void drawHit(final BattleUnit actor, final Graphics g, final Animation anim, final int x, final int y, final int dir)
	{
		final int count = 3;
		// The unit jitters on each axis by a roll bounded by count, with a random sign.
		final int anX = (MathUtil.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * MathUtil.randomInt(GameScreen.random, count);
		final int anY = (MathUtil.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * MathUtil.randomInt(GameScreen.random, count);
		Animation.drawFrame(anim, g, x + anX, y + anY, actor.actionStep, actor.actionCounter, MathUtil.isNone(dir * -1));
		// With dir -1 the spark spreads up to 10 px and the blood sits 20 px to the left;
		// otherwise the spread is 5 px and the blood sits 20 px to the right. Blood is flipped
		// with isNone(dir) rather than dir * -1, the opposite of the unit and the spark.
		if (dir == -1)
		{
			if (actor.hitTicks < 10)
			{
				final int idx = actor.hitTicks % Animation.frameCount(actor.battle.beattackAnim, 0);
				int anX2 = x + MathUtil.randomInt(GameScreen.random, 10) * (MathUtil.randomInt(GameScreen.random, 2) == 0 ? 1 : -1);
				int anY2 = y + MathUtil.randomInt(GameScreen.random, 10) * (MathUtil.randomInt(GameScreen.random, 2) == 0 ? 1 : -1);
				// Raises the spark by the difference between the unit's frame height and the
				// spark's frame height.
				anY2 -= Animation.frameSize(anim, actor.actionStep, actor.actionCounter)[1] - Animation.frameSize(actor.battle.beattackAnim, 0, idx)[1];
				Animation.drawFrame(actor.battle.beattackAnim, g, anX2, anY2, 0, idx, MathUtil.isNone(dir * -1));
				if (actor.hitTicks <= Animation.frameCount(actor.battle.bloodAnim, 0))
				{
					// When hitTicks equals the blood frame count, the last blood frame is drawn
					// instead of an index one past the end.
					final boolean pastEnd = actor.hitTicks == Animation.frameCount(actor.battle.bloodAnim, 0);
					final int bloodIdx = pastEnd ? Animation.frameCount(actor.battle.bloodAnim, 0) - 1 : actor.hitTicks;
					final int anX3 = x - 20;
					final int anY3 = y - Animation.frameSize(anim, actor.actionStep, actor.actionCounter)[1] / 2;
					Animation.drawFrame(actor.battle.bloodAnim, g, anX3, anY3, 0, bloodIdx, MathUtil.isNone(dir));
				}
			}
		}
		else
		{
			if (actor.hitTicks < 10)
			{
				final int idx = actor.hitTicks % Animation.frameCount(actor.battle.beattackAnim, 0);
				int anX2 = x + MathUtil.randomInt(GameScreen.random, 5) * (MathUtil.randomInt(GameScreen.random, 2) == 0 ? 1 : -1);
				int anY2 = y + MathUtil.randomInt(GameScreen.random, 5) * (MathUtil.randomInt(GameScreen.random, 2) == 0 ? 1 : -1);
				anY2 -= Animation.frameSize(anim, actor.actionStep, actor.actionCounter)[1] - Animation.frameSize(actor.battle.beattackAnim, 0, idx)[1];
				Animation.drawFrame(actor.battle.beattackAnim, g, anX2, anY2, 0, idx, MathUtil.isNone(dir * -1));
				if (actor.hitTicks <= Animation.frameCount(actor.battle.bloodAnim, 0))
				{
					final boolean pastEnd = actor.hitTicks == Animation.frameCount(actor.battle.bloodAnim, 0);
					final int bloodIdx = pastEnd ? Animation.frameCount(actor.battle.bloodAnim, 0) - 1 : actor.hitTicks;
					final int anX3 = x + 20;
					final int anY3 = y - Animation.frameSize(anim, actor.actionStep, actor.actionCounter)[1] / 2;
					Animation.drawFrame(actor.battle.bloodAnim, g, anX3, anY3, 0, bloodIdx, MathUtil.isNone(dir));
				}
			}
		}
	}
	
	static void drawStrike(final BattleUnit actor, final Graphics g, final Animation anim, final int x, final int y, final int dir)
	{
		int anX = 0;
		int anY = 0;
		int anX2 = 0;
		int anY2 = 0;
		// Phase 0 shifts the unit strikeTick px in the direction set by dir. Phase 1 overlays
		// attackAnimA frames 0 to 1 and attackAnimB frames 0 to 2. Later phases draw at the stored
		// hero or enemy position, chosen by whether the actor is activeHero, offset by 45, 40 or
		// 30 px.
		switch (strikePhase)
		{
			case 0:
				Animation.drawFrame(anim, g, x + (dir == -1 ? strikeTick : -1 * strikeTick), y, actor.actionStep, actor.actionCounter, MathUtil.isNone(dir * -1));
				break;
			case 1:
				anX = x + (dir == -1 ? strikeTick : -1 * strikeTick);
				anY = y;
				if (strikeTick < 2)
				{
					Animation.drawFrame(actor.battle.attackAnimA, g, anX - (dir == -1 ? 5 : -5), anY, 0, strikeTick, MathUtil.isNone(dir * -1));
				}
				if (strikeTick < 3)
				{
					Animation.drawFrame(actor.battle.attackAnimB, g, anX, anY, 0, strikeTick, MathUtil.isNone(dir * -1));
				}
				break;
			case 2:
				if (actor == actor.battle.activeHero)
				{
					anX = actor.battle.heroX;
					anY = actor.battle.heroY;
				}
				else
				{
					anX = actor.battle.enemyX;
					anY = actor.battle.enemyY;
				}
				anX2 = anX - (dir == -1 ? 45 : -45);
				anY2 = anY;
				// For the first three ticks of phase 2 only the attackAnimB burst is drawn, and
				// the unit reappears from tick 3.
				if (strikeTick < 3)
				{
					Animation.drawFrame(actor.battle.attackAnimB, g, anX2, anY2, 0, strikeTick, MathUtil.isNone(dir));
				}
				else
				{
					Animation.drawFrame(anim, g, anX - (dir == -1 ? 40 : -40), anY, actor.actionStep, actor.actionCounter, MathUtil.isNone(dir * -1));
				}
				break;
			case 3:
				if (actor == actor.battle.activeHero)
				{
					anX = actor.battle.heroX;
					anY = actor.battle.heroY;
				}
				else
				{
					anX = actor.battle.enemyX;
					anY = actor.battle.enemyY;
				}
				Animation.drawFrame(anim, g, anX - (dir == -1 ? 30 : -30), anY, actor.actionStep, actor.actionCounter, MathUtil.isNone(dir * -1));
				break;
			default:
				if (actor == actor.battle.activeHero)
				{
					anX = actor.battle.heroX;
					anY = actor.battle.heroY;
				}
				else
				{
					anX = actor.battle.enemyX;
					anY = actor.battle.enemyY;
				}
				Animation.drawFrame(anim, g, anX - (dir == -1 ? 40 : -40), anY, actor.actionStep, actor.actionCounter, MathUtil.isNone(dir * -1));
				break;
		}
	}
	
	static void drawIdle(final BattleUnit actor, final Graphics g, final Animation anim, final int x, final int y, final int dir)
	{
		// Units that are not alive are not drawn. Units that have acted get actedMarkImage placed
		// at the top of their current frame.
		if (!actor.alive)
		{
			return;
		}
		if (!actor.hasActed)
		{
			Animation.drawFrame(anim, g, x, y, actor.actionStep, actor.actionCounter, MathUtil.isNone(dir * -1));
		}
		else
		{
			Animation.drawFrame(anim, g, x, y, actor.actionStep, actor.actionCounter, MathUtil.isNone(dir * -1));
			g.drawImage(actor.battle.actedMarkImage, x, y - Animation.frameSize(anim, actor.actionStep, actor.actionCounter)[1], 0);
		}
	}
	
	/**
	 * 获取怪物的基础属性表
	 */
	static int[] getBaseStats(final int id, final GameScreen battleSystem)
	{
		// initStats reads the seven entries in the order hp, mp, atk, intellect, def, agi, crit.
		ResourceLoader monsterLoader = new ResourceLoader(battleSystem);
		final int[] att = monsterLoader.getStats(id);
		monsterLoader = null;
		return att;
	}
	
	/**
	 * 获取怪物的等级
	 */
	static int getLevel(final int id, final GameScreen battleSystem)
	{
		ResourceLoader monsterLoader = new ResourceLoader(battleSystem);
		final int att = monsterLoader.getLevel(id);
		monsterLoader = null;
		return att;
	}
	
	/**
	 * 返回怪物的物品表
	 */
	static int[][] getDropTable(final int id, final GameScreen battleSystem)
	{
		// Rows are the a&b pairs parsed from @item by loadMonsterTable, or null when that field
		// was empty.
		return monsters[id].items;
	}
	
	/**
	 * 获取怪物的名字
	 */
	static String getMonsterName(final int monsterID, final GameScreen battleSystem)
	{
		final ResourceLoader monsterLoader = new ResourceLoader(battleSystem);
		return monsters[monsterID].name;
	}
	
	/**
	 * Rebuilds current stats from the base values. If hp is nonzero, the damage already taken
	 * (hpCap - hp) is preserved against the new maximum. For example, with cap 100, hp 70 and new
	 * max 120, hp becomes 90. hp never drops below 1 here. The same rule applies to mp.
	 */
	static void applyBaseStats(final BattleUnit data)
	{
		if (data.hp == 0)
		{
			data.hp = data.hpBase;
			data.hpCap = data.hpBase;
		}
		else
		{
			data.hp = data.hpBase - (data.hpCap - data.hp);
			if (data.hp <= 0)
			{
				data.hp = 1;
			}
		}
		// The cap is reset to the base after either branch, so item hp bonuses are gone until
		// applyEquipStats adds them again.
		data.hpCap = data.hpBase;
		data.atk = data.atkBase;
		data.intellect = data.intellectBase;
		data.crit = data.critBase;
		data.agi = data.agiBase;
		if (data.mp == 0)
		{
			data.mp = data.mpBase;
			data.mpCap = data.mpBase;
		}
		else
		{
			data.mp = data.mpBase - (data.mpCap - data.mp);
			if (data.mp <= 0)
			{
				data.mp = 1;
			}
		}
		data.mpCap = data.mpBase;
		data.def = data.defBase;
		// 集齐整套装备时属性翻倍
		if (data.equipped != null && data.equips != null && data.equips[0] != null && data.equips[1] != null && data.equips[2] != null)
		{
			if (data.equipped.id == 703)
			{
				if (data.equips[0].id == 701 && data.equips[1].id == 700 && data.equips[2].id == 702)
				{
					data.def += data.def;
				}
			}
			else if (data.equipped.id == 707)
			{
				if (data.equips[0].id == 705 && data.equips[1].id == 704 && data.equips[2].id == 706)
				{
					data.atk += data.atk;
				}
			}
		}
	}
	
	static void applyEquipStats(final BattleUnit data, final Item item)
	{
		if (item == null)
		{
			return;
		}
		// The bonus array uses the same stat order as the growth table: hp, mp, atk, intellect,
		// def, agi, crit. hp and mp bonuses raise both the current value and the cap.
		final int[] effectAttr = Item.getStatBonus(item, item.id, data.battle);
		if (effectAttr[0] != 0)
		{
			data.hp += effectAttr[0];
			data.hpCap += effectAttr[0];
		}
		if (effectAttr[1] != 0)
		{
			data.mp += effectAttr[1];
			data.mpCap += effectAttr[1];
		}
		if (effectAttr[2] != 0)
		{
			data.atk += effectAttr[2];
		}
		if (effectAttr[3] != 0)
		{
			data.intellect += effectAttr[3];
		}
		if (effectAttr[4] != 0)
		{
			data.def += effectAttr[4];
		}
		if (effectAttr[5] != 0)
		{
			data.agi += effectAttr[5];
		}
		if (effectAttr[6] != 0)
		{
			data.crit += effectAttr[6];
		}
	}
	
	public static void recalcStats(final BattleUnit data)
	{
		// Order is base values, then the held item, then every slot (applyEquipStats skips null
		// slots), then the passive, so passive percentages apply to totals that include items.
		applyBaseStats(data);
		if (data.equipped != null)
		{
			applyEquipStats(data, data.equipped);
		}
		for (int i = 0; i < data.equips.length; i++)
		{
			applyEquipStats(data, data.equips[i]);
		}
		applyPassive(data);
	}
	
	static void applyPassive(final BattleUnit data)
	{
		if (data.passive != null)
		{
			switch (data.passive.kind)
			{
				case 15:
					// Integer division runs before the multiply, so only whole hundreds count: atk
					// 250 with power 20 gains 2 * 20 = 40, and atk 99 gains nothing. Kinds 15 to
					// 17 raise a stat and 18 to 20 lower it.
					data.atk += data.atk / 100 * data.passive.power;
					break;
				case 17:
					data.crit += data.crit / 100 * data.passive.power;
					break;
				case 16:
					data.def += data.def / 100 * data.passive.power;
					break;
				case 18:
					data.atk -= data.atk / 100 * data.passive.power;
					break;
				case 20:
					data.crit -= data.crit / 100 * data.passive.power;
					break;
				case 19:
					data.def -= data.def / 100 * data.passive.power;
					break;
			}
		}
	}
	
	static int getChargeTime(final int monsterId, final GameScreen battleSystem)
	{
		// Returns the same value for every monster; both parameters are ignored.
		return 50;
	}
	
	static int getDefaultRate(final int id, final GameScreen battleSystem)
	{
		// Level 0 gives 400, 1 gives 800, 2 gives 1600, 3 gives 3200, and any other level 300.
		final int level = getLevel(id, battleSystem);
		int val = 300;
		switch (level)
		{
			case 1:
				val = 800;
				break;
			case 2:
				val = 1600;
				break;
			case 3:
				val = 3200;
				break;
			case 0:
				val = 400;
				break;
		}
		return val;
	}
	
	static int getWeaponKind(final int id, final GameScreen battleSystem)
	{
		return monsters[id].weaponKind;
	}
	
	/**
	 * 解析 /option/monster.txt 中的怪物数据
	 */
	static void loadMonsterTable(final GameCanvas canvas)
	{
		// Each indexOf starts from the previous position, so each record's fields must appear in
		// the order @id, @type, @name, @useWID, @monsterimgID, @baseAtt, @item. The first six end
		// at '|', and @item runs to the CRLF.
		final String text = canvas.readResource("/option/monster.txt");
		int index = 0;
		int lastIndex = 0;
		int indexLeft = 0;
		int indexRight = 0;
		indexLeft = text.indexOf("@count", index);
		index = text.indexOf("=", indexLeft);
		lastIndex = index;
		index = text.indexOf("\r\n", lastIndex);
		// The @count value, read up to the CRLF after it, sets the template array size.
		monsters = new MonsterTemplate[Integer.parseInt(text.substring(lastIndex + 1, index))];
		for (int i = 0; i < monsters.length; i++)
		{
			indexLeft = text.indexOf("@monster", index);
			indexLeft = text.indexOf("@id", indexLeft);
			indexLeft = text.indexOf("=", indexLeft);
			lastIndex = indexLeft;
			indexRight = text.indexOf("|", lastIndex);
			final int id = Integer.parseInt(text.substring(lastIndex + 1, indexRight));
			indexLeft = text.indexOf("@type", indexRight);
			indexLeft = text.indexOf("=", indexLeft);
			lastIndex = indexLeft;
			indexRight = text.indexOf("|", lastIndex);
			int rank = Integer.parseInt(text.substring(lastIndex + 1, indexRight));
			indexLeft = text.indexOf("@name", indexRight);
			indexLeft = text.indexOf("=", indexLeft);
			lastIndex = indexLeft;
			indexRight = text.indexOf("|", lastIndex);
			final String name = text.substring(lastIndex + 1, indexRight);
			indexLeft = text.indexOf("@useWID", indexRight);
			indexLeft = text.indexOf("=", indexLeft);
			lastIndex = indexLeft;
			indexRight = text.indexOf("|", lastIndex);
			final int weaponKind = Integer.parseInt(text.substring(lastIndex + 1, indexRight));
			indexLeft = text.indexOf("@monsterimgID=", indexRight);
			indexLeft = text.indexOf("=", indexLeft);
			lastIndex = indexLeft;
			indexRight = text.indexOf("|", lastIndex);
			final int imageId = Integer.parseInt(text.substring(lastIndex + 1, indexRight));
			indexLeft = text.indexOf("@baseAtt=", indexRight);
			indexLeft = text.indexOf("=", indexLeft);
			lastIndex = indexLeft;
			indexRight = text.indexOf("|", lastIndex);
			final String baseText = text.substring(lastIndex + 1, indexRight);
			final int[] baseAtt = new int[7];
			int iFrom = 0;
			int jFrom = 0;
			// Reads seven comma-separated ints, the last running to the end of the field. For
			// example, "10,5,3,2,1,4,0" fills baseAtt in hp, mp, atk, intellect, def, agi, crit
			// order.
			for (int j = 0; j < baseAtt.length; j++)
			{
				int jTo = baseText.indexOf(",", jFrom);
				if (jTo == -1)
				{
					jTo = baseText.length();
				}
				final String att = baseText.substring(iFrom, jTo);
				baseAtt[j] = Integer.parseInt(att);
				iFrom = (jFrom = jTo + 1);
			}
			indexLeft = text.indexOf("@item=", indexRight);
			indexLeft = text.indexOf("=", indexLeft);
			lastIndex = indexLeft;
			// index moves to the end of this line, where the search for the next record begins.
			index = text.indexOf("\r\n", lastIndex);
			final String itemText = text.substring(lastIndex + 1, index);
			int[][] itemTable = null;
			// An empty "@item=" field leaves items null. levelUp iterates the table returned
			// by the loader for this id, so that path depends on what the loader returns.
			if (itemText != null && !itemText.equals(""))
			{
				// 物品表格式: a&b,a&b,...
				final Vector table = new Vector();
				iFrom = 0;
				int to;
				int comma = itemText.indexOf(",", iFrom);
				// For example, "3&50,7&20" yields {3, 50} and {7, 20}. The segment after the last
				// comma is always parsed as well, so a trailing comma leaves an empty pair whose
				// missing '&' makes substring throw.
				while (comma != -1)
				{
					final String pair = itemText.substring(iFrom, comma);
					int[] item = new int[2];
					to = pair.indexOf("&", 0);
					item[0] = Integer.parseInt(pair.substring(0, to));
					item[1] = Integer.parseInt(pair.substring(to + 1, pair.length()));
					table.addElement(item);
					iFrom = comma + 1;
					comma = itemText.indexOf(",", iFrom);
				}
				if (comma == -1)
				{
					final String lastPair = itemText.substring(iFrom, itemText.length());
					int[] lastItem = new int[2];
					to = lastPair.indexOf("&", 0);
					lastItem[0] = Integer.parseInt(lastPair.substring(0, to));
					lastItem[1] = Integer.parseInt(lastPair.substring(to + 1, lastPair.length()));
					table.addElement(lastItem);
				}
				final int size = table.size();
				if (size > 0)
				{
					itemTable = new int[size][2];
					for (int j = 0; j < size; j++)
					{
						itemTable[j] = (int[]) table.elementAt(j);
					}
				}
			}
			// The parsed @id is stored here, but lookups elsewhere use the position i.
			monsters[i] = new MonsterTemplate();
			monsters[i].name = name;
			monsters[i].rank = rank;
			monsters[i].id = id;
			monsters[i].imageId = imageId;
			monsters[i].weaponKind = weaponKind;
			monsters[i].baseAtt = baseAtt;
			monsters[i].items = itemTable;
		}
	}

	/**
	 * 释放所有怪物图像缓存
	 */
	static void releaseAllCaches()
	{
		// Releases every loaded slot animation and nulls it, leaving the slot entries in place.
		for (int i = 0; i < ResourceLoader.slots.length; i++)
		{
			if (ResourceLoader.slots[i] != null && ResourceLoader.slots[i].animation != null)
			{
				Animation.release(ResourceLoader.slots[i].animation);
				ResourceLoader.slots[i].animation = null;
			}
		}
	}
	
	/**
	 * 释放指定怪物的图像缓存
	 */
	static void releaseCache(final int id)
	{
		// Finds the slot by the template's imageId and does nothing when no animation is loaded
		// there.
		final Slot mic = ResourceLoader.getSlot(monsters[id].imageId);
		if (mic.animation == null)
		{
			return;
		}
		Animation.release(mic.animation);
		mic.animation = null;
	}
}
