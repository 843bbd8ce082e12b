/*
 * Reports the final score of a game and adds a second line only when the MIDlet accepts it as a
 * new high score. The OK command then hands control back through pacmanGameOverDone.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

class PacmanGameOver extends Form implements CommandListener {

	private PacmanMIDlet midlet;

	PacmanGameOver(PacmanMIDlet midlet, int score) {
		super("Game over");
		this.midlet = midlet;
		append("Score: " + score);
		// checkHighScore also stores the new high score
		if(midlet.checkHighScore(score))
			append("\nNew high score!");
		addCommand(new Command("OK", Command.OK, 1));
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		midlet.pacmanGameOverDone();
	}
}
