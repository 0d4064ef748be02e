/*
 * Runs a six-entry main menu scene. Its assets load one step per update call, and a loading image
 * is painted until every step is done. The constructor reads language, sound and touch settings
 * from the GameController and counts how many of five entries game.isUnlocked reports as unlocked.
 * Entry 0 can be chosen only when all five are unlocked. Keys and taps move selected through
 * labelIds or pick an entry, which starts the selector's animation 2 and stores pendingAction.
 * Whenever selector.update returns false, update dispatches that action to the GameController.
 * Input is ignored while loading or once an action is pending.
 */
import javax.microedition.lcdui.Graphics;

public class ScreenCanvasMenu extends Scene {

  private int screenWidth, screenHeight;
  boolean paused;
  private TextFont titleText;
  private ImageFrame[] menuImages;
  private int slotCount;
  private int stage = 1;
  private int tileSize = 32;
  private GameController game;
  private ImageFrame[] hudImages;
  private AnimFrames menuSprite;
  private AnimatedSprite menuBar;
  private FrameRect[] slots;
  private AnimatedSprite selector;
  /**
   * Maps each menu position, selected 0 to 5, to a text id looked up in strings[langIndex]. Its
   * length also caps downward movement, so adding an entry here needs matching cases in both
   * select switches and in update.
   */
  private int[] labelIds = {
      10, 7, 8, 9, 28, 11
  };

  private int selected;
  private TextTable[] strings;
  private AnimFrames[] buttons;
  private AnimatedSprite[] arrows;
  private int pendingAction;
  private Bank sheet;
  private Bank altSheet;
  private boolean loading;
  private int initStep;
  private ImageFrame[] loadingImages;
  private int langIndex;
  private boolean musicOn;
  private boolean[] unlocked;
  private int unlockedCount;
  private AnimFrames topBanner;
  private AnimFrames midBanner;
  private AnimFrames bottomBanner;

  private FrameRect[] topSlots;
  private FrameRect[] midSlots;
  private FrameRect[] bottomSlots;
  private boolean isTouch;

  /**
   * Indexed by langIndex, so it needs one entry per language. imageIds[i] and layoutIds[i] are
   * loaded together in init step 6 to build altSheet for the selector.
   */
  private int[] imageIds = {
    9221, 9222, 9224, 9223, 9225
  };
  /**
   * Must keep the same length and order as imageIds, since both are read with the same langIndex.
   */
  private int[] layoutIds = {
    9216, 9217, 9219, 9218, 9220
  };

  public ScreenCanvasMenu(GameController game) {
    this.game = game;
    // Fixed logical size. Every draw position and hit test below is derived from these two values,
    // with banners anchored at the top, at height / 2 and at height.
    screenWidth = 240;
    screenHeight = 260;

    langIndex = game.language;
    musicOn = game.musicOn;
    paused = false;
    // On touch devices the shared overlay is moved to the origin; show() repeats this whenever the
    // scene comes back.
    isTouch = game.device.isTouchScreen();
    if (isTouch)
      game.canvas.overlay.setPosition(0, 0);

    slotCount = 5;
    initStep = 0;
    loading = true;

    int i;
    unlockedCount = 0;
    unlocked = new boolean[5];
    for (i = 0; i < 5; i++) {
      unlocked[i] = false;
    }

    // Entry i of unlocked holds game.isUnlocked(5, i + 1), so the controller numbers entries from
    // 1. Only when unlockedCount reaches 5 does menu entry 0 become selectable.
    for (i = 0; i < 5; i++) {

      unlocked[i] = game.isUnlocked(5, i + 1);

      if (unlocked[i])
        unlockedCount++;
    }

    selected = 0;
    // With any entry locked, menu entry 0 is skipped: the cursor starts on 1, and the up moves
    // never leave it on 0.
    if (unlockedCount < 5)
      selected = 1;

    // Loaded here rather than in init because paint draws loadingImages[0] while loading is true,
    // before any init step has run.
    loadingImages = Resources.loadImages(10243);
  }

