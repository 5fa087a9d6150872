/*
 * Runs rounds in which the player picks one of several numbered, bouncing items, driven by a small
 * state machine. State 0 builds a fresh set of items and moves straight on to 1, where the items
 * bounce each tick until pressedKeyIndex reports a choice; matching the target number goes to 3,
 * anything else to 4. After a short result pause, advance is told whether the pick was right, and
 * the screen either starts a new round or enters 5, where tick returns false. Each item is an
 * int[] in itemData with its Sprite at the same index in itemSprites.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Game screen with bouncing numbered items.
 */
public final class LevelScreen
  extends GameScreenBase
{

  /**
   * Each entry is {number, x, y, jumpSpeed, layoutY, angle, rate, ticks since the last floor
   * contact, halfSize}, read by index in moveItem and drawItem.
   */
  private Vector itemData = null;

  private Vector itemSprites = null;

  /**
   * Initialize the screen.
   * 
   * @param loader
   *          sprite loader and host.
   * @param largeFont
   *          large font layer, used for text.
   * @param smallFont
   *          small font layer, used by the HUD.
   * @param sound
   *          sound system.
   * @param w
   *          screen width
   * @param h
   *          screen height
   */
  public final void initialize(SpriteLoader loader, Layer largeFont, Layer smallFont,
    SoundPlayer sound, int w, int h)
  {
    super.initialize(loader, largeFont, smallFont, sound, w, h);
    setLimits(15, 15);

    setTimeLimits(600, 1800);

    // set the start state
    setState(0);
  }

  public final boolean tick()
  {
    switch (state)
    {
    // wait for player input
    case 1:
      // Negative until a key is pressed; once it is set, drawItems shows only the target.
      cursor = pressedKeyIndex();
      if (0 <= cursor)
      {
        if (isAtTarget())
        {
          setState(3);
        }
        else
        {
          setState(4);
        }
      }
      updateItems();
      break;
    // player picked the target or a wrong item
    case 3:
    case 4:
      // setState starts tick at 0, so the post-increment lets the values 0 to 20 pass; the result
      // shows for 21 ticks and the screen advances on the 22nd.
      if (20 < tick++)
      {
        // Passes true only when the pick was the target.
        advance(3 == state);
        if (isComplete())
          setState(5);
        else
          setState(0);
      }
      else
      {
        updateItems();
      }
      break;
    case 5:
      return false;
    }
    return true;
  }

  public final void paint(Graphics g)
  {
    switch (state)
    {

    case 0:
      drawItems(g);
      break;

    // wait for player input
    case 1:
      drawItems(g);
      break;

    // player picked the target
    case 3:
      drawItems(g);
      // sprites[0] plays animation 0 for a right pick and animation 3 for a wrong one, as set in
      // setState.
      sprites[0].update();
      sprites[0].draw(g, screenWidth / 2, screenHeight / 2);
      break;

    // player picked a wrong item
    case 4:
      drawItems(g);
      sprites[0].update();
      sprites[0].draw(g, screenWidth / 2, screenHeight / 2);
      break;

    default:
      break;
    }
  }

  public final void setState(int state)
  {
    switch (state)
    {
    case 0:
      // Clearing keys here keeps a press made during the result pause from counting in the new
      // round.
      clearKeys();
      resetTimer();
      createItems(levelIndex);
      // Reassigns the parameter, so this.state ends up as 1 and state 0 is never stored.
      state = 1; // continue directly with waiting for input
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

  public final void dispose()
  {
    itemData = null;
    itemSprites = null;

    // Releases set 32, from which createItems built every item sprite.
    Sprite.release(32);
    Sprite.clearCache();

    super.dispose();
  }

  private void createItems(int level)
  {
    itemData = new Vector();
    itemSprites = new Vector();

    final int maxCount = LevelData.ballCounts[level];
    final int sepFactor = LevelData.heightMargins[level];

    // Compared below with i, which numbers the items from 1 to maxCount.
    target = randomBelow(maxCount) + 1;

    for (int i = 1; i < maxCount + 1; i++)
    {
      int id = randomBelow(31);
      Sprite sprite = canvas.createSprite(32, id);
      sprite.setAnimation(id, true);

      int halfSize = spriteWidth(sprite) / 2;

      int layoutY;
      // layoutY is the rise in pixels that the jump must reach. The target keeps the full value,
      // and every other item's goal is reduced by the level's margin plus randomInRange(10, 30).
      layoutY = lineY - halfSize - 50;

      if (target != i)
      {
        layoutY -= sepFactor + randomInRange(10, 30);
      }

      int angleIndex = randomInRange(210, 330);

      int rnd = randomBelow(LevelData.fallRates.length);
      int rate = LevelData.fallRates[rnd];

      final int SPEED_SCALE_FACTOR = 10;
      final int MAX_JUMPS = 1000;

      // initial position
      int posX = this.screenWidth / 2;
      int posY = lineY - halfSize;
      int ticks = 0;

      // initial speed for jumping.
      int jumpSpeed = 0;
      // Finds the smallest z whose distance rate*z*z/20 reaches layoutY and takes jumpSpeed as
      // rate*z/10. For example, rate 10 and layoutY 200 give z = 20 and jumpSpeed 20. A layoutY of
      // 0 or less, or one no z below 1000 reaches, leaves jumpSpeed at 0.
      for (int z = 0; z < MAX_JUMPS; z++)
        if (layoutY <= rate * z * z / 2 / SPEED_SCALE_FACTOR)
        {
          jumpSpeed = rate * z / SPEED_SCALE_FACTOR;
          break;
        }

      itemData.addElement(new int[]
      {
        i, posX, posY, jumpSpeed, layoutY, angleIndex, rate, ticks, halfSize
      });
      itemSprites.addElement(sprite);
    }
  }

  private void drawItems(Graphics g)
  {
    int n = itemData.size();
    for (int i = 0; i < n; i++)
    {
      int[] data = (int[]) itemData.elementAt(i);
      Sprite sprite = (Sprite) itemSprites.elementAt(i);

      // once the player has picked an item
      if (0 <= cursor)
      {
        // show only target item.
        if (i == target - 1)
        {
          drawItem(g, data, sprite);
        }
      }
      else
      {
        drawItem(g, data, sprite);
      }
    }
    drawHud(g);
  }

  private void drawItem(Graphics g, int[] data, Sprite sprite)
  {
    int halfSize = data[8];
    // The sprite's top-left corner sits at the centre minus halfSize, so data[1] and data[2] are
    // the item's centre, where its number is drawn.
    sprite.draw(g, data[1] - halfSize, data[2] - halfSize);
    sprite.update();

    fontScale = 4;
    fontIndex = 0;
    final int x = data[1] + 1;
    final int y = data[2] + 1;
    drawGlyph(g, data[0], x, y, Graphics.HCENTER | Graphics.VCENTER);
  }

  private void updateItems()
  {
    int n = itemData.size();
    for (int i = 0; i < n; i++)
    {
      moveItem((int[]) itemData.elementAt(i));
    }
  }

  private void moveItem(int[] data)
  {
    final int halfGravity = 10;

    // ticks counts frames since the last floor bounce, so ySpeed falls by rate/10 per frame from
    // jumpSpeed. With jumpSpeed 20 and rate 10 the item rises 19, 18 and so on down to 0, peaking
    // near 190 pixels.
    data[7]++;
    final int ticks = data[7];
    final int rate = data[6];
    final int jumpSpeed = data[3];

    int ySpeed = jumpSpeed - rate * ticks / halfGravity;
    int xSpeed = GameConstants.angleFactors[data[5]] * jumpSpeed / 1000;

    int halfSize = data[8];

    data[1] += xSpeed;
    data[2] -= ySpeed;

    if (data[1] - halfSize <= 0)
    {
      // Hitting a side wall reflects the angle about the vertical, so 200 becomes -20, plus jitter
      // from random.nextInt() % 10, which lies between -9 and 9; the item is then put back inside
      // the screen.
      data[5] = 180 - data[5] + (random.nextInt() % 10);
      data[1] = 0 + halfSize;
    }
    if (screenWidth <= data[1] + halfSize)
    {
      data[5] = 180 - data[5] + (random.nextInt() % 10);
      data[1] = screenWidth - halfSize;
    }
    // Landing on lineY negates the angle, pins the item to the line and resets ticks, so the next
    // jump starts again at full jumpSpeed.
    if (lineY <= data[2] + halfSize)
    {
      data[5] = 0 - data[5] + (random.nextInt() % 10);
      data[2] = lineY - halfSize;
      data[7] = 0;
    }

    // Brings the angle back into 0 to 359: -20 becomes 340 here, and 365 drops to 5 below.
    if (data[5] < 0)
    {
      data[5] = 360 + data[5];
    }

    if (360 <= data[5])
    {
      data[5] -= 360;
    }

    // Only an angle below -360 can still be negative here; for example, -368 turns into -8 above
    // and is then set to 5.
    if (data[5] < 0)
    {
      data[5] = 5;
    }

  }

  private boolean isAtTarget()
  {
    if (target == cursor)
      return true;
    return false;
  }
}
