package pridevel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A quest compiled and run through QuestInterpreter2 by the player plays the same from its
 * windows-1251 .qst text and from its .qs1 form.
 */
public class QuestFormatsTest {
    @Test
    public void qstAndQs1GiveTheSameResult() {
        QuestCanvas player = Phone.startPlayer();

        player.compileSource("/quests/formats.qst");
        Phone.waitForText(player, "5");
        String text = Phone.shown(player, "textPanel");
        String variables = Phone.variables(player);
        assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442, \u0401\u0436\u0438\u043a 5\n", text);

        player.compileSource("/quests/formats.qs1");
        Phone.waitForText(player, "5");
        assertEquals(text, Phone.shown(player, "textPanel"));
        assertEquals(variables, Phone.variables(player));
    }
}
