/*
 * Keeps a stack of saved clip rectangles per Graphics object so nested drawing can narrow the clip
 * and restore it; each popClip must follow a pushClip on that same Graphics.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class ClipStack {
  private static Hashtable clipStacks = new Hashtable();

  public static void pushClip(Graphics g, int x, int y, int width, int height) {
    Stack stack = (Stack)clipStacks.get(g);
    if (stack == null) {
      stack = new Stack();
      clipStacks.put(g, stack);
    }

    int savedX = g.getClipX();
    int savedY = g.getClipY();
    int savedX2 = savedX + g.getClipWidth();
    int savedY2 = savedY + g.getClipHeight();

    // Saved as x, y, width, height, the same order popClip hands to setClip.
    stack.push(new int[] { savedX, savedY, savedX2 - savedX, savedY2 - savedY });

    // Intersects the current clip with the box: clip (0,0,100,100) and box (50,60,80,80) give
    // (50,60,50,40); boxes that do not overlap give a zero or negative size.
    int clipX = (savedX > x) ? savedX : x;
    int clipY = (savedY > y) ? savedY : y;
    int clipW = ((savedX2 < (x + width)) ? savedX2 : (x + width)) - clipX;
    int clipH = ((savedY2 < (y + height)) ? savedY2 : (y + height)) - clipY;

    g.setClip(clipX, clipY, clipW, clipH);
  }

  public static void popClip(Graphics g) {
    Stack stack = (Stack)clipStacks.get(g);
    if (stack == null || stack.empty()) {
      throw new IllegalArgumentException("no clip for graph");
    }
    int[] clip = (int[])stack.pop();
    g.setClip(clip[0], clip[1], clip[2], clip[3]);
  }
}
