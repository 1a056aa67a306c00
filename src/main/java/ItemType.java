import javax.microedition.lcdui.Image;

/**
 * One "@itemType|" record of /option/itemType.txt with its "@itemDetail|" records, filled by
 * GameDataLoader.loadItemTypes. Item.itemTypes holds them indexed by id.
 */
class ItemType {
  int id;
  String name;
  // The type's own icon sheet; empty means Item.defaultImagePath.
  String imagePath;
  // Frame of the type in the category icon strip.
  int imageId;
  // @isU: sold under 购买道具 and given to a unit with 给予使用.
  boolean isUsable;
  // @isE: sold under 购买装备, worn with 给予装备, repaired and forged.
  boolean isEquip;
  // @isW: worn in the weapon slot; other equipment types are gear slots (Item.slotTypes).
  boolean isWeapon;
  // @isDrop: the player may discard it.
  boolean isDrop;
  // @isShopShow: the type is listed in the shop.
  boolean isShopShow = true;
  ItemDetail[] details;
  // The loaded icon sheet (Item.getImage), dropped by Item.clearCache.
  Image image;
  // No tag in itemType.txt sets it, so only types named 任务道具 merge copies by count.
  boolean stackable;
  // No tag in itemType.txt sets it (read only by Item.getTier).
  int tier;

  ItemDetail entry(int id) {
    for (int i = 0; i < details.length; i++) {
      if (details[i].id == id) {
        return details[i];
      }
    }
    return null;
  }
}
