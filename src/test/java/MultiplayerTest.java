import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * One phone for two: the menus to the hard arithmetic quiz, player 1 answers every problem wrong,
 * player 2 the same problems right, and the result screen gives the round to player 2.
 */
public class MultiplayerTest
{
  interface Condition
  {
    boolean holds() throws Exception;
  }

  @Test(timeout = 300000)
  public void onePhoneMatchGoesToTheBetterPlayer() throws Exception
  {
    Phone.freshProfile();
    toMultiplayer(0);
    Phone.waitState(8001);
    Phone.press(Phone.FIRE);
    pickHardQuiz();

    Phone.waitState(8009);
    ArithmeticQuiz first = (ArithmeticQuiz) Phone.scene();
    String roundOne = roundOne(first);
    playQuiz(first, false, null);
    Phone.waitState(8010);
    Phone.press(Phone.FIRE);

    Phone.waitState(8009);
    ArithmeticQuiz second = (ArithmeticQuiz) Phone.scene();
    assertEquals("player 2 gets the same first problems", roundOne, roundOne(second));
    playQuiz(second, true, null);
    waitResult();

    int[] scores = { first.computeScore(), second.computeScore() };
    assertTrue(scores[0] < scores[1]);
    assertArrayEquals(scores, (int[]) get(Phone.game(), "roundScores"));
    assertArrayEquals(new int[] { 0, 1 }, (int[]) get(Phone.game(), "roundWins"));
    Phone.press(Phone.FIRE);
    Phone.waitState(8000);
  }

  /**
   * Bluetooth, on BlueCove's emulated stack in this JVM, with a BluetoothManager on another device as
   * the other phone: Back while the client waits for the host's game (8017), and Back while the
   * host waits for the other result (8019), each return to the Bluetooth menu, and the game goes on.
   */
  @Test(timeout = 300000)
  public void backWhileLinkedReturnsToTheBluetoothMenu() throws Exception
  {
    System.setProperty("bluecove.stack", "emulator");
    EmulatorTestsHelper.startInProcessServer();
    final BluetoothManager other = new BluetoothManager();
    try
    {
      // The other phone hosts first; the game's threads have no stack bound and get its device
      // until the phone's own device is made theirs.
      BluetoothFramingTest.onNewDevice("the other phone hosts", () -> {
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        return other.startServer();
      });
      BluetoothFramingTest.onNewDevice("the phone's device", () -> {
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        return true;
      });
      // The class's other test may have started the game already.
      if (null == GameCanvas.getDisplay())
        Phone.freshProfile();
      else
        Category0Play.restart();
      toMultiplayer(1);
      Phone.waitState(8002);
      Phone.choose(1);
      Phone.waitState(8015, 60000);
      Phone.press(Phone.FIRE);
      Phone.waitState(8017);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitState(8002);
      // Its menu is set up once the link is closed.
      Phone.sleep(1000);

      // The phone hosts, the other joins, and the phone plays its round alone.
      other.disconnect();
      Phone.choose(0);
      Phone.waitState(8012);
      BluetoothFramingTest.onNewDevice("the other phone joins", () -> {
        assertTrue(other.startClient());
        await("the device list", 30000, () -> null != other.deviceNames);
        return other.connectToDevice(0);
      });
      Phone.waitState(8016);
      Phone.press(Phone.FIRE);
      pickHardQuiz();
      Phone.waitState(8009);
      playQuiz((ArithmeticQuiz) Phone.scene(), false, null);
      Phone.waitState(8019, 60000);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitState(8002);
      Phone.sleep(1000);
      Phone.choose(1);
      Phone.waitState(8013);
    }
    finally
    {
      other.disconnect();
      EmulatorTestsHelper.stopInProcessServer();
    }
  }

  /** From the main menu to the two-player menu, and on to its row (0 one phone, 1 Bluetooth). */
  static void toMultiplayer(int row)
  {
    Phone.chooseState(LevelTables.mainMenu, 19);
    Phone.waitState(19);
    Phone.chooseState(null != GameScreen.communityUrl ? LevelTables.playMenu : LevelTables.playMenuNoWeeklyCup, 8000);
    Phone.waitState(8000);
    Phone.choose(row);
  }

  /** Waits for the result screen and its tally: the state is set before the screen's setup counts the win. */
  static void waitResult() throws Exception
  {
    Phone.waitState(8011, 60000);
    await("the win tally", 5000, () -> {
      int[] wins = (int[]) get(Phone.game(), "roundWins");
      return 0 != wins[0] + wins[1];
    });
  }

  /** From the category menu (8018) to the hard arithmetic quiz; its countdown starts. */
  static void pickHardQuiz()
  {
    Phone.waitState(8018);
    Phone.choose(0);
    Phone.waitState(8004);
    Phone.choose(1);
  }

  /** The quiz's first two problems, built with the scene (later ones follow the player's level). */
  static String roundOne(final ArithmeticQuiz quiz) throws Exception
  {
    await("the first problem", 20000, () -> 1 == quiz.state);
    StringBuffer problems = new StringBuffer();
    for (int n = 0; n < 2; n++)
    {
      int[] problem = (int[]) ((Vector) get(quiz, "history")).elementAt(n);
      problems.append(problem[0]).append(' ').append(problem[1]).append(' ').append(problem[2]).append(' ').append(problem[5]).append(';');
    }
    return problems.toString();
  }

  /** Answers every problem of the quiz right or wrong; before the last one, waits until the condition holds (if any). */
  static void playQuiz(final ArithmeticQuiz quiz, boolean right, Condition beforeLast) throws Exception
  {
    for (int n = 0; n < quiz.steps; n++)
    {
      final int k = n;
      if (null != beforeLast && quiz.steps - 1 == n)
        await("the opponent's live score", 60000, beforeLast);
      await("problem " + n, 20000, () -> 1 == quiz.state && k == quiz.progress);
      int[] problem = (int[]) ((Vector) get(quiz, "history")).elementAt(n);
      // hide 0 asks for the result, 1 for a, 2 for b; a wrong 9 waits for a second digit
      int answer = problem[new int[] { 3, 0, 2 }[problem[5]]];
      Phone.type(right ? String.valueOf(answer) : 9 == answer || 99 == answer ? "88" : "99");
    }
  }

  static void await(String what, long millis, Condition c) throws Exception
  {
    long end = System.currentTimeMillis() + millis;
    while (!c.holds())
    {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  static Object get(Object target, String name) throws Exception
  {
    for (Class type = target.getClass();; type = type.getSuperclass())
      try
      {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
      }
      catch (NoSuchFieldException e)
      {
        if (Object.class == type.getSuperclass())
          throw e;
      }
  }
}
