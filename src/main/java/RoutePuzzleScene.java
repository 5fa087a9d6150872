/*
 * Runs a ladder-tracing puzzle. loadLevel places shuffled rungs between vertical rails until some
 * start rail's path crosses exactly the number of rungs the level asks for, and records that rail
 * and the rail where its path ends. The player moves a cursor along the bottom of the rails and
 * confirms; landing on the path's end is a success. tick moves through states 0 (load), 7 (input),
 * 3 or 4 (result shown for 22 ticks, then scored) and 5 (end). paintTrack draws rails and rungs
 * and, in the result states, traces the path with the same rule used to choose it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Ladder puzzle: rungs[r] is the left rail of rung r, which links rails p and p + 1. The
 * player must pick the rail where the path from highlightCol ends.
 */
public final class RoutePuzzleScene extends GameScreenBase {
   private int[] rungs;
   private int highlightCol;
   private int cursorIndex;
   private Sprite[] trackSprites;

   public final void initialize(SpriteLoader loader, Layer largeFont, Layer smallFont, SoundPlayer sound, int width, int height) {
      super.initialize(loader, largeFont, smallFont, sound, width, height);
      this.setLimits(15, 15);
      this.setTimeLimits(575, 2000);
      // Eight sprites from group 23, used by paintTrack as follows: 2 is the cursor with 0 and 1
      // beside it, 3 is the start marker, 4 the rail tile, 5 the rung tile, and 6 and 7 the rung
      // ends.
      this.trackSprites = new Sprite[8];

      for(int i = 0; i < this.trackSprites.length; ++i) {
         this.trackSprites[i] = loader.createSprite(23, i);
      }

      this.setState(0);
   }

   public final boolean tick() {
      switch(this.state) {
      case 0:
         this.setState(7);
         break;
      case 3:
      case 4:
         // Because of the post-increment, scoring happens on the 22nd tick in state 3 or 4;
         // advance receives whether the pick was right.
         if (20 < this.tick++) {
            this.advance(3 == this.state);
            if (this.isComplete()) {
               this.setState(5);
            } else {
               // State 0 builds a new ladder for the next round.
               this.setState(0);
            }
         }
         break;
      case 5:
         return false;
      case 7:
         this.handleInput();
         break;
      default:
         break;
      }

      return true;
   }

   public final void paint(Graphics g) {
      switch(this.state) {
      case 0:
      case 1:
      case 3:
      case 4:
      case 6:
      case 7:
         this.paintTrack(g);
         break;
      default:
         break;
      }

   }

   public final void setState(int newState) {
      switch(newState) {
      case 0:
         this.clearKeys();
         this.resetTimer();
         this.loadLevel(this.levelIndex);
         break;
      case 3:
         this.tick = 0;
         this.sprites[0].setAnimation(0, false);
         break;
      case 4:
         this.canvas.vibrate();
         this.tick = 0;
         this.sprites[0].setAnimation(3, false);
         break;
      case 5:
         this.markEnd();
         break;
      default:
         break;
      }

      this.state = newState;
   }

   private void loadLevel(int level) {
      // ladderLevels[level][0] is the rung count, [2] the rail count, and [0] minus [1] the number
      // of rungs the path must cross.
      this.rungs = new int[LevelData.ladderLevels[level][0]];

      // Tries up to 100 shuffles. If none succeeds, highlightCol and target keep the last rail
      // tried and its path end, which still agree with each other.
      for(int attempt = 0; attempt < 100 && !this.tryPlaceRungs(level); ++attempt) {
         ;
      }

      this.cursorIndex = 0;
      this.clearKeys();
   }

