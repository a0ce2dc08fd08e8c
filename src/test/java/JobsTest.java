/*
 * Drives the running game through Phone's key presses and reflective field reads, one test per
 * player-facing behaviour. Every test after the first begins with reset or newGame, so each one
 * starts from the attract screen of the one shared game. A fixed outcome is queued in a Rigged
 * Random just before the key that makes the game draw it. Each wait then polls game fields until
 * the expected screen, menu or value appears, and fails after forty seconds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * One test a job of shared/JOBS.md: SpookySlots runs in MicroEmulator, driven by its keys.
 * Where a job needs a given outcome, the test queues it in the game's Random (Phone.rig):
 * reel stops are picked from the game's own reel table (Phone.row).
 */
public class JobsTest extends Phone {

	@BeforeClass
	public static void startPhone() {
		// start launches the emulator only while no MIDlet is held, so every test class reuses the
		// same game.
		start();
	}

	@Test
	public void startReachesTheAttractScreen() {
		// firstNotice is read by awaitMIDlet when screen 137 first appears.
		assertEquals(text("gameTexts", 0), firstNotice);
		assertEquals(16, get("loadProgress"));
		assertNull(get("dialog"));
	}

	@Test
	public void mainMenuMovesChoosesAndGoesBack() {
		reset();
		// The right soft key on the attract screen opens menu kind 0, which has the three items
		// menuTexts 4 to 6.
		menuKey(RIGHT_SOFT, 0);
		Object menu = get("menu");
		assertArrayEquals(new String[] {text("menuTexts", 4), text("menuTexts", 5), text("menuTexts", 6)},
				(String[]) get("MenuList", menu, "items"));
		// UP on the first item moves the selection to the last item, index 2, rather than stopping
		// at the top.
		press(UP);
		waitFor("the selection to wrap", () -> (Integer) get("MenuList", menu, "selectedIndex") == 2);
		choose(2);
		waitMenu(1);
		assertArrayEquals(new String[] {text("menuTexts", 13), text("menuTexts", 14)},
				(String[]) get("MenuList", get("menu"), "items"));
		choose(0);
		waitMenu(0);
		// Item 1 of menu kind 0 opens screen 11, the score table. SELECT there reopens menu kind
		// 0, and the right soft key goes back to the attract screen.
		choose(1);
		waitScreen(11);
		menuKey(SELECT, 0);
		press(RIGHT_SOFT);
		waitScreen(137);
	}

	@Test
	public void spinTakesTwentyAndAWinPays() {
		newGame(true);
		// A new game starts at 500. The notice shows it as "5.00", the same amount in hundredths.
		assertEquals(500, score());
		assertEquals("5.00", notice());
		// Positions 0, 1 and 2 make no win, so the score only drops by the stake: 500 - 20 = 480.
		spin(0, 1, 2, 0);
		assertEquals(480, score());
		assertArrayEquals(new int[] {0, 1, 2}, reels());
		spin(8, 8, 8, 1);
		// Three 8s cost 20 and pay 30: 480 - 20 + 30 = 490.
		waitFor("the prize to be counted", () -> score() == 490);
		assertEquals("4.90", notice());
	}

	@Test
	public void holdKeepsAReelAndANudgeMovesOne() {
		newGame(true);
		spin(5, 4, 5, 1);
		assertTrue((Boolean) get("holdsOffered"));
		assertEquals(text("gameTexts", 3), notice());
		// Key 49 ('1') holds reel 0. key waits until the game has taken the press from its queue.
		key(49);
		assertTrue(((boolean[]) get("reelHeld"))[0]);
		// The held reel 0 draws nothing, so the queue needs only the rows for reels 1 and 2,
		// followed by two further draws. used() later shows that all four were taken.
		Rigged r = rig(row(1, 4), row(2, 5), 2, 1);
		press(53);
		waitFor("the reels to stop", () -> !moving()[1] && !moving()[2] && (Integer) get("nudgesLeft") == 4);
		assertFalse(moving()[0]);
		assertArrayEquals(new int[] {5, 4, 5}, reels());
		// Two stakes have now been paid: 500 - 20 - 20 = 460.
		assertEquals(460, score());
		assertEquals(call("replaceTokens", text("gameTexts", 2), new String[] {"%n%"}, new String[] {"4"}), notice());
		// Key 50 ('2') nudges reel 1 from 4 to 5, which makes three 5s paying 20: 460 + 20 = 480.
		press(50);
		waitFor("the nudged line to pay", () -> score() == 480);
		assertArrayEquals(new int[] {5, 5, 5}, reels());
		assertTrue(r.used());
	}

