/*
 * Runs a ladder-path round: poles from Tables.levelData are joined by one rung per row, a marker
 * sits above a start pole, and the player moves a cursor along the bottom to the pole where that
 * start's path comes out. setState(0) builds a layout, update moves to input state 7, and the
 * confirm key leads to success state 3 or failure state 4. After a delay the result is recorded
 * and a new round (0) or the end (5) follows, while paint draws the board in every playing state
 * and the traced path in states 3 and 4.
 */
import javax.microedition.lcdui.Graphics;

public final class BarScreen extends MiniGame {
    /**
     * Indices into sprites; start fills all eight entries from asset set 23, and drawRung uses
     * indices 6 and 7 directly for the rung ends.
     */
    private static final int CURSOR_LEFT  = 0;
    private static final int CURSOR_RIGHT = 1;
    private static final int ARROW_LEFT  = 2;
    private static final int ARROW_RIGHT = 3;
    private static final int FRAME_LEFT_HEAD  = 4;
    private static final int FRAME_LEFT_BODY  = 5;
    /**
     * One entry per rung row, holding the left pole that rung joins, so each value lies in 0 to
     * poles minus 2.
     */
    private int[] slots;
    /**
     * Start pole marked at the top; the trace drawn in states 3 and 4 begins here.
     */
    private int highlightCol;
    /**
     * Pole chosen by the player at the bottom, kept in 0 to poles minus 1 by wrapping in
     * handleInput.
     */
    private int cursor;
    private Sprite[] sprites;

    public final void start(AssetManager assetSystem, Subsystem gfxSystem, Subsystem mediaPlayer, UserPrefs userPrefs, int maxX, int maxY) {
        super.start(assetSystem, gfxSystem, mediaPlayer, userPrefs, maxX, maxY);
        setCounts(15, 15);
        setLimits(575, 2000);
        sprites = new Sprite [8];
        for (int i = 0; i < sprites.length; i++) {
            Sprite sprite = assetSystem.loadSprite(23, i);
            sprites [ i ] = sprite;
        }
        setState(0);
    }

    public final boolean update() {
        switch (state) {
        case 0:
            setState(7);
            break;
        case 3:
        case 4:
            // ticks was zeroed on entering state 3 or 4 and is compared before it is incremented,
            // so the result is recorded on the 22nd update in that state.
            if (20 < ticks++) {
                recordResult(3 == state);
                if (isDone()) {
                    setState(5);
                } else {
                    setState(0);
                }
            }
            break;
        case 5:
            return false;
        case 7:
            handleInput();
            break;
        }
        return true;
    }

    public final void paint(Graphics g) {
        switch (state) {
        case 0:
        case 1:
        case 3:
        case 4:
        case 6:
        case 7:
            drawBoard(g);
            break;
        }
    }

    public final void setState(int nextState) {
        switch (nextState) {
        case 0:
            clearInput();
            prepareRound();
            initLevel(index);
            break;
        case 3:
            ticks = 0;
            pickLevel[0].setAnimation(0, false);
            break;
        case 4:
            host.signalFailure();
            ticks = 0;
            pickLevel[0].setAnimation(3, false);
            break;
        case 5:
            finish();
            break;
        }
        state = nextState;
    }

    private void initLevel(int level) {
        // Column 0 of the level row is the rung count, column 1 is subtracted from it to get the
        // crossings wanted, and column 2 is the pole count.
        int rungCount = Tables.levelData[level][0];
        slots = new int [rungCount];
        final int MAX_RETRY = 100;
        // retry random layouts until one yields the required number of crossings
        for (int trial = 0; trial < MAX_RETRY; trial++) {
            if (tryLayout(level)) break;
        }
        // Reached after a successful trial or after all 100; in the latter case the last trial's
        // layout and its last start pole stay in effect.
        cursor = 0;
        clearInput();
    }

