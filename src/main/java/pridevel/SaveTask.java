/*
 * Saves the game under the text set by setText, or shows "Canceled" for 10000 ms when that text is
 * null or empty; either way it then removes the "save" status entry and restarts the interpreter
 * thread.
 */
package pridevel;

import unnamed.MessageOverlay;

/**
 * Saves under the entered text, or reports that saving was canceled.
 */
final class SaveTask implements Runnable {
    private final QuestCanvas game;

    private String text;

    SaveTask(QuestCanvas game) {
        this.game = game;
    }

    /**
     * Call before run; returns this for chaining.
     */
    public final Runnable setText(String text) {
        this.text = text;
        return this;
    }

    public final void run() {
        if (text != null && text.length() > 0) {
            QuestCanvas.saveRecord(game, text);
        } else {
            QuestCanvas.getStatus(game).showTimed(10000, MessageOverlay.withColor("Canceled", 0xffff));
        }
        QuestCanvas.getStatus(game).remove("save");
        QuestCanvas.getInterpreter(game).startThread();
    }
}
