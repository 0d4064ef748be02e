/*
 * Checks stage locking and the stage select screen (ResultScreen). New Game clears progress and
 * starts the tutorial (level 0). Winning stage 1 opens stage 2, and the select cursor moves only
 * over open stages, with its index equal to the stage. Progress persists into a new controller.
 * Endless opens once the saved stage-5 bonuses cover all five kinds. The tests share one game, so
 * each one that depends on progress first calls startNewGame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StageSelectTest {
  static GameController game;

  @BeforeClass
  public static void start() {
    game = Emulator.startAtMenu();
  }

  /**
   * Continue is entry 1, where the menu starts. It opens the stage select, which is a
   * ResultScreen.
   */
  static Scene openStageSelect() {
    Emulator.open(ScreenCanvasMenu.class, game::back);
    Scene menu = Emulator.scene();
    Emulator.key(-5); // Continue, the entry the menu starts on
    return Emulator.sceneLoaded(ResultScreen.class, menu);
  }

  @Test
  public void newGameClearsProgressAndStartsTheTutorial() {
    game.startNewGame();
    game.setTutorialState(1);
    // Progress is made first, so the test can show that New Game removes it.
    game.finishLevel(1, 0, 0, true);
    Emulator.open(ScreenCanvasMenu.class, game::back);
    // Right moves from Continue (entry 1) to New Game (entry 2).
    Emulator.key(-4);
    Emulator.key(-5); // New Game
    Emulator.waitFor("the tutorial", () -> Emulator.scene() instanceof GameScreen);
    assertEquals(0, Emulator.get(Emulator.scene(), "levelIndex"));
    assertTrue(game.isStageLocked(1));
    assertTrue(game.isStageLocked(2));
  }

  @Test
  public void cursorStaysOnOpenEntriesAndConfirmStartsTheStage() {
    game.startNewGame();
    Scene select = openStageSelect();
    // Only the tutorial is open after a new game, so up leaves the cursor at 0.
    Emulator.key(-1); // up: stage 1 is locked
    assertEquals(0, Emulator.get(select, "cursorIndex"));
    game.setTutorialState(1);
    // Winning stage 1 with tutorialState 1 opens stage 2.
    game.finishLevel(1, 0, 0, true);
    select = openStageSelect();
    Emulator.key(-1);
    Emulator.key(-1);
    // Up moves the cursor 0 to 1 to 2; the third press finds stage 3 locked and stays.
    Emulator.key(-1); // stage 3 is locked
    assertEquals(2, Emulator.get(select, "cursorIndex"));
    Emulator.key(-2); // down
    assertEquals(1, Emulator.get(select, "cursorIndex"));
    Emulator.key(-5);
    Emulator.waitFor("stage 1", () -> Emulator.scene() instanceof GameScreen);
    // Cursor index 1 starts level 1, so the cursor index is the stage number.
    assertEquals(1, Emulator.get(Emulator.scene(), "levelIndex"));
  }

  @Test
  public void backReturnsToTheMainMenu() {
    Scene select = openStageSelect();
    Emulator.key(-7); // right soft key
    Emulator.sceneLoaded(ScreenCanvasMenu.class, select);
  }

  @Test
  public void progressSurvivesARestart() {
    game.startNewGame();
    game.setTutorialState(1);
    game.finishLevel(1, 0, 0, true);
    game.finishLevel(2, 0, 0, false);
    // A fresh controller on the same canvas must read progress from storage. Stage 2 finished with
    // false leaves stage 3 locked.
    GameController restarted = new GameController(Emulator.canvas);
    assertFalse(restarted.isStageLocked(1));
    assertFalse(restarted.isStageLocked(2));
    assertTrue(restarted.isStageLocked(3));
  }

  @Test
  public void endlessOpensWithAllBonusesOfStageFive() {
    game.startNewGame();
    game.saveCollected(5, new boolean[] {true, true, false, true, true});
    // Four of five kinds are not enough: the menu still starts on Continue.
    assertEquals(1, Emulator.get(Emulator.open(ScreenCanvasMenu.class, game::back), "selected"));
    // This save adds the missing kind 3. Entry 0 opens afterwards, so the earlier kinds are kept
    // rather than replaced.
    game.saveCollected(5, new boolean[] {false, false, true, false, false});
    assertTrue(game.isUnlocked(5, 3));
    Scene menu = Emulator.open(ScreenCanvasMenu.class, game::back);
    assertEquals(0, Emulator.get(menu, "selected"));
    Emulator.key(-5);
    Emulator.waitFor("endless", () -> Emulator.scene() instanceof GameScreen);
    assertEquals(6, Emulator.get(Emulator.scene(), "levelIndex"));
  }

  @Test
  public void distanceShownIsTheLengthOfEachStage() {
    int[] shown = (int[]) Emulator.get(openStageSelect(), "distances");
    for (int level = 1; level <= 5; level++) {
      int stage = level;
      GameScreen s = (GameScreen) Emulator.open(GameScreen.class, () -> game.startStage(stage));
      // Each shown distance is totalDistance divided by ten, e.g. a shown 14 matches a
      // totalDistance of 140.
      assertEquals(shown[level] * 10, s.totalDistance);
    }
  }
}
