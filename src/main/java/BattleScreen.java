import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

 public class   BattleScreen  implements  Screen {
	static boolean  [] magicFlags;

	 BattleView battleView = null;
	static BattleScreen     instance = null;
	 static GameScreen canvas = null;

	public static int      attackMaxMan = 3;
	public static int      allAttackMaxMan = 5;

	Vector  displayList = new Vector();
	Image   itemFrameImage = null;
	// The shared item icon sheet (Item.defaultImagePath), loaded by Item.getImage.
	static Image itemImage = null;
	int     spacing = 26;
	boolean enabled = true;

	static Sound sound  = null;
	static boolean soundOn = false;

	static boolean startFlag  =  true;
	int     offset = 0;

	static boolean mapShaking = false;
	static int     speedScale = 1;

    static long lastRecordTime = 0l;
    int   moveSpeed        = 2 ;

	static int[]   counters = new int[4];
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
	static int  flashFrame    = -1;
	static int  sourceIndex    = -1;
	static int  lastIndex   = -1;
	static boolean busy = false;
	static String[] options = null;
	static String  caption      = null;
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

	int  viewX, viewY;
	int  cursorX,cursorY;
	int  targetX = 0;
	int  animationY = 0;
	int  frameTimer = 0;
	int  maxFrames= 6;
	int  alpha = 0;
	int  blink = 0;
	int  menuX = 0;
	int  menuY = 0;
	int  round = 0;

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
	static Image upArrowImage	 = null;
	static Image downArrowImage	 = null;

	static Image bgImage  = null;

	Image barImage;

	static Image panelImage  = null;
	Image shopImage = null;
	Image mImage = null;
	Image questionImage = null;
	Image circleImage = null;
	Image arrowImage = null;
	static Image moneyImage  = null;
	static Image centerImage = null;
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
	Image weaponIconImage = null;
	Image rainImage = null;
	Image stormImage = null;
	Animation bigAnimation = null;
	Animation smallAnimation = null;
	Image snowImage = null;
	int[][] effectRects = {{0, 0, 33, 33}, {33, 0, 33, 33}, {66, 0, 21, 21}, {66, 21, 11, 11}, {77, 21, 9, 9}, {87, 0, 17, 17}};

	static ResultScreen results[] = null;

	Animation hitAnimation = null;
	Animation flashAnimation = null;

	/**
	 * Sized like entryX from attackMaxMan at construction time.
	 */
	Combatant backupUnits[] = new Combatant[attackMaxMan];
	Combatant savedUnits[] =  new Combatant[attackMaxMan];

	Combatant selectedUnit = null;
	Combatant targetUnit = null;
	Combatant nextUnit = null;
	Combatant lastUnit = null;
	Combatant pathUnit = null;
	Combatant readyUnit = null;
	Combatant enemyUnit = null;

	Vector backEffects = new Vector();
	Vector eventList = new Vector();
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

	String [] chatOptions = null;
	String [] names= null;
	String [] descriptions= null;

	Combatant      savedUnit =  null;
	int       seenSpecies[] = null;

	Image battleBackdrop = null;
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
	int aimX = 0;
	int aimY = 0;

	int mapIndex = 0;
	static int turn = 0;
	static int phase = 0;
	static int stageIndex = 0;
	String pendingText = "";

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
	static Vector [] bag = new Vector[0];
	static Image tilesImage = null;
	static int [][] tileData = null;

	static Image objectsImage = null;
	static int    [][]objectData = null;

	static boolean demoMode = false;
	static int levelId = 1;

	static int saveSlot = 0;

	static boolean []unlockedSlots = new boolean[5];
	Animation sparkleAnimation  = null;
	Animation weatherAnimation = null;

	int weatherType = -1;

	Ornament particles[] = null;
	boolean snowing = false;
	boolean hasRecord = false;
	boolean recordLoaded = false;

	Vector storyList = new Vector();
	int cameraX = 0;
	int cameraCenterY = 0;
	int camTargetX = 0;

	int camTargetY = 0;

	static Image enterImage = null;
	boolean entering = false;
	int enterTimer = 0;
	int debugIndex = -1;
	int fadeLevel = 0;
	int fadeStep = 0;
	int fadeTimer = 0;
	int frameOrder[] = null;

	   static  String hint       = "";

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
	 * Field initializers run before the constructor body, so canvas is read here before the
	 * constructor assigns it; getInstance sets it first.
	 */
	int screenHeight = canvas.getHeight();
	String [] wrappedLines = null;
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


	static int speakerIndex = 1;

	 public BattleScreen(GameScreen screen)
     {
         canvas = screen;
     }
     /**
      * Only the first call's screen is used; later calls return the existing instance and ignore
      * the argument.
      */
     public static BattleScreen getInstance(GameScreen screen)
     {
         if(instance == null)
    	 {
    	 canvas = screen;
    	 instance = new BattleScreen(screen);
    	 }
         return instance;
     }

  void clearParticles(Figure figure)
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
		 int num = BattleScreen.canvas.getWidth() / 10;

		 switch (type) {
		 case 0:
		  num = BattleScreen.canvas.getWidth() * 2 / 10;
		  break;
		 case 1:
		  num = BattleScreen.canvas.getWidth() * 2 / 10 ;
		  break;
		 }

		 particles = new Ornament[num];
		 for (int i = 0; i < num; ++i) {
			 particles[i] = new Ornament(canvas, type);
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
			  particles[i].x = canvas.getWidth() / 2 * -1 + i * 10 + Util.randomInt( random, 5);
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
					  particles[i].x = canvas.getWidth() / 2 * -1 + i * 10 + Util.randomInt(random, 5);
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

	Vector itemsOfType(int type) {
		// bag starts as an empty array, so every kind is out of range until it is replaced;
		// resetWorld's loop does nothing until then.
		return bag[type];
	}

    public Animation getSparkleAnimation() {
		 if (sparkleAnimation == null) {

		  // Loaded on first use and reused afterwards.
		  sparkleAnimation = new Animation("/shanguang.ani");
		 }
		 return sparkleAnimation;
		}
	public void refresh()
     {

     }

      Item createItem(int itemId, int quality)
      {
          int candidates[] = Item.pickValues(itemId, quality);
          // Null only when the candidate array itself is null; otherwise one candidate is picked
          // at random.
          if(candidates == null)
          {
              return null;
          }
          int itemIndex = candidates[Util.randomInt(random, candidates.length)];
          return new Item(this, itemIndex,
                                Item.getDurability(itemIndex));
      }

      static void loadCardImages()
      {
          bgImage  = Util.loadImage(bgImage,"/bg.png");
          downArrowImage = Util.loadImage(downArrowImage,"/downArrow.png");
          upArrowImage  = Util.loadImage(upArrowImage,"/upArrow.png");
          upDownArrowImage = Util.loadImage(upDownArrowImage,"/updown.png");
          sideArrowImage  = Util.loadImage( sideArrowImage,"/lrarrow.png");
          upArrowImage  = Util.loadImage(upArrowImage,"/upArrow.png");
          downArrowImage = Util.loadImage(downArrowImage,"/downArrow.png");
      }

      void loadImages()
      {
          prepareImages();
          yyImage   = Util.loadImage( yyImage, "/yy.png");
	    	barImage = Util.loadImage(barImage, "/b2.png");
	    	shineImage  = Util.loadImage( shineImage, "/shine.png");

	    	promptImage = Util.loadImage(promptImage, "/keypress.png");

	    	itemFrameImage  = Util.loadImage( itemFrameImage, "/itemframe.png");

	    	 labelImage = Util.loadImage(labelImage, "/letter.png");

	    	 raceIcons  = Util.loadImage(raceIcons, "/fuhao.png");
	    	 emotionImage  = Util.loadImage(emotionImage, "/emotion.png");

	    	advanceProgress(5, false);
	    	shopImage  = Util.loadImage(shopImage,"/shop.png");
	    	mImage  = Util.loadImage(mImage,"/m.png");
	    	circleImage  = Util.loadImage(circleImage,"/yuan.png");
	    	questionImage  = Util.loadImage( questionImage,"/wenhao.png");

	    	arrowImage  = Util.loadImage(arrowImage,"/arrow.png");
	    	enterImage  = Util.loadImage(enterImage,"/enter.png");

	    	digitSheet  = Util.loadImage( digitSheet, "/lchars.png");

	    	moneyImage   = Util.loadImage( moneyImage, "/money.png");

	    	primaryChestAnim = new Animation("/item/box1.ani");

	    	secondaryChestAnim = new Animation("/item/box2.ani");

	    	advanceProgress(5, false);

	    	frameImage  = Util.loadImage( frameImage, "/frame.png");
	    	weaponIconImage = Util.loadImage(weaponIconImage, "/item/weaponicon.png");
	    	advanceProgress(5, false);

	    	expIcon = Util.loadImage(expIcon, "/exp.png");

      }

	// each of the following remembers the current scene before switching
	void openAdvisors()
	    {
	    	// Pushes the current scene as "<id>@0", e.g. scene 38 becomes "38@0".
	    	history.addElement(String.valueOf(screenState).concat("@0"));
	    	advisorPortrait   = null;
	    	attrLines  = null;
	    	screenState    = 102;
	    	infoPage  = 0;
	    	growStep = 1;
	    }

	    void openTasks()
	    {
	        history.addElement(String.valueOf(screenState).concat("@0"));
	        screenState = 38;
	        infoPage = 0;
	        growStep = 1;
	    }

	    void openStorage()
	    {
	        history.addElement(String.valueOf(screenState).concat("@0"));
	        // The storage (kind 75) is built before screenState changes, and started only
	        // after screenState is 75.
	        shopMenu = new EquipmentMenu(this, canvas, 75);
	        screenState = 75;
	        shopMenu.start();
	        growStep = 1;
	    }

	    void openShopMenu(Figure figure, int kind)
	    {
            // With a figure, it becomes the callback and nothing is pushed; without one, the
            // current scene is pushed unless it is 74 or 75. battle is replaced in every
            // case.
            if(figure != null)
            {
                activeCommand = figure;
            } else

            if((figure == null && screenState != 74)&& screenState != 75)
            {
                history.addElement(String.valueOf(screenState).concat("@0"));
            }
            shopMenu = new EquipmentMenu(this, canvas, kind);
            screenState = kind;
            shopMenu.start();
        }

	    void loadGame()
	    {
	    	setSpriteValue(1, 1);
	        String s = canvas.readResourceText("/option/init.txt");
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

	      	// markSeen writes into seenSpecies without a null check, so the array must exist before
	      	// anything below calls it.
	      	seenSpecies = new int[192];

	      	// The loader runs after the lists above are cleared, so they contain only what it
	      	// adds.
	      	new GameLoader(this, canvas).load();
	        cachedId = -99;
	        loadImages();
	         enterMap(currentMap,cameraCenterX, cameraCenterY,player.direction);
	         // Copied after loadMap, so the player's tile is mapX/mapY as they stand once that
	         // call returns.
	         player.x = cameraCenterX;
	         player.y = cameraCenterY;
	      	if(hasRecord)
	      		setSpriteValue(1,32);

	           initScene();

	           queueText(pendingText);

	           queueMessage("读取完毕",null);

	    }

	    void markSeen(int monsterId)
	    {
	    	// Indices of 192 or more are silently ignored; a negative index still throws
	    	// ArrayIndexOutOfBoundsException.
	    	if(monsterId < 192)
	    	{
	    		seenSpecies[monsterId] = 1;
	    	}
	    }

		    void resetWorld()
		    {
		        for(int i = 0; i < bag.length; i++)
		        {
		        	bag[i].removeAllElements();
		        }

		        player.path = null;
		        player.target = null;
		        cachedId = -99;
		        needsRefresh = false;
		        // openMainTasks runs before seenSpecies are replaced with a fresh zeroed array.
		        openMainTasks();

		        seenSpecies = null;
		        seenSpecies = new int[192];

		        party.removeAllElements();
		    	backEffects.removeAllElements();

		    	// Unit 0 is rebuilt at level 2 with skills 0 to 5 each set to 1.
		    	Combatant unit = new Combatant(this, 0);
	    		Combatant.setLevel(unit, 2);
	    		 Combatant.setSkill(unit, 0,1);
	    		 Combatant.setSkill(unit, 1,1);
	    		 Combatant.setSkill(unit, 2,1);
	    		 Combatant.setSkill(unit, 3,1);
	    		 Combatant.setSkill(unit, 4,1);
	    		 Combatant.setSkill(unit, 5,1);
		    	party.addElement(unit);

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
		         String value = s.substring(s.indexOf("=", i) + 1, end);
		         int dir = 0;

		         if(value.equals("up"))
		         {
		             dir = 0;
		         } else

		         if(value.equals("down"))
		         {
		             dir = 2;
		         } else
		         if(value.equals("left"))
		         {
		             dir = -1;
		         } else
		         if(value.equals("right"))
		         {
		             dir = 1;
		          }
		         return dir;
       }

	    int[] parseInitPos(String text)
	    {
 	     	int[] pos = new int[2];

	    	int i = text.indexOf("initX=");
	    	int end = text.indexOf("\r\n", i);
	    	// parseInt rejects surrounding spaces or a non-numeric value with
	    	// NumberFormatException.
	    	pos[0]  = Integer.parseInt(text.substring(text.indexOf("=", i) + 1, end));

	    	i = text.indexOf("initY=");
	    	end = text.indexOf("\r\n", i);
	    	pos[1]   = Integer.parseInt(text.substring(text.indexOf("=", i) + 1, end));

	    	return pos;
	    }
	    int parseAllAttackMaxMan(String text)
	    {
 	     	int index = 0;

 	     	int i = text.indexOf("@allAttackMaxMan=");

 	     	index = text.indexOf("=", i);
 	     	return Integer.parseInt(text.substring(index + 1,text. indexOf( "\r\n", index)));

	    }

	    int parseAttackMaxMan(String text)
	    {
	     	int index = 0;

	     	int i = text.indexOf("@attackMaxMan=");

	     	index = text.indexOf("=", i);
	     	// Also overwrites the static attackMaxMan as a side effect, not only the return value.
	     	attackMaxMan = Integer.parseInt(text.substring(index + 1,text. indexOf( "\r\n", index)));

	     	return  attackMaxMan;

	    }

	    int parseMaxLevel(String text)
	    {
	     	int index = 0;

	     	int i = text.indexOf("@maxLevel=");
	     	index = text.indexOf("=", i);
	    	return Integer.parseInt(text.substring(index + 1,text. indexOf("\r\n", index)));

	    }
	    int parseInitPlace(String text)
	    {

	     	int index = 0;

	     	int i = text.indexOf("initPlace=");

	     	index = text.indexOf("=", i);
	    	return Integer.parseInt(text.substring(index + 1,text. indexOf( "\r\n", index)));

	    }
	    int parseMoveSpeed(String text)
	    {
	     	int index = 0;
	     	int i = text.indexOf("@moveSpeed=");
	     	index = text.indexOf("=", i);
	    	return Integer.parseInt(text.substring(index + 1,text. indexOf("\r\n",
	    			index)));

	    }
	    int parseInitScene(String text)
	    {
	     	int index = 0;
	     	// The key is matched exactly as spelled, so the init file must use this spelling.
	     	int i = text.indexOf("@initScence=");
	     	index = text.indexOf("=", i);
	    	return Integer.parseInt(text.substring(index + 1,text. indexOf("\r\n", index)));
		    }

	    // rounds a positive value to the nearest multiple of the cell height
	    static int snapY(int value)
	  	{
	  		// For a cell height of 16: 37 gives snapped 32 and rest 5, so 32; 41 has rest 9, so
	  		// 48; a rest of exactly 8 rounds down.
	  		int snapped = value / Grid.tileHeight * Grid.tileHeight;

	  		int rest = value - snapped;

	  		// Negative inputs truncate toward zero and give a rest of zero or less, so they come
	  		// back unchanged, e.g. -5 stays -5.
	  		if(rest > 0)
	  		{
	  			return rest <= Grid.tileHeight/2 ? snapped : snapped + Grid.tileHeight;
	  		}

	  		return value;
	  	}

	    // rounds a positive value to the nearest multiple of the cell width
	  	static int snapX(int value)
	  	{
	  		int snapped = value / Grid.tileWidth * Grid.tileWidth;

	  		int rest = value - snapped;

	  		if(rest > 0)
	  		{
	  			return rest <= Grid.tileWidth/2 ? snapped : snapped + Grid.tileWidth;
	  		}

	  		return value;

	  	}
	    boolean parseDebug(String text)
	    {
	     	int index = 0;

 	     	int i = text.indexOf("isDebug=");

 	     	index = text.indexOf("=", i);

 	     	// Only the exact lowercase text "true" turns debug on.
 	     	return text.substring(index + 1,text. indexOf( "\r\n", index)).equals("true");

 	      }

	public void onStart()
     {

 		setSpriteValue(1, 1);
		// magicFlags gets one slot per MagicData entry; only index 1 starts true, so at least two
		// entries are required.
		magicFlags = new boolean[SkillInfo.entries.length];
		for (int i = 0; i < magicFlags.length; i++) {
			magicFlags[i] = false;
		}
		 magicFlags[1] = true;

		String s = canvas.readResourceText("/option/init.txt");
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
		// No world-map scene is open until a script unlocks it (command 92).
		sceneUnlocked = new boolean[Game.worldMap.length];

    	cachedId = -99;
    	progress = 0;

    	for(int i = 0; i < counters.length; i++)
    	{
    		counters[i] = 0;
    	}

    	 levelId = 1;
    	 chapter =1;
    	 openMainTasks();

    	 seenSpecies = new int[192];

    	 // Same double scaling as in loadGame: the player gets parsed speed times speedScale
    	 // squared.
    	 player  = new BattleUnit(this,cameraCenterX, cameraCenterY,0, moveSpeed * speedScale,1,1,2);

    	 storyList.removeAllElements();

    	 memberValues.removeAllElements();

    	 Combatant  unit =new Combatant(this, 97);
         Combatant.setLevel(unit, 15);
         Combatant.setSkill(unit, 24, 1);

     	// Safe to set here because seenSpecies was allocated just above.
     	markSeen(unit.monsterId);

     	party.addElement(unit);

    	 activeMembers.removeAllElements();

		advanceProgress(5, false);

    	 memberStats.removeAllElements();

    	 currentMap = parseInitScene(s);

    	 initPlace = parseInitPlace(s);

    	 Combatant.maxLevel = parseMaxLevel(s);

    	 attackMaxMan = parseAttackMaxMan(s);

    	 allAttackMaxMan = parseAllAttackMaxMan(s);

    	 int place[] = parseInitPos(s);

    	 // The configured start position is snapped to the grid before loadMap uses it.
    	 place[0] = snapX(place[0]);
    	 place[1] = snapY(place[1]);

    	 advanceProgress(5, false);

    	   enterMap(
        		   currentMap,
        		   place[0],
        		   place[1],
        		   parseInitDir(s));

    	   player.x = cameraCenterX;
        	player.y = cameraCenterY;

         loadImages();
         advanceProgress(5,true);

         initScene();

         // Five copies of item 9 are added after initScene.
         for(int i = 0; i < 5; i++)
         {
        	 addItem(new Item(this, 9, Item.getDurability(9)));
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

	    /**
	     * Shows the map that was just entered: the map screen (state 2) with the map music, and no
	     * earlier screen left to return to.
	     */
	    void initScene()
	    {
	    	history.removeAllElements();
	    	screenState = 2;
	    	playSound();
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
	    	savedActors = appendActor(savedActors, player, true);
	    	backupActors = null;
	    	respawnList.removeAllElements();

	    	player.path = null;
	    	player.follower = null;
	    	// select runs before apply for the same index.
	    	getLevel().prepare(index);
	    	getLevel().load(index);

	    	// The cache is released before gc so its images can be reclaimed.
	    	releaseCache();
	 		System.gc();

	    }

    static boolean[] eventFlags;
    Vector evolveQueue = new Vector<>();
    int itemHeight = 26;
    String nameText = null;
    static int stepScale = 1;
    static long gold = 0L;
    Image tileImage = null;
    Image mapImage = null;
    boolean showMenu = false;
    static int globalTimer = 0;
    static String message = null;
    static int promptReturnState = -1;
    static String[] dialogOptions = null;
    static Vector scriptQueue = null;
    static String scriptLine = null;
    boolean scriptActive = false;
    static String[] scriptArgs = null;
    int scriptDelay = 999;
    static int infoPage = 0;
    static int infoScroll = 0;
    boolean isActive = true;
    int selectedIndex = 0;
    boolean active = true;
    int returnState;
    boolean eventRunning = false;
    Animation animSprite;
    int tileSize = 16;
    int cameraCenterX = 10;
    int layer;
    static int screenState = 0;
    // the state the music options return to
    static int backState = 0;
    int pendingKey = -99;
    int stepCounter = 0;
    Image bannerImage = null;
    int[] slotStates = new int[slotCount];
    int selectedSlot = 0;
    Image ballImage = null;
    Animation beAttackAnim = null;
    Animation bloodAnim = null;
    Animation attackAnim = null;
    Animation hitAnim = null;
    Combatant currentCard;
    Combatant recipient;
    Vector party = new Vector<>();
    int cursor = 0;
    int battleOutcome = 0;
    boolean scriptedBattle = false;
    int winScriptId;
    int loseScriptId;
    static Vector history = new Vector<>();
    EquipmentMenu shopMenu = null;
    CharacterScreen characterScreen = null;
    String[] menuItems = null;
    Actor[] actors;
    Vector markers = new Vector<>();
    Vector currentScript = null;
    static Figure activeCommand = null;
    BattleUnit player = null;
    static int stage = 0;
    int currentMap = 0;
    Vector pendingTexts = new Vector<>();
    int choiceIndex = 0;
    int menuScroll = 0;
    static Image worldMapImage = null;
    static int[][] heightMap = null;
    static int[][] collisionMap = null;
    static boolean confirmed = false;
    static int rewardMultiplier = 1;
    Animation effectAnim = null;
    Animation skillAnim = null;
    int pendingEvent = -1;
    MapEvent[] mapEvents = null;
    int returnCount = 0;
    int shopReturnState = -1;
    int minEncounterSteps = 120;
    boolean evolvePending = false;
    int offerWinId;
    int offerLoseId;
    Image fireImage = null;
    int blinkCounter = 0;
    boolean canMove = true;
    int messageTimer = 0;
    Vector messageQueue = new Vector<>();

    /**
     * dropMapImage true also drops mapImage; the tile cache is cleared in both cases.
     */
    void releaseMapImages(boolean dropMapImage) {
        if (dropMapImage) {
            mapImage = null;
        }
        if (map != null) {
            map.clear();
        }
        System.gc();
    }

    void releaseCache() {
        level = null;
        System.gc();
    }

    /**
     * Switches to map mapId, passing col and row on to loadMap; -1 in either skips the placement
     * loop. Sprites, queues, scripts and actors of the old map are dropped before the new map is
     * read, with System.gc between stages.
     */
    void enterMap(int mapId, int col, int row, int facing) {
        if (animSprite != null) {
            Animation.release(animSprite);
        }
        pendingKey = -99;
        animSprite = null;
        eventRunning = false;
        minEncounterSteps = 120;
        mapEvents = null;
        active = false;
        clearSpawnTable();
        // false keeps mapImage and only clears the tile cache.
        releaseMapImages(false);
        freeSprites();
        isActive = true;
        this.currentMap = mapId;
        // Script state is reset only when a queue exists; otherwise scriptActive and scriptDelay
        // keep their values. 999 matches the field's initial delay.
        if (scriptQueue != null) {
            scriptQueue.removeAllElements();
            scriptLine = null;
            scriptQueue = null;
            scriptLine = null;
            scriptArgs = null;
            scriptActive = false;
            scriptDelay = 999;
        }
        System.gc();
        // Progress advances by 3 after each loading stage, eight times in all; only the last call
        // passes true.
        advanceProgress(3, false);
        if (pendingTexts == null) {
            pendingTexts = new Vector<>();
        } else {
            pendingTexts.removeAllElements();
        }
        messageQueue.removeAllElements();
        evolveQueue.removeAllElements();
        player.target = null;
        player.command = null;
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                actors[i] = null;
            }
        }
        // The old entries and array are released and collected before createActors builds a new
        // array, so createActors receives null.
        actors = null;
        System.gc();
        actors = appendActor(actors, player, true);
        npcs = null;
        advanceProgress(3, false);
        markers.removeAllElements();
        advanceProgress(3, false);
        System.gc();
        Level loader = new Level(this);
        loader.prepare(mapId);
        System.gc();
        advanceProgress(3, false);
        loader.load(mapId);
        System.gc();
        advanceProgress(3, false);
        System.gc();
        advanceProgress(3, false);
        loadMap("/maps/" + mapId + ".map", mapId, col, row, true);
        releaseCache();
        System.gc();
        advanceProgress(3, false);
        history.removeAllElements();
        advanceProgress(3, true);
        System.gc();
        player.direction = facing;
        BattleUnit.reset(player);
        initScene();
        if (col != -1 && row != -1) {
            // Placement repeats until checkPathBlocked returns 0, calling moveRight with moveSpeed
            // * stepScale on each pass; the loop ends only then.
            for (int placed = checkPathBlocked(1, moveSpeed * stepScale, cameraCenterX, cameraCenterY, player); placed != 0;
                    placed = checkPathBlocked(1, moveSpeed * stepScale, cameraCenterX, cameraCenterY, player)) {
                moveRight(moveSpeed * stepScale);
            }
        }
        player.path.removeAllElements();
        // Followers are stacked on the camera position with the player's facing and empty paths,
        // so none carries a path over from the previous map.
        int size = followers.size();
        for (int i = 0; i < size; i++) {
            BattleUnit follower = (BattleUnit) followers.elementAt(i);
            follower.path.removeAllElements();
            follower.x = cameraCenterX;
            follower.y = cameraCenterY;
            follower.direction = player.direction;
            BattleUnit.reset(follower);
        }
    }

    public void handleKey(int key) {
        this.pendingKey = key;
    }

    /**
     * Each number key shares a branch with a negative code.
     */
    void handleChoiceKey(int keyCode) {
        switch (keyCode) {
            case -7:
                {
                    // Without an active command, -7 pops the state instead of picking a branch.
                    if (activeCommand == null) {
                        popState();
                        break;
                    }
                    // The branch is taken from the current choiceIndex before clearCallback and
                    // advance run, then becomes currentScript for startScript.
                    Vector branch = ((SpecialCommand) activeCommand).script.branch(((SpecialCommand) activeCommand).options[choiceIndex]);
                    clearCallback(activeCommand);
                    advance();
                    currentScript = branch;
                    startScript();
                    break;
                }
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                if (activeCommand != null) {
                    Vector branch = ((SpecialCommand) activeCommand).script.branch(((SpecialCommand) activeCommand).options[choiceIndex]);
                    clearCallback(activeCommand);
                    advance();
                    currentScript = branch;
                    startScript();
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
                choiceIndex++;
                // Wrapping assumes dialogChoices is non-null and non-empty; with an empty array, an
                // up press leaves choiceIndex at -1.
                if (choiceIndex >= dialogChoices.length) {
                    choiceIndex = 0;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                choiceIndex--;
                if (choiceIndex < 0) {
                    choiceIndex = dialogChoices.length - 1;
                }
                break;
            default:
                break;
        }
        onKeyReleased(keyCode);
    }

    void handlePromptKey(int keyCode) {
        // Keys are ignored until the fade finishes, so presses during a transition are dropped,
        // not queued.
        if (!isFadeComplete()) {
            return;
        }
        switch (keyCode) {
            // -7 clears every static GameShopMenu flag, and a few of them have side effects. A
            // full skill grid reopens the options with a message, and an interrupted purchase
            // requeues the choice at offerWinId/offerLoseId. A declined revive resets the unit and sets
            // battleOutcome to -1 when no party member is alive. A pending item is handed back to
            // Game for the current map.
            case -7:
                evolvePending = false;
                screenState = promptReturnState;
                GameShopMenu.flyModeFlag = false;
                GameShopMenu.heroUnlockFlag = false;
                GameShopMenu.coinPackFlag = false;
                if (GameShopMenu.skillGridFullFlag) {
                    GameShopMenu.skillGridFullFlag = false;
                    openSkillReplace();
                    queueMessage("\u7279\u6280\u5df2\u6ee1\uff0c\u8bf7\u9009\u62e9\u66ff\u6362", null);
                }
                if (GameShopMenu.winBattleFlag) {
                    GameShopMenu.winBattleFlag = false;
                    queueChoice(offerWinId, offerLoseId, activeCommand, false);
                }
                if (GameShopMenu.reviveTarget != null) {
                    Combatant.resetState(GameShopMenu.reviveTarget);
                    if (!hasReadyUnit(true)) {
                        battleOutcome = -1;
                    }
                }
                GameShopMenu.coinBonusFlag = false;
                GameShopMenu.reviveTarget = null;
                GameShopMenu.captureFlag = false;
                if (GameShopMenu.pendingItemId != -1) {
                    Game.current.cursorToMap(GameShopMenu.pendingItemId, currentMap);
                }
                GameShopMenu.pendingItemId = -1;
                if (GameShopMenu.pendingHero != null) {
                    GameShopMenu.pendingHero = null;
                }
                GameShopMenu.lockPickFlag = false;
                // shopReturnState holds the screen saved by tickRandomEvent when it opened the shop.
                // Restoring it returns there once the shop is left.
                if (shopReturnState != -1) {
                    screenState = shopReturnState;
                    shopReturnState = -1;
                }
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                screenState = promptReturnState;
                // confirmed is set on every press through this branch. handleMenuItem reads it for
                // its exit and save entries and clears it after acting.
                confirmed = true;
                // Pending shop prompts are checked in a fixed order, and only the first pending
                // one consumes the key. The promptReturnState dispatch below is reached only when none of
                // them is pending.
                if (GameShopMenu.skillGridFullFlag) {
                    if (new GameShopMenu().confirmSkillGrid()) {
                        gold += 1000L;
                        recipient.skillLocked = true;
                        learnSkill(shopMenu.selectedItem.id);
                    } else {
                        openSkillReplace();
                        queueMessage("\u7279\u6280\u5df2\u6ee1\uff0c\u8bf7\u9009\u62e9\u66ff\u6362", null);
                    }
                    onKeyReleased(keyCode);
                    return;
                }
                if (evolvePending) {
                    evolvePending = false;
                    confirmed = false;
                    beginEvolution(currentCard);
                    onKeyReleased(keyCode);
                    return;
                }
                if (GameShopMenu.winBattleFlag) {
                    new GameShopMenu().finishPurchase(this);
                    onKeyReleased(keyCode);
                    return;
                }
                if (GameShopMenu.flyModeFlag) {
                    new GameShopMenu().enableFlyFeature(this);
                    onKeyReleased(keyCode);
                    return;
                }
                if (GameShopMenu.coinBonusFlag) {
                    new GameShopMenu().grantCoinBonus(this);
                    onKeyReleased(keyCode);
                    return;
                }
                if (GameShopMenu.pendingItemId != -1) {
                    // A pending item is consumed through Game.travel only when applyPendingItem
                    // accepts it. A refusal returns the item for the current map, as the -7 path
                    // does.
                    if (new GameShopMenu().applyPendingItem(this)) {
                        Game.current.travel();
                    } else {
                        Game.current.cursorToMap(GameShopMenu.pendingItemId, currentMap);
                        GameShopMenu.pendingItemId = -1;
                    }
                    onKeyReleased(keyCode);
                    return;
                }
                if (GameShopMenu.coinPackFlag) {
                    new GameShopMenu().grantCoinPack(this);
                    onKeyReleased(keyCode);
                    return;
                }
                if (GameShopMenu.reviveTarget != null) {
                    if (new GameShopMenu().confirmRevive(this)) {
                        // bring the unit back with full hp and mp
                        GameShopMenu.reviveTarget.alive = true;
                        GameShopMenu.reviveTarget.hp = GameShopMenu.reviveTarget.maxHp;
                        GameShopMenu.reviveTarget.mp = GameShopMenu.reviveTarget.maxMp;
                        GameShopMenu.reviveTarget.status = null;
                        GameShopMenu.reviveTarget.sprite = null;
                        GameShopMenu.reviveTarget.buff = null;
                        Combatant.recalcStats(GameShopMenu.reviveTarget);
                        GameShopMenu.reviveTarget.revived = true;
                        // battleOutcome returns to 0, so a -1 set when the party had no living
                        // member no longer stands.
                        battleOutcome = 0;
                        queueMessage(instance.cardLabel(GameShopMenu.reviveTarget, true) + "\u5df2\u7ecf\u590d\u6d3b", null);
                    } else {
                        Combatant.resetState(GameShopMenu.reviveTarget);
                    }
                    GameShopMenu.reviveTarget = null;
                    onKeyReleased(keyCode);
                    return;
                }
                if (GameShopMenu.captureFlag) {
                    if (new GameShopMenu().confirmCapture()) {
                        // Capture moves targetUnit from enemies into ownedUnits and empties the
                        // selected creature slot on instance. 35 is the same value that promptReturnState
                        // routes to handleRenameKey.
                        screenState = 35;
                        instance.enemyTeam[instance.selectedSlot] = null;
                        party.addElement(targetUnit);
                        enemyUnits.removeElement(targetUnit);
                        askConfirm("\u6355\u7f1a\u6210\u529f\uff0c\u662f\u5426\u8981\u4e3a\u4f60\u7684\u65b0\u4f19\u4f34\u53d6\u540d\u5b57\uff1f");
                    }
                    onKeyReleased(keyCode);
                    return;
                }
                if (GameShopMenu.lockPickFlag) {
                    new GameShopMenu().enableLockPicking(this);
                    onKeyReleased(keyCode);
                    return;
                }
                if (GameShopMenu.pendingHero != null) {
                    new GameShopMenu().removeLevelCap(this);
                    onKeyReleased(keyCode);
                    return;
                }
                switch (promptReturnState) {
                    case 13:
                        onReplaceKey(keyCode);
                        onKeyReleased(keyCode);
                        break;
                    case 16:
                        getBattleView().handleCommandKey(keyCode);
                        break;
                    case 20:
                        characterScreen.handleKey(keyCode);
                        break;
                    case 21:
                    case 99:
                        handleMainMenuKey(keyCode);
                        break;
                    case 23:
                        handleInfoKey(keyCode);
                        break;
                    case 29:
                    case 30:
                        onSubMenuKey(keyCode);
                        break;
                    case 35:
                        getBattleView().handleRenameKey(keyCode);
                        break;
                    case 72:
                        Game.current.handleKey(keyCode);
                        break;
                    case 74:
                    case 75:
                        shopMenu.dispatchKey(keyCode);
                        break;
                    case 84:
                        // This is the same focus restore as the -7 path, done before the shop sees
                        // the key.
                        if (shopReturnState != -1) {
                            screenState = shopReturnState;
                            shopReturnState = -1;
                        }
                        new GameShopMenu().handleKey(keyCode, this);
                        onKeyReleased(keyCode);
                        break;
                    default:
                        break;
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
                // Dialog navigation wraps in both directions and does nothing while dialogOptions
                // is null.
                if (dialogOptions != null) {
                    dialogIndex++;
                    if (dialogIndex > dialogOptions.length - 1) {
                        dialogIndex = 0;
                    }
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (dialogOptions != null) {
                    dialogIndex--;
                    if (dialogIndex < 0) {
                        dialogIndex = dialogOptions.length - 1;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Damage grows with the level gap. The amount dealt is capped at the target's remaining hp and
     * multiplied by one tenth of how far the target out-levels the unit, with a multiplier of at
     * least 1. The result is floored at 10, then multiplied by rewardMultiplier. Example: damage 50 on a
     * target with 40 hp, target level 35 against unit level 10, rewardMultiplier 3. The gap of 25 gives
     * base 2, so 40 * 2 = 80, then 80 * 3 = 240, then 240 / 10 * 7 = 168.
     */
    int hitExperience(Combatant unit, int damage, Combatant target) {
        int dealt;
        if (damage > target.hp) {
            dealt = target.hp;
        } else {
            dealt = damage;
        }
        int diff = target.level - unit.level;
        int base;
        // Integer division turns any gap below 10, and any negative gap, into 0 or less here, so
        // those cases use a multiplier of 1.
        if (diff / 10 <= 0) {
            base = 1;
        } else {
            base = diff / 10;
        }
        int exp = dealt * base;
        // The floor applies before the speed multiplier, so even a zero hit returns at least 10 *
        // rewardMultiplier before the 70% cut.
        if (exp < 10) {
            exp = 10;
        }
        int scaledExp = exp * rewardMultiplier;
        // higher speed levels are scaled down to 70%
        if (rewardMultiplier > 2) {
            // Dividing before multiplying drops the ones digit first: 245 becomes 24 * 7 = 168,
            // not 171.
            scaledExp = scaledExp / 10 * 7;
        }
        return scaledExp;
    }

    /**
     * Searches instance's arrays, not this object's, by reference equality, and returns -1 when
     * target is not on that side.
     */
    int findUnitIndex(Combatant target, boolean playerTeam) {
        int i = -1;
        if (playerTeam) {
            for (int i2 = 0; i2 < instance.myTeam.length; i2++) {
                if (instance.myTeam[i2] == target) {
                    return i2;
                }
            }
            return i;
        }
        for (int i3 = 0; i3 < instance.enemyTeam.length; i3++) {
            if (instance.enemyTeam[i3] == target) {
                i = i3;
                break;
            }
        }
        return i;
    }

    /**
     * Tears down battle state, then either grants a reward or returns to returnState. Animations
     * are released, and sprites disposed, before their references are dropped.
     */
    void releaseResources() {
        battleView = null;
        if (attackAnim != null) {
            Animation.release(attackAnim);
        }
        attackAnim = null;
        if (hitAnim != null) {
            Animation.release(hitAnim);
        }
        hitAnim = null;
        if (skillAnim != null) {
            Animation.release(skillAnim);
        }
        skillAnim = null;
        System.gc();
        if (soundOn) {
            sound.play(0);
        }
        autoScroll = true;
        if (actionTargets != null) {
            for (int i = 0; i < actionTargets.length; i++) {
                actionTargets[i] = null;
            }
        }
        actionTargets = null;
        hitRecords.removeAllElements();
        System.gc();
        enemyUnits.removeAllElements();
        System.gc();
        battleBackdrop = null;
        frameImage = null;
        fireImage = null;
        shadowImage = null;
        ballImage = null;
        System.gc();
        Item.clearCache();
        clearAttackImages();
        System.gc();
        Combatant.releaseAllImages();
        Attributes.clearCache();
        System.gc();
        int size = activeUnits.size();
        for (int i = 0; i < size; i++) {
            Combatant unit = (Combatant) activeUnits.elementAt(i);
            if (unit != null && unit.sprite != null) {
                unit.sprite = null;
                Combatant.releaseImage(unit.monsterId);
            }
        }
        activeUnits.removeAllElements();
        for (int i = 0; i < myTeam.length; i++) {
            if (myTeam[i] != null) {
                myTeam[i].sprite = null;
                Combatant.releaseImage(myTeam[i].monsterId);
                myTeam[i] = null;
            }
        }
        for (int i = 0; i < enemyTeam.length; i++) {
            enemyTeam[i] = null;
        }
        System.gc();
        emotionImage = null;
        if (beAttackAnim != null) {
            Animation.release(beAttackAnim);
        }
        beAttackAnim = null;
        System.gc();
        if (bloodAnim != null) {
            Animation.release(bloodAnim);
        }
        bloodAnim = null;
        System.gc();
        frameImage = null;
        tileImage = null;
        panelTileImage = null;
        System.gc();
        bgImage = null;
        collisionMap = null;
        worldMapImage = null;
        heightMap = null;
        System.gc();
        if (currentCard != null && currentCard.sprite != null) {
            currentCard.sprite.dispose();
            currentCard.sprite = null;
        }
        currentCard = null;
        System.gc();
        if (targetUnit != null && targetUnit.sprite != null) {
            targetUnit.sprite.dispose();
            targetUnit.sprite = null;
        }
        targetUnit = null;
        System.gc();
        // The map comes back: its dialogs and markers draw their icons from emotionImage again.
        emotionImage = Util.loadImage(emotionImage, "/emotion.png");
        // The script id follows screenState: 31 picks winScriptId and 32 picks loseScriptId.
        // Without a pending reward, the screen goes back to returnState and the random shop
        // counter ticks. scriptedBattle is cleared either way.
        if (scriptedBattle) {
            Actor2 reward = null;
            if (screenState == 31) {
                reward = new Actor2(37, winScriptId);
            } else if (screenState == 32) {
                reward = new Actor2(37, loseScriptId);
            }
            runCommand(reward);
        } else {
            screenState = returnState;
            tickRandomEvent();
        }
        scriptedBattle = false;
    }

    /**
     * Runs once the result messages are read (states 31 and 32): the battle's ailments, buffs
     * and turn marks leave the party, then the battle ends.
     */
    void updateParty() {
        int size = party.size();
        for (int i = 0; i < size; i++) {
            Combatant unit = (Combatant) party.elementAt(i);
            unit.status = null;
            unit.buff = null;
            unit.acted = false;
            Combatant.resetState(unit);
            // resetStats takes 0 hp for a new unit and would refill a fallen one
            if (unit.alive) {
                Combatant.recalcStats(unit);
            }
        }
        releaseResources();
    }

    /**
     * True when any unit on that side is alive; an empty list gives false. Every element must be a
     * non-null Unit.
     */
    boolean hasReadyUnit(boolean playerTeam) {
        boolean found = false;
        if (playerTeam) {
            int size = activeUnits.size();
            for (int i = 0; i < size; i++) {
                if (((Combatant) activeUnits.elementAt(i)).alive) {
                    return true;
                }
            }
            return found;
        }
        int size = enemyUnits.size();
        for (int i = 0; i < size; i++) {
            if (((Combatant) enemyUnits.elementAt(i)).alive) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Column 0 of each skills row holds the skill id; returns the first matching row, or -1.
     */
    int findSkillIndex(Combatant unit, int skillId) {
        for (int i = 0; i < unit.skillSlots.length; i++) {
            if (skillId == unit.skillSlots[i][0]) {
                return i;
            }
        }
        return -1;
    }

    // every 20th call opens the shop on a random page
    void tickRandomEvent() {
        returnCount++;
        // shopReturnState is cleared on every call and set only on every 20th call, to the screen that
        // handlePromptKey restores when the opened shop is left.
        shopReturnState = -1;
        if (returnCount % 20 == 0) {
            shopReturnState = screenState;
            int i = Util.randomInt(random, 4);
            if (i == 0) {
                new GameShopMenu().open(this);
                GameShopMenu.selectedOffer = 1;
                // Sending 53 selects the chosen tab through the shop's own confirm branch.
                new GameShopMenu().handleKey(Canvas.KEY_NUM5, this);
            } else if (i == 1) {
                new GameShopMenu().open(this);
                GameShopMenu.selectedOffer = 2;
                new GameShopMenu().handleKey(Canvas.KEY_NUM5, this);
            } else if (i == 2) {
                new GameShopMenu().open(this);
                GameShopMenu.selectedOffer = 4;
                new GameShopMenu().handleKey(Canvas.KEY_NUM5, this);
            } else if (i == 3) {
                new GameShopMenu().open(this);
                // On difficulty 2 this branch opens tab 4 instead of 5, the same tab as the branch
                // above.
                if (difficulty != 2) {
                    GameShopMenu.selectedOffer = 5;
                    new GameShopMenu().handleKey(Canvas.KEY_NUM5, this);
                } else {
                    GameShopMenu.selectedOffer = 4;
                    new GameShopMenu().handleKey(Canvas.KEY_NUM5, this);
                }
            }
        }
    }

    void handleMainMenuKey(int keyCode) {
        switch (keyCode) {
            // This path calls tickRandomEvent, so leaving through it counts toward the
            // every-20th-call shop opening.
            case -7:
                popState();
                reputationIcon = null;
                menuItems = null;
                tickRandomEvent();
                clearAttackImages();
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // menuItems must hold at least one entry, both here and for the wrap below.
                handleMenuItem(menuItems[selectedIndex]);
                break;
            case -2:
            case Canvas.KEY_NUM8:
                selectedIndex++;
                if (selectedIndex >= menuItems.length) {
                    selectedIndex = 0;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = menuItems.length - 1;
                }
                break;
            default:
                break;
        }
    }

    void handleMenuItem(String itemText) {
        if (itemText.equals("\u667a\u56ca\u56e2")) {
            openAdvisors();
        }
        if (itemText.equals("\u6e38\u620f\u5e2e\u52a9")) {
            MenuScreen.startHelp(canvas);
        } else if (itemText.equals("\u8d85\u7ea7\u5546\u5e97")) {
            new GameShopMenu().open(this);
        } else if (itemText.equals("\u9000\u51fa\u6e38\u620f")) {
            // Exit and save ask first. They act only when confirmed is already set, and clear it
            // so the next selection asks again.
            if (!confirmed) {
                askConfirm("\u662f\u5426\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f");
            } else {
                confirmed = false;
                exitGame();
                canvas.pendingAction = 1;
                canvas.nextScreenState = 21;
                screenState = 21;
                canvas.updateFrame();
            }
        } else if (itemText.equals("\u67e5\u770b\u4efb\u52a1")) {
            openTasks();
        } else if (itemText.equals("\u6211\u7684\u4ed3\u5e93")) {
            openStorage();
        } else if (itemText.equals("\u6211\u7684\u961f\u4f0d")) {
            openPartyMenu();
        } else if (itemText.equals("\u6536\u96c6\u56fe\u9274")) {
            openCollection();
        } else if (itemText.equals("\u4e16\u754c\u5730\u56fe")) {
            Game.start(this, mapIndex, currentMap, 0, -1, screenState);
        } else if (itemText.equals("\u6e38\u620f\u5b58\u50a8")) {
            if (!confirmed) {
                askConfirm("\u5b58\u50a8\u6e38\u620f\u5c06\u4f1a\u8986\u76d6\u4e4b\u524d\u7684\u8fdb\u5ea6\uff0c\u662f\u5426\u786e\u5b9a\uff1f");
            } else {
                confirmed = false;
                // Whatever save does to screenState, the value is restored before the completion
                // message is queued.
                int saveState = screenState;
                new ResultScreen(this, canvas).save(true);
                screenState = saveState;
                queueMessage("\u5b58\u50a8\u5b8c\u6bd5", null);
            }
        } else if (itemText.equals("\u6e38\u620f\u8bbe\u7f6e")) {
            MenuScreen.openSoundMenu(screenState);
        }
    }

    // Leaves the game for the title menu: the game menu, the screen history and the game itself
    // are dropped; the images are released when GameScreen switches to the menu screen.
    void exitGame() {
        menuItems = null;
        reputationIcon = null;
        clearAttackImages();
        history.removeAllElements();
        // The next new game or continue builds the game anew: the instance's lists go with it,
        // and the money, reputation and bag, which are static, are emptied here.
        instance = null;
        reputation = 0;
        gold = 0;
        for (int i = 0; i < bag.length; i++) {
            bag[i].removeAllElements();
        }
    }

    void handleListKey(int keyCode) {
        // With an empty list (无战士), up, down and confirm leave it alone.
        int count = party.size();
        switch (keyCode) {
            case -7:
                popState();
                selectedIndex = 0;
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                if (count > 0) openCreatureMenu();
                break;
            case -2:
            case Canvas.KEY_NUM8:
                if (count > 0) {
                    selectedIndex++;
                    if (selectedIndex >= count) {
                        selectedIndex = 0;
                    }
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (count > 0) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = count - 1;
                    }
                }
                break;
            default:
                break;
        }
    }

    void handleInfoKey(int keyCode) {
        switch (keyCode) {
            case -7:
                // Page and scroll reset before popState, so the next visit starts on page 0.
                infoScroll = 0;
                infoPage = 0;
                contextItems = null;
                popState();
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                handleMenuSelect();
                break;
            case -2:
            case Canvas.KEY_NUM8:
                infoScroll++;
                // contextItems must be non-null here; only the -7 path clears it.
                if (infoScroll >= contextItems.length) {
                    infoScroll = 0;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                infoScroll--;
                if (infoScroll < 0) {
                    infoScroll = contextItems.length - 1;
                }
                break;
            default:
                break;
        }
    }


    int mode = 2;
    boolean barsVisible = false;
    static Vector textQueue = null;

    boolean active2 = false;
    static int frameCounter = 0;
    int destY = 0;
    Image speakerPortrait = null;
    Image iconImage3 = null;
    boolean aligned = false;
    Vector advisorIds = new Vector();
    String[] contextItems = null;
    Combatant markedUnit = null;
    Image overlay = null;
    int shownTaskId = 0;
    static int animFrame = 0;
    int newIndex = 0;
    Vector mainTasks = new Vector();
    Vector sideTasks = new Vector();
    static Image sharedImage = null;
    Image[] frames2 = null;
    int[] frameData = null;
    static String buffer = "";
    String[] attrLines = null;
    Image extraImage = null;
    int itemIndex = 0;
    int rowCount = 10;
    int columns = 5;

    /**
     * Runs the chosen entry of the party context menu for the unit at selectedIndex. Every closing
     * branch resets infoScroll, infoPage and contextItems before popping.
     */
    void handleMenuSelect() //菜单选择  /菜单的选项
    {
        String option = contextItems[infoScroll];
        if (option.equals("状态属性")) {
            openUnitStatus((Combatant) party.elementAt(selectedIndex));
        } else if (option.equals("选中换位") || option.equals("选中")) {
            if (markedUnit == null) {
                markedUnit = ((Combatant) party.elementAt(this.selectedIndex));
            } else {
                // Both units are taken out before either goes back in. Swapping in place would
                // shift indices after the first insert.
                Combatant unitB = (Combatant) party.elementAt(this.selectedIndex);
                int indexOfA = party.indexOf(markedUnit);
                int indexOfB = this.selectedIndex;
                party.removeElement(markedUnit);
                party.removeElement(unitB);
                // Worked swap: party [P,Q,R,S] with Q marked (1) and S selected (3). Removing both
                // gives [P,R], S goes in at 1 giving [P,S,R], then Q goes in at 3 giving
                // [P,S,R,Q]. The lower index is always filled first, so the higher one still lands
                // on the right slot.
                if (indexOfA < indexOfB) {
                    party.insertElementAt(unitB, indexOfA);
                    party.insertElementAt(markedUnit, indexOfB);
                } else {
                    // Here the marked unit sits after the selected one, so the selected slot
                    // (indexOfB) is the lower index and is filled first.
                    party.insertElementAt(markedUnit, indexOfB);
                    party.insertElementAt(unitB, indexOfA);
                }
                markedUnit = null;
            }
            infoScroll = 0;
            infoPage = 0;
            contextItems = null;
            popState();
        } else if (option.equals("炼化")) {
            // The last remaining unit can never be refined or discarded, so the party never
            // becomes empty here.
            if (party.size() <= 1) {
                queueMessage("已经是您的最后一位战士，不能继续炼化", null);
            } else {
                Combatant unitToRefine = (Combatant) party.elementAt(this.selectedIndex);
                // Kinds 96 to 98 are protected from refining.
                if (unitToRefine.monsterId >= 96 && unitToRefine.monsterId <= 98) {
                    queueMessage("主要角色，不能炼化", null);
                } else {
                    // Two-pass confirmation. The first call only shows the prompt. The action runs
                    // on a later call once confirmed is true, and the flag is cleared first so it
                    // covers a single action.
                    if (!confirmed) {
                        askConfirm("把你的战士 " + cardLabel(unitToRefine, true)
                                + " 炼化成为道具或者金钱，有一定概率会失败，（炼化完毕自动保存）,是否继续？");
                    } else {
                        confirmed = false;
                        // As in discard, a marked unit is unmarked when it leaves the party.
                        if (unitToRefine == markedUnit) {
                            markedUnit = null;
                        }
                        party.removeElement(unitToRefine);

                        infoScroll = 0;
                        infoPage = 0;
                        contextItems = null;
                        popState();
                        // The cursor steps back one so it stays inside the shorter list, never
                        // going below 0.
                        this.selectedIndex = this.selectedIndex - 1;
                        if (this.selectedIndex <= 0) {
                            this.selectedIndex = 0;
                        }
                        // One roll in three succeeds. Of the successes, two in three give gold and
                        // one in three gives an item. Overall that is 2/9 gold, 1/9 item and 2/3
                        // failure, and the unit is lost in every case.
                        if (Util.randomInt(random, 3) == 0) {
                            if (Util.randomInt(random, 3) != 0) {
                                // 金钱：等级的5倍，限定在10到1000之间
                                int money = unitToRefine.level * 5;
                                // Example: level 1 gives 5, raised to 10. Level 300 gives 1500,
                                // capped at 1000.
                                if (money > 1000) {
                                    money = 1000;
                                }
                                if (money < 10) {
                                    money = 10;
                                }
                                gold += money;
                                queueMessage("炼化为 " + money + " 金币", null);
                            } else {
                                // The item is drawn from group 0, 7 or 9, with equal chance.
                                int[] groups = new int[]{0, 7, 9};
                                int[] groupIds = Item.idsOf(groups[Util.randomInt(random, groups.length)]);
                                // Starts from the last id of the group. It steps down one grade
                                // while the next lower grade is still above 2000, so it stops on
                                // the grade whose lower grade is at or below 2000.
                                int itemId = groupIds[groupIds.length - 1];
                                while (true) {
                                    int next = Item.lowerGrade(itemId);
                                    if (next <= 2000) {
                                        break;
                                    }
                                    itemId = Item.lowerGrade(itemId);
                                }
                                Item item = instance.newItem(itemId);
                                addItem(item);
                                queueMessage("炼化获得 " + Item.getName(item, item.id), null);
                            }
                        } else {
                            queueMessage("炼化失败", null);
                        }
                        // Saved after both outcomes. The unit was already removed, so a failed
                        // roll is stored too.
                        new ResultScreen(this, canvas).save(false);
                    }
                }
            }
        } else if (option.equals("抛弃")) {
            if (party.size() <= 1) {
                queueMessage("已经是您的最后一位战士，不能继续抛弃", null);
            } else {
                Combatant unitToRemove = (Combatant) party.elementAt(this.selectedIndex);
                if (!confirmed) {
                    askConfirm("是否确定抛弃 " + Combatant.nameOf(unitToRemove.monsterId, this) + "?");
                } else {
                    confirmed = false;
                    // The marked unit is cleared when it is discarded. Otherwise a later swap
                    // would look up a unit no longer in the party.
                    if (unitToRemove == markedUnit) {
                        markedUnit = null;
                    }
                    party.removeElement(unitToRemove);
                    infoScroll = 0;
                    infoPage = 0;
                    contextItems = null;
                    popState();
                    this.selectedIndex = this.selectedIndex - 1;
                    if (this.selectedIndex <= 0) {
                        this.selectedIndex = 0;
                    }
                    queueMessage("已经抛弃", null);
                }
            }
        } else if (option.equals("取消")) {
            infoScroll = 0;
            infoPage = 0;
            contextItems = null;
            popState();
        } else if (option.equals("取消选中")) {
            markedUnit = null;
            infoScroll = 0;
            infoPage = 0;
            contextItems = null;
            popState();
        }
    }

    void onSlotKey(int key) {
        switch (key) {
            case -2:
            case Canvas.KEY_NUM8:  //8
            {
                this.selectedIndex = this.selectedIndex + 1;
                // The cursor wraps over the species list, as the collection paint does.
                if (this.selectedIndex >= Combatant.monsters.length) {
                    this.selectedIndex = 0;
                }
                break;
            }
            case -1:
            case Canvas.KEY_NUM2:  //2
            {
                this.selectedIndex = this.selectedIndex - 1;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = Combatant.monsters.length - 1;
                }
                break;
            }
            case -5:
            case -6:
            case Canvas.KEY_NUM5:  //5
            {
                // Only slots with a nonzero completion value can be entered.
                if (this.seenSpecies[this.selectedIndex] != 0) {
                    openCreatureInfo(this.selectedIndex, null);
                }
                break;
            }
            case -7: {
                this.selectedIndex = 0;
                popState();
                break;
            }
        }
    }

    void onMenuKey(int key) //菜单按键
    {
        // Every key except cancel is ignored while the party is empty, so elementAt is never
        // reached with no units.
        int count = this.party.size();
        switch (key) {
            case -5:
            case -6:
            case Canvas.KEY_NUM5: //5
            {
                if (count <= 0) {
                    break;
                }
                switch (screenState) {
                    case 27:
                        openGiveMenu();
                        break;
                    case 28:
                        openItemMenu();
                        break;
                }
                break;
            }
            case -2:
            case Canvas.KEY_NUM8: //8
            {
                if (count <= 0) {
                    break;
                }
                this.selectedIndex = this.selectedIndex + 1;
                if (this.selectedIndex >= count) {
                    this.selectedIndex = 0;
                }
                break;
            }
            case -1:
            case Canvas.KEY_NUM2: //2
            {
                if (count <= 0) {
                    break;
                }
                this.selectedIndex = this.selectedIndex - 1;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = count - 1;
                }
                break;
            }
            case -7: {
                resetCursor();
                break;
            }
        }
    }

    void resetCursor() {
        this.selectedIndex = 0;
        popState();
    }

    boolean canUseItem(Combatant unit, Item item) {
        // Id 8 with stock left passes before any unit check, so it is allowed even for a null or
        // dead unit.
        if (item.id == 8 && item.durability > 0) {
            return true;
        }
        if (unit == null || item == null) {
            return false;
        }
        if (!(unit.alive && item.durability > 0 && Item.isUsable(item.id))) {
            return false;
        }
        return true;
    }

    boolean canEquip(Combatant unit, Item item) {
        if (unit == null || item == null) {
            return false;
        }
        if (!(unit.alive && item.durability > 0 && Item.isEquippable(item.id))) {
            return false;
        }
        // A unit weapon type of -1 accepts any weapon. Otherwise the item type must match exactly.
        if (Item.isWeapon(item.id) && Combatant.getWeaponType(unit.monsterId, this) != -1 && Combatant.getWeaponType(unit.monsterId, this) != Item.groupOf(item.id)) {
            return false;
        }
        return true;
    }

    void reset2() {
        frames2 = null;
        buffer = "";
        frameData = null;
        popState();
    }

    void openItemMenu() //打开道具菜单
    {
        // The state being left is recorded with an "@0" suffix before the menu changes
        // screenState.
        history.addElement(String.valueOf(screenState) + "@0");
        this.recipient = (Combatant) this.party.elementAt(this.selectedIndex);
        Item item = this.shopMenu.selectedItem;
        Vector menus = new Vector();
        this.contextItems = null;
        infoScroll = 0;
        if (Item.isStone(item.id)) {
            menus.addElement("锻造装备");
        } else if (canUseItem(this.recipient, item)) {
            menus.addElement("给予使用");
        }
        menus.addElement("状态属性");
        menus.addElement("取消");
        this.contextItems = new String[menus.size()];
        menus.copyInto(this.contextItems);
        menus.removeAllElements();
        // State 30 is the item submenu opened from 28. The equip submenu from 27 is state 29.
        screenState = 30;
    }

    void openGiveMenu() {
        history.addElement(String.valueOf(screenState) + "@0");
        this.recipient = (Combatant) this.party.elementAt(this.selectedIndex);
        Item item = this.shopMenu.selectedItem;
        Vector menus = new Vector();
        this.contextItems = null;
        infoScroll = 0;
        if (canEquip(this.recipient, item)) {
            menus.addElement("给予装备");
        }
        menus.addElement("状态属性");
        menus.addElement("取消");
        this.contextItems = new String[menus.size()];
        menus.copyInto(this.contextItems);
        menus.removeAllElements();
        screenState = 29;
    }

    void onSubMenuKey(int key) {
        switch (key) {
            case -5:
            case -6:
            case Canvas.KEY_NUM5: //5确定
                confirmMenuChoice();
                break;
            case Canvas.KEY_NUM2: //2
            case -1:
                infoScroll--;
                if (infoScroll < 0) {
                    // The option cursor wraps over contextItems, which must be non-null while this
                    // state is active.
                    infoScroll = this.contextItems.length - 1;
                }
                break;
            case -2:
            case Canvas.KEY_NUM8: //8
                infoScroll++;
                if (infoScroll >= this.contextItems.length) {
                    infoScroll = 0;
                }
                break;
            case -7: //取消
                closeMenu();
                break;
        }
    }

    boolean isReadyToEvolve(Combatant unit) {
        // Needs stage 0 and level 29 or more. Kinds where kind+1 is a multiple of 3 (2, 5, 8, …)
        // never qualify, while kinds 0, 1, 3, 4 can.
        if (unit.evolutionCount == 0 && (unit.monsterId + 1) % 3 != 0 && unit.level >= 29) {
            return true;
        }
        return false;
    }

    void learnSkill(int id) {
        // Skill items map to skill indices by subtracting typeSpan*9 from the item id.
        if (Combatant.hasSkill(this.recipient, id - Item.groupSize * 9)) {
            queueMessage("已有此技能！", null);
        } else if (recipient.skillCount == 6) {
            openSkillReplace();
            queueMessage("特技已满，请选择替换", null);
        } else {
            int skillIndex = id - Item.groupSize * 9;
            String msg = "";
            if (Combatant.setSkill(this.recipient, skillIndex, 1)) {
                msg = cardLabel(this.recipient, true) + " 已经学会 " + SkillInfo.nameOf(skillIndex, this);
                // After the item is used up, an empty type list returns to page 0. Otherwise the
                // cursor moves back one, not below 0, so it stays on an existing entry.
                if (wearItem(this.shopMenu.selectedItem)) {
                    int c = itemsOfType(Item.groupOf(this.shopMenu.selectedItem.id)).size();
                    if (c <= 0) {
                        this.shopMenu.returnToList();
                        this.shopMenu.subState = 0;
                        this.shopMenu.listIndex = 0;
                        this.shopMenu.descLines = null;
                    } else {
                        this.shopMenu.listIndex--;
                        if (this.shopMenu.listIndex < 0) {
                            this.shopMenu.listIndex = 0;
                        }
                        this.shopMenu.returnToList();
                    }
                }
            } else {
                msg = "已经拥有此特技";
            }
            closeMenu();
            resetCursor();
            queueMessage(msg, null);
        }
    }

    void confirmMenuChoice() {
        String option = this.contextItems[infoScroll];
        if (option.equals("状态属性")) {
            openUnitStatus(this.recipient);
        } else if (option.equals("取消")) {
            closeMenu();
        } else if (option.equals("给予使用")) {
            int id = this.shopMenu.selectedItem.id;
            if (!confirmed) {
                int group = Item.groupOf(id);
                String nameStr = Item.getName(this.shopMenu.selectedItem, this.shopMenu.selectedItem.id);
                if (group == 9) {
                    askConfirm("是否确定让 " + instance.cardLabel(this.recipient, true) + " 学习 " + nameStr + " ?");
                } else {
                    askConfirm("是否确定对 " + instance.cardLabel(this.recipient, true) + " 使用 " + nameStr + " ?");
                }
            } else {
                confirmed = false;
                int itemId = this.shopMenu.selectedItem.id;
                if (Item.groupOf(itemId) == 9) //学习技能
                {
                    // Units with 2 to 5 skills that are not skillLocked and lack this skill go
                    // through the shop's full-grid path. Every other case learns directly.
                    if (this.recipient.skillCount >= 2 && this.recipient.skillCount < 6) {
                        if (!this.recipient.skillLocked) {
                            int skillIndex = itemId - Item.groupSize * 9;
                            if (!Combatant.hasSkill(this.recipient, skillIndex)) {
                                new GameShopMenu().showSkillGridFull();
                            } else {
                                this.learnSkill(itemId);
                            }
                        } else {
                            this.learnSkill(itemId);
                        }
                    } else {
                        this.learnSkill(itemId);
                    }
                } else {
                    // Non-skill items take effect first and are consumed afterwards.
                    Item.applyPotion(this.shopMenu.selectedItem, this, this.recipient);
                    if (wearItem(this.shopMenu.selectedItem)) {
                        int c = itemsOfType(Item.groupOf(this.shopMenu.selectedItem.id)).size();
                        if (c <= 0) {
                            this.shopMenu.returnToList();
                            this.shopMenu.subState = 0;
                            this.shopMenu.listIndex = 0;
                            this.shopMenu.descLines = null;
                        } else {
                            this.shopMenu.listIndex--;
                            if (this.shopMenu.listIndex < 0) {
                                this.shopMenu.listIndex = 0;
                            }
                            this.shopMenu.returnToList();
                        }
                    }
                    closeMenu();
                    resetCursor();
                }
            }
        } else if (option.equals("给予装备")) {
            int slotIndex = 0;
            Item item = this.shopMenu.selectedItem;
            Item oldItem = null;
            int group = Item.groupOf(item.id);
            if (Item.isWeapon(item.id)) {
                oldItem = this.recipient.primaryGear;
            } else {
                // Weapons always go in the weapon slot. Other gear uses the slot slotOf picks for
                // its type.
                slotIndex = Combatant.indexOfSlot(this.recipient, group);
                oldItem = this.recipient.gearSlots[slotIndex];
            }
            String nameStr = Item.getName(item, item.id);
            String msgStr = "是否确定 为 " + cardLabel(this.recipient, true) + " 装备 " + nameStr + " ?";
            // The warning is appended only when the target slot already holds an item.
            if (oldItem != null) {
                msgStr = msgStr + " 将替换原先已有装备";
            }
            if (!confirmed) {
                askConfirm(msgStr);
            } else {
                // The selection is dropped and the count is taken after equipping, so the list
                // reflects the item just given.
                this.shopMenu.descLines = null;
                confirmed = false;
                equipItem(this.recipient, this.shopMenu.selectedItem);
                int c = itemsOfType(Item.groupOf(this.shopMenu.selectedItem.id)).size();
                closeMenu();
                resetCursor();
                if (c <= 0) {
                    this.shopMenu.returnToList();
                    this.shopMenu.subState = 0;
                    this.shopMenu.listIndex = 0;
                    this.shopMenu.descLines = null;
                } else {
                    this.shopMenu.listIndex--;
                    if (this.shopMenu.listIndex < 0) {
                        this.shopMenu.listIndex = 0;
                    }
                    this.shopMenu.returnToList();
                }
                queueMessage("已经装备完毕", null);
            }
        } else if (option.equals("锻造装备")) {
            // Back to the bag, where the forge list picks the equipment to forge with this item.
            closeMenu();
            resetCursor();
            this.shopMenu.showForgeList();
            queueMessage("选择您要锻造的装备!", null);
        }
    }

    void closeMenu() {
        popState();
        this.contextItems = null;
        this.recipient = null;
    }

    void onKeyClear(int key) //消除按键
    {
        switch (key) {
            case -5:
            case -6:
            case Canvas.KEY_NUM5:  //5
            case -7:
                // Confirm or cancel dismisses the message.
                message = null;
                break;
        }
    }

    void onTaskTabKey(int key) //动作按键
    {
        switch (key) {
            case -5:
            case -6:
            case Canvas.KEY_NUM5:  //5
            {
                // Pages wrap over 0 to 4. Page 2 opens state 107 and page 3 opens 106, so the
                // order differs from the numbering.
                switch (infoPage) {
                    case 0:
                        openMainTasks();
                        break;
                    case 1:
                        switchToState(105);
                        break;
                    case 2:
                        switchToState(107);
                        break;
                    case 3:
                        switchToState(106);
                        break;
                    case 4:
                        popState();
                        break;
                }
                break;
            }
            case -1:
            case Canvas.KEY_NUM2: //2
            {
                infoPage--;
                if (infoPage < 0) {
                    infoPage = 4;
                }
                break;
            }
            case -2:
            case Canvas.KEY_NUM8:  //8
            {
                infoPage++;
                if (infoPage > 4) {
                    infoPage = 0;
                }
                break;
            }
            case -7:
                popState();
                break;
        }
    }

    /**
     * 105 keeps effect ids 100 to 117, 106 keeps 200 to 232 and 107 keeps 300 to 307. Any other
     * type returns an empty vector.
     */
    Vector filterTasks(int skillType) //分组
    {
        int count = this.sideTasks.size();
        Vector v = new Vector();
        for (int i = 0; i < count; i++) {
            Effect effect = (Effect) this.sideTasks.elementAt(i);
            switch (skillType) {
                case 105: {
                    if (effect.id >= 100 && effect.id <= 117) {
                        v.addElement(effect);
                    }
                    break;
                }
                case 106: {
                    if (effect.id >= 200 && effect.id <= 232) {
                        v.addElement(effect);
                    }
                    break;
                }
                case 107: {
                    if (effect.id >= 300 && effect.id <= 307) {
                        v.addElement(effect);
                    }
                    break;
                }
            }
        }
        return v;
    }

    void onTaskListKey(int key) {
        int count = 0;
        Vector v = null;
        // State 39 lists mainTasks directly. Any other state is filtered from sideTasks by
        // screenState, so only 105 to 107 give entries.
        if (screenState == 39) {
            count = this.mainTasks.size();
        } else {
            v = filterTasks(screenState);
            count = v.size();
        }
        switch (key) {
            case -5:
            case -6:
            case Canvas.KEY_NUM5:  //5
            {
                int taskId = 0;
                if (count == 0) {
                    // An empty list ignores confirm, so elementAt is never called on it.
                    return;
                }
                if (screenState == 39) {
                    Effect effect = (Effect) this.mainTasks.elementAt(infoScroll);
                    taskId = effect.id;
                } else {
                    Effect effect = (Effect) v.elementAt(infoScroll);
                    taskId = effect.id;
                    v.removeAllElements();
                }
                openTaskDetail(taskId);
                break;
            }
            case -1:
            case Canvas.KEY_NUM2: //2
            {
                infoScroll = infoScroll - 1;
                if (infoScroll < 0) {
                    infoScroll = count - 1;
                }
                break;
            }
            case -2:
            case Canvas.KEY_NUM8: //8
            {
                infoScroll = infoScroll + 1;
                if (infoScroll >= count) {
                    infoScroll = 0;
                }
                break;
            }
            case -7:
                popState();
                break;
        }
    }

    void onTaskDetailKey(int key) //选择按键
    {
        switch (key) {
            case -3:
            case Canvas.KEY_NUM4: //4
            {
                // Left and right wrap over CharacterScreen.lines. Confirm and cancel both just
                // pop.
                CharacterScreen.lineOffset = CharacterScreen.lineOffset - 1;
                if (CharacterScreen.lineOffset < 0) {
                    CharacterScreen.lineOffset = CharacterScreen.lines.length - 1;
                }
                break;
            }
            case -4:
            case Canvas.KEY_NUM6: //6
            {
                CharacterScreen.lineOffset = CharacterScreen.lineOffset + 1;
                if (CharacterScreen.lineOffset >= CharacterScreen.lines.length) {
                    CharacterScreen.lineOffset = 0;
                }
                break;
            }
            case -5:
            case -6:
            case Canvas.KEY_NUM5: //5确定
            case -7:
                popState();
                break;
        }
    }

    void onReplaceKey(int key) //原有替换
    {
        switch (key) {
            case -5:
            case -6:
            case Canvas.KEY_NUM5: //5确定
            {
                // infoPage doubles as the index of the skill slot being replaced. Its range is 0
                // to skillCount-1.
                int oldId = this.recipient.skillSlots[infoPage][0];
                int newId = this.shopMenu.selectedItem.id - Item.groupSize * 9;
                if (!confirmed) {
                    askConfirm("是否确定将 " + cardLabel(this.recipient, true) + " 的特技 " + SkillInfo.nameOf(
                            oldId, this) + " 替换成 " + SkillInfo.nameOf(newId, this));
                } else {
                    confirmed = false;
                    // The slot takes the new skill id, and its two other fields restart at 1 and
                    // 0.
                    this.recipient.skillSlots[infoPage][0] = newId;
                    this.recipient.skillSlots[infoPage][1] = 1;
                    this.recipient.skillSlots[infoPage][2] = 0;
                    // Three pops, the same as cancel, so confirming and backing out return to the
                    // same screen.
                    popState();
                    popState();
                    popState();
                    if (wearItem(this.shopMenu.selectedItem)) {
                        int c = itemsOfType(Item.groupOf(this.shopMenu.selectedItem.id)).size();
                        if (c <= 0) {
                            this.shopMenu.returnToList();
                            this.shopMenu.subState = 0;
                            this.shopMenu.listIndex = 0;
                            this.shopMenu.descLines = null;
                        } else {
                            this.shopMenu.listIndex--;
                            if (this.shopMenu.listIndex < 0) {
                                this.shopMenu.listIndex = 0;
                            }
                            this.shopMenu.returnToList();
                        }
                    }
                    queueMessage("替换完成", null);
                }
                break;
            }
            case -1:
            case Canvas.KEY_NUM2: //2
            {
                infoPage = infoPage - 1;
                if (infoPage < 0) {
                    infoPage = this.recipient.skillCount - 1;
                }
                break;
            }
            case -2:
            case Canvas.KEY_NUM8: //8
            {
                infoPage = infoPage + 1;
                if (infoPage >= this.recipient.skillCount) {
                    infoPage = 0;
                }
                break;
            }
            case -7: {
                popState();
                popState();
                popState();
                break;
            }
        }
    }

    void onScrollTextKey(int key) {
        closeTextPage();
    }

    void onTextPageKey(int key) {
        // The first back press collapses to one column and the next restores the scene. onKeyReleased
        // runs in both cases.
        if (columns > 1) {
            columns = 1;
        } else {
            restoreScene();
        }
        onKeyReleased(key);
    }

    void onAdvisorKey(int key) {
        int count = this.advisorIds.size();
        switch (key) {
            case -2:
            case Canvas.KEY_NUM8: //8
            {
                // Paging stops at either end with no wrap-around. Only a real page change drops
                // attrLines and advisorPortrait, letting the old page's image be collected.
                infoPage = infoPage + 1;
                if (infoPage >= count) {
                    infoPage--;
                    break;
                }
                this.attrLines = null;
                this.advisorPortrait = null;
                System.gc();
                break;
            }
            case -1:
            case Canvas.KEY_NUM2: //2
            {
                infoPage = infoPage - 1;
                if (infoPage < 0) {
                    infoPage++;
                    break;
                }
                this.attrLines = null;
                this.advisorPortrait = null;
                System.gc();
                break;
            }
            case -7: {
                this.attrLines = null;
                this.advisorPortrait = null;
                System.gc();
                popState();
                break;
            }
        }
    }

	static boolean canPickLocks = false ;
	int walkStep = 2 ;
	Grid map = new Grid() ;
	static String[] wrappedMessage = null ;
	static int messageTopLine = 0 ;
	boolean ready = false ;
	int cellSize = 16 ;
	int bufferCols = 10 ;
	int bufferRows = 11 ;
	static int viewCols = 8 ;
	static int viewRows = 9 ;
	int mapOffsetX = 0 ;
	int highlight = 0 ;
	int viewMode ;
	int dialogTimer = 0 ;
	int shownChars ;
	static String[] dialogPages = null ;
	static int pageIndex = 0 ;
	int typingTimer = 0 ;
	static Image upDownArrowImage = null ;
	int[] slotFlags = new int[slotCount] ;
	boolean menuOpen = false ;
	Animation slashAnim = null ;
	Image raceIcons = null ;
	int encounterSteps = 0 ;
	Actor[] npcs ;
	Vector currentStep = null ;
	int stepIndex = 0 ;
	static int sceneIndex = 0 ;
	Vector openedChests = new Vector() ;
	Vector chests = new Vector() ;
	Spark touchedChest = null ;
	boolean flying = false ;
	boolean canFly = false ;
	int pageSize = 10 ;
	static int growStep = 1 ;
	
	/**
	 * Passes a key to the handler of the current screen state.
	 */
	void dispatchAction(int action) {
		// State 98 leaves pendingKey as it is (Game.handleKey clears it for 72), and state 2 calls
		// onKeyReleased itself only for some keys. A state not listed here ignores the key.
		switch (screenState) {
			case 2:
				handleAction(action, player);
				break;
			case 3:
				onDialogKey(action);
				onKeyReleased(action);
				break;
			case 7:
				onKeyClear(action);
				onKeyReleased(action);
				break;
			case 8:
				handlePromptKey(action);
				onKeyReleased(action);
				break;
			case 99:
			case 21:
				handleMainMenuKey(action);
				onKeyReleased(action);
				break;
			case 20:
				// characterScreen must be set before entering state 20.
				characterScreen.handleKey(action);
				onKeyReleased(action);
				break;
			case 22:
				handleListKey(action);
				onKeyReleased(action);
				break;
			case 23:
				handleInfoKey(action);
				onKeyReleased(action);
				break;
			case 27:
			case 28:
				onMenuKey(action);
				onKeyReleased(action);
				break;
			case 29:
			case 30:
				onSubMenuKey(action);
				onKeyReleased(action);
				break;
			case 24:
				onSlotKey(action);
				onKeyReleased(action);
				break;
			case 12:
				handleChoiceKey(action);
				onKeyReleased(action);
				break;
			case 13:
				onReplaceKey(action);
				onKeyReleased(action);
				break;
			case 16:
				getBattleView().handleCommandKey(action);
				onKeyReleased(action);
				break;
			case 17:
				getBattleView().handleEnemyTargetKey(action);
				onKeyReleased(action);
				break;
			case 18:
				getBattleView().handleAllyTargetKey(action);
				onKeyReleased(action);
				break;
			case 19:
				getBattleView().handleSkillKey(action);
				onKeyReleased(action);
				break;
			case 88:
				getBattleView().handleKey(action);
				onKeyReleased(action);
				break;
			case 39:
			case 105:
			case 106:
			case 107:
				onTaskListKey(action);
				onKeyReleased(action);
				break;
			case 72:
				Game.current.handleKey(action);
				break;
			case 91:
				onScrollTextKey(action);
				onKeyReleased(action);
				break;
			case 38:
				onTaskTabKey(action);
				onKeyReleased(action);
				break;	
			case 98:
				onTextPageKey(action);
				break;
			case 102:
				onAdvisorKey(action);
				onKeyReleased(action);
				break;
			case 104:
				closeCreatureInfo();
				onKeyReleased(action);
				break;
			case 78: 
			case 79: 
				MenuScreen.handleTextKey(action);
				onKeyReleased(action);
				return;
			case 74: 
			case 75:
				shopMenu.dispatchKey(action);
				onKeyReleased(action);
				return;
			case 41:
				onTaskDetailKey(action);
				onKeyReleased(action);
				return;
			case 80:
				MenuScreen.handleSoundKey(action);
				onKeyReleased(action);
				return;
				
			case 84:
				new GameShopMenu().handleKey(action, this);
				onKeyReleased(action);
				return;
		}
	}
	
	void onDialogKey(int key) {
		// The first call only primes the timer. Later calls set typingTimer to 75 while the page is
		// still being revealed, and to 99 once shownChars reaches its length.
		// dialogPages[pageIndex] must not be null.
		if (dialogTimer < 5) {
			dialogTimer = 5;
			return;
		}
		int max= dialogPages[pageIndex].length() ;
		if (shownChars != max) {
			typingTimer = 75;
		} else {
			typingTimer = 99 ;
		}
	}
	
	/**
	 * Moves the camera left and scrolls the visible tiles when needed.
	 * @param step
	 */
	void moveLeft(int step) {
		cameraCenterX-=  step;
		if (cameraCenterX < 0) {
			cameraCenterX+=step;
			return;
		}
		
		Bounds b = Animation.boundsOf(spriteOf(player), player.state , player.frame);
		// Rejects the step when the sprite box would pass the left limit. >> binds looser than -,
		// so the half is taken of viewCols*tileWidth minus the canvas width. For example, 8 tiles
		// of 16 on a 176-wide canvas give (128-176)>>1 = -24, so the limit is 16-24 = -8.
		if (cameraCenterX + b.x < Grid.tileWidth + (viewCols * Grid.tileWidth - canvas.getWidth() >> 1)) {
			cameraCenterX += step;
			return;
		}
		
          clampCamera();
		// This is the left edge of a viewCols-tile window centred on cameraCenterX. No scrolling
		// happens while that edge lies in the border tile or in the last tiles.
		int viewLeft = cameraCenterX - viewCols
				* Grid.tileWidth/2 ;
		if (viewLeft < Grid.tileWidth
				|| viewLeft >= map.columns
						* Grid.tileWidth
						- viewCols
						* Grid.tileWidth
						- Grid.tileWidth)
			return;
		
		int newScrollX = scrollX + step;
		// Once the pixel offset passes the side margin, the tile window shifts one column back and
		// the offset drops by one tile, so the drawn tiles stay in place. step is reused here as
		// the new first column.
		if (newScrollX > (canvas.getWidth() - viewCols* Grid.tileWidth )  / 2) {
			step = mapOffsetX - 1;
			if (step >= 0) {
				scrollColumnBack(step);
				scrollX = newScrollX - Grid.tileWidth;
			}
		} else
			scrollX = newScrollX;
	}
	
	void moveUp(int step) {
		cameraCenterY-=  step;
		if (cameraCenterY < 0) {
			cameraCenterY+=step;
			return;
		}
		
		Bounds b = Animation.boundsOf(spriteOf(player), player.state , player.frame);
		if (cameraCenterY + b.y < Grid.tileHeight + (viewRows * Grid.tileHeight - canvas.getHeight() >> 1)) {
			cameraCenterY += step;
			return;
		}
		
		clampCamera();
		int viewTop = cameraCenterY - viewRows *  Grid.tileHeight/2 ;
		if (viewTop < Grid.tileHeight || viewTop >= map.rows *  Grid.tileHeight - viewRows *  Grid.tileHeight -  Grid.tileHeight)
			return;
		
		int newScrollY = scrollY + step;
		if (newScrollY > (canvas.getHeight() - viewRows *  Grid.tileHeight )  / 2) {
			step = mapOffsetY - 1;
			if (step >= 0) {
				scrollRowBack(step);
				scrollY = newScrollY - Grid.tileHeight;
			}
		} else
			scrollY = newScrollY;
	}
	
	void moveRight(int step) {
		cameraCenterX += step;
		if (cameraCenterX > map.columns * Grid.tileWidth - Grid.tileWidth) {
			cameraCenterX -= step;
			return;
		}
		Bounds b = Animation.boundsOf(spriteOf(player), player.state , player.frame);
		if (cameraCenterX + b.x + b.width > map.columns
				* Grid.tileWidth
				- Grid.tileWidth
				- (viewCols * Grid.tileWidth - canvas.getWidth() >> 1)) {
			cameraCenterX -= step;
			return;
		} else {
			clampCamera();
			int viewLeft = cameraCenterX - viewCols * Grid.tileWidth/2 ;
			if (viewLeft <= Grid.tileWidth
					|| viewLeft > map.columns * Grid.tileWidth - viewCols
							* Grid.tileWidth
							- Grid.tileWidth)
				return;
			
			int newScrollX = scrollX - step;
			// Mirror of moveLeft: when the window's right edge comes inside the right margin, the
			// window shifts one column forward, as long as bufferCols columns still fit in the map.
			if (newScrollX + bufferCols * Grid.tileWidth < canvas.getWidth()
					- (canvas.getWidth() - viewCols * Grid.tileWidth) / 2) {
				step = mapOffsetX + 1;
				if (step + bufferCols <= map.columns) {
					scrollMapHorizontal(step);
					scrollX = newScrollX + Grid.tileWidth;
				}

			} else
				scrollX = newScrollX;
			
		}
	}
	
	void moveDown(int step) {
		cameraCenterY += step;
		if (cameraCenterY > map.rows *  Grid.tileHeight -  Grid.tileHeight) {
			cameraCenterY -= step;
			return;
		}
		Bounds b = Animation.boundsOf(spriteOf(player), player.state , player.frame);
		if (cameraCenterY + b.y + b.height > map.rows *  Grid.tileHeight
				-  Grid.tileHeight
				- (viewRows * Grid.tileHeight - canvas.getHeight() >> 1)) {
			
			cameraCenterY -= step;
			return;
		} else {
			clampCamera();
			int viewTop = cameraCenterY - viewRows *  Grid.tileHeight/2 ;
			if (viewTop <= Grid.tileHeight
					|| viewTop > map.rows *  Grid.tileHeight
							- viewRows *  Grid.tileHeight
							-  Grid.tileHeight)
				return;
			
			int newScrollY = scrollY - step;
			if (newScrollY + bufferRows * Grid.tileHeight < canvas.getHeight()
					- (canvas.getHeight() - viewRows * Grid.tileHeight) / 2) {
				step = mapOffsetY + 1;
				if (step + bufferRows <= map.rows) {
					scrollMapVertical(step);
					scrollY = newScrollY + Grid.tileHeight;
				}
			} else
				scrollY = newScrollY;
		}
	}
	
	/**
	 * Counts entries whose type equals key. Every element must be an Item, and an empty vector
	 * gives 0.
	 */
	int countItemsWithId(int itemId, Vector v) {
		int n = 0;
		int sz = v.size();
		for (int i = 0; i < sz; i++) {
			Item item = (Item) v.elementAt(i);
			if (item.id == itemId)
				n++;
		}
		return n;
	}

	boolean hasMatchingTask(int taskId, boolean completed, boolean updated) {
		Vector v = null ;
		// Ids below 100 are looked up in mainTasks, the rest in sideTasks. Only the first entry
		// with the id decides, and both flags must match.
		if (taskId<100) v= mainTasks ;
		else v = sideTasks ;
		
		Effect task = null;
		int sz = v.size();
		for (int i = 0; i < sz; i++) {
			task = (Effect) v.elementAt(i);
			if (task.id == taskId) {
				if (task.completed == completed && task.updated == updated)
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
	int blockingTile(int x, int y, int width, int height, Actor movingActor) {
		int[][] cells = getCoveredCells(x, y, width, height);
		for (int i = 0; i < cells.length; i++) {
			// cells on the outer border of the map always block
			if (cells[i][0] < 1 || cells[i][0] >= map.columns - 1
					|| cells[i][1] < 1
					|| cells[i][1] >= map.rows - 1)
				return 1;
			byte tile;
			for (int layerIndex = 0; layerIndex < map.layers.length; layerIndex++) {
				// an empty base layer tile blocks too
				tile = map.layers[layerIndex][cells[i][0]][cells[i][1]];
				if (layerIndex == 0 && tile == 0)
					return 1;
				// Any nonzero block type stops movement, except that type 1 lets player through
				// while flying is set.
				if (map.blockType(tile) != 0 && (movingActor != player || !flying || map.blockType(tile) != 1))
					return 1;
			}
		}

		return 0;
	}

	/**
	 * Returns 1 when moving the unit by the step in the given direction
	 * hits another actor or a blocking tile, else 0.
	 */
	int checkPathBlocked(int dir, int step, int tx, int ty, BattleUnit self) {
		int x = tx, y = ty;
		switch (dir) {
			case -1:
				x -= step;
				break;
			case 0:
				y -= step;
				break;
			case 1:
				x += step;
				break;
			case 2:
				y += step;
				break;
		}

		Bounds collisionRect1 = Animation.boundsOf(
				spriteOf(self), self.state, self.frame);
		int bx = x + collisionRect1.x;
		int by = y + collisionRect1.y;
		if (npcs != null) {
			for(int m = 0;m < npcs.length;m++){
				Bounds collisionRect2 = Animation.boundsOf(
						spriteOf(npcs[m]), npcs[m].state, npcs[m].frame);
				if (collides(bx, by, collisionRect1.width, collisionRect1.height,
						collisionRect2.x + npcs[m].x, collisionRect2.y + npcs[m].y, collisionRect2.width, collisionRect2.height))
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
		// Direction codes match checkPathBlocked: -1 left, 0 up, 1 right, 2 down.
		case -1:
		case Canvas.KEY_NUM2: {
			encounterSteps++;
			self.direction = 0;
			BattleUnit.beginMove(self);
			BattleUnit.advanceFrame(self);
			int r = checkPathBlocked(0, walkStep*stepScale, self.x, self.y, self);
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
				if (checkPathBlocked(0, walkStep*stepScale, (self.x + collisionRect1.x) / Grid.tileWidth * Grid.tileWidth - collisionRect1.x, self.y, self) == 0) {
					int oldX = cameraCenterX;
					int oldY = cameraCenterY;
					moveLeft(walkStep*stepScale);
					self.x -= oldX - cameraCenterX;
					self.y += cameraCenterY - oldY;
					return;
				}
				// Same retry, with the box's left edge moved to the tile boundary at or below its
				// right edge.
				if (checkPathBlocked(0, walkStep*stepScale, (self.x + collisionRect1.x + collisionRect1.width) / Grid.tileWidth * Grid.tileWidth - collisionRect1.x, self.y, self) == 0) {
					int oldX = cameraCenterX;
					int oldY = cameraCenterY;
					moveRight(walkStep*stepScale);
					self.x += cameraCenterX - oldX;
					self.y += cameraCenterY - oldY;
					return;
				}
				return;
			}
			// cameraCenterX and cameraCenterY follow the unit, so the unit moves by exactly what the camera
			// moved. A step refused inside the move leaves both deltas at 0 and the unit in place.
			// The other three directions work the same way.
			int oldX = cameraCenterX;
			int oldY = cameraCenterY;
			moveUp(walkStep*stepScale);
			self.x += oldX - cameraCenterX;
			self.y -= oldY - cameraCenterY;
			break;
		}
		case -2:
		case Canvas.KEY_NUM8: {
			encounterSteps++;
			self.direction = 2;
			BattleUnit.beginMove(self);
			BattleUnit.advanceFrame(self);
			int r = checkPathBlocked(2, walkStep*stepScale, self.x, self.y, self);
			if(r == 99){
				return;
			}
			if(r != 0){
				// blocked: try to slip past the corner sideways
				Bounds collisionRect1 = Animation.boundsOf(
						spriteOf(self), self.state, self.frame);
				if (checkPathBlocked(2, walkStep*stepScale, (self.x + collisionRect1.x) / Grid.tileWidth * Grid.tileWidth - collisionRect1.x, self.y, self) == 0) {
					int oldX = cameraCenterX;
					int oldY = cameraCenterY;
					moveLeft(walkStep*stepScale);
					self.x -= oldX - cameraCenterX;
					self.y += cameraCenterY - oldY;
					return;
				}
				if (checkPathBlocked(2, walkStep*stepScale, (self.x + collisionRect1.x + collisionRect1.width) / Grid.tileWidth * Grid.tileWidth - collisionRect1.x, self.y, self) == 0) {
					int oldX = cameraCenterX;
					int oldY = cameraCenterY;
					moveRight(walkStep*stepScale);
					self.x += cameraCenterX - oldX;
					self.y += cameraCenterY - oldY;
					return;
				}
				return;
			}
			int oldX = cameraCenterX;
			int oldY = cameraCenterY;
			moveDown(walkStep*stepScale);
			self.x += oldX - cameraCenterX;
			self.y += cameraCenterY - oldY;
			break;
		}
		case -4:
		case Canvas.KEY_NUM6: {
			encounterSteps++;
			self.direction = 1;
			BattleUnit.beginMove(self);
			BattleUnit.advanceFrame(self);
			int r = checkPathBlocked(1, walkStep*stepScale, self.x, self.y, self);
			if(r == 99){
				return;
			}
			if(r != 0){
				// blocked: try to slip past the corner up or down
				Bounds collisionRect1 = Animation.boundsOf(
						spriteOf(self), self.state, self.frame);
				// For sideways moves the retry snaps the box top to its tile row, then to the row
				// boundary at or above its bottom edge.
				if (checkPathBlocked(1, walkStep*stepScale, self.x, (self.y + collisionRect1.y) / Grid.tileHeight * Grid.tileHeight - collisionRect1.y, self) == 0) {
					int oldX = cameraCenterX;
					int oldY = cameraCenterY;
					moveUp(walkStep*stepScale);
					self.x += oldX - cameraCenterX;
					self.y -= oldY - cameraCenterY;
					return;
				}
				if (checkPathBlocked(1, walkStep*stepScale, self.x, (self.y + collisionRect1.y + collisionRect1.height) / Grid.tileHeight * Grid.tileHeight - collisionRect1.y, self) == 0) {
					int oldX = cameraCenterX;
					int oldY = cameraCenterY;
					moveDown(walkStep*stepScale);
					self.x += oldX - cameraCenterX;
					self.y += cameraCenterY - oldY;
					return;
				}
				return;
			}
			int oldX = cameraCenterX;
			int oldY = cameraCenterY;
			moveRight(walkStep*stepScale);
			self.x += cameraCenterX - oldX;
			self.y += cameraCenterY - oldY;
			break;
		}
		case -3:
		case Canvas.KEY_NUM4: {
			encounterSteps++;
			self.direction = -1;
			BattleUnit.beginMove(self);
			BattleUnit.advanceFrame(self);
			int r = checkPathBlocked(-1, walkStep*stepScale, self.x, self.y, self);
			if(r == 99){
				return;
			}
			if(r != 0){
				// blocked: try to slip past the corner up or down
				Bounds collisionRect1 = Animation.boundsOf(
						spriteOf(self), self.state, self.frame);
				if (checkPathBlocked(-1, walkStep*stepScale, self.x, (self.y + collisionRect1.y) / Grid.tileHeight * Grid.tileHeight - collisionRect1.y, self) == 0) {
					int oldX = cameraCenterX;
					int oldY = cameraCenterY;
					moveUp(walkStep*stepScale);
					self.x += oldX - cameraCenterX;
					self.y -= oldY - cameraCenterY;
					return;
				}
				if (checkPathBlocked(-1, walkStep*stepScale, self.x, (self.y + collisionRect1.y + collisionRect1.height) / Grid.tileHeight * Grid.tileHeight - collisionRect1.y, self) == 0) {
					int oldX = cameraCenterX;
					int oldY = cameraCenterY;
					moveDown(walkStep*stepScale);
					self.x += oldX - cameraCenterX;
					self.y += cameraCenterY - oldY;
					return;
				}
				return;
			}
			int oldX = cameraCenterX;
			int oldY = cameraCenterY;
			moveLeft(walkStep*stepScale);
			self.x -= oldX - cameraCenterX;
			self.y += cameraCenterY - oldY;
			break;
		}
		case Canvas.KEY_NUM0 :
			clearMessage();
			onKeyReleased(key);
			break;

		case Canvas.KEY_NUM9 :
			if (canFly) {
				if (!flying) {
					flying = true;
					setSpriteValue(1, 32);
				} else {
					Bounds bounds = Animation.boundsOf(spriteOf(self), self.state
							, self.frame);
					int boxLeft = bounds.x + self.x;
					int boxTop = bounds.y + self.y;
					flying = false;
					if (blockingTile(boxLeft, boxTop, bounds.width, bounds.height,self) == 0) {
						flying = false;
						setSpriteValue(1, 1);
					} else
						flying = true;
				}
			} else
				new GameShopMenu().showFlyPrompt();
			onKeyReleased(key);
			break;
		case -6:
			openMainMenu();
			onKeyReleased(key);
			break;
		case -7:
			new GameShopMenu().open(this);
			onKeyReleased(key);
			break;
		case -5:
		case Canvas.KEY_NUM5:
			if (currentScript != null) {
				startScript();
				onKeyReleased(key);
				return;
			}
			if (touchedChest == null)
				return;
			openChest(touchedChest);
			onKeyReleased(key);
			break;
		}
	}
	
	/**
	 * Key 0 on the map: drops the message being shown and the ones waiting after it.
	 */
	void clearMessage() {
		if (textQueue != null) {
			textQueue.removeAllElements();
		}
		currentText = null;
		currentTextLines = null;
		textBoxTimer = 999;
	}

	void openChest(Spark chest) {
		Item item = chest.item ;
		String msg = "";
		int keyId = 9;
		// When canPickLocks is false, opening needs an item of type 9 from itemsOfType(0). Each
		// opening costs one durability, and the item is removed at 0 or below. Without such an
		// item the prompt is shown and the chest stays.
		if (!canPickLocks) {
			Vector v = itemsOfType(0);
			Item keyItem = null;
			int sz = v.size();
			for (int i = 0; i < sz; i++) {
				Item element = (Item) v.elementAt(i);
				if (element.id == keyId) {
					keyItem = element;
					break;
				}
			}
			if (keyItem != null) {
				keyItem.durability--;
				if (keyItem.durability <= 0) {
					v.removeElement(keyItem);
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
			msg = "得到 " + Item.getName(item,item.id)+" !" ;
			addItem(item);
		}
		queueText(msg);
		// id -1 is never recorded; other ids are kept as strings in openedChests.
		if (touchedChest.id != -1) {
			openedChests.addElement(""+touchedChest.id);
		}
		chests.removeElement(touchedChest);
		touchedChest = null;
	}
	
	void startScript() {
		if (currentScript == null || currentScript.size() <= 0) {
			return;
		}
		// Index 2 is overwritten with "0" and path steps start at index 4, so the list needs at
		// least three entries or removeElementAt throws.
		currentScript.removeElementAt(2);
		currentScript.insertElementAt("0",2);
		
		stepIndex = 4 ;
		currentStep = nextStep();
		if (currentStep != null) {
			// The current state is recorded in history before any step runs.
			history.addElement(screenState + "@0");
			runStep(currentStep);
		}
	}

	Vector nextStep() {
		Vector step = null;
		if (currentScript == null) {
			return null;
		}
		int size = currentScript.size();
		// Returns null once stepIndex passes the end. Each call consumes one entry, which must be
		// a Vector.
		if (stepIndex < size) {
			step = (Vector) currentScript.elementAt(stepIndex);
			stepIndex++;
		}
		return step;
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

	void faceHero(BattleUnit unit) {
		if (unit == player) {
			return;
		}
		// Turns the unit toward player; player itself is never turned.
		unit.direction = compareDirection(player, unit);
		BattleUnit.updateFacing(unit);
	}

	void runStep(Vector steps) {
		if (steps == null)
			return;
		int sz = steps.size();
		// Every command of the step is marked running before any starts, so one that finishes at
		// once does not start the next step while the others wait.
		for (int i = 0; i < sz; i++)
			((Figure) steps.elementAt(i)).active = true;
		for (int i = 0; i < sz; i++) {
			// Stops as soon as canvas.pendingAction is 1, leaving the remaining commands unstarted.
			if (canvas.pendingAction == 1) {
				return;
			}
			Figure command = (Figure) steps.elementAt(i);
			command.active = true;
			runCommand(command);
		}
	}
	
	public void onKeyReleased(int key) {
		// Resets pendingKey to -99, and only on the map screen (state 2) refreshes the map unit's
		// facing.
		pendingKey = -99;
		if (player != null && screenState == 2)
			BattleUnit.updateFacing(player);
	}
	
	static void drawMessage(Graphics g) {
		if (message == null) {
			return;
		}
		
		int color =  g.getColor();
		
		int bw = canvas.getWidth()  - 26;
		int h = GameScreen.font.getHeight() ;
		// Wrapped lines are cached in wrappedMessage, so it must be set back to null whenever
		// message changes.
		if (wrappedMessage == null) {
			wrappedMessage = Util.wrapText(
					message, bw-30, canvas );
		}
		// This is the height of all wrapped lines plus 20 pixels of padding. A box taller than the
		// canvas height minus 10 uses the scrolling layout.
		int bh = wrappedMessage.length * h + 20 ;
		int max = canvas.getHeight() - 10;
		if (bh > max) {
			int fw =  canvas.getWidth() - 20;
			max = canvas.getHeight() - 10;
			int bx = (canvas.getWidth() - fw) >> 1;
			int by = (canvas.getHeight() - max) >> 1 ;
			// The box grows from growStep/5 of its size to full size. For example, at step 2 a
			// 150-wide box is drawn 60 wide, centred.
			if (screenState == 78 )
			drawGold(g, (canvas.getWidth() - bw * growStep /5)/2 , (canvas.getHeight()-bh* growStep /5) /2 , bw * growStep / 5 , bh * growStep / 5) ;
			else 
			drawGold(g, (canvas.getWidth() - bw * growStep /5)/2 , (canvas.getHeight()-bh* growStep /5) /2 , bw * growStep / 5 , bh * growStep / 5) ;
			if (wrappedMessage == null) {
				wrappedMessage = Util.wrapText(
						message, fw-30, canvas );
				messageTopLine = 0;
			}
			// Arrows show when lines lie above or below the window. (frameCounter/6)%2 makes them
			// bob by one pixel every 6 frames.
			if (messageTopLine > 0)
				Util.drawFrame(canvas,g, upDownArrowImage, bx + ((fw-14) >> 1),
						by + (frameCounter / 6) % 2, 14, 8, 0);
			if (messageTopLine < wrappedMessage.length - 1) {
				Util.drawFrame(canvas,g, upDownArrowImage,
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
				if (messageTopLine + i < wrappedMessage.length)
					Util.drawText(canvas,g, wrappedMessage[messageTopLine + i], bx + 5, by
									+ 3 + (i *  h) + (d / 2), 0);
			}
			drawControls(g, true, true );
			g.setColor(color);
			return;
		} else {
			int by = (max - bh) >> 1;
			int dh = by + 10;
			if (screenState == 8 )
			drawGold(g,  (canvas.getWidth() - bw * growStep /5)/2 , (canvas.getHeight()-bh* growStep /5) /2 , bw * growStep / 5 , bh * growStep / 5) ;
			else 
			drawGold(g,  (canvas.getWidth() - bw * growStep /5)/2 , (canvas.getHeight()-bh* growStep /5) /2 , bw * growStep / 5 , bh * growStep / 5) ;
			
			int d = by + bh;
			// Text appears only at full size; each call before that advances the growth by one
			// step.
			if(growStep >= 5){
				for (int i = 0; i < wrappedMessage.length; i++) {
					drawOutlinedText(
							g,
							wrappedMessage[i],
							(canvas.getWidth() - GameScreen.font.stringWidth(wrappedMessage[i]))
									>> 1, dh, 0, 0x8DA545);
					dh+= h;
				}
			}
			if(growStep < 5)growStep++;

			drawControls(g, true, true );
			EquipmentMenu.drawHeader(g);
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
	
	

  
  public static int rosterSize = 5;
  
  String backdropPath = null;
  
  static int fadeRed = -1;
  
  static int fadeGreen = -1;
  
  static int fadeBlue = -1;
  
  int bottomMargin = 50;
  
  int kind;
  
  static Image panelTileImage = null;
  
  Image expIcon = null;
  
  static Image fingerImage = null;
  
  Image iconImage2 = null;
  
  static Image digitSheet = null;
  
  Image reputationIcon = null;
  
  int[] slotValues = new int[slotCount];
  
  String[] battleItems = null;
  
  Combatant[] myTeam = new Combatant[slotCount];
  
  Combatant targetCard = null;
  
  
  Vector streaks = null;
  
  String[] dialogChoices = null;
  
  static int reputation = 0;
  
  void drawChoiceBox(Graphics g)
  {
    int w = canvas.getWidth() - 26;
    
    int fontHeight = GameScreen.font.getHeight();
    if (dialogChoices == null) {
      return;
    }
    int lineHeight = 15;
    if (wrappedMessage == null) {
      if (message == null) {
        return;
      }
      // The wrapped lines are cached in wrappedMessage, so wrapping happens only while it is null.
      // A new message keeps showing the old lines until wrappedMessage is set back to null.
      wrappedMessage = Util.wrapText(message, w - 10, canvas);
    }
    // Height is wrapped lines plus 25px padding plus one row per option. For 3 lines, 2 options
    // and a 12px font: 36 + 20 + 5 + 24 = 85.
    int messageHeight = wrappedMessage.length * fontHeight + 20;
    messageHeight += 5;
    int optionCount = dialogChoices == null ? 0 : dialogChoices.length;
    messageHeight += optionCount * fontHeight;
    // Shift binds looser than subtraction, so this is (width - w) / 2, which centres the box. The
    // same pattern centres things throughout this class.
    int x0 = canvas.getWidth() - w >> 1;
    int y0 = canvas.getHeight() - messageHeight >> 1;
    int y = y0;
    drawWindow(g, x0, y0, w, messageHeight);
    int oldColor = g.getColor();
    g.setColor(fadeRed, fadeGreen, fadeBlue);
    y += lineHeight;
    for (int i = 0; i < wrappedMessage.length; i++) {
      drawOutlinedText(g, wrappedMessage[i], canvas.getWidth() - GameScreen.font.stringWidth(wrappedMessage[i]) >> 1, y, 16777215, 0);
      
      y += fontHeight;
    }
    y += 5;
    for (int i = 0; i < dialogChoices.length; i++) {
      // The centre is shifted 10px right to leave room for the cursor drawn 20px left of the text.
      // For a 240px canvas and a 60px option, optionX = (240 - 40) / 2 = 100.
      int optionX = canvas.getWidth() - (GameScreen.font.stringWidth(dialogChoices[i]) - 20) >> 1;
      drawOutlinedText(g, dialogChoices[i], optionX, y, 16777215, 0);
      if (i == choiceIndex) {
        // frameCounter / 3 % 2 alternates 0 and 1 every three frames, so the cursor nudges by one
        // pixel.
        g.drawImage(fingerImage, optionX - 20 + frameCounter / 3 % 2, y, 0);
      }
      
      y += fontHeight;
    }
    g.setColor(oldColor);
  }
  
  void drawStreaks(Graphics g)
  {
    int len = streaks.size();
    for (int i = 0; i < len; i++) {
      int[] rect = (int[])streaks.elementAt(i);
      // rect holds x, y, width and height in 0..3. Element 5 picks the colour: 0 gives blue,
      // anything else yellow.
      if (rect[5] == 0) {
        g.setColor(0, 0, 255);
      } else {
        g.setColor(255, 255, 0);
      }
      g.fillRect(rect[0], rect[1], rect[2], rect[3]);
    }
  }
  
  // true for a recruited unit that is not in the team
  boolean isReserve(Combatant unit)
  {
    if ((unit == null) || (!unit.alive)) {
      return false;
    }
    int count = myTeam.length;
    for (int i = 0; i < count; i++) {
      if (unit == myTeam[i]) {
        return false;
      }
    }
    return true;
  }
  
  int countSkills(Combatant unit)
  {
    int num = 0;
    for (int j = 0; j < unit.skillSlots.length; j++) {
      // A skill entry whose first value is -1 counts as an empty slot.
      if (unit.skillSlots[j][0] != -1) {
        num++;
      }
    }
    return num;
  }
  
  void openTaskDetail(int id) {
    // The target id is kept in shownTaskId while the screen passes through state 41.
    shownTaskId = id;
    // History entries are "state@0" strings pushed before every state change.
    history.addElement(new StringBuffer().append(screenState).append("@").append(0).toString());
    screenState = 41;
    CharacterScreen.lines = null;
    // Resetting growStep to 1 restarts the slide or grow-in animation of the next screen.
    growStep = 1;
  }
  
  void openMainTasks() {
    history.addElement(new StringBuffer().append(screenState).append("@").append(0).toString());
    screenState = 39;
    infoScroll = 0;
    growStep = 1;
  }
  
  void switchToState(int id) {
    history.addElement(new StringBuffer().append(screenState).append("@").append(0).toString());
    screenState = id;
    infoScroll = 0;
    growStep = 1;
  }
  
  void openUnitStatus(Combatant unit) {
    if (characterScreen == null) {
      // The handler is reused if one is already open, and only its character, page and resources
      // are replaced.
      characterScreen = new CharacterScreen(this);
    }
    characterScreen.character = unit;
    history.addElement(new StringBuffer().append(screenState).append("@").append(0).toString());
    screenState = 20;
    characterScreen.page = 0;
    characterScreen.sprite = Combatant.loadSprite(unit.monsterId, this);
  }
  
  void closeUnitStatus() {
    // Requires a handler from openUnitStatus. It is released and dropped before the previous state
    // is restored.
    characterScreen.release();
    characterScreen = null;
    popState();
  }
  
  void drawGameMenu(Graphics g)
  {
    if (screenState == 21) {
      drawScene(g);
    } else if (screenState == 99) {
      Game.current.draw(g);
    }
    // Width comes from menuItems[0] only, and menuItems must hold at least one entry.
    int w = GameScreen.font.stringWidth(menuItems[0]) + 60;int h = GameScreen.font.getHeight() * menuItems.length + 10;
    int listX = canvas.getWidth() - w - 15;
    int listY = canvas.getHeight() - h >> 1;
    // Slides the list in from the right edge as growStep goes from 1 to 5. With width 240 and xx
    // 150 it starts at 150 + 90 - 18 = 222 and ends at 150.
    drawScrollList(g, menuItems, listX + (canvas.getWidth() - listX) - (canvas.getWidth() - listX) * growStep / 5, listY, w, h, selectedIndex);
    if (growStep < 5) growStep++;
    EquipmentMenu.drawHeader(g);
    int reputationY = 30;
    drawGold(g, 0, reputationY, 80, 23);
    g.drawImage(reputationIcon, 3, reputationY + 2, 0);
    
    drawNumber(g, reputation, 40, reputationY + 5);
    drawControls(g, true, true);
  }
  
  void drawUnitList(Graphics g) {
    drawBackground(g);
    int oldColor = g.getColor();
    g.setColor(255, 255, 255);
    
    int h = GameScreen.font.getHeight();
    int topY = 0;int count = party.size();
    
    int panelHeight = canvas.getHeight() - topY - bottomMargin - 30;
    int panelWidth = canvas.getWidth() - 30;
    int panelX = (canvas.getWidth() - panelWidth) / 2;
    int panelY = topY + 10;
    // Grows the panel from its centre, at growStep / 5 of its full size each frame. Rows are
    // drawn only once the step reaches 5.
    drawGold(g, panelX + (panelWidth - panelWidth * growStep / 5) / 2, panelY + (panelHeight - panelHeight * growStep / 5) / 2, panelWidth * growStep / 5, panelHeight * growStep / 5);
    
    if (growStep < 5) growStep++;
    if (growStep >= 5) {
      if (count > 0) {
        int rows = panelHeight / h;
        int first = 0;int end = 0;
        // Scroll window of `rows` rows. The selection stays in view; once past the first page it
        // is pinned to the last visible row. With rows = 8 and selectedIndex = 10: first = 3 and
        // end = min(11, count).
        if (selectedIndex < rows) {
          first = 0;
          end = first + rows < count ? first + rows : count;
        } else {
          first = selectedIndex - (rows - 1);
          end = first + rows < count ? first + rows : count;
        }
        
        int y = panelY + 3;
        // reserve units are counted from the head of the party, the rows above the window too
        int reserveIndex = 0;
        for (int j = 0; j < first; j++) if (isReserve((Combatant)party.elementAt(j))) reserveIndex++;
        
        for (int j = first; j < end; j++) {
          Combatant r = (Combatant)party.elementAt(j);
          if ((selectedIndex == j) && (screenState == 22)) {
            g.drawImage(fingerImage, panelX + frameCounter / 6 % 2 * 3, y + (h - fingerImage.getHeight()) / 2, 0);
          }
          
          String name = cardLabel(r, true);
          name = new StringBuffer().append(name).append(" LV:").append(r.level).toString();
          if (isReserve(r)) {
            if (markedUnit == r) {
              drawOutlinedText(g, name, panelX + 18, y, 16776960, 0);
            } else if (reserveIndex < rosterSize) {
              // Only the first rosterSize visible reserve units get the highlight colour. The
              // hovered unit's colour takes precedence.
              drawOutlinedText(g, name, panelX + 18, y, 16711680, 0);
            } else {
              drawOutlinedText(g, name, panelX + 18, y, 16777215, 0);
            }
            reserveIndex++;
          } else if (markedUnit == r) {
            drawOutlinedText(g, name, panelX + 18, y, 16776960, 0);
          } else {
            drawOutlinedText(g, name, panelX + 18, y, 14474460, 0);
          }
          
          y += h;
        }
        if (first > 0) {
          Util.drawFrame(canvas, g, upDownArrowImage, canvas.getWidth() - 14 >> 1, panelY - 6 - frameCounter / 6 % 2 * 2, 14, 8, 0);
        }
        
        if (end < count) {
          Util.drawFrame(canvas, g, upDownArrowImage, canvas.getWidth() - 14 >> 1, panelY + panelHeight - frameCounter / 6 % 2 * 2, 14, 8, 1);
        }
      }
      else
      {
        String banner = "无战士";
        drawOutlinedText(g, banner, panelX + (panelWidth - GameScreen.font.stringWidth(banner) >> 1), panelY + 20, 16777215, 0);
      }
    }
    
    if (count > 0) {
      // Drawn even while the panel is still growing. selectedIndex must be below party.size().
      drawUnitInfo(g, (Combatant)party.elementAt(selectedIndex), -1);
    }
    
    g.setColor(oldColor);
    
    drawControls(g, true, true);
  }
  
  boolean unequipSlot(Combatant unit, int group)
  {
    Item oldItem = null;
    if (Item.itemTypes[group].isWeapon) {
      oldItem = unit.primaryGear;
      unit.primaryGear = null;
    }
    else if (Item.itemTypes[group].isEquip) {
      int index = Combatant.indexOfSlot(unit, group);
      if (index != -1) {
        oldItem = unit.gearSlots[index];
        unit.gearSlots[index] = null;
      }
    }
    // Stats are recalculated even when the slot was already empty. The method returns true in
    // every case.
    Combatant.recalcStats(unit);
    if (oldItem != null) {
      // A removed item goes back to the list for its slot, so it can be equipped again.
      itemsOfType(group).addElement(oldItem);
      oldItem = null;
    }
    return true;
  }
  
  boolean equipItem(Combatant unit, Item item)
  {
    // Items with no quantity left are refused before anything changes.
    if (item.durability <= 0) {
      return false;
    }
    Item oldItem; if (Item.isEquippable(item.id)) {
      int group = Item.groupOf(item.id);
      oldItem = null;
      if (Item.isWeapon(item.id)) {
        oldItem = unit.primaryGear;
        unit.primaryGear = item;
      } else {
        int index = Combatant.indexOfSlot(unit, group);
        // No -1 check here, unlike unequipSlot, so the unit must have a slot of this item's type.
        oldItem = unit.gearSlots[index];
        unit.gearSlots[index] = item;
      }
      Combatant.recalcStats(unit);
      Vector v = itemsOfType(group);
      // The equipped item leaves its slot list and any displaced item joins the same list. The
      // count of items stays the same.
      v.removeElement(item);
      if (oldItem != null) {
        v.addElement(oldItem);
      }
      oldItem = null;
      return true;
    }
    return false;
  }
  
  void drawContextMenu(Graphics g)
  {
    // States 29 and 30 show the equipment panel under the popup, while other states show the unit
    // list.
    if ((screenState != 29) && (screenState != 30)) {
      drawUnitList(g);
    } else {
      drawEquipPanel(g);
    }
    // The popup is sized for four wide characters plus 40px.
    int w = GameScreen.font.stringWidth("一二三四") + 40;int h = GameScreen.font.getHeight() * contextItems.length + 10;
    int popupX = canvas.getWidth() - w >> 1;
    int popupY = canvas.getHeight() - h >> 1;
    drawScrollList(g, contextItems, popupX, popupY, w, h, infoScroll);
    drawControls(g, true, true);
  }
  
  int countCompleted() {
    int count = 0;
    for (int i = 0; i < seenSpecies.length; i++) {
      if (seenSpecies[i] == 1) {
        count++;
      }
    }
    return count;
  }
  
  void drawCollectionProgress(Graphics g) {
    int oldColor = g.getColor();
    drawBackground(g);
    
    g.setColor(255, 255, 255);
    
    int h = GameScreen.font.getHeight();
    // Integer percentage, rounded down: 7 of 30 completed gives 23%. seenSpecies must not be empty.
    String t = new StringBuffer().append("当前图鉴完成度").append(countCompleted() * 100 / seenSpecies.length).append("%").toString();
    drawGold(g, 0, 0, canvas.getWidth(), 20);
    
    drawOutlinedText(g, t, (canvas.getWidth() - GameScreen.font.stringWidth(t)) / 2, (20 - h) / 2, 16777215, 0);
    
    int panelHeight = canvas.getHeight() / 3 * 2;
    int panelWidth = canvas.getWidth() - 20;
    int panelX = (canvas.getWidth() - panelWidth) / 2;
    // Two thirds of the free space goes above the panel. On a 320px screen the 212px panel starts
    // at y = 72.
    int panelY = (canvas.getHeight() - panelHeight) / 3 * 2;
    drawWindow(g, panelX, panelY, panelWidth, panelHeight);
    int count = Combatant.monsters.length;int rows = 0;
    rows = panelHeight / h;
    int first = 0;int end = 0;
    if (selectedIndex < rows) {
      first = 0;
      end = first + rows < count ? first + rows : count;
    } else {
      first = selectedIndex - (rows - 1);
      end = first + rows < count ? first + rows : count;
    }
    
    int y = panelY + 3;
    
    for (int j = first; j < end; j++) {
      if (selectedIndex == j) {
        g.drawImage(fingerImage, panelX + frameCounter / 6 % 2 * 3, y + (h - fingerImage.getHeight()) / 2, 0);
      }
      
      String name = new StringBuffer().append(j + 1).append(":").toString();
      // An entry of 0 hides the name. seenSpecies must be at least as long as Combatant.monsters.
      if (seenSpecies[j] == 0) {
        g.setColor(0);
        name = new StringBuffer().append(name).append("??未知??").toString();
      } else {
        g.setColor(255, 0, 0);
        name = new StringBuffer().append(name).append(Combatant.nameOf(j, this)).toString();
      }
      int x = panelX + 3 + (panelWidth - GameScreen.font.stringWidth(name)) / 2;
      g.drawString(name, x, y, 0);
      drawRaceIcon(g, Combatant.factionName(Combatant.getFaction(j, this)), x + GameScreen.font.stringWidth(name) + 3, y);
      
      y += h;
    }
    if (first > 0) {
      Util.drawFrame(canvas, g, upDownArrowImage, canvas.getWidth() - 14 >> 1, panelY - 6 - frameCounter / 6 % 2 * 2, 14, 8, 0);
    }
    
    if (end < count) {
      Util.drawFrame(canvas, g, upDownArrowImage, canvas.getWidth() - 14 >> 1, panelY + panelHeight - frameCounter / 6 % 2 * 2, 14, 8, 1);
    }
    
    g.setColor(oldColor);
    
    drawControls(g, true, true);
  }
  
  void drawEquipPanel(Graphics g)
  {
    drawBackground(g);
    int oldColor = g.getColor();
    g.setColor(255, 255, 255);
    
    int h = GameScreen.font.getHeight();int i = 0;int count = party.size();
    
    int mPaneY = 0;
    int mPaneH = 0;int mPaneX = 0;
    // i is still 0 here, so the pane is three text rows plus 5px: one for the weapon and up to two
    // for slots.
    mPaneH = i + 3 * h + 5;
    int panelHeight = canvas.getHeight() - mPaneH - 5;
    int panelWidth = canvas.getWidth() - 20;
    int panelX = (canvas.getWidth() - panelWidth) / 2;
    int panelY = 0 + 2;
    drawWindow(g, panelX, panelY, panelWidth, panelHeight);
    if (count > 0) {
      int rows = panelHeight / h;
      int first = 0;int end = 0;
      if (selectedIndex < rows) {
        first = 0;
        end = first + rows < count ? first + rows : count;
      } else {
        first = selectedIndex - (rows - 1);
        end = first + rows < count ? first + rows : count;
      }
      
      int y = panelY + 3;
      
      for (int j = first; j < end; j++) {
        Combatant r = (Combatant)party.elementAt(j);
        if ((selectedIndex == j) && ((screenState == 27) || (screenState == 28)))
        {
          g.drawImage(fingerImage, panelX + frameCounter / 6 % 2 * 3, y + (h - fingerImage.getHeight()) / 2, 0);
        }
        
        String name = cardLabel(r, true);
        name = new StringBuffer().append(name).append(" LV:").append(r.level).toString();
        
        g.setColor(255, 255, 255);
        drawOutlinedText(g, name, panelX + 18, y, 16777215, 0);
        
        if (shopMenu != null) {
          String use = "";
          int code = shopMenu.selectedItem.id;
          if (Item.isEquippable(code)) {
            if (Item.isWeapon(code))
            {
              // An item fits if the unit has no weapon type (-1) or that type matches the item's
              // slot.
              if ((Combatant.getWeaponType(r.monsterId, this) != Item.groupOf(code)) && (Combatant.getWeaponType(r.monsterId, this) != -1)) {
                use = "无法装";
              } else
                use = "可以装";
            } else {
              use = "可以装";
            }
            drawOutlinedText(g, use, panelX + 20 + GameScreen.font.stringWidth(name), y, 16777215, 0);
          }
        }
        
        y += h;
      }
      if (first > 0) {
        Util.drawFrame(canvas, g, upDownArrowImage, canvas.getWidth() - 14 >> 1, panelY - 6 - frameCounter / 6 % 2 * 2, 14, 8, 0);
      }
      
      if (end < count) {
        Util.drawFrame(canvas, g, upDownArrowImage, canvas.getWidth() - 14 >> 1, panelY + panelHeight - frameCounter / 6 % 2 * 2, 14, 8, 1);
      }
    } else
    {
      String banner = "无战士";
      drawOutlinedText(g, banner, panelX + (panelWidth - GameScreen.font.stringWidth(banner) >> 1), panelY + 20, 16777215, 0);
    }
    
    mPaneY = canvas.getHeight() - mPaneH;
    drawWindow(g, mPaneX, mPaneY, canvas.getWidth(), mPaneH);
    if (count > 0) {
      mPaneY = mPaneY + 3;
      Combatant r = (Combatant)party.elementAt(selectedIndex);
      g.setColor(255, 255, 255);
      mPaneX = 3;
      drawOutlinedText(g, "武器：", mPaneX, mPaneY, 16777215, 0);
      mPaneX += 5;mPaneX += GameScreen.font.stringWidth("武器:");
      if (r.primaryGear != null) {
        Util.drawFrame(canvas, g, Item.getImage(r.primaryGear.id, this), mPaneX, mPaneY, 16, 16, Item.getIconFrame(r.primaryGear.id));
        
        g.drawImage(instance.itemFrameImage, mPaneX, mPaneY, 0);
        // Skips the 16px icon plus a 2px gap.
        mPaneX += 18;
        int[] color = Item.getNameColor(r.primaryGear.id);
        g.setColor(color[0], color[1], color[2]);
        color = null;
        drawOutlinedText(g, Item.getName(r.primaryGear, r.primaryGear.id), mPaneX, mPaneY, 16777215, 0);
      }
      else
      {
        drawOutlinedText(g, "无装备", mPaneX, mPaneY, 16777215, 0);
      }
      // Capped at two slots so the lines fit the three-row pane.
      for (int j = 0; (j < 2) && (j < r.slotTypes.length); j++) {
        mPaneX = 3;
        mPaneY += h;
        drawOutlinedText(g, new StringBuffer().append(Item.getTypeName(r.slotTypes[j])).append("：").toString(), mPaneX, mPaneY, 16777215, 0);
        
        mPaneX += 5;
        mPaneX += GameScreen.font.stringWidth(new StringBuffer().append(Item.getTypeName(r.slotTypes[j])).append(":").toString());
        int slot = Combatant.indexOfSlot(r, r.slotTypes[j]);
        if (r.gearSlots[slot] != null) {
          Util.drawFrame(canvas, g, Item.getImage(r.gearSlots[slot].id, this), mPaneX, mPaneY, 16, 16, Item.getIconFrame(r.gearSlots[slot].id));
          
          g.drawImage(instance.itemFrameImage, mPaneX, mPaneY, 0);
          mPaneX += 18;
          int[] color = Item.getNameColor(r.gearSlots[slot].id);
          g.setColor(color[0], color[1], color[2]);
          color = null;
          drawOutlinedText(g, Item.getName(r.gearSlots[slot], r.gearSlots[slot].id), mPaneX, mPaneY, 16777215, 0);
        }
        else
        {
          drawOutlinedText(g, "无装备", mPaneX, mPaneY, 16777215, 0);
        }
      }
      
      r = null;
    }
    g.setColor(oldColor);
    
    drawControls(g, true, true);
  }
  
  void drawRandomBackdrop(Graphics g)
  {
    // A backdrop is chosen again on every call, so repeated draws switch between scene, white and
    // black.
    int type = Util.randomInt(random, 3);
    int oldColor = g.getColor();
    if (type == 0) {
      // Kind 2 draws this screen's own scene instead of the current SceneView.
      if (kind == 2) {
        drawScene(g);
      } else if (Game.current != null) {
        Game.current.draw(g);
      }
    } else if (type == 1) {
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    } else if (type == 2) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }
    g.setColor(oldColor);
  }
  
  int drawExpBar(Graphics g, int x, int y, int exp, int expToNext)
  {
    int neededWidth = 0;int drawX = x;
    g.drawImage(expIcon, drawX, y, 0);
    drawX += expIcon.getWidth() + 2;
    neededWidth += expIcon.getWidth() + 2;
    int numberWidth = drawNumber(g, exp, drawX, y);
    drawX += numberWidth;
    neededWidth += numberWidth;
    Util.drawFrame(canvas, g, digitSheet, drawX, y, 6, 9, 10);
    drawX += 6;
    neededWidth += 6;
    numberWidth = drawNumber(g, expToNext, drawX, y);
    drawX += numberWidth;
    neededWidth += numberWidth;
    return neededWidth;
  }
  
  int expToNextLevel(Combatant unit, int lv) {
    // Tier outweighs level by 20 to 1: level 5 at tier 2 gives 120 * (5 + 40) = 5400.
    return 120 * (lv + 20 * unit.evolutionCount);
  }
  
  int countCompletedTasks()
  {
    int num = 0;
    int activeCount = mainTasks.size();
    for (int i = 0; i < activeCount; i++) {
      if (((Effect)mainTasks.elementAt(i)).completed) {
        num++;
      }
    }
    int otherCount = sideTasks.size();
    for (int i = 0; i < otherCount; i++) {
      if (((Effect)sideTasks.elementAt(i)).completed) {
        num++;
      }
    }
    return num;
  }
  
  void drawTabMenu(Graphics g) { drawBackground(g);
    String[] menuItem = { "主线任务", "收集系任务", "战争系任务", "历史系任务", "取消" };
    
    // The width is twice the widest label, and infoPage marks the selected row.
    int maxItemWidth = GameScreen.font.stringWidth("收集系任务") * 2;
    int lineHeight = GameScreen.font.getHeight();
    int panelH = menuItem.length * lineHeight + 10;
    drawScrollList(g, menuItem, canvas.getWidth() - maxItemWidth >> 1, canvas.getHeight() - panelH >> 1, maxItemWidth, panelH, infoPage);
    
    menuItem = null;
    drawControls(g, true, true);
  }

    Image sceneImage = null;
    boolean textQueued = false;
    int size = 0;
    Image advisorPortrait = null; // portrait of the selected advisor
    static Image sideArrowImage = null; // left/right page arrows
    Image main = null;
    static Image badgeImage = null; // icon beside marked tasks
    int[] attrWidths = new int[slotCount];
    int[] field = new int[slotCount];
    String[] menuOptions = null;
    int menuOptionCount = 0;
    int enemyParty2 = 0;
    int[] attrRows = null;
    Image moduleImage = null;
    static int growMode = 0; // transition pattern on the wait screen
    int evolveStep = 0;
    int attrScroll = 0;
    int viewedMonsterId;
    /**
     * Runs when the object is built, so the static canvas must already be set before any
     * BattleScreen is constructed. Starting at the screen height puts the first help line just
     * below the bottom edge.
     */
    int scrollTextY = canvas.getHeight(); // y of the first help line
    String[] scrollTextLines = null;
    int bannerX = 0;
    Animation strikeAnim;
    int bannerAction = 0;
    int bannerFrame = 0;

    void paintTaskMenu(Graphics g) {
        int ocolor = g.getColor();
        drawBackground(g);
        g.setColor(0xFF, 0xFF, 0xFF);
        int lineHeight = GameScreen.font.getHeight();
        // title
        int titleH = 20;
        drawWindow(g, 0, 0, canvas.getWidth(), titleH);
        String title = "主线任务";
        if (screenState == 107) {
            title = "战役系任务";
        } else if (screenState == 105) {
            title = "收集系任务";
        } else if (screenState == 106) {
            title = "历史系任务";
        }
        drawOutlinedText(g, title, (canvas.getWidth() - GameScreen.font.stringWidth(title)) / 2, (titleH - lineHeight) / 2, 0, 0x8DA545);

        // Integer division comes first: height 320 gives 320/3=106, times 2 is 212, not 213.
        int panelH = canvas.getHeight() / 3 * 2;
        int panelW = canvas.getWidth() - 20;
        int panelX = (canvas.getWidth() - panelW) / 2;
        // Puts the panel two thirds down the free space: (320-212)/3*2 = 72.
        int panelY = (canvas.getHeight() - panelH) / 3 * 2;

        // The panel grows from the centre by one fifth per paint until growStep reaches 5. E.g.
        // panelW 220 at step 2 is 88 wide at x offset 66. growStep is static, so the detail view
        // shares the same step.
        drawGold(g, panelX + (panelW - panelW * growStep / 5) / 2, panelY + (panelH - panelH * growStep / 5) / 2, panelW * growStep / 5, panelH * growStep / 5);
        if (growStep < 5) {
            growStep++;
        }
        Vector tasks = null;
        // State 39 lists mainTasks. The other task states ask filterTasks.
        if (screenState == 39) {
            tasks = mainTasks;
        } else {
            tasks = filterTasks(screenState);
        }

        int taskCount = tasks.size();
        if (taskCount > 0) {
            int count = panelH / lineHeight;

            int start = 0;
            int end = 0;
            int itemY = 0;       // Y offset within panel
            // While the cursor is inside the first page, the window starts at 0. Past it, the
            // window ends on the cursor. E.g. count 10 and infoScroll 12 give rows 3..12. end
            // never passes taskCount.
            if (infoScroll < count) {
                start = 0;
                end = start + count < taskCount ? (start + count) : taskCount;
            } else {
                start = infoScroll - (count - 1);
                end = start + count < taskCount ? (start + count) : taskCount;
            }
            itemY = panelY + 3;

            int pageStartIdx = start;
            g.setColor(0xFF, 0xFF, 0xFF);
            for (int i = start; i < end; i++) {
                if (infoScroll == i) {
                    // The cursor shifts 3 px every 6 frames.
                    g.drawImage(fingerImage, panelX + frameCounter / 6 % 2 * 3, itemY + (lineHeight - fingerImage.getHeight()) / 2, 0);
                }
                Effect task = (Effect) tasks.elementAt(i);
                String str = Effect.nameOf(task.id, this);
                // The title is centred together with 12 px room for the badge drawn to its right.
                drawOutlinedText(g, str, panelX + 3 + (panelW - (GameScreen.font.stringWidth(str) + 12)) / 2, itemY, 0xFFFFFF, 0);
                if (task.updated) {
                    Util.drawFrame(canvas, g, badgeImage, panelX + 3 + (panelW - (GameScreen.font.stringWidth(str) + 8)) / 2 + GameScreen.font.stringWidth(str), itemY, 12, 12, 1);
                }
                itemY += lineHeight;
            }
            // The up arrow shows when rows are hidden above, the down arrow when rows remain
            // below.
            if (pageStartIdx > 0) {
                Util.drawFrame(canvas, g, upDownArrowImage, (canvas.getWidth() - 14) >> 1, panelY - 6 - frameCounter / 6 % 2 * 2, 14, 8, 0);
            }
            if (end < taskCount) {
                Util.drawFrame(canvas, g, upDownArrowImage, (canvas.getWidth() - 14) >> 1, panelY + panelH - frameCounter / 6 % 2 * 2, 14, 8, 1);
            }
        } else {
            String str = "暂无！";
            drawOutlinedText(g, str, (canvas.getWidth() - GameScreen.font.stringWidth(str)) >> 1, (canvas.getHeight() - GameScreen.font.getHeight()) >> 1, 0xFFFFFF, 0);
        }

        g.setColor(ocolor);
        drawControls(g, true, true);
    }

    void paintTaskDetail(Graphics g) {
        drawBackground(g);
        int lineHeight = GameScreen.font.getHeight();
        int winW = canvas.getWidth() - 10;
        int winH = canvas.getHeight() - 20;
        int winX = (canvas.getWidth() - winW) >> 1;
        int winY = (canvas.getHeight() - winH) >> 1;
        drawGold(g, winX + (winW - winW * growStep / 5) / 2, winY + (winH - winH * growStep / 5) / 2, winW * growStep / 5, winH * growStep / 5);
        if (growStep < 5) {
            growStep++;
        }
        int ocolor = g.getColor();
        g.setColor(0xFF, 0xFF, 0xFF);
        // the task text is loaded and wrapped once, then paged through
        if (CharacterScreen.lines == null) {
            String taskStr = canvas.readResourceText("/task/" + shownTaskId);
            // The first character of the resource text is dropped. An empty text makes
            // substring(1, 0) throw.
            taskStr = taskStr.substring(1, taskStr.length());
            CharacterScreen.lines = Util.wrapText(taskStr, canvas.getWidth() - 15, canvas);
            CharacterScreen.lineOffset = 0;
        }
        // listIndex counts wrapped lines. The right arrow stays until the last line is at the top.
        if (CharacterScreen.lineOffset > 0) {
            Util.drawFrame(canvas, g, sideArrowImage, winX + frameCounter / 4 % 2 * 2, winY + ((winH - sideArrowImage.getHeight()) >> 1), 8, 14, 0);
        }
        if (CharacterScreen.lineOffset < CharacterScreen.lines.length - 1) {
            Util.drawFrame(canvas, g, sideArrowImage, canvas.getWidth() - 8 - frameCounter / 4 % 2 * 2, winY + ((winH - sideArrowImage.getHeight()) >> 1), 8, 14, 1);
        }
        // Leftover height is split above and below the text. E.g. winH 300 and lineHeight 16 give
        // 18 lines and pad 9, so a 4 px offset.
        int lines = (winH - 3) / lineHeight;
        int pad = winH - 3 - lines * lineHeight;
        for (int i = 0; i < lines; i++) {
            if ((CharacterScreen.lineOffset + i) < CharacterScreen.lines.length) {
                g.setColor(0);
                Util.drawText(canvas, g, CharacterScreen.lines[CharacterScreen.lineOffset + i], winX + 5, winY + 3 + i * lineHeight + pad / 2, 0);
            }
        }

        g.setColor(ocolor);
        drawControls(g, true, true);
    }

    void paintHelpText(Graphics g) {
        int ocolor = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        int lineHeight = GameScreen.font.getHeight();
        g.setColor(0xFF, 0xFF, 0xFF);
        // scrollTextLines must be set before state 91 is painted. Moving scrollTextY scrolls all lines
        // together.
        for (int i = 0; i < scrollTextLines.length; i++) {
            drawOutlinedText(g, scrollTextLines[i], 5, scrollTextY + i * lineHeight, 0xFFFFFF, 0x0);
        }
        g.setColor(ocolor);
        drawControls(g, true, true);
    }

    /** Screen blinking black and red behind an animation. */
    void paintFlash(Graphics g) {
        int centerX = canvas.getWidth() / 2;
        int centerY = canvas.getHeight() / 2;
        int sx = canvas.getWidth();
        int sy = canvas.getHeight();
        int ocolor = g.getColor();
        // The colour swaps every 2 frames.
        if ((frameCounter / 2) % 2 == 0) {
            g.setColor(0, 0, 0);
        } else {
            g.setColor(255, 0, 0);
        }
        // sy equals the screen height, so the fill always starts at y 0 and covers the whole
        // screen.
        g.fillRect(0, (canvas.getHeight() - sy) / 2, sx, sy);
        Animation.draw(slashAnim, g, centerX, centerY, 0, flashFrame, false);
        g.setColor(ocolor);
    }
    void paintSideBars(Graphics g){
        int ocolor = g.getColor();
        // The bars close in from both sides. Once animFrame reaches half the width, the screen is
        // covered. The colour is whatever g already holds.
        g.fillRect(0, 0, animFrame, canvas.getHeight());
        g.fillRect(canvas.getWidth()-animFrame, 0, animFrame, canvas.getHeight());
        g.setColor(ocolor);
    }
    void paintVerticalStripes(Graphics g){
        int ocolor = g.getColor();
        int gridX = 20;
        int gridY = canvas.getHeight();
        g.setColor(0, 0, 0);
        // One extra stripe covers the partial column at the right. E.g. width 240 gives 13
        // stripes.
        int totalX = canvas.getWidth()/gridX + 1;
        for(int i = 0; i<totalX;i++){
            g.fillRect(i*gridX, 0, animFrame, gridY);
        }
        g.setColor(ocolor);
    }
    void paintCenteredDots(Graphics g){
        int ocolor = g.getColor();
        int gridX = 30;
        int gridY = 30;

        int totalX = canvas.getWidth()/gridX + 1;
        int totalY = canvas.getHeight()/gridY + 1;
        for(int i = 0; i<totalX;i++){
            for(int j =0; j< totalY; j++) {
                // Each square is centred in its 30 px cell. E.g. animFrame 10 sits 10 px in, and
                // 30 fills the cell.
                g.fillRect(i * gridX+(gridX- animFrame)/2, j * gridY+(gridY-animFrame)/2, animFrame, animFrame);
            }
        }

        g.setColor(ocolor);
    }
    void paintGridDots(Graphics g){
        int ocolor = g.getColor();
        int gridX = 30;
        int gridY = 30;

        int totalX = canvas.getWidth()/gridX + 1;
        int totalY = canvas.getHeight()/gridY + 1;
        for(int i = 0; i<totalX;i++){
            for(int j =0; j< totalY; j++) {
                // Squares grow from each cell's top-left corner.
                g.fillRect(i * gridX, j * gridY, animFrame, animFrame);
            }
        }

        g.setColor(ocolor);
    }
    /** "Please wait" screen over a transition pattern chosen by growMode. */
    void paintWaitScreen(Graphics g) {
        // Any growMode other than 0..3 draws only the text.
        switch (growMode) {
            case 0:
                paintGridDots(g);
                break;
            case 1:
                paintCenteredDots(g);
                break;
            case 2:
                paintVerticalStripes(g);
                break;
            case 3:
                paintSideBars(g);
                break;
            default:
                break;
        }

        int ocolor = g.getColor();
        String str = "请稍等";
        g.setColor(0xFF, 0xFF, 0xFF);
        // This still centres the text: subtraction binds tighter than the shift, so the x is
        // (width - textWidth) >> 1.
        drawOutlinedText(g, str, canvas.getWidth() - GameScreen.font.stringWidth(str) >> 1, (canvas.getHeight() - GameScreen.font.getHeight()) >> 1, 0xFFFFFF, 0);
        g.setColor(ocolor);
    }

    void paintSpriteBox(Graphics g) {
        int ocolor = g.getColor();
        int wide = canvas.getWidth();
        int high = Animation.frameSize(bannerAnim, bannerAction, bannerFrame)[1];
        boolean barOnly = false;
        // sprite scrolled out to the left: only the shrinking bar is drawn
        if (bannerX < (-1) * Animation.frameSize(bannerAnim, bannerAction, bannerFrame)[0]) {
            high = Math.abs(high + (bannerX + Animation.frameSize(bannerAnim, bannerAction, bannerFrame)[0]));
            barOnly = true;
        }
        int panelX = 0;
        int panelY = (canvas.getHeight() - high) / 2;
        drawGradient(g, panelX, panelY, wide, high, 250, 50, 50, 0x87, 7, 10, 1, 1, false);
        if (barOnly) {
            g.setColor(ocolor);
            return;
        }
        if (speedLines != null) {
            for (int i = 0; i < speedLines.length; i++) {
                speedLines[i].draw(g, 0, 0);
            }
        }
        // The sprite is anchored at the bottom edge of the bar.
        Animation.draw(bannerAnim, g, bannerX, panelY + high, bannerAction, bannerFrame, false);
        g.setColor(ocolor);
    }

    // advisor list with the selected advisor's portrait and description
    void paintAdvisorMenu(Graphics g) {
        int ocolor = g.getColor();
        drawBackground(g);
        int detailH = 100;
        int winW = canvas.getWidth() - 30;
        int listH = canvas.getHeight() - detailH - 6;
        drawWindow(g, 15, 20, winW, canvas.getHeight() - 40);
        int count = advisorIds.size();
        int lineHeight = GameScreen.font.getHeight();
        int panelY = 32;
        int itemX = 10;
        if (count > 0) {
            int total = listH / lineHeight;

            int start = 0;
            int end = 0;
            // Same windowing as the task list, driven by infoPage.
            if (infoPage < total) {
                start = 0;
                end = (start + total) < count ? (start + total) : count;
            } else {
                start = infoPage - (total - 1);
                end = (start + total) < count ? (start + total) : count;
            }
            int itemY = panelY + 3;
            int selectedId = -1;
            int pageStartIdx = start;
            for (int i = start; i < end; i++) {
                // Each entry must be a decimal string, or parseInt throws NumberFormatException.
                int id = Integer.parseInt((String) advisorIds.elementAt(i));
                if (infoPage == i) {
                    selectedId = id;
                    g.drawImage(
                            fingerImage,
                            itemX + frameCounter / 6 % 2 * 3,
                            itemY + (lineHeight - fingerImage.getHeight()) / 2,
                            0);
                }
                String str = TextUtil.nameOf(id);
                drawOutlinedText(g, str, itemX + (winW - GameScreen.font.stringWidth(str)) / 2, itemY, 0, 0x8DA545);
                itemY += lineHeight;
            }
            if (pageStartIdx > 0) {
                Util.drawFrame(canvas, g, upDownArrowImage, (canvas.getWidth() - 14) >> 1, panelY - 6 - frameCounter / 6 % 2 * 2, 14, 8, 0);
            }
            if (end < count) {
                Util.drawFrame(canvas, g, upDownArrowImage, (canvas.getWidth() - 14) >> 1, panelY + listH - frameCounter / 6 % 2 * 2, 14, 8, 1);
            }
            if (selectedId != -1) {
                int pX = 5;
                int pY = canvas.getHeight() - detailH;
                // The portrait and the wrapped text are cached. When the selection moves, advisorPortrait and
                // attrLines must be cleared, or the old advisor's portrait and text stay on
                // screen.
                if (advisorPortrait == null) {
                    advisorPortrait = Util.loadImage(advisorPortrait, TextUtil.advisorImage(selectedId));
                }
                int portraitH = advisorPortrait.getHeight();
                // Only the top 100 px of a taller portrait is drawn.
                if (portraitH > detailH) {
                    portraitH = detailH;
                }
                // The portrait is drawn 21 px above the description area.
                Util.drawRegion(g, advisorPortrait, 0, 0, advisorPortrait.getWidth(), portraitH, 0, pX, pY - 21, 0);
                pX = advisorPortrait.getWidth() + 5;
                pY += 3;
                int viewW = winW - advisorPortrait.getWidth() - 10;
                if (attrLines == null) {
                    attrLines = Util.wrapText("智囊团属性&" + TextUtil.advisorInfo(selectedId), viewW, canvas);
                    attrScroll = 0;
                }

                int lines = (detailH - 3) / lineHeight;
                int pad = detailH - 3 - lines * lineHeight;
                for (int i = 0; i < lines; i++) {
                    if ((attrScroll + i) < attrLines.length) {
                        drawOutlinedText(g, attrLines[attrScroll + i], pX, pY + i * lineHeight + pad / 2, 0xFFFFFF, 0);
                    }
                }
            }
        } else {
            String str = "无智囊团";
            drawOutlinedText(g, str, itemX + ((winW - GameScreen.font.stringWidth(str)) >> 1), panelY + 20, 0, 0x8DA545);
        }
        g.setColor(ocolor);
        drawControls(g, true, true);
    }

    // shows the card, then blinks between it and its next rank, then the next rank alone
    void paintCardAnimation(Graphics g) {
        // currentCard must be set, and rank + 1 must have a name and an animation.
        int curType = currentCard.monsterId;
        int nxtType = curType + 1;
        int w = 100, h = 100;
        drawWindow(g, (canvas.getWidth() - w) >> 1, (canvas.getHeight() - h) >> 1, w, h);
        int titleH = 5 + GameScreen.font.getHeight() + 5;
        int titleY = ((canvas.getHeight() - h) >> 1) - 5 - titleH;
        drawGold(g, (canvas.getWidth() - w) >> 1, titleY, w, titleH);
        String desc = "";
        int ocolor = g.getColor();
        g.setColor(0xFF, 0xFF, 0xFF);
        // evolveStep sets the phase. Up to 30 the current rank blinks. From 31 to 69 the current and
        // next rank swap every 2 steps, e.g. 32/2=16 shows current and 34/2=17 shows next. From 70
        // to 99 the next rank shows alone. From 100 on, only the panels are drawn.
        if (evolveStep <= 30) {
            desc = Combatant.nameOf(curType, this);
            drawOutlinedText(g, desc, (canvas.getWidth() - GameScreen.font.stringWidth(desc)) >> 1, titleY + 5, 0xFFFFFF, 0);
            if ((evolveStep / 2) % 2 == 0) {
                // The frame index wraps with the frame count, so an animation with zero frames
                // throws ArithmeticException.
                Animation.draw(Combatant.loadSprite(curType, this), g, canvas.getWidth() >> 1, ((canvas.getHeight() - h) >> 1) + h / 2 + 30, 0, frameCounter / 3 % Animation.frameCount(Combatant.loadSprite(curType, this), 0), false);
            }
        } else if ((evolveStep > 30) && (evolveStep < 70)) {
            if ((evolveStep / 2) % 2 == 0) {
                String desc1 = Combatant.nameOf(currentCard.monsterId, this);
                drawOutlinedText(g, desc1, (canvas.getWidth() - GameScreen.font.stringWidth(desc1)) >> 1, titleY + 5, 0xFFFFFF, 0);
                Animation.draw(Combatant.loadSprite(curType, this), g, canvas.getWidth() >> 1, ((canvas.getHeight() - h) >> 1) + h / 2 + 30, 0, frameCounter / 3 % Animation.frameCount(Combatant.loadSprite(curType, this), 0), false);
            } else {
                String desc1 = Combatant.nameOf(currentCard.monsterId + 1, this);
                drawOutlinedText(g, desc1, (canvas.getWidth() - GameScreen.font.stringWidth(desc1)) >> 1, titleY + 5, 0xFFFFFF, 0);
                Animation.draw(Combatant.loadSprite(nxtType, this), g, canvas.getWidth() >> 1, ((canvas.getHeight() - h) >> 1) + h / 2 + 30, 0, frameCounter / 3 % Animation.frameCount(Combatant.loadSprite(nxtType, this), 0), false);
            }
        } else if ((evolveStep >= 70) && (evolveStep < 100)) {
            String desc1 = Combatant.nameOf(currentCard.monsterId + 1, this);
            drawOutlinedText(g, desc1, (canvas.getWidth() - GameScreen.font.stringWidth(desc1)) >> 1, titleY + 5, 0xFFFFFF, 0);
            Animation.draw(Combatant.loadSprite(nxtType, this), g, canvas.getWidth() >> 1, ((canvas.getHeight() - h) >> 1) + h / 2 + 30, 0, frameCounter / 3 % Animation.frameCount(Combatant.loadSprite(nxtType, this), 0), false);
        }

        g.setColor(ocolor);
    }

    /**
     * A null unit pushes the current state as "state@0" for popState to restore. A non-null unit
     * is kept instead and nothing is pushed. openCreatureInfo(null) leaves activeCommand as it was.
     */
    void openCreatureInfo(int monsterId, Figure command) {
        viewedMonsterId = monsterId;
        if (command != null) {
            activeCommand = command;
        } else {
            // remember the current state so it can be restored later
            history.addElement(String.valueOf(screenState) + "@0");
        }
        // State 104 shows the creature info for viewedMonsterId.
        screenState = 104;
    }

    /**
     * The path is chosen by activeCommand, not by how openCreatureInfo was called. Unit.releaseAllImages always runs
     * first, on both paths.
     */
    void closeCreatureInfo() {
        Combatant.releaseAllImages();
        if (activeCommand != null) {
            clearCallback(activeCommand);
            advance();
        } else {
            popState();
        }
    }

    // The status screen's backdrop, drawn centred when one is set.
    void drawSceneImage(Graphics g) {
        g.drawImage(sceneImage, (canvas.getWidth() - sceneImage.getWidth()) / 2, (canvas.getHeight() - sceneImage.getHeight()) / 2, 0);
    }

    public void paint(Graphics g) {
        // Cases that return skip the message box check at the end. Cases that break fall through
        // to it.
        switch (screenState) {
            case 7:
            case 8:
                drawMessage(g);
                return;

            case 10:
                drawFlash(g);
                return;

            case 12:
                drawChoiceBox(g);
                return;

            case 13:
                drawBackground(g);
                drawSkillMenu(g, recipient, infoPage);
                break;

            case 15:
                drawLoadingScreen(g);
                return;

            case 16:
                getBattleView().drawChoices(g);
                break;

            case 17:
                getBattleView().drawEnemyTargets(g);
                break;

            case 18:
                getBattleView().drawAllyTargets(g);
                break;

            case 19:
                drawSkillMenu(g, currentCard, selectedIndex);
                break;

            case 20:
                if (sceneImage != null) {
                    drawSceneImage(g);
                }
                characterScreen.paint(g);
                break;

            case 21:
            case 99:
                drawGameMenu(g);
                break;

            case 22:
                drawUnitList(g);
                break;

            case 23:
            case 29:
            case 30:
                drawContextMenu(g);
                break;

            case 24:
                drawCollectionProgress(g);
                break;

            case 27:
            case 28:
                drawEquipPanel(g);
                break;

            case 31:
            case 32:
                break;

            case 33:
                drawRandomBackdrop(g);
                break;

            case 34:
                getBattleView().drawAction(g);
                break;

            case 36:
                paintCardAnimation(g);
                break;

            case 38:
                drawTabMenu(g);
                break;

            case 39:
            case 105:
            case 106:
            case 107:
                paintTaskMenu(g);
                break;

            case 41:
                paintTaskDetail(g);
                break;

            case 72:
                Game.current.draw(g);
                break;

            case 74:
            case 75:
                shopMenu.drawByMode(g);
                break;

            case 78:
            case 79:
                MenuScreen.paintHelp(g);
                break;

            case 80:
                MenuScreen.paintSoundOptions(g);
                return;

            case 83:
                new GameShopMenu().drawHintBox(g);
                break;

            case 84:
                new GameShopMenu().drawMenu(g, this);
                break;

            case 88:
                getBattleView().drawSummary(g);
                break;

            case 91:
                paintHelpText(g);
                break;

            case 95:
                paintFlash(g);
                break;

            case 96:
                paintWaitScreen(g);
                break;

            case 97:
                paintSpriteBox(g);
                break;

            case 98:
                paintText(g);
                break;

            case 101:
                paintOverlay(g);
                break;

            case 102:
                paintAdvisorMenu(g);
                break;

            case 103:
                getBattleView().drawResult(g);
                break;

            case 104:
                drawCardStats(g, Combatant.loadSprite(viewedMonsterId, this), viewedMonsterId);
                break;

            default:
                drawScene(g);
                // Only state 2 adds the ticker over the scene.
                if (screenState == 2) {
                    drawTicker(g);
                }
                break;
        }
        // A null currentStep counts as empty, so the box shows whenever keys are handled and
        // nothing is queued.
        if (textQueued && (busy || currentStep == null || currentStep.size() <= 0)) {
            drawMessageBox(g);
        }
    }


	static int messageHoldTicks = 0;
	static String currentText = null;
	static String[] currentTextLines = null;
	boolean spotlightOn = false;
	Animation shadowAnim;
	int cameraY;
	int textAlign;
	int offsetY;
	int barHeight = 0;
	String dialogText = "";
	Image promptImage = null;
	Image exitArrowImage = null;
	String banner = "";
	boolean blankBackground = false;
	static Image spellEffectImage = null;
	boolean showPrompt = false;
	int animationX;
	Image pointerImage = null;
	int scrolledLines = 0;
	boolean offerRevive = true;

	void drawSkillMenu(Graphics graphics, Combatant unit, int index) {
		int savedColor = graphics.getColor();
		graphics.setColor(255, 255, 255);

		int skillCount = countSkills(unit);
		int slotHeight = 20;
		// This list height is not the field barHeight, so it does not follow the
		// letterbox height.
		int listHeight = 80;
		int menuWidth = canvas.getWidth() - 10 * 2;
		int menuX = (canvas.getWidth() - menuWidth) / 2;
		int menuY = (canvas.getHeight() - listHeight) / 2;

		drawWindow(graphics, menuX, menuY - slotHeight, menuWidth, slotHeight);
		CharacterScreen.drawStatRow(graphics, menuX + 10, menuY - slotHeight + 3, unit.maxMp, unit.mp, false);
		drawGold(graphics, menuX, menuY, menuWidth, listHeight);

		if (skillCount > 0) {
			int itemHeight = GameScreen.font.getHeight();
			int visibleCount = listHeight / itemHeight;
			int total = skillCount;
			int startIdx;
			int endIdx;
			// The list scrolls only once the selection passes the last visible row, and then the
			// selection stays on the bottom row. With listHeight 80 and a 16 px font, 5 rows fit,
			// so index 7 shows rows 3 to 7.
			if (index < visibleCount) {
				startIdx = 0;
				endIdx = startIdx + visibleCount < total ? startIdx + visibleCount : total;
			} else {
				startIdx = index - (visibleCount - 1);
				endIdx = startIdx + visibleCount < total ? startIdx + visibleCount : total;
			}
			int y = menuY + 3;
			for (int i = startIdx; i < endIdx; i++) {
				int skillId = unit.skillSlots[i][0];
				if (index == i) {
					// The cursor moves 3 px back and forth, switching every 6 frames.
					int cursorX = menuX + (frameCounter / 6 % 2) * 3;
					int cursorY = y + (itemHeight - fingerImage.getHeight()) / 2;
					graphics.drawImage(fingerImage, cursorX, cursorY, 0);
				}
				String text = SkillInfo.nameOf(skillId, this) + "  \u6d88\u8017 " + SkillInfo.getSkillCost(unit.skillSlots[i][0], this);
				graphics.setColor(255, 255, 255);
				drawOutlinedText(graphics, text, menuX + 18, y, 16777215, 0);
				y += itemHeight;
			}
			if (startIdx > 0) {
				int arrowX = (canvas.getWidth() - 14) >> 1;
				int arrowY = menuY - 6 - (frameCounter / 6 % 2) * 2;
				Util.drawFrame(canvas, graphics, upDownArrowImage, arrowX, arrowY, 14, 8, 0);
			}
			if (endIdx < total) {
				int arrowX = (canvas.getWidth() - 14) >> 1;
				int arrowY = menuY + listHeight - 4 - (frameCounter / 6 % 2) * 2;
				Util.drawFrame(canvas, graphics, upDownArrowImage, arrowX, arrowY, 14, 8, 1);
			}

			// 描述区域
			int descX = 0;
			int descWidth = canvas.getWidth();
			int descHeight = itemHeight * 3 + 5;
			drawGold(graphics, descX, canvas.getHeight() - descHeight, descWidth, descHeight);

			// The description is wrapped only while textLines is null. It must be reset to null
			// when the selection changes, or the previous skill's text stays on screen.
			if (MenuScreen.textLines == null) {
				MenuScreen.textLines = Util.wrapText(SkillInfo.getSkillDescription(unit.skillSlots[index][0], instance), descWidth - 10, canvas);
				MenuScreen.topLine = 0;
			}

			if (MenuScreen.topLine > 0) {
				int leftArrowX = descX - 5 + (frameCounter / 4 % 2) * 2;
				int leftArrowY = canvas.getHeight() - descHeight + ((descHeight - sideArrowImage.getHeight()) >> 1);
				Util.drawFrame(canvas, graphics, sideArrowImage, leftArrowX, leftArrowY, 8, 14, 0);
			}
			if (MenuScreen.topLine < MenuScreen.textLines.length - 1) {
				int rightArrowX = descX + descWidth - 3 - (frameCounter / 4 % 2) * 2;
				int rightArrowY = canvas.getHeight() - descHeight + ((descHeight - sideArrowImage.getHeight()) >> 1);
				Util.drawFrame(canvas, graphics, sideArrowImage, rightArrowX, rightArrowY, 8, 14, 1);
			}

			// descHeight is 3 rows plus 5, so 3 lines fit and 2 px are left over. That remainder
			// is split above the text. With a 16 px font: 53 high, 3 lines, 1 px shift.
			int lineCount = (descHeight - 3) / itemHeight;
			int remainder = descHeight - 3 - lineCount * itemHeight;
			int textX = 5;
			int textY = canvas.getHeight() - descHeight;
			graphics.setColor(255, 255, 255);
			for (int i = 0; i < lineCount; i++) {
				if (MenuScreen.topLine + i < MenuScreen.textLines.length) {
					Util.drawText(canvas, graphics, MenuScreen.textLines[MenuScreen.topLine + i], textX + 5, textY + 3 + i * itemHeight + remainder / 2, 0);
				}
			}
		} else {
			String empty = "\u65e0\u7279\u6280";
			int emptyX = menuX + ((menuWidth - GameScreen.font.stringWidth(empty)) >> 1);
			drawOutlinedText(graphics, empty, emptyX, menuY + 20, 16777215, 0);
		}

		graphics.setColor(savedColor);
		drawControls(graphics, true, true);
	}

	/**
	 * Draws a number from digitSheet frames and returns the width used. Every glyph advances 8 px,
	 * so -45 draws a minus, 4 and 5 and returns 24.
	 */
	static int drawNumber(Graphics graphics, long value, int startX, int y) {
		int offset = 0;
		int x = startX;
		if (value < 0) {
			Util.drawFrame(canvas, graphics, digitSheet, x, y, 6, 9, 12); // minus sign
			offset += 8;
			x += 8;
		}
		// Only the magnitude is split into digits, because the sign has already been drawn as its
		// own glyph.
		String s = "" + Math.abs(value);
		int len = s.length();
		String digit = "";
		for (int i = 0; i < len; i++) {
			digit = s.substring(i, i + 1);
			Util.drawFrame(canvas, graphics, digitSheet, x, y, 6, 9, Integer.parseInt(digit));
			offset += 8;
			x += 8;
		}
		return offset;
	}

	void drawMessageBox(Graphics graphics) {
		int screenWidth = canvas.getWidth();
		// textBoxTimer 999 means no message is showing. A negative value is the slide-in: the box
		// starts at zero height and gains height as textBoxTimer rises toward 0. The text is
		// drawn only once it reaches 0 or more.
		int lineHeight = GameScreen.font.getHeight();
		// A message is wrapped once. Clear currentTextLines to show a new one.
		if (currentTextLines == null) {
			if (currentText == null) return;
			currentTextLines = Util.wrapText(currentText, screenWidth - 30, canvas);
			textBoxTimer = -1 * (currentTextLines.length * lineHeight + 10);
		}
		int boxHeight = currentTextLines.length * lineHeight + 10;
		// the box goes to the bottom while the player is in the upper half of the map
		int boxBottom;
		if (cameraCenterY <= map.rows * Grid.tileHeight / 2) {
			boxBottom = canvas.getHeight();
		} else boxBottom = 0;
		if (textBoxTimer < 0) {
			int drawHeight = boxHeight - Math.abs(textBoxTimer);
			drawGold(graphics, 0, boxBottom == 0 ? boxBottom : boxBottom - drawHeight, canvas.getWidth(), drawHeight);
		} else if (textBoxTimer != 999) {
			drawGold(graphics, 0, (boxBottom == 0 ? boxBottom : boxBottom - boxHeight), canvas.getWidth(), boxHeight);
			int textTotalHeight = lineHeight * currentTextLines.length;
			int textStartY = (boxBottom == 0 ? boxBottom : boxBottom - boxHeight);
			int textOffset = (boxHeight - textTotalHeight) >> 1;
			int savedColor = graphics.getColor();
			graphics.setColor(0);
			for (int i = 0; i < currentTextLines.length; i++) {
				graphics.drawString(currentTextLines[i], ((canvas.getWidth() - GameScreen.font.stringWidth(currentTextLines[i])) >> 1), textStartY + textOffset + (i * lineHeight), 0);
			}
			graphics.setColor(savedColor);
		}
	}

	/**
	 * True only when a cell-sized footprint at this point lies fully inside the grid. The
	 * neighbouring cells to the right and below are checked only when the point is not on a cell
	 * boundary. With 16 px cells, x 20 also checks column 2.
	 */
	boolean isInBounds(int worldX, int worldY) {
		// Map boundary
		if (worldX >= 0 && worldX <= Grid.tileWidth * map.columns && worldY >= 0 && worldY <= map.rows * Grid.tileHeight) {
			int cellX = worldX / Grid.tileWidth;
			int cellY = worldY / Grid.tileHeight;

			// -999 marks a neighbour that does not need checking.
			int cellX2 = -999, cellY2 = -999;		// (x + 1, y)
			int cellX3 = -999, cellY3 = -999;		// (x, y + 1)
			int cellX4 = -999, cellY4 = -999;		// (x + 1, y + 1)
			if (worldX % Grid.tileWidth > 0) {
				cellX2 = cellX + 1;
				cellY2 = cellY;
			}
			if (worldY % Grid.tileHeight > 0) {
				cellX3 = cellX;
				cellY3 = cellY + 1;
			}
			if (worldX % Grid.tileWidth > 0 && worldY % Grid.tileHeight > 0) {
				cellX4 = cellX + 1;
				cellY4 = cellY + 1;
			}
			boolean result = true;
			if ((cellX != -999 || cellY != -999) && (cellX < 0 || cellX >= map.columns || cellY < 0 || cellY >= map.rows)) {
				result = false;
			}
			if ((cellX2 != -999 || cellY2 != -999) && (cellX2 < 0 || cellX2 >= map.columns || cellY2 < 0 || cellY2 >= map.rows)) {
				result = false;
			}
			if ((cellX3 != -999 || cellY3 != -999) && (cellX3 < 0 || cellX3 >= map.columns || cellY3 < 0 || cellY3 >= map.rows)) {
				result = false;
			}
			if ((cellX4 != -999 || cellY4 != -999) && (cellX4 < 0 || cellX4 >= map.columns || cellY4 < 0 || cellY4 >= map.rows)) {
				result = false;
			}
			return result;
		}
		return false;
	}

	/**
	 * Returns the cells in column-major order. On an axis where the origin lies on a cell
	 * boundary, only that one column or row is returned, whatever the size. With 16 px cells, x 20
	 * and width 16 give columns 1 and 2.
	 */
	int[][] getCoveredCells(int x, int y, int width, int height) {
		int firstColumn = x / Grid.tileWidth;
		int lastColumn;
		if (x % Grid.tileWidth == 0) {
			lastColumn = firstColumn;
		} else {
			lastColumn = (x + width) / Grid.tileWidth;
		}
		int firstRow = y / Grid.tileHeight;
		int lastRow;
		if (y % Grid.tileHeight == 0) {
			lastRow = firstRow;
		} else {
			lastRow = (y + height) / Grid.tileHeight;
		}
		int[][] cells = new int[(lastColumn - firstColumn + 1) * (lastRow - firstRow + 1)][2];
		int count = 0;
		for (int column = firstColumn; column <= lastColumn; column++) {
			for (int row = firstRow; row <= lastRow; row++) {
				cells[count][0] = column;
				cells[count][1] = row;
				count++;
			}
		}
		return cells;
	}

	String getEntryName(int id) {
		return manEntries[indexOfEntry(id)].name;
	}

	/**
	 * The dialog box grows for dialogTimer 0 to 5. At 0 its scale is 10 + 0 - 5 = 5 tenths, so it
	 * is half size. With width 240, the box is 120 wide at 0, 192 at 3 and 240 at 5.
	 */
	void drawDialog(Graphics graphics) {
		int boxHeight = GameScreen.font.getHeight() * 2 + 14;
		// the box grows until dialogTimer reaches 5
		drawTitledWindow(graphics, canvas.getWidth() - (dialogTimer == 5 ? canvas.getWidth() : canvas.getWidth() / 10 * (10 + dialogTimer - 5)) >> 1,
				canvas.getHeight() - (dialogTimer == 5 ? boxHeight : boxHeight / 10 * (10 + dialogTimer - 5)),
				dialogTimer == 5 ? canvas.getWidth() : canvas.getWidth() / 10 * (10 + dialogTimer - 5),
				dialogTimer == 5 ? boxHeight : boxHeight / 10 * (10 + dialogTimer - 5));
		if (currentUnit != null && speakerPortrait != null) {
			if (speakerPortrait.getWidth() >= 50) {
				// The portrait's x is dialogTimer, so it slides in with the box.
				graphics.drawImage(speakerPortrait, dialogTimer, canvas.getHeight() - boxHeight - speakerPortrait.getHeight(), 0);
			} else {
				int previousColor = graphics.getColor();
				graphics.drawImage(speakerPortrait, dialogTimer, canvas.getHeight() - boxHeight - speakerPortrait.getHeight(), 0);
				graphics.setColor(previousColor);
			}
		}
		// currentUnit is used here without a null check and must be set before the dialog is
		// drawn.
		String speaker = getEntryName(currentUnit.id);
		int nameWidth = GameScreen.font.stringWidth(speaker) + 26;
		int nameX = canvas.getWidth() - nameWidth;
		int nameY = canvas.getHeight() - boxHeight - GameScreen.font.getHeight() - 18;
		drawGold(graphics, nameX, nameY, nameWidth, GameScreen.font.getHeight() + 5);
		int savedColor = graphics.getColor();
		drawOutlinedText(graphics, speaker, nameX + 13, nameY + 3, 0, 9282885);
		graphics.setColor(savedColor);
		int textWidth = canvas.getWidth() - 14;
		if (dialogPages == null) {
			// Each page is about two lines long: twice the line width less one glyph. The page is
			// wrapped again to single lines while it is typed out.
			dialogPages = Util.wrapText(dialogText, textWidth * 2 - GameScreen.font.stringWidth("\u4e00"), canvas);
			pageIndex = 0;
			shownChars = 0;
			// dialogText is cleared so that paging happens once. Setting dialogPages to null
			// starts a new dialog.
			dialogText = null;
		}
		if (dialogPages != null && dialogPages.length > 0) {
			graphics.setColor(0);
			GameScreen.font.getHeight();
			if (shownChars > 0) {
				// shownChars must not exceed the current page's length.
				String[] lines = Util.wrapText(dialogPages[pageIndex].substring(0, shownChars), textWidth, canvas);
				int lineY = canvas.getHeight() - boxHeight + 2;
				if (lines != null) {
					for (int i = 0; i < lines.length; i++) {
						Util.drawText(canvas, graphics, lines[i], 7, lineY, 0);
						lineY += GameScreen.font.getHeight();
					}
				}
			}
			Util.drawFrame(canvas, graphics, promptImage, canvas.getWidth() - 14, canvas.getHeight() - 21, 14, 21, frameCounter / 5 % 2);
			graphics.setColor(savedColor);
		}
	}

	void setPortraitPath(int id, String imagePath) {
		// Does nothing until the entries are loaded.
		if (manEntries != null) {
			manEntries[indexOfEntry(id)].imagePath = imagePath;
		}
	}

	void setSpriteValue(int id, int value) {
		if (manEntries != null) {
			manEntries[indexOfEntry(id)].mapManId = value;
		}
	}

	/**
	 * The drawing order matters. Turn events run before the actors are drawn, and they may set
	 * showPrompt, which is cleared right after being drawn. So the prompt shows only on frames
	 * where it is raised again.
	 */
	void drawScene(Graphics graphics) {
		int savedColor = graphics.getColor();
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		graphics.setColor(savedColor);
		drawBackground(graphics);
		int bannerWidth = GameScreen.font.stringWidth(banner) + 6;
		int bannerHeight = GameScreen.font.getHeight() + 6;
		drawGold(graphics, canvas.getWidth() - bannerWidth, 0, bannerWidth, bannerHeight);
		graphics.setColor(255, 255, 255);
		drawOutlinedText(graphics, banner, canvas.getWidth() - bannerWidth + 3, 3, 16777215, 0);
		if (screenState == 2) {
			checkMapTriggers(graphics);
		}
		drawActors(graphics);
		if (barsVisible) {
			drawBars(graphics);
		}
		if (spotlightOn) {
			// This centres the viewColumns by viewRows view on a screen of a different size.
			int viewOffsetX = (viewCols * Grid.tileWidth - canvas.getWidth()) / 2;
			int viewOffsetY = (viewRows * Grid.tileHeight - canvas.getHeight()) / 2;
			if (shadowAnim == null) {
				shadowAnim = new Animation("/shadow.ani");
			}
			int centerX = player.x - instance.cameraX - viewOffsetX;
			int centerY = player.y - instance.cameraY - viewOffsetY - 20;
			Animation.draw(shadowAnim, graphics, centerX, centerY, 0, 0, false);
			// darken everything outside the spotlight
			graphics.setColor(1052688);
			graphics.fillRect(0, 0, canvas.getWidth(), centerY - 52);
			graphics.fillRect(0, 0, centerX - 52, canvas.getHeight());
			graphics.fillRect(0, centerY + 52, canvas.getWidth(), canvas.getHeight() - (centerY + 52));
			graphics.fillRect(centerX + 52, 0, canvas.getWidth() - (centerX + 52), canvas.getHeight());
		}
		if (screenState == 3) {
			if (blankBackground) {
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			}
			drawDialog(graphics);
		} else if (showPrompt) {
			Util.drawFrame(canvas, graphics, promptImage, canvas.getWidth() - 14 >> 1, canvas.getHeight() - 21, 14, 21, frameCounter / 3 % 2);
			showPrompt = false;
		}
		drawParticles(graphics);
		if (screenState != 3) {
			drawControls(graphics, true, true);
		}
	}

	/**
	 * Element 1 equal to "1" makes a hit run at once. Otherwise only the prompt is shown.
	 */
	boolean isAutoRun(Vector vector) {
		return ((String) vector.elementAt(1)).equals("1");
	}

	/**
	 * Checks run in priority order: the player's own list, then markers, then other units, then
	 * items. The first hit sets currentScript or touchedChest and returns.
	 */
	void checkMapTriggers(Graphics graphics) {
		int viewOffsetX = (viewCols * Grid.tileWidth - canvas.getWidth()) / 2;
		int viewOffsetY = (viewRows * Grid.tileHeight - canvas.getHeight()) / 2;
		if ((player.scripts != null) && (player.scripts.size() > 0)) {
			player.setOnHit(findUnclickedVector(player.scripts));
			if ((player.onHit != null) && (player.onHit.size() > 0)) {
				currentScript = player.onHit;
				startScript();
				return;
			}
		}

		int listSize = markers.size();
		Bounds heroBounds = Animation.boundsOf(spriteOf(player), player.state, player.frame);

		for (int i = 0; i < listSize; i++) {
			Marker marker = (Marker) markers.elementAt(i);
			Vector args = findUnclickedVector(marker.scripts);
			// Element 3, the arrow or effect kind, is read only when the list has more than 4
			// entries.
			if (args != null && args.size() > 4) {
				int iconKind = Integer.parseInt((String) args.elementAt(3));
				if (iconKind > 0) {
					int baseX = marker.x - instance.cameraX - viewOffsetX + (marker.width - exitArrowImage.getWidth()) / 2;
					int baseY = marker.y - instance.cameraY - viewOffsetY + (marker.height - exitArrowImage.getHeight()) / 2;
					if (iconKind == 1) {
						int wobble = frameCounter / 3 % 2;
						int shift = (marker.height - exitArrowImage.getHeight()) / 2;
						Util.drawRegion(graphics, exitArrowImage, 0, 0, exitArrowImage.getWidth(),
								exitArrowImage.getHeight(), 0, baseX, baseY + wobble + shift, 0);
					} else if (iconKind == 4) {
						int shift = -1 * (marker.width - exitArrowImage.getWidth()) / 2;
						int wobble = frameCounter / 3 % 2;
						Util.drawRegion(graphics, exitArrowImage, 0, 0, exitArrowImage.getWidth(),
								exitArrowImage.getHeight(), 5, baseX + wobble + shift, baseY, 0);
					} else if (iconKind == 2) {
						int shift = -1 * (marker.height - exitArrowImage.getHeight()) / 2;
						int wobble = frameCounter / 3 % 2;
						Util.drawRegion(graphics, exitArrowImage, 0, 0, exitArrowImage.getWidth(),
								exitArrowImage.getHeight(), 3, baseX, baseY + wobble + shift, 0);
					} else if (iconKind == 3) {
						int shift = (marker.width - exitArrowImage.getWidth()) / 2;
						int wobble = frameCounter / 3 % 2;
						Util.drawRegion(graphics, exitArrowImage, 0, 0, exitArrowImage.getWidth(),
								exitArrowImage.getHeight(), 6, baseX + wobble + shift, baseY, 0);
					} else if (iconKind == 7) {
						// Kind 7 cycles through 6 steps but draws only the first 3, so the effect
						// blinks.
						int stepX = (marker.width - 9) / 2;
						int stepY = (marker.height - 9) / 2;
						int frame = (frameCounter / 5) % 6;
						if (frame < 3) {
							Util.drawFrame(canvas, graphics, effectImage,
									marker.x - instance.cameraX - viewOffsetX + stepX,
									marker.y - instance.cameraY - viewOffsetY + stepY, 9, 9, frame);
						}
					} else if (iconKind == 8) {
						int stepX = (marker.width - 13) >> 1;
						int stepY = (marker.height - 26) >> 1;
						int frame = (frameCounter / 5) % 3;
						Util.drawFrame(canvas, graphics, spellEffectImage,
								marker.x - instance.cameraX - viewOffsetX + stepX,
								marker.y - instance.cameraY - viewOffsetY + stepY, 13, 26, frame);
					}
				}
			}

			// A marker reacts to everyone when tagged "all", or else only when the player's facing
			// matches the tag.
			if (marker.facingTag.equals("all") || marker.facingTag.equals("" + player.direction)) {
				marker.setOnHit(findUnclickedVector(marker.scripts));
				if (collides(cameraCenterX + heroBounds.x, cameraCenterY + heroBounds.y, heroBounds.width, heroBounds.height,
						marker.x, marker.y, marker.width, marker.height)
						&& (marker.onHit != null) && (marker.onHit.size() > 0)) {
					currentScript = marker.onHit;
					if (isAutoRun(currentScript)) {
						startScript();
						return;
					}
					showPrompt = true;
					return;
				}
			}
		}
		if ((actors != null) && (actors.length > 0)) {
			for (int i = 0; i < actors.length; i++) {
				BattleUnit member = (BattleUnit) actors[i];
				if (isNpcHidden(member.id)) continue;
				if (isNpcHiddenOnMap(member.id, currentMap)) continue;
				if (member == player) continue;
				if (!member.visible) continue;
				Vector memberArgs = findUnclickedVector(member.scripts);
				Bounds memberBounds = Animation.boundsOf(spriteOf(member), member.state, member.frame);
				member.setOnHit(memberArgs);
				if (memberArgs != null && memberArgs.size() > 4) {
					// Element 2 equal to "1" lets this member notice the player from a distance.
					if (((String) memberArgs.elementAt(2)).equals("1")) {
						// the member sees 20 pixels ahead in the direction it faces, from its own box
						int facing = member.direction;
						int ax = 0;
						int ay = 0;
						int reach = 20;
						switch (facing) {
						case -1:
							ax = -1 * reach;
							break;
						case 0:
							ay = -1 * reach;
							break;
						case 1:
							ax = reach;
							break;
						case 2:
							ay = reach;
							break;
						default:
							break;
						}
						if (collides(cameraCenterX + heroBounds.x, cameraCenterY + heroBounds.y, heroBounds.width, heroBounds.height,
								member.x + Math.min(ax, 0) + memberBounds.x, member.y + Math.min(ay, 0) + memberBounds.y,
								memberBounds.width + Math.abs(ax), memberBounds.height + Math.abs(ay))) {
							if ((member.onHit != null) && (member.onHit.size() > 0)) {
								currentScript = member.onHit;
								startScript();
								return;
							}
						}
					}
				}

				// The player's box is widened by 15 px on each side to find members close enough
				// to talk to.
				int edgeX = cameraCenterX + heroBounds.x - 15;
				int edgeY = cameraCenterY + heroBounds.y - 15;
				int edgeW = heroBounds.width + 30;
				int edgeH = heroBounds.height + 30;
				if (collides(edgeX, edgeY, edgeW, edgeH,
						member.x + memberBounds.x, member.y + memberBounds.y, memberBounds.width, memberBounds.height)) {
					// The direction from the player to the member is reversed, and the hit counts
					// only if the player is facing that way.
					int facing = compareDirection(player, member);
					// the player has to face the member
					if (facing == -1) {
						facing = 1;
					} else if (facing == 1) {
						facing = -1;
					} else if (facing == 0) {
						facing = 2;
					} else if (facing == 2) {
						facing = 0;
					}
					if (player.direction == facing) {
						if ((member.onHit != null) && (member.onHit.size() > 0)) {
							currentScript = member.onHit;
							if (isAutoRun(currentScript)) {
								startScript();
								return;
							}
							showPrompt = true;
							return;
						}
					}
				}
			}
		}

		// Cleared so that no stale list stays from an earlier frame when nothing was hit.
		currentScript = null;
		int itemCount = chests.size();
		for (int i = 0; i < itemCount; i++) {
			Spark spark = (Spark) chests.elementAt(i);
			if (collides(cameraCenterX + heroBounds.x, cameraCenterY + heroBounds.y, heroBounds.width, heroBounds.height,
					spark.x, spark.y, 16, 16)) {
				touchedChest = spark;
				showPrompt = true;
				return;
			}
		}
		touchedChest = null;
	}

	void drawBars(Graphics graphics) {
		int savedColor = graphics.getColor();
		graphics.setColor(0, 0, 0);
		canvas.getWidth();
		graphics.fillRect(0, 0, canvas.getWidth(), barHeight);
		graphics.fillRect(0, canvas.getHeight() - barHeight, canvas.getWidth(), barHeight);
		graphics.setColor(savedColor);
	}

	void drawUnitIcon(Graphics graphics, BattleUnit unit, int x, int y) {
		// An iconIndex of -1 hides the icon. Unit 1 drops its icon after more than 30 idle ticks.
		if (unit.iconIndex >= 0) {
			byte wobble = 0;
			// The icon bobs 1 px, switching every 3 frames.
			wobble = (byte) ((frameCounter / 3) % 2);
			Util.drawFrame(canvas, graphics, emotionImage, x, y - wobble, 16, 15,
					unit.iconIndex);
			if (unit.id == 1 && unit.idleTicks > 30) {
				unit.iconIndex = -1;
			}
		}
	}

	String               label           = null;
	Image                actedImage          = null;
	Image                backdropImage   = null;
	int                  shakeX        = 0;
	int                  shakeY        = 0;
	boolean              animationReady  = false;
	Animation            mainAnimation;
	static int           frameCount      = 0;                             // 帧数计数
	int                  bufferStartColumn;
	int                  bufferStartRow;
	int                  shakeLevel      = 0;
	int                  shakeTicks      = 0;
	int                  pendingValue;
	Image                gameOverImage   = null;
	Image                borderImage     = null;
	Animation            primaryChestAnim   = null;
	Animation            secondaryChestAnim = null;
	Image                menuImage       = null;
	Image                burnImage       = null;
	Image                flameImage      = null;
	Image                heartImage      = null;
	Image                starImage       = null;
	Image                bombImage       = null;
	static Image         emotionImage        = null;
	static Image         markerImage     = null;
	String[]             messageLines    = null;
	Combatant                 currentCard2;
	Vector               moveList        = new Vector();
	Vector               attackList      = new Vector();
	Vector               effectList      = new Vector();
	int[]                tagValues       = null;
	int                  pauseTicks       = 0;
	Actor[]              animatedActors;
	Vector               pendingFigures  = null;
	int[][]              grid            = null;                          // 存储地图信息
	String               statusText      = "";
	Vector               eventLog        = new Vector();
	Vector               eventHistory    = new Vector();
	Vector               pendingRewards  = new Vector();
	Vector               pendingDrops    = new Vector();
	String               centerText      = "";                            // 地图中间的文字
	Vector               rewardQueue     = new Vector();
	Vector               dropQueue       = new Vector();
	Vector               noticeQueue     = new Vector();
	Vector               interactionResults = null;
	Vector               linkRecords     = null;
	static int           stepSize        = 1;
	static Vector[]      layers          = new Vector[0];
	int                  triggerValue    = -1;
	boolean              reducedEncounters = false;
	/**
	 * canvas is static, so reading it through a null-typed cast dereferences nothing. The credits
	 * start one screen height down, so canvas must already be set when this object is built.
	 */
	int                  scrollStep;
	int                  columnCap       = 5;
	Vector               maxedOut        = new Vector();

	/**
	 * 合并两个 Actor数组
	 */
	Actor[] mergeActors(Actor[] first, Actor[] second) {
		// When one side is null the other array itself is returned, not a new array.
		if (first == null && second == null)
			return null;
		if (first == null)
			return second;
		if (second == null)
			return first;
		Actor merged[] = new Actor[first.length + second.length];
		for (int j = 0; j < first.length; j++) {
			merged[j] = first[j];
		}
		// The second array's elements follow the first's, so the order of both inputs is kept.
		for (int j = first.length; j < second.length + first.length; j++) {
			merged[j] = second[j - first.length];
		}
		return merged;
	}

	void drawActors(Graphics graphics) {
		// These values centre the field on the screen. For example, 8 columns of 30 px on a 176 px
		// screen give (240 - 176) / 2 = 32. A field smaller than the screen gives a negative
		// value.
		int viewOffsetX = (viewCols * Grid.tileWidth - canvas.getWidth()) / 2;
		int viewOffsetY = (viewRows * Grid.tileHeight - canvas.getHeight()) / 2;

		if (chests != null) {
			int len = chests.size();
			for (int i = 0; i < len; i++) {
				Spark chest = (Spark) chests.elementAt(i);
				int chestX = chest.x;
				int chestY = chest.y;

				// 只画屏幕内可见的
				if (chestX + 16 > instance.cameraX + viewOffsetX
						&& chestX < instance.cameraX + viewOffsetX + canvas.getWidth()
						&& chestY + 16 > instance.cameraY + viewOffsetY
						&& chestY < instance.cameraY + viewOffsetY + canvas.getHeight()) {
					if (chest.kind == 0 || chest.kind == 1)
						Animation.draw(primaryChestAnim, graphics, chestX - instance.cameraX - viewOffsetX,
								chestY - instance.cameraY - viewOffsetY + 8, 0,
								frameCount / 4 % primaryChestAnim.frames[0].length, false);
					else
						Animation.draw(secondaryChestAnim, graphics, chestX - instance.cameraX - viewOffsetX,
								chestY - instance.cameraY - viewOffsetY + 8, 0,
								frameCount / 4 % secondaryChestAnim.frames[0].length, false);
				}
			}
		}
		if (GameScreen.showMarkers) {
			int markerCount = markers.size();
			Marker marker;
			for (int i = 0; i < markerCount; i++) {
				marker = (Marker) markers.elementAt(i);
				graphics.setColor(0, 0, 255);
				graphics.drawRect(marker.x - instance.cameraX - viewOffsetX,
						marker.y - instance.cameraY - viewOffsetY, marker.width, marker.height);
			}
		}

		if (actors != null) {
			// Drawing in ascending y puts actors lower on the screen on top of those above them.
			Actor[] actors = sortByY(this.actors);
			for (int i = 0; i < actors.length; i++) {
				Actor actor = actors[i];
				if (isNpcHidden(actor.id) || isNpcHiddenOnMap(actor.id, currentMap))
					continue;
				int lx = actor.x;// 实际绘制x
				int ly = actor.y;// 实际绘制y
				Animation actorSprite = spriteOf(actor);
				if (actorSprite == null) {
					continue;
				}

				Animation.prepare(actorSprite, actor.state, actor.frame);
				int offsets[] = Animation.frameSize(actorSprite, actor.state, actor.frame);
				// frameSize values are used as extents on both sides of the anchor point to skip
				// actors fully off screen.
				if (!(lx + offsets[0] > instance.cameraX + viewOffsetX
						&& lx - offsets[0] < instance.cameraX + viewOffsetX + canvas.getWidth()
						&& ly + offsets[1] > instance.cameraY + viewOffsetY
						&& ly - offsets[1] < instance.cameraY + viewOffsetY + canvas.getHeight())) {
					continue;
				}
				int mox = 0;
				int moy = 0;
				// Only actors with ids above 100 move with the shake offset from drawBackdrop.
				if (actor.id > 100) {
					mox = shakeX;
					moy = shakeY;
				}
				if (actor.type == 10) {
					if (actor.starFrame == -1)
						actor.starFrame = 0;
					Animation.draw(getSparkleAnimation(), graphics, lx - instance.cameraX - viewOffsetX + mox,
							ly - instance.cameraY - viewOffsetY + moy, 0,
							actor.starFrame, false);
				} else if (actor.visible) {
					graphics.drawImage(arrowImage, lx - instance.cameraX - viewOffsetX + mox
							- 10, ly - instance.cameraY - viewOffsetY + moy - 4, 0);

					Animation.draw(actorSprite, graphics, lx
							- instance.cameraX - viewOffsetX + mox, ly - instance.cameraY
							- viewOffsetY + moy, actor.state, actor.frame,
							Util.mirror(actor.direction));
				}

				if (actor.visible) {
					Vector contents = findUnclickedVector(actor.scripts);
					if (contents != null) {
						// Element 3 must hold a numeric string, otherwise parseInt throws
						// NumberFormatException.
						int iconKind = Integer.parseInt((String) contents.elementAt(3));
						if (iconKind > 0) {

							int offsets1[] = Animation.frameSize(actorSprite, actor.state, actor.frame);
							// The margins are wider than in the cull above so an icon above a
							// sprite near the edge still shows.
							if (actor.x + offsets1[0] + 10 > instance.cameraX + viewOffsetX
									&& actor.x - offsets1[0] - 10 < instance.cameraX
											+ viewOffsetX + canvas.getWidth()
									&& actor.y + offsets1[1] + 16 > instance.cameraY + viewOffsetY
									&& actor.y - offsets1[1] - 16 < instance.cameraY
											+ viewOffsetY + canvas.getHeight()) {

								// 在头顶画状态图标
								int iconFrame = 0;
								// Statuses 5 and 6 use the heart strip and 10 and 11 the star
								// strip. Frame 0 is for 5 and 10, frame 1 for 6 and 11.
								if (iconKind == 5 || iconKind == 6
										|| iconKind == 10 || iconKind == 11) {
									if (iconKind == 5 || iconKind == 10) {
										iconFrame = 0;
									} else if (iconKind == 6 || iconKind == 11) {
										iconFrame = 1;
									}
									Util.drawFrame(canvas, graphics,
											iconKind == 5 || iconKind == 6 ? heartImage : starImage,
											lx - 5 - instance.cameraX - viewOffsetX,
											ly - (offsets1[1] > 40 ? 40 : offsets1[1])
													- 16 - instance.cameraY - viewOffsetY
													- frameCount / 3 % 2, 10, 16, iconFrame);
								} else if (iconKind == 8) {
									graphics.drawImage(burnImage,
											lx - 5 - instance.cameraX - viewOffsetX,
											ly - (offsets1[1] > 40 ? 40 : offsets1[1])
													- 16 - instance.cameraY - viewOffsetY
													- frameCount / 3 % 2, 0);
								} else if (iconKind == 9) {
									graphics.drawImage(flameImage,
											lx - 8 - instance.cameraX - viewOffsetX,
											ly - (offsets1[1] > 40 ? 40 : offsets1[1])
													- 16 - instance.cameraY - viewOffsetY
													- frameCount / 3 % 2, 0);
								} else if (iconKind == 12) {
									graphics.drawImage(bombImage,
											lx - 8 - instance.cameraX - viewOffsetX,
											ly - (offsets1[1] > 40 ? 40 : offsets1[1])
													- 16 - instance.cameraY - viewOffsetY
													- frameCount / 3 % 2, 0);
								}
							}
						}
					}

					// This cast throws ClassCastException unless every visible scene actor here is
					// a BattleUnit.
					drawUnitIcon(graphics, (BattleUnit) (actor), lx + mox
							- instance.cameraX - viewOffsetX - 8, ly
							+ moy - instance.cameraY - viewOffsetY
							- Animation.frameSize(actorSprite, actor.state, actor.frame)[1] - 5);
				}
			}
		}

	}

	Animation spriteOf(Actor actor) {
		return getMapman(spriteValue(actor.id)).sprite;
	}

	/**
	 * 按 y 坐标由小到大排序
	 */
	Actor[] sortByY(Actor list[]) {
		// An empty input gives an empty array.
		if (list == null)
			return list;
		Vector v = new Vector();
		for (int i = 0; i < list.length; i++) {
			Actor next = list[i];
			int placedCount = v.size();
			boolean inserted = false;
			for (int j = 0; j < placedCount; j++) {
				Actor placed = (Actor) v.elementAt(j);
				// Each actor is inserted before the first one with an equal or greater y. Ties
				// therefore come out in reverse input order. The cost is quadratic in the actor
				// count.
				if (next.y <= placed.y) {
					v.insertElementAt(next, j);
					inserted = true;
					break;
				}
			}
			if (!inserted)
				v.addElement(next);
		}
		Actor sorted[] = new Actor[v.size()];
		v.copyInto(sorted);

		return sorted;
	}

	Vector sortVectorByY(Vector v) {
		Vector v2 = new Vector();
		int v_size = v.size();
		for (int i = 0; i < v_size; i++) {
			Actor next = (Actor) v.elementAt(i);
			int placedCount = v2.size();
			boolean inserted = false;
			for (int j = 0; j < placedCount; j++) {
				Actor placed = (Actor) v2.elementAt(j);
				if (next.y <= placed.y) {
					v2.insertElementAt(next, j);
					inserted = true;
					break;
				}
			}
			if (!inserted)
				v2.addElement(next);
		}
		return v2;
	}

	void drawBackdrop(Graphics graphics) {
		int ox = 0;
		int oy = 0;
		// The map is centred only along an axis where it fits. Otherwise the previous offset is
		// kept.
		if (map.columns * Grid.tileWidth <= canvas.getWidth())
			scrollX = (canvas.getWidth() - map.columns * Grid.tileWidth) >> 1;
		if (map.rows * Grid.tileHeight <= canvas.getHeight())
			scrollY = (canvas.getHeight() - map.rows * Grid.tileHeight) >> 1;

		if (mapShaking) {
			// While mapShaking is set, each call picks a new random sign and magnitude, so the map jitters
			// every frame. The same offset is stored in shakeX/shakeY for actors.
			shakeX = ((Util.randomInt(random, 2) == 0 ? 1 : -1) * Util.randomInt(random, 3));
			shakeY = ((Util.randomInt(random, 2) == 0 ? 1 : -1) * Util.randomInt(random, 3));
			ox = shakeX;
			oy = shakeY;
		}
		if (bufferStartColumn == 0 && bufferStartRow == 0) {
			graphics.drawImage(backdropImage, scrollX + ox, scrollY + oy, 0);
		} else if (bufferStartColumn != 0 && bufferStartRow == 0) { // 左移
			drawClipped(graphics, backdropImage, scrollX + ox, scrollY + oy,
					bufferStartColumn * Grid.tileWidth, 0, (bufferCols - bufferStartColumn) * Grid.tileWidth,
					bufferRows * Grid.tileHeight);
			drawClipped(graphics, backdropImage, scrollX + ox + (bufferCols - bufferStartColumn)
					* Grid.tileWidth, scrollY + oy, 0, 0, bufferStartColumn * Grid.tileWidth,
					bufferRows * Grid.tileHeight);
		} else if (bufferStartColumn == 0 && bufferStartRow != 0) {
			drawClipped(graphics, backdropImage, scrollX + ox, scrollY + oy, 0,
					bufferStartRow * Grid.tileHeight, bufferCols * Grid.tileWidth,
					(bufferRows - bufferStartRow) * Grid.tileHeight);
			drawClipped(graphics, backdropImage, scrollX + ox, scrollY + oy
					+ (bufferRows - bufferStartRow) * Grid.tileHeight, 0, 0, bufferCols * Grid.tileWidth,
					bufferStartRow * Grid.tileHeight);
		} else {
			drawClipped(graphics, backdropImage, scrollX + ox, scrollY + oy,
					bufferStartColumn * Grid.tileWidth, bufferStartRow * Grid.tileHeight,
					(bufferCols - bufferStartColumn) * Grid.tileWidth,
					(bufferRows - bufferStartRow) * Grid.tileHeight);
			drawClipped(graphics, backdropImage, scrollX + ox, scrollY + oy
					+ (bufferRows - bufferStartRow) * Grid.tileHeight, bufferStartColumn * Grid.tileWidth, 0,
					(bufferCols - bufferStartColumn) * Grid.tileWidth, bufferStartRow * Grid.tileHeight);
			drawClipped(graphics, backdropImage, scrollX + ox + (bufferCols - bufferStartColumn)
					* Grid.tileWidth, scrollY + oy, 0, bufferStartRow * Grid.tileHeight,
					bufferStartColumn * Grid.tileWidth, (bufferRows - bufferStartRow) * Grid.tileHeight);
			drawClipped(graphics, backdropImage, scrollX + ox + (bufferCols - bufferStartColumn)
					* Grid.tileWidth, scrollY + oy + (bufferRows - bufferStartRow) * Grid.tileHeight,
					0, 0, bufferStartColumn * Grid.tileWidth, bufferStartRow * Grid.tileHeight);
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
		wrappedMessage = null;
		textQueue = null;
		currentText = null;
		currentTextLines = null;
		gameOverImage = null;
	}

	void freeSprites() {
		// chapters must be non-null here, and so must the sprite release targets.
		for (int ui = 0; ui < mapSprites.length; ui++) {
			if (mapSprites[ui].sprite != null) {
				Animation.release(mapSprites[ui].sprite);
			}
			mapSprites[ui].sprite = null;
		}
		System.gc();
	}

	/**
	 * 释放战斗数据
	 */
	public void release() {
		if (Game.current != null)
			Game.current.release();
		Game.current = null;
		map.clear();
		backdropImage = null;

		wrappedMessage = null;
		textQueue = null;

		currentText = null;
		currentTextLines = null;
		actedImage = null;

		panelImage = null;
		borderImage = null;
		panelTileImage = null;
		Animation.release(primaryChestAnim);
		primaryChestAnim = null;
		Animation.release(secondaryChestAnim);
		secondaryChestAnim = null;
		menuImage = null;
		emotionImage = null;
		markerImage = null;
		// Static fields such as stateStack, emotionImage and activeCommand are shared, so this also
		// clears them for any other instance.
		history.removeAllElements();
		// 处理人物信息
		actors = null;
		animatedActors = null;

		if (markers != null) {
			markers.removeAllElements();
		}
		if (currentScript != null) {
			currentScript.removeAllElements();
		}
		currentStep = null;

		activeCommand = null;

		pendingFigures = null;

		attackList.removeAllElements();
		moveList.removeAllElements();
		effectList.removeAllElements();

		player = null;
		if (chests != null) {
			chests.removeAllElements();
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

	public void onHide() {
	}

	void beginCountdown() {
		// The current state is saved in returnState before switching to the countdown state 33.
		returnState = screenState;
		pauseTicks = 0;
		encounterSteps = 0;
		screenState = 33;
	}

	void applyPending() {
		if (pendingKey != -99)
			dispatchAction(pendingKey);
	}

	public void onShow() {
	}

	boolean advance() {
		// The first call only loads a path and reports progress without running it.
		if (currentStep == null) {
			currentStep = nextStep();
			return true;
		}
		if (allFinished(currentStep)) {
			if (currentScript != null && stepIndex < currentScript.size()) {
				currentStep = null;
				currentStep = nextStep();
				runStep(currentStep);

				return true;
			} else {
				currentScript = null;
				currentStep = null;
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
		boolean finished = true;
		for (int i = 0; i < vsize; i++) {
			if (((Figure) v.elementAt(i)).active) {
				finished = false;
			}
		}
		return finished;
	}

	/**
	 * 滚动文字向左移动一位
	 */
	void updateTicker(GameScreen screen) {
		GameScreen.tickerX--;
		// Once the text has moved fully off the left edge, it re-enters from the right screen
		// edge.
		if (GameScreen.tickerX < -1
				* GameScreen.font.stringWidth(GameScreen.tickerText))
			GameScreen.tickerX = screen.getWidth();
	}

	/**
	 * 画顶部的滚动文字
	 */
	void drawTicker(Graphics graphics) {
		int savedColor = graphics.getColor();
		graphics.setColor(255, 255, 255);
		drawOutlinedText(graphics, GameScreen.tickerText, GameScreen.tickerX, 4, 0xffffff, 0);
		graphics.setColor(savedColor);
	}

	void maybeTrigger() {
		if (spawnTable == null)
			return;
		if (spawnTable.size() <= 0) {
			return;
		}

		// Only after minEncounterSteps steps (encounterSteps) does each call roll for a countdown.
		// reducedEncounters widens the roll from 13 to 26 values, making the zero hit rarer.
		if (encounterSteps >= minEncounterSteps) {
			int odds = 13;
			if (reducedEncounters) {
				odds = 26;
			}
			if (Util.randomInt(random, odds) == 0) {
				beginCountdown();
			}
		}
	}

	boolean tryEvolve() {
		// Evolution prompts only appear in state 2, one card per call. The card leaves the queue
		// before the prompt, so declining does not keep it queued.
		if (screenState != 2)
			return false;
		int ssize = evolveQueue.size();
		String prompt = "";
		currentCard = null;
		if (ssize > 0) {

			Combatant card = (Combatant) evolveQueue.elementAt(0);
			evolveQueue.removeElementAt(0);
			int nextMonsterId = card.monsterId + 1;

			evolvePending = true;
			currentCard = card;
			prompt = "《" + cardLabel(card, true) + "》 已经可以进化为 《"
					+ Combatant.nameOf(nextMonsterId, this) + "》 是否现在进化？如果选择否，系统会在下次升级时再进行进化提示！";
			askConfirm(prompt);
			return true;
		}
		return false;
	}

	void showLevelCapNotice() {
		if (screenState != 2)
			return;
		// Only one level-cap notice is shown per call.
		if (maxedOut.size() > 0) {
			Combatant card = (Combatant) maxedOut.elementAt(0);
			(new GameShopMenu()).showLevelCapReached(this, card);
			maxedOut.removeElementAt(0);
		}
	}

	void scrollText() {
		scrollTextY -= 2;
		int fh = GameScreen.font.getHeight();
		// The text ends once the last line has scrolled past the top. With 10 lines and a font
		// height of 12 this happens when scrollTextY drops below -120, at 2 px per call.
		if (scrollTextY < -1 * scrollTextLines.length * fh) {
			closeTextPage();
		}
	}

	void updateAnimations() {
		if (animatedActors != null) {
			for (int i = 0; i < animatedActors.length; i++) {
				Animation actorSprite = spriteOf(animatedActors[i]);
				// When the frame passes the action's last frame, playback moves to the next action
				// and wraps to action 0 after the last.
				animatedActors[i].frame++;
				if (animatedActors[i].frame >= Animation.frameCount(actorSprite, animatedActors[i].state)) {
					animatedActors[i].frame = 0;
					animatedActors[i].state++;
					if (animatedActors[i].state >= Animation.actionCount(actorSprite)) {
						animatedActors[i].state = 0; // 归0
					}
				}
			}
		}
	}

	void growSmall() {
		animFrame += 2;
		if (animFrame > 30) {
			proceedToNext();
		}
	}

	void growLarge() {
		animFrame += 10;
		// The animFrame value is clamped to half the canvas width.
		if (animFrame > canvas.getWidth() / 2) {
			animFrame = canvas.getWidth() / 2;
			proceedToNext();
		}
	}

	void growMedium() {
		animFrame += 2;
		if (animFrame > 20) {
			proceedToNext();
		}
	}

	void updateGrowth() {
		switch (growMode) {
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
		int speed = canvas.getWidth() / 20;// 背景移动速度
		bannerFrame++;
		if (bannerFrame >= Animation.frameCount(bannerAnim, 0)) {
			bannerFrame = 0;
		}
		// While the background is still left of its own frame width it enters at 7 px per tick.
		// The scene ends once it passes the right edge.
		if (bannerX < -1 * Animation.frameSize(bannerAnim, bannerAction, bannerFrame)[0]) {
			bannerX += 7;
		} else {
			bannerX += speed;
			if (bannerX > canvas.getWidth()) {
				endScene();
			} else if (speedLines != null) {
				for (int z = 0; z < speedLines.length; z++) {

					// 移出屏幕的重新从右边进入
					if (speedLines[z].isOutside(0, 0)) {
						// Drifters that left the screen re-enter at the right with a random height
						// and speed.
						speedLines[z].x = canvas.getWidth();
						speedLines[z].y = Util.randomInt(random, 10) + 30;
						speedLines[z].speed = Util.randomInt(random, 10) + 15;
					}

				}
			}
		}
	}

	void beginEvolution(Combatant currentCard) {
		// The "state@0" entry lets popState return to the state that was active before the
		// evolution.
		history.addElement(String.valueOf(screenState) + "@0");
		this.currentCard = currentCard;
		evolveStep = 0;
		screenState = 36;
	}

	void finishEvolution() {
		evolveStep++;
		// Evolution completes on the 100th call.
		if (evolveStep > 99) {
			Combatant.releaseAllImages();
			popState();
			currentCard.monsterId++;
			markSeen(currentCard.monsterId);
			currentCard.evolutionCount++;
			currentCard.level = 1;
			currentCard.exp = 0;
			currentCard.expToNext = expToNextLevel(
					currentCard, currentCard.level);

			// Each call grants one point more than the amount still needed for the next level,
			// repeated ten times. Level and experience are then reset to 1 and 0.
			for (int i = 0; i < 10; i++) {
				gainExperience(currentCard, currentCard.expToNext
						- currentCard.exp + 1, false);
			}
			currentCard.level = 1;
			currentCard.exp = 0;
			currentCard.expToNext = expToNextLevel(
					currentCard, currentCard.level);
			Combatant.recalcStats(currentCard);
			currentCard = null;
			popState();
			queueMessage("已经进化，能力大幅提升！", null);

		}
	}


	int menuWidth = 26;
	static Level level = null;
	static Vector pendingMessages = null;
	static boolean hasNoReturn = false;
	int textBoxTimer = 999;
	int mapOffsetY = 0;
	int destX = 0;
	int stepCount = 0;
	Actor currentUnit = null;
	int[] slots = new int[slotCount];
	boolean isBusy = false;
	Vector itemList = null;
	int panSpeed = 0;
	static int pauseFrames = 0;
	static int stateAfterPause = 0;
	boolean dialogOpen = false;
	static Image bufferImage = null;
	int menuIndex = 0;
	boolean visible = true;
	int speedStep = 5;
	static int scriptMode = 1;

	public void onTick() {
		frameCounter++;
		// Keeps frameCounter in 0..999. Case 95 relies on it.
		if(frameCounter >= 1000) {
			frameCounter = 0;
		}
		applyPending();
		updateParticles();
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
					showLevelCapNotice();
				updateAnimations();
				break;

			case 3:
				updateDialogTyping();
				updateNpcsAndSprites();
				break;

			case 5:
			case 6:
				updateBars();
				// The early-returning states skip moveFollowers and advanceText for that frame.
				return;

			case 7:
				advanceQueue();
				return;

			case 8:
				isInputReady();
				return;

			case 9:
				moveCameraTowardTarget(panSpeed);
				break;

			case 10:
				// A flashTimer of 0 resumes on the next frame, when it drops to -1.
				flashTimer--;
				if(flashTimer < 0) {
					if(activeCommand != null) {
						clearCallback(activeCommand);
						advance();
					} else {
						popState();
					}
				}
				break;

			case 11:
				// pauseFrames is not zeroed here. Starting from 0, the switch to
				// stateAfterPause happens on the sixth frame.
				pauseFrames++;
				if(pauseFrames > 5) {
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
				getBattleView().updateSelect();
				break;

			case 20:
				characterScreen.updateFrame();
				break;

			case 31:
			case 32:
				boolean battleLost = false;
				if(screenState == 32) {
					battleLost = true;
				}
				if(screenState == 31) {
					currentText = null;
					textQueue = null;
					currentTextLines = null;
					// Sprite slots of dead units are released only outside a scripted battle.
					if(!scriptedBattle) {
						int count = deadUnits.size();
						for(int idx = 0; idx < count; idx++)
						{
							Combatant.releaseImage(((Combatant)deadUnits.elementAt(idx)).monsterId);
						}

					}
				}

				updateParty();
				// State 32 forces the first party member ready when none is, so the party must not
				// be empty.
				if(battleLost && !hasReadyUnit(true)) {
					Combatant first = (Combatant)party.elementAt(0);
					first.alive = true;
					first.hp = 1;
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
				getBattleView().updateAction();
				break;

			case 35:
				getBattleView().resumeAfterCapture();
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
				scrollText();
				return;

			case 95:
				// The quotient is even for frames 0-2, 6-8 and so on, so flashFrame advances three
				// frames and rests three.
				if((frameCounter / 3) % 2 == 0) { // every 3 frames
					flashFrame++;
					if(flashFrame >= Animation.frameCount(slashAnim, 0))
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
				getBattleView().updateResult();
				break;

			default:
				break;
		}
		moveFollowers();
		if(isBusy || currentStep == null || currentStep.size() <= 0) {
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

	void openWorldMap(Figure scriptTarget, int worldMapIndex) {
		if(scriptTarget == null) {
			history.addElement(String.valueOf(screenState).concat("@0"));
		}
		else
			activeCommand = scriptTarget;
		map.clear();
		// Game.start sets state 72 and gets the state left as the return state. Each frame in
		// state 72 then runs Game.current.update().
		Game.start(this, worldMapIndex, currentMap, 1, -1, screenState);
	}

	void openWorldMapWithJump(Figure scriptTarget, int worldMapIndex) {
		int stateAfter = -1;
		if(scriptTarget == null) {
			history.addElement(String.valueOf(screenState).concat("@0"));
		}
		else {
			activeCommand = scriptTarget;
			// Only a scripted call passes 60 as the follow-up state. Otherwise -1 is passed.
			stateAfter = 60;
		}
		map.clear();
		Game.start(this, worldMapIndex, currentMap, 0, stateAfter, screenState);
	}

	//Runs after callback
	void resumeCallback() {
		if(activeCommand == null) {
			popState();
		} else {
			clearCallback(activeCommand);
			advance();
		}
	}

	//Starts a camera pan towards a point or towards the hero
	void setFollowTarget(int focusX, int focusY, Figure scriptTarget) {
		if(scriptTarget == null) {
			history.addElement(String.valueOf(screenState).concat("@0"));

			panSpeed = walkStep;
		} else {
			activeCommand = scriptTarget;
			// scriptTarget must be a FollowEvent. Its panSpeed is the pixel step per frame in
			// state 9, and 0 falls back to walkStep.
			panSpeed = ((FollowEvent)scriptTarget).panSpeed;

			if(panSpeed == 0)
				panSpeed = walkStep;
		}
		if(scriptTarget != null && ((FollowEvent)scriptTarget).followHero) {
			destX = player.x;
			destY = player.y;
		} else {
			destX = focusX;
			destY = focusY;
		}
		screenState = 9;
	}

	//Move the camera towards the target point, finishing with a short step
	void moveCameraTowardTarget(int moveSpeed) {
		// The camera centre is cameraCenterX, cameraCenterY. When it arrives, state 4 is set before the
		// script continues.
		if(cameraCenterX == destX && cameraCenterY == destY) {
			if(activeCommand != null) {
				clearCallback(activeCommand);
				screenState = 4;
				advance();
			} else {
				popState();
			}
			return;
		}

		// A gap smaller than the speed is closed exactly. A gap of 3 at speed 5 moves 3 rather
		// than overshooting by 2.
		if(Math.abs(destX - cameraCenterX) < moveSpeed && destX - cameraCenterX != 0)
		{
			if(cameraCenterX < destX)
				moveRight(Math.abs(destX - cameraCenterX));
			else
				moveLeft(Math.abs(destX - cameraCenterX));
		}
		if(Math.abs(destY - cameraCenterY) < moveSpeed && destY - cameraCenterY != 0)
		{
			if(cameraCenterY < destY)
				moveDown(Math.abs(destY - cameraCenterY));
			else
				moveUp(Math.abs(destY - cameraCenterY));
		}
		if(cameraCenterX < destX)
			moveRight(moveSpeed);
		else
		if(cameraCenterX > destX)
			moveLeft(moveSpeed);
		if(cameraCenterY < destY)
			moveDown(moveSpeed);
		else
		if(cameraCenterY > destY)
			moveUp(moveSpeed);
	}

	//Adds a text to the text queue (textQueue)
	void queueText(String text) {
		if(textQueue == null) {
			textQueue = new Vector();
			textQueue.addElement(text);
		} else {
			textQueue.addElement(text);
		}
		textQueued = true;
	}


	void showChoices(String question, String[] answers, Figure scriptTarget) {
		if(scriptTarget != null)
			activeCommand = scriptTarget;
		else
		if(scriptTarget == null && screenState != 12) {
			history.addElement(String.valueOf(screenState).concat("@0"));
		}
		message = null;
		wrappedMessage = null;
		dialogChoices = null;
		setFadeColor(0, 0, 200);
		message = question; //The text
		dialogChoices = answers;
		choiceIndex = 0; //The choice
		screenState = 12;
	}

	void queueMessageThenPop(String text, Figure scriptTarget) {
		queueMessage(text, scriptTarget);
		// queueMessage clears hasNoReturn, so this must be set after the call.
		hasNoReturn = true;
	}

	//Queue add script (text box)
	static void queueMessage(String text, Figure scriptTarget) {
		if(scriptTarget != null) {
			activeCommand = scriptTarget;
		}
		hasNoReturn = false;
		message = null;
		setFadeColor(0, 0, 200);
		if(pendingMessages == null) {
			pendingMessages = new Vector();
			wrappedMessage = null;
			// The history entry is pushed only when a new queue starts outside state 7, so
			// appended scripts share one return point.
			if(scriptTarget == null && screenState != 7) {
				history.addElement(String.valueOf(screenState).concat("@0"));
			}
			messageHoldTicks = 0;
			pendingMessages.addElement(text);
		} else {
			pendingMessages.addElement(text);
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
		if(currentText == null && textQueue == null)
			return;
		if(currentText == null) {
			if(textQueue.size() > 0) {
				currentText = (String)textQueue.elementAt(0);
				textBoxTimer = 999;
				textQueue.removeElementAt(0);
			} else {
				textQueue = null;
				currentText = null;
				currentTextLines = null;
				textQueued = false;
				textBoxTimer = 999;
			}
		} else if(textBoxTimer != 999 && textBoxTimer >= 25) {
			currentText = null;
			currentTextLines = null;
			textBoxTimer = 999;
		} else if(textBoxTimer < 0) {
			textBoxTimer += 2;
		} else {
			textBoxTimer++;
		}
	}

	static void advanceMessages() {
		if(message == null) {
			if(pendingMessages == null || pendingMessages.size() <= 0) {
				//Script queue empty
				pendingMessages = null;
				message = null;
				wrappedMessage = null;
				popState();
			} else {
				message = (String)pendingMessages.elementAt(0);

				setFadeColor(0, 0, 200);
				//Remove at 0
				pendingMessages.removeElementAt(0);
				wrappedMessage = null;
			}
		} else if(isFadeComplete()) {
			//Counter to wait and make sure that we are safely done fading
			messageHoldTicks++;
			if(messageHoldTicks >= 25) {
				message = null;
				messageHoldTicks = 0;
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
			if(pendingMessages == null || pendingMessages.size() <= 0) {
				//Script queue empty
				pendingMessages = null;
				message = null;
				wrappedMessage = null;
				// With hasNoReturn set, the history entry is popped even when a script target is
				// waiting.
				if(!hasNoReturn) {
					if(activeCommand != null) {
						clearCallback(activeCommand);
						advance();
					} else {
						popState();
					}
				} else {
					popState();
				}
			} else {
				message = (String)pendingMessages.elementAt(0);

				setFadeColor(0, 0, 200);
				//Remove at 0
				pendingMessages.removeElementAt(0);
				wrappedMessage = null;
			}
		} else if(isFadeComplete()) {
			//Counter to wait and make sure that we are safely done fading
			messageHoldTicks++;
			if(messageHoldTicks >= 25) {
				message = null;
				messageHoldTicks = 0;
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
				}
			}

		}
		if(chests != null)
		{
			int count = chests.size();
			for(int idx = 0; idx < count; idx++)
			{
				Spark spark = (Spark)chests.elementAt(idx);
			}

		}
	}

	void clearCallback(Figure scriptTarget) {
		if(scriptTarget != null) {
			scriptTarget.active = false;
			// activeCommand is released only if it is this same figure.
			if(scriptTarget == activeCommand)
				activeCommand = null;
		}
	}

	void updateBars() {
		switch(screenState) {
			case 5:
				// Bars grow to 10 in state 5 and shrink to 0 in state 6, 10 frames from end to
				// end, then the script continues.
				barHeight++;
				if(barHeight >= 10) {
					barHeight = 10;
					clearCallback(activeCommand);
					advance();
				}
				break;
			case 6:
				barHeight--;
				if(barHeight < 0) {
					barHeight = 0;
					barsVisible = false;
					clearCallback(activeCommand);
					advance();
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
			if(shownChars != length || typingTimer <= 99)
			{
				// A typingTimer of exactly 99 asks for the page to finish. The next page starts,
				// and after the last page the dialog ends.
				if(typingTimer == 99)
				{
					//Show the whole page and go on to the next one
					shownChars = length;
					typingTimer = 0;
					if(shownChars >= length)
					{
						pageIndex++;
						shownChars = 0;
						if(pageIndex >= dialogPages.length)
						{
							dialogPages = null;
							if(currentUnit != null)
								BattleUnit.setIcon((BattleUnit)currentUnit, -1);
							if(activeCommand != null)
							{
								clearCallback(activeCommand);
								currentUnit = null;
								advance();
							} else
							{
								popState();
							}
						}
					}
					return;
				}
				if(typingTimer >= 75) {
					shownChars = length;
					return;
				}
			}
			//We wait here, then reveal one more character
			typingTimer++;
			if(typingTimer < 4)
				return;
			typingTimer = 0;
			shownChars++;

			// Keeps shownChars at no more than the page length.
			if(shownChars > length) {
				shownChars--;
			}
			return;
		}
		// With no pages left, the dialog closes and any waiting script continues.
		if(activeCommand != null)
		{
			clearCallback(activeCommand);
			advance();
		}
		if(currentUnit != null)
			BattleUnit.setIcon((BattleUnit)currentUnit, -1);
		dialogOpen = false;
	}

	static void popState() {
		if(history.size() == 0) {
			returnToMap();
		} else {
			String stateWithCallback = (String)history.elementAt(history.size() - 1);
			history.removeElementAt(history.size() - 1);
			// The newest entry is taken, and the number before "@" becomes screenState. An empty
			// history falls back to state 2 through returnToMap.
			int firstIndexOfCallback = stateWithCallback.indexOf("@", 0);
			String state = stateWithCallback.substring(0, firstIndexOfCallback);
			String shouldCallback = stateWithCallback.substring(firstIndexOfCallback + 1, stateWithCallback.length());
			if(!shouldCallback.equals("1"))
				screenState = Integer.parseInt(state);
		}
	}


	void loadMap(String mapName, int mapId, int startX, int startY, boolean showProgress) {
		try {
			// With showProgress, each step also advances the progress display by 1.
			if(showProgress)
			{
				advanceProgress(1, false);
			}
			map.load(this, mapName, showProgress);

			if(showProgress)
			{
				advanceProgress(1, false);
			}
			int visibleCols = canvas.getWidth() / Grid.tileWidth;
			if(showProgress)
			{
				advanceProgress(1, false);
			}
			// Partial tiles round up, so a width of 180 with 16-pixel tiles gives 12 columns.
			if(canvas.getWidth() % Grid.tileWidth > 0)
				visibleCols++;
			if(showProgress)
			{
				advanceProgress(1, false);
			}
			int visibleRows = canvas.getHeight() / Grid.tileHeight;
			if(canvas.getHeight() % Grid.tileHeight > 0)
				visibleRows++;
			if(showProgress)
			{
				advanceProgress(1, false);
			}
			if(visibleCols > map.columns - 2) {
				viewCols = map.columns - 2;
				bufferCols = map.columns;
			} else {
				viewCols = visibleCols;
				bufferCols = viewCols + 2;
			}
			if(showProgress)
			{
				advanceProgress(1, false);
			}
			if(visibleRows > map.rows - 2) {
				viewRows = map.rows - 2;
				bufferRows = map.rows;
			} else {
				viewRows = visibleRows;
				bufferRows = viewRows + 2;
			}
			// These lines override the bufferCols and bufferRows chosen just above, giving the buffer
			// one tile more than the view.
			bufferCols = viewCols + 1;
			bufferRows = viewRows + 1;
			if(showProgress)
			{
				advanceProgress(1, false);
			}
			backdropImage = Image.createImage(Grid.tileWidth * bufferCols, Grid.tileHeight * bufferRows);
			if(showProgress)
			{
				advanceProgress(1, false);
			}
			if(startX == -99)
			{
				// -99 centres the camera as for the height: 15 columns of 16 px give 120 + 8 = 128.
				cameraCenterX = map.columns * Grid.tileWidth / 2;
				if(map.columns % 2 != 0)
					cameraCenterX += Grid.tileWidth / 2;
			} else
			{
				cameraCenterX = startX;
			}
			if(showProgress)
			{
				advanceProgress(1, false);
			}
			if(startY == -99)
			{
				cameraCenterY = map.rows * Grid.tileHeight / 2;
				if(map.rows % 2 != 0)
					cameraCenterY += Grid.tileHeight / 2;
			} else
			{
				cameraCenterY = startY;
			}
			if(showProgress)
			{
				advanceProgress(1, false);
			}
			clampCamera();
			if(showProgress)
			{
				advanceProgress(1, false);
			}
			mapOffsetX = cameraCenterX / Grid.tileWidth - bufferCols / 2;
			if(showProgress)
			{
				advanceProgress(1, false);
			}
			mapOffsetY = cameraCenterY / Grid.tileHeight - bufferRows / 2;
			if(showProgress)
			{
				advanceProgress(1, false);
			}
			// When the buffer is smaller than the map, a one-tile border is kept on each side.
			if(bufferCols < map.columns)
			{
				if(mapOffsetX < 1)
					mapOffsetX = 1;
				else
				if(mapOffsetX > map.columns - bufferCols - 1)
					mapOffsetX = map.columns - bufferCols - 1;
			} else
			if(mapOffsetX < 0)
				mapOffsetX = 0;
			else
			if(mapOffsetX > map.columns - bufferCols)
				mapOffsetX = map.columns - bufferCols;
			if(showProgress)
			{
				advanceProgress(1, false);
			}
			if(bufferRows < map.rows)
			{
				if(mapOffsetY < 1)
					mapOffsetY = 1;
				else
				if(mapOffsetY > map.rows - bufferRows - 1)
					mapOffsetY = map.rows - bufferRows - 1;
			} else
			if(mapOffsetY < 0)
				mapOffsetY = 0;
			else
			if(mapOffsetY > map.rows - bufferRows)
				mapOffsetY = map.rows - bufferRows;
			if(showProgress)
			{
				advanceProgress(1, false);
			}
			redrawMapBuffer(true);
			if(showProgress)
			{
				advanceProgress(1, false);
			}
			int left = cameraCenterX - viewCols * Grid.tileWidth / 2;
			int top = cameraCenterY - viewRows * Grid.tileHeight / 2;
			if(left <= Grid.tileWidth) {
				scrollX = -1 * ((viewCols * Grid.tileWidth) - canvas.getWidth()) / 2;
			} else if(left >= map.columns * Grid.tileWidth - viewCols * Grid.tileWidth - Grid.tileWidth) {
				scrollX = -1 * (bufferCols * Grid.tileWidth - canvas.getWidth() - ((viewCols * Grid.tileWidth) - canvas.getWidth()) / 2);
			} else {
				scrollX = -1 * (bufferCols * Grid.tileWidth - canvas.getWidth() >> 1);
				if(bufferCols % 2 != 0)
					scrollX += Grid.tileWidth / 2;
			}
			if(top <= Grid.tileHeight) {
				scrollY = -1 * ((viewRows * Grid.tileHeight) - canvas.getHeight()) / 2;
			} else if(top >= map.rows * Grid.tileHeight - viewRows * Grid.tileHeight - Grid.tileHeight) {
				scrollY = -1 * (bufferRows * Grid.tileHeight - canvas.getHeight() - ((viewRows * Grid.tileHeight) - canvas.getHeight()) / 2);
			} else {
				scrollY = -1 * (bufferRows * Grid.tileHeight - canvas.getHeight() >> 1);
				if(bufferRows % 2 != 0)
					scrollY += Grid.tileHeight / 2;
			}
		} catch(Exception exception) { }
		return;
	}

	void redrawMapBuffer(boolean cameraPanCell) {
		if(backdropImage == null)
			backdropImage = Image.createImage(Grid.tileWidth * bufferCols, Grid.tileHeight * bufferRows);
		Graphics g = backdropImage.getGraphics();
		for(int col = 0; col < bufferCols; col++) {
			for(int row = 0; row < bufferRows; row++) {
				if(col + mapOffsetX >= map.columns || row + mapOffsetY >= map.rows) {
					// This exits only the row loop. Columns past the map edge still loop but draw
					// nothing.
					break;
				}
				map.drawTile(g, col * Grid.tileWidth, row * Grid.tileHeight, col + mapOffsetX, row + mapOffsetY);
			}
		}
		// A full redraw puts buffer cell 0,0 back on mapOffsetX and mapOffsetY, so the ring
		// offsets start over.
		bufferStartColumn = 0;
		bufferStartRow = 0;
	}

	/**
	 * The backdrop is a ring buffer. bufferStartColumn is the buffer column that receives the new
	 * right-edge map column, drawn with rows rotated by bufferStartRow. It wraps at bufferCols, so with
	 * bufferCols 12 it returns to 0 after 12 steps.
	 */
	void scrollMapHorizontal(int left) {
		mapOffsetX = left;
		Graphics g = backdropImage.getGraphics();

		for(int j = 0; j < 1; j++) {
			for(int k = 0; k < bufferStartRow; k++)
				map.drawTile(g, bufferStartColumn * Grid.tileWidth, k * Grid.tileHeight, (bufferCols - 1) + mapOffsetX, k + mapOffsetY + (bufferRows - bufferStartRow));

		}
		for(int pass = 0; pass < 1; pass++) {
			for(int row = bufferStartRow; row < bufferRows; row++) {
				map.drawTile(g, bufferStartColumn * Grid.tileWidth, row * Grid.tileHeight, (bufferCols - 1) + mapOffsetX, row - bufferStartRow + mapOffsetY);
			}
		}
		bufferStartColumn++;
		if(bufferStartColumn % bufferCols == 0) {
			bufferStartColumn = 0;
		}
	}

	/**
	 * Same ring scheme for rows. bufferStartRow is the buffer row that receives the new bottom map row,
	 * with columns rotated by bufferStartColumn.
	 */
	void scrollMapVertical(int top) {
		mapOffsetY = top;
		Graphics g = backdropImage.getGraphics();

		for(int j = 0; j < bufferStartColumn; j++) {
			for(int k = 0; k < 1; k++) {
				map.drawTile(g, j * Grid.tileWidth, bufferStartRow * Grid.tileHeight, j + mapOffsetX + (bufferCols - bufferStartColumn), (bufferRows - 1) + mapOffsetY);
			}

		}

		for(int col = bufferStartColumn; col < bufferCols; col++) {
			for(int pass = 0; pass < 1; pass++) {
				map.drawTile(g, col * Grid.tileWidth, bufferStartRow * Grid.tileHeight, (col - bufferStartColumn) + mapOffsetX, (bufferRows - 1) + mapOffsetY);
			}

		}
		bufferStartRow++;
		//Wrap around once every buffer row has been redrawn
		if(bufferStartRow % bufferRows == 0) {
			bufferStartRow = 0;
		}
	}

	/**
	 * The reverse of scrollMapHorizontal. The slot index steps back first, wrapping to bufferCols -
	 * 1, and then map column mapOffsetX is drawn into it.
	 */
	void scrollColumnBack(int left) {
		mapOffsetX = left;
		bufferStartColumn--;
		if(bufferStartColumn < 0) {
			bufferStartColumn = bufferCols - 1;
		}
		Graphics g = backdropImage.getGraphics();

		for(int j = 0; j < 1; j++) {
			for(int k = 0; k < bufferStartRow; k++)
				map.drawTile(g, bufferStartColumn * Grid.tileWidth, k * Grid.tileHeight, mapOffsetX, k + mapOffsetY + (bufferRows - bufferStartRow));

		}

		for(int pass = 0; pass < 1; pass++) {
			for(int row = bufferStartRow; row < bufferRows; row++) {
				map.drawTile(g, bufferStartColumn * Grid.tileWidth, row * Grid.tileHeight, mapOffsetX, row - bufferStartRow + mapOffsetY);
			}

		}
	}

	/**
	 * Steps bufferStartRow back before drawing, so the new top row lands in the slot just left of the
	 * current origin.
	 */
	void scrollRowBack(int top) {
		mapOffsetY = top;
		bufferStartRow--;
		if(bufferStartRow < 0) {
			bufferStartRow = bufferRows - 1;
		}
		Graphics g = backdropImage.getGraphics();

		for(int j = 0; j < bufferStartColumn; j++) {
			for(int k = 0; k < 1; k++) {
				map.drawTile(g, j * Grid.tileWidth, bufferStartRow * Grid.tileHeight, j + mapOffsetX + (bufferCols - bufferStartColumn), mapOffsetY);
			}

		}
		for(int col = bufferStartColumn; col < bufferCols; col++) {
			for(int pass = 0; pass < 1; pass++) {
				map.drawTile(g, col * Grid.tileWidth, bufferStartRow * Grid.tileHeight, (col - bufferStartColumn) + mapOffsetX, mapOffsetY);
			}

		}
	}

	static void returnToMap() {
		// On the map no screen waits to be gone back to.
		history.removeAllElements();
		screenState = 2;
	}

	void showDialog(String text, Actor npc, boolean pushHistory) {
		String shown = text;
		speakerPortrait = null;
		currentUnit = npc;
		// npc must not be null, because its portraitId is read before any check.
		speakerPortrait = getPortrait(npc.id);
		dialogTimer = -10;
		if(text != null && text.indexOf("\u968f\u673a\u5bf9\u767d") != -1) {
			// Cases 0-4 each give one fixed line in place of the marker text.
			switch(Util.randomInt(random, 5)) {
				case 0: // '\0'
					shown = "让我来看看你到底多厉害！";
					break;

				case 1: // '\001'
					shown = "你想从我这里过吗？那是在做梦";
					break;

				case 2: // '\002'
					shown = "遇到我算你倒霉！";
					break;

				case 3: // '\003'
					shown = "我今天心情不好，找人打架！";
					break;

				case 4: // '\004'
					shown = "要想过此路，留下买路财！";
					break;

				default:
					break;
			}
		}
		if(currentUnit != null)
			BattleUnit.setIcon((BattleUnit)npc, 3);
		dialogText = shown;
		if(pushHistory) {
			history.addElement(String.valueOf(screenState).concat("@0"));
		}
		typingTimer = 0;
		shownChars = 0;
		dialogPages = null;
		//Split the dialog into pages that fit the screen
		int maxWidth = canvas.getWidth() - 14;
		if(dialogPages == null) {
			// The wrap width is twice the usable width minus one glyph. A 176-pixel screen gives
			// 162 * 2 = 324 minus the glyph width.
			dialogPages = Util.wrapText(dialogText, maxWidth * 2 - GameScreen.font.stringWidth("一"), canvas);
			pageIndex = 0;
			shownChars = 0;
			dialogText = null;
		}
		screenState = 3;
	}


    static boolean[] openFlags;
    boolean battleFlag = true;
    static boolean globalFlag = false;
    int cursorPos;
    static Image edgeImage = null;
    int labelIndex = 0;
    Vector deadUnits = new Vector();
    int[] values = null;
    Image cursorImage3 = null;
    Image frameImage2 = null;
    Vector followers = new Vector();
    static Image railImage = null;
    static Image titlePlateImage = null;
    static Image cornerOrnament = null;
    static Image sideImage = null;
    static Image smallCenterImage = null;

    static void drawFramedPanel(Graphics graphics, int x, int y, int width, int height, int red, int green, int blue,
            int minRed, int minGreen, int minBlue, int step, int bandHeight, boolean decorated) {
        int absWidth = Math.abs(width);
        int absHeight = Math.abs(height);
        int tileWidth = panelTileImage.getWidth() - 10;
        int tileHeight = panelTileImage.getHeight() - 10;
        // Round up so a partial tile covers the remainder. Example: absWidth 100 with a 40-pixel
        // image gives tileWidth 30 and cols 4, the last column 10 pixels wide.
        int cols = absWidth / tileWidth;
        if (absWidth % tileWidth != 0) {
            cols++;
        }
        int rows = absHeight / tileHeight;
        if (absHeight % tileHeight != 0) {
            rows++;
        }
        int offsetX = 0;
        int rowStart = 0;
        // fill the area with the inner part of the tile image
        for (int col = 0; col < cols; col++) {
            int partWidth = absWidth - offsetX;
            if (partWidth > tileWidth) {
                partWidth = tileWidth;
            }
            int offsetY = 0;
            for (int row = 0; row < rows; row++) {
                int partHeight = absHeight - offsetY;
                if (partHeight > tileHeight) {
                    partHeight = tileHeight;
                }
                Util.drawRegion(graphics, panelTileImage, 5, 5, partWidth, partHeight, 0, x + offsetX, y + offsetY, 0);
                offsetY += partHeight;
            }
            offsetX += partWidth;
        }
        int color = graphics.getColor();
        graphics.setColor(0);
        // Each outline is inset 1 pixel and shrinks by 2, so the four rings form a 4-pixel border
        // and leave x, y 4 pixels in from the original corner.
        graphics.drawRect(x, y, absWidth, absHeight);
        x++;
        y++;
        absWidth -= 2;
        absHeight -= 2;
        graphics.setColor(16693059);
        graphics.drawRect(x, y, absWidth, absHeight);
        x++;
        y++;
        absWidth -= 2;
        absHeight -= 2;
        graphics.setColor(16660993);
        graphics.drawRect(x, y, absWidth, absHeight);
        x++;
        y++;
        absWidth -= 2;
        absHeight -= 2;
        graphics.setColor(0);
        graphics.drawRect(x, y, absWidth, absHeight);
        x++;
        y++;
        absWidth -= 2;
        absHeight -= 2;
        // Ornaments are drawn only if the area left inside the rings is at least as large as the
        // corner image.
        if (decorated && absHeight >= cornerImage.getHeight() && absWidth >= cornerImage.getWidth()) {
            // x - 4 and y - 4 place the corners back on the outer edge, over the rings.
            Util.drawRegion(graphics, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 0, x - 4, y - 4, 0);
            Util.drawRegion(graphics, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 2, x + absWidth + 5 - cornerImage.getWidth(), y - 4, 0);
            Util.drawRegion(graphics, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 1, x - 4, y + absHeight - cornerImage.getHeight() + 5, 0);
            Util.drawRegion(graphics, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 3, x + absWidth + 5 - cornerImage.getWidth(), y + absHeight + 5 - cornerImage.getHeight(), 0);
            // Subtraction binds tighter than the shift, so this is (absWidth - edge width) / 2,
            // centring the edge piece on the inner width.
            Util.drawRegion(graphics, edgeImage, 0, 0, edgeImage.getWidth(), edgeImage.getHeight(), 0, x + (absWidth - edgeImage.getWidth() >> 1), y - 4, 0);
            Util.drawRegion(graphics, edgeImage, 0, 0, edgeImage.getWidth(), edgeImage.getHeight(), 3, x + (absWidth - edgeImage.getWidth() >> 1), y + absHeight + 5 - edgeImage.getHeight(), 0);
        }

        graphics.setColor(color);
    }

    static void drawGold(Graphics graphics, int x, int y, int width, int height) {
        int color = graphics.getColor();
        graphics.setColor(15982269);
        graphics.fillRect(x, y, width, height);
        // The centre image is drawn only when the box exceeds it by more than 10 pixels in both
        // directions.
        if (width > centerImage.getWidth() + 10 && height > centerImage.getHeight() + 10) {
            graphics.drawImage(centerImage, x + (width - centerImage.getWidth()) / 2, y + (height - centerImage.getHeight()) / 2, 0);
        }

        graphics.setColor(8089120);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(12693061);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(13680548);
        graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
        // These three rings share one colour, forming a 3-pixel band inside the two outer lines.
        graphics.drawRect(x + 3, y + 3, width - 6, height - 6);
        graphics.drawRect(x + 4, y + 4, width - 8, height - 8);
        graphics.setColor(color);
    }

    static void drawWindow(Graphics graphics, int x, int y, int width, int height) {
        int color = graphics.getColor();
        graphics.setColor(15982269);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(13680548);
        graphics.fillRect(x, y, width, 4);
        if (width > centerImage.getWidth() + 10 && height > centerImage.getHeight() + 10) {
            graphics.drawImage(centerImage, x + (width - centerImage.getWidth()) / 2, y + (height - centerImage.getHeight()) / 2, 0);
        } else if (width > smallCenterImage.getWidth() + 10 && height > 20) {
            graphics.drawImage(smallCenterImage, x + (width - smallCenterImage.getWidth()) / 2, y + (height - smallCenterImage.getHeight()) / 2, 0);
        }

        // left and right borders
        for (byte index = 0; index < height / 28; index++) {
            graphics.drawImage(sideImage, x - 3, y + 28 * index, 0);
            Util.drawRegion(graphics, sideImage, 0, 0, sideImage.getWidth(), sideImage.getHeight(), 2, x + width - 9, y + 28 * index, 0);
            if (index == height / 28 - 1) {
                graphics.drawImage(sideImage, x - 3, y + height - 28, 0);
                Util.drawRegion(graphics, sideImage, 0, 0, sideImage.getWidth(), sideImage.getHeight(), 2, x + width - 9, y + height - 28, 0);
            }
        }

        // top border
        for (byte index = 0; index < width / 18; index++) {
            graphics.drawImage(railImage, x + index * 18, y - 11, 0);
            if (index == width / 18 - 1) {
                graphics.drawImage(railImage, x + width - 18, y - 11, 0);
            }
        }

        // bottom border
        for (byte index = 0; index < width / 18; index++) {
            graphics.drawImage(railImage, x + index * 18, y + height - 1, 0);
            if (index == width / 18 - 1) {
                graphics.drawImage(railImage, x + width - 18, y + height - 1, 0);
            }
        }

        Util.drawRegion(graphics, cornerOrnament, 0, 0, cornerOrnament.getWidth(), cornerOrnament.getHeight(), 2, x - 15, y - 12, 0);
        graphics.drawImage(cornerOrnament, x + width, y - 12, 0);
        Util.drawRegion(graphics, cornerOrnament, 0, 0, cornerOrnament.getWidth(), cornerOrnament.getHeight(), 2, x - 15, y + height - 2, 0);
        graphics.drawImage(cornerOrnament, x + width, y + height - 2, 0);

        graphics.setColor(color);
    }

    static void drawTitledWindow(Graphics graphics, int x, int y, int width, int height) {
        int color = graphics.getColor();
        graphics.setColor(15982269);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(13680548);
        graphics.fillRect(x, y, width, 4);
        if (width > centerImage.getWidth() + 10 && height > centerImage.getHeight() + 10) {
            graphics.drawImage(centerImage, x + (width - centerImage.getWidth()) / 2, y + (height - centerImage.getHeight()) / 2, 0);
        } else if (width > smallCenterImage.getWidth() + 10) {
            graphics.drawImage(smallCenterImage, x + (width - smallCenterImage.getWidth()) / 2, y + (height - smallCenterImage.getHeight()) / 2, 0);
        }

        // left and right borders
        for (byte index = 0; index < height / 28; index++) {
            graphics.drawImage(sideImage, x - 3, y + 28 * index, 0);
            Util.drawRegion(graphics, sideImage, 0, 0, sideImage.getWidth(), sideImage.getHeight(), 2, x + width - 9, y + 28 * index, 0);
            if (index == height / 28 - 1) {
                graphics.drawImage(sideImage, x - 3, y + height - 28, 0);
                Util.drawRegion(graphics, sideImage, 0, 0, sideImage.getWidth(), sideImage.getHeight(), 2, x + width - 9, y + height - 28, 0);
            }
        }

        // top border
        for (byte index = 0; index < width / 18; index++) {
            graphics.drawImage(railImage, x + index * 18, y - 11, 0);
            if (index == width / 18 - 1) {
                graphics.drawImage(railImage, x + width - 18, y - 11, 0);
            }
        }

        // bottom border
        for (byte index = 0; index < width / 18; index++) {
            graphics.drawImage(railImage, x + index * 18, y + height - 1, 0);
            if (index == width / 18 - 1) {
                graphics.drawImage(railImage, x + width - 18, y + height - 1, 0);
            }
        }

        Util.drawRegion(graphics, cornerOrnament, 0, 0, cornerOrnament.getWidth(), cornerOrnament.getHeight(), 2, x - 15, y - 12, 0);
        graphics.drawImage(cornerOrnament, x + width, y - 12, 0);
        Util.drawRegion(graphics, cornerOrnament, 0, 0, cornerOrnament.getWidth(), cornerOrnament.getHeight(), 2, x - 15, y + height - 2, 0);
        graphics.drawImage(cornerOrnament, x + width, y + height - 2, 0);

        // Centred on a fixed width of 68 and drawn 22 pixels above the window.
        graphics.drawImage(titlePlateImage, (width - 68) / 2 + x, y - 22, 0);
        graphics.setColor(color);
    }

    static void drawGradient(Graphics graphics, int x, int y, int width, int height, int red, int green, int blue,
            int minRed, int minGreen, int minBlue, int step, int bandHeight, boolean preset) {
        int color = graphics.getColor();
        // built-in blue gradient
        if (preset) {
            minRed = 0;
            minGreen = 85;
            minBlue = 115;
            red = 0;
            green = 157;
            blue = 187;
        }

        int currentRed = red;
        int currentGreen = green;
        int currentBlue = blue;
        // The rows left over after whole bands are filled after the loop. Example: height 50 with
        // bandHeight 8 gives 6 bands and a 2-row strip. A bandHeight of zero throws
        // ArithmeticException.
        int rest = height % bandHeight;
        int bands = height / bandHeight;
        for (int band = 0; band < bands; band++) {
            graphics.setColor(currentRed, currentGreen, currentBlue);
            graphics.fillRect(x, y + band * bandHeight, width, bandHeight);
            // A channel whose minimum is negative never changes; otherwise it drops by step per
            // band and is clamped at its minimum.
            if (minBlue >= 0) {
                currentBlue -= step;
                if (currentBlue < minBlue) {
                    currentBlue = minBlue;
                }
            }
            if (minRed >= 0) {
                currentRed -= step;
                if (currentRed < minRed) {
                    currentRed = minRed;
                }
            }
            if (minGreen >= 0) {
                currentGreen -= step;
                if (currentGreen < minGreen) {
                    currentGreen = minGreen;
                }
            }
        }
        // No setColor here, so the remainder strip reuses the last band's colour; if there were no
        // whole bands it uses the colour the caller had set.
        graphics.fillRect(x, y + bands * bandHeight, width, rest);
        graphics.setColor(color);
    }

    static void prepareImages() {
        // All images used by the drawing helpers except panelTileImage must be set here first, since
        // those helpers dereference them without checks.
        cornerImage = Util.loadImage(cornerImage, "/j.png");
        edgeImage = Util.loadImage(edgeImage, "/middle.png");
        badgeImage = Util.loadImage(badgeImage, "/buttons.png");
        fingerImage = Util.loadImage(fingerImage, "/finger.png");
        railImage = Util.loadImage(railImage, "/0.png");
        titlePlateImage = Util.loadImage(titlePlateImage, "/1.png");
        cornerOrnament = Util.loadImage(cornerOrnament, "/2.png");
        sideImage = Util.loadImage(sideImage, "/3.png");
        centerImage = Util.loadImage(centerImage, "/16.png");
        smallCenterImage = Util.loadImage(smallCenterImage, "/17.png");
    }

    void startMessage(MessageEvent event, Actor actor) {
        activeCommand = event;
        this.currentUnit = actor;
        // Two spaces are appended to the shown text.
        String text = event.text + "  ";
        // An event that closes its actor turns that actor to the player before the text is shown.
        if (event.facesPlayer) {
            faceHero((BattleUnit) actor);
        }
        blankBackground = event.blankBackground;
        showDialog(text, actor, false);
    }

    void applyRequest(RequestEvent request) {
        request.target.state = request.value;
        // The event is removed before advance, so the queue does not see it again.
        clearCallback(request);
        advance();
    }

    void handleSpecialCommand(Figure event) {
        showChoices(((SpecialCommand) event).content, ((SpecialCommand) event).options, event);
    }

    void handleUnitChange(Figure event) {
        int value = ((Actor2) event).value;
        Actor actor = ((Actor2) event).actor;
        BattleUnit.setAction((BattleUnit) actor, value);
        // The unit turns to the player before the change event is removed, and a follow-up action
        // is started at once.
        faceHero((BattleUnit) actor);
        clearCallback(event);
        handleUnitAction(new Actor2(15, 30, (BattleUnit) actor));
    }

    void handleDirection(Figure event) {
        BattleUnit unit = (BattleUnit) ((Actor2) event).actor;
        unit.direction = ((Actor2) event).value;
        BattleUnit.updateFacing(unit);
        clearCallback(event);
        advance();
    }

    /**
     * Unlike most handlers, this one neither removes the event nor advances the queue; the event
     * is handed to startAction instead.
     */
    void handleUnitAction(Figure event) {
        BattleUnit.startAction((BattleUnit) ((Actor2) event).actor, ((Actor2) event).value, event);
        screenState = 86;
    }

    void handleNotice(Figure event) {
        queueText(((MessageEvent) event).text);
        clearCallback(event);
        advance();
    }

    void handleWorldMap(Actor2 event) {
        openWorldMapWithJump(event, event.value);
    }

    void handleJoin(Actor2 event) {
        Combatant unit = event.unit;
        party.addElement(unit);
        markSeen(unit.monsterId);
        canvas.pendingAction = 9;
        MessageEvent message = new MessageEvent(5, cardLabel(unit, true) + "加入队伍!", null);
        queueMessage(message.text, message);
        clearCallback(event);
    }

    void handleReputation(Actor2 event) {
        // Reputation never goes below zero. Example: reputation 5 and value -8 leaves 0, and the message
        // shows the magnitude 8.
        int value = event.value;
        reputation += value;
        if (reputation < 0) {
            reputation = 0;
        }

        clearCallback(event);
        MessageEvent message;
        if (value >= 0) {
            message = new MessageEvent(5, "增加 " + value + "声望!当前为 " + reputation, null);
        } else {
            message = new MessageEvent(5, "减少 " + (-value) + "声望!当前为 " + reputation, null);
        }
        queueMessage(message.text, message);
    }

    void handleGold(Actor2 event) {
        int value = event.value;
        // gold is a long, so large totals are not capped by int range.
        gold += (long) value;
        clearCallback(event);
        MessageEvent message = new MessageEvent(5, "得到 " + value + "金币 !", null);
        queueMessage(message.text, message);
    }

    void handleItemGain(Actor2 event) {
        int id = event.value;
        addItem(new Item(this, id, Item.getDurability(id)));
        clearCallback(event);
        MessageEvent message = new MessageEvent(5, "得到 " + Item.getName(null, id) + " !", null);
        queueMessage(message.text, message);
    }

    void handleTaskAccept(Actor2 event) {
        int id = event.value;
        Effect task = new Effect(this, id);
        // Ids below 100 go to mainTasks and all others to sideTasks; markTaskDone searches both
        // lists in that order.
        if (id < 100) {
            mainTasks.addElement(task);
        } else {
            sideTasks.addElement(task);
        }

        clearCallback(event);
        MessageEvent message = new MessageEvent(5, "接受了 [" + Effect.nameOf(id, this) + "] 任务,0键可以查看任务清单", null);
        queueMessage(message.text, message);
    }

    void handleRelocate(Actor2 event) {
        int direction = event.value;
        int x = event.x;
        int y = event.y;
        BattleUnit unit = (BattleUnit) event.actor;
        unit.direction = direction;
        BattleUnit.updateFacing(unit);
        unit.x = x;
        unit.y = y;
        // moving the leader moves the whole group with it, and the camera point, which his walking,
        // collisions and sight go from, with the view on it
        if (unit == player) {
            loadMap("/maps/" + currentMap + ".map", currentMap, x, y, false);
            player.path.removeAllElements();
            int size = followers.size();
            for (int i = 0; i < size; i++) {
                BattleUnit ally = (BattleUnit) followers.elementAt(i);
                ally.path.removeAllElements();
                ally.direction = direction;
                BattleUnit.updateFacing(ally);
                ally.x = x;
                ally.y = y;
            }
        }

        clearCallback(event);
        advance();
    }

    String hintFor(int index) {
        return "";
    }

    void finishEvent(Figure event) {
        clearCallback(event);
        advance();
        // The screen for the current mapIndex is opened only after the queue has advanced.
        openWorldMap(null, mapIndex);
    }

    void dropItem(Actor2 event) {
        int id = event.value;
        removeFirstById(itemsOfType(Item.groupOf(id)), id);
        clearCallback(event);
        MessageEvent message = new MessageEvent(5, "失去 " + Item.getName(null, id) + " !", null);
        queueMessage(message.text, message);
    }

    void loseItems(Actor2 event) {
        int id = event.value;
        removeById(itemsOfType(Item.groupOf(id)), id);
        clearCallback(event);
        MessageEvent message = new MessageEvent(5, "失去 " + Item.getName(null, id) + " !", null);
        queueMessage(message.text, message);
    }

    void removeById(Vector items, int id) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            if (((Item) items.elementAt(i)).id == id) {
                items.removeElementAt(i);
                // Restart from the beginning after each removal so that every matching item is
                // removed, not only the first.
                i = -1;
            }
        }
    }

    /**
     * Returns null when nothing matches; unlike the removal helpers it needs a non-null vector.
     */
    Item findById(Vector items, int id) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            Item item = (Item) items.elementAt(i);
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Removes only the first item with this id; no match and a null vector both leave things
     * unchanged.
     */
    void removeFirstById(Vector items, int id) {
        if (items == null) {
            return;
        }
        int size = items.size();
        int found = -1;
        for (int i = 0; i < size; i++) {
            if (((Item) items.elementAt(i)).id == id) {
                found = i;
                break;
            }
        }
        if (found != -1) {
            items.removeElementAt(found);
        }
    }

    void handleTaskComplete(Actor2 event) {
        int id = event.value;
        markTaskDone(id);
        clearCallback(event);
        reputation += Effect.rewardOf(id, this);
        MessageEvent message = new MessageEvent(5, "完成任务 [" + Effect.nameOf(id, this) + "]", null);
        queueMessage(message.text, message);
    }

    /**
     * Marks only the first task with this id; an unknown id changes nothing.
     */
    void markTaskDone(int id) {
        int size = mainTasks.size();
        for (int i = 0; i < size; i++) {
            Effect task = (Effect) mainTasks.elementAt(i);
            if (task.id == id) {
                task.completed = true;
                task.updated = true;
                return;
            }
        }

        int size2 = sideTasks.size();
        for (int i = 0; i < size2; i++) {
            Effect task = (Effect) sideTasks.elementAt(i);
            if (task.id == id) {
                task.completed = true;
                task.updated = true;
                return;
            }
        }
    }

    void handleScreenChange(Figure event) {
        int type = event.type;
        exitGame();
        canvas.pendingAction = 1;
        switch (type) {
            case 33:
                canvas.nextScreenState = 21;
                break;
            case 34:
                canvas.nextScreenState = 21;
                break;
            default:
                break;
        }

        canvas.updateFrame();
    }

    void handleScript(Actor2 event) {
        // The target replaces the running script; an unknown id ends the script.
        currentScript = findScript(event.value);
        stepIndex = 4;
        currentStep = new Vector();
        advance();
    }

    void handleBattleStart(Actor2 event) {
        Vector units = event.units;
        int size = units.size();
        for (int i = 0; i < size; i++) {
            Combatant unit = (Combatant) units.elementAt(i);
            // strong enemies get half again as much health
            if (unit.level > 50) {
                int bonus = unit.maxHp / 2;
                unit.maxHp += bonus;
                unit.hp += bonus;
            }

            unit.hp = unit.maxHp;
            unit.mp = unit.maxMp;
            unit.alive = true;
            enemyUnits.addElement(unit);
        }

        winScriptId = event.x;
        loseScriptId = event.y;
        scriptedBattle = true;
        battleFlag = event.option;
        clearCallback(event);
        beginCountdown();
    }

    int getMaxUnitLevel() {
        // Returns 0 for an empty party.
        int size = party.size();
        int maxLevel = 0;
        for (int i = 0; i < size; i++) {
            Combatant unit = (Combatant) party.elementAt(i);
            if (unit.level > maxLevel) {
                maxLevel = unit.level;
            }
        }
        return maxLevel;
    }

    Combatant createUnit(int unitId, int level, int[] skills, int itemId) {
        Combatant unit = new Combatant(this, unitId);
        // A level of -1 means derive it from the highest party member plus a random offset; an
        // itemId of -1 means no equipment.
        if (level == -1) {
            level = getMaxUnitLevel() + Util.randomInt(random, 5);
        }

        Combatant.setLevel(unit, level);
        if (itemId != -1) {
            Item item = new Item(this, itemId, Item.getDurability(itemId));
            if (item != null) {
                equipItem(unit, item);
            }
        }

        if (skills != null) {
            for (int i = 0; i < skills.length; i++) {
                Combatant.setSkill(unit, skills[i], 1);
            }
        }

        return unit;
    }

    void resetUnits() {
        int size = party.size();
        for (int i = 0; i < size; i++) {
            Combatant unit = (Combatant) party.elementAt(i);
            unit.alive = true;
            unit.hp = unit.maxHp;
            unit.mp = unit.maxMp;
        }
    }

    void restoreBestState(Figure event) {
        resetUnits();
        clearCallback(event);
        MessageEvent message = new MessageEvent(5, "全体成员恢复到最佳状态!", null);
        queueMessage(message.text, message);
    }

    void handleScreenState(Actor2 event) {
        int value = event.value;
        clearCallback(event);
        advance();
        // Assigned after advance, so this value is what remains even if the next event sets
        // screenState.
        screenState = value;
    }

    void handleScriptEnd(Actor2 event) {
        int value = event.value;
        clearCallback(event);
        // The script's event list is emptied and dropped before the map is reloaded. A
        // non-negative value then starts another script; a negative one leaves script mode.
        currentScript.removeAllElements();
        currentScript = null;
        reloadScene(currentMap);
        if (value >= 0) {
            handleScript(new Actor2(37, value));
        } else {
            returnToMap();
        }
    }

    void handleShop(Figure event) {
        openShopMenu(event, 74);
    }

    /**
     * True when any party member's where is at least level; an empty party gives false.
     */
    boolean hasUnitAtLevel(int level) {
        int size = party.size();
        for (int i = 0; i < size; i++) {
            if (((Combatant) party.elementAt(i)).level >= level) {
                return true;
            }
        }
        return false;
    }

    static boolean[] sceneUnlocked;
    static int difficulty = 0;
    Animation overlay2;
    int listLength;
    static Image backgroundImage = null;
    static Image frameImage = null;
    Animation sprite = null;
    Vector routes = null;
    String doneScripts = "";
    Vector hiddenNpcIds = new Vector();
    Vector dropChanges = new Vector();
    Vector hiddenMapNpcs = new Vector();
    /**
     * These initializers read canvas, so the static canvas must be set before any BattleScreen is
     * constructed.
     */
    int textWidth = canvas.getWidth() - 10;
    Animation animationSprite = null;
    int animationAction;
    int animationFrame;
    Animation bannerAnim;
    int waitTicks = 0;
    boolean showHud = true;

    boolean containsHero(int unitId) {
        int size = party.size();
        for (int i = 0; i < size; i++) {
            Combatant unit = (Combatant) party.elementAt(i);
            if (unit.monsterId == unitId) {
                return true;
            }
        }
        return false;
    }

    void checkMinGold(Actor2 command) {
        int threshold = command.value;
        int codeA = command.codeA;
        int codeB = command.codeB;
        Actor2 replacement = null;

        if (gold >= (long) threshold) {
            replacement = new Actor2(37, codeA);
        } else {
            replacement = new Actor2(37, codeB);
        }
        // The current command's callback is cleared before setPath, so the script continues at the
        // target chosen here.
        clearCallback(command);
        handleScript(replacement);
    }

    void checkCollection(Actor2 command) {
        int threshold = command.value;
        int codeA = command.codeA;
        int codeB = command.codeB;
        Actor2 replacement = null;

        // Integer percentage of completed map cells. For example, 96 of the 192 cells allocated by
        // resetCollection gives 96*100/192 = 50. seenSpecies must be allocated with a non-zero length
        // before this runs.
        if (countCompleted() * 100 / seenSpecies.length >= threshold) {
            replacement = new Actor2(37, codeA);
        } else {
            replacement = new Actor2(37, codeB);
        }
        clearCallback(command);
        handleScript(replacement);
    }

    void checkGold(Actor2 command) {
        int threshold = command.value;
        int codeA = command.codeA;
        int codeB = command.codeB;
        Actor2 replacement = null;

        if (gold >= (long) threshold) {
            replacement = new Actor2(37, codeA);
        } else {
            replacement = new Actor2(37, codeB);
        }

        clearCallback(command);
        handleScript(replacement);
    }

    void checkPartyLevel(Actor2 command) {
        int level = command.value;
        int codeA = command.codeA;
        int codeB = command.codeB;
        Actor2 replacement = null;

        // Branches on hasUnitAtLevel(index); the sceneUnlocked array is not read here.
        if (hasUnitAtLevel(level)) {
            replacement = new Actor2(37, codeA);
        } else {
            replacement = new Actor2(37, codeB);
        }

        clearCallback(command);
        handleScript(replacement);
    }

    /**
     * Checks every id against its required count and returns true only if all are met. Ordinary
     * items are stored one entry per copy, so matching entries are counted. Key items, and items
     * whose type name contains "任务道具", are one stacked entry whose count field holds the quantity.
     * A requirement is only marked met once a matching entry is seen, so even a count of zero
     * needs one entry present.
     */
    boolean hasEnoughItems(int[] itemIds, int[] counts) {
        boolean[] satisfied = new boolean[itemIds.length];
        for (int i = 0; i < satisfied.length; i++) {
            satisfied[i] = false;
        }

        for (int i = 0; i < itemIds.length; i++) {
            int id = itemIds[i];
            int type = Item.groupOf(id);
            Vector items = itemsOfType(type);

            int cnt = 0;
            int size = items.size();
            for (int j = 0; j < size; j++) {
                Item item = (Item) items.elementAt(j);
                if (item.id == id) {
                    // Stacked entries stop the scan at the first match; the break means a second
                    // entry with the same id is never added in.
                    if (!Item.isStackable(item.id) && Item.getTypeName(Item.groupOf(id)).indexOf("任务道具") == -1) {
                        cnt++;
                        if (cnt >= counts[i]) {
                            satisfied[i] = true;
                        }
                        continue;
                    } else {
                        if (item.count >= counts[i]) {
                            satisfied[i] = true;
                        }
                        break;
                    }
                }
            }
            items = null;
        }

        for (int i = 0; i < satisfied.length; i++) {
            if (!satisfied[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Single-id version of hasEnoughItems with the same split between per-copy entries and stacked
     * entries. It stops as soon as the count is reached.
     */
    boolean hasItemCount(int itemId, int count) {
        boolean enough = false;
        int type = Item.groupOf(itemId);
        Vector items = itemsOfType(type);

        int cnt = 0;
        int size = items.size();
        for (int j = 0; j < size; j++) {
            Item item = (Item) items.elementAt(j);
            if (item.id == itemId) {
                if (!Item.isStackable(item.id) && Item.getTypeName(Item.groupOf(itemId)).indexOf("任务道具") == -1) {
                    cnt++;
                    if (cnt >= count) {
                        enough = true;
                        break;
                    }
                    continue;
                } else {
                    if (item.count >= count) {
                        enough = true;
                    }
                    break;
                }
            }
        }
        items = null;
        return enough;
    }

    void offerPaidWin(Actor2 command) {
        int paidTarget = command.codeA;
        int declinedTarget = command.codeB;
        // The win and lose codes are kept in offerWinId and offerLoseId, and the command is kept in
        // activeCommand, for use after the status prompt.
        offerWinId = paidTarget;
        offerLoseId = declinedTarget;
        activeCommand = command;
        new GameShopMenu().showWinBattlePrompt(this);
    }

    void queueChoice(int leftTarget, int rightTarget, Figure actor, boolean goLeft) {
        Actor2 next = null;
        if (goLeft) {
            next = new Actor2(37, leftTarget);
        } else {
            next = new Actor2(37, rightTarget);
        }
        clearCallback(actor);
        handleScript(next);
    }

    void checkLevelSum(Actor2 command) {
        int threshold = command.value;
        int yesTarget = command.codeA;
        int noTarget = command.codeB;
        Vector heroList = null;
        heroList = party;
        // Adds up level across the whole party, reserves or not, and compares the sum with
        // threshold.
        int total = 0;
        int size = heroList.size();
        for (int i = 0; i < size; i++) {
            Combatant hero = (Combatant) heroList.elementAt(i);
            total += hero.level;
        }
        heroList = null;
        Actor2 replacement = null;
        if (total >= threshold) {
            replacement = new Actor2(37, yesTarget);
        } else {
            replacement = new Actor2(37, noTarget);
        }
        clearCallback(command);
        handleScript(replacement);
    }

    void checkTeamSize(Actor2 command) {
        int threshold = command.value;
        int yesTarget = command.codeA;
        int noTarget = command.codeB;
        Actor2 replacement = null;
        if (party.size() >= threshold) {
            replacement = new Actor2(37, yesTarget);
        } else {
            replacement = new Actor2(37, noTarget);
        }
        clearCallback(command);
        handleScript(replacement);
    }

    void removeItems(Actor2 command) {
        int[] itemIds = command.ids;
        int[] counts = command.counts;
        
        // Stacked entries are decremented and dropped once their count reaches zero or below.
        // Per-copy items lose one entry per unit through removeFirstById.
        for (int i = 0; i < itemIds.length; i++) {
            int id = itemIds[i];
            Vector items;
            items = itemsOfType(Item.groupOf(id));
            int type = Item.groupOf(id);
            if (Item.isStackable(id) || Item.getTypeName(type).indexOf("任务道具") != -1) {
                Item item = findById(itemsOfType(type), id);
                if (item != null) {
                    item.count -= counts[i];
                    if (item.count <= 0) {
                        itemsOfType(type).removeElement(item);
                    }
                }
            } else {
                for (int j = 0; j < counts[i]; j++) {
                    removeFirstById(items, id);
                }
            }
            items = null;
        }

        clearCallback(command);
        advance();
    }

    void checkItems(Actor2 command) {
        int[] itemIds = command.ids;
        int[] counts = command.counts;
        int codeA = command.codeA;
        int codeB = command.codeB;
        Actor2 replacement = null;

        if (hasEnoughItems(itemIds, counts)) {
            replacement = new Actor2(37, codeA);
        } else {
            replacement = new Actor2(37, codeB);
        }
        clearCallback(command);
        handleScript(replacement);
    }

    /**
     * Uses a different field layout from the other checks: codeA and codeB are the item id and
     * count, and codeC and codeD are the two branch targets.
     */
    void checkItemCount(Actor2 command) {
        int itemId = command.codeA;
        int count = command.codeB;
        int yesTarget = command.codeC;
        int noTarget = command.codeD;
        Actor2 replacement = null;

        if (hasItemCount(itemId, count)) {
            replacement = new Actor2(37, yesTarget);
        } else {
            replacement = new Actor2(37, noTarget);
        }
        clearCallback(command);
        handleScript(replacement);
    }

    void checkHasItem(Actor2 command) {
        int itemId = command.value;
        int codeA = command.codeA;
        int codeB = command.codeB;
        Actor2 replacement = null;

        if (hasItemCount(itemId, 1)) {
            replacement = new Actor2(37, codeA);
        } else {
            replacement = new Actor2(37, codeB);
        }
        clearCallback(command);
        handleScript(replacement);
    }

    void checkHeroInParty(Actor2 command) {
        int unitId = command.value;
        int codeA = command.codeA;
        int codeB = command.codeB;
        Actor2 replacement = null;

        if (containsHero(unitId)) {
            replacement = new Actor2(37, codeA);
        } else {
            replacement = new Actor2(37, codeB);
        }
        clearCallback(command);
        handleScript(replacement);
    }

    int removeMember(int id) {
        Vector heroes = null;
        heroes = party;
        
        int size = heroes.size();
        // A party of one or fewer is left untouched and 0 is returned.
        if (size <= 1) {
            heroes = null;
            return 0;
        }
        
        // An id of -1 removes a random member and returns that member's id, so the caller can name
        // who left. Removal by a given id always returns 0.
        if (id == -1) {
            int idx = Util.randomInt(random, size);
            Combatant unit = (Combatant) heroes.elementAt(idx);
            heroes.removeElementAt(idx);
            int removedId = unit.monsterId;
            unit = null;
            heroes = null;
            return removedId;
        }
        
        int idx = 0;
        for (idx = 0; idx < size; idx++) {
            Combatant unit = (Combatant) heroes.elementAt(idx);
            if (unit.monsterId == id) {
                break;
            }
            unit = null;
        }
        if (idx < size)
            heroes.removeElementAt(idx);
        heroes = null;
        return 0;
    }

    void loseGold(Actor2 command) {
        int amount = command.value;
        gold -= (long) amount;
        // The balance is clamped at zero, so losing more than is held leaves 0, not a negative
        // value.
        if (gold < 0) {
            gold = 0;
        }
        clearCallback(command);
        MessageEvent text = new MessageEvent(5, new StringBuffer().append("失去").append(amount).append("金币").toString(), null);
        queueMessage(text.text, text);
        text = null;
    }

    void removeItem(int id) {
        int type = Item.groupOf(id);
        Vector items = null;
        items = itemsOfType(type);
        int size = items.size();
        int idx = 0;
        for (idx = 0; idx < size; idx++) {
            Item item = (Item) items.elementAt(idx);
            if (item.id == id) {
                break;
            }
            item = null;
        }
        if (idx < size)
            items.removeElementAt(idx);
        items = null;
    }

    void loseItem(Actor2 command) {
        int id = command.value;
        removeItem(id);
        clearCallback(command);
        MessageEvent text = new MessageEvent(5, new StringBuffer().append("失去 ").append(Item.describe(null, id)).toString(), null);
        queueMessage(text.text, text);
        text = null;
    }

    void boostTeamExp(Actor2 command) {
        int amount = command.value;
        Vector heroes = null;
        heroes = party;
        
        int size = heroes.size();
        int idx = 0;
        // Only reserve heroes receive the experience, and at most rosterSize of them.
        // Non-reserve heroes step idx forward but undo the i increment, so they never use up a
        // slot. For example, with party [reserve, other, reserve] and a limit of 5, all three are
        // scanned and two gain exp.
        for (int i = 0; i < BattleScreen.rosterSize && idx < size; i++) {
            Combatant hero = (Combatant) heroes.elementAt(idx);
            // The cache is cleared for every hero scanned, whether or not that hero gains exp.
            hero.sprite = null;
            if (isReserve(hero)) {
                idx++;
                hero.exp += amount;
            } else {
                i--;
                idx++;
            }
            hero = null;
        }
        
        clearCallback(command);
        MessageEvent text = new MessageEvent(5, new StringBuffer().append("参战队员各增加经验！").append(amount).toString(), null);
        queueMessage(text.text, text);
        text = null;
    }

    void leaveAdvisor(Actor2 command) {
        int id = command.value;
        boolean found = false;
        int size = advisorIds.size();
        for (int i = 0; i < size; i++) {
            int advisorId = Integer.parseInt((String) advisorIds.elementAt(i));
            if (advisorId == id) {
                found = true;
                advisorIds.removeElementAt(i);
                break;
            }
        }
        
        // The message is queued only when the advisor was in the list and left. A missing id
        // advances without any message.
        if (found) {
            clearCallback(command);
            MessageEvent text = new MessageEvent(5, new StringBuffer().append("智囊团 ").append(TextUtil.nameOf(id)).append(" 已经离开！").toString(), null);
            queueMessage(text.text, text);
            text = null;
        } else {
        	clearCallback(command);
            advance();
        }
    }

    void joinAdvisor(Actor2 command) {
        int id = command.value;
        boolean found = false;
        int size = advisorIds.size();
        for (int i = 0; i < size; i++) {
            int advisorId = Integer.parseInt((String) advisorIds.elementAt(i));
            if (advisorId == id) {
                found = true;
                break;
            }
        }
        
        // A duplicate join advances without adding anything, so each id appears at most once in
        // advisorIds.
        if (!found) {
            advisorIds.addElement(new StringBuffer().append(id).toString());
            clearCallback(command);
            MessageEvent text = new MessageEvent(5, new StringBuffer().append("智囊团 ").append(TextUtil.nameOf(id)).append(" 加入！").toString(), null);
            queueMessage(text.text, text);
            text = null;
        } else {
        	clearCallback(command);
            advance();
        }
    }

    void leaveTeam(Actor2 command) {
        int id = command.value;
        int removedId = removeMember(id);
        // Only the random case needs the id returned by removeMember; otherwise the requested id
        // is used for the message.
        if (id == -1) {
            id = removedId;
        }
        clearCallback(command);
        MessageEvent text = new MessageEvent(5, new StringBuffer().append(Combatant.nameOf(id, this)).append("离开队伍").toString(), null);
        queueMessage(text.text, text);
        text = null;
    }

    void markTaskUpdated(Actor2 command) {
        int taskId = command.value;
        Effect task = null;
        // findTask must return an effect for this code; the result is dereferenced without a
        // check.
        task = findTask(taskId);
        task.updated = true;
        clearCallback(command);
        advance();
    }

    static int score = 0;

    /**
     * mainTasks is searched first, then sideTasks. Only the first match is removed, and both
     * lists are expected to hold only Effect objects.
     */
    void removeEffect(int effectId) {
        int size = mainTasks.size();
        Effect effect = null;
        for (int i = 0; i < size; i++) {
            effect = (Effect) mainTasks.elementAt(i);
            if (effect.id == effectId) {
                mainTasks.removeElement(effect);
                effect = null;
                return;
            }
        }
        
        size = sideTasks.size();
        for (int i = 0; i < size; i++) {
            effect = (Effect) sideTasks.elementAt(i);
            if (effect.id == effectId) {
                sideTasks.removeElement(effect);
                effect = null;
                return;
            }
        }
    }

    void removeEffectCommand(Actor2 command) {
        int id = command.value;
        removeEffect(id);
        clearCallback(command);
        advance();
    }

    void clearTeam(Figure command) {
        party.removeAllElements();
        clearCallback(command);
        advance();
    }

    void resetCollection(Figure command) {
        seenSpecies = null;
        // The 192-entry size is also the denominator used by checkCollection.
        seenSpecies = new int[192];
        clearCallback(command);
        advance();
    }

    void resetItems(Figure command) {
        clearItems();
        clearCallback(command);
        advance();
    }

    // Empties every item list (each kind of itemsOfType).
    void clearItems() {
        for (int i = 0; i < bag.length; i++) {
            bag[i].removeAllElements();
        }
    }

    void showScrollingText(String text) {
        // Remember the current state so it can be restored later
        history.addElement(new StringBuffer().append(screenState).append("@").append(0).toString());
        
        screenState = 91;
        scrollTextLines = Util.wrapText(text, textWidth, canvas);
        scrollTextY = canvas.getHeight();
    }

    void endScene() {
        // While a script command is active, finishing the scene resumes the script; otherwise the
        // pushed history entry is popped. startAnimation and showScrollingText set up one side of this pair
        // or the other.
        if (activeCommand != null) {
            clearCallback(activeCommand);
            advance();
        } else {
            popState();
        }
        // The animation is released before the reference is dropped.
        if (bannerAnim != null) {
            Animation.release(bannerAnim);
        }
        bannerAnim = null;
        speedLines = null;
    }

    void closeTextPage() {
        popState();
        scrollTextLines = null;
        if (activeCommand != null) {
            clearCallback(activeCommand);
            advance();
        }
    }

    void startScrollingText(MessageEvent event) {
        String text = event.text;
        activeCommand = event;
        showScrollingText(text);
    }

    void resetState(Figure command) {
        mainTasks.removeAllElements();
        sideTasks.removeAllElements();
        doneScripts = "";
        hiddenNpcIds.removeAllElements();
        openedChests.removeAllElements();
        hiddenMapNpcs.removeAllElements();
        dropChanges.removeAllElements();
        advisorIds.removeAllElements();
        // Every list of script state is cleared and difficulty is raised by one; the party and
        // the gold and the reputation are kept.
        difficulty++;
        clearCallback(command);
        advance();
    }

    // Parses "a&b,c&d,..." into pairs of ints
    void parseDrops(int index, String expression) {
        int[][] drops = null;
        // A null or empty expression leaves the species' drops set to null. For example, "3&5,7&2"
        // becomes {{3,5},{7,2}}. Every pair must contain '&'.
        if (expression != null && !expression.equals("")) {
            Vector pairs = new Vector();
            int start = 0;
            int cut = 0;
            for (cut = expression.indexOf(",", start); cut != -1; cut = expression.indexOf(",", start)) {
                String pair = expression.substring(start, cut);
                int[] entry = new int[2];
                int split = pair.indexOf("&", 0);
                entry[0] = Integer.parseInt(pair.substring(0, split));
                entry[1] = Integer.parseInt(pair.substring(split + 1, pair.length()));
                pairs.addElement(entry);
                entry = null;
                pair = null;
                start = cut + 1;
            }
            // The loop only ends with cut at -1, so the text after the last comma is always parsed
            // as the final pair.
            if (cut == -1) {
                String pair = expression.substring(start, expression.length());
                int[] entry = new int[2];
                int split = pair.indexOf("&", 0);
                entry[0] = Integer.parseInt(pair.substring(0, split));
                entry[1] = Integer.parseInt(pair.substring(split + 1, pair.length()));
                pairs.addElement(entry);
                entry = null;
                pair = null;
            }
            int count = pairs.size();
            if (count > 0) {
                drops = new int[count][2];
                for (int i = 0; i < count; i++) {
                    drops[i] = (int[]) pairs.elementAt(i);
                }
            }
        }
        Combatant.monsters[index].drops = drops;
        drops = null;
    }

    void changeDrops(MessageEvent event) {
        int index = event.id;
        String dropList = event.text;

        // The log entry has the form "index*text". The same text is then parsed as this slot's
        // requirement list, so it must follow the a&b,c&d format.
        String entry = new StringBuffer().append(index).append("*").append(dropList).toString();
        dropChanges.addElement(entry);
        parseDrops(index, dropList);
        clearCallback(event);
        advance();
    }

    void changeNpcPortrait(MessageEvent event) {
        Actor target = event.actor;
        String text = event.text;
        int actorId = target.id;
        setPortraitPath(actorId, text);
        clearCallback(event);
        advance();
    }

    void changeNpcSprite(Actor2 command) {
        int value = command.value;
        Actor target = command.actor;
        int actorId = target.id;
        setSpriteValue(actorId, value);
        target = null;
        clearCallback(command);
        advance();
    }

    void showFloatingText(MessageEvent event) {
        String text = event.text;
        String imageSrc = event.imagePath;
        int speed = event.id;
        showMessage(text, imageSrc, speed, 0xE36426, 0xFFFFFF, event);
    }
    int count2 = 0;

    void leaveFollower(Actor2 command) {
        int id = command.value;
        BattleUnit target = null;
        
        int size = followers.size();
        for (int i = 0; i < size; i++) {
            BattleUnit follower = (BattleUnit) followers.elementAt(i);
            if (follower.id == id) {
                target = follower;
                break;
            }
        }
        
        if (target != null) {
            // An id with no match in followers leaves the list unchanged; the script still
            // advances.
            followers.removeElement(target);
        }
        target = null;
        
        clearCallback(command);
        advance();
    }

    void joinFollower(Actor2 command) {
        int id = command.value;
        // player must be loaded; the cursor is placed at its start coordinates.
        addFollower(id, player.startX, player.startY, 0, 0);
        clearCallback(command);
        advance();
    }

    void paintOverlay(Graphics g) {
        drawScene(g);

        // Half the overflow of the map past the screen, used to centre the map. For example, with
        // Grid.width 30 and a 176-pixel canvas, (8*30-176)/2 = 32.
        int offsetX = (BattleScreen.viewCols * Grid.tileWidth - canvas.getWidth()) / 2;
        int offsetY = (BattleScreen.viewRows * Grid.tileHeight - canvas.getHeight()) / 2;
        
        // A start or end position of -1 draws the animation at the centre of the screen instead of
        // at a map position.
        if (animationX == -1 || animationY == -1) {
            Animation.draw(animationSprite, g, canvas.getWidth() / 2, canvas.getHeight() / 2, animationAction, animationFrame, false);
        } else {
            Animation.draw(animationSprite, g, animationX - instance.cameraX - offsetX, animationY - instance.cameraY - offsetY, animationAction, animationFrame, false);
        }
    }

    void tickAnimation() {
        // Frames advance on every other frameCounter tick, so each animation frame is shown for two
        // ticks.
        if (frameCounter % 2 == 0) {
            animationFrame++;
            if (animationFrame >= Animation.frameCount(animationSprite, animationAction)) {
                endAnimation();
            }
        }
    }

    void endAnimation() {
        if (animationSprite != null) {
            Animation.release(animationSprite);
        }
        animationSprite = null;
        if (activeCommand != null) {
            clearCallback(activeCommand);
            advance();
        } else {
            popState();
        }
    }

    void startAnimation(Figure command, String animName, int action, int x, int y) {
        // With a command, the command is kept so endAnimation can resume the script. Without one,
        // the current state is pushed so endAnimation can pop back to it.
        if (command != null) {
            activeCommand = command;
        } else {
            history.addElement(new StringBuffer().append(screenState).append("@").append(0).toString());
        }
        animationSprite = new Animation(animName);
        animationAction = action;
        animationFrame = 0;
        animationX = x;
        animationY = y;
        screenState = 101;
    }
    
    void startEffectAt(Actor2 command) {
        int action = command.value;
        int x = command.codeA;
        int y = command.codeB;
        startAnimation(command, command.target, action, x, y);
    }

    void toggleOverlay(Actor2 command) {
        // A value of 0 opens the dialog. Any other value closes it and releases the overlay
        // animation.
        if (command.value == 0) {
            dialogOpen = true;
        } else {
            dialogOpen = false;
            if (overlay2 != null) {
                Animation.release(overlay2);
            }
            overlay2 = null;
        }
        clearCallback(command);
        advance();
    }

    void finishAutoSave(Figure command) {
        // Progress is saved before the confirmation message is queued.
        new ResultScreen(instance, canvas).save(false);
        clearCallback(command);
        MessageEvent text = new MessageEvent(5, "自动保存进度完毕！", null);
        queueMessage(text.text, text);
        text = null;
    }

    void showCreatureInfo(Actor2 command) {
        int monsterId = command.value;
        // activeCommand is set before startEffect, so whatever ends the effect can clear this
        // command's callback and continue.
        activeCommand = command;
        openCreatureInfo(monsterId, command);
    }

    void unlockScene(Actor2 command) {
        int sceneIndex = command.value;
        // sceneUnlocked must already be allocated, and the index must be valid for both it and
        // Game.worldMap.
        BattleScreen.sceneUnlocked[sceneIndex] = true;
        String sceneName = Game.worldMap[sceneIndex].name;
        clearCallback(command);
        MessageEvent text = new MessageEvent(5, new StringBuffer().append("场景 ").append(sceneName).append(" 已可进入").toString(), null);
        queueMessage(text.text, text);
        text = null;
    }

    static Chapter[] mapSprites = null;
    static ManEntry[] manEntries = null;
    Combatant[] actionTargets = new Combatant[BattleScreen.slotCount];
    Vector reserveUnits = new Vector();
    int currentIndex = 0;
    ScriptContext scriptContext = null;
    Combatant focusUnit = null;
    int[] offsets = null;
    Vector pending = null;
    int flashTimer = 0;
    boolean blocked = false;
    int[] pathData = null;
    static Image shadowImage = null;
    Ornament[] speedLines = null;
    Image titleImage = null;
    int margin = 5;

    // Runs one script command, chosen by its type.
    void runCommand(Figure figure) {
        // The cast in each case relies on figure being the subclass that matches its type; a
        // mismatch throws ClassCastException. Types without a case (17, 18, 23, 27, 29, 32, 81,
        // 83) do nothing here.
        switch (figure.type) {
            case 0:
                // Type 0 passes the actor to startMessage; type 65 passes the text to startBanner.
                startMessage((MessageEvent) figure, ((MessageEvent) figure).actor);
                break;
            case 1:
                openLetterbox(false, figure);
                break;
            case 2:
                closeLetterbox(figure);
                break;
            case 3:
                walkAlongPath((MoveEvent) figure);
                break;
            case 4:
                changeMap((MapEvent) figure);
                break;
            case 5:
                queueMessage(((MessageEvent) figure).text, figure);
                break;
            case 6:
                setFollowTarget(((FollowEvent) figure).focusX, ((FollowEvent) figure).focusY, figure);
                break;
            case 7:
                applyRequest((RequestEvent) figure);
                break;
            case 8:
                startShaking(figure);
                break;
            case 9:
                stopShaking(figure);
                break;
            case 10:
                startFlash(figure);
                break;
            case 11:
                markScriptDone(figure);
                break;
            case 12:
                handleSpecialCommand(figure);
                break;
            case 13:
                handleUnitChange(figure);
                break;
            case 14:
                handleDirection(figure);
                break;
            case 15:
                handleUnitAction(figure);
                break;
            case 16:
                handleNotice(figure);
                break;
            case 19:
                handleWorldMap((Actor2) figure);
                break;
            case 20:
                handleItemGain((Actor2) figure);
                break;
            case 21:
                handleTaskAccept((Actor2) figure);
                break;
            case 22:
                handleRelocate((Actor2) figure);
                break;
            case 24:
                finishEvent(figure);
                break;
            case 25:
                dropItem((Actor2) figure);
                break;
            case 26:
                handleTaskComplete((Actor2) figure);
                break;
            case 28:
                handleShop(figure);
                break;
            case 30:
                loseItems((Actor2) figure);
                break;
            case 31:
                handleGold((Actor2) figure);
                break;
            case 33:
            // Types 33 and 34 share one handler.
            case 34:
                handleScreenChange(figure);
                break;
            case 35:
                handleBattleStart((Actor2) figure);
                break;
            case 36:
                handleJoin((Actor2) figure);
                break;
            case 37:
                handleScript((Actor2) figure);
                break;
            case 38:
                handleScreenState((Actor2) figure);
                break;
            case 39:
                handleScriptEnd((Actor2) figure);
                break;
            case 40:
                restoreBestState(figure);
                break;
            case 41:
                offerPaidWin((Actor2) figure);
                break;
            case 42:
                checkHeroInParty((Actor2) figure);
                break;
            case 43:
                leaveTeam((Actor2) figure);
                break;
            case 44:
                markTaskUpdated((Actor2) figure);
                break;
            case 45:
                removeEffectCommand((Actor2) figure);
                break;
            case 46:
                checkPartyLevel((Actor2) figure);
                break;
            case 47:
                checkGold((Actor2) figure);
                break;
            case 48:
                loseGold((Actor2) figure);
                break;
            case 49:
                clearTeam(figure);
                break;
            case 50:
                resetCollection(figure);
                break;
            case 51:
                resetItems(figure);
                break;
            case 52:
                checkCollection((Actor2) figure);
                break;
            case 53:
                checkMinGold((Actor2) figure);
                break;
            case 54:
                checkItemCount((Actor2) figure);
                break;
            case 55:
                loseItem((Actor2) figure);
                break;
            case 56:
                startScrollingText((MessageEvent) figure);
                break;
            case 57:
                checkTeamSize((Actor2) figure);
                break;
            case 58:
                resetState(figure);
                break;
            case 59:
                walkStraight((Actor2) figure);
                break;
            case 60:
                setLayerFlag((Actor2) figure);
                break;
            case 61:
                startAnimation(figure);
                break;
            case 62:
                startTransition(figure, ((Actor2) figure).value);
                break;
            case 63:
                resetParticles(((Actor2) figure).value, figure);
                break;
            case 64:
                clearParticles(figure);
                break;
            case 65:
                startBanner(figure, ((MessageEvent) figure).text);
                break;
            case 66:
                changeNpcSprite((Actor2) figure);
                break;
            case 67:
                changeNpcPortrait((MessageEvent) figure);
                break;
            case 68:
                changeDrops((MessageEvent) figure);
                break;
            case 69:
                showFloatingText((MessageEvent) figure);
                break;
            case 70:
                hideNpc(figure);
                break;
            case 71:
                showNpc(figure);
                break;
            case 72:
                setFlying(figure);
                break;
            case 73:
                moveToReserve(figure);
                break;
            case 74:
                returnFromReserve(figure);
                break;
            case 75:
                checkLevelSum((Actor2) figure);
                break;
            case 76:
                checkHasItem((Actor2) figure);
                break;
            case 77:
                hideNpcOnMap(figure);
                break;
            case 78:
                showNpcOnMap(figure);
                break;
            case 79:
                checkItems((Actor2) figure);
                break;
            case 80:
                removeItems((Actor2) figure);
                break;
            case 82:
                handleReputation((Actor2) figure);
                break;
            case 84:
                joinAdvisor((Actor2) figure);
                break;
            case 85:
                leaveAdvisor((Actor2) figure);
                break;
            case 86:
                boostTeamExp((Actor2) figure);
                break;
            case 87:
                joinFollower((Actor2) figure);
                break;
            case 88:
                leaveFollower((Actor2) figure);
                break;
            case 89:
                startEffectAt((Actor2) figure);
                break;
            case 90:
                toggleOverlay((Actor2) figure);
                break;
            case 91:
                finishAutoSave(figure);
                break;
            case 92:
                unlockScene((Actor2) figure);
                break;
            case 93:
                showCreatureInfo((Actor2) figure);
                break;
        }
    }

    void setFlying(Figure figure) {
        int value = ((Actor2) figure).value;
        // Values other than 0 and 1 leave flying unchanged, but the command still finishes
        // and the script advances.
        if (value == 0) {
            flying = false;
        } else if (value == 1) {
            flying = true;
        }
        clearCallback(figure);
        advance();
    }

    void returnFromReserve(Figure figure) {
        int monsterId = ((Actor2) figure).value;
        int reserveSize = reserveUnits.size();
        int index = 0;
        if (reserveSize > 0) {
            Combatant unit = null;
            // Moves the first unit with the matching id from reserveUnits into party. After the loop,
            // index is the position of that match.
            for (index = 0; index < reserveSize; ++index) {
                Combatant candidate = (Combatant) reserveUnits.elementAt(index);
                if (candidate.monsterId == monsterId) {
                    unit = candidate;
                    break;
                }
            }
            // An id not in reserveUnits moves nothing.
            if (reserveUnits.removeElement(unit))
                party.addElement(unit);
        }
        clearCallback(figure);
        advance();
    }

    void moveToReserve(Figure figure) {
        int monsterId = ((Actor2) figure).value;
        int partySize = party.size();
        if (partySize > 0) {
            Combatant unit = null;

            for (int i = 0; i < partySize; ++i) {
                Combatant candidate = (Combatant) party.elementAt(i);
                if (candidate.monsterId == monsterId) {
                    unit = candidate;
                    break;
                }
            }
            // Only a unit that was found is moved from party back into reserveUnits; an unmatched id
            // changes nothing.
            if (unit != null) {
                party.removeElement(unit);
                reserveUnits.addElement(unit);
            }
        }
        clearCallback(figure);
        advance();
    }

    // Pair keys are stored as "first&second".
    void showNpcOnMap(Figure figure) {
        int actorId = ((Actor2) figure).firstValue;
        int mapId = ((Actor2) figure).secondValue;
        int index = -1;
        int size = hiddenMapNpcs.size();
        for (int i = 0; i < size; ++i) {
            if (((String) hiddenMapNpcs.elementAt(i)).equals(String.valueOf(new StringBuffer("").append(actorId).append("&").append(mapId)))) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            hiddenMapNpcs.removeElementAt(index);
        }
        clearCallback(figure);
        advance();
    }

    void showNpc(Figure figure) {
        int id = ((Actor2) figure).value;
        int index = -1;
        int size = hiddenNpcIds.size();
        for (int i = 0; i < size; ++i) {
            if (Integer.parseInt((String) hiddenNpcIds.elementAt(i)) == id) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            hiddenNpcIds.removeElementAt(index);
        }
        clearCallback(figure);
        advance();
    }

    void hideNpcOnMap(Figure figure) {
        int actorId = ((Actor2) figure).firstValue;
        int mapId = ((Actor2) figure).secondValue;
        int size = hiddenMapNpcs.size();
        boolean found = false;
        for (int i = 0; i < size; ++i) {
            if (((String) hiddenMapNpcs.elementAt(i)).equals(String.valueOf(new StringBuffer("").append(actorId).append("&").append(mapId)))) {
                found = true;
                break;
            }
        }
        if (!found) {
            hiddenMapNpcs.addElement(String.valueOf(new StringBuffer("").append(actorId).append("&").append(mapId)));
        }
        clearCallback(figure);
        advance();
    }

    void hideNpc(Figure figure) {
        int id = ((Actor2) figure).value;
        boolean found = false;
        int size = hiddenNpcIds.size();
        for (int i = 0; i < size; ++i) {
            if (id == Integer.parseInt((String) hiddenNpcIds.elementAt(i))) {
                found = true;
                break;
            }
        }
        if (!found) {
            // Ids are kept as decimal strings and parsed back with Integer.parseInt on every
            // comparison; duplicates are never added, so showNpc removes the single copy.
            hiddenNpcIds.addElement(String.valueOf(id));
        }
        clearCallback(figure);
        advance();
    }

    // Clicked keys are stored as "*id&" entries in one string.
    void markScriptDone(Figure figure) {
        int scriptId = ((Actor2) figure).value;
        if (doneScripts.indexOf(String.valueOf(new StringBuffer("*").append(scriptId).append("&"))) == -1) {
            doneScripts = doneScripts.concat(String.valueOf(new StringBuffer("*").append(scriptId).append("&")));
        }
        clearCallback(figure);
        advance();
    }

    void changeMap(MapEvent figure) {
        enterMap(figure.mapId, figure.x, figure.y, figure.direction);
        // After the map loads, player is placed at the point held in cameraCenterX and cameraCenterY.
        player.x = cameraCenterX;
        player.y = cameraCenterY;
        queueText(banner);
        clearCallback(figure);
        advance();
    }

    void setLayerFlag(Actor2 actor2) {
        Actor actor = actor2.actor;
        int n = actor2.value;
        int n2 = 0;
        // Only argument 1 sets the flag; any other value clears it. When the target is player,
        // every ally in followers gets the same value.
        if (n == 1) {
            n2 = 1;
        }
        actor.layerFlag = (n2 != 0);
        Vector target;
        Actor actor1;
        if (actor == player) {
            target = followers;
            int i = target.size();
            n = 0;
            while (n < i) {
                actor1 = ((BattleUnit) target.elementAt(n));
                actor1.layerFlag = (n2 != 0);
                ++n;
            }
        }
        clearCallback(actor2);
        advance();
    }

    void walkStraight(Actor2 actor2) {
        BattleUnit.runCommand((BattleUnit) actor2.actor, actor2);
        screenState = 94;
    }

    void walkAlongPath(MoveEvent event) {
        screenState = 1;
        BattleUnit unit = (BattleUnit) event.unit;
        int targetX = 0;
        int targetY = 0;
        if (!event.towardPlayer) {
            targetX = event.targetX;
            targetY = event.targetY;
        } else {
            targetX = cameraCenterX;
            targetY = cameraCenterY;
        }
        PathFinder finder = new PathFinder(this, unit);
        // Pixel positions are turned into cell indices by integer division, so any point inside a
        // cell maps to that cell.
        int fromCol = unit.x / Grid.tileWidth;
        int fromRow = unit.y / Grid.tileHeight;
        int toCol = targetX / Grid.tileWidth;
        int toRow = targetY / Grid.tileHeight;
        int[][] path = finder.findPath(fromCol, fromRow, toCol, toRow);
        finder = null;
        BattleUnit.assignPath(unit, path);
        // With no path, the command finishes and the script advances at once. Otherwise only the
        // first waypoint is consumed here and the unit is sent to it with event.speed.
        if (unit.path != null && unit.path.size() > 0) {
            // Waypoints are stored as "col&row".
            String waypoint = (String) unit.path.elementAt(0);
            unit.path.removeElementAt(0);
            int separator = waypoint.indexOf("&");
            String colText = waypoint.substring(0, separator);
            String rowText = waypoint.substring(separator + 1, waypoint.length());
            BattleUnit.moveTo(unit, Integer.parseInt(colText) * Grid.tileWidth, Integer.parseInt(rowText) * Grid.tileHeight, event, event.speed);
        } else {
            clearCallback(event);
            advance();
        }
    }

    void clampCamera() {
        // Centres the view on the point held in cameraCenterX and cameraCenterY, the same pair
        // walkAlongPath uses as its towardPlayer target, then clamps it so a one-cell border is
        // left on each side. If Grid.tileWidth were 16, the view is 8 * 16 = 128 wide, so cameraCenterX
        // 100 gives 100 - 64 = 36; on a 40-column map the upper limit is 640 - 128 - 16 = 496.
        this.cameraX = this.cameraCenterX - BattleScreen.viewCols * Grid.tileWidth / 2;
        if (this.cameraX < Grid.tileWidth) {
            this.cameraX = Grid.tileWidth;
        } else if (this.cameraX > this.map.columns * Grid.tileWidth - BattleScreen.viewCols * Grid.tileWidth - Grid.tileWidth) {
            this.cameraX = this.map.columns * Grid.tileWidth - BattleScreen.viewCols * Grid.tileWidth - Grid.tileWidth;
        }
        this.cameraY = this.cameraCenterY - BattleScreen.viewRows * Grid.tileHeight / 2;
        if (this.cameraY < Grid.tileHeight) {
            this.cameraY = Grid.tileHeight;
        } else if (this.cameraY > this.map.rows * Grid.tileHeight - BattleScreen.viewRows * Grid.tileHeight - Grid.tileHeight) {
            this.cameraY = this.map.rows * Grid.tileHeight - BattleScreen.viewRows * Grid.tileHeight - Grid.tileHeight;
        }
    }

    int[] cellFlags = new int[BattleScreen.slotCount];

    void openLetterbox(boolean flag, Figure figure) {
        // Only when flag is set is the current state recorded for popState; otherwise the command
        // is kept in activeCommand.
        if (flag) {
            history.addElement(String.valueOf(screenState).concat("@0"));
        }
        activeCommand = figure;
        barHeight = 0;
        screenState = 5;
        barsVisible = true;
    }

    void closeLetterbox(Figure figure) {
        activeCommand = figure;
        screenState = 6;
    }

    public void startShaking(Figure figure) {
        // A null figure lets this run outside a script; then no command is finished and the script
        // is not advanced.
        if (figure != null) {
            clearCallback(figure);
            advance();
        }
        shakeX = 0;
        shakeY = 0;
        mapShaking = true;
    }

    public void stopShaking(Figure figure) {
        if (figure != null) {
            clearCallback(figure);
            advance();
        }
        shakeX = 0;
        shakeY = 0;
        mapShaking = false;
    }

    void proceedToNext() {
        if (activeCommand != null) {
            clearCallback(activeCommand);
            advance();
        } else {
            popState();
        }
    }

    void finishAnimation() {
        if (slashAnim != null) {
            Animation.release(slashAnim);
        }
        slashAnim = null;
        if (activeCommand != null) {
            clearCallback(activeCommand);
            advance();
        } else {
            popState();
        }
    }

    void startBanner(Figure figure, String filename) {
        speedLines = null;
        if (figure == null) {
            history.addElement(String.valueOf(screenState).concat("@0"));
        } else {
            activeCommand = figure;
        }
        if (bannerAnim == null) {
            bannerAnim = new Animation(filename);
        }
        bannerAction = 0;
        bannerFrame = 0;
        int height = Animation.frameSize(bannerAnim, bannerAction, bannerFrame)[1];
        int width = Animation.frameSize(bannerAnim, bannerAction, bannerFrame)[0];
        // bannerX starts at height minus width of the first frame.
        bannerX = width * -1 + height;
        // One ornament per 5 px of frame height, each in its own 5 px band, with the bands centred
        // on the screen vertically.
        int count = height / 5;
        int startY = (canvas.getHeight() - height) / 2;
        speedLines = new Ornament[count];
        for (int i = 0; i < count; ++i) {
            speedLines[i] = new Ornament(canvas, 2);
            speedLines[i].x = Util.randomInt(random, width);
            speedLines[i].y = startY + i * 5 + Util.randomInt(random, 5);
            speedLines[i].length = Util.randomInt(random, 10) + 30;
            speedLines[i].speed = Util.randomInt(random, 10) + 15;
        }
        screenState = 97;
    }

    void startTransition(Figure figure, int pattern) {
        if (figure == null) {
            history.addElement(String.valueOf(screenState).concat("@0"));
        } else {
            activeCommand = figure;
        }
        BattleScreen.growMode = pattern;
        // Each start method either records the current screenState as "<state>@0" in history when
        // no script command is given, or keeps the command in activeCommand. proceedToNext and
        // finishAnimation rely on this: with activeCommand set they finish the command and advance
        // the script, otherwise they popState.
        BattleScreen.animFrame = 0;
        screenState = 96;
    }

    void startAnimation(Figure figure) {
        if (figure == null) {
            history.addElement(String.valueOf(screenState).concat("@0"));
        } else {
            activeCommand = figure;
        }
        slashAnim = new Animation("/daoguang.ani");
        flashFrame = 0;
        screenState = 95;
    }

    void startFlash(Figure figure) {
        if (figure == null) {
            history.addElement(String.valueOf(screenState).concat("@0"));
            panSpeed = walkStep;
        } else {
            activeCommand = figure;
        }
        flashTimer = 15;
        screenState = 10;
    }

    Item newItem(int id) {
        return new Item(this, id, Item.getDurability(id));
    }

    boolean isNpcHiddenOnMap(int actorId, int mapId) {
        int size = hiddenMapNpcs.size();
        for (int i = 0; i < size; ++i) {
            if (((String) hiddenMapNpcs.elementAt(i)).equals(String.valueOf(new StringBuffer("").append(actorId).append("&").append(mapId)))) {
                return true;
            }
        }
        return false;
    }

    boolean isNpcHidden(int id) {
        int j = hiddenNpcIds.size();
        for (int k = 0; k < j; ++k) {
            if (Integer.parseInt((String) hiddenNpcIds.elementAt(k)) == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each script Vector holds its id as a decimal string in element 0. actors are searched before
     * markers, and the first match wins; null means no script has that id.
     */
    Vector findScript(int scriptId) {
        Vector v = null;

        if (actors != null) {
            if (actors.length > 0) {
                for (int i = 0; i < actors.length; i++) {
                    BattleUnit npc = (BattleUnit) actors[i];
                    if (npc.scripts != null) {
                        int j = npc.scripts.size();
                        for (int k = 0; k < j; k++) {
                            v = (Vector) npc.scripts.elementAt(k);
                            if (Integer.parseInt((String) v.elementAt(0)) == scriptId) {
                                return v;
                            }
                            v = null;
                        }
                        v = null;
                    }
                }
            }
        }
        if (markers != null) {
            if (markers.size() > 0) {
                int len = markers.size();
                for (int i = 0; i < len; i++) {
                    Marker marker = (Marker) markers.elementAt(i);
                    if (marker.scripts != null) {
                        int j = marker.scripts.size();
                        for (int k = 0; k < j; k++) {
                            v = (Vector) marker.scripts.elementAt(k);
                            if (Integer.parseInt((String) v.elementAt(0)) == scriptId) {
                                return v;
                            }
                            v = null;
                        }
                        v = null;
                    }
                }
            }
        }
        return v;
    }

    boolean isScriptDone(int scriptId) {
        int index = doneScripts.indexOf(String.valueOf(new StringBuffer("*").append(scriptId).append("&")));
        if (index == -1) {
            return false;
        }
        return true;
    }

    /**
     * Returns the first script whose id (element 0) is not in doneScripts. A null or empty entry
     * ends the search with null, so entries after it are not examined.
     */
    Vector findUnclickedVector(Vector list) {
        if (list != null) {
            if (list.size() > 0) {
                int len = list.size();
                for (int i = 0; i < len; i++) {
                    Vector v = (Vector) list.elementAt(i);
                    if (v == null) {
                        return null;
                    }
                    if (v.size() <= 0) {
                        return null;
                    }
                    if (!isScriptDone(Integer.parseInt((String) v.elementAt(0)))) {
                        return v;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Returns a new array with script appended, so callers must keep the result. With unique set
     * and an entry of the same id already present, the original array is returned unchanged; a
     * null or empty array gives a one-element array.
     */
    Actor[] appendActor(Actor[] list, Actor actor, boolean unique) {
        Actor[] newList = null;

        if (unique && list != null) {
            if (list.length > 0) {
                for (int i = 0; i < list.length; i++) {
                    if (list[i].id == actor.id) {
                        return list;
                    }
                }
            }
        }

        newList = null;
        if (list != null && list.length > 0) {
            int newLength = list.length + 1;
            newList = new Actor[newLength];
            newList[newLength - 1] = actor;
            for (int i = 0; i < newLength - 1; i++) {
                newList[i] = list[i];
            }
            return newList;
        }

        newList = new Actor[1];
        newList[0] = actor;

        return newList;
    }

    void applyLayerScroll(BattleUnit unit, int n) {
        BattleUnit.moveForward(unit, n);
    }

    /**
     * Tests overlap of two rectangles given as x, y, width, height (first x1 to h1, then x2 to h2),
     * one axis at a time, and needs both axes to overlap. Edges that only touch do not count: x
     * spans 0..10 and 10..20 give false, while 0..10 and 9..20 give true.
     */
    boolean collides(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if ((x1 + w1 > x2 && x1 + w1 < x2 + w2
                || x2 + w2 > x1 && x2 + w2 < x1 + w1
                || x1 >= x2 && x1 + w1 <= x2 + w2
                || x2 >= x1 && x2 + w2 <= x1 + w1)
                && (y1 + h1 > y2 && y1 + h1 < y2 + h2
                || y2 + h2 > y1 && y2 + h2 < y1 + h1
                || y1 >= y2 && y1 + h1 <= y2 + h2
                || y2 >= y1 && y2 + h2 <= y1 + h1)) {
            return true;
        }
        return false;
    }

    int indexOfEntry(int id) {
        // Search starts at 1 because slot 0 is what gets returned when no id matches; spriteValue
        // and getPortrait therefore fall back to manEntries[0] for an unknown id.
        for (int i = 1; i < manEntries.length; i++) {
            if (manEntries[i].id == id) {
                return i;
            }
        }
        return 0;
    }

    int spriteValue(int id) {
        return manEntries[indexOfEntry(id)].mapManId;
    }

    Chapter getMapman(int id) {
        // The animation is loaded on first request and then kept in the Chapter, so later calls
        // reuse it.
        if (mapSprites[id].sprite == null) {
            mapSprites[id].sprite = new Animation(mapSprites[id].src);
        }
        return mapSprites[id];
    }

    Image getPortrait(int id) {
        ManEntry entry;
        entry = manEntries[indexOfEntry(id)];
        if (entry == null || entry.imagePath == null || entry.imagePath.equals("")) {
            return null;
        }
        // speakerPortrait is a single shared field, so each call replaces the image returned by the
        // previous one.
        speakerPortrait = Util.loadImage(speakerPortrait, entry.imagePath);
        return speakerPortrait;
    }

    void drawBackground(Graphics g) {
        if (backdropImage != null) {
            drawBackdrop(g);
            return;
        }

        int w = 30;
        int h = 30;

        int row = canvas.getWidth() / w;
        if (canvas.getWidth() % w > 0) {
            row++;
        }
        row += 2;
        int col = canvas.getHeight() / h;
        if (canvas.getHeight() % h > 0) {
            col++;
        }
        col += 2;
        // Shifts the checkerboard up and left by 2 px every 4 frames, cycling from 0 to -58
        // (frameCounter 40 gives 10 % 30 * -2 = -20). The two extra tiles added to each count
        // cover up to 60 px, so the shift never exposes an empty edge.
        int offset = (BattleScreen.frameCounter / 4) % w * -2;
        int i = 0;
        int j = 0;
        int k = 0;
        int color = 0;
        k = 0;
        while (k < col) {
            // Each row starts with the opposite colour to the one above, so the alternating tiles
            // form a checkerboard.
            if (k % 2 == 0) {
                color = 4859164;
            } else {
                color = 8470576;
            }
            i = 0;
            while (i < row) {
                g.setColor(color);
                g.fillRect(offset + i * w, offset + k * h, w, h);
                if (color == 8470576) {
                    color = 4859164;
                } else {
                    color = 8470576;
                }
                ++i;
            }
            ++k;
        }
    }

    void initParticles(int x, int y, int w, int h) {
        streaks = new Vector();
        // One streak per 10 px of height, starting at j = 1, so h / 10 - 1 streaks; h below 20
        // gives none. Each entry is {x, y, length, height, speed, kind}.
        int i = h / 10;
        for (int j = 1; j < i; ++j) {
            int[] rect = new int[6];
            int rectX = Util.randomInt(random, w) + x;
            int rectY = j * 10 + y;
            int rectLength = Util.randomInt(random, 20) + 10;
            int rectHeight = Util.randomInt(random, 2) + 2;
            int rectSpeed = Util.randomInt(random, 10) + 10;
            int rectKind = Util.randomInt(random, 2);
            rect[0] = rectX;
            rect[1] = rectY;
            rect[2] = rectLength;
            rect[3] = rectHeight;
            rect[4] = rectSpeed;
            rect[5] = rectKind;
            streaks.addElement(rect);
        }
    }

    /**
     * initParticles must run first, since streaks starts as null.
     */
    void updateHighlights() {
        int i = streaks.size();

        for (int r = 0; r < i; r++) {
            int[] rect = (int[]) streaks.elementAt(r);
            rect[0] -= rect[4];

            // A streak that has left the left edge entirely re-enters at the right edge with a new
            // length, height, speed and kind; its y is kept.
            if (rect[0] + rect[2] < 0) {
                rect[0] = canvas.getWidth();
                rect[2] = Util.randomInt(random, 20) + 10;
                rect[3] = Util.randomInt(random, 2) + 2;
                rect[4] = Util.randomInt(random, 10) + 10;
                rect[5] = Util.randomInt(random, 2);
            }
        }
    }

    static void drawControls(Graphics g, boolean showLeft, boolean showRight) {
        if (showLeft) {
            Util.drawFrame(canvas, g, badgeImage, 0, canvas.getHeight() - 12, 12, 12, 1);
        }

        // In screenState 2 the right badge is drawn even when showRight is false, and it moves 2
        // px every 3 frames ((frameCounter / 3) % 2 * 2 is 0 or 2).
        if (BattleScreen.screenState == 2) {
            Util.drawFrame(canvas, g, badgeImage, canvas.getWidth() - 12 - (BattleScreen.frameCounter / 3) % 2 * 2, canvas.getHeight() - 12, 12, 12, 2);
        } else {
            if (showRight) {
                Util.drawFrame(canvas, g, badgeImage, canvas.getWidth() - 12, canvas.getHeight() - 12, 12, 12, 0);
            }
        }
    }


    public static int slotCount = 3;
    boolean pressBusy = false;
    boolean dirty2 = true;
    /**
     * The array length is fixed when the screen is built, and changing slotCount later does not
     * resize this or the arrays below.
     */
    int[] partySlotOffsets = new int[slotCount];
    int[] randomsA = new int[slotCount];
    int[] enemySlotOffsets = new int[slotCount];
    int sideMargin = 0;
    Animation effectAnimB = null;
    Combatant firstCard = null;
    Combatant secondCard = null;
    // Combatant.applyEffect locks the battle while a hit plays; updateHitWait unlocks it.
    boolean animLocked = false;
    // Where an attack by currentCard lands (at targetUnit), and where an enemy's lands (at
    // currentCard); Combatant.drawMove draws the striker beside it.
    int heroStrikeX = 0;
    int heroStrikeY = 0;
    int enemyStrikeX = 0;
    int enemyStrikeY = 0;
    Combatant lastCard = null;
    Vector activeUnits = new Vector();
    Vector enemyUnits = new Vector();
    Vector spawnTable = new Vector();
    int spawnMaxLevel = 0;
    int spawnMinLevel = 0;
    int spawnCount = 0;
    int pendingTurns = 0;
    int setupPhase = 1;
    int extra = 0;
    int gameFlag = 0;
    Vector hitRecords = new Vector();
    static String[] loadingLines = null;
    static Animation loadingAnim;
    Image attackFrame = null;
    static String[] tipLines = null;
    static int scrollBoxStep = 1;

    static void drawLoadingScreen(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        int i = 30;
        int i2 = 3;
        int labelY = (canvas.getHeight() - i) >> 1;
        labelY -= 30;
        String loadingStr = "\u88c5\u8f7d\u4e2d";
        graphics.setColor(255, 255, 255);
        graphics.drawString(loadingStr,
                (canvas.getWidth() - GameScreen.font.stringWidth(loadingStr)) >> 1,
                labelY - GameScreen.font.getHeight() - 5, 0);
        int width = canvas.getWidth() - (10 * 2);
        int i4 = 10;
        int animY = (canvas.getHeight() - i4) >> 1;
        animY -= 30;
        graphics.setColor(0, 0, 0);
        graphics.setColor(255, 255, 0);
        // This divides by infoScroll, so startLoading must have set it to 100 before a frame is
        // drawn. Example: a 176-pixel canvas gives width 156 and a track of 150, so infoPage 50
        // puts x at 150*100*50/100/100 = 75.
        int x = (int) ((long) ((width - (i2 * 2)) * 100) * infoPage / infoScroll / 100);
        if (loadingAnim != null) {
            Animation.draw(loadingAnim, graphics, x, animY, 7, canvas.tickCount % 5, false);
        }
        // The counter runs from 0 to 1000 and then wraps to 0, so it stays small.
        if (canvas.tickCount < 1000) {
            canvas.tickCount++;
        } else {
            canvas.tickCount = 0;
        }
        int tipY = animY + 15 + i4;
        graphics.setColor(255, 255, 255);
        if (loadingLines != null) {
            for (int i5 = 0; i5 < loadingLines.length; i5++) {
                Util.drawText(canvas, graphics, loadingLines[i5],
                        (canvas.getWidth() - GameScreen.font.stringWidth(loadingLines[i5])) >> 1,
                        tipY, 0);
                tipY += GameScreen.font.getHeight();
            }
        }
        graphics.setColor(color);
    }

    void drawCardStats(Graphics graphics, Animation animation, int monsterId) {
        int lineHeight = GameScreen.font.getHeight();
        // This centres a 150-pixel-wide block of portrait and text.
        int left = (canvas.getWidth() - 150) >> 1;
        int boxTop = (canvas.getHeight() - (lineHeight * (3 + 4))) >> 1;
        int portraitWidth = 65;
        int portraitHeight = 65;
        drawGold(graphics, 5, boxTop, canvas.getWidth() - 10, lineHeight * (3 + 4));
        int top = boxTop + 10;
        // The frame advances once every 3 frames, and the animation must have at least one frame
        // for the modulo.
        Animation.draw(animation, graphics, left + (portraitWidth / 2), top + portraitHeight, 0, (frameCounter / 3) % Animation.frameCount(animation, 0), false);
        int i5 = left + portraitWidth;
        String unitName = Combatant.nameOf(monsterId, this);
        int[] data = new MonsterImageData(this).baseStats(monsterId);
        for (int i7 = 0; i7 < data.length; i7++) {
            // Bars are half the stat value in pixels; a stat of 80 draws a 40-pixel bar.
            data[i7] = data[i7] / 2;
        }
        int textX = i5 + 5;
        graphics.setColor(16776960);
        drawOutlinedText(graphics, unitName, textX, top, 16776960, 0);
        drawRaceIcon(graphics, Combatant.factionName(Combatant.getFaction(monsterId, this)),
                textX + 5 + GameScreen.font.stringWidth(unitName), top);
        // This offset vertically centres the 5-pixel bar within one text line.
        int barOffset = (lineHeight - 5) / 2;
        int attackY = top + lineHeight;
        String str2 = "\u6b66\u529b";
        graphics.setColor(0);
        graphics.drawString(str2, textX, attackY, 0);
        // every bar starts after the width of the first label
        int barX = textX + GameScreen.font.stringWidth(str2);
        graphics.setColor(255, 0, 0);
        graphics.fillRect(barX, attackY + barOffset, data[2], 5);
        graphics.setColor(0);
        graphics.drawRect(barX, attackY + barOffset, data[2], 5);
        int intellectY = attackY + lineHeight;
        String str3 = "\u667a\u529b";
        graphics.setColor(0);
        graphics.drawString(str3, textX, intellectY, 0);
        graphics.setColor(0, 255, 0);
        graphics.fillRect(barX, intellectY + barOffset, data[3], 5);
        graphics.setColor(0);
        graphics.drawRect(barX, intellectY + barOffset, data[3], 5);
        int agilityY = intellectY + lineHeight;
        String str4 = "\u654f\u6377";
        graphics.setColor(0);
        graphics.drawString(str4, textX, agilityY, 0);
        graphics.setColor(0, 0, 255);
        graphics.fillRect(barX, agilityY + barOffset, data[5], 5);
        graphics.setColor(0);
        graphics.drawRect(barX, agilityY + barOffset, data[5], 5);
        int defenseY = agilityY + lineHeight;
        String str5 = "\u9632\u5fa1";
        graphics.setColor(0);
        graphics.drawString(str5, textX, defenseY, 0);
        graphics.setColor(0, 255, 255);
        graphics.fillRect(barX, defenseY + barOffset, data[4], 5);
        graphics.setColor(0);
        graphics.drawRect(barX, defenseY + barOffset, data[4], 5);
        drawControls(graphics, true, true);
    }

    void drawBorderedRect(Graphics graphics, int x, int y, int width, int height, int fillColor) {
        int color = graphics.getColor();
        graphics.setColor(0, 0, 0);
        graphics.drawRect(x, y, width, height);
        int innerX = x + 1;
        int innerY = y + 1;
        // The white frame sits one pixel inside the black one. The fill starts two pixels in and
        // is one pixel smaller again, so neither border is painted over.
        int innerWidth = width - 2;
        int innerHeight = height - 2;
        graphics.setColor(255, 255, 255);
        graphics.drawRect(innerX, innerY, innerWidth, innerHeight);
        int fillX = innerX + 1;
        int fillY = innerY + 1;
        int fillWidth = innerWidth - 1;
        int fillHeight = innerHeight - 1;
        graphics.setColor(fillColor);
        graphics.fillRect(fillX, fillY, fillWidth, fillHeight);
        graphics.setColor(color);
    }

    static void advanceProgress(int steps, boolean reset) {
        if (screenState != 15) {
            startLoading();
        }
        for (int i = 1; i <= steps; i++) {
            infoPage++;
            if (reset) {
                // On the reset path infoPage ends exactly equal to infoScroll. The clamp below
                // then never runs, so loadingAnim is cleared only when an ordinary step overshoots
                // the cap.
                infoPage = infoScroll;
            }
            if (infoPage > infoScroll) {
                infoPage = infoScroll;
                loadingAnim = null;
            }
            // The paint is forced after every step so the bar moves while the calling thread is
            // still busy loading.
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    static void startLoading() {
        if (loadingAnim == null) {
            // A new animation is picked only when none is held, so one survives until
            // advanceProgress reaches the cap.
            loadingAnim = new Animation(String.valueOf(new StringBuffer("/mans/").append(Util.randomInt(random, 3) + 1).append(".ani")));
        }
        // 100 is the bar maximum that drawLoadingScreen and advanceProgress divide by and clamp
        // to.
        infoScroll = 100;
        infoPage = 0;
        screenState = 15;
        if (tipLines != null) {
            loadingLines = Util.wrapText(tipLines[Util.randomInt(random, tipLines.length)],
                    canvas.getWidth() - 10, canvas);
        }
        canvas.repaint();
        canvas.serviceRepaints();
    }

    int rangeGap(int v, int min1, int max1, int i4) {
        int d = 0;
        // Both tests together mean v != max1, and the gap is zero when they are equal anyway. The
        // result is |v - max1|; for example, v 3 and max1 7 give 4.
        if (v < max1 || v > max1) {
            d += Math.abs(v - max1);
        }
        return d;
    }

    int rangeGapOther(int i, int v, int min1, int max1) {
        int d = 0;
        if (v < max1 || v > max1) {
            d += Math.abs(v - max1);
        }
        return d;
    }

    boolean isWithinRange(int range, int v, int min1, int max1, int min2) {
        if (rangeGap(v, min1, max1, min2) > range) return false;
        // The arguments shift by one here, so this compares |min1 - max1| with range. The first
        // check compares |v - max1|.
        if (rangeGapOther(v, min1, max1, min2) > range) return false;
        return true;
    }

    static void askConfirm(String msg) {
        wrappedMessage = null;
        messageTopLine = 0;
        setFadeColor(200, 0, 0);
        // The state being left is kept in promptReturnState before switching to 8.
        promptReturnState = screenState;
        screenState = 8;
        wrappedMessage = null;
        confirmed = false;
        message = msg;
        growStep = 1;
    }

    void reloadScene(int mapId) {
        if (textQueue != null) {
            textQueue.removeAllElements();
            currentText = null;
            textQueue = null;
            currentText = null;
            currentTextLines = null;
            pressBusy = false;
            textBoxTimer = 999;
        }
        if (chests == null) {
            chests = new Vector();
        } else {
            chests.removeAllElements();
        }
        actors = null;
        actors = appendActor(actors, player, true);
        npcs = null;
        markers.removeAllElements();
        history.removeAllElements();
        // The tile is reset before it is loaded with the same value.
        getLevel().prepare(mapId);
        getLevel().load(mapId);
        releaseCache();
    }

    /**
     * mainTasks is searched before sideTasks, so an id present in both returns the mainTasks
     * entry. It returns null when the id is in neither.
     */
    Effect findTask(int id) {
        int size = mainTasks.size();
        for (int i = 0; i < size; i++) {
            Effect props = (Effect) mainTasks.elementAt(i);
            if (props.id == id) {
                return props;
            }
        }
        int size2 = sideTasks.size();
        for (int i2 = 0; i2 < size2; i2++) {
            Effect props2 = (Effect) sideTasks.elementAt(i2);
            if (props2.id == id) {
                return props2;
            }
        }
        return null;
    }

    boolean wearItem(Item item) {
        // Uses are spent before the checks. A consumable item at zero is removed from its holder's
        // list, while other items at zero stay in place and only report. The method returns true
        // only when uses reached zero or below.
        item.durability--;
        if (Item.isUsable(item.id)) {
            if (item.durability <= 0) {
                itemsOfType(Item.groupOf(item.id)).removeElement(item);
                queueText(String.valueOf(Item.getName(item, item.id)).concat("\u5df2\u7ecf\u6d88\u5931"));
                return true;
            }
        } else if (item.durability <= 0) {
            queueText(String.valueOf(Item.getName(item, item.id)).concat("\u5df2\u7ecf\u635f\u574f"));
            return true;
        }
        return false;
    }

    void tickEffect(Item item) {
        item.ticks--;
        if (item.ticks % 5 == 0) {
            // A use is spent only when ticks/5 falls below the remaining uses, keeping uses at
            // most ticks/5. Example: ticks 21 becomes 20, giving 4; with 5 uses, one is spent and
            // 4 remain.
            if (item.ticks / 5 < item.durability) {
                wearItem(item);
            }
        }
    }

    void drawScrollList(Graphics graphics, String[] lines, int x, int y, int width, int height, int selected) {
        int lineHeight = GameScreen.font.getHeight();
        int rows = height / lineHeight;
        int length = lines.length;
        int i2 = 0;
        if (length > rows) {
            i2 = rows;
        } else {
            i2 = length;
        }
        int end = 0;
        int i4 = 0;
        int first = 0;
        // first is the first visible line, end one past the last visible line
        if (selected < rows) {
            first = 0;
            i4 = selected;
            end = first + rows < length ? first + rows : length;
        } else {
            first = selected - (rows - 1);
            i4 = rows - 1;
            end = first + rows < length ? first + rows : length;
        }
        int lineY = y + 3;
        // The box grows by a fifth of its size per call while scrollBoxStep is below 5. Lines are
        // drawn only once it reaches full size, and this method never lowers it.
        int boxX = x + ((width - ((scrollBoxStep * width) / 5)) / 2);
        int boxY = y + ((height - ((scrollBoxStep * height) / 5)) / 2);
        int boxWidth = (width * scrollBoxStep) / 5;
        int boxHeight = (height * scrollBoxStep) / 5;
        drawGold(graphics, boxX, boxY, boxWidth, boxHeight);
        if (scrollBoxStep < 5) {
            scrollBoxStep++;
        }
        int color = graphics.getColor();
        graphics.setColor(0);
        if (scrollBoxStep >= 5) {
            for (int line = first; line < end; line++) {
                if (line == selected) {
                    // The cursor moves between offsets 0 and 2 pixels, switching every 6 frames.
                    graphics.drawImage(fingerImage, x + 5 + (((frameCounter / 6) % 2) * 2), lineY + ((lineHeight - fingerImage.getHeight()) / 2), 0);
                }
                if (lines[line].equals("\u8d85\u7ea7\u5546\u5e97")) {
                    graphics.setColor(255, 0, 0);
                }
                drawOutlinedText(graphics, lines[line],
                        x + ((width - GameScreen.font.stringWidth(lines[line])) / 2), lineY, graphics.getColor() == 0xFF0000 ? 0xFF0000 : 0, 9282885);
                graphics.setColor(255, 255, 255);
                lineY += lineHeight;
            }
            if (first > 0) {
                Util.drawFrame(canvas, graphics, upDownArrowImage, (canvas.getWidth() - 14) >> 1, (y - 6) - (((frameCounter / 6) % 2) * 2), 14, 8, 0);
            }
            if (end < length) {
                Util.drawFrame(canvas, graphics, upDownArrowImage, (canvas.getWidth() - 14) >> 1,
                        (y + height) - (((frameCounter / 6) % 2) * 2), 14, 8, 1);
            }
        }
        graphics.setColor(color);
    }

    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int mainColor, int outlineColor) {
        int color = graphics.getColor();
        graphics.setColor(outlineColor);
        // The outline is drawn first at four one-pixel offsets so the main colour drawn last stays
        // on top.
        graphics.drawString(text, x - 1, y, 0);
        graphics.drawString(text, x + 1, y, 0);
        graphics.drawString(text, x, y - 1, 0);
        graphics.drawString(text, x, y + 1, 0);
        graphics.setColor(mainColor);
        graphics.drawString(text, x, y, 0);
        graphics.setColor(color);
    }

    String cardLabel(Combatant card, boolean showSpecies) {
        // A null or empty title yields the type name, or "" when showSpecies is false. Otherwise the
        // result is "title(typeName)" or the title alone.
        if (card.label == null || card.label.equals("")) {
            return showSpecies ? Combatant.nameOf(card.monsterId, this) : "";
        }
        return showSpecies ? String.valueOf(new StringBuffer(card.label).append("(").append(Combatant.nameOf(card.monsterId, this)).append(")")) : card.label;
    }

    int colorForType(int type) {
        // When kind is 72, every type uses the colour of type 0. Types outside 0 to 6 return 0.
        if (kind == 72) {
            type = 0;
        }
        int i = 0;
        switch (type) {
            case 0:
                i = 4667448;
                break;
            case 1:
                i = 540808;
                break;
            case 2:
                i = 3438366;
                break;
            case 3:
                i = 4920336;
                break;
            case 4:
                i = 199209;
                break;
            case 5:
                i = 4728920;
                break;
            case 6:
                i = 3690336;
                break;
        }
        return i;
    }

    /**
     * This returns the first enabled card in pool order that is not already in exclude (compared
     * by identity) and not held by any StageData in willBeDrawn. It returns null when none
     * qualifies.
     */
    Combatant findAvailableCard(Vector pool, Combatant[] exclude, Vector willBeDrawn) {
        int size = pool.size();
        for (int i = 0; i < size; i++) {
            Combatant card = (Combatant) pool.elementAt(i);
            boolean available = true;
            if (card.alive) {
                for (int i2 = 0; i2 < exclude.length; i2++) {
                    if (exclude[i2] == card) {
                        available = false;
                        break;
                    }
                }
                if (willBeDrawn != null) {
                    int size2 = willBeDrawn.size();
                    for (int i3 = 0; i3 < size2; i3++) {
                        if (((StageData) willBeDrawn.elementAt(i3)).topSprite == card) {
                            available = false;
                            break;
                        }
                    }
                }
                if (available) {
                    return card;
                }
            }
        }
        return null;
    }

    /**
     * The entry is chosen by cumulative weight. With weights 30, 50 and 20, roll 45 picks the
     * second entry because 30 <= 45 < 80. A roll beyond the total falls back to the first entry,
     * and an empty spawn table throws.
     */
    SpawnEntry pickWeightedSpawn(int roll) {
        int size = spawnTable.size();
        int i = 0;
        for (int i2 = 0; i2 < size; i2++) {
            SpawnEntry spawnData = (SpawnEntry) spawnTable.elementAt(i2);
            i += spawnData.weight;
            if (roll < i) {
                return spawnData;
            }
        }
        return (SpawnEntry) spawnTable.elementAt(0);
    }

    boolean containsCardId(Vector cards, int id) {
        int size = cards.size();
        for (int i = 0; i < size; i++) {
            if (id == ((Combatant) cards.elementAt(i)).monsterId) {
                return true;
            }
        }
        return false;
    }

    void spawnEnemies() {
        int count = Util.randomInt(random, spawnCount) + 1;
        for (int i = 0; i < count; i++) {
            SpawnEntry entry = pickWeightedSpawn(Util.randomInt(random, 101));
            // The level is scaled by difficulty + 1. Example: spawnMinLevel 3, a roll of 2 and
            // difficulty 1 give (2+3)*2 = 10.
            int level = (Util.randomInt(random, spawnMaxLevel - spawnMinLevel) + spawnMinLevel) * (difficulty + 1);
            // A roll of 0 forces level 1 regardless of difficulty.
            if (Util.randomInt(random, 10) == 0) {
                level = 1;
            }
            Combatant unit = createUnit(entry.unitType, level, entry.skillIds, entry.itemId);
            // enemyUnits is not cleared before spawning, so new enemies are appended after any
            // already held.
            enemyUnits.addElement(unit);
            markSeen(unit.monsterId);
        }
    }

    void loadBattle() {
        actionTargets = null;
        evolveQueue.removeAllElements();
        dirty2 = true;
        activeUnits.removeAllElements();
        int size = party.size();
        boolean anyAlive = false;
        for (int i = 0; i < size; i++) {
            if (((Combatant) party.elementAt(i)).alive) {
                anyAlive = true;
                break;
            }
        }
        // At least one party unit must be enabled, so the first unit is forced on. This needs a
        // non-empty party.
        if (!anyAlive) {
            Combatant unit = (Combatant) party.elementAt(0);
            unit.alive = true;
            unit.hp = 1;
        }
        if (soundOn) {
            sound.play(2);
        }
        releaseMapImages(false);
        // Collection is requested between releases so freed images can be reclaimed before the
        // battle images below are loaded.
        System.gc();
        freeSprites();
        System.gc();
        clearAttackImages();
        System.gc();
        System.gc();
        gameFlag = 0;
        deadUnits.removeAllElements();
        int size2 = party.size();
        System.gc();
        int i2 = 0;
        // Only reserve units count toward rosterSize. i3 is stepped back for the others, while
        // i2 always advances and stops the loop at the party's end.
        for (int i3 = 0; i3 < rosterSize && i2 < size2; i3++) {
            Combatant unit2 = (Combatant) party.elementAt(i2);
            unit2.sprite = null;
            System.gc();
            if (isReserve(unit2)) {
                unit2.sprite = null;
                activeUnits.addElement(unit2);
                Combatant.prepare(unit2);
                i2++;
            } else {
                i3--;
                i2++;
            }
            // The loop above fills activeUnits in party order.
        }
        fadeRed = -1;
        fadeGreen = -1;
        fadeBlue = -1;
        charIndex = 0;
        phase = 0;
        count2 = 0;
        timer = 15;
        pendingTurns = 0;
        extra = 0;
        aligned = false;
        startLoading();
        if (Game.backdrop == null) {
            if (this.backdropPath == null || this.backdropPath.equals("")) {
                this.battleBackdrop = Util.loadImage(this.battleBackdrop,
                        String.valueOf(new StringBuffer("/attack/").append("dong").append(".png")));
            } else {
                this.battleBackdrop = Util.loadImage(this.battleBackdrop, this.backdropPath);
            }
            // If the named image fails to load, a second fixed path is tried.
            if (this.battleBackdrop == null) {
                this.battleBackdrop = Util.loadImage(this.battleBackdrop,
                        String.valueOf(new StringBuffer("/attack/").append("senlin").append(".png")));
            }
        }
        this.shadowImage = Util.loadImage(this.shadowImage, "/attack/shandow.png");
        this.attackFrame = Util.loadImage(this.attackFrame, "/attack/attackframe.png");
        this.pointerImage = Util.loadImage(this.pointerImage, "/attack/attacksel.png");
        this.slashAnim = new Animation("/daoguang.ani");
        advanceProgress(10, false);
        // In a scripted battle, the enemies already in enemyUnits are reused with their frames and sprite
        // dropped; otherwise a new set is spawned.
        if (!scriptedBattle) {
            spawnEnemies();
        } else {
            int size3 = enemyUnits.size();
            for (int i4 = 0; i4 < size3; i4++) {
                Combatant unit3 = (Combatant) enemyUnits.elementAt(i4);
                unit3.sprite = null;
                markSeen(unit3.monsterId);
            }
        }
        for (int i5 = 0; i5 < this.myTeam.length; i5++) {
            this.myTeam[i5] = null;
        }
        for (int i6 = 0; i6 < this.enemyTeam.length; i6++) {
            this.enemyTeam[i6] = null;
        }
        Combatant.releaseAllImages();
        System.gc();
        for (int i7 = 0; i7 < this.randomsA.length; i7++) {
            this.randomsA[i7] = Util.randomInt(random, 10);
        }
        for (int i8 = 0; i8 < this.cellFlags.length; i8++) {
            this.cellFlags[i8] = Util.randomInt(random, 10);
        }
        // with three or more slots the first pick goes to the middle slot
        for (int i9 = 0; i9 < slotCount; i9++) {
            Combatant ally = findAvailableCard(this.activeUnits, this.myTeam, null);
            if (ally != null) {
                Combatant.enterBattle(ally);
            }
            if (slotCount >= 3) {
                switch (i9) {
                    case 0:
                        this.myTeam[1] = ally;
                        break;
                    case 1:
                        this.myTeam[0] = ally;
                        break;
                    case 2:
                        this.myTeam[2] = ally;
                        break;
                    default:
                        this.myTeam[i9] = ally;
                        break;
                }
            } else {
                this.myTeam[i9] = ally;
            }
        }
        for (int i10 = 0; i10 < slotCount; i10++) {
            // Enemies use the same middle-first slot order as the team above.
            Combatant enemy = findAvailableCard(this.enemyUnits, this.enemyTeam, null);
            if (enemy != null) {
                Combatant.enterBattle(enemy);
            }
            if (slotCount >= 3) {
                switch (i10) {
                    case 0:
                        this.enemyTeam[1] = enemy;
                        break;
                    case 1:
                        this.enemyTeam[0] = enemy;
                        break;
                    case 2:
                        this.enemyTeam[2] = enemy;
                        break;
                    default:
                        this.enemyTeam[i10] = enemy;
                        break;
                }
            } else {
                this.enemyTeam[i10] = enemy;
            }
        }
        getBattleView().layout(this.myTeam);
        getBattleView().layout(this.enemyTeam);
        int width = canvas.getWidth();
        if (width < 170) {
            this.sideMargin = 10;
        } else if (width >= 170 && width < 220) {
            this.sideMargin = 30;
        } else {
            this.sideMargin = 45;
        }
        for (int i11 = 0; i11 < this.partySlotOffsets.length; i11++) {
            // Empty slots keep whatever width was stored before; they are not reset.
            if (this.myTeam[i11] != null) {
                this.partySlotOffsets[i11] = 30 + Animation.frameSize(Combatant.loadSprite(this.myTeam[i11].monsterId, this), this.myTeam[i11].animCol, this.myTeam[i11].animRow)[0];
            }
        }
        for (int i12 = 0; i12 < this.enemySlotOffsets.length; i12++) {
            if (this.enemyTeam[i12] != null) {
                this.enemySlotOffsets[i12] = 30 + Animation.frameSize(Combatant.loadSprite(this.enemyTeam[i12].monsterId, this), this.enemyTeam[i12].animCol, this.enemyTeam[i12].animRow)[0];
            }
        }
        this.setupPhase = 0;
        // Each call adds 10 to the bar. Five calls bring it to 50, and the final reset call fills
        // it to 100.
        advanceProgress(10, false);
        advanceProgress(10, false);
        this.firstCard = null;
        this.secondCard = null;
        this.targetCard = null;
        this.lastCard = null;
        advanceProgress(10, false);
        advanceProgress(10, false);
        this.actedImage = Util.loadImage(this.actedImage, "/e.png");
        this.bannerImage = Util.loadImage(this.bannerImage, "/diwo.png");
        this.bloodAnim = new Animation("/attack/blood.ani");
        this.strikeAnim = new Animation("/attack/a.ani");
        this.effectAnimB = new Animation("/attack/b.ani");
        this.hitAnim = new Animation("/attack/beattack.ani");
        this.effectImage = Util.loadImage(this.effectImage, "/myeffect.png");
        this.ballImage = Util.loadImage(this.ballImage, "/ball.png");
        hitRecords.removeAllElements();
        advanceProgress(10, true);
        // The state changes only after every image and animation above has been loaded.
        screenState = 16;
        int size4 = this.advisorIds.size();
        for (int i13 = 0; i13 < size4; i13++) {
            // Advisor ids are stored as strings and must parse as integers, or parseInt throws
            // NumberFormatException.
            int advisorId = Integer.parseInt((String) this.advisorIds.elementAt(i13));
            queueMessage(String.valueOf(new StringBuffer("\u667a\u56ca\u56e2\u6210\u5458 ")
                    .append(TextUtil.titleOf(advisorId)).append(" ").append(TextUtil.nameOf(advisorId))), null);
        }
    }



    static Image labelImage = null;
    Combatant[] enemyTeam = new Combatant[slotCount];

    int revealCounter = 0;

    int pageX = 10;
    int textTop = 0;
    int textSpeed = 5;
    Image manAttack1 = null;
    Image manAttack2 = null;
    Image womanAttack1 = null;
    Image womanAttack2 = null;

    int rarityColor(int quality) {
        switch (quality) {
            case 1:
                return 0x98E068;
            case 2:
                return 0xD8A828;
            case 3:
                return 0x98E068;
            case 4:
                return 0xF8C060;
            case 5:
                return 0x235D;
            case 6:
                return 0xF8C060;
            default:
                return 0x000000;
        }
    }
    void restoreScene() {
        titleImage = null;
        lines = null;
        // The text page's resources are dropped before returning, whichever way the scene resumes.
        if (activeCommand != null) {
            clearCallback(activeCommand);
            advance();
        } else {
            popState();
        }
    }
    void showMessage(String text, String imageSrc, int speed, int color, int align, Figure figure) {
        // Without a figure, the current state is pushed onto history so restoreScene can return to
        // it. With one, the figure is kept and resumed later.
        if (figure == null) {
            history.addElement(new StringBuffer(String.valueOf(screenState)).append("@").append(0).toString());
        } else {
            activeCommand = figure;
        }

        if (imageSrc != null && !imageSrc.equals("")) {
            titleImage = Util.loadImage(titleImage, imageSrc);
        }
        // The wrap width is halved because paintText spaces each character at twice its width.
        lines = Util.wrapText(text, (canvas.getWidth() - 20) / 2, canvas);
        textSpeed = speed;
        this.textAlign = align;
        this.textColor = color;
        // All reveal counters restart so a new message never continues the previous one's
        // progress.
        revealCounter = 0;
        lineIndex = 0;
        scrolledLines = 0;
        frameCounter = 0;
        screenState = 98;
    }
    // Typewriter-style text page: each step reveals one more character and scrolls when the page is full.
    public void paintText(Graphics g) {
        int oldColor = g.getColor();
        int lineGap = GameScreen.font.getHeight() + 5;
        int lineHeight;
        // Drawing and advancing happen only once every textSpeed frames. Other frames just redraw
        // the box.
        if (frameCounter % textSpeed == 0) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            drawControls(g, true, true);
            if (titleImage == null) {
                lineHeight = GameScreen.font.getHeight();
                // Without a title image the text is centred vertically, but never starts above
                // y=10.
                textTop = (canvas.getHeight() - lines.length * lineHeight) / 2;
                if (textTop < 10) {
                    textTop = 10;
                }
            } else {

                g.drawImage(titleImage, (canvas.getWidth() - titleImage.getWidth()) / 2, 5, 0);
                textTop = 10 + titleImage.getHeight();
            }
            int maxLines = (canvas.getHeight() - textTop) / lineGap;
            int indent = 0;
            // scrolledLines counts lines scrolled off the top, so screen row `line` shows lines[line +
            // scrolledLines].
            for (int line = 0; line <= lineIndex - scrolledLines; line++) {
                int charEnd;
                int index = 0;
                if (line == lineIndex - scrolledLines && lineIndex != lines.length - 1) {
                    charEnd = revealCounter;
                } else if (lines.length == 1) {
                    charEnd = revealCounter;
                } else {
                    charEnd = lines[line + scrolledLines].length() - 1;
                }
                // This starts one wide character to the left, because indent grows before each
                // draw; the first character therefore lands at one character width.
                pageX = -1 * GameScreen.font.stringWidth("一");
                while (index <= charEnd) {
                    indent = indent + GameScreen.font.stringWidth(lines[line + scrolledLines].substring(0 + index, 1 + index)) * 2;
                    g.setColor(textColor);
                    g.drawString(lines[line + scrolledLines].substring(0 + index, 1 + index), pageX + indent, textTop + line * lineGap, 0);
                    index++;
                }
                indent = 0;
            }
            // Single-line text stops advancing once its last character is shown, leaving the page
            // finished.
            if (lines.length == 1 && revealCounter == lines[0].length() - 1) {
                g.setColor(oldColor);
                return;
            }
            revealCounter++;
            // On the last line the counter is held one short of the end. It therefore never resets
            // to 0, and the final line, which is drawn in full, stays on screen.
            if (lineIndex == lines.length - 1 && lines.length != 1 && revealCounter == lines[lines.length - 1].length() - 1) {
                revealCounter--;
            }
            if (revealCounter == lines[lineIndex].length()) {
                revealCounter = 0;
                if (lineIndex != lines.length - 1) {
                    lineIndex++;
                }
                // The page scrolls by one line once the current line passes the visible rows, and
                // stops when the last line reaches the bottom row.
                if (lineIndex > maxLines - 1 && scrolledLines != lines.length - maxLines) {
                    scrolledLines++;
                }
            }

            drawControls(g, true, true);

        } else {
            g.setColor(oldColor);
            drawControls(g, true, true);
        }
    }

    void drawRaceIcon(Graphics g, String race, int x, int y) {
        int frame = 0;
        // An unrecognised race uses frame 0, the same frame as the third race.
        if (race.equals("人众")) {
            frame = 1;
        } else if (race.equals("神众")) {
            frame = 3;
        } else if (race.equals("鬼众")) {
            frame = 0;
        } else if (race.equals("兽众")) {
            frame = 2;
        }
        Util.drawFrame(canvas, g, raceIcons, x, y, 26, 13, frame);
    }

    void drawUnitInfo(Graphics g, Combatant unit, int mode) {
        Image portrait = getAttackImage(unit.monsterId);
        int oldColor = g.getColor();
        int width = canvas.getWidth();
        int panelHeight = 55;
        drawWindow(g, 0, canvas.getHeight() - panelHeight - 10, width, panelHeight + 10);
        int left = 5;
        int top = canvas.getHeight() - panelHeight + 5;
        int portraitWidth = 0;
        // Only species with an attack image get a portrait. Otherwise portraitWidth stays 0 and
        // the stat rows start at the left margin.
        if (portrait != null) {
            portraitWidth = portrait.getWidth();
            int portraitY = top - 5 + (panelHeight - portrait.getHeight()) / 2;
            g.setColor(255, 255, 255);
            g.fillRect(left, portraitY, portrait.getWidth(), portrait.getHeight());
            if (mode == -1) {
                g.drawImage(portrait, left, portraitY, 0);
            } else {
                Util.drawRegion(g, portrait, 0, 0, portrait.getWidth(), portrait.getHeight(), 2, left, portraitY, 0);
            }
            g.setColor(0, 0, 0);
            g.drawRect(left, portraitY, portrait.getWidth(), portrait.getHeight());
        }
        int nameX = left + portraitWidth + 5;
        int rowY = top;
        String name = cardLabel(unit, true);
        g.setColor(255, 255, 255);
        drawOutlinedText(g, name, nameX, rowY, 16777215, 0);
        int barX = nameX + (GameScreen.font.stringWidth(name) + 5);
        int raceX = barX + CharacterScreen.drawStatRow(g, barX, rowY, unit.maxHp, unit.hp, true);
        drawRaceIcon(g, Combatant.factionName(Combatant.getFaction(unit.monsterId, this)), raceX + 3, rowY);
        rowY += 15;
        int statX = left + portraitWidth + 5;
        int nextStatX = statX + CharacterScreen.drawLabeledValue(g, statX, rowY, unit.attack, 1);
        nextStatX += 3;
        int evolveX = nextStatX + CharacterScreen.drawLabeledValue(g, nextStatX, rowY, unit.defense, 5);
        String evolveText;
        // Species whose id+1 is a multiple of 3 (ids 2, 5, 8, ...) always show as not evolvable.
        if ((unit.monsterId + 1) % 3 != 0 && unit.evolutionCount == 0) {
            evolveText = "可进化";
        } else {
            evolveText = "不可进化";
        }
        drawOutlinedText(g, evolveText, evolveX + 5, rowY, 16777215, 0);
        rowY += 15;
        int levelX = left + portraitWidth + 5;
        int equipX = levelX + drawLevel(g, unit.level, levelX, rowY);
        equipX += 3;
        g.setColor(255, 255, 255);
        if (unit.primaryGear == null) {
            drawOutlinedText(g, "无装备", equipX, rowY, 16777215, 0);
        } else {
            Util.drawFrame(canvas, g, Item.getImage(unit.primaryGear.id, this), equipX, rowY, 16, 16, Item.getIconFrame(unit.primaryGear.id));
            g.drawImage(instance.itemFrameImage, equipX, rowY, 0);
            drawOutlinedText(g, Item.getName(unit.primaryGear, unit.primaryGear.id), equipX + 16, rowY, 16777215, 0);
        }
        g.setColor(oldColor);
    }

    public static final void fillTranslucentRect(Graphics g, int x, int y, int width, int height, int argb) {
        if (width > 0 && height > 0) {
            // The top byte is the alpha. 0xFF (the -16777216 mask result) means fully opaque, so a
            // plain fillRect is enough. Any other nonzero alpha is blended through drawRGB. Alpha
            // 0 draws nothing.
            if ((argb & ~0xffffff) == -16777216) {
                g.setColor(argb);
                g.fillRect(x, y, width, height);
            } else if ((argb & ~0xffffff) != 0) {
                // The buffer holds one pixel per cell, so its size grows with width times height.
                int[] pixels = new int[width * height];
                pixels[0] = argb;
                int chunk;
                // fill the buffer by copying its filled start onto the rest, doubling each pass
                for (int filled = 1; filled < pixels.length; filled += chunk) {
                    chunk = filled;
                    if (filled + chunk > pixels.length) {
                        chunk = pixels.length - filled;
                    }
                    System.arraycopy(pixels, 0, pixels, filled, chunk);
                }
                g.drawRGB(pixels, 0, width, x, y, width, height, true);
            }
        }
    }

    int drawLevel(Graphics g, int level, int x, int y) {
        int drawnWidth = 0;
        Util.drawFrame(canvas, g, labelImage, x, y, 23, 12, 7);
        drawnWidth += 25;
        // Returns the total width drawn, 25 for the icon plus the digits, so callers can place the
        // next item.
        return drawnWidth + drawNumber(g, (long) level, x + drawnWidth, y + 2);
    }

    void openMainMenu() {
        String entry = new StringBuffer(String.valueOf(screenState)).append("@").append(0).toString();
        reputationIcon = Util.loadImage(reputationIcon, "/sw.png");
        history.addElement(entry);
        Vector options = new Vector();
        options.addElement("我的队伍");
        options.addElement("我的仓库");
        options.addElement("智囊团");
        options.addElement("收集图鉴");
        options.addElement("查看任务");
        options.addElement("世界地图");
        options.addElement("游戏存储");
        options.addElement("游戏设置");
        options.addElement("退出游戏");
        options.addElement("游戏帮助");
        int count = options.size();
        menuItems = new String[count];
        for (int i = 0; i < count; i++) {
            menuItems[i] = (String) options.elementAt(i);
        }
        options.removeAllElements();
        screenState = 21;
        selectedIndex = 0;
        growStep = 1;
    }

    int rollDrop(int monsterId) {
        int percent;

        int[][] itemDrops = Combatant.getItemDrops(monsterId, this);
        if (itemDrops == null || itemDrops.length == 0) {
            return -1;
        }
        percent = Util.randomInt(random, 100);
        int dropRange = 0;
        for (int i = 0; i < itemDrops.length; i++) {
            // Drop weights are cumulative against one roll. With entries {a,20},{b,30}, a roll of
            // 25 passes the total 20, stops at 50 and yields b. Rolls at or above the total weight
            // yield no drop.
            dropRange += itemDrops[i][1];
            if (dropRange > percent) {
                return itemDrops[i][0];
            }
        }
        return -1;
    }
    void addItem(Item item) {
        int itemType = Item.groupOf(item.id);
        Vector inventory = itemsOfType(itemType);
        // Stackable items and items whose category name contains the quest-item label merge into
        // the first entry with the same id. Everything else is always added as a new entry.
        if (Item.isStackable(item.id)
                || Item.getTypeName(itemType).indexOf("任务道具") != -1) {
            int count = inventory.size();
            for (int i = 0; i < count; i++) {
                Item existing = (Item) inventory.elementAt(i);
                if (existing.id == item.id) {
                    existing.count += item.count;
                    return;
                }
            }
        }
        inventory.addElement(item);
    }
    void onBattleWon() {
        screenState = 31;
        queueMessage("战斗胜利", null);
        int deadCount = deadUnits.size();
        int goldEarned = 0;
        int dropItemId;
        int totalExperience = 0;
        for (int a = 0; a < deadCount; a++) {
            // Gold is level*2*multiplier per defeated unit.
            goldEarned += ((Combatant) deadUnits.elementAt(a)).level * 2
                    * rewardMultiplier;
        }
        // When the multiplier is above 2, the total is cut once to 7/10, as in hitExperience.
        // With multiplier 3 and two level-10 units: 120 becomes 84.
        if (rewardMultiplier > 2) {
            goldEarned = (goldEarned / 10) * 7;
        }
        gold += goldEarned;
        queueMessage("获得金币" + goldEarned, null);
        for (int a = 0; a < deadCount; a++) {
            dropItemId = rollDrop(((Combatant) deadUnits.elementAt(a)).monsterId);
            if (dropItemId != -1) {
                Item drop = newItem(dropItemId);
                addItem(drop);
                queueMessage((new StringBuffer("获得物品 [")).append(
                        Item.getName(drop, drop.id))
                        .append("]").toString(), null);
            }
        }
        // Each hitRecords entry is an int[] whose index 1 is the experience it contributes.
        for (int a = 0, recordCount = hitRecords.size(); a < recordCount; a++) {
            totalExperience += ((int[]) hitRecords.elementAt(a))[1];
        }
        // Experience is split over all active units, dead ones included, but only living ones
        // receive a share. For example, 100 over 3 units gives 33 each.
        for (int a = 0, playerCount = activeUnits.size(), experience = totalExperience
                / playerCount; a < playerCount; a++) {
            Combatant player = (Combatant) activeUnits.elementAt(a);
            if (player.alive) {
                StringBuffer msg = new StringBuffer(cardLabel(player, true));
                msg.append(" 经验增加 ").append(experience);
                queueMessage(msg.toString(), null);
                gainExperience(player, experience, true);
            }
        }
    }
    boolean gainExperience(Combatant unit, int experience, boolean showLevelUp) {
        unit.exp = unit.exp + experience;
        boolean result = false;
        // Levelling repeats while exp exceeds expToNext, so a single large gain can give several
        // levels.
        while (unit.exp > (unit.expToNext)) {
            // A unit at the level cap without levelUnlocked is recorded once in maxedOut, and its
            // leftover exp stays unspent.
            if (unit.level < Combatant.maxLevel
                    || unit.levelUnlocked) {
                if (unit.exp > (unit.expToNext)) {
                    if (isReadyToEvolve(unit)) {

                        // A unit is queued for evolution at most once, however many levels it
                        // gains.
                        int index = evolveQueue.indexOf(unit);
                        if (index == -1) {
                            evolveQueue.addElement(unit);
                        }
                    }
                }
                Combatant.levelUp(unit, true);
                // Every level gained fully restores hp and mp.
                unit.hp = unit.maxHp;
                unit.mp = unit.maxMp;
                if (showLevelUp) {
                    StringBuffer msg = new StringBuffer(cardLabel(unit, true));
                    msg.append("升级了!");
                    queueMessage(msg.toString(), null);
                }
                result = true;
            } else {
                int idx = maxedOut.indexOf(unit);
                if (idx == -1) {
                    maxedOut.addElement(unit);
                }
                break;
            }
        }
        return result;
    }

    void onBattleLost() {
        screenState = 32;
        queueMessage("战斗失败", null);
        // Integer tenth of the gold: 2005 loses 200.
        long goldLoss = gold / 10;
        gold -= goldLoss;
        if (gold < 0) {
            gold = 0;
        }
        queueMessage((new StringBuffer("失去")).append(goldLoss).append("金币")
                .toString(), null);
    }
    void openSkillReplace() {
        history.addElement(screenState + "@" + 0);
        infoPage = 0;
        screenState = 13;
    }
    void openPartyMenu() {
        markedUnit = null;
        history.addElement(screenState + "@" + 0);
        selectedIndex = 0;
        screenState = 22;
        growStep = 1;
    }
    void openCreatureMenu() {
        history.addElement(screenState + "@" + 0);
        infoPage = 0;
        infoScroll = 0;
        Combatant unit = (Combatant) party.elementAt(selectedIndex);
        Vector options = new Vector();
        // The first option depends on the current selection: the same unit offers deselect, no
        // selection offers select, and another selected unit offers a position swap.
        if (markedUnit == unit) {
            options.addElement("取消选中");
        } else {
            if (markedUnit == null) {
                options.addElement("选中");
            } else {
                options.addElement("选中换位");
            }
        }
        options.addElement("状态属性");
        options.addElement("炼化");
        options.addElement("抛弃");
        options.addElement("取消");
        contextItems = new String[options.size()];
        options.copyInto(contextItems);
        screenState = 23;
        scrollBoxStep = 1;
    }

    void openCollection() {
        history.addElement(screenState + "@" + 0);
        selectedIndex = 0;
        screenState = 24;
    }

    void chooseItemTarget() {
        history.addElement(screenState + "@" + 0);
        selectedIndex = 0;
        screenState = 28;
    }

    void chooseGearTarget() {
        history.addElement(screenState + "@" + 0);
        selectedIndex = 0;
        screenState = 27;
    }
    void resetGold() {
        gold = 2000;
    }

    void clearSpawnTable() {
        // The existing Vector is emptied rather than replaced, so any holder of it sees the
        // cleared table.
        if (spawnTable != null) {
            spawnTable.removeAllElements();
        } else {
            spawnTable = new Vector();
        }
        spawnMaxLevel = 0;
        spawnMinLevel = 0;
        spawnCount = 0;
    }

    void levelUpParty() {

        for (int n = 0, crewCount = party.size(); n < crewCount; n++) {
            Combatant ally
                    = (Combatant) party.elementAt(n);
            // Grants exactly one point more than the remaining requirement, so each uncapped
            // member gains at least one level silently.
            gainExperience(ally, ally.expToNext
                    - ally.exp + 1, false);
        }
    }
    Image getAttackImage(int monsterId) {
        // Images load lazily and stay cached until clearAttackImages. Species without an entry
        // here return null.
        switch (monsterId) {
            case 0:
                manAttack1 = Util.loadImage(manAttack1, "/attack/man1.png");
                return manAttack1;
            case 2:
                womanAttack2 = Util.loadImage(womanAttack2, "/attack/woman2.png");
                return womanAttack2;
            case 3:
                womanAttack1 = Util.loadImage(womanAttack1, "/attack/woman1.png");
                return womanAttack1;
            case 10:
                manAttack2 = Util.loadImage(manAttack2, "/attack/man2.png");
                return manAttack2;
        }
        return null;
    }
    void clearAttackImages() {
        manAttack1 = null;
        manAttack2 = null;
        womanAttack1 = null;
        womanAttack2 = null;
    }
    boolean isOnMap(int x, int y) {
        // Bounds are inclusive of maxX and maxY.
        if (x < 0 || x > map.maxX || y < 0 || y > map.maxY) {
            return false;
        }
        return true;
    }
    // Records the leader's position and moves each follower onto the oldest recorded step.
    void moveFollowers() {
        if (player == null) {
            return;
        }
        if (!isOnMap(player.x, player.y)) {
            return;
        }
        // The leader's trail records each tile it enters. Standing on the same tile as the last
        // record adds nothing and only resets the followers' animations.
        if (player.trail.size() <= 0) {
            player.trail
                    .addElement(new int[]{player.x, player.y, player.direction});
        } else {
            int[] lastEntry = (int[]) player.trail
                    .elementAt(player.trail.size() - 1);
            if (lastEntry[0] == player.x
                    && lastEntry[1] == player.y) {
                int count = followers.size();
                for (int i = 0; i < count; i++) {
                    BattleUnit follower = (BattleUnit) followers
                            .elementAt(i);
                    BattleUnit.resetAnimation(follower);
                }
                return;
            }
            player.trail
                    .addElement(new int[]{player.x, player.y, player.direction});
        }
        // Once the leader has 5 records, the oldest is handed to the first follower. Each follower
        // pushes its old position onto its own trail, and the oldest of that is passed to the next
        // follower, so each follower lags four steps behind the one ahead.
        if (player.trail.size() >= 5) {
            int[] firstEntry = (int[]) player.trail.elementAt(0);
            player.trail.removeElementAt(0);
            int count = followers.size();
            for (int i = 0; i < count; i++) {
                BattleUnit follower = (BattleUnit) followers
                        .elementAt(i);
                int oldX = follower.x;
                int oldY = follower.y;
                int oldDirection = follower.direction;
                follower.x = firstEntry[0];
                follower.y = firstEntry[1];
                follower.direction = firstEntry[2];
                BattleUnit.updatePosition(follower);
                BattleUnit.updateFacing(follower);
                follower.trail.addElement(new int[]{oldX, oldY,
                    oldDirection});
                // Until a follower's own trail reaches 5 records, the chain stops here and the
                // followers after it do not move this step.
                if (follower.trail.size() < 5) {
                    return;
                }
                firstEntry = (int[]) follower.trail.elementAt(0);
                follower.trail.removeElementAt(0);
            }
        }
    }
    boolean isFollower(Actor entity) {
        int index = followers.indexOf(entity);
        if (index == -1) {
            return false;
        }
        return true;
    }
    void addFollower(int id, int x, int y, int direction, int priority) {
        BattleUnit follower = new BattleUnit(this, x, y, priority,
                walkStep * stepScale, id, id, 1);
        follower.direction = direction;
        BattleUnit.resetAnimation(follower);
        followers.addElement(follower);
    }
    Level getLevel() {
        // Created on first use and reused afterwards.
        if (level == null) {
            level = new Level(this);
        }
        return level;
    }
    BattleView getBattleView() {
        if (battleView == null) {
            battleView = new BattleView(this, canvas);
        }
        return battleView;
    }

    public boolean rollCapture(Item item, Combatant target) {
        int chance = 30;
        switch (item.id) {
            case 1001:
                chance += 15;
                break;
            case 1002:
                chance += 30;
                break;
        }
        chance += 30;
        // The penalty is 3 points per full tenth of remaining hp. With item 1001 at 50 of 100 hp:
        // 30+15+30 = 75, minus 50/10*3 = 15, gives 60. Full hp costs 30, and zero maxHp would
        // divide by zero.
        chance = chance - (target.hp * 100
                / target.maxHp / 10 * 3);
        // Without a bonus, the worst case at full hp is still 30, so these clamps only take effect
        // when hp exceeds maxHp or item 1002 meets near-zero hp (90 is kept as 90).
        if (chance <= 0) {
            chance = 2;
        } else if (chance >= 90) {
            chance = 90;
        }
        // The comparison uses <=, so a roll equal to the chance still counts as success.
        if (Util.randomInt(random, 100) <= chance) {
            return true;
        } else {
            return false;
        }
    }
}
