import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Writes the saved game. The RecordStore is named after tt's @gamename plus "Game" (the one
 * MenuScreen.hasGame looks at) and holds one record, which GameLoader reads back. Layout, in
 * DataOutputStream order:
 *
 *   int currentMap; int x, y (the hero, map pixels); int direction; boolean hasRecord;
 *   int levelId, chapter, progress, difficulty, reputation; long gold (money);
 *   int Combatant.maxLevel, attackMaxMan, allAttackMaxMan;
 *   ints seenSpecies; booleans magicFlags, unlockedSlots, sceneUnlocked; ints counters;
 *   UTF pendingText, logText, doneScripts;
 *   strings storyList, memberValues, memberStats, eventList, activeMembers, taskList, questList,
 *   doneList, openedChests, advisorIds, hiddenNpcIds, hiddenMapNpcs (NPCs hidden on a
 *   map), dropChanges (changed drop lists, "index*text", replayed on load);
 *   tasks mainTasks, sideTasks;
 *   int party size, then each unit; int reserve size (reserveUnits), then each unit;
 *   ints the followers' ids; boolean flying, canFly (flying bought);
 *   int bag groups, then per group: int count and each item.
 *
 * "ints"/"booleans"/"strings"/"tasks" are an int count followed by the values; a task is int id,
 * boolean completed, boolean updated. A unit is: int monsterId, level, exp; UTF label;
 * int hp, mp, baseHp, baseMp, baseAttack, baseDefense, baseMagic, baseResistance, baseSpeed;
 * 6 x 3 ints skillSlots (the skills); item-or-none primaryGear; int count and item-or-none
 * gearSlots; boolean levelUnlocked, skillLocked, alive; boolean has-status and then int type, value,
 * chance, turns, percent. An item is int id, count, durability, ticks and int count plus the
 * forged stones (items); item-or-none is a boolean and then the item.
 */
public class ResultScreen {
	BattleScreen game;
	GameScreen canvas;

	ResultScreen(BattleScreen game, GameScreen canvas) {
		this.game = game;
		this.canvas = canvas;
	}

	static String storeName() {
		return GameScreen.gameName + "Game";
	}

