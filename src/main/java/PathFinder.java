/**
 * Finds a way for a unit across the cells of the current map, going round every cell that
 * BattleScreen.blockingTile says the unit cannot stand on (the outer ring, empty base tiles and
 * blocking tiles).
 */
class PathFinder {
	BattleScreen screen;
	BattleUnit unit;

	PathFinder(BattleScreen screen, BattleUnit unit) {
		this.screen = screen;
		this.unit = unit;
	}

	boolean isFree(int col, int row) {
		return screen.blockingTile(col * Grid.tileWidth, row * Grid.tileHeight, Grid.tileWidth, Grid.tileHeight,
				unit) == 0;
	}

	/**
	 * The cells {col, row} from the one after (c0, r0) up to (c1, r1), moving one cell up, down,
	 * left or right at a time, by a breadth-first search, so the way is a shortest one. Empty when
	 * the unit is already there; null when the target cannot be reached.
	 */
	int[][] findPath(int c0, int r0, int c1, int r1) {
		int cols = screen.map.columns;
		int rows = screen.map.rows;
		if (c1 < 0 || c1 >= cols || r1 < 0 || r1 >= rows || c0 < 0 || c0 >= cols || r0 < 0 || r0 >= rows) {
			return null;
		}
		if (c0 == c1 && r0 == r1) {
			return new int[0][];
		}
		if (!isFree(c1, r1)) {
			return null;
		}
		// from[cell] is the cell it was reached from plus 1; 0 means not reached yet.
		int[] from = new int[cols * rows];
		int[] queue = new int[cols * rows];
		int head = 0;
		int tail = 0;
		int start = r0 * cols + c0;
		int goal = r1 * cols + c1;
		from[start] = start + 1;
		queue[tail++] = start;
		int[][] steps = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
		while (head < tail && from[goal] == 0) {
			int cell = queue[head++];
			int col = cell % cols;
			int row = cell / cols;
			for (int i = 0; i < steps.length; i++) {
				int nc = col + steps[i][0];
				int nr = row + steps[i][1];
				if (nc < 0 || nc >= cols || nr < 0 || nr >= rows) {
					continue;
				}
				int next = nr * cols + nc;
				if (from[next] == 0 && isFree(nc, nr)) {
					from[next] = cell + 1;
					queue[tail++] = next;
				}
			}
		}
		if (from[goal] == 0) {
			return null;
		}
		int length = 0;
		for (int cell = goal; cell != start; cell = from[cell] - 1) {
			length++;
		}
		int[][] path = new int[length][];
		for (int cell = goal; cell != start; cell = from[cell] - 1) {
			path[--length] = new int[] { cell % cols, cell / cols };
		}
		return path;
	}
}
