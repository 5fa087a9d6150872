/*
 * Runs a memory round on six cells in two rows of three: a preview shows the answer tile alone,
 * then the player moves a cursor and picks the matching cell. startRound fills cells and answer in
 * one of three modes from LevelData.layoutModes, and the draw methods read them back. In mode 0
 * one number appears in different digit colourings, mode 1 uses scattered sprite layers, and mode
 * 2 uses stacked layers picked by the shuffled order rows. State 0 builds a round, 6 previews for
 * a set number of ticks, 1 takes input, and 3 or 4 show the result before 0 or 5.
 */
import javax.microedition.lcdui.Graphics;

public final class PuzzleScreen extends GameScreenBase {

	private int timer = 0;
	private int remaining;
	/**
	 * Mode 0 stores the shown number here; modes 1 and 2 store the target cell index, which the
	 * preview draws.
	 */
	private int answer;
	private Sprite[] tiles;
	/**
	 * For each cell, slot 0 holds the tile centre; slots 1 to 3 hold a layer's x offset, y offset
	 * and sprite index.
	 */
	private int[][][] cells;
	private Sprite[] hintSprites;
	private int cursorX;
	private int cursorY;
	/**
	 * Row i styles cell i, so at least six rows are needed, and drawNumber needs entries in 0 to
	 * 3.
	 */
	private int[][] order;

	public final void initialize(SpriteLoader loader, Layer largeFont, Layer smallFont, SoundPlayer sound, int screenW, int screenH) {
		super.initialize(loader, largeFont, smallFont, sound, screenW, screenH);
		setLimits(16, 16);
		setTimeLimits(825, 2200);
		this.tiles = new Sprite[37];
		this.tiles[0] = loader.createSprite(33, 0);
		this.tiles[1] = loader.createSprite(33, 1);
		this.tiles[1].setAnimation(1, true);
		for (int i = 2; i < this.tiles.length; i++) {
			Sprite spr = loader.createSprite(33, i);
			this.tiles[i] = spr;
		}
		this.hintSprites = new Sprite[1];
		this.hintSprites[0] = loader.createSprite(21, 17);
		this.cells = new int[6][4][3];
		this.order = new int[LevelData.permutations.length][3];
		setState(0);
	}

