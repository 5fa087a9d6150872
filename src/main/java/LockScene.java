/*
 * Runs one round type of a number puzzle: a board of operator-and-number nodes scrolls down while
 * the player climbs it row by row, and each node the cursor reaches changes a running total held
 * in the inherited value field. buildLevel builds a rows-of-three grid from
 * LevelTables.lockLevels, enables one path shape per row and loads a sprite per node; handleInput
 * moves the cursor and calls activateNode, and drawBoard renders the grid from the same node and
 * cursor state. The game starts in state 0, then plays the climb in state 7. When the board stops
 * scrolling, it asks in states 1 and 2 for the player's typed answer (held in step), compares it
 * with value, and shows success or failure in states 3 and 4 before the next round or state 5,
 * which ends update.
 */
import javax.microedition.lcdui.Graphics;

public final class LockScene extends BrainScreen {
	/**
	 * Index 3*row+col: row 0 is the start row, rows 1 to lockLevels[index][1] hold the playable
	 * nodes, and the extra last row is the answer row. Type 0 adds, type 1 adds or subtracts, type
	 * 2 multiplies.
	 */
	private int[][] nodes;      // [node] { type, value, activated [0..1], enabled [0..1] }
	private int frames = 0;
   private Sprite[] nodeSprites;
   private Sprite cursorSprite;
   private Sprite tileSprite;
   private int timer;
	/**
	 * Counts nodes actually applied to value; each node adds one at most, because of its activated
	 * flag.
	 */
	private int activations;
	/**
	 * Enabled nodes in the playable rows, counted once in buildLevel and passed to submitScore
	 * with activations.
	 */
	private int remaining;
	/**
	 * Kept in hundredths of a pixel; drawBoard and cursorScreenY divide by 100, so a row step of
	 * 42 px is 4200.
	 */
	private int scrollOffset;
	private int cursorCol;      // [0..2]
	private int cursorRow;      // [0..n] index
	
	/**
	 * Loads the tile strip here because it is shared by all rounds, unlike the node sprites, which
	 * buildLevel reloads for each round.
	 */
	public final void start( GameHost gameHost, TextRenderer textRenderer, TextRenderer altTextRenderer, GameContext context, int width, int height ) {
		super.start( gameHost, textRenderer, altTextRenderer, context, width, height );
		setCounts( 5, 5 );
		setTimes( 700, 2800 );
		tileSprite = gameHost.loadSprite( 21, 39 );
		tileSprite.setAnimation( 39, false );
		setState( 0 );
	}
	
	/**
	 * Returns false only in state 5, which ends the scene; every other state keeps it running.
	 */
	public final boolean update() {
		switch ( state ) {
			case 0:
				setState( 7 );
				break;
			case 1:
				host.setActiveKeys( -1, 262143 );
				// Clears the typed answer, so drawAnswerRow shows an empty field.
				if ( isKeyPressed( 262144 ) ) {
					step = -1;
					break;
				} else {
					int input = readDigit();
					if ( 0 <= input ) {
						// Digits build the answer in decimal: from -1 the first digit becomes the
						// value, a zero never gets multiplied, so pressing 0 then 3 gives 3, and
						// pressing 4 then 2 gives 42.
						if ( -1 == step ) {
							step = 0;
						}
						if ( 0 < step ) {
							step *= 10;
						}
						step += input;
						if ( isTargetReached() ) {
							setState( 3 );
							break;
						} else {
							timer = 15;
							setState( 2 );
						}
					}
				}
				break;
			case 2:
				host.setActiveKeys( 262149, 262143 );
				if ( isKeyPressed( 262144 ) ) {
					step = -1;
					setState( 1 );
					break;
				} else {
					// The timer is set only on entering from state 1, so further digits do not
					// extend it. It runs out on the 17th update, when it passes below zero, and a
					// digit pressed in that update is not read.
					if ( timer-- < 0 ) {
						setState( 4 );
						break;
					}
					int input = readDigit();
					if ( 0 <= input ) {
						if ( 0 < step ) {
							step *= 10;
						}
						step += input;
						if ( isTargetReached() ) {
							setState( 3 );
						} else if ( value < step ) {
							setState( 4 );
						}
						host.setActiveKeys( -1, 262143 );
					}
				}
				break;
			case 3:
			case 4:
				// frames++ is tested before it increments, so the result shows for 22 updates
				// (frames 0 to 21) before submitting.
				if ( 20 < frames++ ) {
					submitScore( 3 == state, activations, remaining );
					if ( isDone() ) {
						setState( 5 );
						break;
					}
					setState( 0 );
				}
				break;
			case 5:
				return false;
			case 7:
				handleInput();
				break;
		}
      return true;
   }
	
