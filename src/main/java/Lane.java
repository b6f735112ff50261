/*
 * Runs one column of rising arrows. tick spawns arrows at the screen bottom, updates them and
 * reports escaped ones to the stage, while checkHit judges arrows near the target line at y 23
 * when the lane's key is pressed. Stage.judge calls back into showMessage, whose cooldown lets
 * paint draw the grade text above the column. Arrow removes itself from the shared arrows vector.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Lane {
    private int imageIndex;
    private Stage stage;
    private int x;
    private int key;
    private Vector arrows;
    private Cooldown cooldown;
    private String message;
    private int messageColor;
    private int messageTimer;
    
    public Lane(Stage stage, int x, int key, int imageIndex) {
        this.arrows = new Vector();
        this.cooldown = new Cooldown(0);
        this.message = new String();
        this.messageTimer = 0;
        
        this.stage = stage;
        this.x = x;
        this.key = key;
        this.imageIndex = imageIndex;
    }
    
    /**
     * Takes every arrow sprite off the layer manager before emptying the vector, and resets the
     * cooldown so no message stays up.
     */
    public final void clear() {
        for (int i = 0; i < this.arrows.size(); ++i) {
            final Arrow arrow = (Arrow) this.arrows.elementAt(i);
            this.stage.getLayers().remove(arrow.getSprite());
        }
        this.arrows.removeAllElements();
        this.cooldown.reset();
    }
    
    public final boolean tick() {
        boolean generated = false;
        
        if (this.stage.isReady()) {
            if (SnakeCanvas.nextRandom(6) == 0) {
                final Sprite sprite = new Sprite(this.stage.getArrowImage(this.imageIndex), 17, 20);
                sprite.defineReferencePixel(sprite.getWidth() / 2, sprite.getHeight() / 2);               
                sprite.setPosition(this.x, this.stage.getGame().getHeight());
                this.stage.getLayers().insert(sprite, 0);
                this.arrows.addElement(new Arrow(sprite, this));
                this.stage.countSpawn();
                generated = true;
            }
        }

        for (int i = 0; i < this.arrows.size(); ++i) {
            final Arrow arrow = (Arrow) this.arrows.elementAt(i);
            arrow.update();
            // Arrow.update may remove the arrow from the vector; stepping i back keeps the arrow
            // now at index i from being skipped.
            if (this.arrows.indexOf(arrow) != i) {
                --i;
            } else if (arrow.getSprite().getY() + arrow.getSprite().getHeight() < 23) {
                this.stage.judge(500, this);
                this.stage.getLayers().remove(arrow.getSprite());
                this.arrows.removeElementAt(i);
                --i;
            }
        }
        
        cooldown.run();
        
        return generated;
    }
    
    public final int getKey() {
        return this.key;
    }
    
    /**
     * Scans at most two arrows from the front of the vector. It returns once count reaches 2, or
     * straight after judging an arrow within 25 pixels of y 23. An arrow 25 to 49 pixels off is
     * judged a miss and the scan goes on. A hit within 4 pixels also starts the explosion.
     */
    public final void checkHit() {
        try {
            int count = 0;
            for (int i = 0; i < this.arrows.size(); ++i) {
                ++count;
                if (this.arrows.isEmpty()) {
                    return;
                }
                final Arrow arrow = (Arrow) this.arrows.elementAt(i);
                int diff = Math.abs(arrow.getSprite().getY() - 23);
                if (diff < 50 && !arrow.isLaunched()) {
                    this.stage.judge(diff, this);
                    arrow.launch();
                    if (diff < 4) {
                        arrow.startExplosion();
                    }
                    if (diff < 25) {
                        count = 10;
                    }
                }
                if (count == 10 || count == 2) {
                    return;
                }
            }
        }
        catch (Exception e) {
            System.out.println("  exception is " + e.getMessage());
        }
    }
    
    public final void showMessage(String message, int color) {
        cooldown.start(10);
        this.message = message;
        this.messageColor = color;
    }
    
    /**
     * The text rises one pixel per paint, and red miss text starts 20 pixels higher: at
     * messageTimer 5, a miss draws at y -2 and other grades at y 8. At 20 the timer goes back to
     * 0, so a running cooldown replays the rise.
     */
    public final void paint(Graphics graphics) {
        if (cooldown.getRemaining() != 0 && messageTimer < 20) {
            graphics.setColor(messageColor);
            if (messageTimer < 20) {
                messageTimer++;
            } else {
                messageTimer = 0;
            }
            if (this.messageColor == 0xffff0000) {
                graphics.drawString(message, x, 23 - messageTimer - 20, 0);
            } else {
                graphics.drawString(message, x, 13 - messageTimer, 0);
            }
        } else {
            messageTimer = 0;
        }
    }

    
    public final int getArrowCount() {
        return this.arrows.size();
    }
    
    public final Stage getStage() {
        return this.stage;
    }
    
    final Vector getArrows() {
        return this.arrows;
    }
}
