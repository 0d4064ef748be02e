/*
 * Runs a five-entry title menu that loads its graphics over several frames before it accepts
 * input. The constructor reads language, sound and unlock state from the game, and loads the
 * loading image right away. Each update call while loading runs one init step, and paint shows
 * only that image until the steps are done. After that, keyEvent moves selectedIndex or records a
 * confirmed choice in pendingAction. Update then calls the matching game method once
 * selector.update returns false. Menu entry 0 can only be picked when all five unlock checks pass;
 * otherwise the cursor stops at entry 1.
 */
import javax.microedition.lcdui.Graphics;

public class MainMenuScreen extends Scene {
    
    private int screenWidth;
    private int screenHeight;
    boolean dirty;
    private ImageFrame[] titleFrames;
    private TextFont titleText;
    private int itemCount;
    private int layoutMode;
    private int itemSpacing;
    private GameController game;
    private ImageFrame[] menuFrames;
    private AnimFrames menuLayer;
    private AnimatedSprite titleSprite;
    private FrameRect[] menuItems;
    private AnimatedSprite selector;
    private int[] labelIds;
    private int[] imageIds;
    private int[] layoutIds;
    private int selectedIndex;
    private TextTable[] strings;
    private AnimFrames[] iconLayers;
    private AnimatedSprite[] arrowSprites;
    /**
     * Holds -1 while no choice is waiting, or the selectedIndex (0..5) confirmed in keyEvent;
     * while it is not -1, keyEvent ignores every key.
     */
    private int pendingAction;
    private Bank resourceBank;
    private Bank cursorBank;
    private boolean loading;
    /**
     * Counts the staged loading steps run by init; values 0..11 each load one piece and any higher
     * value ends loading.
     */
    private int initStep;
    private ImageFrame[] loadingFrames;
    private int language;
    private boolean languageFlag;
    /**
     * One flag per game.isUnlocked(5, n) check for n = 1..5; unlockedCount is the number of true
     * entries and gates menu entry 0.
     */
    private boolean[] unlocked;
    private int unlockedCount;
    private AnimFrames titleLayer;
    private AnimFrames subtitleLayer;
    private AnimFrames footLayer;
    private FrameRect[] titleItems;
    private FrameRect[] subtitleItems;
    private FrameRect[] footItems;
    private boolean audioEnabled;

    public MainMenuScreen(GameController game) {

        layoutMode = 1;
        itemSpacing = 32;
        // labelIds is indexed by selectedIndex (0..5). imageIds, layoutIds and strings are indexed
        // by language, so language must be 0..4.
        labelIds = new int[]{10, 7, 8, 9, 28, 11};
        imageIds = new int[]{9221, 9222, 9224, 9223, 9225};
        layoutIds = new int[]{9216, 9217, 9219, 9218, 9220};
        this.game = game;
        screenWidth = 240;
        screenHeight = 320;
        language = game.language;
        languageFlag = game.languageFlag;
        dirty = false;
        // The sound setting is read once here, so onHide uses the value from construction time
        // even if the setting changes later.
        audioEnabled = game.settings.isSoundOn();
        if (audioEnabled) {
            game.canvas.playerPool.queueTrack(0, 0);
        }
        itemCount = 5;
        initStep = 0;
        loading = true;
        unlockedCount = 0;
        unlocked = new boolean[5];
        for (int idx = 0; idx < 5; idx++) {
            unlocked[idx] = false;
            // The item numbers passed are 1..5, one higher than the array index.
            unlocked[idx] = game.isUnlocked(5, idx + 1);
            if (unlocked[idx]) {
                unlockedCount++;
            }
        }

        selectedIndex = 0;
        // With fewer than five unlocks, entry 0 is not selectable, so the cursor starts on entry
        // 1; keyEvent keeps it from moving back to 0.
        if (unlockedCount < 5) {
            selectedIndex = 1;
        }
        // Loaded in the constructor rather than in init, because paint draws loadingFrames[0]
        // during every loading frame, including the first.
        loadingFrames = Resources.loadImages(10243);
    }

