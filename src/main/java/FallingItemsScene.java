/*
 * Plays a counting round: items slide in from the left towards a centre sprite; some vanish there
 * while the rest pause, shift and move on, and the player keys in a single digit. setState(0)
 * builds the round and switches straight to state 6, where update calls moveItems each tick until
 * no item is still on its way. Then state 1 shows the prompt and reads one digit. A match with
 * target leads to state 3 and anything else to state 4; both pause before finishRound, and then a
 * new round or state 5 follows. Each item is an int array of x, y, type and pause held in the
 * items vector.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FallingItemsScene extends GameScene {
    private Sprite[] sprites;
    private Sprite[] labels;
    private Vector items = null;
    /**
     * Holds triples of style 0 to 3, x and y, 80 in all, refilled on every setupLevel.
     */
    private int[] sparkles = null;

    @Override
    public final void init(SpriteBank bank, Layer backLayer, Layer frontLayer, GameCanvas parent, int width, int height) {
        super.init(bank, backLayer, frontLayer, parent, width, height);
        setGameIds(12, 12);
        setTiming(1080, 2000);
        this.sprites = new Sprite[4];
        for (int i = 0; i < this.sprites.length; i++) {
            this.sprites[i] = bank.getSprite(19, i);
        }
        this.labels = new Sprite[2];
        this.labels[0] = bank.getSprite(21, 17);
        this.labels[1] = bank.getSprite(21, 1);
        setState(0);
    }

    public final boolean update() {
        switch (this.state) {
            case 1:
                // Any digit ends the round at once; a negative value is treated as no key and
                // leaves the state unchanged.
                this.playerAnswer = getDigitPressed();
                if (0 <= this.playerAnswer) {
                    if (isComplete()) {
                        setState(3);
                        break;
                    } else {
                        setState(4);
                        break;
                    }
                }
                break;
            case 3:
            case 4:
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
            case 6:
                // Items move only while in state 6; the question is asked once none remains short
                // of the exit position.
                if (false == hasMovingItems()) {
                    setState(1);
                    break;
                }
                break;
        }
        return true;
    }

    public final void paint(Graphics g) {
        switch (this.state) {
            case 0:
            case 6:
                drawItems(g);
                return;
            case 1:
                drawItems(g);
                drawPrompt(g);
                return;
            case 3:
            case 4:
                drawItems(g);
                drawPrompt(g);
                this.resultSprites[0].tick();
                this.resultSprites[0].draw(g, (this.screenWidth / 2) + 20, (this.screenHeight / 2) + 24);
                return;
            case 5:
                drawItems(g);
                return;
            default:
                return;
        }
    }

    private void drawPrompt(Graphics g) {
        this.labels[0].tick();
        this.labels[1].tick();
        this.labels[0].draw(g, this.screenWidth / 2, (this.screenHeight / 2) - 40);
        this.labels[1].draw(g, ((this.screenWidth - spriteWidth(this.labels[1])) / 2) - 20, (this.screenHeight / 2) + 16);
        if (this.labels[0].isFinished()) {
            // The prompt text appears only after the first label's animation has finished.
            TextRenderer.drawString(g, Strings.get(851959), this.screenWidth / 2, (this.screenHeight / 2) - 29, 3);
        }
        if (this.labels[1].isFinished() && 0 <= this.playerAnswer) {
            this.digitStyle = 0;
            this.digitOffset = 0;
            drawNumber(g, this.playerAnswer, (this.screenWidth / 2) - 20, (this.screenHeight / 2) + 24, 3);
        }
    }

    @Override
    public final void setState(int state) {
        switch (state) {
            case 0:
                clearInput();
                startRound();
                setupLevel(this.level);
                // items first move in before the question is asked
                state = 6;
                break;
            case 1:
                clearInput();
                this.labels[0].setAnimation(17, false);
                this.labels[1].setAnimation(1, false);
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
        this.items = new Vector();
        int itemCount = randomRange(LevelData.itemCounts[level][0], LevelData.itemCounts[level][1]);
        // The upper bound is capped at itemCount, so target does not exceed the number of items.
        this.target = randomRange(LevelData.targetCounts[level][0], Math.min(itemCount, LevelData.targetCounts[level][1]));
        int dx = LevelData.itemSpeeds[level];
        int delay = randomRange(LevelData.pauseRanges[level][0], LevelData.pauseRanges[level][1]);
        int[] values = new int[itemCount];
        // items flagged with +100 pass straight through
        for (int i = 0; i < itemCount; i++) {
            // The type from random(3) selects sprite type + 1; the first target items get 100
            // added, which moveItems reads as the flag and drawItems strips with % 100.
            values[i] = random(3);
            if (i < this.target) {
                values[i] = values[i] + 100;
            }
        }
        // Shuffling spreads the flagged items through the sequence before positions are assigned.
        shuffle(values);
        int x = -this.screenWidth;
        int item = 0;
        while (item < itemCount) {
            // Items are laid out in columns of two or three, centred vertically. Each item sits
            // further left than the previous one by a level spacing, and each column is followed
            // by an extra gap of dx * delay / 100 pixels; for speed 4 and pause 50 that gap is 2.
            int rows = Math.max(1, randomRange(2, 3));
            int y = (this.screenHeight / 2) - ((rows * this.sprites[1].getHeight()) / 2);
            int n = 0;
            while (n < rows && item < itemCount) {
                int[] itemParam = {x, y, values[item], delay};
                this.items.addElement(itemParam);
                y += this.sprites[1].getHeight();
                x -= randomRange(LevelData.itemSpacings[level][0], LevelData.itemSpacings[level][1]);
                n++;
                item++;
            }
            x = (int) (x - ((dx * delay) / 100L));
        }
        if (null == this.sparkles) {
            this.sparkles = new int[240];
        }
        // The index advances three times per pass, and 240 is a multiple of three, so each pass
        // fills one whole triple.
        for (int i = 0; i < this.sparkles.length; i++) {
            this.sparkles[i] = randomRange(0, 3);
            i++;
            this.sparkles[i] = randomRange(0, this.screenWidth);
            i++;
            this.sparkles[i] = randomRange(0, this.screenHeight);
        }
    }

    private boolean hasMovingItems() {
        return moveItems();
    }

    private void drawItems(Graphics g) {
        for (int i = 0; i < this.items.size(); i++) {
            int[] item = (int[]) this.items.elementAt(i);
            drawItemSprite(g, item[0], item[1], item[2] % 100);
        }
        // The centre sprite is drawn after the items, so it lies over any item at the centre.
        this.sprites[0].draw(g, (this.screenWidth - this.sprites[0].getFrameWidth()) / 2, (this.screenHeight - this.sprites[0].getFrameHeight()) / 2);
        drawHud(g);
    }

    private void drawItemSprite(Graphics g, int x, int y, int type) {
        this.sprites[type + 1].draw(g, x, y);
    }

    private boolean moveItems() {
        boolean movingItems = false;
        for (int i = 0; i < this.items.size(); i++) {
            int[] item = (int[]) this.items.elementAt(i);
            // An item counts as moving until it reaches the exit position, which is screenWidth
            // plus one item width.
            if (this.screenWidth + this.sprites[1].getWidth() > item[0]) {
                movingItems = true;
                // At or past the centre, a flagged item jumps straight to the exit and so
                // disappears there. An unflagged one counts its pause down; on the step where the
                // pause reaches 0 it shifts its y by random(20) - random(20) and marks the pause
                // -1, and from then on it moves right at the level speed.
                if (this.screenWidth / 2 <= item[0]) {
                    if (100 <= item[2]) {
                        item[0] = this.screenWidth + this.sprites[1].getWidth();
                    } else if (item[3] <= 0) {
                        if (0 == item[3]) {
                            item[3] = item[3] - 1;
                            item[1] = item[1] + (random(20) - random(20));
                        } else {
                            item[0] = item[0] + LevelData.itemSpeeds[this.level];
                        }
                    } else {
                        item[3] = item[3] - 1;
                    }
                } else {
                    // Left of the centre every item moves at the level speed and is clamped to the
                    // centre, so all items stop exactly there before the branch above applies.
                    item[0] = item[0] + LevelData.itemSpeeds[this.level];
                    if (this.screenWidth / 2 < item[0]) {
                        item[0] = this.screenWidth / 2;
                    }
                }
            }
        }
        return movingItems;
    }

    private boolean isComplete() {
        if (this.target == this.playerAnswer) {
            return true;
        }
        return false;
    }

    @Override
    public final void release() {
        // Drops the item list, sparkles and sprites and unloads sprite set 19 before the base
        // class release runs.
        this.items = null;
        this.sparkles = null;
        this.sprites = null;
        Sprite.unload(19);
        Sprite.cleanup();
        super.release();
    }
}
