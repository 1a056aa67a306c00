/*
 * Runs a shop and bag screen on a MIDP canvas as a small state machine: dispatchKey and drawByMode
 * both switch on state, so each mode pairs one key handler with one drawing routine. The show*
 * methods enter a mode by resetting the cursors and filling typeIds with the item categories to
 * offer, and subState chooses between moving along the category bar (0) and moving inside that
 * category's list (1). Buying, selling, repairing, healing and forging debit or credit
 * BattleScreen.gold after BattleScreen.askConfirm, acting only when the handler is reached again
 * with BattleScreen.confirmed set. Forging stores the bag's cursors in the saved* fields and
 * restores them on the way back.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * One instance lives as game.shopMenu; exitShop closes it and clears that reference, so it is not
 * reused after leaving.
 */
public class EquipmentMenu {

    BattleScreen game;
    GameScreen canvas;
    /**
     * Cursor of the root menu (0 to 4), reused as the cursor of the options popup; the show*
     * methods and both popup builders reset it to 0.
     */
    int optionIndex = 0;
    int kind = 0;

    /**
     * Category ids along the top bar of the current mode; typeCursor indexes it, and the list
     * lookups go through typeIds[typeCursor].
     */
    int[] typeIds = null;

    int typeCursor;
    /**
     * 0 while the cursor is on the category bar, 1 once it is inside a category's list; left and
     * right move the category in 0 and scroll the description in 1.
     */
    int subState;
    /**
     * Position in the current category's list, either a catalog id array from Item.idsOf or the
     * bag Vector from game.itemsOfType; it wraps at both ends.
     */
    int listIndex;
    int extraCursor;
    /**
     * Holds one of the MODE_* values below; dispatchKey and drawByMode both switch on it, and no
     * mode uses the value 3.
     */
    int state;

    /**
     * MODE_ITEM and MODE_LIST are the two buy lists, MODE_INVENTORY sells, MODE_ACTION is the bag,
     * MODE_CONFIRM and MODE_OPTIONS are the popups for one item, and MODE_DETAIL picks a forge
     * target.
     */
    final int MODE_ROOT = 0;
    final int MODE_ITEM = 1;
    final int MODE_LIST = 2;
    final int MODE_INVENTORY = 4;
    final int MODE_ACTION = 5;
    final int MODE_CONFIRM = 6;
    final int MODE_SELL = 7;
    final int MODE_DETAIL = 8;
    final int MODE_OPTIONS = 9;
    
    /**
     * Labels of the open popup; executeOption matches on their exact text, so a label added here
     * and the string it is compared with must stay identical.
     */
    String[] options = null;
    /**
     * Item the popup acts on; during forging it is the target equipment, while savedItem holds the
     * stone.
     */
    Item selectedItem = null;
    
    /**
     * Wrapped description of the highlighted entry; the key handlers and show* methods clear it,
     * and the next draw rebuilds it and resets descScroll to the first line.
     */
    String[] descLines = null;
    int descScroll = 0;
    
    /**
     * Snapshot taken by showForgeList, so that a back key on the forge list can put the bag back
     * as it was.
     */
    int savedState;
    int savedListIndex;
    Item savedItem;
    int savedSubState;
    int savedTypeCursor;
    String[] savedOptions;

    /**
     * Starts at MODE_ROOT; start() must still be called, and it switches to the bag when kind asks
     * for it.
     */
    public EquipmentMenu(BattleScreen game, GameScreen canvas, int kind) {
        this.game = game;
        this.canvas = canvas;
        this.kind = kind;
        this.state = MODE_ROOT;
        this.optionIndex = 0;
    }

    /** Opens the screen of its kind: 75 the bag (storage), 74 the shop root. */
    void start() {
        if (kind == 75) {
            showInventory();
        } else {
            state = MODE_ROOT;
            optionIndex = 0;
        }
    }
    
    /**
     * Closes a popup: the forge popup (MODE_OPTIONS) falls back to the forge list, and any other
     * popup falls back to the bag. options and selectedItem are cleared, so a caller that still
     * needs the item must read it first.
     */
    void returnToList() {
    	options = null;
    	selectedItem = null;
    	if (state == MODE_OPTIONS)
    		state = MODE_DETAIL;
    	else 
    		state = MODE_ACTION;
    }
    
    /**
     * Popup for a forge target picked from the forge list. The start entry appears only for
     * equippable targets, and cancel is always added, so the menu is never empty.
     */
    void showForgeMenu(Item item) {
        options = null;
        selectedItem = item;
        Vector vector = new Vector();
        if (Item.isEquippable(item.id)) {
            vector.addElement("开始锻造");
        }
        vector.addElement("取消");
        options = new String[vector.size()];
        vector.copyInto(options);
        vector.removeAllElements();
        optionIndex = 0;
        vector = null;
        state = MODE_OPTIONS;
        descLines = null;
    }
    
    /**
     * Builds the bag popup from the item's traits in a fixed order, with cancel last. Example: a
     * broken equippable item (durability 0) gets only the repair entry, the drop entry if its
     * group allows dropping, and cancel. A stone with uses left gets the forge entry in place of
     * the use entry.
     */
    void showItemActions(Item item) {
        options = null;
        selectedItem = item;
        Vector vector = new Vector();
        if(item.durability > 0) {
	        if(Item.isEquippable(item.id)) {
	            vector.addElement("给予装备");
	        }
        }
        if (Item.isEquippable(item.id)) {
            vector.addElement("修理装备");
        }
		if(item.durability > 0) {
        	if (Item.isStone(item.id)) {
	            vector.addElement("锻造装备");
	        } else if(Item.isUsable(item.id)) {
	            vector.addElement("给予使用");
	        }
        }
        // Dropping is allowed per group, through the isDrop flag of the item's type.
        if (Item.itemTypes[Item.groupOf(item.id)].isDrop) {
            vector.addElement("丢弃");
        }
        vector.addElement("取消");
        options = new String[vector.size()];
        vector.copyInto(options);
        vector.removeAllElements();
        optionIndex = 0;
        vector = null;
        // MODE_CONFIRM routes keys to handleOptionKey and draws this popup over the bag.
        state = MODE_CONFIRM;
        descLines = null;
    }
    
    /**
     * Opens the bag over every item category, in Item.itemTypes order. It resets all cursors, so a
     * caller that wants to restore a position (after forging, or on back from the forge list)
     * assigns the cursors after this call.
     */
    void showInventory() {
        optionIndex = 0;
        typeCursor = 0;
        subState = 0;
        listIndex = 0;
        extraCursor = 0;
        typeIds = new int[Item.itemTypes.length];
        for (int i = 0; i < typeIds.length; i++) {
            typeIds[i] = Item.itemTypes[i].id;
        }
        descLines = null;
        state = MODE_ACTION;
    }

    /**
     * Uses the same category bar as the bag but enters MODE_INVENTORY, where confirm sells the
     * highlighted item instead of opening the action popup.
     */
    void showSellList() {
        optionIndex = 0;
        typeCursor = 0;
        subState = 0;
        listIndex = 0;
        extraCursor = 0;
        typeIds = new int[Item.itemTypes.length];
        for (int i = 0; i < typeIds.length; i++) {
            typeIds[i] = Item.itemTypes[i].id;
        }
        descLines = null;
        state = MODE_INVENTORY;
    }
    
