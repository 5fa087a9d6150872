import javax.microedition.lcdui.Graphics;

/**
 * A lock-free maze round. A random self-avoiding path is carved into an all-closed grid, starting
 * from a border cell. The player must walk every cell of that path exactly once.
 */
public final class MazeScene extends BrainScreen {
   private int[] cellFlags;        // bits 0..3 open, bits 4..7 direction marker, bits 8..11 marked
   private int pickX = 0;          // start cell x
   private int pickY = 0;          // start cell y
   private int cursorX = 0;        // cursor cell x
   private int cursorY = 0;        // cursor cell y
   private Sprite[] sprites;       // cell sprites ( empty, down, up, right, left, cursor, wall ), +7 for the small set
   public int searchSteps = 0;
   
   public final void start( GameHost gameHost, TextRenderer textRenderer, TextRenderer altTextRenderer, GameContext context, int width, int height ) {
      super.start( gameHost, textRenderer, altTextRenderer, context, width, height );
      setCounts( 10, 10 );
      setTimes( 920, 2200 );
      sprites = new Sprite[14];
      for ( int spriteIndex = 0; spriteIndex < 7; spriteIndex++ ) {
         Sprite sprite = gameHost.loadSprite( 28, spriteIndex );
         sprites[spriteIndex] = sprite;
         sprites[spriteIndex].setAnimation( spriteIndex, true );
      }
      setState( 0 );
   }
   
   public final boolean update() {
      switch ( state ) {
         case 0:
            setState( 1 );
            break;
         case 1:
            handleMove();
            if ( isComplete() ) {
               setState( 3 );
               break;
            } else if ( isStuck() ) {
               setState( 4 );
               break;
            }
            break;
         case 3:
         case 4:
            // ticks is post-incremented, so this test first passes when ticks is 21. The result is
            // therefore submitted on the 22nd update after entering state 3 or 4.
            if ( 20 < ticks++ ) {
               // State 3 reports success and state 4 failure. The round then either ends the game
               // (state 5) or returns to state 0, which builds a new maze.
               submitResult( 3 == state );
               if ( isDone() ) {
                  setState( 5 );
                  break;
               }
               setState( 0 );
            }
            break;
         case 5:
            return false;
      }
      return true;
   }
   
   public final void paint( Graphics g ) {
      switch ( state ) {
         case 0:
            return;
         case 1:
            drawGrid( g );
            return;
         case 3:
         case 4:
            drawGrid( g );
            pickLevel[0].animate();
            pickLevel[0].draw( g, width / 2 - 4, super.height / 2 - 4 );
            break;
      }
   }
   
   public final void setState( int newState ) {
      switch ( newState ) {
         case 0:
            resetKeys();
            prepareRound();
            carvePath( index );
            resetKeys();
            break;
         case 1:
            resetKeys();
            break;
         case 3:
            ticks = 0;
            pickLevel[0].setAnimation( 0, false );
            break;
         case 4:
            host.signalFailure();
            ticks = 0;
            pickLevel[0].setAnimation( 3, false );
            break;
         case 5:
            finishGame();
            break;
      }
      state = newState;
   }
   
   /**
    * Picks a random border cell: side 0 is the left column, 1 the right column, 2 the top row, 3
    * the bottom row. A corner can come from two sides. The cursor starts on this cell.
    */
   private void pickRandomCell( int i ) {
      switch ( randomInt( 4 ) ) {
         case 0:
            pickX = 0;
            pickY = randomInt( LevelTables.mazeSizes[i][1] );
            break;
         case 1:
            pickX = LevelTables.mazeSizes[i][0] - 1;
            pickY = randomInt( LevelTables.mazeSizes[i][1] );
            break;
         case 2:
            pickX = randomInt( LevelTables.mazeSizes[i][0] );
            pickY = 0;
            break;
         case 3:
            pickX = randomInt( LevelTables.mazeSizes[i][0] );
            pickY = LevelTables.mazeSizes[i][1] - 1;
            break;
      }
      cursorX = pickX;
      cursorY = pickY;
   }
   