    /**
     * Fills slots with rung positions, where slots[i] is the left pole of the rung in row i.
     * Returns true once some start pole crosses exactly rungs minus skipped rungs. Before
     * returning it leaves highlightCol and resetStartIfIdle set to that start and to the pole where it
     * ends.
     */
    private boolean tryLayout(int level) {
        int i, j;
        for (i = 0; i < slots.length; i++) {
            // Deals rungs evenly over the gaps before shuffling: with 5 poles and 6 rungs the
            // values are 0,1,2,3,0,1, so every gap gets a rung before any gets a second.
            slots [ i ] = i % (Tables.levelData[level][2] - 1);
        }
        shuffle(slots);
        // With 6 rungs and column 1 set to 2, the start must cross exactly 4 rungs.
        int requiredHits = Tables.levelData[level][0] - Tables.levelData[level][1];
        for (i = 0; i < Tables.levelData[level][2]; i++) {
            int pos = i;
            int hit = 0;
            // A rung whose left end is the current pole moves the path right, one whose right end
            // is the current pole moves it left, others are passed; from pole 1 with rows 1,0,2
            // the path ends on pole 3 after 2 hits.
            for (j = 0; j < slots.length; j++) {
                if (pos == slots[j]) { pos += 1; hit += 1; }
                else if (pos == slots[j] + 1) { pos -= 1; hit += 1; }
            }
            highlightCol = i;
            resetStartIfIdle = pos;
            if (requiredHits == hit) return true;
        }
        return false;
    }

    private void drawBoard(Graphics g) {
        final int PAD_X = 40;
        final int PAD_Y = 65;
        // Horizontal distance between poles: a 240-wide screen with 5 poles gives (240 - 80) / 4 =
        // 40.
        final int spacesX = (width - PAD_X * 2) / (Tables.levelData[index][2] - 1);
        final int spacesY = height - PAD_Y * 2;
        int i, j;
        g.setColor(255);
        for (i = 0; i < Tables.levelData[index][2]; i++) {
            drawPole(g, PAD_X + spacesX * i, PAD_Y, spacesY);
        }
        // vertical distance between neighbouring rungs
        final int gapY = spacesY / (slots.length + 1);
        g.setColor(255);
        for (i = 0; i < slots.length; i++) {
            drawRung(g, PAD_X + spacesX * slots[i], PAD_Y + gapY * (1 + i), spacesX);
        }
        sprites[CURSOR_LEFT].tick();
        sprites[CURSOR_RIGHT].tick();
        sprites[ARROW_LEFT].tick();
        // Left x of the middle cursor sprite, shifted by half its widthOf to centre it on the
        // cursor pole; the side sprites sit 5 pixels outside it, at the bottom end of the poles.
        int pointerOffset = PAD_X + spacesX * cursor - widthOf(sprites[ARROW_LEFT]) / 2;
        j = PAD_Y + spacesY;
        sprites[CURSOR_LEFT].draw(g, pointerOffset - sprites[CURSOR_LEFT].getWidth() - 5, j);
        sprites[ARROW_LEFT].draw(g, pointerOffset, j);
        sprites[CURSOR_RIGHT].draw(g, pointerOffset + sprites[ARROW_LEFT].getWidth() + 5, j);
        if (3 == state ||
            4 == state) {
            // x and y end as the bottom end of the last vertical segment, where the result
            // animation is drawn.
            int x = 0;
            int y = 0;
            j = highlightCol;
            host.setHighlightColor(g);
            // Each trace segment is drawn twice one pixel apart for a two-pixel line; this first
            // pair runs from the pole top down to the first rung row.
            int lineX = PAD_X + spacesX * j + 1;
            int lineY = PAD_Y + 1;
            g.drawLine(lineX, lineY, lineX, lineY + gapY + 1);
            lineX++;
            g.drawLine(lineX, lineY, lineX, lineY + gapY + 1);
            // trace the path from the selected start down through the rungs
            for (i = 0; i < slots.length; i++) {
                if (j == slots[i]) {
                    lineX = PAD_X + spacesX * j + 1;
                    lineY = PAD_Y + gapY * (1 + i) + 1;
                    g.drawLine(lineX, lineY, lineX + spacesX, lineY);
                    g.drawLine(lineX, lineY + 1, lineX + spacesX, lineY + 1);
                    j += 1;
                } else if (j == slots[i] + 1) {
                    j -= 1;
                    lineX = PAD_X + spacesX * j + 1;
                    lineY = PAD_Y + gapY * (1 + i) + 1;
                    g.drawLine(lineX, lineY, lineX + spacesX, lineY);
                    g.drawLine(lineX, lineY + 1, lineX + spacesX, lineY + 1);
                }
                // A vertical pair then runs one gap down the current pole, to the next row or,
                // after the last row, near the pole bottom.
                lineX = PAD_X + spacesX * j + 1;
                lineY = PAD_Y + gapY * (1 + i) + 1;
                x = lineX + 1;
                y = lineY + gapY + 1 + 1;
                g.drawLine(lineX, lineY, lineX, y);
                g.drawLine(x, lineY, x, y);
            }
            pickLevel[0].tick();
            pickLevel[0].draw(g, x, y);
        }
        sprites[ARROW_RIGHT].tick();
        // Top marker is centred over the start pole with a 2-pixel shift right and lifted 8 pixels
        // beyond half its height above the pole top.
        int spriteX = PAD_X + spacesX * highlightCol;
        spriteX = spriteX - sprites[ARROW_RIGHT].getWidth() / 2 + 2 ;
        int spriteY = PAD_Y;
        spriteY = spriteY - sprites[ARROW_RIGHT].getHeight() / 2 ;
        spriteY = spriteY - 8 ;
        sprites[ARROW_RIGHT].draw(g, spriteX, spriteY);
        drawOverlay(g);
    }

