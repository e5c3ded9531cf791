package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a quest file line by line. A .qst file is windows-1251 text; a .qs1 file is the same text
 * with every byte from 0x20 up stored as (0x1F - b) &amp; 0xFF. One reader serves every file that a
 * ScriptCompiler compiles.
 */
public final class LineReader {
    /**
     * Returned by nextLine when reading fails; callers compare it by reference only.
     */
    private static final String EOF_MARKER = new String("<read error>");

    /**
     * windows-1251 characters of the bytes 0x80 to 0xBF; bytes 0xC0 to 0xFF are U+0410 to U+044F.
     */
    private static final String UPPER_HALF =
            "\u0402\u0403\u201a\u0453\u201e\u2026\u2020\u2021\u20ac\u2030\u0409\u2039\u040a\u040c\u040b\u040f"
            + "\u0452\u2018\u2019\u201c\u201d\u2022\u2013\u2014\ufffd\u2122\u0459\u203a\u045a\u045c\u045b\u045f"
            + "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407"
            + "\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457";

    /**
     * null before open and after close. nextLine then returns null.
     */
    private InputStream in;
    private boolean qs1;
    /**
     * Refilled whenever position reaches length, with at most 512 bytes per read.
     */
    private byte[] buffer = new byte[512];
    private int position;
    private int length;
    private int lineNumber;
    /**
     * Set after a CR, so that the LF of a CRLF does not end a second, empty line.
     */
    private boolean afterCr;

    /**
     * The marker is built with new String, so no line read from a file is this same object, even
     * one with the same text.
     */
    public static String eofMarker() {
        return EOF_MARKER;
    }

    /**
     * The stream is not closed here nor by close(); its owner closes it.
     */
    public final void open(InputStream in, boolean qs1) {
        this.in = in;
        this.qs1 = qs1;
        position = 0;
        length = 0;
        lineNumber = 0;
        // afterCr is cleared too, so an LF at the start of the next file is not swallowed.
        afterCr = false;
    }

    /**
     * Returns the next line without its LF, CR or CRLF, null at the end, or eofMarker() when
     * reading fails.
     */
    public final String nextLine() {
        if (in == null) {
            return null;
        }
        StringBuffer line = new StringBuffer();
        try {
            for (;;) {
                if (position == length) {
                    position = 0;
                    // A read of 0 and a read of -1 both count as the end of input.
                    if ((length = in.read(buffer, 0, buffer.length)) <= 0) {
                        length = 0;
                        // a last line with no newline is still a line
                        if (line.length() == 0) {
                            return null;
                        }
                        lineNumber++;
                        return line.toString();
                    }
                }
                int b = buffer[position++] & 0xFF;
                if (qs1 && b >= 0x20) {
                    // The mapping is its own inverse: 0x20 becomes 0xFF and 0xFF becomes 0x20.
                    // Bytes below 0x20, such as CR and LF, are kept, so line ends are found in
                    // both formats.
                    b = (0x1F - b) & 0xFF;
                }
                // afterCr outlives calls and buffer refills, so a CRLF split across two reads is
                // still one line end.
                if (afterCr) {
                    afterCr = false;
                    if (b == '\n') {
                        continue;
                    }
                }
                if (b == '\n' || b == '\r') {
                    afterCr = b == '\r';
                    // lineNumber counts the lines returned, so it is 1 after the first line.
                    lineNumber++;
                    return line.toString();
                }
                if (b < 0x80) {
                    line.append((char) b);
                } else if (b < 0xC0) {
                    // For example, byte 0xA8 takes UPPER_HALF index 0x28.
                    line.append(UPPER_HALF.charAt(b - 0x80));
                } else {
                    line.append((char) (b - 0xC0 + 0x0410));
                }
            }
        } catch (IOException e) {
            // Any partly read line is dropped on failure.
            return EOF_MARKER;
        }
    }

    public final int lineNumber() {
        return lineNumber;
    }

    /**
     * Only the reference is dropped. Later calls to nextLine return null until open is called
     * again.
     */
    public final void close() {
        in = null;
    }
}
