/*
 * Shows a stack of blocks in isometric view that drop in from above, and the player types how many
 * there are as one or two digits. setState(0) calls setupLevel, which picks the target count,
 * builds a boolean grid with that many filled cells and starts each block sprite above the screen.
 * update collects a digit in state 1; if it is not yet the answer, update waits in state 2 for a
 * second digit or a timeout. A match leads to state 3, a miss or timeout to state 4, and both
 * later hand the result to finishRound. drawGrid matches filled cells to block sprites by drawing
 * order and animates their fall.
 */
import javax.microedition.lcdui.Graphics;

public final class GridPuzzleScene extends GameScene {
    /**
     * Indexed [layer][row][cell], where a higher first index is drawn higher on screen; true marks
     * a block.
     */
    public boolean[][][] grid;
    private int countdown;
    private Sprite[] sprites = null;
    /**
     * Row 0 holds each block's fall frame count and row 1 its vertical offset, which is negative
     * while the block is still above its resting place.
     */
    private int[][] fallState;

    @Override
    public final void init(SpriteBank bank, Layer backLayer, Layer frontLayer, GameCanvas parent, int width, int height) {
        super.init(bank, backLayer, frontLayer, parent, width, height);
        setGameIds(10, 10);
        setTiming(550, 2500);
        // Slots 0 to 49 are block sprites and slot 50 is replaced by the answer box, so at most 50
        // blocks can be shown.
        this.sprites = new Sprite[51];
        for (int i = 0; i < this.sprites.length; i++) {
            Sprite sprite = Sprite.create(17, 0);
            this.sprites[i] = sprite;
        }
        this.sprites[50] = bank.getSprite(21, 1);
        this.fallState = new int[2][51];
        setState(0);
    }

    public final boolean update() {
        switch (this.state) {
            case 0:
                setState(1);
                break;
            case 1:
                this.keyBar.setKeys(-1, 262143);
                // This key clears the typed answer back to -1, meaning nothing entered.
                if (isKeyPressed(262144)) {
                    this.playerAnswer = -1;
                    break;
                } else {
                    int pickedKey = getDigitPressed();
                    if (0 <= pickedKey) {
                        // -1 means nothing typed yet; a leading 0 is not multiplied, so typing 0
                        // then 5 gives 5.
                        if (-1 == this.playerAnswer) {
                            this.playerAnswer = 0;
                        }
                        if (0 < this.playerAnswer) {
                            this.playerAnswer *= 10;
                        }
                        this.playerAnswer += pickedKey;
                        if (isComplete()) {
                            setState(3);
                            break;
                        } else {
                            // wait a little for a second digit
                            this.countdown = 15;
                            setState(2);
                            break;
                        }
                    }
                }
                break;
            case 2:
                this.keyBar.setKeys(262149, 262143);
                if (isKeyPressed(262144)) {
                    this.playerAnswer = -1;
                    setState(1);
                    break;
                } else {
                    // countdown is compared before it is decremented, so starting from 15 the
                    // timeout fires on the seventeenth update in state 2 and the single digit is
                    // scored as a loss.
                    if (this.countdown-- < 0) {
                        setState(4);
                        break;
                    }
                    int pickedKey = getDigitPressed();
                    if (0 <= pickedKey) {
                        // The second digit is appended: for a target of 12, pressing 1 enters
                        // state 2 and pressing 2 makes 12 and a win; any other second digit is a
                        // loss.
                        if (0 < this.playerAnswer) {
                            this.playerAnswer *= 10;
                        }
                        this.playerAnswer += pickedKey;
                        if (isComplete()) {
                            setState(3);
                        } else {
                            setState(4);
                        }
                        this.keyBar.setKeys(-1, 262143);
                    }
                }
                break;
            case 3:
            case 4:
                // The same 22-update pause as in the other scenes passes before finishRound is
                // told the outcome.
                if (20 < this.delayCounter++) {
                    finishRound(3 == this.state);
                    if (isGameOver()) {
                        setState(5);
                        break;
                    } else {
                        setState(0);
                        break;
                    }
                }
                break;
            case 5:
                return false;
        }
        return true;
    }

