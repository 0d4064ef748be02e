/*
 * Test helper: starts the game the way MicroEmulator's Headless host does, in this process, and
 * reaches into it: key and pointer input through the emulator's display, fields by name, waiting
 * for a condition.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

class Emulator {
  static GameMidlet canvas;

  static GameMidlet start(String... options) {
    String[] host = {"--device", "device/device.xml", "--rms", "memory", "--appclassloader", "system", "GameApp"};
    String[] args = new String[options.length + host.length];
    System.arraycopy(options, 0, args, 0, options.length);
    System.arraycopy(host, 0, args, options.length, host.length);
    Headless.main(args);
    waitFor("the canvas", () -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameMidlet);
    canvas = (GameMidlet) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    return canvas;
  }

  /** Starts the game and waits for its main menu. */
  static GameController startAtMenu() {
    GameController game = start().game;
    sceneLoaded(ScreenCanvasMenu.class);
    return game;
  }

  static int playerX(GameScreen s) {
    return (Integer) get(s, "playerX");
  }

  /**
   * The move a careful player makes now on the ring of stage maps: a jump when an obstacle lies 30
   * to 60 px ahead, a slide when a low passage starts 12 to 52 px ahead; boosts are spent as they
   * come. It is a navigation key code (30 up, 31 down, 33 right) or 0; done holds the x of the
   * obstacle being jumped and of the passage being slid under until the player is past it.
   */
  static int move(GameScreen s, int[] done) {
    int x = playerX(s);
    for (int i = 0; i < 2; i++) {
      if (x > done[i]) {
        done[i] = -1;
      }
    }
    if (s.player.getState() != 0) {
      return 0;
    }
    for (int[][] spawns : (int[][][]) get(s, "segmentSpawns")) {
      for (int k = 0; spawns != null && k < spawns.length; k++) {
        int ahead = spawns[k][0] - x;
        if (spawns[k][2] >= 8 && ahead >= 30 && ahead <= 60 && spawns[k][0] != done[0]) {
          done[0] = spawns[k][0];
          return 30;
        }
      }
    }
    for (int[][] colliders : (int[][][]) get(s, "segmentColliders")) {
      for (int k = 0; colliders != null && k < colliders.length; k++) {
        int ahead = colliders[k][0] - x;
        if (colliders[k][4] == 4 && ahead >= 12 && ahead <= 52 && colliders[k][0] != done[1]) {
          done[1] = colliders[k][0];
          return 31;
        }
      }
    }
    return s.boosts > 0 && !s.boosting ? 33 : 0;
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** Presses and releases a key, then waits for the game to take both. */
  static void key(int keyCode) {
    display().keyPressed(keyCode);
    display().keyReleased(keyCode);
    ticks(2);
  }

  /** Presses and releases a key without waiting. */
  static void tap(int keyCode) {
    display().keyPressed(keyCode);
    display().keyReleased(keyCode);
  }

  static void ticks(int n) {
    try {
      Thread.sleep(n * 160L);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  static Scene scene() {
    return (Scene) get(canvas.game, "scene");
  }

  /** Waits until the current scene is of the class and done loading. */
  static Scene sceneLoaded(Class<?> type) {
    return sceneLoaded(type, null);
  }

  /** Waits until a scene other than previous is current, of the class and done loading. */
  static Scene sceneLoaded(Class<?> type, Scene previous) {
    waitFor(type.getName(), () -> scene() != previous && type.isInstance(scene())
        && !(Boolean) get(scene(), "loading"));
    return scene();
  }

  /** Runs the controller call and waits for the scene it opens. */
  static Scene open(Class<?> type, Runnable call) {
    Scene previous = scene();
    call.run();
    return sceneLoaded(type, previous);
  }

  static Object get(Object owner, String name) {
    try {
      for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
        for (Field f : c.getDeclaredFields()) {
          if (f.getName().equals(name)) {
            f.setAccessible(true);
            return f.get(owner);
          }
        }
      }
      throw new IllegalArgumentException(name);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  interface Condition {
    boolean holds();
  }

  static void waitFor(String what, Condition condition) {
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      try {
        if (condition.holds()) {
          return;
        }
      } catch (RuntimeException e) {
        // not there yet
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      ticks(1);
    }
  }
}
