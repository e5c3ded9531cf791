package pridevel;

import java.util.TimerTask;

/**
 * Fires once after a pause and hands the stored run level to the interpreter.
 */
final class PauseTask extends TimerTask {

    private final QuestCanvas owner;
    private int runLevel;
    PauseTask(final QuestCanvas root) {
        this.owner = root;
    }

    public final TimerTask setRunLevel(final int level) {
        this.runLevel = level;
        return this;
    }

    public final void run() {
        // Runs on the timer thread, not the event thread.
        QuestCanvas.getStatus(owner).remove("pause");
        QuestCanvas.getInterpreter(owner).choose(runLevel);
    }
}
