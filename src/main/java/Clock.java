import java.util.TimerTask;

/**
 *  Countdown timer
 */

public class Clock extends TimerTask {
	
	private int timeLeft;

	/**
	 *  Default constructor.
	 *  @param   maxTime   initial time left
	 */			
		public Clock(int maxTime) {
			timeLeft = maxTime;
		}

	public void resetStatus() {
		timeLeft = 0;
	}

	public void reset(int maxTime) {
		timeLeft = maxTime;
	}

	/**
	 * Called once per tick; lowers the time left by one and stops at zero, never going negative.
	 */
	public void run() {
		if (timeLeft > 0) {
			timeLeft--;
		}
	}

	public int getTimeLeft() {
		return timeLeft;
	}


}
