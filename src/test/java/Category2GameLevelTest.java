import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.Test;

public class Category2GameLevelTest
{
  /** Figures ride up and down past the player; at the end the player types how many went up. */
  @Test
  public void figuresKeepToTheirOwnColumnsAndTheCountIsTyped() throws Exception
  {
    Category2Play.play(0, GameLevel.class, 31, 1, 5, 990, 1700, new Category2Play.Player()
    {
      public void answer(GameScreenBase scene, boolean right) throws Exception
      {
        // A figure sent back onto the screen takes a column that no other figure holds.
        Vector entities = (Vector) Category2Play.get(scene, "entities");
        for (int a = 0; a < entities.size(); a++)
          for (int b = a + 1; b < entities.size(); b++)
            assertFalse(((int[]) entities.elementAt(a))[0] == ((int[]) entities.elementAt(b))[0]);
        Category2Play.digit(right ? scene.target : scene.target + 1);
      }
    });
  }
}
