import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Writes the saved game. The RecordStore is named after tt's @gamename plus "Game" (the one
 * MenuScreen.hasGame looks at) and holds one record, which GameLoader reads back. Layout, in
 * DataOutputStream order:
 *
 *   int mapId; int x, y (the hero, map pixels); int direction; boolean hasRecord;
 *   int levelId, chapter, progress, difficulty, gold;
 *   ints flags; booleans magicFlags; booleans unlockedSlots; booleans sceneCleared; ints counters;
 *   UTF pendingText, logText;
 *   strings storyList, memberValues, memberStats, eventList, activeMembers, taskList, questList,
 *   doneList, boardList (opened chests)
 *
 * where "ints"/"booleans"/"strings" are an int count followed by that many values.
 */
public class ResultScreen {
	BattleScreen game;
	GameScreen canvas;

	ResultScreen(BattleScreen game, GameScreen canvas) {
		this.game = game;
		this.canvas = canvas;
	}

	static String storeName() {
		return GameScreen.voidStr + "Game";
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
	 * for the automatic saves; it is kept as hasRecord, which the load reports.
	 */
	void save(boolean byPlayer) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(game.currentMap);
			out.writeInt(game.mapData.x);
			out.writeInt(game.mapData.y);
			out.writeInt(game.mapData.direction);
			out.writeBoolean(byPlayer);
			out.writeInt(BattleScreen.levelId);
			out.writeInt(BattleScreen.chapter);
			out.writeInt(BattleScreen.progress);
			out.writeInt(BattleScreen.difficulty);
			out.writeInt(BattleScreen.gold);
			writeInts(out, game.flags);
			writeBooleans(out, BattleScreen.magicFlags);
			writeBooleans(out, BattleScreen.unlockedSlots);
			writeBooleans(out, BattleScreen.sceneCleared);
			writeInts(out, BattleScreen.counters);
			out.writeUTF(game.pendingText);
			out.writeUTF(game.logText);
			writeStrings(out, game.storyList);
			writeStrings(out, game.memberValues);
			writeStrings(out, game.memberStats);
			writeStrings(out, game.eventList);
			writeStrings(out, game.activeMembers);
			writeStrings(out, game.taskList);
			writeStrings(out, game.questList);
			writeStrings(out, game.doneList);
			writeStrings(out, game.boardList);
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

	static void writeInts(DataOutputStream out, int[] values) throws java.io.IOException {
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	static void writeBooleans(DataOutputStream out, boolean[] values) throws java.io.IOException {
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++) {
			out.writeBoolean(values[i]);
		}
	}

	static void writeStrings(DataOutputStream out, Vector values) throws java.io.IOException {
		out.writeInt(values.size());
		for (int i = 0; i < values.size(); i++) {
			out.writeUTF(values.elementAt(i).toString());
		}
	}
}
