import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the phone. Starts SpookySlots once in MicroEmulator (headless), presses its keys
 * and reads the game's state by reflection through the MIDlet's own class loader.
 */
public class Phone {

	/**
	 * These are the negative key codes the game receives for the arrow, select and soft keys.
	 */
	public static final int UP = -1, DOWN = -2, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static MIDlet midlet;
	static ClassLoader loader;
	/** the notice the attract screen showed when the game first reached it */
	static String firstNotice;

	/**
	 * Synchronized, and a no-op once midlet is set, so both test classes share one emulator.
	 */
	static synchronized void start() {
		if (midlet == null) {
			// basedir falls back to ".", so the game's classes are taken from target/classes under
			// the working directory.
			Headless.main(new String[] {"--appclasspath", System.getProperty("basedir", ".") + "/target/classes", "SpookySlots"});
			awaitMIDlet(null);
		}
	}

	/**
	 * before is null on the first start. On a restart it is the old instance, so waiting ends only
	 * for a new one.
	 */
	static void awaitMIDlet(MIDlet before) {
		waitFor("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet() != before
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("SpookySlots"));
		midlet = MIDletBridge.getCurrentMIDlet();
		// The loader is taken again on each start, so later reflection reads the running
		// instance's classes.
		loader = midlet.getClass().getClassLoader();
		waitFor("the attract screen", () -> screen() == 137);
		firstNotice = notice();
	}

