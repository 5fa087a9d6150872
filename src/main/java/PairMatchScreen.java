/*
 * Runs a memory round: pairs of cards with matching faces are shuffled into a grid and shown face
 * up for a number of ticks set by the level, then turned down so the player can move a wrapping
 * cursor and turn cards two at a time. setState(0) builds the cards, and tick moves through the
 * preview state 6 into the play state 7, where moveCursor handles keys. A mismatched pair sends
 * the round to failure state 4, and matching all pairs reaches success state 3. Either result
 * shows an animation for about 21 ticks, reports through advance, and starts a new round or ends
 * in state 5.
 */
import javax.microedition.lcdui.Graphics;

public final class PairMatchScreen extends GameScreenBase {

    /**
     * Counts ticks of the preview and of waiting for a first pick, compared with
     * LevelData.idleLimits for the level.
     */
    private int idleTicks;
    private int cursorY;
    private int cursorX;
    /**
     * Row of the card turned in the current turn, or -1 between turns.
     */
    private int firstPicked;
    /**
     * Sprite 0 is drawn under every card, 1 is the cursor, 2 and 3 are overlays on revealed cards,
     * and 5 + face is a face image, so 25 sprites allow faces 0 to 19.
     */
    private Sprite sprites[];
    /**
     * Rows of {face, revealed, matched}, the last two 0 or 1, stored in row-major grid order.
     */
    private int cardState[][];
    /**
     * Cards turned this round; an even value means the next pick starts a turn.
     */
    private int moveCount;

    public PairMatchScreen() {
        idleTicks = 0;
    }

    public final void initialize(SpriteLoader resources, Layer largeFont, Layer smallFont, SoundPlayer sounds, int width, int height) {
        super.initialize(resources, largeFont, smallFont, sounds, width, height);
        setLimits(8, 8);
        setTimeLimits(1000, 2500);
        sprites = new Sprite[25];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = resources.createSprite(25, i);
        }

