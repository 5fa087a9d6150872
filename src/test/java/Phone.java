import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/**
 * Starts a MIDlet in MicroEmulator without a window, as its Headless launcher does, so that the
 * platform's fonts, images and record stores work in tests.
 */
public final class Phone
{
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
    Headless.main(new String[] { "--appclassloader", "system", midlet });
  }
}