    public final void paint(Graphics g) {
        switch (this.state) {
            case 0:
                drawGrid(g);
                return;
            case 1:
            case 2:
                drawGrid(g);
                drawCounter(g);
                return;
            case 3:
            case 4:
                drawGrid(g);
                drawCounter(g);
                this.resultSprites[0].tick();
                this.resultSprites[0].draw(g, (this.screenWidth / 2) + 20, this.playHeight - 16);
                return;
            case 5:
                drawGrid(g);
                return;
            default:
                return;
        }
    }

    private void drawCounter(Graphics g) {
        this.sprites[50].tick();
        this.sprites[50].draw(g, ((this.screenWidth - spriteWidth(this.sprites[50])) / 2) - 20, (this.playHeight - 6) - spriteHeight(this.sprites[50]));
        // The typed number appears only once the box animation has finished and a digit has been
        // entered.
        if (this.sprites[50].isFinished() && 0 <= this.playerAnswer) {
            this.digitStyle = 0;
            this.digitOffset = 0;
            drawCount(g, this.playerAnswer, (((this.screenWidth - spriteWidth(this.sprites[50])) / 2) - 20) + 13, (this.playHeight - spriteHeight(this.sprites[50])) - 2);
        }
    }

    @Override
    public final void setState(int state) {
        switch (state) {
            case 0:
                clearInput();
                startRound();
                setupLevel(this.level);
                break;
            case 1:
                // The answer box animation restarts each time state 1 is entered, including after
                // the clear key in state 2.
                this.sprites[50].setAnimation(1, false);
                break;
            case 3:
                this.delayCounter = 0;
                this.resultSprites[0].setAnimation(0, false);
                break;
            case 4:
                this.delayCounter = 0;
                this.resultSprites[0].setAnimation(3, false);
                break;
            case 5:
                endGame();
                break;
        }
        this.state = state;
    }

    private void setupLevel(int level) {
        // gridLevels fields 3 and 4 bound the block count, and fields 1, 0 and 2 give the grid
        // sizes passed to generateGrid.
        this.target = randomRange(LevelData.gridLevels[level][3], LevelData.gridLevels[level][4]);
        this.grid = generateGrid(LevelData.gridLevels[level][1], LevelData.gridLevels[level][0], LevelData.gridLevels[level][2], this.target);
        this.playerAnswer = -1;
        // Only the first target sprites are reset because drawGrid uses one sprite per filled
        // cell; each starts roughly screenHeight to screenHeight + 60 pixels above its resting
        // place.
        for (int i = 0; i < this.target; i++) {
            this.sprites[i].setAnimation(0, true);
            this.fallState[0][i] = 0;
            this.fallState[1][i] = -randomRange(this.screenHeight, this.screenHeight + 60);
        }
    }

    private void drawGrid(Graphics g) {
        int baseY = this.playHeight - 22 - 12;
        int spritePos = 0;
        for (int z = 0; z < this.grid.length; z++) {
            // Rows and cells are walked from the highest index down and layers upward, so farther
            // blocks are drawn first and nearer or higher ones overlap them. The same walk assigns
            // sprite numbers, so the filled-cell count must equal the target sprites prepared in
            // setupLevel.
            for (int y = this.grid[z].length - 1; 0 <= y; y--) {
                for (int x = this.grid[z][y].length - 1; 0 <= x; x--) {
                    if (this.grid[z][y][x]) {
                        this.sprites[spritePos].tick();
                        // blocks drop in with growing speed until they land
                        if (this.fallState[1][spritePos] < 0) {
                            this.fallState[0][spritePos]++;
                            // Each frame adds count * 98 / 10 to the offset, giving steps of 9, 19
                            // and 29 pixels on frames 1, 2 and 3, an accelerating fall; reaching 0
                            // snaps the block to rest and switches it to animation 1.
                            this.fallState[1][spritePos] += (this.fallState[0][spritePos] * 98) / 10;
                            if (0 <= this.fallState[1][spritePos]) {
                                this.fallState[1][spritePos] = 0;
                                this.sprites[spritePos].setAnimation(1, true);
                            }
                        }
                        // Isometric placement: each row index moves the block 10 left and 5 up,
                        // each cell index 10 right and 5 up, and each layer 12 up, from a base 34
                        // pixels above playHeight.
                        this.sprites[spritePos].draw(g, -10 + (this.screenWidth / 2) - (y * 10) + (x * 10), (baseY - ((z * 12) + (y * 5) + (x * 5))) + this.fallState[1][spritePos]);
                        spritePos++;
                    }
                }
            }
        }
        drawHud(g);
    }

