/*
 * Runs a column-picking arithmetic round: each column scrolls one equation vertically, and the
 * player must select every column whose shown result is correct. start fixes seven levels and the
 * score range, then setState(0) builds the columns for the current difficulty index. update drives
 * the states 0→1 (input) → 3 or 4 (result pause) → back to 0, or to 5 once isDone. paint calls
 * drawRows, which draws the columns, the cursor frame and the shared HUD. Each row array holds
 * both the equation and its per-column scroll and selection state.
 */
import javax.microedition.lcdui.Graphics;

public final class MemoryScreen extends BrainScreen
{
	private int cursor;
	private Sprite[ ] sprites;
	private int[ ][ ] rows = null;


	public final void start(GameHost host, GameFont levels, GameFont level, GameData cdata, int width, int height)
	{
		super.start( host, levels, level, cdata, width, height );
		this.setLimits( 7, 7 );
		// Bounds are in tenths of a second, so the timing part of the score spans 75 to 250
		// seconds.
		this.setScoreRange( 750, 2500 );
		this.sprites = new Sprite[15];
		for( int i = 0; i < this.sprites.length; ++i )
		{
			this.sprites[i] = host.createSprite( 29, i );
		}
		this.sprites[9].setAnimation( 9, true );
		this.setState( 0 );
	}


	public final boolean update( )
	{
		switch( this.state )
		{
			case 0:
			{
				this.setState( 1 );
				break;
			}
			case 1:
			{
				this.handleInput( );
				break;
			}
			case 3:
			case 4:
			{
				// The post-increment makes the pause last 22 updates before the result is
				// recorded; recordResult also moves index, which picks the next round's
				// difficulty.
				if( 20 < this.ticks++ )
				{
					this.recordResult( 3 == this.state );
					if( this.isDone( ) )
					{
						this.setState( 5 );
					}
					else
					{
						this.setState( 0 );
					}
				}
				break;
			}
			case 5:
			{
				return false;
			}
		}
		return true;
	}


	public final void paint(Graphics g)
	{
		switch( this.state )
		{
			case 0:
			{
				break;
			}
			case 1:
			{
				this.drawRows( g );
				break;
			}
			case 3:
			case 4:
			{
				this.drawRows( g );
				// Uses the same column spacing as drawRows, plus 5, so the marker sits under the
				// cursor column.
				int x = 5 + this.width / (1 + this.rows.length) * (1 + this.cursor);
				int y = this.bottomY - 17;
				this.pickLevel[0].animate( );
				this.pickLevel[0].paint( g, x, y );
				break;
			}
		}
	}


	public final void setState(int state)
	{
		switch( state )
		{
			case 0:
			{
				// Building rows here means every new round, including the first from start, gets
				// fresh columns at the current index.
				this.flushHost( );
				this.resetStartIfIdle( );
				this.buildRows( this.index );
				break;
			}
			case 3:
			{
				this.ticks = 0;
				this.pickLevel[0].setAnimation( 0, false );
				break;
			}
			case 4:
			{
				this.host.signalError( );
				this.ticks = 0;
				this.pickLevel[0].setAnimation( 3, false );
				break;
			}
			case 5:
			{
				this.markEnd( );
				break;
			}
		}
		this.state = state;
	}


	/**
	 * Builds the rows of the round; the first changedRows rows get a wrong result
	 * before the rows are shuffled.
	 */
	private void buildRows(int levelIndex)
	{
		// winStep counts the correct rows: with 5 rows and changedRows 2, winStep is 3, and the
		// round succeeds after three correct picks.
		this.step = 0;
		int rowCount = GameTables.LEVELS[levelIndex][2];
		this.rows = new int[rowCount][ ];
		for( int i = 0; i < rowCount; ++i )
		{
			int[ ] row = this.makeRow( levelIndex );
			// Redraws until the equation differs from every row built so far, so no two columns
			// show the same a, operator, b and result.
			while( this.conflicts( row ) )
			{
				row = this.makeRow( levelIndex );
			}
			this.rows[i] = row;
		}
		int changedRows = this.randomRange( GameTables.LEVELS[levelIndex][3], GameTables.LEVELS[levelIndex][4] );
		this.winStep = this.rows.length - changedRows;
		for( int i = 0; i < changedRows; ++i )
		{
			// Shifting by 2 keeps a wrong result within 0..99: a result of 1 becomes 3, 98 becomes
			// 96, and otherwise the sign is random.
			if( this.rows[i][3] - 2 < 0 )
			{
				int[ ] row = this.rows[i];
				int column = 3;
				row[column] = row[column] + 2;
			}
			else if( 99 < this.rows[i][3] + 2 )
			{
				int[ ] row = this.rows[i];
				int column = 3;
				row[column] = row[column] - 2;
			}
			else
			{
				int[ ] row = this.rows[i];
				int delta = 0 == this.randomInt( 2 ) ? 2 : -2;
				int column = 3;
				row[column] = row[column] + delta;
			}
			this.rows[i][4] = 0;
		}
		// The wrong rows are the first ones until this shuffle spreads them over the columns.
		this.swapRows( this.rows, 0, this.rows.length - 1 );
	}


