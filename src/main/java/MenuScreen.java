/*
 * Drives the game's front-end screens: a music prompt, an animated title that fades into a main
 * menu, scrolling intro and credits text, help and about boxes, a sound toggle and a story page.
 * BattleScreen.screenState picks which branch handleKey, paint and onTick take. Within state 21,
 * menuState steps the main menu through a per-pixel fade-in, a waving title, the selectable menu,
 * and monster arrival and departure scenes. Static fields such as textLines, topLine, returnState
 * and soundOption are shared by the static help and sound routines. enterTitle runs
 * loadTitleResources, which must happen before the main menu is painted because it fills the
 * images and pixel buffers those branches read.
 */
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One shared instance is kept in instance. getInstance creates it on first use, and release clears
 * it so the next call builds a fresh one.
 */
public class MenuScreen implements Screen {
	
	/**
	 * One animation per monster slot, indexed the same way as the rows of arrPosition.
	 */
	Animation[] arrAnimation = null;
	/**
	 * Each row holds [resting x, current x]. updateMonstersArriving slides column 1 left until it
	 * reaches column 0.
	 */
	int[][] arrPosition = null;
	Image imgRace = null;
	Image imgMonsterBg;
	Image imgBackdrop = null;
	GameScreen gameScreen;
	/**
	 * Intro resource text with its first character dropped. paintIntro and paintCredits wrap it
	 * into textLines.
	 */
	String introText = null;
	int textoffset = 14;
	int left;
	/**
	 * storyImages, storyUrls and storyTexts are read in parallel by openStory; a story can only
	 * open when storyImages is non-null and non-empty.
	 */
	static String[] storyImages = null;
	static String[] storyUrls = null;
	static String[] storyTexts = null;
	Image storyImage = null;
	String storyurl = "";
	/**
	 * Y of the first story line. scrollStory moves it up one pixel per tick and sends it back to
	 * the screen height once the text has passed.
	 */
	int storyY = 0;
	String[] storyLines = null;
	static MenuScreen instance = null;
	Image imgMain = null;
	/**
	 * ARGB copy of imgMain whose alpha bytes are raised step by step during the fade-in; mainAlpha
	 * keeps each pixel's target alpha.
	 */
	int[] mainPixels;
	int mainWidth;
	int mainHeight;
	Image imgTitle = null;
	Image imgMenuText = null;
	Image imgMenuTextBg = null;
	Image imgFall;
	int x = 0;
	int y = 0;
	int z = 0;
	/**
	 * Shared tick counter that wraps to 0 after 1000; the help arrows bob one pixel with animTick
	 * / 6 % 2.
	 */
	static int animTick = 0;
	// 0 fade in, 1 title, 2 menu, 9 flash, x00 monsters arriving, x01 monsters leaving
	int menuState = 0;
	/**
	 * Selected menu entry, kept in 0..menuCount-1, which also picks the frame of imgMenuText that
	 * is drawn.
	 */
	int menuIndex = 0;
	/**
	 * Wrapped lines of the text now shown. Setting it to null makes the next paint re-wrap the
	 * text and reset topLine.
	 */
	static String[] textLines = null;
	static int topLine;
	/**
	 * Frames left in the black-bar wipe before intro or credits text appears; it counts down from
	 * 10 to -1.
	 */
	int curtain;
	/**
	 * Y of the first intro or credits line, lowered by 2 each frame; -9999 marks a skip.
	 */
	int scrollY;
	/**
	 * Row selected in the sound box: 0 is the music toggle and 1 is the return row.
	 */
	static int soundOption;
	int alphaStep = 0;
	int frame = 0;
	int menuCount = 6;
	int[] mainAlpha;
	WaveEffect wave;
	/**
	 * Height passed to the title draw in paintTitleBg and paintSplash; showMenu sets it to the
	 * full title height.
	 */
	int titleHeight = 0;
	/**
	 * Width of one monster slot column, in pixels.
	 */
	int columnWidth = 20;
	/**
	 * Index of the monster now sliding in; slots up to and including it are drawn.
	 */
	int arrivedCount = 0;
	/**
	 * Stays -1 while the title waits for a key. inputMenu sets it to 0, and updateTitleFade counts
	 * it up to 12, which opens the menu.
	 */
	int fadeStep = -1;
	/**
	 * Screen state that handleTextKey restores when a help or about box closes.
	 */
	static int returnState;
	Vector particles = new Vector();
	int loadCounter = 0;
	/**
	 * Tick counter for the flash state and the vertical split of rows while monsters leave.
	 */
	int monsterOffset = 0;

	public MenuScreen(GameScreen gameScreen) {
		this.gameScreen = gameScreen;
		// one more menu entry that opens the link
		if (GameScreen.needMore) {
			menuCount = 7;
		}
	}

	public static MenuScreen getInstance(GameScreen gameScreen) {
		if (instance == null){
			instance = new MenuScreen(gameScreen);
		}
		return instance;
	}

	public void onHide() {
	}

	public void onStart() {
	}

	/**
	 * Resets the menu state and loads the title images, moving the loading progress between loads;
	 * only the last advanceProgress call passes true. It then prepares imgMain's pixels for the
	 * fade-in.
	 */
	void loadTitleResources() {
		menuIndex = 0;
		menuState = 0;
		BattleScreen.advanceProgress(3, false);
		loadCounter = 0;
		titleHeight = 0;
		BattleScreen.advanceProgress(3, false);
		int columns = this.gameScreen.getWidth() / this.columnWidth;
		if (this.gameScreen.getWidth() % this.columnWidth != 0) {
			++columns;
		}
		BattleScreen.advanceProgress(3, false);
		BattleScreen.advanceProgress(3, false);
		arrivedCount = 0;
		BattleScreen.advanceProgress(3, false);
		BattleScreen.advanceProgress(4, false);
		imgBackdrop = Util.loadImage(imgBackdrop, "/attack/senlin.png");
		BattleScreen.advanceProgress(4, false);
		imgRace = Util.loadImage(imgRace, "/b.png");
		BattleScreen.advanceProgress(4, false);
		imgTitle = Util.loadImage(imgTitle, "/mainmenu/title.png");
		BattleScreen.advanceProgress(3, false);
		imgMenuText = Util.loadImage(imgMenuText, "/mainmenu/menutext.png");
		BattleScreen.advanceProgress(2, false);
		imgMenuTextBg = Util.loadImage(imgMenuTextBg, "/mainmenu/menutextbg.png");
		BattleScreen.advanceProgress(2, false);
		imgMain = Util.loadImage(imgMain, "/mainmenu/main.png");
		BattleScreen.advanceProgress(6, false);
		BattleScreen.advanceProgress(5, false);
		BattleScreen.advanceProgress(4, false);
		imgFall = Util.loadImage(imgFall, "/mainmenu/fall.png");
		this.mainWidth = this.imgMain.getWidth();
		this.mainHeight = this.imgMain.getHeight();
		this.mainPixels = new int[this.mainWidth * this.mainHeight];
		// Copies imgMain into mainPixels row by row, with scanlength equal to the width.
		this.imgMain.getRGB(this.mainPixels, 0, this.mainWidth, 0, 0, this.mainWidth, this.mainHeight);
		this.mainAlpha = new int[this.mainPixels.length];

		// remember the target alpha of each pixel, then start fully transparent
		for (int index = 0; index < this.mainPixels.length; ++index) {
			// The mask keeps the top byte and the unsigned shift yields 0..255; for example
			// 0x80FF0000 gives 128.
			this.mainAlpha[index] = (this.mainPixels[index] & -16777216) >>> 24;
		}

		for (int index = 0; index < this.mainPixels.length; ++index) {
			this.mainPixels[index] &= 16777215;
		}

		this.alphaStep = 0;
		BattleScreen.advanceProgress(5, true);
		// Music starts only if the player turned it on at the music prompt; otherwise any playing
		// sound is stopped.
		if (BattleScreen.soundOn) {
			BattleScreen.sound.play(1);
		} else {
			BattleScreen.sound.stop();
		}

	}