   /**
    * Starts from an all-zero grid: every cell is closed, unmarked and has no direction. Exactly
    * pathLength cells are then opened. The level table must allow a path of that length from some
    * border cell, or the retry loop never ends.
    */
   private void carvePath( int level ) {
      cellFlags = new int[LevelTables.mazeSizes[level][1] * LevelTables.mazeSizes[level][0]];
      int pathLength = LevelTables.mazePathLengths[level];
      MazeScene.MazeNode node;
      do {
         pickRandomCell( level );
      } while ( null == search( pathLength, pickX, pickY ) );
      // The start cell is marked before the path is opened. setOpen only touches bits 0..3, so the
      // mark survives.
      markCell( cursorX, cursorY, cellFlags );
      // This is a new random search from the same start, so it may open a different path than the
      // one that passed the test. It cannot return null, because the search is exhaustive until
      // its first hit. The chain runs from the far end back through next to the start, so the
      // start cell is opened too.
      for ( node = search( pathLength, pickX, pickY ); null != node; node = node.next ) {
         setOpen( node.x, node.y, true, cellFlags );
      }
   }
   
   private void drawGrid( Graphics g ) {
      int gridWidth = LevelTables.mazeSizes[index][0];
      int gridHeight = LevelTables.mazeSizes[index][1];
      int cellWidth = 23;
      int cellHeight = 23;
      int spriteOffset = 0;
      // Only grids wider than 100 cells switch to 10-pixel cells and the second sprite set at
      // index +7.
      if (100 < gridWidth ) {
         cellWidth = 10;
         cellHeight = 10;
         spriteOffset = 7;
      }
      // Centres the grid. For example, a 240-pixel screen with 8 columns of 23 gives (240 - 184) /
      // 2 = 28.
      int offsetX = ( width - cellWidth * gridWidth ) / 2;
      int offsetY = ( super.height - cellHeight * gridHeight ) / 2;
      int cursorScreenX = 0;
      int cursorScreenY = 0;
      int row = 0;
      if (0 < gridHeight) {
         for ( ; row < gridHeight; ++row ) {
            int columnX = offsetX;
            int iteration = 0;
            if (0 < gridWidth) {
               do {
                  int screenX = columnX + cellWidth * iteration;
                  int screenY = offsetY + cellHeight * row;
                  if ( iteration == cursorX && row == cursorY ) {
                       cursorScreenX = screenX;
                       cursorScreenY = screenY;
                  }
                  if ( !isOpen( cellFlags[iteration + row * gridWidth] ) ) {
                     sprites[6 + spriteOffset].animate();
                     sprites[6 + spriteOffset].draw( g, screenX, screenY );
                  } else if ( !isMarked( cellFlags[iteration + row * gridWidth] ) ) {
                     sprites[0 + spriteOffset].animate();
                     sprites[0 + spriteOffset].draw( g, screenX, screenY );
                  } else {
                     // The direction is the way the player left this cell: 1 left, 2 right, 3 up,
                     // 4 down, each mapped to its arrow sprite. The cell under the cursor is
                     // marked but has no direction yet, so it takes the default branch.
                     switch ( getDirection( cellFlags[iteration + row * gridWidth] ) ) {
                        case 1:
                           sprites[4 + spriteOffset].animate();
                           sprites[4 + spriteOffset].draw( g, screenX, screenY );
                           break;
                        case 2:
                           sprites[3 + spriteOffset].animate();
                           sprites[3 + spriteOffset].draw( g, screenX, screenY );
                           break;
                        case 3:
                           sprites[2 + spriteOffset].animate();
                           sprites[2 + spriteOffset].draw( g, screenX, screenY );
                           break;
                        case 4:
                           sprites[1 + spriteOffset].animate();
                           sprites[1 + spriteOffset].draw( g, screenX, screenY );
                           break;
                        default:
                           sprites[6 + spriteOffset].animate();
                           sprites[6 + spriteOffset].draw( g, screenX, screenY );
                           break;
                     }
                  }
               } while ( ++iteration < gridWidth );
            }
         }
      }
      // The cursor is drawn after all cells so it lies on top. If the cursor cell is not in the
      // grid, it is drawn at 0,0.
      sprites[5 + spriteOffset].animate();
      sprites[5 + spriteOffset].draw( g, cursorScreenX, cursorScreenY );
      drawOverlay( g );
   }
   
