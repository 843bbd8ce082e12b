/*
 * All tests share one launched MIDlet and run in name order, so each one begins on the screen the
 * previous test left. Helpers find screens by polling, fire commands by their labels, and pause
 * the game thread so a test can call tick itself and check exact positions and scores.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Runs the MIDlet in MicroEmulator's headless mode, as the phone does. Exit ends it, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PacmanTest {

	static PacmanMIDlet midlet;

	@BeforeClass
	public static void launch() {
		System.setProperty("java.awt.headless", "true");
		// Setting the property first lets AWT run without a window. The MIDlet this starts is then
		// fetched once for every test.
		Headless.main(new String[] {"--appclassloader", "system", "PacmanMIDlet"});
		midlet = (PacmanMIDlet) MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/**
	 * Polls every 20 ms for up to two seconds. The final assert reports the screen actually shown
	 * if the wait timed out.
	 */
	static Displayable await(Class screen) throws InterruptedException {
		long end = System.currentTimeMillis() + 2000;
		Displayable d;
		while(!screen.isInstance(d = Display.getDisplay(midlet).getCurrent()) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue("expected " + screen.getName() + ", got " + d, screen.isInstance(d));
		return d;
	}

	/**
	 * Fires the command through the display as a user choice would, and fails if the current
	 * screen has no command with that label.
	 */
	static void command(String label) {
		Vector commands = display().getCurrentUI().getCommandsUI();
		for(int i = 0; i < commands.size(); i++) {
			Command c = ((CommandUI) commands.elementAt(i)).getCommand();
			if(c.getLabel().equals(label)) {
				display().commandAction(c, display().getCurrent());
				return;
			}
		}
		fail("no command " + label);
	}

	/**
	 * Works as pressing select on the highlighted entry of the implicit menu list.
	 */
	static void select(String item) throws InterruptedException {
		List menu = (List) await(PacmanMenu.class);
		for(int i = 0; i < menu.size(); i++) {
			if(menu.getString(i).equals(item)) {
				menu.setSelectedIndex(i, true);
				display().commandAction(List.SELECT_COMMAND, menu);
				return;
			}
		}
		fail("no menu item " + item);
	}

	/** Starts a new game from the menu and pauses it, so that the test ticks it. */
	static PacmanCanvas newGame() throws InterruptedException {
		// New game is only reachable from the menu, so a running game is left through its Menu
		// command first.
		if(display().getCurrent() instanceof PacmanCanvas)
			command("Menu");
		select("New game");
		PacmanCanvas canvas = (PacmanCanvas) await(PacmanCanvas.class);
		// pauseApp clears the canvas thread, as test09 asserts, so from here on only the test
		// advances the game.
		midlet.pauseApp();
		return canvas;
	}

	/**
	 * This works only if Pac-Man stands still during the tick, with no direction or heading into a
	 * wall, so the check after his move finds ghost 0 on his cell.
	 */
	static void catchPacman(PacmanCanvas canvas) {
		canvas.gx[0] = canvas.px;
		canvas.gy[0] = canvas.py;
		canvas.tick();
	}

	static int storedHighScore() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("HIGHSCORE", false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		// The stored record is read as a big-endian int.
		return new DataInputStream(new ByteArrayInputStream(data)).readInt();
	}

	/** Steers Pac-Man up from the start, over two dots to the wall. */
	static void steerUp(PacmanCanvas canvas) {
		canvas.keyPressed(Canvas.KEY_NUM2);
		// Pac-Man starts at (7, 11). The first tick reaches (7, 10) and the second (7, 9), for two
		// dots and 20 points; the third is stopped by the wall in row 8.
		for(int i = 0; i < 3; i++)
			canvas.tick();
	}

	@Test
	public void test01Launch() throws Exception {
		await(PacmanScreen.class);
		// Nothing has been stored yet, so the high score starts at 0.
		assertEquals(0, midlet.getHighScore());
		// The menu and the game are built while the splash shows, before any key
		Field built = PacmanMIDlet.class.getDeclaredField("initDone");
		built.setAccessible(true);
		for(long end = System.currentTimeMillis() + 2000; !built.getBoolean(midlet) && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		assertTrue(built.getBoolean(midlet));
		// On the first screen, key 1 opens the menu; in test03, key 5 opens the dedication.
		display().keyPressed(Canvas.KEY_NUM1);
		List menu = (List) await(PacmanMenu.class);
		assertEquals("Pac Man", menu.getTitle());
		// With no game to continue, the menu holds just three entries.
		assertEquals(3, menu.size());
	}

	@Test
	public void test02HighScore() throws Exception {
		select("High Score");
		await(PacmanScreen.class);
		display().keyPressed(Canvas.KEY_NUM1);
		await(PacmanMenu.class);
	}

	@Test
	public void test03Devotement() throws Exception {
		select("High Score");
		await(PacmanScreen.class);
		display().keyPressed(Canvas.KEY_NUM5);
		await(PacmanDevotement.class);
		command("Continue");
		await(PacmanMenu.class);
	}

	@Test
	public void test04Instructions() throws Exception {
		select("Instructions");
		await(PacmanInstructions.class);
		command("Back");
		await(PacmanMenu.class);
	}

	@Test
	public void test05Play() throws Exception {
		PacmanCanvas canvas = newGame();
		steerUp(canvas);
		assertEquals(20, canvas.score);
		assertEquals(9, canvas.py);
		// Eating the last dot refills the maze
		canvas.dots = 1;
		canvas.keyPressed(Canvas.KEY_NUM4);
		canvas.tick();
		assertEquals(11, canvas.py);
		canvas.keyPressed(Canvas.KEY_NUM2);
		canvas.tick();
		assertEquals(40, canvas.score);
	}

	@Test
	public void test06PowerPillMakesGhostsEdible() throws Exception {
		PacmanCanvas canvas = newGame();
		// One step left lands on the power pill at (1, 1) for 50 points. Ghost 0 is then eaten for
		// 200 more, with no life lost.
		canvas.px = 2;
		canvas.py = 1;
		canvas.keyPressed(Canvas.KEY_NUM4);
		canvas.tick();
		assertEquals(50, canvas.score);
		catchPacman(canvas);
		assertEquals(250, canvas.score);
		assertEquals(3, canvas.lives);
	}

	@Test
	public void test07MenuDuringPlay() throws Exception {
		PacmanCanvas canvas = newGame();
		canvas.keyPressed(Canvas.KEY_NUM2);
		canvas.tick();
		command("Menu");
		List menu = (List) await(PacmanMenu.class);
		// While a game is paused, the menu gains Continue as its first entry.
		assertEquals("Continue", menu.getString(0));
		select("Continue");
		assertSame(canvas, await(PacmanCanvas.class));
		assertNotNull(canvas.thread);
		// The resumed thread may tick on its own, so the score is only bounded from below.
		assertTrue(canvas.score >= 10);
		newGame();
		// A new game reuses the same canvas and clears its score.
		assertEquals(0, canvas.score);
	}

	@Test
	public void test08GameOver() throws Exception {
		newGame();
		// This passes through the Continue path before the game is paused again.
		command("Menu");
		select("Continue");
		PacmanCanvas canvas = (PacmanCanvas) await(PacmanCanvas.class);
		midlet.pauseApp();
		steerUp(canvas);
		catchPacman(canvas);
		assertEquals(2, canvas.lives);
		// The first catch costs a life and puts Pac-Man back at his start row.
		assertEquals(11, canvas.py);
		catchPacman(canvas);
		catchPacman(canvas);
		Form over = (Form) await(PacmanGameOver.class);
		assertEquals("Score: 20", ((StringItem) over.get(0)).getText());
		// 20 beats the stored 0, so the form gets the second line and the store is updated.
		assertEquals("\nNew high score!", ((StringItem) over.get(1)).getText());
		assertEquals(20, storedHighScore());
		command("OK");
		assertEquals(3, ((List) await(PacmanMenu.class)).size());

		canvas = newGame();
		for(int i = 0; i < 3; i++)
			catchPacman(canvas);
		// Score 0 does not beat 20, so the form holds only the score line.
		assertEquals(1, ((Form) await(PacmanGameOver.class)).size());
		command("OK");
	}

	@Test
	public void test09PauseAndResume() throws Exception {
		PacmanCanvas canvas = newGame();
		steerUp(canvas);
		// startApp resumes the same canvas with a new thread and keeps the score.
		midlet.startApp();
		assertSame(canvas, await(PacmanCanvas.class));
		assertNotNull(canvas.thread);
		assertEquals(20, canvas.score);
		midlet.pauseApp();
		assertNull(canvas.thread);
	}

	@Test
	public void test10HighScoreKept() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("HIGHSCORE", false);
		// These four bytes form a big-endian int equal to the 1234 asserted below, so the assert
		// shows that startApp rereads the store.
		rs.setRecord(1, new byte[] {0, 0, 0x04, (byte) 0xD2}, 0, 4);
		rs.closeRecordStore();
		midlet.startApp();
		assertEquals(1234, midlet.getHighScore());
	}

	@Test
	public void test11Exit() throws Exception {
		PacmanCanvas canvas = newGame();
		// This score beats the stored 1234, so Exit is expected to save it.
		canvas.score = 5000;
		command("Menu");
		await(PacmanMenu.class);
		command("Exit");
		assertEquals(5000, storedHighScore());
	}
}
