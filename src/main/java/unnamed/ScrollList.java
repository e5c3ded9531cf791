/*
 * Shows a list of strings in a clipped, scrollable area, wraps each item to the width left beside
 * the scroll bar, and highlights every wrapped line of the selected item. Wrapping fills a flat
 * table of line triples, which paint, the selection moves and getItemY read through
 * itemIndexOfLine, lineOffset and lineLength. Two flags share the work: when linesValid is false,
 * the next paint or getTotalHeight rebuilds the table, and when paintReady is false, the next
 * paint redoes the scroll clamp. Setters that change the wrap width or font clear both flags.
 * setScrollBar must be called before addItem, and setColors and setBounds before paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ScrollList {

    private int areaX = 0;
    private int areaY = 0;
    private int areaW = 0;
    private int areaH = 0;
    private boolean areaSet = false;

    private int bgColor;
    private int fgColor;
    private int highlightColor;
    private int highlightFgColor;
    private boolean colorsSet = false;

    private int scrollWidth;
    private int scrollBgColor;
    private int scrollFgColor;
    private boolean scrollSet = false;
    private int scrollOffset;
    private boolean scrollable = false;
    /**
     * True while scrollable and the clamped scrollOffset match the current lines and area; when it
     * is false, paint works them out again.
     */
    private boolean paintReady = true;

    private TextRenderer renderer = new SystemFont();
    private LineBreaker wrapper = new LineBreaker();
    private Vector items = new Vector();

    /**
     * One int[] per item, as breakLines returned it: pairs of start offset and length into that
     * item's text.
     */
    private Vector itemLines = new Vector();
    // three ints per wrapped line: item index, start offset, length
    private IntArray lineIndex = new IntArray();
    /**
     * Number of wrapped lines, so lineIndex holds three times this many values.
     */
    private int lineCount = 0;
    /**
     * Starts true because an empty list has a valid, empty table. While it stays true, addItem
     * wraps each new item at once; once it is false, items are only stored until layoutLines
     * rebuilds everything.
     */
    private boolean linesValid = true;

    /**
     * Index of the selected item, not of a wrapped line; it starts at item 0.
     */
    private int selectedIndex;

    public final ScrollList setBounds(int x, int y, int w, int h) {
        // The width feeds the wrap width, so a change of size forces rewrapping and a new scroll
        // clamp, while a move alone keeps the layout.
        if (w != this.areaW || h != this.areaH) {
            this.linesValid = false;
            this.paintReady = false;
        }
        this.areaX = x;
        this.areaY = y;
        this.areaW = w;
        this.areaH = h;
        areaSet = true;
        return this;
    }

    public ScrollList setColors(int bg, int fg, int highlight, int highlightFg) {
        this.bgColor = bg;
        this.fgColor = fg;
        this.highlightColor = highlight;
        this.highlightFgColor = highlightFg;
        this.colorsSet = true;
        return this;
    }

    public ScrollList setScrollBar(int width, int bg, int fg) {
        // The wrap width is the area width minus this width, so changing it rewraps the items.
        if (width != this.scrollWidth) {
            this.paintReady = false;
            this.linesValid = false;
        }
        this.scrollWidth = width;
        this.scrollBgColor = bg;
        this.scrollFgColor = fg;
        this.scrollSet = true;
        return this;
    }

    public ScrollList setFont(TextRenderer renderer) {
        if (renderer == null) throw new NullPointerException();
        // Renderers are compared with equals, so an equal replacement keeps the current wrapping.
        if (!renderer.equals(this.renderer)) {
            this.paintReady = false;
            this.linesValid = false;
        }
        this.renderer = renderer;
        return this;
    }

    public void saveState(PropertyMap section) {
	// Items are stored as a vector and every number as its decimal string, under the keys that
	// restoreState reads back.
	section.putVector("data", this.items);
	section.put("bgcolor", String.valueOf(this.bgColor));
        section.put("fgcolor", String.valueOf(this.fgColor));
        section.put("hgcolor", String.valueOf(this.highlightColor));
        section.put("hfcolor", String.valueOf(this.highlightFgColor));
        section.put("area.x", String.valueOf(this.areaX));
        section.put("area.y", String.valueOf(this.areaY));
        section.put("area.w", String.valueOf(this.areaW));
        section.put("area.h", String.valueOf(this.areaH));
        section.put("scroll.width", String.valueOf(this.scrollWidth));
        section.put("scroll.bgcolor", String.valueOf(this.scrollBgColor));
        section.put("scroll.fgcolor", String.valueOf(this.scrollFgColor));
    }

    public void restoreState(PropertyMap section) {
	// Bounds are set first and the items are swapped in without wrapping; the two flags cleared at
	// the end make the next paint lay out the restored items from scratch.
	setBounds(section.getInt("area.x"), section.getInt("area.y"), section.getInt("area.w"), section.getInt("area.h"));
	this.items = section.getVector("data");
	setScrollBar(section.getInt("scroll.width"), section.getColor("scroll.bgcolor"), section.getColor("scroll.fgcolor"));
	setColors(section.getColor("bgcolor"), section.getColor("fgcolor"), section.getColor("hgcolor"), section.getColor("hfcolor"));
	this.linesValid = false;
	this.paintReady = false;
    }

    public final ScrollList clear() {
        this.items.removeAllElements();
        this.itemLines.removeAllElements();
        // Setting size to zero is enough, because later writes overwrite the old values in data.
        this.lineIndex.size = 0;
        this.lineCount = 0;
        this.paintReady = false;
        this.linesValid = false;
        return this;
    }

    public final ScrollList addItem(String item) {
        if (item == null) throw new NullPointerException();
        // The wrap width is areaW minus scrollWidth, so the scroll bar must be set first.
        if (!scrollSet) throw new IllegalStateException("scroll is not setted");
        this.items.addElement(item);
        if (linesValid) {
            // Each wrapped line becomes a triple whose item index is the current itemLines size,
            // which equals this item's index while both vectors grow together. For example, pairs
            // {0,5,6,4} become the triples (n,0,5) and (n,6,4).
            int[] lines = wrapper.breakLines(this.renderer, item, this.areaW-this.scrollWidth);
            // Room for three ints per line is made before the loop writes straight into data.
            this.lineIndex.ensureCapacity(this.lineIndex.size+((lines.length/2)*3));
            for (int index = 0; index < lines.length/2; index++) {
                this.lineIndex.data[this.lineIndex.size++] = this.itemLines.size();
                this.lineIndex.data[this.lineIndex.size++] = lines[index<<1];
                this.lineIndex.data[this.lineIndex.size++] = lines[(index<<1)+1];
            }
            this.itemLines.addElement(lines);
            this.lineCount += lines.length/2;
        }
        // the scroll clamp and bar are worked out again for the longer list
        this.paintReady = false;
        return this;
    }

    public final ScrollList addItems(String[] items) {
        if (items == null) throw new NullPointerException();
        for (int item = 0; item < items.length; item++) {
            // Each item is stored and, while the table is valid, wrapped and indexed the same way
            // addItem does it.
            this.items.addElement(items[item]);
            if (linesValid) {
                int[] lines = wrapper.breakLines(this.renderer, items[item], this.areaW-this.scrollWidth);
                this.lineIndex.ensureCapacity(this.lineIndex.size+((lines.length/2)*3));
                for (int index = 0; index < lines.length/2; index++) {
                    this.lineIndex.data[this.lineIndex.size++] = this.itemLines.size();
                    this.lineIndex.data[this.lineIndex.size++] = lines[index<<1];
                    this.lineIndex.data[this.lineIndex.size++] = lines[(index<<1)+1];

                }
                this.itemLines.addElement(lines);
                this.lineCount += lines.length/2;
            }
        }
        // the scroll clamp and bar are worked out again for the longer list
        this.paintReady = false;
        return this;
    }

    public void paint(Graphics gc) {
        if (gc == null) throw new NullPointerException();
        if (!paintReady) {
            // Lines are rebuilt before the height is measured, since the clamp depends on the
            // wrapped line count.
            if (!this.linesValid) layoutLines();
            if (!this.scrollSet) throw new IllegalStateException("scrolls is not setted");
            int contentHeight;
            // For example, 12 lines of 10 px in a 50 px area give 120 px of content, so the offset
            // is kept between 0 and 70.
            if ((contentHeight = this.lineCount * this.renderer.getHeight()) > this.areaH) {
                this.scrollable = true;
                if (this.scrollOffset < 0) this.scrollOffset = 0;
                if (this.scrollOffset > contentHeight - this.areaH) this.scrollOffset = contentHeight - this.areaH;
            } else {
                // content that fits is shown from its top
                this.scrollable = false;
                this.scrollOffset = 0;
            }
            this.paintReady = true;
        }
        if (!this.linesValid) layoutLines();
        if (!colorsSet) throw new IllegalStateException("colors is not setted");
        if (!areaSet) throw new IllegalStateException("area is not setted");
        gc.setColor(this.bgColor);
        gc.fillRect(this.areaX, this.areaY, this.areaW, this.areaH);
        // Drawing is clipped to the area, so lines cut by the top or bottom edge show only their
        // visible part.
        ClipStack.pushClip(gc, this.areaX, this.areaY, this.areaW, this.areaH);
        gc.setColor(this.fgColor);
        for (int line = this.scrollOffset/this.renderer.getHeight(); line*(this.renderer.getHeight())-this.scrollOffset < this.areaH && line < this.lineCount; line++) {
            // Every line of the selected item is filled across the width left of the bar and drawn
            // in the highlight text color, then the normal color is put back for the next line.
            if (itemIndexOfLine(line) == this.selectedIndex) {
                gc.setColor(this.highlightColor);
                gc.fillRect(this.areaX, this.areaY-this.scrollOffset+line*this.renderer.getHeight(), this.areaW-this.scrollWidth, this.renderer.getHeight());
                gc.setColor(this.highlightFgColor);
                this.renderer.drawString(gc, this.items.elementAt(itemIndexOfLine(line)).toString(), lineOffset(line), lineLength(line), this.areaX, this.areaY-this.scrollOffset+line*this.renderer.getHeight());
                gc.setColor(this.fgColor);
            } else this.renderer.drawString(gc, this.items.elementAt(itemIndexOfLine(line)).toString(), lineOffset(line), lineLength(line), this.areaX, this.areaY-this.scrollOffset+line*this.renderer.getHeight());
        }
        ClipStack.popClip(gc);
        if (this.scrollable) {
            int contentHeight = this.lineCount * this.renderer.getHeight();
            gc.setColor(this.scrollBgColor);
            gc.fillRect(this.areaX+this.areaW-this.scrollWidth, this.areaY, this.scrollWidth, this.areaH);
            gc.setColor(this.scrollFgColor);
            // The thumb's top and height scale by areaH over contentHeight with integer division.
            // For example, areaH 100, content 400 and offset 150 give a top of 37 and a height of
            // 25.
            gc.fillRect(this.areaX+this.areaW-this.scrollWidth, this.areaY+this.scrollOffset*this.areaH/contentHeight, this.scrollWidth, this.areaH*this.areaH/contentHeight);
        }
    }

    /**
     * selectedIndex is an item index; the visible lines are turned into their items before they
     * are compared with it or stored in it.
     */
    public void moveUp() {
        // When the selection is off screen, moving up selects the last fully visible item rather
        // than the item above.
        if (!isSelectionVisible()) {
            this.selectedIndex = itemIndexOfLine(lastVisibleLine());
        } else {
            // At the top visible item the list first scrolls one line, and the selection steps up
            // only if that brings an earlier item fully into view.
            if (this.selectedIndex > itemIndexOfLine(firstVisibleLine())) {
                this.selectedIndex--;
            } else {
                scrollBy(-this.renderer.getHeight());
                if (this.selectedIndex > itemIndexOfLine(firstVisibleLine())) this.selectedIndex--;
            }
        }
    }

    public void moveDown() {
        // When the selection is off screen, moving down selects the first fully visible item.
        if (!isSelectionVisible()) {
            this.selectedIndex = itemIndexOfLine(firstVisibleLine());
        } else {
            if (this.selectedIndex < itemIndexOfLine(lastVisibleLine())) {
                this.selectedIndex++;
            } else {
                // Scrolls one line, then steps down only if a later item has become fully visible.
                scrollBy(this.renderer.getHeight());
                if (this.selectedIndex < itemIndexOfLine(lastVisibleLine())) this.selectedIndex++;
            }
        }
    }

    private boolean isSelectionVisible() {
        // The selection counts as visible when it lies between the first and last fully shown
        // items, inclusive.
        if (this.selectedIndex < itemIndexOfLine(firstVisibleLine()) || this.selectedIndex > itemIndexOfLine(lastVisibleLine())) return false;
        return true;
    }

    public void pageUp() {
        // Pages by the area height less one line, so one line stays in view across the move.
        scrollBy(-(this.areaH-this.renderer.getHeight()));
    }

    public void pageDown() {
        scrollBy(this.areaH-this.renderer.getHeight());
    }

    private void scrollBy(int offset) {
        this.scrollOffset += offset;
        // The upper clamp runs first, so when the content is shorter than the area, the negative
        // limit is then raised to 0.
        if (this.scrollOffset > this.lineCount*this.renderer.getHeight()-this.areaH) this.scrollOffset = this.lineCount*this.renderer.getHeight()-this.areaH;
        if (this.scrollOffset < 0) this.scrollOffset = 0;
    }

    private int firstVisibleLine() {
        int line = (this.scrollOffset+this.renderer.getHeight()-1)/this.renderer.getHeight();
        for (int linePtr = line-1; linePtr < this.lineCount; linePtr++) {
            if (itemIndexOfLine(linePtr) != itemIndexOfLine(linePtr+1)) return linePtr+1;
        }
        return -1;
    }

    private int lastVisibleLine() {
        int line = (this.scrollOffset+this.areaH-this.renderer.getHeight())/this.renderer.getHeight();
        for (int linePtr = line+1; linePtr >= 0; linePtr--) {
            if (itemIndexOfLine(linePtr) != itemIndexOfLine(linePtr-1)) return linePtr-1;
        }
        return -1;
    }

    private int itemIndexOfLine(int line) {
        // Out-of-range lines give -1, which never matches a real item, so the boundary scans see
        // an item change at both ends of the table.
        if (line < 0)  return -1;
        if (line >= this.lineCount) return -1;
        return this.lineIndex.data[line*3];
    }

    private int lineOffset(int line) {
        if (line < 0)  return -1;
        if (line >= this.lineCount) return -1;
        return this.lineIndex.data[line*3+1];
    }

    private int lineLength(int line) {
        if (line < 0)  return -1;
        if (line >= this.lineCount) return -1;
        return this.lineIndex.data[line*3+2];
    }

    private void layoutLines() {
        // The table is rebuilt from the items in order, so the itemLines size matches each item's
        // index as that item is added.
        this.itemLines.removeAllElements();
        this.lineIndex.size = 0;
        this.lineCount = 0;
        for (int index = 0; index < this.items.size(); index++) {
            String item = this.items.elementAt(index).toString();
            int[] lines = wrapper.breakLines(renderer, item, areaW-this.scrollWidth);
            // lines.length*3/2 gives three slots per pair; for example, 4 ints give 6 slots.
            this.lineIndex.ensureCapacity(this.lineIndex.size+((lines.length*3)/2));
            for (int linePtr = 0; linePtr < lines.length/2; linePtr++) {
                this.lineIndex.data[this.lineIndex.size++] = this.itemLines.size();
                this.lineIndex.data[this.lineIndex.size++] = lines[linePtr<<1];
                this.lineIndex.data[this.lineIndex.size++] = lines[(linePtr<<1)+1];
            }
            this.itemLines.addElement(lines);
            this.lineCount += lines.length/2;
        }
        this.linesValid = true;
    }

    /**
     * Returns the y of the item's middle relative to content top, or -1 if absent. Example: first
     * line 4, 10 px lines and two lines give 40 plus 10.
     */
    public final int getItemY(int item) {
        int line = -1;
        for (int index = 0; index < this.lineCount; index++) {
            // Keeps the item's first line, and the count loop runs from there.
            if (line < 0 && itemIndexOfLine(index) == item) line = index;
        }
        if (line < 0) return -1;
        int count = 0;
        // Counts lines until the item changes, since the table keeps each item's lines next to
        // each other.
        for (int i = line; i < this.lineCount; i++) {
            if (itemIndexOfLine(i) != item) break;
            count++;
        }
        return line*this.renderer.getHeight()+((count*this.renderer.getHeight()/2));
    }

    public final int getContentHeight() {
        // Counts one line per item and ignores wrapping; getTotalHeight gives the wrapped height.
        return this.items.size() * this.renderer.getHeight();
    }

    public final int getTotalHeight() {
        // Rebuilds the table first so that the wrapped line count is current.
        if (!linesValid) layoutLines();
        return this.lineCount * this.renderer.getHeight();
    }

    public final int getPreferredWidth() {
        if (!scrollSet) throw new IllegalStateException("scroll is not setted");
        int width = 0;
        for (int index = 0; index < this.items.size(); index++) {
            // Measures each item unwrapped, so the result is the width needed to show the longest
            // item on one line, plus the bar.
            int itemWidth = this.renderer.measureWidth(this.items.elementAt(index).toString());
            if (width < itemWidth) width = itemWidth;
        }
        return width + this.scrollWidth;
    }

    public final int getSelectedIndex() {
        if (this.selectedIndex < 0) return -1;
        if (this.selectedIndex >= this.lineCount) return -1;
        return this.selectedIndex;
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final String getItem(int index) {
        if (index < 0 || index >= this.items.size()) return null;
        return this.items.elementAt(index).toString();
    }

    public final void resetSelection(int strategy) {
        this.selectedIndex = 0;
    }

    public final int getScrollOffset() {
        return this.scrollOffset;
    }

    public final int getAreaWidth() {
	return this.areaW;
    }

    public final int getAreaHeight() {
	return this.areaH;
    }

    public final void resetScroll() {
        // Clearing paintReady makes the next paint redo the clamp from offset 0.
        this.scrollOffset = 0;
	this.paintReady = false;
    }

}
