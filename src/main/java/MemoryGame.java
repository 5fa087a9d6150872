/*
 * Runs a card-matching round on a grid: the board is built from LevelData sizes, the player moves
 * a cursor and picks cards two at a time, and matched cards are flagged in their row of cards.
 * update drives a small state machine: 0 builds a board, 6 passes to 7, which takes input, 3 and 4
 * hold a result display, and 5 ends. setState does the entry work for each state, and paint draws
 * whatever the current state needs. The cursor, first pick and move count are shared between
 * handleInput and drawBoard.
 */
import javax.microedition.lcdui.Graphics;

public final class MemoryGame extends BrainScreen
{
	/**
	 * Each row holds a card value in slot 0 and, in slot 1, 1 once the card is matched; rows are
	 * laid out row-major, so index = col + row * cols.
	 */
	private int[][] cards; // value, matched
	private int cursorCol;
	private int cursorRow;
	/**
	 * Index of the first card of the pair being picked, or -1 when none is pending.
	 */
	private int firstPicked;
	/**
	 * Counts accepted picks; its parity tells handleInput whether a pick starts or completes a
	 * pair.
	 */
	private int moveCount;
	private Sprite[] sprites;

	public final void init( Loader loader, Layer game, Layer hud, Controls controls, int width, int height )
	{
		super.init( loader, game, hud, controls, width, height );
		setSize( 12, 12 );
		setLimits( 800, 2500 );
		// Slots 5 to 24 hold the card faces for values 0 to 19, so the array needs 25 entries;
		// they come from group 25, which destroy unloads.
		sprites = new Sprite[ 25 ];
		for ( int i = 0; i < sprites.length; ++i )
			sprites[ i ] = loader.loadSprite( 25, i );
		sprites[ 1 ].setFrame( 1, true );
		setState( 0 );
	}

	public final boolean update()
	{
		switch ( state )
		{
		case 0:
			setState( 6 );
			break;

		case 3:
		case 4:
			// ticks is set to 0 on entry to 3 or 4, so the result shows for 22 updates before it
			// is recorded and the next board or the end state follows.
			if ( 20 < ticks++ )
			{
				// State 3 is entered only when every set is matched, state 4 on a mismatch.
				recordResult( 3 == state );
				if ( isDone() )
					setState( 5 );
				else
					setState( 0 );
			}
			break;

		case 5:
			return false;

		case 6:
			setState( 7 );
			break;

		case 7:
			handleInput();
			break;
		}
		return true;
	}

	public final void paint( Graphics g )
	{
		switch ( state )
		{
		case 0:
			drawBoard( g );
			break;

		case 3:
		case 4:
			{
				drawBoard( g );
				pickLevel[ 0 ].reset();
				pickLevel[ 0 ].draw( g, width / 2 - 4, super.height / 2 );
			}
			break;

		case 5:
			break;

		case 6:
			drawBoard( g );
			break;

		case 7:
			drawBoard( g );
			break;
		}
	}

	public final void setState( int nextState )
	{
		switch ( nextState )
		{
		case 0:
			resetRound();
			resetStartIfIdle();
			buildBoard( index );
			break;

		case 3:
			ticks = 0;
			pickLevel[ 0 ].setFrame( 0, false );
			break;

		case 4:
			host.clear();
			ticks = 0;
			pickLevel[ 0 ].setFrame( 3, false );
			break;

		case 5:
			markEnd();
			break;
		}
		state = nextState;
	}

	private void buildBoard( int level )
	{
		final int cardCount = LevelData.levelSizes[ level ][ 0 ];
		final int sets = LevelData.levelSizes[ level ][ 1 ];
		cards = new int[ cardCount ][ 2 ];
		int base = randomInt( 20 );
		for ( int i = 0; i < cards.length; ++i )
		{
			// Gives distinct values while cardCount is at most 20: with base 17 and four cards the
			// values are 17, 18, 19 and 0.
			cards[ i ][ 0 ] = Math.min( 19, ( i + base ) % 20 );
			cards[ i ][ 1 ] = 0;
		}
		quickSort( cards, 0, cards.length - 1 );

		// Copying row 2i+1 into row 2i makes sets equal pairs; the other cards keep unique values
		// and can never be matched.
		for ( int i = 0; i < sets; ++i )
			cards[ i * 2 ][ 0 ] = cards[ i * 2 + 1 ][ 0 ];

		quickSort( cards, 0, cards.length - 1 );

		// Resetting cursor, pick and parity here keeps handleInput from indexing into the
		// previous, possibly larger, board.
		cursorCol = 0;
		cursorRow = 0;
		firstPicked = -1;
		moveCount = 0;
	}

