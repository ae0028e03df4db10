/*
 * Runs the application as a MIDlet. On the first startApp, it loads default and saved player data,
 * sounds, the splash and fonts, then alternates between the menu and race canvases until
 * GameCanvas.quitRequested is set. Screens hand over control through static GameCanvas flags:
 * screenDone ends the active loop, and splashEndTime doubles as a per-frame deadline that the
 * loops busy-wait on. All resource helpers share one static InputStream, so each open closes the
 * previous one. Player data is a 401-byte record that every save rewrites in full.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TSU extends MIDlet
{
	/**
	 * Defaults read from reset.dat; its length of 401 is also the only record length that
	 * load_Data accepts.
	 */
	private static byte[] defaultData = new byte[401];
	/**
	 * Live player data that is saved to the record store; a positive byte 1 enables the start-up
	 * sound.
	 */
	public static byte[] Player_Data = new byte[defaultData.length];

	private static Display display;

	private static MenuScreen menuCanvas;
	private static RaceCanvas raceCanvas;
	private static GameCanvas splashCanvas;

	private static RecordStore recordStore;
	private static int recordLength;
	/**
	 * Keeps a second startApp call, such as one after a pause, from starting game again.
	 */
	private static boolean started = false;
	private static InputStream resourceStream = null;

    public void startApp()
    {
        if(!started)
        {
            started = true;
            game();
        }
    }

	/**
	 * Returns only after the user quits, so it occupies the startApp thread for the whole run.
	 */
	public void game()
	{
            try
            {
                loadResource(this, "reset.dat", defaultData);
            }
            catch(Throwable t)
            {
            	System.out.println("LumenMidlet - Error Loading reset.dat");
            }

            // load_Data falls back on defaultData, so the defaults must be read first.
            load_Data();

            SoundPlayer.loadSounds(this, new int[]{ 0, 0 }, new int[]{ 1, 1 });
            if(Player_Data[1] > 0)
                SoundPlayer.playSoundRepeat(0, 3);

            GameCanvas.initialize(this);

            splashCanvas = new GameCanvas();

            display = Display.getDisplay(this);
            display.setCurrent(splashCanvas);

            // The two-second deadline starts here; fonts, the race canvas and the menu load while
            // the splash is shown, and the wait below covers only the time that is left.
            showSplash("/title.png", 189, 198, 252, 2000);

            // The first and third fonts share the same four-sheet files but use palettes 0 and 2;
            // the second font has one sheet with palette 3.
            GameCanvas.loadFonts(this, new int[]{ 4, 1, 4 }, new String[]{ "F_H10", "Z_H10", "F_H10" }, new int[]{ 0, 3, 2 });

            raceCanvas = new RaceCanvas();
            menuCanvas = new MenuScreen();

            MenuScreen.init();
            raceCanvas.load();

            while(System.currentTimeMillis() < GameCanvas.splashEndTime)
                delayMilliSekunden(10L);

            MenuScreen.enter();
            display.setCurrent(menuCanvas);

            do
            {
                // splashEndTime is reset to 0 after each frame, so unless update sets a new
                // deadline, the inner wait ends at once and frames run back to back.
                for(; !GameCanvas.screenDone; GameCanvas.splashEndTime = 0L)
                {
                    menuCanvas.update();
                    menuCanvas.repaint();
                    menuCanvas.serviceRepaints();
                    while(System.currentTimeMillis() < GameCanvas.splashEndTime);
                }

                // Menu resources are released before a race, and the race is skipped entirely when
                // quitting.
                MenuScreen.unload();
                System.gc();
                if(!GameCanvas.quitRequested)
                {
                    raceCanvas.begin();
                    display.setCurrent(raceCanvas);
                    while(!GameCanvas.screenDone)
                    {
                        raceCanvas.tick();
                        // No paint is done on the tick that ends the race.
                        if(!GameCanvas.screenDone)
                        {
                            raceCanvas.repaint();
                            raceCanvas.serviceRepaints();
                        }
                        while(System.currentTimeMillis() < GameCanvas.splashEndTime);
                        GameCanvas.splashEndTime = 0L;
                    }
                    RaceCanvas.releaseResources();
                }
                if(!GameCanvas.quitRequested)
                {
                    MenuScreen.enter();
                    display.setCurrent(menuCanvas);
                    menuCanvas.repaint();
                    menuCanvas.serviceRepaints();
                }
            } while(!GameCanvas.quitRequested);
            // destroyApp only closes the shared stream; notifyDestroyed then tells the platform
            // the MIDlet has ended.
            destroyApp(false);
            notifyDestroyed();
	}

	/**
	 * Busy-waits instead of sleeping, so the calling thread keeps running for the whole delay.
	 */
	public static void delayMilliSekunden(long millis)
	{
            for(long time = System.currentTimeMillis() + millis; System.currentTimeMillis() < time;);
	}


	public void pauseApp()
	{
	}

	public void destroyApp(boolean flag)
	{
            if(resourceStream != null)
            {
                try
                {
                    resourceStream.close();
                    resourceStream = null;
                }
                catch(Throwable t)
                {
                }
            }
	}