    public void init() {
        // Only one case runs per call, so loading is spread over about a dozen update calls and
        // the screen can repaint between them. Later steps rely on earlier ones: resourceBank from
        // step 2 feeds steps 3, 5, 8, 9 and 10, and footItems from step 10 is read in step 11.
        switch (initStep) {
            case 0:
                titleFrames = Resources.loadImages(8206);
                titleText = new TextFont();
                titleText.setImages(titleFrames);
                titleText.setMode(0);
                initStep++;
                break;
            case 1:
                strings = new TextTable[5];
                for (int idx = 0; idx < 5; idx++) {
                    strings[idx] = Resources.loadTexts(2048 + idx);
                }
                initStep++;
                break;
            case 2:
                menuFrames = Resources.loadImages(8210);
                resourceBank = Resources.loadBank(8197);
                resourceBank.setImages(menuFrames);
                iconLayers = new AnimFrames[2];
                iconLayers[0] = resourceBank.getSprite(9);
                iconLayers[1] = resourceBank.getSprite(10);
                initStep++;
                break;
            case 3:
                menuLayer = resourceBank.getSprite(0);
                initStep++;
                break;
            case 4:
                // The rect array is sized from the sprite and filled with fresh FrameRect objects,
                // because getRects writes into caller-supplied objects.
                int menuCount = menuLayer.rectCount();
                menuItems = new FrameRect[menuCount];
                for (int idx = 0; idx < menuCount; idx++) {
                    menuItems[idx] = new FrameRect();
                }
                menuLayer.getRects(0, menuItems);
                initStep++;
                break;
            case 5:
                titleSprite = new AnimatedSprite();
                titleSprite.setBank(resourceBank);
                titleSprite.setState(0);
                titleSprite.setX(screenWidth / 2);
                titleSprite.setY(0);
                initStep++;
                break;
            case 6:
                // Both per-language tables are indexed by language, so a language outside 0..4
                // throws ArrayIndexOutOfBoundsException here.
                ImageFrame[] frames = Resources.loadImages(imageIds[language]);
                cursorBank = Resources.loadBank(layoutIds[language]);
                cursorBank.setImages(frames);
                selector = new AnimatedSprite();
                selector.setBank(cursorBank);
                selector.setState(0);
                selector.setX(screenWidth / 2);
                selector.setY(screenHeight / 2);
                initStep++;
                break;

            case 7:
                pendingAction = -1;
                Resources.cleanup();
                initStep++;
                break;
            case 8:
                // Sprite 0 is read again here, so titleLayer and menuLayer come from the same bank
                // entry.
                titleLayer = resourceBank.getSprite(0);
                titleItems = new FrameRect[titleLayer.rectCount()];
                for (int idx = 0; idx < titleLayer.rectCount(); idx++) {
                    titleItems[idx] = new FrameRect();
                }
                titleLayer.getRects(0, titleItems);
                initStep++;
                break;
            case 9:
                subtitleLayer = resourceBank.getSprite(1);
                subtitleItems = new FrameRect[subtitleLayer.rectCount()];
                for (int idx = 0; idx < subtitleLayer.rectCount(); idx++) {
                    subtitleItems[idx] = new FrameRect();
                }
                subtitleLayer.getRects(0, subtitleItems);
                initStep++;
                break;
            case 10:
                footLayer = resourceBank.getSprite(2);
                footItems = new FrameRect[footLayer.rectCount()];
                for (int idx = 0; idx < footLayer.rectCount(); idx++) {
                    footItems[idx] = new FrameRect();
                }
                footLayer.getRects(0, footItems);
                initStep++;
                break;
            case 11:

                frames = Resources.loadImages(8213);
                Bank bank = Resources.loadBank(8200);
                bank.setImages(frames);
                arrowSprites = new AnimatedSprite[2];
                for (int idx = 0; idx < 2; idx++) {
                    arrowSprites[idx] = new AnimatedSprite();
                    arrowSprites[idx].setBank(bank);
                    if (idx == 0) {
                        arrowSprites[idx].setState(7);
                        // footLayer is painted anchored at (screenWidth / 2, screenHeight), so its
                        // rects are relative to the bottom centre. For example, a rect at x=-100,
                        // y=-40, 20 by 20 puts the arrow at (120 - 100 + 10, 320 - 40 + 10) = (30,
                        // 290).
                        arrowSprites[idx].setX(footItems[1].x + screenWidth / 2 + footItems[1].width / 2);
                        arrowSprites[idx].setY(footItems[1].y + screenHeight + footItems[1].height / 2);
                    } else {
                        arrowSprites[idx].setState(5);
                        arrowSprites[idx].setX(footItems[2].x + screenWidth / 2 + footItems[2].width / 2);
                        arrowSprites[idx].setY(footItems[2].y + screenHeight + footItems[2].height / 2);
                    }

                }
                initStep++;
                break;
            default:
                // Reached on the call after step 11. From then on update skips init, and paint and
                // keyEvent run normally.
                loading = false;
                break;
        }
    }

