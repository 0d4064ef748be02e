/*
 * One frame of an image: the region srcX, srcY, width by height of its image, drawn with its
 * top-left corner at the anchor point plus the offset. Transforms are those of MIDP's Sprite
 * (0 none, 1 mirror rot180, 2 mirror, 3 rot180, 4 mirror rot270, 5 rot90, 6 rot270, 7 mirror
 * rot90); sizes and offsets follow the transformed frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageFrame {
  Image image;
  int srcX;
  int srcY;
  public int width;
  int height;
  int offsetX;
  int offsetY;

  public void draw(Graphics g, int x, int y, int transform) {
    g.drawRegion(image, srcX, srcY, width, height, transform, x + getOffsetX(transform),
        y + getOffsetY(transform), Graphics.TOP | Graphics.LEFT);
  }

  public int getWidth(int transform) {
    return transform < 4 ? width : height;
  }

  public int getHeight(int transform) {
    return transform < 4 ? height : width;
  }

  public int getOffsetX(int transform) {
    int offset = transform < 4 ? offsetX : offsetY;
    boolean flipped = transform == 2 || transform == 3 || transform == 5 || transform == 7;
    return flipped ? -(offset + getWidth(transform)) : offset;
  }

  public int getOffsetY(int transform) {
    int offset = transform < 4 ? offsetY : offsetX;
    boolean flipped = transform == 1 || transform == 3 || transform == 6 || transform == 7;
    return flipped ? -(offset + getHeight(transform)) : offset;
  }
}
