import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Screen for party management, item use, skill learning and equipment menus. Digit key codes 50,
 * 52, 53, 54 and 56 are the MIDP number keys 2, 4, 5, 6 and 8, and each negative code is handled
 * alongside its digit key.
 */
public class BattleScreen implements Screen {

    static BattleScreen instance = null;
    static GameScreen canvas = null;
    static long gold2 = 0;

    int mode = 2;
    boolean dirty = false;

    static String message = null;
    static Vector cache = null;

    static int infoScroll = 0;
    static int infoPage = 0;
    int selectedIndex = 0;

    boolean active2 = false;
    static Random random = new Random();
    int scrollX = 0;
    static int frameCounter = 0;
    int maxLevel = 10;
    int cameraY = 10;
    int phase2 = 0;
    int scrollOffset = 0;
    static int screenState = 0;
    Image backImage = null;
    Image iconImage3 = null;
    String[] labels = null;
    boolean aligned = false;
    int count = 0;
    Unit[] creatures = new Unit[SIZE];
    Unit playerHero;
    Vector advisorIds = new Vector();
    Vector party = new Vector();
    static Vector history = new Vector();
    BattleState battle = null;
    CharacterScreen activeHandler = null;
    String[] contextItems = null;
    Unit hoveredEntity = null;
    int[] heightMap = null;
    Image overlay = null;
    int pendingState = 0;
    static int animFrame = 0;
    int newIndex = 0;
    Vector activeTasks = new Vector();
    Vector allItems = new Vector();
    static Image sharedImage = null;
    static boolean confirmed = false;
    int targetIndex = -1;
    Image[] frames2 = null;
    int[] frameData = null;
    static String buffer = "";
    String[] attrLines = null;
    int targetY;
    int counter = 0;
    Image extraImage = null;
    int itemIndex = 0;
    int rowCount = 10;
    int columns = 5;

