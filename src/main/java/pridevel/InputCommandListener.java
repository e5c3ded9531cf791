package pridevel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * InputCommandListener forwards any command to submitInput of the MIDlet.
 */
final class InputCommandListener implements CommandListener {
    private final MobileQuestMIDlet midlet;

    InputCommandListener(MobileQuestMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * The command and displayable are ignored, so every command submits the typed text.
     */
    public final void commandAction(Command c, Displayable d) {
        MobileQuestMIDlet.submitInput(midlet);
    }
}
