/*
 * Runs a memory round: one pattern is shown alone at the center for a level-set number of updates
 * (state 6), then six panels appear in three columns and two rows and the player moves a cursor to
 * the one that matches. targetCount is the matching panel's index and step the selected one;
 * states 3 and 4 show the result and 5 ends the screen. The level's layout kind picks both how
 * setupLevel fills panels and how drawBoard draws them: a three-digit number with varying digit
 * sizes, scattered tiles, or stacked tiles.
 */
import javax.microedition.lcdui.Graphics;

public final class CodeLockScreen extends BrainScreen {
	/**
	 * Tile 0 is the panel background, tile 1 the looping cursor highlight, and the rest are pieces
	 * drawn on panels.
	 */
	private Sprite[] tiles;
	private Sprite[] title;

	/**
	 * Per panel, entry 0 holds the panel center x and y; entries 1 to 3 hold a piece's offset x,
	 * offset y and tile index.
	 */
	private int[][][] slots;
	/**
	 * One row of three values per panel; in layout 0 they choose each digit's font scale and in
	 * layout 2 each piece's tile.
	 */
	private int[][] order;
	
	private int secretCode;
	
	private int cursorX;
	private int cursorY;
	private int revealTimer;
	private int timer = 0;

	public final void start(final Loader loader, final Layer viewLayer, final Layer backLayer, final Controls controls, final int width, final int height) {
		super.start(loader, viewLayer, backLayer, controls, width, height);

		setGridSize(16, 16);
		setLimits(825, 2200);

		tiles = new Sprite[37];
		
		tiles[0] = loader.loadSprite(33, 0);
		tiles[1] = loader.loadSprite(33, 1);
		tiles[1].play(1, true);
		for (int i = 2; i < tiles.length; ++i) {
			final Sprite sprite = loader.loadSprite(33, i);
			tiles[i] = sprite;
		}
		
		title = new Sprite[1];
		title[0] = loader.loadSprite(21, 17);

		slots = new int[6][4][3];
		order = new int[LevelData.orderTable.length][3];

		setState(0);
	}

	public final boolean update() {
		switch (state) {
		case 0: {
			setState(6);
		} break;

		case 1: {
			moveCursor();
		} break;

		case 6: {
			moveCursor();
		} break;

		case 3:
		case 4: {
			if ( 20 < timer++ ) {
				applyResult(3 == state);

				if (isDone()) {
					setState(5);
				} else {
					setState(0);
				}
			}
		} break;

		case 5: {
			return false;
		}
		}

		return true;
	}

	public final void paint(final Graphics g) {
		switch (state) {
		case 0: {
			drawOverlay(g);
			drawTitle(g);
		} break;

		case 1: {
			drawBoard(g);
		} break;

		case 6: {
			drawBoard(g);
			drawTitle(g);
		} break;

		case 3:
		case 4: {
			drawBoard(g);
			pickLevel[0].tick();
			pickLevel[0].draw(g, width / 2, height / 2);
		} break;

		case 5: {
		} break;
		}
	}

	private void drawTitle(final Graphics g) {
		title[0].tick();
		title[0].draw(g, width / 2, height / 2 - 90);
		if (title[0].isFinished()) {
			levelData.drawText(g, PushMenu.getText(851957), width / 2, height / 2 - 70, 3);
		}
	}

	public final void setState( int state ) {
		switch (state) {
		case 0: {
			resetLevel();
			resetStartIfIdle();
			setupLevel(index);

			title[0].play(17, false);
		} break;

		case 3: {
			timer = 0;
			pickLevel[0].play(0, false);
		} break;

		case 4: {
			host.vibrate();
			timer = 0;
			pickLevel[0].play(3, false);
		} break;

		case 5: {
			markEnd();
		} break;
		}

		this.state = state;
	}

	private void setupLevel( final int index ) {
		// Copy the digit order table, then reorder its rows
		for (int i = 0; i < order.length; ++i) {
			order[i] = LevelData.orderTable[i];
		}
		sortRows(order, 0, order.length - 1);

		cursorX = 0;
		cursorY = 0;

		targetCount = randomInt(6);

		// Time the pattern stays shown
		revealTimer = LevelData.layouts[index][1];

		// Fill the game table
		switch (LevelData.layouts[index][0]) {
		case 0: randomizeLayout(targetCount); break;
		case 1: fillRandomLayout(targetCount); break;
		case 2: fillOrderedLayout(targetCount); break;
		}
	}

