import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class Category2BattleScreenTest
{
  /** Items slide into the box; the marked ones stay in it, and the player types how many. */
  @Test
  public void theMarkedItemsAreTheOnesToCount() throws Exception
  {
    Category2Play.play(1, BattleScreen.class, 19, 1, 12, 1080, 2000, new Category2Play.Player()
    {
      public void answer(GameScreenBase scene, boolean right) throws Exception
      {
        Vector items = (Vector) Category2Play.get(scene, "items");
        int marked = 0;
        for (int i = 0; i < items.size(); i++)
          if (100 <= ((int[]) items.elementAt(i))[2])
            marked++;
        assertEquals(scene.target, marked);
        Category2Play.digit(right ? scene.target : scene.target + 1);
      }
    });
  }
}
