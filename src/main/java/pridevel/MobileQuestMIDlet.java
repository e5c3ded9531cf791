package pridevel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import unnamed.GameData;
import unnamed.Updater;

/**
 * Main MIDlet: wires the quest player, a free-text input box and the file browser, and can run an
 * update check before the first quest loads.
 */
public class MobileQuestMIDlet extends MIDlet
{
	private Updater updater;
	
	private GameData gameData;
	private QuestPlayer player;
	private TextBox inputBox;
	private FileBrowser browser;
	
	public MobileQuestMIDlet()
	{
		updater = new Updater(Display.getDisplay(this));
		// Registered right after construction and before any other component is built.
		Updater.register(updater);
	
		gameData = new GameData();
		player = new QuestPlayer(gameData);
		
		// Each action holds this MIDlet and calls back into the package-level handlers below.
		player.setUpdateAction(new UpdateAction(this)).setRestartAction(new RestartAction(this)).setBrowseAction(new BrowseAction(this)).setInputAction(new InputAction(this));
				
		// The text box takes up to 1024 characters with no input constraint (0 is TextField.ANY).
		inputBox = new TextBox("Input value", "", 1024, 0);
		inputBox.addCommand(new Command("Accept", Command.SCREEN, 1));
		inputBox.setCommandListener(new InputListener(this));	
		
		browser = new FileBrowser(Display.getDisplay(this));
		browser.setExitListener(new BrowserExitAction(this));
	}
	
	//UI Events Handlers
	final void checkUpdate()
	{
		// Reset before check so an earlier result does not carry over into this run.
		updater.reset();
		updater.check(new UpdateFinishedAction(this), getAppProperty("MIDlet-Name"), getAppProperty("MIDlet-Version"), getAppProperty("MIDlet-Vendor"));	
	}
	
	final void restartQuest()
	{
		player.restart();
		Display.getDisplay(this).setCurrent(player);
	}
	
	final void openBrowser()
	{
		browser.reload();
	}
	
	final void loadSelectedFile()
	{
		String fileName = browser.getSelectedFile();
		// Switches to the player before the load starts, so the player is shown even when no file
		// was picked (null).
		Display.getDisplay(this).setCurrent(player);
		if (fileName != null)
		{
			// Loading runs on its own thread so the UI event thread is not blocked.
			new Thread(new QuestLoader(this).createTask(fileName)).start();
		}
	}
	
	final void showInputBox()
	{
		Display.getDisplay(this).setCurrent(inputBox);
	}
	
	//MIDlet interface
	public void startApp()
	{
		// When a check is required, StartAction runs once it finishes; otherwise the initial quest
		// loads right away.
		if (updater.isCheckRequired())
		{
			updater.check(new StartAction(this), getAppProperty("MIDlet-Name"), getAppProperty("MIDlet-Version"), getAppProperty("MIDlet-Vendor"));
		}
		else
		{
			continueApp();
		}
	}
	
	public void continueApp()
	{
		Display.getDisplay(this).setCurrent(player);
		// The initial quest comes from a resource inside the application jar.
		player.load("/res/qst/init.qst");
	}
	
	public void pauseApp()
	{
	}
	
	public void destroyApp(boolean unconditional)
	{
		// Browser state is saved first, then game data closed, then the destroy is reported.
		browser.saveState();
		gameData.close();
		notifyDestroyed();
	}
	
	//Additional Routines
	static void loadTypedQuest(MobileQuestMIDlet midlet)
	{
		Display.getDisplay(midlet).setCurrent(midlet.player);
		midlet.player.enterValue(midlet.inputBox.getString());
	}
	
	static QuestPlayer getPlayer(MobileQuestMIDlet midlet)
	{
		return midlet.player;
	}	
}