	/**
	 * Keys for the help and about boxes. Codes -7, -6, -5 and 5 close the box and restore
	 * returnState. Codes -2/8 and -1/2 move topLine with wrap-around: with 4 lines, topLine goes 3
	 * then 0 going down, and 0 then 3 going up.
	 */
	static void handleTextKey(int key) {
		switch (key) {
		case -7:
		case -6:
		case -5:
		case Canvas.KEY_NUM5:
			BattleScreen.message = null;
			textLines = null;
			BattleScreen.screenState = returnState;
			break;
		case -2:
		case Canvas.KEY_NUM8:
			if (textLines != null) {
				++topLine;
				if (topLine > textLines.length - 1) {
					topLine = 0;
				}
			}
			break;
		case -1:
		case Canvas.KEY_NUM2:
			if (textLines != null) {
				--topLine;
				if (topLine < 0) {
					topLine = textLines.length - 1;
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Sends a key to the handler for the current BattleScreen.screenState; states without a case
	 * ignore the key.
	 */
	public void handleKey(int key) {
		switch (BattleScreen.screenState) {
		case 0:
			this.handleMusicPrompt(key);
			break;
		case 21:
			this.inputMenu(key);
			break;
		case 77:
		case 81:
		case 82:
			this.handleSkipKey(key);
			break;
		case 78:
		case 79:
			handleTextKey(key);
			break;
		case 80:
			handleSoundKey(key);
			break;
		case 93:
			this.handleStoryKey(key);
			break;
		default:
			break;
		}

	}

	/**
	 * -9999 is below paintIntro's and paintCredits' -900 draw limit and below their end test for
	 * any realistic text length, so the next paint ends the scroll at once.
	 */
	void handleSkipKey(int key) {
		switch (key) {
		case -7:
		case -6:
		case -5:
		case Canvas.KEY_NUM5:
			this.scrollY = -9999;
			break;
		default:
			break;
		}

	}

	/**
	 * The cast expects that once updateFrame has handled pendingAction 10, currentScreen is a
	 * BattleScreen on which loadGame can run.
	 */
	void startSavedGame() {
		gameScreen.pendingAction = 10;

		gameScreen.updateFrame();
		((BattleScreen) gameScreen.currentScreen).loadGame();
	}

	/**
	 * In menuState 1, any key starts the title fade by moving fadeStep off -1. Only menuState 2
	 * selects entries or moves the selection, and other states ignore keys.
	 */
	void inputMenu(int key) {
		if (this.menuState == 1 && this.fadeStep == -1) {
			this.fadeStep = 0;
		}

		if (this.menuState == 2) {
			switch (key) {
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				// new game, continue, sound, help, about, stories, link
				switch (this.menuIndex) {
				case 0:
					this.hasGame();
					BattleScreen.difficulty = 0;
					this.openIntroText(gameScreen);
					break;
				case 1:
					if (this.hasGame()) {
						this.startSavedGame();
					}
					break;
				case 2:
					openSoundMenu(BattleScreen.screenState);
					break;
				case 3:
					startHelp(gameScreen);
					break;
				case 4:
					this.startAbout(gameScreen);
					break;
				case 5:
					// The story page opens only when a story list has been set; otherwise the game
					// is paused.
					if (storyImages != null && storyImages.length > 0) {
						this.openStory();
					} else {
						this.gameScreen.pause();
					}
					break;
				case 6:
					try {
						// This entry is reachable only when menuCount is 7, and a failed platform
						// request is ignored.
						this.gameScreen.midlet.platformRequest(GameScreen.moreUrl);
					} catch (ConnectionNotFoundException e) {
					}
					break;
				default:
					break;
				}
				break;
			case -4:
			case -2:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM8:
				// Wraps forward, e.g. from 5 back to 0 when menuCount is 6.
				++this.menuIndex;
				if (this.menuIndex >= this.menuCount) {
					this.menuIndex = 0;
				}
				break;
			case -3:
			case -1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM4:
				// Wraps backward, e.g. from 0 to 6 when menuCount is 7.
				--this.menuIndex;
				if (this.menuIndex < 0) {
					this.menuIndex = this.menuCount - 1;
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Opens the record store named gameName plus "Game", creating it if absent, and reports
	 * whether it holds any record. Any exception gives false.
	 */
	boolean hasGame() {
		try {
			RecordStore store = null;
			store = RecordStore.openRecordStore(GameScreen.gameName
					+ "Game", true);
			if (store.getNumRecords() > 0) {
				store.closeRecordStore();
				store = null;
				return true;
			}

			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
		}

		return false;
	}

	public void onKeyReleased(int key) {
	}

	/**
	 * Follows the same draw steps as paintIntro, but when the text has scrolled away it sets
	 * pendingAction 1 with nextScreenState 21 and does not clear introText.
	 */
	void paintCredits(Graphics g) {
		int color = g.getColor();
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, this.gameScreen.getWidth(), this.gameScreen.getHeight());
		int lineHeight = GameScreen.font.getHeight();
		int textWidth = this.gameScreen.getWidth() - 10;
		int columns = this.gameScreen.getWidth() / 10;
		if (this.gameScreen.getWidth() % 10 != 0) {
			++columns;
		}

		int top = 5;
		// While curtain is 0 or more, only black strips 5 pixels high are drawn, one per 10-pixel
		// column, and painting stops there for that frame.
		if (this.curtain >= 0) {
			for (int column = 0; column < columns; ++column) {
				g.fillRect(column * 10, 0, this.curtain, top);
			}

			--this.curtain;
			return;
		}

		int areaHeight = this.gameScreen.getHeight() - top;
		// The first frame after the curtain wraps introText and places the first line at the
		// bottom edge.
		if (textLines == null) {
			textLines = Util.wrapText(this.introText, textWidth, BattleScreen.canvas);
			topLine = 0;
			this.scrollY = this.gameScreen.getHeight();
		}
		int rest = areaHeight - 3 - (areaHeight - 3) / lineHeight * lineHeight;
		int textX = this.gameScreen.getWidth() - textWidth >> 1;
		if (this.scrollY > -900) {
			g.setClip(0, top, this.gameScreen.getWidth(), areaHeight);
			g.setColor(255, 255, 255);

			for (int line = 0; line < textLines.length; ++line) {
				if (this.scrollY + line * lineHeight > top - lineHeight && this.scrollY + line * lineHeight < this.gameScreen.getHeight() + lineHeight) {
					g.drawString(textLines[topLine + line], textX, this.scrollY + line * lineHeight, 0);
				}
			}

			g.setClip(0, 0, this.gameScreen.getWidth(), this.gameScreen.getHeight());
		}

		this.scrollY -= 2;
		if (this.scrollY < top - textLines.length * lineHeight) {
			textLines = null;
			gameScreen.pendingAction = 1;
			gameScreen.nextScreenState = 21;
		}

		BattleScreen.drawControls(g, true, true);
		g.setColor(color);
	}

	/**
	 * Scrolls the wrapped intro text up two pixels per frame, starting from the bottom edge. When
	 * the last line passes above the 5-pixel top margin, it clears textLines and introText and
	 * sets pendingAction 0.
	 */
	void paintIntro(Graphics g) {
		int color = g.getColor();
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, this.gameScreen.getWidth(), this.gameScreen.getHeight());
		int lineHeight = GameScreen.font.getHeight();
		int textWidth = this.gameScreen.getWidth() - 10;
		int columns = this.gameScreen.getWidth() / 10;
		if (this.gameScreen.getWidth() % 10 != 0) {
			++columns;
		}

		int top = 5;
		// For 11 frames (curtain 10 down to 0) only black strips are drawn and the method returns.
		if (this.curtain >= 0) {
			for (int column = 0; column < columns; ++column) {
				g.fillRect(column * 10, 0, this.curtain, top);
			}

			--this.curtain;
			return;
		}

		int areaHeight = this.gameScreen.getHeight() - top;
		// Wrapping happens once, after the curtain ends; scrollY then starts at the screen height
		// so the text rises from below.
		if (textLines == null) {
			textLines = Util.wrapText(this.introText, textWidth, BattleScreen.canvas);
			topLine = 0;
			this.scrollY = this.gameScreen.getHeight();
		}

		int rest = areaHeight - 3 - (areaHeight - 3) / lineHeight * lineHeight;
		int textX = this.gameScreen.getWidth() - textWidth >> 1;
		// The -900 limit stops drawing once a skip has set scrollY to -9999.
		if (this.scrollY > -900) {
			g.setClip(0, top, this.gameScreen.getWidth(), areaHeight);
			g.setColor(255, 255, 255);

			for (int line = 0; line < textLines.length; ++line) {
				// Draws only lines whose y lies within one line height of the visible band; with
				// lineHeight 12 and height 208, y must be between -7 and 220.
				if (this.scrollY + line * lineHeight > top - lineHeight && this.scrollY + line * lineHeight < this.gameScreen.getHeight() + lineHeight) {
					g.drawString(textLines[topLine + line], textX, this.scrollY + line * lineHeight, 0);
				}
			}

			g.setClip(0, 0, this.gameScreen.getWidth(), this.gameScreen.getHeight());
		}

		this.scrollY -= 2;
		// Ends once scrollY < 5 - lines * lineHeight; for example, 20 lines of 12 pixels end when
		// scrollY drops below -235.
		if (this.scrollY < top - textLines.length * lineHeight) {
			textLines = null;
			this.introText = null;
			gameScreen.pendingAction = 0;
		}

		BattleScreen.drawControls(g, true, true);
		g.setColor(color);
	}

	/**
	 * Saves the current state in returnState so handleTextKey can go back, drops the first
	 * character of the help text, and starts the box growth at step 1 of 5.
	 */
	static void startHelp(GameScreen gameScreen) {
		returnState = BattleScreen.screenState;
		String text = gameScreen.readResourceText("help");
		BattleScreen.message = text.substring(1, text.length());
		text = null;
		BattleScreen.screenState = 78;
		textLines = null;
		BattleScreen.growStep = 1;
	}

	/**
	 * Matches startHelp except that it reads the "/about" resource and enters state 79.
	 */
	void startAbout(GameScreen gameScreen) {
		returnState = BattleScreen.screenState;
		String text = gameScreen.readResourceText("/about");
		BattleScreen.message = text.substring(1, text.length());
		text = null;
		BattleScreen.screenState = 79;
		textLines = null;
		BattleScreen.growStep = 1;
	}

	/**
	 * Draws a box with 5-pixel margins, scaled by growStep/5 about its centre. At growStep 2 with
	 * boxWidth 166 it is 66 wide and sits 50 pixels right of boxX. Text appears only once growStep
	 * reaches 5.
	 */
	static void paintHelp(Graphics g) {
		int boxHeight = BattleScreen.canvas.getHeight() - 10;
		int boxWidth = BattleScreen.canvas.getWidth() - 10;
		int boxX = BattleScreen.canvas.getWidth() - boxWidth >> 1;
		int boxY = BattleScreen.canvas.getHeight() - boxHeight >> 1;
		int lineHeight = GameScreen.font.getHeight();
		if (BattleScreen.screenState == 78) {
			BattleScreen.drawGold(g, boxX + (boxWidth - boxWidth * BattleScreen.growStep / 5) / 2, boxY + (boxHeight - boxHeight * BattleScreen.growStep / 5) / 2, boxWidth * BattleScreen.growStep / 5, boxHeight * BattleScreen.growStep / 5);
		} else {
			BattleScreen.drawGold(g, boxX + (boxWidth - boxWidth * BattleScreen.growStep / 5) / 2, boxY + (boxHeight - boxHeight * BattleScreen.growStep / 5) / 2, boxWidth * BattleScreen.growStep / 5, boxHeight * BattleScreen.growStep / 5);
		}

		// the box grows over five frames
		if (BattleScreen.growStep < 5) {
			++BattleScreen.growStep;
		}

		if (textLines == null) {
			textLines = Util.wrapText(BattleScreen.message, boxWidth - 10, BattleScreen.canvas);
			topLine = 0;
		}

		// Up and down arrows appear only when there are lines above or below topLine, bobbing one
		// pixel every 6 ticks.
		if (topLine > 0) {
			Util.drawFrame(BattleScreen.canvas, g, BattleScreen.upDownArrowImage, boxX + (boxWidth - 14 >> 1), boxY + animTick / 6 % 2, 14, 8, 0);
		}

		if (topLine < textLines.length - 1) {
			Util.drawFrame(BattleScreen.canvas, g, BattleScreen.upDownArrowImage, boxX + (boxWidth - 14 >> 1), boxY + boxHeight - 8 - animTick / 6 % 2, 14, 8, 1);
		}

		// lines is how many rows fit below a 3-pixel pad, and rest splits the leftover space;
		// boxHeight 198 with lineHeight 14 gives 13 lines and rest 13.
		int lines = (boxHeight - 3) / lineHeight;
		int rest = boxHeight - 3 - lines * lineHeight;
		g.setColor(0);
		if (BattleScreen.growStep >= 5) {
			for (int line = 0; line < lines; ++line) {
				if (topLine + line < textLines.length) {
					Util.drawText(BattleScreen.canvas, g, textLines[topLine + line], boxX + 5, boxY + 3 + line * lineHeight + rest / 2, 0);
				}
			}
		}

		BattleScreen.drawControls(g, true, true);
	}

	/**
	 * Chooses the painter by BattleScreen.screenState; 78 and 79 share paintHelp, and 81 and 82
	 * share paintCredits.
	 */
	public void paint(Graphics g) {
		switch (BattleScreen.screenState) {
		case 0:
			this.paintMusicPrompt(g);
			break;
		case 7:
			BattleScreen.drawMessage(g);
			break;
		case 8:
			BattleScreen.drawMessage(g);
			break;
		case 15:
			BattleScreen.drawLoadingScreen(g);
			break;
		case 21:
			this.paintMainMenu(g);
			break;
		case 77:
			this.paintIntro(g);
			break;
		case 78:
		case 79:
			paintHelp(g);
			break;
		case 80:
			paintSoundOptions(g);
			break;
		case 81:
		case 82:
			this.paintCredits(g);
			break;
		case 83:
			(new GameShopMenu()).drawHintBox(g);
			break;
		case 93:
			this.paintStory(g);
			break;
		default:
			break;
		}

	}

	void paintTitleBg(Graphics g) {
		Util.drawRegion(g, this.imgTitle, 0, 0, this.imgTitle.getWidth(), this.titleHeight, 0, 5, 5, 0);
	}

	/**
	 * Draws the title, then covers the screen white when the random value is 0 and black when it
	 * is 1; other values leave the title visible.
	 */
	void paintSplash(Graphics g) {
		Util.drawRegion(g, this.imgTitle, 0, 0, this.imgTitle.getWidth(), this.titleHeight, 0, 5, 5, 0);
		g.getColor();
		int flash = Util.randomInt(BattleScreen.random, 3);
		if (flash == 0) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, this.gameScreen.getWidth(), this.gameScreen.getHeight());
		} else if (flash == 1) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, this.gameScreen.getWidth(), this.gameScreen.getHeight());
		}

	}

	/**
	 * Centres the label background 10 pixels above the bottom and draws frame menuIndex of the
	 * 21-pixel-high imgMenuText inside it. Side arrows on each side move one pixel every 6 frames.
	 */
	void paintMenuText(Graphics g) {
		g.drawImage(this.imgMenuTextBg, this.gameScreen.getWidth() - this.imgMenuTextBg.getWidth() >> 1, this.gameScreen.getHeight() - 10 - this.imgMenuTextBg.getHeight(), 0);
		int textX = (this.gameScreen.getWidth() - this.imgMenuText.getWidth()) / 2;
		// Centres the 21-pixel label vertically within the background image.
		int textY = this.gameScreen.getHeight() - 10 - (this.imgMenuTextBg.getHeight() - 21) / 2 - 21;
		Util.drawFrame(this.gameScreen, g, BattleScreen.sideArrowImage, textX - 5 - 8 - this.frame / 6 % 2, textY + 5, 8, 14, 0);
		Util.drawFrame(this.gameScreen, g, this.imgMenuText, textX, textY, this.imgMenuText.getWidth(), 21, this.menuIndex);
		Util.drawFrame(this.gameScreen, g, BattleScreen.sideArrowImage, textX + this.imgMenuText.getWidth() + 5 + this.frame / 6 % 2, textY + 5, 8, 14, 1);
	}

	void paintMainMenu(Graphics g) {
		int color = g.getColor();
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, this.gameScreen.getWidth(), this.gameScreen.getHeight());
		switch (this.menuState) {
		case 0:
			g.setColor(0);
			g.fillRect(0, 0, this.gameScreen.getWidth(), this.gameScreen.getHeight());
			// drawRGB with alpha processing shows each pixel at its current partial alpha, so the
			// image fades in as updateFadeIn raises the alpha.
			g.drawRGB(this.mainPixels, 0, this.mainWidth, (this.gameScreen.getWidth() - this.mainWidth) / 2, (this.gameScreen.getHeight() - this.mainHeight) / 2, this.mainWidth, this.mainHeight, true);
			break;
		case 1: {
			g.drawImage(this.imgMain, (this.gameScreen.getWidth() - this.imgMain.getWidth()) / 2, (this.gameScreen.getHeight() - this.imgMain.getHeight()) / 2, 0);
			double minAlpha = 0.2;
			double alpha;
			// Maps fadeStep to title alpha: 1-2 and 11-12 give 0.4, 3-5 and 8-10 give 0.6, 6-7
			// give 0.8, and anything else (including -1 and 0) gives 0.2.
			if (this.fadeStep >= 1 && this.fadeStep <= 12) {
				if (this.fadeStep >= 3 && this.fadeStep <= 10) {
					if (this.fadeStep >= 6 && this.fadeStep <= 7) {
						alpha = 0.8;
					} else {
						alpha = 0.6;
					}
				} else {
					alpha = 0.4;
				}
			} else {
				alpha = 0.2;
			}

			String hint = "按任意键开始故事！";
			// The hint blinks, showing while tickCount % 8 is 4..7, and disappears once a key has
			// started the fade.
			if (this.gameScreen.tickCount % 8 > 3 && this.fadeStep == -1) {
				BattleScreen.drawOutlinedText(g, hint, (this.gameScreen.getWidth() - GameScreen.font.stringWidth(hint)) / 2, this.gameScreen.getHeight() * 4 / 5, 16777215, 0);
			}

			this.wave.drawWaveScaled(g, this.imgTitle, false, alpha, 0, 0, this.imgTitle.getWidth(), this.imgTitle.getHeight(), 25, -10, 0);
			break;
		}
		case 2:
			g.drawImage(this.imgMain, (this.gameScreen.getWidth() - this.imgMain.getWidth()) / 2, (this.gameScreen.getHeight() - this.imgMain.getHeight()) / 2, 0);
			g.drawImage(this.imgTitle, 25, -10, 0);
			this.paintMenuText(g);
			this.paintParticles(g);
			break;
		case 9:
			// A random black or white fill each frame gives the flash between monster cycles.
			if (Util.randomInt(BattleScreen.random, 2) == 0) {
				g.setColor(0, 0, 0);
			} else {
				g.setColor(255, 255, 255);
			}

			g.fillRect(0, 0, this.gameScreen.getWidth(), this.gameScreen.getHeight());
			break;
		case 100:
		case 200:
		case 300:
		case 400:
			this.paintMonstersArriving(g);
			break;
		case 101:
		case 201:
		case 301:
		case 401:
			this.paintMonstersLeaving(g);
			break;
		default:
			break;
		}

		g.setColor(color);
	}

	// draws one frame of the falling sprite sheet
	void paintFallSprite(Graphics g, int posX, int posY, int type) {
		// Each type picks a frame of imgFall by shifting the image left 0, 5, 10 or 15 pixels
		// under a clip the size of that frame; any type above 2 uses the 7x7 frame.
		switch (type) {
		case 0:
			g.setClip(posX, posY, 4, 6);
			g.drawImage(this.imgFall, posX, posY, 0);
			break;
		case 1:
			g.setClip(posX, posY, 4, 4);
			g.drawImage(this.imgFall, posX - 5, posY, 0);
			break;
		case 2:
			g.setClip(posX, posY, 4, 5);
			g.drawImage(this.imgFall, posX - 10, posY, 0);
			break;
		default:
			g.setClip(posX, posY, 7, 7);
			g.drawImage(this.imgFall, posX - 15, posY, 0);
			break;
		}

		// Restores the full-screen clip so later drawing is not cut to the sprite.
		g.setClip(0, 0, this.gameScreen.getWidth(), this.gameScreen.getHeight());
	}

	/**
	 * Each particle is advanced and then drawn, so particle motion happens during painting, not in
	 * onTick.
	 */
	void paintParticles(Graphics g) {
		for (byte index = 0; index < this.particles.size(); ++index) {
			((Particle) this.particles.elementAt(index)).update();
			this.paintFallSprite(g, ((Particle) this.particles.elementAt(index)).posX,
					((Particle) this.particles.elementAt(index)).posY, ((Particle) this.particles.elementAt(index)).frame);
		}

	}

	/**
	 * Even rows move down and odd rows move up by monsterOffset, starting 20 pixels either side of
	 * two thirds of the height, so the rows split apart as updateMonstersLeaving grows the offset.
	 */
	void paintMonstersLeaving(Graphics g) {
		g.drawImage(this.imgBackdrop, 0, 0, 0);

		for (int index = 0; index < this.arrPosition.length; ++index) {
			Animation.draw(this.arrAnimation[index], g, this.arrPosition[index][1],
				                    this.gameScreen.getHeight() / 3 * 2
					                + (index % 2 == 0 ? 1 : -1) * this.monsterOffset
					                + (index % 2 == 0 ? 1 : -1) * 20, 
					                0, this.frame / 3 % Animation.frameCount(this.arrAnimation[index], 0), false );
		}

		// The hundreds digit of menuState picks the race, 1..4. Race 4 uses frame 0 of imgRace,
		// whose frames are 79x40.
		int race = this.menuState / 100;
		String description = "";
		if (race == 1) {
			race = 1;
			description = "敏捷矫健，聪慧的人众。";
		} else if (race == 2) {
			race = 2;
			description = "力大无比的兽众。";
		} else if (race == 3) {
			race = 3;
			description = "擅长运用法术的神众";
		} else if (race == 4) {
			race = 0;
			description = "强大生命力的鬼众";
		}

		Util.drawFrame(this.gameScreen, g, this.imgRace, 0, 0, 79, 40, race);
		int lineHeight = GameScreen.font.getHeight();
		int descriptionWidth = GameScreen.font.stringWidth(description);
		// The bottom-right label box is sized to the description width plus 10 pixels of padding.
		BattleScreen.drawGradient(g, this.gameScreen.getWidth() - descriptionWidth - 10,
				                    this.gameScreen.getHeight() - lineHeight - 6, descriptionWidth + 10, lineHeight + 6, 0, 0, 0, 0, 0, 0, 2, 2, false);
		g.setColor(255, 255, 255);
		g.drawString(description, this.gameScreen.getWidth() - descriptionWidth - 5,
				        this.gameScreen.getHeight() - lineHeight - 3, 0);

	}

	/**
	 * For each slot up to arrivedCount, draws a backing image and the animation at the slot's
	 * current x. Even rows sit 20 pixels below two thirds of the height and odd rows 20 above.
	 */
	void paintMonstersArriving(Graphics g) {
		g.drawImage(this.imgBackdrop, 0, 0, 0);

		// odd rows first so the even rows are drawn on top
		for (int index = 1; index < this.arrPosition.length; index += 2) {
			if (index <= this.arrivedCount) {
				g.drawImage(this.imgMonsterBg,
						this.arrPosition[index][1] - 20,
						this.gameScreen.getHeight() / 3 * 2
								- this.imgMonsterBg.getHeight() / 2
								+ (index % 2 == 0 ? 1 : -1) * 20, 0);
				Animation.draw(this.arrAnimation[index], g,
						this.arrPosition[index][1],
						this.gameScreen.getHeight()
								/ 3
								* 2
								+ (index % 2 == 0 ? 1 : -1)
								* 20, 0, this.frame / 3
								% Animation.frameCount(this.arrAnimation[index], 0),
								false);
			}
		}

		for (int index = 0; index < this.arrPosition.length; index += 2) {
			if (index <= this.arrivedCount) {
				g.drawImage(this.imgMonsterBg,
						this.arrPosition[index][1] - 20,
						this.gameScreen.getHeight() / 3 * 2
								- this.imgMonsterBg.getHeight() / 2
								+ (index % 2 == 0 ? 1 : -1) * 20, 0);
				Animation.draw(this.arrAnimation[index], g,
						this.arrPosition[index][1],
						this.gameScreen.getHeight()
								/ 3
								* 2
								+ (index % 2 == 0 ? 1 : -1)
								* 20, 0, this.frame / 3
								% Animation.frameCount(this.arrAnimation[index], 0),
								false);
			}
		}

		// Uses the same race-to-frame mapping as paintMonstersLeaving, so race 4 shows frame 0 of
		// imgRace.
		int race = this.menuState / 100;
		String description = "";
		if (race == 1) {
			race = 1;
			description = "敏捷矫健，聪慧的人众。";
		} else if (race == 2) {
			race = 2;
			description = "力大无比的兽众。";
		} else if (race == 3) {
			race = 3;
			description = "擅长运用法术的神众";
		} else if (race == 4) {
			race = 0;
			description = "强大生命力的鬼众";
		}

		Util.drawFrame(this.gameScreen, g, this.imgRace, 0, 0, 79, 40, race);
		int lineHeight = GameScreen.font.getHeight();
		int descriptionWidth = GameScreen.font.stringWidth(description);
		BattleScreen.drawGradient(g, this.gameScreen.getWidth() - descriptionWidth - 10,
				                    this.gameScreen.getHeight() - lineHeight - 6, descriptionWidth + 10, lineHeight + 6, 0, 0, 0, 0, 0, 0, 2, 2, false);
		g.setColor(255, 255, 255);
		g.drawString(description, this.gameScreen.getWidth() - descriptionWidth - 5,
				        this.gameScreen.getHeight() - lineHeight - 3, 0);

	}

	/**
	 * Drops image and buffer references and releases each animation, then clears instance so
	 * getInstance builds a new screen. enterTitle or updateTitleFade rebuild particles when it is
	 * null.
	 */
	public void release() {
		this.arrPosition = null;
		this.imgMonsterBg = null;
		this.imgBackdrop = null;
		this.mainAlpha = null;
		this.mainPixels = null;
		this.particles = null;
		if (this.arrAnimation != null) {
			for (int index = 0; index < this.arrAnimation.length; ++index) {
				if (this.arrAnimation[index] != null) {
					Animation.release(this.arrAnimation[index]);
				}
			}
		}

		System.gc();
		this.imgTitle = null;
		this.imgMenuText = null;
		this.imgMenuTextBg = null;
		this.imgMain = null;
		textLines = null;
		instance = null;
		System.gc();
	}

	public void onShow() {
	}

	/**
	 * Once started, counts fadeStep up to 12. At 12 it opens the menu (menuState 2) and refills
	 * particles with 25 new ones. Since menuState then leaves 1, this refill happens once per
	 * fade.
	 */
	void updateTitleFade() {
		if (this.fadeStep < 12 && this.fadeStep != -1) {
			++this.fadeStep;
		}

		if (this.fadeStep >= 12) {
			this.menuState = 2;
			if (this.particles == null) {
				this.particles = new Vector();
			} else {
				this.particles.removeAllElements();
			}
			for (byte index = 0; index < 25; ++index) {
				this.particles.addElement(new Particle());
			}
		}

	}

	void updateFadeIn() {
		// Each tick raises a pixel's alpha by 10 while it is more than 10 below its target. A
		// target of 255 climbs 0, 10, ..., 250 in 25 ticks and then stops. Once every pixel is
		// within 10 of its target, menuState switches to 1 with a new WaveEffect.
		boolean fading = false;
		for (int index = 0; index < this.mainPixels.length; ++index) {
			int alpha = (this.mainPixels[index] & -16777216) >>> 24;
			if (alpha < this.mainAlpha[index] - 10) {
				// Precedence makes this (alpha + 10) << 24, ORed with the unchanged colour bits.
				this.mainPixels[index] = alpha + 10 << 24 | this.mainPixels[index] & 16777215;
				fading = true;
			}
		}
		if (!fading) {
			this.menuState = 1;
			this.wave = new WaveEffect();
		}

	}

	/**
	 * Per-tick step for state 21. frame wraps after 1000 and drives the sprite and arrow
	 * animations, and menuState picks which update runs.
	 */
	void updateMenu() {
		++this.frame;
		if (this.frame > 1000) {
			this.frame = 0;
		}

		switch (this.menuState) {
		case 0:
			this.updateFadeIn();
			break;
		case 1:
			this.updateTitleFade();
			break;
		case 9:
			// monsterOffset was reset to 0 before the flash; after 11 ticks it exceeds 10 and
			// menuState returns to 0.
			++this.monsterOffset;
			if (this.monsterOffset > 10) {
				this.menuState = 0;
			}
			break;
		case 100:
		case 200:
		case 300:
		case 400:
			this.updateMonstersArriving();
			break;
		case 101:
		case 201:
		case 301:
		case 401:
			this.updateMonstersLeaving();
			break;
		default:
			break;
		}

	}

	/**
	 * Pushes the rows apart 15 pixels per tick. When monsterOffset reaches two thirds of the
	 * screen height, x01 becomes (x+1)00 and the next race's monsters are loaded. After race 4,
	 * 500 becomes flash state 9.
	 */
	void updateMonstersLeaving() {
		this.monsterOffset += 15;
		if (this.monsterOffset >= this.gameScreen.getHeight() / 3 * 2) {
			this.menuState = (this.menuState / 100 + 1) * 100;
			if (this.menuState == 500) {
				this.menuState = 9;
				this.monsterOffset = 0;
				return;
			}

			BattleScreen.advanceProgress(5, false);

			for (int index = 0; index < this.arrAnimation.length; ++index) {
				if (this.arrAnimation[index] != null) {
					Animation.release(this.arrAnimation[index]);
				}
			}

			BattleScreen.advanceProgress(5, false);
			this.arrivedCount = 0;
			// monsterId is one more than the random value; the loop below gives each slot the next
			// id in turn, wrapping back to 1 after 16.
			int monsterId = Util.randomInt(BattleScreen.random, 16) + 1;
			int pose = 3;
			String race = "monster";
			this.imgBackdrop = null;
			BattleScreen.advanceProgress(5, false);
			switch (this.menuState) {
			case 200:
				this.imgBackdrop = Util.loadImage(this.imgBackdrop, "/attack/dong.png");
				break;
			case 300:
				race = "god";
				this.imgBackdrop = Util.loadImage(this.imgBackdrop, "/mainmenu/menubg.png");
				break;
			case 400:
				this.imgBackdrop = Util.loadImage(this.imgBackdrop, "/attack/xuedi.png");
				race = "ghost";
				break;
			default:
				break;
			}

			BattleScreen.advanceProgress(5, false);
			for (int index = 0; index < this.arrAnimation.length; ++index) {
				BattleScreen.advanceProgress(5, false);
				// Column 0 is the resting x at the centre of the slot's column. Column 1 starts
				// half a column past the right edge, so slot 2 with width 20 rests at 50 and
				// starts at screen width + 10.
				this.arrPosition[index][0] = index * this.columnWidth + this.columnWidth / 2;
				this.arrPosition[index][1] = this.gameScreen.getWidth() + this.columnWidth / 2;

				// For the god race, id 6 is skipped by moving on to 7.
				if (monsterId == 6 && race.equals("god")) {
					++monsterId;
				}

				// The animation path has the form /monster/<race>/<id>_3.ani, with pose fixed at
				// 3.
				this.arrAnimation[index] = new Animation(
						new StringBuffer("/monster/").append(race).append("/").append(monsterId).append("_").append(pose).append(".ani").toString());
				++monsterId;
				if (monsterId > 16) {
					monsterId = 1;
				}
			}

			BattleScreen.advanceProgress(5, true);
			BattleScreen.screenState = 21;
		}
	}

	/**
	 * Moves only the current slot 10 pixels left per tick. When it reaches or passes its resting x
	 * it snaps there and the next slot starts. After the last slot, menuState goes from x00 to x01
	 * and leaving starts from offset 0.
	 */
	void updateMonstersArriving() {
		this.arrPosition[this.arrivedCount][1] -= 10;
		if (this.arrPosition[this.arrivedCount][1] <= this.arrPosition[this.arrivedCount][0]) {
			this.arrPosition[this.arrivedCount][1] = this.arrPosition[this.arrivedCount][0];
			++this.arrivedCount;
			if (this.arrivedCount >= this.arrPosition.length) {
				++this.menuState;
				this.monsterOffset = 0;
			}
		}

	}

	/**
	 * Advances the shared animTick, then runs the per-state update; state 80 only moves
	 * frameCounter, which animates the sound box arrows.
	 */
	public void onTick() {
		++animTick;
		if (animTick > 1000) {
			animTick = 0;
		}

		switch (BattleScreen.screenState){
			case 7:
				BattleScreen.advanceMessages();
				break;
			case 8:
				BattleScreen.isInputReady();
				break;
			case 21:
				this.updateMenu();
				break;
			case 80:				
				BattleScreen.frameCounter += 1;
				if (BattleScreen.frameCounter > 1000){
					BattleScreen.frameCounter = 0;
				}
				break;
			case 93:
				this.scrollStory();
				break;
			default:
				break;
		}

	}

	/**
	 * Shows the question in the centre, the two choices in the bottom corners and a default note
	 * between them; handleMusicPrompt maps the keys.
	 */
	void paintMusicPrompt(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, this.gameScreen.getWidth(), this.gameScreen.getHeight());
		g.setColor(255, 255, 255);
		int lineH = GameScreen.font.getHeight();
		String question = "是否开启音乐？";
		g.drawString(question, this.gameScreen.getWidth() - GameScreen.font.stringWidth(question) >> 1, this.gameScreen.getHeight() - lineH >> 1, 0);
		g.drawString("是", 0, this.gameScreen.getHeight() - lineH, 0);
		String no = "否";
		g.drawString(no, this.gameScreen.getWidth() - GameScreen.font.stringWidth(no), this.gameScreen.getHeight() -
				lineH, 0);
		String defaultNo = "默认否";
		g.drawString(defaultNo, this.gameScreen.getWidth() - GameScreen.font.stringWidth(defaultNo) >> 1, this.gameScreen.getHeight() - lineH, 0);
	}