	static void waitFor(String what, BooleanSupplier done) {
		// Each wait fails after 40 seconds and names the screen it was stuck on.
		long end = System.currentTimeMillis() + 40000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " (screen " + screen() + ")");
			}
			pause(10);
		}
		// the game flushes its key queue as it enters a screen: let it settle
		pause(80);
	}

	static void press(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		// Press and release go out together with no wait, so the key may still be queued when
		// press returns.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
	}

	/** presses a key on a screen and waits until the game has taken it from its queue */
	static void key(int code) {
		press(code);
		// This waits until the whole queue is empty, not only until this key is taken.
		waitFor("key " + code + " to be handled", () -> !(Boolean) invoke("SoundManager", null, "hasKeyEvent"));
	}

	static Class<?> type(String name) {
		try {
			return Class.forName(name, true, loader);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	static Field field(Class<?> c, String name) throws NoSuchFieldException {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) {
		// With a null target, these names are static fields of SlotCanvas.
		return get("SlotCanvas", null, name);
	}

	static Object get(String cls, Object target, String name) {
		try {
			return field(type(cls), name).get(target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(String name, Object value) {
		set("SlotCanvas", null, name, value);
	}

	static void set(String cls, Object target, String name, Object value) {
		try {
			field(type(cls), name).set(target, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Object call(String name, Object... args) {
		return invoke("SlotCanvas", null, name, args);
	}

	/**
	 * Methods are matched by name and argument count only, and the first match is invoked.
	 * Primitive arguments are boxed and unboxed by reflection. An exception from the method comes
	 * back wrapped in a RuntimeException.
	 */
	static Object invoke(String cls, Object target, String name, Object... args) {
		for (Method m : type(cls).getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					m.setAccessible(true);
					return m.invoke(target, args);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	static int screen() {
		// This gives -1 until the game's loader is known, so a timeout message works even during
		// start.
		return loader == null ? -1 : (Integer) get("screen");
	}

	static int score() {
		return (Integer) get("currentScore");
	}

	static String text(String table, int index) {
		return ((String[]) get(table))[index];
	}

	static String notice() {
		return (String) get("ScrollingText", get("notice"), "text");
	}

	/** A Random that gives the queued values first, then a seeded sequence. */
	static class Rigged extends Random {
		private final int[] values;
		private int next;

		Rigged(int... values) {
			// Seed 7 makes the values after the queue the same on every run.
			super(7);
			this.values = values;
		}

		public int nextInt() {
			return next < values.length ? values[next++] : super.nextInt();
		}

		boolean used() {
			// With nothing queued, this is true at once.
			return next >= values.length;
		}
	}

	/** Queues outcomes for the game's randomInt calls, in the order the game makes them. */
	static Rigged rig(int... values) {
		// This replaces the game's static Random, so the game's next draws take these values.
		Rigged r = new Rigged(values);
		set("random", r);
		return r;
	}

	/** the row of the game's reel table whose stop for the reel is the position */
	static int row(int reel, int position) {
		byte[] table = (byte[]) get("reelTable");
		// The table has 64 rows of 3 bytes, one per reel, and the first matching row is returned.
		for (int r = 0; r < 64; r++) {
			if (table[r * 3 + reel] == position) {
				return r;
			}
		}
		throw new AssertionError("no row stops reel " + reel + " at " + position);
	}

	static void waitScreen(int id) {
		waitFor("screen " + id, () -> screen() == id);
	}

	/** waits for the menu of that kind to be on the screen */
	static void waitMenu(int kind) {
		waitFor("menu " + kind, () -> screen() == 356 && (Integer) get("menuKind") == kind);
	}

	/** presses a key in a menu and waits for the menu of that kind that it opens */
	static void menuKey(int code, int kind) {
		Object before = get("menu");
		press(code);
		// The menu object must be a new one, so a menu of that kind that is already open does not
		// end the wait.
		waitFor("menu " + kind, () -> screen() == 356 && get("menu") != before && (Integer) get("menuKind") == kind);
	}

	/** presses a key in a menu until the item is selected, then chooses it */
	static void choose(int item) {
		Object menu = get("menu");
		// Only DOWN is pressed, so items above the selection are reached by wrapping.
		while ((Integer) get("MenuList", menu, "selectedIndex") != item) {
			int at = (Integer) get("MenuList", menu, "selectedIndex");
			press(DOWN);
			waitFor("the menu to move", () -> (Integer) get("MenuList", menu, "selectedIndex") != at);
		}
		press(SELECT);
		waitFor("the menu to close", () -> get("menu") != menu || screen() != 356);
	}

	/** the state a finished game leaves: no game in play, the attract screen */
	static void reset() {
		// lastScreen 4 marks no game in play, and a fresh Random drops any values a test left
		// queued.
		start();
		set("random", new Random());
		set("lastScreen", 4);
		call("switchState", 137);
		waitScreen(137);
	}

	/** New game from the main menu; with seen, the help pages are marked as seen */
	static void newGame(boolean seen) {
		reset();
		// helpSeen is set before the menu opens the game, which decides whether the help dialog
		// (357) or the game (133) follows.
		if (seen) {
			set("helpSeen", new boolean[] {true, true, true});
		}
		menuKey(RIGHT_SOFT, 0);
		choose(0);
		waitFor("the game", () -> screen() == (seen ? 133 : 357));
	}

	static boolean[] moving() {
		return (boolean[]) get("reelMoving");
	}

	static int[] reels() {
		return (int[]) get("reelPos");
	}

	/** spins with the reels stopping at the positions; then the game draws the outcomes */
	static void spin(int p0, int p1, int p2, int... outcomes) {
		// Stop rows are drawn first, then the outcomes. For example, spin(5, 4, 5, 1) queues
		// row(0, 5), row(1, 4), row(2, 5) and then 1.
		int[] picks = {row(0, p0), row(1, p1), row(2, p2)};
		int[] values = new int[3 + outcomes.length];
		System.arraycopy(picks, 0, values, 0, 3);
		System.arraycopy(outcomes, 0, values, 3, outcomes.length);
		Rigged r = rig(values);
		press(53);
		waitFor("the reels to stop", () -> r.used() && !moving()[0] && !moving()[1] && !moving()[2]);
		pause(200);
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** waits for the ladder to offer a gamble, then gambles to win or to lose */
	static void gamble(boolean win) {
		waitFor("the ladder", () -> screen() == 135 && (Integer) get("ladderPhase") == 2);
		Object arrow = get("ladderArrow");
		set("SpriteAnimation", arrow, "finished", true);
		boolean higher = (Integer) get("SpriteAnimation", arrow, "frameIndex") == 0;
		// 9 is queued when the wanted result agrees with frame 0, otherwise 0. For example, a win
		// on frame 1 queues 0.
		rig(higher == win ? 9 : 0);
		press(53);
	}
}
