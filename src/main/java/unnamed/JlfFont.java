/*
 * Loads a bitmap font from a binary resource and draws each character as filled rectangles,
 * vertical and horizontal lines and single pixels on a Graphics. The constructor checks a header,
 * then reads tagged blocks until a terminator tag. One block sets the metrics, the multiline flag
 * and the names. Another fills a sparse glyph array indexed by character code. drawChar and
 * charWidth look glyphs up in that array and use the default glyph for codes past its end. load
 * returns null when the resource is missing or reading fails.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class JlfFont extends TextRenderer {
  private String fontName;
  private String family;
  private String effects;

  private int height;
  private int width;

  private int defaultIndex;

  /**
   * Indexed by character code, with empty slots left null; created with 128 slots on the first
   * glyph.
   */
  private FontData[] glyphs;

  private JlfFont(InputStream in, String fontName) throws IOException {
    this.fontName = fontName;

    // All reads below are big-endian.
    DataInputStream d = (in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in));

    if (d.readLong() == 5497010879621713492L
        && d.readInt() == 327125502
    ) {
      // Every block carries this version int; any other value aborts loading.
      if (d.readInt() != 16842751)
        throw new IOException("unsupported JLF version");

      // Remaining header fields are read only to advance the stream.
      d.readInt();
      d.readInt();
      d.readLong();

      d.readInt();
      d.readInt();

      long l;
      // Each pass reads an 8-byte block tag; any tag other than the two handled below throws.
      while ((l = d.readLong()) != 4994287762339218251L) {
        if (l == 5066354229729183311L) {
          // font metrics and names
          if (d.readInt() != 16842751)
            throw new IOException("unsupported JLF version");

          // The stored length less 16 gives the payload size, which is read whole into b.
          int size = d.readInt() - 16;
          byte[] b = new byte[size];
          d.readFully(b);

          int i = 8;
          // Fields sit at fixed offsets 8, 24, 36 and 40 of the payload; bytes 00 00 00 0C give
          // 12.
          height = ((b[i++] & 0xFF) << 24) | ((b[i++] & 0xFF) << 16) | ((b[i++] & 0xFF) << 8) | (b[i++] & 0xFF);

          i = 24;
          width = ((b[i++] & 0xFF) << 24) | ((b[i++] & 0xFF) << 16) | ((b[i++] & 0xFF) << 8) | (b[i++] & 0xFF);

          i = 36;
          defaultIndex = ((b[i++] & 0xFF) << 24) | ((b[i++] & 0xFF) << 16) | ((b[i++] & 0xFF) << 8) | (b[i++] & 0xFF);

          // i is now 40; a value of 1 here makes every character report the same width.
          if ((((b[i++] & 0xFF) << 24) | ((b[i++] & 0xFF) << 16) | ((b[i++] & 0xFF) << 8) | (b[i++] & 0xFF)) == 1)
            enableMultiline(true);

          // readString does not move i, so the next line skips the 2-byte length plus the string,
          // e.g. a 5-byte string at 44 puts the next at 51.
          family = readString(b, i);
          // offset of the next length-prefixed string
          i = (((b[i++] & 0xFF) << 8) | (b[i++] & 0xFF)) + i;

          readString(b, i);
          i = (((b[i++] & 0xFF) << 8) | (b[i++] & 0xFF)) + i;

          effects = readString(b, i);
        } else if (l == 5927938104081076820L) {
          // glyph data
          if (d.readInt() != 16842751)
            throw new IOException("unsupported JLF version");

          int i = 0;
          int size = d.readInt() - 16;
          byte[] b = new byte[size];
          d.readFully(b);

          // The first 4 payload bytes are skipped.
          i += 4;

          int c;
          // Each entry starts with a 2-byte character code.
          while ((c = ((b[i++] & 0xFF) << 8) | (b[i++] & 0xFF)) != 0xFFFF) {
            if (glyphs == null)
              glyphs = new FontData[128];

            if (c >= glyphs.length) {
              // Doubles until c fits, e.g. 128 slots and c = 300 grow to 512.
              int len = glyphs.length << 1;
              while (c >= len) len <<= 1;

              FontData[] d2 = new FontData[len];
              System.arraycopy(glyphs, 0, d2, 0, glyphs.length);
              glyphs = d2;
            }

            // FontData parses one glyph from offset i, and its endOffset is where the next entry
            // starts.
            glyphs[c] = new FontData(this, b, i);
            i = glyphs[c].endOffset;
          }
        } else throw new IOException("unknown JLF signature : " + Long.toString(l, 16));
      }

      // After the terminator a trailing block follows, whose fields are skipped until two fixed
      // longs must match.
      if (d.readInt() != 16842751)
        throw new IOException("unsupported JLF 'EOFBLOCK' version");

      d.readInt();
      d.readUTF();
      d.readLong();

      if (d.readLong() != 6366482714698600020L
          || d.readLong() != 7594597724117597918L)
        throw new IOException("bad JLF eof format");

    } else throw new IOException("bad JLF format");

    // An out-of-range default falls back to '?', then to -1, meaning no fallback glyph.
    if (defaultIndex < 0 || defaultIndex >= glyphs.length)
      defaultIndex = '?';

    if (defaultIndex < 0 || defaultIndex >= glyphs.length)
      defaultIndex = -1;
  }

  public final void drawChar(Graphics g, char ch, int x, int y) {
    final FontData data;
    if (ch >= glyphs.length)
      data = (defaultIndex < 0 ? null : glyphs[defaultIndex]);
    else
      data = glyphs[ch];

    if (data != null) {
      // Every glyph coordinate is relative to x and to y shifted by yOffset.
      int mX = x, mY = y + data.yOffset;
      short[] b = data.rectangles;

      int i = 0;
      // Groups of four: dx, dy, width, height.
      while (i < b.length)
        g.fillRect(
          mX + b[i++], mY + b[i++], b[i++], b[i++]
        );

      b = data.verticalLines;
      // Triples x, y1, y2.
      for (int l = 0; l < b.length; l += 3)
        g.drawLine(
          mX + b[l],     mY + b[l + 1],
          mX + b[l],     mY + b[l + 2]
        );

      b = data.horizontalLines;
      // Triples x1, x2, y.
      for (int l = 0; l < b.length; l += 3)
        g.drawLine(
          mX + b[l],     mY + b[l + 2],
          mX + b[l + 1], mY + b[l + 2]
        );

      b = data.pixels;
      // Pairs x, y, drawn as zero-length lines.
      for (int l = 0; l < b.length; l += 2)
        g.drawLine(
          mX + b[l],     mY + b[l + 1],
          mX + b[l],     mY + b[l + 1]
        );
    }
  }

  public final int charWidth(char ch) {
    if (multiline) return width;

    final FontData data;
    if (ch >= glyphs.length)
      data = (defaultIndex < 0 ? null : glyphs[defaultIndex]);
    else
      data = glyphs[ch];

    // Codes with no glyph and no fallback measure 0.
    return (data != null ? data.width : 0);
  }

  public final int getHeight() {
    return height;
  }

  public final int getAverageWidth() {
    return width;
  }

  /**
   * Decodes a 2-byte length-prefixed string of one- to three-byte UTF-8 forms; the length counts
   * bytes, so chBuf always has room.
   */
  private static String readString(byte[] b, int i) throws IOException {
    int totalLen = ((b[i++] & 0xFF) << 8) | (b[i++] & 0xFF);

    char[] chBuf = new char[totalLen];
    int chLen = 0;

    final int end = i + totalLen;
    int c;
    while (i < end) {
      switch ((c = b[i++] & 0xFF) >> 4) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          // 0xxxxxxx
          chBuf[chLen++] = (char) c;
          break;
        case 12:
        case 13: {
          // 110x xxxx   10xx xxxx
          if (i >= end)
            throw new IOException("malformed input: partial character at end");

          byte c2;
          if (((c2 = b[i++]) & 0xC0) != 0x80)
            throw new IOException("malformed input around byte " + end);

          // C3 A9 gives (3 << 6) | 0x29 = 0xE9.
          chBuf[chLen++] = (char) ((c & 0x1F) << 6
            | (c2 & 0x3F));
          break;
        }
        case 14: {
          // 1110 xxxx   10xx xxxx   10xx xxxx
          if (i + 1 >= end)
            throw new IOException("malformed input: partial character at end");

          byte c2 = b[i++];
          byte c3 = b[i++];

          if (((c2 & 0xC0) != 0x80) || ((c3 & 0xC0) != 0x80))
            throw new IOException("malformed input around byte " + (end - 1));

          chBuf[chLen++] = (char) (((c & 0x0F) << 12)
            | ((c2 & 0x3F) << 6)
            | ((c3 & 0x3F) << 0));
          break;
        }
        default:
          // 10xx xxxx,  1111 xxxx
          throw new IOException("malformed input around byte " + end);
      }
    }

    return new String(chBuf, 0, chLen);
  }

  public String toString() {
    if (fontName == null) {
      return "JLFont[family=" + family + ",effects=" + effects + "]";
    } else {
      return "JLFont[" + fontName + "]";
    }
  }

  /**
   * The stream is closed whether construction succeeds or throws, and close errors are ignored.
   */
  public static JlfFont load(String resourceName, String fontName) {
    InputStream in = JlfFont.class.getResourceAsStream(resourceName);
    if (in == null)
      return null;

    try {
      return new JlfFont(in, fontName);
    } catch (IOException e) {
      return null;
    } finally {
      try {
        in.close();
      } catch (IOException e) {
      }
    }
  }

}
