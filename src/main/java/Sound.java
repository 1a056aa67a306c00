import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music through the MIDP media API. Track 0 is the map, 1 the menus and 2 battle; the
 * track files loop until stop() or the next play(). Callers check BattleScreen.soundOn (music on)
 * before they call play.
 */
public class Sound {
	// indexed by track number
	static final String[] TRACKS = { "/music/map.mid", "/music/menu.mid", "/music/battle.mid" };

	GameScreen canvas;
	Player player = null;
	// the last track asked for; -1 until the first play
	int track = -1;

	public Sound(GameScreen canvas) {
		this.canvas = canvas;
	}

	/**
	 * Starts a track from its beginning, stopping the one playing. -1 plays the track of the screen
	 * the player is on: the battle's, the map's, or else the menus'.
	 */
	void play(int id) {
		if (id == -1) {
			id = !(canvas.currentScreen instanceof BattleScreen) ? 1
					: ((BattleScreen) canvas.currentScreen).battleView != null ? 2 : 0;
		}
		stop();
		track = id;
		try {
			InputStream in = getClass().getResourceAsStream(TRACKS[id]);
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.prefetch();
			player.setLoopCount(-1);
			player.start();
		} catch (Exception e) {
			// A device that cannot play the file stays silent.
			System.out.println("Sound " + TRACKS[id] + ": " + e.toString());
			player = null;
		}
	}

	/** Stops and frees the playing track. */
	void stop() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
			player.close();
			player = null;
		}
	}
}
