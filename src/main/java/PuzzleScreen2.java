/*
 * Runs one round of a picking puzzle. Four groups of markers are scattered in the top, bottom,
 * left and right areas of the screen, and the player must pick the groups with keys in the order
 * their sizes were drawn. tick drives a state machine: 0 builds a level, 1 takes input, 3 and 4
 * show a success or failure result, and 5 ends the round. paint draws whatever the current state
 * shows. setupLevel fills stageSizes and cells, pickGroup checks each pick against
 * stageSizes[stage], and handleInput turns a pending delayTicks into the result state.
 */
import javax.microedition.lcdui.Graphics;

public final class PuzzleScreen2 extends GameScreenBase {
    /**
     * Group sizes in the order they were drawn, before shuffling; stageSizes[stage] is the size
     * the next pick must match.
     */
    private int[] stageSizes;
    /**
     * cells[group][k] holds the x and y of one marker, so cells[g].length is that group's size.
     */
    private int[][][] cells;
    /**
     * Count of correct picks made so far in this level, from 0 to 4.
     */
    private int stage;
    private boolean stageDone;
    private int delayTicks;
    /**
     * Per-group display state: 1 shows the group, and 2 plays its second animation and hides the
     * group once that finishes.
     */
    private int[] spriteStates;
    /**
     * Indices 0 to 3 draw the groups; 6, 4, 7 and 5 are the markers drawn left of, above, right of
     * and below the centre.
     */
    private Sprite[] boardSprites;

    public PuzzleScreen2() {
    }

    public final void initialize(SpriteLoader loader, Layer largeFont, Layer smallFont, SoundPlayer sound, int width, int height) {
        super.initialize(loader, largeFont, smallFont, sound, width, height);
        setLimits(15, 15);
        setTimeLimits(950, 2300);
        stageSizes = new int[4];
        spriteStates = new int[4];
        boardSprites = new Sprite[8];
        for (int i = 0; i < boardSprites.length; i++) {
            Sprite sprite = loader.createSprite(34, 0);
            boardSprites[i] = sprite;
        }
        setState(0);
    }

    public final boolean tick() {
        switch (state) {
            default:
                break;

            case 0:
                setState(1);
                break;

            case 1:
                handleInput();
                break;

            case 3:
            case 4:
                // tick is compared before it is incremented, so the result shows for 22 ticks: the
                // test fails at 0 to 20 and passes at 21.
                if (20 < tick++) {
                    // Passes true after state 3 and false after state 4; then either the round
                    // ends or a fresh level is built in state 0.
                    advance(3 == state);
                    if (isComplete()) {
                        setState(5);
                        break;
                    }
                    setState(0);
                }
                break;

            case 5:
                // This is the only state in which tick returns false; every other state returns
                // true.
                return false;
        }
        return true;
    }

    public final void paint(Graphics graphics) {
        switch (state) {
            case 0:
                // In state 0 the groups are not drawn, only the markers and HUD.
                drawSprites(graphics, screenWidth / 2, super.screenHeight / 2);
                drawHud(graphics);
                break;

            case 1:
                drawScene(graphics);
                break;

            case 3:
            case 4:
                drawScene(graphics);
                // sprites[0] plays the result animation chosen in setState, drawn over the board
                // at the screen centre.
                sprites[0].update();
                sprites[0].draw(graphics, screenWidth / 2, super.screenHeight / 2);
                break;

            case 5:
                drawScene(graphics);
        }
    }

    public final void setState(int state) {
        switch (state) {
            case 0:
                clearKeys();
                resetTimer();
                setupLevel(levelIndex);
                break;

            case 3:
                tick = 0;
                sprites[0].setAnimation(0, false);
                break;

            case 4:
                canvas.vibrate();
                tick = 0;
                sprites[0].setAnimation(3, false);
                break;

            case 5:
                markEnd();
                break;
        }
        // The state is stored after the entry work, so state 1, which needs no entry work, just
        // falls through to here.
        this.state = state;
    }

