import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// === 换装 / 关卡选择等菜单界面 ===
public final class GameScreen2 extends GameEngine
{	
 
	private static String menuPath="/Data/Menue/";
	private static final short bottomBarHeight=(short)(GameEngine.fontRows[0]+2);
	private static final short markerSize=(short)(GameEngine.fontRows[0]+1);
 
	private static final short[] spritePos={0,50};
	private static final short[] panelColor={144,162,184};
	private static final short[] borderColor={219,226,249};
	private static final short[] hudRect={(short)GameEngine.screenWidth,bottomBarHeight,0,(short)(130-bottomBarHeight)};
	private static final Image animFrames[]=new Image[1];

	// 角色动画区域 {width,height,srcX,srcY,x,y,frame}，每种角色一组 (2 种)
	private static final short[][][]animRects= {
		{{31,22,55,23,48,0,0},{55,23,0,23,22,0,0},{47,23,0,0,22,1,0},{47,23,47,0,22,1,0},{55,23,0,46,22,0,0},{26,11,57,47,2,0,0} },
		{{31,24,61,24,48,0,0},{61,24,0,24,22,0,0},{49,24,0,0,22,1,0},{49,24,49,0,22,1,0},{61,24,0,48,22,0,0},{27,10,61,48,2,0,0} }
	};
	// 按角色轮换显示的文字
	private static byte[][][][] animSequences;
	// 升级后显示的文字
	private static byte[][][] levelData;
	private static byte[][][] gameData;
	private static byte[][][] itemData;
	private static byte[][][] menuData;
	private static byte[][][] optionData;
	// 底部栏按状态显示的文字
	private static byte[][][] stateData;
	private static byte[][][] playerData;
	// 底部栏左右标签等
	private static byte[][] labelBytes;
	private static byte[][] levelStars;
	private static byte[][] rewardCost;
	// 当前显示的文字行
	private static byte[][] currentSprites;
	private static Image[] trackImages;
	private static Image[] enemyImages;
	// X coordinates of the 12 name characters
	private static short[] colXs;
	// 文字面板区域 {x,y,w,h}
	private static short[] panelRect;
	// Y coordinates of the 7 text rows
	private static short[] rowYs;
	// 底部栏左右两侧的文字
	private static byte[] headerText;
	private static byte[] footerText;
	private static byte[] slotBuffer;
	private static byte[] workSlots;
	private static byte[] liveSlots;

	// 菜单背景图
	private static Image bgImage;
	// 结束界面的图
	private static Image endImage;
	private static Image mgcImage;
	private static Image spriteImage;
	// 文字轮换间隔（毫秒）
	private static int frameDelayMs;
	// 当前菜单状态
	private static int menuState;
	// 子状态
	private static int subState;
	// 背景图块高度
	private static short bgHeight;
	private static short rowHeight;
	// 屏幕中心 X
	private static short centerX;
	// 角色动画区域的高度
	private static short maxY;
	// 角色动画区域的 Y 偏移
	private static short scrollOffset;
	private static byte levelIndex;
	private static byte menuIndex;
	// 角色编号
	private static byte mcIndex;
	// 角色调色板编号
	private static byte palIndex;
	// Cursor position in name entry
	private static byte cursorX;
	// Redraw the name characters
	private static boolean slotsDirty;
	// Redraw the text rows
	private static boolean redrawAll;
	// Redraw the text panel background
	private static boolean redrawBar;
	// Redraw the whole background
	private static boolean redrawBg;
	// First update of a new state
	private static boolean enterState;
	// Cursor flashing if true & cursorX on cursor character
	private static boolean cursorBlink;
	// Redraw the header with name and label
	private static boolean redrawPanel;
	// Redraw the header background
	private static boolean redrawHeader;
	// Draw the small character icon at the top
	private static boolean redrawName;
	// Redraw the background behind the top icon
	private static boolean redrawTop;
	// Draw the character animation
	private static boolean redrawAnim;
	// Redraw the background of the animation area
	private static boolean redrawIcon;
	// End picture display
	private static boolean showEnd;
	// Skip the next paint
	private static boolean skipFrame;
	// Draw the left/right texts in the bottom bar
	private static boolean drawText;
	// Draw the message in the bottom bar
	private static boolean drawMessage;

