/*
 * Shared base for the game screens. It holds level, progress, timing and scoring state, and gives
 * subclasses input, random-number and drawing helpers for their tick and paint overrides.
 * initialize loads the shared sprites and two font images; subclasses then call setLimits and
 * setTimeLimits. prepare builds the progress bar images for steps rounds, so it must follow
 * setLimits and precede drawHud. Each round ends with advance or advanceScore, which move
 * levelIndex and progress; after markEnd, computeScore combines the weighted hits with the elapsed
 * time. The score counters and the saved clip are static, so every instance shares them.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreenBase implements GameConstants, LevelData, LevelTables, LayoutTables {

    /**
     * Points earned on hits; shared by every screen and reset by setLimits.
     */
    private static int scoreSum = 0;

    /**
     * Total weight of all rounds played, hit or miss.
     */
    private static int scoreBase = 0;

    /**
     * 1000 in fixed point, the top of the score scale.
     */
    private static final long scoreScale = FixedPoint.toFixed(1000L);

    /**
     * Clip saved by saveClip and restored by restoreClip; clipTo uses it as its bounds.
     */
    private static int clip_x, clip_y, clip_w, clip_h;

    public SpriteLoader canvas = null;

    public Layer smallFont = null;

    public Layer largeFont = null;

    public int state = 0;

    public int screenWidth = 0;

    public int screenHeight = 0;

    public Random random = new Random();

    public boolean paused;

    /**
     * Current difficulty, kept between 0 and maxIndex - 1 by advanceScore.
     */
    public int levelIndex = 0;

    /**
     * Rounds played so far, capped at steps.
     */
    public int progress = 0;

    /**
     * -1 means not yet chosen; subclasses use target and cursor as item indices.
     */
    public int target = -1;

    public int cursor = -1;

    public int steps;

    public int maxIndex;

    public int hits;
    /**
     * Sum of the level index reached after each hit; computeScore uses it as the accuracy
     * numerator.
     */
    private int weightedSum;

    public int tick = 0;

    /**
     * Millisecond timestamps from System.currentTimeMillis.
     */
    private long startTime;

    private long endTime;

    private long pauseStart;

    /**
     * Time limits in tenths of a second, the unit computeScore measures elapsed time in.
     */
    private int minTime;

    private int maxTime;

    /**
     * Select the glyph block and the font image that drawGlyph uses.
     */
    public int fontScale;

    public int fontIndex;

    public int lineY = 24;

    public Sprite[] sprites;

    public Sprite[] frames;

    public Sprite clock;

    public boolean showBar;

    public int barValue;

    private Image[] images;

    private Image[] barImages;

    private int clockTicks;

    public void initialize(SpriteLoader loader, Layer largeFont, Layer smallFont, SoundPlayer sounds, int width, int height) {
        showBar = false;
        barValue = 0;
        canvas = loader;
        state = 0;
        this.largeFont = largeFont;
        this.smallFont = smallFont;
        screenWidth = width;
        screenHeight = height;
        levelIndex = 0;
        target = -1;
        cursor = -1;
        progress = 0;
        hits = 0;
        tick = 0;
        weightedSum = 0;
        startTime = endTime = System.currentTimeMillis();
        clockTicks = 0;
        sprites = new Sprite[3];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = loader.createSprite(16, 0);
        }
        frames = new Sprite[3];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = loader.createSprite(27, 0);
        }
        clock = loader.createSprite(26, 0);
        clock.setAnimation(0, true);
        images = new Image[2];
        try {
            // Both font images come from one resource. Any exception is ignored, which leaves the
            // images not yet read as null.
            DataInputStream dis = loader.openResource("/brain.bin");
            for (int i = 0; i < images.length; i++) {
                images[i] = loader.readImage(dis, i);
            }
            loader.closeStream(dis);
        } catch (Exception e) {
        }
        // Two pixels above the HUD separator that drawHud draws at screenHeight - 24.
        lineY = screenHeight - 24 - 2;
    }

    public boolean tick() {
        return true;
    }

    public void paint(Graphics g) {
    }

    public final void pauseClock() {
        pauseStart = System.currentTimeMillis();
        paused = true;
    }

    public final void resumeClock() {
        // Moves the start forward by the paused span so elapsed time leaves out the pause; needs
        // an earlier pauseClock.
        startTime += System.currentTimeMillis() - pauseStart;
        paused = false;
    }

    public void dispose() {
        if (null != images) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
        }
        if (null != barImages) {
            for (int i = 0; i < barImages.length; i++) {
                barImages[i] = null;
            }
        }
        images = null;
        barImages = null;
        sprites = null;
        Sprite.release(16);
        frames = null;
        Sprite.release(27);
        clock = null;
        Sprite.release(26);
        Sprite.clearCache();
        System.gc();
    }

    public final void prepare() {
        buildBarImages();
        resetTimer();
    }

    public final void clearKeys() {
        canvas.clearKeys();
    }

    public final boolean isKeyPressed(int key) {
        return canvas.consumeKey(key);
    }

    public final int randomInRange(int min, int max) {
        if (max >= min && max > 0) {
            // Returns a value from min to max inclusive: e.g. (1, 4) takes the remainder by 4,
            // makes it non-negative and adds 1. Returns 0 when max < min or max <= 0.
            return Math.abs(random.nextInt() % (max + 1 - min)) + min;
        }
        return 0;
    }

    public final int randomBelow(int bound) {
        // bound must be positive; a zero bound throws ArithmeticException.
        return Math.abs(random.nextInt() % bound);
    }

    public final void shuffle(int[] values) {
        // Swaps each position, from last to first, with a random position anywhere in the array.
        for (int i = values.length - 1; i >= 0; i--) {
            int j = randomBelow(values.length);
            int tmp = values[i];
            values[i] = values[j];
            values[j] = tmp;
        }
    }

    public final void shuffleRows(int[][] rows, int from, int to) {
        // Swaps only the row references between from and to inclusive; the rows' contents are not
        // changed.
        for (int i = to; i >= from; i--) {
            int j = randomInRange(from, to);
            int[] tmp = rows[i];
            rows[i] = rows[j];
            rows[j] = tmp;
        }
    }

    public final int pressedKeyIndex() {
        // Checks ten key codes in order and returns 0 to 9 for the first one consumed, or -1 if
        // none is; keys after the first match stay unconsumed.
        int key = -1;
        if (isKeyPressed(256)) {
            key = 0;
        } else if (isKeyPressed(512)) {
            key = 1;
        } else if (isKeyPressed(1024)) {
            key = 2;
        } else if (isKeyPressed(2048)) {
            key = 3;
        } else if (isKeyPressed(4096)) {
            key = 4;
        } else if (isKeyPressed(8192)) {
            key = 5;
        } else if (isKeyPressed(16384)) {
            key = 6;
        } else if (isKeyPressed(32768)) {
            key = 7;
        } else if (isKeyPressed(65536)) {
            key = 8;
        } else if (isKeyPressed(131072)) {
            key = 9;
        }
        return key;
    }

    public final int advance(boolean ok) {
        return advanceScore(ok, 1, 1);
    }

    public final int advanceScore(boolean ok, int points, int weight) {
        scoreBase += weight;
        // A hit raises the level by one, up to maxIndex - 1, and a miss lowers it to no less than
        // 0; e.g. with maxIndex 10, a hit at level 9 stays at 9.
        levelIndex = ok ? Math.min(maxIndex - 1, levelIndex + 1) : Math.max(0, levelIndex - 1);
        progress = Math.min(steps, progress + 1);
        if (ok) {
            scoreSum += points ;
            hits++;
            // Adds the new level, so hits at harder levels count for more.
            weightedSum += levelIndex;
        }
        return levelIndex;
    }

    public final void setLimits(int maxLevel, int totalSteps) {
        maxIndex = maxLevel;
        steps = totalSteps;
        // Also zeroes the shared score counters, so a call to setLimits starts a new game's
        // scoring.
        hits = 0;
        scoreSum = 0;
        scoreBase = 0;
    }

    public final void setTimeLimits(int minTenths, int maxTenths) {
        minTime = minTenths;
        maxTime = maxTenths;
    }

    public final void setRandomSeed(int n) {
        random = new Random(n);
    }

    /**
     * Best weighted sum if every step were a hit: the index climbs by one per step up to maxIndex-1,
     * as in advanceScore, e.g. 3 steps with maxIndex 10 give 1+2+3 = 6.
     */
    public final int computeWeight() {
        int weight = 0;
        int index = 0;
        // E.g. 10 steps with maxIndex 10 give 1+2+...+9, plus 9 for the last step: 54.
        for (int i = 0; i < steps; i++) {
            index = Math.min(maxIndex - 1, index + 1);
            weight += index;
        }
        return weight;
    }

    public final int computeScore() {
        int numer = weightedSum;
        int min = minTime;
        int max = maxTime;
        // Elapsed time in tenths of a second is clamped to the time limits, so the time factor is
        // 1 at min and 0 at max.
        int timeU100 = Math.max(min, Math.min(max, (int) ((endTime - startTime) / 100L)));
        int denom = computeWeight();
        return Math.min(1000, Math.max(0, combineScore(numer, timeU100, min, max, denom)));
    }

    // 1000 * (weighted hits / best weight) * ((time - max) / (min - max))^2, in fixed point
    private int combineScore(int numer, int timeU100, int min, int max, int denom) {
        long a = FixedPoint.toFixed(numer);
        long t = FixedPoint.toFixed(timeU100);
        long maxF = FixedPoint.toFixed(max);
        long minF = FixedPoint.toFixed(min);
        long denomF = FixedPoint.toFixed(denom);
        // With advance, the points and weights differ after any miss, so e.g. 8 hits in 10 rounds
        // scale the weighted sum by 0.8; all hits or no hits leave it unscaled.
        if (scoreSum != scoreBase && 0 < scoreSum) {
                a=FixedPoint.multiplyFixed(FixedPoint.toFixed(numer), FixedPoint.divideFixed(FixedPoint.toFixed(scoreSum), FixedPoint.toFixed(scoreBase)));
        }

        // Accuracy is weightedSum divided by the best possible weight from computeWeight.
        long accuracy = hitRatio(a, denomF);
        long time = timeFactor(t, maxF, minF);

        return (int) FixedPoint.fromFixed(FixedPoint.multiplyFixed(scoreScale, FixedPoint.multiplyFixed(accuracy, time)));
    }

    private static long hitRatio(long a, long b) {
        return FixedPoint.divideFixed(a, b);
    }

    private static long timeFactor(long t, long maxF, long minF) {
        // Squares the normalised time: with min 950 and max 2000, a clamped 1475 gives 0.5 and
        // then 0.25, so a run with full accuracy scores about 250.
        long normT = FixedPoint.divideFixed(FixedPoint.subtract(t, maxF), FixedPoint.subtract(minF, maxF));
        return FixedPoint.multiplyFixed(normT, normT);
    }

    public final void resetTimer() {
        // Only the first round starts the clock.
        if (0 == progress) {
            startTime = System.currentTimeMillis();
        }
    }

    public final void markEnd() {
        endTime = System.currentTimeMillis();
    }

    public final long elapsedTime() {
        // Clamped to 0 when endTime is earlier than the latest start.
        return Math.max(0L, endTime - startTime);
    }

    public final void drawHud(Graphics g) {
        long elapsed = System.currentTimeMillis() - startTime;
        // While paused, the shown time stays fixed at the pause and the clock sprite stops.
        if (paused) {
            elapsed = pauseStart - startTime;
        } else {
            clock.update();
            clockTicks++;
        }
        int timeSeconds = (int) (elapsed / 1000L);
        int timeTenths = (int) (elapsed / 100L);
        g.setColor(0x404040);
        g.fillRect(0, 0, 12 + 70, smallFont.getHeight() + 6);
        g.setColor(0x808080);
        g.fillRect(0, 0, 12 + 68, smallFont.getHeight() + 4);
        clock.draw(g, 6, 3);
        fontIndex = 0;
        fontScale = 4;
        // Draws seconds as three digits, then glyph 15, then the tenths digit; e.g. 123.4 s draws
        // 1, 2, 3, glyph 15, 4. Anchor 20 is TOP|LEFT.
        drawGlyph(g, timeSeconds / 100 % 10, 26, 5, 20);
        drawGlyph(g, timeSeconds / 10 % 10, 36, 5, 20);
        drawGlyph(g, timeSeconds % 10, 46, 5, 20);
        drawGlyph(g, 15, 56, 5, 20);
        drawGlyph(g, timeTenths % 10, 66, 5, 20);
        g.setColor(0x545454);
        g.drawLine(0, screenHeight - 24, screenWidth, screenHeight - 24);
        g.drawLine(0, (screenHeight - 24) + 1, screenWidth, (screenHeight - 24) + 1);
        // The left bar shows rounds played; when showBar is set, the right bar shows barValue on
        // the same scale.
        drawBar(g, progress, steps, 3, 30, 150);
        if (showBar) {
            drawBar(g, barValue, steps, screenWidth - 3 - 10, 30, 150);
        }
    }

    private void drawBar(Graphics g, int progress, int total, int posX, int posY, int height) {
        // Height of one round in thousandths of a pixel, e.g. 150 px over 10 rounds gives 15000.
        int unit = height * 1000 / total;
        // Draws the empty bar, then clips to its lower part and draws the filled image over it.
        // The fill covers progress+1 units, so with 10 rounds, progress 0 shows a 14-pixel fill
        // whose top is 16 px above the bottom edge; near the top the height is capped at height-4.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(barImages[0], posX, posY, 20);
        g.setClip(posX, posY + height - Math.min(height - 2, unit * (1 + progress) / 1000 + 1), screenWidth, Math.min(height - 4, unit * (1 + progress) / 1000 - 1));
        g.drawImage(barImages[1], posX, posY, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Builds the empty and filled bar images from barFrames. Both are cleared to the canvas
     * background and get the same outline: frame 1 repeated for offsets 5 to 139, frames 0 and 2
     * at 0 and 140, and a frame-3 mark at each of the steps-1 round boundaries. Only the filled
     * image gets frame 4 on all 150 rows. The marks use the same formula as the fill top in
     * drawBar, so the fill edge lands on a mark.
     */
    private void buildBarImages() {
        int count = steps;
        int x = 0;
        int y = 0;
        int height = 0;
        barImages = new Image[2];
        barImages[0] = Image.createImage(GameConstants.barFrames[3][2], GameConstants.barFrames[2][3] + 140);
        barImages[1] = Image.createImage(GameConstants.barFrames[3][2], GameConstants.barFrames[2][3] + 140);
        System.out.println(" w " + barImages[0].getWidth() + ", h " + barImages[0].getHeight());
        Graphics g = barImages[0].getGraphics();
        g.setColor(canvas.getBackgroundColor());
        g.fillRect(0, 0, barImages[0].getWidth(), barImages[0].getHeight());
        Graphics sg = barImages[1].getGraphics();
        sg.setColor(canvas.getBackgroundColor());
        sg.fillRect(0, 0, barImages[1].getWidth(), barImages[1].getHeight());
        int unit = 150 * 1000 / count;
        for (int i = 5; i < 140; i++) {
            canvas.drawFrame(g, 20, 1, x + i, GameConstants.barFrames, 1);
        }
        canvas.drawFrame(g, 20, 1, x, GameConstants.barFrames, 0);
        canvas.drawFrame(g, 20, 1, x + 140, GameConstants.barFrames, 2);
        for (int i = 0; i < count - 1; i++) {
            canvas.drawFrame(g, 20, 0, y + 150 - (unit * (1 + i) / 1000 + 1), GameConstants.barFrames, 3);
        }
        for (int i = 5; i < 140; i++) {
            canvas.drawFrame(sg, 20, 1, x + i, GameConstants.barFrames, 1);
        }
        canvas.drawFrame(sg, 20, 1, x, GameConstants.barFrames, 0);
        canvas.drawFrame(sg, 20, 1, x + 140, GameConstants.barFrames, 2);
        for (int i = 0; i < 150; i++) {
            canvas.drawFrame(sg, 20, 3, y + i, GameConstants.barFrames, 4);
        }
        for (int i = 0; i < count - 1; i++) {
            canvas.drawFrame(sg, 20, 0, y + 150 - (unit * (1 + i) / 1000 + 1), GameConstants.barFrames, 3);
        }
    }

    public final boolean isComplete() {
        // True once progress has reached steps; subclasses use it to end the game.
        if (steps <= progress) {
            return true;
        }
        return false;
    }

    public final int spriteWidth(Sprite a) {
        return a.getMaxX() - a.getMinX();
    }

    public final int spriteHeight(Sprite a) {
        return a.getMaxY() - a.getMinY();
    }

    public final void drawGlyph(Graphics g, int index, int x, int y, int anc) {
        if (index < 0) {
            return;
        }
        // Each font image holds one block of glyphs per scale. Block fontScale starts at fontScale
        // times the string length (16 for font 0, 15 for font 1), and the glyph table picks the
        // frame within it; e.g. scale 4 in font 0 starts at 64. A negative index draws nothing.
        int frame = 0;
        if (0 == fontIndex) {
            frame = fontScale * "1234567890=-+*/:".length() + LevelData.font0Glyphs[index];
            drawFrame(g, images[fontIndex], x, y, LayoutTables.font0Frames, frame, anc);
        } else {
            frame = fontScale * "1234567890=-+*/".length() + font1Glyphs[index];
            drawFrame(g, images[fontIndex], x, y, LayoutTables.font1Frames, frame, anc);
        }
    }

    public static final void saveClip(Graphics g) {
        clip_x = g.getClipX();
        clip_y = g.getClipY();
        clip_w = g.getClipWidth();
        clip_h = g.getClipHeight();
    }

    public static final void restoreClip(Graphics g) {
        g.setClip(clip_x, clip_y, clip_w, clip_h);
    }

    /**
     * Intersects the requested rectangle with the saved clip and returns false when the result is
     * empty in either direction; a zero-size result still sets the clip.
     */
    private static final boolean clipTo(Graphics g, int x, int y, int w, int h) {
        int clipRight = clip_x + clip_w;
        int clipBottom = clip_y + clip_h;
        int nx = Math.max(x, clip_x);
        int ny = Math.max(y, clip_y);
        int nx2 = Math.min(x + w, clipRight);
        int ny2 = Math.min(y + h, clipBottom);
        int nw = nx2 - nx;
        int nh = ny2 - ny;
        if (nw < 0 || nh < 0) {
            return false;
        }
        g.setClip(nx, ny, nw, nh);
        return true;
    }

    public static final void drawImage(Graphics g, Image image, int x, int y, int anc) {
        g.drawImage(image, x, y, anc);
    }

    /**
     * Each row of s gives the frame's x, y, width and height in the image. The anchor bits follow
     * Graphics: HCENTER (1) or RIGHT (8) shift the frame left, and BOTTOM (32) or VCENTER (2)
     * shift it up; e.g. anchor 3 on a 20x10 frame moves it 10 left and 5 up. The clip is narrowed
     * to the frame within the caller's clip, the whole image is drawn so the frame lands at
     * left/top, and then the caller's clip is restored.
     */
    public static final void drawFrame(Graphics g, Image image, int x, int y, int[][] s, int idx, int anc) {
        int left = x;
        int top = y;
        int x0 = s[idx][0];
        int y0 = s[idx][1];
        int w0 = s[idx][2];
        int h0 = s[idx][3];
        if ((anc & 1) != 0) {
            left -= w0 / 2;
        } else if ((anc & 8) != 0) {
            left -= w0;
        }
        if ((anc & 32) != 0) {
            top += -h0;
        } else if ((anc & 2) != 0) {
            top += -h0 / 2;
        }
        saveClip(g);
        if (clipTo(g, left, top, w0, h0)) {
            drawImage(g, image, left - x0, top - y0, 20);
        }
        restoreClip(g);
    }
}
