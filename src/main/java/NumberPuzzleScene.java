/*
 * Runs an arithmetic climbing puzzle on a three-column grid of add, subtract and multiply cells
 * that scrolls down while the player steps left, right and up through its visible cells. The first
 * visit to each cell changes the running total held in value. buildPuzzle fills the cells, hides
 * some so that one connected route leads upward, and creates a sprite per cell. When the cursor
 * row meets the line at height - 30, or the top row is reached, states 1 and 2 collect the typed
 * total digit by digit. States 3 and 4 then show the result for about 20 updates before showResult
 * runs and either a new level is built or the scene finishes.
 */
import javax.microedition.lcdui.Graphics;

final public class NumberPuzzleScene extends GameScene
{
        /**
         * In hundredths of a pixel: drawGrid and gridY move the grid down by scrollOffset /
         * 100, so 1900 is one 19-pixel row.
         */
        private int                    scrollOffset;

        /**
         * Column of the cursor, 0 to 2; it is forced to 1 on row 0 and on the final row.
         */
        private int                    cursorColumn;
        private int                    cursorRow;

        /**
         * Indexed row * 3 + column, with row 0 drawn lowest on screen; index 2 ensures each op is
         * applied at most once, and index 3 = 0 turns the cell into a wall the cursor cannot
         * enter.
         */
        private int[][]                cells; // type=0:add,1:subtract,2:multiply / value / applied / visible

        /**
         * Countdown, in updates, for state 2; the entry is judged wrong once it runs out.
         */
        private int                    inputTimeout;
        /**
         * Update counter for how long states 3 and 4 show their result.
         */
        private int                    waitTicks = 0;
        /**
         * Number of cells applied in this level, passed to showResult.
         */
        private int                    appliedCount;
        /**
         * Count of visible inner cells, also passed to showResult.
         */
        private int                    remainingCount;
        
        private Sprite[]               sprites;
        private Sprite                 cursorSprite;
        private Sprite                 gridSprite;
        
        public final void init( SpriteBank bank, Layer back, Layer front, GameCanvas parent, int width, int height )
        {
                super.init( bank, back, front, parent, width, height );

                setBounds( 5, 5 );
                setTiming( 700, 2800 );

                // Only the line sprite is made here; buildPuzzle creates the cell and cursor
                // sprites for each level.
                gridSprite = bank.createSprite( 21, 39 );
                gridSprite.setFrame( 39, false );
                
                setState( 0 );
        }

