/*
 * Shows the main menu as an implicit list and turns each selection into a call on the MIDlet. A
 * "Continue" entry sits at index 0 only while a paused game exists. commandAction shifts the index
 * when it is absent, so 0 to 3 always mean Continue, New game, High Score and Instructions.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

class PacmanMenu extends List implements CommandListener {

	private PacmanMIDlet midlet;

	private Command exitCommand;

	private boolean gameActive = false;

	PacmanMenu(PacmanMIDlet midlet) {
		super("Pac Man", List.IMPLICIT);
		this.midlet = midlet;
		append("New game", null);
		append("High Score", null);
		append("Instructions", null);
		exitCommand = new Command("Exit", Command.EXIT, 1);
		addCommand(exitCommand);
		setCommandListener(this);
	}

	void setGameActive(boolean active)
	{
		// The gameActive checks stop a repeated call from inserting a second "Continue" or
		// deleting "New game".
		if(active && !gameActive)
		{
			// Insert "Continue" at top of the menu
			gameActive = true;
			insert(0, "Continue", null);
		}
		else if(!active && gameActive)
		{
			// Remove "Continue"
			gameActive = false;
			delete(0);
		}
	}

	public void commandAction(Command c, Displayable d) {
		if(c == List.SELECT_COMMAND) {
			int selected = getSelectedIndex();
			// getSelectedIndex returns -1 when nothing is selected.
			if(-1 == selected) {
				return;
			}
			if(!gameActive)
				selected++;
			switch(selected) {
				case 0:
					midlet.pacmanMenuContinue();
					break;
				case 1:
					midlet.pacmanMenuNewGame();
					break;
				case 2:
					midlet.pacmanMenuHighScore();
					break;
				case 3:
					midlet.pacmanMenuInstructions();
					break;
			}
		} else if(c == exitCommand) {
			midlet.pacmanMenuQuit();
		}
	}
}
