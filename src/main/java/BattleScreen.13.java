import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen implements Screen {
    static GameScreen canvas = null;
    public static int slotCount = 3;
    public static int highlightLimit = 5;
    Vector evolveQueue = new Vector();
    static Sound displayState = null;
    static boolean loaded = false;
    String name = null;
    int defaultFocus = 2;
    Image eImage = null;
    static int difficulty = 0;
    static String message = null;
    static int menuState = -1;
    static int fadeRed = -1;
    static int fadeGreen = -1;
    static int fadeBlue = -1;
    static String[] currentChoices = null;
    static Vector cache = null;
    static String currentText = null;
    boolean pressBusy = false;
    static String[] currentTextLines = null;
    int minDistance = 999;
    static int infoScroll = 0;
    static int infoPage = 0;
    int kind;
    static int counter = 0;
    boolean active2 = false;
    int cellSize = 16;
    static Random random = new Random();
    int animFrame2 = 0;
    static int frameCounter = 0;
    int cursorPos;
    static int screenState = 0;
    static Image arrowImage2 = null;
    Unit[] units = null;
    static Image cursorImage2 = null;
    Image iconImage3 = null;
    Image portraitImage = null;
    boolean dirty2 = true;
    /**
     * slotCount is static, so reading it through a null cast reference cannot throw. The array
     * length is fixed when the screen is built, and changing slotCount later does not resize this
     * or the arrays below.
     */
    int[] columnWidths = new int[((BattleScreen) null).slotCount];
    int[] randomsA = new int[((BattleScreen) null).slotCount];
    int[] bottomSlotWidths = new int[((BattleScreen) null).slotCount];
    int[] cellFlags = new int[((BattleScreen) null).slotCount];
    boolean aligned = false;
    int sideMargin = 0;
    Image bannerImage = null;
    Image ballImage = null;
    Animation beAttackAnim = null;
    Animation bloodAnim = null;
    Image frameImage = null;
    Animation bgSprite = null;
    Animation effectAnimB = null;
    Unit[] myTeam = new Unit[((BattleScreen) null).slotCount];
    Unit[] creatures = new Unit[((BattleScreen) null).slotCount];
    Unit firstCard = null;
    Unit secondCard = null;
    Unit targetCard = null;
    Unit lastCard = null;
    Unit targetUnit;
    Vector advisorIds = new Vector();
    Vector party = new Vector();
    Vector activeUnits = new Vector();
    Vector effects2 = new Vector();
    Vector deadUnits = new Vector();
    Vector queue = new Vector();
    int maxLevel2 = 0;
    int minLevel = 0;
    int spawnCount = 0;
    int charIndex = 0;
    int phase = 0;
    int count2 = 0;
    int pendingTurns = 0;
    int setupPhase = 1;
    int extra = 0;
    int gameFlag = 0;
    boolean busy = false;
    Vector effectQueue = new Vector();
    int timer = 15;
    static Vector history = new Vector();
    int[] completion = null;
    Image frameImage2 = null;
    Actor[] items;
    Actor[] animations;
    Vector actions = new Vector();
    BattleUnit map = null;
    static int animFrame = 0;
    Vector activeTasks = new Vector();
    Vector allItems = new Vector();
    Vector activeItems = new Vector();
    static boolean confirmed = false;
    Animation animation = null;
    boolean dialogOpen = false;
    int focusIndex = -1;
    int targetY;
    static String[] loadingLines = null;
    static Animation loadingAnim;
    Image backgroundImage = null;
    Image attackFrame = null;
    Image portraitImage2 = null;
    static String[] tipLines = null;
    static int animStep2 = 1;
    static int contextPage = 1;

    static void drawLoadingScreen(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        int i = 30;
        int gap = canvas.getWidth() - 6;
        int i2 = 3;
        int height = (canvas.getHeight() - i) >> 1;
        height -= 30;
        String loadingStr = "\u88c5\u8f7d\u4e2d";
        graphics.setColor(255, 255, 255);
        graphics.drawString(loadingStr,
                (canvas.getWidth() - GameScreen.font.stringWidth(loadingStr)) >> 1,
                height - GameScreen.font.getHeight() - 5, 0);
        int width = canvas.getWidth() - (10 * 2);
        int i3 = 10;
        int i4 = 10;
        int height2 = (canvas.getHeight() - i4) >> 1;
        height2 -= 30;
        graphics.setColor(0, 0, 0);
        graphics.setColor(255, 255, 0);
        // This divides by infoScroll, so startLoading must have set it to 100 before a frame is
        // drawn. Example: a 176-pixel canvas gives width 156 and a track of 150, so infoPage 50
        // puts x at 150*100*50/100/100 = 75.
        int x = (int) ((long) ((width - (i2 * 2)) * 100) * infoPage / infoScroll / 100);
        if (loadingAnim != null) {
            Animation.draw(loadingAnim, graphics, x, height2, 7, canvas.tickCount % 5, false);
        }
        // The counter runs from 0 to 1000 and then wraps to 0, so it stays small.
        if (canvas.tickCount < 1000) {
            canvas.tickCount++;
        } else {
            canvas.tickCount = 0;
        }
        int height3 = height2 + 15 + i4;
        graphics.setColor(255, 255, 255);
        if (loadingLines != null) {
            for (int i5 = 0; i5 < loadingLines.length; i5++) {
                Util.drawText(canvas, graphics, loadingLines[i5],
                        (canvas.getWidth() - GameScreen.font.stringWidth(loadingLines[i5])) >> 1,
                        height3, 0);
                height3 += GameScreen.font.getHeight();
            }
        }
        graphics.setColor(color);
    }

    void drawCardStats(Graphics graphics, Animation animation, int i) {
        int height = GameScreen.font.getHeight();
        // This centres a 150-pixel-wide block of portrait and text.
        int width = (canvas.getWidth() - 150) >> 1;
        int height2 = (canvas.getHeight() - (height * (3 + 4))) >> 1;
        int i2 = 65;
        int i3 = 65;
        drawDialogFrame(graphics, 5, height2, canvas.getWidth() - 10, height * (3 + 4));
        int i4 = height2 + 10;
        // The frame advances once every 3 frames, and the animation must have at least one frame
        // for the modulo.
        Animation.draw(animation, graphics, width + (i2 / 2), i4 + i3, 0, (frameCounter / 3) % Animation.frameCount(animation, 0), false);
        int i5 = width + i2;
        String str = "";
        int i6 = i;
        String unitName = Unit.nameOf(i, this);
        int[] data = new MonsterImageData(this).statsOf(i6);
        for (int i7 = 0; i7 < data.length; i7++) {
            // Bars are half the stat value in pixels; a stat of 80 draws a 40-pixel bar.
            data[i7] = data[i7] / 2;
        }
        int i8 = i5 + 5;
        graphics.setColor(16776960);
        drawOutlinedText(graphics, unitName, i8, i4, 16776960, 0);
        drawFactionIcon(graphics, Unit.typeIcon(Unit.typeOf(i6, this)),
                i8 + 5 + GameScreen.font.stringWidth(unitName), i4);
        // This offset vertically centres the 5-pixel bar within one text line.
        int height3 = (height - 5) / 2;
        int i9 = i4 + height;
        String str2 = "\u6b66\u529b";
        graphics.setColor(0);
        graphics.drawString(str2, i8, i9, 0);
        // every bar starts after the width of the first label
        int stringWidth = i8 + GameScreen.font.stringWidth(str2);
        graphics.setColor(255, 0, 0);
        graphics.fillRect(stringWidth, i9 + height3, data[2], 5);
        graphics.setColor(0);
        graphics.drawRect(stringWidth, i9 + height3, data[2], 5);
        int i10 = i9 + height;
        String str3 = "\u667a\u529b";
        graphics.setColor(0);
        graphics.drawString(str3, i8, i10, 0);
        int stringWidth2 = stringWidth;
        graphics.setColor(0, 255, 0);
        graphics.fillRect(stringWidth2, i10 + height3, data[3], 5);
        graphics.setColor(0);
        graphics.drawRect(stringWidth2, i10 + height3, data[3], 5);
        int i11 = i10 + height;
        String str4 = "\u654f\u6377";
        graphics.setColor(0);
        graphics.drawString(str4, i8, i11, 0);
        int stringWidth3 = stringWidth;
        graphics.setColor(0, 0, 255);
        graphics.fillRect(stringWidth3, i11 + height3, data[5], 5);
        graphics.setColor(0);
        graphics.drawRect(stringWidth3, i11 + height3, data[5], 5);
        int i12 = i11 + height;
        String str5 = "\u9632\u5fa1";
        graphics.setColor(0);
        graphics.drawString(str5, i8, i12, 0);
        int stringWidth4 = stringWidth;
        graphics.setColor(0, 255, 255);
        graphics.fillRect(stringWidth4, i12 + height3, data[4], 5);
        graphics.setColor(0);
        graphics.drawRect(stringWidth4, i12 + height3, data[4], 5);
        Object obj = null;
        Object obj2 = null;
        drawControls(graphics, true, true);
    }

    void drawBorderedRect(Graphics graphics, int i, int i2, int i3, int i4, int i5) {
        int color = graphics.getColor();
        graphics.setColor(0, 0, 0);
        graphics.drawRect(i, i2, i3, i4);
        int i6 = i + 1;
        int i7 = i2 + 1;
        // The white frame sits one pixel inside the black one. The fill starts two pixels in and
        // is one pixel smaller again, so neither border is painted over.
        int i8 = i3 - 2;
        int i9 = i4 - 2;
        graphics.setColor(255, 255, 255);
        graphics.drawRect(i6, i7, i8, i9);
        int i10 = i6 + 1;
        int i11 = i7 + 1;
        int i12 = i8 - 1;
        int i13 = i9 - 1;
        graphics.setColor(i5);
        graphics.fillRect(i10, i11, i12, i13);
        graphics.setColor(color);
    }

    static void advanceProgress(int steps, boolean reset) {
        if (screenState != 15) {
            startLoading();
        }
        for (int i = 1; i <= steps; i++) {
            infoPage++;
            if (reset) {
                // On the reset path infoPage ends exactly equal to infoScroll. The clamp below
                // then never runs, so loadingAnim is cleared only when an ordinary step overshoots
                // the cap.
                infoPage = infoScroll;
            }
            if (infoPage > infoScroll) {
                infoPage = infoScroll;
                loadingAnim = null;
            }
            // The paint is forced after every step so the bar moves while the calling thread is
            // still busy loading.
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    static void startLoading() {
        if (loadingAnim == null) {
            // A new animation is picked only when none is held, so one survives until
            // advanceProgress reaches the cap.
            loadingAnim = new Animation(String.valueOf(String.valueOf(new StringBuffer("/mans/").append(Util.nextInt(random, 3) + 1).append(".ani"))));
        }
        // 100 is the bar maximum that drawLoadingScreen and advanceProgress divide by and clamp
        // to.
        infoScroll = 100;
        infoPage = 0;
        screenState = 15;
        if (tipLines != null) {
            loadingLines = Util.wrapText(tipLines[Util.nextInt(random, tipLines.length)],
                    canvas.getWidth() - 10, canvas);
        }
        canvas.repaint();
        canvas.serviceRepaints();
    }

    int rangeGap(int v, int min1, int max1, int i4) {
        int d = 0;
        // Both tests together mean v != max1, and the gap is zero when they are equal anyway. The
        // result is |v - max1|; for example, v 3 and max1 7 give 4.
        if (v < max1 || v > max1) {
            d += Math.abs(v - max1);
        }
        return d;
    }

    int rangeGapOther(int i, int v, int min1, int max1) {
        int d = 0;
        if (v < max1 || v > max1) {
            d += Math.abs(v - max1);
        }
        return d;
    }

    boolean isWithinRange(int range, int v, int min1, int max1, int min2) {
        if (rangeGap(v, min1, max1, min2) > range) return false;
        // The arguments shift by one here, so this compares |min1 - max1| with range. The first
        // check compares |v - max1|.
        if (rangeGapOther(v, min1, max1, min2) > range) return false;
        return true;
    }

    static void enterScene(String msg) {
        currentChoices = null;
        counter = 0;
        setFadeColor(200, 0, 0);
        // The state being left is kept in menuState before switching to 8.
        menuState = screenState;
        screenState = 8;
        currentChoices = null;
        confirmed = false;
        message = msg;
        animStep2 = 1;
    }

    /**
     * The parameter random hides the static Random field inside this method.
     */
    void reloadScene(int random) {
        if (cache != null) {
            cache.removeAllElements();
            currentText = null;
            cache = null;
            currentText = null;
            currentTextLines = null;
            pressBusy = false;
            minDistance = 999;
        }
        if (activeItems == null) {
            activeItems = new Vector();
        } else {
            activeItems.removeAllElements();
        }
        items = null;
        items = addScriptLayer(items, map, true);
        animations = null;
        actions.removeAllElements();
        history.removeAllElements();
        // The tile is reset before it is loaded with the same value.
        currentTile().reset(random);
        currentTile().load(random);
        releaseCache();
    }

    /**
     * activeTasks is searched before allItems, so an id present in both returns the activeTasks
     * entry. It returns null when the id is in neither.
     */
    Effect findItemById(int id) {
        int size = activeTasks.size();
        for (int i = 0; i < size; i++) {
            Effect props = (Effect) activeTasks.elementAt(i);
            if (props.id == id) {
                return props;
            }
            Object obj = null;
        }
        int size2 = allItems.size();
        for (int i2 = 0; i2 < size2; i2++) {
            Effect props2 = (Effect) allItems.elementAt(i2);
            if (props2.id == id) {
                return props2;
            }
            Object obj2 = null;
        }
        return null;
    }

    boolean expireEntry(Item item) {
        // Uses are spent before the checks. A consumable item at zero is removed from its holder's
        // list, while other items at zero stay in place and only report. The method returns true
        // only when uses reached zero or below.
        item.uses--;
        if (Item.isConsumable(item.itemId, this)) {
            if (item.uses <= 0) {
                listFor(Item.holderOf(item.itemId, this)).removeElement(item);
                queueText(String.valueOf(String.valueOf(Item.nameOf(item, item.itemId, this))).concat("\u5df2\u7ecf\u6d88\u5931"));
                return true;
            }
        } else if (item.uses <= 0) {
            queueText(String.valueOf(String.valueOf(Item.nameOf(item, item.itemId, this))).concat("\u5df2\u7ecf\u635f\u574f"));
            return true;
        }
        return false;
    }

    void tickEffect(Item item) {
        item.ticks--;
        if (item.ticks % 5 == 0) {
            // A use is spent only when ticks/5 falls below the remaining uses, keeping uses at
            // most ticks/5. Example: ticks 21 becomes 20, giving 4; with 5 uses, one is spent and
            // 4 remain.
            int i = item.ticks / 5;
            int i2 = item.uses;
            if (i < i2) {
                expireEntry(item);
            }
        }
    }

    void drawScrollList(Graphics graphics, String[] lines, int x, int y, int width, int height, int selected) {
        int height2 = GameScreen.font.getHeight();
        int i = height / height2;
        int length = lines.length;
        int i2 = 0;
        if (length > i) {
            i2 = i;
        } else {
            i2 = length;
        }
        int i3 = 0;
        int i4 = 0;
        int i5 = 0;
        // i5 is the first visible line, i3 one past the last visible line
        if (selected < i) {
            i5 = 0;
            i4 = selected;
            i3 = i5 + i < length ? i5 + i : length;
        } else {
            i5 = selected - (i - 1);
            i4 = i - 1;
            i3 = i5 + i < length ? i5 + i : length;
        }
        int i6 = y + 3;
        // The box grows by a fifth of its size per call while contextPage is below 5. Lines are
        // drawn only once it reaches full size, and this method never lowers it.
        int i7 = x + ((width - ((contextPage * width) / 5)) / 2);
        int i8 = y + ((height - ((contextPage * height) / 5)) / 2);
        int i9 = (width * contextPage) / 5;
        int i10 = (height * contextPage) / 5;
        drawGold(graphics, i7, i8, i9, i10);
        if (contextPage < 5) {
            contextPage++;
        }
        int color = graphics.getColor();
        graphics.setColor(0);
        if (contextPage >= 5) {
            for (int i11 = i5; i11 < i3; i11++) {
                if (i11 == selected) {
                    // The cursor moves between offsets 0 and 2 pixels, switching every 6 frames.
                    graphics.drawImage(cursorImage2, x + 5 + (((frameCounter / 6) % 2) * 2), i6 + ((height2 - cursorImage2.getHeight()) / 2), 0);
                }
                if (lines[i11].equals("\u8d85\u7ea7\u5546\u5e97")) {
                    graphics.setColor(255, 0, 0);
                }
                drawOutlinedText(graphics, lines[i11],
                        x + ((width - GameScreen.font.stringWidth(lines[i11])) / 2), i6, 0, 9282885);
                graphics.setColor(255, 255, 255);
                i6 += height2;
            }
            if (i5 > 0) {
                Util.drawArrow(canvas, graphics, arrowImage2, (canvas.getWidth() - 14) >> 1, (y - 6) - (((frameCounter / 6) % 2) * 2), 14, 8, 0);
            }
            if (i3 < length) {
                Util.drawArrow(canvas, graphics, arrowImage2, (canvas.getWidth() - 14) >> 1,
                        (y + height) - (((frameCounter / 6) % 2) * 2), 14, 8, 1);
            }
        }
        graphics.setColor(color);
    }

    public static void drawOutlinedText(Graphics graphics, String text, int i, int i2, int i3, int i4) {
        int color = graphics.getColor();
        graphics.setColor(i4);
        // The outline is drawn first at four one-pixel offsets so the main colour drawn last stays
        // on top.
        graphics.drawString(text, i - 1, i2, 0);
        graphics.drawString(text, i + 1, i2, 0);
        graphics.drawString(text, i, i2 - 1, 0);
        graphics.drawString(text, i, i2 + 1, 0);
        graphics.setColor(i3);
        graphics.drawString(text, i, i2, 0);
        graphics.setColor(color);
    }

    String cardLabel(Unit card, boolean showDaHao) {
        // A null or empty title yields the type name, or "" when showDaHao is false. Otherwise the
        // result is "title(typeName)" or the title alone.
        if (card.title == null || card.title.equals("")) {
            return showDaHao ? Unit.nameOf(card.typeId, this) : "";
        }
        return showDaHao ? String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(card.title))).append("(").append(Unit.nameOf(card.typeId, this)).append(")"))) : card.title;
    }

    int colorForType(int type) {
        // When kind is 72, every type uses the colour of type 0. Types outside 0 to 6 return 0.
        if (kind == 72) {
            type = 0;
        }
        int i = 0;
        switch (type) {
            case 0:
                i = 4667448;
                break;
            case 1:
                i = 540808;
                break;
            case 2:
                i = 3438366;
                break;
            case 3:
                i = 4920336;
                break;
            case 4:
                i = 199209;
                break;
            case 5:
                i = 4728920;
                break;
            case 6:
                i = 3690336;
                break;
        }
        return i;
    }

    /**
     * This returns the first enabled card in pool order that is not already in exclude (compared
     * by identity) and not held by any StageData in willBeDrawn. It returns null when none
     * qualifies.
     */
    Unit findAvailableCard(Vector pool, Unit[] exclude, Vector willBeDrawn) {
        int size = pool.size();
        for (int i = 0; i < size; i++) {
            Unit card = (Unit) pool.elementAt(i);
            boolean z = true;
            if (card.enabled) {
                for (int i2 = 0; i2 < exclude.length; i2++) {
                    if (exclude[i2] == card) {
                        z = false;
                        break;
                    }
                }
                if (willBeDrawn != null) {
                    int size2 = willBeDrawn.size();
                    for (int i3 = 0; i3 < size2; i3++) {
                        if (((StageData) willBeDrawn.elementAt(i3)).unit == card) {
                            z = false;
                            break;
                        }
                        Object obj = null;
                    }
                }
                if (z) {
                    return card;
                }
            }
        }
        return null;
    }

    /**
     * The entry is chosen by cumulative weight. With weights 30, 50 and 20, roll 45 picks the
     * second entry because 30 <= 45 < 80. A roll beyond the total falls back to the first entry,
     * and an empty queue throws.
     */
    SpawnEntry pickWeightedSpawn(int roll) {
        int size = queue.size();
        int i = 0;
        for (int i2 = 0; i2 < size; i2++) {
            SpawnEntry spawnData = (SpawnEntry) queue.elementAt(i2);
            i += spawnData.weight;
            if (roll < i) {
                return spawnData;
            }
        }
        return (SpawnEntry) queue.elementAt(0);
    }

    boolean containsCardId(Vector cards, int id) {
        int size = cards.size();
        for (int i = 0; i < size; i++) {
            if (id == ((Unit) cards.elementAt(i)).typeId) {
                return true;
            }
        }
        return false;
    }

    void spawnEnemies() {
        int count = Util.nextInt(random, spawnCount) + 1;
        for (int i = 0; i < count; i++) {
            SpawnEntry pickWeightedSpawn = pickWeightedSpawn(Util.nextInt(random, 101));
            // The level is scaled by difficulty + 1. Example: minLevel 3, a roll of 2 and
            // difficulty 1 give (2+3)*2 = 10.
            int level = (Util.nextInt(random, maxLevel2 - minLevel) + minLevel) * (difficulty + 1);
            // A roll of 0 forces level 1 regardless of difficulty.
            if (Util.nextInt(random, 10) == 0) {
                level = 1;
            }
            Unit placeNewUnit = placeNewUnit(pickWeightedSpawn.unitType, level, pickWeightedSpawn.variant, pickWeightedSpawn.extra);
            // effects2 is not cleared before spawning, so new enemies are appended after any
            // already held.
            effects2.addElement(placeNewUnit);
            placeUnit(placeNewUnit.typeId);
            Object obj = null;
        }
    }

    void loadBattle() {
        units = null;
        evolveQueue.removeAllElements();
        dirty2 = true;
        activeUnits.removeAllElements();
        int size = party.size();
        boolean z = false;
        for (int i = 0; i < size; i++) {
            if (((Unit) party.elementAt(i)).enabled) {
                z = true;
                break;
            }
            Object obj = null;
        }
        // At least one party unit must be enabled, so the first unit is forced on. This needs a
        // non-empty party.
        if (!z) {
            Unit unit = (Unit) party.elementAt(0);
            unit.enabled = true;
            unit.status = 1;
        }
        if (loaded) {
            displayState.play(2);
        }
        releaseMapImages(false);
        // Collection is requested between releases so freed images can be reclaimed before the
        // battle images below are loaded.
        System.gc();
        freeSprites();
        System.gc();
        clearAttackImages();
        System.gc();
        System.gc();
        gameFlag = 0;
        deadUnits.removeAllElements();
        int size2 = party.size();
        System.gc();
        int i2 = 0;
        // Only reserve units count toward highlightLimit. i3 is stepped back for the others, while
        // i2 always advances and stops the loop at the party's end.
        for (int i3 = 0; i3 < highlightLimit && i2 < size2; i3++) {
            Unit unit2 = (Unit) party.elementAt(i2);
            unit2.sprite = null;
            System.gc();
            if (isReserve(unit2)) {
                unit2.frames = null;
                unit2.sprite = null;
                activeUnits.addElement(unit2);
                Unit.prepare(unit2);
                i2++;
            } else {
                i3--;
                i2++;
            }
            // The loop above fills activeUnits in party order.
            Object obj2 = null;
        }
        fadeRed = -1;
        fadeGreen = -1;
        fadeBlue = -1;
        charIndex = 0;
        phase = 0;
        count2 = 0;
        timer = 15;
        pendingTurns = 0;
        extra = 0;
        aligned = false;
        startLoading();
        if (Game.backdrop == null) {
            if (this.name == null || this.name.equals("")) {
                this.portraitImage = Util.loadImage(this.portraitImage,
                        String.valueOf(String.valueOf(new StringBuffer("/attack/").append("dong").append(".png"))));
            } else {
                this.portraitImage = Util.loadImage(this.portraitImage, this.name);
            }
            // If the named image fails to load, a second fixed path is tried.
            if (this.portraitImage == null) {
                this.portraitImage = Util.loadImage(this.portraitImage,
                        String.valueOf(String.valueOf(new StringBuffer("/attack/").append("senlin").append(".png"))));
            }
        }
        this.backgroundImage = Util.loadImage(this.backgroundImage, "/attack/shandow.png");
        this.attackFrame = Util.loadImage(this.attackFrame, "/attack/attackframe.png");
        this.portraitImage2 = Util.loadImage(this.portraitImage2, "/attack/attacksel.png");
        this.animation = new Animation("/daoguang.ani");
        advanceProgress(10, false);
        // When busy, the enemies already in effects2 are reused with their frames and sprite
        // dropped; otherwise a new set is spawned.
        if (!busy) {
            spawnEnemies();
        } else {
            int size3 = effects2.size();
            for (int i4 = 0; i4 < size3; i4++) {
                Unit unit3 = (Unit) effects2.elementAt(i4);
                unit3.frames = null;
                unit3.sprite = null;
                placeUnit(unit3.typeId);
                Object obj3 = null;
            }
        }
        for (int i5 = 0; i5 < this.myTeam.length; i5++) {
            this.myTeam[i5] = null;
        }
        for (int i6 = 0; i6 < this.creatures.length; i6++) {
            this.creatures[i6] = null;
        }
        Unit.resetAll();
        System.gc();
        for (int i7 = 0; i7 < this.randomsA.length; i7++) {
            this.randomsA[i7] = Util.nextInt(random, 10);
        }
        for (int i8 = 0; i8 < this.cellFlags.length; i8++) {
            this.cellFlags[i8] = Util.nextInt(random, 10);
        }
        // with three or more slots the first pick goes to the middle slot
        for (int i9 = 0; i9 < slotCount; i9++) {
            Unit findAvailableCard = findAvailableCard(this.activeUnits, this.myTeam, null);
            if (findAvailableCard != null) {
                Unit.enterBattle(findAvailableCard);
            }
            if (slotCount >= 3) {
                switch (i9) {
                    case 0:
                        this.myTeam[1] = findAvailableCard;
                        break;
                    case 1:
                        this.myTeam[0] = findAvailableCard;
                        break;
                    case 2:
                        this.myTeam[2] = findAvailableCard;
                        break;
                    default:
                        this.myTeam[i9] = findAvailableCard;
                        break;
                }
                Object obj4 = null;
            } else {
                this.myTeam[i9] = findAvailableCard;
                Object obj5 = null;
            }
        }
        for (int i10 = 0; i10 < slotCount; i10++) {
            // Enemies use the same middle-first slot order as the team above.
            Unit findAvailableCard2 = findAvailableCard(this.effects2, this.creatures, null);
            if (findAvailableCard2 != null) {
                Unit.enterBattle(findAvailableCard2);
            }
            if (slotCount >= 3) {
                switch (i10) {
                    case 0:
                        this.creatures[1] = findAvailableCard2;
                        break;
                    case 1:
                        this.creatures[0] = findAvailableCard2;
                        break;
                    case 2:
                        this.creatures[2] = findAvailableCard2;
                        break;
                    default:
                        this.creatures[i10] = findAvailableCard2;
                        break;
                }
            } else {
                this.creatures[i10] = findAvailableCard2;
            }
            Object obj6 = null;
        }
        currentPlayer().layout(this.myTeam);
        currentPlayer().layout(this.creatures);
        int width = canvas.getWidth();
        // A width of exactly 170 matches neither of the first two tests and gets the 45 margin.
        if (width < 170) {
            this.sideMargin = 10;
        } else if (width > 170 && width < 220) {
            this.sideMargin = 30;
        } else {
            this.sideMargin = 45;
        }
        for (int i11 = 0; i11 < this.columnWidths.length; i11++) {
            // Empty slots keep whatever width was stored before; they are not reset.
            if (this.myTeam[i11] != null) {
                this.columnWidths[i11] = 30 + Animation.frameSize(Unit.animationFor(this.myTeam[i11].typeId, this), this.myTeam[i11].pose, this.myTeam[i11].facing)[0];
            }
        }
        for (int i12 = 0; i12 < this.bottomSlotWidths.length; i12++) {
            if (this.creatures[i12] != null) {
                this.bottomSlotWidths[i12] = 30 + Animation.frameSize(Unit.animationFor(this.creatures[i12].typeId, this), this.creatures[i12].pose, this.creatures[i12].facing)[0];
            }
        }
        this.setupPhase = 0;
        // Each call adds 10 to the bar. Five calls bring it to 50, and the final reset call fills
        // it to 100.
        advanceProgress(10, false);
        advanceProgress(10, false);
        this.firstCard = null;
        this.secondCard = null;
        this.targetCard = null;
        this.lastCard = null;
        advanceProgress(10, false);
        advanceProgress(10, false);
        this.eImage = Util.loadImage(this.eImage, "/e.png");
        this.bannerImage = Util.loadImage(this.bannerImage, "/diwo.png");
        this.bloodAnim = new Animation("/attack/blood.ani");
        this.bgSprite = new Animation("/attack/a.ani");
        this.effectAnimB = new Animation("/attack/b.ani");
        this.beAttackAnim = new Animation("/attack/beattack.ani");
        this.frameImage = Util.loadImage(this.frameImage, "/myeffect.png");
        this.ballImage = Util.loadImage(this.ballImage, "/ball.png");
        effectQueue.removeAllElements();
        advanceProgress(10, true);
        // The state changes only after every image and animation above has been loaded.
        screenState = 16;
        int size4 = this.advisorIds.size();
        for (int i13 = 0; i13 < size4; i13++) {
            // Advisor ids are stored as strings and must parse as integers, or parseInt throws
            // NumberFormatException.
            int parseInt = Integer.parseInt((String) this.advisorIds.elementAt(i13));
            queueScript(String.valueOf(String.valueOf(new StringBuffer("\u667a\u56ca\u56e2\u6210\u5458 ")
                    .append(TextUtil.titleOf(parseInt)).append(" ").append(TextUtil.nameOf(parseInt)))), null);
        }
    }

}
