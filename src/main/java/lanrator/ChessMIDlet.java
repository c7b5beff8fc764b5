package lanrator;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone host starts: it makes the game canvas current and runs the registration
 * check on a thread of its own, since the canvas's dialogs spin until a key comes.
 */
public class ChessMIDlet extends MIDlet implements Runnable {
  static final String PRODUCT_ID = "417";

  ChessCanvas canvas = null;

  protected void startApp() {
    if (canvas != null) {
      return;
    }
    canvas = new ChessCanvas();
    Display.getDisplay(this).setCurrent(canvas);
    new Thread(this).start();
  }

  public void run() {
    canvas.initScreen();
    canvas.initProtection(PRODUCT_ID);
    canvas.registered = canvas.isRegistered();
    canvas.fullVersion = canvas.registered;
    if (!canvas.registered) {
      canvas.runRegistration();
      canvas.registered = canvas.isRegistered();
      canvas.fullVersion = canvas.registered;
    }
    canvas.showMessage("PRESS ANY KEY", 0);
    notifyDestroyed();
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }
}
