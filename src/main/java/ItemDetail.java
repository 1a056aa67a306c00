/**
 * One "@itemDetail|" record of /option/itemType.txt: a single item of an ItemType.
 */
class ItemDetail {
  int id;
  String name;
  // Description text shown under the stats (Item.describe).
  String intro;
  // Shop price; 0 lets Item.getShopPrice derive it from the stats.
  int price;
  // Frame in the type's icon sheet.
  int imageId;
  // Name colour (Item.getBaseStats).
  int red;
  int green;
  int blue;
  // The 7 stat bonuses, indexed as Item.statName.
  int[] attributes;
  // The @magic effect, or null.
  Attributes magicBonus;
  // @duanCount: how many stones the item can take (Item.getCraftLimit).
  int forgeLimit;
  // @useCount: the uses (durability) of a new item.
  int useCount;
  // @isStone: a forging stone.
  boolean isStone;
  // @isShow: listed by Item.idsOf (shop, rewards).
  boolean isShow = true;
  // No tag in itemType.txt sets it (read only by Item.getLevel).
  int level;
}
