/*
 * Runs a counting round: a random number of blocks is stacked in an isometric pile, each block
 * falls into place, and the player types how many there are with one or two digit keys. tick
 * drives a state machine whose code is kept in state: 0 loads a level, 1 and 2 collect the first
 * and second digit, 3 and 4 show a right or wrong result for a short delay before advance, and 5
 * ends the scene. drawStack walks pattern in a fixed order, so the j-th standing block always uses
 * slot j of both tiles and animOffsets.
 */
import javax.microedition.lcdui.Graphics;

public final class BlockStackScene extends GameScreenBase
{
  /**
   * Indexed [layer][row][depth]; true marks a standing block, and once generatePattern returns,
   * the number of true cells equals target.
   */
  public boolean[][][] pattern;
  private Sprite[] tiles;
  /**
   * Row 0 holds each block's falling speed and row 1 its vertical offset in pixels; an offset
   * below zero means the block is still falling.
   */
  private int[][] animOffsets;
  /**
   * Frames left to type a second digit in state 2.
   */
  private int timeoutCounter;
  
  public BlockStackScene()
  {
    tiles = null;
  }
  
  public final void initialize(SpriteLoader loader, Layer largeFont, Layer smallFont, SoundPlayer sounds, int width, int height)
  {
    super.initialize(loader, largeFont, smallFont, sounds, width, height);
    setLimits(10, 10);
    setTimeLimits(550, 2500);
	
    tiles = new Sprite[51];
    for(int k = 0; k < tiles.length; k++)
    {
        // Slots 0..49 hold the blocks, so a level may show at most 50 blocks;
        // slot 50 is the hint bubble.
        tiles[k] = Sprite.create(17, 0);
    }
	
	tiles[50] = loader.createSprite(21, 1);
    animOffsets = new int[2][51];
    setState(0);
  }
  
  public final boolean tick()
  {
    switch(state)
    {
    case 0: // '\0'
      setState(1);
      break;

    case 1: // '\001'
      canvas.setSoftKeys(-1, 0x3ffff);
      // This key clears the typed number; cursor -1 means nothing typed, so drawHint shows no
      // number.
      if(isKeyPressed(0x40000))
      {
        cursor = -1;
        break;
      }
      int i = pressedKeyIndex();
      if(0 <= i)
      {
        // Digits build the number left to right: typing 1 then 4 gives 1*10 + 4 = 14, while a
        // leading 0 leaves cursor at 0, so 0 then 7 gives 7.
        if(-1 == cursor)
          cursor = 0;
        if(0 < cursor)
          cursor *= 10;
        cursor += i;
        // A one-digit answer that already matches ends the round at once; otherwise the player
        // gets a short wait for a second digit.
        if(isCountReached())
        {
          setState(3);
          break;
        }
        timeoutCounter = 15;
        setState(2);
      }
      break;

    case 2: // '\002'
      canvas.setSoftKeys(0x40005, 0x3ffff);
      if(isKeyPressed(0x40000))
      {
        cursor = -1;
        setState(1);
        break;
      }
      // The post-decrement checks the values 15 down to 0 without failing, so the answer counts as
      // wrong only when the counter is found at -1, after 16 frames with no digit.
      if(timeoutCounter-- < 0)
      {
        setState(4);
        break;
      }
      int j = pressedKeyIndex();
      if(0 <= j)
      {
        if(0 < cursor)
          cursor *= 10;
        cursor += j;
        // After two digits the answer is final, since no third digit is taken.
        if(isCountReached())
          setState(3);
        else
          setState(4);
        canvas.setSoftKeys(-1, 0x3ffff);
      }
      break;

    case 3: // '\003'
    case 4: // '\004'
      // tick is checked at the values 0 to 21 before the test passes, so the result stays on
      // screen for 22 frames; advance is told whether the answer was right.
      if(20 < tick++)
      {
        advance(3 == state);
        if(isComplete())
          setState(5);
        else
          setState(0);
      }
      break;

    case 5: // '\005'
      return false;
    }
    return true;
  }
  
  public final void paint(Graphics graphics)
  {
    switch(state)
    {
    case 0: // '\0'
      drawStack(graphics);
      return;

    case 1: // '\001'
    case 2: // '\002'
      drawStack(graphics);
      drawHint(graphics);
      return;

    case 3: // '\003'
    case 4: // '\004'
      drawStack(graphics);
      drawHint(graphics);
      sprites[0].update();
      sprites[0].draw(graphics, screenWidth / 2 + 20, lineY - 16);
      return;

    case 5: // '\005'
      drawStack(graphics);
      return;
    }
  }
  
  private void drawHint(Graphics graphics)
  {
    tiles[50].update();
    // The bubble is centred, shifted 20 pixels left, and has its bottom 6 pixels above lineY.
    tiles[50].draw(graphics, (screenWidth - spriteWidth(tiles[50])) / 2 - 20, lineY - 6  - spriteHeight(tiles[50]));
    // The number appears only after the bubble's animation, restarted on entering state 1, has
    // finished.
    if((tiles[50].isFinished()) && 0 <= cursor)
    {
        fontScale = 0;
        fontIndex = 0;
        drawNumber(graphics, cursor, (screenWidth - spriteWidth(tiles[50])) / 2 - 20 + 13, lineY - spriteHeight(tiles[50]) + 0);
    }
  }
  
