import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A state machine keyed on screenState. Helpers that open a box or pan push the current state onto
 * history as "state@0" before switching, and popState later restores it. Passing a Figure instead
 * makes completion clear that figure and continue its script, with no history entry.
 */
public class BattleScreen implements Screen {
	static GameScreen canvas = null;
	int menuWidth = 26;
	static Level level = null;
	int defaultFocus = 2;
	TileMap map = new TileMap();
	Image backdropImage = null;
	boolean dirty = false;
	static int gotoCounter = 0;
	static Vector pendingScripts = null;
	static String message = null;
	static int fadeRed = -1;
	static int fadeGreen = -1;
	static int fadeBlue = -1;
	static boolean hasNoReturn = false;
	static String[] currentChoices = null;
	static Vector cache = null;
	static String currentText = null;
	boolean handleKeyPress = false;
	static String[] currentTextLines = null;
	int minDistance = 999;
	boolean active = true;
	boolean paused = false;
	static Random random = new Random();
	int mapCols = 10;
	int mapRows2 = 11;
	static int heroWidth = 8;
	static int heroHeight = 9;
	int mapOffsetX = 0;
	int animFrame2 = 0;
	int scrollX = 0;
	int scrollY = 0;
	static int frameCounter = 0;
	int maxLevel = 10;
	int cameraY = 10;
	int scrollX2;
	int scrollY2;
	int destX = 0;
	int phase2 = 0;
	int stepCount = 0;
	int layer;
	int barHeight = 0;
	static int screenState = 0;
	String dialogText = "";
	int dialogTimer = 0;
	int charIndex2;
	static String[] dialogPages = null;
	static int pageIndex = 0;
	int battleTurn = 0;
	Actor currentUnit = null;
	Image backImage = null;
	Image frameImage = null;
	Image iconImage = null;
	int[] slots = new int[slotCount];
	String[] labels = null;
	Unit selectedUnit = null;
	Vector party = new Vector();
	Vector deadList = new Vector();
	int cursor = 0;
	boolean isBusy = false;
	// Saved states, each entry written as "state@flag"
	static Vector history = new Vector();
	SubScreen subScreen = null;
	Image shadowImage = null;
	Image arrowImage = null;
	Image cursorImage = null;
	int pauseTicks = 0;
	Actor[] actors;
	Vector itemList = null;
	Vector activeQueue = null;
	static Figure activeUnit = null;
	int fallbackState = 0;
	BattleUnit hero = null;
	int moveCount = 0;
	static int resetAnimCount = 0;
	static int stateAfterPause = 0;
	int playerIndex = 0;
	Vector activeItems = new Vector();
	String[] dialogChoices = null;
	int choiceIndex = 0;
	static int stepSize = 1;
	Animation animation = null;
	Animation anim2 = null;
	int counter2 = -1;
	boolean dialogOpen = false;
	int targetIndex = -1;
	static Image bufferImage = null;
	Image faceImage = null;
	int menuIndex = 0;
	boolean visible = true;
	int speedStep = 5;
	static int scriptMode = 1;

