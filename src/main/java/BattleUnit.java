import java.util.Vector;

/**
 * A unit walking on the map: the player (id 1, type 2), a follower (type 1) or an NPC.
 *
 * Animation actions: 0, 1, 2 stand facing up, sideways, down; 3, 4, 5 walk up, sideways, down;
 * 6 a pose scripts may pick; 7 run sideways. Sideways frames face left and are mirrored for
 * right.
 */
class BattleUnit extends Actor {
	static final int STAND = 0;
	static final int WALK = 3;

	BattleScreen screen;
	int speed;
	// 3 or more: only moves while the map screen (state 2) is up.
	int priority;
	// The hud icon shown over the head, -1 for none.
	int iconIndex = -1;
	// Frames since the unit last took a step or changed pose.
	int idleTicks;
	// Cells still to walk, as "col&row".
	Vector path = new Vector();
	// The positions {x, y, direction} this unit stood on, for its followers.
	Vector trail = new Vector();
	// Where the unit last turned (updateFacing).
	int startX;
	int startY;
	// The point {x, y} the unit is walking to, null when it is not walking.
	int[] target;
	// The script command this unit is carrying out; finished when the walk or action ends.
	Figure command;
	int actionTicks;
	BattleUnit follower;

	/**
	 * kind is the update priority; id is the man.txt id, which gives the sprite and the portrait.
	 * id2 is the sprite callers pass along; the sprite itself is kept in the man entry (its
	 * value), so it is not stored here.
	 */
	BattleUnit(BattleScreen screen, int x, int y, int kind, int speed, int id, int id2, int type) {
		this.screen = screen;
		this.x = x;
		this.y = y;
		this.startX = x;
		this.startY = y;
		this.priority = kind;
		this.speed = speed;
		this.id = id;
		this.type = type;
	}

	static int actionFor(int direction, int base) {
		if (direction == 0) {
			return base;
		}
		if (direction == 2) {
			return base + 2;
		}
		return base + 1;
	}

	static boolean isWalking(BattleUnit u) {
		return u.state >= WALK && u.state < WALK + 3;
	}

	static void setFrameIn(BattleUnit u, int action, int frame) {
		u.state = action;
		Animation sprite = u.screen.spriteOf(u);
		if (sprite != null && frame >= Animation.frameCount(sprite, action)) {
			frame = 0;
		}
		u.frame = frame;
	}

	/**
	 * One frame of the unit's life: walking towards its target, playing an action, or, once no
	 * step came for a frame, standing again.
	 */
	static void update(BattleUnit u) {
		u.idleTicks++;
		if (u.target != null) {
			walk(u);
		} else if (u.actionTicks > 0) {
			advanceFrame(u);
			u.actionTicks--;
			if (u.actionTicks == 0) {
				resetAnimation(u);
				finish(u);
			}
		} else if (u.idleTicks > 1 && isWalking(u)) {
			resetAnimation(u);
		}
	}

	// One step of at most speed pixels towards the target, along x first and then along y.
	static void walk(BattleUnit u) {
		int dx = u.target[0] - u.x;
		int dy = u.target[1] - u.y;
		if (dx != 0) {
			u.direction = dx < 0 ? -1 : 1;
			u.x += Math.abs(dx) <= u.speed ? dx : (dx < 0 ? -u.speed : u.speed);
		} else if (dy != 0) {
			u.direction = dy < 0 ? 0 : 2;
			u.y += Math.abs(dy) <= u.speed ? dy : (dy < 0 ? -u.speed : u.speed);
		}
		beginMove(u);
		advanceFrame(u);
		if (u.x == u.target[0] && u.y == u.target[1]) {
			if (u.path != null && u.path.size() > 0) {
				String cell = (String) u.path.elementAt(0);
				u.path.removeElementAt(0);
				int separator = cell.indexOf("&");
				u.target = new int[] { Integer.parseInt(cell.substring(0, separator)) * Grid.tileWidth,
						Integer.parseInt(cell.substring(separator + 1)) * Grid.tileHeight };
			} else {
				u.target = null;
				resetAnimation(u);
				finish(u);
			}
		}
	}

