/*
 * Runs a scrolling arithmetic puzzle: loadLevel fills a grid of three-cell rows with cells that
 * add to, subtract from or multiply a running target, then carves a connected open path through
 * them. The player walks that path upward while the board scrolls down. tick drives the states: 0
 * loads the level and passes to 7 (walking, through handleInput); 1 and 2 read the typed answer
 * digit by digit; 3 and 4 show success or failure for 22 ticks before scoring; 5 ends the scene.
 * During walking, target changes only in revealCell, and each cell counts once. paintBoard and
 * cursorScreenY share one row geometry.
 */
import javax.microedition.lcdui.Graphics;

public final class LockPuzzleScene extends GameScreenBase {
   /**
    * Scroll position in hundredths of a pixel; paintBoard and cursorScreenY divide it by 100, so
    * the per-tick speed from the level table can move the board by fractions of a pixel.
    */
   private int scrollOffset;
   private int cursorCol;
   private int cursorRow;
   /**
    * Three cells per row, with row 0 at the bottom: [0] is the kind (0 add, 1 subtract, 2
    * multiply), [1] the operand, [2] is 1 once revealed, and [3] is 1 if open or 0 if closed.
    */
   private int[][] cells;
   /**
    * Ticks spent in result state 3 or 4; it is reset on entering either.
    */
   private int waitTicks = 0;
   /**
    * One sprite per cell. Slots 0, 1 and 2 belong to the start row, which draws no cells, so they
    * serve as the start banner, the answer banner and the highlight frame.
    */
   private Sprite[] cellSprites;
   private Sprite marker;
   private Sprite backgroundTile;
   /**
    * Ticks left in state 2 before a pending answer times out.
    */
   private int countdown;
   /**
    * Cells revealed this round and open cells on the puzzle rows; advanceScore receives both.
    */
   private int revealedCount;
   private int openCellCount;

   public final void initialize(SpriteLoader loader, Layer largeFont, Layer smallFont, SoundPlayer sound, int width, int height) {
      super.initialize(loader, largeFont, smallFont, sound, width, height);
      this.setLimits(5, 5);
      this.setTimeLimits(700, 2800);
      this.backgroundTile = loader.createSprite(21, 39);
      this.backgroundTile.setAnimation(39, false);
      // setState(0) builds the board at once, so paint has cells before the first tick.
      this.setState(0);
   }

