/*
 * Runs a shell-game loop: one cup is marked as the target, pairs of cups then swap places along
 * mirrored paths for a number of ticks set by the level, and the player moves a cursor and
 * confirms a cup. tick drives the states in order: 0 (start round), 8 (intro), 6 (shuffle), 7
 * (input), then 3 or 4 (hit or miss feedback), then back to 0, or to 5 once isComplete holds,
 * where tick returns false. startRound and updateShuffle write target, picks, offsets and
 * animating, and drawCups reads them, so paint shows whatever tick last left. Level settings come
 * from the LevelData.cupLevels row at levelIndex.
 */
import javax.microedition.lcdui.Graphics;

public final class CupGameScreen extends GameScreenBase {

    private static final int STATE_INTRO = 8;
    private static final int CUP_SLOTS = 5;
    private static final int CUP_FRAME_SIZE = 24;

    /**
     * Entries 0 to 4 hold the cup sprites; entry CUP_SLOTS (5) is the cursor marker, drawn only
     * while waiting for input.
     */
    private Sprite[] cups;
    /**
     * Shuffle ticks left in this round, loaded from column 2 of the level row.
     */
    private int ticksLeft;
    /**
     * True while the cups picks[0] and picks[1] are being swapped on screen.
     */
    private boolean animating;
    /**
     * Displacement of the two swapping cups as {x, y} pairs; the two rows are always equal and
     * opposite, and drawCups adds them to the midpoint between the cups.
     */
    private int[][] offsets;
    /**
     * Indices of the two cups being swapped, ordered so that picks[0] is less than picks[1].
     */
    private int[] picks;
    /**
     * Progress of the current swap in table units; the swap ends once it reaches 180.
     */
    private int angle;
    /**
     * Intro countdown, set to 30 by startRound.
     */
    private int delay;

    public final void initialize(SpriteLoader loader, Layer largeFont, Layer smallFont, SoundPlayer sounds, int width, int height) {
        super.initialize(loader, largeFont, smallFont, sounds, width, height);
        // Ten levels and ten rounds per game; the time limits are in tenths of a second, so
        // scoring gives full time credit at 95 s and none at 200 s or more.
        setLimits(CUP_SLOTS + 5, CUP_SLOTS + 5);
        setTimeLimits(50 * 19, 50 * 40);
        picks = new int[2];
        offsets = new int[2][2];
        cups = new Sprite[CUP_SLOTS + 2];
        // Creates the five cups and the cursor marker, indices 0 to 5, from sprite set 24.
        for (int i = 0; i < cups.length - 1; i++) {
            Sprite s = loader.createSprite(24, 0);
            cups[i] = s;
        }
        // The cursor marker loops animation 2 for the whole game.
        cups[CUP_SLOTS].setAnimation(2, true);
        setState(0);
    }

