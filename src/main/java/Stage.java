/*
 * Runs a round of the arrow game. init loads the four lane colours, builds one Lane per direction
 * key with a target sprite at y 23, and calls reset; the canvas then calls update each frame and
 * draw to paint lane messages. update passes key presses to Lane.checkHit, flashes the pressed
 * target and ticks each lane, while a shared delay spaces spawns until limit arrows have appeared.
 * Lanes report each hit or escape to judge, which scores it, counts it by grade and tracks the
 * combo.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class Stage {
    /**
     * Paths are loaded in lane order, matching the LEFT, DOWN, UP, RIGHT keys set up in init.
     */
    private String[] arrowPaths = {"/RedArrow.png", "/BlueArrow.png", "/GreenArrow.png", "/YellowArrow.png"};
    private String[] targetPaths = {"/RedArrow23.png", "/BlueArrow23.png", "/GreenArrow23.png", "/YellowArrow23.png"};
    
    private Sprite[] arrowSprites;
    private Lane[] lanes;
    
    private SnakeCanvas game;
    
    private Image[] arrowImages;
    private Image[] targetImages;
    
    private LayerManager layers;
    
    private int delay;
    
    private int score;    
    private int spawnCount;
    private int limit;   
    
    private boolean finished;
    
    /**
     * These hold the same sprites as arrowSprites; hitFlags[i] marks target i as mid-flash after a
     * press.
     */
    private Sprite[] sprites = new Sprite[4];
    private boolean[] hitFlags = new boolean[4];
    
    /**
     * spawnDelay is the number of updates to wait between spawns; speed is how many pixels arrows
     * rise per update.
     */
    private int spawnDelay;    
    private int speed, perfectCount, greatCount, goodCount, okayCount, missedCount, bestCombo, combo;
    
    public Stage(SnakeCanvas game) {
        this.lanes = new Lane[4];
        this.delay = 0;
        
        this.game = game;
        this.layers = game.getLayers();
    }
    
    /**
     * Must run before reset or update, because it fills lanes and sprites. Lane i sits at x =
     * i*24+2, so lane 3 is at 74, and its target sits one pixel to the right.
     */
    public final void init() {
        try {
            this.spawnCount = 0;
            this.targetImages = new Image[4];
            this.arrowImages = new Image[4];
            this.arrowSprites = new Sprite[4];
            
            int[] keys = {GameCanvas.LEFT_PRESSED, GameCanvas.DOWN_PRESSED, GameCanvas.UP_PRESSED, GameCanvas.RIGHT_PRESSED};
            
            for (int i = 0; i < this.lanes.length; ++i) {
                this.targetImages[i] = Image.createImage(this.targetPaths[i]);
                this.arrowImages[i] = Image.createImage(this.arrowPaths[i]);
                this.lanes[i] = new Lane(this, i * 24 + 2, keys[i], i);
                this.arrowSprites[i] = new Sprite(this.arrowImages[i], 15, 15);
                this.arrowSprites[i].defineReferencePixel(this.arrowSprites[i].getWidth() / 2, this.arrowSprites[i].getHeight() / 2);
                this.arrowSprites[i].setPosition(i * 24 + 3, 23);
                this.sprites[i] = this.arrowSprites[i];
                this.layers.insert(this.arrowSprites[i], 0);
            }
            reset();
        }
        catch (Exception e) {
            System.err.println(e);
            e.printStackTrace();
        }
    }
    
    /**
     * Clears every lane and target and zeroes scoring, but keeps speed, spawnDelay and limit.
     */
    public final void reset() {
        perfectCount = 0;
        this.greatCount = 0;
        this.goodCount = 0;
        this.okayCount = 0;
        this.missedCount = 0;
        this.bestCombo = 0;
        this.combo = 0;
        this.delay = 0;
        this.spawnCount = 0;
        this.finished = false;
        this.score = 0;
        
        for (int i = 0; i < this.lanes.length; ++i) {
            this.lanes[i].clear();
            this.sprites[i].setFrame(0);
            this.hitFlags[i] = false;
        }
    }
    
    /**
     * Only rewinds the target flashes; scores and arrows stay as they are.
     */
    public final void start() {
         for (int i = 0; i < this.lanes.length; ++i) {
             this.sprites[i].setFrame(0);
             this.hitFlags[i] = false;
         }
     }
    
    public final void update() {
        boolean spawned = false;
        for (int i = 0; i < this.lanes.length; ++i) {
            if ((this.game.isKeyPressed(this.lanes[i].getKey())) && this.game.gameState != 21) {
                this.lanes[i].checkHit();
                
                // Rewinding and then advancing below shows frame 1 on the press update, frame 2 on
                // the next, and the flash ends on the third.
                sprites[i].setFrame(0);
                this.hitFlags[i] = true;
            }
            if (this.hitFlags[i]) {
                sprites[i].nextFrame();
                if (sprites[i].getFrame() == 3) {
                    sprites[i].setFrame( 0 );
                    hitFlags[i] = false; // sets it to false
                     
                }
            }
            // Setting delay here, not only after the loop, makes isReady false for the remaining
            // lanes, so with spawnDelay above zero at most one arrow spawns per update.
            if (this.lanes[i].tick()) {
                spawned = true;
                this.delay = this.spawnDelay;
            }
        }
        if (this.delay > 0) {
            --this.delay;
        }
        // Set again after the decrement so a spawn waits the full count: with spawnDelay 3, a
        // spawn on update n blocks updates n+1 to n+3, and the next can come on n+4.
        if (spawned) {
            this.delay = this.spawnDelay;
        }
    }
    
    public final void draw(final Graphics graphics) {
        for (int i = 0; i < this.lanes.length; ++i) {
            this.lanes[i].paint(graphics);
        }
    }
    
    public final void countSpawn() {
        ++this.spawnCount;
    }
    
    /**
     * delta is an arrow's distance in pixels from y 23. Below 4 gives Perfect (+10), below 9 Great
     * (+6), below 14 Good (+4), below 20 Okay (+2). Anything else is Missed, which takes off 5
     * only when score is at least 5, so score never goes below zero. Languages 0 and 1 pick the
     * Chinese texts, any other the English.
     */
    public final void judge(final int delta, final Lane lane) { 
        boolean keepCombo = false;
        if (delta < 4) {
            this.score += 10;
            if (this.game.language == 0) {
                lane.showMessage("完美", 0xff00ff00);
            }
            else if (this.game.language == 1) {
                lane.showMessage("完美", 0xff00ff00);
            }
            else {
                lane.showMessage("Perfect!", 0xff00ff00);
            }
            ++perfectCount;
            keepCombo = true;
        }
        else if (delta < 9) {
            this.score += 6;
            if (this.game.language == 0) {
                lane.showMessage("偉大的", 0xff55cc55);
            }
            else if (this.game.language == 1) {
                lane.showMessage("伟大的", 0xff55cc55);
            }
            else {
                lane.showMessage("Great!", 0xff55cc55);
            }
            ++greatCount;
            keepCombo = true;
        }
        else if (delta < 14) {
            score += 4;
            if (this.game.language == 0) {
                lane.showMessage("良好的", 0xffffff00);
            }
            else if (this.game.language == 1) {
                lane.showMessage("良好的", 0xffffff00);
            }
            else {
                lane.showMessage("Good", 0xffffff00);
            }
            ++this.goodCount;
        }
        else if (delta < 20) {
            this.score += 2;
            if (this.game.language == 0) {
                lane.showMessage("奧凱", 0xff0000ff);
            }
            else if (this.game.language == 1) {
                lane.showMessage("奥凯", 0xff0000ff);
            }
            else {
                lane.showMessage("Okay", 0xff0000ff);
            }
            ++this.okayCount;
        }
        else {
            if (this.score >= 5) {
                this.score -= 5;
            }
            else {
                this.score = this.score;
            }
            if (this.game.language == 0) {
                // This red is the colour Lane.paint tests for, so miss text is drawn higher.
                lane.showMessage("錯過", 0xffff0000);
            }
            else if (this.game.language == 1) {
                lane.showMessage("错过", 0xffff0000);
            }
            else {
                lane.showMessage("Missed", 0xffff0000);
            }
            ++this.missedCount;
        }
        // Only Perfect and Great extend the combo; any other grade saves it into bestCombo if
        // higher and restarts it.
        if (keepCombo) {
            ++this.combo;
        }
        else {
            if (this.combo > this.bestCombo) {
                this.bestCombo = this.combo;
            }
            this.combo = 0;
        }
    }
    
    /**
     * The running combo is folded into bestCombo only when it breaks, so it is compared here too.
     */
    public final int getMaxCombo() {
        if (this.combo > this.bestCombo) {
            this.bestCombo = this.combo;
        }
        return this.bestCombo;
    }
    
    public final int getCombo() {
        return this.combo;
    }
    
    public final int getScore() {
        return this.score;
    }
    
    public final int getTotal() {
        // limit times 10, the Perfect award per arrow.
        return this.limit * 10;
    }
    
    public final int getRemainingCount() {
        int n = 0;
        for (int i = 0; i < this.lanes.length; ++i) {
            n += this.lanes[i].getArrowCount();
        }
        return n;
    }
    
    public final boolean isReady() {
        // True when the shared delay has run out and fewer than limit arrows have spawned; a limit
        // of zero or less stops all spawning.
        if (this.delay == 0 && !(this.limit <= this.spawnCount)) {
            return true;
        }
        return false;
    }
    
    public final int getSpawnCount() {
        return this.spawnCount;
    }
    
    public final LayerManager getLayers() {
        return this.layers;
    }
    
    public final SnakeCanvas getGame() {
        return this.game;
    }
    
    public final Image getArrowImage(int n) {
        return this.targetImages[n];
    }
    
    public final int getSpeed() {
        return this.speed;
    }
    
    public final void setSpeed(final int speed) {
        this.speed = speed;
    }
    
    public final void setSpawnDelay(final int n) {
        this.spawnDelay = n;
    }
    
    public final void setLimit(final int n) {
        this.limit = n;
    }
    
    public final int getPerfects() {
        return this.perfectCount;
    }
    
    public final int getGreats() {
        return this.greatCount;
    }
    
    public final int getGoods() {
        return this.goodCount;
    }
    
    public final int getOkays() {
        return this.okayCount;
    }
    
    public final int getMisses() {
        return this.missedCount;
    }
}
