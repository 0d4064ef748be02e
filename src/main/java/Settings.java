/*
 * Settings read from the MIDlet's application properties (JAD or manifest), with defaults when a
 * property is absent or malformed: Game-Language 0 to 4 (default 0), Game-Sound on/off (default
 * on), Game-Debug on/off (default off).
 */
import javax.microedition.midlet.MIDlet;

public class Settings {
  private int language;
  private boolean languageSet;
  private boolean soundOn;
  private boolean debug;

  public Settings(MIDlet midlet) {
    String value = midlet.getAppProperty("Game-Language");
    try {
      language = Integer.parseInt(value.trim());
      languageSet = language >= 0 && language <= 4;
    } catch (RuntimeException e) {
      languageSet = false;
    }
    if (!languageSet) {
      language = 0;
    }
    soundOn = !"off".equals(midlet.getAppProperty("Game-Sound"));
    debug = "on".equals(midlet.getAppProperty("Game-Debug"));
  }

  public int getLanguage() {
    return language;
  }

  /** Whether a valid language was given rather than the default taken. */
  public boolean isLanguageSet() {
    return languageSet;
  }

  public boolean isSoundOn() {
    return soundOn;
  }

  public boolean isDebug() {
    return debug;
  }
}
