import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The battle controller that BattleScreen reaches through getBattleView(). It runs the turns,
 * the enemies' choices, the player's command menus and the paint of the field.
 *
 * States (BattleScreen.screenState):
 * 16 command menu of the unit whose turn it is (attack, skill, item, capture); with no unit at
 *    the command it only waits for the field to settle and picks the next turn.
 * 17 target among the enemies, 18 target among the own side (support skills), 19 skill list.
 * 34 an action plays; when the field is idle the next unit in the round gets the turn.
 * 35 the battle resumes after a capture (and the name form).
 * 88 the overview of both sides; any key goes back to 16.
 * 103 the result is shown for a moment, then onBattleWon or onBattleLost.
 *
 * A round gives every living unit on the field one action, the party's slots first. A skill
 * goes by its useType (MagicEntry): one enemy, all enemies, one ally or all allies.
 */
class BattleView {
	static final String[] COMMANDS = {"攻击", "特技", "物品", "捕缚"};
	static final int ATTACK = 0;
	static final int SKILL = 1;
	static final int ITEM = 2;
	static final int CAPTURE = 3;

	BattleScreen battle;
	GameScreen canvas;
	// cursor in the command menu
	int command = 0;
	// cursor over the targets of state 17 or 18
	int cursor = 0;
	// the command that opened the target choice
	int pending = ATTACK;
	// the skill id chosen in state 19
	int skillId = -1;
	// position in the round: party slots, then enemy slots
	int turnIndex = 0;
	// the unit whose skill is playing, and its per-target results
	Combatant caster = null;
	Combatant[] castTargets = null;
	Attributes[] castResults = null;
	// frames the result has been shown in state 103
	int reviewTicks = 0;
	// the unit whose ailment has already hurt it this turn
	Combatant ticked = null;

	BattleView(BattleScreen battle, GameScreen canvas) {
		this.battle = battle;
		this.canvas = canvas;
	}

	/**
	 * Places one side on the field. Every unit starts off its slot (loadBattle sets the slot
	 * offsets) and walks in. The party's call also starts a new battle.
	 */
	void layout(Combatant[] team) {
		int side = (team == battle.myTeam) ? -1 : 1;
		if (side == -1) {
			turnIndex = 0;
			command = 0;
			caster = null;
			ticked = null;
			reviewTicks = 0;
			battle.battleOutcome = 0;
			battle.currentCard = null;
			battle.targetUnit = null;
		}
		for (int i = 0; i < team.length; i++) {
			if (team[i] != null) {
				team[i].acted = false;
				Combatant.startWalkIn(team[i], side);
			}
		}
	}

	// ---------------------------------------------------------------- per-frame updates

	/** State 16: the field keeps moving; without a unit at the command the next turn is picked. */
	void updateSelect() {
		updateUnits();
		if (battle.currentCard == null) {
			advance();
		}
	}

	/** State 34: an action plays; once the field is idle the next turn is picked. */
	void updateAction() {
		updateUnits();
		advance();
	}

	/** State 35: after a capture, and after the name form, the battle goes on. */
	void resumeAfterCapture() {
		battle.currentCard = null;
		BattleScreen.screenState = 34;
		advance();
	}

	/** State 103: the field settles and the result shows, then the reward or the loss. */
	void updateResult() {
		updateUnits();
		reviewTicks++;
		if (reviewTicks < 30) {
			return;
		}
		if (battle.battleOutcome > 0) {
			battle.onBattleWon();
		} else {
			battle.onBattleLost();
		}
	}

	void updateUnits() {
		for (int i = 0; i < battle.myTeam.length; i++) {
			if (battle.myTeam[i] != null) {
				Combatant.update(battle.myTeam[i]);
			}
		}
		for (int i = 0; i < battle.enemyTeam.length; i++) {
			if (battle.enemyTeam[i] != null) {
				Combatant.update(battle.enemyTeam[i]);
			}
		}
	}

