/*
 * Checks single rules with exact values rather than whole games. PatternRunner and the key queue
 * are called as ordinary classes on the test class path. Every other test calls start or reset
 * first, then reaches game state through Phone's reflection. Tests that change the shared score
 * table put it back afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The rules the jobs rest on. PatternRunner and the key queue need nothing of the phone and run
 * directly; the rest runs in the game that Phone started, through its class loader.
 */
public class RulesTest extends Phone {

	@Test
	public void patternRunsItsTriplesFromTheEndAndStops() {
		// The pattern is read as byte triples, starting from the last one. load applies the last
		// triple at once, which sets lamp 2.
		boolean[] lamps = {false, true, false, false};
		PatternRunner runner = new PatternRunner(lamps);
		runner.load(new byte[] {3, 1, 1, 2, 1, 2});
		assertTrue(lamps[2]);
		assertTrue(runner.stepped);
		runner.tick();
		// The tick applies the earlier triple, which clears lamp 1. The tick after it finds no
		// triple left, so stepped is false.
		assertFalse(lamps[1]);
		assertTrue(runner.stepped);
		runner.tick();
		assertFalse(runner.stepped);
	}

	@Test
	public void patternWithARestartModeRunsAgain() {
		boolean[] lamps = new boolean[4];
		PatternRunner runner = new PatternRunner(lamps);
		// A first byte of -1 makes the pattern repeat. Every tick relights lamp 3 after the test
		// clears it.
		runner.load(new byte[] {-1, 1, 0, 2, 1, 3});
		for (int i = 0; i < 5; i++) {
			lamps[3] = false;
			runner.tick();
			assertTrue(lamps[3]);
			assertTrue(runner.stepped);
		}
	}

	private static List<Integer> drain() {
		List<Integer> actions = new ArrayList<Integer>();
		while (SoundManager.hasKeyEvent()) {
			actions.add(SoundManager.pollKey());
		}
		// An empty queue answers pollKey with -66.
		assertEquals(-66, SoundManager.pollKey());
		return actions;
	}

	@Test
	public void keysGiveTheirActionsAndAFullQueueDropsTheOldest() {
		SoundManager.flushKeys();
		int[] codes = {53, -5, 50, 56, 35, -7};
		for (int i = 0; i < codes.length; i++) {
			SoundManager.pressKey(codes[i]);
		}
		// Six presses give eight actions, so some of these keys queue two actions.
		assertEquals(java.util.Arrays.asList(5, 14, 14, 2, 10, 8, 11, 16), drain());
		int[] single = {48, 49, 51, 55, 57};
		List<Integer> expected = new ArrayList<Integer>();
		// Each digit key queues its digit value. Of 25 presses, only the latest 19 remain, so the
		// 6 oldest are dropped.
		for (int i = 0; i < 25; i++) {
			SoundManager.pressKey(single[i % 5]);
			if (i >= 6) {
				expected.add(single[i % 5] - 48);
			}
		}
		assertEquals(expected, drain());
	}

