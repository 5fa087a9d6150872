/*
 * Runs a counting round in which items slide over a scrolling background, after which the player
 * enters how many ended up above the screen. update drives a state machine. State 0 hands a
 * freshly loaded round to state 6, where updatePhase steps through WAIT, DROP, then one
 * SHOW/SCROLL pair per dropConfig row, then HOLD. HOLD opens input in state 1, where the entered
 * number is judged against answer in state 3 or 4, followed by a new round or the end state 5. The
 * items Vector, scrollY and the timing fields are shared by the phase logic, moveItems and the
 * painters.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 下落物品计数小游戏 (Stage Scene)
 *
 * 物品随画面滚动上下移动，结束后输入移出屏幕上方的物品数量。
 */
public final class StageScene extends BrainScreen {

    /**
     * Phase values live in phase, separate from state; updatePhase, and through it moveItems, only
     * run while state is 6, but paintItems reads phase in every state.
     */
    private final static int PHASE_WAIT    = 0;   // 倒计时阶段
    private final static int PHASE_HOLD    = 1;   // 首个物品上升，之后进入输入
    private final static int PHASE_DROP    = 2;   // 物品开始下落
    private final static int PHASE_SCROLL  = 3;   // 滚动阶段
    private final static int PHASE_SHOW    = 4;   // 部分物品重新进入屏幕

    // 常量 - 时间
    private final static int TICKS_RESULT  = 20;  // 结果展示的总 tick 数

    // 动态字段
    private Sprite[]  sprites;
    /**
     * Two input-overlay sprites from resource 21, rewound to frames 17 and 1 in setState(1) and
     * painted only in states 1, 3 and 4.
     */
    private Sprite[]  hudSprites;
    /**
     * One screen-wide strip tiled from sprites[8], built once in init and drawn twice per frame by
     * paintScroll.
     */
    private Image     background;

    // 游戏状态
    private int       scrollY       = 0, phase = 0, countdown = 0;
    /**
     * dropIndex is the next dropConfig row to consume; dropCount is how many SHOW/SCROLL pairs
     * this round has.
     */
    private int       dropIndex, dropCount = 0;
    /**
     * spawnDelay is the length in ticks of the current SHOW phase and exitDelay that of the
     * current SCROLL phase; setPhase copies both from dropConfig.
     */
    private int       exitDelay     = 0, spawnDelay = 0;
    /**
     * timer counts ticks from the start of DROP, and phaseStart holds its value when the current
     * phase began, so timer - phaseStart is the age of a phase.
     */
    private int       timer         = 0, phaseStart = 0;
    /**
     * offsetY places the first background strip relative to scrollY; scrollLimit is the scroll
     * distance at which the second strip arrives, and HOLD waits for it.
     */
    private int       offsetY       = 10, scrollLimit = 0;
    /**
     * One row per drop: [0] SHOW length and [1] SCROLL length, both in ticks.
     */
    private int[][]   dropConfig    = null;

    /**
     * 物品列表，每项为 int[]：
     *   [0] = x, [1] = y, [2] = 每 tick 的 y 速度, [3] = 精灵索引
     */
    private Vector    items = null;

    @Override
    public final boolean update() {
        boolean more = true;

        switch(state)
        {
        // State 0 is only a pass-through, because setState(0) has already loaded the round; the
        // next tick starts the animation.
        case 0:
            setState(6);
            break;

        case 1:
            // The branch runs only once start() returns a non-negative value, and that value is
            // judged against the answer that setState(1) fixed.
            step = start();
            if(0 <= step)
            {
                if(isTargetHit()) { setState(3); }
                else              { setState(4); }
            }
            break;

        case 3:
        case 4:
            // Because of the post-increment, the result shows for 22 ticks: the test first passes
            // when ticks is 21.
            if(ticks++ > TICKS_RESULT)
            {
                // State 3 means a correct answer; after recording, isDone chooses between the end
                // state and a fresh round.
                recordResult(3 == state);
                if(isDone())
                    setState(5);
                else
                    setState(0);
            }
            break;

        case 5:
            more = false;
            break;

        case 6:
            // All animation, scrolling and the move into input happen inside updatePhase.
            updatePhase();
            break;
        }
        return more;
    }

