/*
 * Runs a spot-the-copy puzzle: a reference frame at the top holds three pieces, and three panels
 * below show versions of it. Only the panel at index target copies it exactly. initBoard builds
 * the copy, then alters the other two panels by swapping piece sprite groups or shifting pieces,
 * and on some levels rotates every panel. The player moves a wrapping cursor across the panels and
 * confirms. State 3 (success) or 4 (failure) plays an animation, then rebuilds the board at state
 * 0 or ends at state 5.
 */
import javax.microedition.lcdui.Graphics;

public final class RotatePuzzleScene extends GameScreenBase {

	private final void drawGrid(Graphics g) {
		// The reference frame, stored in cells[3], is centered horizontally and raised 40 pixels
		// above the vertical center.
		int startX = (screenWidth - panelSprites[0].getWidth()) / 2;
		int startY = ((screenHeight - panelSprites[0].getHeight()) / 2) - 40;
		panelSprites[0].draw(g, startX , startY);

		for (int i = 1; i < 4; ++i) {
			panelSprites[cells[3][i][2]].draw(g, startX+cells[3][i][0], startY+cells[3][i][1]);
		}

		for (int index = 0; index < 3; ++index) {
			// Panel centers lie at a quarter, half and three quarters of the width, e.g. 60, 120
			// and 180 for a 240-pixel screen. The middle panel sits 10 pixels lower.
			int panelX = cells[index][0][0] - (panelSprites[0].getWidth() / 2), panelY = cells[index][0][1];

			if (1 == index) {
				panelY += 10;
			}

			panelSprites[0].draw(g, panelX, panelY);

			for (int i = 1; i < 4; ++i) {
				panelSprites[cells[index][i][2]].draw(g, panelX+cells[index][i][0], panelY+cells[index][i][1]);
			}
			if (cursorRow == index) {
				panelSprites[1].update();
				panelSprites[1].draw(g, panelX, panelY);
			}
		}
	}
	
	/**
	 * cells[p][0] holds the frame position of panel p, and cells[p][1..3] hold each piece's {x
	 * offset, y offset, sprite index}. p is 0 to 2 for the panels and 3 for the reference.
	 */
	private int[][][] cells;
	private int cursorRow;
	private Sprite[] panelSprites;

	public final void initialize(SpriteLoader loader, Layer largeFont, Layer smallFont, SoundPlayer soundPlayer, int width, int height) {
		super.initialize(loader, largeFont, smallFont, soundPlayer, width, height);
		setLimits(10, 10);
		setTimeLimits(450, 1600);
		
		cells = new int[4][4][3];
		
		// Sprite 0 is the frame and 1 the looping cursor. Pieces from index 2 up form three groups
		// of 20, where group = (index-2)/20.
		panelSprites = new Sprite[63];
		panelSprites[0] = loader.createSprite(35, 0);
		panelSprites[1] = loader.createSprite(35, 1);
		panelSprites[1].setAnimation(1, true);
		for (int i = 2; i < panelSprites.length; ++i) {
			panelSprites[i] = loader.createSprite(35, i);
		}
		setState(0);
	}

	public final boolean tick() {
		switch (state) {
		case 0:
			setState(1);
			break;
		case 1:
			handleInput();
			break;
		case 3:
		case 4:
			// tick was reset to 0 in setState, so the result animation runs until the 22nd tick.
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
		}
		return true;
	}

	public final void paint(Graphics g) {
		switch (state) {
		case 0:
			paintBoard(g);
			break;
		case 1:
			paintBoard(g);
			break;
		case 3:
		case 4: {
			paintBoard(g);
			
			sprites[0].update();
			sprites[0].draw(g, screenWidth / 2 + 0, screenHeight / 2);
			break;
		}
		default:
			break;
		}
	}

	public final void setState(int state) {
		switch (state) {
		case 0:
			clearKeys();
			resetTimer();
			initBoard(levelIndex);
			break;
		case 3:
			tick = 0;
			sprites[0].setAnimation(0, false);
			break;
		case 4:
			canvas.vibrate();
			tick = 0;
			sprites[0].setAnimation(3, false);
			break;
		case 5:
			markEnd();
			break;
		default:
			break;
		}
		
		super.state = state;
	}

