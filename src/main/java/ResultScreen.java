/*
 * Runs a stage-selection scene with six list entries, loaded one step per update call while a
 * loading image is shown. Init step 8 counts how many leading stages game.isStageLocked reports as
 * open and stores the rest as scrollOffset. Entry i is selectable only while i + scrollOffset is
 * at most 5, so entry 0 always is. Keys or taps move cursorIndex; a confirm key or a right-footer
 * tap calls game.startStage with it, and the left footer or key 27 calls game.back. paint shows
 * each entry's sprite, the cursor number and distances[cursorIndex].
 */
import javax.microedition.lcdui.Graphics;

public class ResultScreen extends Scene {

  private int screenWidth, screenHeight;
  boolean paused;
  private TextFont titleLabel;
  private TextFont valueLabel;
  private ImageFrame[] menuImages;
  private int stage = 1;
  private int tileSize = 32;
  private GameController game;
  private ImageFrame[] hudImages;
  private AnimFrames listSprite;
  private AnimatedSprite menuBar;
  private FrameRect[] slots;
  private ImageFrame[] valueImages;

  private TextTable[] strings;
  private FrameRect[][] footerSlots;
  private AnimFrames[] footerBars;
  private Bank sheet;
  private Bank footerSheet;
  private Bank iconSheet;
  private boolean loading;
  private int initStep;
  private ImageFrame[] loadingImages;
  private int langIndex;
  private boolean musicOn;
  /**
   * Indexed by list entry 0 to 5. paint uses normalIcons for the cursor entry and for locked
   * entries, and hoverIcons for the other open entries.
   */
  private AnimFrames[] normalIcons, hoverIcons;
  /**
   * The distance shown for each entry, filled in init step 9 and read by paint through
   * distances[cursorIndex].
   */
  int[] distances;
  /**
   * cursorIndex is the chosen entry, 0 to 5. scrollOffset is 5 minus the number of open stages
   * counted from stage 1.
   */
  private int cursorIndex, scrollOffset;
  /**
   * Set by a key move and cleared by any eventType 2 key event, so each move needs such an event
   * before the next move is accepted.
   */
  private boolean moveLocked;
  int listTop;
  private boolean isTouch;
  private AnimFrames topBanner;
  private AnimFrames midBanner;
  private AnimFrames bottomBanner;
  private FrameRect[] topSlots;
  private FrameRect[] midSlots;
  private FrameRect[] bottomSlots;

  public ResultScreen(GameController game) {
    this.game = game;
    screenWidth = 240;
    screenHeight = 260;
    paused = false;
    langIndex = game.language;
    musicOn = game.musicOn;
    isTouch = game.device.isTouchScreen();
    initStep = 0;
    loading = true;
    loadingImages = Resources.loadImages(10243);
    listTop = screenHeight;
    // listTop equals screenHeight / 2, the point the middle banner is drawn at, so list hit tests
    // line up with the drawn midSlots.
    listTop = screenHeight / 2;
  }

