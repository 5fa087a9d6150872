/*
 * Runs a shape-matching round. A question card with three pieces is shown above three option
 * cards: one holds the same pieces, and two differ in piece tile or position, with whole options
 * optionally rotated. setState(0) calls startTurn, which picks the correct row into answer and
 * fills board through layoutBoard. update then moves to state 1, where moveCursor reads the left,
 * right and confirm keys. Confirming stores the cursor in step and enters state 3 if it equals
 * answer, or 4 otherwise; after the result delay a new round or the end state 5 follows.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 形状匹配小游戏 (Puzzle Scene)
 *
 */
public final class PuzzleScene extends BrainScreen {

    // 常量 - 时间
    private final static int TICKS_RESULT = 20;   // 结果展示的总 tick 数

    // 常量 - 盘面
    private final static int MAX_ROWS     = 4;
    private final static int MAX_COLS     = 4;

    // 动态字段
    private Sprite[]  sprites;

    // 游戏数据
    private int         cursor;

    /** 盘面数据：[选项 0-2 / 题目 3][0 为位置, 1-3 为碎片][x, y, 图块] */
    private int[][][]   board;

    @Override
    public final boolean update() {
        boolean cont = true;

        switch(state)
        {
        case 0:
            // State 0 is left on the first update, because setState(0) has already built the
            // board.
            setState(1);
            break;

        case 1:
            moveCursor();
            break;

        case 3:
        case 4:
            if(ticks++ > TICKS_RESULT)
            {
                // The result shows for 22 ticks; state 3 is recorded as correct.
                recordResult(3 == state);
                if(isDone())
                    setState(5);
                else
                    setState(0);
            }
            break;

        case 5: return false;
        }

        return cont;
    }

    @Override
    public final void paint(final Graphics g) {
        switch(state)
        {
        case 0:
            paintBoard(g);
            break;

        case 1:
            paintBoard(g);
            break;

        case 3:
        case 4:
            paintBoard(g);
            resultSprites[0].animate();
            resultSprites[0].paintAt(g, width / 2, height / 2);
            break;
        }
    }

    @Override
    public final void init(final Loader loader, final Layer layer1, final Layer layer2, final Controls controls, final int screenW, final int screenH) {
        super.init(loader, layer1, layer2, controls, screenW, screenH);
        setGridSize(10, 10);
        setBounds(450, 1600);
        
        // board is allocated once and overwritten each round as {x, y, tile}. Rows 0..2 are
        // options and row 3 is the question card, whose column 0 is never filled because
        // paintTiles centres that card itself.
        board = new int[MAX_ROWS][MAX_COLS][3];
        // Sprite indices double as tile codes: 0 is the card, 1 the cursor overlay, and the pieces
        // use codes 3..61 in three bands of 20, so 63 sprites from resource 35 cover every code.
        sprites = new Sprite[63];
        
        sprites[0] = loader.createSprite(35, 0);
        sprites[1] = loader.createSprite(35, 1);
        sprites[1].setFrame(1,true);
        
        for(int i = 2 ; i < sprites.length; i++)
        {
        	Sprite s = loader.createSprite(35, i);
        	sprites[i] = s;
        }

        setState(0);
    }

    @Override
    public final void setState(final int s) {
        switch(s)
        {
        case 0:
            // 生成新盘面
            completed();
            resetStartIfIdle();
            startTurn(index);
            break;

        case 3:
            ticks = 0;
            resultSprites[0].setFrame(0, false); break;
        case 4:
            host.reset();
            ticks = 0;
            resultSprites[0].setFrame(3, false);
            break;

        case 5:
            markEnd();
            break;
        }

        state = s;
    }

    /** 开始新一轮：选择正确选项并生成盘面 */
    private void startTurn(final int level) {
        // 随机选择正确选项的位置
        answer = randomInt(MAX_ROWS-1);
        // The cursor starts on the left option each round.
        cursor = 0;
        layoutBoard(level);
    }

    /** 绘制盘面及底层界面 */
    private void paintBoard(final Graphics g) {
        paintTiles(g);
        paintBase(g);
    }

