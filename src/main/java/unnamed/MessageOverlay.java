package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Manages a stack of timed text messages rendered at a given screen position.
 * Each message stays visible until it expires or is explicitly removed.
 * Supports optional colour prefixes via {@code @color:<decimal value>;text} format.
 */
public final class MessageOverlay {
  /**
   * SystemFont is the default so paint works before setFont is called; setFont swaps it for every
   * later paint.
   */
  private TextRenderer font = new SystemFont();
  /**
   * Each element is an Object[] {key, text}, kept in insertion order; index 0 is drawn lowest,
   * nearest y.
   */
  private Vector messages = new Vector();
  /**
   * One Timer serves every timed message, so expiry tasks run on its single background thread, not
   * the paint thread.
   */
  private Timer timer = new Timer();
  /**
   * Counter for keys of unkeyed timed messages; each showTimed call takes the next Integer.
   */
  private int nextId = 0;
  private Runnable callback;

  public MessageOverlay() {
  }

  public final MessageOverlay setFont(TextRenderer font) {
    this.font = font;
    return this;
  }

  public final MessageOverlay setCallback(Runnable callback) {
    this.callback = callback;
    return this;
  }

  /** Returns true if a message with the given key is currently displayed. */
  public final boolean contains(Object key) {
    // Linear scan using equals, so an Integer key matches a fresh Integer of the same value. The
    // lock keeps a removal on the Timer thread out of the scan.
    synchronized (this.messages) {
      for (int i = 0; i < this.messages.size(); i++) {
        Object[] entry = (Object[]) this.messages.elementAt(i);
        if (entry[0].equals(key)) {
          return true;
        }
      }
    }
    return false;
  }

  public final void paint(Graphics g, int x, int y) {
    // Held for the whole loop, so a message that expires on the Timer thread waits until the paint
    // is done.
    synchronized (this.messages) {
      for (int i = 0; i < this.messages.size(); i++) {
        Object[] entry = (Object[]) this.messages.elementAt(i);
        // toString lets any stored object be shown, but a null text would throw here.
        String text = entry[1].toString();

        // check for colour prefix: @color:<decimal value>;
        if (text.startsWith("@color:")) {
          // Searching from index 7 starts just past the seven-character "@color:" prefix.
          int end = text.indexOf(';', 7);
          if (end >= 0) {
            // Stays -1 when the value does not parse, so a bad colour keeps the current colour but
            // the prefix is still stripped.
            int color = -1;
            try {
              color = Integer.parseInt(text.substring(7, end));
            } catch (NumberFormatException e) {
              // ignore
            }
            text = text.substring(end + 1);
            // Negative values are ignored, so a colour with the top bit set has no effect.
            if (color >= 0) {
              g.setColor(color);
            }
          }
        }

        // Shadow passes draw in black; the colour chosen above is kept so the final pass can restore
        // it.
        int saved = g.getColor();
        // The four copies offset by one pixel left, right, up and down form the outline around the
        // text.
        g.setColor(0);

        // draw shadow by rendering offset copies in black
        font.drawString(g, text,
            x - this.font.measureWidth(text) - 1,
            y - this.font.getHeight() * (i + 1));
        // x is the right edge: text is right-aligned by subtracting its measured width.
        font.drawString(g, text,
            x - this.font.measureWidth(text) + 1,
            y - this.font.getHeight() * (i + 1));
        font.drawString(g, text,
            x - this.font.measureWidth(text),
            y - this.font.getHeight() * (i + 1) - 1);
        // Row i sits (i + 1) font heights above y, so a font height of 12 puts message 0 at y - 12
        // and message 1 at y - 24.
        font.drawString(g, text,
            x - this.font.measureWidth(text),
            y - this.font.getHeight() * (i + 1) + 1);

        // draw the actual text on top in the original color
        g.setColor(saved);
        font.drawString(g, text,
            x - this.font.measureWidth(text),
            y - this.font.getHeight() * (i + 1));
      }
    }
  }

  /**
   * Duplicate keys are allowed; contains and remove see only the first match.
   */
  public final void add(Object key, String text) {
    this.messages.addElement(new Object[] { key, text });
  }

  /**
   * Only the first entry with an equal key is removed, and notifyChanged is not called here.
   */
  public final void remove(Object key) {
    synchronized (this.messages) {
      for (int i = 0; i < this.messages.size(); i++) {
        Object[] entry = (Object[]) this.messages.elementAt(i);
        if (entry[0].equals(key)) {
          this.messages.removeElementAt(i);
          return;
        }
      }
    }
  }

  /**
   * Shows a message that auto-removes after the given delay.
   */
  public final void showTimed(int delayMs, String text) {
    // The id is boxed as an Integer so MessageRemover can find it again by equals.
    int id = this.nextId++;
    add(new Integer(id), text);
    timer.schedule(new MessageRemover(this).setId(id), delayMs);
  }

  /**
   * Shows a keyed message with a callback fired on expiry if the message was still shown.
   */
  public final void showTimedWithCallback(Object key, int delayMs, String text, Runnable callback) {
    // If another message already uses this key, the expiry task may remove that one instead.
    add(key, text);
    timer.schedule(new MessageExpiry(this).setup(key, callback), delayMs);
  }

  /**
   * Runs on the caller's thread, which for timed removals is the Timer thread.
   */
  public final void notifyChanged() {
    if (this.callback != null) {
      this.callback.run();
    }
  }

  /**
   * Wraps text in a colour directive: {@code @color:<decimal value>;text}.
   * The returned string is rendered with the specified colour when passed to a
   * message add/show call.
   */
  public static String withColor(String text, int argb) {
    // The colour is written in decimal, so a negative argb parses as negative and paint ignores
    // it.
    return "@color:" + argb + ";" + text;
  }

  public final void clear() {
    // The callback fires only when something was actually removed.
    if (this.messages.size() > 0) {
      this.messages.removeAllElements();
      notifyChanged();
    }
  }
}
