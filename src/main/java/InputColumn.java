/*
 * Runs one lane of arrows that rise from the bottom edge. Each tick may spawn an arrow when the
 * manager allows, moves unhit arrows up by the manager's speed, and scores any arrow that passes
 * above the header as a miss. Key presses score nearby arrows through the manager, which answers
 * with displayFeedback. Arrow sprites sit both in the local list and in the manager's
 * LayerManager, so every removal touches both.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class InputColumn {

   private class Arrow {
      private InputColumn parent;
      private Sprite sprite;
      private boolean activated;
      private boolean perfectShot;

      Arrow(Sprite sprite, InputColumn parent) {
         this.sprite = sprite;
         this.parent = parent;
         this.activated = false;
      }

      /**
       * An activated perfect shot plays its animation and removes itself at frame 5. Any other
       * activated arrow removes itself on the first tick its frame reads 0. An unactivated arrow
       * only moves up.
       */
      public void tick() {
         if(activated) {
            if(perfectShot) {
               sprite.nextFrame();
               if(sprite.getFrame() == 5) {
                  parent.getParent().getManager().remove(sprite);
                  arrows.removeElement(this);
                  perfectShot = false;
               }
            }
            else {
               if(sprite.getFrame() == 0) {
                  parent.getParent().getManager().remove(sprite);
                  arrows.removeElement(this);
               }
            }
         }
         else {
            sprite.move(0, -parent.getParent().getMovementSpeed());
         }
      }

      public void activate() {
         activated = true;
      }

      public void perfectShot() {
         sprite.setFrame(0);
         perfectShot = true;
      }

      public Sprite getSprite() { return sprite; }
   }

   public InputColumn(InputColumnManager parent, int columnX, int ID, int key, int color) {
      this.parent = parent;
      this.columnX = columnX;
      actionKey = key;
      columnColor = color;
   }

   /**
    * Takes every arrow sprite out of the shared layer manager before clearing the list, and zeroes
    * the clock so no old feedback is painted.
    */
   public void restart() {
      for(int i = 0; i < arrows.size(); i++) {
         Arrow current = (Arrow)arrows.elementAt(i);
         getParent().getManager().remove(current.getSprite());
      }
      arrows.removeAllElements();
      feedbackClock.resetStatus();
   }

   public boolean tick() {
      boolean createdArrow = false;

      // A spawn happens only when the canvas's rand(6) returns 0. The sprite starts at the bottom
      // edge at this column's x and is inserted at layer index 0, in front of the existing layers.
      if(parent.allowNewArrow()) {
         if(parent.getCanvas().rand(6) == 0) {
            Sprite arrowSprite = new Sprite(parent.getArrowImage(columnColor), 17, 20);	//arrow size
            arrowSprite.defineReferencePixel(arrowSprite.getWidth()/2, arrowSprite.getHeight()/2);
            arrowSprite.setPosition(columnX, parent.getCanvas().getHeight());
            parent.getManager().insert(arrowSprite, 0);
            arrows.addElement(new Arrow(arrowSprite, this));
            parent.onCreateArrow();
            createdArrow = true;
         }
      }

      for(int i = 0; i < arrows.size(); i++) {
         Arrow current = (Arrow)arrows.elementAt(i);
         current.tick();
         // An arrow that removed itself in its tick was scored already, and the next one is now at i.
         if(arrows.indexOf(current) != i) {
            i--;
         }
         else if(current.getSprite().getY() + current.getSprite().getHeight() < parent.getHeaderY()) {
			parent.updateScoring(500, this);
            getParent().getManager().remove(current.getSprite());
            arrows.removeElementAt(i);
            i--;
         }
      }
      // One clock step per column tick, so the 10 set by displayFeedback keeps text eligible for
      // painting for ten ticks.
      feedbackClock.run();
      return createdArrow;
   }

   public int getActionKey() { return actionKey; }

   /**
    * Scores each checked arrow lying within 50 pixels of the header by its distance, and marks it
    * as a perfect shot under 4. An arrow already activated, such as a perfect shot still bursting,
    * is not scored again. Exceptions are printed and swallowed.
    */
   public void onKeyDown() {
	  try{

      int count = 0;
      for(int i = 0; i < arrows.size(); i++){
        count++;
		if(!arrows.isEmpty())
		{
			Arrow arrow = (Arrow)arrows.elementAt(i);
			int distance = Math.abs(arrow.getSprite().getY() - parent.getHeaderY());
			if(distance < 50 && !arrow.activated) {
	       		parent.updateScoring(distance, this);
	           	arrow.activate();
	         	if(distance < 4)
	            	arrow.perfectShot();
			}

	         if(distance < 25) count = 10;
	      	 if(count == 10 || count ==2) return;
       }

      }} catch(Exception e)
	  {
		  System.out.println("  exception is " + e.getMessage());
	  }


   }


	public void displayFeedback(String feedback, int color) {
		feedbackClock.reset(10);
		feedbackText = feedback;
		feedbackColor = color;
	}



   /**
    * While the clock runs, each paint raises messageCount by one, so the text climbs one pixel per
    * frame. For example, the first paint of a non-red message draws at y 23-10-1=12, and red miss
    * text starts 10 pixels higher. Once the count reaches 20 or the clock expires, the count
    * returns to 0 and nothing is drawn that frame.
    */
   public void paint(Graphics g) {
	if(feedbackClock.getTimeLeft() == 0 || messageCount >= 20)
		messageCount = 0;

	else{

		 g.setColor(feedbackColor);

		 if(messageCount < 20 ) messageCount++;
		 else messageCount =0;


		if(feedbackColor == 0xffff0000){
		 	g.drawString(feedbackText, columnX,  parent.getHeaderY() -messageCount - 20, 0);
		}
		else
	         	g.drawString(feedbackText, columnX, parent.getHeaderY() - 10 -messageCount, 0);
	}
   }

   public int arrowsAlive() { return arrows.size(); }
   public InputColumnManager getParent() { return parent; }

   private Vector arrows = new Vector();
   private Clock feedbackClock = new Clock(0);
   private InputColumnManager parent;
   private String feedbackText = new String();
   private int feedbackColor;
   private int columnX;
   private int columnColor;
   private int actionKey;
   private int arrowRotation;
   private int messageCount = 0;
}
