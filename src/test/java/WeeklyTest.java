/*
 * Plays the four weekly rounds and decodes the community URL the game opens. A listener on
 * MicroEmulator's messages catches the URL, and the test checks that the session key begins with
 * the profile's start time, that the score passes its checksum and decodes to the sum of the round
 * scores, and that the week value and gender end the URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The weekly competition (7000..7011) and its submission. */
public class WeeklyTest
{
  /**
   * Set by the listener's thread; null until a URL message arrives.
   */
  private static String opened;

  @Test
  public void fourWeeklyRoundsEndInTheCommunityUrlWithTheProfilesKeyScoreWeekAndGender() throws Exception
  {
    // MicroEmulator's headless platformRequest shows the URL as an info message.
    Message.addListener(new MessageListener()
    {
      public void showMessage(int level, String title, String text, Throwable error)
      {
        if (text.startsWith("MIDlet requests that the device handle the following URL: "))
          opened = text.substring(text.indexOf(": ") + 2);
      }
    });
    SpriteLoader game = Phone.freshProfile();
    openWeeklyMenu();
    Phone.chooseState(LevelTables.weeklyMenu, 7001);
    Phone.waitState(7001);
    Phone.press(Phone.FIRE);
    int total = 0;
    for (int round = 0; round < 4; round++)
    {
      Phone.waitState(7010);
      Phone.press(Phone.FIRE);
      total += DailyTest.playRound(7005, DailyTest.sceneOf(round, WeekTable.valueFor(round)));
    }
    Phone.waitState(7006);
    assertEquals(WeekTable.currentWeek(), game.getCurrentProfile().snapshotWeek);
    Phone.press(Phone.FIRE);
    Phone.waitState(7008);
    Phone.press(Phone.FIRE);
    // Polls every 50 ms for up to 10 seconds.
    for (long end = System.currentTimeMillis() + 10000; null == opened; Phone.sleep(50))
      assertTrue("no URL was opened", System.currentTimeMillis() < end);

    // community URL = session key (the profile's start time, salt, key) & language & score
    // (checksum byte, then hex of score ^ key) & week value & gender (0 f, else m).
    String key = GameScreen.buildSessionKey();
    String prefix = "http://localhost:8080/community?GID=1&id=" + key + "&l=en&s=";
    assertTrue(opened, opened.startsWith(prefix) && opened.endsWith("&ex=" + WeekTable.currentValue() + "&w=f"));
    // The key's first 16 hex digits are the start time, zero-padded; for 0x1a2b they are
    // 0000000000001a2b, and stripping the leading zeros gives "1a2b".
    assertEquals(Long.toHexString(game.getCurrentProfile().startTime), key.substring(0, 16).replaceFirst("^0+", ""));
    String s = opened.substring(prefix.length(), opened.indexOf("&ex="));
    // Parsed as a long and cast, because Integer.parseInt rejects hex above 7fffffff: "ffffffff"
    // gives -1.
    int encoded = (int) Long.parseLong(s.substring(2), 16);
    int sum = Integer.parseInt(s.substring(0, 2), 16);
    for (int shift = 0; shift < 32; shift += 8)
      sum += encoded >> shift & 0xff;
    // The checksum byte makes the five bytes sum to 0 mod 256: for encoded 0x0102, bytes 2 + 1 =
    // 3, checksum 0xfd, sum 0x100.
    assertEquals(0, sum & 0xff);
    assertEquals(total, encoded ^ GameScreen.seededValue(key, 1));

    game = DailyTest.restart();
    openWeeklyMenu();
    // After the restart, row 0 of the weekly menu is expected to reach 7007.
    Phone.choose(0);
    Phone.waitState(7007);
  }

  static void openWeeklyMenu()
  {
    Phone.chooseState(LevelTables.mainMenu, 19);
    Phone.waitState(19);
    Phone.chooseState(LevelTables.playMenu, 7000);
    Phone.waitState(7000);
  }
}
