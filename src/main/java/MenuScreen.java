/*
 * Runs the game's front-end menus as a state machine over menuState (0 to 20). Each update() call
 * hands control to one handler, which reads the input flags in GameBase, changes menuState,
 * menuCursor and currentSprites, and raises draw flags; render() then repaints only the regions
 * whose flags are set and clears each flag after use. init() must run first: it reads layout
 * rectangles and text rows from two data files and works out screen positions. enter() then loads
 * images and picks the opening state from GameBase.stateCode, and unload() drops the images again.
 * Player progress lives in TSU.Player_Data and is written through GameBase.midlet.save_Data().
 * Several text rows are shared with live buffers, so editing a buffer changes what a screen shows.
 */
import javax.microedition.lcdui.Image;

/**
 * The front-end menu system.
 */
public final class MenuScreen extends GameBase {
	private static String menuPath = "/Data/Menue/";

	/**
	 * Indexed [carType][frame][row]; handleCarView and the career hub choose the frame from the
	 * system clock, so the car view animates without storing a frame counter.
	 */
	private static byte[][][][] carAnimFrames;
	/**
	 * Indexed [carType][frame 0..5][7 values]. render clips to width [0] and height [1] at x [4],
	 * y [5], and draws carImages[[6]] shifted back by [2], [3]. Frame 5 is the small header car,
	 * which init leaves unshifted.
	 */
	private static short[][][] carSlotRects;
	private static byte[][][] trackFrames;
	private static byte[][][] buttonFrames;
	private static byte[][][] optionFrames;
	private static byte[][][] selectFrames;
	private static byte[][][] screenFrames;
	private static byte[][][] upgradeFrames;
	private static byte[][][] dialogFrames;
	private static byte[][][] carModelFrames;
	/**
	 * Indexed by the level in Player_Data[17]: [1] is the band height, [2] and [3] are image
	 * offsets, and [4] picks the trackImages entry drawn in the track preview.
	 */
	private static short[][] upgradeBarRects;
	/**
	 * Same layout as upgradeBarRects, but [4] picks an enemyImages entry. It has six rows, so
	 * render reads it only while the level is below 6.
	 */
	private static short[][] dialogRects;

	private static byte[][] hintTexts;
	private static byte[][] priceTexts;
	private static byte[][] statTexts;
	/**
	 * Text rows render draws when needsRedraw is set, row i at slotYs[i]. Only slotCount rows have
	 * positions, so a row set with more than eight entries would run past slotYs.
	 */
	private static byte[][] currentSprites;

	private static Image[] trackImages;
	private static Image[] enemyImages;
	private static Image[] carImages;


	/**
	 * Despite the name, render passes these as the x positions of the twelve editable characters,
	 * all drawn on the y of slotYs[3].
	 */
	private static short[] rowYs;
	private static short[] panelRect;
	private static short[] topRect;
	private static short[] middleRect;
	private static short[] slotYs;
	private static short[] blueColor;
	private static short[] greenColor;
	private static short[] backgroundColor;
	private static short[] logoPos;
	private static byte[] messageLine1;
	private static byte[] messageLine2;
	/**
	 * Shared as screenFrames[9][5], so the records page shows whatever handleRecords copies in
	 * here.
	 */
	private static byte[] carStatsBuffer;
	/**
	 * The working copy edited in name entry. It is shared as screenFrames[4][1] and is written to
	 * Player_Data only when the class choice is confirmed.
	 */
	private static byte[] pendingCar;
	/**
	 * The copy actually drawn during name entry; it equals pendingCar except that the blinking
	 * character is replaced by 20.
	 */
	private static byte[] selectedCarData;

	private static Image backgroundImage;
	private static Image endImage;
	private static Image garageImage;
	private static Image logoImage;

	/**
	 * Milliseconds each car animation frame stays on screen.
	 */
	private static int animDelay;
	private static int menuState;
	/**
	 * Index of the bottom-bar label in dialogFrames[menuState]; checkInput keeps it within that
	 * row's length.
	 */
	private static int menuCursor;

	private static short tileHeight;
	private static short logoY;
	private static short row1Y;
	private static short row2Y;
	private static short column1X;
	private static short row3Y;
	private static short row4Y;
	private static short splitHeight;
	private static short messageY;
	private static short imageX;
	private static short topX;
	private static short slotStart;
	private static short panelWidth;
	private static short slotCount;
	private static short slotGap;
	private static short carTop;
	private static short centerX;
	private static short footerY;
	private static short footerX;
	private static short footerWidth;

	private static byte selectedIndex;
	private static byte trackIndex;
	private static byte carType;
	private static byte carColor;
	private static byte statIndex;
	private static byte statCount;

	/**
	 * Each draw flag below is raised by a handler and cleared by render after it paints the
	 * matching region, so a region is repainted once per request.
	 */
	private static boolean drawStats;
	private static boolean needsRedraw;
	private static boolean drawTopBar;
	private static boolean drawBackground;
	/**
	 * Tells the next call of the current state's handler to run its one-time setup instead of
	 * reading input.
	 */
	private static boolean stateEntered;
	private static boolean blinkFlag;
	private static boolean drawPanel;
	private static boolean drawHeader;
	private static boolean drawCarImage;
	private static boolean drawFooter;
	private static boolean drawSlots;
	private static boolean drawCarSlot;
	private static boolean drawPriceRow;
	private static boolean drawStatRow;
	private static boolean drawEndScreen;
	/**
	 * Makes render return at once for exactly one call.
	 */
	private static boolean skipFrame;
	private static boolean drawTrackRow;
	private static boolean drawGarageImage;
	private static boolean messagePending;
	private static boolean drawFinalFrame;