  /**
   * Performs one loading step per call and advances initStep, spreading the work over successive
   * update calls. Steps 0 to 11 load data, and the next call reaches default and clears loading,
   * so thirteen calls pass before the menu draws. Later steps read what earlier ones built, so the
   * steps cannot be reordered freely. The sheet from step 2 feeds steps 3, 5, 8, 9 and 10, and
   * bottomSlots from step 10 positions the arrows in step 11.
   */
  public void init() {
    switch (initStep) {
      case 0:
        menuImages = Resources.loadImages(8206);
        titleText = new TextFont();
        titleText.setImages(menuImages);
        titleText.setMode(0);
        initStep++;
        break;
      case 1:
        // One text table per language, five in all, which langIndex then indexes; langIndex must
        // therefore lie in 0 to 4.
        strings = new TextTable[5];
        for (int i = 0; i < 5; i++) {
          strings[i] = Resources.loadTexts(2048 + i);
        }
        initStep++;
        break;
      case 2:
        hudImages = Resources.loadImages(8210);
        sheet = Resources.loadBank(8197);
        sheet.setImages(hudImages);
        buttons = new AnimFrames[2];
        buttons[0] = sheet.getSprite(9);
        buttons[1] = sheet.getSprite(10);
        initStep++;
        break;
      case 3:
        menuSprite = sheet.getSprite(0);
        initStep++;
        break;
      case 4:
        int total = menuSprite.rectCount();
        // Every element is allocated before getRegions(0, slots) is called, so the call receives a
        // fully populated array.
        slots = new FrameRect[total];
        for (int j = 0; j < total; j++) {
          slots[j] = new FrameRect();
        }
        menuSprite.getRects(0, slots);
        initStep++;
        break;
      case 5:
        menuBar = new AnimatedSprite();
        menuBar.setBank(sheet);
        menuBar.setState(0);
        menuBar.setX(screenWidth / 2);
        menuBar.setY(0);

        initStep++;
        break;
      case 6:
        ImageFrame[] selectorImages = Resources.loadImages(imageIds[langIndex]);
        altSheet = Resources.loadBank(layoutIds[langIndex]);
        altSheet.setImages(selectorImages);
        selector = new AnimatedSprite();
        selector.setBank(altSheet);
        selector.setState(0);
        selector.setX(screenWidth / 2);
        selector.setY(screenHeight / 2);

        initStep++;
        break;
      case 7:
        // pendingAction starts at -1. No case in update matches it, and both input handlers
        // require it before they accept anything.
        pendingAction = -1;
        Resources.cleanup();
        initStep++;
        break;
      case 8:
        // Each banner's region coordinates serve as offsets from the point the banner is drawn at.
        // That point is (screenWidth/2, 0) for the top banner, (screenWidth/2, screenHeight/2) for
        // the middle and (screenWidth/2, screenHeight) for the bottom.
        topBanner = sheet.getSprite(0);
        topSlots = new FrameRect[topBanner.rectCount()];
        for (int j = 0; j < topBanner.rectCount(); j++) {
          topSlots[j] = new FrameRect();
        }
        topBanner.getRects(0, topSlots);
        initStep++;
        break;
      case 9:
        midBanner = sheet.getSprite(1);
        midSlots = new FrameRect[midBanner.rectCount()];
        for (int j = 0; j < midBanner.rectCount(); j++) {
          midSlots[j] = new FrameRect();
        }
        midBanner.getRects(0, midSlots);
        initStep++;
        break;
      case 10:
        // As pointerEvent tests them, bottomSlots[0] is the confirm area and where the entry label
        // is drawn. bottomSlots[1] moves the selection up and bottomSlots[2] moves it down.
        bottomBanner = sheet.getSprite(2);
        bottomSlots = new FrameRect[bottomBanner.rectCount()];
        for (int j = 0; j < bottomBanner.rectCount(); j++) {
          bottomSlots[j] = new FrameRect();
        }
        bottomBanner.getRects(0, bottomSlots);
        initStep++;
        break;
      case 11:
        ImageFrame[] arrowImages = Resources.loadImages(8213);
        Bank arrowSheet = Resources.loadBank(8200);
        arrowSheet.setImages(arrowImages);
        arrows = new AnimatedSprite[2];
        for (int k = 0; k < 2; k++) {
          arrows[k] = new AnimatedSprite();
          arrows[k].setBank(arrowSheet);
          if (k == 0) {
            arrows[k].setState(7);
            // Each arrow is centred on its bottom slot. Horizontally that is slot x plus half the
            // screen width plus half the slot width; vertically, slot y plus screenHeight plus
            // half the slot height. Arrow 0 sits on slot 1 and arrow 1 on slot 2.
            arrows[k].setX(bottomSlots[1].x + screenWidth / 2 + bottomSlots[1].width / 2);
            arrows[k].setY(bottomSlots[1].y + screenHeight + bottomSlots[1].height / 2);
          }
          else {
            arrows[k].setState(5);
            arrows[k].setX(bottomSlots[2].x + screenWidth / 2 + bottomSlots[2].width / 2);
            arrows[k].setY(bottomSlots[2].y + screenHeight + bottomSlots[2].height / 2);
          }
        }
        initStep++;
        break;
      default:
        loading = false;
    }
  }

