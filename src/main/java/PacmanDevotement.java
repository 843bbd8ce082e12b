/*
 * Shows a short dedication. The form carries only the Continue command, so any command action
 * returns control to the MIDlet through pacmanScreenDone.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

class PacmanDevotement extends Form implements CommandListener {

	private PacmanMIDlet midlet;

	PacmanDevotement(PacmanMIDlet midlet) {
		super("Devotement");
		this.midlet = midlet;
		append("Dedicated to everyone who ever spent a coin, or a lunch break, in a maze full of ghosts.");
		addCommand(new Command("Continue", Command.OK, 1));
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		midlet.pacmanScreenDone();
	}
}
