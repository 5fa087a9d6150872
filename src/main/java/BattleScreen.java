/*
 * Runs a counting round: items drift in from the left toward a cover sprite at the centre, marked
 * items vanish when they reach it, and the answer key's index must equal target, the number of
 * marked items. setState drives the state that tick and paint switch on. Setting 0 builds a round
 * and moves straight to 6, where the items move. State 6 hands over to 1 for the answer once no
 * item is left on screen, 1 goes to 3 or 4, and those lead back to 0 or end at 5. startRound,
 * moveItems and drawItems share the items Vector.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends GameScreenBase {
	
	/**
	 * Each element is an int[4] of x, y, type (plus 100 when marked) and the ticks an unmarked
	 * item waits at the centre.
	 */
	private Vector items = null;
	/**
	 * Filled by startRound in triples: a value from randomInRange(0, 3), an x within the screen
	 * width and a y within its height; 240 entries hold 80 triples.
	 */
	private int[] noise = null;
	/**
	 * Index 0 is the centre cover; 1 to 3 are item looks picked by type % 100.
	 */
	private Sprite[] itemSprites;
	private Sprite[] labels;

	public final void initialize(SpriteLoader loader, Layer largeFont, Layer smallFont, SoundPlayer sound, int screenW,
			int screenH) {
		super.initialize(loader, largeFont, smallFont, sound, screenW, screenH);
		setLimits(12, 12);
		setTimeLimits(1080, 2000);
		itemSprites = new Sprite[4];
		for (int i = 0; i < this.itemSprites.length; i++) {
			this.itemSprites[i] = loader.createSprite(19, i);
		}
		labels = new Sprite[2];
		labels[0] = loader.createSprite(21, 17);
		labels[1] = loader.createSprite(21, 1);
		setState(0);
	}

	public final boolean tick() {
		switch (this.state) {
		case 1:
			// A negative index means no answer yet, so the state stays 1 and the next tick polls
			// again.
			this.cursor = pressedKeyIndex();
			if (0 > this.cursor)
				break;
			if (isTargetReached()) {
				setState(3);
			} else {
				setState(4);
			}
			
			break;

		case 3:
		case 4:
			// tick starts at 0, so this first passes on the 22nd tick, keeping the result sprite
			// up that long before advance scores the round.
			if (20 < this.tick++) {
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
			// hasMovingItems also moves the items, so this one call both animates state 6 and ends
			// it.
			if (false == hasMovingItems()) {
				setState(1);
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
			break;

		case 1:
			drawItems(g);
			drawPrompt(g);
			break;

		case 3:
		case 4:
			drawItems(g);
			drawPrompt(g);

			sprites[0].update();

			// The result animation was chosen in setState (0 when right, 3 when wrong) and is
			// drawn at three quarters of the height.
			sprites[0].draw(g, screenWidth / 2 + 0, screenHeight / 4 * 3 + 0);
			break;

		case 5:
			drawItems(g);
		}
	}

	private void drawPrompt(Graphics g) {
		
		labels[0].update();
		labels[1].update();
		labels[0].draw(g, screenWidth / 2,
				screenHeight / 2 - 76);
		labels[1].draw(g, (screenWidth - spriteWidth(labels[1])) / 2 + 0, screenHeight / 2 - 40);

		if (labels[0].isFinished()) {
			largeFont.drawString(g, GameScreen.getText(851959),
					screenWidth / 2, screenHeight / 2 - 63, 3);
		}
		if ((labels[1].isFinished()) && (0 <= this.cursor)) {
			this.fontScale = 0;
			this.fontIndex = 0;
			drawGlyph(g, this.cursor, screenWidth / 2 + 0, screenHeight / 2 - 30, 3);
		}
		
	}

	public final void setState(int newState) {
		switch (newState) {
		case 0:
			clearKeys();
			resetTimer();
			startRound(this.levelIndex);
			// State 0 is never stored: once the round is built the screen goes straight to 6.
			newState = 6;
			break;

		case 1:
			clearKeys();
			this.labels[0].setAnimation(17, false);
			this.labels[1].setAnimation(1, false);
			break;

		case 3:
			this.tick = 0;
			this.sprites[0].setAnimation(0, false);
			break;

		case 4:
			this.canvas.vibrate();
			this.tick = 0;
			this.sprites[0].setAnimation(3, false);
			break;

		case 5:
			markEnd();
			break;
		}
		this.state = newState;
	}

	private void startRound(int level) {
		this.items = new Vector();
		int size = randomInRange(LevelData.itemCounts[level][0], LevelData.itemCounts[level][1]);
		// Capping at size keeps the marked prefix inside values; size 5 with a range of 3 to 8
		// gets an upper bound of 5.
		this.target = randomInRange(LevelData.targetCounts[level][0], Math.min(size, LevelData.targetCounts[level][1]));
		int dx = LevelData.itemSpeeds[level];
		int delay = randomInRange(LevelData.pauseRanges[level][0], LevelData.pauseRanges[level][1]);
		
		// types of the first "target" items are marked by adding 100
		int[] values = new int[size];
		
		for (int i = 0; i < size; i++) {
			// Type is 0 to 2; marked items carry 100 to 102, so drawItems uses type % 100 to pick
			// itemSprites[1..3].
			values[i] = randomBelow(3);
			if (i < this.target) {
				values[i] += 100;
			}
		}
		
		// The marked entries were placed first, so shuffling spreads them through the stream.
		shuffle(values);
		// Items start a screen width left of view and each later one further left, so they enter
		// one after another.
		int x = -this.screenWidth;
		int k;
		for (int i = 0; i < size;) {
			k = Math.max(1, randomInRange(2, 3));

			// Centres a group of k items: with height 320, k 3 and sprite height 20 the items sit
			// at 130, 150 and 170.
			int y = this.screenHeight / 2 - k * this.itemSprites[1].getHeight() / 2;
			
			for (int j = 0; (j < k) && (i < size); ++j) {
				// item: x, y, type, delay
				this.items.addElement(new int[] { x, y, values[i], delay });

				y += this.itemSprites[1].getHeight();

				x -= randomInRange(LevelData.itemSpacings[level][0],
						LevelData.itemSpacings[level][1]);
				++i;
			}
			// Each group is followed by an extra gap of speed times pause / 100; the long keeps
			// the product from overflowing int.
			x = (int) (x - dx * delay / 100L);
		}

		if (null == this.noise) {
			this.noise = new int[240];
		}
		// i advances three times per pass, so each pass fills one triple.
		for (int i = 0; i < noise.length; i++) {
			this.noise[(i++)] = randomInRange(0, 3);
			this.noise[(i++)] = randomInRange(0, this.screenWidth);
			this.noise[i] = randomInRange(0, this.screenHeight);
		}
	}

	private boolean hasMovingItems() {
		return moveItems();
	}

	private void drawItems(Graphics g) {
		for (int i = 0; i < this.items.size(); i++) {
			int[] value = (int[]) this.items.elementAt(i);
			// type % 100 drops the mark, so marked and unmarked items look alike.
			drawItem(g, value[0], value[1], value[2] % 100);
		}
		
		// Drawn after the items so it covers whatever sits at the centre.
		this.itemSprites[0].draw(g, (this.screenWidth - this.itemSprites[0].getWidth()) / 2,
				(this.screenHeight - this.itemSprites[0].getHeight()) / 2);

		drawHud(g);
	}

	private void drawItem(Graphics g, int x, int y, int type) {
		this.itemSprites[(type + 1)].draw(g, x, y);
	}

	private boolean moveItems() {
		boolean active = false;
		for (int i = 0; i < this.items.size(); i++) {
			int[] value = (int[]) this.items.elementAt(i);
			// An item stays active until it is one sprite width past the right edge; false comes
			// back only when no item is active.
			if (this.screenWidth + this.itemSprites[1].getWidth() > value[0]) {
				active = true;
				if (this.screenWidth / 2 <= value[0]) {
					// A marked item jumps past the right edge on reaching the centre, so it
					// disappears behind the cover.
					if (100 <= value[2]) {
						value[0] = (this.screenWidth + this.itemSprites[1].getWidth());
					} else if (value[3] <= 0) {
						// At 0 the countdown turns to -1 and y jitters once; from then on the item
						// moves right each tick until it leaves.
						if (0 == value[3]) {
							value[3] -= 1;
							value[1] += randomBelow(20) - randomBelow(20);
						} else {
							value[0] += LevelData.itemSpeeds[this.levelIndex];
						}
					} else
						value[3] -= 1;
				} else {
					value[0] += LevelData.itemSpeeds[this.levelIndex];
					// Clamping makes every item stop exactly at the centre before the marked or
					// waiting branch applies.
					if (this.screenWidth / 2 < value[0])
						value[0] = (this.screenWidth / 2);
				}
			}
		}
		return active;
	}

	private boolean isTargetReached() {
		if (this.target == this.cursor)
			return true;
		return false;
	}

	public final void dispose() {
		this.items = null;
		this.noise = null;
		this.itemSprites = null;
		Sprite.release(19);
		Sprite.clearCache();
		super.dispose();
	}
}
