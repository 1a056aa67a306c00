import javax.microedition.lcdui.Graphics;

/**
 * Skills: the static look-ups over /option/magic.txt (entries, filled by
 * GameDataLoader.loadMagic; skill id = index), and one instance per cast
 * (Combatant.startAction / updateAction).
 *
 * A cast goes through three phases: 2 while the caster plays its pose (begin), 1 while the
 * skill's animation /magic/<atId>.ani plays over the targets (from finish), 0 when it is over
 * and the caster applies the results.
 */
class SkillInfo {
    static MagicEntry[] entries = null;

    BattleScreen screen;
    /** The skill (magic id). */
    int magicId;
    /** How many times the animation plays over the targets. */
    int repeats;
    int phase = 2;
    /** 1 when the caster is the player's unit (targets on the right), -1 otherwise. */
    int side;
    Combatant[] targets;
    Animation animation;
    int frame = 0;
    int round = 0;

    static String nameOf(int id, BattleScreen screen) {
        return entries[id].name;
    }

    static int getSkillCost(int id, BattleScreen screen) {
        return entries[id].cost;
    }

    static String getSkillDescription(int id, BattleScreen screen) {
        return entries[id].intro;
    }

    SkillInfo(BattleScreen screen, int magicId, int repeats) {
        this.screen = screen;
        this.magicId = magicId;
        this.repeats = repeats;
    }

    /** Starts the cast on the targets; the caster plays its pose first. */
    void begin(int side, Combatant[] targets) {
        this.side = side;
        this.targets = targets;
        this.animation = new Animation("/magic/" + entries[magicId].atId + ".ani");
        this.phase = 2;
        this.frame = 0;
        this.round = 0;
    }

    /** The caster's pose is over: the skill's animation plays. */
    void finish() {
        phase = 1;
        frame = 0;
        round = 0;
    }

    /** One frame: the animation steps every other frame and the cast ends after repeats rounds. */
    void update() {
        if (phase != 1) {
            return;
        }
        if (BattleScreen.frameCounter % 2 == 0) {
            frame++;
        }
        if (frame >= Animation.frameCount(animation, 0)) {
            frame = 0;
            round++;
            if (round >= repeats) {
                phase = 0;
            }
        }
    }

    /** Draws the animation on every target (@mApp 0) or once in the middle of them (1). */
    void draw(Graphics g) {
        if (phase != 1) {
            return;
        }
        if (entries[magicId].animType == 0) {
            for (int i = 0; i < targets.length; i++) {
                if (targets[i] != null) {
                    Animation.draw(animation, g, targets[i].posX, targets[i].posY, 0, frame, side == -1);
                }
            }
        } else {
            int x = 0;
            int y = 0;
            int n = 0;
            for (int i = 0; i < targets.length; i++) {
                if (targets[i] != null) {
                    x += targets[i].posX;
                    y += targets[i].posY;
                    n++;
                }
            }
            if (n > 0) {
                Animation.draw(animation, g, x / n, y / n, 0, frame, side == -1);
            }
        }
    }

    /** Frees the animation once the cast is over. */
    void release() {
        Animation.release(animation);
        animation = null;
        targets = null;
    }
}