	/**
	 * Must run once before enter(): it sizes and fills every data array and derives the layout
	 * positions, all of them from fixed numbers and the font heights in GameBase.
	 */
	public static final void init() {
		slotStart = 47;
		topX = 50;
		panelWidth = 84;
		slotCount = 8;
		slotGap = 4;
		// Horizontal centre of the text panel, 47 + 84 / 2 = 89, and the anchor for centred text
		// and images.
		imageX = (short) (slotStart + panelWidth / 2);
		// Height of the bottom bar: one large-font line plus two pixels.
		splitHeight = (short) (GameBase.fontRows[GameBase.largeFontIndex] + 2);
		messageY = (short) (1 + GameBase.fontRows[GameBase.largeFontIndex]);
		// Only element [3], the y where the bottom bar starts, is read in render.
		panelRect = new short[] { (short) GameBase.screenWidth, splitHeight, 0, (short) (GameBase.screenHeight - splitHeight) };

		statCount = 12;
		column1X = 70;
		row3Y = 12;
		row4Y = 23;
		footerX = 1;
		footerWidth = 2;
		centerX = (short) GameBase.centerX;
		carTop = 24;

		carSlotRects = new short[][][] {
				{ new short[7], new short[7], new short[7], new short[7], new short[7], new short[7] },
				{ new short[7], new short[7], new short[7], new short[7], new short[7], new short[7] } };
		upgradeBarRects = new short[][] { new short[5], new short[5], new short[5], new short[5], new short[5], new short[5], new short[5] };
		dialogRects = new short[][] { new short[5], new short[5], new short[5], new short[5], new short[5], new short[5] };

		// If the resource can't be read, the error is dropped and the arrays keep their zero
		// contents.
		try {
			TSU.openResource(GameBase.midlet, "" + menuPath + "men_dat_S65.dat");
			TSU.readShorts(carSlotRects);
			TSU.readShorts(upgradeBarRects);
			TSU.readShorts(dialogRects);
			TSU.closeResource();
		} catch (Throwable _ex) {
		}

		// footerY becomes the lowest bottom edge, y + height, over frames 0 to 4 and is measured
		// before the y shift below. render uses it as the height of the band it clears from
		// carTop.
		footerY = 0;
		for (int i = 0; i < carSlotRects.length; i++) {
			// The bound length - 1 skips frame 5, the header car, which keeps the raw position
			// read from the file.
			for (int j = 0; j < carSlotRects[i].length - 1; j++) {
				if (footerY < carSlotRects[i][j][1] + carSlotRects[i][j][5]) {
					footerY = (short) (carSlotRects[i][j][1] + carSlotRects[i][j][5]);
				}

				// Centres each frame horizontally; for example, a frame 60 wide with centerX 88
				// gets x 58.
				carSlotRects[i][j][4] = (short) (centerX - carSlotRects[i][j][0] / 2);
				carSlotRects[i][j][5] = (short) (carTop + carSlotRects[i][j][5]);
			}
		}

		// Every array below is sized here and then handed to TSU.readBytes in the same order as listed.
		carAnimFrames = new byte[][][][] {
				{
						{ new byte[1], new byte[1], new byte[1], new byte[8], new byte[8], new byte[6] },
						{ new byte[1], new byte[1], new byte[1], new byte[8], new byte[7], new byte[12] },
						{ new byte[1], new byte[1], new byte[1], new byte[8], new byte[6], new byte[11] }
				},
				{
						{ new byte[1], new byte[1], new byte[1], new byte[8], new byte[7], new byte[12] },
						{ new byte[1], new byte[1], new byte[1], new byte[8], new byte[6], new byte[11] },
						{ new byte[1], new byte[1], new byte[1], new byte[8], new byte[10], new byte[9] }
				} };

		// These rows come from the text resource in the order of the reads below, so adding or
		// moving an array means changing the reads as well.
		selectFrames = new byte[][][] {
				{
						new byte[11], new byte[11], new byte[11], new byte[11], new byte[7], new byte[11] },

				{ new byte[4], new byte[9], new byte[10], new byte[13], new byte[15], new byte[13] },
				{ new byte[12], new byte[7], new byte[5], new byte[6], new byte[4] },
				{ new byte[10], new byte[6], new byte[3], new byte[5], new byte[10], new byte[7] },
				{ new byte[5], new byte[11], new byte[6], new byte[11], new byte[6], new byte[11] },
				{ new byte[6], new byte[10], new byte[8], new byte[13], new byte[15], new byte[13] },
				{ new byte[13], new byte[12], new byte[9], new byte[8], new byte[10], new byte[10] }
		};

		optionFrames = new byte[][][] {
				{ new byte[1], new byte[1], new byte[1], new byte[9], new byte[7], new byte[12], new byte[10],
						new byte[7] },
				{ new byte[1], new byte[1], new byte[1], new byte[3], new byte[12], new byte[14], new byte[8],
						new byte[7] },
				{ new byte[1], new byte[1], new byte[1], new byte[8], new byte[12], new byte[11], new byte[9],
						new byte[7] },
				{ new byte[1], new byte[1], new byte[1], new byte[11], new byte[7], new byte[7], new byte[7] },
				{ new byte[1], new byte[1], new byte[1], new byte[7], new byte[9], new byte[5], new byte[4],
						new byte[9] },
				{ new byte[1], new byte[1], new byte[1], new byte[3], new byte[2], new byte[9] },
				{ new byte[1], new byte[1], new byte[7], new byte[16], new byte[10], new byte[6], new byte[17] } };

		buttonFrames = new byte[][][] {
				{ new byte[9], new byte[8], new byte[9], new byte[9], new byte[5], new byte[10] },
				{ new byte[10], new byte[9], new byte[11], new byte[12], new byte[4] },
				{ new byte[9], new byte[8], new byte[15], new byte[16], new byte[7], new byte[12] },
				{ new byte[9], new byte[8], new byte[6], new byte[11], new byte[6], new byte[12], new byte[4] },
				{ new byte[4], new byte[13], new byte[8], new byte[10], new byte[6], new byte[10] },
				{ new byte[11], new byte[11], new byte[10], new byte[9], new byte[7], new byte[13] },
				{ new byte[7], new byte[14], new byte[8], new byte[10], new byte[12], new byte[8], new byte[9] },
				{ new byte[10], new byte[8], new byte[10], new byte[7], new byte[11], new byte[11] },
				{ new byte[1], new byte[11], new byte[12], new byte[7], new byte[12] }, { new byte[1] } };

		trackFrames = new byte[][][] { { new byte[1], new byte[11], new byte[8], new byte[10], new byte[6], new byte[11] },
				{ new byte[1], new byte[11], new byte[12], new byte[15], new byte[14] },
				{ new byte[6], new byte[10], new byte[8], new byte[13], new byte[9] },
				{ new byte[1], new byte[1], new byte[1], new byte[14], new byte[5], new byte[7] },
				{ new byte[11], new byte[14], new byte[8], new byte[9], new byte[12], new byte[11] },
				{ new byte[1], new byte[11], new byte[6], new byte[12], new byte[10], new byte[11] } };

		screenFrames = new byte[][][] { { new byte[11], new byte[11], new byte[10], new byte[10], new byte[12] },
				{ new byte[1], new byte[1], new byte[4], new byte[13] },
				{ new byte[7], new byte[9], new byte[8], new byte[15], new byte[11], new byte[13], new byte[10] },
				{ new byte[1], new byte[5] }, { new byte[1], new byte[1], new byte[9], new byte[9], new byte[8] },
				{ new byte[1], new byte[1], new byte[1], new byte[1], new byte[12] },
				{ new byte[1], new byte[7], new byte[5], new byte[9] },
				{ new byte[1], new byte[7], new byte[7], new byte[13] },
				{ new byte[5], new byte[11], new byte[4], new byte[10], new byte[11], new byte[10] },
				{ new byte[10], new byte[1], new byte[3], new byte[6], new byte[4], new byte[1] },
				{ new byte[1], new byte[1], new byte[1], new byte[1], new byte[11], new byte[9], new byte[1] },
				{ new byte[1], new byte[3], new byte[1], new byte[3], new byte[1], new byte[4] } };

		dialogFrames = new byte[][][] { { new byte[1], new byte[14], new byte[9], new byte[14], new byte[8], new byte[8] },
				{ new byte[1] },
				{ new byte[1] },
				{ new byte[10], new byte[7], new byte[12], new byte[8] },
				{ new byte[13], new byte[15], new byte[17], new byte[14], new byte[9], new byte[13], new byte[8] },
				{ new byte[7], new byte[6] },
				{ new byte[7], new byte[6] },
				{ new byte[8] },
				{ new byte[8] },
				{ new byte[10] },
				{ new byte[1], new byte[1], new byte[1], new byte[1], new byte[1] },
				{ new byte[8] },
				{ new byte[10], new byte[7], new byte[8] },
				{ new byte[9], new byte[8] },
				{ new byte[13], new byte[6] },
				{ new byte[7], new byte[6] },
				{ new byte[8] },
				{ new byte[5] },
				{ new byte[4] },
				{ new byte[8] },
				{ new byte[10], new byte[8] },
				{ new byte[16], } };

		hintTexts = new byte[][] { new byte[4], new byte[4], new byte[6], new byte[3], new byte[8] };

		priceTexts = new byte[][] { new byte[11], new byte[13], new byte[10], new byte[10], new byte[12],
				new byte[12], new byte[12] };

		statTexts = new byte[][] { new byte[9], new byte[7], new byte[10], new byte[9], new byte[10],
				new byte[8], new byte[11] };

		upgradeFrames = new byte[][][] { { new byte[1], new byte[1], new byte[1], new byte[1], new byte[1],
				new byte[1], new byte[6], new byte[6] }, { new byte[1], new byte[1], new byte[1], new byte[1],
				new byte[1], new byte[1], new byte[7], new byte[6] }, { new byte[1], new byte[1], new byte[1],
				new byte[1], new byte[1], new byte[1], new byte[6], new byte[6] }, { new byte[1], new byte[1],
				new byte[1], new byte[1], new byte[1], new byte[1], new byte[7], new byte[6] }, { new byte[1],
				new byte[1], new byte[1], new byte[1], new byte[1], new byte[1], new byte[6], new byte[6] }, { new byte[1],
				new byte[1], new byte[1], new byte[1], new byte[1], new byte[1], new byte[7], new byte[6] }, { new byte[1],
				new byte[1], new byte[1], new byte[1], new byte[1], new byte[1], new byte[6], new byte[6] } };

		carModelFrames = new byte[][][] { { new byte[14], new byte[14], new byte[16], new byte[9], new byte[17] },
				{ new byte[13], new byte[14], new byte[15], new byte[16], new byte[9] } };

		// As with the layout file, a failed read is dropped and any arrays not yet read stay
		// zero-filled.
		try {
			TSU.openResource(GameBase.midlet, "" + menuPath + "men_txt_S65_ENG.dat");
			TSU.readBytes(carAnimFrames);
			TSU.readBytes(selectFrames);
			TSU.readBytes(optionFrames);
			TSU.readBytes(buttonFrames);
			TSU.readBytes(trackFrames);
			TSU.readBytes(screenFrames);
			TSU.readBytes(dialogFrames);
			TSU.readBytes(hintTexts);
			TSU.readBytes(priceTexts);
			TSU.readBytes(statTexts);
			TSU.readBytes(upgradeFrames);
			TSU.readBytes(carModelFrames);
			TSU.closeResource();
		} catch (Throwable _ex) {
		}

		// The sizes must cover the largest index kept in the rect tables: carSlotRects[..][6],
		// dialogRects[..][4] and upgradeBarRects[..][4].
		carImages = new Image[2];
		enemyImages = new Image[3];
		trackImages = new Image[4];
		slotYs = new short[slotCount];

		// Rows start at y 50 and step by the small font height plus slotGap. With a 10-pixel font
		// this gives 50, 64, 78 and so on, up to 148 for row 7.
		for (GameBase.loopIndex = 0, GameBase.scratch = topX; GameBase.loopIndex < slotCount; GameBase.scratch += (short) (GameBase.fontRows[GameBase.smallFontIndex]
				+ slotGap)) {
			slotYs[GameBase.loopIndex] = (short) GameBase.scratch;
			GameBase.loopIndex++;
		}

		// topRect runs from one font line above the first row to the last row, so clearing it
		// wipes every text row; with a 10-pixel font it is y 40, height 108.
		GameBase.temp = topX - GameBase.fontRows[GameBase.smallFontIndex];
		topRect = new short[] { slotStart, (short) GameBase.temp, panelWidth,
				(short) (slotYs[slotCount - 1] - GameBase.temp) };
		GameBase.temp = row3Y - GameBase.fontRows[GameBase.smallFontIndex];
		// The header area right of column 70, which render clears before drawing the stats and the
		// class text.
		middleRect = new short[] { column1X, (short) GameBase.temp,
				(short) (GameBase.screenWidth - column1X), row4Y };
		backgroundColor = new short[] { 198, 223, 222 };
		blueColor = new short[] { 144, 162, 184 };
		greenColor = new short[] { 219, 226, 249 };
		logoPos = new short[] { 0, 78 };
		rowYs = new short[statCount];

		// Integer spacing 84 / 13 = 6, so the twelve character positions are x 53, 59, up to 119.
		GameBase.temp = panelWidth / (statCount + 1);

		for (GameBase.loopIndex = 0, GameBase.scratch = slotStart + GameBase.temp; GameBase.loopIndex < statCount; GameBase.scratch += GameBase.temp) {
			rowYs[GameBase.loopIndex] = (short) GameBase.scratch;
			GameBase.loopIndex++;
		}

		carStatsBuffer = new byte[statCount];
		GameBase.currentStats = new byte[statCount];
		pendingCar = new byte[statCount];
		selectedCarData = new byte[statCount];
		animDelay = 1300;
		row1Y = 24;
		row2Y = 44;
		// y at which render draws the garage picture, one font line above row 6.
		logoY = (short) (slotYs[6] - GameBase.fontRows[GameBase.smallFontIndex]);
		GameBase.screenDone = false;
		GameBase.skipPaint = true;
		// Rebuilds the first main-menu label as 16 bytes: fixed bytes at 0, 1, 14 and 15, and
		// twelve bytes in between that drawGarage fills from currentStats.
		dialogFrames[0][0] = null;
		dialogFrames[0][0] = new byte[4 + statCount];
		dialogFrames[0][0][0] = 17;
		dialogFrames[0][0][statCount + 3] = 16;
		dialogFrames[0][0][statCount + 2] = 21;
		dialogFrames[0][0][1] = 21;
		// These rows are shared with live buffers after the file reads, so later edits to the
		// buffers show on screen, and the file contents for these rows are discarded.
		screenFrames[4][1] = pendingCar;
		screenFrames[11][0] = screenFrames[10][6] = screenFrames[5][3] = GameBase.currentStats;
		screenFrames[9][5] = carStatsBuffer;
	}