	/**
	 * loadTitleResources leaves menuState at 0, so entering the title always begins with the pixel
	 * fade-in.
	 */
	void enterTitle() {
		loadTitleResources();

		if(this.particles==null){		
			this.particles = new Vector();
		}else{
			this.particles.removeAllElements();
		}
		for (byte index = 0; index < 25; ++index) {
			this.particles.addElement(new Particle());
		}

		BattleScreen.screenState = 21;
	}

	/**
	 * Skips the fade-in and title steps by going straight to menuState 2 with the full title
	 * height.
	 */
	void showMenu() {
		this.enterTitle();
		this.menuState = 2;
		this.titleHeight = this.imgTitle.getHeight();
	}

	void showSoundPrompt() {
		BattleScreen.screenState = 0;
	}

	/**
	 * Grows the window over five frames like paintHelp, then shows the music row with its state
	 * (green 0x00FF00 when on, red 0xFF0000 when off) and a return row. The finger points at row
	 * soundOption.
	 */
	static void paintSoundOptions(Graphics g) {
		int color = g.getColor();
		int boxWidth = 140;
		int lineHeight = GameScreen.font.getHeight();
		int boxHeight = lineHeight * 2 + 10;
		int boxX = BattleScreen.canvas.getWidth() - boxWidth >> 1;
		int boxY = BattleScreen.canvas.getHeight() - boxHeight >> 1;
		BattleScreen.drawWindow(g, boxX + (boxWidth - boxWidth * BattleScreen.growStep / 5) / 2, boxY + (boxHeight - boxHeight * BattleScreen.growStep / 5) / 2, boxWidth * BattleScreen.growStep / 5, boxHeight * BattleScreen.growStep / 5);
		if (BattleScreen.growStep < 5) {
			++BattleScreen.growStep;
		}

		if (BattleScreen.growStep >= 5) {
			int textX = boxX + 20;
			g.setColor(0);
			g.drawString("音乐", textX, boxY + 5, 0);
			textX += 70;
			// Arrows flank the on/off text only while the music row is selected, moving one pixel
			// every 5 frames in opposite directions.
			if (soundOption == 0) {
				Util.drawFrame(BattleScreen.canvas, g, BattleScreen.sideArrowImage, textX + BattleScreen.frameCounter / 5 % 2, boxY + 5 + (lineHeight - BattleScreen.sideArrowImage.getHeight() >> 1), 8, 14, 0);
			}

			textX += 10;
			String state;
			if (BattleScreen.soundOn) {
				state = "开启";
				BattleScreen.drawOutlinedText(g, state, textX, boxY + 5, 65280, 0);
			} else {
				state = "关闭";
				BattleScreen.drawOutlinedText(g, state, textX, boxY + 5, 16711680, 0);
			}

			int arrowX = textX + GameScreen.font.stringWidth(state);
			arrowX += 2;
			if (soundOption == 0) {
				Util.drawFrame(BattleScreen.canvas, g, BattleScreen.sideArrowImage, arrowX - BattleScreen.frameCounter / 5 % 2, boxY + 5 + (lineHeight - BattleScreen.sideArrowImage.getHeight() >> 1), 8, 14, 1);
			}

			g.drawString("返回", boxX + 20, boxY + 5 + lineHeight, 0);
			g.drawImage(BattleScreen.fingerImage, boxX + 3 + BattleScreen.frameCounter / 5 % 2, boxY + 5 + (lineHeight - BattleScreen.fingerImage.getHeight() >> 1) + soundOption * lineHeight,
					0);
		}

		BattleScreen.drawControls(g, true, true);
		g.setColor(color);
	}

