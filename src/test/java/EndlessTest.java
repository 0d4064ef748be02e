/*
 * Checks that endless mode (level 6) keeps running with no ending shown once the summed step
 * passes 89480, then ends in a loss when nobody steers. It unlocks endless by saving all five
 * stage-5 bonuses and enters it from the menu. It then hides the app so the controller stops
 * ticking, and drives GameScreen.update directly at 150 ms a call, steering with Emulator.move.
 * After the catch it resumes the app, which must bring up ResultScreen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class EndlessTest {
  @Test
  public void endlessStreamsPastStageFiveAndEndsWhenCaught() throws Exception {
    GameController game = Emulator.startAtMenu();
    // With all five stage-5 bonuses saved, the menu starts on entry 0, so the select below opens
    // endless.
    game.saveCollected(5, new boolean[] {true, true, true, true, true});
    Scene menu = Emulator.open(ScreenCanvasMenu.class, game::back);
    Emulator.key(-5); // entry 0: endless
    GameScreen s = (GameScreen) Emulator.sceneLoaded(GameScreen.class, menu);
    assertEquals(6, s.levelIndex);
    // Hidden, the app stops ticking; the test then runs the stage's updates itself, 150 ms each.
    MIDletBridge.getMIDletAccess().pauseApp();
    s.paused = false;
    // Evaluates to 86480. The loop runs until the summed step reaches 89480.
    int stageFive = (150 / 5 + 150) * 20 * 24 + 240 / 3;
    int run = 0;
    int[] done = {-1, -1};
    while (run < stageFive + 3000) {
      int key = Emulator.move(s, done);
      if (key != 0) {
        game.keyPressed(key, 0);
        game.keyReleased(key, 0);
      }
      s.update(150);
      // Adds the distance moved this update, not the time passed, so the bound holds however speed
      // changes.
      run += s.step;
      assertFalse("caught after " + run, s.endingShown);
    }
    assertEquals(25, s.collectibles.size());
    assertFalse(s.reachedEnd);
    // left alone, the player runs into the next obstacle and is caught
    for (int i = 0; i < 200 && !s.endingShown; i++) {
      s.update(150);
    }
    assertTrue(s.endingShown && !s.endingWon);
    for (int i = 0; i < 30; i++) {
      s.update(150);
    }
    // Only the resumed controller switches scenes, so the result screen appears after this call.
    MIDletBridge.getMIDletAccess().startApp();
    Emulator.sceneLoaded(ResultScreen.class, s);
  }
}
