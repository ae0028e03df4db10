/*
 * Runs the TSU MIDlet in MicroEmulator's headless host on a background thread and lets tests
 * observe and drive it. Tests read the game's private static fields by reflection and send keys
 * straight to the current canvas's keyPressed and keyReleased. start must come first, because
 * current() depends on the MIDlet having set its display. Every wait polls every 5 ms until its
 * condition holds or its deadline passes, then fails with the current screen and menu state.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/** Starts TSU in MicroEmulator's headless host (one MIDlet per test JVM) and presses its keys. */
final class Host
{
	static Thread host;

	static void start()
	{
		// The system class loader is chosen so that the reflective reads in get see the same
		// static fields the running game writes.
		host = new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "TSU" }));
		// As a daemon thread, the host cannot keep the test JVM alive after the tests finish.
		host.setDaemon(true);
		host.start();
		waitFor("menu shown", () -> current() instanceof MenuScreen && !GameCanvas.inputLocked, 20000);
	}

	static Displayable current()
	{
		// Until the MIDlet stores its display, this field is null, so current() returns null and
		// waitFor keeps polling.
		Display display = (Display) get(TSU.class, "display");
		return display == null ? null : display.getCurrent();
	}

	static void waitFor(String what, BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (screen " + current() + ", menu state " + menuState() + ")");
			sleep(5);
		}
	}

	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Presses a key, holds it until the game has taken it (or 1.5 s), and releases it. */
	static void press(int key)
	{
		waitFor("input unlocked", () -> !GameCanvas.inputLocked, 10000);
		GameCanvas canvas = (GameCanvas) current();
		canvas.keyPressed(key);
		long end = System.currentTimeMillis() + 1500;
		// The game clears these flags once it has taken the key, so this loop waits for that; the
		// 1.5 s limit ends the wait if a flag stays set.
		while ((GameCanvas.keyFire || GameCanvas.keyStar || GameCanvas.keyHash || GameCanvas.dirX != 0 || GameCanvas.dirY != 0)
				&& System.currentTimeMillis() < end)
			sleep(5);
		canvas.keyReleased(key);
		sleep(60);
	}

	/** Holds a key for a time, as steering and braking need. */
	static void hold(int key, long millis)
	{
		GameCanvas canvas = (GameCanvas) current();
		canvas.keyPressed(key);
		sleep(millis);
		canvas.keyReleased(key);
	}

	static Object get(Class<?> type, String name)
	{
		try
		{
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			// The null receiver works because only static fields are read.
			return field.get(null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	static int menuState()
	{
		// The cast to Integer assumes menuState is an int field, which field.get returns boxed.
		return (Integer) get(MenuScreen.class, "menuState");
	}

	static int cursor()
	{
		return (Integer) get(MenuScreen.class, "menuCursor");
	}
}
