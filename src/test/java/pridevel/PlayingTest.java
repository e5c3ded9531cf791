package pridevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Quests played by the player: text, buttons, jumps, variables, conditions, substitutions,
 * comments and includes.
 */
public class PlayingTest {
    private static QuestCanvas player;

    @BeforeClass
    public static void startPlayer() {
        player = Phone.startPlayer();
    }

    @Test
    public void aQuestPlaysThroughItsButtons() {
        player.compileSource("/quests/play.qst");
        Phone.waitForText(player, "in sub");
        assertEquals("Hello, world!\n\nafter comments\nand-ok\nor-ok\n14-Bob-A- -\nend\nin sub\n", Phone.shown(player, "textPanel"));
        String variables = Phone.variables(player);
        assertTrue(variables, variables.indexOf("a = 1\nb = 2\nname = Bob\nx = 14\ny = 20\n") >= 0);

        // the first button: a label visited once, a goto, perkill, rnd, time and a bare end
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.FIRE);
        Phone.waitForText(player, "rnd-ok");
        assertEquals("second visited 1 time\ntime-ok\nrnd-ok\n", Phone.shown(player, "textPanel"));
        assertTrue(Phone.variables(player).indexOf("x = ") < 0);
        Phone.waitFor(player, "status", "no commands!");

        // an include from the same folder, and back
        player.compileSource("/quests/play.qst");
        Phone.waitForText(player, "in sub");
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForText(player, "in other file");
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.FIRE);
        Phone.waitForText(player, "in sub");

        // a missing label stops that run only
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(player, "status", "bad label: play.qst:missing");
        player.compileSource("/quests/play.qst");
        Phone.waitForText(player, "in sub");
    }

    @Test
    public void expressionsFollowTheirOperatorRules() {
        player.compileSource("/quests/expressions.qst");
        Phone.waitForText(player, "done");
        String variables = Phone.variables(player);
        String[] expected = {"precedence = 14", "brackets = 20", "fraction = 3.5", "byzero = 0", "nonnumber = 5",
                "same = true", "less = true", "both = true", "either = true", "amp = 0", "bar = true", "negated = false"};
        for (int i = 0; i < expected.length; i++) {
            assertTrue(expected[i] + " in " + variables, variables.indexOf(expected[i] + "\n") >= 0);
        }
    }

    @Test
    public void substitutionsExpandInTextNamesAndLabels() {
        player.compileSource("/quests/substitutions.qst");
        Phone.waitForText(player, "room");
        assertEquals("[3] [3.5] [A] [ ] [\n] [word] [named]\nroom two\n", Phone.shown(player, "textPanel"));
    }
}