	private boolean conflicts(int[ ] row)
	{
		boolean conflict = false;
		// Rows are filled in order, so the first null slot ends the comparison; only the first
		// four fields are compared.
		for( int k = 0; k < this.rows.length && !conflict; ++k )
		{
			int[ ] other = this.rows[k];
			if( null == other )
			{
				conflict = false;
				break;
			}
			conflict = true;
			for( int i = 0; i < 4; ++i )
			{
				if( row[i] != other[i] )
				{
					conflict = false;
					break;
				}
			}
		}
		return conflict;
	}


	/**
	 * Creates one row: { left, operator glyph, right, result, correct flag,
	 * scroll offset, scroll speed, selectable flag, font scale }.
	 */
	private int[ ] makeRow(int levelIndex)
	{
		int[ ][ ] weights = GameTables.OPERATION_WEIGHTS;
		int[ ] cfg = GameTables.LEVELS[levelIndex];
		int choice = this.randomInt( 100 );
		int a = this.randomRange( cfg[0], cfg[1] );
		int b = this.randomRange( cfg[0], cfg[1] );
		int type = 0;
		int result = 0;
		// Subtracts each operation weight from a 0..99 roll until it drops to zero or below; with
		// weights 40,30,20,10 a roll of 55 goes 15, then -15, choosing type 1.
		for( type = 0; type < 4 && 0 < (choice -= weights[levelIndex][type]); ++type )
		{}
		switch( type )
		{
			case 0:
			{
				result = a + b;
				if( 99 < result )
				{
					// Caps b at 98 and draws a below 99 - b, so the sum is at most 98.
					b = 99 <= b ? -1 + b : b;
					a = this.randomInt( Math.max( 1, 99 - b ) );
					result = a + b;
				}
				break;
			}
			case 1:
			{
				a = 0 < a ? a : 1;
				// b is below a, so the difference is at least 1.
				b = this.randomInt( Math.max( 1, a ) );
				result = a - b;
				break;
			}
			case 2:
			{
				result = a * b;
				if( 99 < result )
				{
					// Up to 16 redraws look for a factor pair with both sides above 1 and a
					// product under 99; the last draw is kept if none is found.
					for( int j = 0; j < 16; ++j )
					{
						if( (a = this.randomRange( cfg[0], cfg[1] )) > 1 )
						{
							b = this.randomInt( Math.max( 1, 99 / a ) );
							if( 1 < a && 1 < b )
							{
								break;
							}
						}
					}
					result = a * b;
				}
				if( 0 == result )
				{
					a = 0 == a ? 1 : a;
					b = 0 == b ? 1 : b;
					result = a * b;
				}
				break;
			}
			case 3:
			{
				for( int j = 0; j < 16; ++j )
				{
					a = this.randomRange( cfg[0], cfg[1] );
					if( 0 < a )
					{
						b = this.randomInt( a );
						if( 1 < b )
						{
							// Rounds a down to a multiple of b, so the quotient is exact; the loop
							// also wants a quotient above 1.
							a = a / b * b;
							if( 1 < a / b )
							{
								break;
							}
						}
					}
				}
				b = 0 < b ? b : 1;
				result = a / b;
				break;
			}
		}
		return new int[ ] { a, this.iconForType( type ), b, result, 1, 0, this.randomInt( cfg[6] ), 1, 0 };
	}


	private int iconForType(int type)
	{
		switch( type )
		{
			case 0:
			{
				return 12;
			}
			case 1:
			{
				return 11;
			}
			case 2:
			{
				return 13;
			}
			case 3:
			{
				return 14;
			}
		}
		return 10;
	}


	private void drawRows(Graphics g)
	{
		if( null != this.rows )
		{
			int topY = 34;
			int reelHeight = this.bottomY - 34;
			g.setClip( 0, topY, this.width, reelHeight );
			this.drawBackground( g, 0, topY, this.width, reelHeight );
			for( int i = 0; i < this.rows.length; ++i )
			{
				int x = this.width / (this.rows.length + 1) * (1 + i);
				int rowHeight = 0;
				int scale;
				// The cursor column is drawn at scale 2 only while still selectable; a picked
				// column keeps the scale stored in field 8.
				if( this.cursor == i && 1 == this.rows[this.cursor][7] )
				{
					scale = 2;
				}
				else
				{
					scale = this.rows[i][8];
				}
				// Repeats the equation down the column with a gap of half its height, so with a
				// height of 126 the copies repeat every 189 pixels.
				for( int y = -2 * this.height; y < 2 * this.height; y += rowHeight + rowHeight / 2 )
				{
					rowHeight = this.drawRow( g, x, topY, this.rows[i], y + this.rows[i][5], scale );
				}
				int[ ] row = this.rows[i];
				int column = 5;
				row[column] = row[column] + (GameTables.LEVELS[this.index][5] + this.rows[i][6]);
				// Subtracting one full period once the offset passes it keeps the scroll looping
				// without a visible jump.
				if( rowHeight + rowHeight / 2 < this.rows[i][5] )
				{
					int[ ] scrolledRow = this.rows[i];
					int scrollColumn = 5;
					scrolledRow[scrollColumn] = scrolledRow[scrollColumn] - (rowHeight + rowHeight / 2);
				}
			}
			g.setClip( 0, 0, this.width, this.height );
			this.drawPanel( g, 7 + this.width / (1 + this.rows.length) * (1 + this.cursor), topY, this.bottomY - 34 );
		}
		this.drawHud( g );
	}


