import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The statistics chart (6001) of the daily results. */
public class DailyChartTest
{
  @Test
  public void theChartDrawsTheLastThirtySavedResultsOnTheFourThousandScale() throws Exception
  {
    SpriteLoader game = Phone.freshProfile();
    // 31 results; the first drops out and the 30 kept go 0, 4000, 0, 4000, ... (the last value is
    // written above the last point).
    for (int i = 0; i < 31; i++)
      game.getCurrentProfile().addRecent(0 == i ? 1234 : (i + 1) % 2 * 4000);
    game.saveProgress();
    game = DailyTest.restart();
    assertEquals(30, game.getCurrentProfile().recentCount);
    assertEquals(0, game.getCurrentProfile().recentValues[0]);
    DailyTest.openDailyMenu();
    Phone.chooseState(LevelTables.dailyMenuDone, 6001);
    Phone.waitState(6001);
    Image screen = Image.createImage(game.screenWidth, game.screenHeight);
    game.paint(screen.getGraphics());
    // Result r sits at x = panel + 53 + 70000 / 31 * (r + 1) / 1000, from y0 (0) up to y0 - 84
    // (4000); the line runs one and two pixels below and right of the points.
    int[] x = new int[30];
    for (int r = 0; r < 30; r++)
      x[r] = game.getPanelPosB(0) + 53 + 70000 / 31 * (r + 1) / 1000;
    int y0 = game.getPanelPosB(1) + 114;
    for (int r = 0; r < 29; r++)
      for (int dy = 4; dy <= 80; dy += 38)
        assertTrue("line of results " + r + ".." + (r + 1) + " at " + dy, orange(screen, x[r], x[r + 1] + 3, y0 - dy));
    assertTrue("line above 4000", !orange(screen, x[0], x[27] + 3, y0 - 88));
    assertTrue("line below 0", !orange(screen, x[0], x[29] + 3, y0 + 5));
  }

  /** Whether a row holds the chart's colour (16739328, as the display renders it) between two x. */
  private static boolean orange(Image image, int from, int to, int y)
  {
    Image probe = Image.createImage(1, 1);
    Graphics g = probe.getGraphics();
    g.setColor(16739328);
    g.fillRect(0, 0, 1, 1);
    int[] colour = new int[1];
    probe.getRGB(colour, 0, 1, 0, 0, 1, 1);
    int[] row = new int[to - from];
    image.getRGB(row, 0, row.length, from, y, row.length, 1);
    for (int i = 0; i < row.length; i++)
      if (colour[0] == row[i])
        return true;
    return false;
  }
}
