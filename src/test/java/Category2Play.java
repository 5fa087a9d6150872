import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

/**
 * Free training, category 2, as a player goes through it: from a fresh profile to the game of a
 * row of the list, every round answered (the second one wrongly, the others rightly), the result
 * and the best score that the profile keeps.
 */
final class Category2Play
{
  /** Answers the round that waits for keys, rightly or not; may check the round's rules first. */
  interface Player
  {
    void answer(GameScreenBase scene, boolean right) throws Exception;
  }

  /**
   * Plays the game of a row to its end: each answer moves the level, the game ends after its
   * rounds, its bank is gone with the scene, and the result holds the score of its time window
   * (in tenths of a second), saved as the best score.
   */
  static void play(int row, Class type, int bank, int answerState, int rounds, int minTenths, int maxTenths, Player player)
    throws Exception
  {
    Phone.freshProfile();
    GameScreenBase scene = Phone.freeTraining(2, row);
    assertEquals(type, scene.getClass());
    assertEquals("the category's music", 2, Phone.game().currentTrack);
    assertTrue(Sprite.cache.containsKey(new Integer(bank)));
    int answers = 0;
    int weighted = 0;
    while (waitFor(scene, answerState))
    {
      boolean right = 1 != answers;
      int level = scene.levelIndex;
      player.answer(scene, right);
      answers++;
      assertTrue("round " + answers + " took no answer", waitFor(scene, right ? 3 : 4));
      waitFor(scene, -1);
      int expected = right ? Math.min(scene.maxIndex - 1, level + 1) : Math.max(0, level - 1);
      assertEquals("level after round " + answers, expected, scene.levelIndex);
      if (right)
        weighted += expected;
    }
    Phone.waitState(5004);
    assertEquals(rounds, answers);
    for (long end = System.currentTimeMillis() + 5000; null != Phone.scene() && System.currentTimeMillis() < end;)
      Phone.sleep(20);
    assertNull(Phone.scene());
    assertFalse(Sprite.cache.containsKey(new Integer(bank)));

    // 1000 * weighted hits / best weight, times hits / answers (one was wrong), times the squared
    // share of the time window left.
    long elapsed = ((Long) get(Phone.game(), "elapsedTime")).longValue();
    double tenths = Math.max(minTenths, Math.min(maxTenths, elapsed / 100));
    int best = 0;
    for (int i = 1; i <= rounds; i++)
      best += Math.min(scene.maxIndex - 1, i);
    double share = (tenths - maxTenths) / (minTenths - maxTenths);
    int score = ((Integer) get(Phone.game(), "score")).intValue();
    assertEquals(1000.0 * weighted / best * (rounds - 1) / rounds * share * share, score, 3);
    assertEquals(score, Phone.game().getCurrentProfile().bestValues[2 * 5 + row]);

    Phone.press(Phone.FIRE);
    if (300 <= score)
    {
      Phone.waitState(5014);
      Phone.press(Phone.FIRE);
    }
    Phone.waitState(5007);
  }

  /**
   * Waits until the scene is in the state (-1: out of the result states 3 and 4); false when the
   * game has ended first.
   */
  private static boolean waitFor(GameScreenBase scene, int state)
  {
    long end = System.currentTimeMillis() + 60000;
    while (-1 == state ? (3 == scene.state || 4 == scene.state) : state != scene.state)
    {
      if (5003 != Phone.game().currentState || 5 == scene.state)
        return false;
      assertTrue("waiting for scene state " + state + ", at " + scene.state, System.currentTimeMillis() < end);
      Phone.sleep(20);
    }
    return true;
  }

  /** Presses the digit key of a number (0 to 9). */
  static void digit(int n)
  {
    Phone.press((char) ('0' + n % 10));
  }

  /** Moves a grid cursor (the scene's cursorX, cursorY) to a cell and presses fire. */
  static void pick(GameScreenBase scene, int x, int y) throws Exception
  {
    for (int i = 0; i < 20 && x != ((Integer) get(scene, "cursorX")).intValue(); i++)
      Phone.press(x < ((Integer) get(scene, "cursorX")).intValue() ? Phone.LEFT : Phone.RIGHT);
    for (int i = 0; i < 20 && y != ((Integer) get(scene, "cursorY")).intValue(); i++)
      Phone.press(y < ((Integer) get(scene, "cursorY")).intValue() ? Phone.UP : Phone.DOWN);
    Phone.press(Phone.FIRE);
  }

  static Object get(Object owner, String name) throws Exception
  {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }
}