	public final void paint( Graphics g ) {
		switch ( state ) {
			case 0:
				drawOverlay( g );
				return;
			case 1:
			case 2:
				drawBoard( g );
				return;
			case 3:
			case 4:
				drawBoard( g );
				pickLevel[0].animate();
            pickLevel[0].draw( g, width / 2, super.height / 2 );
            return;
			case 5:
				return;
			case 7:
				drawBoard( g );
				break;
		}
	}
	
	public final void setState( int i ) {
		switch ( i ) {
			case 0:
				resetKeys();
				prepareRound();
				buildLevel( index );
				value = 0;
				step = -1;
				break;
			case 1:
				// Moves each node sprite from its climb animation to the one used while answering:
				// 1 or 3 becomes 2, 5 becomes 6, and 13 becomes 14. The start sprite takes
				// animation 18.
				for ( int spriteIndex = 0; spriteIndex < nodeSprites.length; spriteIndex++ ) {
					if ( 1 == nodeSprites[spriteIndex].animation || 3 == nodeSprites[spriteIndex].animation ) {
						nodeSprites[spriteIndex].setAnimation( 2, false );
					}
					if ( 5 == nodeSprites[spriteIndex].animation ) {
						nodeSprites[spriteIndex].setAnimation( 6, false );
					}
					if ( 13 == nodeSprites[spriteIndex].animation ) {
						nodeSprites[spriteIndex].setAnimation( 14, false );
					}
					nodeSprites[0].setAnimation( 18, false );
				}
				step = -1;
				break;
			case 3:
				frames = 0;
				pickLevel[0].setAnimation( 0, false );
				break;
			case 4:
				host.signalFailure();
				frames = 0;
				pickLevel[0].setAnimation( 3, false );
				break;
			case 5:
				finishGame();
				break;
			case 7:
				value = 0;
				break;
		}
		state = i;
	}
	
