/*
 * Starts the game by creating one GameCanvas and showing it; the static instance check makes later
 * startApp calls, such as after a pause, keep the existing canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GMIDlet extends MIDlet {

	private static GMIDlet instance = null;
	private static GameCanvas canvas = null;
	private static Display display = null;

	public final void startApp() throws MIDletStateChangeException {
		if (instance == null) {
			instance = this;
			display = Display.getDisplay(this);
			
			canvas = new GameCanvas(this, display);
			display.setCurrent(canvas);
		}
	}
	
	public final void pauseApp() { }
	public final void destroyApp(boolean unconditional) { }

}
