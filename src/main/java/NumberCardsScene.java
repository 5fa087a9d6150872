/*
 * Runs a card-picking round: several columns of scrolling arithmetic cards are shown, and the
 * player must select every card whose printed answer is correct. setState(0) builds the round
 * through setupLevel, which generates the cards and corrupts some answers. update then moves to
 * state 1, where handleInput moves a wrapping cursor and checks each pick against that card's
 * correct flag. Picking all correct cards leads to state 3 and any wrong pick to state 4; both
 * pause, report to finishRound and then either start a new round or end in state 5, where update
 * returns false. paint redraws the cards and also advances their scroll offsets.
 */
import javax.microedition.lcdui.Graphics;

public final class NumberCardsScene extends GameScene {
    private Sprite[] sprites;
    private int cursor;
    /**
     * One row per card in the field layout built by generateCard; null until the first setupLevel,
     * which drawCards checks before drawing.
     */
    private int[][] cards = null;

    @Override
    public final void init(SpriteBank bank, Layer backLayer, Layer frontLayer, GameCanvas parent, int width, int height) {
        super.init(bank, backLayer, frontLayer, parent, width, height);
        setGameIds(7, 7);
        setTiming(750, 2500);
        // All 15 come from sprite set 29 of the bank; drawFrame uses slots 11 to 14 for the border
        // and cursor column.
        this.sprites = new Sprite[15];
        for (int i = 0; i < this.sprites.length; i++) {
            this.sprites[i] = bank.getSprite(29, i);
        }
        this.sprites[9].setAnimation(9, true);
        setState(0);
    }

