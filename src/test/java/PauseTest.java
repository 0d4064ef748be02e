/*
 * Checks the stage's pause menu: Resume, Restart (menu index 1) and Quit (index 2). Quit opens a
 * confirm box whose cursor is 0 for cancel and 1 for confirm. It also checks that hiding the app
 * pauses the stage. The tests share one game and each opens its own stage through pausedStage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
  static GameController game;

  @BeforeClass
  public static void start() {
    game = Emulator.startAtMenu();
  }

  /**
   * Starts stage 1 and opens its pause menu with the left soft key.
   */
  static GameScreen pausedStage() {
    GameScreen s = (GameScreen) Emulator.open(GameScreen.class, () -> game.startStage(1));
    Emulator.key(-6); // left soft key: menu
    assertTrue(s.paused);
    return s;
  }

  @Test
  public void pauseHoldsTheRunAndResumeGoesOn() {
    GameScreen s = pausedStage();
    int x = Emulator.playerX(s);
    // Three ticks (480 ms) without any change in x show that the run is held.
    Emulator.ticks(3);
    assertEquals(x, Emulator.playerX(s));
    Emulator.key(-5); // Resume
    assertFalse(s.paused);
    // The player moves only on later ticks, so the test waits rather than checking at once.
    Emulator.waitFor("the run", () -> Emulator.playerX(s) > x);
  }

  @Test
  public void restartLoadsTheLevelAgain() {
    GameScreen s = pausedStage();
    Emulator.key(-2);
    assertEquals(1, s.menuIndex);
    Emulator.key(-5); // Restart
    // Restart builds a new GameScreen, so the test waits for a scene other than s.
    GameScreen again = (GameScreen) Emulator.sceneLoaded(GameScreen.class, s);
    assertNotSame(s, again);
    assertEquals(1, again.levelIndex);
  }

  @Test
  public void quitAsksAndCancelReturnsToTheMenu() {
    GameScreen s = pausedStage();
    Emulator.key(-2);
    Emulator.key(-2);
    // The third press stays on index 2: the cursor does not wrap.
    Emulator.key(-2); // the last entry is the end
    assertEquals(2, s.menuIndex);
    Emulator.key(-5); // Quit
    assertTrue(s.confirmOpen);
    Emulator.key(-3); // cancel
    // The confirm cursor is on cancel here, so select closes the box and leaves the stage paused.
    Emulator.key(-5);
    assertFalse(s.confirmOpen);
    assertTrue(s.paused);
    assertTrue(Emulator.scene() == s);
  }

  @Test
  public void quitConfirmedLeavesForTheStageSelect() {
    GameScreen s = pausedStage();
    Emulator.key(-2);
    Emulator.key(-2);
    Emulator.key(-5);
    // Moves the confirm cursor from 0 to 1, where select confirms the quit.
    Emulator.key(-4); // confirm
    assertEquals(1, s.confirmCursor);
    Emulator.key(-5);
    Emulator.sceneLoaded(ResultScreen.class, s);
  }

  @Test
  public void hidingTheAppPausesTheGame() throws Exception {
    GameScreen s = (GameScreen) Emulator.open(GameScreen.class, () -> game.startStage(1));
    MIDletBridge.getMIDletAccess().pauseApp();
    assertTrue(s.paused);
    MIDletBridge.getMIDletAccess().startApp();
    // Returning the app does not unpause the stage; it stays paused until the player resumes.
    Emulator.ticks(2);
    assertTrue(s.paused);
  }
}
