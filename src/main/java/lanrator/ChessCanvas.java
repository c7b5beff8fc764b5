/*
 * Drives a full-screen MIDP canvas for a game. Drawing goes into an off-screen image, and it
 * reaches the display only through flushScreen, which repaints and lets paint copy the image at
 * offsetX, offsetY. Key events set flags in two arrays that the busy-wait helpers and dialogs poll
 * and clear. The canDraw flag, set by markFrameStart and managed by throttle, gates the drawing
 * helpers, so a frame that falls behind is skipped. Text resources are read byte by byte into
 * wrapped lines, a record-store scheme keeps an app code and a registration marker, and one MIDI
 * player slot plays sound; initScreen must run before any drawing or font call because it creates
 * offscreenGraphics.
 */
package lanrator;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Keeps all state in instance fields, many of them public, so game code reads screen size, camera
 * values and flags directly.
 */
class ChessCanvas extends Canvas {
  static final int MAX_KEYS = 100;

  /**
   * When false, keyReleased leaves flags set while keyPressed still sets them, so held keys stay
   * latched until cleared or consumed.
   */
  public boolean keyInputEnabled = true;

  /**
   * Makes the next paint clear the whole canvas to black once before it copies the off-screen
   * image; showMessage turns it off.
   */
  public boolean clearPending = true;

  Font font = null;

  int lineCount;

  byte[] readBuffer = null;

  /**
   * Length of readBuffer, and also a term in readByte's index arithmetic.
   */
  int bufferSize = 1024;

  InputStream stream;

  /**
   * Set by readLine when readByte reports -1 or 0; wrapText loops until it becomes true.
   */
  boolean endOfFile = false;

  int markedFlag = 0;

  int lineIndex = 0;

  /**
   * One-based count of bytes handed out by readByte since openResource; readLine steps it back by
   * one to unread a byte.
   */
  int bytePos = 0;

  /**
   * Byte count from the counting pass in openResource; zero makes openResource fail.
   */
  int resourceSize = 0;

  /**
   * Total bytes read from the stream so far, so a refill is due once bytePos passes it.
   */
  int bufferFill = 0;

  /**
   * Set on each refill to the bytes held before it plus bufferSize, so readByte can map bytePos
   * into readBuffer.
   */
  int bufferOffset = 0;

  /**
   * When false, flushScreen stamps a demo label at the bottom-left of every frame it shows.
   */
  public boolean fullVersion = true;

  public boolean musicOn = true;

  /**
   * Milliseconds the loop is ahead (positive) or behind (negative) of the frame time that throttle
   * aims at.
   */
  public long frameDebt;

  /**
   * Time at which the current frame began, read by throttle.
   */
  public long frameStart;

  /**
   * Gates the drawing helpers and flushScreen; throttle clears it to skip frames, and paint then
   * keeps showing the last frame.
   */
  public boolean canDraw;

  /**
   * Suppresses all drawText output while true.
   */
  public boolean textHidden = false;

  /**
   * Three-character id appended to the record-store names PR and PAC.
   */
  public String appId = "000";

  boolean registered = false;

  boolean initialized = false;

  Random random = new Random();

  public Random seedRandom = new Random();

  /**
   * project3D overwrites this and the other camera, scale and view fields on each call, so values
   * set elsewhere do not last.
   */
  public int cameraX;

  public int cameraY;

  public int cameraZ;

  public int scaleX;

  public int scaleY;

  public int depthFactor;

  public int viewDistance;

  public int viewWidth;

  public int viewHeight;

  /**
   * Shared result of project3D, reused by every call, so callers must copy the pair before
   * projecting again.
   */
  public int[] screenPos = new int[2];

  int[][] gridCells;

  int moveCount;

  int selectedIndex;

  int lastIndex;

  /**
   * Cosine of each whole degree from 0 to 360, scaled by 1000 and filled by the constructor;
   * sineTable below holds sines in the same form.
   */
  int[] cosineTable = new int[361];

  int[] sineTable = new int[361];

  String pendingText = "";

  boolean running = true;

  InputStream resourceStream;

  DataInputStream dataStream;

  Class ownClass = getClass();

  int counter = 0;

  char ch;

  public boolean waiting = false;

  /**
   * Target of every drawing helper; it is null until initScreen runs.
   */
  public Graphics offscreenGraphics;

  public Image offscreenImage;

  /**
   * Position at which paint draws the off-screen image, which centres it when the canvas is larger
   * than the screen.
   */
  public int offsetX;

  public int offsetY;

  public int screenWidth;

  public int screenHeight;

  public int maxWidth;

  public int maxHeight;

  public int clipX;

  public int clipWidth;

  public int clipY;

  public int clipHeight;

  public int spareInt;

  public int flags;

  /**
   * Non-negative key codes index keyDown; negative codes index actionKeyDown by their magnitude.
   * Codes outside -99 to 99 throw ArrayIndexOutOfBoundsException. Volatile, since the wait loops
   * spin on them while the key-event thread writes them.
   */
  private volatile boolean[] keyDown = new boolean[MAX_KEYS];

  private volatile boolean[] actionKeyDown = new boolean[MAX_KEYS];

  public int mode = 0;

  /**
   * Image slots filled by loadSprite; indexes run from 0 to 99.
   */
  public Image[] sprites = new Image[100];

  int currentSound = 0;

  static Class classRef = null;

  /**
   * Has one slot only, so the sound methods accept only index 0.
   */
  Player[] players = new Player[1];

  VolumeControl[] volumeControls =
      new VolumeControl[1];

  public ChessCanvas() {
    // Cosine and sine of each degree, times 1000 and rounded, for findTransition.
    for (int degree = 0; degree <= 360; degree++) {
      // Adding 0.5 before floor rounds to the nearest integer, e.g. sin 30° is 0.5, which gives
      // 500.
      cosineTable[degree] = (int) Math.floor(Math.cos(Math.toRadians(degree)) * 1000 + 0.5);
      sineTable[degree] = (int) Math.floor(Math.sin(Math.toRadians(degree)) * 1000 + 0.5);
    }
  }

  public void initScreen() {
    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();
    maxWidth = getWidth();
    maxHeight = getHeight();
    // maxWidth and maxHeight equal the screen size here, so both offsets come to 0 and paint draws
    // at the top-left corner.
    offsetX = (maxWidth - screenWidth) >> 1;
    offsetY = (maxHeight - screenHeight) >> 1;
    clipX = 0;
    clipWidth = screenWidth;
    clipY = 0;
    clipHeight = screenHeight;
    System.out.println(new StringBuffer().append("MaxS:").append(maxWidth).append(",").append(maxHeight).toString());
    System.out.println(new StringBuffer().append("Corners:").append(offsetX).append(",").append(offsetY).toString());
    System.out.println(new StringBuffer().append(clipX).append(",").append(clipY).append(",").append(clipWidth).append(",").append(clipHeight).toString());
    // The off-screen image matches the canvas size, and the drawing helpers target it rather than
    // the screen.
    offscreenImage = Image.createImage(screenWidth,
                                       screenHeight);
    offscreenGraphics = offscreenImage.getGraphics();
    offscreenGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    // Also stores the font, so stringWidth and getFontHeight measure with the same font that
    // draws.
    setFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    random.setSeed(System.currentTimeMillis());
  }

