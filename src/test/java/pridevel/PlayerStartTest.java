package pridevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The quest player starts as a phone starts it: first-run key prompts, then the bundled quest.
 */
public class PlayerStartTest {
    @Test
    public void firstStartAsksForKeysThenPlaysTheInitialQuest() {
        QuestCanvas player = Phone.startPlayer();
        assertTrue(Phone.shown(player, "textPanel").startsWith("Welcome to MobileQuest."));

        Phone.press(Phone.LEFT_SOFT);
        assertEquals("the left soft key opens the buttons", 2, Phone.state(player));
        Phone.press(Phone.FIRE);
        Phone.waitForText(player, "MobileQuest plays text quests.");
        assertEquals(0, Phone.state(player));

        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("the right soft key opens the menu", 1, Phone.state(player));
    }
}
