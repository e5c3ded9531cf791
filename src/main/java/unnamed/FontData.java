/*
 * Reads one glyph record from a byte array starting at a given offset: four header values, then
 * four counted arrays of rectangles, vertical lines, horizontal lines and pixels, and records in
 * endOffset where reading stopped. Every header value and array count uses the same
 * variable-length form. Array elements take one signed byte each when both maximum sizes are under
 * 255, and two bytes each otherwise.
 */
package unnamed;

final class FontData {
  public int yOffset;
  public int width;
  private int maxWidth;
  private int maxHeight;
  public short[] pixels;
  public short[] verticalLines;
  public short[] horizontalLines;
  public short[] rectangles;
  public int endOffset;

  public FontData(JlfFont font, final byte[] data, int i) {
    // A byte other than -1 is itself the value, as a signed byte; -1 is followed by three bytes,
    // high byte first, that form a 24-bit value.
    this.yOffset = (data[i++] != -1) ? data[i - 1] : (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255;
    this.width = (data[i++] != -1) ? data[i - 1] : (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255;
    this.maxWidth = (data[i++] != -1) ? data[i - 1] : (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255;
    this.maxHeight = (data[i++] != -1) ? data[i - 1] : (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255;

    // Both sizes must be below 255 for the compact form; a glyph 300 wide but 10 high still uses
    // two bytes per element.
    if (maxWidth < 255 && maxHeight < 255) {
      this.rectangles = new short[(data[i++] != -1) ? data[i - 1] : (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255];
      for (int j = 0; j < this.rectangles.length; j++) {
        // Signed byte, so a stored 0xC8 reads back as -56.
        this.rectangles[j] = (short)data[i++];
      }
      this.verticalLines = new short[(data[i++] != -1) ? data[i - 1] : (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255];
      for (int j = 0; j < this.verticalLines.length; j++) {
        this.verticalLines[j] = (short)data[i++];
      }
      this.horizontalLines = new short[(data[i++] != -1) ? data[i - 1] : (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255];
      for (int j = 0; j < this.horizontalLines.length; j++) {
        this.horizontalLines[j] = (short)data[i++];
      }
      this.pixels = new short[(data[i++] != -1) ? data[i - 1] : (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255];
      for (int j = 0; j < this.pixels.length; j++) {
        this.pixels[j] = (short)data[i++];
      }
    } else {
      this.rectangles = new short[(data[i++] != -1) ? data[i - 1] : (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255];
      for (int j = 0; j < this.rectangles.length; j++) {
        // High byte first, and the high byte keeps its sign: bytes 1 and 44 give 300, while bytes
        // -1 and -1 give -1.
        this.rectangles[j] = (short)(data[i++] << 8 | data[i++] & 255);
      }
      this.verticalLines = new short[(data[i++] != -1) ? data[i - 1] : (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255];
      for (int j = 0; j < this.verticalLines.length; j++) {
        this.verticalLines[j] = (short)(data[i++] << 8 | data[i++] & 255);
      }
      this.horizontalLines = new short[(data[i++] != -1) ? data[i - 1] : (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255];
      for (int j = 0; j < this.horizontalLines.length; j++) {
        this.horizontalLines[j] = (short)(data[i++] << 8 | data[i++] & 255);
      }
      this.pixels = new short[(data[i++] != -1) ? data[i - 1] : (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255];
      for (int j = 0; j < this.pixels.length; j++) {
        this.pixels[j] = (short)(data[i++] << 8 | data[i++] & 255);
      }
    }
    // The offset just past the last pixel element.
    this.endOffset = i;
  }
}
