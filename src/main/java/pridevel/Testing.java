package pridevel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.KeyLayoutScreen;

/**
 * Minimal MIDlet that sets the key layout, then shows a wrapped-text screen.
 */
public class Testing extends MIDlet
{
	public void startApp()
	{
		// This key layout screen is not registered, unlike the one in MobileQuestMIDlet.
		KeyLayoutScreen keyLayout = new KeyLayoutScreen(Display.getDisplay(this));
		
		if (keyLayout.loadLayout())
		{
			keyLayout.show(new ShowScreenTask(this), getAppProperty("MIDlet-Name"), getAppProperty("MIDlet-Version"), getAppProperty("MIDlet-Vendor"));
		}
		else
		{
			showScreen();
		}
	}
	
	private void showScreen()
	{		
		Display.getDisplay(this).setCurrent(new WrappedTextScreen(new ExitTask(this)));
	}
	
	public void pauseApp()
	{
	}
	
	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
	
	/**
	 * Static entry point so ShowScreenTask can reach the private showScreen.
	 */
	static void runScreen(Testing testing)
	{
		testing.showScreen();
	}
}
