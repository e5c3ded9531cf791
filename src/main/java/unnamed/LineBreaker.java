package unnamed;

/**
 * This class provides handy text breaking algorithm, wrapping at words.
 * Each instance can be used multiple times to perform multiple operations on it.
 *
 */
public final class LineBreaker {
  /**
   * Shared scratch buffer of line offsets, reused across calls. That sharing is why the breakLines
   * methods are synchronized.
   */
  private int[] breaks;
  private int breakCount;

  /**
   * Constructs <tt>LineBreaker</tt> instance.
   */
  public LineBreaker() {
    breaks = new int[16];
  }

  /**
   * Tables cover char codes 0 to 1169; higher codes count as false. True in wordChars allows a
   * break before the char, and true in breakChars allows a break after it.
   */
  private static final boolean[] wordChars = new boolean[1170];
  private static final boolean[] breakChars = new boolean[1170];

  static {
    final boolean[] wordChars = LineBreaker.wordChars;
    for (int i = 0; i < wordChars.length; i++) {
      wordChars[i] = true;
    }
    // Latin letters, Latin-1 letters, basic Cyrillic and digits never allow a break.
    for (int i = 65; i <= 90; i++) {
      wordChars[i] = false;
    }
    for (int i = 97; i <= 122; i++) {
      wordChars[i] = false;
    }
    for (int i = 192; i <= 223; i++) {
      wordChars[i] = false;
    }
    for (int i = 224; i <= 255; i++) {
      wordChars[i] = false;
    }
    for (int i = 1040; i <= 1071; i++) {
      wordChars[i] = false;
    }
    for (int i = 1072; i <= 1103; i++) {
      wordChars[i] = false;
    }
    for (int i = 48; i <= 57; i++) {
      wordChars[i] = false;
    }
    // Closing brackets and punctuation such as '.' and '?' are cleared so they never start a line.
    String additionalWordChars = "єіїёґЄІЇЁҐšž\u00dd\u00fd\u00da\u00fa\u00af\u00bf\u00b2\u00b3l$#@_.,:;-)]}%'\"?!";
    for (int i = 0; i < additionalWordChars.length(); i++) {
      wordChars[additionalWordChars.charAt(i)] = false;
    }

    final boolean[] breakChars = LineBreaker.breakChars;
    for (int i = 0; i < breakChars.length; i++) {
      breakChars[i] = true;
    }
    for (int i = 65; i <= 90; i++) {
      breakChars[i] = false;
    }
    for (int i = 97; i <= 122; i++) {
      breakChars[i] = false;
    }
    for (int i = 192; i <= 223; i++) {
      breakChars[i] = false;
    }
    for (int i = 224; i <= 255; i++) {
      breakChars[i] = false;
    }
    for (int i = 1040; i <= 1071; i++) {
      breakChars[i] = false;
    }
    for (int i = 1072; i <= 1103; i++) {
      breakChars[i] = false;
    }
    for (int i = 48; i <= 57; i++) {
      breakChars[i] = false;
    }
    // Opening brackets are cleared so a line never ends right after them.
    additionalWordChars = "єіїёґЄІЇЁҐšž\u00dd\u00fd\u00da\u00fa\u00af\u00bf\u00b2\u00b3l$#@_([{%'\"";
    for (int i = 0; i < additionalWordChars.length(); i++) {
      breakChars[additionalWordChars.charAt(i)] = false;
    }
  }

