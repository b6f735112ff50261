/*
 * Counts down by one per run() call and stops at zero; Lane calls run() directly once per tick and
 * shows its message while getRemaining() is nonzero.
 */
import java.util.TimerTask;

public final class Cooldown extends TimerTask {
    private int remaining = 0;
    
    public Cooldown(int duration) {
        
    }
    
    public final void reset() {
        remaining = 0;
    }
    
    public final void start(int duration) {
        remaining = 10;
    }
    
    public final void run() {
        if (remaining > 0) {
            remaining--;
        }
    }
    
    public final int getRemaining() {
        return remaining;
    }
}
