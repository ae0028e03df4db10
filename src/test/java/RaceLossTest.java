import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 11 and 12: hits cost credits, lost races offer retry, and quit from the pause menu reports -1. */
public class RaceLossTest
{
	@BeforeClass
	public static void start()
	{
		Host.start();
	}

	static int pause()
	{
		return (Integer) Host.get(RaceCanvas.class, "pauseSelection");
	}

	@Test
	public void lostRacesOfferRetryAndPauseQuitReturnsToTheHub()
	{
		// With sound off the race loads and plays no tune.
		TSU.Player_Data[1] = 0;
		RaceTest.startRace();
		Object[] menuSounds = RaceTest.sounds();
		RaceTest.countdown();
		// Riding the right edge hits the posts there, and each hit costs a credit.
		Host.waitFor("speed", () -> RaceTest.player()[0] > 300, 15000);
		Host.hold(Canvas.KEY_NUM6, 4000);
		byte[] player = (byte[]) Host.get(RaceCanvas.class, "carPos");
		assertTrue(player[8] < 35);
		while (RaceTest.player()[2] > -20)
			Host.hold(Canvas.KEY_NUM4, 100);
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
		RaceTest.waitForReady();
		RaceTest.countdown();
		// Riding the right edge, and back onto the road when too slow, until the credits run out.
		long end = System.currentTimeMillis() + 120000;
		while (RaceTest.raceState() == 2 && System.currentTimeMillis() < end)
			Host.hold(RaceTest.player()[0] < 250 && RaceTest.player()[2] > 30 ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6, 300);
		Host.waitFor("finish", () -> RaceTest.raceState() == 3, 5000);
		assertEquals(0, player[8]);
		assertEquals((byte) 3, Host.get(RaceCanvas.class, "raceResult"));
		Host.press(Canvas.KEY_NUM5);
		Host.waitFor("lost screen", () -> Host.current() instanceof MenuScreen && Host.menuState() == 14, 5000);
		MenuTest.choose(1, 4);
		MenuTest.choose(5, 0);

		RaceTest.startRace();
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
