/*
 * Derives item facts from spec tables grouped by id: an id maps to a group by integer division,
 * and Item.groups[group].getSpec(id) supplies the spec that the lookup methods read. Items forged
 * into an item's forgeItems Vector add their stat bonuses and can replace its effect. Those
 * combined stats feed the description text, the displayed name and the value formulas. Base values
 * then drive the splitting of a type's items into value tiers, while a fixed table gives prices by
 * index. Recovery items change a BattleUnit's hp and mp directly and post a notice on the screen.
 */
import java.util.Vector;

public class ItemCalculator {
  /**
   * Screen handed on to Item's static helpers for stat bonuses, effects and names; only the
   * constructor sets it.
   */
  GameScreen game;

  public ItemCalculator(GameScreen game) {
    this.game = game;
  }

  boolean isForgeable(int itemId) {
    int group = this.getGroupIndex(itemId);
    return Item.groups[group].getSpec(itemId).forgeMaterial;
  }

  boolean isSpecial(int itemId) {
    int group = this.getGroupIndex(itemId);
    // Group 7 counts as special outright; any other group answers with its group-wide equipment
    // flag.
    if (group == 7) {
      return true;
    } else {
      return Item.groups[group].isEquipment;
    }
  }

  /**
   * The sold flag is held per group, so every id in one group shares the same answer.
   */
  boolean isSold(int itemId) {
    int group = this.getGroupIndex(itemId);
    return Item.groups[group].sold;
  }

  // Item ids are laid out in consecutive blocks, one block per group.
  int getGroupIndex(int itemId) {
    // Integer division, so with 100 ids per group, id 345 lands in group 3; every spec lookup in
    // this class starts from this step.
    return itemId / Item.idsPerGroup;
  }

  int[] getBonusStats(Item item, int itemId) {
    int group = this.getGroupIndex(itemId);
    // A fresh array is filled by copying the spec's stats, so the forge additions below never
    // alter the shared spec.
    int[] stats = new int[Item.groups[group].getSpec(itemId).stats.length];

    for(int index = 0; index < stats.length; ++index) {
      stats[index] = Item.groups[group].getSpec(itemId).stats[index];
    }

    // Every forging adds its own bonus on top of the base stats.
    if (item != null) {
      int size = item.forgeItems.size();

      for(int forgeIndex = 0; forgeIndex < size; ++forgeIndex) {
        Item forged = (Item)item.forgeItems.elementAt(forgeIndex);
        // The loop runs to bonus.length, so each bonus array must be no longer than the base stat
        // list; a null item leaves only the base stats.
        int[] bonus = Item.getStatBonus(forged, forged.id, this.game);

        for(int statIndex = 0; statIndex < bonus.length; ++statIndex) {
          stats[statIndex] += bonus[statIndex];
        }
      }
    }

    return stats;
  }

  int getRequiredLevel(int itemId) {
    int group = this.getGroupIndex(itemId);
    return Item.groups[group].getSpec(itemId).requiredLevel;
  }

  String getStatName(int stat) {
    // Maps stat indexes 0 to 6 to their display labels; any other index gives an empty string.
    switch(stat) {
      case 0:
        return "体力";
      case 1:
        return "内力";
      case 2:
        return "武力";
      case 3:
        return "智力";
      case 4:
        return "防御";
      case 5:
        return "敏捷";
      case 6:
        return "爆击";
      default:
        return "";
    }
  }

  int getForgeLimit(int itemId) {
    int group = this.getGroupIndex(itemId);
    return Item.groups[group].getSpec(itemId).forgeLimit;
  }