        // states: 0 new level, 1/2 number entry, 3 right answer, 4 wrong answer, 5 finished, 7 climbing the grid
        public final boolean update()
        {
                switch ( state )
                {
                case 0:
                        // State 0 lasts one update; setState(0) has already built the grid.
                        setState( 7 );
                        break;
                        
                case 1:
                        layer.setKeyMask( -1, 262143 );
                        // This key press clears the entry back to empty (-1).
                        if ( isPressed( 262144 ) )
                        {
                                inputValue = -1;
                        }
                        else
                        {
                                int key = readKey();
                                if ( 0 <= key )
                                {
                                        // -1 means nothing has been typed, so the first digit
                                        // starts from 0. A positive value is shifted one decimal
                                        // place before the digit is added, so a 0 is replaced
                                        // rather than shifted: typing 0 then 5 gives 5, and typing
                                        // 1 then 2 gives 12.
                                        if ( -1 == inputValue )
                                        {
                                                inputValue = 0;
                                        }
                                        if ( 0 < inputValue )
                                        {
                                                inputValue *= 10;
                                        }
                                        inputValue += key;
                                        
                                        // A single digit that already matches ends the entry at
                                        // once; otherwise state 2 waits up to the timeout for more
                                        // digits.
                                        if ( isAnswerMatched() )
                                        {
                                                setState( 3 );
                                        }
                                        else
                                        {
                                                inputTimeout = 15;
                                                setState( 2 );
                                        }
                                }
                        }
                        break;

                case 2:
                        layer.setKeyMask( 262149, 262143 );
                        if ( isPressed( 262144 ) )
                        {
                                inputValue = -1;
                                setState( 1 );
                                break;
                        }

                        // The old value is compared, so starting from 15 the timeout fires on the
                        // 17th update in state 2; a digit pressed in that same update is not
                        // read.
                        if ( inputTimeout -- < 0 )
                        {
                                setState( 4 );
                                break;
                        }
                        
                        int key = readKey();
                        if ( 0 <= key )
                        {
                                if ( 0 < inputValue )
                                {
                                        inputValue *= 10;
                                }
                                inputValue += key;
                                
                                if ( isAnswerMatched() )
                                {
                                        setState( 3 );
                                }
                                else if ( value < inputValue )
                                {
                                        setState( 4 );
                                }
                                layer.setKeyMask( -1, 262143 );
                        }
                        break;

                case 3:
                case 4:
                        // setState(3 or 4) zeroed waitTicks, and the old value is compared, so
                        // the result shows for 21 updates before this branch runs.
                        if ( 20 < waitTicks ++ )
                        {
                                showResult( 3 == state, appliedCount, remainingCount );
                                if ( isDone() )
                                {
                                        setState( 5 );
                                }
                                else
                                {
                                        setState( 0 );
                                }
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
        
        public final void paint( Graphics g )
        {
                // State 0 shows only the HUD; states 1 to 4 and 7 draw the grid, and states 3 and
                // 4 add the result animation centred on screen.
                switch ( state )
                {
                case 7:
                        drawGrid( g );
                        break;

                case 0:
                        drawHud( g );
                        break;

                case 1:
                case 2:
                        drawGrid( g );
                        break;
                        
                case 5:
                        break;

                case 3:
                case 4:
                        drawGrid( g );
                        anims[ 0 ].tick();
                        anims[ 0 ].draw( g, width / 2, height / 2 );
                        break;
                }
        }

        public final void setState( int state )
        {
                switch ( state )
                {
                // A fresh level: buildPuzzle rebuilds the cells and sprites, the running total
                // restarts at 0 and the entry is empty.
                case 0:
                        reset();
                        clear();
                        buildPuzzle( level );
                        value = 0;
                        inputValue = -1;
                        break;
                        
                case 1:
                        // Entering number entry switches each cell sprite to another frame chosen
                        // by its type, and sprites[0] is set to frame 18.
                        for ( int i = 0; i < sprites.length; i ++ )
                        {
                                if ( 1 == sprites[ i ].type || 3 == sprites[ i ].type )
                                {
                                        sprites[ i ].setFrame( 2, false );
                                }
                                if ( 5 == sprites[ i ].type )
                                {
                                        sprites[ i ].setFrame( 6, false );
                                }
                                if ( 13 == sprites[ i ].type )
                                {
                                        sprites[ i ].setFrame( 14, false );
                                }
                                sprites[ 0 ].setFrame( 18, false );
                        }
                        inputValue = -1;
                        break;
                        
                case 3:
                        waitTicks = 0;
                        anims[ 0 ].setFrame( 0, false );
                        break;
                        
                case 4:
                        waitTicks = 0;
                        anims[ 0 ].setFrame( 3, false );
                        break;
                        
                case 5:
                        finish();
                        break;

                case 7:
                        // The total restarts before climbing begins.
                        value = 0;
                        break;
                }
                this.state = state;
        }

        private void buildPuzzle( int level )
        {
                // The scroll and the counts restart, and the cursor starts on row 0 in the middle
                // column.
                scrollOffset = 0;
                appliedCount = 0;
                remainingCount = 0;
                cursorColumn = 1;
                cursorRow = 0;
                
                // set numbers
                cells = new int[ LevelData.numberLevels[ level ][ 1 ] * 3 + 6 ][ 4 ];
                
                // Row 0 is skipped. Add cells come first, with values from numberLevels[level][5]
                // to [6], then subtract and multiply cells; each loop stops at the array end, so
                // counts beyond it are dropped, and cells not reached stay add 0.
                int cellIndex = 3;
                for ( int i = 0; i < LevelData.numberLevels[ level ][ 2 ]; i ++, cellIndex ++ )
                {
                        if ( cells.length <= cellIndex ) break;
                        
                        cells[ cellIndex ][ 2 ] = 0;
                        cells[ cellIndex ][ 0 ] = 0;
                        cells[ cellIndex ][ 1 ] = randomRange( LevelData.numberLevels[ level ][ 5 ], LevelData.numberLevels[ level ][ 6 ] );
                }

                for ( int i = 0; i < LevelData.numberLevels[ level ][ 3 ]; i ++, cellIndex ++ )
                {
                        if ( cells.length <= cellIndex ) break;
                        
                        cells[ cellIndex ][ 2 ] = 0;
                        cells[ cellIndex ][ 0 ] = 1;
                        cells[ cellIndex ][ 1 ] = randomRange( LevelData.numberLevels[ level ][ 7 ], LevelData.numberLevels[ level ][ 8 ] );
                }

                for ( int i = 0; i < LevelData.numberLevels[ level ][ 4 ]; i ++, cellIndex ++ )
                {
                        if ( cells.length <= cellIndex ) break;
                        
                        cells[ cellIndex ][ 2 ] = 0;
                        cells[ cellIndex ][ 0 ] = 2;
                        cells[ cellIndex ][ 1 ] = randomRange( LevelData.numberLevels[ level ][ 9 ], LevelData.numberLevels[ level ][ 10 ] );
                }
                
                // Every cell starts visible; the loop below hides cells only in the inner rows.
                for ( int i = 0; i < cells.length; i ++ )
                {
                        cells[ i ][ 3 ] = 1;
                }
                
                // The shuffle starts at index 3, so row 0 keeps its empty cells.
                shuffle( cells, 3, cells.length - 4 );

                // Row types: 0, 1 and 2 keep only the left, middle or right cell visible; 3 keeps
                // left and middle; 4 keeps middle and right; 5 keeps all three. The first row gets
                // type 1, 3 or 4, each of which includes the middle column where the cursor
                // starts.
                int type = nextRandom( 3 );
                int prevType = 1;
                // Row k of candidates lists the types that contain column k, so a row after a
                // single-cell row always shares that column with it.
                int[][] candidates = { { 1, 3, 4 }, { 0, 3, 5 }, { 2, 4, 5 } };
                type = candidates[ 0 ][ type ];
                // hide cells row by row so that a single path leads upwards
                for ( int i = 3; i < cells.length - 3; i += 3 )
                {
                        // i == cells.length - 9 is the second-last inner row; the type picked
                        // there applies to the last inner row and is forced to a single visible
                        // cell.
                        boolean lastRow = i == cells.length - 9;
                        int old = prevType;
                        prevType = type;
                        switch ( type )
                        {
                        case 0:
                                cells[ i + 1 ][ 3 ] = 0;
                                cells[ i + 2 ][ 3 ] = 0;
                                type = candidates[ 1 ][ nextRandom( 3 ) ];
                                if ( lastRow ) type = 0;
                                break;
                        case 1:
                                cells[ i + 0 ][ 3 ] = 0;
                                cells[ i + 2 ][ 3 ] = 0;
                                type = candidates[ 0 ][ nextRandom( 3 ) ];
                                if ( lastRow ) type = 1;
                                break;
                        case 2:
                                cells[ i + 0 ][ 3 ] = 0;
                                cells[ i + 1 ][ 3 ] = 0;
                                type = candidates[ 2 ][ nextRandom( 3 ) ];
                                if ( lastRow ) type = 2;
                                break;
                        case 3:
                                cells[ i + 2 ][ 3 ] = 0;
                                // For a two-cell row, old tells which column the route arrived in,
                                // and the next row is placed over the other column, so the route
                                // must walk across. For example, after type 1 and then type 3, old
                                // is 1, so the next row is type 0, the left cell.
                                type = ( 0 == old ) ? ( ( 0 == nextRandom( 2 ) ) ? 1 : 4 ) : 0;
                                if ( lastRow && 4 == type ) type = 1;
                                break;
                        case 4:
                                cells[ i + 0 ][ 3 ] = 0;
                                type = ( 2 == old ) ? ( ( 0 == nextRandom( 2 ) ) ? 1 : 3 ) : 2;
                                if ( lastRow && 3 == type ) type = 1;
                                break;
                        case 5:
                                // A full row is crossed end to end: arriving from type 0 continues
                                // with type 2, and any other arrival continues with type 0.
                                type = ( 0 == old ) ? 2 : 0;
                                break;
                        }
                }

                // One sprite per cell from bank 21: visible cells use frame 5 and are counted, and
                // hidden cells use frame 13.
                sprites = new Sprite[ cells.length ];
                for ( int i = 0; i < sprites.length; i ++ )
                {
                        sprites[ i ] = layer.createSprite( 21, 0 );
                        if ( 1 == cells[ i ][ 3 ] )
                        {
                                sprites[ i ].setFrame( 5, false );
                                remainingCount ++;
                        }
                        else
                        {
                                sprites[ i ].setFrame( 13, false );
                        }
                }
                
                // Sprites 0 to 2 are overridden: sprites 0 and 1 back the labels drawn by
                // drawAnswerCell and drawCountCell, and sprite 2 is drawn under the cursor cell.
                sprites[ 0 ].setFrame( 17, false );
                sprites[ 1 ].setFrame( 17, false );
                sprites[ 2 ].setFrame( 11, true );
                
                cursorSprite = layer.createSprite( 21, 32 );
                cursorSprite.setFrame( 32, true );
                
                // The six cells of row 0 and the last row are never hidden, so subtracting them
                // leaves only the visible inner cells counted.
                remainingCount -= 6;
        }

        private void advanceRow()
        {
                // Steps the cursor from row 0 onto row 1 when the cell above is visible, then
                // applies the cell under the cursor; on any other row it does nothing. handleInput
                // calls it once sprites[0] has finished, so the climb starts by itself.
                if ( 0 != cursorRow )
                {
                        return;
                }
                
                int level = this.level;
                int idx = ( cursorRow + 1 ) * 3 + cursorColumn;
                if ( ( cursorRow < ( LevelData.numberLevels[ level ][ 1 ] + 1 ) ) && 1 == cells[ idx ][ 3 ] )
                {
                        cursorRow ++;
                }
                applyCell( cursorRow * 3 + cursorColumn );
        }
        
        private void drawGrid( Graphics g )
        {
                // Drawing is clipped above bottom, so cells scrolled down disappear there; the
                // clip is widened again before the HUD is drawn.
                g.setClip( 0, 0, width, bottom );
                
                int level = this.level;
                int cury = scrollOffset / 100;
                // The 87-pixel-wide grid is centred, and row 0 sits 100 pixels above the screen
                // bottom plus the scroll: width 176 puts the columns at x 44, 75 and 106, and each
                // row is 19 pixels above the one before.
                int basex = ( width - 87 ) / 2, basey = ( height - 87 - 13 ) + cury;
                // draw each stage
                for ( int i = 0; i < cells.length; i ++ )
                {
                        int x = basex + ( i % 3 ) * ( 24 + 7 ), y = basey - ( i / 3 ) * 19;
                        boolean highlighted = ( cursorColumn == ( i % 3 ) ) && ( cursorRow == ( i / 3 ) );
                        // Only cell 4, the middle of row 1, is drawn as the centre cell, which shows
                        // its digit without the sign.
                        boolean centerCell = 1 == ( i % 3 ) && ( 1 == ( i / 3 ) );
                        
                        if ( 0 == ( i / 3 ) )
                        {
                                // answer
                                if ( 1 == i ) drawAnswerCell( g, highlighted, basex, y, 87, 15 );
                        }
                        else if ( LevelData.numberLevels[ level ][ 1 ] < ( i / 3 ) )
                        {
                                // count
                                int sy = y;
                                // During input and result states the entry row is pinned 30 pixels
                                // above bottom instead of scrolling.
                                if ( isInputState() ) sy = bottom - 30;
                                if ( cells.length - 2 == i ) drawCountCell( g, highlighted, basex, sy, 87, 15 );
                        }
                        else
                        {
                                // normal cell
                                if ( 1 == cells[ i ][ 3 ] )
                                {
                                        // Applied cells show their op and value. Cells more than
                                        // one row above the cursor pass type 3, and the rest pass
                                        // their own type, but the 8-argument overload draws only
                                        // the sprite either way. Hidden cells draw a plain sprite.
                                        if ( 1 == cells[ i ][ 2 ] )
                                        {
                                                drawCell( g, i, highlighted, centerCell, cells[ i ][ 0 ], cells[ i ][ 1 ], x, y, 25, 15 );
                                        }
                                        else if ( ( cursorRow + 1 ) < ( i / 3 ) )
                                        {
                                                drawCell( g, i, highlighted, 3, x, y, 25, 15 );
                                        }
                                        else
                                        {
                                                drawCell( g, i, highlighted, cells[ i ][ 0 ], x, y, 25, 15 );
                                        }
                                }
                                else
                                {
                                        drawCell( g, i, highlighted, x, y, 25, 15 );
                                }
                        }
                }
                // This line marks where the climb ends: handleInput stops climbing when the cursor
                // row reaches it.
                drawGridLine( g, height - 30 );

                g.setClip( 0, 0, width, height );
                
                drawHud( g );
        }

        private boolean isInputState()
        {
                // True in the entry and result states, where the count row is pinned.
                if ( 1 == state | 2 == state | 3 == state | 4 == state )
                {
                        return true;
                }
                return false;
        }
        
        private void handleInput()
        {
                int level = this.level;
                if ( isPressed( 4098 ) )
                {
                        // Left and right moves go only onto a visible cell, and each move applies
                        // the new cell.
                        int idx = cursorRow * 3 + ( cursorColumn - 1 );
                        if ( 1 == cells[ idx ][ 3 ] )
                        {
                                cursorColumn --;
                                if ( cursorColumn < 0 )
                                {
                                        cursorColumn = 0;
                                }
                                applyCell( cursorRow * 3 + cursorColumn );
                        }
                }
                if ( isPressed( 16392 ) )
                {
                        int idx = cursorRow * 3 + ( cursorColumn + 1 );
                        if ( 1 == cells[ idx ][ 3 ] )
                        {
                                cursorColumn ++;
                                if ( 3 <= cursorColumn )
                                {
                                        cursorColumn = 3 - 1;
                                }
                                applyCell( cursorRow * 3 + cursorColumn );
                        }
                }
                if ( isPressed( 1028 ) )
                {
                        // Up is allowed only onto a visible cell and only up to the row past the
                        // inner rows. If the cursor row is then within 19 pixels of the top, the
                        // grid jumps down one full row.
                        int idx = ( cursorRow + 1 ) * 3 + cursorColumn;
                        System.out.println( "up: " + idx + ", " + cursorRow + ", " + ( LevelData.numberLevels[ level ][ 1 ] + 1 ) + ", " + cells[ idx ][ 3 ] );
                        if ( ( cursorRow < ( LevelData.numberLevels[ level ][ 1 ] + 1 ) ) && 1 == cells[ idx ][ 3 ] )
                        {
                                cursorRow ++;
                                if ( gridY() < 19 )
                                {
                                        scrollOffset += 1900;
                                }
                        }
                        applyCell( cursorRow * 3 + cursorColumn );
                }
                
                // Row 0 and the rows past the inner rows have a single cell, so the column snaps
                // to the middle.
                if ( 0 == cursorRow )
                {
                        cursorColumn = 1;
                }
                if ( LevelData.numberLevels[ level ][ 1 ] < cursorRow )
                {
                        cursorColumn = 1;
                }
                
                // The climb ends when the bottom edge of the cursor row reaches the line at height
                // - 30, or when the cursor is on the top row. Still being on row 1, column 1 at
                // that point counts as wrong at once; otherwise number entry starts. Until then
                // the grid scrolls down by numberLevels[level][0] / 100 pixels per update.
                if ( ( height - 30 ) <= ( gridY() + 15 ) || ( cursorRow == ( cells.length / 3 - 1 ) ) )
                {
                        setState( ( 1 == cursorRow && 1 == cursorColumn ) ? 4 : 1 );
                }
                else
                {
                        scrollOffset += LevelData.numberLevels[ level ][ 0 ];
                }
                
                // Once sprites[0] has finished, advanceRow lifts the cursor off row 0.
                if ( null != sprites && null != sprites[ 0 ] && sprites[ 0 ].isFinished() )
                {
                        advanceRow();
                }
        }
        
        private void applyCell( int idx )
        {
                // Row 0 (indices 0 to 2) and already applied cells are ignored, so each cell counts
                // at most once.
                // A subtract cell reached while value is 9 or less becomes an add cell for good:
                // with value 7 a subtract-3 cell gives 10, and with value 12 it gives 9.
                if ( 3 > idx || 0 != cells[ idx ][ 2 ] ) return;

                cells[ idx ][ 2 ] = 1;
                switch ( cells[ idx ][ 0 ] )
                {
                case 0:
                        value += cells[ idx ][ 1 ];
                        break;
                case 1:
                        if ( value <= 9 )
                        {
                                cells[ idx ][ 0 ] = 0;
                                value += cells[ idx ][ 1 ];
                        }
                        else
                        {
                                value -= cells[ idx ][ 1 ];
                        }
                        break;
                case 2:
                        value *= cells[ idx ][ 1 ];
                        break;
                }
                // Frame 3 marks the cell as visited.
                sprites[ idx ].setFrame( 3, false );

                appliedCount ++;
        }

        private void drawAnswerCell( Graphics g, boolean cursor, int x, int y, int w, int h )
        {
                // sprites[0] is drawn left of the answer area by its span plus 7 pixels; the label
                // appears only while climbing and after that sprite has finished.
                sprites[ 0 ].tick();
                sprites[ 0 ].draw( g, x - sprites[ 0 ].getSpan() - 7, y );
                
                if ( 7 == state && ( sprites[ 0 ].isFinished() ) )
                {
                        text.drawString( g, Strings.get( 851956 ), x + w / 2 + 0, y + 2, Graphics.HCENTER | Graphics.TOP );
                }
        }

        private void drawCountCell( Graphics g, boolean cursor, int x, int y, int w, int h )
        {
                // The row is raised 6 pixels; the label and the digits typed so far appear once
                // sprites[1] has finished, with nothing after the colon while inputValue is -1.
                y -= 6;
                sprites[ 1 ].tick();
                sprites[ 1 ].draw( g, x - sprites[ 1 ].getSpan() - 7, y );

                if ( ( sprites[ 1 ].isFinished() ) )
                {
                        text.drawString( g, "" + Strings.get( 851955 ) + ": " + ( ( -1 == inputValue ) ? "" : String.valueOf( inputValue ) ), x + w / 2 + 0, y + 2, Graphics.HCENTER | Graphics.TOP );
                }
        }

        private void drawCell( Graphics g, int idx, boolean cursor, int x, int y, int w, int h )
        {
                // Draws the cell's own sprite at x, y.
                sprites[ idx ].tick();
                sprites[ idx ].draw( g, x, y );
        }
        
        private void drawCell( Graphics g, int idx, boolean cursor, int type, int x, int y, int w, int h )
        {
                // type does not affect the image; only the cell's own sprite is drawn, as in the
                // overload above.
                sprites[ idx ].tick();
                sprites[ idx ].draw( g, x, y );
        }

        private void drawCell( Graphics g, int idx, boolean cursor, boolean centerCell, int type, int digit, int x, int y, int w, int h )
        {
                // In the climbing state the cursor cell is drawn with sprites[2] and the cursor
                // sprite instead of its own sprite, then its number; other cells draw their own
                // sprite and, while climbing, their number. Outside state 7 no number is drawn.
                if ( cursor )
                {
                        if ( 7 == state )
                        {
                                offsetX = 0;
                                frameIndex = 2;
                                sprites[ 2 ].tick();
                                sprites[ 2 ].draw( g, x, y );

                                cursorSprite.tick();
                                cursorSprite.draw( g, x, y );

                                drawNumber( g, centerCell, digitSprite( type ), digit, x + 10, y + 4 );
                        }
                        else
                        {
                                offsetX = 0;
                                frameIndex = 0;
                                sprites[ idx ].tick();
                                sprites[ idx ].draw( g, x, y );
                        }
                }
                else
                {
                        offsetX = 0;
                        frameIndex = 0;
                        sprites[ idx ].tick();
                        sprites[ idx ].draw( g, x, y );
                        if ( 7 == state )
                        {
                                drawNumber( g, centerCell, digitSprite( type ), digit, x + 10, y + 4 );
                        }
                }
        }

        private int digitSprite( int type )
        {
                // Maps add, subtract and multiply to indices 12, 11 and 13, which drawNumber
                // passes to drawDigit in place of a digit; any other type gives 10.
                switch ( type )
                {
                case 0: return 12;
                case 1: return 11;
                case 2: return 13;
                }
                return 10;
        }
        
        private void drawNumber( Graphics g, boolean centerCell, int type, int digit, int x, int y )
        {
                // Only the last decimal digit of the value is drawn, so 12 shows as 2. A zero
                // value swaps the sign index for 12. The centre cell shows the digit alone; others
                // put the sign 3 pixels left of x and the digit 3 pixels right of it.
                if ( 0 == digit ) type = 12;

                if ( centerCell )
                {
                        drawDigit( g, digit % 10, x, y, 20 );
                }
                else
                {
                        drawDigit( g, type, x - 3, y, 20 );
                        drawDigit( g, digit % 10, x + 3, y, 20 );
                }
        }

        private int gridY()
        {
                // Uses drawGrid's row position formula: height 208, scrollOffset 0 and cursor
                // row 2 give 108 - 38 = 70.
                int cury = scrollOffset / 100;
                int basey = ( height - 87 - 13 ) + cury;
                return (  basey - cursorRow * 19 );
        }

        private boolean isAnswerMatched()
        {
                // True when the typed entry equals the running total.
                if ( value == inputValue )
                {
                        return true;
                }
                return false;
        }

        public final void dispose()
        {
                cells = null;
                sprites = null;
                // Bank 21 is the bank the cell, cursor and line sprites came from.
                Sprite.releaseBank( 21 );
                Sprite.releaseAll();
                super.dispose();
        }

        private void drawGridLine( Graphics g, int y )
        {
                // Tiles the line sprite across the full width at y, starting from x 0.
                int w = gridSprite.getWidth();
                for ( int x = 0; x < width; x += w )
                {
                        gridSprite.draw( g, x, y );
                }
        }
}