	static 
	{
		short[]rect={198,223,222};
	}
	public final void initialize()
	{
		centerX=(short)GameEngine.centerX;
		scrollOffset=21;

		maxY=0;
		// maxY must be read before the Y entry is shifted by scrollOffset below, so maxY is the
		// height of the animation band and not its bottom edge. The last entry of each character
		// row is the small header icon; it is drawn at a fixed spot, so it is neither centred nor
		// counted in maxY.
		for(int i=0;i<animRects.length;i++)
		{
			for(int j=0;j<animRects[i].length-1;j++)
			{
				if(maxY<animRects[i][j][1]+animRects[i][j][5])
					maxY=(short)(animRects[i][j][1]+animRects[i][j][5]);
				// Centres each frame horizontally. For example, width 31 with centerX 64 gives x =
				// 48.
				animRects[i][j][4]=(short)(centerX-animRects[i][j][0]/2);
				// Moves the frame down into the animation band. With scrollOffset 21, a Y of 1
				// becomes 22.
				animRects[i][j][5]=(short)(scrollOffset+animRects[i][j][5]);
			}
		}
		animSequences=new byte[][][][]{
			{{new byte[1],new byte[1],new byte[8],new byte[8],new byte[6]},{new byte[1],new byte[1],new byte[8],new byte[7],new byte[12]},{new byte[1],new byte[1],new byte[8],new byte[6],new byte[11]}},
			{{new byte[1],new byte[1],new byte[8],new byte[7],new byte[12]},{new byte[1],new byte[1],new byte[8],new byte[6],new byte[11]},{new byte[1],new byte[1],new byte[8],new byte[10],new byte[9]}}
		};
		menuData=new byte[][][]{
			{new byte[11],new byte[11],new byte[11],new byte[11],new byte[7],new byte[11]},{new byte[4],new byte[9],new byte[10],new byte[13],new byte[15],new byte[13]},
			{new byte[12],new byte[7],new byte[5],new byte[6],new byte[4]},{new byte[10],new byte[6],new byte[3],new byte[5],new byte[10],new byte[7]},
			{new byte[5],new byte[11],new byte[6],new byte[11],new byte[6],new byte[11]},{new byte[6],new byte[10],new byte[8],new byte[13],new byte[15],new byte[13]},
			{new byte[13],new byte[12],new byte[9],new byte[8],new byte[10],new byte[10]}
		};
		itemData=new byte[][][]{
			{new byte[10],new byte[9],new byte[7],new byte[12],new byte[10],new byte[7]},{new byte[8],new byte[3],new byte[12],new byte[14],new byte[8],new byte[7]},{new byte[11],new byte[8],new byte[12],new byte[11],new byte[9],new byte[7]},
			{new byte[10],new byte[11],new byte[7],new byte[7],new byte[7]},{new byte[11],new byte[7],new byte[9],new byte[5],new byte[4],new byte[9]},{new byte[9],new byte[1],new byte[3],new byte[2],new byte[9]},{new byte[6],new byte[7],new byte[16],new byte[10],new byte[6],new byte[17]}
		};
		gameData=new byte[][][]{
			{new byte[9],new byte[8],new byte[9],new byte[9],new byte[5],new byte[10]},{new byte[10],new byte[9],new byte[11],new byte[12],new byte[4]},{new byte[9],new byte[8],new byte[15],new byte[16],new byte[7],new byte[12]},
			{new byte[9],new byte[8],new byte[6],new byte[11],new byte[6],new byte[12],new byte[4]},{new byte[4],new byte[13],new byte[8],new byte[10],new byte[6],new byte[10]},{new byte[11],new byte[11],new byte[10],new byte[9],new byte[7],new byte[13]},
			{new byte[7],new byte[14],new byte[8],new byte[10],new byte[12],new byte[8],new byte[9]},{new byte[10],new byte[8],new byte[10],new byte[7],new byte[11],new byte[11]},{new byte[1],new byte[11],new byte[12],new byte[7],new byte[12]},{new byte[1]}
		};
		levelData=new byte[][][]{
			{new byte[1],new byte[11],new byte[8],new byte[10],new byte[6],new byte[11]},{new byte[1],new byte[11],new byte[12],new byte[15],new byte[14]},{new byte[6],new byte[10],new byte[8],new byte[13],new byte[9]},
			{new byte[1],new byte[1],new byte[1],new byte[14],new byte[5],new byte[7]},{new byte[11],new byte[14],new byte[8],new byte[9],new byte[12],new byte[11]},{new byte[1],new byte[11],new byte[6],new byte[12],new byte[10],new byte[11]}
		};
		optionData=new byte[][][]{
			{new byte[11],new byte[11],new byte[10],new byte[10],new byte[12]},{new byte[1],new byte[1],new byte[4],new byte[13]},{new byte[7],new byte[9],new byte[8],new byte[15],new byte[11],new byte[13],new byte[10]},
			{new byte[1],new byte[5]},{new byte[1],new byte[1],new byte[9],new byte[9],new byte[8]},{new byte[1],new byte[1],new byte[12]},{new byte[1],new byte[7],new byte[5],new byte[9]},
			{new byte[1],new byte[7],new byte[7],new byte[13]},{new byte[5],new byte[11],new byte[4],new byte[10],new byte[11],new byte[10]},{new byte[10],new byte[1],new byte[3],new byte[6],new byte[4],new byte[1]},
			{new byte[1],new byte[1],new byte[11],new byte[9],new byte[1]},{new byte[1],new byte[3],new byte[1],new byte[3],new byte[1],new byte[1]}
		};
		stateData=new byte[][][]{
			{new byte[1],new byte[14],new byte[9],new byte[14],new byte[8],new byte[8]},{new byte[1]},{new byte[1]},{new byte[10],new byte[7],new byte[12],new byte[8]},
			{new byte[13],new byte[15],new byte[17],new byte[14],new byte[9],new byte[13],new byte[8]},{new byte[7],new byte[6]},{new byte[7],new byte[6]},{new byte[8]},{new byte[8]},{new byte[8]},{new byte[1],new byte[1],new byte[1],new byte[1],new byte[1]},
			{new byte[8]},{new byte[10],new byte[8]},{new byte[12],new byte[8]},{new byte[13],new byte[6]},{new byte[7],new byte[6]},{new byte[8]},{new byte[5]},{new byte[4]},{new byte[8]},{new byte[16]}
		};
		labelBytes=new byte[][]{new byte[6],new byte[6],new byte[6],new byte[3],new byte[8]};
		levelStars = new byte[][]{new byte[11],new byte[13],new byte[10],new byte[10],new byte[12],new byte[12],new byte[12]};
		rewardCost = new byte[][]{new byte[9],new byte[7],new byte[10],new byte[9],new byte[10],new byte[8],new byte[9]};
		playerData = new byte[][][]{{new byte[14],new byte[14],new byte[16],new byte[9],new byte[16]},{new byte[13],new byte[14],new byte[15],new byte[16],new byte[9]}};
		try
		{
			TSU.openResource(this, menuPath+"men_txt_S40_ENG.dat");
			TSU.readBytes(animSequences);TSU.readBytes(menuData);TSU.readBytes(itemData);TSU.readBytes(gameData);TSU.readBytes(levelData);
			TSU.readBytes(optionData);TSU.readBytes(stateData);TSU.readBytes(labelBytes);TSU.readBytes(levelStars);TSU.readBytes(rewardCost);TSU.readBytes(playerData);
			TSU.closeResource();
		}catch(Throwable th){}

		short[]rc=new short[]{70,55,0,0};
		short[]re=new short[]{0,31,0};
		enemyImages=new Image[3];
		trackImages=new Image[4];
		// 文字行的 Y 坐标（行距 = 字体高度+2），共 7 行
		rowYs=new short[7];
		GameEngine.frameCounter = 0;
		GameEngine.scrollX = 32;
		// Rows start at Y 32 and step by fontHeight+2. With a font height of 10 the rows are at
		// 32, 44, 56, … up to 104.
		while (GameEngine.frameCounter < 7)
		{
			rowYs[GameEngine.frameCounter]=(short)GameEngine.scrollX;
			GameEngine.frameCounter++;
			GameEngine.scrollX += (short)(GameEngine.fontRows[0]+2);
		}
		// 文字面板区域
		GameEngine.loadedLength = 32-GameEngine.fontRows[0];
		panelRect=new short[]{32,(short)GameEngine.loadedLength,92,(short)(rowYs[6]-GameEngine.loadedLength)};
		// 12 个名字字符的 X 坐标，间距 7 像素
		colXs = new short[12];
		// Seven character columns start at X 39 and step by 7, giving 39, 46, … up to 116.
		GameEngine.loadedLength = 7;
		GameEngine.frameCounter = 0;
		GameEngine.scrollX = 32+GameEngine.loadedLength;
		while (GameEngine.frameCounter < 12)
		{
			colXs[GameEngine.frameCounter]=(short)GameEngine.scrollX;
			GameEngine.frameCounter++;
			GameEngine.scrollX += GameEngine.loadedLength;
		}
		slotBuffer=new byte[12];
		GameEngine.currentStats=new byte[12];
		workSlots=new byte[12];
		liveSlots = new byte[12];
		frameDelayMs=1300;
		rowHeight=31;
		GameEngine.screenDone=false;
		GameEngine.skipPaint=true;
		// Entry 0 of bottom-bar state 0 is replaced by a 16-byte line. Bytes 0, 1, 14 and 15 are
		// fixed here, and bytes 2 to 13 are filled with the 12 name characters by syncSlots().
		stateData[0][0] = null;
		stateData[0][0] = new byte[16];
		stateData[0][0][0] = 17;
		stateData[0][0][14] = stateData[0][0][1] = 21;
		stateData[0][0][15] = 16;
		// These text lines are shared with the name buffers instead of copied. Any edit to
		// workSlots, fontWidths or slotBuffer shows up the next time those lines are drawn.
		optionData[4][1] = workSlots;
		optionData[10][4] = optionData[5][1] = GameEngine.currentStats;
		optionData[9][5] = slotBuffer;
	}
	
