/*
 * A scene the controller runs: update and paint once a tick, input as it comes. The controller
 * calls onShow on the scene it enters and onHide on the one it leaves (and both when the app is
 * shown or hidden), then onDispose. The map callbacks receive the maps GameCanvas.loadMap reads;
 * scenes without touch input or maps leave those callbacks as they are here, ignoring the call.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Scene {
  public abstract void init();

  public abstract void update(int ms);

  public abstract void paint(Graphics g);

  public abstract void keyEvent(int type, int code);

  public abstract void onShow();

  public abstract void onHide();

  public abstract void resume();

  public abstract void onDispose();

  public abstract void onTick(int event);

  public void pointerEvent(int type, int x, int y) {
  }

  public void onMapHeader(int mapWidth, int mapHeight, int imageId, int tileWidth, int tileHeight,
      int layerCount, int flags) {
  }

  public void onLayer(int layer, int count) {
  }

  public void onMapStart(int columns, int rows) {
  }

  public void onTile(int x, int y, int tile) {
  }

  public void onObjectGroup(int type, int count) {
  }

  public void onObject(int type, int x, int y) {
  }
}
