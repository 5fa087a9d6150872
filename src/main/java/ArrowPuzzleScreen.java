/*
 * Runs a sorting round: four groups of tiles with the same animation are scattered in the top,
 * bottom, left and right parts of the screen, and the player must pick the groups with direction
 * keys in the order their tile counts were drawn. setState(0) calls layoutTiles to draw the
 * counts, shuffle which group gets which count and place tiles without overlap, and update then
 * passes each tick in state 1 to moveSelection. pickGroup compares the chosen group's size with
 * tileCounts[groupIndex]. After a ten-tick pause, moveSelection goes to state 3 when the sequence
 * is complete or to state 4 on any wrong pick. States 3 and 4 show a result animation for about 21
 * ticks, then call recordResult and start a new round or end in state 5.
 */
import javax.microedition.lcdui.Graphics;

public final class ArrowPuzzleScreen extends BrainScreen {

    /**
     * Position in tileCounts of the next count the player must match; reaching 4 completes the
     * round.
     */
    private int groupIndex;
    /**
     * Per group, 1 shows the idle animation and 2 marks a picked group whose done animation plays
     * until it finishes.
     */
    private int groupStates[];
    /**
     * Set only by the fourth correct pick; read when pauseTicks runs out to choose success or
     * failure.
     */
    private boolean groupComplete;
    /**
     * Indices 0 to 3 are the tile sprites of the four groups, each shared by every tile in its
     * group; 4 to 7 are the arrows of the centre piece.
     */
    private Sprite sprites[];
    /**
     * tileGrid[group][tile] holds the {x, y} centre of one tile.
     */
    private int tileGrid[][][];
    /**
     * Tile counts in the order they were drawn, before the shuffle; groups must be picked in this
     * order.
     */
    private int tileCounts[];
    /**
     * Countdown after the last or a wrong pick; while it is positive, further picks are ignored.
     */
    private int pauseTicks;

    public final void initialize(ResourceManager resources, Scene scene, Scene previousScene, Session session, int level, int mode) {
        super.initialize(resources, scene, previousScene, session, level, mode);
        setRoundLimits(15, 15);
        setScoreThresholds(950, 2300);
        tileCounts = new int[4];
        groupStates = new int[4];
        // Eight sprites from the same resource; layoutTiles and setGroupState choose their
        // animations.
        sprites = new Sprite[8];
        for (int i = 0; i < sprites.length; i++) {
            Sprite sprite = resources.createSprite(34, 0);
            sprites[i] = sprite;
        }

        setState(0);
    }