	/**
	 * Keeps the image arrays themselves, so a later enter() can refill them.
	 */
	public static final void unload() {
		endImage = null;
		garageImage = null;
		logoImage = null;
		backgroundImage = null;
		GameBase.releaseImages(carImages);
		GameBase.releaseImages(enemyImages);
		GameBase.releaseImages(trackImages);
		System.gc();
	}

	/**
	 * Builds the header data first, then loads every image, with input and painting held off until
	 * the opening state is chosen.
	 */
	public static final void enter() {
		GameBase.loadFontPalette(GameBase.midlet, GameBase.smallFontIndex, GameBase.smallFontPalette);
		GameBase.loadFontPalette(GameBase.midlet, GameBase.largeFontIndex, GameBase.largeFontPalette);
		GameBase.clearInput();
		drawMessage();
		drawGarage();
		backgroundImage = GameBase.loadImage(menuPath + "BG.png");
		tileHeight = (short) backgroundImage.getHeight();
		logoImage = GameBase.loadImage(menuPath + "sally.png");
		loadGarageImage();

		for (GameBase.loopIndex = 0; GameBase.loopIndex < enemyImages.length; GameBase.loopIndex++) {
			enemyImages[GameBase.loopIndex] = GameBase.loadImage(menuPath + "gegner_" + GameBase.loopIndex + ".png");
		}

		for (GameBase.loopIndex = 0; GameBase.loopIndex < trackImages.length; GameBase.loopIndex++) {
			trackImages[GameBase.loopIndex] = GameBase.loadImage(menuPath + "TRACK_" + GameBase.loopIndex + ".png");
		}

		GameBase.splashEndTime = 0L;
		menuCursor = 0;
		GameBase.inputLocked = true;
		drawBackground = true;
		GameBase.skipPaint = true;
		stateEntered = true;
		drawTopBar = false;
		drawTrackRow = false;
		drawEndScreen = false;
		GameBase.screenDone = false;
		drawPanel = false;
		drawHeader = false;
		drawCarImage = false;
		drawFooter = false;
		drawCarSlot = false;
		drawSlots = false;
		drawPriceRow = false;
		drawStatRow = false;
		SoundPlayer.loadSounds(GameBase.midlet, new int[] { 0 }, new int[] { 1 });

		// stateCode decides which menu state opens when the menu is entered again.
		switch (GameBase.stateCode) {
			case -2:
				menuState = 0;
				return;
			case -1:
				menuState = 4;
				stateEntered = true;
				currentSprites = screenFrames[5];
				break;
			case 0:
				// Below the final level a won race goes to state 15, with the record check done
				// here and the cursor set to 1. At the final level the ending sequence starts at
				// state 17.
				if (TSU.Player_Data[17] < 6) {
					menuState = 15;
					if (saveIfHighScore()) {
						currentSprites = buttonFrames[4];
					} else {
						currentSprites = buttonFrames[5];
					}
					menuCursor = 1;
				} else {
					endImage = GameBase.loadImage(menuPath + "end.png");
					menuState = 17;
					currentSprites = buttonFrames[7];
				}
				break;
			case 1:
				menuState = 14;
				if (TSU.Player_Data[17] < 6) {
					currentSprites = buttonFrames[0];
				} else {
					currentSprites = buttonFrames[6];
				}
				break;
			case 2:
				menuState = 14;
				currentSprites = buttonFrames[1];
				break;
			case 3:
				menuState = 14;
				currentSprites = buttonFrames[2];
				break;
			case 4:
				menuState = 14;
				currentSprites = buttonFrames[3];
				break;
			default:
				break;
		}

		needsRedraw = true;
		drawPanel = true;
		GameBase.inputLocked = false;
		GameBase.skipPaint = false;
		skipFrame = false;
		stateEntered = false;
	}

