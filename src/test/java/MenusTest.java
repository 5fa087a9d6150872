/*
 * Drives SpriteLoader's start-up screens, profile editor, options and demo limit with Phone's key
 * helpers, waiting on the numbered states between steps. fresh clears the static instances and
 * deletes the store file when a game is already running in this JVM, then starts the MIDlet. Most
 * tests pass through toNoProfile and Phone.createProfile, then restart on the same store to check
 * what was saved. Private fields and methods are read by reflection through get and option.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Menus, profiles, options and start-up screens of SpriteLoader, driven by key presses. Every test
 * starts on an empty record store "EBG_1".
 */
public class MenusTest
{
  /** Ends a running game, empties the record store and starts the MIDlet again. */
  private static SpriteLoader fresh() throws Exception
  {
    // A null canvas means no game has run in this JVM yet, so there is nothing to stop or delete.
    GameCanvas running = (GameCanvas) get(GMIDlet.class, null, "canvas");
    if (null != running)
    {
      // Gives the running game 500 ms after setPhase(1) before its statics are cleared.
      running.setPhase(1);
      Phone.sleep(500);
      set(GMIDlet.class, "instance", null);
      set(GMIDlet.class, "canvas", null);
      set(SpriteLoader.class, "instance", null);
      // The store file lives under the phone.home property; it must be gone so the next start
      // finds no profile.
      File store = new File(System.getProperty("phone.home"), ".microemulator/suite-null/EBG_1.rs");
      store.delete();
      assertFalse(store.exists());
    }
    return Phone.start();
  }

  /**
   * A null owner reads a static field.
   */
  private static Object get(Class type, Object of, String name) throws Exception
  {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(of);
  }

  /**
   * Sets static fields only, since the owner passed is null.
   */
  private static void set(Class type, String name, Object value) throws Exception
  {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  /** The texts of the text screen that shows now. */
  private static String shownText() throws Exception
  {
    // Joins the screen's lines with a space after each one, so contains and startsWith work on the
    // whole text.
    String[] lines = (String[]) get(GameScreen.class, Phone.game(), "lines");
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < lines.length; i++)
      text.append(lines[i]).append(' ');
    return text.toString();
  }

  /** From a fresh store: English, sound on, then the "no profile" screen. */
  private static void toNoProfile()
  {
    // FIRE in state 4 takes the highlighted language, and LEFT_SOFT in state 5 answers the sound
    // prompt.
    Phone.waitState(4);
    Phone.press(Phone.FIRE);
    Phone.waitState(5);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitState(6);
  }

  /** Options: confirms the row of an option text id. */
  private static void option(int id) throws Exception
  {
    // getOptionIds gives the option text ids in row order; an id that is not there runs past the
    // array and throws.
    java.lang.reflect.Method ids = SpriteLoader.class.getDeclaredMethod("getOptionIds");
    ids.setAccessible(true);
    int row = 0;
    while (id != ((int[]) ids.invoke(Phone.game()))[row])
      row++;
    // Presses DOWN up to 10 times until the cursor sits on the row, then confirms it.
    for (int i = 0; i < 10 && row != ((Integer) get(SpriteLoader.class, Phone.game(), "cursorIndex")).intValue(); i++)
      Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
  }

  @Test
  public void aCreatedProfileIsLoadedFromTheRecordStoreAfterARestartAndColoursTheMenus() throws Exception
  {
    fresh();
    toNoProfile();
    // Arguments run name, birth date as DDMMYYYY, gender, colour and background, as the asserts
    // below read them back.
    Phone.createProfile("BOB", "24121990", 1, 2, 3);
    SpriteLoader game = Phone.restart();
    Phone.waitState(5);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitState(8);
    assertEquals(1, game.profiles.size());
    SaveData bob = game.getCurrentProfile();
    assertEquals("BOB", bob.name);
    assertEquals("24121990", bob.birthDate);
    assertEquals(1, bob.gender);
    assertEquals(2, bob.color);
    assertEquals(3, bob.background);
    // The profile's background index 3 selects the menus' colour from the table.
    assertEquals(GameConstants.backgroundColors[3], game.getBackgroundColor());
  }

  @Test
  public void anInvalidBirthDateIsRefusedUntilItIsMended() throws Exception
  {
    fresh();
    toNoProfile();
    Phone.press(Phone.FIRE);
    Phone.waitState(2002);
    Phone.key("nameCursor", 10, 0);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitState(2003);
    // Month 13 makes the date invalid, so after 300 ms the state must still be 2003.
    Phone.type("31131990");
    Phone.press(Phone.LEFT_SOFT);
    Phone.sleep(300);
    assertEquals(2003, Phone.game().currentState);
    // After the five digitCursor steps, typing "11990" yields a date that is accepted and moves on
    // to 2004.
    for (int i = 0; i < 5; i++)
      Phone.key("digitCursor", 6, 10);
    Phone.type("11990");
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitState(2004);
  }

