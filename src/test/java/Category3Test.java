/*
 * Checks the five category-3 training games end to end through Phone's key and state helpers. Each
 * flow test hands play a list row, the scene class, the state in which the scene waits for input,
 * the round count and a time window in tenths of a second. play polls scene.state and
 * scene.progress, calls the test's Player once per round (wrong only on the second round), and
 * tracks the level and weighted hits it expects. At the end it checks the round count, the score
 * formula, the saved best value and the return to state 5008. theBallFollowsEverySwap instead
 * ticks a CupGameScreen by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Free training, category 3: each game is opened from its list, played by key presses (round two
 * wrong, the others right, reading the scene's own answer), and run to its saved score.
 */
public class Category3Test
{
  /** How a test answers the round that waits for input. */
  private interface Player
  {
    /**
     * Runs while the scene waits in its input state; it must press, through tap, the keys of one
     * answer that is correct when right is true and incorrect otherwise.
     */
    void answer(GameScreenBase scene, boolean right) throws Exception;
  }

  /**
   * Runs once for the whole class, so the tests share one game; play copes with starting either in
   * state 5008 or elsewhere.
   */
  @BeforeClass
  public static void profile()
  {
    Phone.freshProfile();
  }

  @Test
  public void orbitingItemsAreCounted() throws Exception
  {
    // Row 0, input state 1, 20 rounds, and a time window of 675 to 2000 tenths.
    play(0, WheelScene.class, 1, 20, 675, 2000, new Player()
    {
      public void answer(GameScreenBase scene, boolean right) throws Exception
      {
        // Holds the lowest and highest allowed item count for the current level.
        int[] range = LevelData.orbitCounts[scene.levelIndex];
        Vector items = (Vector) field(scene, "items");
        assertEquals(scene.target, items.size());
        assertTrue(range[0] <= scene.target && scene.target <= range[1]);
        // Each item is an int[] whose element 0 is its orbit; one bit is set per orbit, so a bit
        // count equal to the item count means no two items share an orbit.
        int orbits = 0;
        for (int i = 0; i < items.size(); i++)
          orbits |= 1 << ((int[]) items.elementAt(i))[0];
        assertEquals("items share an orbit", scene.target, Integer.bitCount(orbits));
        // The wrong digit is the next one, wrapping: a target of 9 sends '0', a target of 3 sends
        // '4'.
        tap('0' + (right ? scene.target : (scene.target + 1) % 10));
      }
    });
  }

  @Test
  public void cupWithTheBallIsPicked() throws Exception
  {
    // Row 1, input state 7, 10 rounds, window 950 to 2000 tenths.
    play(1, CupGameScreen.class, 7, 10, 950, 2000, new Player()
    {
      public void answer(GameScreenBase scene, boolean right) throws Exception
      {
        int cups = LevelData.cupLevels[scene.levelIndex][0];
        int[] picks = (int[]) field(scene, "picks");
        // picks holds the two cups of the last swap; the check rules out a cup swapped with itself
        // or a cup past the level's count.
        assertTrue("a cup swapped with itself", picks[0] < picks[1] && picks[1] < cups && scene.target < cups);
        // The wrong cup is the next one, wrapping: with 3 cups and the ball under cup 2 it picks
        // cup 0.
        int index = right ? scene.target : (scene.target + 1) % cups;
        // Needs at most cups presses only if the cursor wraps; the assert below fails if it never
        // reaches the cup.
        for (int i = 0; i < cups && index != scene.cursor; i++)
          tap(Phone.RIGHT);
        assertEquals(index, scene.cursor);
        tap(Phone.FIRE);
      }
    });
  }

  /** The flow test reads the cup game's own target; here the ball is followed through the swaps. */
  @Test
  public void theBallFollowsEverySwap() throws Exception
  {
    CupGameScreen cups = new CupGameScreen();
    // The scene is built with no running flow at a 176 by 208 size, so tick below is its only
    // driver.
    cups.initialize(Phone.game(), null, null, null, 176, 208);
    for (int level = 0; level < LevelData.cupLevels.length; level++)
    {
      cups.levelIndex = level;
      // Restarting the level places the ball, so target read right after is where the ball starts.
      cups.setState(0);
      int ball = cups.target;
      for (int i = 0; i < 1000 && 7 != cups.state; i++)
      {
        // A swap ends when animating goes from true before a tick to false after it; picks then
        // names the swapped cups, e.g. ball 0 with picks {0, 2} moves to 2.
        boolean swapping = ((Boolean) field(cups, "animating")).booleanValue();
        cups.tick();
        int[] picks = (int[]) field(cups, "picks");
        if (swapping && !((Boolean) field(cups, "animating")).booleanValue())
          ball = ball == picks[0] ? picks[1] : ball == picks[1] ? picks[0] : ball;
      }
      // The level must reach state 7 within 1000 ticks, and the ball followed by hand must be the
      // scene's target.
      assertEquals(7, cups.state);
      assertEquals(ball, cups.target);
    }
  }

