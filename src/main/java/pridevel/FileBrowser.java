/*
 * Lets the user walk the device file system in a List and pick a file, remembering the location
 * across runs in a record store. Navigation commands change currentPath and call reload, which
 * runs run() on a new thread; run either hands a chosen file to the exit listener or builds and
 * shows the listing, sorted with directories first. A stack of selected indices, one per directory
 * entered, lets Up restore the parent's selection. Errors are kept as text in errorMessage and
 * shown in an alert the next time the list is displayed. saveState writes path, stack and
 * selection in the format the constructor reads back.
 */
package pridevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class FileBrowser implements Runnable, CommandListener
{
	/**
	 * Shared by all instances and matched by identity in commandAction.
	 */
	private static Command selectCommand = new Command("Select", Command.SCREEN, 1);
	private static Command upCommand = new Command("Up", Command.BACK, 2);
	
	/**
	 * loadImage returns null when the resource cannot be loaded, so any icon here may be null.
	 */
	private static Image dirIcon = loadImage("/res/icon/dir.png");
	private static Image unknownIcon = loadImage("/res/icon/unk.png");
	private static Image questIcon = loadImage("/res/icon/qst.png");

	private Display display;
	private Runnable exitListener;
	
	private List fileList;
	private Alert errorAlert;
	
	private RecordStore store;
	/**
	 * Index to preselect when the list is next built; -1 means none, and it stays 0 when no saved
	 * record exists.
	 */
	private int savedIndex;
	
	/**
	 * Stack of Integer list indices, pushed on entering a directory and popped by Up.
	 */
	private Vector history = new Vector();
	private String currentPath;
	/**
	 * Pending error text, shown by the next run() and then cleared there.
	 */
	private String errorMessage;
	private String selectedFile;
	
	public FileBrowser(Display display)
	{
		this.display = display;
		
		//Create error alert
		errorAlert = new Alert("Fuck!....", "", null, AlertType.ERROR);
		errorAlert.addCommand(selectCommand);
		errorAlert.setCommandListener(this);

		try
		{
			//Try open history store
			store = RecordStore.openRecordStore("MobileQuest_fw_data", true);
			
			//Try load information about last location
			if (store.getNumRecords() > 0)
			{	
				// Record 1 holds the only record saveState writes: the UTF path, the history
				// count, that many ints, then the saved index.
				ByteArrayInputStream is = new ByteArrayInputStream(store.getRecord(1));
				DataInputStream dis = new DataInputStream(is);
				
				history.removeAllElements();
				
				//Set internal data
				currentPath = dis.readUTF();
				int count = dis.readInt();
				for (int i = 0; i < count; i++)
				{
					history.addElement(new Integer(dis.readInt()));
				}
				
				savedIndex = dis.readInt();
			}
		}
		catch (RecordStoreException e)
		{
			// The field briefly holds the exception message so the ternary can test and append it,
			// then takes the full text.
			errorMessage = "Error is ocurred. Please, send this information to developer" + "\n" +
					"code." + "Part : " + getClass().getName() + " [" + 0 + "]" + "\n" +
					e.getClass().getName() + ((errorMessage = e.getMessage()) != null ? " : " + errorMessage : "");
		}
		catch (IOException e)
		{
			errorMessage = "Error is ocurred. Please, send this information to developer" + "\n" +
					"code." + "Part : " + getClass().getName() + " [" + 1 + "]" + "\n" +
					e.getClass().getName() + ((errorMessage = e.getMessage()) != null ? " : " + errorMessage : "");
		}
		finally
		{
			// Closing in finally releases the store whether loading worked or not; the field is
			// nulled so saveState always opens the store afresh.
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (RecordStoreException e)
				{
					errorMessage = "Error is ocurred. Please, send this information to developer" + "\n" +
							"code." + "Part : " + getClass().getName() + " [" + 2 + "]" + "\n" +
							e.getClass().getName() + ((errorMessage = e.getMessage()) != null ? " : " + errorMessage : "");
				}
			}
			
			store = null;
		}
	}
	
	public final void setExitListener(Runnable listener)
	{
		exitListener = listener;
	}
	
	public final String getSelectedFile()
	{
		return selectedFile;
	}
	
	public final void reload()
	{
		// run() works on a new thread, so opening file connections and building the list happen
		// outside the caller, such as commandAction.
		new Thread(this).start();
	}
	
	public final void run()
	{
		// A path without a trailing '/' is a file picked in commandAction: e.g. "E:/quests/a.qst"
		// becomes selectedFile and currentPath returns to "E:/quests/" before the listener is
		// told.
		if (currentPath != null && !currentPath.endsWith("/"))
		{
			selectedFile = currentPath;
			changeDirectory(null);
			
			if (exitListener != null)
			{
				exitListener.run();
			}
		}
		else
		{
			selectedFile = null;
			
			// A list that is still set, as after a file was picked, is reused, so its selection is
			// kept.
			if (fileList == null)
			{
				fileList = buildFileList();
				
				if (savedIndex >= 0)
				{
					try
					{
						// savedIndex may be past the end if the directory changed since it was
						// saved; the exception is ignored and the default selection stays.
						fileList.setSelectedIndex(savedIndex, true);
					}
					catch (Exception e)
					{
					}
				}
			}
			
			if (errorMessage == null)
			{
				display.setCurrent(fileList);
			}
			else
			{
				errorAlert.setString(errorMessage);
				errorMessage = null;

				// The alert is shown first and the list becomes current once it is dismissed.
				display.setCurrent(errorAlert, fileList);
			}
		}
	}
	
	private List buildFileList()
	{
		Enumeration entries = null;
		String[] stringList = null;
		
		try
		{ 
			//Fails if the FileConnection API is not available
			Class.forName("javax.microedition.io.file.FileConnection");

			//Connector.open may throw some exceptions, signaling
			//the reasons why it could not locate the resource for
			//the specified URL. Whenever this happens, we ignore it,
			//assuming the browser was not placed in a valid location
			//within the filesystem.			
			Vector entriesList = new Vector();
			
			if (currentPath != null && currentPath.length() != 0)
			{
				FileConnection fcon = null;
				
				try
				{
					fcon = (FileConnection) Connector.open("file:///" + currentPath);
					// Passing true includes hidden entries; directory names end in '/', which the
					// sort and the icon choice rely on.
					entries = fcon.list("*", true);
				}
				catch (Exception e)
				{
					// An unreachable path falls back to the roots and forgets the path.
					currentPath = null;
					entries = FileSystemRegistry.listRoots();
				}
				finally
				{
					if (fcon != null)
					{
						fcon.close();
					}
				}
			}
			else
			{
				entries = FileSystemRegistry.listRoots();
			}
			
			if (entries != null)
			{
				while (entries.hasMoreElements())
				{
					entriesList.addElement(entries.nextElement());
				}
			}
			
			//Convert Vector to String[]
			stringList = new String[entriesList.size()];
			entriesList.copyInto(stringList);
		}
		catch (Throwable t)
		{
			errorMessage = "Error is ocurred. Please, send this information to developer" + "\n" +
					"code." + "Part : " + getClass().getName() + " [" + 3 + "]" + "\n" +
					t.getClass().getName() + ((errorMessage = t.getMessage()) != null ? " : " + errorMessage : "");
		}
		
		// Null here when the FileConnection class is missing or another failure occurred; the list
		// is then shown empty.
		if (stringList == null)
		{
			stringList = new String[0];
		}
		
		String temp;
		int i;
		
		//Shell sort, directories first
		int h = stringList.length >> 1;
		
		while (h > 0)
		{
			for (i = h; i < stringList.length; i++)
			{
				temp = stringList[i];
				int j;
				for (j = i; j >= h && greaterThan(stringList[j - h], temp); j -= h)
				{
					stringList[j] = stringList[j - h];
				}
				stringList[j] = temp;
			}
			
			h >>= 1;
		}
		
		//Create image list
		Image[] icons = new Image[stringList.length];
		
		//Init image list
		for (i = 0; i < icons.length; i++)
		{
			//Dir icon
			if (stringList[i].endsWith("/"))
			{
				icons[i] = dirIcon;
			}
			//Qst icon
			else if (stringList[i].endsWith(".qst") || stringList[i].endsWith(".QST"))
			{
				icons[i] = questIcon;
			}
			//Unknown icon
			else
			{
				icons[i] = unknownIcon;
			}
		}
		
		//Create list
		List list = new List("File list", List.IMPLICIT, stringList, icons);
		
		//Create list commands
		list.addCommand(upCommand);
		list.setCommandListener(this);
		
		return list;
	}
	
	private static Image loadImage(String fileName)
	{
		Image image = null;
		
		try
		{
			image = Image.createImage(fileName);
		}
		catch (Exception e)
		{
		}
		
		return image;
	}
	
	/**
	 * Ordering for the sort: any directory ranks before any file, and within each group names
	 * compare with String.compareTo, which is case-sensitive, so "B/" sorts before "a/".
	 */
	private static boolean greaterThan(String s1, String s2)
	{
		if (s1.endsWith("/"))
		{
			if (s2.endsWith("/"))
			{
				return (s1.compareTo(s2) > 0);
			}
			else
			{
				return false;
			}
		}
		else
		{
			if (s2.endsWith("/"))
			{
				return true;
			}
			else
			{
				return (s1.compareTo(s2) > 0);
			}
		}
	}
	
	private boolean changeDirectory(String name)
	{
		if (name == null)
		{
			//Cannot move Up
			if (currentPath == null || currentPath.length() == 0)
			{
				// The only false result, so Up at the roots or on an empty path changes nothing.
				return false;
			}
			
			//Move up
			int index = currentPath.lastIndexOf('/', currentPath.length() - 2);
			
			if (index < 0)
			{
				currentPath = null;
				
				return true;
			}
			
			currentPath = currentPath.substring(0, index + 1);
			
			return true;
		}
		
		if (currentPath == null)
		{
			currentPath = name;
			
			return true;
		}
		
		// A non-null name is always accepted; names taken from the list already carry a trailing
		// '/' for directories.
		currentPath += name;
		
		return true;
	}
	
	public final void saveState()
	{
		if (fileList != null)
		{
			// Keeps the current selection so the next start reopens at the same entry.
			savedIndex = fileList.getSelectedIndex();
		}
		
		try
		{
			//Delete old store
			try
			{
				// The store is recreated so the new record gets id 1, the id the constructor
				// reads; when no store exists the deletion fails, which is ignored.
				RecordStore.deleteRecordStore("MobileQuest_fw_data");
			}
			catch (RecordStoreException e)
			{
			}
			
			//Try open history store
			store = RecordStore.openRecordStore("MobileQuest_fw_data", true);
			
			//Set information about last location
			if (currentPath != null)
			{
				//Write information about last location to store
				ByteArrayOutputStream bas = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bas);
				
				//Activity data
				dos.writeUTF(currentPath);
				
				dos.writeInt(history.size());
				for (int i = 0; i < history.size(); i++)
				{
					dos.writeInt(((Integer) history.elementAt(i)).intValue());
				}
				
				dos.writeInt(savedIndex);
				
				byte[] bb = bas.toByteArray();
				
				//Add record to store
				store.addRecord(bb, 0, bb.length);
			}
		}
		catch (RecordStoreException e)
		{
			// Errors here are only kept in errorMessage and appear only if run() is called
			// afterwards.
			errorMessage = "Error is ocurred. Please, send this information to developer" + "\n" +
					"code." + "Part : " + getClass().getName() + " [" + 5 + "]" + "\n" +
					e.getClass().getName() + ((errorMessage = e.getMessage()) != null ? " : " + errorMessage : "");
		}
		catch (IOException e)
		{
			errorMessage = "Error is ocurred. Please, send this information to developer" + "\n" +
					"code." + "Part : " + getClass().getName() + " [" + 6 + "]" + "\n" +
					e.getClass().getName() + ((errorMessage = e.getMessage()) != null ? " : " + errorMessage : "");
		}
		finally
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (RecordStoreException e)
				{
					errorMessage = "Error is ocurred. Please, send this information to developer" + "\n" +
							"code." + "Part : " + getClass().getName() + " [" + 7 + "]" + "\n" +
							e.getClass().getName() + ((errorMessage = e.getMessage()) != null ? " : " + errorMessage : "");
				}
			}
			
			store = null;
		}
	}
	
	public final void commandAction(Command command, Displayable displayable)
	{
		if (displayable == fileList)
		{
			if (command == List.SELECT_COMMAND)
			{
				//Get selected element
				int selected = fileList.getSelectedIndex();
				
				//Test if selected someting
				if (selected < 0 || selected >= fileList.size())
				{
					return;
				}
				
				if (changeDirectory(fileList.getString(selected)))
				{
					if (currentPath.endsWith("/"))
					{
						// Only a directory change is pushed and forces a rebuild; a chosen file
						// keeps the current list, and run() steps back to its directory.
						history.addElement(new Integer(selected));
						fileList = null;
					}
					
					// Cleared so a freshly built directory list keeps its default selection.
					savedIndex = -1;
					
					reload();
				}
				
				return;
			}
			
			if (command == upCommand)
			{
				// Up at the roots leaves the browser through the exit listener.
				if (currentPath == null)
				{
					if (exitListener != null)
					{
						exitListener.run();
					}
					
					return;
				}

				if (changeDirectory(null))
				{
					fileList = null;
					// The parent's stored index reselects the directory that was opened; with an
					// empty stack the first entry is chosen.
					savedIndex = history.size() == 0 ? 0 : ((Integer) history.lastElement()).intValue();
					
					//Restore selected
					if (history.size() > 0)
					{
						// Pops the index just used, keeping one entry per directory level below
						// the current path.
						history.setSize(history.size() - 1);
					}
					
					reload();
				}
				
				return;
			}
		}
		
		if (displayable == errorAlert)
		{
			if (command == selectCommand)
			{
				// After an error the existing list is shown again without preselection; with no
				// list the exit listener runs instead.
				if (fileList != null)
				{
					savedIndex = -1;
					
					reload();
				}
				else
				{
					if (exitListener != null)
					{
						exitListener.run();
					}
				}
				
				return;
			}
		}
	}
}
