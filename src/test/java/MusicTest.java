/*
 * Checks the music player's life cycle. It is prefetched at the menu, started with a stage and no
 * longer started while the app is hidden. Quitting the game closes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MusicTest {
  @Test
  public void stageStartsTheTrackHidingStopsItQuittingClosesIt() throws Exception {
    GameController game = Emulator.startAtMenu();
    // Reads the first pooled player by reflection, since the pool keeps its players private.
    Player player = ((Player[]) Emulator.get(game.canvas.playerPool, "players"))[0];
    assertEquals(Player.PREFETCHED, player.getState());
    Emulator.open(GameScreen.class, () -> game.startStage(1));
    assertEquals(Player.STARTED, player.getState());
    MIDletBridge.getMIDletAccess().pauseApp();
    assertNotEquals(Player.STARTED, player.getState());
    MIDletBridge.getMIDletAccess().startApp();
    game.quit();
    Emulator.waitFor("the player to close", () -> player.getState() == Player.CLOSED);
  }
}
