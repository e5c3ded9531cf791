/*
 * Shows one fixed text on a full-screen canvas, wrapped to a width the user adjusts with the left
 * and right keys. The wrapped line positions are cached in lineBreaks and rebuilt lazily on the
 * next paint after each width change, so wrapping is not redone on every repaint. Any other key
 * runs the exit action given to the constructor.
 */
package pridevel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.LineBreaker;
import unnamed.SystemFont;
import unnamed.TextRenderer;

/**
 * This canvas shows a fixed text wrapped to an adjustable width.
 */
final class WrappedTextScreen extends Canvas {
    public WrappedTextScreen(Runnable exitAction) {
        // Full-screen mode is set first so that getWidth below reports the full-screen width used
        // as the starting wrap width.
        setFullScreenMode(true);

        this.exitAction = exitAction;

        // Initial size is based on screen size
        width = getWidth();
    }

    public final void paint(Graphics graphics) {
        // A null cache means this is the first paint or the width has just changed.
        if (lineBreaks == null) {
            // The result holds two ints per wrapped line, which are passed together to drawString,
            // so its length is twice the line count.
            lineBreaks = wrapper.breakLines(renderer, "\u0421\u0435\u0433\u043e\u0434\u043d\u044f \u0431\u0443\u0434\u0435\u043c \u0441\u0438\u0434\u0435\u0442\u044c \u0432 \u0441\u0440\u0430\u043a\u043e\u0444\u0430\u0433\u0435. \u041f\u043e-\u044d\u0442\u043e\u043c\u0443 \u0432\u043e\u0437\u044c\u043c\u0435\u043c \u0431\u0443\u0442\u044b\u043b\u043e\u0447\u043a\u0443 \u0441\u0430\u043c\u043e\u0433\u043e\u043d\u0430, \u043e\u0433\u0443\u0440\u0447\u0438\u043a\u043e\u0432 \u043f\u0430\u0440\u0443 \u0434\u0435\u0441\u044f\u0442\u043a\u043e\u0432 \u0438, \u043a\u043e\u043d\u0435\u0447\u043d\u043e \u0436\u0435, \u0445\u043b\u0435\u0431\u0430. \u041f\u0430\u043f\u0438\u0440\u043e\u0441\u043e\u0432 \u043d\u0435 \u0431\u0435\u0440\u0435\u043c, \u0430 \u0442\u043e \u0437\u0430\u0434\u043e\u0445\u043d\u0435\u043c\u0441\u044f. \u0422\u0430\u043a \u0432\u043e\u0442, \u043f\u043e\u0441\u0438\u0434\u0438\u043c \u043c\u044b \u0442\u0430\u043c \u0447\u0430\u0441\u043e\u0432 \u0437\u043e \u0434\u0432\u0430 \u0438 \u0432\u0435\u0440\u043d\u0451\u043c\u0441\u044f, \u0442. \u043a. \u0437\u0430\u0447\u0435\u043c \u0442\u0430\u043c \u0434\u043e\u043b\u0433\u043e \u0441\u0438\u0434\u0435\u0442\u044c. \u0414\u0430 \u0438\u043b\u0438 \u043d\u0435\u0442?", width);
        }

        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, getWidth(), getHeight());

        // The cyan block covers only the text: width pixels wide and one line height per line,
        // e.g. 6 entries (3 lines) with a 12-pixel font give a height of 36.
        graphics.setColor(0x0ff);
        graphics.fillRect(0, 0, width, (lineBreaks.length / 2) * renderer.getHeight());

        graphics.setColor(0xffffff);
        // Stepping by 2 visits one line per pass; entry i is line i/2, drawn at y = (i/2) * line
        // height, so i = 4 is the third line at y = 2 * height.
        for (int i = 0; i < lineBreaks.length; i += 2) {
            renderer.drawString(graphics, "\u0421\u0435\u0433\u043e\u0434\u043d\u044f \u0431\u0443\u0434\u0435\u043c \u0441\u0438\u0434\u0435\u0442\u044c \u0432 \u0441\u0440\u0430\u043a\u043e\u0444\u0430\u0433\u0435. \u041f\u043e-\u044d\u0442\u043e\u043c\u0443 \u0432\u043e\u0437\u044c\u043c\u0435\u043c \u0431\u0443\u0442\u044b\u043b\u043e\u0447\u043a\u0443 \u0441\u0430\u043c\u043e\u0433\u043e\u043d\u0430, \u043e\u0433\u0443\u0440\u0447\u0438\u043a\u043e\u0432 \u043f\u0430\u0440\u0443 \u0434\u0435\u0441\u044f\u0442\u043a\u043e\u0432 \u0438, \u043a\u043e\u043d\u0435\u0447\u043d\u043e \u0436\u0435, \u0445\u043b\u0435\u0431\u0430. \u041f\u0430\u043f\u0438\u0440\u043e\u0441\u043e\u0432 \u043d\u0435 \u0431\u0435\u0440\u0435\u043c, \u0430 \u0442\u043e \u0437\u0430\u0434\u043e\u0445\u043d\u0435\u043c\u0441\u044f. \u0422\u0430\u043a \u0432\u043e\u0442, \u043f\u043e\u0441\u0438\u0434\u0438\u043c \u043c\u044b \u0442\u0430\u043c \u0447\u0430\u0441\u043e\u0432 \u0437\u043e \u0434\u0432\u0430 \u0438 \u0432\u0435\u0440\u043d\u0451\u043c\u0441\u044f, \u0442. \u043a. \u0437\u0430\u0447\u0435\u043c \u0442\u0430\u043c \u0434\u043e\u043b\u0433\u043e \u0441\u0438\u0434\u0435\u0442\u044c. \u0414\u0430 \u0438\u043b\u0438 \u043d\u0435\u0442?", lineBreaks[i], lineBreaks[i + 1], 0, (i / 2) * renderer.getHeight(), false);
        }
    }

    public final void keyPressed(int key) {
        // Left and right change the wrap width
        switch (getGameAction(key)) {
        case LEFT:
            width--;
            // Dropping the cache makes the next paint re-wrap at the new width.
            lineBreaks = null;
            repaint();
            return;

        case RIGHT:
            width++;
            lineBreaks = null;
            repaint();
            return;
        }

        // Any other key runs the exit action
        if (exitAction != null) {
            exitAction.run();
        }
    }

    private TextRenderer renderer = new SystemFont();

    /**
     * Cached line pairs for the current width; null until the next paint rebuilds them.
     */
    private int[] lineBreaks;

    private LineBreaker wrapper = new LineBreaker();

    /**
     * Wrap width in pixels; it also sets the width of the cyan block.
     */
    private int width;

    private Runnable exitAction;
}
