/*
 * Drives the menus through one shared running MIDlet, so the tests run in name order. Each test
 * begins on the main menu with the cursor at 0, and the exit test is named last because it ends
 * the MIDlet. choose moves the bottom-bar cursor with 6, selects with 5 and waits for the expected
 * menu state. The tests then check both TSU.Player_Data in memory and the saved record that
 * SaveTest.stored reads.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 to 10 with the phone's keys; each test starts and ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	/**
	 * One host per test JVM, started once for all tests in this class.
	 */
	@BeforeClass
	public static void start()
	{
		Host.start();
	}

	/** Steps the bottom-bar cursor to the option with 6 and selects it with 5. */
	static void choose(int option, int nextState)
	{
		// The limit of 10 presses keeps the loop finite if the cursor never reaches the option. In
		// that case 5 selects some other option and the wait below fails.
		for (int i = 0; Host.cursor() != option && i < 10; i++)
			Host.press(Canvas.KEY_NUM6);
		Host.press(Canvas.KEY_NUM5);
		Host.waitFor("state " + nextState, () -> Host.menuState() == nextState, 3000);
	}

	static byte[] name()
	{
		// pendingCar holds the name letters currently being edited.
		return (byte[]) Host.get(MenuScreen.class, "pendingCar");
	}

	@Test
	public void a_barCursorWrapsAtBothEnds()
	{
		// From cursor 0, pressing 4 wraps to the last option, 5. Pressing 6 from 5 wraps back to
		// 0.
		Host.press(Canvas.KEY_NUM4);
		assertEquals(5, Host.cursor());
		Host.press(Canvas.KEY_NUM6);
		assertEquals(0, Host.cursor());
	}

	@Test
	public void b_newPlayerSavesNameAndClassAndRestartsTheCareer()
	{
		// A non-zero level is set first so the check below can show that choosing a class resets
		// it to 0.
		TSU.Player_Data[17] = 3;
		choose(1, 2);
		// The entry screen is ready once its first letter shows the saved first letter,
		// Player_Data[3].
		Host.waitFor("name entry", () -> name()[0] == TSU.Player_Data[3], 2000);
		Host.press(Canvas.KEY_NUM2);
		assertEquals(TSU.Player_Data[3] + 1, name()[0]);
		// The cursor wraps from the first letter to the last, and letters wrap within 21..47.
		Host.press(Canvas.KEY_NUM4);
		assertEquals((byte) 11, Host.get(MenuScreen.class, "statIndex"));
		assertEquals(21, name()[11]);
		Host.press(Canvas.KEY_NUM8);
		assertEquals(47, name()[11]);
		Host.press(Canvas.KEY_NUM2);
		Host.press(Canvas.KEY_NUM2);
		assertEquals(22, name()[11]);
		// A snapshot is taken because the live array may change before the saved letters are
		// compared.
		byte[] entered = name().clone();

		Host.press(Canvas.KEY_STAR);
		Host.waitFor("class choice", () -> Host.menuState() == 3, 2000);
		// The old image is kept so identity can show the picture was loaded again.
		Object garage = Host.get(MenuScreen.class, "garageImage");
		choose(2, 4);
		// The restarted career shows the garage picture of level 0 again.
		assertNotSame(garage, Host.get(MenuScreen.class, "garageImage"));
		for (int i = 0; i < 12; i++)
			assertEquals(entered[i], TSU.Player_Data[3 + i]);
		assertEquals(2, TSU.Player_Data[2]);
		assertEquals(0, TSU.Player_Data[17]);
		assertArrayEquals(TSU.Player_Data, SaveTest.stored());
		choose(5, 0);
	}

	static int soundState()
	{
		// The sound is stopped first, so its state after pressing 5 reflects only the click. In
		// the stub, 0 means playing and 1 means stopped.
		SoundPlayer.stopSound();
		Host.press(Canvas.KEY_NUM5);
		Object sound = Host.get(SoundPlayer.class, "currentSound");
		return ((com.nokia.mid.sound.Sound) sound).getState();
	}

	@Test
	public void c_soundSwitchIsSavedAndSilencesTheClick()
	{
		choose(2, 6);
		choose(1, 0);
		assertEquals(0, TSU.Player_Data[1]);
		assertEquals(0, SaveTest.stored()[1]);
		choose(4, 7);
		assertEquals(1, soundState());
		assertEquals(0, Host.menuState());

		choose(2, 6);
		choose(0, 0);
		assertEquals(1, SaveTest.stored()[1]);
		choose(4, 7);
		assertEquals(0, soundState());
	}

	@Test
	public void d_resetRestoresTheDefaultsOnlyOnYes()
	{
		// A non-default value shows that "No" keeps it and "Yes" replaces it.
		TSU.Player_Data[16] = 4;
		choose(3, 5);
		choose(1, 0);
		assertEquals(4, TSU.Player_Data[16]);
		choose(3, 5);
		choose(0, 0);
		assertArrayEquals(SaveTest.defaults(), TSU.Player_Data);
		assertArrayEquals(SaveTest.defaults(), SaveTest.stored());
	}

	@Test
	public void e_colourReloadsTheCarAndIsSaved()
	{
		choose(0, 4);
		choose(2, 10);
		Image[] car = (Image[]) Host.get(MenuScreen.class, "carImages");
		Image before = car[0];
		Host.press(Canvas.KEY_NUM6);
		assertEquals(1, TSU.Player_Data[16]);
		assertNotSame(before, car[0]);
		// The colour changes in memory right away, but the record is only saved when 5 leaves the
		// screen.
		assertEquals(0, SaveTest.stored()[16]);
		Host.press(Canvas.KEY_NUM5);
		Host.waitFor("hub", () -> Host.menuState() == 4, 2000);
		assertEquals(1, SaveTest.stored()[16]);
		choose(5, 0);
	}

	@Test
	public void f_hubScreensOpenAndClose()
	{
		choose(0, 4);
		choose(0, 12);
		choose(0, 13);
		choose(1, 12);
		choose(1, 20);
		choose(1, 4);
		choose(1, 11);
		Host.press(Canvas.KEY_NUM5);
		Host.waitFor("hub", () -> Host.menuState() == 4, 2000);
		choose(3, 9);
		Host.press(Canvas.KEY_NUM4);
		assertEquals((byte) 5, Host.get(MenuScreen.class, "selectedIndex"));
		Host.press(Canvas.KEY_NUM5);
		Host.waitFor("hub", () -> Host.menuState() == 4, 2000);
		choose(4, 8);
		Host.press(Canvas.KEY_NUM6);
		assertEquals((byte) 1, Host.get(MenuScreen.class, "trackIndex"));
		Host.press(Canvas.KEY_NUM5);
		Host.waitFor("hub", () -> Host.menuState() == 4, 2000);
		choose(5, 0);
	}

	@Test
	public void g_infoPageReturnsToTheMainMenu()
	{
		choose(4, 7);
		Host.press(Canvas.KEY_NUM5);
		Host.waitFor("main menu", () -> Host.menuState() == 0, 2000);
	}

	@Test
	public void z_exitShowsItsMessageAndEndsTheMidlet() throws Exception
	{
		choose(5, 1);
		// The message stays for two seconds before the MIDlet ends.
		Host.sleep(1000);
		// After one second the message is still showing; the host thread must end within ten more
		// seconds.
		assertTrue(Host.host.isAlive());
		Host.host.join(10000);
		assertFalse(Host.host.isAlive());
		assertTrue(GameCanvas.quitRequested);
	}
}
