/*
 * Exercises ChessCanvas on MicroEmulator's headless device, with a fresh canvas per test from
 * Phone.canvas, covering key state, blocking dialogs, the offscreen buffer and its copy to the
 * display, sprites, frame throttling, text resources, maths helpers, the memory bar and sound.
 * Blocking calls such as showMessage, showAppCode and waitForKey run on a second thread while the
 * test presses keys, and timeouts stop a stuck dialog from hanging the run. Pixels come back
 * through Phone.pixels, which drops alpha, so the colour constants hold plain RGB.
 */
package lanrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

public class ChessCanvasTest {
  static final int RED = 0xff0000;

  static final int GREEN = 0x00ff00;

  static final int BLUE = 0x0000ff;

  static final int WHITE = 0xffffff;

  /**
   * setUp replaces it before each test, so key and drawing state never carry over between tests.
   */
  ChessCanvas canvas;

  @Before
  public void setUp() throws Exception {
    canvas = Phone.canvas();
  }

  @Test(timeout = 10000)
  public void keypadTracksKeysInCodeOrder() throws Exception {
    // With -5 and 50 both held, getFirstKeyDown reports 50 and consumeKey clears only that key;
    // with -5 alone left it reports 5.
    canvas.keyPressed(-5);
    canvas.keyPressed(50);
    assertTrue(canvas.isKeyDown(-5));
    assertEquals(50, canvas.getFirstKeyDown());
    assertTrue(canvas.consumeKey());
    assertFalse(canvas.isKeyDown(50));
    assertTrue(canvas.isKeyDown(-5));
    assertEquals(5, canvas.getFirstKeyDown());
    canvas.keyReleased(-5);
    canvas.keyPressed(49);
    canvas.keyReleased(49);
    assertFalse(canvas.isKeyDown(-5) || canvas.isKeyDown(49));
    // Once every key is released, consumeKey has nothing to take and returns false.
    assertFalse(canvas.consumeKey());
    // With key input disabled, a release no longer clears the key, so 51 stays down until
    // clearKey.
    canvas.keyInputEnabled = false;
    canvas.keyPressed(51);
    canvas.keyReleased(51);
    assertTrue(canvas.isKeyDown(51));
    canvas.clearKey(51);
    // waitForKey blocks, so the press of 52 comes from another thread 100 ms later, and the call
    // returns that code.
    new Thread() {
      public void run() {
        try {
          Thread.sleep(100);
        }
        catch (InterruptedException ex) {}
        canvas.keyPressed(52);
      }
    }.start();
    assertEquals(52, canvas.waitForKey(0));
  }

  @Test(timeout = 10000)
  public void messageWaitsForItsKeyAndClearsAll() throws Exception {
    Thread message = new Thread() {
      public void run() {
        canvas.showMessage("HELLO", 53);
      }
    };
    message.start();
    // A press of 49 must not end a message that waits for 53; the 300 ms join shows the thread is
    // still blocked.
    canvas.keyPressed(49);
    message.join(300);
    assertTrue(message.isAlive());
    canvas.keyPressed(53);
    message.join(5000);
    assertFalse(message.isAlive());
    // Ending the message clears every held key, not only the one it waited for.
    assertFalse(canvas.isKeyDown(49) || canvas.isKeyDown(53));
  }

  @Test(timeout = 10000)
  public void appCodeIsMadeOnceAndShownUntilStar() throws Exception {
    try {
      canvas.readAppCode();
      fail("no app code before initProtection");
    }
    catch (Exception expected) {
    }
    canvas.initProtection("318");
    String code = canvas.readAppCode();
    // A second initProtection with the same product ID keeps the code already made.
    canvas.initProtection("318");
    assertEquals(code, canvas.readAppCode());
    Thread dialog = new Thread() {
      public void run() {
        canvas.showAppCode();
      }
    };
    dialog.start();
    dialog.join(300);
    assertTrue(dialog.isAlive());
    // Phone.tap holds '*' until the dialog takes it, which ends showAppCode.
    Phone.tap(canvas, '*');
    dialog.join(5000);
    assertFalse(dialog.isAlive());
  }

