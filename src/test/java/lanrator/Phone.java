package lanrator;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots MicroEmulator's headless device once for a test JVM (memory RMS is its default), gives
 * canvases on it, and presses keys as a person would.
 */
final class Phone {
  static MIDlet launcher = null;

  /** A new canvas, made the current screen of the device, after initScreen(). */
  static synchronized ChessCanvas canvas() throws InterruptedException {
    if (launcher == null) {
      Headless.main(new String[] {"--appclassloader", "system"});
      launcher = MIDletBridge.getCurrentMIDlet();
    }
    ChessCanvas canvas = new ChessCanvas();
    Display.getDisplay(launcher).setCurrent(canvas);
    for (int i = 0; i < 500 && !canvas.isShown(); i++) {
      Thread.sleep(10);
    }
    canvas.initScreen();
    return canvas;
  }

  /**
   * Presses a key and releases it once taken; '*', which dialogs wait out, is held 1 s. The pause
   * after the release lets a dialog clear '*' before the next key comes.
   */
  static void tap(ChessCanvas canvas, int key) throws InterruptedException {
    canvas.keyPressed(key);
    for (int i = 0; i < 100 && canvas.isKeyDown(key); i++) {
      Thread.sleep(10);
    }
    canvas.keyReleased(key);
    Thread.sleep(100);
  }

  /** The RGB values of an area, without alpha. */
  static int[] pixels(Image image, int x, int y, int width, int height) {
    int[] rgb = new int[width * height];
    image.getRGB(rgb, 0, width, x, y, width, height);
    for (int i = 0; i < rgb.length; i++) {
      rgb[i] &= 0xffffff;
    }
    return rgb;
  }

  /** How many pixels are within tolerance of colour in each of red, green and blue. */
  static int count(int[] rgb, int colour, int tolerance) {
    int found = 0;
    for (int i = 0; i < rgb.length; i++) {
      int shift = 0;
      while (shift < 24 && Math.abs((rgb[i] >> shift & 0xff) - (colour >> shift & 0xff)) <= tolerance) {
        shift += 8;
      }
      if (shift == 24) {
        found++;
      }
    }
    return found;
  }
}