    /**
     * Runs the chosen entry of the party context menu for the unit at selectedIndex. Every closing
     * branch resets infoScroll, infoPage and contextItems before popping.
     */
    void handleMenuSelect() //菜单选择  /菜单的选项
    {
        String option = contextItems[infoScroll];
        if (option.equals("状态属性")) {
            int currentIdx = selectedIndex;
            beginUnitMove((Unit) party.elementAt(currentIdx));
        } else if (option.equals("选中换位") || option.equals("选中")) {
            if (hoveredEntity == null) {
                hoveredEntity = ((Unit) party.elementAt(this.selectedIndex));
            } else {
                // Both units are taken out before either goes back in. Swapping in place would
                // shift indices after the first insert.
                Unit unitB = (Unit) party.elementAt(this.selectedIndex);
                int indexOfA = party.indexOf(hoveredEntity);
                int indexOfB = this.selectedIndex;
                party.removeElement(hoveredEntity);
                party.removeElement(unitB);
                // Worked swap: party [P,Q,R,S] with Q marked (1) and S selected (3). Removing both
                // gives [P,R], S goes in at 1 giving [P,S,R], then Q goes in at 3 giving
                // [P,S,R,Q]. The lower index is always filled first, so the higher one still lands
                // on the right slot.
                if (indexOfA < indexOfB) {
                    party.insertElementAt(unitB, indexOfA);
                    party.insertElementAt(hoveredEntity, indexOfB);
                } else {
                    // Here the marked unit sits after the selected one, so the selected slot
                    // (indexOfB) is the lower index and is filled first.
                    party.insertElementAt(hoveredEntity, indexOfB);
                    party.insertElementAt(unitB, indexOfA);
                }
                hoveredEntity = null;
            }
            infoScroll = 0;
            infoPage = 0;
            contextItems = null;
            popState();
        } else if (option.equals("炼化")) {
            // The last remaining unit can never be refined or discarded, so the party never
            // becomes empty here.
            if (party.size() <= 1) {
                queueScript("已经是您的最后一位战士，不能继续炼化", null);
            } else {
                Unit unitToDemon = (Unit) party.elementAt(this.selectedIndex);
                // Kinds 96 to 98 are protected from refining.
                if (unitToDemon.kind >= 96 && unitToDemon.kind <= 98) {
                    queueScript("主要角色，不能炼化", null);
                } else {
                    // Two-pass confirmation. The first call only shows the prompt. The action runs
                    // on a later call once confirmed is true, and the flag is cleared first so it
                    // covers a single action.
                    if (!confirmed) {
                        enterScene("把你的战士 " + cardLabel(unitToDemon, true)
                                + " 炼化成为道具或者金钱，有一定概率会失败，（炼化完毕自动保存）,是否继续？");
                    } else {
                        confirmed = false;
                        party.removeElement(unitToDemon);

                        infoScroll = 0;
                        infoPage = 0;
                        contextItems = null;
                        popState();
                        // The cursor steps back one so it stays inside the shorter list, never
                        // going below 0.
                        this.selectedIndex = this.selectedIndex - 1;
                        if (this.selectedIndex <= 0) {
                            this.selectedIndex = 0;
                        }
                        // One roll in three succeeds. Of the successes, two in three give gold and
                        // one in three gives an item. Overall that is 2/9 gold, 1/9 item and 2/3
                        // failure, and the unit is lost in every case.
                        if (Util.nextInt(random, 3) == 0) {
                            if (Util.nextInt(random, 3) != 0) {
                                // 金钱：等级的5倍，限定在10到1000之间
                                int money = unitToDemon.level * 5;
                                // Example: level 1 gives 5, raised to 10. Level 300 gives 1500,
                                // capped at 1000.
                                if (money > 1000) {
                                    money = 1000;
                                }
                                if (money < 10) {
                                    money = 10;
                                }
                                gold2 += money;
                                queueScript("炼化为 " + money + " 金币", null);
                            } else {
                                // The item is drawn from group 0, 7 or 9, with equal chance.
                                int[] pills = new int[]{0, 7, 9};
                                int bid = pills[Util.nextInt(random, pills.length)];
                                int[] otherItem = Item.group(bid);
                                // Starts from the last id of the group. It steps down one grade
                                // while the next lower grade is still above 2000, so it stops on
                                // the grade whose lower grade is at or below 2000.
                                int itemId = otherItem[otherItem.length - 1];
                                while (true) {
                                    int next = Item.lowerGrade(itemId, instance);
                                    if (next <= 2000) {
                                        break;
                                    }
                                    itemId = Item.lowerGrade(itemId, instance);
                                }
                                Item item = instance.createItem(itemId);
                                addItem(item);
                                queueScript("炼化获得 " + Item.nameOf(item, item.id, this), null);
                            }
                        } else {
                            queueScript("炼化失败", null);
                        }
                        // Saved after both outcomes. The unit was already removed, so a failed
                        // roll is stored too.
                        new ResultScreen(this, canvas).save(false);
                    }
                }
            }
        } else if (option.equals("抛弃")) {
            if (party.size() <= 1) {
                queueScript("已经是您的最后一位战士，不能继续抛弃", null);
            } else {
                Unit unitToRemove = (Unit) party.elementAt(this.selectedIndex);
                if (!confirmed) {
                    String nameStr = Unit.nameOf(unitToRemove.kind, this);
                    enterScene("是否确定抛弃 " + nameStr + "?");
                } else {
                    confirmed = false;
                    // The marked unit is cleared when it is discarded. Otherwise a later swap
                    // would look up a unit no longer in the party.
                    if (unitToRemove == hoveredEntity) {
                        hoveredEntity = null;
                    }
                    party.removeElement(unitToRemove);
                    infoScroll = 0;
                    infoPage = 0;
                    contextItems = null;
                    popState();
                    this.selectedIndex = this.selectedIndex - 1;
                    if (this.selectedIndex <= 0) {
                        this.selectedIndex = 0;
                    }
                    queueScript("已经抛弃", null);
                }
            }
        } else if (option.equals("取消")) {
            infoScroll = 0;
            infoPage = 0;
            contextItems = null;
            popState();
        } else if (option.equals("取消选中")) {
            hoveredEntity = null;
            infoScroll = 0;
            infoPage = 0;
            contextItems = null;
            popState();
        }
    }

