import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared game-screen behavior and LCD-style rendering helpers.
 */
public class BrainScreen implements BarLayout, GameTables, GameConstants, FontLayout
{
	private static int hits = 0;
	private static int trials = 0;
	private static final long UNIT = FixedPoint.toFixed( 1000L );
	private static int clipX, clipY, clipWidth, clipHeight;

	public GameHost host = null;
	public GameFont level = null;
	public GameFont levelData = null;
	public int state = 0;
	public int width = 0;
	public int height = 0;
	public Random random = new Random( );
	public boolean paused;

	public int index = 0;
	public int completed = 0;
	public int winStep = -1;
	public int step = -1;
	public int levelCount;
	public int maxValue;
	public int successes;
	private int adjustedSum;
	public int ticks = 0;
	private long startTime;
	private long endTime;
	private long pauseStart;
	private int minTime;
	private int maxTime;
	public int fontScale;
	public int fontSet;
	public int bottomY = 34;
	public Sprite[] pickLevel;
	public Sprite[] bonusSprites;
	public Sprite clock;
	public boolean showOverlay;
	public int overlayIndex;
	private Image[ ] digitImages;
	private Image[ ] barImages;
	private int frameCount; // Frame counter for HUD animation


	/**
	 * Initializes shared screen state and loads the shared sprites and digit images.
	 */
	public void start(GameHost host, GameFont largeFont, GameFont smallFont, GameData cdata, int w, int h)
	{
		this.showOverlay = false;
		this.overlayIndex = 0;
		this.host = host;
		this.state = 0;
		this.levelData = largeFont;
		this.level = smallFont;
		this.width = w;
		this.height = h;
		this.index = 0;
		this.winStep = -1;
		this.step = -1;
		this.completed = 0;
		this.successes = 0;
		this.ticks = 0;
		this.adjustedSum = 0;
		this.startTime = this.endTime = System.currentTimeMillis();
		frameCount = 0; // Initialize frame counter

		this.pickLevel = new Sprite[3];
		for( int i = 0; i < this.pickLevel.length; ++i )
		{
			this.pickLevel[i] = host.createSprite( 16, 0 );
		}

		// Initialize bonus animations
		this.bonusSprites = new Sprite[3];
		for( int i = 0; i < this.bonusSprites.length; ++i )
		{
			this.bonusSprites[i] = host.createSprite( 27, 0 );
		}

		this.clock = host.createSprite( 26, 0 );
		this.clock.setAnimation( 0, true );

		this.digitImages = new Image[2];
		try
		{
			DataInputStream c = host.openResource( "/brain.bin" );
			for( int i = 0; i < this.digitImages.length; ++i )
			{
				this.digitImages[i] = host.readImage( c, i );
			}
			host.closeResource( c );
		}
		catch( Exception e )
		{}

		this.bottomY = h - 34 - 2;
	}


	/**
	 * Updates state.
	 */
	public boolean update( )
	{
		return true;
	}


	/**
	 * Paints state.
	 */
	public void paint(Graphics g)
	{}


	/**
	 * Handles pause.
	 */
	public final void pause( )
	{
		this.pauseStart = System.currentTimeMillis( );
		this.paused = true;
	}


	/**
	 * Handles resume.
	 */
	public final void resume( )
	{
		this.startTime += System.currentTimeMillis( ) - this.pauseStart;
		this.paused = false;
	}


	/**
	 * Releases cached resources.
	 */
	public void release( )
	{
		if( null != this.digitImages )
		{
			for( int i = 0; i < this.digitImages.length; ++i )
			{
				this.digitImages[i] = null;
			}
		}

		if( null != this.barImages )
		{
			for( int i = 0; i < this.barImages.length; ++i )
			{
				this.barImages[i] = null;
			}
		}

		this.digitImages = null;
		this.barImages = null;

		this.pickLevel = null;
		Sprite.unloadSet( 16 );
		this.bonusSprites = null;
		Sprite.unloadSet( 27 );
		this.clock = null;
		Sprite.unloadSet( 26 );
		Sprite.purgeCache( );
		System.gc( );
	}