	private final void initBoard(int level) {
		target = randomBelow(3);
		cursorRow = 0;

		final int offset = LevelData.shiftSteps[level];
		{
			cells[target][0][0] = screenWidth / 4  + (screenWidth / 4 * (target % 3));
			cells[target][0][1] = screenHeight / 2 + 20;
			for (int i=1; i<4; ++i) {
				final int idx = randomBelow(3);
				// Each piece takes a random sprite from one random group. The reference and the
				// target panel get identical values.
				cells[3][i][2] = cells[target][i][2] = randomInRange(3+idx*20, 21+idx*20);
				// Offsets keep each piece at least 3 pixels inside the frame, using the frame and
				// piece sizes from spriteWidth and spriteHeight.
				cells[3][i][0] = cells[target][i][0] = randomInRange(3, spriteWidth(panelSprites[0])-spriteWidth(panelSprites[cells[target][i][2]])-4);
				cells[3][i][1] = cells[target][i][1] =	randomInRange(3,  spriteHeight(panelSprites[0])-spriteHeight(panelSprites[cells[target][i][2]])-4);
			}
		}
		
		// continue skips ++val, so val counts only the altered panels: 0 for the first and 1 for
		// the second.
		for (int i=0, val=0, r=randomBelow(4); i<(cells.length-1); ++i) {
			if (target == i) {
				continue;
			}

			cells[i][0][0] =            screenWidth / 4  +             (screenWidth / 4 * (i % 3));
			cells[i][0][1] =            screenHeight / 2 +                20;
			for (int j=1; j<4; ++j) {
				// With no shift, each altered piece moves to another group, and the two altered
				// panels never share a group. A group-0 piece at 5 becomes 25 in the first altered
				// panel and 45 in the second.
				if (0 == offset) {
					cells[i][j][2] = cells[target][j][2];
					if ((cells[i][j][2]-2) / 20 == 0) {
						if (val == 0) {
							cells[i][j][2] += 20;
						} else {
							cells[i][j][2] += 40;
						}
					} else if ((cells[i][j][2]-2) / 20 == 1) {
						if (val == 0) {
							cells[i][j][2] += 20;
						} else {
							cells[i][j][2] -= 20;
						}
					} else if ((cells[i][j][2]-2) / 20 == 2) {
						if (val == 0) {
							cells[i][j][2] -= 20;
						} else {
							cells[i][j][2] -= 40;
						}
					}
					cells[i][j][0] = cells[target][j][0];
					cells[i][j][1] = cells[target][j][1];
				} else {
					cells[i][j][2] = cells[target][j][2];
					cells[i][j][0] = cells[target][j][0];
					cells[i][j][1] = cells[target][j][1];
					
					final int maxX = spriteWidth(panelSprites[0])-spriteWidth(panelSprites[cells[i][j][2]])-4;
					final int maxY =  spriteHeight(panelSprites[0])-spriteHeight(panelSprites[cells[i][j][2]])-4;
					
					// A piece moves by offset one way or the other, chosen by (j+i+r)%3. Moves
					// that would leave the bounds are skipped.
					if (0 == (j + i + r) % 3) {
						if (cells[i][j][0] + offset < maxX) {
							cells[i][j][0] += offset;
						}
					} else {
						if (3 < cells[i][j][0] - offset) {
							cells[i][j][0] -= offset;
						}
					}
					
					// Adding 3 keeps the remainder mod 3, so y moves the same way as x unless a
					// bound blocks one of them.
					if (0 == (j + i + r + 3) % 3) {
						if (cells[i][j][1] + offset < maxY) {
							cells[i][j][1] += offset;
						}
					} else {
						if (3 < cells[i][j][1] - offset) {
							cells[i][j][1] -= offset;
						}
					}
				}
			}
			++val;
		}


		// Each panel, target included, gets a random turn, and r of 3 leaves it unrotated. Offsets
		// are remapped inside the frame using the turned sprite's size.
		if (LevelData.rotateFlags[level]) {
			for (int i=0; i<(cells.length-1); ++i) {
				final int r = randomBelow(4);
				for (int j=1; j<4; ++j) {
					int tmp; int idx = cells[i][j][2];
					{
						final int frameW = spriteWidth(panelSprites[0]), frameH = spriteHeight(panelSprites[0]);
						int c = 0;
						switch (r) {
						case 0:
							idx = rotateAngle(idx, 90);
							tmp = cells[i][j][0];
							cells[i][j][0] = frameW - cells[i][j][1] - spriteWidth(panelSprites[idx]);
							cells[i][j][1] = tmp;
							break;
						case 1:
							idx = rotateAngle(idx, 180);
							cells[i][j][0] = frameW - spriteWidth(panelSprites[idx]) - cells[i][j][0];
							cells[i][j][1] = frameH -  spriteHeight(panelSprites[idx]) - cells[i][j][1];
							break;
						case 2:
							idx = rotateAngle(idx, 270);
							tmp = cells[i][j][0];
							cells[i][j][0] = cells[i][j][1];
							cells[i][j][1] = frameH -  spriteHeight(panelSprites[idx]) - tmp;
							break;
						}
					}
					cells[i][j][2] = idx;
				}
			}
		}
	}

	private final int rotateAngle(int idx, int angle) {
		int steps = 0;
		switch (angle) {
		case 90:
			steps = 1;
			break;
		case 180:
			steps = 2;
			break;
		case 270:
			steps = 3;
			break;
		default:
			break;
		}
		
		// ty is the position within its group. Positions 0 and 3 are unchanged, 1 and 2 swap on
		// quarter turns, and the rest cycle within blocks of four. For index 27, ty is 5; turned
		// 90 degrees it becomes 6, giving 28 in the same group.
		int ty = (idx - 2) % 20;
		if (0 != ty && 3 != ty) {
			if ((1 != ty) && (2 != ty)) {
				ty = ((ty + steps) % 4) + ((ty / 4) * 4);
			} else {
				if ((90 == angle) || (270 == angle)) {
					ty = 1 == ty ? 2 : 1;
				}
			}
		}
	
		return ty + ((((idx - 2) / 20) * 20) + 2);
		
	}

	private final void paintBoard(Graphics g) {
		drawGrid(g);
		drawHud(g);
	}

	private final void handleInput() {
		// left
		if (isKeyPressed(4098)) {
			cursorRow--;
			if (cursorRow < 0) {
				cursorRow = 2;
			}
		}

		// right
		if (isKeyPressed(16392)) {
			cursorRow++;
			if (3 <= cursorRow) {
				cursorRow = 0;
			}
		}

		// confirm
		if (isKeyPressed(8224)) {
			// Success only when the highlighted panel is the exact copy.
			cursor = cursorRow;
			if (isMatched()) {
				setState(3);
			} else {
				setState(4);
			}
		}
	}
	
	private final boolean isMatched() {
		if (target == cursor) {
			return true;
		}
		return false;
	}

	public final void dispose() {
		cells	= null;
		panelSprites = null;
		
		// Releases group 35, the id used for every panel sprite.
		Sprite.release(35);
		Sprite.clearCache();
		
		super.dispose();
	}

}