    private void setupLevel(int level) {
        stage = 0;
        stageDone = false;
        delayTicks = 0;
        cells = new int[4][][];
        int[] counts = new int[4];
        for (int i = 0; i < counts.length; i++) {
            // Each group's size is drawn from its range, index 0 to index 1.
            counts[i] = randomInRange(LevelData.groupSizeRanges[level][i][0], LevelData.groupSizeRanges[level][i][1]);
            stageSizes[i] = counts[i];
        }
        // Only counts is shuffled to assign sizes to screen areas, so the required order stays as
        // drawn. For example, sizes drawn as 3, 5, 2, 6 and shuffled to 6, 2, 3, 5 put 6 markers
        // at the top, yet the first pick must be the group of 3.
        shuffle(counts);
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new int[counts[i]][2];
        }
        // placement areas: top, bottom, left, right
        int[][] rects = {{15, 20, screenWidth - 30, super.screenHeight / 3 - 20}, {15, lineY / 3 * 2 + 10, screenWidth - 30, super.screenHeight / 3 - 20 - 10}, {15, 20, screenWidth / 3 - 15, lineY - 40}, {screenWidth / 3 * 2, 20, screenWidth / 3 - 15, lineY - 40}};
        for (int i = 0; i < cells.length; i++) {
            int j = 0;
            while (j < cells[i].length) {
                // Scatter is limited to half the area and to about 7 pixels per marker
                // horizontally and 10 vertically, so small groups stay near the area centre; 4
                // markers spread at most 30 pixels either side.
                int spreadX = Math.min(rects[i][2] / 2, cells[i].length * 15 / 2);
                int spreadY = Math.min(rects[i][3] / 2, cells[i].length * 20 / 2);
                int cellX = rects[i][0] + rects[i][2] / 2 + randomInRange(-spreadX, spreadX);
                int cellY = rects[i][1] + rects[i][3] / 2 + randomInRange(-spreadY, spreadY);
                // A candidate too close to any marker is rejected, and j advances only on success,
                // so the loop retries until it finds a free spot.
                if (false == overlaps(cellX, cellY, 7, 7)) {
                    cells[i][j][0] = cellX;
                    cells[i][j][1] = cellY;
                    j++;
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            setSpriteState(i, 1);
            animateGroups();
            setSpriteState(i, 1);
        }
        // Sets the four markers to their starting animations; handleInput switches each to the
        // next animation when its key is pressed.
        boardSprites[6].setAnimation(4, false);
        boardSprites[6].applyFrame();
        boardSprites[4].setAnimation(0, false);
        boardSprites[4].applyFrame();
        boardSprites[7].setAnimation(6, false);
        boardSprites[7].applyFrame();
        boardSprites[5].setAnimation(2, false);
        boardSprites[5].applyFrame();
    }

    private boolean overlaps(int x, int y, int w, int h) {
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                int cx = cells[i][j][0];
                int cy = cells[i][j][1];
                // Two points collide when they are within w horizontally and h vertically. With 7
                // and 7, a marker at (40,50) blocks (47,43) but not (48,50).
                if (x <= cx + w && cx <= x + w && y <= cy + h && cy <= y + h) {
                    return true;
                }
            }
        }
        return false;
    }

    private void drawScene(Graphics graphics) {
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                int x = cells[i][j][0];
                int y = cells[i][j][1];
                // State 2 draws only until the animation has finished, so a correctly picked group
                // disappears once it plays out.
                switch (spriteStates[i]) {
                    case 0:
                    case 1:
                        boardSprites[i].draw(graphics, x, y);
                        break;

                    case 2:
                        if (false == boardSprites[i].isFinished()) {
                            boardSprites[i].draw(graphics, x, y);
                        }
                        break;
                }
            }
        }

        drawSprites(graphics, screenWidth / 2, super.screenHeight / 2);
        drawHud(graphics);
    }

    private void drawSprites(Graphics graphics, int centerX, int centerY) {
        boardSprites[6].update();
        boardSprites[4].update();
        boardSprites[7].update();
        boardSprites[5].update();

        // Alignment 3 centres each marker on its point, 26 pixels from the given centre.
        drawSpriteAligned(graphics, boardSprites[6], centerX - 26, centerY, 3);
        drawSpriteAligned(graphics, boardSprites[4], centerX, centerY - 26, 3);
        drawSpriteAligned(graphics, boardSprites[7], centerX + 26, centerY, 3);
        drawSpriteAligned(graphics, boardSprites[5], centerX, centerY + 26, 3);
    }

    private void drawSpriteAligned(Graphics graphics, Sprite sprite, int x, int y, int alignment) {
        int drawX = x;
        int drawY = y;
        // Bit 4 leaves x as given; otherwise bit 1 centres horizontally and bit 8 puts the right
        // edge at x.
        if ((alignment & 4) == 0) {
            if ((alignment & 1) != 0) {
                drawX -= sprite.getWidth() / 2;
            } else if ((alignment & 8) != 0) {
                drawX -= sprite.getWidth();
            }
        }
        // Bit 0x40 leaves y as given; otherwise 0x10 moves down by the height, 0x20 moves up by
        // the height and 2 moves up by half. With alignment 3, a 20 by 16 sprite at (100,80) is
        // drawn at (90,72).
        if ((alignment & 0x40) == 0) {
            if ((alignment & 0x10) != 0) {
                drawY += sprite.getHeight();
            } else if ((alignment & 0x20) != 0) {
                drawY += -sprite.getHeight();
            } else if ((alignment & 2) != 0) {
                drawY += -sprite.getHeight() / 2;
            }
        } else {
            drawY = y;
        }
        sprite.draw(graphics, drawX, drawY);
    }

    private void handleInput() {
        // The else-if chain handles at most one pick per tick, checked for groups 2, 3, 0 and 1 in
        // that order.
        if (isKeyPressed(4098)) {
            pickGroup(2);
            boardSprites[6].setAnimation(5, false);
        } else if (isKeyPressed(16392)) {
            pickGroup(3);
            boardSprites[7].setAnimation(7, false);
        } else if (isKeyPressed(1028)) {
            pickGroup(0);
            boardSprites[4].setAnimation(1, false);
        } else if (isKeyPressed(65552)) {
            pickGroup(1);
            boardSprites[5].setAnimation(3, false);
        }
        animateGroups();
        // delayTicks, set by pickGroup, holds the board for 10 ticks before the result; at zero,
        // stageDone chooses success or failure.
        if (0 < delayTicks) {
            delayTicks--;
            if (0 == delayTicks) {
                if (stageDone) {
                    setState(3);
                } else {
                    setState(4);
                }
            }
        }
    }

    private void pickGroup(int index) {
        // Picks are ignored while a result is pending.
        if (0 < delayTicks) {
            return;
        }
        // Only sizes are compared, so when two groups have equal sizes, either one is accepted for
        // that step.
        if (cells[index].length == stageSizes[stage]) {
            stage++;
            // After the fourth correct pick the level is won, with the same 10-tick delay a miss
            // gets.
            if (cells.length <= stage) {
                stageDone = true;
                delayTicks = 10;
            }
            setSpriteState(index, 2);
        } else {
            // A wrong pick fails the level; clearing stageDone makes the delay end in state 4.
            stageDone = false;
            delayTicks = 10;
        }
    }

    private void setSpriteState(int index, int value) {
        // Value 0 only records the state; 1 and 2 take each group's animation from the tables
        // below, indexed by group.
        spriteStates[index] = value;
        switch (value) {
            case 0:
                break;

            case 1:
                int[] frames = {8, 11, 14, 17};
                boardSprites[index].setAnimation(frames[index], false);
                break;

            case 2:
                frames = new int[] {10, 13, 16, 19};
                boardSprites[index].setAnimation(frames[index], false);
                break;

            default:
                break;
        }
    }

    private void animateGroups() {
        // spriteStates has 4 entries, so only group sprites 0 to 3 are stepped here; the markers
        // are stepped in drawSprites.
        for (int i = 0; i < spriteStates.length; i++) {
            boardSprites[i].update();
        }
    }
}