   public final boolean tick() {
      int digit;
      switch(this.state) {
      case 0:
         // The level is already loaded by setState(0), so walking starts on the next tick.
         this.setState(7);
         break;
      case 1:
         this.canvas.setSoftKeys(-1, 262143);
         // This key clears the typed answer and leaves the state at 1.
         if (this.isKeyPressed(262144)) {
            this.cursor = -1;
            break;
         }

         // A negative result means no digit was pressed this tick.
         digit = this.pressedKeyIndex();
         if (0 <= digit) {
            // -1 marks an empty answer; it becomes 0 so that the first digit replaces it.
            if (-1 == this.cursor) {
               this.cursor = 0;
            }

            // Digits are appended in decimal; a value of 0 is not multiplied, so typing 0 and then
            // 5 gives 5.
            if (0 < this.cursor) {
               this.cursor *= 10;
            }

            this.cursor += digit;
            // A wrong first digit never fails here; it opens a 15-tick window in state 2 for more
            // digits. Example: with target 42, typing 4 goes to state 2, and then 2 makes 4*10+2 =
            // 42, which succeeds.
            if (this.isGuessCorrect()) {
               this.setState(3);
            } else {
               this.countdown = 15;
               this.setState(2);
            }
         }
         break;
      case 2:
         this.canvas.setSoftKeys(262149, 262143);
         // Clearing returns to state 1, where the next digit starts a fresh 15-tick window.
         if (this.isKeyPressed(262144)) {
            this.cursor = -1;
            this.setState(1);
         } else {
            // The post-decrement passes the check at 0, so the timeout fires on the 17th tick
            // after a countdown of 15; a digit pressed in that update is not read.
            if (this.countdown-- < 0) {
               this.setState(4);
               break;
            }

            digit = this.pressedKeyIndex();
            if (0 <= digit) {
               if (0 < this.cursor) {
                  this.cursor *= 10;
               }

               this.cursor += digit;
               if (this.isGuessCorrect()) {
                  this.setState(3);
               } else if (this.target < this.cursor) {
                  this.setState(4);
               }

               this.canvas.setSoftKeys(-1, 262143);
            }
         }
         break;
      case 3:
      case 4:
         // Because of the post-increment, the check passes when waitTicks was 21, on the 22nd tick
         // in this state.
         if (20 < this.waitTicks++) {
            // advanceScore receives the outcome, the cells revealed while walking, and the open
            // puzzle-row cells.
            this.advanceScore(3 == this.state, this.revealedCount, this.openCellCount);
            if (this.isComplete()) {
               this.setState(5);
            } else {
               // State 0 reloads the level with new random cells for the next round.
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
      // State 0 lasts only until the next tick, so only the HUD is drawn.
      case 0:
         this.drawHud(g);
         break;
      case 1:
      case 2:
         this.paintBoard(g);
         break;
      case 3:
      case 4:
         this.paintBoard(g);
         // sprites[0] holds the result animation chosen by setState(3) or setState(4), centred on
         // the screen.
         this.sprites[0].update();
         this.sprites[0].draw(g, this.screenWidth / 2, this.screenHeight / 2);
         break;
      case 5:
         return;
      case 7:
         this.paintBoard(g);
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
         // target starts at 0 and grows only through revealCell; a cursor of -1 shows as an empty
         // answer in drawAnswerRow.
         this.target = 0;
         this.cursor = -1;
         break;
      case 1:
         // Entering answer entry moves each cell sprite to its next animation: revealed cells (1
         // or 3) go to 2, unrevealed open cells (5) to 6, and closed cells (13) to 14.
         for(int i = 0; i < this.cellSprites.length; ++i) {
            if (1 == this.cellSprites[i].animation || 3 == this.cellSprites[i].animation) {
               this.cellSprites[i].setAnimation(2, false);
            }

            if (5 == this.cellSprites[i].animation) {
               this.cellSprites[i].setAnimation(6, false);
            }

            if (13 == this.cellSprites[i].animation) {
               this.cellSprites[i].setAnimation(14, false);
            }

            // The start banner always ends on animation 18.
            this.cellSprites[0].setAnimation(18, false);
         }

         this.cursor = -1;
         break;
      case 3:
         this.waitTicks = 0;
         // Success plays animation 0 of sprites[0]; failure below vibrates and plays animation 3.
         this.sprites[0].setAnimation(0, false);
         break;
      case 4:
         this.canvas.vibrate();
         this.waitTicks = 0;
         this.sprites[0].setAnimation(3, false);
         break;
      case 5:
         this.markEnd();
         break;
      case 7:
         // target is zeroed again before walking, so only cells revealed in state 7 count toward
         // it.
         this.target = 0;
         break;
      default:
         break;
      }

      this.state = newState;
   }

   private void loadLevel(int level) {
      this.scrollOffset = 0;
      this.cursorCol = 1;
      this.cursorRow = 0;
      this.revealedCount = 0;
      this.openCellCount = 0;
      // Rows number lockLevels[level][1] + 2: the start row, that many puzzle rows, and the answer
      // row. Example: [1] = 4 gives 18 cells in six rows.
      this.cells = new int[LevelData.lockLevels[level][1] * 3 + 6][4];
      int row = 3;

      // Fills additions ([2] cells, operands from [5] to [6]), then subtractions ([3] cells, [7]
      // to [8]), then multiplications ([4] cells, [9] to [10]), starting just above the start row.
      // Each loop stops at the array end, and leftover cells stay kind 0 with operand 0, which
      // adds nothing.
      for(int count = 0; count < LevelData.lockLevels[level][2] && this.cells.length > row; ++row, ++count) {
         this.cells[row][2] = 0;
         this.cells[row][0] = 0;
         this.cells[row][1] = this.randomInRange(LevelData.lockLevels[level][5], LevelData.lockLevels[level][6]);
      }

      for(int count = 0; count < LevelData.lockLevels[level][3] && this.cells.length > row; ++row, ++count) {
         this.cells[row][2] = 0;
         this.cells[row][0] = 1;
         this.cells[row][1] = this.randomInRange(LevelData.lockLevels[level][7], LevelData.lockLevels[level][8]);
      }

      for(int count = 0; count < LevelData.lockLevels[level][4] && this.cells.length > row; ++row, ++count) {
         this.cells[row][2] = 0;
         this.cells[row][0] = 2;
         this.cells[row][1] = this.randomInRange(LevelData.lockLevels[level][9], LevelData.lockLevels[level][10]);
      }

      // Every cell starts open; the carving loop below closes some cells in each puzzle row.
      for(int i = 0; i < this.cells.length; ++i) {
         this.cells[i][3] = 1;
      }

      // Carving writes only [3], so kinds and operands keep whatever order shuffleRows leaves.
      this.shuffleRows(this.cells, 3, this.cells.length - 4);
      int firstPick = this.randomBelow(3);
      int currentLane = 1;
      int[][] transitions;
      // Lanes 0, 1 and 2 leave only that column open; lane 3 opens columns 0 and 1, lane 4 opens 1
      // and 2, and lane 5 opens all three. Rows 0, 1 and 2 of transitions list follow-ups sharing
      // an open column with single lanes 1, 0 and 2, so each row connects to the one below. The
      // start row counts as lane 1, so the first puzzle row always has column 1 open.
      int nextLane = (transitions = new int[][]{{1, 3, 4}, {0, 3, 5}, {2, 4, 5}})[0][firstPick];

      // Each lane value decides which columns of the row stay open, carving a connected path upwards
      for(int rowStart = 3; rowStart < this.cells.length - 3; rowStart += 3) {
         // The loop last visits rowStart = cells.length - 6; this flag is set one row earlier and
         // forces that final puzzle row to a single column. Example: 12 cells give rowStart 3 and
         // 6, with the flag set at 3.
         int lastSegment = rowStart == this.cells.length - 9 ? 1 : 0;
         int previousLane = currentLane;
         currentLane = nextLane;
         switch(nextLane) {
         case 0:
            this.cells[rowStart + 1][3] = 0;
            this.cells[rowStart + 2][3] = 0;
            nextLane = transitions[1][this.randomBelow(3)];
            if (lastSegment != 0) {
               nextLane = 0;
            }
            break;
         case 1:
            this.cells[rowStart + 0][3] = 0;
            this.cells[rowStart + 2][3] = 0;
            nextLane = transitions[0][this.randomBelow(3)];
            if (lastSegment != 0) {
               nextLane = 1;
            }
            break;
         case 2:
            this.cells[rowStart + 0][3] = 0;
            this.cells[rowStart + 1][3] = 0;
            nextLane = transitions[2][this.randomBelow(3)];
            if (lastSegment != 0) {
               nextLane = 2;
            }
            break;
         case 3:
            this.cells[rowStart + 2][3] = 0;
            // A two-column row entered from column 0 (previous lane 0) continues up column 1 as
            // lane 1 or 4; otherwise it continues up column 0.
            nextLane = 0 == previousLane ? (0 == this.randomBelow(2) ? 1 : 4) : 0;
            if (lastSegment != 0 && 4 == nextLane) {
               nextLane = 1;
            }
            break;
         case 4:
            this.cells[rowStart + 0][3] = 0;
            // Mirror of lane 3: entered from column 2, it continues up column 1 as lane 1 or 3;
            // otherwise it continues up column 2.
            nextLane = 2 == previousLane ? (0 == this.randomBelow(2) ? 1 : 3) : 2;
            if (lastSegment != 0 && 3 == nextLane) {
               nextLane = 1;
            }
            break;
         case 5:
            // A fully open row is reached only from lane 0 or 2 and continues up the opposite
            // side.
            nextLane = 0 == previousLane ? 2 : 0;
            break;
         default:
            break;
         }
      }

      this.cellSprites = new Sprite[this.cells.length];

      for(int i = 0; i < this.cellSprites.length; ++i) {
         this.cellSprites[i] = this.canvas.createSprite(21, 0);
         // Open cells start on animation 5 and closed ones on 13; setState(1) later advances both.
         if (1 == this.cells[i][3]) {
            this.cellSprites[i].setAnimation(5, false);
            ++this.openCellCount;
         } else {
            this.cellSprites[i].setAnimation(13, false);
         }
      }

      // The start row's slots are reused: 0 and 1 become the start and answer banners, and 2
      // becomes the looping highlight frame.
      this.cellSprites[0].setAnimation(17, false);
      this.cellSprites[1].setAnimation(17, false);
      this.cellSprites[2].setAnimation(11, true);
      this.marker = this.canvas.createSprite(21, 32);
      this.marker.setAnimation(32, true);
      // The start and answer rows are never closed, so removing their six cells leaves the open
      // cells of the puzzle rows.
      this.openCellCount -= 6;
   }


   /**
    * Called from handleInput once the start banner's animation finishes, and acts only on row 0.
    * It steps into row 1 at column 1 when that cell is open and reveals the cell; that cell is
    * always open, because every lane that can follow the start includes column 1.
    */
   private void advanceRow() {
      if (0 == this.cursorRow) {
         int level = this.levelIndex;
         int nextCell = (this.cursorRow + 1) * 3 + this.cursorCol;
         if (this.cursorRow < LevelData.lockLevels[level][1] + 1 && 1 == this.cells[nextCell][3]) {
            ++this.cursorRow;
         }

         this.revealCell(this.cursorRow * 3 + this.cursorCol);
      }
   }

   private void paintBoard(Graphics g) {
      // Cells are clipped to the area above lineY; the clip is widened again before the HUD is
      // drawn.
      g.setClip(0, 0, this.screenWidth, this.lineY);
      int level = this.levelIndex;
      int scroll = this.scrollOffset / 100;
      // Three columns at a 46-pixel pitch with 40-pixel cells span 132 pixels, centred here.
      int left = (this.screenWidth - 132) / 2;
      // Row 0 sits 100 pixels above the bottom and each row is 24 pixels higher; scrolling moves
      // every row down, the same as cursorScreenY.
      int baseY = this.screenHeight - 100 + scroll;

      for(int index = 0; index < this.cells.length; ++index) {
         int cellX = left + index % 3 * 46;
         int cellY = baseY - index / 3 * 24;
         boolean highlighted = this.cursorCol == index % 3 && this.cursorRow == index / 3;
         boolean centerCell = 1 == index % 3 && 1 == index / 3;
         if (0 == index / 3) {
            if (1 == index) {
               this.drawStartSprite(g, highlighted, left, cellY, 132, 20);
            }
         } else if (LevelData.lockLevels[level][1] < index / 3) {
            if (this.cells.length - 2 == index) {
               int labelY = cellY;
               // In answer and result states the banner is pinned 40 pixels above lineY, so it
               // stays visible however far the board has scrolled.
               if (this.isInputPhase()) {
                  labelY = this.lineY - 40;
               }

               this.drawAnswerRow(g, highlighted, left, labelY, 132, 20);
            }
         } else if (1 == this.cells[index][3]) {
            if (1 == this.cells[index][2]) {
               this.drawOpenCell(g, index, highlighted, centerCell, this.cells[index][0], this.cells[index][1], cellX, cellY, 40, 20);
            } else if (this.cursorRow + 1 < index / 3) {
               this.drawPlainCell(g, index, highlighted, 3, cellX, cellY, 40, 20);
            } else {
               this.drawPlainCell(g, index, highlighted, this.cells[index][0], cellX, cellY, 40, 20);
            }
         } else {
            this.drawClosedCell(g, index, highlighted, cellX, cellY, 40, 20);
         }
      }

      this.drawBackground(g, this.screenHeight - 40);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.drawHud(g);
   }

   private boolean isInputPhase() {
      if (1 != this.state && 2 != this.state && 3 != this.state && 4 != this.state) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Runs walking. Left, right and up move only onto open cells and reveal them. The board then
    * scrolls by the level speed until the cursor reaches the bottom band or the answer row, which
    * ends walking.
    */
   private void handleInput() {
      int level = this.levelIndex;
      int cell;
      if (this.isKeyPressed(4098)) {
         cell = this.cursorRow * 3 + (this.cursorCol - 1);
         if (1 == this.cells[cell][3]) {
            --this.cursorCol;
            if (this.cursorCol < 0) {
               this.cursorCol = 0;
            }

            this.revealCell(this.cursorRow * 3 + this.cursorCol);
         }
      }

      if (this.isKeyPressed(16392)) {
         cell = this.cursorRow * 3 + (this.cursorCol + 1);
         if (1 == this.cells[cell][3]) {
            ++this.cursorCol;
            if (3 <= this.cursorCol) {
               this.cursorCol = 2;
            }

            this.revealCell(this.cursorRow * 3 + this.cursorCol);
         }
      }

      if (this.isKeyPressed(1028)) {
         cell = (this.cursorRow + 1) * 3 + this.cursorCol;
         // Writes the target cell, the row, the row limit and the open flag to standard output.
         System.out.println((new StringBuffer()).append("up: ").append(cell).append(", ").append(this.cursorRow).append(", ").append(LevelData.lockLevels[level][1] + 1).append(", ").append(this.cells[cell][3]).toString());
         // Rows go up to lockLevels[level][1] + 1, which is the answer row.
         if (this.cursorRow < LevelData.lockLevels[level][1] + 1 && 1 == this.cells[cell][3]) {
            ++this.cursorRow;
            // If the new row lies within the top 24 pixels, the board jumps down one row: 2400
            // hundredths is 24 pixels.
            if (this.cursorScreenY() < 24) {
               this.scrollOffset += 2400;
            }
         }

         cell = this.cursorRow * 3 + this.cursorCol;
         this.revealCell(cell);
      }

      // On the start and answer rows, the cursor is held at the centre column.
      if (0 == this.cursorRow) {
         this.cursorCol = 1;
      }

      if (LevelData.lockLevels[level][1] < this.cursorRow) {
         this.cursorCol = 1;
      }

      // Scrolling continues while scrollOffset / 100 - 24 * cursorRow stays below 40 and the
      // cursor is not on the last row. After that, a cursor still on the first cell (row 1, column
      // 1) fails, and any other position moves on to answer entry.
      if (this.screenHeight - 40 > this.cursorScreenY() + 20 && this.cursorRow != this.cells.length / 3 - 1) {
         this.scrollOffset += LevelData.lockLevels[level][0];
      } else if (1 == this.cursorRow && 1 == this.cursorCol) {
         this.setState(4);
      } else {
         this.setState(1);
      }

      // The automatic step into row 1 waits for the start banner's animation to finish.
      if (null != this.cellSprites && null != this.cellSprites[0] && this.cellSprites[0].isFinished()) {
         this.advanceRow();
      }

   }

   private void revealCell(int index) {
      // The start row (indices 0 to 2) is never revealed, and each cell applies its effect only
      // once.
      if (2 < index && 0 == this.cells[index][2]) {
         this.cells[index][2] = 1;
         switch(this.cells[index][0]) {
         case 0:
            this.target += this.cells[index][1];
            break;
         case 1:
            // Subtraction applies only above 9; otherwise the cell becomes an addition, which also
            // changes the glyph it shows. Example: target 7 with operand 4 gives 11 and turns the
            // cell into kind 0, while target 12 gives 8.
            if (this.target <= 9) {
               this.cells[index][0] = 0;
               this.target += this.cells[index][1];
            } else {
               this.target -= this.cells[index][1];
            }
            break;
         case 2:
            this.target *= this.cells[index][1];
            break;
         default:
            break;
         }

         // Animation 3 marks a revealed cell; setState(1) later moves it to 2.
         this.cellSprites[index].setAnimation(3, false);
         ++this.revealedCount;
      }

   }

   /**
    * The banner's right edge is placed at the grid's left edge; its label appears in state 7 once
    * the banner animation ends.
    */
   private void drawStartSprite(Graphics g, boolean highlighted, int x, int y, int width, int height) {
      this.cellSprites[0].update();
      this.cellSprites[0].draw(g, x - this.cellSprites[0].getWidth() + 0, y);
      if (7 == this.state && this.cellSprites[0].isFinished()) {
         this.largeFont.drawString(g, GameScreen.getText(851956), x + width / 2 + 0, y + 2, 17);
      }

   }

   /**
    * Drawn 6 pixels higher than the row; once the banner finishes, it shows the label and the
    * typed answer, blank while cursor is -1.
    */
   private void drawAnswerRow(Graphics g, boolean highlighted, int x, int y, int width, int height) {
      y -= 6;
      this.cellSprites[1].update();
      this.cellSprites[1].draw(g, x - this.cellSprites[1].getWidth() + 0, y);
      if (this.cellSprites[1].isFinished()) {
         this.largeFont.drawString(g, (new StringBuffer()).append(GameScreen.getText(851955)).append(": ").append(-1 == this.cursor ? "" : String.valueOf(this.cursor)).toString(), x + width / 2 + 0, y + 2, 17);
      }

   }

   private void drawPlainCell(Graphics g, int index, boolean highlighted, int kind, int x, int y, int width, int height) {
      this.cellSprites[index].update();
      this.cellSprites[index].draw(g, x, y);
   }

   private void drawClosedCell(Graphics g, int index, boolean highlighted, int x, int y, int width, int height) {
      this.cellSprites[index].update();
      this.cellSprites[index].draw(g, x, y);
   }

   /**
    * While walking, the highlighted cell is drawn with the shared frame in slot 2 and the marker,
    * with fontScale 2. Other revealed cells use their own sprite with fontScale 0 and show their
    * glyph and digit only in state 7.
    */
   private void drawOpenCell(Graphics g, int index, boolean highlighted, boolean centerCell, int kind, int value, int x, int y, int width, int height) {
      if (highlighted) {
         if (7 == this.state) {
            this.fontIndex = 0;
            this.fontScale = 2;
            this.cellSprites[2].update();
            this.cellSprites[2].draw(g, x, y);
            this.marker.update();
            this.marker.draw(g, x, y);
            this.drawDigits(g, centerCell, this.kindGlyph(kind), value, x + 13, y + 6);
         } else {
            this.fontIndex = 0;
            this.fontScale = 0;
            this.cellSprites[index].update();
            this.cellSprites[index].draw(g, x, y);
         }
      } else {
         this.fontIndex = 0;
         this.fontScale = 0;
         this.cellSprites[index].update();
         this.cellSprites[index].draw(g, x, y);
         if (7 == this.state) {
            this.drawDigits(g, centerCell, this.kindGlyph(kind), value, x + 13, y + 6);
         }
      }

   }

   /**
    * Kinds 0, 1 and 2 map to glyphs 12, 11 and 13; any other kind gets 10.
    */
   private int kindGlyph(int kind) {
      switch(kind) {
      case 0:
         return 12;
      case 1:
         return 11;
      case 2:
         return 13;
      default:
         return 10;
      }
   }

   /**
    * Operand 0 always shows glyph 12, the glyph for kind 0. The centre cell of row 1 shows only
    * the digit; other cells show the glyph and the digit 10 pixels apart. Only the last decimal
    * digit is drawn, so 25 shows as 5.
    */
   private void drawDigits(Graphics g, boolean centerCell, int glyph, int value, int x, int y) {
      if (0 == value) {
         glyph = 12;
      }

      if (centerCell) {
         this.drawGlyph(g, value % 10, x, y, 20);
      } else {
         this.drawGlyph(g, glyph, x - 5, y, 20);
         this.drawGlyph(g, value % 10, x + 5, y, 20);
      }

   }

   /**
    * Uses the same row formula as paintBoard. Example: screenHeight 320, scrollOffset 4800 and row
    * 2 give 320 - 100 + 48 - 48 = 220.
    */
   private int cursorScreenY() {
      int scroll = this.scrollOffset / 100;
      return this.screenHeight - 100 + scroll - this.cursorRow * 24;
   }

   private boolean isGuessCorrect() {
      if (this.target == this.cursor) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Group 21 is the group that every sprite this class creates comes from.
    */
   public final void dispose() {
      this.cells = null;
      this.cellSprites = null;
      Sprite.release(21);
      Sprite.clearCache();
      super.dispose();
   }

   /**
    * Tiles the background sprite across the full width at y, starting from x = 0.
    */
   private void drawBackground(Graphics g, int y) {
      int tileWidth = this.backgroundTile.getWidth();

      for(int x = 0; x < this.screenWidth; x += tileWidth) {
         this.backgroundTile.draw(g, x, y);
      }

   }
}
