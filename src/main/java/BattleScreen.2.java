import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Screen that drives map entry, battles, menus and shop prompts. Much of its state is static and
 * is also read through instance.
 */
public class BattleScreen implements Screen {
    ItemInfo menuPanel = null;
    static boolean[] eventFlags;
    BattleView battleView = null;
    static BattleScreen instance = null;
    static GameCanvas canvas = null;
    Vector evolveQueue = new Vector<>();
    int itemHeight = 26;
    boolean autoScroll = true;
    static Sound displayState = null;
    static boolean loaded = false;
    String nameText = null;
    static int stepScale = 1;
    static long gold2 = 0L;
    int moveSpeed = 2;
    TileCache tileCache = new TileCache();
    Image tileImage = null;
    Image mapImage = null;
    int mapIndex = 0;
    boolean showMenu = false;
    static int globalTimer = 0;
    static String message = null;
    static int menuState = -1;
    static String[] dialogOptions = null;
    static Vector scriptQueue = null;
    static String scriptLine = null;
    boolean scriptActive = false;
    static String[] scriptArgs = null;
    int scriptDelay = 999;
    static int infoPage = 0;
    static int infoScroll = 0;
    boolean isActive = true;
    int selectedIndex = 0;
    boolean active = true;
    int returnState;
    static int dialogIndex = 0;
    boolean eventRunning = false;
    Animation animSprite;
    int tileSize = 16;
    static Random random = new Random();
    int scrollX = 0;
    int scrollY = 0;
    int cameraX = 10;
    int cameraY = 10;
    int frame = 0;
    int layer;
    static int screenState = 0;
    int lastAction = -99;
    int stepCounter = 0;
    Unit[] enemyTeam = null;
    Image cursorImage = null;
    Image bannerImage = null;
    Image portraitImage = null;
    boolean firstFrame = true;
    int[] slotStates = new int[teamSize];
    String[] lines = null;
    int selectedSlot = 0;
    int offset = 0;
    Image hudImage = null;
    Image ballImage = null;
    Animation beAttackAnim = null;
    Animation bloodAnim = null;
    Image iconImage = null;
    Animation attackAnim = null;
    Animation hitAnim = null;
    Unit[] myTeam = new Unit[teamSize];
    Unit[] creatures = new Unit[teamSize];
    Unit currentCard;
    Unit playerHero;
    Unit targetUnit;
    Vector ownedUnits = new Vector<>();
    Vector myParty = new Vector<>();
    Vector enemies = new Vector<>();
    Vector battleEffects = new Vector<>();
    int animFrame = 0;
    int cursor = 0;
    int battleOutcome = 0;
    boolean pendingReward = false;
    int firstRewardId;
    int secondRewardId;
    static Vector history = new Vector<>();
    BattleState battle = null;
    KeyHandler activeHandler = null;
    String[] menuItems = null;
    String[] infoItems = null;
    Image arrowImage = null;
    Actor[] actors;
    Actor[] extraActors;
    Vector actions = new Vector<>();
    Vector currentList = null;
    static Figure activeUnit = null;
    BattleUnit mapData = null;
    static int stage = 0;
    int currentMap = 0;
    Vector pendingTexts = new Vector<>();
    String[] choiceTexts = null;
    int choiceIndex = 0;
    int menuScroll = 0;
    static int difficulty = 1;
    static Image worldMapImage = null;
    static int[][] heightMap = null;
    static Image bgImage = null;
    static int[][] collisionMap = null;
    static boolean confirmed = false;
    static int speedLevel = 1;
    Animation effectAnim = null;
    Animation skillAnim = null;
    int pendingEvent = -1;
    MapEvent[] mapEvents = null;
    Vector followers = new Vector<>();
    int idleTicks = 0;
    int focusIndex = -1;
    int timeoutTicks = 120;
    boolean evolvePending = false;
    int savedX;
    int savedY;
    Image frameImage = null;
    Image fireImage = null;
    Image shadowImage = null;
    int timer = 0;
    int blinkCounter = 0;
    boolean canMove = true;
    int messageTimer = 0;
    Vector messageQueue = new Vector<>();

