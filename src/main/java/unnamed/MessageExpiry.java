/*
 * Timer task that removes its keyed message from the overlay and runs its callback only if that
 * message was still shown when the task fired.
 */
package unnamed;

import java.util.TimerTask;

final class MessageExpiry extends TimerTask {
  private Object message;
  private Runnable onExpire;
  private final MessageOverlay overlay;

  MessageExpiry(MessageOverlay overlay) {
    this.overlay = overlay;
  }

  public final TimerTask setup(Object message, Runnable onExpire) {
    this.message = message;
    this.onExpire = onExpire;
    return this;
  }

  public final void run() {
    boolean was = this.overlay.contains(this.message);
    this.overlay.remove(this.message);
    if (was) {
      this.onExpire.run();
    }
  }
}
