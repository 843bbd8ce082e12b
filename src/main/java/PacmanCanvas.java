/*
 * Runs one Pac-Man game on a 15 by 15 character grid. A game thread calls tick every 200 ms, and
 * each tick moves Pac-Man, eats dots and pills, moves the three ghosts at random, checks for
 * collisions and then repaints. Keys only record the wanted direction, and paint draws everything
 * from the same fields. start, stop and tick share the canvas lock, and deaths, game over and the
 * menu are passed on to the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class PacmanCanvas extends Canvas implements Runnable, CommandListener {

	// '#' wall, '.' dot, 'o' power pill, '-' door of the ghosts' house
	private static final String[] MAZE = {
		"###############",
		"#o.....#.....o#",
		"#.##.#.#.#.##.#",
		"#....#...#....#",
		"##.#.##.##.#.##",
		"#..#.......#..#",
		"#.##.##-##.##.#",
		"#....#   #....#",
		"#.##.#####.##.#",
		"#..#.......#..#",
		"##.#.##.##.#.##",
		"#....#. .#....#",
		"#.##.#.#.#.##.#",
		"#o.....#.....o#",
		"###############"
	};
	/**
	 * The first and last rows and columns are all '#', so free can read the neighbour of any cell
	 * Pac-Man or a ghost can reach without a bounds check.
	 */
	private static final int SIZE = 15;

	// Directions: none, up, down, left, right
	private static final int[] DX = {0, 0, 0, -1, 1};
	private static final int[] DY = {0, -1, 1, 0, 0};
	/**
	 * fillArc counts degrees anticlockwise from three o'clock, and the arc in paint starts 30
	 * degrees past this angle and spans 300. For up (90) that draws 120 to 420 and leaves the
	 * mouth open from 60 to 120.
	 */
	private static final int[] MOUTH = {0, 90, 270, 180, 0};

	private static final int[] GHOST_COLORS = {0xFF0000, 0xFFB8FF, 0x00FFFF};
	/**
	 * At TICK_MS per tick, this is six seconds.
	 */
	private static final int SCARED_TICKS = 30;
	private static final int TICK_MS = 200;

	private final PacmanMIDlet midlet;

	/**
	 * run keeps looping only while this field is its own thread, so setting it to null or
	 * replacing it ends the old loop after its current step.
	 */
	Thread thread;

	private char[][] maze = new char[SIZE][];
	/**
	 * Counts the dots and pills left on the board; when it falls to zero, tick refills the maze.
	 */
	int dots;
	int score;
	int lives;
	int px, py;
	/**
	 * The wanted direction is held until a free cell lies that way, so a turn pressed early is
	 * taken at the next opening.
	 */
	private int dir, wanted;
	int[] gx = new int[3], gy = new int[3];
	private int[] gdir = new int[3];
	private int[] scared = new int[3];

	PacmanCanvas(PacmanMIDlet midlet) {
		this.midlet = midlet;
		addCommand(new Command("Menu", Command.SCREEN, 1));
		setCommandListener(this);
		init();
	}

	/** Sets up a new game. */
	synchronized void init() {
		score = 0;
		lives = 3;
		fill();
	}

	/** Starts or resumes the game loop. */
	synchronized void start() {
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Ends the game loop. It is also reached from the game thread itself through
	 * pacmanCanvasGameOver, so it must not wait for the thread.
	 */
	synchronized void stop() {
		thread = null;
	}

	int getScore() {
		return score;
	}

	public void run() {
		while(true) {
			synchronized(this) {
				// The check and the step share one lock, so stop cannot clear the thread in the
				// middle of a tick.
				if(thread != Thread.currentThread())
					return;
				tick();
			}
			// The repaint and the sleep happen outside the lock, so paint and the menu are not
			// blocked between steps.
			repaint();
			try { Thread.sleep(TICK_MS); } catch(InterruptedException e) {}
		}
	}

	private void fill() {
		dots = 0;
		for(int y = 0; y < SIZE; y++) {
			maze[y] = MAZE[y].toCharArray();
			for(int x = 0; x < SIZE; x++)
				if(maze[y][x] == '.' || maze[y][x] == 'o')
					dots++;
		}
		reset();
	}

	/** Puts Pac-Man and the ghosts at their start. */
	private void reset() {
		px = 7;
		py = 11;
		dir = wanted = 0;
		for(int i = 0; i < 3; i++)
			home(i);
	}

	private void home(int i) {
		gx[i] = 6 + i;
		gy[i] = 7;
		gdir[i] = 0;
		scared[i] = 0;
	}

	private boolean free(int x, int y, boolean ghost) {
		char c = maze[y][x];
		return c != '#' && (ghost || c != '-');
	}

	private static int reverse(int d) {
		// Swaps up with down and left with right: 1 gives 2, and 3 gives 4. For 0 it gives -1,
		// which matches no direction, so a standing ghost may leave its cell in any direction.
		return ((d - 1) ^ 1) + 1;
	}

	/** One step of the game, run by the game thread. */
	synchronized void tick() {
		// If the cell in the wanted direction is blocked, Pac-Man keeps his current heading and
		// the wish stays stored.
		if(free(px + DX[wanted], py + DY[wanted], false))
			dir = wanted;
		if(free(px + DX[dir], py + DY[dir], false)) {
			px += DX[dir];
			py += DY[dir];
		}
		char c = maze[py][px];
		if(c == '.' || c == 'o') {
			maze[py][px] = ' ';
			score += (c == 'o') ? 50 : 10;
			if(c == 'o')
				for(int i = 0; i < 3; i++)
					scared[i] = SCARED_TICKS;
			if(--dots == 0) {
				// Next level
				fill();
				return;
			}
		}
		// A death resets everyone, so the ghosts must not move again in that same step.
		if(caught())
			return;
		int[] ways = new int[4];
		for(int i = 0; i < 3; i++) {
			if(scared[i] > 0)
				scared[i]--;
			// At a junction the ghost picks a way at random, never turning back unless it must
			int n = 0;
			for(int d = 1; d <= 4; d++)
				if(d != reverse(gdir[i]) && free(gx[i] + DX[d], gy[i] + DY[d], true))
					ways[n++] = d;
			// If the only way out is back, the ghost reverses.
			gdir[i] = (n > 0) ? ways[PacmanMIDlet.random(n)] : reverse(gdir[i]);
			gx[i] += DX[gdir[i]];
			gy[i] += DY[gdir[i]];
		}
		// Catches a ghost that steps onto Pac-Man's cell after he has moved.
		caught();
	}

	private boolean caught() {
		for(int i = 0; i < 3; i++) {
			if(gx[i] != px || gy[i] != py)
				continue;
			if(scared[i] > 0) {
				score += 200;
				home(i);
			} else {
				midlet.vibrate(500);
				midlet.flashBacklight(500);
				if(--lives == 0)
					midlet.pacmanCanvasGameOver(score);
				else
					reset();
				return true;
			}
		}
		return false;
	}

	protected void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		int line = g.getFont().getHeight();
		// One text line is kept free at the bottom for the score. On a 176 by 208 screen with a
		// 16-pixel font, this gives min(176, 192) / 15 = 11 pixels a cell, and the grid is offset
		// (176 − 165) / 2 = 5 from the left.
		int s = Math.min(width, height - line) / SIZE;
		int left = (width - s * SIZE) / 2;

		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		for(int y = 0; y < SIZE; y++) {
			for(int x = 0; x < SIZE; x++) {
				char c = maze[y][x];
				g.setColor((c == '#') ? 0x0000FF : 0xFFFFFF);
				if(c == '#')
					g.fillRect(left + x * s, y * s, s, s);
				else if(c == '.')
					g.fillRect(left + x * s + s / 2 - 1, y * s + s / 2 - 1, 2, 2);
				else if(c == 'o')
					g.fillArc(left + x * s + s / 4, y * s + s / 4, s / 2, s / 2, 0, 360);
			}
		}
		for(int i = 0; i < 3; i++) {
			g.setColor((scared[i] > 0) ? 0x8080FF : GHOST_COLORS[i]);
			g.fillRoundRect(left + gx[i] * s, gy[i] * s, s, s, s / 2, s / 2);
		}
		g.setColor(0xFFFF00);
		g.fillArc(left + px * s, py * s, s, s, MOUTH[dir] + 30, 300);
		g.setColor(0xFFFFFF);
		g.drawString("Score: " + score + "  Lives: " + lives, width / 2, height, Graphics.BOTTOM | Graphics.HCENTER);
	}

	public void keyPressed(int key) {
		// The phone's 2, 4, 6 and 8 steer as the direction keys do
		int action = getGameAction(key);
		if(action == UP || key == KEY_NUM2)
			wanted = 1;
		else if(action == DOWN || key == KEY_NUM8)
			wanted = 2;
		else if(action == LEFT || key == KEY_NUM4)
			wanted = 3;
		else if(action == RIGHT || key == KEY_NUM6)
			wanted = 4;
	}

	public void commandAction(Command c, Displayable d) {
		midlet.pacmanCanvasMenu();
	}
}