	@Test
	public void gambleLadderClimbsCollectsAndFalls() {
		newGame(true);
		// Three 5s, with draws 0 and 4, open the ladder (screen 135) on rung 1.
		spin(5, 5, 5, 0, 4);
		waitScreen(135);
		assertEquals(1, get("rung"));
		gamble(true);
		waitFor("the climb", () -> (Integer) get("rung") == 2 && (Integer) get("ladderPhase") == 2);
		// Key 55 ('7') collects. Rung 2 pays 30 here: 480 + 30 = 510.
		key(55);
		waitFor("the collected prize", () -> screen() == 133 && score() == 510);
		spin(5, 5, 5, 0, 4);
		// The losing gamble pays nothing, so only the stake is lost: 510 - 20 = 490.
		gamble(false);
		waitFor("the fall", () -> (Integer) get("ladderPhase") == 4);
		assertEquals(text("gameTexts", 11), notice());
		waitScreen(133);
		assertEquals(490, score());
	}

	/** rolls the board with the outcome and waits for the board to stop on its cell */
	private static void roll(int outcome, int cursor) {
		// A roll is only taken while boardState is 0. The second wait also lets the board finish
		// moving, which is boardState 1.
		waitFor("the board to wait for a roll", () -> (Integer) get("boardState") == 0);
		rig(outcome);
		press(53);
		waitFor("the roll", () -> (Integer) get("boardState") != 0);
		waitFor("the cursor at " + cursor, () -> (Integer) get("cursor") == cursor && (Integer) get("boardState") != 1);
	}

	@Test
	public void bonusBoardRollsCollectsAndEnds() {
		newGame(true);
		// Three 7s open the bonus board, screen 134.
		spin(7, 7, 7);
		waitScreen(134);
		// In these rolls, outcome 0 moves the cursor one cell.
		roll(0, 1);
		assertEquals(text("gameTexts", 5), notice());
		roll(0, 2);
		assertEquals(text("gameTexts", 7), notice());
		key(55);
		// Collecting with key 55 pays 30: 480 + 30 = 510.
		waitFor("the board's prize", () -> screen() == 133 && score() == 510);
		spin(7, 7, 7);
		waitScreen(134);
		roll(0, 1);
		roll(0, 2);
		roll(0, 3);
		// Outcome 5 leaves the cursor on cell 3 and brings on the chaser, which is boardState 6.
		roll(5, 3);
		waitFor("the chaser", () -> (Integer) get("boardState") == 6);
		assertEquals(text("gameTexts", 10), notice());
		press(53);
		waitScreen(133);
		// The chaser ends the board without a prize: 510 - 20 = 490.
		assertEquals(490, score());
		// a roll of three from the last cell: the cursor bounces between cells 0 and 2
		spin(7, 7, 7);
		waitScreen(134);
		waitFor("the board to wait for a roll", () -> (Integer) get("boardState") == 0);
		set("playerCell", 21);
		roll(2, 0);
		// Samples the cursor for about one second to check that it never passes cell 2 while it
		// bounces.
		for (int i = 0; i < 40; i++) {
			assertTrue((Integer) get("cursor") <= 2);
			pause(25);
		}
	}

	@Test
	public void helpOpensByItselfTurnsAndOpensFromTheMenu() throws Exception {
		set("helpSeen", new boolean[] {false, true, true});
		newGame(false);
		Object font = get("lightFont");
		// The expected lines come from the game's own wrapText at the same width of 166.
		String[] reelsHelp = (String[]) invoke("BitmapFont", font, "wrapText", text("menuTexts", 16), 166);
		assertArrayEquals(reelsHelp, (String[]) get("TextPanel", get("dialog"), "lines"));
		assertEquals(0, get("TextPanel", get("dialog"), "currentPage"));
		key(SELECT);
		assertEquals(1, get("TextPanel", get("dialog"), "currentPage"));
		// Menu kind 2 is the in-game menu. Its item 1 reopens the same help, and its item 0
		// returns to the reels, screen 133.
		menuKey(RIGHT_SOFT, 2);
		choose(1);
		waitScreen(357);
		assertArrayEquals(reelsHelp, (String[]) get("TextPanel", get("dialog"), "lines"));
		menuKey(RIGHT_SOFT, 2);
		choose(0);
		waitScreen(133);
	}

	@Test
	public void soundOffSilencesAndIsSaved() throws Exception {
		newGame(true);
		menuKey(RIGHT_SOFT, 2);
		choose(2);
		waitMenu(4);
		// Item 1 of sound menu kind 4 sets the volume to 0; item 0 sets it back to 255.
		choose(1);
		waitMenu(2);
		assertEquals(0, get("SoundManager", null, "volume"));
		call("writeSaved");
		byte[] saved = (byte[]) invoke("SoundManager", null, "readRecord", 0);
		// The saved record 0 begins with the volume as a big-endian int.
		assertEquals(0, new java.io.DataInputStream(new java.io.ByteArrayInputStream(saved)).readInt());
		choose(2);
		waitMenu(4);
		choose(0);
		waitMenu(2);
		assertEquals(255, get("SoundManager", null, "volume"));
	}