	private void drawBoard( Graphics g )
	{
		final int cols = LevelData.levelSizes[ index ][ 2 ];
		// Cells are 39 pixels and the grid is centred: with width 240 and 4 columns, startX is
		// (240 - 156) / 2 = 42.
		final int startX = ( width - 39 * cols ) / 2;
		final int startY = ( super.height - 39 * cards.length / cols ) / 2;
		for ( int r = 0, idx = 0; r < cards.length / cols; ++r )
			for ( int c = 0; c < cols; ++c, ++idx )
			{
				final int x = startX + 39 * c;
				final int y = startY + 39 * r;
				drawCard( g, x, y, 1 == cards[ idx ][ 1 ], cards[ idx ][ 0 ] );
				// The pending first pick gets the selection sprite drawn over its card.
				if ( firstPicked == idx )
					drawSelection( g, x, y );
			}
		drawCursor( g, startX + 39 * cursorCol, startY + 39 * cursorRow );
		drawOverlay( g );
	}

	private void drawCard( Graphics g, int x, int y, boolean matched, int value )
	{
		sprites[ 0 ].reset();
		sprites[ 0 ].draw( g, x, y );
		// Values run 0 to 19, so the face sprite index stays within 5 to 24.
		sprites[ 5 + value ].reset();
		sprites[ 5 + value ].draw( g, x + 0, y + 0 );
		if ( matched )
		{
			sprites[ 3 ].reset();
			sprites[ 3 ].draw( g, x, y );
		}
	}

	private void drawCursor( Graphics g, int x, int y )
	{
		sprites[ 1 ].reset();
		sprites[ 1 ].draw( g, x, y );
	}

	private void drawSelection( Graphics g, int x, int y )
	{
		sprites[ 2 ].reset();
		sprites[ 2 ].draw( g, x, y );
	}

	private void handleInput()
	{
		final int cols = LevelData.levelSizes[ index ][ 2 ];
		// Each direction wraps at the grid edges; the row count is cards.length / cols.
		if ( isKeyDown( 4098 ) )
		{
			cursorCol--;
			if ( cursorCol < 0 )
				cursorCol = cols - 1;
		}
		if ( isKeyDown( 16392 ) )
		{
			cursorCol++;
			if ( cols <= cursorCol )
				cursorCol = 0;
		}
		if ( isKeyDown( 1028 ) )
		{
			cursorRow--;
			if ( cursorRow < 0 )
				cursorRow = cards.length / cols - 1;
		}
		if ( isKeyDown( 65552 ) )
		{
			cursorRow++;
			if ( cards.length / cols <= cursorRow )
				cursorRow = 0;
		}
		if ( isKeyDown( 8224 ) )
		{
			int pos = cursorCol + cursorRow * cols;
			// Picks on already matched cards are ignored and do not advance moveCount.
			if ( 0 == cards[ pos ][ 1 ] )
			{
				if ( 0 == moveCount % 2 )
					firstPicked = pos;
				else
				{
					// Equal values mark both cards; a different value ends the round through state
					// 4.
					if ( cards[ firstPicked ][ 0 ] == cards[ pos ][ 0 ] )
					{
						// Picking the same card twice completes the pair attempt but marks nothing
						// and causes no failure.
						if ( firstPicked != pos )
						{
							int[] picked = cards[ firstPicked ];
							cards[ pos ][ 1 ] = 1;
							picked[ 1 ] = 1;
							if ( allMatched() )
								setState( 3 );
						}
					}
					else
						setState( 4 );
					firstPicked = -1;
				}
				moveCount++;
			}
		}
	}

	private boolean allMatched()
	{
		// Only the sets * 2 paired cards can ever be flagged, so with 6 sets the round is won once
		// 12 cards are matched.
		int remaining = LevelData.levelSizes[ index ][ 1 ] * 2;
		for ( int i = 0; i < cards.length; ++i )
			if ( 1 == cards[ i ][ 1 ] )
				remaining--;
		return ( remaining <= 0 );
	}

	public final void destroy()
	{
		cards = null;
		sprites = null;
		// Releases group 25, the same group init loaded the sprites from.
		Sprite.unload( 25 );
		Sprite.clearCache();
		super.destroy();
	}
}
