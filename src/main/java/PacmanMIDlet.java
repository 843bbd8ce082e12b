/*
 * Runs the application lifecycle and switches the display among the splash screen, menu, game
 * canvas, instructions, game-over and devotement screens, reacting to callbacks from those
 * screens. The menu and canvas are built lazily by init, either on a background thread started
 * once the splash first paints or directly when the splash is dismissed. The high score is kept in
 * a record store as one record holding a single int. It is reloaded on every startApp and written
 * whenever checkHighScore accepts a better score, including when the app is destroyed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PacmanMIDlet extends MIDlet implements Runnable {

	private static final String RS_NAME = "HIGHSCORE";

	private PacmanMenu pacmanMenu;
	private PacmanCanvas pacmanCanvas;

	/**
	 * Set only inside synchronized init, so the menu and canvas are created once even when the
	 * background thread and pacmanScreenDone both call init.
	 */
	private boolean initDone = false;

	private static final Random random = new Random();

	/**
	 * Separates "no stored record" from a stored score of zero, so the first score offered is
	 * always accepted.
	 */
	private boolean hasHighScore = false;
	private int highScore;

	public PacmanMIDlet() {}

	public void startApp() {
		readHighScore();
		Displayable current = Display.getDisplay(this).getCurrent();
		// No current screen means a first launch, so the splash is shown.
		if(null == current) {
			Display.getDisplay(this).setCurrent(new PacmanScreen(this));
		} else if(current == pacmanCanvas) {
			// Resume game
			pacmanCanvas.start();

			// Repaint screen
			Display.getDisplay(this).setCurrent(current);
		} else {
			Display.getDisplay(this).setCurrent(current);
		}
	}
	
	/**
	 * Only the game canvas needs stopping; other screens have nothing running to pause.
	 */
	public void pauseApp() {
		if(Display.getDisplay(this).getCurrent() == pacmanCanvas)
			pacmanCanvas.stop();
	}
	
	public void destroyApp(boolean unconditional) {
		// pacmanCanvas stays null until init has run, so an app destroyed during the splash stores
		// no score.
		if(null != pacmanCanvas) {
			pacmanCanvas.stop();
			checkHighScore(getScore());
		}
	}

	private void quit() {
		destroyApp(false);
		notifyDestroyed();
	}

	public void run() {
		init();
	}

	private synchronized void init() {
		if(!initDone) {
			pacmanMenu = new PacmanMenu(this);
			pacmanCanvas = new PacmanCanvas(this);
			initDone = true;
		}
	}

	void pacmanScreenPainted()
	{
		// Build the menu and the canvas while the splash shows
		(new Thread(this)).start();
	}
	
  /** Called by the PacmanScreen instance when the player presses the '5' key. */
  void pacmanDevotement()
  {
    Display.getDisplay(this).setCurrent(new PacmanDevotement(this));
  }
	
	void pacmanScreenDone()
	{
		// Show menu
		init();
		// If the background init thread is still building, this blocks on the init lock until it
		// finishes, so pacmanMenu is never null here.
		Display.getDisplay(this).setCurrent(pacmanMenu);
	}

	void pacmanMenuContinue()
	{
		// "Resume game"
		Display.getDisplay(this).setCurrent(pacmanCanvas);
		pacmanCanvas.start();
	}

	void pacmanMenuNewGame()
	{
		// "New game"
		pacmanCanvas.init();
		Display.getDisplay(this).setCurrent(pacmanCanvas);
		pacmanCanvas.start();
	}
	
	void pacmanMenuInstructions()
	{
		Display.getDisplay(this).setCurrent(new PacmanInstructions(this));
	}

	void pacmanMenuHighScore() {
		// Reuses the splash screen, which paints the stored high score and returns to the menu
		// when dismissed; its repeated init call does nothing.
		Display.getDisplay(this).setCurrent(new PacmanScreen(this));
	}

	void pacmanMenuQuit()
	{
		// "Exit"
		quit();
	}

	void pacmanCanvasMenu()
	{
		// "Menu"
		pacmanCanvas.stop();
		// Adds "Continue" to the menu so pacmanMenuContinue can resume this game.
		pacmanMenu.setGameActive(true);
		Display.getDisplay(this).setCurrent(pacmanMenu);
	}

  void pacmanCanvasGameOver(int score) {
    // Game over.
    pacmanCanvas.stop();
    // Removes "Continue", since there is no game left to resume.
    pacmanMenu.setGameActive(false);
    Display.getDisplay(this).setCurrent(new PacmanGameOver(this, score));
  }
	
	void pacmanGameOverDone()
	{
		Display.getDisplay(this).setCurrent(pacmanMenu);
	}

	void instructionsBack()
	{
		Display.getDisplay(this).setCurrent(pacmanMenu);
	}

	static Image createImage(String filename)
	{
		// Returns null if the image cannot be loaded, so callers must check for null before
		// drawing.
		Image image = null;
		try {
			image = Image.createImage(filename);
		} catch(IOException e) {
		}
		return image;
	}

	static int random(int max) {
		// The mask clears the sign bit so the remainder is never negative, e.g. nextInt() = -5
		// gives 2147483643, and % 10 gives 3; max must be positive or the modulo throws.
		return (random.nextInt() & Integer.MAX_VALUE) % max;
	}

	void flashBacklight(int duration) {
		Display.getDisplay(this).flashBacklight(duration);
	}
	
	void vibrate(int duration) {
		Display.getDisplay(this).vibrate(duration);
	}
	
	int getScore() {
	  return pacmanCanvas.getScore();
	}
	
	int getHighScore() {
		// 0 stands for no stored score, so the splash screen never shows a score no game made.
		return hasHighScore ? highScore : 0;
	}

	boolean checkHighScore(int score) {
		// A tie does not count, so an equal score causes no rewrite.
		if(!hasHighScore || score > highScore) {
			hasHighScore = true;
			highScore = score;
			writeHighScore();
			return true;
		}
		return false;
	}

	private void readHighScore() {
    // Cleared first, so any failure below leaves the app with no high score.
    hasHighScore = false;

		RecordStore rs = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			// With createIfNecessary false, a missing store throws RecordStoreException, caught
			// below, leaving no score.
			rs = RecordStore.openRecordStore(RS_NAME, false);
			byte[] data = rs.getRecord(1);

			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);
			
			// A record shorter than four bytes throws EOFException, an IOException, so
			// hasHighScore stays false.
			highScore = dis.readInt();
			hasHighScore = true;
		} catch(IOException e) {
		} catch(RecordStoreException e) {
		} finally {
			if(null != dis) {
				try { dis.close(); } catch(IOException e) { }
			}
			if(null != bais) {
				try { bais.close(); } catch(IOException e) { }
			}
			if(null != rs) {
				try { rs.closeRecordStore(); } catch(RecordStoreException e) { }
			}
		}
	}

	private void writeHighScore() {
		RecordStore rs = null;
    ByteArrayOutputStream baos = null;
    DataOutputStream dos = null;
		try {
			// Creates the store on first save.
			rs = RecordStore.openRecordStore(RS_NAME, true);

      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);
		
			dos.writeInt(highScore);

      byte[] array = baos.toByteArray();
			// The first save adds the record, which gets ID 1 in a new store; later saves
			// overwrite record 1, the one readHighScore reads.
			if(rs.getNumRecords() == 0)
				rs.addRecord(array, 0, array.length);
			else
				rs.setRecord(1, array, 0, array.length);
		} catch(IOException e) {
		} catch(RecordStoreException e) {
		} finally {
			if(null != dos) {
				try { dos.close(); } catch(IOException e) {}
			}
			if(null != baos) {
				try { baos.close(); } catch(IOException e) {}
			}
			if(null != rs) {
				try { rs.closeRecordStore(); } catch(RecordStoreException e) {}
			}
		}
	}
}