	/**
	 * Rebuilds the progress-bar images and restarts timing if nothing is completed yet.
	 */
	public final void reset( )
	{
		this.buildBars( );
		this.resetStartIfIdle( );
	}


	/**
	 * Forwards to the host's flush.
	 */
	public final void flushHost( )
	{
		this.host.flush( );
	}


	/**
	 * Checks whether an input mask is held.
	 */
	public final boolean isHeld(int mask)
	{
		return this.host.isKeyPressed( mask );
	}


	/**
	 * Returns a random integer in the inclusive range.
	 */
	public final int randomRange(int min, int max)
	{
		return 0 < max && min <= max
			? Math.abs( this.random.nextInt( ) % (1 + max - min) ) + min
			: 0;
	}


	/**
	 * Returns a random integer below the bound.
	 */
	public final int randomInt(int bound)
	{
		return Math.abs( this.random.nextInt( ) % bound );
	}


	/**
	 * Shuffles values in place.
	 */
	public final void shuffle(int[] values)
	{
		for( int i = values.length - 1; 0 <= i; --i )
		{
			int p = this.randomInt( values.length );
			int t = values[i];
			values[i] = values[p];
			values[p] = t;
		}
	}


	/**
	 * Swaps matrix rows inside the selected range.
	 */
	public final void swapRows(int[][] values, int min, int max)
	{
		for( int i = max; min <= i; --i )
		{
			int p = this.randomRange( min, max );
			int[] t = values[i];
			values[i] = values[p];
			values[p] = t;
		}
	}


	/**
	 * Returns the index of the first held mask from 256 up to 131072, or -1.
	 */
	public final int pressedKeyIndex( )
	{
		int tier = -1;
		if( this.isHeld( 256 ) )
		{
			tier = 0;
		}
		else if( this.isHeld( 512 ) )
		{
			tier = 1;
		}
		else if( this.isHeld( 1024 ) )
		{
			tier = 2;
		}
		else if( this.isHeld( 2048 ) )
		{
			tier = 3;
		}
		else if( this.isHeld( 4096 ) )
		{
			tier = 4;
		}
		else if( this.isHeld( 8192 ) )
		{
			tier = 5;
		}
		else if( this.isHeld( 16384 ) )
		{
			tier = 6;
		}
		else if( this.isHeld( 32768 ) )
		{
			tier = 7;
		}
		else if( this.isHeld( 65536 ) )
		{
			tier = 8;
		}
		else if( this.isHeld( 131072 ) )
		{
			tier = 9;
		}
		return tier;
	}


	/**
	 * Records one correct or incorrect answer.
	 */
	public final int recordResult(boolean correct)
	{
		return this.recordAttempt( correct, 1, 1 );
	}


	/**
	 * Records weighted progress and accuracy statistics.
	 */
	public final int recordAttempt(boolean correct, int points, int totalPoints)
	{
		BrainScreen.trials += totalPoints;
		this.index = correct ? Math.min( this.maxValue - 1, 1 + this.index ) : Math.max( 0, this.index - 1 );
		this.completed = Math.min( this.levelCount, 1 + this.completed );
		if( correct )
		{
			BrainScreen.hits += points;
			++this.successes;
			this.adjustedSum += this.index;
		}
		return this.index;
	}


	/**
	 * Sets level limits for the current screen.
	 */
	public final void setLimits(int maxValue, int levelCount)
	{
		this.maxValue = maxValue;
		this.levelCount = levelCount;
		this.successes = 0;
		BrainScreen.trials = 0;
		BrainScreen.hits = 0;
	}


	/**
	 * Sets score normalization bounds.
	 */
	public final void setScoreRange(int minTenths, int maxTenths)
	{
		this.minTime = minTenths;
		this.maxTime = maxTenths;
	}


	/**
	 * Returns the highest adjusted sum reachable with the current limits.
	 */
	public final int computeWeight( )
	{
		int total = 0;
		int value = 0;
		for( int i = 0; i < this.levelCount; ++i )
		{
			value = Math.min( this.maxValue - 1, value + 1 );
			total += value;
		}
		return total;
	}


