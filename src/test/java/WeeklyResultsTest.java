/*
 * Stores three result messages, restarts and checks the received results list by name, date,
 * trophy and medal.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The received results (7002): the stored "trophy|key|date" messages, newest first. */
public class WeeklyResultsTest
{
  @Test
  public void theReceivedResultsListShowsTheStoredResultsNewestFirstWithTheirMedals() throws Exception
  {
    SpriteLoader game = Phone.freshProfile();
    String key = GameScreen.buildSessionKey();
    game.recentScores.addElement("1|" + key + "|01.12.2026");
    game.recentScores.addElement("3|" + key + "|08.12.2026");
    game.recentScores.addElement("0|0000000000000000aaaaaaaabbbbbbbb|15.12.2026");
    // Saved before the restart so the messages come back from the record store.
    game.saveProgress();
    game = DailyTest.restart();
    WeeklyTest.openWeeklyMenu();
    Phone.chooseState(LevelTables.weeklyMenu, 7002);
    Phone.waitState(7002);
    String[][] rows = (String[][]) DailyTest.get(GameScreen.class, game, "rowItems");
    int[] trophies = (int[]) DailyTest.get(GameScreen.class, game, "itemValues");
    // Only the third message's key differs from buildSessionKey's, so its row shows no name.
    String[] names = { "", "ANNA", "ANNA" };
    // Rows come in reverse order of adding: the last added is first.
    String[] dates = { "15.12.2026", "08.12.2026", "01.12.2026" };
    int[] values = { 0, 3, 1 };
    assertEquals(3, rows.length);
    for (int row = 0; row < 3; row++)
    {
      assertEquals(names[row], rows[row][0]);
      assertEquals(dates[row], rows[row][1]);
      assertEquals(values[row], trophies[row]);
      // The medal is the trophy's, at most the third (gold).
      assertEquals(Math.min(2, values[row]), game.medalSprites[row].animation);
    }
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(7000);
  }
}
