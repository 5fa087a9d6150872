/*
 * Runs a sum puzzle: loadLevel fills a grid with consecutive numbers and sets a target equal to
 * the sum of a few of them. The player moves a wrapping cursor and turns up tiles until every
 * answer slot is filled. tick steps through the states: 0 loads a level, 1 reads keys, 3 and 4
 * hold a match or miss result, and 5 ends. setState performs each state's entry work, and paint
 * draws according to the same state. super.cursor serves as the running sum of picked values and
 * is compared with super.target.
 */
import javax.microedition.lcdui.Graphics;

public final class MemoryGameScreen extends GameScreenBase {
	private int tileValues[];
	private boolean flipped[];

	/**
	 * Holds the values picked so far, one per answer slot. A value of -1 marks an empty slot,
	 * which drawCard leaves blank because it only draws positive values. chosenCount is the slot
	 * filled next.
	 */
	private int chosen[];
	private int chosenCount;

	private int cursorX;
	private int cursorY;
	/**
	 * Indices 0 to 24 are tiles, 25 to 30 answer slots, 31 the target, 32 the divider strip and 33
	 * the cursor highlight. Only 32 and 33 are set up here; loadLevel resets the rest for each
	 * level.
	 */
	private Sprite cardSprites[];

	public final void initialize(SpriteLoader loader, Layer largeFont, Layer smallFont, SoundPlayer sound, int width, int height) {
		super.initialize(loader, largeFont, smallFont, sound, width, height);
		setLimits(8, 8);
		setTimeLimits(580, 2400);
		this.cardSprites = new Sprite[34];
		for (int i = 0; i < this.cardSprites.length; i++) {
			this.cardSprites[i] = loader.createSprite(22, 2);
		}
		this.cardSprites[32].setAnimation(56, false);
		this.cardSprites[32].applyFrame();
		this.cardSprites[33].setAnimation(29, true);
		this.cardSprites[33].applyFrame();
		setState(0);
	}

	public final boolean tick() {
		switch (super.state) {
		case 0:
			setState(1);
			break;
		case 1:
			handleInput();
			break;
		case 3:
		case 4:
			// setState set tick to 0 and the test fails while tick is 0 to 20, so the result stays
			// on screen until the 22nd tick. advance receives true only after a match.
			if (20 < super.tick++) {
				advance(3 == super.state);
				if (isComplete()) {
					setState(5);
					break;
				}
				setState(0);
			}
			break;
		case 5:
			return false;
		}
		return true;
	}

	public final void paint(Graphics graphics) {
		switch (super.state) {
		case 0:
			break;
		case 1:
			drawBoard(graphics);
			break;
		case 3:
		case 4:
			drawBoard(graphics);
			super.sprites[0].update();
			super.sprites[0].draw(graphics, screenWidth / 2 + 3, super.screenHeight / 2 + 0);
			break;
		}
	}

	public final void setState(int state) {
		switch (state) {
		case 0:
			clearKeys();
			resetTimer();
			loadLevel(super.levelIndex);
			break;
		case 3:
			super.tick = 0;
			super.sprites[0].setAnimation(0, false);
			break;
		case 4:
			super.canvas.vibrate();
			super.tick = 0;
			super.sprites[0].setAnimation(3, false);
			break;
		case 5:
			markEnd();
			break;
		}
		super.state = state;
	}

	private void loadLevel(int level) {
		int start = LevelData.levelTable[level][0];
		int end = LevelData.levelTable[level][1] + 1;
		int picks = LevelData.levelTable[level][2];

		tileValues = new int[end - start];
		int next = 0;
		for (int n = start; n < end; n++) {
			tileValues[next++] = n;
		}
		shuffle(tileValues);

		// the target is the sum of the first picks values after shuffling
		super.target = 0;
		for (int i = 0; i < picks; i++) {
			super.target += tileValues[i];
		}

		// The board is rewritten in ascending order only after the target has been taken from the
		// shuffled order. For example, values 1 to 4 with 2 picks shuffled to 3, 1, 4, 2 give a
		// target of 4, and the board then shows 1, 2, 3, 4.
		next = 0;
		for (int n = start; n < end; n++) {
			tileValues[next++] = n;
		}

		flipped = new boolean[tileValues.length];
		for (int i = 0; i < flipped.length; i++) {
			flipped[i] = false;
		}

		chosen = new int[picks];
		for (int i = 0; i < chosen.length; i++) {
			chosen[i] = -1;
		}
		chosenCount = 0;
		super.cursor = 0;
		cursorX = 0;
		cursorY = 0;

		for (int i = 0; i < 25; i++) {
			cardSprites[i].setAnimation(2, false);
		}
		for (int i = 25; i < 31; i++) {
			cardSprites[i].setAnimation(16, false);
		}
		cardSprites[31].setAnimation(59, false);
	}

