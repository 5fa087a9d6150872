/*
 * Runs a number-sum round: a grid shows consecutive numbers from a range in Tables.hits, the
 * target is the sum of a random choice of a set count of them, and the player picks that many
 * distinct cells whose sum must equal it. setState(0) builds the level and update moves to input
 * state 1, where arrow keys move a grid cursor and confirm picks a cell. After the final pick the
 * running sum step is compared with the target for state 3 or 4; after a delay the result is
 * recorded and a new round or end state 5 follows.
 */
import javax.microedition.lcdui.Graphics;

public final class PickScreen extends MiniGame {
    /**
     * Sprites 0 to 24 are grid cells, 25 to 30 the picks shown below the grid, then TOTAL, the
     * underline and the cursor; all 34 come from asset (22, 2) and differ only by animation.
     */
    private static final int UNDERLINE = 32;
    private static final int CURSOR = 33;
    private static final int TOTAL    = 31;
    /**
     * Grid values in ascending order; a cell's index is col + row * columns.
     */
    private int[] slots;
    /**
     * Per cell, whether it was picked this round; a taken cell cannot be picked again.
     */
    private boolean[] taken;
    /**
     * Picked values in pick order, with -1 for places not yet filled.
     */
    private int[] chosen;
    /**
     * Index of the next place in chosen; it stops at the last index instead of going past it.
     */
    private int chosenCount;
    private int col, row;
    private Sprite[] sprites;

    public final void start(AssetManager assetSystem, Subsystem gfxSystem, Subsystem mediaPlayer, UserPrefs userPrefs, int maxX, int maxY) {
        super.start(assetSystem, gfxSystem, mediaPlayer, userPrefs, maxX, maxY);
        setCounts(8, 8);
        setLimits(580, 2400);
        sprites = new Sprite [34];
        for (int i = 0; i < sprites.length; i++) {
            sprites [ i ] = assetSystem.loadSprite(22, 2);
        }
        sprites[UNDERLINE].setAnimation(56, false);
        sprites[UNDERLINE].freeze();
        sprites[CURSOR].setAnimation(29, true);
        sprites[CURSOR].freeze();
        setState(0);
    }

    public final boolean update() {
        switch (state) {
        case 0:
            setState(1);
            break;
        case 1:
            handleInput();
            break;
        case 3:
        case 4:
            // ticks was zeroed on entering state 3 or 4 and is compared before incrementing, so
            // the result is recorded on the 22nd update.
            if (20 < ticks++) {
                recordResult(3 == state);
                if (isDone()) {
                    setState(5);
                } else {
                    setState(0);
                }
            }
            break;
        case 5:
            return false;
        }
        return true;
    }

    public final void paint(Graphics g) {
        switch (state) {
        case 0:
            break;
        case 1:
            drawGrid(g);
            break;
        case 3:
        case 4:
            drawGrid(g);
            pickLevel[0].tick();
            pickLevel[0].draw(g, width / 2 +0, height / 2 +0);
            break;
        }
    }

    public final void setState(int nextState) {
        switch (nextState) {
        case 0:
            clearInput();
            prepareRound();
            initLevel(index);
            break;
        case 3:
            ticks = 0;
            pickLevel[0].setAnimation(0, false);
            break;
        case 4:
            host.signalFailure();
            ticks = 0;
            pickLevel[0].setAnimation(3, false);
            break;
        case 5:
            finish();
            break;
        }
        state = nextState;
    }

