import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

 public class   BattleScreen  implements  Screen {

	ItemInfo itemInfo = null;
	static boolean  [] magicFlags;

	 BattleView battleView = null;
	static BattleScreen     instance = null;
	 static GameScreen gameScreen = null;

	public static int      attackMaxMan = 3;
	public static int      allAttackMaxMan = 5;

	Vector  displayList = new Vector();
	Image   itemFrameImage = null;
	int     spacing = 26;
	boolean enabled = true;

	static Sound sound  = null;
	static boolean soundOn = false;

	static boolean startFlag  =  true;
	static int         counter;
	String  message   = null;
	int     offset = 0;

	static boolean paused = false;
	static int     speedScale = 1;

    static long lastRecordTime = 0l;
    int   moveSpeed        = 2 ;

	static int[]   counters = new int[4];
    Grid grid = new Grid();
	Image overlayImage = null;
	Image effectImage = null;
	Image shineImage = null;
	static int progress = 0;
	int	initPlace = 0;
	boolean flagged = false;
	Item    currentItem = null;
	static int textColor = 0xffffff;
	static int state = 0;
	static Vector eventQueue = null;
	static String   title   = null;
	static int  selectedIndex    = -1;
	static int  targetIndex    = -1;
	static int  sourceIndex    = -1;
	static int  lastIndex   = -1;
	static boolean busy = false;
	static String[] options = null;
	static Vector history = null;
	static String  caption      = null;
	boolean confirmed          = false;
	static String[] lines = null;
	int   limit   = 999;
	boolean locked       = false;
	int  scrollX = 0;
	int  scrollY = 0;
	static int dialogPage = 0;
	static int dialogIndex = 0;
	int  delay = 0;
	int  interval = 50;
	boolean  firstFrame = true;
	int  frame = 0;
	boolean shaking = false;
	static boolean showHints = true;
	boolean needsRefresh = true;
	int     menuIndex;
	Vector actionList = new Vector();
	  static   int  tick= 0;
	boolean exiting = false;
	Animation currentAnimation = null;

	int  tileWidth = 16;
	int  tileHeight = 16;

	static Random random = new Random();
	int  limitX  = 10;
	int  limitY = 11;
	static int  minColumn = 8;
	static int  minRow = 9;

	int  startX  = 0;
	int  startY = 0;
	int  endX = 0;
	int  endY = 0;

	static int  direction = 0;

	int  mapX = 10;
	int  mapY = 10;
	int  viewX, viewY;
	int  cursorX,cursorY;
	int  targetX = 0;
	int  targetY = 0;
	int  frameCount = 0;
	int  frameTimer = 0;
	int  animFrame = 0;
	int  maxFrames= 6;
	int  alpha = 0;
	int  blink = 0;
	int  menuX = 0;
	int  menuY = 0;
	int  round = 0;

	static int  sceneId = 0;
	int  cachedId = -99;
	String  suffix = "";
	Image yyImage = null;
	int  effectTimer = 0;
	int  timer = 0;
	static String[]  texts = null;

	static int textIndex = 0;

	int tickCount = 0;

	Actor actor = null;
	static Image headImage = null;

	static Image faceIcon = null;

	Image hoverImage = null;
	static Image upDownImage	 = null;
	static Image upArrowImage	 = null;
	static Image downArrowImage	 = null;

	static Image bgImage  = null;

	Unit units[] = null;

	Image expImage = null;
	Image keyPressImage = null;
	Image colorImage = null;
	Image barImage;

	static Image panelImage  = null;
	Animation box1Animation = null;
	Animation box2Animation  = null;
	static Image lrArrowImage = null;
	Image emotionImage = null;
	Image shopImage = null;
	Image mImage = null;
	Image symbolImage  = null;
	Image questionImage = null;
	Image circleImage = null;
	Image arrowImage = null;
	static Image lcharsImage = null;
	static Image moneyImage  = null;
	Image badgeImage = null;
	static Image cursorImage = null;
	Image glowImage = null;

	boolean showStatus = true;

	/**
	 * These per-attacker arrays take attackMaxMan's value at construction; parseAttackMaxMan
	 * changing it later does not resize them.
	 */
	int[] entryX   = new int[attackMaxMan];

	int[] entryY = new int[attackMaxMan];
	int[] entryState = new int[attackMaxMan];

	int[] portraitIndex = new int[attackMaxMan];
	String[] dialogLines = null;

	boolean alert = false;
	int shopIndex = 0;
	int shopCount = 0;
	int priceMode = 0;
	int shopChoice = 0;
	Image frameImage = null;
	Image weaponIconImage = null;
	static Image letterImage = null;
	Image rainImage = null;
	Image stormImage = null;
	Animation bigAnimation = null;
	Animation smallAnimation = null;
	Image snowImage = null;
	int[][] snowFrames = {{0, 0, 33, 33}, {33, 0, 33, 33}, {66, 0, 21, 21}, {66, 21, 11, 11}, {77, 21, 9, 9}, {87, 0, 17, 17}};

	static Effect[] effects = null;

	static ResultScreen results[] = null;

	Animation hitAnimation = null;
	Animation flashAnimation = null;

	/**
	 * Sized like entryX from attackMaxMan at construction time.
	 */
	Unit backupUnits[] = new Unit[attackMaxMan];
	Unit savedUnits[] =  new Unit[attackMaxMan];

	Unit selectedUnit = null;
	Unit targetUnit = null;
	Unit nextUnit = null;
	Unit lastUnit = null;
	Unit pathUnit = null;
	Unit readyUnit = null;
	Unit enemyUnit = null;

	Vector backEffects = new Vector();
	Vector eventList = new Vector();
	Vector unitList = new Vector();
	Vector battleLog = new Vector();
	Vector reportList  = new Vector();
	Vector drawList = new Vector();
	Vector countList = new Vector();

	int menuCursor = 0;	int menuTop = 0;	int menuCount = 0;
	int charIndex = 0;
	int rowIndex = 0;
	int colIndex = 0;
	int pageCount = 0;
	int count = 0;

	int waitTime = 0;

	int fallHeight = 0;
	int facing = 1;
	int bonus = 0;
	int quota = 0;

	boolean battleOver = false;

	int barX,barY;
	Vector hintList = new Vector();
	int fontHeight = 15;
	static Vector sceneStack = new Vector();

	BattleState battleState = null;
	String [] chatOptions = null;
	CharacterScreen characterScreen = null;
	String [] names= null;
	String [] descriptions= null;

	Unit      savedUnit =  null;
	int       flags[] = null;

	Image portraitImage = null;
	Image iconImage = null;
	Image zEffectImage = null;
	Image cloudImage = null;
	Image lightningImage = null;
	Image roadNameImage = null;

	int idleCount = 0;
	int idleTimer = 0;
	int deadCount = 0;

	Actor savedActors[];
	Actor backupActors[];
	Vector respawnList = new Vector();

	Vector keyList = null;
	Vector comboList = null;
	static Figure callback = null;
	Vector effectQueue = null;
	int aimX = 0;
	int aimY = 0;
	BattleUnit player = null;
	int mapData[][] = null;

	int mapIndex = 0;
	static int turn = 0;
	static int phase = 0;
	static int stageIndex = 0;
	String pendingText = "";
	int mapId = 0;

	Vector memberValues = new Vector();
	Vector memberStats = new Vector();
	Vector memberNames = new Vector();
	Vector activeMembers = new Vector();

	 String logText = "";
	Vector questList = new Vector();
	Vector taskList = new Vector();
	Vector doneList = new Vector();
	 Vector cacheList = new Vector();

	Spark spark = null;
	Vector lineList = null;
	Vector pointList = null;
	 String []labels = null;

	int dragX = 0;
	int dragY = 0;

	int chosenIndex = -1;
	static int chapter = 1;
	int   pickIndex = -1;
	int bonusCount = 0;
	static Vector [] cardLists = new Vector[0];
	static Image tilesImage = null;
	static int [][] tileData = null;

	static Image objectsImage = null;
	static int    [][]objectData = null;

	static boolean demoMode = false;
	static int levelId = 1;

	static int saveSlot = 0;

	static boolean []unlockedSlots = new boolean[5];
	Animation rainAnimation  = null;
	Animation weatherAnimation = null;

	int weatherType = -1;

	Ornament particles[] = null;
	boolean snowing = false;
	boolean hasRecord = false;
	boolean recordLoaded = false;

	Vector storyList = new Vector();
	int cameraX = 0;
	int cameraY = 0;
	int camTargetX = 0;

	int camTargetY = 0;

	static Image enterImage = null;
	boolean entering = false;
	int enterTimer = 0;
	int debugIndex = -1;
	int fadeLevel = 0;
	int fadeStep = 0;
	int fadeTimer = 0;
	Image frames[] = null;
	int frameOrder[] = null;

	   static  String hint       = "";
	String pageLines[] = null;

	int lineIndex = 0;
	int lineCount;
	boolean     scrolling = false;
	int scrollDelay = 120;
	boolean     autoScroll = false;
	static Image borderTop   = null;
	static Image borderBottom   = null;
	static Image borderLeft  = null;
	static Image borderRight   = null;
	static Image cornerImage  = null;
	static Image buttonImage  = null;
	int      boxX, boxY;

	/**
	 * Field initializers run before the constructor body, so gameScreen is read here before the
	 * constructor assigns it; it must already hold a screen when an instance is created.
	 */
	int screenHeight = gameScreen.getHeight();
	String [] wrappedLines = null;
	int textWidth =  gameScreen.getWidth()-10;
	Animation cursorAnimation = null;

	int boxWidth;
	int boxHeight;
	int textX, textY;
	int scrollOffset = 0;

	Animation popupAnimation = null;
	int popupTimer = 0;
	int popupState = 0;
	Ornament[] ornaments = null;
	static String[] choices = null;

	static Animation sharedAnimation = null;

	Image faceImage  = null;

	Image backSideImage = null;

	Image boxImage  = null;

	int boxIndex;
	Image bubbleImage = null;

	int  hitCount = 0;
	int comboCount = 0;
	int maxCombo =0;

    static String  tips[] = null;
    boolean canSkip = true;

    int barMax   = 10;
    int barValue   = 0;
	int barStep = 5;

	int selection;
	int selectionCount;

	boolean confirming =false;
	Vector dropList = new Vector();

	int prices[] = null;

	Image bookshopImage = null;
	Image pharmacyImage = null;
	Image templeImage = null;
	Image storeImage = null;

	static  String  storeItems[] = null;

	static int dialogImageIndex = 1;

	static int speakerIndex = 1;

	 public BattleScreen(GameScreen screen)
     {
         gameScreen = screen;
     }
     /**
      * Only the first call's screen is used; later calls return the existing instance and ignore
      * the argument.
      */
     public static BattleScreen getInstance(GameScreen screen)
     {
         if(instance == null)
    	 {
    	 instance = new BattleScreen(screen);
    	 }
         return instance;
     }

  void clearScene(Figure figure)
     {
    	 if (figure != null) {
				clearCallback(figure);
				// The callback is cleared before advance; particles are dropped whether or not a
				// figure was given.
				advance();
			}
 		particles = null;
 		System.gc();

     }

     void resetParticles(int type, Figure figure) {
		 particles = null;

		 // Types 0 and 1 get twice the default density, e.g. a 240-pixel-wide screen gives 48
		 // particles instead of 24.
		 int num = BattleScreen.gameScreen.getWidth() / 10;

		 switch (type) {
		 case 0:
		  num = BattleScreen.gameScreen.getWidth() * 2 / 10;
		  break;
		 case 1:
		  num = BattleScreen.gameScreen.getWidth() * 2 / 10 ;
		  break;
		 }

		 particles = new Ornament[num];
		 for (int i = 0; i < num; ++i) {
			 particles[i] = new Ornament(gameScreen, type);
			 particles[i].baseX = viewX;
			 particles[i].baseY = viewY;
			 switch (type) {
			 case 0:
			  // Initial type 0 spacing is 20 pixels per index; respawned type 0 particles use 10.
			  particles[i].x = i * 20 + Util.randomInt(random, 5);
			  particles[i].y = - 1 * Util.randomInt(random, 50);
			  particles[i].length = Util.randomInt(random, 10) + 2;
			  particles[i].speed = Util.randomInt( random, 7) + 5;
			 break;
			 case 1:
			  // Type 1 starts half a screen left of the view and spreads right 10 pixels per
			  // particle, e.g. width 240 puts particle 0 near -120 and particle 47 near 350.
			  particles[i].x = gameScreen.getWidth() / 2 * -1 + i * 10 + Util.randomInt( random, 5);
			  particles[i].y = - Util.randomInt(random, 50 );
			  particles[i].length = Util.randomInt( random, 2) + 3;
			  particles[i].speed = Util.randomInt(random, 2) + 2;
			  particles[i].driftDir = (Util.randomInt(random, 2) == 0) ? 1 : -1;
			  particles[i].driftSpeed = Util.randomInt(random, 2) + 2;
			 break;
			 }

		 }
		// The figure's callback is cleared and the scene advanced only after the new particles
		// exist.
		if (figure != null)
		  {
			   clearCallback(figure);
			   advance();
	      }
	}
	void drawParticles(Graphics graphics) {

		if (particles != null) {
			  for (int i = 0; i < particles.length; i++) {

				particles[i].draw(graphics, viewX, viewY);
			 }
		}
	}

	void updateParticles() {
		 if (particles != null) {

			 for (int i = 0; i < particles.length; i++) {

				// particles that left the view are respawned
				if (particles[i].isOutside(viewX, viewY)) {
					 particles[i].baseX = viewX;

					particles[i].baseY = viewY;
					 switch (particles[i].type) {
					 case 0:
					  particles[i].x = i * 10 + Util.randomInt(random, 10);
					  particles[i].y = - Util.randomInt(random, 50);
					  particles[i].length = Util.randomInt( random, 10) + 2;
					  particles[i].speed = Util.randomInt(random, 7) + 5;
					  break;
					 case 1:
					  particles[i].x = gameScreen.getWidth() / 2 * -1 + i * 10 + Util.randomInt(random, 5);
					  particles[i].y = -1 * Util.randomInt(random, 40);
					  particles[i].length = Util.randomInt( random, 2) + 3;
					  particles[i].speed = Util.randomInt(random, 2) + 2;
					  particles[i].driftDir = (Util.randomInt(random, 2) == 0) ? 1 : -1;
					  particles[i].driftSpeed = Util.randomInt(random, 2) + 2;
					  break;
					 }
					}
			 }
		 }
		}

	Vector getCardList(int kind) {
		// cardLists starts as an empty array, so every kind is out of range until it is replaced;
		// resetWorld's loop does nothing until then.
		return cardLists[kind];
	}

    public Animation getRainAnimation() {
		 if (rainAnimation == null) {

		  // Loaded on first use and reused afterwards.
		  rainAnimation = new Animation("/shanguang.ani");
		 }
		 return rainAnimation;
		}
	public void refresh()
     {

     }

      Item createItem(int itemId, int quality)
      {
          int candidates[] = Item.candidates(itemId, quality, this);
          // Null only when the candidate array itself is null; otherwise one candidate is picked
          // at random.
          if(candidates == null)
          {
              return null;
          }
          int itemIndex = candidates[Util.randomInt(random, candidates.length)];
          return new Item(this, itemIndex,
                                Item.infoFor(itemIndex, this));
      }

      static void loadCardImages()
      {
          bgImage  = Util.loadImage(bgImage,"/bg.png");
          downArrowImage = Util.loadImage(downArrowImage,"/downArrow.png");
          upArrowImage  = Util.loadImage(upArrowImage,"/upArrow.png");
          upDownImage = Util.loadImage(upDownImage,"/updown.png");
          lrArrowImage  = Util.loadImage( lrArrowImage,"/lrarrow.png");
          upArrowImage  = Util.loadImage(upArrowImage,"/upArrow.png");
          downArrowImage = Util.loadImage(downArrowImage,"/downArrow.png");
      }

      void loadImages()
      {
          prepareImages();
          yyImage   = Util.loadImage( yyImage, "/yy.png");
	    	barImage = Util.loadImage(barImage, "/b2.png");
	    	shineImage  = Util.loadImage( shineImage, "/shine.png");

	    	keyPressImage = Util.loadImage(keyPressImage, "/keypress.png");

	    	itemFrameImage  = Util.loadImage( itemFrameImage, "/itemframe.png");

	    	 letterImage = Util.loadImage(letterImage, "/letter.png");

	    	 symbolImage  = Util.loadImage(symbolImage, "/fuhao.png");
	    	 emotionImage  = Util.loadImage(emotionImage, "/emotion.png");

	    	updateProgress(5, false);
	    	shopImage  = Util.loadImage(shopImage,"/shop.png");
	    	mImage  = Util.loadImage(mImage,"/m.png");
	    	circleImage  = Util.loadImage(circleImage,"/yuan.png");
	    	questionImage  = Util.loadImage( questionImage,"/wenhao.png");

	    	arrowImage  = Util.loadImage(arrowImage,"/arrow.png");
	    	enterImage  = Util.loadImage(enterImage,"/enter.png");

	    	lcharsImage  = Util.loadImage( lcharsImage, "/lchars.png");

	    	moneyImage   = Util.loadImage( moneyImage, "/money.png");

	    	box1Animation = new Animation("/item/box1.ani");

	    	box2Animation = new Animation("/item/box2.ani");

	    	updateProgress(5, false);

	    	frameImage  = Util.loadImage( frameImage, "/frame.png");
	    	weaponIconImage = Util.loadImage(weaponIconImage, "/item/weaponicon.png");
	    	updateProgress(5, false);

	    	expImage = Util.loadImage(expImage, "/exp.png");

      }

	// each of the following remembers the current scene before switching
	void pushSceneClearPages()
	    {
	    	// Pushes the current scene as "<id>@0", e.g. scene 38 becomes "38@0".
	    	String entry = String.valueOf(String.valueOf(sceneId)).concat("@0");
	    	sceneStack.addElement(entry);
	    	colorImage   = null;
	    	pageLines  = null;
	    	sceneId    = 102;
	    	dialogIndex  = 0;
	    	dialogImageIndex = 1;
	    }

	    void pushSceneToMenu()
	    {
	        String s = String.valueOf(String.valueOf(sceneId)).concat("@0");
	        sceneStack.addElement(s);
	        sceneId = 38;
	        dialogIndex = 0;
	        dialogImageIndex = 1;
	    }

	    void pushBattleScene()
	    {
	        String s = String.valueOf(String.valueOf(sceneId)).concat("@0");
	        sceneStack.addElement(s);
	        // The battle state is built for scene 74 before sceneId changes, and started only
	        // after sceneId is 74.
	        battleState = new BattleState(this, gameScreen, 74);
	        sceneId = 74;
	        battleState.start();
	        dialogImageIndex = 1;
	    }

	    void changeScene(Figure figure, int i)
	    {
            // With a figure, it becomes the callback and nothing is pushed; without one, the
            // current scene is pushed unless it is 74 or 75. battleState is replaced in every
            // case.
            if(figure != null)
            {
                callback = figure;
            } else

            if((figure == null && sceneId != 74)&& sceneId != 75)
            {
                String s = String.valueOf(String.valueOf(sceneId)).concat("@0");
                sceneStack.addElement(s);
            }
            battleState = new BattleState(this, gameScreen, i);
            sceneId = i;
        }

	    void loadGame()
	    {
	    	setStatus(1, 1);
	        String s = gameScreen.readText("/option/init.txt");
	      	GameScreen.debug = parseDebug(s);
	        moveSpeed = parseMoveSpeed(s);
	        // moveSpeed is scaled here and scaled again when passed to the player, e.g. moveSpeed
	        // 2 and speedScale 2 give 4 here and 8 for the player.
	        moveSpeed *= speedScale;

	      	hasRecord = false;

	      	storyList.removeAllElements();
	      	memberValues.removeAllElements();
	      	memberStats.removeAllElements();
	      	logText = "";
	      	eventList.removeAllElements();
	      	activeMembers.removeAllElements();
	      	taskList.removeAllElements();
	      	questList.removeAllElements();
	      	doneList.removeAllElements();

	      	player = new BattleUnit(this,0, 0,0, moveSpeed * speedScale,1,1,2);

	      	// setFlag writes into flags without a null check, so the array must exist before
	      	// anything below calls it.
	      	flags = new int[192];

	      	// The loader runs after the lists above are cleared, so they contain only what it
	      	// adds.
	      	new GameLoader(this, gameScreen).load();
	        cachedId = -99;
	        loadImages();
	         loadMap(mapId,mapX, mapY,player.direction);
	         // Copied after loadMap, so the player's tile is mapX/mapY as they stand once that
	         // call returns.
	         player.tileX = mapX;
	         player.tileY = mapY;
	      	if(hasRecord)
	      		setStatus(1,32);

	           initScene();

	           queueText(pendingText);

	           queueScript("读取完毕",null);

	    }

	    void setFlag(int index)
	    {
	    	// Indices of 192 or more are silently ignored; a negative index still throws
	    	// ArrayIndexOutOfBoundsException.
	    	if(index < 192)
	    	{
	    		flags[index] = 1;
	    	}
	    }

		    void resetWorld()
		    {
		        for(int i = 0; i < cardLists.length; i++)
		        {
		        	cardLists[i].removeAllElements();
		        }

		        player.path = null;
		        player.target = null;
		        cachedId = -99;
		        needsRefresh = false;
		        // resetState runs before flags are replaced with a fresh zeroed array.
		        resetState();

		        flags = null;
		        flags = new int[192];

		        unitList.removeAllElements();
		    	backEffects.removeAllElements();

		    	// Unit 0 is rebuilt at level 2 with skills 0 to 5 each set to 1.
		    	Unit unit = new Unit(this, 0);
	    		Unit.setLevel(unit, 2);
	    		 Unit.setSkill(unit, 0,1);
	    		 Unit.setSkill(unit, 1,1);
	    		 Unit.setSkill(unit, 2,1);
	    		 Unit.setSkill(unit, 3,1);
	    		 Unit.setSkill(unit, 4,1);
	    		 Unit.setSkill(unit, 5,1);
		    	unitList.addElement(unit);

		    }

 	     /**
 	      * Maps up to 0, right to 1, down to 2, left to -1; any other text leaves 0, the same as
 	      * up.
 	      */
 	     int parseInitDir(String s)
 	     {
		 		 int i = s.indexOf("initDir=");
		         // Every key parser here needs the value to end with "\r\n"; a value on a last
		         // line without it makes end -1 and substring throws. If the key is absent, i is
		         // -1 and the search starts at the beginning of the text.
		         int end = s.indexOf("\r\n", i);
		         String s1 = s.substring(s.indexOf("=", i) + 1, end);
		         int dir = 0;

		         if(s1.equals("up"))
		         {
		             dir = 0;
		         } else

		         if(s1.equals("down"))
		         {
		             dir = 2;
		         } else
		         if(s1.equals("left"))
		         {
		             dir = -1;
		         } else
		         if(s1.equals("right"))
		         {
		             dir = 1;
		          }
		         return dir;
       }

	    int[] parseInitPos(String String)
	    {
 	     	int[] pos = new int[2];

	    	int i = String.indexOf("initX=");
	    	int end = String.indexOf("\r\n", i);
	    	// parseInt rejects surrounding spaces or a non-numeric value with
	    	// NumberFormatException.
	    	pos[0]  = Integer.parseInt(String.substring(String.indexOf("=", i) + 1, end));

	    	i = String.indexOf("initY=");
	    	end = String.indexOf("\r\n", i);
	    	pos[1]   = Integer.parseInt(String.substring(String.indexOf("=", i) + 1, end));

	    	return pos;
	    }
	    int parseAllAttackMaxMan(String String)
	    {
 	     	int index = 0;

 	     	int i = String.indexOf("@allAttackMaxMan=");

 	     	index = String.indexOf("=", i);
 	     	int value = Integer.parseInt(String.substring(index + 1,String. indexOf( "\r\n", index)));

 	     	return  value;

	    }

	    int parseAttackMaxMan(String String)
	    {
	     	int index = 0;

	     	int i = String.indexOf("@attackMaxMan=");

	     	index = String.indexOf("=", i);
	     	// Also overwrites the static attackMaxMan as a side effect, not only the return value.
	     	attackMaxMan = Integer.parseInt(String.substring(index + 1,String. indexOf( "\r\n", index)));

	     	return  attackMaxMan;

	    }

	    int parseMaxLevel(String String)
	    {
	     	int index = 0;

	     	int i = String.indexOf("@maxLevel=");
	     	index = String.indexOf("=", i);
	    	return Integer.parseInt(String.substring(index + 1,String. indexOf("\r\n", index)));

	    }
	    int parseInitPlace(String String)
	    {

	     	int index = 0;

	     	int i = String.indexOf("initPlace=");

	     	index = String.indexOf("=", i);
	    	return Integer.parseInt(String.substring(index + 1,String. indexOf( "\r\n", index)));

	    }
	    int parseMoveSpeed(String String)
	    {
	     	int index = 0;
	     	int i = String.indexOf("@moveSpeed=");
	     	index = String.indexOf("=", i);
	    	return Integer.parseInt(String.substring(index + 1,String. indexOf("\r\n",
	    			index)));

	    }
	    int parseInitScene(String String)
	    {
	     	int index = 0;
	     	// The key is matched exactly as spelled, so the init file must use this spelling.
	     	int i = String.indexOf("@initScence=");
	     	index = String.indexOf("=", i);
	    	return Integer.parseInt(String.substring(index + 1,String. indexOf("\r\n", index)));
		    }

	    // rounds a positive value to the nearest multiple of the cell height
	    static int snapY(int value)
	  	{
	  		// For a cell height of 16: 37 gives snapped 32 and rest 5, so 32; 41 has rest 9, so
	  		// 48; a rest of exactly 8 rounds down.
	  		int snapped = value / Grid.cellHeight * Grid.cellHeight;

	  		int rest = value - snapped;

	  		// Negative inputs truncate toward zero and give a rest of zero or less, so they come
	  		// back unchanged, e.g. -5 stays -5.
	  		if(rest > 0)
	  		{
	  			return rest <= Grid.cellHeight/2 ? snapped : snapped + Grid.cellHeight;
	  		}

	  		return value;
	  	}

	    // rounds a positive value to the nearest multiple of the cell width
	  	static int snapX(int value)
	  	{
	  		int snapped = value / Grid.cellWidth * Grid.cellWidth;

	  		int rest = value - snapped;

	  		if(rest > 0)
	  		{
	  			return rest <= Grid.cellWidth/2 ? snapped : snapped + Grid.cellWidth;
	  		}

	  		return value;

	  	}
	    boolean parseDebug(String String)
	    {
	     	int index = 0;

 	     	int i = String.indexOf("isDebug=");

 	     	index = String.indexOf("=", i);
 	     	String s1 = String.substring(index + 1,String. indexOf( "\r\n", index));

 	     	// Only the exact lowercase text "true" turns debug on.
 	     	return s1.equals("true");

 	      }

	public void newGame()
     {

 		setStatus(1, 1);
		// magicFlags gets one slot per MagicData entry; only index 1 starts true, so at least two
		// entries are required.
		magicFlags = new boolean[MagicData.entries.length];
		for (int i = 0; i < magicFlags.length; i++) {
			magicFlags[i] = false;
		}
		 magicFlags[1] = true;

		String s = gameScreen.readText("/option/init.txt");
		GameScreen.debug = parseDebug(s);
 		hasRecord = false;
 		recordLoaded = false;

 		moveSpeed = parseMoveSpeed(s);
 		moveSpeed *= speedScale;

     	for(int i = 0; i < unlockedSlots.length; i++)
     	{
 			unlockedSlots[i] = false;
     	}

		// Only the first slot starts unlocked.
		unlockedSlots[0] = true;

    	cachedId = -99;
    	progress = 0;

    	for(int i = 0; i < counters.length; i++)
    	{
    		counters[i] = 0;
    	}

    	 levelId = 1;
    	 chapter =1;
    	 resetState();

    	 flags = new int[192];

    	 // Same double scaling as in loadGame: the player gets parsed speed times speedScale
    	 // squared.
    	 player  = new BattleUnit(this,mapX, mapY,0, moveSpeed * speedScale,1,1,2);

    	 storyList.removeAllElements();

    	 memberValues.removeAllElements();

    	 Unit  unit =new Unit(this, 97);
         Unit.setLevel(unit, 15);
         Unit.setSkill(unit, 24, 1);

     	// Safe to set here because flags was allocated just above.
     	setFlag(unit.flagIndex);

     	unitList.addElement(unit);

    	 activeMembers.removeAllElements();

		updateProgress(5, false);

    	 memberStats.removeAllElements();

    	 mapId = parseInitScene(s);

    	 initPlace = parseInitPlace(s);

    	 Unit.maxLevel = parseMaxLevel(s);

    	 attackMaxMan = parseAttackMaxMan(s);

    	 allAttackMaxMan = parseAllAttackMaxMan(s);

    	 int place[] = parseInitPos(s);

    	 // The configured start position is snapped to the grid before loadMap uses it.
    	 place[0] = snapX(place[0]);
    	 place[1] = snapY(place[1]);

    	 updateProgress(5, false);

    	 int dir = parseInitDir(s);

    	   loadMap(
        		   mapId,
        		   place[0],
        		   place[1],
        		   dir);

    	   player.tileX = mapX;
        	player.tileY = mapY;

         loadImages();
         updateProgress(5,true);

         initScene();

         // Five copies of item 9 are added after initScene.
         for(int i = 0; i < 5; i++)
         {
        	 addItem(new Item(this, 9, Item.infoFor(9, this)));
         }

         queueText(pendingText);

     }

	    void playSound()
	    {

	    	// sound must be non-null whenever soundOn is true.
	    	if(soundOn)
	    	{
	    			sound.play(0);
	     	}
	    }

	    void prepareScene(int index)
	    {
	    	if(cacheList == null)
	    	{
	    		cacheList = new Vector();
	    	}
	    	else
	    	{
	    		cacheList.removeAllElements();
	    	}

	    	 if(savedActors != null)
	    	 {
		    	 // Entries are nulled before the array is dropped, then rebuilt from the player.
		    	 for( int i = 0; i < savedActors.length;i++)
		    	 {
		    		savedActors[i] = null;
		    	 }
	    	 }
	    	savedActors = null;
	    	savedActors = collectActors(savedActors, player, true);
	    	backupActors = null;
	    	respawnList.removeAllElements();

	    	player.path = null;
	    	player.follower = null;
	    	// select runs before apply for the same index.
	    	getItemInfo().select(index);
	    	getItemInfo().apply(index);

	    	// The cache is released before gc so its images can be reclaimed.
	    	releaseCache();
	 		System.gc();

	    }
}
