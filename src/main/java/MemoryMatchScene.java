/*
 * Runs one level of a pairs-matching game on a grid of face-up letter cards. initBoard fills the
 * grid with letters and pairs some of them, and paintBoard draws it in row-major order.
 * handleInput moves a wrapping cursor and takes picks in twos: a matching pair is marked, and a
 * mismatch ends the round. tick drives the states: 0 builds a board, 6 passes to 7, 7 reads keys,
 * 3 or 4 shows a result animation, and 5 ends the scene.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 记忆匹配场景：在网格中找出相同的卡牌对。
 */
public final class MemoryMatchScene extends GameScreenBase {

	/**
	 * The letter sprite is drawn first and the overlay at index 3 on top when matched is set, so
	 * matched cards show the overlay.
	 */
	private final void drawCard(Graphics g, int x, int y, boolean matched, int letter) {
		cardSprites[0].update();
		cardSprites[0].draw(g, x, y);
		// Letters 0 to 19 use sprites 5 to 24, so the array holds 25 sprites. The letter is inset
		// 2 pixels inside the card frame.
		cardSprites[5+letter].update();
		cardSprites[5+letter].draw(g, x+2, y+2);
		
		if (matched) {
			cardSprites[3].update();
			cardSprites[3].draw(g, x, y);
		}
	}
	
	private final void drawSelection(Graphics g, int x, int y) {
		cardSprites[2].update();
		cardSprites[2].draw(g, x, y);
	}
	
	private final void drawCursor(Graphics g, int x, int y) {
		cardSprites[1].update();
		cardSprites[1].draw(g, x, y);		
	}
	
	/**
	 * Each row of cards is {letter, matched flag}. firstPick is -1 while no first card is chosen.
	 * An even moveCount means the next pick is a first pick.
	 */
	private int[][] cards;
	private int cursorCol, cursorRow, moveCount, firstPick;
	private Sprite[] cardSprites;

	public final void initialize(SpriteLoader loader, Layer largeFont, Layer smallFont, SoundPlayer soundPlayer, int width, int height) {
		super.initialize(loader, largeFont, smallFont, soundPlayer, width, height);
		setLimits(12, 12);
		setTimeLimits(800, 2500);
		
		cardSprites = new Sprite[25];
		
		// Sprite 0 is the card, 1 the looping cursor, 2 the selection mark and 3 the matched
		// overlay.
		for (int i = 0; i < cardSprites.length; ++i) {
			cardSprites[i] = loader.createSprite(25, i);
		}
		cardSprites[1].setAnimation(1, true);
		
		setState(0);
	}

	public final boolean tick() {
		switch (state) {
		case 0:
			setState(6);
			break;
		case 5:
			return false;
		case 3:
		case 4:
			// tick was reset to 0 on entering state 3 or 4, so the result shows until the 22nd
			// tick.
			if (20 < tick++) {
				advance(3 == state);
				
				if (isComplete()) {
					setState(5);
				} else {
					setState(0);
				}
			}
			break;
		case 6:
			setState(7);
			break;
		case 7:
			handleInput();
			break;
		}
		return true;
	}

	public final void paint(Graphics g) {
		switch (state) {
		case 0:
		case 6:
		{
			paintBoard(g);
			break;
		}
		case 7:
		{
			paintBoard(g);
			break;
		}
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
		case 4:
			canvas.vibrate();
			tick = 0;
			sprites[0].setAnimation(3, false);
			break;
		case 3:
			tick = 0;
			sprites[0].setAnimation(0, false);
			break;
		case 5:
			markEnd();
			break;
		}
		super.state = state;
	}
	
	private final void initBoard(int level) {
		final int len = LayoutTables.levelConfigs[level][0];
		final int count = LayoutTables.levelConfigs[level][1];
		cards = new int[len][2];
		// A random start gives consecutive letters that wrap at 20, so a board of 20 or fewer
		// cards begins with all letters distinct.
		int offset = randomBelow(20);
		for (int i=0; i<cards.length; ++i) {
			cards[i][0] = Math.min(19, ((i+offset) % 20));
			cards[i][1] = 0;
		}
		
		shuffleRows(cards, 0, cards.length-1);
		
		// Copying each odd row's letter onto the row before it makes count pairs. For example, 6
		// cards with count 2 give two pairs and two unmatched singles, and the second shuffle
		// scatters them.
		for (int i=0; i<count; ++i) {
			cards[i*2][0] = cards[(i*2)+1][0];
		}

		shuffleRows(cards, 0, cards.length-1);
		
		cursorCol = cursorRow = 0;
		firstPick = -1;
		moveCount = 0;
	}
	private final void paintBoard(Graphics g) {
		final int col = LayoutTables.levelConfigs[levelIndex][2];
		final int stride = 29;
		// With col 4 and width 240, startX is (240-116)/2 = 62, which centers the grid on 29-pixel
		// cells.
		final int startX = (screenWidth-stride*col)/2,
				  startY = (screenHeight-stride*cards.length/col)/2;
		
		for (int j=0, i=0; j<(cards.length/col); ++j) {
			for (int k=0; k<col; ++k, ++i) {
				drawCard(g, startX+(k*stride), startY+(j*stride), (1 == cards[i][1]), cards[i][0]);
				if (firstPick == i) {
					drawSelection(g, startX+(k*stride), startY+(j*stride));
				}
			}
		}
		drawCursor(g, startX+cursorCol*stride, startY+(cursorRow*stride));
		
		drawHud(g);
	}

	private final void handleInput() {
		final int col = LayoutTables.levelConfigs[levelIndex][2];
		
		// left
		if (isKeyPressed(4098)) {
			if ((0 > --cursorCol)) {
				cursorCol = col-1;
			}
		}
		// right
		if (isKeyPressed(16392)) {
			if ((col <= (++cursorCol))) {
				cursorCol = 0;
			}
		}
		// up
		if (isKeyPressed(1028)) {
			if (0 > (--cursorRow)) {
				cursorRow = (cards.length / col)-1;
			}
		}
		// down
		if (isKeyPressed(65552)) {
			if (((cards.length / col) <= (++cursorRow))) {
				cursorRow = 0;
			}
		}
		// confirm
		if (isKeyPressed(8224)) {
			// Same row-major index that paintBoard uses, so the cursor picks the card drawn under
			// it.
			int idx = cursorCol + cursorRow * col;
			// Matched cards are ignored and do not count as a move.
			if (0 == cards[idx][1]) {
				if (0 == (moveCount % 2)) {
					firstPick = idx;
				} else {
					if (cards[firstPick][0] == cards[idx][0]) {
						// Choosing the same card twice counts as a move but neither marks nor
						// fails.
						if (firstPick != idx) {
							int[] first = cards[firstPick];
							cards[idx][1] = 1;
							first[1] = 1;
							if (isAllMatched()) {
								setState(3);
							}
						}
					} else {
						setState(4);
					}
					// firstPick is cleared after every second pick, whether it matched or not.
					firstPick = -1;
				}
				++moveCount;
			}
		}
	}
	
	private final boolean isAllMatched() {
		// Succeeds once matched cards reach twice the pair count. The single cards never need
		// matching.
		int count = LayoutTables.levelConfigs[levelIndex][1]*2;
		for (int i=0; i<cards.length; ++i) {
			if (1 == cards[i][1]) {
				--count;
			}
		}
		if (count <= 0) {
			return true;
		}
		return false;
	}
	
	public final void dispose() {
		cards	 = null;
		cardSprites = null;
		
		// Releases group 25, the same id used to create cardSprites.
		Sprite.release(25);
		Sprite.clearCache();
		
		super.dispose();
	}
	
}
