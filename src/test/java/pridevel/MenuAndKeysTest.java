package pridevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.KeyLayoutScreen;

/**
 * The player's menu and keys: reset, variables, potential locals, log, fonts, redefine keys, exit.
 */
public class MenuAndKeysTest {
    private static boolean flag(QuestCanvas player, String name) {
        // Reads a private boolean field of the player by its name.
        return ((Boolean) Phone.field(player, name)).booleanValue();
    }

    @Test
    public void eachMenuItemAndKeyWorksFromThePlayer() {
        QuestCanvas player = Phone.startPlayer();
        player.compileSource("/quests/menu.qst");
        Phone.waitForText(player, "at the start");
        Phone.press(Phone.LEFT_SOFT);
        // Moves the quest past its start, so the reset below has something to undo.
        Phone.press(Phone.FIRE);
        Phone.waitForText(player, "next");

        // variables: from the menu and with '*'; back or '*' closes them
        Phone.menu(2);
        assertTrue(flag(player, "showVariables"));
        assertTrue(Phone.shown(player, "variablesPanel").indexOf("y = 2") >= 0);
        Phone.press(Phone.BACK);
        assertFalse(flag(player, "showVariables"));
        Phone.press(Phone.STAR);
        assertTrue(flag(player, "showVariables"));
        Phone.press(Phone.STAR);
        assertFalse(flag(player, "showVariables"));

        // reset: variables and inventory cleared, the quest from its start
        Phone.menu(1);
        Phone.waitForText(player, "at the start");
        assertEquals("", Phone.variables(player));
        // The count after reset is 1, not more, so the old inventory was cleared before the start
        // ran again.
        assertEquals(1, ((ItemUseMenu) Phone.field(player, "inventory")).getCount("Stone", false));

        // potential locals, the log on '0', the next font on '#'
        Phone.menu(3);
        assertTrue(flag(player, "showLog"));
        assertTrue(Phone.shown(player, "logPanel").indexOf("potential locals of file 0: y") >= 0);
        Phone.press('0');
        assertFalse(flag(player, "showLog"));
        Phone.press(Phone.POUND);
        assertTrue(Phone.shown(player, "logPanel").indexOf("now font is") >= 0);

        // menus and lists close on back
        Phone.menu(0);
        Phone.waitFor(player, "status", "No saves");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.BACK);
        assertEquals(0, Phone.state(player));

        // redefine keys: all asked again; the soft keys swapped are in force and stored
        Phone.menu(6);
        Phone.waitForCurrent("unnamed.KeyLayoutScreen");
        // The first key answers the "any key" prompt, as answerKeyPrompts does. The rest follow
        // the prompt order with the two soft keys swapped, and the closing '#' presses skip the
        // remaining prompts.
        int[] keys = {'1', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#', Phone.RIGHT_SOFT, Phone.LEFT_SOFT,
                Phone.CALL, Phone.BACK, Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.FIRE, '#', '#', '#'};
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
        }
        Phone.waitForCurrent("pridevel.QuestCanvas");
        Phone.waitFor(player, "status", "Keys updated");
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("the right soft key now opens the buttons", 2, Phone.state(player));
        Phone.press(Phone.BACK);
        KeyLayoutScreen stored = new KeyLayoutScreen(Phone.display().getDisplay());
        // A fresh screen reads the stored layout, where the right soft key now sits at index 12.
        assertFalse(stored.loadLayout());
        assertEquals(12, stored.indexOfKey(Phone.RIGHT_SOFT));

        // exit: the interpreter is unloaded and the suite ends
        Phone.press(Phone.LEFT_SOFT);
        // Seven Downs reach the last item of the left soft menu.
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.pause(500);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MobileQuestMIDlet);
        // The interpreter's state field is 0 once it is unloaded.
        assertEquals(0, ((Integer) Phone.field(QuestCanvas.getInterpreter(player), "state")).intValue());
    }
}
