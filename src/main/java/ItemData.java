/*
 * Holds data for one entry keyed by id, together with fields for a value, a Sprite, a size and
 * scale, sub-items, stat and bonus arrays, an owning BattleUnit, label and tip texts, and a forge
 * level and count. Each constructor fills a different subset of these fields, leaving ints at 0,
 * references null and resettable true unless it sets them. Callers pick the overload that matches
 * the fields they need.
 */
import java.util.Vector;

public class ItemData extends Entity {
  int baseValue;
  Sprite effect;
  int groupSize;
  int scale;
  Vector subItems = null;
  int[] baseStats = null;
  int[] bonuses = null;
  /**
   * Only the constructor taking a BattleUnit sets the owner; every other overload leaves it null.
   */
  BattleUnit owner = null;
  String label;
  /**
   * Starts true and is changed only by the constructor that takes a sub-item Vector.
   */
  boolean resettable = true;
  String tip;
  int forgeLevel;
  int forgeCount;

  ItemData(int id, BattleUnit owner) {
    super(id);
    this.owner = owner;
  }

  ItemData(int id, int[] baseStats, int[] bonuses, int groupSize, int scale) {
    super(id);
    this.baseStats = baseStats;
    this.bonuses = bonuses;
    this.groupSize = groupSize;
    this.scale = scale;
  }

  ItemData(int id, String label, int baseValue, int groupSize, int scale) {
    super(id);
    this.label = label;
    this.baseValue = baseValue;
    this.groupSize = groupSize;
    this.scale = scale;
  }

  ItemData(int id, Vector subItems, int groupSize, int scale, boolean resettable) {
    super(id);
    this.subItems = subItems;
    this.groupSize = groupSize;
    this.scale = scale;
    this.resettable = resettable;
  }

  ItemData(int id, int baseValue) {
    super(id);
    this.baseValue = baseValue;
  }

  ItemData(int id, int baseValue, Sprite effect) {
    super(id);
    this.baseValue = baseValue;
    this.effect = effect;
  }

  ItemData(int id, int groupSize, int scale) {
    super(id);
    this.groupSize = groupSize;
    this.scale = scale;
  }

  ItemData(int id, int baseValue, int groupSize, int scale) {
    super(id);
    this.baseValue = baseValue;
    this.groupSize = groupSize;
    this.scale = scale;
  }

  ItemData(int id, int baseValue, int groupSize, int scale, String tip) {
    super(id);
    this.baseValue = baseValue;
    this.groupSize = groupSize;
    this.scale = scale;
    this.tip = tip;
  }

  ItemData(int id, int groupSize, int scale, int forgeLevel, int forgeCount) {
    super(id);
    this.groupSize = groupSize;
    this.scale = scale;
    this.forgeLevel = forgeLevel;
    this.forgeCount = forgeCount;
  }

  ItemData(int id, int baseValue, int groupSize, int scale, Sprite effect) {
    super(id);
    this.baseValue = baseValue;
    this.groupSize = groupSize;
    this.scale = scale;
    this.effect = effect;
  }
}
