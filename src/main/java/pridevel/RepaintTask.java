/*
 * Runnable that repaints its canvas, used as the status overlay's callback.
 */
package pridevel;

final class RepaintTask implements Runnable {

    private final QuestCanvas canvas;
    RepaintTask(final QuestCanvas console) {
        this.canvas = console;
    }

    public final void run() {
        canvas.repaint();
    }
}