  @Test
  public void groupsAreTakenSmallestFirst() throws Exception
  {
    // Row 2, input state 1, 15 rounds, window 950 to 2300 tenths.
    play(2, PuzzleScreen2.class, 1, 15, 950, 2300, new Player()
    {
      public void answer(GameScreenBase scene, boolean right) throws Exception
      {
        // cells[g] lists the x, y cells of group g, and key g selects group g; stageSizes gives
        // the size asked at each of the four stages.
        int[][][] cells = (int[][][]) field(scene, "cells");
        int[] sizes = (int[]) field(scene, "stageSizes");
        int[] keys = { Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT };
        // Any two different cells, in the same group or not, lie more than 7 pixels apart on at
        // least one axis.
        for (int a = 0; a < 4; a++)
          for (int b = 0; b < 4; b++)
            for (int j = 0; j < cells[a].length; j++)
              for (int k = 0; k < cells[b].length; k++)
                assertTrue("cells touch", (a == b && j == k) || 7 < Math.abs(cells[a][j][0] - cells[b][k][0]) || 7 < Math.abs(cells[a][j][1] - cells[b][k][1]));
        for (int i = 0; i < 4; i++)
        {
          assertTrue(LevelData.groupSizeRanges[scene.levelIndex][i][0] <= sizes[i] && sizes[i] <= LevelData.groupSizeRanges[scene.levelIndex][i][1]);
          // A right answer takes the group with exactly the asked size; a wrong one takes the
          // first group of another size and stops after that single key.
          for (int g = 0; g < 4; g++)
            if (right == (cells[g].length == sizes[i]))
            {
              tap(keys[g]);
              break;
            }
          if (!right)
            return;
        }
      }
    });
  }

  @Test
  public void pairsAreMatched() throws Exception
  {
    // Row 3, input state 7, 12 rounds, window 800 to 2500 tenths.
    play(3, MemoryMatchScene.class, 7, 12, 800, 2500, new Player()
    {
      public void answer(GameScreenBase scene, boolean right) throws Exception
      {
        // cards[i][0] is a card's face; config[1] is the level's pair count and config[2] the
        // column count that pick uses.
        int[][] cards = (int[][]) field(scene, "cards");
        int[] config = LayoutTables.levelConfigs[scene.levelIndex];
        int pairs = 0;
        for (int a = 0; a < cards.length; a++)
          for (int b = a + 1; b < cards.length; b++)
            if (cards[a][0] == cards[b][0])
            {
              pairs++;
              if (right)
              {
                // Turning the same card twice matches nothing and starts the pair over.
                for (int i = 0; 1 == pairs && i < 2; i++)
                  pick(scene, config[2], a);
                // Turning a and then b, two cards of the same face, makes a match.
                pick(scene, config[2], a);
                pick(scene, config[2], b);
              }
            }
        assertEquals(config[1], pairs);
        // Runs only for a wrong answer: turns card 0 and the first card whose face differs from
        // it.
        for (int b = 1; !right; b++)
          if (cards[0][0] != cards[b][0])
          {
            pick(scene, config[2], 0);
            pick(scene, config[2], b);
            return;
          }
      }
    });
  }

  @Test
  public void arrowSequenceIsRepeated() throws Exception
  {
    // Row 4, input state 7, 10 rounds, window 1200 to 2000 tenths.
    play(4, SequenceScreen.class, 7, 10, 1200, 2000, new Player()
    {
      public void answer(GameScreenBase scene, boolean right) throws Exception
      {
        // Each slot indexes keys, and a level index of n asks for n + 1 arrows; a wrong answer
        // presses the next direction once and stops.
        int[] slots = (int[]) field(scene, "slots");
        int[] keys = { Phone.UP, Phone.LEFT, Phone.DOWN, Phone.RIGHT };
        for (int i = 0; i <= scene.levelIndex; i++)
        {
          tap(keys[right ? slots[i] : (slots[i] + 1) % 4]);
          if (!right)
            return;
        }
      }
    });
  }

