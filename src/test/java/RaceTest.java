import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 10 to 12: a race started from the briefing, driven with the keys, finished and brought back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest
{
	@BeforeClass
	public static void start()
	{
		Host.start();
	}

	static int raceState()
	{
		return (Byte) Host.get(RaceCanvas.class, "raceState");
	}

	static short[] player()
	{
		return (short[]) Host.get(RaceCanvas.class, "carShorts");
	}

	static Object[] sounds()
	{
		return (Object[]) Host.get(SoundPlayer.class, "sounds");
	}

	/** From the main menu through the hub, the next-race screen and the briefing into the ready state. */
	static void startRace()
	{
		MenuTest.choose(0, 4);
		MenuTest.choose(0, 12);
		MenuTest.choose(0, 13);
		Host.press(Canvas.KEY_NUM5);
		waitForReady();
	}

	static void waitForReady()
	{
		Host.waitFor("ready", () -> Host.current() instanceof RaceCanvas && raceState() == 0
				&& (Boolean) Host.get(RaceCanvas.class, "readyShown"), 10000);
	}

	static void countdown()
	{
		Host.press(Canvas.KEY_NUM5);
		assertEquals(1, raceState());
		Host.waitFor("race", () -> raceState() == 2, 8000);
	}

	/** Starts a race, lets it run without keys and checks that it ends won (result 0). */
	static void winRace(long millis)
	{
		startRace();
		countdown();
		Host.waitFor("finish", () -> raceState() == 3, millis);
		assertEquals((byte) 0, Host.get(RaceCanvas.class, "raceResult"));
	}

	@Test
	public void a_wonRaceSavesTheRecordAndContinueRaisesTheLevelAndChangesTheCar()
	{
		// Level 3 is the last one with the first car.
		TSU.Player_Data[17] = 3;
		startRace();
		countdown();
		Host.waitFor("speed", () -> player()[0] > 200, 10000);
		int lateral = player()[2];
		Host.hold(Canvas.KEY_NUM6, 400);
		assertTrue(player()[2] > lateral);
		int speed = player()[0];
		Host.hold(Canvas.KEY_NUM8, 400);
		assertTrue(player()[0] < speed);
		// Ahead of the rival and held on the right half through the curves, the player takes the
		// second branch, and the rival follows onto it.
		byte[] car = (byte[]) Host.get(RaceCanvas.class, "carPos");
		while (car[0] == 0)
			if (player()[2] <= 10)
				Host.hold(Canvas.KEY_NUM6, 50);
			else
				Host.sleep(10);
		assertEquals(2, car[1]);
		byte[] rival = (byte[]) Host.get(RaceCanvas.class, "carStateBytes");
		Host.waitFor("rival past the fork", () -> rival[0] == 1, 30000);
		assertEquals(2, rival[1]);

		Host.waitFor("finish", () -> raceState() == 3, 90000);
		assertEquals((byte) 0, Host.get(RaceCanvas.class, "raceResult"));
		// Sound is on, so the finish loads its tune into slot 0 and plays it.
		Host.waitFor("finish tune", () -> Host.get(SoundPlayer.class, "currentSound") == sounds()[0], 2000);
		assertEquals(0, ((com.nokia.mid.sound.Sound) sounds()[0]).getState());
		Host.press(Canvas.KEY_NUM5);
		Host.waitFor("won screen", () -> Host.current() instanceof MenuScreen && Host.menuState() == 15, 5000);
		int record = 23 + 3 * 18 + 14;
		for (int i = 0; i < 4; i++)
			assertEquals(GameCanvas.frameData[i][0], TSU.Player_Data[record + i]);
		assertEquals(TSU.Player_Data[record], SaveTest.stored()[record]);
		assertEquals(1, Host.cursor());
		Host.press(Canvas.KEY_NUM5);
		Host.waitFor("level up", () -> Host.menuState() == 16, 2000);
		assertEquals(4, TSU.Player_Data[17]);
		assertEquals(1, TSU.Player_Data[15]);
		assertEquals(4, SaveTest.stored()[17]);
		Host.press(Canvas.KEY_NUM5);
		Host.waitFor("hub", () -> Host.menuState() == 4, 2000);
		MenuTest.choose(5, 0);
	}

	@Test
	public void b_wonFinalShowsTheEndingAndResetsTheCareer()
	{
		TSU.Player_Data[17] = 6;
		TSU.Player_Data[16] = 2;
		winRace(120000);
		Host.press(Canvas.KEY_NUM5);
		Host.waitFor("first ending text", () -> Host.current() instanceof MenuScreen && Host.menuState() == 17, 5000);
		Host.press(Canvas.KEY_NUM5);
		Host.waitFor("second ending text", () -> Host.menuState() == 18, 3000);
		Host.press(Canvas.KEY_NUM5);
		Host.waitFor("end picture", () -> Host.menuState() == 19, 3000);
		assertNotNull(Host.get(MenuScreen.class, "endImage"));
		Host.press(Canvas.KEY_NUM5);
		Host.waitFor("main menu", () -> Host.menuState() == 0, 3000);
		byte[] stored = SaveTest.stored();
		assertEquals(0, stored[17]);
		assertEquals(0, stored[15]);
		assertEquals(0, stored[16]);
		assertEquals(-1, stored[18]);
	}

	@Test
	public void c_slowerRaceKeepsTheBetterRecord()
	{
		// 0:09.9 is better than any result of this race, though its last two digits are larger.
		int record = 23 + 14;
		byte[] best = { 0, 0, 9, 9 };
		System.arraycopy(best, 0, TSU.Player_Data, record, 4);
		winRace(90000);
		Host.press(Canvas.KEY_NUM5);
		Host.waitFor("won screen", () -> Host.current() instanceof MenuScreen && Host.menuState() == 15, 5000);
		for (int i = 0; i < 4; i++)
			assertEquals(best[i], TSU.Player_Data[record + i]);
	}
}
