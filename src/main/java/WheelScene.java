/*
 * Runs a counting round in which answer items circle the screen centre on separate orbits, and the
 * player enters how many there are. setState(0) loads a round and moves straight to state 1, where
 * tick advances every orbit each update until pressedKeyIndex() yields a number. That number is
 * judged against target to choose state 3 or 4. After the result delay, isComplete decides between
 * a new round and the end state 5, where tick returns false. Each item is an int[] whose angle and
 * radius updateItem turns into the screen position that paintWheel draws.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 旋转物品计数小游戏 (Wheel Scene)
 *
 * 物品围绕屏幕中心旋转，玩家输入物品的数量。
 */
public final class WheelScene extends GameScreenBase {

    // 常量（物品轨道）
    private final static int ORBIT_BASE   = 30;   // 基础轨道半径

    // 常量（结果）
    private final static int TICKS_RESULT  = 20; // 结果展示的总 tick 数

    // 动态字段（精灵）
    private Sprite[]   sprites;

    // 动态字段（物品轨道）
    private Vector     items    = null;   // 轨道物品 Vector<int[]>

    // 动态字段（背景）
    private int        bounceTimer = 0;        // 结果动画计时器
    /**
     * Chooses sprites[0] or sprites[1] as this round's centre image.
     */
    private int        centerIndex = 0;         // 0 或 1

    /** 粒子数据数组：每个粒子 3 个值 [类型, x坐标, y坐标] */
    private int[]      particles = null;

    @Override
    public final boolean tick() {
        switch(state)
        {
        case 1:
            cursor = pressedKeyIndex();
            if(0 <= cursor)
            {
                if(isTargetHit()) setState(3);
                else              setState(4);
            }
            // The orbits move in the same tick the answer is judged. In states 3 and 4 moveWheel
            // is not called, so the wheel stands still during the result.
            moveWheel();
            break;

        case 3:
        case 4:
            // The result shows for 22 ticks, because the test first passes when tick is 21.
            if(tick++ > TICKS_RESULT)
            {
                advance(3 == state);
                if(isComplete())
                    setState(5);
                else
                    setState(0);
            }
            break;

        case 5: return false;
        }

        return true;
    }

    @Override
    public final void paint(final Graphics g) {
        switch(state)
        {
        case 0:
        case 1:
            paintWheel(g);
            break;

        case 3:
        case 4:
            paintWheel(g);
            super.sprites[0].update();
            super.sprites[0].draw(g, screenWidth / 2, screenHeight / 2);
            // decayBounce only counts bounceTimer down, once per painted frame.
            decayBounce(g);
            break;
        }
    }

    @Override
    public final void initialize(final SpriteLoader r, final Layer largeFont, final Layer smallFont, final SoundPlayer sounds, final int width, final int height) {
        super.initialize(r, largeFont, smallFont, sounds, width, height);
        setLimits(20, 20);
        setTimeLimits(675, 2000);

        sprites = new Sprite[13];

        for(int i = 0; i < sprites.length; i++)
        {
            // Sprite i comes from resource 18 showing frame i; indices 0 and 1 serve as centre
            // images and 2..12 as item images.
            sprites[i] = r.createSprite(18, i);
            sprites[i].setAnimation(i,true);
        }

        setState(0);
    }

    public final void setState(int s) {
        switch(s)
        {
        // State 0 is never kept: after loading and placing the items once, s becomes 1, so the
        // round starts at once.
        case 0:
            clearKeys();
            resetTimer();
            // 载入本关参数
            loadWheel(levelIndex);
            moveWheel();
            s = 1;
            break;

        case 3:
            tick = 0;
            bounceTimer = 4;
            super.sprites[0].setAnimation(0, false); break;

        case 4:
            canvas.vibrate();
            tick = 0;
            bounceTimer = 4;
            super.sprites[0].setAnimation(3, false);
            break;

        case 5:
            markEnd();
            break;
        }

        state = s;
    }


