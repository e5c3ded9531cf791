/*
 * Drives one player, started once for the whole class, through saving, loading and deleting quest
 * states by waiting for status texts and pressing keys, then checks the shown text, the inventory
 * and the stored save list. The helpers saveAs and pick wrap the name prompt and the list of
 * saves. The last test skips the player and writes and reads one record through IniStore directly.
 */
package pridevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.IniStore;
import unnamed.PropertyMap;

/**
 * Saving, loading and deleting quest states, and the record format under them.
 */
public class SaveLoadTest {
    /**
     * Shared by every test, so each test that plays recompiles the quest first instead of building
     * on what an earlier test left.
     */
    private static QuestCanvas player;

    @BeforeClass
    public static void startPlayer() {
        player = Phone.startPlayer();
    }

    private static void saveAs(String name) {
        Phone.waitFor(player, "status", "Saving");
        // Waiting for the TextBox first keeps the cast below from meeting the screen that was
        // current before the prompt.
        Phone.waitForCurrent("javax.microedition.lcdui.TextBox");
        ((TextBox) Phone.current()).setString(name);
        Phone.command("Accept");
    }

    /** Picks a save by its name in the list that "Load state" or "Delete state" shows. */
    private static void pick(String name) {
        unnamed.ScrollList saves = (unnamed.ScrollList) Phone.field(player, "listMenu");
        // The selected entry is checked before each press, so a save that is already selected is
        // picked with no movement; ten presses bound the search.
        for (int i = 0; i < 10 && !name.equals(saves.getItem(saves.getSelectedIndex())); i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void aSavedStateLoadsAndPlaysOnThenIsDeleted() {
        player.compileSource("/quests/save.qst");
        saveAs("slot one");
        Phone.waitFor(player, "status", "Saved");

        // played again from its start, where an empty name cancels the save
        player.compileSource("/quests/save.qst");
        // An empty name cancels rather than saves, so "slot one" stays the one save made in this
        // test.
        saveAs("");
        Phone.waitFor(player, "status", "Canceled");
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.FIRE);
        Phone.waitForText(player, "in room");

        Phone.menu(0);
        // Menu entry 0 opens the load list, which the player marks as state 4; entry 4 below opens
        // the delete list as state 5.
        assertEquals(4, Phone.state(player));
        pick("slot one");
        Phone.waitFor(player, "status", "Loaded");
        // The empty middle line survives loading, so one saved value carries several lines.
        assertEquals("first line\n\nafter an empty line\n", Phone.shown(player, "textPanel"));
        ItemUseMenu inventory = (ItemUseMenu) Phone.field(player, "inventory");
        assertEquals(1, inventory.getCount("Gem", false));
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.FIRE);
        Phone.waitForText(player, "in room 7");

        Phone.menu(4);
        assertEquals(5, Phone.state(player));
        pick("slot one");
        Phone.waitFor(player, "status", "Deleted");
        // The deleted name must also be gone from the "list" vector in the ".list" record.
        assertEquals(-1, IniStore.load(".list").getVector("list").indexOf("slot one"));
    }

    @Test
    public void aStateSavedAtALabelRestartsThere() {
        player.compileSource("/quests/save.qst");
        saveAs("");
        Phone.waitFor(player, "status", "Canceled");
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        // Down before fire takes the other way, to the point where the quest's checkpoint label
        // stands, and the state is saved there.
        Phone.press(Phone.FIRE);
        saveAs("at label");
        Phone.waitFor(player, "status", "Saved");
        Phone.menu(0);
        pick("at label");
        Phone.waitForText(player, "back at the checkpoint");
    }

    @Test
    public void recordsKeepSectionsAndMultiLineValuesWithEmptyLines() {
        PropertyMap record = new PropertyMap();
        record.put("plain", "a = b: c");
        record.put("text.text", "\nfirst\n\n  \nlast\n");
        record.put("menu.data.0", "Go");
        assertTrue(IniStore.save("rules", record));
        PropertyMap loaded = IniStore.load("rules");
        assertEquals("a = b: c", loaded.getString("plain"));
        // The line of two spaces comes back empty, while empty lines and the leading and trailing
        // newlines are kept.
        assertEquals("\nfirst\n\n\nlast\n", loaded.getString("text.text"));
        // subtable("menu") drops the "menu." prefix, so "data.0" finds the value stored as
        // "menu.data.0".
        assertEquals("Go", loaded.subtable("menu").getString("data.0"));
        // A record never saved loads as null, not as an empty map.
        assertNull(IniStore.load("no such record"));
    }
}
