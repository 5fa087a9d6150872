/*
 * Checks that bitsAt reads a week's byte in two-bit rounds from the top bits down, and that
 * valueFor agrees with the current week.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WeekTableTest
{
  @Test
  public void splitsAWeeksByteIntoFourTwoBitValues()
  {
    // Week 2 holds 0xe5 = 11 10 01 01.
    assertEquals(3, WeekTable.bitsAt(2, 0));
    assertEquals(2, WeekTable.bitsAt(2, 1));
    assertEquals(1, WeekTable.bitsAt(2, 2));
    assertEquals(1, WeekTable.bitsAt(2, 3));
    int week = WeekTable.currentWeek();
    for (int round = 0; round < 4; round++)
      assertEquals(WeekTable.bitsAt(week, round), WeekTable.valueFor(round));
  }
}
