/*
 * Checks the rules behind the jobs by calling InputColumnManager and the canvas's private methods
 * directly: scoring bands by hit delta, combo counting, a perfect hit scored once, multi-tap name
 * entry and high-score insertion. Before each test a fresh Phone is started and brought to the
 * main menu, and it is closed after, so every test sees a new canvas with its seeded tables.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on: scoring and combos, multi-tap name entry, and the high-score tables.
 */
public class RulesTest {
	private Phone phone;

	@Before
	public void start() throws Exception {
		phone = new Phone().atMenu();
	}

	@After
	public void end() throws Exception {
		phone.close();
	}

	@Test
	public void scoringBandsAtTheirEdgesAndAMissNeverBelowZero() {
		InputColumnManager manager = new InputColumnManager(phone.canvas);
		InputColumn column = new InputColumn(manager, 2, 0, 0, 0);
		// Delta 20 is a miss worth -5, yet the score stays at 0 rather than going below it.
		manager.updateScoring(20, column);
		assertEquals(0, manager.getScore());
		// Each delta pairs with the gain below it, so the band edges lie between 3|4, 8|9, 13|14
		// and 19|20. The running total ends at 10+6+6+4+4+2+2-5 = 29.
		int[] deltas = {3, 4, 8, 9, 13, 14, 19, 20};
		int[] gains = {10, 6, 6, 4, 4, 2, 2, -5};
		int score = 0;
		for (int i = 0; i < deltas.length; i++) {
			manager.updateScoring(deltas[i], column);
			score += gains[i];
			assertEquals("delta " + deltas[i], score, manager.getScore());
		}
		// The misses include the one at delta 20 scored before the loop.
		assertEquals(Arrays.asList(1, 2, 2, 2, 2), Arrays.asList(manager.getPerfectCount(), manager.getGreatCount(),
				manager.getGoodCount(), manager.getOkayCount(), manager.getMissedCount()));
	}

	@Test
	public void onlyPerfectAndGreatKeepTheComboAndTheMaxFoldsInTheRunningOne() {
		InputColumnManager manager = new InputColumnManager(phone.canvas);
		InputColumn column = new InputColumn(manager, 2, 0, 0, 0);
		// Deltas 0 and 5 (perfect, great) make a run of 2, and 10 (good) breaks it. The last three
		// perfects then give a current combo of 3, which raises the maximum from 2 to 3.
		int[] deltas = {0, 5, 10, 0, 0, 0};
		for (int delta : deltas) manager.updateScoring(delta, column);
		assertEquals(3, manager.getCurCombo());
		assertEquals(3, manager.getMaxCombo());
		// Delta 15 falls in the okay band, so it clears the current combo, while the maximum keeps
		// 3.
		manager.updateScoring(15, column);
		assertEquals(0, manager.getCurCombo());
		assertEquals(3, manager.getMaxCombo());
	}

	@Test
	public void aPerfectHitLightsItsHeaderAndScoresOnceWhileItBursts() throws Exception {
		InputColumnManager manager = new InputColumnManager(phone.canvas);
		manager.start();
		manager.setMaxArrowCount(1);
		// The movement speed is set to the distance from the header row to the canvas bottom, with
		// at most one arrow.
		manager.setMovementSpeed(phone.canvas.getHeight() - manager.getHeaderY());
		while (manager.totalArrowsSpawned() == 0) manager.tick();
		int all = GameCanvas.LEFT_PRESSED | GameCanvas.DOWN_PRESSED | GameCanvas.UP_PRESSED | GameCanvas.RIGHT_PRESSED;
		for (int press = 0; press < 2; press++) {
			// lastKeyStates is cleared each time, so every tick sees a fresh press of all four
			// directions.
			Phone.set(phone.canvas, "lastKeyStates", 0);
			Phone.set(phone.canvas, "keyStates", all);
			manager.tick();
			// The second press adds nothing: the score stays at 10 from the first perfect hit.
			assertEquals("press " + press, 10, manager.getScore());
		}
		assertEquals(1, manager.arrowsAlive());
		assertTrue(((boolean[]) Phone.get(manager, "headerArrowsActive"))[0]);
	}

