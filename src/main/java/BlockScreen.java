/*
 * Runs a cube-counting round: a random stack of cubes is built, each cube drops into place, and
 * the player keys in how many cubes there are. update walks states 0 (new round), 1 (first digit),
 * 2 (short wait for a second digit), 3 (right), 4 (wrong) and 5 (finished); setState does each
 * state's entry work and paint draws what the state shows. The typed number lives in step, with -1
 * meaning nothing typed, and each cube's sprite and fall state follow the order drawBlocks visits
 * cubes.
 */
import javax.microedition.lcdui.Graphics;

public final class BlockScreen extends BrainScreen {
	/**
	 * Entries 0 to 49 animate cubes in drawing order and entry 50 is the number-entry banner, so a
	 * round shows at most 50 cubes.
	 */
	private Sprite[] cells = null;
	
	public boolean[][][] grid;
	
	private int delay;
	/**
	 * Row 0 is each cube's fall speed and row 1 its offset above its resting place; a negative
	 * offset means the cube is still falling.
	 */
	private int[][] dropState;

	public final void start(final Loader loader, final Layer viewLayer, final Layer backLayer, final Controls controls, final int width, final int height) {
		super.start(loader, viewLayer, backLayer, controls, width, height);
		
		setGridSize(10, 10);
		setLimits(550, 2500);

		cells = new Sprite[51];
		for (int i = 0; i < cells.length; ++i) {
			final Sprite cellAnimation = Sprite.create(17, 0);
			cells[i] = cellAnimation;
		}
		cells[50] = loader.loadSprite(21, 1);

		dropState = new int[2][51];
		
		setState(0);
	}

