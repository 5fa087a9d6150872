/*
 * Runs one 9x9 Sudoku session. It loads a packed puzzle from a level resource, turns key presses
 * into cursor moves, placed digits, pencil marks, clears and a one-step undo, and draws the board
 * from sprites. setupNewGame must run first: it picks the level, fills the static puzzleData (or
 * keeps it when mode is 0), creates sprites, starts the clock, seeds the undo snapshot and leaves
 * nCurState at 17. The host then calls update and paint each frame, and paint draws only in state
 * 17. Each placement is checked against its row, column and box; the clashing cells are kept in
 * conflictCells for a short flash.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameState implements GameConfig{
    /**
     * Per-digit tally, indexed by digit minus 1. The check methods reset it and fill it when run
     * with cell == -1.
     */
    private int[] digitCounts = new int[9];
    /**
     * Scratch grid of plain digits 1..9 (0 = none), rebuilt in place by every buildValueGrid call.
     */
    private int[] valueGrid = new int[9*9];

    public SpriteLoader host = null;
    public static int[] statusFlags = new int[3];
    /**
     * Flash countdown after a rejected placement. Drawing reacts only to positive values, flashing
     * on odd ones.
     */
    public int blinkCounter;
    /**
     * Indices of the clashing cell found in the box [2], column [1] and row [0] checks, or -1
     * where that check found none.
     */
    public int	conflictCells[];

    /**
     * One int per cell, holding the 1024/2048/4096 flags plus the GameConfig.digitBits of its
     * digits. Static, so it outlives this object, and setupNewGame with mode 0 reuses it.
     */
    public static int[] puzzleData = null;
    /**
     * Play time shown on the clock. updateElapsed recomputes it from startTimestamp, and
     * syncStartTime moves startTimestamp back by it so time spent paused is not counted.
     */
    public static long elapsedMillis = 0L;
    /**
     * true: a digit key places a digit; false: it toggles a pencil mark.
     */
    public static boolean placeMode = true;

	public static int levelIndex = 0;

    public static int gameMode = 0;
    /**
     * Next puzzle number to read for each level, advanced by loadPuzzle and wrapped to 0 past the
     * file's count.
     */
    public static int[] levelOffsets = new int[3];

	public static boolean	hasSavedGame = false;
    /**
     * One-step undo snapshot of puzzleData, taken with the mode and cursor just before each
     * change.
     */
    private int[] savedCells;
    private boolean savedPlaceMode;
    private int savedCursorX;
    private int savedCursorY;
    private int screenWidth;
    private int screenHeight;
    /**
     * Screen state: 3 while loading, 16 while the clock starts, 17 while playing, 9 once the
     * player leaves a solved board.
     */
    private int nCurState;

    private int nCursorX;
    private int nCursorY;
    private boolean paused;
    private boolean solved;
    private long startTimestamp;
    /**
     * Updates since the last key; at 40 the cursor switches to its idle animation frame.
     */
    private int idleFrames;
    private Sprite[] sprites;
    /**
     * Index in sprites of the cursor frame to draw (2, 3 or 4).
     */
    private int cursorFrame;
    /**
     * Base sprite index for drawText: 5 given, 14 placed, 23 placed under the cursor, 32 clashing;
     * digit d uses base + d - 1.
     */
    private int textColor;
    public GameState(SpriteLoader loader) {
        new Random();
        blinkCounter = 0;
        conflictCells = new int[3];
        savedCells = null;
        savedPlaceMode = true;
        savedCursorX = 0;
        savedCursorY = 0;
        nCurState = 0;
        nCursorX = 0;
        nCursorY = 0;
        paused = false;
        solved = false;
        startTimestamp = 0L;
        idleFrames = 0;
        cursorFrame = 3;
        textColor = 0;
        host = loader;
    }

    /**
     * Mode 1, 2 or 3 selects level 0, 1 or 2 and loads its next puzzle; mode 0 keeps the current
     * puzzleData and elapsedMillis, so it needs puzzleData already set.
     */
    public final void setupNewGame(int width, int height, int mode, Layer largeFont, Layer smallFont) {
        nCurState = 0;
        host.setSoftKeys(-1, -1);
        nCurState = 3;
        screenWidth = width;
        screenHeight = height;
        switch(mode) {
        default:
            break;

        case 1:
            levelIndex = 0;
            break;

        case 2:
            levelIndex = 1;
            break;

        case 3:
            levelIndex = 2;
            break;
        }
        gameMode = mode;
        paused = false;
        if (0 == gameMode) {
            nCurState = 3;
            createSprites();

            nCurState = 16;
            // Resumes the clock from the kept elapsedMillis instead of from zero.
            syncStartTime();
            nCurState = 17;
        } else {
            nCurState = 3;
            loadPuzzle();
            createSprites();

            nCurState = 16;
            startTimestamp = System.currentTimeMillis();
            nCurState = 17;
        }
        // The snapshot array is sized only here, so saveState and restoreState depend on this
        // call.
        savedCells = new int[puzzleData.length];
        saveState();
        updateSoftKeys();
    }

    /**
     * Shows soft keys that match placeMode; restoreState and resume use this after changing or
     * reusing the mode.
     */
    public final void updateSoftKeys() {
        if(!placeMode){
            host.setSoftKeys(262152, 262143);
            return;
        }else{
            host.setSoftKeys(262151, 262143);
        }
    }

    /**
     * Returns false only after the player leaves a solved board, once sprites are freed. While
     * paused it does nothing and returns true.
     */
    public final boolean update() {
        if (paused) return true;
        switch (nCurState) {
        default:
            break;

        case 9:
            deleteSprites();
            return false;

        case 17:
            if (solved) {
                // On a solved board only this key is read; it moves to state 9, so the next update
                // frees sprites and returns false.
                if (wasPressed(270368)) {
                    nCurState = 9;
                    statusFlags[1] = 0;
                    host.clearKeys();
                }
            } else {
                // Order per frame: clock, cursor move, then at most one cell action, then the mode
                // toggle, so a move and a digit in the same frame land on the new cell.
                updateElapsed();
                handleNavigation();
                handleInput();

                if (wasPressed(262144)) {
                    idleFrames = 0;
                    if (placeMode) {
                        placeMode = false;
                        host.setSoftKeys(262152, 262143);
                    } else {
                        placeMode = true;

                        host.setSoftKeys(262151, 262143);
                    }
                }
                // A rejected digit sets blinkCounter to 4, and this same frame lowers it to 3.
                // Paints then see 3, 2, 1, 0, which gives two flashes on the odd values.
                if (0 != getQueuedKeys() || 0 < blinkCounter || 3 != cursorFrame) {
                    blinkCounter--;
                }
            }
            break;
        }
        return true;
    }

    /**
     * Draws nothing while loading (states 0, 3, 15, 16) or paused; in state 17 it draws the board
     * whether or not it is solved.
     */
    public final void paint(Graphics g) {
        if (paused) return;
        if (paused) return;
        switch (nCurState) {
        default:
            break;

        case 0:
        case 3:
        case 15:
        case 16:
            return;

        case 17:
            if (solved) {
                drawClock(g);
                drawBoard(g);
                return;
            }
            drawClock(g);
            drawBoard(g);
            break;
        }
    }

    public final void pause() {
        paused = true;
    }

    /**
     * Re-bases the clock first so the paused interval is skipped. Example: paused at 60000 ms and
     * resumed 30 s later, startTimestamp becomes now minus 60000, so the clock goes on from one
     * minute.
     */
    public final void resume() {
        syncStartTime();
        paused = false;
        if (solved) {
            host.setSoftKeys(262140, -1);
            return;
        }
        if(!placeMode){
            host.setSoftKeys(262152, 262143);
        }else{
            host.setSoftKeys(262151, 262143);
        }
    }

    /**
     * Fills puzzleData from the level file at levelOffsets[levelIndex] and then advances that
     * offset for the next game.
     */
    private void loadPuzzle() {
        // On level 0, puzzle 0 is passed over while the offset is still 0; after a wrap it is
        // read, because the retry below uses offset 0 directly.
        if (0 == levelIndex && 0 == levelOffsets[levelIndex]) levelOffsets[levelIndex]++;
        byte[] s = readPuzzle(GameConfig.levelFiles[levelIndex], levelOffsets[levelIndex]);
        // null means the offset ran past the file's count, so the read is retried from puzzle 0.
        if (null == s) {
            levelOffsets[levelIndex] = 0;
            s = readPuzzle(GameConfig.levelFiles[levelIndex], levelOffsets[levelIndex]);
        }
        levelOffsets[levelIndex]++;

        // A new array is all zeros, and setCellValue writes only nonzero digits, so empty cells
        // stay 0.
        puzzleData = new int[s.length];
        for (int i = 0; i < 9 * 9; i++) {
            setCellValue(i, s[i]);
        }
    }

    /**
     * Loads the 50 sprites: 0 and 1 are cell backgrounds, 2..4 cursor frames, 5..40 the four large
     * digit sets and 41..49 the small note digits. An exception stops the loop and leaves the
     * remaining entries null.
     */
    private void createSprites() {
        try {
            sprites = new Sprite[50];
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = Sprite.create(36, i);
            }
            System.gc();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Frees the sprite set made in createSprites, using the same 36 passed to Sprite.create there.
     */
    public final void deleteSprites() {
        if (null != sprites) {
            sprites = null;
            Sprite.release(36);
            Sprite.clearCache();
        }
        System.gc();
    }

    // Cell flags: 1024 marks a given digit, 2048 a placed digit, 4096 pencil notes.
    private void setCellValue(int i, int v) {
        if (0 != v) puzzleData[i] = 1024 | GameConfig.digitBits[v];
    }

    /**
     * Given cells cannot be cleared. Any other cell becomes a notes cell with no marks, with the
     * prior state saved for undo.
     */
    private boolean clearCell(int cell) {
        if ((puzzleData[cell] & 1024) != 0) return false;
        saveState();
        puzzleData[cell] = 4096;
        return true;
    }

    /**
     * Returns false when nothing changed (given cell or rejected placement), and true otherwise.
     * Each change is snapshotted first, and then the whole board is checked for a solve.
     */
    private boolean enterDigit(int cell, int v) {
        if (placeMode) {
            if ((puzzleData[cell] & 1024) != 0)
                return false;
            // Validated against the board with this digit put in; the cell itself is left out of
            // the clash checks, so re-pressing its own digit passes.
            if (!tryPlace(cell % 9, cell / 9, v)) {
                blinkCounter = 4;
                return false;
            }
            saveState();
            // With placeMode true, pressing the digit a cell already holds as placed empties it to
            // a marks-only cell with no marks; any other digit replaces the cell's content.
            if (0 != (puzzleData[cell] & GameConfig.digitBits[v]) && 0 != (puzzleData[cell] & 2048)) {
                puzzleData[cell] = 4096;
            } else {
                puzzleData[cell] = GameConfig.digitBits[v] | 2048;
            }
        } else {
            if ((puzzleData[cell] & 1024) != 0)
                return false;
            saveState();
            // With placeMode false the digit is toggled as a pencil mark; clearing 2048 also turns
            // a placed digit into one of the marks.
            if (0 != (puzzleData[cell] & GameConfig.digitBits[v])) {
                puzzleData[cell] &= ~GameConfig.digitBits[v];
                puzzleData[cell] &= ~2048;
                puzzleData[cell] |= 4096;
            } else {
                puzzleData[cell] |= GameConfig.digitBits[v];
                puzzleData[cell] &= ~2048;
                puzzleData[cell] |= 4096;
            }
        }
        // Any successful change can finish the board, including a pencil-mark change that leaves
        // every cell given or placed.
        if (allCellsFilled()) {
            solved = true;
            notifySolved();
            host.setSoftKeys(262140, -1);
        }
        return true;
    }

    /**
     * Anchor bits: 4 or 64 keep that axis as given; 1 centres horizontally and 8 right-aligns; 16,
     * 32 and 2 shift vertically by +height, -height or -height/2.
     */
    private void drawText(Graphics g, String s, int anchorX, int anchorY, int anchor) {
        int x = anchorX;
        int y = anchorY;
        // With anchor = 3, the value every caller passes, a one-digit string shifts left by half a
        // glyph width and up by half its height.
        if ((anchor & 4) == 0) {
            if ((anchor & 1) != 0)
                x -= (sprites[textColor].getWidth() * s.length()) / 2;
            else if ((anchor & 8) != 0)
                x -= sprites[textColor].getWidth() * s.length();
        }
        if ((anchor & 64) == 0) {
            if ((anchor & 16) != 0)
                y += sprites[textColor].getHeight();
            else if ((anchor & 32) != 0)
                y += -sprites[textColor].getHeight();
            else if ((anchor & 2) != 0)
                y += -sprites[textColor].getHeight() / 2;
        } else {
            y = anchorY;
        }
        for (int l = 0; l < s.length(); l++) {
            // All glyphs are drawn at the same x, so it lines up only single-digit strings, which
            // are all it is given.
            sprites[textColor + "123456789".indexOf(s.charAt(l))].draw(g, x, y);
        }
    }

    /**
     * Same anchor handling as drawText, but sized by and drawn from the fixed small-digit set at
     * sprite 41.
     */
    private void drawSmallText(Graphics g, String s, int anchorX, int anchorY, int anchor) {
        int x = anchorX;
        int y = anchorY;
        if ((anchor & 4) == 0) {
            if ((anchor & 1) != 0)
                x -= (sprites[41].getWidth() * s.length()) / 2;
            else if ((anchor & 8) != 0)
                x -= sprites[41].getWidth() * s.length();
        }
        if ((anchor & 64) == 0) {
            if ((anchor & 16) != 0)
                y += sprites[41].getHeight();
            else if ((anchor & 32) != 0)
                y += -sprites[41].getHeight();
            else if ((anchor & 2) != 0)
                y += -sprites[41].getHeight() / 2;
        } else {
            y = anchorY;
        }
        for (int l = 0; l < s.length(); l++) {
            sprites[41 + "123456789".indexOf(s.charAt(l))].draw(g, x, y);
        }
    }

    /**
     * Draws every digit bit set in the cell: large for given or placed cells, small for notes. A
     * cell with 0 draws nothing.
     */
    private void drawCell(Graphics g, int cell, int x, int y, int col, int row) {
        if (puzzleData[cell] != 0) {
            for (int i = 1; i <= 9; i++) {
                // 0x1c00 is 1024|2048|4096, so only the digit bits are tested.
                if ((puzzleData[cell] & ~0x1c00 & GameConfig.digitBits[i]) != 0) {
                    if ((puzzleData[cell] & 1024) != 0) {
                        // During a flash (odd blinkCounter) the cells stored in conflictCells turn
                        // to the clash colour while the other given cells keep theirs.
                        if (0 < blinkCounter && blinkCounter % 2 == 1) {
                            if (conflictCells[0] != cell && conflictCells[1] != cell && conflictCells[2] != cell)
                                textColor = 5;
                            else
                                textColor = 32;
                        } else {
                            textColor = 5;
                        }
                        drawText(g, String.valueOf(i), x + 8 - 1, y + 8 + 0, 3);
                    } else if ((puzzleData[cell] & 2048) != 0) {
                        if (0 < blinkCounter && blinkCounter % 2 == 1) {
                            if (conflictCells[0] != cell && conflictCells[1] != cell && conflictCells[2] != cell)
                                textColor = 14;
                            else
                                textColor = 32;
                        } else if (nCursorX == col && nCursorY == row) {
                            textColor = 23;
                        } else {
                            textColor = 14;
                        }
                        drawText(g, String.valueOf(i), x + 8 - 1, y + 8 + 0, 3);
                    } else if ((puzzleData[cell] & 4096) != 0) {
                        // Notes sit in a 3x3 layout inside the cell: digit 5 goes to (x+7, y+7),
                        // and digit 9 to (x+12, y+13).
                        drawSmallText(g, String.valueOf(i), x + 2 + (i - 1) % 3 * 5 + 0, y + 2 + (i - 1) / 3 * 6 - 1, 3);
                    }
                }
            }

        }
    }

    private void drawHighlightedCell(Graphics g, int x, int y) {
        sprites[0].draw(g, x, y);
    }

    private void drawPlainCell(Graphics g, int x, int y) {
        sprites[1].draw(g, x, y);
    }

    /**
     * Precedence: a flashing cursor cell first (pure red 0xFF0000 on odd counts), then the
     * cursor's row and column, then its box, and plain otherwise.
     */
    private void drawCellBackground(Graphics g, int x, int y, int col, int row) {
        if (0 < blinkCounter && nCursorX == col && nCursorY == row) {
            if (blinkCounter % 2 == 1) {
                g.setColor(16711680);
                g.fillRect(x + 1, y + 1, 18 - 1, 18 - 1);
                return;
            } else {
                drawHighlightedCell(g, x, y);
                return;
            }
        }
        if (nCursorX == col || nCursorY == row) {
            drawHighlightedCell(g, x, y);
            return;
        }

        if (nCursorX / 3 == col / 3 && nCursorY / 3 == row / 3) {
            drawHighlightedCell(g, x, y);
            return;
        } else {
            drawPlainCell(g, x, y);
            return;
        }
    }

    /**
     * Cells are 18 px apart from (5, 14), with 1 extra px after every third column and row to mark
     * the boxes.
     */
    private void drawBoard(Graphics g) {
        int x = 5;
        int y = 14;
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                drawCellBackground(g, x, y, col, row);
                drawCell(g, row * 9 + col, x, y, col, row);
                x += 18;
                if ((col + 1) % 3 == 0)
                    x++;
            }

            x = 5;
            y += 18;
            if ((row + 1) % 3 == 0)
                y++;
        }

        // Equals 18*c + c/3 + 5, the same x the loop gave column c. For example, c = 4 gives 72 +
        // 1 + 5 = 78; the cursor is then drawn 1 px up and left.
        int cursorX = nCursorX * 17 + (nCursorX / 3 * 1 + nCursorX * 1) + 5;
        int cursorY = nCursorY * 17 + (nCursorY / 3 * 1 + nCursorY * 1) + 14;
        drawSprite(g, sprites[cursorFrame], cursorX - 1, cursorY - 1);
    }

    /**
     * Unless the cursor is on its rest frame 3, an unfinished animation makes cursorFrame swap
     * between 2 and 4 (from 2 to 4, from anything else to 2) before the sprite advances and draws.
     */
    private void drawSprite(Graphics g, Sprite s, int x, int y) {
        if (null != s) {
            if (!s.isFinished() && 3 != cursorFrame) {
                cursorFrame = 2 != cursorFrame ? 2 : 4;
                s.setAnimation(cursorFrame, true);
            }
            s.update();
            s.draw(g, x, y);
        }
    }

    private void drawClock(Graphics g) {
        formatTime();
    }

    // A count byte is followed by 41-byte puzzles, two cells packed per byte.
    private byte[] readPuzzle(String filename, int puzzleNumber) {
        // Returns 81 cell values 0..9, or null on any read failure.
        byte chunk[] = null;
        DataInputStream dis = null;
        InputStream is = null;
        byte count;
        byte packed;

        try {
            chunk = new byte[9 * 9];
            is = getClass().getResourceAsStream(filename);
            dis = new DataInputStream(is);
            if ((count = dis.readByte()) <= puzzleNumber)
                throw new Exception("too much index");
            // Each puzzle takes 41 bytes: 81 nibbles round up to 41 bytes.
            dis.skip(puzzleNumber * 41);

            for (int i = 0; i < 41; i++) {
                packed = dis.readByte();
                // The high nibble is the even cell and the low nibble the odd cell. The last
                // byte's low nibble would be cell 81, so it is dropped.
                chunk[i * 2] = (byte) (packed >> 4 & 15);
                if (i * 2 + 1 < 9 * 9)
                    chunk[i * 2 + 1] = (byte) (packed & 15);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // A failed read (puzzleNumber past the count) gives null, so loadPuzzle wraps to 0.
            chunk = null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (dis != null)
                    dis.close();
            } catch (Exception ex2) {
            }
        }
        return chunk;
    }

    /**
     * True only if every cell holds a given or placed digit and the board passes isSolved; a notes
     * cell or an empty cell means false.
     */
    private boolean allCellsFilled() {
        for (int i = 0; i < puzzleData.length; i++) {
            if (0 == ((1024 | 2048) & puzzleData[i])) {
                return false;
            }
        }
        return isSolved();
    }

    /**
     * With cell == -1 it counts digits in row y and fails on any repeat. Otherwise it fails on the
     * first other cell equal to v and stores that index in conflictCells[0]. Values outside 1..9
     * are skipped.
     */
    private boolean checkRow(int[] grid, int y, int cell, int v) {
        conflictCells[0] = -1;
        if (cell == -1) {
            for (int i = 0; i < 9; i++)
                digitCounts[i] = 0;

        }
        for (int x = 0; x < 9; x++) {
            int index = y * 9 + x;
            if (grid[index] <= 0 || 10 <= grid[index])
                continue;
            if (cell == -1) {
                digitCounts[grid[index] - 1]++;
                if (2 <= digitCounts[grid[index] - 1])
                    return false;
                continue;
            }
            if (cell != index && v == grid[index]) {
                conflictCells[0] = index;
                return false;
            }
        }

        return true;
    }

    /**
     * Same two modes as checkRow, over column x, with the clashing index stored in
     * conflictCells[1].
     */
    private boolean checkColumn(int[] grid, int x, int cell, int v) {
        conflictCells[1] = -1;
        if (cell == -1) {
            for (int i = 0; i < 9; i++)
                digitCounts[i] = 0;

        }
        for (int y = 0; y < 9; y++) {
            int index = y * 9 + x;
            if (grid[index] <= 0 || 10 <= grid[index])
                continue;
            if (cell == -1) {
                digitCounts[grid[index] - 1]++;
                if (2 <= digitCounts[grid[index] - 1])
                    return false;
                continue;
            }
            if (cell != index && v == grid[index]) {
                conflictCells[1] = index;
                return false;
            }
        }

        return true;
    }

    /**
     * Same two modes as checkRow, over one 3x3 box, with the clashing index stored in
     * conflictCells[2].
     */
    private boolean checkBox(int[] grid, int boxCol, int boxRow, int cell, int v) {
        int index = 0;
        conflictCells[2] = -1;
        if (cell == -1) {
            for (int i = 0; i < 9; i++)
                digitCounts[i] = 0;

        }
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                // A box starts at row 3 * boxRow, column 3 * boxCol; box (1, 2) starts at cell 57.
                index = boxRow * 3 * 9 + y * 9 + (boxCol * 3 + x);
                if (grid[index] <= 0 || 10 <= grid[index])
                    continue;
                if (cell == -1) {
                    digitCounts[grid[index] - 1]++;
                    if (2 <= digitCounts[grid[index] - 1])
                        return false;
                    continue;
                }
                if (cell != index && v == grid[index]) {
                    conflictCells[2] = index;
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Given and placed cells (3072 = 1024|2048) map to their lowest set digit, and notes and empty
     * cells map to 0, so marks never count as clashes.
     */
    private int[] buildValueGrid() {
        for (int i = 0; i < 9 * 9; i++)
            if ((puzzleData[i] & 3072) != 0) {
                for (int v = 1; v <= 9; v++)
                    if ((puzzleData[i] & ~0x1c00 & GameConfig.digitBits[v]) != 0) {
                        valueGrid[i] = v;
                        break;
                    }

            } else {
                valueGrid[i] = 0;
            }
        return valueGrid;
    }

    /**
     * Writes v into the scratch grid, then runs all three checks with no short-circuit, so every
     * entry of conflictCells is refreshed for the flash.
     */
    private boolean tryPlace(int x, int y, int v) {
        int grid[] = buildValueGrid();
        int cell = y * 9 + x;

        grid[cell] = v;
        boolean flag = true;
        if (!checkBox(grid, x / 3, y / 3, cell, v))
            flag = false;
        if (!checkColumn(grid, x, cell, v))
            flag = false;
        if (!checkRow(grid, y, cell, v))
            flag = false;
        return flag;
    }

    /**
     * Runs the counting mode on every box, column and row of the plain grid; any repeated digit
     * fails.
     */
    private boolean isSolved() {
        int[] puzzle = buildValueGrid();
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                if (!checkBox(puzzle, x / 3, y / 3, -1, -1))
                    return false;
                if (!checkColumn(puzzle, x, -1, -1))
                    return false;
                if (!checkRow(puzzle, y, -1, -1))
                    return false;
            }
        }
        return true;
    }

    /**
     * Only one direction moves per update, and the cursor wraps at each edge (left from column 0
     * goes to 8). Key 32 only counts as activity.
     */
    private void handleNavigation() {
        idleFrames++;
        if (wasPressed(32)) {
            idleFrames = 0;
        } else if (isPressed(2)) {
            idleFrames = 0;
            nCursorX--;
            if (nCursorX < 0)
                nCursorX = 8;
        } else if (isPressed(8)) {
            idleFrames = 0;
            nCursorX++;
            if (9 <= nCursorX)
                nCursorX = 0;
        } else if (isPressed(4)) {
            idleFrames = 0;
            nCursorY--;
            if (nCursorY < 0)
                nCursorY = 8;
        } else if (isPressed(16)) {
            idleFrames = 0;
            nCursorY++;
            if (9 <= nCursorY)
                nCursorY = 0;
        }
        // Activity puts the cursor back on rest frame 3; after 40 idle updates it switches to
        // frame 4, and drawSprite animates from there.
        if (idleFrames == 0)
            cursorFrame = 3;
        if (idleFrames == 40)
            cursorFrame = 4;
    }

    /**
     * At most one action per update, on the cursor cell. Key 256 clears; keys 512 << (d - 1) enter
     * digits 1..9, e.g. 131072 is digit 9; key 128 undoes.
     */
    private void handleInput() {
        int cell = nCursorY * 9 + nCursorX;
        if (wasPressed(256)) {
            idleFrames = 0;
            clearCell(cell);
            return;
        }
        if (wasPressed(512)) {
            idleFrames = 0;
            enterDigit(cell, 1);
            return;
        }
        if (wasPressed(1024)) {
            idleFrames = 0;
            enterDigit(cell, 2);
            return;
        }
        if (wasPressed(2048)) {
            idleFrames = 0;
            enterDigit(cell, 3);
            return;
        }
        if (wasPressed(4096)) {
            idleFrames = 0;
            enterDigit(cell, 4);
            return;
        }
        if (wasPressed(8192)) {
            idleFrames = 0;
            enterDigit(cell, 5);
            return;
        }
        if (wasPressed(16384)) {
            idleFrames = 0;
            enterDigit(cell, 6);
            return;
        }
        if (wasPressed(32768)) {
            idleFrames = 0;
            enterDigit(cell, 7);
            return;
        }
        if (wasPressed(65536)) {
            idleFrames = 0;
            enterDigit(cell, 8);
            return;
        }
        if (wasPressed(131072)) {
            idleFrames = 0;
            enterDigit(cell, 9);
            return;
        }
        if (wasPressed(128)) {
            idleFrames = 0;
            // Undo has one step; pressing it again restores the same snapshot.
            restoreState();
            return;
        }
    }

    /**
     * Formats elapsedMillis as H:MM:SS; for example, 3725000 ms gives 1 h, 125000 ms left is 2
     * min, 5000 ms left is 5 s, so "1:02:05".
     */
    private String formatTime() {
        long hours = elapsedMillis / 3600000L;
        long minutes = (elapsedMillis - hours * 3600000L) / 60000L;
        long seconds = (elapsedMillis - (hours * 3600000L + minutes * 60000L)) / 1000L;
        return (new StringBuffer()).append(hours).append(":").append(10L <= minutes ? String.valueOf(minutes) : (new StringBuffer()).append("0").append(minutes).toString()).append(":").append(10L <= seconds ? String.valueOf(seconds) : (new StringBuffer()).append("0").append(seconds).toString()).toString();
    }

    private void updateElapsed() {
        elapsedMillis = System.currentTimeMillis() - startTimestamp;
    }

    private void syncStartTime() {
        startTimestamp = System.currentTimeMillis() - elapsedMillis;
    }

    private void notifySolved() {
        host.setSoftKeys(262140, -1);
    }

    /**
     * Copies the mode, cursor and every cell into the snapshot; savedCells must already have
     * puzzleData's length.
     */
    private void saveState() {
        savedPlaceMode = placeMode;
        savedCursorX = nCursorX;
        savedCursorY = nCursorY;
        for (int i = 0; i < puzzleData.length; i++) {
            savedCells[i] = puzzleData[i];
        }
    }

    private void restoreState() {
        placeMode = savedPlaceMode;
        nCursorX = savedCursorX;
        nCursorY = savedCursorY;
        for (int i = 0; i < puzzleData.length; i++) {
            puzzleData[i] = savedCells[i];
        }
        // The restored mode shows on the soft keys, as a toggle does.
        updateSoftKeys();
    }

    /**
     * These three forward to the host: queued key count, a key held now, and a key press consumed
     * once.
     */
    public final int getQueuedKeys() {
        return host.getQueuedKeys();
    }

    public final boolean isPressed(int key) {
        return host.isKeyHeld(key);
    }

    public final boolean wasPressed(int key) {
        return host.consumeKey(key);
    }

}