  /**
   * Uses the same stepped loading as the menu: steps 0 to 12, then a call through default clears
   * loading, fourteen update calls in all. iconSheet from step 7 must exist before step 8 picks
   * sprites. Steps 10 to 12 must finish before paint or pointerEvent reads midSlots.
   */
  public void init() {
    switch (initStep) {
      case 0:
        menuImages = Resources.loadImages(8205);
        valueImages = Resources.loadImages(8207);
        titleLabel = new TextFont();
        valueLabel = new TextFont();
        titleLabel.setImages(menuImages);
        titleLabel.setMode(0);
        valueLabel.setImages(this.valueImages);
        valueLabel.setMode(0);
        initStep++;
        break;
      case 1:
        strings = new TextTable[5];
        for (int i = 0; i < 5; i++) {
          strings[i] = Resources.loadTexts(2048 + i);
        }
        initStep++;
        break;
      case 2:
        hudImages = Resources.loadImages(8201);
        sheet = Resources.loadBank(8192);
        sheet.setImages(hudImages);
        listSprite = sheet.getSprite(0);
        initStep++;
        break;
      case 3:
        int total = listSprite.rectCount();
        slots = new FrameRect[total];
        for (int j = 0; j < total; j++) {
          slots[j] = new FrameRect();
        }
        listSprite.getRects(0, slots);
        initStep++;
        break;
      case 4:
        menuBar = new AnimatedSprite();
        menuBar.setBank(sheet);
        menuBar.setState(0);
        menuBar.setX(screenWidth / 2);
        menuBar.setY(0);
        ImageFrame[] footerImages = Resources.loadImages(8203);
        footerSheet = Resources.loadBank(8194);
        footerSheet.setImages(footerImages);
        initStep++;
        break;
      case 5:
        footerBars = new AnimFrames[2];
        for (int j2 = 0; j2 < 2; j2++) {
          footerBars[j2] = footerSheet.getSprite(j2);
        }
        // Each footer bar gets exactly one region, filled from its sprite; paint uses that
        // region's y and height to place the footer labels.
        footerSlots = new FrameRect[2][1];
        for (int k = 0; k < 2; k++) {
          footerSlots[k][0] = new FrameRect();
          footerBars[k].getRects(0, footerSlots[k]);
        }
        initStep++;
        break;
      case 6:
        initStep++;
        break;
      case 7:
        ImageFrame[] li = Resources.loadImages(8202);
        iconSheet = Resources.loadBank(8193);
        iconSheet.setImages(li);
        initStep++;
        break;
      case 8:
        // count the locked entries, starting from the first locked stage
        scrollOffset = 5;
        // Worked example: stages 1 and 2 open and stage 3 locked gives 5 → 4 → 3, then the break,
        // so scrollOffset is 3 and entries 0 to 2 are selectable. With all five open, scrollOffset
        // ends at 0.
        for (int j = 1; j < 6; j++) {
          if (game.isStageLocked(j)) {
            break;
          }
          scrollOffset--;
        }
        cursorIndex = 0;
        moveLocked = false;
        normalIcons = new AnimFrames[6];
        hoverIcons = new AnimFrames[6];
        for (int i = 0; i < 6; i++) {
          // Entry 0 always uses sprite 0. For other entries, i + scrollOffset >= 6 marks a locked
          // entry, which takes sprite 11 + i, while open entries take sprite i. Every hover sprite
          // is 6 + i. With scrollOffset 3, entries 3 to 5 use sprites 14 to 16.
          if (i == 0) {
            normalIcons[i] = iconSheet.getSprite(0);
          }
          else {
            if (i + scrollOffset >= 6) {
              normalIcons[i] = iconSheet.getSprite(11 + i);
            }
            else {
              normalIcons[i] = iconSheet.getSprite(i);
            }
          }
          hoverIcons[i] = iconSheet.getSprite(6 + i);
        }
        Resources.cleanup();
        initStep++;
        break;
      case 9:
        // Entry 0 gets 0. For j from 1, the digits after the literal's first character parse to
        // 24. The formula reduces to ((30j + 6j) * 20 * 24 + 80) / 10 with truncation. So j = 1
        // gives (17280 + 80) / 10 = 1736, and j = 5 gives 8648.
        distances = new int[6];
        for (int j = 0; j < 6; j++) {
          if (j == 0) {
            distances[j] = 0;
          }
          else {
            int rowCount = Integer.parseInt("g24".substring(1));
            distances[j] = ((5 * j * 6 + (5 * j * 6 / 5)) * 20 * rowCount + screenWidth / 3) / 10;
          }
        }
        initStep++;
        break;
      case 10:
        topBanner = sheet.getSprite(0);
        topSlots = new FrameRect[topBanner.rectCount()];
        for (int j = 0; j < topBanner.rectCount(); j++) {
          topSlots[j] = new FrameRect();
        }
        topBanner.getRects(0, topSlots);
        initStep++;
        break;
      case 11:
        midBanner = sheet.getSprite(1);
        midSlots = new FrameRect[midBanner.rectCount()];
        for (int j = 0; j < midBanner.rectCount(); j++) {
          midSlots[j] = new FrameRect();
        }
        midBanner.getRects(0, midSlots);
        initStep++;
        break;
      case 12:
        bottomBanner = sheet.getSprite(2);
        bottomSlots = new FrameRect[bottomBanner.rectCount()];
        for (int j = 0; j < bottomBanner.rectCount(); j++) {
          bottomSlots[j] = new FrameRect();
        }
        bottomBanner.getRects(0, bottomSlots);
        initStep++;
        Resources.cleanup();
        break;
      default:
        loading = false;
    }
  }

