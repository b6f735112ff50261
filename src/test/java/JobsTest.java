/*
 * Drives the running GameMidlet through a Phone, which boots it with no window in MicroEmulator,
 * and checks each job reachable from the main menu: the splash, menu wrapping, an untouched round,
 * pause and quit, level choice, sounds, high scores, name entry, help, exit and hiding the canvas.
 * Each test opens its own Phone in try-with-resources, so close ends the MIDlet and its loop
 * before the next test. Tests synchronise by polling the canvas's gameState rather than by fixed
 * delays, and read private fields by reflection.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * One test for each job the program offers, driven by keys through MicroEmulator.
 */
public class JobsTest {
	/**
	 * Values of the canvas's gameState that these tests wait for or compare against.
	 */
	static final int MAIN = 0, PAUSE = 1, SOUND = 2, LEVEL = 5, SCORES = 6, HELP = 10, NAME = 12;
	static final int GAME = 20, RESULTS = 21, QUIT = 22, EXIT = 23, INTERRUPT = 30;

	/** Sets FASTEST in GAME OPTIONS, starts a round, leaves it alone and waits for the results. */
	static void playFastestRound(Phone phone) throws Exception {
		// Key codes for game actions come from the canvas, because they depend on the device's key
		// mapping.
		int down = phone.action(Canvas.DOWN);
		// DOWN and F1 open GAME OPTIONS, four DOWNs pick the fifth entry, and F2 leaves with it
		// kept. The main menu cursor is then back on GAME, so the last F1 starts a round.
		phone.atMenu().keys(down, Phone.F1, down, down, down, down, Phone.F2, Phone.F1);
		phone.waitForState(GAME);
		// A round of 100 arrows at the fastest setting, with no keys pressed, gets 90 seconds to
		// finish.
		phone.waitFor("the results", 90000, () -> phone.canvas.gameState == RESULTS);
	}

	@Test
	public void startShowsTheSplashThenTheMainMenuWithMusic() throws Exception {
		try (Phone phone = new Phone()) {
			// The state is -1 until the splash ends; atMenu then polls for state 0.
			assertEquals(-1, phone.canvas.gameState);
			long start = System.currentTimeMillis();
			phone.atMenu();
			assertTrue(System.currentTimeMillis() - start > 1500);
			// screen() collects each distinct trimmed string from one paint in drawing order, so
			// this is the menu entries followed by the soft key label.
			assertEquals(List.of("GAME", "GAME OPTIONS", "HIGH SCORES", "SOUNDS", "HELP", "EXIT", "SELECT"), phone.screen());
			phone.waitFor("menu music", 2000, () -> phone.music().getState() == Player.STARTED);
		}
	}

	@Test
	public void menuSelectorWrapsAtBothEnds() throws Exception {
		try (Phone phone = new Phone()) {
			// UP on the first entry wraps to EXIT, and FIRE selects it as F1 would.
			phone.atMenu().keys(phone.action(Canvas.UP), phone.action(Canvas.FIRE));
			phone.waitForState(EXIT);
			phone.keys(Phone.F2);
			phone.waitForState(MAIN);
			// UP then DOWN crosses the wrap back to GAME, so F1 starts a round.
			phone.keys(phone.action(Canvas.UP), phone.action(Canvas.DOWN), Phone.F1);
			phone.waitForState(GAME);
		}
	}

	@Test
	public void untouchedRoundEndsWithAHundredMisses() throws Exception {
		try (Phone phone = new Phone()) {
			Player menuMusic = phone.atMenu().music();
			playFastestRound(phone);
			// A new round replaces the music player, so the menu's player is no longer the current
			// one.
			assertNotSame(menuMusic, phone.music());
			InputColumnManager columns = phone.columns();
			assertEquals(100, columns.totalArrowsSpawned());
			assertEquals(100, columns.getMissedCount());
			assertEquals(0, columns.getScore());
			List<String> screen = phone.screen();
			assertTrue(screen.toString(), screen.containsAll(List.of("SCORE: 0", "FROM 1000.", "MISSES    :", "100", "CONTINUE")));
		}
	}

