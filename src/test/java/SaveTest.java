/*
 * Checks that TSU's load_Data, save_Data and reset_Data move Player_Data to and from the
 * "/Player.res" record store, using the host's in-memory store. defaults reads the 401-byte
 * reset.dat resource and fails unless its length is exact. stored opens the existing store without
 * creating it and returns record 1.
 */
import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 2: the save record goes through TSU's own load_Data, save_Data and reset_Data. */
public class SaveTest
{
	static byte[] defaults()
	{
		try
		{
			InputStream in = SaveTest.class.getResourceAsStream("/reset.dat");
			byte[] data = new byte[401];
			assertEquals(401, in.read(data));
			// The end-of-stream check proves the resource holds no bytes beyond 401.
			assertEquals(-1, in.read());
			return data;
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	@BeforeClass
	public static void start()
	{
		Host.start();
	}

	static byte[] stored()
	{
		try
		{
			// Passing false means a missing store throws, which surfaces as an AssertionError.
			RecordStore store = RecordStore.openRecordStore("/Player.res", false);
			byte[] record = store.getRecord(1);
			store.closeRecordStore();
			return record;
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	@Test
	public void firstStartCopiesTheDefaultsAndAChangeSurvivesAReload() throws Exception
	{
		byte[] defaults = defaults();
		assertArrayEquals(defaults, TSU.Player_Data);
		assertArrayEquals(defaults, stored());
		// A new player starts with sound on, class 0, level 0, and record times slow enough to beat.
		assertEquals(1, defaults[1]);
		assertEquals(0, defaults[17]);
		assertEquals(9, defaults[23 + 14]);

		TSU.Player_Data[16] = 3;
		GameCanvas.midlet.save_Data();
		// Memory is overwritten after saving, so only the reload can bring back 3.
		TSU.Player_Data[16] = 0;
		GameCanvas.midlet.load_Data();
		assertEquals(3, TSU.Player_Data[16]);

		GameCanvas.midlet.reset_Data();
		assertArrayEquals(defaults, TSU.Player_Data);
		assertArrayEquals(defaults, stored());
	}

	@Test
	public void aRecordOfTheWrongSizeIsReplacedByTheDefaults() throws Exception
	{
		// The store is replaced with one 10-byte record, so load_Data finds a record of the wrong
		// size.
		RecordStore.deleteRecordStore("/Player.res");
		RecordStore store = RecordStore.openRecordStore("/Player.res", true);
		store.addRecord(new byte[10], 0, 10);
		store.closeRecordStore();
		// A non-default value in memory shows that load_Data overwrote it with the defaults.
		TSU.Player_Data[2] = 2;
		byte[] defaults = defaults();

		GameCanvas.midlet.load_Data();
		assertArrayEquals(defaults, TSU.Player_Data);
		assertArrayEquals(defaults, stored());
	}
}