	/**
	 * Computes the normalized score from index, time, and success rate.
	 */
	public final int computeScore( )
	{
		int adjusted = this.adjustedSum;
		int min = this.minTime;
		int max = this.maxTime;
		int elapsed = (int)((this.endTime - this.startTime) / 100L);
		return Math.min( 1000, Math.max( 0, this.scoreFormula( adjusted, Math.max( min, Math.min( max, elapsed ) ), min, max, this.computeWeight( ) ) ) );
	}


	/**
	 * Applies the fixed-point score formula to stored inputs.
	 */
	private int scoreFormula(int adjusted, int elapsed, int min, int max, int denom)
	{
		long levelValue = FixedPoint.toFixed( adjusted );
		long timeValue = FixedPoint.toFixed( (long)elapsed );
		long maxValue = FixedPoint.toFixed( (long)max );
		long minValue = FixedPoint.toFixed( (long)min );
		long denomValue = FixedPoint.toFixed( (long)denom );
		if( BrainScreen.hits != BrainScreen.trials && 0 < BrainScreen.hits )
		{
			long successValue = FixedPoint.toFixed( (long)BrainScreen.hits );
			long trialValue = FixedPoint.toFixed( (long)BrainScreen.trials );
			levelValue = FixedPoint.multiply( FixedPoint.toFixed( adjusted ), FixedPoint.divide( successValue, trialValue ) );
		}
		return (int)FixedPoint.fromFixed( FixedPoint.multiply( BrainScreen.UNIT, FixedPoint.multiply( BrainScreen.hitRatio( levelValue, denomValue ), BrainScreen.timeFactor( timeValue, maxValue, minValue ) ) ) );
	}


	/**
	 * Helper shared by score formula calculations.
	 */
	private static long hitRatio(long left, long right)
	{
		return FixedPoint.divide( left, right );
	}


	/**
	 * Helper shared by score formula calculations.
	 */
	private static long timeFactor(long time, long max, long min)
	{
		long product = FixedPoint.divide( FixedPoint.subtract( time, max ), FixedPoint.subtract( min, max ) );
		return FixedPoint.multiply( product, product );
	}


	/**
	 * Starts elapsed timing if the current screen has no completed items.
	 */
	public final void resetStartIfIdle( )
	{
		if( 0 == this.completed )
		{
			this.startTime = System.currentTimeMillis( );
		}
	}


	/**
	 * Stores the end timestamp for score calculation.
	 */
	public final void markEnd( )
	{
		this.endTime = System.currentTimeMillis( );
	}


	/**
	 * Returns elapsed milliseconds.
	 */
	public final long elapsed( )
	{
		return Math.max( 0L, this.endTime - this.startTime );
	}


	/**
	 * Draws the shared timer/progress HUD.
	 */
	public final void drawHud(Graphics g)
	{
		long result = System.currentTimeMillis( ) - this.startTime;
		if( this.paused )
		{
			result = this.pauseStart - this.startTime;
			// Don't advance animation when paused
		}
		else
		{
			this.clock.animate( ); // Only animate when not paused
			++this.frameCount; // Increment frame counter
		}
		int seconds = (int)(result / 1000L);
		int centiseconds = (int)(result / 100L);
		int timerStartX = 0;
		int timerStartY = 0;
		int timerWidth = 0;
		g.setColor( 0x404040 );
		g.fillRect( timerStartX, timerStartY, 100 + 10 + 2, this.level.getHeight( ) + 8 + 1 );
		g.setColor( 0x808080 );
		g.fillRect( timerStartX, timerStartY, 100 + 10, this.level.getHeight( ) + 6 + 1 );
		this.clock.paint( g, 6, 3 );
		this.fontSet = 0;
		this.fontScale = 4;
		int timerX = 34;
		int timerY = 5;
		int timerHeight = 20;
		this.drawDigit( g, seconds / 100 % 10, timerX, timerY, timerHeight );
		this.drawDigit( g, seconds / 10 % 10, timerX += 14, timerY, timerHeight );
		this.drawDigit( g, seconds % 10, timerX + 14, timerY, timerHeight );
		this.drawDigit( g, 15, timerX + 31, timerY, timerHeight );
		this.drawDigit( g, centiseconds % 10, timerX + 42, timerY, timerHeight );
		g.setColor( 0x545454 );
		g.drawLine( 0, this.height - 34, this.width, this.height - 34 );
		g.drawLine( 0, this.height - 34 + 1, this.width, this.height - 34 + 1 );
		this.drawBar( g, this.completed, this.levelCount, 5, 50, 200 );
		if( this.showOverlay )
		{
			this.drawBar( g, this.overlayIndex, this.levelCount, this.width - 15, 50, 200 );
		}
	}


