/*
 * Starts the player once for the class and compiles one quest after another into it with
 * compileSource; each wait holds until the text appears and the interpreter's state is not 2. The
 * checks compare the text panel, the status overlay, the log and the variables dump, so expected
 * strings carry their exact line breaks. Log checks take its length before a run and search only
 * after it, since the log keeps lines from earlier tests.
 */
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
        // The variables are matched as one run of lines, a through y, so the dump must list them
        // in this order with nothing between.
        assertTrue(variables, variables.indexOf("a = 1\nb = 2\nname = Bob\nx = 14\ny = 20\n") >= 0);

        // the first button: a label visited once, a goto, perkill, rnd, time and a bare end
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.FIRE);
        Phone.waitForText(player, "rnd-ok");
        assertEquals("second visited 1 time\ntime-ok\nrnd-ok\n", Phone.shown(player, "textPanel"));
        // No "x = " line is left, so the button's run has removed x.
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
        // Compiling again after the bad label leaves the player on a fresh run of the quest.
        player.compileSource("/quests/play.qst");
        Phone.waitForText(player, "in sub");
    }

    @Test
    public void expressionsFollowTheirOperatorRules() {
        player.compileSource("/quests/expressions.qst");
        Phone.waitForText(player, "done");
        String variables = Phone.variables(player);
        // Each entry is matched with its newline, so "chain = 5" is not found inside a line such
        // as "chain = 50".
        String[] expected = {"precedence = 14", "brackets = 20", "fraction = 3.5", "byzero = 0", "nonnumber = 5",
                "same = true", "less = true", "both = true", "either = true", "amp = 0", "bar = true", "negated = false",
                "chain = 5", "halves = 2"};
        for (int i = 0; i < expected.length; i++) {
            assertTrue(expected[i] + " in " + variables, variables.indexOf(expected[i] + "\n") >= 0);
        }
    }

    @Test
    public void substitutionsExpandInTextNamesAndLabels() {
        player.compileSource("/quests/substitutions.qst");
        Phone.waitForText(player, "room");
        assertEquals("[3] [3.5] [A] [ ] [\n] [word] [named]\n[x#%me$]\nroom two\n", Phone.shown(player, "textPanel"));
    }

    @Test
    public void labelsIgnoreCaseAndAGotoToAMissingOneEndsTheRun() {
        // Only log text past this length is searched, so an "exception" from an earlier test does
        // not count.
        int logged = Phone.shown(player, "logPanel").length();
        player.compileSource("/quests/labels.qst");
        Phone.waitFor(player, "status", "bad label: labels.qst:nowhere");
        assertEquals("first next\n", Phone.shown(player, "textPanel"));
        assertTrue(Phone.shown(player, "logPanel").indexOf("exception", logged) < 0);
    }

    @Test
    public void includedFilesKeepTheirOwnLocalsAndLabels() {
        player.compileSource("/quests/files.qst");
        Phone.waitForText(player, "files");
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.FIRE);
        Phone.waitForText(player, "part 5");
        String variables = Phone.variables(player);
        // The included file's locals are dumped under their own "-- file #1 --" header, apart from
        // file 0.
        assertTrue(variables, variables.indexOf("-- file #1 --\nz = 1\n") >= 0);

        // a file with no static label, reached through a label named by a variable
        player.compileSource("/quests/files.qst");
        Phone.waitForText(player, "files");
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForText(player, "#nothing$ here");

        // the same file in another quest: its label is where this quest put it
        player.compileSource("/quests/jump.qst");
        Phone.waitForText(player, "#nothing$ here");
        assertEquals("jump\n#nothing$ here\n", Phone.shown(player, "textPanel"));
    }

    @Test
    public void anotherQuestStopsARunningOne() {
        int logged = Phone.shown(player, "logPanel").length();
        player.compileSource("/quests/loop.qst");
        // The 300 ms pause lets loop.qst start running before menu.qst replaces it.
        Phone.pause(300);
        player.compileSource("/quests/menu.qst");
        Phone.waitForText(player, "at the start");
        assertEquals("at the start\n", Phone.shown(player, "textPanel"));
        assertTrue(Phone.shown(player, "logPanel").indexOf("exception", logged) < 0);
    }

    @Test
    public void afterAPageDownTheFirstButtonInViewIsSelected() {
        player.compileSource("/quests/buttons.qst");
        Phone.waitForText(player, "pick one");
        Phone.press(Phone.LEFT_SOFT);
        // Right moves the view a page down, which selects the first button in view; Down then
        // moves one button on before FIRE.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForText(player, "picked the sixth");
    }
}