	public void updateFrame() {
		frameCounter++;
		// Keeps frameCounter in 0..999. Case 95 relies on it.
		if(frameCounter >= 1000) {
			frameCounter = 0;
		}
		applyPending();
		updateInput();
		switch(screenState) {
			case 1:
			case 94:
				updateNpcsAndSprites();
				break;

			case 2:
				if(!active)
					maybeTrigger();
				updateTicker(canvas);
				updateNpcsAndSprites();
				if(!tryEvolve())
					processEvolveDialog();
				updateAnimations();
				break;

			case 3:
				updateDialogTyping();
				updateNpcsAndSprites();
				break;

			case 5:
			case 6:
				updateFade();
				// The early-returning states skip recordCursorMove and advanceText for that frame.
				return;

			case 7:
				advanceQueue();
				return;

			case 8:
				isInputReady();
				return;

			case 9:
				moveCameraTowardTarget(fallbackState);
				break;

			case 10:
				// A moveCount of 0 resumes on the next frame, when it drops to -1.
				moveCount--;
				if(moveCount < 0) {
					if(activeUnit != null) {
						clearCallback(activeUnit);
						continueScript();
					} else {
						popState();
					}
				}
				break;

			case 11:
				// resetAnimCount is not zeroed here. Starting from 0, the switch to
				// stateAfterPause happens on the sixth frame.
				resetAnimCount++;
				if(resetAnimCount > 5) {
					screenState = stateAfterPause;
				}
				return;

			case 12:
				// From 0,0,200 the fade reaches white after 9 frames.
				if(!isFadeComplete()) {
					stepFade(30);
				}
				return;

			case 16:
				currentPlayer().updateSelect();
				break;

			case 20:
				subScreen.update();
				break;

			case 31:
			case 32:
				boolean fDeadPrinted = false;
				if(screenState == 32) {
					fDeadPrinted = true;
				}
				if(screenState == 31) {
					currentText = null;
					cache = null;
					currentTextLines = null;
					// Sprite slots of dead units are released only when not busy.
					if(!isBusy) {
						int count = deadList.size();
						for(int idx = 0; idx < count; idx++)
						{
							Unit.release(((Unit)deadList.elementAt(idx)).spriteSlot, this);
							Object cleared = null;
						}

					}
				}

				updateParty();
				// State 32 forces the first party member ready when none is, so the party must not
				// be empty.
				if(fDeadPrinted && !hasReadyUnit(true)) {
					Unit first = (Unit)party.elementAt(0);
					first.ready = true;
					first.state = 1;
				}
				break;

			case 33:
				// Starting from 0, this waits 21 frames and loads on the 22nd. pauseTicks is not
				// reset here.
				if(pauseTicks <= 20) {
					pauseTicks++;
					break;
				}

				loadBattle();
				break;

			case 34:
				currentPlayer().nextTarget();
				break;

			case 35:
				currentPlayer().farAttack();
				break;

			case 36:
				finishEvolution();
				break;

			case 72:
				Game.current.update();
				if(Game.result == 1) {
					maybeTrigger();
				}
				break;

			case 86:
				updateNpcsAndSprites();
				break;

			case 91:
				updateTransition();
				return;

			case 95:
				// The quotient is even for frames 0-2, 6-8 and so on, so counter2 advances three
				// frames and rests three.
				if((frameCounter / 3) % 2 == 0) { // every 3 frames
					counter2++;
					if(counter2 > Animation.frameCount(anim2, 0))
						finishAnimation();
				}
				break;

			case 96:
				updateGrowth();
				break;

			case 97:
				updateScroll();
				break;

			case 101:
				tickAnimation();
				break;

			case 103:
				currentPlayer().updateBusy();
				break;

			default:
				break;
		}
		recordCursorMove();
		if(isBusy || activeQueue == null || activeQueue.size() <= 0) {
			advanceText();
		}
	}

	static boolean isInputReady() {
		if(!isFadeComplete()) {
			stepFade(30);
			return false;
		}
		return true;
	}

	void pushCallback(Figure scriptTarget, int targetState) {
		if(scriptTarget == null) {
			String stateWithCallback = String.valueOf(String.valueOf(screenState)).concat("@0");
			history.addElement(stateWithCallback);
		}
		else
			activeUnit = scriptTarget;
		map.pause();
		// State 72 is set before Game.start and is also passed to it. Each frame in state 72 then
		// runs Game.current.update().
		screenState = 72;
		Game.start(this, targetState, playerIndex, 1, -1, screenState);
	}

	void pushCallbackWithJump(Figure scriptTarget, int targetState) {
		int stateAfter = -1;
		if(scriptTarget == null) {
			String stateWithCallback = String.valueOf(String.valueOf(screenState)).concat("@0");
			history.addElement(stateWithCallback);
		}
		else {
			activeUnit = scriptTarget;
			// Only a scripted call passes 60 as the follow-up state. Otherwise -1 is passed.
			stateAfter = 60;
		}
		map.pause();
		screenState = 72;
		Game.start(this, targetState, playerIndex, 0, stateAfter, screenState);
	}

	//Runs after callback
	void resumeCallback() {
		if(activeUnit == null) {
			popState();
		} else {
			clearCallback(activeUnit);
			continueScript();
		}
	}