    private void drawRung(Graphics g, int x, int y, int width) {
        final int w = 3;
        final int h = 3;
        x = x - w ;
        y = y - h ;
        sprites[FRAME_LEFT_BODY].tick();
        // Tiles the body sprite in steps of its width, so the last tile may overrun the span; the
        // caps are drawn 3 pixels higher at each end.
        for (int i = 0; i < width; i += sprites[FRAME_LEFT_BODY].getWidth()) {
            sprites[FRAME_LEFT_BODY].draw(g, x + i, y);
        }
        sprites[6 + 1].tick();
        sprites[6 + 1].draw(g, x, y - h);
        sprites[6 + 0].tick();
        sprites[6 + 0].draw(g, x + width - w-h, y - h);
    }

    private void drawPole(Graphics g, int x, int y, int height) {
        final int w = 3;
        final int h = 3;
        x = x - w ;
        y = y - h ;
        sprites[FRAME_LEFT_HEAD].tick();
        for (int j = 0; j < height; j += sprites[FRAME_LEFT_HEAD].getHeight()) {
            sprites[FRAME_LEFT_HEAD].draw(g, x, y + j);
        }
    }

    private void handleInput() {
        // Only one key acts per update: a rightward move returns before left or confirm are
        // checked.
        if (isKeyPressed(0x4008)) {
            cursor += 1;
            // Past the last pole the cursor wraps to pole 0; below 0 it wraps to the last pole.
            if (Tables.levelData[index][2] <= cursor) {
                cursor = 0;
            }
            sprites[CURSOR_RIGHT].setAnimation(1, false);
            return;
        }
        if (isKeyPressed(0x1002)) {
            cursor -= 1;
            if (cursor < 0) {
                cursor = Tables.levelData[index][2] - 1;
            }
            sprites[CURSOR_LEFT].setAnimation(0, false);
            return;
        }
        if (isKeyPressed(0x2020)) {
                // Correct when the cursor is on the pole where the path from highlightCol ends,
                // which tryLayout stored in resetStartIfIdle.
                if (isAtTarget()) setState(3);
                else setState(4);
        }
    }

    private boolean isAtTarget() {
        if (resetStartIfIdle == cursor) {
            return true;
        }
        return false;
    }

    public final void dispose() {
        slots = null;
        sprites = null;
        // Unloads asset set 23, which start loaded, before the general unload and the base
        // disposal.
        Sprite.unload(23);
        Sprite.unloadAll();
        super.dispose();
    }
}
