/*
 * Checks ReelScene, row 4 of free training category 0. One test plays seven rounds by moving the
 * selection with LEFT and RIGHT and pressing FIRE on the scene's own true equations, and makes a
 * miss on its fifth round. The other test calls the private loadSlots 3500 times across the seven
 * levels and checks each generated round against its LevelData.reelLevels row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ReelScene (id 41 of free training, category 0) played to its saved score.
 */
public class Category0ReelTest
{
  @BeforeClass
  public static void profile()
  {
    Phone.freshProfile();
  }

  @Before
  public void mainMenu() throws Exception
  {
    Category0Play.mainMenu();
  }

  @Test
  public void reelScenePicksTheRightEquationsAndKeepsItsSelectionAfterAMiss() throws Exception
  {
    ReelScene reel = (ReelScene) Phone.freeTraining(0, 4);
    // right, right, right, right (to the 7-equation level 4), a miss on its last equation, then
    // right on the 5-equation level 3
    Category0Play play = new Category0Play(reel, 7);
    // Round index 4 is the planned miss, and play.right(n) tells each round apart.
    play.wrong = 4;
    for (int n = 0; n < 7; n++)
    {
      final int k = n;
      Category0Play.waitFor(() -> 1 == reel.state && k == reel.progress);
      // Each slot holds a, an operator glyph, b, the shown result, and in [4] a 1 when the
      // equation is true.
      int[][] slots = (int[][]) Category0Play.get(reel, "slots");
      assertTrue((Integer) Category0Play.get(reel, "selectedIndex") < slots.length);
      int count = 0;
      for (int i = 0; i < slots.length; i++)
        count += slots[i][4];
      assertEquals(count, reel.target);
      // the miss is made on the last equation (made wrong if it was right)
      if (!play.right(n))
        slots[6][4] = 0;
      for (int i = 0; i < slots.length; i++)
        if (play.right(n) ? 1 == slots[i][4] : 6 == i)
        {
          // LEFT or RIGHT is pressed until selectedIndex reaches slot i.
          for (int at; i != (at = (Integer) Category0Play.get(reel, "selectedIndex"));)
            Phone.press(i < at ? Phone.LEFT : Phone.RIGHT);
          Phone.press(Phone.FIRE);
        }
      play.answered(n + 1);
    }
    play.finish(4, 7, 750, 2500);
  }

  @Test
  public void aRoundHasTheLevelsEquationsOfAtMostTwoDigitsWithSomeResultsOffByTwo() throws Exception
  {
    Method load = ReelScene.class.getDeclaredMethod("loadSlots", int.class);
    load.setAccessible(true);
    ReelScene reel = new ReelScene();
    for (int i = 0; i < 3500; i++)
    {
      int[] row = LevelData.reelLevels[i % 7];
      load.invoke(reel, i % 7);
      int[][] slots = (int[][]) Category0Play.get(reel, "slots");
      assertEquals(row[2], slots.length);
      int wrong = 0;
      for (int[] s : slots)
      {
        int a = s[0], b = s[2];
        // operator glyphs 12 +, 11 -, 13 *, 14 /
        int exact = new int[] { a - b, a + b, a * b, a / Math.max(1, b) }[s[1] - 11];
        assertTrue(14 != s[1] || 0 < b && 0 == a % b);
        // A true equation shows the exact result, and a false one is off by exactly 2, such as 7 +
        // 5 shown as 10 or 14.
        assertEquals(1 == s[4] ? 0 : 2, Math.abs(s[3] - exact));
        assertTrue(0 <= Math.min(a, Math.min(b, s[3])) && Math.max(a, Math.max(b, s[3])) <= 99);
        assertTrue(s[6] < row[6]);
        wrong += 1 - s[4];
      }
      // The number of false equations stays between row[3] and row[4], and target counts the true
      // ones.
      assertTrue(row[3] <= wrong && wrong <= row[4]);
      assertEquals(slots.length - wrong, reel.target);
    }
  }
}