	public final boolean tick() {
		switch (this.state) {
		// The round was built by setState(0); this tick starts the preview.
		case 0:
			setState(6);
			break;
		case 1:
			moveCursor();
			break;
		case 3:
		case 4:
			if (20 < this.timer++) {
				advance(3 == this.state);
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
			moveCursor();
			break;
		}
		return true;
	}

	public final void paint(Graphics g) {
		switch (this.state) {
		case 0:
			drawHud(g);

			drawHint(g);
			break;
		case 1:
			drawBoard(g);
			break;
		case 3:
		case 4:
			drawBoard(g);

			this.sprites[0].update();
			this.sprites[0].draw(g, this.screenWidth / 2, this.screenHeight / 2);
			break;
		case 5:
			break;
		case 6:
			drawBoard(g);

			drawHint(g);
			break;
		}
	}

	private void drawHint(Graphics g) {
		this.hintSprites[0].update();
		this.hintSprites[0].draw(g, this.screenWidth / 2, this.screenHeight / 2 - 76);
		if (this.hintSprites[0].isFinished()) {
			this.largeFont.drawString(g, GameScreen.getText(851957), (this.screenWidth / 2), (this.screenHeight / 2)
					- 63, 3);
		}
	}

	public final void setState(int newState) {
		switch (newState) {
		case 0:
			clearKeys();
			resetTimer();
			startRound(this.levelIndex);

			this.hintSprites[0].setAnimation(17, false);
			break;
		case 3:
			this.timer = 0;
			this.sprites[0].setAnimation(0, false);
			break;
		case 4:
			this.canvas.vibrate();
			this.timer = 0;
			this.sprites[0].setAnimation(3, false);
			break;
		case 5:
			markEnd();
			break;
		}
		this.state = newState;
	}

	private void startRound(int level) {
		for (int i = 0; i < this.order.length; i++) {
			this.order[i] = LevelData.permutations[i];
		}
		// Rows are shared with LevelData.permutations, not copied, so the shuffle only reorders
		// the references in order.
		shuffleRows(this.order, 0, this.order.length - 1);

		this.cursorX = 0;
		this.cursorY = 0;
		// Correct cell: column target % 3, row target / 3.
		this.target = randomBelow(6);

		// layoutModes[level] holds the layout mode and the number of preview ticks before input is
		// taken.
		this.remaining = LevelData.layoutModes[level][1];
		switch (LevelData.layoutModes[level][0]) {
		case 0:
			randomizeLayout(this.target);
			break;
		case 1:
			layoutScattered(this.target);
			break;
		case 2:
			layoutFixed(this.target);
			break;
		}
	}

	private void drawBoard(Graphics g) {
		switch (LevelData.layoutModes[this.levelIndex][0]) {
		case 0:
			drawGridPlain(g);
			break;
		case 1:
			drawGridScattered(g);
			break;
		case 2:
			drawGridStacked(g);
			break;
		}

		if (6 != this.state) {
			for (int i = 0; i < 6; i++) {
				int x = this.cells[i][0][0] - this.tiles[0].getWidth() / 2;
				int y = this.cells[i][0][1] - this.tiles[0].getHeight() / 2;
				// Cell i is at column i % 3 and row i / 3, the same mapping moveCursor uses to
				// build cursor.
				if ((this.cursorX == i % 3) && (this.cursorY == i / 3)) {
					this.tiles[1].update();
					this.tiles[1].draw(g, x, y);
				}
			}
		}

		drawHud(g);
	}

	private void moveCursor() {
		if (6 == this.state) {
			this.remaining -= 1;
			if (this.remaining <= 0) {
				setState(1);
			}
		} else {
			// Each key moves one step and wraps within three columns or two rows; left from column
			// 0 lands on column 2.
			if (isKeyPressed(4098)) {
				this.cursorX -= 1;
				if (this.cursorX < 0)
					this.cursorX = 2;
			}
			if (isKeyPressed(16392)) {
				this.cursorX += 1;
				if (3 <= this.cursorX)
					this.cursorX = 0;
			}
			if (isKeyPressed(1028)) {
				this.cursorY -= 1;
				if (this.cursorY < 0)
					this.cursorY = 1;
			}
			if (isKeyPressed(65552)) {
				this.cursorY += 1;
				if (2 <= this.cursorY)
					this.cursorY = 0;
			}
			if (isKeyPressed(8224)) {
				// Row-major index, so column 2 in row 1 gives 5.
				this.cursor = (this.cursorX + this.cursorY * 3);
				if (isCorrect()) {
					setState(3);
					return;
				}
				setState(4);
			}
		}
	}

	// draws a three-digit value, each digit coloured by the given row of the shuffled order
	private void drawNumber(Graphics g, int value, int row, int x, int y) {
		int[] lut = { 0, 1, 2, 3 };
		this.fontIndex = 0;
		this.fontScale = lut[this.order[row][0]];
		// Digits sit 9 pixels apart; 472 draws 4, 7 and 2, each in the scale from its order entry.
		drawGlyph(g, value / 100, x + 2, y, 20);
		this.fontScale = lut[this.order[row][1]];
		drawGlyph(g, value / 10 % 10, x + 11, y, 20);
		this.fontScale = lut[this.order[row][2]];
		drawGlyph(g, value % 10, x + 20, y, 20);
	}

	private void drawGridPlain(Graphics g) {
		int x;
		int y;
		if (6 == this.state) {
			x = (this.screenWidth - this.tiles[0].getWidth()) / 2;
			y = (this.screenHeight - this.tiles[0].getHeight()) / 2;
			this.tiles[0].draw(g, x, y);
			// The preview colours the number like the target cell; the grid then shows it in all
			// six colourings.
			drawNumber(g, answer, this.target, x, y + 11);
		} else {
			for (int i = 0; i < 6; i++) {
				x = this.cells[i][0][0] - this.tiles[0].getWidth() / 2;
				y = this.cells[i][0][1] - this.tiles[0].getHeight() / 2;
				this.tiles[0].draw(g, x, y);
				drawNumber(g, answer, i, x, y + 11);
			}
		}
	}

	private void drawGridScattered(Graphics g) {
		int x;
		int y;
		if (6 == this.state) {
			x = (this.screenWidth - this.tiles[0].getWidth()) / 2;
			y = (this.screenHeight - this.tiles[0].getHeight()) / 2;
			this.tiles[0].draw(g, x, y);
			// The preview draws the answer cell's three layers at their stored offsets inside one
			// centred tile.
			for (int k = 1; k < 4; k++) {
				this.tiles[this.cells[answer][k][2]].draw(g, x + this.cells[answer][k][0], y
						+ this.cells[answer][k][1]);
			}
		} else {
			for (int i = 0; i < 6; i++) {
				x = this.cells[i][0][0] - this.tiles[0].getWidth() / 2;
				y = this.cells[i][0][1] - this.tiles[0].getHeight() / 2;
				this.tiles[0].draw(g, x, y);
				for (int k = 1; k < 4; k++) {
					this.tiles[this.cells[i][k][2]].draw(g, x + this.cells[i][k][0], y + this.cells[i][k][1]);
				}
			}
		}
	}

	private void drawGridStacked(Graphics g) {
		int x;
		int y;
		if (6 == this.state) {
			x = (this.screenWidth - this.tiles[0].getWidth()) / 2;
			y = (this.screenHeight - this.tiles[0].getHeight()) / 2;
			this.tiles[0].draw(g, x, y);
			for (int k = 1; k < 4; k++) {
				// Stacked layers all share the tile origin, so only their sprite indices tell the
				// cells apart.
				this.tiles[this.cells[answer][k][2]].draw(g, x, y);
			}
		} else {
			for (int i = 0; i < 6; i++) {
				x = this.cells[i][0][0] - this.tiles[0].getWidth() / 2;
				y = this.cells[i][0][1] - this.tiles[0].getHeight() / 2;
				this.tiles[0].draw(g, x, y);
				for (int k = 1; k < 4; k++) {
					this.tiles[this.cells[i][k][2]].draw(g, x, y);
				}
			}
		}
	}

	private void randomizeLayout(int number) {
		// Every cell shows this same number, so here answer is not a cell index.
		this.answer = randomInRange(100, 999);
		if (666 == this.answer) {
			this.answer = 777;
		}

		int x;
		int y;
		for (int i = 0; i < 6; i++) {
			// Columns sit at a quarter, half and three quarters of the width, rows at a third and
			// two thirds of the height, with the middle column spread by 12; at 240 by 320, cell 1
			// is at (120, 94) and cell 4 at (120, 224).
			x = this.screenWidth / 4 + this.screenWidth / 4 * (i % 3);
			y = this.screenHeight / 3 + this.screenHeight / 3 * (i / 3);
			if (1 == i)
				y -= 12;
			if (4 == i)
				y += 12;

			this.cells[i][0][0] = x;
			this.cells[i][0][1] = y;
		}
	}

	private void layoutScattered(int number) {
		this.answer = number;
		int marginX = 3;
		int marginY = 3;

		int x;
		int y;
		for (int i = 0; i < 6; i++) {
			x = this.screenWidth / 4 + this.screenWidth / 4 * (i % 3);
			y = this.screenHeight / 3 + this.screenHeight / 3 * (i / 3);
			if (1 == i)
				y -= 12;
			if (4 == i)
				y += 12;

			this.cells[i][0][0] = x;
			this.cells[i][0][1] = y;

			for (int k = 1; k < 4; k++) {
				// Layer sprites come from tiles 2 to 21 and are placed at least 3 pixels inside
				// the base tile.
				this.cells[i][k][2] = randomInRange(2, 21);

				this.cells[i][k][0] = randomInRange(marginX, this.tiles[0].getWidth()
						- this.tiles[this.cells[i][k][2]].getWidth() - marginX);
				this.cells[i][k][1] = randomInRange(marginY, this.tiles[0].getHeight()
						- this.tiles[this.cells[i][k][2]].getHeight() - marginY);

				// pick again if an earlier cell already uses this sprite in the same slot
				for (int j = 0; j < i; j++)
					if (this.cells[i][k][2] == this.cells[j][k][2]) {
						// Stepping k back retries this slot with new random values, so each slot's
						// sprite differs across the six cells.
						k--;
						break;
					}
			}
		}
	}

	private void layoutFixed(int number) {
		this.answer = number;

		int x;
		int y;
		for (int i = 0; i < 6; i++) {
			x = this.screenWidth / 4 + this.screenWidth / 4 * (i % 3);
			y = this.screenHeight / 3 + this.screenHeight / 3 * (i / 3);
			if (1 == i)
				y -= 12;
			if (4 == i)
				y += 12;

			this.cells[i][0][0] = x;
			this.cells[i][0][1] = y;

			for (int k = 1; k < 4; k++) {
				// Slot k uses a band of five sprites from 22 + (k - 1) * 5, offset by this cell's
				// order entry; entry 3 in slot 2 gives sprite 30.
				this.cells[i][k][2] = (22 + (k - 1) * 5 + this.order[i][(k - 1)]);

				this.cells[i][k][0] = x;
				this.cells[i][k][1] = y;
			}
		}
	}

	private boolean isCorrect() {
		if (this.target == this.cursor)
			return true;
		return false;
	}

	public final void dispose() {
		this.cells = null;
		this.tiles = null;
		Sprite.release(33);
		Sprite.clearCache();
		super.dispose();
	}
}
