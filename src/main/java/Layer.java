/*
 * Something drawn over the whole canvas, after the scene, at a position of its own.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Layer {
  protected int x;
  protected int y;
  /** Layers with a greater depth are drawn later, over the others. */
  int depth;

  public void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public abstract void setup(int frame, int imagesId, int color, int transform);

  public abstract void paint(Graphics g);
}
