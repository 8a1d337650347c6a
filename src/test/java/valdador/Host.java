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
		Headless.main(new String[] { "--resizableDevice", "128", "128", "valdador.Gamelet" });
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

	/** From the title, starts a new game and waits for its first story text. */
	public static Host atNewGame() {
		Host host = atTitle();
		host.keys('5', '5');
		host.waitShown(11);
		return host;
	}

	/** Starts a new game and skips the story text and scene to the first fight. */
	public static Host atFight() {
		Host host = atNewGame();
		host.key(RIGHT_SOFT);
		host.waitShown(12);
		host.key(RIGHT_SOFT);
		host.waitShown(10);
		return host;
	}

	/** Waits until the state is loaded and its wipe is over. */
	public void waitShown(int state) {
		waitFor(() -> state() == state && num(stage(), "transitionTimer") < 0
				&& num(stage(), "fadeState") == 0, 10000);
	}

	/**
	 * Plays the fight with keys until the condition holds: lines up with the nearest figure, or
	 * with only that one when given, and attacks it, or walks on when there is none.
	 */
	public void fight(BooleanSupplier until, long ms) {
		fight(until, ms, null);
	}

	public void fight(BooleanSupplier until, long ms, Object only) {
		long end = System.currentTimeMillis() + ms;
		while (!until.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Object player = get(stage(), "player");
			Object target = null;
			for (Object actor : (Object[]) get(stage(), "actors")) {
				if (actor != null && (Boolean) get(actor, "linked") && (only == null || actor == only) && (target == null
						|| Math.abs(num(actor, "x") - num(player, "x")) < Math.abs(num(target, "x") - num(player, "x")))) {
					target = actor;
				}
			}
			if (target == null) {
				press('6', 300);
				continue;
			}
			int dx = num(target, "x") - num(player, "x");
			int dy = num(target, "y") - num(player, "y");
			if (dy != 0) {
				press(dy < 0 ? '2' : '8', 60);
			} else if (Math.abs(dx) > 22 || (dx > 0) != (num(player, "facing") == 0)) {
				press(dx > 0 ? '6' : '4', 60);
			} else {
				press('5', 60);
			}
		}
	}

	/** Holds a key down for ms. */
	public void press(int code, long ms) {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(code);
		sleep(ms);
		display.keyReleased(code);
		sleep(80);
	}

	public static int num(Object target, String name) {
		return ((Number) get(target, name)).intValue();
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
		press(code, 150);
		sleep(70);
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