	/**
	 * Draws the shared progress bar.
	 */
	private void drawBar(Graphics g, int progress, int total, int x, int y, int height)
	{
		int val = height * 1000 / total;
		g.setClip( 0, 0, this.width, this.height );
		g.drawImage( this.barImages[0], x, y, 0x14 );
		g.setClip( x, y + height - Math.min( -2 + height, val * (1 + progress) / 1000 + 1 ), this.width, Math.min( -4 + height, val * (1 + progress) / 1000 - 1 ) );
		g.drawImage( this.barImages[1], x, y, 0x14 );
		g.setClip( 0, 0, this.width, this.height );
	}


	/**
	 * Builds empty and filled progress-bar image variants.
	 */
	private void buildBars( )
	{
		int max = this.levelCount;
		int uncolored = 0;
		int colored = 0;
		int background = 0;
		this.barImages = new Image[2];
		this.barImages[0] = Image.createImage( BarLayout.BAR_FRAMES[3][2], 190 + BarLayout.BAR_FRAMES[2][3] );
		this.barImages[1] = Image.createImage( BarLayout.BAR_FRAMES[3][2], 190 + BarLayout.BAR_FRAMES[2][3] );
		System.out.println( " w " + this.barImages[0].getWidth( ) + ", h " + this.barImages[0].getHeight( ) );
		Graphics rg;
		(rg = this.barImages[0].getGraphics( )).setColor( this.host.getBackgroundColor( ) );
		rg.fillRect( 0, 0, this.barImages[0].getWidth( ), this.barImages[0].getHeight( ) );
		Graphics gg;
		(gg = this.barImages[1].getGraphics( )).setColor( this.host.getBackgroundColor( ) );
		gg.fillRect( 0, 0, this.barImages[1].getWidth( ), this.barImages[1].getHeight( ) );
		int val = 200 * 1000 / max;
		for( int i = 5; i < 190; ++i )
		{
			this.host.drawFrame( rg, 0x14, 1, 0 + i, BarLayout.BAR_FRAMES, 1 );
		}
		this.host.drawFrame( rg, 0x14, 1, 0, BarLayout.BAR_FRAMES, 0 );
		this.host.drawFrame( rg, 0x14, 1, 190, BarLayout.BAR_FRAMES, 2 );
		for( int i = 0; i < max - 1; ++i )
		{
			this.host.drawFrame( rg, 0x14, 0, 200 - (val * (1 + i) / 1000 + 1), BarLayout.BAR_FRAMES, 3 );
		}
		for( int i = 5; i < 190; ++i )
		{
			this.host.drawFrame( gg, 0x14, 1, 0 + i, BarLayout.BAR_FRAMES, 1 );
		}
		this.host.drawFrame( gg, 0x14, 1, 0, BarLayout.BAR_FRAMES, 0 );
		this.host.drawFrame( gg, 0x14, 1, 190, BarLayout.BAR_FRAMES, 2 );
		for( int i = 0; i < 200; ++i )
		{
			this.host.drawFrame( gg, 0x14, 3, 0 + i, BarLayout.BAR_FRAMES, 4 );
		}
		for( int i = 0; i < max - 1; ++i )
		{
			this.host.drawFrame( gg, 0x14, 0, 200 - (val * (1 + i) / 1000 + 1), BarLayout.BAR_FRAMES, 3 );
		}
	}


	/**
	 * Returns whether every configured level has completed.
	 */
	public final boolean isDone( )
	{
		return this.levelCount <= this.completed;
	}


	/**
	 * Returns the sprite's horizontal extent.
	 */
	public final int spriteDeltaX(Sprite sprite)
	{
		return sprite.getRight( ) - sprite.getLeft( );
	}


