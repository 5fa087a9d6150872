import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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

  /** With enough figures off both edges, a spawn sends them down from above or up from below. */
  @Test
  public void spawnsSendFiguresBothWays() throws Exception
  {
    GameLevel level = new GameLevel();
    level.screenHeight = 208;
    Field delay = GameLevel.class.getDeclaredField("spawnDelay"), list = GameLevel.class.getDeclaredField("entities");
    delay.setAccessible(true);
    list.setAccessible(true);
    delay.setInt(level, 20);
    Method spawn = GameLevel.class.getDeclaredMethod("spawnEntities");
    spawn.setAccessible(true);
    boolean down = false, up = false;
    for (int seed = 0; seed < 20; seed++)
    {
      // The player, two figures above the screen and two below it.
      Vector entities = new Vector();
      for (int i = 0; i < 5; i++)
        entities.addElement(new int[] { LayoutTables.entityPositions[i][0], 0 == i ? 120 : i < 3 ? -100 : 400, 0, i });
      list.set(level, entities);
      level.setRandomSeed(seed);
      spawn.invoke(level);
      for (int i = 1; i < 5; i++)
      {
        down |= 0 < ((int[]) entities.elementAt(i))[2];
        up |= ((int[]) entities.elementAt(i))[2] < 0;
      }
    }
    assertTrue(down && up);
  }
}