   /**
    * At most one move happens per update, checked in the order up, down, left, right. A move
    * stamps its direction on the cell being left, then marks the cell entered.
    */
   private void handleMove() {
      if ( isKeyPressed( 1028 ) ) {
         if ( tryMove( cursorX, cursorY, 3, cellFlags ) ) {
            --cursorY;
            markCell( cursorX, cursorY, cellFlags );
         }
      } else if ( isKeyPressed( 65552 ) ) {
         if ( tryMove( cursorX, cursorY, 4, cellFlags ) ) {
            ++cursorY;
            markCell( cursorX, cursorY, cellFlags );
         }
      } else if ( isKeyPressed( 4098 ) ) {
         if ( tryMove( cursorX, cursorY, 1, cellFlags ) ) {
            --cursorX;
            markCell( cursorX, cursorY, cellFlags );
         }
      } else if ( isKeyPressed( 16392 ) && tryMove( cursorX, cursorY, 2, cellFlags ) ) {
         ++cursorX;
         markCell( cursorX, cursorY, cellFlags );
      }
   }
   
   /**
    * Each step marks exactly one new cell, and marked cells cannot be re-entered. The count
    * therefore reaches pathLength only once the whole path has been walked.
    */
   private boolean isComplete() {
      int markedCount = 0;
      int i;
      for ( i = 0; i < cellFlags.length; ++i ) {
         if ( isMarked( cellFlags[i] ) ) {
            ++markedCount;
         }
      }
      int pathLength = LevelTables.mazePathLengths[index];
      if ( pathLength == markedCount ) {
         return true;
      }
      return false;
   }
   
   /**
    * The round fails when no direction passes canMove, that is, when the player reaches a dead end
    * before covering the path.
    */
   private boolean isStuck() {
      if ( !canMove( cursorX, cursorY, 3, cellFlags )
           && !canMove( cursorX, cursorY, 4, cellFlags )
           && !canMove( cursorX, cursorY, 1, cellFlags )
            && !canMove( cursorX, cursorY, 2, cellFlags ) ) {
         return true;
      }
      return false;
   }
   
   /**
    * Marks a cell of the grid.
    * 
    * @param x
    *           Horizontal coordinate of the target cell.
    * @param y
    *           Vertical coordinate of the target cell.
    * @param grid
    *           Bitfield.
    * @return always true.
    */
   private boolean markCell( int x, int y, int[] grid ) {
      int i = LevelTables.mazeSizes[index][0];
      
      // Mutates ---- ---- XXXX 0000 by clearing, and adding bit pattern.
      grid[x + y * i] = grid[x + y * i] & -3841;
      grid[x + y * i] = grid[x + y * i] | 256;
      return true;
   }
   
   /**
    * Checks if the cell is marked, that is written over in its ---- ----
    * XXXX 0000 position.
    * 
    * @param j
    *           Cell flags.
    * @return whether the cell is marked.
    */
   private boolean isMarked( int j ) {
      if ( 0 != ( j & 3840 ) ) {
         return true;
      }
      return false;
   }
   
   /**
    * Checks if the target cell is marked, that is written over in its ---- ----
    * XXXX 0000 position.
    * 
    * @param x
    *           Horizontal coordinate of the target cell.
    * @param y
    *           Vertical coordinate of the target cell.
    * @param grid
    *           Bitfield.
    * @return whether the cell is marked.
    */
   private boolean isCellMarked( int x, int y, int[] grid ) {
      int i = LevelTables.mazeSizes[index][0];
      return isMarked( cellFlags[x + y * i] );
   }
   
   /**
    * Checks if the cell is open, that is if its 0000 ---- position bit
    * is on or off.
    * 
    * @param j
    *           Cell flags.
    * @return whether the cell is open.
    */
   private boolean isOpen( int j ) {
      if ( 0 != ( j & 1 ) ) {
         return true;
      }
      return false;
   }
   
