/*
 * Adapts a character Writer to the PrintStream interface: the superclass gets a shared sink
 * stream, while the overridden write, print and flush methods send their output to the wrapped
 * writer. Each of these calls checks the writer under the instance lock and turns any IOException
 * into a sticky error flag that checkError reports. close closes the writer once and clears it, so
 * later calls fail the open check and only set the flag. The println overloads that take a value
 * hold the lock across the value and its newline.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Writer;

public final class WriterPrintStream extends PrintStream {


	/**
	 * Shared by every instance and only handed to the superclass constructor; the overridden
	 * methods write to writer instead.
	 */
	private static final OutputStream sink = new NullOutputStream();

	/**
	 * Set to null by close; ensureOpen treats null as closed.
	 */
	private Writer writer;

	/**
	 * Set on any IOException and never cleared.
	 */
	private boolean error = false;
	private boolean closed = false;


	public WriterPrintStream(final Writer writer) {
		super(sink);

		if (writer == null)
			throw new NullPointerException("Null writer");

		this.writer = writer;
	}


	// -- Private methods --

	// Check to make sure that the stream has not been closed
	//
	private void ensureOpen() throws IOException {
		if (writer == null)
			throw new IOException("Stream closed");
	}


	// -- Low-level stream operations --

    public final void flush() {
		synchronized (this) {
			try {
				ensureOpen();
				writer.flush();
			} catch (IOException x) {
				error = true;
			}
		}
	}

	public final void close() {
		synchronized (this) {
			// The closed flag makes a second close a no-op; writer is cleared even if its close
			// failed.
			if (!closed) {
				closed = true;
				try {
					writer.close();
				} catch (IOException x) {
					error = true;
				}
				writer = null;
            }
		}
	}

	public final boolean checkError() {
		// Flushing only while open keeps checkError after close from setting the flag through the
		// failed open check.
		if (writer != null)
			flush();
		return error;
    }

    protected final void setError() {
		error = true;
    }

    public final void write(final int b) {
		try {
			synchronized (this) {
				ensureOpen();
				// The cast keeps the low 16 bits, so 0x41 is written as 'A'.
				writer.write((char)b);
            }
        } catch (IOException x) {
			error = true;
        }
    }

    public final void write(final byte buf[], final int off, final int len) {
		try {
			synchronized (this) {
				ensureOpen();
				// Each byte becomes one char, as in write(int): (byte)0xFF is written as char 0x00FF.
				for (int i = 0; i < len; i++)
                	writer.write(buf[off + i] & 0xFF);
            }
        } catch (IOException x) {
			error = true;
        }
    }


    // -- Printing of primitives --

	// Writes a string directly to the writer
    //
	private void writeString(final String s) {
        try {
            synchronized (this) {
                ensureOpen();
                writer.write(s);
            }
        } catch (IOException x) {
			error = true;
        }
    }

    private void writeNewline() {
        try {
            synchronized (this) {
                ensureOpen();
                writer.write('\n');
            }
		} catch (IOException x) {
			error = true;
		}
    }

    public final void print(final boolean b) {
        writeString(b ? "true" : "false");
    }

    public final void print(final char c) {
        writeString(String.valueOf(c));
    }

    public final void print(final int i) {
        writeString(String.valueOf(i));
    }

    public final void print(final long l) {
        writeString(String.valueOf(l));
    }

    public final void print(final char s[]) {
		final char[] buf = s;
    	final WriterPrintStream thi = this;
        try {
            synchronized (thi) {
            	thi.ensureOpen();
                thi.writer.write(buf);
            }
        } catch (IOException x) {
            thi.error = true;
        }
    }

    public final void print(String s) {
        // A null string prints as "null", the same text String.valueOf gives print(Object).
        if (s == null) {
            s = "null";
        }
        writeString(s);
    }

    public final void print(final Object obj) {
        writeString(String.valueOf(obj));
    }


    // -- Methods that do terminate lines --


    public final void println() {
        writeNewline();
    }

    /**
     * The lock is reentrant, so print and writeNewline take it again inside and no other thread
     * can write between the value and its newline.
     */
    public final synchronized void println(final boolean x) {
        print(x);
        writeNewline();
    }

    public final synchronized void println(final char x) {
        print(x);
        writeNewline();
    }

    public final synchronized void println(final int x) {
        print(x);
        writeNewline();
    }

    public final synchronized void println(final long x) {
        print(x);
        writeNewline();
    }

    public final synchronized void println(final char x[]) {
        print(x);
        writeNewline();
    }

    public final synchronized void println(final String x) {
        print(x);
        writeNewline();
    }

    public final synchronized void println(final Object x) {
        print(x);
        writeNewline();
    }

}
