package SellaNia;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet in MicroEmulator's headless device inside the test JVM, as the start command
 * does, and reaches into it by reflection: its classes live in MicroEmulator's class loader.
 * Every request the MIDlet makes of the host (platformRequest, notifyDestroyed) is recorded.
 */
final class Host
{
	static final List<String> requests = new ArrayList<String>();
	static MIDlet midlet;

	/** Starts the MIDlet, again after it has ended. */
	static synchronized MIDlet start()
	{
		if (midlet != null && !requests.contains("notifyDestroyed")) return midlet;
		requests.clear();
		Headless.main(new String[] { "--rms", "memory", "--logCallLocation", "false",
			"--propertiesjad", "src/main/jad/GloftGLMH.jad", "--appclasspath", "target/classes", "SellaNia.GloftGLMH" });
		final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator)Proxy.newProxyInstance(Host.class.getClassLoader(),
			new Class[] { MicroEmulator.class }, new InvocationHandler()
			{
				public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
				{
					if (m.getName().equals("platformRequest") || m.getName().equals("notifyDestroyed"))
						synchronized (requests) { requests.add(m.getName() + (m.getName().equals("platformRequest") ? " " + args[0] : "")); }
					return m.invoke(emulator, args);
				}
			}));
		midlet = MIDletBridge.getCurrentMIDlet();
		return midlet;
	}

	static Field field(Class<?> c, String name)
	{
		for (; c != null; c = c.getSuperclass())
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e) { }
		throw new AssertionError("no field " + name);
	}

	static Object get(Object o, String name)
	{
		try { return field(o.getClass(), name).get(o); }
		catch (IllegalAccessException e) { throw new AssertionError(e); }
	}

	static void set(Object o, String name, Object value)
	{
		try { field(o.getClass(), name).set(o, value); }
		catch (IllegalAccessException e) { throw new AssertionError(e); }
	}

	/** A static field of a class of the program. */
	static Object get(String className, String name)
	{
		try { return field(midlet.getClass().getClassLoader().loadClass(className), name).get(null); }
		catch (Exception e) { throw new AssertionError(e); }
	}

	static Object canvas()
	{
		return get(midlet, "gameCore");
	}

	static int state()
	{
		return ((Integer)get(canvas(), "state")).intValue();
	}

	/**
	 * Presses and releases a key on the device, a few frames of the screen shown apart, so that
	 * the screen sees both however slowly its frames come.
	 */
	static void key(int keyCode)
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(keyCode);
		frames(3);
		display.keyReleased(keyCode);
		frames(3);
	}

	/**
	 * Waits until the frame loop of the screen shown (the launcher's or BUBA's) has begun n more
	 * frames, or until that screen has gone; a stand-in module's screen has no loop.
	 */
	static void frames(int n)
	{
		final Object launcher = canvas();
		final boolean buba = launcher == null && get("BUBA.GameDisplay", "instance") != null;
		for (int i = 0; i < n; i++)
		{
			if (launcher == null && !buba)
			{
				sleep(100);
				continue;
			}
			final Object frame = buba ? get("BUBA.GameThread", "animTick") : get(launcher, "lastTime");
			await("a frame", () -> buba ? !frame.equals(get("BUBA.GameThread", "animTick")) || get("BUBA.GameDisplay", "instance") == null
				: !frame.equals(get(launcher, "lastTime")) || canvas() != launcher, 30000);
		}
	}

	static void await(String what, BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(50);
		}
	}

	static void sleep(long millis)
	{
		try { Thread.sleep(millis); }
		catch (InterruptedException e) { throw new AssertionError(e); }
	}
}
