import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the race and of the second menu version. The race renders in paint and draws only what
 * changed, so it draws into a screen-sized off-screen image that present() puts on the screen.
 */
public class GameEngine extends GameCanvas
{
	private static Image buffer = Image.createImage(screenWidth, screenHeight);
	public static Graphics graphics = buffer.getGraphics();
	private static Graphics screen;
	public static boolean skipPaint;
	public static boolean loadError;
	public static int fontStyle;
	public static String pathPrefix;
	public static short tempShort;

	public static int index;
	public static int temp;
	public static int item;
	public static int slot;
	public static int pass;
	public static int span;
	public static int subIndex;
	public static int drawIndex;
	public static int lineY;
	public static int lineX1;
	public static int lineX2;
	public static int randomValue;

	public static int frameCounter;
	public static int loadedLength;
	public static int pendingX;
	public static int pendingY;
	public static int scrollX;
	public static int selectedItem;
	public static int animFrame;

	public void paint(Graphics g)
	{
		screen = g;
		render();
	}

	public void render()
	{
	}

	public final void present()
	{
		screen.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Zeroes the entries from index from up to, but not including, index to.
	 */
	public static final void resetValues(short values[], int from, int to)
	{
		for(int i = from; i < to; i++)
			values[i] = 0;
	}
}
