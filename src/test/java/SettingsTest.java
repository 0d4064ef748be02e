/*
 * Writes a JAD with Game-Language 2 and Game-Sound off, starts the emulator with it and checks the
 * results. The menu gets language index 2, music is off, and a stage leaves the player prefetched.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.media.Player;

import org.junit.Test;

public class SettingsTest {
  @Test
  public void applicationPropertiesSetLanguageAndSound() throws Exception {
    File jad = File.createTempFile("game", ".jad");
    // The three MIDlet-* headers describe the app, and the two Game-* lines are what Settings
    // reads.
    Files.write(jad.toPath(), ("MIDlet-1: Game, , GameApp\nMIDlet-Name: Game\nMIDlet-Vendor: Game\n"
        + "MIDlet-Version: 1.0\nGame-Language: 2\nGame-Sound: off\n").getBytes("UTF-8"));
    // The options go before the host arguments that Emulator.start adds.
    GameController game = Emulator.start("--propertiesjad", jad.getPath()).game;
    Scene menu = Emulator.sceneLoaded(ScreenCanvasMenu.class);
    assertEquals(2, Emulator.get(menu, "langIndex"));
    assertFalse(game.musicOn);
    Player player = ((Player[]) Emulator.get(game.canvas.playerPool, "players"))[0];
    Emulator.open(GameScreen.class, () -> game.startStage(1));
    Emulator.ticks(2);
    // With sound off, the stage never starts the track.
    assertEquals(Player.PREFETCHED, player.getState());
  }
}
