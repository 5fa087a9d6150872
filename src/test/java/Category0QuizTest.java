/*
 * Checks ArithmeticQuiz from free training category 0, driven by keys and soft keys through the
 * Phone and Category0Play helpers. A fresh profile is made once for the class, and each test
 * starts from the main menu. playQuiz reads each problem from the quiz's own history list and
 * types the right answer, or one more than it. The other tests cover pausing and quitting, the
 * wait for a second digit, and 20000 problems made by createProblem.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ArithmeticQuiz (ids 37 and 38 of free training, category 0) played to its saved score, and the
 * pause menu and hiding the MIDlet during a game.
 */
public class Category0QuizTest
{
  @BeforeClass
  public static void profile()
  {
    Phone.freshProfile();
  }

  @Before
  public void mainMenu() throws Exception
  {
    Category0Play.mainMenu();
  }

  @Test
  public void arithmeticQuizEasyPlaysFortyProblems() throws Exception
  {
    playQuiz(0, 40, 400, 2600);
  }

  @Test
  public void arithmeticQuizHardPlaysTwentyProblemsAndMayAskForAnOperand() throws Exception
  {
    playQuiz(1, 20, 340, 2000);
  }

  private static void playQuiz(int row, int steps, int min, int max) throws Exception
  {
    ArithmeticQuiz quiz = (ArithmeticQuiz) Phone.freeTraining(0, row);
    // The list row sets the difficulty: row 0 opens easy and row 1 opens hard.
    assertEquals(row, quiz.difficulty);
    assertEquals(1, Phone.game().currentTrack);
    Category0Play play = new Category0Play(quiz, 10);
    for (int n = 0; n < steps; n++)
    {
      final int k = n;
      // Waiting for progress n as well as state 1 makes history entry n the problem now on screen.
      Category0Play.waitFor(() -> 1 == quiz.state && k == quiz.progress);
      int[] problem = (int[]) ((Vector) Category0Play.get(quiz, "history")).elementAt(n);
      // hide 0 asks for the result, 1 for a, 2 for b
      int answer = problem[new int[] { 3, 0, 2 }[problem[5]]];
      // One more than the answer is never equal to it, so that problem is always counted wrong.
      Phone.type(String.valueOf(play.right(n) ? answer : answer + 1));
      play.answered(n + 1);
    }
    play.finish(row, steps, min, max);
    // Once the quiz is finished, its history list is set to null.
    assertNull(Category0Play.get(quiz, "history"));
  }

  @Test
  public void theRightSoftKeyAndHidingPauseTheClockAndQuitLeavesWithoutAScore() throws Exception
  {
    // Best value 0 is kept so the end of the test can show that quitting saved no score.
    int best = Phone.game().getCurrentProfile().bestValues[0];
    ArithmeticQuiz quiz = (ArithmeticQuiz) Phone.freeTraining(0, 0);
    Category0Play.waitFor(() -> 1 == quiz.state);
    // paused from the right soft key, the clock leaves out the pause; Continue goes on
    long start = (Long) Category0Play.get(quiz, "startTime");
    Phone.press(Phone.RIGHT_SOFT);
    assertTrue(quiz.paused);
    Phone.sleep(1000);
    Phone.choose(0);
    assertTrue(!quiz.paused);
    // Continue moves startTime forward by at least the 1000 ms spent paused, so the clock leaves
    // out the pause.
    assertTrue((Long) Category0Play.get(quiz, "startTime") >= start + 1000);
    // hiding pauses; back continues; Quit leaves for the list and saves nothing
    Phone.canvas().hideNotify();
    assertTrue(quiz.paused);
    Phone.press(Phone.RIGHT_SOFT);
    assertTrue(!quiz.paused);
    // The first press resumes the quiz and this one pauses it again, so that choice 1 (Quit) can
    // be made from the menu.
    Phone.press(Phone.RIGHT_SOFT);
    Phone.choose(1);
    Phone.waitState(5005);
    assertNull(Phone.scene());
    assertNull(quiz.sprites);
    assertEquals(best, Phone.game().getCurrentProfile().bestValues[0]);
    // Each right soft key press must lead to the next state in turn: 5000, then 19, then 8.
    for (int state : new int[] { 5000, 19, 8 })
    {
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitState(state);
    }
  }

  @Test
  public void aDigitInTheUpdateWhereTheSecondDigitWaitEndsLeavesTheProblemCountedOnceAsWrong() throws Exception
  {
    ArithmeticQuiz quiz = new ArithmeticQuiz();
    // Built outside the menus on a 176 by 208 screen, the quiz already holds its first problem in
    // history.
    quiz.initialize(Phone.game(), null, null, null, 176, 208);
    int[] problem = (int[]) ((Vector) Category0Play.get(quiz, "history")).elementAt(0);
    // A first digit that is not the answer waits for a second; no menu reads the keys 1 and 3.
    int first = 1 == problem[3] ? 3 : 1;
    Phone.canvas().keyPressed('0' + first);
    quiz.tick();
    assertEquals(2, quiz.state);
    for (int i = 0; i < 16; i++)
      quiz.tick();
    assertEquals(2, quiz.state);
    Phone.canvas().keyPressed('3');
    quiz.tick();
    // After the tick where the second-digit wait ends, the quiz is in state 4 with progress 1, and
    // problem[4] holds only the first digit. For an answer of 1, the test types 3 then 3, and 3 is
    // kept rather than 33, so the '3' counts neither as a second digit nor as a second problem.
    assertEquals(4, quiz.state);
    assertEquals(1, quiz.progress);
    assertEquals(first, problem[4]);
  }

  @Test
  public void problemsAreExactWithAnswersOfAtMostTwoDigitsAndOnlyHardHighLevelsHideAnOperand() throws Exception
  {
    Method create = ArithmeticQuiz.class.getDeclaredMethod("createProblem", int.class);
    create.setAccessible(true);
    ArithmeticQuiz quiz = new ArithmeticQuiz();
    for (int i = 0; i < 20000; i++)
    {
      int level = i % 10;
      quiz.difficulty = i / 10 % 2;
      // Levels cycle from 0 to 9, and the difficulty switches every ten problems.
      int[] p = (int[]) create.invoke(quiz, level);
      int a = p[0], b = p[2];
      assertTrue(0 < LevelData.quizOperatorWeights[level][p[1]]);
      // Index p[1] picks the operator: 0 is +, 1 is -, 2 is *, 3 is /. Math.max keeps the unused
      // division entry from dividing by zero when b is 0.
      assertEquals(new int[] { a + b, a - b, a * b, a / Math.max(1, b) }[p[1]], p[3]);
      assertTrue(3 != p[1] || 0 < b && 0 == a % b);
      assertTrue(0 <= Math.min(a, Math.min(b, p[3])) && Math.max(a, Math.max(b, p[3])) <= 99);
      // p[5] hides an operand only on hard difficulty at levels 8 and 9.
      assertTrue(0 == p[5] || 1 == quiz.difficulty && 8 <= level);
    }
  }
}