  String getDescription(Item item, int itemId) {
    String prefix = "";
    int group = this.getGroupIndex(itemId);
    ItemSpec data = Item.groups[group].getSpec(itemId);
    Item.getEffect(item, itemId, this.game);
    String text;
    // Equipment and forge materials get a forging header followed by a stat list; every other item
    // shows only its tooltip.
    if (Item.groups[group].isEquipment || data.forgeMaterial) {
      int[] stats = this.getBonusStats(item, itemId);
      int count = 0;
      if (!data.forgeMaterial) {
        int limit = this.getForgeLimit(itemId);
        // A limit of 0 marks the item as unforgeable; with an item instance, limit 5 and 2
        // forgings show 2 used and 3 left; without an instance only the limit is shown.
        if (limit == 0) {
          text = prefix + "不可锻造&";
        } else if (item != null) {
          int forged = item.forgeItems.size();
          text = prefix + "已经锻造过#" + forged + "/次，还能锻造#" + (limit - forged) + "/次&";
        } else {
          text = prefix + "此装备能锻造#" + limit + "/次&";
        }
      } else {
        text = prefix + "锻造后能增加装备如下属性：&";
      }

      // Stats are listed two per line.
      if (stats[0] != 0) {
        count++;
        int value = stats[0];
        // Zero stats are skipped, the sign comes from the value and the digits from Math.abs, so
        // -3 prints as a minus sign then 3; an odd count adds a space and an even count adds the &
        // line break.
        text = text + "#" + this.getStatName(0) + "/$" + (value > 0 ? "+" : "-") + Math.abs(value) + "/";
        if (count % 2 == 0) {
          text = text + "&";
        } else {
          text = text + " ";
        }
      }

      if (stats[1] != 0) {
        count++;
        int value = stats[1];
        text = text + "#" + this.getStatName(1) + "/$" + (value > 0 ? "+" : "-") + Math.abs(value) + "/";
        if (count % 2 == 0) {
          text = text + "&";
        } else {
          text = text + " ";
        }
      }

      if (stats[2] != 0) {
        count++;
        int value = stats[2];
        text = text + "#" + this.getStatName(2) + "/$" + (value > 0 ? "+" : "-") + Math.abs(value) + "/";
        if (count % 2 == 0) {
          text = text + "&";
        } else {
          text = text + " ";
        }
      }

      // Stats are visited in the order 0, 1, 2, 4, 5, 3, 6 rather than by index; for example,
      // nonzero stats 1, 3 and 4 print as stat 1, space, stat 4, line break, stat 3, space.
      if (stats[4] != 0) {
        count++;
        int value = stats[4];
        text = text + "#" + this.getStatName(4) + "/$" + (value > 0 ? "+" : "-") + Math.abs(value) + "/";
        if (count % 2 == 0) {
          text = text + "&";
        } else {
          text = text + " ";
        }
      }

      if (stats[5] != 0) {
        count++;
        int value = stats[5];
        text = text + "#" + this.getStatName(5) + "/$" + (value > 0 ? "+" : "-") + Math.abs(value) + "/";
        if (count % 2 == 0) {
          text = text + "&";
        } else {
          text = text + " ";
        }
      }

      if (stats[3] != 0) {
        count++;
        int value = stats[3];
        text = text + "#" + this.getStatName(3) + "/$" + (value > 0 ? "+" : "-") + Math.abs(value) + "/";
        if (count % 2 == 0) {
          text = text + "&";
        } else {
          text = text + " ";
        }
      }

      if (stats[6] != 0) {
        count++;
        int value = stats[6];
        text = text + "#" + this.getStatName(6) + "/$" + (value > 0 ? "+" : "-") + Math.abs(value) + "/";
        if (count % 2 == 0) {
          text = text + "&";
        } else {
          text = text + " ";
        }
      }

      if (count % 2 == 0) {
        text = text + "&" + this.getTooltip(itemId);
      } else {
        text = text + "&" + this.getTooltip(itemId);
      }
    } else {
      String tooltip = this.getTooltip(itemId);
      // A null tooltip stays null here so that the fallback below replaces it with the item name.
      text = tooltip == null ? null : prefix + tooltip;
    }

    // Falls back to the name when the tooltip is null or empty.
    if (text == null || text.equals("")) {
      text = Item.getName(item, itemId, this.game);
    }

    return text;
  }

