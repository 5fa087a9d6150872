import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import javax.microedition.io.PushRegistry;

import org.junit.Test;

/**
 * SMS trophies through the stand-in in stubs/org/microemu/cldc/sms: the options row registers and
 * unregisters sms://:51233 for push, and a binary message placed in the inbox folder shows as a
 * trophy at the next start when its key names a profile; one for no profile is dropped.
 */
public class SmsTrophyTest
{
  private static final String PUSH = "sms://:51233";

  private static File inbox;

  private static Object field(Class type, Object of, String name) throws Exception
  {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(of);
  }

  /** Places a binary message for port 51233 in the inbox, as the README says. */
  private static File deliver(String name, String text) throws Exception
  {
    File port = new File(inbox, "51233");
    port.mkdirs();
    File file = new File(port, name);
    FileOutputStream out = new FileOutputStream(file);
    out.write(text.getBytes(StandardCharsets.UTF_8));
    out.close();
    return file;
  }

  private static boolean registered() throws Exception
  {
    File file = new File(inbox, "push.txt");
    boolean kept = file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).startsWith(PUSH + "\tGMIDlet\t*");
    assertEquals(kept, Arrays.asList(PushRegistry.listConnections(false)).contains(PUSH));
    return kept;
  }

  /** From the main menu: the options row "SMS notifications", confirmed once. */
  private static void toggleSms(SpriteLoader game) throws Exception
  {
    Phone.chooseState(LevelTables.mainMenu, 12);
    Phone.waitState(12);
    // Two languages and a community URL: the rows are LevelTables.optionRows; 131073 is SMS.
    int row = 0;
    while (131073 != LevelTables.optionRows[row])
      row++;
    for (int i = 0; i < 10 && row != (Integer) field(SpriteLoader.class, game, "cursorIndex"); i++)
      Phone.press(Phone.DOWN);
    assertEquals(row, field(SpriteLoader.class, game, "cursorIndex"));
    Phone.press(Phone.FIRE);
    Phone.sleep(200);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(8);
  }

  /** After a restart on a store with one profile: the sound prompt leads to the main menu. */
  private static void soundPromptToMainMenu()
  {
    Phone.waitState(5);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitState(8);
  }

  @Test
  public void theOptionRegistersForPushAndATrophyForTheProfileShowsAtTheNextStart() throws Exception
  {
    SpriteLoader game = Phone.start();
    inbox = new File(System.getProperty("sms.inbox"));
    Phone.waitState(4);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitState(5);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitState(6);
    // A birthday that is not today, so no greeting comes before the trophy.
    Calendar today = Calendar.getInstance();
    Phone.createProfile("ANN", 1 == today.get(Calendar.DAY_OF_MONTH) ? "02021990" : "01011990", 0, 0, 0);
    assertTrue(game.smsEnabled);
    assertFalse(game.smsNotificationsOn);
    assertFalse(registered());

    // The options row turns the registration on and off.
    toggleSms(game);
    assertTrue(game.smsNotificationsOn);
    assertTrue(registered());
    toggleSms(game);
    assertFalse(game.smsNotificationsOn);
    assertFalse(registered());
    toggleSms(game);
    assertTrue(game.smsNotificationsOn);
    assertTrue(registered());

    // The game is a demo (lang.txt's [demo]): from the fourth start on, the sound prompt leads to
    // the demo's end, so the starts are counted here. Two messages wait; one is read at a start,
    // the oldest first.
    Method key = GameScreen.class.getDeclaredMethod("formatSessionKey", long.class);
    key.setAccessible(true);
    String message = "1|" + key.invoke(game, game.getProfile(0).startTime) + "|08.05.2024";
    File stranger = deliver("1", "0|00000000000000000000000000000000|01.05.2024");
    File trophy = deliver("2", message);
    trophy.setLastModified(stranger.lastModified() + 1000);
    assertArrayEquals(new String[] { PUSH }, PushRegistry.listConnections(true));

    // A message whose key names no profile is taken from the inbox and dropped.
    game = Phone.restart();
    soundPromptToMainMenu();
    assertFalse(stranger.exists());
    assertTrue(trophy.exists());
    assertEquals(0, game.recentScores.size());

    // A trophy for the profile, by its session key, shows at the next start and is stored.
    game = Phone.restart();
    Phone.waitState(7009);
    assertFalse(trophy.exists());
    assertEquals(0, PushRegistry.listConnections(true).length);
    assertEquals(message, GameScreen.receivedSms);
    assertEquals(Arrays.asList(message), game.recentScores);
    Phone.press(Phone.FIRE);
    soundPromptToMainMenu();

    // Received results list it.
    Phone.chooseState(LevelTables.mainMenu, 19);
    Phone.waitState(19);
    Phone.chooseState(LevelTables.playMenu, 7000);
    Phone.waitState(7000);
    Phone.chooseState(LevelTables.weeklyMenu, 7002);
    Phone.waitState(7002);
    String[][] rows = (String[][]) field(GameScreen.class, game, "rowItems");
    assertEquals(1, rows.length);
    assertArrayEquals(new String[] { "ANN", "08.05.2024" }, rows[0]);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(7000);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(19);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(8);

    // Registrations last from one start to the next; the option turns it off.
    assertTrue(registered());
    toggleSms(game);
    assertFalse(registered());
    toggleSms(game);
    assertTrue(registered());

    // The key -1111 names the first profile; the earlier trophy was kept in the record store.
    deliver("3", "2|-1111|15.05.2024");
    game = Phone.restart();
    Phone.waitState(7009);
    assertEquals(Arrays.asList(message, "2|-1111|15.05.2024"), game.recentScores);
    assertEquals("ANN", game.parseSmsMessage(GameScreen.receivedSms)[1]);
  }
}
