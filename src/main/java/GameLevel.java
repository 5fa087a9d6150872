import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel extends GameScreenBase {

	// The list of moving/playable entities 
	private Vector entities = null;
	/**
	 * Timing values count ticks; scroll and totalLength are in pixels, and gap is where the first
	 * ground tile is drawn relative to scroll.
	 */
	private int timer = 0, phaseStart = 0, phase = 0, scroll = 0, countdown = 0, spawnTotal = 0, 
	spawnDelay = 0, exitDelay = 0, gap = 10, totalLength = 0;
	private int spawnTable[][] = null, spawnIndex;

	private Sprite entitySprites[], labels[];
	private Image groundTile;

	public final void initialize(SpriteLoader loader, Layer largeFont, Layer smallFont,
			SoundPlayer sound,
			int width, int height) {
		super.initialize(loader, largeFont, smallFont, sound, width, height);
		
		// set screen layout
		setLimits(5, 5);
		setTimeLimits(990, 1700);
			
		// create sprites 
		entitySprites = new Sprite[10];
		
		for (int i = 0; i < entitySprites.length; i++) {
			Sprite s = loader.createSprite(31, 0);
			s.setAnimation(0, true);
			
			entitySprites[i] = s;
		}
			
		// movements
		entitySprites[0].setAnimation(1, true);
		entitySprites[8].setAnimation(2, false);
		entitySprites[8].applyFrame();
		entitySprites[9].setAnimation(3, false);
		entitySprites[9].applyFrame();
				
		// labels
		labels = new Sprite[2];
		labels[0] = loader.createSprite(21, 17);
		labels[1] = loader.createSprite(21, 1);
		
		// create ground image-tile
		groundTile = Image.createImage(screenWidth, spriteHeight(entitySprites[8]) + 2);

		final Graphics g = groundTile.getGraphics();
		g.setColor(loader.getBackgroundColor());
		g.fillRect(0, 0, groundTile.getWidth(), groundTile.getHeight());

		// Tiles entitySprites[8] across the width with a one pixel gap between copies.
		for (int i = 0; i < screenWidth; 
				i += (1 + entitySprites[8].getWidth())) {
			entitySprites[8].draw(g, i, 0);
		}

		// enter tutorial
		setState(0);
	}

	public final boolean tick() {
		// switch to the current state
		switch (state) {
		// tutorial
		case 0:
			// The tutorial state leads straight into the running level on the next tick.
			setState(6);

			break;

		// ready to complete the game
		case 1:
			// A negative index means no key was pressed, so the state stays at 1 until the player
			// answers.
			cursor = pressedKeyIndex();
			if (0 <= cursor) {
				if (isTargetReached()) {
					setState(3);
				} else {
					setState(4);
				}
			}

			break;

		// successful
		case 3:

			// waiting hold a moment
		case 4:
			// Post-increment: the check passes on the tick where tick was 21, so the result shows
			// for about 22 ticks before moving on.
			if (20 < tick++) {
				advance(state == 3);

				if (isComplete()) {
					setState(5);
				} else {
					setState(0);
				}
			}
			break;

			// done
		case 5:
			return false;

		// running level
		case 6:
			// Case 6 falls through to default with nothing more to do; the level's whole update is
			// the phase machine.
			updatePhase();

		default:
		}

		return true;
	}

	public final void paint(Graphics g) {
		// draw background
		drawBackground(g);

		// switch to (level) state
		switch (state) {
		// tutorial
		case 0:
		case 6:
			drawEntities(g);

			break;

		// ready to complete the game
		case 1:
			// draw moving/playable entities 
			drawEntities(g);

			// labels
			drawPrompt(g);

			break;

		// successful or lost
		case 3:
		case 4:
			drawEntities(g);

			// labels
			drawPrompt(g);

			// player animation
			sprites[0].update();
			sprites[0].draw(g, 
					screenWidth / 2 + 0, screenHeight / 2 + 0);

			break;

		case 5:
			drawEntities(g);
			break;

		default:
		}
	}

	/**
	 * Labels
	 */
	private void drawPrompt(Graphics g) {
		labels[0].update();
		labels[1].update();

		labels[0].draw(g, screenWidth / 2, screenHeight / 2 - 76);
		labels[1].draw(g, (screenWidth - spriteWidth(labels[1])) / 2, screenHeight / 2 - 40);

			if (labels[0].isFinished()) {
				largeFont.drawString(g, GameScreen.getText(851958), 
						screenWidth / 2, screenHeight / 2 - 63, 3); 
			}

			// The answer is drawn only after the second label's animation has finished and a key
			// has been pressed.
			if (labels[1].isFinished() && 0 <= cursor) {
				fontScale = 0;
				fontIndex = 0;

				drawGlyph(g, cursor, screenWidth / 2, screenHeight / 2 - 30, 3);
			}
	}

	public final void setState(int state) {
		switch (state) {
		case 0:
			// clear entities
			clearKeys();

			resetTimer();

			// build level data
			buildLevel(levelIndex);

			break;

		case 1:
			// clear entities
			clearKeys();

			// letters
			labels[0].setAnimation(17, false);
			labels[1].setAnimation(1, false);

			// count target number of obstacle entities
			target = countHiddenEntities();

			break;

		case 3:
			// player animation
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
		}

		// change state
		this.state = state;
	}

	private void drawBackground(Graphics g) {
		// background layer
		canvas.drawScrollingBackground(g, scroll);

		// ground tile
		if (-20 < scroll + gap && scroll + gap < screenHeight + 20) {
			g.drawImage(groundTile, 0, scroll + gap, Graphics.TOP | Graphics.LEFT);
		}

		// The second tile scrolls in once scroll passes totalLength and marks the end of the run.
		if (-20 < scroll - totalLength && scroll - totalLength < screenHeight + 20) {
			g.drawImage(groundTile, 0, scroll - totalLength, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void buildLevel(int level) {
		// remove old entity data
		entities = new Vector();

		int x = 0,
		y = 0,
		i = 0;

		// entity = {x, y, speed, sprite index}
		for (i = 0; i < LevelData.entityCounts[level]; i++) {
			x = LayoutTables.entityPositions[i][0];
			y = LayoutTables.entityPositions[i][1];

			entities.addElement(new int[] { x, y, 0, i });
		}

		scroll = 0;
		timer = 0;
		// Ten ticks per displayed digit: 29 gives 3, 2, 1 with the 1 + countdown / 10 shown in
		// drawEntities.
		countdown = 3 * 10 - 1;

		spawnIndex = 0;
		spawnTotal = randomInRange(LevelData.spawnCountRanges[level][0], LevelData.spawnCountRanges[level][1]);
		spawnDelay = 0;
		exitDelay = 0;

		gap = 90;
		totalLength = 30;
		spawnTable = new int[spawnTotal][2];

		for (i = 0; i < spawnTotal; i++) {
			// The ranges are divided by 100 to turn them into tick counts.
			spawnTable[i][0] = randomInRange(
					LevelData.spawnDelayRanges[level][0], LevelData.spawnDelayRanges[level][1]) / 100;
			spawnTable[i][1] = randomInRange(
					LevelData.exitDelayRanges[level][0], LevelData.exitDelayRanges[level][1]) / 100;

			// Starts at 30 and adds each spawn's delay and gap in ticks, then is scaled by 30, the
			// per-tick scroll in phases 3 and 4. For example, 30 + 10 + 5 gives 45, and 45 * 30 =
			// 1350 pixels.
			totalLength += (spawnTable[i][0] + spawnTable[i][1]);
		}

		totalLength *= 30;
		phase = 0;
	}

	private void enterPhase(int i) {
		// enter phase
		switch (i) {
		// escape
		case 1:
			// send the player upwards
			int[] player = (int[]) entities.elementAt(0);
			// A negative speed moves the player up; phase 1 ends once it is above -60.
			player[2] = -30;
			
			break;

		// start moving
		case 2:
			timer = 0;
			break;

		// wait before the next spawn
		case 3:
			// Reads the current row before moving the index on, so phase 4 must not be entered
			// after the last row; phase 3 checks spawnTotal first.
			exitDelay = spawnTable[spawnIndex][1];
			spawnIndex++;

			break;

		// spawn
		case 4:
			// spawnDelay must stay nonzero because spawnEntities divides screenHeight by it.
			spawnDelay = spawnTable[spawnIndex][0];
			
			spawnEntities();
			
			break;

		default:
		}

		// note phase start
		phaseStart = timer;

		// enter phase
		phase = i;
	}

	private void drawSprite(Graphics g, int x, int y, int index) {
		entitySprites[index].update();
		entitySprites[index].draw(g, x, y);
	}

	private void updatePhase() {
		int[] entity = null;

		switch (phase) {
		// countdown
		case 0:
			countdown--;
			if (countdown <= 0) {
				enterPhase(2);
				return;
			}

			break;

		// escape
		case 1:
			// entity has exited the screen?
			moveEntities();

			entity = (int[]) entities.elementAt(0);
			if (entity[1] < -60) {
				setState(1);

				return;
			}
			
			break;

		// start moving
		case 2:
			timer++;

			for (int i = 0; i < entities.size(); i++) {
				entity = (int[]) entities.elementAt(i);

				// Speed ramps up with timer to a cap of 15, while the player is held once it
				// passes mid-screen.
				entity[2] = timer;

				// under speed-limit 
				if (15 < entity[2]) {
					entity[2] = 15;
				}

				// player stops in the middle of the screen
				if (0 == i && screenHeight / 2 < entity[1]) {
					entity[2] = 0;
				}
			}

			if (20 < timer) {
				enterPhase(4);
			}

			moveEntities();

			break;

		// wait before the next spawn
		case 3:
			timer++;

			if (exitDelay < timer - phaseStart) {
				if (spawnTotal <= spawnIndex) {
					// After the last spawn, the level waits until scroll runs 50 pixels past the
					// course length before the exit.
					if (totalLength < scroll - 50) {
						// player step into room
						enterPhase(1);
					}
				} else {
					enterPhase(4);
				}
			}

			moveEntities();

			break;

		// spawn
		case 4:
			timer++;

			// whether is time for move to a next position or not
			if (spawnDelay < timer - phaseStart) {
				enterPhase(3);
			}

			moveEntities();

			break;

		default:
		}
	}

	private void drawEntities(Graphics g) {
		// move entities (image drawing)
		g.setClip(0, 0, screenWidth, lineY);

		for (int i = 0, size = entities.size(); i < size; i++) {
			int[] entity = (int[]) entities.elementAt(i);

			drawSprite(g, entity[0], entity[1], entity[3]);
		}

		switch (phase) {
		// countdown
		case 0:
			canvas.drawImageIndex(g, 17, 
					screenWidth / 2, screenHeight / 2 - 50, 3);
			largeFont.drawString(g, "" + (1 + countdown / 10), 
					screenWidth / 2, screenHeight / 2 - 50, 3); 

			break;

		default:
		}

		g.setClip(0, 0, screenWidth, screenHeight);

		drawHud(g);
	}

	private void moveEntities() {
		// move entities (calculation)
		int[] entity = null;

		for (int i = 0; i < entities.size(); i++) {
			entity = (int[]) entities.elementAt(i);
			entity[1] += entity[2];
		}

		entity = (int[]) entities.elementAt(0);
		
		// scrolling
		switch (phase) {
		case 0:
			break;

		case 1:
			break;

		case 2:
			// Background scroll slows as the player speeds up, so the apparent total motion stays
			// near 30 per tick.
			scroll += (30 - entity[2] / 2);
			break;

		case 3:
			scroll += 30;
			break;

		case 4:
			scroll += 30;
			break;

		default:
		}
	}

	private void spawnEntities() {
		int above = 0,
		below = 0,
		count = 0;
		int[] entity = null;

		boolean up = false;
		
		// check expected side
		int i = 1;

		while (i < entities.size()) {
			entity = (int[]) entities.elementAt(i);

			if (entity[1] < 0) {
				above++;
			} else {
				below++;
			}
			
			i++;
		}

		count = randomInRange(
				LevelData.moveCountRanges[levelIndex][0], LevelData.moveCountRanges[levelIndex][1]);

		// randomBelow(2) decides the direction; the fallback below flips it when too few entities
		// are on the chosen side.
		up = 0 == randomBelow(2) ? false : true;

		if (up) {
			if (below < count) {
				up = false;
			}
		} else if (above < count) {
			up = true;
		}

		// get present position list
		int[] list = new int[entities.size() - 1];
		int j;
		
		for (j = 0; j < list.length; j++) {
			list[j] = j + 1;
		}
		
		shuffle(list);

		j = 0;

		// Only entities fully off the matching edge are reused; at most count of them are moved.
		for (i = 0; i < list.length && j < count; i++) {
			entity = (int[]) entities.elementAt(list[i]);

			if ((false == up) && entity[1] < 0) {
				// The speed is chosen so the entity crosses about one screen during spawnDelay
				// ticks, plus 1 to 3 of jitter.
				entity[2] = screenHeight / spawnDelay + randomInRange(1, 3);
				entity[1] = -(40 + randomBelow(5) * 30);
				
				do {
					// Picks any column but row 0 and retries until no other entity holds it; this
					// needs a free column to exist.
					entity[0] = LayoutTables.entityPositions[randomBelow(LayoutTables.entityPositions.length - 1) + 1][0];
				} while (isPositionTaken(entity[0], list[i]));

				j++;
			}

			if ((up) && screenHeight < entity[1]) {
				entity[2] = -(screenHeight / spawnDelay + randomInRange(1, 3));
				entity[1] = screenHeight + randomBelow(5) * 30;
				
				do {
					entity[0] = LayoutTables.entityPositions[randomBelow(LayoutTables.entityPositions.length - 1) + 1][0];
				} while (isPositionTaken(entity[0], list[i]));

				j++;
			}
		}
	}

	private boolean isPositionTaken(int x, int exclude) {
		// check other entities and ignore the given one
		for (int i = 0; i < entities.size(); i++) {
			if (i != exclude) {
				int[] entity = (int[]) entities.elementAt(i);
				if (x == entity[0]) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean isTargetReached() {
		if (target == cursor) {
			return true;
		}

		return false;
	}
	
	private int countHiddenEntities() {
		// Starts at 1 and counts entities above the screen, excluding the player. The answer the
		// player must match is this count.
		int count = 1;
		
		// count hidden entities, ignoring the player
		for (int i = 1; i < entities.size(); i++) {
			int[] entity = (int[]) entities.elementAt(i);
			if (entity[1] < 0) {
				count++;
			}
		}
		
		return count;
	}
	
	public final void dispose() {
		// delete entity list
		entities = null;

		// remove spawn table
		spawnTable = null;

		// remove sprites
		entitySprites = null;
		// Frees this scene's sprite set, id 31, before the base class disposes the rest.
		Sprite.release(31);
		Sprite.clearCache();

		super.dispose();
	}

}