	private void drawBoard(Graphics graphics) {
		int columns = LevelData.columnsPerLevel[super.levelIndex];
		// Cells are 28 px wide and 19 px tall, and the grid is centred, then shifted 8 px right
		// and 30 px up. With 2 columns on a 240 px screen, originX is (240 - 56) / 2 + 8 = 100.
		int originX = (screenWidth - columns * 28) / 2 + 8;
		int originY = (screenHeight - tileValues.length / columns * 19) / 2 - 30;
		int cursorIndex = cursorX + cursorY * columns;

		for (int i = 0; i < tileValues.length; i++) {
			int tileX = i % columns * 28 + originX;
			int tileY = i / columns * 19 + originY;

			if (cursorIndex == i) {
				// The cursor tile gets the highlight sprite only once its own tile sprite's
				// animation has finished; otherwise it is drawn like any other tile.
				if (cardSprites[i].isFinished()) {
					drawCursor(graphics, tileValues[i], tileX, tileY);
				} else if (flipped[i]) {
					drawCard(graphics, i, tileValues[i], 3, tileX, tileY);
				} else {
					drawCard(graphics, i, tileValues[i], 0, tileX, tileY);
				}
			} else if (flipped[i]) {
				drawCard(graphics, i, tileValues[i], 3, tileX, tileY);
			} else {
				drawCard(graphics, i, tileValues[i], 0, tileX, tileY);
			}
		}

		drawRow(graphics, 133);

		// The strip width counts at most three slots, because slots after the third wrap to a
		// second line at y 162 that starts from the same x.
		int width = spriteWidth(cardSprites[31]) + 1;
		for (int k = 0; k < Math.min(3, chosen.length); k++) {
			width += spriteWidth(cardSprites[31]) + 1;
			width += 12;
		}

		int x = (screenWidth - width) / 2;
		int y = 142;

		if (3 <= chosen.length) {
			y = 142;
		}

		for (int i = 0; i < chosen.length; i++) {
			if (3 == i) {
				x = (screenWidth - width) / 2;
				y = 162;
			}

			if (i <= chosenCount) {
				drawCard(graphics, 25 + i, chosen[i], 1, x, y);
			} else {
				drawCard(graphics, 25 + i, chosen[i], 1, x, y);
			}

			x += 22;

			if (chosen.length - 1 == i) {
				drawIcon(graphics, 10, x, y + 3);
			} else {
				drawIcon(graphics, 12, x, y + 3);
			}

			x += 12;
		}

		drawCard(graphics, 31, super.target, 4, x, y);
		drawHud(graphics);
	}

	private void handleInput() {
		int columns = LevelData.columnsPerLevel[super.levelIndex];
		int rows = tileValues.length / columns;

		if (isKeyPressed(4098)) {
			cursorX--;
			if (cursorX < 0) {
				cursorX = columns - 1;
			}
		}

		if (isKeyPressed(16392)) {
			cursorX++;
			if (columns <= cursorX) {
				cursorX = 0;
			}
		}

		if (isKeyPressed(1028)) {
			cursorY--;
			if (cursorY < 0) {
				cursorY = rows - 1;
			}
		}

		if (isKeyPressed(65552)) {
			cursorY++;
			if (rows <= cursorY) {
				cursorY = 0;
			}
		}

		// Selecting a tile that is already flipped does nothing. Otherwise its value fills the
		// next slot and is added to super.cursor. While slots remain, chosenCount advances; once
		// the last slot is filled, a sum equal to the target chooses state 3 and any other sum
		// chooses state 4.
		if (isKeyPressed(8224)) {
			int index = cursorX + cursorY * columns;
			if (false == flipped[index]) {
				chosen[chosenCount] = tileValues[index];
				flipped[index] = true;

				cardSprites[index].setAnimation(7, false);
				cardSprites[index].queueAnimation(44, false);
				cardSprites[chosenCount + 25].setAnimation(44, false);

				super.cursor += chosen[chosenCount];

				if (chosenCount < chosen.length - 1) {
					chosenCount++;
					return;
				}

				if (isTargetReached()) {
					setState(3);
					return;
				}
				setState(4);
			}
		}
	}

	private void drawCard(Graphics graphics, int index, int value, int scale, int x, int y) {
		cardSprites[index].update();
		cardSprites[index].draw(graphics, x, y);

		if (0 < value && cardSprites[index].isFinished()) {
			fontIndex = 1;
			fontScale = scale;

			drawNumber(graphics, value, x + 10, y + 4);
		}
	}

	private void drawCursor(Graphics graphics, int value, int x, int y) {
		cardSprites[33].update();
		cardSprites[33].draw(graphics, x, y);

		fontIndex = 1;
		fontScale = 2;

		drawNumber(graphics, value, x + 10, y + 4);
	}

	private void drawNumber(Graphics graphics, int value, int x, int y) {
		// Values 0 to 9 draw one glyph. Larger values draw the tens 6 px left of x and the units
		// at x, so 17 draws 1 at x - 6 and 7 at x. Negative values draw nothing.
		if (0 <= value) {
			if (value < 10) {
				drawGlyph(graphics, value, x, y, 20);
			} else {
				drawGlyph(graphics, value / 10, x - 6, y, 20);
				drawGlyph(graphics, value % 10, x + 0, y, 20);
			}
		}
	}

	private void drawRow(Graphics graphics, int y) {
		int step = cardSprites[32].getWidth();
		for (int x = 0; x < screenWidth; x += step) {
			cardSprites[32].draw(graphics, x, y);
		}
	}

	private void drawIcon(Graphics graphics, int glyph, int x, int y) {
		drawGlyph(graphics, glyph, x, y, 20);
	}

	private boolean isTargetReached() {
		if (super.target == super.cursor) {
			return true;
		}
		return false;
	}
}
