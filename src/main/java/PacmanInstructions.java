/*
 * Lists the controls and the scoring rules. The figures in the text match those in PacmanCanvas:
 * 10, 50 and 200 points, and 3 lives. The Back command returns to the MIDlet through
 * instructionsBack.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

class PacmanInstructions extends Form implements CommandListener {

	private PacmanMIDlet midlet;

	PacmanInstructions(PacmanMIDlet midlet) {
		super("Instructions");
		this.midlet = midlet;
		append("Steer Pac-Man with the direction keys or 2, 4, 6 and 8.\n"
			+ "A dot scores 10, a power pill 50 and makes the ghosts edible for a while; "
			+ "an edible ghost scores 200.\n"
			+ "A ghost that catches Pac-Man costs one of 3 lives. "
			+ "Eat every dot to refill the maze.\n"
			+ "The Menu command pauses the game.");
		addCommand(new Command("Back", Command.BACK, 1));
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		midlet.instructionsBack();
	}
}