  /**
   * Needs offscreenGraphics, so it works only after initScreen.
   */
  void setFont(int face, int style, int size) {
    font = Font.getFont(face, style, size);
    offscreenGraphics.setFont(font);
  }

  /**
   * Clears to black and draws the text centred in white, since drawText sets its own colour. It
   * then shows the frame and blocks until waitKey is down (0 means any key), and clears every flag
   * so that press does not leak into later polling.
   */
  void showMessage(String text, int waitKey) {
    markFrameStart();
    canDraw = true;
    clearPending = false;
    offscreenGraphics.setColor(0, 0, 0);
    offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
    offscreenGraphics.setColor(0, 0, 0);
    drawText(0, screenWidth >> 1, screenHeight >> 1, text, 0);
    System.out.println(text);
    flushScreen();
    waitForKey(waitKey);
    clearAllKeys();
  }

  /**
   * An align of 1 anchors left, 0 centres and -1 anchors right; any other value leaves anchor 0,
   * which MIDP treats as TOP|LEFT. A shadow of 1 first draws a black copy one pixel down and to
   * the right.
   */
  public void drawText(int shadow, int x, int y, String text, int align) {
    if (!canDraw) {
      return;
    }
    int anchor = 0;
    if (!textHidden) {
      if (align == 1) {
        anchor = (Graphics.TOP | Graphics.LEFT);
      }
      if (align == 0) {
        anchor = (Graphics.TOP | Graphics.HCENTER);
      }
      if (align == -1) {
        anchor = (Graphics.TOP | Graphics.RIGHT);
      }
      if (shadow == 1) {
        offscreenGraphics.setColor(0);
        offscreenGraphics.drawString(text, x + 1, y + 1,
                                     anchor);
      }
      offscreenGraphics.setColor(255, 255, 255);
      offscreenGraphics.drawString(text, x, y,
                                   anchor);
    }
  }

  /**
   * Tries the lower-cased name as given, then with .gif, .png and .jpg appended, and stops at the
   * first that loads; if all four fail, the slot keeps its previous image.
   */
  public void loadSprite(int index, String name) {
    try {
      sprites[index] = Image.createImage(name.
                                         toLowerCase());
      System.out.println(new StringBuffer().append(name.toLowerCase()).append("...OK").toString());
    }
    catch (IOException ex1) {
      try {
        sprites[index] = Image.createImage(new StringBuffer().append(name.toLowerCase()).append(".gif").toString());
        System.out.println(new StringBuffer().append(name.toLowerCase()).append(".gif...OK").toString());
      }
      catch (IOException ex2) {
        try {
          sprites[index] =
              Image.createImage(new StringBuffer().append(name.toLowerCase()).append(".png").toString());
          System.out.println(new StringBuffer().append(name.toLowerCase()).append(".png...OK").toString());
        }
        catch (IOException ex3) {
          try {
            sprites[index] =
                Image.createImage(new StringBuffer().append(name.toLowerCase()).append(".jpg").toString());
            System.out.println(new StringBuffer().append(name.toLowerCase()).append(".jpg...OK").toString());
          }
          catch (IOException ex4) {
            System.out.println(new StringBuffer().append("LoadBob Failed: ").append(name.
                toLowerCase()).toString());
          }
        }
      }
    }
  }

  /**
   * Uses the same sign rule as isKeyDown, e.g. -5 clears actionKeyDown[5].
   */
  public void clearKey(int key) {
    if (key >= 0) {
      keyDown[key] = false;
    }
    else {
      actionKeyDown[ -key] = false;
    }
  }

  public void clearAllKeys() {
    for (int i = 0; i < keyDown.length; i++) {
      keyDown[i] = false;
    }
    for (int i = 0; i < actionKeyDown.length; i++) {
      actionKeyDown[i] = false;
    }
  }

  /**
   * Returns 0 and logs when the slot is empty; the image height is narrowed to short.
   */
  public short getSpriteHeight(int index) {
    if (sprites[index] != null) {
      return (short) sprites[index].getHeight();
    }
    else {
      System.out.println(new StringBuffer().append("Bob [").append(index).append("] not avail").toString());
      return 0;
    }
  }

  /**
   * Returns 0 and logs when the slot is empty, like getSpriteHeight.
   */
  public short getSpriteWidth(int index) {
    if (sprites[index] != null) {
      return (short) sprites[index].getWidth();
    }
    else {
      System.out.println(new StringBuffer().append("Bob [").append(index).append("] not avail").toString());
      return 0;
    }
  }

  /**
   * An empty slot makes drawImage throw; the exception is caught and logged so the frame carries
   * on.
   */
  public void drawSprite(int index, int x, int y) {
    if (canDraw) {
      try {
        offscreenGraphics.drawImage(sprites[index], x, y,
                                    Graphics.TOP |
                                    Graphics.LEFT);
      }
      catch (Exception ex) {
        System.out.println(new StringBuffer().append(index).append("Bob Null").toString());
      }
    }
  }

  /**
   * Anchors the image centre at x, y, with the same empty-slot handling as drawSprite.
   */
  public void drawSpriteCentred(int index, int x, int y) {
    if (canDraw) {
      try {
        offscreenGraphics.drawImage(sprites[index], x, y,
                                    Graphics.HCENTER | Graphics.VCENTER);
      }
      catch (Exception ex) {
        System.out.println(new StringBuffer().append(index).append("Bob Null").toString());
      }
    }
  }

  /**
   * With clearPending set, clears the full maxWidth by maxHeight area once before copying the
   * off-screen image.
   */
  protected void paint(Graphics graphics) {
    if (clearPending) {
      graphics.setColor(0, 0, 0);
      graphics.setClip(0, 0, maxWidth, maxHeight);
      graphics.fillRect(0, 0, maxWidth, maxHeight);
      repaint(0, 0, maxWidth, maxHeight);
      clearPending = false;
    }
    if (canDraw) {
      // When canDraw is false nothing is copied, so the last frame shown stays on screen.
      graphics.drawImage(offscreenImage, offsetX, offsetY, (Graphics.LEFT | Graphics.TOP));
    }
  }

