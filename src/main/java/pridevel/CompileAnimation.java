package pridevel;

import unnamed.MessageOverlay;

/**
 * One frame of the compile animation: shows a timed message on an overlay and repaints the canvas.
 */
final class CompileAnimation implements Runnable {
    /**
     * The ms argument is ignored, and every message shows for 500 ms.
     */
    public CompileAnimation(QuestCanvas game, MessageOverlay target, Object item, String label, int ms) {
        this.game = game;
        this.target = target;
        this.item = item;
        this.label = label;
        // A fixed delay is used; the passed value is ignored
        delay = 500;
    }

    /**
     * Returns this so the call can be chained on construction, as in new
     * CompileAnimation(...).setNext(r).
     */
    public final CompileAnimation setNext(Runnable next) {
        this.next = next;
        return this;
    }

    public final void run() {
        // next stays null unless setNext was called first, and the repaint follows the show call.
        target.showTimedWithCallback(item, delay, label, next);
        game.repaint();
    }

    /**
     * Only this field is final. The others are set in the constructor, and only next is assigned
     * again later.
     */
    private final QuestCanvas game;

    private MessageOverlay target;

    private Object item;

    private String label;

    private int delay;

    private Runnable next;
}