	@Test
	public void pauseResumesSoundsAndQuitsWithBothAnswers() throws Exception {
		try (Phone phone = new Phone()) {
			int down = phone.action(Canvas.DOWN);
			phone.atMenu().keys(Phone.F1);
			// Waits until arrows are spawning, so the pause falls in the middle of a round.
			phone.waitFor("some arrows", 5000, () -> phone.columns().totalArrowsSpawned() > 3);
			phone.keys(Phone.F2);
			phone.waitForState(PAUSE);
			// After F1 resumes, the spawn count must not drop below this value, which shows the
			// round continued rather than restarted.
			int spawned = phone.columns().totalArrowsSpawned();
			phone.keys(Phone.F1);
			phone.waitForState(GAME);
			int ticks = Phone.get(phone.canvas, "tickCount");
			// Two further ticks show that the loop is running again.
			phone.waitFor("two frames", 2000, () -> (int) Phone.get(phone.canvas, "tickCount") > ticks + 1);
			assertTrue(phone.columns().totalArrowsSpawned() >= spawned);
			phone.waitFor("the round to go on", 5000, () -> phone.columns().totalArrowsSpawned() > spawned);
			// F2 pauses, and DOWN with F1 opens the sound menu; F2 from there returns to PAUSE,
			// not to MAIN.
			phone.keys(Phone.F2, down, Phone.F1);
			phone.waitForState(SOUND);
			phone.keys(Phone.F2);
			phone.waitForState(PAUSE);
			// The third pause entry asks to quit. F2 answers no and returns to PAUSE, and later F1
			// twice confirms and lands on MAIN.
			phone.keys(down, down, Phone.F1);
			phone.waitForState(QUIT);
			assertTrue(String.join(" ", phone.screen()).contains("ARE YOU SURE YOU WANT TO QUIT THE GAME?"));
			phone.keys(Phone.F2);
			phone.waitForState(PAUSE);
			phone.keys(down, down, Phone.F1, Phone.F1);
			phone.waitForState(MAIN);
		}
	}

	@Test
	public void chosenLevelIsPreselectedAndPlayed() throws Exception {
		try (Phone phone = new Phone()) {
			int down = phone.action(Canvas.DOWN);
			phone.atMenu().keys(down, Phone.F1);
			phone.waitForState(LEVEL);
			// A fresh level menu opens on option 0.
			assertEquals(0, (int) Phone.get(phone.canvas, "menuCurOption"));
			phone.keys(down, down, Phone.F2);
			phone.waitForState(MAIN);
			phone.keys(down, Phone.F1);
			phone.waitForState(LEVEL);
			// The choice made before backing out with F2 is preselected when the menu is opened
			// again.
			assertEquals(2, (int) Phone.get(phone.canvas, "menuCurOption"));
			phone.keys(Phone.F2, Phone.F1);
			phone.waitForState(GAME);
			// Level option 2 gives movement speed 5 and spawn delay 6.
			assertEquals(5, phone.columns().getMovementSpeed());
			assertEquals(6, phone.columns().getSpawnDelay());
		}
	}

	@Test
	public void soundMenuAppliesEachChoiceAtOnce() throws Exception {
		try (Phone phone = new Phone()) {
			int down = phone.action(Canvas.DOWN);
			phone.atMenu().keys(down, down, down, Phone.F1);
			phone.waitForState(SOUND);
			// The sound menu opens on the current setting, which is 1 at start.
			assertEquals(1, (int) Phone.get(phone.canvas, "menuCurOption"));
			// Moving the cursor applies the setting without a select key: UP gives 0 and stops the
			// music.
			phone.keys(phone.action(Canvas.UP));
			assertEquals(0, phone.canvas.soundSettings);
			phone.waitFor("the music to stop", 2000, () -> phone.music().getState() != Player.STARTED);
			// Three DOWNs from 0 reach setting 3, which also sets volume index 3 and starts the
			// music again.
			phone.keys(down, down, down);
			assertEquals(3, phone.canvas.soundSettings);
			assertEquals(3, phone.canvas.curVolumeIndex);
			phone.waitFor("the music to play", 2000, () -> phone.music().getState() == Player.STARTED);
			phone.keys(Phone.F2);
			phone.waitForState(MAIN);
		}
	}

	@Test
	public void highScoresShowsEitherTableAndGoesBack() throws Exception {
		try (Phone phone = new Phone()) {
			int down = phone.action(Canvas.DOWN);
			phone.atMenu().keys(down, down, Phone.F1);
			phone.waitForState(SCORES);
			assertTrue(phone.screen().containsAll(List.of("MAX SCORES", "MAX COMBOS", "BACK")));
			phone.keys(Phone.F1);
			phone.waitFor("the scores table", 2000, () -> Phone.get(phone.canvas, "showScores"));
			assertFalse("seeded entries are hidden", phone.screen().contains("XXX"));
			phone.keys(down, Phone.F1);
			phone.waitFor("the combos table", 2000, () -> Phone.get(phone.canvas, "showCombos"));
			phone.keys(Phone.F2);
			phone.waitForState(MAIN);
		}
	}