	//Starts a camera pan towards a point or towards the hero
	void setFollowTarget(int focusX, int focusY, Figure scriptTarget) {
		if(scriptTarget == null) {
			String stateWithCallback = String.valueOf(String.valueOf(screenState)).concat("@0");
			history.addElement(stateWithCallback);

			fallbackState = defaultFocus;
		} else {
			activeUnit = scriptTarget;
			// scriptTarget must be a TriggerFigure. Its panSpeed is the pixel step per frame in
			// state 9, and 0 falls back to defaultFocus.
			fallbackState = ((TriggerFigure)scriptTarget).panSpeed;

			if(fallbackState == 0)
				fallbackState = defaultFocus;
		}
		if(scriptTarget != null && ((TriggerFigure)scriptTarget).followHero) {
			destX = hero.pixelX;
			phase2 = hero.pixelY;
		} else {
			destX = focusX;
			phase2 = focusY;
		}
		screenState = 9;
	}

	//Move the camera towards the target point, finishing with a short step
	void moveCameraTowardTarget(int moveSpeed) {
		// The camera centre is maxLevel, cameraY. When it arrives, state 4 is set before the
		// script continues.
		if(maxLevel == destX && cameraY == phase2) {
			if(activeUnit != null) {
				clearCallback(activeUnit);
				screenState = 4;
				continueScript();
			} else {
				popState();
			}
			return;
		}

		// A gap smaller than the speed is closed exactly. A gap of 3 at speed 5 moves 3 rather
		// than overshooting by 2.
		if(Math.abs(destX - maxLevel) < moveSpeed && destX - maxLevel != 0)
		{
			if(maxLevel < destX)
				moveRight(Math.abs(destX - maxLevel));
			else
				moveLeft(Math.abs(destX - maxLevel));
		}
		if(Math.abs(phase2 - cameraY) < moveSpeed && phase2 - cameraY != 0)
		{
			if(cameraY < phase2)
				moveDown(Math.abs(phase2 - cameraY));
			else
				moveUp(Math.abs(phase2 - cameraY));
		}
		if(maxLevel < destX)
			moveRight(moveSpeed);
		else
		if(maxLevel > destX)
			moveLeft(moveSpeed);
		if(cameraY < phase2)
			moveDown(moveSpeed);
		else
		if(cameraY > phase2)
			moveUp(moveSpeed);
	}

	//Adds a text to the text queue (cache)
	void queueText(String text) {
		if(cache == null) {
			cache = new Vector();
			cache.addElement(text);
		} else {
			cache.addElement(text);
		}
		handleKeyPress = true;
	}


	void showChoices(String s, String[] as, Figure scriptTarget) {
		if(scriptTarget != null)
			activeUnit = scriptTarget;
		else
		if(scriptTarget == null && screenState != 12) {
			String stateWithCallback = String.valueOf(String.valueOf(screenState)).concat("@0");
			history.addElement(stateWithCallback);
		}
		message = null;
		currentChoices = null;
		dialogChoices = null;
		setFadeColor(0, 0, 200);
		message = s; //The text
		dialogChoices = as;
		choiceIndex = 0; //The choice
		screenState = 12;
	}

	void showScript(String script, Figure scriptTarget) {
		queueScript(script, scriptTarget);
		// queueScript clears hasNoReturn, so this must be set after the call.
		hasNoReturn = true;
	}

	//Queue add script (text box)
	static void queueScript(String script, Figure scriptTarget) {
		if(scriptTarget != null) {
			activeUnit = scriptTarget;
		}
		hasNoReturn = false;
		message = null;
		setFadeColor(0, 0, 200);
		if(pendingScripts == null) {
			pendingScripts = new Vector();
			currentChoices = null;
			// The history entry is pushed only when a new queue starts outside state 7, so
			// appended scripts share one return point.
			if(scriptTarget == null && screenState != 7) {
				String stateWithCallback = String.valueOf(String.valueOf(screenState)).concat("@0");
				history.addElement(stateWithCallback);
			}
			gotoCounter = 0;
			pendingScripts.addElement(script);
		} else {
			pendingScripts.addElement(script);
		}
		screenState = 7;
		scriptMode = 1;
	}

