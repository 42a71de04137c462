/*
 * Runs the game on a single thread that the MIDlet starts in its constructor. The thread
 * initialises the engine and properties, waits for the canvas's first paint, loads settings and
 * timing, then loops Engine.update and a canvas repaint at a fixed frame period. The lifecycle
 * callbacks change shared static flags: startApp sets running, pauseApp and the canvas set paused,
 * and destroyApp clears running and thread so the loop exits without a second teardown.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet
  extends MIDlet
  implements Runnable
{
  /**
   * The longest allowed gap between frame checks before Engine.pause is called; LIMIT overrides
   * it.
   */
  private static long limitMillis;
  static long frameMillis = 60L;
  private static long sleepTime;
  static volatile boolean running;
  static GameCanvas canvas;
  static Thread thread;
  private static long lastCheck;
  static GameMidlet instance;
  static boolean paused;
  private static long drawTime;
  private static long logicTime;
  
  static
  {
    limitMillis = 3000L;
    idleSleep = 1L;
    logicTime = 0L;
    drawTime = 0L;
    
    paused = false;
  }
  
  public GameMidlet()
  {
    // The static instance lets getResource and other classes reach the MIDlet.
    instance = this;
    canvas = new GameCanvas();
    thread = new Thread(this);
    thread.start();
  }
  
  /**
   * An extra sleep taken every frame after the budgeted sleep; DEFSLP overrides it.
   */
  private static long idleSleep = 1L;
  
  protected final void destroyApp(boolean unconditional)
  {
    // These are cleared first so the game loop stops before the game is torn down, and leaves the
    // teardown to this call. Scores are saved before cleanup.
    thread = null;
    running = false;
    Engine.stop();
    HighScoreScreen.saveScores(1);
    
    Engine.cleanup();
    System.gc();
  }
  
  static final InputStream getResource(String strRes) {
    return instance.getClass().getResourceAsStream(strRes);
  }
  
  protected final void pauseApp()
  {
    paused = true;
    canvas.hideNotify();
    Engine.pause();
  }
  

  public final void run()
  {
    try {
      try {
        Engine.init();
        Input.load("/res", Input.properties);
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
      Input.leftSoftKey1 = Input.getInt("LSK1", Input.leftSoftKey1);
      
      
      Input.leftSoftKey2 = Input.getInt("LSK2", Input.leftSoftKey2);
      Input.rightSoftKey1 = Input.getInt("RSK1", Input.rightSoftKey1);
      Input.rightSoftKey2 = Input.getInt("RSK2", Input.rightSoftKey2);
      // Spins until the first paint() stores its Graphics, so loadSettings reads the canvas size
      // once the canvas is on screen.
      while (GameCanvas.screenGraphics == null) {
        canvas.refresh();
      }
      canvas.loadSettings();
      try {
        Engine.load();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
      // Timing values are read after Engine.load(). The literals here are the defaults when the keys
      // are absent.
      frameMillis = Input.getInt("TICK", 60);
      limitMillis = Input.getInt("LIMIT", 3000);
      idleSleep = Input.getInt("DEFSLP", 1);
      

      Input.setup();
      lastCheck = System.currentTimeMillis();
      while (running) {
        if (paused) {
          Thread.yield();
        }
        else {
          logicTime = System.currentTimeMillis();
          Engine.update();
          long renderStartTime = System.currentTimeMillis();
          logicTime = (renderStartTime - logicTime);
          if (running) {
            canvas.refresh();
            Thread.yield();
          }
          drawTime = (System.currentTimeMillis() - renderStartTime);
          

          // The rest of the frame budget: with TICK 60, 10 ms of logic and 15 ms of drawing leave
          // a 35 ms sleep plus idleSleep. A negative budget skips only the first sleep.
          sleepTime = (frameMillis - logicTime - drawTime);
          
          long now = System.currentTimeMillis();
          // a gap between frames longer than the limit pauses the game
          if (now - lastCheck > limitMillis)
          {
            Engine.pause();
          }
          
          if (sleepTime > 0L)
            sleep(sleepTime);
          sleep(idleSleep);
          
          // lastCheck is set to the planned wake time, so the next frame's gap counts only the
          // work and any oversleep past it. A stall longer than limitMillis, such as a suspended
          // device, then pauses the engine.
          lastCheck = now + sleepTime;
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // A loop stopped by destroyApp (thread is null) is already torn down.
    if (thread != null) {
      destroyApp(true);
      notifyDestroyed();
    }
  }
  
  /**
   * Yields before sleeping. An interrupt ends the sleep early and is ignored.
   */
  static void sleep(long ms) {
    Thread.yield();
    try {
      Thread.sleep(ms);
    }
    catch (Exception ex) {}
  }
  
  protected final void startApp()
  {
    // This also runs when the app resumes after pauseApp: it only clears paused and shows the
    // canvas again, and the existing thread carries on.
    paused = false;
    running = true;
    Display.getDisplay(instance).setCurrent(canvas);
  }
}
