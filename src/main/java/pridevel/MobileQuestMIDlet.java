package pridevel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import unnamed.KeyLayoutScreen;
import unnamed.QuestInterpreter2;

/**
 * Main MIDlet: wires the quest player, a free-text input box and the file browser, and can run an
 * update check before the first quest loads.
 */
public class MobileQuestMIDlet extends MIDlet
{
	private KeyLayoutScreen updater;
	
	private QuestInterpreter2 gameData;
	private QuestCanvas player;
	private TextBox inputBox;
	private FileBrowser browser;
	private boolean started;
	
	public MobileQuestMIDlet()
	{
		updater = new KeyLayoutScreen(Display.getDisplay(this));
		// Registered right after construction and before any other component is built.
		KeyLayoutScreen.setInstance(updater);
	
		gameData = new QuestInterpreter2();
		player = new QuestCanvas(gameData);
		
		// Each action holds this MIDlet and calls back into the package-level handlers below.
		player.setRedefineKeysAction(new PlayerLoadAction(this)).setExitAction(new PlayerSaveAction(this)).setQuestFileAction(new PlayerMenuAction(this)).setInputAction(new PlayerBackAction(this));
				
		// The text box takes up to 1024 characters with no input constraint (0 is TextField.ANY).
		inputBox = new TextBox("Input value", "", 1024, 0);
		inputBox.addCommand(new Command("Accept", Command.SCREEN, 1));
		inputBox.setCommandListener(new InputCommandListener(this));	
		
		browser = new FileBrowser(Display.getDisplay(this));
		browser.setExitListener(new ShowInputAction(this));
	}
	
	//UI Events Handlers
	final void checkForUpdates()
	{
		// Reset before check so an earlier result does not carry over into this run.
		updater.clearLayout();
		updater.show(new UpdateStartAction(this), getAppProperty("MIDlet-Name"), getAppProperty("MIDlet-Version"), getAppProperty("MIDlet-Vendor"));	
	}
	
	final void showPlayer()
	{
		player.notifyKeysUpdated();
		Display.getDisplay(this).setCurrent(player);
	}
	
	final void loadBrowser()
	{
		browser.reload();
	}
	
	final void openSelectedQuest()
	{
		String fileName = browser.getSelectedFile();
		// Switches to the player before the load starts, so the player is shown even when no file
		// was picked (null).
		Display.getDisplay(this).setCurrent(player);
		if (fileName != null)
		{
			// Loading runs on its own thread so the UI event thread is not blocked.
			new Thread(new QuestDownloadTask(this).setPath(fileName)).start();
		}
	}
	
	final void showInputBox()
	{
		Display.getDisplay(this).setCurrent(inputBox);
	}
	
	//MIDlet interface
	public void startApp()
	{
		// A resume after pauseApp calls startApp again: the screen and the quest are kept.
		if (started)
		{
			return;
		}
		started = true;
		// When a check is required, StartAction runs once it finishes; otherwise the initial quest
		// loads right away.
		if (updater.loadLayout())
		{
			updater.show(new UpdateFinishAction(this), getAppProperty("MIDlet-Name"), getAppProperty("MIDlet-Version"), getAppProperty("MIDlet-Vendor"));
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
		player.compileSource("/res/qst/init.qst");
	}
	
	public void pauseApp()
	{
	}
	
	public void destroyApp(boolean unconditional)
	{
		// Browser state is saved first, then game data closed, then the destroy is reported.
		browser.saveState();
		gameData.unload();
		notifyDestroyed();
	}
	
	//Additional Routines
	static void loadTypedQuest(MobileQuestMIDlet midlet)
	{
		Display.getDisplay(midlet).setCurrent(midlet.player);
		midlet.player.submitInput(midlet.inputBox.getString());
	}
	
	static QuestCanvas getPlayer(MobileQuestMIDlet midlet)
	{
		return midlet.player;
	}	
}