    public void update(int elapsed) {
        // The return means nothing else updates and no pending action is dispatched until loading
        // finishes.
        if (loading) {
            init();
            return;
        }
        // The action fires only on a frame where selector.update returns false. keyEvent sets
        // state 2 just before it sets pendingAction, and with pendingAction at -1 no case matches.
        if (!selector.update(elapsed)) {
            switch (pendingAction) {
                case 0:
                // Repeats the unlock test from keyEvent, so entry 0 starts stage 6 only when all
                // five checks passed.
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
        titleSprite.update(elapsed);
        for (int idx = 0; idx < 2; idx++) {
            arrowSprites[idx].update(elapsed);
        }
    }

    public void paint(Graphics graphics) {
        // The grey fill covers the whole 240 by 320 screen each frame, so nothing from the
        // previous frame is left behind.
        graphics.setColor(90, 90, 90);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (loading){
            loadingFrames[0].draw(graphics, screenWidth / 2, screenHeight / 2, 0);
            return;
        }
        // Each layer's anchor sets the origin of its rects: the title at top centre, the subtitle
        // at screen centre, the foot at bottom centre.
        titleLayer.draw(graphics, screenWidth / 2, 0, 0);
        subtitleLayer.draw(graphics, screenWidth / 2, screenHeight / 2, 0);
        titleSprite.paint(graphics);
        
        for (int idx = 0; idx < 2; idx++) {
            // Each icon is centred on subtitle rects 1 and 2; rect 0 is not used for icons.
            iconLayers[idx].draw(graphics, screenWidth / 2 + subtitleItems[idx + 1].x + subtitleItems[idx + 1].width / 2, screenHeight / 2 + subtitleItems[idx + 1].y + subtitleItems[idx + 1].height / 2, 0);
        }
        
        footLayer.draw(graphics, screenWidth / 2, screenHeight, 0);
        selector.paint(graphics);
        
        for (int idx = 0; idx < 2; idx++) {
            // Arrow 0 is hidden on the first selectable entry: entry 0 when all five are unlocked,
            // otherwise entry 1. For example, with unlockedCount 3 and selectedIndex 1, the second
            // clause is false for idx 0. Arrow 1 is hidden only on the last entry, 5.
            if ((unlockedCount < 5 || selectedIndex != 0 ||idx != 0) && (unlockedCount >= 5 || selectedIndex != 1 || idx != 0)) {
                if (selectedIndex == 5 && idx == 1){
                    break;
                }
                arrowSprites[idx].paint(graphics);
            }
        }
        
        // Adding half the text height to the centre of footItems[0]
        // centres the label vertically on that rect.
        titleText.drawString(graphics, strings[language].getString(labelIds[selectedIndex]), screenWidth / 2, footItems[0].y + footItems[0].height / 2 + screenHeight + titleText.getTextHeight(strings[language].getString(labelIds[selectedIndex])) / 2, Graphics.HCENTER | Graphics.BASELINE);

    }

    public void onTick(int tick) {

    }

    public void keyEvent(int eventType, int keyCode) {
        if (loading){
            return;
        }
        if (pendingAction != -1) {
            return;
        }
        switch (eventType) {
            case 0:
            // Only event type 0 is handled. Each group of three key codes does the same action:
            // the first group moves up, the second moves down, the third confirms.
            switch (keyCode) {
                case 20:
                case 32:
                case 2:
                if (selectedIndex > 0) {
                    selectedIndex--;
                    // For example, with three unlocks, moving up from entry 1 goes to 0, then
                    // snaps back to 1, so the cursor does not move.
                    if (selectedIndex == 0 && unlockedCount < 5) {
                        selectedIndex = 1;
                    }
                }
                break;
                case 22:
                case 33:
                case 5:
                // The upper limit comes from labelIds.length, so entry 5 is the last that can be
                // reached.
                if (selectedIndex < labelIds.length - 1) {
                    selectedIndex++;
                }
                break;
                case 21:
                case 34:
                case 8:
                switch (selectedIndex) {
                    case 0:
                    // When entry 0 is locked, confirming it does nothing; pendingAction stays -1
                    // and the selector keeps its state.
                    if (unlockedCount >= 5) {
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

    public void onShow() {

    }

    public void onHide() {
        // Queues track 0 again on hide, the same call the constructor makes when sound is on.
        if (audioEnabled) {
            game.canvas.playerPool.queueTrack(0, 0);
        }
    }

    public void resume() {
     }

    public void onDispose() {
    }
}