   // Shuffles the rungs and looks for a start column whose path crosses the required number of rungs
   private boolean tryPlaceRungs(int level) {
      for(int i = 0; i < this.rungs.length; ++i) {
         // Rung i joins rail i mod (rails - 1) to the rail on its right, so rungs spread evenly
         // over the gaps. Example: 4 rails and 5 rungs give 0, 1, 2, 0, 1 before shuffling.
         this.rungs[i] = i % (LevelData.ladderLevels[level][2] - 1);
      }

      this.shuffle(this.rungs);
      int requiredCrossings = LevelData.ladderLevels[level][0] - LevelData.ladderLevels[level][1];

      for(int start = 0; start < LevelData.ladderLevels[level][2]; ++start) {
         int lane = start;
         int crossings = 0;

         // Walking down, a rung whose left rail is the current one moves the path right, and a
         // rung whose right rail it is moves the path left.
         for(int rung = 0; rung < this.rungs.length; ++rung) {
            if (lane == this.rungs[rung]) {
               ++lane;
               ++crossings;
            } else if (lane == this.rungs[rung] + 1) {
               --lane;
               ++crossings;
            }
         }

         // Set before the check, so a failed attempt still leaves a matching start and end.
         this.highlightCol = start;
         this.target = lane;
         if (requiredCrossings == crossings) {
            return true;
         }
      }

      return false;
   }

   private void paintTrack(Graphics g) {
      // Rails span the width minus 30 pixels on each side. Example: width 240 and 4 rails give
      // spacing 60, with rails at x = 30, 90, 150 and 210.
      int spacing = (this.screenWidth - 60) / (LevelData.ladderLevels[this.levelIndex][2] - 1);
      int railHeight = this.screenHeight - 100;

      int column;
      for(g.setColor(255), column = 0; column < LevelData.ladderLevels[this.levelIndex][2]; ++column) {
         int railX = 0 + (30 + spacing * column);
         int railY = 0 + 50;
         this.drawVerticalRail(g, railX, railY, railHeight);
      }

      // Rungs split the rail height into rungs + 1 equal gaps, and rung r sits r + 1 gaps below
      // the rail top at y = 50.
      int rowSpacing = railHeight / (this.rungs.length + 1);
      g.setColor(255);

      for(int rung = 0; rung < this.rungs.length; ++rung) {
         this.drawHorizontalRail(g, 0 + (30 + spacing * this.rungs[rung]), 0 + (50 + rowSpacing * (rung + 1)), spacing);
      }

      this.trackSprites[0].update();
      this.trackSprites[1].update();
      this.trackSprites[2].update();
      // The cursor sprite is centred under rail cursorIndex at the rails' bottom, with sprites 0
      // and 1 placed 5 pixels to its left and right.
      int cursorX = 0 + (30 + spacing * this.cursorIndex) - this.spriteWidth(this.trackSprites[2]) / 2;
      int cursorY = 0 + (50 + railHeight);
      this.trackSprites[0].draw(g, cursorX - this.trackSprites[0].getWidth() - 5, cursorY);
      this.trackSprites[2].draw(g, cursorX, cursorY);
      this.trackSprites[1].draw(g, cursorX + this.trackSprites[2].getWidth() + 5, cursorY);
      int endX = 0;
      int endY = 0;
      if (3 == this.state || 4 == this.state) {
         // Trace the path from the highlighted column down through the rungs
         int lane = this.highlightCol;
         this.canvas.setPaletteColor(g);
         int lineX = 0 + (30 + spacing * lane);
         int lineEndY = 0 + (50 + rowSpacing);
         // Each path line is drawn twice, one pixel apart, to make it two pixels thick; this first
         // segment runs from the top to the first rung.
         g.drawLine(lineX, 0 + 50, lineX, lineEndY);
         ++lineX;
         g.drawLine(lineX, 0 + 50, lineX, lineEndY);

         // Uses the same crossing rule as tryPlaceRungs, so the drawn path ends on the
         // target rail.
         for(int rung = 0; rung < this.rungs.length; ++rung) {
            if (lane == this.rungs[rung]) {
               int startX = 0 + (30 + spacing * lane);
               int stopX = 0 + (30 + spacing * lane + spacing);
               int rungY = 0 + (50 + rowSpacing * (rung + 1));
               g.drawLine(startX, rungY, stopX, rungY);
               ++rungY;
               g.drawLine(startX, rungY, stopX, rungY);
               ++lane;
            } else if (lane == this.rungs[rung] + 1) {
               --lane;
               int startX = 0 + (30 + spacing * lane);
               int stopX = 0 + (30 + spacing * lane + spacing);
               int rungY = 0 + (50 + rowSpacing * (rung + 1));
               g.drawLine(startX, rungY, stopX, rungY);
               ++rungY;
               g.drawLine(startX, rungY, stopX, rungY);
            }

            // After each rung, the path drops one gap on its current rail; endX and endY finish at
            // the last segment's bottom, where the result sprite is drawn.
            int pathX = 0 + (30 + spacing * lane);
            int segmentTop = 0 + (50 + rowSpacing * (rung + 1));
            int segmentBottom = 0 + (50 + rowSpacing * (rung + 1) + rowSpacing + 1);
            g.drawLine(pathX, segmentTop, pathX, segmentBottom);
            ++pathX;
            g.drawLine(pathX, segmentTop, pathX, segmentBottom);
            endX = pathX;
            endY = segmentBottom;
         }

         this.sprites[0].update();
         this.sprites[0].draw(g, endX, endY);
      }

      this.trackSprites[3].update();
      // The start marker is centred on rail highlightCol, with its centre 8 pixels above the
      // rails' top.
      int markerX = 0 + (30 + spacing * this.highlightCol) - this.trackSprites[3].getWidth() / 2;
      int markerY = 0 + 50 - this.trackSprites[3].getHeight() / 2 - 8;
      this.trackSprites[3].draw(g, markerX, markerY);

      this.drawHud(g);
   }

