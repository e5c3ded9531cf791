/*
 * Feeds LineReader two byte streams: one mixing CRLF, CR and LF endings with an empty line and an
 * unterminated last line, and one whose read throws, which must give the end-of-file marker.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class LineReaderTest {
    @Test
    public void linesEndAtLfCrOrCrlfAndTheLastNeedsNoNewline() {
        LineReader reader = new LineReader();
        reader.open(new ByteArrayInputStream("a\r\nb\rc\n\nd".getBytes()), false);
        assertEquals("a", reader.nextLine());
        assertEquals("b", reader.nextLine());
        assertEquals("c", reader.nextLine());
        assertEquals("", reader.nextLine());
        // The empty line between "c\n" and "\n" is counted, so four lines read give 4.
        assertEquals(4, reader.lineNumber());
        assertEquals("d", reader.nextLine());
        assertEquals(5, reader.lineNumber());
        // After the unterminated "d", end of input gives null.
        assertNull(reader.nextLine());
    }

    @Test
    public void aFailedReadGivesTheEofMarker() {
        LineReader reader = new LineReader();
        reader.open(new InputStream() {
            public int read() throws IOException {
                throw new IOException("card removed");
            }
        }, false);
        // assertSame checks for the marker object itself, not an equal string.
        assertSame(LineReader.eofMarker(), reader.nextLine());
    }
}