  /**
   * Opens the game of the list row, answers each round (the second one wrong), checks the level
   * moves and the round count, and that the result shows and saves the score of the hits and the
   * time window.
   */
  private static void play(int row, Class type, int inputState, int rounds, int minTenths, int maxTenths, Player player) throws Exception
  {
    // State 5008 is where play leaves the game at its end, so later tests take this shorter path
    // from the list.
    SpriteLoader game = Phone.game();
    if (5008 == game.currentState)
    {
      Phone.choose(row);
      Phone.waitState(5001);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitState(5013);
      Phone.press(Phone.FIRE);
      Phone.waitState(5003);
    }
    else
      Phone.freeTraining(3, row);
    GameScreenBase scene = Phone.scene();
    assertEquals(type, scene.getClass());
    assertEquals(4, Phone.field("currentTrack"));
    // level is the level expected in the next round, weighted sums the new level after each hit,
    // and round counts the answers given.
    int level = 0, weighted = 0, round = 0;
    long end = System.currentTimeMillis() + 240000;
    while (5003 == game.currentState)
    {
      assertTrue("the game does not end", System.currentTimeMillis() < end);
      // Answers only when the scene waits for input and has taken every earlier answer, so no
      // round gets two answers.
      if (inputState != scene.state || scene.progress != round)
      {
        Phone.sleep(20);
        continue;
      }
      assertEquals(level, scene.levelIndex);
      boolean right = 1 != round;
      player.answer(scene, right);
      // A hit raises the level up to maxIndex - 1 and a miss lowers it down to 0; with maxIndex 4
      // the levels run 1, 0, 1, 2, 3, 3.
      level = right ? Math.min(scene.maxIndex - 1, level + 1) : Math.max(0, level - 1);
      weighted += right ? level : 0;
      round++;
      // Waits until progress passes round, so the next loop pass does not answer the same round
      // again.
      while (5003 == game.currentState && scene.progress < round)
      {
        assertTrue("the answer is not taken", System.currentTimeMillis() < end);
        Phone.sleep(20);
      }
    }
    Phone.waitState(5004);
    assertEquals(rounds, round);
    // best is the weighted sum if every round were a hit: with maxIndex 4 and 5 rounds, 1 + 2 + 3
    // + 3 + 3 = 12.
    int best = 0;
    for (int i = 1; i <= rounds; i++)
      best += Math.min(scene.maxIndex - 1, i);
    // elapsedTime divided by 100 gives tenths, which are clamped to the window and mapped so
    // minTenths gives 1 and maxTenths 0; with 950 to 2000 and 1000 tenths, (1000 - 2000) / (950 -
    // 2000) is about 0.95.
    double time = (Math.max(minTenths, Math.min(maxTenths, get(game, "elapsedTime") / 100)) - maxTenths) / (double) (minTenths - maxTenths);
    int score = get(game, "score");
    // A miss also scales the weighted hits by the share of hits (GameScreenBase.combineScore).
    assertEquals(1000.0 * weighted / best * (rounds - 1) / rounds * time * time, score, 2);
    // Each row saves its score at profile slot 15 + row.
    assertEquals(score, game.getCurrentProfile().bestValues[15 + row]);
    Phone.press(Phone.FIRE);
    // At 300 points or more an extra screen (5014) appears and must be confirmed.
    if (300 <= score)
    {
      Phone.waitState(5014);
      Phone.press(Phone.FIRE);
    }
    Phone.waitState(5008);
    assertEquals(null, Phone.scene());
  }

  /** Moves the memory cursor (wrapping right and down) to a card and turns it. */
  private static void pick(GameScreenBase scene, int columns, int card) throws Exception
  {
    // Moves right until the column is card % columns, then down until the row is card / columns,
    // at most 5 presses each; with 4 columns card 6 is column 2, row 1.
    for (int i = 0; i < 5 && card % columns != get(scene, "cursorCol"); i++)
      tap(Phone.RIGHT);
    for (int i = 0; i < 5 && card / columns != get(scene, "cursorRow"); i++)
      tap(Phone.DOWN);
    tap(Phone.FIRE);
  }

  /** Presses a key and waits until the game has taken it. */
  private static void tap(int key)
  {
    // Waits up to 2 s for the canvas to empty its key queue before releasing, so each key counts
    // as taken once.
    GameCanvas canvas = Phone.canvas();
    canvas.keyPressed(key);
    long end = System.currentTimeMillis() + 2000;
    while (0 != canvas.queuedKeys && System.currentTimeMillis() < end)
      Phone.sleep(5);
    canvas.keyReleased(key);
    assertEquals("key not taken", 0, canvas.queuedKeys);
  }

  /**
   * Reads a private int or long field as an int, narrowing a long such as elapsedTime.
   */
  private static int get(Object owner, String name) throws Exception
  {
    Object value = field(owner, name);
    return value instanceof Long ? (int) ((Long) value).longValue() : ((Integer) value).intValue();
  }

  private static Object field(Object owner, String name) throws Exception
  {
    // Walks up from the owner's class, since getDeclaredField only sees a class's own fields; the
    // search stops and rethrows at the class just below Object.
    for (Class type = owner.getClass();; type = type.getSuperclass())
      try
      {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
      }
      catch (NoSuchFieldException e)
      {
        if (Object.class == type.getSuperclass())
          throw e;
      }
  }
}