	static void setFadeColor(int r, int g, int b) {
		fadeRed = r;
		fadeGreen = g;
		fadeBlue = b;
	}

	static boolean isFadeComplete() {
		return fadeRed == 255 && fadeGreen == 255 && fadeBlue == 255;
	}

	static void stepFade(int step) {
		// Each channel is clamped at 255, which is the value isFadeComplete tests for.
		fadeRed += step;
		if(fadeRed > 255)
			fadeRed = 255;
		fadeGreen += step;
		if(fadeGreen > 255)
			fadeGreen = 255;
		fadeBlue += step;
		if(fadeBlue > 255)
			fadeBlue = 255;
	}

	//Text Box cache advancing and close dialog
	void advanceText() {
		if(currentText == null && cache == null)
			return;
		if(currentText == null) {
			if(cache.size() > 0) {
				currentText = (String)cache.elementAt(0);
				minDistance = 999;
				cache.removeElementAt(0);
			} else {
				cache = null;
				currentText = null;
				currentTextLines = null;
				handleKeyPress = false;
				minDistance = 999;
			}
		} else if(minDistance != 999 && minDistance >= 25) {
			currentText = null;
			currentTextLines = null;
			minDistance = 999;
		} else if(minDistance < 0) {
			minDistance += 2;
		} else {
			minDistance++;
		}
	}

	static void advanceScript() {
		if(message == null) {
			if(pendingScripts == null || pendingScripts.size() <= 0) {
				//Script queue empty
				pendingScripts = null;
				message = null;
				currentChoices = null;
				popState();
			} else {
				message = (String)pendingScripts.elementAt(0);

				setFadeColor(0, 0, 200);
				//Remove at 0
				pendingScripts.removeElementAt(0);
				currentChoices = null;
			}
		} else if(isFadeComplete()) {
			//Counter to wait and make sure that we are safely done fading
			gotoCounter++;
			if(gotoCounter >= 25) {
				message = null;
				gotoCounter = 0;
			}
		} else {
			stepFade(30);
		}
	}

	/**
	 * Each message is shown while the fade steps 30 per frame from 0,0,200: red needs 9 steps to
	 * reach 255. It is then held 25 more frames before the next one.
	 */
	void advanceQueue() {
		if(message == null) {
			if(pendingScripts == null || pendingScripts.size() <= 0) {
				//Script queue empty
				pendingScripts = null;
				message = null;
				currentChoices = null;
				// With hasNoReturn set, the history entry is popped even when a script target is
				// waiting.
				if(!hasNoReturn) {
					if(activeUnit != null) {
						clearCallback(activeUnit);
						continueScript();
					} else {
						popState();
					}
				} else {
					popState();
				}
			} else {
				message = (String)pendingScripts.elementAt(0);

				setFadeColor(0, 0, 200);
				//Remove at 0
				pendingScripts.removeElementAt(0);
				currentChoices = null;
			}
		} else if(isFadeComplete()) {
			//Counter to wait and make sure that we are safely done fading
			gotoCounter++;
			if(gotoCounter >= 25) {
				message = null;
				gotoCounter = 0;
			}
		} else {
			stepFade(30);
		}
	}

	void updateNpcsAndSprites() {
		if(actors != null && actors.length > 0)
		{
			for(int idx = 0; idx < actors.length; idx++)
			{
				BattleUnit unit = (BattleUnit)actors[idx];
				// Actors must be BattleUnits. Those with priority 3 or higher update only in state
				// 2.
				if(unit.priority < 3 || screenState == 2) {
					BattleUnit.update(unit);
					Object cleared = null;
				}
			}

		}
		if(activeItems != null)
		{
			int count = activeItems.size();
			for(int idx = 0; idx < count; idx++)
			{
				Spark spark = (Spark)activeItems.elementAt(idx);
				Object cleared = null;
			}

		}
	}

	void clearCallback(Figure scriptTarget) {
		if(scriptTarget != null) {
			scriptTarget.waiting = false;
			// activeUnit is released only if it is this same figure.
			if(scriptTarget == activeUnit)
				activeUnit = null;
		}
	}