    void onSlotKey(int key) {
        switch (key) {
            case -2:
            case 56:  //8
            {
                this.selectedIndex = this.selectedIndex + 1;
                // The cursor wraps over a fixed 192 slots, so heightMap must hold at least 192
                // entries.
                if (this.selectedIndex >= 192) {
                    this.selectedIndex = 0;
                }
                break;
            }
            case -1:
            case 50:  //2
            {
                this.selectedIndex = this.selectedIndex - 1;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 191;
                }
                break;
            }
            case -5:
            case -6:
            case 53:  //5
            {
                // Only slots with a nonzero heightMap value can be entered.
                if (this.heightMap[this.selectedIndex] != 0) {
                    enter(this.selectedIndex, (Figure) null);
                }
                break;
            }
            case -7: {
                this.selectedIndex = 0;
                popState();
                break;
            }
        }
    }

    void onMenuKey(int key) //菜单按键
    {
        // Every key except cancel is ignored while the party is empty, so elementAt is never
        // reached with no units.
        int count = this.party.size();
        switch (key) {
            case -5:
            case -6:
            case 53: //5
            {
                if (count <= 0) {
                    break;
                }
                switch (screenState) {
                    case 27:
                        openGiveMenu();
                        break;
                    case 28:
                        openItemMenu();
                        break;
                }
                break;
            }
            case -2:
            case 56: //8
            {
                if (count <= 0) {
                    break;
                }
                this.selectedIndex = this.selectedIndex + 1;
                if (this.selectedIndex >= count) {
                    this.selectedIndex = 0;
                }
                break;
            }
            case -1:
            case 50: //2
            {
                if (count <= 0) {
                    break;
                }
                this.selectedIndex = this.selectedIndex - 1;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = count - 1;
                }
                break;
            }
            case -7: {
                resetCursor();
                break;
            }
        }
    }

    void resetCursor() {
        this.selectedIndex = 0;
        popState();
    }

    boolean canUseItem(Unit unit, Item item) {
        // Id 8 with stock left passes before any unit check, so it is allowed even for a null or
        // dead unit.
        if (item.id == 8 && item.amount > 0) {
            return true;
        }
        if (unit == null || item == null) {
            return false;
        }
        if (!(unit.alive && item.amount > 0 && Item.isUsable(item.id, this))) {
            return false;
        }
        return true;
    }

    boolean canEquip(Unit unit, Item item) {
        if (unit == null || item == null) {
            return false;
        }
        if (!(unit.alive && item.amount > 0 && Item.isEquipment(item.id, this))) {
            return false;
        }
        // A unit weapon type of -1 accepts any weapon. Otherwise the item type must match exactly.
        if (Item.isWeapon(item.id, this) && Unit.weaponType(unit.kind, this) != -1 && Unit.weaponType(unit.kind, this) != Item.typeOf(item.id, this)) {
            return false;
        }
        return true;
    }

    void reset2() {
        frames2 = null;
        buffer = "";
        frameData = null;
        popState();
    }

    void openItemMenu() //打开道具菜单
    {
        // The state being left is recorded with an "@0" suffix before the menu changes
        // screenState.
        String state = String.valueOf(screenState);
        history.addElement(state + "@0");
        this.playerHero = (Unit) this.party.elementAt(this.selectedIndex);
        Item item = this.battle.current;
        Vector menus = new Vector();
        this.contextItems = null;
        infoScroll = 0;
        if (Item.isForgeable(item.id, this)) {
            menus.addElement("锻造装备");
        } else if (canUseItem(this.playerHero, item)) {
            menus.addElement("给予使用");
        }
        menus.addElement("状态属性");
        menus.addElement("取消");
        this.contextItems = new String[menus.size()];
        menus.copyInto(this.contextItems);
        menus.removeAllElements();
        // State 30 is the item submenu opened from 28. The equip submenu from 27 is state 29.
        screenState = 30;
    }

    void openGiveMenu() {
        String state = String.valueOf(screenState);
        history.addElement(state + "@0");
        this.playerHero = (Unit) this.party.elementAt(this.selectedIndex);
        Item item = this.battle.current;
        Vector menus = new Vector();
        this.contextItems = null;
        infoScroll = 0;
        if (canEquip(this.playerHero, item)) {
            menus.addElement("给予装备");
        }
        menus.addElement("状态属性");
        menus.addElement("取消");
        this.contextItems = new String[menus.size()];
        menus.copyInto(this.contextItems);
        menus.removeAllElements();
        screenState = 29;
    }

    void onSubMenuKey(int key) {
        switch (key) {
            case -5:
            case -6:
            case 53: //5确定
                confirmMenuChoice();
                break;
            case 50: //2
            case -1:
                infoScroll--;
                if (infoScroll < 0) {
                    // The option cursor wraps over contextItems, which must be non-null while this
                    // state is active.
                    infoScroll = this.contextItems.length - 1;
                }
                break;
            case -2:
            case 56: //8
                infoScroll++;
                if (infoScroll >= this.contextItems.length) {
                    infoScroll = 0;
                }
                break;
            case -7: //取消
                closeMenu();
                break;
        }
    }

    boolean isReadyToEvolve(Unit unit) {
        // Needs stage 0 and level 29 or more. Kinds where kind+1 is a multiple of 3 (2, 5, 8, …)
        // never qualify, while kinds 0, 1, 3, 4 can.
        if (unit.stage == 0 && (unit.kind + 1) % 3 != 0 && unit.level >= 29) {
            return true;
        }
        return false;
    }

    void learnSkill(int id) {
        // Skill items map to skill indices by subtracting typeSpan*9 from the item id.
        if (Unit.hasSkill(this.playerHero, id - Item.typeSpan * 9)) {
            queueScript("已有此技能！", null);
        } else if (playerHero.skillCount == 6) {
            openOptions();
            queueScript("特技已满，请选择替换", null);
        } else {
            int idx1 = id - Item.typeSpan * 9;
            String msg = "";
            if (Unit.addSkill(this.playerHero, idx1, 1)) {
                msg = cardLabel(this.playerHero, true) + " 已经学会 " + SkillInfo.nameOf(idx1, this);
                // After the item is used up, an empty type list returns to page 0. Otherwise the
                // cursor moves back one, not below 0, so it stays on an existing entry.
                if (expireEntry(this.battle.current)) {
                    int c = itemsOfType(Item.typeOf(this.battle.current.id, this)).size();
                    if (c <= 0) {
                        this.battle.refresh();
                        this.battle.page = 0;
                        this.battle.cursor = 0;
                        this.battle.selection = null;
                    } else {
                        this.battle.cursor--;
                        if (this.battle.cursor < 0) {
                            this.battle.cursor = 0;
                        }
                        this.battle.refresh();
                    }
                }
            } else {
                msg = "已经拥有此特技";
            }
            closeMenu();
            resetCursor();
            queueScript(msg, null);
        }
    }

    void confirmMenuChoice() {
        String option = this.contextItems[infoScroll];
        if (option.equals("状态属性")) {
            beginUnitMove(this.playerHero);
        } else if (option.equals("取消")) {
            closeMenu();
        } else if (option.equals("给予使用")) {
            Item item = this.battle.current;
            int id = item.id;
            if (!confirmed) {
                int skillId = Item.typeOf(id, this);
                String nameStr = Item.nameOf(this.battle.current, this.battle.current.id, this);
                if (skillId == 9) {
                    enterScene("是否确定让 " + instance.cardLabel(this.playerHero, true) + " 学习 " + nameStr + " ?");
                } else {
                    enterScene("是否确定对 " + instance.cardLabel(this.playerHero, true) + " 使用 " + nameStr + " ?");
                }
            } else {
                confirmed = false;
                int itemId = this.battle.current.id;
                if (Item.typeOf(itemId, this) == 9) //学习技能
                {
                    // Units with 2 to 5 skills that are not skillLocked and lack this skill go
                    // through the shop's full-grid path. Every other case learns directly.
                    if (this.playerHero.skillCount >= 2 && this.playerHero.skillCount < 6) {
                        if (!this.playerHero.skillLocked) {
                            int idx1 = itemId - Item.typeSpan * 9;
                            if (!Unit.hasSkill(this.playerHero, idx1)) {
                                new GameShopMenu().showSkillGridFull();
                            } else {
                                this.learnSkill(itemId);
                            }
                        } else {
                            this.learnSkill(itemId);
                        }
                    } else {
                        this.learnSkill(itemId);
                    }
                } else {
                    // Non-skill items take effect first and are consumed afterwards.
                    Item.useOn(this.battle.current, this, this.playerHero);
                    if (expireEntry(this.battle.current)) {
                        int c = itemsOfType(Item.typeOf(this.battle.current.id, this)).size();
                        if (c <= 0) {
                            this.battle.refresh();
                            this.battle.page = 0;
                            this.battle.cursor = 0;
                            this.battle.selection = null;
                        } else {
                            this.battle.cursor--;
                            if (this.battle.cursor < 0) {
                                this.battle.cursor = 0;
                            }
                            this.battle.refresh();
                        }
                    }
                    closeMenu();
                    resetCursor();
                }
            }
        } else if (option.equals("给予装备")) {
            int x = 0;
            Item item = this.battle.current;
            Item item1 = null;
            int eid = Item.typeOf(item.id, this);
            if (Item.isWeapon(item.id, this)) {
                item1 = this.playerHero.weapon;
            } else {
                // Weapons always go in the weapon slot. Other gear uses the slot slotOf picks for
                // its type.
                x = Unit.slotOf(this.playerHero, eid);
                item1 = this.playerHero.equipment[x];
            }
            String nameStr = Item.nameOf(item, item.id, this);
            String msgStr = "是否确定 为 " + cardLabel(this.playerHero, true) + " 装备 " + nameStr + " ?";
            // The warning is appended only when the target slot already holds an item.
            if (item1 != null) {
                msgStr = msgStr + " 将替换原先已有装备";
            }
            if (!confirmed) {
                enterScene(msgStr);
            } else {
                // The selection is dropped and the count is taken after equipping, so the list
                // reflects the item just given.
                this.battle.selection = null;
                confirmed = false;
                equipItem(this.playerHero, this.battle.current);
                int c = itemsOfType(Item.typeOf(this.battle.current.id, this)).size();
                closeMenu();
                resetCursor();
                if (c <= 0) {
                    this.battle.refresh();
                    this.battle.page = 0;
                    this.battle.cursor = 0;
                    this.battle.selection = null;
                } else {
                    this.battle.cursor--;
                    if (this.battle.cursor < 0) {
                        this.battle.cursor = 0;
                    }
                    this.battle.refresh();
                }
                queueScript("已经装备完毕", null);
            }
        }
    }

    void closeMenu() {
        popState();
        this.contextItems = null;
        this.playerHero = null;
    }

    void onKeyClear(int key) //消除按键
    {
        switch (key) {
            case -5:
            case -6:
            case 53:  //5
            case -7:
                // Confirm or cancel dismisses the message.
                message = null;
                break;
        }
    }

    void onActionKey(int key) //动作按键
    {
        switch (key) {
            case -5:
            case -6:
            case 53:  //5
            {
                // Pages wrap over 0 to 4. Page 2 opens state 107 and page 3 opens 106, so the
                // order differs from the numbering.
                switch (infoPage) {
                    case 0:
                        resetState();
                        break;
                    case 1:
                        switchToState(105);
                        break;
                    case 2:
                        switchToState(107);
                        break;
                    case 3:
                        switchToState(106);
                        break;
                    case 4:
                        popState();
                        break;
                }
                break;
            }
            case -1:
            case 50: //2
            {
                infoPage--;
                if (infoPage < 0) {
                    infoPage = 4;
                }
                break;
            }
            case -2:
            case 56:  //8
            {
                infoPage++;
                if (infoPage > 4) {
                    infoPage = 0;
                }
                break;
            }
            case -7:
                popState();
                break;
        }
    }

    /**
     * 105 keeps effect ids 100 to 117, 106 keeps 200 to 232 and 107 keeps 300 to 307. Any other
     * type returns an empty vector.
     */
    Vector filterSkills(int skillType) //分组
    {
        int count = this.allItems.size();
        Vector v = new Vector();
        for (int i = 0; i < count; i++) {
            Effect effect = (Effect) this.allItems.elementAt(i);
            switch (skillType) {
                case 105: {
                    if (effect.id >= 100 && effect.id <= 117) {
                        v.addElement(effect);
                    }
                    break;
                }
                case 106: {
                    if (effect.id >= 200 && effect.id <= 232) {
                        v.addElement(effect);
                    }
                    break;
                }
                case 107: {
                    if (effect.id >= 300 && effect.id <= 307) {
                        v.addElement(effect);
                    }
                    break;
                }
            }
        }
        return v;
    }

    void onListKey(int key) {
        int count = 0;
        Vector v = null;
        // State 39 lists activeTasks directly. Any other state is filtered from allItems by
        // screenState, so only 105 to 107 give entries.
        if (screenState == 39) {
            count = this.activeTasks.size();
        } else {
            v = filterSkills(screenState);
            count = v.size();
        }
        switch (key) {
            case -5:
            case -6:
            case 53:  //5
            {
                int skillId = 0;
                if (count == 0) {
                    // An empty list ignores confirm, so elementAt is never called on it.
                    return;
                }
                if (screenState == 39) {
                    Effect effect = (Effect) this.activeTasks.elementAt(infoScroll);
                    skillId = effect.id;
                } else {
                    Effect effect = (Effect) v.elementAt(infoScroll);
                    skillId = effect.id;
                    v.removeAllElements();
                }
                switchState(skillId);
                break;
            }
            case -1:
            case 50: //2
            {
                infoScroll = infoScroll - 1;
                if (infoScroll < 0) {
                    infoScroll = count - 1;
                }
                break;
            }
            case -2:
            case 56: //8
            {
                infoScroll = infoScroll + 1;
                if (infoScroll >= count) {
                    infoScroll = 0;
                }
                break;
            }
            case -7:
                popState();
                break;
        }
    }

    void onSelectorKey(int key) //选择按键
    {
        switch (key) {
            case -3:
            case 52: //4
            {
                // Left and right wrap over CharacterScreen.listItems. Confirm and cancel both just
                // pop.
                CharacterScreen.listIndex = CharacterScreen.listIndex - 1;
                if (CharacterScreen.listIndex < 0) {
                    CharacterScreen.listIndex = CharacterScreen.listItems.length - 1;
                }
                break;
            }
            case -4:
            case 54: //6
            {
                CharacterScreen.listIndex = CharacterScreen.listIndex + 1;
                if (CharacterScreen.listIndex >= CharacterScreen.listItems.length) {
                    CharacterScreen.listIndex = 0;
                }
                break;
            }
            case -5:
            case -6:
            case 53: //5确定
            case -7:
                popState();
                break;
        }
    }

    void onReplaceKey(int key) //原有替换
    {
        switch (key) {
            case -5:
            case -6:
            case 53: //5确定
            {
                // infoPage doubles as the index of the skill slot being replaced. Its range is 0
                // to skillCount-1.
                int oldId = this.playerHero.skills[infoPage][0];
                int newId = this.battle.current.id - Item.typeSpan * 9;
                if (!confirmed) {
                    enterScene("是否确定将 " + cardLabel(this.playerHero, true) + " 的特技 " + SkillInfo.nameOf(
                            oldId, this) + " 替换成 " + SkillInfo.nameOf(newId, this));
                } else {
                    confirmed = false;
                    // The slot takes the new skill id, and its two other fields restart at 1 and
                    // 0.
                    this.playerHero.skills[infoPage][0] = newId;
                    this.playerHero.skills[infoPage][1] = 1;
                    this.playerHero.skills[infoPage][2] = 0;
                    // Three pops, the same as cancel, so confirming and backing out return to the
                    // same screen.
                    popState();
                    popState();
                    popState();
                    if (expireEntry(this.battle.current)) {
                        int c = itemsOfType(Item.typeOf(this.battle.current.id, this)).size();
                        if (c <= 0) {
                            this.battle.refresh();
                            this.battle.page = 0;
                            this.battle.cursor = 0;
                            this.battle.selection = null;
                        } else {
                            this.battle.cursor--;
                            if (this.battle.cursor < 0) {
                                this.battle.cursor = 0;
                            }
                            this.battle.refresh();
                        }
                    }
                    queueScript("替换完成", null);
                }
                break;
            }
            case -1:
            case 50: //2
            {
                infoPage = infoPage - 1;
                if (infoPage < 0) {
                    infoPage = this.playerHero.skillCount - 1;
                }
                break;
            }
            case -2:
            case 56: //8
            {
                infoPage = infoPage + 1;
                if (infoPage >= this.playerHero.skillCount) {
                    infoPage = 0;
                }
                break;
            }
            case -7: {
                popState();
                popState();
                popState();
                break;
            }
        }
    }

    void onActivate(int key) {
        returnToMap();
    }

    void onBackKey(int key) {
        // The first back press collapses to one column and the next restores the scene. finishTurn
        // runs in both cases.
        if (columns > 1) {
            columns = 1;
        } else {
            restoreScene();
        }
        finishTurn(key);
    }

    void onPageKey(int key) {
        int count = this.advisorIds.size();
        switch (key) {
            case -2:
            case 56: //8
            {
                // Paging stops at either end with no wrap-around. Only a real page change drops
                // attrLines and backImage, letting the old page's image be collected.
                infoPage = infoPage + 1;
                if (infoPage >= count) {
                    infoPage--;
                    break;
                }
                this.attrLines = null;
                this.backImage = null;
                System.gc();
                break;
            }
            case -1:
            case 50: //2
            {
                infoPage = infoPage - 1;
                if (infoPage < 0) {
                    infoPage++;
                    break;
                }
                this.attrLines = null;
                this.backImage = null;
                System.gc();
                break;
            }
            case -7: {
                this.attrLines = null;
                this.backImage = null;
                System.gc();
                popState();
                break;
            }
        }
    }
}