	public static final void release()
	{
		endImage=null;
		mgcImage = endImage = spriteImage = bgImage = null;
		GameEngine.releaseImages(animFrames);
		GameEngine.releaseImages(enemyImages);
		GameEngine.splashEndTime = 0L;
		System.gc();
	}
	public final void enter()
	{

		GameEngine.loadFontPalette(this, 0, 0);
		GameEngine.clearInput();
		loadAnimFrames();
		syncSlots();
		bgImage=GameEngine.loadImage(menuPath+"BG.png");
		bgHeight=(short)bgImage.getHeight();
		spriteImage=GameEngine.loadImage("/Data/Game/sally.png");
		// The second load replaces the first, so the image used is the one from the menu folder.
		spriteImage=GameEngine.loadImage(menuPath+"sally.png");
		loadMgcImage();
		GameEngine.frameCounter = 0;
		while (GameEngine.frameCounter < enemyImages.length)
		{
			enemyImages[GameEngine.frameCounter] = GameEngine.loadImage(menuPath+"gegner_"+GameEngine.frameCounter+".png");
			GameEngine.frameCounter++;
		}
		GameEngine.frameCounter = 0;
		while (GameEngine.frameCounter < trackImages.length)
		{
			trackImages[GameEngine.frameCounter] = GameEngine.loadImage(menuPath+"TRACK_"+GameEngine.frameCounter+".png");
			GameEngine.frameCounter++;
		}
		GameEngine.splashEndTime = 0L;
		subState = 0;
		GameEngine.inputLocked = true;
		redrawBg = true;
		GameEngine.skipPaint = true;
		enterState = true;
		redrawBar = false;
		showEnd = false;
		GameEngine.screenDone = false;
		redrawPanel = false;
		redrawHeader = false;
		redrawName = false;
		redrawTop = false;
		redrawAnim = false;
		redrawIcon = false;
		drawMessage = false;
		drawText = false;
		SoundPlayer.loadSounds(GameEngine.midlet, new int[]{1}, new int[]{1});
		// stateCode selects how the menu is entered: -2 opens the main menu, -1 opens the choice
		// menu, 0 checks the level result, and 1 to 4 show a message that leads back to the menu.
		switch(GameEngine.stateCode)
		{
			case -2:
			menuState = 0; return;
			case -1:
			menuState = 4;
			enterState = true;
			currentSprites = optionData[5];
			break;
			case 0:
				// When the level result is checked, it is handled only while progress is below 6.
				// From 6 on, the end screens are shown.
				if(TSU.Player_Data[17] < 6) {
					menuState = 15;
					if(tryUpgradeSlots())
						currentSprites = gameData[4];
					else
						currentSprites = gameData[5];
					subState = 1;
				} else {
						endImage = GameEngine.loadImage(menuPath+"end.png");
						menuState = 17;
						currentSprites = gameData[7];
				}
				break;
			case 1:
				menuState = 14;
				if(TSU.Player_Data[17]<6)
					currentSprites = gameData[0];
				else currentSprites = gameData[6];
				break;
			case 2:
				menuState = 14;
				currentSprites = gameData[1];
				break;
			case 3:
				menuState = 14;
				currentSprites = gameData[2];
				break;
			case 4:
				menuState = 14;
				currentSprites = gameData[3];
		}
		redrawAll = true;
		redrawPanel = true;
		GameEngine.inputLocked = false;
		GameEngine.skipPaint = false;
		skipFrame = false;
		enterState = false;
	}
	/**
	 * Called once per frame. frameDeadline is reset to now, so any setDelay() made during this
	 * update counts its delay from this frame.
	 */
	public final void update()
	{
		GameEngine.splashEndTime = System.currentTimeMillis();
		switch(menuState)
		{
			case 0: updateMenu(); break;
			case 1: beginExit(); break;
			case 2: updateSlots(); break;
			case 3: updatePlace(); break;
			case 4: updateChoose(); break;
			case 5: updateRetry(); break;
			case 6: toggleSound(); break;
			case 7: updateWait(); break;
			case 8: updateItemPick(); break;
			case 9: updateLevelPick(); break;
			case 10: updateAnim(); break;
			case 11: updateCycle(); break;
			case 12: updateBuy(); break;
			case 13: updateEndCheck(); break;
			case 14: updateBack(); break;
			case 15: updateUpgrade(); break;
			case 16: updateSkip(); break;
			case 17: updateCredits(); break;
			case 18: updateThanks(); break;
			case 19: resetGame();
		}
	}
	private static boolean tryUpgradeSlots()
	{
		boolean w=false;
		// The save data has one block of 126 bytes (7 levels × 18 bytes) per value of Player_Data[2],
		// starting at byte 23. Within the 18-byte record for level Player_Data[17], bytes 14 to 17
		// hold four scores. Example: Player_Data[2]=1 and level 2 give 126+36+23+14 = 199.
		GameEngine.loadedLength=TSU.Player_Data[2]*126+TSU.Player_Data[17]*18+23+14;
		GameEngine.frameCounter=0;
		while(GameEngine.frameCounter<4)
		{
			// The four stored values are compared in order, most significant first; they are
			// overwritten only when the first value that differs is smaller than the stored one.
			if (GameEngine.frameData[GameEngine.frameCounter][0] < TSU.Player_Data[GameEngine.loadedLength + GameEngine.frameCounter])
			{
				w = true;
				// Setting frameCounter to 10 ends the loop early once the first differing value
				// has been found.
				GameEngine.frameCounter=10;
			}
			else if (GameEngine.frameData[GameEngine.frameCounter][0] > TSU.Player_Data[GameEngine.loadedLength + GameEngine.frameCounter])
				GameEngine.frameCounter=10;
			GameEngine.frameCounter++;
		}
		if(w)
		{
			GameEngine.frameCounter=0;
			while(GameEngine.frameCounter<4)
			{
				TSU.Player_Data[GameEngine.loadedLength + GameEngine.frameCounter] = GameEngine.frameData[GameEngine.frameCounter][0];
				GameEngine.frameCounter++;
			}
			// Moves back to byte 0 of the level record. The current 12-character name is stored
			// there along with the new values.
			GameEngine.loadedLength-=14;
			GameEngine.frameCounter=0;
			while(GameEngine.frameCounter<12)
			{
				TSU.Player_Data[GameEngine.loadedLength + GameEngine.frameCounter] = GameEngine.currentStats[GameEngine.frameCounter];
				GameEngine.frameCounter++;
			}
			GameEngine.midlet.save_Data();
		}
		return w;
	}
	private static void syncSlots()
	{
		GameEngine.frameCounter = 0;
		while (GameEngine.frameCounter < 12)
		{
			// Save bytes 3 to 14 hold the 12 name characters.
			GameEngine.currentStats[GameEngine.frameCounter]=TSU.Player_Data[3+GameEngine.frameCounter];
			GameEngine.frameCounter++;
		}
		for(int i=0; i<12; i++)
			stateData[0][0][2+i]=GameEngine.currentStats[i];
	}
	private static void loadAnimFrames()
	{

		mcIndex=TSU.Player_Data[15];
		palIndex=TSU.Player_Data[16];
		// The old frames are freed and gc() is run before the new frames load, which limits how
		// much image memory is held at peak.
		GameEngine.releaseImages(animFrames);System. gc();
		for(int i=0;i<animFrames.length;i++)
		{
			try
			{
				animFrames[i]=GameEngine.loadImageFromResource(GameEngine.midlet, menuPath+"MC"+mcIndex+"_"+i+"_0.dat", menuPath+"MC"+mcIndex+"_"+palIndex+".pal", menuPath+"MC"+mcIndex+"_"+i+"_1.dat");
			}
			catch(Throwable th)
			{
				// A frame that fails to load is replaced by the blank image, so the later
				// drawImage calls always receive an image.
				animFrames[i]=GameEngine.blankImage;
			}
		}
	}
	private static void loadMgcImage()
	{
		mgcImage=null;
		try
		{
			// Maps progress levels 0 to 6 to a pair (image set X, palette Y): 0–2 use set 0, 3–5
			// use set 1, and 6 uses set 2. Any other value keeps the previous pendingX/pendingY.
			switch(TSU.Player_Data[17])
			{
				case 0:
					GameEngine.pendingX = 0;
					GameEngine.pendingY = 0;
					break;
				case 1:
					GameEngine.pendingX = 0;
					GameEngine.pendingY = 1;
					break;
				case 2:
					GameEngine.pendingX = 0;
					GameEngine.pendingY = 2;
					break;
				case 3:
					GameEngine.pendingX = 1;
					GameEngine.pendingY = 0;
					break;
				case 4:
					GameEngine.pendingX = 1;
					GameEngine.pendingY = 1;
					break;
				case 5:
					GameEngine.pendingX = 1;
					GameEngine.pendingY = 2;
					break;
				case 6:
					GameEngine.pendingX = 2;
					GameEngine.pendingY = 0;
			}
			mgcImage=GameEngine.loadImageFromResource(GameEngine.midlet, menuPath+"MGC_"+GameEngine.pendingX+"_0.dat", menuPath+"MGC_"+GameEngine.pendingX+"_"+GameEngine.pendingY+".pal", menuPath+"MGC_"+GameEngine.pendingX+"_1.dat");
		}
		catch(Throwable th)
		{
			mgcImage=GameEngine.blankImage;
		}
	}
	private static void setText(byte[]txt,byte[]submenu)
	{
		headerText=txt;
		footerText=submenu;
		drawText=true;
	}
	private static void markDone()
	{
		drawMessage=true;
	}
	private static boolean waitInput()
	{
		if(GameEngine.dirX!=0)
		{
			// Left/right moves subState within 0 to N-1, where N is the number of bottom-bar texts
			// for the current state. Each state's row in stateData therefore has to list exactly
			// one text per option.
			subState=GameEngine.addWithinRange(subState,GameEngine.dirX,0,stateData[menuState].length-1);
			setDelay(0);
			GameEngine.clearInput();
			return false;
		}
		else if(GameEngine.keyFire)
		{
			playClick();
			return true;
		}
		// This short sleep is what paces menus that are waiting for a key.
		TSU.delayMilliSekunden(10);
		return false;
	}
	private static void playClick()
	{
		// Player_Data[1] is the sound on/off flag written by toggleSound(). A value of 0 keeps the
		// click silent.
		if(TSU.Player_Data[1]==0)return;
		SoundPlayer.playSound(0);
	}
	private static void beginExit()
	{
		setDelay(2000);
		GameEngine.quitRequested=true;
		GameEngine.screenDone=true;
	}
	private void updateMenu()
	{
		if(enterState)
		{
			currentSprites=optionData[0];
			redrawAll=true;
			redrawHeader=true;
			enterState=false;
			GameEngine.inputLocked=false;
			GameEngine.skipPaint=false;
		}
		else if(waitInput())
		{
			redrawAll=true;
			switch(subState)
			{
				case 0: menuState=4; enterState=true;
						  skipFrame=true;
					break;
				case 1: enterState=true;
					currentSprites=optionData[2];
					menuState=2;
					break;
				case 2:
					menuState=6;
					currentSprites=optionData[7];
					break;
				case 3:
					menuState=5;
					currentSprites=optionData[6];
					setDelay(1000);
					break;
				case 4:
					menuState=7;
					currentSprites=optionData[8];
					break;
				case 5:
					menuState=1;
					currentSprites=optionData[1];
			}
			subState=0;
			GameEngine.keyFire=false;
		}
	}
	private static void updateSlots()
	{
		redrawAll=true;
		slotsDirty=true;
		drawText=true;
		if(enterState)
		{
			setText(labelBytes[0],labelBytes[1]);
			cursorX=0;
			GameEngine.frameCounter = 0;
			while (GameEngine.frameCounter < 12)
			{
				// liveSlots is the copy that gets drawn, and workSlots is the copy being edited.
				// Stored characters are only changed by updatePlace().
				liveSlots[GameEngine.frameCounter] = workSlots[GameEngine.frameCounter] = GameEngine.currentStats[GameEngine.frameCounter];
				GameEngine.frameCounter++;
			}
			currentSprites=optionData[3];
			enterState=false;
			cursorBlink=false;
		}
		else
		{
			// The blink toggles on every update, and setDelay(350) below sets the period to about
			// 350 ms per phase.
			cursorBlink=!cursorBlink;
			if(GameEngine.dirX!=0)
			{
				cursorX=(byte)GameEngine.addWithinRange(cursorX,GameEngine.dirX,0,11);
				cursorBlink=true;
				GameEngine.dirX=0;
			}
			else if(GameEngine.dirY!=0)
			{
				// Each character is limited to the codes 21 to 47.
				workSlots[cursorX]=(byte)GameEngine.addWithinRange(workSlots[cursorX],GameEngine.dirY,21,47);
				cursorBlink=false;
				GameEngine.dirY=0;
			}
			else if(GameEngine.keyHash)
			{
				playClick();
				subState=0;
				menuState=0;
				currentSprites=optionData[0];
				drawText=false;
				slotsDirty=false;
				return;
			}
			else if(GameEngine.keyStar)
			{
				playClick();
				subState=0;
				menuState=3;
				currentSprites=optionData[4];
				drawText=false;
				slotsDirty=false;
				return;
			}
			setDelay(350);
		}
		GameEngine.frameCounter = 0;
		while (GameEngine.frameCounter < 12)
		{
			liveSlots[GameEngine.frameCounter] = workSlots[GameEngine.frameCounter];
			GameEngine.frameCounter++;
		}
		if(cursorBlink)
			liveSlots[cursorX]=20;

	}
	public final void updatePlace()
	{
		if(waitInput())
		{
			GameEngine.keyFire=false;
			switch(subState)
			{
				// Option 3 returns to name editing with the edit still in progress. All other
				// options store the choice in Player_Data[2].
				case 3:
					menuState=2;
					currentSprites=optionData[3];
					setText(labelBytes[0],labelBytes[1]);
					slotsDirty=true;
					redrawAll=true;
					return;
				default:
					TSU.Player_Data[2]=(byte)subState;
					GameEngine.frameCounter = 3;
					GameEngine.scrollX=0;
					while (GameEngine.scrollX < 12)
					{
						TSU.Player_Data[GameEngine.frameCounter]=GameEngine.currentStats[GameEngine.scrollX]=workSlots[GameEngine.scrollX];
						GameEngine.frameCounter++;
						GameEngine.scrollX++;
					}
					// Bytes 15 to 22, between the name and the level blocks, are set to zero when
					// a new name is confirmed.
					GameEngine.frameCounter = 3+12;
					while (GameEngine.frameCounter < 23)
					{
						TSU.Player_Data[GameEngine.frameCounter] = 0;
						GameEngine.frameCounter++;
					}
					GameEngine.midlet.save_Data();
					menuState=4;
					enterState=true;
					syncSlots();
					loadAnimFrames();
					loadMgcImage();
			}
		}
	}
	public final void updateChoose()
	{
		if(enterState)
		{
			currentSprites=optionData[5];
			subState=0;
			enterState=false;
			GameEngine.skipPaint=false;
			redrawPanel=true;
			redrawAll=true;
		}
		else if(waitInput())
		{
			GameEngine.keyFire=false;
			redrawAll=true;
			switch(subState)
			{
			case 0:
				menuState=12;
				enterState=true;
				// updateBuy() is called straight away so the new screen is set up during this same
				// frame instead of one frame later.
				updateBuy();//the entry point, 'cause enterState==true
				break;
			case 1:
				menuState=11;
		      // The text shown is picked from the clock, switching every frameDelayMs (1300 ms).
		      // For example, with 3 lines the cycle lasts 3900 ms, and a clock value of 2700 ms
		      // into the cycle gives index 2.
		      GameEngine.loadedLength = animSequences[mcIndex].length*frameDelayMs;GameEngine.pendingX = (int)(System.currentTimeMillis()%GameEngine.loadedLength/frameDelayMs);
				currentSprites=animSequences[mcIndex][GameEngine.pendingX];
				redrawAnim=true;
				redrawAll=true;
				subState=0;
				return;
			case 2:
				  menuState=10;
				  redrawAll=true;
				  subState=TSU.Player_Data[16];
				  currentSprites=optionData[10];
				  // The bottom-bar texts for state 10 are swapped to match the current character,
				  // so the left/right range follows that character's palette count.
				  stateData[10]=playerData[TSU.Player_Data[15]];
				  redrawAnim=true;
				  redrawName=true;
				  return;
			case 3:
				menuState=9;
				enterState=true;
				levelIndex=0;
				redrawAll=false;
				subState=0;
				currentSprites=optionData[9];
				return;
			case 4:
				menuState=8;
				menuIndex=0;
				currentSprites=menuData[0];
				redrawAll=true;
				break;
			case 5:
				menuState=0;
				subState=0;
				redrawAll=false;
				enterState=true;
				return;
			case 6:
				menuState=1;
				currentSprites=optionData[1];
				break;
			}
			subState=0;
		}
	}
	public final void updateRetry()
	{
		if(waitInput())
		{
			if(subState==0)
				GameEngine.midlet.reset_Data();
			menuState=0;
			subState=0;
			syncSlots();
			loadAnimFrames();
			loadMgcImage();
			enterState=true;
			GameEngine.keyFire=false;
		}
	}
	private static void toggleSound()
	{
		if(waitInput())
		{
			redrawAll=true;
			if(subState==0)
				TSU.Player_Data[1]=1;
			else TSU.Player_Data[1]=0;
			GameEngine.midlet.save_Data();
			menuState=0;
			subState=0;
			currentSprites=optionData[0];
			GameEngine.keyFire=false;
		}
	}
	public final static void updateWait()
	{
		if(GameEngine.keyFire)
		{
			playClick();
			enterState=true;
			menuState=0;
			GameEngine.keyFire=false;
		}
	}
	private static void updateItemPick()
	{
		if(GameEngine.dirX!=0)
		{
			menuIndex=(byte)GameEngine.addWithinRange(menuIndex,GameEngine.dirX,0,menuData.length-1);
			currentSprites=menuData[menuIndex];
			redrawAll=true;
			GameEngine.dirX=0;
		}
		else if(GameEngine.keyFire)
		{
			playClick();
			subState=0;
			menuState=4;
			enterState=true;
			GameEngine.keyFire=false;
		}
	}
	private static void updateLevelPick()
	{
		if(enterState)
		{
			// Builds the info lines for the chosen level out of its 18-byte save record: the
			// 12-byte name, and four single bytes written into fixed positions of the display
			// line.
			optionData[9][1]=levelStars[levelIndex];
			GameEngine.loadedLength=TSU.Player_Data[2]*126+levelIndex*18+23;
			optionData[9][3][0]=TSU.Player_Data[GameEngine.loadedLength+14];
			optionData[9][3][2]=TSU.Player_Data[GameEngine.loadedLength+15];
			optionData[9][3][3]=TSU.Player_Data[GameEngine.loadedLength+16];
			optionData[9][3][5]=TSU.Player_Data[GameEngine.loadedLength+17];
			GameEngine.frameCounter = 0;
			while(GameEngine.frameCounter<12)
			{
				slotBuffer[GameEngine.frameCounter]=TSU.Player_Data[GameEngine.loadedLength+GameEngine.frameCounter];
				GameEngine.frameCounter++;
			}
			redrawAll=true;
			enterState=false;
		}
		else if(GameEngine.dirX!=0)
		{
			// The upper bound is length-2, so the last entry of levelStars can never be selected
			// here.
			levelIndex=(byte)GameEngine.addWithinRange(levelIndex,GameEngine.dirX,0,levelStars.length-2);
			enterState=true;
			GameEngine.dirX=0;
		}
		else if(GameEngine.keyFire)
		{
			playClick();
			subState=0;
			menuState=4;
			enterState=true;
			GameEngine.keyFire=false;
		}

	}
	public final void updateAnim()
	{
		if(GameEngine.dirX!=0)
		{
			// The palette index is stored in the save data right away, but saveRecordStore() is
			// only called when the choice is confirmed with key five.
			subState=TSU.Player_Data[16]=(byte)GameEngine.addWithinRange(TSU.Player_Data[16],GameEngine.dirX,0,4);
			redrawAnim=true;
			redrawName=true;
			loadAnimFrames();
			GameEngine.dirX=0;
		}
		else if(GameEngine.keyFire)
		{
			playClick();
			GameEngine.midlet.save_Data();
			menuState=4;
			enterState=true;
			redrawIcon=true;
			updateChoose();
			GameEngine.keyFire=false;
		}
		else redrawAnim=true;
	}
	public final void updateCycle()
	{
		GameEngine.loadedLength = animSequences[mcIndex].length*frameDelayMs;GameEngine.pendingX = (int)(System.currentTimeMillis()%GameEngine.loadedLength/frameDelayMs);
		currentSprites=animSequences[mcIndex][GameEngine.pendingX];
		redrawAnim=true;
		redrawAll=true;
		if(GameEngine.keyFire){
			playClick();
			GameEngine.midlet.save_Data();
			menuState=4;
			redrawAnim=false;
			enterState=true;
			redrawIcon=true;
			updateChoose();
			GameEngine.keyFire=false;
		}
	}

