/*
 * Checks that Help (MenuScene) and About (TitleScene) open from the main menu. Each test checks
 * that its cursor stops at 0 going up and at its last index going down, then returns to the menu
 * on select. Both tests share one started game.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class HelpAboutTest {
  static GameController game;

  @BeforeClass
  public static void start() {
    game = Emulator.startAtMenu();
  }

  /** Opens the main menu entry, moves within the screen's bounds and confirms back to the menu. */
  static void openAndReturn(int entry, Class<?> type, String selection, int last) {
    // Returning through back gives a fresh menu, so each test works from the same menu state.
    Scene menu = Emulator.open(ScreenCanvasMenu.class, game::back);
    // The menu starts on entry 1, so entry minus one presses of right reach it.
    for (int i = 1; i < entry; i++) {
      Emulator.key(-4);
    }
    Emulator.key(-5);
    Scene screen = Emulator.sceneLoaded(type, menu);
    Emulator.key(-1);
    assertEquals(0, Emulator.get(screen, selection));
    // One press more than needed, so the check shows the cursor stays on the last entry.
    for (int i = 0; i <= last; i++) {
      Emulator.key(-2);
    }
    assertEquals(last, Emulator.get(screen, selection));
    Emulator.key(-5);
    Emulator.sceneLoaded(ScreenCanvasMenu.class, screen);
  }

  @Test
  public void helpOpensAndReturns() {
    openAndReturn(3, MenuScene.class, "selection2", 1);
  }

  @Test
  public void aboutOpensAndReturns() {
    openAndReturn(4, TitleScene.class, "selection", 2);
  }
}
