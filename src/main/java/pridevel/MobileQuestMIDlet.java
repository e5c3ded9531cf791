package pridevel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import unnamed.KeyLayoutScreen;
import unnamed.QuestInterpreter2;

/**
 * Main MIDlet: wires the quest player, a free-text input box and the file browser, and asks for the
 * keys that the key layout still lacks before the first quest loads.
 */
public class MobileQuestMIDlet extends MIDlet
{
	private KeyLayoutScreen keyLayout;
	
	private QuestInterpreter2 interpreter;
	private QuestCanvas player;
	private TextBox inputBox;
	private FileBrowser browser;
	private boolean started;
	
	public MobileQuestMIDlet()
	{
		keyLayout = new KeyLayoutScreen(Display.getDisplay(this));
		// Registered right after construction and before any other component is built.
		KeyLayoutScreen.setInstance(keyLayout);
	
		interpreter = new QuestInterpreter2();
		player = new QuestCanvas(interpreter);
		
		// Each action holds this MIDlet and calls back into the package-level handlers below.
		player.setRedefineKeysAction(new RedefineKeysAction(this)).setExitAction(new ExitAction(this)).setQuestFileAction(new QuestFileAction(this)).setInputAction(new InputAction(this));
				
		// The text box takes up to 1024 characters with no input constraint (0 is TextField.ANY).
		inputBox = new TextBox("Input value", "", 1024, 0);
		inputBox.addCommand(new Command("Accept", Command.SCREEN, 1));
		inputBox.setCommandListener(new InputCommandListener(this));	
		
		browser = new FileBrowser(Display.getDisplay(this));
		browser.setExitListener(new BrowserExitAction(this));
	}
	
	//UI Events Handlers
	final void redefineKeys()
	{
		// Cleared first, so every key is asked for again.
		keyLayout.clearLayout();
		keyLayout.show(new KeysRedefinedAction(this), getAppProperty("MIDlet-Name"), getAppProperty("MIDlet-Version"), getAppProperty("MIDlet-Vendor"));	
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
			new Thread(new QuestLoadTask(this).setPath(fileName)).start();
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
		// When some key is still unassigned, StartAction runs once it is set; otherwise the initial quest
		// loads right away.
		if (keyLayout.loadLayout())
		{
			keyLayout.show(new StartAction(this), getAppProperty("MIDlet-Name"), getAppProperty("MIDlet-Version"), getAppProperty("MIDlet-Vendor"));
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
		interpreter.unload();
		notifyDestroyed();
	}
	
	//Additional Routines
	static void submitInput(MobileQuestMIDlet midlet)
	{
		Display.getDisplay(midlet).setCurrent(midlet.player);
		midlet.player.submitInput(midlet.inputBox.getString());
	}
	
	static QuestCanvas getPlayer(MobileQuestMIDlet midlet)
	{
		return midlet.player;
	}	
}
