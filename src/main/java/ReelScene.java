/*
 * Runs a round of scrolling arithmetic: several columns each repeat one equation and scroll down,
 * and the player moves a selection across them and picks every equation whose result is right.
 * loadSlots builds the columns as int arrays and falsifies some results, and drawSlots paints and
 * scrolls them. handleInput counts correct picks in cursor until it equals target. tick and
 * setState use state codes where 0 loads, 1 plays, 3 and 4 show success or failure for a delay
 * before advance, and 5 ends.
 */
import javax.microedition.lcdui.Graphics;

public final class ReelScene extends GameScreenBase
{
    /**
     * cells[k] is frame k of sprite set 29; cell 9 is the animated background and cells 11 to 14
     * form the selection border.
     */
    private Sprite[] cells;
    private int selectedIndex;
    /**
     * Each slot is [left, operator glyph, right, result, 1 if correct, scroll offset, extra speed,
     * 1 if still selectable, font scale].
     */
    private int[][] slots = null;
  
    public final void initialize(SpriteLoader loader, Layer largeFont, Layer smallFont, SoundPlayer sound, int width, int height)
    {
        super.initialize(loader, largeFont, smallFont, sound, width, height);
        setLimits(7, 7);
        setTimeLimits(750, 2500);
        cells = new Sprite[15];
        for(int k = 0; k < cells.length; k++)
        {
            cells[k] = loader.createSprite(29, k);
        }
		cells[9].setAnimation(9, true);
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
				handleInput();
	            break;
	
	        case 3: // '\003'
	        case 4: // '\004'
	        	// The result shows while tick counts from 0 to 21.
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
	            return;
	
	        case 1: // '\001'
	            drawSlots(graphics);
	            return;
	
	        case 3: // '\003'
	        case 4: // '\004'
	            drawSlots(graphics);
				sprites[0].update();
	            // The result sprite is drawn 3 pixels right of the selected column's x.
	            sprites[0].draw(graphics, screenWidth / (slots.length + 1) * (selectedIndex + 1) + 3, lineY - 15);
	            break;
        }
    }
  
    public final void setState(int newState)
    {
        switch(newState)
        {
	        case 0: // '\0'
	            clearKeys();
	            resetTimer();
	            loadSlots(levelIndex);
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
        state = newState;
    }
  
    private void loadSlots(int level)
    {
        // cursor counts correct picks in this round.
        cursor = 0;
        int slotCount = LevelData.reelLevels[level][2];
        slots = new int[slotCount][];
        // A level with fewer equations (after a miss) must not leave the selection past the last.
        selectedIndex = Math.min(selectedIndex, slotCount - 1);
        for(int i = 0; i < slotCount; i++)
        {
            int[] slot = generateSlot(level);
            // Redraws until the equation differs from every earlier one in operands, operator or
            // result.
            while(isDuplicate(slot)) 
                slot = generateSlot(level);
            slots[i] = slot;
        }
      
        int low = LevelData.reelLevels[level][3];
        int high = LevelData.reelLevels[level][4];
        int wrongCount = randomInRange(low, high);
        // The first wrongCount slots get a wrong result, so the player must pick the remaining
        // target equations; for example 5 slots with 2 wrong gives a target of 3.
        target = slots.length - wrongCount;
        for(int i = 0; i < wrongCount; i++)
        {		  
            // Wrong results move by 2 and stay within 0 to 99: a result of 1 becomes 3, 98 becomes
            // 96, and anything else goes up or down at random.
            if(slots[i][3] - 2 < 0)
                slots[i][3] += 2;
            else
            if(99 < slots[i][3] + 2)
                slots[i][3] -= 2;
            else
            slots[i][3] += 0 != randomBelow(2) ? -2 : 2;
            // Clearing the correct flag is what makes handleInput treat a pick of this slot as a
            // failure.
            slots[i][4] = 0;		  
        }
      
        shuffleRows(slots, 0, slots.length - 1);
    }
  
    private boolean isDuplicate(int[] candidate)
    {
        // Returns true when a filled slot matches the candidate in its first four fields; the first
        // null slot ends the scan.
        boolean duplicate = false;
        for(int j1 = 0; j1 < slots.length && !duplicate; j1++)
        {
            int existing[] = slots[j1];
            // Slots are filled from index 0 upward, so the first null marks the end of those
            // already made.
            if(null == existing)
            {
                duplicate = false;
                break;
            }
            duplicate = true;
            for(int k1 = 0; k1 < 4; k1++)
                if(candidate[k1] != existing[k1])
                {
                    duplicate = false;
                    break;
                }
      
        }
        return duplicate;
    }
  
    private int[] generateSlot(int level)
    {
        int weights[][] = LevelData.reelOperatorWeights;
        int min = LevelData.reelLevels[level][0];
        int max = LevelData.reelLevels[level][1];
        // The first operation whose running weight sum reaches the roll wins: with weights 40, 30,
        // 20, 10, a roll of 55 leaves 15 after addition and -15 after subtraction, so subtraction
        // is chosen, and a roll of 0 always picks addition.
        int roll = randomBelow(100);
        int op = 0;
        // pick the operation by the level's weights
        for(op = 0; op < 4; op++)
        {
            roll -= weights[level][op];
            if(roll <= 0)
                break;
        }
        int left = randomInRange(min, max);
        int right = randomInRange(min, max);
        int result = 0;
        switch(op)
        {
	        case 0: // '\0'
	            result = left + right;
	            // On an addition over 99, right is capped at 98 and left is redrawn with
	            // randomBelow(99 - right), never with a bound below 1; for right 60 the bound is
	            // 39.
	            if(99 < result)
	            {
	                if(99 <= right)
	                    right--;
	                left = randomBelow(Math.max(1, 99 - right));
	                result = left + right;
	            }
	            break;
	
	        case 1: // '\001'
	            // For subtraction, left is at least 1 and right is drawn with left as its bound.
	            if(left <= 0)
	                left = 1;
	            right = randomBelow(Math.max(1, left));
	            result = left - right;
	            break;
	
	        case 2: // '\002'
	            result = left * right;
	            // A product over 99 gets up to 16 retries that draw left above 1 and right with 99
	            // / left as its bound, stopping once both exceed 1; if no retry succeeds, the last
	            // drawn pair is used.
	            if(99 < result)
	            {
	                for(int attempt = 0; attempt < 16; attempt++)
	                {
	                    left = randomInRange(min, max);
	                    if(left > 1)
	                    {
	                        right = randomBelow(Math.max(1, 99 / left));
	                        if(1 < left && 1 < right)
	                            break;
	                    }
	                }
	  
	                result = left * right;
	            }
	            // A zero factor is raised to 1, so a product of 0 is never kept.
	            if(result == 0)
	            {
	                if(left == 0)
	                    left = 1;
	                if(right == 0)
	                    right = 1;
	                result = left * right;
	            }
	            break;
	
	        case 3: // '\003'
	            // Each try rounds left down to a multiple of right, so 17 with right 5 becomes 15
	            // and gives 3; a try is kept once the quotient exceeds 1.
	            for(int attempt = 0; attempt < 16; attempt++)
	            {
	                left = randomInRange(min, max);
	                if(0 < left)
	                {
	                    right = randomBelow(left);
	                    if(1 < right)
	                    {
	                        left = (left / right) * right;
	                        if(1 < left / right)
	                            break;
	                    }
	                }
	            }
	  
	            // right is forced to at least 1 before dividing, so exhausted tries cannot divide
	            // by zero.
	            if(right <= 0)
	                right = 1;
	            result = left / right;
	            break;
	
        }
        // Fields 4 and 7 start at 1, so every slot begins correct and selectable; field 6 gives
        // each column its own extra scroll speed.
        return new int[] {
	        left, iconForType(op), right, result, 1, 0, randomBelow(LevelData.reelLevels[level][6]), 1, 0
        };
    }
  
    private int iconForType(int op)
    {
        // Maps the operation index to the glyph index drawSlot draws between the operands; 10 is
        // also the glyph drawSlot places before the result.
        switch(op)
        {
	        case 0: // '\0'
	            return 12;
	
	        case 1: // '\001'
	            return 11;
	
	        case 2: // '\002'
	            return 13;
	
	        case 3: // '\003'
	            return 14;
        }
        return 10;
    }
  
    private void drawSlots(Graphics graphics)
    {
        if(null != slots)
        {
			// Equations are clipped to the band from y 24 down to lineY; the clip is reset to the
			// full screen before the border is drawn.
			graphics.setClip(0, 24, screenWidth, lineY - 24);
			drawBackground(graphics, 0, 24, screenWidth, lineY - 24);			
            for(int i = 0; i < slots.length; i++)
            {
                // Columns are spaced evenly: a width of 176 with 3 slots puts them at x 44, 88 and
                // 132.
                int x = screenWidth / (slots.length + 1) * (i + 1);
                int slotHeight = 0;
                int scale = 0;
                // The selected column is drawn at scale 2 while it can still be picked; other
                // columns use their own scale, which handleInput sets to 3 once a column is
                // picked.
                switch(selectedIndex == i && 1 == slots[selectedIndex][7] ? 1 : 0)
                {
                case 1: // '\001'
                    scale = 2;
                    break;

                default:
                    scale = slots[i][8];
                    break;
                }
                // Copies of the equation repeat every one and a half equation heights, from twice
                // the screen height above to twice below, so the column looks endless as it
                // scrolls.
                for(int offsetY = -super.screenHeight * 2; offsetY < super.screenHeight * 2;)
                {
                    slotHeight = drawSlot(graphics, x, 24, slots[i], slots[i][5] + offsetY, scale);
                    offsetY += slotHeight + slotHeight / 2;
                }
                // The offset grows each frame by the level's base speed plus the slot's extra
                // speed, and drops back by one spacing once past it, keeping the copies aligned;
                // with an equation height of 84 the spacing is 126.
                slots[i][5] += LevelData.reelLevels[levelIndex][5] + slots[i][6];
                if(slotHeight + slotHeight / 2 < slots[i][5])
                    slots[i][5] -= slotHeight + slotHeight / 2;
            }
  
            graphics.setClip(0, 0, screenWidth, super.screenHeight);
			drawBorder(graphics, screenWidth / (slots.length + 1) * (selectedIndex + 1) + 0, 24, lineY - 24);
        }
        drawHud(graphics);
    }
	
	private void drawBackground(Graphics graphics, int x, int y, int width, int height)
	{	
		// Fills the area on a 6 by 8 pixel grid with cell 9, advancing its animation at random
		// between cells so that the background flickers.
		for(int j = 0; j < height; j += 8)
		{			
			for(int i = 0; i < width; i += 6)
			{
				if(0 == randomBelow(2))
					cells[9].update();
				cells[9].draw(graphics, x + i, y + j);
			} 
		}
	}
  
    private void handleInput()
    {
        int slotCount = LevelData.reelLevels[levelIndex][2];
        // The first two masks step selectedIndex down and up, wrapping at both ends; the third
        // picks the selected column.
        if(isKeyPressed(4098))
        {
            selectedIndex--;
            if(selectedIndex < 0)
                selectedIndex = slotCount - 1;
        }
        if(isKeyPressed(16392))
        {
            selectedIndex++;
            if(slotCount <= selectedIndex)
                selectedIndex = 0;
        }
        // A column already picked correctly is no longer selectable, so picking it again does
        // nothing.
        if(isKeyPressed(8224) && 1 == slots[selectedIndex][7])
        {
            if(1 == slots[selectedIndex][4])
            {
                slots[selectedIndex][7] = 0;
                slots[selectedIndex][8] = 3;
                cursor++;
                if(isTargetReached())
                    setState(3);
            } else
            {
                // One wrong pick ends the round as a failure, whatever was picked before it.
                setState(4);
            }
        }
    }
  
    // draws one equation downwards and returns its height
    private int drawSlot(Graphics graphics, int x, int y, int values[], int offset, int scale)
    {
        int value = 0;
        fontIndex = 0;
        fontScale = scale;
        int dy = 0;
		int gap = 12;
        int baseY = y +  offset;
  
        if((value = values[0]) < 10)
            drawGlyph(graphics, value, x, baseY + (dy += gap),  20);
        else
        {
            drawGlyph(graphics, value / 10, x, baseY + (dy += gap),  20);
            drawGlyph(graphics, value % 10, x, baseY + (dy += gap),  20);
        }
        drawGlyph(graphics, values[1], x, baseY + (dy += gap),  20);
        if((value = values[2]) < 10)
            drawGlyph(graphics, value, x, baseY + (dy += gap),  20);
        else
        {
            drawGlyph(graphics, value / 10, x, baseY + (dy += gap),  20);
            drawGlyph(graphics, value % 10, x, baseY + (dy += gap),  20);
        }
        drawGlyph(graphics, 10, x, baseY + (dy += gap),  20);
        if((value = values[3]) < 10)
            drawGlyph(graphics, value, x, baseY + (dy += gap), 20);
        else
        {
            drawGlyph(graphics, value / 10, x, baseY + (dy += gap),  20);
            drawGlyph(graphics, value % 10, x, baseY + (dy += gap),  20);
        }
        return dy;
    }
	
	private void drawBorder(Graphics graphics, int x, int y, int length)
	{		
		// Lines of cell 14 span the screen at the band's top and bottom; the vertical marker at x
		// is cell 12 at the top, repeated cell 13, and cell 11 ending at the bottom edge, all
		// shifted left by half of cell 11's height.
		for(int i = 0; i < screenWidth; i += spriteWidth(cells[14]))
		{
			cells[14].draw(graphics, i, y);
			cells[14].draw(graphics, i, y + length);
		}	
		
		cells[12].draw(graphics, x - spriteHeight(cells[11]) / 2, y);
		for(int i = 0; i < length - spriteHeight(cells[11]); i += spriteHeight(cells[13]))
			cells[13].draw(graphics, x - spriteHeight(cells[11]) / 2, y  + i);
		cells[11].draw(graphics, x - spriteHeight(cells[11]) / 2, y - spriteHeight(cells[11]) + length);
	}
  
    private boolean isTargetReached()
    {
        if(target == cursor)
            return true;
        return false;
    }
}