    public final boolean tick() {
        switch (state) {
            case 0:
                setState(8);
                break;
            case 6:
                updateShuffle();
                break;
            case 7:
                handleInput();
                break;
            case 8:
                // Both tests decrement delay, so it drops by two per tick: from 30 the shuffle
                // begins on the 17th intro tick, and the cups start animating from the 11th, once
                // the second test reads 9.
                if (delay-- < 0) {
                    setState(6);
                }
                if (delay-- < 10) {
                    for (int i = 0; i < LevelData.cupLevels[levelIndex][0]; i++) {
                        cups[i].update();
                    }
                }
                break;
            case 3:
            case 4:
                // Feedback lasts 22 ticks: setState zeroes tick, and this test first passes when
                // it reads 21.
                if (tick++ > 20) {
                    // State 3 is a correct pick, so the level rises; a miss lowers it.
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
        }
        return true;
    }

    public final void paint(Graphics g) {
        switch (state) {
            case 0:
            case 1:
            case 6:
            case 7:
            case 8:
                drawCups(g);
                break;
            // The result sprite, which setState sets to animation 0 for a hit or 3 for a miss, is
            // drawn centred below the cups.
            case 3:
                drawCups(g);
                sprites[0].update();
                sprites[0].draw(g, screenWidth / 2, screenHeight / 2 + CUP_FRAME_SIZE * 2 + 12);
                break;
            case 4:
                drawCups(g);
                sprites[0].update();
                sprites[0].draw(g, screenWidth / 2, screenHeight / 2 + CUP_FRAME_SIZE * 2 + 12);
                break;
        }
    }

    public final void setState(int s) {
        switch (s) {
            case 0:
                clearKeys();
                // resetTimer restarts the clock only while progress is 0, so the measured time
                // covers every round from the first.
                resetTimer();
                startRound(levelIndex);
                break;
            case 3:
                // Hit: restarts the feedback counter, plays result animation 0 and gives every cup
                // animation 1, except the target, which gets animation 5.
                tick = 0;
                sprites[0].setAnimation(0, false);
                for (int i = 0; i < CUP_SLOTS; i++) {
                    cups[i].setAnimation(1, false);
                }
                cups[target].setAnimation(5, false);
                break;
            case 4:
                // Miss: vibrates, then does the same as a hit but with result animation 3.
                canvas.vibrate();
                tick = 0;
                sprites[0].setAnimation(3, false);
                for (int i = 0; i < CUP_SLOTS; i++) {
                    cups[i].setAnimation(1, false);
                }
                cups[target].setAnimation(5, false);
                break;
            case 5:
                markEnd();
                break;
        }
        // state is assigned after the switch, so the entry actions above still see the previous
        // state.
        state = s;
    }

    /**
     * Column 0 of the level row is the cup count. target is drawn from 0 to count-1, and the
     * cursor starts in the middle, e.g. 5 cups put it at 2. Only the target gets animation 4, so
     * it stands out before the shuffle.
     */
    private void startRound(int level) {
        ticksLeft = LevelData.cupLevels[level][2];
        animating = false;
        target = randomBelow(LevelData.cupLevels[level][0]);
        delay = 30;
        cursor = LevelData.cupLevels[level][0] / 2;
        for (int i = 0; i < CUP_SLOTS; i++) {
            cups[i].setAnimation(0, false);
        }
        cups[target].setAnimation(4, false);
    }

    /**
     * Places cup i at spacing*(i+1) - 12, centring the 24-pixel frame in equal gaps; e.g. width
     * 240 with 3 cups gives spacing 60 and x = 48, 108, 168.
     */
    private void drawCups(Graphics g) {
        int spacing = screenWidth / (LevelData.cupLevels[levelIndex][0] + 1);
        for (int i = 0; i < LevelData.cupLevels[levelIndex][0]; i++) {
            int x = spacing * (i + 1) - 12;
            int y = screenHeight / 2;
            if (animating && picks[0] == i) {
                // Moves the lower cup halfway toward its partner, onto the midpoint of the two
                // slots, and offsets[0] displaces it from there; the higher cup mirrors this using
                // offsets[1].
                int swapDelta = ((spacing * picks[1] - spacing * picks[0]) / 2);
                x  += offsets[0][0] + swapDelta;

                y  += offsets[0][1];
            } else if (animating && picks[1] == i) {
                int swapDelta = ((spacing * picks[0] - spacing * picks[1]) / 2);
                x  += offsets[1][0] + swapDelta;
                y  += offsets[1][1];
            }
            // During the intro, tick decides when the cups animate, so drawing does not advance
            // them.
            if (STATE_INTRO != state) {
                cups[i].update();
            }
            cups[i].draw(g, x, y);
        }
        // The cursor marker sits over the selected slot only while waiting for input.
        if (7 == state) {
            int x = spacing * (cursor + 1) - 12;
            int y = screenHeight / 2;
            cups[CUP_SLOTS].update();
            cups[CUP_SLOTS].draw(g, x, y);
        }
        drawHud(g);
    }

    private void updateShuffle() {
        // ticksLeft keeps counting down during a swap, but the switch to input waits until no swap
        // is in progress.
        if (ticksLeft-- <= 0 && false == animating) {
            setState(7);
        }
        if (animating) {
            // Column 1 of the level row sets the swap speed: 0 adds 20 per tick and 1 adds 30, so
            // a swap takes 9 or 6 ticks.
            angle += 20 + 10 * LevelData.cupLevels[levelIndex][1];
            int spacing = screenWidth / (LevelData.cupLevels[levelIndex][0] + 1);
            // The offset scale is half the distance between the two slots, e.g. slots 0 and 2 at
            // spacing 60 give 60.
            int swapDelta = Math.abs(spacing * picks[0] - spacing * picks[1]) / 2;
            offsets[0][0] = -GameConstants.cosTable[angle] * swapDelta / 1000;
            offsets[0][1] = -GameConstants.sinTable[angle] * swapDelta / 1000;
            offsets[1][0] = GameConstants.cosTable[angle] * swapDelta / 1000;
            offsets[1][1] = GameConstants.sinTable[angle] * swapDelta / 1000;
            // When the swap ends, the cups are drawn at their own slots again, so the target index
            // follows the swap: if the target was either picked cup, it becomes the other one.
            if (180 <= angle) {
                animating = false;
                if (picks[1] == target) {
                    target = picks[0];
                } else if (picks[0] == target) {
                    target = picks[1];
                }
            }
        } else {
            // Picks two distinct random cups. A duplicate is replaced by 0, or by a value in
            // 1..count-1 when the duplicate is 0; e.g. with 3 cups, (2, 2) becomes (2, 0) and is
            // then ordered to (0, 2).
            picks[0] = randomBelow(LevelData.cupLevels[levelIndex][0]);
            picks[1] = randomBelow(LevelData.cupLevels[levelIndex][0]);
            if (picks[0] == picks[1]) {
                if (0 == picks[0]) {
                    picks[1] = randomInRange(1, LevelData.cupLevels[levelIndex][0] - 1);
                } else {
                    picks[1] = 0;
                }
            }
            if (picks[1] < picks[0])
            {
                int tmp = picks[0];
                picks[0] = picks[1];
                picks[1] = tmp;
            }
            // Offsets are set for angle 0 here so drawCups has values for the swapping cups before
            // the first step.
            angle = 0;
            int spacing = screenWidth / (LevelData.cupLevels[levelIndex][0] + 1);
            int swapDelta = Math.abs(spacing * picks[0] - spacing * picks[1]) / 2;
            offsets[0][0] = -GameConstants.cosTable[angle] * swapDelta / 1000;
            offsets[0][1] = -GameConstants.sinTable[angle] * swapDelta / 1000;
            offsets[1][0] = GameConstants.cosTable[angle] * swapDelta / 1000;
            offsets[1][1] = GameConstants.sinTable[angle] * swapDelta / 1000;
            animating = true;
        }
    }

    private void handleInput() {
        // Handles at most one action per input tick, checked in order: move right, move left,
        // confirm. Moves wrap around, e.g. with 5 cups, moving right from 4 gives 0.
        if (isKeyPressed(16392)) {
            cursor++;
            if (LevelData.cupLevels[levelIndex][0] <= cursor) {
                cursor = 0;
                return;
            } else {
                return;
            }
        }
        if (isKeyPressed(4098)) {
            cursor--;
            if (cursor < 0) {
                cursor = LevelData.cupLevels[levelIndex][0] - 1;
                return;
            } else {
                return;
            }
        }
        // Confirm compares the cursor with the target's index after all the swaps.
        if (isKeyPressed(8224)) {
            if (isOnTarget()) {
                setState(3);
                return;
            } else {
                setState(4);
                return;
            }
        } else {
            return;
        }
    }

    private boolean isOnTarget() {
        if (target == cursor) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Drops this screen's arrays and releases sprite set 24 before the base class frees the shared
     * sprites.
     */
    public final void dispose() {
        offsets = null;
        cups = null;
        Sprite.release(24);
        Sprite.clearCache();
        super.dispose();
    }
}