   /**
    * Checks if the target cell is open, that is if its 0000 ---- position bit
    * is on or off.
    * 
    * @param x
    *           Horizontal coordinate of the target cell.
    * @param y
    *           Vertical coordinate of the target cell.
    * @param grid
    *           Bitfield.
    * @return whether the cell is open.
    */
   private boolean isCellOpen( int x, int y, int[] grid ) {
      int i = LevelTables.mazeSizes[index][0];
      return isOpen( cellFlags[x + y * i] );
   }
   
   /**
    * Sets its 0000 ---- position bit as open or close cell.
    * 
    * @param x
    *           Horizontal coordinate of the target cell.
    * @param y
    *           Vertical coordinate of the target cell.
    * @param flag
    *           Whether to open or close the target cell.
    * @param grid
    *           Bitfield.
    */
   private void setOpen( int x, int y, boolean flag, int[] grid ) {
      int i = LevelTables.mazeSizes[index][0];
      // Mutates ---- ---- ---- 0000 by clearing, and adding bit pattern.
      cellFlags[x + y * i] = cellFlags[x + y * i] & -16;
      cellFlags[x + y * i] = cellFlags[x + y * i] | ( flag ? 1 : 0 );
   }
   
   /**
    * Gets the direction marker stored in the 0000 0000 XXXX ---- bits.
    * 
    * @param j
    *           Cell flags.
    * @return the direction ( 0..15 ).
    */
   private int getDirection( int j ) {
      return j >> 4 & 15;
   }
   
   /**
    * Tries to move to the specified direction.
    * 
    * @param x
    *           Horizontal coordinate of the target cell.
    * @param y
    *           Vertical coordinate of the target cell.
    * @param direction
    *           Direction ( 1,2,3,4 = L,R,U,D ).
    * @param grid
    *           Bitfield.
    */
   private boolean tryMove( int x, int y, int direction, int[] grid ) {
      if ( canMove( x, y, direction, grid ) ) {
         int i = LevelTables.mazeSizes[index][0];
         // -241 is ~0xF0. This replaces the direction nibble, which holds the values 1..4.
         grid[x + y * i] = grid[x + y * i] & -241;
         grid[x + y * i] = grid[x + y * i] | direction << 4;
         return true;
      }
      return false;
   }
   
   /**
    * Tests whether the cursor may leave the given cell in the given direction.
    * 
    * @param x
    *           Horizontal coordinate of the target cell.
    * @param y
    *           Vertical coordinate of the target cell.
    * @param direction
    *           Direction ( 1,2,3,4 = L,R,U,D ).
    * @param grid
    *           Bitfield.
    */
   private boolean canMove( int x, int y, int direction, int[] grid ) {
      // The checks run in order. The grid edge comes first, so the neighbour reads below never
      // leave the array. Then this cell's exit is checked, and finally the target must be open and
      // not yet marked.
      int width = LevelTables.mazeSizes[index][0];
      int height = LevelTables.mazeSizes[index][1];
      // Boundary check
      if ( x - 1 < 0 && 1 == direction
           || width == x + 1 && 2 == direction
            || y - 1 < 0 && 3 == direction
             || height == y + 1 && 4 == direction ) {
         return false;
      } else if ( 0 != ( grid[x + y * width] & 240 ) ) {
         return false;
      } else if ( 1 == direction && !isCellOpen( x - 1, y, grid ) ) {
         return false;
      } else if ( 2 == direction && !isCellOpen( x + 1, y, grid ) ) {
         return false;
      } else if ( 3 == direction && !isCellOpen( x, y - 1, grid ) ) {
         return false;
      } else if ( 4 == direction && !isCellOpen( x, y + 1, grid ) ) {
         return false;
      } else if ( 1 == direction && isCellMarked( x - 1, y, grid ) ) {
         return false;
      } else if ( 2 == direction && isCellMarked( x + 1, y, grid ) ) {
         return false;
      } else if ( 3 == direction && isCellMarked( x, y - 1, grid ) ) {
         return false;
      } else if ( 4 == direction && isCellMarked( x, y + 1, grid ) ) {
         return false;
      }
      return true;
   }
   
