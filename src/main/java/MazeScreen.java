import javax.microedition.lcdui.Graphics;

/**
 * =============================================================================
 * 
 * Game screen with a randomly generated path.
 * The player starts on the first cell of the path and has to visit every
 * path cell by moving from cell to cell.
 *
 * ============================================================================= 
 */
public final class MazeScreen
	extends GameScreenBase
{
// Hidden ==========================================================================================

    /** states */
    private static final int STATE_INTRO      = 0; // new level is generated
    private static final int STATE_NORMAL     = 1; // player moves
    private static final int STATE_WIN        = 3; // player won
    private static final int STATE_LOSE      = 4; // player failed
    private static final int STATE_ENDSCREEN  = 5; // screen is finished

    /** paint values */
    private static final int SIZE_X                       = 18;
    private static final int SIZE_Y                       = 18;
    private static final int SIZE_X_SMALL                 = 10;
    private static final int SIZE_Y_SMALL                 = 10;
    private static final int THRESHOLD_SMALL_SIZE         = 100;
    private static final int DELAY_LEVELCLEAR_DONE        = 920;
    private static final int REPETITION_TIME_LEVELCLEAR   = 2200;
    private static final int INDEX_SPRITE_CURSOR          = 5;   /** index in the sprite array for the cursor */
    private static final int INDEX_SPRITE_DOTMATRIX       = 0;   /** result sprite of the base screen */
    private static final int INDEX_SPRITE_GRID_FOUND_ALL  = 0;   /** result animation for a won level */
    private static final int INDEX_SPRITE_GRID_FOUND_NONE = 3;   /** result animation for a lost level */

    /** path bit values */
    private static final int BIT_VISITED  = (1<<8);
    private static final int BIT_PATH     = (1<<0);

    /** masks of the cell nibbles */
    private static final int PATH_MASK = 0x00f;
    private static final int DIRECTION_MASK = 0x0f0;
    private static final int VISITED_MASK = 0xf00;

    /** position in array */
    private static final int LEFT  = 1;
    private static final int RIGHT = 2;
    private static final int UP    = 3;
    private static final int DOWN  = 4;

    /** search */
    private int startCellX         = 0;
    private int startCellY         = 0;
    private int[] cells            = null;
    private int cursorX            = 0;
    private int cursorY            = 0;

    /** sprites */
    private Sprite[]    cellSprites = null;

    /**
     * Only ever increased by searchFrom. It is never reset.
     */
    public int searchSteps = 0; // how many search steps were done to find a valid maze


// Class ===========================================================================================

// Public ----------------------------------------------------------------------------------------

    /** standard methods */
    public final void initialize(SpriteLoader loader, Layer largeFont, Layer smallFont, SoundPlayer sounds, int width, int height){
        super.initialize(loader, largeFont, smallFont, sounds, width, height);

        setLimits(10, 10);
        setTimeLimits(DELAY_LEVELCLEAR_DONE, REPETITION_TIME_LEVELCLEAR);

        /** init sprites */
        cellSprites = new Sprite[14]; // the second half is used for the small cell size
        for (int i=0; i<7; i++){
            cellSprites[i] = loader.createSprite(28, i);
            cellSprites[i].setAnimation(i, true);
        }

        setState(STATE_INTRO);
    }

    public final boolean tick(){
        switch(state){
            case STATE_INTRO:
                setState(STATE_NORMAL);
                break;
            case STATE_NORMAL:
                movePlayer();
                if (isSolved()){
                    setState(STATE_WIN);
                }
                else if (isStuck()){
                    setState(STATE_LOSE);
                }
                break;

            case STATE_WIN:
            case STATE_LOSE:
                // After the result, about 21 ticks pass before moving to the next level or to the
                // end screen.
                if (20 < tick++){
                    advance(STATE_WIN==state);
                    // Going back to STATE_INTRO builds a new board through setState.
                    if (isComplete()) setState(STATE_ENDSCREEN); else setState(STATE_INTRO);
                }
                break;

            case STATE_ENDSCREEN:
                return false;
        }
        return true;
    }

    public final void paint(Graphics g){
        switch (state){
            case STATE_INTRO:
                break;

            case STATE_NORMAL:
                drawBoard(g);
                break;

            case STATE_WIN:
            case STATE_LOSE:
                drawBoard(g);
                sprites[INDEX_SPRITE_DOTMATRIX].update();
                sprites[INDEX_SPRITE_DOTMATRIX].draw(g, screenWidth/2+0, screenHeight/2+0);
                break;

            case STATE_ENDSCREEN:
                break;
        }
    }

// Protected -------------------------------------------------------------------------------------

    public final void setState(int newState){
        switch(newState){
            case STATE_INTRO:
                clearKeys();
                resetTimer();
                // Builds the board for levelIndex. Everything that reads the board
                // uses this same index for its sizes.
                carvePath(levelIndex);
                clearKeys();
                break;

            case STATE_NORMAL:
                clearKeys();
                break;

            case STATE_WIN:
                tick = 0;
                sprites[INDEX_SPRITE_DOTMATRIX].setAnimation(INDEX_SPRITE_GRID_FOUND_ALL,  false);
                break;

            case STATE_LOSE:
                canvas.vibrate();
                tick = 0;
                sprites[INDEX_SPRITE_DOTMATRIX].setAnimation(INDEX_SPRITE_GRID_FOUND_NONE, false);
                break;

            case STATE_ENDSCREEN:
                markEnd();
                break;
        }
        state = newState;
    }

// Private ---------------------------------------------------------------------------------------

    private void pickStartCell(int i){
        switch(randomBelow(4)){
            case 0: startCellX = 0;                                      startCellY = randomBelow(LevelData.gridSizes[i][1]);   break;
            case 1: startCellX = LevelData.gridSizes[i][0]-1;                startCellY = randomBelow(LevelData.gridSizes[i][1]);   break;
            case 2: startCellX = randomBelow(LevelData.gridSizes[i][0]);     startCellY = 0;                                    break;
            case 3: startCellX = randomBelow(LevelData.gridSizes[i][0]);     startCellY = LevelData.gridSizes[i][1]-1;              break;
        }
        cursorX = startCellX;
        cursorY = startCellY;
    }

    /**
     * Builds a new board for the given level. Cells are stored row by row at index x + y*width.
     * Low nibble: path bit. Next nibble: direction of the move that left the cell. Third nibble:
     * visited flag.
     */
    private void carvePath(int level){
        cells = new int[LevelData.gridSizes[level][1] * LevelData.gridSizes[level][0]];
        int pathLength = LevelData.mazePathLengths[level];

        /** find valid maze, settings are: max/start-x/start-y */
        Node solution = null;
        // Retries with new random start cells until some path of the wanted length exists. If the
        // board has fewer cells than pathLength, this loop never ends.
        do{
            pickStartCell(level); // get random location
            solution = search(
                    pathLength, startCellX, startCellY);
        }
        while (null == solution);

        /** a path of the wanted length exists from the start cell (cursorX,cursorY) */
        markVisited(cursorX, cursorY, cells); // mark start-field visited
        // Searches again from the same start. Because of the shuffle this can give a different
        // path than the one just found, but one of the wanted length exists, so it should succeed.
        solution = search(
                pathLength, startCellX, startCellY);
        while (null != solution){
            // Only the path bit is set here. The visited and direction nibbles stay zero apart
            // from the start cell marked above.
            setPathAt(solution.x, solution.y, true, cells); // activate dot
            solution = solution.next;
        }
    }

    private void drawBoard(Graphics g){
        final int numberOfColumns = LevelData.gridSizes[levelIndex][0]; // columns
        final int numberOfRows    = LevelData.gridSizes[levelIndex][1]; // rows

        // use the small cell size for boards with many columns
        int cellWidth = SIZE_X;
        int cellHeight = SIZE_Y;
        int gridOffset = 0; // no offset
        // The threshold is compared to the column count. With numberOfColumns at or below 100, the
        // large 18-pixel cells are used.
        if (THRESHOLD_SMALL_SIZE < numberOfColumns){
            cellWidth = SIZE_X_SMALL;
            cellHeight = SIZE_Y_SMALL;
            gridOffset = 7; // cellSprites[] offset for the small cell size
        }

        // calculate centered position on screen
        final int drawStartX = (screenWidth - cellWidth * numberOfColumns) / 2; // x1
        final int drawStartY = (screenHeight - cellHeight * numberOfRows) / 2; // y1

        // prepare cursor position
        int cX = 0;
        int cY = 0;

        // draw all cells
        for (int iY=0; iY<numberOfRows; iY++){
            for (int iX=0; iX<numberOfColumns; iX++){
                final int xx = drawStartX + cellWidth*iX;
                final int yy = drawStartY + cellHeight*iY;

                // track position of player cursor
                if (cursorX == iX  &&  cursorY == iY){
                    cX = xx;
                    cY = yy;
                }

                // draw each box
                if (hasPathValue(cells[iX+iY*numberOfColumns])){
                    if (isVisitedValue(cells[iX+iY*numberOfColumns])){
                        // visited cells show the direction in which the player left them
                        switch (getDirection(cells[iX+iY*numberOfColumns])){
                            case LEFT:
                                cellSprites[4+gridOffset].update();
                                cellSprites[4+gridOffset].draw(g, xx, yy);
                                break;
                            case RIGHT:
                                cellSprites[3+gridOffset].update();
                                cellSprites[3+gridOffset].draw(g, xx, yy);
                                break;
                            case UP:
                                cellSprites[2+gridOffset].update();
                                cellSprites[2+gridOffset].draw(g, xx, yy);
                                break;
                            case DOWN:
                                cellSprites[1+gridOffset].update();
                                cellSprites[1+gridOffset].draw(g, xx, yy);
                                break;
                            default:
                                cellSprites[6+gridOffset].update();
                                cellSprites[6+gridOffset].draw(g, xx, yy);
                        }
                    }
                    else{
                        cellSprites[0+gridOffset].update();
                        cellSprites[0+gridOffset].draw(g, xx, yy);
                    }
                }
                else{
                    cellSprites[6+gridOffset].update();
                    cellSprites[6+gridOffset].draw(g, xx, yy);
                }
            }
        }
        // draw cursor
        cellSprites[INDEX_SPRITE_CURSOR+gridOffset].update();
        cellSprites[INDEX_SPRITE_CURSOR+gridOffset].draw(g, cX, cY);

        drawHud(g);
    }

    private void movePlayer(){
        // The key codes are passed to isKeyPressed as given. Only one direction is handled per
        // tick, in the order up, down, left, right.
        if (isKeyPressed(1028)){ // move up
            if (tryMove(cursorX,cursorY, UP, cells)){
                cursorY--;
                markVisited(cursorX,cursorY, cells);
            }
        }
        else if (isKeyPressed(65552)){ // move down
            if (tryMove(cursorX,cursorY, DOWN, cells)){
                cursorY++;
                markVisited(cursorX,cursorY, cells);
            }
        }
        else if (isKeyPressed(4098)){ // move left
            if (tryMove(cursorX,cursorY, LEFT, cells)){
                cursorX--;
                markVisited(cursorX,cursorY, cells);
            }
        }
        else if (isKeyPressed(16392)){ // move right
            if (tryMove(cursorX,cursorY, RIGHT, cells)){
                cursorX++;
                markVisited(cursorX,cursorY, cells);
            }
        }
    }

    /**
     * Won when the number of visited cells equals the path length. The start cell is marked in
     * carvePath, so it counts too.
     */
    private boolean isSolved(){
        int touched = 0 ;
        for (int i=0; i<cells.length; i++){
            if (isVisitedValue(cells[i])){
                touched++;
            }
        }
        int shouldTouch = LevelData.mazePathLengths[levelIndex];
        if (shouldTouch==touched){
            return true;
        }
        return false;
    }

    /**
     * Lost when no move is possible in any direction. isSolved is checked first in tick, so
     * finishing on the last cell counts as a win.
     */
    private boolean isStuck(){
        if (!canMove(cursorX,cursorY, UP,    cells)  &&  !canMove(cursorX,cursorY, DOWN,  cells)  &&
            !canMove(cursorX,cursorY, LEFT,  cells)  &&  !canMove(cursorX,cursorY, RIGHT, cells)){
            return true;
        }
        return false;
    }

// mark-tools -----------------------------------------------------------------

    private boolean markVisited(int x, int y, int[] cells){
        int width = LevelData.gridSizes[levelIndex][0];
            cells[x+y*width] &= ~(VISITED_MASK);
            cells[x+y*width] |= BIT_VISITED;
            return true;
    }

    private boolean isVisitedValue(int value){
        if (0 != (value&(VISITED_MASK))){
            return true;
        }
        return false;
    }

    private boolean isVisitedAt(int x, int y, int[] cells){
        int width = LevelData.gridSizes[levelIndex][0];
        return isVisitedValue(cells[x+y*width]);
    }

    /**
     * Reads the direction nibble, bits 4..7, as written by tryMove: 0 if never left, otherwise
     * LEFT..DOWN.
     */
    private int getDirection(int value){
        return (value>>4) & 0xf;
    }

// path-tools -----------------------------------------------------------------

    private boolean hasPathAt(int x, int y, int[] cells){
        int width = LevelData.gridSizes[levelIndex][0];
        return hasPathValue(cells[x+y*width]);
    }

    private boolean hasPathValue(int value){
        if (0 != (value&BIT_PATH)){
            return true;
        }
        return false;
    }

    private void setPathAt(int x, int y, boolean on, int[] cells){
        int width = LevelData.gridSizes[levelIndex][0];
        cells[x+y*width] &= ~(PATH_MASK);
        cells[x+y*width] |= ((on)?1:0);
    }

    /**
     * Remembers direction of last move
     *
     * @return true, if successful
     */
    private boolean tryMove(int x, int y, int direction, int[] cells){
        if (canMove(x, y, direction, cells)){
            int width = LevelData.gridSizes[levelIndex][0];
            cells[x+y*width] &= ~(DIRECTION_MASK);
            cells[x+y*width] |= (direction<<4);
            return true;
        }
        return false;
    }

    /**
     * A move is allowed only if it stays inside the board, this cell has not been left before (its
     * direction nibble is zero), and the target is an unvisited path cell.
     */
    private boolean canMove(int x, int y, int direction, int[] cells){
        int width  = LevelData.gridSizes[levelIndex][0];
        int height = LevelData.gridSizes[levelIndex][1];

        // walls or already moved from here ?
        if (0      > x-1  &&  LEFT==direction   ||  width  == x+1  &&  RIGHT==direction ||
            0      > y-1  &&  UP==direction     ||  height == y+1  &&  DOWN==direction  ||
            0 != (cells[x+y*width] & DIRECTION_MASK)){
            return false;
        }
        // path not available ?
        if (LEFT==direction      &&  !hasPathAt(x-1, y, cells)){ return false; }
        if (RIGHT==direction     &&  !hasPathAt(x+1, y, cells)){ return false; }
        if (UP==direction        &&  !hasPathAt(x, y-1, cells)){ return false; }
        if (DOWN==direction      &&  !hasPathAt(x, y+1, cells)){ return false; }
        // already visited ?
        if (LEFT==direction      &&  isVisitedAt(x-1, y, cells)){ return false; }
        if (RIGHT==direction     &&  isVisitedAt(x+1, y, cells)){ return false; }
        if (UP==direction        &&  isVisitedAt(x, y-1, cells)){ return false; }
        if (DOWN==direction      &&  isVisitedAt(x, y+1, cells)){ return false; }

        return true;
    }

// -----------------------------------------------------------------------------

    public final void dispose(){
        cells = null;
        cellSprites = null;
        // Releases sprite set 28, used by cellSprites, before clearCache and the base dispose.
        Sprite.release(28);
        Sprite.clearCache();
        super.dispose();
    }

// search-tools for solution --------------------------------------------------

    private boolean found          = false;
    private Node foundNode         = null;
    private final int[][] DIRECTIONS = {{0  ,1  },
                                        {1  ,0  },
                                        {0  ,-1 },
                                        {-1 ,0  }};

    private Node search(final int maxPathLen, final int startX, final int startY){
        found    = false;
        foundNode = null;

        // Each node links back through next to the cell it came from, so the finished chain runs
        // from the last cell back to the start cell.
        final Node firstNode = new Node(){{
            x = startX;
            y = startY;}
        };
        searchFrom(firstNode, maxPathLen);

        return foundNode;
    }

    private void searchFrom(final Node curNode, final int maxPathLen){
        searchSteps++; // just to count
        if (found){
            return;
        }

        // calculate number of nodes in path
        int curPathLen = countNodes(curNode);

        // Depth-first search that stops at the first path reaching maxPathLen cells. Once found is
        // set, every later call returns at once, so the rest of the tree is skipped. The recursion
        // depth equals the path length.
        if (maxPathLen == curPathLen){
            foundNode = curNode;
            found     = true;
        }

        final int[] idxs = {0,1,2,3};
        // Shuffling the four directions makes each search take a random route, so the same start
        // cell can give different paths.
        shuffle(idxs);

        for (int i=0; i<4; i++){
            final int nx = curNode.x + DIRECTIONS[idxs[i]][0];
            final int ny = curNode.y + DIRECTIONS[idxs[i]][1];
            if (isValidStep(curNode, nx, ny)){
                final Node newNode = new Node(){{
                    next = curNode;
                    x = nx;
                    y = ny;}
                };
                searchFrom(newNode, maxPathLen);
            }
        }
    }

    /**
     * A step is valid only if it stays on the board and does not land on a cell already in the
     * current chain, so every path is self-avoiding.
     */
    private boolean isValidStep(Node currentPath, int x, int y){
        // make sure we don't touch a field twice
        Node n = currentPath;
        while (null != n){
            if (n.x == x  &&  n.y == y){
                return false;
            }
            n = n.next;
        }
        final int maxX = LevelData.gridSizes[levelIndex][0] - 1;
        final int maxY = LevelData.gridSizes[levelIndex][1] - 1;
        // and that we stay inside the allowed area
        if (0<=x  &&  0<=y  &&  maxX>=x  &&  maxY>=y){
            return true;
        }
        return false;
    }

    private int countNodes(Node currentPath){
        Node n = currentPath;
        int count = 0;
        while (null != n){
            n = n.next;
            count++;
        }
        return count;
    }
}