    @Override
    public final void paint(final Graphics g) {
        // The background is painted first in every state so that items and overlays land on top.
        paintScroll(g);
        switch(state)
        {
        case 0:
        case 6:
            paintItems(g);
            break;

        case 1:
            paintItems(g);
            paintHud(g);
            break;

        case 3:
        case 4:
            paintItems(g);
            paintHud(g);
            // 在画布中央绘制结果动画
            resultSprites[0].animate();
            // The result sprite sits 40 px below centre, under the input box drawn by paintHud.
            resultSprites[0].paintAt(g, width / 2, height / 2 + 40);
            break;

        case 5:
            paintItems(g);
            break;
        }
    }

    @Override
    public final void init(final Loader loader, final Layer layer1, final Layer layer2, final Controls controls, final int screenW, final int screenH) {
        super.init(loader, layer1, layer2, controls, screenW, screenH);
        setGridSize(5, 5);
        setBounds(990, 1700);

        // === 主精灵组装 ===
        sprites = new Sprite[10];

        for(int i = 0; i < sprites.length; i++)
        {
            // All ten item sprites come from resource 31 and differ only by the frame set below;
            // item i is always drawn with sprites[i].
            Sprite s = loader.createSprite(31, 0);
            s.setFrame(0, true);
            sprites[i] = s;
        }
        // Item 0, the one tracked through DROP and HOLD, gets its own frame 1.
        sprites[0].setFrame(1, true);
        // Sprites 8 and 9 use frames 2 and 3, and sprite 8 also supplies the tile for the
        // background strip.
        sprites[8].setFrame(2, false);
        sprites[8].restart();
        sprites[9].setFrame(3, false);
        sprites[9].restart();

        // === HUD 精灵组装 ===
        hudSprites = new Sprite[2];
        hudSprites[0] = loader.createSprite(21, 17);
        hudSprites[1] = loader.createSprite(21, 1);

        // 预先平铺生成一条横向背景图
        background = Image.createImage(width, spriteHeight(sprites[8]) + 2);
        Graphics g = background.getGraphics();
        g.setColor(loader.getBackgroundColor());
        g.fillRect(0, 0, background.getWidth(), background.getHeight());

        // A tile is placed every 1 + getSpacing() pixels until the screen width is covered.
        for(int x = 0; x < width; x += 1 + sprites[8].getSpacing())
            sprites[8].paintAt(g, x, 0);

        // Entering state 0 here loads the first round before any update call.
        setState(0);
    }

