/*
 * Output stream whose writes, flush and close all do nothing, so every byte written is discarded.
 */
package unnamed;

import java.io.OutputStream;

/**
 * {@link java.io.OutputStream} implementation that does absolutely nothing.
 */
public final class NullOutputStream extends OutputStream {
  public final void write(byte[] b, int offset, int length) {
  }

  public final void write(byte[] b) {
  }

  public final void write(int b) {
  }

  public final void flush() {
  }

  public final void close() {
  }
}
