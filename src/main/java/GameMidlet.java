/*
 * Hosts the game as a MIDlet: the constructor starts the canvas, startApp puts it on the display,
 * and destroyApp clears the canvas's running flag before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {

	public MyCanvas canvas = new MyCanvas(this);

	public GameMidlet() {
		canvas.start();
	}


	public void startApp() throws MIDletStateChangeException {
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		exitGame();
		notifyDestroyed();	
	}

	public void exitGame() {
		if (canvas != null) {
			canvas.running = false;
		}
	}

}