    private void initLevel(int level) {
        // A row {1, 9, 3} gives slots 1 to 9 and a target built from 3 of them.
        int start = Tables.hits[level][0];
        int end = Tables.hits[level][1]+1;
        int goal = Tables.hits[level][2];
        slots = new int[end - start];
        int i = 0;
        for (int j = start; j < end; j++) {
            slots [ i++] = j;
        }
        // the target is the sum of a random choice; the grid itself stays ordered
        shuffle(slots);
        resetStartIfIdle = 0;
        // After the shuffle the first goal entries are a random subset, so some set of distinct
        // cells always reaches the target; if 7, 2, 5 come first the target is 14.
        for (i = 0; i < goal; i++) {
            resetStartIfIdle += slots [ i ];
        }
        i = 0;
        // Rewrites the values in order, undoing the shuffle so the grid reads ascending.
        for (int j = start; j < end; j++) {
            slots [ i++] = j;
        }
        taken = new boolean [slots.length];
        for (i = 0; i < taken.length; i++) {
            taken [ i ] = false;
        }
        chosen = new int [goal];
        for (i = 0; i < chosen.length; i++) {
            chosen [ i ] = -1;
        }
        chosenCount = 0;
        // step holds the running sum of picks and must start at 0 for isAtTarget.
        step = 0;
        col = 0;
        row = 0;
        // Only sprites 0 to 24 and 25 to 30 are reset here, which bounds the grid and pick counts.
        for (i = 0; i < 25; i++) {
            sprites[i].setAnimation(2, false);
        }
        for (i = 25; i < 31; i++) {
            sprites[i].setAnimation(16, false);
        }
        sprites[TOTAL].setAnimation(59, false);
    }

    private void drawGrid(Graphics g) {
        int cols = Tables.gridColumns[index];
        // Integer division; 9 values in 3 columns give 3 rows.
        int rows = slots.length / cols;
        final int SPACE_X = 36;
        final int SPACE_Y = 30;
        int x;
        int y;
        // Grid is centred horizontally with a 4-pixel shift and raised 50 pixels above vertical
        // centre.
        x = (width - SPACE_X * cols) / 2 + 4;
        int offsetY = height - SPACE_Y * rows;
        offsetY = offsetY / 2;
        y = offsetY - 50;
        final int curpos = col + row * cols;
        for (int i = 0; i < slots.length; i++) {
            int px = x + SPACE_X * (i % cols);
            int py = y + SPACE_Y * (i / cols);
            if (curpos == i) {
                // The cursor sprite replaces a cell only once that cell's own animation has
                // finished and is shown; while a pick animation plays the cell draws normally.
                if (sprites[i].isFinished() &&
                        false == sprites[i].hidden) {
                    drawCursorCell(g, slots[i], px, py);
                } else
                if (taken[i]) {  // scale 3
                    drawCell(g, i, slots[i], 3, px, py);
                } else { // scale 0
                    drawCell(g, i, slots[i], 0, px, py);
                }
            } else if (taken[i]) { // scale 3
                drawCell(g, i, slots[i], 3, px, py);
            } else { // scale 0
                drawCell(g, i, slots[i], 0, px, py);
            }
        }
        drawUnderline(g, 185);
        // Width of one line of up to three picks plus the total, estimated from widthOf of TOTAL
        // and the 14-pixel symbol gap; it centres the pick rows.
        int lineWidth = widthOf(sprites[TOTAL]) + 1;
        for (int i = 0; i < Math.min(3, chosen.length); i++) {
            lineWidth += widthOf(sprites[TOTAL]) + 1;
            lineWidth += 14;
        }
        int offsetX = (width - lineWidth) / 2;
        offsetY = 200;
        if (3 <= chosen.length) {
            offsetY = 200;
        }
        for (int i = 0; i < chosen.length; i++) {
            // From the fourth pick on, the row restarts at the left of the centred line, 25 pixels
            // lower.
            if (3 == i) {
                offsetX = (width - lineWidth) / 2;
                offsetY = 225;
            }
            if (i <= chosenCount) { // scale 1
                // Unfilled places hold -1, which drawCell never prints, so only the sprite shows.
                drawCell(g, 25 + i, chosen [ i ], 1, offsetX, offsetY);
            } else { // scale 1
                drawCell(g, 25 + i, chosen [ i ], 1, offsetX, offsetY);
            }
            offsetX += 32;
            // Symbol code 10 follows the last pick and 12 goes between picks; the total is drawn
            // after the last symbol.
            if (chosen.length - 1 == i) {
                int code = 10;
                drawSymbol(g, code, offsetX, offsetY+6);
            } else {
                int code = 12;
                drawSymbol(g, code, offsetX, offsetY+6);
            }
            offsetX += 14;
        }
        drawCell(g, TOTAL, resetStartIfIdle, 4, offsetX, offsetY);
        drawOverlay(g);
    }