//Resource Funktionen
	public static final void openResource(Object parent, String name)
	throws Throwable
	{
            // Close errors are ignored. getResourceAsStream returns null for a missing name, so
            // resourceStream is then null and the next read fails.
            if(resourceStream != null)
            {
                try
                {
                    resourceStream.close();
                }
                catch(Throwable t)
                {
                }
                resourceStream = null;
            }
            resourceStream = parent.getClass().getResourceAsStream(name);
	}

	/**
	 * The field is cleared even if close throws or no stream was open.
	 */
	public static final void closeResource()
	throws Throwable
	{
            try
            {
                resourceStream.close();
            }
            catch(Throwable t)
            {
            }
            resourceStream = null;
	}

	/**
	 * Finds a resource's length by reading it to the end, then closes it; callers size their
	 * buffer from the count and must reopen the resource to read the data.
	 */
	public static int get_bytes_available(Object parent, String name)
	throws Throwable
	{
            int count = 0;
            openResource(parent, name);
            int rw = 0;
            while((rw = resourceStream.read()) != -1)
                count++;

            closeResource();
            return count;
	}


	/**
	 * Reads big-endian 16-bit values: the first byte is sign-extended as the high byte, and the
	 * second is masked to 0 to 255 and ORed in, so 0x12 0xF4 gives 4852. An exception stops
	 * reading silently and leaves the later entries unchanged.
	 */
	public static final void readShorts(short array[])
	{
            try
            {
                for(int i = 0; i < array.length; i++)
                {
                    byte b1 = (byte)resourceStream.read();
                    byte b2 = (byte)resourceStream.read();
                    array[i] = b1;
                    array[i] <<= 8;
                    array[i] |= 0xff & b2;
                }

            }
            catch(Throwable t)
            {
            }
	}

	/**
	 * The nested overloads below recurse down to this method, so multidimensional arrays fill row
	 * by row in index order. Past the end of the stream, read returns -1, which is stored as byte
	 * -1.
	 */
	public static final void readBytes(byte array[])
	{
            try
            {
                for(int i = 0; i < array.length; i++)
                    array[i] = (byte)resourceStream.read();

            }
            catch(Throwable t)
            {
            }
	}

	public static final void readBytes(byte array[][][][])
	{
            for(int i = 0; i < array.length; i++)
            {
                readBytes(array[i]);
            }

	}

	public static final void readBytes(byte array[][][])
	{
            for(int i = 0; i < array.length; i++)
            {
                readBytes(array[i]);
            }

	}

	public static final void readBytes(byte array[][])
	{
            for(int i = 0; i < array.length; i++)
            {
                readBytes(array[i]);
            }

	}

	public static final void readBytes2(byte array[])
	{
            readBytes(array);
	}

	public static final void readShorts(short array[][][])
	{
            for(int i = 0; i < array.length; i++)
            {
                readShorts(array[i]);
            }

	}

	public static final void readShorts(short array[][])
	{
            for(int i = 0; i < array.length; i++)
            {
                readShorts(array[i]);
            }

	}

	public static final void readShorts2(short array[])
	{
            readShorts(array);
	}

	/**
	 * A missing resource does not throw here: the null stream makes readBytes stop at once, so the
	 * array keeps its earlier contents.
	 */
	public static final void loadResource(Object parent, String name, byte array[])
	throws Throwable
	{
            openResource(parent, name);
            readBytes(array);
            closeResource();
	}

	public static final void loadResource(Object parent, String name, byte array[][])
	throws Throwable
	{
            openResource(parent, name);
            readBytes(array);
            closeResource();
	}

	public static final void loadResource(Object parent, String name, byte array[][][])
	throws Throwable
	{
            openResource(parent, name);
            readBytes(array);
            closeResource();
	}


    /**
     * Deletes the store and creates it again with a single record, so on a fresh store the data
     * lands in record 1, the id load_Data reads. A failed delete, for example when no store exists
     * yet, is only logged.
     */
    public void save_Data()
    {
        try
        {
            if(recordStore != null)
            {
                try
                {
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
                catch (Throwable t)
                {
                }
            }//If
            try
            {
                RecordStore.deleteRecordStore("/Player.res");
            }
            catch (Throwable t)
            {
            	System.out.println("Delete missed");
            } //Catch
            recordStore = RecordStore.openRecordStore("/Player.res", true);
            recordStore.addRecord(Player_Data, 0, Player_Data.length);
            recordStore.closeRecordStore();
            recordStore = null;
        }//try
        catch(Throwable t)
        {
        	System.out.println("Save versuche zu schliessen ist misslungen");
        }
    }

    /**
     * Reads record 1 straight into Player_Data. A missing store, a failed read, a record too long
     * for the buffer, or any length other than defaultData.length resets to defaults and saves
     * them.
     */
    public void load_Data()
    {
        recordLength = 0;
        try
        {
            recordStore = null;
            recordStore = RecordStore.openRecordStore("/Player.res",false);
            recordLength = recordStore.getRecord(1, Player_Data, 0);
            recordStore.closeRecordStore();
            recordStore = null;
        }
        catch(Throwable t)
        {
            recordLength = 0;
        }
        if(recordLength != defaultData.length)
        {
        	System.out.println("Load went wrong");
            reset_Data();
        }
    }

    /**
     * Copies every default byte, then saves at once so the store matches.
     */
    public void reset_Data()
    {
        for(int i = 0; i < Player_Data.length; i++)
            Player_Data[i] = defaultData[i];
        save_Data();
    }

	/**
	 * serviceRepaints blocks until the pending paint has finished, so the splash is on screen
	 * before loading continues.
	 */
	private static void showSplash(String s, int i, int j, int k, int l)
	{
            GameCanvas.showSplashImage(s, i, j, k, l);
            splashCanvas.repaint();
            splashCanvas.serviceRepaints();
	}

}
