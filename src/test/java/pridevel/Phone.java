package pridevel;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs one MIDlet of the suite in MicroEmulator's headless runner, in this JVM, and
 * presses its keys as a user does.
 */
final class Phone {
    /**
     * Negative codes are used for the navigation and soft keys. Printable keys use their own
     * character.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int STAR = '*';
    static final int POUND = '#';
    /** The keys a user gives at the first-run prompts for "call" and "on/off". */
    static final int CALL = 'c';
    /**
     * The key given for on/off at the first-run prompts, which then acts as back.
     */
    static final int BACK = 'b';

    private Phone() {
    }

    /**
     * Starts the MIDlet with the suite's properties; the classes load from the test class path.
     */
    static void start(String midletClass) {
        Headless.main(new String[] {"--quiet", "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem",
                midletClass, "--propertiesjad", "MobileQuest.jad"});
    }

    /**
     * Starts the quest player and answers the first-run key prompts.
     */
    static QuestCanvas startPlayer() {
        start("pridevel.MobileQuestMIDlet");
        // On a fresh start the key layout prompts come first, before the player canvas becomes
        // current.
        answerKeyPrompts();
        waitForCurrent("pridevel.QuestCanvas");
        QuestCanvas player = (QuestCanvas) current();
        // Returns only once the welcome text is shown and the quest's run has ended.
        waitForText(player, "Welcome");
        return player;
    }

    /**
     * Answers the first-run key prompts: any key, then call, on/off, and '#' to skip volume down.
     */
    static void answerKeyPrompts() {
        waitForCurrent("unnamed.KeyLayoutScreen");
        press('1');
        press(CALL);
        press(BACK);
        press(POUND);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /**
     * Presses and releases a key, and waits until the display has handled both and repainted.
     */
    static void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        // A one-element array lets the anonymous class set the flag, and it also serves as the
        // lock.
        final boolean[] handled = new boolean[1];
        // callSerially runs after the events queued before it, so its run means both key events
        // were handled.
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                synchronized (handled) {
                    handled[0] = true;
                    handled.notifyAll();
                }
            }
        });
        synchronized (handled) {
            // Waits at most 100 times 100 ms, about 10 s, then goes on without failing.
            for (int i = 0; i < 100 && !handled[0]; i++) {
                try {
                    handled.wait(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e.toString());
                }
            }
        }
        // Flushes pending repaints, so checks made after press see the painted state.
        display().serviceRepaints();
    }

    /**
     * Opens the player's menu with the right soft key and runs its item at the given position.
     */
    static void menu(int item) {
        // Each item costs one DOWN, so item 0 is the first entry.
        press(RIGHT_SOFT);
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * Runs the command of the shown screen that has the given label, as its soft key does.
     */
    static void command(String label) {
        try {
            // getCommands is not public MIDP API, so it is reached by reflection on Displayable.
            java.lang.reflect.Method getCommands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
            getCommands.setAccessible(true);
            java.util.Vector commands = (java.util.Vector) getCommands.invoke(current(), new Object[0]);
            for (int i = 0; i < commands.size(); i++) {
                javax.microedition.lcdui.Command command = (javax.microedition.lcdui.Command) commands.elementAt(i);
                if (command.getLabel().equals(label)) {
                    display().commandAction(command, current());
                    // Gives the command's handler time to act before the caller checks the result.
                    pause(100);
                    return;
                }
            }
        } catch (Exception e) {
            // Reflection errors are rethrown unchecked, so the tests need not declare them.
            throw new RuntimeException(e.toString());
        }
        throw new AssertionError("no command " + label + " on " + current());
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e.toString());
        }
    }

    static void waitForCurrent(String className) {
        // Polls for up to about 10 s, in 100 ms steps.
        for (int i = 0; i < 100; i++) {
            if (current() != null && current().getClass().getName().equals(className)) {
                return;
            }
            pause(100);
        }
        throw new AssertionError("not shown: " + className + ", shown: " + current());
    }

    static void waitForText(QuestCanvas player, String part) {
        waitFor(player, "textPanel", part);
    }

    /**
     * Waits until the text of the player's panel or status overlay (by field name) holds part and
     * the quest's thread has ended its run.
     */
    static void waitFor(QuestCanvas player, String fieldName, String part) {
        for (int i = 0; i < 100; i++) {
            if (shown(player, fieldName).indexOf(part) >= 0
                    && ((Integer) field(QuestCanvas.getInterpreter(player), "state")).intValue() != 2) {
                return;
            }
            pause(100);
        }
        throw new AssertionError("\"" + part + "\" not in " + fieldName + ": " + shown(player, fieldName));
    }

    /**
     * The text of a WrappedTextArea field of the player, or the messages of its status overlay.
     */
    static String shown(QuestCanvas player, String fieldName) {
        Object part = field(player, fieldName);
        if (part instanceof unnamed.WrappedTextArea) {
            return ((unnamed.WrappedTextArea) part).getBuffer().toString();
        }
        StringBuffer messages = new StringBuffer();
        java.util.Vector entries = (java.util.Vector) field(part, "messages");
        for (int i = 0; i < entries.size(); i++) {
            // Each entry is an Object[] whose element 1 is the message text.
            messages.append(((Object[]) entries.elementAt(i))[1]).append('\n');
        }
        return messages.toString();
    }

    /**
     * The quest's variables as "View variables" lists them.
     */
    static String variables(QuestCanvas player) {
        return QuestCanvas.getInterpreter(player).dumpVariables("");
    }

    static int state(QuestCanvas player) {
        return ((Integer) field(player, "state")).intValue();
    }

    static Object field(Object owner, String name) {
        // Walks up the superclasses, since getDeclaredField sees only the class's own fields.
        for (Class type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                // Primitive fields come back boxed, which is why callers cast to Integer or
                // Boolean.
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e.toString());
            }
        }
        throw new RuntimeException("no field " + name);
    }
}