    @Override
    public final void setState(final int s) {
        switch(s)
        {
        case 0:
            // Entering state 0 builds a fresh round from index; the animation starts when update
            // moves on to state 6.
            completed();
            resetStartIfIdle();
            loadStage(index);
            break;

        case 1:
            completed();

            hudSprites[0].setFrame(17, false);
            hudSprites[1].setFrame(1, false);
            // The answer is taken at the moment input opens, from where the items stand after
            // HOLD.
            answer = countFallingItems();
            break;

        case 3:
            // ticks restarts here so the result delay counts from this moment.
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

    private void paintScroll(final Graphics g) {
        host.drawScrollingBackground(g, scrollY);
        // Each strip is drawn only when its top lies within 20 px of the visible area; anchor 20
        // is Graphics.TOP | Graphics.LEFT. The first strip starts offsetY (140) px down and leaves
        // as scrollY grows. The second starts scrollLimit px above the top and comes into view as
        // scrollY nears scrollLimit.
        if(-20 < scrollY+offsetY && scrollY+offsetY < height+20) g.drawImage(background, 0, scrollY+offsetY, 20);
        if(-20 < scrollY-scrollLimit && scrollY-scrollLimit < height+20) g.drawImage(background, 0, scrollY-scrollLimit, 20);

    }

    /** 载入关卡：创建初始物品，计算下落时序 */
    private void loadStage(final int stage) {
        // Items are rebuilt every round as {x, y, speed, sprite index}. x and y come from row i of
        // LayoutData.entityPositions, speed starts at 0 and the sprite index equals i.
        // itemCounts[stage] must therefore not exceed the 10 item sprites.
        items = new Vector();
        
        for(int i = 0; i < LevelData.itemCounts[stage]; i++){
            int position = LayoutData.entityPositions[i][0];
            int type = LayoutData.entityPositions[i][1];
            items.addElement(new int[]{position, type, 0, i});
        }
            

        // ===== 物品运动 =====
        scrollY = 0;
        phase = 0;
        // This gives 29 ticks of countdown. paintItems shows countdown / 10 + 1, so 3 for 20..29,
        // 2 for 10..19 and 1 for 1..9.
        countdown = 10*3-1;
        dropIndex = 0;
        dropCount = randomRange(LevelData.spawnCountRange[stage][0] , LevelData.spawnCountRange[stage][1]);
        exitDelay = 0;
        spawnDelay = 0;
        // offsetY is reset to 140 every round, replacing the field's initial 10.
        offsetY = 140;
        // eta starts with 30 ticks of slack and then adds every drop's SHOW and SCROLL lengths.
        int eta = 30;

        // 为每个 drop 生成时序参数 [物品进入阶段, 滚动阶段]
        dropConfig = new int[dropCount][2];
        for(int i = 0; i < dropCount; i++)
        {
            // Level ranges are divided by 100 to give ticks; for example, a draw of 450 becomes 4.
            dropConfig[i][0] = randomRange(LevelData.dropDelayRange[stage][0] , LevelData.dropDelayRange[stage][1]) / 100;
            dropConfig[i][1] = randomRange(LevelData.hopDelayRange[stage][0] , LevelData.hopDelayRange[stage][1]) / 100;
            eta += dropConfig[i][0] + dropConfig[i][1];
        }
        // SHOW and SCROLL scroll 30 px per tick, so the tick total is turned into pixels. For
        // example, two drops of [3, 4] give eta 44 and scrollLimit 1320.
        scrollLimit = eta * 30;
        timer = 0;
    }


    private void updatePhase() {
        switch(phase)
        {
        case PHASE_WAIT:
            countdown--;
            if(countdown <= 0)
                setPhase(PHASE_DROP);
            break;
        case PHASE_HOLD:
            // HOLD does not scroll. Item 0 rises at 30 px per tick, from the speed setPhase gave
            // it, and the other items keep their last speeds.
            moveItems();
            
            // Input opens once item 0's y is below -60.
            if(((int[])items.elementAt(0))[1] < -60)
                setState(1);
            break;

        case PHASE_DROP:
            // 下落速度随 timer 加快，最大为 15
            timer++;

            for(int i = 0; i < items.size(); i++)
            {
                int[] slot = (int[])items.elementAt(i);
                // Every item gets speed min(timer, 15). Item 0 then stops once its y passes the
                // screen middle, so it parks near the centre while the others keep falling.
                slot[2] = timer;
                if(slot[2] > 15)
                    slot[2] = 15;
                // Stop at center if target item
                if(i == 0 && height / 2 < slot[1])
                {
                    slot[2] = 0;
                }
            }
            
            // DROP lasts 21 ticks. SHOW is entered before moveItems, so this last tick already
            // scrolls at the SHOW rate.
            if(20 < timer)
                setPhase(PHASE_SHOW);

            moveItems();

            break;

        case PHASE_SCROLL:
            timer++;
            // SCROLL ends when its age exceeds exitDelay. If drops remain, the next SHOW
            // starts. Otherwise the phase stays, still scrolling 30 px per tick, until scrollY
            // passes scrollLimit by 50, and then HOLD begins.
            if(exitDelay < timer - phaseStart)
            {
            	if(dropCount <= dropIndex) 
            	{
            		if(scrollLimit < scrollY-50)
            			setPhase(PHASE_HOLD);
            	}
            	else
            	{
            		setPhase(PHASE_SHOW);
            	}
                
            }

            moveItems();

            break;

        case PHASE_SHOW:
            
            timer++;
            // SHOW lasts spawnDelay + 1 ticks; then SCROLL takes the same drop's second value.
            if(spawnDelay < timer - phaseStart)
                setPhase(PHASE_SCROLL);

            moveItems();
            break;
        }
    }

    /** 绘制物品与倒计时 */
    private void paintItems(final Graphics g) {
        // Items are clipped to clipHeight, and the full-height clip is restored before paintBase.
        g.setClip(0,0,width, clipHeight);
        int size = items.size();
        
        for(int i = 0; i < size; i++)
        {
            int[] config = (int[])items.elementAt(i);
            paintSprite(g, config[0], config[1], config[3]);
        }

        switch(phase)
        {
        // The countdown badge appears only during WAIT, 70 px above centre.
        case PHASE_WAIT:
            host.drawFrame(g, 17, width / 2, height / 2-70, 3);
            MazeScene.drawText(g, "" + (countdown / 10 + 1), width / 2, height / 2-70, 3);
            break;
        }
        g.setClip(0,0,width, height);
        paintBase(g);
    }


    private void paintHud(final Graphics g)
    {
        hudSprites[0].animate();
        hudSprites[1].animate();
        hudSprites[0].paintAt(g, width / 2, height / 2-60);
        hudSprites[1].paintAt(g, (width - spriteWidth(hudSprites[1])) / 2, height / 2 - 10);
        
        // The label is drawn only while the first HUD sprite is visible, and the entered number
        // only once step is non-negative; the font fields are reset to 0 before that number is
        // drawn.
        if(hudSprites[0].isVisible()) MazeScene.drawText(g, PushMenu.getText(851958), width / 2, height / 2 - 40, 3);
        // 显示已输入的数字
        if(hudSprites[1].isVisible() && 0 <= step)
        {
            fontScale = 0;
            fontSet = 0;
            drawText(g, step, width / 2, height / 2 + 4, 3);
        }
    }
    // === 阶段管理 ===

    /** 切换动画阶段，记录阶段起始时刻 */
    private void setPhase(final int newPhase) {
        // setPhase does the entry work for a phase and then stamps phaseStart with timer. For
        // DROP, which zeroes timer first, phaseStart becomes 0.
        switch (newPhase)
        {
        case PHASE_HOLD:
            int[] item = (int[])items.elementAt(0);
            // A speed of -30 makes item 0 leave upward during HOLD.
            item[2] = -30;
            break;
        case PHASE_DROP:
            timer = 0;
            break;
        case PHASE_SCROLL:
            // SCROLL reads the current drop's [1] and then advances dropIndex. SHOW reads [0]
            // without advancing, so a SHOW and the SCROLL that follows it always use the same row.
            exitDelay = dropConfig[dropIndex][1];
            dropIndex++;
            break;

        case PHASE_SHOW:
            spawnDelay = dropConfig[dropIndex][0];
            // spawnItems runs after spawnDelay is set because it sizes the new speeds from it.
            spawnItems();
            break;
        }
        phaseStart = timer;
        phase = newPhase;
    }


    /** 绘制单个物品精灵（动画 + 定位） */
    private void paintSprite(final Graphics g, final int x, final int y, final int idx) {
        sprites[idx].animate();
        sprites[idx].paintAt(g, x, y);
    }


    private void moveItems() {
        for(int i = 0; i < items.size(); i++)
        {
            int[] config = (int[])items.elementAt(i);
            // Every item moves by its own speed, item 0 included.
            config[1] += config[2];
        }

        int[] config = (int[])items.elementAt(0);

        switch(phase)
        {
        case PHASE_WAIT:
            break;

        case PHASE_HOLD:
            break;

        case PHASE_DROP:
            // In DROP the scroll slows as item 0 speeds up: at speed 10 it moves 25 px, and once
            // item 0 stops it is back to 30.
            scrollY += 30-config[2]/2;
            break;

        case PHASE_SCROLL:
            scrollY += 30;
            break;

        case PHASE_SHOW:
            scrollY += 30;
            break;
        }
    }

    /** 让部分屏幕外的物品重新进入屏幕 */
    private void spawnItems() {
        // Item 0 is skipped in all counts and moves. aboveCount counts items with y < 0, and
        // belowCount counts all others, including those on screen.
        int aboveCount = 0;
        int belowCount = 0;
        // 统计屏幕上方与下方的物品
        for(int i = 1; i < items.size(); i++)
        {
            int[] config = (int[])items.elementAt(i);
            if(config[1]<0)
                aboveCount++;
            else
                belowCount++;
        }

        int weight = randomRange( LevelData.itemRange[index][0] , LevelData.itemRange[index][1]);
        // flag 0 pulls items down from above and flag 1 lifts items up from below; if the chosen
        // side has fewer than weight items, the other side is used.
        int flag = 0 == randomInt(2) ? 0:1;
        if(flag != 0)
        {
            if(belowCount < weight)
                flag = 0;
        }
        else if(aboveCount < weight)
            flag = 1;

        // keys lists item indices 1..size-1 in shuffled order, so the items moved are picked at
        // random.
        int[] keys = new int[items.size()-1];
        for(int i = 0; i < keys.length; i++)
            keys[i] = i+1;
        shuffle(keys);
        int nums = 0;
        // The loop stops after weight moves or once every key has been tried. Items on the other
        // side are passed over, and for flag 1 so are items not yet below height.
        for(int i = 0; i < keys.length && nums < weight; i++)
        {
            int[] config = (int[])items.elementAt(keys[i]);
            
            // 上方的物品从顶部落下
            if(flag == 0 && config[1] < 0)
            {
                
                // Speed is chosen so the item crosses the screen in about spawnDelay ticks;
                // with height 320 and spawnDelay 8 it is 40 plus 1 to 3 px per tick. The start
                // y steps back in multiples of 30 above -40, so the items arrive staggered.
                config[2] = height / spawnDelay + randomRange(1, 3);
                config[1] = -(40+randomInt(5)*30);
                do
                {
                    // x is redrawn from entityPositions rows after row 0 until no other item uses
                    // the same x.
                    config[0] = LayoutData.entityPositions[randomInt(LayoutData.entityPositions.length - 1) + 1][0];
                }
                while(isOccupied(config[0], keys[i]));
                nums++;
            }
            // 下方的物品从底部升起
            if(flag != 0 && height < config[1])
            {
                
                // This mirrors the falling case: the speed is negative and the item starts at or
                // below the bottom edge.
                config[2] = -(height / spawnDelay + randomRange(1, 3));
                config[1] = height+randomInt(5)*30;
                do
                {
                    config[0] = LayoutData.entityPositions[randomInt(LayoutData.entityPositions.length - 1) + 1][0];
                }
                while(isOccupied(config[0], keys[i]));
                nums++;
            }
        }
    }

    /** 检查指定 X 坐标是否已被其他物品占用 */
    private boolean isOccupied(final int  x, final int  exclude) {
        // exclude is an item index, so the moved item's own x is ignored; only exact x matches
        // count.
        for(int i = 0; i < items.size(); i++)
        {
            if(i != exclude && x == ((int[])items.elementAt(i))[0])
            {
                return true;
            }
        }
        return false;
    }
    
    private boolean isTargetHit()
    {
        if(answer == step)
            return true;
        return false;
    }
    /** 统计位于屏幕上方的物品数量 */
    private int countFallingItems() {
        // Item 0 always counts, since HOLD has moved it above -60 before this runs; every other
        // item counts only if its y is negative.
        int count = 1; // 包含第 0 个物品
        for(int i = 1; i < items.size(); i++)
        {
            int[] slot = (int[])items.elementAt(i);
            // 位于屏幕上方
            if(slot[1] < 0)
                count++;
            
            
        }
        return count;
    }

    // === 清理 ===

    @Override
    public final void release() {
        items = null;

        dropConfig = null;
        sprites = null;

        // Frames of resource 31 are released to match the sprites created in init.
        Sprite.releaseFrames(31);
        Sprite.clearCache();

        super.release();
    }

}