   /**
    * Resets the cursor to the middle of the start row and the counters to zero, then builds a new
    * grid for level i. The scene calls it only from setState(0), before the climb.
    */
   private void buildLevel( int i ) {
      scrollOffset = 0;
      cursorCol = 1;
      cursorRow = 0;
      activations = 0;
      remaining = 0;
      // Makes lockLevels[i][1] playable rows plus the start and answer rows, three nodes each.
      // With a value of 4, it makes 18 nodes in six rows.
      nodes = new int[LevelTables.lockLevels[i][1] * 3 + 6][4];
      int j = 3;
      int iteration = 0;
      // Fills the slots from index 3 in order with the type 0, then type 1, then type 2 counts
      // from columns 2 to 4, with values drawn from the ranges in columns 5 to 10. Each loop also
      // stops when the array is full, and unfilled slots stay type 0 with value 0.
      while ( iteration < LevelTables.lockLevels[i][2] && nodes.length > j ) {
         nodes[j][2] = 0;
         nodes[j][0] = 0;
         nodes[j][1] = randomRange( LevelTables.lockLevels[i][5], LevelTables.lockLevels[i][6] );
         ++j;
         ++iteration;
      }
      iteration = 0;
      while ( iteration < LevelTables.lockLevels[i][3] && nodes.length > j ) {
         nodes[j][2] = 0;
         nodes[j][0] = 1;
         nodes[j][1] = randomRange( LevelTables.lockLevels[i][7], LevelTables.lockLevels[i][8] );
         ++j;
         ++iteration;
      }
      iteration = 0;
      while ( iteration < LevelTables.lockLevels[i][4] && nodes.length > j ) {
         nodes[j][2] = 0;
         nodes[j][0] = 2;
         nodes[j][1] = randomRange( LevelTables.lockLevels[i][9], LevelTables.lockLevels[i][10] );
         ++j;
         ++iteration;
      }
      for ( iteration = 0; iteration < nodes.length; iteration++ ) {  // enable all nodes
         nodes[iteration][3] = 1;
      }
      shuffleRows( nodes, 3, nodes.length - 4 );   // shuffles nodes
      // Chooses which columns stay enabled in each playable row. Pattern 0 keeps only col 0, 1
      // only col 1 and 2 only col 2; 3 keeps cols 0 and 1, 4 keeps cols 1 and 2, and 5 keeps all
      // three. The transition rows and the rules for cases 3 to 5 make each row share at least one
      // enabled column with the row below. Row 1 always draws from {1,3,4}, so the middle node
      // above the start is enabled.
      int nextPattern = randomInt( 3 );
      int pattern = 1;
      int reserved = 0;
      int[][] transitions = { { 1, 3, 4 },
                      { 0, 3, 5 },
                      { 2, 4, 5 } };
      nextPattern = transitions[0][nextPattern];
      for ( iteration = 3; iteration < nodes.length - 3; iteration += 3 ) {
         // True for the second-to-last playable row, where the next pattern is chosen for the
         // final playable row. The overrides there force a single-column pattern, so with two or
         // more playable rows, the top row has one enabled node.
         boolean lastRow = iteration == nodes.length - 9;
         int previousPattern = pattern;
         pattern = nextPattern;
         switch ( nextPattern ) {
            case 0:
               nodes[iteration + 1][3] = 0;
               nodes[iteration + 2][3] = 0;
               nextPattern = transitions[1][randomInt( 3 )];
               if ( lastRow ) {
                  nextPattern = 0;
               }
               break;
            case 1:
               nodes[iteration + 0][3] = 0;
               nodes[iteration + 2][3] = 0;
               nextPattern = transitions[0][randomInt( 3 )];
               if ( lastRow ) {
                  nextPattern = 1;
               }
               break;
            case 2:
               nodes[iteration + 0][3] = 0;
               nodes[iteration + 1][3] = 0;
               nextPattern = transitions[2][randomInt( 3 )];
               if ( lastRow ) {
                  nextPattern = 2;
               }
               break;
            case 3:
               nodes[iteration + 2][3] = 0;
               nextPattern = 0 == previousPattern ? 0 == randomInt( 2 ) ? 1 : 4 : 0;
               if ( lastRow && 4 == nextPattern ) {
                  nextPattern = 1;
               }
               break;
            case 4:
               nodes[iteration + 0][3] = 0;
               nextPattern = 2 == previousPattern ? 0 == randomInt( 2 ) ? 1 : 3 : 2;
               if ( lastRow && 3 == nextPattern ) {
                  nextPattern = 1;
               }
               break;
            case 5:
               nextPattern = 0 == previousPattern ? 2 : 0;
               break;
         }
      }
      // Enabled nodes start on animation 5 and disabled ones on 13. After that, slots 0, 1 and 2
      // are used as the start-row, answer-row and looping highlight sprites.
      nodeSprites = new Sprite[nodes.length];
      for ( iteration = 0; iteration < nodeSprites.length; iteration++ ) {
         nodeSprites[iteration] = host.loadSprite( 21, 0 );
         if ( 1 == nodes[iteration][3] ) {
            nodeSprites[iteration].setAnimation( 5, false );
            ++remaining;
         } else {
            nodeSprites[iteration].setAnimation( 13, false );
         }
      }
      nodeSprites[0].setAnimation( 17, false );
      nodeSprites[1].setAnimation( 17, false );
      nodeSprites[2].setAnimation( 11, true );
      cursorSprite = host.loadSprite( 21, 32 );
      cursorSprite.setAnimation( 32, true );
      // The six start and answer row nodes are never disabled, so taking them off leaves only the
      // playable enabled nodes.
      remaining -= 6;
   }
   
