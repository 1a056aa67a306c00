import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ItemEffects {
  BattleScreen game;

  public ItemEffects(BattleScreen game) {
    this.game = game;
  }

  boolean isUsable(int id) {
    int s = groupOf(id);
    return Item.groups[s].entry(id).usable;
  }

  boolean isEquippable(int id) {
    int s = groupOf(id);
    return Item.groups[s].equippable;
  }

  boolean isStackable(int id) {
    int s = groupOf(id);
    return Item.groups[s].stackable;
  }

  // Item ids are laid out in consecutive blocks of Item.groupSize per group.
  int groupOf(int id) {
    return id / Item.groupSize;
  }

  int[] calcStats(Item item, int id) {
    int s = groupOf(id);
    int[] result = null;
    result = new int[Item.groups[s].entry(id).stats.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = Item.groups[s].entry(id).stats[i];
    }
    if (item != null) {
      int n = item.forged.size();
      for (int i = 0; i < n; i++) {
        Item st = (Item) item.forged.elementAt(i);
        int[] stats = Item.statsOf(st, st.id, game);
        for (int j = 0; j < stats.length; j++) {
          result[j] += stats[j];
        }
      }
    }
    return result;
  }

  int getDurability(int id) {
    int s = groupOf(id);
    return Item.groups[s].entry(id).durability;
  }

  String statName(int idx) {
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

  int getCraftLimit(int id) {
    int s = Item.groupIndex(id, game);
    return Item.groups[s].entry(id).craftLimit;
  }

  String describe(Item item, int id) {
    String out = "";
    int s = groupOf(id);
    ItemDetail desc = Item.groups[s].entry(id);
    Attributes upg = Item.upgradeOf(item, id, game);
    if (!Item.groups[s].equippable && !desc.usable) {
      if (upg != null) {
        out = String.valueOf(out) + String.valueOf(Attributes.describe(upg)) + "&";
      }
      out = String.valueOf(out) + String.valueOf(getDescription(id));
    } else {
      int[] stats = calcStats(item, id);
      if (!desc.usable) {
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
      out = Item.nameOf(item, id, game);
    }
    return out;
  }

  // Splits the cost range of the listed items into five bands and returns those in band diff.
  int[] pickRange(int prizeId, int diff) {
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

  int[] pickValues(int prizeId, int diff) {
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

  int levelCost(int action) {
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

  String getDescription(int id) {
    String result = "";
    int s = groupOf(id);
    result = Item.groups[s].entry(id).description;
    return result;
  }

  int getLevel(int id) {
    int s = groupOf(id);
    int result = 1;
    result = Item.groups[s].entry(id).level;
    return result;
  }

  // Loads the group's image on first use, falling back to the shared default image.
  Image getImage(int id) {
    int s = groupOf(id);
    Image result = null;
    result = Item.groups[s].image;
    String img = Item.groups[s].imagePath;
    if (result != null) return result;
    if (img != null && !img.equals("")) {
      Item.groups[s].image = ImageLoader.load(Item.groups[s].image, img);
    } else {
      game.itemImage = ImageLoader.load(game.itemImage, Item.defaultImagePath);
      return game.itemImage;
    }
    result = Item.groups[s].image;
    return result;
  }

  void applyNothing(Item src, BattleScreen obj) {
  }

  void applyPotion(Item src, BattleScreen obj, Combatant t) {
    String g = "";
    switch (src.id) {
      case 0:
        t.hp = t.hp + t.maxHp / 10 * 2;
        if (t.hp > t.maxHp) t.hp = t.maxHp;
        g = String.valueOf(String.valueOf(obj.describeUnit(t, true))) + "\u4f53\u529b\u6062\u590d\u4e8620%";
        break;
      case 1:
        t.hp = t.hp + t.maxHp / 10 * 5;
        if (t.hp > t.maxHp) t.hp = t.maxHp;
        g = String.valueOf(String.valueOf(obj.describeUnit(t, true))) + "\u4f53\u529b\u6062\u590d\u4e8650%";
        break;
      case 2:
        t.hp = t.hp + t.maxHp / 10 * 7;
        if (t.hp > t.maxHp) t.hp = t.maxHp;
        g = String.valueOf(String.valueOf(obj.describeUnit(t, true))) + "\u4f53\u529b\u6062\u590d\u4e8670%";
        break;
      case 3:
        t.hp = t.maxHp;
        g = String.valueOf(String.valueOf(obj.describeUnit(t, true))) + "\u4f53\u529b\u5168\u90e8\u6062\u590d\u4e86";
        break;
      case 4:
        t.mp = t.mp + t.maxMp / 10 * 2;
        if (t.mp > t.maxMp) t.mp = t.maxMp;
        g = String.valueOf(String.valueOf(obj.describeUnit(t, true))) + "\u6cd5\u529b\u6062\u590d20%";
        break;
      case 5:
        t.mp = t.mp + t.maxMp / 10 * 5;
        if (t.mp > t.maxMp) t.mp = t.maxMp;
        g = String.valueOf(String.valueOf(obj.describeUnit(t, true))) + "\u6cd5\u529b\u6062\u590d50%";
        break;
      case 6:
        t.mp = t.mp + t.maxMp / 10 * 7;
        if (t.mp > t.maxMp) t.mp = t.maxMp;
        g = String.valueOf(String.valueOf(obj.describeUnit(t, true))) + "\u6cd5\u529b\u6062\u590d70%";
        break;
      case 7:
        t.mp = t.maxMp;
        g = String.valueOf(String.valueOf(obj.describeUnit(t, true))) + "\u6cd5\u529b\u5168\u90e8\u6062\u590d";
        break;
      case 8:
        t.alive = true;
        t.hp = t.maxHp / 10 * 7;
        t.mp = t.maxMp / 10 * 7;
        t.accessory = null;
        t.status = null;
        g = String.valueOf(String.valueOf(obj.describeUnit(t, true))) + "\u5df2\u7ecf\u590d\u6d3b";
        break;
      case 9:
        g = "\u94a5\u5319\u65e0\u6cd5\u76f4\u63a5\u4f7f\u7528";
        break;
    }
    if (!g.equals("")) {
      obj.queueMessage(g);
    }
  }

  String getTitle(int id) {
    int si = groupOf(id);
    String rslt = SkillInfo.titleOf(id - si * Item.groupSize, game);
    return rslt;
  }

  int[] getBaseStats(int id) {
    int s = groupOf(id);
    int[] items = new int[3];
    items[0] = Item.groups[s].entry(id).primaryStat;
    items[1] = Item.groups[s].entry(id).secondaryStat;
    items[2] = Item.groups[s].entry(id).tertiaryStat;
    return items;
  }

  Attributes getUpgrade(Item src, int id) {
    if (src != null) {
      int n = src.forged.size();
      Attributes upg = null;
      for (int i = 0; i < n; i++) {
        Item st = (Item) src.forged.elementAt(i);
        upg = Item.upgradeOf(st, st.id, game);
      }
      if (upg != null) {
        return upg;
      }
    }
    Attributes result = null;
    int s = groupOf(id);
    Attributes res = Item.groups[s].entry(id).upgrade;
    if (res == null) return null;
    result = new Attributes();
    result.hp = res.hp;
    result.power = res.power;
    result.mp = res.mp;
    result.extra = res.extra;
    return result;
  }

  String getName(Item item, int id) {
    String result = "";
    int s = groupOf(id);
    String name = Item.groups[s].entry(id).name;
    if (item != null) {
      if (item.forged.size() > 0) {
        name = String.valueOf(name) + "+" + String.valueOf(item.forged.size());
      }
    }
    result = name;
    return result;
  }

  int getTier(int id) {
    return Item.groups[id].tier;
  }

  int getValue(Item item, int id) {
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

  int getPrice(int id) {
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
  int getCraftCost(int id) {
    int s = groupOf(id);
    int result = 100;
    if (Item.groups[s].equippable) {
      result = Item.groups[s].entry(id).cost;
      if (result == 0) {
        result = getPrice(id);
      }
    } else {
      result = Item.groups[s].entry(id).cost;
      if (result == 0 && Item.groups[s].entry(id).usable) {
        result = getPrice(id);
      }
    }
    return result;
  }
}
