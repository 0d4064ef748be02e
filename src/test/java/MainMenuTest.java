import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {
  @Test
  public void menuMovesSkipsLockedEntryAndQuits() {
    Emulator.start();
    Scene menu = Emulator.sceneLoaded(ScreenCanvasMenu.class);
    assertEquals(1, Emulator.get(menu, "selected"));
    Emulator.key(2); // Home, game action left: entry 0 is locked, the cursor stays
    assertEquals(1, Emulator.get(menu, "selected"));
    for (int i = 2; i <= 5; i++) {
      Emulator.key(-4); // right
      assertEquals(i, Emulator.get(menu, "selected"));
    }
    Emulator.key(5); // End, game action right: the last entry is the end
    assertEquals(5, Emulator.get(menu, "selected"));
    Object app = MIDletBridge.getCurrentMIDlet();
    Emulator.key(-5); // select: Exit
    Emulator.waitFor("the app to close", () -> MIDletBridge.getCurrentMIDlet() != app);
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameApp);
  }
}