	public final void update() {
		// Resets the frame time to now on every call, so a delay from setFrameDelay only holds if
		// a handler sets it during this call.
		GameBase.splashEndTime = System.currentTimeMillis();
		switch (menuState) {
			case 0:
				handleMainMenu();
				break;

			case 1:
				handleExit();
				break;

			case 2:
				handleNameEntry();
				break;

			case 3:
				handleClassChoice();
				break;

			case 4:
				handleCareerHub();
				break;

			case 5:
				handleReset();
				break;

			case 6:
				handleSound();
				break;

			case 7:
				handleInfo();
				break;

			case 8:
				handleHelp();
				break;

			case 9:
				handleRecords();
				break;

			case 10:
				handleColour();
				break;

			case 11:
				handleCarView();
				break;

			case 12:
				handleNextRace();
				break;

			case 13:
				handleBriefing();
				break;

			case 14:
				handleRaceLost();
				break;

			case 15:
				handleRaceWon();
				break;

			case 16:
				handleLevelUp();
				break;

			case 17:
				handleEndingFirstText();
				break;

			case 18:
				handleEndingSecondText();
				break;

			case 19:
				handleEndPicture();
				break;

			case 20:
				handleTrackPreview();
				break;
		}
		// Runs after every handler, so setup done in a handler is painted in the same update.
		render();
	}

	/**
	 * Returns true and saves when the time in GameBase.frameData[0..3][0] beats the stored record
	 * for the current class and level.
	 */
	private static boolean saveIfHighScore() {
		boolean found = false;
		// Each class owns 126 bytes and each level 18 bytes, starting at 23; the four time bytes
		// sit 14 bytes into a level record. For class 1 at level 2 the time starts at 126 + 36 +
		// 37 = 199.
		GameBase.temp = (126 * TSU.Player_Data[2]) + (TSU.Player_Data[17] * 18) + 23 + 14;
		for (GameBase.loopIndex = 0; GameBase.loopIndex < 4; GameBase.loopIndex++) {
			// The entries are compared in order, most significant first, and the first one that
			// differs decides: smaller is a new record. Setting loopIndex to 10 ends the scan there.
			if (GameBase.frameData[GameBase.loopIndex][0] < TSU.Player_Data[GameBase.temp + GameBase.loopIndex]) {
				found = true;
				GameBase.loopIndex = 10;
			} else if (GameBase.frameData[GameBase.loopIndex][0] > TSU.Player_Data[GameBase.temp + GameBase.loopIndex]) {
				GameBase.loopIndex = 10;
			}

		}

		// If all four bytes are equal, found stays false, so a tie leaves the record unchanged.
		if (found) {
			for (GameBase.loopIndex = 0; GameBase.loopIndex < 4; GameBase.loopIndex++) {
				TSU.Player_Data[GameBase.temp + GameBase.loopIndex] = GameBase.frameData[GameBase.loopIndex][0];
			}

			// Moves back to the start of the level record, where the twelve character bytes are
			// stored alongside the time.
			GameBase.temp -= 14;
			for (GameBase.loopIndex = 0; GameBase.loopIndex < statCount; GameBase.loopIndex++) {
				TSU.Player_Data[GameBase.temp + GameBase.loopIndex] = GameBase.currentStats[GameBase.loopIndex];
			}

			GameBase.midlet.save_Data();
		}

		return found;
	}

	/**
	 * Copies Player_Data[3..14] into currentStats and into bytes 2..13 of the first main-menu
	 * label, keeping both in step with the saved data.
	 */
	private static void drawGarage() {
		for (GameBase.loopIndex = 0; GameBase.loopIndex < statCount; GameBase.loopIndex++) {
			GameBase.currentStats[GameBase.loopIndex] = TSU.Player_Data[3 + GameBase.loopIndex];
		}

		for (int i = 0; i < statCount; i++) {
			dialogFrames[0][0][2 + i] = GameBase.currentStats[i];
		}
	}

	/**
	 * Loads both car images for the saved car type (Player_Data[15]) and colour (Player_Data[16]);
	 * each image is built from two data parts and a palette file.
	 */
	private static void drawMessage() {
		carType = TSU.Player_Data[15];
		carColor = TSU.Player_Data[16];
		// The old images are released and collected before loading, so the old and new sets are
		// not both held in memory.
		GameBase.releaseImages(carImages);
		System.gc();
		for (int i = 0; i < carImages.length; i++) {
			try {
				carImages[i] = GameBase.loadImageFromResource(GameBase.midlet, menuPath + "MC" + carType + "_" + i + "_0.dat",
						menuPath + "MC" + carType + "_" + carColor + ".pal", menuPath + "MC" + carType + "_" + i + "_1.dat");
			} catch (Throwable _ex) {
				// A load failure puts the shared blank image in place, so render never draws a
				// null image.
				carImages[i] = GameBase.blankImage;
				System.out.println("im_Menue_Car = im_PUNKT;");
			}
		}

	}

	/**
	 * Chooses the garage picture from the level: levels 0 to 5 map to set level / 3 and palette
	 * level % 3, and level 6 maps to set 2 with palette 0. For example, level 4 loads MGC_1_0.dat
	 * with MGC_1_1.pal.
	 */
	private static void loadGarageImage() {
		garageImage = null;
		System.gc();

		try {
			// For a level outside 0 to 6, index and subIndex keep their old values from whatever
			// set them last.
			switch (TSU.Player_Data[17]) {
				case 0:
					GameBase.index = 0;
					GameBase.subIndex = 0;
					break;

				case 1:
					GameBase.index = 0;
					GameBase.subIndex = 1;
					break;

				case 2:
					GameBase.index = 0;
					GameBase.subIndex = 2;
					break;

				case 3:
					GameBase.index = 1;
					GameBase.subIndex = 0;
					break;

				case 4:
					GameBase.index = 1;
					GameBase.subIndex = 1;
					break;

				case 5:
					GameBase.index = 1;
					GameBase.subIndex = 2;
					break;

				case 6:
					GameBase.index = 2;
					GameBase.subIndex = 0;
			}

			garageImage = GameBase.loadImageFromResource(GameBase.midlet, menuPath + "MGC_" + GameBase.index + "_0.dat",
					menuPath + "MGC_" + GameBase.index + "_" + GameBase.subIndex + ".pal", menuPath + "MGC_" + GameBase.index + "_1.dat");
		} catch (Throwable _ex) {
			garageImage = GameBase.blankImage;
		}
	}