  @Test
  public void aProfileIsEditedKeepingItsChoicesAndThenDeleted() throws Exception
  {
    SpriteLoader game = fresh();
    toNoProfile();
    Phone.createProfile("ANNA", "01011990", 0, 0, 0);
    Phone.chooseState(LevelTables.mainMenu, 2000);
    Phone.waitState(2000);
    // DOWN moves off the existing profile so the next one is created.
    Phone.press(Phone.DOWN);
    Phone.createProfile("BEN", "02021980", 1, 4, 4);
    Phone.chooseState(LevelTables.mainMenu, 2000);
    Phone.waitState(2000);
    Phone.choose(0);
    Phone.waitState(2009);
    Phone.chooseState(LevelTables.profileMenu, 2011);
    Phone.waitState(2002);
    // Adds an X to the name; the later steps are confirmed unchanged, so only the name may differ
    // afterwards.
    Phone.key("nameCursor", 10, "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf('X'));
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitState(2003);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitState(2004);
    Phone.press(Phone.FIRE);
    Phone.waitState(2006);
    Phone.press(Phone.FIRE);
    Phone.waitState(2008);
    Phone.press(Phone.FIRE);
    Phone.waitState(2009);
    SaveData anna = game.getProfile(0);
    assertEquals("ANNAX", anna.name);
    assertEquals("01011990", anna.birthDate);
    assertEquals(0, anna.gender);
    assertEquals(0, anna.color);
    assertEquals(0, anna.background);
    // Deleting from the profile menu leaves only the second profile, which moves to index 0.
    Phone.chooseState(LevelTables.profileMenu, 2005);
    Phone.waitState(2005);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitState(2010);
    assertEquals(1, game.profiles.size());
    assertEquals("BEN", game.getProfile(0).name);
  }

  @Test
  public void optionsAreSavedOnBackAndLoadedAtTheNextStart() throws Exception
  {
    fresh();
    toNoProfile();
    Phone.createProfile("ANNA", "01011990", 0, 0, 0);
    Phone.chooseState(LevelTables.mainMenu, 12);
    Phone.waitState(12);
    // The two option rows confirmed here turn music and vibration off, as the asserts check.
    option(131072);
    option(131070);
    assertFalse(Phone.game().musicOn);
    assertFalse(Phone.game().vibrationOn);
    // Leaving options saves them, so the restart below must read the same settings back.
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(8);
    SpriteLoader game = Phone.restart();
    Phone.waitState(5);
    assertFalse(game.musicOn);
    assertFalse(game.vibrationOn);
    assertEquals(0, game.volume);
  }

  @Test
  public void theLanguageOptionReloadsTheTextsOfTheMenus() throws Exception
  {
    fresh();
    toNoProfile();
    Phone.createProfile("ANNA", "01011990", 0, 0, 0);
    Phone.chooseState(LevelTables.mainMenu, 12);
    Phone.waitState(12);
    // The menu texts reload on leaving options, so menuItems already hold the new language in
    // state 8.
    option(131074);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(8);
    assertEquals(2, GameScreen.languageIndex);
    assertEquals("Optionen", ((String[]) get(GameScreen.class, Phone.game(), "menuItems"))[4]);
  }

  @Test
  public void aProfileBornOnThisDayIsGreetedAtTheNextStart() throws Exception
  {
    fresh();
    toNoProfile();
    Calendar today = Calendar.getInstance();
    // padNumber gives two digits, so 5 March becomes "0503" followed by the year 1990.
    String date = Layer.padNumber(today.get(Calendar.DAY_OF_MONTH), 2) + Layer.padNumber(today.get(Calendar.MONTH) + 1, 2) + "1990";
    Phone.createProfile("EVA", date, 1, 0, 0);
    Phone.restart();
    // With a birthday today, the start stops in state 22 showing the name, and LEFT_SOFT moves on
    // to the sound prompt.
    Phone.waitState(22);
    assertTrue(shownText(), shownText().contains("EVA"));
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitState(5);
  }

  @Test
  public void theFourthStartOfTheDemoShowsDemoOverAndOkOpensTheDemoUrlAndEnds() throws Exception
  {
    // Collects the emulator's message texts, where opening the demo address is reported.
    final Vector messages = new Vector();
    Message.addListener(new MessageListener()
    {
      public void showMessage(int level, String title, String text, Throwable throwable)
      {
        messages.addElement(text);
      }
    });
    fresh();
    // fresh and three restarts make four starts on one store; only the fourth leads to the
    // demo-over screen 9000.
    Phone.waitState(4);
    Phone.press(Phone.FIRE);
    Phone.waitState(5);
    Phone.restart();
    Phone.waitState(5);
    Phone.restart();
    Phone.waitState(5);
    Phone.restart();
    Phone.waitState(5);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitState(9000);
    assertTrue(shownText().startsWith("The demo is over."));
    Phone.press(Phone.LEFT_SOFT);
    // Waits up to 5 s for the emulator to drop the game's MIDlet.
    for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof GMIDlet; i++)
      Phone.sleep(50);
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GMIDlet);
    assertTrue(messages.toString(), messages.toString().contains("http://localhost:8080/demo"));
  }
}
