/*
 * Writer that appends everything written to a WrappedTextArea's text, then calls markLayoutStale
 * and markPaintStale with false; flush and close do nothing.
 */
package unnamed;

import java.io.Writer;

final class TextWriter extends Writer {
  private final WrappedTextArea area;

  public TextWriter(WrappedTextArea area) {
    this.area = area;
  }

  public final void write(char[] cbuf, int off, int len) {
    this.area.getBuffer().append(cbuf, off, len);
    this.area.refresh();
    WrappedTextArea.markLayoutStale(this.area, false);
    WrappedTextArea.markPaintStale(this.area, false);
  }

  public final void write(char[] cbuf) {
    // The delegated write already marks both, so this array form marks them twice.
    write(cbuf, 0, cbuf.length);
    WrappedTextArea.markLayoutStale(this.area, false);
    WrappedTextArea.markPaintStale(this.area, false);
  }

  public final void write(int c) {
    String str = "" + (char)c;
    this.area.appendText(str, 0, str.length());
    WrappedTextArea.markLayoutStale(this.area, false);
    WrappedTextArea.markPaintStale(this.area, false);
  }

  public final void write(String str, int off, int len) {
    // appendText takes a start and an end, so off and len become off to off+len.
    this.area.appendText(str, off, off + len);
    WrappedTextArea.markLayoutStale(this.area, false);
    WrappedTextArea.markPaintStale(this.area, false);
  }

  public final void flush() {
  }

  public final void close() {
  }
}
