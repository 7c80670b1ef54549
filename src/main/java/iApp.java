/*
 * MIDlet entry point that builds one GameScreen and keeps it, the display and itself in static
 * fields for other code to use. Starting shows the screen; destroying runs checkSave on "S1" and
 * drops mainPak.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class iApp extends MIDlet {
	public static GameScreen Screen;
	public static Display display;
	public static iApp app;

	public iApp() {
		app = this;
		Screen = new GameScreen();
		display = Display.getDisplay(this);
	}

	public void startApp() throws MIDletStateChangeException {
		display.setCurrent(Screen);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		GameScreen.checkSave("S1");
		if(Screen.mainPak!=null)
		{
			Screen.mainPak=null;
		}
	}

	public static void Exit() {
		// Runs the save check before notifyDestroyed ends the MIDlet.
		app.destroyApp(true);
		app.notifyDestroyed();
		app = null;
	}

	public static void openUrl(String url) {
		try {
			System.out.println(url);
			app.platformRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