	/**
	 * Replaces the bottom-bar label with two strings for the next render only; render clears
	 * messagePending after drawing them.
	 */
	private static void setMessage(byte[] line1, byte[] line2) {
		messageLine1 = line1;
		messageLine2 = line2;
		messagePending = true;
	}

	private static void requestFinalFrame() {
		drawFinalFrame = true;
	}

	/**
	 * The cursor range is the number of dialog entries for the current state. On fire this returns
	 * true without clearing it, so each caller clears GameBase.keyFire. Idle calls sleep 10 ms.
	 */
	private static boolean checkInput() {
		if (GameBase.dirX != 0) {
			// For example, state 0's row has six labels, so the cursor stays within 0 to 5. Any
			// move cancels a pending frame delay and clears all input.
			menuCursor = GameBase.addWithinRange(menuCursor, GameBase.dirX, 0, dialogFrames[menuState].length - 1);
			setFrameDelay(0);
			GameBase.clearInput();
			return false;
		}

		if (GameBase.keyFire) {
			playSelectSound();
			return true;
		}

		TSU.delayMilliSekunden(10L);
		return false;
	}

	private static void playSelectSound() {
		// Player_Data[1] is the sound switch that handleSound sets to 1 or 0.
		if (TSU.Player_Data[1] == 0) {
			return;
		}

		SoundPlayer.playSound(0);
	}

	/**
	 * Raises both the quit request and the end-of-screen flag, and sets a 2-second frame delay.
	 */
	private static void handleExit() {
		setFrameDelay(2000);
		GameBase.quitRequested = true;
		GameBase.screenDone = true;
	}

	private void handleMainMenu() {
		// The first update in state 0 shows the main menu rows and unlocks input and painting,
		// which enter() and handleEndPicture leave locked.
		if (stateEntered) {
			currentSprites = screenFrames[0];
			needsRedraw = true;
			drawHeader = true;
			stateEntered = false;
			GameBase.inputLocked = false;
			GameBase.skipPaint = false;
			return;
		}

		if (checkInput()) {
			needsRedraw = true;
			// Cursor 0 opens the career hub, 1 name entry, 2 sound, 3 reset, 4 the info page, and
			// 5 exit.
			switch (menuCursor) {
				case 0:
					menuState = 4;
					stateEntered = true;
					// This frame's paint is dropped; handleCareerHub sets up its screen on the next
					// update.
					skipFrame = true;
					break;

				case 1:
					stateEntered = true;
					currentSprites = screenFrames[2];
					menuState = 2;
					break;

				// States without a setup step are entered directly, with their row assigned here,
				// so stateEntered is not set for them.
				case 2:
					menuState = 6;
					currentSprites = screenFrames[7];
					break;

				case 3:
					menuState = 5;
					currentSprites = screenFrames[6];
					setFrameDelay(1000);
					break;

				case 4:
					menuState = 7;
					currentSprites = screenFrames[8];
					break;

				case 5:
					menuState = 1;
					currentSprites = screenFrames[1];
					break;
			}

			menuCursor = 0;
			GameBase.keyFire = false;
		}
	}

	/**
	 * Repaints the character row and the two hints on every call, so the blinking is visible.
	 */
	private static void handleNameEntry() {
		messagePending = true;
		drawStats = true;
		needsRedraw = true;

		if (stateEntered) {
			setMessage(hintTexts[0], hintTexts[1]);
			statIndex = 0;
			// Both buffers start from the saved characters, so leaving with # drops every edit.
			for (GameBase.loopIndex = 0; GameBase.loopIndex < statCount; GameBase.loopIndex++) {
				selectedCarData[GameBase.loopIndex] = pendingCar[GameBase.loopIndex] = GameBase.currentStats[GameBase.loopIndex];
			}

			currentSprites = screenFrames[3];
			stateEntered = false;
			blinkFlag = false;
			return;
		}

		blinkFlag = !blinkFlag;
		// Left and right move between the twelve positions; up and down step the character value,
		// clamped to 21..47.
		if (GameBase.dirX != 0) {
			statIndex = (byte) GameBase.addWithinRange(statIndex, GameBase.dirX, 0, statCount - 1);
			blinkFlag = true;
			GameBase.dirX = 0;
			setFrameDelay(250);
		} else if (GameBase.dirY != 0) {
			pendingCar[statIndex] = (byte) GameBase.addWithinRange(pendingCar[statIndex], GameBase.dirY, 21, 47);
			blinkFlag = false;
			GameBase.dirY = 0;
			setFrameDelay(250);
		} else if (GameBase.keyHash) {
			playSelectSound();
			menuCursor = 0;
			menuState = 0;
			currentSprites = screenFrames[0];
			messagePending = false;
			drawStats = false;
			GameBase.keyHash = false;
			setFrameDelay(80);
			return;
		} else if (GameBase.keyStar) {
			playSelectSound();
			menuCursor = 0;
			menuState = 3;
			currentSprites = screenFrames[4];
			messagePending = false;
			drawStats = false;
			GameBase.keyStar = false;
			setFrameDelay(80);
			return;
		}

		// Every call that stays in this state ends here and rebuilds the drawn copy from
		// pendingCar.
		setFrameDelay(350);
		for (GameBase.loopIndex = 0; GameBase.loopIndex < statCount; GameBase.loopIndex++) {
			selectedCarData[GameBase.loopIndex] = pendingCar[GameBase.loopIndex];
		}

		// blank out the selected digit while blinking
		if (blinkFlag) {
			selectedCarData[statIndex] = 20;
		}
	}

	/**
	 * State 3 has four labels: cursor 3 goes back to name entry with the edits kept, and cursors 0
	 * to 2 choose the class and start a new career.
	 */
	public final void handleClassChoice() {
		if (checkInput()) {
			GameBase.keyFire = false;
			switch (menuCursor) {
				case 3:
					menuState = 2;
					currentSprites = screenFrames[3];
					setMessage(hintTexts[0], hintTexts[1]);
					drawStats = true;
					needsRedraw = true;
					return;

				default:
					// Commits the chosen class and the edited characters into Player_Data[3..14]
					// and currentStats, using loopIndex for the storage index and scratch for the
					// buffer index.
					TSU.Player_Data[2] = (byte) menuCursor;
					GameBase.loopIndex = 3;

					for (GameBase.scratch = 0; GameBase.scratch < statCount; GameBase.loopIndex++) {
						TSU.Player_Data[GameBase.loopIndex] = GameBase.currentStats[GameBase.scratch] = pendingCar[GameBase.scratch];
						GameBase.scratch++;
					}

					// Clears Player_Data[15..22], so the career restarts at car type 0, colour 0
					// and level 0.
					for (GameBase.loopIndex = 15; GameBase.loopIndex < 23; GameBase.loopIndex++) {
						TSU.Player_Data[GameBase.loopIndex] = 0;
					}

					GameBase.midlet.save_Data();
					menuState = 4;
					stateEntered = true;
					// Refreshes the header stats and reloads car images for the reset car type and the
					// garage picture for the reset level.
					drawGarage();
					drawMessage();
					loadGarageImage();
					break;
			}
		}
	}

