/*
 * Runs a direction-memory round: ten random directions are drawn, the first levelIndex+1 are
 * played back as flashing arrows, and the player must enter them in order. setState(0) builds the
 * sequence and state 0 waits for the intro animation of sprites[1]; tick then moves to playback
 * state 6, which enters input state 7 when playback ends. A wrong key leads to failure state 4, a
 * completed sequence to success state 3, and after a delay advance records the result and either a
 * new round starts or end state 5 is reached.
 */
import javax.microedition.lcdui.Graphics;

public final class SequenceScreen extends GameScreenBase {
    /**
     * The sequence length is fixed at 10 arrows. A round uses only the first levelIndex+1 of them, so
     * levelIndex must stay below 10.
     */
    private int[] slots = new int [10];
    /**
     * Update counter for the current arrow, stepping the playback and limiting how long an entered
     * arrow shows.
     */
    private int arrowTicks;
    /**
     * During playback the index of the arrow shown; during input the index of the next arrow to
     * match.
     */
    private int cursor;
    /**
     * Index 0 draws the arrow and index 1 the animation under it, from asset sets 20 and 21.
     */
    private Sprite[] sprites;

    public final void initialize(SpriteLoader assetSystem, Layer largeFont, Layer smallFont, SoundPlayer sounds, int width, int height) {
        super.initialize(assetSystem, largeFont, smallFont, sounds, width, height);
        setLimits(10, 10);
        setTimeLimits(1200, 2000);
        sprites = new Sprite [2];
        sprites[0] = assetSystem.createSprite(20, 0);
        sprites[1] = assetSystem.createSprite(21, 17);
        setState(0);
    }

    public final boolean tick() {
        switch (state) {
        case 0:
            // Playback starts only after the animation set by initLevel has finished.
            if (sprites[1].isFinished()) {
                setState(6);
            }
            break;
        case 1:
            // An answer from pressedKeyIndex of 0 or more is judged against the target at once, in this
            // state only.
            super.cursor = pressedKeyIndex();
            if (0 <= super.cursor) {
                if (isAtTarget()) {
                    setState(3);
                } else {
                    setState(4);
                }
            }
            handleInput();
            break;
        case 3:
        case 4:
            // tick is zeroed on entry to state 3 or 4 and compared before incrementing, so the
            // result is recorded on the 22nd update.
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
            handleInput();
            break;
        case 7:
            handleInput();
            break;
        }
        return true;
    }

    public final void paint(Graphics g) {
        switch (state) {
        case 0:
        case 1:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
            drawBoard(g);
            break;
        }
    }

    public final void setState(int nextState) {
        switch (nextState) {
        case 0:
            clearKeys();
            resetTimer();
            initLevel(super.levelIndex);
            // target -1 means no key entered yet, so no arrow is drawn during input.
            target = -1;
            arrowTicks = 0;
            tick = 0;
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
            target = -1;
            arrowTicks = 0;
            tick = 0;
            break;
        case 7:
            cursor = 0;
            target = -1;
            // Switches the lower animation for input and clears keys so none pressed during
            // playback counts as an answer.
            sprites[1].setAnimation(18, false);
            clearKeys();
            break;
        }
        state = nextState;
    }

    private void initLevel(int level) {
        for (int i = 0; i < slots.length; i++) {
            // Each value is a direction code from 0 to 3; repeats are allowed.
            slots [ i ] = randomBelow(4);
        }
        cursor = 0;
        arrowTicks = 0;
        target = -1;
        sprites[1].setAnimation(17, false);
    }

