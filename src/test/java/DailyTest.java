import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

/** The daily test (6000..6010): four rounds, the result saved, the same day refused. */
public class DailyTest
{
  /** Keys that answer something in every game (digits 2/4/6/8 and 5 also move and confirm), in a random order. */
  private static final int[] KEYS = { Phone.FIRE, Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.UP, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };

  private static final int[][][] CATEGORIES = { LevelTables.trainingCalculationGames, LevelTables.trainingLogicGames, LevelTables.trainingPerceptionGames, LevelTables.trainingConcentrationGames };

  private static final String[] SCENES = { "ArithmeticQuiz", "ArithmeticQuiz", "LockPuzzleScene", "MemoryGameScreen", "ReelScene", "MazeScreen", "BlockStackScene",
    "RoutePuzzleScene", "PairScreen", "RotatePuzzleScene", "GameLevel", "BattleScreen", "PairMatchScreen", "PuzzleScreen", "LevelScreen", "WheelScene", "CupGameScreen",
    "PuzzleScreen2", "MemoryMatchScene", "SequenceScreen" };

  /** Plays the running game of a state with any keys until it ends; returns the game's score. */
  static int playRound(int state, String sceneName) throws Exception
  {
    Phone.waitState(state, 30000);
    GameScreenBase scene = Phone.scene();
    assertEquals(sceneName, scene.getClass().getName());
    long end = System.currentTimeMillis() + 240000;
    Random random = new Random(1);
    while (state == Phone.game().currentState)
    {
      assertTrue(sceneName + " did not end", System.currentTimeMillis() < end);
      int key = KEYS[random.nextInt(KEYS.length)];
      Phone.canvas().keyPressed(key);
      Phone.sleep(120);
      Phone.canvas().keyReleased(key);
    }
    return scene.computeScore();
  }

  /** The scene a category's variant row builds. */
  static String sceneOf(int category, int row)
  {
    return SCENES[CATEGORIES[category][row][0] - 37];
  }

  static Object get(Class type, Object owner, String name) throws Exception
  {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  /** Starts the game again on the same store and confirms the sound prompt (one profile: main menu). */
  static SpriteLoader restart() throws Exception
  {
    SpriteLoader game = Phone.restart();
    Phone.waitState(5);
    Phone.press(Phone.FIRE);
    Phone.waitState(8);
    return game;
  }

  static void openDailyMenu()
  {
    Phone.chooseState(LevelTables.mainMenu, 19);
    Phone.waitState(19);
    Phone.chooseState(LevelTables.playMenu, 6000);
    Phone.waitState(6000);
  }

  @Test
  public void fourDailyRoundsAddTheirTotalToTheSavedResultsAndTheSameDayIsRefused() throws Exception
  {
    SpriteLoader game = Phone.freshProfile();
    openDailyMenu();
    Phone.chooseState(LevelTables.dailyMenu, 6007);
    Phone.waitState(6007);
    Phone.press(Phone.FIRE);
    int total = 0;
    for (int round = 0; round < 4; round++)
    {
      Phone.waitState(6009);
      String scene = sceneOf(round, game.pickDailyIndex(round));
      Phone.press(Phone.FIRE);
      total += playRound(6005, scene);
    }
    Phone.waitState(6002);
    assertEquals(total, ((Integer) get(SpriteLoader.class, game, "score")).intValue());
    assertEquals(1, game.getCurrentProfile().recentCount);
    assertEquals(total, game.getCurrentProfile().lastRecent());
    Phone.press(Phone.FIRE);
    Phone.waitState(6001);
    Phone.press(Phone.FIRE);
    Phone.waitState(6006);
    Phone.press(Phone.FIRE);
    Phone.waitState(19);

    game = restart();
    assertEquals(1, game.getCurrentProfile().recentCount);
    assertEquals(total, game.getCurrentProfile().lastRecent());
    openDailyMenu();
    Phone.choose(0);
    Phone.waitState(6008);
  }
}
