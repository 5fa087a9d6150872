import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Shared by the Category0*Test classes (free training, category 0, one JVM a game): a game is
 * reached through the menus, played by key presses (one round wrong, the others right) and its
 * score and best score are checked as shown and saved.
 */
final class Category0Play
{
  static int vibrations;

  /** Before each test: the main menu, and the phone's vibrations counted. */
  static void mainMenu() throws Exception
  {
    if (8 != Phone.game().currentState)
      restart();
    final Device device = DeviceFactory.getDevice();
    if (Proxy.isProxyClass(device.getClass()))
      return;
    DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class }, (p, m, a) -> {
      if ("vibrate".equals(m.getName()))
        vibrations++;
      return m.invoke(device, a);
    }));
  }

  final GameScreenBase scene;
  final int maxIndex;
  int wrong = 1, level, weighted, vibrated = vibrations;
  /** Weighted hits are scaled by the scored base over the weight of all answers. */
  double ratio = Double.NaN;

  Category0Play(GameScreenBase scene, int maxIndex)
  {
    this.scene = scene;
    this.maxIndex = maxIndex;
  }

  boolean right(int n)
  {
    return wrong != n;
  }

  /** Waits for the answer to count, then checks the level it leaves and the vibration. */
  void answered(int progress)
  {
    waitFor(() -> progress <= scene.progress);
    boolean right = right(progress - 1);
    level = right ? Math.min(maxIndex - 1, level + 1) : Math.max(0, level - 1);
    weighted += right ? level : 0;
    assertEquals(level, scene.levelIndex);
    assertEquals(vibrated + (right ? 0 : 1), vibrations);
    vibrated = vibrations;
  }

  /** The result screen, the medal text, the list's best score and the saved best. */
  void finish(int row, int steps, int min, int max) throws Exception
  {
    Phone.waitState(5004);
    waitFor(() -> null == scene());
    SpriteLoader game = Phone.game();
    int score = (Integer) get(game, "score");
    long millis = (Long) get(game, "elapsedTime");
    int best = 0;
    for (int i = 0, index = 0; i < steps; i++)
      best += index = Math.min(maxIndex - 1, index + 1);
    double time = (Math.max(min, Math.min(max, millis / 100)) - max) / (double) (min - max);
    if (Double.isNaN(ratio))
      ratio = (steps - 1) / (double) steps;
    assertEquals(1000 * weighted * ratio / best * time * time, score, 2);
    assertNull(scene.sprites);
    Phone.press(Phone.FIRE);
    if (300 <= score)
    {
      Phone.waitState(5014);
      String medal = GameScreen.getText(800 <= score ? 524344 : 500 <= score ? 524345 : 524346);
      // the state is set before its text
      waitFor(() -> {
        String[] lines = (String[]) get(game, "lines");
        return null != lines && medal.startsWith(lines[0]);
      });
      Phone.press(Phone.FIRE);
    }
    Phone.waitState(5005);
    SpriteLoader list = game;
    waitFor(() -> score == ((int[]) get(list, "itemValues"))[row]);
    assertEquals(score, restart().getCurrentProfile().bestValues[row]);
  }

  /** Starts the MIDlet again on the same store and answers the sound prompt. */
  static SpriteLoader restart() throws Exception
  {
    SpriteLoader game = Phone.restart();
    Phone.waitState(5);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitState(8);
    return game;
  }

  static GameScreenBase scene()
  {
    try
    {
      return Phone.scene();
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  static void waitFor(BooleanSupplier condition)
  {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean())
    {
      assertTrue("timed out in state " + Phone.game().currentState, System.currentTimeMillis() < end);
      Phone.sleep(10);
    }
  }

  /** A field of the object's class or one of its bases, private or not. */
  static Object get(Object object, String name)
  {
    for (Class type = object.getClass();; type = type.getSuperclass())
      try
      {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
      }
      catch (Exception e)
      {
        if (Object.class == type.getSuperclass())
          throw new RuntimeException(e);
      }
  }
}
