import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Reads the saved game that ResultScreen writes (its comment gives the record layout) into the
 * BattleScreen that loadGame has just cleared. loadGame then loads the map at mapId, mapX, mapY
 * with the player's direction.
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
			RecordStore store = RecordStore.openRecordStore(ResultScreen.storeName(), true);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			game.currentMap = in.readInt();
			game.maxLevel = in.readInt();
			game.cameraY = in.readInt();
			game.mapData.direction = in.readInt();
			game.hasRecord = in.readBoolean();
			BattleScreen.levelId = in.readInt();
			BattleScreen.chapter = in.readInt();
			BattleScreen.progress = in.readInt();
			BattleScreen.difficulty = in.readInt();
			BattleScreen.gold = in.readInt();
			game.flags = readInts(in);
			BattleScreen.magicFlags = readBooleans(in);
			BattleScreen.unlockedSlots = readBooleans(in);
			BattleScreen.sceneCleared = readBooleans(in);
			BattleScreen.counters = readInts(in);
			game.pendingText = in.readUTF();
			game.logText = in.readUTF();
			readStrings(in, game.storyList);
			readStrings(in, game.memberValues);
			readStrings(in, game.memberStats);
			readStrings(in, game.eventList);
			readStrings(in, game.activeMembers);
			readStrings(in, game.taskList);
			readStrings(in, game.questList);
			readStrings(in, game.doneList);
			readStrings(in, game.boardList);
			in.close();
		} catch (Exception e) {
			System.out.println("GameLoader.load: " + e.toString());
		}
	}

	static int[] readInts(DataInputStream in) throws java.io.IOException {
		int[] values = new int[in.readInt()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
		return values;
	}

	static boolean[] readBooleans(DataInputStream in) throws java.io.IOException {
		boolean[] values = new boolean[in.readInt()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readBoolean();
		}
		return values;
	}

	/** Replaces the contents of list with the saved strings. */
	static void readStrings(DataInputStream in, Vector list) throws java.io.IOException {
		list.removeAllElements();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			list.addElement(in.readUTF());
		}
	}
}