	/**
	 * Returns the sprite's vertical extent.
	 */
	public final int spriteDeltaY(Sprite sprite)
	{
		return sprite.getBottom( ) - sprite.getTop( );
	}


	/**
	 * Draws one glyph of the current digit font.
	 */
	public final void drawDigit(Graphics g, int index, int x, int y, int anchor)
	{
		if( index < 0 )
		{
			return;
		}
		int frame;

		if( 0 == this.fontSet )
		{
			frame = this.fontScale * "1234567890=-+*/:".length( ) + GameTables.FONT0_GLYPHS[index];
			drawFrame( g, this.digitImages[this.fontSet], x, y, FontLayout.FONT0_FRAMES, frame, anchor );
			return;
		}
		frame = this.fontScale * "1234567890=-+*/".length( ) + GameTables.FONT1_GLYPHS[index];
		drawFrame( g, this.digitImages[this.fontSet], x, y, FontLayout.FONT1_FRAMES, frame, anchor );
	}


	/**
	 * Replaces the shared random stream with a deterministic seed.
	 */
	public final void setRandomSeed(int seed)
	{
		this.random = new Random( seed );
	}


	/**
	 * Saves the current graphics clipping rectangle.
	 */
	public static final void saveClip(Graphics g)
	{
		BrainScreen.clipX = g.getClipX( );
		BrainScreen.clipY = g.getClipY( );
		BrainScreen.clipWidth = g.getClipWidth( );
		BrainScreen.clipHeight = g.getClipHeight( );
	}


	/**
	 * Restores the graphics clipping rectangle saved by saveClip().
	 */
	public static final void restoreClip(Graphics g)
	{
		g.setClip( BrainScreen.clipX, BrainScreen.clipY, BrainScreen.clipWidth, BrainScreen.clipHeight );
	}


	/**
	 * Intersects the saved clipping rectangle with (x,y,w,h).
	 */
	private static final boolean clipTo(Graphics g, int x, int y, int w, int h)
	{
		int x0 = Math.max( x, BrainScreen.clipX );
		int y0 = Math.max( y, BrainScreen.clipY );
		int x1 = Math.min( x + w, BrainScreen.clipX + BrainScreen.clipWidth );
		int y1 = Math.min( y + h, BrainScreen.clipY + BrainScreen.clipHeight );
		int nw = x1 - x0;
		int nh = y1 - y0;
		if( nw < 0 || nh < 0 )
		{
			return false;
		}
		g.setClip( x0, y0, nw, nh );
		return true;
	}


	/**
	 * Draws one full image at (x, y) with anchor.
	 */
	public static final void drawImage(Graphics g, Image image, int x, int y, int anchor)
	{
		g.drawImage( image, x, y, anchor );
	}


	/**
	 * Draws one frame from framePos[index] = {u, v, w, h}
	 * at (x, y) with the given anchor.
	 *
	 * Supports HCENTER, RIGHT, VCENTER and BOTTOM;
	 * otherwise the frame is drawn from its top-left corner.
	 */
	public static final void drawFrame(Graphics g, Image image, int x, int y, int[ ][ ] framePos, int index, int anchor)
	{
		int px = x;
		int py = y;
		int u = framePos[index][0];
		int v = framePos[index][1];
		int w = framePos[index][2];
		int h = framePos[index][3];

		// Horizontal adjustment
		if( (anchor & 1) != 0 )
		{
			// HCENTER
			px -= w / 2;
		}
		else if( (anchor & 8) != 0 )
		{
			// RIGHT
			px -= w;
		}

		// Vertical adjustment
		if( (anchor & 0x20) != 0 )
		{
			// BOTTOM
			py += -h;
		}
		else if( (anchor & 2) != 0 )
		{
			// VCENTER
			py += -h / 2;
		}

		// Save clip
		saveClip( g );

		// Clip to destination rectangle
		if( clipTo( g, px, py, w, h ) )
		{
			// Draw: offset by frame origin
			drawImage( g, image, px - u, py - v, 0x14 );
		}

		// Restore clip
		restoreClip( g );
	}
}