    /**
     * z true also drops mapImage; the tile cache is cleared in both cases.
     */
    void releaseMapImages(boolean z) {
        if (z) {
            mapImage = null;
        }
        if (tileCache != null) {
            tileCache.clear();
        }
        System.gc();
    }

    void releaseCache() {
        menuPanel = null;
        System.gc();
    }

    /**
     * Switches to map mapId, passing col and row on to loadMap; -1 in either skips the placement
     * loop. Sprites, queues, scripts and actors of the old map are dropped before the new map is
     * read, with System.gc between stages.
     */
    void enterMap(int mapId, int col, int row, int facing) {
        if (animSprite != null) {
            Animation.release(animSprite);
        }
        lastAction = -99;
        animSprite = null;
        eventRunning = false;
        timeoutTicks = 120;
        mapEvents = null;
        active = false;
        clearQueue();
        // false keeps mapImage and only clears the tile cache.
        releaseMapImages(false);
        freeSprites();
        isActive = true;
        this.currentMap = mapId;
        // Script state is reset only when a queue exists; otherwise scriptActive and scriptDelay
        // keep their values. 999 matches the field's initial delay.
        if (scriptQueue != null) {
            scriptQueue.removeAllElements();
            scriptLine = null;
            scriptQueue = null;
            scriptLine = null;
            scriptArgs = null;
            scriptActive = false;
            scriptDelay = 999;
        }
        System.gc();
        // Progress advances by 3 after each loading stage, eight times in all; only the last call
        // passes true.
        advanceProgress(3, false);
        if (pendingTexts == null) {
            pendingTexts = new Vector<>();
        } else {
            pendingTexts.removeAllElements();
        }
        messageQueue.removeAllElements();
        evolveQueue.removeAllElements();
        mapData.target = null;
        mapData.source = null;
        if (actors != null) {
            for (int i2 = 0; i2 < actors.length; i2++) {
                actors[i2] = null;
            }
        }
        // The old entries and array are released and collected before createActors builds a new
        // array, so createActors receives null.
        actors = null;
        System.gc();
        actors = createActors(actors, mapData, true);
        extraActors = null;
        advanceProgress(3, false);
        actions.removeAllElements();
        advanceProgress(3, false);
        System.gc();
        ItemInfo map = new ItemInfo(this);
        map.prepare(mapId);
        System.gc();
        advanceProgress(3, false);
        map.load(mapId);
        System.gc();
        advanceProgress(3, false);
        System.gc();
        advanceProgress(3, false);
        loadMap("/maps/" + mapId + ".map", mapId, col, row, true);
        releaseCache();
        System.gc();
        advanceProgress(3, false);
        history.removeAllElements();
        advanceProgress(3, true);
        System.gc();
        mapData.facing = facing;
        BattleUnit.reset(mapData);
        initMapState();
        if (col != -1 && row != -1) {
            // Placement repeats until placeUnitAt returns 0, calling spawnMonsters with moveSpeed
            // * stepScale on each pass; the loop ends only then.
            for (int placed = placeUnitAt(1, moveSpeed * stepScale, cameraX, cameraY, mapData); placed != 0;
                    placed = placeUnitAt(1, moveSpeed * stepScale, cameraX, cameraY, mapData)) {
                spawnMonsters(moveSpeed * stepScale);
            }
        }
        mapData.path.removeAllElements();
        // Followers are stacked on the camera position with the player's facing and empty paths,
        // so none carries a path over from the previous map.
        int size = followers.size();
        for (int i2 = 0; i2 < size; i2++) {
            BattleUnit follower = (BattleUnit) followers.elementAt(i2);
            follower.path.removeAllElements();
            follower.x = cameraX;
            follower.y = cameraY;
            follower.facing = mapData.facing;
            BattleUnit.reset(follower);
        }
    }

