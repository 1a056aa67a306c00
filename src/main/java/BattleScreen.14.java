import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen implements Screen {
    ItemInfo menuPanel = null;
    BattleView battleView = null;
    static BattleScreen instance = null;
    static GameScreen canvas = null;
    Vector evolveQueue = new Vector();

    static boolean loaded = false;
    static int stepScale = 1;
    static long gold2 = 0;

    int defaultFocus = 2;
    Grid map = new Grid();

    boolean dirty = false;

    static String message = null;
    static int menuState = -1;

    static int infoScroll = 0;
    static int infoPage = 0;

    int selectedIndex = 0;

    boolean active2 = false;

    Animation overlay2;

    int cellSize = 16;

    static Random random = new Random();

    int animFrame2 = 0;
    int scrollY = 0;

    static int frameCounter = 0;

    int cameraY = 10;
    int cursorPos;

    static int screenState = 0;

    Image background;
    Image iconImage3 = null;

    Image fontImage = null;

    String[] labels = null;

    static Image coinIcon2 = null;
    Animation beAttackAnim = null;
    Unit[] creatures = new Unit[slotCount];
    Unit hoveredEntity = null;

    Vector party = new Vector();

    Vector activeUnits = new Vector();
    Vector deadUnits = new Vector();

    Vector effects2 = new Vector();
    Vector queue = new Vector();
    int maxLevel2 = 0;
    int minLevel = 0;
    int spawnCount = 0;
    int count2 = 0;

    static Vector history = new Vector();

    CharacterScreen characterScreen = null;
    String[] menuItems = null;
    String[] contextItems = null;

    Unit targetCard = null;

    Image frameImage2 = null;

    static Figure activeUnit = null;
    BattleUnit mapData = null;
    int[][] grid = null;
    static int score = 0;
    int animStep = 0;
    static int goldMultiplier = 1;
    static boolean confirmed = false;
    Vector allyMaps = new Vector();
    int bgScroll = 0;

    Image titleImage = null;

    int gotoCounter = 0;
    int lineIndex = 0;
    int fadeTick = 0;

    static String[] lines = null;

    int pageX = 10;
    int textTop = 0;
    int textSpeed = 5;
    int offsetX;
    int textColor;
    Vector maxedOut2 = new Vector();
    Image manAttack1 = null;
    Image manAttack2 = null;
    Image womanAttack1 = null;
    Image womanAttack2 = null;
    static int menuPage = 1;
    static int contextPage = 1;

    int rarityColor(int quality) {
        switch (quality) {
            case 1:
                return 0x98E068;
            case 2:
                return 0xD8A828;
            case 3:
                return 0x98E068;
            case 4:
                return 0xF8C060;
            case 5:
                return 0x235D;
            case 6:
                return 0xF8C060;
            default:
                return 0x000000;
        }
    }
    void restoreScene() {
        titleImage = null;
        lines = null;
        // The text page's resources are dropped before returning, whichever way the scene resumes.
        if (activeUnit != null) {
            resumeFigure(activeUnit);
            updateScene();
        } else {
            restorePreviousState();
        }
    }
    void showMessage(String text, String imageSrc, int speed, int color, int align, Figure unit) {
        // Without a figure, the current state is pushed onto history so restoreScene can return to
        // it. With one, the figure is kept and resumed later.
        if (unit == null) {
            history.addElement(new StringBuffer(String.valueOf(screenState)).append("@").append(0).toString());
        } else {
            activeUnit = unit;
        }

        if (imageSrc != null && !imageSrc.equals("")) {
            titleImage = Util.loadImage(titleImage, imageSrc);
        }
        // The wrap width is halved because paintText spaces each character at twice its width.
        lines = Util.wrapText(text, (canvas.getWidth() - 20) / 2, canvas);
        textSpeed = speed;
        this.offsetX = align;
        this.textColor = color;
        // All reveal counters restart so a new message never continues the previous one's
        // progress.
        gotoCounter = 0;
        lineIndex = 0;
        fadeTick = 0;
        frameCounter = 0;
        screenState = 98;
    }
    // Typewriter-style text page: each step reveals one more character and scrolls when the page is full.
    public void paintText(Graphics g) {
        int oldColor = g.getColor();
        int lineGap = GameScreen.font.getHeight() + 5;
        int lineHeight;
        // Drawing and advancing happen only once every textSpeed frames. Other frames just redraw
        // the box.
        if (frameCounter % textSpeed == 0) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            drawStatRowsBox(g, true, true);
            if (titleImage == null) {
                lineHeight = GameScreen.font.getHeight();
                // Without a title image the text is centred vertically, but never starts above
                // y=10.
                textTop = (canvas.getHeight() - lines.length * lineHeight) / 2;
                if (textTop < 10) {
                    textTop = 10;
                }
            } else {

                g.drawImage(titleImage, (canvas.getWidth() - titleImage.getWidth()) / 2, 5, 0);
                textTop = 10 + titleImage.getHeight();
            }
            int maxLines = (canvas.getHeight() - textTop) / lineGap;
            int indent = 0;
            // fadeTick counts lines scrolled off the top, so screen row `line` shows lines[line +
            // fadeTick].
            for (int line = 0; line <= lineIndex - fadeTick; line++) {
                int charEnd;
                int index = 0;
                if (line == lineIndex - fadeTick && lineIndex != lines.length - 1) {
                    charEnd = gotoCounter;
                } else if (lines.length == 1) {
                    charEnd = gotoCounter;
                } else {
                    charEnd = lines[line + fadeTick].length() - 1;
                }
                // This starts one wide character to the left, because indent grows before each
                // draw; the first character therefore lands at one character width.
                pageX = -1 * GameScreen.font.stringWidth("一");
                while (index <= charEnd) {
                    indent = indent + GameScreen.font.stringWidth(lines[line + fadeTick].substring(0 + index, 1 + index)) * 2;
                    g.setColor(textColor);
                    g.drawString(lines[line + fadeTick].substring(0 + index, 1 + index), pageX + indent, textTop + line * lineGap, 0);
                    index++;
                }
                indent = 0;
            }
            // Single-line text stops advancing once its last character is shown, leaving the page
            // finished.
            if (lines.length == 1 && gotoCounter == lines[0].length() - 1) {
                g.setColor(oldColor);
                return;
            }
            gotoCounter++;
            // On the last line the counter is held one short of the end. It therefore never resets
            // to 0, and the final line, which is drawn in full, stays on screen.
            if (lineIndex == lines.length - 1 && lines.length != 1 && gotoCounter == lines[lines.length - 1].length() - 1) {
                gotoCounter--;
            }
            if (gotoCounter == lines[lineIndex].length()) {
                gotoCounter = 0;
                if (lineIndex != lines.length - 1) {
                    lineIndex++;
                }
                // The page scrolls by one line once the current line passes the visible rows, and
                // stops when the last line reaches the bottom row.
                if (lineIndex > maxLines - 1 && fadeTick != lines.length - maxLines) {
                    fadeTick++;
                }
            }

            drawStatRowsBox(g, true, true);

        } else {
            g.setColor(oldColor);
            drawStatRowsBox(g, true, true);
        }
    }

    void drawRaceIcon(Graphics g, String race, int x, int y) {
        int frame = 0;
        // An unrecognised race uses frame 0, the same frame as the third race.
        if (race.equals("人众")) {
            frame = 1;
        } else if (race.equals("神众")) {
            frame = 3;
        } else if (race.equals("鬼众")) {
            frame = 0;
        } else if (race.equals("兽众")) {
            frame = 2;
        }
        Util.drawFrame(canvas, g, background, x, y, 26, 13, frame);
    }

    void drawUnitInfo(Graphics g, Unit unit, int mode) {
        Image portrait = getSpriteImage(unit.speciesId);
        int oldColor = g.getColor();
        int width = canvas.getWidth();
        int panelHeight = 55;
        drawPanel(g, 0, canvas.getHeight() - panelHeight - 10, width, panelHeight + 10);
        int left = 5;
        int top = canvas.getHeight() - panelHeight + 5;
        int portraitWidth = 0;
        // Only species with an attack image get a portrait. Otherwise portraitWidth stays 0 and
        // the stat rows start at the left margin.
        if (portrait != null) {
            portraitWidth = portrait.getWidth();
            int portraitY = top - 5 + (panelHeight - portrait.getHeight()) / 2;
            g.setColor(255, 255, 255);
            g.fillRect(left, portraitY, portrait.getWidth(), portrait.getHeight());
            if (mode == -1) {
                g.drawImage(portrait, left, portraitY, 0);
            } else {
                Util.drawRegion(g, 2, portrait, left, portraitY, 0, 0, portrait.getWidth(), portrait.getHeight(), 0);
            }
            g.setColor(0, 0, 0);
            g.drawRect(left, portraitY, portrait.getWidth(), portrait.getHeight());
        }
        int nameX = left + 5;
        int rowY = top;
        String name = cardLabel(unit, true);
        g.setColor(255, 255, 255);
        drawText(g, name, nameX, rowY, 16777215, 0);
        int barX = nameX + (GameScreen.font.stringWidth(name) + 5);
        int raceX = barX + CharacterScreen.drawHpBar(g, barX, rowY, unit.maxHp, unit.hp, true);
        drawRaceIcon(g, Unit.raceName(Unit.raceOf(unit.speciesId, this)), raceX + 3, rowY);
        rowY += 15;
        int statX = left + portraitWidth + 5;
        int nextStatX = statX + CharacterScreen.drawStat(g, statX, rowY, unit.attackPower, 1);
        nextStatX += 3;
        int evolveX = nextStatX + CharacterScreen.drawStat(g, nextStatX, rowY, unit.defensePower, 5);
        String evolveText;
        // Species whose id+1 is a multiple of 3 (ids 2, 5, 8, ...) always show as not evolvable.
        if ((unit.speciesId + 1) % 3 != 0 && unit.evolveFlag == 0) {
            evolveText = "可进化";
        } else {
            evolveText = "不可进化";
        }
        drawText(g, evolveText, evolveX + 5, rowY, 16777215, 0);
        rowY += 15;
        int levelX = left + portraitWidth + 5;
        int equipX = levelX + drawLevel(g, unit.level, levelX, rowY);
        equipX += 3;
        g.setColor(255, 255, 255);
        if (unit.equipment == null) {
            drawText(g, "无装备", equipX, rowY, 16777215, 0);
        } else {
            Util.drawFrame(canvas, g, Item.iconImage(unit.equipment.id, this), equipX, rowY, 16, 16, Item.iconFrame(unit.equipment.id, this));
            g.drawImage(instance.itemFrameImage, equipX, rowY, 0);
            drawText(g, Item.nameOf(unit.equipment, unit.equipment.id, this), equipX + 16, rowY, 16777215, 0);
        }
        g.setColor(oldColor);
    }

    public static final void fillTranslucentRect(Graphics g, int x, int y, int width, int height, int argb) {
        if (width > 0 && height > 0) {
            // The top byte is the alpha. 0xFF (the -16777216 mask result) means fully opaque, so a
            // plain fillRect is enough. Any other nonzero alpha is blended through drawRGB. Alpha
            // 0 draws nothing.
            if ((argb & ~0xffffff) == -16777216) {
                g.setColor(argb);
                g.fillRect(x, y, width, height);
            } else if ((argb & ~0xffffff) != 0) {
                // The buffer holds one pixel per cell, so its size grows with width times height.
                int[] pixels = new int[width * height];
                pixels[0] = argb;
                int chunk;
                // fill the buffer by copying its filled start onto the rest, doubling each pass
                for (int filled = 1; filled < pixels.length; filled += chunk) {
                    chunk = filled;
                    if (filled + chunk > pixels.length) {
                        chunk = pixels.length - filled;
                    }
                    System.arraycopy(pixels, 0, pixels, filled, chunk);
                }
                g.drawRGB(pixels, 0, width, x, y, width, height, true);
            }
        }
    }

    int drawLevel(Graphics g, int level, int x, int y) {
        int drawnWidth = 0;
        Util.drawFrame(canvas, g, coinIcon2, x, y, 23, 12, 7);
        drawnWidth += 25;
        // Returns the total width drawn, 25 for the icon plus the digits, so callers can place the
        // next item.
        return drawnWidth + drawNumber(g, (long) level, x + drawnWidth, y + 2);
    }

    void openMainMenu() {
        String entry = new StringBuffer(String.valueOf(screenState)).append("@").append(0).toString();
        fontImage = Util.loadImage(fontImage, "/sw.png");
        history.addElement(entry);
        Vector options = new Vector();
        options.addElement("我的队伍");
        options.addElement("我的仓库");
        options.addElement("智囊团");
        options.addElement("收集图鉴");
        options.addElement("查看任务");
        options.addElement("世界地图");
        options.addElement("游戏存储");
        options.addElement("游戏设置");
        options.addElement("退出游戏");
        options.addElement("游戏帮助");
        int count = options.size();
        menuItems = new String[count];
        for (int i = 0; i < count; i++) {
            menuItems[i] = (String) options.elementAt(i);
        }
        options.removeAllElements();
        screenState = 21;
        selectedIndex = 0;
        menuPage = 1;
    }

    int rollDrop(int classId) {
        int percent;

        int[][] itemDrops = Unit.dropTable(classId, this);
        if (itemDrops == null || itemDrops.length == 0) {
            return -1;
        }
        percent = Util.nextInt(random, 100);
        int dropRange = 0;
        for (int i = 0; i < itemDrops.length; i++) {
            // Drop weights are cumulative against one roll. With entries {a,20},{b,30}, a roll of
            // 25 passes the total 20, stops at 50 and yields b. Rolls at or above the total weight
            // yield no drop.
            dropRange += itemDrops[i][1];
            if (dropRange > percent) {
                return itemDrops[i][0];
            }
        }
        return -1;
    }
    void addItem(Item item) {
        int itemType = Item.categoryOf(item.id, this);
        Vector inventory = inventoryOf(itemType);
        // Stackable items and items whose category name contains the quest-item label merge into
        // the first entry with the same id. Everything else is always added as a new entry.
        if (Item.isStackable(item.id, instance)
                || Item.categoryName(itemType).indexOf("任务道具") != -1) {
            int count = inventory.size();
            for (int i = 0; i < count; i++) {
                Item existing = (Item) inventory.elementAt(i);
                if (existing.id == item.id) {
                    existing.count += item.count;
                    return;
                }
            }
        }
        inventory.addElement(item);
    }
    void onBattleWon() {
        screenState = 31;
        showDialog("战斗胜利", null);
        int deadCount = deadUnits.size();
        int goldEarned = 0;
        int dropItemId;
        int totalExperience = 0;
        for (int a = 0; a < deadCount; a++) {
            // Gold is level*2*multiplier per defeated unit.
            goldEarned += ((Unit) deadUnits.elementAt(a)).level * 2
                    * goldMultiplier;
            // When the multiplier is above 2, the running total is cut to 7/10 after every unit.
            // With multiplier 3 and two level-10 units: 60 becomes 42, then 42+60 = 102 becomes
            // 70.
            if (goldMultiplier > 2) {
                goldEarned = (goldEarned / 10) * 7;
            }
        }
        gold2 += goldEarned;
        showDialog("获得金币" + goldEarned, null);
        for (int a = 0; a < deadCount; a++) {
            dropItemId = rollDrop(((Unit) deadUnits.elementAt(a)).speciesId);
            if (dropItemId != -1) {
                Item drop = createItem(dropItemId);
                addItem(drop);
                showDialog((new StringBuffer("获得物品 [")).append(
                        Item.nameOf(drop, drop.id, this))
                        .append("]").toString(), null);
            }
        }
        // Each effects2 entry is an int[] whose index 1 is the experience it contributes.
        for (int a = 0, experienceAmount = effects2.size(); a < experienceAmount; a++) {
            totalExperience += ((int[]) effects2.elementAt(a))[1];
        }
        // Experience is split over all active units, dead ones included, but only living ones
        // receive a share. For example, 100 over 3 units gives 33 each.
        for (int a = 0, playerCount = activeUnits.size(), experience = totalExperience
                / playerCount; a < playerCount; a++) {
            Unit player = (Unit) activeUnits.elementAt(a);
            if (player.alive) {
                StringBuffer msg = new StringBuffer(cardLabel(player, true));
                msg.append(" 经验增加 ").append(experience);
                showDialog(msg.toString(), null);
                gainExperience(player, experience, true);
            }
        }
    }
    boolean gainExperience(Unit unit, int experience, boolean showLevelUp) {
        unit.exp = unit.exp + experience;
        boolean result = false;
        // Levelling repeats while exp exceeds expToNext, so a single large gain can give several
        // levels.
        while (unit.exp > (unit.expToNext)) {
            // A unit at the level cap without levelUnlocked is recorded once in maxedOut2, and its
            // leftover exp stays unspent.
            if (unit.level < Unit.maxLevel
                    || unit.levelUnlocked) {
                if (unit.exp > (unit.expToNext)) {
                    if (canEvolve(unit)) {

                        // A unit is queued for evolution at most once, however many levels it
                        // gains.
                        int index = evolveQueue.indexOf(unit);
                        if (index == -1) {
                            evolveQueue.addElement(unit);
                        }
                    }
                }
                Unit.levelUp(unit, true);
                // Every level gained fully restores hp and mp.
                unit.hp = unit.maxHp;
                unit.mp = unit.maxMp;
                if (showLevelUp) {
                    StringBuffer msg = new StringBuffer(cardLabel(unit, true));
                    msg.append("升级了!");
                    showDialog(msg.toString(), null);
                }
                result = true;
            } else {
                int idx = maxedOut2.indexOf(unit);
                if (idx == -1) {
                    maxedOut2.addElement(unit);
                }
                break;
            }
        }
        return result;
    }

    void onBattleLost() {
        screenState = 32;
        showDialog("战斗失败", null);
        // Integer tenth of the gold: 2005 loses 200.
        long goldLoss = gold2 / 10;
        gold2 -= goldLoss;
        if (gold2 < 0) {
            gold2 = 0;
        }
        showDialog((new StringBuffer("失去")).append(goldLoss).append("金币")
                .toString(), null);
    }
    void openOptions() {
        history.addElement(screenState + "@" + 0);
        infoPage = 0;
        screenState = 13;
    }
    void openPartyMenu() {
        targetCard = null;
        history.addElement(screenState + "@" + 0);
        selectedIndex = 0;
        screenState = 22;
        menuPage = 1;
    }
    void openCreatureMenu() {
        history.addElement(screenState + "@" + 0);
        infoPage = 0;
        infoScroll = 0;
        Unit unit = (Unit) party.elementAt(selectedIndex);
        Vector options = new Vector();
        // The first option depends on the current selection: the same unit offers deselect, no
        // selection offers select, and another selected unit offers a position swap.
        if (targetCard == unit) {
            options.addElement("取消选中");
        } else {
            if (targetCard == null) {
                options.addElement("选中");
            } else {
                options.addElement("选中换位");
            }
        }
        options.addElement("状态属性");
        options.addElement("炼化");
        options.addElement("抛弃");
        options.addElement("取消");
        contextItems = new String[options.size()];
        options.copyInto(contextItems);
        screenState = 23;
        contextPage = 1;
    }

    void openBagMenu() {
        history.addElement(screenState + "@" + 0);
        selectedIndex = 0;
        screenState = 24;
    }

    void openShop() {
        history.addElement(screenState + "@" + 0);
        selectedIndex = 0;
        screenState = 28;
    }

    void openQuests() {
        history.addElement(screenState + "@" + 0);
        selectedIndex = 0;
        screenState = 27;
    }
    void resetGold() {
        gold2 = 2000;
    }

    void clearQueue() {
        // The existing Vector is emptied rather than replaced, so any holder of it sees the
        // cleared queue.
        if (queue != null) {
            queue.removeAllElements();
        } else {
            queue = new Vector();
        }
        maxLevel2 = 0;
        minLevel = 0;
        spawnCount = 0;
    }

    void updateCreatures() {

        for (int n = 0, crewCount = party.size(); n < crewCount; n++) {
            Unit ally
                    = (Unit) party.elementAt(n);
            // Grants exactly one point more than the remaining requirement, so each uncapped
            // member gains at least one level silently.
            gainExperience(ally, ally.expToNext
                    - ally.exp + 1, false);
        }
    }
    Image getSpriteImage(int class2) {
        // Images load lazily and stay cached until clearAttackImages. Species without an entry
        // here return null.
        switch (class2) {
            case 0:
                manAttack1 = Util.loadImage(manAttack1, "/attack/man1.png");
                return manAttack1;
            case 2:
                womanAttack2 = Util.loadImage(womanAttack2, "/attack/woman2.png");
                return womanAttack2;
            case 3:
                womanAttack1 = Util.loadImage(womanAttack1, "/attack/woman1.png");
                return womanAttack1;
            case 10:
                manAttack2 = Util.loadImage(manAttack2, "/attack/man2.png");
                return manAttack2;
        }
        return null;
    }
    void clearAttackImages() {
        manAttack1 = null;
        manAttack2 = null;
        womanAttack1 = null;
        womanAttack2 = null;
    }
    boolean isInBounds2(int x, int y) {
        // Bounds are inclusive of maxX and maxY.
        if (x < 0 || x > map.maxX || y < 0 || y > map.maxY) {
            return false;
        }
        return true;
    }
    // Records the leader's position and moves each follower onto the oldest recorded step.
    void recordCursorMove() {
        if (mapData == null) {
            return;
        }
        if (!isInBounds2(mapData.x, mapData.y)) {
            return;
        }
        // The leader's trail records each tile it enters. Standing on the same tile as the last
        // record adds nothing and only resets the followers' animations.
        if (mapData.trail.size() <= 0) {
            mapData.trail
                    .addElement(new int[]{mapData.x, mapData.y, mapData.direction});
        } else {
            int[] lastEntry = (int[]) mapData.trail
                    .elementAt(mapData.trail.size() - 1);
            if (lastEntry[0] == mapData.x
                    && lastEntry[1] == mapData.y) {
                int count = allyMaps.size();
                for (int i = 0; i < count; i++) {
                    BattleUnit follower = (BattleUnit) allyMaps
                            .elementAt(i);
                    BattleUnit.resetAnimation(follower);
                }
                return;
            }
            mapData.trail
                    .addElement(new int[]{mapData.x, mapData.y, mapData.direction});
        }
        // Once the leader has 5 records, the oldest is handed to the first follower. Each follower
        // pushes its old position onto its own trail, and the oldest of that is passed to the next
        // follower, so each follower lags four steps behind the one ahead.
        if (mapData.trail.size() >= 5) {
            int[] firstEntry = (int[]) mapData.trail.elementAt(0);
            mapData.trail.removeElementAt(0);
            int count = allyMaps.size();
            for (int i = 0; i < count; i++) {
                BattleUnit follower = (BattleUnit) allyMaps
                        .elementAt(i);
                int oldX = follower.x;
                int oldY = follower.y;
                int oldDirection = follower.direction;
                follower.x = firstEntry[0];
                follower.y = firstEntry[1];
                follower.direction = firstEntry[2];
                BattleUnit.updatePosition(follower);
                BattleUnit.updateFacing(follower);
                follower.trail.addElement(new int[]{oldX, oldY,
                    oldDirection});
                // Until a follower's own trail reaches 5 records, the chain stops here and the
                // followers after it do not move this step.
                if (follower.trail.size() < 5) {
                    return;
                }
                firstEntry = (int[]) follower.trail.elementAt(0);
                follower.trail.removeElementAt(0);
            }
        }
    }
    boolean hasCursor(Actor entity) {
        int index = allyMaps.indexOf(entity);
        if (index == -1) {
            return false;
        }
        return true;
    }
    void addCursor(int mapIndex, int x, int y, int direction, int cursorType) {
        BattleUnit follower = new BattleUnit(this, x, y, cursorType,
                defaultFocus * stepScale, mapIndex, mapIndex, 1);
        follower.direction = direction;
        BattleUnit.resetAnimation(follower);
        allyMaps.addElement(follower);
    }
    ItemInfo currentTile() {
        // Created on first use and reused afterwards.
        if (menuPanel == null) {
            menuPanel = new ItemInfo(this);
        }
        return menuPanel;
    }
    BattleView currentPlayer() {
        if (battleView == null) {
            battleView = new BattleView(this, canvas);
        }
        return battleView;
    }

    public boolean rollSuccess(Item itemNum, Unit player) {
        int chance = 30;
        switch (itemNum.id) {
            case 1001:
                chance += 15;
                break;
            case 1002:
                chance += 30;
                break;
        }
        chance += 30;
        // The penalty is 3 points per full tenth of remaining hp. With item 1001 at 50 of 100 hp:
        // 30+15+30 = 75, minus 50/10*3 = 15, gives 60. Full hp costs 30, and zero maxHp would
        // divide by zero.
        chance = chance - (player.hp * 100
                / player.maxHp / 10 * 3);
        // Without a bonus, the worst case at full hp is still 30, so these clamps only take effect
        // when hp exceeds maxHp or item 1002 meets near-zero hp (90 is kept as 90).
        if (chance <= 0) {
            chance = 2;
        } else if (chance >= 90) {
            chance = 90;
        }
        // The comparison uses <=, so a roll equal to the chance still counts as success.
        if (Util.nextInt(random, 100) <= chance) {
            return true;
        } else {
            return false;
        }
    }

}