	/**
	 * The hub's seven labels lead to the next race, car view, colour, records, help, the main menu
	 * and exit, in cursor order 0 to 6.
	 */
	public final void handleCareerHub() {
		if (stateEntered) {
			currentSprites = screenFrames[5];
			menuCursor = 0;
			stateEntered = false;
			GameBase.skipPaint = false;
			drawPanel = true;
			needsRedraw = true;
			return;
		}

		if (checkInput()) {
			GameBase.keyFire = false;
			needsRedraw = true;
			switch (menuCursor) {
				case 0:
					menuState = 12;
					stateEntered = true;
					// Called directly so the next-race screen is set up in this same update
					// instead of the next one.
					handleNextRace();
					break;

				case 1:
					menuState = 11;
					// With three frames the cycle is 3 × 1300 = 3900 ms; a time of 2800 ms into
					// the cycle gives frame 2.
					GameBase.temp = carAnimFrames[carType].length * animDelay;
					GameBase.index = (int) ((System.currentTimeMillis() % GameBase.temp) / animDelay);
					currentSprites = carAnimFrames[carType][GameBase.index];
					drawSlots = true;
					needsRedraw = true;
					menuCursor = 0;
					return;

				case 2:
					menuState = 10;
					needsRedraw = true;
					// The cursor starts on the saved colour, so the bar label names the current
					// colour.
					menuCursor = TSU.Player_Data[16];
					currentSprites = screenFrames[10];
					// Swapping in this row makes state 10's cursor range follow the car's model
					// entries; handleColour clamps the colour to 0 to 4.
					dialogFrames[10] = carModelFrames[TSU.Player_Data[15]];
					drawSlots = true;
					drawCarImage = true;
					return;

				case 3:
					menuState = 9;
					stateEntered = true;
					selectedIndex = 0;
					needsRedraw = false;
					menuCursor = 0;
					currentSprites = screenFrames[9];
					return;

				case 4:
					menuState = 8;
					trackIndex = 0;
					currentSprites = selectFrames[0];
					needsRedraw = true;
					break;

				case 5:
					menuState = 0;
					menuCursor = 0;
					needsRedraw = false;
					stateEntered = true;
					return;

				case 6:
					menuState = 1;
					currentSprites = screenFrames[1];
					break;
			}

			menuCursor = 0;
		}
	}

	/**
	 * Cursor 0 clears the saved data; either answer returns to the main menu and reloads the
	 * header, car images and garage picture from Player_Data.
	 */
	public final void handleReset() {
		if (checkInput()) {
			if (menuCursor == 0) {
				GameBase.midlet.reset_Data();
			}
			menuState = 0;
			menuCursor = 0;
			drawGarage();
			drawMessage();
			loadGarageImage();
			stateEntered = true;
			GameBase.keyFire = false;
		}
	}

	/**
	 * Cursor 0 turns sound on and any other cursor turns it off; the choice is saved at once.
	 */
	public final void handleSound() {
		if (checkInput()) {
			needsRedraw = true;
			if (menuCursor == 0) {
				TSU.Player_Data[1] = 1;
			} else {
				TSU.Player_Data[1] = 0;
			}
			GameBase.midlet.save_Data();
			menuState = 0;
			menuCursor = 0;
			currentSprites = screenFrames[0];
			GameBase.keyFire = false;
		}
	}

	/**
	 * Any fire press returns to the main menu; there is no cursor in this state.
	 */
	public static final void handleInfo() {
		if (GameBase.keyFire) {
			playSelectSound();
			stateEntered = true;
			menuState = 0;
			GameBase.keyFire = false;
		}
	}

	/**
	 * Left and right page through the seven selectFrames pages, using trackIndex as the page
	 * number; fire returns to the hub.
	 */
	private static void handleHelp() {
		if (GameBase.dirX != 0) {
			trackIndex = (byte) GameBase.addWithinRange(trackIndex, GameBase.dirX, 0, selectFrames.length - 1);
			currentSprites = selectFrames[trackIndex];
			needsRedraw = true;
			GameBase.dirX = 0;
			return;
		}

		if (GameBase.keyFire) {
			playSelectSound();
			menuCursor = 0;
			menuState = 4;
			stateEntered = true;
			GameBase.keyFire = false;
		}
	}

	/**
	 * Builds the record page for level selectedIndex and the saved class, using the same offsets
	 * as saveIfHighScore: start 126 × class + 18 × level + 23, with the time at +14 to +17.
	 */
	private static void handleRecords() {
		if (stateEntered) {
			screenFrames[9][1] = priceTexts[selectedIndex];
			GameBase.temp = (126 * TSU.Player_Data[2]) + (selectedIndex * 18) + 23;
			// The four time bytes go into positions 0, 2, 3 and 5 of the row; positions 1 and 4
			// keep the bytes read from the file.
			screenFrames[9][3][0] = TSU.Player_Data[GameBase.temp + 14];
			screenFrames[9][3][2] = TSU.Player_Data[GameBase.temp + 15];
			screenFrames[9][3][3] = TSU.Player_Data[GameBase.temp + 16];
			screenFrames[9][3][5] = TSU.Player_Data[GameBase.temp + 17];
			for (GameBase.loopIndex = 0; GameBase.loopIndex < statCount; GameBase.loopIndex++) {
				carStatsBuffer[GameBase.loopIndex] = TSU.Player_Data[GameBase.temp + GameBase.loopIndex];
			}
			needsRedraw = true;
			stateEntered = false;
			return;
		}
		if (GameBase.dirX != 0) {
			// The upper bound priceTexts.length - 2 gives levels 0 to 5. Setting stateEntered
			// makes the next call rebuild the page for the new level.
			selectedIndex = (byte) GameBase.addWithinRange(selectedIndex, GameBase.dirX, 0, priceTexts.length - 2);
			stateEntered = true;
			GameBase.dirX = 0;
			return;
		}

		if (GameBase.keyFire) {
			playSelectSound();
			menuCursor = 0;
			menuState = 4;
			stateEntered = true;
			GameBase.keyFire = false;
		}

		return;
	}

	/**
	 * Left and right change the colour within 0..4 straight in Player_Data[16] and reload the car
	 * images with the new palette. Fire saves it and returns to the hub.
	 */
	public final void handleColour() {
		if (GameBase.dirX != 0) {
			menuCursor = TSU.Player_Data[16] = (byte) GameBase.addWithinRange(TSU.Player_Data[16], GameBase.dirX, 0, 4);
			drawSlots = true;
			drawCarImage = true;
			drawMessage();
			GameBase.dirX = 0;
		} else {
			if (GameBase.keyFire) {
				playSelectSound();
				GameBase.midlet.save_Data();
				menuState = 4;
				stateEntered = true;
				drawCarSlot = true;
				handleCareerHub();
				GameBase.keyFire = false;
				return;
			}
			// Requests the car band again on idle calls, so the car animation keeps running while
			// the colour is chosen.
			drawSlots = true;
			return;
		}

		return;
	}

	/**
	 * Picks the animation frame from the clock on every call, in the same way as the hub, and
	 * returns to the hub on fire.
	 */
	public final void handleCarView() {
		GameBase.temp = carAnimFrames[carType].length * animDelay;
		GameBase.index = (int) ((System.currentTimeMillis() % GameBase.temp) / animDelay);
		currentSprites = carAnimFrames[carType][GameBase.index];
		drawSlots = true;
		needsRedraw = true;
		if (GameBase.keyFire) {
			playSelectSound();
			GameBase.midlet.save_Data();
			menuState = 4;
			drawSlots = false;
			drawCarSlot = true;
			stateEntered = true;
			handleCareerHub();
			GameBase.keyFire = false;
		}
	}

