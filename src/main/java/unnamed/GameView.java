/*
 * Canvas that collects key presses and taps on an on-screen pad as timestamped events in a 16-slot
 * ring queue, which processEvents later turns into bit flags for the GameEngine handlers. Taps are
 * mapped to key codes through keyGrid and then go through keyPressed and keyReleased like physical
 * keys. Each renderFrame call first checks orientation. In landscape it shows a white screen with
 * two alternating images; in portrait it asks the engine to draw. processEvents uses engine
 * without a null check, so createEngine is expected to run first.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView
  extends GameCanvas
{
  private Graphics nGraphics;
  public GameEngine engine;
  /**
   * Starts at -1 so the first tap's implicit release hits keyAt(-1, -1), which returns -1 because
   * y is below 240, and nothing is released.
   */
  private static int lastPointerX = -1;
  private static int lastPointerY = -1;
  // on-screen touch pad below y = 240, indexed [column][row]
  private int keyGrid[][] = { { 16, 12 }, { 10, 11 }, { 0, 13 }, { 17, 5 } };
  private Image blinkImageOff;
  private Image blinkImageOn;
  /**
   * Shared with the blink logic in renderFrame; reset in the constructor so the first toggle comes
   * about a second after creation.
   */
  private static long lastBlinkTime;
  private static boolean blinkPhase = false;
  /**
   * Static and starts true; only renderFrame flips it, when width exceeds height.
   */
  public static boolean portraitMode = true;
  private boolean started;
  private int[] eventTypes;
  private int[] eventKeys;
  private long[] eventTimes;
  /**
   * queueTail is the next slot to write and queueHead the next to read; equal values mean empty,
   * so at most 15 events are held.
   */
  private int queueTail;
  private int queueHead;
  
  public GameView()
  {
    // Passing false keeps key events flowing to keyPressed and keyReleased.
    super(false);
    
    started = false;
    eventTypes = new int[16];
    eventKeys = new int[16];
    eventTimes = new long[16];
    queueTail = 0;
    queueHead = 0;
    lastBlinkTime = System.currentTimeMillis();
    
    setFullScreenMode(true);
    nGraphics = getGraphics();
  }
  
  protected final void pointerPressed(int x, int y)
  {
    // Releases the key under the previous pointer position first, so moving from one cell to
    // another yields a release followed by a press.
    pointerReleased(lastPointerX, lastPointerY);
    lastPointerX = x;
    lastPointerY = y;
    // Example: a tap at (70, 300) gives cell column 1, row 1, so keyGrid[1][1] = 11 and
    // keyPressed(-2).
    int k = keyAt(x, y);
    if (k != -1)
    {
      if (k == 16) {
        keyPressed(-6);
      }
      if (k == 10) {
        keyPressed(-1);
      }
      if (k == 17) {
        keyPressed(-7);
      }
      if (k == 12) {
        keyPressed(-3);
      }
      if (k == 18) {
        keyPressed(KEY_NUM5);
      }
      if (k == 13) {
        keyPressed(-4);
      }
      if (k == 11) {
        keyPressed(-2);
      }
      if (k == 1) {
        keyPressed(KEY_NUM1);
      }
      if (k == 2) {
        keyPressed(KEY_NUM2);
      }
      if (k == 3) {
        keyPressed(KEY_NUM3);
      }
      if (k == 4) {
        keyPressed(KEY_NUM4);
      }
      if (k == 5) {
        keyPressed(KEY_NUM5);
      }
      if (k == 6) {
        keyPressed(KEY_NUM6);
      }
      if (k == 7) {
        keyPressed(KEY_NUM7);
      }
      if (k == 8) {
        keyPressed(KEY_NUM8);
      }
      if (k == 9) {
        keyPressed(KEY_NUM9);
      }
      if (k == 14) {
        keyPressed(-1024);
      }
      if (k == 0) {
        keyPressed(KEY_NUM0);
      }
      if (k == 15) {
        keyPressed(-1024);
      }
    }
  }
  
  protected final void pointerDragged(int x, int y)
  {
    // A new press is issued only when the pointer crosses into a different cell, and
    // pointerPressed releases the old one.
    int lastKey = keyAt(lastPointerX, lastPointerY);
    int currentKey = keyAt(x, y);
    if (currentKey != lastKey) {
      pointerPressed(x, y);
    }
  }
  
  protected final void pointerReleased(int x, int y)
  {
    int k = keyAt(x, y);
    if (k != -1)
    {
      if (k == 16) {
        keyReleased(-6);
      }
      if (k == 10) {
        keyReleased(-1);
      }
      if (k == 17) {
        keyReleased(-7);
      }
      if (k == 12) {
        keyReleased(-3);
      }
      if (k == 18) {
        keyReleased(KEY_NUM5);
      }
      if (k == 13) {
        keyReleased(-4);
      }
      if (k == 11) {
        keyReleased(-2);
      }
      if (k == 1) {
        keyReleased(KEY_NUM1);
      }
      if (k == 2) {
        keyReleased(KEY_NUM2);
      }
      if (k == 3) {
        keyReleased(KEY_NUM3);
      }
      if (k == 4) {
        keyReleased(KEY_NUM4);
      }
      if (k == 5) {
        keyReleased(KEY_NUM5);
      }
      if (k == 6) {
        keyReleased(KEY_NUM6);
      }
      if (k == 7) {
        keyReleased(KEY_NUM7);
      }
      if (k == 8) {
        keyReleased(KEY_NUM8);
      }
      if (k == 9) {
        keyReleased(KEY_NUM9);
      }
      if (k == 14) {
        keyReleased(-1024);
      }
      if (k == 0) {
        keyReleased(KEY_NUM0);
      }
      if (k == 15) {
        keyReleased(-1024);
      }
    }
  }
  
  private int keyAt(int x, int y)
  {
    int result = -1;
    if (y >= 240)
    {
      // Cells are 60 px wide and 54 px tall starting at y = 240, so the 4 by 2 grid spans x 0 to
      // 239 and y 240 to 347; indices assume taps stay inside it.
      int cellX = x / 60;
      int cellY = (y - 240) / 54;
      result = keyGrid[cellX][cellY];
    }
    return result;
  }
  
  public final void processEvents()
  {
    while (hasPendingEvents())
    {
      int type = queueHead == queueTail ? 0 : eventTypes[queueHead];
      
      if (type == 1)
      {
        // The press handler also gets the event time, in milliseconds since the MIDlet's
        // startTime.
        engine.keyPressHandler(nextKeyFlags(), 
          queueHead == queueTail ? 0L : eventTimes[queueHead]);
      }
      if (type == 2)
      {
        engine.keyReleaseHandler(nextKeyFlags());
      }
      // The head advances after every event, so types other than 1 and 2 are consumed without a
      // handler call.
      advanceQueue();
    }
  }
  
  /**
   * Discards all queued events without passing them to the engine.
   */
  public final void drainEvents()
  {
    while (hasPendingEvents()) {
      advanceQueue();
    }
  }
  
  public final void renderFrame()
  {
    if (engine == null) {
      return;
    }
    // Entering landscape calls hideNotify then showNotify once; returning to portrait calls
    // showNotify only.
    if (getWidth() > getHeight())
    {
      if (portraitMode)
      {
        portraitMode = false;
        hideNotify();
        showNotify();
      }
    }
    else if (!portraitMode)
    {
      portraitMode = true;
      showNotify();
    }
    
    if (!portraitMode)
    {
      Graphics g = nGraphics;
      
      long curTime = System.currentTimeMillis();
      g.setColor(16777215);
      g.setClip(0, 0, getWidth(), getHeight());
      g.fillRect(0, 0, getWidth(), getHeight());
      if (blinkImageOn == null) {
        try
        {
          blinkImageOn = GameEngine.loadImage(2);
        }
        catch (Exception e) {}
      }
      if (blinkImageOff == null) {
        try
        {
          blinkImageOff = GameEngine.loadImage(3);
        }
        catch (Exception e) {}
      }
      // The phase flips once more than 1000 ms have passed, so each image stays up for about a
      // second.
      if (curTime - lastBlinkTime > 1000L)
      {
        lastBlinkTime = curTime;
        blinkPhase = !blinkPhase;
      }
      if (blinkPhase) {
        if (blinkImageOn != null) {
          g.drawImage(blinkImageOn, 200, 94, Graphics.HCENTER | Graphics.VCENTER);
        }
      } else if (blinkImageOff != null) {
        g.drawImage(blinkImageOff, 200, 94, Graphics.HCENTER | Graphics.VCENTER);
      }
      // Returns here, so the engine never draws while in landscape.
      serviceRepaints();
      repaint();
      return;
    }
    if (SDKMIDlet.instance.paused) {
      return;
    }
    try
    {
      engine.draw(nGraphics);
    }
    catch (Exception e)
    {
      // Any exception from draw is caught and dropped, so that frame is simply skipped.
      e.getClass().toString();
    }
  }
  
  public final void createEngine()
  {
    // The started flag makes repeated calls create only one engine.
    if (started) {
      return;
    }
    started = true;
    engine = new GameEngine();
  }
  
  protected final void hideNotify()
  {
    SoundManager.pauseSounds();
    SDKMIDlet.instance.pauseApp();
  }
  
  protected final void showNotify()
  {
    setFullScreenMode(false);
    setFullScreenMode(true);
    SDKMIDlet.instance.resume();
  }
  
  protected final void keyPressed(int keyCode)
  {
    // Presses are dropped in landscape, while releases below are still queued.
    if (!portraitMode) {
      return;
    }
    System.out.println("KeyPressed");
    long currentTime = System.currentTimeMillis();
    long eventTime = currentTime - SDKMIDlet.instance.startTime;
    enqueueEvent(1, keyCode, eventTime);
  }
  
  protected final void keyReleased(int keyCode)
  {
    System.out.println("KeyReleased");
    
    long currentTime = System.currentTimeMillis();
    long eventTime = currentTime - SDKMIDlet.instance.startTime;
    enqueueEvent(2, keyCode, eventTime);
  }
  
  // ring buffer of 16 events; when full the oldest event is dropped
  private void enqueueEvent(int type, int key, long time)
  {
    // Example: with head 0 and tail 15, the event goes to slot 15, tail wraps to 0 and equals
    // head, so head moves to 1 and the event in slot 0 is lost.
    int slot = queueTail;
    queueTail += 1;
    if (queueTail == 16) {
      queueTail = 0;
    }
    if (queueTail == queueHead)
    {
      queueHead += 1;
      if (queueHead == 16) {
        queueHead = 0;
      }
    }
    eventTypes[slot] = type;
    eventKeys[slot] = key;
    eventTimes[slot] = time;
  }
  
  private int nextKeyFlags()
  {
    if (queueHead == queueTail) {
      return 0;
    }
    // Types 3 and 4 pass the stored key value through unchanged as flags.
    if ((eventTypes[queueHead] == 3) || (eventTypes[queueHead] == 4)) {
      return eventKeys[queueHead];
    }
    int k = eventKeys[queueHead];
    // A negative code and its positive counterpart from 1 to 7 share one bit each, from 1 up to
    // 64.
    if ((k == -1) || (k == 1)) {
      return 1;
    }
    if ((k == -2) || (k == 2)) {
      return 2;
    }
    if ((k == -3) || (k == 3)) {
      return 4;
    }
    if ((k == -4) || (k == 4)) {
      return 8;
    }
    if ((k == -5) || (k == 5)) {
      return 16;
    }
    if ((k == -6) || (k == 6)) {
      return 32;
    }
    if ((k == -7) || (k == 7)) {
      return 64;
    }
    if ((k >= KEY_NUM0) && (k <= KEY_NUM9)) {
      // KEY_NUM0 is 48, so KEY_NUM5 gives 128 << 5 = 4096; digits take bits 7 to 16, star bit 17
      // and pound bit 18.
      return 128 << k - 48;
    }
    if (k == KEY_STAR) {
      return 131072;
    }
    if (k == KEY_POUND) {
      return 262144;
    }
    // Unmapped keys give 0, so the handler receives no flag bits for them.
    return 0;
  }
  
  private void advanceQueue()
  {
    queueHead += 1;
    if (queueHead == 16) {
      queueHead = 0;
    }
  }
  
  private boolean hasPendingEvents()
  {
    if (queueTail != queueHead) {
      return true;
    }
    return false;
  }
}
