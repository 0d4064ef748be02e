/*
 * Runs one level of a side-scrolling chase. The player sprite runs right at a set speed while a
 * chaser follows, and the player jumps, slides or boosts past ledges, low passages and pooled
 * obstacle sprites. While loading, each update call runs one init step chosen by loadPhase, and
 * the map callbacks (onMapStart, onTile, onObjectGroup, onObject) branch on the same loadPhase to
 * send map data into the tile scroller, the six segment slots or the stored Segment copies. During
 * play, update moves both runners, checks collisions, sets the camera and calls updateSegments,
 * which refills the slot two ahead of the player through loadSegment and swaps sprite and collider
 * sets at each slot border. keyEvent handles actions, the pause menu, the quit dialog and tutorial
 * progress, and paint draws the view that the shared flags select.
 */
import javax.microedition.lcdui.Graphics;

public class GameScreen extends Scene {
    private ImageFrame[] smallFontData;
    private ImageFrame[] largeFontData;
    private TextFont smallFont;
    private TextFont largeFont;
    /**
     * One text table per language, loaded from ids 2048 to 2052 and indexed by textLanguage. Every
     * on-screen string, tutorial hints included, is fetched from the selected table by string id.
     */
    private TextTable[] stringTables;
    private SpeechBubble speechBubble;
    /**
     * Sub-step of load phase 3. Step 0 builds currentSprites from the start spawns, step 1 builds
     * nextSprites from slot 0, and step 2 places both runners and ends loading. Setup step 3
     * resets it to 0.
     */
    int drawStep;
    /**
     * While true, update also routes into init the same way loading does. updateSegments clears it
     * at the end of each call.
     */
    boolean loading2;
    boolean wasLoading;
    /**
     * Tile map holding the start map followed by the six segment slots as one row of columns. Its
     * x offset is the camera position, and every world sprite is drawn shifted by minus that
     * offset.
     */
    private TileMap scroller;
    /**
     * Player x in world pixels, the value movement works on. update copies it into the sprite each
     * frame, except on frame 5 of the climb states. updateCamera may move it back when the slot
     * ring wraps.
     */
    private int playerX;
    /**
     * Sprite y the player returns to after a slide, a climb or a landing. It is set from a
     * collider top plus a third of a tile, the same line the spawn code uses.
     */
    private int playerGroundY;
    private int chaserX;
    private int chaserGroundY;
    /**
     * Recomputed at the start of the chase step in every update from baseSpeed at 95 percent.
     */
    private int chaserSpeed;
    int tileWidth;
    int tileHeight;
    private int screenWidth;
    private int screenHeight;
    int frameTimeMs;
    private GameController engine;
    /**
     * The camera stops or wraps once it comes within this many pixels of the end of the loaded
     * columns. Setup step 8 sets it to one screen width.
     */
    int endOffset;
    int levelIndex;
    /**
     * True until load phase 3 finishes. While true, update only calls init and paint only shows
     * the start image.
     */
    boolean loading = true;
    AnimatedSprite player;
    /**
     * Pixels the player moves per 40 ms at normal pace. The constructor derives it from the screen
     * size; with 240 by 320 it is 7.
     */
    int baseSpeed;
    /**
     * Current pace. It is 0 during climbs, kind 6 walls and the final stop, half of baseSpeed
     * after obstacle hits and forced slides, and baseSpeed again when the run or slide animations
     * continue.
     */
    int speed;
    /**
     * Distance the player moved in the last update. The same value also drives the score,
     * remainingDistance and the bonus counter.
     */
    int step;
    Randomizer random;
    /**
     * Pixel width of the start map. updateCamera measures the wrap target from it.
     */
    int mapStartX;
    /**
     * Spawn point from object type 6, with y already reduced by topOffset. spawnY plus a third of
     * a tile is the ground line behind the airborne test and the y clamp at the end of update.
     */
    int spawnX;
    int spawnY;
    /**
     * -1 runs the setup steps, 0 loads the start map, 1 fills the six scroller slots, 2 parses
     * every level map into segments, and 3 places sprites; after that play runs. The map callbacks
     * branch on this value.
     */
    int loadPhase;
    /**
     * Column count of the start map. All slot columns are counted from here.
     */
    int columnStart;
    /**
     * Column counts of the maps placed in the six slots during load phase 1. updateSegments adds
     * them up to find the slot under the player and the chaser.
     */
    int[] segmentColumns;
    /**
     * Column count of the segment loadSegment last wrote into each slot. It stays 0 for slots not
     * yet rewritten, and loadSegment sums it for the slots before the one it writes.
     */
    int[] loadedColumns;
    /**
     * Slot being filled during load phase 1. The callbacks use it both as the slot index and as
     * the bound when summing the columns of earlier slots.
     */
    int segmentLoadIndex;
    /**
     * Slot under the player, or -1 while still on the start map. prevSegment keeps the last value
     * acted on, so the swap in updateSegments runs once per crossing.
     */
    int playerSegment;
    int prevSegment;
    /**
     * Parsed copies of every map from load phase 2. Index 0 is map 3073 and index i + 1 is
     * levelIds[i], which is why callers add 1 to indexOfLevel.
     */
    private Segment[] segments;
    int segmentDataIndex;
    /**
     * Set when the player first reaches slot 4. Until then the slots keep the maps placed in load
     * phase 1.
     */
    boolean streaming;
    /**
     * Slot rewritten by the last loadSegment call. loadSegment leaves it unchanged when
     * prevSegment is outside 0 to 5.
     */
    int segIndex = -1;
    /**
     * Images for static map objects of type 5, indexed by a 7-bit value from the map, so 0 to 127.
     */
    ImageFrame[] imageBank;
    /**
     * 16 kinds by 15 sprites each. The kind is read from the map as 4 bits (0 to 15), and
     * poolCursors picks the next sprite of each kind round-robin.
     */
    AnimatedSprite[][] spritePool;
    /**
     * Sprites of the slot behind, under and ahead of the player, ten entries each. They are
     * written at poolIndex, which wraps at 10, so an eleventh spawn in one set overwrites entry 0.
     */
    AnimatedSprite[] previousSprites;
    AnimatedSprite[] currentSprites;
    AnimatedSprite[] nextSprites;
    int spriteCount;
    Bank[] spriteSets;
    /**
     * Scroller sprite ids of the start map's static objects.
     */
    int[] staticIds;
    int staticCount;
    /**
     * Scroller sprite ids of the static objects in each slot. loadSegment removes them before
     * placing the objects of the new segment.
     */
    int[][] chunkSpriteIds;
    int chunkSpriteCount;
    int segmentObjectCount;
    /**
     * Collider rows of the start map: x, y minus topOffset, width and height in pixels, kind,
     * extra.
     */
    int[][] startColliders;
    int startColliderCount;
    /**
     * Collider rows per slot, in the same layout, with x already shifted to world pixels.
     */
    int[][][] segmentColliders;
    int segmentColliderCount;
    int dataColliderCount;
    /**
     * Collider set checked against the player: the start map's set, or the set of the slot under
     * the player.
     */
    int[][] activeColliders;
    /**
     * Collider set checked against the chaser. It follows the chaser's own slot, so it can differ
     * from the player's set.
     */
    int[][] chaserColliders;
    /**
     * State the player enters when state 6 ends, as chosen in updatePlayer.
     */
    int recoverState;
    /**
     * True while the player is above the ground line. Colliders of kinds 0, 1, 2 and 4 clear it
     * again within the same collision check.
     */
    boolean airborne;
    boolean needsRedraw;
    AnimatedSprite[][] segmentSprites;
    int[][] segmentSpriteIds;
    /**
     * Spawn rows of the start map: x, y, kind, extra, width, height. Entry 3 stays 0 for rows read
     * in load phases 0 and 1; only loadSegment fills it.
     */
    int[][] startSpawns;
    int startSpawnCount;
    int[][][] segmentSpawns;
    int segmentSpawnCount;
    int chunkSpawnCount;
    /**
     * Spawn rows of the player's current slot. currentSprites and activeSpawnTypes are rebuilt
     * from it on each slot change.
     */
    int[][] activeSpawns;
    boolean canJump;
    /**
     * Slide length in ms and the time still left. A low passage sets the time left to 1, so the
     * slide can end soon after the passage is cleared.
     */
    int slideDuration;
    int slideTimeLeft;
    /**
     * False while a low passage overlaps the player or just after a slide starts.
     * checkPlayerCollisions sets it true each frame in states 2 and 3, before the colliders are
     * checked.
     */
    boolean canStandUp;
    /**
     * Boost charges, capped at maxBoosts, and the boost timer. One charge lasts boostDuration ms
     * and scales the step by 13/10.
     */
    int maxBoosts;
    int boosts;
    int boostDuration;
    int boostTimeLeft;
    boolean boosting;
    AnimatedSprite chaser;
    boolean chaserAirborne;
    int chaserSegment;
    int prevChaserSegment;
    boolean chaserSliding;
    boolean spritesDirty;
    /**
     * Shows the hint box outside the tutorial. Any handled key hides it, and cancelling the quit
     * dialog shows it again.
     */
    boolean hintVisible;
    ImageFrame[] hudImages;
    /**
     * Boost icons and their positions. paint adds these rect offsets to the bottom-right screen
     * corner, and progressRects[0] is the bar for the gap marker.
     */
    AnimatedSprite[] boostIcons;
    FrameRect[] boostIconRects;
    FrameRect[] progressRects;
    /**
     * The icons animate one at a time from the highest charge down. After a round the code waits
     * iconAnimInterval ms before the next one.
     */
    int iconAnimInterval;
    int iconAnimTimer;
    int hudDelay;
    int hudTimer;
    boolean hudShown;
    int iconAnimIndex;
    /**
     * Level ids still open for random segment picks. Levels other than 0 and 6 hold six copies of
     * each id and drop each pick; levels 0 and 6 never remove entries, so their list never runs
     * out.
     */
    ObjectList collectibles;
    /**
     * Map ids of the stage lists this level uses, highest stage first. Setup steps 1 and 2 build
     * it.
     */
    int[] levelIds;
    /**
     * Total run length in pixels and the part still left. Both are 0 for levels 0 and 6, and the
     * HUD shows remainingDistance / 10.
     */
    int totalDistance;
    int remainingDistance;
    /**
     * An obstacle touched during a jump only sets this flag. The penalty comes on the next landing
     * on a kind 0 collider.
     */
    boolean hitInAir;
    /**
     * Write position in the previous, current and next sprite arrays. It wraps at 10.
     */
    int poolIndex;
    /**
     * After an obstacle hit it blocks further pooled-sprite collisions. A state 0 update clears it
     * once running resumes.
     */
    boolean obstacleHit;
    /**
     * Round-robin pool sprite used only to measure spawn sizes while reading the map. It wraps at
     * 5.
     */
    int poolCursor;
    /**
     * Next sprite to use for each kind in spritePool, wrapping at 15. Each set rebuild advances
     * the cursor of every kind it takes.
     */
    int[] poolCursors;
    /**
     * Kind of each current spawn by row. checkPlayerCollisions reads it to decide what a touched
     * sprite does.
     */
    int[] activeSpawnTypes;
    /**
     * Screen flash started by a kind 7 sprite. It shows for flashInterval ms, stays hidden until
     * the timer passes 1.5 times that, and repeats flashMax times.
     */
    boolean flashVisible;
    boolean flashActive;
    int flashCount;
    int flashMax;
    int flashTimer;
    int flashDelay;
    int flashInterval;
    ImageFrame[] flashImages;
    boolean paused;
    /**
     * Set when a press triggers an action and cleared on release, so holding a key acts only once.
     */
    boolean keyHeld;
    ImageFrame[] menuData;
    AnimFrames[] menuAnims;
    AnimatedSprite[] menuSprites;
    Bank menuSpriteSet;
    /**
     * Frame-0 rects of each of the 14 menu animations. Row 0 holds the two sprite spots (0 and 1)
     * and the three button rows (2 to 4); row 3 holds the icon and text columns used by paint.
     */
    FrameRect[][] menuRects;
    int menuIndex;
    /**
     * String ids of the pause menu rows. Index 0 resumes, 1 restarts and 2 opens the quit dialog.
     */
    int[] menuTextIds = {16, 17, 18};
    ImageFrame[] confirmData;
    AnimFrames confirmAnim;
    boolean confirmOpen;
    /**
     * Rect 0 places the dialog text, and rects 1 and 2 place the two buttons.
     */
    FrameRect[] confirmRects;
    /**
     * Quit dialog choice: 0 cancels, 1 quits.
     */
    int confirmCursor;
    AnimFrames hintAnim;
    /**
     * Play time in ms passed to finishLevel. Time spent loading, paused or in the intro is not
     * counted.
     */
    int elapsedMs;
    int setupStep;
    ImageFrame[] startImages;
    ImageFrame[] winImages;
    ImageFrame[] loseImages;
    ImageFrame[] introImages;
    /**
     * endingShown switches paint to the ending view but does not stop the play logic in update. A
     * loss or a level 5 win waits endingDelay ms before finishLevel.
     */
    boolean endingShown;
    boolean endingWon;
    int endingDelay;
    int endingTimer;
    boolean introActive;
    int introDuration;
    int introTimer;
    private int textLanguage;
    private boolean langFlag;
    boolean showHint;
    /**
     * Tutorial progress. Step 0 waits for any key, then 1 needs three jumps, 2 three slides, 3
     * three boosts, 4 opening the pause menu and 5 one more press; at 6 it is done. Steps 0 to 5
     * index tutorialIds.
     */
    int tutorialStep;
    private int[] tutorialIds;
    int jumpCount;
    int slideCount;
    int boostUses;
    FrameRect[] hintRects;
    int[][] scorePositions;
    /**
     * Count of bonuses placed during load phase 1. It indexes bonusSprites while they are read.
     */
    int bonusCount;
    /**
     * One bonus sprite per slot 0 to 4. The sprite's state / 2 names the bonus, so bonusUsed and
     * collected are indexed by it, while bonusActive and bonusSeen are indexed by slot.
     */
    AnimatedSprite[] bonusSprites;
    boolean[] bonusActive;
    boolean[] bonusUsed;
    boolean[] bonusSeen;
    /**
     * Grows by step. Each time it passes another sixth of totalDistance, bonusReady is set and
     * bonusStage moves up, and loadSegment spends the flag on the next bonus not yet used.
     */
    int distanceCounter;
    int bonusStage;
    boolean bonusReady;
    /**
     * Bonuses picked up this run, indexed by state / 2. They are saved through saveCollected on a
     * win.
     */
    boolean[] collected;
    int scoreMeters;
    /**
     * Set by updateCamera once the level list is used up and the camera has locked at the end.
     */
    boolean reachedEnd;
    /**
     * Per-frame flags in checkPlayerCollisions. falling, set by kinds 5 and 6, makes later ground
     * colliders return early; landed, set by ground kinds, makes later kind 5 and 6 colliders
     * return early.
     */
    boolean falling;
    boolean landed;
    /**
     * Vertical offset subtracted from every spawn, bonus and collider y. It is also the scroller's
     * fixed y offset.
     */
    int topOffset;
    boolean soundOn;
    int rowCount;
    int upPresses;
    boolean collidingGround;
    boolean bouncing;
    String statusText;
    int imageId;
    /**
     * Columns the camera may scroll over: the start map plus the slots. loadSegment recomputes it
     * when slot 5 is rewritten.
     */
    int totalColumns;
    ObjectList pendingItems;

