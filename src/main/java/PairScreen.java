/*
 * Runs a weighing puzzle. Each level builds weighted slots and fills several left/right pairs of
 * rows with slot references. Each pair is drawn with a comparison sprite chosen from the two
 * weight totals. The player moves a cursor along the row of slots and confirms, and is right when
 * the cursor sits on the top-rank slot. buildLevel must set up slots, target and rows in a fixed
 * order, because the row filling looks slots up by rank and compares their weights. tick, setState
 * and paint then cycle through states 1, 3, 4 and 5 as result, pause and next level.
 */
import javax.microedition.lcdui.Graphics;

public final class PairScreen extends GameScreenBase
{
  /**
   * One entry per slot position: [0] is its weight, [1] the scaleSprites index drawn for it, [2] its
   * rank before shuffling.
   */
  private int[][] slots;
  /**
   * For each pair, the slot positions of the items on its left side; rightRows holds the right
   * side.
   */
  private int[][] leftRows;
  private int[][] rightRows;

  private Sprite[] scaleSprites;

  /**
   * Screen position k shows pair order[k], so pairs appear in random places.
   */
  private int[] order;
  
  public final void initialize (final SpriteLoader spriteLoader, 
    final Layer largeFont, final Layer smallFont, final SoundPlayer soundPlayer,
    final int width, final int height) 
  {
    super.initialize(spriteLoader, largeFont, smallFont, soundPlayer, width, height);
    
    setLimits(15, 15);
    setTimeLimits(950, 3500);

    scaleSprites = new Sprite[23];
    for (int i = 0; i < scaleSprites.length; i++) {
      scaleSprites[i] = spriteLoader.createSprite(30, i);
    }
    // 22 is the looping cursor highlight; 0 to 2 are the comparison sprites and 21 the slot frame.
    scaleSprites[22].setAnimation(22, true);
    
    setState(0);
  }
  public final boolean tick ()
  {
    switch (state) 
    {
      case 1: 
        // Confirm checks the cursor; the other two keys move it with wrap-around, so moving left
        // from position 0 goes to the last slot.
        if (isKeyPressed(8224)) 
        {
          if (isMatched()) {
            setState(3);
          }
          else {
            setState(4);
          }
        }
        else if (isKeyPressed(4098)) 
        {
          cursor--;
          if (cursor < 0) {
            cursor = slots.length - 1;
          }
        }
        else if (isKeyPressed(16392)) 
        {
          cursor++;
          if (cursor >= slots.length) {
            cursor = 0;
          }
        }
        break;
      case 3: 
      case 4: 
        // The old value is compared, so the result shows for 22 ticks before the next step.
        if (20 < tick++) 
        {
          advance(3 == state);
          if (isComplete()) {
            setState(5);
          }
          else {
            setState(0);
          }
        }
        break;
      case 5: 
        return false;
    }
    return true;
  }
  public final void paint (final Graphics g)
  {
    switch (state)
    {
      case 0:
        break;
      case 1: 
      case 3: 
      case 4: 
        paintRows(g);
        if ((3 == state) || (4 == state))
        {
          int x = 0,
              y = 0;
    
          sprites[0].update();
          sprites[0].draw(g, x + (screenWidth / 2), y + (screenHeight / 2));
        }        
        break;
    }
  }
  public final void setState (int state) 
  {
    switch (state) 
    {
      case 0:
        clearKeys();
        resetTimer();
        startLevel(levelIndex);
        // State 0 sets up the level but is stored as 1, so play starts on the same call.
        state = 1;
        break;
      case 3: 
        tick = 0;
        sprites[0].setAnimation(0, false);
        break;
      case 4: 
        canvas.vibrate();
        tick = 0;
        sprites[0].setAnimation(3, false);
        break;
      case 5: 
        markEnd();
        break;
    }
    this.state = state;
  }
  private void startLevel (final int level)
  {    
    buildLevel(level);
  }  
  private void buildLevel (final int level)
  {
    // Sprite indexes for items, with 17 absent; shuffled so each slot gets a different one, which
    // limits a level to 17 slots.
    int[] typeIndexValue   = new int[]{
      3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 18, 19, 20};
    
    // per level: pair count, slot count, items per side
    int rows       = LevelData.scaleLevels[level][0];
    int columns    = LevelData.scaleLevels[level][1];    
    int itemsPerSide = LevelData.scaleLevels[level][2];
    
    // assignFirstSlots uses ranks 0 to rows, so at least rows + 1 slots are needed; two pairs use
    // ranks 0 and 1, then 1 and 2.
    columns = Math.max(columns, rows + 1);

    order = new int[rows];

    for (int i = 0; i < rows; i++) {
      order[i] = i;
    }
    shuffle(order);
   
    leftRows  = new int[rows][];
    rightRows = new int[rows][];
    slots     = new int[columns][3];
    
    for (int i = 0; i < rows; i++) 
    {
      // Each side gets itemsPerSide or itemsPerSide - 1 items and never fewer than one, so the two
      // sides differ by at most one item.
      leftRows[i]  = new int[Math.max(1, itemsPerSide - randomBelow(2))];
      rightRows[i] = new int[Math.max(1, itemsPerSide - randomBelow(2))];
    }
    
    shuffle(typeIndexValue);

    for (int i = 0; i < slots.length; i++) 
    {
      // Weights rise with rank: rank 0 weighs 1 and each later rank adds randomBelow(3) + 3,
      // giving for instance 1, 5, 8, 13.
      slots[i][0] = 0 == i ? 1 : slots[i-1][0] + randomBelow(3) + 3;
      slots[i][1] = typeIndexValue[i];
      slots[i][2] = i;
    }

    // Positions no longer match ranks after this, so ranks are found through findSlot.
    shuffleRows(slots, 0, slots.length - 1);
    
    cursor = 0;

    // The answer is the position of the top rank, the heaviest slot, so this must follow the
    // shuffle.
    target = findSlot(slots.length - 1);

    // First items must be set before assignRows, which compares them.
    assignFirstSlots(rows);
  
    assignRows(rows);
  }
  private void assignRows (final int rows)
  {
    for (int i = 0; i < rows; i++) {
      balanceRows(leftRows[i], rightRows[i]);
    }
  }
  private void balanceRows (final int[] left, final int[] right)
  {
    int value;
    // Matching middle items go on both sides and cancel out of the comparison.
    for (int i = 1, end = Math.min(left.length, right.length); i < end; i++) 
    {
      value = randomBelow(slots.length);
      left[i] = value;
      right[i] = value;
    }

    // With equal lengths the right side, holding the next rank up, is the heavier.
    if (left.length == right.length) {
      return;
    }

    // the longer side gets the smaller first item
    if (0 < slotDelta(left[0], right[0])) 
    {
      if (right.length < left.length) {
        value = right[0];
        right[0] = left[0];
        left[0] = value;
      }
    }
    else if (left.length < right.length) 
    {
      value = right[0];
      right[0] = left[0];
      left[0] = value;
    }

    if (right.length < left.length) 
    {
      // The extra item is redrawn until the longer side is lighter than the shorter one, so the
      // scale never shows level. Example: with first items of weight 5 and 8, the longer side
      // holding 5, an extra weight of 1 gives 6 and stops, while 8 gives 13 and is drawn again, as
      // is any extra that makes both sides equal. The rank-0 slot, weighing 1, stops the loop
      // whenever the first items differ by more than 1.
      do {
        value = randomBelow(slots.length);
        for (int i = right.length; i < left.length; i++) {
          left[i] = value;
        }
      }
      while (sumWeights(right) <= sumWeights(left));
    }
    else 
    {
      do {
        value = randomBelow(slots.length);
        for (int i = left.length; i < right.length; i++) {
          right[i] = value;
        }
      }
      while (sumWeights(left) <= sumWeights(right));
    }
  }
  private void assignFirstSlots (final int rows)
  {
    // seed the first item of each side from consecutive slot ranks
    int rank = 0;
    for (int i = 0; i < rows; i++) 
    {
      // Pair i gets rank i on the left and rank i + 1 on the right, since rank advances only
      // once per pair; min clamps to the last position.
      leftRows[i][0]  = Math.min(slots.length - 1, findSlot(rank));
      rank++;
      rightRows[i][0] = Math.min(slots.length - 1, findSlot(rank));
    }
  }
  private int findSlot (final int rank) {
    for (int i = 0; i < slots.length; i++) {
      if (rank == slots[i][2]) {
        return i;
      }
    }
    // A rank not found maps to position 0.
    return 0;
  }
  private int slotDelta (final int a, final int b) {
    return slots[a][0] - slots[b][0];
  }
  private void paintRows (final Graphics g) 
  {
    switch (leftRows.length) 
    {
      case 1:
        paintPair(g, screenWidth / 2, screenHeight / 2, order[0]);
        break;
      case 2:
        paintPair(g, screenWidth / 3 - 8, screenHeight / 2, order[0]);
        paintPair(g, screenWidth / 3 * 2 + 8, screenHeight / 2, order[1]);
        break;
      case 3:
        paintPair(g, screenWidth / 2, screenHeight / 3, order[0]);
        paintPair(g, screenWidth / 3 - 8, screenHeight / 3 * 2 - 10, order[1]);
        paintPair(g, screenWidth / 3 * 2 + 8, screenHeight / 3 * 2 - 10, order[2]);
        break;
      case 4:
        paintPair(g, screenWidth / 3 - 8, screenHeight / 3, order[0]);
        paintPair(g, screenWidth / 3 * 2 + 8, screenHeight / 3, order[1]);
        paintPair(g, screenWidth / 3 - 8, screenHeight / 3 * 2 - 10, order[2]);
        paintPair(g, screenWidth / 3 * 2 + 8, screenHeight / 3 * 2 - 10, order[3]);
        break;
    }

    // draw the slots
    for (int i = 0; i < slots.length; i++) 
    {
      // Slot frames are laid 30 px apart and centred: a 176 px wide screen with 4 slots puts them
      // at x 28, 58, 88 and 118.
      int x = ((screenWidth - (slots.length * 30)) / 2),
          y = 0;

      x += (i * 30);
      y = screenHeight / 6 * 5;

      x += 0;
      y -= 16;
      scaleSprites[21].update();
      scaleSprites[21].draw(g, x, y);

      if (i == cursor) {
        scaleSprites[22].update();
        scaleSprites[22].draw(g, x, y);
      }

      // The item is drawn 6 px inside its frame.
      x += 6;
      y += 6;
      paintSlot(g, x, y, i);
    }    
    drawHud(g);
  }
  private int sumWeights (final int[] indexes) 
  {
    int result = 0;
    for (int i = 0; i < indexes.length; i++) {
      result += slots[indexes[i]][0];
    }
    return result;
  }
  private void paintPair (final Graphics g, int x, int y, final int pair) 
  {
    x += 0;
    y += 0;

    int leftTotal  = sumWeights(leftRows[pair]),
        rightTotal = sumWeights(rightRows[pair]);
    
    int leftDeltaH  = 0,
        rightDeltaH = 0,
        centerDeltaH   = 0;

    int spriteHalf,
        spriteH;
    
    // draw the comparison sprite for the sums of the left and right values
    if (leftTotal == rightTotal)
    {
      spriteHalf = scaleSprites[2].getWidth() / 2;
      spriteH = scaleSprites[2].getHeight();
      scaleSprites[2].draw(g, x - spriteHalf, y - spriteH);
      // When balanced, both rows sit at the top of the sprite.
      leftDeltaH = rightDeltaH = -spriteH;
    }
    else if (leftTotal < rightTotal) 
    {
      // Sprite 1 means the left side is lighter, and its right row is drawn 10 px lower; sprite 0
      // does the reverse.
      spriteHalf = scaleSprites[1].getWidth() / 2;
      spriteH = scaleSprites[1].getHeight();
      scaleSprites[1].draw(g, x - spriteHalf, y - spriteH);
      leftDeltaH  = 0 - spriteH;
      rightDeltaH = 10 - spriteH;
    }
    else 
    {
      spriteHalf = scaleSprites[0].getWidth() / 2;
      spriteH = scaleSprites[0].getHeight();
      scaleSprites[0].draw(g, x - spriteHalf, y - spriteH);
      leftDeltaH  = 10 - spriteH;
      rightDeltaH =  0 - spriteH;
    }
    
    // Rows are drawn 20 px left and right of the pair's centre.
    paintRow(g, x - 20, y + leftDeltaH, leftRows[pair]);
    paintRow(g, x + 20, y + rightDeltaH, rightRows[pair]);
  }
  private void paintRow (final Graphics g, final int x, final int y, final int[] row) 
  {
    // Layouts exist for one to five items, placed 6 px either side of x and stacked upward.
    switch (row.length) 
    {
      case 1:
        paintItem(g, x, y, row[0]);
        break;
      case 2:
        paintItem(g, x - 6, y, row[0]);
        paintItem(g, x + 6, y, row[1]);
        break;
      case 3:
        paintItem(g, x - 6, y, row[0]);
        paintItem(g, x + 6, y, row[1]);
        paintItem(g, x, y - 12, row[2]);
        break;
      case 4:
        paintItem(g, x - 6, y, row[0]);
        paintItem(g, x + 6, y, row[1]);
        paintItem(g, x - 6, y - 12, row[2]);
        paintItem(g, x + 6, y - 12, row[3]);
        break;
      case 5:
        paintItem(g, x - 6, y, row[0]);
        paintItem(g, x + 6, y, row[1]);
        paintItem(g, x - 6, y - 12, row[2]);
        paintItem(g, x + 6, y - 12, row[3]);
        paintItem(g, x, y - 24, row[4]);
        break;
    }
  }
  private void paintItem (final Graphics g, final int x, int y, final int i) 
  {
    int deltaH = 2;
    // Centres the item on x and puts its bottom 2 px above y.
    int x2 = x - scaleSprites[slots[i][1]].getWidth() / 2;
    y -= scaleSprites[slots[i][1]].getHeight();
    y -= deltaH;    
    scaleSprites[slots[i][1]].draw(g, x2, y);
  }
  private void paintSlot (final Graphics g, final int x, final int y, final int val) {
    scaleSprites[slots[val][1]].draw(g, x, y);
  }
  private boolean isMatched () 
  {
    // Right only when the cursor is on the top-rank position.
    if (target == cursor) {
      return true;
    }
    return false;
  }
  public final void dispose () 
  {
    slots = null;

    leftRows  = null;
    rightRows = null;

    scaleSprites   = null;
    // Releases sprite set 30, taken in initialize.
    Sprite.release(30);
    Sprite.clearCache();
    super.dispose();
  }
}
