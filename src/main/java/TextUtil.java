/**
 * The advisors (智囊团): the party's advisors are kept in BattleScreen.advisorIds as id strings
 * 0..6, and each gives the whole party a 30% bonus on one stat (Combatant.applyPassives). This
 * table holds what the advisor screen, the join/leave messages and the battle announcement show.
 * The names, titles and portraits are placeholders: the game's own advisor data is not known.
 */
class TextUtil {
    static final String[] NAMES = { "智囊一", "智囊二", "智囊三", "智囊四", "智囊五", "智囊六", "智囊七" };
    static final String TITLE = "军师";
    /** The stat each advisor raises, in the order of the cases of Combatant.applyPassives. */
    static final String[] BONUS = { "命中", "防御", "魔力", "法力上限", "生命上限", "闪避", "攻击" };

    static String nameOf(int id) {
        return NAMES[id];
    }

    static String titleOf(int id) {
        return TITLE;
    }

    /** The portrait shown on the advisor screen. */
    static String advisorImage(int id) {
        return "/advisor/" + id + ".png";
    }

    /** The advisor's bonus; the advisor screen puts it after "智囊团属性&". */
    static String advisorInfo(int id) {
        return "全队" + BONUS[id] + "提升30%";
    }
}