    /**
     * Copies the controller's settings and sets the values later steps rely on. Images, maps and
     * sprites are loaded later in init, not here.
     */
    public GameScreen(GameController game, int levelIndex) {
        this.engine = game;
        this.levelIndex = levelIndex;
        screenWidth = 240;
        screenHeight = 320;
        textLanguage = game.language;
        langFlag = game.languageFlag;
        paused = false;
        keyHeld = false;
        soundOn = game.settings.isSoundOn();
        frameTimeMs = 0;
        wasLoading = false;
        // (320 - 240) / 40 / 2 = 1, so baseSpeed = 240 / 40 + 1 = 7. When the height exceeds the
        // width by less than 80 the extra term is 0 and only width / 40 counts.
        if ((screenHeight - screenWidth) / 40 / 2 <= 0) {
            baseSpeed = screenWidth / 40;
        } else {
            baseSpeed = screenWidth / 40 + (screenHeight - screenWidth) / 40 / 2;
        }
        speed = baseSpeed;
        mapStartX = 0;
        spawnX = 0;
        spawnY = 0;
        loadPhase = -1;
        random = new Randomizer();
        setupStep = 0;
        endingShown = false;
        endingWon = false;
        // The intro screen runs only in the tutorial, matching the intro image loaded in setup
        // step 22.
        if (this.levelIndex == 0) {
            introActive = true;
        } else {
            introActive = false;
        }
        endingDelay = 3000;
        endingTimer = 0;
        introDuration = 3000;
        introTimer = 0;
        bonusCount = 0;
        scoreMeters = 0;
        // Loaded here rather than in init because paint draws startImages[0] from the very first
        // loading frame.
        startImages = Resources.loadImages(10243);
        // string ids of the tutorial hints, one per tutorial step
        tutorialIds = new int[6];
        tutorialIds[0] = 48;
        tutorialIds[1] = 49;
        tutorialIds[2] = 51;
        tutorialIds[3] = 54;
        tutorialIds[4] = 56;
        tutorialIds[5] = 58;
        falling = false;
        reachedEnd = false;
        landed = false;
        // Parses "24" out of the literal, so rowCount is 24.
        rowCount = Integer.parseInt("g24".substring(1));
        // (24 * 14 - 320) / 2 = (336 - 320) / 2 = 8 pixels.
        topOffset = (rowCount * 14 - screenHeight) / 2;
        upPresses = 0;
        collidingGround = false;
        bouncing = false;
        statusText = "";
    }

