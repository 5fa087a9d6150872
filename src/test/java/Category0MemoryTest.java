/*
 * Plays MemoryGameScreen through the menus and the key pad for eight rounds, choosing tiles whose
 * values add up to each round's target in right rounds. It then hands the score checks to
 * Category0Play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MemoryGameScreen (id 40 of free training, category 0) played to its saved score.
 */
public class Category0MemoryTest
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
  public void memoryGamePicksTilesThatAddUpToTheTarget() throws Exception
  {
    // the description's right soft key shows the help, whose OK starts the countdown
    Phone.chooseState(LevelTables.mainMenu, 19);
    Phone.waitState(19);
    Phone.chooseState(LevelTables.playMenu, 5009);
    Phone.waitState(5009);
    Phone.press(Phone.FIRE);
    Phone.waitState(5000);
    Phone.choose(0);
    Phone.waitState(5005);
    Phone.choose(3);
    Phone.waitState(5001);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(5013);
    Phone.press(Phone.FIRE);
    Phone.waitState(5003);
    MemoryGameScreen memory = (MemoryGameScreen) Phone.scene();
    Category0Play play = new Category0Play(memory, 8);
    for (int n = 0; n < 8; n++)
    {
      final int k = n;
      Category0Play.waitFor(() -> 1 == memory.state && k == memory.progress);
      int[] values = (int[]) Category0Play.get(memory, "tileValues");
      int picks = ((int[]) Category0Play.get(memory, "chosen")).length;
      // Tile index i sits at column i % columns and row i / columns of the grid.
      int columns = LevelData.columnsPerLevel[memory.levelIndex];
      int[] chosen = new int[picks];
      // In the wrong round the first tiles are chosen, or the last ones when the target equals 1 +
      // 2 + … + picks.
      if (play.right(n))
        assertTrue(pick(values, memory.target, values.length, chosen, picks));
      else
        for (int i = 0; i < picks; i++)
          chosen[i] = picks * (picks + 1) / 2 == memory.target ? values.length - 1 - i : i;
      for (int i = 0; i < picks; i++)
      {
        // The cursor is read again after every press, so it moves one step at a time to the tile's
        // column, then to its row.
        for (int x; chosen[i] % columns != (x = (Integer) Category0Play.get(memory, "cursorX"));)
          Phone.press(chosen[i] % columns < x ? Phone.LEFT : Phone.RIGHT);
        for (int y; chosen[i] / columns != (y = (Integer) Category0Play.get(memory, "cursorY"));)
          Phone.press(chosen[i] / columns < y ? Phone.UP : Phone.DOWN);
        Phone.press(Phone.FIRE);
      }
      play.answered(n + 1);
    }
    // Row 3 of the best-score list, eight steps, and time bounds of 580 to 2400 tenths of a
    // second.
    play.finish(3, 8, 580, 2400);
  }

  /** Finds count tiles among the first n whose values add up to sum, as indexes into at. */
  private static boolean pick(int[] values, int sum, int n, int[] at, int count)
  {
    // Recursion ends when no picks are left, and succeeds only if the sum is used up.
    if (0 == count)
      return 0 == sum;
    // Tiles are tried from the highest index down, each deeper pick coming from lower indexes, so
    // at fills in ascending order; i stops at count - 1 so enough tiles remain below. For values
    // {2, 5, 3}, sum 8 and count 2: index 2 (value 3) leaves 5, which is found at index 1, giving
    // at = {1, 2}.
    for (int i = n - 1; i >= count - 1; i--)
      if (values[i] <= sum && pick(values, sum - values[i], i, at, count - 1))
      {
        at[count - 1] = i;
        return true;
      }
    return false;
  }
}