  // Integer square root by Newton iteration.
  public static int isqrt(long value) {
    // Negative input gives 0, and inputs 0, 1 and 2 give 1.
    if (value < 0) {
      return 0;
    }
    else if (value < 3) {
      return 1;
    }
    // Iterates on value - 1 and rounds up: value 10 runs x through 9, 5, 3, 3 and returns 3; value
    // 17 runs 16, 9, 5, 4, 4 and returns 4.
    long n1 = value - 1L;
    long x = n1;
    for (long y = 0L; x != y; ) {
      y = x;
      x = (y + n1 / y + 1L) / 2L;
    }
    return (int) x;
  }

  /**
   * The degree must lie from 0 to 360, since the table lookup does not wrap.
   */
  public int getCosine(int degree) {
    return cosineTable[degree];
  }

  public int getSine(int degree) {
    return sineTable[degree];
  }

  public long mod(long value, long modulus) {
    // Truncating division leaves a remainder with the sign of value, and adding modulus once moves
    // it into 0 to modulus - 1, e.g. mod(-30, 360) gives -30 and then 330.
    long result = value - ( (int) (value / modulus)) * modulus;
    if (result < 0L) {
      result += modulus;
    }
    return result;
  }

  /**
   * Scans cosine entries 0 to 180 for the first whose side of cosine differs from entry 0. If sine
   * has the same sign as the sine entry there, the index is returned; otherwise its mirror is,
   * e.g. 30 becomes 330. Returns -1 when no entry crosses.
   */
  public int findTransition(int cosine, int sine) {
    // getCosine(0) is 1000, so a cosine below 1000 gives base -1 and the scan stops at the first
    // entry not above it; cosine 866 first reaches sign 0 at entry 30.
    int base = sign(cosine - getCosine(0));
    for (int index = 0; index <= 180; index++) {
      if (sign(cosine - getCosine(index)) != base) {
        if (sign(sine) ==
            sign(getSine(index))) {
          return index;
        }
        else {
          return (int) mod( -index, 360L);
        }
      }
    }
    // Reached when cosine is above 1000 or below -1000, since no entry then changes sign.
    return -1;
  }

  public int sign(int value) {
    if (value > 0) {
      return 1;
    }
    else if (value < 0) {
      return -1;
    }
    return 0;
  }

  public int abs(int value) {
    return Math.abs(value);
  }

  /**
   * Codes outside -99 to 99 index past the arrays and throw.
   */
  public boolean isKeyDown(int key) {
    if (key >= 0) {
      return keyDown[key];
    }
    else {
      return actionKeyDown[ -key];
    }
  }

  /**
   * Clears the flag only while keyInputEnabled is true.
   */
  protected void keyReleased(int keyCode) {
    if (keyInputEnabled) {
      if (keyCode >= 0) {
        keyDown[keyCode] = false;
      }
      else {
        actionKeyDown[ -keyCode] = false;
      }
    }
  }

  /**
   * Sets the flag whether or not keyInputEnabled is set.
   */
  protected void keyPressed(int keyCode) {
    if (keyCode >= 0) {
      keyDown[keyCode] = true;
    }
    else {
      actionKeyDown[ -keyCode] = true;
    }
  }

  /**
   * Clears and reports only the first held flag, scanning plain codes 0 to 99 before action codes;
   * returns false when none is held.
   */
  public boolean consumeKey() {
    for (int i = 0; i < keyDown.length; i++) {
      if (keyDown[i]) {
        keyDown[i] = false;
        return true;
      }
    }
    for (int i = 0; i < actionKeyDown.length; i++) {
      if (actionKeyDown[i]) {
        actionKeyDown[i] = false;
        return true;
      }
    }
    return false;
  }

