/*
 * One animation of a bank. Each frame has a duration in ms, a move (dx, dy) that AnimatedSprite
 * adds to its position when the frame has run, parts (an image frame of the bank drawn at x, y with
 * a transform) and typed rectangles. Sizes and offsets are those of the box around a frame's
 * parts, relative to the point the frame is drawn at.
 */
import javax.microedition.lcdui.Graphics;

public class AnimFrames {
  Bank bank;
  boolean loop;
  int[] durations;
  int[] moveX;
  int[] moveY;
  /** Per frame: image, x, y, transform for each part. */
  int[][] parts;
  /** Per frame: type, x, y, width, height for each rectangle. */
  int[][] rects;

  /** The number of rectangles of the first frame. */
  public int rectCount() {
    return rects[0].length / 5;
  }

  /** Fills rects, in order, with the rectangles of the frame. */
  public void getRects(int frame, FrameRect[] out) {
    getRects(frame, out, -1);
  }

  /** Fills rects, in order, with the rectangles of the frame that have the type (-1: any). */
  public void getRects(int frame, FrameRect[] out, int type) {
    int[] r = rects[frame];
    int n = 0;
    for (int i = 0; i < r.length && n < out.length; i += 5) {
      if (type < 0 || r[i] == type) {
        out[n].x = r[i + 1];
        out[n].y = r[i + 2];
        out[n].width = r[i + 3];
        out[n].height = r[i + 4];
        n++;
      }
    }
  }

  public void draw(Graphics g, int x, int y, int frame) {
    int[] p = parts[frame];
    for (int i = 0; i < p.length; i += 4) {
      bank.images[p[i]].draw(g, x + p[i + 1], y + p[i + 2], p[i + 3]);
    }
  }

  /** Edge 0 left, 1 top, 2 right, 3 bottom of the box around the frame's parts. */
  int edge(int frame, int edge) {
    int[] p = parts[frame];
    int result = 0;
    for (int i = 0; i < p.length; i += 4) {
      ImageFrame image = bank.images[p[i]];
      int left = p[i + 1] + image.getOffsetX(p[i + 3]);
      int top = p[i + 2] + image.getOffsetY(p[i + 3]);
      int value = edge == 0 ? left : edge == 1 ? top
          : edge == 2 ? left + image.getWidth(p[i + 3]) : top + image.getHeight(p[i + 3]);
      if (i == 0 || (edge < 2 ? value < result : value > result)) {
        result = value;
      }
    }
    return result;
  }

  public int getWidth(int frame) {
    return edge(frame, 2) - edge(frame, 0);
  }

  public int getHeight(int frame) {
    return edge(frame, 3) - edge(frame, 1);
  }
}