	// Ends the script command the unit was carrying out, so the script goes on.
	static void finish(BattleUnit u) {
		Figure command = u.command;
		u.command = null;
		if (command != null) {
			u.screen.clearCallback(command);
			u.screen.advance();
		}
	}

	/**
	 * Shows hud icon icon over the unit's head; -1 removes it.
	 */
	static void setIcon(BattleUnit u, int icon) {
		u.iconIndex = icon;
		u.idleTicks = 0;
	}

	static void setAction(BattleUnit u, int action) {
		setFrameIn(u, action, 0);
		u.idleTicks = 0;
	}

	/**
	 * Plays the unit's current action for ticks frames, then finishes command.
	 */
	static void startAction(BattleUnit u, int ticks, Figure command) {
		u.command = command;
		// At least one frame, so that the command ends in update, after the caller's state is set.
		u.actionTicks = ticks > 0 ? ticks : 1;
	}

	/**
	 * Walks the unit straight to the command's x, y (pixels), through anything in the way, and
	 * finishes the command there.
	 */
	static void runCommand(BattleUnit u, Actor2 command) {
		u.path.removeAllElements();
		moveTo(u, command.x, command.y, command, u.speed);
	}

	/**
	 * Sends the unit to px, py at speed pixels a frame (its own speed when speed is 0 or less);
	 * from there it goes on along its path, and command is finished at the end of the path.
	 */
	static void moveTo(BattleUnit u, int px, int py, Figure command, int speed) {
		u.target = new int[] { px, py };
		u.command = command;
		if (speed > 0) {
			u.speed = speed;
		}
	}

	static void assignPath(BattleUnit u, int[][] cells) {
		u.path.removeAllElements();
		if (cells != null) {
			for (int i = 0; i < cells.length; i++) {
				u.path.addElement(cells[i][0] + "&" + cells[i][1]);
			}
		}
	}

	// The unit takes a step: the walking action of its direction.
	static void beginMove(BattleUnit u) {
		int action = actionFor(u.direction, WALK);
		if (u.state != action) {
			setFrameIn(u, action, u.frame);
		}
		u.idleTicks = 0;
	}

	static void advanceFrame(BattleUnit u) {
		Animation sprite = u.screen.spriteOf(u);
		u.frame++;
		if (sprite == null || u.frame >= Animation.frameCount(sprite, u.state)) {
			u.frame = 0;
		}
	}

	// Turns the unit to its direction, walking or standing as it was. Where it turns (the player
	// does on letting go of a key) is its start point, where a follower that joins appears.
	static void updateFacing(BattleUnit u) {
		u.startX = u.x;
		u.startY = u.y;
		setFrameIn(u, actionFor(u.direction, isWalking(u) ? WALK : STAND), u.frame);
	}

	// The unit was moved one step by someone else (a follower on the leader's trail).
	static void updatePosition(BattleUnit u) {
		beginMove(u);
		advanceFrame(u);
	}

	// Standing still, facing its direction.
	static void resetAnimation(BattleUnit u) {
		setFrameIn(u, actionFor(u.direction, STAND), 0);
	}

	/**
	 * Stops whatever the unit was doing (on entering a map): no walk, no action, standing.
	 */
	static void reset(BattleUnit u) {
		if (u.path == null) {
			u.path = new Vector();
		}
		u.path.removeAllElements();
		u.trail.removeAllElements();
		u.target = null;
		u.command = null;
		u.actionTicks = 0;
		u.idleTicks = 0;
		resetAnimation(u);
	}

	// Shifts the unit n pixels the way it faces.
	static void moveForward(BattleUnit u, int n) {
		switch (u.direction) {
		case -1:
			u.x -= n;
			break;
		case 0:
			u.y -= n;
			break;
		case 1:
			u.x += n;
			break;
		default:
			u.y += n;
			break;
		}
	}
}
