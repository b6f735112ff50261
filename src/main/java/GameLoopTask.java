import java.util.TimerTask;

/**
 *  Timer task for the game loop: every time the timer fires it runs one tick of the loop.
 */
public class GameLoopTask extends TimerTask {

	private Runnable loop;

	public GameLoopTask(SnakeCanvas canvas, Runnable loop) {
		this.loop = loop;
	}

	public void run() {
		loop.run();
	}
}
