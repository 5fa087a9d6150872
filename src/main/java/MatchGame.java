/*
 * Builds and runs a balance puzzle: several scales each weigh two pans of items, and the player
 * moves a cursor along a row of item cells to pick the item the scales show is heaviest.
 * buildLevel gives every item a strictly rising cost and seeds each scale with two neighbouring
 * ids. It then pads both pans so that only the seeded items decide the tilt. update reads keys in
 * state 1 and judges the pick as state 3 or 4. After a wait it reports the result and either
 * builds a new level through state 0 or closes in state 5.
 */
import javax.microedition.lcdui.Graphics;

public final class MatchGame
extends BrainScreen
{
	/* variables */
	private int[][] items;
	/**
	 * Per scale, the item positions in its left pan; entry 0 holds the seeded item, and later
	 * entries are padding added by fillPair.
	 */
	private int[][] leftStacks;
	private int[][] rightStacks;
	/**
	 * Indices 0 to 2 are the scale frames and 21 and 22 the cell background and cursor; item
	 * pictures are chosen through items[i][1].
	 */
	private Sprite[] sprites;
	/**
	 * Maps a screen slot in drawBoard to a scale index, so scales appear in shuffled order.
	 */
	private int[] order;

	/* procedimientos */
	/** inicializa */
	public final void init( Loader loader, Layer layer1, Layer layer2, Controls controls, int width, int height )
	{
		super.init( loader, layer1, layer2, controls, width, height );
		// nodos
		host( 15, 15 );
		// tiempos
		setTiming( 950, 3500 );
		// sprites
		sprites = new Sprite[23];
		for( int i = 0; i < this.sprites.length; i++ ) {
			// Loads every sprite of group 30, the same group that release frees.
			sprites[i] = loader.createSprite( 30, i );
		}
		sprites[22].setFrame( 22, true );
		// estado
		setState( 0 );
	}

	/** actualiza logica */
	public final boolean update()
	{
		switch( state ) {
			case 0:
				break;

			case 1:
				// Confirm key: the pick is right only when the cursor sits on the cell holding the
				// highest id, which is the costliest item.
				if( isKeyPressed( 8224 ) )
				{
					// si ha llegado a la meta
					if( isFinished() ) {
						setState( 3 );
					} else {
						// fallo
						setState( 4 );
					}
				}
				else if( isKeyPressed( 4098 ) )
				{
					// Moving left from the first cell wraps to the last.
					step--;
					// si ha llegado al inicio
					if( 0 > step ) {
						// recoge la ultima
						step = items.length - 1;
					}
				}
				else if( isKeyPressed( 16392 ) )
				{
					// Moving right past the last cell wraps to the first.
					step++;
					// si ha llegado al final
					if( items.length <= step ) {
						// reinicia
						step = 0;
					}
				}
				break;

			case 3:
			case 4:
				// estas en espera
				if( 20 < ticks++ ) {
					setWinner( 3 == state );
					if( isDone() ) {
						// termina
						setState( 5 );
					} else {
						// nuevo nivel
						setState( 0 );
					}
				}
				break;

			case 5:
				// Returning false tells the caller this screen has ended.
				return false;
		}
		
		// continua
		return true;
	}

	/** pinta los graficos */
	public final void paint( javax.microedition.lcdui.Graphics g )
	{
		switch( state ) {
			case 0:
				// INDEFINIDO
				break;

			case 1:
				// MOSTRANDO
				drawBoard( g );
				break;

			case 3:
				// ADIVINO
			case 4:
				// ERROR
				drawBoard( g );
				// The marker frame was set by setState: 0 for a correct pick, 3 for an error.
				markers[0].prepare();
				markers[0].paint( g, width / 2 + 0, height / 2 + 30 );
				break;
		}
	}
	
	/** establecer estados */
	public final void setState( int state )
	{
		switch( state ) {
			case 0:
				// INDEFINIDO
				clearHost();
				clearOrder();
				setupLevel( this.level );
				// State 0 is transient: once the level is built, the local becomes 1, so the field
				// ends in the showing state instead of idling in case 0.
				state = 1;
				break;
			
			case 3:
				// ADIVINO
				ticks = 0;
				markers[0].setFrame( 0, false );
				break;

			case 4:
				// ERROR
				host.reset();
				ticks = 0;
				markers[0].setFrame( 3, false );
				break;
			
			case 5:
				close();
				break;

			default:
				// por defecto
		}
		this.state = state;
	}
	
	/** configura nivel */
	private void setupLevel( int level )
	{
		// configura
		buildLevel( level );
	}
	
	/** construye nivel */
	private void buildLevel( int level )
	{
		// itemes
		final int[] set = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 18, 19, 20 };
		// calcula valores
		int scaleCount = levelData.levels[level][0];
		// The level always has at least one more item than scales, so assignStartCells can pair id
		// j with id j+1.
		int itemCount = Math.max( levelData.levels[level][1], scaleCount + 1 );
		int itemsPerSide = levelData.levels[level][2];
		// inicia ordenes
		this.order = new int[scaleCount];
		// inicia muecas
		for( int i = 0; i < order.length; i++ ) {
			order[i] = i;
		}
		shuffle( this.order );
		// inicia orejas
		this.leftStacks = new int[scaleCount][];
		this.rightStacks = new int[scaleCount][];
		// inicia celdas
		items = new int[itemCount][3];
		// reconfigura
		for( int i = 0; i < scaleCount; i++ ) {
			// Pan length comes from the level's third value and is never below 1, so entry 0
			// always exists for the seeded item.
			this.leftStacks[i] = new int[Math.max( 1, itemsPerSide - randomInt( 2 ) )];
			this.rightStacks[i] = new int[Math.max( 1, itemsPerSide - randomInt( 2 ) )];
		}
		// configura muecas
		shuffle( set );
		// crea itemes
		for( int i = 0; i < items.length; i++ ) {
			// Each row is {cost, sprite index, id}. Costs rise strictly with id: 1, then 3 plus
			// randomInt(3) more each step, for example 1, 5, 8, 13. The row with id itemCount-1 is
			// therefore always the heaviest. set has 17 entries, so itemCount cannot exceed 17.
			items[i][0] = ( 0 == i ? 1 : items[i - 1][0] + randomInt( 3 ) + 3 );
			items[i][1]	= set[i];
			items[i][2] = i;
		}
		// ordena
		sortItems( items, 0, items.length - 1 );
		// inicia paso
		this.step = 0;
		// calcula meta
		this.finish = indexOfId( this.items.length - 1 );
		// coloca centrales
		assignStartCells( scaleCount );
		// barajea
		shuffleAll( scaleCount );
	}
	
	/** barajea todo */
	private void shuffleAll( int count )
	{
		for( int i = 0; i < count; i++ ) {
			fillPair( this.leftStacks[i], this.rightStacks[i] );
		}
	}

	/** llena */
	private void fillPair( int[] i, int[] k )
	{
		// longitud comun
		final int min = Math.min( i.length, k.length );
		// barajea orejas
		for( int j = 1; j < min; j++ ) {
			int index = randomInt( items.length );
			i[j] = index;
			k[j] = index;
		}
		// si no son iguales
		if( i.length != k.length ) {
			// comienza ordenando
			if( 0 < compareCost( i[0], k[0] ) ) {
				// The left seed is heavier; swap only when the right pan is shorter, so the
				// heavier seed always ends in the shorter pan.
				if( k.length < i.length ) {
					int tmp = k[0];
					k[0] = i[0];
					i[0] = tmp;
				}
			} else {
				// The right seed is heavier or equal; swap when the left pan is shorter, for the
				// same reason.
				if( i.length < k.length ) {
					int tmp = k[0];
					k[0] = i[0];
					i[0] = tmp;
				}
			}
			// luego baraja
			if( k.length < i.length ) {
				// The extra slots all get one repeated random item, redrawn until the longer pan
				// weighs less than the shorter. Example: seeds 8 against 5 with one extra slot;
				// an extra costing 1 gives 6, below 8, so the loop stops and the scale still
				// tips toward the heavier seed; an extra that makes both pans equal is drawn again.
				do {
					// baraja
					int num = randomInt( items.length );
					for( int j = k.length; j < i.length; j++ ) {
						i[j] = num;
					}
				// repite mientras el lado largo no sume menos que el corto
				} while( sumCosts( k ) <= sumCosts( i ) );
			} else {
				do {
					// baraja
					int num = randomInt( items.length );
					for( int j = i.length; j < k.length; j++ ) {
						k[j] = num;
					}
				// repite mientras el lado largo no sume menos que el corto
				} while( sumCosts( i ) <= sumCosts( k ) );
			}
		}
	}

	/** asigna centrales iniciales */
	private void assignStartCells( int count )
	{
		int num = 0;
		for( int j = 0; j < count; j++ ) {
			// num rises once per scale, so scale j compares id j with id j+1 and the scales form a
			// chain up to the heaviest. Math.min keeps the position inside items.
			leftStacks[j][0] = Math.min( items.length - 1, indexOfId( num ) );
			num++;
			rightStacks[j][0] = Math.min( items.length - 1, indexOfId( num ) );
		}
	}

	/** recupera posicion */
	private int indexOfId( int id )
	{
		for( int i = 0; i < items.length; i++ ) {
			if( id == items[i][2] ) {
				return i;
			}
		}
		// An id with no matching row falls back to position 0.
		return 0;
	}

	/** compara costos */
	private int compareCost( int index1, int index2 )
	{
		// Positive when the item at index1 costs more.
		return items[index1][0] - items[index2][0];
	}

	/** pinta */
	private void drawBoard( javax.microedition.lcdui.Graphics g )
	{
		// pares
		switch( leftStacks.length ) {
			case 1:
				// Only 1 to 4 scales have a layout; any other count draws no scales.
				drawPair( g, width / 2, height / 2, order[0] );
				break;
				
			case 2: {
					drawPair( g, width / 3 - 17, height / 2, order[0] );
					drawPair( g, width / 3 * 2 + 8, height / 2, order[1] );
				}
				break;

			case 3: {
					drawPair( g, width / 2, height / 3, order[0] );
					drawPair( g, width / 3 - 17, height / 3 * 2 - 10, order[1] );
					drawPair( g, width / 3 * 2 + 8, height / 3 * 2 - 10, order[2] );
				}
				break;
			
			case 4: {
					drawPair( g, width / 3 - 17, height / 3, order[0] );
					drawPair( g, width / 3 * 2 + 8, height / 3, order[1] );
					drawPair( g, width / 3 - 17, height / 3 * 2 - 10, order[2] );
					drawPair( g, width / 3 * 2 + 8, height / 3 * 2 - 10, order[3] );
		      }
				break;
		}
		
		// nodos
		for( int i = 0; i < items.length; i++ ) {
			// Cells are 40 px apart and centred. Example: width 240 with 5 items gives (240-200)/2
			// = 20, so x is 20, 60, 100, 140 and 180.
			int x = ( width - items.length * 40 ) / 2 + i * 40 + 0;
			sprites[21].prepare();
			sprites[21].paint( g, x, height / 6 * 5 - 26 );
			if( i == step ) {
				sprites[22].prepare();
				sprites[22].paint( g, x, height / 6 * 5 - 26 );
			}
			drawCell( g, x + 8, height / 6 * 5 - 18, i );
		}
		
		// interfaz
		drawHud( g );
	}

	/** suma costos */
	private int sumCosts( int[] array )
	{
		int sum = 0;
		for( int i = 0; i < array.length; i++ ) {
			sum += items[array[i]][0];
		}
		return sum;
	}
	
	/** dibuja par */
	private void drawPair( javax.microedition.lcdui.Graphics g, int x, int y, int index )
	{
		// calcula costos
		int leftTotal = sumCosts( leftStacks[index] );
		int rightTotal = sumCosts( rightStacks[index] );
		// desplazamiento
		int y1 = 0;
		int y2 = 0;
		// Sprite 2 is level, 1 has the right pan lower and 0 the left pan lower. The lower pan's
		// stack is drawn 10 px further down.
		if( leftTotal == rightTotal ) {
			// iguales
			int w2 = sprites[2].getWidth() / 2;
			int h2 = sprites[2].getHeight();
			sprites[2].paint( g, x - w2, y - h2 );
			// acomoda desplazamiento
			y1 = -h2;
			y2 = -h2;
		} else if( leftTotal < rightTotal ) {
			// inclinado a la derecha
			int w1 = sprites[1].getWidth() / 2;
			int h1 = sprites[1].getHeight();
			sprites[1].paint( g, x - w1, y - h1 );
			// acomoda desplazamiento
			y1 = 0 - h1;
			y2 = 10 - h1;
		} else {
			// inclinado a la izquierda
			int w0 = sprites[0].getWidth() / 2;
			int h0 = sprites[0].getHeight();
			sprites[0].paint( g, x - w0, y - h0 );
			// acomoda desplazamiento
			y1 = 10 - h0;
			y2 = 0 - h0;
		}
		// muecas izquierdas
		drawStack( g, x - 30, y + y1, leftStacks[index] );
		// muecas derechas
		drawStack( g, x + 30, y + y2, rightStacks[index] );
	}

	/** dibuja pila */
	private void drawStack( javax.microedition.lcdui.Graphics g, int x, int y, int[] stack )
	{
		// Stacks of 1 to 5 items are arranged in rows 18 px apart; other lengths draw nothing.
		switch( stack.length ) {
			case 1: {
					drawItem( g, x, y, stack[0] );
				}
				break;
				
			case 2: {
					drawItem( g, x - 9, y, stack[0] );
					drawItem( g, x + 9, y, stack[1] );
				}
				break;
			
			case 3: {
					drawItem( g, x - 9, y, stack[0] );
					drawItem( g, x + 9, y, stack[1] );
					drawItem( g, x, y - 18, stack[2] );
				}
				break;
			
			case 4: {
					drawItem( g, x - 9, y, stack[0] );
					drawItem( g, x + 9, y, stack[1] );
					drawItem( g, x - 9, y - 18, stack[2] );
					drawItem( g, x + 9, y - 18, stack[3] );
		      }
				break;
				
			case 5: {
					drawItem( g, x - 9, y, stack[0] );
					drawItem( g, x + 9, y, stack[1] );
					drawItem( g, x - 9, y - 18, stack[2] );
					drawItem( g, x + 9, y - 18, stack[3] );
					drawItem( g, x, y - 36, stack[4] );
		      }
				break;
		}
	}

	/** dibuja item */
	private void drawItem( javax.microedition.lcdui.Graphics g, int x, int y, int index )
	{
		// Centres the sprite horizontally on x and puts its bottom 2 px above y.
		x -= sprites[items[index][1]].getWidth() / 2;
		y -= sprites[items[index][1]].getHeight() + 2;
		sprites[items[index][1]].paint( g, x, y );
	}

	/** dibuja celda */
	private void drawCell( javax.microedition.lcdui.Graphics g, int x, int y, int index )
	{
		// Unlike drawItem, places the sprite by its top-left corner.
		sprites[items[index][1]].paint( g, x, y );
	}

	/** estas en la meta */
	private boolean isFinished()
	{
		return ( finish == step );
	}

	/** libera imagenes y sprites */
	public final void release()
	{
		// limpia variables
		this.items = null;
		this.leftStacks = null;
		this.rightStacks = null;
		this.sprites = null;
		// libera los sprites del grupo
		Sprite.freeSet( 30 );
		Sprite.cleanup();
		// limpia
		super.release();
	}
}
