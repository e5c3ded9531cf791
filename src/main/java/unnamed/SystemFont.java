package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * <code>TextRenderer</code> based on <code>javax.microedition.lcdui.Font</code>.
 */
public final class SystemFont extends TextRenderer {
  /**
   * Width of the widest character, -1 until measured.
   */
  private int maxCharWidth = -1;

  private Font font;

  /**
   * Creates SystemFont with default face, style and size.
   *
   * @see javax.microedition.lcdui.Font#getDefaultFont()
   */
  public SystemFont() {
    font = Font.getDefaultFont();
    // Measures the widest char eagerly, so multiline drawing and widths never see the -1
    // placeholder.
    getAverageWidth();
  }

  /**
   * Creates new <tt>SystemFont</tt> with given face, style and size.
   *
   * @param fontFace Font face.
   * @param style    Font style
   * @param size     Font size
   */
  public SystemFont(int fontFace, int style, int size) {
    font = Font.getFont(fontFace, style, size);
    getAverageWidth();
  }

  /**
   * Draws char at given position.
   */
  public final void drawChar(Graphics g, char ch, int x, int y) {
    g.setFont(font);
    // Multiline centres each char in a cell maxCharWidth wide. For example, a cell of 9 with a
    // char of 5 gives a shift of 2.
    g.drawChar(ch, x + (!multiline ? 0 : (maxCharWidth - font.charWidth(ch))
      >> 1), y, Graphics.TOP | Graphics.LEFT);
  }

  public final void drawString(
    Graphics g,
    String s,
    int offset,
    int end,
    int x, int y, boolean continuous) {
    if (s == null)
      return;

    offset = Math.max(offset, 0);
    end = Math.min(s.length(), end);
    if (end - offset == 0)
      return;

    // Per-char drawing from the superclass is used when multiline is on, spacing is set or the
    // text has tabs. Otherwise one native drawSubstring call does the work.
    if (multiline || spacing >= 0 || s.indexOf('\t') >= 0) {
      super.drawString(g, s, offset, end, x, y, continuous);
    } else {
      g.setFont(font);
      g.drawSubstring(s, offset, end - offset, x, y, Graphics.TOP
        | Graphics.LEFT);
    }
  }

  public final void drawString(
    Graphics g,
    StringBuffer s,
    int s_off,
    int s_len, int x, int y, boolean continuous) {
    // The fast path converts the buffer to a String and passes its bounds on unchanged.
    if (!multiline && spacing < 0)
      drawString(g, s.toString(), s_off, s_len, x, y, continuous);
    else
      super.drawString(g, s, s_off, s_len, x, y, continuous);
  }

  public final int charWidth(char ch) {
    if (multiline) return maxCharWidth;
    // Widths are one pixel less than the font reports, matching measureWidth and getAverageWidth.
    return font.charWidth(ch) - 1;
  }

  /**
   * Gets the width of the widest character, measured once and cached.
   *
   * @return Widest character width.
   */
  public final int getAverageWidth() {
    if (maxCharWidth >= 0) return maxCharWidth;
    int w = 0;
    // Wide Latin, Cyrillic and symbol chars are sampled, and the largest serves as the fixed
    // multiline cell width.
    String largeChars = "WMGDVXZRQO\u0429\u0428\u0419\u0424\u042B\u0412\u042F\u0427\u0421\u042C\u042E\u0414\u0416\u042A#%@~\u2116/?";
    for (int i = 0; i < largeChars.length(); i++)
      w = Math.max(w,
        font.charWidth(largeChars.charAt(i)) - 1);
    maxCharWidth = w;
    return w;
  }

  /**
   * Gets total font height in pixels.
   *
   * @return Height of font in pixels.
   */
  public final int getHeight() {
    return font.getHeight();
  }

  public final int measureWidth(String s, int offset, int end) {
    if (!multiline && spacing < 0) {
      if (s == null)
        return 0;
      offset = Math.max(offset, 0);
      end = Math.min(s.length(), end);
      if (end - offset == 0)
        return 0;
      if (multiline)
        return (end - offset) * maxCharWidth;

      return font.substringWidth(s, offset, end - offset) - 1;
    }
    return super.measureWidth(s, offset, end);
  }

  /**
   * Measures height of the part of a string between two offsets.
   *
   * @param s      String.
   * @param offset Start offset.
   * @param end    End offset.
   * @return Height in pixels, 0 for an empty range.
   */
  public final int measureHeight(String s, int offset, int end) {
    if (s == null)
      return 0;
    offset = Math.max(offset, 0);
    end = Math.min(s.length(), end);
    if (end - offset == 0)
      return 0;
    return font.getHeight();
  }

  public final String toString() {
    int face = font.getFace();
    String fs = face == Font.FACE_SYSTEM ? "system"
      : face == Font.FACE_MONOSPACE ? "monospace"
      : face == Font.FACE_PROPORTIONAL ? "proportional"
      : "unknown";
    int style = font.getStyle();
    String ss = "";
    // Style names are joined with underscores, for example "bold_italic".
    ss += (style & Font.STYLE_BOLD) == 0 ? "" : (ss.length() > 0 ? "_" : "") + "bold";
    ss += (style & Font.STYLE_ITALIC) == 0 ? "" : (ss.length() > 0 ? "_" : "") + "italic";
    ss += (style & Font.STYLE_UNDERLINED) == 0 ? "" : (ss.length() > 0 ? "_" : "") + "underlined";
    if (ss.length() == 0) ss = "plain";
    int size = font.getSize();
    String sizes = size == Font.SIZE_SMALL ? "small"
      : size == Font.SIZE_MEDIUM ? "medium"
      : size == Font.SIZE_LARGE ? "large"
      : "unknown";
    return "SystemFont[face=" + fs + ",style=" + ss + ",size=" + sizes + "]";
  }

}
