/*
 * Coordinates four lanes. start loads images, builds one InputColumn per lane with its key and x
 * position, adds the header sprites to the canvas's LayerManager, then calls restart to zero
 * scoring. Each tick sends just-pressed keys to their column, animates the pressed header arrow,
 * ticks every column, and throttles spawning through a shared arrowDelay and the maxArrowCount
 * cap. Columns report hits and misses back through updateScoring, which keeps score, per-grade
 * counts and combo. With maxArrowCount left at 0 no arrow ever spawns.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class InputColumnManager {

	// Arrow header images
	private Image [] arrowImage;
	private Image [] headerArrowImage;		// animated frame images
	private static final int arrowImageCount = 4;
	private String[] arrowImageName = {
		"/RedArrow.png",
		"/BlueArrow.png",
		"/GreenArrow.png",
		"/YellowArrow.png",
	};
	private String[] headArrowImageName = {
		"/RedArrow23.png",
		"/BlueArrow23.png",
		"/GreenArrow23.png",
		"/YellowArrow23.png",
	};
	private Sprite[] arrowSprite;

	int [] badNotes = new int[] {61, 56};
	int cBadTone=0;
	
	int[] goodNotes = new int[] {72,79,76};
	int cnote=0;
	private static final int TOT_TONES = 5;
	String toneFiles[] =
	{
		"/snake_best.mid",
		"/snake_good.mid",
		"snake_average.mid",
		"/snake_bad.mid",
		"/snake_worst.mid",
	};
	private Player gameTones[];
	VolumeControl vControl;
	
	private InputColumn[] columns = new InputColumn[4];
	private int columnCount;
	private MyCanvas parent;
	private LayerManager manager;
	private int arrowDelay;
	private int score;
	private int totalArrowsCreated;
	private int maxArrowCount;
	private boolean stopSpawning;

	private Sprite [] headerArrows = new Sprite[4];		//0-3: red, blue, green, yellow
	private boolean [] headerArrowsActive = new boolean[4];			//true if it is highlighted

	private int spawnDelay;
	private int movementSpeed;
	

   	private int perfectCount; 
	private int greatCount;
	private int goodCount;
	private int okayCount;
	private int missedCount;
	
   	public boolean keypressf = false;
	private int maxCombo;
	private int curCombo;


	public InputColumnManager(MyCanvas parent) {
		arrowDelay = 0;
		columnCount = 0;
		this.parent = parent;
		manager = parent.getManager();

	}

	/**
	 * tick and restart index the columns and headerArrows filled here, so this must run first. Any
	 * exception is printed, and the remaining lanes stay unset.
	 */
	public void start() {
      try {
         totalArrowsCreated = 0;

		headerArrowImage = new Image[4];		// change here if you need to add new arrows
		arrowImage = new Image[4];
		arrowSprite = new Sprite[4];

         // Lane index 0 to 3 maps to LEFT, DOWN, UP, RIGHT, and the same index picks the arrow
         // colour.
         int[] keys = {
            GameCanvas.LEFT_PRESSED,
            GameCanvas.DOWN_PRESSED,
            GameCanvas.UP_PRESSED,
            GameCanvas.RIGHT_PRESSED,
         };

         for(int i = 0; i < columns.length; i++) {

			headerArrowImage[i] = Image.createImage(headArrowImageName[i]);
			arrowImage[i]    = Image.createImage(arrowImageName[i]);

			 // Lanes sit 24 pixels apart: lane 2's column starts at x 50 and its header sprite at
			 // x 51.
			 columns[i] = new InputColumn(this, i * (24) + 2, i, keys[i], i);

			 arrowSprite[i] = new Sprite(arrowImage[i], 15, 15);

			 arrowSprite[i].defineReferencePixel(arrowSprite[i].getWidth()/2, arrowSprite[i].getHeight()/2);
			 arrowSprite[i].setPosition(i * (24) + 3, getHeaderY());

			 headerArrows[i] = arrowSprite[i];

			 getManager().insert(arrowSprite[i], 0);

         }

         restart();
      } catch(Exception e) {
	System.err.println(e);
	e.printStackTrace();
	}
	}

	/**
	 * Clears counters, combo and spawn state, restarts each column, and returns every header
	 * sprite to idle frame 0. resetHeaderArrows does only that last part.
	 */
	public void restart() {

		perfectCount = 0;
		greatCount = 0;
		goodCount = 0;
	okayCount = 0;
	missedCount = 0;
	
	maxCombo = 0;
	curCombo = 0;
	
	arrowDelay = 0;
	totalArrowsCreated = 0;
	stopSpawning = false;
	score = 0;
	for(int i =0 ; i < columns.length; i++){

		columns[i].restart();

			headerArrows[i].setFrame(0);
			headerArrowsActive[i] = false;

	}
 }

 public void resetHeaderArrows() {
	for(int i =0 ; i < columns.length; i++){
			headerArrows[i].setFrame(0);
			headerArrowsActive[i] = false;
	}
}

	public void tick() {

	boolean allowMultipleSpawns = false;

	boolean resetDelay = false;
	int spawnedThisRound = 0;
	for (int i = 0; i < columns.length; i++) {
		if(parent.justPressed(columns[i].getActionKey()) && parent.gameState != MyCanvas.GS_GAME_OVER){
			columns[i].onKeyDown();
			headerArrows[i].setFrame(0);
			headerArrowsActive[i] = true;
		}

		// Presses are ignored once the canvas is in the game-over state. A pressed header arrow
		// restarts at frame 0 and steps one frame per tick until frame 3, when it goes idle.
		if(headerArrowsActive[i]){

			headerArrows[i].nextFrame();

			if(headerArrows[i].getFrame() == 3){
				headerArrows[i].setFrame(0);
				headerArrowsActive[i] = false;
			}
		}

		// allowMultipleSpawns is false, so any spawn sets arrowDelay at once. Because each column
		// checks allowNewArrow during its own tick, a spawn in lane 0 blocks lanes 1 to 3 in the
		// same round whenever spawnDelay is above 0.
		if(columns[i].tick()) {
			spawnedThisRound++;
			resetDelay = true;
			if(!allowMultipleSpawns || spawnedThisRound > 1) {
				arrowDelay = getSpawnDelay();
			}
		}
	}
	// The reset runs after the decrement, so a spawn leaves the full delay in place. With
	// spawnDelay 3, a spawn blocks the next three ticks, and spawning can resume on the fourth.
	if(arrowDelay > 0) arrowDelay--;
	if(resetDelay) arrowDelay = getSpawnDelay();

	}

	public void paint(Graphics g) {
		for (int i = 0; i < columns.length; i++) {
			columns[i].paint(g);
		}
	}

	public void onCreateArrow() {
		totalArrowsCreated++;
	}

	/**
	 * Grades delta, the pixel distance from the header. Under 4 is perfect (+10), under 9 great
	 * (+6), under 14 good (+4) and under 20 okay (+2). Anything else is a miss that subtracts 5
	 * only when score is at least 5, so score stays at 0 or above. Only perfect and great extend
	 * the combo; every other grade banks it into maxCombo and resets it, so delta 10 adds 4 and
	 * ends a streak. languageType 0 or 1 picks localized text, and any other value gives English.
	 */
	public void updateScoring(int delta, InputColumn column) {
	boolean keepComboCounting = false;
	if(delta < 4) {
		score += 10;
		if(parent.languageType==0){
			column.displayFeedback("完美", 0xff00ff00);
		} else if(parent.languageType==1){
			column.displayFeedback("完美", 0xff00ff00);
		} else{
	   	column.displayFeedback("Perfect!", 0xff00ff00);
		}
		perfectCount++;
		keepComboCounting = true;

	}
	else if(delta < 9){
		score += 6;
		if(parent.languageType==0)
		{
	   		column.displayFeedback("偉大的", 0xff55cc55);
		}
		else if(parent.languageType ==1)
		{
	   		column.displayFeedback("伟大的", 0xff55cc55);
		}
		else
		{
	   		column.displayFeedback("Great!", 0xff55cc55);
		}
		
		greatCount++;
		keepComboCounting = true;
	}

	else if(delta < 14) {
		score += 4;
		if(parent.languageType==0)
		{
	   		column.displayFeedback("良好的", 0xffffff00);
		}
		else if(parent.languageType==1)
		{
	   		column.displayFeedback("良好的", 0xffffff00);
		}
		else
		{
	   		column.displayFeedback("Good", 0xffffff00);
		}		
		goodCount++;
		}
	else if(delta < 20) {
		score += 2;
		if(parent.languageType==0)
		{
	   		column.displayFeedback("奧凱", 0xff0000ff);
		}
		else if(parent.languageType==1)
		{
	   		column.displayFeedback("奥凯", 0xff0000ff);
		}
		else
		{
	   		column.displayFeedback("Okay", 0xff0000ff);
		}		
		okayCount++;
		}
	else {
		if(score >= 5)
		score -=5;

		else score +=0;
		
		if(parent.languageType==0)
		{
	  	 	column.displayFeedback("錯過", 0xffff0000);
		}
		else if(parent.languageType==1)
		{
	  	 	column.displayFeedback("错过", 0xffff0000);
		}
		else
		{
	  	 	column.displayFeedback("Missed", 0xffff0000);
		}
		missedCount++;
		}
		
	if(keepComboCounting) {
		this.curCombo++;
	} else {
		if(this.curCombo > this.maxCombo) { this.maxCombo = this.curCombo; }
		this.curCombo = 0;
	}
	}	
	
	/**
	 * Folds a still-running streak into maxCombo before returning, so an unbroken combo still
	 * counts.
	 */
	public int getMaxCombo() {
		if(curCombo > this.maxCombo) { this.maxCombo = this.curCombo; }
		return this.maxCombo; 
	}
	
	public int getCurCombo() {
		return this.curCombo;
	}

	public int getScore() {return score; }
	/**
	 * Assumes every arrow could score a perfect 10, so 40 arrows give 400.
	 */
	public int getPerfectScore() { return maxArrowCount*10; }
	public int getPercentageScore() {
		return FP.Div(FP.intToFP(getScore()), FP.intToFP(getPerfectScore()));
	}

	public int arrowsAlive() {
		int arrowsAlive = 0;
		for(int i = 0; i < columns.length; i++) {
			arrowsAlive += columns[i].arrowsAlive();
		}
		return arrowsAlive;
	}

	public void stopSpawning() { stopSpawning = true; }

	/**
	 * Spawning needs the delay to have run out, no stop request, and fewer arrows created than
	 * maxArrowCount, counted through onCreateArrow.
	 */
	public boolean allowNewArrow() {
		return (arrowDelay == 0 && !stopSpawning && !maxArrowsSpawned());
	}

	public boolean maxArrowsSpawned() {
		return (maxArrowCount <= totalArrowsCreated);
	}

	public int totalArrowsSpawned() {
		return totalArrowsCreated;
	}

	public LayerManager getManager() { return manager; }
	public MyCanvas getCanvas() { return parent; }
	/**
	 * Falling arrows are cut from headerArrowImage in 17 by 20 frames, while the header sprites
	 * use arrowImage in 15 by 15 frames.
	 */
	public Image getArrowImage(int i) { return headerArrowImage[i]; }
	/**
	 * Fixed header line that hit distances and the miss check measure against.
	 */
	public int getHeaderY() { return 23; }

	public int getMovementSpeed() { return movementSpeed; }
	public int getSpawnDelay() { return spawnDelay; }

	public void setMovementSpeed(int speed) { movementSpeed = speed; }
	public void setSpawnDelay(int delay) { spawnDelay = delay; }
	public void setMaxArrowCount(int max) { maxArrowCount = max; }


   	public int getPerfectCount() {return perfectCount; }
	public int getGreatCount() {return greatCount; }
	public int getGoodCount() {return goodCount; }
	public int getOkayCount() {return okayCount; }
	public int getMissedCount() {return missedCount; }

}