  @Test
  public void drawingReachesTheBufferAndTheScreen() throws Exception {
    Image buffer = canvas.offscreenImage;
    // clearScreen leaves the buffer black, so 69,39 is the last red pixel of the 60 by 30 box and
    // 70,40 just past it reads 0.
    canvas.markFrameStart();
    canvas.clearScreen();
    canvas.offscreenGraphics.setColor(255, 0, 0);
    canvas.fillRect(10, 10, 60, 30);
    canvas.drawText(1, 12, 12, "HI", 1);
    int[] box = Phone.pixels(buffer, 10, 10, 60, 30);
    // Text may be smoothed, so near-white and near-black count too.
    assertTrue(Phone.count(box, WHITE, 0x60) > 0);
    assertTrue(Phone.count(box, 0, 0x60) > 0);
    assertEquals(RED, Phone.pixels(buffer, 69, 39, 1, 1)[0]);
    assertEquals(0, Phone.pixels(buffer, 70, 40, 1, 1)[0]);
    int width = canvas.screenWidth;
    int height = canvas.screenHeight;
    // In the full version flushScreen adds no white to the bottom-left 40 by 15 strip, and the
    // device display then matches the buffer pixel for pixel.
    canvas.flushScreen();
    assertEquals(0, Phone.count(Phone.pixels(buffer, 0, height - 15, 40, 15), WHITE, 0x60));
    Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
    assertArrayEquals(Phone.pixels(buffer, 0, 0, width, height), Phone.pixels(screen, 0, 0, width, height));
    // Without the full version, flushScreen puts white into that strip.
    canvas.fullVersion = false;
    canvas.flushScreen();
    assertTrue(Phone.count(Phone.pixels(buffer, 0, height - 15, 40, 15), WHITE, 0x60) > 0);
    int[] before = Phone.pixels(buffer, 0, 0, width, height);
    // With canDraw false, clearing, filling and text all leave the buffer untouched.
    canvas.canDraw = false;
    canvas.clearScreen();
    canvas.fillRect(0, 0, width, height);
    canvas.drawText(0, 50, 50, "HI", 0);
    assertArrayEquals(before, Phone.pixels(buffer, 0, 0, width, height));
  }

  @Test
  public void spritesLoadByFallbackAndDrawByAnchor() {
    canvas.loadSprite(3, "/SPRITE");
    assertEquals(6, canvas.getSpriteWidth(3));
    assertEquals(4, canvas.getSpriteHeight(3));
    // Slot 4 was never loaded, so it reports zero size.
    assertEquals(0, canvas.getSpriteWidth(4));
    assertEquals(0, canvas.getSpriteHeight(4));
    canvas.markFrameStart();
    canvas.clearScreen();
    // drawSprite places the 6 by 4 sprite by its top-left corner, drawSpriteCentred by its middle:
    // 100,60 gives a corner at 100 - 3, 60 - 2 = 97,58.
    canvas.drawSprite(3, 20, 30);
    canvas.drawSpriteCentred(3, 100, 60);
    assertSpriteAt(20, 30);
    assertSpriteAt(97, 58);
  }

  /**
   * The box holds all 24 blue pixels and the one-pixel border around it adds none, so the sprite
   * sits exactly there.
   */
  void assertSpriteAt(int x, int y) {
    assertEquals(24, Phone.count(Phone.pixels(canvas.offscreenImage, x, y, 6, 4), BLUE, 0));
    assertEquals(24, Phone.count(Phone.pixels(canvas.offscreenImage, x - 1, y - 1, 8, 6), BLUE, 0));
  }

  @Test
  public void throttleSkipsLateFramesAndWritesOffTheDebt() throws Exception {
    canvas.markFrameStart();
    Thread.sleep(300);
    // 100 ms over a 200 ms frame: still short of twice the delay.
    canvas.throttle(200);
    assertFalse(canvas.canDraw);
    // At least 600 ms more have passed, over twice the 200 ms delay, so drawing resumes and
    // frameDebt drops to 0.
    Thread.sleep(600);
    canvas.throttle(200);
    assertTrue(canvas.canDraw);
    assertEquals(0L, canvas.frameDebt);
  }

