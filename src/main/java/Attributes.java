/**
 * A status, buff or effect record. A unit's ailment (Combatant.status) and buff
 * (Combatant.buff) are Attributes, so are the per-target results of a skill
 * (Combatant.castResults) and the magic of an item (the 4 values of itemType.txt's @magic, in the
 * order type, chance, turns, percent).
 *
 * type: 0 damage, 1 heal; 2 sleep, 3 poison, 4 freeze, 5 burn, 6 confusion (ailments);
 * 7-10 cure sleep, poison, freeze, burn; 11-14 resist sleep, poison, freeze, burn (gear);
 * 15-17 attack, magic, speed up; 18-20 attack, magic, speed down; 21/22 resistance up/down;
 * 23/24 defense up/down; 25 mp down.
 */
class Attributes {
    int type;
    /** The hp change shown over the target (negative = damage). */
    int value;
    /** Whether the effect reached the target. */
    boolean hit;
    /** Percent chance of applying (ailments from gear, resistances). */
    int chance;
    /** Turns left. */
    int turns;
    /** Strength of a buff or debuff in percent. */
    int percent;

    static final String[] STATUS_NAMES = { "", "", "睡眠", "中毒", "冰冻", "燃烧", "混乱" };
    static final String[] BUFF_NAMES = { "武力提升", "智力提升", "敏捷提升", "武力下降", "智力下降",
            "敏捷下降", "爆击提升", "爆击下降", "防御提升", "防御下降", "内力下降" };

    /** Animations drawn over a unit, one per type, loaded on first use. */
    static Animation[] animations = new Animation[26];

    /** A short text for a notice ("<unit>" + describe) or an item description. */
    static String describe(Attributes a) {
        StringBuffer sb = new StringBuffer();
        if (a.chance > 0 && a.type >= 2 && a.type <= 14) {
            sb.append(" ").append(a.chance).append("%几率");
        }
        if (a.type == 0) {
            sb.append(" 受到伤害");
        } else if (a.type == 1) {
            sb.append(" 恢复体力");
        } else if (a.type >= 2 && a.type <= 6) {
            sb.append(" 陷入").append(STATUS_NAMES[a.type]);
        } else if (a.type >= 7 && a.type <= 10) {
            sb.append(" 解除").append(STATUS_NAMES[a.type - 5]);
        } else if (a.type >= 11 && a.type <= 14) {
            sb.append(" 抵抗").append(STATUS_NAMES[a.type - 9]);
        } else if (a.type >= 15 && a.type <= 25) {
            sb.append(" ").append(BUFF_NAMES[a.type - 15]).append(a.percent).append("%");
        }
        if (a.turns > 0 && ((a.type >= 2 && a.type <= 6) || a.type >= 15)) {
            sb.append(" ").append(a.turns).append("回合");
        }
        return sb.toString();
    }

    /** The animation drawn over a unit with this ailment or buff type. */
    static Animation effectAnimation(int type) {
        if (animations[type] == null) {
            animations[type] = new Animation("/attack/state" + type + ".ani");
        }
        return animations[type];
    }

    /** Frees the effect animations after a battle. */
    static void clearCache() {
        for (int i = 0; i < animations.length; i++) {
            if (animations[i] != null) {
                Animation.release(animations[i]);
                animations[i] = null;
            }
        }
    }
}
