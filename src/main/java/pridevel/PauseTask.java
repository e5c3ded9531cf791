package pridevel;

import java.util.TimerTask;

/**
 * Fires once after a pause and hands the stored choice code to the interpreter.
 */
final class PauseTask extends TimerTask {

    private final QuestCanvas owner;
    private int pauseCode;
    PauseTask(final QuestCanvas root) {
        this.owner = root;
    }

    public final TimerTask setPauseCode(final int code) {
        this.pauseCode = code;
        return this;
    }

    public final void run() {
        // Runs on the timer thread, not the event thread.
        QuestCanvas.getStatus(owner).remove("pause");
        QuestCanvas.getInterpreter(owner).choose(pauseCode);
    }
}
