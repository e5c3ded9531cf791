/*
 * Base for fonts drawn one character at a time: subclasses supply glyph drawing, widths and
 * height, and this class lays text along one line with character spacing and tab stops. drawString
 * skips characters left of the clip and stops past its right edge. charsThatFit uses measureWidth
 * to find how many characters of a line fit a width. Multiline mode drops spacing when drawing and
 * makes charsThatFit estimate from the average width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class TextRenderer {
  /**
   * A negative value means the spacing comes from defaultSpacing.
   */
  protected int spacing = -1;
  /**
   * A negative value means tabStop derives the tab width from the font.
   */
  private int tabWidth = -1;
  protected boolean multiline = false;
  private boolean clipEnabled = true;

  protected TextRenderer() {
  }

  public final TextRenderer enableMultiline(boolean enable) {
    multiline = enable;
    return this;
  }

  public abstract void drawChar(Graphics g, char c, int x, int y);

  public void drawString(Graphics g, String text, int start, int end, int x, int y, boolean clip) {
    if (text == null) {
      return;
    }

    start = Math.max(start, 0);
    end = Math.min(text.length(), end);

    if (end - start == 0) {
      return;
    }

    int clipLeft = g.getClipX();
    int clipTop = g.getClipY();
    int clipRight = clipLeft + g.getClipWidth();
    int clipBottom = clipTop + g.getClipHeight();

    int charSpacing = (this.spacing >= 0) ? this.spacing : defaultSpacing();
    int altSpacing = this.multiline ? 0 : charSpacing;

    // skip characters to the left of the clip region
    while (start < end &&
        x + charWidth(text.charAt(start)) + altSpacing < clipLeft) {
      // Skipped characters advance x by the same width and spacing as drawn ones.
      x += charWidth(text.charAt(start)) + altSpacing;
      start++;
    }

    // skip vertically if entirely above the clip
    if (y + ((clip) ? getHeight() : measureHeight(text, start, end)) < clipTop) {
      return;
    }

    // skip vertically if entirely below the clip
    if (y >= clipTop + clipBottom - clipTop) {
      return;
    }

    while (start < end &&
        x < clipRight) {
      char ch = text.charAt(start);
      if (ch == '\t') {
        // Moves to the next multiple of the tab stop, counted from x zero: x 37 with stop 32 gives
        // 64, and x 64 gives 96.
        x = x - x % tabStop() + tabStop();
      } else {
        drawChar(g, text.charAt(start), x, y);
        x += charWidth(text.charAt(start)) + altSpacing;
      }
      start++;
    }
  }

  public final void drawString(Graphics g, String text, int start, int end, int x, int y) {
    drawString(g, text, start, end, x, y, this.clipEnabled);
  }

  public final void drawString(Graphics g, String text, int x, int y) {
    drawString(g, text, 0, text.length(), x, y, this.clipEnabled);
  }

  public void drawString(Graphics g, StringBuffer text, int start, int end, int x, int y, boolean clip) {
    drawString(g, text.toString(), start, end, x, y, clip);
  }

  public final void drawString(Graphics g, StringBuffer text, int start, int end, int x, int y) {
    drawString(g, text, start, end, x, y, this.clipEnabled);
  }

  public abstract int charWidth(char c);

  public abstract int getHeight();

  public abstract int getAverageWidth();

  private int defaultSpacing() {
    // An average width of 28 gives 28/14+1 = 3 pixels.
    return getAverageWidth() / 14 + 1;
  }

  /**
   * Spacing goes only between characters: widths 5 and 6 with spacing 2 give 13. A tab jumps the
   * total to the next tab stop.
   */
  public int measureWidth(String text, int start, int end) {
    if (text == null) {
      return 0;
    }

    start = Math.max(start, 0);
    end = Math.min(text.length(), end);

    if (end - start == 0) {
      return 0;
    }

    int totalWidth = 0;
    int spacing = (this.spacing >= 0) ? this.spacing : defaultSpacing();

    // the first character is measured without leading spacing
    if (start < end) {
      char ch = text.charAt(start);
      if (ch == '\t') {
        start++;
        totalWidth = tabStop();
      } else {
        totalWidth = charWidth(text.charAt(start++));
      }
    }

    while (start < end) {
      char ch = text.charAt(start);
      if (ch == '\t') {
        start++;
        totalWidth = totalWidth - totalWidth % tabStop() + tabStop();
      } else {
        totalWidth += spacing + charWidth(text.charAt(start++));
      }
    }

    return totalWidth;
  }

  public final int measureWidth(String text) {
    return measureWidth(text, 0, text.length());
  }

  /**
   * For any non-empty range the result is getHeight; null or an empty range gives 0.
   */
  public int measureHeight(String text, int start, int end) {
    if (text == null) {
      return 0;
    }

    start = Math.max(start, 0);
    end = Math.min(text.length(), end);

    if (end - start == 0) {
      return 0;
    }

    char ch = text.charAt(start++);
    int maxHeight = getHeight();

    while (start < end) {
      ch = text.charAt(start++);
      maxHeight = Math.max(maxHeight, getHeight());
    }

    return maxHeight;
  }

  public final int charsThatFit(String text, int start, int availableWidth) {
    start = Math.max(start, 0);

    if (start >= text.length()) {
      return 0;
    }

    // Estimated with the average width and capped at the characters left: width 100 and average 8
    // allow 12, and a newline at offset 4 returns 4.
    if (this.multiline) {
      int avgWidth = getAverageWidth();
      int limit = availableWidth / avgWidth;
      limit = Math.min(limit, text.length() - start);
      int i = 0;
      while (i < limit) {
        if (text.charAt(start + i++) == '\n') {
          return i - 1;
        }
      }
      return i;
    }

    int spacing = (this.spacing >= 0) ? this.spacing : defaultSpacing();
    int index = start;
    // Starts one spacing below zero, so the first character adds no spacing, as in measureWidth.
    int usedWidth = -spacing;
    boolean hasTabs = text.indexOf('\t', start) >= 0;
    int end = text.length();
    int lineBreak = text.indexOf('\n', start);

    if (lineBreak >= 0) {
      end = lineBreak;
    }

    // fast path: measure large chunks at once while no tabs are involved
    while (index < end) {
      // A chunk is tried only with seven or more characters left, since 6*3/4 is 4; with 20 left
      // it measures the next 15 in one call.
      boolean fastPath = !hasTabs && (end - index) * 3 / 4 > 4;
      if (fastPath) {
        // try to skip a chunk of 3/4 of the remaining characters
        int chunkEnd = index + ((end - index) * 3 / 4);
        int chunkWidth = spacing + measureWidth(text, index, chunkEnd);
        if (usedWidth + chunkWidth <= availableWidth) {
          usedWidth += chunkWidth;
          index = chunkEnd;
          continue;
        }
        // fall through to character-by-character measurement
      }

      // After one character-by-character step, no further chunks are tried.
      hasTabs = true;
      char ch = text.charAt(index++);
      if (ch == '\t') {
        usedWidth = usedWidth - usedWidth % tabStop() + tabStop();
      } else {
        usedWidth += spacing + charWidth(ch);
      }

      if (usedWidth > availableWidth) {
        // Counts only the characters before the one that overflowed.
        return index - start - 1;
      }
    }
    return index - start;
  }

  /**
   * An explicit width wins; otherwise four average widths in multiline mode, else eight space
   * widths, such as 32 for a 4-pixel space.
   */
  private int tabStop() {
    if (this.tabWidth >= 0) {
      return this.tabWidth;
    }
    if (this.multiline) {
      return getAverageWidth() << 2;
    }
    return charWidth(' ') << 3;
  }
}
