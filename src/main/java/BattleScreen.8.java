import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen implements Screen {

	static BattleScreen  instance        = null;
	static GameScreen    canvas          = null;
	Vector               evolveQueue     = new Vector();                 // 待进化卡牌队列
	static Sound         displayState    = null;
	String               label           = null;
	Grid                 map             = new Grid();
	Image                eImage          = null;
	Image                backdropImage   = null;
	boolean              dirty           = false;
	static String        currentChoices[] = null;
	static Vector        cache           = null;
	static String        currentText     = null;
	static String        currentTextLines[] = null;
	boolean              paused          = false;                         // 为 true 时地图随机抖动
	int                  pointerX        = 0;
	int                  pointerY        = 0;
	int                  kind;
	boolean              animationReady  = false;
	Animation            mainAnimation;
	int                  tileSize        = 16;                            // 地块大小
	static Random        random          = new Random();
	int                  viewColumns     = 10;
	int                  viewRows        = 11;
	static int           fieldColumns    = 8;
	static int           fieldRows       = 9;
	int                  mapOffsetX      = 0;                             // 地图横向偏移
	int                  mapOffsetY      = 0;                             // 地图纵向偏移
	static int           frameCount      = 0;                             // 帧数计数
	int                  scrollColumns;
	int                  scrollRows;
	int                  shakeLevel      = 0;
	int                  shakeTicks      = 0;
	int                  pendingValue;
	static int           state           = 0;
	/**
	 * -99 means no action is pending.
	 */
	int                  pendingAction   = -99;
	Image                arrowImage      = null;
	Image                gameOverImage   = null;
	Image                panelImage      = null;
	Image                borderImage     = null;
	Image                iconImage       = null;
	Animation            primarySparkAnim   = null;
	Animation            secondarySparkAnim = null;
	Image                menuImage       = null;
	Image                burnImage       = null;
	Image                flameImage      = null;
	Image                heartImage      = null;
	Image                starImage       = null;
	Image                bombImage       = null;
	Image                portraitImage   = null;
	static Image         hudImage        = null;
	static Image         markerImage     = null;
	String[]             messageLines    = null;
	Animation            effectAnim      = null;
	static Chapter[]     chapters        = null;
	Unit                 currentCard;
	Unit                 currentCard2;
	Vector               moveList        = new Vector();
	Vector               attackList      = new Vector();
	Vector               effectList      = new Vector();
	Vector               triggerList     = new Vector();
	static Vector        stateStack      = new Vector();
	CharacterScreen      characterScreen = null;
	int[]                tagValues       = null;
	int                  idleTicks       = 0;
	int                  stepCount       = 0;
	Actor[]              sceneActors;
	Actor[]              animatedActors;
	Vector               markerList      = new Vector();
	Vector               dialogs         = null;
	Vector               currentList     = null;
	static Figure        activeUnit      = null;
	Vector               pendingFigures  = null;
	int                  pathIndex       = 0;                             // 对话执行位置
	BattleUnit           mapData         = null;
	int[][]              grid            = null;                          // 存储地图信息
	static int           growth          = 0;
	static int           growthMode      = 0;
	String               statusText      = "";
	int                  currentPlayer   = 0;
	Vector               eventLog        = new Vector();
	Vector               eventHistory    = new Vector();
	Vector               pendingRewards  = new Vector();
	Vector               pendingDrops    = new Vector();
	String               centerText      = "";                            // 地图中间的文字
	Vector               rewardQueue     = new Vector();
	Vector               dropQueue       = new Vector();
	Vector               noticeQueue     = new Vector();
	Vector               sparks          = new Vector();
	Vector               interactionResults = null;
	Vector               linkRecords     = null;
	String[]             options         = null;
	int                  evolveTicks     = 0;
	static int           stepSize        = 1;
	static Vector[]      layers          = new Vector[0];
	int                  triggerValue    = -1;
	boolean              locked          = false;
	boolean              reducedEncounters = false;
	int                  triggerThreshold = 120;
	boolean              evolvePrompted  = false;
	/**
	 * canvas is static, so reading it through a null-typed cast dereferences nothing. The credits
	 * start one screen height down, so canvas must already be set when this object is built.
	 */
	int                  creditsY        = ((BattleScreen) (null)).canvas.getHeight(); // 文字起始位置
	String[]             creditsLines    = null;
	int                  scrollStep;
	int                  bgX             = 0;                             // 背景移动距离
	Animation            bgAnim;
	int                  bgAction        = 0;
	int                  bgFrame         = 0;
	Drifter[]            drifters        = null;
	Image                bgImage         = null;
	int                  counter         = 0;
	int                  columnCap       = 5;
	Vector               maxedOut        = new Vector();

	/**
	 * 合并两个 Actor数组
	 */
	Actor[] mergeActors(Actor[] las, Actor[] las2) {
		// When one side is null the other array itself is returned, not a new array.
		if (las == null && las2 == null)
			return null;
		if (las == null)
			return las2;
		if (las2 == null)
			return las;
		Actor las3[] = new Actor[las.length + las2.length];
		for (int j = 0; j < las.length; j++) {
			las3[j] = las[j];
		}
		// The second array's elements follow the first's, so the order of both inputs is kept.
		for (int j = las.length; j < las2.length + las.length; j++) {
			las3[j] = las2[j - las.length];
		}
		return las3;
	}

	void drawActors(Graphics graphics) {
		// These values centre the field on the screen. For example, 8 columns of 30 px on a 176 px
		// screen give (240 - 176) / 2 = 32. A field smaller than the screen gives a negative
		// value.
		int extra1 = (fieldColumns * Grid.tileWidth - canvas.getWidth()) / 2;
		int extra2 = (fieldRows * Grid.tileHeight - canvas.getHeight()) / 2;

		if (sparks != null) {
			int len = sparks.size();
			for (int i = 0; i < len; i++) {
				Spark spark3 = (Spark) sparks.elementAt(i);
				int v1 = spark3.x;
				int v2 = spark3.y;

				// 只画屏幕内可见的
				if (v1 + 16 > instance.scrollX + extra1
						&& v1 < instance.scrollX + extra1 + canvas.getWidth()
						&& v2 + 16 > instance.scrollY + extra2
						&& v2 < instance.scrollY + extra2 + canvas.getHeight()) {
					if (spark3.kind == 0 || spark3.kind == 1)
						Animation.draw(primarySparkAnim, graphics, v1 - instance.scrollX - extra1,
								v2 - instance.scrollY - extra2 + 8, 0,
								frameCount / 4 % primarySparkAnim.frames[0].length, false);
					else
						Animation.draw(secondarySparkAnim, graphics, v1 - instance.scrollX - extra1,
								v2 - instance.scrollY - extra2 + 8, 0,
								frameCount / 4 % secondarySparkAnim.frames[0].length, false);
				}
			}
		}
		if (GameScreen.initialized) {
			int lens = markerList.size();
			Marker point;
			for (int i = 0; i < lens; i++) {
				point = (Marker) markerList.elementAt(i);
				graphics.setColor(0, 0, 255);
				graphics.drawRect(point.x - instance.scrollX - extra1,
						point.y - instance.scrollY - extra2, point.width, point.height);
			}
		}

		if (sceneActors != null) {
			// Drawing in ascending y puts actors lower on the screen on top of those above them.
			Actor[] actors = sortByY(sceneActors);
			for (int i = 0; i < actors.length; i++) {
				Actor actor = actors[i];
				if (hasSelectedId(actor.id) || hasPairKey(actor.id, currentPlayer))
					continue;
				int lx = actor.x;// 实际绘制x
				int ly = actor.y;// 实际绘制y
				Animation lanim = spriteOf(actor);
				if (lanim == null) {
					continue;
				}

				Animation.prepare(lanim, actor.action, actor.frame);
				int offsets[] = Animation.frameSize(lanim, actor.action, actor.frame);
				// frameSize values are used as extents on both sides of the anchor point to skip
				// actors fully off screen.
				if (!(lx + offsets[0] > instance.scrollX + extra1
						&& lx - offsets[0] < instance.scrollX + extra1 + canvas.getWidth()
						&& ly + offsets[1] > instance.scrollY + extra2
						&& ly - offsets[1] < instance.scrollY + extra2 + canvas.getHeight())) {
					continue;
				}
				int mox = 0;
				int moy = 0;
				// Only actors with ids above 100 move with the shake offset from drawBackground2.
				if (actor.id > 100) {
					mox = pointerX;
					moy = pointerY;
				}
				if (actor.type == 10) {
					if (actor.starFrame == -1)
						actor.starFrame = 0;
					Animation.draw(getStarAnim(), graphics, lx - instance.scrollX - extra1 + mox,
							ly - instance.scrollY - extra2 + moy, 0,
							actor.starFrame, false);
				} else if (actor.visible) {
					graphics.drawImage(arrowImage, lx - instance.scrollX - extra1 + mox
							- 10, ly - instance.scrollY - extra2 + moy - 4, 0);

					Animation.draw(lanim, graphics, lx
							- instance.scrollX - extra1 + mox, ly - instance.scrollY
							- extra2 + moy, actor.action, actor.frame,
							Util.isFlipped(actor.facing));
				}

				if (actor.visible) {
					Vector contents = finishTurn(actor.slot);
					if (contents != null) {
						// Element 3 must hold a numeric string, otherwise parseInt throws
						// NumberFormatException.
						int status = Integer.parseInt((String) contents.elementAt(3));
						if (status > 0) {

							int offsets1[] = Animation.frameSize(lanim, actor.action, actor.frame);
							// The margins are wider than in the cull above so an icon above a
							// sprite near the edge still shows.
							if (actor.x + offsets1[0] + 10 > instance.scrollX + extra1
									&& actor.x - offsets1[0] - 10 < instance.scrollX
											+ extra1 + canvas.getWidth()
									&& actor.y + offsets1[1] + 16 > instance.scrollY + extra2
									&& actor.y - offsets1[1] - 16 < instance.scrollY
											+ extra2 + canvas.getHeight()) {

								// 在头顶画状态图标
								int value1 = 0;
								// Statuses 5 and 6 use the heart strip and 10 and 11 the star
								// strip. Frame 0 is for 5 and 10, frame 1 for 6 and 11.
								if (status == 5 || status == 6
										|| status == 10 || status == 11) {
									if (status == 5 || status == 10) {
										value1 = 0;
									} else if (status == 6 || status == 11) {
										value1 = 1;
									}
									Util.drawFrame(canvas, graphics,
											status == 5 || status == 6 ? heartImage : starImage,
											lx - 5 - instance.scrollX - extra1,
											ly - (offsets1[1] > 40 ? 40 : offsets1[1])
													- 16 - instance.scrollY - extra2
													- frameCount / 3 % 2, 10, 16, value1);
								} else if (status == 8) {
									graphics.drawImage(burnImage,
											lx - 5 - instance.scrollX - extra1,
											ly - (offsets1[1] > 40 ? 40 : offsets1[1])
													- 16 - instance.scrollY - extra2
													- frameCount / 3 % 2, 0);
								} else if (status == 9) {
									graphics.drawImage(flameImage,
											lx - 8 - instance.scrollX - extra1,
											ly - (offsets1[1] > 40 ? 40 : offsets1[1])
													- 16 - instance.scrollY - extra2
													- frameCount / 3 % 2, 0);
								} else if (status == 12) {
									graphics.drawImage(bombImage,
											lx - 8 - instance.scrollX - extra1,
											ly - (offsets1[1] > 40 ? 40 : offsets1[1])
													- 16 - instance.scrollY - extra2
													- frameCount / 3 % 2, 0);
								}
							}
						}
					}

					// This cast throws ClassCastException unless every visible scene actor here is
					// a BattleUnit.
					drawUnitIcon(graphics, (BattleUnit) (actor), lx + mox
							- instance.scrollX - extra1 - 8, ly
							+ moy - instance.scrollY - extra2
							- Animation.frameSize(lanim, actor.action, actor.frame)[1] - 5);
				}
			}
		}

	}

	Animation spriteOf(Actor actor) {
		return getItem(spriteValue(actor.id)).sprite;
	}

	/**
	 * 按 y 坐标由小到大排序
	 */
	Actor[] sortByY(Actor las[]) {
		// An empty input gives an empty array.
		if (las == null)
			return las;
		Vector v = new Vector();
		for (int i = 0; i < las.length; i++) {
			Actor las2 = las[i];
			int le = v.size();
			boolean flag = false;
			for (int j = 0; j < le; j++) {
				Actor las3 = (Actor) v.elementAt(j);
				// Each actor is inserted before the first one with an equal or greater y. Ties
				// therefore come out in reverse input order. The cost is quadratic in the actor
				// count.
				if (las2.y <= las3.y) {
					v.insertElementAt(las2, j);
					flag = true;
					break;
				}
			}
			if (!flag)
				v.addElement(las2);
		}
		Actor las4[] = new Actor[v.size()];
		v.copyInto(las4);

		return las4;
	}

	Vector sortVectorByY(Vector v) {
		Vector v2 = new Vector();
		int v_size = v.size();
		for (int i = 0; i < v_size; i++) {
			Actor las2 = (Actor) v.elementAt(i);
			int le = v2.size();
			boolean flag = false;
			for (int j = 0; j < le; j++) {
				Actor las3 = (Actor) v2.elementAt(j);
				if (las2.y <= las3.y) {
					v2.insertElementAt(las2, j);
					flag = true;
					break;
				}
			}
			if (!flag)
				v2.addElement(las2);
		}
		return v2;
	}

	void drawBackground2(Graphics graphics) {
		int ox = 0;
		int oy = 0;
		// The map is centred only along an axis where it fits. Otherwise the previous offset is
		// kept.
		if (map.columns * Grid.tileWidth <= canvas.getWidth())
			mapOffsetX = (canvas.getWidth() - map.columns * Grid.tileWidth) >> 1;
		if (map.rows * Grid.tileHeight <= canvas.getHeight())
			mapOffsetY = (canvas.getHeight() - map.rows * Grid.tileHeight) >> 1;

		if (paused) {
			// While paused, each call picks a new random sign and magnitude, so the map jitters
			// every frame. The same offset is stored in pointerX/pointerY for actors.
			pointerX = ((Util.randomInt(random, 2) == 0 ? 1 : -1) * Util.randomInt(random, 3));
			pointerY = ((Util.randomInt(random, 2) == 0 ? 1 : -1) * Util.randomInt(random, 3));
			ox = pointerX;
			oy = pointerY;
		}
		if (scrollColumns == 0 && scrollRows == 0) {
			graphics.drawImage(backdropImage, mapOffsetX + ox, mapOffsetY + oy, 0);
		} else if (scrollColumns != 0 && scrollRows == 0) { // 左移
			drawClipped(graphics, backdropImage, mapOffsetX + ox, mapOffsetY + oy,
					scrollColumns * Grid.tileWidth, 0, (viewColumns - scrollColumns) * Grid.tileWidth,
					viewRows * Grid.tileHeight);
			drawClipped(graphics, backdropImage, mapOffsetX + ox + (viewColumns - scrollColumns)
					* Grid.tileWidth, mapOffsetY + oy, 0, 0, scrollColumns * Grid.tileWidth,
					viewRows * Grid.tileHeight);
		} else if (scrollColumns == 0 && scrollRows != 0) {
			drawClipped(graphics, backdropImage, mapOffsetX + ox, mapOffsetY + oy, 0,
					scrollRows * Grid.tileHeight, viewColumns * Grid.tileWidth,
					(viewRows - scrollRows) * Grid.tileHeight);
			drawClipped(graphics, backdropImage, mapOffsetX + ox, mapOffsetY + oy
					+ (viewRows - scrollRows) * Grid.tileHeight, 0, 0, viewColumns * Grid.tileWidth,
					scrollRows * Grid.tileHeight);
		} else {
			drawClipped(graphics, backdropImage, mapOffsetX + ox, mapOffsetY + oy,
					scrollColumns * Grid.tileWidth, scrollRows * Grid.tileHeight,
					(viewColumns - scrollColumns) * Grid.tileWidth,
					(viewRows - scrollRows) * Grid.tileHeight);
			drawClipped(graphics, backdropImage, mapOffsetX + ox, mapOffsetY + oy
					+ (viewRows - scrollRows) * Grid.tileHeight, scrollColumns * Grid.tileWidth, 0,
					(viewColumns - scrollColumns) * Grid.tileWidth, scrollRows * Grid.tileHeight);
			drawClipped(graphics, backdropImage, mapOffsetX + ox + (viewColumns - scrollColumns)
					* Grid.tileWidth, mapOffsetY + oy, 0, scrollRows * Grid.tileHeight,
					scrollColumns * Grid.tileWidth, (viewRows - scrollRows) * Grid.tileHeight);
			drawClipped(graphics, backdropImage, mapOffsetX + ox + (viewColumns - scrollColumns)
					* Grid.tileWidth, mapOffsetY + oy + (viewRows - scrollRows) * Grid.tileHeight,
					0, 0, scrollColumns * Grid.tileWidth, scrollRows * Grid.tileHeight);
		}
	}

	/**
	 * 画截取过的Image
	 */
	public static void drawClipped(Graphics g, Image image, int dx, int dy,
			int sx, int sy, int sw, int sh) {
		g.setClip(dx, dy, sw, sh);
		g.drawImage(image, dx - sx, dy - sy, 0);
		// The clip is reset to the whole canvas, not to whatever clip the caller had set.
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
	}

	/**
	 * 清除地图和地区背景图片
	 */
	public void clearCaches() {
		map.clear();
		backdropImage = null;
		currentChoices = null;
		cache = null;
		currentText = null;
		currentTextLines = null;
		gameOverImage = null;
	}

	void freeSprites() {
		// chapters must be non-null here, and so must the sprite release targets.
		for (int ui = 0; ui < chapters.length; ui++) {
			if (chapters[ui].sprite != null) {
				Animation.release(chapters[ui].sprite);
			}
			chapters[ui].sprite = null;
		}
		System.gc();
	}

	/**
	 * 释放战斗数据
	 */
	public void reset() {
		if (SceneManager.running != null)
			SceneManager.running.release();
		SceneManager.running = null;
		map.clear();
		backdropImage = null;

		currentChoices = null;
		cache = null;

		currentText = null;
		currentTextLines = null;
		eImage = null;

		panelImage = null;
		borderImage = null;
		iconImage = null;
		Animation.release(primarySparkAnim);
		primarySparkAnim = null;
		Animation.release(secondarySparkAnim);
		secondarySparkAnim = null;
		menuImage = null;
		hudImage = null;
		markerImage = null;
		// Static fields such as stateStack, hudImage and activeUnit are shared, so this also
		// clears them for any other instance.
		stateStack.removeAllElements();
		// 处理人物信息
		sceneActors = null;
		animatedActors = null;

		if (markerList != null) {
			markerList.removeAllElements();
		}
		if (dialogs != null) {
			dialogs.removeAllElements();
		}
		currentList = null;

		activeUnit = null;

		pendingFigures = null;

		attackList.removeAllElements();
		moveList.removeAllElements();
		effectList.removeAllElements();

		mapData = null;
		if (sparks != null) {
			sparks.removeAllElements();
		}
		freeSprites();

		grid = null;

		statusText = "";
		if (eventLog != null) {
			eventLog.removeAllElements();
		}
		if (eventHistory != null) {
			eventHistory.removeAllElements();
		}
		if (pendingRewards != null) {
			pendingRewards.removeAllElements();
		}
		if (rewardQueue != null) {
			rewardQueue.removeAllElements();
		}
		if (dropQueue != null) {
			dropQueue.removeAllElements();
		}
		if (noticeQueue != null) {
			noticeQueue.removeAllElements();
		}
		if (pendingDrops != null) {
			pendingDrops.removeAllElements();
		}

		centerText = "";
		interactionResults = null;
		linkRecords = null;
		options = null;

		// Every entry of layers must be non-null or this loop throws.
		for (int ui2 = 0; ui2 < layers.length; ui2++) {
			layers[ui2].removeAllElements();
		}
	}

	public void onIdle() {
	}

	void beginCountdown() {
		// The current state is saved in kind before switching to the countdown state 33.
		kind = state;
		stepCount = 0;
		idleTicks = 0;
		state = 33;
	}

	void applyPending() {
		if (pendingAction != -99)
			dispatchAction(pendingAction);
	}

	void onPause() {
	}

	boolean advance() {
		// The first call only loads a path and reports progress without running it.
		if (currentList == null) {
			currentList = nextPath();
			return true;
		}
		if (allFinished(currentList)) {
			if (dialogs != null && pathIndex < dialogs.size()) {
				currentList = null;
				currentList = nextPath();
				runPathSteps(currentList);

				return true;
			} else {
				dialogs = null;
				currentList = null;
				popState();
				return true;
			}
		} else {

			return false;
		}
	}

	boolean allFinished(Vector v) { // 用于判断执行路径状态
		// A null list counts as unfinished. An empty list counts as finished.
		if (v == null) {
			return false;
		}
		int vsize = v.size();
		boolean b_inner = true;
		for (int i = 0; i < vsize; i++) {
			if (((Figure) v.elementAt(i)).moving) {
				b_inner = false;
			}
		}
		return b_inner;
	}

	/**
	 * 滚动文字向左移动一位
	 */
	void updateTicker(GameScreen screen) {
		GameScreen.lastInput--;
		// Once the text has moved fully off the left edge, it re-enters from the right screen
		// edge.
		if (GameScreen.lastInput < -1
				* GameScreen.font.stringWidth(GameScreen.separator))
			GameScreen.lastInput = screen.getWidth();
	}

	/**
	 * 画顶部的滚动文字
	 */
	void drawTicker(Graphics graphics) {
		int c = graphics.getColor();
		graphics.setColor(255, 255, 255);
		drawOutlinedText(graphics, GameScreen.separator, GameScreen.lastInput, 4, 0xffffff, 0);
		graphics.setColor(c);
	}

	void maybeTrigger() {
		if (triggerList == null)
			return;
		if (triggerList.size() <= 0) {
			return;
		}

		// Only after triggerThreshold idle ticks does each call roll for a countdown.
		// reducedEncounters widens the roll from 13 to 26 values, making the zero hit rarer.
		if (idleTicks >= triggerThreshold) {
			int addo = 13;
			if (reducedEncounters) {
				addo = 26;
			}
			if (Util.randomInt(random, addo) == 0) {
				beginCountdown();
			}
		}
	}

	boolean tryEvolve() {
		// Evolution prompts only appear in state 2, one card per call. The card leaves the queue
		// before the prompt, so declining does not keep it queued.
		if (state != 2)
			return false;
		int ssize = evolveQueue.size();
		String strs = "";
		currentCard = null;
		if (ssize > 0) {

			Unit charact = (Unit) evolveQueue.elementAt(0);
			evolveQueue.removeElementAt(0);
			int newLevel = charact.stage + 1;

			evolvePrompted = true;
			currentCard = charact;
			strs = "《" + cardLabel(charact, true) + "》 已经可以进化为 《"
					+ Unit.stageName(newLevel, this) + "》 是否现在进化？如果选择否，系统会在下次升级时再进行进化提示！";
			enterScene(strs);
			return true;
		}
		return false;
	}

	void processEvolveDialog() {
		if (state != 2)
			return;
		// Only one level-cap notice is shown per call.
		if (maxedOut.size() > 0) {
			Unit charact = (Unit) maxedOut.elementAt(0);
			(new GameShopMenu()).showLevelCapReached(this, charact);
			maxedOut.removeElementAt(0);
		}
	}

	void scrollText() {
		creditsY -= 2;
		int fh = GameScreen.font.getHeight();
		// The credits end once the last line has scrolled past the top. With 10 lines and a font
		// height of 12 this happens when creditsY drops below -120, at 2 px per call.
		if (creditsY < -1 * creditsLines.length * fh) {
			returnToMap();
		}
	}

	void updateAnimations() {
		if (animatedActors != null) {
			for (int i = 0; i < animatedActors.length; i++) {
				Animation lanim = spriteOf(animatedActors[i]);
				// When the frame passes the action's last frame, playback moves to the next action
				// and wraps to action 0 after the last.
				animatedActors[i].frame++;
				if (animatedActors[i].frame >= Animation.frameCount(lanim, animatedActors[i].action)) {
					animatedActors[i].frame = 0;
					animatedActors[i].action++;
					if (animatedActors[i].action >= Animation.actionCount(lanim)) {
						animatedActors[i].action = 0; // 归0
					}
				}
			}
		}
	}

	void growSmall() {
		growth += 2;
		if (growth > 30) {
			proceedToNext();
		}
	}

	void growLarge() {
		growth += 10;
		// The growth value is clamped to half the canvas width.
		if (growth > canvas.getWidth() / 2) {
			growth = canvas.getWidth() / 2;
			proceedToNext();
		}
	}

	void growMedium() {
		growth += 2;
		if (growth > 20) {
			proceedToNext();
		}
	}

	void updateGrowth() {
		switch (growthMode) {
		case 0:
		case 1:
			growSmall();
			break;
		case 2:
			growMedium();
			break;
		case 3:
			growLarge();
			break;
		default:
		}

	}

	void updateScroll() {
		// On a 240 px wide canvas this is 12 px per tick.
		int canw = canvas.getWidth() / 20;// 背景移动速度
		bgFrame++;
		if (bgFrame >= Animation.frameCount(bgAnim, 0)) {
			bgFrame = 0;
		}
		// While the background is still left of its own frame width it enters at 7 px per tick.
		// The scene ends once it passes the right edge.
		if (bgX < -1 * Animation.frameSize(bgAnim, bgAction, bgFrame)[0]) {
			bgX += 7;
		} else {
			bgX += canw;
			if (bgX > canvas.getWidth()) {
				endScene();
			} else if (drifters != null) {
				for (int z = 0; z < drifters.length; z++) {

					// 移出屏幕的重新从右边进入
					if (drifters[z].isOffScreen()) {
						// Drifters that left the screen re-enter at the right with a random height
						// and speed.
						drifters[z].x = canvas.getWidth();
						drifters[z].y = Util.randomInt(random, 10) + 30;
						drifters[z].speed = Util.randomInt(random, 10) + 15;
					}

				}
			}
		}
	}

	void beginEvolution(Unit currentCard) {
		// The "state@0" entry lets popState return to the state that was active before the
		// evolution.
		stateStack.addElement(String.valueOf(state) + "@0");
		this.currentCard = currentCard;
		evolveTicks = 0;
		state = 36;
	}

	void finishEvolution() {
		evolveTicks++;
		// Evolution completes on the 100th call.
		if (evolveTicks > 99) {
			Unit.resetStats();
			popState();
			currentCard.stage++;
			setUnitLevel(currentCard.stage);
			currentCard.evolutionCount++;
			currentCard.level = 1;
			currentCard.experience = 0;
			currentCard.nextLevelExp = computeUnitPower(
					currentCard, currentCard.level);

			// Each call grants one point more than the amount still needed for the next level,
			// repeated ten times. Level and experience are then reset to 1 and 0.
			for (int evo_i = 0; evo_i < 10; evo_i++) {
				gainExperience(currentCard, currentCard.nextLevelExp
						- currentCard.experience + 1, false);
			}
			currentCard.level = 1;
			currentCard.experience = 0;
			currentCard.nextLevelExp = computeUnitPower(
					currentCard, currentCard.level);
			Unit.refreshStats(currentCard);
			currentCard = null;
			popState();
			queueScript("已经进化，能力大幅提升！", null);

		}
	}

}
