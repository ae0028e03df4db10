/*
 * Acts as the shared input, splash-screen and bitmap-font layer of the game, with its state held
 * in static fields that other code reads directly. keyPressed turns keypad and negative device key
 * codes into dirX, dirY and the fire, star and hash flags, and keyReleased clears them again.
 * initialize must run before any image loading, because it sets fontDir and creates blankImage,
 * the fallback returned by failed loads. showSplashImage arms a single paint of a coloured screen
 * with a centred picture and text. loadFonts builds palette-coloured glyph sheets, and the
 * drawFont methods clip these sheets to one text row and blit them.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas
{

	public final void hideNotify()
	{
	}

	/**
	 * Ignored entirely while inputLocked is set; otherwise only the most recent key counts,
	 * because all earlier flags are cleared first.
	 */
	public final void keyPressed(int keyCode){
		if(inputLocked)
			return;
		// Unmapped keys still reach this call, so they cancel any held direction and leave
		// inputPending false.
		clearInput();
		switch(keyCode)
		{
		case KEY_NUM4:	
		case -3:
			dirX = -1;
			inputPending = true;
			break;

		case KEY_NUM6:
		case -4:
			dirX = 1;
			inputPending = true;

			break;

		case KEY_NUM2:	
		case -1:
			// The upper keypad key gives dirY = 1, so positive dirY means up, which is the reverse
			// of screen y growing downward.
			dirY = 1;
			inputPending = true;

			break;

		case KEY_NUM8:
		case -2:
			dirY = -1;
			inputPending = true;

			break;

		case KEY_NUM5:	
		case 8:
			inputPending = true;
			keyFire = true;
			break;

		case KEY_POUND:
		case -7:
			inputPending = true;
			keyHash = true;

			break;

		case KEY_STAR:
		case -6:
			inputPending = true;
			keyStar = true;

			break;	
		}
	}

	/**
	 * Clears input only when a mapped key had set inputPending; otherwise there is nothing to
	 * reset.
	 */
	public final void keyReleased(int keyCode){
		if(inputPending)
			clearInput();

	}

	/**
	 * Because the fields are static, this reset applies to every reader of the shared input state,
	 * not only to this instance.
	 */
	public static final void clearInput()
	{
		keyFire = keyHash = keyStar = false;
		dirY = dirX = 0;
		inputPending = false;
	}

	/**
	 * Fixes the logical screen at 128 by 128 whatever the real canvas size, so centerX is 64. The
	 * 1x1 blankImage is made here, and until this runs, a failed load returns null.
	 */
	public static final void initialize(TSU object_midlet)
	{
		splashPending = false;
		clearInput();
		midlet = object_midlet;
		screenWidth = 128;
		centerX = screenWidth / 2;
		screenHeight = 128;

		clipWidth = 128;
		clipHeight = 128;
		originX = originY = 0;
		initialized = true;
		fontDir = "/Data/Font/";
		quitRequested = false;
		screenDone = false;
		stateCode = -2;
		blankImage = Image.createImage(1,1);
	}

	/**
	 * Paints only once per showSplashImage call, because splashPending is cleared at once and
	 * later repaints return early. The picture is centred on the 128 by 128 screen, so a
	 * 64-pixel-wide image is drawn at x = 64 - 32 = 32.
	 */
	public void paint(Graphics g){
		if(!splashPending)
			return;
		splashPending = false;

		//Hintergrundfarbe des SplashSchirms
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setColor(splashRed, splashGreen, splashBlue);
		g.setClip(0, 0, screenWidth, clipHeight);
		g.fillRect(0, 0, clipWidth, clipHeight);

		//Bild knallt auf den Schirm
		g.drawImage(splashImage, 0 + (screenWidth + 0) / 2 - splashImage.getWidth()/2,  0 + (screenHeight + 0) / 2 - splashImage.getHeight()/2, Graphics.TOP | Graphics.LEFT);

		//Text beim Splashscreen
		g.setColor(0, 0, 0);
		// With BOTTOM anchoring, the three lines end at y = 50, 70 and 90, each centred on
		// centerX.
		g.drawString("lumen-studio", centerX, 50, Graphics.BOTTOM | Graphics.HCENTER);
		g.drawString("presents:", centerX, 70, Graphics.BOTTOM | Graphics.HCENTER);
		g.drawString("VW-Street-Racing", centerX, 90, Graphics.BOTTOM | Graphics.HCENTER);

		// The image is needed only for this single paint, so its reference is dropped and
		// collection is requested.
		splashImage = null;
		System.gc();
	}


	/**
	 * Sets the shared static inputLocked, so keyPressed ignores every key until that flag is
	 * cleared.
	 */
	public GameCanvas()
	{
		inputLocked = true;
	}

	/**
	 * splashEndTime becomes now plus time milliseconds. A failed load yields blankImage, so paint
	 * still draws the background and text. Nothing appears until the caller requests a repaint.
	 */
	public static final void showSplashImage(String s, int split_r, int split_g, int split_b, int time)
	{
		splashEndTime = System.currentTimeMillis() + (long)time;
		splashRed = split_r;
		splashGreen = split_g;
		splashBlue = split_b;
		splashImage = loadImage(s);
		splashPending = true;
	}
	/**
	 * Wraps instead of clamping: a result below min jumps to max and one above max jumps to min,
	 * whatever the overshoot. For example a=3, i=1, min=0, max=3 gives 0, and a=0, i=-1 gives 3.
	 */
	public static final int addWithinRange(int a, int i, int min, int max)
	{
		int newVal;
		if((newVal = a + i) < min)
			return max;
		if(newVal > max)
			return min;
		return newVal;
	}

	/**
	 * Each font reads 52 two-byte glyph entries from its .dis file. In the first byte, bits 5 to 7
	 * give the sheet index and bits 0 to 4 the width; the second byte is a vertical offset.
	 * codePage[font] is the number of sheets. An exception stops the remaining fonts from loading
	 * and is only logged.
	 */
	public static final void loadFonts(Object originator, int codePage[], String fntNames[], int defaultColor[])
	{
		int fontNum = codePage.length;
		fontNames = fntNames;
		fontAddresses = new byte[fontNum][52][2];
		fontImages = new Image[fontNum][];
		fontRows = new byte[fontNum];
		defaultColors = new byte[fontNum];
		try
		{
			for(int font = 0; font < fontNum; font++)
			{
				TSU.loadResource(originator, (new StringBuffer()).append(fontDir).append(fontNames[font]).append(".dis").toString(), fontAddresses[font]);
				// Forces the palette load, because loadFontPalette returns early when the stored
				// level already equals the requested one.
				defaultColors[font] = -1;
				fontImages[font] = new Image[codePage[font]];
				// Only the first call builds the sheets. Later iterations return at once because
				// defaultColors then matches; if the first call failed, the value is -1 and a
				// later iteration tries again.
				for(int page = 0; page < codePage[font]; page++)
					loadFontPalette(originator, font, defaultColor[font]);

				// The font's row height is the second byte of glyph entry 21; every draw method
				// subtracts it from yPos and uses it as the clip height.
				fontRows[font] = fontAddresses[font][21][1];
			}

		}
		catch(Throwable t)
		{
			System.out.println("Error Font Laden");
		}

	}

	/**
	 * Recolours every sheet of a font. The bytes of Pal_<level>.dat are spliced between each
	 * sheet's _0 header file and _1 trailer file. On any failure the level is set back to -1, so
	 * the next call retries; sheets not rebuilt before the failure stay null.
	 */
	public static final void loadFontPalette(Object originator, int font, int gradientLevel)
	{
		if(gradientLevel == defaultColors[font])
			return;
		try
		{
			// The old sheets are released before the new ones are built, so the two colour sets
			// are never referenced together.
			releaseImages(fontImages[font]);
			String fname = (new StringBuffer()).append(fontDir).append("Pal_").append(gradientLevel).append(".dat").toString();
			// The palette file is read once only to count its bytes for sizing, then opened again
			// to fill the buffer.
			byte fontPaletteData[] = new byte[TSU.get_bytes_available(originator, fname)];
			TSU.loadResource(originator, fname, fontPaletteData);
			for(int page = 0; page < fontImages[font].length; page++)
			{
				fontImages[font][page] = loadImageFromParts(originator, (new StringBuffer()).append(fontDir).append(fontNames[font]).append("_").append(page).append("_0.dat").toString(), fontPaletteData, (new StringBuffer()).append(fontDir).append(fontNames[font]).append("_").append(page).append("_1.dat").toString());
			}
			defaultColors[font] = (byte)gradientLevel;
			pendingPath = null;
		}
		catch(Throwable t)
		{
			System.out.println("error setFont Color");
			defaultColors[font] = -1;
		}
	}

	/**
	 * For example a 40-byte colour block and a 200-byte tail give 273 bytes, with the colours at
	 * offset 33 and the tail at 73. headerData must hold at least 33 bytes, or arraycopy throws.
	 */
	public static final byte[] joinFontData(byte headerData[], byte colorData[], byte imageData[])
	{
		byte joinedBytes[] = new byte[33 + colorData.length + imageData.length];
		System.arraycopy(headerData, 0, joinedBytes, 0, 33);
		System.arraycopy(colorData, 0, joinedBytes, 33, colorData.length);
		System.arraycopy(imageData, 0, joinedBytes, 33 + colorData.length, imageData.length);
		return joinedBytes;
	}

	/**
	 * Never throws: any failure, including a missing resource, is logged and blankImage is
	 * returned.
	 */
	public static final Image loadImage(String s)
	{
		Image img;
		try
		{
			img = Image.createImage(s);
		}
		catch(Throwable t)
		{
			System.out.println((new StringBuffer()).append("Error - Loading Pic: ").append(s).toString());
			img = blankImage;
		}
		return img;
	}


	public static final Image loadImageFromResource(Object originator, String headerFile, String dataFile, String trailerFile)
	throws Throwable
	{
		byte[] imageData = new byte[TSU.get_bytes_available(originator,dataFile)];
		TSU.loadResource(originator, dataFile, imageData);
		return loadImageFromParts(originator, headerFile, imageData, trailerFile);
	}

	/**
	 * The header file is read into exactly 33 bytes, and the trailer buffer is sized by counting
	 * the trailer first. Errors while reading the parts propagate to the caller, but a decode
	 * failure of the joined bytes yields blankImage.
	 */
	public static final Image loadImageFromParts(Object originator, String headerFile, byte imageData[], String trailerFile)
	throws Throwable
	{
		byte fragmentData[][] = {
				new byte[33], new byte[TSU.get_bytes_available(originator, trailerFile)]
		};
		TSU.loadResource(originator, headerFile, fragmentData[0]);
		TSU.loadResource(originator, trailerFile, fragmentData[1]);
		byte compositeData[] = joinFontData(fragmentData[0], imageData, fragmentData[1]);
		Image img;
		try
		{
			img = Image.createImage(compositeData,0,compositeData.length);
		}
		catch(Throwable t)
		{
			System.out.println("exeption!!! in Image createImage");
			img = blankImage;
		}
		return img;
	}

	/**
	 * Keeps the array itself and nulls each slot, so the caller can refill it in place; a null
	 * array is ignored.
	 */
	public static final void releaseImages(Image images[])
	{
		if(images == null)
			return;
		for(int imgNum = 0; imgNum < images.length; imgNum++)
			images[imgNum] = null;
		System.gc();
	}

	/**
	 * Negative values become 0. The first loop raises stripValue to the first power of ten above
	 * score, so 407 gives 1000 and 3 digits, and the second loop then yields 4, 0, 7. Zero gives
	 * the single digit [0]. The results index glyph entries 0 to 9.
	 */
	public static final byte[] toDigits(int score)
	{
		if(score < 0)
			score = 0;
		int digits = 0;
		int stripValue = 1;
		do
		{
			stripValue *= 10;
			digits++;
		} while(score >= stripValue);
		byte result[] = new byte[digits];
		for(int index = 0; index < digits; index++)
		{
			stripValue /= 10;
			result[index] = (byte)(score / stripValue);
			score %= stripValue;
		}

		return result;
	}

	public static final void drawFontString(Graphics graphics, byte digits[], int font, int xOffset, int xPos, int yPos, int anchor)
	{
		// yPos is the bottom of the text row. The clip becomes that row across the full screen
		// width and is still in effect when this method returns.
		yPos -= fontRows[font];
		graphics.setClip(0, yPos, screenWidth, fontRows[font]);
		// Fixed advance, the glyph width of entry 9 plus xOffset. Anchor 0 is left, 1 is
		// centre and above 1 is right, where the trailing xOffset is not counted. For example 3
		// glyphs with step 7 and xOffset 1 give width 21, a shift of 10 centred or 20 right.
		int step = (fontAddresses[font][9][0] & 0x1f) + xOffset;
		int stripWidth = digits.length * step;
		if(anchor > 0)
			xPos -= anchor < 2 ? stripWidth / 2 : stripWidth - xOffset;
		for(int i = 0; i < digits.length; i++)
		{
			
			// Bits 5 to 7 of the glyph entry choose the sheet, and the second byte shifts the
			// sheet down inside the row; the clip limits drawing vertically to the row.
			graphics.drawImage(fontImages[font][(fontAddresses[font][digits[i]][0] & 0xe0) >> 5], xPos, yPos + fontAddresses[font][digits[i]][1], Graphics.TOP | Graphics.LEFT);
			xPos += step;
		}

	}

	/**
	 * Anchor 1 centres the glyph on xPos and any anchor above 1 right-aligns it; a width of 9
	 * shifts left by 4 or by 9.
	 */
	public static final void drawFontGlyph(Graphics graphics, byte digit, int font, int xPos, int yPos, int anchor)
	{
		yPos -= fontRows[font];
		graphics.setClip(0, yPos, screenWidth, fontRows[font]);
		if(anchor > 0)
		{
			int glyphWidth = fontAddresses[font][digit][0] & 0x1f;
			xPos -= anchor != 1 ? glyphWidth : glyphWidth / 2;
		}
		graphics.drawImage(fontImages[font][(fontAddresses[font][digit][0] & 0xe0) >> 5], xPos, yPos + fontAddresses[font][digit][1], Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Each glyph advances by its own width plus xOffset. For alignment, the last gap is dropped
	 * when right-aligning: widths 5, 7 and 3 with xOffset 1 total 18, which shifts left by 9 when
	 * centred or by 17 when right-aligned.
	 */
	public static final void drawFontStringSpaced(Graphics graphics, byte digits[], int font, int xOffset, int xPos, int yPos, int anchor)
	{
		yPos -= fontRows[font];
		graphics.setClip(0, yPos, screenWidth, fontRows[font]);
		if(anchor > 0)
		{
			int stripWidth = digits.length * xOffset;
			for(int i = 0; i < digits.length; i++)
				stripWidth += fontAddresses[font][digits[i]][0] & 0x1f;

			xPos -= anchor < 2 ? stripWidth / 2 : stripWidth - xOffset;
		}
		for(int i = 0; i < digits.length; i++)
		{
			graphics.drawImage(fontImages[font][(fontAddresses[font][digits[i]][0] & 0xe0) >> 5], xPos, yPos + fontAddresses[font][digits[i]][1], Graphics.TOP | Graphics.LEFT);
			xPos += (fontAddresses[font][digits[i]][0] & 0x1f) + xOffset;
		}

	}


	/**
	 * destRect is ordered width, height, x, y. The image's top-left sits at x, y, and only its
	 * first width by height pixels show.
	 */
	public static final void drawImageClipped(Graphics graphics, Image image, short destRect[])
	{
		graphics.setClip(destRect[2], destRect[3], destRect[0], destRect[1]);
		graphics.drawImage(image, destRect[2], destRect[3], Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Set by the constructor; while true, keyPressed does nothing.
	 */
	public static boolean inputLocked;
	/**
	 * True only while a mapped key is down.
	 */
	public static boolean inputPending = false;
	public static boolean keyFire;
	public static boolean keyStar;
	public static boolean keyHash;
	/**
	 * -1 left, 1 right, 0 none.
	 */
	public static byte dirX;
	public static byte dirY;
	public static byte[][] frameData	    = new byte[4][1];
	public static int stateCode;
	/**
	 * Deadline in currentTimeMillis terms; TSU's frame loops also wait on it and reset it to 0.
	 */
	public static long splashEndTime;
	/**
	 * When true, the menu or race loop in TSU ends.
	 */
	public static boolean screenDone;
	public static TSU midlet	    = null;
	public static byte[][][] fontAddresses;
	private static Image[][] fontImages;
	private static String[] fontNames;
	public static byte[] fontRows;
	/**
	 * Palette level currently built for each font, or -1 when none is.
	 */
	public static byte[] defaultColors;
	public static byte[] currentStats;
	public static String pendingPath;
	public static String fontDir;

	public static Image splashImage;
	public static Image blankImage;
	public static int splashRed;
	public static int splashGreen;
	public static int splashBlue;
	public static int scratchE;
	public static int scratchF;
	public static int scratchG;
	public static int scratchH;
	public static int scratchI;
	public static int scratchJ;
	public static int scratchK;
	public static int scratchL;
	public static int scratchM;
	public static int scratchN;
	public static int scratchO;
	public static int scratchP;
	public static int screenWidth;
	public static int centerX;
	public static int screenHeight;
	public static int clipWidth;
	public static int clipHeight;
	public static int originX;
	public static int originY;
	public static short spareShort;
	public static boolean splashPending;
	/**
	 * When true, TSU's outer loop ends and the application exits.
	 */
	public static boolean quitRequested;
	public static boolean spareFlag;
	public static boolean initialized;
}
