package unnamed;

final class FontData {
  public int cellWidth;
  public int cellHeight;
  private int maxWidth;
  private int maxHeight;
  public short[] glyphHeights;
  public short[] yOffsets;
  public short[] glyphWidths;
  public short[] xOffsets;
  public int endOffset;

  public FontData(JlfFont font, final byte[] data, int i) {
    // A byte other than -1 is itself the value, as a signed byte; -1 is followed by three bytes,
    // high byte first, that form a 24-bit value.
    this.cellWidth = (data[i++] != -1) ? data[i - 1] : (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255;
    this.cellHeight = (data[i++] != -1) ? data[i - 1] : (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255;
    this.maxWidth = (data[i++] != -1) ? data[i - 1] : (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255;
    this.maxHeight = (data[i++] != -1) ? data[i - 1] : (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255;

    // When both maxima are below 255, each table entry is one signed byte; otherwise each is two
    // bytes, high byte first.
    if (maxWidth < 255 && maxHeight < 255) {
      this.xOffsets = new short[(data[i++] != -1) ? data[i - 1] : (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255];
      for (int j = 0; j < this.xOffsets.length; j++) {
        // Single bytes are sign-extended, so they cover -128 to 127.
        this.xOffsets[j] = (short)data[i++];
      }
      this.yOffsets = new short[(data[i++] != -1) ? data[i - 1] : (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255];
      for (int j = 0; j < this.yOffsets.length; j++) {
        this.yOffsets[j] = (short)data[i++];
      }
      this.glyphWidths = new short[(data[i++] != -1) ? data[i - 1] : (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255];
      for (int j = 0; j < this.glyphWidths.length; j++) {
        this.glyphWidths[j] = (short)data[i++];
      }
      this.glyphHeights = new short[(data[i++] != -1) ? data[i - 1] : (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255];
      for (int j = 0; j < this.glyphHeights.length; j++) {
        this.glyphHeights[j] = (short)data[i++];
      }
    } else {
      this.xOffsets = new short[(data[i++] != -1) ? data[i - 1] : (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255];
      for (int j = 0; j < this.xOffsets.length; j++) {
        // The high byte keeps its sign, so values cover the whole short range.
        this.xOffsets[j] = (short)(data[i++] << 8 | data[i++] & 255);
      }
      this.yOffsets = new short[(data[i++] != -1) ? data[i - 1] : (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255];
      for (int j = 0; j < this.yOffsets.length; j++) {
        this.yOffsets[j] = (short)(data[i++] << 8 | data[i++] & 255);
      }
      this.glyphWidths = new short[(data[i++] != -1) ? data[i - 1] : (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255];
      for (int j = 0; j < this.glyphWidths.length; j++) {
        this.glyphWidths[j] = (short)(data[i++] << 8 | data[i++] & 255);
      }
      this.glyphHeights = new short[(data[i++] != -1) ? data[i - 1] : (data[i++] & 255) << 16 | (data[i++] & 255) << 8 | data[i++] & 255];
      for (int j = 0; j < this.glyphHeights.length; j++) {
        this.glyphHeights[j] = (short)(data[i++] << 8 | data[i++] & 255);
      }
    }
    // Offset just past this block, so the caller can read whatever follows.
    this.endOffset = i;
  }
}
