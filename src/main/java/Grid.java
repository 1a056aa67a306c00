import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tiles of the current map, read from /maps/<id>.map (UTF-8, every line ends in CRLF):
 *
 *   @cols=12
 *   @rows=10
 *   @tileset=0
 *   @layers=1
 *   @layer=0
 *   2,2,2,2,2,2,2,2,2,2,2,2
 *   2,1,1,1,1,1,1,1,1,1,1,2
 *   ...                        (rows lines of cols tile numbers for each layer)
 *
 * tileset indexes /option/mapValue.txt (tilesetNames, blockTypes); its tiles are one strip image,
 * /tiles/<mapName>.png, tile t at (t * tileWidth, 0). blockTypes[tileset][t] is the block type of
 * tile t: 0 walkable, 1 blocks all but the flying player, anything else a wall. Tile 0 of layer 0
 * is "nothing" and blocks; on upper layers 0 is empty and not drawn.
 */
class Grid {
	static int tileWidth = 16;
	static int tileHeight = 16;
	static String[] tilesetNames;
	static int[][] blockTypes;

	int columns;
	int rows;
	int tileset;
	byte[][][] layers;
	int maxX;
	int maxY;
	Image tiles;

	int blockType(byte tile) {
		return blockTypes[tileset][tile & 0xff];
	}

	void drawTile(Graphics g, int x, int y, int col, int row) {
		if (tiles == null) {
			tiles = Util.loadImage(null, "/tiles/" + tilesetNames[tileset] + ".png");
		}
		int perRow = tiles.getWidth() / tileWidth;
		for (int layer = 0; layer < layers.length; layer++) {
			int t = layers[layer][col][row] & 0xff;
			if (layer > 0 && t == 0) {
				continue;
			}
			g.drawRegion(tiles, t % perRow * tileWidth, t / perRow * tileHeight, tileWidth, tileHeight, 0, x, y,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Reads the map at path. progress advances the loading bar once per layer read.
	 */
	void load(BattleScreen screen, String path, boolean progress) {
		clear();
		String text = BattleScreen.canvas.readResourceText(path);
		columns = Integer.parseInt(valueOf(text, "@cols="));
		rows = Integer.parseInt(valueOf(text, "@rows="));
		tileset = Integer.parseInt(valueOf(text, "@tileset="));
		layers = new byte[Integer.parseInt(valueOf(text, "@layers="))][columns][rows];
		for (int layer = 0; layer < layers.length; layer++) {
			int pos = text.indexOf("\r\n", text.indexOf("@layer=" + layer + "\r\n")) + 2;
			for (int row = 0; row < rows; row++) {
				int end = text.indexOf("\r\n", pos);
				String line = text.substring(pos, end);
				pos = end + 2;
				int start = 0;
				for (int col = 0; col < columns; col++) {
					int comma = line.indexOf(',', start);
					if (comma == -1) {
						comma = line.length();
					}
					layers[layer][col][row] = (byte) Integer.parseInt(line.substring(start, comma).trim());
					start = comma + 1;
				}
			}
			if (progress) {
				BattleScreen.advanceProgress(1, false);
			}
		}
		maxX = columns * tileWidth - 1;
		maxY = rows * tileHeight - 1;
	}

	// The value after key up to the end of its line.
	static String valueOf(String text, String key) {
		int start = text.indexOf(key) + key.length();
		return text.substring(start, text.indexOf("\r\n", start));
	}

	/**
	 * Drops the tile images; the next drawTile loads them again. The tiles themselves stay.
	 */
	void clear() {
		tiles = null;
	}
}