	/**
	 * The setup step puts the level's texts from statTexts and priceTexts into rows 2 and 4 of the
	 * next-race screen and draws the garage picture.
	 */
	public final void handleNextRace() {
		if (stateEntered) {
			drawStatRow = true;
			needsRedraw = true;
			drawGarageImage = true;
			currentSprites = screenFrames[11];
			screenFrames[11][2] = statTexts[TSU.Player_Data[17]];
			screenFrames[11][4] = priceTexts[TSU.Player_Data[17]];
			stateEntered = false;
			return;
		}

		if (checkInput()) {
			GameBase.keyFire = false;
			// Cursor 2 goes back to the career hub, 1 opens the track preview (state 20), and
			// anything else opens the briefing (state 13).
			if (menuCursor == 2) {
				menuState = 4;
				drawTopBar = true;
				drawStatRow = true;
				stateEntered = true;
				handleCareerHub();
				return;
			}

			if (menuCursor == 1) {
				menuCursor = 0;
				menuState = 20;
				needsRedraw = true;
				drawTrackRow = true;
				drawStatRow = true;
				stateEntered = true;
				// Row 5 of the preview is replaced by the level's price text before the preview is
				// drawn.
				currentSprites = upgradeFrames[TSU.Player_Data[17]];
				upgradeFrames[TSU.Player_Data[17]][5] = priceTexts[TSU.Player_Data[17]];
				return;
			}

			menuState = 13;
			needsRedraw = true;
			drawPriceRow = true;
			drawStatRow = true;
			currentSprites = optionFrames[TSU.Player_Data[17]];
			return;
		}
	}

	/**
	 * Cursor 0 leaves the menu to race; any other cursor goes back to the next-race screen.
	 */
	public final void handleBriefing() {
		if (checkInput()) {
			GameBase.keyFire = false;
			if (menuCursor > 0) {
				menuState = 12;
				stateEntered = true;
				drawStatRow = true;
				menuCursor = 0;
				handleNextRace();
				return;
			}

			// Leaving with stateCode -1 makes the next enter open the career hub (state 4).
			GameBase.screenDone = true;
			setFrameDelay(0);
			requestFinalFrame();
			GameBase.stateCode = -1;
		}
	}

	/**
	 * Cursor 0 leaves the menu with stateCode -1; any other cursor returns to the hub.
	 */
	public final void handleRaceLost() {
		if (checkInput()) {
			GameBase.keyFire = false;
			if (menuCursor > 0) {
				menuState = 4;
				stateEntered = true;
				menuCursor = 0;
			} else {
				GameBase.screenDone = true;
				setFrameDelay(0);
				requestFinalFrame();
				GameBase.stateCode = -1;
			}
		}
	}

	/**
	 * Cursor 0 leaves the menu with stateCode -1. Any other cursor advances the level, shows the
	 * text for the level just won, and then waits in state 16.
	 */
	public final void handleRaceWon() {
		if (checkInput()) {
			GameBase.keyFire = false;
			if (menuCursor > 0) {
				currentSprites = trackFrames[TSU.Player_Data[17]];
				// Finishing level 3 switches to car type 1 with colour 0 and reloads its images
				// before the level goes up to 4.
				if (TSU.Player_Data[17] == 3) {
					TSU.Player_Data[15] = 1;
					TSU.Player_Data[16] = 0;
					drawMessage();
					drawSlots = true;
				}

				// The level is saved before the garage picture is reloaded, so loadGarageImage
				// sees the new level.
				TSU.Player_Data[17]++;
				GameBase.midlet.save_Data();
				menuState = 16;
				menuCursor = 0;
				loadGarageImage();
				needsRedraw = true;
			} else {
				setFrameDelay(0);

				requestFinalFrame();

				GameBase.screenDone = true;
				GameBase.stateCode = -1;
			}
		}
	}

	public final void handleLevelUp() {
		if (checkInput()) {
			GameBase.keyFire = false;
			menuState = 4;
			stateEntered = true;
			// Level 4 is the first level after the car change, so the header car is redrawn and
			// the select sound plays.
			if (TSU.Player_Data[17] == 4) {
				playSelectSound();
				drawSlots = false;
				drawCarSlot = true;
			}
			menuCursor = 0;
			handleCareerHub();
			return;
		}
		return;
	}

	/**
	 * State 17 shows the first ending text; any fire press moves on to the second text in state
	 * 18, with a one-second delay.
	 */
	public final void handleEndingFirstText() {
		if (checkInput()) {
			GameBase.keyFire = false;
			currentSprites = buttonFrames[8];
			menuState = 18;
			menuCursor = 0;
			needsRedraw = true;
			setFrameDelay(1000);
			return;
		}
		return;
	}

	public final void handleEndingSecondText() {
		if (checkInput()) {
			GameBase.keyFire = false;
			currentSprites = buttonFrames[9];
			// The garage picture is dropped and memory collected before the full-screen ending
			// picture is painted.
			garageImage = null;
			System.gc();
			needsRedraw = true;
			drawEndScreen = true;
			menuState = 19;
			menuCursor = 0;
			return;
		}
		return;
	}

	/**
	 * Restarts the career: level, colour and car type go to 0, Player_Data[18] to -1, and the
	 * images are reloaded and saved. The main menu then repaints the whole background.
	 */
	public final void handleEndPicture() {
		if (checkInput()) {
			TSU.Player_Data[17] = 0;
			TSU.Player_Data[16] = 0;
			TSU.Player_Data[15] = 0;
			TSU.Player_Data[18] = -1;
			drawMessage();
			loadGarageImage();
			GameBase.midlet.save_Data();
			menuCursor = 0;
			menuState = 0;
			stateEntered = true;
			GameBase.keyFire = false;
			GameBase.skipPaint = true;
			drawBackground = true;
		}
		return;
	}

	/**
	 * Cursor 1 returns to the hub; any other cursor opens the briefing.
	 */
	public final void handleTrackPreview() {
		if (checkInput()) {
			GameBase.keyFire = false;
			if (menuCursor == 1) {
				menuState = 4;
				menuCursor = 0;
				drawTopBar = true;
				drawStatRow = true;
				stateEntered = true;
				handleCareerHub();
				return;
			}
			menuState = 13;
			needsRedraw = true;
			drawPriceRow = true;
			drawStatRow = true;
			currentSprites = optionFrames[TSU.Player_Data[17]];
		}
	}

	/**
	 * Fills a band with the background image repeated downwards from the tile edge at or above y.
	 * With tileHeight 40 and y 50, tiles are drawn at 40, 80 and so on up to the bottom. Each tile
	 * is drawn at x 0, top-left anchored, within a clip that is reset to the full screen
	 * afterwards.
	 */
	private static void drawTiledBand(int x, int y, int width, int height) {
		int bottom = y + height;
		int startY = y - (y % tileHeight);
		GameBase.graphics.setClip(x, y, width, height);

		for (int tileY = startY; tileY <= bottom; tileY += tileHeight) {
			GameBase.graphics.drawImage(backgroundImage, 0, tileY, 20);
		}

		GameBase.graphics.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
	}

	/**
	 * Sections run in a fixed order, so later ones paint over earlier ones; the bottom bar is
	 * drawn on every call that isn't skipped.
	 */
	public final void render() {
		if (skipFrame) {
			skipFrame = false;
			return;
		}
		if (GameBase.skipPaint) {
			return;
		}

		if (drawBackground) {
			// Translation is relative, so subtracting the current offset puts the origin back at
			// (originX, originY).
			GameBase.graphics.translate(GameBase.originX - GameBase.graphics.getTranslateX(), GameBase.originY - GameBase.graphics.getTranslateY());
			drawTiledBand(0, 0, GameBase.screenWidth, GameBase.screenHeight);
			GameBase.graphics.drawImage(logoImage, logoPos[0], logoPos[1], 20);
			drawBackground = false;
		}

		GameBase.graphics.translate(GameBase.originX - GameBase.graphics.getTranslateX(), GameBase.originY - GameBase.graphics.getTranslateY());
		GameBase.graphics.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);

		if (drawTopBar || needsRedraw) {
			drawTiledBand(topRect[0], topRect[1], topRect[2], topRect[3]);
			GameBase.graphics.drawImage(logoImage, logoPos[0], logoPos[1], 20);
			drawTopBar = false;
		}