	private void drawBoard( final Graphics g ) {
		switch (LevelData.layouts[index][0]) {
		case 0: drawPlainSlots(g); break;
		case 1: drawScatteredSlots(g); break;
		case 2: drawFlatSlots(g); break;
		}

		// The cursor is hidden during the reveal; panel i sits in column i % 3 and row i / 3.
		if (6 != state) {
			for (int i = 0; i < 6; ++i) {
				final int x = slots[i][0][0] - tiles[0].getWidth() / 2;
				final int y = slots[i][0][1] - tiles[0].getHeight() / 2;

				if (cursorX == i % 3 && cursorY == i / 3) {
					tiles[1].tick();
					tiles[1].draw(g, x, y);
				}
			}
		}

		drawOverlay( g );
	}

	private void moveCursor() {
		if (6 == state) {
			revealTimer -= 1;
			// When the reveal time runs out the six panels appear and input is accepted.
			if (revealTimer <= 0) setState(1);
		} else {
			// Left
			if (isKeyDown(4098)) {
				cursorX -= 1;

				if (0 > cursorX) cursorX = 2;
			}
			// Right
			if (isKeyDown(16392)) {
				cursorX += 1;

				if (3 <= cursorX) cursorX = 0;
			}
			// Up
			if (isKeyDown(1028)) {
				cursorY -= 1;

				if (0 > cursorY) cursorY = 1;
			}
			// Down
			if (isKeyDown(65552)) {
				cursorY += 1;

				if (2 <= cursorY) cursorY = 0;
			}

			// Select
			if (isKeyDown(8224)) {
				// Panels are numbered row by row, so column 2 of row 1 is panel 5.
				step = cursorX + cursorY * 3;
				if (isSelectionCorrect()) {
					setState(3);
				} else {
					setState(4);
				}
			}
		}
	}

	private void drawCode( final Graphics g, final int code, final int id, final int x, final int y ) {
		final int[] fontScales = new int[]{0, 1, 2, 3};
		final int sprite_width = 0;

		fontSet = 0;
		// Hundreds, tens and units are drawn 12 pixels apart, each at the font scale picked by row
		// id of order; 472 draws 4, 7 and 2.
		fontScale = fontScales[order[id][0]];
		drawValue(g, code / 100, (x + 3) + 0 * sprite_width, y, 20);
		fontScale = fontScales[order[id][1]];
		drawValue(g, (code / 10) % 10, (x + 15) + 3 * sprite_width, y, 20);
		fontScale = fontScales[order[id][2]];
		drawValue(g, code % 10, (x + 27) + 6 * sprite_width, y, 20);
	}

	private void drawPlainSlots( final Graphics g ) {
		if (6 == state) {
			final int x = (width - tiles[0].getWidth()) / 2;
			final int y = (height - tiles[0].getHeight()) / 2;

			tiles[0].draw( g, x, y );
			// In layout 0 every panel shows the same number, so only the digit scales from the
			// order rows tell panels apart, and the reveal uses the target's row.
			drawCode(g, secretCode, targetCount, x, y + 14);
		} else {
			for (int z = 0; z < 6; ++z) {
				final int x = slots[z][0][0] - tiles[0].getWidth() / 2;
				final int y = slots[z][0][1] - tiles[0].getHeight() / 2;

				tiles[0].draw( g, x, y );
				drawCode(g, secretCode, z, x, y + 14);
			}
		}
	}

	private void drawScatteredSlots( final Graphics g ) {
		if ( 6 == state ) {
			final int x = (width - tiles[0].getWidth()) / 2;
			final int y = (height - tiles[0].getHeight()) / 2;

			tiles[0].draw( g, x, y );

			for (int c = 1; c < 4; ++c) {
				// The reveal draws the target panel's pieces, since secretCode holds the target
				// index in layout 1.
				tiles[slots[secretCode][c][2]].draw(g, x + slots[secretCode][c][0], y + slots[secretCode][c][1]);
			}
		} else {
			for (int i = 0; i < 6; ++i) {
				final int x = slots[i][0][0] - tiles[0].getWidth() / 2;
				final int y = slots[i][0][1] - tiles[0].getHeight() / 2;

				tiles[0].draw( g, x, y );

				for (int c = 1; c < 4; ++c) {
					tiles[slots[i][c][2]].draw(g, x + slots[i][c][0], y + slots[i][c][1]);
				}
			}
		}
	}