  /**
   * While loading, each call only runs the next init step and skips all animation.
   */
  public void update(int delta) {
    if (loading) {
      init();
      return;
    }
    // run the chosen action once the selection animation has finished
    if (!selector.update(delta)) {
      // pendingAction stays -1 until an entry is chosen, so this switch does nothing on earlier
      // frames. Case 0 checks unlockedCount again and calls game.startStage(6) only when all five
      // entries are unlocked.
      switch (pendingAction) {
        case 0:
          if (unlockedCount >= 5) {

            game.startStage(6);
          }
          break;
        case 1:
          game.continueGame();
          break;
        case 2:
          game.startNewGame();
          break;
        case 3:
          game.showHelp();
          break;
        case 4:
          game.showAbout();
          break;
        case 5:
          game.quit();
          break;
      }

    }
    // The menu bar and both arrows animate every frame, independently of the selector.
    menuBar.update(delta);
    for (int i = 0; i < 2; i++) {
      arrows[i].update(delta);
    }

  }

  /**
   * Clears the frame to grey, then draws either the loading image alone or the full menu. The
   * layers go top banner, middle banner, bar, buttons, bottom banner, selector, arrows, then the
   * label, so later layers cover earlier ones.
   */
  public void paint(Graphics g) {
    g.setColor(90, 90, 90);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (loading) {
      loadingImages[0].draw(g, screenWidth / 2, screenHeight / 2, 0);
      return;
    }
    topBanner.draw(g, screenWidth / 2, 0, 0);
    midBanner.draw(g, screenWidth / 2, screenHeight / 2, 0);
    menuBar.paint(g);

    for (int i = 0; i < 2; i++) {
      // Buttons 0 and 1 are centred on middle-banner regions 1 and 2, offset by the middle
      // banner's draw point.
      buttons[i].draw(g, screenWidth / 2 + midSlots[i + 1].x + midSlots[i + 1].width / 2,
          screenHeight / 2 + midSlots[i + 1].y + midSlots[i + 1].height / 2, 0);

    }

    bottomBanner.draw(g, screenWidth / 2, screenHeight, 0);
    selector.paint(g);

    for (int i = 0; i < 2; i++) {
      // hide the up arrow on the first selectable entry
      if (unlockedCount >= 5 && selected == 0 && i == 0) {
        continue;
      }
      // When entry 0 is locked, the first selectable entry is 1, so the up arrow is hidden there
      // instead.
      if (unlockedCount < 5 && selected == 1 && i == 0) {
        continue;
      }
      // No down arrow on the last entry, 5; break is enough because arrow 1 is the last one drawn.
      if (selected == 5 && i == 1) {
        break;
      }

      arrows[i].paint(g);
    }

    // Centres the current entry's label horizontally. Its baseline is placed at the centre of
    // bottom slot 0 plus half the text height, so the text sits roughly centred in that slot.
    titleText.drawString(g, strings[langIndex].getString(labelIds[selected]),
        screenWidth / 2, bottomSlots[0].y + bottomSlots[0].height / 2 + screenHeight
            + titleText.getTextHeight(strings[langIndex].getString(labelIds[selected])) / 2,
        Graphics.HCENTER | Graphics.BASELINE);
  }

