import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class PacmanScreen extends Canvas implements Runnable {
  private final PacmanMIDlet  midlet;
  private Image splashImage;
 
  private volatile boolean dismissed = false; // Needs to be volatile
  
  // Constructor.
  PacmanScreen(PacmanMIDlet midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
    splashImage = PacmanMIDlet.createImage("/splash.png");
    (new Thread(this)).start();
  }
    
  public void run() {
    synchronized(this) {
      // wait() releases the lock so keyPressed can run meanwhile. The splash then times out after
      // 3 seconds.
      try { wait(3000); } catch(InterruptedException ie) {}
      dismiss();
    }
  }

  public void paint(Graphics g)
  {
    int width = getWidth();
    int height = getHeight();
 
    g.setColor(0x000000);
    g.fillRect(0, 0, width, height);
    if(null != splashImage)
    {
      g.drawImage(splashImage, (width / 2), (height / 2), Graphics.HCENTER | Graphics.VCENTER);
      // The image and score are drawn only on the first paint; later repaints show black.
      splashImage = null;
      g.setColor(0xFFFFFF);
        g.drawString("High Score: " + midlet.getHighScore(), (width / 2), (height / 2)+49, Graphics.BOTTOM | Graphics.HCENTER);
      midlet.pacmanScreenPainted();


    }
  }

  public synchronized void keyPressed(int key) {
    // The '5' key shows the devotement screen instead of the menu.
    if (key == KEY_NUM5) {
    	// Marking the screen dismissed first turns the following dismiss() and the timer into
    	// no-ops, so the menu does not replace the devotement screen.
    	dismissed = true;
      midlet.pacmanDevotement();
    }
  	dismiss();
  }
  
  private void dismiss() 
  {
    // Hands control back to the MIDlet only once, whether called from the
    // time-out thread or from a key press.
    if (!dismissed) {
      dismissed = true;
      midlet.pacmanScreenDone();
    }
  }
}
