import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScoreTest
{
  /** Every answer right at the fastest time scores the full 1000, also past the top level. */
  @Test
  public void aPerfectFastGameScoresTheFullThousand()
  {
    GameScreenBase scene = new ArithmeticQuiz();
    scene.setLimits(3, 8);
    scene.setTimeLimits(10, 100);
    scene.resetTimer();
    for (int i = 0; i < 8; i++)
      scene.advance(true);
    scene.markEnd();
    assertEquals(1000, scene.computeScore());
  }
}
