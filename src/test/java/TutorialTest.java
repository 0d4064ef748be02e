/*
 * Plays the tutorial of a new game with raw key codes and checks that the step counter moves on.
 * Three presses of each of three moves advance it, pausing unlocks stage 1, and quitting through
 * the pause menu returns to the result screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {
  /**
   * Before each press it waits until the player is idle on the ground, with state 0, y 220 and no
   * boost, and afterwards until the move has begun, so each press is counted exactly once.
   */
  static void repeat(GameScreen s, int keyCode, int times, Emulator.Condition done) {
    for (int i = 0; i < times; i++) {
      Emulator.waitFor("the player running", () -> s.player.getState() == 0 && s.player.getY() == 220 && !s.boosting);
      Emulator.tap(keyCode);
      Emulator.waitFor("the move", () -> s.player.getState() != 0 || s.boosting);
    }
    Emulator.waitFor("the next step", done);
  }

  @Test
  public void stepsLeadToStageOneOpening() {
    GameController game = Emulator.startAtMenu();
    game.startNewGame();
    GameScreen s = (GameScreen) Emulator.sceneLoaded(GameScreen.class);
    assertEquals(0, s.levelIndex);
    assertTrue(s.introActive);
    Emulator.key(-5); // the first key only dismisses the opening hint
    assertEquals(1, s.tutorialStep);
    Emulator.waitFor("the intro to end", () -> !s.introActive);
    repeat(s, -1, 3, () -> s.tutorialStep == 2);
    repeat(s, -2, 3, () -> s.tutorialStep == 3);
    // Each of the three -2 presses adds a boost.
    assertEquals(3, s.boosts);
    repeat(s, -4, 3, () -> s.tutorialStep == 4);
    assertTrue(game.isStageLocked(1));
    Emulator.key(-6); // pause
    assertEquals(5, s.tutorialStep);
    assertFalse(game.isStageLocked(1));
    Emulator.key(-5); // resume
    Emulator.key(-1); // any key
    assertEquals(6, s.tutorialStep);
    // Pause, two steps down to the quit entry, then select.
    Emulator.key(-6);
    Emulator.key(-2);
    Emulator.key(-2);
    Emulator.key(-5); // quit
    // Key -4 moves to the confirm choice, and -5 accepts it.
    Emulator.key(-4);
    Emulator.key(-5); // confirm: leave the tutorial
    Emulator.sceneLoaded(ResultScreen.class, s);
  }
}
