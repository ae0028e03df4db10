import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 1: the splash is painted, the fonts load, and the main menu shows. */
public class StartTest
{
	@Test
	public void splashGivesWayToTheMainMenu()
	{
		Host.start();
		// The splash paint drops its image once it has drawn it.
		assertFalse(GameCanvas.splashPending);
		assertNull(GameCanvas.splashImage);
		// Three fonts, each with the row height that entry 21 of its .dis file gives.
		assertEquals(3, GameCanvas.fontRows.length);
		for (int font = 0; font < 3; font++)
			assertEquals(6, GameCanvas.fontRows[font]);
		assertEquals(0, Host.menuState());
		// Sound is on in the defaults, so the title tune was started.
		assertEquals(0, ((com.nokia.mid.sound.Sound) Host.get(SoundPlayer.class, "currentSound")).getState());
		// The menu has drawn its bottom bar (blue under a green line) into the image its paint shows.
		Image screen = (Image) Host.get(GameBase.class, "buffer");
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 64, 127, 1, 1);
		assertEquals(0x90a2b8, pixel[0] & 0xffffff);
	}
}
