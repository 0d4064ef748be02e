/*
 * Plays stage 1 in the emulator and checks it. The stage loads from its maps, a jump and a slide
 * change the player's state and y, and a pickup gives a boost. A ledge is climbed, and being
 * caught ends in a loss, in the tutorial too. A bonus overlapped on more than one check is taken
 * once, and reaching the end opens stage 2. play drives the run on the live tick thread through
 * Emulator.move. Tests that change state directly hold the canvas lock, so no tick runs between
 * their steps.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StageTest {
  static GameController game;

  @BeforeClass
  public static void start() {
    game = Emulator.startAtMenu();
  }

  /**
   * Opens the stage through the controller and waits until it is done loading.
   */
  static GameScreen stage(int level) {
    return (GameScreen) Emulator.open(GameScreen.class, () -> game.startStage(level));
  }

  /** Plays until the condition holds, pressing the keys of a careful player's moves. */
  static void play(GameScreen s, Emulator.Condition until) {
    int[] done = {-1, -1};
    // Gives up after 240 s, leaving the test's own checks to fail.
    long end = System.currentTimeMillis() + 240000;
    while (!until.holds() && System.currentTimeMillis() < end) {
      int code = Emulator.move(s, done);
      if (code != 0) {
        // Maps the move codes: 30 to -1, 31 to -2 and 33 to -4.
        Emulator.tap(29 - code); // the navigation key: -1 up, -2 down, -4 right
      }
      // Polls every 15 ms, well under a 160 ms tick, so no obstacle is missed between checks.
      pause(15);
    }
  }

  static void pause(int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  @Test
  public void stageLoadsFromItsMaps() {
    GameScreen s = stage(1);
    // the start map, five picks of stage 1's five maps (six times each) and the start map again,
    // 20 columns each
    assertEquals(140, s.totalColumns);
    assertEquals(25, s.collectibles.size());
    // Read by reflection, as segments is private.
    assertEquals(31, ((Segment[]) Emulator.get(s, "segments")).length);
    assertTrue(s.startColliders.length > 0);
    assertEquals(5, s.bonusCount);
    assertEquals(216, s.spawnY);
  }

  @Test
  public void jumpRisesAndLands() {
    GameScreen s = stage(1);
    Emulator.tap(-1);
    // State 4 with y above 220 means airborne; the landing must return to state 0 at exactly y
    // 220.
    Emulator.waitFor("the jump", () -> s.player.getState() == 4 && s.player.getY() < 220);
    Emulator.waitFor("the landing", () -> s.player.getState() == 0 && s.player.getY() == 220);
  }

  @Test
  public void slideLowersThePlayer() {
    GameScreen s = stage(1);
    Emulator.tap(-2);
    // Sliding drops the player's y by 3, from 220 to 223, until the player stands up.
    Emulator.waitFor("the slide", () -> s.player.getState() == 2 && s.player.getY() == 223);
    Emulator.waitFor("standing up", () -> s.player.getState() == 0 && s.player.getY() == 220);
  }

  @Test
  public void pickupGivesABoostThatSpeedsUp() {
    GameScreen s = stage(1);
    // No input is sent, so the run alone carries the player to the first pickup.
    Emulator.waitFor("the pickup", () -> s.boosts == 1);
    Emulator.tap(-4);
    Emulator.waitFor("the boost", () -> s.boosting && s.boosts == 0);
    Emulator.ticks(1);
    // One tick into the boost, step must be above 21.
    assertTrue(s.step > 21);
  }

  @Test
  public void ledgeIsClimbed() {
    GameScreen s = stage(1);
    int ledge = 0;
    for (int[] collider : ((int[][][]) Emulator.get(s, "segmentColliders"))[0]) {
      // Keeps the x of the last kind-1 collider in the first segment's colliders.
      ledge = collider[4] == 1 ? collider[0] : ledge;
    }
    int ledgeX = ledge; // the one-tile ledge of the first map
    play(s, () -> Emulator.playerX(s) > ledgeX);
    // On the ledge, both the player's y and playerGroundY read 206, 14 above the floor at 220.
    Emulator.waitFor("the player on the ledge", () -> s.player.getY() == 206);
    assertEquals(206, Emulator.get(s, "playerGroundY"));
  }

  @Test
  public void beingCaughtIsALoss() {
    game.startNewGame();
    // Progress is reset first, so stage 2 starts locked and the loss can be seen leaving it
    // locked.
    game.setTutorialState(1);
    GameScreen s = stage(1);
    Emulator.waitFor("the catch", () -> s.endingShown && !s.endingWon);
    Emulator.sceneLoaded(ResultScreen.class, s);
    assertTrue(game.isStageLocked(2));
  }

  @Test
  public void beingCaughtInTheTutorialShowsTheLoss() {
    GameScreen s = (GameScreen) Emulator.open(GameScreen.class, game::startNewGame);
    Emulator.waitFor("the intro to end", () -> !s.introActive);
    // Holding the canvas lock keeps the tick thread out while the test moves the chaser, updates
    // and paints.
    synchronized (Emulator.get(Emulator.canvas, "lock")) {
      // the chaser catches up, as it does when hits have slowed the player
      s.chaser.setX(s.player.getX());
      s.update(150);
      assertTrue(s.endingShown && !s.endingWon);
      // Paints the ending frame into an offscreen 240x320 image.
      s.paint(Image.createImage(240, 320).getGraphics());
    }
    Emulator.sceneLoaded(ResultScreen.class, s);
  }

  @Test
  public void bonusOverlappedForSeveralFramesIsTakenOnce() {
    GameScreen s = stage(1);
    synchronized (Emulator.get(Emulator.canvas, "lock")) {
      FrameRect player = new FrameRect();
      s.player.getBounds(player);
      // Places the stage's first bonus sprite, in state 4, 12 px below the player's bounds' top
      // and active.
      s.bonusSprites[0].setState(4); // bonus 3 waiting
      s.bonusSprites[0].setX(player.x);
      s.bonusSprites[0].setY(player.y + 12);
      s.bonusActive[0] = true;
      s.checkPlayerCollisions();
      // A second check on the same overlap must not take the bonus again.
      s.checkPlayerCollisions();
    }
    assertEquals(5, s.bonusSprites[0].getState());
    // Only index 2, for bonus 3, is marked, and the sprite moved from state 4 to 5.
    assertArrayEquals(new boolean[] {false, false, true, false, false}, s.collected);
  }

  @Test
  public void reachingTheEndWinsAndOpensTheNextStage() {
    game.startNewGame();
    game.setTutorialState(1);
    GameScreen s = stage(1);
    // Plays until the stage leaves for the result screen.
    play(s, () -> Emulator.scene() != s);
    assertTrue(s.endingWon);
    assertTrue(Emulator.scene() instanceof ResultScreen);
    assertFalse(game.isStageLocked(2));
    int kinds = 0;
    for (int k = 1; k <= 5; k++) {
      kinds += game.isUnlocked(1, k) ? 1 : 0;
    }
    // More than one bonus kind of stage 1 must be saved after the win.
    assertTrue("bonus kinds kept: " + kinds, kinds > 1);
  }
}