	void updateFade() {
		switch(screenState) {
			case 5:
				// Bars grow to 10 in state 5 and shrink to 0 in state 6, 10 frames from end to
				// end, then the script continues.
				barHeight++;
				if(barHeight >= 10) {
					barHeight = 10;
					clearCallback(activeUnit);
					continueScript();
				}
				break;
			case 6:
				barHeight--;
				if(barHeight < 0) {
					barHeight = 0;
					dirty = false;
					clearCallback(activeUnit);
					continueScript();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * showDialog sets dialogTimer to -10. At +3 per call it waits -10, -7, -4, -1, 2 before
	 * reaching 5, where it stays.
	 */
	void updateDialogTyping() {
		if(dialogTimer < 5)
		{
			dialogTimer += 3;
			return;
		}
		dialogTimer = 5;
		if(dialogPages != null && dialogPages.length > 0)
		{
			int length = dialogPages[pageIndex].length();
			if(charIndex2 != length || battleTurn <= 99)
			{
				// A battleTurn of exactly 99 asks for the page to finish. The next page starts,
				// and after the last page the dialog ends.
				if(battleTurn == 99)
				{
					//Show the whole page and go on to the next one
					charIndex2 = length;
					battleTurn = 0;
					if(charIndex2 >= length)
					{
						pageIndex++;
						charIndex2 = 0;
						if(pageIndex >= dialogPages.length)
						{
							dialogPages = null;
							if(currentUnit != null)
								BattleUnit.setPose((BattleUnit)currentUnit, -1);
							if(activeUnit != null)
							{
								clearCallback(activeUnit);
								currentUnit = null;
								continueScript();
							} else
							{
								popState();
							}
						}
					}
					return;
				}
				if(battleTurn >= 75) {
					charIndex2 = length;
					return;
				}
			}
			//We wait here, then reveal one more character
			battleTurn++;
			if(battleTurn < 4)
				return;
			battleTurn = 0;
			charIndex2++;

			// Keeps charIndex2 at no more than the page length.
			if(charIndex2 > length) {
				charIndex2--;
			}
			return;
		}
		// With no pages left, the dialog closes and any waiting script continues.
		if(activeUnit != null)
		{
			clearCallback(activeUnit);
			continueScript();
		}
		if(currentUnit != null)
			BattleUnit.setPose((BattleUnit)currentUnit, -1);
		dialogOpen = false;
	}

	static void popState() {
		if(history.size() == 0) {
			returnToMap();
		} else {
			String stateWithCallback = (String)history.elementAt(history.size() - 1);
			history.removeElement(stateWithCallback);
			// The newest entry is taken, and the number before "@" becomes screenState. An empty
			// history falls back to state 2 through returnToMap.
			int firstIndexOfCallback = stateWithCallback.indexOf("@", 0);
			String state = stateWithCallback.substring(0, firstIndexOfCallback);
			String shouldCallback = stateWithCallback.substring(firstIndexOfCallback, stateWithCallback.length());
			if(!shouldCallback.equals("1"))
				screenState = Integer.parseInt(state);
		}
	}


	void loadMap(String mapName, int entryPoint, int mapWidth, int mapHeight, boolean dontErase) {
		try {
			// With dontErase, each step also advances the progress display by 1.
			if(dontErase)
			{
				advanceProgress(1, false);
			}
			map.load(this, mapName, dontErase);

			if(dontErase)
			{
				advanceProgress(1, false);
			}
			int visibleCols = canvas.getWidth() / TileMap.tileWidth;
			if(dontErase)
			{
				advanceProgress(1, false);
			}
			// Partial tiles round up, so a width of 180 with 16-pixel tiles gives 12 columns.
			if(canvas.getWidth() % TileMap.tileWidth > 0)
				visibleCols++;
			if(dontErase)
			{
				advanceProgress(1, false);
			}
			int visibleRows = canvas.getHeight() / TileMap.tileHeight;
			if(canvas.getHeight() % TileMap.tileHeight > 0)
				visibleRows++;
			if(dontErase)
			{
				advanceProgress(1, false);
			}
			if(visibleCols > map.columns - 2) {
				heroWidth = map.columns - 2;
				mapCols = map.columns;
			} else {
				heroWidth = visibleCols;
				mapCols = heroWidth + 2;
			}
			if(dontErase)
			{
				advanceProgress(1, false);
			}
			if(visibleRows > map.rows - 2) {
				heroHeight = map.rows - 2;
				mapRows2 = map.rows;
			} else {
				heroHeight = visibleRows;
				mapRows2 = heroHeight + 2;
			}
			// These lines override the mapCols and mapRows2 chosen just above, giving the buffer
			// one tile more than the view.
			mapCols = heroWidth + 1;
			mapRows2 = heroHeight + 1;
			if(dontErase)
			{
				advanceProgress(1, false);
			}
			backdropImage = Image.createImage(TileMap.tileWidth * mapCols, TileMap.tileHeight * mapRows2);
			if(dontErase)
			{
				advanceProgress(1, false);
			}
			if(mapWidth == -99)
			{
				// -99 centres the camera. With 15 columns of 16 px this gives 120 + 16 + 8 = 144.
				maxLevel = map.columns * TileMap.tileWidth / 2 + TileMap.tileWidth;
				if(map.columns % 2 != 0)
					maxLevel += TileMap.tileWidth / 2;
			} else
			{
				maxLevel = mapWidth;
			}
			if(dontErase)
			{
				advanceProgress(1, false);
			}
			if(mapHeight == -99)
			{
				cameraY = map.rows * TileMap.tileHeight / 2;
				if(map.rows % 2 != 0)
					cameraY += TileMap.tileHeight / 2;
			} else
			{
				cameraY = mapHeight;
			}
			if(dontErase)
			{
				advanceProgress(1, false);
			}
			clampCamera();
			if(dontErase)
			{
				advanceProgress(1, false);
			}
			mapOffsetX = maxLevel / TileMap.tileWidth - mapCols / 2;
			if(dontErase)
			{
				advanceProgress(1, false);
			}
			animFrame2 = cameraY / TileMap.tileHeight - mapRows2 / 2;
			if(dontErase)
			{
				advanceProgress(1, false);
			}
			// When the buffer is smaller than the map, a one-tile border is kept on each side.
			if(mapCols < map.columns)
			{
				if(mapOffsetX < 1)
					mapOffsetX = 1;
				else
				if(mapOffsetX > map.columns - mapCols - 1)
					mapOffsetX = map.columns - mapCols - 1;
			} else
			if(mapOffsetX < 0)
				mapOffsetX = 0;
			else
			if(mapOffsetX > map.columns - mapCols)
				mapOffsetX = map.columns - mapCols;
			if(dontErase)
			{
				advanceProgress(1, false);
			}
			if(mapRows2 < map.rows)
			{
				if(animFrame2 < 1)
					animFrame2 = 1;
				else
				if(animFrame2 > map.rows - mapRows2 - 1)
					animFrame2 = map.rows - mapRows2 - 1;
			} else
			if(animFrame2 < 0)
				animFrame2 = 0;
			else
			if(animFrame2 > map.rows - mapRows2)
				animFrame2 = map.rows - mapRows2;
			if(dontErase)
			{
				advanceProgress(1, false);
			}
			redrawMapBuffer(true);
			if(dontErase)
			{
				advanceProgress(1, false);
			}
			int left = maxLevel - heroWidth * TileMap.tileWidth / 2;
			int top = cameraY - heroHeight * TileMap.tileHeight / 2;
			if(left <= TileMap.tileWidth) {
				scrollX = -1 * ((heroWidth * TileMap.tileWidth) - canvas.getWidth()) / 2;
			} else if(left >= map.columns * TileMap.tileWidth - heroWidth * TileMap.tileWidth - TileMap.tileWidth) {
				scrollX = -1 * (mapCols * TileMap.tileWidth - canvas.getWidth() - ((heroWidth * TileMap.tileWidth) - canvas.getWidth()) / 2);
			} else {
				scrollX = -1 * (mapCols * TileMap.tileWidth - canvas.getWidth() >> 1);
				if(mapCols % 2 != 0)
					scrollX += TileMap.tileWidth / 2;
			}
			if(top <= TileMap.tileHeight) {
				scrollY = -1 * ((heroHeight * TileMap.tileHeight) - canvas.getHeight()) / 2;
			} else if(top >= map.rows * TileMap.tileHeight - heroHeight * TileMap.tileHeight - TileMap.tileHeight) {
				scrollY = -1 * (mapRows2 * TileMap.tileHeight - canvas.getHeight() - ((heroHeight * TileMap.tileHeight) - canvas.getHeight()) / 2);
			} else {
				scrollY = -1 * (mapRows2 * TileMap.tileHeight - canvas.getHeight() >> 1);
				if(mapRows2 % 2 != 0)
					scrollY += TileMap.tileHeight / 2;
			}
		} catch(Exception exception) { }
		return;
	}

	void redrawMapBuffer(boolean cameraPanCell) {
		if(backdropImage == null)
			backdropImage = Image.createImage(TileMap.tileWidth * mapCols, TileMap.tileHeight * mapRows2);
		Graphics g = backdropImage.getGraphics();
		for(int col = 0; col < mapCols; col++) {
			for(int row = 0; row < mapRows2; row++) {
				if(col + mapOffsetX >= map.columns || row + animFrame2 >= map.rows) {
					// This exits only the row loop. Columns past the map edge still loop but draw
					// nothing.
					break;
				}
				map.drawTile(g, col * TileMap.tileWidth, row * TileMap.tileHeight, col + mapOffsetX, row + animFrame2);
			}
		}
		Object paint = null;
		// A full redraw puts buffer cell 0,0 back on mapOffsetX and animFrame2, so the ring
		// offsets start over.
		scrollX2 = 0;
		scrollY2 = 0;
	}

	/**
	 * The backdrop is a ring buffer. scrollX2 is the buffer column that receives the new
	 * right-edge map column, drawn with rows rotated by scrollY2. It wraps at mapCols, so with
	 * mapCols 12 it returns to 0 after 12 steps.
	 */
	void scrollMapHorizontal(int left) {
		mapOffsetX = left;
		Graphics g = backdropImage.getGraphics();

		int margin = (mapCols - heroWidth) >> 1;
		int offset = 0;

		for(int j = 0; j < 1; j++) {
			for(int k = 0; k < scrollY2; k++)
				map.drawTile(g, scrollX2 * TileMap.tileWidth, k * TileMap.tileHeight, (mapCols - 1) + mapOffsetX, k + animFrame2 + (mapRows2 - scrollY2));

		}
		for(int pass = 0; pass < 1; pass++) {
			for(int row = scrollY2; row < mapRows2; row++) {
				map.drawTile(g, scrollX2 * TileMap.tileWidth, row * TileMap.tileHeight, (mapCols - 1) + mapOffsetX, row - scrollY2 + animFrame2);
			}
		}
		Object cleared = null;
		scrollX2++;
		if(scrollX2 % mapCols == 0) {
			scrollX2 = 0;
		}
	}

	/**
	 * Same ring scheme for rows. scrollY2 is the buffer row that receives the new bottom map row,
	 * with columns rotated by scrollX2.
	 */
	void scrollMapVertical(int up) {
		animFrame2 = up;
		Graphics g = backdropImage.getGraphics();

		int offset = 0;

		int margin = (mapRows2 - heroHeight) >> 1;
		for(int j = 0; j < scrollX2; j++) {
			for(int k = 0; k < 1; k++) {
				map.drawTile(g, j * TileMap.tileWidth, scrollY2 * TileMap.tileHeight, j + mapOffsetX + (mapCols - scrollX2), (mapRows2 - 1) + animFrame2);
			}

		}

		for(int col = scrollX2; col < mapCols; col++) {
			for(int pass = 0; pass < 1; pass++) {
				map.drawTile(g, col * TileMap.tileWidth, scrollY2 * TileMap.tileHeight, (col - scrollX2) + mapOffsetX, (mapRows2 - 1) + animFrame2);
			}

		}
		scrollY2++;
		//Wrap around once every buffer row has been redrawn
		if(scrollY2 % mapRows2 == 0) {
			scrollY2 = 0;
		}

		Object cleared = null;
	}

	/**
	 * The reverse of scrollMapHorizontal. The slot index steps back first, wrapping to mapCols -
	 * 1, and then map column mapOffsetX is drawn into it.
	 */
	void scrollColumnBack(int left) {
		mapOffsetX = left;
		scrollX2--;
		if(scrollX2 < 0) {
			scrollX2 = mapCols - 1;
		}
		Graphics g = backdropImage.getGraphics();

		int margin = (mapCols - heroWidth) >> 1;
		int offset = 0;

		for(int j = 0; j < 1; j++) {
			for(int k = 0; k < scrollY2; k++)
				map.drawTile(g, scrollX2 * TileMap.tileWidth, k * TileMap.tileHeight, mapOffsetX, k + animFrame2 + (mapRows2 - scrollY2));

		}

		for(int pass = 0; pass < 1; pass++) {
			for(int row = scrollY2; row < mapRows2; row++) {
				map.drawTile(g, scrollX2 * TileMap.tileWidth, row * TileMap.tileHeight, mapOffsetX, row - scrollY2 + animFrame2);
			}

		}

		Object cleared = null;
	}

	/**
	 * Steps scrollY2 back before drawing, so the new top row lands in the slot just left of the
	 * current origin.
	 */
	void scrollRowBack(int up) {
		animFrame2 = up;
		scrollY2--;
		if(scrollY2 < 0) {
			scrollY2 = mapRows2 - 1;
		}
		Graphics g = backdropImage.getGraphics();

		int offset = 0;

		int margin = (mapRows2 - heroHeight) >> 1;
		for(int j = 0; j < scrollX2; j++) {
			for(int k = 0; k < 1; k++) {
				map.drawTile(g, j * TileMap.tileWidth, scrollY2 * TileMap.tileHeight, j + mapOffsetX + (mapCols - scrollX2), animFrame2);
			}

		}
		for(int col = scrollX2; col < mapCols; col++) {
			for(int pass = 0; pass < 1; pass++) {
				map.drawTile(g, col * TileMap.tileWidth, scrollY2 * TileMap.tileHeight, (col - scrollX2) + mapOffsetX, animFrame2);
			}

		}
		Object cleared = null;
	}

	static void returnToMap() {
		screenState = 2;
	}

	void showDialog(String text, Actor npc, boolean goToSkipText) {
		String s1 = text;
		backImage = null;
		currentUnit = npc;
		// npc must not be null, because its portraitId is read before any check.
		backImage = getSpriteImage(npc.portraitId);
		dialogTimer = -10;
		if(text != null && text.indexOf("\u968f\u673a\u5bf9\u767d") != -1) {
			// Cases 0-4 each give one fixed line in place of the marker text.
			switch(Util.randomInt(random, 5)) {
				case 0: // '\0'
					s1 = "让我来看看你到底多厉害！";
					break;

				case 1: // '\001'
					s1 = "你想从我这里过吗？那是在做梦";
					break;

				case 2: // '\002'
					s1 = "遇到我算你倒霉！";
					break;

				case 3: // '\003'
					s1 = "我今天心情不好，找人打架！";
					break;

				case 4: // '\004'
					s1 = "要想过此路，留下买路财！";
					break;

				default:
					break;
			}
		}
		if(currentUnit != null)
			BattleUnit.setPose((BattleUnit)npc, 3);
		dialogText = s1;
		if(goToSkipText) {
			String stateWithCallback = String.valueOf(String.valueOf(screenState)).concat("@0");
			history.addElement(stateWithCallback);
		}
		battleTurn = 0;
		charIndex2 = 0;
		dialogPages = null;
		//Split the dialog into pages that fit the screen
		int maxWidth = canvas.getWidth() - 14;
		if(dialogPages == null) {
			// The wrap width is twice the usable width minus one glyph. A 176-pixel screen gives
			// 162 * 2 = 324 minus the glyph width.
			dialogPages = Util.wrapText(dialogText, maxWidth * 2 - GameScreen.font.stringWidth("一"), canvas);
			pageIndex = 0;
			Object cleared = null;
			charIndex2 = 0;
			dialogText = null;
		}
		screenState = 3;
	}
}
