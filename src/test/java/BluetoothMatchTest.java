import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A Bluetooth match between two phones on this machine, on BlueCove's emulated stack: this JVM is
 * the host and runs the emulator's registry; a second JVM (this class's main) joins, and each
 * plays the hard arithmetic quiz as a player would, the host every answer wrong, the client every
 * answer right. Both must get the same seed and first problems, see the other's live score, and
 * show the same scores and the same winner.
 */
public class BluetoothMatchTest
{
  @Test(timeout = 400000)
  public void hostAndClientPlayTheSameRoundAndShowTheSameResult() throws Exception
  {
    int port;
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    System.setProperty("bluecove.stack", "emulator");
    System.setProperty("bluecove.emu.rmiRegistry", "true");
    System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(port));
    System.setProperty("java.rmi.server.hostname", "localhost");
    Phone.freshProfile();
    MultiplayerTest.toMultiplayer(1);
    Phone.waitState(8002);
    Phone.choose(0);
    Phone.waitState(8012);

    File log = new File(System.getProperty("phone.home"), "client.txt");
    Process client = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
      System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "-Dbluecove.stack=emulator",
      "-Dbluecove.emu.rmiRegistryHost=localhost", "-Dbluecove.emu.rmiRegistryPort=" + port, "-Djava.rmi.server.hostname=localhost",
      "BluetoothMatchTest").redirectErrorStream(true).redirectOutput(log).start();
    try
    {
      Phone.waitState(8016, 120000);
      Phone.press(Phone.FIRE);
      MultiplayerTest.pickHardQuiz();
      Phone.waitState(8009);
      final ArithmeticQuiz quiz = (ArithmeticQuiz) Phone.scene();
      String roundOne = roundOne(quiz);
      MultiplayerTest.playQuiz(quiz, false, () -> 0 < quiz.barValue);
      MultiplayerTest.waitResult();
      int[] scores = (int[]) MultiplayerTest.get(Phone.game(), "roundScores");
      assertEquals(quiz.computeScore(), scores[0]);
      assertTrue(scores[0] < scores[1]);
      assertEquals("[0, 1]", Arrays.toString((int[]) MultiplayerTest.get(Phone.game(), "roundWins")));

      // The client shows the same seed, first problems, scores and tally, and its own score.
      assertTrue("the client ended", client.waitFor(60, TimeUnit.SECONDS));
      List<String> lines = Files.readAllLines(log.toPath());
      String result = lines.stream().filter(l -> l.startsWith("RESULT ")).findFirst().orElse(null);
      assertEquals(String.join("\n", lines.subList(Math.max(0, lines.size() - 30), lines.size())), result(roundOne) + " " + scores[1], result);
    }
    finally
    {
      client.destroyForcibly();
    }
  }

  /** The seed and the first problems of this phone's quiz. */
  static String roundOne(ArithmeticQuiz quiz) throws Exception
  {
    return MultiplayerTest.get(Phone.game(), "randomSeed") + " " + MultiplayerTest.roundOne(quiz);
  }

  /** The result screen's scores and win tally, after the seed and first problems. */
  static String result(String roundOne) throws Exception
  {
    return "RESULT " + roundOne + " " + Arrays.toString((int[]) MultiplayerTest.get(Phone.game(), "roundScores")) + " "
      + Arrays.toString((int[]) MultiplayerTest.get(Phone.game(), "roundWins"));
  }

  /** The client phone: joins the first phone found, plays every answer right, prints its result. */
  public static void main(String[] args)
  {
    int status = 1;
    try
    {
      Phone.freshProfile();
      MultiplayerTest.toMultiplayer(1);
      Phone.waitState(8002);
      Phone.choose(1);
      Phone.waitState(8015, 60000);
      Phone.press(Phone.FIRE);
      Phone.waitState(8009, 60000);
      final ArithmeticQuiz quiz = (ArithmeticQuiz) Phone.scene();
      String roundOne = roundOne(quiz);
      MultiplayerTest.playQuiz(quiz, true, () -> 0 < quiz.barValue);
      MultiplayerTest.waitResult();
      System.out.println(result(roundOne) + " " + quiz.computeScore());
      status = 0;
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    System.exit(status);
  }
}
