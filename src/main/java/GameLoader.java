/*
 * Restores a saved game from record 1 of the game's record store into the given BattleScreen.
 * Values are read in exactly the order the writer stored them, so any change on one side must be
 * mirrored on the other. load reads scalars first, then arrays and string lists, and replays drop
 * changes. It then rebuilds party and reserve units through readUnit, the followers, and the item
 * bag through readItem. Every variable-length part is preceded by an int count, and each optional
 * part (gear, status) by a boolean.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Reads the saved game that ResultScreen writes (its comment gives the record layout) into the
 * BattleScreen that loadGame has just cleared. loadGame then enters the map currentMap at the
 * hero's saved position (cameraCenterX, cameraCenterY) and direction.
 */
public class GameLoader {
	BattleScreen game;
	GameScreen canvas;

	GameLoader(BattleScreen game, GameScreen canvas) {
		this.game = game;
		this.canvas = canvas;
	}

	void load() {
		try {
			// Opening with create set to true makes a missing store an empty one; getRecord(1)
			// then throws, and the catch below leaves the game as loadGame left it.
			RecordStore store = RecordStore.openRecordStore(ResultScreen.storeName(), true);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// From here to the last read, one read too many or too few shifts every later value,
			// since nothing in the stream marks where a field begins.
			game.currentMap = in.readInt();
			game.cameraCenterX = in.readInt();
			game.cameraCenterY = in.readInt();
			game.player.direction = in.readInt();
			game.hasRecord = in.readBoolean();
			BattleScreen.levelId = in.readInt();
			BattleScreen.chapter = in.readInt();
			BattleScreen.progress = in.readInt();
			BattleScreen.difficulty = in.readInt();
			BattleScreen.reputation = in.readInt();
			BattleScreen.gold = in.readLong();
			Combatant.maxLevel = in.readInt();
			BattleScreen.attackMaxMan = in.readInt();
			BattleScreen.allAttackMaxMan = in.readInt();
			game.seenSpecies = readInts(in);
			BattleScreen.magicFlags = readBooleans(in);
			BattleScreen.unlockedSlots = readBooleans(in);
			BattleScreen.sceneUnlocked = readBooleans(in);
			BattleScreen.counters = readInts(in);
			game.pendingText = in.readUTF();
			game.logText = in.readUTF();
			game.doneScripts = in.readUTF();
			readStrings(in, game.storyList);
			readStrings(in, game.memberValues);
			readStrings(in, game.memberStats);
			readStrings(in, game.eventList);
			readStrings(in, game.activeMembers);
			readStrings(in, game.taskList);
			readStrings(in, game.questList);
			readStrings(in, game.doneList);
			readStrings(in, game.openedChests);
			readStrings(in, game.advisorIds);
			readStrings(in, game.hiddenNpcIds);
			readStrings(in, game.hiddenMapNpcs);
			readStrings(in, game.dropChanges);
			// The drop lists come from monster.txt again at start-up, so the changes are replayed.
			for (int i = 0; i < game.dropChanges.size(); i++) {
				// Each entry has the form "id*drops": "7*x" hands parseDrops 7 and "x". This has
				// to run after readStrings has refilled dropChanges.
				String entry = (String) game.dropChanges.elementAt(i);
				int cut = entry.indexOf("*");
				game.parseDrops(Integer.parseInt(entry.substring(0, cut)), entry.substring(cut + 1));
			}
			readTasks(in, game.mainTasks);
			readTasks(in, game.sideTasks);
			// Emptied first so the saved units replace, rather than extend, whatever the lists
			// held.
			game.party.removeAllElements();
			int units = in.readInt();
			for (int i = 0; i < units; i++) {
				readUnit(in, game.party);
			}
			game.reserveUnits.removeAllElements();
			units = in.readInt();
			for (int i = 0; i < units; i++) {
				readUnit(in, game.reserveUnits);
			}
			// loadGame's enterMap puts the followers at the hero.
			game.followers.removeAllElements();
			int followers = in.readInt();
			for (int i = 0; i < followers; i++) {
				game.addFollower(in.readInt(), 0, 0, 0, 0);
			}
			game.flying = in.readBoolean();
			game.canFly = in.readBoolean();
			// group i of the save refills bag[i], so bag must already hold at least as many
			// Vectors as the saved group count.
			int groups = in.readInt();
			for (int i = 0; i < groups; i++) {
				Vector group = BattleScreen.bag[i];
				group.removeAllElements();
				int count = in.readInt();
				for (int j = 0; j < count; j++) {
					group.addElement(readItem(in));
				}
			}
			in.close();
		} catch (Exception e) {
			System.out.println("GameLoader.load: " + e.toString());
		}
	}