   /**
    * Works only from the start row. It lifts the cursor onto row 1 if the node above is enabled,
    * then activates the node under the cursor.
    */
   private void advanceRow() {
      if ( 0 != cursorRow ) {
         return;
      }
      int index = super.index;
      int i = ( cursorRow + 1 ) * 3 + cursorCol;
      if ( cursorRow < LevelTables.lockLevels[index][1] + 1 && 1 == nodes[i][3] ) {
         ++cursorRow;
      }
      activateNode( cursorRow * 3 + cursorCol );
   }
   
   /**
    * Draws the rows upward from the bottom of the board, 70 px apart across and 42 px apart
    * vertically. It clips to bottomY, so scrolled rows do not cover the area below.
    */
   private void drawBoard( Graphics g ) {
      g.setClip( 0, 0, width, bottomY );
      int index = super.index;
      int scroll = scrollOffset / 100;
      int startX = ( width - 200 ) / 2;
      int startY = super.height - 100 + scroll;
      for ( int iteration = 0; iteration < nodes.length; iteration++ ) {
         int x = startX + iteration % 3 * 70;
         int y = startY - iteration / 3 * 42;
         boolean selected = cursorCol == iteration % 3 && cursorRow == iteration / 3;
         boolean center = 1 == iteration % 3 && 1 == iteration / 3;
         if ( 0 == iteration / 3 ) {   // row 0
            if ( 1 == iteration ) {    // row 0, col 1
               drawStartRow( g, selected, startX, y, 200, 30 );
            }
         } else if ( LevelTables.lockLevels[index][1] < iteration / 3 ) {   // rows past the last node row
            if ( nodes.length - 2 == iteration ) {
               int yy = y;
               // While answering or showing the result, the answer field stays at a fixed height,
               // so it is visible wherever the board has scrolled.
               if ( isInputPhase() ) {
                  yy = bottomY - 60;
               }
               drawAnswerRow( g, selected, startX, yy, 200, 30 );
            }
         } else if ( 1 == nodes[iteration][3] ) {
            if ( 1 == nodes[iteration][2] ) {
               drawActiveNode( g, iteration, selected, center, nodes[iteration][0], nodes[iteration][1], x, y, 60, 30 );
            } else if ( cursorRow + 1 < iteration / 3 ) {
               drawPendingNode( g, iteration, selected, 3, x, y, 60, 30 );
            } else {
               drawPendingNode( g, iteration, selected, nodes[iteration][0], x, y, 60, 30 );
            }
         } else {
            drawClosedNode( g, iteration, selected, x, y, 60, 30 );
         }
      }
      drawTiles( g, super.height - 50 );
      g.setClip( 0, 0, width, super.height );
      drawOverlay( g );
   }
   
   private boolean isInputPhase() {
      if ( 1 == state
           || 2 == state
            || 3 == state
             || 4 == state ) {
         return true;
      }
      return false;
   }
   