    public void setLastAction(int lastAction) {
        this.lastAction = lastAction;
    }

    /**
     * 53, 50 and 56 are the MIDP KEY_NUM5, KEY_NUM2 and KEY_NUM8 codes, and each shares a branch
     * with a negative code.
     */
    void handleKeyAction(int keyCode) {
        switch (keyCode) {
            case -7:
                {
                    // Without an active command, -7 pops the state instead of picking a branch.
                    if (activeUnit == null) {
                        popState();
                        break;
                    }
                    // The branch is taken from the current choiceIndex before clearCallback and
                    // advance run, then becomes currentList for advancePath.
                    Vector branch = ((SpecialCommand) activeUnit).script.branch(((SpecialCommand) activeUnit).options[choiceIndex]);
                    clearCallback(activeUnit);
                    advance();
                    currentList = branch;
                    advancePath();
                    break;
                }
            case -6:
            case -5:
            case 53:
                if (activeUnit != null) {
                    Vector branch = ((SpecialCommand) activeUnit).script.branch(((SpecialCommand) activeUnit).options[choiceIndex]);
                    clearCallback(activeUnit);
                    advance();
                    currentList = branch;
                    advancePath();
                }
                break;
            case -2:
            case 56:
                choiceIndex++;
                // Wrapping assumes choiceTexts is non-null and non-empty; with an empty array, an
                // up press leaves choiceIndex at -1.
                if (choiceIndex >= choiceTexts.length) {
                    choiceIndex = 0;
                }
                break;
            case -1:
            case 50:
                choiceIndex--;
                if (choiceIndex < 0) {
                    choiceIndex = choiceTexts.length - 1;
                }
                break;
            default:
                break;
        }
        setLastEvent(keyCode);
    }

