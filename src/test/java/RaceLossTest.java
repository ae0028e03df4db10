import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 12 after a loss, and the pause menu: retry races again, quit reports -1 and opens the hub. */
public class RaceLossTest
{
	@BeforeClass
	public static void start()
	{
		Host.start();
	}

	static int pause()
	{
		return (Integer) Host.get(RaceCanvas.class, "countdownTimer");
	}

	@Test
	public void lostRaceOffersRetryAndPauseQuitReturnsToTheHub()
	{
		// With sound off the race loads and plays no tune.
		TSU.Player_Data[1] = 0;
		RaceTest.startRace();
		Object[] menuSounds = RaceTest.sounds();
		RaceTest.countdown();
		// Braking lets the rival lead; staying on the left at the fork takes the other branch.
		Host.hold(Canvas.KEY_NUM8, 20000);
		Host.waitFor("finish", () -> RaceTest.raceState() == 3, 90000);
		byte result = (Byte) Host.get(RaceCanvas.class, "raceResult");
		assertSame(menuSounds, RaceTest.sounds());
		assertTrue(result == 1 || result == 4);
		Host.press(Canvas.KEY_NUM5);
		Host.waitFor("lost screen", () -> Host.current() instanceof MenuScreen && Host.menuState() == 14, 5000);
		assertEquals(result, GameCanvas.stateCode);
		assertEquals(0, TSU.Player_Data[17]);

		assertEquals(0, Host.cursor());
		Host.press(Canvas.KEY_NUM5);
		Host.waitFor("ready again", () -> Host.current() instanceof RaceCanvas && RaceTest.raceState() == 0
				&& (Boolean) Host.get(RaceCanvas.class, "readyShown"), 10000);
		RaceTest.countdown();
		// The race leaves these keys set, so each is held for about two frames.
		Host.hold(Canvas.KEY_STAR, 200);
		assertEquals(0, pause());
		Host.hold(Canvas.KEY_NUM5, 200);
		assertEquals(-1, pause());
		Host.hold(Canvas.KEY_STAR, 200);
		Host.hold(Canvas.KEY_NUM8, 200);
		assertEquals(1, pause());
		Host.hold(Canvas.KEY_NUM5, 200);
		Host.waitFor("hub", () -> Host.current() instanceof MenuScreen && Host.menuState() == 4, 5000);
		assertEquals(-1, GameCanvas.stateCode);
	}
}
