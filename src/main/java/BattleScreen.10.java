import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen implements Screen {

    static boolean[] openFlags;
    static GameScreen canvas = null;
    boolean battleFlag = true;
    String pendingText = null;
    static long gold2 = 0L;
    int mapIndex = 0;
    static boolean globalFlag = false;
    boolean handleKeyPress = false;
    boolean active2 = false;
    int cellSize = 16;
    static Random random = new Random();
    static int frameCounter = 0;
    int maxLevel = 10;
    int charIndex2;
    static int screenState = 0;
    int cursorPos;
    Actor currentUnit = null;
    static Image cornerImage = null;
    static Image edgeImage = null;
    static Image iconImage = null;
    static Image cursorImage2 = null;
    Image bombImage = null;
    Image iconImage3 = null;
    static Image badgeImage = null;
    String[] labels = null;
    int labelIndex = 0;
    Vector party = new Vector();
    Vector deadUnits = new Vector();
    int deadCount = 0;
    boolean battleStarted = false;
    int savedX;
    int savedY;
    BattleState battle = null;
    CharacterScreen activeHandler = null;
    int[] values = null;
    Image cursorImage3 = null;
    Image frameImage2 = null;
    Vector start = null;
    Vector eventList = null;
    static Figure activeUnit = null;
    BattleUnit mapData = null;
    static int counter = 0;
    int nextIndex = 0;
    Vector activeTasks = new Vector();
    Vector allItems = new Vector();
    static int gold = 0;
    boolean messageFlag = false;
    Vector allyMaps = new Vector();
    static Image railImage = null;
    static Image titleImage2 = null;
    static Image cornerOrnament = null;
    static Image sideImage = null;
    static Image cursorImage = null;
    static Image backgroundImage2 = null;
    int columns = 5;

    static void drawFramedPanel(Graphics graphics, int x, int y, int width, int height, int red, int green, int blue,
            int minRed, int minGreen, int minBlue, int step, int bandHeight, boolean decorated) {
        int absWidth = Math.abs(width);
        int absHeight = Math.abs(height);
        int tileWidth = iconImage.getWidth() - 10;
        int tileHeight = iconImage.getHeight() - 10;
        // Round up so a partial tile covers the remainder. Example: absWidth 100 with a 40-pixel
        // image gives tileWidth 30 and cols 4, the last column 10 pixels wide.
        int cols = absWidth / tileWidth;
        if (absWidth % tileWidth != 0) {
            cols++;
        }
        int rows = absHeight / tileHeight;
        if (absHeight % tileHeight != 0) {
            rows++;
        }
        int offsetX = 0;
        int rowStart = 0;
        // fill the area with the inner part of the tile image
        for (int col = 0; col < cols; col++) {
            int partWidth = absWidth - offsetX;
            if (partWidth > tileWidth) {
                partWidth = tileWidth;
            }
            int offsetY = 0;
            for (int row = 0; row < rows; row++) {
                int partHeight = absHeight - offsetY;
                if (partHeight > tileHeight) {
                    partHeight = tileHeight;
                }
                Util.drawRegion(graphics, iconImage, 5, 5, partWidth, partHeight, 0, x + offsetX, y + offsetY, 0);
                offsetY += partHeight;
            }
            offsetX += partWidth;
        }
        int color = graphics.getColor();
        graphics.setColor(0);
        // Each outline is inset 1 pixel and shrinks by 2, so the four rings form a 4-pixel border
        // and leave x, y 4 pixels in from the original corner.
        graphics.drawRect(x, y, absWidth, absHeight);
        x++;
        y++;
        absWidth -= 2;
        absHeight -= 2;
        graphics.setColor(16693059);
        graphics.drawRect(x, y, absWidth, absHeight);
        x++;
        y++;
        absWidth -= 2;
        absHeight -= 2;
        graphics.setColor(16660993);
        graphics.drawRect(x, y, absWidth, absHeight);
        x++;
        y++;
        absWidth -= 2;
        absHeight -= 2;
        graphics.setColor(0);
        graphics.drawRect(x, y, absWidth, absHeight);
        x++;
        y++;
        absWidth -= 2;
        absHeight -= 2;
        // Ornaments are drawn only if the area left inside the rings is at least as large as the
        // corner image.
        if (decorated && absHeight >= cornerImage.getHeight() && absWidth >= cornerImage.getWidth()) {
            // x - 4 and y - 4 place the corners back on the outer edge, over the rings.
            Util.drawRegion(graphics, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 0, x - 4, y - 4, 0);
            Util.drawRegion(graphics, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 2, x + absWidth + 5 - cornerImage.getWidth(), y - 4, 0);
            Util.drawRegion(graphics, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 1, x - 4, y + absHeight - cornerImage.getHeight() + 5, 0);
            Util.drawRegion(graphics, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 3, x + absWidth + 5 - cornerImage.getWidth(), y + absHeight + 5 - cornerImage.getHeight(), 0);
            // Subtraction binds tighter than the shift, so this is (absWidth - edge width) / 2,
            // centring the edge piece on the inner width.
            Util.drawRegion(graphics, edgeImage, 0, 0, edgeImage.getWidth(), edgeImage.getHeight(), 0, x + (absWidth - edgeImage.getWidth() >> 1), y - 4, 0);
            Util.drawRegion(graphics, edgeImage, 0, 0, edgeImage.getWidth(), edgeImage.getHeight(), 3, x + (absWidth - edgeImage.getWidth() >> 1), y + absHeight + 5 - edgeImage.getHeight(), 0);
        }

        graphics.setColor(color);
    }

    static void drawBox(Graphics graphics, int x, int y, int width, int height) {
        int color = graphics.getColor();
        graphics.setColor(15982269);
        graphics.fillRect(x, y, width, height);
        // The centre image is drawn only when the box exceeds it by more than 10 pixels in both
        // directions.
        if (width > cursorImage.getWidth() + 10 && height > cursorImage.getHeight() + 10) {
            graphics.drawImage(cursorImage, x + (width - cursorImage.getWidth()) / 2, y + (height - cursorImage.getHeight()) / 2, 0);
        }

        graphics.setColor(8089120);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(12693061);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(13680548);
        graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
        // These three rings share one colour, forming a 3-pixel band inside the two outer lines.
        graphics.drawRect(x + 3, y + 3, width - 6, height - 6);
        graphics.drawRect(x + 4, y + 4, width - 8, height - 8);
        graphics.setColor(color);
    }

    static void drawWindow(Graphics graphics, int x, int y, int width, int height) {
        int color = graphics.getColor();
        graphics.setColor(15982269);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(13680548);
        graphics.fillRect(x, y, width, 4);
        if (width > cursorImage.getWidth() + 10 && height > cursorImage.getHeight() + 10) {
            graphics.drawImage(cursorImage, x + (width - cursorImage.getWidth()) / 2, y + (height - cursorImage.getHeight()) / 2, 0);
        } else if (width > backgroundImage2.getWidth() + 10 && height > 20) {
            graphics.drawImage(backgroundImage2, x + (width - backgroundImage2.getWidth()) / 2, y + (height - backgroundImage2.getHeight()) / 2, 0);
        }

        // left and right borders
        for (byte index = 0; index < height / 28; index++) {
            graphics.drawImage(sideImage, x - 3, y + 28 * index, 0);
            Util.drawRegion(graphics, sideImage, 0, 0, sideImage.getWidth(), sideImage.getHeight(), 2, x + width - 9, y + 28 * index, 0);
            if (index == height / 28 - 1) {
                graphics.drawImage(sideImage, x - 3, y + height - 28, 0);
                Util.drawRegion(graphics, sideImage, 0, 0, sideImage.getWidth(), sideImage.getHeight(), 2, x + width - 9, y + height - 28, 0);
            }
        }

        // top border
        for (byte index = 0; index < width / 18; index++) {
            graphics.drawImage(railImage, x + index * 18, y - 11, 0);
            if (index == width / 18 - 1) {
                graphics.drawImage(railImage, x + width - 18, y - 11, 0);
            }
        }

        // bottom border
        for (byte index = 0; index < width / 18; index++) {
            graphics.drawImage(railImage, x + index * 18, y + height - 1, 0);
            if (index == width / 18 - 1) {
                graphics.drawImage(railImage, x + width - 18, y + height - 1, 0);
            }
        }

        Util.drawRegion(graphics, cornerOrnament, 0, 0, cornerOrnament.getWidth(), cornerOrnament.getHeight(), 2, x - 15, y - 12, 0);
        graphics.drawImage(cornerOrnament, x + width, y - 12, 0);
        Util.drawRegion(graphics, cornerOrnament, 0, 0, cornerOrnament.getWidth(), cornerOrnament.getHeight(), 2, x - 15, y + height - 2, 0);
        graphics.drawImage(cornerOrnament, x + width, y + height - 2, 0);

        graphics.setColor(color);
    }

    static void drawTitledWindow(Graphics graphics, int x, int y, int width, int height) {
        int color = graphics.getColor();
        graphics.setColor(15982269);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(13680548);
        graphics.fillRect(x, y, width, 4);
        if (width > cursorImage.getWidth() + 10 && height > cursorImage.getHeight() + 10) {
            graphics.drawImage(cursorImage, x + (width - cursorImage.getWidth()) / 2, y + (height - cursorImage.getHeight()) / 2, 0);
        } else if (width > backgroundImage2.getWidth() + 10) {
            graphics.drawImage(backgroundImage2, x + (width - backgroundImage2.getWidth()) / 2, y + (height - backgroundImage2.getHeight()) / 2, 0);
        }

        // left and right borders
        for (byte index = 0; index < height / 28; index++) {
            graphics.drawImage(sideImage, x - 3, y + 28 * index, 0);
            Util.drawRegion(graphics, sideImage, 0, 0, sideImage.getWidth(), sideImage.getHeight(), 2, x + width - 9, y + 28 * index, 0);
            if (index == height / 28 - 1) {
                graphics.drawImage(sideImage, x - 3, y + height - 28, 0);
                Util.drawRegion(graphics, sideImage, 0, 0, sideImage.getWidth(), sideImage.getHeight(), 2, x + width - 9, y + height - 28, 0);
            }
        }

        // top border
        for (byte index = 0; index < width / 18; index++) {
            graphics.drawImage(railImage, x + index * 18, y - 11, 0);
            if (index == width / 18 - 1) {
                graphics.drawImage(railImage, x + width - 18, y - 11, 0);
            }
        }

        // bottom border
        for (byte index = 0; index < width / 18; index++) {
            graphics.drawImage(railImage, x + index * 18, y + height - 1, 0);
            if (index == width / 18 - 1) {
                graphics.drawImage(railImage, x + width - 18, y + height - 1, 0);
            }
        }

        Util.drawRegion(graphics, cornerOrnament, 0, 0, cornerOrnament.getWidth(), cornerOrnament.getHeight(), 2, x - 15, y - 12, 0);
        graphics.drawImage(cornerOrnament, x + width, y - 12, 0);
        Util.drawRegion(graphics, cornerOrnament, 0, 0, cornerOrnament.getWidth(), cornerOrnament.getHeight(), 2, x - 15, y + height - 2, 0);
        graphics.drawImage(cornerOrnament, x + width, y + height - 2, 0);

        // Centred on a fixed width of 68 and drawn 22 pixels above the window.
        graphics.drawImage(titleImage2, (width - 68) / 2 + x, y - 22, 0);
        graphics.setColor(color);
    }

    static void drawGradient(Graphics graphics, int x, int y, int width, int height, int red, int green, int blue,
            int minRed, int minGreen, int minBlue, int step, int bandHeight, boolean preset) {
        int color = graphics.getColor();
        // built-in blue gradient
        if (preset) {
            minRed = 0;
            minGreen = 85;
            minBlue = 115;
            red = 0;
            green = 157;
            blue = 187;
        }

        int currentRed = red;
        int currentGreen = green;
        int currentBlue = blue;
        // The rows left over after whole bands are filled after the loop. Example: height 50 with
        // bandHeight 8 gives 6 bands and a 2-row strip. A bandHeight of zero throws
        // ArithmeticException.
        int rest = height % bandHeight;
        int bands = height / bandHeight;
        for (int band = 0; band < bands; band++) {
            graphics.setColor(currentRed, currentGreen, currentBlue);
            graphics.fillRect(x, y + band * bandHeight, width, bandHeight);
            // A channel whose minimum is negative never changes; otherwise it drops by step per
            // band and is clamped at its minimum.
            if (minBlue >= 0) {
                currentBlue -= step;
                if (currentBlue < minBlue) {
                    currentBlue = minBlue;
                }
            }
            if (minRed >= 0) {
                currentRed -= step;
                if (currentRed < minRed) {
                    currentRed = minRed;
                }
            }
            if (minGreen >= 0) {
                currentGreen -= step;
                if (currentGreen < minGreen) {
                    currentGreen = minGreen;
                }
            }
        }
        // No setColor here, so the remainder strip reuses the last band's colour; if there were no
        // whole bands it uses the colour the caller had set.
        graphics.fillRect(x, y + bands * bandHeight, width, rest);
        graphics.setColor(color);
    }

    static void loadImages() {
        // All images used by the drawing helpers except iconImage must be set here first, since
        // those helpers dereference them without checks.
        cornerImage = Util.loadImage(cornerImage, "/j.png");
        edgeImage = Util.loadImage(edgeImage, "/middle.png");
        badgeImage = Util.loadImage(badgeImage, "/buttons.png");
        cursorImage2 = Util.loadImage(cursorImage2, "/finger.png");
        railImage = Util.loadImage(railImage, "/0.png");
        titleImage2 = Util.loadImage(titleImage2, "/1.png");
        cornerOrnament = Util.loadImage(cornerOrnament, "/2.png");
        sideImage = Util.loadImage(sideImage, "/3.png");
        cursorImage = Util.loadImage(cursorImage, "/16.png");
        backgroundImage2 = Util.loadImage(backgroundImage2, "/17.png");
    }

    void startMessage(MessageEvent event, Actor actor) {
        activeUnit = event;
        this.currentUnit = actor;
        // Two spaces are appended to the shown text.
        String text = event.text + "  ";
        // An event that closes its actor finishes that actor's event before the text is shown.
        if (event.closesActor) {
            finishEvent((BattleUnit) actor);
        }
        messageFlag = event.flag;
        showText(text, actor, false);
    }

    void applyRequest(Request request) {
        request.target.state = request.value;
        Object released = null;
        Object releasedTarget = null;
        // The event is removed before processNext, so the queue does not see it again.
        removeEvent(request);
        processNext();
    }

    void handleSpecialCommand(Figure event) {
        openDialog(((SpecialCommand) event).content, ((SpecialCommand) event).target, event);
    }

    void handleUnitChange(Figure event) {
        int value = ((Actor2) event).value;
        Actor actor = ((Actor2) event).actor;
        BattleUnit.setAction((BattleUnit) actor, value);
        // The unit's event is finished before the change event is removed, and a follow-up action
        // is started at once.
        finishEvent((BattleUnit) actor);
        removeEvent(event);
        handleUnitAction((Figure) new Actor2(15, 30, (BattleUnit) actor));
    }

    void handleDirection(Figure event) {
        BattleUnit unit = (BattleUnit) ((Actor2) event).actor;
        unit.direction = ((Actor2) event).value;
        BattleUnit.updateFrame(unit);
        removeEvent(event);
        processNext();
    }

    /**
     * Unlike most handlers, this one neither removes the event nor advances the queue; the event
     * is handed to startAction instead.
     */
    void handleUnitAction(Figure event) {
        BattleUnit.startAction((BattleUnit) ((Actor2) event).actor, ((Actor2) event).value, event);
        screenState = 86;
    }

    void handleNotice(Figure event) {
        showNotice(((MessageEvent) event).text);
        removeEvent(event);
        processNext();
    }

    void handleDispatch(Actor2 event) {
        dispatchEvent(event, event.value);
    }

    void handleJoin(Actor2 event) {
        Unit unit = event.unit;
        party.addElement(unit);
        clearCallback(unit.id);
        canvas.selectedCharacterIndex = 9;
        MessageEvent message = new MessageEvent(7, spriteOf(unit, true) + "加入队伍!", null);
        postMessage(message.text, message);
        Object released = null;
        removeEvent((Figure) event);
    }

    void handleReputation(Actor2 event) {
        // Reputation never goes below zero. Example: gold 5 and value -8 leaves 0, and the message
        // shows the magnitude 8.
        int value = event.value;
        gold += value;
        if (gold < 0) {
            gold = 0;
        }

        removeEvent((Figure) event);
        Object released = null;
        MessageEvent message;
        if (value >= 0) {
            message = new MessageEvent(7, "增加 " + value + "声望!当前为 " + gold, null);
        } else {
            message = new MessageEvent(7, "减少 " + (-value) + "声望!当前为 " + gold, null);
        }
        postMessage(message.text, message);
        Object releasedMessage = null;
    }

    void handleGold(Actor2 event) {
        int value = event.value;
        // gold2 is a long, so large totals are not capped by int range.
        gold2 += (long) value;
        removeEvent((Figure) event);
        MessageEvent message = new MessageEvent(7, "得到 " + value + "金币 !", null);
        postMessage(message.text, message);
        Object released = null;
    }

    void handleItemGain(Actor2 event) {
        int id = event.value;
        addItem(new Item(this, id, Item.kindOf(id, this)));
        Object released = null;
        removeEvent((Figure) event);
        MessageEvent message = new MessageEvent(7, "得到 " + Item.nameOf(null, id, this) + " !", null);
        postMessage(message.text, message);
        Object releasedMessage = null;
    }

    void handleTaskAccept(Actor2 event) {
        int id = event.value;
        Effect task = new Effect(this, id);
        // Ids below 100 go to activeTasks and all others to allItems; markTaskDone searches both
        // lists in that order.
        if (id < 100) {
            activeTasks.addElement(task);
        } else {
            allItems.addElement(task);
        }

        Object released = null;
        removeEvent((Figure) event);
        MessageEvent message = new MessageEvent(7, "接受了 [" + Effect.nameOf(id, this) + "] 任务,0键可以查看任务清单", null);
        postMessage(message.text, message);
        Object releasedMessage = null;
    }

    void handleRelocate(Actor2 event) {
        int direction = event.value;
        int x = event.x;
        int y = event.y;
        BattleUnit unit = (BattleUnit) event.actor;
        unit.direction = direction;
        BattleUnit.updateFrame(unit);
        unit.x = x;
        unit.y = y;
        // moving the leader moves the whole group with it
        if (unit == mapData) {
            mapData.path.removeAllElements();
            int size = allyMaps.size();
            for (int i = 0; i < size; i++) {
                BattleUnit ally = (BattleUnit) allyMaps.elementAt(i);
                ally.path.removeAllElements();
                ally.direction = direction;
                BattleUnit.updateFrame(ally);
                ally.x = x;
                ally.y = y;
            }
        }

        removeEvent((Figure) event);
        processNext();
    }

    String hintFor(int index) {
        return "";
    }

    void finishEvent(Figure event) {
        removeEvent(event);
        processNext();
        // The screen for the current mapIndex is opened only after the queue has advanced.
        openScreen(null, mapIndex);
    }

    void dropItem(Actor2 event) {
        int id = event.value;
        removeFirstById(itemsOf(Item.groupOf(id, this)), id);
        removeEvent((Figure) event);
        MessageEvent message = new MessageEvent(5, "失去 " + Item.nameOf(null, id, this) + " !", null);
        postMessage(message.text, message);
        Object released = null;
    }

    void loseItems(Actor2 event) {
        int id = event.value;
        removeById(itemsOf(Item.groupOf(id, this)), id);
        removeEvent((Figure) event);
        MessageEvent message = new MessageEvent(5, "失去 " + Item.nameOf(null, id, this) + " !", null);
        postMessage(message.text, message);
        Object released = null;
    }

    void removeById(Vector items, int id) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            if (((Item) items.elementAt(i)).id == id) {
                items.removeElementAt(i);
                // Restart from the beginning after each removal so that every matching item is
                // removed, not only the first.
                i = -1;
            }
        }
    }

    /**
     * Returns null when nothing matches; unlike the removal helpers it needs a non-null vector.
     */
    Item findById(Vector items, int id) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            Item item = (Item) items.elementAt(i);
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Removes only the first item with this id; no match and a null vector both leave things
     * unchanged.
     */
    void removeFirstById(Vector items, int id) {
        if (items == null) {
            return;
        }
        int size = items.size();
        int found = -1;
        for (int i = 0; i < size; i++) {
            if (((Item) items.elementAt(i)).id == id) {
                found = i;
                break;
            }
        }
        if (found != -1) {
            items.removeElementAt(found);
        }
    }

    void handleTaskComplete(Actor2 event) {
        int id = event.value;
        markTaskDone(id);
        removeEvent((Figure) event);
        gold += Effect.rewardOf(id, this);
        MessageEvent message = new MessageEvent(5, "完成任务 [" + Effect.nameOf(id, this) + "]", null);
        postMessage(message.text, message);
        Object released = null;
    }

    /**
     * Marks only the first task with this id; an unknown id changes nothing.
     */
    void markTaskDone(int id) {
        int size = activeTasks.size();
        for (int i = 0; i < size; i++) {
            Effect task = (Effect) activeTasks.elementAt(i);
            if (task.id == id) {
                task.completed = true;
                task.updated = true;
                return;
            }
        }

        int size2 = allItems.size();
        for (int i = 0; i < size2; i++) {
            Effect task = (Effect) allItems.elementAt(i);
            if (task.id == id) {
                task.completed = true;
                task.updated = true;
                return;
            }
        }
    }

    void handleScreenChange(Figure event) {
        int type = event.type;
        canvas.selectedCharacterIndex = 1;
        switch (type) {
            case 33:
                canvas.currentScreenId = 21;
                break;
            case 34:
                canvas.currentScreenId = 21;
                break;
            default:
                break;
        }

        canvas.update();
    }

    void handleScript(Actor2 event) {
        start = loadEvents(event.value);
        runEvents();
    }

    void handleBattleStart(Actor2 event) {
        Vector units = event.units;
        int size = units.size();
        for (int i = 0; i < size; i++) {
            Unit unit = (Unit) units.elementAt(i);
            // strong enemies get half again as much health
            if (unit.where > 50) {
                int bonus = unit.maxHp / 2;
                unit.maxHp += bonus;
                unit.hp += bonus;
            }

            unit.hp = unit.maxHp;
            unit.status = unit.baseStatus;
            unit.active = true;
            deadUnits.addElement(unit);
        }

        savedX = event.x;
        savedY = event.y;
        battleStarted = true;
        battleFlag = event.option;
        removeEvent((Figure) event);
        startBattle();
    }

    int getMaxUnitLevel() {
        // Returns 0 for an empty party; the local maxLevel hides the field of the same name.
        int size = party.size();
        int maxLevel = 0;
        for (int i = 0; i < size; i++) {
            Unit unit = (Unit) party.elementAt(i);
            if (unit.where > maxLevel) {
                maxLevel = unit.where;
            }
        }
        return maxLevel;
    }

    Unit createUnit(int unitId, int level, int[] skills, int itemId) {
        Unit unit = new Unit(this, unitId);
        // A level of -1 means derive it from the highest party member plus a random offset; an
        // itemId of -1 means no equipment.
        if (level == -1) {
            level = getMaxUnitLevel() + Util.randomInt(random, 5);
        }

        Unit.setLevel(unit, level);
        if (itemId != -1) {
            Item item = new Item(this, itemId, Item.kindOf(itemId, this));
            if (item != null) {
                equip(unit, item);
            }
        }

        if (skills != null) {
            for (int i = 0; i < skills.length; i++) {
                Unit.charCode(unit, skills[i], 1);
            }
        }

        return unit;
    }

    void resetUnits() {
        int size = party.size();
        for (int i = 0; i < size; i++) {
            Unit unit = (Unit) party.elementAt(i);
            unit.active = true;
            unit.hp = unit.maxHp;
            unit.status = unit.baseStatus;
        }
    }

    void restoreBestState(Figure event) {
        resetUnits();
        removeEvent(event);
        MessageEvent message = new MessageEvent(5, "全体成员恢复到最佳状态!", null);
        postMessage(message.text, message);
        Object released = null;
    }

    void handleScreenState(Actor2 event) {
        int value = event.value;
        removeEvent((Figure) event);
        processNext();
        // Assigned after processNext, so this value is what remains even if the next event sets
        // screenState.
        screenState = value;
    }

    void handleScriptEnd(Actor2 event) {
        int value = event.value;
        removeEvent((Figure) event);
        // The script's event list is emptied and dropped before the map is reloaded. A
        // non-negative value then starts another script; a negative one leaves script mode.
        eventList.removeAllElements();
        eventList = null;
        loadMap(nextIndex);
        if (value >= 0) {
            handleScript(new Actor2(37, value));
            Object released = null;
        } else {
            leaveScript();
        }
    }

    void handleDelayed(Figure event) {
        queueEvent(event, 74);
    }

    /**
     * True when any party member's where is at least level; an empty party gives false.
     */
    boolean hasUnitAtLevel(int level) {
        int size = party.size();
        for (int i = 0; i < size; i++) {
            if (((Unit) party.elementAt(i)).where >= level) {
                return true;
            }
        }
        return false;
    }
}
