import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen implements Screen {

    /**
     * Static, so canvas, screenState, history and the other static fields are shared by every
     * instance.
     */
    static GameScreen canvas = null;
    String name = null;
    int defaultFocus = 2;
    Grid map = new Grid();
    Image backdropImage = null;
    boolean dirty = false;
    static int menuState = -1;
    boolean paused = false;
    int pointerX = 0;
    int pointerY = 0;
    boolean active = true;
    boolean active2 = false;
    int cellSize = 16;
    static Random random = new Random();
    static int heroWidth = 8; // in cells
    static int heroHeight = 9;
    int scrollX = 0;
    int scrollY = 0;
    static int frameCounter = 0;
    int maxLevel = 10;
    int cameraY = 10;
    int cameraX;
    int cameraY2;
    int phase2 = 0;
    int cursorPos;
    int barHeight = 0;
    static int screenState = 0;
    String message = "";
    int timer;
    static Chapter[] frames = null;
    static SpriteEntry[] skills = null;
    Unit[] units = new Unit[BattleScreen.slotCount];
    Unit selectedUnit = null;
    Unit targetUnit;
    Vector effects = new Vector();
    Vector party = new Vector();
    int currentIndex = 0;
    static Vector history = new Vector();
    ScriptContext scriptContext = null;
    Unit focusUnit = null;
    int[] offsets = null;
    Image overlayImage = null;
    Image frameImage = null;
    Image arrowImage = null;
    Actor[] items;
    Vector actions = new Vector();
    Vector pending = null;
    static Figure activeUnit = null;
    int fallbackState = 0;
    BattleUnit mapData = null;
    int scrollTimer = 0;
    static int animFrame = 0;
    static int growMode = 0;
    String banner = "";
    String clickedKeys = "";
    Vector extraList = new Vector();
    Vector pairKeys = new Vector();
    static int level = 1;
    Animation animation = null;
    int targetIndex = -1;
    boolean blocked = false;
    boolean confirmState = false;
    Vector allyMaps = new Vector();
    int selectedIndex = -1;
    int[] pathData = null;
    static Image shadowImage = null;
    int bgScroll = 0;
    Animation bgSprite2;
    int bgFrame = 0;
    int bgTick = 0;
    Ornament[] obstacles = null;
    Image titleImage = null;
    int margin = 5;

    // Runs one script command, chosen by its type.
    void applyTile(Figure figure) {
        // The cast in each case relies on figure being the subclass that matches its type; a
        // mismatch throws ClassCastException. Types without a case (17, 18, 23, 27, 29, 32, 81,
        // 83) do nothing here.
        switch (figure.type) {
            case 0:
                // Type 0 passes secondaryArg while type 65 passes primaryArg to the same
                // enterScreen.
                enterScreen((MessageEvent) figure, ((MessageEvent) figure).secondaryArg);
                break;
            case 1:
                pushState(false, figure);
                break;
            case 2:
                setNextState(figure);
                break;
            case 3:
                handleScriptStep((MoveEvent) figure);
                break;
            case 4:
                applyConfig((MapEvent) figure);
                break;
            case 5:
                queueScript(((MessageEvent) figure).primaryArg, figure);
                break;
            case 6:
                setFollowTarget(((FollowEvent) figure).leaderId, ((FollowEvent) figure).followerId, figure);
                break;
            case 7:
                applyRequest((RequestEvent) figure);
                break;
            case 8:
                pauseGame(figure);
                break;
            case 9:
                resumeGame(figure);
                break;
            case 10:
                startIntro(figure);
                break;
            case 11:
                addClickedKey(figure);
                break;
            case 12:
                runSpecialCommand(figure);
                break;
            case 13:
                handleCommand(figure);
                break;
            case 14:
                applyGoto(figure);
                break;
            case 15:
                handleSkillCommand(figure);
                break;
            case 16:
                handleMessageCommand(figure);
                break;
            case 19:
                handleTimedCommand((Actor2) figure);
                break;
            case 20:
                runActorScript((Actor2) figure);
                break;
            case 21:
                acceptTask((Actor2) figure);
                break;
            case 22:
                relocateTeam((Actor2) figure);
                break;
            case 24:
                refreshMenu(figure);
                break;
            case 25:
                dropItem((Actor2) figure);
                break;
            case 26:
                completeTask((Actor2) figure);
                break;
            case 28:
                handleSubmit(figure);
                break;
            case 30:
                removeItem((Actor2) figure);
                break;
            case 31:
                addGold((Actor2) figure);
                break;
            case 33:
            // Types 33 and 34 share one handler.
            case 34:
                handleKeyCommand(figure);
                break;
            case 35:
                startBattle((Actor2) figure);
                break;
            case 36:
                addMember((Actor2) figure);
                break;
            case 37:
                setPath((Actor2) figure);
                break;
            case 38:
                loadTeam((Actor2) figure);
                break;
            case 39:
                setLastCode((Actor2) figure);
                break;
            case 40:
                restoreBestState(figure);
                break;
            case 41:
                resetSelection((Actor2) figure);
                break;
            case 42:
                checkHeroType((Actor2) figure);
                break;
            case 43:
                leaveTeam((Actor2) figure);
                break;
            case 44:
                unlockHero((Actor2) figure);
                break;
            case 45:
                removeEffectCommand((Actor2) figure);
                break;
            case 46:
                checkSceneCleared((Actor2) figure);
                break;
            case 47:
                checkGold((Actor2) figure);
                break;
            case 48:
                loseGold((Actor2) figure);
                break;
            case 49:
                clearTeam(figure);
                break;
            case 50:
                resetMap(figure);
                break;
            case 51:
                resetBoard(figure);
                break;
            case 52:
                checkMapProgress((Actor2) figure);
                break;
            case 53:
                checkMinGold((Actor2) figure);
                break;
            case 54:
                checkItemCount((Actor2) figure);
                break;
            case 55:
                loseItem((Actor2) figure);
                break;
            case 56:
                startDialog((MessageEvent) figure);
                break;
            case 57:
                checkTeamSize((Actor2) figure);
                break;
            case 58:
                resetState(figure);
                break;
            case 59:
                enterLayerState((Actor2) figure);
                break;
            case 60:
                setLayerFlag((Actor2) figure);
                break;
            case 61:
                startAnimation(figure);
                break;
            case 62:
                startScene(figure, ((Actor2) figure).argument);
                break;
            case 63:
                runBranch(((Actor2) figure).argument, figure);
                break;
            case 64:
                handleChoice(figure);
                break;
            case 65:
                enterScreen(figure, ((MessageEvent) figure).primaryArg);
                break;
            case 66:
                applyDialogTarget((Actor2) figure);
                break;
            case 67:
                showDialogText((MessageEvent) figure);
                break;
            case 68:
                addReport((MessageEvent) figure);
                break;
            case 69:
                showFloatingText((MessageEvent) figure);
                break;
            case 70:
                addSelectedId(figure);
                break;
            case 71:
                removeSelectedId(figure);
                break;
            case 72:
                applyState(figure);
                break;
            case 73:
                enableEntity(figure);
                break;
            case 74:
                disableEntity(figure);
                break;
            case 75:
                checkTotalAttack((Actor2) figure);
                break;
            case 76:
                checkCountBranch((Actor2) figure);
                break;
            case 77:
                addPairKey(figure);
                break;
            case 78:
                removePairKey(figure);
                break;
            case 79:
                checkItems((Actor2) figure);
                break;
            case 80:
                removeItems((Actor2) figure);
                break;
            case 82:
                changeReputation((Actor2) figure);
                break;
            case 84:
                joinAdvisor((Actor2) figure);
                break;
            case 85:
                leaveAdvisor((Actor2) figure);
                break;
            case 86:
                boostTeamExp((Actor2) figure);
                break;
            case 87:
                startStage((Actor2) figure);
                break;
            case 88:
                removeStagePoint((Actor2) figure);
                break;
            case 89:
                startEffect((Actor2) figure);
                break;
            case 90:
                toggleMenu((Actor2) figure);
                break;
            case 91:
                finishAutoSave(figure);
                break;
            case 92:
                enterScene((Actor2) figure);
                break;
            case 93:
                dispatchCommand((Actor2) figure);
                break;
        }
    }

    void applyState(Figure figure) {
        int i = ((Actor2) figure).argument;
        // Values other than 0 and 1 leave confirmState unchanged, but the command still finishes
        // and the script advances.
        if (i == 0) {
            confirmState = false;
        } else if (i == 1) {
            confirmState = true;
        }
        clearCallback(figure);
        advance();
    }

    void disableEntity(Figure figure) {
        int flag = ((Actor2) figure).argument;
        int enabledCount = effects.size();
        int index = 0;
        if (enabledCount > 0) {
            Unit unit = null;
            // Moves the first unit with the matching id from effects into party. After the loop,
            // index is the position of that match.
            for (index = 0; index < enabledCount; ++index) {
                Unit candidate = (Unit) effects.elementAt(index);
                if (candidate.id == flag) {
                    unit = candidate;
                    break;
                }
            }
            effects.removeElementAt(index);
            party.addElement(unit);
        }
        clearCallback(figure);
        advance();
    }

    void enableEntity(Figure figure) {
        int enabled = ((Actor2) figure).argument;
        int enabledCount = party.size();
        if (enabledCount > 0) {
            Unit unit = null;

            for (int i = 0; i < enabledCount; ++i) {
                Unit candidate = (Unit) party.elementAt(i);
                if (candidate.id == enabled) {
                    unit = candidate;
                    break;
                }
            }
            // Only a unit that was found is moved from party back into effects; an unmatched id
            // changes nothing.
            if (unit != null) {
                party.removeElement(unit);
                effects.addElement(unit);
            }
        }
        clearCallback(figure);
        advance();
    }

    // Pair keys are stored as "first&second".
    void removePairKey(Figure figure) {
        int first = ((Actor2) figure).firstValue;
        int second = ((Actor2) figure).secondValue;
        int index = -1;
        int size = pairKeys.size();
        for (int i = 0; i < size; ++i) {
            if (((String) pairKeys.elementAt(i)).equals(String.valueOf(String.valueOf(new StringBuffer("").append(first).append("&").append(second))))) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            pairKeys.removeElementAt(index);
        }
        clearCallback(figure);
        advance();
    }

    void removeSelectedId(Figure figure) {
        int id = ((Actor2) figure).argument;
        int index = -1;
        int target = extraList.size();
        for (int i = 0; i < target; ++i) {
            if (Integer.parseInt((String) extraList.elementAt(i)) == id) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            extraList.removeElementAt(index);
        }
        clearCallback(figure);
        advance();
    }

    void addPairKey(Figure figure) {
        int first = ((Actor2) figure).firstValue;
        int second = ((Actor2) figure).secondValue;
        int size = pairKeys.size();
        boolean found = false;
        for (int i = 0; i < size; ++i) {
            if (((String) pairKeys.elementAt(i)).equals(String.valueOf(String.valueOf(new StringBuffer("").append(first).append("&").append(second))))) {
                found = true;
                break;
            }
        }
        if (!found) {
            pairKeys.addElement(String.valueOf(String.valueOf(new StringBuffer("").append(first).append("&").append(second))));
        }
        clearCallback(figure);
        advance();
    }

    void addSelectedId(Figure figure) {
        int target = ((Actor2) figure).argument;
        boolean found = false;
        int size = extraList.size();
        for (int i = 0; i < size; ++i) {
            if (target == Integer.parseInt((String) extraList.elementAt(i))) {
                found = true;
                break;
            }
        }
        if (!found) {
            // Ids are kept as decimal strings and parsed back with Integer.parseInt on every
            // comparison; duplicates are never added, so removeSelectedId removes the single copy.
            extraList.addElement("".concat(String.valueOf(String.valueOf(target))));
        }
        clearCallback(figure);
        advance();
    }

    // Clicked keys are stored as "*id&" entries in one string.
    void addClickedKey(Figure figure) {
        int target = ((Actor2) figure).argument;
        if (clickedKeys.indexOf(String.valueOf(String.valueOf(new StringBuffer("*").append(target).append("&")))) == -1) {
            clickedKeys = String.valueOf(String.valueOf(clickedKeys)).concat(String.valueOf(String.valueOf(String.valueOf(String.valueOf(new StringBuffer("*").append(target).append("&"))))));
        }
        clearCallback(figure);
        advance();
    }

    void applyConfig(MapEvent figure) {
        int mapId = figure.mapId;
        int n = figure.mode;
        loadMap(mapId, figure.x, figure.y, n);
        // After the map loads, mapData is placed at the point held in maxLevel and cameraY.
        mapData.posX = maxLevel;
        mapData.posY = cameraY;
        queueText(banner);
        clearCallback(figure);
        advance();
    }

    void setLayerFlag(Actor2 actor2) {
        Actor actor = actor2.target;
        int n = actor2.argument;
        int n2 = 0;
        // Only argument 1 sets the flag; any other value clears it. When the target is mapData,
        // every ally in allyMaps gets the same value.
        if (n == 1) {
            n2 = 1;
        }
        actor.layerFlag = (n2 != 0);
        Vector target;
        Actor actor1;
        if (actor == mapData) {
            target = allyMaps;
            int i = target.size();
            n = 0;
            while (n < i) {
                actor1 = ((BattleUnit) target.elementAt(n));
                actor1.layerFlag = (n2 != 0);
                ++n;
            }
        }
        clearCallback(actor2);
        advance();
    }

    void enterLayerState(Actor2 actor2) {
        BattleUnit.runCommand((BattleUnit) actor2.target, actor2);
        screenState = 94;
    }

    void handleScriptStep(MoveEvent event) {
        screenState = 1;
        BattleUnit unit = (BattleUnit) event.unit;
        int targetX = 0;
        int targetY = 0;
        if (!event.towardPlayer) {
            targetX = event.targetX;
            targetY = event.targetY;
        } else {
            targetX = maxLevel;
            targetY = cameraY;
        }
        PathFinder finder = new PathFinder(this, unit);
        // Pixel positions are turned into cell indices by integer division, so any point inside a
        // cell maps to that cell.
        int fromCol = unit.posX / Grid.cellWidth;
        int fromRow = unit.posY / Grid.cellHeight;
        int toCol = targetX / Grid.cellWidth;
        int toRow = targetY / Grid.cellHeight;
        int[][] path = finder.findPath(fromCol, fromRow, toCol, toRow);
        finder = null;
        BattleUnit.assignPath(unit, path);
        // With no path, the command finishes and the script advances at once. Otherwise only the
        // first waypoint is consumed here and the unit is sent to it with event.next.
        if (unit.waypoints != null && unit.waypoints.size() > 0) {
            // Waypoints are stored as "col&row".
            String s = (String) unit.waypoints.elementAt(0);
            unit.waypoints.removeElementAt(0);
            int separator = s.indexOf("&");
            String s2 = s.substring(0, separator);
            String s3 = s.substring(separator + 1, s.length());
            BattleUnit.moveTo(unit, Integer.parseInt(s2) * Grid.cellWidth, Integer.parseInt(s3) * Grid.cellHeight, event, event.next);
        } else {
            clearCallback(event);
            advance();
        }
    }

    void clampCamera() {
        // Centres the view on the point held in maxLevel and cameraY, the same pair
        // handleScriptStep uses as its towardPlayer target, then clamps it so a one-cell border is
        // left on each side. If Grid.cellWidth were 16, the view is 8 * 16 = 128 wide, so maxLevel
        // 100 gives 100 - 64 = 36; on a 40-column map the upper limit is 640 - 128 - 16 = 496.
        this.cameraX = this.maxLevel - BattleScreen.heroWidth * Grid.cellWidth / 2;
        if (this.cameraX < Grid.cellWidth) {
            this.cameraX = Grid.cellWidth;
        } else if (this.cameraX > this.map.columns * Grid.cellWidth - BattleScreen.heroWidth * Grid.cellWidth - Grid.cellWidth) {
            this.cameraX = this.map.columns * Grid.cellWidth - BattleScreen.heroWidth * Grid.cellWidth - Grid.cellWidth;
        }
        this.cameraY2 = this.cameraY - BattleScreen.heroHeight * Grid.cellHeight / 2;
        if (this.cameraY2 < Grid.cellHeight) {
            this.cameraY2 = Grid.cellHeight;
        } else if (this.cameraY2 > this.map.rows * Grid.cellHeight - BattleScreen.heroHeight * Grid.cellHeight - Grid.cellHeight) {
            this.cameraY2 = this.map.rows * Grid.cellHeight - BattleScreen.heroHeight * Grid.cellHeight - Grid.cellHeight;
        }
    }

    int[] cellFlags = new int[BattleScreen.slotCount];

    String[] labels = null;
    int count = 0;

    void pushState(boolean flag, Figure figure) {
        // Only when flag is set is the current state recorded for popState; otherwise the command
        // is kept in activeUnit.
        if (flag) {
            String str = String.valueOf(String.valueOf(screenState)).concat("@0");
            history.addElement(str);
        }
        activeUnit = figure;
        barHeight = 0;
        screenState = 5;
        dirty = true;
    }

    void setNextState(Figure figure) {
        activeUnit = figure;
        screenState = 6;
    }

    public void pauseGame(Figure figure) {
        // A null figure lets this run outside a script; then no command is finished and the script
        // is not advanced.
        if (figure != null) {
            clearCallback(figure);
            advance();
        }
        pointerX = 0;
        pointerY = 0;
        paused = true;
    }

    public void resumeGame(Figure figure) {
        if (figure != null) {
            clearCallback(figure);
            advance();
        }
        pointerX = 0;
        pointerY = 0;
        paused = false;
    }

    void proceedToNext() {
        if (activeUnit != null) {
            clearCallback(activeUnit);
            advance();
        } else {
            popState();
        }
    }

    void finishAnimation() {
        if (animation != null) {
            Animation.dispose(animation);
        }
        animation = null;
        if (activeUnit != null) {
            clearCallback(activeUnit);
            advance();
        } else {
            popState();
        }
    }

    void startText(Figure figure, String filename) {
        obstacles = null;
        if (figure == null) {
            String str = String.valueOf(String.valueOf(screenState)).concat("@0");
            history.addElement(str);
        } else {
            activeUnit = figure;
        }
        if (bgSprite2 == null) {
            bgSprite2 = new Animation(filename);
        }
        bgFrame = 0;
        bgTick = 0;
        int height = Animation.frameSize(bgSprite2, bgFrame, bgTick)[1];
        int width = Animation.frameSize(bgSprite2, bgFrame, bgTick)[0];
        // bgScroll starts at height minus width of the first frame.
        bgScroll = width * -1 + height;
        canvas.getWidth();
        // One ornament per 5 px of frame height, each in its own 5 px band, with the bands centred
        // on the screen vertically.
        int count = height / 5;
        int startY = (canvas.getHeight() - height) / 2;
        obstacles = new Ornament[count];
        for (int i = 0; i < count; ++i) {
            obstacles[i] = new Ornament(canvas, 2);
            obstacles[i].x = Util.randomInt(random, width);
            obstacles[i].y = startY + i * 5 + Util.randomInt(random, 5);
            obstacles[i].length = Util.randomInt(random, 10) + 30;
            obstacles[i].speed = Util.randomInt(random, 10) + 15;
        }
        screenState = 97;
    }

    void startScene(Figure figure, int i) {
        if (figure == null) {
            String str = String.valueOf(String.valueOf(screenState)).concat("@0");
            history.addElement(str);
        } else {
            activeUnit = figure;
        }
        BattleScreen.growMode = i;
        // Each start method either records the current screenState as "<state>@0" in history when
        // no script command is given, or keeps the command in activeUnit. proceedToNext and
        // finishAnimation rely on this: with activeUnit set they finish the command and advance
        // the script, otherwise they popState.
        BattleScreen.animFrame = 0;
        screenState = 96;
    }

    void startAnimation(Figure figure) {
        if (figure == null) {
            String str = String.valueOf(String.valueOf(screenState)).concat("@0");
            history.addElement(str);
        } else {
            activeUnit = figure;
        }
        animation = new Animation("/daoguang.ani");
        targetIndex = 0;
        screenState = 95;
    }

    void startIntro(Figure figure) {
        if (figure == null) {
            String str = String.valueOf(String.valueOf(screenState)).concat("@0");
            history.addElement(str);
            fallbackState = defaultFocus;
        } else {
            activeUnit = figure;
        }
        scrollTimer = 15;
        screenState = 10;
    }

    Frame createFrame(int id) {
        Frame frame = new Frame(this, id, Frame.loadData(id, this));
        return frame;
    }

    boolean hasPairKey(int first, int second) {
        int size = pairKeys.size();
        for (int i = 0; i < size; ++i) {
            if (((String) pairKeys.elementAt(i)).equals(String.valueOf(String.valueOf(new StringBuffer("").append(first).append("&").append(second))))) {
                return true;
            }
        }
        return false;
    }

    boolean hasSelectedId(int i) {
        int j = extraList.size();
        for (int k = 0; k < j; ++k) {
            if (Integer.parseInt((String) extraList.elementAt(k)) == i) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each script Vector holds its id as a decimal string in element 0. items are searched before
     * actions, and the first match wins; null means no script has that id.
     */
    Vector findLayerVector(int idx) {
        Vector v = null;

        if (items != null) {
            if (items.length > 0) {
                for (int i = 0; i < items.length; i++) {
                    BattleUnit mp = (BattleUnit) items[i];
                    if (mp.scripts != null) {
                        int j = mp.scripts.size();
                        for (int k = 0; k < j; k++) {
                            v = (Vector) mp.scripts.elementAt(k);
                            if (Integer.parseInt((String) v.elementAt(0)) == idx) {
                                return v;
                            }
                            v = null;
                        }
                        v = null;
                    }
                }
            }
        }
        if (actions != null) {
            if (actions.size() > 0) {
                int len = actions.size();
                for (int i = 0; i < len; i++) {
                    Marker marker = (Marker) actions.elementAt(i);
                    if (marker.scripts != null) {
                        int j = marker.scripts.size();
                        for (int k = 0; k < j; k++) {
                            v = (Vector) marker.scripts.elementAt(k);
                            if (Integer.parseInt((String) v.elementAt(0)) == idx) {
                                return v;
                            }
                            v = null;
                        }
                        v = null;
                    }
                }
            }
        }
        return v;
    }

    boolean isClicked(int obj) {
        int index = clickedKeys.indexOf(String.valueOf(String.valueOf(new StringBuffer("*").append(obj).append("&"))));
        if (index == -1) {
            return false;
        }
        return true;
    }

    /**
     * Returns the first script whose id (element 0) is not in clickedKeys. A null or empty entry
     * ends the search with null, so entries after it are not examined.
     */
    Vector findUnclickedVector(Vector list) {
        if (list != null) {
            if (list.size() > 0) {
                int len = list.size();
                for (int i = 0; i < len; i++) {
                    Vector v = (Vector) list.elementAt(i);
                    if (v == null) {
                        return null;
                    }
                    if (v.size() <= 0) {
                        return null;
                    }
                    if (!isClicked(Integer.parseInt((String) v.elementAt(0)))) {
                        return v;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Returns a new array with script appended, so callers must keep the result. With unique set
     * and an entry of the same id already present, the original array is returned unchanged; a
     * null or empty array gives a one-element array.
     */
    Actor[] addScriptLayer(Actor[] scriptLayer, Actor script, boolean unique) {
        Actor[] newScriptLayer = null;

        if (unique && scriptLayer != null) {
            if (scriptLayer.length > 0) {
                for (int i = 0; i < scriptLayer.length; i++) {
                    if (scriptLayer[i].id == script.id) {
                        return scriptLayer;
                    }
                }
            }
        }

        newScriptLayer = null;
        if (scriptLayer != null && scriptLayer.length > 0) {
            int scriptLayerLen = scriptLayer.length + 1;
            newScriptLayer = new Actor[scriptLayerLen];
            newScriptLayer[scriptLayerLen - 1] = script;
            for (int i = 0; i < scriptLayerLen - 1; i++) {
                newScriptLayer[i] = scriptLayer[i];
            }
            return newScriptLayer;
        }

        newScriptLayer = new Actor[1];
        newScriptLayer[0] = script;

        return newScriptLayer;
    }

    void applyLayerScroll(BattleUnit unit, int n) {
        BattleUnit.scrollLayer(unit, n);
    }

    /**
     * Tests overlap of two rectangles given as x, y, width, height (first n to n4, then n5 to n8),
     * one axis at a time, and needs both axes to overlap. Edges that only touch do not count: x
     * spans 0..10 and 10..20 give false, while 0..10 and 9..20 give true.
     */
    boolean collides(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8) {
        if ((n + n3 > n5 && n + n3 < n5 + n7
                || n5 + n7 > n && n5 + n7 < n + n3
                || n >= n5 && n + n3 <= n5 + n7
                || n5 >= n && n5 + n7 <= n + n3)
                && (n2 + n4 > n6 && n2 + n4 < n6 + n8
                || n6 + n8 > n2 && n6 + n8 < n2 + n4
                || n2 >= n6 && n2 + n4 <= n6 + n8
                || n6 >= n2 && n6 + n8 <= n2 + n4)) {
            return true;
        }
        return false;
    }

    int indexOfSprite(int index) {
        // Search starts at 1 because slot 0 is what gets returned when no id matches; spriteValue
        // and getSpriteImage therefore fall back to skills[0] for an unknown id.
        for (int i = 1; i < skills.length; i++) {
            if (skills[i].id == index) {
                return i;
            }
        }
        return 0;
    }

    int spriteValue(int id) {
        return skills[indexOfSprite(id)].value;
    }

    Chapter getItem(int id) {
        // The animation is loaded on first request and then kept in the Chapter, so later calls
        // reuse it.
        if (frames[id].animation == null) {
            frames[id].animation = new Animation(frames[id].path);
        }
        return frames[id];
    }

    Image iconImage = null;
    Image backImage = null;
    Image iconImage2 = null;

    Image getSpriteImage(int index) {
        SpriteEntry entry;
        entry = skills[indexOfSprite(index)];
        if (entry == null || entry.imagePath == null || entry.imagePath.equals("")) {
            return null;
        }
        // backImage is a single shared field, so each call replaces the image returned by the
        // previous one.
        backImage = Util.loadImage(backImage, entry.imagePath);
        return backImage;
    }

    void drawBackground(Graphics g) {
        if (backdropImage != null) {
            drawBackground2(g);
            return;
        }

        int w = 30;
        int h = 30;

        int row = canvas.getWidth() / w;
        if (canvas.getWidth() % w > 0) {
            row++;
        }
        row += 2;
        int col = canvas.getHeight() / h;
        if (canvas.getHeight() % h > 0) {
            col++;
        }
        col += 2;
        // Shifts the checkerboard up and left by 2 px every 4 frames, cycling from 0 to -58
        // (frameCounter 40 gives 10 % 30 * -2 = -20). The two extra tiles added to each count
        // cover up to 60 px, so the shift never exposes an empty edge.
        int offset = (BattleScreen.frameCounter / 4) % w * -2;
        int i = 0;
        int j = 0;
        int k = 0;
        int color = 0;
        k = 0;
        while (k < col) {
            // Each row starts with the opposite colour to the one above, so the alternating tiles
            // form a checkerboard.
            if (k % 2 == 0) {
                color = 4859164;
            } else {
                color = 8470576;
            }
            i = 0;
            while (i < row) {
                g.setColor(color);
                g.fillRect(offset + i * w, offset + k * h, w, h);
                if (color == 8470576) {
                    color = 4859164;
                } else {
                    color = 8470576;
                }
                ++i;
            }
            ++k;
        }
    }

    Vector highlightRects = null;

    void initParticles(int x, int y, int w, int h) {
        highlightRects = new Vector();
        // One streak per 10 px of height, starting at j = 1, so h / 10 - 1 streaks; h below 20
        // gives none. Each entry is {x, y, length, height, speed, kind}.
        int i = h / 10;
        for (int j = 1; j < i; ++j) {
            int[] rect = new int[6];
            int rectX = Util.randomInt(random, w) + x;
            int rectY = j * 10 + y;
            int rectLength = Util.randomInt(random, 20) + 10;
            int rectHeight = Util.randomInt(random, 2) + 2;
            int rectSpeed = Util.randomInt(random, 10) + 10;
            int rectKind = Util.randomInt(random, 2);
            rect[0] = rectX;
            rect[1] = rectY;
            rect[2] = rectLength;
            rect[3] = rectHeight;
            rect[4] = rectSpeed;
            rect[5] = rectKind;
            highlightRects.addElement(rect);
        }
    }

    /**
     * initParticles must run first, since highlightRects starts as null.
     */
    void updateParticles() {
        int i = highlightRects.size();

        for (int r = 0; r < i; r++) {
            int[] rect = (int[]) highlightRects.elementAt(r);
            rect[0] -= rect[4];

            // A streak that has left the left edge entirely re-enters at the right edge with a new
            // length, height, speed and kind; its y is kept.
            if (rect[0] + rect[2] < 0) {
                rect[0] = canvas.getWidth();
                rect[2] = Util.randomInt(random, 20) + 10;
                rect[3] = Util.randomInt(random, 2) + 2;
                rect[4] = Util.randomInt(random, 10) + 10;
                rect[5] = Util.randomInt(random, 2);
            }
        }
    }

    static void drawControls(Graphics g, boolean showLeft, boolean showRight) {
        if (showLeft) {
            Util.drawFrame(canvas, g, badgeImage, 0, canvas.getHeight() - 12, 12, 12, 1);
        }

        // In screenState 2 the right badge is drawn even when showRight is false, and it moves 2
        // px every 3 frames ((frameCounter / 3) % 2 * 2 is 0 or 2).
        if (BattleScreen.screenState == 2) {
            Util.drawFrame(canvas, g, badgeImage, canvas.getWidth() - 12 - (BattleScreen.frameCounter / 3) % 2 * 2, canvas.getHeight() - 12, 12, 12, 2);
        } else {
            if (showRight) {
                Util.drawFrame(canvas, g, badgeImage, canvas.getWidth() - 12, canvas.getHeight() - 12, 12, 12, 0);
            }
        }
    }

    static Image badgeImage = null;

}