  // Splits the value range of the type's items into five tiers and returns the items of the given tier.
  int[] filterIdsByValueTier(int type, int tier) {
    int[] items = Item.getItemsOfType(type);
    Vector matches = new Vector();
    int min = 9999;
    int max = 0;

    for(int index = 0; index < items.length; ++index) {
      int value = this.getBaseValue(items[index]);
      if (value < min) {
        min = value;
      }

      // The scan keeps the smallest and largest base value among the type's items, starting from
      // 9999 and 0.
      if (value >= max) {
        max = value;
      }
    }

    // Integer step: min 100 and max 612 give step 102, so tier 2 spans 304 to 406, and tier 4 ends
    // at max (612) so that values cut off by rounding stay reachable.
    int step = (max - min) / 5;
    int low = min + tier * step;
    int high = tier == 4 ? max : min + (tier + 1) * step;

    for(int index = 0; index < items.length; ++index) {
      int value = this.getBaseValue(items[index]);
      // Both bounds are inclusive, so a value lying exactly on a boundary, such as 406 above,
      // falls in two adjacent tiers.
      if (value >= low && value <= high) {
        // Ids are stored as strings in the Vector and parsed back into ints when the result array
        // is built.
        matches.addElement("" + items[index]);
      }
    }

    int[] result = new int[matches.size()];

    for(int index = 0; index < result.length; ++index) {
      result[index] = Integer.parseInt((String)matches.elementAt(index));
    }

    matches.removeAllElements();
    matches = null;
    return result;
  }

  int[] getIdsForTier(int type, int tier) {
    int[] items;
    // Type 1 ignores the tier and returns every item of that type; every other type, unlisted ones
    // included, is filtered by value tier.
    switch(type) {
      case 0:
      case 2:
      default:
        items = this.filterIdsByValueTier(type, tier);
        break;
      case 1:
        items = Item.getItemsOfType(1);
    }

    return items;
  }

  int getPrice(int index) {
    int price = 0;
    // Fixed price table for indexes 0 to 22; any other index matches no case and costs 0.
    switch(index) {
      case 0:
        price = 200;
        break;
      case 1:
        price = 400;
        break;
      case 2:
        price = 700;
        break;
      case 3:
        price = 1000;
        break;
      case 4:
        price = 200;
        break;
      case 5:
        price = 400;
        break;
      case 6:
        price = 700;
        break;
      case 7:
        price = 1000;
        break;
      case 8:
        price = 1000;
        break;
      case 9:
        price = 1000;
        break;
      case 10:
        price = 1000;
        break;
      case 11:
        price = 1300;
        break;
      case 12:
        price = 1200;
        break;
      case 13:
        price = 1500;
        break;
      case 14:
        price = 1500;
        break;
      case 15:
        price = 1500;
        break;
      case 16:
        price = 1000;
        break;
      case 17:
        price = 1000;
        break;
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
        price = 800;
    }

    return price;
  }

  String getTooltip(int itemId) {
    int group = this.getGroupIndex(itemId);
    return Item.groups[group].getSpec(itemId).description;
  }

  int getMaxDurability(int itemId) {
    int group = this.getGroupIndex(itemId);
    return Item.groups[group].getSpec(itemId).maxDurability;
  }

  void refresh(Item item, GameScreen screen) {
  }

