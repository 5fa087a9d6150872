/*
 * Plays LevelScreen, row 4 of free training category 2, for 15 rounds through Category2Play. The
 * player checks that the target ball is the only highest one, then types its number or the next
 * number.
 */
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class Category2LevelScreenTest
{
  /** Numbered balls bounce; one jumps to another height, and the player presses its number. */
  @Test
  public void theTargetBallJumpsToItsOwnHeight() throws Exception
  {
    Category2Play.play(4, LevelScreen.class, 32, 1, 15, 600, 1800, new Category2Play.Player()
    {
      public void answer(GameScreenBase scene, boolean right) throws Exception
      {
        Vector balls = (Vector) Category2Play.get(scene, "itemData");
        // Balls are numbered from 1, so ball target sits at index target - 1.
        int height = ((int[]) balls.elementAt(scene.target - 1))[4];
        for (int i = 0; i < balls.size(); i++)
          if (i != scene.target - 1)
            assertTrue(((int[]) balls.elementAt(i))[4] < height);
        // digit keeps n % 10, so for a target of 9 the wrong answer types 0.
        Category2Play.digit(right ? scene.target : scene.target + 1);
      }
    });
  }
}