   public final void release() {
      cellFlags = null;
      sprites = null;
      Sprite.unloadSet( 28 );
      Sprite.releaseCache();
      super.release();
   }
   
   private static class MazeNode {
      MazeNode next;

      int x = 0;
      int y = 0;
      
      MazeNode() { 
      }
   }
   
   private boolean found = false;
   
   private MazeScene.MazeNode result;
   
   // Step offsets of the four neighbouring cells.
   private final int[][] directions;

   /**
    * Searches for a random path of the given length from the given cell.
    * 
    * @param targetLength
    *           Number of cells of the path.
    * @param startX
    *           Horizontal coordinate of the start cell.
    * @param startY
    *           Vertical coordinate of the start cell.
    * @return the last node of the path, or null if none was found.
    */
   private MazeScene.MazeNode search( int targetLength, int startX, int startY ) {
      // found and result are fields shared by the whole recursion. They are reset so a previous
      // search cannot leak its result.
      found = false;
      result = null;
      // The root has no next. It is the start cell and the tail of every chain built from it.
      MazeScene.MazeNode root = new MazeScene.MazeNode() {
         {
             x = startX;
             y = startY;
         }
      };
      MazeScene.this.explore( root, targetLength );
      return result;
   }
   
   /**
    * Depth-first exploration of the game grid in random order.
    * 
    * @param node
    *           Last node of the current path.
    * @param targetLength
    *           Wanted path length.
    */
   private void explore( MazeScene.MazeNode node, int targetLength ) {
      // searchSteps counts every call across all searches and is not reset here.
      searchSteps++;
      // Once a path is found, every pending call returns at once. Until then every self-avoiding
      // path from the start is tried, which is what carvePath relies on.
      if ( found ) {
         return;
      }
      int length = pathLength( node );
      // The path is recorded but neighbours are still tried. Each such child returns on the found
      // check.
      if ( targetLength == length ) {
         result = node;
         found = true;
      }
      // Random neighbour order makes the first path found a random one. The values in order index
      // directions.
      int[] order = { 0, 1, 2, 3 };
      shuffle( order );
      for ( int iteration = 0; iteration < 4; iteration++ ) {
         final int nextX = node.x + directions[order[iteration]][0];
         final int nextY = node.y + directions[order[iteration]][1];
         if ( isFreeCell( node, nextX, nextY ) ) {
            MazeScene.MazeNode child = new MazeScene.MazeNode() {
               {
                   x = nextX;
                   y = nextY;
                   next = node;
               }
            };
            
            MazeScene.this.explore( child, targetLength );
         }
      }
   }
   
   /**
    * Checks that a cell lies inside the grid and is not already on the path.
    * 
    * @param node
    *           Last node of the path.
    * @param x
    *           Horizontal coordinate of the cell.
    * @param y
    *           Vertical coordinate of the cell.
    * @return whether the cell is free.
    */
   private boolean isFreeCell( MazeScene.MazeNode node, int x, int y ) {
      // Cells already on the path are rejected before the bounds test. Each check walks the whole
      // chain, so its cost grows with the path length.
      for ( MazeScene.MazeNode current = node; null != current; current = current.next ) {
         if ( current.x == x && current.y == y ) {
            return false;
         }
      }
      int maxX = LevelTables.mazeSizes[index][0] - 1;
      int maxY = LevelTables.mazeSizes[index][1] - 1;
      if ( x >= 0 && y >= 0 && maxX >= x && maxY >= y ) {
         return true;
      }
      return false;
   }
   
   /**
    * Calculates the length of a node chain.
    * 
    * @param node
    *           Last node of the chain.
    * @return the number of nodes.
    */
   private int pathLength( MazeScene.MazeNode node ) {
      int i = 0;
      for ( MazeScene.MazeNode current = node; null != current; current = current.next ) {
         i++;
      }
      return i;
   }
   
   {
      // Offsets are given as {dx, dy}: down, right, up, left, with y growing downwards as in
      // canMove.
      directions = new int[][] { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
   }
 }