    private boolean isComplete() {
        if (this.target == this.playerAnswer) {
            return true;
        }
        return false;
    }

    private void drawCount(Graphics g, int number, int x, int y) {
        if (0 <= number) {
            if (number < 10) {
                drawNumber(g, number, x, y, 20);
                return;
            }
            // Two-digit counts place the tens and units digits 4 pixels either side of x - 3.
            drawNumber(g, number / 10, x - 4 - 3, y, 20);
            drawNumber(g, number % 10, x + 4 - 3, y, 20);
        }
    }

    /** Fills the grid, then clears cells with nothing above, left or behind them until only the target count remains. */
    private boolean[][][] generateGrid(int rows, int layers, int depth, int itemsOnGrid) {
        // itemsRemaining counts the cells to clear; for example, a 2x3x3 grid with a target of 10
        // must clear 8.
        int itemsRemaining = (rows * layers * depth) - this.target;
        // The array is sized [layers][rows][depth], so with the call in setupLevel the first
        // index comes from gridLevels[level][0] and the second from gridLevels[level][1].
        boolean[][][] grid = new boolean[layers][rows][depth];
        for (int z = 0; z < layers; z++) {
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < depth; x++) {
                    grid[z][y][x] = true;
                }
            }
        }
        // This first cell, the top corner, is cleared without any neighbour check to start the
        // removal.
        grid[layers - 1][0][0] = false;
        itemsRemaining--;
        // Each pass visits a row only when random(2) is non-zero, and a cell in it on the same
        // test. A filled cell is cleared only if its next-layer neighbour is empty or it is in the
        // last layer, and its previous-row and previous-cell neighbours are empty or it is at
        // index 0. The loop ends only when itemsRemaining hits exactly zero, so the target must be
        // below the cell count.
        while (0 != itemsRemaining) {
            for (int z2 = 0; z2 < layers; z2++) {
                for (int y2 = 0; y2 < rows; y2++) {
                    if (0 != random(2)) {
                        for (int x2 = 0; x2 < depth; x2++) {
                            if (0 != random(2)) {
                                boolean noAbove = true;
                                if (layers - 1 != z2 && (z2 + 1 >= layers || grid[z2 + 1][y2][x2])) {
                                    noAbove = false;
                                }
                                boolean noLeft = true;
                                if (0 != y2 && (0 > y2 - 1 || grid[z2][y2 - 1][x2])) {
                                    noLeft = false;
                                }
                                boolean noBack = true;
                                if (0 != x2 && (0 > x2 - 1 || grid[z2][y2][x2 - 1])) {
                                    noBack = false;
                                }
                                if (grid[z2][y2][x2] && noAbove && noLeft && noBack) {
                                    grid[z2][y2][x2] = false;
                                    itemsRemaining--;
                                    if (0 == itemsRemaining) {
                                        return grid;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return grid;
    }

    @Override
    public final void release() {
        // Drops the grid and sprite arrays and unloads sprite sets 17 and 21 before asking for
        // garbage collection.
        this.sprites = null;
        this.grid = null;
        this.fallState = null;
        Sprite.unload(17);
        Sprite.unload(21);
        Sprite.cleanup();
        System.gc();
    }
}
