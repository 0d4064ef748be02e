/*
 * Runs the game's scenes on the canvas: opens the main menu at the start, hands ticks, painting
 * and input to the current scene, switches scenes when one asks (the switch is made on the next
 * tick, before input, so the scene that asked finishes its update; the last request before the
 * switch wins, and one made while a scene is being built waits for the next), keeps the player's
 * progress in the record store and drives the music pool.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameController {
  /** Resource id of the music track. */
  static final int MUSIC = 12288;
  private static final String STORE = "progress";
  /** Progress bytes: tutorial state, then a cleared flag per level 0-6, then five bonus flags per level. */
  private static final int CLEARED = 1;
  private static final int BONUSES = 8;
  private static final int MAIN_MENU = 0;
  private static final int STAGE_SELECT = 1;
  private static final int STAGE = 2;
  private static final int HELP = 3;
  private static final int ABOUT = 4;

  public GameMidlet canvas;
  public Settings settings;
  public Device device;
  public int language;
  public boolean languageFlag;
  public boolean musicOn;
  private Scene scene;
  private int nextScene = -1;
  private int nextLevel;
  private byte[] progress = new byte[BONUSES + 7 * 5];
  private Graphics graphics;

  public GameController(GameMidlet canvas) {
    this.canvas = canvas;
    settings = canvas.settings;
    device = new Device();
    language = settings.getLanguage();
    languageFlag = settings.isLanguageSet();
    musicOn = settings.isSoundOn();
    loadProgress();
  }

  public void start(int state) {
    MidiPlayerPool pool = new MidiPlayerPool(canvas, 1);
    pool.loadTrack(0, MUSIC, -1, 0);
    open(MAIN_MENU, 0);
  }

  private synchronized void open(int id, int level) {
    nextScene = id;
    nextLevel = level;
  }

  /** Makes a requested scene current: the old one is hidden and disposed, the new one shown. */
  public void processInput() {
    int id;
    int level;
    synchronized (this) {
      id = nextScene;
      level = nextLevel;
      nextScene = -1;
    }
    if (id < 0) {
      return;
    }
    Scene next;
    if (id == MAIN_MENU) {
      next = new ScreenCanvasMenu(this);
    } else if (id == STAGE_SELECT) {
      next = new ResultScreen(this);
    } else if (id == STAGE) {
      next = new GameScreen(this, level);
    } else if (id == HELP) {
      next = new MenuScene(this);
    } else {
      next = new TitleScene(this);
    }
    if (scene != null) {
      scene.onHide();
      scene.onDispose();
    }
    scene = next;
    canvas.scene = next;
    next.onShow();
  }

  public void update(int ms) {
    canvas.playerPool.run();
    scene.update(ms);
  }

  public void paint(Graphics g) {
    if (scene != null) {
      graphics = g;
      scene.paint(g);
    }
  }

  /** Draws a region of image resource imageId while the scene paints. */
  public void drawRegion(int imageId, int srcX, int srcY, int width, int height, int x, int y) {
    graphics.drawRegion(Resources.getImage(imageId), srcX, srcY, width, height, 0, x, y,
        Graphics.TOP | Graphics.LEFT);
  }

  public void onNotify(int event) {
    scene.onTick(event);
  }

  public void hide() {
    scene.onHide();
    canvas.playerPool.stopPlayback(0);
  }

  public void show() {
    if (scene != null) {
      scene.onShow();
    }
  }

  public void resume() {
    scene.resume();
  }

  public void destroy() {
    if (scene != null) {
      scene.onDispose();
    }
    canvas.playerPool.shutdown();
  }

  public void keyPressed(int code, int keyCode) {
    scene.keyEvent(0, code);
  }

  public void keyRepeated(int code, int keyCode) {
    scene.keyEvent(1, code);
  }

  public void keyReleased(int code, int keyCode) {
    scene.keyEvent(2, code);
  }

  public void pointerEvent(int type, int x, int y) {
    scene.pointerEvent(type, x, y);
  }

  /** A press or release on the canvas, kept until the next tick polls it. */
  public void pointerPressed(int type, int x, int y) {
    DisplayUtil.postPointerEvent(type, x, y);
  }

  public void pointerDragged(int type, int x, int y) {
    DisplayUtil.postPointerEvent(type, x, y);
  }

  public void startStage(int level) {
    open(STAGE, level);
  }

  public void continueGame() {
    open(STAGE_SELECT, 0);
  }

  public void startNewGame() {
    progress = new byte[progress.length];
    saveProgress();
    startStage(0);
  }

  public void showHelp() {
    open(HELP, 0);
  }

  public void showAbout() {
    open(ABOUT, 0);
  }

  public void quit() {
    canvas.quit();
  }

  public void back() {
    open(MAIN_MENU, 0);
  }

  public void screenFinished() {
    open(MAIN_MENU, 0);
  }

  public void exitTutorial() {
    open(STAGE_SELECT, 0);
  }

  public void exitLevel() {
    open(STAGE_SELECT, 0);
  }

  public void restartLevel(int level) {
    startStage(level);
  }

  public void setTutorialState(int state) {
    progress[0] = (byte) state;
    saveProgress();
  }

  /** Stage 1 opens with the tutorial done, stage n once stage n - 1 is cleared. */
  public boolean isStageLocked(int stage) {
    return stage == 1 ? progress[0] == 0 : progress[CLEARED + stage - 1] == 0;
  }

  /** Whether bonus k (from 1) of the level has been taken. */
  public boolean isUnlocked(int level, int k) {
    return progress[BONUSES + level * 5 + k - 1] != 0;
  }

  public void finishLevel(int level, int ms, int score, boolean won) {
    if (won) {
      progress[CLEARED + level] = 1;
      saveProgress();
    }
    open(STAGE_SELECT, 0);
  }

  /** Adds the bonuses taken on the level to those kept. */
  public void saveCollected(int level, boolean[] collected) {
    for (int i = 0; i < collected.length; i++) {
      if (collected[i]) {
        progress[BONUSES + level * 5 + i] = 1;
      }
    }
    saveProgress();
  }

  private void loadProgress() {
    try {
      RecordStore store = RecordStore.openRecordStore(STORE, true);
      if (store.getNumRecords() > 0) {
        byte[] data = store.getRecord(1);
        System.arraycopy(data, 0, progress, 0, Math.min(data.length, progress.length));
      }
      store.closeRecordStore();
    } catch (RecordStoreException e) {
      // Without a record store the progress lives only as long as the program.
    }
  }

  private void saveProgress() {
    try {
      RecordStore store = RecordStore.openRecordStore(STORE, true);
      if (store.getNumRecords() == 0) {
        store.addRecord(progress, 0, progress.length);
      } else {
        store.setRecord(1, progress, 0, progress.length);
      }
      store.closeRecordStore();
    } catch (RecordStoreException e) {
      // As in loadProgress: the progress stays in memory.
    }
  }
}