   /**
    * Rung tiles start 2 pixels up and left of the rung point and repeat until they cover length;
    * caps 7 and 6 sit 2 pixels higher at the left and right ends.
    */
   private void drawHorizontalRail(Graphics g, int x, int y, int length) {
      x -= 2;
      y -= 2;
      this.trackSprites[5].update();

      for(int offset = 0; offset < length; offset += this.trackSprites[5].getWidth()) {
         this.trackSprites[5].draw(g, x + offset, y);
      }

      this.trackSprites[7].update();
      this.trackSprites[7].draw(g, x, y - 2);
      this.trackSprites[6].update();
      this.trackSprites[6].draw(g, x + length - 2 - 0, y - 2);
   }

   /**
    * Repeats the rail tile downward from 2 pixels above and left of the rail point until length is
    * covered.
    */
   private void drawVerticalRail(Graphics g, int x, int y, int length) {
      x -= 2;
      y -= 2;
      this.trackSprites[4].update();

      for(int offset = 0; offset < length; offset += this.trackSprites[4].getHeight()) {
         this.trackSprites[4].draw(g, x, y + offset);
      }

   }

   private void handleInput() {
      // Right and left wrap around the rails, and each starts the animation of the side sprite on
      // that side.
      if (this.isKeyPressed(16392)) {
         ++this.cursorIndex;
         if (LevelData.ladderLevels[this.levelIndex][2] <= this.cursorIndex) {
            this.cursorIndex = 0;
         }

         this.trackSprites[1].setAnimation(1, false);
      } else if (this.isKeyPressed(4098)) {
         --this.cursorIndex;
         if (this.cursorIndex < 0) {
            this.cursorIndex = LevelData.ladderLevels[this.levelIndex][2] - 1;
         }

         this.trackSprites[0].setAnimation(0, false);
      } else if (this.isKeyPressed(8224)) {
         if (this.isCursorOnTarget()) {
            this.setState(3);
         } else {
            this.setState(4);
         }
      }

   }

   private boolean isCursorOnTarget() {
      if (this.target == this.cursorIndex) {
         return true;
      } else {
         return false;
      }
   }

   public final void dispose() {
      this.rungs = null;
      this.trackSprites = null;
      // Group 23 is the group all track sprites were created from.
      Sprite.release(23);
      Sprite.clearCache();
      super.dispose();
   }
}