   /**
    * Reads left, right and up in that order; a move needs the target node to be enabled, and each
    * move activates the node it lands on. It then scrolls the board, or ends the climb.
    */
   private void handleInput() {
      int index = super.index;
      if ( isKeyPressed( 4098 ) ) {
         int i = cursorRow * 3 + ( cursorCol - 1 );
         if ( 1 == nodes[i][3] ) {
            --cursorCol;
            if ( cursorCol < 0 ) {
               cursorCol = 0;
            }
            activateNode( cursorRow * 3 + cursorCol );
         }
      }
      if ( isKeyPressed( 16392 ) ) {
         int i = cursorRow * 3 + ( cursorCol + 1 );
         if ( 1 == nodes[i][3] ) {
            ++cursorCol;
            if ( 3 <= cursorCol ) {
               cursorCol = 2;
            }
            activateNode( cursorRow * 3 + cursorCol );
         }
      }
      if ( isKeyPressed( 1028 ) ) {
         int i = ( cursorRow + 1 ) * 3 + cursorCol;
         System.out.println( new StringBuffer().append( "up: " ).append( i ).append( ", " ).append( cursorRow ).append( ", " ).append( LevelTables.lockLevels[index][1] + 1 ).append( ", " ).append( nodes[i][3] ).toString() );
         // Up may go one row past the last playable row, into the answer row. When the cursor
         // would come within 42 px of the top, the view shifts down by exactly one row.
         if ( cursorRow < LevelTables.lockLevels[index][1] + 1 && 1 == nodes[i][3] ) {
            ++cursorRow;
            if ( cursorScreenY() < 42 ) {
               scrollOffset += 4200;
            }
         }
         activateNode( cursorRow * 3 + cursorCol );
      }
      // The start and answer rows have one logical position, so the cursor is kept in the middle
      // column there.
      if ( 0 == cursorRow ) {
         cursorCol = 1;
      }
      if ( LevelTables.lockLevels[index][1] < cursorRow ) {
         cursorCol = 1;
      }
      // The board sinks by lockLevels[index][0] hundredths per update until the cursor's node
      // reaches the tile band or the cursor enters the answer row. At row 1 with height 320,
      // cursorScreenY is 178 plus the scroll, so it stops once the scroll reaches 62 px. Being
      // caught still on the first middle node fails the round; any other stop asks for the answer.
      if ( super.height - 50 > cursorScreenY() + 30 && cursorRow != nodes.length / 3 - 1 ) { // keep scrolling the board down
         scrollOffset += LevelTables.lockLevels[index][0];
      } else if ( 1 == cursorRow && 1 == cursorCol ) {
         setState( 4 );
      } else {
         setState( 1 );
      }
      if ( null != nodeSprites && null != nodeSprites[0] && nodeSprites[0].isAnimationDone() ) {
         advanceRow();
      }
   }
   
   private void activateNode( int i ) {
      // Indices 0 to 2, the start row, never change the value. Each node counts only once,
      // guarded by its activated flag.
      if ( 2 < i ) {
         if ( 0 == nodes[i][2] ) {
            nodes[i][2] = 1;
            // A type 1 node adds while the total is 9 or less and then turns into a type 0 node.
            // With value 8 and node value 5, the result is 13. With value 12, the node subtracts,
            // giving 7.
            switch ( nodes[i][0] ) {
               case 0:
                  value += nodes[i][1];
                  break;
               case 1:
                  if ( value <= 9 ) {
                     nodes[i][0] = 0;
                     value += nodes[i][1];
                  } else {
                     value -= nodes[i][1];
                  }
                  break;
               case 2:
                  value *= nodes[i][1];
                  break;
            }
            nodeSprites[i].setAnimation( 3, false );
            ++activations;
         }
      }
   }
   
   private void drawStartRow( Graphics g, boolean selected, int x, int y, int width, int height ) {
      nodeSprites[0].animate();
      nodeSprites[0].draw( g, x - nodeSprites[0].getAnchorX() + 0, y );
      if ( 7 == state && nodeSprites[0].isAnimationDone() ) {
         super.levelData.drawString( g, Texts.getText( 851956 ), x + width / 2 + 0, y + 9, 17 );
      }
   }
   