    private void drawBoard(Graphics g) {
        boolean visible = false;
        if (6 == state) {
            // Each arrow of the playback is shown from tick 6 until arrowTicks reaches 6. The rest
            // of its 13 steps is blank, so repeated directions show as separate flashes.
            visible = (arrowTicks < 6 && 5 < tick);
            drawArrow(g, slots[cursor], visible, true);
        } else
        if (7 == state) {
            visible = (arrowTicks < 6 && 0 <= target);
            drawArrow(g, target, visible, true);
        } else
        if (4 == state) {
            drawArrow(g, target, true, false);
            int px = screenWidth;
            int py = screenWidth;
            super.sprites[0].update();
            super.sprites[0].draw(g, px / 2 +0, py / 2 +2);
        } else
        if (3 == state) {
            drawArrow(g, target, true, true);
            int px = screenWidth;
            int py = screenWidth;
            super.sprites[0].update();
            super.sprites[0].draw(g, px / 2 +0, py / 2 +2);
        } else {
            drawArrow(g, 0, false, false);
        }
        sprites[1].update();
        sprites[1].draw(g, screenWidth / 2, 215);
        // Text is drawn under the lower animation during playback once that animation has
        // finished.
        if (sprites[1].isFinished() &&
            6 == state) {
            largeFont.drawString(g, GameScreen.getText(851957), screenWidth / 2, 225, 17);
        }
        drawHud(g);
    }

    private void drawArrow(Graphics g, int rawValue, boolean visible, boolean shake) {
        int px = screenWidth;
        int py = screenWidth;
        if (visible) {
            // Codes 0 to 3 map to animations 1, 3, 2 and 4; a visible call with another code keeps
            // the previous animation, and hidden shows animation 0.
            switch (rawValue) {
            case 0:
                sprites[0].setAnimation(1, false);
                break;
            case 1:
                sprites[0].setAnimation(3, false);
                break;
            case 2:
                sprites[0].setAnimation(2, false);
                break;
            case 3:
                sprites[0].setAnimation(4, false);
                break;
            }
        } else {
            sprites[0].setAnimation(0, false);
        }
        sprites[0].applyFrame();
        sprites[0].draw(g, px / 2 +0, py / 2 +2);
    }

    private void handleInput() {
        if (6 == state) {
            // tick rises from 0 to 6 over the first six updates before any arrow advances.
            if (5 >= tick) {
                tick += 1;
                return;
            }
            // After the 5-tick lead-in, each arrow lasts 13 updates of arrowTicks. Once cursor
            // passes levelIndex, all levelIndex+1 arrows have been shown and input begins.
            if (12 <= arrowTicks++) {
                cursor += 1;
                // With levelIndex 2, arrows 0 to 2 are shown and cursor 3 starts input.
                if (super.levelIndex < cursor) {
                    setState(7);
                } else {
                    arrowTicks = 0;
                }
            }
        } else
        if (7 == state) {
            boolean dirty = false;
            // direction codes: 0 up, 1 left, 2 down, 3 right
            if (isKeyPressed(0x1002)) {
                target = 1;
                dirty = true;
            }
            if (isKeyPressed(0x4008)) {
                target = 3;
                dirty = true;
            } else
            if (isKeyPressed(0x0404)) {
                target = 0;
                dirty = true;
            } else
            if (isKeyPressed(0x10010)) {
                target = 2;
                dirty = true;
            }
            if (dirty) {
                // A correct key moves to the next arrow and restarts its display timer; a wrong
                // one fails the round at once.
                if (target == slots [ cursor ]) {
                    cursor += 1;
                    arrowTicks = 0;
                } else {
                    setState(4);
                }
                // After a miss cursor has not moved, so this stays false; after the last correct
                // key the round succeeds.
                if (isAtTarget()) setState(3);
            }
            // arrowTicks restarts at 0 on each correct key and counts to 12. The entered arrow is
            // drawn only while it is below 6.
            if (arrowTicks < 12) {
                arrowTicks += 1;
            }
        }
    }

    private boolean isAtTarget() {
        // True once all levelIndex+1 arrows have been matched.
        if (super.levelIndex < cursor) {
            return true;
        }
        return false;
    }

    public final void dispose() {
        slots = null;
        sprites = null;
    	// Releases sets 20 and 21, created in initialize, before clearing the cache and the base
    	// disposal.
    	Sprite.release(20);
    	Sprite.release(21);
    	Sprite.clearCache();
        super.dispose();
    }
}