	@Test
	public void rankingScoreIsEnteredWithThreeLetters() {
		newGame(true);
		// 6000 ranks first in the table, so choosing item 0 of menu kind 3 leads to name entry on
		// screen 140.
		call("setTarget", 6000);
		menuKey(LEFT_SOFT, 3);
		choose(0);
		waitScreen(140);
		char[] letters = (char[]) get("letters");
		for (int i = 0; i < 3; i++) {
			if (i < 2) {
				key(DOWN);
			}
			key(SELECT);
		}
		waitScreen(11);
		// DOWN steps the current slot on by one letter, and each new slot starts on the letter the
		// slot before it ended on. So DOWN, SELECT, DOWN, SELECT, SELECT gives letters 1, 2, 2.
		String name = new String(new char[] {letters[1], letters[2], letters[2]});
		assertEquals(name, ((String[]) get("scoreNames"))[0]);
		assertEquals(6000, ((int[]) get("scoreValues"))[0]);
		assertEquals("60.00", ((String[]) get("amountTexts"))[0]);
	}

	@Test
	public void highScoreTableShowsFiveScores() {
		reset();
		menuKey(RIGHT_SOFT, 0);
		choose(1);
		waitScreen(11);
		// The rows slide in from the left, and the last row is in place once its x reaches 176.
		waitFor("the names to slide in", () -> ((int[]) get("rowX"))[4] >= 176);
		int[] values = (int[]) get("scoreValues");
		for (int i = 0; i < 5; i++) {
			assertEquals(call("formatScore", values[i]), ((String[]) get("amountTexts"))[i]);
			assertNotEquals(null, ((String[]) get("scoreNames"))[i]);
		}
		menuKey(SELECT, 0);
	}

	@Test
	public void losingSpinBelowTwentyEndsTheGame() {
		// each game over flashes its lamps seven times
		for (int round = 0; round < 2; round++) {
			newGame(true);
			call("setTarget", 30);
			// With 30 left, a losing spin leaves 10, below the stake of 20, so the game ends on
			// screen 10.
			spin(0, 1, 2);
			waitScreen(10);
			assertEquals(4, get("lastScreen"));
			int[] flashes = {0};
			boolean[] lit = {false};
			// Counts each off-to-on change of the right lamp, sampled every 10 ms, until the
			// caption's intro is done.
			waitFor("the game-over caption", () -> {
				boolean on = (Boolean) get("rightLit");
				flashes[0] += on && !lit[0] ? 1 : 0;
				lit[0] = on;
				return (Boolean) get("introDone");
			});
			assertEquals(7, flashes[0]);
			press(SELECT);
			waitScreen(137);
		}
	}

	@Test
	public void exitSavesAndTheNextStartContinues() throws Exception {
		newGame(true);
		spin(3, 6, 10, 0);
		menuKey(RIGHT_SOFT, 2);
		choose(3);
		waitMenu(0);
		// With a game in play, menu kind 0 gains a fourth item.
		assertEquals(4, ((String[]) get("MenuList", get("menu"), "items")).length);
		choose(3);
		waitMenu(1);
		MIDlet game = midlet;
		Object menu = get("menu");
		press(DOWN);
		waitFor("Quit", () -> (Integer) get("MenuList", menu, "selectedIndex") == 1);
		press(SELECT);
		// Quitting hands control back to the launcher. initMIDlet then starts a new instance, and
		// awaitMIDlet waits for one that differs from the old instance.
		waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() != game);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		awaitMIDlet(game);
		menuKey(RIGHT_SOFT, 0);
		// The first item of the restarted menu is the continue entry. Choosing it restores the
		// saved score of 480 and the saved reel positions.
		assertEquals(text("menuTexts", 3), ((String[]) get("MenuList", get("menu"), "items"))[0]);
		choose(0);
		waitScreen(133);
		assertEquals(480, score());
		assertArrayEquals(new int[] {3, 6, 10}, reels());
	}

	@Test
	public void hiddenGameStopsItsLoopUntilShown() {
		reset();
		Display display = Display.getDisplay(midlet);
		Displayable game = display.getCurrent();
		// Showing another Displayable hides the canvas. The game should then clear its loop thread
		// and stop advancing frameStart.
		display.setCurrent(new Form("call"));
		waitFor("the loop to stop", () -> get("thread") == null);
		pause(200);
		long frame = (Long) get("frameStart");
		pause(300);
		assertEquals(frame, get("frameStart"));
		display.setCurrent(game);
		waitFor("the loop to run", () -> get("thread") != null && (Long) get("frameStart") != frame);
		// hidden and shown again at once, while the loop sleeps in its frame pause: one loop goes on
		invoke("SlotCanvas", game, "hideNotify");
		invoke("SlotCanvas", game, "showNotify");
		pause(300);
		// Counts the live threads that have SlotCanvas.run on their stack, so a second loop
		// started by the quick hide and show would make the count 2.
		assertEquals(1, Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
				.anyMatch(f -> f.getClassName().equals("SlotCanvas") && f.getMethodName().equals("run"))).count());
	}
}
