/*
 * MIDlet entry point that builds the slot game's canvas with the display, shows it when started
 * and calls its quit method when destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SpookySlots extends MIDlet {

	static {
		System.gc();
	}

	private SlotCanvas gameScreen;

	public Display display;

	private boolean started = false;

	public SpookySlots() {
		display = Display.getDisplay(this);
		gameScreen = new SlotCanvas(this, display);
	}

	public void startApp() {
		display.setCurrent(gameScreen);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		gameScreen.quit();
	}
}
