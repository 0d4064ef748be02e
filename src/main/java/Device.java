/*
 * What the device offers the screens: touch input is on once the canvas turns it on.
 */
public class Device {
  public boolean isTouchScreen() {
    return DisplayUtil.isTouchEnabled();
  }
}
