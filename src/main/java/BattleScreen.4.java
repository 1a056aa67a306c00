import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen implements Screen
{
	static GameScreen canvas = null ;
	static boolean keyRequired = false ;
	static int stepScale = 1 ;
	static long gold2 = 0L ;
	int defaultFocus = 2 ;
	Grid map = new Grid() ;
	static String message = null ;
	static String[] currentChoices = null ;
	static Vector cache = null ;
	boolean busy = false ;
	boolean enabled = true ;
	static int counter = 0 ;
	boolean ready = false ;
	int cellSize = 16 ;
	static Random random = new Random() ;
	int mapCols = 10 ;
	int mapRows2 = 11 ;
	static int heroWidth = 8 ;
	static int heroHeight = 9 ;
	int mapOffsetX = 0 ;
	int mapOffsetY = 0 ;
	int scrollX = 0 ;
	int scrollY = 0 ;
	static int frameCounter = 0 ;
	int maxLevel = 10 ;
	int cameraY = 10 ;
	int highlight = 0 ;
	int viewMode ;
	static int screenState = 0 ;
	int lastAction = -99 ;
	int dialogTimer = 0 ;
	int charIndex2 ;
	static String[] dialogPages = null ;
	static int pageIndex = 0 ;
	int battleTurn = 0 ;
	static Image arrowImage2 = null ;
	Image panelImage = null ;
	Image frameImage = null ;
	int[] slotValues = new int[slotLimit] ;
	int[] slotFlags = new int[slotLimit] ;
	String[] labels = null ;
	boolean menuOpen = false ;
	Animation animation = null ;
	Hero hero = null ;
	static Vector history = new Vector() ;
	BattleState battle = null ;
	KeyHandler activeHandler = null ;
	Image background = null ;
	int actionCount = 0 ;
	int tick = 0 ;
	Actor[] animations ;
	Vector currentList = null ;
	Vector activeQueue = null ;
	int pathIndex = 0 ;
	BattleUnit mapData = null ;
	static int sceneIndex = 0 ;
	Vector activeTasks = new Vector() ;
	Vector allItems = new Vector() ;
	Vector boardList = new Vector() ;
	Vector activeItems = new Vector() ;
	Spark activeTrigger = null ;
	Animation overlay = null ;
	boolean confirmState = false ;
	boolean pendingConfirm = false ;
	int selectedIndex = -1 ;
	int slotCount ;
	int itemIndex = 0 ;
	int pageSize = 10 ;
	int columns = 5 ;
	static int animStep2 = 1 ;
	
	/**
	 * Passes a key to the handler of the current screen state.
	 */
	void dispatchAction(int action) {
		// States 72 and 98 leave lastAction as it is, and state 2 calls finishTurn itself only for
		// some keys. A state not listed here ignores the key.
		switch (screenState) {
			case 2:
				handleAction(action, mapData);
				break;
			case 3:
				checkTimer(action);
				finishTurn(action);
				break;
			case 7:
				onKeyClear(action);
				finishTurn(action);
				break;
			case 8:
				handleKeyPress(action);
				finishTurn(action);
				break;
			case 99:
			case 21:
				onCursorKey(action);
				finishTurn(action);
				break;
			case 20:
				// activeHandler must be set before entering state 20.
				activeHandler.handleKey(action);
				finishTurn(action);
				break;
			case 22:
				handleListKey(action);
				finishTurn(action);
				break;
			case 23:
				handleInfoKey(action);
				finishTurn(action);
				break;
			case 27:
			case 28:
				onMenuKey(action);
				finishTurn(action);
				break;
			case 29:
			case 30:
				onSubMenuKey(action);
				finishTurn(action);
				break;
			case 24:
				onSlotKey(action);
				finishTurn(action);
				break;
			case 12:
				handleKeyAction(action);
				finishTurn(action);
				break;
			case 13:
				onReplaceKey(action);
				finishTurn(action);
				break;
			case 16:
				currentPlayer().handleListKey(action);
				finishTurn(action);
				break;
			case 17:
				currentPlayer().handleDetailKey(action);
				finishTurn(action);
				break;
			case 18:
				currentPlayer().handleOptionKey(action);
				finishTurn(action);
				break;
			case 19:
				currentPlayer().handleConfirmKey(action);
				finishTurn(action);
				break;
			case 88:
				currentPlayer().handleKey(action);
				finishTurn(action);
				break;
			case 39:
			case 105:
			case 106:
			case 107:
				onListKey(action);
				finishTurn(action);
				break;
			case 72:
				Game.instance.handleKey(action);
				break;
			case 91:
				onActivate(action);
				finishTurn(action);
				break;
			case 38:
				onActionKey(action);
				finishTurn(action);
				break;	
			case 98:
				onBackKey(action);
				break;
			case 102:
				onPageKey(action);
				finishTurn(action);
				break;
			case 104:
				advance2();
				finishTurn(action);
				break;
			case 78: 
			case 79: 
				MenuScreen.handleListKey(action);
				finishTurn(action);
				return;
			case 74: 
			case 75:
				battle.handleKey(action);
				finishTurn(action);
				return;
			case 41:
				onSelectorKey(action);
				finishTurn(action);
				return;
			case 80:
				MenuScreen.handleSoundKey(action);
				finishTurn(action);
				return;
				
			case 84:
				new GameShopMenu().handleKey(action, this);
				finishTurn(action);
				return;
		}
	}
	
	void checkTimer(int frames) {
		// The first call only primes the timer. Later calls set battleTurn to 75 while the page is
		// still being revealed, and to 99 once charIndex2 reaches its length.
		// dialogPages[pageIndex] must not be null.
		if (dialogTimer < 5) {
			dialogTimer = 5;
			return;
		}
		int max= dialogPages[pageIndex].length() ;
		if (charIndex2 != max) {
			battleTurn = 75;
		} else {
			battleTurn = 99 ;
		}
	}
	
	/**
	 * Moves the camera left and scrolls the visible tiles when needed.
	 * @param key
	 */
	void moveLeft(int key) {
		maxLevel-=  key;
		if (maxLevel < 0) {
			maxLevel+=key;
			return;
		}
		
		Bounds b = Animation.boundsOf(spriteOf(mapData), mapData.state , mapData.frame);
		// Rejects the step when the sprite box would pass the left limit. >> binds looser than -,
		// so the half is taken of heroWidth*tileWidth minus the canvas width. For example, 8 tiles
		// of 16 on a 176-wide canvas give (128-176)>>1 = -24, so the limit is 16-24 = -8.
		if (maxLevel + b.x < Grid.tileWidth + (heroWidth * Grid.tileWidth - canvas.getWidth() >> 1)) {
			maxLevel += key;
			return;
		}
		
          clampCamera();
		// This is the left edge of a heroWidth-tile window centred on maxLevel. No scrolling
		// happens while that edge lies in the border tile or in the last tiles.
		int startX = maxLevel - heroWidth
				* Grid.tileWidth/2 ;
		if (startX < Grid.tileWidth
				|| startX >= map.cols
						* Grid.tileWidth
						- heroWidth
						* Grid.tileWidth
						- Grid.tileWidth)
			return;
		
		int f = scrollX + key;
		// Once the pixel offset passes the side margin, the tile window shifts one column back and
		// the offset drops by one tile, so the drawn tiles stay in place. key is reused here as
		// the new first column.
		if (f > (canvas.getWidth() - heroWidth* Grid.tileWidth )  / 2) {
			key = mapOffsetX - 1;
			if (key >= 0) {
				scrollColumnBack(key);
				scrollX = f - Grid.tileWidth;
			}
		} else
			scrollX = f;
	}
	
	void moveUp(int key) {
		cameraY-=  key;
		if (cameraY < 0) {
			cameraY+=key;
			return;
		}
		
		Bounds b = Animation.boundsOf(spriteOf(mapData), mapData.state , mapData.frame);
		if (cameraY + b.y < Grid.tileHeight + (heroHeight * Grid.tileHeight - canvas.getHeight() >> 1)) {
			cameraY += key;
			return;
		}
		
		clampCamera();
		int n = cameraY - heroHeight *  Grid.tileHeight/2 ;
		if (n < Grid.tileHeight || n >= map.rows *  Grid.tileHeight - heroHeight *  Grid.tileHeight -  Grid.tileHeight)
			return;
		
		int i = scrollY + key;
		if (i > (canvas.getHeight() - heroHeight *  Grid.tileHeight )  / 2) {
			key = mapOffsetY - 1;
			if (key >= 0) {
				scrollRowBack(key);
				scrollY = i - Grid.tileHeight;
			}
		} else
			scrollY = i;
	}
	
	void moveRight(int key) {
		maxLevel += key;
		if (maxLevel > map.cols * Grid.tileWidth - Grid.tileWidth) {
			maxLevel -= key;
			return;
		}
		Bounds b = Animation.boundsOf(spriteOf(mapData), mapData.state , mapData.frame);
		if (maxLevel + b.x + b.width > map.cols
				* Grid.tileWidth
				- Grid.tileWidth
				- (heroWidth * Grid.tileWidth - canvas.getWidth() >> 1)) {
			maxLevel -= key;
			return;
		} else {
			clampCamera();
			int n = maxLevel - heroWidth * Grid.tileWidth/2 ;
			if (n <= Grid.tileWidth
					|| n > map.cols * Grid.tileWidth - heroWidth
							* Grid.tileWidth
							- Grid.tileWidth)
				return;
			
			int f = scrollX - key;
			// Mirror of moveLeft: when the window's right edge comes inside the right margin, the
			// window shifts one column forward, as long as mapCols columns still fit in the map.
			if (f + mapCols * Grid.tileWidth < canvas.getWidth()
					- (canvas.getWidth() - heroWidth * Grid.tileWidth) / 2) {
				key = mapOffsetX + 1;
				if (key + mapCols <= map.cols) {
					scrollMapHorizontal(key);
					scrollX = f + Grid.tileWidth;
				}

			} else
				scrollX = f;
			
		}
	}
	
	void moveDown(int key) {
		cameraY += key;
		if (cameraY > map.rows *  Grid.tileHeight -  Grid.tileHeight) {
			cameraY -= key;
			return;
		} else if (cameraY > map.rows *  Grid.tileHeight
				-  Grid.tileHeight
				- (heroHeight * Grid.tileHeight - canvas.getHeight() >> 1)) {
			
			cameraY -= key;
			return;
		} else {
			clampCamera();
			int n = cameraY - heroHeight *  Grid.tileHeight/2 ;
			if (n <= Grid.tileHeight
					|| n > map.rows *  Grid.tileHeight
							- heroHeight *  Grid.tileHeight
							-  Grid.tileHeight)
				return;
			
			int i = scrollY - key;
			if (i + mapRows2 * Grid.tileHeight < canvas.getHeight()
					- (canvas.getHeight() - heroHeight * Grid.tileHeight) / 2) {
				key = mapOffsetY + 1;
				if (key + mapRows2 <= map.rows) {
					scrollMapVertical(key);
					scrollY = i + Grid.tileHeight;
				}
			} else
				scrollY = i;
		}
	}
	
	/**
	 * Counts entries whose type equals key. Every element must be an Item, and an empty vector
	 * gives 0.
	 */
	int countItemsOfType(int key, Vector v) {
		int n = 0;
		int sz = v.size();
		for (int i = 0; i < sz; i++) {
			Item item = (Item) v.elementAt(i);
			if (item.type == key)
				n++;
		}
		return n;
	}

	boolean hasMatchingItem(int action, boolean transparent, boolean stealth) {
		Vector v = null ;
		// Ids below 100 are looked up in activeTasks, the rest in allItems. Only the first entry
		// with the id decides, and both flags must match.
		if (action<100) v= activeTasks ;
		else v = allItems ;
		
		Effect skit = null;
		int sz = v.size();
		for (int i = 0; i < sz; i++) {
			skit = (Effect) v.elementAt(i);
			if (skit.id == action) {
				if (skit.transparent == transparent && skit.stealth == stealth)
					return true;
				else
					return false;
			}
		}
		return false;
	}
	
	/**
	 * Returns 1 when the area touches the map edge or a blocking tile, else 0.
	 */
	int blockingTile(int x, int w, int y, int h, Actor a) {
		int[][] rg = getCoveredCells(x, w, y, h);
		for (int i = 0; i < rg.length; i++) {
			// cells on the outer border of the map always block
			if (rg[i][0] < 1 || rg[i][0] >= map.cols - 1
					|| rg[i][1] < 1
					|| rg[i][1] >= map.rows - 1)
				return 1;
			byte b;
			for (int bi = 0; bi < map.layers.length; bi++) {
				// an empty base layer tile blocks too
				b = map.layers[bi][rg[i][0]][rg[i][1]];
				if (bi == 0 && b == 0)
					return 1;
				// Any nonzero block type stops movement, except that type 1 lets mapData through
				// while confirmState is set.
				if (map.blockType(b) != 0 && (a != mapData || !confirmState || map.blockType(b) != 1))
					return 1;
			}
		}

		return 0;
	}

	/**
	 * Returns 1 when moving the unit by the step in the given direction
	 * hits another actor or a blocking tile, else 0.
	 */
	int checkPathBlocked(int dir, int s, int tx, int ty, BattleUnit self) {
		int x = tx, y = ty;
		switch (dir) {
			case -1:
				x -= s;
				break;
			case 0:
				y -= s;
				break;
			case 1:
				x += s;
				break;
			case 2:
				y += s;
				break;
		}

		Bounds collisionRect1 = Animation.boundsOf(
				spriteOf(self), self.state, self.frame);
		int bx = x + collisionRect1.x;
		int by = y + collisionRect1.y;
		if (animations != null) {
			for(int m = 0;m < animations.length;m++){
				Bounds collisionRect2 = Animation.boundsOf(
						spriteOf(animations[m]), animations[m].state, animations[m].frame);
				if (collides(bx, by, collisionRect1.width, collisionRect1.height,
						collisionRect2.x + animations[m].x, collisionRect2.y + animations[m].y, collisionRect2.width, collisionRect2.height))
					return 1;
			}
			
		}

		return blockingTile(bx, by, collisionRect1.width, collisionRect1.height,self);
	}
	
	/**
	 * Handles a key while walking on the map: moving, menus, chests and flying.
	 * @param key
	 * @param self
	 */
	void handleAction(int key, BattleUnit self) {
		switch(key) {
		// Direction codes match checkPathBlocked: -1 left, 0 up, 1 right, 2 down. 50, 56, 54 and
		// 52 are the MIDP KEY_NUM2, KEY_NUM8, KEY_NUM6 and KEY_NUM4 codes.
		case -1:
		case 50: {
			actionCount++;
			self.direction = 0;
			BattleUnit.beginMove(self);
			BattleUnit.advanceFrame(self);
			int r = checkPathBlocked(0, defaultFocus*stepScale, self.x, self.y, self);
			if(r == 99){
				return;
			}
			if(r != 0){
				// blocked: try to slip past the corner sideways
				Bounds collisionRect1 = Animation.boundsOf(
						spriteOf(self), self.state, self.frame);
				// Retries the same step with the box's left edge snapped to the start of its tile.
				// For example, with 16-pixel tiles, x 37 and a box offset of 2 give 39/16*16-2 =
				// 30, so the box starts at 32. If that spot is free, the unit slides sideways
				// instead of stopping.
				if (checkPathBlocked(0, defaultFocus*stepScale, (self.x + collisionRect1.x) / Grid.tileWidth * Grid.tileWidth - collisionRect1.x, self.y, self) == 0) {
					int msx = maxLevel;
					int msy = cameraY;
					moveLeft(defaultFocus*stepScale);
					self.x -= msx - maxLevel;
					self.y += cameraY - msy;
					return;
				}
				// Same retry, with the box's left edge moved to the tile boundary at or below its
				// right edge.
				if (checkPathBlocked(0, defaultFocus*stepScale, (self.x + collisionRect1.x + collisionRect1.width) / Grid.tileWidth * Grid.tileWidth - collisionRect1.x, self.y, self) == 0) {
					int msx = maxLevel;
					int msy = cameraY;
					moveRight(defaultFocus*stepScale);
					self.x += maxLevel - msx;
					self.y += cameraY - msy;
					return;
				}
				return;
			}
			// maxLevel and cameraY follow the unit, so the unit moves by exactly what the camera
			// moved. A step refused inside the move leaves both deltas at 0 and the unit in place.
			// The other three directions work the same way.
			int msx = maxLevel;
			int msy = cameraY;
			moveUp(defaultFocus*stepScale);
			self.x += msx - maxLevel;
			self.y -= msy - cameraY;
			break;
		}
		case -2:
		case 56: {
			actionCount++;
			self.direction = 2;
			BattleUnit.beginMove(self);
			BattleUnit.advanceFrame(self);
			int r = checkPathBlocked(2, defaultFocus*stepScale, self.x, self.y, self);
			if(r == 99){
				return;
			}
			if(r != 0){
				// blocked: try to slip past the corner sideways
				Bounds collisionRect1 = Animation.boundsOf(
						spriteOf(self), self.state, self.frame);
				if (checkPathBlocked(2, defaultFocus*stepScale, (self.x + collisionRect1.x) / Grid.tileWidth * Grid.tileWidth - collisionRect1.x, self.y, self) == 0) {
					int msx = maxLevel;
					int msy = cameraY;
					moveLeft(defaultFocus*stepScale);
					self.x -= msx - maxLevel;
					self.y += cameraY - msy;
					return;
				}
				if (checkPathBlocked(2, defaultFocus*stepScale, (self.x + collisionRect1.x + collisionRect1.width) / Grid.tileWidth * Grid.tileWidth - collisionRect1.x, self.y, self) == 0) {
					int msx = maxLevel;
					int msy = cameraY;
					moveRight(defaultFocus*stepScale);
					self.x += maxLevel - msx;
					self.y += cameraY - msy;
					return;
				}
				return;
			}
			int msx = maxLevel;
			int msy = cameraY;
			moveDown(defaultFocus*stepScale);
			self.x += msx - maxLevel;
			self.y += cameraY - msy;
			break;
		}
		case -4:
		case 54: {
			actionCount++;
			self.direction = 1;
			BattleUnit.beginMove(self);
			BattleUnit.advanceFrame(self);
			int r = checkPathBlocked(1, defaultFocus*stepScale, self.x, self.y, self);
			if(r == 99){
				return;
			}
			if(r != 0){
				// blocked: try to slip past the corner up or down
				Bounds collisionRect1 = Animation.boundsOf(
						spriteOf(self), self.state, self.frame);
				// For sideways moves the retry snaps the box top to its tile row, then to the row
				// boundary at or above its bottom edge.
				if (checkPathBlocked(1, defaultFocus*stepScale, self.x, (self.y + collisionRect1.y) / Grid.tileHeight * Grid.tileHeight - collisionRect1.y, self) == 0) {
					int msx = maxLevel;
					int msy = cameraY;
					moveUp(defaultFocus*stepScale);
					self.x += msx - maxLevel;
					self.y -= msy - cameraY;
					return;
				}
				if (checkPathBlocked(1, defaultFocus*stepScale, self.x, (self.y + collisionRect1.y + collisionRect1.height) / Grid.tileHeight * Grid.tileHeight - collisionRect1.y, self) == 0) {
					int msx = maxLevel;
					int msy = cameraY;
					moveDown(defaultFocus*stepScale);
					self.x += msx - maxLevel;
					self.y += cameraY - msy;
					return;
				}
				return;
			}
			int msx = maxLevel;
			int msy = cameraY;
			moveRight(defaultFocus*stepScale);
			self.x += maxLevel - msx;
			self.y += cameraY - msy;
			break;
		}
		case -3:
		case 52: {
			actionCount++;
			self.direction = -1;
			BattleUnit.beginMove(self);
			BattleUnit.advanceFrame(self);
			int r = checkPathBlocked(-1, defaultFocus*stepScale, self.x, self.y, self);
			if(r == 99){
				return;
			}
			if(r != 0){
				// blocked: try to slip past the corner up or down
				Bounds collisionRect1 = Animation.boundsOf(
						spriteOf(self), self.state, self.frame);
				if (checkPathBlocked(-1, defaultFocus*stepScale, self.x, (self.y + collisionRect1.y) / Grid.tileHeight * Grid.tileHeight - collisionRect1.y, self) == 0) {
					int msx = maxLevel;
					int msy = cameraY;
					moveUp(defaultFocus*stepScale);
					self.x += msx - maxLevel;
					self.y -= msy - cameraY;
					return;
				}
				if (checkPathBlocked(-1, defaultFocus*stepScale, self.x, (self.y + collisionRect1.y + collisionRect1.height) / Grid.tileHeight * Grid.tileHeight - collisionRect1.y, self) == 0) {
					int msx = maxLevel;
					int msy = cameraY;
					moveDown(defaultFocus*stepScale);
					self.x += msx - maxLevel;
					self.y += cameraY - msy;
					return;
				}
				return;
			}
			int msx = maxLevel;
			int msy = cameraY;
			moveLeft(defaultFocus*stepScale);
			self.x -= msx - maxLevel;
			self.y += cameraY - msy;
			break;
		}
		case 48 :
			clearMessage();
			finishTurn(key);
			break;

		case 57 :
			if (pendingConfirm) {
				if (!confirmState) {
					confirmState = true;
					setSkillIndex(1, 32);
				} else {
					Bounds b2 = Animation.boundsOf(spriteOf(self), self.state
							, self.frame);
					int x2 = b2.x + self.x;
					int y2 = b2.y + self.y;
					confirmState = false;
					if (blockingTile(x2, y2, b2.width, b2.height,self) == 0) {
						confirmState = false;
						setSkillIndex(1, 1);
					} else
						confirmState = true;
				}
			} else
				new GameShopMenu().showFlyPrompt();
			finishTurn(key);
			break;
		case -6:
			openMainMenu();
			finishTurn(key);
			break;
		case -7:
			new GameShopMenu().pushSelectionState(this);
			finishTurn(key);
			break;
		case -5:
		case 53:
			if (currentList != null) {
				advancePath();
				finishTurn(key);
				return;
			}
			if (activeTrigger == null)
				return;
			useKey(activeTrigger);
			finishTurn(key);
			break;
		}
	}
	
	void useKey(Spark t) {
		Item item = t.item ;
		String msg = "";
		int key = 9;
		// When keyRequired is false, opening needs an item of type 9 from listItems(0). Each
		// opening costs one durability, and the item is removed at 0 or below. Without such an
		// item the prompt is shown and the chest stays.
		if (!keyRequired) {
			Vector v = listItems(0);
			Item it = null;
			int sz = v.size();
			for (int i = 0; i < sz; i++) {
				Item element = (Item) v.elementAt(i);
				if (element.type == key) {
					it = element;
					break;
				}
			}
			if (it != null) {
				it.durability--;
				if (it.durability <= 0) {
					v.removeElement(it);
					queueText("钥匙损坏");
				}
			} else {
                queueText("没有钥匙，无法开宝箱，请去商店购买");
				new GameShopMenu().showNoKeyPrompt(this);
				return;
			}
		}

		if (item == null)
			msg = "什么都没有";
		else {
			msg = "得到 " + Item.nameOf(item,item.type,this)+" !" ;
			addItem(item);
		}
		queueText(msg);
		// id -1 is never recorded; other ids are kept as strings in boardList.
		if (activeTrigger.id != -1) {
			boardList.addElement(""+activeTrigger.id);
		}
		activeItems.removeElement(activeTrigger);
		activeTrigger = null;
	}
	
	void advancePath() {
		if (currentList == null || currentList.size() <= 0) {
			return;
		}
		// Index 2 is overwritten with "0" and path steps start at index 4, so the list needs at
		// least three entries or removeElementAt throws.
		currentList.removeElementAt(2);
		currentList.insertElementAt("0",2);
		
		pathIndex = 4 ;
		activeQueue = nextPath();
		if (activeQueue != null) {
			// The current state is recorded in history before any step runs.
			String h =  screenState+ "@0";
			history.addElement(h);
			runPathSteps(activeQueue);
		}
	}

	Vector nextPath() {
		Vector p = null;
		Object o = null;
		if (currentList == null) {
			return null;
		}
		int size = currentList.size();
		// Returns null once pathIndex passes the end. Each call consumes one entry, which must be
		// a Vector.
		if (pathIndex < size) {
			o = currentList.elementAt(pathIndex);
			p = (Vector) o;
			pathIndex++;
		}
		return p;
	}

	int compareDirection(Actor first, Actor second) {
		// Returns the direction second has to face to look at first, along the axis with the
		// larger distance; a tie counts as horizontal. For example, second standing 30 pixels
		// above first gives 2, down.
		if (Math.abs(first.x - second.x) < Math.abs(first.y - second.y)) {
			if (second.y - first.y < 0)
				return 2;
			else
				return 0;
		} else if (second.x - first.x < 0)
			return 1;
		else
			return -1;
	}

	void moveTo(BattleUnit hero) {
		if (hero == mapData) {
			return;
		}
		// Turns the unit toward mapData; mapData itself is never turned.
		hero.direction = compareDirection(mapData, hero);
		BattleUnit.updateFacing(hero);
	}

	void runPathSteps(Vector steps) {
		if (steps == null)
			return;
		int sz = steps.size();
		for (int i = 0; i < sz; i++) {
			// Stops as soon as canvas.mode is 1, leaving the remaining steps inactive.
			if (canvas.mode == 1) {
				return;
			}
			Figure c = (Figure) steps.elementAt(i);
			c.active = true;
			applyTile(c);
		}
	}
	
	public void finishTurn(int key) {
		// Resets lastAction to -99, and only on the map screen (state 2) refreshes the map unit's
		// facing.
		lastAction = -99;
		if (mapData != null && screenState == 2)
			BattleUnit.updateFacing(mapData);
	}
	
	static void drawMessage(Graphics g) {
		if (message == null) {
			return;
		}
		
		int color =  g.getColor();
		
		int bw = canvas.getWidth()  - 26;
		int h = GameScreen.font.getHeight() ;
		// Wrapped lines are cached in currentChoices, so it must be set back to null whenever
		// message changes.
		if (currentChoices == null) {
			currentChoices = Util.wrapText(
					message, bw-30, canvas );
		}
		// This is the height of all wrapped lines plus 20 pixels of padding. A box taller than the
		// canvas height minus 10 uses the scrolling layout.
		int bh = currentChoices.length * h + 20 ;
		int max = canvas.getHeight() - 10;
		if (bh > max) {
			int fw =  canvas.getWidth() - 20;
			max = canvas.getHeight() - 10;
			int bx = (canvas.getWidth() - fw) >> 1;
			int by = (canvas.getHeight() - max) >> 1 ;
			// The box grows from animStep2/5 of its size to full size. For example, at step 2 a
			// 150-wide box is drawn 60 wide, centred.
			if (screenState == 78 )
			drawGold(g, (canvas.getWidth() - bw * animStep2 /5)/2 , (canvas.getHeight()-bh* animStep2 /5) /2 , bw * animStep2 / 5 , bh * animStep2 / 5) ;
			else 
			drawGold(g, (canvas.getWidth() - bw * animStep2 /5)/2 , (canvas.getHeight()-bh* animStep2 /5) /2 , bw * animStep2 / 5 , bh * animStep2 / 5) ;
			if (currentChoices == null) {
				currentChoices = Util.wrapText(
						message, fw-30, canvas );
				counter = 0;
			}
			// Arrows show when lines lie above or below the window. (frameCounter/6)%2 makes them
			// bob by one pixel every 6 frames.
			if (counter > 0)
				Util.drawFrame(canvas,g, arrowImage2, bx + ((fw-14) >> 1),
						by + (frameCounter / 6) % 2, 14, 8, 0);
			if (counter < currentChoices.length - 1) {
				Util.drawFrame(canvas,g, arrowImage2,
						bx + ((fw-14) >> 1), by + max - 8
								- (frameCounter / 6) % 2, 14, 8,
						1);
			}
			// This counts the lines that fit and splits the leftover pixels above and below them.
			// For example, a height of 198 with 16-pixel lines gives 195/16 = 12 lines and d = 3.
			max = (max - 3) /  h;
			int d = ((canvas.getHeight() - 10) - 3) - (max *  h);
			 g.setColor(255, 255, 255);
			for (int i = 0; i < max; i++) {
				if (counter + i < currentChoices.length)
					Util.drawText(canvas,g, currentChoices[counter + i], bx + 5, by
									+ 3 + (i *  h) + (d / 2), 0);
			}
			drawControls(g, true, true );
			return;
		} else {
			int by = (max - bh) >> 1;
			int dh = by + 10;
			if (screenState == 8 )
			drawGold(g,  (canvas.getWidth() - bw * animStep2 /5)/2 , (canvas.getHeight()-bh* animStep2 /5) /2 , bw * animStep2 / 5 , bh * animStep2 / 5) ;
			else 
			drawGold(g,  (canvas.getWidth() - bw * animStep2 /5)/2 , (canvas.getHeight()-bh* animStep2 /5) /2 , bw * animStep2 / 5 , bh * animStep2 / 5) ;
			
			int d = by + bh;
			// Text appears only at full size; each call before that advances the growth by one
			// step.
			if(animStep2 >= 5){
				for (int i = 0; i < currentChoices.length; i++) {
					drawOutlinedText(
							g,
							currentChoices[i],
							(canvas.getWidth() - GameScreen.font.stringWidth(currentChoices[i]))
									>> 1, dh, 0, 0x8DA545);
					dh+= h;
				}
			}
			if(animStep2 < 5)animStep2++;

			drawControls(g, true, true );
			BattleState.drawHud(g);
		}
		g.setColor(color);
	}

	void drawFlash(Graphics g) {
		int color = g.getColor();
		// Each call fills the screen black or white at random, so repeated frames flicker; the
		// previous colour is restored afterwards.
		if(Util.randomInt(random, 2) == 0)g.setColor(0, 0 ,0);
		else g.setColor(255, 255, 255);
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		g.fillRect(( canvas.getWidth()- w) >> 1,
				(canvas.getHeight()-h) >> 1, w, h);
		g.setColor(color);
	}
	
	
}
