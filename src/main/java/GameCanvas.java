/*
 * Platform side of the game: a full-screen MIDP canvas that runs the tick thread, measures the
 * time between ticks, paints through render, turns key and pointer input into the game's codes and
 * queues it for processKeys, and reads maps bit by bit for the current scene. Lifecycle states
 * arrive through changeState: 0 start, 1 hide, 2 resume, 5 show, 3 destroy.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends Canvas implements Runnable {
  public PlaybackController playerPool;
  public boolean audioEnabled;
  public Settings settings;
  /** The scene that receives the map callbacks of loadMap. */
  Scene scene;
  private MIDlet midlet;
  private Thread thread;
  private volatile boolean running;
  private volatile boolean paused;
  private int tickInterval = 100;
  private int frameInterval;
  private long lastTick;
  private long lastPaint;
  private int elapsed;
  private final Object lock = new Object();
  private Vector events = new Vector();
  private Vector layers = new Vector();
  private byte[] mapData;
  /** The last shade drawBackdrop made, kept while the size stays. */
  private static Image backdrop;
  private int bitPos;

  public GameCanvas(MIDlet midlet) {
    this.midlet = midlet;
    settings = new Settings(midlet);
    setFullScreenMode(true);
  }

  public abstract void tick();

  public abstract void render(Graphics g);

  public abstract void keyEvent(int code, int keyCode);

  public abstract void keyRelease(int code, int keyCode);

  public abstract void keyRepeat(int code, int keyCode);

  public abstract void pointerEvent(int type, int x, int y);

  public abstract void pointerDrag(int type, int x, int y);

  public void setTickInterval(int ms) {
    tickInterval = ms;
  }

  public void setFrameRate(int fps) {
    frameInterval = 1000 / fps;
  }

  /** Milliseconds between the previous tick and this one, at least 1. */
  public int getElapsedTime() {
    return elapsed;
  }

  public void changeState(int state) {
    onStateChange(state);
  }

  /** The platform side of each state; subclasses act first and then call this. */
  public void onStateChange(int state) {
    if (state == 0) {
      running = true;
      lastTick = System.currentTimeMillis();
      thread = new Thread(this);
      thread.start();
    } else if (state == 1) {
      paused = true;
    } else if (state == 2) {
      paused = false;
      lastTick = System.currentTimeMillis();
    } else if (state == 3) {
      running = false;
      midlet.notifyDestroyed();
    } else if (state == 5) {
      repaint();
    }
  }

  /** Sound plays only while the sound setting is on and audio is not muted. */
  public void refreshAudio(boolean mute) {
    audioEnabled = !mute && settings.isSoundOn();
  }

  public void run() {
    while (running) {
      long now = System.currentTimeMillis();
      if (!paused) {
        elapsed = Math.max(1, (int) (now - lastTick));
        lastTick = now;
        synchronized (lock) {
          tick();
        }
        if (now - lastPaint >= frameInterval) {
          lastPaint = now;
          repaint();
          serviceRepaints();
        }
      }
      try {
        Thread.sleep(Math.max(1, tickInterval - (System.currentTimeMillis() - now)));
      } catch (InterruptedException e) {
        running = false;
      }
    }
  }

  /** Scenes draw into the screen area; registered layers are drawn over the whole canvas. */
  protected void paint(Graphics g) {
    synchronized (lock) {
      g.setClip(0, 0, getWidth(), getHeight());
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.translate(DisplayUtil.areaX, DisplayUtil.areaY);
      g.setClip(0, 0, DisplayUtil.areaWidth, DisplayUtil.areaHeight);
      render(g);
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setClip(0, 0, getWidth(), getHeight());
      for (int i = 0; i < layers.size(); i++) {
        ((Layer) layers.elementAt(i)).paint(g);
      }
    }
  }

  /** Keeps the layers in ascending depth, the order they are drawn in. */
  void addLayer(Layer layer) {
    int i = 0;
    while (i < layers.size() && ((Layer) layers.elementAt(i)).depth <= layer.depth) {
      i++;
    }
    layers.insertElementAt(layer, i);
  }

  protected void showNotify() {
    changeState(5);
  }

  /**
   * Game codes: 16 + n for number key n; 30 up, 31 down, 32 left, 33 right, 34 select for the
   * navigation keys; 29 for the left soft key (menu) and 27 for the right one (back); other keys
   * give their MIDP game action (1 up, 2 left, 5 right, 6 down, 8 fire).
   */
  int toCode(int keyCode) {
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
      return 16 + keyCode - KEY_NUM0;
    }
    if (keyCode <= -1 && keyCode >= -5) {
      return 29 - keyCode;
    }
    if (keyCode == -6) {
      return 29;
    }
    if (keyCode == -7) {
      return 27;
    }
    try {
      return getGameAction(keyCode);
    } catch (IllegalArgumentException e) {
      return 0;
    }
  }

  private void queue(int kind, int a, int b, int c) {
    events.addElement(new int[] {kind, a, b, c});
  }

  protected void keyPressed(int keyCode) {
    queue(0, toCode(keyCode), keyCode, 0);
  }

  protected void keyRepeated(int keyCode) {
    queue(1, toCode(keyCode), keyCode, 0);
  }

  protected void keyReleased(int keyCode) {
    queue(2, toCode(keyCode), keyCode, 0);
  }

  protected void pointerPressed(int x, int y) {
    queue(3, 1, x, y);
  }

  protected void pointerDragged(int x, int y) {
    queue(4, 2, x, y);
  }

  protected void pointerReleased(int x, int y) {
    queue(3, 3, x, y);
  }

  /** Hands the queued input, in arrival order, to the key and pointer callbacks. */
  public void processKeys() {
    while (!events.isEmpty()) {
      int[] e = (int[]) events.elementAt(0);
      events.removeElementAt(0);
      if (e[0] == 0) {
        keyEvent(e[1], e[2]);
      } else if (e[0] == 1) {
        keyRepeat(e[1], e[2]);
      } else if (e[0] == 2) {
        keyRelease(e[1], e[2]);
      } else if (e[0] == 3) {
        pointerEvent(e[1], e[2], e[3]);
      } else {
        pointerDrag(e[1], e[2], e[3]);
      }
    }
  }

  /**
   * Reads map resource id and calls the current scene: header, then per layer onLayer,
   * onMapStart and one onTile per cell, then each object group and its objects. Fields after an
   * object's x and y are read by the scene itself through readBits.
   */
  public void loadMap(int id) {
    Scene s = scene;
    mapData = Resources.loadData(id);
    bitPos = 0;
    int columns = readBits(16);
    int rows = readBits(16);
    int imageId = readBits(16);
    int tileWidth = readBits(8);
    int tileHeight = readBits(8);
    int layerCount = readBits(8);
    s.onMapHeader(columns, rows, imageId, tileWidth, tileHeight, layerCount, readBits(8));
    for (int layer = 0; layer < layerCount; layer++) {
      s.onLayer(layer, columns * rows);
      s.onMapStart(columns, rows);
      for (int y = 0; y < rows; y++) {
        for (int x = 0; x < columns; x++) {
          s.onTile(x, y, readBits(8));
        }
      }
    }
    int groups = readBits(8);
    for (int group = 0; group < groups; group++) {
      int type = readBits(8);
      int count = readBits(16);
      s.onObjectGroup(type, count);
      for (int i = 0; i < count; i++) {
        int x = readBits(16);
        s.onObject(type, x, readBits(16));
      }
    }
    mapData = null;
  }

  /** The next n bits of the map being loaded, most significant first. */
  public int readBits(int n) {
    int value = 0;
    for (int i = 0; i < n; i++, bitPos++) {
      value = (value << 1) | ((mapData[bitPos >> 3] >> (7 - (bitPos & 7))) & 1);
    }
    return value;
  }

  /** Shades the rectangle with translucent black that leaves what is under it visible. */
  public static void drawBackdrop(Graphics g, int x, int y, int width, int height) {
    if (backdrop == null || backdrop.getWidth() != width || backdrop.getHeight() != height) {
      int[] shade = new int[width * height];
      for (int i = 0; i < shade.length; i++) {
        shade[i] = 0x80000000;
      }
      backdrop = Image.createRGBImage(shade, width, height, true);
    }
    g.drawImage(backdrop, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /** Clips to the rectangle, kept inside the screen area. */
  public static void setClip(Graphics g, int x, int y, int width, int height) {
    g.setClip(x, y, Math.min(width, DisplayUtil.areaWidth - x), Math.min(height, DisplayUtil.areaHeight - y));
  }
}
