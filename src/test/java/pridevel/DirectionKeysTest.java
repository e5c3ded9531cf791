/*
 * Starts the player on a long quest, reads the line height from the text area's renderer and the
 * page height from its areaH field, then presses Down, Right, Left and Up and checks scrollOffset
 * after each step: one line, then one line plus one page, then back to zero.
 */
package pridevel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The player's direction keys: Up and Down by a line or an item, Left and Right by a page.
 */
public class DirectionKeysTest {
    @Test
    public void upAndDownMoveByALineLeftAndRightByAPage() {
        QuestCanvas player = Phone.startPlayer();
        player.compileSource("/quests/long.qst");
        Phone.waitForText(player, "line 80");
        unnamed.WrappedTextArea text = (unnamed.WrappedTextArea) Phone.field(player, "textPanel");
        Phone.display().repaint();
        Phone.display().serviceRepaints();
        int line = ((unnamed.TextRenderer) Phone.field(text, "renderer")).getHeight();
        int page = ((Integer) Phone.field(text, "areaH")).intValue();
        Phone.press(Phone.DOWN);
        assertEquals(line, ((Integer) Phone.field(text, "scrollOffset")).intValue());
        Phone.press(Phone.RIGHT);
        // Right adds a whole page on top of the line already scrolled; with a line of 16 and a
        // page of 200 the offset would be 216.
        assertEquals(line + page, ((Integer) Phone.field(text, "scrollOffset")).intValue());
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP);
        assertEquals(0, ((Integer) Phone.field(text, "scrollOffset")).intValue());
    }
}