	@Test
	public void multiTapNameEntry() throws Exception {
		// Help draws no menu table, so the state can change under its paint.
		int down = phone.action(Canvas.DOWN);
		phone.keys(down, down, down, down, Phone.F1);
		phone.waitForState(JobsTest.HELP);
		// Forcing NAME with takeInput on lets keys reach name entry without playing a round.
		phone.canvas.gameState = JobsTest.NAME;
		Phone.set(phone.canvas, "takeInput", true);
		String[] twos = {"A", "B", "C", "2", "A"};
		for (String expected : twos) assertEquals(expected, typed(Canvas.KEY_NUM2));
		// Waiting past the multi-tap window commits the letter, so the next press of 2 starts a
		// new letter.
		Thread.sleep(1100);
		assertEquals("the window has passed", "AA", typed(Canvas.KEY_NUM2));
		String[] sevens = {"AAP", "AAQ", "AAR", "AAS", "AA7", "AAP"};
		for (String expected : sevens) assertEquals(expected, typed(Canvas.KEY_NUM7));
		String[] nines = {"AAPW", "AAPX", "AAPY", "AAPZ", "AAP9"};
		for (String expected : nines) assertEquals(expected, typed(Canvas.KEY_NUM9));
		// Key 1 enters '-'.
		assertEquals("AAP9-", typed(Canvas.KEY_NUM1));
		assertEquals("AAP9--", typed(Canvas.KEY_NUM1));
		// The name holds at most six characters, so a seventh key changes nothing.
		assertEquals("at most 6", "AAP9--", typed(Canvas.KEY_NUM3));
		// Each F1 deletes one character, so six presses bring the length from 5 down to 0.
		for (int left = 5; left >= 0; left--) assertEquals(left, typed(Phone.F1).length());
		phone.keys(Phone.F2);
		assertEquals("NEXT needs a name", JobsTest.NAME, phone.canvas.gameState);
	}

	private String typed(int key) throws Exception {
		phone.keys(key);
		// uName is a fixed char buffer padded with spaces, so it is trimmed before comparing.
		return new String((char[]) Phone.get(phone.canvas, "uName")).trim();
	}

	@Test
	public void tablesQualifyTiesButNoZeroComboAndStaySorted() throws Exception {
		MyCanvas canvas = phone.canvas;
		// A zero score qualifies against the seeded table, but a combo must be at least 1.
		assertEquals(true, Phone.call(canvas, "checkScoreValidity", 0));
		assertEquals(false, Phone.call(canvas, "checkCombosValidity", 0));
		assertEquals(true, Phone.call(canvas, "checkCombosValidity", 1));
		// Three entries fill the top of a five-slot table sorted descending; the remaining slots
		// stay at 0.
		insert(50, "E", 30, "G", 10, "I");
		assertArrayEquals(new int[] {50, 30, 10, 0, 0}, Phone.get(canvas, "recordScores"));
		int down = phone.action(Canvas.DOWN);
		// DOWN twice and F1 open HIGH SCORES, and the next F1 opens MAX SCORES.
		phone.keys(down, down, Phone.F1, Phone.F1);
		phone.waitFor("the scores table", 2000, () -> Phone.get(canvas, "showScores"));
		List<String> screen = phone.screen();
		// Each name is drawn just before its score, in rank order.
		assertEquals(Arrays.asList("E", "50", "G", "30", "I", "10"), screen.subList(screen.indexOf("E"), screen.indexOf("10") + 1));
		assertFalse(screen.contains("XXX"));
		insert(90, "A", 70, "C");
		// With the table at 90, 70, 50, 30, 10, a score of 9 misses, while 10 ties the lowest
		// entry and qualifies.
		assertEquals(false, Phone.call(canvas, "checkScoreValidity", 9));
		assertEquals(true, Phone.call(canvas, "checkScoreValidity", 10));
		// 60 goes in between 70 and 50, and 10 drops off the end.
		insert(60, "D");
		assertArrayEquals(new int[] {90, 70, 60, 50, 30}, Phone.get(canvas, "recordScores"));
		String[] names = Phone.get(canvas, "recordNames");
		assertEquals("ACDEG", String.join("", names).replace(" ", ""));
	}

	/** Stores score and name pairs through insertScore, as NEXT does. */
	private void insert(Object... entries) throws Exception {
		// insertScore takes the name from the canvas's uName buffer, so each entry's letter is
		// written there first.
		char[] name = Phone.get(phone.canvas, "uName");
		for (int i = 0; i < entries.length; i += 2) {
			Arrays.fill(name, ' ');
			name[0] = ((String) entries[i + 1]).charAt(0);
			Phone.call(phone.canvas, "insertScore", (Integer) entries[i]);
		}
	}
}