    /**
     * 盘面布局：
     *   第 3 行为上方显示的题目，正确选项的碎片与之相同；
     *   其余选项在碎片形状或位置上有偏差；
     *   若本关需要旋转，再将每个选项随机整体旋转。
     */
    private void layoutBoard(final int level) {
        // Option cards are centred at width/4, width/2 and 3*width/4 by row, all at y = height/2 +
        // 20; width 240 gives 60, 120 and 180.
        final int XI      = width/4+width/4*(answer%3);
        final int yInit = height / 2 + 20;
        
        board[answer][0][0] = XI ;
        board[answer][0][1] = yInit;
        
        for(int col = 1; col < 4; col++){
        	int band=randomInt(3);
        	// Each piece picks a band b, then a tile code from 3+20b to 21+20b, then an x and y
        	// that keep it at least 5 px from the card's left and top edges and 6 px from its
        	// right and bottom edges. The question row and the correct option get identical
        	// copies.
        	board[MAX_ROWS-1][col][2] = board[answer][col][2] = randomRange(3+ band*20, 21+band*20);
        	board[MAX_ROWS-1][col][0] = board[answer][col][0] = (randomRange(5, spriteWidth(sprites[0]) - spriteWidth(sprites[board[answer][col][2]]) - 6));
        	board[MAX_ROWS-1][col][1] = board[answer][col][1] = (randomRange(5, spriteHeight(sprites[0]) - spriteHeight(sprites[board[answer][col][2]]) - 6));
        }
        
        // A shiftAmounts value of 0 makes the distractors change piece bands; any other value
        // moves their pieces by that many pixels.
        int base_diff = LevelData.shiftAmounts[level];
        // distractor_index counts the distractor rows already built: 0 for the first and 1 for the
        // second.
        int distractor_index = 0;
        
    	int shift_phase = randomInt(4);

        for(int row = 0; row < board.length-1; row++){
        	
        	if(answer == row) continue;        	
            final int best_y = height / 2 + 20;
            board[row][0][0] = width/4+width/4*(row%3);
            board[row][0][1] = best_y;
            
            for(int col = 1; col < 4; col++){
            	if(0 == base_diff){
            		board[row][col][2] = board[answer][col][2];
                	// The band is (code - 2) / 20. The two distractors move each piece into the
                	// two other bands while keeping its offset, so code 5 becomes 25 in the first
                	// distractor and 45 in the second.
                	if( (board[row][col][2]-2)/20 == 0){
                		if(0 == distractor_index) board[row][col][2]+=20;
                		else board[row][col][2]+=40;
                	}
                	else if( (board[row][col][2]-2)/20 == 1){
                		if(0 == distractor_index) board[row][col][2]+=20;
                		else board[row][col][2]-=20;
                	}
                	else if( (board[row][col][2]-2)/20 == 2){
                		if(0 == distractor_index) board[row][col][2]-=20;
                		else board[row][col][2]-=40;
                	}
                	board[row][col][0] = board[answer][col][0];
                	board[row][col][1] = board[answer][col][1];
            	}
            	else{
            		board[row][col][2] = board[answer][col][2];
                	board[row][col][0] = board[answer][col][0];
                	board[row][col][1] = board[answer][col][1];
                	int max_result_place_x = spriteWidth(sprites[0]) - spriteWidth(sprites[board[row][col][2]]) - 6;
                	int max_result_place_y = spriteHeight(sprites[0]) - spriteHeight(sprites[board[row][col][2]]) - 6;
                	
                	// A piece moves right by base_diff when (col + row + shift_phase) % 3 is 0 and
                	// left otherwise, but only if it stays inside the card. The y test adds 3,
                	// which leaves the remainder unchanged, so y moves down or up together with x.
                	if(0 == (col+row+shift_phase)%3){
                		if(board[row][col][0] + base_diff < max_result_place_x){
                			board[row][col][0] += base_diff;
                		}else{}
                	}else{
                		if(3 < board[row][col][0] - base_diff){
                			board[row][col][0] -= base_diff;
                		}else{}
                	}
                	
                	if(0 == (col+row+shift_phase+3)%3){
                		if(board[row][col][1] + base_diff < max_result_place_y){
                			board[row][col][1] += base_diff;
                		}else{}
                	}else{
                		
                		if(3 < board[row][col][1] - base_diff){
                			board[row][col][1] -= base_diff;
                		}else{}
                	}
                	
            	}
            }
            distractor_index++;
        }
        // When the level rotates, each option row turns as a whole, the correct one included; the
        // question row 3 never turns.
        if(LevelData.rotateFlags[level]){
        	for(int row = 0; row < board.length-1; row++){
        		// spin_0 values 0, 1 and 2 mean 90, 180 and 270 degrees; any other value leaves
        		// the row as it is.
        		int spin_0 = randomInt(4);
        		for(int col = 1; col < 4; col++){
        			int before_code = board[row][col][2];
        			int container_width = spriteWidth(sprites[0]);
        			int container_height = spriteHeight(sprites[0]);
        			int cache_x = 0;
        			switch(spin_0)
        			{
        			case 0:
        				before_code = rotateTile(before_code, 90);
        				cache_x = board[row][col][0];
        				// Positions are remapped inside the card using the rotated tile's size.
        				// For 90 degrees, new x = card width - old y - tile width and new y = old
        				// x; a piece at (10, 20) with a 15 px wide tile in a 60 px card goes to
        				// (25, 10).
        				board[row][col][0] = container_width - board[row][col][1] - spriteWidth(sprites[before_code]);
        				board[row][col][1] = cache_x;
        				break;
        			case 1:
        				before_code = rotateTile(before_code, 180);
        				board[row][col][0] = container_width- spriteWidth(sprites[before_code]) - board[row][col][0];
        				board[row][col][1] = container_height - spriteHeight(sprites[before_code]) - board[row][col][1];
        				break;
        			case 2:
        				before_code = rotateTile(before_code, 270);
        				cache_x = board[row][col][0];
        				board[row][col][0] = board[row][col][1];
        				board[row][col][1] = container_height - spriteHeight(sprites[before_code]) - cache_x;
        				break;	
        			}
        			board[row][col][2] = before_code;
            		
        		}
            	
            }
        }
    }

