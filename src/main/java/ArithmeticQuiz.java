/*
 * Runs a sequence of arithmetic problems that the player answers with digit keys. setState(0)
 * generates a new problem into history, and update then moves through input (1), a second-digit
 * window (2), the result states (3 and 4) and the end (5). Each problem is an int array of a, op,
 * b, result, given answer and hide, and the entry at index progress is the one being answered.
 * paint shows a window of history rows around that index, with the typed number placed in the
 * hidden slot.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ArithmeticQuiz extends GameScreenBase
{
	/**
	 * Problems in generation order; entries are never removed, so earlier rows stay available to
	 * drawHistory.
	 */
	private Vector history = null;
	/**
	 * Read in init and createProblem, so it must be set before init; 1 selects wider ranges and
	 * smaller limits.
	 */
	public int difficulty = 0;
	/**
	 * Counts down the updates left in state 2 for a second digit.
	 */
	private int answerTimer;

	public final void initialize( SpriteLoader loader, Layer largeFont, Layer smallFont, SoundPlayer sounds, int width, int height )
	{
		super.initialize( loader, largeFont, smallFont, sounds, width, height );
		if ( 0 == difficulty )
		{
			setLimits( 10, 40 );
			setTimeLimits( 400, 2600 );
		}
		else
		{
			setLimits( 10, 20 );
			setTimeLimits( 340, 2000 );
		}
		history = new Vector();
		setState( 0 /* CREATE_NEW_PROBLEM */ );
	}

	public final boolean tick()
	{
		switch ( state )
		{
		case 1 /* WAIT_FOR_USER_INPUT */:
			canvas.setSoftKeys( -1, 262143 );
			// This key clears the typed number; cursor -1 means nothing has been typed.
			if ( isKeyPressed( 262144 ) )
			{
				cursor = -1;
				break;
			}
			int digit = pressedKeyIndex();
			if ( 0 <= digit )
			{
				// Digits build the number in decimal: typing 1 then 2 gives 1, then 12; a leading
				// 0 is replaced by the next digit, not multiplied.
				if ( -1 == cursor )
					cursor = 0;
				if ( 0 < cursor )
					cursor *= 10;
				cursor += digit;
				// A correct first digit finishes at once; otherwise state 2 waits for a second
				// digit, so answers up to 99 can be typed.
				if ( isAnswerCorrect() )
					setState( 3 /* CELEBRATE_CORRECT_ANSWER */ );
				else
				{
					answerTimer = 15;
					setState( 2 /* REWRITE_ANSWER */ );
				}
			}
			break;

		case 2 /* REWRITE_ANSWER */:
			canvas.setSoftKeys( 262149, 262143 );
			if ( isKeyPressed( 262144 ) )
			{
				cursor = -1;
				setState( 1 /* WAIT_FOR_USER_INPUT */ );
				break;
			}
			// With answerTimer 15 the check fails for 15 down to 0 and fires on the 17th update; a
			// digit pressed in that same update is not read, so the problem counts once, as wrong.
			if ( answerTimer-- < 0 )
			{
				setState( 4 /* REPORT_WRONG_ANSWER */ );
				break;
			}
			int secondDigit = pressedKeyIndex();
			if ( 0 <= secondDigit )
			{
				if ( 0 < cursor )
					cursor *= 10;
				cursor += secondDigit;
				if ( isAnswerCorrect() )
					setState( 3 /* CELEBRATE_CORRECT_ANSWER */ );
				else
					setState( 4 /* REPORT_WRONG_ANSWER */ );
				canvas.setSoftKeys( -1, 262143 );
			}
			break;

		case 3 /* CELEBRATE_CORRECT_ANSWER */:
		case 4 /* REPORT_WRONG_ANSWER */:
			// tick is only counted once the session is done, so the end state follows after 22
			// updates, while an unfinished session goes straight to a new problem.
			if ( isComplete() )
			{
				if ( 20 < tick++ )
					setState( 5 );
			}
			else
				setState( 0 /* CREATE_NEW_PROBLEM */ );
			break;

		case 5 /* GAME_END */:
			return false;
		}
		return true;
	}

	public final void paint( Graphics g )
	{
		switch ( state )
		{
		case 0 /* CREATE_NEW_PROBLEM */:
			break;

		case 1 /* WAIT_FOR_USER_INPUT */:
		case 2 /* REWRITE_ANSWER */:
		case 3 /* CELEBRATE_CORRECT_ANSWER */:
		case 4 /* REPORT_WRONG_ANSWER */:
			drawHistory( g );
			break;
		}
	}

	public final void setState( int newState )
	{
		// state is written first and again at the end, because case 0 redirects newState to 1 so
		// that generating a problem leads straight to input.
		state = newState;
		switch ( newState )
		{
		case 0 /* CREATE_NEW_PROBLEM */:
			clearKeys();
			resetTimer();
			if ( !isComplete() )
			{
				addNewProblem( levelIndex );
				// When progress is 0 a second problem is appended, so a problem after the current
				// one exists to show as a pending row.
				if ( 0 == progress )
					addNewProblem( levelIndex );
			}
			newState = 1 /* WAIT_FOR_USER_INPUT */;
			break;

		case 3 /* CELEBRATE_CORRECT_ANSWER */:
			tick = 0;
			// The typed answer is stored in slot 4 before advance, so later rows can show it
			// and isCorrect can judge it.
			int[] problem = (int[])( history.elementAt( currentIndex() ) );
			problem[ 4 ] = cursor;
			advance( 3 == newState );
			break;

		case 4 /* REPORT_WRONG_ANSWER */:
			tick = 0;
			canvas.vibrate();
			problem = (int[])( history.elementAt( currentIndex() ) );
			problem[ 4 ] = cursor;
			advance( 3 == newState );
			break;

		case 5 /* GAME_END */:
			markEnd();
			break;
		}
		state = newState;
	}

	private void addNewProblem( int level )
	{
		cursor = -1;
		int[] newProblem = createProblem( level );
		// Regenerates until the problem differs from the last four in history.
		while ( isRecentlyUsed( newProblem ) )
		{
			newProblem = createProblem( level );
		}
		history.addElement( newProblem );
	}

	private boolean isRecentlyUsed( int[] problem )
	{
		if ( 0 == history.size() )
			return false;
		final int start = Math.max( 0, history.size() - 4 );
		for ( int h = start; h < history.size(); ++h )
		{
			int[] used = (int[])( history.elementAt( h ) );
			boolean same = true;
			// Only a, op, b and result are compared; the stored answer and hide are ignored.
			for ( int i = 0; i < 4; ++i )
				if ( problem[ i ] != used[ i ] )
				{
					same = false;
					break;
				}
			if ( same )
				return true;
		}
		return false;
	}

	private int[] createProblem( int level )
	{
		int[][] opWeights = LevelData.quizOperatorWeights;
		int[][] rangeTable = LevelData.operandRanges;
		switch ( difficulty )
		{
		case 0:
			rangeTable = LevelData.operandRanges;
			break;

		case 1:
			rangeTable = LevelData.hardOperandRanges;
			break;
		}

		// The operator is picked by the weights in opWeights: with weights 40, 30, 20, 10 and roll
		// 55, 55 - 40 = 15 stays positive and 15 - 30 = -15 selects op 1, subtraction. If roll
		// never reaches 0, op ends as 4, no case runs and result stays 0.
		int roll = randomBelow( 100 );
		int a = randomInRange( rangeTable[ level ][ 0 ], rangeTable[ level ][ 1 ] );
		int b = randomInRange( rangeTable[ level ][ 0 ], rangeTable[ level ][ 1 ] );
		int result = 0;
		int op;
		for ( op = 0; op < 4; ++op )
		{
			roll -= opWeights[ level ][ op ];
			if ( roll <= 0 )
				break;
		}
		switch ( op )
		{
		case 0:
			result = a + b;
			// Sums over 99 redraw a with bound 99 - b: a = 70, b = 50 gives 120, so a is redrawn
			// with bound 49.
			if ( 99 < result )
			{
				if ( 99 <= b )
					b--;
				a = randomBelow( Math.max( 1, 99 - b ) );
				result = a + b;
			}
			break;

		case 1:
			if ( a <= 0 )
				a = 1;
			// b is drawn with a as its bound, and a is at least 1 so that bound is positive.
			b = randomBelow( Math.max( 1, a ) );
			result = a - b;
			break;

		case 2:
			result = a * b;
			// Products over 99 get up to 16 redraws of a above 1 with b bounded by 99 / a,
			// stopping once both exceed 1; a = 12, b = 9 gives 108 and starts this.
			if ( 99 < result )
			{
				for ( int trial = 0; trial < 16; ++trial )
				{
					a = randomInRange( rangeTable[ level ][ 0 ], rangeTable[ level ][ 1 ] );
					if ( a > 1 )
					{
						b = randomBelow( Math.max( 1, 99 / a ) );
						if ( 1 < a && 1 < b )
							break;
					}
				}
				result = a * b;
			}
			// A zero operand is replaced by 1, so the product is never 0.
			if ( result == 0 )
			{
				if ( a == 0 )
					a = 1;
				if ( b == 0 )
					b = 1;
				result = a * b;
			}
			break;

		case 3:
			// Up to 16 tries draw a divisor b above 1 and round a down to a multiple of it: a =
			// 17, b = 5 gives a = 15 and quotient 3, which ends the loop.
			for ( int trial = 0; trial < 16; ++trial )
			{
				a = randomInRange( rangeTable[ level ][ 0 ], rangeTable[ level ][ 1 ] );
				if ( 0 < a )
				{
					b = randomBelow( a );
					if ( 1 < b )
					{
						a = a / b * b;
						if ( 1 < a / b )
							break;
					}
				}
			}
			// Keeps the division from using b = 0 when no try set a divisor.
			if ( b <= 0 )
				b = 1;
			result = a / b;
			break;
		}
		int hide = 0;
		// Only the hard tables from level 8 up may hide an operand instead of the result.
		if ( 8 <= level && 1 == difficulty )
			hide = randomBelow( 3 );
		return new int[]
		{
			a, op, b, result, -1, hide
		};
	}

	private int glyphFor( int op )
	{
		// Maps an operator to the glyph index passed to drawGlyph; the fallback 10 is the glyph
		// drawProblem draws between b and result.
		switch ( op )
		{
		case 0:
			return 12;
		case 1:
			return 11;
		case 2:
			return 13;
		case 3:
			return 14;
		}
		return 10;
	}

	private boolean isAnswerCorrect()
	{
		final int answer = cursor;
		int[] problem = (int[])( history.elementAt( currentIndex() ) );
		// The typed number is compared with whichever slot hide selects, so hide 1 expects a
		// instead of the result.
		if ( answer == problem[ answerSlot( problem[ 5 ] ) ] )
			return true;
		return false;
	}

	private boolean isCorrect( int[] problem )
	{
		if ( problem[ 4 ] == problem[ answerSlot( problem[ 5 ] ) ] )
			return true;
		return false;
	}

	private int answerSlot( int hide )
	{
		// hide 0 selects the result, 1 selects a, 2 selects b and 3 selects op.
		int slot = 0;
		switch ( hide )
		{
		case 0:
			slot = 3;
			break;

		case 1:
			slot = 0;
			break;

		case 2:
			slot = 2;
			break;

		case 3:
			slot = 1;
			break;
		}
		return slot;
	}

	private int currentIndex()
	{
		// The problem being answered is always the one at index progress.
		return progress;
	}

	private void drawHistory( Graphics g )
	{
		int rowY = 60;
		// Shows at most five rows, from two before the current problem to two after, 45 pixels
		// apart from y 60; negative indices leave an empty slot so the current row keeps its
		// place.
		for ( int shown = currentIndex() - 2; shown < 3 + currentIndex() && shown < history.size(); ++shown )
		{
			if ( shown < 0 )
			{
				rowY += 45;
				continue;
			}
			int[] problem = (int[])( history.elementAt( shown ) );
			if ( currentIndex() == shown )
			{
				if ( 3 == state || 4 == state ) // CELEBRATE_CORRECT_ANSWER, REPORT_WRONG_ANSWER
					continue;
				drawCurrentRow( g, problem, 30, rowY );
			}
			else if ( shown == currentIndex() - 1 )
				drawPreviousRow( g, problem, 30, rowY );
			else if ( shown == currentIndex() - 2 )
				drawAnsweredRow( g, problem, 30, rowY );
			else
			{
				// Problems after the current one are shown only while currentIndex is below
				// steps - 1.
				if ( currentIndex() < steps - 1 )
					drawPendingRow( g, problem, 30, rowY );
			}
			rowY += 45;
		}
		drawHud( g );
	}

	private void drawNumber( Graphics g, int num, int x, int y )
	{
		// Handles 0 to 99: 47 draws 4 at x - 7 and 7 at x + 7; negative values draw nothing.
		if ( 0 <= num )
			if ( num < 10 )
				drawGlyph( g, num, x, y, 20 );
			else
			{
				drawGlyph( g, num / 10, x - 7, y, 20 );
				drawGlyph( g, num % 10, x + 7, y, 20 );
			}
	}

	private void drawProblem( Graphics g, int a, int op, int b, int result, int x, int y )
	{
		// Negative values, such as the -1 withAnswer puts in an unanswered slot, leave that
		// position blank.
		if ( 0 <= a )
			drawNumber( g, a, x, y );
		x += 30;
		drawGlyph( g, op, x, y, 20 );
		x += 30;
		if ( 0 <= b )
			drawNumber( g, b, x, y );
		x += 30;
		drawGlyph( g, 10, x, y, 20 );
		x += 30;
		if ( 0 <= result )
			drawNumber( g, result, x, y );
	}

	private void drawCurrentRow( Graphics g, int[] problem, int x, int y )
	{
		// A 30-pixel band with a 26-pixel band inside marks the current row, which shows cursor, the
		// number typed so far.
		g.setColor( 16739328 );
		g.fillRect( 0, y - 8, screenWidth, 30 );
		g.setColor( 16777215 );
		g.fillRect( 0, y - 6, screenWidth, 26 );

		problem = withAnswer( problem, cursor );
		fontScale = 0;
		fontIndex = 0;
		drawProblem( g, problem[ 0 ], problem[ 1 ], problem[ 2 ], problem[ 3 ], x, y );
	}

	private void drawAnsweredRow( Graphics g, int[] problem, int x, int y )
	{
		int[] shownProblem = withAnswer( problem, problem[ 4 ] );
		fontScale = 1;
		fontIndex = 0;
		drawProblem( g, shownProblem[ 0 ], shownProblem[ 1 ], shownProblem[ 2 ], shownProblem[ 3 ], x, y );
		// Frame 1 or 4, chosen by whether the stored answer matches the slot hide selects.
		frames[ 0 ].setAnimation( isCorrect( problem ) ? 1 : 4, false );
		frames[ 0 ].update();
		frames[ 0 ].draw( g, x + 145, y - 6 );
	}

	private void drawPreviousRow( Graphics g, int[] problem, int x, int y )
	{
		int[] shownProblem = withAnswer( problem, problem[ 4 ] );
		fontScale = 2;
		fontIndex = 0;
		drawProblem( g, shownProblem[ 0 ], shownProblem[ 1 ], shownProblem[ 2 ], shownProblem[ 3 ], x, y );
		frames[ 1 ].setAnimation( isCorrect( problem ) ? 1 : 4, false );
		frames[ 1 ].update();
		frames[ 1 ].draw( g, x + 145, y - 6 );
	}

	private void drawPendingRow( Graphics g, int[] problem, int x, int y )
	{
		problem = withAnswer( problem, -1 );
		fontScale = 3;
		fontIndex = 0;
		drawProblem( g, problem[ 0 ], problem[ 1 ], problem[ 2 ], problem[ 3 ], x, y );
	}

	private int[] withAnswer( int[] problem, int answer )
	{
		// Builds a display copy so the history entry is left unchanged: op becomes its glyph index
		// and the slot chosen by hide gets the given answer.
		int[] shownProblem = new int[ 5 ];
		shownProblem[ 0 ] = problem[ 0 ];
		shownProblem[ 1 ] = glyphFor( problem[ 1 ] );
		shownProblem[ 2 ] = problem[ 2 ];
		shownProblem[ 3 ] = problem[ 3 ];
		switch ( problem[ 5 ] )
		{
		case 0:
			shownProblem[ 3 ] = answer;
			break;

		case 1:
			shownProblem[ 0 ] = answer;
			break;

		case 2:
			shownProblem[ 2 ] = answer;
			break;
		}
		return shownProblem;
	}

	public final void dispose()
	{
		history = null;
		super.dispose();
	}
}