    public final boolean update() {
        switch (this.state) {
            case 0:
                setState(1);
                break;
            case 1:
                handleInput();
                break;
            case 3:
            case 4:
                // delayCounter is reset to 0 when state 3 or 4 is entered, and the test reads the
                // value before incrementing, so the result shows for 22 updates before the round
                // is scored.
                if (20 < this.delayCounter++) {
                    // Passes true when the last pick completed the set and false after a wrong
                    // pick.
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
                return;
            case 1:
                drawCards(g);
                return;
            case 3:
            case 4:
                drawCards(g);
                // Uses the same column formula as drawCards, so the result mark sits beside the
                // card under the cursor, which is either the wrong pick or the last correct one.
                int x = (this.screenWidth / (this.cards.length + 1)) * (this.cursor + 1);
                int markX = x + 3;
                int y = this.playHeight - 15;
                this.resultSprites[0].tick();
                this.resultSprites[0].draw(g, markX, y);
                return;
            default:
                return;
        }
    }

    @Override
    public final void setState(int state) {
        // Entry actions run before this.state is stored; states 1 and 2 need none here.
        switch (state) {
            case 0:
                clearInput();
                startRound();
                setupLevel(this.level);
                break;
            case 3:
                this.delayCounter = 0;
                // Result animation 0 is used for a win and 3 for a loss, in this scene and the two
                // others.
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
        this.playerAnswer = 0;
        // cardLevels fields read here: 2 is the card count, and 3 and 4 bound the number of wrong
        // cards; generateCard and drawCards read 0 and 1 (operand range), 5 (level scroll speed)
        // and 6 (bound of each card's own speed).
        int numCardsRequired = LevelData.cardLevels[level][2];
        this.cards = new int[numCardsRequired][];
        for (int i = 0; i < numCardsRequired; i++) {
            int[] card = generateCard(level);
            while (isDuplicate(card)) {
                card = generateCard(level);
            }
            this.cards[i] = card;
        }
        int numWrongCards = randomRange(LevelData.cardLevels[level][3], LevelData.cardLevels[level][4]);
        // target counts the cards left correct, which handleInput compares with the correct picks;
        // for example, 5 cards with 2 wrong gives target 3.
        this.target = this.cards.length - numWrongCards;
        // shift the answer of the first cards by 2 and mark them as wrong
        for (int i2 = 0; i2 < numWrongCards; i2++) {
            int[] card = this.cards[i2];
            // The shift of 2 keeps the wrong answer inside 0..99 so it still fits in two digits:
            // an answer of 1 becomes 3, 99 becomes 97, and any other answer moves either way at
            // random.
            if (card[3] - 2 < 0) {
                card[3] = card[3] + 2;
            } else if (99 < card[3] + 2) {
                card[3] = card[3] - 2;
            } else if (0 == random(2)) {
                card[3] = card[3] + 2;
            } else {
                card[3] = card[3] - 2;
            }
            // Clearing the correct flag makes a pick of this card end the round as a loss.
            card[4] = 0;
        }
        // The wrong cards were the first rows, so shuffling spreads them across the columns.
        shuffleRows(this.cards, 0, this.cards.length - 1);
    }

    private boolean isDuplicate(int[] card) {
        boolean duplicate = false;
        int i = 0;
        while (!duplicate) {
            if (i >= this.cards.length) {
                break;
            }
            int[] current = this.cards[i];
            if (null == current) {
                duplicate = false;
                break;
            }
            duplicate = true;
            int j = 0;
            while (true) {
                if (j >= 4) {
                    break;
                } else if (card[j] != current[j]) {
                    duplicate = false;
                    break;
                } else {
                    j++;
                }
            }
            i++;
        }
        return duplicate;
    }

    /**
     * Builds a card: first operand, operator glyph, second operand, answer,
     * correct flag, scroll offset, scroll speed, selectable flag, digit style.
     */
    private int[] generateCard(int difficulty) {
        int operation = 0;
        int[][] weights = LevelData.operationWeights;
        int[] range = LevelData.cardLevels[difficulty];
        int operationType = random(100);
        int first = randomRange(range[0], range[1]);
        int second = randomRange(range[0], range[1]);
        int answer = 0;
        // Picks the operation by walking the weights of this difficulty: with weights 40,30,20,10
        // and a roll of 55, 55-40=15 stays positive and 15-30=-15 is not, so operation 1
        // (subtraction) is chosen. If four weights never bring the roll to zero or below,
        // operation stays 4, no case below applies and the answer stays 0.
        while (true) {
            if (operation >= 4) {
                break;
            }
            operationType -= weights[difficulty][operation];
            if (operationType <= 0) {
                break;
            }
            operation++;
        }
        switch (operation) {
            case 0:
                answer = first + second;
                // For a sum above 99, second is kept (lowered to 98 if needed, so the bound below
                // stays at least 1) and first is redrawn from random(99 - second).
                if (99 < answer) {
                    if (99 <= second) {
                        second--;
                    }
                    first = random(Math.max(1, 99 - second));
                    answer = first + second;
                    break;
                }
                break;
            case 1:
                // first is forced to at least 1 so that random(first) has a positive bound and
                // second stays tied to first.
                if (first <= 0) {
                    first = 1;
                }
                second = random(Math.max(1, first));
                answer = first - second;
                break;
            case 2:
                answer = first * second;
                if (99 < answer) {
                    // Up to 16 retries look for two factors above 1 by drawing second from
                    // random(99 / first); after the last try, the current pair is used whatever it
                    // is.
                    for (int i = 0; i < 16; i++) {
                        first = randomRange(range[0], range[1]);
                        if (first > 1) {
                            second = random(Math.max(1, 99 / first));
                            if (1 < first && 1 < second) {
                                break;
                            }
                        }
                    }
                    answer = first * second;
                }
                // A zero operand is raised to 1 so the card does not show a product of 0.
                if (answer == 0) {
                    if (first == 0) {
                        first = 1;
                    }
                    if (second == 0) {
                        second = 1;
                    }
                    answer = first * second;
                    break;
                }
                break;
            case 3:
                // Retries look for a divisor above 1, then round first down to a multiple of it
                // and stop once the quotient exceeds 1, so the answer is whole: first 17 and
                // second 5 give first 15 and answer 3.
                for (int tries = 0; tries < 16; tries++) {
                    first = randomRange(range[0], range[1]);
                    if (0 < first) {
                        second = random(first);
                        if (1 < second) {
                            first = (first / second) * second;
                            if (1 < first / second) {
                                break;
                            }
                        }
                    }
                }
                // Guards the division below against a zero or negative divisor when no try
                // succeeded.
                if (second <= 0) {
                    second = 1;
                }
                answer = first / second;
                break;
        }
        // Fields 4 and 7 start at 1 (correct, selectable); field 6 is the card's own extra scroll
        // speed, which drawCards adds to the level speed.
        return new int[]{first, toSpriteIndex(operation), second, answer, 1, 0, random(range[6]), 1, 0};
    }

    /**
     * Operator values 10 to 14 are passed to drawNumber like digits; drawCard also draws 10
     * between the second operand and the answer.
     */
    private int toSpriteIndex(int op) {
        switch (op) {
            case 0:
                return 12;
            case 1:
                return 11;
            case 2:
                return 13;
            case 3:
                return 14;
            default:
                return 10;
        }
    }

    private void drawCards(Graphics g) {
        if (null != this.cards) {
            // The clip keeps the repeated card copies inside the band from y 24 down to
            // playHeight.
            g.setClip(0, 24, this.screenWidth, this.playHeight - 24);
            for (int i = 0; i < this.cards.length; i++) {
                // Columns are spaced with the integer division done first: a 176-pixel screen with
                // 3 cards gives step 44 and columns at 44, 88 and 132.
                int x = (this.screenWidth / (this.cards.length + 1)) * (i + 1);
                int framePos;
                // Frame 2 highlights the cursor card only while it is still selectable; picked
                // cards keep frame 3 set by handleInput, and the others use 0.
                if (this.cursor == i && 1 == this.cards[this.cursor][7]) {
                    framePos = 2;
                } else {
                    framePos = this.cards[i][8];
                }
                // Copies of the card are stacked from minus two to plus two screen heights, one
                // and a half card heights apart, so the column looks endless while its offset
                // moves.
                int yStart = (-this.screenHeight) * 2;
                int spacer = 0;
                while (yStart < this.screenHeight * 2) {
                    spacer = drawCard(g, x, 24, this.cards[i], this.cards[i][5] + yStart, framePos);
                    yStart += spacer + (spacer / 2);
                }
                // Each paint grows the offset by level speed plus card speed and wraps it by one
                // copy spacing, so the copies shift smoothly and the offset stays small; scrolling
                // is driven by paint, not update.
                this.cards[i][5] = this.cards[i][5] + LevelData.cardLevels[this.level][5] + this.cards[i][6];
                if (spacer + (spacer / 2) < this.cards[i][5]) {
                    this.cards[i][5] = this.cards[i][5] - (spacer + (spacer / 2));
                }
            }
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            // The cursor frame is drawn after the full clip is restored, 3 pixels right of the
            // cursor column.
            drawFrame(g, (this.screenWidth / (this.cards.length + 1)) * (this.cursor + 1) + 3, 24, this.playHeight - 24);
        }
        drawHud(g);
    }

    private void handleInput() {
        // The count comes from the level table, which equals cards.length after setupLevel.
        int numCards = LevelData.cardLevels[this.level][2];
        // The cursor wraps at both ends: moving left from 0 goes to the last card, and moving
        // right from the last card goes to 0.
        if (isKeyPressed(4098)) {
            this.cursor--;
            if (this.cursor < 0) {
                this.cursor = numCards - 1;
            }
        }
        if (isKeyPressed(16392)) {
            this.cursor++;
            if (numCards <= this.cursor) {
                this.cursor = 0;
            }
        }
        // Only cards that are still selectable react. A correct pick locks the card and counts it,
        // and the round is won once the count reaches target; any wrong pick loses at once.
        if (isKeyPressed(8224) && 1 == this.cards[this.cursor][7]) {
            if (1 == this.cards[this.cursor][4]) {
                this.cards[this.cursor][7] = 0;
                this.cards[this.cursor][8] = 3;
                this.playerAnswer++;
                if (isComplete()) {
                    setState(3);
                    return;
                }
                return;
            }
            setState(4);
        }
    }

    /** Draws one card vertically and returns its height. */
    private int drawCard(Graphics g, int x, int y, int[] card, int offsetY, int frame) {
        // Glyphs are stacked 10 pixels apart: first operand, operator, second operand, glyph 10,
        // then the answer, with each number taking one or two rows. For 12 + 3 = 15 the rows fall
        // at 10 and 20, 30, 40, 50, then 60 and 70, so 70 is returned and drawCards spaces copies
        // 105 apart.
        int startY;
        this.digitOffset = 0;
        // frame is 2 for the cursor, 3 for a picked card and 0 otherwise, and styles every digit
        // of this card.
        this.digitStyle = frame;
        int currentY = y + offsetY;
        int card0 = card[0];
        if (card0 < 10) {
            startY = 10;
            drawNumber(g, card0, x, currentY + 10, 20);
        } else {
            drawNumber(g, card0 / 10, x, currentY + 10, 20);
            drawNumber(g, card0 % 10, x, currentY + 20, 20);
            startY = 20;
        }
        int yPos = startY + 10;
        drawNumber(g, card[1], x, currentY + yPos, 20);
        int card2 = card[2];
        if (card2 < 10) {
            yPos = yPos + 10;
            drawNumber(g, card2, x, currentY + yPos, 20);
        } else {
            yPos = yPos + 10;
            drawNumber(g, card2 / 10, x, currentY + yPos, 20);
            yPos = yPos + 10;
            drawNumber(g, card2 % 10, x, currentY + yPos, 20);
        }
        yPos = yPos + 10;
        drawNumber(g, 10, x, currentY + yPos, 20);
        int card3 = card[3];
        if (card3 < 10) {
            yPos = yPos + 10;
            drawNumber(g, card3, x, currentY + yPos, 20);
        } else {
            yPos = yPos + 10;
            drawNumber(g, card3 / 10, x, currentY + yPos, 20);
            yPos = yPos + 10;
            drawNumber(g, card3 % 10, x, currentY + yPos, 20);
        }
        return yPos;
    }

    private void drawFrame(Graphics g, int x, int y, int h) {
        // Tiles the border sprite across the full width at the top and at the bottom of the band.
        for (int i = 0; i < this.screenWidth; i += spriteWidth(this.sprites[14])) {
            this.sprites[14].draw(g, i, y);
            this.sprites[14].draw(g, i, y + h);
        }
        // The cursor column is offset by half the height of sprite 11. It is built from a top
        // piece, middle pieces repeated until only the bottom piece's height remains, and a bottom
        // piece ending at y + h.
        this.sprites[12].draw(g, x - (spriteHeight(this.sprites[11]) / 2), y);
        for (int i2 = 0; i2 < h - spriteHeight(this.sprites[11]); i2 += spriteHeight(this.sprites[13])) {
            this.sprites[13].draw(g, x - (spriteHeight(this.sprites[11]) / 2), y + i2);
        }
        this.sprites[11].draw(g, x - (spriteHeight(this.sprites[11]) / 2), (y - spriteHeight(this.sprites[11])) + h);
    }

    private boolean isComplete() {
        if (this.target == this.playerAnswer) {
            return true;
        }
        return false;
    }
}
