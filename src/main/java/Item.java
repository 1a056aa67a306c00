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

  int id;
  // Copies merged into this entry (BattleScreen.addItem stacks only stackable types).
  int count;
  // Uses left; equipment at 0 is broken until repaired.
  int durability;
  // Wear counter read by BattleScreen.tickEffect: one use is spent per 5 ticks.
  int ticks;
  // The forging stones (Items) forged into this item.
  Vector forged;

  Item(BattleScreen game, int id, int x) {
    this.game = game;
    this.id = id;
    this.count = 1;
    this.durability = x;
    this.ticks = x * 5;
    this.forged = new Vector();
  }

  // A forging stone (@isStone): it is forged into equipment instead of being used.
  static boolean isForgeable(int id) {
    int s = groupOf(id);
    return Item.itemTypes[s].entry(id).isStone;
  }

  static boolean isEquippable(int id) {
    int s = groupOf(id);
    return Item.itemTypes[s].isEquip;
  }

  static boolean isStackable(int id) {
    int s = groupOf(id);
    return Item.itemTypes[s].stackable;
  }

  // Item ids are laid out in consecutive blocks of Item.groupSize per group.
  static int groupOf(int id) {
    return id / Item.groupSize;
  }

  static int[] calcStats(Item item, int id) {
    int s = groupOf(id);
    int[] result = null;
    result = new int[Item.itemTypes[s].entry(id).attributes.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = Item.itemTypes[s].entry(id).attributes[i];
    }
    if (item != null) {
      int n = item.forged.size();
      for (int i = 0; i < n; i++) {
        Item st = (Item) item.forged.elementAt(i);
        int[] stats = Item.calcStats(st, st.id);
        for (int j = 0; j < stats.length; j++) {
          result[j] += stats[j];
        }
      }
    }
    return result;
  }

  static int getDurability(int id) {
    int s = groupOf(id);
    return Item.itemTypes[s].entry(id).useCount;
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
    int s = groupOf(id);
    return Item.itemTypes[s].entry(id).durabilityCount;
  }

  static String describe(Item item, int id) {
    String out = "";
    int s = groupOf(id);
    ItemDetail desc = Item.itemTypes[s].entry(id);
    Attributes upg = getUpgrade(item, id);
    if (!Item.itemTypes[s].isEquip && !desc.isStone) {
      if (upg != null) {
        out = String.valueOf(out) + String.valueOf(Attributes.describe(upg)) + "&";
      }
      out = String.valueOf(out) + String.valueOf(getDescription(id));
    } else {
      int[] stats = calcStats(item, id);
      if (!desc.isStone) {
        int maxShow = 0;
        int limit = getCraftLimit(id);
        if (limit == 0) {
          out = String.valueOf(out) + "\u4e0d\u53ef\u953b\u9020&";
        } else if (item != null) {
          int crafted = item.forged.size();
          out = String.valueOf(out) + "\u5df2\u7ecf\u953b\u9020\u8fc7#" + crafted + "/\u6b21\uff0c\u8fd8\u80fd\u953b\u9020#" + (limit - crafted) + "/\u6b21&";
        } else {
          out = String.valueOf(out) + "\u6b64\u88c5\u5907\u80fd\u953b\u9020#" + limit + "/\u6b21&";
        }
      } else {
        out = String.valueOf(out) + "\u953b\u9020\u540e\u80fd\u589e\u52a0\u88c5\u5907\u5982\u4e0b\u5c5e\u6027\uff1a&";
      }
      if (upg != null) {
        out = String.valueOf(out) + String.valueOf(Attributes.describe(upg)) + "&";
      }
      int curCount = 0;
      int statVal = 0;
      if (stats[0] != 0) {
        statVal = stats[0];
        curCount++;
        String cur = "#" + statName(0) + "/$" + (statVal > 0 ? "+" : "-") + Math.abs(statVal) + "/";
        out = String.valueOf(out) + cur;
        if (curCount % 2 == 0) {
          out = String.valueOf(out) + "&";
        } else {
          out = String.valueOf(out) + " ";
        }
      }
      statVal = 0;
      if (stats[1] != 0) {
        statVal = stats[1];
        curCount++;
        String cur = "#" + statName(1) + "/$" + (statVal > 0 ? "+" : "-") + Math.abs(statVal) + "/";
        out = String.valueOf(out) + cur;
        if (curCount % 2 == 0) {
          out = String.valueOf(out) + "&";
        } else {
          out = String.valueOf(out) + " ";
        }
      }
      statVal = 0;
      if (stats[2] != 0) {
        statVal = stats[2];
        curCount++;
        String cur = "#" + statName(2) + "/$" + (statVal > 0 ? "+" : "-") + Math.abs(statVal) + "/";
        out = String.valueOf(out) + cur;
        if (curCount % 2 == 0) {
          out = String.valueOf(out) + "&";
        } else {
          out = String.valueOf(out) + " ";
        }
      }
      statVal = 0;
      if (stats[4] != 0) {
        statVal = stats[4];
        curCount++;
        String cur = "#" + statName(4) + "/$" + (statVal > 0 ? "+" : "-") + Math.abs(statVal) + "/";
        out = String.valueOf(out) + cur;
        if (curCount % 2 == 0) {
          out = String.valueOf(out) + "&";
        } else {
          out = String.valueOf(out) + " ";
        }
      }
      statVal = 0;
      if (stats[5] != 0) {
        statVal = stats[5];
        curCount++;
        String cur = "#" + statName(5) + "/$" + (statVal > 0 ? "+" : "-") + Math.abs(statVal) + "/";
        out = String.valueOf(out) + cur;
        if (curCount % 2 == 0) {
          out = String.valueOf(out) + "&";
        } else {
          out = String.valueOf(out) + " ";
        }
      }
      statVal = 0;
      if (stats[3] != 0) {
        statVal = stats[3];
        curCount++;
        String cur = "#" + statName(3) + "/$" + (statVal > 0 ? "+" : "-") + Math.abs(statVal) + "/";
        out = String.valueOf(out) + cur;
        if (curCount % 2 == 0) {
          out = String.valueOf(out) + "&";
        } else {
          out = String.valueOf(out) + " ";
        }
      }
      statVal = 0;
      if (stats[6] != 0) {
        statVal = stats[6];
        curCount++;
        String cur = "#" + statName(6) + "/$" + (statVal > 0 ? "+" : "-") + Math.abs(statVal) + "/";
        out = String.valueOf(out) + cur;
        if (curCount % 2 == 0) {
          out = String.valueOf(out) + "&";
        } else {
          out = String.valueOf(out) + " ";
        }
      }
      if (curCount % 2 == 0) {
        out = String.valueOf(out) + ("&" + String.valueOf(getDescription(id)));
      } else {
        out = String.valueOf(out) + ("&" + String.valueOf(getDescription(id)));
      }
    }
    if (out == null || out.equals("")) {
      out = getName(item, id);
    }
    return out;
  }

  // Splits the cost range of the listed items into five bands and returns those in band diff.
  static int[] pickRange(int prizeId, int diff) {
    int[] prizes = null;
    prizes = Item.idsOf(prizeId);
    int min = 9999;
    int max = 0;
    int cur = 0;
    for (int i = 0; i < prizes.length; i++) {
      cur = getCraftCost(prizes[i]);
      if (cur < min) min = cur;
      if (cur >= max) max = cur;
    }
    int diffV = (max - min) / 5;
    int minV = min + diff * diffV;
    int maxV = min + (diff + 1) * diffV;
    Vector available = new Vector();
    int score = 0;
    for (int i = 0; i < prizes.length; i++) {
      score = getCraftCost(prizes[i]);
      if (score >= minV && score <= maxV) {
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

  static int[] pickValues(int prizeId, int diff) {
    int[] values = null;
    switch (prizeId) {
      case 1:
        values = Item.idsOf(prizeId);
        break;
      default:
        values = pickRange(prizeId, diff);
        break;
    }
    return values;
  }

  static int levelCost(int action) {
    int step = 0;
    switch (action) {
      case 0:
        step = 200;
        break;
      case 1:
        step = 400;
        break;
      case 2:
        step = 700;
        break;
      case 3:
        step = 1000;
        break;
      case 4:
        step = 200;
        break;
      case 5:
        step = 400;
        break;
      case 6:
        step = 700;
        break;
      case 7:
        step = 1000;
        break;
      case 8:
        step = 1000;
        break;
      case 9:
        step = 1000;
        break;
      case 10:
        step = 1000;
        break;
      case 11:
        step = 1300;
        break;
      case 12:
        step = 1200;
        break;
      case 13:
        step = 1500;
        break;
      case 14:
        step = 1500;
        break;
      case 15:
        step = 1500;
        break;
      case 16:
        step = 1000;
        break;
      case 17:
        step = 1000;
        break;
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
        step = 800;
        break;
    }
    return step;
  }

  static String getDescription(int id) {
    String result = "";
    int s = groupOf(id);
    result = Item.itemTypes[s].entry(id).intro;
    return result;
  }

  static int getLevel(int id) {
    int s = groupOf(id);
    int result = 1;
    result = Item.itemTypes[s].entry(id).level;
    return result;
  }

  // Loads the group's image on first use, falling back to the shared default image.
  static Image getImage(int id, BattleScreen game) {
    int s = groupOf(id);
    Image result = null;
    result = Item.itemTypes[s].image;
    String img = Item.itemTypes[s].imagePath;
    if (result != null) return result;
    if (img != null && !img.equals("")) {
      Item.itemTypes[s].image = Util.loadImage(Item.itemTypes[s].image, img);
    } else {
      game.itemImage = Util.loadImage(game.itemImage, Item.defaultImagePath);
      return game.itemImage;
    }
    result = Item.itemTypes[s].image;
    return result;
  }

  static void applyNothing(Item src, BattleScreen obj) {
  }

  static void applyPotion(Item src, BattleScreen obj, Combatant t) {
    String g = "";
    switch (src.id) {
      case 0:
        t.hp = t.hp + t.maxHp / 10 * 2;
        if (t.hp > t.maxHp) t.hp = t.maxHp;
        g = String.valueOf(String.valueOf(obj.cardLabel(t, true))) + "\u4f53\u529b\u6062\u590d\u4e8620%";
        break;
      case 1:
        t.hp = t.hp + t.maxHp / 10 * 5;
        if (t.hp > t.maxHp) t.hp = t.maxHp;
        g = String.valueOf(String.valueOf(obj.cardLabel(t, true))) + "\u4f53\u529b\u6062\u590d\u4e8650%";
        break;
      case 2:
        t.hp = t.hp + t.maxHp / 10 * 7;
        if (t.hp > t.maxHp) t.hp = t.maxHp;
        g = String.valueOf(String.valueOf(obj.cardLabel(t, true))) + "\u4f53\u529b\u6062\u590d\u4e8670%";
        break;
      case 3:
        t.hp = t.maxHp;
        g = String.valueOf(String.valueOf(obj.cardLabel(t, true))) + "\u4f53\u529b\u5168\u90e8\u6062\u590d\u4e86";
        break;
      case 4:
        t.mp = t.mp + t.maxMp / 10 * 2;
        if (t.mp > t.maxMp) t.mp = t.maxMp;
        g = String.valueOf(String.valueOf(obj.cardLabel(t, true))) + "\u6cd5\u529b\u6062\u590d20%";
        break;
      case 5:
        t.mp = t.mp + t.maxMp / 10 * 5;
        if (t.mp > t.maxMp) t.mp = t.maxMp;
        g = String.valueOf(String.valueOf(obj.cardLabel(t, true))) + "\u6cd5\u529b\u6062\u590d50%";
        break;
      case 6:
        t.mp = t.mp + t.maxMp / 10 * 7;
        if (t.mp > t.maxMp) t.mp = t.maxMp;
        g = String.valueOf(String.valueOf(obj.cardLabel(t, true))) + "\u6cd5\u529b\u6062\u590d70%";
        break;
      case 7:
        t.mp = t.maxMp;
        g = String.valueOf(String.valueOf(obj.cardLabel(t, true))) + "\u6cd5\u529b\u5168\u90e8\u6062\u590d";
        break;
      case 8:
        t.alive = true;
        t.hp = t.maxHp / 10 * 7;
        t.mp = t.maxMp / 10 * 7;
        t.accessory = null;
        t.status = null;
        g = String.valueOf(String.valueOf(obj.cardLabel(t, true))) + "\u5df2\u7ecf\u590d\u6d3b";
        break;
      case 9:
        g = "\u94a5\u5319\u65e0\u6cd5\u76f4\u63a5\u4f7f\u7528";
        break;
    }
    if (!g.equals("")) {
      obj.queueText(g);
    }
  }

  static String getTitle(int id, BattleScreen game) {
    int si = groupOf(id);
    String rslt = SkillInfo.nameOf(id - si * Item.groupSize, game);
    return rslt;
  }

  static int[] getBaseStats(int id) {
    int s = groupOf(id);
    int[] items = new int[3];
    items[0] = Item.itemTypes[s].entry(id).red;
    items[1] = Item.itemTypes[s].entry(id).green;
    items[2] = Item.itemTypes[s].entry(id).blue;
    return items;
  }

  static Attributes getUpgrade(Item src, int id) {
    if (src != null) {
      int n = src.forged.size();
      Attributes upg = null;
      for (int i = 0; i < n; i++) {
        Item st = (Item) src.forged.elementAt(i);
        upg = Item.getUpgrade(st, st.id);
      }
      if (upg != null) {
        return upg;
      }
    }
    Attributes result = null;
    int s = groupOf(id);
    Attributes res = Item.itemTypes[s].entry(id).magicBonus;
    if (res == null) return null;
    result = new Attributes();
    result.type = res.type;
    result.chance = res.chance;
    result.turns = res.turns;
    result.percent = res.percent;
    return result;
  }

  static String getName(Item item, int id) {
    String result = "";
    int s = groupOf(id);
    String name = Item.itemTypes[s].entry(id).name;
    if (item != null) {
      if (item.forged.size() > 0) {
        name = String.valueOf(name) + "+" + String.valueOf(item.forged.size());
      }
    }
    result = name;
    return result;
  }

  static int getTier(int id) {
    return Item.itemTypes[groupOf(id)].tier;
  }

  static int getValue(Item item, int id) {
    int[] values = calcStats(item, id);
    int rslt = values[0] / 10;
    for (int i = 0; i < values.length; i++) {
      if (i == 0) {
        continue;
      }
      rslt += values[i];
    }
    rslt *= Item.priceUnit;
    return rslt;
  }

  static int getPrice(int id) {
    int s = groupOf(id);
    int sell = 0;
    int[] values = calcStats(null, id);
    sell = sell + values[0] * Item.priceUnit / 5 +
       values[1] * Item.priceUnit / 5 +
       values[2] * Item.priceUnit +
       values[4] * Item.priceUnit +
       values[5] * Item.priceUnit +
       values[3] * Item.priceUnit +
       values[6] * Item.priceUnit;
    int limit = getCraftLimit(id);
    sell += limit * 2 * Item.priceUnit;
    Attributes upg = getUpgrade(null, id);
    if (upg != null) {
      sell += 5 * 8 * Item.priceUnit;
    }
    return sell;
  }

  // A stored cost of 0 means the cost is derived from the item's stats.
  static int getCraftCost(int id) {
    int s = groupOf(id);
    int result = 100;
    if (Item.itemTypes[s].isEquip) {
      result = Item.itemTypes[s].entry(id).price;
      if (result == 0) {
        result = getPrice(id);
      }
    } else {
      result = Item.itemTypes[s].entry(id).price;
      if (result == 0 && Item.itemTypes[s].entry(id).isStone) {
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
    for (int i = 0; i < Item.itemTypes.length; i++) {
      Item.itemTypes[i].image = null;
    }
    BattleScreen.itemImage = null;
  }
}