	public final void updateBuy()
	{
	  if(enterState)
	  {
		  redrawAll=true;
		  currentSprites=optionData[11];
		  // Both tables are indexed by progress level. They have 7 entries each, so this requires
		  // Player_Data[17] to be between 0 and 6.
		  optionData[11][2]=rewardCost[TSU.Player_Data[17]];
		  optionData[11][4]=levelStars[TSU.Player_Data[17]];
		  enterState=false;
	  }
		else if(waitInput())
		{
			GameEngine.keyFire=false;
			if(subState>0)
			{
				menuState=4;
				redrawBar=true;
				enterState=true;
				updateChoose();
				return;
			}
			menuState=13;
			redrawAll=true;
			currentSprites=itemData[TSU.Player_Data[17]];
		}

	}
	public final void updateEndCheck()
	{
		if(waitInput())
		{
			GameEngine.keyFire=false;
			if(subState>0)
			{
				menuState=12;
				enterState=true;
				subState=0;
				updateBuy();
				return;
			}
			GameEngine.screenDone=true;
			setDelay(0);
			markDone();
			GameEngine.stateCode=-1;
		}
	}
	public final void updateBack()
	{
		if(waitInput())
		{
			GameEngine.keyFire=false;
			if(subState > 0)
			{
				menuState=4;
				enterState=true;
				subState=0;
				return;
			}
			GameEngine.screenDone=true;
			setDelay(0);
			markDone();
			GameEngine.stateCode=-1;
		}
	}
	public final void updateUpgrade()
	{
		if(waitInput())
		{
			GameEngine.keyFire=false;
			if(subState>0)
			{
				currentSprites=levelData[TSU.Player_Data[17]];
				// Advancing past level 3 also switches to character 1 with palette 0, so the
				// character frames are reloaded.
				if(TSU.Player_Data[17] == 3)
				{
					TSU.Player_Data[15]=1;
					TSU.Player_Data[16]=0;
					loadAnimFrames();
					redrawAnim=true;
				}
				// Progress is incremented and saved before the picture for the new level is
				// loaded.
				TSU.Player_Data[17]++;
				GameEngine.midlet.save_Data();
				menuState=16;
				subState=0;
				loadMgcImage();
				redrawAll=true;
				return;
			}
			setDelay(0);
			markDone();
			GameEngine.screenDone=true;
			GameEngine.stateCode=-1;
		}
	}
	public final void updateSkip()
	{
		// At progress level 4 the animation keeps being redrawn, so the new character is shown on
		// this screen.
		if(TSU.Player_Data[17]==4)
			redrawAnim=true;
		if(waitInput())
		{
			GameEngine.keyFire=false;
			menuState=4;
			enterState=true;
			if(TSU.Player_Data[17]==4)
			{
				playClick();
				redrawAnim=false;
				redrawIcon=true;
			}
			subState=0;
			updateChoose();
			setDelay(1000);
		}
	}
	public final void updateCredits(){
		if(waitInput()){
			GameEngine.keyFire=false;
			currentSprites=gameData[8];
			menuState=18;
			subState=0;
			redrawAll=true;
		}
	}
	public final void updateThanks()
	{
		if(waitInput())
		{
			GameEngine.keyFire=false;
			currentSprites=gameData[9];
			mgcImage=null;
			System.gc();
			redrawAll=true;
			showEnd=true;
			menuState=19;
			subState=0;
		}
	}
	public final void resetGame()
	{
		if(waitInput())
		{
			GameEngine.keyFire=false;
			showEnd=false;
			  // Progress, character and palette go back to 0, and byte 18 is set to -1. The images
			  // are reloaded to match before saving.
			  TSU.Player_Data[17]=0;
			  TSU.Player_Data[16]=0;
			  TSU.Player_Data[15]=0;
			  TSU.Player_Data[18]=-1;
			  loadAnimFrames();
			  loadMgcImage();
			  GameEngine.midlet.save_Data();
			  subState=0;
			  menuState=0;
			  enterState=true;
			   GameEngine.skipPaint=true;
			redrawBg=true;
		}
	}