    /**
     * Entered from the bag while selectedItem still holds the stone. The stone and the bag cursors
     * are saved before the cursors are reset, and then typeIds is narrowed to the equip categories
     * the shop shows.
     */
    void showForgeList() {
    	savedState = state;
    	savedItem = selectedItem;
    	savedListIndex = listIndex;
    	savedSubState = subState;
        savedTypeCursor = typeCursor;
        savedOptions = options;
        optionIndex = 0;
        typeCursor = 0;
        subState = 0;
        listIndex = 0;
        extraCursor = 0;
        Vector vector = new Vector();
        for (int i = 0;i < Item.itemTypes.length;i++) {
            if ((Item.itemTypes[i].isEquip) && (Item.itemTypes[i].isShopShow))
            {
                // Ids pass through the Vector as decimal strings and are parsed back into ints
                // below, so typeIds keeps the order of Item.itemTypes.
                vector.addElement("" + Item.itemTypes[i].id);
            }
        }
        int j = vector.size();
        typeIds = new int[j];
        for (int i = 0; i < j; i++) {
            typeIds[i] = Integer.parseInt((String) vector.elementAt(i));
        }
        descLines = null;
        state = MODE_DETAIL;
    }
    
    /**
     * Buy screen for equipment: only categories flagged both isEquip and isShopShow are listed,
     * and each list comes from the catalog (Item.idsOf), not from the bag.
     */
    void showEquipList() {
        optionIndex = 0;
        typeCursor = 0;
        subState = 0;
        listIndex = 0;
        extraCursor = 0;
        Vector vector = new Vector();
        for (int i = 0;i < Item.itemTypes.length;i++) {
            if ((Item.itemTypes[i].isEquip) && (Item.itemTypes[i].isShopShow))
            {
                vector.addElement("" + Item.itemTypes[i].id);
            }
        }
        int j = vector.size();
        typeIds = new int[j];
        for (int i = 0; i < j; i++) {
            typeIds[i] = Integer.parseInt((String) vector.elementAt(i));
        }
        descLines = null;
        state = MODE_ITEM;
    }
    
    /**
     * Buy screen for usable items, filtered by isUsable and isShopShow; it differs from
     * showEquipList only in that filter and in entering MODE_LIST.
     */
    void showUseList() {
        optionIndex = 0;
        typeCursor = 0;
        subState = 0;
        listIndex = 0;
        extraCursor = 0;
        Vector vector = new Vector();
        for (int i = 0;i < Item.itemTypes.length;i++) {
            if ((Item.itemTypes[i].isUsable) && (Item.itemTypes[i].isShopShow))
            {
                vector.addElement("" + Item.itemTypes[i].id);
            }
        }
        int j = vector.size();
        typeIds = new int[j];
        for (int i = 0; i < j; i++) {
            typeIds[i] = Integer.parseInt((String) vector.elementAt(i));
        }
        descLines = null;
        state = MODE_LIST;
    }

    /**
     * Gold readout drawn at the top left of every shop screen: a 60 by 15 gradient box, the coin
     * image, then BattleScreen.gold as a number.
     */
    static void drawHeader(Graphics g) {
        BattleScreen.drawGradient(g, 0, 0, 60, 15, 0, 0, 100, -1, -1, 255, 5, 2, false);
        g.drawImage(BattleScreen.moneyImage, 3, 3, 0);
        BattleScreen.drawNumber(g, BattleScreen.gold, 10, 3);
    }
    
    void drawMainMenu(Graphics g) {
        game.drawBackground(g);
        drawHeader(g);

        // The box is twice the width of a four-character label; its height is one font line per
        // option plus 10 pixels of padding.
        int bw = GameScreen.font.stringWidth("修理装备") * 2;
        int ih = GameScreen.font.getHeight();
        // This order must match the cases in handleMainKey, which also hard-codes five entries
        // when it wraps optionIndex.
        String[] opts = {
             "购买装备",
             "购买道具",
             "卖出物品",
             "退出商店",
             "生命恢复"
        };
        
        int bh = opts.length * ih + 10;
        // Shifting right by one halves the free space, which centres the box. For example, a
        // 176-wide canvas and a 120-wide box give x = 28.
        int bx = (BattleScreen.canvas.getWidth() - bw) >> 1;
        int by = (BattleScreen.canvas.getHeight() - bh) >> 1;
        
        drawPopupMenu(g, opts, bx, by, bw, bh, optionIndex);
        opts = null;
        
        BattleScreen.drawControls(g, true, true);
    }
    
    /**
     * Labels start 30 pixels in from x and 5 pixels below y, one font line apart. The pointer sits
     * on row selected and moves 2 pixels right every other block of 6 frames, and the caller's
     * colour is restored at the end.
     */
    void drawPopupMenu(Graphics g, String[] opts, int x, int y, int w, int h, int selected) {
        BattleScreen.drawGradient(g, x, y, w, h, 0, 0, 100, -1, -1, 255, 5, 3, true);
        int color = g.getColor();
        g.setColor(255, 255, 255);
        int lineHeight = GameScreen.font.getHeight();
        for (int i = 0; i < opts.length; i++) {
            g.drawString(opts[i], x + 30, y + 5 + i * lineHeight, 0);
        }
        g.drawImage(BattleScreen.fingerImage, x + 5 + BattleScreen.frameCounter / 6 % 2 * 2, y + 5 + selected * lineHeight, 0);
        g.setColor(color);
    }
    