  @Test
  public void textResourcesWrapIntoSlotsAndSplitIntoFields() {
    String[] lines = new String[20];
    // Called with -1, -1, wrapText returns "" and only fills slots from 0, wrapping to 60 pixels,
    // with lineCount set to the slots filled.
    assertEquals("", canvas.wrapText("/TEXT.TXT", -1, -1, lines, 0, 60));
    int slots = canvas.lineCount;
    assertTrue(slots > 3);
    // The first and last lines keep their separators as they stand; the lines between are the one
    // long line split so that each fits 60 pixels when trimmed and joining them gives it back.
    assertEquals("a,b#c", lines[0]);
    assertEquals("x,y,z", lines[slots - 1]);
    StringBuffer joined = new StringBuffer();
    for (int i = 1; i < slots - 1; i++) {
      assertTrue(canvas.stringWidth(lines[i].trim()) <= 60);
      joined.append(lines[i]);
    }
    assertEquals("ONE TWO THREE FOUR FIVE SIX SEVEN EIGHT NINE TEN", joined.toString());
    // Line slots - 1 with field 2 returns "y" from "x,y,z", and lineCount stops at that line; the
    // lower-case name gives the same text.
    assertEquals("y", canvas.wrapText("/text.txt", slots - 1, 2, lines, 0, 60));
    assertEquals(slots - 1, canvas.lineCount);
    assertEquals("ef", canvas.wrapText("/lf.txt", 2, -1, lines, 0, 60));
    assertEquals("a,b", lines[0]);
    assertEquals("cd", lines[1]);
    assertTrue(canvas.openResource("/text.txt"));
    // The wrapper returns at most 5 bytes per read, so readLine must build each line from several
    // partial reads.
    canvas.stream = new FilterInputStream(canvas.stream) {
      public int read(byte[] buffer, int offset, int length) throws IOException {
        return super.read(buffer, offset, Math.min(length, 5));
      }
    };
    assertEquals("a,b#c", canvas.readLine());
    assertEquals("ONE TWO THREE FOUR FIVE SIX SEVEN EIGHT NINE TEN", canvas.readLine());
    canvas.closeResource();
    // A missing resource returns "" and leaves lineCount at the starting slot 5.
    assertEquals("", canvas.wrapText("/missing.txt", 0, -1, lines, 5, 60));
    assertEquals(5, canvas.lineCount);
    // Field 1 is the text before the comma, 2 the text after it up to '#', 0 the text after '#',
    // and -1 the whole line.
    assertEquals("a", canvas.splitField("a,b#c", 1));
    assertEquals("b", canvas.splitField("a,b#c", 2));
    assertEquals("c", canvas.splitField("a,b#c", 0));
    assertEquals("a,b#c", canvas.splitField("a,b#c", -1));
    // parseNumber skips letters around a signed number, but "1-2" throws NumberFormatException.
    assertEquals(-12, canvas.parseNumber("x-12y"));
    try {
      canvas.parseNumber("1-2");
      fail("1-2 is no number");
    }
    catch (NumberFormatException expected) {
    }
  }

  @Test
  public void mathsHelpersFollowTheirComments() {
    // isqrt rounds down (10 gives 3) and gives 0 for negatives; mod(-7, 360) wraps to 353.
    assertEquals(3, ChessCanvas.isqrt(10));
    assertEquals(1, ChessCanvas.isqrt(2));
    assertEquals(0, ChessCanvas.isqrt(-4));
    assertEquals(353, canvas.mod(-7, 360));
    assertEquals(-1, canvas.sign(-3));
    assertEquals(0, canvas.sign(0));
    assertEquals(1, canvas.sign(3));
    assertEquals(-1, canvas.signum(-3L));
    assertEquals(0, canvas.signum(0L));
    assertEquals(1, canvas.signum(3L));
    for (int i = 0; i < 1000; i++) {
      long value = canvas.randomRange(5);
      assertTrue(value >= 0 && value <= 5);
    }
    // x 0 projects one pixel left of the screen centre; these y and z give row -346, above the
    // screen.
    int[] point = canvas.project3D(0, 13500, -24000, 0);
    assertEquals(canvas.screenWidth / 2 - 1, point[0]);
    assertEquals(-346, point[1]);
  }

  @Test
  public void findTransitionReadsTheCosineAndSineTables() {
    // The results fit a cosine scaled by 1000, the sign picking the half: 0 gives 90 or 270, 500
    // gives 60 or 300, and 2000, out of range, gives -1.
    assertEquals(90, canvas.findTransition(0, 1));
    assertEquals(270, canvas.findTransition(0, -1));
    assertEquals(60, canvas.findTransition(500, 1));
    assertEquals(300, canvas.findTransition(500, -1));
    assertEquals(-1, canvas.findTransition(2000, 1));
  }

  @Test
  public void memoryBarShowsTheUsedShareInRed() {
    // Enough that screenWidth * used passes 2^31 in int arithmetic.
    byte[] held = new byte[64 * 1024 * 1024];
    // The bottom row is red for the used share of total memory, then green; the scan starts at
    // pixel 1 and allows 3 pixels of drift, since memory use changes between drawing and reading.
    canvas.drawMemoryBar();
    Runtime runtime = Runtime.getRuntime();
    long used = runtime.totalMemory() - runtime.freeMemory();
    // used is a long, so screenWidth * used is computed in long arithmetic here.
    int expected = (int) (canvas.screenWidth * used / runtime.totalMemory());
    int[] row = Phone.pixels(canvas.offscreenImage, 0, canvas.screenHeight - 1, canvas.screenWidth, 1);
    int red = 1;
    while (red < row.length && row[red] == RED) {
      red++;
    }
    assertTrue(held.length + " held, red to " + red + ", expected " + expected, Math.abs(red - expected) <= 3);
    assertEquals(GREEN, row[red]);
  }

  @Test
  public void musicPlaysAndStops() {
    canvas.loadSound(0, "/tune.mid");
    canvas.playSound(0);
    assertTrue(canvas.isSoundPlaying(0));
    canvas.stopSound(0);
    assertFalse(canvas.isSoundPlaying(0));
    // A missing resource leaves the player slot null, and playSound on that slot must still return
    // without throwing.
    ChessCanvas silent = new ChessCanvas();
    silent.loadSound(0, "/missing.mid");
    assertNull(silent.players[0]);
    silent.playSound(0);
  }
}
