/*
 * Touch input and the screen area. The area is the part of the canvas the scenes draw into;
 * pointer events posted while touch is on are kept, in scene coordinates, until tick polls them:
 * hasPointerEvent, then getPointerType takes the oldest event and getPointerX/Y read its position.
 */
import java.util.Vector;

public class DisplayUtil {
  static int areaX;
  static int areaY;
  static int areaWidth = 240;
  static int areaHeight = 320;
  private static boolean touchEnabled;
  private static Vector pending = new Vector();
  private static int[] current = new int[3];

  public static void setTouchEnabled(boolean enabled) {
    touchEnabled = enabled;
  }

  public static boolean isTouchEnabled() {
    return touchEnabled;
  }

  public static void setScreenArea(int x, int y, int width, int height) {
    areaX = x;
    areaY = y;
    areaWidth = width;
    areaHeight = height;
  }

  /** Keeps a pointer event given in canvas coordinates (types 1 pressed, 2 dragged, 3 released). */
  public static void postPointerEvent(int type, int x, int y) {
    if (touchEnabled) {
      pending.addElement(new int[] {type, x - areaX, y - areaY});
    }
  }

  public static boolean hasPointerEvent() {
    return !pending.isEmpty();
  }

  public static byte getPointerType() {
    current = (int[]) pending.elementAt(0);
    pending.removeElementAt(0);
    return (byte) current[0];
  }

  public static int getPointerX() {
    return current[1];
  }

  public static int getPointerY() {
    return current[2];
  }
}