    private void handleInput() {
        int cols = Tables.gridColumns[index];
        int rows = slots.length / cols;
        // Arrow keys wrap at the grid edges; several can act in one update because none returns
        // early.
        if (isKeyPressed(0x1002)) { col -= 1; if (col < 0) col = cols - 1; }
        if (isKeyPressed(0x4008)) { col += 1; if (cols <= col) col = 0; }
        if (isKeyPressed(0x0404)) { row -= 1; if (row < 0) row = rows - 1; }
        if (isKeyPressed(0x10010)) { row += 1; if (rows <= row) row = 0; }
        if (isKeyPressed(0x2020)) {
            int slot = col + (row) * cols;
            // Picking a taken cell does nothing, so each value counts at most once.
            if (false == taken[slot]) {
                chosen [ chosenCount ] = slots[slot];
                taken[slot] = true;
                sprites[slot].setAnimation(7, false);
                sprites[slot].queueAnimation(44, false);
                sprites[chosenCount + 25].setAnimation(44, false);
                // With target 14, picking 3, 5 and 6 succeeds even though the target came from
                // other numbers.
                step += chosen [ chosenCount ];
                // The final pick leaves chosenCount on the last place and triggers the comparison.
                if (chosenCount < chosen.length - 1) {
                    chosenCount += 1;
                } else {
                    if (isAtTarget()) setState(3);
                    else setState(4);
                }
            }
        }
    }

    private void drawCell(Graphics g, int what, int value, int scale, int px, int py) {
        int pad_x = 0;
        int pad_y = 0;
        sprites[what].tick();
        sprites[what].draw(g, px + pad_x, py + pad_y);
        // Numbers show only for positive values once the sprite's animation has finished and it is
        // shown, so 0 and -1 never appear.
        if (0 < value
                && sprites[what].isFinished()
                &&
                false == sprites[what].hidden
                ) {
            fontSet = 1;
            fontScale = scale;
            drawNumber(g, value,
                px + pad_x + 11, py + pad_y + 6);
        }
    }

    private void drawCursorCell(Graphics g, int value, int px, int py) {
        int pad_x = 0;
        int pad_y = 0;
        sprites[CURSOR].tick();
        sprites[CURSOR].draw(g, px + pad_x, py + pad_y);
        fontSet = 1;
        fontScale = 2;
        drawNumber(g, value,
            px + pad_x + 11, py + pad_y + 6);
    }

    private void drawNumber(Graphics g, int n, int px, int py) {
        // Negative values are skipped; 27 draws 2 at px - 3 and 7 at px + 4.
        if (0 <= n) {
            if (n < 10) {
                drawGlyph(g, n, px, py, 20);
            } else {
                drawGlyph(g, n / 10, px - 7 + 4, py, 20);
                drawGlyph(g, n % 10, px    + 4, py, 20);
            }
        }
    }

    private void drawUnderline(Graphics g, int y) {
        int px = 0;
        int n = sprites[UNDERLINE].getWidth();
        // Tiles the underline from x 0 across the full screen width.
        while (px < width) {
            sprites[UNDERLINE].draw(g, px, y);
            px += n;
        }
    }

    private void drawSymbol(Graphics g, int n, int px, int py) {
        drawGlyph(g, n, px, py, 20);
    }

    private boolean isAtTarget() {
        // Success depends only on the sum, not on which cells were picked.
        if (resetStartIfIdle == step) {
            return true;
        }
        return false;
    }
}
