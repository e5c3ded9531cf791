/*
 * Starts the player once for the class and runs quests through it, reading the status overlay,
 * text area, inventory menu and the player's state with Phone's reflection helpers. The first test
 * goes in order through item use, a second list of targets, the input TextBox, a wait for any key,
 * a pause, the sound message and the text colours. The other two check that counts add up, that
 * items with none left are hidden, and that an item's own use is listed before its targets.
 */
package pridevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Inventory and item use, the input box, waiting for a key, pause, sound and colour statements.
 */
public class InventoryAndInputTest {
    private static QuestCanvas player;

    @BeforeClass
    public static void startPlayer() {
        player = Phone.startPlayer();
    }

    @Test
    public void itemsInputKeysPauseSoundAndColours() {
        player.compileSource("/quests/inventory.qst");
        Phone.waitForText(player, "ready");
        Phone.waitFor(player, "status", "+1 Rope");
        Phone.waitFor(player, "status", "+2 Coin");
        Phone.waitFor(player, "status", "-1 Coin");
        Phone.waitFor(player, "status", "no more Key");

        // the inventory lists what is left; the rope's own label runs directly
        Phone.press(Phone.CALL);
        // State 3 is the inventory opened by the call key; state 0 is the text again.
        assertEquals(3, Phone.state(player));
        ItemUseMenu inventory = (ItemUseMenu) Phone.field(player, "inventory");
        assertEquals("1 Rope", inventory.getItem(0));
        assertEquals("1 Coin", inventory.getItem(1));
        // FIRE on Rope runs its own label at once, with no target list.
        Phone.press(Phone.FIRE);
        Phone.waitForText(player, "rope used");
        assertEquals(0, Phone.state(player));

        // the coin has two targets: a second list; back leaves it, then the inventory
        Phone.press(Phone.CALL);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // inUseMode is set while the coin's targets are shown; one BACK leaves them and stays in
        // the inventory.
        assertTrue(((Boolean) Phone.field(inventory, "inUseMode")).booleanValue());
        Phone.press(Phone.BACK);
        assertEquals(3, Phone.state(player));
        Phone.press(Phone.FIRE);
        // The first target's text is read from the menu, so the expected line follows whatever the
        // quest names it.
        String target = ((unnamed.ScrollList) Phone.field(inventory, "menu")).getItem(0);
        Phone.press(Phone.FIRE);
        Phone.waitForText(player, "coin in " + target);
        Phone.press(Phone.CALL);
        // CALL then BACK opens the inventory and closes it again, back to state 0.
        Phone.press(Phone.BACK);
        assertEquals(0, Phone.state(player));

        // input box, any key, pause, sound, colours
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.FIRE);
        Phone.waitForCurrent("javax.microedition.lcdui.TextBox");
        ((TextBox) Phone.current()).setString("Alice");
        Phone.command("Accept");
        Phone.waitForText(player, "you said Alice");
        Phone.waitFor(player, "status", "press key");
        Phone.press('5');
        Phone.waitForText(player, "key 5");
        Phone.waitFor(player, "status", "Paused...");
        Phone.waitForText(player, "after pause");
        Phone.waitFor(player, "status", "sound tune!");
        // The sound statement leaves a message in the log panel rather than playing a tune.
        assertTrue(Phone.shown(player, "logPanel").indexOf("sounds playing is not supported") >= 0);
        Phone.waitFor(player, "status", "nothing more");
        unnamed.WrappedTextArea text = (unnamed.WrappedTextArea) Phone.field(player, "textPanel");
        // These are the foreground and background colours that the quest's colour statements set.
        assertEquals(0xff0000, text.getForegroundColor());
        assertEquals(0x00ff00, text.getBackgroundColor());
    }

    @Test
    public void countsAddUpAndItemsWithNoneLeftAreHidden() {
        player.compileSource("/quests/items.qst");
        Phone.waitForText(player, "lamps 3 oil 0 map 0");
        Phone.press(Phone.CALL);
        ItemUseMenu inventory = (ItemUseMenu) Phone.field(player, "inventory");
        assertEquals("3 Lamp", inventory.getItem(0));
        // Oil and map are at 0, so Lamp is the only entry and getItem(1) returns null.
        assertEquals(null, inventory.getItem(1));
    }

    @Test
    public void anItemsOwnUseComesFirstBeforeItsTargets() {
        player.compileSource("/quests/items.qst");
        Phone.waitForText(player, "lamps");
        Phone.press(Phone.CALL);
        Phone.press(Phone.FIRE);
        unnamed.ScrollList targets = (unnamed.ScrollList) Phone.field(Phone.field(player, "inventory"), "menu");
        // An item with its own use lists "** Use item **" first, so FIRE on entry 0 runs the
        // lamp's use, not the door.
        assertEquals("** Use item **", targets.getItem(0));
        assertEquals("door", targets.getItem(1));
        Phone.press(Phone.FIRE);
        Phone.waitForText(player, "lamp lit");
    }
}