    void handleMainKey(int key) { // 主菜单按键处理
        switch (key) {
            // Keys -5 and -6 and the 5 key all confirm; optionIndex then picks the screen to open.
            case -5:
            case -6:
            case Canvas.KEY_NUM5:
                switch (optionIndex) {
                    case 0:
                        showEquipList();
                        break;             
                    case 1:
                        showUseList();
                        break;
                    case 2:
                        showSellList();
                        break;
                    case 3:
                        exitShop();
                        break;
                    case 4:
						// Healing follows the confirm pattern. The first press only asks; the cost
						// is charged when this branch runs again with BattleScreen.confirmed set,
						// and the flag is cleared first so that the next heal asks again.
						if (!BattleScreen.confirmed) {
							BattleScreen.askConfirm("队伍生命全部恢复，收费500金币，是否确定");
							return;
						} else {
						    BattleScreen.confirmed = false;
                            int cost = 500;
							// Gold is held in a long. A negative difference means the player
							// cannot pay, so gold is left untouched and the shortage prompt is
							// shown.
							long diff = BattleScreen.gold - cost;
							if (diff < 0) {
								GameShopMenu.showGoldShortagePrompt();
								return;
							}
							BattleScreen.gold = diff;
							game.resetUnits();
							BattleScreen.queueMessage("队伍已经恢复到最佳状态", null);
						}
                        break;
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
                // There are five options, so the cursor wraps from 4 to 0 going down and from 0 to
                // 4 going up.
                optionIndex++;
                if (optionIndex >= 5) {
                    optionIndex = 0;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                optionIndex--;
                if (optionIndex < 0) {
                    optionIndex = 4;
                }
                break;
            // Key -7 leaves the shop directly from the root menu.
            case -7:
                exitShop();
                break;
        }
    }
    
    void handleBuyKey(int key) { // 购买
        switch (key) {
            case -2:
            case Canvas.KEY_NUM8:
                // Up and down act only inside a list. The list is the current category's catalog,
                // fetched afresh, and the cached description is dropped so that the next draw
                // rebuilds it for the new entry.
                if(subState == 1) {
                    descLines = null;
                    int[] list = Item.idsOf(typeIds[typeCursor]);
                    if (list == null) {
                        return;
                    }
                    listIndex++;
                    if (listIndex >= list.length) {
                        listIndex = 0;
                    }
                    list = null;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if(subState == 1) {
                    descLines = null;
                    int[] list = Item.idsOf(typeIds[typeCursor]);
                    if (list == null) {
                        return;
                    }
                    listIndex--;
                    if (listIndex < 0) {
                        listIndex = list.length - 1;
                    }
                    list = null;
                }
                break;
            case -4:
            case Canvas.KEY_NUM6:
                // Left and right move the category in subState 0 and scroll the description one
                // line in subState 1, wrapping at both ends; descLines is filled by the draw pass
                // once subState is 1.
                if(subState == 0) {
                    typeCursor++;
                    if (typeCursor >= typeIds.length) {
                        typeCursor = 0;
                    }
                } else if(subState == 1) {
                    descScroll++;
                    if(descScroll >= descLines.length) {
                        descScroll = 0;
                    }
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                if(subState == 0) {
                    typeCursor--;
                    if (typeCursor < 0) {
                        typeCursor = typeIds.length - 1;
                    }
                } else if(subState == 1) {
                    descScroll--;
                    if (descScroll < 0) {
                        descScroll = descLines.length - 1;
                    }
                }
                break;
            case Canvas.KEY_NUM5:
            case -5:
            case -6:
                // Confirm on the bar opens the category's list at its first entry. Confirm inside
                // the list buys list[listIndex], and returns early if Item.idsOf gives no catalog
                // for the category.
                if(subState == 0) {
                    subState = 1;
                    listIndex = 0;
                } else if(subState == 1) {
                    int[] list = Item.idsOf(typeIds[typeCursor]);
                    if (list == null) {
                        return;
                    }
                    int id = list[listIndex];
                    // The price is read again on the confirmed pass, so the amount charged is
                    // Item.getShopPrice at that moment. A successful purchase puts a new Item made
                    // by game.newItem into the bag.
                    if (!BattleScreen.confirmed) {
                        BattleScreen.askConfirm("是否确定购买 " + Item.getName(null, id) + " ? 价格 " + Item.getShopPrice(id) + " 金币!");
                        return;
                    } else {
                        BattleScreen.confirmed = false;
                        int cost = Item.getShopPrice(id);
                        long diff = BattleScreen.gold - cost;
                        if (diff < 0) {
                            GameShopMenu.showGoldShortagePrompt();
                            return;
                        }
                        BattleScreen.gold = diff;
                        game.addItem(game.newItem(id));
                        game.queueMessage("购买成功！已经放入行囊", null);
                    }
                }
                break;
            case -7:
            	// Back from the bar returns to the root menu; back from a list returns to the bar
            	// and drops the description.
            	if (subState == 0) {
	            	if(state == MODE_DETAIL) {
						showInventory();
	            		state = savedState;
	            		listIndex = savedListIndex;
	            		typeCursor = savedTypeCursor;
	            		subState = savedSubState;
	            		selectedItem = savedItem;
	            		return;
	            	}
	                state = MODE_ROOT;
	                optionIndex = 0;
            	} else if(subState == 1) {
                    subState = 0;
                    listIndex = 0;
                    descLines = null;
                }
                break;
            
        }
    }
    
    /**
     * Sell price is half the shop price spread over the item's full durability, times the uses
     * left, with a floor of 10. Integer division happens before the multiply: price 300, full
     * durability 7 and 4 uses left give 300/2=150, 150/7=21 and 21*4=84. A broken item yields 0,
     * which is raised to 10.
     */
    int calcItemValue(Item item) {
        int id = item.id;
        int times = item.durability;
        int price = Item.getShopPrice(id) / 2 / Item.getDurability(id) * times;
        if(price < 10) {
            price = 10;
        }
        return price;
    }
    
    void handleInventoryKey(int key) { // 行囊
        switch (key) {
            case -2:
            case Canvas.KEY_NUM8:
                switch (subState) {
                    case 1:
                        descLines = null;
                        // The bag list is fetched from the game each time, so it reflects items
                        // added or removed elsewhere; a missing or empty list leaves the cursor
                        // where it is.
                        Vector list = game.itemsOfType(typeIds[typeCursor]);
                        if (list == null) {
                            return;
                        }
                        int size = list.size();
                        if (size <= 0) {
                            return;
                        }
                        listIndex++;
                        if (listIndex >= size) {
                            listIndex = 0;
                        }
                        list = null;
                        break;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                switch (subState) {
                    case 1:
                        descLines = null;
                        Vector list = game.itemsOfType(typeIds[typeCursor]);
                        if (list == null) {
                            return;
                        }
                        int size = list.size();
                        if (size <= 0) {
                            return;
                        }
                        listIndex--;
                        if (listIndex < 0) {
                            listIndex = size - 1;
                        }
                        list = null;
                        break;
                }
                break;
            case -4:
            case Canvas.KEY_NUM6:
                if(subState == 0) {
                    typeCursor++;
                    if (typeCursor >= typeIds.length) {
                        typeCursor = 0;
                    }
                    // Item's cache is emptied on each category change, as close() also does when
                    // the shop shuts.
                    Item.clearCache();
                    
                } else if(subState == 1) {
                    descScroll++;
                    if(descScroll >= descLines.length) {
                        descScroll = 0;
                    }
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                if(subState == 0) {
                    typeCursor--;
                    if (typeCursor < 0) {
                        typeCursor = typeIds.length - 1;
                    }
                    Item.clearCache();
                    
                } else if(subState == 1) {
                    descScroll--;
                    if (descScroll < 0) {
                        descScroll = descLines.length - 1;
                    }
                }
                break;
            case Canvas.KEY_NUM5:
            case -5:
            case -6:
                switch (subState) {
                    case 0:
                        // The list opens only when the bag holds items of this category, so
                        // listIndex 0 is valid afterwards.
                        Vector items = game.itemsOfType(typeIds[typeCursor]);
                        if(items != null && items.size() > 0) {
                            subState = 1;
                            listIndex = 0;
                        } else {
                            return;
                        }
                        
                        break;
                    case 1:
                        // Opens the action popup for the highlighted bag item. selectedItem then
                        // refers to that same object, so the popup's actions change the bag
                        // contents directly.
                        showItemActions((Item) game.itemsOfType(typeIds[typeCursor]).elementAt(listIndex));
                        break;
                }
                break;
            case -7:
                switch (subState) {
                    case 0:
                        // Back from the bag's category bar leaves the shop entirely, whereas the
                        // sell and buy screens return to the root menu.
                        exitShop();
                        optionIndex = 0;
                        break;
                    case 1:
                        subState = 0;
                        listIndex = 0;
                        descLines = null;
                        break;
                    case 2:
                        subState = 1;
                        break;
                }
                break;
        }
    }
    
    void handleOptionKey(int key) { // 选项
        switch (key) {
            case Canvas.KEY_NUM2:
            case -1:
                optionIndex--;
                if (optionIndex < 0) {
                    // The cursor wraps over the popup's own length, which depends on the entries
                    // that showItemActions or showForgeMenu put in.
                    optionIndex = options.length - 1;
                }
                break;
            case Canvas.KEY_NUM8:
            case -2:
                optionIndex++;
                if (optionIndex >= options.length) {
                    optionIndex = 0;
                }
                break;
            case Canvas.KEY_NUM5:
            case -5:
            case -6:
                executeOption();
                break;
            // Back works like choosing cancel.
            case -7:
            	returnToList();
                break;
        }
    }

    /**
     * Uses up one use or removes the item, then returns how many items of its group remain in the
     * bag.
     */
    int removeItem(Item item) {
        int type = Item.groupOf(item.id);
        Vector list = game.itemsOfType(type);
        // 可用道具与任务道具按次数消耗，次数用尽才移除
        if(Item.isUsable(item.id) || 
        Item.getTypeName(type).indexOf("任务道具") != -1) {
	        item.durability--;
	        if (item.durability > 0) {
	            return list.size();
	        }
        }
        // Any other item, or one whose last use was just spent, is taken out of its group's list;
        // removeElement drops only the first element equal to it.
        list.removeElement(item);
        item = null;
        return list.size();
    }

    /**
     * Acts on the popup entry under optionIndex by comparing its label text, so each label here
     * must match exactly the one added by showItemActions or showForgeMenu.
     */
    void executeOption() {
        String s = options[optionIndex];
        if (s.equals("开始锻造")) {
        	if (!BattleScreen.confirmed) {
				// savedItem is the stone picked in the bag before showForgeList, and selectedItem
				// is the equipment picked in the forge list.
				String prompt = "是否确定用 " + Item.getName(savedItem, savedItem.id) + " 对 " + Item.getName(selectedItem, selectedItem.id) + " 进行锻造?";
				BattleScreen.askConfirm(prompt);
			} else {
			    BattleScreen.confirmed = false;
                // The limit check runs only on the confirmed pass; when the limit is reached
                // nothing is consumed and the popup stays open.
                if(selectedItem.getForgeCount() >= Item.getCraftLimit(selectedItem.id)) {
	        		BattleScreen.queueMessage("此装备已经达到锻造次数上限，无法继续锻造！", null);
	        		return;
	        	}
	        	// The stone object is appended to the equipment's forged list before removeItem
	        	// takes it out of the bag. savedItem is cleared only afterwards, because
	        	// removeItem still needs it.
	        	selectedItem.forged.addElement(savedItem);
	            removeItem(savedItem);
				savedItem = null;
	            // Returns to the bag on the stone's category with its list closed; showInventory
	            // resets the cursors, so typeCursor is set after it.
	            showInventory();
	            typeCursor = savedTypeCursor;
	            subState = 0;
				BattleScreen.queueMessage("已经锻造完成！", null);
			}
        } else if (s.equals("丢弃")) {
			if (!BattleScreen.confirmed) {
				BattleScreen.askConfirm("是否确定丢弃 " + Item.getName(selectedItem, selectedItem.id) + " ?");
			} else {
			    BattleScreen.confirmed = false;
			    // a discarded item goes whole, whatever uses it has left
			    selectedItem.durability = 0;
                int count = removeItem(selectedItem);

	            // count is what is left in the group. At zero the list is closed and its cursors
	            // reset; otherwise the cursor steps back one to stay inside the shorter list. For
	            // example, dropping entry 0 of 3 gives -1, which is clamped to 0.
	            if(count <= 0) {
	                returnToList();
	                subState = 0;
	                listIndex = 0;
			        descLines = null;
	            } else {
	            	listIndex--;
			    	if (listIndex < 0) {
			        	listIndex = 0;
			    	}
	            	returnToList();
	            }
				
				BattleScreen.queueMessage("已经丢弃", null);
			}
            
        } else if (s.equals("修理装备")) {
            // Repair cost is half the per-use shop price times the number of missing uses, with a
            // floor of 100. Price 300, full durability 5 and 2 uses left give 300/5=60, 60/2=30
            // and (5-2)*30=90, which is raised to 100. A fully broken item costs 5*30=150.
            int base = Item.getShopPrice(selectedItem.id);
            int times = Item.getDurability(selectedItem.id);
            int price = base / times / 2;
            int cost = (times - selectedItem.durability) * price;
            if(cost < 100) {
                cost = 100;
            }
			if (!BattleScreen.confirmed) {
                BattleScreen.askConfirm("完全修理此装备需要" + cost + "金币，是否确定？");
            } else {
			    BattleScreen.confirmed = false;
                long diff = BattleScreen.gold - cost;
                if (diff < 0) {
                    GameShopMenu.showGoldShortagePrompt();
                    return;
                }
                BattleScreen.gold = diff;
                // Repair restores durability to the full value for the item's type.
                selectedItem.durability = Item.getDurability(selectedItem.id);
				BattleScreen.queueMessage("已经完全修复！", null);
				returnToList();
			}
        } else if (s.equals("取消")) {
        	returnToList();
            
        } else if (s.equals("给予装备")) {
            // Choosing who receives the gear is handed to the game; state is left as it is here.
            game.chooseGearTarget();
            
        } else if (s.equals("锻造装备")) {
            // Forging starts from the stone: selectedItem is still the stone when showForgeList
            // saves it into savedItem.
            showForgeList();
	        BattleScreen.queueMessage("选择您要锻造的装备!", null);
            
        } else if (s.equals("给予使用")) {
            int itemId = selectedItem.id;
            // Item id 9 is refused before any confirmation, and group 10 is checked next against
            // the current battle. Any other usable item is handed to game.chooseItemTarget.
            if(selectedItem.id == 9) {
            	BattleScreen.queueMessage("钥匙只能在开启宝箱时使用", null);
            	return;
            }
            if(Item.groupOf(selectedItem.id) == 10) {
                // Group 10 needs a target unit and a battle that is not scripted. Both checks
                // return before askConfirm, so the player is never asked about a use that these
                // checks rule out.
                if(game.targetUnit == null) {
                	BattleScreen.queueMessage("捕缚符只能在战斗中使用！", null);
                    return;
                }
                if(game.scriptedBattle) {
                	BattleScreen.queueMessage("捕缚符只能对野生怪使用！", null);
                    return;
                }
                if (!BattleScreen.confirmed) {
					BattleScreen.askConfirm("是否确定使用 " + Item.getName(null, itemId) + " ?");
				} else {
                    BattleScreen.confirmed = false;
                    // The capture roll and its result display run whatever wearItem returns. Only
                    // when wearItem returns true is the bag list recounted, and then either closed
                    // or its cursor clamped.
                    boolean flag = game.rollCapture(selectedItem, game.targetUnit);
                    game.getBattleView().showCaptureResult(flag);

                    if(game.wearItem(selectedItem)) {
                        Vector list = game.itemsOfType(
                        Item.groupOf(selectedItem.id));
                        int remaining = list.size();
                        list = null;
                        if(remaining <= 0){
                            returnToList();
                            subState = 0;
			                listIndex = 0;
			                descLines = null;
                        } else {
                        	listIndex--;
					    	if (listIndex < 0) {
					        	listIndex = 0;
					    	}
                        }
                        
                    }
                    // Runs in every confirmed case, closing the popup back to the bag.
                    returnToList();
                }
                
            } else {
                game.chooseItemTarget();
            }
        }
    }
    
    void handleForgeKey(int key) { // 锻造
        switch (key) {
            case -2:
            case Canvas.KEY_NUM8:
                switch (subState) {
                    case 1:
                        descLines = null;
                        // Forge targets come from the bag (game.itemsOfType), not from the
                        // catalog, limited to the equip categories in typeIds.
                        Vector list = game.itemsOfType(typeIds[typeCursor]);
                        if (list == null) {
                            return;
                        }
                        int size = list.size();
                        if (size <= 0) {
                            return;
                        }
                        listIndex++;
                        if (listIndex >= size) {
                            listIndex = 0;
                        }
                        list = null;
                        break;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                switch (subState) {
                    case 1:
                        descLines = null;
                        Vector list = game.itemsOfType(typeIds[typeCursor]);
                        if (list == null) {
                            return;
                        }
                        int size = list.size();
                        if (size <= 0) {
                            return;
                        }
                        listIndex--;
                        if (listIndex < 0) {
                            listIndex = size - 1;
                        }
                        list = null;
                        break;
                }
                break;
            case -4:
            case Canvas.KEY_NUM6:
                if(subState == 0) {
                    typeCursor++;
                    if (typeCursor >= typeIds.length) {
                        typeCursor = 0;
                    }
                } else if(subState == 1) {
                    descScroll++;
                    if(descScroll >= descLines.length) {
                        descScroll = 0;
                    }
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                if(subState == 0) {
                    typeCursor--;
                    if (typeCursor < 0) {
                        typeCursor = typeIds.length - 1;
                    }
                } else if(subState == 1) {
                    descScroll--;
                    if (descScroll < 0) {
                        descScroll = descLines.length - 1;
                    }
                }
                break;
            case Canvas.KEY_NUM5:
            case -5:
            case -6:
                switch (subState) {
                    case 0:
                        Vector items = game.itemsOfType(typeIds[typeCursor]);
                        if(items == null || items.size() <= 0) {
                            return;
                        }
                        subState = 1;
                        listIndex = 0;
                        break;
                    case 1:
                        // selectedItem becomes the target equipment, while the stone stays in
                        // savedItem from showForgeList.
                        showForgeMenu((Item) game.itemsOfType(typeIds[typeCursor]).elementAt(listIndex));
                        break;
                }
                break;
            case -7:
                // Back from the forge bar rebuilds the full bag category list through
                // showInventory, then restores every saved cursor, the stone and the action
                // popup's options, so the player lands back on the popup they left. Back inside a
                // list only returns to the bar.
                if(subState == 0) {
                	if(state == MODE_DETAIL) {
                		showInventory();
	            		state = savedState;
	            		listIndex = savedListIndex;
	            		typeCursor = savedTypeCursor;
	            		subState = savedSubState;
	            		selectedItem = savedItem;
	            		options = savedOptions;
	            		
	            		return;
                	} 
                } else if(subState == 1) {
                    subState = 0;
                    listIndex = 0;
                    descLines = null;
                }
                break;
            
        }
    }
    
    /**
     * Routes a key by state. MODE_ITEM and MODE_LIST share the buy handler, and both popups share
     * handleOptionKey, whose returnToList tells them apart by state.
     */
    void dispatchKey(int key) {
        switch (state) {
            case MODE_ROOT:
                handleMainKey(key);
                break;
            case MODE_ITEM:
                handleBuyKey(key);
                break;
            case MODE_LIST:
                handleBuyKey(key);
                break;
            case MODE_INVENTORY:
                handleSellKey(key);
                break;
            case MODE_ACTION:
                handleInventoryKey(key);
                break;
            case MODE_CONFIRM:
                handleOptionKey(key);
                break;
            case MODE_DETAIL:
                handleForgeKey(key);
                break;
            case MODE_OPTIONS:
				handleOptionKey(key);
                break;
        }
    }
    
    /**
     * Hands control back to whoever opened the shop, then closes this menu and clears
     * game.shopMenu. With no battle view and no active command, control goes to the map; otherwise
     * the command's callback is cleared and the game advanced.
     */
    void exitShop() {
        if (game.battleView != null) {
            // the bag of a battle's 物品 or 捕缚 command goes back to the battle
            BattleScreen.popState();
        } else if (BattleScreen.activeCommand == null) {
            BattleScreen.returnToMap();
        } else {
            game.clearCallback(BattleScreen.activeCommand);
            game.advance();
        }
        game.shopMenu.close();
        game.shopMenu = null;
    }

    /**
     * Empties Item's cache on the way out.
     */
    void close() {
        Item.clearCache();
    }

	/**
	 * Draws one row per bag item, each with its icon, frame, coloured name and uses left, in a
	 * window of rows that keeps the cursor visible. An empty Vector draws a centred placeholder
	 * text instead.
	 */
	void drawItemList(Graphics g, Vector itemList, int x, int y, int width, int height, int cursorIndex, boolean isSelected, int itemWidth, int itemHeight) {
        int oldColor = g.getColor();
        g.setColor(255, 255, 255);
        if (itemList.size() > 0) {
            int lineHeight = GameScreen.font.getHeight();
            int rowHeight = lineHeight > itemHeight ? lineHeight : itemHeight;
            // Each row is as tall as the taller of a font line and an icon, and visibleCount is
            // how many rows fit.
            int visibleCount = height / rowHeight;
            int total = itemList.size();
            int shownCount = 0;
            if (total > visibleCount) {
                shownCount = visibleCount;
            } else {
                shownCount = total;
            }
            int cursorRow = 0;
            int startIndex = 0;
            int endIndex = 0;
            // Window rule: while the cursor is within the first screenful the window starts at 0;
            // otherwise the window ends on the cursor. With visibleCount 4, 10 items and cursor 6,
            // start is 3 and end is 7, so rows 3 to 6 are drawn with the cursor on the last; with
            // cursor 2, rows 0 to 3 are drawn.
            if (cursorIndex < visibleCount) {
                startIndex = 0;
                cursorRow = cursorIndex;
                if (startIndex + visibleCount < total) {
                    endIndex = startIndex + visibleCount;
                } else {
                    endIndex = total;
                }
            } else {
                startIndex = cursorIndex - (visibleCount - 1);
                cursorRow = visibleCount - 1;
                if (startIndex + visibleCount < total) {
                    endIndex = startIndex + visibleCount;
                } else {
                    endIndex = total;
                }
            }
            int currentY = y + 3;
            for (int i = startIndex; i < endIndex; i++) {
                Item item = (Item) itemList.elementAt(i);
                if (cursorIndex == i && isSelected) {
                    // The pointer sits left of the icon and moves 3 pixels every other block of 6
                    // frames.
                    g.drawImage(BattleScreen.fingerImage, x + (isSelected ? BattleScreen.frameCounter / 6 % 2 * 3 : 0) - 4, currentY + (itemHeight - BattleScreen.fingerImage.getHeight()) / 2, 0);
                }
                int iconWidth = 16;
                itemHeight = 16;
                Util.drawFrame(BattleScreen.canvas, g, Item.getImage(item.id, game), x + 16, currentY, iconWidth, itemHeight, Item.getIconFrame(item.id));
                g.drawImage(game.itemFrameImage, x + 16, currentY, 0);
                String name = Item.getName(item, item.id);
                int[] color = Item.getNameColor(item.id);
                g.setColor(color[0], color[1], color[2]);
                color = null;
                g.drawString(name, x + 18 + iconWidth, currentY + (itemHeight - lineHeight) / 2, 0);
                // A positive durability is drawn as a number at the right edge; zero or less shows
                // the broken label instead.
                if (item.durability > 0) {
                    BattleScreen.drawNumber(g, item.durability, x + width - 33, currentY + (itemHeight - lineHeight) / 2 + ((lineHeight - 9) >> 1));
                } else {
                    g.drawString("坏", x + width - 33, currentY, 0);
                }
                if (lineHeight > itemHeight) {
                    currentY += lineHeight;
                } else {
                    currentY += itemHeight;
                }
            }

            // The arrows above and below the list appear only when rows are hidden in that
            // direction; frame 0 is drawn above and frame 1 below.
            if (startIndex > 0) {
                Util.drawFrame(BattleScreen.canvas, g, BattleScreen.upDownArrowImage, (canvas.getWidth() - 14) >> 1, y - 6 - BattleScreen.frameCounter / 6 % 2 * 2, 14, 8, 0);
            }
            if (endIndex < total) {
                Util.drawFrame(BattleScreen.canvas, g, BattleScreen.upDownArrowImage, (canvas.getWidth() - 14) >> 1, y + height - BattleScreen.frameCounter / 6 % 2 * 2, 14, 8, 1);
            }
        } else {
            String text = "无物品";
            g.drawString(text, x + ((width - GameScreen.font.stringWidth(text)) >> 1), y + 20, 0);
        }
        g.setColor(oldColor);
    }

    /**
     * Draws the category bar as 16-pixel icons across width, scrolled by the same window rule as
     * the lists so that typeCursor stays visible. The leftover width % 16 pixels are split to
     * centre the icons. Width 176 gives 11 columns and no leftover; with 14 categories and
     * typeCursor 12, icons 2 to 12 are shown.
     */
    void drawItemGrid(Graphics g, int x, int width, int y, int height) {
        int columns = width / 16;
        int remainder = width % 16;
        int total = typeIds.length;
        int shownCount = 0;
        if (total > columns) {
            shownCount = columns;
        } else {
            shownCount = total;
        }
        int cursorColumn = 0;
        int startIndex = 0;
        int endIndex = 0;
        if (typeCursor < columns) {
            startIndex = 0;
            cursorColumn = typeCursor;
            if (startIndex + columns < total) {
                endIndex = startIndex + columns;
            } else {
                endIndex = total;
            }
        } else {
            startIndex = typeCursor - (columns - 1);
            cursorColumn = columns - 1;
            if (startIndex + columns < total) {
                endIndex = startIndex + columns;
            } else {
                endIndex = total;
            }
        }
        int col = 0;
        for (int i = startIndex; i < endIndex; i++) {
            int iconFrame = Item.getCategoryIconFrame(typeIds[i]);
            // The highlighted icon rises by 1 or 3 pixels, alternating every 4 frames, but only
            // while the cursor is on the bar.
            Util.drawFrame(BattleScreen.canvas, g, game.weaponIconImage, x + col * 16 + (remainder / 2) + 4, y + 3 - (subState == 0 ? (typeCursor == i ? BattleScreen.frameCounter / 4 % 2 * 2 + 1 : 0) : 0), 16, 16, iconFrame);
            col++;
        }

        // Side arrows mark hidden categories and are shown only while a category is being chosen.
        if (subState == 0) {
            if (startIndex > 0) {
                Util.drawFrame(BattleScreen.canvas, g, BattleScreen.sideArrowImage, 0 + BattleScreen.frameCounter / 6 % 2 * 2, y + 3, 8, 14, 0);
            }
            if (endIndex < total) {
                Util.drawFrame(BattleScreen.canvas, g, BattleScreen.sideArrowImage, canvas.getWidth() - 8 - BattleScreen.frameCounter / 6 % 2 * 2, y + 3, 8, 14, 1);
            }
        }
    }

    /**
     * Catalog counterpart of drawItemList: rows come from bare ids, names are looked up without an
     * item instance, and the right side shows a coin image with Item.getShopPrice instead of uses
     * left. Scrolling and arrows follow the same window rule.
     */
    void drawIdList(Graphics g, int[] ids, int x, int y, int width, int height, int cursorIndex, boolean isSelected, int itemWidth, int itemHeight) {
        int originalColor = g.getColor();
        g.setColor(255, 255, 255);
        
        if (ids.length > 0) {
            int lineHeight = GameScreen.font.getHeight();
            int rowHeight = lineHeight > itemHeight ? lineHeight : itemHeight;
            int visibleCount = height / rowHeight;
            int total = ids.length;
            int shownCount = 0;
            if (total > visibleCount) {
                shownCount = visibleCount;
            } else {
                shownCount = total;
            }
            int cursorRow = 0;
            int startIndex = 0;
            int endIndex = 0;
            
            if (cursorIndex < visibleCount) {
                startIndex = 0;
                cursorRow = cursorIndex;
                if (startIndex + visibleCount < total) {
                    endIndex = startIndex + visibleCount;
                } else {
                    endIndex = total;
                }
            } else {
                startIndex = cursorIndex - (visibleCount - 1);
                cursorRow = visibleCount - 1;
                if (startIndex + visibleCount < total) {
                    endIndex = startIndex + visibleCount;
                } else {
                    endIndex = total;
                }
            }
            
            int currentY = y + 3;
            for (int i = startIndex; i < endIndex; i++) {
                int itemId = ids[i];
                
                if (cursorIndex == i && isSelected) {
                    g.drawImage(BattleScreen.fingerImage, x + (isSelected ? BattleScreen.frameCounter / 6 % 2 * 3 : 0) - 4, currentY + (itemHeight - BattleScreen.fingerImage.getHeight()) / 2, 0);
                }
                
                // Unlike drawItemList, the icon size here comes from the itemWidth and itemHeight
                // arguments.
                Util.drawFrame(
                BattleScreen.canvas, g, 
                Item.getImage(itemId, game), 
                x + 16, currentY, 
                itemWidth, itemHeight, 
                Item.getIconFrame(itemId));
                g.drawImage(
                game.itemFrameImage, 
                x + 16, currentY, 0);
                
                String name = Item.getName(null, itemId);
                
                int[] itemColor = Item.getNameColor(itemId);
                g.setColor(itemColor[0], itemColor[1], itemColor[2]);
                itemColor = null;
                g.drawString(name, x + 18 + itemWidth, currentY + (itemHeight - lineHeight) / 2, 0);
                
                int price = Item.getShopPrice(itemId);
                g.drawImage(BattleScreen.moneyImage, x + width - 43, currentY + (itemHeight - lineHeight) / 2 + ((lineHeight - 9) >> 1), 0);
                BattleScreen.drawNumber(g, price, x + width - 33, currentY + (itemHeight - lineHeight) / 2 + ((lineHeight - 9) >> 1));
                
                if (lineHeight > itemHeight) {
                    currentY += lineHeight;
                } else {
                    currentY += itemHeight;
                }
            }
            if (startIndex > 0) {
                Util.drawFrame(BattleScreen.canvas, g, BattleScreen.upDownArrowImage, (canvas.getWidth() - 14) >> 1, y - 6 - BattleScreen.frameCounter / 6 % 2 * 2, 14, 8, 0);
            }
            if (endIndex < total) {
                Util.drawFrame(BattleScreen.canvas, g, BattleScreen.upDownArrowImage, (canvas.getWidth() - 14) >> 1, y + height - BattleScreen.frameCounter / 6 % 2 * 2, 14, 8, 1);
            }
        } else {
            String text = "无物品";
            g.drawString(text, x + ((width - GameScreen.font.stringWidth(text)) >> 1), y + 20, 0);
        }
        g.setColor(originalColor);
    }

    /**
     * Draws the bag screen underneath and centres the popup over it. The box width is a
     * four-character sample plus 40 pixels, and its height grows with the number of options.
     */
    void drawOptionMenu(Graphics g) {
        drawSellScreen(g);
        int screenW = canvas.getWidth();
        int screenH = canvas.getHeight();
        String sample = "一二三四";
        int ih = GameScreen.font.getHeight();
        int bw = GameScreen.font.stringWidth(sample) + 40;
        int bh = options.length * ih + 10;
        int bx = (screenW - bw) >> 1;
        int by = (screenH - bh) >> 1;
        
        game.drawScrollList(g, 
        options, bx, by, bw, bh, 
        optionIndex);
    }

    void drawByMode(Graphics g) { // 绘制菜单
        switch (state) {
            case MODE_ROOT:
                drawMainMenu(g);
                break;
            // The buy lists and the forge list share drawItemDetail, which tells them apart by
            // state.
            case MODE_ITEM:
            case MODE_DETAIL:
                drawDetail(g);
                break;
            case MODE_LIST:
                drawScreen(g);
                break;
            case MODE_INVENTORY:
            case MODE_ACTION:
                drawSellScreen(g);
                break;
            case MODE_CONFIRM:
            case MODE_OPTIONS:
                drawOptionMenu(g);
                break;
        }
    }
    
	void handleSellKey(int key) { // 出售
        switch (key) {
            case -2:
            case Canvas.KEY_NUM8:
                switch (subState) {
                    case 1:
                        descLines = null;
                        Vector list = game.itemsOfType(typeIds[typeCursor]);
                        if (list == null) {
                            return;
                        }
                        int size = list.size();
                        if (size <= 0) {
                            return;
                        }
                        listIndex++;
                        if (listIndex >= size) {
                            listIndex = 0;
                        }
                        list = null;
                        break;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                switch (subState) {
                    case 1:
                        descLines = null;
                        Vector list = game.itemsOfType(typeIds[typeCursor]);
                        if (list == null) {
                            return;
                        }
                        int size = list.size();
                        if (size <= 0) {
                            return;
                        }
                        listIndex--;
                        if (listIndex < 0) {
                            listIndex = size - 1;
                        }
                        list = null;
                        break;
                }
                break;
            case -4:
            case Canvas.KEY_NUM6:
                if(subState == 0) {
                    typeCursor++;
                    if (typeCursor >= typeIds.length) {
                        typeCursor = 0;
                    }
                } else if(subState == 1) {
                    descScroll++;
                    if(descScroll >= descLines.length) {
                        descScroll = 0;
                    }
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                if(subState == 0) {
                    typeCursor--;
                    if (typeCursor < 0) {
                        typeCursor = typeIds.length - 1;
                    }
                } else if(subState == 1) {
                    descScroll--;
                    if (descScroll < 0) {
                        descScroll = descLines.length - 1;
                    }
                }
                break;
            case Canvas.KEY_NUM5:
            case -5:
            case -6:
                if(subState == 0) {
                    Vector items = game.itemsOfType(typeIds[typeCursor]);
                    if(items != null && items.size() > 0) {
                        subState = 1;
                        listIndex = 0;
                    }
                } else if(subState == 1){
                    // Selling takes the whole item out of the bag whatever its uses and credits
                    // calcItemValue. The price is recomputed on the confirmed pass from the same
                    // item.
                    Vector list = game.itemsOfType(typeIds[typeCursor]);
                    Item item = (Item) list.elementAt(listIndex);
                    int cost = calcItemValue(item);
					if (!BattleScreen.confirmed) {
						BattleScreen.askConfirm("是否确定出售 " + Item.getName(item, item.id) + " " + cost + "?");
					} else {
					    BattleScreen.confirmed = false;
                        BattleScreen.gold += cost;
                        list.removeElement(item);
                        item = null;
                        
                        // The cursor steps back one and is clamped at 0, and the list closes back
                        // to the bar when the category empties. Selling entry 3 of 4 leaves the
                        // cursor on entry 2 of the remaining 3.
                        listIndex--;
                        if(listIndex < 0) {
                            listIndex = 0;
                        }
                        if(list.size() <= 0) {
                            subState = 0;
                        }
                        game.queueMessage("金币增加 " + cost + " !", null);
                        descLines = null;
                    }
                }
                break;
            case -7:
                // Back from the bar returns to the root menu.
                if(subState == 0) {
                    state = MODE_ROOT;
                    optionIndex = 0;
                } else if(subState == 1) {
                    subState = 0;
                    listIndex = 0;
                    descLines = null;
                } else if(subState == 2) {
                    subState = 1;
                }
                break;
            
        }
    }
    
    /**
     * Layout from the top: the gold header (15 px), the category bar (20 px), the item list, and a
     * description panel at the bottom that is 45 px tall, or 60 px on canvases at least 320 high.
     * At height 320 the list box starts at y 37 with height 320-20-4-60-15 = 221.
     */
    void drawSellScreen(Graphics g) {
        int width = canvas.getWidth();
        int oldColor = g.getColor();
        game.drawBackground(g);
        int h = 20;
        drawHeader(g);
        BattleScreen.drawGradient(g, 0, 15, canvas.getWidth(), h, 0, 0, 0, 200, 200, 200, 5, 2, true);
        drawItemGrid(g, 0, width, 15, h);
        int detailHeight = 45;
        if(canvas.getHeight() >= 320) {
            detailHeight = 60;
        }
        BattleScreen.drawGradient(g, 0, canvas.getHeight() - detailHeight, width, detailHeight, 0, 0, 0, 150, 150, 150, 5, 2, false);
        g.setColor(255, 255, 255);
        // On the bar the panel names the category, with the sell label in front in MODE_INVENTORY;
        // inside a list it shows the highlighted item's description.
        if(subState == 0) {
            String name = "";
            name = Item.getTypeName(typeIds[typeCursor]);
            if (state == MODE_INVENTORY) {
                name = "卖 " + name;
            }
            
            g.drawString(name, (canvas.getWidth() - GameScreen.font.stringWidth(name)) >> 1,
                canvas.getHeight() - GameScreen.font.getHeight() - ((detailHeight - GameScreen.font.getHeight()) >> 1), 0);
        } else {
            // The description is wrapped once per selection and cached in descLines. Handlers null
            // it to force a rebuild, which also returns descScroll to the first line.
            if(descLines == null){
                // 检索道具
                Vector list = game.itemsOfType(typeIds[typeCursor]);
                Item item = (Item) list.elementAt(listIndex);
                descLines = Util.wrapText(Item.describe(item, item.id), width - 10, canvas);
                descScroll = 0;
                item = null;
                list = null;
            }
            int lineHeight = GameScreen.font.getHeight();
            
            // Counts the lines that fit in the panel minus 3 px, and halves the leftover height to
            // centre the text. With a 45 px panel and a 13 px font, 42/13 = 3 lines with 3 px
            // left, so the text moves down 1 px.
            int visibleLines = (detailHeight - 3) / lineHeight;
            int offsetY = (detailHeight - 3) - (visibleLines * lineHeight);
            
            int textX = 5;
            int textY = canvas.getHeight() - detailHeight;
            if(descScroll > 0){
                Util.drawFrame(BattleScreen.canvas, g, 
                BattleScreen.sideArrowImage, 
                BattleScreen.frameCounter / 4 % 2 * 2, 
                canvas.getHeight() - detailHeight + 10 + ((h - BattleScreen.sideArrowImage.getHeight()) >> 1), 8, 14, 0);
            }
            // The right arrow shows while later lines exist and the left arrow while the text is
            // scrolled; scrolling moves one line at a time.
            if(descScroll < descLines.length - 1){
                Util.drawFrame(BattleScreen.canvas, g, 
                BattleScreen.sideArrowImage, width - 8 - 
                BattleScreen.frameCounter / 4 % 2 * 2, 
                canvas.getHeight() - detailHeight + 10 + ((h - BattleScreen.sideArrowImage.getHeight()) >> 1), 8, 14, 1);
            }
            
            for(int i = 0; i < visibleLines; i++){
                if(descScroll + i < descLines.length){
                    Util.drawText(
                    this.canvas, g, descLines[descScroll + i], textX + 5, 
                    textY + 3 + i * lineHeight + (offsetY >> 1), 0);
                }
            }
        }
        
        int listY = 15 + (h + 2);
        int listHeight = canvas.getHeight() - h - 4 - detailHeight - 15;
        BattleScreen.drawGradient(g, 0, listY, width, listHeight, 0, 0, 0, 150, 150, 150, 2, 2, false);
        
        // The list is drawn for the current category even while the cursor is on the bar; the
        // pointer shows only when subState is 1.
        Vector list = game.itemsOfType(typeIds[typeCursor]);
        int itemWidth = 16;
        int itemHeight = 16;
        drawItemList(g, list, 5, listY + 5, canvas.getWidth() - 10, listHeight - 10, listIndex, subState == 1, 
        itemWidth, itemHeight);
        BattleScreen.drawControls(g, true, true);
		g.setColor(oldColor);
    }
    
    /**
     * Uses the same layout as drawSellScreen for the buy lists and the forge list, with the taller
     * panel from a canvas height of 300. In MODE_DETAIL it lists the bag's items of the category
     * and puts the forge label before the category name; otherwise it lists the catalog with
     * prices and uses the buy label.
     */
    void drawItemDetail(Graphics g) {
        int width = canvas.getWidth();
        int oldColor = g.getColor();
        game.drawBackground(g);
        int h = 20;
        drawHeader(g);
        BattleScreen.drawGradient(g, 0, 15, canvas.getWidth(), h, 0, 0, 0, 200, 200, 200, 5, 2, true);
        drawItemGrid(g, 0, width, 15, h);
        int detailHeight = 45;
        if(canvas.getHeight() >= 300) {
            detailHeight = 60;
        }
        BattleScreen.drawGradient(g, 0, canvas.getHeight() - detailHeight, width, detailHeight, 0, 0, 0, 150, 150, 150, 5, 2, false);
        g.setColor(255, 255, 255);
        if(subState == 0) {
            String name = "";
            name = 
            state == MODE_DETAIL ? 
            "锻造 " + Item.getTypeName(typeIds[typeCursor]) : "买 " + Item.getTypeName(typeIds[typeCursor]);
            
            g.drawString(name, (canvas.getWidth() - GameScreen.font.stringWidth(name)) >> 1,
                canvas.getHeight() - GameScreen.font.getHeight() - ((detailHeight - GameScreen.font.getHeight()) >> 1), 0);
        } else {
            if(descLines == null){
                // For buying, the description comes from the catalog id with no item instance; for
                // forging, it comes from the owned item itself.
                int[] ids = Item.idsOf(typeIds[typeCursor]);
                String desc = "";
                if(state == MODE_DETAIL) {
                    // 检索道具
                    Vector list = game.itemsOfType(typeIds[typeCursor]);
                    Item item = (Item) list.elementAt(listIndex);
                    desc = Item.describe(item, item.id);
                } else {
                    desc = Item.describe(null, ids[listIndex]);
                }
                descLines = Util.wrapText(desc, width - 10, canvas);
                descScroll = 0;
                desc = null;
                ids = null;
            }
            int lineHeight = GameScreen.font.getHeight();
            
            if(descScroll > 0){
                Util.drawFrame(BattleScreen.canvas, 
                g, BattleScreen.sideArrowImage, 
                0 + BattleScreen.frameCounter / 4 % 2 * 2, 
                canvas.getHeight() - detailHeight + ((detailHeight - BattleScreen.sideArrowImage.getHeight()) >> 1), 8, 14, 0);
            }
            if(descScroll < descLines.length - 1){
                Util.drawFrame(BattleScreen.canvas, g, 
                BattleScreen.sideArrowImage, 
                width - 8 - BattleScreen.frameCounter / 4 % 2 * 2, 
                canvas.getHeight() - detailHeight + ((detailHeight - BattleScreen.sideArrowImage.getHeight()) >> 1), 8, 14, 1);
            }
            
            int visibleLines = (detailHeight - 3) / lineHeight;
            int offsetY = (detailHeight - 3) - (visibleLines * lineHeight);
            
            int textX = 5;
            int textY = canvas.getHeight() - detailHeight;
            for(int i = 0; i < visibleLines; i++){
                if(descScroll + i < descLines.length){
                    Util.drawText(
                    this.canvas, g, descLines[descScroll + i], textX + 5, 
                    textY + 3 + i * lineHeight + (offsetY >> 1), 0);
                }
            }
        }
        
        int listY = 15 + (h + 2);
        int listHeight = canvas.getHeight() - h - 4 - detailHeight - 15;
        
        BattleScreen.drawGradient(g, 0, listY, width, listHeight, 0, 0, 0, 150, 150, 150, 2, 2, false);
        
        int iconWidth = 16;
        int iconHeight = 16;
        if(state == MODE_DETAIL) {
            Vector vector = game.itemsOfType(
            typeIds[typeCursor]);
            drawItemList(g, vector, 5, 
            listY + 5, canvas.getWidth() - 10, listHeight - 10, listIndex, subState == 1, 
            iconWidth, iconHeight);
        } else {
            int[] ids = Item.idsOf(typeIds[typeCursor]);
            drawIdList(g, ids, 5, 
            listY + 5, canvas.getWidth() - 10, listHeight - 10, listIndex, subState == 1, 
            iconWidth, iconHeight);
        }
        BattleScreen.drawControls(g, true, true);
		g.setColor(oldColor);
    }
    
    /**
     * Drawing for MODE_LIST; it shares drawItemDetail with drawDetail.
     */
    void drawScreen(Graphics g) {
        drawItemDetail(g);
    }
    
    /**
     * Drawing for MODE_ITEM and MODE_DETAIL.
     */
    void drawDetail(Graphics g) {
        drawItemDetail(g);
    }
}