   private void drawAnswerRow( Graphics g, boolean selected, int x, int y, int width, int height ) {
      y -= 6;
      nodeSprites[1].animate();
      nodeSprites[1].draw( g, x - nodeSprites[1].getAnchorX() + 0, y );
      if ( nodeSprites[1].isAnimationDone() ) {
         super.levelData.drawString( g, new StringBuffer().append( Texts.getText( 851955 ) ).append( ": " ).append( -1 == step ? "" : String.valueOf( step ) ).toString(), x + width / 2 + 0, y + 9, 17 );
      }
   }
   
   private void drawClosedNode( Graphics g, int i, boolean selected, int x, int y, int width, int height ) {
      nodeSprites[i].animate();
      nodeSprites[i].draw( g, x, y );
   }
   
   private void drawPendingNode( Graphics g, int i, boolean selected, int type, int x, int y, int width, int height ) {
      nodeSprites[i].animate();
      nodeSprites[i].draw( g, x, y );
   }
   
   /**
    * Numbers are drawn only during the climb (state 7), and the selected node then gets the
    * highlight and cursor sprites under its number. In other states, every node draws just its own
    * sprite.
    */
   private void drawActiveNode( Graphics g, int i, boolean selected, boolean center, int nodeMember, int nodeValue, int x, int y, int width, int height ) {
      if ( selected ) {
         if ( 7 == state ) {
            highlightOffset = 0;
            highlightMode = 2;
            nodeSprites[2].animate();
            nodeSprites[2].draw( g, x, y );
            cursorSprite.animate();
            cursorSprite.draw( g, x, y );
            drawNumber( g, center, spriteIndexFor( nodeMember ), nodeValue, x + 16, y + 6 );
         } else {
            highlightOffset = 0;
            highlightMode = 0;
            nodeSprites[i].animate();
            nodeSprites[i].draw( g, x, y );
         }
      } else {
         highlightOffset = 0;
         highlightMode = 0;
         nodeSprites[i].animate();
         nodeSprites[i].draw( g, x, y );
         if ( 7 == state ) {
            drawNumber( g, center, spriteIndexFor( nodeMember ), nodeValue, x + 16, y + 6 );
         }
      }
   }
   
   private int spriteIndexFor( int i ) {
      switch ( i ) {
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
    * Draws only the units digit, number % 10. A zero number always shows glyph 12, and the middle
    * node of row 1 shows only the digit, without the operator glyph.
    */
   private void drawNumber( Graphics g, boolean center, int glyph, int number, int x, int y ) {
      if ( 0 == number ) {
         glyph = 12;
      }
      if ( center ) {
         drawGlyph( g, number % 10, x, y, 20 );
      } else {
         drawGlyph( g, glyph, x - 6, y, 20 );
         drawGlyph( g, number % 10, x + 6, y, 20 );
      }
   }
   
   /**
    * Uses the same formula as the row positions in drawBoard, so the scroll and stop checks in
    * handleInput match what is drawn.
    */
   private int cursorScreenY() {
      int scroll = scrollOffset / 100;
      int h = super.height - 100 + scroll;
      return h - cursorRow * 42;
   }
   
   private boolean isTargetReached() {
      if ( value == step ) {
         return true;
      }
      return false;
   }
   
   /**
    * Drops the per-round arrays and unloads sprite set 21 before the base class releases its own
    * resources.
    */
   public final void release() {
      nodes = null;
      nodeSprites = null;
      Sprite.unloadSet( 21 );
      Sprite.releaseCache();
      super.release();
   }
   
   /**
    * Repeats the tile from x 0 across the full width, one tile width at a time.
    */
   private void drawTiles( Graphics g, int y ) {
      int tileWidth = tileSprite.getWidth();
      for ( int x = 0; x < width; x += tileWidth ) {
         tileSprite.draw( g, x, y );
      }
   }
}