	/** Creates the (empty) save store on the first run, so later opens find it. */
	void init() {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName(), true);
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("ResultScreen.init: " + e.toString());
		}
	}

	/**
	 * Saves the game over the previous save. byPlayer is true for the menu's 游戏存储 and false
	 * for the automatic saves (after refining, script command 91); both write the same record.
	 */
	void save(boolean byPlayer) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(game.currentMap);
			out.writeInt(game.player.x);
			out.writeInt(game.player.y);
			out.writeInt(game.player.direction);
			out.writeBoolean(game.hasRecord);
			out.writeInt(BattleScreen.levelId);
			out.writeInt(BattleScreen.chapter);
			out.writeInt(BattleScreen.progress);
			out.writeInt(BattleScreen.difficulty);
			out.writeInt(BattleScreen.reputation);
			out.writeLong(BattleScreen.gold);
			out.writeInt(Combatant.maxLevel);
			out.writeInt(BattleScreen.attackMaxMan);
			out.writeInt(BattleScreen.allAttackMaxMan);
			writeInts(out, game.seenSpecies);
			writeBooleans(out, BattleScreen.magicFlags);
			writeBooleans(out, BattleScreen.unlockedSlots);
			writeBooleans(out, BattleScreen.sceneUnlocked);
			writeInts(out, BattleScreen.counters);
			out.writeUTF(game.pendingText);
			out.writeUTF(game.logText);
			out.writeUTF(game.doneScripts);
			writeStrings(out, game.storyList);
			writeStrings(out, game.memberValues);
			writeStrings(out, game.memberStats);
			writeStrings(out, game.eventList);
			writeStrings(out, game.activeMembers);
			writeStrings(out, game.taskList);
			writeStrings(out, game.questList);
			writeStrings(out, game.doneList);
			writeStrings(out, game.openedChests);
			writeStrings(out, game.advisorIds);
			writeStrings(out, game.hiddenNpcIds);
			writeStrings(out, game.hiddenMapNpcs);
			writeStrings(out, game.dropChanges);
			writeTasks(out, game.mainTasks);
			writeTasks(out, game.sideTasks);
			out.writeInt(game.party.size());
			for (int i = 0; i < game.party.size(); i++) {
				writeUnit(out, (Combatant) game.party.elementAt(i));
			}
			out.writeInt(game.reserveUnits.size());
			for (int i = 0; i < game.reserveUnits.size(); i++) {
				writeUnit(out, (Combatant) game.reserveUnits.elementAt(i));
			}
			out.writeInt(game.followers.size());
			for (int i = 0; i < game.followers.size(); i++) {
				out.writeInt(((BattleUnit) game.followers.elementAt(i)).id);
			}
			out.writeBoolean(game.flying);
			out.writeBoolean(game.canFly);
			out.writeInt(BattleScreen.bag.length);
			for (int i = 0; i < BattleScreen.bag.length; i++) {
				Vector group = BattleScreen.bag[i];
				out.writeInt(group.size());
				for (int j = 0; j < group.size(); j++) {
					writeItem(out, (Item) group.elementAt(j));
				}
			}
			out.flush();
			byte[] data = bytes.toByteArray();
			out.close();

			RecordStore store = RecordStore.openRecordStore(storeName(), true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("ResultScreen.save: " + e.toString());
		}
	}

	static void writeUnit(DataOutputStream out, Combatant unit) throws IOException {
		out.writeInt(unit.monsterId);
		out.writeInt(unit.level);
		out.writeInt(unit.exp);
		out.writeUTF(unit.label);
		out.writeInt(unit.hp);
		out.writeInt(unit.mp);
		out.writeInt(unit.baseHp);
		out.writeInt(unit.baseMp);
		out.writeInt(unit.baseAttack);
		out.writeInt(unit.baseDefense);
		out.writeInt(unit.baseMagic);
		out.writeInt(unit.baseResistance);
		out.writeInt(unit.baseSpeed);
		for (int i = 0; i < unit.skillSlots.length; i++) {
			for (int j = 0; j < unit.skillSlots[i].length; j++) {
				out.writeInt(unit.skillSlots[i][j]);
			}
		}
		writeOptionalItem(out, unit.primaryGear);
		out.writeInt(unit.gearSlots.length);
		for (int i = 0; i < unit.gearSlots.length; i++) {
			writeOptionalItem(out, unit.gearSlots[i]);
		}
		out.writeBoolean(unit.levelUnlocked);
		out.writeBoolean(unit.skillLocked);
		out.writeBoolean(unit.alive);
		out.writeBoolean(unit.status != null);
		if (unit.status != null) {
			out.writeInt(unit.status.type);
			out.writeInt(unit.status.value);
			out.writeInt(unit.status.chance);
			out.writeInt(unit.status.turns);
			out.writeInt(unit.status.percent);
		}
	}

	static void writeItem(DataOutputStream out, Item item) throws IOException {
		out.writeInt(item.id);
		out.writeInt(item.count);
		out.writeInt(item.durability);
		out.writeInt(item.ticks);
		out.writeInt(item.forged.size());
		for (int i = 0; i < item.forged.size(); i++) {
			writeItem(out, (Item) item.forged.elementAt(i));
		}
	}

	static void writeOptionalItem(DataOutputStream out, Item item) throws IOException {
		out.writeBoolean(item != null);
		if (item != null) {
			writeItem(out, item);
		}
	}

	static void writeTasks(DataOutputStream out, Vector tasks) throws IOException {
		out.writeInt(tasks.size());
		for (int i = 0; i < tasks.size(); i++) {
			Effect task = (Effect) tasks.elementAt(i);
			out.writeInt(task.id);
			out.writeBoolean(task.completed);
			out.writeBoolean(task.updated);
		}
	}

	static void writeInts(DataOutputStream out, int[] values) throws IOException {
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	static void writeBooleans(DataOutputStream out, boolean[] values) throws IOException {
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++) {
			out.writeBoolean(values[i]);
		}
	}

	static void writeStrings(DataOutputStream out, Vector values) throws IOException {
		out.writeInt(values.size());
		for (int i = 0; i < values.size(); i++) {
			out.writeUTF(values.elementAt(i).toString());
		}
	}
}
