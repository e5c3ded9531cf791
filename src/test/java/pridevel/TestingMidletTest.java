package pridevel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The Testing MIDlet: the key check, then the wrapped text that Left and Right rewrap.
 */
public class TestingMidletTest {
    private static int wrappedLines() {
        Phone.display().repaint();
        Phone.display().serviceRepaints();
        return ((int[]) Phone.field(Phone.current(), "lineBreaks")).length / 2;
    }

    @Test(timeout = 60000)
    public void leftNarrowsTheTextAndAnotherKeyExits() {
        Phone.start("pridevel.Testing");
        Phone.answerKeyPrompts();
        Phone.waitForCurrent("pridevel.WrappedTextScreen");

        int lines = wrappedLines();
        for (int i = 1; i < 80; i++) {
            Phone.display().keyPressed(Phone.LEFT);
        }
        // the last press waits until all of them are handled
        Phone.press(Phone.LEFT);
        assertTrue(wrappedLines() > lines);
        // narrower than one letter: a letter a line
        lines = wrappedLines();
        for (int i = 1; i < 100; i++) {
            Phone.display().keyPressed(Phone.LEFT);
        }
        Phone.press(Phone.LEFT);
        assertTrue(wrappedLines() > lines);
        Phone.press(Phone.RIGHT);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Testing);

        Phone.press('5');
        Phone.pause(300);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Testing);
    }
}