  /**
   * After loading, only the menu bar animates; the list itself changes only through input.
   */
  public void update(int delta) {
    if (loading) {
      init();
      return;
    }
    menuBar.update(delta);
  }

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
    for (int i = 0; i < 6; ++i) {
      // prints list items
      if (scrollOffset + i > 5) {
        normalIcons[i].draw(g, midSlots[i].x + screenWidth / 2 + midSlots[i].width / 2,
            midSlots[i].y + screenHeight / 2, 0);
      }
      else {
        if (cursorIndex == i) {
          normalIcons[i].draw(g, midSlots[i].x + screenWidth / 2 + midSlots[i].width / 2,
              midSlots[i].y + screenHeight / 2, 0);
        }
        else {
          hoverIcons[i].draw(g, midSlots[i].x + screenWidth / 2 + midSlots[i].width / 2,
              midSlots[i].y + screenHeight / 2, 0);
        }
      }
    }
    // Slot 6 holds two right-aligned lines: text 12, then the cursor number one label height
    // lower. Slot 7 holds two left-aligned lines: text 13, then the distance of the cursor entry
    // followed by text 43.
    valueLabel.drawString(g, strings[langIndex].getString(12), midSlots[6].x + screenWidth / 2 + midSlots[6].width,
        midSlots[6].y + screenHeight / 2 + valueLabel.getHeight(), Graphics.RIGHT
            | Graphics.BASELINE);
    valueLabel.drawString(g, cursorIndex + "", midSlots[6].x + screenWidth / 2 + midSlots[6].width,
        midSlots[6].y + screenHeight / 2 + valueLabel.getHeight() * 2,
        Graphics.RIGHT | Graphics.BASELINE);
    valueLabel.drawString(g, strings[langIndex].getString(13), midSlots[7].x + screenWidth / 2,
        midSlots[7].y + screenHeight / 2 + valueLabel.getHeight(),
        Graphics.LEFT | Graphics.BASELINE);
    valueLabel.drawString(g, distances[cursorIndex] + strings[langIndex].getString(43),
        midSlots[7].x + screenWidth / 2,
        midSlots[7].y + screenHeight / 2 + valueLabel.getHeight() * 2,
        Graphics.LEFT | Graphics.BASELINE);

