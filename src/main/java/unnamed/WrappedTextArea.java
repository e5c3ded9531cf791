/*
 * Shows one growing text buffer wrapped to the width beside a scroll bar, with optional
 * auto-scroll that keeps the view at the bottom as text arrives. Text comes in through appendText,
 * through the PrintStream whose writer marks the area stale, or by editing the returned buffer and
 * then calling refresh. When linesValid is false, the next paint or showLatest rewraps the whole
 * buffer into start and length pairs; when paintReady is false, the next paint redoes the scroll
 * clamp and the bottom pinning. setBounds must be called before any layout, and setScrollBar and
 * setColors before paint.
 */
package unnamed;

import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class WrappedTextArea {

    private int areaX = 0;
    private int areaY = 0;
    private int areaW = 0;
    private int areaH = 0;
    private boolean areaSet = false;

    private TextRenderer renderer = new SystemFont();
    private LineBreaker wrapper = new LineBreaker();

    /**
     * Pairs of start offset and length into text, one pair per wrapped line; null until the first
     * layout.
     */
    private int[] lines;
    private int lineCount;
    private boolean linesValid = false;

    private int scrollWidth;
    private int scrollBgColor;
    private int scrollFgColor;
    private boolean scrollSet = false;
    /**
     * Pixels of content scrolled above the area's top edge.
     */
    private int scrollOffset;
    private boolean scrollable;
    /**
     * Starts false, so the first paint always lays out the text and clamps the scroll.
     */
    private boolean paintReady = false;

    private StringBuffer text = new StringBuffer();

    private int bgColor;
    private int fgColor;
    private boolean colorsSet = false;

    /**
     * When true, a paint that finds the view at the bottom keeps it there after new text is
     * wrapped.
     */
    private boolean scrolling = false;

    public final WrappedTextArea setAutoScroll(boolean scrolling) {
        this.scrolling = scrolling;
        return this;
    }

    /**
     * Writes to this stream reach the area through TextWriter; getPrintStream returns this same
     * stream on every call.
     */
    private PrintStream out = new WriterPrintStream(new TextWriter(this));

    public final WrappedTextArea setColors(int bg, int fg) {
        this.bgColor = bg;
        this.fgColor = fg;
        this.colorsSet = true;
        return this;
    }

    public final WrappedTextArea setScrollBar(int width, int bg, int fg) {
        // Only a change of width alters the wrap width, so new colors alone do not force
        // rewrapping.
        boolean widthChanged = width != this.scrollWidth;
        if (widthChanged) {
            this.linesValid = false;
            this.paintReady = false;
        }
        this.scrollWidth = width;
        this.scrollBgColor = bg;
        this.scrollFgColor = fg;
        this.scrollSet =  true;
        return this;
    }

    public final WrappedTextArea setBounds(int x, int y, int w, int h) {
        if (this.areaW != w || this.areaH != h) {
            this.linesValid = false;
            this.paintReady = false;
        }
        this.areaX = x;
        this.areaY = y;
        this.areaW = w;
        this.areaH = h;
        this.areaSet = true;
        return this;
    }

    public final WrappedTextArea setFont(TextRenderer renderer) {
        if (renderer == null) throw new NullPointerException();
        if (!renderer.equals(this.renderer)) {
            this.paintReady = false;
            this.linesValid = false;
        }
        this.renderer = renderer;
        return this;
    }

    public final void saveState(PropertyMap section) {
	section.put("text", this.text.toString());
	section.put("bgcolor", String.valueOf(this.bgColor));
	section.put("fgcolor", String.valueOf(this.fgColor));
	section.put("area.x", String.valueOf(this.areaX));
	section.put("area.y", String.valueOf(this.areaY));
	section.put("area.w", String.valueOf(this.areaW));
	section.put("area.h", String.valueOf(this.areaH));
	section.put("scroll.width", String.valueOf(this.scrollWidth));
	section.put("scroll.bgcolor", String.valueOf(this.scrollBgColor));
	section.put("scroll.fgcolor", String.valueOf(this.scrollFgColor));
	section.put("scrolling", String.valueOf(this.scrolling));
    }

    public final void restoreState(PropertyMap section) {
	this.setAutoScroll(section.getBoolean("scrolling"));
	this.setBounds(section.getInt("area.x"), section.getInt("area.y"), section.getInt("area.w"), section.getInt("area.h"));
	this.text.setLength(0);
	// The buffer object is reused, so a reference taken from getBuffer stays live after a restore.
	this.text.append(section.getString("text"));
	this.setScrollBar(section.getInt("scroll.width"), section.getColor("scroll.bgcolor"), section.getColor("scroll.fgcolor"));
	this.setColors(section.getColor("bgcolor"), section.getColor("fgcolor"));
	this.linesValid = false;
	this.paintReady = false;
    }

    public final WrappedTextArea appendText(String string, int beginIndex, int endIndex) {
        // substring throws for indices out of range, and in that case nothing is appended.
        this.text.append(string.substring(beginIndex, endIndex));
        refresh();
        return this;
    }

    public final void paint(Graphics gc) {
        if (gc == null) throw new NullPointerException();
        if (!paintReady) {
            int contentHeight;
            // stay pinned to the bottom if auto-scrolling and already at the end
            boolean fixup = false;
            // This is checked before layoutText, because rewrapping changes lineCount. For
            // example, with 10 px lines, a 50 px area and 8 lines, the bottom is at 30; an offset
            // of 30 stays pinned, so after the text grows to 10 lines it becomes 50.
            if (scrolling && lines != null && scrollOffset >= lineCount*(renderer.getHeight())-areaH) fixup = true;
            if (!linesValid) layoutText();
            if (!scrollSet) throw new IllegalStateException("scroll is not setted");
            if ((contentHeight = this.renderer.getHeight()*this.lineCount) > this.areaH) {
                scrollable = true;
                if (fixup) scrollOffset = contentHeight-areaH;
            } else scrollable = false;
            // When the content fits, contentHeight-areaH is negative, so the offset is first
            // pushed below zero and then set to 0.
            if (this.scrollOffset > contentHeight-this.areaH) scrollOffset = contentHeight-areaH;
            if (this.scrollOffset < 0) scrollOffset = 0;
            paintReady = true;
        }
        if (!linesValid) layoutText();
        if (!colorsSet) throw new IllegalStateException("colors is not setted");
        if (!areaSet) throw new IllegalStateException("area is not setted");
        gc.setColor(this.bgColor);
        gc.fillRect(this.areaX, this.areaY, this.areaW, this.areaH);
        gc.setColor(this.fgColor);
        ClipStack.pushClip(gc, this.areaX, this.areaY, this.areaW, this.areaH);
        // Starts at the line that holds the top edge and stops at the bottom edge or at the last
        // pair, whichever comes first.
        for (int line = this.scrollOffset/this.renderer.getHeight(); line*(this.renderer.getHeight())-this.scrollOffset < this.areaH && line<<1 < this.lines.length; line++) {
            this.renderer.drawString(gc, this.text, this.lines[line<<1], this.lines[(line<<1)+1], this.areaX, this.areaY-this.scrollOffset+line*this.renderer.getHeight());
        }
        ClipStack.popClip(gc);
        if (this.scrollable) {
            int contentHeight = this.lineCount * this.renderer.getHeight();
            gc.setColor(this.scrollBgColor);
            gc.fillRect(this.areaX+this.areaW-this.scrollWidth, this.areaY, this.scrollWidth, this.areaH);
            gc.setColor(this.scrollFgColor);
            // For example, areaH 60, content 120 and offset 30 give a thumb top of 15 and a thumb
            // height of 30.
            gc.fillRect(this.areaX+this.areaW-this.scrollWidth, this.areaY+this.scrollOffset*this.areaH/contentHeight, this.scrollWidth, this.areaH*this.areaH/contentHeight);
        }
    }

    private void layoutText() {
        if (!areaSet) throw new IllegalStateException("area is not setted");
        this.lines = wrapper.breakLines(this.renderer, this.text, this.areaW-this.scrollWidth);
        // lineCount is one more than the number of pairs, so the scroll range and scroll bar allow
        // one extra line height below the last wrapped line; for example, 6 ints make 3 pairs and
        // a lineCount of 4.
        this.lineCount = (this.lines.length/2)+1;
        linesValid = true;
    }

    public final void scrollDown() {
        int contentHeight = this.renderer.getHeight() * lineCount;
        // Steps one line only when the content overflows and the bottom has not been reached, and
        // clamps the last step.
        if (this.scrollable && this.scrollOffset < contentHeight-this.areaH) {
            this.scrollOffset += this.renderer.getHeight();
            if (this.scrollOffset > contentHeight-this.areaH) this.scrollOffset = contentHeight-this.areaH;
        }
    }

    public final void scrollUp() {
        if (this.scrollable && this.scrollOffset > 0) {
            this.scrollOffset -= this.renderer.getHeight();
            if (this.scrollOffset < 0) this.scrollOffset = 0;
        }
    }

    public final void pageDown() {
        int contentHeight = this.renderer.getHeight() * lineCount;
        if (this.scrollable && this.scrollOffset < contentHeight-this.areaH) {
            // Pages by the full area height and clamps at the bottom.
            this.scrollOffset += this.areaH;
            if (this.scrollOffset > contentHeight-this.areaH) this.scrollOffset = contentHeight-this.areaH;
        }
    }

    public final void pageUp() {
        if (this.scrollable && this.scrollOffset > 0) {
            this.scrollOffset -= this.areaH;
            if (this.scrollOffset < 0) this.scrollOffset = 0;
        }
    }

    /**
     * The live buffer is returned; outside edits need refresh() before they show.
     */
    public final StringBuffer getBuffer() {
        return this.text;
    }

    public final void refresh() {
        this.linesValid = false;
        this.paintReady = false;
    }

    public final PrintStream getPrintStream() {
        return out;
    }

    /**
     * Sets the wrapped-lines flag of the area; TextWriter clears it after writing to the buffer.
     */
    static final boolean markLayoutStale(WrappedTextArea area, boolean linesValid) {
        return area.linesValid = linesValid;
    }

    /**
     * Sets the paint-ready flag of the area, so the next paint clamps the scroll again.
     */
    static final boolean markPaintStale(WrappedTextArea area, boolean paintReady) {
        return area.paintReady = paintReady;
    }

    public final int getForegroundColor() {
        return this.fgColor;
    }

    public final int getBackgroundColor() {
        return this.bgColor;
    }

    public final void scrollToStart() {
        // paintReady is left as it is, so the next paint uses this offset directly unless
        // something else marks the area stale.
        this.scrollOffset = 0;
    }

    public final void showLatest() {
        if (!linesValid) layoutText();
        // Puts the last line at the area's bottom edge; content shorter than the area gives 0.
        this.scrollOffset = this.renderer.getHeight() * this.lineCount - this.areaH;
        if (scrollOffset < 0) this.scrollOffset = 0;
    }

}