  public void onTick(int tick) {

  }

  /**
   * Only eventType 0 is handled; every other event type leaves the selection unchanged.
   */
  public void keyEvent(int eventType, int keyCode) {
    if (loading) {
      return;
    }
    if (pendingAction != -1) {
      return;
    }
    switch (eventType) {
      case 0:

        switch (keyCode) {
          // move up
          case 2:
          case 20:
          case 32:
            // Moving up from 1 with entry 0 locked gives 0, which is bumped back to 1, so the
            // cursor stays put. For example, with unlockedCount 3, selected goes 1 → 0 → 1.
            if (selected > 0) {
              selected--;
              if (selected == 0 && unlockedCount < 5)
                selected = 1;
            }
            break;
          // move down
          case 5:
          case 22:
          case 33:
            // labelIds.length - 1 is 5, the last entry, so the cursor stops there.
            if (selected < labelIds.length - 1) {
              selected++;
            }
            break;
          // select
          case 8:
          case 21:
          case 34:
            // Every selectable entry starts selector animation 2 and records its own index as
            // pendingAction, which also blocks further input. Entry 0 while locked leaves
            // pendingAction at -1, so input stays live.
            switch (selected) {
              case 0:
                if (unlockedCount < 5) { // ロックされているなら何もしない
                }
                else {
                  selector.setState(2);
                  pendingAction = 0;
                }
                break;
              case 1:
                selector.setState(2);
                pendingAction = 1;
                break;
              case 2:
                selector.setState(2);
                pendingAction = 2;
                break;
              case 3:
                selector.setState(2);
                pendingAction = 3;
                break;
              case 4:
                selector.setState(2);
                pendingAction = 4;
                break;
              case 5:
                selector.setState(2);
                pendingAction = 5;
                break;
            }

            break;
        }
        break;
    }
  }

  /**
   * Only eventType 1 is handled. The tap must be at or below screenHeight + bottomSlots[1].y -
   * bottomSlots[1].height, a row computed from slot 1 alone. The x position then picks slot 1
   * (up), slot 2 (down) or slot 0 (confirm). Bounds are exclusive, so a tap exactly on a slot edge
   * does nothing. Moves and confirm follow the same rules as the key handler.
   */
  public void pointerEvent(int eventType, int x, int y) {
    if (loading) {
      return;
    }
    if (pendingAction != -1) {
      return;
    }
    switch (eventType) {
      case 1:

        if (y >= screenHeight - bottomSlots[1].height + bottomSlots[1].y) {
          if (x > bottomSlots[1].x + screenWidth / 2
              && x < bottomSlots[1].x + screenWidth / 2 + bottomSlots[1].width) {

            if (selected > 0) {
              selected--;
              if (selected == 0 && unlockedCount < 5)
                selected = 1;
            }
          }
          else if (x > bottomSlots[2].x + screenWidth / 2
              && x < bottomSlots[2].x + screenWidth / 2 + bottomSlots[2].width) {

            if (selected < labelIds.length - 1) {
              selected++;
            }
          }
          else if (x > bottomSlots[0].x + screenWidth / 2
              && x < bottomSlots[0].x + screenWidth / 2 + bottomSlots[0].width) {

            switch (selected) {
              case 0:
                if (unlockedCount < 5) { // ロックされているなら何もしない
                }
                else {
                  selector.setState(2);
                  pendingAction = 0;
                }
                break;
              case 1:
                selector.setState(2);
                pendingAction = 1;
                break;
              case 2:
                selector.setState(2);
                pendingAction = 2;
                break;
              case 3:
                selector.setState(2);
                pendingAction = 3;
                break;
              case 4:
                selector.setState(2);
                pendingAction = 4;
                break;
              case 5:
                selector.setState(2);
                pendingAction = 5;
                break;
            }
          }
        }
        break;
    }
  }

  public void onHide() {

  }

  public void onShow() {
    if (isTouch) {
      game.canvas.overlay.setPosition(0, 0);
    }
  }

  public void resume() {

  }

  public void onDispose() {

  }

}