	@Test
	public void recordsAreWrittenThenReadBack() {
		start();
		assertTrue((Boolean) invoke("SoundManager", null, "writeRecord", 1, new byte[] {1, 2, 3}));
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) invoke("SoundManager", null, "readRecord", 1));
		// A second write to record 1 replaces the whole record, not just its first byte.
		assertTrue((Boolean) invoke("SoundManager", null, "writeRecord", 1, new byte[] {4}));
		assertArrayEquals(new byte[] {4}, (byte[]) invoke("SoundManager", null, "readRecord", 1));
		// Record 9 was never written, so reading it gives null.
		assertNull(invoke("SoundManager", null, "readRecord", 9));
	}

	private static String[] wrap(String text, int width) {
		return (String[]) invoke("BitmapFont", get("lightFont"), "wrapText", text, width);
	}

	@Test
	public void wrapTextBreaksAtTheWidthAtNewLinesAndAroundTags() {
		start();
		Object font = get("lightFont");
		int word = 0;
		for (char c : "ghost".toCharArray()) {
			// Each letter takes its own width plus one pixel of spacing.
			word += (Integer) invoke("BitmapFont", font, "charWidth", c) + 1;
		}
		// Two words and one space fit exactly, so the third word wraps to a second line.
		int width = 2 * word + (Integer) get("BitmapFont", font, "spaceWidth");
		assertArrayEquals(new String[] {"ghost ghost", "ghost"}, wrap("ghost ghost ghost", width));
		// "\\n" is the two-character newline tag, not a Java newline. Each tag shown here becomes
		// a line of its own.
		assertArrayEquals(new String[] {"ab", "cd"}, wrap("ab\\ncd", 166));
		assertArrayEquals(new String[] {"\\c", "Title", "\\p", "More"}, wrap("\\cTitle\\pMore", 166));
		assertArrayEquals(new String[] {"\\l", "\\g05", "pays"}, wrap("\\l\\g05pays", 166));
	}

	private static Object panel(String text, int height) throws Exception {
		return type("TextPanel").getConstructors()[0].newInstance(text, null, 166, height, get("lightFont"));
	}

	@Test
	public void textPanelPagesAndScrollFlags() throws Exception {
		start();
		Object panel = panel("\\lone\\ptwo", 180);
		assertEquals(1, get("TextPanel", panel, "pageCount"));
		// At the first page the flags are 2. After scrolling with 2 they are 1, and after
		// scrolling back with 1 they are 2 again.
		assertEquals(2, invoke("TextPanel", panel, "getScrollFlags"));
		invoke("TextPanel", panel, "scroll", 2);
		assertEquals(1, invoke("TextPanel", panel, "getScrollFlags"));
		invoke("TextPanel", panel, "scroll", 2);
		assertEquals(1, get("TextPanel", panel, "currentPage"));
		invoke("TextPanel", panel, "scroll", 1);
		assertEquals(2, invoke("TextPanel", panel, "getScrollFlags"));
		// Four short lines in a panel 30 high still make a single page.
		assertEquals(1, get("TextPanel", panel(("\\la\\nb\\nc\\nd"), 30), "pageCount"));
	}

	@Test
	public void noticeScrollsOnlyWhenWiderThanItsStrip() throws Exception {
		start();
		Object strip = type("ScrollingText").getConstructors()[0].newInstance(86, 10, 6, 3, -256, get("darkFont"));
		invoke("ScrollingText", strip, "setText", text("gameTexts", 0));
		// In a strip 86 wide, the long first notice scrolls and the short amount does not.
		assertEquals(1, get("ScrollingText", strip, "scrolling"));
		invoke("ScrollingText", strip, "setText", "5.00");
		assertEquals(0, get("ScrollingText", strip, "scrolling"));
	}

	@Test
	public void rankAndInsertAtTheTableEdges() {
		start();
		int[] values = (int[]) get("scoreValues");
		String[] names = (String[]) get("scoreNames");
		int[] keptValues = values.clone();
		String[] keptNames = names.clone();
		try {
			System.arraycopy(new int[] {5000, 2500, 1000, 750, 600}, 0, values, 0, 5);
			System.arraycopy(new String[] {"A", "B", "C", "D", "E"}, 0, names, 0, 5);
			// A score equal to an entry takes that entry's place: 5000 gives rank 0 and 600 gives
			// rank 4. 599 gives -1.
			assertEquals(0, call("rankOf", 9999));
			assertEquals(0, call("rankOf", 5000));
			assertEquals(4, call("rankOf", 600));
			assertEquals(-1, call("rankOf", 599));
			// Inserting at rank 4 replaces the last entry. Inserting at the top shifts the others
			// down and drops 750's old neighbour 600. A score of 10 leaves the table unchanged.
			call("insertScore", 600, "F");
			assertArrayEquals(new String[] {"A", "B", "C", "D", "F"}, names);
			call("insertScore", 9999, "G");
			assertArrayEquals(new int[] {9999, 5000, 2500, 1000, 750}, values);
			assertArrayEquals(new String[] {"G", "A", "B", "C", "D"}, names);
			call("insertScore", 10, "H");
			assertArrayEquals(new int[] {9999, 5000, 2500, 1000, 750}, values);
		} finally {
			// The table is shared game state, so it is restored even if an assertion fails.
			System.arraycopy(keptValues, 0, values, 0, 5);
			System.arraycopy(keptNames, 0, names, 0, 5);
		}
	}

	@Test
	public void tokensAndAmounts() {
		start();
		assertEquals("You rank 2 with 7.05", call("replaceTokens", "You rank %position% with %cash",
				new String[] {"%position%", "%cash"}, new String[] {"2", "7.05"}));
		assertEquals("no token", call("replaceTokens", "no token", new String[] {"%n%"}, new String[] {"3"}));
		// Amounts are in hundredths: 5 becomes "0.05" and 2000 becomes "20.00".
		assertEquals("0.05", call("formatScore", 5));
		assertEquals("20.00", call("formatScore", 2000));
	}

	@Test
	public void reelsStopInOrderOnTheirTargets() {
		reset();
		call("setTarget", 500);
		// The reels start at 4 and are rigged to stop at 3, so the test can see them move.
		System.arraycopy(new int[] {4, 4, 4}, 0, reels(), 0, 3);
		rig(row(0, 3), row(1, 3), row(2, 3));
		assertTrue((Boolean) call("startSpin"));
		int[] stoppedAt = new int[3];
		int tick = 0;
		boolean done = false;
		while (!done) {
			done = (Boolean) call("spinReels");
			tick++;
			for (int r = 0; r < 3; r++) {
				if (stoppedAt[r] == 0 && !moving()[r]) {
					stoppedAt[r] = tick;
				}
			}
		}
		// Each reel stops on a later tick than the one before it, and spinReels reports done on
		// the tick the last reel stops.
		assertTrue(stoppedAt[0] < stoppedAt[1] && stoppedAt[1] < stoppedAt[2]);
		assertEquals(tick, stoppedAt[2]);
		assertArrayEquals(new int[] {3, 3, 3}, reels());
	}

	@Test
	public void reelTableHoldsEverySymbolOnEveryReel() {
		start();
		byte[] table = (byte[]) get("reelTable");
		// 192 bytes make 64 rows of three reel stops.
		assertEquals(192, table.length);
		for (int reel = 0; reel < 3; reel++) {
			boolean[] seen = new boolean[9];
			for (int r = 0; r < 64; r++) {
				int position = table[r * 3 + reel];
				assertTrue(position >= 0 && position < 12);
				// Positions run from 0 to 11, and the test counts position p as symbol p % 9.
				seen[position % 9] = true;
			}
			assertArrayEquals(new boolean[] {true, true, true, true, true, true, true, true, true}, seen);
		}
	}

	@Test
	public void ladderTopPaysTwoThousand() {
		newGame(true);
		spin(5, 5, 5, 0, 4);
		waitFor("the ladder", () -> screen() == 135 && (Integer) get("ladderPhase") == 2);
		set("rung", 8);
		gamble(true);
		waitFor("the top", () -> (Integer) get("ladderPhase") == 6);
		assertEquals(text("gameTexts", 12), notice());
		// The top pays 2000: 500 - 20 + 2000 = 2480.
		assertEquals(2480, score());
		waitScreen(133);
	}

	@Test
	public void savedBoardAndLadderAreRestored() {
		reset();
		call("setTarget", 700);
		set("lastScreen", 134);
		set("playerCell", 5);
		set("chaserCell", 2);
		set("freeRolls", 1);
		set("chaserTurn", 1);
		// With lastScreen 134, the save holds the board fields. The values are then changed so
		// that readSaved must put them back.
		assertTrue((Boolean) call("writeSaved"));
		set("playerCell", 0);
		set("chaserCell", 0);
		set("freeRolls", 3);
		set("chaserTurn", 0);
		call("setTarget", 1);
		assertTrue((Boolean) call("readSaved"));
		assertEquals(700, score());
		assertArrayEquals(new int[] {5, 2, 1, 1}, new int[] {(Integer) get("playerCell"), (Integer) get("chaserCell"),
				(Integer) get("freeRolls"), (Integer) get("chaserTurn")});
		set("lastScreen", 135);
		set("rung", 6);
		// With lastScreen 135, the save holds the ladder rung instead.
		assertTrue((Boolean) call("writeSaved"));
		set("rung", 1);
		assertTrue((Boolean) call("readSaved"));
		assertEquals(6, get("rung"));
		reset();
		set("restorePending", false);
	}
}
