/*
 * Hosts the game on the platform canvas, passing lifecycle states, timer ticks, painting and input
 * callbacks to one GameController created in state 0. Every state change is forwarded before
 * super.onStateChange runs. tick polls a pending pointer event, processes keys and controller
 * input, then updates the game with getElapsedTime.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends GameCanvas {
  public Layer overlay;
  private TextFont logo;
  private int screenWidth = 240;
  private int screenHeight = 260;
  public GameCanvas self = this;
  GameController game;

  public GameMidlet(MIDlet midlet) {
    super(midlet);
  }

  public void onStateChange(int state) {

    // State 0 sets a 150 tick interval and a 40 frame rate, then builds the controller, enables
    // touch input and sets a 240 by 260 screen area matching the size the scenes draw in. game
    // stays null until this runs, so every other state and callback relies on state 0 having come
    // first.
    if (state == 0) {
      setTickInterval(150);
      setFrameRate(40);
      game = new GameController(this);
      DisplayUtil.setTouchEnabled(true);
      DisplayUtil.setScreenArea(0, 0, screenWidth, screenHeight);
      game.start(state);
      // The overlay and logo are created only after game.start(state) has returned.
      overlay = new OverlayLayer(this, 10);
      overlay.setup(0, 11264, 0xffffffff, 0);

      logo = TextFont.create(1, 0);
    }
    else if (state == 1) {
      game.hide();
    }
    else if (state == 2) {
      game.resume();
    }
    else if (state == 5) {
      game.show();
    }
    else if (state == 3) {
      game.destroy();
    }

    super.onStateChange(state);

  }

  public void quit() {
    changeState(3);
  }

  /**
   * Pointer input is delivered before keys and controller input, and the update runs last, so the
   * game sees this tick's input in the same update.
   */
  public void tick() {
    int tick = getElapsedTime();
    if (DisplayUtil.hasPointerEvent()) {
      byte ev = DisplayUtil.getPointerType();
      int x = DisplayUtil.getPointerX();
      int y = DisplayUtil.getPointerY();
      game.pointerEvent(ev, x, y);
    }
    processKeys();
    game.processInput();
    updateGame(tick);
  }

  private void updateGame(int delta) {
    game.update(delta);
  }

  public void render(Graphics g) {

    game.paint(g);

  }

  public void onNotify(int event) {
    game.onNotify(event);
  }

  /**
   * Drawing requests and every input callback below go straight to the controller; this class
   * keeps no game state of its own.
   */
  public void drawRegion(int imageId, int srcX, int srcY, int width, int height,
      int x, int y) {
    game.drawRegion(imageId, srcX, srcY, width, height, x, y);
  }

  public void keyEvent(int code, int action) {
    game.keyPressed(code, action);
  }

  public void keyRelease(int keyCode, int action) {
    game.keyReleased(keyCode, action);
  }

  public void pointerEvent(int type, int x, int y) {
    game.pointerPressed(type, x, y);
  }

  public void keyRepeat(int keyCode, int action) {
    game.keyRepeated(keyCode, action);
  }

  public void pointerDrag(int type, int x, int y) {
    game.pointerDragged(type, x, y);
  }

}
