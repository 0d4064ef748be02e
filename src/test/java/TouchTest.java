/*
 * Drives the menu and stage select through simulated pointer input. One controller is started at
 * the menu once for the whole class and shared by both tests. Each test opens a scene, taps screen
 * points and reads scene fields by name to check the effect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TouchTest {
  static GameController game;

  @BeforeClass
  public static void start() {
    game = Emulator.startAtMenu();
  }

  /**
   * A tap is a press and a release at the same point, followed by three ticks so the scene handles
   * it before the caller asserts.
   */
  static void touch(int x, int y) {
    Emulator.display().pointerPressed(x, y);
    Emulator.display().pointerReleased(x, y);
    Emulator.ticks(3);
  }

  @Test
  public void menuArrowsAndLabelWorkByTap() {
    Scene menu = Emulator.open(ScreenCanvasMenu.class, game::back);
    assertTrue(game.device.isTouchScreen());
    assertEquals(0, Emulator.get(game.canvas.overlay, "y")); // the overlay is brought in
    touch(220, 235); // next
    // One tap on next gives 2, so the menu opens on entry 1.
    assertEquals(2, Emulator.get(menu, "selected"));
    touch(25, 235); // previous
    touch(25, 235); // entry 0 is locked
    assertEquals(1, Emulator.get(menu, "selected"));
    touch(120, 235); // the label: Continue
    Emulator.sceneLoaded(ResultScreen.class, menu);
  }

  @Test
  public void stageSelectEntriesBackAndStartWorkByTap() {
    game.startNewGame();
    game.setTutorialState(1);
    Scene select = Emulator.open(ResultScreen.class, game::continueGame);
    // Rows are 26 pixels apart and rise from y 192 for entry 0: 166 is entry 1 and 140 is entry 2,
    // so this tap leaves the cursor at 0.
    touch(60, 192 - 26 * 2); // stage 2 is locked
    assertEquals(0, Emulator.get(select, "cursorIndex"));
    // A drag from entry 0's row to entry 1's row must also move the cursor. It gets four ticks
    // rather than the three that touch uses.
    Emulator.display().pointerPressed(60, 192);
    Emulator.display().pointerDragged(60, 192 - 26);
    Emulator.display().pointerReleased(60, 192 - 26);
    Emulator.ticks(4);
    assertEquals(1, Emulator.get(select, "cursorIndex"));
    touch(40, 245); // Back
    Emulator.sceneLoaded(ScreenCanvasMenu.class, select);
    // The stage select is reopened after Back, and row 1 is chosen before Start, so the game
    // should load level 1.
    select = Emulator.open(ResultScreen.class, game::continueGame);
    touch(60, 192 - 26);
    touch(200, 245); // Start
    Emulator.waitFor("stage 1", () -> Emulator.scene() instanceof GameScreen);
    assertEquals(1, Emulator.get(Emulator.scene(), "levelIndex"));
  }
}