    /**
     * Returns the tile code that shows the same piece turned by spin, staying in its band.
     */
    private int rotateTile(final int code, final int spin){
    	int add_spin = 0;
    	switch(spin)
    	{
    	case 90:
    		add_spin = 1;
    		break;
    	case 180:
    		add_spin = 2;
    		break;
    	case 270:
    		add_spin = 3;
    		break;
    	}
    	// The offset (code - 2) % 20 sets the rule: 0 and 3 stay the same, 1 and 2 swap on quarter
    	// turns, and the others cycle within their group of four. For example, offset 7 turned 90
    	// gives (7 + 1) % 4 + 4 = 4.
    	int base_code = (code-2)%20;
    	if(0 == base_code || 3 == base_code){
    		
    	}else if(1 == base_code || 2 == base_code){
    		if(90 == spin || 270==spin){
    			base_code = 1 == base_code ? 2 : 1;
    		}else{ }
    	}else{
    		base_code = ((base_code+add_spin)%4)+base_code/4*4 ;
    	}
    	// The band is added back, so code 9 (offset 7) turned 90 becomes 6.
    	int new_code = ((code-2)/20)*20+base_code+2;
    	return new_code;
    }
    
    /** 绘制题目、3 个选项及选择光标 */
    private void paintTiles(final Graphics g) {
        // === 绘制题目 ===
        int XI= (width - sprites[0].getWidth())/2;
        // The question card is centred horizontally, 70 px above the vertical centre; piece
        // positions are offsets from its top-left corner.
        int yInit = (height - sprites[0].getHeight())/2-70;
        sprites[0].paintAt(g, XI, yInit );
        for(int col = 1; col < 4; col++)
        {
        	sprites[board[MAX_ROWS-1][col][2]].paintAt(g,XI + board[MAX_ROWS-1][col][0], yInit + board[MAX_ROWS-1][col][1]);
        }
        // 绘制 3 个选项
        for(int row = 0; row < 3; row++)
        {
        	// Options store their centre x, so half the card width is subtracted to get the left
        	// edge; the middle option is drawn 18 px lower.
        	XI = board[row][0][0] -sprites[0].getWidth()/2;
            yInit = board[row][0][1];
            if ( 1 == row) yInit+=18;
        	sprites[0].paintAt(g, XI, yInit);
        	// 绘制选项中的碎片
        	for(int col = 1; col < 4; col++)
            {
        		sprites[board[row][col][2]].paintAt(g, XI + board[row][col][0], yInit + board[row][col][1]);
            }
        	// The cursor overlay is drawn after the pieces, at the card's top-left, so it lies
        	// over them.
        	if(cursor == row){
        		sprites[1].animate();
            	sprites[1].paintAt(g, XI, yInit);
        	}
        }
    }

    /** 左 / 右键移动选择，确认键提交 */
    private void moveCursor() {

    	int selection = 0;
        // Left wraps from 0 to 2 and right from 2 to 0, since only rows 0..2 are options.
        if(isKeyDown(4098))
        {
            cursor--;
            if(cursor < 0)
                cursor = MAX_ROWS-2;
        }

        if(isKeyDown(16392))
        {
        	cursor++;
            if(MAX_ROWS -1 <= cursor)
                cursor = 0;
        }

        if(isKeyDown(8224))
        {
        	// Confirming judges at once; the row index matches the left-to-right order on screen.
        	step = cursor;
        	if(isTargetSelected()) setState(3); 
        	else setState(4);
        }
    }
    private boolean isTargetSelected()
    {
    	if(answer == step) return true;
        return false;
    }

    @Override
    public final void release() {

        board = null;
        sprites = null;

        // Frames of resource 35 are released to match the sprites created in init.
        Sprite.releaseFrames(35);
        Sprite.clearCache();

        super.release();
    }
}