	boolean fieldBusy() {
		for (int i = 0; i < battle.myTeam.length; i++) {
			if (battle.myTeam[i] != null && battle.myTeam[i].state != Combatant.ACT_NONE) {
				return true;
			}
		}
		for (int i = 0; i < battle.enemyTeam.length; i++) {
			if (battle.enemyTeam[i] != null && battle.enemyTeam[i].state != Combatant.ACT_NONE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the battle between the actions: lands a finished skill, records the fallen, fills free
	 * slots from the reserves, decides win or loss and gives the next unit its turn.
	 */
	void advance() {
		if (fieldBusy()) {
			return;
		}
		if (caster != null) {
			landSkill();
			return;
		}
		clearFallen(battle.myTeam, battle.activeUnits, battle.partySlotOffsets, -1);
		clearFallen(battle.enemyTeam, battle.enemyUnits, battle.enemySlotOffsets, 1);
		if (fieldBusy()) {
			return;
		}
		if (!battle.hasReadyUnit(false) || !battle.hasReadyUnit(true)) {
			battle.battleOutcome = battle.hasReadyUnit(false) ? -1 : 1;
			battle.currentCard = null;
			reviewTicks = 0;
			BattleScreen.screenState = 103;
			return;
		}
		int n = battle.myTeam.length;
		for (int tries = 0; tries <= n * 4; tries++) {
			if (turnIndex >= n * 2) {
				// every unit has had its turn: a new round
				turnIndex = 0;
				newRound();
			}
			int slot = turnIndex % n;
			boolean party = turnIndex < n;
			Combatant u = party ? battle.myTeam[slot] : battle.enemyTeam[slot];
			turnIndex++;
			if (u == null || !u.alive || u.acted) {
				continue;
			}
			if (!startTurn(u)) {
				// the unit lost its turn, or the ailment's damage plays first
				BattleScreen.screenState = 34;
				return;
			}
			if (party) {
				battle.currentCard = u;
				command = 0;
				BattleScreen.screenState = 16;
			} else {
				battle.currentCard = null;
				enemyAction(u);
				BattleScreen.screenState = 34;
			}
			return;
		}
	}

	void newRound() {
		for (int i = 0; i < battle.myTeam.length; i++) {
			if (battle.myTeam[i] != null) {
				battle.myTeam[i].acted = false;
			}
			if (battle.enemyTeam[i] != null) {
				battle.enemyTeam[i].acted = false;
			}
		}
	}

	/**
	 * Ticks the unit's ailment and buff once per turn. Sleep and freeze cost the turn; poison and
	 * burn hurt a tenth of the maximum hp first. Returns false when the unit does not act now.
	 */
	boolean startTurn(Combatant u) {
		if (ticked == u) {
			// back after the ailment's damage played
			ticked = null;
			return true;
		}
		if (u.buff != null) {
			u.buff.turns--;
			if (u.buff.turns <= 0) {
				u.buff = null;
				Combatant.recalcStats(u);
			}
		}
		Attributes s = u.status;
		if (s == null) {
			return true;
		}
		s.turns--;
		if (s.turns <= 0) {
			u.status = null;
			Combatant.recalcStats(u);
		}
		switch (s.type) {
			case 2:
			case 4:
				u.acted = true;
				return false;
			case 3:
			case 5:
			case 6:
				int hurt = u.maxHp / 10;
				if (hurt < 1) {
					hurt = 1;
				}
				Combatant.applyEffect(u, -hurt, null, false);
				// the same unit comes up again once the damage has played
				ticked = u;
				turnIndex--;
				return false;
		}
		return true;
	}

	/**
	 * Drops the fallen enemies into deadUnits; the first living reserve of the side walks into a
	 * slot that is free or held by a fallen unit.
	 */
	void clearFallen(Combatant[] team, Vector pool, int[] offsets, int side) {
		for (int i = 0; i < team.length; i++) {
			Combatant u = team[i];
			if (u != null && u.alive) {
				continue;
			}
			if (u != null && side == 1 && battle.deadUnits.indexOf(u) == -1) {
				battle.deadUnits.addElement(u);
			}
			Combatant next = null;
			for (int j = 0; j < pool.size() && next == null; j++) {
				Combatant c = (Combatant) pool.elementAt(j);
				if (c.alive && onField(c) == -1) {
					next = c;
				}
			}
			if (next != null) {
				Combatant.enterBattle(next);
				team[i] = next;
				offsets[i] = 30 + Animation.frameSize(Combatant.loadSprite(next.monsterId, battle), next.animCol, next.animRow)[0];
				next.acted = true;
				Combatant.startWalkIn(next, side);
			}
		}
	}

	/** The slot of the unit on either side, or -1. */
	int onField(Combatant c) {
		for (int i = 0; i < battle.myTeam.length; i++) {
			if (battle.myTeam[i] == c || battle.enemyTeam[i] == c) {
				return i;
			}
		}
		return -1;
	}

	// ---------------------------------------------------------------- actions

	/** A melee strike: the attacker dashes over and the hit lands through the target's hit state. */
	void attack(Combatant attacker, Combatant target) {
		boolean party = battle.findUnitIndex(attacker, true) != -1;
		int damage = attacker.attack + Util.randomInt(BattleScreen.random, attacker.attack / 5 + 1) - target.defense / 2;
		if (damage < 1) {
			damage = 1;
		}
		setPair(party ? attacker : target, party ? target : attacker);
		if (party) {
			recordHit(attacker, damage, target);
		}
		Combatant.startMove(attacker, -damage, false, party ? -1 : 1);
		BattleScreen.screenState = 34;
	}

	/**
	 * Sets the pair an action plays between: currentCard is the party's unit, targetUnit the
	 * enemy, and each side's dash ends at the other one's place.
	 */
	void setPair(Combatant ours, Combatant theirs) {
		battle.currentCard = ours;
		battle.targetUnit = theirs;
		if (theirs != null) {
			battle.heroStrikeX = slotX(battle.findUnitIndex(theirs, false), 1);
			battle.heroStrikeY = slotY(battle.findUnitIndex(theirs, false));
		}
		if (ours != null) {
			battle.enemyStrikeX = slotX(battle.findUnitIndex(ours, true), -1);
			battle.enemyStrikeY = slotY(battle.findUnitIndex(ours, true));
		}
	}

	/** The hit's experience record that onBattleWon adds up. */
	void recordHit(Combatant unit, int damage, Combatant target) {
		battle.hitRecords.addElement(new int[] {battle.findUnitIndex(unit, true), battle.hitExperience(unit, damage, target)});
	}

	/** True when the skill is cast on the caster's own side (useType 2 one ally, 3 all). */
	static boolean supports(MagicEntry m) {
		return m.useType >= 2;
	}

	/** True when the skill reaches the whole side (useType 1 all enemies, 3 all allies). */
	static boolean all(MagicEntry m) {
		return m.useType == 1 || m.useType == 3;
	}

	/** The living units on one side of the field, for the caster's side or the other one. */
	Combatant[] sideOf(Combatant caster, boolean own) {
		boolean party = battle.findUnitIndex(caster, true) != -1;
		Combatant[] team = (party == own) ? battle.myTeam : battle.enemyTeam;
		Vector v = new Vector();
		for (int i = 0; i < team.length; i++) {
			if (team[i] != null && team[i].alive) {
				v.addElement(team[i]);
			}
		}
		Combatant[] result = new Combatant[v.size()];
		v.copyInto(result);
		return result;
	}

	/** Casts skill id on the target, or on the whole side for a useType 1 or 3 skill. */
	void cast(Combatant self, int id, Combatant target) {
		MagicEntry m = SkillInfo.entries[id];
		self.mp -= m.cost;
		Combatant[] targets;
		if (all(m)) {
			targets = sideOf(self, supports(m));
		} else {
			targets = new Combatant[] {target};
		}
		boolean party = battle.findUnitIndex(self, true) != -1;
		Attributes[] results = new Attributes[targets.length];
		for (int i = 0; i < targets.length; i++) {
			Combatant t = targets[i];
			Attributes r = new Attributes();
			r.type = m.attackType;
			r.turns = m.count;
			r.percent = m.secondValue;
			r.hit = true;
			if (m.attackType == 1) {
				r.value = m.value + self.magic / 2;
			} else if (m.attackType == 0 || (m.attackType >= 2 && m.attackType <= 6 && m.value > 0)) {
				int damage = m.value + self.magic - t.resistance / 2;
				if (damage < 1) {
					damage = 1;
				}
				r.value = -damage;
				if (party) {
					recordHit(self, damage, t);
				}
			}
			if (m.attackType >= 2 && m.attackType <= 6 && m.secondValue > 0) {
				r.hit = Util.randomInt(BattleScreen.random, Combatant.MAX_PERCENT) < m.secondValue;
			}
			results[i] = r;
		}
		setPair(party ? self : (supports(m) ? null : targets[0]), party ? (supports(m) ? null : targets[0]) : self);
		battle.actionTargets = targets;
		caster = self;
		castTargets = targets;
		castResults = results;
		Combatant.startAction(self, id, results, 1, targets);
		BattleScreen.screenState = 34;
	}

	/**
	 * After the cast: each target takes its value through its hit state (the caster's own heal
	 * was already added by the cast).
	 */
	void landSkill() {
		for (int i = 0; i < castTargets.length; i++) {
			Combatant t = castTargets[i];
			int value = castResults[i].value;
			if (castResults[i].type == 1 && t == caster) {
				continue;
			}
			if (value != 0 && t.alive) {
				Combatant.applyEffect(t, value, null, false);
			}
		}
		caster = null;
		castTargets = null;
		castResults = null;
	}

	/** An enemy picks a skill it can pay for one time in three, otherwise it strikes. */
	void enemyAction(Combatant u) {
		Combatant[] foes = sideOf(u, false);
		Combatant target = foes[Util.randomInt(BattleScreen.random, foes.length)];
		if (Util.randomInt(BattleScreen.random, 3) == 0) {
			for (int i = 0; i < u.skillSlots.length; i++) {
				int id = u.skillSlots[i][0];
				MagicEntry m = id == -1 ? null : SkillInfo.entries[id];
				if (m != null && m.cost <= u.mp) {
					if (supports(m)) {
						cast(u, id, u);
					} else {
						cast(u, id, target);
					}
					return;
				}
			}
		}
		attack(u, target);
	}

	/** Item use ends in the bag; a capture charm comes back here with the roll's result. */
	void showCaptureResult(boolean success) {
		BattleScreen.popState();
		Combatant caught = battle.targetUnit;
		if (battle.currentCard != null) {
			battle.currentCard.acted = true;
			battle.currentCard = null;
		}
		if (success) {
			battle.enemyTeam[battle.selectedSlot] = null;
			battle.party.addElement(caught);
			battle.enemyUnits.removeElement(caught);
			// state 35 is where the name question returns to (handleRenameKey, then resumeAfterCapture)
			BattleScreen.screenState = 35;
			BattleScreen.askConfirm("捕缚成功，是否要为你的新伙伴取名字？");
		} else {
			BattleScreen.screenState = 34;
			BattleScreen.queueMessage("捕缚失败", null);
		}
	}

	// ---------------------------------------------------------------- keys

	/** State 16: the command menu. */
	void handleCommandKey(int key) {
		Combatant u = battle.currentCard;
		if (u == null) {
			return;
		}
		switch (key) {
			case -1:
			case Canvas.KEY_NUM2:
			case -3:
			case Canvas.KEY_NUM4:
				command = (command + COMMANDS.length - 1) % COMMANDS.length;
				break;
			case -2:
			case Canvas.KEY_NUM8:
			case -4:
			case Canvas.KEY_NUM6:
				command = (command + 1) % COMMANDS.length;
				break;
			case -6:
				BattleScreen.screenState = 88;
				break;
			case -5:
			case Canvas.KEY_NUM5:
				switch (command) {
					case ATTACK:
					case CAPTURE:
						pending = command;
						openTargets(17);
						break;
					case SKILL:
						if (battle.countSkills(u) <= 0) {
							BattleScreen.queueMessage("没有可以使用的特技", null);
							break;
						}
						battle.selectedIndex = 0;
						MenuScreen.textLines = null;
						BattleScreen.screenState = 19;
						break;
					case ITEM:
						// the first living enemy is the one a charm from the bag aims at
						battle.targetUnit = sideOf(u, false)[0];
						battle.selectedSlot = battle.findUnitIndex(battle.targetUnit, false);
						battle.openStorage();
						break;
				}
				break;
		}
	}

	void openTargets(int state) {
		cursor = 0;
		BattleScreen.screenState = state;
	}

	Combatant[] targetsOf(int state) {
		return sideOf(battle.currentCard, state == 18);
	}

	/** States 17 and 18: pick the target. */
	void moveTarget(int key, int state) {
		Combatant[] list = targetsOf(state);
		switch (key) {
			case -1:
			case Canvas.KEY_NUM2:
			case -3:
			case Canvas.KEY_NUM4:
				cursor = (cursor + list.length - 1) % list.length;
				break;
			case -2:
			case Canvas.KEY_NUM8:
			case -4:
			case Canvas.KEY_NUM6:
				cursor = (cursor + 1) % list.length;
				break;
			case -7:
				BattleScreen.screenState = (pending == SKILL) ? 19 : 16;
				break;
			case -5:
			case Canvas.KEY_NUM5:
				Combatant t = list[cursor];
				Combatant u = battle.currentCard;
				if (pending == CAPTURE) {
					battle.targetUnit = t;
					battle.selectedSlot = battle.findUnitIndex(t, false);
					BattleScreen.screenState = 16;
					battle.openStorage();
					return;
				}
				battle.currentCard = null;
				if (pending == SKILL) {
					cast(u, skillId, t);
				} else {
					attack(u, t);
				}
				break;
		}
	}

	/** State 17: an enemy as the target. */
	void handleEnemyTargetKey(int key) {
		moveTarget(key, 17);
	}

	/** State 18: a unit of the own side as the target. */
	void handleAllyTargetKey(int key) {
		moveTarget(key, 18);
	}

	/** State 19: the skill list drawn by drawSkillMenu. */
	void handleSkillKey(int key) {
		Combatant u = battle.currentCard;
		int count = battle.countSkills(u);
		switch (key) {
			case -1:
			case Canvas.KEY_NUM2:
				battle.selectedIndex = (battle.selectedIndex + count - 1) % count;
				MenuScreen.textLines = null;
				break;
			case -2:
			case Canvas.KEY_NUM8:
				battle.selectedIndex = (battle.selectedIndex + 1) % count;
				MenuScreen.textLines = null;
				break;
			case -3:
			case Canvas.KEY_NUM4:
				if (MenuScreen.topLine > 0) {
					MenuScreen.topLine--;
				}
				break;
			case -4:
			case Canvas.KEY_NUM6:
				if (MenuScreen.textLines != null && MenuScreen.topLine < MenuScreen.textLines.length - 1) {
					MenuScreen.topLine++;
				}
				break;
			case -7:
				MenuScreen.textLines = null;
				BattleScreen.screenState = 16;
				break;
			case -5:
			case Canvas.KEY_NUM5:
				skillId = u.skillSlots[battle.selectedIndex][0];
				MagicEntry m = SkillInfo.entries[skillId];
				if (m.cost > u.mp) {
					BattleScreen.queueMessage("法力不足", null);
					break;
				}
				MenuScreen.textLines = null;
				pending = SKILL;
				if (all(m)) {
					battle.currentCard = null;
					cast(u, skillId, null);
				} else {
					openTargets(supports(m) ? 18 : 17);
				}
				break;
		}
	}

	/** State 88, the overview: any key goes back to the command menu. */
	void handleKey(int key) {
		BattleScreen.screenState = 16;
	}

	/**
	 * Reached from the name question of a capture (promptReturnState 35): a yes opens the name form,
	 * which names the party's newest unit. The battle resumes in state 35 either way.
	 */
	void handleRenameKey(int key) {
		if (BattleScreen.confirmed) {
			BattleScreen.confirmed = false;
			canvas.pendingAction = 9;
		}
	}

	// ---------------------------------------------------------------- paint

	int fieldTop() {
		return 20;
	}

	int fieldBottom() {
		return canvas.getHeight() - 46;
	}

	/** Where a slot stands: side -1 is the party on the left, 1 the enemies on the right. */
	int slotX(int slot, int side) {
		int x = battle.sideMargin + 20 + (slot == 1 ? 0 : 12);
		return side == -1 ? x : canvas.getWidth() - x;
	}

	int slotY(int slot) {
		int n = battle.myTeam.length;
		int h = fieldBottom() - fieldTop();
		return fieldTop() + h * (slot + 1) / (n + 1) + 15;
	}

	void drawField(Graphics g) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		if (battle.battleBackdrop != null) {
			g.drawImage(battle.battleBackdrop, (w - battle.battleBackdrop.getWidth()) / 2, 0, 0);
		}
		if (battle.bannerImage != null) {
			g.drawImage(battle.bannerImage, (w - battle.bannerImage.getWidth()) / 2, 2, 0);
		}
		for (int i = 0; i < battle.myTeam.length; i++) {
			drawUnit(g, battle.myTeam[i], slotX(i, -1) - battle.partySlotOffsets[i], slotY(i), -1);
			drawUnit(g, battle.enemyTeam[i], slotX(i, 1) + battle.enemySlotOffsets[i], slotY(i), 1);
		}
		// the skill in flight, and the effects of the cast
		if (caster != null && caster.activeAction != null) {
			caster.activeAction.draw(g);
		}
	}

	void drawUnit(Graphics g, Combatant u, int x, int y, int heading) {
		if (u == null) {
			return;
		}
		// where a skill's animation plays over the unit (SkillInfo.draw)
		u.posX = x;
		u.posY = y;
		Combatant.draw(u, g, Combatant.loadSprite(u.monsterId, battle), x, y, heading);
		if (u.alive && u.state != Combatant.ACT_MOVE) {
			drawBar(g, x - 15, y + 6, u.hp, u.maxHp, 0x00c000);
			drawBar(g, x - 15, y + 10, u.mp, u.maxMp, 0x3060ff);
		}
	}

	void drawBar(Graphics g, int x, int y, int value, int max, int color) {
		g.setColor(0);
		g.fillRect(x, y, 30, 3);
		if (max > 0 && value > 0) {
			g.setColor(color);
			g.fillRect(x, y, 30 * (value > max ? max : value) / max, 3);
		}
	}

	/** A marker over the unit: the selection image when loaded, a triangle otherwise. */
	void drawPointer(Graphics g, Combatant u) {
		int slot = battle.findUnitIndex(u, true);
		int side = -1;
		if (slot == -1) {
			slot = battle.findUnitIndex(u, false);
			side = 1;
		}
		if (slot == -1) {
			return;
		}
		int x = slotX(slot, side);
		int y = slotY(slot) - Animation.frameSize(Combatant.loadSprite(u.monsterId, battle), u.animCol, u.animRow)[1] - 4 - (BattleScreen.frameCounter / 4 % 2) * 2;
		if (battle.pointerImage != null) {
			g.drawImage(battle.pointerImage, x - battle.pointerImage.getWidth() / 2, y - battle.pointerImage.getHeight(), 0);
		} else {
			g.setColor(0xffff00);
			g.fillTriangle(x - 5, y - 6, x + 5, y - 6, x, y);
		}
	}

	/** The bottom panel: the unit's name and bars on the first row. */
	int drawPanel(Graphics g, Combatant u) {
		int w = canvas.getWidth();
		int y = fieldBottom();
		int h = canvas.getHeight() - y;
		battle.drawBorderedRect(g, 0, y, w - 1, h - 1, 0x203050);
		if (u != null) {
			String s = battle.cardLabel(u, true) + " Lv" + u.level + "  HP " + u.hp + "/" + u.maxHp + "  MP " + u.mp + "/" + u.maxMp;
			BattleScreen.drawOutlinedText(g, s, 5, y + 3, 0xffffff, 0);
		}
		return y + 5 + GameScreen.font.getHeight();
	}

	/** State 16: the field, and the command menu of the unit at the command. */
	void drawChoices(Graphics g) {
		drawField(g);
		Combatant u = battle.currentCard;
		if (u == null) {
			drawPanel(g, null);
			return;
		}
		drawPointer(g, u);
		int y = drawPanel(g, u);
		int cell = (canvas.getWidth() - 10) / COMMANDS.length;
		for (int i = 0; i < COMMANDS.length; i++) {
			int x = 5 + i * cell;
			if (i == command) {
				g.setColor(0xffcc00);
				g.drawRect(x, y - 1, cell - 4, GameScreen.font.getHeight() + 1);
			}
			BattleScreen.drawOutlinedText(g, COMMANDS[i], x + (cell - 4 - GameScreen.font.stringWidth(COMMANDS[i])) / 2, y, i == command ? 0xffcc00 : 0xffffff, 0);
		}
	}

	void drawTargets(Graphics g, int state) {
		drawField(g);
		Combatant[] list = targetsOf(state);
		if (cursor >= list.length) {
			cursor = 0;
		}
		if (list.length == 0) {
			return;
		}
		Combatant t = list[cursor];
		drawPointer(g, t);
		int y = drawPanel(g, battle.currentCard);
		String s = "\u2192 " + battle.cardLabel(t, true) + "  HP " + t.hp + "/" + t.maxHp;
		BattleScreen.drawOutlinedText(g, s, 5, y, 0xffcc00, 0);
	}

	/** State 17: an enemy is chosen. */
	void drawEnemyTargets(Graphics g) {
		drawTargets(g, 17);
	}

	/** State 18: a unit of the own side is chosen. */
	void drawAllyTargets(Graphics g) {
		drawTargets(g, 18);
	}

	/** State 34: the action plays. */
	void drawAction(Graphics g) {
		drawField(g);
		drawPanel(g, null);
	}

	/** State 88: both sides' units with level, hp and mp. */
	void drawSummary(Graphics g) {
		drawField(g);
		int w = canvas.getWidth();
		int fh = GameScreen.font.getHeight();
		int n = battle.myTeam.length;
		int h = fh * (n * 2 + 1) + 10;
		int y = (canvas.getHeight() - h) / 2;
		battle.drawBorderedRect(g, 5, y, w - 10, h, 0x203050);
		y += 5;
		for (int side = 0; side < 2; side++) {
			Combatant[] team = side == 0 ? battle.myTeam : battle.enemyTeam;
			for (int i = 0; i < team.length; i++) {
				Combatant u = team[i];
				if (u == null) {
					continue;
				}
				String s = battle.cardLabel(u, true) + " Lv" + u.level + " " + u.hp + "/" + u.maxHp + " " + u.mp + "/" + u.maxMp;
				BattleScreen.drawOutlinedText(g, s, 10, y, u.alive ? (side == 0 ? 0xffffff : 0xff8080) : 0x808080, 0);
				y += fh;
			}
			y += fh / 2;
		}
	}

	/** State 103: the field with the result. */
	void drawResult(Graphics g) {
		drawField(g);
		drawPanel(g, null);
		String s = battle.battleOutcome > 0 ? "战斗胜利" : "战斗失败";
		BattleScreen.drawOutlinedText(g, s, (canvas.getWidth() - GameScreen.font.stringWidth(s)) / 2, canvas.getHeight() / 2 - GameScreen.font.getHeight(), 0xffcc00, 0);
	}
}
