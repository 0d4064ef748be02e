/*
 * The MIDlet: creates the game canvas, makes it current and hands the MIDlet lifecycle to the
 * canvas states (0 start, 2 resume, 1 hide, 3 destroy; the canvas itself reports 5 show).
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameApp extends MIDlet {
  private GameMidlet canvas;

  protected void startApp() {
    if (canvas == null) {
      canvas = new GameMidlet(this);
      canvas.changeState(0);
    } else {
      canvas.changeState(2);
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp() {
    canvas.changeState(1);
  }

  protected void destroyApp(boolean unconditional) {
    canvas.changeState(3);
  }
}
