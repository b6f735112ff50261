/*
 * One arrow in a lane. Until launched it moves up by the stage speed on each update. Once launched
 * it stops moving and either plays its explosion or is removed at once, in both cases taking its
 * sprite off the layer manager and itself out of the lane's arrow vector.
 */
import javax.microedition.lcdui.game.Sprite;

final class Arrow {
    private Lane lane;
    private Sprite sprite;
    private boolean launched;
    private boolean animating;
    
    Arrow(Sprite sprite, Lane lane) {
        this.sprite = sprite;
        this.lane = lane;
        this.launched = false;
    }
    
    public final void update() {
        if (this.launched) {
            if (this.animating) {
                this.sprite.nextFrame();
                // Frame 5 ends the explosion; startExplosion rewinds to frame 0 first, so the
                // animation plays from its start.
                if (this.sprite.getFrame() == 5) {
                    this.lane.getStage().getLayers().remove(this.sprite);
                    this.lane.getArrows().removeElement(this);
                    this.animating = false;
                    return;
                }
            }
            else if (this.sprite.getFrame() == 0) {
                this.lane.getStage().getLayers().remove(this.sprite);
                this.lane.getArrows().removeElement(this);
                return;
            }
        }
        else {
            this.sprite.move(0, -this.lane.getStage().getSpeed());
        }
    }
    
    public final void launch() {
        this.launched = true;
    }
    
    public final void startExplosion() {
        this.sprite.setFrame(0);
        this.animating = true;
    }
    
    public final boolean isLaunched() {
        return this.launched;
    }
    
    public final Sprite getSprite() {
        return this.sprite;
    }
}
