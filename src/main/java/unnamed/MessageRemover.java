/*
 * Timer task that removes the overlay message stored under its numeric id, then runs the overlay's
 * change callback.
 */
package unnamed;

import java.util.TimerTask;

final class MessageRemover extends TimerTask {
  private int id;
  private final MessageOverlay overlay;

  MessageRemover(MessageOverlay overlay) {
    this.overlay = overlay;
  }

  public final TimerTask setId(int id) {
    this.id = id;
    return this;
  }

  public final void run() {
    this.overlay.remove(new Integer(this.id));
    this.overlay.notifyChanged();
  }
}
