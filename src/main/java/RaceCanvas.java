import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceCanvas extends GameEngine {
    private static byte[][][] trackSegments;
    private static byte[][] npcDistances;
    private static short[] playerState = new short[3];
    private static byte[] tmpBytes;
    private static long prevTick;
    private static long tickTime;
    private static long rowMask;
    private static int frameDistance;
    private static int frameSpeed;
    private static int segmentLength;
    private static int leftEdge;
    private static int rightEdge;
    private static int aheadCount;
    private static int behindCount;
    private static int mirrorCount;
    private static short minSpeed;
    private static short carScreenX2;
    private static short maxSwerve;
    private static byte tmpByte;
    private static byte prevLapPhase;
    private static byte laneOffset;
    private static byte randIndex;
    private static byte randLimit;
    private static byte randCycle;
    private static byte randDir;
    private static byte rivalSteer;
    private static byte steerOut;
    private static byte steerSign;
    private static byte animFrame;
    private static byte segmentStep;
    private static byte curveIndex;
    private static byte curveSign;
    private static byte turnDelta;
    private static byte stripeIndex;
    private static byte farStripeIndex;
    private static byte sceneRow;
    private static byte positionBand;
    private static byte pitchOffset;
    private static byte trackType;
    private static byte roadSpriteIndex;
    private static byte mirrorSpriteIndex;
    private static byte difficulty;
    private static byte hudState;
    private static byte trackClass;
    private static boolean flashOn;
    private static boolean crashed;
    private static boolean skidFlag;
    private static boolean sortDirty;
    private static boolean creditsChanged;
    private static boolean hasMusic;
    private static boolean musicStarted;
    private static final byte[] sallyPos = {2, 37};
    private static final byte[] laneWidths;
    private static final byte[] npcOffsetA;
    private static final byte[] npcOffsetB;
    private static final byte[] leftOrder;
    private static final byte[] rightOrder;
    private static final byte[] spriteOrder;
    private static final byte[] steerLimits;
    private static final byte[] carPos;
    private static final byte[] carStateBytes;
    private static final short[] carShorts;
    private static final short[] hudRect;
    private static final short[] npcState;
    private static final short[] timeRect;
    private static final short[] speedRect;
    private static final short[] panelPos;
    private static final short[] roadWidths;
    private static final short[] roadRightWidths;
    private static final short[] roadLeftEdges;
    private static final short[] roadRightEdges;
    private static final short[] distanceRect;
    private static final short[] positionRect;
    private static final short[] gaugeRect;
    private static final short[] boxRect;
    private static final short[] boxRectB;
    private static final short[] digitX;
    private static final short[] scoreRect;
    private static final short[] creditsRect;
    private static final int[] playerDistance;
    private static final int[] rivalDistance;
    private static final int[] raceLengths;
    private static final long[] maskTable;
    private static final Image[] panImages;
    private static final Image[] carImages;
    private static final Image[] spriteImages;
    private static final byte[][] sallyRects;
    private static final byte[][] npcFlags;
    private static final byte[][] lineSprites;
    private static final short[][] carSlots;
    private static final short[][] npcSlots;
    private static final short[][] spriteBuf;
    private static final short[][] spriteBuf2;
    private static final short[][] lineBuf;
    private static final short[][][] sceneLines;
    private static final short[][][] sceneLines2;
    private static final byte[][] infoBits;
    private static final byte[][] guiBits;
    private static final byte[][] hudBits;
    private static final byte[][] iconBits;
    private static final byte[][][] countBits;
    private static final short[][][] cornerRects;
    private static final short[][][] laneColors;
    private static final short[][][] colorTable;
    private static final byte[][][] trackLengths;
    private static final byte[][][] spriteDefs;
    private static final short[][] scrollLengths;
    private static final short[][] gaugeColor;
    private static final short[][] hudSlotsA;
    private static final short[][] hudSlotsB;
    private static final short[][] sallyBoxes;
    private static final byte[][] segmentTimes;
    private static final byte[][] randTable;
    private static final byte[][] lineOrder;
    private static final short[] startAngles;
    private static final short[] maxSpeeds;
    private static final byte[] nearSizeIndex;
    private static final byte[] farSizeIndex;
    private static final byte[] randBytes;
    private static final byte[] stripeHalfWidths;
    private static final byte[] npcAccelDelays;
    private static final byte[] slopeBoost;
    private static final byte[] slopeDrag;
    private static boolean swapRightNpcs;
    private static boolean swapLeftNpcs;
    private static boolean atFork;
    private static boolean showArrows;
    private static boolean showCountdown;
    private static boolean readyShown;
    private static boolean firstFrame;
    private static boolean rivalVisible;
    private static boolean rivalDust;
    private static boolean hazardPending;
    private static boolean hazardActive;
    private static Graphics gfxRoad;
    private static Graphics gfxRoadLeft;
    private static Graphics gfxLaneBuf;
    private static Graphics gfxHud;
    private static Graphics gfxTop;
    private static Image tmpImage;
    private static Image imgHudA;
    private static Image imgHudB;
    private static Image imgHudC;
    private static Image imgHudD;
    private static Image smokeImage;
    private static Image dustImage;
    private static Image sallyImage;
    private static Image roadImage;
    private static Image roadImageLeft;
    private static Image panoramaImage;
    private static Image panoramaLeft;
    private static byte dustFrame;
    private static byte smokeFrame;
    private static byte flashTimer;
    private static byte carType;
    private static byte lapPhase;
    private static byte raceState;
    private static byte skinIndex;
    private static byte horizonRow;
    private static byte rivalHalfWidth;
    private static byte gear;
    private static byte bumpGear;
    private static byte lastJunction;
    private static byte stripeFrame;
    private static byte collisionSide;
    private static byte shakeOffset;
    private static byte forkSide;
    private static byte shownPosition;
    private static byte randPos;
    private static byte raceResult;
    private static short roadHalf;
    private static short halfWidth2;
    private static short roadCenter2;
    private static short limitLeft;
    private static short limitRight;
    private static short edgeLeft;
    private static short edgeRight;
    private static short wallLeft;
    private static short wallRight;
    private static short roadSpan;
    private static short laneStep;
    private static short stepScale;
    private static short segmentDist;
    private static int angle;
    private static int pitchAccum;
    private static int pauseSelection;
    private static int raceTime;
    private static int timeLeft;
    private static int leftBound;
    private static int rightBound;
    private static int trackEnd;
    private static int trackStart;
    private static int panWidth;
    private static int roadStart;
    private static int roadEnd;
    private static int playerOffset2;
    private static int prevOffset;
    private static int distCarry;
    private static int distAccum;
    private static int frameMillis;
    private static int speedFactor;
    private static int hudX;
    private static int hudY;
    private static int hudXB;
    private static int hudYB;
    private static byte[] rawBytes;
    private static byte[][] trackIndexes;

    static {
        byte[] hudGlyphs = {4, 11, 18};
        laneWidths = new byte[7];
        npcOffsetA = new byte[51];
        npcOffsetB = new byte[51];
        leftOrder = new byte[13];
        rightOrder = new byte[13];
        spriteOrder = new byte[13];
        steerLimits = new byte[30];
        carPos = new byte[12];
        carStateBytes = new byte[12];
        carShorts = new short[7];
        hudRect = new short[]{38, 14, 77, 0, 0, 0};
        npcState = new short[6];
        timeRect = new short[]{(short) GameEngine.centerX, 109, 1};
        speedRect = new short[]{(short) (GameEngine.screenWidth - 2), 78, 2};
        panelPos = new short[]{32, 3};
        short[] messagePos = {(short) GameEngine.centerX, 71, 1};
        roadWidths = new short[51];
        roadRightWidths = new short[51];
        roadLeftEdges = new short[51];
        roadRightEdges = new short[8];
        distanceRect = new short[]{35, 10, 89, 22};
        positionRect = new short[]{5, 10, 25, 22};
        gaugeRect = new short[]{33, 10, 94, 117};
        boxRect = new short[]{19, 10, 4, 117};
        boxRectB = new short[]{11, 10, 57, 117};
        digitX = new short[]{94, 102, 108, 116, 127};
        scoreRect = new short[]{23, 127, 2};
        creditsRect = new short[]{68, 127, 2};
        playerDistance = new int[2];
        rivalDistance = new int[2];
        raceLengths = new int[]{432500, 752000, 742000, 621000, 785000, 868000, 973000};
        maskTable = new long[]{951291249360896L, 867728902553600L, 1360310111813632L, 797360150011904L,
                1008501006528512L, 868308979021824L, 481281018166272L, 441561159564800L, 25943683366656L,
                58929032200064L, 638388839645152L, 75437812350960L, 1315686928416764L, 752668289073150L,
                1888746748280831L, 1027829152104447L, 1243333431140351L, 1384036295510015L, 1383490834662399L,
                1770518795518463L, 1911393723875583L, 2228055220158590L, 2192870781485087L, 1507582979866639L,
                1789127716241415L, 867736955518979L, 217376364625921L};
        panImages = new Image[2];
        carImages = new Image[3];
        spriteImages = new Image[9];
        sallyRects = new byte[][]{{24, 24, 0, 0}, {24, 24, 0, 0}, {24, 24, 0, 0}};
        npcFlags = new byte[3][2];
        lineSprites = new byte[51][36];
        carSlots = new short[7][7];
        npcSlots = new short[10][4];
        spriteBuf = new short[13][8];
        spriteBuf2 = new short[13][8];
        lineBuf = new short[8][2];
        sceneLines = new short[2][51][2];
        sceneLines2 = new short[2][51][2];
        infoBits = new byte[][]{new byte[9], new byte[3], new byte[3], new byte[5]};
        guiBits = new byte[][]{new byte[12], new byte[4], new byte[4], new byte[5]};
        hudBits = new byte[][]{new byte[11], new byte[7], new byte[10], new byte[11], new byte[11], new byte[9]};
        iconBits = new byte[][]{new byte[9], new byte[7], new byte[10], new byte[9], new byte[10], new byte[8],
                new byte[5]};
        countBits = new byte[][][]{{new byte[12], new byte[4]}, {new byte[8], new byte[8]}};
        cornerRects = new short[][][]{{new short[4], new short[7], new short[7], new short[4], new short[7],
                new short[7], new short[7]},
                {new short[4], new short[7], new short[7], new short[4], new short[7], new short[7], new short[7]},
                {new short[4], new short[7], new short[7], new short[4], new short[7], new short[7], new short[7]}};
        laneColors = new short[2][2][3];
        colorTable = new short[2][2][3];
        trackLengths = new byte[][][]{{new byte[14], new byte[16], new byte[19], new byte[9]},
                {new byte[3], new byte[26], new byte[26], new byte[22], new byte[18], new byte[21], new byte[7]},
                {new byte[10], new byte[21], new byte[10], new byte[26], new byte[10], new byte[17], new byte[11]},
                {new byte[22], new byte[16], new byte[13], new byte[14]},
                {new byte[3], new byte[30], new byte[18], new byte[18], new byte[22], new byte[22], new byte[18]},
                {new byte[27], new byte[26], new byte[23], new byte[13], new byte[30], new byte[31], new byte[13]},
                {new byte[16], new byte[23], new byte[17], new byte[22], new byte[28], new byte[25], new byte[26]}};
        spriteDefs = new byte[9][11][7];
        scrollLengths = new short[][]{new short[4], new short[7], new short[7], new short[4], new short[7],
                new short[7], new short[7]};
        gaugeColor = new short[2][3];
        hudSlotsA = new short[2][6];
        hudSlotsB = new short[2][6];
        sallyBoxes = new short[5][5];
        segmentTimes = new byte[][]{new byte[5], new byte[7], new byte[7], new byte[4], new byte[7], new byte[7],
                new byte[7]};
        randTable = new byte[][]{new byte[17], new byte[15], new byte[15], new byte[16], new byte[16], new byte[17],
                new byte[17]};
        lineOrder = new byte[][]{new byte[17], new byte[19], new byte[20], new byte[21], new byte[24], new byte[24],
                new byte[26], new byte[23], new byte[23], new byte[24], new byte[25], new byte[23], new byte[27],
                new byte[26], new byte[31], new byte[31], new byte[29], new byte[27], new byte[26], new byte[24],
                new byte[26], new byte[28], new byte[25], new byte[23], new byte[24], new byte[21], new byte[21]};
        startAngles = new short[7];
        maxSpeeds = new short[7];
        nearSizeIndex = new byte[51];
        farSizeIndex = new byte[8];
        randBytes = new byte[36];
        stripeHalfWidths = new byte[51];
        npcAccelDelays = new byte[3];
        slopeBoost = new byte[7];
        slopeDrag = new byte[7];
    }

    public final void load() {
        loadData();
        // Buffers must exist before begin, because loadImages paints into them.
        createBuffers();
        GameEngine.skipPaint = true;
    }

    public final void begin() {
        System.gc();
        GameEngine.skipPaint = true;
        GameEngine.inputLocked = true;
        GameEngine.clearInput();
        hasMusic = TSU.Player_Data[1] > 0;
        skinIndex = (byte) (TSU.Player_Data[17] % 2);
        // Player_Data[17] selects the track. Tracks 0–2 use traffic set 0 and tracks 3–6 use set 1,
        // each with its own palette.
        switch (TSU.Player_Data[17]) {
            case 0:
                carStateBytes[6] = 0;
                trackType = 0;
                break;
            case 1:
                carStateBytes[6] = 0;
                trackType = 1;
                break;
            case 2:
                carStateBytes[6] = 0;
                trackType = 2;
                break;
            case 3:
                carStateBytes[6] = 1;
                trackType = 0;
                break;
            case 4:
                carStateBytes[6] = 1;
                trackType = 1;
                break;
            case 5:
                carStateBytes[6] = 1;
                trackType = 2;
                break;
            case 6:
                carStateBytes[6] = 1;
                trackType = 3;
                break;
            default:
                break;
        }
        // Track class sets the hazard mix and the starting credits. Class 1 gives 5/10 and 25
        // credits, class 2 gives 3/10 and 30, and any other gives 10/10 and 35.
        switch (trackClass = TSU.Player_Data[2]) {
            case 1:
                difficulty = 5;
                carPos[8] = 25;
                break;
            case 2:
                difficulty = 3;
                carPos[8] = 30;
                break;
            default:
                difficulty = 10;
                carPos[8] = 35;
                break;
        }
        loadImages();
        // loadTrack must run before resetRace. It reloads carSlots, and resetRace then adds the
        // horizon offset to those fresh values.
        loadTrack();
        resetRace();
        GameEngine.inputLocked = false;
        if (TSU.Player_Data[1] > 0) {
            SoundPlayer.loadSounds(GameEngine.midlet, new int[]{1}, new int[]{1});
        }
    }

    public final void tick() {
        // A gap of over 2 s between ticks (for example after the app was suspended) opens the
        // pause menu.
        if (System.currentTimeMillis() - tickTime > 2000L) {
            pauseSelection = 0;
            tickTime = System.currentTimeMillis();
        }
        if (GameEngine.keyStar && pauseSelection < 0) {
            pauseSelection = 0;
        }
        // The pause menu is only honoured once the race has left the ready state. In state 0 it is
        // cancelled.
        if (pauseSelection > -1) {
            if (raceState != 0) {
                updatePause();
                // While paused only the road is redrawn. The race clock is not advanced, and
                // updatePause resets tickTime.
                if (pauseSelection > -1) {
                    renderRoad();
                    return;
                }
            } else {
                pauseSelection = -1;
            }
        }
        prevTick = tickTime;
        tickTime = System.currentTimeMillis();
        frameMillis = (int) (tickTime - prevTick);
        switch (raceState) {
            case 0:
                GameEngine.skipPaint = false;
                updateReady();
                updateRace();
                break;
            case 1:
                updateRace();
                updateCountdown();
                return;
            case 2:
                updateRace();
                return;
            case 3:
                renderRoad();
                updateFinish();
                return;
            default:
                break;
        }
    }

    private static void loadData() {
        try {
            TSU.openResource(GameEngine.midlet, "/Data/Game/gam_dat_s40.dat");
            TSU.readShorts(colorTable);
            TSU.readBytes(lineOrder);
            TSU.readBytes(spriteDefs[1]);
            TSU.readBytes(spriteDefs[2]);
            TSU.readBytes(spriteDefs[5]);
            TSU.readBytes(spriteDefs[6]);
            TSU.readBytes(spriteDefs[7]);
            TSU.readBytes(spriteDefs[8]);
            TSU.readShorts(laneColors);
            TSU.readBytes(trackLengths);
            TSU.readShorts(hudSlotsA);
            TSU.readShorts(hudSlotsB);
            TSU.readShorts(sallyBoxes);
            TSU.readShorts(gaugeColor);
            TSU.readShorts(cornerRects);
            TSU.readBytes(segmentTimes);
            TSU.readShorts(scrollLengths);
            TSU.readBytes(randTable);
            TSU.readBytes(nearSizeIndex);
            TSU.readBytes(farSizeIndex);
            TSU.readBytes(randBytes);
            TSU.readShorts(startAngles);
            TSU.readShorts(maxSpeeds);
            TSU.readBytes(stripeHalfWidths);
            TSU.readBytes(npcAccelDelays);
            TSU.readBytes(slopeBoost);
            TSU.readBytes(slopeDrag);
            TSU.closeResource();
        } catch (Throwable error) {}
        System.gc();
        // trackIndexes[t][s] holds how many segments section s of track t has, taken from the
        // lengths table.
        trackIndexes = new byte[trackLengths.length][];
        GameEngine.index = 0;
        while (GameEngine.index < trackIndexes.length) {
            trackIndexes[GameEngine.index] = new byte[trackLengths[GameEngine.index].length];
            GameEngine.index++;
        }
        GameEngine.index = 0;
        while (GameEngine.index < trackIndexes.length) {
            GameEngine.subIndex = 0;
            while (GameEngine.subIndex < trackIndexes[GameEngine.index].length) {
                trackIndexes[GameEngine.index][GameEngine.subIndex] =
                        (byte) trackLengths[GameEngine.index][GameEngine.subIndex].length;
                GameEngine.subIndex++;
            }
            GameEngine.index++;
        }
        try {
            TSU.loadResource(GameEngine.midlet, "/Data/Game/lineS.dat", lineSprites);
            try {
                TSU.openResource(GameEngine.midlet, "/Data/Game/game_txt_S40_ENG.dat");
                TSU.readBytes(infoBits);
                TSU.readBytes(countBits);
                TSU.readBytes(guiBits);
                TSU.readBytes(hudBits);
                TSU.readBytes(iconBits);
                TSU.closeResource();
            } catch (Throwable error) {}
            GameEngine.index = 0;
            while (GameEngine.index < sallyBoxes.length) {
                sallyBoxes[GameEngine.index][4] += (short) GameEngine.centerX;
                GameEngine.index++;
            }
        } catch (Throwable error) {
            GameEngine.loadError = true;
        }
        rawBytes = new byte[102];
        try {
            TSU.loadResource(GameEngine.midlet, "/Data/Game/lineL.res", rawBytes);
            for (int row = 0; row < 51; row++) {
                // Widths are stored as unsigned bytes, 0..255.
                roadWidths[row] = (short) (0xff & rawBytes[row]);
            }
            int src = 51;
            for (int row = 0; row < 51; row++) {
                npcOffsetA[row] = rawBytes[src];
                // The outer road line spans the road width plus the kerb on both sides. npcOffsetB
                // is its left end relative to the centre, −(width/2) − kerb.
                roadRightWidths[row] = (short) (rawBytes[src] * 2 + roadWidths[row]);
                npcOffsetB[row] = (byte) (-(roadWidths[row] / 2) - rawBytes[src]);
                src++;
            }
            TSU.loadResource(GameEngine.midlet, "/Data/Game/DisR_F.dat", rawBytes);
            int readPos = 0;
            int writePos = 0;
            while (readPos < rawBytes.length) {
                // Each edge distance is a big-endian signed 16-bit value. For example, bytes 1, 44
                // give 300.
                roadLeftEdges[writePos] = (short) (rawBytes[readPos++] << 8);
                roadLeftEdges[writePos] += 0xff & rawBytes[readPos++];
                writePos++;
            }
            rawBytes = null;
            rawBytes = new byte[16];
            TSU.loadResource(GameEngine.midlet, "/Data/Game/DisR_R.dat", rawBytes);
            int mirrorReadPos = 0;
            int mirrorWritePos = 0;
            while (mirrorReadPos < rawBytes.length) {
                roadRightEdges[mirrorWritePos] = (short) (rawBytes[mirrorReadPos++] << 8);
                roadRightEdges[mirrorWritePos] += 0xff & rawBytes[mirrorReadPos++];
                mirrorWritePos++;
            }
            roadEnd = roadLeftEdges[0];
            roadCenter2 = (short) (roadEnd * 2);
            // roadStart extends one row-spacing beyond the nearest mirror row, so objects fade out
            // a step after the last drawn row.
            roadStart = roadRightEdges[0] + (roadRightEdges[0] - roadRightEdges[1]);
            trackStart = roadLeftEdges[roadLeftEdges.length - 1]
                    + (roadLeftEdges[roadLeftEdges.length - 1] - roadLeftEdges[roadLeftEdges.length - 2]);
            trackEnd = roadRightEdges[roadRightEdges.length - 1];
            // first row whose edge distance is negative is the horizon row
            horizonRow = 0;
            // The first negative edge distance marks the horizon. The post-increment overshoots by
            // one, so the next line steps back.
            while (roadLeftEdges[horizonRow++] >= 0) {}
            horizonRow--;
            // The horizon row is reset to 0 so the far-end scan in addSprite stops there.
            roadLeftEdges[horizonRow] = 0;
            rightBound = trackEnd * 3 / 4;
            leftBound = roadRightEdges[5];
            rawBytes = null;
            npcDistances = new byte[2][7];
            TSU.loadResource(GameEngine.midlet, "/Data/Game/npc_0_dis.dat", npcDistances);
            tmpByte = npcDistances[1][5];
            npcDistances = (byte[][]) null;
            System.gc();
            roadHalf = roadWidths[horizonRow];
            halfWidth2 = (short) (roadHalf / 2);
            limitLeft = (short) (-halfWidth2 + tmpByte);
            limitRight = (short) (halfWidth2 - tmpByte);
            edgeLeft = (short) (-halfWidth2 + 5);
            edgeRight = (short) (halfWidth2 - 5);
            wallLeft = (short) (-halfWidth2 - 9);
            wallRight = (short) (halfWidth2 + 9);
            roadSpan = (short) (roadEnd - roadStart);
            laneStep = (short) (roadSpan / 5);
            stepScale = (short) (laneStep / 100);
            int slot = 0;
            while (slot < steerLimits.length) {
                // Random percentage of the road width. Values past half the road map to a
                // right-side offset and the rest to the mirrored left offset. For example, width
                // 60 and 80% gives 48, then 18; 30% gives −18. Results are kept 3 inside the
                // limits.
                GameEngine.tempShort = (short) (roadHalf * nextRandom() / 100);
                GameEngine.tempShort = (short) (GameEngine.tempShort > halfWidth2
                        ? GameEngine.tempShort - halfWidth2 : -GameEngine.tempShort);
                if (GameEngine.tempShort <= limitLeft) {
                    GameEngine.tempShort = (short) (limitLeft + 3);
                } else if (GameEngine.tempShort >= limitRight) {
                    GameEngine.tempShort = (short) (limitRight - 3);
                }
                steerLimits[slot++] = (byte) GameEngine.tempShort;
            }
            // HUD anchors in the data are relative. Here they are moved to screen centre and to
            // the horizon row.
            hudRect[4] += (short) (GameEngine.centerX - hudRect[0] / 2);
            hudRect[5] += (short) (58 + horizonRow - 25);
            for (int smoke = 0; smoke < hudSlotsA.length; smoke++) {
                hudSlotsA[smoke][5] += (short) (58 + horizonRow - hudSlotsA[smoke][1] + 1);
                hudSlotsA[smoke][4] += (short) GameEngine.centerX;
            }
            for (int smoke = 0; smoke < hudSlotsA.length; smoke++) {
                hudSlotsB[smoke][5] += 58 + horizonRow - hudSlotsB[smoke][1] + 1;
            }
        } catch (Throwable error) {
            GameEngine.loadError = true;
        }
    }

    private static void createBuffers() {
        panoramaImage = Image.createImage(GameEngine.screenWidth, 52);
        panoramaLeft = Image.createImage(53, 16);
        roadImage = Image.createImage(GameEngine.screenWidth, 52);
        roadImageLeft = Image.createImage(53, 16);
        imgHudA = Image.createImage(35, 10);
        imgHudB = Image.createImage(19, 10);
        imgHudC = Image.createImage(11, 10);
        imgHudD = Image.createImage(33, 10);
        gfxLaneBuf = panoramaImage.getGraphics();
        gfxHud = panoramaLeft.getGraphics();
        gfxRoad = roadImage.getGraphics();
        gfxRoadLeft = roadImageLeft.getGraphics();
        gfxTop = imgHudA.getGraphics();
        try {
            tmpImage = GameEngine.loadImage("/Data/Game/Gui.png");
            int y = -boxRect[3] + 110;
            imgHudB.getGraphics().drawImage(tmpImage, -boxRect[2], y, Graphics.TOP | Graphics.LEFT);
            imgHudC.getGraphics().drawImage(tmpImage, -boxRectB[2], y, Graphics.TOP | Graphics.LEFT);
            imgHudD.getGraphics().drawImage(tmpImage, -gaugeRect[2], y, Graphics.TOP | Graphics.LEFT);
            tmpImage = null;
            System.gc();
        } catch (Throwable error) {
            System.out.println("erro generating gui-bg-pics");
        }
    }

    public static final void releaseResources() {
        GameEngine.releaseImages(panImages);
        GameEngine.releaseImages(carImages);
        GameEngine.releaseImages(spriteImages);
        dustImage = null;
        sallyImage = null;
        smokeImage = null;
        trackSegments = (byte[][][]) null;
        rawBytes = null;
        npcDistances = (byte[][]) null;
        GameEngine.splashEndTime = 0L;
        System.gc();
    }

    private static void loadImages() {
        try {
            tmpImage = GameEngine.loadImage(
                    new StringBuffer().append("/Data/Game/sNf").append(skinIndex).append(".png").toString());
            int x = tmpImage.getWidth();
            int startX = 0;
            int startY = 0;
            for (int q2 = 0; q2 < GameEngine.screenWidth; q2 += x) {
                gfxTop.drawImage(tmpImage, q2, -38, Graphics.TOP | Graphics.LEFT);
                // The tile is anchored at its bottom edge (36 is BOTTOM|LEFT) on row 52, so it
                // fills the bottom of the road buffer.
                gfxRoad.drawImage(tmpImage, q2, 52, 36);
            }
            for (int q2 = 0; q2 < 53; q2 += x) {
                gfxRoadLeft.drawImage(tmpImage, q2, 0, Graphics.TOP | Graphics.LEFT);
            }
            tmpImage = null;

            GameEngine.pathPrefix = new StringBuffer().append("/Data/Game/dCar_").append(TSU.Player_Data[15])
                    .toString();

            carImages[0] = GameEngine.loadImageFromResource(GameEngine.midlet,
                    new StringBuffer().append(GameEngine.pathPrefix).append("_0_0.dat").toString(),
                    new StringBuffer().append("/Data/Game/dCar_").append(TSU.Player_Data[15]).append("_").
                            append(TSU.Player_Data[16]).append(".pal").toString(),
                    new StringBuffer().append(GameEngine.pathPrefix).append("_0_1.dat").toString());

            carImages[1] = GameEngine.loadImageFromResource(GameEngine.midlet,
                    new StringBuffer().append(GameEngine.pathPrefix).append("_1_0.dat").toString(),
                    new StringBuffer().append("/Data/Game/dCar_").append(TSU.Player_Data[15]).append("_").
                            append(TSU.Player_Data[16]).append(".pal").toString(),
                    new StringBuffer().append(GameEngine.pathPrefix).append("_1_1.dat").toString());

            carImages[2] = GameEngine.loadImageFromResource(GameEngine.midlet,
                    new StringBuffer().append(GameEngine.pathPrefix).append("_2_0.dat").toString(),
                    new StringBuffer().append("/Data/Game/dCar_").append(TSU.Player_Data[15]).append("_").
                            append(TSU.Player_Data[16]).append(".pal").toString(),
                    new StringBuffer().append(GameEngine.pathPrefix).append("_2_1.dat").toString());

            GameEngine.pathPrefix = null;
            System.gc();
            panWidth = 90;

            dustImage = GameEngine.loadImageFromResource(GameEngine.midlet,
                    "/Data/Game/dust_0.dat",
                    new StringBuffer().append("/Data/Game/dust_").append(skinIndex).append(".pal").toString(),
                    "/Data/Game/dust_1.dat");

            spriteImages[0] = GameEngine.loadImageFromResource(GameEngine.midlet,
                    new StringBuffer().append("/Data/Game/npc_").append(carStateBytes[6]).append("_0.dat").toString(),
                    new StringBuffer().append("/Data/Game/npc_").append(carStateBytes[6]).append("_p_").
                            append(trackType).append(".dat").toString(),
                    new StringBuffer().append("/Data/Game/npc_").append(carStateBytes[6]).append("_1.dat").toString());

            TSU.loadResource(GameEngine.midlet,
                    new StringBuffer().append("/Data/Game/npc_").append(carStateBytes[6]).append("_dis.dat").toString(),
                    spriteDefs[0]);

            spriteImages[5] = spriteImages[6] = GameEngine.loadImage(new StringBuffer().
                    append("/Data/Game/tree_").append(skinIndex).append("_0.png").toString());

            spriteImages[3] = spriteImages[4] = GameEngine.loadImageFromResource(GameEngine.midlet,
                    "/Data/Game/tree_0.dat",
                    new StringBuffer().append("/Data/Game/tree_").append(skinIndex).append("_pal.dat").toString(),
                    "/Data/Game/tree_1.dat");

            TSU.loadResource(GameEngine.midlet,
                    new StringBuffer().append("/Data/Game/tree_").append(skinIndex).append("_gro.dat").toString(),
                    spriteDefs[4]);

            TSU.loadResource(GameEngine.midlet,
                    new StringBuffer().append("/Data/Game/tree_").append(skinIndex).append("_1dis.dat").toString(),
                    spriteDefs[3]);

            spriteImages[1] = GameEngine.loadImage("/Data/Game/sign.png");
        } catch (Throwable th) {
            GameEngine.loadError = true;
        }
    }

    private static void loadTrack() {
        // One 8-byte record per segment, sized from trackIndexes for the selected track.
        trackSegments = new byte[(byte) trackIndexes[TSU.Player_Data[17]].length][][];

        for (int i = 0; i < trackSegments.length; i++) {
            trackSegments[i] = new byte[trackIndexes[TSU.Player_Data[17]][i]][8];
        }

        try {
            TSU.loadResource(GameEngine.midlet,
                    new StringBuffer().append("/Data/Game/Track_").append(TSU.Player_Data[17]).append(".dat")
                            .toString(),
                    trackSegments);
            byte[] vehData = new byte[carSlots.length * carSlots[0].length];

            TSU.loadResource(GameEngine.midlet,
                    new StringBuffer().append("/Data/Game/dCar_di_").append(TSU.Player_Data[15]).append(".dat")
                            .toString(),
                    vehData);

            int loc = 0;
            for (int i = 0; i < carSlots.length; i++) {
                for (int j = 0; j < carSlots[i].length; j++) {
                    // Car sprite data is read as signed bytes, so each value is limited to
                    // −128..127.
                    carSlots[i][j] = (short) vehData[loc++];
                }
            }
        } catch (Throwable th) {
            GameEngine.loadError = true;
        }
    }

    private static void resetRace() {
        timeLeft = 5999;
        raceTime = 0;
        pauseSelection = -1;
        pitchAccum = 0;
        angle = startAngles[TSU.Player_Data[17]];
        segmentDist = 0;
        raceState = 0;
        lapPhase = 4;
        carType = TSU.Player_Data[17];
        randLimit = (byte) (randTable[carType].length - 1);
        laneOffset = 0;
        flashTimer = 10;
        GameEngine.screenDone = false;
        musicStarted = false;
        GameEngine.inputLocked = false;
        showCountdown = false;
        GameEngine.skipPaint = true;
        readyShown = false;
        firstFrame = true;
        showArrows = TSU.Player_Data[2] < 2;
        swapLeftNpcs = false;
        swapRightNpcs = false;
        atFork = false;
        carPos[6] = TSU.Player_Data[15];
        carShorts[1] = maxSpeeds[carType];

        for (int i = 0; i < carSlots.length; i++) {
            carSlots[i][6] += (short) (58 + horizonRow + 1);
        }

        for (int i = 0; i < 3; i++) {
            npcFlags[i][0] = npcFlags[i][1] = 0;
        }

        for (int i = 0; i < carSlots.length; i++) {
            laneWidths[i] = (byte) (carSlots[i][5] - 1);
        }
        playerDistance[1] = rivalDistance[1] = 0;
        playerOffset2 = 0;
        prevOffset = -1;
        rivalDistance[0] = playerDistance[0] = raceLengths[carType];
        rivalHalfWidth = spriteDefs[0][1][5];
        carStateBytes[0] = carPos[0] = 0;
        carStateBytes[1] = carPos[1] = 0;
        carStateBytes[2] = carPos[2] = 0;
        carStateBytes[3] = carPos[3] = carStateBytes[4] = carPos[4] = carStateBytes[5] = carPos[5] = 0;
        carStateBytes[7] = 0;
        carPos[11] = 120;
        carStateBytes[11] = npcAccelDelays[carStateBytes[6]];
        distCarry = 0;
        distAccum = 0;
        carShorts[0] = playerState[0] = 0;
        carShorts[2] = -23;
        playerState[2] = 23;
        rivalVisible = true;
        lastJunction = 0;
        gear = 3;
        stripeFrame = 0;

        GameEngine.index = 0;
        while (GameEngine.index < 2) {
            GameEngine.subIndex = 0;
            while (GameEngine.subIndex < 5) {
                GameEngine.temp = 5 * GameEngine.index + GameEngine.subIndex;
                // Slots 0–4 get side 0 (treated as positive by respawnNpc) and slots 5–9 get −1.
                // Each side gets five objects evenly spaced from roadStart, plus jitter.
                npcSlots[GameEngine.temp][2] = (short) (1 * (-1 * GameEngine.index));
                npcSlots[GameEngine.temp][1] = (short) (roadStart + laneStep * GameEngine.subIndex
                        + stepScale * nextRandom());
                respawnNpc(npcSlots[GameEngine.temp]);
                GameEngine.subIndex++;
            }
            GameEngine.index++;
        }

        collisionSide = 0;
        shakeOffset = 0;
        bumpGear = 0;
        forkSide = -1;
        rivalDust = false;
        smokeFrame = 2;
        dustFrame = 2;
        shownPosition = 5;
        // The random stream starts at one of the first 8 positions, chosen from the clock.
        randPos = (byte) (System.currentTimeMillis() & 7L);
        raceResult = -1;

        npcState[5] = -2000;
        hazardPending = true;
        hazardActive = false;
        npcState[1] = npcState[3] = 10000;
        GameEngine.resetValues(npcState, 0, 3);
        tmpImage = null;
        System.gc();
        updateRace();
    }

    private static void updateRace() {
        // Aims at a fixed 81 ms frame. frameMillis still carries the real gap, so movement stays
        // tied to elapsed time.
        GameEngine.splashEndTime = tickTime + 81L;
        // Per-frame scale for acceleration and steering. At the target 81 ms frame this is 2. Any
        // frame shorter than 40 ms gives 0, so that frame adds no speed change.
        speedFactor = frameMillis / 40;
        if (raceState > 1) {
            raceTime += frameMillis;
            if (playerOffset2 <= roadEnd && playerOffset2 >= roadStart && carStateBytes[3] <= 0 && !crashed
                    && rivalDistance[1] >= minSpeed) {
                rivalSteer = rivalSteering();
            } else {
                rivalSteer = 0;
                crashed = false;
            }
            playerState[1] = cornerRects[trackClass][carType][carStateBytes[1]];
            if (playerOffset2 < leftBound) {
                playerState[1] += slopeBoost[carType];
            } else if (playerOffset2 > rightBound) {
                playerState[1] -= slopeDrag[carType];
            }
            // This assignment overrides the value set just above. The boost applies only below
            // leftBound.
            playerState[1] = playerOffset2 > leftBound ? cornerRects[trackClass][carType][carStateBytes[1]]
                    : (short) (cornerRects[trackClass][carType][carStateBytes[1]] + slopeBoost[carType]);
            if (rivalDistance[0] < 0) {
                carStateBytes[3] = 1;
                carStateBytes[5] = -20;
            }
            playerState[1]--;
            updateCar(carStateBytes, playerState, rivalSteer, limitLeft, limitRight);
            carPos[7] = 0;
            if (GameEngine.dirY < 0) {
                carShorts[0] -= 10 * speedFactor;
            }
            if (carShorts[2] >= edgeLeft && carShorts[2] <= edgeRight) {
                steerSign = 0;
                dustFrame = 2;
            } else {
                carShorts[0] -= 2 * speedFactor + 1;
                steerSign = (byte) (~steerSign & 1);
                dustFrame--;
                if (dustFrame < 0) {
                    dustFrame = 2;
                }
                skidFlag = true;
                playHitSound();
            }
            // Steering response grows with speed, at one extra unit for every 80 speed units.
            // Reverse speed counts as 0.
            GameEngine.temp = carShorts[0] < 0 ? 0 : carShorts[0] / 80;
            tmpByte = (byte) (GameEngine.dirX * (2 + GameEngine.temp) * speedFactor / 2);
            if (tmpByte < 0) {
                gear--;
                if (!skidFlag) {
                    carShorts[0] -= 2 * speedFactor;
                }
            } else if (tmpByte > 0) {
                gear++;
                if (!skidFlag) {
                    carShorts[0] -= 2 * speedFactor;
                }
            }
            // During a strong bump (timer above 6), the lean sprite is pushed by the collision
            // amount.
            if (carPos[3] > 6) {
                gear += bumpGear;
            }
            // gear indexes carSlots and laneWidths (7 entries), so it is kept within 0..6.
            gear = gear > 6 ? (byte) 6 : gear < 0 ? (byte) 0 : gear;
            updateCar(carPos, carShorts, tmpByte, wallLeft, wallRight);
            if (carShorts[0] > 0) {
                // Stripes advance by at least 1 whenever the car moves, and by one extra for every
                // 19 speed units. They wrap at 27 to match maskTable.
                tmpByte = (byte) (carShorts[0] / 19);
                if (tmpByte < 1) {
                    tmpByte = 1;
                }
                stripeFrame += tmpByte;
                stripeFrame %= 27;
            }
        }

        frameDistance = moveCar(carShorts, playerDistance);
        frameSpeed = moveCar(playerState, rivalDistance);
        prevOffset = playerOffset2;
        playerOffset2 = rivalDistance[1] - playerDistance[1];
        distAccum += frameDistance;
        distCarry += frameSpeed;

        // Near the end of the player's count, hudState 0 is requested for the next paint.
        if (playerDistance[0] < 10000) {
            hudState = 0;
        }
        // The result is decided once the rival's count runs out: 1 if the rival covered more than
        // the player, else 0.
        if (rivalDistance[0] <= 0 && raceState == 2) {
            raceResult = (byte) (rivalDistance[1] > playerDistance[1] ? 1 : 0);
        }
        if (playerDistance[0] <= 0) {
            if (raceResult != 1) {
                raceResult = 0;
            }
            raceState = 3;
        }

        // Whoever is behind is advanced second, so junction flags written by the leader are
        // visible in the same frame.
        if (playerDistance[1] > rivalDistance[1]) {
            advancePlayer();
            advanceRival();
        } else {
            advanceRival();
            advancePlayer();
        }

        // Time-steps per segment. The segment's length ×1000 is split into trackSegments[..][0]
        // equal steps. For example, length 20 with 4 steps gives 5000 units per step, so distAccum
        // 12000 falls in step 2.
        segmentLength = trackLengths[carType][carPos[1]][carPos[2]] * 1000 / trackSegments[carPos[1]][carPos[2]][0];
        segmentStep = (byte) (distAccum / segmentLength);
        // The curve row starts at byte 1 and advances by byte 2 for each completed step, so the
        // bend tightens or eases across the segment.
        curveIndex = (byte) (trackSegments[carPos[1]][carPos[2]][1]
                + segmentStep * trackSegments[carPos[1]][carPos[2]][2]);
        curveSign = trackSegments[carPos[1]][carPos[2]][3];

        if (trackSegments[carPos[1]][carPos[2]][4] != 0) {
            // Heading changes by one unit for every (byte 4 × 17) distance units. For example,
            // byte 4 = 2 gives 34, so 100 units turn by 2 and carry 32 into the next frame (line
            // 944). A zero byte 4 means a straight segment, and the accumulator is cleared.
            GameEngine.temp = trackSegments[carPos[1]][carPos[2]][4] * 17;
            pitchAccum += frameDistance;
            turnDelta = (byte) (pitchAccum / GameEngine.temp * curveSign);
            // Above speed 60 a bend pushes the car outward, scaled by byte 5. The push is then
            // clamped to the walls.
            if (carShorts[0] > 60) {
                carShorts[2] += (byte) (turnDelta * trackSegments[carPos[1]][carPos[2]][5] / -8);
                if (carShorts[2] < wallLeft) {
                    carShorts[2] = wallLeft;
                } else if (carShorts[2] > wallRight) {
                    carShorts[2] = wallRight;
                }
            }
            // Heading is kept within 0..360 so the panorama lookup in render stays in range.
            angle += turnDelta;
            if (angle < 0) {
                angle += 360;
            } else if (angle > 360) {
                angle -= 360;
            }
            pitchAccum %= GameEngine.temp;
        } else {
            pitchAccum = 0;
            turnDelta = 0;
        }

        segmentDist += (short) frameDistance;
        // Each time the scroll distance for this section is passed, the horizon offset takes one
        // step. It climbs from 0 to a random peak and back to 0, and only then draws a new peak.
        if (segmentDist >= scrollLengths[carType][carPos[1]]) {
            segmentDist %= scrollLengths[carType][carPos[1]];
            if (laneOffset == 0) {
                randCycle = nextScenery();
                randDir = 1;
            } else if (laneOffset == randCycle) {
                randDir = -1;
            }
            laneOffset += randDir;
        }

        mirrorSpriteIndex = -1;
        roadSpriteIndex = -1;
        mirrorCount = -1;
        behindCount = -1;
        aheadCount = -1;

        if (hazardActive) {
            npcState[3] = npcState[1];
            // The hazard closes by the player's distance minus its own speed (npcState[4]) over
            // the frame, using the same 1/36 scale as moveCar.
            npcState[1] -= (short) (frameDistance - npcState[4] * frameMillis / 36);
            if (npcState[3] > roadEnd && carPos[2] >= trackSegments[carPos[1]].length - 2) {
                npcState[5] = -300;
                hazardActive = false;
            } else if (hazardPending && npcState[3] <= roadEnd) {
                if (playerOffset2 >= roadStart && playerOffset2 <= roadEnd) {
                    if (playerState[2] > -carSlots[0][5] && playerState[2] < carSlots[0][5]) {
                        npcState[2] = (short) (nextRandom() % (maxSwerve - carSlots[0][5]) + carSlots[0][5]);
                    } else {
                        npcState[2] = (short) (nextRandom() % maxSwerve);
                    }
                    npcState[2] *= (short) (playerState[2] > 0 ? -1 : 1);
                } else {
                    GameEngine.temp = nextRandom();
                    npcState[2] = (short) (GameEngine.temp > 50 ? 1 : -1);
                    npcState[2] *= (short) (GameEngine.temp % maxSwerve);
                }
                npcState[1] = (short) (roadEnd + frameDistance);
                hazardPending = false;
            } else if (npcState[1] > -roadCenter2 && npcState[1] < roadCenter2) {
                if (npcState[0] > 5) {
                    checkHazardCollision();
                }
            } else {
                npcState[5] = 0;
                hazardActive = false;
                npcState[3] = npcState[1] = roadCenter2;
            }
        } else {
            // The idle time is counted in ms until the per-section delay from segmentTimes is
            // reached.
            npcState[5] += (short) frameMillis;
            if (npcState[5] > segmentTimes[carType][carPos[1]]) {
                spawnHazard();
            }
        }

        checkRivalCollision();
        renderRoad();

        GameEngine.slot = 0;
        while (GameEngine.slot < 10) {
            npcSlots[GameEngine.slot][3] = npcSlots[GameEngine.slot][1];
            npcSlots[GameEngine.slot][1] -= (short) frameDistance;
            // Objects that pass behind roadStart respawn at the far end. The overshoot is kept, so
            // the spacing between objects does not drift.
            if (npcSlots[GameEngine.slot][1] < roadStart) {
                GameEngine.temp = npcSlots[GameEngine.slot][1] - roadStart;
                npcSlots[GameEngine.slot][1] = (short) (roadEnd + frameDistance - GameEngine.temp);
                respawnNpc(npcSlots[GameEngine.slot]);
            }
            GameEngine.slot++;
        }

        // Slots 0–4 sit on the positive side and 5–9 on the negative side (see resetRace). Only
        // the side the car is hugging is tested.
        if (carShorts[2] <= edgeLeft) {
            GameEngine.index = 5;
            while (GameEngine.index < 10) {
                if (npcSlots[GameEngine.index][0] == 1) {
                    checkRoadsideHit(npcSlots[GameEngine.index]);
                }
                GameEngine.index++;
            }
        }
        if (carShorts[2] >= edgeRight) {
            GameEngine.index = 0;
            while (GameEngine.index < 5) {
                if (npcSlots[GameEngine.index][0] == 1) {
                    checkRoadsideHit(npcSlots[GameEngine.index]);
                }
                GameEngine.index++;
            }
        }

        // The mirror view shifts opposite to the player's side offset, at one pixel per 6 units.
        pitchOffset = (byte) (26 - carShorts[2] / 6);
        gfxHud.setClip(0, 0, 53, 16);
        gfxHud.drawImage(roadImageLeft, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawMirrorRoad();
        drawMirrorEdges();

        if (creditsChanged) {
            // carPos[8] is the credit count (25/30/35 by class). Running out ends the race with
            // result 3.
            if (carPos[8] <= 0) {
                carPos[8] = 0;
                raceState = 3;
                raceResult = 3;
            }
            playHitSound();
            shakeOffset = 4;
        } else {
            shakeOffset = 0;
        }

        if (!hazardPending && npcState[1] <= roadEnd) {
            addSprite(npcState[1], npcState[2], spriteDefs[npcState[0]], 0);
        }

        if (atFork) {
            if (forkSide > 0) {
                addSprite(playerOffset2, playerState[2], spriteDefs[0], 1);
                if (rivalDust) {
                    addSprite(-1, playerState[2], spriteDefs[8], 1);
                    rivalDust = false;
                }
            } else {
                addSprite(playerOffset2, playerState[2], spriteDefs[0], 0);
                if (rivalDust) {
                    addSprite(-1, playerState[2], spriteDefs[8], 0);
                    rivalDust = false;
                }
            }
            GameEngine.item = 5;
            while (GameEngine.item < 10) {
                addSprite(npcSlots[GameEngine.item][1], npcSlots[GameEngine.item][2],
                        spriteDefs[npcSlots[GameEngine.item][0]], 0);
                GameEngine.item++;
            }
            GameEngine.item = 0;
            while (GameEngine.item < 5) {
                addSprite(npcSlots[GameEngine.item][1], npcSlots[GameEngine.item][2],
                        spriteDefs[npcSlots[GameEngine.item][0]], 1);
                GameEngine.item++;
            }
            atFork = false;
        } else {
            if (rivalVisible) {
                addSprite(playerOffset2, playerState[2], spriteDefs[0], 0);
                if (rivalDust) {
                    addSprite(-1, playerState[2], spriteDefs[8], 0);
                    rivalDust = false;
                }
            }
            GameEngine.item = 0;
            while (GameEngine.item < 10) {
                addSprite(npcSlots[GameEngine.item][1], npcSlots[GameEngine.item][2],
                        spriteDefs[npcSlots[GameEngine.item][0]], 0);
                GameEngine.item++;
            }
        }

        sortSprites(leftOrder, aheadCount);
        sortSprites(rightOrder, behindCount);

        // mirror sprites are drawn nearest last
        do {
            sortDirty = false;
            GameEngine.index = 0;
            while (GameEngine.index < mirrorCount) {
                // The mirror list sorts ascending, the reverse of the road lists.
                if (spriteBuf2[spriteOrder[GameEngine.index]][0] > spriteBuf2[spriteOrder[GameEngine.index + 1]][0]) {
                    tmpByte = spriteOrder[GameEngine.index];
                    spriteOrder[GameEngine.index] = spriteOrder[GameEngine.index + 1];
                    spriteOrder[GameEngine.index + 1] = tmpByte;
                    sortDirty = true;
                }
                GameEngine.index++;
            }
        } while (sortDirty);

        if (mirrorCount >= 0) {
            GameEngine.index = 0;
            while (GameEngine.index <= mirrorCount) {
                gfxHud.setClip(0, 0, 53, 16);
                gfxHud.clipRect(spriteBuf2[spriteOrder[GameEngine.index]][2],
                        spriteBuf2[spriteOrder[GameEngine.index]][3],
                        spriteBuf2[spriteOrder[GameEngine.index]][4],
                        spriteBuf2[spriteOrder[GameEngine.index]][5]);
                gfxHud.drawImage(spriteImages[spriteBuf2[spriteOrder[GameEngine.index]][1]],
                        spriteBuf2[spriteOrder[GameEngine.index]][6],
                        spriteBuf2[spriteOrder[GameEngine.index]][7], Graphics.TOP | Graphics.LEFT);
                GameEngine.index++;
            }
        }

        // With no steering input, the lean returns one step per frame toward 3, the centre sprite.
        if (GameEngine.dirX == 0 && gear != 3) {
            if (gear > 3) {
                gear--;
            } else {
                gear++;
            }
        }

        if (gear > 6) {
            gear = 6;
        } else if (gear < 0) {
            gear = 0;
        }

        carShorts[3] = (short) (GameEngine.centerX - carSlots[gear][5]);
        carShorts[4] = (short) (carSlots[gear][6] - steerSign - shakeOffset);
        carShorts[5] = (short) (carShorts[3] - carSlots[gear][3]);
        carShorts[6] = (short) (carShorts[4] - carSlots[gear][4]);

        if (smokeFrame > 0) {
            smokeFrame--;
            hudX = hudSlotsA[smokeFrame][4] - hudSlotsA[smokeFrame][2] + (3 - gear) * 2;
            hudY = hudSlotsA[smokeFrame][5] + steerSign - shakeOffset;
        } else {
            smokeFrame = 2;
        }

        if (dustFrame < 2) {
            if (carShorts[2] < 0) {
                hudXB = carShorts[3] - hudSlotsB[dustFrame][4];
            } else {
                hudXB = carShorts[3] + carSlots[gear][1] + hudSlotsB[dustFrame][4] - hudSlotsB[dustFrame][0];
            }
            hudYB = hudSlotsB[dustFrame][5] + steerSign - shakeOffset;
        }

        tmpBytes = null;
        tmpBytes = GameEngine.toDigits(playerDistance[0] / 10);

        GameEngine.temp = raceTime;
        // Splits ms into minutes, tens of seconds, seconds and tenths. For example, 83450 ms gives
        // 1, 2, 3, 4.
        GameEngine.frameData[0][0] = (byte) (GameEngine.temp / 60000);
        GameEngine.temp %= 60000;
        GameEngine.frameData[1][0] = (byte) (GameEngine.temp / 10000);
        GameEngine.temp %= 10000;
        GameEngine.frameData[2][0] = (byte) (GameEngine.temp / 1000);
        GameEngine.temp %= 1000;
        GameEngine.frameData[3][0] = (byte) (GameEngine.temp / 100);

        // 420000 ms is 7 minutes. Past that, the race ends with result 2.
        if (raceTime > 420000) {
            raceState = 3;
            raceResult = 2;
        }

        // The gap to the rival is shown in units of 10, capped at 9999 to fit four digits.
        GameEngine.temp = playerOffset2 > 0 ? playerOffset2 / 10 : -playerOffset2 / 10;
        if (GameEngine.temp > 9999) {
            GameEngine.temp = 9999;
        }
        GameEngine.toDigits(GameEngine.temp);

        positionBand = (byte) (rivalDistance[1] > playerDistance[1] ? 2 : 1);
    }

    private static void renderRoad() {
        gfxLaneBuf.setClip(0, 0, 128, 52);
        gfxLaneBuf.drawImage(roadImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // stripeFrame runs 0..26. Frames 0–23 map to 2–25 and frames 24–26 map to 0–2, so the
        // index always stays inside the 27-entry maskTable and lineOrder.
        stripeIndex = stripeFrame < 24 ? (byte) (stripeFrame + 2) : (byte) (3 + stripeFrame - 27);
        // The far phase is shifted 4 ahead and wraps the same way. Frames 0–21 map to 4–25 and
        // frames 22–26 map to 0–4.
        farStripeIndex = stripeFrame < 22 ? (byte) (stripeFrame + 4) : (byte) (5 + stripeFrame - 27);

        carScreenX2 = (short) (GameEngine.centerX - carShorts[2]);

        // Order matters. Right lane fills sceneLines, left lane reads them, and stripes are drawn
        // last on top.
        drawRightLane(sceneLines[0]);

        if (atFork) {
            sceneRow = 0;
            // At a fork the second branch is drawn mirrored by flipping the curve sign. Every flip
            // is paired, so curveSign returns to its segment value once both branches are drawn.
            curveSign *= -1;
            drawRightLane(sceneLines[1]);
            drawLeftLane(sceneLines2[1], sceneLines[1]);
            curveSign *= -1;
            drawLeftLane(sceneLines2[0], sceneLines[0]);
            drawStripes();
            curveSign *= -1;
            drawStripes();
            curveSign *= -1;

            // Once the player has picked a branch, roadside objects (type 1) on that side become
            // type 3 and are pushed outward by three edge widths, so they no longer sit on the
            // kerb of the road being left.
            if (swapRightNpcs) {
                GameEngine.index = 5;
                while (GameEngine.index < 10) {
                    if (npcSlots[GameEngine.index][0] == 1) {
                        npcSlots[GameEngine.index][0] = 3;
                        npcSlots[GameEngine.index][2] -= (short) (3 * npcOffsetA[horizonRow]);
                        swapRightNpcs = false;
                    }
                    GameEngine.index++;
                }
            } else if (swapLeftNpcs) {
                GameEngine.index = 0;
                while (GameEngine.index < 5) {
                    if (npcSlots[GameEngine.index][0] == 1) {
                        npcSlots[GameEngine.index][0] = 3;
                        npcSlots[GameEngine.index][2] += (short) (3 * npcOffsetA[horizonRow]);
                        swapLeftNpcs = false;
                    }
                    GameEngine.index++;
                }
            }
        } else {
            sceneRow = curveIndex;
            drawLeftLane(sceneLines2[0], sceneLines[0]);
            drawStripes();
        }
    }

    private static void respawnNpc(short[] npc) {
        // Only the side sign is kept from the previous lateral value. It is then rescaled.
        npc[2] = (short) (npc[2] < 0 ? -1 : 1);
        // nextRandom can be negative, so randomValue ranges over −13..13. Only 0 (about 1 in 27)
        // gives a roadside object (type 1) at the road edge.
        GameEngine.randomValue = nextRandom() % 14;
        if (GameEngine.randomValue == 0) {
            npc[0] = 1;
            npc[2] *= (short) (halfWidth2 + npcOffsetA[horizonRow]);
            return;
        }
        // Other objects become type 3 or 4 depending on parity. The negation keeps a negative
        // remainder from going below 3.
        npc[0] = (short) (3 + (GameEngine.randomValue < 0 ? -GameEngine.randomValue % 2 : GameEngine.randomValue % 2));
        // Their distance from the road is 3 to 7 edge widths, again taken from the random value.
        npc[2] *= (short) (halfWidth2 + npcOffsetA[horizonRow] * (3 + (GameEngine.randomValue < 0 ? -GameEngine.randomValue % 5 : GameEngine.randomValue % 5)));
    }

    private static void spawnHazard() {
        // No hazard spawns in the last two segments of a section. The timer restarts at −200 ms,
        // so it retries shortly.
        if (carPos[2] >= trackSegments[carPos[1]].length - 2) {
            npcState[5] = -200;
            return;
        }
        npcState[1] = (short) (roadEnd + 2000);
        // difficulty is the chance out of 10 of spawning type 6 rather than type 7. maxSwerve
        // keeps the chosen sprite within the road.
        if (nextRandom() % 10 < difficulty) {
            npcState[4] = 90;
            npcState[0] = 6;
            maxSwerve = (short) (halfWidth2 - 4 - spriteDefs[6][1][5]);
        } else {
            npcState[4] = 100;
            npcState[0] = 7;
            maxSwerve = (short) (halfWidth2 - 2 - spriteDefs[7][1][5]);
        }
        hazardActive = true;
        hazardPending = true;
        npcState[5] = 0;
        npcState[3] = npcState[1];
    }

    private static void checkRoadsideHit(short[] vehData) {
        // A roadside object hits only once it is 10 units or less ahead and was still in the
        // window last frame. A hit turns it into type 2, costs one credit, and triggers the flash.
        if (vehData[1] <= 10 && vehData[3] > -300) {
            vehData[0] = 2;
            flashTimer = -1;
            carPos[8]--;
            creditsChanged = true;
        }
    }

    private static void checkCollision(int before, int after, short center, short halfSize) {
        collisionSide = 0;
        // Objects count only while they are within the window from 10 ahead to −300 behind.
        // Testing both the previous and the current position still catches one that jumped the
        // whole window in a single frame.
        if (after > 10 && before > 10) {
            return;
        }
        if (after < -300 && before < -300) {
            return;
        }
        // The car's half-width depends on its lean sprite (gear), so a leaning car is narrower or
        // wider.
        leftEdge = carShorts[2] - laneWidths[gear];
        rightEdge = carShorts[2] + laneWidths[gear];
        GameEngine.lineX1 = center - halfSize;
        GameEngine.lineX2 = center + halfSize;
        // collisionSide −1 means the object overlaps the car's left edge and 1 its right edge. An
        // object lying wholly inside the car gets the side of its centre.
        if (GameEngine.lineX2 > leftEdge && GameEngine.lineX1 <= leftEdge) {
            collisionSide = -1;
            return;
        }
        if (GameEngine.lineX1 < rightEdge && GameEngine.lineX2 >= rightEdge) {
            collisionSide = 1;
            return;
        }
        if (GameEngine.lineX1 >= leftEdge && GameEngine.lineX2 <= rightEdge) {
            collisionSide = (byte) (center < carShorts[2] ? -1 : 1);
        }
    }

    private static void checkHazardCollision() {
        checkCollision(npcState[3], npcState[1], npcState[2], (short) spriteDefs[npcState[0]][1][5]);
        if (collisionSide == 0) {
            return;
        }
        if (npcState[0] == 7) {
            carPos[3] = 8;
            carPos[4] = (byte) (-collisionSide * 2);
            bumpGear = (byte) (collisionSide * 2);
            carShorts[2] += (short) (carPos[4] * 5);
            // Hit from the front (object was ahead last frame): lose a credit and push the hazard
            // ahead by two frames' distance. Hit from behind: only dust and sound.
            if (npcState[3] >= 0) {
                flashTimer = -1;
                carPos[5] = -1;
                npcState[1] = (short) (npcState[3] + frameDistance * 2);
                carPos[8]--;
                creditsChanged = true;
            } else {
                carPos[5] = 0;
                addSprite(-1, npcState[2], spriteDefs[8], 0);
                playHitSound();
            }
        } else {
            bumpGear = (byte) (collisionSide * 2);
            npcState[0] = 5;
            npcState[4] = 0;
            carPos[4] = 0;
            // A front hit freezes the crashed object in place. A hit from behind parks it at −2,
            // just behind the car.
            if (npcState[3] >= 0) {
                flashTimer = -1;
                npcState[1] = npcState[3];
                carPos[8]--;
                creditsChanged = true;
            } else {
                addSprite(-1, npcState[2], spriteDefs[8], 0);
                npcState[1] = npcState[3] = -2;
                playHitSound();
            }
        }
        gear += bumpGear;
        gear = gear > 6 ? (byte) 6 : gear < 0 ? (byte) 0 : gear;
    }

    private static void checkRivalCollision() {
        checkCollision(prevOffset, playerOffset2, playerState[2], (short) rivalHalfWidth);
        if (collisionSide != 0) {
            carPos[3] = 8;
            carPos[4] = (byte) (-collisionSide * 2);
            carStateBytes[3] = 8;
            carStateBytes[4] = (byte) (collisionSide * 2);
            // When the rival was ahead, the rival is moved one frame's distance further ahead and
            // distCarry is resynced to the player's segment progress, which separates the two
            // cars.
            if (prevOffset >= 0) {
                flashTimer = -1;
                bumpGear = (byte) (-collisionSide * 2);
                carShorts[2] += (short) (carPos[4] * 2);
                carPos[5] = -2;
                rivalDistance[0] = playerDistance[0] - frameDistance;
                rivalDistance[1] = playerDistance[1] + frameDistance;
                playerOffset2 = rivalDistance[1] - playerDistance[1];
                distCarry = distAccum + frameDistance;
                carPos[8]--;
                creditsChanged = true;
            } else {
                bumpGear = (byte) (collisionSide * 2);
                carShorts[2] += (short) (carPos[4] * 5);
                carStateBytes[5] = -2;
                carPos[5] = 0;
                playHitSound();
                rivalDust = true;
            }
            gear += bumpGear;
            gear = gear > 6 ? (byte) 6 : gear < 0 ? (byte) 0 : gear;
        }
    }

    /**
     * Returns values from the fixed randBytes table in a cycle. The same start position gives the
     * same sequence.
     */
    private static byte nextRandom() {
        randPos++;
        if (randPos >= randBytes.length) {
            randPos = 0;
        }
        return randBytes[randPos];
    }

    private static void sortSprites(byte[] order, int last) {
        do {
            sortDirty = false;
            GameEngine.index = 0;
            while (GameEngine.index < last) {
                // Sorts indices by descending distance so far sprites are drawn first. last is the
                // highest filled index, and −1 means none.
                if (spriteBuf[order[GameEngine.index]][0] < spriteBuf[order[GameEngine.index + 1]][0]) {
                    tmpByte = order[GameEngine.index];
                    order[GameEngine.index] = order[GameEngine.index + 1];
                    order[GameEngine.index + 1] = tmpByte;
                    sortDirty = true;
                }
                GameEngine.index++;
            }
        } while (sortDirty);
    }

    private static void addSprite(int npcLocation, int baseLine, byte[][] sprData, int spriteOffsetRel) {
        if (npcLocation <= roadEnd && npcLocation >= roadStart) {
            if (npcLocation >= trackStart) {
                int idx;
                // Scan from the far end for the nearest row whose edge distance is still at least
                // npcLocation. That row sets the sprite's size and screen row.
                for (idx = roadLeftEdges.length - 1; npcLocation > roadLeftEdges[idx]; idx--) {}
                byte size = nearSizeIndex[idx];
                roadSpriteIndex++;
                int step1Delta = baseLine * (roadWidths[idx] / 2) / halfWidth2;
                // Rows above the current horizon offset are not drawn, so the sprite's row is
                // lowered to laneOffset at most.
                int offsetVal = laneOffset > idx ? laneOffset : idx;
                spriteBuf[roadSpriteIndex][2] = (short) (sceneLines2[spriteOffsetRel][offsetVal][0]
                        + roadWidths[offsetVal] / 2 + step1Delta - sprData[size][5]);
                if (spriteBuf[roadSpriteIndex][2] < GameEngine.screenWidth
                        && spriteBuf[roadSpriteIndex][2] + sprData[size][1] >= 0) {
                    spriteBuf[roadSpriteIndex][3] = (short) (59 + offsetVal - sprData[size][6]);
                    spriteBuf[roadSpriteIndex][4] = (short) sprData[size][1];
                    spriteBuf[roadSpriteIndex][5] = (short) sprData[size][2];
                    // Trims the clip height so the sprite does not extend past y 110, where the
                    // GUI strip is drawn.
                    GameEngine.temp = 110 - (spriteBuf[roadSpriteIndex][3] + spriteBuf[roadSpriteIndex][5]);
                    if (GameEngine.temp < 1) {
                        spriteBuf[roadSpriteIndex][5] += (short) GameEngine.temp;
                    }
                    spriteBuf[roadSpriteIndex][6] = (short) (spriteBuf[roadSpriteIndex][2] - sprData[size][3]);
                    spriteBuf[roadSpriteIndex][7] = (short) (spriteBuf[roadSpriteIndex][3] - sprData[size][4]);
                    spriteBuf[roadSpriteIndex][1] = (short) sprData[size][0];
                    spriteBuf[roadSpriteIndex][0] = (short) npcLocation;
                    // Objects ahead (≥0) are drawn before the car and objects behind are drawn
                    // after it, so each goes in its own order list.
                    if (npcLocation >= 0) {
                        aheadCount++;
                        leftOrder[aheadCount] = roadSpriteIndex;
                    } else {
                        behindCount++;
                        rightOrder[behindCount] = roadSpriteIndex;
                    }
                } else {
                    roadSpriteIndex--;
                }
            }
            // The same object can also appear in the rear-view mirror. The mirror uses the 8-row
            // edge table and the 53-pixel-wide buffer.
            if (npcLocation <= trackEnd) {
                int idx;
                for (idx = 0; npcLocation > roadRightEdges[idx]; idx++) {}
                byte size = farSizeIndex[idx];
                mirrorSpriteIndex++;
                int step1Delta = baseLine * (roadWidths[idx] / 2) / halfWidth2;
                spriteBuf2[mirrorSpriteIndex][2] = (short) (lineBuf[7 - idx][0] + roadWidths[idx] / 2 + step1Delta
                        - sprData[size][5]);
                if (spriteBuf2[mirrorSpriteIndex][2] >= 53 || spriteBuf2[mirrorSpriteIndex][2] + sprData[size][1] < 0) {
                    mirrorSpriteIndex--;
                    return;
                }
                spriteBuf2[mirrorSpriteIndex][3] = (short) (8 + idx - sprData[size][6]);
                spriteBuf2[mirrorSpriteIndex][4] = (short) sprData[size][1];
                spriteBuf2[mirrorSpriteIndex][5] = (short) sprData[size][2];
                spriteBuf2[mirrorSpriteIndex][6] = (short) (spriteBuf2[mirrorSpriteIndex][2] - sprData[size][3]);
                spriteBuf2[mirrorSpriteIndex][7] = (short) (spriteBuf2[mirrorSpriteIndex][3] - sprData[size][4]);
                spriteBuf2[mirrorSpriteIndex][1] = (short) sprData[size][0];
                spriteBuf2[mirrorSpriteIndex][0] = (short) npcLocation;
                mirrorCount++;
                spriteOrder[mirrorCount] = mirrorSpriteIndex;
            }
        }
    }

    private static void updatePause() {
        if (GameEngine.dirY != 0) {
            // Selection is 0 (resume) or 1 (quit). The 350 ms delay keeps one key press from
            // stepping twice.
            pauseSelection = GameEngine.addWithinRange(pauseSelection, GameEngine.dirY, 0, 1);
            GameEngine.splashEndTime = System.currentTimeMillis() + 350L;
            return;
        }
        if (GameEngine.keyFire) {
            if (pauseSelection == 0) {
                pauseSelection = -1;
            } else {
                GameEngine.splashEndTime = tickTime + 100L;
                playHitSound();
                GameEngine.screenDone = true;
                // Exit code −1 reports a quit rather than a race result.
                GameEngine.stateCode = -1;
            }
        }
        tickTime = System.currentTimeMillis();
    }

    private static void updateReady() {
        hudState = 1;
        GameEngine.skipPaint = false;
        GameEngine.splashEndTime = tickTime + 100L;
        if (!readyShown) {
            return;
        }
        // Fire is only accepted after render has shown the ready prompt at least once.
        if (GameEngine.keyFire) {
            raceState++;
            tickTime = System.currentTimeMillis();
            showCountdown = true;
            GameEngine.splashEndTime = 0L;
        }
    }

    private static void updateCountdown() {
        hudState = 0;
        GameEngine.splashEndTime = tickTime + 100L;
        smokeFrame = 2;
        timeLeft -= frameMillis;
        prevLapPhase = lapPhase;
        // timeLeft starts at 5999, so the phase counts 3, 2, 1, 0 at 1500 ms each. Reaching 0
        // starts the race (state 2).
        lapPhase = (byte) (timeLeft / 1500);
        if (lapPhase < prevLapPhase) {
            switch (lapPhase) {
                case 0:
                    playHitSound();
                    raceState++;
                    tickTime = System.currentTimeMillis();
                    break;
                case 1:
                    return;
                case 2:
                    return;
                case 3:
                    return;
                default:
                    break;
            }
        }
    }

    private void updateFinish() {
        if (!musicStarted && hasMusic) {
            SoundPlayer.loadSounds(GameEngine.midlet, new int[]{0}, new int[]{-1});
            SoundPlayer.playSound(0);
            musicStarted = true;
        }
        GameEngine.splashEndTime = tickTime + 200L;
        smokeFrame = 2;
        dustFrame = 2;
        animFrame++;
        // animFrame cycles 0..10 at 200 ms per tick. render alternates the result text on it (0–5
        // one text, 6–10 the other).
        if (animFrame > 10) {
            animFrame = 0;
        }
        // The result portrait is only shown for tracks 0–5.
        if (raceResult > 0) {
            if (TSU.Player_Data[17] < 6) {
                hudState = 2;
            }
        } else if (TSU.Player_Data[17] < 6) {
            hudState = 1;
        }
        if (GameEngine.keyFire || GameEngine.keyStar) {
            GameEngine.stateCode = raceResult;
            GameEngine.screenDone = true;
            GameEngine.skipPaint = true;
            GameEngine.splashEndTime = 0L;
        }
    }

    private static void drawMirrorRoad() {
        // The mirror reads the stripe pattern in reverse order (26 − phase), so its bands scroll
        // the opposite way. farStripeIndex stays within 0..25, so the index stays within 1..26.
        tmpByte = (byte) (26 - farStripeIndex);
        GameEngine.temp = lineSprites[49][sceneRow] * curveSign;
        GameEngine.pass = 0;
        while (GameEngine.pass < 2) {
            // 1125899906842624 is 2^50. After the shift by 8 the mask is bit 42, and span starts
            // at 42, so shifting right by span always yields just that bit, 0 or 1. rowMask and
            // span must move together.
            rowMask = 1125899906842624L;
            rowMask >>= 8;
            GameEngine.slot = 0;
            GameEngine.span = 42;
            GameEngine.lineY = 15;
            gfxHud.setColor(colorTable[skinIndex][GameEngine.pass][0], colorTable[skinIndex][GameEngine.pass][1],
                    colorTable[skinIndex][GameEngine.pass][2]);
            GameEngine.index = 7;
            while (GameEngine.index >= 0) {
                // Pass 0 draws only the rows whose stripe bit is 0 and pass 1 the rows whose bit
                // is 1. This lets each pass use a single setColor.
                if ((int) ((maskTable[tmpByte] & rowMask) >> GameEngine.span) == GameEngine.pass) {
                    lineBuf[GameEngine.slot][0] = (short) (pitchOffset + npcOffsetB[GameEngine.index]
                            + lineSprites[GameEngine.index + 42][sceneRow] * curveSign - GameEngine.temp);
                    lineBuf[GameEngine.slot][1] = (short) (lineBuf[GameEngine.slot][0]
                            + roadRightWidths[GameEngine.index]);
                    gfxHud.drawLine(lineBuf[GameEngine.slot][0], GameEngine.lineY, lineBuf[GameEngine.slot][1],
                            GameEngine.lineY);
                }
                rowMask <<= 1;
                GameEngine.slot++;
                GameEngine.span++;
                GameEngine.lineY--;
                GameEngine.index--;
            }
            GameEngine.pass++;
        }
    }

    private static void drawMirrorEdges() {
        tmpByte = (byte) (26 - stripeFrame);
        GameEngine.pass = 0;
        while (GameEngine.pass < 2) {
            rowMask = 1125899906842624L;
            rowMask >>= 8;
            GameEngine.slot = 0;
            GameEngine.span = 42;
            GameEngine.lineY = 15;
            gfxHud.setColor(laneColors[skinIndex][GameEngine.pass][0], laneColors[skinIndex][GameEngine.pass][1],
                    laneColors[skinIndex][GameEngine.pass][2]);
            GameEngine.index = 7;
            while (GameEngine.index >= 0) {
                // This pass reuses the lineBuf x-values that drawMirrorRoad left for the same
                // slot, then narrows them by npcOffsetA. drawMirrorRoad must therefore run first
                // in the same frame.
                if ((int) ((maskTable[tmpByte] & rowMask) >> GameEngine.span) == GameEngine.pass) {
                    lineBuf[GameEngine.slot][0] += npcOffsetA[GameEngine.index];
                    lineBuf[GameEngine.slot][1] -= npcOffsetA[GameEngine.index];
                    gfxHud.drawLine(lineBuf[GameEngine.slot][0], GameEngine.lineY, lineBuf[GameEngine.slot][1],
                            GameEngine.lineY);
                }
                rowMask <<= 1;
                GameEngine.slot++;
                GameEngine.span++;
                GameEngine.lineY--;
                GameEngine.index--;
            }
            GameEngine.pass++;
        }
    }

    private static void drawStripes() {
        GameEngine.temp = laneOffset;
        GameEngine.span = lineOrder[stripeIndex].length - GameEngine.temp;
        gfxLaneBuf.setColor(gaugeColor[skinIndex][0], gaugeColor[skinIndex][1], gaugeColor[skinIndex][2]);
        GameEngine.index = 0;
        while (GameEngine.index < GameEngine.span) {
            GameEngine.item = lineOrder[stripeIndex][GameEngine.index];
            GameEngine.lineX1 = carScreenX2 + lineSprites[GameEngine.item][curveIndex] * curveSign
                    - stripeHalfWidths[GameEngine.item];
            GameEngine.lineX2 = GameEngine.lineX1 + 2 * stripeHalfWidths[GameEngine.item];
            GameEngine.lineY = laneOffset + GameEngine.item;
            GameEngine.lineY++;
            gfxLaneBuf.drawLine(GameEngine.lineX1, GameEngine.lineY, GameEngine.lineX2, GameEngine.lineY);
            GameEngine.index++;
        }
    }

    private static void drawLeftLane(short[][] linePoint, short[][] js1) {
        GameEngine.pass = 0;
        while (GameEngine.pass < 2) {
            // Starts at bit 50 with index 50. rowMask >>= 1 and index-- keep the tested bit
            // aligned while drawing rows from the top of the road downward.
            rowMask = 1125899906842624L;
            GameEngine.slot = 0;
            GameEngine.item = 0;
            GameEngine.temp = laneOffset;
            GameEngine.lineY = laneOffset + 1;
            GameEngine.item = laneOffset;
            gfxLaneBuf.setColor(laneColors[skinIndex][GameEngine.pass][0], laneColors[skinIndex][GameEngine.pass][1],
                    laneColors[skinIndex][GameEngine.pass][2]);
            GameEngine.index = 50;
            while (GameEngine.index >= GameEngine.temp) {
                if ((int) ((maskTable[stripeFrame] & rowMask) >> GameEngine.index) == GameEngine.pass) {
                    // The inner lane edge is offset from the road edge that drawRightLane stored
                    // in js1 for the same row. drawRightLane must fill that array before this is
                    // called.
                    linePoint[GameEngine.item][0] = (short) (js1[GameEngine.item][0] + npcOffsetA[GameEngine.slot]);
                    // Line ends are clamped to 0..screenWidth. The unclamped values stay in
                    // linePoint because addSprite later reads them to place sprites.
                    GameEngine.lineX1 = linePoint[GameEngine.item][0] < 0 ? 0 : linePoint[GameEngine.item][0];
                    linePoint[GameEngine.item][1] = (short) (linePoint[GameEngine.item][0]
                            + roadWidths[GameEngine.slot]);
                    GameEngine.lineX2 = linePoint[GameEngine.item][1] > GameEngine.screenWidth
                            ? GameEngine.screenWidth : linePoint[GameEngine.item][1];
                    gfxLaneBuf.drawLine(GameEngine.lineX1, GameEngine.lineY, GameEngine.lineX2, GameEngine.lineY);
                }
                rowMask >>= 1;
                GameEngine.slot++;
                GameEngine.lineY++;
                GameEngine.item++;
                GameEngine.index--;
            }
            GameEngine.pass++;
        }
    }

    private static void drawRightLane(short[][] linePoint) {
        GameEngine.pass = 0;
        while (GameEngine.pass < 2) {
            rowMask = 1125899906842624L;
            GameEngine.temp = laneOffset;
            GameEngine.slot = 0;
            GameEngine.item = laneOffset;
            GameEngine.lineY = laneOffset + 1;
            gfxLaneBuf.setColor(colorTable[skinIndex][GameEngine.pass][0], colorTable[skinIndex][GameEngine.pass][1],
                    colorTable[skinIndex][GameEngine.pass][2]);
            GameEngine.index = 50;
            while (GameEngine.index >= laneOffset) {
                // Unlike drawLeftLane, this masks to a single bit before comparing, so the test is
                // 0 or 1 by construction.
                if (((maskTable[farStripeIndex] & rowMask) >> GameEngine.index & 1L) == GameEngine.pass) {
                    linePoint[GameEngine.item][0] = (short) (carScreenX2 + npcOffsetB[GameEngine.slot]
                            + lineSprites[GameEngine.slot][curveIndex] * curveSign);
                    GameEngine.lineX1 = linePoint[GameEngine.item][0] < 0 ? 0 : linePoint[GameEngine.item][0];
                    linePoint[GameEngine.item][1] = (short) (linePoint[GameEngine.item][0]
                            + roadRightWidths[GameEngine.slot]);
                    GameEngine.lineX2 = linePoint[GameEngine.item][1] > GameEngine.screenWidth
                            ? GameEngine.screenWidth : linePoint[GameEngine.item][1];
                    gfxLaneBuf.drawLine(GameEngine.lineX1, GameEngine.lineY, GameEngine.lineX2, GameEngine.lineY);
                }
                rowMask >>= 1;
                GameEngine.slot++;
                GameEngine.item++;
                GameEngine.lineY++;
                GameEngine.index--;
            }
            GameEngine.pass++;
        }
    }

    private static byte nextScenery() {
        if (randIndex < randLimit) {
            randIndex++;
        } else {
            randIndex = 0;
        }
        return randTable[carType][randIndex];
    }

    private static void advanceRival() {
        GameEngine.temp = trackLengths[carType][carStateBytes[1]][carStateBytes[2]] * 1000;
        if (distCarry > GameEngine.temp) {
            distCarry -= GameEngine.temp;
            carStateBytes[2]++;
            if (carStateBytes[2] >= trackLengths[carType][carStateBytes[1]].length) {
                carStateBytes[2] = 0;
                // Track sections come in threes. Section 3k is the trunk and 3k+1 / 3k+2 are its
                // two branches. Leaving a trunk picks a branch. Leaving a branch jumps to the next
                // trunk, 3 × (junction count).
                if (carStateBytes[1] % 3 == 0) {
                    // The rival follows the branch the player recorded for this junction (−1 for
                    // the first branch, 1 for the second). If the player has not reached it yet
                    // (0), the rival picks by its own side of the road.
                    switch (npcFlags[carStateBytes[0]][0]) {
                        case -1:
                            carStateBytes[1]++;
                            npcFlags[carStateBytes[0]][1] = -1;
                            break;
                        case 0:
                            if (playerState[2] < 0) {
                                carStateBytes[1]++;
                                npcFlags[carStateBytes[0]][1] = -1;
                                break;
                            }
                            carStateBytes[1] += 2;
                            npcFlags[carStateBytes[0]][1] = 1;
                            break;
                        case 1:
                            carStateBytes[1] += 2;
                            npcFlags[carStateBytes[0]][1] = 1;
                            break;
                        default:
                            break;
                    }
                    carStateBytes[0]++;
                    return;
                }
                carStateBytes[1] = (byte) (carStateBytes[0] * 3);
            }
        }
    }

    private static void advancePlayer() {
        GameEngine.temp = trackLengths[carType][carPos[1]][carPos[2]] * 1000;
        if (distAccum <= GameEngine.temp) {
            // At the start of a new section, check whether the player and the rival took different
            // branches at the last junction. If so, the rival is hidden, and once the player is
            // 3000 units into that section the race ends with result 4.
            if (carPos[2] == 0 && npcFlags[lastJunction][0] != npcFlags[lastJunction][1]
                    && npcFlags[lastJunction][1] != 0 && carPos[0] != 0) {
                rivalVisible = false;
                if (distAccum >= 3000) {
                    raceState = 3;
                    raceResult = 4;
                }
            }
            // Last segment of a section with marker 2 is a fork. forkSide is taken from the
            // rival's recorded choice if it has passed this junction; otherwise it is kept or
            // taken from the rival's side while the rival is ahead.
            if (carPos[2] == trackLengths[carType][carPos[1]].length - 1
                    && trackSegments[carPos[1]][carPos[2]][7] == 2) {
                atFork = true;
                crashed = true;
                if (npcFlags[carPos[0]][1] != 0) {
                    forkSide = npcFlags[carPos[0]][1] <= 0 ? (byte) 0 : (byte) 1;
                    return;
                }
                if (playerOffset2 > 0) {
                    if (forkSide > -1) {
                        return;
                    }
                    forkSide = playerState[2] < 0 ? (byte) 0 : (byte) 1;
                    return;
                }
                forkSide = -1;
            }
        } else {
            forkSide = -1;
            distAccum -= GameEngine.temp;
            carPos[2]++;
            if (carPos[2] >= trackLengths[carType][carPos[1]].length) {
                carPos[2] = 0;
                if (carPos[1] % 3 == 0) {
                    // The branch is chosen by which half of the road the player is on. Zero or
                    // left selects the first branch.
                    if (carShorts[2] <= 0) {
                        carPos[1]++;
                        npcFlags[carPos[0]][0] = -1;
                        swapLeftNpcs = true;
                    } else {
                        carPos[1] += 2;
                        npcFlags[carPos[0]][0] = 1;
                        swapRightNpcs = true;
                    }
                    lastJunction = carPos[0];
                    carPos[0]++;
                    return;
                }
                carPos[1] = (byte) (carPos[0] * 3);
            }
        }
    }

    private static int moveCar(short[] motion, int[] progress) {
        // Distance for this frame is speed × elapsed ms / 36. For example, speed 100 over an 81 ms
        // frame gives 225. It is taken from progress[0] (the remaining count) and added to
        // progress[1] (the covered count).
        GameEngine.temp = motion[0] * frameMillis / 36;
        progress[0] -= GameEngine.temp;
        progress[1] += GameEngine.temp;
        return GameEngine.temp;
    }

    private static void updateCar(byte[] playerCar, short[] steerTo, byte turn, short offLeft, short offRight) {
        // While a bump timer (index 3) runs, the car takes its impulse: speed change from index 5
        // and side push from index 4. Normal acceleration is skipped for those frames.
        if (playerCar[3] > 0) {
            steerTo[0] += (short) (playerCar[5] * speedFactor - 1);
            steerTo[2] += playerCar[4];
            playerCar[3]--;
            playerCar[7] = 0;
        } else {
            steerTo[0] += (short) (2 * speedFactor);
            // Outside a bump the car gains 2 × speedFactor per frame, plus 2 extra once every
            // (index 11 + 1) frames.
            if (playerCar[7] >= playerCar[11]) {
                steerTo[0] += 2;
                playerCar[7] = 0;
            } else {
                playerCar[7]++;
            }
        }
        steerTo[2] += turn;
        // Speed is clamped to 0..the car's maximum (steerTo[1]), and side position is clamped to
        // the given bounds.
        if (steerTo[0] > steerTo[1]) {
            steerTo[0] = steerTo[1];
        } else if (steerTo[0] < 0) {
            steerTo[0] = 0;
        }
        if (steerTo[2] < offLeft) {
            steerTo[2] = offLeft;
            return;
        }
        if (steerTo[2] > offRight) {
            steerTo[2] = offRight;
        }
    }

    private static byte rivalSteering() {
        // The rival holds its line while an active hazard lies between the player and the rival's
        // position.
        if (npcState[1] <= roadEnd && npcState[1] > playerOffset2) {
            return 0;
        }
        // When behind, the rival steers toward the player's lane. When ahead, it steers toward the
        // next preset target.
        if (playerOffset2 < 0) {
            tmpByte = carShorts[2] < playerState[2] ? (byte) -1 : (byte) 1;
        } else {
            if (playerState[2] == steerLimits[steerOut]) {
                // After the last target, the rival cycles back to entry 3 or 4, picked by the
                // parity of the player's side.
                steerOut = steerOut < steerLimits.length - 2 ? (byte) (steerOut + 1) : (byte) (3 + carShorts[2] % 2);
            }
            tmpByte = playerState[2] > steerLimits[steerOut] ? (byte) -1 : (byte) 1;
        }
        return tmpByte;
    }

    private static void playHitSound() {
        if (hasMusic) {
            SoundPlayer.playSound(0);
        }
    }

    public final void render() {
        // A request to skip painting consumes exactly one paint.
        if (GameEngine.skipPaint) {
            GameEngine.skipPaint = false;
            return;
        }
        if (GameEngine.skipPaint) {
            return;
        }
        // The first paint loads the remaining images and draws the static frame, HUD background
        // and panels. creditsChanged is set so the credit box gets drawn.
        if (firstFrame) {
            GameEngine.graphics.translate(GameEngine.originX - GameEngine.graphics.getTranslateX(),
                    GameEngine.originY - GameEngine.graphics.getTranslateY());
            GameEngine.graphics.setClip(0, 0, GameEngine.clipWidth, GameEngine.clipHeight);

            Image tile = GameEngine.loadImage("/Data/Game/sNf" + skinIndex + ".png");
            for (int i = 0; i <= GameEngine.screenWidth; i += 5) {
                if (tile != null) {
                    GameEngine.graphics.drawImage(tile, i, -16, Graphics.TOP | Graphics.LEFT);
                }
            }

            Image panel = GameEngine.loadImage("/Data/Game/rearfr.png");
            GameEngine.graphics.drawImage(panel, 29, 0, Graphics.TOP | Graphics.LEFT);
            System.gc();

            Image gui = GameEngine.loadImage("/Data/Game/Gui.png");
            GameEngine.graphics.drawImage(gui, 0, 110, Graphics.TOP | Graphics.LEFT);
            System.gc();

            GameEngine.drawFontStringSpaced(GameEngine.graphics, guiBits[1], 0, 1, 22, 32, 2);

            spriteImages[7] = GameEngine.loadImage("/Data/Game/van.png");
            System.gc();

            spriteImages[6] = GameEngine.loadImage("/Data/Game/bike.png");
            System.gc();

            GameEngine.pathPrefix = "/Data/Game/Pan_" + skinIndex + "_";
            int i2 = 0;
            for (int i1 = 0; i1 < 1; i1++) {
                try {
                    panImages[i1] = GameEngine.loadImageFromResource(GameEngine.midlet,
                            GameEngine.pathPrefix + "hd.dat",
                            GameEngine.pathPrefix + "pal.dat",
                            GameEngine.pathPrefix + i1 + ".dat");
                } catch (Throwable th) {
                    // If a panorama part fails, an earlier part is reused.
                    panImages[i1] = panImages[i2];
                    i2++;
                }
            }
            panImages[1] = panImages[0];

            panWidth = panImages[0].getWidth();
            System.gc();

            spriteImages[8] = GameEngine.loadImage("/Data/Game/arfi.png");
            System.gc();

            smokeImage = GameEngine.loadImage("/Data/Game/smoke.png");
            System.gc();

            creditsChanged = true;
            firstFrame = false;
        }

        GameEngine.graphics.translate(GameEngine.originX - GameEngine.graphics.getTranslateX(),
                GameEngine.originY - GameEngine.graphics.getTranslateY());
        GameEngine.graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);

        GameEngine.graphics.drawImage(panoramaImage, 0, 58, Graphics.TOP | Graphics.LEFT);
        // Panorama scroll follows the heading. For example, angle 100 with width 90 starts at x
        // −10, and tiles repeat until the screen is covered.
        int scrollX = -(angle % panWidth);
        int imgIdx = angle;
        for (; scrollX < GameEngine.screenWidth; scrollX += panWidth) {
            GameEngine.graphics.drawImage(panImages[imgIdx % 360 / panWidth % panImages.length],
                    scrollX, 32 + laneOffset, Graphics.TOP | Graphics.LEFT);
            imgIdx += panWidth;
        }

        GameEngine.graphics.drawImage(panoramaLeft, panelPos[0], panelPos[1], Graphics.TOP | Graphics.LEFT);

        if (showArrows) {
            GameEngine.drawIndex = trackSegments[carPos[1]][carPos[2]][7];
            if (GameEngine.drawIndex > -1) {
                GameEngine.graphics.setClip(sallyBoxes[GameEngine.drawIndex][4], 52,
                        sallyBoxes[GameEngine.drawIndex][0], sallyBoxes[GameEngine.drawIndex][1]);
                GameEngine.graphics.drawImage(spriteImages[8],
                        sallyBoxes[GameEngine.drawIndex][4] - sallyBoxes[GameEngine.drawIndex][2],
                        52 - sallyBoxes[GameEngine.drawIndex][3],
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        if (aheadCount >= 0) {
            GameEngine.drawIndex = 0;
            while (GameEngine.drawIndex <= aheadCount) {
                if (spriteImages[spriteBuf[leftOrder[GameEngine.drawIndex]][1]] != null) {
                    GameEngine.graphics.setClip(spriteBuf[leftOrder[GameEngine.drawIndex]][2],
                            spriteBuf[leftOrder[GameEngine.drawIndex]][3],
                            spriteBuf[leftOrder[GameEngine.drawIndex]][4],
                            spriteBuf[leftOrder[GameEngine.drawIndex]][5]);
                    GameEngine.graphics.drawImage(spriteImages[spriteBuf[leftOrder[GameEngine.drawIndex]][1]],
                            spriteBuf[leftOrder[GameEngine.drawIndex]][6],
                            spriteBuf[leftOrder[GameEngine.drawIndex]][7],
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    System.out.println("im_Game[" + spriteBuf[leftOrder[GameEngine.drawIndex]][1] + "] == null");
                }
                GameEngine.drawIndex++;
            }
        }

        // flashTimer ≤ 0 draws the hit marker and counts back up. A hit sets it to −1, which gives
        // two flashed frames.
        if (flashTimer <= 0) {
            GameEngine.graphics.setClip(hudRect[4], hudRect[5], hudRect[0], hudRect[1]);
            GameEngine.graphics.drawImage(spriteImages[8],
                    hudRect[4] - hudRect[2],
                    hudRect[5] - hudRect[3],
                    Graphics.TOP | Graphics.LEFT);
            flashTimer++;
        }

        GameEngine.graphics.setClip(carShorts[3], carShorts[4], carSlots[gear][1], carSlots[gear][2]);
        GameEngine.graphics.drawImage(carImages[carSlots[gear][0]], carShorts[5], carShorts[6],
                Graphics.TOP | Graphics.LEFT);

        if (raceState == 2) {
            if (smokeFrame < 2) {
                GameEngine.graphics.setClip(hudX, hudY, hudSlotsA[smokeFrame][0], hudSlotsA[smokeFrame][1]);
                GameEngine.graphics.drawImage(smokeImage,
                        hudX - hudSlotsA[smokeFrame][2],
                        hudY - hudSlotsA[smokeFrame][3],
                        Graphics.TOP | Graphics.LEFT);
            }
            if (dustFrame < 2) {
                GameEngine.graphics.setClip(hudXB, hudYB, hudSlotsB[dustFrame][0], hudSlotsB[dustFrame][1]);
                GameEngine.graphics.drawImage(dustImage,
                        hudXB - hudSlotsB[dustFrame][2],
                        hudYB - hudSlotsB[dustFrame][3],
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        if (behindCount >= 0) {
            GameEngine.drawIndex = 0;
            while (GameEngine.drawIndex <= behindCount) {
                GameEngine.graphics.setClip(spriteBuf[rightOrder[GameEngine.drawIndex]][2],
                        spriteBuf[rightOrder[GameEngine.drawIndex]][3],
                        spriteBuf[rightOrder[GameEngine.drawIndex]][4],
                        spriteBuf[rightOrder[GameEngine.drawIndex]][5]);
                GameEngine.graphics.drawImage(spriteImages[spriteBuf[rightOrder[GameEngine.drawIndex]][1]],
                        spriteBuf[rightOrder[GameEngine.drawIndex]][6],
                        spriteBuf[rightOrder[GameEngine.drawIndex]][7],
                        Graphics.TOP | Graphics.LEFT);
                GameEngine.drawIndex++;
            }
        }

        GameEngine.drawImageClipped(GameEngine.graphics, imgHudA, distanceRect);
        GameEngine.drawFontString(GameEngine.graphics, tmpBytes, 0, 1, distanceRect[2], 32, 0);

        GameEngine.drawImageClipped(GameEngine.graphics, imgHudD, gaugeRect);
        GameEngine.drawIndex = 0;
        while (GameEngine.drawIndex < 4) {
            GameEngine.drawFontStringSpaced(GameEngine.graphics, GameEngine.frameData[GameEngine.drawIndex], 1, 1,
                    digitX[GameEngine.drawIndex], digitX[4], 0);
            GameEngine.drawIndex++;
        }

        GameEngine.drawImageClipped(GameEngine.graphics, imgHudB, boxRect);
        GameEngine.drawFontStringSpaced(GameEngine.graphics, GameEngine.toDigits(carShorts[0]), 1, 2,
                scoreRect[0], scoreRect[1], scoreRect[2]);

        // The position digit is only redrawn when it changes. shownPosition starts at 5 so the
        // first frame draws it.
        if (positionBand != shownPosition) {
            shownPosition = positionBand;
            GameEngine.drawImageClipped(GameEngine.graphics, imgHudA, positionRect);
            GameEngine.drawFontStringSpaced(GameEngine.graphics, new byte[]{positionBand}, 0, 1, 25, 32, 0);
        }

        // The credit box is repainted only after a change and then cleared until the next hit.
        if (creditsChanged) {
            GameEngine.drawImageClipped(GameEngine.graphics, imgHudC, boxRectB);
            GameEngine.drawFontStringSpaced(GameEngine.graphics, GameEngine.toDigits(carPos[8]), 1, 1,
                    creditsRect[0], creditsRect[1], creditsRect[2]);
            creditsChanged = false;
        }

        if (forkSide >= 0) {
            GameEngine.drawFontStringSpaced(GameEngine.graphics, guiBits[2 + forkSide], 2, 2, GameEngine.centerX, 51, 1);
        }

        // While paused, only the menu text is added and the frame ends here.
        if (pauseSelection > -1) {
            GameEngine.graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            GameEngine.drawIndex = skinIndex > 0 ? 2 : 0;
            if (pauseSelection == 0) {
                GameEngine.drawFontStringSpaced(GameEngine.graphics, countBits[0][0], GameEngine.drawIndex, 2,
                        GameEngine.centerX, 71, 1);
                GameEngine.drawFontStringSpaced(GameEngine.graphics, countBits[0][1], GameEngine.drawIndex, 1,
                        GameEngine.centerX, 91, 1);
            } else {
                GameEngine.drawFontStringSpaced(GameEngine.graphics, countBits[1][0], GameEngine.drawIndex, 1,
                        GameEngine.centerX, 71, 1);
                GameEngine.drawFontStringSpaced(GameEngine.graphics, countBits[1][1], GameEngine.drawIndex, 2,
                        GameEngine.centerX, 91, 1);
            }
            present();
            return;
        }

        if (showCountdown && lapPhase >= 0 && lapPhase <= 3) {
            GameEngine.drawFontStringSpaced(GameEngine.graphics, infoBits[lapPhase], 2, 2, GameEngine.centerX, 56, 1);
            if (raceTime > 800) {
                showCountdown = false;
            } else {
                hudState = 0;
            }
            flashOn = lapPhase > 1;
        }

        if (hudState > -1 && TSU.Player_Data[17] < 6) {
            if (sallyImage == null) {
                sallyImage = GameEngine.loadImage("/Data/Game/sally.png");
            }
            GameEngine.graphics.setClip(sallyPos[0], sallyPos[1], sallyRects[hudState][0], sallyRects[hudState][1]);
            GameEngine.graphics.drawImage(sallyImage,
                    sallyPos[0] - sallyRects[hudState][2],
                    sallyPos[1] - sallyRects[hudState][3],
                    Graphics.TOP | Graphics.LEFT);
            // Each portrait is drawn once per request. −1 means nothing pending.
            hudState = -1;
        }

        if (raceState == 0) {
            GameEngine.fontStyle = 0 + skinIndex;
            // The start prompt alternates with the other text every 800 ms.
            if (System.currentTimeMillis() % 1600L < 800L) {
                GameEngine.drawFontStringSpaced(GameEngine.graphics, GameEngine.currentStats, 0, 1,
                        timeRect[0], timeRect[1], timeRect[2]);
            } else {
                GameEngine.drawFontStringSpaced(GameEngine.graphics, guiBits[0], 2, 1, GameEngine.centerX, timeRect[1], 1);
            }
            readyShown = true;
            flashOn = true;
        }

        if (flashOn) {
            GameEngine.drawFontStringSpaced(GameEngine.graphics, iconBits[TSU.Player_Data[17]], 0, 1,
                    speedRect[0], speedRect[1], 2);
            flashOn = false;
        }

        if (raceState == 3) {
            if (animFrame <= 5) {
                GameEngine.drawFontStringSpaced(GameEngine.graphics, hudBits[5], 0, 1, GameEngine.centerX, 71, 1);
            } else {
                GameEngine.drawFontStringSpaced(GameEngine.graphics, hudBits[raceResult], 0, 1, GameEngine.centerX, 71, 1);
            }
        }

        present();
    }
}