  /**
   * Breaks input text into lines. Given <tt>text</tt> will be broken using
   * <tt>renderer</tt> so that every line fits <tt>availableWidth</tt>.
   * Width measuring is performed using <tt>charsThatFit</tt>.
   * Lines are returned as <tt>{lineStart, lineEnd, lineStart, lineEnd, ...}</tt>,
   * to be used like <tt>text.substring(lineStart, lineEnd)</tt>;
   * trailing spaces, tabs and line feeds are omitted.
   *
   * @param renderer       Renderer to measure text.
   * @param text           String to be formatted.
   * @param availableWidth Width in pixels available for a line.
   * @return Start and end offsets of every line.
   * @see TextRenderer#charsThatFit(String, int, int)
   */
  public final synchronized int[] breakLines(TextRenderer renderer, String text, int availableWidth) {
    final int textLength = text.length();
    int offset = 0;
    // reset each call
    breakCount = 0;
    while (offset < textLength) {
      // one line every time
      int xMark = -1;
      final int xLimit = renderer.charsThatFit(text, offset, availableWidth);
      // first, find the last safe point for a line break
      for (int i = 0; i < xLimit; i++) {
        char ch;
        // A break at i is allowed if the previous char allows a break after it or the current char
        // allows one before it.
        if (i > 0 && (ch = text.charAt((offset + i) - 1)) < breakChars.length && breakChars[ch]
          || i > 0 && isWordChar(text.charAt(offset + i))
          ) {
          xMark = offset + i;
        }
      }
      // check the char right after the part that fits
      if (offset + xLimit < text.length()) {
        // If the char just past the fitting part allows a break before it, the whole fitting part
        // is used.
        if (isWordChar(text.charAt(offset + xLimit))) {
          xMark = offset + xLimit;
        }
      } else {
        if (offset + xLimit == text.length()) {
          xMark = text.length();
        }
      }
      // no safe point found: break at the limit, and take at least one char unless a newline is
      // next, so that a width narrower than one glyph still moves on
      if (xMark < 0 || xMark == offset) {
        xMark = offset + ((xLimit == 0 && "\r\n".indexOf(text.charAt(offset)) < 0) ? 1 : xLimit);
      }

      // line end without trailing tabs and spaces
      int xOffset = xMark;
      loop:
      while (xOffset > offset) {
        switch (text.charAt(xOffset - 1)) {
          case '\t':
          case ' ':
            xOffset--;
            continue loop;
        }
        break;
      }

      // remember this line
      breaks = putGrowing(breaks, breakCount++, offset);
      breaks = putGrowing(breaks, breakCount++, xOffset);

      int offBreak = 0;

      // handle newline characters; CR LF counts as one
      if (xMark < text.length() && "\r\n".indexOf(text.charAt(xMark)) >= 0) {
        offBreak++;
        if (text.startsWith("\r\n", xMark)) {
          offBreak++;
        }
      }

      // find the start of the next line
      if (offBreak > 0) {
        offset = xMark + offBreak;
      } else {
        offset = xMark;
        loop2:
        while (offset < textLength) {
          switch (text.charAt(offset)) {
            case '\t':
            case ' ':
              offset++;
              continue loop2;
          }
          break;
        }
      }
    }

    // fill and return
    final int[] result = new int[breakCount];
    System.arraycopy(breaks, 0, result, 0, breakCount);

    return result;
  }

  /**
   * Breaks input text into lines, same as
   * {@link #breakLines(TextRenderer, String, int)} for the buffer's contents.
   *
   * @param renderer       Renderer to measure text.
   * @param str            Text to be formatted.
   * @param availableWidth Width in pixels available for a line.
   * @return Start and end offsets of every line.
   */
  public final synchronized int[] breakLines(TextRenderer renderer, StringBuffer str, int availableWidth) {
    return breakLines(renderer, str.toString(), availableWidth);
  }

  private static final boolean isWordChar(char ch) {
    return ch >= wordChars.length ? false : wordChars[ch];
  }

  /**
   * Doubles the capacity until index i fits. For example, length 16 with i = 16 grows to 32.
   */
  private static final int[] putGrowing(int[] a, int i, int v) {
    int j = a.length;
    while (j <= i)
      j <<= 1;
    if (j != a.length) {
      final int[] b = new int[j];
      System.arraycopy(a, 0, b, 0, a.length);
      a = b;
    }
    a[i] = v;
    return a;
  }
}