	// 用背景图块纵向平铺填充指定区域
	private static void fillBackground(Graphics g, int x, int y, int w, int h)
	{
		int bottom=y+h;
		// Rounds the start down to a multiple of the tile height so the tiles line up across
		// separate calls. For example, y=21 with a tile height of 16 starts at 16. The clip limits
		// drawing to the requested area.
		int top=y-y%bgHeight;
		g.setClip(x,y,w,h);
		for(int tileY=top;tileY<=bottom;tileY+=bgHeight)
		{
			g.drawImage(bgImage, 0,tileY,20);
		}
		g.setClip(0,0,GameEngine.screenWidth,GameEngine.screenHeight);
	}

	public final void paint(Graphics g)
	{
		// skipFrame skips exactly one paint. While GameEngine.skipPaint is set, nothing is painted.
		if (skipFrame) {
			skipFrame = false;
			return;
		} else if (GameEngine.skipPaint) {
			return;
		}
		if(redrawBg)
		{
			g.translate(GameEngine.originX - g.getTranslateX(), GameEngine.originY - g.getTranslateY());
			fillBackground(g,0,0,GameEngine.screenWidth, GameEngine.screenHeight);
			g.drawImage(spriteImage,spritePos[0],spritePos[1],20);
			redrawBg=false;
		}
		g.translate(GameEngine.originX - g.getTranslateX(), GameEngine.originY - g.getTranslateY());
		g.setClip(0,0, GameEngine.screenWidth, GameEngine.screenHeight);
		if(redrawBar || redrawAll)
		{
			fillBackground(g,panelRect[0],panelRect[1],panelRect[2],panelRect[3]);
			g.drawImage(spriteImage,spritePos[0],spritePos[1],20);
			redrawBar=false;
		}
		if(redrawPanel || redrawHeader)
		{
			fillBackground(g,1,1,127,12);
			redrawHeader=false;
			// Clearing the header also wipes the small icon area, so redrawTop is raised to redraw
			// it.
			redrawTop=true;
			if(redrawPanel)
			{
				GameEngine.drawFontStringSpaced(g,GameEngine.currentStats,0,1,1,11,0);
				GameEngine.drawFontStringSpaced(g,labelBytes[TSU.Player_Data[2]+2],0,1,94,11,0);
				redrawPanel=false;
				redrawName=true;
			}
		}
		if(redrawAnim || redrawIcon)
		{
			fillBackground(g,0,scrollOffset,GameEngine.screenWidth, maxY);
			redrawIcon=false;
			// Clearing the animation band may erase text rows, so the rows are marked for
			// redrawing.
			redrawAll=true;
			if(redrawAnim)
			{
             // Steps through frames 0 to 4 every 500 ms, a 2500 ms cycle. Index 5 is reserved for
             // the header icon.
             GameEngine.animFrame = (int)(System.currentTimeMillis()%2500L/500L);
				g.setClip(animRects[mcIndex][GameEngine.animFrame][4],animRects[mcIndex][GameEngine.animFrame][5],animRects[mcIndex][GameEngine.animFrame][0],animRects[mcIndex][GameEngine.animFrame][1]);
				// The clip is set to the frame rectangle and the sheet is offset by the source
				// X/Y, so only that frame of the sheet is drawn.
				g.drawImage(animFrames[animRects[mcIndex][GameEngine.animFrame][6]],animRects[mcIndex][GameEngine.animFrame][4]-animRects[mcIndex][GameEngine.animFrame][2],animRects[mcIndex][GameEngine.animFrame][5]-animRects[mcIndex][GameEngine.animFrame][3],20);
				redrawAnim=false;
			}
		}
		if(redrawTop || redrawName)
		{
			fillBackground(g,62,1,31,13);
			redrawTop=false;
			if(redrawName)
			{
				g.setClip(62,1,animRects[mcIndex][5][0],animRects[mcIndex][5][1]);
				g.drawImage(animFrames[animRects[mcIndex][5][6]], 62-animRects[mcIndex][5][2], 1-animRects[mcIndex][5][3], 20);
				redrawName=false;
			}
		}
		if(redrawAll)
		{
			GameEngine.selectedItem = 0;
			while (GameEngine.selectedItem < currentSprites.length)
			{
				GameEngine.drawFontStringSpaced(g,currentSprites[GameEngine.selectedItem],0,1,78,rowYs[GameEngine.selectedItem],1);
				GameEngine.selectedItem++;
			}
			redrawAll=false;
		}
		if(slotsDirty)
		{
			GameEngine.selectedItem = 0;
			while (GameEngine.selectedItem<12)
			{
				// All name characters are drawn on row 3.
				GameEngine.drawFontGlyph(g,liveSlots[GameEngine.selectedItem],0,colXs[GameEngine.selectedItem],rowYs[3],1);
				GameEngine.selectedItem++;
			}
			slotsDirty=false;
		}
		g.setClip(0,0,GameEngine.screenWidth, GameEngine.screenHeight);
		g.drawImage(spriteImage,spritePos[0],spritePos[1],20);
		if(showEnd)
		{
			if (endImage == null)
				endImage=GameEngine.loadImage(menuPath+"end.png");

			fillBackground(g, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight);

			g.drawImage(endImage, 0,GameEngine.screenHeight - 12,36);
		}
		// Moves the origin to the top of the bottom bar at Y = 130 - bottomBarHeight.
		g.translate(GameEngine.originX - g.getTranslateX(),hudRect[3] - g.getTranslateY());
		// 底部栏
			g.setColor(borderColor[0],borderColor[1],borderColor[2]);
			// A one-pixel border line in borderColor is left above the bar's fill.
			g.fillRect(0,0,GameEngine.screenWidth,bottomBarHeight);
			g.setColor(panelColor[0],panelColor[1],panelColor[2]);
			g.setClip(0,1,GameEngine.screenWidth,bottomBarHeight);
			g.fillRect(0,1,GameEngine.screenWidth,bottomBarHeight);
		if(drawText)
		{
			// When left/right labels are drawn, the state text is not drawn in the middle, and the
			// other way round.
			GameEngine.drawFontStringSpaced(g,headerText,0,2,5,markerSize,0);
			GameEngine.drawFontStringSpaced(g,footerText,0,2,GameEngine.screenWidth-5,markerSize,2);
			drawText=false;
			clearInput();
			return;
		}
		else if(drawMessage)
		{
			 // The last stateData entry holds the message that replaces the state text.
			 GameEngine.drawFontStringSpaced(g,stateData[20][0],0,2,GameEngine.centerX,markerSize,1);
			clearInput();
			return;
		}
		// stateData must have an entry for every menuState that reaches this point, and subState
		// must index a valid entry within it.
		GameEngine.drawFontStringSpaced(g,stateData[menuState][subState],0,2,GameEngine.centerX,markerSize,1);
		clearInput();
	}
	private static void setDelay(int ms)
	{
		// Absolute time in ms. setDelay(0) sets the deadline to now.
		GameEngine.splashEndTime=System.currentTimeMillis()+ms;
	}
}
