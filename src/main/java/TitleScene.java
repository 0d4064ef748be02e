/*
 * Title screen that builds its resources over several frames and then draws a header, footer,
 * animated cursor, localized caption, version line and a bottom menu label. The constructor loads
 * only the splash image. Each update while loading calls init, which performs one numbered step
 * and advances loadStep, and paint shows the splash until the call after the last step clears
 * loading. From then on update ticks the cursor, and keyEvent moves a three-entry selection or
 * ends the screen through the game. Later steps read fields set by earlier ones, so the steps
 * cannot be reordered.
 */
import javax.microedition.lcdui.Graphics;

public class TitleScene
  extends Scene
{
  private GameController game;
  private boolean loading;
  private int screenWidth;
  private int screenHeight;
  /**
   * Index of the next step in init; any value past 8 reaches the default branch that ends loading.
   */
  private int loadStep;
  private AnimFrames backgroundTile; 
  private FrameRect[] backgroundFrames;
  private AnimFrames titleTile; 
  private FrameRect[] buttonFrames;
  private ImageFrame[] logoImages; 
  private ImageFrame[] subtitleImages;
  private ImageFrame[] versionImages;
  private ImageFrame[] menuFrames; 
  /**
   * Bank that supplies the background, title, header, footer and score animations and the cursor's
   * frames.
   */
  private Bank resources; 
  private Bank uiResources;
  private boolean debug;
  boolean flag;
  private int step;
  private AnimatedSprite cursor; 
  private TextFont logoFont; 
  private TextFont subtitleFont;
  private SpeechBubble versionText;
  private TextFont versionFont;
  /**
   * One TextTable per language, indexed by language; its getString supplies every localized text drawn
   * here.
   */
  private TextTable[] strings;
  private ImageFrame[] splash;   
  private int language;
  /**
   * Used only as the string index 30 for the bubble text built in init step 3.
   */
  private int bubbleTextId;
  private AnimFrames arrowTiles[];
  private AnimFrames headerTile;
  private AnimFrames footerTile;
  private AnimFrames scoreTile;  
  private FrameRect[] headerFrames;
  private FrameRect[] footerFrames;
  private FrameRect[] scoreFrames;
  private FrameRect[] menuTileFrames;
  private AnimFrames menuTile;  
  private boolean sound;   
  private int spacing = 1;
  private int fontSize = 32;
  /**
   * Highlighted entry, kept between 0 and 2 by keyEvent.
   */
  private int selection;   

  public TitleScene(GameController game)
  {
    this.game = game;
    // Layout assumes a fixed 240 by 320 screen, and every position in paint is an offset from the
    // centre or the bottom edge of it.
    this.screenWidth = 240;
    this.screenHeight = 320;
    this.language = game.language;
    this.sound = game.musicOn;
    this.flag = false;
    this.debug = game.settings.isDebug();
    this.loadStep = 0;
    this.loading = true;
    // Only the splash is loaded here, so paint has something to show during the first init steps.
    this.splash = Resources.loadImages(10243);
    this.bubbleTextId = 30;
    this.selection = 0;
  }

  // Loads one step per call so the splash screen keeps being painted meanwhile.
  public void init()
  {
    switch (this.loadStep)
    {
    case 0: 
      this.logoImages = Resources.loadImages(8204);
      this.subtitleImages = Resources.loadImages(8205);
      this.versionImages = Resources.loadImages(8207);
      this.logoFont = new TextFont();
      this.subtitleFont = new TextFont();
      this.versionFont = new TextFont();
      this.logoFont.setImages(this.logoImages);
      this.logoFont.setMode(0);
      this.subtitleFont.setImages(this.subtitleImages);
      this.subtitleFont.setMode(0);
      this.versionFont.setImages(this.versionImages);
      this.versionFont.setMode(0);
      this.strings = new TextTable[5];
      // One table for each language index 0 to 4, so game.language must fall in that range or later
      // lookups fail.
      for (int i = 0; i < 5; i++) {
        this.strings[i] = Resources.loadTexts(2048 + i);
      }
      this.loadStep += 1;
      break;
    case 1: 
      this.step = 0;
      this.menuFrames = Resources.loadImages(8211);
      this.resources = Resources.loadBank(8198);
      this.resources.setImages(this.menuFrames);
      this.backgroundTile = this.resources.getSprite(13);
      // The rectangles are allocated here but filled in step 2, so paint must not read them before
      // that step runs.
      this.backgroundFrames = new FrameRect[this.backgroundTile.rectCount()];
      for (int i = 0; i < this.backgroundTile.rectCount(); i++) {
        this.backgroundFrames[i] = new FrameRect();
      }
      this.loadStep += 1;
      break;
    case 2: 
      {
        // Frame 0 of each animation supplies the layout rectangles that paint uses.
        this.backgroundTile.getRects(0, this.backgroundFrames);
        this.titleTile = this.resources.getSprite(0);
        int count = this.titleTile.rectCount();
        this.buttonFrames = new FrameRect[count];
        for (int i = 0; i < count; i++) {
          this.buttonFrames[i] = new FrameRect();
        }
        this.titleTile.getRects(0, this.buttonFrames);
        this.loadStep += 1;
        break;
      }
    case 3: 
      this.cursor = new AnimatedSprite();
      this.cursor.setBank(this.resources);
      this.cursor.setState(0);
      this.cursor.setX(this.screenWidth / 2);
      this.cursor.setY(0);
      this.versionText = new SpeechBubble(this.game.canvas);
      // Depends on the fonts from step 0 and on background rectangle 0 from step 2, whose width is
      // passed as the wrap width.
      this.versionText.setText(this.versionFont, this.strings[this.language].getString(this.bubbleTextId), this.backgroundFrames[0].width);
      this.versionText.setStyle(0);
      this.loadStep += 1;
      break;
    case 4: 
      {
        // The UI bank gets its own images; menuTile and the arrow animations come from it, not
        // from resources.
        ImageFrame[] images = Resources.loadImages(8212);
        this.uiResources = Resources.loadBank(8199);
        this.uiResources.setImages(images);
        this.menuTile = this.uiResources.getSprite(6);
        this.menuTileFrames = new FrameRect[this.menuTile.rectCount()];
        for (int i = 0; i < this.menuTile.rectCount(); i++) {
          this.menuTileFrames[i] = new FrameRect();
        }
        this.menuTile.getRects(0, this.menuTileFrames);
        this.loadStep += 1;
        break;
      }
    case 5: 
      this.arrowTiles = new AnimFrames[3];
      for (int i = 0; i < 3; i++) {
        this.arrowTiles[i] = this.uiResources.getSprite(i + 7);
      }
      this.loadStep += 1;
      break;
    case 6: 
      // Animation 0 is the same one already held as titleTile, so headerFrames hold the same
      // rectangles as buttonFrames.
      this.headerTile = this.resources.getSprite(0);
      this.headerFrames = new FrameRect[this.headerTile.rectCount()];
      for (int i = 0; i < this.headerTile.rectCount(); i++) {
        this.headerFrames[i] = new FrameRect();
      }
      this.headerTile.getRects(0, this.headerFrames);
      this.loadStep += 1;
      break;
    case 7: 
      this.footerTile = this.resources.getSprite(1);
      this.footerFrames = new FrameRect[this.footerTile.rectCount()];
      for (int i = 0; i < this.footerTile.rectCount(); i++) {
        this.footerFrames[i] = new FrameRect();
      }
      this.footerTile.getRects(0, this.footerFrames);
      this.loadStep += 1;
      break;
    case 8: 
      this.scoreTile = this.resources.getSprite(2);
      this.scoreFrames = new FrameRect[this.scoreTile.rectCount()];
      for (int i = 0; i < this.scoreTile.rectCount(); i++) {
        this.scoreFrames[i] = new FrameRect();
      }
      this.scoreTile.getRects(0, this.scoreFrames);
      this.loadStep += 1;
      // The loader is told loading is finished on the last real step; only the following call
      // reaches default and clears loading, so one extra update passes before normal drawing.
      Resources.cleanup();
      break;
    default: 
      this.loading = false;
    }
  }
  
  public void update(int deltaTime)
  {
    // The cursor is only ticked once loading is over, because it does not exist before step 3.
    if (this.loading)
    {
      init();
      return;
    }
    this.cursor.update(deltaTime);
  }

  public void paint(Graphics g)
  {
    // Clears to mid grey every frame, under both the splash and the scene.
    g.setColor(90, 90, 90);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);

    if (this.loading)
    {
      this.splash[0].draw(g, this.screenWidth / 2, this.screenHeight / 2, 0);
      return;
    }
    // With a centre of 120 by 160, a background rectangle 1 at x -50 and width 40 places the
    // caption at x 120 - 50 + 20 = 90.
    this.headerTile.draw(g, this.screenWidth / 2, 0, 0);
    this.footerTile.draw(g, this.screenWidth / 2, this.screenHeight / 2, 0);
    this.cursor.paint(g);   
    this.subtitleFont.drawString(g, strings[this.language].getString(28),this.screenWidth / 2 + this.backgroundFrames[1].x  + this.backgroundFrames[1].width / 2, 
    		                this.screenHeight / 2 + this.backgroundFrames[1].y   + this.backgroundFrames[1].height / 2 + this.logoFont.getHeight() / 4, Graphics.HCENTER | Graphics.BASELINE);    
    this.versionFont.drawString(g, strings[this.language].getString(0)+ "  V." + "1.0.63", this.screenWidth / 2, this.screenHeight / 2 + this.backgroundFrames[0].y, Graphics.HCENTER | Graphics.BASELINE);   
    this.versionText.drawBubble(g, this.screenWidth / 2 + this.backgroundFrames[0].x, this.screenHeight / 2 + this.backgroundFrames[0].y + this.subtitleFont.getTextHeight(strings[this.language].getString(0) + " " + "1.0.63") / 2, Graphics.HCENTER | Graphics.BASELINE);
    
    // Drawn over the full screen after the centre content and before the bottom menu label; the
    // drawing order decides what ends up on top.
    GameCanvas.drawBackdrop(g, 0, 0, this.screenWidth, this.screenHeight);
    // Score rectangle 0 is measured from the bottom edge, so a negative y lifts the menu frame
    // onto the screen.
    this.menuTile.draw(g, this.screenWidth / 2 + this.scoreFrames[0].x + this.scoreFrames[0].width / 2, this.screenHeight + this.scoreFrames[0].y + this.scoreFrames[0].height / 2, 0);
    this.subtitleFont.drawString(g, this.strings[this.language].getString(18), this.screenWidth / 2 , this.screenHeight +this.scoreFrames[0].y + this.scoreFrames[0].height / 2 + this.subtitleFont.getTextHeight(this.strings[this.language].getString(18))/2, Graphics.HCENTER | Graphics.BASELINE);    
  }
  
  public void onTick(int deltaTime) {}
  
  public void keyEvent(int type, int code)
  {
    // Keys are ignored until loading is over.
    if (this.loading) {
      return;
    }
    switch (type)
    {
    // Only event type 0 is handled; each group of three codes maps to one action.
    case 0: 
      switch (code)
      {
      case 1: 
      case 18: 
      case 30: 
        // The selection stops at 0 and at 2 instead of wrapping.
        if (this.selection > 0) {
          this.selection -= 1;
        }
        return;
      case 6: 
      case 24: 
      case 31: 
        if (this.selection < 2) {
          this.selection += 1;
        }
        return;
      case 8: 
      case 21: 
      case 34: 
        // Confirming ends the screen whatever the selection is.
        this.game.screenFinished();
        return;
      }
      return;
    }
  }
  
  public void onShow() {}
  
  public void onHide()
  {
    // In debug mode, leaving the screen queues slot 0 of the music pool.
    if (this.debug) {
      this.game.canvas.playerPool.queueTrack(0, 0);
    }
  }
  
  public void resume() {}
  
  public void onDispose() {}
}
