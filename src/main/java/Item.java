/*
 * Each Item is one owned entry: an id, a stack count, durability and the stones forged into it.
 * The static methods look up the shared type tables in itemTypes by groupOf(id) and, for most
 * per-item data, through entry(id) of that type. calcStats is the base of describe, getValue and
 * getPrice, and getPrice in turn backs getShopPrice, which pickRange uses to sort items into price
 * bands. GameDataLoader must fill itemTypes, defaultImagePath and priceUnit before any static
 * lookup runs, since each one indexes itemTypes directly.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class Item {
  BattleScreen game;

  // The id block of one item type (see groupOf): the skill books of type 9 start at 900,
  // the capture charms of type 10 at 1000.
  static final int groupSize = 100;
  // Filled by GameDataLoader.loadItemTypes from /option/itemType.txt; index = type id.
  static ItemType[] itemTypes;
  // The shared icon sheet for types without their own (@imgPath header line).
  static String defaultImagePath;
  // The price step used by getPrice and getValue (@onePrice header line).
  static int priceUnit;

  /**
   * The global item id; its type is id / groupSize, so id 905 belongs to type 9, and every static
   * lookup takes this id rather than an offset inside the type.
   */
  int id;
  // Copies merged into this entry (BattleScreen.addItem stacks only stackable types).
  int count;
  // Uses left; equipment at 0 is broken until repaired.
  int durability;
  // Wear counter read by BattleScreen.tickEffect: one use is spent per 5 ticks.
  int ticks;
  // The forging stones (Items) forged into this item.
  Vector forged;

  /**
   * uses becomes both durability and the wear budget, so 3 uses start with 15 ticks, matching the
   * five ticks per use that tickEffect spends.
   */
  Item(BattleScreen game, int id, int uses) {
    this.game = game;
    this.id = id;
    this.count = 1;
    this.durability = uses;
    this.ticks = uses * 5;
    this.forged = new Vector();
  }

  // A forging stone (@isStone): it is forged into equipment instead of being used.
  static boolean isStone(int id) {
    int type = groupOf(id);
    return Item.itemTypes[type].entry(id).isStone;
  }

  static boolean isEquippable(int id) {
    int type = groupOf(id);
    return Item.itemTypes[type].isEquip;
  }

  static boolean isStackable(int id) {
    int type = groupOf(id);
    return Item.itemTypes[type].stackable;
  }

  // Item ids are laid out in consecutive blocks of Item.groupSize per group.
  static int groupOf(int id) {
    return id / Item.groupSize;
  }

  /**
   * Starts from a copy of the detail's base attributes and adds the stats of each forged stone;
   * the stone's own stats come from this method too, so stones forged into stones also count. With
   * item null only the base stats are returned, which is how getPrice prices the bare item.
   */
  static int[] calcStats(Item item, int id) {
    int type = groupOf(id);
    int[] result = null;
    result = new int[Item.itemTypes[type].entry(id).attributes.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = Item.itemTypes[type].entry(id).attributes[i];
    }
    if (item != null) {
      int n = item.forged.size();
      for (int i = 0; i < n; i++) {
        Item stone = (Item) item.forged.elementAt(i);
        int[] stats = Item.calcStats(stone, stone.id);
        for (int j = 0; j < stats.length; j++) {
          result[j] += stats[j];
        }
      }
    }
    return result;
  }

  static int getDurability(int id) {
    int type = groupOf(id);
    return Item.itemTypes[type].entry(id).useCount;
  }

  static String statName(int idx) {
    switch (idx) {
      case 0:
        return "\u4f53\u529b";
      case 1:
        return "\u5185\u529b";
      case 2:
        return "\u6b66\u529b";
      case 3:
        return "\u667a\u529b";
      case 4:
        return "\u9632\u5fa1";
      case 5:
        return "\u654f\u6377";
      case 6:
        return "\u7206\u51fb";
    }
    return "";
  }

  static int getCraftLimit(int id) {
    int type = groupOf(id);
    return Item.itemTypes[type].entry(id).forgeLimit;
  }

  /**
   * Builds the info text with '&' ending a line. Non-equipment that is not a stone gets only its
   * magic bonus line and description. Equipment gets a forge line (none, used/left, or the limit
   * when item is null). Stones get a header line instead. Both then get the bonus and the nonzero
   * stats, two per line, ending with the description.
   */
  static String describe(Item item, int id) {
    String out = "";
    int type = groupOf(id);
    ItemDetail detail = Item.itemTypes[type].entry(id);
    Attributes upg = getUpgrade(item, id);
    if (!Item.itemTypes[type].isEquip && !detail.isStone) {
      if (upg != null) {
        out = out + Attributes.describe(upg) + "&";
      }
      out = out + getDescription(id);
    } else {
      int[] stats = calcStats(item, id);
      if (!detail.isStone) {
        int limit = getCraftLimit(id);
        if (limit == 0) {
          out = out + "\u4e0d\u53ef\u953b\u9020&";
        } else if (item != null) {
          int crafted = item.forged.size();
          out = out + "\u5df2\u7ecf\u953b\u9020\u8fc7#" + crafted + "/\u6b21\uff0c\u8fd8\u80fd\u953b\u9020#" + (limit - crafted) + "/\u6b21&";
        } else {
          out = out + "\u6b64\u88c5\u5907\u80fd\u953b\u9020#" + limit + "/\u6b21&";
        }
      } else {
        out = out + "\u953b\u9020\u540e\u80fd\u589e\u52a0\u88c5\u5907\u5982\u4e0b\u5c5e\u6027\uff1a&";
      }
      if (upg != null) {
        out = out + Attributes.describe(upg) + "&";
      }
      // curCount pairs the stats: an odd count closes the entry with a space and an even one with
      // '&'. For stats[0]=50 and stats[2]=3 the result is "#name/$+50/ #name/$+3/&", then '&' and
      // the description.
      int curCount = 0;
      int statVal = 0;
      if (stats[0] != 0) {
        statVal = stats[0];
        curCount++;
        String cur = "#" + statName(0) + "/$" + (statVal > 0 ? "+" : "-") + Math.abs(statVal) + "/";
        out = out + cur;
        if (curCount % 2 == 0) {
          out = out + "&";
        } else {
          out = out + " ";
        }
      }
      statVal = 0;
      if (stats[1] != 0) {
        statVal = stats[1];
        curCount++;
        String cur = "#" + statName(1) + "/$" + (statVal > 0 ? "+" : "-") + Math.abs(statVal) + "/";
        out = out + cur;
        if (curCount % 2 == 0) {
          out = out + "&";
        } else {
          out = out + " ";
        }
      }
      statVal = 0;
      if (stats[2] != 0) {
        statVal = stats[2];
        curCount++;
        String cur = "#" + statName(2) + "/$" + (statVal > 0 ? "+" : "-") + Math.abs(statVal) + "/";
        out = out + cur;
        if (curCount % 2 == 0) {
          out = out + "&";
        } else {
          out = out + " ";
        }
      }
      statVal = 0;
      // The stats are listed in the order 0, 1, 2, 4, 5, 3, 6, not in index order.
      if (stats[4] != 0) {
        statVal = stats[4];
        curCount++;
        String cur = "#" + statName(4) + "/$" + (statVal > 0 ? "+" : "-") + Math.abs(statVal) + "/";
        out = out + cur;
        if (curCount % 2 == 0) {
          out = out + "&";
        } else {
          out = out + " ";
        }
      }
      statVal = 0;
      if (stats[5] != 0) {
        statVal = stats[5];
        curCount++;
        String cur = "#" + statName(5) + "/$" + (statVal > 0 ? "+" : "-") + Math.abs(statVal) + "/";
        out = out + cur;
        if (curCount % 2 == 0) {
          out = out + "&";
        } else {
          out = out + " ";
        }
      }
      statVal = 0;
      if (stats[3] != 0) {
        statVal = stats[3];
        curCount++;
        String cur = "#" + statName(3) + "/$" + (statVal > 0 ? "+" : "-") + Math.abs(statVal) + "/";
        out = out + cur;
        if (curCount % 2 == 0) {
          out = out + "&";
        } else {
          out = out + " ";
        }
      }
      statVal = 0;
      if (stats[6] != 0) {
        statVal = stats[6];
        curCount++;
        String cur = "#" + statName(6) + "/$" + (statVal > 0 ? "+" : "-") + Math.abs(statVal) + "/";
        out = out + cur;
        if (curCount % 2 == 0) {
          out = out + "&";
        } else {
          out = out + " ";
        }
      }
      if (curCount % 2 == 0) {
        out = out + ("&" + getDescription(id));
      } else {
        out = out + ("&" + getDescription(id));
      }
    }
    // Falls back to the item's name only when nothing at all was appended.
    if (out == null || out.equals("")) {
      out = getName(item, id);
    }
    return out;
  }

  // Splits the cost range of the listed items into five bands and returns those in band quality.
  static int[] pickRange(int type, int quality) {
    int[] prizes = null;
    prizes = Item.idsOf(type);
    int min = 9999;
    int max = 0;
    int cur = 0;
    for (int i = 0; i < prizes.length; i++) {
      cur = getShopPrice(prizes[i]);
      if (cur < min) min = cur;
      if (cur >= max) max = cur;
    }
    // When every price is the same the width is 0, and each quality keeps all items priced at min;
    // a type with no shown ids returns an empty array.
    int bandWidth = (max - min) / 5;
    int bandMin = min + quality * bandWidth;
    int bandMax = min + (quality + 1) * bandWidth;
    Vector available = new Vector();
    int score = 0;
    for (int i = 0; i < prizes.length; i++) {
      score = getShopPrice(prizes[i]);
      if (score >= bandMin && score <= bandMax) {
        available.addElement(String.valueOf(prizes[i]));
      }
    }
    int[] selected = new int[available.size()];
    for (int i = 0; i < selected.length; i++) {
      selected[i] = Integer.parseInt((String) available.elementAt(i));
    }
    available.removeAllElements();
    available = null;
    return selected;
  }

  /**
   * Type 1 skips the banding and returns every shown id of that type whatever the quality.
   */
  static int[] pickValues(int type, int quality) {
    int[] values = null;
    switch (type) {
      case 1:
        values = Item.idsOf(type);
        break;
      default:
        values = pickRange(type, quality);
        break;
    }
    return values;
  }

  /**
   * A fixed cost table for actions 0 to 22; any other action costs 0.
   */
  static int levelCost(int action) {
    int cost = 0;
    switch (action) {
      case 0:
        cost = 200;
        break;
      case 1:
        cost = 400;
        break;
      case 2:
        cost = 700;
        break;
      case 3:
        cost = 1000;
        break;
      case 4:
        cost = 200;
        break;
      case 5:
        cost = 400;
        break;
      case 6:
        cost = 700;
        break;
      case 7:
        cost = 1000;
        break;
      case 8:
        cost = 1000;
        break;
      case 9:
        cost = 1000;
        break;
      case 10:
        cost = 1000;
        break;
      case 11:
        cost = 1300;
        break;
      case 12:
        cost = 1200;
        break;
      case 13:
        cost = 1500;
        break;
      case 14:
        cost = 1500;
        break;
      case 15:
        cost = 1500;
        break;
      case 16:
        cost = 1000;
        break;
      case 17:
        cost = 1000;
        break;
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
        cost = 800;
        break;
    }
    return cost;
  }

  static String getDescription(int id) {
    String result = "";
    int type = groupOf(id);
    result = Item.itemTypes[type].entry(id).intro;
    return result;
  }

  static int getLevel(int id) {
    int type = groupOf(id);
    int result = 1;
    result = Item.itemTypes[type].entry(id).level;
    return result;
  }

  // Loads the group's image on first use, falling back to the shared default image.
  static Image getImage(int id, BattleScreen game) {
    // The image is cached on the type after the first load. A type without its own path shares
    // game.itemImage, loaded from defaultImagePath, and that shared image is not stored on the
    // type.
    int type = groupOf(id);
    Image result = null;
    result = Item.itemTypes[type].image;
    String path = Item.itemTypes[type].imagePath;
    if (result != null) return result;
    if (path != null && !path.equals("")) {
      Item.itemTypes[type].image = Util.loadImage(Item.itemTypes[type].image, path);
    } else {
      game.itemImage = Util.loadImage(game.itemImage, Item.defaultImagePath);
      return game.itemImage;
    }
    result = Item.itemTypes[type].image;
    return result;
  }

  static void applyNothing(Item item, BattleScreen screen) {
  }

  /**
   * Percent heals use integer division before the multiply, so maxHp 95 gives 95 / 10 * 2 = 18 for
   * the 20% potion, and each result is capped at the maximum. Ids 0 to 3 restore hp and 4 to 7 mp,
   * with 3 and 7 filling it. Id 8 revives at 70% and clears buff and status. Id 9 only queues a
   * notice, and any other id queues nothing. Nothing here consumes the item.
   */
  static void applyPotion(Item item, BattleScreen screen, Combatant target) {
    String message = "";
    switch (item.id) {
      case 0:
        target.hp = target.hp + target.maxHp / 10 * 2;
        if (target.hp > target.maxHp) target.hp = target.maxHp;
        message = screen.cardLabel(target, true) + "\u4f53\u529b\u6062\u590d\u4e8620%";
        break;
      case 1:
        target.hp = target.hp + target.maxHp / 10 * 5;
        if (target.hp > target.maxHp) target.hp = target.maxHp;
        message = screen.cardLabel(target, true) + "\u4f53\u529b\u6062\u590d\u4e8650%";
        break;
      case 2:
        target.hp = target.hp + target.maxHp / 10 * 7;
        if (target.hp > target.maxHp) target.hp = target.maxHp;
        message = screen.cardLabel(target, true) + "\u4f53\u529b\u6062\u590d\u4e8670%";
        break;
      case 3:
        target.hp = target.maxHp;
        message = screen.cardLabel(target, true) + "\u4f53\u529b\u5168\u90e8\u6062\u590d\u4e86";
        break;
      case 4:
        target.mp = target.mp + target.maxMp / 10 * 2;
        if (target.mp > target.maxMp) target.mp = target.maxMp;
        message = screen.cardLabel(target, true) + "\u6cd5\u529b\u6062\u590d20%";
        break;
      case 5:
        target.mp = target.mp + target.maxMp / 10 * 5;
        if (target.mp > target.maxMp) target.mp = target.maxMp;
        message = screen.cardLabel(target, true) + "\u6cd5\u529b\u6062\u590d50%";
        break;
      case 6:
        target.mp = target.mp + target.maxMp / 10 * 7;
        if (target.mp > target.maxMp) target.mp = target.maxMp;
        message = screen.cardLabel(target, true) + "\u6cd5\u529b\u6062\u590d70%";
        break;
      case 7:
        target.mp = target.maxMp;
        message = screen.cardLabel(target, true) + "\u6cd5\u529b\u5168\u90e8\u6062\u590d";
        break;
      case 8:
        target.alive = true;
        target.hp = target.maxHp / 10 * 7;
        target.mp = target.maxMp / 10 * 7;
        target.buff = null;
        target.status = null;
        message = screen.cardLabel(target, true) + "\u5df2\u7ecf\u590d\u6d3b";
        break;
      case 9:
        message = "\u94a5\u5319\u65e0\u6cd5\u76f4\u63a5\u4f7f\u7528";
        break;
    }
    if (!message.equals("")) {
      screen.queueText(message);
    }
  }

  /**
   * Passes the offset inside the type's id block to SkillInfo.nameOf, so id 905 asks for entry 5.
   */
  static String getTitle(int id, BattleScreen game) {
    int type = groupOf(id);
    return SkillInfo.nameOf(id - type * Item.groupSize, game);
  }

  static int[] getNameColor(int id) {
    int type = groupOf(id);
    int[] color = new int[3];
    color[0] = Item.itemTypes[type].entry(id).red;
    color[1] = Item.itemTypes[type].entry(id).green;
    color[2] = Item.itemTypes[type].entry(id).blue;
    return color;
  }

  /**
   * With an item, the loop keeps the upgrade of the last forged stone only, since each pass
   * overwrites upg. If that is null, the detail's magicBonus is used instead. The bonus is copied
   * field by field into a new Attributes, so changing the result leaves the table's entry as it
   * was.
   */
  static Attributes getUpgrade(Item item, int id) {
    if (item != null) {
      int n = item.forged.size();
      Attributes upg = null;
      for (int i = 0; i < n; i++) {
        Item stone = (Item) item.forged.elementAt(i);
        upg = Item.getUpgrade(stone, stone.id);
      }
      if (upg != null) {
        return upg;
      }
    }
    Attributes result = null;
    int type = groupOf(id);
    Attributes res = Item.itemTypes[type].entry(id).magicBonus;
    if (res == null) return null;
    result = new Attributes();
    result.type = res.type;
    result.chance = res.chance;
    result.turns = res.turns;
    result.percent = res.percent;
    return result;
  }

  /**
   * A forged item shows its forge count as a suffix, so two stones give "name+2".
   */
  static String getName(Item item, int id) {
    String result = "";
    int type = groupOf(id);
    String name = Item.itemTypes[type].entry(id).name;
    if (item != null) {
      if (item.forged.size() > 0) {
        name = name + "+" + item.forged.size();
      }
    }
    result = name;
    return result;
  }

  static int getTier(int id) {
    return Item.itemTypes[groupOf(id)].tier;
  }

  /**
   * Stat 0 counts a tenth and the others in full before scaling. For stats [50,0,3,0,2,0,0] and
   * priceUnit 10, (50 / 10 + 3 + 2) * 10 = 100.
   */
  static int getValue(Item item, int id) {
    int[] values = calcStats(item, id);
    int result = values[0] / 10;
    for (int i = 0; i < values.length; i++) {
      if (i == 0) {
        continue;
      }
      result += values[i];
    }
    result *= Item.priceUnit;
    return result;
  }

  /**
   * Stats 0 and 1 count a fifth of priceUnit per point and the rest a full priceUnit. Each forge
   * slot adds 2 units and a magic bonus adds 40 units. For stats [50,0,3,0,2,0,0], priceUnit 10,
   * forge limit 2 and no bonus: 100 + 30 + 20 + 40 = 190.
   */
  static int getPrice(int id) {
    int price = 0;
    int[] values = calcStats(null, id);
    price = price + values[0] * Item.priceUnit / 5 +
       values[1] * Item.priceUnit / 5 +
       values[2] * Item.priceUnit +
       values[4] * Item.priceUnit +
       values[5] * Item.priceUnit +
       values[3] * Item.priceUnit +
       values[6] * Item.priceUnit;
    int limit = getCraftLimit(id);
    price += limit * 2 * Item.priceUnit;
    Attributes upg = getUpgrade(null, id);
    if (upg != null) {
      price += 5 * 8 * Item.priceUnit;
    }
    return price;
  }

  // A stored cost of 0 means the cost is derived from the item's stats.
  static int getShopPrice(int id) {
    int type = groupOf(id);
    int result = 100;
    if (Item.itemTypes[type].isEquip) {
      result = Item.itemTypes[type].entry(id).price;
      if (result == 0) {
        result = getPrice(id);
      }
    } else {
      result = Item.itemTypes[type].entry(id).price;
      if (result == 0 && Item.itemTypes[type].entry(id).isStone) {
        result = getPrice(id);
      }
    }
    return result;
  }

  int getForgeCount() {
    return forged.size();
  }

  // The type's @isU flag: potions, keys, skill books and charms can be given to a unit.
  static boolean isUsable(int id) {
    return Item.itemTypes[groupOf(id)].isUsable;
  }

  static boolean isWeapon(int id) {
    return Item.itemTypes[groupOf(id)].isWeapon;
  }

  // Frame of the item in its type's icon sheet (16x16 cells), see getImage.
  static int getIconFrame(int id) {
    return Item.itemTypes[groupOf(id)].entry(id).imageId;
  }

  // Frame of the type in the category icon strip (EquipmentMenu).
  static int getCategoryIconFrame(int type) {
    return Item.itemTypes[type].imageId;
  }

  // A unit's weapon type -1 means any weapon and has no type name.
  static String getTypeName(int type) {
    if (type < 0) {
      return "";
    }
    return Item.itemTypes[type].name;
  }

  // The ids of a type's details that are shown (@isShow), in file order.
  static int[] idsOf(int type) {
    // Hidden details (isShow false) are left out, so the result can be shorter than the type's
    // details array.
    ItemDetail[] details = Item.itemTypes[type].details;
    Vector ids = new Vector();
    for (int i = 0; i < details.length; i++) {
      if (details[i].isShow) {
        ids.addElement(details[i]);
      }
    }
    int[] result = new int[ids.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = ((ItemDetail) ids.elementAt(i)).id;
    }
    return result;
  }

  // The item types worn in a unit's gear slots: equipment that is not a weapon.
  static int[] slotTypes() {
    Vector types = new Vector();
    for (int i = 0; i < Item.itemTypes.length; i++) {
      if (Item.itemTypes[i].isEquip && !Item.itemTypes[i].isWeapon) {
        types.addElement(Item.itemTypes[i]);
      }
    }
    int[] result = new int[types.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = ((ItemType) types.elementAt(i)).id;
    }
    return result;
  }

  // The next lower grade: the detail listed before this one in its type; the first stays itself.
  static int lowerGrade(int id) {
    // Returns the id unchanged both for the first detail and for an id not found among the type's
    // details.
    ItemDetail[] details = Item.itemTypes[groupOf(id)].details;
    for (int i = 1; i < details.length; i++) {
      if (details[i].id == id) {
        return details[i - 1].id;
      }
    }
    return id;
  }

  // Drops the icon sheets loaded by getImage; they are loaded again on next use.
  static void clearCache() {
    // Clears the static BattleScreen.itemImage as well as each type's sheet, so the next getImage
    // reloads both kinds.
    for (int i = 0; i < Item.itemTypes.length; i++) {
      Item.itemTypes[i].image = null;
    }
    BattleScreen.itemImage = null;
  }
}