    void handleKeyEvent(int keyCode) {
        // Keys are ignored until the fade finishes, so presses during a transition are dropped,
        // not queued.
        if (!isFadeComplete()) {
            return;
        }
        switch (keyCode) {
            // -7 clears every static GameShopMenu flag, and a few of them have side effects. A
            // full skill grid reopens the options with a message, and an interrupted purchase
            // requeues the choice at savedX/savedY. A declined revive resets the unit and sets
            // battleOutcome to -1 when no party member is alive. A pending item is handed back to
            // Game for the current map.
            case -7:
                evolvePending = false;
                screenState = menuState;
                new GameShopMenu();
                GameShopMenu.flyModeFlag = false;
                new GameShopMenu();
                GameShopMenu.heroUnlockFlag = false;
                new GameShopMenu();
                GameShopMenu.coinPackFlag = false;
                new GameShopMenu();
                if (GameShopMenu.skillGridFullFlag) {
                    new GameShopMenu();
                    GameShopMenu.skillGridFullFlag = false;
                    openOptions();
                    queueScript("\u7279\u6280\u5df2\u6ee1\uff0c\u8bf7\u9009\u62e9\u66ff\u6362", null);
                }
                new GameShopMenu();
                if (GameShopMenu.purchasingFlag) {
                    new GameShopMenu();
                    GameShopMenu.purchasingFlag = false;
                    queueChoice(savedX, savedY, activeUnit, false);
                }
                new GameShopMenu();
                if (GameShopMenu.reviveTarget != null) {
                    new GameShopMenu();
                    Unit.resetState(GameShopMenu.reviveTarget);
                    if (!hasReadyUnit(true)) {
                        battleOutcome = -1;
                    }
                }
                new GameShopMenu();
                GameShopMenu.coinBonusFlag = false;
                new GameShopMenu();
                GameShopMenu.reviveTarget = null;
                new GameShopMenu();
                GameShopMenu.captureFlag = false;
                new GameShopMenu();
                if (GameShopMenu.pendingItemId != -1) {
                    Game game = Game.instance;
                    new GameShopMenu();
                    game.returnItem(GameShopMenu.pendingItemId, currentMap);
                }
                new GameShopMenu();
                GameShopMenu.pendingItemId = -1;
                new GameShopMenu();
                if (GameShopMenu.pendingHero != null) {
                    new GameShopMenu();
                    GameShopMenu.pendingHero = null;
                }
                new GameShopMenu();
                GameShopMenu.lockSkillFlag = false;
                // focusIndex holds the screen saved by tickRandomEvent when it opened the shop.
                // Restoring it returns there once the shop is left.
                if (focusIndex != -1) {
                    screenState = focusIndex;
                    focusIndex = -1;
                }
                break;
            case -6:
            case -5:
            case 53:
                screenState = menuState;
                // confirmed is set on every press through this branch. handleMenuItem reads it for
                // its exit and save entries and clears it after acting.
                confirmed = true;
                new GameShopMenu();
                // Pending shop prompts are checked in a fixed order, and only the first pending
                // one consumes the key. The menuState dispatch below is reached only when none of
                // them is pending.
                if (GameShopMenu.skillGridFullFlag) {
                    if (new GameShopMenu().confirmPendingHero()) {
                        gold2 += 1000L;
                        playerHero.skillsChanged = true;
                        learnSkill(battle.skill.id);
                    } else {
                        openOptions();
                        queueScript("\u7279\u6280\u5df2\u6ee1\uff0c\u8bf7\u9009\u62e9\u66ff\u6362", null);
                    }
                    setLastEvent(keyCode);
                    return;
                }
                if (evolvePending) {
                    evolvePending = false;
                    beginEvolution(currentCard);
                    setLastEvent(keyCode);
                    return;
                }
                new GameShopMenu();
                if (GameShopMenu.purchasingFlag) {
                    new GameShopMenu().finishPurchase(this);
                    setLastEvent(keyCode);
                    return;
                }
                new GameShopMenu();
                if (GameShopMenu.flyModeFlag) {
                    new GameShopMenu().enableFlyFeature(this);
                    setLastEvent(keyCode);
                    return;
                }
                new GameShopMenu();
                if (GameShopMenu.coinBonusFlag) {
                    new GameShopMenu().grantCoinBonus(this);
                    setLastEvent(keyCode);
                    return;
                }
                new GameShopMenu();
                if (GameShopMenu.pendingItemId != -1) {
                    new GameShopMenu();
                    // A pending item is consumed through Game.useItem only when applyPendingItem
                    // accepts it. A refusal returns the item for the current map, as the -7 path
                    // does.
                    if (new GameShopMenu().applyPendingItem(this)) {
                        Game.instance.useItem();
                    } else {
                        Game game = Game.instance;
                        new GameShopMenu();
                        game.returnItem(GameShopMenu.pendingItemId, currentMap);
                    }
                    setLastEvent(keyCode);
                    return;
                }
                new GameShopMenu();
                if (GameShopMenu.coinPackFlag) {
                    new GameShopMenu().grantCoinPack(this);
                    setLastEvent(keyCode);
                    return;
                }
                new GameShopMenu();
                if (GameShopMenu.reviveTarget != null) {
                    if (new GameShopMenu().confirmDialog(this)) {
                        // bring the unit back with full hp and mp
                        new GameShopMenu();
                        GameShopMenu.reviveTarget.alive = true;
                        new GameShopMenu();
                        Unit revived = GameShopMenu.reviveTarget;
                        new GameShopMenu();
                        revived.hp = GameShopMenu.reviveTarget.maxHp;
                        new GameShopMenu();
                        Unit restored = GameShopMenu.reviveTarget;
                        new GameShopMenu();
                        restored.mp = GameShopMenu.reviveTarget.maxMp;
                        new GameShopMenu();
                        GameShopMenu.reviveTarget.status = null;
                        new GameShopMenu();
                        GameShopMenu.reviveTarget.portrait = null;
                        new GameShopMenu();
                        GameShopMenu.reviveTarget.statusTurns = 0;
                        new GameShopMenu();
                        Unit.refresh(GameShopMenu.reviveTarget);
                        new GameShopMenu();
                        GameShopMenu.reviveTarget.revived = true;
                        // battleOutcome returns to 0, so a -1 set when the party had no living
                        // member no longer stands.
                        battleOutcome = 0;
                        BattleScreen screen = instance;
                        new GameShopMenu();
                        queueScript(screen.cardLabel(GameShopMenu.reviveTarget, true) + "\u5df2\u7ecf\u590d\u6d3b", null);
                    } else {
                        new GameShopMenu();
                        Unit.resetState(GameShopMenu.reviveTarget);
                    }
                    new GameShopMenu();
                    GameShopMenu.reviveTarget = null;
                    setLastEvent(keyCode);
                    return;
                }
                new GameShopMenu();
                if (GameShopMenu.captureFlag) {
                    if (new GameShopMenu().confirmCapture()) {
                        // Capture moves targetUnit from enemies into ownedUnits and empties the
                        // selected creature slot on instance. 35 is the same value that menuState
                        // routes to handleRenameKey.
                        screenState = 35;
                        instance.creatures[instance.selectedSlot] = null;
                        ownedUnits.addElement(targetUnit);
                        enemies.removeElement(targetUnit);
                        enterScene("\u6355\u7f1a\u6210\u529f\uff0c\u662f\u5426\u8981\u4e3a\u4f60\u7684\u65b0\u4f19\u4f34\u53d6\u540d\u5b57\uff1f");
                    }
                    setLastEvent(keyCode);
                    return;
                }
                new GameShopMenu();
                if (GameShopMenu.lockSkillFlag) {
                    new GameShopMenu().enableLockPicking(this);
                    setLastEvent(keyCode);
                    return;
                }
                new GameShopMenu();
                if (GameShopMenu.pendingHero != null) {
                    new GameShopMenu().removeLevelCap(this);
                    setLastEvent(keyCode);
                    return;
                }
                switch (menuState) {
                    case 13:
                        handleKeyEquipmentReplace(keyCode);
                        setLastEvent(keyCode);
                        break;
                    case 16:
                        getBattleView().handleKey(keyCode);
                        break;
                    case 20:
                        activeHandler.handleKey(keyCode);
                        break;
                    case 21:
                    case 99:
                        handleMainMenuKey(keyCode);
                        break;
                    case 23:
                        handleInfoKey(keyCode);
                        break;
                    case 29:
                    case 30:
                        handlePartyKey(keyCode);
                        break;
                    case 35:
                        getBattleView().handleRenameKey(keyCode);
                        break;
                    case 72:
                        Game.instance.handleKey(keyCode);
                        break;
                    case 74:
                    case 75:
                        battle.handleKey(keyCode);
                        break;
                    case 84:
                        // This is the same focus restore as the -7 path, done before the shop sees
                        // the key.
                        if (focusIndex != -1) {
                            screenState = focusIndex;
                            focusIndex = -1;
                        }
                        new GameShopMenu().handleKey(keyCode, this);
                        setLastEvent(keyCode);
                        break;
                    default:
                        break;
                }
                break;
            case -2:
            case 56:
                // Dialog navigation wraps in both directions and does nothing while dialogOptions
                // is null.
                if (dialogOptions != null) {
                    dialogIndex++;
                    if (dialogIndex > dialogOptions.length - 1) {
                        dialogIndex = 0;
                    }
                }
                break;
            case -1:
            case 50:
                if (dialogOptions != null) {
                    dialogIndex--;
                    if (dialogIndex < 0) {
                        dialogIndex = dialogOptions.length - 1;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Damage grows with the level gap. The amount dealt is capped at the target's remaining hp and
     * multiplied by one tenth of how far the target out-levels the unit, with a multiplier of at
     * least 1. The result is floored at 10, then multiplied by speedLevel. Example: damage 50 on a
     * target with 40 hp, target level 35 against unit level 10, speedLevel 3. The gap of 25 gives
     * base 2, so 40 * 2 = 80, then 80 * 3 = 240, then 240 / 10 * 7 = 168.
     */
    int computeDamage(Unit unit, int damage, Unit target) {
        int level;
        if (damage > target.hp) {
            level = target.hp;
        } else {
            level = damage;
        }
        int diff = target.level - unit.level;
        int base;
        // Integer division turns any gap below 10, and any negative gap, into 0 or less here, so
        // those cases use a multiplier of 1.
        if (diff / 10 <= 0) {
            base = 1;
        } else {
            base = diff / 10;
        }
        int damage2 = level * base;
        // The floor applies before the speed multiplier, so even a zero hit returns at least 10 *
        // speedLevel before the 70% cut.
        if (damage2 < 10) {
            damage2 = 10;
        }
        int damage3 = damage2 * speedLevel;
        // higher speed levels are scaled down to 70%
        if (speedLevel > 2) {
            // Dividing before multiplying drops the ones digit first: 245 becomes 24 * 7 = 168,
            // not 171.
            damage3 = damage3 / 10 * 7;
        }
        return damage3;
    }

    /**
     * Searches instance's arrays, not this object's, by reference equality, and returns -1 when
     * target is not on that side.
     */
    int findUnitIndex(Unit target, boolean playerTeam) {
        int i = -1;
        if (playerTeam) {
            for (int i2 = 0; i2 < instance.myTeam.length; i2++) {
                if (instance.myTeam[i2] == target) {
                    return i2;
                }
            }
            return i;
        }
        for (int i3 = 0; i3 < instance.creatures.length; i3++) {
            if (instance.creatures[i3] == target) {
                i = i3;
                break;
            }
        }
        return i;
    }

    /**
     * Tears down battle state, then either grants a reward or returns to returnState. Animations
     * are released, and sprites disposed, before their references are dropped.
     */
    void releaseResources() {
        battleView = null;
        if (attackAnim != null) {
            Animation.release(attackAnim);
        }
        attackAnim = null;
        if (hitAnim != null) {
            Animation.release(hitAnim);
        }
        hitAnim = null;
        if (skillAnim != null) {
            Animation.release(skillAnim);
        }
        skillAnim = null;
        System.gc();
        if (loaded) {
            displayState.play(0);
        }
        autoScroll = true;
        if (enemyTeam != null) {
            for (int i = 0; i < enemyTeam.length; i++) {
                enemyTeam[i] = null;
            }
        }
        enemyTeam = null;
        battleEffects.removeAllElements();
        System.gc();
        myParty.removeAllElements();
        enemies.removeAllElements();
        System.gc();
        portraitImage = null;
        frameImage = null;
        fireImage = null;
        shadowImage = null;
        ballImage = null;
        System.gc();
        Item.clearCache();
        clearAttackImages();
        System.gc();
        Unit.clearCache();
        MagicBonus.clearCache();
        System.gc();
        int size = myParty.size();
        for (int i = 0; i < size; i++) {
            Unit unit = (Unit) myParty.elementAt(i);
            if (unit != null && unit.portrait != null) {
                unit.portrait = null;
                Unit.releasePortrait(unit);
            }
        }
        for (int i = 0; i < myTeam.length; i++) {
            if (myTeam[i] != null) {
                myTeam[i].portrait = null;
                Unit.releasePortrait(myTeam[i]);
                myTeam[i] = null;
            }
        }
        for (int i = 0; i < creatures.length; i++) {
            creatures[i] = null;
        }
        System.gc();
        hudImage = null;
        if (beAttackAnim != null) {
            Animation.release(beAttackAnim);
        }
        beAttackAnim = null;
        System.gc();
        if (bloodAnim != null) {
            Animation.release(bloodAnim);
        }
        bloodAnim = null;
        System.gc();
        frameImage = null;
        tileImage = null;
        iconImage = null;
        System.gc();
        bgImage = null;
        collisionMap = null;
        worldMapImage = null;
        heightMap = null;
        System.gc();
        if (currentCard != null && currentCard.sprite != null) {
            currentCard.sprite.dispose();
            currentCard.sprite = null;
        }
        currentCard = null;
        System.gc();
        if (targetUnit != null && targetUnit.sprite != null) {
            targetUnit.sprite.dispose();
            targetUnit.sprite = null;
        }
        targetUnit = null;
        System.gc();
        // The reward id follows screenState: 31 picks firstRewardId and 32 picks secondRewardId.
        // Without a pending reward, the screen goes back to returnState and the random shop
        // counter ticks. pendingReward is cleared either way.
        if (pendingReward) {
            Actor2 reward = null;
            if (screenState == 31) {
                reward = new Actor2(37, firstRewardId);
            } else if (screenState == 32) {
                reward = new Actor2(37, secondRewardId);
            }
            applyTile(reward);
        } else {
            screenState = returnState;
            tickRandomEvent();
        }
        pendingReward = false;
    }

    /**
     * True when any unit on that side is alive; an empty list gives false. Every element must be a
     * non-null Unit.
     */
    boolean hasReadyUnit(boolean playerTeam) {
        boolean found = false;
        if (playerTeam) {
            int size = myParty.size();
            for (int i = 0; i < size; i++) {
                if (((Unit) myParty.elementAt(i)).alive) {
                    return true;
                }
            }
            return found;
        }
        int size = enemies.size();
        for (int i = 0; i < size; i++) {
            if (((Unit) enemies.elementAt(i)).alive) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Column 0 of each skills row holds the skill id; returns the first matching row, or -1.
     */
    int findSkillIndex(Unit unit, int skillId) {
        for (int i = 0; i < unit.skills.length; i++) {
            if (skillId == unit.skills[i][0]) {
                return i;
            }
        }
        return -1;
    }

    // every 20th call opens the shop on a random page
    void tickRandomEvent() {
        idleTicks++;
        // focusIndex is cleared on every call and set only on every 20th call, to the screen that
        // handleKeyEvent restores when the opened shop is left.
        focusIndex = -1;
        if (idleTicks % 20 == 0) {
            focusIndex = screenState;
            int i = Util.randomInt(random, 4);
            if (i == 0) {
                new GameShopMenu().open(this);
                new GameShopMenu();
                GameShopMenu.selectedTab = 1;
                // Sending 53 selects the chosen tab through the shop's own confirm branch.
                new GameShopMenu().handleKey(53, this);
            } else if (i == 1) {
                new GameShopMenu().open(this);
                new GameShopMenu();
                GameShopMenu.selectedTab = 2;
                new GameShopMenu().handleKey(53, this);
            } else if (i == 2) {
                new GameShopMenu().open(this);
                new GameShopMenu();
                GameShopMenu.selectedTab = 4;
                new GameShopMenu().handleKey(53, this);
            } else if (i == 3) {
                new GameShopMenu().open(this);
                // On difficulty 2 this branch opens tab 4 instead of 5, the same tab as the branch
                // above.
                if (difficulty != 2) {
                    new GameShopMenu();
                    GameShopMenu.selectedTab = 5;
                    new GameShopMenu().handleKey(53, this);
                } else {
                    new GameShopMenu();
                    GameShopMenu.selectedTab = 4;
                    new GameShopMenu().handleKey(53, this);
                }
            }
        }
    }

    void handleMainMenuKey(int keyCode) {
        switch (keyCode) {
            // This path calls tickRandomEvent, so leaving through it counts toward the
            // every-20th-call shop opening.
            case -7:
                popState();
                bannerImage = null;
                menuItems = null;
                tickRandomEvent();
                clearAttackImages();
                break;
            case -6:
            case -5:
            case 53:
                // menuItems must hold at least one entry, both here and for the wrap below.
                handleMenuItem(menuItems[selectedIndex]);
                break;
            case -2:
            case 56:
                selectedIndex++;
                if (selectedIndex >= menuItems.length) {
                    selectedIndex = 0;
                }
                break;
            case -1:
            case 50:
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = menuItems.length - 1;
                }
                break;
            default:
                break;
        }
    }

    void handleMenuItem(String itemText) {
        if (itemText.equals("\u667a\u56ca\u56e2")) {
            openAdvisors();
        }
        if (itemText.equals("\u6e38\u620f\u5e2e\u52a9")) {
            MenuScreen.showHelp(canvas);
        } else if (itemText.equals("\u8d85\u7ea7\u5546\u5e97")) {
            new GameShopMenu().open(this);
        } else if (itemText.equals("\u9000\u51fa\u6e38\u620f")) {
            // Exit and save ask first. They act only when confirmed is already set, and clear it
            // so the next selection asks again.
            if (!confirmed) {
                enterScene("\u662f\u5426\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f");
            } else {
                confirmed = false;
                exitGame();
                canvas.mode = 1;
                canvas.nextScreen = 21;
                screenState = 21;
                canvas.applyScreen();
            }
        } else if (itemText.equals("\u67e5\u770b\u4efb\u52a1")) {
            openQuests();
        } else if (itemText.equals("\u6211\u7684\u4ed3\u5e93")) {
            openStorage();
        } else if (itemText.equals("\u6211\u7684\u961f\u4f0d")) {
            openPartyMenu();
        } else if (itemText.equals("\u6536\u96c6\u56fe\u9274")) {
            openBagMenu();
        } else if (itemText.equals("\u4e16\u754c\u5730\u56fe")) {
            Game.openWorldMap(this, mapIndex, currentMap, 0, -1, screenState);
        } else if (itemText.equals("\u6e38\u620f\u5b58\u50a8")) {
            if (!confirmed) {
                enterScene("\u5b58\u50a8\u6e38\u620f\u5c06\u4f1a\u8986\u76d6\u4e4b\u524d\u7684\u8fdb\u5ea6\uff0c\u662f\u5426\u786e\u5b9a\uff1f");
            } else {
                confirmed = false;
                // Whatever save does to screenState, the value is restored before the completion
                // message is queued.
                int saveState = screenState;
                new ResultScreen(this, canvas).save(true);
                screenState = saveState;
                queueScript("\u5b58\u50a8\u5b8c\u6bd5", null);
            }
        } else if (itemText.equals("\u6e38\u620f\u8bbe\u7f6e")) {
            MenuScreen.openSettings(screenState);
        }
    }

    void handleListKey(int keyCode) {
        // With an empty list, up and down leave selectedIndex alone, but confirm still calls
        // openCreatureMenu.
        int count = ownedUnits.size();
        switch (keyCode) {
            case -7:
                popState();
                selectedIndex = 0;
                break;
            case -6:
            case -5:
            case 53:
                openCreatureMenu();
                break;
            case -2:
            case 56:
                if (count > 0) {
                    selectedIndex++;
                    if (selectedIndex >= count) {
                        selectedIndex = 0;
                    }
                }
                break;
            case -1:
            case 50:
                if (count > 0) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = count - 1;
                    }
                }
                break;
            default:
                break;
        }
    }

    void handleInfoKey(int keyCode) {
        switch (keyCode) {
            case -7:
                // Page and scroll reset before popState, so the next visit starts on page 0.
                infoScroll = 0;
                infoPage = 0;
                infoItems = null;
                popState();
                break;
            case -6:
            case -5:
            case 53:
                handleMenuSelect();
                break;
            case -2:
            case 56:
                infoPage++;
                // infoItems must be non-null here; only the -7 path clears it.
                if (infoPage >= infoItems.length) {
                    infoPage = 0;
                }
                break;
            case -1:
            case 50:
                infoPage--;
                if (infoPage < 0) {
                    infoPage = infoItems.length - 1;
                }
                break;
            default:
                break;
        }
    }
}
