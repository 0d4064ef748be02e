/*
 * A rectangle of an animation frame, relative to the point the frame is drawn at.
 */
public class FrameRect {
  public int x;
  public int y;
  public int width;
  public int height;
}