    // Footer bar i is drawn at x = i * screenWidth, so bar 0 starts at the left edge and bar 1 at
    // the right. Labels 15 and 40 are inset by the width of a space and bottom-aligned to each
    // bar's region.
    for (int i = 0; i < 2; i++) {
      footerBars[i].draw(g, i * screenWidth, screenHeight, 0);
    }
    valueLabel.drawString(g, strings[langIndex].getString(15), valueLabel.getTextWidth(" "),
        screenHeight + footerSlots[0][0].y + footerSlots[0][0].height,
        Graphics.LEFT | Graphics.BOTTOM);
    valueLabel.drawString(g, strings[langIndex].getString(40), screenWidth - valueLabel.getTextWidth(" "),
        screenHeight + footerSlots[1][0].y + footerSlots[1][0].height,
        Graphics.RIGHT | Graphics.BOTTOM);
  }

  public void onTick(int tick) {

  }

  /**
   * eventType 0 moves or confirms, eventType 2 only releases moveLocked, and other types are
   * ignored. Unlike the main menu, no pending state blocks input, so confirm calls game.startStage
   * straight away.
   */
  public void keyEvent(int eventType, int keyCode) {
    if (loading) {
      return;
    }
    switch (eventType) {
      case 0:
        switch (keyCode) {
          // next entry
          case 1:
          case 18:
          case 30:
            // The forward move is allowed only while the next entry is open: cursorIndex +
            // scrollOffset < 5 means cursorIndex + 1 + scrollOffset <= 5. With scrollOffset 3 the
            // cursor stops at 2.
            if (!moveLocked && cursorIndex < 5) {
              if (cursorIndex + scrollOffset < 5) {
                cursorIndex++;
                moveLocked = true;
              }
            }
            break;
          // previous entry
          case 6:
          case 24:
          case 31:
            if (!moveLocked && cursorIndex > 0) {
              cursorIndex--;
              moveLocked = true;
            }
            break;
          // confirm
          case 8:
          case 21:
          case 29:
          case 34:
            // Each case passes cursorIndex unchanged to game.startStage, so entry 0 starts stage
            // 0.
            switch (cursorIndex) {
              case 0:
                game.startStage(0);
                break;
              case 1:
                game.startStage(1);
                break;
              case 2:
                game.startStage(2);
                break;
              case 3:
                game.startStage(3);
                break;
              case 4:
                game.startStage(4);
                break;
              case 5:
                game.startStage(5);
                break;
            }

            break;
          // back
          case 27:
            game.back();
            break;

        }
        break;

      case 2:
        switch (keyCode) {

          default:
            moveLocked = false;
            break;
        }
        break;
    }
  }

  /**
   * eventType 1 first checks the footer strip, whose height comes from footer bar 0. Taps left of
   * bar 0's width go back, and taps right of screenWidth minus bar 1's width start the cursor's
   * stage. eventTypes 1, 2 and 3 then all run the same list hit test.
   */
  public void pointerEvent(int eventType, int x, int y) {
    if (loading) {
      return;
    }
    switch (eventType) {
      case 1:
        if (y > screenHeight - footerBars[0].getHeight(0)) {
          if (x < footerBars[0].getWidth(0)) {
            game.back();
          }
          else if (x > screenWidth - footerBars[1].getWidth(0)) {
            switch (cursorIndex) {
              case 0:
                game.startStage(0);
                break;
              case 1:
                game.startStage(1);
                break;
              case 2:
                game.startStage(2);
                break;
              case 3:
                game.startStage(3);
                break;
              case 4:
                game.startStage(4);
                break;
              case 5:
                game.startStage(5);
                break;
            }
          }
        }
        for (int i = 0; i < 6; ++i) {
          // find the tapped item and set cursor to it
          if (y > midSlots[i].y + listTop && y < midSlots[i].y + listTop + midSlots[i].height) {
            if (x > midSlots[i].x + screenWidth / 2
                && x < midSlots[i].x + screenWidth / 2 + midSlots[i].width) {
              // A tap on a locked entry still ends the search but leaves cursorIndex unchanged.
              // Bounds are exclusive, so a tap on a region border matches nothing.
              if (i + scrollOffset <= 5) {
                cursorIndex = i;
              }
              break;
            }
          }
        }
        break;
      case 2:
        for (int i = 0; i < 6; ++i) {
          // find the tapped item and set cursor to it
          if (y > midSlots[i].y + listTop && y < midSlots[i].y + listTop + midSlots[i].height) {
            if (x > midSlots[i].x + screenWidth / 2
                && x < midSlots[i].x + screenWidth / 2 + midSlots[i].width) {
              if (i + scrollOffset <= 5) {
                cursorIndex = i;
              }
              break;
            }
          }
        }
        break;
      case 3:
        for (int i = 0; i < 6; ++i) {
          // find the tapped item and set cursor to it
          if (y > midSlots[i].y + listTop && y < midSlots[i].y + listTop + midSlots[i].height) {
            if (x > midSlots[i].x + screenWidth / 2
                && x < midSlots[i].x + screenWidth / 2 + midSlots[i].width) {
              if (i + scrollOffset <= 5) {
                cursorIndex = i;
              }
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
    if (isTouch)
      game.canvas.overlay.setPosition(0, 0);
  }

  public void resume() {

  }

  public void onDispose() {

  }

}