    public final boolean update() {
        switch (state) {
            // State 0 exists only so that setState(0) can lay out a new round, and play starts on
            // the next tick.
            case 0:
                setState(1);
                break;

            case 1:
                moveSelection();
                break;

            case 3:
            case 4:
                // ticks is post-incremented from 0, so this first holds on the 22nd tick in state
                // 3 or 4; state 3 is success.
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

    public final void paint(Graphics graphics) {
        switch (state) {
            case 0:
                drawCenterPiece(graphics, width / 2, super.height / 2);
                drawHud(graphics);
                break;

            case 1:
                drawTiles(graphics);
                break;

            case 3:
            case 4:
                drawTiles(graphics);
                // Result animation set in setState: 0 for success, 3 for failure.
                pickLevel[0].update();
                pickLevel[0].draw(graphics, width / 2, super.height / 2);
                break;

            case 5:
                drawTiles(graphics);
                break;
        }
    }

    /**
     * Runs the entry actions for newState before storing it, so the cases still see the previous
     * state; state 1 needs no setup.
     */
    public final void setState(int newState) {
        switch (newState) {
            case 0:
                resetInput();
                resetStartIfIdle();
                // index is the inherited level number, used as the row of LevelTables.levelCounts.
                layoutTiles(index);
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
                markEnd();
                break;
        }
        state = newState;
    }

    private void layoutTiles(int level) {
        groupIndex = 0;
        groupComplete = false;
        pauseTicks = 0;
        tileGrid = new int[4][][];
        int counts[] = new int[4];
        // Each count comes from the [min, max] pair stored for this level and slot, and tileCounts
        // keeps this order.
        for (int i = 0; i < counts.length; i++) {
            counts[i] = randomInt(LevelTables.levelCounts[level][i][0], LevelTables.levelCounts[level][i][1]);
            tileCounts[i] = counts[i];
        }

        // Only the copy is shuffled, so group k gets counts[k] tiles while the required order
        // stays in tileCounts; e.g. drawn {2, 3, 4, 5} shuffled to {4, 2, 5, 3} means the bottom
        // group, with 2 tiles, must be picked first.
        shuffle(counts);
        for (int j = 0; j < tileGrid.length; j++) {
            tileGrid[j] = new int[counts[j]][2];
        }

        // Areas for the top, bottom, left and right groups: x, y, width, height
        int areas[][] = {
            {
                15, 23, width - 30, super.height / 3 - 23
            }, {
                15, (bottomY / 3) * 2 + 11, width - 30, super.height / 3 - 23 - 11
            }, {
                15, 23, width / 3 - 15, bottomY - 46
            }, {
                (width / 3) * 2, 23, width / 3 - 15, bottomY - 46
            }
        };
        for (int k = 0; k < tileGrid.length; k++) {
            int placed = 0;
            while (placed < tileGrid[k].length) {
                // Spread is half the group's nominal span (15 px per tile across, 23 down), capped
                // at half the area; e.g. 5 tiles in a 210 px wide area give min(105, 37) = 37, so
                // x falls within about 37 px of the area's centre.
                int spreadX = Math.min(areas[k][2] / 2, (tileGrid[k].length * 15) / 2);
                int spreadY = Math.min(areas[k][3] / 2, (tileGrid[k].length * 23) / 2);
                int tileX = (areas[k][0] + areas[k][2] / 2) + randomInt(-spreadX, spreadX);
                int tileY = (areas[k][1] + areas[k][3] / 2) + randomInt(-spreadY, spreadY);
                // A rejected point is simply redrawn until every tile of the group has a free
                // spot.
                if (false == overlapsTile(tileX, tileY, 7, 7)) {
                    tileGrid[k][placed][0] = tileX;
                    tileGrid[k][placed][1] = tileY;
                    placed++;
                }
            }
        }

        // Each group gets its idle animation, all four group sprites advance once, and the idle
        // animation is set again.
        for (int i2 = 0; i2 < 4; i2++) {
            setGroupState(i2, 1);
            animateGroups();
            setGroupState(i2, 1);
        }

        // The arrows get their resting animations and stop; moveSelection switches one to its
        // pressed animation when its key is pressed.
        sprites[6].setAnimation(4, false);
        sprites[6].stop();
        sprites[4].setAnimation(0, false);
        sprites[4].stop();
        sprites[7].setAnimation(6, false);
        sprites[7].stop();
        sprites[5].setAnimation(2, false);
        sprites[5].stop();
    }

    /**
     * True when the point lies within w across and h down of any tile centre in tileGrid, edges
     * included. Slots not yet placed still hold {0, 0} and are tested too, but the areas start at
     * x 15 and y 23, so candidates never come that close to the origin.
     */
    private boolean overlapsTile(int x, int y, int w, int h) {
        for (int i = 0; i < tileGrid.length; i++) {
            for (int j = 0; j < tileGrid[i].length; j++) {
                int tileX = tileGrid[i][j][0];
                int tileY = tileGrid[i][j][1];
                if (x <= tileX + w && tileX <= x + w && y <= tileY + h && tileY <= y + h) {
                    return true;
                }
            }

        }

        return false;
    }

    /**
     * A picked group (state 2) is drawn only until its done animation finishes, after which its
     * tiles no longer appear.
     */
    private void drawTiles(Graphics graphics) {
        for (int i = 0; i < tileGrid.length; i++) {
            for (int j = 0; j < tileGrid[i].length; j++) {
                int x = tileGrid[i][j][0];
                int y = tileGrid[i][j][1];
                switch (groupStates[i]) {
                    case 0:
                    case 1:
                        sprites[i].draw(graphics, x, y);
                        break;

                    case 2:
                        if (false == sprites[i].isFinished()) {
                            sprites[i].draw(graphics, x, y);
                        }
                        break;
                }
            }

        }

        // The centre piece and HUD are drawn last, so they sit over the tiles.
        drawCenterPiece(graphics, width / 2, super.height / 2);
        drawHud(graphics);
    }

    /**
     * Advances the arrows as it draws them, so they keep animating in every state that paints the
     * centre piece.
     */
    private void drawCenterPiece(Graphics graphics, int x, int y) {
        int xOffset = 0;
        // Advance the four arrow animations
        sprites[6].update();
        sprites[4].update();
        sprites[7].update();
        sprites[5].update();

        // Left, top, right and bottom arrows, each centred on its point
        drawSprite(graphics, sprites[6], x - 16, y, 3);
        drawSprite(graphics, sprites[4], x, y - 16, 3);
        drawSprite(graphics, sprites[7], x + 16, y, 3);
        drawSprite(graphics, sprites[5], x, y + 16, 3);
    }

    // Draws a sprite placed at (x, y) according to the alignment flags
    private void drawSprite(Graphics graphics, Sprite sprite, int x, int y, int flags) {
        // Horizontal flags are checked as 1 before 8, and vertical flags as 16, then 32, then 2;
        // flags 3 centre both axes, so a 20 by 10 sprite at (100, 50) is drawn at (90, 45).
        int xPos = x;
        int yPos = y;

        if ((flags & 4) == 0) { // Flag 4 leaves x unchanged
            if ((flags & 1) != 0) { // Center horizontally
                xPos -= sprite.getWidth() / 2;
            } else if ((flags & 8) != 0) { // Shift left by the width
                xPos -= sprite.getWidth();
            }
        }

        if ((flags & 64) == 0) { // Flag 64 leaves y unchanged
            if ((flags & 16) != 0) { // Shift down by the height
                yPos += sprite.getHeight();
            } else if ((flags & 32) != 0) { // Shift up by the height
                yPos += -sprite.getHeight();
            } else if ((flags & 2) != 0) { // Center vertically
                yPos += -sprite.getHeight() / 2;
            }
        }

        sprite.draw(graphics, xPos, yPos);
    }

    private void moveSelection() {
        // Only one key is handled per tick, tested as left, right, top, bottom; each picks the
        // group in that part of the screen and plays the pressed animation of the matching arrow.
        if (isKeyPressed(4098)) {
            pickGroup(2);
            sprites[6].setAnimation(5, false);
        } else if (isKeyPressed(16392)) {
            pickGroup(3);
            sprites[7].setAnimation(7, false);
        } else if (isKeyPressed(1028)) {
            pickGroup(0);
            sprites[4].setAnimation(1, false);
        } else if (isKeyPressed(65552)) {
            pickGroup(1);
            sprites[5].setAnimation(3, false);
        }
        // Group sprites advance every tick, with or without input.
        animateGroups();
        // The round's result is decided only when the pause started by pickGroup reaches zero.
        if (0 < pauseTicks) {
            pauseTicks--;
            if (0 == pauseTicks) {
                if (groupComplete) {
                    setState(3);
                } else {
                    setState(4);
                }
            }
        }
    }

    /**
     * A pick is correct when the group has not been picked yet and its tile count equals the next
     * count in tileCounts; if two groups have the same count, either one is accepted. A wrong pick
     * ends the round as a failure once the pause runs out.
     */
    private void pickGroup(int group) {
        if (0 < pauseTicks) {
            return;
        }
        if (2 != groupStates[group] && tileGrid[group].length == tileCounts[groupIndex]) {
            groupIndex++;
            // The fourth correct pick starts the success pause.
            if (tileGrid.length <= groupIndex) {
                groupComplete = true;
                pauseTicks = 10;
            }
            setGroupState(group, 2);
        } else {
            groupComplete = false;
            pauseTicks = 10;
        }
    }

    /**
     * Each group has its own animation ids for idle and done; state 0 only stores the value.
     */
    private void setGroupState(int group, int newState) {
        groupStates[group] = newState;
        switch (newState) {
            case 0:
                break;

            case 1:
                int idleAnimations[] = {
                    8, 11, 14, 17
                };
                sprites[group].setAnimation(idleAnimations[group], false);
                break;

            case 2:
                int doneAnimations[] = {
                    10, 13, 16, 19
                };
                sprites[group].setAnimation(doneAnimations[group], false);
                break;
        }
    }

    /**
     * Advances only sprites 0 to 3, the group tiles; the arrows advance in drawCenterPiece.
     */
    private void animateGroups() {
        for (int i = 0; i < groupStates.length; i++) {
            sprites[i].update();
        }

    }
}
