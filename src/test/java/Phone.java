import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet in MicroEmulator without a window, as its Headless launcher does, with record
 * stores in files under a fresh home folder, and gives the game's canvas key presses as a player
 * does.
 */
public final class Phone
{
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  /** A MIDlet that shows nothing: only the platform is wanted. */
  public static final class Idle extends MIDlet
  {
    public void startApp()
    {
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }
  }

  public static void boot(String midlet)
  {
    System.setProperty("java.awt.headless", "true");
    if (null == System.getProperty("phone.home"))
    {
      File home = new File(System.getProperty("java.io.tmpdir"), "phone" + System.nanoTime());
      home.mkdirs();
      System.setProperty("phone.home", home.getPath());
      System.setProperty("user.home", home.getPath());
    }
    if (null == System.getProperty("sms.inbox"))
      System.setProperty("sms.inbox", new File(System.getProperty("phone.home"), "sms").getPath());
    // As the README's run command: the SMS stand-in's push registry is in place.
    Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--propertiesjad", "brain.jad",
      "--impl", "org.microemu.cldc.sms.SmsImplementation", midlet });
  }

  /** Starts the game and waits until its first screen takes keys. */
  public static SpriteLoader start()
  {
    boot("GMIDlet");
    long end = System.currentTimeMillis() + 20000;
    while (null == GameCanvas.getDisplay() || !(GameCanvas.getDisplay().getCurrent() instanceof GameCanvas)
      || null == game().soundPlayer || 0 != game().loadProgress || 0 == game().currentState)
    {
      Assert.assertTrue("the game did not start", System.currentTimeMillis() < end);
      sleep(50);
    }
    return game();
  }

  /** Ends the running game's loop and starts the MIDlet again on the same record stores. */
  public static SpriteLoader restart() throws Exception
  {
    canvas().setPhase(1);
    sleep(500);
    setStatic(GMIDlet.class, "instance", null);
    setStatic(GMIDlet.class, "canvas", null);
    setStatic(SpriteLoader.class, "instance", null);
    return start();
  }

  private static void setStatic(Class type, String name, Object value) throws Exception
  {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  public static SpriteLoader game()
  {
    return SpriteLoader.getInstance();
  }

  public static GameCanvas canvas()
  {
    return (GameCanvas) GameCanvas.getDisplay().getCurrent();
  }

  /** Presses and releases a key, waiting for the game to take it (a second at most). */
  public static void press(int keyCode)
  {
    GameCanvas canvas = canvas();
    canvas.keyPressed(keyCode);
    long end = System.currentTimeMillis() + 1000;
    while (0 != canvas.queuedKeys && System.currentTimeMillis() < end)
      sleep(10);
    sleep(150);
    canvas.keyReleased(keyCode);
  }

  /** Types digits or letters on the phone's keypad keys. */
  public static void type(String digits)
  {
    for (int i = 0; i < digits.length(); i++)
      press(digits.charAt(i));
  }

  /** Reads a private int of the game's screen, such as a menu's or a keyboard's cursor. */
  public static int field(String name)
  {
    try
    {
      Field field = GameScreen.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.getInt(game());
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /** Moves the menu cursor to a row and confirms it. */
  public static void choose(int row)
  {
    for (int i = 0; i < 30 && row != field("selectedIndex"); i++)
      press(row < field("selectedIndex") ? UP : DOWN);
    press(FIRE);
  }

  /** Confirms the row of a menu table that leads to the state. */
  public static void chooseState(int[][] table, int state)
  {
    for (int row = 0; row < table.length; row++)
      if (state == table[row][1])
      {
        choose(row);
        return;
      }
    Assert.fail("no row leads to " + state);
  }

  /** Moves a keyboard cursor (rows of the given length) to a key and presses it. */
  public static void key(String cursor, int rowLength, int target)
  {
    for (int i = 0; i < 60 && target != field(cursor); i++)
    {
      int at = field(cursor);
      press(at / rowLength < target / rowLength ? DOWN : at / rowLength > target / rowLength ? UP : at < target ? RIGHT : LEFT);
    }
    press(FIRE);
  }

  /** From the "no profile" screen or a new row of the list: creates a profile and reaches the main menu. */
  public static void createProfile(String name, String birthDate, int gender, int palette, int background)
  {
    press(FIRE);
    waitState(2002);
    for (int i = 0; i < name.length(); i++)
      key("nameCursor", 10, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 !.<".indexOf(name.charAt(i)));
    press(LEFT_SOFT);
    waitState(2003);
    type(birthDate);
    press(LEFT_SOFT);
    waitState(2004);
    key("optionCursor", 2, gender);
    waitState(2006);
    key("paletteCursor", 3, palette);
    waitState(2008);
    key("backgroundCursor", 3, background);
    waitState(7);
    press(FIRE);
    waitState(8);
  }

  /** Starts on a fresh store: English, sound on, and a new profile; ends in the main menu. */
  public static SpriteLoader freshProfile()
  {
    start();
    waitState(4);
    press(FIRE);
    waitState(5);
    press(LEFT_SOFT);
    waitState(6);
    createProfile("ANNA", "01011990", 0, 0, 0);
    return game();
  }

  /** From the main menu, through free training, to the running game of a category's row. */
  public static GameScreenBase freeTraining(int category, int row) throws Exception
  {
    chooseState(LevelTables.mainMenu, 19);
    waitState(19);
    chooseState(LevelTables.playMenu, 5009);
    waitState(5009);
    press(FIRE);
    waitState(5000);
    choose(category);
    waitState(5005 + category);
    choose(row);
    waitState(5001);
    press(FIRE);
    waitState(5003);
    return scene();
  }

  /** The scene that runs now. */
  public static GameScreenBase scene() throws Exception
  {
    Field field = SpriteLoader.class.getDeclaredField("currentScene");
    field.setAccessible(true);
    return (GameScreenBase) field.get(null);
  }

  public static void waitState(int state)
  {
    waitState(state, 20000);
  }

  public static void waitState(int state, long millis)
  {
    long end = System.currentTimeMillis() + millis;
    while (game().currentState != state || 0 != game().loadProgress || !game().menuReady)
    {
      Assert.assertTrue("waiting for state " + state + ", at " + game().currentState, System.currentTimeMillis() < end);
      sleep(20);
    }
    // setState stores the state before it sets the screen up: give the game's thread that time.
    sleep(200);
  }

  public static void sleep(long millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException e)
    {
    }
  }
}