		if (drawHeader || drawPanel) {
			drawTiledBand(middleRect[0], middleRect[1], middleRect[2], middleRect[3]);
			drawHeader = false;
			drawFooter = true;

			if (drawPanel) {
				GameBase.drawFontStringSpaced(GameBase.graphics, GameBase.currentStats, 0, 1, column1X, row3Y, 0);
				GameBase.drawFontStringSpaced(GameBase.graphics, hintTexts[TSU.Player_Data[2] + 2], 0, 1, column1X, row4Y, 0);
				drawPanel = false;
				drawCarImage = true;
			}
		}

		if (drawSlots || drawCarSlot) {
			drawTiledBand(0, carTop, GameBase.screenWidth, footerY);
			drawCarSlot = false;
			if (drawSlots) {
				// Five 500 ms frames make a 2500 ms cycle; 1700 ms into the cycle shows frame 3,
				// matching the frames 0 to 4 that footerY was measured over.
				GameBase.frameIndex = (int) ((System.currentTimeMillis() % 2500L) / 500L);
				GameBase.graphics.setClip(carSlotRects[carType][GameBase.frameIndex][4], carSlotRects[carType][GameBase.frameIndex][5],
						carSlotRects[carType][GameBase.frameIndex][0], carSlotRects[carType][GameBase.frameIndex][1]);

				GameBase.graphics.drawImage(carImages[carSlotRects[carType][GameBase.frameIndex][6]],
						carSlotRects[carType][GameBase.frameIndex][4] - carSlotRects[carType][GameBase.frameIndex][2],
						carSlotRects[carType][GameBase.frameIndex][5] - carSlotRects[carType][GameBase.frameIndex][3], 20);

				drawSlots = false;
			}
		}

		// Only clears the band under row1Y to the level's height; text drawn afterwards paints
		// over it.
		if (drawStatRow && TSU.Player_Data[17] < 6) {
			drawTiledBand(topRect[0], row1Y, topRect[2], dialogRects[TSU.Player_Data[17]][1]);
			drawStatRow = false;
		}

		if (drawTrackRow) {
			drawTiledBand(topRect[0], row2Y, topRect[2], upgradeBarRects[TSU.Player_Data[17]][1]);
			GameBase.graphics.setClip(topRect[0], row2Y, topRect[2], upgradeBarRects[TSU.Player_Data[17]][1]);
			// Anchor 17 is top with horizontal centre, so the image is centred on imageX after the
			// offsets.
			GameBase.graphics.drawImage(trackImages[upgradeBarRects[TSU.Player_Data[17]][4]],
					imageX - upgradeBarRects[TSU.Player_Data[17]][2],
					row2Y - upgradeBarRects[TSU.Player_Data[17]][3], 17);
			drawTrackRow = false;
		}

		if (drawGarageImage) {
			GameBase.graphics.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
			GameBase.graphics.drawImage(garageImage, imageX, logoY, 17);
			drawGarageImage = false;
		}

		if (drawPriceRow && TSU.Player_Data[17] < 6) {
			drawTiledBand(topRect[0], row1Y, topRect[2], dialogRects[TSU.Player_Data[17]][1]);
			GameBase.graphics.setClip(topRect[0], row1Y, topRect[2], dialogRects[TSU.Player_Data[17]][1]);
			GameBase.graphics.drawImage(enemyImages[dialogRects[TSU.Player_Data[17]][4]],
					imageX - dialogRects[TSU.Player_Data[17]][2],
					row1Y - dialogRects[TSU.Player_Data[17]][3], 17);
			drawPriceRow = false;
		}

		if (drawFooter || drawCarImage) {
			// The header car is drawn at the fixed point (footerX, footerWidth), using frame 5 of
			// the car's rect table.
			drawTiledBand(footerX, footerWidth, carSlotRects[carType][5][0],
					carSlotRects[carType][5][1]);
			drawFooter = false;
			if (drawCarImage) {
				GameBase.graphics.setClip(footerX, footerWidth, carSlotRects[carType][5][0], carSlotRects[carType][5][1]);
				GameBase.graphics.drawImage(carImages[carSlotRects[carType][5][6]],
						footerX - carSlotRects[carType][5][2],
						footerWidth - carSlotRects[carType][5][3], 20);
				drawCarImage = false;
			}
		}

		if (drawEndScreen) {
			// The ending picture fills the whole clip area from the absolute origin, is centred
			// with anchor 3, and the menu origin is restored afterwards.
			GameBase.graphics.translate(-GameBase.graphics.getTranslateX(), -GameBase.graphics.getTranslateY());
			GameBase.graphics.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
			GameBase.graphics.setClip(0, 0, GameBase.clipWidth, GameBase.clipHeight);
			GameBase.graphics.fillRect(0, 0, GameBase.clipWidth, GameBase.clipHeight);
			GameBase.graphics.drawImage(endImage, GameBase.centerX, GameBase.screenHeight / 2, 3);
			GameBase.graphics.translate(GameBase.originX - GameBase.graphics.getTranslateX(), GameBase.originY - GameBase.graphics.getTranslateY());
			drawEndScreen = false;
		}

		if (needsRedraw) {
			// Draws each text row centred on imageX at its slot y.
			for (GameBase.spriteIndex = 0; GameBase.spriteIndex < currentSprites.length; GameBase.spriteIndex++) {
				GameBase.drawFontStringSpaced(GameBase.graphics, currentSprites[GameBase.spriteIndex], GameBase.smallFontIndex, 1,
						imageX, slotYs[GameBase.spriteIndex], 1);
			}
			needsRedraw = false;
		}

		if (drawStats) {
			for (GameBase.spriteIndex = 0; GameBase.spriteIndex < statCount; GameBase.spriteIndex++) {
				GameBase.drawFontGlyph(GameBase.graphics, selectedCarData[GameBase.spriteIndex], GameBase.smallFontIndex, rowYs[GameBase.spriteIndex],
						slotYs[3], 1);
			}
			drawStats = false;
		}

		// Moves the origin to the top of the bottom bar, then fills it twice so a one-pixel strip
		// of the first colour shows along its top edge.
		GameBase.graphics.translate(GameBase.originX - GameBase.graphics.getTranslateX(), panelRect[3] - GameBase.graphics.getTranslateY());
		GameBase.graphics.setColor(greenColor[0], greenColor[1], greenColor[2]);
		GameBase.graphics.fillRect(0, 0, GameBase.screenWidth, splitHeight);
		GameBase.graphics.setColor(blueColor[0], blueColor[1], blueColor[2]);
		GameBase.graphics.setClip(0, 1, GameBase.screenWidth, splitHeight);
		GameBase.graphics.fillRect(0, 1, GameBase.screenWidth, splitHeight);

		// Bar text priority: a one-shot message pair, then the final-frame text, then the label
		// under the cursor; for example, main menu cursor 2 shows dialogFrames[0][2].
		if (messagePending) {
			GameBase.drawFontStringSpaced(GameBase.graphics, messageLine1, GameBase.largeFontIndex, 2, 5, messageY, 0);
			GameBase.drawFontStringSpaced(GameBase.graphics, messageLine2, GameBase.largeFontIndex, 2, GameBase.screenWidth - 5, messageY, 2);
			messagePending = false;
		} else if (drawFinalFrame) {
			GameBase.drawFontStringSpaced(GameBase.graphics, dialogFrames[21][0], GameBase.largeFontIndex, 2, GameBase.centerX, messageY, 1);
			drawFinalFrame = false;
		} else {
			GameBase.drawFontStringSpaced(GameBase.graphics, dialogFrames[menuState][menuCursor], GameBase.largeFontIndex, 2, GameBase.centerX, messageY, 1);
		}
	}

	/**
	 * Set the next menu frame time relative to current time.
	 */
	private static void setFrameDelay(int delay) {
		// A delay of 0 sets the time back to now, cancelling any longer delay set earlier in the
		// same update.
		GameBase.splashEndTime = System.currentTimeMillis() + delay;
	}
}
