import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen implements Screen {
    static boolean[] sceneCleared;
    static BattleScreen instance = null;
    static GameScreen canvas = null;

    public static int highlightLimit = 5;
    static long gold2 = 0;
    static int difficulty = 0;
    boolean dirty = false;
    boolean dialogOpen = false;
    Animation overlay2;
    int cellSize = 16;
    static Random random = new Random();
    static int heroWidth = 8;
    static int heroHeight = 9;
    int scrollX = 0;
    int scrollY = 0;
    static int animFrame = 0;
    int pageSize = 10;
    int cursor = 0;
    int tickCount = 0;
    int listLength;
    static int screenState = 0;
    static Image backgroundImage = null;
    static Image frameImage = null;
    Image mapImage = null;
    int[] slotValues = new int[maxSlots];
    String[] menuItems = null;
    Animation sprite = null;
    Unit selectedUnit = null;
    MenuPanel menuPanel = null;
    int[] completion = null;
    Vector routes = null;
    static Figure activeUnit = null;
    BattleUnit mapData = null;
    Vector activeTasks = new Vector();
    Vector allItems = new Vector();
    Vector boardList = new Vector();
    String clickedKeys = "";
    Vector extraList = new Vector();
    Vector dialogLog = new Vector();
    Vector pairKeys = new Vector();
    static int stage = 1;
    static int gold = 0;
    boolean busy = false;
    Vector allyMaps = new Vector();
    int selectedIndex = -1;
    static Image cursorImage = null;
    int phase2;
    int cursorPos;
    /**
     * These initializers read canvas, so the static canvas must be set before any BattleScreen is
     * constructed.
     */
    int lineHeight = canvas.getHeight();
    String[] helpLines = null;
    int textWidth = canvas.getWidth() - 10;
    Animation animationPanel = null;
    int animationCount;
    int animationFrame;
    int hoverIndex;
    int targetY;
    Animation bgSprite2;
    Obstacle[] obstacles = null;
    int waitTicks = 0;
    boolean showHud = true;
    int menuIndex = 0;
    int moveSpeed = 5;

    boolean containsHero(int unitId) {
        int size = party.size();
        for (int i = 0; i < size; i++) {
            Unit unit = (Unit) party.elementAt(i);
            if (unit.id == unitId) {
                return true;
            }
        }
        return false;
    }

    void checkMinGold(Actor2 command) {
        int threshold = command.value;
        int codeA = command.codeA;
        int codeB = command.codeB;
        Actor2 replacement = null;

        // This branch reads the int gold; checkGold reads the long gold2, and the two are separate
        // balances.
        if (gold >= threshold) {
            replacement = new Actor2(37, codeA);
        } else {
            replacement = new Actor2(37, codeB);
        }
        // The current command's callback is cleared before setPath, so the script continues at the
        // target chosen here.
        clearCallback(command);
        setPath(replacement);
    }

    void checkMapProgress(Actor2 command) {
        int threshold = command.value;
        int codeA = command.codeA;
        int codeB = command.codeB;
        Actor2 replacement = null;

        // Integer percentage of completed map cells. For example, 96 of the 192 cells allocated by
        // resetMap gives 96*100/192 = 50. completion must be allocated with a non-zero length
        // before this runs.
        if (countCompleted() * 100 / completion.length >= threshold) {
            replacement = new Actor2(37, codeA);
        } else {
            replacement = new Actor2(37, codeB);
        }
        clearCallback(command);
        setPath(replacement);
    }

    void checkGold(Actor2 command) {
        int threshold = command.value;
        int codeA = command.codeA;
        int codeB = command.codeB;
        Actor2 replacement = null;

        if (gold2 >= (long) threshold) {
            replacement = new Actor2(37, codeA);
        } else {
            replacement = new Actor2(37, codeB);
        }

        clearCallback(command);
        setPath(replacement);
    }

    void checkSceneCleared(Actor2 command) {
        int index = command.value;
        int codeA = command.codeA;
        int codeB = command.codeB;
        Actor2 replacement = null;

        // Branches on hasUnitAtLevel(index); the sceneCleared array is not read here.
        if (hasUnitAtLevel(index)) {
            replacement = new Actor2(37, codeA);
        } else {
            replacement = new Actor2(37, codeB);
        }

        clearCallback(command);
        setPath(replacement);
    }

    /**
     * Checks every id against its required count and returns true only if all are met. Ordinary
     * items are stored one entry per copy, so matching entries are counted. Key items, and items
     * whose type name contains "任务道具", are one stacked entry whose count field holds the quantity.
     * A requirement is only marked met once a matching entry is seen, so even a count of zero
     * needs one entry present.
     */
    boolean hasEnoughItems(int[] itemIds, int[] counts) {
        boolean[] satisfied = new boolean[itemIds.length];
        for (int i = 0; i < satisfied.length; i++) {
            satisfied[i] = false;
        }

        for (int i = 0; i < itemIds.length; i++) {
            int id = itemIds[i];
            int type = Item.typeOf(id, this);
            Vector items = null;
            items = itemsOf(type);

            int cnt = 0;
            int size = items.size();
            for (int j = 0; j < size; j++) {
                Item item = (Item) items.elementAt(j);
                if (item.itemId == id) {
                    // Stacked entries stop the scan at the first match; the break means a second
                    // entry with the same id is never added in.
                    if (!Item.isKeyItem(item.itemId, instance) && Item.nameOf(Item.typeOf(id, this)).indexOf("任务道具") == -1) {
                        cnt++;
                        if (cnt >= counts[i]) {
                            satisfied[i] = true;
                        }
                        continue;
                    } else {
                        if (item.count >= counts[i]) {
                            satisfied[i] = true;
                        }
                        break;
                    }
                }
            }
            items = null;
        }

        for (int i = 0; i < satisfied.length; i++) {
            if (!satisfied[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Single-id version of hasEnoughItems with the same split between per-copy entries and stacked
     * entries. It stops as soon as the count is reached.
     */
    boolean hasItemCount(int itemId, int count) {
        boolean enough = false;
        int type = Item.typeOf(itemId, this);
        Vector items = null;
        items = itemsOf(type);

        int cnt = 0;
        int size = items.size();
        for (int j = 0; j < size; j++) {
            Item item = (Item) items.elementAt(j);
            if (item.itemId == itemId) {
                if (!Item.isKeyItem(item.itemId, instance) && Item.nameOf(Item.typeOf(itemId, this)).indexOf("任务道具") == -1) {
                    cnt++;
                    if (cnt >= count) {
                        enough = true;
                        break;
                    }
                    continue;
                } else {
                    if (item.count >= count) {
                        enough = true;
                    }
                    break;
                }
            }
        }
        items = null;
        return enough;
    }

    void startBattle(Actor2 command) {
        int winCode = command.codeA;
        int loseCode = command.codeB;
        Figure battleActor = null;
        battleActor = command;
        // The win and lose codes are kept in phase2 and cursorPos, and the command is kept in
        // activeUnit, for use after the status prompt.
        phase2 = winCode;
        cursorPos = loseCode;
        activeUnit = battleActor;
        new GameShopMenu().showStatusPrompt(this);
    }

    void queueChoice(int leftTarget, int rightTarget, Figure actor, boolean goLeft) {
        Actor2 next = null;
        if (goLeft) {
            next = new Actor2(37, leftTarget);
        } else {
            next = new Actor2(37, rightTarget);
        }
        clearCallback(actor);
        setPath(next);
    }

    void checkTotalAttack(Actor2 command) {
        int threshold = command.value;
        int yesTarget = command.codeA;
        int noTarget = command.codeB;
        Vector heroList = null;
        heroList = party;
        // Adds up level across the whole party, reserves or not, and compares the sum with
        // threshold.
        int total = 0;
        int size = heroList.size();
        for (int i = 0; i < size; i++) {
            Unit hero = (Unit) heroList.elementAt(i);
            total += hero.level;
        }
        heroList = null;
        Actor2 replacement = null;
        if (total >= threshold) {
            replacement = new Actor2(37, yesTarget);
        } else {
            replacement = new Actor2(37, noTarget);
        }
        clearCallback(command);
        setPath(replacement);
    }

    void checkTeamSize(Actor2 command) {
        int threshold = command.value;
        int yesTarget = command.codeA;
        int noTarget = command.codeB;
        Actor2 replacement = null;
        if (party.size() >= threshold) {
            replacement = new Actor2(37, yesTarget);
        } else {
            replacement = new Actor2(37, noTarget);
        }
        clearCallback(command);
        setPath(replacement);
    }

    void removeItems(Actor2 command) {
        int[] itemIds = command.ids;
        int[] counts = command.counts;
        
        // Stacked entries are decremented and dropped once their count reaches zero or below.
        // Per-copy items lose one entry per unit through removeFirstById.
        for (int i = 0; i < itemIds.length; i++) {
            int id = itemIds[i];
            Vector items;
            items = itemsOf(Item.typeOf(id, this));
            int type = Item.typeOf(id, this);
            if (Item.isKeyItem(id, instance) || Item.nameOf(type).indexOf("任务道具") != -1) {
                Item item = findById(itemsOf(type), id);
                if (item != null) {
                    item.count -= counts[i];
                    if (item.count <= 0) {
                        itemsOf(type).removeElement(item);
                    }
                }
            } else {
                for (int j = 0; j < counts[i]; j++) {
                    removeFirstById(items, id);
                }
            }
            items = null;
        }

        clearCallback(command);
        advance();
    }

    void checkItems(Actor2 command) {
        int[] itemIds = command.ids;
        int[] counts = command.counts;
        int codeA = command.codeA;
        int codeB = command.codeB;
        Actor2 replacement = null;

        if (hasEnoughItems(itemIds, counts)) {
            replacement = new Actor2(37, codeA);
        } else {
            replacement = new Actor2(37, codeB);
        }
        clearCallback(command);
        setPath(replacement);
    }

    /**
     * Uses a different field layout from the other checks: codeA and codeB are the item id and
     * count, and codeC and codeD are the two branch targets.
     */
    void checkItemCount(Actor2 command) {
        int itemId = command.codeA;
        int count = command.codeB;
        int yesTarget = command.codeC;
        int noTarget = command.codeD;
        Actor2 replacement = null;

        if (hasItemCount(itemId, count)) {
            replacement = new Actor2(37, yesTarget);
        } else {
            replacement = new Actor2(37, noTarget);
        }
        clearCallback(command);
        setPath(replacement);
    }

    void checkHasItem(Actor2 command) {
        int itemId = command.value;
        int codeA = command.codeA;
        int codeB = command.codeB;
        Actor2 replacement = null;

        if (hasItemCount(itemId, 1)) {
            replacement = new Actor2(37, codeA);
        } else {
            replacement = new Actor2(37, codeB);
        }
        clearCallback(command);
        setPath(replacement);
    }

    void checkHeroInParty(Actor2 command) {
        int unitId = command.value;
        int codeA = command.codeA;
        int codeB = command.codeB;
        Actor2 replacement = null;

        if (containsHero(unitId)) {
            replacement = new Actor2(37, codeA);
        } else {
            replacement = new Actor2(37, codeB);
        }
        clearCallback(command);
        setPath(replacement);
    }

    int removeMember(int id) {
        Vector heroes = null;
        heroes = party;
        
        int size = heroes.size();
        // A party of one or fewer is left untouched and 0 is returned.
        if (size <= 1) {
            heroes = null;
            return 0;
        }
        
        // An id of -1 removes a random member and returns that member's id, so the caller can name
        // who left. Removal by a given id always returns 0.
        if (id == -1) {
            int idx = Util.randomIndex(random, size);
            Unit unit = (Unit) heroes.elementAt(idx);
            heroes.removeElementAt(idx);
            int removedId = unit.id;
            unit = null;
            heroes = null;
            return removedId;
        }
        
        int idx = 0;
        for (idx = 0; idx < size; idx++) {
            Unit unit = (Unit) heroes.elementAt(idx);
            if (unit.id == id) {
                break;
            }
            unit = null;
        }
        heroes.removeElementAt(idx);
        heroes = null;
        return 0;
    }

    void loseGold(Actor2 command) {
        int amount = command.value;
        gold2 -= (long) amount;
        // The balance is clamped at zero, so losing more than is held leaves 0, not a negative
        // value.
        if (gold2 < 0) {
            gold2 = 0;
        }
        clearCallback(command);
        MessageEvent text = new MessageEvent(5, new StringBuffer().append("失去").append(amount).append("金币").toString(), null);
        queueScript(text.text, text);
        text = null;
    }

    void removeItem(int id) {
        int type = Item.typeOf(id, this);
        Vector items = null;
        items = itemsOf(type);
        int size = items.size();
        int idx = 0;
        for (idx = 0; idx < size; idx++) {
            Item item = (Item) items.elementAt(idx);
            if (item.itemId == id) {
                break;
            }
            item = null;
        }
        items.removeElementAt(idx);
        items = null;
    }

    void loseItem(Actor2 command) {
        int id = command.value;
        removeItem(id);
        clearCallback(command);
        MessageEvent text = new MessageEvent(5, new StringBuffer().append("失去 ").append(Item.describe(null, id, this)).toString(), null);
        queueScript(text.text, text);
        text = null;
    }

    void boostTeamExp(Actor2 command) {
        int amount = command.value;
        Vector heroes = null;
        heroes = party;
        
        int size = heroes.size();
        int idx = 0;
        // Only reserve heroes receive the experience, and at most highlightLimit of them.
        // Non-reserve heroes step idx forward but undo the i increment, so they never use up a
        // slot. For example, with party [reserve, other, reserve] and a limit of 5, all three are
        // scanned and two gain exp.
        for (int i = 0; i < BattleScreen.highlightLimit && idx < size; i++) {
            Unit hero = (Unit) heroes.elementAt(idx);
            // The cache is cleared for every hero scanned, whether or not that hero gains exp.
            hero.cache = null;
            if (isReserve(hero)) {
                idx++;
                hero.exp += amount;
            } else {
                i--;
                idx++;
            }
            hero = null;
        }
        
        clearCallback(command);
        MessageEvent text = new MessageEvent(5, new StringBuffer().append("参战队员各增加经验！").append(amount).toString(), null);
        queueScript(text.text, text);
        text = null;
    }

    /**
     * Advisor ids are stored as decimal strings and parsed back with Integer.parseInt whenever
     * they are compared.
     */
    Vector advisorIds = new Vector();

    void leaveAdvisor(Actor2 command) {
        int id = command.value;
        boolean found = false;
        int size = advisorIds.size();
        for (int i = 0; i < size; i++) {
            int advisorId = Integer.parseInt((String) advisorIds.elementAt(i));
            if (advisorId == id) {
                found = true;
                advisorIds.removeElementAt(i);
                break;
            }
        }
        
        // The message is queued only when the id was not in the list. A successful removal
        // advances without any message.
        if (!found) {
            clearCallback(command);
            MessageEvent text = new MessageEvent(5, new StringBuffer().append("智囊团 ").append(TextUtil.nameOf(id)).append(" 已经离开！").toString(), null);
            queueScript(text.text, text);
            text = null;
        } else {
        	clearCallback(command);
            advance();
        }
    }

    void joinAdvisor(Actor2 command) {
        int id = command.value;
        boolean found = false;
        int size = advisorIds.size();
        for (int i = 0; i < size; i++) {
            int advisorId = Integer.parseInt((String) advisorIds.elementAt(i));
            if (advisorId == id) {
                found = true;
                break;
            }
        }
        
        // A duplicate join advances without adding anything, so each id appears at most once in
        // advisorIds.
        if (!found) {
            advisorIds.addElement(new StringBuffer().append(id).toString());
            clearCallback(command);
            MessageEvent text = new MessageEvent(5, new StringBuffer().append("智囊团 ").append(TextUtil.nameOf(id)).append(" 加入！").toString(), null);
            queueScript(text.text, text);
            text = null;
        } else {
        	clearCallback(command);
            advance();
        }
    }

    void leaveTeam(Actor2 command) {
        int id = command.value;
        int removedId = removeMember(id);
        // Only the random case needs the id returned by removeMember; otherwise the requested id
        // is used for the message.
        if (id == -1) {
            id = removedId;
        }
        clearCallback(command);
        MessageEvent text = new MessageEvent(5, new StringBuffer().append(Unit.nameOf(id, this)).append("离开队伍").toString(), null);
        queueScript(text.text, text);
        text = null;
    }

    void unlockHero(Actor2 command) {
        int code = command.value;
        Effect item = null;
        // findItemById must return an effect for this code; the result is dereferenced without a
        // check.
        item = findItemById(code);
        item.consumed = true;
        clearCallback(command);
        advance();
    }

    static int score = 0;

    /**
     * activeTasks is searched first, then allItems. Only the first match is removed, and both
     * lists are expected to hold only Effect objects.
     */
    void removeEffect(int effectId) {
        int size = activeTasks.size();
        Effect effect = null;
        for (int i = 0; i < size; i++) {
            Object next = activeTasks.elementAt(i);
            effect = (Effect) next;
            if (effect.id == effectId) {
                activeTasks.removeElement(effect);
                effect = null;
                return;
            }
            next = null;
        }
        
        size = allItems.size();
        for (int i = 0; i < size; i++) {
            Object next = allItems.elementAt(i);
            effect = (Effect) next;
            if (effect.id == effectId) {
                allItems.removeElement(effect);
                effect = null;
                return;
            }
            next = null;
        }
    }

    void removeEffectCommand(Actor2 command) {
        int id = command.value;
        removeEffect(id);
        clearCallback(command);
        advance();
    }

    void clearTeam(Figure command) {
        party.removeAllElements();
        clearCallback(command);
        advance();
    }

    void resetMap(Figure command) {
        completion = null;
        // The 192-entry size is also the denominator used by checkMapProgress.
        completion = new int[192];
        clearCallback(command);
        advance();
    }

    void resetBoard(Figure command) {
        clearItems();
        clearCallback(command);
        advance();
    }

    void wrapText(String text) {
        // Remember the current state so it can be restored later
        String tag = new StringBuffer().append(screenState).append("@").append(0).toString();
        history.addElement(tag);
        tag = null;
        
        screenState = 91;
        helpLines = Util.wrapLines(text, textWidth, canvas);
        lineHeight = canvas.getHeight();
    }

    void endScene() {
        // While a script command is active, finishing the scene resumes the script; otherwise the
        // pushed history entry is popped. startAnimation and wrapText set up one side of this pair
        // or the other.
        if (activeUnit != null) {
            clearCallback(activeUnit);
            advance();
        } else {
            popState();
        }
        // The animation is released before the reference is dropped.
        if (bgSprite2 != null) {
            Animation.release(bgSprite2);
        }
        bgSprite2 = null;
        obstacles = null;
    }

    void returnToMap() {
        popState();
        helpLines = null;
        if (activeUnit != null) {
            clearCallback(activeUnit);
            advance();
        }
    }

    void startDialog(MessageEvent event) {
        String text = event.text;
        activeUnit = event;
        wrapText(text);
    }

    void resetState(Figure command) {
        activeTasks.removeAllElements();
        allItems.removeAllElements();
        clickedKeys = "";
        extraList.removeAllElements();
        boardList.removeAllElements();
        pairKeys.removeAllElements();
        dialogLog.removeAllElements();
        advisorIds.removeAllElements();
        // Every list of script state is cleared and difficulty is raised by one; the party and
        // both gold values are kept.
        difficulty++;
        clearCallback(command);
        advance();
    }

    // Parses "a&b,c&d,..." into pairs of ints
    void parseRequirements(int index, String expression) {
        int[][] requirements = null;
        // A null or empty expression leaves the slot's ranges set to null. For example, "3&5,7&2"
        // becomes {{3,5},{7,2}}. Every pair must contain '&'.
        if (expression != null && !expression.equals("")) {
            Vector pairs = new Vector();
            int start = 0;
            int cut = 0;
            for (cut = expression.indexOf(",", start); cut != -1; cut = expression.indexOf(",", start)) {
                String pair = expression.substring(start, cut);
                int[] entry = new int[2];
                int split = pair.indexOf("&", 0);
                entry[0] = Integer.parseInt(pair.substring(0, split));
                entry[1] = Integer.parseInt(pair.substring(split + 1, pair.length()));
                pairs.addElement(entry);
                entry = null;
                pair = null;
                start = cut + 1;
            }
            // The loop only ends with cut at -1, so the text after the last comma is always parsed
            // as the final pair.
            if (cut == -1) {
                String pair = expression.substring(start, expression.length());
                int[] entry = new int[2];
                int split = pair.indexOf("&", 0);
                entry[0] = Integer.parseInt(pair.substring(0, split));
                entry[1] = Integer.parseInt(pair.substring(split + 1, pair.length()));
                pairs.addElement(entry);
                entry = null;
                pair = null;
            }
            int count = pairs.size();
            if (count > 0) {
                requirements = new int[count][2];
                for (int i = 0; i < count; i++) {
                    int[] entry = (int[]) pairs.elementAt(i);
                    requirements[i] = entry;
                    entry = null;
                }
            }
        }
        Unit.slots[index].ranges = requirements;
        requirements = null;
    }

    void addReport(MessageEvent event) {
        int index = event.id;
        String report = event.text;

        // The log entry has the form "index*text". The same text is then parsed as this slot's
        // requirement list, so it must follow the a&b,c&d format.
        String entry = new StringBuffer().append(index).append("*").append(report).toString();
        dialogLog.addElement(entry);
        parseRequirements(index, report);
        clearCallback(event);
        advance();
    }

    void showDialogText(MessageEvent event) {
        Actor target = event.actor;
        String text = event.text;
        int actorId = target.actorId;
        setSkillText(actorId, text);
        clearCallback(event);
        advance();
    }

    void applyDialogTarget(Actor2 command) {
        int value = command.value;
        Actor target = command.actor;
        int actorId = target.actorId;
        setSkillIndex(actorId, value);
        target = null;
        clearCallback(command);
        advance();
    }

    void showFloatingText(MessageEvent event) {
        String text = event.text;
        String font = event.subtitle;
        int animId = event.id;
        showTextEffect(text, font, animId, 0xE36426, 0xFFFFFF, event);
    }

    Vector party = new Vector();
    int count2 = 0;
    static Vector history = new Vector();

    void removeStagePoint(Actor2 command) {
        int level = command.value;
        BattleUnit target = null;
        
        int size = allyMaps.size();
        for (int i = 0; i < size; i++) {
            Object item = allyMaps.elementAt(i);
            BattleUnit point = (BattleUnit) item;
            item = null;
            if (point.id == level) {
                target = point;
                break;
            }
        }
        
        if (target != null) {
            // An id with no match in allyMaps leaves the list unchanged; the script still
            // advances.
            allyMaps.removeElement(target);
        }
        target = null;
        
        clearCallback(command);
        advance();
    }

    void startStage(Actor2 command) {
        int id = command.value;
        // mapData must be loaded; the cursor is placed at its start coordinates.
        addCursor(id, mapData.startX, mapData.startY, 0, 0);
        clearCallback(command);
        advance();
    }

    void paintOverlay(Graphics g) {
        drawScene(g);

        // Half the overflow of the map past the screen, used to centre the map. For example, with
        // Grid.width 30 and a 176-pixel canvas, (8*30-176)/2 = 32.
        int offsetX = (BattleScreen.heroWidth * Grid.width - canvas.getWidth()) / 2;
        int offsetY = (BattleScreen.heroHeight * Grid.height - canvas.getHeight()) / 2;
        
        // A start or end position of -1 draws the animation at the centre of the screen instead of
        // at a map position.
        if (hoverIndex == -1 || targetY == -1) {
            Animation.draw(animationPanel, g, canvas.getWidth() / 2, canvas.getHeight() / 2, animationCount, animationFrame, false);
        } else {
            Animation.draw(animationPanel, g, hoverIndex - instance.cameraX - offsetX, targetY - instance.cameraY2 - offsetY, animationCount, animationFrame, false);
        }
    }

    void tickAnimation() {
        // Frames advance on every other animFrame tick, so each animation frame is shown for two
        // ticks.
        if (BattleScreen.animFrame % 2 == 0) {
            animationFrame++;
            if (animationFrame >= Animation.frameCount(animationPanel, animationCount)) {
                endAnimation();
            }
        }
    }

    void endAnimation() {
        if (animationPanel != null) {
            Animation.release(animationPanel);
        }
        animationPanel = null;
        if (activeUnit != null) {
            clearCallback(activeUnit);
            advance();
        } else {
            popState();
        }
    }

    void startAnimation(Figure command, String animName, int index, int startY, int endY) {
        // With a command, the command is kept so endAnimation can resume the script. Without one,
        // the current state is pushed so endAnimation can pop back to it.
        if (command != null) {
            activeUnit = command;
        } else {
            String tag = new StringBuffer().append(screenState).append("@").append(0).toString();
            history.addElement(tag);
            tag = null;
        }
        animationPanel = new Animation(animName);
        animationCount = index;
        animationFrame = 0;
        hoverIndex = startY;
        targetY = endY;
        screenState = 101;
    }
    
    void startEffectAt(Actor2 command) {
        int effectId = command.value;
        int codeA = command.codeA;
        int codeB = command.codeB;
        startAnimation(command, command.target, effectId, codeA, codeB);
    }

    int currentPlayer = 0;

    void toggleMenu(Actor2 command) {
        // A value of 0 opens the dialog. Any other value closes it and releases the overlay
        // animation.
        if (command.value == 0) {
            dialogOpen = true;
        } else {
            dialogOpen = false;
            if (overlay2 != null) {
                Animation.release(overlay2);
            }
            overlay2 = null;
        }
        clearCallback(command);
        advance();
    }

    void finishAutoSave(Figure command) {
        // Progress is saved before the confirmation message is queued.
        new ResultScreen(instance, canvas).show(false);
        clearCallback(command);
        MessageEvent text = new MessageEvent(5, "自动保存进度完毕！", null);
        queueScript(text.text, text);
        text = null;
    }

    void dispatchCommand(Actor2 command) {
        int moduleId = command.value;
        // activeUnit is set before startEffect, so whatever ends the effect can clear this
        // command's callback and continue.
        activeUnit = command;
        startEffect(moduleId, command);
    }

    void enterScene(Actor2 command) {
        int sceneIndex = command.value;
        // sceneCleared must already be allocated, and the index must be valid for both it and
        // Game.scenes.
        BattleScreen.sceneCleared[sceneIndex] = true;
        String sceneName = Game.scenes[sceneIndex].title;
        clearCallback(command);
        MessageEvent text = new MessageEvent(5, new StringBuffer().append("场景 ").append(sceneName).append(" 已可进入").toString(), null);
        queueScript(text.text, text);
        text = null;
    }
}