  /**
   * An action key comes back as its magnitude, not negated, and 0 means none is held, which looks
   * the same as key code 0.
   */
  public int getFirstKeyDown() {
    for (int i = 0; i < keyDown.length; i++) {
      if (keyDown[i]) {
        return i;
      }
    }
    for (int i = 0; i < actionKeyDown.length; i++) {
      if (actionKeyDown[i]) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Spins on the volatile flag, and only keyReleased or a clear call ends the wait.
   */
  public void waitKeyRelease(int key) {
    while (isKeyDown(key)) {}
  }

  public void waitAllKeysReleased() {
    // Walks codes -99 to 99 and spins on each in turn until it is released.
    for (int i = -actionKeyDown.length + 1; i < keyDown.length; i++) {
      while (isKeyDown(i)) {}
    }
  }

  /**
   * A key of 0 waits for any key and returns the highest code held in that scan. Because 0 also
   * means nothing was found, holding only code 0 does not end the wait; the flags are left set.
   */
  int waitForKey(int key) {
    int pressed = 0;
    while (pressed == 0) {
      if (key == 0) {
        for (int i = -actionKeyDown.length + 1; i < keyDown.length; i++) {
          if (isKeyDown(i)) {
            pressed = i;
          }
        }
      }
      else {
        if (isKeyDown(key)) {
          pressed = key;
        }
      }
    }
    return pressed;
  }

  /**
   * Starts the frame clock and enables drawing, so throttle measures from here.
   */
  public void markFrameStart() {
    frameStart = System.currentTimeMillis();
    canDraw = true;
  }

  // Busy-waits to keep a fixed frame time; skips drawing while running behind.
  public void throttle(int delay) {
    long elapsed = System.currentTimeMillis() - frameStart;
    // With delay 50, a frame that takes 30 ms adds 20, so the loop spins about 20 ms and subtracts
    // what it waited; a frame that takes 80 ms adds -30, so canDraw turns false and the next frame
    // is not drawn.
    frameDebt += delay - elapsed;
    if (frameDebt > 0L) {
      // Spins only when the frame just finished was drawn; after a skipped frame the positive debt
      // is kept instead.
      if (canDraw) {
        long startMillis = System.currentTimeMillis();
        long waited = 0L;
        while ( (frameDebt - waited) > 0L) {
          waited = System.currentTimeMillis() - startMillis;
        }
        frameDebt -= waited;
      }
      canDraw = true;
    }
    else {
      canDraw = false;
      // Once the loop is more than two frames behind (debt below -100 for delay 50), drawing
      // resumes and the debt is dropped rather than caught up.
      if (frameDebt < - (delay << 1)) {
        canDraw = true;
        frameDebt = 0L;
      }
    }
    // Restarting the clock after the wait keeps spin time from being charged to the next frame.
    frameStart = System.currentTimeMillis();
  }

  /**
   * Runs System.gc first so free memory reflects live objects. It then draws a 2-pixel bar at the
   * bottom, green for the whole heap and red for the used share, with yellow ticks at 64000,
   * 128000 and 192000 bytes; a 256000-byte heap on a 240-pixel screen puts the first tick at x 60.
   */
  public void drawMemoryBar() {
    System.gc();
    offscreenGraphics.setColor(0, 255, 0);
    offscreenGraphics.fillRect(0, screenHeight - 2, screenWidth, 2);
    offscreenGraphics.setColor(255, 0, 0);
    int freeMem = (int) Runtime.getRuntime().freeMemory();
    int totalMem = (int) Runtime.getRuntime().totalMemory();
    // The long cast keeps screenWidth times used bytes from overflowing int.
    offscreenGraphics.fillRect(0, screenHeight - 2, (int) ((long) screenWidth * (totalMem - freeMem) / totalMem),
                               2);
    offscreenGraphics.setColor(255, 255, 0);
    offscreenGraphics.fillRect(screenWidth * 64000 / totalMem, screenHeight - 2, 1, 2);
    offscreenGraphics.fillRect(screenWidth * 128000 / totalMem, screenHeight - 2, 1, 2);
    offscreenGraphics.fillRect(screenWidth * 192000 / totalMem, screenHeight - 2, 1, 2);
    // Shows the first held key code at the top-right, using getFirstKeyDown's numbering.
    drawText(1, screenWidth - 15, 0, new StringBuffer().append(getFirstKeyDown()).toString(),
             -1);
  }

  /**
   * Does nothing for a skipped frame; otherwise it adds the demo label when needed and repaints
   * the screen area.
   */
  public void flushScreen() {
    if (canDraw) {
      if (!fullVersion) {
        drawText(1, 2, screenHeight - 15, "demo", 1);
      }
      repaint(offsetX, offsetY, screenWidth, screenHeight);
      // serviceRepaints blocks until paint has run, so the image is copied before drawing for the
      // next frame starts.
      serviceRepaints();
    }
  }

  /**
   * Resets the off-screen clip before filling, so an earlier clip cannot leave old pixels behind.
   */
  public void clearScreen() {
    if (canDraw) {
      offscreenGraphics.setClip(0, 0, screenWidth, screenHeight);
      offscreenGraphics.setColor(0, 0, 0);
      offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * Perspective projection from a fixed camera at (0, 13500, -24000), with a divisor of dz*6 +
   * 9500. At the world origin dz is 24000, so the divisor is 153500 and x is viewWidth/2 - 1; dy
   * -13500 gives 67500000/153500, truncated to 439, so y = 439 + 104 - 450 = 93.
   */
  public int[] project3D(int worldX, int worldY, int worldZ, int extra) {
    viewWidth = screenWidth;
    viewHeight = 208;
    scaleX = 3000;
    scaleY = 5000;
    depthFactor = 60;
    viewDistance = 9500;
    cameraX = 0;
    cameraY = 13500;
    cameraZ = -24000;
    int dx = worldX - cameraX;
    int dy = worldY - cameraY;
    int dz = worldZ - cameraZ;
    screenPos[0] = dx * scaleX / (dz * depthFactor / 10 + viewDistance) +
        (viewWidth >> 1) - 1;
    screenPos[1] = -(dy * scaleY / (dz * depthFactor / 10 + viewDistance)) +
        (viewHeight >> 1) - 450;
    return screenPos;
  }

  /**
   * These line and rectangle helpers draw in the current off-screen colour and do nothing while
   * canDraw is false.
   */
  public void drawLine(int x1, int y1, int x2, int y2) {
    if (!canDraw) {
      return;
    }
    offscreenGraphics.drawLine(x1, y1, x2, y2);
  }

  public void fillRect(int x, int y, int w, int h) {
    if (!canDraw) {
      return;
    }
    offscreenGraphics.fillRect(x, y, w, h);
  }

  public void drawRect(int x, int y, int w, int h) {
    if (!canDraw) {
      return;
    }
    offscreenGraphics.drawRect(x, y, w, h);
  }

  /**
   * readLine stores each byte as (char)(byte), so bytes 128 to 255 arrive as chars 0xFF80 to
   * 0xFFFF, and casting back to byte recovers the negative value. The listed negative codes become
   * the replacement character U+FFFD, and every other char is returned unchanged.
   */
  char mapCharacter(char character) {
    byte code = (byte) character;
    if (code > 0) {
      return character;
    }
    if (code == -2) {
      return '\ufffd';
    }
    if (code == -3) {
      return '\ufffd';
    }
    if (code == -4) {
      return '\ufffd';
    }
    if (code == -5) {
      return '\ufffd';
    }
    if (code == -6) {
      return '\ufffd';
    }
    if (code == -7) {
      return '\ufffd';
    }
    if (code == -10) {
      return '\ufffd';
    }
    if (code == -11) {
      return '\ufffd';
    }
    if (code == -12) {
      return '\ufffd';
    }
    if (code == -13) {
      return '\ufffd';
    }
    if (code == -14) {
      return '\ufffd';
    }
    if (code == -15) {
      return '\ufffd';
    }
    if (code == -16) {
      return '\ufffd';
    }
    if (code == -17) {
      return '\ufffd';
    }
    if (code == -18) {
      return '\ufffd';
    }
    if (code == -19) {
      return '\ufffd';
    }
    if (code == -20) {
      return '\ufffd';
    }
    if (code == -21) {
      return '\ufffd';
    }
    if (code == -22) {
      return '\ufffd';
    }
    if (code == -23) {
      return '\ufffd';
    }
    if (code == -24) {
      return '\ufffd';
    }
    if (code == -25) {
      return '\ufffd';
    }
    if (code == -26) {
      return '\ufffd';
    }
    if (code == -27) {
      return '\ufffd';
    }
    if (code == -28) {
      return '\ufffd';
    }
    if (code == -29) {
      return '\ufffd';
    }
    if (code == -30) {
      return '\ufffd';
    }
    if (code == -31) {
      return '\ufffd';
    }
    if (code == -32) {
      return '\ufffd';
    }
    if (code == -33) {
      return '\ufffd';
    }
    return character;
  }

  /**
   * Runs mapCharacter over each char in order; an empty string gives an empty result.
   */
  String toAsciiString(String text) {
    String result = "";
    for (int i = 0; i <= text.length() - 1; i++) {
      result = new StringBuffer().append(result).append(mapCharacter(text.charAt(i))).toString();
    }
    return result;
  }

  /**
   * At each space, period or last char, measures the text before that index. Once it is too wide,
   * returns up to and including the last break that fitted. For "ab cd ef" with room for "ab cd",
   * breaks at 2 and 5 fit, the check at 7 fails, and it returns "ab cd ". It returns the whole
   * text when nothing overflows.
   */
  String findWrapPoint(String text, int limit) {
    int lastBreak = 0;
    for (int index = 0; index < text.length(); index++) {
      if ( (text.charAt(index) == ' ') |
          (text.charAt(index) == '.') |
          (index == text.length() - 1)) {
        if (stringWidth(text.substring(0, index)) > limit) {
          return text.substring(0, lastBreak + 1);
        }
        lastBreak = index;
      }
    }
    return text;
  }

  /**
   * name is the resource to read. Each source line is wrapped to maxWidth and stored from
   * startIndex onward, with each wrapped piece taking its own slot. Only the last piece of a source
   * line is compared with lineTarget. On a match, splitField(piece, field) is returned, so field -1
   * returns the whole piece. lineCount records the slot reached.
   */
  String wrapText(String name, int lineTarget, int field, String[] lines, int startIndex, int maxWidth) {
    int index = startIndex;
    // A missing resource leaves stream null; readByte's catch then returns 0, so the loop ends at
    // once with no lines stored.
    openResource(name);
    while (!endOfFile) {
      String line = readLine();
      // The last read sets endOfFile, and its partial line is kept only if non-empty, so a
      // trailing newline adds no blank slot.
      if (!endOfFile | (line.length() > 0)) {
        String remaining = toAsciiString(line);
        // Cuts off one wrapped piece per pass into its own slot until the rest fits in maxWidth.
        while (stringWidth(remaining) > maxWidth) {
          lines[index] = findWrapPoint(remaining, maxWidth);
          remaining = remaining.substring(lines[index].length(), remaining.length());
          index++;
        }
        lines[index] = remaining;
        if (lineTarget == index) {
          closeResource();
          // lineCount records the slot that matched, or the next free slot when no line matched.
          lineCount = index;
          return splitField(lines[index], field);
        }
        index++;
      }
    }
    closeResource();
    lineCount = index;
    return "";
  }

  int stringWidth(String text) {
    return font.stringWidth(text);
  }

  int getFontHeight() {
    return font.getHeight();
  }

  /**
   * Counts the bytes by reading the resource through once, then closes it; returns 0 when it is
   * missing or on an I/O error. status starts at -2 only so the loop is entered, and the loop
   * stops on -1 or a 0-byte read.
   */
  int readResourceSize(String name) {
    int status = -2;
    int total = 0;
    readBuffer = null;
    stream = null;
    System.gc();
    readBuffer = new byte[bufferSize];
    stream = getClass().getResourceAsStream(name.toLowerCase());
    if (stream == null) {
      return 0;
    }
    try {
      while ( (status != -1) & (status != 0)) {
        status = stream.read(readBuffer);
        if (status != -1) {
          total += status;
        }
      }
      stream.close();
      return total;
    }
    catch (IOException ex) {
      stream = null;
      return 0;
    }
  }

  /**
   * Resets all reader state and measures the resource with a full counting pass. It then reopens
   * the resource because that pass consumed and closed the first stream. Returns false for a
   * missing or empty resource.
   */
  boolean openResource(String name) {
    endOfFile = false;
    markedFlag = 0;
    lineIndex = 0;
    bufferFill = 0;
    bytePos = 0;
    bufferOffset = 0;
    stream = null;
    resourceSize = readResourceSize(name.toLowerCase());
    if (resourceSize == 0) {
      return false;
    }
    stream = getClass().getResourceAsStream(name.toLowerCase());
    if (stream == null) {
      return false;
    }
    readBuffer = null;
    readBuffer = new byte[bufferSize];
    if (stream == null) {
      return false;
    }
    return true;
  }

  /**
   * Closes the stream quietly, clears reader state and drops the buffer; openResource must run
   * again before further reads.
   */
  void closeResource() {
    try {
      stream.close();
      endOfFile = false;
    }
    catch (Exception ex) {}
    endOfFile = false;
    readBuffer = null;
    markedFlag = 0;
    lineIndex = 0;
    bytePos = 0;
    bufferFill = 0;
    bufferOffset = 0;
    System.gc();
  }

  int readByte() {
    int result = 0;
    bytePos++;
    // A refill is due once bytePos passes bufferFill. Each read writes from readBuffer[0] and may
    // fill less than bufferSize.
    if (bytePos > bufferFill) {
      int read;
      try {
        read = stream.read(readBuffer);
        // A return of -1 marks end of data, and a 0-byte read is treated the same way.
        if ( (read == -1) | (read == 0)) {
          return -1;
        }
      }
      catch (Exception ex) {
        // An exception returns 0, which readLine also takes as end of data.
        return 0;
      }
      bufferFill += read;
      bufferOffset = bufferFill - read + bufferSize;
    }
    // bytePos counts bytes handed out from 1, and each refill sets bufferOffset to the bytes held
    // before it plus bufferSize, so the first byte of every fill maps to readBuffer[0]: byte 1 to
    // readBuffer[1 - 1024 + 1023], and after a 500-byte first read, byte 501 to
    // readBuffer[501 - 1524 + 1023].
    return readBuffer[bytePos - bufferOffset + bufferSize - 1];
  }

  String readLine() {
    String line = "";
    char current = 0;
    int value = -2;
    // Stops at '\n' or '\r', or when readByte returns -1 or 0, so a 0 byte in the data also ends
    // reading; terminators are not added to the line.
    while ( ( (current != '\n') & (current != '\r') & (value != -1) & (value != 0))) {
      value = readByte();
      if ( (value == -1) | (value == 0)) {
        endOfFile = true;
      }
      // Casting through byte keeps the signed value, which mapCharacter later recovers.
      current = (char) (byte) value;
      if ( (current != '\n') & (current != '\r') & (value != -1) & (value != 0)) {
        line = new StringBuffer().append(line).append(current).toString();
      }
    }
    // Skips the '\n' of a "\r\n" line ending; any other byte is left for the next line.
    if ( (current == '\r') && (readByte() != '\n')) {
      bytePos--;
    }
    return line;
  }

  /**
   * Keeps only digits and '-', then parses, e.g. "x=-12;" gives -12; text with none of these makes
   * Integer.parseInt throw NumberFormatException.
   */
  int parseNumber(String text) {
    String digits = "";
    for (int i = 0; i < text.length(); i++) {
      if ( ( (text.charAt(i) >= '0') & (text.charAt(i) <= '9')) | (text.charAt(i) == '-')) {
        digits = new StringBuffer().append(digits).append(text.charAt(i)).toString();
      }
    }
    return Integer.parseInt(digits);
  }

  /**
   * Fields are separated by ',' or '#' and counted from 1, so "a,b#c" gives "a" for 1 and "b" for
   * 2. An index of 0 or past the last separator returns the text after the last separator, "c"
   * here, and -1 returns the text whole.
   */
  String splitField(String text, int index) {
    int separators = 0;
    int start = 0;
    if (index == -1) {
      return text;
    }
    int i;
    for (i = 0; i < text.length(); i++) {
      if ( (text.charAt(i) == ',') | (text.charAt(i) == '#')) {
        separators++;
        if (index == separators) {
          return text.substring(start, i);
        }
        start = i + 1;
      }
    }
    return text.substring(start, i);
  }

  public int signum(long value) {
    if (value < 0L) {
      return -1;
    }
    else if (value > 0L) {
      return 1;
    }
    else {
      return 0;
    }
  }

  /**
   * Scales the absolute value of nextInt by range / Integer.MAX_VALUE, so results run from 0 up to
   * range itself when that value reaches the maximum.
   */
  public long randomRange(long range) {
    long value = random.nextInt();
    if (value < 0L) {
      value = -value;
    }
    return range * value / Integer.MAX_VALUE;
  }

  /**
   * Reports and clears the first of these that is held: action code -5, then 5, 32 and 13. Code 42
   * (Canvas.KEY_STAR) is not cleared but waited on until it is released. Returns false when none
   * is held.
   */
  private boolean checkMenuKeys() {
    if (isKeyDown( -5)) {
      clearKey( -5);
      return true;
    }
    if (isKeyDown(5)) {
      clearKey(5);
      return true;
    }
    if (isKeyDown(32)) {
      clearKey(32);
      return true;
    }
    if (isKeyDown(13)) {
      clearKey(13);
      return true;
    }
    if (isKeyDown(42)) {
      waitKeyRelease(42);
      return true;
    }
    return false;
  }

  /**
   * Creates the PR store, left empty until registration, and the PAC store, then writes an app
   * code into PAC the first time. Any open failure logs and returns early.
   */
  public void initProtection(String id) {
    this.appId = id;
    System.out.println(new StringBuffer().append("Your product id is ").append(this.appId).toString());
    RecordStore store;
    try {
      store = RecordStore.openRecordStore(new StringBuffer().append("PR").append(this.appId).toString(), true);
    }
    catch (Exception ex) {
      System.out.println("Protection Error: Creating Program Registration RMS Data");
      return;
    }
    try {
      store.closeRecordStore();
    }
    catch (Exception ex) {
      System.out.println("Protection Error: Cannot close RMS data");
    }
    RecordStore codeStore;
    try {
      codeStore = RecordStore.openRecordStore(new StringBuffer().append("PAC").append(this.appId).toString(), true);
    }
    catch (Exception ex) {
      System.out.println("Protection Error: Creating AppCode RMS Data");
      return;
    }
    // getRecordCount gives -1 on error, which skips the write; only an empty store gets a fresh
    // code, so the first code persists across runs.
    if (getRecordCount(codeStore) == 0) {
      String code = generateAppCode(this.appId);
      System.out.println(new StringBuffer().append("AppCode created (").append(code).append(")").toString());
      try {
        writeRecord(code, codeStore);
      }
      catch (Exception ex) {
        System.out.println("Protection Error: Cannot write AppCode");
        return;
      }
    }
    try {
      codeStore.closeRecordStore();
    }
    catch (Exception ex) {
      System.out.println("Protection Error: Cannot close RMS data");
    }
  }

  /**
   * Returns -1 when the count cannot be read, which callers treat as neither empty nor registered.
   */
  private int getRecordCount(RecordStore store) {
    int count = -1;
    try {
      count = store.getNumRecords();
    }
    catch (Exception ex) {
      System.out.println("RMS error: Cannot check number of records");
    }
    return count;
  }

  /**
   * Stores the text's bytes in the platform default encoding as a new record.
   */
  private void writeRecord(String text, RecordStore store) throws Exception {
    byte[] bytes = text.getBytes();
    store.addRecord(bytes, 0, bytes.length);
  }

  /**
   * Reads the record whose id is one below getNextRecordID, the most recently added one, and casts
   * each byte straight to char.
   */
  private String readLastRecord(RecordStore store) throws Exception {
    String text = "";
    byte[] record = store.getRecord(store.getNextRecordID() - 1);
    for (int i = 0; i < record.length; i++) {
      text = new StringBuffer().append(text).append((char) record[i]).toString();
    }
    return text;
  }

  /**
   * Same scaling as randomRange, with the maximum written out.
   */
  private long randomBelow(long range) {
    long max = 2147483647L;
    long value = random.nextInt();
    if (value < 0L) {
      value = -value;
    }
    return range * value / max;
  }

  /**
   * Maps 0-7 to '2'-'9', 8-15 to 'A'-'H', 16-20 to 'J'-'N' and 21-31 to 'P'-'Z', then 32-39 to
   * 'O', 'I', '0', '1', space, '.', '#' and '*'. Other values log and give '?'; decodeSymbol is
   * its inverse.
   */
  private char encodeSymbol(byte code) {
    if (code <= 7) {
      return (char) (code + 50 - 0);
    }
    if (code >= 8 && code <= 15) {
      return (char) (code + 65 - 8);
    }
    if (code >= 16 && code <= 20) {
      return (char) (code + 74 - 16);
    }
    if (code >= 21 && code <= 31) {
      return (char) (code + 80 - 21);
    }
    if (code == 32) {
      return 'O';
    }
    if (code == 33) {
      return 'I';
    }
    if (code == 34) {
      return '0';
    }
    if (code == 35) {
      return '1';
    }
    if (code == 36) {
      return ' ';
    }
    if (code == 37) {
      return '.';
    }
    if (code == 38) {
      return '#';
    }
    if (code == 39) {
      return '*';
    }
    System.out.println("Conversion error: wrong bytecode");
    return '?';
  }

  /**
   * Values 0 to 9 become '0' to '9'; anything above 9 logs and gives '?'.
   */
  private char digitChar(byte digit) {
    if (digit <= 9) {
      return (char) (digit + 48);
    }
    System.out.println("Conversion error: wrong bytecode");
    return '?';
  }

  /**
   * Unknown characters log and decode to 0, the same code as '2'.
   */
  private byte decodeSymbol(char character) {
    byte code = (byte) character;
    if (code >= 50 && code <= 57) {
      return (byte) (code - 50 + 0);
    }
    if (code >= 65 && code <= 72) {
      return (byte) (code - 65 + 8);
    }
    if (code >= 74 && code <= 78) {
      return (byte) (code - 74 + 16);
    }
    if (code >= 80 && code <= 90) {
      return (byte) (code - 80 + 21);
    }
    if (character == 'O') {
      return 32;
    }
    if (character == 'I') {
      return 33;
    }
    if (character == '0') {
      return 34;
    }
    if (character == '1') {
      return 35;
    }
    if (character == ' ') {
      return 36;
    }
    if (character == '.') {
      return 37;
    }
    if (character == '#') {
      return 38;
    }
    if (character == '*') {
      return 39;
    }
    System.out.println(new StringBuffer().append("Conversion error: '").append(character).append("' is a wrong char")
        .toString());
    return 0;
  }

  /**
   * Returns -1 for any character that is not a digit.
   */
  private byte digitValue(char character) {
    byte code = (byte) character;
    if (code >= 48 && code <= 57) {
      return (byte) (code - 48);
    }
    System.out.println(new StringBuffer().append("Conversion error: '").append(character).append("' is a wrong char")
        .toString());
    return -1;
  }

  // App code: the id, three random digits and a check digit over all digits.
  private String generateAppCode(String id) {
    int sum = 0;
    // An id of the wrong length is logged but still used.
    if (id.length() != 3) {
      System.out.println("GenerateAppCode Error: invalid application id!!!");
    }
    String code = id;
    for (int i = 0; i < 3; i++) {
      byte digit = (byte) (int) randomBelow(10L);
      sum += digit;
      code = new StringBuffer().append(code).append(digitChar(digit)).toString();
    }
    char[] idChars = id.toCharArray();
    for (int i = 0; i < idChars.length; i++) {
      sum += digitValue(idChars[i]);
    }
    // For id "123" with random digits 4, 5 and 6, the sum is 15 + 6 = 21, so the check digit is 1
    // and the code is "1234561".
    byte check = (byte) (sum % 10);
    return new StringBuffer().append(code).append(digitChar(check)).toString();
  }

  /**
   * Opens PAC without creating it, so the record-store exception propagates when initProtection
   * has not made the store.
   */
  public String readAppCode() throws Exception {
    RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("PAC").append(appId).toString(), false);
    store.getNextRecordID();
    String code = readLastRecord(store);
    store.closeRecordStore();
    return code;
  }

  /**
   * Combines a box code of at least 12 characters with a 7-character app code into an 8-digit code
   * that runRegistration compares against the user's entry.
   */
  private String computeRegCode(String boxCode, String appCode) {
    byte[] mixed = new byte[16];
    String key = "0000000000000000";
    // Shorter inputs give "NULL", which a digit-only entry cannot equal.
    if (boxCode.length() >= 12 && appCode.length() >= 7) {
      byte[] boxBytes = boxCode.toUpperCase().getBytes();
      byte[] appBytes = appCode.getBytes();
      byte[] keyBytes = key.getBytes();
      // Interleaves three box digits with one app-code digit per group: box 0-2 with app 3, box
      // 3-5 with app 4, and so on through app-code characters 3 to 6.
      for (int i = 0; i < 4; i++) {
        mixed[i * 4] = digitValue((char) boxBytes[i * 3]);
        mixed[i * 4 + 1] = digitValue((char) boxBytes[i * 3 + 1]);
        mixed[i * 4 + 2] = digitValue((char) boxBytes[i * 3 + 2]);
        mixed[i * 4 + 3] = digitValue((char) appBytes[i + 3]);
      }
      for (int i = 0; i < 16; i++) {
        // Each digit is added to the matching key digit, modulo 10.
        mixed[i] = (byte) ((mixed[i] + digitValue((char) keyBytes[i])) % 10);
      }
      String result = "";
      for (int i = 0; i < 8; i++) {
        // Adjacent pairs are summed modulo 10 into eight digits, e.g. 7 and 5 give 2.
        result = new StringBuffer().append(result).append(digitChar((byte) ((mixed[i * 2] + mixed[i * 2 + 1]) % 10)))
            .toString();
      }
      return result;
    }
    return "NULL";
  }

  /**
   * Returns true when the PR store holds any record; its content is not checked, and a missing
   * store gives false.
   */
  public boolean isRegistered() {
    RecordStore store;
    try {
      store = RecordStore.openRecordStore(new StringBuffer().append("PR").append(appId).toString(), false);
    }
    catch (Exception ex) {
      System.out.println("Protection Error: Unable to access protection RMS Data");
      return false;
    }
    boolean unlocked;
    if (getRecordCount(store) == 0) {
      unlocked = false;
    }
    else {
      unlocked = true;
    }
    System.out.println(new StringBuffer().append("Protection unlocked: ").append(unlocked).toString());
    try {
      store.closeRecordStore();
    }
    catch (Exception ex) {
      System.out.println("Protection Error: Cannot close RMS data");
    }
    return unlocked;
  }

  /**
   * Adds one marker record to the PR store only if it is empty, which is what isRegistered looks
   * for.
   */
  private void markRegistered() {
    RecordStore store;
    try {
      store = RecordStore.openRecordStore(new StringBuffer().append("PR").append(appId).toString(), false);
    }
    catch (Exception ex) {
      System.out.println("Protection Error: Unable to access protection RMS Data");
      return;
    }
    if (getRecordCount(store) == 0) {
      try {
        writeRecord("Jolanda", store);
      }
      catch (Exception ex) {
        System.out.println("Protection Error: Cannot write ProtectionUnlock");
        return;
      }
    }
    else {
      System.out.println("Application has already been registered");
    }
    try {
      store.closeRecordStore();
    }
    catch (Exception ex) {
      System.out.println("Protection Error: Cannot close RMS data");
    }
  }

  // Shows a dialog until confirmed; in input mode collects digit keys and returns them.
  private String runCodeDialog(String title, String message, boolean input) {
    String entered = "";
    canDraw = true;
    int blinkCount = 0;
    // Loops without delay, redrawing and polling each pass until a confirm key returns.
    while (true) {
      offscreenGraphics.setClip(0, 0, screenWidth, screenHeight);
      offscreenGraphics.setColor(0, 0, 0);
      offscreenGraphics.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
      offscreenGraphics.setColor(255, 204, 51);
      offscreenGraphics.fillRoundRect(0, 0, screenWidth - 1, screenHeight - 1, 10, 10);
      if (input) {
        offscreenGraphics.setColor(200, 200, 200);
        offscreenGraphics.fillRoundRect(0, 0, screenWidth - 1, 20, 10, 10);
        offscreenGraphics.setColor(255, 255, 255);
        offscreenGraphics.drawLine(0, 20, screenWidth, 20);
        offscreenGraphics.drawLine(0, 21, screenWidth, 21);
        // The title shows in alternating 400 ms windows; blinkCount counts frames that drew it,
        // and after 101 such frames it stays on.
        if ( (System.currentTimeMillis() / 400L % 2L > 0L) | (blinkCount > 100)) {
          blinkCount++;
          offscreenGraphics.setColor(255, 255, 255);
          drawText(1, screenWidth >> 1, 6, title, 0);
        }
        offscreenGraphics.drawLine(0, 20, screenWidth, 20);
        offscreenGraphics.drawLine(0, 22, screenWidth, 22);
        offscreenGraphics.setColor(255, 255, 255);
        drawText(1, screenWidth >> 1, (screenHeight >> 1) - (screenHeight >> 2) + 7, "#  TO DELETE", 0);
        drawText(1, screenWidth >> 1, (screenHeight >> 1) + 4, "*  TO CONFIRM", 0);
        drawText(1, screenWidth >> 1, (screenHeight >> 1) + (screenHeight >> 2),
                 new StringBuffer().append(entered).append("-").toString(), 0);
      }
      else {
        offscreenGraphics.setColor(255, 255, 255);
        drawText(1, screenWidth >> 1, (screenHeight >> 1) - (screenHeight >> 2), title, 0);
        drawText(1, screenWidth >> 1, (screenHeight >> 1) + (screenHeight >> 2), message, 0);
      }
      offscreenGraphics.setColor(255, 255, 255);
      offscreenGraphics.drawRoundRect(0, 0, screenWidth - 1, screenHeight - 1, 10, 10);
      flushScreen();
      // Codes 48 to 57 are Canvas.KEY_NUM0 to KEY_NUM9, and each press is cleared so that one
      // press adds one digit.
      if (isKeyDown(48)) {
        clearKey(48);
        entered = new StringBuffer().append(entered).append("0").toString();
      }
      if (isKeyDown(49)) {
        clearKey(49);
        entered = new StringBuffer().append(entered).append("1").toString();
      }
      if (isKeyDown(50)) {
        clearKey(50);
        entered = new StringBuffer().append(entered).append("2").toString();
      }
      if (isKeyDown(51)) {
        clearKey(51);
        entered = new StringBuffer().append(entered).append("3").toString();
      }
      if (isKeyDown(52)) {
        clearKey(52);
        entered = new StringBuffer().append(entered).append("4").toString();
      }
      if (isKeyDown(53)) {
        clearKey(53);
        entered = new StringBuffer().append(entered).append("5").toString();
      }
      if (isKeyDown(54)) {
        clearKey(54);
        entered = new StringBuffer().append(entered).append("6").toString();
      }
      if (isKeyDown(55)) {
        clearKey(55);
        entered = new StringBuffer().append(entered).append("7").toString();
      }
      if (isKeyDown(56)) {
        clearKey(56);
        entered = new StringBuffer().append(entered).append("8").toString();
      }
      if (isKeyDown(57)) {
        clearKey(57);
        entered = new StringBuffer().append(entered).append("9").toString();
      }
      // Any key that checkMenuKeys accepts also returns the text, and in non-input mode the same
      // keys dismiss the dialog.
      if (checkMenuKeys() || isKeyDown(42)) {
        clearKey(42);
        return entered;
      }
      // Code 35 is Canvas.KEY_POUND and deletes the last digit, if there is one.
      if (isKeyDown(35)) {
        clearKey(35);
        if (entered.length() > 0) {
          entered = entered.substring(0, entered.length() - 1);
        }
      }
    }
  }

  private String promptCode(String title) {
    return runCodeDialog(title, "", true);
  }

  private void showDialog(String title, String message) {
    runCodeDialog(title, message, false);
  }

  /**
   * Does nothing beyond logging when the app code cannot be read.
   */
  public void showAppCode() {
    String code;
    try {
      code = readAppCode();
    }
    catch (Exception ex) {
      System.out.println("Cannot retrieve the AppCode");
      return;
    }
    showDialog(new StringBuffer().append("APP.CODE ").append(code).toString(), "PRESS *");
  }

  /**
   * Shows the app code, then collects a box code and a registration code; the app is marked
   * registered only when computeRegCode of the box and app codes equals the entry.
   */
  public void runRegistration() {
    String appCode;
    try {
      appCode = readAppCode();
    }
    catch (Exception ex) {
      System.out.println("Cannot retrieve the AppCode");
      return;
    }
    showDialog("YOUR APP.CODE IS", appCode);
    String boxCode = promptCode("ENTER BOX.CODE");
    System.out.println(new StringBuffer().append("BoxCode is ").append(boxCode).toString());
    String regCode = promptCode("ENTER REG.CODE");
    System.out.println("RegCode entered");
    // The entry is upper-cased before comparison, while computeRegCode upper-cases the box code
    // itself.
    if (computeRegCode(boxCode, appCode).equals(regCode.toUpperCase())) {
      markRegistered();
      showDialog("APPLICATION", "REGISTERED");
      System.out.println("Application unlocked!");
    }
    else {
      showDialog("INVALID", "REGISTRATION");
      System.out.println("Wrong registration code!");
    }
  }

  /**
   * Does nothing for an unloaded slot; otherwise sets volume 40 and a loop count of 100 before
   * starting, and ignores MediaException.
   */
  public void playSound(int index) {
    if (players[index] == null) {
      return;
    }
    try {
      setVolume(index, 40);
      players[index].setLoopCount(100);
      players[index].start();
    }
    catch (MediaException ex) {}
  }

  /**
   * A null VolumeControl makes setLevel throw, which is caught and logged.
   */
  public void setVolume(int index, int level) {
    try {
      volumeControls[index].setLevel(level);
    }
    catch (Exception ex) {
      System.out.println(new StringBuffer().append("NoVolume ").append(index).toString());
    }
  }

  /**
   * Realizes the player before asking for VolumeControl, since MMAPI controls are not available
   * from an unrealized player, then prefetches it; the stream is closed in finally whether or not
   * loading succeeded.
   */
  public void loadSound(int index, String name) {
    InputStream soundStream = null;
    try {
      soundStream = getClass().getResourceAsStream(name);
      players[index] = Manager.createPlayer(soundStream, "audio/midi");
      players[index].realize();
      volumeControls[index] = (VolumeControl) players[index].getControl("VolumeControl");
      players[index].prefetch();
    }
    catch (Exception ex) {
      System.out.println(new StringBuffer().append("Load sound error: ").append(name).toString());
      ex.printStackTrace();
      return;
    }
    finally {
      if (soundStream != null) {
        try {
          soundStream.close();
        }
        catch (Exception ex) {}
      }
    }
  }

  /**
   * Needs a loaded player in the slot; returns true only in the STARTED state.
   */
  public boolean isSoundPlaying(int index) {
    return players[index].getState() == Player.STARTED;
  }

  /**
   * Failures, including an empty slot, are caught and logged.
   */
  public void stopSound(int index) {
    try {
      players[index].stop();
    }
    catch (Exception ex) {
      System.out.println(new StringBuffer().append("Stop sound error: ").append(index).toString());
    }
  }

}