  /**
   * Restores the item's percentage of each cap, then clamps each value to its cap.
   */
  void applyRecovery(Item item, GameScreen screen, BattleUnit unit) {
    String message = "";
    // Ids 0 to 11 restore hp, mp or both; id 12 changes nothing and only posts a notice; any other
    // id leaves the message empty, so no notice is shown.
    switch(item.id) {
      case 0:
        // Integer percentage of the cap: hpCap 250 gives 250 * 30 / 100 = 75, then the clamp keeps
        // hp at or below the cap.
        unit.hp += unit.hpCap * 30 / 100;
        if (unit.hp > unit.hpCap) {
          unit.hp = unit.hpCap;
        }

        message = screen.cardName(unit, true) + "气血恢复了30%";
        break;
      case 1:
        unit.hp += unit.hpCap * 50 / 100;
        if (unit.hp > unit.hpCap) {
          unit.hp = unit.hpCap;
        }

        message = screen.cardName(unit, true) + "气血恢复了50%";
        break;
      case 2:
        unit.hp = unit.hpCap;
        if (unit.hp > unit.hpCap) {
          unit.hp = unit.hpCap;
        }

        message = screen.cardName(unit, true) + "气血恢复了100%";
        break;
      case 3:
        unit.hp += unit.hpCap * 30 / 100;
        unit.mp += unit.mpCap * 10 / 100;
        if (unit.hp > unit.hpCap) {
          unit.hp = unit.hpCap;
        }

        if (unit.mp > unit.mpCap) {
          unit.mp = unit.mpCap;
        }

        message = screen.cardName(unit, true) + "气血恢复了30%内力恢复了10%";
        break;
      case 4:
        unit.hp += unit.hpCap * 50 / 100;
        unit.mp += unit.mpCap * 15 / 100;
        if (unit.hp > unit.hpCap) {
          unit.hp = unit.hpCap;
        }

        if (unit.mp > unit.mpCap) {
          unit.mp = unit.mpCap;
        }

        message = screen.cardName(unit, true) + "气血恢复了50%内力恢复了15%";
        break;
      case 5:
        unit.hp = unit.hpCap;
        unit.mp += unit.mpCap * 20 / 100;
        if (unit.hp > unit.hpCap) {
          unit.hp = unit.hpCap;
        }

        if (unit.mp > unit.mpCap) {
          unit.mp = unit.mpCap;
        }

        message = screen.cardName(unit, true) + "气血恢复了100%内力恢复了20%";
        break;
      case 6:
        unit.mp += unit.mpCap * 30 / 100;
        if (unit.mp > unit.mpCap) {
          unit.mp = unit.mpCap;
        }

        message = screen.cardName(unit, true) + "内力恢复30%";
        break;
      case 7:
        unit.mp += unit.mpCap * 50 / 100;
        if (unit.mp > unit.mpCap) {
          unit.mp = unit.mpCap;
        }

        message = screen.cardName(unit, true) + "内力恢复50%";
        break;
      case 8:
        unit.mp = unit.mpCap;
        if (unit.mp > unit.mpCap) {
          unit.mp = unit.mpCap;
        }

        message = screen.cardName(unit, true) + "内力恢复100%";
        break;
      case 9:
        unit.hp += unit.hpCap * 10 / 100;
        unit.mp += unit.mpCap * 30 / 100;
        if (unit.hp > unit.hpCap) {
          unit.hp = unit.hpCap;
        }

        if (unit.mp > unit.mpCap) {
          unit.mp = unit.mpCap;
        }

        message = screen.cardName(unit, true) + "气血恢复了10%内力恢复了30%";
        break;
      case 10:
        unit.hp += unit.hpCap * 15 / 100;
        unit.mp += unit.mpCap * 50 / 100;
        if (unit.hp > unit.hpCap) {
          unit.hp = unit.hpCap;
        }

        if (unit.mp > unit.mpCap) {
          unit.mp = unit.mpCap;
        }

        message = screen.cardName(unit, true) + "气血恢复了15%内力恢复了50%";
        break;
      case 11:
        unit.hp += unit.hpCap * 20 / 100;
        unit.mp += unit.mpCap * 100 / 100;
        if (unit.hp > unit.hpCap) {
          unit.hp = unit.hpCap;
        }

        if (unit.mp > unit.mpCap) {
          unit.mp = unit.mpCap;
        }

        message = screen.cardName(unit, true) + "气血恢复了20%内力恢复了100%";
        break;
      case 12:
        message = "开启宝箱时自动使用";
    }

    if (!message.equals("")) {
      screen.showNotice(message);
    }

  }

  /**
   * Reads three separately stored base stat fields, distinct from the stats array that
   * getBonusStats copies.
   */
  int[] getBaseStats(int itemId) {
    int group = this.getGroupIndex(itemId);
    int[] stats = new int[3];
    stats[0] = Item.groups[group].getSpec(itemId).baseStat0;
    stats[1] = Item.groups[group].getSpec(itemId).baseStat1;
    stats[2] = Item.groups[group].getSpec(itemId).baseStat2;
    return stats;
  }