	@Test
	public void qualifyingResultIsNamedAndStored() throws Exception {
		try (Phone phone = new Phone()) {
			playFastestRound(phone);
			// On the results screen, F2 leads to name entry, because a zero score qualifies for
			// the table.
			phone.keys(Phone.F2);
			phone.waitForState(NAME);
			// Three quick presses of 6 cycle through its letters to O, and F2 stores the name.
			phone.keys(Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Phone.F2);
			phone.waitForState(SCORES);
			// The in-memory store is read directly; each record holds an int score followed by a
			// UTF name.
			RecordStore store = RecordStore.openRecordStore("HighScoreSnake", false);
			// The canvas is passed as the enumeration's RecordComparator.
			RecordEnumeration records = store.enumerateRecords(null, phone.canvas, false);
			String names = "";
			while (records.hasNextElement()) {
				DataInputStream record = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
				names += record.readInt() + " " + record.readUTF().trim() + ",";
			}
			store.closeRecordStore();
			// The new entry is stored as score 0 with name O, and the store keeps exactly five
			// records.
			assertTrue(names, names.contains("0 O,"));
			assertEquals(5, names.split(",").length);
		}
	}

	@Test
	public void helpScrollsALineAtATimeAndStopsAtBothEnds() throws Exception {
		try (Phone phone = new Phone()) {
			int up = phone.action(Canvas.UP), down = phone.action(Canvas.DOWN);
			phone.atMenu().keys(down, down, down, down, Phone.F1);
			phone.waitForState(HELP);
			assertTrue(phone.screen().contains("INTRODUCTION"));
			phone.keys(up);
			// UP at the top leaves the first visible line at 0.
			assertEquals(0, (int) Phone.get(phone.canvas, "fCurLine"));
			phone.keys(down);
			assertEquals(1, (int) Phone.get(phone.canvas, "fCurLine"));
			// The last valid top line is the total line count minus the lines per page. Pressing
			// DOWN one time more than needed shows that scrolling stops there.
			int last = (int) Phone.get(phone.canvas, "fLinesInStringArray") - (int) Phone.get(phone.canvas, "fLinesPerPage");
			for (int i = 0; i < last + 1; i++) phone.keys(down);
			assertEquals(last, (int) Phone.get(phone.canvas, "fCurLine"));
			phone.keys(Phone.F2);
			phone.waitForState(MAIN);
		}
	}

	@Test
	public void exitAsksThenEndsTheLoopAndTheMidlet() throws Exception {
		try (Phone phone = new Phone()) {
			int up = phone.action(Canvas.UP);
			phone.atMenu().keys(up, Phone.F1);
			phone.waitForState(EXIT);
			assertTrue(String.join(" ", phone.screen()).contains("ARE YOU SURE YOU WANT TO EXIT THE GAME?"));
			phone.keys(Phone.F2);
			phone.waitForState(MAIN);
			// The loop thread is captured before exiting, so the test can wait for it to end.
			Thread loop = Phone.get(phone.canvas, "gameThread");
			phone.keys(up, Phone.F1);
			phone.waitForState(EXIT);
			phone.keys(Phone.F1);
			phone.waitFor("the loop to end", 3000, () -> !loop.isAlive());
			// A null MIDlet context means the emulator has destroyed the MIDlet.
			assertNull(org.microemu.MIDletBridge.getMIDletContext(phone.midlet));
		}
	}

	@Test
	public void hidingTheCanvasPausesPlayOrAsksToContinue() throws Exception {
		try (Phone phone = new Phone()) {
			int down = phone.action(Canvas.DOWN);
			phone.atMenu().keys(Phone.F1);
			phone.waitForState(GAME);
			// hideNotify is called directly, as the platform would call it. During play it
			// switches to PAUSE at once and stops the music.
			phone.canvas.hideNotify();
			assertEquals(PAUSE, phone.canvas.gameState);
			phone.waitFor("the music to stop", 2000, () -> phone.music().getState() != Player.STARTED);
			phone.keys(down, down, Phone.F1, Phone.F1);
			phone.waitForState(MAIN);
			phone.keys(down, down, down, down, Phone.F1);
			phone.waitForState(HELP);
			phone.canvas.hideNotify();
			// Outside play, hiding goes to INTERRUPT, and F1 returns to the state that was left,
			// here HELP.
			assertEquals(INTERRUPT, phone.canvas.gameState);
			assertTrue(phone.screen().containsAll(List.of("PRESS SELECT TO", "CONTINUE GAME", "SELECT")));
			phone.keys(Phone.F1);
			phone.waitForState(HELP);
		}
	}
}
