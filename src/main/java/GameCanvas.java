/*
 * A full-screen canvas that drives the whole application from one thread, which its constructor
 * starts. run() loops at about ten frames a second: each frame advances a phase state machine in
 * updatePhase, then forces a synchronous repaint that drawPhase renders for the same phase. Phases
 * go 0 (load splash), 2 (splash for a fixed count), 23 (logo), 3 (scene assets loaded step by
 * step) and 14, where the scene handles every frame; phase 1 ends the loop and exits. Key events
 * become single-bit action flags, kept both as a one-shot queued value and as a held value.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
  extends Canvas
  implements Runnable, GameConstants, LevelTables
{
  /**
   * Action bits of the key that is down now; keyPressed sets them and any keyReleased clears them.
   */
  private int heldKeys = 0;
  /**
   * Action bits of the last press, waiting to be taken by consumeKey or dropped by clearKeys.
   */
  public int queuedKeys = 0;

  private Sprite splash;

  private Image logoImage;

  private SpriteLoader scene = null;

  private int screenWidth = 0;

  private int screenHeight = 0;

  private int timer;

  private int phase = 0;

  private boolean running = false;

  /**
   * Set just before each repaint the code asks for itself; paint draws only while it is set, so
   * repaints the system starts on its own draw nothing.
   */
  private boolean repaintRequested = false;

  /**
   * Static so that the static exitApp and the getters can reach these without a canvas instance.
   */
  private static MIDlet midlet;

  private static Display display;

  public GameCanvas(MIDlet m, Display d)
  {
    setFullScreenMode(true);

    GameCanvas.midlet = m;
    GameCanvas.display = d;

    Thread thread = new Thread(this);
    thread.start();
  }

  public final void paint(Graphics g)
  {
    if (false == repaintRequested)
      return;

    repaintRequested = false;

    if (running)
    {
      drawPhase(g);
    }
  }

  public final void hideNotify()
  {
    if (null != scene)
      scene.pauseGame();
  }

  public final void showNotify()
  {
  }

  public final void run()
  {
    long frame = 0;
    long slept = 0;

    // Read on the game thread, before phase 3 hands the size to the scene.
    screenWidth = getWidth();
    screenHeight = getHeight();

    try
    {
      running = true;
      while (running)
      {
        long start = System.currentTimeMillis();

        updatePhase();

        repaintRequested = true;
        repaint();
        serviceRepaints();

        frame = System.currentTimeMillis() - start;
        // Each frame gets a 100 ms budget: a frame that took 30 ms sleeps 70, and one that took
        // 120 ms gives -20, so throttle only yields.
        slept = 100 - frame;

        throttle(slept);
      }
      // Reached after phase 1 has cleared running through stopRunning.
      exitApp();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public static final void exitApp()
  {
    try
    {
      midlet.notifyDestroyed();
    }
    catch (Exception ex)
    {
    }
  }

  public final void requestRepaint()
  {
    repaintRequested = true;
    repaint();
    serviceRepaints();
  }

  private void throttle(long slept)
  {
    try
    {
      if (0 < slept)
        Thread.sleep(slept);
      else
        Thread.yield();
    }
    catch (Exception e)
    {
    }
  }

  private void loadSplash()
  {
    try
    {
      // The cache set up here is released again in phase 2 once the splash is done.
      Sprite.initCache();
      splash = Sprite.create(37, 0);
      splash.setAnimation(0, false);
    }
    catch (Exception e)
    {
    }

    // Runs even if loading threw; splash then stays null and phase 2 paints only the background
    // colour.
    setPhase(2);
  }

  public final void setPhase(int state)
  {
    switch (state)
    {
    // splash animation
    case 2:
      // With the post-decrement test in updatePhase, a count of 25 lets 26 updates pass before the
      // phase moves on.
      timer = 25;
      break;
    // scene loading
    case 3:
      scene = SpriteLoader.getInstance();
      scene.start(this, screenWidth, screenHeight);
      break;
    // logo image
    case 23:
      try
      {
        timer = 10;
        logoImage = Image.createImage("/corbis_logo.png");
      }
      catch (Exception e)
      {
      }
      break;
    }
    // Set last, so the setup above is finished before updatePhase or drawPhase sees the new phase.
    phase = state;
  }

  private void updatePhase()
  {
    switch (phase)
    {
    case 0:
      loadSplash();
      break;

    case 1:
      stopRunning();
      break;

    case 2:
      if (timer-- <= 0)
      {
        setPhase(23);
        // The reference is dropped before the sprite is released so that System.gc can reclaim it.
        splash = null;

        Sprite.release(37);
        Sprite.clearCache();
        System.gc();
      }
      break;

    case 23:
      if (timer-- <= 0)
      {
        logoImage = null;
        setPhase(3);
      }
      break;

    case 3:
      // Called once per frame until it reports that loading is done; meanwhile drawPhase shows the
      // scene's drawMain output.
      if (scene.loadAssets())
      {
        scene.loadProgress = 0;
        setPhase(14);
      }
      break;

    // scene is running
    case 14:
      if (null != scene)
        scene.processState();
      break;
    }
  }

  private void drawPhase(Graphics g)
  {
    switch (phase)
    {
    case 0:
      break;
    case 2:
      g.setColor(0x1848bb);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (null != splash)
      {
        splash.update();
        splash.draw(g, screenWidth / 2, screenHeight / 2);
      }
      break;
    case 23:
      drawLogo(g);
      break;
    case 3:
      drawScene(g);
      break;
    case 14:
      if (null != scene)
        scene.paint(g);
      break;
    }
  }

  private void drawScene(Graphics g)
  {
    if (null != scene)
      scene.drawMain(g);
  }

  private void drawLogo(Graphics g)
  {
    g.setColor(0xffffff);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER
      | Graphics.HCENTER);
  }

  private void stopRunning()
  {
    running = false;
  }

  public final void clearKeys()
  {
    queuedKeys = 0;
    heldKeys = 0;
  }

  public final boolean isKeyHeld(int action)
  {
    if (0 != (action & heldKeys))
      return true;

    return false;
  }

  public final boolean consumeKey(int action)
  {
    // On a match every queued bit is cleared, not only the matched ones; a miss leaves the queue
    // as it was.
    final boolean confirmed = (0 != (action & queuedKeys));
    if (confirmed)
      queuedKeys = 0;

    return confirmed;
  }

  public final void keyPressed(int code)
  {
    // A new press replaces the queued value rather than adding to it, so only the last key waits.
    queuedKeys = mapKeyToAction(code);
    heldKeys = queuedKeys;
  }

  public final void keyReleased(int code)
  {
    // Any release clears all held bits, whatever key was released.
    heldKeys = 0;
  }

  // maps a key code to a single bit flag
  public final int mapKeyToAction(int code)
  {
    int eventAction = 0;

    // These two negative codes get bits 18 and 19 (262144 and 524288) and are checked before the
    // switch.
    if (code == -6)
      return 262144;
    else if (code == -7)
      return 524288;

    // Pound, star and digits 0 to 9 map to bits 6 through 17, in that order.
    switch (code)
    {
    case KEY_POUND:
      return 64;

    case KEY_STAR:
      return 128;

    case KEY_NUM0:
      return 256;

    case KEY_NUM1:
      return 512;

    case KEY_NUM2:
      return 1024;

    case KEY_NUM3:
      return 2048;

    case KEY_NUM4:
      return 4096;

    case KEY_NUM5:
      return 8192;

    case KEY_NUM6:
      return 16384;

    case KEY_NUM7:
      return 32768;

    case KEY_NUM8:
      return 65536;

    case KEY_NUM9:
      return 131072;

    default:
      try
      {
        // A code with no game action can throw here; the exception is swallowed and the result
        // stays 0.
        eventAction = getGameAction(code);
      }
      catch (Exception ex)
      {
      }
      break;
    }

    // Directions and fire take bits 1 to 5, so they never overlap the key bits above; anything
    // unmatched returns 0, which no isKeyHeld or consumeKey test accepts.
    switch (eventAction)
    {
    case UP:
      return 4;

    case DOWN:
      return 16;

    case LEFT:
      return 2;

    case RIGHT:
      return 8;

    case FIRE:
      return 32;
    }
    return 0;
  }

  public static final MIDlet getMidlet()
  {
    return midlet;
  }

  public static final Display getDisplay()
  {
    return display;
  }

}