        sprites[1].setAnimation(1, true);
        setState(0);
    }

    public final boolean tick() {
        switch (state) {
            case 0:
                // setState(0) has already built the cards, so the round goes straight to the
                // face-up preview.
                setState(6);
                break;

            case 3:
            case 4:
                // tick is reset to 0 on entry, so this fires on the 22nd tick; state 3 is success.
                if (20 < tick++) {
                    advance(3 == state);
                    if (isComplete()) {
                        setState(5);
                    } else {
                        setState(0);
                    }
                }
                break;

            case 5:
                return false;

            case 6:
                // Post-increment from 0 makes the preview last limit + 2 ticks and leaves
                // idleTicks at limit + 2 when play starts.
                if (LevelData.idleLimits[levelIndex] < idleTicks++) {
                    setState(7);
                }
                break;

            case 7:
                moveCursor();
                break;
        }
        return true;
    }

    public final void paint(Graphics graphics) {
        switch (state) {
            case 0:
                drawBoard(graphics);
                break;

            case 3:
            case 4:
                drawBoard(graphics);
                super.sprites[0].update();
                super.sprites[0].draw(graphics, screenWidth / 2 - 4, screenHeight / 2 - 4);
                break;

            // The end state draws nothing.
            case 5:
                break;

            case 6:
                drawBoard(graphics);
                break;

            case 7:
                drawBoard(graphics);
                break;
        }
    }

    public final void setState(int newState) {
        switch (newState) {
            case 0:
                clearKeys();
                resetTimer();
                buildCards(levelIndex);
                idleTicks = 0;
                break;

            case 3:
                tick = 0;
                super.sprites[0].setAnimation(0, false);
                break;

            case 4:
                canvas.vibrate();
                tick = 0;
                super.sprites[0].setAnimation(3, false);
                break;

            case 5:
                markEnd();
                break;

            case 6:
                idleTicks = 0;
                break;

            case 7:
                clearKeys();
                // Entering play turns every unmatched card face down, ending the preview.
                hideUnmatched();
                break;
        }
        state = newState;
    }

    private void buildCards(int level) {
        // Each pair shares a face id; all cards start revealed and unmatched
        cardState = new int[LevelData.cardCounts[level]][3];
        // Rows 2i and 2i+1 share face i, so an 8-card level uses faces 0 to 3.
        for (int i = 0; i < cardState.length / 2; i++) {
            cardState[i * 2 + 1][0] = i;
            cardState[i * 2][0] = i;
            cardState[i * 2 + 1][1] = 1;
            cardState[i * 2][1] = 1;
            cardState[i * 2 + 1][2] = 0;
            cardState[i * 2][2] = 0;
        }

        // The shuffle moves whole rows, so each card keeps its face and flags.
        shuffleRows(cardState, 0, cardState.length - 1);
        cursorX = 0;
        cursorY = 0;
        firstPicked = -1;
        moveCount = 0;
    }

    private void drawBoard(Graphics graphics) {
        // Centres a grid of 43 px cells; with 4 columns on a 240 px screen, left = (240 - 172) / 2
        // = 34.
        int left = (screenWidth - 43 * LayoutTables.columnsByLevel[levelIndex]) / 2;
        // 43 * length / columns is 43 times the row count; e.g. 12 cards in 4 columns give 129 px
        // of height.
        int top = (screenHeight - 43 * cardState.length / LayoutTables.columnsByLevel[levelIndex]) / 2;
        for (int i = 0, j = 0; i < cardState.length / LayoutTables.columnsByLevel[levelIndex]; i++) {
            for (int k = 0; k < LayoutTables.columnsByLevel[levelIndex]; k++) {
                int x = left + 43 * k;
                int y = top + 43 * i;
                // j walks the cards row by row, the same order moveCursor uses with cursorX +
                // cursorY * columns.
                drawCard(graphics, x, y, 1 == cardState[j][1], 1 == cardState[j][2], cardState[j][0]);
                j++;
                if (cursorX == k && cursorY == i && 7 == state) {
                    drawCursor(graphics, x, y);
                }
            }
        }

        drawHud(graphics);
    }

    /**
     * Every draw also calls update, so a sprite shared by several cards advances once for each
     * card that draws it in a frame. Hidden cards show only sprite 0, and revealed ones stack the
     * face and overlays on top of it.
     */
    private void drawCard(Graphics graphics, int x, int y, boolean revealed, boolean matched, int face) {
        if (revealed) {
            sprites[0].update();
            sprites[0].draw(graphics, x, y);
            sprites[5 + face].update();
            sprites[5 + face].draw(graphics, x + 0, y + 0);
            sprites[2].update();
            sprites[2].draw(graphics, x, y);
            if (matched) {
                sprites[3].update();
                sprites[3].draw(graphics, x, y);
            } else {
                sprites[2].update();
                sprites[2].draw(graphics, x, y);
            }
        } else {
            sprites[0].update();
            sprites[0].draw(graphics, x, y);
        }
    }

    private void drawCursor(Graphics graphics, int x, int y) {
        sprites[1].update();
        sprites[1].draw(graphics, x, y);
    }

    private void moveCursor() {
        // Direction keys move the cursor and wrap at the grid edges; e.g. with 4 columns, moving
        // left from column 0 lands in column 3. Each key is checked on its own, so several can
        // apply in one tick.
        if (isKeyPressed(4098)) {
            cursorX--;
            if (cursorX < 0) {
                cursorX = LayoutTables.columnsByLevel[levelIndex] - 1;
            }
        }
        if (isKeyPressed(16392)) {
            cursorX++;
            if (LayoutTables.columnsByLevel[levelIndex] <= cursorX) {
                cursorX = 0;
            }
        }
        if (isKeyPressed(1028)) {
            cursorY--;
            if (cursorY < 0) {
                cursorY = cardState.length / LayoutTables.columnsByLevel[levelIndex] - 1;
            }
        }
        if (isKeyPressed(65552)) {
            cursorY++;
            if (cardState.length / LayoutTables.columnsByLevel[levelIndex] <= cursorY) {
                cursorY = 0;
            }
        }
        // The selection key turns the card under the cursor.
        if (isKeyPressed(8224)) {
            int picked = cursorX + cursorY * LayoutTables.columnsByLevel[levelIndex];
            if (0 == cardState[picked][2] && 0 == cardState[picked][1]) // Only a card that is neither matched nor revealed can be picked
            {
                if (0 == moveCount % 2) // First card picked in this turn
                {
                    // Starting a turn turns down any unmatched card still face up.
                    hideUnmatched();
                    firstPicked = picked;
                    cardState[picked][1] = 1;
                } else // Second card picked in this turn
                {
                    cardState[picked][1] = 1; // Reveal second card

                    // Check if first and second cards match
                    if (cardState[firstPicked][0] == cardState[picked][0]) // Matching pair
                    {
                        int firstRow[] = cardState[firstPicked];
                        cardState[picked][2] = 1; // Mark second card as matched
                        firstRow[2] = 1; // Mark first card as matched

                        // Solved once at most one unmatched pair remains
                        if (onlyTwoHiddenLeft()) {
                            // The last pair is turned face up before success.
                            revealUnmatched();
                            setState(3);
                        }
                    } else // Not matching pair
                    {
                        // A mismatch fails the round at once, and both cards stay face up until
                        // the next round rebuilds the board.
                        setState(4);
                    }

                    idleTicks = 0; // Reset idle timer
                    firstPicked = -1; // Clear first picked card
                }
                moveCount++; // Increment move counter
            }
        }

        // Handle idle timeout (if no move made for certain time)
        if (0 == moveCount % 2 && LevelData.idleLimits[levelIndex] == idleTicks++) {
            hideUnmatched(); // Hide all unmatched cards
        }
    }

    /**
     * Matched cards stay face up.
     */
    private void hideUnmatched() {
        for (int i = 0; i < cardState.length; i++) {
            if (0 == cardState[i][2]) {
                cardState[i][1] = 0;
            }
        }

    }

    private void revealUnmatched() {
        for (int i = 0; i < cardState.length; i++) {
            if (0 == cardState[i][2]) {
                cardState[i][1] = 1;
            }
        }

    }

    /**
     * Counts unmatched cards, face up or not, and stops at the third; e.g. in an 8-card round with
     * 3 pairs matched it finds 2 and returns true, so the last pair is revealed automatically.
     */
    private boolean onlyTwoHiddenLeft() {
        int unmatched = 0;
        for (int i = 0; i < cardState.length; i++) {
            if (0 == cardState[i][2] && 2 < ++unmatched) {
                return false;
            }
        }

        return true;
    }

    /**
     * Drops the card table and sprites, calls the static Sprite cleanup with 25, the same resource
     * number the sprites were created from, then lets the base class dispose.
     */
    public final void dispose() {
        cardState = null;
        sprites = null;
        Sprite.release(25);
        Sprite.clearCache();
        super.dispose();
    }
}
