import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world map (screen state 72): the scenes of /option/bigWorldMap.txt that are unlocked
 * (BattleScreen.sceneUnlocked, set by script command 92) are shown on the map picture. Up/left and
 * down/right move between them; 5 asks "是否前往…？" (state 8, which hands the key back here with
 * BattleScreen.confirmed set) and then travels: the scene's map is loaded with the hero at dx, dy
 * facing direction. -7 goes back to the state the map was opened from.
 */
class Game {
    static Game current = null;
    static WorldMapEntry[] worldMap = null;
    /** The world map picture, loaded while the world map is open. */
    static Image backdrop = null;
    /** What the last update did: 1 travelled to a scene, -1 left without travelling, 0 neither. */
    static int result = 0;

    BattleScreen screen;
    int cursor = -1; // index into worldMap of the chosen scene, -1 when none is unlocked
    int mapId;       // the map the player is on
    boolean callback; // a script or a pushed history entry waits for the map to close
    int returnState; // the state -7 goes back to when nothing waits
    int pending = 0; // set by a key, carried out by the next update: 1 travel, -1 leave

    Game(BattleScreen screen, int index, int mapId, int mode, int returnState) {
        this.screen = screen;
        this.mapId = mapId;
        // Mode 1 (script command 24) pushed the state left; a running script (command 19) waits
        // as activeCommand. Both are resumed by BattleScreen.resumeCallback. The menu passes mode 0
        // with no script running and gets returnState back.
        this.callback = mode == 1 || BattleScreen.activeCommand != null;
        this.returnState = returnState;
        // The cursor starts on the scene of the player's map, else on scene index, else on the
        // first unlocked scene.
        for (int i = 0; i < worldMap.length; i++) {
            if (BattleScreen.sceneUnlocked[i] && worldMap[i].sceneId == mapId) {
                cursor = i;
                return;
            }
        }
        if (index >= 0 && index < worldMap.length && BattleScreen.sceneUnlocked[index]) {
            cursor = index;
        } else {
            cursor = step(-1, 1);
        }
    }

    /**
     * Opens the world map in state 72; returnState is the state it was opened from. nextState
     * (60 from a script's jump, else -1) names no screen state of this game: travelling always
     * lands on the map (state 2).
     */
    static void start(BattleScreen screen, int index, int mapId, int mode, int nextState, int returnState) {
        current = new Game(screen, index, mapId, mode, returnState);
        result = 0;
        backdrop = Util.loadImage(backdrop, "/worldmap.png");
        BattleScreen.screenState = 72;
    }

    // The next unlocked scene after from in direction dir (1 or -1), wrapping; -1 if none.
    int step(int from, int dir) {
        int n = worldMap.length;
        for (int k = 1; k <= n; k++) {
            int i = ((from + dir * k) % n + n) % n;
            if (BattleScreen.sceneUnlocked[i]) {
                return i;
            }
        }
        return -1;
    }

    void handleKey(int key) {
        switch (key) {
            case -1:
            case -3:
            case Canvas.KEY_NUM2: // 2
            case Canvas.KEY_NUM4: // 4
                if (cursor != -1) {
                    cursor = step(cursor, -1);
                }
                break;
            case -2:
            case -4:
            case Canvas.KEY_NUM8: // 8
            case Canvas.KEY_NUM6: // 6
                if (cursor != -1) {
                    cursor = step(cursor, 1);
                }
                break;
            case -5:
            case -6:
            case Canvas.KEY_NUM5: // 5
                if (cursor == -1) {
                    break;
                }
                if (!BattleScreen.confirmed) {
                    BattleScreen.askConfirm("是否前往" + worldMap[cursor].name + "？");
                } else {
                    BattleScreen.confirmed = false;
                    pending = 1;
                }
                break;
            case -7:
                pending = -1;
                break;
        }
        // One press, one step: state 72 leaves the key pending, so it is cleared here.
        screen.onKeyReleased(key);
    }

    void update() {
        result = pending;
        pending = 0;
        if (result == 1) {
            travel();
        } else if (result == -1) {
            release();
            finish(returnState);
        }
    }

    // Travels to the chosen scene (the yes of its prompt).
    void travel() {
        WorldMapEntry entry = worldMap[cursor];
        release();
        screen.enterMap(entry.sceneId, entry.dx, entry.dy, entry.direction);
        // As every caller of enterMap does, the hero is put where the map left the camera.
        screen.player.x = screen.cameraCenterX;
        screen.player.y = screen.cameraCenterY;
        mapId = entry.sceneId;
        finish(2);
    }

    // A prompt was turned down on the map mapId: the cursor goes back to that map's scene.
    void cursorToMap(int itemId, int mapId) {
        for (int i = 0; i < worldMap.length; i++) {
            if (BattleScreen.sceneUnlocked[i] && worldMap[i].sceneId == mapId) {
                cursor = i;
                return;
            }
        }
    }

    void finish(int state) {
        BattleScreen.screenState = state;
        if (callback) {
            screen.resumeCallback();
        }
    }

    void release() {
        backdrop = null;
    }

    void draw(Graphics g) {
        int w = BattleScreen.canvas.getWidth();
        int h = BattleScreen.canvas.getHeight();
        int ocolor = g.getColor();
        g.setColor(0x2E4A2A);
        g.fillRect(0, 0, w, h);
        // The picture is centred; a larger one scrolls so the chosen scene stays in view.
        int ox = 0;
        int oy = 0;
        if (backdrop != null) {
            ox = offset(w, backdrop.getWidth(), cursor == -1 ? 0 : worldMap[cursor].x);
            oy = offset(h, backdrop.getHeight(), cursor == -1 ? 0 : worldMap[cursor].y);
            g.drawImage(backdrop, ox, oy, 0);
        }
        int fh = GameScreen.font.getHeight();
        for (int i = 0; i < worldMap.length; i++) {
            if (!BattleScreen.sceneUnlocked[i]) {
                continue;
            }
            int x = ox + worldMap[i].x;
            int y = oy + worldMap[i].y;
            boolean here = worldMap[i].sceneId == mapId;
            g.setColor(here ? 0xE36426 : 0xFFFFFF);
            g.fillRect(x - 3, y - 3, 7, 7);
            g.setColor(0);
            g.drawRect(x - 4, y - 4, 8, 8);
            if (i == cursor && BattleScreen.frameCounter / 4 % 2 == 0) {
                g.setColor(0xFFFF00);
                g.drawRect(x - 6, y - 6, 12, 12);
            }
            BattleScreen.drawOutlinedText(g, worldMap[i].name, x - GameScreen.font.stringWidth(worldMap[i].name) / 2,
                    y + 7, i == cursor ? 0xFFFF00 : 0xFFFFFF, 0);
        }
        String title = cursor == -1 ? "暂无可前往的场景" : "世界地图：" + worldMap[cursor].name;
        BattleScreen.drawOutlinedText(g, title, (w - GameScreen.font.stringWidth(title)) / 2, 4, 0xFFFFFF, 0);
        g.setColor(ocolor);
        BattleScreen.drawControls(g, cursor != -1, true);
    }

    // Left edge of a picture of size size on a screen of size view, keeping point p in view.
    static int offset(int view, int size, int p) {
        if (size <= view) {
            return (view - size) / 2;
        }
        int o = view / 2 - p;
        if (o > 0) {
            o = 0;
        }
        if (o < view - size) {
            o = view - size;
        }
        return o;
    }
}
