package valdador;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game the way the host does (MicroEmulator's Headless, which loads the game through
 * its own class loader) and reaches into it by reflection.
 */
public class Host {

	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, LEFT = -3, RIGHT = -4;

	public final MIDlet midlet;

	private Host(MIDlet midlet) {
		this.midlet = midlet;
	}

	public static Host start() {
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "valdador.Gamelet" });
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != before
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("valdador.Gamelet"), 10000);
		return new Host(MIDletBridge.getCurrentMIDlet());
	}

	/** Starts the game and waits for the title screen. */
	public static Host atTitle() {
		Host host = start();
		host.waitState(0, 15000);
		return host;
	}

	public Object canvas() {
		return get(midlet, "gameCanvas");
	}

	public Object loop() {
		return get(canvas(), "loop");
	}

	public Object stage() {
		return get(loop(), "stage");
	}

	public int state() {
		return (Integer) get(stage(), "state");
	}

	public void waitState(int state, long ms) {
		waitFor(() -> state() == state, ms);
	}

	/** Presses and releases a key through the host's display, a few frames apart. */
	public void key(int code) {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(code);
		sleep(150);
		display.keyReleased(code);
		sleep(150);
	}

	public void keys(int... codes) {
		for (int code : codes) {
			key(code);
		}
	}

	/** The game's class of that name, as the host loaded it. */
	public Class<?> type(String name) {
		try {
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static Object get(Object target, String name) {
		try {
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a method by name and argument count; a Class target calls a static one. */
	public static Object call(Object target, String name, Object... args) {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method m : type.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					m.setAccessible(true);
					return m.invoke(target instanceof Class ? null : target, args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	private static Field field(Object target, String name) throws NoSuchFieldException {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (; type != null; type = type.getSuperclass()) {
			try {
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static void waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			sleep(20);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