    /**
     * Performs one loading step per call. loadPhase picks the stage, and setupStep,
     * segmentLoadIndex, segmentDataIndex or drawStep picks the step within it. update keeps
     * calling this while loading is true, and phase 3 ends by clearing loading.
     */
    public void init() {
        switch (loadPhase) {
            case -1:
                // resources are created one step per call so loading can be spread over frames
                switch (setupStep) {
                    case 0:
                        smallFontData = Resources.loadImages(8205);
                        largeFontData = Resources.loadImages(8207);
                        smallFont = new TextFont();
                        largeFont = new TextFont();
                        smallFont.setImages(smallFontData);
                        smallFont.setMode(0);
                        largeFont.setImages(largeFontData);
                        largeFont.setMode(0);
                        stringTables = new TextTable[5];
                        for (int i = 0; i < 5; i++) {
                            // Five tables, 2048 to 2052, one per language index.
                            stringTables[i] = Resources.loadTexts(2048 + i);
                        }
                        setupStep++;
                        break;
                    case 1:
                        {
                            int count = 0;
                            // Level N counts stages N down to 1, levels 5 and 6 both start at
                            // stage 5, and level 0 uses only the tutorial list. Example: level 3
                            // counts stage3, stage2 and stage1, so it gets their combined length.
                            switch (levelIndex) {
                                case 0:
                                    count += LevelIds.tutorial.length;
                                    break;
                                case 5:
                                case 6:
                                    count += LevelIds.stage5.length;
                                    // fall through
                                case 4:
                                    count += LevelIds.stage4.length;
                                    // fall through
                                case 3:
                                    count += LevelIds.stage3.length;
                                    // fall through
                                case 2:
                                    count += LevelIds.stage2.length;
                                    // fall through
                                case 1:
                                    count += LevelIds.stage1.length;
                                    break;
                                default:
                                    break;
                            }
                            // Sized here and filled in the next step in the same fall-through
                            // order, so the highest stage's ids come first.
                            levelIds = new int[count];
                            setupStep++;
                            break;
                        }
                    case 2:
                        {
                            int index = 0;
                            switch (levelIndex) {
                                case 0:
                                    for (int i = 0; i < LevelIds.tutorial.length; i++) {
                                        levelIds[index] = LevelIds.tutorial[i];
                                        index++;
                                    }
                                    break;
                                case 5:
                                case 6:
                                    for (int i = 0; i < LevelIds.stage5.length; i++) {
                                        levelIds[index] = LevelIds.stage5[i];
                                        index++;
                                    }
                                    // fall through
                                case 4:
                                    for (int i = 0; i < LevelIds.stage4.length; i++) {
                                        levelIds[index] = LevelIds.stage4[i];
                                        index++;
                                    }
                                    // fall through
                                case 3:
                                    for (int i = 0; i < LevelIds.stage3.length; i++) {
                                        levelIds[index] = LevelIds.stage3[i];
                                        index++;
                                    }
                                    // fall through
                                case 2:
                                    for (int i = 0; i < LevelIds.stage2.length; i++) {
                                        levelIds[index] = LevelIds.stage2[i];
                                        index++;
                                    }
                                    // fall through
                                case 1:
                                    for (int i = 0; i < LevelIds.stage1.length; i++) {
                                        levelIds[index] = LevelIds.stage1[i];
                                        index++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            setupStep++;
                            break;
                        }
                    case 3:
                        collectibles = new ObjectList();
                        // Example: with 4 level ids the list holds 24 entries, and each entry is
                        // removed once it is picked.
                        if (levelIndex != 0 && levelIndex != 6) {
                            for (int i = 0; i < 6; i++) {
                                for (int j = 0; j < levelIds.length; j++) {
                                    Integer id = new Integer(levelIds[j]);
                                    collectibles.add(id);
                                }
                            }
                        } else {
                            for (int i = 0; i < levelIds.length; i++) {
                                Integer id = new Integer(levelIds[i]);
                                collectibles.add(id);
                            }
                        }
                        if (levelIndex != 0 && levelIndex != 6) {
                            // Example with 24 entries: 24 / 5 = 4, then (4 + 24) * 20 * 24 =
                            // 13440, plus 240 / 3 = 80, for 13520 pixels.
                            totalDistance = (collectibles.size() / 5 + collectibles.size()) * 20 * rowCount + screenWidth / 3;
                        } else {
                            // Levels 0 and 6 have no set length. remainingDistance stays 0, so the
                            // distance-driven bonus logic in update never fires there.
                            totalDistance = 0;
                        }
                        remainingDistance = totalDistance;
                        drawStep = 0;
                        setupStep++;
                        break;
                    case 4:
                        // Every kind gets 15 sprites, so a set rebuild can take up to 15 sprites
                        // of one kind before the cursor comes back to one already on screen.
                        spritePool = new AnimatedSprite[16][15];
                        spriteSets = new Bank[16];
                        for (int i = 0; i < 16; i++) {
                            spriteSets[i] = Resources.loadBank(getSpriteBankId(i));
                            spriteSets[i].setImages(Resources.loadImages(getSpriteImagesId(i)));
                            for (int j = 0; j < 15; j++) {
                                spritePool[i][j] = new AnimatedSprite();
                                spritePool[i][j].setBank(spriteSets[i]);
                                spritePool[i][j].setState(0);
                            }
                        }
                        setupStep++;
                        break;
                    case 5:
                        {
                            // Placeholders created without setBank. paint and updatePlayer skip
                            // entries whose getBank() is null, and updateSegments later replaces
                            // or nulls them.
                            currentSprites = new AnimatedSprite[10];
                            nextSprites = new AnimatedSprite[10];
                            previousSprites = new AnimatedSprite[10];
                            for (int i = 0; i < 10; i++) {
                                currentSprites[i] = new AnimatedSprite();
                                nextSprites[i] = new AnimatedSprite();
                                previousSprites[i] = new AnimatedSprite();
                            }
                            spriteCount = 0;
                            ImageFrame[] images = Resources.loadImages(4098);
                            Bank bank = Resources.loadBank(4096);
                            bank.setImages(images);
                            player = new AnimatedSprite();
                            player.setBank(bank);
                            player.setState(0);
                            // State 5 is where the player goes if state 6 ends before any hit or
                            // climb has set a recover state.
                            recoverState = 5;
                            player.setFrame(0);
                            // The player starts at 240 / 3 = 80, the same third of the screen
                            // updateCamera keeps it at.
                            player.setX(screenWidth / 3);
                            player.setY(0);
                            setupStep++;
                            break;
                        }
                    case 6:
                        {
                            ImageFrame[] images = Resources.loadImages(4099);
                            Bank bank = Resources.loadBank(4097);
                            bank.setImages(images);
                            chaser = new AnimatedSprite();
                            chaser.setBank(bank);
                            chaser.setState(0);
                            chaser.setFrame(0);
                            // The chaser starts at 240 / 5 = 48, behind the player.
                            chaser.setX(screenWidth / 5);
                            chaser.setY(0);
                            // Only a starting value. checkPlayerCollisions recomputes airborne
                            // before the first time it is read.
                            airborne = true;
                            setupStep++;
                            break;
                        }
                    case 7:
                        flashImages = Resources.loadImages(7197);
                        flashVisible = false;
                        flashActive = false;
                        flashCount = 0;
                        // With these values the overlay shows for 500 ms and stays hidden until
                        // the timer passes 750 ms, three times in all.
                        flashMax = 3;
                        flashTimer = 0;
                        flashDelay = 0;
                        flashInterval = 500;
                        setupStep++;
                        break;
                    case 8:
                        columnStart = 0;
                        segmentColumns = new int[6];
                        loadedColumns = new int[6];
                        totalColumns = 0;
                        // One screen width, so the camera stops or wraps a full screen before the
                        // last loaded column.
                        endOffset = screenWidth;
                        segmentLoadIndex = 0;
                        playerSegment = -1;
                        prevSegment = -1;
                        chaserSegment = -1;
                        prevChaserSegment = -1;
                        segmentDataIndex = 0;
                        // One entry per possible map. Phase 2 fills levelIds.length + 1 of them.
                        segments = new Segment[collectibles.size() + 1];
                        imageBank = Resources.loadImages(5121);
                        chunkSpriteIds = new int[6][];
                        segmentColliders = new int[6][][];
                        setupStep++;
                        break;
                    case 9:
                        segmentSprites = new AnimatedSprite[6][];
                        segmentSpriteIds = new int[6][];
                        segmentSpawns = new int[6][][];
                        needsRedraw = false;
                        canJump = true;
                        canStandUp = true;
                        slideDuration = 800;
                        maxBoosts = 10;
                        boosts = 0;
                        boosting = false;
                        boostDuration = 1500;
                        boostTimeLeft = 0;
                        chaserAirborne = true;
                        chaserSliding = false;
                        spritesDirty = false;
                        setupStep++;
                        break;
                    case 10:
                        hudImages = Resources.loadImages(8208);
                        setupStep++;
                        break;
                    case 11:
                        // Empty step: it only moves the counter on to step 12.
                        setupStep++;
                        break;
                    case 12:
                        {
                            Bank bank = Resources.loadBank(8195);
                            bank.setImages(hudImages);
                            boostIcons = new AnimatedSprite[10];
                            AnimFrames hudAnim = bank.getSprite(0);
                            boostIconRects = new FrameRect[10];
                            progressRects = new FrameRect[1];
                            for (int i = 0; i < 10; i++) {
                                boostIconRects[i] = new FrameRect();
                            }
                            progressRects[0] = new FrameRect();
                            hudAnim.getRects(0, boostIconRects, 0);
                            hudAnim.getRects(0, progressRects, 1);
                            for (int i = 0; i < 10; i++) {
                                boostIcons[i] = new AnimatedSprite();
                                boostIcons[i].setBank(bank);
                                boostIcons[i].setState(2);
                            }
                            setupStep++;
                            break;
                        }
                    case 13:
                        iconAnimInterval = 3000;
                        iconAnimTimer = 0;
                        hudDelay = 500;
                        hudTimer = 0;
                        hudShown = false;
                        // boosts is still 0 here, so this is -1. The first pass in update skips
                        // straight to the wait and restarts from boosts - 1.
                        iconAnimIndex = boosts - 1;
                        hitInAir = false;
                        poolIndex = 0;
                        obstacleHit = false;
                        poolCursor = 0;
                        poolCursors = new int[16];
                        // All kinds start drawing from the first sprite of their pool.
                        for (int i = 0; i < 16; i++) {
                            poolCursors[i] = 0;
                        }
                        setupStep++;
                        break;
                    case 14:
                        pendingItems = new ObjectList();
                        menuData = Resources.loadImages(8212);
                        menuSpriteSet = Resources.loadBank(8199);
                        menuSpriteSet.setImages(menuData);
                        menuAnims = new AnimFrames[14];
                        menuRects = new FrameRect[14][];
                        setupStep++;
                        break;
                    case 15:
                        for (int i = 0; i < 14; i++) {
                            menuAnims[i] = menuSpriteSet.getSprite(i);
                            // Each animation's rect array is sized to that animation's own rect
                            // count, so rect rows differ in length.
                            menuRects[i] = new FrameRect[menuAnims[i].rectCount()];
                            for (int j = 0; j < menuAnims[i].rectCount(); j++) {
                                menuRects[i][j] = new FrameRect();
                            }
                            menuAnims[i].getRects(0, menuRects[i]);
                        }
                        setupStep++;
                        break;
                    case 16:
                        menuSprites = new AnimatedSprite[2];
                        for (int i = 0; i < 2; i++) {
                            menuSprites[i] = new AnimatedSprite();
                            menuSprites[i].setBank(menuSpriteSet);
                            menuSprites[i].setState(i);
                            // Menu sprites sit at rects 0 and 1 of menu frame 0, measured from the
                            // screen centre.
                            menuSprites[i].setX(menuRects[0][i].x + screenWidth / 2);
                            menuSprites[i].setY(menuRects[0][i].y + screenHeight / 2);
                        }
                        setupStep++;
                        break;
                    case 17:
                        menuIndex = 0;
                        confirmOpen = false;
                        confirmCursor = 0;
                        confirmData = Resources.loadImages(8213);
                        setupStep++;
                        break;
                    case 18:
                        {
                            Bank bank = Resources.loadBank(8200);
                            bank.setImages(confirmData);
                            confirmAnim = bank.getSprite(0);
                            confirmRects = new FrameRect[confirmAnim.rectCount()];
                            for (int i = 0; i < confirmAnim.rectCount(); i++) {
                                confirmRects[i] = new FrameRect();
                            }
                            confirmAnim.getRects(0, confirmRects);
                            // Levels other than the tutorial open with the hint box for string 27,
                            // shown until the first key.
                            hintVisible = true;
                            hintAnim = bank.getSprite(0);
                            setupStep++;
                            break;
                        }
                    case 19:
                        {
                            hintRects = new FrameRect[3];
                            for (int i = 0; i < 3; i++) {
                                hintRects[i] = new FrameRect();
                            }
                            hintAnim.getRects(0, hintRects);
                            speechBubble = new SpeechBubble(engine.canvas);
                            if (levelIndex == 0) {
                                // tutorialStep still holds its default 0 here, so the first
                                // tutorial hint is the one shown.
                                speechBubble.setText(largeFont, stringTables[textLanguage].getString(tutorialIds[tutorialStep]), hintRects[0].width);
                            } else {
                                speechBubble.setText(largeFont, stringTables[textLanguage].getString(27), hintRects[0].width);
                            }
                            elapsedMs = 0;
                            setupStep++;
                            break;
                        }
                    case 20:
                        // Only level 5 has a win image, and paint draws it only for that level.
                        if (levelIndex == 5) {
                            winImages = Resources.loadImages(10241);
                        }
                        setupStep++;
                        break;
                    case 21:
                        loseImages = Resources.loadImages(10240);
                        setupStep++;
                        break;
                    case 22:
                        // The tutorial needs its intro image and starts with the hint box shown.
                        if (levelIndex == 0) {
                            introImages = Resources.loadImages(10242);
                        }
                        if (levelIndex == 0) {
                            showHint = true;
                        } else {
                            showHint = false;
                        }
                        scorePositions = new int[10][3];
                        setupStep++;
                        break;
                    case 23:
                        {
                            bonusSprites = new AnimatedSprite[5];
                            ImageFrame[] images = Resources.loadImages(8209);
                            Bank bank = Resources.loadBank(8196);
                            bank.setImages(images);
                            for (int i = 0; i < 5; i++) {
                                bonusSprites[i] = new AnimatedSprite();
                                bonusSprites[i].setBank(bank);
                                bonusSprites[i].setState(0);
                                bonusSprites[i].setX(0);
                                bonusSprites[i].setY(0);
                            }
                            // setupStep is advanced here and again in case 24, so this call covers
                            // two steps and the next call starts at 25.
                            setupStep++;
                        }
                        // fall through
                    case 24:
                        bonusUsed = new boolean[5];
                        bonusActive = new boolean[5];
                        bonusSeen = new boolean[5];
                        for (int i = 0; i < 5; i++) {
                            bonusUsed[i] = false;
                            bonusActive[i] = false;
                            bonusSeen[i] = false;
                        }
                        distanceCounter = 0;
                        bonusStage = 1;
                        bonusReady = false;
                        setupStep++;
                        break;
                    case 25:
                        collected = new boolean[5];
                        for (int i = 0; i < 5; i++) {
                            collected[i] = false;
                        }
                        // Setup ends by moving to load phase 0 without advancing setupStep.
                        loadPhase++;
                        break;
                    default:
                        loadPhase++;
                        break;
                }
                break;
            case 0:
                // Start map: the tutorial uses 3074 and every other level 3073. While loadPhase is
                // 0 the callbacks build the scroller and the start-map spawns and colliders from
                // it.
                if (levelIndex == 0) {
                    engine.canvas.loadMap(3074);
                } else {
                    engine.canvas.loadMap(3073);
                }
                // Both runners start with the start map's colliders. activeSpawns also points at
                // startSpawns so phase 3 can build the first sprite set from it.
                activeColliders = startColliders;
                activeSpawns = startSpawns;
                chaserColliders = startColliders;
                loadPhase++;
                break;
            case 1:
                // Slots 0 to 4 take one map per call, and slot 5 takes the closing map and moves
                // on to phase 2.
                switch (segmentLoadIndex) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // The tutorial repeats map 3074, level 6 picks at random and keeps the
                        // entry, and other levels pick at random and remove it. Example: 24
                        // entries leave 19 after the five picks.
                        if (levelIndex == 0) {
                            engine.canvas.loadMap(3074);
                        } else if (levelIndex == 6) {
                            int pick = random.nextInt(collectibles.size());
                            engine.canvas.loadMap(((Integer) collectibles.get(pick)).intValue());
                        } else {
                            int pick = random.nextInt(collectibles.size());
                            engine.canvas.loadMap(((Integer) collectibles.get(pick)).intValue());
                            collectibles.remove(pick);
                        }
                        segmentLoadIndex++;
                        break;
                    case 5:
                        if (levelIndex == 0) {
                            engine.canvas.loadMap(3074);
                        } else {
                            engine.canvas.loadMap(3073);
                        }
                        // segmentLoadIndex is raised after loadMap, so the callbacks for this map
                        // still see 5 and write slot 5.
                        segmentLoadIndex++;
                        loadPhase++;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // Stops after levelIds.length + 1 maps. Index 0 is map 3073, then each level id in
                // order, matching the +1 used with indexOfLevel.
                if (segmentDataIndex >= levelIds.length + 1) {
                    loadPhase++;
                    break;
                }
                if (segmentDataIndex == 0) {
                    engine.canvas.loadMap(3073);
                } else {
                    engine.canvas.loadMap(levelIds[segmentDataIndex - 1]);
                }
                segmentDataIndex++;
                break;
            case 3:
                switch (drawStep) {
                    case 0:
                        poolIndex = 0;
                        if (activeSpawns != null) {
                            activeSpawnTypes = null;
                            activeSpawnTypes = new int[activeSpawns.length];
                            for (int i = 0; i < activeSpawns.length; i++) {
                                // Each spawn takes the next sprite of its kind, then that kind's
                                // cursor moves on. The kind of each row is kept in
                                // activeSpawnTypes for collision handling.
                                int cursor = poolCursors[activeSpawns[i][2]];
                                currentSprites[poolIndex] = spritePool[activeSpawns[i][2]][cursor];
                                activeSpawnTypes[i] = activeSpawns[i][2];
                                currentSprites[poolIndex].setState(0);
                                currentSprites[poolIndex].setX(activeSpawns[i][0]);
                                currentSprites[poolIndex].setY(activeSpawns[i][1]);
                                spritesDirty = true;
                                if (++cursor >= 15) {
                                    cursor = 0;
                                }
                                poolCursors[activeSpawns[i][2]] = cursor;
                                poolIndex++;
                                // More than ten spawns wrap around and overwrite the earliest
                                // entries.
                                if (poolIndex >= 10) {
                                    poolIndex = 0;
                                }
                            }
                        }
                        break;
                    case 1:
                        poolIndex = 0;
                        // Slot 0 is the first slot ahead of the start map, so its spawns are the
                        // initial next set.
                        if (segmentSpawns[0] != null) {
                            for (int i = 0; i < segmentSpawns[0].length; i++) {
                                int cursor = poolCursors[segmentSpawns[0][i][2]];
                                nextSprites[poolIndex] = spritePool[segmentSpawns[0][i][2]][cursor];
                                nextSprites[poolIndex].setState(0);
                                nextSprites[poolIndex].setX(segmentSpawns[0][i][0]);
                                nextSprites[poolIndex].setY(segmentSpawns[0][i][1]);
                                spritesDirty = true;
                                if (++cursor >= 15) {
                                    cursor = 0;
                                }
                                poolCursors[segmentSpawns[0][i][2]] = cursor;
                                poolIndex++;
                                if (poolIndex >= 10) {
                                    poolIndex = 0;
                                }
                            }
                        }
                        break;
                    case 2:
                        // Both runners stand a third of a tile below spawnY, the same ground line
                        // checkPlayerCollisions uses for airborne.
                        spawnX = screenWidth / 3;
                        playerX = spawnX;
                        playerGroundY = spawnY + tileHeight / 3;
                        chaserX = screenWidth / 10;
                        chaserGroundY = spawnY + tileHeight / 3;
                        chaser.setY(chaserGroundY);
                        player.setY(playerGroundY);
                        loading = false;
                        loadPhase++;
                        // Loading ends here. Later update calls skip init and start play, and the
                        // tutorial restarts at step 0.
                        Resources.cleanup();
                        tutorialStep = 0;
                        break;
                    default:
                        break;
                }
                // drawStep grows on every phase 3 call, so each sub-step runs once.
                drawStep++;
                break;
            default:
                break;
        }
    }

    /**
     * type 0 is a press and 2 a release. Keys are ignored until loading ends and while speed is 0,
     * which covers climbs, wall stops, the final stop and the brief stop after recovering from a
     * hit.
     */
    public void keyEvent(int type, int key) {
        if (!loading && speed != 0) {
            // Any handled key hides the level hint box.
            hintVisible = false;
            // In the tutorial the first key only moves from step 0 to step 1 and swaps the hint
            // text. It starts no action.
            if (tutorialStep == 0 && levelIndex == 0) {
                tutorialStep++;
                speechBubble.setText(largeFont, stringTables[textLanguage].getString(tutorialIds[tutorialStep]), hintRects[0].width);
                return;
            }
            switch (type) {
                case 0:
                    // Step 5 is passed by the next fresh press after the pause, and upPresses
                    // counts those presses.
                    if (!paused && !keyHeld && tutorialStep == 5) {
                        upPresses++;
                        if (upPresses >= 1) {
                            tutorialStep++;
                        }
                        keyHeld = true;
                    }
                    switch (key) {
                        case 1:
                        case 18:
                        case 30:
                            // up: jump, or move the pause menu cursor
                            if (!confirmOpen) {
                                if (!paused) {
                                    if (!keyHeld) {
                                        if (tutorialStep >= 6) {
                                            showHint = false;
                                        }
                                        // A jump starts only from state 0, so it cannot start
                                        // during slides, air time, hits or climbs.
                                        if (player.getState() == 0) {
                                            player.setState(4);
                                            keyHeld = true;
                                            // Only jumps made while tutorial step 1 is showing
                                            // count toward the three it needs.
                                            if (levelIndex == 0 && tutorialStep == 1) {
                                                jumpCount++;
                                                showHint = false;
                                            }
                                        }
                                    }
                                } else if (menuIndex > 0) {
                                    menuIndex--;
                                }
                            }
                            break;
                        case 2:
                        case 20:
                        case 32:
                            // Moves the quit dialog cursor toward 0 (cancel). It does nothing
                            // outside the dialog.
                            if (confirmOpen && confirmCursor > 0) {
                                confirmCursor--;
                            }
                            break;
                        case 5:
                        case 22:
                        case 33:
                            // right: speed boost
                            if (confirmOpen) {
                                // While the dialog is open this key only moves its cursor toward 1
                                // (quit), stopping there, and no boost starts.
                                if (confirmCursor < 1) {
                                    confirmCursor++;
                                }
                                break;
                            }
                            if (!paused && !keyHeld) {
                                if (tutorialStep >= 6) {
                                    showHint = false;
                                }
                                // A boost needs a charge and cannot stack. Example: with 3 charges
                                // three boosts can be used, each after the last has ended.
                                if (!boosting && boosts > 0) {
                                    boosting = true;
                                    boosts--;
                                    boostTimeLeft = boostDuration;
                                    if (levelIndex == 0 && tutorialStep == 3) {
                                        boostUses++;
                                        showHint = false;
                                    }
                                    keyHeld = true;
                                }
                            }
                            break;
                        case 6:
                        case 24:
                        case 31:
                            // down: slide, or move the pause menu cursor
                            if (!paused) {
                                if (!keyHeld) {
                                    if (tutorialStep >= 6) {
                                        showHint = false;
                                    }
                                    if (player.getState() == 0) {
                                        // The slide lowers the sprite by tileHeight / 2 -
                                        // tileHeight / 3. With 24-pixel tiles that is -8 + 12 = 4
                                        // pixels.
                                        slideTimeLeft = slideDuration;
                                        player.setState(2);
                                        player.setY(player.getY() - tileHeight / 3 + tileHeight / 2);
                                        canStandUp = false;
                                        keyHeld = true;
                                        if (levelIndex == 0 && tutorialStep == 2) {
                                            slideCount++;
                                            showHint = false;
                                        }
                                    }
                                }
                                break;
                            }
                            // While paused the same key moves the menu cursor down, up to the last
                            // of the three rows.
                            if (menuIndex < menuTextIds.length - 1) {
                                menuIndex++;
                            }
                            break;
                        case 8:
                        case 21:
                        case 34:
                            // Confirms the dialog choice. 0 closes it and shows the hint again; 1
                            // leaves through exitTutorial or exitLevel depending on the level.
                            if (confirmOpen) {
                                if (confirmCursor == 0) {
                                    confirmOpen = false;
                                    hintVisible = true;
                                    break;
                                }
                                if (levelIndex == 0) {
                                    engine.exitTutorial();
                                    break;
                                }
                                engine.exitLevel();
                                break;
                            }
                            // Confirms the menu row: 0 resumes, 1 restarts the same level, and 2
                            // opens the quit dialog on top of the menu.
                            switch (menuIndex) {
                                case 0:
                                    // The tutorial hint reappears on resume only while
                                    // tutorialStep is still 4.
                                    if (tutorialStep == 4) {
                                        showHint = true;
                                    }
                                    paused = false;
                                    break;
                                case 1:
                                    engine.restartLevel(levelIndex);
                                    break;
                                case 2:
                                    confirmOpen = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 29:
                            // Pausing needs a fresh press outside the dialog. In tutorial step 4
                            // it also advances to step 5 and tells the controller through
                            // setTutorialState(1).
                            if (!confirmOpen && !paused && !keyHeld) {
                                paused = true;
                                keyHeld = true;
                                if (tutorialStep == 4) {
                                    tutorialStep++;
                                    engine.setTutorialState(1);
                                    speechBubble.setText(largeFont, stringTables[textLanguage].getString(tutorialIds[tutorialStep]), hintRects[0].width);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    // Any release frees the next press to act.
                    keyHeld = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Advances play by ms milliseconds. Order matters: collisions are checked before the state
     * update, runner positions before the camera, and the camera before updateSegments, because
     * the camera can move playerX when the slots wrap.
     */
    public void update(int ms) {
        frameTimeMs = 1000 / ms;
        // While loading, this only runs one init step per call.
        if (loading || loading2) {
            init();
            return;
        }
        // While paused only the two menu sprites animate. Runners, timers and elapsedMs stand
        // still.
        if (paused) {
            for (int i = 0; i < 2; i++) {
                menuSprites[i].update(ms);
            }
            return;
        }
        // The intro blocks play until introTimer reaches introDuration. With 3000 ms and 40 ms
        // updates that takes 75 calls, plus one more to clear the flag.
        if (introActive) {
            if (introTimer < introDuration) {
                introTimer += ms;
            } else {
                introActive = false;
            }
            return;
        }
        // Tutorial steps 1 to 3 advance once three of the required action have been done, each
        // time showing the next hint.
        if (levelIndex == 0) {
            switch (tutorialStep) {
                case 1:
                    if (jumpCount >= 3) {
                        tutorialStep++;
                        showHint = true;
                        speechBubble.setText(largeFont, stringTables[textLanguage].getString(tutorialIds[tutorialStep]), hintRects[0].width);
                    }
                    break;
                case 2:
                    if (slideCount >= 3) {
                        tutorialStep++;
                        // Step 3 teaches boosting, so the player is given three charges to try.
                        boosts = 3;
                        showHint = true;
                        speechBubble.setText(largeFont, stringTables[textLanguage].getString(tutorialIds[tutorialStep]), hintRects[0].width);
                    }
                    break;
                case 3:
                    if (boostUses >= 3) {
                        tutorialStep++;
                        showHint = true;
                        speechBubble.setText(largeFont, stringTables[textLanguage].getString(tutorialIds[tutorialStep]), hintRects[0].width);
                    }
                    break;
                default:
                    break;
            }
        }
        // The ending view runs on top of the still-moving play logic below. A win outside level 5
        // calls finishLevel at once; a loss or a level 5 win waits endingDelay ms first.
        if (endingShown) {
            if (endingWon) {
                if (levelIndex == 5) {
                    if (endingTimer < endingDelay) {
                        endingTimer += ms;
                    } else {
                        engine.finishLevel(levelIndex, elapsedMs, scoreMeters / 10, true);
                    }
                } else {
                    engine.finishLevel(levelIndex, elapsedMs, scoreMeters / 10, true);
                }
            } else if (endingTimer < endingDelay) {
                endingTimer += ms;
            } else {
                engine.finishLevel(levelIndex, elapsedMs, scoreMeters / 10, false);
            }
        }
        if (boosting) {
            // Example: ms = 80 and speed = 7 give 80 / 40 * 7 * 13 / 10 = 182 / 10 = 18 pixels.
            // The timer is checked after the step is taken, so the last boosted update can run
            // past boostTimeLeft.
            step = ms / 40 * speed * 13 / 10;
            if (boostTimeLeft > 0) {
                boostTimeLeft -= ms;
            } else {
                boosting = false;
            }
        } else {
            // Example: ms = 80 and speed = 7 give 2 * 7 = 14 pixels.
            step = ms / 40 * speed;
        }
        // Example: ms = 80 gives 2 * 7 * 95 / 100 = 1330 / 100 = 13 pixels, so the chaser falls
        // back slowly while the player keeps baseSpeed.
        chaserSpeed = ms / 40 * baseSpeed * 95 / 100;
        elapsedMs += ms;
        playerX += step;
        // the chaser never falls more than a screen behind the player
        if (chaserX < playerX - screenWidth) {
            chaserX = playerX - screenWidth;
        }
        // The chaser moves only while it is behind the player.
        if (playerX > chaserX) {
            chaserX += chaserSpeed;
        }
        // Collisions are tested against the sprite positions set in the last update. The state
        // changes they make are then carried forward by updatePlayer.
        checkPlayerCollisions();
        updatePlayer(ms);
        // During the climb states 8 and 9 the sprite x stays at the ledge on frame 5, so the climb
        // animation is not pulled forward.
        if (player.getState() != 8 && player.getState() != 9) {
            player.setX(playerX);
        } else if (player.getFrame() != 5) {
            player.setX(playerX);
        }
        checkChaserCollisions();
        updateChaser(ms);
        chaser.setX(chaserX);
        // The camera runs before updateSegments so that a wrap moves the player sprite before its
        // slot is worked out.
        updateCamera();
        updateSegments();
        // While the timer is out, the icon at iconAnimIndex plays until its update returns false,
        // then the index moves down. Once below 0 the timer restarts and the next round begins at
        // the highest charge.
        if (iconAnimTimer <= 0) {
            if (iconAnimIndex >= 0 && !boostIcons[iconAnimIndex].update(ms)) {
                boostIcons[iconAnimIndex].setState(2);
                iconAnimIndex--;
            }
            if (iconAnimIndex < 0) {
                iconAnimTimer = iconAnimInterval;
                iconAnimIndex = boosts - 1;
            }
        } else {
            iconAnimTimer -= ms;
        }
        // Levels other than 0 and 6 add step to the score while distance is left. At 0 the HUD
        // stops counting, and the win check below then waits for the chaser to leave the view.
        remainingDistance -= step;
        if (levelIndex != 0 && levelIndex != 6) {
            if (remainingDistance <= 0) {
                remainingDistance = 0;
            } else {
                scoreMeters += step;
            }
            // The run is won once the camera has locked at the end and the chaser has passed the
            // right edge of the view. The collected bonuses are saved at that point.
            if (reachedEnd && chaser.posX > scroller.getOffsetX() + screenWidth) {
                endingShown = true;
                endingWon = true;
                engine.saveCollected(levelIndex, collected);
            }
        } else if (remainingDistance <= 0) {
            remainingDistance = 0;
        }
        if (remainingDistance != 0) {
            distanceCounter += step;
            // Example: totalDistance 13520 gives a sixth of 2253, so bonuses become ready past
            // 2253, 4506, 6759 and so on. Integer division happens before the multiply.
            if (distanceCounter > totalDistance / 6 * bonusStage) {
                bonusReady = true;
                bonusStage++;
            }
        }
        if (flashActive) {
            if (flashCount < flashMax) {
                if (flashTimer < flashInterval) {
                    flashVisible = true;
                } else {
                    flashVisible = false;
                    // With flashInterval 500 the overlay stays hidden until the timer passes 750
                    // ms. Then one flash is counted and the timer starts again.
                    if (flashTimer > flashInterval * 1.5) {
                        flashCount++;
                        flashTimer = 0;
                    }
                }
                flashTimer += ms;
            } else {
                flashCount = 0;
                flashActive = false;
            }
        }
        for (int i = 0; i < 5; i++) {
            if (bonusActive[i]) {
                bonusSprites[i].update(ms);
            }
            // A bonus counts as seen once its x lies inside the camera view.
            if (bonusSprites[i].getX() > scroller.getOffsetX() && bonusSprites[i].getX() < scroller.getOffsetX() + screenWidth) {
                bonusSeen[i] = true;
            }
            // A seen bonus that has moved a full sprite width past the left edge is switched off,
            // so it stops drawing and can no longer be picked up.
            if (bonusSprites[i].getX() < scroller.getOffsetX() - bonusSprites[i].getWidth(0) && bonusSeen[i]) {
                bonusActive[i] = false;
                bonusSeen[i] = false;
            }
        }
        // The player never goes lower than half a tile below spawnY. That is the slide height,
        // below the ground line at a third of a tile.
        if (player.getY() > spawnY + tileHeight / 2) {
            player.setY(spawnY + tileHeight / 2);
        }
    }

    /**
     * Draws the screen by precedence: loading image, intro image, ending image, then the play
     * view. The quit dialog or the pause menu is drawn over the play view, and otherwise the HUD.
     */
    public void paint(Graphics graphics) {
        GameCanvas.setClip(graphics, 0, 0, screenWidth, screenHeight);
        graphics.setColor(90, 90, 90);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (loading || loading2) {
            startImages[0].draw(graphics, screenWidth / 2, screenHeight / 2, 0);
            return;
        }
        if (introActive) {
            introImages[0].draw(graphics, screenWidth / 2, screenHeight / 2, 0);
            return;
        }
        // Only a level 5 win and a loss have images. Other wins show only the grey fill until
        // finishLevel takes over.
        if (endingShown) {
            if (endingWon) {
                if (levelIndex == 5) {
                    winImages[0].draw(graphics, screenWidth / 2, screenHeight / 2, 0);
                }
            } else {
                loseImages[0].draw(graphics, screenWidth / 2, screenHeight / 2, 0);
            }
            return;
        }
        // Back to front: tiles, pooled sprites, bonuses, chaser, player, then the flash overlay.
        scroller.draw(graphics);
        graphics.setColor(16776960);
        for (int i = 0; i < previousSprites.length; i++) {
            if (previousSprites[i] != null && previousSprites[i].getBank() != null) {
                // World x becomes screen x by subtracting the camera offset. y needs no shift
                // because spawn and bonus y values had topOffset removed when they were read.
                previousSprites[i].draw(graphics, -scroller.getOffsetX(), 0, 0);
            }
        }
        for (int i = 0; i < currentSprites.length; i++) {
            if (currentSprites[i] != null && currentSprites[i].getBank() != null) {
                currentSprites[i].draw(graphics, -scroller.getOffsetX(), 0, 0);
            }
        }
        for (int i = 0; i < nextSprites.length; i++) {
            if (nextSprites[i] != null && nextSprites[i].getBank() != null) {
                nextSprites[i].draw(graphics, -scroller.getOffsetX(), 0, 0);
            }
        }
        for (int i = 0; i < 5; i++) {
            // Bonus sprites still at their setup position of (0, 0) are skipped even when active.
            if (bonusSprites[i].getX() != 0 && bonusSprites[i].getY() != 0 && bonusActive[i]) {
                bonusSprites[i].draw(graphics, -scroller.getOffsetX(), 0, 0);
            }
        }
        graphics.setColor(16711680);
        // The player is drawn after the chaser so it stays on top where they overlap.
        chaser.draw(graphics, -scroller.getOffsetX(), 0, 0);
        player.draw(graphics, -scroller.getOffsetX(), 0, 0);
        if (flashVisible) {
            // Covers the screen with one flash image per tile. Example: 16-pixel tiles give 240 /
            // 16 + 1 = 16 columns and 320 / 16 + 1 = 21 rows.
            for (int i = 0; i < screenWidth / tileWidth + 1; i++) {
                for (int j = 0; j < screenHeight / tileHeight + 1; j++) {
                    flashImages[0].draw(graphics, i * tileWidth, j * tileHeight, 0);
                }
            }
        }
        if (confirmOpen) {
            confirmAnim.draw(graphics, screenWidth / 2, screenHeight / 2, 0);
            for (int i = 0; i < 2; i++) {
                if (confirmCursor == i) {
                    // Each button is centred on its rect. The selected one uses animation 11 and
                    // the other 10, and labels come from animations 13 and 12.
                    menuAnims[11].draw(graphics, confirmRects[i + 1].x + screenWidth / 2 + confirmRects[i + 1].width / 2,
                            confirmRects[i + 1].y + screenHeight / 2 + confirmRects[i + 1].height / 2, 0);
                } else {
                    menuAnims[10].draw(graphics, confirmRects[i + 1].x + screenWidth / 2 + confirmRects[i + 1].width / 2,
                            confirmRects[i + 1].y + screenHeight / 2 + confirmRects[i + 1].height / 2, 0);
                }
                menuAnims[13 - i]
                        .draw(graphics, confirmRects[i + 1].x + screenWidth / 2 + confirmRects[i + 1].width / 2,
                        confirmRects[i + 1].y + screenHeight / 2 + confirmRects[i + 1].height / 2, 0);
                // The tutorial dialog asks with string 44 and a level dialog with string 22.
                // String 19 goes one text line lower.
                if (levelIndex == 0) {
                    smallFont.drawString(graphics, stringTables[textLanguage].getString(44), screenWidth / 2,
                            screenHeight / 2 + confirmRects[0].y + smallFont.getTextHeight(stringTables[textLanguage].getString(44)), 33);
                } else {
                    smallFont.drawString(graphics, stringTables[textLanguage].getString(22), screenWidth / 2,
                            screenHeight / 2 + confirmRects[0].y + smallFont.getTextHeight(stringTables[textLanguage].getString(22)), 33);
                }
                smallFont.drawString(graphics, stringTables[textLanguage].getString(19), screenWidth / 2,
                        screenHeight / 2 + confirmRects[0].y + smallFont.getTextHeight(stringTables[textLanguage].getString(19)) * 2, 33);
            }
            return;
        }
        if (paused) {
            // Each of the three menu rows is centred on rect j + 2 of frame 0. Animation 4 marks
            // the selected row and 3 the others.
            menuAnims[0].draw(graphics, screenWidth / 2, screenHeight / 2, 0);
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 3; j++) {
                    if (menuIndex == j) {
                        menuAnims[4].draw(graphics, screenWidth / 2, menuRects[0][j + 2].y + menuRects[0][j + 2].height / 2 + screenHeight / 2, 0);
                    } else {
                        menuAnims[3].draw(graphics, screenWidth / 2, menuRects[0][j + 2].y + menuRects[0][j + 2].height / 2 + screenHeight / 2, 0);
                    }
                    for (int k = 0; k < 2; k++) {
                        // Row 0 shows icon animation 7, row 1 shows 8 and row 2 shows 9, once in
                        // each of the two icon columns of rect row 3.
                        int icon = 9;
                        if (j == 0) {
                            icon = 7;
                        }
                        if (j == 1) {
                            icon = 8;
                        }
                        menuAnims[icon].draw(graphics, screenWidth / 2 + menuRects[3][k].x + menuRects[3][k].width / 2,
                                menuRects[0][j + 2].y + menuRects[0][j + 2].height / 2 + screenHeight / 2, 0);
                    }
                    // Each row's text sits in column rect 2 of row 3, lifted by one button height
                    // and lowered by half a text line.
                    smallFont.drawString(graphics, stringTables[textLanguage].getString(menuTextIds[j]),
                            screenWidth / 2 + menuRects[3][2].x + menuRects[3][2].width / 2,
                            menuRects[0][j + 2].y + screenHeight / 2
                                    + smallFont.getTextHeight(stringTables[textLanguage].getString(menuTextIds[j])) / 2
                                    - menuAnims[3].getHeight(0), Graphics.HCENTER | Graphics.BASELINE);
                }
            }
            for (int i = 0; i < 2; i++) {
                menuSprites[i].paint(graphics);
            }
            return;
        }
        hudImages[0].draw(graphics, screenWidth, screenHeight, 0);
        // One boost icon is drawn per remaining charge, so spent charges vanish from the HUD.
        for (int i = 0; i < boosts; i++) {
            boostIcons[i].draw(graphics, screenWidth + boostIconRects[i].x, screenHeight + boostIconRects[i].y, 0);
        }
        // marker for the gap between player and chaser
        if (playerX - chaserX > 0) {
            // The marker moves left as the gap grows. Example: gap 60 and bar width 100 give 100 *
            // (240 - 60) / 240 = 75, so it sits 75 pixels along the bar, less its own width.
            hudImages[6].draw(graphics, screenWidth + progressRects[0].x
                    + progressRects[0].width * (screenWidth - (playerX - chaserX)) / screenWidth - hudImages[6].width,
                    screenHeight + progressRects[0].y, 0);
        } else {
            // With the chaser level with or ahead of the player, the marker is pinned at the full
            // bar width.
            hudImages[6].draw(graphics, screenWidth + progressRects[0].x + progressRects[0].width - hudImages[6].width,
                    screenHeight + progressRects[0].y, 0);
        }
        // Levels other than the tutorial show two label columns, strings 12 and 13, right-aligned.
        // Under them go the level number and remainingDistance / 10 with the unit from string 43.
        if (levelIndex != 0) {
            int labelX = screenWidth - smallFont.getTextWidth(stringTables[textLanguage].getString(13))
                    - smallFont.getTextWidth(stringTables[textLanguage].getString(12)) / 5;
            int valueX = screenWidth;
            largeFont.drawString(graphics, stringTables[textLanguage].getString(12), labelX, largeFont.getHeight(), Graphics.RIGHT | Graphics.TOP);
            largeFont.drawString(graphics, stringTables[textLanguage].getString(13), valueX, largeFont.getHeight(), Graphics.RIGHT | Graphics.TOP);
            largeFont.drawString(graphics, String.valueOf(levelIndex), labelX, largeFont.getHeight() * 2, Graphics.RIGHT | Graphics.TOP);
            largeFont.drawString(graphics, remainingDistance / 10 + stringTables[textLanguage].getString(43), valueX,
                    largeFont.getHeight() * 2, Graphics.RIGHT | Graphics.TOP);
        }
        // Outside the tutorial the hint box follows hintVisible, and in the tutorial it follows
        // showHint.
        if (hintVisible && levelIndex != 0 || levelIndex == 0 && showHint) {
            hintAnim.draw(graphics, screenWidth / 2, screenHeight / 2, 0);
            speechBubble.drawBubble(graphics, screenWidth / 2 - confirmRects[0].width / 2, screenHeight / 2 + confirmRects[0].y, Graphics.HCENTER);
        }
    }

    public void onTick(int event) {
    }

    /**
     * Each loaded map overwrites these values, so the tile size and tile image come from the last
     * map loaded.
     */
    public void onMapHeader(int mapWidth, int mapHeight, int imageId, int tileWidth, int tileHeight, int layerCount, int flags) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.imageId = imageId;
    }

    public void onLayer(int layer, int count) {}

    /**
     * Receives the size of the map being loaded and routes it by loadPhase. The scroller exists
     * only after phase 0 runs this, so the later phases depend on it.
     */
    public void onMapStart(int columns, int rows) {
        switch (loadPhase) {
            case 0:
                scroller = TileMap.create(screenWidth, screenHeight);
                scroller.setOffset(0, topOffset);
                this.columnStart = columns;
                totalColumns = this.columnStart;
                // The scroller is given 250 columns whatever the map size. The tile image is the
                // one named by the last map header.
                scroller.setTiles(250, rows, Resources.getImage(imageId), tileWidth, tileHeight);
                scroller.initSlots(1500);
                scroller.allocateSprites(1500);
                // Example: 16-pixel tiles and a 20-column start map put mapStartX at 320.
                mapStartX = tileWidth * columns;
                break;
            case 1:
                // Each slot's column count is recorded and totalColumns grows by it. Example: a
                // 20-column start map and six 30-column slots give 200 columns.
                segmentColumns[segmentLoadIndex] = columns;
                totalColumns += columns;
                break;
            case 2:
                // Phase 2 keeps a full copy of each map so loadSegment can later write it into any
                // slot.
                segments[segmentDataIndex] = new Segment(columns, rows);
                break;
            default:
                break;
        }
    }

    /**
     * Places one tile of the map being loaded. Phase 0 writes at its own column, phase 1 after the
     * start map and the earlier slots, and phase 2 into the current Segment copy.
     */
    public void onTile(int x, int y, int tile) {
        switch (loadPhase) {
            case 0:
                scroller.setTile(x, y, tile);
                break;
            case 1:
                {
                    int offset = 0;
                    // Example: filling slot 2 after two 30-column slots with a 20-column start map
                    // puts local column x at column 80 + x.
                    for (int k = 0; k < segmentLoadIndex; k++) {
                        offset += segmentColumns[k];
                    }
                    scroller.setTile(columnStart + x + offset, y, tile);
                    break;
                }
            case 2:
                segments[segmentDataIndex].setTile(x, y, tile);
                break;
            default:
                break;
        }
    }

    /**
     * Allocates the row storage for an object group before its rows arrive and resets the matching
     * counter. Groups 2, 4 and 5 hold spawns, colliders and static images, and group 3 needs
     * nothing ahead.
     */
    public void onObjectGroup(int type, int count) {
        switch (type) {
            case 2:
                switch (loadPhase) {
                    case 0:
                        startSpawns = new int[count][6];
                        startSpawnCount = 0;
                        break;
                    case 1:
                        segmentSpawns[segmentLoadIndex] = new int[count][6];
                        segmentSpawnCount = 0;
                        break;
                    case 2:
                        segments[segmentDataIndex].createItems(count);
                        chunkSpawnCount = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                break;
            case 4:
                switch (loadPhase) {
                    case 0:
                        startColliders = new int[count][6];
                        startColliderCount = 0;
                        break;
                    case 1:
                        segmentColliders[segmentLoadIndex] = new int[count][6];
                        segmentColliderCount = 0;
                        break;
                    case 2:
                        segments[segmentDataIndex].createColliders(count);
                        dataColliderCount = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (loadPhase) {
                    case 0:
                        staticCount = 0;
                        staticIds = new int[count];
                        break;
                    case 1:
                        chunkSpriteIds[segmentLoadIndex] = new int[count];
                        chunkSpriteCount = 0;
                        break;
                    case 2:
                        segments[segmentDataIndex].createObjects(count);
                        segmentObjectCount = 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores one map object by group type. Type 2 is a pooled spawn, 3 a bonus, 4 a collider, 5 a
     * static image and 6 the spawn point. Positions are turned into world pixels for phases 0 and
     * 1 and kept local for Segment copies in phase 2.
     */
    public void onObject(int type, int x, int y) {
        switch (type) {
            case 2:
                switch (loadPhase) {
                    case 0:
                        {
                            // The 4-bit kind selects one of the 16 sprite pools.
                            int kind = engine.canvas.readBits(4);
                            spritePool[kind][poolCursor].setX(x);
                            // Spawn y loses topOffset so it matches the sprite coordinates drawn
                            // with a y shift of 0.
                            spritePool[kind][poolCursor].setY(y - topOffset);
                            spritePool[kind][poolCursor].setState(0);
                            startSpawns[startSpawnCount][0] = spritePool[kind][poolCursor].getX();
                            startSpawns[startSpawnCount][1] = spritePool[kind][poolCursor].getY();
                            startSpawns[startSpawnCount][2] = kind;
                            // Width and height come from frame 0 of the kind's animation, measured
                            // through a pool sprite.
                            startSpawns[startSpawnCount][4] = spritePool[kind][poolCursor].getAnimation().getWidth(0);
                            startSpawns[startSpawnCount][5] = spritePool[kind][poolCursor].getAnimation().getHeight(0);
                            poolCursor++;
                            if (poolCursor >= 5) {
                                poolCursor = 0;
                            }
                            startSpawnCount++;
                            break;
                        }
                    case 1:
                        {
                            int kind = engine.canvas.readBits(4);
                            int offset = 0;
                            for (int k = 0; k < segmentLoadIndex; k++) {
                                offset += segmentColumns[k];
                            }
                            // Slot spawns get world x: the start map columns and the earlier
                            // slots, in pixels, plus the local x.
                            segmentSpawns[segmentLoadIndex][segmentSpawnCount][0] = (offset + columnStart) * tileWidth + x;
                            segmentSpawns[segmentLoadIndex][segmentSpawnCount][1] = y - topOffset;
                            segmentSpawns[segmentLoadIndex][segmentSpawnCount][2] = kind;
                            spritePool[kind][poolCursor].setX(segmentSpawns[segmentLoadIndex][segmentSpawnCount][0]);
                            spritePool[kind][poolCursor].setY(segmentSpawns[segmentLoadIndex][segmentSpawnCount][1]);
                            segmentSpawns[segmentLoadIndex][segmentSpawnCount][4] = spritePool[kind][poolCursor].getAnimation().getWidth(0);
                            segmentSpawns[segmentLoadIndex][segmentSpawnCount][5] = spritePool[kind][poolCursor].getAnimation().getHeight(0);
                            poolCursor++;
                            if (poolCursor >= 5) {
                                poolCursor = 0;
                            }
                            segmentSpawnCount++;
                            break;
                        }
                    case 2:
                        {
                            int kind = engine.canvas.readBits(4);
                            spritePool[kind][poolCursor].setX(x);
                            spritePool[kind][poolCursor].setY(y - topOffset);
                            segments[segmentDataIndex].setItem(chunkSpawnCount, spritePool[kind][poolCursor].getX(), spritePool[kind][poolCursor].getY(), kind,
                                    spritePool[kind][poolCursor].getAnimation().getWidth(0),
                                    spritePool[kind][poolCursor].getAnimation().getHeight(0));
                            poolCursor++;
                            if (poolCursor >= 5) {
                                poolCursor = 0;
                            }
                            chunkSpawnCount++;
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 3:
                switch (loadPhase) {
                    case 1:
                        {
                            int offset = 0;
                            for (int k = 0; k < segmentLoadIndex; k++) {
                                offset += segmentColumns[k];
                            }
                            int state = engine.canvas.readBits(4);
                            // Bonuses take the next free bonus sprite in reading order, and the
                            // 4-bit value becomes its state.
                            bonusSprites[bonusCount].setX((offset + columnStart) * tileWidth + x);
                            bonusSprites[bonusCount].setY(y - topOffset);
                            bonusSprites[bonusCount].setState(state);
                            bonusCount++;
                            break;
                        }
                    case 2:
                        segments[segmentDataIndex].setBonus(x, y - topOffset, engine.canvas.readBits(4));
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (loadPhase) {
                    case 0:
                        {
                            // Fields come in the order extra, width, height, kind. Width and
                            // height are counted in tiles and turned into pixels below.
                            int extra = engine.canvas.readBits(16);
                            int width = engine.canvas.readBits(16);
                            int height = engine.canvas.readBits(16);
                            int kind = engine.canvas.readBits(16);
                            startColliders[startColliderCount][0] = x;
                            startColliders[startColliderCount][1] = y - topOffset;
                            startColliders[startColliderCount][2] = width * tileWidth;
                            startColliders[startColliderCount][3] = height * tileHeight;
                            startColliders[startColliderCount][4] = kind;
                            startColliders[startColliderCount][5] = extra;
                            startColliderCount++;
                            break;
                        }
                    case 1:
                        {
                            int extra = engine.canvas.readBits(16);
                            int width = engine.canvas.readBits(16);
                            int height = engine.canvas.readBits(16);
                            int kind = engine.canvas.readBits(16);
                            int offset = 0;
                            for (int k = 0; k < segmentLoadIndex; k++) {
                                offset += segmentColumns[k];
                            }
                            segmentColliders[segmentLoadIndex][segmentColliderCount][0] = (offset + columnStart) * tileWidth + x;
                            segmentColliders[segmentLoadIndex][segmentColliderCount][1] = y - topOffset;
                            segmentColliders[segmentLoadIndex][segmentColliderCount][2] = width * tileWidth;
                            segmentColliders[segmentLoadIndex][segmentColliderCount][3] = height * tileHeight;
                            segmentColliders[segmentLoadIndex][segmentColliderCount][4] = kind;
                            segmentColliders[segmentLoadIndex][segmentColliderCount][5] = extra;
                            segmentColliderCount++;
                            break;
                        }
                    case 2:
                        {
                            int extra = engine.canvas.readBits(16);
                            int width = engine.canvas.readBits(16);
                            int height = engine.canvas.readBits(16);
                            int kind = engine.canvas.readBits(16);
                            segments[segmentDataIndex].setCollider(dataColliderCount, x, y - topOffset, width * tileWidth, height * tileHeight, kind, extra);
                            dataColliderCount++;
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 5:
                switch (loadPhase) {
                    case 0:
                        {
                            int image = engine.canvas.readBits(7);
                            // Static images go straight into the scroller and keep the raw map y,
                            // unlike spawns and colliders. The returned id is kept so the sprite
                            // can be removed later.
                            staticIds[staticCount] = scroller.addSprite(imageBank[image], x, y, 0);
                            staticCount++;
                            break;
                        }
                    case 1:
                        {
                            int image = engine.canvas.readBits(7);
                            int offset = 0;
                            for (int k = 0; k < segmentLoadIndex; k++) {
                                offset += segmentColumns[k];
                            }
                            // The slot's static images are shifted to world x the same way tiles
                            // and spawns are.
                            chunkSpriteIds[segmentLoadIndex][chunkSpriteCount] = scroller.addSprite(imageBank[image], (offset + columnStart) * tileWidth + x, y, 0);
                            chunkSpriteCount++;
                            break;
                        }
                    case 2:
                        {
                            int image = engine.canvas.readBits(7);
                            segments[segmentDataIndex].setObject(segmentObjectCount, x, y, image);
                            segmentObjectCount++;
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 6:
                // The spawn point is read from whichever map is loading and is overwritten by any
                // later map that has one.
                spawnX = x;
                spawnY = y - topOffset;
                break;
            default:
                break;
        }
    }

    /**
     * Treats (x, y) as the bottom-left corner of a box reaching height pixels up, and (otherX,
     * otherY) as the top-left corner of a box reaching otherHeight pixels down. Each case needs
     * the first bottom at or below the other top. Example: x 100, y 200, size 20 by 40 against x
     * 90, y 190, size 50 by 16 passes the third case, since 160 < 206.
     */
    private boolean rectsOverlap(int x, int y, int width, int height, int otherX, int otherY, int otherWidth, int otherHeight) {
        if (x <= otherX && y >= otherY && x + width > otherX && y - height < otherY + otherHeight) {
            return true;
        }
        if (x >= otherX && y >= otherY && otherX + otherWidth > x && y - height < otherY) {
            return true;
        }
        if (x >= otherX && y >= otherY && otherX + otherWidth > x && y - height < otherY + otherHeight) {
            return true;
        }
        if (x <= otherX && y >= otherY && x + width > otherX && otherY + otherHeight > y) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the player a third of the screen from the left edge. It also ends or wraps the run
     * when the view reaches the last loaded columns.
     */
    private void updateCamera() {
        int x = this.playerX;
        int bottom = player.getY() + player.getOffsetY(0) + scroller.getOffsetY();
        int viewX = x - screenWidth / 3;
        int viewY = bottom - screenHeight / 5 * 3;
        int clampedX = Math.max(viewX, 0);
        // max then min with the same bound means the vertical offset always ends up at topOffset.
        int clampedY = Math.min(Math.max(viewY, topOffset), topOffset);
        // The end is tileWidth * totalColumns - endOffset. Example: 200 columns of 16 pixels gives
        // 3200 - 240 = 2960.
        if (clampedX >= tileWidth * totalColumns - endOffset) {
            if (collectibles.size() == 0) {
                scroller.setOffset(tileWidth * totalColumns - endOffset, clampedY);
                // Example: with 200 columns of 16 pixels the player stops once past 3200 + 720 =
                // 3920.
                if (this.playerX > tileWidth * totalColumns + screenWidth * 3) {
                    speed = 0;
                }
                reachedEnd = true;
                return;
            }
            // wrap the player and chaser back to the start of the ring of segments
            chaserX = mapStartX - endOffset + spawnX - (this.playerX - chaserX);
            // Example: mapStartX 320 and spawnX 80 (set in load phase 3) put the player at 320 -
            // 240 + 80 = 160. A chaser that was 100 pixels behind lands at 60.
            this.playerX = mapStartX - endOffset + spawnX;
            // The view is recomputed from the moved player so this frame already shows the wrapped
            // position.
            clampedX = Math.max(this.playerX - screenWidth / 3, 0);
            player.setX(this.playerX);
        }
        scroller.setOffset(clampedX, clampedY);
    }

    /**
     * A collider row passes its x, y, width and height, entries 0 to 3.
     */
    private boolean collides(AnimatedSprite sprite, int[] rect) {
        return collides(sprite, rect[0], rect[1], rect[2], rect[3]);
    }

    /**
     * Uses the sprite's x and y with the size of frame 0 of its animation, not the current frame.
     */
    private boolean collides(AnimatedSprite sprite, int x, int y, int width, int height) {
        sprite.getBounds(new FrameRect());
        return rectsOverlap(sprite.getX(), sprite.getY(), sprite.getAnimation().getWidth(0), sprite.getAnimation().getHeight(0), x, y, width, height);
    }

    /**
     * Writes a parsed Segment into the slot two ahead of the player's previous slot. It replaces
     * that slot's tiles, static images, bonus, spawn rows and colliders, and shifts each x to
     * world pixels.
     */
    public void loadSegment(Segment segment) {
        // The target slot is (prevSegment + 2) mod 6. Example: entering slot 4 rewrites slot 0,
        // and entering slot 3 rewrites slot 5.
        switch (prevSegment) {
            case 0:
                segIndex = 2;
                break;
            case 1:
                segIndex = 3;
                break;
            case 2:
                segIndex = 4;
                break;
            case 3:
                segIndex = 5;
                break;
            case 4:
                segIndex = 0;
                break;
            case 5:
                segIndex = 1;
                break;
            default:
                break;
        }
        loadedColumns[segIndex] = segment.columns;
        int offset = 0;
        // The slot starts after the columns last loaded into the earlier slots. By the time a slot
        // is rewritten, the slots before it in the ring have been rewritten already.
        for (int k = 0; k < segIndex; k++) {
            offset += loadedColumns[k];
        }
        // Rewriting the last slot resets the end of the scrollable area, which updateCamera uses
        // to decide when to wrap.
        if (segIndex == 5) {
            totalColumns = offset + columnStart + loadedColumns[5];
        }
        for (int col = 0; col < segment.columns; col++) {
            for (int row = 0; row < segment.rows; row++) {
                scroller.setTile(columnStart + col + offset, row, segment.getTile(col, row));
            }
        }
        // The old images of this slot are removed first so the scroller does not gather sprites
        // from every pass around the ring.
        if (chunkSpriteIds[segIndex] != null) {
            for (int k = 0; k < chunkSpriteIds[segIndex].length; k++) {
                scroller.removeSprite(chunkSpriteIds[segIndex][k]);
            }
            chunkSpriteIds[segIndex] = null;
        }
        if (segment.objectIds != null) {
            chunkSpriteIds[segIndex] = new int[segment.objectIds.length];
            for (int k = 0; k < segment.objectIds.length; k++) {
                int image = segment.getObjectType(k);
                int objectX = (offset + columnStart) * tileWidth + segment.getObjectX(k);
                int objectY = segment.getObjectY(k);
                segment.objectIds[k] = scroller.addSprite(imageBank[image], objectX, objectY, 0);
                segment.setObjectId(k, segment.objectIds[k]);
                chunkSpriteIds[segIndex][k] = segment.getObjectId(k);
            }
        }
        if (segmentSpriteIds[segIndex] != null) {
            for (int k = 0; k < segmentSpriteIds[segIndex].length; k++) {
                scroller.removeSprite(segmentSpriteIds[segIndex][k]);
            }
            segmentSpriteIds[segIndex] = null;
        }
        if (segment.spriteIds != null) {
            segmentSpriteIds[segIndex] = new int[segment.spriteIds.length];
            for (int k = 0; k < segment.spriteIds.length; k++) {
                int index = segment.getSpriteIndex(k);
                int spriteX = (offset + columnStart) * tileWidth + segment.getSpriteX(k);
                int spriteY = segment.getSpriteY(k);
                segmentSprites[segIndex][index].setX(spriteX);
                segmentSprites[segIndex][index].setY(spriteY);
                segment.setSpriteId(k, -1);
                segmentSpriteIds[segIndex][k] = segment.getSpriteId(k);
            }
        }
        // Only slots 0 to 4 own a bonus sprite. It is switched on only when a bonus is ready and
        // the bonus it names has not been used yet.
        if (segIndex >= 0 && segIndex < 5) {
            bonusSprites[segIndex].setState(segment.getBonusState());
            bonusSprites[segIndex].setX(segment.getBonusX() + (offset + columnStart) * tileWidth);
            bonusSprites[segIndex].setY(segment.getBonusY());
            // Example: bonus state 4 names bonus 4 / 2 = 2. Once bonusUsed[2] is set, that bonus
            // is never activated again in this run.
            if (!bonusUsed[bonusSprites[segIndex].getState() / 2] && bonusReady) {
                bonusUsed[bonusSprites[segIndex].getState() / 2] = true;
                bonusActive[segIndex] = true;
                bonusReady = false;
            }
        }
        // Segment items become spawn rows in the same six-field layout as startSpawns, with entry
        // 3 taken from the item's extra value.
        if (segment.items != null) {
            segmentSpawns[segIndex] = null;
            segmentSpawns[segIndex] = new int[segment.items.length][6];
            for (int k = 0; k < segment.items.length; k++) {
                segment.getItemType(k);
                int itemX = (offset + columnStart) * tileWidth + segment.getItemX(k);
                int itemY = segment.getItemY(k);
                int itemWidth = segment.getItemWidth(k);
                int itemHeight = segment.getItemHeight(k);
                segment.setItemId(k, -1);
                segmentSpawns[segIndex][k][0] = itemX;
                segmentSpawns[segIndex][k][1] = itemY;
                segmentSpawns[segIndex][k][2] = segment.getItemType(k);
                segmentSpawns[segIndex][k][3] = segment.getItemExtra(k);
                segmentSpawns[segIndex][k][4] = itemWidth;
                segmentSpawns[segIndex][k][5] = itemHeight;
            }
        }
        int colliderOffset = 0;
        for (int k = 0; k < segIndex; k++) {
            if (k > 4) {
                colliderOffset += segmentColumns[k];
            } else {
                colliderOffset += loadedColumns[k];
            }
        }
        segmentColliders[segIndex] = new int[segment.getColliders().length][];
        for (int k = 0; k < segment.getColliders().length; k++) {
            segmentColliders[segIndex][k] = new int[6];
            // Collider x is shifted to world pixels like the tiles. y, size, kind and extra are
            // copied unchanged.
            segmentColliders[segIndex][k][0] = segment.getColliders()[k][0] + (colliderOffset + columnStart) * tileWidth;
            segmentColliders[segIndex][k][1] = segment.getColliders()[k][1];
            segmentColliders[segIndex][k][2] = segment.getColliders()[k][2];
            segmentColliders[segIndex][k][3] = segment.getColliders()[k][3];
            segmentColliders[segIndex][k][4] = segment.getColliders()[k][4];
            segmentColliders[segIndex][k][5] = segment.getColliders()[k][5];
        }
    }

    /**
     * Advances the player animation and moves between states. The false result of update is
     * treated as the end of the current animation. Afterwards the previous and current pooled
     * sprites animate too.
     */
    public void updatePlayer(int ms) {
        if (player.update(ms)) {
            switch (player.getState()) {
                // A running player restores full speed and clears the obstacle block. It drops to
                // state 5 when no ground is under it.
                case 0:
                    speed = baseSpeed;
                    obstacleHit = false;
                    if (airborne) {
                        player.setState(5);
                    }
                    break;
                // A forced slide (state 3) ends only on ground and once no low passage still
                // overlaps.
                case 3:
                    if (airborne) {
                        player.setState(5);
                        break;
                    }
                    if (canStandUp) {
                        player.setY(playerGroundY);
                        player.setState(0);
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (player.getState()) {
                // State 1 stops the player for one update. The next state 0 update restores
                // baseSpeed, which is how recoverState 1 works after a hit.
                case 1:
                    speed = 0;
                    player.setState(0);
                    break;
                // A slide that loses its ground turns into state 5. Otherwise it ends once
                // slideTimeLeft has gone below 0 and the player can stand.
                case 2:
                    if (airborne) {
                        player.setState(5);
                        break;
                    }
                    if (slideTimeLeft < 0 && canStandUp) {
                        player.setState(0);
                        player.setY(playerGroundY);
                        break;
                    }
                    speed = baseSpeed;
                    slideTimeLeft -= ms;
                    break;
                case 4:
                    player.setState(5);
                    break;
                case 6:
                    // hit animation finished: go back to the state stored before the hit
                    switch (recoverState) {
                        // recoverState 0 returns to running, 1 passes through the stop state, and
                        // 5 falls. States 2 and 4 resume at full speed.
                        case 0:
                            speed = baseSpeed;
                            player.setState(0);
                            break;
                        case 1:
                            player.setState(1);
                            break;
                        case 2:
                            speed = baseSpeed;
                            player.setState(2);
                            break;
                        case 3:
                            player.setState(3);
                            break;
                        case 4:
                            speed = baseSpeed;
                            player.setState(4);
                            break;
                        case 5:
                            speed = baseSpeed;
                            player.setState(5);
                            break;
                        default:
                            break;
                    }
                    break;
                // After a climb the sprite's final spot becomes the new playerX and ground line.
                // State 6 with recoverState 0 then leads back to running.
                case 8:
                case 9:
                    speed = baseSpeed;
                    playerX = player.getX();
                    recoverState = 0;
                    playerGroundY = player.getY();
                    player.setState(6);
                    break;
                default:
                    break;
            }
        }
        // nextSprites is not animated here, only the previous and current sets.
        for (int i = 0; i < previousSprites.length; i++) {
            if (previousSprites[i] != null && previousSprites[i].getBank() != null) {
                previousSprites[i].update(ms);
            }
        }
        for (int i = 0; i < currentSprites.length; i++) {
            if (currentSprites[i] != null && currentSprites[i].getBank() != null) {
                currentSprites[i].update(ms);
            }
        }
    }

    /**
     * Checks the player against its collider set, the current pooled sprites, the bonuses and the
     * chaser. The early returns on falling or landed leave out everything after them, pickups,
     * bonuses and the chaser test included, for that frame.
     */
    public void checkPlayerCollisions() {
        // Above the ground line at a third of a tile below spawnY the player counts as airborne
        // until a ground collider says otherwise.
        if (player.getY() < spawnY + tileHeight / 3) {
            airborne = true;
        } else {
            airborne = false;
        }
        collidingGround = false;
        if (activeColliders != null) {
            falling = false;
            landed = false;
            // During slides standing is allowed again each frame unless a low passage below clears
            // it.
            if (player.getState() == 2 || player.getState() == 3) {
                canStandUp = true;
            }
            for (int i = 0; i < activeColliders.length; i++) {
                if (collides(player, activeColliders[i])) {
                    collidingGround = true;
                    switch (activeColliders[i][4]) {
                        case 0:
                            // flat ground
                            airborne = false;
                            canJump = true;
                            // Once a drop has been triggered this frame, ground colliders after it
                            // are ignored.
                            if (falling) {
                                return;
                            }
                            // Only a falling player whose y is above the collider top plus one
                            // tile lands here.
                            if (player.getState() == 5 && player.getY() < activeColliders[i][1] + tileHeight) {
                                // A hit taken in the air is paid on landing: half speed, state 6,
                                // then recovery through the stop state.
                                if (hitInAir) {
                                    speed = baseSpeed / 2;
                                    player.setState(6);
                                    playerGroundY = activeColliders[i][1] + tileHeight / 3;
                                    recoverState = 1;
                                    player.setY(playerGroundY);
                                    hitInAir = false;
                                    break;
                                }
                                player.setState(0);
                                playerGroundY = activeColliders[i][1] + tileHeight / 3;
                                player.setY(playerGroundY);
                                landed = true;
                            }
                            break;
                        case 1:
                            // one tile high ledge to climb
                            airborne = false;
                            if (falling) {
                                return;
                            }
                            // A climb starts when the sprite top (y minus frame-0 height) lies
                            // within a fifth of a tile above to one tile below the collider top.
                            // Example with 24-pixel tiles: from colliderY - 4 to colliderY + 24.
                            if (player.getState() != 8 && player.getState() != 9 && player.getX() > activeColliders[i][0] - tileWidth / 2
                                    && player.getY() - player.getAnimation().getHeight(0) <= activeColliders[i][1] + tileHeight
                                    && player.getY() - player.getAnimation().getHeight(0) >= activeColliders[i][1] - tileHeight / 5) {
                                speed = 0;
                                player.setState(8);
                                player.setX(activeColliders[i][0] + tileWidth / 2);
                                // playerX includes the sprite's x offset of frame 0, so when
                                // update copies it back the sprite lines up with the ledge.
                                playerX = activeColliders[i][0] + player.getOffsetX(0) + tileWidth / 2;
                                player.setY(activeColliders[i][1] + tileHeight * 1 + tileHeight / 3);
                                landed = true;
                                break;
                            }
                            // A falling player over the ledge top takes it as the new ground line
                            // without climbing.
                            if (player.getState() == 5 && player.getY() < activeColliders[i][1] + tileHeight / 2 && player.getX() > activeColliders[i][0] - tileWidth / 2) {
                                playerGroundY = activeColliders[i][1] + tileHeight / 3;
                                landed = true;
                            }
                            break;
                        case 2:
                            // two tiles high ledge to climb
                            airborne = false;
                            if (falling) {
                                return;
                            }
                            // For two-tile ledges the window is two tiles deep and two fifths of a
                            // tile above. With 24-pixel tiles that is colliderY - 9 to colliderY +
                            // 48.
                            if (player.getState() != 8 && player.getState() != 9 && player.getX() > activeColliders[i][0] - tileWidth
                                    && player.getY() - player.getAnimation().getHeight(0) <= activeColliders[i][1] + tileHeight * 2
                                    && player.getY() - player.getAnimation().getHeight(0) >= activeColliders[i][1] - tileHeight * 2 / 5) {
                                speed = 0;
                                player.setState(9);
                                player.setX(activeColliders[i][0] + tileWidth / 2);
                                playerX = activeColliders[i][0] + player.getOffsetX(0) + tileWidth / 2;
                                player.setY(activeColliders[i][1] + tileHeight * 2 + tileHeight / 3);
                                landed = true;
                                break;
                            }
                            if (player.getState() == 5 && player.getY() < activeColliders[i][1] + tileHeight / 2 && player.getX() > activeColliders[i][0] - tileWidth / 2) {
                                playerGroundY = activeColliders[i][1] + tileHeight / 3;
                                landed = true;
                            }
                            break;
                        case 4:
                            // low passage that forces a slide
                            if (player.getState() != 2 && player.getState() != 3) {
                                speed = baseSpeed / 2;
                                player.setState(3);
                                player.setY(activeColliders[i][1] + tileHeight / 2);
                            }
                            slideTimeLeft = 1;
                            canStandUp = false;
                            airborne = false;
                            break;
                        case 5:
                            // These drop colliders do nothing once a ground collider has already
                            // landed the player this frame.
                            if (landed) {
                                return;
                            }
                            // Starts a fall only from states that are not sliding, climbing,
                            // falling or in state 6.
                            if (player.getState() != 3 && player.getState() != 2 && player.getState() != 9 && player.getState() != 8 && player.getState() != 5 && player.getState() != 6) {
                                player.setState(5);
                                canJump = false;
                                falling = true;
                            }
                            break;
                        case 6:
                            if (landed) {
                                return;
                            }
                            // Stops the player dead, puts it against the collider's left edge and
                            // makes it fall.
                            if (player.getState() != 3 && player.getState() != 2 && player.getState() != 6) {
                                speed = 0;
                                player.setState(5);
                                playerX = activeColliders[i][0] + player.getOffsetX(0);
                                canJump = false;
                                falling = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Only sprites with a bank are checked. One obstacle hit blocks all sprite collisions
        // until running resumes.
        for (int i = 0; i < currentSprites.length; i++) {
            if (currentSprites[i] != null && currentSprites[i].getBank() != null && !obstacleHit && currentSprites[i].collidesWith(player)) {
                switch (activeSpawnTypes[i]) {
                    // A boost pickup counts only while in state 0, so one sprite gives one charge,
                    // up to maxBoosts.
                    case 6:
                        if (currentSprites[i].getState() == 0) {
                            boosts++;
                            if (boosts > maxBoosts) {
                                boosts = maxBoosts;
                            }
                            currentSprites[i].setState(1);
                        }
                        break;
                    // Touching this kind starts the screen flash if it is not already running.
                    case 7:
                        currentSprites[i].setState(1);
                        if (!flashActive) {
                            flashActive = true;
                        }
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        // obstacles
                        currentSprites[i].setState(1);
                        // In the air the first hit is only recorded for landing. On the ground it
                        // costs half speed and state 6, unless the player is already in state 4, 1
                        // or 6.
                        if (player.getState() == 5 && !hitInAir) {
                            hitInAir = true;
                        } else if (player.getState() != 4 && player.getState() != 1 && player.getState() != 6) {
                            speed = baseSpeed / 2;
                            player.setState(6);
                            recoverState = 1;
                            player.setY(playerGroundY);
                            hitInAir = false;
                        }
                        obstacleHit = true;
                        break;
                    default:
                        break;
                }
            }
        }
        for (int i = 0; i < 5; i++) {
            if (bonusSprites[i].collidesWith(player) && bonusActive[i] && bonusSprites[i].getState() % 2 == 0) {
                // A pickup adds 1 to the bonus state, and state / 2 still names the same bonus.
                // Example: state 4 becomes 5, and both give index 2. A taken (odd) bonus is not
                // taken again while the player still overlaps it.
                bonusSprites[i].setState(bonusSprites[i].getState() + 1);
                collected[bonusSprites[i].getState() / 2] = true;
            }
        }
        // The chaser catching the player ends the run as a loss.
        if (chaser.collidesWith(player)) {
            endingShown = true;
            endingWon = false;
        }
    }

    /**
     * Finds the slot under the player and under the chaser. When the player's slot changes it
     * loads a new segment ahead and rebuilds the previous, current and next sprite sets and the
     * collider sets.
     */
    public void updateSegments() {
        int columns = 0;
        // Example: a 20-column start map and 30-column slots with 16-pixel tiles put x 400 in slot
        // 0, since slot 0 covers 320 to 799.
        for (int i = 0; i < segmentColumns.length; i++) {
            columns += segmentColumns[i];
            if (chaser.getX() < columnStart * tileWidth) {
                chaserSegment = -1;
            } else if (chaser.getX() < (columns + columnStart) * tileWidth) {
                chaserSegment = i;
            }
            if (player.getX() < columnStart * tileWidth) {
                playerSegment = -1;
            } else if (player.getX() < (columns + columnStart) * tileWidth) {
                playerSegment = i;
                break;
            }
        }
        int chaserColumns = 0;
        for (int i = 0; i < segmentColumns.length; i++) {
            chaserColumns += segmentColumns[i];
            if (chaser.getX() < columnStart * tileWidth) {
                chaserSegment = -1;
            } else if (chaser.getX() < (chaserColumns + columnStart) * tileWidth) {
                chaserSegment = i;
                break;
            }
        }
        // Streaming starts the first time the player reaches slot 4, when slot 0 is already behind
        // and can be refilled.
        if (playerSegment == 4 && !streaming) {
            streaming = true;
        }
        if (prevSegment != playerSegment) {
            prevSegment = playerSegment;
            // replace a segment behind the player with a new one
            if (streaming && prevSegment != -1) {
                if (prevSegment != 3) {
                    if (levelIndex == 0) {
                        // The tutorial always loads the segment of the first id in its list.
                        loadSegment(segments[indexOfLevel(((Integer) collectibles.get(0)).intValue()) + 1]);
                    } else if (collectibles.size() > 1) {
                        // Any entry may be picked. Level 6 never removes entries, so its list
                        // never runs out. With an empty list no segment is loaded and the slot
                        // keeps its old content.
                        int pick = random.nextInt(collectibles.size());
                        loadSegment(segments[indexOfLevel(((Integer) collectibles.get(pick)).intValue()) + 1]);
                        if (levelIndex != 6) {
                            collectibles.remove(pick);
                        }
                    } else if (collectibles.size() == 1) {
                        int pick = 0;
                        loadSegment(segments[indexOfLevel(((Integer) collectibles.get(pick)).intValue()) + 1]);
                        if (levelIndex != 6) {
                            collectibles.remove(pick);
                        }
                    }
                } else if (levelIndex == 0) {
                    // Entering slot 3 fills slot 5 with the closing segment: segments[1] in the
                    // tutorial and segments[0] (map 3073) otherwise.
                    loadSegment(segments[1]);
                } else {
                    loadSegment(segments[0]);
                }
            }
            // The colliders follow the new slot, or go back to the start map's set at -1.
            activeColliders = null;
            // Back on the start map, there is no previous set. The current set comes from
            // startSpawns and the next set from slot 0.
            if (prevSegment == -1) {
                activeColliders = startColliders;
                poolIndex = 0;
                activeSpawns = startSpawns;
                if (previousSprites != null) {
                    for (int i = 0; i < previousSprites.length; i++) {
                        previousSprites[i] = null;
                    }
                }
                if (currentSprites != null) {
                    for (int i = 0; i < currentSprites.length; i++) {
                        currentSprites[i] = null;
                    }
                }
                if (activeSpawns != null) {
                    activeSpawnTypes = null;
                    activeSpawnTypes = new int[activeSpawns.length];
                    for (int i = 0; i < activeSpawns.length; i++) {
                        int cursor = poolCursors[activeSpawns[i][2]];
                        currentSprites[poolIndex] = spritePool[activeSpawns[i][2]][cursor];
                        activeSpawnTypes[i] = activeSpawns[i][2];
                        currentSprites[poolIndex].setState(0);
                        currentSprites[poolIndex].setX(activeSpawns[i][0]);
                        currentSprites[poolIndex].setY(activeSpawns[i][1]);
                        spritesDirty = true;
                        if (++cursor >= 15) {
                            cursor = 0;
                        }
                        poolCursors[activeSpawns[i][2]] = cursor;
                        poolIndex++;
                        if (poolIndex >= 10) {
                            poolIndex = 0;
                        }
                    }
                }
                poolIndex = 0;
                if (nextSprites != null) {
                    for (int i = 0; i < nextSprites.length; i++) {
                        nextSprites[i] = null;
                    }
                }
                if (segmentSpawns[0] != null) {
                    for (int i = 0; i < segmentSpawns[0].length; i++) {
                        int cursor = poolCursors[segmentSpawns[0][i][2]];
                        nextSprites[poolIndex] = spritePool[segmentSpawns[0][i][2]][cursor];
                        nextSprites[poolIndex].setState(0);
                        nextSprites[poolIndex].setX(segmentSpawns[0][i][0]);
                        nextSprites[poolIndex].setY(segmentSpawns[0][i][1]);
                        spritesDirty = true;
                        if (++cursor >= 15) {
                            cursor = 0;
                        }
                        poolCursors[segmentSpawns[0][i][2]] = cursor;
                        poolIndex++;
                        if (poolIndex >= 10) {
                            poolIndex = 0;
                        }
                    }
                }
            } else {
                // Previous comes from slot n - 1, or from the start map for slot 0, current from
                // slot n, and next from slot n + 1. Slot 5 gets no next set.
                activeColliders = segmentColliders[prevSegment];
                if (previousSprites != null) {
                    for (int i = 0; i < previousSprites.length; i++) {
                        previousSprites[i] = null;
                    }
                }
                poolIndex = 0;
                if (prevSegment != 0) {
                    if (segmentSpawns[prevSegment - 1] != null) {
                        for (int i = 0; i < segmentSpawns[prevSegment - 1].length; i++) {
                            int cursor = poolCursors[segmentSpawns[prevSegment - 1][i][2]];
                            // Unlike the other sets, previous sprites keep their state, so a
                            // sprite already taken stays taken behind the player.
                            previousSprites[poolIndex] = spritePool[segmentSpawns[prevSegment - 1][i][2]][cursor];
                            previousSprites[poolIndex].setX(segmentSpawns[prevSegment - 1][i][0]);
                            previousSprites[poolIndex].setY(segmentSpawns[prevSegment - 1][i][1]);
                            spritesDirty = true;
                            if (++cursor >= 15) {
                                cursor = 0;
                            }
                            poolCursors[segmentSpawns[prevSegment - 1][i][2]] = cursor;
                            poolIndex++;
                            if (poolIndex >= 10) {
                                poolIndex = 0;
                            }
                        }
                    }
                } else {
                    poolIndex = 0;
                    if (startSpawns != null) {
                        for (int i = 0; i < startSpawns.length; i++) {
                            int cursor = poolCursors[startSpawns[i][2]];
                            previousSprites[poolIndex] = spritePool[startSpawns[i][2]][cursor];
                            previousSprites[poolIndex].setX(startSpawns[i][0]);
                            previousSprites[poolIndex].setY(startSpawns[i][1]);
                            spritesDirty = true;
                            if (++cursor >= 15) {
                                cursor = 0;
                            }
                            poolCursors[startSpawns[i][2]] = cursor;
                            poolIndex++;
                            if (poolIndex >= 10) {
                                poolIndex = 0;
                            }
                        }
                    }
                }
                if (currentSprites != null) {
                    for (int i = 0; i < currentSprites.length; i++) {
                        currentSprites[i] = null;
                    }
                }
                activeSpawns = segmentSpawns[prevSegment];
                poolIndex = 0;
                if (activeSpawns != null) {
                    activeSpawnTypes = null;
                    activeSpawnTypes = new int[activeSpawns.length];
                    for (int i = 0; i < activeSpawns.length; i++) {
                        int cursor = poolCursors[activeSpawns[i][2]];
                        currentSprites[poolIndex] = spritePool[activeSpawns[i][2]][cursor];
                        activeSpawnTypes[i] = activeSpawns[i][2];
                        currentSprites[poolIndex].setState(0);
                        currentSprites[poolIndex].setX(activeSpawns[i][0]);
                        currentSprites[poolIndex].setY(activeSpawns[i][1]);
                        spritesDirty = true;
                        if (++cursor >= 15) {
                            cursor = 0;
                        }
                        poolCursors[activeSpawns[i][2]] = cursor;
                        poolIndex++;
                        if (poolIndex >= 10) {
                            poolIndex = 0;
                        }
                    }
                }
                poolIndex = 0;
                if (nextSprites != null) {
                    for (int i = 0; i < nextSprites.length; i++) {
                        nextSprites[i] = null;
                    }
                }
                if (prevSegment != 5 && segmentSpawns[prevSegment + 1] != null) {
                    for (int i = 0; i < segmentSpawns[prevSegment + 1].length; i++) {
                        int cursor = poolCursors[segmentSpawns[prevSegment + 1][i][2]];
                        nextSprites[poolIndex] = spritePool[segmentSpawns[prevSegment + 1][i][2]][cursor];
                        nextSprites[poolIndex].setState(0);
                        nextSprites[poolIndex].setX(segmentSpawns[prevSegment + 1][i][0]);
                        nextSprites[poolIndex].setY(segmentSpawns[prevSegment + 1][i][1]);
                        spritesDirty = true;
                        if (++cursor >= 15) {
                            cursor = 0;
                        }
                        poolCursors[segmentSpawns[prevSegment + 1][i][2]] = cursor;
                        poolIndex++;
                        if (poolIndex >= 10) {
                            poolIndex = 0;
                        }
                    }
                }
            }
        }
        // The chaser's collider set is swapped only when its own slot changes.
        if (prevChaserSegment != chaserSegment) {
            prevChaserSegment = chaserSegment;
            chaserColliders = null;
            if (prevChaserSegment == -1) {
                chaserColliders = startColliders;
            } else {
                chaserColliders = segmentColliders[prevChaserSegment];
            }
        }
        if (loading2) {
            loading2 = !loading2;
        }
    }

    /**
     * Checks the chaser against its collider set and adjusts its state and ground line. Unlike the
     * player it has no climb window or hit penalty.
     */
    public void checkChaserCollisions() {
        // Starts as airborne whenever y is above the screen height, and ground-type colliders
        // clear the flag.
        if (chaser.getY() < screenHeight) {
            chaserAirborne = true;
        } else {
            chaserAirborne = false;
        }
        chaserSliding = false;
        if (chaserColliders != null) {
            for (int i = 0; i < chaserColliders.length; i++) {
                if (collides(chaser, chaserColliders[i])) {
                    switch (chaserColliders[i][4]) {
                        case 0:
                            // A running chaser keeps its ground line. It is updated only when the
                            // chaser is in another state and touches ground.
                            if (chaser.getState() != 0) {
                                chaserGroundY = chaserColliders[i][1] + tileHeight / 3;
                            }
                            chaserAirborne = false;
                            break;
                        case 1:
                        case 2:
                            // A ledge ahead with the chaser below its middle makes it climb with
                            // state 4. Otherwise the ledge top becomes its ground.
                            if (chaser.getState() != 4 && chaser.getX() < chaserColliders[i][0] && chaser.getY() > chaserColliders[i][1] + tileHeight / 2) {
                                chaser.setState(4);
                            } else {
                                chaserGroundY = chaserColliders[i][1] + tileHeight / 3;
                            }
                            chaserAirborne = false;
                            break;
                        case 4:
                            // Inside a low passage the chaser slides, lowered to half a tile below
                            // the collider top. chaserSliding keeps the slide going in
                            // updateChaser.
                            if (chaser.getState() != 2 && chaser.getState() != 6) {
                                chaser.setState(2);
                                chaser.setY(chaserColliders[i][1] + tileHeight / 2);
                            }
                            chaserSliding = true;
                            chaserAirborne = false;
                            break;
                        case 5:
                            // Starts a fall unless the chaser is already falling or in state 6.
                            if (chaser.getState() != 6 && chaser.getState() != 5) {
                                chaser.setState(5);
                            }
                            break;
                        case 6:
                            // The chaser is put against the collider's left edge and made to fall.
                            if (chaser.getState() != 6) {
                                chaserSpeed = 0;
                                chaser.setState(5);
                                chaserX = chaserColliders[i][0] + chaser.getOffsetX(0);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * When an animation ends, running becomes falling if airborne and falling becomes running on
     * ground. A slide ends once out of the passage, and a climb always ends in a fall.
     */
    public void updateChaser(int ms) {
        if (chaser.update(ms)) {
            switch (chaser.getState()) {
                case 0:
                    if (chaserAirborne) {
                        chaser.setState(5);
                    }
                    break;
                case 5:
                    if (!chaserAirborne) {
                        chaser.setState(0);
                        chaser.setY(chaserGroundY);
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (chaser.getState()) {
                case 2:
                    if (!chaserSliding) {
                        chaser.setState(5);
                    }
                    break;
                case 4:
                    chaser.setState(5);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Maps a pool kind 0 to 15 to its sprite bank resource and returns -1 for any other value. The
     * ids are not contiguous.
     */
    public int getSpriteBankId(int kind) {
        switch (kind) {
            case 0:
                return 7168;
            case 1:
                return 7169;
            case 2:
                return 7170;
            case 3:
                return 7171;
            case 4:
                return 7172;
            case 5:
                return 7173;
            case 6:
                return 7175;
            case 7:
                return 7176;
            case 8:
                return 7180;
            case 9:
                return 7181;
            case 10:
                return 7182;
            case 11:
                return 7183;
            case 12:
                return 7184;
            case 13:
                return 7185;
            case 14:
                return 7186;
            case 15:
                return 7187;
            default:
                return -1;
        }
    }

    /**
     * Image resource for each pool kind. In every case it is the bank id from getSpriteBankId plus
     * 20, and -1 outside 0 to 15.
     */
    public int getSpriteImagesId(int kind) {
        switch (kind) {
            case 0:
                return 7188;
            case 1:
                return 7189;
            case 2:
                return 7190;
            case 3:
                return 7191;
            case 4:
                return 7192;
            case 5:
                return 7193;
            case 6:
                return 7195;
            case 7:
                return 7196;
            case 8:
                return 7200;
            case 9:
                return 7201;
            case 10:
                return 7202;
            case 11:
                return 7203;
            case 12:
                return 7204;
            case 13:
                return 7205;
            case 14:
                return 7206;
            case 15:
                return 7207;
            default:
                return -1;
        }
    }

    /**
     * Linear search for the first match. A missing id gives -1, and with the caller's +1 that
     * selects segments[0].
     */
    public int indexOfLevel(int levelId) {
        for (int i = 0; i < levelIds.length; i++) {
            if (levelIds[i] == levelId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Hiding pauses play, so the player must resume from the menu.
     */
    public void onHide() {
        paused = true;
    }

    /**
     * soundOn is read once in the constructor, so a settings change while this screen exists is
     * not seen here.
     */
    public void onShow() {
        if (soundOn) {
            engine.canvas.playerPool.queueTrack(0, 0);
        }
    }

    public void resume() {}

    public void onDispose() {}
}
