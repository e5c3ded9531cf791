package pridevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.KeyLayoutScreen;

/**
 * The quest player starts as a phone starts it: first-run key prompts, then the bundled quest.
 */
public class PlayerStartTest {
    @Test
    public void firstStartAsksForKeysThenPlaysTheInitialQuest() throws MIDletStateChangeException {
        Phone.start("pridevel.MobileQuestMIDlet");
        Phone.waitForCurrent("unnamed.KeyLayoutScreen");
        KeyLayoutScreen prompts = (KeyLayoutScreen) Phone.current();
        Phone.answerKeyPrompts();
        // a key that comes after the last prompt, while the layout is saved, has no slot to fill
        prompts.keyPressed('5');
        Phone.waitForCurrent("pridevel.QuestCanvas");
        QuestCanvas player = (QuestCanvas) Phone.current();
        Phone.waitForText(player, "Welcome");
        assertTrue(Phone.shown(player, "textPanel").startsWith("Welcome to MobileQuest."));

        Phone.press(Phone.LEFT_SOFT);
        assertEquals("the left soft key opens the buttons", 2, Phone.state(player));
        Phone.press(Phone.FIRE);
        Phone.waitForText(player, "MobileQuest plays text quests.");
        assertEquals(0, Phone.state(player));

        // a pause and a resume keep the quest where it is
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Phone.pause(300);
        assertTrue(Phone.shown(player, "textPanel").startsWith("MobileQuest plays text quests."));

        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("the right soft key opens the menu", 1, Phone.state(player));
    }
}
