/**
 * One skill from /option/magic.txt (GameDataLoader.loadMagic); SkillInfo.entries[id], the id
 * being the line's index.
 *
 * atId names the cast animation /magic/<atId>.ani. useType 1 casts on the whole side,
 * otherwise on one unit (the caster's own side for heals, cures and buffs; BattleView.cast).
 * animType (@mApp) is where the animation plays: 0 on every target, 1 once in their middle.
 * attackType (@attack) is the Attributes type each target gets: 0 damage, 1 heal, 2-6 an
 * ailment, 7-10 a cure, 15-25 a buff or debuff. value is the power (and a buff's percent),
 * secondValue an ailment's hit chance in percent, count its turns. cost is the mp a cast uses;
 * the passive skills 48-55 (Combatant.canUseItem) cost more than any unit has.
 */
class MagicEntry {
    int id;
    int atId;
    int useType;
    int animType;
    int attackType;
    int value;
    int secondValue;
    int count;
    int cost;
    String name;
    String script;
    String intro;
}
