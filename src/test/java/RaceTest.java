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

	/** From the main menu through the hub, the next-race screen and the briefing into the ready state. */
	static void startRace()
	{
		MenuTest.choose(0, 4);
		MenuTest.choose(0, 12);
		MenuTest.choose(0, 13);
		Host.press(Canvas.KEY_NUM5);
		Host.waitFor("ready", () -> Host.current() instanceof RaceCanvas && raceState() == 0
				&& (Boolean) Host.get(RaceCanvas.class, "readyShown"), 10000);
	}

	static void countdown()
	{
		Host.press(Canvas.KEY_NUM5);
		assertEquals(1, raceState());
		Host.waitFor("race", () -> raceState() == 2, 8000);
	}

	@Test
	public void a_wonRaceSavesTheRecordAndContinueRaisesTheLevel()
	{
		startRace();
		countdown();
		Host.waitFor("speed", () -> player()[0] > 200, 10000);
		int lateral = player()[2];
		Host.hold(Canvas.KEY_NUM6, 400);
		assertTrue(player()[2] > lateral);
		int speed = player()[0];
		Host.hold(Canvas.KEY_NUM8, 400);
		assertTrue(player()[0] < speed);

		Host.waitFor("finish", () -> raceState() == 3, 90000);
		assertEquals((byte) 0, Host.get(RaceCanvas.class, "raceResult"));
		Host.press(Canvas.KEY_NUM5);
		Host.waitFor("won screen", () -> Host.current() instanceof MenuScreen && Host.menuState() == 15, 5000);
		int record = 23 + 14;
		for (int i = 0; i < 4; i++)
			assertEquals(GameCanvas.frameData[i][0], TSU.Player_Data[record + i]);
		assertEquals(TSU.Player_Data[record], SaveTest.stored()[record]);
		assertEquals(1, Host.cursor());
		Host.press(Canvas.KEY_NUM5);
		Host.waitFor("level up", () -> Host.menuState() == 16, 2000);
		assertEquals(1, TSU.Player_Data[17]);
		assertEquals(1, SaveTest.stored()[17]);
		Host.press(Canvas.KEY_NUM5);
		Host.waitFor("hub", () -> Host.menuState() == 4, 2000);
		MenuTest.choose(5, 0);
	}
}
