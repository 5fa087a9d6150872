/*
 * Runs a counting round in which items slide in from the left to a cover sprite at the screen's
 * center: marked items jump off the right edge there, while the rest pause, jitter and carry on
 * across. setState(0) builds a level and jumps straight to state 6, where update moves items until
 * none is still moving; state 1 then reads one digit for the count of marked items, states 3 and 4
 * show the result and state 5 ends the screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollScreen extends BrainScreen {
	/**
	 * Each element is an int[] of x, y, kind and pause; kind is the variant 0 to 2, plus 100 for
	 * items that count toward targetCount.
	 */
	private Vector items = null;
	private int[] noise = null;

	private Sprite[] sprites;
	private Sprite[] banners;

	public final void start(final Loader loader, final Layer viewLayer, final Layer backLayer, final Controls controls, final int width, final int height) {
		super.start(loader, viewLayer, backLayer, controls, width, height);
		
		setGridSize(12, 12);
		setLimits(1080, 2000);

		sprites = new Sprite[4];
		for (int i = 0; i < sprites.length; ++i) {
			sprites[i] = loader.loadSprite(19, i);
		}
		
		banners = new Sprite[2];
		banners[0] = loader.loadSprite(21, 17);
		banners[1] = loader.loadSprite(21, 1);
		
		setState(0);
	}

	public final boolean update() {
		switch (state) {
		case 1: {
			step = readDigit();

			if (0 <= this.step) {
				if (isCountReached()) {
					setState(3);
				} else {
					setState(4);
				}
			}
		} break;

		case 3:
		case 4: {
			if (20 < ticks++) {
				applyResult(3 == state);

				if (isDone()) {
					setState(5);
				} else {
					setState(0);
				}
			}
		} break;

		case 6: {
			if (false == stepItems()) {
				setState(1);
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
		case 0:
		case 6: {
			drawItems(g);
		} break;

		case 1: {
			drawItems(g);
			drawBanner(g);
		} break;

		case 3:
		case 4: {
			drawItems(g);
			drawBanner(g);
			pickLevel[0].tick();
			pickLevel[0].draw(g, width / 2 + 0, height / 4 * 3 + 0);
		} break;

		case 5: {
			drawItems(g);
		} break;
		}
	}

	private void drawBanner( final Graphics g ) {
		banners[0].tick();
		banners[1].tick();

		banners[0].draw(g, width / 2, height / 2 - 60);
		banners[1].draw(g, (width - spriteWidth(banners[1])) / 2 + 0, height / 2 - 10);

		if (banners[0].isFinished()) {
			levelData.drawText(g, PushMenu.getText(851959), width / 2, height / 2 - 40, 3);
		}

		if (banners[1].isFinished() && 0 <= this.step) {
			fontScale = 0;
			fontSet = 0;
			drawValue(g, this.step, width / 2 + 0, height / 2 + 4, 3);
		}
	}

	public final void setState( int state ) {
		switch (state) {
		case 0: {
			resetLevel();
			resetStartIfIdle();
			setupLevel(index);

			// Start scrolling right after the level is set up
			state = 6;
		} break;

		case 1: {
			resetLevel();

			banners[0].play(17, false);
			banners[1].play(1, false);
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
		items = new Vector();

		final int SPRITE_VARIANTS = 3;
		final int MIN_COLUMN_ITEMS = 2;

		int spriteSpeed = 0;
		int spriteDelay = 0;

		// Determine total sprite count
		int sprite_total = randomRange(LevelData.itemCounts[index][0], LevelData.itemCounts[index][1]);
		// Determine above population of "good" sprites
		targetCount = randomRange(LevelData.targetRanges[index][0], Math.min(sprite_total, LevelData.targetRanges[index][1]));
		// Determine sprite speed
		spriteSpeed = LevelData.speeds[index];
		// Determine lineup delay
		spriteDelay = randomRange(LevelData.lifeRanges[index][0], LevelData.lifeRanges[index][1]);
		int columnX = -width;

		// Create table to know which sprites are "good"
		final int sprite_table[] = new int[sprite_total];

		// Build the table with the above population
		for (int x = 0; x < sprite_table.length; ++x) {
			sprite_table[x] = randomInt(SPRITE_VARIANTS);
			// The first targetCount entries get 100 added, and shuffle then spreads these marked
			// items through the list.
			if (x < targetCount) sprite_table[x] += 100;
		}

		// Mix up the population
		shuffle( sprite_table );

		int x = 0;

		while (x < sprite_table.length) {
			// Items come in columns of randomRange(2, 3) stacked around the vertical center; each
			// item sits a random gap left of the one above, and the next column starts further
			// left by speed * delay / 100, so speed 5 and delay 40 add 2 pixels.
			final int section_count = Math.max(1, randomRange(MIN_COLUMN_ITEMS, SPRITE_VARIANTS));

			int	xPosition = columnX,
				yPosition = height / 2 - ((section_count * sprites[1].getFrameHeight()) / 2);

			for (int i = 0; i < section_count && x < sprite_table.length; x += 1, ++i) {
				items.addElement(new int[]{xPosition, yPosition, sprite_table[x], spriteDelay});
				yPosition += sprites[1].getFrameHeight();
				xPosition -= randomRange(LevelData.gapRanges[index][0], LevelData.gapRanges[index][1]);
			}
			
			columnX = xPosition - spriteSpeed * spriteDelay / 100;
		}
		
		if (null == noise) noise = new int[80*3];
		// Fills 80 triples of variant, x and y; i advances three slots per pass.
		for (int i = 0; i < noise.length; ++i) {
			noise[i] = randomRange(0, 3);
			noise[++i] = randomRange(0, width);
			noise[++i] = randomRange(0, height);
		}
	}

	private boolean stepItems() {
		return updateItems();
	}

	private void drawItems( final Graphics g ) {
		for (int i = 0; i < items.size(); ++i) {
			final int[] item = (int[]) items.elementAt(i);

			// kind % 100 strips the target mark, and drawSprite adds 1 because sprites[0] is the
			// center cover, drawn after the items so it hides them.
			drawSprite(g, item[0], item[1], item[2] % 100);
		}

		sprites[0].draw(g, (width - sprites[0].getWidth()) / 2, (height - sprites[0].getHeight()) / 2);
		drawOverlay( g );
	}

	private void drawSprite( final Graphics g, final int x, final int y, final int sprite_id ) {
		sprites[sprite_id + 1].draw(g, x, y);
	}

	private boolean updateItems() {
		boolean moving = false;

		for (int i = 0; i < items.size(); ++i) {
			final int[] item = (int[]) items.elementAt(i);

			// Items already past the right edge are skipped and do not count as moving, so
			// updateItems returns false once every item has left and the round moves to state 1.
			if (width + sprites[1].getBoundWidth() <= item[0]) {
				continue;
			}

			moving = true;

			if (width / 2 <= item[0]) {
				// A marked item that reaches the center jumps straight past the right edge.
				if (100 <= item[2]) {
					item[0] = width + sprites[1].getBoundWidth();
				} else {
					// An unmarked item waits out its pause, then on the update where it reaches 0
					// shifts its y by a random jitter and drops below 0, after which it moves
					// right each update.
					if (0 >= item[3]) {
						if (0 == item[3]) {
							item[3] -= 1;
							item[1] += randomInt(20) - randomInt(20 );
						} else {
							item[0] += LevelData.speeds[index];
						}
					} else {
						item[3] -= 1;
					}
				}
			} else {
				item[0] += LevelData.speeds[index];
				
				// Clamping stops every item exactly at the center so the branch above handles it
				// before it can pass.
				if (width / 2 < item[0]) item[0] = width / 2;
			}
		}

		return moving;
	}

	private boolean isCountReached() {
		if (targetCount == step) return true;
		return false;
	}

	/**
	 * Releases the item list, noise and sprite references and unloads type 19 and all sprites
	 * before the shared release.
	 */
	public final void release() {
		items = null;
		noise = null;

		sprites = null;

		Sprite.unloadType(19);
		Sprite.unloadAll();
		
		super.release();
	}
}
