/*
 * Writes two quest files into the emulator's card folder, starts the player once for the class,
 * then opens the browser from the player's menu. The test walks into the folders, picks a quest
 * that includes the other file, checks that the browser reopens in the same folder and stores it,
 * and backs out with Up to the player with its text unchanged.
 */
package pridevel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * "Quest from file": the JSR-75 browser picks a quest from the memory card and the player runs it.
 */
public class FileBrowserTest {
    private static QuestCanvas player;

    @BeforeClass
    public static void startPlayer() throws IOException {
        // The e folder under the emulator's filesystem is the card root that the browser lists as
        // e/.
        File quests = new File(System.getProperty("user.home"), ".microemulator/filesystem/e/quests");
        quests.mkdirs();
        write(new File(quests, "browse.qst"), ":start\npln from the card\nproc part.qst:piece\nend\n");
        write(new File(quests, "part.qst"), ":piece\npln and its include\nend\n");
        player = Phone.startPlayer();
    }

    private static void write(File file, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("US-ASCII"));
        out.close();
    }

    /** Waits for the browser's list, then picks the entry with the given name. */
    private static void pick(String name) {
        Phone.waitForCurrent("javax.microedition.lcdui.List");
        List list = (List) Phone.current();
        // Presses Down at most 50 times until the selected entry has the name, reading the list
        // from the display again after each press.
        for (int i = 0; i < 50 && !name.equals(list.getString(list.getSelectedIndex())); i++) {
            Phone.press(Phone.DOWN);
            list = (List) Phone.current();
        }
        assertEquals(name, list.getString(list.getSelectedIndex()));
        // Choosing an entry is sent as the list's SELECT_COMMAND, then the browser is given 300 ms
        // to react.
        Phone.display().commandAction(List.SELECT_COMMAND, list);
        Phone.pause(300);
    }

    @Test
    public void aQuestPickedOnTheCardPlaysWithItsInclude() {
        Phone.menu(5);
        pick("e/");
        pick("quests/");
        List files = (List) Phone.current();
        assertEquals("browse.qst", files.getString(0));
        assertEquals("part.qst", files.getString(1));
        pick("browse.qst");
        Phone.waitForCurrent("pridevel.QuestCanvas");
        Phone.waitForText(player, "from the card\nand its include\n");
        String text = Phone.shown(player, "textPanel");

        // the browser opens in the same folder, also after the suite is started again
        Phone.menu(5);
        Phone.waitForCurrent("javax.microedition.lcdui.List");
        assertEquals("browse.qst", ((List) Phone.current()).getString(0));
        // The browser is reached through player.inputAction.midlet.browser; after saveState a new
        // FileBrowser reads back e/quests/ as its currentPath.
        FileBrowser browser = (FileBrowser) Phone.field(Phone.field(Phone.field(player, "inputAction"), "midlet"), "browser");
        browser.saveState();
        assertEquals("e/quests/", Phone.field(new FileBrowser(Phone.display().getDisplay()), "currentPath"));

        // "Up" at the roots returns to the player with nothing loaded
        Phone.command("Up");
        Phone.pause(300);
        Phone.command("Up");
        Phone.pause(300);
        // After two Up commands the roots are listed with e/ last; a third Up leaves the browser.
        assertEquals("e/", ((List) Phone.current()).getString(((List) Phone.current()).size() - 1));
        Phone.command("Up");
        Phone.waitForCurrent("pridevel.QuestCanvas");
        Phone.pause(300);
        assertEquals(text, Phone.shown(player, "textPanel"));
    }
}
