import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the menu. The menu renders during update() and draws only what changed, so it draws
 * into a screen-sized off-screen image that paint puts on the screen.
 */
public class GameBase extends GameCanvas
{
	public static final int smallFontIndex = 0;
	public static final int largeFontIndex = 0;
	public static final int smallFontPalette = 0;
	public static final int largeFontPalette = 0;

	private static Image buffer = Image.createImage(screenWidth, screenHeight);
	public static Graphics graphics = buffer.getGraphics();
	public static boolean skipPaint;

	public static int loopIndex;
	public static int temp;
	public static int index;
	public static int scratch;
	public static int subIndex;
	public static int frameIndex;
	public static int spriteIndex;

	public void paint(Graphics g)
	{
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
}
