/*
 * Runs the whole MIDlet on the headless device, answers its registration dialogs with keys that
 * leave it unregistered, and checks that it quits in the demo with a well-formed app code. That
 * code is 7 digits starting with the product ID, the last being the sum of the first six modulo
 * 10: first digits "417000" sum to 12, giving check digit 2.
 */
package lanrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class ChessMIDletTest {
  @Test(timeout = 60000)
  public void wrongRegistrationCodeLeavesTheDemo() throws Exception {
    Headless.main(new String[] {"--appclassloader", "system", "lanrator.ChessMIDlet"});
    ChessMIDlet midlet = (ChessMIDlet) MIDletBridge.getCurrentMIDlet();
    // Waits for the first dialog, "YOUR APP.CODE IS", to fill the buffer with its colour.
    while (midlet.canvas == null || midlet.canvas.offscreenImage == null
        || Phone.pixels(midlet.canvas.offscreenImage, 88, 110, 1, 1)[0] != 0xffcc33) {
      Thread.sleep(10);
    }
    ChessCanvas canvas = midlet.canvas;
    // Phone.tap waits for each key to be taken, so the dialogs get these keys one at a time in
    // order.
    int[] keys = {'*', '1', '2', '3', '*', '4', '5', '6', '*', '*', '7'};
    for (int i = 0; i < keys.length; i++) {
      Phone.tap(canvas, keys[i]);
    }
    // The MIDlet stops being current once run reaches notifyDestroyed after its last message.
    while (MIDletBridge.getCurrentMIDlet() == midlet) {
      Thread.sleep(10);
    }
    assertFalse(canvas.isRegistered());
    assertFalse(canvas.fullVersion);
    String code = canvas.readAppCode();
    assertEquals(7, code.length());
    assertTrue(code.startsWith(ChessMIDlet.PRODUCT_ID));
    int sum = 0;
    for (int i = 0; i < 6; i++) {
      sum += code.charAt(i) - '0';
    }
    assertEquals(sum % 10, code.charAt(6) - '0');
  }
}