	private void drawBackground(Graphics g, int x0, int y0, int w, int h)
	{
		for( int y = 0; y < h; y += 8 )
		{
			for( int i = 0; i < w; i += 6 )
			{
				if( 0 == this.randomInt( 2 ) )
				{
					this.sprites[9].animate( );
				}
				this.sprites[9].paint( g, i + x0, y + y0 );
			}
		}
	}


	private void handleInput( )
	{
		int rowCount = GameTables.LEVELS[this.index][2];
		// Both direction masks are checked in one update, so holding both leaves the cursor where
		// it was; each direction wraps at the ends.
		if( this.isHeld( 4098 ) )
		{
			--this.cursor;
			if( this.cursor < 0 )
			{
				this.cursor = rowCount - 1;
			}
		}
		if( this.isHeld( 16392 ) )
		{
			++this.cursor;
			if( rowCount <= this.cursor )
			{
				this.cursor = 0;
			}
		}
		if( this.isHeld( 8224 ) && 1 == this.rows[this.cursor][7] )
		{
			// A correct column is locked (field 7 to 0) and enlarged; picking any wrong column
			// ends the round as a failure at once.
			if( 1 == this.rows[this.cursor][4] )
			{
				this.rows[this.cursor][7] = 0;
				this.rows[this.cursor][8] = 3;
				++this.step;
				if( this.isLast( ) )
				{
					this.setState( 3 );
				}
			}
			else
			{
				this.setState( 4 );
			}
		}
	}


	/**
	 * Stacks the glyphs vertically 18 pixels apart: left operand, operator, right operand, glyph
	 * 10, result; the returned offset is the column's height, for example 126 for 12, 3 and 15.
	 */
	private int drawRow(Graphics g, int x, int y, int[ ] row, int yOffsetInRow, int newFontScale)
	{
		this.fontSet = 0;
		this.fontScale = newFontScale;
		int charHeight = 0;
		int charWidth = 0;
		int top = y + yOffsetInRow;
		int left = row[0];
		if( left < 10 )
		{
			charHeight = 18;
			this.drawDigit( g, left, x, top + 18, 20 );
		}
		else
		{
			this.drawDigit( g, left / 10, x, top + 18, 20 );
			charHeight = 36;
			this.drawDigit( g, left % 10, x, top + 36, 20 );
		}
		this.drawDigit( g, row[1], x, top + (charHeight += 18), 20 );
		int right = row[2];
		if( right < 10 )
		{
			this.drawDigit( g, right, x, top + (charHeight += 18), 20 );
		}
		else
		{
			this.drawDigit( g, right / 10, x, top + (charHeight += 18), 20 );
			this.drawDigit( g, right % 10, x, top + (charHeight += 18), 20 );
		}
		this.drawDigit( g, 10, x, top + (charHeight += 18), 20 );
		int result = row[3];
		if( result < 10 )
		{
			this.drawDigit( g, result, x, top + (charHeight += 18), 20 );
		}
		else
		{
			this.drawDigit( g, result / 10, x, top + (charHeight += 18), 20 );
			this.drawDigit( g, result % 10, x, top + (charHeight += 18), 20 );
		}
		return charHeight;
	}


	private void drawPanel(Graphics g, int x, int y, int h)
	{
		for( int pxRight = 0; pxRight < this.width; pxRight += this.spriteDeltaX( this.sprites[14] ) )
		{
			this.sprites[14].paint( g, pxRight, y );
			this.sprites[14].paint( g, pxRight, y + h );
		}
		// Moves x left by half of sprite 11's vertical extent, then stacks sprite 12 on top,
		// repeated sprite 13 and sprite 11 at the bottom to frame the cursor column.
		this.sprites[12].paint( g, x -= this.spriteDeltaY( this.sprites[11] ) / 2, y );
		for( int offsetY = 0; offsetY < h - this.spriteDeltaY( this.sprites[11] ); offsetY += this.spriteDeltaY( this.sprites[13] ) )
		{
			this.sprites[13].paint( g, x, y + offsetY );
		}
		this.sprites[11].paint( g, x, y + h - this.spriteDeltaY( this.sprites[11] ) );
	}


	private boolean isLast( )
	{
		// step counts correct picks since buildRows reset it to 0.
		return this.winStep == this.step;
	}
}