	/** Rebuilds a unit into list (party or reserve) from its saved base values and gear. */
	void readUnit(DataInputStream in, Vector list) throws IOException {
		Combatant unit = new Combatant(game, in.readInt());
		unit.level = in.readInt();
		unit.exp = in.readInt();
		// expToNext is not stored; it is recomputed from the saved level.
		unit.expToNext = game.expToNextLevel(unit, unit.level);
		unit.label = in.readUTF();
		int hp = in.readInt();
		int mp = in.readInt();
		unit.baseHp = in.readInt();
		unit.baseMp = in.readInt();
		unit.baseAttack = in.readInt();
		unit.baseDefense = in.readInt();
		unit.baseMagic = in.readInt();
		unit.baseResistance = in.readInt();
		unit.baseSpeed = in.readInt();
		// The loop bounds come from the new Combatant, not from the save, so the writer must have
		// used the same dimensions.
		for (int i = 0; i < unit.skillSlots.length; i++) {
			for (int j = 0; j < unit.skillSlots[i].length; j++) {
				unit.skillSlots[i][j] = in.readInt();
			}
		}
		unit.primaryGear = readOptionalItem(in);
		// The saved slot count indexes gearSlots directly and must not exceed its length.
		int slots = in.readInt();
		for (int i = 0; i < slots; i++) {
			unit.gearSlots[i] = readOptionalItem(in);
		}
		unit.levelUnlocked = in.readBoolean();
		unit.skillLocked = in.readBoolean();
		unit.alive = in.readBoolean();
		// A true flag means a status follows as five ints; false leaves status as the constructor
		// set it.
		if (in.readBoolean()) {
			unit.status = new Attributes();
			unit.status.type = in.readInt();
			unit.status.value = in.readInt();
			unit.status.chance = in.readInt();
			unit.status.turns = in.readInt();
			unit.status.percent = in.readInt();
		}
		list.addElement(unit);
		// hp and mp at 0 make recalcStats start from the full values; the saved ones follow.
		unit.hp = 0;
		unit.mp = 0;
		Combatant.recalcStats(unit);
		unit.hp = hp;
		unit.mp = mp;
	}

	Item readItem(DataInputStream in) throws IOException {
		int id = in.readInt();
		// The count 0 given here is replaced by the saved count on the next line.
		Item item = new Item(game, id, 0);
		item.count = in.readInt();
		item.durability = in.readInt();
		item.ticks = in.readInt();
		// Forged items use this same layout, so they are read recursively, depth-first, inside
		// their parent's record.
		int forged = in.readInt();
		for (int i = 0; i < forged; i++) {
			item.forged.addElement(readItem(in));
		}
		return item;
	}

	Item readOptionalItem(DataInputStream in) throws IOException {
		if (in.readBoolean()) {
			return readItem(in);
		}
		return null;
	}

	void readTasks(DataInputStream in, Vector tasks) throws IOException {
		tasks.removeAllElements();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			// Only the id and two flags are saved; name and reward are found later in Effect.tasks
			// by that id.
			Effect task = new Effect(game, in.readInt());
			task.completed = in.readBoolean();
			task.updated = in.readBoolean();
			tasks.addElement(task);
		}
	}

	static int[] readInts(DataInputStream in) throws IOException {
		// A saved length of 0 gives an empty array, not null.
		int[] values = new int[in.readInt()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
		return values;
	}

	static boolean[] readBooleans(DataInputStream in) throws IOException {
		boolean[] values = new boolean[in.readInt()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readBoolean();
		}
		return values;
	}

	/** Replaces the contents of list with the saved strings. */
	static void readStrings(DataInputStream in, Vector list) throws IOException {
		list.removeAllElements();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			list.addElement(in.readUTF());
		}
	}
}