	/**
	 * Remembers backScreen so that code -7, or select on the return row, can go back to it.
	 */
	static void openSoundMenu(int backScreen) {
		BattleScreen.backState = backScreen;
		soundOption = 0;
		BattleScreen.screenState = 80;
		BattleScreen.growStep = 1;
	}

	/**
	 * Select, left and right all toggle music when row 0 is selected, and select on row 1 returns.
	 * Up and down wrap between the two rows.
	 */
	static void handleSoundKey(int key) {
		switch (key) {
		case -7:
			BattleScreen.screenState = BattleScreen.backState;
			break;
		case -6:
		case -5:
		case Canvas.KEY_NUM5:
			switch (soundOption) {
			case 0:
				BattleScreen.soundOn = !BattleScreen.soundOn;
				if (BattleScreen.soundOn) {
					BattleScreen.sound.play(-1);
				} else {
					BattleScreen.sound.stop();
				}
				break;
			case 1:
				BattleScreen.screenState = BattleScreen.backState;
				break;
			default:
				break;
			}
			break;
		case -4:
		case Canvas.KEY_NUM6:
			switch (soundOption) {
			case 0:
				BattleScreen.soundOn = !BattleScreen.soundOn;
				if (BattleScreen.soundOn) {
					BattleScreen.sound.play(-1);
				} else {
					BattleScreen.sound.stop();
				}
				break;
			default:
				break;
			}
			break;
		case -3:
		case Canvas.KEY_NUM4:
			switch (soundOption) {
			case 0:
				BattleScreen.soundOn = !BattleScreen.soundOn;
				if (BattleScreen.soundOn) {
					BattleScreen.sound.play(-1);
				} else {
					BattleScreen.sound.stop();
				}
				break;
			default:
				break;
			}
			break;
		case -2:
		case Canvas.KEY_NUM8:
			soundOption = soundOption + 1;
			if (soundOption > 1) {
				soundOption = 0;
			}
			break;
		case -1:
		case Canvas.KEY_NUM2:
			soundOption = soundOption - 1;
			if (soundOption < 0) {
				soundOption = 1;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Code -6 turns music on, while -7, -5 and 5 turn it off. Both paths then enter the title,
	 * where loadTitleResources plays or stops the sound to match.
	 */
	void handleMusicPrompt(int key) {
		switch (key) {
		case -7:
		case -5:
		case Canvas.KEY_NUM5:
			BattleScreen.soundOn = false;
			this.enterTitle();
			break;
		case -6:
			BattleScreen.soundOn = true;
			this.enterTitle();
			break;
		default:
			break;
		}

	}

	/**
	 * startCredits and startScroll differ only in the state they set, 82 or 81; paintCredits
	 * paints both, after a 10-frame curtain.
	 */
	void startCredits() {
		BattleScreen.screenState = 82;
		textLines = null;
		this.scrollY = 0;
		this.curtain = 10;
	}

	void startScroll() {
		BattleScreen.screenState = 81;
		textLines = null;
		this.scrollY = 0;
		this.curtain = 10;
	}

	/**
	 * Drops the first character of the intro text and enters state 77; the scrollY of 0 is
	 * replaced by the screen height when paintIntro first wraps the text.
	 */
	void openIntroText(GameScreen screen) {
		introText = screen.readResourceText("/intro");
		introText = introText.substring(1, introText.length());
		BattleScreen.screenState = 77;
		textLines = null;
		this.scrollY = 0;
		this.curtain = 10;
	}

	void openStory() {
		// storyImages, storyUrls and storyTexts are parallel arrays indexed together. They must all be at
		// least len long.
		int len = storyImages.length;
		// One story is chosen at random each time the page opens.
		int index = Util.randomInt(BattleScreen.random, len);
		// The story text starts just below the bottom edge.
		this.storyY = this.gameScreen.getHeight();
		storyImage = Util.loadImage(this.storyImage, storyImages[index]);
		this.storyurl = storyUrls[index];
		storyLines = Util.wrapText(storyTexts[index], this.gameScreen.getWidth() - 10, BattleScreen.canvas);
		BattleScreen.screenState = 93;
	}

	/**
	 * Text is drawn first, then black bands over the top 60 pixels and the bottom line cover it.
	 * This keeps the picture and the two labels readable while the text scrolls beneath.
	 */
	void paintStory(Graphics g) {
		int color = g.getColor();
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, this.gameScreen.getWidth(), this.gameScreen.getHeight());
		g.setColor(255, 255, 255);
		int h = GameScreen.font.getHeight();

		for (int i = 0; i < storyLines.length; ++i) {
			g.drawString(storyLines[i], 5, this.storyY + i * h, 0);
		}

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, this.gameScreen.getWidth(), 60);
		if (this.storyImage != null) {
			g.drawImage(this.storyImage, (this.gameScreen.getWidth() - this.storyImage.getWidth()) / 2, 0, 0);
		}

		g.fillRect(0, this.gameScreen.getHeight() - h, this.gameScreen.getWidth(), h);
		g.setColor(255, 255, 255);
		g.drawString("去看看", 0, this.gameScreen.getHeight() - h, 0);
		g.drawString("退出", this.gameScreen.getWidth() - GameScreen.font.stringWidth("退出"), this.gameScreen.getHeight() - h, 0);
		g.setColor(color);
	}

	void scrollStory() {
		--this.storyY;
		int h = GameScreen.font.getHeight();
		// When the last line passes above the 60-pixel band the text restarts from the bottom; 10
		// lines of 14 pixels wrap once storyY drops below -80.
		if (this.storyY < 60 - storyLines.length * h) {
			this.storyY = this.gameScreen.getHeight();
		}

	}

	/**
	 * Code -7 only pauses. The select keys pause and then ask the platform to open the story's
	 * URL, ignoring a failure.
	 */
	void handleStoryKey(int key) {
		switch (key) {
		case -7:
			try {
				this.gameScreen.pause();
			} catch (Exception e) {
			}
			break;
		case -6:
		case -5:
		case Canvas.KEY_NUM5:
			try {
				this.gameScreen.pause();
			} catch (Exception e) {
			}

			try {
				this.gameScreen.midlet.platformRequest(this.storyurl);
			} catch (ConnectionNotFoundException e) {
			}
			break;
		default:
			break;
		}
	}

}