	private void drawFlatSlots( final Graphics g ) {
		if ( 6 == state ) {
			final int x = (width - tiles[0].getWidth()) / 2;
			final int y = (height - tiles[0].getHeight()) / 2;

			tiles[0].draw( g, x, y );

			for (int c = 1; c < 4; ++c) {
				tiles[slots[secretCode][c][2]].draw(g, x, y);
			}
		} else {
			for (int i = 0; i < 6; ++i) {
				final int x = slots[i][0][0] - tiles[0].getWidth() / 2;
				final int y = slots[i][0][1] - tiles[0].getHeight() / 2;

				tiles[0].draw( g, x, y );

				for (int c = 1; c < 4; ++c) {
					tiles[slots[i][c][2]].draw(g, x, y);
				}
			}
		}
	}

	private void randomizeLayout(final int target) {
		secretCode = randomRange(100, 999);
		if (666 == secretCode) secretCode = 777;

		for (int c = 0; c < 6; ++c) {
			// Columns sit at a quarter, half and three quarters of the width, rows at a third and
			// two thirds of the height, and the middle column is nudged 18 pixels outward: width
			// 240 and height 320 put panel 4 at 120, 230.
			int xPosition = width / 4 + (width / 4) * (c % 3);
			int yPosition = height / 3 + (height / 3) * (c / 3);

			if (1 == c) yPosition -= 18;
			if (4 == c) yPosition += 18;

			slots[c][0][0] = xPosition;
			slots[c][0][1] = yPosition;
		}
	}

	private void fillRandomLayout(final int target) {
		secretCode = target;

		for (int c = 0; c < 6; ++c) {
			int xPosition = width / 4 + (width / 4) * (c % 3);
			int yPosition = height / 3 + (height / 3) * (c / 3);

			if (1 == c) yPosition -= 18;
			if (4 == c) yPosition += 18;

			slots[c][0][0] = xPosition;
			slots[c][0][1] = yPosition;

			for (int i = 1; i < 4; ++i) {
				// Each piece takes a random tile and a random offset that keeps it at least 3
				// pixels inside the panel background.
				slots[c][i][2] = randomRange(2, 21);
				slots[c][i][0] = randomRange(3, tiles[0].getWidth() - tiles[slots[c][i][2]].getWidth() - 3);
				slots[c][i][1] = randomRange(3, tiles[0].getHeight() - tiles[slots[c][i][2]].getHeight() - 3);

				// If an earlier panel already uses this tile for the same piece, i steps back so
				// the piece is drawn again: panel 2 picking tile 7 for piece 1 after panel 0 did
				// repeats piece 1.
				for (int r = 0; r < c; ++r) {
					if ( slots[c][i][2] == slots[r][i][2]) {
						i -= 1;
						break;
					}
				}
			}
		}
	}

	private void fillOrderedLayout(final int target) {
		secretCode = target;

		for (int c = 0; c < 6; ++c) {
			int xPosition = width / 4 + (width / 4) * (c % 3);
			int yPosition = height / 3 + (height / 3) * (c / 3);

			if (1 == c) yPosition -= 18;
			if (4 == c) yPosition += 18;

			slots[c][0][0] = xPosition;
			slots[c][0][1] = yPosition;

			for (int i = 1; i < 4; ++i) {
				// Each piece draws from its own group of five tiles, offset by the panel's order
				// value: a row of 2, 0 and 4 gives tiles 24, 27 and 36.
				slots[c][i][2] = 22 + (i - 1) * 5 + order[c][i - 1];

				slots[c][i][0] = xPosition;
				slots[c][i][1] = yPosition;
			}
		}
	}

	private boolean isSelectionCorrect() {
		if (targetCount == step) return true;
		return false;
	}

	/**
	 * Frees the slot table and tiles and unloads type 33 and all sprites before the shared
	 * release.
	 */
	public final void release() {
		slots = null;

		tiles = null;

		Sprite.unloadType(33);

		Sprite.unloadAll();
		
		super.release();
	}
}