    /** 加载当前关卡的参数 */
    private void loadWheel(final int  level) {
        items = new Vector();

        // target is both the number of items created and the expected input. It must stay within
        // 0..9, because each item takes a distinct slot from the nine shuffled orbit numbers.
        target = randomInRange(LevelData.orbitCounts[level][0] , LevelData.orbitCounts[level][1]);
        centerIndex = randomInRange(0,1);
        
        // 打乱轨道编号
        int[] numbers = new int[9];
        for(int i = 0; i < numbers.length; i++)
            numbers[i] = i;
        shuffle(numbers);
        
        int num = 0;
        for(int i = 0; i < target; i++)
        {
        	// Orbits are spaced by a tenth of (width - 70) / 2 beyond a 30 px base. With width 240
        	// the step is 8, so slot 0 has radius 38 and slot 8 radius 102.
        	int span = (screenWidth-70)/2;
        	int slots = 10;
        	int slot =  numbers[num];
        	int step = span/slots;
        	int radius = step*(slot+1) + ORBIT_BASE;
        	int speed = randomInRange(LevelData.orbitSpeeds[level][0], LevelData.orbitSpeeds[level][1]);
        	int image = randomInRange(2,12);
        	
        	// Item layout: [0] orbit slot, [1] flag (drawn only when 0), [2] degrees subtracted
        	// per tick, [3] angle, [4] radius, [5] and [6] screen x and y set by updateItem, [7]
        	// sprite index 2..12.
        	items.addElement(new int[] {slot,0,speed,randomInRange(0,360),radius,0,0,image});
        	num++;
        }

        // 随机生成粒子数据
        if (null == particles) particles =new int[3*20*2*2];
        for(int i = 0; i < particles.length; i++)
        {
            particles[i++] = randomInRange(0, 3);
            particles[i++] = randomInRange(0, screenWidth);
            particles[i] = randomInRange(0, screenHeight);
        }
    }

    /** 绘制中心图与轨道物品 */
    private void paintWheel(final Graphics g) {
        // 将中央对准屏幕中心
        int itemHalf = 0;
        
        // Half of getWidth is used as a sprite's half-size, so the centre image and every item
        // are drawn centred on their point.
        int centerHalf = sprites[centerIndex].getWidth() / 2;
        sprites[centerIndex].update();
        sprites[centerIndex].draw(g, (screenWidth - 2*centerHalf) / 2, (screenHeight-2*centerHalf) / 2);
        for(int i = 0; i < items.size(); i++)
        {
        	int[] config = (int[])items.elementAt(i);
        	if(0 == config[1])
        	{
        		final int item = config[7];
        		itemHalf = sprites[item].getWidth() / 2;
        		sprites[item].draw(g, config[5] - itemHalf, config[6] - itemHalf);
        	}
        		
        }
        
        drawHud(g);
    }

    /** 每个 tick 前进轨道 */
    private void moveWheel() {
    	for( int i = 0; i < items.size(); i++)
        {
    		int[] config = (int[])items.elementAt(i);
    		updateItem(config);
        }
    }
    private void updateItem(final int[] config)
    {
    	// The angle is wrapped into 0..359 before lookup. One wrap is enough while it is off by
    	// less than 360, which holds for a start of 0..360 and a speed below 360.
    	if(config[3] < 0) config[3]=360+config[3];
    	if(360 <= config[3]) config[3]-=360;
    	// The tables are indexed by whole degrees and scaled down by 1000, and y is negated
    	// because screen y grows downward. For example, angle 90 with radius 50 on a 240x320
    	// screen gives (120, 110).
    	int newX = GameConstants.cosTable[config[3]]*config[4]/1000;
    	int newY =  -GameConstants.sinTable[config[3]]*config[4]/1000;
    	config[5] = newX + screenWidth/2;
    	config[6] =  newY + screenHeight/2;
    	// The angle changes after the position is computed, so each position lags its angle by one
    	// step; positive speeds turn items clockwise on screen.
    	config[3]-=config[2];
    }
    /** 结果动画计时递减 */
    private void decayBounce(final Graphics g) {
        if(0 < bounceTimer) bounceTimer--;
    }
    private boolean isTargetHit()
    {
    	if(target == cursor) return true;
        return false;
    }

    @Override
    public final void dispose() {
        particles = null;
        sprites = null;
        items = null;

        // 释放游戏素材并清空缓存
        Sprite.release(18);
        Sprite.clearCache();

        super.dispose();
    }
}