  ItemEffect getEffect(Item item, int itemId) {
    ItemEffect forgedEffect = null;
    if (item != null) {
      int size = item.forgeItems.size();

      // The last forged item with a non-null effect wins; only when none has one does the spec's
      // own effect apply.
      for(int index = 0; index < size; ++index) {
        Item forged = (Item)item.forgeItems.elementAt(index);
        ItemEffect effect = Item.getEffect(forged, forged.id, this.game);
        if (effect != null) {
          forgedEffect = effect;
        }
      }

      if (forgedEffect != null) {
        return forgedEffect;
      }
    }

    int group = this.getGroupIndex(itemId);
    ItemEffect baseEffect = Item.groups[group].getSpec(itemId).effect;
    if (baseEffect == null) {
      return null;
    } else {
      // The spec's effect is copied field by field, so a caller can change the returned effect
      // without touching the shared spec.
      ItemEffect copy = new ItemEffect();
      copy.kind = baseEffect.kind;
      copy.power = baseEffect.power;
      copy.chance = baseEffect.chance;
      copy.turns = baseEffect.turns;
      return copy;
    }
  }

  String getName(Item item, int itemId) {
    String name = "";
    int group = this.getGroupIndex(itemId);
    name = Item.groups[group].getSpec(itemId).name;
    if (item != null) {
      if (item.forgeItems.size() > 0) {
        // The forge count is appended, so two forgings turn a name into name+2.
        name = name + "+" + item.forgeItems.size();
      }
    }

    return name;
  }

  int getGroupPrice(int group) {
    // Price stored per group, unlike the per-spec price that getBaseValue reads.
    return Item.groups[group].price;
  }

  int getTotalValue(Item item, int itemId) {
    int[] stats = this.getBonusStats(item, itemId);
    // Stat 0 counts one tenth by integer division and the rest count fully: stats 55, 3, 2 and
    // zeros give 5 + 3 + 2 = 10, times Item.priceUnit.
    int total = stats[0] / 10;

    for(int index = 0; index < stats.length; ++index) {
      if (index != 0) {
        total += stats[index];
      }
    }

    return total * Item.priceUnit;
  }

  int getValueFromStats(int itemId) {
    int value = 0;
    // A null item gives the spec's stats without forge bonuses; stats 0 and 1 are multiplied
    // before dividing by 5, so 12 with a price unit of 10 gives 120 / 5 = 24.
    int[] stats = this.getBonusStats(null, itemId);
    value += stats[0] * Item.priceUnit / 5;
    value += stats[1] * Item.priceUnit / 5;
    value += stats[2] * Item.priceUnit;
    value += stats[4] * Item.priceUnit;
    value += stats[5] * Item.priceUnit;
    value += stats[3] * Item.priceUnit;
    value += stats[6] * Item.priceUnit;
    // Each allowed forging adds two price units, and any base effect adds a flat 40 units.
    value += this.getForgeLimit(itemId) * 2 * Item.priceUnit;
    if (this.getEffect(null, itemId) != null) {
      value += 40 * Item.priceUnit;
    }

    return value;
  }

  int getBaseValue(int itemId) {
    int group = this.getGroupIndex(itemId);
    int value = 100;
    // A price of 0 means the value is derived from the item's stats.
    if (Item.groups[group].isEquipment) {
      value = Item.groups[group].getSpec(itemId).price;
      if (value == 0) {
        value = this.getValueFromStats(itemId);
      }
    } else {
      value = Item.groups[group].getSpec(itemId).price;
      // A non-equipment item gets a value derived from its stats only when it is a forge material;
      // otherwise a price of 0 is returned as it is.
      if (value == 0 && Item.groups[group].getSpec(itemId).forgeMaterial) {
        value = this.getValueFromStats(itemId);
      }
    }

    return value;
  }
}
