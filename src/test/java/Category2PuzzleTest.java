import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class Category2PuzzleTest
{
  /** One card is shown, then six; the player moves to the one that looks the same. */
  @Test
  public void onlyTheCardShownFirstLooksLikeIt() throws Exception
  {
    Category2Play.play(3, PuzzleScreen.class, 33, 1, 16, 825, 2200, new Category2Play.Player()
    {
      public void answer(GameScreenBase scene, boolean right) throws Exception
      {
        for (int i = 0; i < 6; i++)
          if (i != scene.target)
            assertFalse("card " + i + " looks like the target", Arrays.equals(look(scene, i), look(scene, scene.target)));
        int card = right ? scene.target : (scene.target + 1) % 6;
        Category2Play.pick(scene, card % 3, card / 3);
      }
    });
  }

  /** What tells a card apart: its symbols in the symbol layout, else its colour order. */
  private static int[] look(GameScreenBase scene, int card) throws Exception
  {
    if (1 == LevelData.layoutModes[scene.levelIndex][0])
    {
      int[][] slots = ((int[][][]) Category2Play.get(scene, "cells"))[card];
      return new int[] { slots[1][2], slots[2][2], slots[3][2] };
    }
    return ((int[][]) Category2Play.get(scene, "order"))[card];
  }
}