  /**
   * Per-state setup runs before state is assigned, so the setup code still sees the previous
   * state.
   */
  public final void setState(int i)
  {
    switch(i)
    {
    case 0: // '\0'
      clearKeys();
      resetTimer();
      loadLevel(levelIndex);
      break;

    case 1: // '\001'
      tiles[50].setAnimation(1, false);
      break;

    case 3: // '\003'
      tick = 0;
      sprites[0].setAnimation(0, false);
      break;

    case 4: // '\004'
      canvas.vibrate();
      tick = 0;
      sprites[0].setAnimation(3, false);
      break;

    case 5: // '\005'
      markEnd();
      break;
    }

    state = i;
  }
  
  private void loadLevel(int level)
  {
    // target is drawn between the level's fourth and fifth entries; entries 0 to 2 give the pile's
    // layers, rows and depth.
    target = randomInRange(LevelData.stackLevels[level][3], LevelData.stackLevels[level][4]);
    pattern = generatePattern(LevelData.stackLevels[level][1], LevelData.stackLevels[level][0], LevelData.stackLevels[level][2], target);
    cursor = -1;
    // Only the first target tiles are reset, one per true cell drawStack will visit; each starts
    // still, between screenHeight and screenHeight + 60 pixels above its rest position, so blocks
    // land at different times.
    for(int j = 0; j < target; j++)
    {
      tiles[j].setAnimation(0, true);
      animOffsets[0][j] = 0;
      animOffsets[1][j] = -randomInRange(super.screenHeight, super.screenHeight + 60);
    }
  }
  
  private void drawStack(Graphics graphics)
  {
    int baseY = lineY - 40 + 0;
    int j = 0;
    // Layers are painted bottom to top, and within a layer, rows and depth are painted from the
    // highest index down.
    for(int k = 0; k < pattern.length; k++)
    {
      for(int l = pattern[k].length - 1; 0 <= l; l--)
      {
		for(int i1 = pattern[k][l].length - 1; 0 <= i1; i1--)
        {
          if(pattern[k][l][i1])
          {
            tiles[j].update();
			// Speed grows by 1 per frame and the block moves speed*98/10 pixels: from -100 it
			// moves 9, 19, 29, 39 and 49, reaching 45 on the fifth frame, where it is clamped to 0
			// and switched to its looping landed animation.
			if(animOffsets[1][j] < 0)
			{
                animOffsets[0][j]++;
                animOffsets[1][j] += animOffsets[0][j] * 98 / 10;
                if(0 <= animOffsets[1][j])
                {
                  animOffsets[1][j] = 0;
                  tiles[j].setAnimation(1, true);
				}
            }
            // Each row step moves 18 left and 9 up, each depth step 18 right and 9 up, and each
            // layer 22 up; layer 1, row 0, depth 2 lands at x = screenWidth/2 + 18, y = baseY -
            // 40.
            int x = -18 + screenWidth / 2 + -l * 18 + i1 * 18;
            int y = baseY - (k * 22 + l * 9 + i1 * 9) + animOffsets[1][j];
            tiles[j].draw(graphics, x, y);
            j++;
          }
        }
      }
    }

    drawHud(graphics);
  }
 
  private boolean isCountReached()
  {
    if(target == cursor)
      return true;
    return false;
  }
  
  private void drawNumber(Graphics graphics, int number, int x, int y)
  {
    // Negative numbers draw nothing; values from 10 up are split into tens and units glyphs drawn
    // 5 pixels either side of x.
    if(0 <= number)
      if(number < 10)
      {
        drawGlyph(graphics, number, x, y,  20);
      } else
      {
        drawGlyph(graphics, number / 10, x - 5 + 0, y,  20);
        drawGlyph(graphics, number % 10, x + 5 + 0, y,  20);
      }
  }
  
  private boolean[][][] generatePattern(int rows, int layers, int depth, int nTarget) 
  {
    // toRemove counts the blocks still to remove so that exactly nTarget stay visible.
    int toRemove = rows * layers * depth - nTarget;
    boolean[][][] blocks = new boolean[layers][rows][depth];
    for(int i1 = 0; i1 < layers; i1++)
      for(int j1 = 0; j1 < rows; j1++)
        for(int k1 = 0; k1 < depth; k1++)
          blocks[i1][j1][k1] = true;
    // The top corner block is removed first because it is the only one with no neighbours that
    // block it.
    blocks[layers - 1][0][0] = false;
    // Returns at once when the corner was the only block to take away.
    if(0 == --toRemove)
      return blocks;
    // a block may only be removed once the block above it and its lower-index neighbours are gone
    do
    {
      // Each pass skips whole rows and single cells by coin flip, so the removal order varies;
      // passes repeat until enough blocks are gone.
      for(int i2 = 0; i2 < layers; i2++)
        for(int j2 = 0; j2 < rows; j2++)
          if(0 != randomBelow(2))
            for(int k2 = 0; k2 < depth; k2++)
            {
              if(0 == randomBelow(2))
                continue;
              boolean aboveClear = i2 == layers - 1 || i2 + 1 < layers && !blocks[i2 + 1][j2][k2];
              boolean rowClear = j2 == 0 || 0 <= j2 - 1 && !blocks[i2][j2 - 1][k2];
              boolean depthClear = k2 == 0 || 0 <= k2 - 1 && !blocks[i2][j2][k2 - 1];
              // Because of these checks, every standing block keeps the block beneath it, and its
              // neighbours at the next higher row and depth index, standing as well.
              if(!blocks[i2][j2][k2] || !aboveClear || !rowClear || !depthClear)
                continue;
              blocks[i2][j2][k2] = false;
              if(0 == --toRemove)
                return blocks;
            }

    } while(true);
  }


  public final void dispose()
  {
    // Once the arrays are dropped, the scene needs initialize again before it can tick or paint.
    tiles = null;
    pattern = null;
    animOffsets = null;
    Sprite.release(17);
    Sprite.release(21);
    Sprite.clearCache();
    System.gc();
  }


}
