/*
 * The overlay drawn with the game below the screen area: a strip filled with its colour and one
 * image frame over it. It starts out of sight below the canvas; setPosition(0, 0) brings it in.
 * Layers are drawn in ascending depth.
 */
import javax.microedition.lcdui.Graphics;

public class OverlayLayer extends Layer {
  private GameCanvas canvas;
  private ImageFrame[] images;
  private int frame;
  private int color;
  private int transform;

  public OverlayLayer(GameCanvas canvas, int depth) {
    this.canvas = canvas;
    this.depth = depth;
    setPosition(0, canvas.getHeight());
    canvas.addLayer(this);
  }

  public void setup(int frame, int imagesId, int color, int transform) {
    this.images = Resources.loadImages(imagesId);
    this.frame = frame;
    this.color = color;
    this.transform = transform;
  }

  public void paint(Graphics g) {
    int top = DisplayUtil.areaY + DisplayUtil.areaHeight + y;
    g.setColor(color & 0xffffff);
    g.fillRect(x, top, canvas.getWidth(), canvas.getHeight() - top);
    images[frame].draw(g, x, top, transform);
  }
}
