/*
 * Holds one monster unit in battle: its stats, skills, gear, ailment and buff, plus a per-frame
 * state machine that animates and resolves its actions. BattleScreen calls update once per frame,
 * which picks a routine by state, and draw renders the same state. A melee strike runs startMove,
 * then updateMove, which calls applyEffect on the foe, then updateHitWait, which applies the popup
 * value to hp and may end in die. A skill runs startAction, then updateAction. Stats are rebuilt
 * by recalcStats from the base values plus gear, buff and party passives, and the static monsters
 * table filled by loadMonsters backs the per-species lookups.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Combatant {
	/**
	 * Species table filled by loadMonsters and indexed by position; getFaction, getItemDrops,
	 * nameOf, getWeaponType and releaseImage read it directly, so they throw if it has not been
	 * loaded.
	 */
	static Monster[] monsters = null;
	public static final int SPRITE_LIMIT = 187;
	public static final int SPRITE_HALF = 145;
	public static int defaultDelay = 40;
	public static final int SLOT_FIRST = 0;
	public static final int SLOT_SECOND = 1;
	public static final int SLOT_THIRD = 2;
	public static final int SLOT_FOURTH = 3;
	public static final int MAX_PERCENT = 100;
	public static final int STATUS_POISON = 8;
	public static final int STATUS_LAST = 6;
	/**
	 * Values of state, switched on by update and draw. ACT_RECOVER drives the walk-in, ACT_CHARGE
	 * the walk-out, ACT_END_TURN a skill cast, and ACT_SKILL is set when a walk-out finishes;
	 * neither switch has a case for ACT_SKILL.
	 */
	public static final int ACT_NONE = 0;
	public static final int ACT_MOVE = 1;
	public static final int ACT_HIT = 2;
	public static final int ACT_DEAD = 3;
	public static final int ACT_RECOVER = 4;
	public static final int ACT_STAGGER = 5;
	public static final int ACT_END_TURN = 6;
	public static final int ACT_CHARGE = 7;
	public static final int ACT_SKILL = 8;
	public static final int ACT_SHAKE = 9;
	int bonusAttack = 0;
	static final int[][] frameRects = {
		{0, 0, 8, 14},
		{8, 0, 25, 14},
		{33, 0, 23, 8}
	};
	int level;
	int posX;
	int posY;
	int cellIndex;
	String label = "";
	/**
	 * Per-target outcome of the current skill, parallel to battle.actionTargets: updateAction
	 * reads entry i for target i.
	 */
	Attributes[] castResults;
	boolean acted = false;
	boolean escaped = false;
	BattleScreen battle;
	int monsterId;
	int hp;
	int baseHp;
	int maxHp;
	int attack;
	int baseAttack;
	int speed;
	int baseSpeed;
	int magic;
	int baseMagic;
	int resistance;
	int baseResistance;
	int defense;
	int baseDefense;
	int mp;
	int maxMp;
	int baseMp;
	/**
	 * One of the ACT_ values; it selects the per-frame update routine and the draw routine.
	 */
	int state;
	/**
	 * Frames left in a hit, stagger or shake pause; set to 20 and counted down by updateHitWait.
	 */
	int actionWait = 0;
	/**
	 * fadeProgress climbs from 0 to 8 in steps of 2 once the unit is dead, and fadeTimer counts
	 * the frames until the next step.
	 */
	int fadeProgress = 0;
	int fadeTimer = 0;
	/**
	 * Signed number shown over the unit: negative for damage, positive for a gain, and zero is
	 * drawn as a miss. updateHitWait also adds it to hp when the hit pause ends.
	 */
	int popupValue = 0;
	/**
	 * The hp change a melee strike deals; it is passed to applyEffect as the target's popup value.
	 */
	int strikeValue = 0;
	/**
	 * Frames since the hit began, capped at 15 by updateHitWait; drawAttackEffect uses it to step
	 * the spark and blood animations.
	 */
	int frame = 0;
	/**
	 * Counts down from 20 during a cast; drawCast shows the effect overlay while it is above 8.
	 */
	int flashTimer = 0;
	/**
	 * Frames to wait once the cast's effects are applied, before the unit is marked as having
	 * acted.
	 */
	int actionTimer = 0;
	SkillInfo activeAction = null;
	int exp = 0;
	int expToNext = 0;
	/**
	 * Six slots, each holding a skill id in column 0 and its level in column 1; an id of -1 marks
	 * an empty slot.
	 */
	int[][] skillSlots = new int[6][3];
	boolean alive = true;
	/**
	 * primaryGear is a single extra piece; gearSlots holds one item per slot type, with
	 * slotTypes[i] giving the type of gearSlots[i] (see indexOfSlot).
	 */
	Item primaryGear;
	Item[] gearSlots;
	int[] slotTypes;
	/**
	 * Frames the popup stays visible, from 20 down to 0; -1 means no popup, and showPopup only
	 * restarts the countdown from -1.
	 */
	int popupTimer = -1;
	int skillCount = 0;
	int stepCounter = 0;
	/**
	 * -1 for a party unit, any other value for an enemy; the walk routines use it to pick which
	 * offset array to move.
	 */
	int side = 0;
	int roundStep = 0;
	int evolutionCount = 0;
	boolean pendingExit = false;
	int animCol = 0;
	int animRow = 0;
	/**
	 * status holds the ailment (types 2 to 6) and buff the stat modifier (types 15 to 25); both
	 * hold the very Attributes object from the cast result or hit that set them.
	 */
	Attributes status = null;
	Attributes buff = null;
	boolean[] flags = new boolean[2];
	boolean ended = false;
	int priority = 0;
	int charge = 0;
	int pendingDelay = 0;
	boolean lockOnHit = false;
	// the species' battle sprite while the unit is on the field (enterBattle); freed after a battle
	Animation sprite = null;
	// bought in the super shop: no level cap (levelUnlocked), all six skill slots (skillLocked)
	boolean levelUnlocked = false;
	boolean skillLocked = false;
	// set by the paid revive: the hit that felled the unit is not taken again
	boolean revived = false;
	// the level cap, @maxLevel of /option/init.txt
	static int maxLevel;
	/**
	 * Static, so every unit shares one strike animation: only one melee strike can play at a time,
	 * and startMove rewinds both.
	 */
	static int animPhase = 0;
	static int animCounter = 0;
	/**
	 * Maps a faction number from 1 to 4 to its display name; any other value falls back to the
	 * name for 1.
	 */
	public static String factionName(int value){
		String result = "人众";
		switch(value){
			case 1:{
				result = "人众";
				break;
			}
			case 2:{
				result = "鬼众";
				break;
			}
			case 3:{
				result = "兽众";
				break;
			}
			case 4:{
				result = "神众";
				break;
			}
		}
		return result;
	}
	/**
	 * Builds a new MonsterImageData on every call; updateAction, updateMove and updateWalkOut call
	 * it each frame just to read frame counts and sizes.
	 */
	public static Animation loadSprite(int idx, BattleScreen gc) {
		return new MonsterImageData(gc).loadAnimation(idx);
	}
	/**
	 * Returns the index into gearSlots whose slot type equals slot, or -1 when no slot has that
	 * type.
	 */
	static int indexOfSlot(Combatant c, int slot){
		int result = -1;
		for(int i=0;i<c.slotTypes.length;i++){
			if(c.slotTypes[i] == slot){
				result = i;
				break;
			}
		}
		return result;
	}
	/**
	 * Rolls fresh base stats: each is the species base plus a random amount bounded by 20 for hp
	 * and mp, 8 for attack and defense, 5 for magic and speed and 6 for resistance. It then resets
	 * the current stats and levels up until targetLevel, rolling growth on each step. level is not
	 * reset, so only the levels between the current one and targetLevel are gained, and none at
	 * all if the unit is already there.
	 */
	static void setLevel(Combatant self, int targetLevel){
		int[] base = getBaseStats(self.monsterId, self.battle);
		self.baseHp = base[0] + Util.randomInt(BattleScreen.random, 20);
		self.baseMp = base[1] + Util.randomInt(BattleScreen.random, 20);
		self.baseAttack = base[2] + Util.randomInt(BattleScreen.random, 8);
		self.baseDefense = base[3] + Util.randomInt(BattleScreen.random, 8);
		self.baseMagic = base[4] + Util.randomInt(BattleScreen.random, 5);
		self.baseResistance = base[5] + Util.randomInt(BattleScreen.random, 6);
		self.baseSpeed = base[6] + Util.randomInt(BattleScreen.random, 5);
		// resetStats keeps any damage already taken (maxHp minus hp) against the new base, and
		// fills hp and mp fully when they are still 0, as on a new unit.
		resetStats(self);
		while(self.level < targetLevel){
			levelUp(self, false);
		}
	}
	/**
	 * Sizes gearSlots and slotTypes to the list from Item.slotTypes() and copies the types over;
	 * every gear slot and primaryGear start empty.
	 */
	static void initSlots(Combatant self){
		self.primaryGear = null;
		int[] ids = Item.slotTypes();
		self.slotTypes = new int[ids.length];
		self.gearSlots = new Item[ids.length];
		for(int i=0;i<ids.length;i++){
			self.slotTypes[i] = ids[i];
		}
	}
	/**
	 * A new unit starts at level 1 with no exp, empty skill slots and no gear; its stats stay zero
	 * until setLevel or recalcStats runs. expToNext asks the battle, so gc must not be null.
	 */
	public Combatant(BattleScreen gc, int id) {
		this.ended = false;
		this.evolutionCount = 0;
		this.skillCount = 0;
		this.stepCounter = 0;
		for(int i=0;i<this.flags.length;i++){
			this.flags[i] = false;
		}
		this.pendingExit = false;
		initSlots(this);
		this.battle = gc;
		this.monsterId = id;
		this.escaped = false;
		this.level = 1;
		for(int i=0;i<this.skillSlots.length;i++){
			this.skillSlots[i][0] = -1;
		}
		this.alive = true;
		this.exp = 0;
		this.expToNext = this.battle.expToNextLevel(this, this.level);
	}
	/**
	 * A popup already counting down keeps its timer and only takes the new value: two hits within
	 * the same 20 frames share one countdown.
	 */
	static void showPopup(Combatant inst, int popup) {
		inst.popupValue = popup;
		if (inst.popupTimer < 0) {
			inst.popupTimer = 20;
		}
	}
	static int[][] loadGrowth(int monsterId, BattleScreen gc){
		return new MonsterImageData(gc).statGrowth(monsterId);
	}
	/**
	 * Carries surplus exp into the new level: exp 130 against expToNext 100 leaves 30, and a
	 * shortfall is clamped to 0. Each growth row is [amount, percent] for one stat in the order
	 * hp, mp, attack, defense, magic, resistance, speed. A row whose roll passes adds amount/2
	 * plus a random part bounded by amount/2 to the current, max and base value, so amount 10 adds
	 * at least 5. Rows past the seventh are ignored.
	 */
	static void levelUp(Combatant self, boolean forced){
		self.level++;
		self.exp -= self.expToNext;
		if(self.exp < 0){
			self.exp = 0;
		}
		self.expToNext = self.battle.expToNextLevel(self, self.level);
		// unless forced, growth is skipped on one turn in nine
		if(forced || Util.randomInt(BattleScreen.random, 9) != 0){
			int bonus = 0;
			int[][] growth = loadGrowth(self.monsterId, self.battle);
			for(int i=0;i<growth.length;i++){
				int[] entry = growth[i];
				// The row's second value is a percent chance, compared against a roll bounded by
				// MAX_PERCENT.
				if(Util.randomInt(BattleScreen.random, MAX_PERCENT) <= entry[1]){
					bonus = entry[0] / 2;
					bonus += Util.randomInt(BattleScreen.random, entry[0] / 2);
					switch(i){
						case 0:{
							self.hp += bonus;
							self.maxHp += bonus;
							self.baseHp += bonus;
							break;
						}
						case 1:{
							self.mp += bonus;
							self.maxMp += bonus;
							self.baseMp += bonus;
							break;
						}
						case 2:{
							self.attack += bonus;
							self.baseAttack += bonus;
							break;
						}
						case 3:{
							self.defense += bonus;
							self.baseDefense += bonus;
							break;
						}
						case 4:{
							self.magic += bonus;
							self.baseMagic += bonus;
							break;
						}
						case 5:{
							self.resistance += bonus;
							self.baseResistance += bonus;
							break;
						}
						case 6:{
							self.speed += bonus;
							self.baseSpeed += bonus;
							break;
						}
						default:{
							break;
						}
					}
				}
			}
		}
	}
	/**
	 * Faction number of a species, read from the loaded table.
	 */
	static int getFaction(int monsterId, BattleScreen gc) {
		return monsters[monsterId].type;
	}
	/**
	 * Linear scan of the slot ids; returns true as soon as any slot holds skillId.
	 */
	static boolean hasSkill(Combatant self, int skillId) {
		boolean found = false;
		for (int i = 0; i < self.skillSlots.length; i++) {
			if (skillId == self.skillSlots[i][0]) {
				found = true;
				break;
			}
		}
		return found;
	}
	/**
	 * Puts the skill into the first empty slot and returns true. It returns false when six skills
	 * are already held or the skill is already known, so a duplicate never takes a second slot.
	 */
	static boolean setSkill(Combatant self, int skillId, int level) {
		if(self.skillCount >= 6){
			return false;
		}
		if (hasSkill(self, skillId)) {
			return false;
		}
		boolean result = false;
		for (int i = 0; i < self.skillSlots.length; i++) {
			if (self.skillSlots[i][0] == -1) {
				self.skillSlots[i][0] = skillId;
				self.skillSlots[i][1] = level;
				self.skillCount ++;
				result = true;
				break;
			}
		}
		return result;
	}
	/**
	 * Starts a skill cast: SkillInfo gets direction 1 when this unit is the battle's currentCard
	 * and -1 otherwise, and the state switches to the cast routine. results must line up index for
	 * index with battle.actionTargets, because updateAction reads them in parallel.
	 */
	static void startAction(Combatant self, int skillId, Attributes[] results,
			int rays, Combatant[] targets) {
		self.activeAction = null;
		self.activeAction = new SkillInfo(self.battle, skillId, rays);
		self.activeAction.begin(
				(self == self.battle.currentCard) ? 1
						: -1, targets);
		self.state = ACT_END_TURN;
		self.flashTimer = 20;
		self.actionTimer = 10;
		self.castResults = results;
		self.popupValue = 0;
		self.animCol = 0;
		self.animRow = 0;
	}
	/**
	 * Begins sliding the unit back into its slot; updateWalkIn moves it and returns it to idle.
	 */
	static void startWalkIn(Combatant self, int side){
		self.side = side;
		self.popupTimer = -1;
		self.state = ACT_RECOVER;
	}
	/**
	 * Begins sliding the unit out of its slot; updateWalkOut moves it and sets ACT_SKILL at the
	 * end.
	 */
	static void startWalkOut(Combatant self, int side){
		self.side = side;
		self.popupTimer = -1;
		self.state = ACT_CHARGE;
	}
	/**
	 * Returns the unit to idle, drops any popup and cast flash, and rewinds its sprite to the
	 * first frame.
	 */
	static void resetState(Combatant self){
		self.popupTimer = -1;
		self.flashTimer = 0;
		self.state = ACT_NONE;
		self.animCol = 0;
		self.animRow = 0;
	}
	// a party member taken into a battle: last battle's ailment, buff and flags are gone
	static void prepare(Combatant self){
		self.acted = false;
		self.escaped = false;
		self.revived = false;
		self.status = null;
		self.buff = null;
		self.activeAction = null;
		resetState(self);
		// applyBuff reads buff, so recalcStats has to run after the buff is cleared for the old
		// modifier to drop out of the stats.
		recalcStats(self);
	}
	// a unit taking a slot on the field: it gets its sprite and waits for its turn
	static void enterBattle(Combatant self){
		self.sprite = loadSprite(self.monsterId, self.battle);
		self.acted = false;
		self.escaped = false;
		// The fade counters are zeroed so a unit that faded out before is drawn normally again.
		self.fadeProgress = 0;
		self.fadeTimer = 0;
		resetState(self);
	}
	/**
	 * Begins a melee strike: the shared strike animation restarts at phase 0, and delta is the hp
	 * change the target will take. When delta is negative, the attacker's primaryGear is passed to
	 * wearItem and, if that returns true, is taken off through unequipSlot.
	 */
	static void startMove(Combatant self, int delta,
			boolean lockOnHit, int side) {
		Combatant.animPhase = 0;
		Combatant.animCounter = 0;
		self.lockOnHit = lockOnHit;
		self.popupTimer = -1;
		self.state = ACT_MOVE;
		self.side = side;
		self.roundStep = 0;
		self.strikeValue = delta;
		if (self.strikeValue < 0) {
			if(self.primaryGear != null){
				if(self.battle.wearItem(self.primaryGear)){
					self.battle.unequipSlot(self, Item.groupOf(self.primaryGear.id));
				}
			}
		}
		self.animCol = 0;
		self.animRow = 0;
	}
	/**
	 * The shake state is entered only when the acting unit and its target differ; otherwise the
	 * 20-frame wait is armed but state is left unchanged.
	 */
	static void startShake(Combatant self){
		self.popupTimer = -1;
		self.actionWait = 20;
		if(self.battle.currentCard != self.battle.targetUnit){
			self.state = ACT_SHAKE;
		}
	}
	/**
	 * A buff of type 2 is dropped first; the stagger then uses the same 20-frame wait as a hit.
	 */
	static void startRecoil(Combatant self) {
		if(self.buff != null){
			if(self.buff.type == 2){
				self.buff = null;
			}
		}
		self.popupTimer = -1;
		self.state = ACT_STAGGER;
		self.actionWait = 20;
	}
	/**
	 * Sums the resist chance of every worn piece whose upgrade type equals kind, then rolls
	 * against it, and the roll resists when it is at or below the total. Two matching pieces of 30
	 * give 60, so a roll of 60 or lower resists. A total of 100 or more is cut to 98, and with no
	 * matching gear the method returns false without any check of the roll.
	 */
	static boolean rollStatusResist(Combatant attacker, Combatant defender, int kind) {
		int chance = 0;
		if(defender.primaryGear != null){
			Attributes equip = Item.getUpgrade(
							defender.primaryGear, defender.primaryGear.id);
			if(equip != null){
				if(equip.type == kind){
					chance += Item.getUpgrade(defender.primaryGear, defender.primaryGear.id).chance;
				}
			}
		}
		for(int j = 0; j < defender.gearSlots.length; j++){
			if(defender.gearSlots[j] != null){
				Attributes equip = Item.getUpgrade(
							defender.gearSlots[j], defender.gearSlots[j].id);
				if(equip != null){
					if(equip.type == kind){
						chance += Item.getUpgrade(defender.gearSlots[j], defender.gearSlots[j].id).chance;
					}
				}
			}
		}
		int roll = Util.randomInt(BattleScreen.random, MAX_PERCENT);
		if(chance > 0){
			if(chance >= MAX_PERCENT){
				chance = 98;
			}
			if(roll <= chance){
				return true;
			}
		}
		return false;
	}
	/**
	 * A status is allowed if no skill blocks it in allowsStatus and, for types 2 to 5, the
	 * defender's gear resist roll fails; those types are checked against gear kinds 11 to 14 in
	 * order. Any other type is allowed without a gear roll.
	 */
	static boolean canApplyStatus(Combatant self, Combatant trg, Attributes ailment) {
		if(!allowsStatus(trg, ailment.type)){
			return false;
		}
		switch(ailment.type){
		case 2:
			if(rollStatusResist(self, trg, 11)){
				return false;
			}
			return true;
		case 3:
			if(rollStatusResist(self, trg, 12)){
				return false;
			}
			return true;
		case 4:
			if(rollStatusResist(self, trg, 13)){
				return false;
			}
			return true;
		case 5:
			if(rollStatusResist(self, trg, 14)){
				return false;
			}
			return true;
		}
		return true;
	}
	/**
	 * Lands a hit on unit: a sleep (status type 2) is broken by the hit, a new ailment is attached
	 * if canApplyStatus lets it through, and the unit enters the hit state for 20 frames with
	 * delta as its popup. hp does not change here; updateHitWait adds popupValue when the wait
	 * ends. On damage, each worn gearSlots item is passed to wearItem and taken off if that
	 * returns true.
	 */
	static void applyEffect(Combatant unit, int delta, Attributes ailment, boolean lock) {
		// The battle's animation lock follows lock until updateHitWait clears it at the end of the
		// wait.
		unit.battle.animLocked = lock;
		if(unit.status != null){
			if(unit.status.type == 2){
				unit.status = null;
			}
		}
		if(ailment != null){
			if(canApplyStatus(unit, unit, ailment)){
				// A message is queued only when the ailment is a different object from the current
				// one, so reapplying the same object stays silent.
				if(unit.status != ailment){
					BattleScreen.queueMessage(
							unit.battle.cardLabel(unit, true) + Attributes.describe(ailment), null);
				}
				unit.status = ailment;
				recalcStats(unit);
			}
		}
		unit.state = ACT_HIT;
		unit.actionWait = 20;
		unit.frame = 0;
		unit.popupValue = delta;
		showPopup(unit, unit.popupValue);
		if(delta < 0){
			for(int j = 0; j < unit.gearSlots.length; j++){
				if(unit.gearSlots[j] != null){
					if(unit.battle.wearItem(unit.gearSlots[j])){
						unit.battle.unequipSlot(unit, Item.groupOf(unit.gearSlots[j].id));
					}
				}
			}
		}
	}
	/**
	 * Skill-based immunity for sleep (2), poison (3), freeze (4) and burn (5): for each status one
	 * skill blocks on a roll below 30 out of MAX_PERCENT and a second skill blocks every time, and
	 * each block queues a message naming the skill. Other status ids always pass.
	 */
	static boolean allowsStatus(Combatant trg, int statusId){
		if(statusId == 2){
			if(hasSkill(trg, 54)){
				// The chance skill is tried first; if its roll fails, the sure-block skill is
				// still checked.
				if(Util.randomInt(BattleScreen.random, MAX_PERCENT) < 30){
					trg.battle.queueText(trg.battle.cardLabel(trg, true)+"使用 精神炯炯 免役睡眠");
					return false;
				}
			}
			if(hasSkill(trg, 55)){
				trg.battle.queueText(trg.battle.cardLabel(trg, true)+"使用 心静神明 免役睡眠");
				return false;
			}
		}
		if(statusId == 4){
			if(hasSkill(trg, 50)){
				if(Util.randomInt(BattleScreen.random, MAX_PERCENT) < 30){
					trg.battle.queueText(trg.battle.cardLabel(trg, true)+"使用 火烈之身 免役冰冻");
					return false;
				}
			}
			if(hasSkill(trg, 51)){
				trg.battle.queueText(trg.battle.cardLabel(trg, true)+"使用 破茧化仙 免役冰冻");
				return false;
			}
		}
		if(statusId == 5){
			if(hasSkill(trg, 52)){
				if(Util.randomInt(BattleScreen.random, MAX_PERCENT) < 30){
					trg.battle.queueText(trg.battle.cardLabel(trg, true)+"使用 水龙护体 免役燃烧");
					return false;
				}
			}
			if(hasSkill(trg, 53)){
				trg.battle.queueText(trg.battle.cardLabel(trg, true)+"使用 幻火成云 免役燃烧");
				return false;
			}
		}
		if(statusId == 3){
			if(hasSkill(trg, 48)){
				if(Util.randomInt(BattleScreen.random, MAX_PERCENT) < 30){
					trg.battle.queueText(trg.battle.cardLabel(trg, true)+"使用 百毒不侵 免役中毒");
					return false;
				}
			}
			if(hasSkill(trg, 49)){
				trg.battle.queueText(trg.battle.cardLabel(trg, true)+"使用 万毒散尽 免役中毒");
				return false;
			}
		}
		return true;
	}
	/**
	 * Starts the fade-out and queues a death message. updateHitWait calls it only once the unit is
	 * no longer alive.
	 */
	static void die(Combatant inst) {
		inst.popupTimer = -1;
		inst.state = ACT_DEAD;
		inst.fadeTimer = 0;
		inst.fadeProgress = 0;
		inst.battle.queueText(inst.battle.cardLabel(inst, true)+" 已经阵亡");
	}
	/**
	 * Advances a cast each frame. While SkillInfo is in phase 2 the caster's pose plays, one frame
	 * every 15 ticks for a single-frame pose and every 3 otherwise, and the pose's end calls
	 * finish. Once SkillInfo reports phase 0, the results are applied to each target on every
	 * frame until actionTimer (10) runs out. A heal zeroes its value after use so it is not added
	 * again, and resetting the same status or buff object queues no new message. The unit is then
	 * marked acted and the SkillInfo released.
	 */
	static void updateAction(Combatant self) {
		if (self.activeAction.phase == 2) {
			self.flashTimer--;
			if (self.flashTimer < 0) {
				self.flashTimer = -1;
			}
			if (Animation.frameCount(loadSprite(self.monsterId, self.battle), self.animCol) <= 1) {
				if (BattleScreen.frameCounter % 15 == 0) {
					self.animRow++;
				}
			} else {
				if (BattleScreen.frameCounter % 3 == 0) {
					self.animRow++;
				}
			}
			if (self.animRow >= Animation.frameCount(loadSprite(self.monsterId, self.battle), self.animCol)) {
				self.animCol = 0;
				self.animRow = 0;
				self.flashTimer = -1;
				self.activeAction.finish();
			}
		}
		self.activeAction.update();
		if (self.activeAction.phase == 0) {
			// castResults must have at least as many entries as actionTargets, or this loop
			// indexes past its end.
			for (int i = 0; i < self.battle.actionTargets.length; i++) {
				if (self.castResults[i].value != 0) {
					showPopup(self.battle.actionTargets[i], self.castResults[i].value);
				}
				switch (self.castResults[i].type) {
				// Type 1 adds hp, capped at maxHp, and only when the target is the caster itself.
				case 1:
					if (self.battle.actionTargets != null) {
						if (self.battle.actionTargets[i] == self) {
							self.hp += self.castResults[i].value;
							if (self.hp > self.maxHp) {
								self.hp = self.maxHp;
							}
							self.castResults[i].value = 0;
						}
					}
					break;
				// Types 2 to 6 are ailments, set only on a hit and only when canApplyStatus lets
				// them through; recalcStats then refreshes the target's stats.
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				{
					if(self.castResults[i].hit){
						if(canApplyStatus(self, self.battle.actionTargets[i], self.castResults[i])){
							if(self.battle.actionTargets[i].status != self.castResults[i]){
								BattleScreen.queueMessage(
									self.battle.cardLabel(self.battle.actionTargets[i], true) + Attributes.describe(self.castResults[i]), null);
							}
							self.battle.actionTargets[i].status = self.castResults[i];
							recalcStats(self.battle.actionTargets[i]);
						}
					}
					break;
				}
				// Types 7 to 10 each lift one ailment, sleep, poison, freeze and burn (types 2 to
				// 5) in order, if the target has it.
				case 7:{
					if(self.battle.actionTargets[i].status != null){
						if(self.battle.actionTargets[i].status.type == 2){
							self.battle.actionTargets[i].status = null;
							BattleScreen.queueMessage( "解除"+
									self.battle.cardLabel(self.battle.actionTargets[i], true) + "的睡眠状态" , null);
							recalcStats(self.battle.actionTargets[i]);
						}
					}
					break;
				}
				case 8:{
					if(self.battle.actionTargets[i].status != null){
						if(self.battle.actionTargets[i].status.type == 3){
							self.battle.actionTargets[i].status = null;
							BattleScreen.queueMessage( "解除"+
									self.battle.cardLabel(self.battle.actionTargets[i], true) + "的中毒状态" , null);
							recalcStats(self.battle.actionTargets[i]);
						}
					}
					break;
				}
				case 9:{
					if(self.battle.actionTargets[i].status != null){
						if(self.battle.actionTargets[i].status.type == 4){
							self.battle.actionTargets[i].status = null;
							BattleScreen.queueMessage( "解除"+
									self.battle.cardLabel(self.battle.actionTargets[i], true) + "的冰冻状态" , null);
							recalcStats(self.battle.actionTargets[i]);
						}
					}
					break;
				}
				case 10:{
					if(self.battle.actionTargets[i].status != null){
						if(self.battle.actionTargets[i].status.type == 5){
							self.battle.actionTargets[i].status = null;
							BattleScreen.queueMessage( "解除"+
									self.battle.cardLabel(self.battle.actionTargets[i], true) + "的燃烧状态" , null);
							recalcStats(self.battle.actionTargets[i]);
						}
					}
					break;
				}
				// Types 15 to 25 replace the target's buff on a hit, and recalcStats folds the new
				// modifier into its stats.
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				{
					if(self.castResults[i].hit){
						if(self.battle.actionTargets[i].buff != self.castResults[i]){
							BattleScreen.queueMessage(
								self.battle.cardLabel(self.battle.actionTargets[i], true) + Attributes.describe(self.castResults[i]), null);
						}
						self.battle.actionTargets[i].buff = self.castResults[i];
						recalcStats(self.battle.actionTargets[i]);
					}
					break;
				}
				}
			}
			self.actionTimer--;
			if (self.actionTimer <= 0) {
				self.actionTimer = 0;
			}
			if (self.actionTimer == 0) {
				self.acted = true;
				resetState(self);
				self.activeAction.release();
				self.activeAction = null;
				return;
			}
		}
	}
	/**
	 * Slides the unit's slot offset 15 pixels per frame until it reaches its sprite width plus 30,
	 * then sets ACT_SKILL. Starting from 0 with a sprite 40 wide, the offset reaches 75 after 5
	 * frames and the slide stops.
	 */
	static void updateWalkOut(Combatant self){
		if(self.side == -1){
			int i = self.battle.findUnitIndex(self, true);
			self.battle.partySlotOffsets[i] += 15;
			if(self.battle.partySlotOffsets[i] >=
					Animation.frameSize(loadSprite(self.monsterId, self.battle), self.battle.myTeam[i].animCol, self.battle.myTeam[i].animRow)[0] + 30){
				self.state = ACT_SKILL;
			}
		}else{
			int i = self.battle.findUnitIndex(self, false);
			self.battle.enemySlotOffsets[i] += 15;
			if(self.battle.enemySlotOffsets[i] >=
					Animation.frameSize(loadSprite(self.battle.enemyTeam[i].monsterId, self.battle), self.battle.enemyTeam[i].animCol, self.battle.enemyTeam[i].animRow)[0] + 30){
				self.state = ACT_SKILL;
			}
		}
	}
	/**
	 * Reverse of the walk-out: the offset falls by 10 per frame, and once it drops below 0 it is
	 * pinned at 0 and the unit returns to idle, able to act. From 75 this takes 8 frames.
	 */
	static void updateWalkIn(Combatant inst){
		int w, h;
		w = 10;
		h = 0;
		if(inst.side == -1){
			int i = inst.battle.findUnitIndex(inst, true);
			inst.battle.partySlotOffsets[i] -= w;
			if(inst.battle.partySlotOffsets[i] < 0){
				inst.battle.partySlotOffsets[i] = 0;
				inst.acted = false;
				resetState(inst);
			}
		}else{
			int i = inst.battle.findUnitIndex(inst, false);
			inst.battle.enemySlotOffsets[i] -= w;
			if(inst.battle.enemySlotOffsets[i] < 0){
				inst.battle.enemySlotOffsets[i] = 0;
				inst.acted = false;
				resetState(inst);
			}
		}
	}
	/**
	 * Per-frame entry point. popupTimer counts down here in every state, so popups also fade while
	 * the unit is idle.
	 */
	public static void update(Combatant combatant) {
		switch (combatant.state) {
		case ACT_MOVE:
			updateMove(combatant);
			break;
		case ACT_HIT:
		case ACT_STAGGER:
		case ACT_SHAKE: {
			updateHitWait(combatant);
			break;
		}
		case ACT_DEAD: {
			updateFade(combatant);
			break;
		}
		case ACT_END_TURN: {
			updateAction(combatant);
			break;
		}
		case ACT_RECOVER: {
			updateWalkIn(combatant);
			break;
		}
		case ACT_CHARGE:{
			updateWalkOut(combatant);
			break;
		}
		}
		if (combatant.popupTimer >= 0) {
			combatant.popupTimer--;
		}
	}
	/**
	 * The fade steps to 2, 4, 6 and 8, with the wait between steps shrinking: 12 frames after 2, 8
	 * after 4, 4 after 6. One frame after reaching 8, progress is clamped and resetState moves the
	 * unit to idle, where drawIdle draws nothing for a unit that is not alive.
	 */
	static void updateFade(Combatant self) {
		if (self.fadeTimer <= 0) {
			self.fadeProgress += 2;
			if (self.fadeProgress > 8) {
				self.fadeProgress = 8;
				resetState(self);
			}
			self.fadeTimer = (8 - self.fadeProgress) * 2;
			return;
		}
		self.fadeTimer--;
	}
	/**
	 * Drives the shared strike animation in five phases. Phase 0 dashes 10 pixels per frame for 2
	 * frames, and phases 1 and 2 hold for 7 and 11 frames. Phase 3 plays the slash and lands a hit
	 * with no ailment every 4th frame. The last phase plays the attacker's pose, then lands the
	 * final hit, with the gear's ailment if its roll passes, and ends the turn.
	 */
	static void updateMove(Combatant self) {
		if (animPhase == 0) {
			animCounter += 10;
			if (animCounter >= 20) {
				animCounter = 0;
				animPhase = 1;
			}
		} else if (animPhase == 1) {
			animCounter++;
			if (animCounter > 6) {
				animCounter = 0;
				animPhase = 2;
			}
		} else if (animPhase == 2) {
			animCounter++;
			if (animCounter > 10) {
				animCounter = 0;
				animPhase = 3;
			}
		} else if (animPhase == 3) {
			animCounter++;
			if (animCounter % 4 == 0) {
				// currentCard strikes targetUnit; any other attacker strikes currentCard.
				if (self == self.battle.currentCard) {
					applyEffect(self.battle.targetUnit, self.strikeValue,
							null, self.lockOnHit);
				} else {
					applyEffect(self.battle.currentCard, self.strikeValue,
							null, self.lockOnHit);
				}
			}
			if (animCounter >= Animation.frameCount(self.battle.slashAnim, 0)) {
				animCounter = 0;
				animPhase = 4;
			}
		} else {
			if (Animation.frameCount(loadSprite(self.monsterId, self.battle), self.animCol) <= 1) {
				if (BattleScreen.frameCounter % 20 == 0) {
					self.animRow++;
				}
			} else {
				if (BattleScreen.frameCounter % 3 == 0) {
					self.animRow++;
				}
			}
			// The gear upgrade is passed as the ailment only if its chance roll succeeds, and a
			// chance of 0 or less always passes it; a failed roll lands a plain hit with no
			// ailment.
			boolean hit = true;
			if (self.animRow >= Animation.frameCount(loadSprite(self.monsterId, self.battle), self.animCol)) {
				hit = true;
				Attributes eq = null;
				if(self.primaryGear != null){
					eq = Item.getUpgrade(
							self.primaryGear, self.primaryGear.id);
					if(eq != null){
						if(eq.chance > 0){
							if(Util.randomInt(BattleScreen.random, MAX_PERCENT) <= eq.chance){
								hit = true;
							}else{
								hit = false;
							}
						}else{
							hit = true;
						}
					}
				}
				if(hit){
					if (self == self.battle.currentCard) {
						applyEffect(self.battle.targetUnit, self.strikeValue,
								eq, self.lockOnHit);
					} else {
						applyEffect(self.battle.currentCard, self.strikeValue,
								eq, self.lockOnHit);
					}
					self.acted = true;
					resetState(self);
				}else{
					if (self == self.battle.currentCard) {
						applyEffect(self.battle.targetUnit, self.strikeValue,
								null, self.lockOnHit);
					} else {
						applyEffect(self.battle.currentCard, self.strikeValue,
								null, self.lockOnHit);
					}
					self.acted = true;
					resetState(self);
				}
				return;
			}
		}
	}
	/**
	 * Adds delta to hp, capped at maxHp. At 0 or below, hp is pinned at 0, the unit is flagged not
	 * alive and true is returned: hp 15 with delta -20 gives hp 0 and true.
	 */
	static boolean applyDamage(Combatant self, int delta) {
		self.hp += delta;
		if (self.hp > self.maxHp) {
			self.hp = self.maxHp;
		}
		if (self.hp <= 0) {
			self.hp = 0;
			self.alive = false;
			return true;
		}
		return false;
	}
	/**
	 * Ends a hit, stagger or shake after its 20-frame wait by clearing the animation lock and only
	 * then applying popupValue to hp. A unit flagged revived skips that damage once, and a unit
	 * that survives returns to idle. A felled unit outside the party dies at once. A felled party
	 * member also dies when screenState is 8 or the battle offers no revive; otherwise the revive
	 * prompt is shown.
	 */
	static void updateHitWait(Combatant self) {
		self.actionWait--;
		self.frame++;
		if (self.frame >= 15) {
			self.frame = 15;
		}
		if (self.actionWait <= 0) {
			self.battle.animLocked = false;
			if (self.revived) {
				self.revived = false;
				resetState(self);
				return;
			}
			if ((!applyDamage(self, self.popupValue)) && self.alive) {
				resetState(self);
				return;
			}
			if(self.battle.party.indexOf(self) == -1){
				die(self);
			}else{
				if((BattleScreen.screenState == 8) || (!self.battle.offerRevive)){
					die(self);
				}else{
					GameShopMenu.showFallenPrompt(self.battle, self);
				}
			}
		}
	}
	/**
	 * Draws the caster in its pose and, while flashTimer is above 8, effect strip frame (20 -
	 * flashTimer)/2 above its head: flashTimer 20 gives frame 0 and 9 gives frame 5, so
	 * effectRects needs six rows. The strip shifts 10 pixels toward the foe when currentCard and
	 * targetUnit differ.
	 */
	static void drawCast(Combatant self, Graphics g, Animation spriteAnim, int drawX, int drawY, int heading){
		Animation.draw(spriteAnim, g, drawX, drawY,
				self.animCol, self.animRow,
				Util.mirror(-1 * heading));
		if(self.flashTimer > 8){
			int i = (20 - self.flashTimer) / 2;
			BattleScreen.drawClipped(g, self.battle.effectImage,
					drawX + (self.battle.currentCard != self.battle.targetUnit ?
							(heading == -1 ? 10 : -10) : 0),
					drawY - Animation.frameSize(
							spriteAnim, self.animCol, self.animRow)[1] - self.battle.effectRects[i][3] / 2,
						self.battle.effectRects[i][0],
						self.battle.effectRects[i][1],
						self.battle.effectRects[i][2],
						self.battle.effectRects[i][3]);
		}
	}
	/**
	 * Renders one unit in order: a ground shadow for a living unit that is not striking, dead or
	 * walking out, then the body for its state, then the floating popup. Last come the buff and
	 * status icons with their remaining turns, drawn only for a living unit that is not striking,
	 * dead or walking out.
	 */
	public static void draw(Combatant self, Graphics g, Animation spriteAnim,
			int drawX, int drawY, int heading) {
		Animation a;
		// where the unit stands on screen; a skill cast (SkillInfo.draw) plays there
		self.posX = drawX;
		self.posY = drawY;
		if(self.state != Combatant.ACT_DEAD && self.state != Combatant.ACT_CHARGE){
			if(self.alive){
				if(self.state != Combatant.ACT_MOVE){
					g.drawImage(self.battle.shadowImage, drawX - self.battle.shadowImage.getWidth() / 2,
							drawY - self.battle.shadowImage.getHeight() / 2, 0);
				}
			}
		}
		switch (self.state) {
		case ACT_NONE:
		case ACT_RECOVER:
		case ACT_CHARGE:
			drawIdle(self, g, spriteAnim, drawX, drawY, heading);
			break;
		case ACT_HIT:
			drawAttackEffect(self, g, spriteAnim, drawX, drawY, heading);
			break;
		case ACT_MOVE:
			drawMove(self, g, spriteAnim, drawX, drawY, heading);
			break;
		case ACT_DEAD: {
			drawFade(self, g, spriteAnim, drawX, drawY, heading);
			break;
		}
		case ACT_END_TURN: {
			drawCast(self, g, spriteAnim, drawX, drawY, heading);
			break;
		}
		case ACT_SHAKE:
		case ACT_STAGGER:{
			drawShake(self, g, spriteAnim, drawX, drawY, heading);
			break;
		}
		}
		// The popup rises 2 pixels per frame from 15 below the sprite's middle: popupTimer 20
		// draws at offset 15 and 10 at -5. A negative value is drawn as the number, a positive one
		// with a leading plus, and zero as a miss text.
		if(self.popupTimer > 0){
			if(self.popupValue < 0){
				BattleScreen.drawNumber(g, self.popupValue, drawX - 15,
						drawY - Animation.frameSize(spriteAnim, self.animCol, self.animRow)[1] / 2 + 15 - (20 - self.popupTimer) * 2);
			}else if(self.popupValue > 0){
				g.setColor(255,255,255);
				g.drawString("+", drawX - 15,
						drawY - Animation.frameSize(spriteAnim, self.animCol, self.animRow)[1] / 2 + 15 - (20 - self.popupTimer) * 2,
						0);
				BattleScreen.drawNumber(g, self.popupValue, drawX - 5,
						drawY - Animation.frameSize(spriteAnim, self.animCol, self.animRow)[1] / 2 + 15 - (20 - self.popupTimer) * 2);
			}else if(self.popupValue == 0){
				int c = g.getColor();
				g.setColor(255,255,255);
				g.drawString("丢失", drawX - 15,
						drawY - Animation.frameSize(spriteAnim, self.animCol, self.animRow)[1] / 2 + 15 - (20 - self.popupTimer) * 2,
						0);
				g.setColor(c);
			}
		}
		if(self.state != Combatant.ACT_DEAD && self.state != Combatant.ACT_CHARGE){
			if(self.state != Combatant.ACT_MOVE){
				if(self.alive){
					if(self.buff != null){
						int tx = 0; 
						int ty = 0;
						if(self.state == Combatant.ACT_MOVE){
							tx += heading == -1 ? 20 : -20;
							ty += 0;
						}
						// Buff icons sit near the sprite's top corner on the side given by
						// heading, bob one pixel every 3 frames, and show buff.turns beside them.
						a = Attributes.effectAnimation(self.buff.type);
						switch(self.buff.type){
						case 15:
						case 16:
						case 17:
						case 18:
						case 19:
						case 20:
						case 21:
						case 22:
						case 23:
						case 24:
						case 25:{
							if(heading == -1){
								Animation.draw(a, g, drawX - Animation.frameSize(spriteAnim, self.animCol, self.animRow)[0] / 2 + tx, drawY - Animation.frameSize(spriteAnim, self.animCol, self.animRow)[1] / 3 * 2 + ty + BattleScreen.frameCounter / 3 % 2, 0, (BattleScreen.frameCounter / 3) % Animation.frameCount(a, 0), Util.mirror(heading));
								BattleScreen.drawNumber(g, self.buff.turns, drawX - Animation.frameSize(spriteAnim, self.animCol, self.animRow)[0] / 2 + tx + 10, drawY - Animation.frameSize(spriteAnim, self.animCol, self.animRow)[1] / 3 * 2 + ty - 10);
							}else{
								Animation.draw(a, g, drawX + Animation.frameSize(spriteAnim, self.animCol, self.animRow)[0] / 2 - 25 + tx, drawY - Animation.frameSize(spriteAnim, self.animCol, self.animRow)[1] / 3 * 2 + ty + BattleScreen.frameCounter / 3 % 2, 0, (BattleScreen.frameCounter / 3) % Animation.frameCount(a, 0), Util.mirror(heading));
								BattleScreen.drawNumber(g, self.buff.turns, drawX + Animation.frameSize(spriteAnim, self.animCol, self.animRow)[0] / 2 - 15 + tx, drawY - Animation.frameSize(spriteAnim, self.animCol, self.animRow)[1] / 3 * 2 + ty - 10);
							}
							break;
						}
						default:{
							
							break;
						}
						}
					}
					if(self.status != null){
						int tx = 0; 
						int ty = 0;
						if(self.state == Combatant.ACT_MOVE){
							tx += heading == -1 ? 20 : -20;
							ty += 0;
						}
						// The icon's height depends on the status type: types 5 and 4 at the feet,
						// 3 and 6 mid-body, 2 above the head; type 4 stays on its first frame.
						switch(self.status.type){
						case 5:{
							a = Attributes.effectAnimation(self.status.type);
							Animation.draw(a, g, drawX + tx, drawY + ty, 0, (BattleScreen.frameCounter / 3) % Animation.frameCount(a, 0), Util.mirror(heading));
							BattleScreen.drawNumber(g, self.status.turns, drawX + 10 + tx, drawY + ty - 10);
						}break;
						case 3:
						case 6:{
							a = Attributes.effectAnimation(self.status.type);
							Animation.draw(a, g, drawX + tx, drawY - Animation.frameSize(spriteAnim, self.animCol, self.animRow)[1] / 2 + ty, 0, (BattleScreen.frameCounter / 3) % Animation.frameCount(a, 0), Util.mirror(heading));
							BattleScreen.drawNumber(g, self.status.turns, drawX + 10 + tx, drawY - Animation.frameSize(spriteAnim, self.animCol, self.animRow)[1] / 2 + ty - 10);
						}break;
						case 2:{
							a = Attributes.effectAnimation(self.status.type);
							Animation.draw(a, g, drawX + tx, drawY - Animation.frameSize(spriteAnim, self.animCol, self.animRow)[1] + ty, 0, (BattleScreen.frameCounter / 3) % Animation.frameCount(a, 0), Util.mirror(heading));
							BattleScreen.drawNumber(g, self.status.turns, drawX + 10 + tx, drawY - Animation.frameSize(spriteAnim, self.animCol, self.animRow)[1] + ty - 10);
						}break;
						case 4:{
							a = Attributes.effectAnimation(self.status.type);
							Animation.draw(a, g, drawX + tx, drawY + ty, 0, 0, Util.mirror(heading));
							BattleScreen.drawNumber(g, self.status.turns, drawX + 10 + tx, drawY + ty - 10);
						}break;
						default:{
							
							break;
						}
						}
					}
				}
			}
		}
	}
	/**
	 * At fadeProgress 2 the body is hidden whenever fadeTimer is a multiple of 6, at 6 whenever it
	 * is even, so the flicker quickens as the fade goes on.
	 */
	static void drawFade(Combatant c, Graphics g, Animation spriteAnim, int drawX, int drawY, int heading) {
		// blink while fading out; nothing is drawn once fully faded
		if(c.fadeProgress < 8 && c.fadeTimer % (8 - c.fadeProgress) != 0){
			Animation.draw(spriteAnim, g, drawX, drawY, c.animCol,
					c.animRow, 
					Util.mirror(-1 * heading));
		}
	}
	/**
	 * Shared by both shake states: the random jitter of a few pixels is applied only in
	 * ACT_STAGGER, and ACT_SHAKE draws the unit still.
	 */
	static void drawShake(Combatant self, Graphics g, Animation spriteAnim, int drawX, int drawY, int heading){
		int xoff = (Util.randomInt(BattleScreen.random, 2) == 0 ? 1 : -1) * Util.randomInt(BattleScreen.random, 3);
		int yoff = (Util.randomInt(BattleScreen.random, 2) == 0 ? 1 : -1) * Util.randomInt(BattleScreen.random, 3);
		if(self.state == Combatant.ACT_SHAKE){
			xoff = 0;
			yoff = 0;
		}
		Animation.draw(spriteAnim, g, drawX + xoff, drawY + yoff, self.animCol,
				self.animRow, 
				Util.mirror(-1 * heading));
	}
	/**
	 * Jitters the hit unit, then for its first 10 hit frames overlays the spark at a random
	 * offset, wider when heading is -1, aligned to the sprite's top. A blood splash is drawn 20
	 * pixels to one side and holds its last frame when frame equals its frame count.
	 */
	static void drawAttackEffect(Combatant self, Graphics g,
			Animation spriteAnim, int drawX, int drawY, int heading){
		Animation.draw(spriteAnim, g, drawX + (Util.randomInt(BattleScreen.random, 2) == 0 ? 1 : -1) * Util.randomInt(BattleScreen.random, 3), drawY + (Util.randomInt(BattleScreen.random, 2) == 0 ? 1 : -1) * Util.randomInt(BattleScreen.random, 3), self.animCol,
			self.animRow, 
			Util.mirror(-1 * heading));
		if (heading == -1) {
			if (self.frame < 10) {
				int frame = self.frame % Animation.frameCount(self.battle.hitAnim, 0);
				Animation.draw(
						self.battle.hitAnim,
						g,
						drawX + Util.randomInt(BattleScreen.random, 10) * (Util.randomInt(BattleScreen.random, 2) == 0 ? 1 : -1),
						drawY + Util.randomInt(BattleScreen.random, 10) * (Util.randomInt(BattleScreen.random, 2) == 0 ? 1 : -1) - (Animation.frameSize(spriteAnim,
							self.animCol, self.animRow)[1] - Animation.frameSize(
							self.battle.hitAnim, 0, frame)[1]),
						0,
						frame,
						Util.mirror(-1 * heading));
				if (self.frame <= Animation.frameCount(self.battle.bloodAnim, 0)) {
					frame = self.frame;
					if (frame == Animation.frameCount(self.battle.bloodAnim, 0)) {
						frame = Animation.frameCount(self.battle.bloodAnim, 0) - 1;
					}
					Animation.draw(self.battle.bloodAnim, g, drawX - 20, drawY
							- Animation.frameSize(spriteAnim, self.animCol, self.animRow)[1] / 2, 0, frame, 
							Util.mirror(heading));
				}
			}
		} else {
			if (self.frame < 10) {
				int frame = self.frame % Animation.frameCount(self.battle.hitAnim, 0);
				Animation.draw(
						self.battle.hitAnim,
						g,
						drawX + Util.randomInt(BattleScreen.random, 5) * (Util.randomInt(BattleScreen.random, 2) == 0 ? 1 : -1),
						drawY + Util.randomInt(BattleScreen.random, 5) * (Util.randomInt(BattleScreen.random, 2) == 0 ? 1 : -1) - (Animation.frameSize(spriteAnim,
							self.animCol, self.animRow)[1] - Animation.frameSize(
							self.battle.hitAnim, 0, frame)[1]),
						0,
						frame,
						Util.mirror(-1 * heading));
				if (self.frame <= Animation.frameCount(self.battle.bloodAnim, 0)) {
					frame = self.frame;
					if (frame == Animation.frameCount(self.battle.bloodAnim, 0)) {
						frame = Animation.frameCount(self.battle.bloodAnim, 0) - 1;
					}
					Animation.draw(self.battle.bloodAnim, g, drawX + 20, drawY
							- Animation.frameSize(spriteAnim, self.animCol, self.animRow)[1] / 2, 0, frame,
							Util.mirror(heading));
				}
			}
		}
	}
	/**
	 * Draws the strike by the shared animPhase. Phase 0 slides the body and shadow by animCounter
	 * toward the foe, and phase 1 shows only the dash effects. Phase 2 shows the strike effect,
	 * then the body 40 pixels in front of the strike point. Phase 3 puts the body at 30 with the
	 * slash over the point, and later phases put it back at 40. The strike point is the hero's for
	 * currentCard and the enemy's for any other unit.
	 */
	static void drawMove(Combatant c, Graphics g, Animation spriteAnim, int drawX, int drawY, int heading) {
		switch (Combatant.animPhase) {
		case 0:
			g.drawImage(c.battle.shadowImage, drawX + (heading == -1 ? Combatant.animCounter
							: -1 * Combatant.animCounter) - c.battle.shadowImage.getWidth() / 2,
								drawY - c.battle.shadowImage.getHeight() / 2, 0);
			Animation.draw(
					spriteAnim,
					g,
					drawX + (heading == -1 ? Combatant.animCounter
							: -1 * Combatant.animCounter),
					drawY,
					c.animCol,
					c.animRow,
					Util.mirror(-1 * heading));
			break;
		case 1:
			int xb = 0;
			int yb = 0;
			xb = drawX + (heading == -1 ? Combatant.animCounter
								: -1 * Combatant.animCounter);
			yb = drawY;
			// effectAnimB is drawn only for counter 0 and 1 and strikeAnim for 0 to 2, so the rest
			// of phase 1 draws nothing.
			if(Combatant.animCounter < 2){
				Animation.draw(c.battle.effectAnimB, g, xb - (heading == -1 ? 5 : -5), yb, 0, Combatant.animCounter,
							Util.mirror(-1 * heading));
			}
			if(Combatant.animCounter < 3){
				Animation.draw(c.battle.strikeAnim, g, xb, yb, 0, Combatant.animCounter,
							Util.mirror(-1 * heading));
			}
			break;
		case 2:
			int basex = 0;
			int basey = 0;
			if(c == c.battle.currentCard){
				basex = c.battle.heroStrikeX;
				basey = c.battle.heroStrikeY;
			}else{
				basex = c.battle.enemyStrikeX;
				basey = c.battle.enemyStrikeY;
			}
			xb = basex - (heading == -1 ? 45 : -45);
			yb = basey;
			if(Combatant.animCounter < 3){
				Animation.draw(c.battle.strikeAnim, g, xb, yb, 0, Combatant.animCounter,
							Util.mirror(heading));
			}else{
				xb = basex - (heading == -1 ? 40 : -40);
				yb = basey;
				g.drawImage(c.battle.shadowImage, xb - c.battle.shadowImage.getWidth() / 2,
								yb - c.battle.shadowImage.getHeight() / 2, 0);
				Animation.draw(
						spriteAnim,
						g,
						xb,
						yb,
						c.animCol,
						c.animRow,
						Util.mirror(-1 * heading));
			}
			break;
		case 3:
			basex = 0;
			basey = 0;
			if(c == c.battle.currentCard){
				basex = c.battle.heroStrikeX;
				basey = c.battle.heroStrikeY;
			}else{
				basex = c.battle.enemyStrikeX;
				basey = c.battle.enemyStrikeY;
			}
				xb = basex - (heading == -1 ? 30 : -30);
				yb = basey;
				g.drawImage(c.battle.shadowImage, xb - c.battle.shadowImage.getWidth() / 2,
								yb - c.battle.shadowImage.getHeight() / 2, 0);
				Animation.draw(
						spriteAnim,
						g,
						xb,
						yb,
						c.animCol,
						c.animRow,
						Util.mirror(-1 * heading));
				Animation.draw(c.battle.slashAnim, g, basex, basey, 0,
						Combatant.animCounter
								% Animation.frameCount(c.battle.slashAnim, 0), false);
			break;
		default:
			basex = 0;
			basey = 0;
			if(c == c.battle.currentCard){
				basex = c.battle.heroStrikeX;
				basey = c.battle.heroStrikeY;
			}else{
				basex = c.battle.enemyStrikeX;
				basey = c.battle.enemyStrikeY;
			}
				xb = basex - (heading == -1 ? 40 : -40);
				yb = basey;
				g.drawImage(c.battle.shadowImage, xb - c.battle.shadowImage.getWidth() / 2,
								yb - c.battle.shadowImage.getHeight() / 2, 0);
				Animation.draw(
						spriteAnim,
						g,
						xb,
						yb,
						c.animCol,
						c.animRow,
						Util.mirror(-1 * heading));
			break;
		}
	}
	/**
	 * Draws nothing for a unit that is not alive; a unit that has acted also gets a marker drawn 9
	 * pixels above its draw point.
	 */
	static void drawIdle(Combatant combatant, Graphics g, Animation spriteInfo, int drawX, int drawY, int heading) {
		if (combatant.alive) {
			if (combatant.acted) {
				Animation.draw(spriteInfo, g, drawX, drawY, combatant.animCol, combatant.animRow, Util.mirror(-1 * heading));
				g.drawImage(combatant.battle.actedImage, drawX, drawY - 9, 0);
			} else {
				Animation.draw(spriteInfo, g, drawX, drawY, combatant.animCol, combatant.animRow, Util.mirror(-1 * heading));
			}
		}
	}
	static int[] getBaseStats(int monsterId, BattleScreen gc){
		return new MonsterImageData(gc).baseStats(monsterId);
	}
	static int getMonsterRank(int id, BattleScreen gc) {
		return new MonsterImageData(gc).rankOf(id);
	}
	static int[][] getItemDrops(int index, BattleScreen gc) {
		return monsters[index].drops;
	}
	static String nameOf(int index, BattleScreen gc) {
		new MonsterImageData(gc);
		return monsters[index].name;
	}
	/**
	 * Resets current stats to the base values while keeping hp and mp damage: hp becomes baseHp
	 * minus (old maxHp - hp), and never less than 1. Base 120, old max 100 and hp 70 give hp 90.
	 * An hp of exactly 0 is instead refilled to full, which is how a new unit gets its first hp;
	 * mp is handled the same way.
	 */
	static void resetStats(Combatant combatant) {
		if (combatant.hp == 0) {
			combatant.hp = combatant.baseHp;
			combatant.maxHp = combatant.baseHp;
		} else {
			combatant.hp = combatant.baseHp - (combatant.maxHp - combatant.hp);
			if(combatant.hp <= 0){
				combatant.hp = 1;
			}
		}
		combatant.maxHp = combatant.baseHp;
		combatant.attack = combatant.baseAttack;
		combatant.defense = combatant.baseDefense;
		combatant.speed = combatant.baseSpeed;
		combatant.resistance = combatant.baseResistance;
		if (combatant.mp == 0) {
			combatant.mp = combatant.baseMp;
			combatant.maxMp = combatant.baseMp;
		} else {
			combatant.mp = combatant.baseMp - (combatant.maxMp - combatant.mp);
			if(combatant.mp <= 0){
				combatant.mp = 1;
			}
		}
		combatant.maxMp = combatant.baseMp;
		combatant.magic = combatant.baseMagic;
	}
	/**
	 * Adds the item's seven stat deltas in the order levelUp uses (hp, mp, attack, defense, magic,
	 * resistance, speed); hp and mp raise both the current and the max value.
	 */
	static void applyGear(Combatant self, Item gear){
		if(gear == null){
			return;
		}
		int[] values = Item.calcStats(gear, gear.id);
		if(values[0] != 0){
			self.hp += values[0];
			self.maxHp += values[0];
		}
		if(values[1] != 0){
			self.mp += values[1];
			self.maxMp += values[1];
		}
		if(values[2] != 0){
			self.attack += values[2];
		}
		if(values[3] != 0){
			self.defense += values[3];
		}
		if(values[4] != 0){
			self.magic += values[4];
		}
		if(values[5] != 0){
			self.resistance += values[5];
		}
		if(values[6] != 0){
			self.speed += values[6];
		}
	}
	/**
	 * Rebuilds stats in a fixed order: base values, every gear piece, the buff, then party
	 * passives. applyBuff and applyPassives scale the total built so far, so gear bonuses are
	 * scaled too, and units not in battle.party get no passives.
	 */
	public static void recalcStats(Combatant self) {
		resetStats(self);
		if(self.primaryGear != null){
			applyGear(self, self.primaryGear);
		}
		for(int i=0;i<self.gearSlots.length;i++){
			applyGear(self, self.gearSlots[i]);
		}
		applyBuff(self);
		if(self.battle.party.indexOf(self) != -1){
			applyPassives(self);
		}
	}
	/**
	 * Each advisor id, a string holding 0 to 6, adds 30% of one stat, computed as value/10*3 so
	 * remainders below 10 are dropped: attack 47 gains 12. A repeated id applies again to the
	 * already raised value.
	 */
	static void applyPassives(Combatant c){
		Combatant combatant = c;
		int count = combatant.battle.advisorIds.size();
		for(int i=0;i<count;i++){
			switch(Integer.parseInt(((String)combatant.battle.advisorIds.elementAt(i)))){
			case 0:{
				combatant.magic += (combatant.magic / 10 * 3);
				break;
			}
			case 1:{
				combatant.defense += (combatant.defense / 10 * 3);
				break;
			}
			case 2:{
				combatant.resistance += (combatant.resistance / 10 * 3);
				break;
			}
			case 3:{
				combatant.mp += (combatant.maxMp / 10 * 3);
				combatant.maxMp += (combatant.maxMp / 10 * 3);
				break;
			}
			case 4:{
				combatant.hp += (combatant.maxHp / 10 * 3);
				combatant.maxHp += (combatant.maxHp / 10 * 3);
				break;
			}
			case 5:{
				combatant.speed += (combatant.speed / 10 * 3);
				break;
			}
			case 6:{
				combatant.attack += (combatant.attack / 10 * 3);
				break;
			}
			}
		}
	}
	/**
	 * Scales one stat by buff.percent as stat/10*percent/10: attack 85 with percent 20 gains
	 * 8*20/10 = 16. Types 15 to 17, 21 and 23 raise a stat, 18 to 20, 22 and 24 lower one, and 25
	 * lowers current mp only.
	 */
	static void applyBuff(Combatant combatant){
		if(combatant.buff != null){
			switch(combatant.buff.type){
				case 15:{
					combatant.attack += combatant.attack / 10 * combatant.buff.percent / 10;
					break;
				}
				case 16:{
					combatant.magic += combatant.magic / 10 * combatant.buff.percent / 10;
					break;
				}
				case 17:{
					combatant.speed += combatant.speed / 10 * combatant.buff.percent / 10;
					break;
				}
				case 18:{
					combatant.attack -= combatant.attack / 10 * combatant.buff.percent / 10;
					break;
				}
				case 19:{
					combatant.magic -= combatant.magic / 10 * combatant.buff.percent / 10;
					break;
				}
				case 20:{
					combatant.speed -= combatant.speed / 10 * combatant.buff.percent / 10;
					break;
				}
				case 21:{
					combatant.resistance += combatant.resistance / 10 * combatant.buff.percent / 10;
					break;
				}
				case 22:{
					combatant.resistance -= combatant.resistance / 10 * combatant.buff.percent / 10;
					break;
				}
				case 23:{
					combatant.defense += combatant.defense / 10 * combatant.buff.percent / 10;
					break;
				}
				case 24:{
					combatant.defense -= combatant.defense / 10 * combatant.buff.percent / 10;
					break;
				}
				case 25:{
					combatant.mp -= combatant.mp / 10 * combatant.buff.percent / 10;
					break;
				}
			}
		}
	}
	/**
	 * Returns 50 for every species.
	 */
	static int getBaseCap(int id, BattleScreen gc){
		return 50;
	}
	/**
	 * Doubles from 400 at rank 0 to 3200 at rank 3; any other rank costs 300.
	 */
	static int getRankCost(int id, BattleScreen gc){
		int rank = getMonsterRank(id, gc);
		int result = 300;
		switch(rank){
			case 0:result = 400;break;
			case 1:result = 800;break;
			case 2:result = 1600;break;
			case 3:result = 3200;break;
		}
		return result;
	}
	static int getWeaponType(int monsterId, BattleScreen gc) {
		return monsters[monsterId].useWid;
	}
	static void loadMonsters(GameScreen game) {
		String text = game.readResourceText("/option/monster.txt");
		int mark = 0;
		int pos = 0;
		pos = text.indexOf("=", text.indexOf("@count", mark));
		int lineEnd = text.indexOf("\r\n", pos);
		monsters = new Monster[Integer
				.parseInt(text.substring(pos + 1, lineEnd))];
		for (int idx = 0; idx < monsters.length; idx++) {
			String s = null;
			// parse monster id
			pos = text.indexOf("@monster", lineEnd);
			pos = text.indexOf("@id", pos);
			pos = text.indexOf("=", pos);
			int id = Integer.parseInt(text.substring(pos + 1, text.indexOf("|",
					pos)));
			pos = text.indexOf("@type", pos);
			pos = text.indexOf("=", pos);
			int type = Integer.parseInt(text.substring(pos + 1, text.indexOf(
					"|", pos)));
			// parse monster name
			pos = text.indexOf("@name", pos);
			pos = text.indexOf("=", pos);
			String name = text.substring(pos + 1, text.indexOf("|", pos));
			// parse useWID value
			pos = text.indexOf("@useWID", pos);
			pos = text.indexOf("=", pos);
			int wid = Integer.parseInt(text.substring(pos + 1, text.indexOf("|",
					pos)));
			// parse monster image id
			pos = text.indexOf("@monsterimgID=", pos);
			pos = text.indexOf("=", pos);
			int imgid = Integer.parseInt(text.substring(pos + 1, text.indexOf(
					"|", pos)));
			// parse base attributes
			pos = text.indexOf("@baseAtt=", pos);
			pos = text.indexOf("=", pos);
			int attEnd = text.indexOf("|", pos);
			s = text.substring(pos + 1, attEnd);
			mark = 0;
			pos = 0;
			// @baseAtt holds seven comma-separated numbers; the last has no trailing comma, so pos
			// falls back to the string's end.
			int[] monstersAtt = new int[7];
			for (int j = 0; j < monstersAtt.length; j++) {
				pos = s.indexOf(",", mark);
				if (pos == -1) {
					pos = s.length();
				}
				int stat = Integer.parseInt(s.substring(mark, pos));
				pos++;
				mark = pos;
				monstersAtt[j] = stat;
			}
			// parse drop items
			int itemPos = text.indexOf("@item=", attEnd);
			lineEnd = text.indexOf("\r\n", itemPos);
			String items = text.substring(text.indexOf("=", itemPos) + 1, lineEnd);
			int[][] itemdrops = null;
			mark = 0;
			pos = 0;
			int size = 0;
			if (items != null) {
				if (!items.equals("")) {
					Vector drops = new Vector();
					pos = items.indexOf(",", mark);
					while (pos != -1) {
						s = items.substring(mark, pos);
						size = s.indexOf("&", 0);
						int[] item = new int[] {
								Integer.parseInt(s.substring(0, size)),
								Integer.parseInt(s.substring(size + 1, s.length())) };
						drops.addElement(item);
						mark = pos + 1;
						pos = items.indexOf(",", mark);
					}
					// Adds the pair after the last comma, or the only pair when there is no comma.
					if (pos == -1) {
						s = items.substring(mark, items.length());
						size = s.indexOf("&", 0);
						int[] item = new int[] { Integer.parseInt(s.substring(0,
								size)),
								Integer.parseInt(s.substring(size + 1, s
										.length())) };
						drops.addElement(item);
					}
					size = drops.size();
					if (size > 0) {
						itemdrops = new int[size][2];
						for (int di = 0; di < size; di++) {
							itemdrops[di] = (int[]) drops.elementAt(di);
						}
					}
					s = null;
				}
			}
			monsters[idx] = new Monster();
			monsters[idx].name = name;
			monsters[idx].type = type;
			monsters[idx].id = id;
			monsters[idx].imageId = imgid;
			monsters[idx].useWid = wid;
			monsters[idx].baseAttributes = monstersAtt;
			monsters[idx].drops = itemdrops;
			s = null;
		}
	}
	/**
	 * Frees each cached species animation in MonsterImageData.entries and clears its slot so it
	 * can be loaded again.
	 */
	static void releaseAllImages() {
		for (int i = 0; i < MonsterImageData.entries.length; i++) {
			if (MonsterImageData.entries[i] != null) {
				if(MonsterImageData.entries[i].animation != null){
					Animation.release(MonsterImageData.entries[i].animation);
					MonsterImageData.entries[i].animation = null;
				}
			}
		}
	}
	/**
	 * Frees one species' animation, found through the imageId in its table entry.
	 */
	static void releaseImage(int id) {
		ItemRef ref = MonsterImageData.entry(monsters[id].imageId);
		if (ref.animation != null) {
			Animation.release(ref.animation);
			ref.animation = null;
		}
	}
}
