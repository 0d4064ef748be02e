/*
 * Menu screen that loads its resources over ten frames and then draws a header, footer, animated
 * cursor, localized caption, a text bubble and a bottom menu label. The constructor loads only the
 * splash. Each update while loading calls init, which performs one step and advances loadStep, and
 * paint shows the splash until loading is cleared. Afterwards update ticks the cursor, and
 * keyEvent moves a two-entry selection or ends the screen through the game. Several steps allocate
 * an array in one call and fill it in a later one, so the order of the steps matters.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScene
  extends Scene
{
  private GameController game;
  private boolean loading;
  private int screenWidth;
  private int screenHeight;
  /**
   * Index of the next step in init; any value past 9 reaches the default branch that ends loading.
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
  private Bank resources; 
  private Bank uiResources;
  private boolean debug;
  boolean flag;  
  private AnimatedSprite cursor; 
  private TextFont logoFont; 
  private TextFont subtitleFont;
  private SpeechBubble versionText;
  private TextFont versionFont;
  /**
   * One TextTable per language, indexed by language; its getString supplies every text drawn here.
   */
  private TextTable[] strings;
  private ImageFrame[] splash;   
  private int language;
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
  private int selection;  
  /**
   * Highlighted entry, kept to 0 or 1 by keyEvent.
   */
  private int selection2;

  public MenuScene(GameController game)
  {
    this.game = game;
    // Layout assumes a fixed 240 by 320 screen; paint positions are offsets from its centre or
    // bottom edge.
    this.screenWidth = 240;
    this.screenHeight = 320;
    this.language = game.language;
    this.sound = game.musicOn;
    this.flag = false;
    this.debug = game.settings.isDebug();
    this.loadStep = 0;
    this.loading = true;
    // Only the splash is loaded here, so paint has something to show while the steps run.
    this.splash = Resources.loadImages(10243);    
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
      // One string table for each language index 0 to 4, so game.language must fall in that range.
      for (int i = 0; i < 5; i++) {
        this.strings[i] = Resources.loadTexts(2048 + i);
      }
      this.loadStep += 1;
      break;
    case 1: 
      this.menuFrames = Resources.loadImages(8211);
      this.resources = Resources.loadBank(8198);
      this.resources.setImages(this.menuFrames);
      this.backgroundTile = this.resources.getSprite(13);
      // The array is only sized here; its entries are created and filled in step 2, before
      // anything reads them.
      this.backgroundFrames = new FrameRect[this.backgroundTile.rectCount()];
      this.loadStep += 1;
      break;
    case 2: 
      for (int i = 0; i < this.backgroundTile.rectCount(); i++) {
        this.backgroundFrames[i] = new FrameRect();
      }
      this.backgroundTile.getRects(0, this.backgroundFrames);
      // titleTile is fetched here, but its rectangles are allocated and filled in step 3.
      this.titleTile = this.resources.getSprite(0);
      this.loadStep += 1;
      break;
    case 3: 
      {
        int count = this.titleTile.rectCount();
        this.buttonFrames = new FrameRect[count];
        for (int i = 0; i < count; i++) {
          this.buttonFrames[i] = new FrameRect();
        }
        this.titleTile.getRects(0, this.buttonFrames);
        this.loadStep += 1;
        break;
      }
    case 4: 
      this.cursor = new AnimatedSprite();
      this.cursor.setBank(this.resources);
      this.cursor.setState(0);
      this.versionText = new SpeechBubble(this.game.canvas);
      // Needs background rectangle 0 from step 2 for the wrap width; the bubble uses string 72 and
      // style 3.
      this.versionText.setText(this.versionFont, this.strings[this.language].getString(72), this.backgroundFrames[0].width);
      this.versionText.setStyle(3);
      this.loadStep += 1;
      break;
    case 5: 
      {
        ImageFrame[] images = Resources.loadImages(8212);
        this.uiResources = Resources.loadBank(8199);
        this.uiResources.setImages(images);
        // menuTile and the arrow animations come from the UI bank, not from resources.
        this.menuTile = this.uiResources.getSprite(6);
        this.menuTileFrames = new FrameRect[this.menuTile.rectCount()];
        for (int i = 0; i < this.menuTile.rectCount(); i++) {
          this.menuTileFrames[i] = new FrameRect();
        }
        this.menuTile.getRects(0, this.menuTileFrames);
        this.loadStep += 1;
        break;
      }
    case 6: 
      this.arrowTiles = new AnimFrames[3];
      for (int i = 0; i < 3; i++) {
        this.arrowTiles[i] = this.uiResources.getSprite(i + 7);
      }
      this.loadStep += 1;
      break;
    case 7: 
      // Animation 0 is the same one held as titleTile, so headerFrames repeat buttonFrames.
      this.headerTile = this.resources.getSprite(0);
      this.headerFrames = new FrameRect[this.headerTile.rectCount()];
      for (int i = 0; i < this.headerTile.rectCount(); i++) {
        this.headerFrames[i] = new FrameRect();
      }
      this.headerTile.getRects(0, this.headerFrames);
      this.loadStep += 1;
      break;
    case 8: 
      this.footerTile = this.resources.getSprite(1);
      this.footerFrames = new FrameRect[this.footerTile.rectCount()];
      for (int i = 0; i < this.footerTile.rectCount(); i++) {
        this.footerFrames[i] = new FrameRect();
      }
      this.footerTile.getRects(0, this.footerFrames);
      this.loadStep += 1;
      break;
    case 9: 
      this.scoreTile = this.resources.getSprite(2);
      this.scoreFrames = new FrameRect[this.scoreTile.rectCount()];
      for (int i = 0; i < this.scoreTile.rectCount(); i++) {
        this.scoreFrames[i] = new FrameRect();
      }
      this.scoreTile.getRects(0, this.scoreFrames);
      this.loadStep += 1;
      // Loading is reported finished on step 9, but only the next call reaches default and clears
      // loading.
      Resources.cleanup();
      break;
    default: 
      this.loading = false;
    }
  }
  
  public void update(int deltaTime)
  {
    if (this.loading)
    {
      // The cursor is created in step 4, so it is only ticked once loading is over.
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
    this.headerTile.draw(g, this.screenWidth / 2, 0, 0);
    this.footerTile.draw(g, this.screenWidth / 2, this.screenHeight / 2, 0);
    this.cursor.paint(g);   
  
    // The caption is centred on background rectangle 1 and moved down by half the logo font
    // height.
    this.subtitleFont.drawString(g, strings[this.language].getString(9),this.screenWidth / 2 + this.backgroundFrames[1].x  + this.backgroundFrames[1].width / 2, 
    		                this.screenHeight / 2 + this.backgroundFrames[1].y   + this.backgroundFrames[1].height / 2 + this.logoFont.getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM); 
    // The bubble sits at background rectangle 0, moved down by half a subtitle line.
    this.versionText.drawBubble(g, this.screenWidth / 2 + this.backgroundFrames[0].x, this.screenHeight / 2 + this.backgroundFrames[0].y + this.subtitleFont.getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);

    
    // Drawn over the full screen after the centre content and before the bottom label; the drawing
    // order decides what ends up on top.
    GameCanvas.drawBackdrop(g, 0, 0, this.screenWidth, this.screenHeight);
    // Score rectangle 0 is measured from the bottom edge, so a negative y lifts the frame onto the
    // screen.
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
        // selection2 stops at 0 and at 1 instead of wrapping.
        if (this.selection2 > 0) {
          this.selection2 -= 1;
        }
        return;
      case 6: 
      case 24: 
      case 31: 
        if (this.selection2 < 1) {
          this.selection2 += 1;
        }
        return;
      case 8: 
      case 21: 
      case 34: 
        // Confirming ends the screen whatever entry is highlighted.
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