	public final boolean update() {
		switch (state) {
		case 0: {
			setState(1);
		} break;

		case 1: {
			host.setSoftKeys(-1, 262143);

			if (isKeyDown(262144)) {
				step = -1;
			} else {
				final int digit = readDigit();
				if (0 <= digit) {
					// The first digit turns -1 into 0, and multiplying only a positive value then
					// drops a leading zero, so 0 then 7 gives 7 while 1 then 2 gives 12.
					if (-1 == this.step) this.step = 0;

					if (0 < this.step) this.step *= 10;
					this.step += digit;

					if (isCountReached()) {
						setState(3);
					} else {
						delay = 15;
						setState(2);
					}
				}
			}
		} break;

		case 2: {
			host.setSoftKeys(262149, 262143);

			if (isKeyDown(262144)) {
				this.step = -1;
				setState(1);
			} else {
				// delay is tested before it is decremented, so starting from 15 the wait ends on
				// the seventeenth update and the entry is judged wrong.
				if (delay-- < 0) {
					setState(4);
					break;
				}

				final int digit = readDigit();
				if (0 <= digit) {
					if (0 < this.step) this.step *= 10;
					this.step += digit;
					if (isCountReached()) {
						setState(3);
					} else {
						setState(4);
					}
					host.setSoftKeys(-1, 262143);
				}
			}
		} break;

		case 3:
		case 4: {
			// ticks is reset on entering state 3 or 4, so the result animation shows until the
			// counter has passed 20.
			if (20 < ticks++) {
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
			drawBlocks( g);
		} break;

		case 1:
		case 2: {
			drawBlocks( g);
			drawScore(g);
		} break;

		case 3:
		case 4: {
			drawBlocks( g);
			drawScore(g);
			pickLevel[0].tick();
			pickLevel[0].draw(g, width / 2 + 30, bottomY - 16);
		} break;

		case 5: {
			drawBlocks( g);
		} break;
		}
	}

	private void drawScore( final Graphics g ) {
		cells[50].tick();
		cells[50].draw(g, (width - spriteWidth(cells[50])) / 2 - 30, bottomY - 6 - spriteHeight(cells[50]) );

		if (cells[50].isFinished() && 0 <= this.step) {
			fontScale = 0;
			fontSet = 0;
			drawNumber( g, this.step, (width - spriteWidth(cells[50])) / 2 - 30 + 18, bottomY - spriteHeight(cells[50]) + 0 );
		}
	}

	public final void setState( int state ) {
		switch (state) {
		case 0: {
			resetLevel();
			resetStartIfIdle();
			setupLevel(index);
		} break;

		case 1: {
			cells[50].play(1, false);
		} break;

		case 3: {
			ticks = 0;
			pickLevel[0].play(0, false);
		} break;

		case 4: {
			host.vibrate();
			ticks = 0;
			pickLevel[0].play(3, false);
		} break;

		case 5: {
			markEnd();
		} break;
		}
		
		this.state = state;
	}

	private void setupLevel( final int index ) {
		targetCount = randomRange(LevelData.grids[index][3], LevelData.grids[index][4]);
		grid = buildGrid(LevelData.grids[index][1], LevelData.grids[index][0], LevelData.grids[index][2], targetCount);
		this.step = -1;

		// Each cube starts motionless a random height to height + 60 pixels above its place, so
		// cubes land at slightly different moments.
		for (int i = 0; i < targetCount; ++i) {
			cells[i].play(0, true);
			dropState[0][i] = 0;
			dropState[1][i] = -randomRange(height, height + 60);
		}
	}

	private void drawBlocks( final Graphics g ) {
		final int BLOCK_OFFSET_X = 22;
		final int BLOCK_OFFSET_Y = 49;
		final int BLOCK_HEIGHT = 11;
		final int BLOCK_DEPTH = 11;
		final int BLOCK_HEIGHT_OFFSET = 27;

		final int baseX = -BLOCK_OFFSET_X + width / 2;
		final int baseY = bottomY - BLOCK_OFFSET_Y - 20;

		int cubeidx = 0;

		for (int y = 0; y < grid.length; ++y) {
			for (int z = grid[y].length - 1; 0 <= z; --z) {
				for (int x = grid[y][z].length - 1; 0 <= x; --x) {
					if (grid[y][z][x]) {
						cells[cubeidx].tick();

						if (dropState[1][cubeidx] < 0) {
							dropState[0][cubeidx] += 1;
							// Speed grows by 1 per frame and the offset by speed * 98 / 10 with
							// integer division: from -300 the offset goes to -291, -272 and -243
							// over three frames.
							dropState[1][cubeidx] += dropState[0][cubeidx] * 98 / 10;
							if (0 <= dropState[1][cubeidx]) {
								dropState[1][cubeidx] = 0;
								cells[cubeidx].play(1, true);
							}
						}

						int dx = baseX + ((-z) * BLOCK_OFFSET_X) + (x * BLOCK_OFFSET_X);
						// Each layer lifts a cube 27 pixels and each step along either floor index
						// lifts it 11, while the two floor indexes shift it sideways in opposite
						// directions.
						int dy = baseY - ((y * BLOCK_HEIGHT_OFFSET) + (z * BLOCK_HEIGHT) + (x * BLOCK_DEPTH)) + dropState[1][cubeidx];

						cells[cubeidx].draw(g, dx, dy);
						cubeidx += 1;
					}
				}
			}
		}

		drawOverlay(g);
	}

	private boolean isCountReached() {
		if (targetCount == this.step) return true;
		return false;
	}

	/**
	 * Two digits straddle x by 7 pixels each way, so 23 draws 2 at x - 7 and 3 at x + 7; a
	 * negative number draws nothing.
	 */
	private void drawNumber( final Graphics g, final int number, final int x, final int y ) {
		final int offset = 20;

		if (0 <= number) {
			if (number < 10) {
				drawValue(g, number, x, y, offset);
			} else {
				final int stack = 0;

				final int	digit1 = number / 10,
							digit2 = number % 10;

				drawValue(g, digit1, x - 7 + 2 * stack, y, offset);
				drawValue(g, digit2, x + 7 + 2 * stack, y, offset);
			}
		}
	}

	/**
	 * Fills the box, removes the top corner cube, then removes random cubes until targetCount
	 * remain; a cube goes only when the cells above it and at the previous x and previous z are
	 * empty.
	 * Example: 3 by 3 by 3 with a count of 20 leaves 7 to remove, 6 after the corner.
	 */
	private boolean[][][] buildGrid( final int X, final int Y, final int Z, final int amount_total ) {
		// Number of cubes to remove
		int toRemove = X * Y * Z - targetCount;

		// Create cube table
		boolean[][][] blocks = new boolean[Y][X][Z];

		// Fill the cubes
		for (int y = 0; y < Y; ++y) {
			for (int x = 0; x < X; ++x) {
				for (int z = 0; z < Z; ++z) {
					blocks[y][x][z] = true;
				}
			}
		}

		// Remove the top corner cube
		blocks[Y - 1][0][0] = false;
		toRemove -= 1;

		// Remove cubes until only the target count is left
		while (0 != toRemove) {
			for (int y = 0; y < Y; ++y) {
				for (int x = 0; x < X; ++x) {
					// Coin flips pick which rows and cells are tried in each pass, and passes
					// repeat until the count is reached.
					if (0 != randomInt(2)) {
						for (int z = 0; z < Z; ++z) {
							if (0 != randomInt(2)) {
								// Anything above?
								boolean isFree_top = (Y - 1) == y;

								if (!isFree_top) {
									if (y + 1 < Y) {
										isFree_top = !blocks[y + 1][x][z];
									}
								}

								// Anything in front?
								boolean isFree_front = (0 == x);
								if (!isFree_front) {
									if (0 <= x - 1) {
										isFree_front = !blocks[y][x - 1][z];
									}
								}

								// Anything on the right?
								boolean isFree_right = (0 == z);
								if (!isFree_right) {
									if (0 <= z - 1 ) {
										isFree_right = !blocks[y][x][z - 1];
									}
								}

								// Can this cube be removed?
								if (blocks[y][x][z] && isFree_top && isFree_front && isFree_right) {
									blocks[y][x][z] = false;

									toRemove -= 1;
								}

								// Cube count reached?
								if (0 == toRemove) return blocks;
							}
						}
					}
				}
			}
		}

		return blocks;
	}

	/**
	 * Drops the arrays and unloads sprite type 17, type 21 and all other sprites before requesting
	 * garbage collection.
	 */
	public final void release() {
		cells = null;
		grid = null;
		dropState = null;

		Sprite.unloadType(17);
		Sprite.unloadType(21);

		Sprite.unloadAll();
		
		System.gc();
	}
}
